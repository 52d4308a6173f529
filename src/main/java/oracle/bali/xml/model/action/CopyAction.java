/*
 * Copies the model's selection to the context's clipboard and keeps the previous clipboard
 * contents on the clipboard stack. The static helper reports success, so cut can decide whether to
 * go on.
 */
package oracle.bali.xml.model.action;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.util.XmlTransferableSelectionAction;
import oracle.javatools.clipboard.ClipboardStack;

public class CopyAction 
  extends XmlTransferableSelectionAction {
  
  public CopyAction(
    String mnemonicAndDisplayName
  ) {
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
          "copy",
          true,
          false);
  }

  public void actionPerformed(
    ActionEvent e
  ) {
    // The key and menu path has no use for the success flag.
    __doCopy(this);
    // ignore result
  }

  // for software not using action machinery (Cut in particular)
   static
  boolean __doCopy(
    ModelAction copyAction
  ) {
    AbstractModel source = copyAction.getModel();

    Transferable flavorTransferable = source.createTransferable();

    // No transferable means nothing to copy; the clipboard and stack are left as they were and
    // false is returned.
    if (flavorTransferable == null)
      return false;
    
    try {
      // keep the current clipboard contents on the clipboard stack
      ClipboardStack.pushCurrentClipboard();
      XmlContext context = source.getContext();

      context.getClipboardManager().setContents(flavorTransferable);
      return true;
    }
    catch (IllegalStateException ex) {
      Logger logger = source.getLogger();

      // A clipboard that cannot be set is logged and reported as false rather than thrown.
      logger.log(Level.SEVERE, "Exception trying to set clipboard contents!",
                 ex);
      return false;
    }
  }
}
