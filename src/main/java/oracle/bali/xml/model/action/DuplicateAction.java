/*
 * Copies the selected nodes and inserts the clones right after the most recently selected node,
 * all inside one transaction named from the selection. Commit failures are logged on the model's
 * logger instead of being thrown.
 */
package oracle.bali.xml.model.action;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.logging.Level;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.task.SelectionBasedTransactionTask;
import oracle.bali.xml.model.task.StandardTransactionTask;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.bali.xml.util.XmlTransferableSelectionAction;

import org.w3c.dom.Node;

public class DuplicateAction 
  extends XmlTransferableSelectionAction {

  public DuplicateAction(
    String mnemonicAndDisplayName
  ) {
    // Bound to Ctrl+K with the "duplicate" command, the key under which an ActionManager would
    // store it.
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_MASK),
          "duplicate",
          true, 
          false);
    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);
  }

  public void
  actionPerformed(
    ActionEvent e
  ) {
    try {
      _doDuplicate(this);
    }
    catch (oracle.bali.xml.model.XmlCommitException ex) {
      // we handle problems
      getModel().getLogger().log(
        Level.SEVERE, "Validation failed in:" + this, ex);
    }
  }

  private void _doDuplicate(
    ModelAction action
  ) throws XmlCommitException {
    _TASK.runThrowingXCE(action.getModel());
  }

  private static class Task
    extends SelectionBasedTransactionTask {

    protected void performTask(
      AbstractModel model
    ) throws XmlCommitException {
      // An empty clone collection means nothing is inserted and performTask does nothing.
      Collection duplicates = XmlModelUtils.getCloneOfSelection(model);

      if (!duplicates.isEmpty()) {
        Node selectedNode = model.getSelection().getLatestSelectedNode();
        // All clones go in with one call at the position just after the latest selected node. For
        // example, with A and then B selected, the copies land after B, even if A comes later in
        // the document.
        model.insertNodes(DomPositionFactory.after(selectedNode), "duplicate",
                          duplicates, true);
      }
    }

    protected String computeMultipleSelectionTransactionName(
      AbstractModel model,
      int numSelected
    ) {
      return model.getTranslatedString("DUPLICATE_DESCRIPTION_MULTIPLE");
    }

    protected String computeSingleSelectionTransactionName(
      AbstractModel model
    ) {
      Node node = model.getSelection().getLatestSelectedNode();
      XmlMetadataResolver res = model.getXmlMetadataResolver();
      String name = res.getShortDisplayName(node);
      
      // The short display name is handed to getTranslatedString as the format argument, instead of
      // going through FastMessageFormat as clear and cut do.
      return model.getTranslatedString("DUPLICATE_DESCRIPTION_SINGULAR_FORMAT",
                                       name);
    }
  }

  /**
   * Task keeps no state, so one instance serves every duplicate.
   */
  private static final StandardTransactionTask _TASK = new Task();
}
