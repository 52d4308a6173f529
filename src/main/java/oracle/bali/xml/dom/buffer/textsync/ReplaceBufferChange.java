package oracle.bali.xml.dom.buffer.textsync;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.changes.DomChange;
import oracle.javatools.buffer.TextBuffer;

/**
 * Buffer change that replaces a specified range of characters with new text.
 */
public class ReplaceBufferChange
  extends BufferChange
{
  /**
   * Creates a new buffer change that replaces {@code length} characters
   * starting at {@code start} with {@code text}.
   *
   * @param domChange  the DOM change associated with the change.
   * @param start      index of first character to replace.
   * @param length     number of characters to replace.
   * @param text       replacement text.
   */
  public ReplaceBufferChange(
    DomChange domChange,
    int start,
    int length,
    String text)
  {
    super(domChange);
    _start = start;
    _length = length;
    _text = text;
  }

  /**
   * Applies this change, replacing {@link #_length} characters starting at
   * {@link #_start} with {@link #_text}.
   */
  @Override
  public void apply(
    TextBuffer buffer)
  {
    // Unlike the remove change, this log line does not read the old text from the buffer.
    if (_LOGGER.isLoggable(Level.FINER))
    {
      _LOGGER.log(Level.FINER, "Replace {0} characters with [{1}] at {2}",
        new Object [] { String.valueOf(_length),
                        _text,
                        String.valueOf(_start)});
    }
    // The remove must come first: the insert then lands at the same start offset, so the new text
    // fills exactly the hole left by the removed characters.
    buffer.remove(_start, _length);
    // A null text makes this throw after the remove has already run, which leaves the buffer with
    // the range deleted and nothing inserted.
    buffer.insert(_start, _text.toCharArray());
  }


  private final int _start;
  private final int _length;
  private final String _text;

  private static final Logger _LOGGER =
    Logger.getLogger(ReplaceBufferChange.class.getName());
}
