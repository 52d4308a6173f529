package oracle.bali.xml.util;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;

import org.w3c.dom.Node;

/**
 * Superclass for XML actions that are enabled only when exactly one node
 * is selected. Subclasses can further restrict the enabled state based on
 * the selected node.
 */
public class XmlSingleSelectionAction extends XmlSelectionAction
{
  /**
   * Constructor
   * @param mnemonicAndDisplayName  the name of this action. A mnemonic 
   * can be specified by putting an ampersand (&) before it.
   * @param accelerator         the key stroke representing the accelerator, 
   * or null
   * @param actionCommand   the action command for this action, or null
   */
  public XmlSingleSelectionAction(String mnemonicAndDisplayName, 
                                 KeyStroke accelerator,
                                 String actionCommand)
  {
    super(mnemonicAndDisplayName, accelerator, actionCommand, true);
  }

  @Override
  protected final boolean isEnabledImpl()
  {
    // hide when more than 1 node selected
    boolean enabled = super.isEnabledImpl();
    Node node = null;
    if (enabled)
    {
      AbstractModel model = getModel();
      enabled = model.getSelection().getSelectedNodesCount() == 1;
      // Flags the action to be hidden, not just greyed, when the count is not one; only set when
      // the base check passed.
      putValue("XmlContext._HIDE_WHEN_DISABLED", !enabled);
      if (enabled)
      {
        node = model.getSelection().getFirstSelectedNode();
        enabled = isEnabledImpl(node);
      }
    }
    // Always called, with a null node whenever the single-node check was not reached or failed.
    this.updateName(node, enabled);
    return enabled;
  }

  /**
   * Notification on an Action requesting enabled and visible state. Called
   * after the enabled state has been determined so that your implementation  
   * can toggle the name.
   * 
   * @param node the selected node or null if no node is selected or the selected 
   * count is above one
   * @param enabled whether the action is enabled
   */
  protected void updateName(Node node, boolean enabled)
  {
  }

  /**
   * Notification on an Action requesting enabled state.
   * A subclass can override this method to test the enabled state 
   * of the action.
   * 
   * @param node the single node in the selection.
   * @return true if you want to show this item at all and  
   * if it should be enabled
   */
  protected boolean isEnabledImpl(Node node)
  {
    // Default allows any single node.
    return true;
  }
}
