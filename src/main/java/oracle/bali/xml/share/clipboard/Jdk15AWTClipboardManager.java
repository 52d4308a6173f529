package oracle.bali.xml.share.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.javatools.datatransfer.TransferUtils;

/**
 * An AWTClipboardManager that listens on the system clipboard for flavor
 * changes.  This class is a singleton because the
 * {@link java.awt.datatransfer.Clipboard} class only returns one
 * instance anyway.
 */
class Jdk15AWTClipboardManager
  extends AWTClipboardManager
  implements FlavorListener
{
  /**
   * Fast path first, then the soft-referenced cache, then a fresh lazy transferable built from the
   * current flavors; the first two never touch the flavor list.
   */
  public Transferable getContents()
  {
    // See if we can just fast out with an ExtendedTransferable
    if (_clipboard.isDataFlavorAvailable(ExtendedTransferable.FLAVOR_EXTENDED_TRANSFERABLE))
    {
      try
      {
        return (Transferable)_clipboard.getData(ExtendedTransferable.FLAVOR_EXTENDED_TRANSFERABLE);
      }
      catch (Exception e)
      {
        // Not sure when this could happen.
        _LOGGER.warning("ExtendedTransferable flavor was available but " +
                        "getData failed; falling back to regular path.");
      }
    }

    // Try to return a cached object to save a proxy hop and the creation
    // of a data flavor.
    synchronized (this)
    {
      // The cache is null until the first get or set, and flavorsChanged resets it to null
      // whenever the clipboard changes from outside; it is trusted only while the listener is
      // attached.
      if (_listenerAttached && _cachedRef != null)
      {
        // A soft reference can be cleared under memory pressure, so a null here only means the
        // cache is gone, not that the clipboard is empty.
        Transferable cachedTrans = _cachedRef.get();
        if (cachedTrans != null)
          return cachedTrans;
      }
    }

    // Okay, there is no hope, we have to get the damned transferable.  We will
    // complete the operation outside of synchronization and then reattain the
    // lock to store the results in a new soft reference.
    Transferable trans = _getContentsImpl();

    // Another thread may have stored a newer value meanwhile; this overwrites it with the result
    // just built.
    synchronized (this)
    {
      _cachedRef = new SoftReference<Transferable>(trans);
    }

    return trans;
  }

  public synchronized void setContents(Transferable newContents)
  {
    _LOGGER.log(Level.FINE, "setContents to {0}", newContents);

    // Store this in our cache for later retrieval; we hold onto this for
    // a while in case it is retrieved soon
    _cachedRef = new SoftReference<Transferable>(newContents);

    // Make the flag to ignore events live while we set the contents
    _inSetContents = true;
    // While the flag is set, flavorsChanged ignores events, so the cache stored above is not
    // thrown away by our own change.
    try
    {
      // The second param is the ClipboardOwner role; no owner is registered.
      _clipboard.setContents(newContents, null);
    }
    finally
    {
      // Cleared in finally so a failing setContents cannot leave events suppressed for good.
      _inSetContents = false;
    }

    // To be nice, realize that we are already up to date.
    notifyFlavorListeners();
  }

  // implements FlavorListener
  public void flavorsChanged(FlavorEvent e)
  {
    // This is read without the lock, so an event from another thread may briefly see the flag of a
    // setContents still running.
    if (!_inSetContents)
    {
      _cachedRef = null;
      notifyFlavorListeners();
    }
  }

  /**
   * Creates the clipboard manager.  You don't construct this directly;
   * this only works as a singleton.
   */
  Jdk15AWTClipboardManager()
  {
    _inSetContents = false;
    _listenerAttached = false;
  }

  // overrides ClipboardManager
  protected void areFlavorListenersAttachedChanged()
  {
    super.areFlavorListenersAttachedChanged();
    _attachOrDetachIfNeeded();
  }

  // overrides ClipboardManager
  protected void applicationActiveChanged()
  {
    super.applicationActiveChanged();
    // Listeners are notified only when the listener was just attached, because contents may have
    // changed while it was detached.
    boolean needFire = _attachOrDetachIfNeeded();
    if (needFire)
      notifyFlavorListeners();
  }

  /**
   * Smartly and synchronously attach or detach the FlavorListener as we
   * probably should be doing at the moment.  Returns a predicted value
   * for whether or not flavor listener firing should be done for the
   * current situation.
   */
  private synchronized boolean _attachOrDetachIfNeeded()
  {
    // Yes, we should be listening if we are alive and if our listeners
    // are listening
    boolean shouldBeAttached = isApplicationActive()
                                 && areFlavorListenersAttached();

    // Only real transitions add or remove the listener, so it is never registered twice or removed
    // when absent.
    if (shouldBeAttached != _listenerAttached)
    {
      if (_LOGGER.isLoggable(Level.FINE))
        _LOGGER.log(Level.FINE, "Clipboard manager attach/detach occuring; " +
                                "attaching={0}", Boolean.valueOf(shouldBeAttached));

      if (shouldBeAttached)
        _clipboard.addFlavorListener(this);
      else
        _clipboard.removeFlavorListener(this);

      _listenerAttached = shouldBeAttached;
      _cachedRef = null;

      // When we attach to the clipboard we ask for a notify, since content
      // may already be present without a flavor change notification for it.
      // Duplicated notifyings are harmless.
      return _listenerAttached;
    }

    // A detach or no change needs no notify, since listeners either do not care or are already up
    // to date.
    return false;
  }

  /**
   * Returns the contents of the clipboard.  Calling this method is not
   * synchronized.  Subclasses are free to cache.
   */
  private Transferable _getContentsImpl()
  {
    // Get the available flavors; if there are none (or null is returned),
    // return the empty object.
    DataFlavor[] flavors = _clipboard.getAvailableDataFlavors();
    // Both null and zero flavors map to the shared empty contents object rather than a
    // transferable with nothing in it.
    if (flavors == null || flavors.length == 0)
    {
      _LOGGER.finer("getContents found no flavors");
      return ClipboardManager.EMPTY_CONTENTS;
    }
    else
    {
      // Okay, we have something in the clipboard.  Build the transferable.
      if (_LOGGER.isLoggable(Level.FINER))
        _LOGGER.log(Level.FINER, "getContents found data; flavors={0}",
                                 Arrays.asList(flavors));

      return new LazyClipboardTransferable(flavors);
    }
  }

  /** Our transferable; all we need to do is be given a list of flavors. */
  private static class LazyClipboardTransferable
    extends ExtendedTransferable
  {
    public LazyClipboardTransferable(DataFlavor[] flavors)
    {
      // The description comes from the first flavor only; the caller guarantees at least one
      // flavor.
      _desc = TransferUtils.inventDescription(flavors[0]);

      // Set up a map of all flavors to a list of the singular TransferDataInfo
      // storing all the stuff right in the clipboard
      Map<DataFlavor, List<TransferDataInfo>> map = new LinkedHashMap<DataFlavor, List<TransferDataInfo>>(flavors.length);
      // Ranks fall in clipboard order starting at 1.0, so the first flavor offered is the most
      // suitable.
      float rank = 1.0f;
      for (DataFlavor f : flavors)
      {
        TransferDataInfo dataInfo = new LazyClipboardTDI(f, rank);
        // The LinkedHashMap keeps clipboard flavor order for getOrderedFlavorIterator; a duplicate
        // flavor keeps its first slot but takes the later rank.
        map.put(f, Collections.singletonList(dataInfo));
        rank = TransferUtils.lowerRank(rank);
      }
      map = Collections.unmodifiableMap(map);
      _flavorToData = map;
    }

    @SuppressWarnings("unchecked")
    public List getDataInfos(DataFlavor flavor)
    {
      List ret = _flavorToData.get(flavor);
      if (ret != null)
        return ret;
      // Unknown flavors yield an empty list rather than null.
      return Collections.EMPTY_LIST;
    }

    public Iterator getOrderedFlavorIterator()
    {
      return _flavorToData.keySet().iterator();
    }

    public String getShortDescription()
    {
      return _desc;
    }

    public String getMediumDescription()
    {
      return getShortDescription();
    }

    protected int getFlavorCount()
    {
      return _flavorToData.size();
    }

    protected boolean isFlavorSupported(DataFlavor flavor)
    {
      return _flavorToData.containsKey(flavor);
    }

    private final Map<DataFlavor, List<TransferDataInfo>> _flavorToData;
    private final String _desc;
  }

  /** Class for clipboard-supplied data. */
  // we use a standalone TransferDataInfo that doesn't cache anything because
  // we are trusting the clipboard to do the caching or copying out for us.
  private static class LazyClipboardTDI
    extends TransferDataInfo
  {
    public LazyClipboardTDI(DataFlavor flavor,
                            float rank)
    {
      _flavor = flavor;
      _rank = rank;
    }

    public DataFlavor getDataFlavor()
    {
      return _flavor;
    }

    /**
     * Each call reads the clipboard again; nothing is cached here, so the data reflects the
     * clipboard at fetch time, not at creation.
     */
    public synchronized Object getData(FetchMode mode,
                                       boolean asReference)
    {
      // Only STANDARD fetches touch the clipboard; every other mode returns null.
      if (mode == FetchMode.STANDARD)
      {
        try
        {
          // Any failure, including a flavor that has since vanished, becomes null instead of an
          // exception.
          return _clipboard.getData(_flavor);
        }
        catch (Exception e)
        {
          // Ignored; no data is returned.
        }
      }
      return null;
    }

    public float getSuitabilityRank()
    {
      return _rank;
    }

    private final DataFlavor _flavor;
    private final float _rank;
  }

  /** The clipboard that this class listens on. */
  private static final Clipboard _clipboard =
                               Toolkit.getDefaultToolkit().getSystemClipboard();
  /**
   * If true, indicates that setContents is currently being called, and we
   * should not fire FlavorEvents normally generated by this. */
  private boolean _inSetContents;
  /** True iff we are sitting on attached to the clipboard; this ought to
      match isApplicationActive() && areFlavorListenersAttached(),
      except transiently in a race situation */
  private boolean _listenerAttached;
  /** Cached contents; we set this ourselves any time we know we have set
      the clipboard. */
  private Reference<Transferable> _cachedRef;
  /** Logger for this class */
  private static final Logger _LOGGER =
                               Logger.getLogger(Jdk15AWTClipboardManager.class.getName());
}
