package oracle.bali.xml.share;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Iterator which iterates a List in reverse order. Used internally by the
 * _do function of class MultiUndoableEdit.
 */
public class ReverseListIterator
  implements Iterator
{
  public static Iterator getIterator(
      List list,
      boolean forward)
  {
    // The forward case returns the list's own iterator. Whether it supports remove depends on the
    // list, whereas the reverse iterator never does.
    return forward ? list.iterator() : new ReverseListIterator(list);
  }
  
  /**
   * Creates a reverse list iterator over the given list.
   * 
   * @param l list to iterator over
   */
  
  public ReverseListIterator(
     List l)
  {
    // Starting after the last element makes the first previous() return the last one. An empty
    // list yields nothing.
    _iterator = l.listIterator(l.size());
  }
  
  /**
   * @see Iterator#hasNext
   */
  
  public boolean hasNext()
  {
    return _iterator.hasPrevious();
  }

  /**
   * @see Iterator#next
   */
  
  public Object next()
  {
    return _iterator.previous();
  }
  
  /**
   * Not supported.
   * 
   * @throws UnsupportedOperationException
   * @see Iterator#remove
   */
  
  public void remove()
  {
    throw new UnsupportedOperationException("iterator is immutable");
  }
  
  private final ListIterator _iterator;
}
