// Stand-in for oracle.bali.share.collection.OptimisticHashMap (outside code that can't be had):
// a cache map read without locks, handing on to ConcurrentHashMap.
package oracle.bali.share.collection;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map for caches read by several threads without locking. Null keys and values are allowed.
 */
public class OptimisticHashMap extends AbstractMap
{
  public OptimisticHashMap()
  {
    _map = new ConcurrentHashMap();
  }

  public OptimisticHashMap(int initialCapacity)
  {
    _map = new ConcurrentHashMap(initialCapacity);
  }

  @Override
  public Object get(Object key)
  {
    return _unwrap(_map.get(_wrap(key)));
  }

  @Override
  public boolean containsKey(Object key)
  {
    return _map.containsKey(_wrap(key));
  }

  @Override
  public Object put(Object key, Object value)
  {
    return _unwrap(_map.put(_wrap(key), _wrap(value)));
  }

  @Override
  public Object remove(Object key)
  {
    return _unwrap(_map.remove(_wrap(key)));
  }

  @Override
  public void clear()
  {
    _map.clear();
  }

  @Override
  public int size()
  {
    return _map.size();
  }

  @Override
  public Set entrySet()
  {
    Map copy = new java.util.HashMap();
    for (Object o : _map.entrySet())
    {
      Map.Entry entry = (Map.Entry)o;
      copy.put(_unwrap(entry.getKey()), _unwrap(entry.getValue()));
    }
    return copy.entrySet();
  }

  private static Object _wrap(Object o)
  {
    return (o == null) ? _NULL : o;
  }

  private static Object _unwrap(Object o)
  {
    return (o == _NULL) ? null : o;
  }

  private final ConcurrentHashMap _map;

  private static final Object _NULL = new Object();
}
