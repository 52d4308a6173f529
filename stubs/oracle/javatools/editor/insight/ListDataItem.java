// Stand-in for the host editor's completion list item (outside code that can't be had).
package oracle.javatools.editor.insight;

import javax.swing.Icon;

/**
 * An item of a completion list, ordered by name.
 */
public abstract class ListDataItem implements Comparable
{
  /**
   * Returns the name that completes the text.
   */
  public abstract String getName();

  /**
   * Returns the text shown in the list; the name by default.
   */
  public String getDisplayText()
  {
    return getName();
  }

  /**
   * Returns the icon shown in the list, or null; null by default.
   */
  public Icon getIcon()
  {
    return null;
  }

  /**
   * Orders by name (case-sensitive), then by class name, so that items of the same kind and
   * name are equal.
   */
  public int compareTo(Object o)
  {
    ListDataItem other = (ListDataItem)o;
    int order = getName().compareTo(other.getName());
    return (order != 0) ? order : getClass().getName().compareTo(other.getClass().getName());
  }
}
