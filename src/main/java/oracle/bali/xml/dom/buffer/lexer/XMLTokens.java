package oracle.bali.xml.dom.buffer.lexer;

/**
 * The token types of XMLLexer; 0 means no token.
 */
public interface XMLTokens
{
  /** A complete start, end or empty element tag. */
  public static final int TK_XML_ELEMENT = 11;
  /** An element tag cut off by the end of the text or by another tag. */
  public static final int TK_XML_ELEMENT_INCOMPLETE = 12;
  /** A comment. */
  public static final int TK_XML_COMMENT = 13;
  /** The XML declaration. */
  public static final int TK_XML_DECLARATION = 14;
  /** A processing instruction. */
  public static final int TK_XML_PROCESSING_INSTRUCTION = 15;
  /** Character data. */
  public static final int TK_XML_TEXT = 16;
  /** A CDATA section. */
  public static final int TK_XML_CDATA = 17;
  /** A document type declaration. */
  public static final int TK_XML_DOCUMENT_TYPE = 18;
}
