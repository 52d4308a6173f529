// Stand-in for the host's text buffer listener interface (outside code that can't be had).
package oracle.javatools.buffer;

import java.util.EventListener;

/**
 * Told of each change to a text buffer, on the thread that made it, after it was made.
 */
public interface TextBufferListener extends EventListener
{
  /**
   * Characters were inserted at the offset.
   */
  public void insertUpdate(TextBuffer buffer, int offset, int length, char[] insertedChars);

  /**
   * Characters were removed at the offset.
   */
  public void removeUpdate(TextBuffer buffer, int offset, int length, char[] removedChars);

  /**
   * A state of the buffer changed; 2 is the read-only state.
   */
  public void attributeUpdate(TextBuffer buffer, int attribute);
}
