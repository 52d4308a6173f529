package oracle.bali.xml.dom.buffer.textsync;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * This interface represents a set of options that guide the incremental
 * sync-ing from tree to buffer.
 */
public interface TextSyncOptions
{
  /**
   * The default TextSyncOptions instance to use in your buffer changes.
   */
  public static final TextSyncOptions DEFAULT_TEXT_SYNC_OPTIONS =
    new DefaultTextSyncOptions();


  /*=====================================================================
                    XML FORMATTING OPTIONS
   =====================================================================*/


  public static class AttributeWrapMode
  {
    /**
     * The class is printed along with the text, so two modes are told apart in logs only by their
     * label.
     */
    public String toString()
    {
      return getClass() + "[" + _text + "]";
    }

    /**
     * Equality rests only on the label text, so a second instance built in this package with the
     * same label equals one of the shared constants.
     */
    public boolean equals(Object o)
    {
      return (o instanceof AttributeWrapMode)
              && (_text.equals(((AttributeWrapMode) o)._text));
    }

    /**
     * Kept consistent with equals by hashing the same label text.
     */
    public int hashCode()
    {
      return _text.hashCode();
    }

    /**
     * The constructor is package-private, so code outside this package can only use the four
     * constants declared below.
     */
    AttributeWrapMode(String text)
    {
      _text = text;
    }

    private final String _text;
  }


  /**
   * Attributes are not wrapped.
   */
  public static final AttributeWrapMode ATTR_WRAP_NONE = new AttributeWrapMode("none");

  /**
   * Wrap attributes at the right margin, lining them up under the first
   * attribute.
   */
  public static final AttributeWrapMode ATTR_WRAP_AT_MARGIN_UNDER_FIRST_ATTR = new AttributeWrapMode("at margin, under first attr");

  /**
   * Wrap attributes at the right margin, just indenting the wrapped ones.
   */
  public static final AttributeWrapMode ATTR_WRAP_AT_MARGIN_JUST_INDENTED = new AttributeWrapMode("at margin, just indented");

  /**
   * Always wrap attributes, just indenting the wrapped ones.
   */
  public static final AttributeWrapMode ATTR_WRAP_ALWAYS_JUST_INDENTED = new AttributeWrapMode("always, just indented");


  /**
   * Returns what style of wrapping is used for attributes on the element
   * {@code ownerElement}.
   *
   * @param ownerElement
   * @return the attribute-wrap style to be used for the element
   */
  public AttributeWrapMode getAttributeWrapMode(Element ownerElement);

  /**
   * Returns the column of the right margin.
   */
  public int getRightMargin();

  /**
   * Returns whether an empty element {@code element} should be written
   * in the form {@code <element/>} rather than {@code <element></element>}.
   *
   * @param element  the element about to be minimized or expanded
   * @return {@code true} if the minimized form should be used, and
   * {@code false} if not
   */
  public boolean useMinimizedForm(Element element);

  /**
   * Returns whether double quotes should be used on the attribute
   * {@code attr} if it isn't already in a buffer to infer a default
   * quote style from.
   *
   * @param attr  the attribute to return a quote style for
   * @return {@code true} if double quotes should be used as the default,
   * and {@code false} if not
   */
  public boolean isDefaultQuoteStyleDouble(Attr attr);

  /**
   * Returns whether the element {@code parent} prefers to have whitespace
   * between its start and end tags and its children.
   *
   * @param parent  the element under consideration
   * @return {@code true} if whitespace should be written inside the
   * element, and {@code false} if not
   */
  public boolean prefersWhitespaceInside(Element parent);

  /**
   * Returns whether the element {@code parent} prefers to have whitespace
   * between its start and end tags when it is empty.
   *
   * @param parent  the element under consideration
   * @return {@code true} if whitespace should be written inside the
   * empty element, and {@code false} if not
   */
  public boolean prefersWhitespaceInsideWhenEmpty(Element parent);

  /**
   * Returns whether a line break should be written before the end of the
   * start tag of {@code tag}.
   *
   * @param tag  the element whose start tag is being written
   * @return {@code true} to wrap before the end of the start tag,
   * {@code false} if not
   */
  public boolean wrapBeforeEndOfStartTag(Element tag);
}
