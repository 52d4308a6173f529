package oracle.bali.xml.share;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
  * A collection providing a view of a collection based on some filter. <p>
  * Returned iterators are unmodifiable.
  */
public final class ImmutableFilteredCollection extends AbstractCollection
{
  /**
   * Create an unmodifiable filter iterator over the given collection. 
   */
  public static Iterator createFilterIterator(Collection base, Filter filter)
  {
    return new FilterIterator(base, filter);
  }
  
  /**
    * Create a collection providing a view of the given collection based 
    * on the given filter. The given base collection is not copied.
    */
  public ImmutableFilteredCollection(Collection base, Filter filter)
  {
    initFields();
    // A filtered collection wrapping another one is flattened into one level over the inner base,
    // with both filters ANDed, so iterators do not nest.
    if (base instanceof ImmutableFilteredCollection)
    {
      // Create a single-level filtered collection
      ImmutableFilteredCollection baseIFL = 
        (ImmutableFilteredCollection) base;
      base = baseIFL._base;
      final Filter baseFilter = baseIFL._filter;
      final Filter paramFilter  = filter;
      // Create a temporary composition filter
      Filter compositionFilter = 
        new Filter()
        {
          public boolean accept(Object o)
          {
            return (baseFilter.accept(o) && 
                    paramFilter.accept(o));
          }
        };
      filter = compositionFilter;
    }
    _base = base;
    _filter = filter;
  }
  
  public Iterator iterator()
  {
    return new FilterIterator(_base, _filter);
  }
  
  // Override to avoid span of entire collection in case where we compute
  // emptiness
  public boolean isEmpty()
  {
    // -2 records that the collection is known non-empty while its size is still uncounted.
    if (_cachedSize == _UNKNOWN_SIZE_NONEMPTY)
      return false;

    if (_cachedSize != _UNKNOWN_SIZE)
      return (_cachedSize == 0);

    // Compute emptiness
    boolean empty = !iterator().hasNext();
    if (empty)
      _cachedSize = 0;
    else
      _cachedSize = _UNKNOWN_SIZE_NONEMPTY;
    return empty;
  }
  
  public int size()
  {
    // Counts once and caches the result. Since the base is not copied, later changes to the base
    // are not reflected in size or isEmpty.
    if (_cachedSize < 0)
    {
      int i         = 0;
      Iterator itor = iterator();
      while (itor.hasNext())
      {
        itor.next();
        i++;
      }
      _cachedSize = i;
    }
    return _cachedSize;
  }
  
  public interface Filter
  {
    public boolean accept(Object o);
  }
  
  private static class FilterIterator implements Iterator
  {
    public FilterIterator(Collection base, Filter filter)
    {
      initFields();      
      _realItor = base.iterator();
      _filter   = filter;
    }
    
    public boolean hasNext()
    {
      // A null element is taken to mean "nothing pending", so null elements accepted by the filter
      // are skipped.
      while (_next == null  && _realItor.hasNext())
      {
        Object prospective = _realItor.next();
        if (_filter.accept(prospective))
          _next = prospective;
      }
      return (_next != null);
    }
    
    public Object next()
    {
      if (!hasNext())
        throw new NoSuchElementException();
      Object ret = _next;
      _next = null;
      return ret;
    }
    
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
    
    private Object _next;
	  private final Iterator _realItor;
	  private final Filter   _filter;
    
    private void initFields()
    {
      _next = null;
    }
  }
  
  private int _cachedSize;
  private final Collection _base; // actual collection
  private final Filter   _filter;
  private static final int _UNKNOWN_SIZE = -1;
  private static final int _UNKNOWN_SIZE_NONEMPTY = -2;
  
  private void initFields()
  {
    _cachedSize = _UNKNOWN_SIZE;
  }
}
