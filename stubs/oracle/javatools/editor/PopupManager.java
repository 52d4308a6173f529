// Stand-in for the host editor's context menu hook (outside code that can't be had);
// BasicEditorPane.addPopupManager calls it on popup-trigger mouse events.
package oracle.javatools.editor;

import java.awt.event.MouseEvent;

/**
 * Shows and hides the context menu of an editor pane.
 */
public interface PopupManager
{
  /**
   * Shows the context menu for the popup-trigger mouse event.
   */
  public void showPopup(BasicEditorPane pane, MouseEvent e);

  /**
   * Hides the context menu.
   */
  public void hidePopup(BasicEditorPane pane);
}
