// Stand-in for the host's lexer interface (outside code that can't be had).
package oracle.javatools.parser;

import oracle.javatools.buffer.ReadTextBuffer;

/**
 * Splits the text of a buffer into tokens.
 */
public interface Lexer
{
  /**
   * Sets the text to split.
   */
  public void setTextBuffer(ReadTextBuffer textBuffer);

  /**
   * Sets the offset where the next token is looked for.
   */
  public void setPosition(int position);

  /**
   * Returns a new token that lex can fill.
   */
  public LexerToken createLexerToken();

  /**
   * Fills the token with the next one and returns its type, 0 at the end of the text.
   */
  public int lex(LexerToken token);
}
