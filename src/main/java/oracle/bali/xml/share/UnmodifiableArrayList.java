package oracle.bali.xml.share;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Unmodifiable list view of an array.
 */
public class UnmodifiableArrayList extends AbstractList
{
  // constructors
  /**
   * Creates an immutable view of the specified array
   * 
   * @param array the array to view
   */
  public UnmodifiableArrayList(Object[] array)
  {
    initialize();
    
    if(array == null)
    { throw(new IllegalArgumentException("null array")); }
    
    // The array is held, not copied. Later writes to it show through get(), but a hash already
    // cached does not change.
    _array = array;
  }

  /**
   * Returns the object at the specified index of the underlying array
   * 
   * @param index     the index
   * 
   * @return this underlying array's value at the specified index
   */
  public Object get(int index)
  {
    // An out-of-range index throws NoSuchElementException.
    if((index < 0) || (index >= size()))
    { throw(new NoSuchElementException()); }
    else
    { return(_array[index]); }
  }

  /**
   * Returns the length of the underlying array.
   */
  public int size()
  { return(_array.length); }

  // must override to avoid O(size^2) behavior!
  public int hashCode()
  {
    // This uses the same formula as List.hashCode, so the result matches any equal List. For
    // example, [null, "a"] gives 31*(31*1+0)+"a".hashCode(). A true hash of -1 is just recomputed
    // on each call.
    if(_hashCode == -1)
    {
      int hashCode = 1;

      for(int i = 0; i < _array.length; i++)
      {
        Object obj = _array[i];
        hashCode = 31*hashCode + (obj==null ? 0 : obj.hashCode());
      }
      
      _hashCode = hashCode;
    }

    return _hashCode;
  }

  
  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    
    if (!(o instanceof List))
      return false;

    Class c = o.getClass();

    // The exact class test sends subclasses to AbstractList.equals. Comparing the hashes first
    // rejects most unequal lists before any element is compared.
    if (c == UnmodifiableArrayList.class)
    {
      // this test allows us to compare the arrays of another
      // UnmodifiableArrayList directly
      if (hashCode() != o.hashCode())
        return false;

      final Object[] oArr = ((UnmodifiableArrayList) o)._array;
      return Arrays.equals(_array, oArr);
    }

    return super.equals(o);
  }

  /**
   * Instance init.
   */
  private void initialize()
  {
    _hashCode = -1;
  }

  
  /**
   * The underlying array we're viewing as a list.
   */
  private final Object[] _array;

  /**
   * Cache of hashcode since this is an immutable class; -1 == not cached.
   */
  private int _hashCode;
}
