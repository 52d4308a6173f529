package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.position.DomPosition;

/**
 * The Java implementation of the "replace" whitespace mode specified in
 * the XML Schema Datatype specification.
 * According to the spec: "The value ("replace") retains (#x20)
   characters, but discards carriage return, line feed, and tab
   characters, replacing each tab, line feed, and carriage return
   characters with one (#x20) character each."
 */
public final class ReplaceWhitespaceMode extends WhitespaceMode
{
  protected ReplaceWhitespaceMode()
  {
    super("replace");
  }

  public Boolean allowsAddingExtraWhitespace(DomPosition position)
  {
    return Boolean.FALSE;
  }

  /**
   * Maps each non-space XML whitespace char to one space. For example "a\tb" gives "a b" and a
   * result; "a b" gives null.
   */
  protected WhitespaceResult applyImpl(String input)
  {
    WhitespaceResult result = new WhitespaceResult();
    boolean deviatedFromDefaultToXmlMode = false;
    for (int i = 0; i < input.length(); i++)
    {
      char c = input.charAt(i);
      // A plain space is copied unchanged and does not count as a deviation.
      if (c != ' ' && WhitespaceUtils.isXmlWhitespaceChar(c))
      {
        // replace with a single space
        result.appendToValue(' ');
        deviatedFromDefaultToXmlMode = true;
      }
      else
        result.appendToValue(c);
    }
    return deviatedFromDefaultToXmlMode ? result : null;
  }
}
