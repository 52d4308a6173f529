package oracle.bali.xml.dom.buffer.textsync;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Decorator for {@link TextSyncOptions} that delegates every option to
 * the options returned by {@link #getBaseTextSyncOptions()}.  Subclasses
 * override the options they want to change.
 */
public class TextSyncOptionsDecorator
  implements TextSyncOptions
{
  /**
   * The constructor is protected, so instances come only from subclasses, which override the
   * options they want to change.
   */
  protected TextSyncOptionsDecorator()
  {
    super();
  }


  /**
   * Returns the attribute wrap mode of the owner element from the base
   * options.
   */
  public AttributeWrapMode getAttributeWrapMode(Element ownerElement)
  {
    // Each accessor asks getBaseTextSyncOptions afresh on every call, so a subclass that overrides
    // it can switch the base at any time.
    return getBaseTextSyncOptions().getAttributeWrapMode(ownerElement);
  }

  /**
   * Returns the right margin from the base options.
   */
  public int getRightMargin()
  {
    return getBaseTextSyncOptions().getRightMargin();
  }


  /**
   * Returns whether an empty element {@code element} should be written in the
   * form {@code <element/>} rather than {@code <element></element>}.
   */
  public boolean useMinimizedForm(Element element)
  {
    return getBaseTextSyncOptions().useMinimizedForm(element);
  }

  /**
   * Returns whether double quotes should be used on the attribute {@code attr}
   * if it isn't already in a buffer to infer a default quote style from.
   */
  public boolean isDefaultQuoteStyleDouble(Attr attr)
  {
    return getBaseTextSyncOptions().isDefaultQuoteStyleDouble(attr);
  }

  /**
   * Returns whether the element {@code parent} prefers to have whitespace
   * between its start and end tags and its children.
   */
  public boolean prefersWhitespaceInside(Element parent)
  {
    return getBaseTextSyncOptions().prefersWhitespaceInside(parent);
  }

  /**
   * Returns whether a line break should be written before the end of the
   * start tag of {@code tag}.
   */
  public boolean wrapBeforeEndOfStartTag(Element tag)
  {
    return getBaseTextSyncOptions().wrapBeforeEndOfStartTag(tag);
  }

  /**
   * Returns whether the element {@code parent} prefers to have whitespace
   * between its start and end tags when it is empty.
   */
  public boolean prefersWhitespaceInsideWhenEmpty(Element parent)
  {
    return getBaseTextSyncOptions().prefersWhitespaceInsideWhenEmpty(parent);
  }

  /**
   * Returns the options being decorated; the default options unless
   * overridden.
   */
  protected TextSyncOptions getBaseTextSyncOptions()
  {
    // A decorator that does not override this method delegates to the shared default instance.
    return DEFAULT_TEXT_SYNC_OPTIONS;
  }
}
