package oracle.bali.xml.editor.insight.data;

import javax.swing.Icon;

/**
 * Item that represents an element end tag
 */
public class ElementEndTagItem extends BaseItem {

  public ElementEndTagItem(String namespacePrefix, String elementName ) {
    super();
    // A null prefix gives the bare name; otherwise "prefix:name", for example "xs" and "element"
    // give "xs:element".
    if( namespacePrefix != null ) {
      StringBuffer buffer = new StringBuffer(namespacePrefix);
      buffer.append(":");
      buffer.append(elementName);
      _endTagItem = buffer.toString();
    } else {
      _endTagItem = elementName;
    }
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
   * @return The display text
   */
  public String getName() {
    return _endTagItem;
  }
  
  /**
   * Returns the type name of the element end tag.
   * @return The type name
   */
  @Override
  public String getTypeName() {
    return "end element";
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // PRIVATE MEMBERS
  ////////////////////////////////////////////////////////////////////////////  

  private String _endTagItem;
}
