package oracle.bali.xml.dom.tracking;

import oracle.bali.xml.dom.AbstractNode;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Node wrapper that reports each read or write to its handler before
 * delegating to the wrapped node.  Elements, attributes and documents
 * reached through it come back wrapped with the same handler; nodes handed
 * in are unwrapped first.
 */
public class TrackingNode extends AbstractNode
{
  /**
   * The handler passes to every wrapper made from this one, so reads and writes anywhere in the
   * reached tree go to the same handler.
   */
  protected TrackingNode(TrackingEventHandler handler, Node realNode)
  {
    _handler = handler;
    _realNode = realNode;
  }

  /**
   * Returns the wrapped node.
   */
  public Node getRealNode()
  {
    return _realNode;
  }

  public String getNodeName()
  {
    // The handler is told before delegating, so it hears of the call even when the wrapped node
    // then throws.
    handleRead();
    return _realNode.getNodeName();
  }

  public String getNodeValue() throws DOMException
  {
    handleRead();
    return _realNode.getNodeValue();
  }

  public void setNodeValue(String nodeValue) throws DOMException
  {
    handleWrite();
    _realNode.setNodeValue(nodeValue);
  }

  public short getNodeType()
  {
    handleRead();
    return _realNode.getNodeType();
  }

  public Node getParentNode()
  {
    handleRead();
    // A fragment parent is not an element, attribute or document, so it comes back unwrapped.
    return createTrackingNode(_realNode.getParentNode());
  }

  public NodeList getChildNodes()
  {
    handleRead();
    return new TrackingNodeList(_realNode.getChildNodes());
  }

  public Node getFirstChild()
  {
    handleRead();
    return createTrackingNode(_realNode.getFirstChild());
  }

  public Node getLastChild()
  {
    handleRead();
    return createTrackingNode(_realNode.getLastChild());
  }

  public Node getPreviousSibling()
  {
    handleRead();
    return createTrackingNode(_realNode.getPreviousSibling());
  }

  public Node getNextSibling()
  {
    handleRead();
    return createTrackingNode(_realNode.getNextSibling());
  }

  /**
   * Returns the attributes of the wrapped node, unwrapped.
   */
  public NamedNodeMap getAttributes()
  {
    handleRead();
    // The map and its attributes are not wrapped, so reads through them never reach the handler.
    return _realNode.getAttributes();
  }

  public Document getOwnerDocument()
  {
    handleRead();
    return (Document)createTrackingNode(_realNode.getOwnerDocument());
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    handleWrite();
    // Wrappers are unwrapped before going to the real node, which only ever receives real nodes.
    // The result is wrapped again.
    return createTrackingNode(_realNode.insertBefore(unwrap(newChild), unwrap(refChild)));
  }

  public Node replaceChild(Node newChild, Node oldChild) throws DOMException
  {
    handleWrite();
    return createTrackingNode(_realNode.replaceChild(unwrap(newChild), unwrap(oldChild)));
  }

  public Node removeChild(Node oldChild) throws DOMException
  {
    handleWrite();
    return createTrackingNode(_realNode.removeChild(unwrap(oldChild)));
  }

  public Node appendChild(Node newChild) throws DOMException
  {
    handleWrite();
    return createTrackingNode(_realNode.appendChild(unwrap(newChild)));
  }

  public boolean hasChildNodes()
  {
    handleRead();
    return _realNode.hasChildNodes();
  }

  public Node cloneNode(boolean deep)
  {
    handleRead();
    // The wrapped node is unchanged, so a clone counts as a read. The copy is wrapped with this
    // handler.
    return createTrackingNode(_realNode.cloneNode(deep));
  }

  public void normalize()
  {
    handleWrite();
    // Normalizing may merge or drop text children, so it counts as a write.
    _realNode.normalize();
  }

  public boolean isSupported(String feature, String version)
  {
    handleRead();
    return _realNode.isSupported(feature, version);
  }

  public String getNamespaceURI()
  {
    handleRead();
    return _realNode.getNamespaceURI();
  }

  public String getPrefix()
  {
    handleRead();
    return _realNode.getPrefix();
  }

  public void setPrefix(String prefix) throws DOMException
  {
    handleWrite();
    _realNode.setPrefix(prefix);
  }

  public String getLocalName()
  {
    handleRead();
    return _realNode.getLocalName();
  }

  public boolean hasAttributes()
  {
    handleRead();
    return _realNode.hasAttributes();
  }

  /**
   * Tells the handler that this node is read.
   */
  protected void handleRead()
  {
    _handler.handleRead(this);
  }

  /**
   * Tells the handler that this node is written.
   */
  protected void handleWrite()
  {
    _handler.handleWrite(this);
  }

  /**
   * Wraps an element, attribute or document with this node's handler;
   * other nodes, null and nodes already wrapped are returned as they are.
   */
  protected Node createTrackingNode(Node node)
  {
    // A node that is already wrapped comes back as it is, even if it has another handler.
    if (node instanceof TrackingNode)
      return node;
    // Each call makes a new wrapper, so two results for the same real node are different objects;
    // compare them by getRealNode.
    if (node instanceof Element)
      return new TrackingElement(_handler, (Element)node);
    if (node instanceof Attr)
      return new TrackingAttr(_handler, (Attr)node);
    if (node instanceof Document)
      return new TrackingDocument(_handler, (Document)node);
    // Text, comments and other node types come back unwrapped, so later reads of them are not
    // reported.
    return node;
  }

  protected static Node unwrap(Node node)
  {
    // Unwraps one level, whatever handler the wrapper has.
    return (node instanceof TrackingNode) ? ((TrackingNode)node).getRealNode() : node;
  }

  /**
   * NodeList wrapper whose items are wrapped with the handler of the
   * enclosing node.
   */
  public class TrackingNodeList implements NodeList
  {
    /**
     * Uses the enclosing node's handler for its items. The calls to item and getLength are not
     * reported themselves.
     */
    public TrackingNodeList(NodeList realList)
    {
      _realList = realList;
    }

    public Node item(int index)
    {
      return createTrackingNode(_realList.item(index));
    }

    public int getLength()
    {
      return _realList.getLength();
    }

    private final NodeList _realList;
  }

  private final TrackingEventHandler _handler;
  private final Node _realNode;
}
