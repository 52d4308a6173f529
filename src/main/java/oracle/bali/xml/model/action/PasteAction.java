package oracle.bali.xml.model.action;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.datatransfer.operation.OperationProcessor;
import oracle.bali.xml.share.clipboard.ClipboardManager;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.TransferUtils;

/**
 * Standard Paste action.  Currently just wraps the processing
 * for the "paste" keyword.
 * 
 * <p>It also acts as the paste special action.
 * '#{@link #actionPerformed actionPerformed()}'
 * is overridden such that if more than one operation is available
 * of the highest rank, then the "paste_special" action is invoked on the
 * current paste target.
 */
public class PasteAction extends BaseModelAction
{
  /**
   * Creates a new action with the given name/mnemonic.
   * Sets the accelerator key to CTRL+V.
   */
  public PasteAction(String nameAndMnemonic)
  {
    // The two trues make enabled state recompute on model property changes and on clipboard
    // events; the two needToUpdateEnabled overrides filter those events.
    super(nameAndMnemonic,
          KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
          "paste",
          true, // update enabled on model property change events
          true); // update enabled on clipboard events
    
    // _processor must exist before setActionMask below, or that call throws NullPointerException.
    _initFields();

    // make sure XmlModelEvent is fired because of this action
    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);

    // we're only interested in pastes
    _processor.setActionMask(DnDConstants.ACTION_COPY);
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isActiveViewAction()
  {
    return true;
  }

  /**
   * @return true if the cursor location or the read-only state changed
   */
  protected boolean needToUpdateEnabled(XmlModelEvent e)
  {
    // if the cursor moved or if read-only changed, then update
    return e.getCursorLocationPropertyChange() != null ||
      needsToRespondToReadOnlyChange(e);
  }

  /**
   * Override to also listen for any change to the list
   * of supported clipboard flavors.
   */
  @Override
  protected boolean needToUpdateEnabled(PropertyChangeEvent e)
  {
    // A null property name means an unspecified set of properties changed, so it also triggers an
    // update.
    String changedProperty = e.getPropertyName();
    return
       changedProperty == null ||
       "XmlContext.CLIPBOARD_FLAVORS".equals(changedProperty);
  }

  /**
   * @return true if the clipboard contains an object which this
   *         action can paste into the cursor location
   */
  public boolean isEnabledImpl()
  {
    if (!super.isEnabledImpl()) return false;

    AbstractModel model = getModel();

    // check for at least one relevant operation
    ClipboardManager cbmgr =
      model.getContext().getClipboardManager();
    Transferable clipboard;
    try
    {
      // The clipboard can be briefly unreadable. Report disabled now and schedule another check
      // after 200, so the action doesn't stay disabled until the next clipboard or model event.
      clipboard = cbmgr.getContents();
    }
    catch (IllegalStateException ise)
    {
      scheduleRecalculateEnabled(200);
      return false;
    }
      
    // The sentinels are compared by identity, so only these exact instances count as nothing to
    // paste.
    if (clipboard == ClipboardManager.EMPTY_CONTENTS ||
        clipboard == ClipboardManager.UNKNOWN_CONTENTS)
    {
      return false;
    }
    
    ExtendedTransferable tfable =
      TransferUtils.asAugmentableTransferable(clipboard);
      
    // Editability, target model and cursor are read under one read lock so the processor sees a
    // consistent model. The finally releases the lock on the early null-cursor return as well.
    model.acquireReadLock();
    try
    {
      _processor.setEditable(!model.isReadOnly());
      _processor.setTargetModel(model);
      _processor.setTransferable(tfable);
  
      DomPosition position = model.getSelection().getCursorLocation();
      if (position == null) return false;

      _processor.update(Collections.singletonList(position));

      // The processor keeps this configuration afterwards, and actionPerformed relies on it.
      return _processor.hasSupportedOperation();
    } finally
    {
      model.releaseReadLock();
    }
  }
  
  /**
   * If there is more than one available PasteOperation with the highest
   * rank, then invoke the paste_special action,
   * otherwise just go with the first one.
   */
  public void actionPerformed(ActionEvent e)
  {
    // Re-running the enabled check reconfigures _processor against the current clipboard and
    // cursor before its operations are queried. If the check fails, nothing happens.
    if (isEnabledImpl())
    {
      try
      {
        if ( _processor.hasMoreThanOneOperationWithHighestRank() )
        {
          // then we should invoke the 'paste_special' action
          Action act = getModel().getAction("paste_special");
          // If no paste_special action is registered, fall through to the plain apply.
          if (act != null) { act.actionPerformed(e); return; }
        }
        // otherwise apply the operation with the highest precedence
        _processor.forceSimpleApply(null, getModel()
                      .getTranslatedString("PASTE_DESCRIPTION_MULTIPLE"));
      } catch (Exception ex)
      {
        // Failures are logged and shown to the user, not rethrown to the caller.
        _LOGGER.log(Level.WARNING, "Error in paste", ex);
        AbstractModel model = getModel();
        XmlContext context = model.getContext();
        String title = context.getTranslatedString("ErrorDuringPasteTitle");
        String message = context.getTranslatedString("ErrorDuringPaste");
        context.showErrorMessage(message, title, ex);
      }
    }
  }
  
  /**
   * @return true if the cursor location is set to a location
   *         that can accept a child element
   */
  protected boolean hasValidInsertoinPoint()
  {
    AbstractModel model = getModel();
    // A missing model or a null cursor means there is no insertion point.
    if (model == null) return false;
    
    model.acquireReadLock();
    try
    {
      Selection selection = model.getSelection();
      DomPosition cursorPosition = selection.getCursorLocation();
      if (cursorPosition == null) return false;
  
      if (model.getXmlMetadataResolver().canAddChild(cursorPosition))
        return true;
      else
        return false;
    } finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * Get the OperationProcessor for configuration.
   * 
   * @return the processor used by this action
   */
  public OperationProcessor getOperationProcessor()
  {
    return _processor;
  }
  
  private void _initFields()
  {
    _processor = new OperationProcessor(null);
  }
  
  private OperationProcessor _processor;

  private static final Logger _LOGGER =
    Logger.getLogger(PasteAction.class.getName());
}
