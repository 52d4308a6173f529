package oracle.bali.xml.dom.traversal;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * A W3C TreeWalker over the subtree of its root as a TreeTraversal shapes it.
 */
public abstract class TreeTraversalTreeWalker implements TreeWalker
{
  public TreeTraversalTreeWalker()
  {
  }

  /**
   * Returns the traversal giving the tree's shape.
   */
  protected abstract TreeTraversal getTreeTraversal();

  /**
   * Returns the root of the subtree walked.
   */
  public abstract Node getRoot();

  /**
   * Returns NodeFilter.SHOW_ALL: the traversal decides which nodes are shown.
   */
  public int getWhatToShow()
  {
    return NodeFilter.SHOW_ALL;
  }

  /**
   * Returns null: the traversal decides which nodes are shown.
   */
  public NodeFilter getFilter()
  {
    return null;
  }

  public boolean getExpandEntityReferences()
  {
    return false;
  }

  /**
   * Returns the current node, at first the root.
   */
  public Node getCurrentNode()
  {
    // Until a move or a set, the current node follows getRoot, so a subclass never has to set it.
    return _current == null ? getRoot() : _current;
  }

  public void setCurrentNode(Node currentNode) throws DOMException
  {
    // A null current node is refused with NOT_SUPPORTED_ERR, as TreeWalker prescribes.
    if (currentNode == null)
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "null current node");
    _current = currentNode;
  }

  public Node parentNode()
  {
    Node current = getCurrentNode();
    // At the root there is no parent or sibling to move to, which keeps upward and sideways moves
    // inside the root's subtree.
    return current == getRoot() ? null : _moveTo(getTreeTraversal().getParentNode(current));
  }

  public Node firstChild()
  {
    return _moveTo(getTreeTraversal().getFirstChild(getCurrentNode()));
  }

  public Node lastChild()
  {
    return _moveTo(getTreeTraversal().getLastChild(getCurrentNode()));
  }

  public Node previousSibling()
  {
    Node current = getCurrentNode();
    return current == getRoot() ? null :
      _moveTo(getTreeTraversal().getPreviousSibling(current));
  }

  public Node nextSibling()
  {
    Node current = getCurrentNode();
    return current == getRoot() ? null : _moveTo(getTreeTraversal().getNextSibling(current));
  }

  public Node previousNode()
  {
    TreeTraversal tt = getTreeTraversal();
    Node current = getCurrentNode();
    // The root has no previous node within its own subtree.
    if (current == getRoot())
      return null;
    Node previous = tt.getPreviousSibling(current);
    if (previous == null)
      return _moveTo(tt.getParentNode(current));
    for (Node last = tt.getLastChild(previous); last != null; last = tt.getLastChild(previous))
      previous = last;
    return _moveTo(previous);
  }

  public Node nextNode()
  {
    TreeTraversal tt = getTreeTraversal();
    Node root = getRoot();
    Node node = getCurrentNode();
    Node next = tt.getFirstChild(node);
    // Climbing stops at the root, so after the last node of the root's subtree the result is null
    // instead of some node that follows the subtree.
    while (next == null && node != null && node != root)
    {
      // The sibling must be read before node moves up to its parent.
      next = tt.getNextSibling(node);
      node = tt.getParentNode(node);
    }
    return _moveTo(next);
  }

  private Node _moveTo(Node node)
  {
    // A null result leaves the current node where it was.
    if (node != null)
      _current = node;
    return node;
  }

  private Node _current;
}
