package oracle.bali.xml.util;

import javax.swing.Action;
import javax.swing.KeyStroke;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.share.util.IntegerUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.action.BaseModelAction;

/**
 * Superclass for actions which are enabled depending on the
 * Selection.
 */
public class XmlSelectionAction extends BaseModelAction
{
  /**
   * Constructor
   * @param mnemonicAndDisplayName  the name of this action. A mnemonic 
   * can be specified by putting an ampersand (&) before it.
   * @param accelerator             the key stroke representing the 
   * accelerator, or null
   * @param actionCommand           the action command for this action, or 
   * null
   * @param needsSelection          if true, the action is enabled when there 
   * is a (non-empty) Selection.
   */
  public XmlSelectionAction(String mnemonicAndDisplayName, 
                            KeyStroke accelerator,
                            String actionCommand, boolean needsSelection)
  {
    super(mnemonicAndDisplayName, accelerator, actionCommand, 
          needsSelection, false);

    _needsSelection = needsSelection;
  }
  
  /**
   * @return true
   */
  @Override
  public boolean isActiveViewAction()
  {
    return true;
  }

  /**
   * We respond to changes to selection events as well as to read-only
   * changes.
   */
  protected boolean needToUpdateEnabled(XmlModelEvent event)
  {
    return (event.isSelectionOrRangeSelectionChanged() || 
            needsToRespondToReadOnlyChange(event));
  }

  protected boolean isEnabledImpl()
  {
    if (!super.isEnabledImpl())
    {
      return false;
    }

    // Selection is read under the model read lock, released in finally even if a check throws.
    final AbstractModel model = getModel();
    model.acquireReadLock();
    try
    {
      Selection selection = model.getSelection();

      // a range whose start equals its end (a caret) counts as
      // an empty selection
      boolean isEmpty = selection.isEmpty();
      if (selection.hasRangeSelection())
      {
        boolean isRangeEmpty = (selection.getRangeSelection().getStart() == 
                              selection.getRangeSelection().getEnd());
        if (isRangeEmpty)
        {
          // A caret.
          isEmpty = true;
        }
      }

      // enabled unless we need a selection and there is none
      return !_needsSelection || !isEmpty;
    }
    finally
    {
      model.releaseReadLock();
    }
  }


  /**
   * Set action name and mnemonic key.
   * @param action the action to modify
   * @param actionName the action name which was e.g. obtained from a resource
   * file
   */
  protected static void setActionName(Action action, String actionName)
  {
    // The mnemonic is read from the unstripped name; the stripped text becomes the display NAME.
    String strippedString = StringUtils.stripMnemonic(actionName);
    int mnemonicKeyCode = StringUtils.getMnemonicKeyCode(actionName);
    
    action.putValue(Action.NAME, strippedString);
    action.putValue(Action.MNEMONIC_KEY, 
                    IntegerUtils.getInteger(mnemonicKeyCode));
  }
  
  private final boolean _needsSelection;
}
