package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.position.DomPosition;

import org.w3c.dom.Node;

/**
 * A "trim" whitespace mode: whitespace is reduced as in 'reduce', and extra
 * whitespace may be added at the leading and trailing edges of the parent's
 * content.
 */
public final class TrimWhitespaceMode extends WhitespaceMode
{
  protected TrimWhitespaceMode()
  {
    super("trim");
  }

  /**
   * Extra whitespace is allowed inside the parent, or just before its first child, or just after
   * its last child; any other position gives null.
   */
  public Boolean allowsAddingExtraWhitespace(DomPosition position)
  {
    Node targetNode = position.getTargetNode();
    // Assumes the target node has a parent; a detached node would make the sibling checks below
    // throw.
    Node parent = targetNode.getParentNode();

    // a 'before' or 'after' to an end-point is same as inside an
    // end-point.
    if (position.isInside())
      return Boolean.TRUE;
    if (position.isBefore() && parent.getFirstChild() == targetNode)
      return Boolean.TRUE;
    if (position.isAfter() && parent.getLastChild() == targetNode)
      return Boolean.TRUE;
    return null;
  }

  protected WhitespaceResult applyImpl(String input)
  {
    // Reuses reduce logic; trim differs from reduce only in where extra whitespace may be added.
    return CollapseWhitespaceMode.__doApply(input, false);
  }
}
