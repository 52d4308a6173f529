// Stand-in for the host editor's insight view (outside code that can't be had): the popup an
// AbstractInsight shows its data in.
package oracle.javatools.editor.insight;

import java.awt.event.ActionListener;

import oracle.javatools.editor.BasicEditorPane;

/**
 * A popup at the caret of an editor pane showing insight data.
 */
public interface InsightView
{
  /**
   * Shows the data at the pane's caret, or shows it anew when the view is already shown.
   * @param exactMatch true when only the data's default may be selected, never a guess
   * @param chosen told when the user picks an item with the mouse
   */
  public void showData(BasicEditorPane pane, InsightData data, boolean exactMatch,
                       ActionListener chosen);

  /**
   * Hides the view.
   */
  public void hide();

  /**
   * Returns the selected item, or null.
   */
  public Object getSelectedItem();

  /**
   * Moves the selection by that many rows, where the view has one.
   */
  public void moveSelection(int rows);
}
