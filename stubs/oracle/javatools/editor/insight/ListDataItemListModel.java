// Stand-in for the host editor's list model of completion items (outside code that can't be
// had), on javax.swing.AbstractListModel.
package oracle.javatools.editor.insight;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A fixed list of completion items.
 */
public class ListDataItemListModel extends AbstractListModel
{
  /**
   * Creates a model over the items, in their order.
   */
  public ListDataItemListModel(ListDataItem[] items)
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

  /**
   * Returns the items whose name starts with the prefix (case-sensitive), in model order.
   */
  public Object[] getMatchingData(String prefix)
  {
    List matching = new ArrayList();
    for (int i = 0; i < _items.length; i++)
    {
      if (_items[i].getName().startsWith(prefix))
      {
        matching.add(_items[i]);
      }
    }
    return matching.toArray();
  }

  private final ListDataItem[] _items;
}
