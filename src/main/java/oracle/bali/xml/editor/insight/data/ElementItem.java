package oracle.bali.xml.editor.insight.data;

import javax.swing.Icon;

import oracle.bali.xml.grammar.ElementDef;

/**
 * Item that represents an element from the grammar
 */
public class ElementItem extends BaseItem {

  /**
   * The display name is read from the element definition, which is also kept for callers through
   * getElementDef.
   */
  public ElementItem( ElementDef elementDef ) {
    super();
    _elementDef = elementDef;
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
    return _elementDef.getName();
  }
  
  /**
   * Returns the type name of the element.
   * @return The type name
   */
  @Override
  public String getTypeName() {
    return "element";
  }
  
  /**
   * Gets the element def for this item
   * @return The element def
   */
  public ElementDef getElementDef(){
    return _elementDef;
  }

  ////////////////////////////////////////////////////////////////////////////
  // PRIVATE MEMBERS
  ////////////////////////////////////////////////////////////////////////////  

  private ElementDef _elementDef;
}
