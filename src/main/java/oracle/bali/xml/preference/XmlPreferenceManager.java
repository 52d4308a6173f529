package oracle.bali.xml.preference;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Holds the values of the user preferences. Values are kept on disk, in the user preferences
 * of this package; a value not yet set is read from there, else it is the preference's
 * default value.
 */
public class XmlPreferenceManager
{
  /**
   * Creates a manager over the stored user preferences.
   */
  public XmlPreferenceManager()
  {
  }

  /**
   * Returns the value of the preference.
   */
  public synchronized Object getPreferenceValue(Preference preference)
  {
    String name = preference.getName();
    // Tested with containsKey rather than for null, so a null value, set or loaded, stays cached
    // and the store is not read again.
    if (!_values.containsKey(name))
    {
      _values.put(name, _loadValue(preference));
    }
    return _values.get(name);
  }

  /**
   * Sets the value of the preference, telling the listeners when it changes. The event's
   * property name is the preference's name.
   */
  public void setPreferenceValue(Preference preference, Object value)
  {
    // Read under its own lock before the put. A set from another thread in between is not seen as
    // the old value.
    Object oldValue = getPreferenceValue(preference);
    synchronized (this)
    {
      _values.put(preference.getName(), value);
    }
    // Fired outside the lock, so listeners may call back into the manager. No event fires when the
    // old and new values are equal and non-null.
    _changeSupport.firePropertyChange(preference.getName(), oldValue, value);
  }

  /**
   * Adds a listener told of every change of a preference value.
   */
  public void addPreferenceChangeListener(PropertyChangeListener listener)
  {
    _changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a listener added with addPreferenceChangeListener.
   */
  public void removePreferenceChangeListener(PropertyChangeListener listener)
  {
    _changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Writes the values set to disk. A store that can't be written is logged and left as it was.
   */
  public synchronized void storePreferenceManagerToDisk()
  {
    try
    {
      Preferences node = _getNode();
      // Only the values read or set since creation are written. Others stay on disk as they are.
      for (Iterator entries = _values.entrySet().iterator(); entries.hasNext();)
      {
        Map.Entry entry = (Map.Entry)entries.next();
        Object value = entry.getValue();
        if (value == null)
          node.remove((String)entry.getKey());
        else
          node.put((String)entry.getKey(), value.toString());
      }
      // Flushed so the values reach the backing store now.
      node.flush();
    }
    catch (BackingStoreException | SecurityException e)
    {
      _LOGGER.log(Level.WARNING, "Preferences could not be stored", e);
    }
  }

  /**
   * Reads the stored value of a preference, converted to its type by the type's
   * valueOf(String), or its default value.
   */
  private Object _loadValue(Preference preference)
  {
    try
    {
      String stored = _getNode().get(preference.getName(), null);
      if (stored != null)
      {
        Class type = preference.getType();
        // String has no valueOf(String) method, so without this the lookup below would fail for
        // strings.
        if (type == String.class)
          return stored;
        // A type without a public static valueOf(String), or a stored text it rejects, is logged,
        // and the default is returned.
        return type.getMethod("valueOf", String.class).invoke(null, stored);
      }
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.WARNING, "Preference " + preference + " could not be read", e);
    }
    return preference.getDefaultValue();
  }

  private static Preferences _getNode()
  {
    return Preferences.userNodeForPackage(XmlPreferenceManager.class);
  }

  private final Map _values = new HashMap();
  private final PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);

  private static final Logger _LOGGER =
    Logger.getLogger(XmlPreferenceManager.class.getName());
}
