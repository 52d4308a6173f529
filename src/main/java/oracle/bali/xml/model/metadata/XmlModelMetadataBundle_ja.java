package oracle.bali.xml.model.metadata;

import java.util.ListResourceBundle;

/**
 * NLS bundle for oracle.bali.xml.model.metadata.
 */
public class XmlModelMetadataBundle_ja
  extends ListResourceBundle
{
  /**
   * Returns the contents of this bundle.
   *
   * @return the contents of this bundle
   */
  public Object[][] getContents()
  {
    return contents;
  }

  // This is the real array.
  static final Object[][] contents =
      {
        {"DISPLAY_NAME", "Oracle XML\u30e2\u30c7\u30eb\u30fb\u30e1\u30bf\u30c7\u30fc\u30bf"} // NOI18N
      };
}
