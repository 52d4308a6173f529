package oracle.bali.xml.share;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Consists of name, old value and new value of a changed property, and provides
 * functionality to combine multiple PropertyChange instances. This class is immutable.
 */
public final class PropertyChange 
{
  /**
   * Converts a PropertyChangeEvent to an instance of this class.
   * 
   * @param event property change event
   */
  
  public PropertyChange(PropertyChangeEvent event)
  {
    this(event.getPropertyName(), event.getOldValue(), event.getNewValue());
  }
  
  /**
   * Controlled constructor.
   * 
   * @param name property name
   * @param oldValue old value
   * @param newValue new value
   */
  
  public PropertyChange(
      String name,
      Object oldValue,
      Object newValue
    )
  {
    // The name is required because hashing and merging both read it.
    if (name == null)
    {
      throw new IllegalArgumentException("Property name required");
    }
    
    _propertyName = name;
    _oldValue = oldValue;
    _newValue = newValue;

    // The old value is scaled by 7 and the new value by 49, so swapping them changes the hash.
    // With name hash 0, old hash 1 and new hash 2 this gives 7^98 = 101, while the reverse gives
    // 14^49 = 63. A null value adds nothing.
    int hc = name.hashCode();
    if (oldValue != null) 
    {
      hc ^= oldValue.hashCode() * 7;
    }
    if (newValue != null)
    {
      hc ^= newValue.hashCode() * 7 * 7;
    }
    _hashCode = hc;
  }
  
  /**
   * Constructs a PropertyChange instance and returns it. If new value equals old value,
   * returns null (no property change).
   */
  
