package oracle.bali.xml.dom.buffer;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration for translating the nodes' internal parts into
 * the resulting text e.g. N &rarr; text.
 */
public
class TextSyncConfiguration
{
  /**
   * Standard configuration
   */

  public static TextSyncConfiguration getDefault()
  {
    return _DEFAULT;
  }

  // ----------   Tags
  /**
   * The beginning of a starttag.
   */
  public String getStartTagBeginning(Element e)
  {
    return "<";
  }

  /**
   * The name of a starttag.
   * At present, it is the same as DOM::getNodeName().
   */
  public String getStartTagName(Element e)
  {
    return e.getNodeName();
  }

  /**
   * The end of a starttag.
   */
  public String getStartTagEnd(Element e)
  {
    return ">";
  }

  /**
   * The endtag.
   */
  public String getEndTag(Element e)
  {
    return "</" + e.getNodeName() + ">";
  }

  // -----
  /**
   * Whether attributes are allowed for this element.
   */
  public boolean allowsAttributes(Element e)
  {
    return true;
  }

  /**
   * Minimized form is the empty form e.g. &lt;a/&gt;.
   */
  public boolean allowsMinimizedForm(Element e)
  {
    return true;
  }

  // ----------
  /**
   * The beginning of a comment e.g. &lt;!--.
   */
  public String getCommentStart(Comment c)
  {
    return "<!--";
  }
  /**
   * The ending of a comment e.g. --&gt;.
   */
  public String getCommentEnd(Comment c)
  {
    return "-->";
  }

  // ----------   string based translation
  /**
   * String matcher for replacements of single characters.
   *
   * @return matched string (null when nothing matches)
   */
  public String getEntityToOutput(Node n, char ch)
  {
    // Only '&', '<' and, in text nodes, '>' are replaced; any other character returns null,
    // meaning it is written out unchanged.
    switch (ch) {
    case '&':
      return "&amp;";
    case '>':
      // escaped in text only (not needed in attributes)
      if (DomUtils.isText(n))
        return "&gt;";
      // Outside text nodes '>' falls through to null, so in attribute values it is written as is.
      break;
    case '<':
      return "&lt;";
    }
    return null;
  }

  // ----------   Omit attribute name

  /**
   * True means that there is no name written out for this attribute.
   */
  public boolean omitAttributeName(Attr attr)
  {
    return false;
  }

  /**
   * The constructor is protected, so outside code gets the shared default instance or a subclass
   * that overrides these hooks.
   */
  protected TextSyncConfiguration()
  {
    super();
  }

  /**
   * A single shared default instance is created once and returned by every call to getDefault.
   */
  private static final TextSyncConfiguration _DEFAULT = new TextSyncConfiguration();
}
