package oracle.bali.xml.dom.buffer.lexer;

import oracle.javatools.parser.AbstractLexer;
import oracle.javatools.parser.LexerToken;

/**
 * Transforms an XML element tag into a sequence of XML tag tokens:
 * the element name, attribute names, attribute values and tag symbols
 * (&lt;, &gt;, /, ?, =). Running out of text ends the current token
 * instead of throwing.
 * <P>
 * <CODE>setSkipSymbols(true)</CODE> makes the lexer skip all tag symbols,
 * so that only names and values are returned.
 * </P>
 */
public class XMLTagLexer extends AbstractLexer implements XMLTagTokens
{

  /** Last XMLToken value. */
  private int lastToken = -1;
  /** Last starting offset. */
  private int    startOffset     = -1;
  /** Last ending offset. */
  private int    endOffset       = -1;
  /** True if the old token is to be re-filled, rather than a new one. */
  private boolean useLastToken   = false;
  /** True if tag symbol tokens are to be skipped. */
  private boolean skipSymbols = false;
  /** Keeps track of the type of token that will be fetched on next call for lex */
  private int nextNameType;

  /**
   * Create a lexer with no text buffer, positioned at offset 0.
   */
  public XMLTagLexer() {
    super();
    setTextBuffer(null);
    setPosition(0);
  }

  /**
   * Set whether or not you want to ignore symbol tokens.
   */
  public void setSkipSymbols(boolean skipSymbols) {
    this.skipSymbols = skipSymbols;
  }

  /**
   * Set the passed LexerToken with the next token in the input stream and
   * return the token type of that token.  Returns 0 if no token is left.
   */
  public int lex(LexerToken lexedToken) {
    if (useLastToken) {
      useLastToken = false;
      return fillLexerToken(lexedToken);
    }
    lastToken = 0;
    try {
      lexing:
      while (true) {
        // Whitespace separates tokens but never forms one.
        char ch = textBuffer.getChar(currentPos++);
        switch (ch) {
          case ' ':
          case '\t':
          case '\n':
          case '\f':
          case '\r':
            continue;
          default:
            startOffset = currentPos - 1;
            break;
        }
        switch (ch) {
          case '<':
          case '/':
          case '?':
          case '>':
          {
            // Each symbol token is a single character.
            lastToken = TK_XMLTAG_SYMBOL;
            if (skipSymbols) {
              lastToken = 0;
              continue lexing;   //recycle
            }
            break lexing;
          }
          case '=':
          {
            // The next name is taken as a value even when the '=' itself is skipped. For example,
            // <a b="c"> yields '<', element name a, attribute name b, '=', value "c", '>'.
            nextNameType = TK_XMLTAG_ATTVALUE;
            lastToken = TK_XMLTAG_SYMBOL;
            if (skipSymbols) {
              lastToken = 0;
              continue lexing;   //recycle
            }
            break lexing;
          }
          default:
          {
            lastToken = nextNameType;
            // After one name or value, every later name is an attribute name until another '=' or
            // setPosition.
            nextNameType = TK_XMLTAG_ATTNAME;
            // Pushes the first character back so skipNameOrValue scans the whole name.
            currentPos--;
            skipNameOrValue();
            break lexing;
          }
        }
      }
    } catch (IndexOutOfBoundsException ex) {
      // Text ran out, so deal with it.
      currentPos = textBuffer.getLength();
      // With nothing found, an empty token of type 0 sits at the buffer end; a name cut off by the
      // end runs to it.
      if (lastToken == 0)
        startOffset = currentPos;
    }
    endOffset = currentPos;
    useLastToken = false;
    return fillLexerToken(lexedToken);
  }

  /**
   * Make the next call to lex return the last token again.
   */
  public void backup() {
    useLastToken = true;
  }

  /**
   * Set the current lexer position to the specified offset, discarding
   * the current token; the next name is taken as the element name.
   */
  public void setPosition(int position) {
    super.setPosition(position);
    useLastToken = false;
    // Also reached from the constructor, so each tag must start with setPosition for its first
    // name to count as the element name.
    nextNameType = TK_XMLTAG_ELEMENTNAME;
  }

  /**
   * Skip past an XML name or value starting at the current position.
   * Outside quotes the name or value ends at whitespace, '=', '&gt;', '/'
   * or '?', and at '[' if <code>openSquareBracket</code> is true; '&lt;'
   * ends it even inside quotes. Returns the position where it ends.
   */
  public int skipNameOrValue(boolean openSquareBracket) {
    // The terminating character is left unread, and its position is returned. Quoted whitespace
    // stays inside one value, so "a b" is a single token. An unclosed quote reads to the end of
    // text; the resulting exception reaches the caller, which lex catches.
    char quote = 0;
    while (true) {
      char ch = textBuffer.getChar(currentPos++);
      switch (ch) {
        case ' ':
        case '\t':
        case '\n':
        case '\f':
        case '\r':
        case '=':
        case '>':
        case '/':
        case '?':
          if (quote == 0) {
            currentPos--;
            return currentPos;
          }
          break;
        case '"':
        case '\'':
          if (quote != 0) {
            if (quote == ch)
              quote = 0;
          } else {
            quote = ch;
          }
          break;
        case '<':
          currentPos--;
          return currentPos;
        case '[':
          if (openSquareBracket) {
            if (quote == 0) {
              currentPos--;
              return currentPos;
            }
          }
          break;
      }
    }
  }

  private void skipNameOrValue() {
    skipNameOrValue(false);
  }

  /** Return the given lexer token with the previous token's values. */
  private int fillLexerToken(LexerToken lexedToken) {
    AbstractLexer.DefaultLexerToken outToken =
      (AbstractLexer.DefaultLexerToken)lexedToken;
    outToken.setToken(lastToken);
    outToken.setStartOffset(startOffset);
    outToken.setEndOffset(endOffset);
    return lastToken;
  }

  /**
   * Return string value of token id.
   */
  public static String tokenToString(int token) {
    String tokenString = null;
    switch (token) {
      case TK_XMLTAG_ELEMENTNAME:
        tokenString = "TK_ELEMENT_NAME";
        break;
      case TK_XMLTAG_ATTNAME:
        tokenString = "TK_ATTRIBUTE_NAME";
        break;
      case TK_XMLTAG_ATTVALUE:
        tokenString = "TK_ATTRIBUTE_VALUE";
        break;
      case TK_XMLTAG_SYMBOL:
        tokenString = "TK_SYMBOL";
        break;
      default:
        tokenString = "**UNKNOWN**";
    }
    return tokenString;
  }

  /**
   * Return readable description of token id.
   */
  public static String tokenToText(int token) {
    String tokenText = null;
    switch (token) {
      case TK_XMLTAG_ELEMENTNAME:
        tokenText = "Element name";
        break;
      case TK_XMLTAG_ATTNAME:
        tokenText = "Attribute name";
        break;
      case TK_XMLTAG_ATTVALUE:
        tokenText = "Attribute value";
        break;
      case TK_XMLTAG_SYMBOL:
        tokenText = "Tag symbol";
        break;
      default:
        tokenText = "**UNKNOWN**";
    }
    return tokenText;
  }
}
