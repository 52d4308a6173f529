/*
 * Cuts the selection as one transaction: it first copies through CopyAction's static helper, then
 * deletes through ClearAction's, both against this action's model. A commit failure from either
 * step is logged rather than thrown.
 */
package oracle.bali.xml.model.action;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.task.SelectionBasedTransactionTask;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.util.XmlTransferableSelectionAction;

import org.w3c.dom.Node;

public class CutAction
  extends XmlTransferableSelectionAction {
  
  public CutAction(
    String mnemonicAndDisplayName
  ) {
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK),
          "cut",
          true,
          true);
    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);
  }

  public void actionPerformed(
    ActionEvent e
  ) {
    try {
      _doCut(this);
    }
    catch (oracle.bali.xml.model.XmlCommitException ex) {
      // we handle problems
      getModel().getLogger().log(
        Level.SEVERE, "Validation failed in:" + this, ex);
    }
  }


  /**
   * A new Task is made on each call because Task keeps the action that the copy and clear steps
   * need.
   */
  private void _doCut(
    ModelAction cutAction
  ) throws XmlCommitException {
    new Task(cutAction).runThrowingXCE(cutAction.getModel());  
  }

  private static class Task extends SelectionBasedTransactionTask {
    public Task(ModelAction cutAction) {
      _action = cutAction;
    }

    /**
     * Copy runs before clear so the transferable is made while the nodes are still selected.
     */
    protected void    performTask(
      AbstractModel model
    ) throws XmlCommitException {
      // cancel the task if the copy to the clipboard failed
      if (!CopyAction.__doCopy(_action))
        cancelTask();

      ClearAction.__doClear(_action);
    }

    protected String
    computeMultipleSelectionTransactionName(
      AbstractModel model,
      int           numSelected
    ) {
      // Unlike clear, the multi-node name is a fixed string with no count.
      return model.getTranslatedString(
        "CUT_DESCRIPTION_MULTIPLE");
    }

    protected String    computeSingleSelectionTransactionName(
      AbstractModel model
    ) {
      String transFormat = model.getTranslatedString(
        "CUT_DESCRIPTION_SINGULAR_FORMAT");
      Selection theSelection = model.getSelection();
      Node node = theSelection.getFirstSelectedNode();
      // Here the resolver comes from the model itself, and the short display name is used where
      // clear uses the medium one.
      XmlMetadataResolver resolver = model.getXmlMetadataResolver();
      String shortName = resolver.getShortDisplayName(node);
      
      return FastMessageFormat.formatMessage(
        transFormat,
        shortName);
    }

    /**
     * Set once per cut; it supplies the model, and through it the logger, that the copy and clear
     * steps act on.
     */
    private final ModelAction _action;
  }
}
