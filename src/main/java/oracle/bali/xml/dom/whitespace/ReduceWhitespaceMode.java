package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.position.DomPosition;

/**
 * A "reduce" whitespace mode implementation. Similar to 'collapse', except that
 * it allows for places where whitespace of either type (collapsed to 1 space
 * or left as is) is allowed. An example is tag content. The idea is that
 * 'slightly pretty-printed' whitespace will be marked for reduction to a single
 * space, but explicitly-entered whitespace of a different form will be left
 * as is.
 */
public final class ReduceWhitespaceMode extends WhitespaceMode
{
  /**
   * Shares collapse logic but keeps one space at each end of the value.
   */
  protected ReduceWhitespaceMode()
  {
    super("reduce");
  }

  public Boolean allowsAddingExtraWhitespace(DomPosition position)
  {
    // Null means whether extra whitespace may be added cannot be decided from the position alone.
    return null;
  }

  protected WhitespaceResult applyImpl(String input)
  {
    return CollapseWhitespaceMode.__doApply(input, false);
  }
}
