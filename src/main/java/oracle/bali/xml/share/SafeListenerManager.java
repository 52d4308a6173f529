package oracle.bali.xml.share;

import java.util.EventListener;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A container for listeners that guarantees a safe iteration over its elements
 * even if elements are added and removed from the collection during iteration.
 * This collection is private to the implementation; no {@code Collection}
 * interface methods are supported.
 */
public class SafeListenerManager 
{
  /**
   * The listener array is copy-on-write. Add and remove build a new array and swap the reference,
   * and an array once assigned is never written again.
   */
  public SafeListenerManager() 
  {
    initFields();
  }

  public synchronized void addListener(Object listener) 
  {
    // Listeners are matched by identity (==), not equals. A second add of the same object is
    // logged and ignored.
    if (_find(listener) != -1) 
    {
      _logError(
                "Tried to add listener to the same listener manager twice! "+
                "Manager={0} Listener={1}", listener);
      return;
    }

    Object[] newArray = new Object[_array.length +1];
    System.arraycopy(_array, 0, newArray, 0, _array.length);
    newArray[newArray.length-1] = listener;

    _array = newArray;
  }

  public synchronized void removeListener(Object listener)
  {
    removeListener(listener, true);
  }

  /**
   * Passing false allows an unconditional remove without logging when the listener is absent.
   */
  public synchronized void removeListener(
                                Object listener, boolean logIfNotFound)
  {
    int index = _find(listener);
    if (index == -1) 
    {
      if (logIfNotFound) 
      {
        _logError(
                  "Tried to remove a listener from a listener manager "+
                  "where it was not registered! Manager={0} Listener={1}", 
                  listener);
      }
      return;
    }

    // For length 4 and index 1, the new array has length 3. One element is copied before the
    // index, and numAfterIndex = 3-1 = 2 copies old [2..3] into new [1..2].
    Object[] newArray = new Object[_array.length - 1];
    // copy first part
    int numBeforeIndex = index;
    if (numBeforeIndex > 0) 
    {
      System.arraycopy(_array, 0, newArray, 0, numBeforeIndex);
    }

    // copy second part
    int numAfterIndex = newArray.length - index;
    if (numAfterIndex > 0)
    {
      System.arraycopy(_array, index + 1, newArray, index,
        numAfterIndex);
    }

    // assign new array
    _array = newArray;
  }
  
  /**
   * The lock is held only to read the array reference. Iteration itself runs without it, over the
   * array current at this call.
   */
  public synchronized Iterator iterator() 
  {
    return new UnmodifiableArrayIterator(_array);
  }

  public synchronized boolean isEmpty()
  {
    return (_array.length == 0);
  }

  /**
   * Creates a new iterator for the contents that are identical to the old
   * iterator.
   *
   *  If the old contents are no the same this iterator doesn't create an
   *  exception. There is a method isEmpty to check for empty contents and
   *  that can be used to eliminate the creation of iterators for example
   *  in the searching loops.
   *  @param oldIterator old iterator which contents will be used to create a new one.
   *       Has to be an iterator returned by this class.
   */        
  public Iterator iteratorOnSameContents(Iterator oldIterator)
  {
    // The new iterator takes its contents from the old iterator, not from the current listener
    // array. Later adds and removes are therefore not reflected.
    if (!(oldIterator instanceof UnmodifiableArrayIterator))
    {
      throw new java.lang.IllegalArgumentException("parameter must be an "+
        "iterator returned from this class!");
    }
    return new UnmodifiableArrayIterator((UnmodifiableArrayIterator)oldIterator);
  }

  //-+-+---------------------------- internal -------------------------------

  /**
   * Finds reference to listener in the array.
   * @return index in the array of -1 if not found.
   */
  private int _find(Object listener) 
  {
    for (int i=0; i < _array.length; i++) 
    {
      if (_array[i] == listener) return i;
    }
    return -1;
  }

  private void _logError(String msg, Object listener) 
  {
    if (_LOGGER.isLoggable(Level.SEVERE))
    {
      LogRecord record = new LogRecord(Level.SEVERE, msg);
      record.setParameters(new Object[]{this, listener});
      // The exception is never thrown. It only records the caller's stack. Parameter {0} is this
      // manager and {1} is the listener.
      record.setThrown(new RuntimeException("stack trace"));
      _LOGGER.log(record);
    }
  }

  private Object[] _array; // array of listeners

  /**
   * This method is intended for fields initialization only.
   */
  private void initFields() {
    // Start with an empty array so that isEmpty, _find and iterator need no null check.
    _array = new EventListener[0];
  }

  private static final Logger _LOGGER =
            Logger.getLogger(classForName("oracle.bali.xml.share.SafeListenerManager").getName());

  static Class classForName(String pClassName)
  {
        try
        {
            return Class.forName(pClassName); 
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
  }
}
