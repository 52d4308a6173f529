package oracle.bali.xml.editor.insight.data;

import javax.swing.Icon;

import oracle.bali.xml.grammar.AttributeDef;

/**
 * List item for an attribute definition; required attributes get their own icon and are drawn in
 * bold by the renderer.
 */
public class AttributeItem extends BaseItem {
  private final static String REQUIRED_ICON = "images/required.gif";
  private final static String EMPTY_ICON = "images/attr.gif";

  private static Icon _requiredIcon = null;
  private static Icon _emptyIcon = null;

  /**
   * Constructor
   * @param attributeDef 
   *
   */
  public AttributeItem( AttributeDef attributeDef ) {
    super();
    _attributeDef = attributeDef;
    // Read once at construction, so later changes to the definition are not reflected.
    _required   = _attributeDef.isRequired();
    
    if( _required ) {
      // The icons are static and loaded lazily, so they are shared by all instances; a load that
      // fails stays null and is tried again next time.
      if( _requiredIcon == null ) {
        _requiredIcon = _loadIcon( AttributeItem.class, REQUIRED_ICON );
      }
      _icon = _requiredIcon;
    } else {
      if( _emptyIcon == null ) {
        _emptyIcon = _loadIcon( AttributeItem.class, EMPTY_ICON );
      }
      _icon = _emptyIcon;
    } 
  }

  /**
   * Returns the icon for the item.
   * @return The icon
   */
  public Icon getIcon() {
    return _icon;
  }
  
  /**
   * Gets the name
   * @return name.
   */
  public String getName() {
    return _attributeDef.getName();  
  }

  /**
   * Whether this attribute is required.
   * @return true if required.
   */
  public boolean isRequired() {
    return _required;
  }
  
  /**
   * Returns the type name of the atrribute. ("attribute" for the base case)
   * @return The type name
   */
  @Override
  public String getTypeName() {
    return "attribute";
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Private members
  ///////////////////////////////////////////////////////////////////////////
  
  private AttributeDef _attributeDef;
  private boolean _required = false;
  private Icon _icon = null;

}
