/*
 * Keeps the buffer's locator offsets in step with a text edit when that edit is undone or redone.
 * The stored length is signed: positive means characters were added at the offset, negative means
 * they were removed. Undo applies the reverse of that sign before the change is rolled back, and
 * redo applies it as recorded after the change is replayed.
 */
package oracle.bali.xml.dom.buffer;

import java.util.logging.Logger;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;

class CharsLocatorChange
  extends RelatedChange
{
  
  
  
  
  public CharsLocatorChange(int offset, int length)
  {
    super();
    _offset = offset;
    _length = length;
  }
  
  
  
  public void preUndo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // A positive length of 5 at offset 10 makes undo remove 5 characters at 10; a length of -3
    // makes it add 3 instead. A zero length falls to the removal branch with a count of 0.
    if (_length < 0) {
      model.getLocatorManager().charactersAdded(_offset, -_length);
    } else {
      model.getLocatorManager().charactersRemoved(_offset, _length);
    }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  public void postRedo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Mirror of preUndo: a length of 5 adds 5 characters at the offset, and -3 removes 3.
    if (_length > 0) {
      model.getLocatorManager().charactersAdded(_offset, _length);
    } else {
      model.getLocatorManager().charactersRemoved(_offset, -_length);
    }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  
  
  
  
  
  private final int _offset;

  private final int _length;

  
    private static final Logger _LOGGER;
    private static Class _loggerClass;
    
      static
        {
          // _loggerClass is still null during class initialisation, so the class is looked up by
          // name here and the logger takes its name.
          Class c = _loggerClass;
          if (c == null)
            {
              c = classForName("oracle.bali.xml.dom.buffer.CharsLocatorChange");
              _loggerClass = c;
            }
          _LOGGER = Logger.getLogger(c.getName());
        }
      
        static Class classForName(String s)
    {
      try
        {
          return Class.forName(s);
        }
      catch (ClassNotFoundException e)
        {
          // Turns the checked lookup failure into an Error so the static initialiser can call this
          // without a throws clause.
          throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
