package oracle.bali.xml.model.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.SetChangeEvent;
import oracle.bali.xml.model.SetChangeListener;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.share.PropertyChange;

import org.w3c.dom.Node;

/**
 * The view selection is a subclass of Selection that is part of all XmlViews.
 * It is kept in sync with the selection of the view's base model.
 */

class ViewSelection extends Selection
{
  public ViewSelection(final XmlView view)
  {
    super(view);

    SelectionChangeListener selListener = new SelectionChangeListener();
    addSelectionChangeListener(selListener);
    addPropertyChangeListener(selListener);
  }


  // ---------------------------------------------------------------------
  // Methods for an XmlView to sync with the base model selection
  // ---------------------------------------------------------------------

  /**
   * Get the XmlView this selection belongs to.
   */

  public XmlView getView()
  {
    return (XmlView) getModel();
  }

  /**
   * This helper method is used by all XmlViews to ask the selection
   * to update itself to reflect the base model's selection.  In general,
   * an extended view will use this method for all flavors of events:-
   * model hello and change.
   *
   * @param baseEvent the event that came from the base model or from
   *   the view itself
   *
   * @return a new XmlModelEvent that the view should deliver to its
   *   editors, or the value of baseEvent if there is no new information
   *   from the model.
   */

  public XmlModelEvent updateSelection(final XmlModelEvent baseEvent)
  {
    XmlModelEvent retEvent = baseEvent;

    boolean propChanged = baseEvent.isPropertyChanged();
    boolean selChanged = baseEvent.isSelectionChanged();

    // The pending flags set by the listener force a pass even when the event carries no selection
    // or property change, so local edits are always reported once.
    if (_propagatingToModel || propChanged || selChanged)
    {
      XmlView view = getView();

      // cast to Object so we can get rid of the unchecked conversion warning
      Object sourceAsObject = (Object) baseEvent.getModel();
      // Identity test decides the path: an event raised by this view itself is already in view
      // terms, while one from the base model needs modelToView mapping.
      boolean same = sourceAsObject == view;

      DomPosition newCursor = null;
      DomPosition oldCursor = null;
      DomPosition newDrop = null;
      DomPosition oldDrop = null;

      boolean cursorChanged = false;
      boolean dropChanged = false;

      if (propChanged || _propagateCursor || _propagateDrop)
      {
        PropertyChange pic =
          baseEvent.getCursorLocationPropertyChange();

        DomPosition baseCursor = null;

        if (pic != null)
          baseCursor = (DomPosition) pic.getNewValue();

        // A locally set cursor wins over the base event; its old value was captured by the
        // listener before the change.
        if (_propagateCursor)
        {
          newCursor = getCursorLocation();
          oldCursor = _oldCursorLocation;
        }
        else if (pic != null)
        {
          if (baseCursor != null)
          {
            // For the view's own event both ends of the change are already in view terms;
            // otherwise the mapped position is compared against this selection's current cursor.
            if (same)
            {
              newCursor = baseCursor;
              oldCursor = (DomPosition) pic.getOldValue();
            }
            else
            {
              newCursor = view.modelToView(baseCursor);
              oldCursor = getCursorLocation();
            }
          }

          // Stored without going through setCursorLocation, so the change is not pushed back to
          // the base model and no feedback loop starts.
          setCursorLocationImpl(newCursor);
        }

        // Compared against the base value, so a mapping that alters the position, or a local
        // change, makes a new property change necessary.
        cursorChanged = !_isEqual(newCursor, baseCursor);

        pic = baseEvent.getDropLocationPropertyChange();

        DomPosition baseDrop = null;

        if (pic != null)
          baseDrop = (DomPosition) pic.getNewValue();

        if (_propagateDrop)
        {
          newDrop = getDropLocation();
          oldDrop = _oldDropLocation;
        }
        else if (pic != null)
        {
          if (baseDrop != null)
          {
            newDrop = view.modelToView(baseDrop);
            oldDrop = getDropLocation();
          }

          setDropLocationImpl(newDrop);
        }

        dropChanged = !_isEqual(newDrop, baseDrop);
      }

      Set nodesAdded = null;
      Set nodesRemoved = null;

      boolean retAdded = false;
      boolean retRemoved = false;

      boolean baseSelCleared = baseEvent.isSelectionCleared();

      // Pending set changes recorded by the listener also force the selection to be rebuilt.
      if (selChanged || baseSelCleared || _selectionsAdded != null
        || _selectionsRemoved != null)
      {
        // If selections are added/removed in the model, then it
        // hasn't bothered to update our state on the ViewSelection.
        // if we apply this routine directly, the state comes out out of
        // date since it keeps its history.
        Set baseSelectionsAdded = baseEvent.getSelectionsAdded();
        Set baseSelectionsRemoved = baseEvent.getSelectionsRemoved();

        nodesAdded = _selectionsAdded;
        nodesRemoved = _selectionsRemoved;

        Set alsoAdd = null;

        if (same)
        {
          if (baseSelectionsAdded != null && !baseSelectionsAdded.isEmpty())
            alsoAdd = baseSelectionsAdded;
        }
        else
        {
          if (nodesAdded == null)
          {
            nodesAdded =
              view.modelNodeSetToViewNodeSet(baseSelectionsAdded, null);
          }

          if (nodesRemoved == null)
          {
            // If the selection was cleared or the document was replaced,
            // the removals may be incomplete, so send editors the entire
            // set of what had been selected rather than the "delta" of
            // what was removed.
            if (baseSelCleared
              || baseEvent.getDomDocumentPropertyChange() != null)
            {
              // Copied so later rebuilding of the selected-node storage does not change the set
              // reported as removed.
              nodesRemoved = new HashSet<>(getSelectedNodeSet());
            }
            else
            {
              nodesRemoved =
                view.modelNodeSetToViewNodeSet(baseSelectionsRemoved, null);
            }
          }

          // Identity tests: true when the sets were mapped or taken from local edits and therefore
          // differ from what the base event reports.
          retAdded = baseSelectionsAdded != nodesAdded;
          retRemoved = baseSelectionsRemoved != nodesRemoved;
        }

        // The stored selection is rebuilt from the base model whenever a local delta is incomplete
        // or the event is the view's own, so history kept in the storage cannot go stale.
        if (alsoAdd != null || _selectionsAdded == null
          || _selectionsRemoved == null)
        {
          Set nodes = getSelectedNodeStorage();
          nodes.clear();

          view.modelNodeIteratorToViewNodeSet(
            view.getBaseModel().getSelection().getSelectedNodes(), nodes);
        }

        if (alsoAdd != null)
        {
          Set nodes = getSelectedNodeStorage();
          // nodes added on the view itself go on top of the base selection
          nodes.addAll(alsoAdd);
        }
      }

      if (cursorChanged || dropChanged || retAdded || retRemoved)
      {
        Map changes = baseEvent.getPropertyChanges();
        if (cursorChanged || dropChanged)
        {
          // Copied because the base event's map must stay unchanged for other listeners.
          changes = new HashMap<>(changes);
          if (cursorChanged)
          {
            String cursorLocation = "cursorLocation";
            PropertyChange pic =
              PropertyChange.getPropertyChange(cursorLocation,
                oldCursor,
                newCursor);
            // Removing the entry when no change results keeps a stale base cursor change from
            // reaching editors.
            if (pic != null)
              changes.put(cursorLocation, pic);
            else
              changes.remove(cursorLocation);
          }

          if (dropChanged)
          {
            String dropLocation = "dropLocation";
            PropertyChange pic =
              PropertyChange.getPropertyChange(dropLocation,
                oldDrop,
                newDrop);
            if (pic != null)
              changes.put(dropLocation, pic);
            else
              changes.remove(dropLocation);
          }
        }

        XmlModelEvent newEvent =
          new XmlModelEvent(view, null, 0, changes, nodesAdded, nodesRemoved,
                            null, null);
        // For the view's own event the extra changes are merged into a mutable copy rather than
        // replacing it, keeping its other content.
        if (!same)
          retEvent = newEvent;
        else
        {
          retEvent = retEvent.getMutableEvent();
          retEvent.addModelEvent(newEvent);
        }
      }

      // Pending state is reset only after a pass, so each local change is reported exactly once.
      _selectionsAdded = null;
      _selectionsRemoved = null;

      _oldCursorLocation = null;
      _propagateCursor = false;

      _oldDropLocation = null;
      _propagateDrop = false;

      _propagatingToModel = false;
    }

    return retEvent;
  }


