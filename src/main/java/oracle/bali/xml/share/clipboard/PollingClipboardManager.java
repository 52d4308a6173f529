package oracle.bali.xml.share.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.logging.Level;

import oracle.javatools.datatransfer.ExtendedTransferable;

/**
 * An AWTClipboardManager that detects clipboard changes by polling.
 */
class PollingClipboardManager
  extends AWTClipboardManager
{
  // overrides ClipboardManager
  public synchronized Transferable getContents()
  {
    // We trust our cached contents only while polling or while we own the clipboard
    Transferable contents = (_isInPollingState() || _ownsClipboard) ? _cached() : null;
    // A hit skips the system clipboard entirely, so between polls this can return contents as old
    // as the poll interval.
    if (contents == null)
    {
      long before = System.currentTimeMillis();
      contents = _getContentsDirectly();
      long after = System.currentTimeMillis();
      if (getLogger().isLoggable(Level.FINE))
        getLogger().log(Level.FINE, "Foreground clipboard poll in {0} ms",
                        new Long(after - before));
      // A foreground fetch also refreshes the cache and may notify listeners.
      _updateCachedContents(contents);
    }

    return contents;
  }

  // overrides ClipboardManager
  public void setContents(Transferable newContents)
    throws IllegalStateException
  {
    // Called outside the lock so a slow system clipboard does not block other callers; registering
    // the owner lets lostOwnership end the pause in polling.
    _clipboard.setContents(newContents, _owner);

    getLogger().log(Level.FINE, "Set clipboard contents to {0}", newContents);

    synchronized (this)
    {
      // Owning the clipboard stops polling, since our own contents are already cached.
      _setClipboardOwnership(true);
      _updateCachedContents(newContents);
    }
  }

  // extends ClipboardManager
  protected synchronized void areFlavorListenersAttachedChanged()
  {
    super.areFlavorListenersAttachedChanged();
    _potentiallySwitchState();
  }

  // extends ClipboardManager
  protected synchronized void applicationActiveChanged()
  {
    super.applicationActiveChanged();
    _potentiallySwitchState();
  }

  PollingClipboardManager()
  {
    _state = _INITIAL_STATE;
    _ownsClipboard = false;
    _cachedContentsRef = null;

    _clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    _owner = new Owner();
  }

  /**
   * Should we be polling at the moment?  We should be unless we are profoundly
   * inactive in this regard.
   */
  private synchronized boolean _shouldBePolling()
  {
    // Yes, we should be polling if we are not currently being blocked on
    // because we are currently claiming ownership of the clipboard, if our
    // application is remotely visible or able to become so, and if someone
    // cares about clipboard events.
    // NOTE: The isActive call is done with a lock held here; this *should*
    // usually be fast since it should roll up eventually to a field in Swing
    return !_ownsClipboard && isApplicationActive() && areFlavorListenersAttached();
  }

  private synchronized void _potentiallySwitchState()
  {
    // INITIAL only ever moves to POLLING; after that the state toggles between POLLING and
    // DISABLED, so one poll thread is ever started.
    boolean shouldPoll = _shouldBePolling();
    if (shouldPoll)
    {
      if (_state == _INITIAL_STATE)
        _transitionInitialToPolling();
      else if (_state == _DISABLED_STATE)
        _transitionDisabledToPolling();
    }
    else
    {
      if (_state == _POLLING_STATE)
        _transitionPollingToDisabled();
    }
  }

  private synchronized void _setClipboardOwnership(boolean newVal)
  {
    // Repeated calls with the same value do nothing, avoiding needless state checks.
    if (newVal != _ownsClipboard)
    {
      _ownsClipboard = newVal;
      _potentiallySwitchState();
    }
  }

  private synchronized void _transitionInitialToPolling()
  {
    assert _state == _INITIAL_STATE;
    _state = _POLLING_STATE;
    getLogger().fine("Transitioning from initial to polling");

    // The thread is never stopped; disabling only makes it skip polls while it keeps sleeping.
    Thread pollThread = new Thread(new Poller());
    // NB: Maybe this is not a good idea for subclassers
    pollThread.setName(getClass().getName());
    // Daemon so the idle poller never keeps the JVM alive.
    pollThread.setDaemon(true);
    pollThread.setPriority(Thread.MIN_PRIORITY);
    pollThread.start();
    getLogger().fine("Polling thread started");
  }

  private synchronized void _transitionPollingToDisabled()
  {
    assert _state == _POLLING_STATE;
    _state = _DISABLED_STATE;
    getLogger().fine("Transitioning from polling to disabled");
  }

  private synchronized void _transitionDisabledToPolling()
  {
    assert _state == _DISABLED_STATE;
    _state = _POLLING_STATE;
    getLogger().fine("Transitioning from disabled to polling");
  }

  /**
   * Fetches the contents of the clipboard.
   */
  private Transferable _getContentsDirectly()
  {
    try
    {
      // A null result is treated as empty, and any failure below gives UNKNOWN_CONTENTS instead of
      // throwing.
      Transferable contents = _clipboard.getContents(this);
      if (contents == null)
        contents = ClipboardManager.EMPTY_CONTENTS;
      getLogger().log(Level.FINER, "Fetched clipboard contents: {0}", contents);

      // Note: do as much as possible while clipboard is locked
      //, and in particular don't do any lazy clipboard fetches
      ExtendedTransferable extended = ExtendedTransferable.getExtendedTransferable(contents);
      // The extended form is taken while the clipboard is read so no lazy fetch runs against it
      // later.
      if (extended != null)
        contents = extended;
      return contents;
    }
    catch (IllegalStateException e)
    {
      // clipboard unavailable; report unknown contents
      getLogger().log(Level.FINE, "Got IllegalStateException fetching clipboard contents!", e);
    }
    catch (ThreadDeath td)
    {
       // should propagate
       throw td;
    }
    catch (Throwable t)
    {
      // should not happen / but should not propagate
      getLogger().log(Level.FINE, "Got unexpected exception fetching clipboard contents!", t);
    }
    // Reached only after a caught failure; callers cannot tell a busy clipboard from real contents
    // except by this marker.
    return ClipboardManager.UNKNOWN_CONTENTS;
  }

  /**
   * Updates the clipboard cache with new contents, notifying flavor listeners
   * of attendant changes as appropriate.  The passed-in Transferable may be
   * null and, if so, it will be interpreted as empty contents.
   */
  private synchronized void _updateCachedContents(Transferable newContents)
  {
    if (newContents == null)
      newContents = ClipboardManager.EMPTY_CONTENTS;

    Transferable cached = _cached();
    // Identity comparison: a new object with equal flavors replaces the cache but does not notify.
    if (newContents != cached)
    {
      Transferable oldContents = cached;
      _cachedContentsRef = new SoftReference<Transferable>(newContents);

      // A cleared soft reference counts as a change, so listeners may be notified even when the
      // flavors are the same.
      if (oldContents == null ||
          areDifferent(oldContents.getTransferDataFlavors(),
                       newContents.getTransferDataFlavors()))
      {
        // notify listeners of change
        notifyFlavorListeners();
      }
    }
  }

  /** True iff we are polling at the moment. */
  private synchronized boolean _isInPollingState()
  {
    return _state == _POLLING_STATE;
  }

  /** Gets the most recent contents of the cache without fetching them. */
  private synchronized Transferable _cached()
  {
    return (_cachedContentsRef == null) ?
             null :
             (Transferable)_cachedContentsRef.get();
  }

  /** The loop that actually does the polling. */
  private class Poller
    implements Runnable
  {
    public void run()
    {
      // We should have left the initial state by the time this runs.
      synchronized (PollingClipboardManager.this)
      {
        // The thread is started only after the state left INITIAL under the same lock, so this
        // holds.
        assert (_state != _INITIAL_STATE);
      }

      while (true)
      {
        // Don't perform an operation unless we are in the polling state
        if (_isInPollingState())
        {
          long before = System.currentTimeMillis();
          Transferable contents = _getContentsDirectly();
          long after = System.currentTimeMillis();
          // Wall-clock difference; a clock jump can make it negative or large and skews the
          // backoff.
          long delta = after - before;

          if (getLogger().isLoggable(Level.FINER))
            getLogger().log(Level.FINER, "Background clipboard poll in {0} ms",
                            new Long(delta));

          // Update the cache
          _updateCachedContents(contents);

          // If this was short, reset the time between polls to the minimum
          if (delta < _FAST_POLL_THRESHOLD)
          {
            if (_msUntilNextPoll != _MIN_MS_BETWEEN_CLIPBOARD_POLLS)
            {
              getLogger().finer("Clipboard poll time reset to minimum");
              _msUntilNextPoll = _MIN_MS_BETWEEN_CLIPBOARD_POLLS;
            }
          }
          else
          {
            // Back off in proportion to how long the poll took, starting
            // from _MIN_MS_BETWEEN_CLIPBOARD_POLLS
            _msUntilNextPoll = _MIN_MS_BETWEEN_CLIPBOARD_POLLS + (5 * delta);

            if (getLogger().isLoggable(Level.FINER))
              getLogger().log(Level.FINER, "Clipboard poll time set to {0} ms",
                              new Long(_msUntilNextPoll));
          }
        }

        try
        {
          // The sleep runs even while disabled, so re-enabling takes effect within one interval.
          Thread.sleep(_msUntilNextPoll);
        }
        catch (InterruptedException e)
        {
          // No good reason
        }
      }
    }

    private long _msUntilNextPoll = _MIN_MS_BETWEEN_CLIPBOARD_POLLS;
  }

  /** Tracks when we lose ownership of the clipboard. */
  private class Owner
    implements ClipboardOwner
  {
    // implements ClipboardOwner
    public void lostOwnership(Clipboard clipboard,
                              Transferable contents)
    {
      // Now, we can go back in the dark
      _setClipboardOwnership(false);
    }
  }

  // This state machine has been ordered so that ordinal comparison has an
  // obvious meaning.
  /** Polling state; we are still watching for clipboard changes */
  private static final int _POLLING_STATE = 1;
  /** Disabled state; we stopped and are no longer listening. */
  private static final int _DISABLED_STATE = 2;
  /** Initial state; this is just here so that the state needs to be something. */
  private static final int _INITIAL_STATE = 0;
  /** Current state */
  private int _state;

  /** Owner object, kept for a hard reference, simplicity */
  private Owner _owner;
  /** True iff the clipboard is currently owned by us */
  private boolean _ownsClipboard;

  /** No more frequently than this many milliseconds, we'll plug into the
      clipboard and get its contents. */
  private static final long _MIN_MS_BETWEEN_CLIPBOARD_POLLS = 1000L;

  /** The system clipboard that we've cached. */
  private Clipboard _clipboard;

  /**
   * The most recently seen clipboard contents, held by a SoftReference.
   */
  private Reference _cachedContentsRef;

  /**
    * Fast operation threshold for the poll operation; if a poll takes less
    * than this many milliseconds, we will reset the polling interval to the
    * minimum.
  */
  private static final long _FAST_POLL_THRESHOLD = 100;
}
