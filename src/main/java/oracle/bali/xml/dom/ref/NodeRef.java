package oracle.bali.xml.dom.ref;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Refers to a node by its place in the document rather than by identity, so that the node in
 * the same place can be found in another document, e.g. one parsed again from the same text.
 */
public abstract class NodeRef
{
  /**
   * Extended by NonAttrNodeRef for nodes found by path, and by NodeRefFactory's attribute
   * references, which go through the owner and a name.
   */
  protected NodeRef()
  {
  }

  /**
   * Returns the node at the referenced place in the document, or null if there is none.
   */
  public abstract Node getCorrespondingNode(Document doc);

  /**
   * Puts the node into the referenced place of the document.
   */
  public abstract void putCorrespondingNode(Document doc, Node node);

  /**
   * Returns a reference to the child, at its current index, of the referenced node.
   */
  public abstract NodeRef getChildNodeRef(Node child);

  /**
   * Returns a Java expression finding the referenced node in the document named docVar.
   */
  public abstract String getJavaExpression(String docVar);
}
