// Stand-in for the host editor's document (outside code that can't be had): a Swing Document
// over a TextBuffer. Edits go to the buffer; a private PlainDocument copy follows the buffer's
// changes and hands on the elements, positions and DocumentEvents that Swing's views need. It is
// not an AbstractDocument, whose write lock waits for the writing thread's own read lock.
package oracle.javatools.editor;

import java.util.concurrent.locks.ReentrantLock;

import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;
import oracle.javatools.editor.language.LanguageModule;
import oracle.javatools.editor.language.LanguageSupport;

/**
 * A Swing document whose text is a TextBuffer. Changes made to the buffer by anyone, undo
 * included, show as DocumentEvents; changes made through this document are also reported as
 * undoable edits. Its lock is reentrant: a thread holding the read lock may change the text.
 */
public class BasicDocument implements Document
{
  /**
   * Creates a document over the buffer, following its changes until dispose.
   */
  public BasicDocument(TextBuffer buffer)
  {
    _buffer = buffer;
    _replica.addDocumentListener(_relay);
    buffer.readLock();
    try
    {
      _replica.insertString(0, buffer.getString(0, buffer.getLength()), null);
      buffer.addTextBufferListener(_relay);
    }
    catch (BadLocationException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      buffer.readUnlock();
    }
  }

  /**
   * Returns the buffer holding the text.
   */
  public TextBuffer getTextBuffer()
  {
    return _buffer;
  }

  /**
   * Chooses the language support (colouring) for a file name by its extension, from the
   * registered language modules; no module means plain text.
   */
  public void setLanguageSupport(String fileName)
  {
    LanguageModule module = LanguageModule.findModuleForFile(fileName);
    _languageSupport = (module == null) ? null : module.createLanguageSupport();
    _fireDocumentEvent(new Event(null, 0, getLength(), DocumentEvent.EventType.CHANGE));
  }

  /**
   * Returns the language support chosen by setLanguageSupport, or null for plain text.
   */
  LanguageSupport getLanguageSupport()
  {
    return _languageSupport;
  }

  /**
   * Takes the document lock (reentrant).
   */
  public void readLock()
  {
    _lock.lock();
  }

  /**
   * Releases the document lock.
   */
  public void readUnlock()
  {
    _lock.unlock();
  }

  /**
   * Starts a group of changes that undo as one edit with the descriptor's name; groups nest,
   * the outermost one counts.
   */
  void beginEdit(EditDescriptor descriptor)
  {
    if (_groupDepth++ == 0)
    {
      _group = new NamedEdit(descriptor.getPresentationName());
    }
  }

  /**
   * Ends a group started by beginEdit; the outermost end reports the group's edit if anything
   * changed.
   */
  void endEdit()
  {
    if (--_groupDepth == 0)
    {
      CompoundEdit group = _group;
      _group = null;
      group.end();
      if (group.isSignificant())
      {
        _fireUndoableEdit(group);
      }
    }
  }

  /**
   * Stops following the buffer.
   */
  public void dispose()
  {
    _buffer.removeTextBufferListener(_relay);
  }

  public int getLength()
  {
    return _replica.getLength();
  }

  public String getText(int offset, int length) throws BadLocationException
  {
    return _replica.getText(offset, length);
  }

  public void getText(int offset, int length, Segment txt) throws BadLocationException
  {
    _replica.getText(offset, length, txt);
  }

  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
  {
    if (str != null && str.length() > 0)
    {
      _change(offset, str, 0);
    }
  }

  public void remove(int offset, int length) throws BadLocationException
  {
    if (length > 0)
    {
      _change(offset, null, length);
    }
  }

  public void render(Runnable r)
  {
    _lock.lock();
    try
    {
      r.run();
    }
    finally
    {
      _lock.unlock();
    }
  }

  public Position getStartPosition()
  {
    return _replica.getStartPosition();
  }

  public Position getEndPosition()
  {
    return _replica.getEndPosition();
  }

  public Position createPosition(int offset) throws BadLocationException
  {
    return _replica.createPosition(offset);
  }

  public Element[] getRootElements()
  {
    return _replica.getRootElements();
  }

  public Element getDefaultRootElement()
  {
    return _replica.getDefaultRootElement();
  }

  public Object getProperty(Object key)
  {
    return _replica.getProperty(key);
  }

  public void putProperty(Object key, Object value)
  {
    _replica.putProperty(key, value);
  }

  public void addDocumentListener(DocumentListener listener)
  {
    _listeners.add(DocumentListener.class, listener);
  }

  public void removeDocumentListener(DocumentListener listener)
  {
    _listeners.remove(DocumentListener.class, listener);
  }

  public void addUndoableEditListener(UndoableEditListener listener)
  {
    _listeners.add(UndoableEditListener.class, listener);
  }

  public void removeUndoableEditListener(UndoableEditListener listener)
  {
    _listeners.remove(UndoableEditListener.class, listener);
  }

