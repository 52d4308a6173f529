package oracle.bali.xml.dom.view.proxy;

import oracle.bali.xml.dom.AbstractNode;
import oracle.bali.xml.dom.util.DummyNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;

/**
 * Base of the read-only view nodes of a ViewDocument.  A view node holds
 * the model node it shows and caches its parent and siblings in the view;
 * DummyNode.INSTANCE marks a link that is not known yet, which the view
 * document then works out through its TreeWalker.
 */
public abstract class ViewNode extends AbstractNode
{
  protected ViewNode(Node proxiedNode)
  {
    _proxiedNode = proxiedNode;
    // DummyNode.INSTANCE means "not worked out yet". Null is a real answer (no parent or sibling)
    // and is cached like any other link.
    _parentNode = DummyNode.INSTANCE;
    _previousSibling = DummyNode.INSTANCE;
    _nextSibling = DummyNode.INSTANCE;
  }

  /**
   * Returns the name of the model node.
   */
  public String getNodeName()
  {
    return getProxiedNode().getNodeName();
  }

  /**
   * Returns the value of the model node.
   */
  public String getNodeValue() throws DOMException
  {
    return getProxiedNode().getNodeValue();
  }

  /**
   * View nodes can't be modified.
   */
  public void setNodeValue(String nodeValue) throws DOMException
  {
    throw getNoModificationException();
  }

  /**
   * Returns the type of the model node.
   */
  public short getNodeType()
  {
    return getProxiedNode().getNodeType();
  }

  /**
   * Returns the parent in the view, working it out on first use.
   */
  public Node getParentNode()
  {
    // The link is worked out once and kept until a setter replaces it. A null result stays cached,
    // since only the marker triggers another lookup.
    if (_parentNode == DummyNode.INSTANCE)
      _parentNode = getViewDocument().calculateParentNode(this);
    return _parentNode;
  }

  /**
   * Returns the previous sibling in the view, working it out on first use.
   */
  public Node getPreviousSibling()
  {
    if (_previousSibling == DummyNode.INSTANCE)
      _previousSibling = getViewDocument().calculatePreviousSibling(this);
    return _previousSibling;
  }

  /**
   * Returns the next sibling in the view, working it out on first use.
   */
  public Node getNextSibling()
  {
    if (_nextSibling == DummyNode.INSTANCE)
      _nextSibling = getViewDocument().calculateNextSibling(this);
    return _nextSibling;
  }

  /**
   * Returns the view document this node belongs to.
   */
  public Document getOwnerDocument()
  {
    // Gives the view document, not the model node's owner, so nodes reached from here stay in the
    // view.
    return getViewDocument();
  }

  /**
   * Returns the namespace of the model node.
   */
  public String getNamespaceURI()
  {
    return getProxiedNode().getNamespaceURI();
  }

  /**
   * Returns the prefix of the model node.
   */
  public String getPrefix()
  {
    return getProxiedNode().getPrefix();
  }

  /**
   * Returns the local name of the model node.
   */
  public String getLocalName()
  {
    return getProxiedNode().getLocalName();
  }

  /**
   * Hands the event to the view document, which runs its default action.
   */
  public boolean dispatchEvent(Event evt) throws EventException
  {
    return getViewDocument().dispatchEvent(this, evt);
  }

  protected Node getProxiedNode()
  {
    return _proxiedNode;
  }

  /**
   * This is null until setViewDocument runs. The lazy getters call through it, so it must be set
   * before they are used.
   */
  ViewDocument getViewDocument()
  {
    return _viewDocument;
  }

  void setViewDocument(ViewDocument viewDocument)
  {
    _viewDocument = viewDocument;
  }

  /**
   * Takes any Node, so a ViewAttr can be given its owner element here; the sibling setters take
   * only ViewNodes.
   */
  void setParentNode(Node parentNode)
  {
    _parentNode = parentNode;
  }

  void setPreviousSibling(ViewNode previousSibling)
  {
    _previousSibling = previousSibling;
  }

  void setNextSibling(ViewNode nextSibling)
  {
    _nextSibling = nextSibling;
  }

  /**
   * Forgets the cached children; view nodes without children have none.
   */
  void invalidateChildInfo()
  {
  }

  private Node _proxiedNode;
  private ViewDocument _viewDocument;
  private Node _parentNode;
  private Node _previousSibling;
  private Node _nextSibling;
}
