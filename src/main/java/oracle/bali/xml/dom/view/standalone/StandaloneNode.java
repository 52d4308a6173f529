/*
 * Base node holding the owner document and the parent and sibling links. DummyNode.INSTANCE marks
 * a link that has not been placed yet. The public DOM getters throw IllegalStateException while a
 * link holds that marker. The protected internal getters turn the marker into null and cast to
 * standalone types. reset, called by the constructor, puts the marker back in all three links.
 */
package oracle.bali.xml.dom.view.standalone;

import oracle.bali.xml.dom.AbstractNode;
import oracle.bali.xml.dom.util.DummyNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class StandaloneNode extends AbstractNode
{
  public StandaloneNode(Document document)
  {
    // Every node must have an owner document, or construction fails.
    if (document == null)
      throw new IllegalArgumentException("No DOM document specified");
    _document = document;
    reset();
  }

  /**
   * Any Node is accepted, but getInternalParentNode later casts it to StandaloneContainerNode.
   */
  public void setParentNode(Node parent)
  {
    _parentNode = parent;
  }

  public Node getParentNode()
  {
    if (_parentNode == DummyNode.INSTANCE)
      throw new IllegalStateException("No traversing standalone node:" + this);
    return _parentNode;
  }

  public Node getPreviousSibling()
  {
    if (_previousSibling == DummyNode.INSTANCE)
      throw new IllegalStateException("No traversing standalone node:" + this);
    return _previousSibling;
  }

  public Node getNextSibling()
  {
    if (_nextSibling == DummyNode.INSTANCE)
      throw new IllegalStateException("No traversing standalone node:" + this);
    return _nextSibling;
  }

  protected StandaloneContainerNode getInternalParentNode()
  {
    if (_parentNode == DummyNode.INSTANCE)
      return null;
    return (StandaloneContainerNode)_parentNode;
  }

  protected StandaloneNode getInternalPreviousSibling()
  {
    if (_previousSibling == DummyNode.INSTANCE)
      return null;
    return (StandaloneNode)_previousSibling;
  }

  protected StandaloneNode getInternalNextSibling()
  {
    if (_nextSibling == DummyNode.INSTANCE)
      return null;
    return (StandaloneNode)_nextSibling;
  }

  /**
   * Passing null records "no sibling", so the getters return null instead of throwing as they do
   * for the marker.
   */
  protected void setPreviousSibling(StandaloneNode sibling)
  {
    _previousSibling = sibling;
  }

  protected void setNextSibling(StandaloneNode sibling)
  {
    _nextSibling = sibling;
  }

  public Document getOwnerDocument()
  {
    return _document;
  }

  protected void reset()
  {
    _parentNode = DummyNode.INSTANCE;
    _previousSibling = DummyNode.INSTANCE;
    _nextSibling = DummyNode.INSTANCE;
  }

  private Document  _document;
  private Node      _parentNode;
  private Node      _previousSibling;
  private Node      _nextSibling;
}
