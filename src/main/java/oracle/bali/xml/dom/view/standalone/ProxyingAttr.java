package oracle.bali.xml.dom.view.standalone;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A standalone attribute of a proxying element standing for an attribute
 * of the proxied element.  Its value is read from that attribute until a
 * value is set on this one, which leaves the proxied attribute as it is.
 */
public class ProxyingAttr extends StandaloneAttr implements ProxyingNode
{
  public ProxyingAttr(Element owner, Attr proxiedAttr)
  {
    super(owner.getOwnerDocument(),
          proxiedAttr.getNamespaceURI(),
          proxiedAttr.getPrefix(),
          DomUtils.getLocalName(proxiedAttr));
    // The parent is the proxying owner element, not the proxied attribute's own owner.
    setParentNode(owner);
    _proxiedAttr = proxiedAttr;
  }

  /**
   * Returns the attribute this attribute stands for.
   */
  public Node getProxiedNode()
  {
    return _proxiedAttr;
  }

  /**
   * Returns the value set on this attribute, or else the proxied value.
   */
  public String getNodeValue() throws DOMException
  {
    // Once any value has been set, null included, the proxied attribute is no longer read.
    return _valueSet ? super.getNodeValue() : _proxiedAttr.getValue();
  }

  public void setNodeValue(String nodeValue) throws DOMException
  {
    // Only the local value changes; the proxied attribute keeps its own.
    _valueSet = true;
    super.setNodeValue(nodeValue);
  }

  private Attr _proxiedAttr;
  private boolean _valueSet;
}
