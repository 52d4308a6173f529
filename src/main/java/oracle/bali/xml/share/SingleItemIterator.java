package oracle.bali.xml.share;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator for a singleton item.
 */
public class SingleItemIterator implements Iterator
{
  /**
   * Creates a new instance of SingleItemIterator.
   * 
   * @param item               the instance over which we are iterating.
   * 
   * @throws IllegalArgumentException if <strong>item</strong> is <strong>null</strong>.
   */
  public SingleItemIterator(Object item)
  {
    // A null _item is the marker for "already returned", so a null item would look exhausted
    // before it was ever returned.
    if(item == null)
    {
      throw new IllegalArgumentException(
        "null item not allowed");
    }
    
    _item = item;
  }


  /**
   * Returns true if <b>next</b> will return an item.
   * 
   * @return <b>true</b> if there is another item, <b>false</b> otherwise.
   */
  public boolean hasNext()
  {
    return(_item != null);
  }

  /**
   * Returns the item.  Will throw a <code>NoSuchElementException</code> if
   * the item has already been returned.
   * 
   * @return the item
   * 
   * @throws NoSuchElementException if the item has already been returned.
   */
  public Object next()
  {
    if(!(hasNext()))
    { throw(new NoSuchElementException()); }
    
    Object ret = _item;

    // Clearing the field marks the iterator as exhausted and drops its reference to the item. A
    // second next() then throws.
    _item = null;

    return(ret);
  }

  /**
   * This operation is not supported.
   * 
   * @throws UnsupportedOperationException since this is not a supported operation.
   */
  public void remove()
  { throw(new UnsupportedOperationException()); }
  
  
  /**
   * The item that we're iterating over.
   */
  private Object _item;
}
