package oracle.bali.xml.dom.buffer.lexer;

/**
 * The token types of XMLTagLexer, inside a tag; 0 means no token.
 */
public interface XMLTagTokens
{
  /** The element name. */
  public static final int TK_XMLTAG_ELEMENTNAME = 21;
  /** An attribute name. */
  public static final int TK_XMLTAG_ATTNAME = 22;
  /** An attribute value, with its quotes. */
  public static final int TK_XMLTAG_ATTVALUE = 23;
  /** A symbol: a bracket, slash, question mark or equals sign. */
  public static final int TK_XMLTAG_SYMBOL = 24;
}
