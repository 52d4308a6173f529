package oracle.bali.xml.model.metadata;

import java.util.ListResourceBundle;

/**
 * NLS bundle for oracle.bali.xml.model.metadata.
 */
public class XmlModelMetadataBundle
  extends ListResourceBundle
{
  /**
   * Returns the contents of this bundle.
   *
   * @return the contents of this bundle
   */
  public Object[][] getContents()
  {
    // The array is returned as is, not copied.
    return contents;
  }

  // This is the real array.
  static final Object[][] contents =
      {
        {"DISPLAY_NAME", "Oracle XML Model Metadata"} // NOI18N
      };
}
