package oracle.bali.xml.model.datatransfer;

import java.awt.datatransfer.Transferable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.share.clipboard.ClipboardManager;

/**
 * Wraps a base ClipboardManager. It returns the base contents augmented through
 * XmlTransferUtils.performAugmentation and caches the last result.
 */
public class AugmentingClipboardManager extends ClipboardManager
{
  /**
   * @param context context used for the augmentation
   * @param base the clipboard whose contents are augmented
   */
  public AugmentingClipboardManager(XmlContext context,
                                    ClipboardManager base)
  {
    _initFields();

    _context = context;
    _base = base;
  }

  /**
   * Gets/augments clipboard contents.
   * <p>
   * If the base clipboard's contents have not changed, then the most
   * recently returned augmented value is returned again (and not reaugmented).
   */
  @Override
  public synchronized Transferable getContents()
  {
    Transferable base = _base.getContents();
    // if the base clipboard contents haven't changed since the last
    // getContents(), then reuse the old augmented value.
    Transferable oldBase = (Transferable) _deref(_lastFromBaseRef);
    Transferable oldAugmented = (Transferable) _deref(_lastAugmentedRef);
    // A cache hit depends on the identity of the base contents. Both are held softly, so after
    // either is reclaimed the next call augments again.
    if (base == oldBase && oldAugmented != null)
    {
      return oldAugmented;
    } else
    {
      Transferable augmented = XmlTransferUtils.performAugmentation(base,
                                                                    _context);
      _lastFromBaseRef = new SoftReference(base);
      _lastAugmentedRef = new SoftReference(augmented);
      return augmented;
    }
  }

  @Override
  public synchronized void setContents(Transferable transferable)
                                        throws IllegalStateException
  {
    // if transferable is the last base contents, the cached augmentation
    // stays valid; otherwise drop it.
    if (transferable != _deref(_lastFromBaseRef))
    {
      _lastFromBaseRef = null;
      _lastAugmentedRef = null;
    }

    // While the flag is set, the base's own change event is not forwarded, so listeners are
    // notified exactly once below. If the base throws, they are not notified at all.
    _inSetContents = true;
    try
    {
      _base.setContents(transferable);
    } finally
    {
      _inSetContents = false;
    }

    notifyFlavorListeners();
  }

  private Object _deref(Reference ref)
  {
    return ref == null ? null : ref.get();
  }

  @Override
  protected synchronized void areFlavorListenersAttachedChanged()
  {
    super.areFlavorListenersAttachedChanged();

    // The base listener is attached only while this manager has listeners of its own, so otherwise
    // the base holds no reference to it.
    if (areFlavorListenersAttached())
      _base.addFlavorListener(_baseListener);
    else
      _base.removeFlavorListener(_baseListener);
  }

  private void _initFields()
  {
    _lastFromBaseRef = null;
    _lastAugmentedRef = null;
    _inSetContents = false;
    _baseListener = new BaseListener();
  }

  private class BaseListener implements ChangeListener
  {
    public void stateChanged(ChangeEvent e)
    {
      if (!_inSetContents) notifyFlavorListeners();
    }
  }
   
  private BaseListener _baseListener;
  private Reference _lastFromBaseRef;
  private Reference _lastAugmentedRef;
  private final ClipboardManager _base;
  private final XmlContext _context;
  /**
   * The flag is volatile because BaseListener reads it outside the synchronized methods.
   */
  private transient volatile boolean _inSetContents;
}
