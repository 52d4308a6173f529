// Stand-in for the host's text buffer factory (outside code that can't be had): makes the
// buffers of this package, kept in a StringBuilder.
package oracle.javatools.buffer;

import java.io.Reader;
import java.io.StringReader;

/**
 * Makes text buffers and readers over them.
 */
public final class TextBufferFactory
{
  private TextBufferFactory()
  {
  }

  /**
   * Returns a new empty, writable, unmodified buffer.
   */
  public static TextBuffer createTextBuffer()
  {
    return new BasicTextBuffer();
  }

  /**
   * Returns an unchangeable buffer over the text as it is.
   */
  public static ReadTextBuffer createReadTextBuffer(final String text)
  {
    return new ReadTextBuffer()
    {
      public int getLength()
      {
        return text.length();
      }

      public char getChar(int offset)
      {
        return text.charAt(offset);
      }

      public char[] getChars(int offset, int count)
      {
        return text.substring(offset, offset + count).toCharArray();
      }

      public String getString(int offset, int count)
      {
        return text.substring(offset, offset + count);
      }
    };
  }

  /**
   * Returns a reader over the buffer's text as it is now.
   */
  public static Reader createReader(TextBuffer buffer)
  {
    buffer.readLock();
    try
    {
      return new StringReader(buffer.getString(0, buffer.getLength()));
    }
    finally
    {
      buffer.readUnlock();
    }
  }
}
