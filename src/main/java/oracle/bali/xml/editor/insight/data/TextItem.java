package oracle.bali.xml.editor.insight.data;

import javax.swing.Icon;

/**
 * Simple Item that contains text
 */
public class TextItem extends BaseItem {
  /**
   * The given text is shown as is, with no icon.
   */
  public TextItem( String text ) {
    super();
    _text = text;
  }

  /**
   * No icon
   * @return null
   */
  public Icon getIcon() {
    return null;
  }

  /**
   * The name
   * @return The item text
   */
  public String getName() {
    return _text;
  }
  
  /**
   * Returns the type name of the text.
   * @return The type name
   */
  @Override
  public String getTypeName() {
    return "text";
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // PRIVATE MEMBERS
  ////////////////////////////////////////////////////////////////////////////  

  private String _text;
}