  // ----------------------------------------------
  // Overridden methods to promulgate to base model
  // ----------------------------------------------

  public DomPosition setCursorLocation(DomPosition dom)
  {
    DomPosition ret = super.setCursorLocation(dom);

    // this will end up going to the model selection, but will shortly
    // hit the updateSelection() method, in this class, also.
    XmlView view = getView();
    Selection baseSel = view.getBaseModel().getSelection();
    // The base model receives the position actually stored here, mapped into model terms, so both
    // selections agree.
    dom = view.viewToModel(ret);
    baseSel.setCursorLocation(dom);

    return ret;
  }

  public DomPosition setDropLocation(DomPosition dom)
  {
    DomPosition ret = super.setDropLocation(dom);

    // this will end up going to the model selection, but will shortly
    // hit the updateSelection() method, in this class, also.
    XmlView view = getView();
    Selection baseSel = view.getBaseModel().getSelection();
    dom = view.viewToModel(ret);
    baseSel.setDropLocation(dom);

    return ret;
  }

  public boolean clear()
  {
    // The base model is cleared first; its event then resets this view through updateSelection.
    getModel().getBaseModel().getSelection().clear();
    return super.clear();
  }

  protected boolean removeImpl(Node viewNode)
  {
    XmlView view = getView();
    Node node = view.viewToModel(viewNode);
    // View nodes with no model counterpart are changed only in this selection.
    if (node != null)
      removeNodeDirectly(view.getBaseModel().getSelection(), node);

    return removeNodeDirectly(this, viewNode);
  }

