// Stand-in for the host's editable text buffer interface (outside code that can't be had);
// TextBufferFactory makes the implementation.
package oracle.javatools.buffer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.swing.undo.UndoableEdit;

/**
 * Editable text with a read/write lock, listeners, a change id, a live line map and undoable
 * edits. Lock status codes are 0 (no lock), 1 (read lock only) and 2 (write lock), for the
 * current thread.
 */
public interface TextBuffer extends ReadTextBuffer
{
  /**
   * Takes a read lock (reentrant).
   */
  public void readLock();

  /**
   * Releases a read lock.
   */
  public void readUnlock();

  /**
   * Takes the write lock (reentrant; a thread that is the only reader may take it).
   */
  public void writeLock();

  /**
   * Releases the write lock.
   */
  public void writeUnlock();

  /**
   * Returns 0, 1 or 2: the kind of lock the current thread holds.
   */
  public int getLockStatus();

  /**
   * Inserts the characters at the offset.
   */
  public void insert(int offset, char[] chars);

  /**
   * Removes count characters at the offset.
   */
  public void remove(int offset, int count);

  /**
   * Starts grouping the changes made from now on into one undoable edit.
   */
  public void beginEdit();

  /**
   * Ends the group started by beginEdit.
   * @return the edit that undoes and redoes the changes, or null if nothing changed
   */
  public UndoableEdit endEdit();

  /**
   * Returns a number that grows with every change.
   */
  public int getChangeId();

  /**
   * Returns the buffer's line map, the same live object each time.
   */
  public LineMap getLineMap();

  /**
   * Returns true if the buffer can't be changed.
   */
  public boolean isReadOnly();

  /**
   * Returns true if the text changed since the buffer was made, read or written.
   */
  public boolean isModified();

  /**
   * Adds a listener told of every change.
   */
  public void addTextBufferListener(TextBufferListener listener);

  /**
   * Removes a listener.
   */
  public void removeTextBufferListener(TextBufferListener listener);

  /**
   * Replaces the whole text with the reader's; line ends become line feeds. Not undoable.
   */
  public void read(Reader reader) throws IOException;

  /**
   * Writes the text, with the line ends it was read with, and flushes the writer.
   */
  public void write(Writer writer) throws IOException;

  /**
   * Writes the text and flushes the writer; with restoreLineEnds false the line feeds are
   * written as stored, else the line ends the text was read with.
   */
  public void write(Writer writer, boolean restoreLineEnds) throws IOException;
}
