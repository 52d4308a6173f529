package oracle.bali.xml.dom.buffer.textsync;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.changes.DomChange;
import oracle.javatools.buffer.TextBuffer;

/**
 * Buffer change that removes a specified range of characters.
 */
public class RemoveBufferChange
  extends BufferChange
{
  /**
   * Creates a new buffer change that removes {@code length}
   * characters starting at {@code start}.
   *
   * @param domChange  the DOM change associated with the change.
   * @param start      index of first character to remove.
   * @param length     number of characters to remove.
   */
  public RemoveBufferChange(
    DomChange domChange,
    int start,
    int length)
  {
    super(domChange);
    _start = start;
    _length = length;
  }

  /**
   * Applies this change, removing {@link #_length} characters starting at
   * {@link #_start}.
   */
  @Override
  public void apply(
    TextBuffer buffer)
  {
    // The guard keeps the getString call, which copies the doomed text into the log message, off
    // the normal path; it runs only when FINER logging is enabled.
    if (_LOGGER.isLoggable(Level.FINER))
    {
      _LOGGER.log(Level.FINER, "Remove {0} characters at {1}: {2}",
        new Object [] { String.valueOf(_length),
                        String.valueOf(_start),
                        buffer.getString(_start, _length)});
    }
    // The start and length are fixed when the change is built, so they must still describe the
    // intended range in the buffer this change is applied to.
    buffer.remove(_start, _length);
  }


  private final int _start;
  private final int _length;

  private static final Logger _LOGGER =
    Logger.getLogger(RemoveBufferChange.class.getName());
}
