package oracle.bali.xml.model.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.Action;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.event.XmlModelAdapter;

// Keeps actions by their action command.  Actions that follow the active
// view are moved to the new active view whenever the XmlContext reports
// a change, and model events from the active view are delivered to their
// model listeners.
public class ActionManager {

  /**
   * The context keeps a reference to the listener for this manager's lifetime; nothing here
   * removes it, so a manager stays registered with its context.
   */
  public ActionManager(
    XmlContext context
  ) {
    initFields();
    if (context == null)
      throw new IllegalArgumentException("No context specified");

    _context = context;

    _listener = new Listener();

    context.addPropertyChangeListener(_listener);
  }

  public Action getAction(
    String name
  ) {
    return (Action)_actions.get(name);
  }

  public void manageAction(
    Action action
  ) {
    if (action == null)
      throw new IllegalArgumentException("No managing null actions");

    // Actions are keyed by their command; managing a second action with the same command replaces
    // the first in the map, though both stay in the view and listener lists.
    String name = (String)action.getValue(Action.ACTION_COMMAND_KEY);

    if (name == null)
      throw new IllegalArgumentException("No command on action:" + action);

    // Listeners and setModel calls can re-enter manageAction during a traversal; deferring the add
    // avoids modifying the lists being iterated, which would throw
    // ConcurrentModificationException.
    if (_isTraversingActions) {
      // Somebody requested we add an Action while we are walking the
      // list of managed actions.
      // Defer the add until later, so that it doesn't suddenly appear
      // in our current traversal.
      _pendingAddList.add(action);
    }
    else {
      _actions.put(name, action);

      if (action instanceof ModelAction) {
        ModelAction modelAction = (ModelAction)action;

        boolean isActiveViewAction = modelAction.isActiveViewAction();
        XmlModelListener modelListener = modelAction.getModelListener();

        // Active-view actions get the current active view now and are retargeted on each change;
        // their model listener is fed by this manager rather than attached to a model directly.
        if (isActiveViewAction) {
          _activeViewActions.add(modelAction);
          modelAction.setModel(_context.getActiveView());

          if (modelListener != null)
            _modelListeners.add(modelListener);
        }
        else if (modelListener != null) {
          // A non-tracking action with no model yet gets no listener at all, and none is attached
          // if setModel is called later.
          AbstractModel model = modelAction.getModel();

          if (model != null)
            model.addModelListener(modelListener);
        }
      }
    }
  }

  /**
   * Forwards an event from the active view to every listener of an active-view action, in
   * registration order; null listeners are skipped.
   */
  private void _deliverModelEvents(
    XmlModelEvent event,
    boolean isInvalidate // else modelChanged
    ) {
    _isTraversingActions = true;

    Iterator iter = _modelListeners.iterator();

    while (iter.hasNext()) {
      XmlModelListener currListener = (XmlModelListener)iter.next();

      if (currListener != null) {
        if (isInvalidate)
          currListener.invalidate(event);
        else
          currListener.modelChanged(event);
      }
    }

    // If a listener throws, the flag stays set and later manageAction calls keep queuing until the
    // next traversal completes.
    _isTraversingActions = false;

    _addPendingActions();
  }

  /**
   * Retargets every active-view action to the new active view, which may be null when no view is
   * active.
   */
  private void _updateViewTrackingActions(
    AbstractModel newModel
    ) {
    _isTraversingActions = true;

    Iterator iter = _activeViewActions.iterator();

    while (iter.hasNext()) {
      ModelAction currAction = (ModelAction)iter.next();

      assert currAction.isActiveViewAction();

      currAction.setModel(newModel);
    }

    _isTraversingActions = false;

    _addPendingActions();
  }

  // Here's where pending Actions for manageAction() are delivered.
  private void _addPendingActions(
    ) {
    // manageAction is called with the flag cleared, so each pending action is added directly and
    // the list is not grown while being iterated.
    if (!_pendingAddList.isEmpty()) {
      Iterator iter = _pendingAddList.iterator();

      while (iter.hasNext())
        manageAction((Action)iter.next());

      // Don't need to keep these anymore...
      _pendingAddList.clear();
    }
  }

  private void initFields() {
    _actions = new LinkedHashMap(17);
    _pendingAddList = new LinkedList();
    _activeViewActions = new LinkedList();
    _modelListeners = new LinkedList();
  }

  private transient boolean _isTraversingActions;

  private LinkedHashMap /*<String,Action>*/  _actions;

  private LinkedList /*<Action>*/  _pendingAddList;
  private LinkedList /*<ModelAction>*/  _activeViewActions;
  private LinkedList /*<XmlModelListener>*/  _modelListeners;

  private final XmlContext _context;

  // strongly held
  private final transient Listener _listener;

  private class Listener
    extends XmlModelAdapter
    implements PropertyChangeListener {

    public void propertyChange(
      PropertyChangeEvent pce
    ) {
      String property = pce.getPropertyName();

      // The manager's own listener follows the active view so that only that view's events reach
      // _deliverModelEvents.
      if ("XmlContext.ACTIVE_VIEW".equals(property)) {
        // move our model listener to the new active view
        AbstractModel oldModel = (AbstractModel)pce.getOldValue();
        AbstractModel newModel = (AbstractModel)pce.getNewValue();

        if (oldModel != null)
          oldModel.removeModelListener(_listener);

        if (newModel != null)
          newModel.addModelListener(_listener);

        // then retarget the actions tracking the active view
        _updateViewTrackingActions(
          newModel);
      }
    }

    public void listenerAttached(
      XmlModelEvent e
    ) {
      // Deliberate noop
    }

    public void invalidate(
      XmlModelEvent e
    ) {
      _deliverModelEvents(e, true/*invalidate*/);
    }

    public void modelChanged(
      XmlModelEvent e
    ) {
      _deliverModelEvents(e, false/*modelChanged*/);
    }

    public void listenerDetached(
      XmlModelEvent e
    ) {
      // Deliberate noop
    }
  }
}
