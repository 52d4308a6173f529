// Part of the text buffer stand-in (outside code that can't be had): the TextBuffer that
// TextBufferFactory makes, kept in a StringBuilder and locked by a ReadWriteLock.
package oracle.javatools.buffer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * The text buffer of this package. Changes take the write lock, bump the change id, join the
 * open edit, and are then told to the listeners on the same thread.
 */
final class BasicTextBuffer implements TextBuffer
{
  BasicTextBuffer()
  {
  }

  public int getLength()
  {
    return _text.length();
  }

  public char getChar(int offset)
  {
    return _text.charAt(offset);
  }

  public char[] getChars(int offset, int count)
  {
    char[] chars = new char[count];
    _text.getChars(offset, offset + count, chars, 0);
    return chars;
  }

  public String getString(int offset, int count)
  {
    return _text.substring(offset, offset + count);
  }

  public void readLock()
  {
    _lock.readLock();
  }

  public void readUnlock()
  {
    _lock.readUnlock();
  }

  public void writeLock()
  {
    _lock.writeLock();
  }

  public void writeUnlock()
  {
    _lock.writeUnlock();
  }

  public int getLockStatus()
  {
    if (_lock.isWriteLockHeld())
      return 2;
    return _lock.isReadLockHeld() ? 1 : 0;
  }

  public void insert(int offset, char[] chars)
  {
    _change(offset, chars, true, true);
  }

  public void remove(int offset, int count)
  {
    writeLock();
    try
    {
      if (offset < 0 || count < 0 || offset + count > _text.length())
        throw new IndexOutOfBoundsException("remove " + count + " at " + offset);
      _change(offset, getChars(offset, count), false, true);
    }
    finally
    {
      writeUnlock();
    }
  }

  public void beginEdit()
  {
    writeLock();
    try
    {
      if (_editDepth++ == 0)
        _openEdit = new BufferEdit();
    }
    finally
    {
      writeUnlock();
    }
  }

  public UndoableEdit endEdit()
  {
    writeLock();
    try
    {
      if (_editDepth == 0)
        throw new IllegalStateException("endEdit without beginEdit");
      if (--_editDepth > 0)
        return null;
      BufferEdit edit = _openEdit;
      _openEdit = null;
      return edit._changes.isEmpty() ? null : edit;
    }
    finally
    {
      writeUnlock();
    }
  }

  public int getChangeId()
  {
    return _changeId;
  }

  public LineMap getLineMap()
  {
    return _lineMap;
  }

  public boolean isReadOnly()
  {
    // the factory makes writable buffers only
    return false;
  }

  public boolean isModified()
  {
    return _modified;
  }

  public void addTextBufferListener(TextBufferListener listener)
  {
    synchronized (_listeners)
    {
      _listeners.add(listener);
    }
  }

  public void removeTextBufferListener(TextBufferListener listener)
  {
    synchronized (_listeners)
    {
      _listeners.remove(listener);
    }
  }

  public void read(Reader reader) throws IOException
  {
    StringBuilder read = new StringBuilder();
    char[] chunk = new char[4096];
    for (int n; (n = reader.read(chunk)) >= 0; )
      read.append(chunk, 0, n);

    boolean crlf = false;
    StringBuilder text = new StringBuilder(read.length());
    for (int i = 0; i < read.length(); i++)
    {
      char c = read.charAt(i);
      if (c == '\r')
      {
        if (i + 1 < read.length() && read.charAt(i + 1) == '\n')
        {
          crlf = true;
          i++;
        }
        c = '\n';
      }
      text.append(c);
    }

    writeLock();
    try
    {
      if (_text.length() > 0)
        _change(0, getChars(0, _text.length()), false, false);
      _change(0, text.toString().toCharArray(), true, false);
      _lineSeparator = crlf ? "\r\n" : "\n";
      _modified = false;
    }
    finally
    {
      writeUnlock();
    }
  }

  public void write(Writer writer) throws IOException
  {
    write(writer, true);
  }

