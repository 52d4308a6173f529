package oracle.bali.xml.dom.position;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;

/**
 * A place in a document: before, after or inside a target node. An inside position may carry
 * a text offset into the value of a text, CDATA or comment node, or, with an attribute name,
 * into the value of an attribute of the target element. Positions are made by
 * DomPositionFactory and never change.
 */
public final class DomPosition
{
  /** Inside the target: after its last child, or at the text offset. */
  public static final int INSIDE = 0;
  /** Just before the target. */
  public static final int BEFORE = 1;
  /** Just after the target. */
  public static final int AFTER = 2;

  /**
   * Made only through DomPositionFactory and the methods here. A text offset of -1 means none, and
   * a null attribute name means the position is not in an attribute value. The relative position
   * is not checked here; only DomPositionFactory.createDomPosition(Node, int) checks it.
   */
  DomPosition(Node target, int relativePosition, int textOffset, QualifiedName attrName)
  {
    _target = target;
    _relativePosition = relativePosition;
    _textOffset = textOffset;
    _attrName = attrName;
  }

  /**
   * Returns the node the position is relative to; for an attribute position, the owner
   * element.
   */
  public Node getTargetNode()
  {
    return _target;
  }

  /**
   * Returns INSIDE, BEFORE or AFTER.
   */
  public int getRelativePosition()
  {
    return _relativePosition;
  }

  public boolean isInside()
  {
    return _relativePosition == INSIDE;
  }

  public boolean isBefore()
  {
    return _relativePosition == BEFORE;
  }

  public boolean isAfter()
  {
    return _relativePosition == AFTER;
  }

  /**
   * Returns true if the position carries an offset into a value.
   */
  public boolean hasTextOffset()
  {
    // An offset of 0 counts as an offset; any negative value means none.
    return _textOffset >= 0;
  }

  /**
   * Returns the offset into the value of the target or of the attribute, -1 if none.
   */
  public int getTextOffset()
  {
    return _textOffset;
  }

  /**
   * Returns true if the position lies in the value of an attribute of the target element.
   */
  public boolean hasAttributeQName()
  {
    return _attrName != null;
  }

  /**
   * Returns the name of the attribute the position lies in, or null.
   */
  public QualifiedName getAttributeQName()
  {
    return _attrName;
  }

  /**
   * Returns the node whose children the position lies among: the target for an inside
   * position, else its DOM parent.
   */
  public Node getContainerNode()
  {
    // For a before or after position on a node without a parent, such as the document, this is
    // null.
    return isInside() ? _target : _target.getParentNode();
  }

  /**
   * Returns the container node, with the parent taken from the traversal.
   */
  public Node getContainerNode(TreeTraversal tt)
  {
    return isInside() ? _target : tt.getParentNode(_target);
  }

  /**
   * Returns the position before the target.
   */
  public DomPosition getBeforePosition()
  {
    // Drops the offset and attribute name, so a position in an attribute value becomes the
    // position before its owner element.
    return new DomPosition(_target, BEFORE, -1, null);
  }

  /**
   * Returns the position after the target.
   */
  public DomPosition getAfterPosition()
  {
    return new DomPosition(_target, AFTER, -1, null);
  }

  /**
   * Returns this position if it is inside, else the plain position inside the target.
   */
  public DomPosition getInsidePosition()
  {
    // An inside position comes back unchanged, with its offset and attribute name.
    return isInside() ? this : new DomPosition(_target, INSIDE, -1, null);
  }

  /**
   * Returns this position with another text offset.
   */
  public DomPosition createPositionWithNewOffset(int textOffset)
  {
    return new DomPosition(_target, _relativePosition, textOffset, _attrName);
  }

  /**
   * Returns the same position relative to another node, e.g. the node standing for the target
   * in another document.
   */
  public DomPosition createDomPosition(Node newTarget)
  {
    return new DomPosition(newTarget, _relativePosition, _textOffset, _attrName);
  }

  /**
   * Returns the same position relative to a node standing for the target in another view of
   * the document; this position if the node is the target.
   */
  public DomPosition getRetargetedPosition(Node newTarget, boolean toModel)
  {
    // toModel does not affect the result. Targets are matched by identity.
    return newTarget == _target ? this : createDomPosition(newTarget);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DomPosition))
      return false;
    DomPosition other = (DomPosition)o;
    // Targets and attribute names are compared by identity, not with equals, so two distinct but
    // equal QualifiedName objects give unequal positions.
    return _target == other._target && _relativePosition == other._relativePosition &&
      _textOffset == other._textOffset && _attrName == other._attrName;
  }

  public int hashCode()
  {
    // Leaves out the attribute name, which equals still allows. For example, AFTER with no offset
    // adds 2 * 7 - 1 = 13 to the target's identity hash times 31.
    return System.identityHashCode(_target) * 31 + _relativePosition * 7 + _textOffset;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("DomPosition[");
    sb.append(_relativePosition == INSIDE ? "inside " :
              _relativePosition == BEFORE ? "before " : "after ");
    // A null target prints as "null".
    sb.append(_target == null ? null : _target.getNodeName());
    if (_attrName != null)
      sb.append(" @").append(_attrName);
    if (hasTextOffset())
      sb.append(" offset ").append(_textOffset);
    return sb.append(']').toString();
  }

  private final Node _target;
  private final int _relativePosition;
  private final int _textOffset;
  private final QualifiedName _attrName;
}