  protected boolean addImpl(Node viewNode)
  {
    XmlView view = getView();
    Node modelNode = view.viewToModel(viewNode);
    if (modelNode != null)
      addNodeDirectly(view.getBaseModel().getSelection(), modelNode);

    return addNodeDirectly(this, viewNode);
  }

  private static boolean _isEqual(Object a, Object b)
  {
    // Null-tolerant equality: two nulls are equal, a null and a position are not.
    return a == b || (a != null && a.equals(b));
  }

  // instance variables

  private transient Set _selectionsAdded;
  private transient Set _selectionsRemoved;

  private transient DomPosition _oldCursorLocation;
  private transient boolean _propagateCursor;

  private transient DomPosition _oldDropLocation;
  private transient boolean _propagateDrop;

  private transient boolean _propagatingToModel;

  private class SelectionChangeListener
    implements PropertyChangeListener, SetChangeListener
  {
    /**
     * Only records what changed; the actual propagation happens on the next updateSelection call.
     */
    public void propertyChange(PropertyChangeEvent pce)
    {
      String prop = pce.getPropertyName();
      if ("dropLocation".equals(prop))
      {
        _oldDropLocation = (DomPosition) pce.getOldValue();
        _propagateDrop = true;
        _propagatingToModel = true;
      }
      else if ("cursorLocation".equals(prop))
      {
        _oldCursorLocation = (DomPosition) pce.getOldValue();
        _propagateCursor = true;
        _propagatingToModel = true;
      }
    }

    public void setChanged(SetChangeEvent sce)
    {
      // Later set events before the next update overwrite these, so only the most recent delta is
      // kept.
      _selectionsAdded = sce.getAddedObjects();
      _selectionsRemoved = sce.getRemovedObjects();
      _propagatingToModel = true;
    }

  }

}
