/*
 * Deletes the current selection of the action's model as one transaction, named from the selection
 * size or from the single selected node. The static entry point lets other code, such as cut, run
 * the same delete against its own action's model, while failures on the key or menu path are
 * logged instead of thrown.
 */
package oracle.bali.xml.model.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.task.SelectionBasedTransactionTask;
import oracle.bali.xml.model.task.StandardTransactionTask;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.bali.xml.util.XmlTransferableSelectionAction;

import org.w3c.dom.Node;

public class ClearAction
  extends XmlTransferableSelectionAction {

  public ClearAction(
    String mnemonicAndDisplayName
  ) {
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
          "clear",
          false,
          true);
    // Marks the action as changing the model, under the key that BaseModelAction reads to disable
    // model-changing actions on a read-only model.
    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);
  }

  public void actionPerformed(
    ActionEvent e
  ) {
    try {
      // A validation failure ends here: it is logged at SEVERE on the model's logger and the
      // action returns normally.
      __doClear(this);
    }
    catch (oracle.bali.xml.model.XmlCommitException ex) {
      // we handle problems
      getModel().getLogger().log(
        Level.SEVERE, "Validation failed in:" + this, ex);
    }
  }

  // for software not using action machinery (Cut in particular)
   static
  void __doClear(
    ModelAction clearAction
  ) throws XmlCommitException {
    // Uses the model of the action passed in, so a caller such as cut applies the delete to its
    // own model.
    _TASK.runThrowingXCE(clearAction.getModel());
  }

  private static class Task extends SelectionBasedTransactionTask {
    protected void    performTask(
      AbstractModel model
    ) throws XmlCommitException {
      XmlModelUtils.deleteSelection(model,
                                    "delete",
                                    true);
    }

    protected String
    computeMultipleSelectionTransactionName(
      AbstractModel model,
      int           numSelected
    ) {
      String transFormat = model.getTranslatedString(
        "DELETE_DESCRIPTION_MULTIPLE_FORMAT");

      // The count is passed as a string, so 3 selected nodes fill the format's argument with "3".
      return FastMessageFormat.formatMessage(
        transFormat,
        String.valueOf(numSelected));
    }

    protected String    computeSingleSelectionTransactionName(
      AbstractModel model
    ) {
      Selection theSelection = getRelevantSelection(model);
      Node      node = theSelection.getFirstSelectedNode();
      // The display name comes from the resolver of the selection's own model, not directly from
      // the model passed in.
      XmlMetadataResolver resolver = theSelection.getModel(
        ).getXmlMetadataResolver();
      String    mediumTransactionName =
        resolver.getMediumDisplayName(node);
      String    transFormat = model.getTranslatedString(
        "DELETE_DESCRIPTION_SINGULAR_FORMAT");

      return FastMessageFormat.formatMessage(
        transFormat,
        mediumTransactionName);
    }

    protected Selection getRelevantSelection(
      AbstractModel model
    ) {
      return model.getSelection();
    }
  }

  /**
   * Task has no fields, so one shared instance serves every clear.
   */
  private static final StandardTransactionTask _TASK = new Task();
}
