package oracle.bali.xml.dom.view.standalone;

import java.util.LinkedHashMap;

import oracle.bali.xml.dom.ProxyingMapNamedNodeMap;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A standalone element standing for another element: it has that
 * element's name, shows its attributes through proxies (attributes set or
 * removed on this element don't touch it) and its children as they are.
 * Its own parent and siblings are those of the tree it is inserted in.
 */
public class ProxyingElement extends StandaloneElement implements ProxyingNode
{
  /**
   * @param proxiedElement the element this element stands for
   * @param proxyChildren not used: the children shown are always those of
   *   proxiedElement itself (callers pass false)
   */
  public ProxyingElement(Element proxiedElement, boolean proxyChildren)
  {
    // Uses the proxied element's owner document, so both elements belong to the same document.
    super(proxiedElement.getOwnerDocument(),
          proxiedElement.getNamespaceURI(),
          proxiedElement.getPrefix(),
          DomUtils.getLocalName(proxiedElement));
    _proxiedElement = proxiedElement;
  }

  /**
   * Returns the element this element stands for.
   */
  public Node getProxiedNode()
  {
    return _proxiedElement;
  }

  /**
   * Returns the first child of the proxied element.
   */
  public Node getFirstChild()
  {
    // Children are not copied. Changes to the proxied element's children show here at once, and
    // reads skip this element's own child storage.
    return _proxiedElement.getFirstChild();
  }

  /**
   * Returns the last child of the proxied element.
   */
  public Node getLastChild()
  {
    return _proxiedElement.getLastChild();
  }

  /**
   * Returns the children of the proxied element.
   */
  public NodeList getChildNodes()
  {
    // Returns the proxied element's own list, so its length and items follow that element.
    return _proxiedElement.getChildNodes();
  }

  protected NamedNodeMap createAttrMap()
  {
    // A new LinkedHashMap holds the attributes changed on this element and keeps insertion order.
    // The proxied element's attribute map is passed along for reading.
    return new ProxyingMapNamedNodeMap(this, new LinkedHashMap(),
                                       _proxiedElement.getAttributes());
  }

  private Element _proxiedElement;
}
