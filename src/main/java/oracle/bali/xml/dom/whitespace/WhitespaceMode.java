package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.position.DomPosition;

/**
 * This is a class used to represent Whitespace Modes.  It is based on the
 * whiteSpace facet from the XML Schema Data Types spec, modified somewhat.
 */
public abstract class WhitespaceMode
{
  /**
   * The 'preserve' XML Mode.  This mode indicates that whitespace should
   * be left exactly as is.
   */
  public static final WhitespaceMode MODE_PRESERVE =
      new PreserveWhitespaceMode();

  /**
   * The 'replace' XML Mode.  This mode indicates that whitespace should
   * have each single character mapped to a space (#x20).
   */
  public static final WhitespaceMode MODE_REPLACE =
    new ReplaceWhitespaceMode();

  /**
   * The 'collapse' XML Mode.  This mode indicates that runs of whitespace
   * should be reduced to a single space and leading and trailing whitespace
   * removed.
   */
  public static final WhitespaceMode MODE_COLLAPSE =
    new CollapseWhitespaceMode();

  /**
   * The 'reduce' XML Mode.  This mode indicates that whitespace should
   * be reduced in a way similar to 'collapse', except that leading and
   * trailing whitespace is not trimmed away.
   */
  public static final WhitespaceMode MODE_REDUCE =
    new ReduceWhitespaceMode();

  /**
   * The 'trim' XML Mode.  This mode is like 'reduce', except extra
   * whitespace may be added on the left and right edges.
   */
  public static final WhitespaceMode MODE_TRIM =
      new TrimWhitespaceMode();

  /**
   * Determines whether extra whitespace may be added at the given position.
   * Doesn't look at the actual node content.
   * @return TRUE if extra whitespace may be added, FALSE if it may not,
   *   or null when no determination can be made in a boolean fashion.
   */
  public abstract  Boolean allowsAddingExtraWhitespace(
    DomPosition position);

  /**
   * Applies this mode to determine a whitespace result.
   * @return null if the result is already in the form requested by the
   * passed-in mode.  When non-null, the result has been altered in some way
   * (eg, whitespace removed).
   * <b>Note:</b> since all whitespaces are generated as ' ', it might be
   * the case that '\n' gets replaced with ' ' and yet no actual change
   * would be required.  This implementation goes ahead and signals a change
   * occurred.
   */
  public final WhitespaceResult apply(String input)
  {
    // A null input is rejected here so that no applyImpl sees one.
    if (input == null)
      throw new IllegalArgumentException(
        "null passed to WhitespaceMode.apply");
    // An empty input always returns a non-null empty result, unlike the null "no change" signal
    // for other inputs. Note that applyImpl is never called for empty input.
    if (input.length() == 0)
      return new WhitespaceResult();  // result.isEmpty(), valueBuf.length == 0
    return applyImpl(input);
  }

  public String toString()
  {
    return _name;
  }

  protected abstract WhitespaceResult applyImpl(String input);

  /**
   * The name serves only as the toString text.
   */
  protected WhitespaceMode(String debugName)
  {
    _name = debugName;
  }

  private final String  _name;
}
