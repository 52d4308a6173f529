/*
 * Counts how often each object is added, keyed by equals and hashCode, and remembers the object
 * whose count first reached the highest value.
 */
package oracle.bali.xml.share;

import java.util.HashMap;
import java.util.Map;

import oracle.bali.share.util.IntegerUtils;

public class RefCounter {

  public void addCount(Object object) {
    int newCount = getCount(object) + 1;
    _map.put(object, IntegerUtils.getInteger(newCount));
    // Strictly greater, so ties keep the earlier leader: adding A, A, B, B leaves A as max.
    // _maxCount starts at -1, so the first add always takes the lead.
    if (newCount > _maxCount)
    {
      _maxValue = object;
      _maxCount = newCount;
    }
  }
  
  public Object getMaxValue() {
    return _maxValue;
  }
  
  public int getCount(Object object) {
    Object o = _map.get(object);
    if (o == null) {
      return 0;
    }
    else {
      return ((Integer)o).intValue();
    }
  }

  private int _maxCount;
  private Object _maxValue;
  private Map _map;

  /**
   * This method is intended for fields initialization only.
   */
  private void initFields() {
    _maxCount = -1;
    _maxValue = null;
    _map = new HashMap();
  }

  /**
   * Default constructor
   */
  public RefCounter()
  {
    super();
    initFields();
  }
}
