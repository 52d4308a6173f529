// Stand-in for the host's lexer token interface (outside code that can't be had).
package oracle.javatools.parser;

/**
 * A token found by a Lexer: its type and its span of text.
 */
public interface LexerToken
{
  /**
   * Returns the token type; 0 means no token.
   */
  public int getToken();

  /**
   * Returns the offset of the token's first character.
   */
  public int getStartOffset();

  /**
   * Returns the offset just past the token.
   */
  public int getEndOffset();
}
