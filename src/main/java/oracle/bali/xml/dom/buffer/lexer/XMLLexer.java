package oracle.bali.xml.dom.buffer.lexer;

import oracle.javatools.parser.AbstractLexer;
import oracle.javatools.parser.LexerToken;

/**
 * Transforms an incoming XML document into a sequence of XML tokens.
 * The lexer produces a token stream for an input of any form; running
 * out of text ends the current token instead of throwing.
 * <P>
 * Recognized tokens are:
 * <UL>
 *   <LI >Elements (complete and incomplete tags)</LI>
 *   <LI >Comments</LI>
 *   <LI >Declarations (&lt;?xml&gt;)</LI>
 *   <LI >Processing instructions</LI>
 *   <LI >Document Type (&lt;!DOCTYPE&gt;)</LI>
 *   <LI >CDATA sections</LI>
 *   <LI >Text</LI>
 * </UL>
 * </P>
 * <P>
 * Comments can be skipped by calling <CODE>setSkipComments(true)</CODE>.
 * </P>
 */
public class XMLLexer extends AbstractLexer implements XMLTokens
{

  /** Last XMLToken value. */
  private int lastToken = -1;
  /** Last starting offset. */
  private int    startOffset     = -1;
  /** Last ending offset. */
  private int    endOffset       = -1;
  /** True if the old token is to be re-filled, rather than a new one. */
  private boolean useLastToken   = false;
  /** True if comment tokens are to be skipped. */
  private boolean skipComments = false;


  /**
   * Create a lexer with no text buffer, positioned at offset 0.
   */
  public XMLLexer() {
    super();
    setTextBuffer(null);
    setPosition(0);
  }

  /**
   * Set whether or not you want to skip comment tokens.
   */
  public void setSkipComments(boolean skipComments) {
    this.skipComments = skipComments;
  }

