package oracle.bali.xml.util;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;

import org.w3c.dom.Element;

/**
 * Superclass for actions which are enabled depending on the
 * Selection. These actions are enabled only when
 * there is a Selection and it is transferable and/or deletable.
 */
public class XmlTransferableSelectionAction extends XmlSelectionAction
{
  /**
   * Constructor
   * @param mnemonicAndDisplayName  the name of this action. A mnemonic 
   * character can be specified by putting a ampersand (&) before it.
   * @param accelerator  the key stroke representing the accelerator, or null
   * @param actionCommand  the action command for this action, or null
   * @param checkTransferable  if true, the model's transferable features
   * are checked.
   * @param checkDeletable  if true, the model's deletable features
   * are checked.
   */
  public XmlTransferableSelectionAction(String mnemonicAndDisplayName, 
                                        KeyStroke accelerator, 
                                        String actionCommand,
                                        boolean checkTransferable,
                                        boolean checkDeletable)
  {
    super(mnemonicAndDisplayName, accelerator, actionCommand, true);
    _checkTransferable = checkTransferable;
    _checkDeletable = checkDeletable;
  }

  protected boolean isEnabledImpl()
  {
    if (!super.isEnabledImpl())
    {
      return false;
    }

    final AbstractModel model = getModel();
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    if (_checkTransferable && !resolver.isSelectionTransferable())
    {
      return false;
    }
    if (_checkDeletable)
    {
      if (!resolver.isSelectionDeletable())
      {
        return false;
      }
      // Under a model that requires validity, a selection that includes the document element
      // cannot be deleted, since that would leave a document without a root.
      Element root = model.getDocument().getDocumentElement();
      if (model.requiresValidModel() && model.getSelection().contains(root))
      {
        return false;
      }
    }
    return true;
  }

  private final boolean _checkTransferable;
  private final boolean _checkDeletable;
}
