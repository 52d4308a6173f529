/*
 * Flattens a collection of collections into one read-only sequence of their elements. The
 * constructor moves to the first non-empty inner collection. After each call to next, the iterator
 * either stays on the current inner iterator or, once that is exhausted, drops it and advances
 * again, so hasNext only has to check the current inner iterator. Elements of the outer collection
 * that are not collections, and empty inner collections, are passed over.
 */
package oracle.bali.xml.share;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
  * Given an input collection of Collections, <code>CollectionCollectionIterator</code>
  * returns the elements of the elements of the containing collection, the second-level collections
  * being made anonymous in the process. Elements that are not Collections are skipped.
  */
public class CollectionCollectionIterator implements Iterator
{
  public CollectionCollectionIterator(Collection realCollection)
  {
    initFields();
    
    if (realCollection == null)
      throw new IllegalArgumentException("null collection");
    _outerIterator = realCollection.iterator();
    
    _advanceToNextInner();
  }
  
  public boolean hasNext()
  {
    if (_innerIterator == null)
      _advanceToNextInner();
    if (_innerIterator == null)
      return false;
    else
      return _innerIterator.hasNext(); 
  }
  
  public Object next()
  {
    if (!hasNext())
      throw new NoSuchElementException();
    else
    {
      Object ret = _innerIterator.next();
      if (!_innerIterator.hasNext())
      {
        _innerIterator = null;
        _advanceToNextInner();
      }
      return ret;
    }
  }
  
  public void remove()
  {
    throw new UnsupportedOperationException("remove not allowed");
  }
  
  /**
   * If no later non-empty collection exists, _innerIterator stays null. Example: an outer
   * collection of ["x", [], [1]] skips the string and the empty list and settles on [1].
   */
  private void _advanceToNextInner()
  {
    while (_outerIterator.hasNext())
    {
      Object innerObj = _outerIterator.next();
      if (!(innerObj instanceof Collection))
        continue;
      Collection innerCollection = (Collection) innerObj;
      if (!innerCollection.isEmpty())
      {
        _innerIterator = innerCollection.iterator();
        break;
      }
    }
  }
  
  private Iterator _innerIterator;
  private final Iterator _outerIterator;
  
  private void initFields()
  {
    _innerIterator = null;
  }
}
