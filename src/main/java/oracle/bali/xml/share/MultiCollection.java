/*
 * Presents an array of collections as one read-only collection whose elements come from each part
 * in array order. size sums the current sizes of all parts, and each iterator opens the parts
 * lazily. The array is held, not copied, so later changes to a part show up in later calls.
 */
package oracle.bali.xml.share;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
  * <p>A read-only <code>Collection</code> providing a concatenated view of
  * several collections. <p>
  * For example, a select-like operation could be performed by supplying an
  * array of appropriately pre-filtered <code>ImmutableFilteredCollection</code>s.
  */
public final class MultiCollection
  extends AbstractCollection
{  
  public MultiCollection(Collection[] cols)
  {
    if (cols == null)
      throw new IllegalArgumentException("null arg");
    _cols = cols;
  }

  public int size()
  {
    int size = 0;
    for (int i = 0; i < _cols.length; i++)
      size += _cols[i].size();
    return size;
  }

  public Iterator iterator()
  {
    return new MultiIterator();
  }

  private class MultiIterator implements Iterator
  {
    public boolean hasNext()
    {
      // Skips parts that are empty or exhausted. Example: for parts [], [a], [], a comes from the
      // second part; on the next call the third part is opened and found empty, so _curInner is
      // set to null and false is returned.
      while ((_curInner == null || !_curInner.hasNext()) &&
             _nextOuterIndex < _cols.length)
      {
        _curInner = _cols[_nextOuterIndex].iterator();
        _nextOuterIndex++;
      }

      if (_curInner == null)
        return false;
      if (_curInner.hasNext())
        return true;
      else
      {
        _curInner = null;
        return false;
      }
    }

    public Object next()
    {
      if (!hasNext())
        throw new NoSuchElementException();
      return _curInner.next();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    
    private Iterator _curInner;
    private int _nextOuterIndex;
    
    private void initFields()
    {
      _curInner = null;
      _nextOuterIndex = 0;
    }

    private MultiIterator()
    {
        initFields();
    }
  }
  
  private final Collection[] _cols;
}
