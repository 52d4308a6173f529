/*
 * Supplies the editor with an XML language module: a display name from the editor resource bundle,
 * style names and style registration through XMLStyles, a sample document for style previews, and
 * a new XMLLanguageSupport on request. Supported file extensions live in one static Vector shared
 * by every instance. The static block seeds it with seven extensions and registerFileType can add
 * more later, so getSupportedFileTypes reports whatever has been registered at the moment it is
 * called.
 */
package oracle.bali.xml.editor;

import java.util.Locale;
import java.util.Vector;

import oracle.bali.xml.editor.renderer.XMLStyles;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.language.LanguageModule;
import oracle.javatools.editor.language.LanguageSupport;
import oracle.javatools.editor.language.StyleRegistry;
import oracle.javatools.editor.resource.BundleHelper;

/**
 * Language module providing editor support for XML and related file types.
 */
public final class XMLLanguageModule
  extends LanguageModule
{
  /**
   * Public keys naming editor settings; nothing in this class reads them.
   */
  public final static String  PROPERTY_KEY_END_TAG_COMPLETION             = "XMLLanguageModule.END_TAG";

  public final static String  PROPERTY_KEY_REQUIRED_ATTRIBUTE_INSERTION    = "XMLLanguageModule.REQUIRED_ATTRIBUTE_INSERTION";  
  
  public final static String  PROPERTY_KEY_SMART_INDENT                    = "XMLLanguageModule.SMART_INDENT";

  /**
   * Initial capacity 7 matches the seven extensions seeded below; being static, every registration
   * is seen by all instances.
   */
  private static final Vector _supportedFileTypes = new Vector(7);

  /**
   * Runs once when the class is loaded, so the defaults are in place before any outside call to
   * registerFileType.
   */
  static
  {   
    registerFileType("xml");
    registerFileType("dtd");
    registerFileType("xsl");
    registerFileType("xsd");
    registerFileType("xss");
    registerFileType("imx");
    registerFileType("hs");
  }
  
  /**
   * Add a filetype to the list of supported (associated) filetypes.
   */
  public static void registerFileType(String fileType)
  {   
    // A null argument is ignored rather than stored.
    if (fileType != null)
    {
      // The argument goes through getFileType before the duplicate test, so uniqueness is judged
      // on that returned form, not on the raw string.
      fileType = getFileType(fileType);
      // Keeps entries unique: registering "xml" a second time leaves the list at seven entries.
      if (!_supportedFileTypes.contains(fileType))
      {
        _supportedFileTypes.addElement(fileType);
      }
    }      
  }
  
  public String getPresentationName()
  {
    // The display name is looked up under XML_MODULE_NAME in the shared editor bundle, not in this
    // module's own bundle.
    BundleHelper resources = EditorProperties.getEditorBundle();
    return resources.getString("XML_MODULE_NAME");
  }
  
  /**
   * Return array of names of style sets associated with this language.
   */
  public String[] getStyleNames()
  {
    return XMLStyles.STYLE_NAMES;
  }  


  /**
   * This method retrieves sample content for the module. This content can then
   * be used in, for example, a dialog demonstrating the effect of various styles.
   *
   * @return A String containing the sample content for this module
   */
  public String getContentSample()
  {
    // Fixed multi-line sample, each line ending in a newline, with a prolog, a DOCTYPE, a comment
    // and nested elements.
    StringBuffer buffer = new StringBuffer();
    buffer.append("<?xml version = '1.0' encoding = 'UTF-8'?>\n");
    buffer.append("<!DOCTYPE department PUBLIC \"department.dtd\"  >\n");
    buffer.append("<!-- Employee roster for Sales department -->\n");
    buffer.append("<Department>\n");
    buffer.append("  <Name>Sales</Name>\n");
    buffer.append("  <Location>San Francisco</Location>\n");
    buffer.append("  <EmployeeList>\n");
    buffer.append("    <Employee>\n");
    buffer.append("      <Name>John Smith</Name>\n");
    buffer.append("      <ID>1219</ID>\n");
    buffer.append("    </Employee>\n");
    buffer.append("    <Employee>\n");
    buffer.append("      <Name>Douglas Johnson</Name>\n");
    buffer.append("      <ID>1232</ID>\n");
    buffer.append("    </Employee>\n");
    buffer.append("    <Employee>\n");
    buffer.append("      <Name>Mark Monroe</Name>\n");
    buffer.append("      <ID>1259</ID>\n");
    buffer.append("    </Employee>\n");
    buffer.append("  </EmployeeList>\n");
    buffer.append("</Department>\n");
    return buffer.toString();
  }

  public String[] getSupportedFileTypes()
  {
    // The array is sized to the current count, so callers get a snapshot that later registrations
    // do not change.
    String[] files = new String[_supportedFileTypes.size()];
    _supportedFileTypes.toArray(files);
    return files;
  }
  
  public void registerStyles(StyleRegistry registry)
  {
    // The created XMLStyles object is not kept; any registration happens inside its constructor.
    new XMLStyles(registry);
  }
  
  public LanguageSupport createLanguageSupport()
  {
    // Each call returns a new support object.
    return new XMLLanguageSupport();
  }
  
  public static String getXMLEditorResource(String key)
  {
    // A new BundleHelper is built on every call with the JVM default locale, so the result follows
    // Locale.getDefault() at call time.
    BundleHelper bundle = new BundleHelper("oracle.bali.xml.editor.resource.XMLEditorBundle",
                                           Locale.getDefault());
    return bundle.getString(key);
  }  
}
