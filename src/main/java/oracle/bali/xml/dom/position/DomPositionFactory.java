package oracle.bali.xml.dom.position;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes DomPositions.
 */
public final class DomPositionFactory
{
  /**
   * Only static factory methods; never instantiated.
   */
  private DomPositionFactory()
  {
  }

  /**
   * Returns the position before the node.
   */
  public static DomPosition before(Node node)
  {
    return createDomPosition(node, DomPosition.BEFORE);
  }

  /**
   * Returns the position after the node.
   */
  public static DomPosition after(Node node)
  {
    return createDomPosition(node, DomPosition.AFTER);
  }

  /**
   * Returns the position inside the node, after its last child.
   */
  public static DomPosition inside(Node node)
  {
    return createDomPosition(node, DomPosition.INSIDE);
  }

  /**
   * Returns the position relative to the node, or null for a null node.
   * @param relativePosition DomPosition.INSIDE, BEFORE or AFTER
   */
  public static DomPosition createDomPosition(Node node, int relativePosition)
  {
    // The range is checked before the node, so an invalid value throws even for a null node.
    if (relativePosition < DomPosition.INSIDE || relativePosition > DomPosition.AFTER)
      throw new IllegalArgumentException("relative position " + relativePosition);
    // Only this method and before, after and inside return null for a null node. The inside-or
    // methods read the node type first, so they fail on null.
    return node == null ? null : new DomPosition(node, relativePosition, -1, null);
  }

  /**
   * Returns the position at the offset into the value of the owner's attribute.
   */
  public static DomPosition createDomPosition(Element owner, QualifiedName attrName,
                                              int textOffset)
  {
    // The offset is not checked. With -1 the position names the attribute but has no offset.
    return new DomPosition(owner, DomPosition.INSIDE, textOffset, attrName);
  }

  /**
   * Returns the position at the offset into the value of the owner's attribute.
   */
  public static DomPosition createAttributePosition(Element owner, QualifiedName attrName,
                                                    int textOffset)
  {
    return createDomPosition(owner, attrName, textOffset);
  }

  /**
   * Returns the position at the offset into the attribute's value.
   */
  public static DomPosition createAttributePosition(Attr attr, int textOffset)
  {
    // For an attribute with no owner element, the target is null.
    return createDomPosition(attr.getOwnerElement(), DomUtils.getQualifiedName(attr),
                             textOffset);
  }

  /**
   * Returns the position at the offset into the value of a text, CDATA or comment node.
   */
  public static DomPosition createTextPosition(CharacterData node, int textOffset)
  {
    return new DomPosition(node, DomPosition.INSIDE, textOffset, null);
  }

  /**
   * Returns the position inside an element, document or fragment, else after the node.
   */
  public static DomPosition createInsideOrAfterPosition(Node node)
  {
    return createDomPosition(node, _canContain(node) ? DomPosition.INSIDE : DomPosition.AFTER);
  }

  /**
   * Returns the position inside an element, document or fragment, else before the node.
   */
  public static DomPosition createInsideOrBeforePosition(Node node)
  {
    return createDomPosition(node, _canContain(node) ? DomPosition.INSIDE : DomPosition.BEFORE);
  }

  /**
   * Only these types are treated as able to hold children. Text, comments and other nodes get a
   * position beside them instead of inside.
   */
  private static boolean _canContain(Node node)
  {
    short type = node.getNodeType();
    return type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE ||
      type == Node.DOCUMENT_FRAGMENT_NODE;
  }
}
