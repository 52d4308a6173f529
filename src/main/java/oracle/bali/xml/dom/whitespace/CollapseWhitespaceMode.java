package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.position.DomPosition;

/**
 * The Java implementation of the "collapse" whitespace mode specified in
 * the XML Schema Datatype specification.
 * The meaning of "collapse" is the same as "replace," plus "collapses of
 * multiple whitespace characters into a single space."
 */
public final class CollapseWhitespaceMode extends WhitespaceMode
{
  protected CollapseWhitespaceMode()
  {
    super("collapse");
  }

  public Boolean allowsAddingExtraWhitespace(DomPosition position)
  {
    return Boolean.TRUE;
  }

  protected WhitespaceResult applyImpl(String input)
  {
    return __doApply(input, true);
  }

  /**
   * Returns null when the input is already canonical collapsed form. With trimEndsToo false, for
   * example "  a  b" gives value " a b" with bits set at 0 and 4.
   */
  static WhitespaceResult __doApply(String input, boolean trimEndsToo)
  {
    WhitespaceResult result = new WhitespaceResult();

    // Trimming at start is simple.
    boolean deviatedFromDefaultToXmlMode = false;
    int trimStartIndex = WhitespaceUtils.getTrimmedStart(input);
    for (int i = 0; i < trimStartIndex; i++)
    {
      // Without end trimming, the last leading whitespace char is kept
      // as a single space; all others are dropped.
      if (trimEndsToo || i < (trimStartIndex - 1))
      {
        deviatedFromDefaultToXmlMode = true;
        result.markSingleWhitespaceChar();
      }
      else
      {
        char origChar = input.charAt(i);
        // Generated whitespace is always ' ', so keeping a tab or newline still counts as a
        // change.
        if (origChar != ' ')
          deviatedFromDefaultToXmlMode = true;
        result.appendToValue(' ');
      }
    }

    // Handle interior whitespace, including keeping &#20; as is.
    int trimEndIndex = (trimEndsToo ? WhitespaceUtils.getTrimmedEnd(
      input, trimStartIndex) : input.length());
    boolean lastWasNormalWS = false;
    for (int i = trimStartIndex; i < trimEndIndex; i++)
    {
      char c = input.charAt(i);
      if (WhitespaceUtils.isXmlWhitespaceChar(c))
      {
        // Only the first char of each interior run is kept; later ones are marked as dropped.
        if (lastWasNormalWS)
        {
          deviatedFromDefaultToXmlMode = true;
          result.markSingleWhitespaceChar();
        }
        else
        {
          // first one in run... will be generated, but might not be ' '
          if (c != ' ')
            deviatedFromDefaultToXmlMode = true;
          result.appendToValue(' ');
        }
        lastWasNormalWS = true;
      }
      else
      {
        result.appendToValue(c);
        lastWasNormalWS = false;
      }
    }

    // Handle trailing whitespace, if any
    for (int i = trimEndIndex; i < input.length(); i++)
    {
      result.markSingleWhitespaceChar();
    }
    if (trimEndIndex < input.length())
    {
      deviatedFromDefaultToXmlMode = true;
    }

    // return nonNull iff the result doesn't have the canonical form conforming
    // to markup mode
    return deviatedFromDefaultToXmlMode ? result : null;
  }
}
