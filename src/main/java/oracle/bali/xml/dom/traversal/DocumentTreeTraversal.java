/*
 * Exposes the DOM's own parent, child and sibling links as a TreeTraversal, so code written
 * against TreeTraversal walks an unchanged DOM tree through the shared instance.
 */
package oracle.bali.xml.dom.traversal;

import org.w3c.dom.Node;

/**
 * The tree as the DOM gives it.
 */
public class DocumentTreeTraversal extends TreeTraversal
{
  /** The shared instance. */
  public static final DocumentTreeTraversal INSTANCE = new DocumentTreeTraversal();

  protected DocumentTreeTraversal()
  {
  }

  public Node getParentNode(Node node)
  {
    return node.getParentNode();
  }

  public Node getFirstChild(Node node)
  {
    return node.getFirstChild();
  }

  public Node getLastChild(Node node)
  {
    return node.getLastChild();
  }

  public Node getNextSibling(Node node)
  {
    return node.getNextSibling();
  }

  public Node getPreviousSibling(Node node)
  {
    return node.getPreviousSibling();
  }

  public Node getChild(Node parentNode, int childIndex)
  {
    // A negative index returns null without touching the child list; an index at or past the end
    // gets null from NodeList.item.
    return childIndex < 0 ? null : parentNode.getChildNodes().item(childIndex);
  }

  public int getChildCount(Node parentNode)
  {
    // Reads the child list's length directly instead of counting siblings one by one as the base
    // class does.
    return parentNode.getChildNodes().getLength();
  }
}
