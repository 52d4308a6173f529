/*
 * Wraps a real DOM Element. The Element accessors report the access through handleRead or
 * handleWrite and then forward to the element from _elem(). Attribute nodes returned are wrapped
 * with createTrackingNode, and element lists are wrapped in TrackingNodeList. Setting or removing
 * an attribute counts as a write; all lookups, including hasAttribute, count as reads.
 */
package oracle.bali.xml.dom.tracking;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class TrackingElement extends TrackingNode implements Element {
  protected TrackingElement(TrackingEventHandler handler, Element elem) {
    // TrackingNode keeps both the handler and the real element for the calls below.
    super(handler, elem);
  }

  // ---------------------------------------------------------------------
  //  Element Interface
  // ---------------------------------------------------------------------

  public String getTagName() {
    handleRead();
    return _elem().getTagName();
  }

  public String  getAttribute(String name) {
    handleRead();
    return _elem().getAttribute(name);
  }

  public void setAttribute(String name, String value) throws DOMException {
    handleWrite();
    // Only the element is reported as written; the attribute node the real element creates or
    // changes is not wrapped here.
    _elem().setAttribute(name, value);
  }

  public void removeAttribute(String name) throws DOMException {
    handleWrite();
    _elem().removeAttribute(name);
  }

  public Attr getAttributeNode(String name) {
    handleRead();
    // The attribute found by name is wrapped, so its later setValue calls are reported too.
    return (Attr) createTrackingNode(_elem().getAttributeNode(name));
  }

  public Attr setAttributeNode(Attr newAttr) throws DOMException {
    handleWrite();
    // Returns the replaced attribute, wrapped; the argument is passed on unwrapped.
    return (Attr) createTrackingNode(_elem().setAttributeNode((Attr) unwrap(newAttr)));
  }

  public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
    handleWrite();
    // unwrap hands the real attribute to the real element, which only knows its own nodes. The
    // removed attribute that comes back is wrapped again.
    return (Attr) createTrackingNode(_elem().removeAttributeNode((Attr) unwrap(oldAttr)));
  }

  public NodeList getElementsByTagName(String name) {
    handleRead();
    // The list stays live over the real subtree; its items are reached through TrackingNodeList.
    return new TrackingNodeList(_elem().getElementsByTagName(name));
  }


  public String  getAttributeNS(String namespaceURI, String localName) {
    handleRead();
    return _elem().getAttributeNS(namespaceURI, localName);
  }

    
  public void setAttributeNS(String namespaceURI, String qualifiedName,
                             String value)
    throws DOMException {
    handleWrite();
    // The real element checks the qualified name against the namespace and throws DOMException on
    // a mismatch, after the write has already been reported.
    _elem().setAttributeNS(namespaceURI, qualifiedName, value);
  }

    
  public void removeAttributeNS(String namespaceURI, String localName)
    throws DOMException {
    handleWrite();
    _elem().removeAttributeNS(namespaceURI, localName);
  }

    
  public Attr getAttributeNodeNS(String namespaceURI, String localName) {
    handleRead();
    // Lookup by namespace and local name; the prefix does not matter here, and the match is
    // wrapped like getAttributeNode's.
    return (Attr) createTrackingNode(_elem().getAttributeNodeNS(namespaceURI, localName));
  }

    
  public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
    handleWrite();
    return (Attr) createTrackingNode(_elem().setAttributeNodeNS(newAttr));
  }


    
  public NodeList getElementsByTagNameNS(String namespaceURI,
                                         String localName) {
    handleRead();
    return new TrackingNodeList(_elem().getElementsByTagNameNS(namespaceURI, localName));
  }

    
  public boolean  hasAttribute(String name) {
    handleRead();
    // Only a yes or no comes back, so there is nothing to wrap here.
    return _elem().hasAttribute(name);
  }

    
  public boolean hasAttributeNS(String namespaceURI, String localName) {
    handleRead();
    return _elem().hasAttributeNS(namespaceURI, localName);
  }



  // ---------------------------------------------------------------------
  //  Private Helpers
  // ---------------------------------------------------------------------

  private Element _elem() {
    // Casts the wrapped node back to Element; the constructor only takes an Element.
    return (Element) getRealNode();
  }

  //----------------------------------------------------------------------
  // DOM Level 3 methods - not implemented yet.
  //----------------------------------------------------------------------
  
  public void setIdAttributeNS(String namespaceURI,
                        String localName,
                        boolean isId) throws DOMException {
    __nyi();
  }

  public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
    __nyi();
  }

  public void setIdAttribute(String name, boolean isId) throws DOMException {
    __nyi();
  }
  
  public TypeInfo getSchemaTypeInfo() {
    __nyi();
    return null;
  }

}
