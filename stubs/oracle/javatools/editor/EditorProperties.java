// Stand-in for the host editor's shared settings (outside code that can't be had): one
// process-wide map of named values.
package oracle.javatools.editor;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import oracle.javatools.editor.resource.BundleHelper;

/**
 * The editor settings shared by the whole process, by name.
 */
public class EditorProperties
{
  private EditorProperties()
  {
  }

  /**
   * Returns the shared settings.
   */
  public static EditorProperties getProperties()
  {
    return _sProperties;
  }

  /**
   * Returns the editor's own string bundle.
   */
  public static BundleHelper getEditorBundle()
  {
    return new BundleHelper("oracle.javatools.editor.resource.EditorBundle", Locale.getDefault());
  }

  /**
   * Returns the value of the setting, or null if it is unset.
   */
  public Object getProperty(String key)
  {
    return _values.get(key);
  }

  /**
   * Returns the boolean setting, false if it is unset.
   */
  public boolean getBooleanProperty(String key)
  {
    return Boolean.TRUE.equals(_values.get(key));
  }

  /**
   * Sets the boolean setting.
   */
  public void putBooleanProperty(String key, boolean value)
  {
    _values.put(key, Boolean.valueOf(value));
  }

  private static final EditorProperties _sProperties = new EditorProperties();

  private final ConcurrentHashMap _values = new ConcurrentHashMap();
}
