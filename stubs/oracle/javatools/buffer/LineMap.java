// Stand-in for the host's line map of a text buffer (outside code that can't be had).
package oracle.javatools.buffer;

/**
 * A live view of the lines of a text buffer. Lines are numbered from 0; a line ends after its
 * line feed, so the text after the last line feed is one more (possibly empty) line.
 */
public interface LineMap
{
  /**
   * Returns the number of lines, at least 1.
   */
  public int getLineCount();

  /**
   * Returns the offset of the first character of the line.
   */
  public int getLineStartOffset(int line);

  /**
   * Returns the offset just past the line, its line feed included: the next line's start,
   * or the buffer length for the last line.
   */
  public int getLineEndOffset(int line);

  /**
   * Returns the line holding the offset; the buffer length gives the last line.
   */
  public int getLineFromOffset(int offset);
}
