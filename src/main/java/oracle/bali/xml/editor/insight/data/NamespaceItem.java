package oracle.bali.xml.editor.insight.data;

import javax.swing.Icon;

/**
 * Item that represents a namespace use, something like ns1:
 */
public class NamespaceItem extends BaseItem {
  /**
   * The icon is static and loaded only the first time an instance asks for it, then shared by all
   * instances.
   */
  private final static String NAMESPACE_ICON    = "images/ns.gif";

  private static Icon _icon = null;

  public NamespaceItem(String namespace, String prefix) {
    this(namespace,prefix,false);
  }

  public NamespaceItem(String namespace, String prefix, boolean showIcon) {
    _namespace = namespace;
    _prefix    = prefix;
    _showIcon  = showIcon;
    
    if( _showIcon && _icon == null ) {
      _icon = _loadIcon(NamespaceItem.class, NAMESPACE_ICON);
    }
  }

  /**
   * Returns an icon
   * @return The icon, or null if no icon is to be shown
   */
  public Icon getIcon() {
    if (_showIcon == false) {
      // no icon, so no extra width is added to the cell
      return null;
    }
    
    return _icon;
  }

  /**
   * The name
   * @return The display text
   */
  public String getName() {
    // Only the prefix is shown, for example "ns1:"; the namespace is stored but not displayed, and
    // a null prefix shows as "null:".
    return new StringBuffer().append(_prefix).append(":").toString(); 
  }
  
  /**
   * Returns the type name of the namespace.
   * @return The type name
   */
  @Override
  public String getTypeName() {
    return "namespace";
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Private Fields
  ///////////////////////////////////////////////////////////////////////////
  
  private String _namespace = null;
  private String _prefix= null; 
  private boolean _showIcon = false;
  
}
