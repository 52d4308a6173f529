package oracle.bali.xml.model.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.share.BaseAction;

/**
 * Implementation of ModelAction that provides the necessary
 * tracking of an AbstractModel's state (readOnly property) and manages
 * when the enabled/disable state of the action should be recalculated.
 */
public class BaseModelAction
  extends BaseAction
  implements ModelAction {

  public BaseModelAction(
    String mnemonicAndDisplayName,
    KeyStroke accelerator,
    String actionCommand,
    boolean needsModelListener,
    boolean needsContextListener) {

    super(
      StringUtils.stripMnemonic(mnemonicAndDisplayName),
      StringUtils.getMnemonicKeyCode(mnemonicAndDisplayName),
      accelerator,
      actionCommand,
      null/*No menu icon*/);

    // When both listeners are requested, one Listener instance serves both roles.
    if (!(needsModelListener || needsContextListener)) {
      _modelListener = null;
      _contextListener = null;
    }
    else {
      Listener listener = new Listener();

      _modelListener = (needsModelListener) ? listener : null;
      _contextListener = (needsContextListener) ? listener : null;
    }
  }

  public boolean isActiveViewAction() {
    return false;
  }

  /**
   * Setting the same model again does nothing, so enabled state is recomputed only on an actual
   * change.
   */
  final public void setModel(
    AbstractModel model
  ) {
    if (model != _model) {
      if (_contextListener != null) {

        XmlContext oldContext = (_model != null)
          ? _model.getContext() : null;

        XmlContext newContext = (model != null)
          ? model.getContext() : null;

        // Two models sharing a context leave the context listener in place instead of removing and
        // re-adding it.
        if (oldContext != newContext) {
          if (oldContext != null)
            oldContext.removePropertyChangeListener(_contextListener);

          if (newContext != null)
            newContext.addPropertyChangeListener(_contextListener);
        }
      }

      _model = model;

      _updateEnabled();
    }
  }

  final public oracle.bali.xml.model.AbstractModel getModel() {
    return _model;
  }

  public XmlModelListener getModelListener() {
    return _modelListener;
  }

  /**
   * Without a model the action is disabled; actions not marked as mutating are enabled regardless
   * of read-only state.
   */
  protected boolean isEnabledImpl() {
    AbstractModel model = getModel();

    if (model == null)
      return false;

    if (!_mutatesModel())
      return true;

    // Read lock is held so isReadOnly is read consistently with concurrent writers.
    model.acquireReadLock();
    try {
      return !model.isReadOnly();
    }
    finally {
      model.releaseReadLock();
    }
  }

  // Default is to always update the enabled state
  protected boolean needToUpdateEnabled(
    XmlModelEvent e
  ) {
    return true;
  }

  // Default is to always update the enabled state
  protected boolean needToUpdateEnabled(
    PropertyChangeEvent context
  ) {
    return true;
  }

  final protected boolean needsToRespondToReadOnlyChange(
    XmlModelEvent e
  ) {
    return (_mutatesModel() && (e.getPropertyChange("readOnly") != null));
  }

  private boolean _mutatesModel() {
    return Boolean.TRUE.equals(getValue("XmlContext.MUTATES_MODEL"));
  }

  /**
   * The waiting thread is a minimum-priority daemon so it never keeps the JVM alive; an interrupt
   * just ends the wait early.
   */
  final protected void scheduleRecalculateEnabled(
    final int waitMs
  ) {
    if (waitMs <= 0)
      throw new IllegalArgumentException("non-positive wait ms");

    Runnable r = new Runnable() {
        public void run() {
          try {
            Thread.sleep(waitMs);
          }
          catch (InterruptedException e) {
          }

          // now we've waited, recalculate if nobody has done so meanwhile
          if (_recalcEnabled)
            _updateEnabled();
        }
      };

    // Set before the thread starts; any recomputation in the meantime clears it and the thread
    // then skips its own.
    _recalcEnabled = true;
    Thread t = new Thread(r, "recalc thread for " + getClass());
    t.setPriority(Thread.MIN_PRIORITY);
    t.setDaemon(true);
    t.start();
  }

  private void _updateEnabled(
    ) {
    // Clears a pending recalculation once the state has been recomputed.
    AbstractModel model = getModel();

    // The lock is taken here too, so isEnabledImpl's own acquire is nested and must be reentrant.
    if (model != null)
      model.acquireReadLock();
    try {
      boolean isEnabled = isEnabledImpl();

      setEnabled(isEnabled);
      if (_LOGGER.isLoggable(Level.FINE))
        _LOGGER.log(Level.FINE, "setEnabled on {0} to {1}, model={2}",
          new Object[] {this, isEnabled, model});
    }
    finally {
      if (model != null)
        model.releaseReadLock();
    }

    if (_recalcEnabled) {
      _recalcEnabled = false;
    }
  }

  private AbstractModel _model;

  // we use the same listener object for both in practice,
  // just make copies of our reference so called implementation
  // is more readable.
  private final transient XmlModelListener _modelListener;

  // listens on the model's XmlContext if requested
  private final transient PropertyChangeListener _contextListener;

  /**
   * Volatile because the delayed thread reads it while listener threads write it.
   */
  private volatile boolean _recalcEnabled;

  private class Listener
    extends XmlModelAdapter
    implements PropertyChangeListener {
    public void listenerAttached(
      XmlModelEvent e
    ) {
      _updateEnabled();
    }

    public void modelChanged(
      XmlModelEvent e
    ) {
      // A pending recalculation from a transaction is carried out on the next change, whatever
      // needToUpdateEnabled says.
      if (_recalcEnabled) {
        _updateEnabled();
      }
      else if (needToUpdateEnabled(e)) {
        _updateEnabled();
      }
    }

    public void listenerDetached(
      XmlModelEvent e
    ) {
      _updateEnabled();
    }

    public void propertyChange(
      PropertyChangeEvent e
    ) {
      if (needToUpdateEnabled(e)) {
        // while in a transaction, only mark the state for recalculation;
        // the next modelChanged() performs it
        if (getModel().getBaseModel().isInTransaction())
          _recalcEnabled = true;
        else
          _updateEnabled();
      }
    }
  }

  private static final Logger _LOGGER =
    Logger.getLogger(oracle.bali.xml.model.action.BaseModelAction.class.getName());
}