  /**
   * Set the passed LexerToken with the next token in the input stream and
   * return the token type of that token.  Returns 0 if no token is left.
   */
  public int lex(LexerToken lexedToken) {
    // backup() replays the stored type and offsets without advancing currentPos.
    if (useLastToken) {
      useLastToken = false;
      return fillLexerToken(lexedToken);
    }
    int startTextOffset = -1;
    int endTextOffset   = -1;
    // 0 means no token has been found yet; the end-of-text handler relies on this.
    lastToken           = 0;

    try {
      while (true) {
        // Reading past the end throws IndexOutOfBoundsException. The catch below turns that into
        // the end of the current token.
        char ch = textBuffer.getChar(currentPos++);
        switch (ch) {
          case ' ':
          case '\t':
          case '\n':
          case '\f':
          case '\r':
            // Whitespace and other characters build up one text run; endTextOffset tracks its end.
            if (startTextOffset == -1)
              startTextOffset = currentPos - 1;
            endTextOffset = currentPos;
            continue;
          default:
            startOffset = currentPos - 1;
            break;
        }
        switch (ch) {
          case '<':
            // Pending text is returned first, and '<' is pushed back to start the next token. For
            // example, "ab<x>" gives text [0,2) and then the element [2,5).
            if (startTextOffset != -1) {
              lastToken           = TK_XML_TEXT;
              currentPos   -= 1;
              startOffset  = startTextOffset;
              break;
            }
            // Set before looking ahead, so text that runs out inside the tag leaves an incomplete
            // element.
            lastToken = TK_XML_ELEMENT_INCOMPLETE;
            if (textBuffer.getChar(currentPos) == '!') {
              currentPos++;
              // A "<!" not followed by "--", "[CDATA[" or "DOCTYPE" stays a text token covering
              // only "<!".
              lastToken = TK_XML_TEXT;
              if (textBuffer.getChar(currentPos) == '-' &&
                  textBuffer.getChar(currentPos + 1) == '-')
              {
                currentPos += 2;
                lastToken = TK_XML_COMMENT;
                skipComment();
                if (skipComments) {
                  // A skipped comment produces no token; the loop goes on to lex what follows it.
                  lastToken = 0;
                  continue;
                } else {
                  break;
                }
              } else if (textBuffer.getChar(currentPos) == '[') {
                if (textBuffer.getChar(currentPos + 1) == 'C' &&
                    textBuffer.getChar(currentPos + 2) == 'D' &&
                    textBuffer.getChar(currentPos + 3) == 'A' &&
                    textBuffer.getChar(currentPos + 4) == 'T' &&
                    textBuffer.getChar(currentPos + 5) == 'A' &&
                    textBuffer.getChar(currentPos + 6) == '[')
                {
                  lastToken = TK_XML_CDATA;
                  skipCDATASection();
                }
              } else if (textBuffer.getChar(currentPos) == 'D' &&
                         textBuffer.getChar(currentPos + 1) == 'O' &&
                         textBuffer.getChar(currentPos + 2) == 'C' &&
                         textBuffer.getChar(currentPos + 3) == 'T' &&
                         textBuffer.getChar(currentPos + 4) == 'Y' &&
                         textBuffer.getChar(currentPos + 5) == 'P' &&
                         textBuffer.getChar(currentPos + 6) == 'E')
              {
                lastToken = TK_XML_DOCUMENT_TYPE;
                skipDocumentType();
              }
              break;
            } else if (textBuffer.getChar(currentPos) == '?') {
              currentPos++;
              lastToken = TK_XML_PROCESSING_INSTRUCTION;
              if (textBuffer.getChar(currentPos)     == 'x' &&
                  textBuffer.getChar(currentPos + 1) == 'm' &&
                  textBuffer.getChar(currentPos + 2) == 'l')
              {
                lastToken = TK_XML_DECLARATION;
                // Only "<?xml" followed by whitespace or '?' is a declaration. "<?xml-stylesheet",
                // for example, is a processing instruction.
                switch (textBuffer.getChar(currentPos + 3)) {
                  case ' ':
                  case '\t':
                  case '\n':
                  case '\f':
                  case '\r':
                  case '?':
                    skipDeclaration();
                    break;
                  default:
                    lastToken = TK_XML_PROCESSING_INSTRUCTION;
                    skipProcessingInstruction();
                    break;
                }
                break;
              }
              skipProcessingInstruction();
              break;
            }
            lastToken = skipElementTag();
            break;
          default:
            if (startTextOffset == -1)
              startTextOffset = currentPos - 1;
            endTextOffset = currentPos;
            continue;
        }
        break;
      }
    } catch (IndexOutOfBoundsException ex) {
      // Text ran out, so deal with it.
      currentPos = textBuffer.getLength();
      // If nothing was recognised, the pending text becomes the token; with no pending text, an
      // empty token of type 0 sits at the buffer end. A token cut off mid-way keeps its type and
      // runs to the end.
      if (lastToken == 0) {
        if (startTextOffset != -1) {
          lastToken = TK_XML_TEXT;
          startOffset = startTextOffset;
        } else
          startOffset = currentPos;
      }
      // A comment cut off by the end of text is dropped too when comments are skipped.
      if (skipComments && lastToken == TK_XML_COMMENT) {
        lastToken = 0;   // drop the skipped comment
        startOffset = currentPos;
      }
    }
    // A text token ends after its last character, not at currentPos, which may point at the
    // pushed-back '<'.
    if (endTextOffset == -1)
      endOffset = currentPos;
    else
      endOffset = endTextOffset;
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
   * the current token.
   */
  public void setPosition(int position) {
    super.setPosition(position);
    useLastToken = false;
  }

  /**
   * Skip past an XML comment. Assume that we are already past "&lt;!--".
   */
  private void skipComment() {
    while (true) {
      // Stops with currentPos past the first "-->"; for "a-->" it ends at 4.
      char ch = textBuffer.getChar(currentPos++);
      if (ch == '-' && textBuffer.getChar(currentPos) == '-' &&
          textBuffer.getChar(currentPos + 1) == '>')
        break;
    }
    currentPos += 2;
  }

  /**
   * Skip to the end of the tag. Assume that we are already past "&lt;".
   * Returns TK_XML_ELEMENT if the tag ends with "&gt;", otherwise
   * TK_XML_ELEMENT_INCOMPLETE.
   */
  private int skipElementTag() {
    boolean terminatedNormally = skipToTagEnd();
    if (terminatedNormally)
      return TK_XML_ELEMENT;
    else
      return TK_XML_ELEMENT_INCOMPLETE;
  }

/**
 * Skipto Document Type.
 */
private void skipDocumentType()
  {
      // Skips "DOCTYPE". Inside '[' ... ']' (unquoted), '<' and '>' do not end the token.
      currentPos += 7;
      char quote = 0;
      boolean doctypePlus = false;
      while (true) {
        char ch = textBuffer.getChar(currentPos++);
        switch (ch) {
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
            // Outside the internal subset, '<' ends the doctype even within quotes and is left
            // unread for the next token.
            if (!doctypePlus) {
              currentPos--;
              return;
            }
            break;
          case '[':
            if (quote == 0)
              doctypePlus = true;
            break;
          case ']':
            if (quote == 0)
              doctypePlus = false;
            break;
          case '>':
            if (quote == 0 && !doctypePlus)
              return;
            break;
        }
      }
    }

  private void skipCDATASection() {
    // Skips "[CDATA[", which is 7 characters; the section ends after the first "]]>".
    currentPos += 7;
    while (true) {
      char ch = textBuffer.getChar(currentPos++);
      if (ch == ']' && textBuffer.getChar(currentPos) == ']' &&
          textBuffer.getChar(currentPos + 1) == '>')
        break;
    }
    currentPos += 2;
  }

  private void skipDeclaration() {
    skipToTagEnd();
  }

  private void skipProcessingInstruction() {
    while (true) {
      char ch = textBuffer.getChar(currentPos++);
      if (ch == '?' && textBuffer.getChar(currentPos) == '>')
        break;
    }
    currentPos++;
  }

  /**
   * Incrementally process a string starting at currentPos and exit when
   * the tag end is reached.
   */
  private boolean skipToTagEnd() {
    // A '>' inside quotes does not end the tag. A '<' ends it even inside quotes, is left unread
    // and makes the result false. Declarations ignore that result.
    char quote = 0;
    while (true) {
      char ch = textBuffer.getChar(currentPos++);
      switch (ch) {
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
          return false;
        case '>':
          if (quote == 0)
            return true;
          break;
      }
    }
  }

  /** Return the given lexer token with the previous token's values. */
  private int fillLexerToken(LexerToken lexedToken) {
    // Only DefaultLexerToken instances are accepted; any other LexerToken type fails the cast.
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
      case TK_XML_ELEMENT:
        tokenString = "TK_XML_ELEMENT";
        break;
      case TK_XML_ELEMENT_INCOMPLETE:
        tokenString = "TK_XML_ELEMENT_INCOMPLETE";
        break;
      case TK_XML_TEXT:
        tokenString = "TK_XML_TEXT";
        break;
      case TK_XML_COMMENT:
        tokenString = "TK_XML_COMMENT";
        break;
      case TK_XML_DECLARATION:
        tokenString = "TK_XML_DECLARATION";
        break;
      case TK_XML_PROCESSING_INSTRUCTION:
        tokenString = "TK_XML_PROCESSING_INSTRUCTION";
        break;
      case TK_XML_DOCUMENT_TYPE:
        tokenString = "TK_XML_DOCUMENT_TYPE";
        break;
      case TK_XML_CDATA:
        tokenString = "TK_XML_CDATA";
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
      case TK_XML_ELEMENT:
        tokenText = "XML Element";
        break;
      case TK_XML_ELEMENT_INCOMPLETE:
        tokenText = "XML Element Incomplete";
        break;
      case TK_XML_TEXT:
        tokenText = "XML Text";
        break;
      case TK_XML_COMMENT:
        tokenText = "XML Comment";
        break;
      case TK_XML_DECLARATION:
        tokenText = "XML Declaration";
        break;
      case TK_XML_PROCESSING_INSTRUCTION:
        tokenText = "XML Processing Instruction";
        break;
      case TK_XML_DOCUMENT_TYPE:
        tokenText = "XML Document Type";
        break;
      case TK_XML_CDATA:
        tokenText = "XML CDATA Section";
        break;
      default:
        tokenText = "**UNKNOWN**";
    }
    return tokenText;
  }

}