  // inserts str, or removes length characters, at offset in the buffer as one buffer edit;
  // the DocumentEvents come back through the buffer listener
  private void _change(int offset, String str, int length) throws BadLocationException
  {
    _lock.lock();
    try
    {
      UndoableEdit edit;
      _buffer.writeLock();
      try
      {
        if (offset < 0 || offset + length > _buffer.getLength())
        {
          throw new BadLocationException("outside the text", offset);
        }
        _buffer.beginEdit();
        try
        {
          if (str != null)
          {
            _buffer.insert(offset, str.toCharArray());
          }
          else
          {
            _buffer.remove(offset, length);
          }
        }
        finally
        {
          edit = _buffer.endEdit();
        }
      }
      finally
      {
        _buffer.writeUnlock();
      }

      if (edit == null)
      {
        return;
      }
      if (_group != null)
      {
        _group.addEdit(edit);
      }
      else
      {
        _fireUndoableEdit(edit);
      }
    }
    finally
    {
      _lock.unlock();
    }
  }

  private void _fireUndoableEdit(UndoableEdit edit)
  {
    UndoableEditEvent event = new UndoableEditEvent(this, edit);
    UndoableEditListener[] listeners = _listeners.getListeners(UndoableEditListener.class);
    for (int i = listeners.length - 1; i >= 0; i--)
    {
      listeners[i].undoableEditHappened(event);
    }
  }

  // tells the listeners, the last added first, as Swing's documents do
  private void _fireDocumentEvent(DocumentEvent event)
  {
    DocumentListener[] listeners = _listeners.getListeners(DocumentListener.class);
    for (int i = listeners.length - 1; i >= 0; i--)
    {
      if (event.getType() == DocumentEvent.EventType.INSERT)
      {
        listeners[i].insertUpdate(event);
      }
      else if (event.getType() == DocumentEvent.EventType.REMOVE)
      {
        listeners[i].removeUpdate(event);
      }
      else
      {
        listeners[i].changedUpdate(event);
      }
    }
  }

  // applies the buffer's changes to the copy, and hands on the copy's events as this document's
  private final class Relay implements TextBufferListener, DocumentListener
  {
    public void insertUpdate(TextBuffer buffer, int offset, int length, char[] insertedChars)
    {
      try
      {
        _replica.insertString(offset, new String(insertedChars, 0, length), null);
      }
      catch (BadLocationException e)
      {
        throw new IllegalStateException(e);
      }
    }

    public void removeUpdate(TextBuffer buffer, int offset, int length, char[] removedChars)
    {
      try
      {
        _replica.remove(offset, length);
      }
      catch (BadLocationException e)
      {
        throw new IllegalStateException(e);
      }
    }

    public void attributeUpdate(TextBuffer buffer, int attribute)
    {
    }

    public void insertUpdate(DocumentEvent e)
    {
      _fireDocumentEvent(new Event(e, e.getOffset(), e.getLength(), e.getType()));
    }

    public void removeUpdate(DocumentEvent e)
    {
      _fireDocumentEvent(new Event(e, e.getOffset(), e.getLength(), e.getType()));
    }

    public void changedUpdate(DocumentEvent e)
    {
      _fireDocumentEvent(new Event(e, e.getOffset(), e.getLength(), e.getType()));
    }
  }

  // a DocumentEvent of this document, with the element changes of the copy's event if any
  private final class Event implements DocumentEvent
  {
    Event(DocumentEvent source, int offset, int length, DocumentEvent.EventType type)
    {
      _source = source;
      _offset = offset;
      _length = length;
      _type = type;
    }

    public int getOffset()
    {
      return _offset;
    }

    public int getLength()
    {
      return _length;
    }

    public Document getDocument()
    {
      return BasicDocument.this;
    }

    public DocumentEvent.EventType getType()
    {
      return _type;
    }

    public DocumentEvent.ElementChange getChange(Element elem)
    {
      return (_source == null) ? null : _source.getChange(elem);
    }

    private final DocumentEvent _source;
    private final int _offset;
    private final int _length;
    private final DocumentEvent.EventType _type;
  }

  // a group of edits undone as one, under the name of its EditDescriptor (a CompoundEdit would
  // take the name of its last edit)
  private static final class NamedEdit extends CompoundEdit
  {
    NamedEdit(String name)
    {
      _name = name;
    }

    public String getPresentationName()
    {
      return _name;
    }

    public String getUndoPresentationName()
    {
      return UIManager.getString("AbstractUndoableEdit.undoText") + " " + _name;
    }

    public String getRedoPresentationName()
    {
      return UIManager.getString("AbstractUndoableEdit.redoText") + " " + _name;
    }

    private final String _name;
  }

  private final TextBuffer _buffer;
  private final PlainDocument _replica = new PlainDocument();
  private final Relay _relay = new Relay();
  private final ReentrantLock _lock = new ReentrantLock();
  private final EventListenerList _listeners = new EventListenerList();
  private volatile LanguageSupport _languageSupport;
  private CompoundEdit _group;
  private int _groupDepth;
}
