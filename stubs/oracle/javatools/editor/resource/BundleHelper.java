// Stand-in for the host editor's resource bundle helper (outside code that can't be had), on
// java.util.ResourceBundle.
package oracle.javatools.editor.resource;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The strings of one resource bundle.
 */
public class BundleHelper
{
  /**
   * Loads the bundle of that base name for the locale.
   * @throws java.util.MissingResourceException if there is no such bundle
   */
  public BundleHelper(String baseName, Locale locale)
  {
    _bundle = ResourceBundle.getBundle(baseName, locale);
  }

  /**
   * Returns the string of that key.
   * @throws java.util.MissingResourceException if the bundle has no such key
   */
  public String getString(String key)
  {
    return _bundle.getString(key);
  }

  private final ResourceBundle _bundle;
}
