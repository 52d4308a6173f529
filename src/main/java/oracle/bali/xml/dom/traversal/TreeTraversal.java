package oracle.bali.xml.dom.traversal;

import org.w3c.dom.Node;

/**
 * The shape of a tree of DOM nodes, which may differ from the DOM's own: a view may hide nodes
 * or add nodes of its own. Subclasses give the five basic links; the other methods are built
 * on them.
 */
public abstract class TreeTraversal
{
  public TreeTraversal()
  {
  }

  /**
   * Returns the parent of the node, or null.
   */
  public abstract Node getParentNode(Node node);

  /**
   * Returns the first child of the node, or null.
   */
  public abstract Node getFirstChild(Node node);

  /**
   * Returns the last child of the node, or null.
   */
  public abstract Node getLastChild(Node node);

  /**
   * Returns the next sibling of the node, or null.
   */
  public abstract Node getNextSibling(Node node);

  /**
   * Returns the previous sibling of the node, or null.
   */
  public abstract Node getPreviousSibling(Node node);

  /**
   * Returns the child of the parent at the index, or null if there is none.
   */
  public Node getChild(Node parentNode, int childIndex)
  {
    if (childIndex < 0)
      return null;
    Node child = getFirstChild(parentNode);
    // Costs one step per index. An index past the last child runs off the end and gives null.
    for (int i = 0; child != null && i < childIndex; i++)
      child = getNextSibling(child);
    return child;
  }

  /**
   * Returns the number of children of the parent.
   */
  public int getChildCount(Node parentNode)
  {
    int count = 0;
    for (Node child = getFirstChild(parentNode); child != null; child = getNextSibling(child))
      count++;
    return count;
  }

  /**
   * Returns the node after this one in preorder, or null at the end.
   */
  public Node getNextNode(Node node)
  {
    Node next = getFirstChild(node);
    // A node without children moves on to its next sibling, or else to the next sibling of the
    // nearest ancestor that has one. The result is null once the top of the tree is passed.
    while (next == null && node != null)
    {
      // The sibling must be read before node moves up to its parent.
      next = getNextSibling(node);
      node = getParentNode(node);
    }
    return next;
  }

  /**
   * Returns the node before this one in preorder: the previous sibling's last descendant, or
   * else the parent (which may be the Document).
   */
  public Node getPreviousNode(Node node)
  {
    Node previous = getPreviousSibling(node);
    if (previous == null)
      return getParentNode(node);
    // Descends through last children to the end. For example, if the previous sibling's last child
    // has a last child of its own, that grandchild is returned.
    for (Node last = getLastChild(previous); last != null; last = getLastChild(previous))
      previous = last;
    return previous;
  }
}
