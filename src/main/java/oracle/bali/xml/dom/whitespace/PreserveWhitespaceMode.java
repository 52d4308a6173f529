package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.position.DomPosition;

/**
 * The Java implementation of the "preserve" whitespace mode specified in
 * the XML Schema Datatype specification.
 * The meaning of "preserve" is to do nothing.
 */
public final class PreserveWhitespaceMode extends WhitespaceMode
{
  /**
   * Leaves text exactly as is.
   */
  protected PreserveWhitespaceMode()
  {
    super("preserve");
  }

  public Boolean allowsAddingExtraWhitespace(DomPosition position)
  {
    return Boolean.FALSE;
  }

  protected WhitespaceResult applyImpl(String input)
  {
    // Null signals that no change is needed, so every input is already in preserve form.
    return null;
  }
}
