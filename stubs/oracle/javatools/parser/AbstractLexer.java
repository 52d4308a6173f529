// Stand-in for the host's lexer base class (outside code that can't be had): holds the text
// and the position that subclasses read and advance.
package oracle.javatools.parser;

import oracle.javatools.buffer.ReadTextBuffer;

/**
 * A Lexer keeping its text and current position in fields for subclasses.
 */
public abstract class AbstractLexer implements Lexer
{
  protected AbstractLexer()
  {
  }

  /**
   * Sets the text to split; null is allowed until lexing starts.
   */
  public void setTextBuffer(ReadTextBuffer textBuffer)
  {
    this.textBuffer = textBuffer;
  }

  /**
   * Sets the current position.
   */
  public void setPosition(int position)
  {
    currentPos = position;
  }

  /**
   * Returns a new DefaultLexerToken.
   */
  public LexerToken createLexerToken()
  {
    return new DefaultLexerToken();
  }

  public abstract int lex(LexerToken token);

  /**
   * A LexerToken whose type and span are set by the lexer.
   */
  public static class DefaultLexerToken implements LexerToken
  {
    public int getToken()
    {
      return _token;
    }

    /**
     * Sets the token type.
     */
    public void setToken(int token)
    {
      _token = token;
    }

    public int getStartOffset()
    {
      return _startOffset;
    }

    /**
     * Sets the offset of the token's first character.
     */
    public void setStartOffset(int startOffset)
    {
      _startOffset = startOffset;
    }

    public int getEndOffset()
    {
      return _endOffset;
    }

    /**
     * Sets the offset just past the token.
     */
    public void setEndOffset(int endOffset)
    {
      _endOffset = endOffset;
    }

    private int _token;
    private int _startOffset;
    private int _endOffset;
  }

  /** The text being split. */
  protected ReadTextBuffer textBuffer;

  /** The offset of the next character to read. */
  protected int currentPos;
}