  public void write(Writer writer, boolean restoreLineEnds) throws IOException
  {
    readLock();
    try
    {
      String text = _text.toString();
      if (restoreLineEnds && !"\n".equals(_lineSeparator))
        text = text.replace("\n", _lineSeparator);
      writer.write(text);
      writer.flush();
      _modified = false;
    }
    finally
    {
      readUnlock();
    }
  }

  // inserts or removes the chars at the offset, joins the open edit if record is true, and
  // tells the listeners
  private void _change(int offset, char[] chars, boolean insert, boolean record)
  {
    writeLock();
    try
    {
      if (insert)
        _text.insert(offset, chars);
      else
        _text.delete(offset, offset + chars.length);
      _changeId++;
      _modified = true;
      if (record && _openEdit != null)
        _openEdit._changes.add(new Change(offset, chars, insert));

      Object[] listeners;
      synchronized (_listeners)
      {
        listeners = _listeners.toArray();
      }
      for (int i = 0; i < listeners.length; i++)
      {
        TextBufferListener listener = (TextBufferListener)listeners[i];
        if (insert)
          listener.insertUpdate(this, offset, chars.length, chars);
        else
          listener.removeUpdate(this, offset, chars.length, chars);
      }
    }
    finally
    {
      writeUnlock();
    }
  }

  // one insertion or removal
  private static final class Change
  {
    Change(int offset, char[] chars, boolean insert)
    {
      this.offset = offset;
      this.chars = chars;
      this.insert = insert;
    }

    final int offset;
    final char[] chars;
    final boolean insert;
  }

  // the changes made between beginEdit and endEdit
  private final class BufferEdit extends AbstractUndoableEdit
  {
    public void undo() throws CannotUndoException
    {
      super.undo();
      writeLock();
      try
      {
        for (int i = _changes.size() - 1; i >= 0; i--)
        {
          Change change = (Change)_changes.get(i);
          _change(change.offset, change.chars, !change.insert, true);
        }
      }
      finally
      {
        writeUnlock();
      }
    }

    public void redo() throws CannotRedoException
    {
      super.redo();
      writeLock();
      try
      {
        for (int i = 0; i < _changes.size(); i++)
        {
          Change change = (Change)_changes.get(i);
          _change(change.offset, change.chars, change.insert, true);
        }
      }
      finally
      {
        writeUnlock();
      }
    }

    final List _changes = new ArrayList();
  }

  // line starts computed again after each change
  private final class BufferLineMap implements LineMap
  {
    public int getLineCount()
    {
      return _getLineStarts().length;
    }

    public int getLineStartOffset(int line)
    {
      return _getLineStarts()[line];
    }

    public int getLineEndOffset(int line)
    {
      int[] starts = _getLineStarts();
      return line + 1 < starts.length ? starts[line + 1] : _text.length();
    }

    public int getLineFromOffset(int offset)
    {
      if (offset < 0 || offset > _text.length())
        throw new IndexOutOfBoundsException("offset " + offset);
      int[] starts = _getLineStarts();
      int low = 0;
      int high = starts.length - 1;
      while (low < high)
      {
        int mid = (low + high + 1) >>> 1;
        if (starts[mid] <= offset)
          low = mid;
        else
          high = mid - 1;
      }
      return low;
    }

    private synchronized int[] _getLineStarts()
    {
      if (_starts == null || _startsChangeId != _changeId)
      {
        int count = 1;
        for (int i = 0; i < _text.length(); i++)
        {
          if (_text.charAt(i) == '\n')
            count++;
        }
        int[] starts = new int[count];
        for (int i = 0, line = 1; i < _text.length(); i++)
        {
          if (_text.charAt(i) == '\n')
            starts[line++] = i + 1;
        }
        _starts = starts;
        _startsChangeId = _changeId;
      }
      return _starts;
    }

    private int[] _starts;
    private int _startsChangeId;
  }

  private final StringBuilder _text = new StringBuilder();
  private final ReadWriteLock _lock = new ReadWriteLock();
  private final List _listeners = new ArrayList();
  private final LineMap _lineMap = new BufferLineMap();
  private volatile int _changeId;
  private volatile boolean _modified;
  private String _lineSeparator = "\n";
  private BufferEdit _openEdit;
  private int _editDepth;
}
