package oracle.bali.xml.model.view;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Node;

/**
 * A TransformedView is an XmlView that implicitly transforms the 
 * events coming from the base model.
 *
 * Some subclasses may override only the transformChangeRoot() 
 * method and still be able to route updates to the correct
 * editors.  For more complicated transformations, override
 * transformNodeChangeDetails().
 *
 * @see XmlView
 */

public abstract class TransformedView extends XmlView
{
  public Selection getSelection()
  {
    return _selection;
  }


  protected void createSelection()
  {
    // Each view gets its own selection that mirrors, and writes through to, the base model's
    // selection.
    _selection = new ViewSelection(this);
  }

  /**
   * The base model will give us its initialized selection state <b>AFTER</b>
   * the XmlModelHelloEvent has been delivered.  Since this comes after the
   * view has already been created, the view selection is updated from
   * that event here.
   *
   * <P>This method is final since normally it is not needed.</p>
   */

  protected final void initializeSelectionState(XmlModelEvent hello)
  {
    // Must run before any transformModelEvent call relies on the selection; the hello event is the
    // first point where the base model's selection is known.
    _selection.updateSelection(hello);
  }


  // ---------------------------------------------------------------------
  // State that needs to made available when the ModelSelection is changed
  // ---------------------------------------------------------------------

  /**
   * Subclasses can override this method if they need private state to be
   * available when processing the XmlModelEvent that the ModelSelection
   * identified as having changed state.  This method is called <b>BEFORE</b>
   * the model event is transformed.
   *
   * @return a state object or null if there is no state needed.
   */

  protected Object savePrivateSelectionState(XmlModelEvent event)
  {
    return null;
  }


  /**
   * Subclasses can override this method if they reported private state
   * in savePrivateSelectionState().  This method is called <b>AFTER</b>
   * the model event has been transformed, and so by all rights
   * should be returning a new XmlModelEvent instead of the event
   * that was given (which came from the base model).
   *
   * @return a new model event, the old one if no state was needed, or null
   */

  protected XmlModelEvent restorePrivateSelectionState
    (Object state, XmlModelEvent fullyTransformedEvent)
  {
    return fullyTransformedEvent;
  }


  // --------------------------------------------------------------
  // State that needs to be available when the model gets an update
  // --------------------------------------------------------------

  /**
   * Subclasses can override this method to transform the XmlModelEvent
   * that came in from the base model.  The default returns the event
   * unchanged.
   *
   * @return a new XmlModelEvent, the argument if no transform needed, or
   *   maybe null if the event should be ignored.
   *
   * @see #transformNodeChangeDetails
   */

  protected XmlModelEvent transformModelEventHook(XmlModelEvent baseEvent)
  {
    return baseEvent;
  }


  /**
   * Subclasses can override this method to return new details objects
   * whenever the baseDetails change because of the transformation
   * done by the subclass.  The default method simply sets the
   * the details objects to NodeChangeDetails.NO_DETAILS_AVAILABLE
   * for all events.  Subclasses will want to override this 
   * method.
   *
   * <p>NOTE: The modelDetails will /not/ be null.  This method will
   * only be called if there are details to transform.  If the
   * subclass wishes to update only the change root, return
   * NO_DETAILS_AVAILABLE.
   *
   * @see TransformedView#transformModelEvent
   */

  protected NodeChangeDetails transformNodeChangeDetails
    (NodeChangeDetails modelDetails)
  {
    return NodeChangeDetails.NO_DETAILS_AVAILABLE;
  }


  /**
   * This method is final.  You must override one of the sub-methods
   * to pre-transform (e.g., savePrivateSelectionState), modify
   * (transformModelEventHook,) or post-transform 
   * (restorePrivateSelectionState) the source event.
   *
   * <p>Invoke this method to transform the XmlModelEvent from the base
   * model to be suitable for the view.
   *
   * <p>NOTE: Typically, subclasses override only the transformChangeRoot()
   * method, but for greater flexibility, just override
   * transformNodeChangeDetails().
   *
   * @param baseEvent XmlModelEvent containing changes from the base model
   *
   * @return a (possibly) new XmlModelEvent in terms the view can understand
   *
   * @see TransformedView#transformChangeRoot
   * @see TransformedView#transformNodeChangeDetails
   */

