package oracle.bali.xml.dom;

import oracle.bali.xml.dom.util.EmptyNodeList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

// ---------------------------------------------------------------------
/**
 * Base class for simple DOM nodes.  By default the node has no children,
 * no attributes and no namespace, cannot be modified structurally, and
 * ignores events.  DOM Level 3 methods are not supported.
 */
public abstract class AbstractNode implements EventListener, EventTarget,
                                              Node
{
  /**
   * Returns the name of this node.
   */
  public abstract String getNodeName();

  /**
   * Returns the value of this node, depending on the node type.
   */
  public abstract String getNodeValue() throws DOMException;  
  
  /**
   * Sets the value of this node, depending on the node type.
   */
  public abstract void setNodeValue(String nodeValue) throws DOMException;
  
  /**
   * Provides access to the type of this node.
   */
  public abstract short getNodeType();

  /**
   * Provides access to the parent of this node. 
   */
  public abstract Node getParentNode();

  /** Returns the children of this node; empty by default */
  public NodeList getChildNodes()
  {
    // Returns a shared empty list. Subclasses with children override this, and getFirstChild,
    // getLastChild and hasChildNodes then follow it.
    return EmptyNodeList.INSTANCE;
  }

  /**
   * Provides access to the first child of this node, or null if there
   * is none.
   */
  public Node getFirstChild()
  {
    // NodeList.item returns null for an index out of range, so an empty list gives null here.
    return getChildNodes().item(0);
  }

  /**
   * Provides access to the last child of this node, or null if there
   * is none.
   */
  public Node getLastChild()
  {
    NodeList children = getChildNodes();
    // With no children the index is 0 - 1 = -1, which item() treats as out of range and answers
    // with null.
    return children.item(children.getLength() - 1);
  }

  /** 
   * The previousSibling attribute returns the node immediately preceding this 
   * node. If there is no such node, this attribute returns null.
   */
  public abstract Node getPreviousSibling();

  /** 
   * The nextSibling attribute returns the node immediately following this 
   * node. If there is no such node, this attribute returns null.
   */
  public abstract Node getNextSibling();

  /** 
   * Returns the attributes of this node; null by default.
   */
  public NamedNodeMap getAttributes()
  {
    // This is null rather than an empty map, as DOM specifies for nodes that are not Elements.
    return null;
  }

  /**
   * Returns the document that owns this node.
   */
  public abstract Document getOwnerDocument();

  /** 
   * Children are not supported by default.
   * 
   * @param newChild The node to insert. 
   * @param refChild The reference node, i.e., the node before which the new node is to be inserted. 
   * @return The node being inserted 
   * @throws DOMException always, with code NO_MODIFICATION_ALLOWED_ERR
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    // The message uses this node's toString so the failing node can be identified.
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                           this + " doesn't support children");
  }
  
  /** 
   * Replaces the child node <code>oldChild</code> with <code>newChild</code>
   * by inserting the new node before the old one and then removing the
   * old node.
   * 
   * @param newChild The new node to replace the old node. 
   * @param oldChild The old node to be replaced. 
   * @return The node replaced 
   */
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException
  {
    // Replacement is done as insert, then remove. By default insertBefore throws, so replaceChild
    // throws too, before anything is removed. Subclasses get a working replaceChild by overriding
    // insertBefore and removeChild.
    insertBefore(newChild, oldChild);
    // A null oldChild means insertBefore with a null reference, which appends. Nothing is removed
    // and null is returned.
    if (oldChild != null)
      removeChild(oldChild);

    return oldChild;
  }
  
  /** 
   * Children are not supported by default.
   * 
   * @param oldChild The node being removed. 
   * @return The node removed. 
   * @throws DOMException always, with code NO_MODIFICATION_ALLOWED_ERR
   */
  public Node removeChild(Node oldChild) throws DOMException
  {
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                           this + " doesn't support children");
  }

  /** 
   * Adds the node <code>newChild</code> to the end of the list of children
   * of this node.
   * 
   * @param newChild The node to add. 
   * @return The node added. 
   */
  public Node appendChild(Node newChild) throws DOMException
  {
    // A null reference node means "insert at the end" under the DOM insertBefore contract.
    return insertBefore(newChild, null);
  }

  /**
   * Returns true if the node has any children.
   *
   * @return true if the node has any children, false if the node has no children
   */
  public boolean hasChildNodes()
  {
    // This is based on getFirstChild, so an override of getChildNodes alone keeps the method
    // correct.
    return (getFirstChild() != null);
  }
  
  /**
   * Cloning is not supported by default.
   * 
   * @param deep If true, recursively clone the subtree under the specified node; if false, 
   *   clone only the node itself (and its attributes, if it is an Element). 
   * @return null
   */
  public Node cloneNode(boolean deep)
  {
    // Returns null instead of throwing, so callers of cloneNode must be prepared for null.
    return null;
  }

  /**
   * Does nothing by default.
   */
  public void normalize()
  {
    // Do nothing
  }

  /**
   * No features are supported by default.
   * @param feature The package name of the feature to test. 
   * @param version  This is the version number of the package name 
   *   to test.
   * @return false
   */
  public boolean isSupported(String feature, String version)
  {
    return false;
  }

  /** 
   * The namespace URI of this node; null by default.
   */
  public String getNamespaceURI()
  {
    return null;
  }

  /** 
   * The namespace prefix of this node; null by default.
   */
  public String getPrefix()
  {
    return null;
  }

  /** 
   * Prefixes are not supported; only null may be set.
   *
   * @throws DOMException with code NO_MODIFICATION_ALLOWED_ERR if the
   *         prefix isn't null
   */
  public void setPrefix(String prefix) throws DOMException
  {
    // only null is supported
    if (prefix != null)
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                             "Prefix isn't supported");
  }

  /** 
   * Returns the local name of this node; null by default.
   */
  public String getLocalName()
  {
    return null;
  }

  /** 
   * Indicates whether this node has any attributes; false by default.
   */
  public boolean hasAttributes()
  {
    return false;
  }

  /**
   * Listeners are ignored by default.
   * @param type The event type for which user is registering
   * @param listener The listener to register
   * @param useCapture whether the listener wishes to use capture
   */
  public void addEventListener(String type, EventListener listener,
                               boolean useCapture) {}

  /**
   * Listeners are ignored by default.
   * @param type Specifies the event type of the EventListener being
   *   removed.
   * @param listener The EventListener to be removed.
   * @param useCapture Specifies whether the EventListener being
   *   removed was registered as a capturing listener or not.
   */
  public void removeEventListener(String type, EventListener listener,
                                  boolean useCapture) {}

  /**
   * Events are not dispatched by default.
   * @param evt the event
   * @return true
   * @exception EventException
   */
  public boolean dispatchEvent(Event evt) throws EventException
  {
    // true means the default action was not prevented. No listener is invoked.
    return true;
  }
    
  // --------------------------------------------------------------------!
  //
  // handleEvent
  //
  /**
   * This method is called when an event is triggered.
   *
   * @param evt The event
   */
  public void handleEvent(Event evt) {}

  //--------- Utility methods used by children 

  protected DOMException getNoModificationException()
  {
    // The exception is returned, not thrown, so callers write "throw getNoModificationException()"
    // and the compiler sees the control flow.
    return new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                            "Immutable Node:" + this);
  }
  
  /** Throws a runtime exception that states we don't support an
      un-implemented DOM Level 3 method in this class. */
  protected void __nyi()
  {
    // Always throws. The return statements after each call below never run. They are there only
    // because Java cannot tell that this call never returns.
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                           "DOM Level 3 methods not supported!");
  }
  
  public short compareDocumentPosition(Node arg)
  {
    __nyi();
    return 0;
  }

  public String getBaseURI()
  {
    __nyi();
    return null;
  }

  public Object getFeature(String name, String xyz)
  {
    __nyi();
    return null;
  }
  
  public String getTextContent()
  {
    __nyi();
    return null;
  }

  public Object getUserData(String key)
  {
    __nyi();
    return null;
  }

  public boolean isDefaultNamespace(String namespaceURI){
    __nyi();
    return false;
  }

  public boolean isEqualNode(Node arg)
  {
    __nyi();
    return false;
  }
  
  public boolean isSameNode(Node arg0)
  {
    __nyi();
    return false;
  }

  public String lookupNamespaceURI(String prefix)
  {
    __nyi();
    return null;
  }  
  
  public String lookupPrefix(String namespaceURI)
  {
    __nyi();
    return null;
  }  

  public void setTextContent(String str)
  {
    __nyi();
  }

  public Object setUserData(String key, Object data, UserDataHandler xyz)
  {
    __nyi();
    return null;
  }  
}
