// Stand-in for the host's read-only text buffer interface (outside code that can't be had).
package oracle.javatools.buffer;

/**
 * Read access to a sequence of characters.
 */
public interface ReadTextBuffer
{
  /**
   * Returns the number of characters.
   */
  public int getLength();

  /**
   * Returns the character at the offset.
   * @throws IndexOutOfBoundsException if the offset is outside the text; lexers use this as
   *         their end-of-text signal
   */
  public char getChar(int offset);

  /**
   * Returns a new array of the count characters starting at the offset.
   */
  public char[] getChars(int offset, int count);

  /**
   * Returns the count characters starting at the offset.
   */
  public String getString(int offset, int count);
}