  protected final XmlModelEvent transformModelEvent(XmlModelEvent baseEvent)
  {
    // The whole pipeline assumes events arrive straight from the base model; events from another
    // source are rejected when assertions are on.
    assert baseEvent.getSource() == getBaseModel();
    // Saved before the hook runs so the subclass can capture state that the hook's transformation
    // would otherwise lose.
    Object privateState = savePrivateSelectionState(baseEvent);
    // make available state information
    baseEvent = transformModelEventHook(baseEvent);
    if (baseEvent == null)
      return null;                 // the subclass ignores this event
    // selection state is now available
    XmlModelEvent restoredEvent = restorePrivateSelectionState(privateState, baseEvent);
    if (restoredEvent == null)
      restoredEvent = baseEvent;   // no restored event: keep the hook's
    
    // Update the ModelSelection for this view.  This has to be possible
    // because if the subclass changes a property, any PropertyChangeListeners
    // will find the updated state on the ModelSelection.
    restoredEvent = _selection.updateSelection(restoredEvent);

    // The change root is read from the event returned by the hook, not the original base event, so
    // a hook that substitutes an event also substitutes the root that gets transformed.
    Node baseRoot = baseEvent.getChangeRoot();   // from the base C/M
    Node transRoot = transformChangeRoot(baseRoot);

    // Flags are OR-ed from the hook's event and the restored event, so a flag set on either one
    // reaches the editors.
    int changeFlags = baseEvent.getChangeFlags();
    if (restoredEvent != null)
      changeFlags |= restoredEvent.getChangeFlags();

    // without a root in the view, the node change flags are dropped
    if (transRoot == null)
      changeFlags &= ~0x1f;

    // Only reached when the view has no root and every non-node flag is also zero; any remaining
    // property or selection flag keeps the event alive with a null root.
    if (transRoot == null && changeFlags == 0)
      return null;                 // nothing of interest to editor here

    NodeChangeDetails baseDetails = baseEvent.getNodeChangeDetails();
    NodeChangeDetails transDetails;
    // Null details stay null and the subclass is never asked, which is why
    // transformNodeChangeDetails may assume a non-null argument.
    if (baseDetails == null)
      transDetails = null;
    else
      transDetails = transformNodeChangeDetails(baseDetails);

    // Identity test: when the selection update and the restore hook both handed back the hook's
    // event unchanged, a fresh event owned by this view is built instead of mutating one that came
    // from the base model.
    if (restoredEvent == baseEvent)
    {
      // in this case, the sub-class didn't bother to update the event,
      // so we just reuse its property changes.
      return new XmlModelEvent(this,
                               transRoot, changeFlags,
                               baseEvent.getPropertyChanges(),
                               baseEvent.getSelectionsAdded(),
                               baseEvent.getSelectionsRemoved(),
                               baseEvent.getBaseModelDomChanges(),
                               transDetails);
    }
    else
    {
      // In this case, the sub-class did a better job with its restore
      // method and modified the base model event.  So just insert the
      // new changes.
      restoredEvent.setChangeRoot(transRoot, changeFlags);
      restoredEvent.addNodeChangeDetails(transDetails);
      return restoredEvent;
    }
  }


  /**
   * Transform the root, perhaps a lot, perhaps a little.
   * It is very important for the subclass to only look at
   * the node passed in the arguments and not to store
   * any node-centric state.  Because the events compress, 
   * pre-identified node-centric state might not be sufficient
   * or necessary for transforming the changeRoot to the one
   * in the view.
   * 
   * @param baseRoot the root as identified in the base model
   * 
   * @return the root as identified in the view, or null if this
   *    change should be ignored by editors on this view
   */

  protected abstract Node transformChangeRoot(Node baseRoot);


  // instance variable

  private ViewSelection _selection;

};
