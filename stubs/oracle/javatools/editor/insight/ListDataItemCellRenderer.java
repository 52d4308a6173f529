// Stand-in for the host editor's completion list renderer (outside code that can't be had), on
// javax.swing.DefaultListCellRenderer.
package oracle.javatools.editor.insight;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Renders a ListDataItem as its icon and display text, anything else as its string.
 */
public class ListDataItemCellRenderer extends DefaultListCellRenderer
{
  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus)
  {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    if (value instanceof ListDataItem)
    {
      setText(((ListDataItem)value).getDisplayText());
      setIcon(((ListDataItem)value).getIcon());
    }
    return this;
  }

  /**
   * Returns the widest item of the model, icon included, to size the list's cells; null for an
   * empty model.
   */
  public Object getPrototypeCell(JList list, ListModel model)
  {
    FontMetrics metrics = list.getFontMetrics(list.getFont());
    Object widest = null;
    int widestWidth = -1;
    for (int i = 0; i < model.getSize(); i++)
    {
      Object value = model.getElementAt(i);
      int width;
      if (value instanceof ListDataItem)
      {
        ListDataItem item = (ListDataItem)value;
        width = metrics.stringWidth(item.getDisplayText());
        Icon icon = item.getIcon();
        if (icon != null)
        {
          width += getIconTextGap() + icon.getIconWidth();
        }
      }
      else
      {
        width = metrics.stringWidth(String.valueOf(value));
      }
      if (width > widestWidth)
      {
        widestWidth = width;
        widest = value;
      }
    }
    return widest;
  }
}
