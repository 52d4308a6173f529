// Stand-in for the host editor's tooltip hook (outside code that can't be had).
package oracle.javatools.editor;

import java.awt.event.MouseEvent;

/**
 * Gives the tooltip text for a place in an editor pane.
 */
public interface ToolTipProvider
{
  /**
   * Returns the tooltip for the mouse event over the offset, or null for none.
   */
  public String getToolTipText(BasicEditorPane pane, MouseEvent e, int offset);
}
