package oracle.bali.xml.util;

import java.net.URL;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.instance.XmlInstanceDtdCreator;
import oracle.jdeveloper.xml.dtd.DtdLoadingUtils;
import oracle.jdeveloper.xml.dtd.DtdRegistry;

/**
 * This class provides XmlInstanceDtdCreator services backed by the
 * DTD registry.
 *
 */

public class RegistryBasedDtdCreator extends XmlInstanceDtdCreator
{
  /**
   * Returns the singleton instance of this DTD creator.
   * @return Instance of this DTD creator
   */
  static public XmlInstanceDtdCreator getInstance()
  {
    // This is lazy creation without synchronization, so concurrent first calls may each build an
    // instance.
    if (_sInstance == null)
      _sInstance = new RegistryBasedDtdCreator();
    return _sInstance;
  }

  /**
   * Creates a DTD object for the given resolved system id
   * by loading it through the DTD registry. This could
   * be expensive.
   *
   * @param systemId location of the external dtd
   * @return the dtd if it exists and could be loaded, or null if not.
   */
  public Grammar createDtd(URL systemId)
  {
    Grammar dtd = null;
    try
      {
      // Any failure while loading through the registry is swallowed and reported as a null
      // grammar.
      dtd = DtdLoadingUtils.loadDtd(null, null, systemId.toExternalForm(),
                    null, true, true, systemId);
      }
    catch (Exception e) { dtd = null; }
    return dtd;
  }

  /**
   * Returns the system id of the externally referenced DTD given the
   * public id, as known to the DTD registry.
   *
   * @param publicId public id associated with the external DTD
   *
   * @return the system id registered for the public id
   */
  public String getSystemId(String publicId)
  {
    return DtdRegistry.getSystemId(publicId);
  }

  /**
   * Given a system id, map to a translated locator string which may be
   * a string to a local file.
   *
   * @param systemId system id to look up
   * @return the translated locator String given a systemId
   */
  public String getLocationAlias(String systemId)
  {
    // This falls back to the given system id when the registry has no local copy of it.
    URL local = DtdRegistry.getLocalSystemIdLocation(systemId);
    if (local != null)
      return local.toExternalForm();
    return systemId;
  }

  private RegistryBasedDtdCreator()
  {
    super();
  }

  private static XmlInstanceDtdCreator _sInstance = null;

}
