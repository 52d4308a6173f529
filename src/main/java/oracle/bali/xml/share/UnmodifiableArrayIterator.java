package oracle.bali.xml.share;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over an array of objects.
 */
public class UnmodifiableArrayIterator implements Iterator
{
  private void initialize()
  {
    _nextIndex = 0;
  }
  
  
  // constructors
  public UnmodifiableArrayIterator(Object[] array)
  {
    initialize();
    
    if(array == null)
    { throw(new IllegalArgumentException("null array")); }
    
    _array = array;
  }

  /**
   * The copy starts at index 0 over the same array. It does not start at the other iterator's
   * position.
   */
  public UnmodifiableArrayIterator(UnmodifiableArrayIterator otherIterator)
  { this(otherIterator._array); }
  
  public boolean hasNext()
  { return(_nextIndex < _array.length); }
  
  public Object next()
  {
    if(!(hasNext()))
    { throw(new NoSuchElementException()); }
    
    int curIndex = _nextIndex;

    // The index advances only after hasNext() has passed, so once the array is exhausted every
    // later next() throws.
    ++_nextIndex;

    return(_array[curIndex]);
  }

  public void remove()
  { throw(new UnsupportedOperationException()); }
  
  
  /**
   * The array to iterate over.
   */
  private final Object[] _array;
  
  /**
   * The index of the next item returned by <b>next()</b>.
   */
  private int _nextIndex;
}
