// Stand-in for the host editor's style registry (outside code that can't be had): the
// process-wide text styles by name, as Swing AttributeSets (StyleConstants colour and font).
package oracle.javatools.editor.language;

import java.util.concurrent.ConcurrentHashMap;

import javax.swing.text.AttributeSet;

/**
 * The named text styles that language modules register and editor views paint with.
 */
public class StyleRegistry
{
  private StyleRegistry()
  {
  }

  /**
   * Returns the shared registry.
   */
  public static StyleRegistry getInstance()
  {
    return _sInstance;
  }

  /**
   * Registers a style (StyleConstants foreground, bold, italic); a name already registered keeps
   * its style.
   */
  public void addStyle(String name, AttributeSet attributes)
  {
    _styles.putIfAbsent(name, attributes);
  }

  /**
   * Returns the style of that name, or null.
   */
  public AttributeSet getStyle(String name)
  {
    return (name == null) ? null : (AttributeSet)_styles.get(name);
  }

  private static final StyleRegistry _sInstance = new StyleRegistry();

  private final ConcurrentHashMap _styles = new ConcurrentHashMap();
}
