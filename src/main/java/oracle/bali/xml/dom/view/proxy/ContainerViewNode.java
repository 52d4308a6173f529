package oracle.bali.xml.dom.view.proxy;

import oracle.bali.xml.dom.util.DummyNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A view node with children.  The first and last children are worked out
 * by the view document on first use and cached until the child
 * information is invalidated; the others are reached through the
 * siblings.
 */
public abstract class ContainerViewNode extends ViewNode
{
  protected ContainerViewNode(Node proxiedNode)
  {
    super(proxiedNode);
    // The marker, not null, means "not worked out yet": null is a real answer (no children) and
    // must be cached too.
    _firstChild = DummyNode.INSTANCE;
    _lastChild = DummyNode.INSTANCE;
  }

  /**
   * Returns the first child in the view.
   */
  public Node getFirstChild()
  {
    if (_firstChild == DummyNode.INSTANCE)
      _firstChild = getViewDocument().calculateFirstChild(this);
    return _firstChild;
  }

  /**
   * Returns the last child in the view.
   */
  public Node getLastChild()
  {
    if (_lastChild == DummyNode.INSTANCE)
      _lastChild = getViewDocument().calculateLastChild(this);
    return _lastChild;
  }

  /**
   * Returns the children in the view, read through the first child and
   * the next siblings on each call.
   */
  public NodeList getChildNodes()
  {
    return new NodeList()
    {
      public Node item(int index)
      {
        // A negative index gives null, and an index past the end runs off the sibling chain and
        // also gives null. For example, index 2 takes two next-sibling steps from the first child.
        Node child = (index >= 0) ? getFirstChild() : null;
        for (int i = 0; (i < index) && (child != null); i++)
          child = child.getNextSibling();
        return child;
      }

      public int getLength()
      {
        int length = 0;
        // Walks the whole chain on every call, so the count follows any invalidation.
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
          length++;
        return length;
      }
    };
  }

  void invalidateChildInfo()
  {
    // Both ends go back to the marker, so the next getFirstChild or getLastChild asks the view
    // document again.
    _firstChild = DummyNode.INSTANCE;
    _lastChild = DummyNode.INSTANCE;
  }

  private Node _firstChild;
  private Node _lastChild;
}
