// Stand-in for the IDE's registry of well-known DTDs (outside code that can't be had): hands on
// to the JDK's XML catalogs (javax.xml.catalog), read from the files named by the system
// property javax.xml.catalog.files.
package oracle.jdeveloper.xml.dtd;

import java.net.URL;

import javax.xml.catalog.Catalog;
import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;

/**
 * Maps the public ids of DTDs to system ids, and system ids to local copies.
 */
public class DtdRegistry
{
  /**
   * Returns the system id registered for a public id, or null.
   */
  public static String getSystemId(String publicId)
  {
    Catalog catalog = _getCatalog();
    return (catalog == null) ? null : catalog.matchPublic(publicId);
  }

  /**
   * Returns the location of a local copy of a system id, or null.
   */
  public static URL getLocalSystemIdLocation(String systemId)
  {
    Catalog catalog = _getCatalog();
    try
    {
      String local = (catalog == null) ? null : catalog.matchSystem(systemId);
      return (local == null) ? null : new URL(local);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns the catalog of the files now named by the system property, or null if none is.
   */
  private static synchronized Catalog _getCatalog()
  {
    String files = System.getProperty(_FILES_PROPERTY);
    if ((files != null) && !files.equals(_sFiles))
    {
      _sCatalog = CatalogManager.catalog(CatalogFeatures.builder().
        with(CatalogFeatures.Feature.RESOLVE, "continue").build());
      _sFiles = files;
    }
    return (files == null) ? null : _sCatalog;
  }

  private static final String _FILES_PROPERTY = "javax.xml.catalog.files";

  private static String _sFiles;
  private static Catalog _sCatalog;
}
