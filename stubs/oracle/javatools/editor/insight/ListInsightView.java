// Stand-in for the host editor's completion list popup (outside code that can't be had): a
// JList under the caret, in a popup from Swing's PopupFactory.
package oracle.javatools.editor.insight;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import oracle.javatools.editor.BasicEditorPane;

/**
 * Shows list insight data as a list under the caret: the matching items when there are some,
 * else all; the data's default is selected. A double click picks an item.
 */
public class ListInsightView implements InsightView
{
  /**
   * Creates a view rendering items as strings.
   */
  public ListInsightView()
  {
    this(null);
  }

  /**
   * Creates a view rendering items with the renderer; a ListDataItemCellRenderer also gives the
   * width of the cells.
   */
  public ListInsightView(ListCellRenderer renderer)
  {
    _renderer = renderer;
    if (renderer != null)
    {
      _list.setCellRenderer(renderer);
    }
    _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _list.setFocusable(false);
    _scrollPane.setFocusable(false);
    _list.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (e.getClickCount() == 2 && _chosen != null)
          {
            _chosen.actionPerformed(new ActionEvent(ListInsightView.this,
                                                    ActionEvent.ACTION_PERFORMED, "chosen"));
          }
        }
      });
  }

  public void showData(BasicEditorPane pane, InsightData data, boolean exactMatch,
                       ActionListener chosen)
  {
    _chosen = chosen;
    ListInsightData listData = (data instanceof ListInsightData) ? (ListInsightData)data : null;
    Object[] matching = (listData == null) ? null : listData.getMatchingData();
    if (matching != null && matching.length > 0)
    {
      _list.setListData(matching);
    }
    else
    {
      _list.setModel(data.getListModel());
    }

    Object prototype = (_renderer instanceof ListDataItemCellRenderer) ?
      ((ListDataItemCellRenderer)_renderer).getPrototypeCell(_list, data.getListModel()) :
      ((listData == null) ? null : listData.getPrototypeCellValue());
    if (prototype != null)
    {
      _list.setPrototypeCellValue(prototype);
    }

    ListModel model = _list.getModel();
    int selected = -1;
    Object preferred = (listData == null) ? null : listData.getDefault();
    for (int i = 0; i < model.getSize() && preferred != null; i++)
    {
      if (model.getElementAt(i) == preferred)
      {
        selected = i;
        break;
      }
    }
    if (selected < 0 && !exactMatch && model.getSize() > 0)
    {
      selected = 0;
    }
    _list.setVisibleRowCount(Math.min(_ROWS, Math.max(1, model.getSize())));
    if (selected >= 0)
    {
      _list.setSelectedIndex(selected);
      _list.ensureIndexIsVisible(selected);
    }
    else
    {
      _list.clearSelection();
    }

    _popup = showAtCaret(pane, _scrollPane, _popup, true);
  }

  public void hide()
  {
    if (_popup != null)
    {
      _popup.hide();
      _popup = null;
    }
  }

  public Object getSelectedItem()
  {
    return _list.getSelectedValue();
  }

  public void moveSelection(int rows)
  {
    int size = _list.getModel().getSize();
    if (size > 0)
    {
      int index = Math.max(0, Math.min(size - 1, _list.getSelectedIndex() + rows));
      _list.setSelectedIndex(index);
      _list.ensureIndexIsVisible(index);
    }
  }

  /**
   * Shows the component in a new popup under (or above) the pane's caret, in place of the old
   * popup; returns the new popup.
   */
  static Popup showAtCaret(BasicEditorPane pane, Component content, Popup old, boolean below)
  {
    if (old != null)
    {
      old.hide();
    }
    Point p = new Point();
    try
    {
      Rectangle2D caret = pane.modelToView2D(pane.getCaretPosition());
      if (caret != null)
      {
        Dimension size = content.getPreferredSize();
        p.setLocation(caret.getX(), below ? caret.getMaxY() : caret.getY() - size.height);
      }
    }
    catch (BadLocationException e)
    {
      // the caret is always inside the text
    }
    SwingUtilities.convertPointToScreen(p, pane);
    Popup popup = PopupFactory.getSharedInstance().getPopup(pane, content, p.x, p.y);
    popup.show();
    return popup;
  }

  private static final int _ROWS = 8;

  private final ListCellRenderer _renderer;
  private final JList _list = new JList();
  private final JScrollPane _scrollPane = new JScrollPane(_list);
  private ActionListener _chosen;
  private Popup _popup;
}
