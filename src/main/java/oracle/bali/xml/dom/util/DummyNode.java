package oracle.bali.xml.dom.util;

import oracle.bali.xml.dom.AbstractNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A node standing for "not known yet" or "removed" where a Node field needs a value apart
 * from null. It has no parent, siblings, owner or value.
 */
public final class DummyNode extends AbstractNode
{
  /** The shared instance. */
  public static final DummyNode INSTANCE = new DummyNode();

  /**
   * Private so INSTANCE stays the only one; view nodes test for it with ==, so a second instance
   * would never count as the marker.
   */
  private DummyNode()
  {
  }

  public String getNodeName()
  {
    return "#dummy";
  }

  public String getNodeValue()
  {
    return null;
  }

  public void setNodeValue(String nodeValue)
  {
    // The shared marker must not change, so every write throws.
    throw getNoModificationException();
  }

  public short getNodeType()
  {
    return Node.ELEMENT_NODE;
  }

  public Node getParentNode()
  {
    return null;
  }

  public Node getPreviousSibling()
  {
    return null;
  }

  public Node getNextSibling()
  {
    return null;
  }

  public Document getOwnerDocument()
  {
    return null;
  }
}
