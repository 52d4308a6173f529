/*
 * Colours XML text for the editor by lexing the whole buffer from offset 0 with XMLLexer and
 * mapping each token type to an XMLStyles name. An element token, complete or incomplete, is not
 * coloured as one run: a second XMLTagLexer re-lexes it from its start offset. Each tag token is
 * reported clipped to the element's end, so that runs go to the sink in offset order.
 */
package oracle.bali.xml.editor;

import oracle.bali.xml.dom.buffer.lexer.XMLLexer;
import oracle.bali.xml.dom.buffer.lexer.XMLTagLexer;
import oracle.bali.xml.dom.buffer.lexer.XMLTagTokens;
import oracle.bali.xml.dom.buffer.lexer.XMLTokens;
import oracle.bali.xml.editor.renderer.XMLStyles;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.language.LanguageSupport;
import oracle.javatools.parser.LexerToken;

/**
 * The XML support of a document: it colours the text by the tokens of XMLLexer, and the parts of
 * each tag by the tokens of XMLTagLexer, in the styles of XMLStyles.
 */
public class XMLLanguageSupport
  extends LanguageSupport
{
  /**
   * Reports the style runs of the whole text, in offset order.
   */
  public void scanStyles(ReadTextBuffer text, StyleSink sink)
  {
    XMLLexer lexer = new XMLLexer();
    lexer.setTextBuffer(text);
    lexer.setPosition(0);
    LexerToken token = lexer.createLexerToken();
    XMLTagLexer tagLexer = null;
    LexerToken tagToken = null;

    int type;
    // A type of 0 ends the scan; the one token object is refilled by each call.
    while ((type = lexer.lex(token)) != 0)
    {
      int start = token.getStartOffset();
      int end = token.getEndOffset();
      if (type == XMLTokens.TK_XML_ELEMENT || type == XMLTokens.TK_XML_ELEMENT_INCOMPLETE)
      {
        // The tag lexer and its token are made on the first element only, then reused by moving
        // its position.
        if (tagLexer == null)
        {
          tagLexer = new XMLTagLexer();
          tagLexer.setTextBuffer(text);
          tagToken = tagLexer.createLexerToken();
        }
        tagLexer.setPosition(start);
        int tagType;
        // The tag lexer may run past the element, so the loop stops at the first tag token
        // starting at or after end.
        while ((tagType = tagLexer.lex(tagToken)) != 0 && tagToken.getStartOffset() < end)
        {
          // A tag token crossing the element end is cut there: a token 10..25 in an element ending
          // at 20 gives the range 10..20.
          sink.addRange(tagToken.getStartOffset(), Math.min(tagToken.getEndOffset(), end),
                        _getTagStyle(tagType));
        }
      }
      else
      {
        sink.addRange(start, end, _getStyle(type));
      }
    }
  }

  private static String _getStyle(int type)
  {
    switch (type)
    {
      case XMLTokens.TK_XML_COMMENT:
        return XMLStyles.COMMENT_STYLE;
      case XMLTokens.TK_XML_DECLARATION:
        return XMLStyles.DECLARATION_STYLE;
      case XMLTokens.TK_XML_PROCESSING_INSTRUCTION:
        return XMLStyles.PROCESSING_INSTRUCTION_STYLE;
      case XMLTokens.TK_XML_DOCUMENT_TYPE:
        return XMLStyles.DOCTYPE_STYLE;
      case XMLTokens.TK_XML_CDATA:
        return XMLStyles.CDATA_STYLE;
      // Any other token type is styled as text.
      default:
        return XMLStyles.TEXT_STYLE;
    }
  }

  private static String _getTagStyle(int type)
  {
    switch (type)
    {
      case XMLTagTokens.TK_XMLTAG_ELEMENTNAME:
        return XMLStyles.ELEMENT_NAME_STYLE;
      case XMLTagTokens.TK_XMLTAG_ATTNAME:
        return XMLStyles.ATTRIBUTE_NAME_STYLE;
      case XMLTagTokens.TK_XMLTAG_ATTVALUE:
        return XMLStyles.ATTRIBUTE_VALUE_STYLE;
      // Tag tokens other than element names, attribute names and attribute values get the symbol
      // style.
      default:
        return XMLStyles.TAG_SYMBOL_STYLE;
    }
  }
}
