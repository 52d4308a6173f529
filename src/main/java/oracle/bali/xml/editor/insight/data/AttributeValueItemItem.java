package oracle.bali.xml.editor.insight.data;

import javax.swing.Icon;

import oracle.bali.xml.util.AttributeValueItem;

import org.w3c.dom.Attr;

/**
 * List item for one value choice of a DOM attribute; the attribute is kept so the renderer can
 * look up a custom cell renderer.
 */
public class AttributeValueItemItem extends BaseItem {
  /**
   * Creates an item for a value item of the given attribute.
   */
  public AttributeValueItemItem(AttributeValueItem item,Attr attr) {
    _item = item;
    _attr = attr;
  }

  /**
   * Returns the insight item 
   * @return the item
   */
  public AttributeValueItem getItem() {
    return _item;
  }

  /**
   * Returns the attribute
   * @return the attribute
   */
  public Attr getAttribute() {
    return _attr;
  }
  
  /**
   * Returns the icon for the item.
   * @return The icon
   */
  public Icon getIcon() {
    // The icon and the text both come from the wrapped value item.
    return _item.getIcon();
  }
  
  /**
   * The name...
   * @return The item text
   */
  public String getName() {
    return _item.getDisplayText();
  }

  @Override
  public String getTypeName() {
    return "attribute value item";
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // PRIVATE MEMBERS
  ////////////////////////////////////////////////////////////////////////////
  private AttributeValueItem _item;
  private Attr    _attr;
  
}
