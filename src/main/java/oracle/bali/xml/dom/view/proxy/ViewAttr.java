package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * A read-only Attr view on a model Attr.  The parent given to it is its
 * owner element; as DOM asks, an attribute itself has no parent and no
 * siblings.
 */
public class ViewAttr extends ViewNode implements Attr
{
  ViewAttr(Node proxiedNode)
  {
    super(proxiedNode);
  }

  /**
   * Attributes have no parent.
   */
  public Node getParentNode()
  {
    return null;
  }

  /**
   * Attributes have no siblings.
   */
  public Node getPreviousSibling()
  {
    return null;
  }

  /**
   * Attributes have no siblings.
   */
  public Node getNextSibling()
  {
    return null;
  }

  public String getName()
  {
    return _getProxiedAttr().getName();
  }

  public boolean getSpecified()
  {
    return _getProxiedAttr().getSpecified();
  }

  public String getValue()
  {
    return _getProxiedAttr().getValue();
  }

  public void setValue(String value) throws DOMException
  {
    throw getNoModificationException();
  }

  /**
   * Returns the view element the attribute was given to.
   */
  public Element getOwnerElement()
  {
    // Reads the parent link kept by ViewNode, which is the owner element; this class's own
    // getParentNode returns null, as DOM asks. The cast fails if that parent is not an Element.
    return (Element)super.getParentNode();
  }

  public TypeInfo getSchemaTypeInfo()
  {
    __nyi();
    return null;
  }

  public boolean isId()
  {
    __nyi();
    return false;
  }

  private Attr _getProxiedAttr()
  {
    // The model node must be an Attr, or this cast throws ClassCastException.
    return (Attr)getProxiedNode();
  }
}
