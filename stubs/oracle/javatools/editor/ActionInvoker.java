// Stand-in for the host editor's action invoker (outside code that can't be had): runs the
// pane's actions by name, from its Swing ActionMap.
package oracle.javatools.editor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Runs the editing actions of one editor pane by name, such as "cut-to-clipboard".
 */
public class ActionInvoker
{
  /**
   * Creates an invoker for the pane's actions.
   */
  public ActionInvoker(BasicEditorPane pane)
  {
    _pane = pane;
  }

  /**
   * Runs the pane's action of that name, with the pane as the event source.
   * @return false, after a beep, when the pane has no such action
   */
  public boolean invokeAction(String name)
  {
    Action action = _pane.getActionMap().get(name);
    if (action == null)
    {
      _pane.getToolkit().beep();
      return false;
    }
    action.actionPerformed(new ActionEvent(_pane, ActionEvent.ACTION_PERFORMED, name));
    return true;
  }

  private final BasicEditorPane _pane;
}