  public static PropertyChange getPropertyChange(
      String propertyName,
      Object oldValue, 
      Object newValue
    )
  {
    // The identity test covers null == null, so two nulls count as no change.
    if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue)))
    {
      return null;
    }
    
    return new PropertyChange(propertyName, oldValue, newValue);
  }
  
  /**
   * Merges new property change into old property change. If the property names differ, throws
   * exception.
   * 
   * @param oldPropertyChange old property change instance; may be null to indicate no change
   * @param newPropertyChange new property change instance; may be null to indicate no change
   * @return property change that results from the merge, or null if property has no change
   */
  
  public static PropertyChange mergePropertyChange(
      PropertyChange oldPropertyChange,
      PropertyChange newPropertyChange)
  {
    // A null argument means no change, so the other argument is returned as it is.
    if (newPropertyChange == null)
    {
      return oldPropertyChange;
    }
    
    if (oldPropertyChange == null)
    {
      return newPropertyChange;
    }
    
    String propertyName = oldPropertyChange.getPropertyName();
    if (!propertyName.equals(newPropertyChange.getPropertyName()))
    {
      throw new IllegalArgumentException(
        oldPropertyChange + " and " + newPropertyChange + " have " +
        "different property names");
    }
    
    // The new change's old value is never read. If both changes end at the same value, the older
    // change is kept with its original start. If the new change returns to the original value,
    // they cancel to null. Otherwise the result spans from the first old value to the last new
    // value. For example, 1→2 then 2→3 gives 1→3, and 1→2 then 3→1 gives null.
    Object oldNewValue = oldPropertyChange.getNewValue();
    Object newNewValue = newPropertyChange.getNewValue();
    Object oldOldValue = oldPropertyChange.getOldValue();
    if (_eq(oldNewValue, newNewValue))
    {
      return oldPropertyChange;
    }
    
    if (_eq(oldOldValue, newNewValue))
    {
      return null;
    }

    return PropertyChange.getPropertyChange(
      propertyName, oldPropertyChange.getOldValue(), newNewValue);
  }
  
  /**
   * Merges the given PropertyChange into this instance.
   * 
   * @see #mergePropertyChange(oracle.bali.xml.share.PropertyChange, oracle.bali.xml.share.PropertyChange)
   */
  
  public final PropertyChange mergePropertyChange(
     PropertyChange newPropertyChange)
  {
    return mergePropertyChange(this, newPropertyChange);
  }
  
  /**
   * Merges a PropertyChange into a map of PropertyChange instances. If the map needs
   * to be modified, this method will only change it if it is an instance of
   * <code>HashMap</code>; otherwise, it will convert it to an instance of <code>HashMap</code>.
   * The map used after the merge is returned, with keys being property names and values being instances
   * of PropertyChange.
   * 
   * @param map existing map of property names to property changes.
   * @param newChange additional property change
   * @return new map of property names to property changes
   */
  
  public static Map mergePropertyChangeToMap(
     Map map,
     PropertyChange newChange)
  {
    // A map that needs changing and is not a HashMap is copied first. Callers must therefore use
    // the returned map, not the one they passed.
    return _mergePropertyChangeToMap(map, newChange, true);
  }
  
  /**
   * Merges two maps of PropertyChange instances into the third map. The keys of all three maps are 
   * property names, with corrsponding values being instances of PropertyChange. First map may
   * be null; second map may be null. 
   * 
   * @param oldPropertyChangeMap map representing old state
   * @param newPropertyChangeMap map representing new changes
   * @param mutableMap map in which the result will be stored; may be null
   * 
   * @return the map in which the result of the merge is stored
   */
  
  public static Map mergePropertyChangeMaps(
    final Map oldPropertyChangeMap,
    final Map newPropertyChangeMap,
    final Map mutableMap)
  {
    // If either input is empty, the other input map itself is returned, and mutableMap is left
    // untouched.
    if (newPropertyChangeMap == null || newPropertyChangeMap.isEmpty())
    {
      return oldPropertyChangeMap;
    }
    
    if (oldPropertyChangeMap == null || oldPropertyChangeMap.isEmpty())
    {
      return newPropertyChangeMap;
    }
    
    // A null mutableMap gets a new HashMap. A different map is cleared and refilled from the old
    // map. If it is the old map itself, that map is changed in place.
    Map result = mutableMap;
    if (result == null)
    {
      result = new HashMap(oldPropertyChangeMap);
    }
    else if (result != oldPropertyChangeMap)
    {
      result.clear();
      result.putAll(oldPropertyChangeMap);
    }
    
    Iterator newChanges = newPropertyChangeMap.entrySet().iterator();
    while (newChanges.hasNext())
    {
      Map.Entry currEntry = (Map.Entry) newChanges.next();
      PropertyChange newPropertyChange = (PropertyChange) currEntry.getValue();
      // The keys of the new map are ignored; each value's own property name is used. The
      // mutability check is skipped, so the result map is written directly whatever its type.
      result = _mergePropertyChangeToMap(result, newPropertyChange, false);
    }
    
    return result;
  }

  /**
   * Returns property name.
   * 
   * @return property name
   */
  
  public String getPropertyName()
  {
    return _propertyName;
  }

  /**
   * Returns old value of the property.
   * 
   * @return old value
   */
  
  public Object getOldValue()
  {
    return _oldValue;
  }

  /**
   * Returns new value of the property.
   * 
   * @return new value
   */
  
  public Object getNewValue()
  {
    return _newValue;
  }
  
  /**
   * Returns old value of the property for Boolean properties. Interprets null as false.
   * @return a boolean
   */
  
  public final boolean getOldBooleanValue()
  {
    // Null and any value other than Boolean.TRUE read as false.
    return Boolean.TRUE.equals(getOldValue());
  }
  
  /**
   * Returns new value of the property for Boolean properties. Interprets null as false.
   * @return a boolean
   */
  
  public final boolean getNewBooleanValue()
  {
    return Boolean.TRUE.equals(getNewValue());
  }
  
  /**
   * Calculates hash code.
   * @return a hash code
   */
  
  public int hashCode()
  {
    return _hashCode;
  }
  
  /**
   * Tests this instance for equality with another instance.
   * 
   * @param obj object to compare this instance to
   * 
   * @return true if objects have the same class and same property name, old value, new value.
   */
  
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    
    // The class object is looked up by name once and cached. Only this exact class can be equal,
    // and a hash mismatch rejects early.
    Class propertyChangeClass = (_propertyChangeClass != null) ? _propertyChangeClass :
      (_propertyChangeClass = classForName("oracle.bali.xml.share.PropertyChange"));
    if (obj.getClass() != propertyChangeClass || obj.hashCode() != this.hashCode())
    {
      return false;
    }
    
    PropertyChange that = (PropertyChange) obj;
    return _eq(that.getPropertyName(), this.getPropertyName()) &&
      _eq(that.getOldValue(), this.getOldValue()) &&
      _eq(that.getNewValue(), this.getNewValue());
  }
  
  /**
   * Returns a string description of this property change.
   * 
   * @return a human-readable string
   */
  
  public String toString()
  {
    return _propertyName + ": " + _oldValue + " --> " + _newValue;
  }
  
  /**
   * Tests two objects for equality.
   * 
   * @param a first object to compare
   * @param b second object to compare
   * 
   * @return true if A equals B.
   */
  
  private static boolean _eq(
      Object a,
      Object b)
  {
    return (a == b) || (a != null && a.equals(b));
  }
  
  /**
   * Implementation for merging a PropertyChange into a map of PropertyChange instances.
   * The map used after the merge is returned. It may be a different instance.
   * 
   * @param map existing map of property names to property changes.
   * @param newChange additional property change
   * @param checkMapMutability used for deciding whether the given map should be checked for mutability.
   * 
   * @return new map of property names to property changes
   */
  
  private static Map _mergePropertyChangeToMap(
     Map map,
     PropertyChange newChange,
     boolean checkMapMutability)
  {
    String propertyName = newChange.getPropertyName();
    PropertyChange currChange = (PropertyChange) map.get(propertyName);
    PropertyChange mergedChange = mergePropertyChange(
      currChange, newChange);
    // When the merge returns the current entry unchanged, the map is neither copied nor written.
    if (currChange != mergedChange)
    {
      if (checkMapMutability && !(map instanceof HashMap))
      {
        map = new HashMap(map);
      }
      
      if (mergedChange == null)
      {
        map.remove(propertyName);
      }
      else
      {
        map.put(propertyName, mergedChange);
      }
    }
    
    return map;
  }


  private String _propertyName;
  private Object _oldValue;
  private Object _newValue;
  private transient int _hashCode;

  private static Class _propertyChangeClass;
  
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
