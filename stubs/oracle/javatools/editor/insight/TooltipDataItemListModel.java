// Stand-in for the host editor's list model of tooltip insight items (outside code that can't
// be had), on javax.swing.AbstractListModel.
package oracle.javatools.editor.insight;

import javax.swing.AbstractListModel;

/**
 * A fixed list of tooltip lines.
 */
public class TooltipDataItemListModel extends AbstractListModel
{
  /**
   * Creates a model over the items, in their order.
   */
  public TooltipDataItemListModel(TooltipDataItem[] items)
  {
    _items = items;
  }

  public int getSize()
  {
    return _items.length;
  }

  public Object getElementAt(int index)
  {
    return _items[index];
  }

  private final TooltipDataItem[] _items;
}
