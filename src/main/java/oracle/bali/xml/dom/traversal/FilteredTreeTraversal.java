package oracle.bali.xml.dom.traversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The tree of another traversal with some nodes left out, as a W3C TreeWalker shows it: a
 * skipped node is left out and its children take its place, a rejected node is left out with
 * its subtree.
 */
public abstract class FilteredTreeTraversal extends TreeTraversal
{
  protected FilteredTreeTraversal()
  {
  }

  /**
   * Returns NodeFilter.FILTER_ACCEPT, FILTER_SKIP or FILTER_REJECT for the node.
   */
  protected abstract short acceptNode(Node node);

  /**
   * Returns the traversal that is filtered; the DOM tree by default.
   */
  protected TreeTraversal getBeforeTraversal()
  {
    return DocumentTreeTraversal.INSTANCE;
  }

  public Node getParentNode(Node node)
  {
    TreeTraversal before = getBeforeTraversal();
    Node parent = before.getParentNode(node);
    // Skipped and rejected ancestors are both climbed past. A node under a rejected ancestor still
    // reports its nearest accepted ancestor, not null.
    while (parent != null && acceptNode(parent) != NodeFilter.FILTER_ACCEPT)
      parent = before.getParentNode(parent);
    return parent;
  }

  public Node getFirstChild(Node node)
  {
    return _getChild(getBeforeTraversal().getFirstChild(node), true);
  }

  public Node getLastChild(Node node)
  {
    return _getChild(getBeforeTraversal().getLastChild(node), false);
  }

  public Node getNextSibling(Node node)
  {
    return _getSibling(node, true);
  }

  public Node getPreviousSibling(Node node)
  {
    return _getSibling(node, false);
  }

  // the first (or last) shown node from child on, going forward (or back) through its
  // siblings and into skipped nodes
  private Node _getChild(Node child, boolean forward)
  {
    TreeTraversal before = getBeforeTraversal();
    while (child != null)
    {
      short accept = acceptNode(child);
      if (accept == NodeFilter.FILTER_ACCEPT)
        return child;
      if (accept == NodeFilter.FILTER_SKIP)
      {
        // A skipped node's children stand in its place, so it is searched first, in the same
        // direction, before its next sibling is tried. A rejected node's subtree is never entered.
        Node inner = _getChild(forward ? before.getFirstChild(child) : before.getLastChild(child),
                               forward);
        if (inner != null)
          return inner;
      }
      child = forward ? before.getNextSibling(child) : before.getPreviousSibling(child);
    }
    return null;
  }

  // the next (or previous) shown sibling, climbing out of skipped parents
  private Node _getSibling(Node node, boolean forward)
  {
    TreeTraversal before = getBeforeTraversal();
    while (node != null)
    {
      Node sibling = forward ? before.getNextSibling(node) : before.getPreviousSibling(node);
      if (sibling != null)
      {
        // The sibling itself may be skipped or rejected, so the search continues from it through
        // the following siblings.
        Node shown = _getChild(sibling, forward);
        if (shown != null)
          return shown;
      }
      // Only a skipped parent is see-through: its own siblings continue the node's sibling chain.
      // An accepted or rejected parent, or none, ends the chain.
      node = before.getParentNode(node);
      if (node == null || acceptNode(node) != NodeFilter.FILTER_SKIP)
        return null;
    }
    return null;
  }
}
