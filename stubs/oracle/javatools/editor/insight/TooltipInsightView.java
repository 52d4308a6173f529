// Stand-in for the host editor's tooltip insight popup (outside code that can't be had): a
// JToolTip above the caret, in a popup from Swing's PopupFactory.
package oracle.javatools.editor.insight;

import java.awt.event.ActionListener;

import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.Popup;

import oracle.javatools.editor.BasicEditorPane;

/**
 * Shows the items of insight data above the caret, one a line, with nothing to select.
 */
public class TooltipInsightView implements InsightView
{
  /**
   * Creates the view.
   */
  public TooltipInsightView()
  {
  }

  public void showData(BasicEditorPane pane, InsightData data, boolean exactMatch,
                       ActionListener chosen)
  {
    StringBuilder text = new StringBuilder("<html>");
    ListModel model = data.getListModel();
    for (int i = 0; i < model.getSize(); i++)
    {
      Object item = model.getElementAt(i);
      String line = (item instanceof TooltipDataItem) ?
        ((TooltipDataItem)item).getDisplayText() : String.valueOf(item);
      if (i > 0)
      {
        text.append("<br>");
      }
      text.append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    _tip.setTipText(text.toString());
    _popup = ListInsightView.showAtCaret(pane, _tip, _popup, false);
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
    return null;
  }

  public void moveSelection(int rows)
  {
  }

  private final JToolTip _tip = new JToolTip();
  private Popup _popup;
}
