package oracle.bali.xml.share.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.javatools.logging.LogUtils;

/**
 * Class which manages the system clipboard.  This abstract class
 * supports the mapping to the clipboard of various implementations,
 * and cleans up out-of-date listeners as it detects them.
 */
public abstract class ClipboardManager
{
  /**
   * Shared placeholder contents. fixNullFlavorArray returns EMPTY_CONTENTS's flavors in place of a
   * null array.
   */
  public static final Transferable EMPTY_CONTENTS = new NullTransferable("empty");
  public static final Transferable UNKNOWN_CONTENTS = new NullTransferable("unknown");


  /**
   * Changes the contents of this clipboard.
   */
  public abstract void setContents(Transferable contents)
    throws IllegalStateException;

  /**
   * Returns the current contents of this clipboard.
   */
  public abstract Transferable getContents();

  /**
   * getContents() must not return null. A null flavor array is replaced by the empty contents'
   * flavors.
   */
  public DataFlavor[] getAvailableDataFlavors()
  { return(fixNullFlavorArray(getContents().getTransferDataFlavors())); }

  public boolean isDataFlavorAvailable(DataFlavor flavor)
  {
    return(getContents().isDataFlavorSupported(flavor));
  }
  public Object getData(DataFlavor flavor)
    throws IOException, UnsupportedFlavorException
  {
    return(getContents().getTransferData(flavor));
  }

  public final void addFlavorListener(ChangeListener listener)
  {
    // The empty state is read before locking, and the attach callback runs outside the lock. Only
    // the change from no listeners to some fires the callback.
    boolean wasEmpty = !(areFlavorListenersAttached());

    // add listener to set
    synchronized(_listenerRefs)
    {
      // Lookup is by identity. A duplicate is logged and not added, so each listener is held at
      // most once.
      Iterator toAddItor = _findListener(listener);

      if(toAddItor != null)
      {
        getLogger().log(Level.SEVERE, "Tried to add listener that was already attached: {0}", listener);
      }
      else
      {
        // Only a weak reference is kept, so callers must hold their listener strongly. Registering
        // with _queue lets a collected listener be purged later.
        Reference ref = new WeakReference<ChangeListener>(listener, _queue);

        if(getLogger().isLoggable(Level.FINE))
        {
          getLogger().log(Level.FINE, "Adding listener {0} via ref {1}", new Object [] { listener, ref});
        }

        _listenerRefs.add(ref);
      }
    }

    if(wasEmpty)
    { areFlavorListenersAttachedChanged(); }
  }

  public final void removeFlavorListener(ChangeListener listener)
  {
    // remove listener from set
    synchronized(_listenerRefs)
    {
      // Cleanup runs even when the listener was not found, so the detach check below sees the
      // purged set.
      Iterator toRemoveItor = _findListener(listener);
      
      if(toRemoveItor == null)
      {
        getLogger().log(Level.SEVERE, "Tried to remove listener that was not attached: {0}", listener);
      }
      else
      {
        if(getLogger().isLoggable(Level.FINE))
        {
          getLogger().log(Level.FINE, "Removing listener {0}; refs set before={1}", new Object [] { listener, _listenerRefs});
        }
        
        // no longer attached
        toRemoveItor.remove();

        if(getLogger().isLoggable(Level.FINE))
        {
          getLogger().log(Level.FINE, "Removed listener {0}; refs set after={1}", new Object [] { listener, _listenerRefs});
        }
      }
      
      // clean up in any case            
      _removeDeadListenerReferences();
    }

    // callback after "unattach"; *after* because implementations will
    // want to check "areFlavorListenersAttached()" to *not* kick off
    // another poll
    if(!(areFlavorListenersAttached()))
    { areFlavorListenersAttachedChanged(); }
  }


  public void setApplicationActive(boolean isActive)
  {
    // The subclass hook runs only on a real change. Setting the same value twice fires it at most
    // once.
    boolean changed = (isActive != _isAppActive);
    
    _isAppActive = isActive;

    if(changed)
    { applicationActiveChanged(); }
  }
  
  public boolean isApplicationActive()
  { return(_isAppActive); }
  

  protected final boolean areFlavorListenersAttached()
  {
    synchronized(_listenerRefs)
    { return(!(_listenerRefs.isEmpty())); }
  }

  protected void areFlavorListenersAttachedChanged()
  {}
  
  protected void applicationActiveChanged()
  {}
  
  
  protected void notifyFlavorListeners()
  {
    if(areFlavorListenersAttached())
    {
      _sLOGGER.fine("notifying flavor listeners!");

      Reference [] refs;

      // clean up and grab a copy
      synchronized(_listenerRefs)
      {
        // Collected listeners are purged before the check, so a set holding only dead references
        // counts as detached. The subclass hook then runs after the lock is released.
        _removeDeadListenerReferences();
          
        if(!(areFlavorListenersAttached()))
        {
          refs = null;
        }
        else
        { refs = (Reference[]) _listenerRefs.toArray(new Reference[_listenerRefs.size()]); }
      }

      if(refs == null)
      { areFlavorListenersAttachedChanged(); }

      // for each listener
      if((refs != null) && (refs.length > 0))
      {
        // Dispatch works on a snapshot outside the lock, so listeners may add or remove listeners
        // while being notified.
        ChangeEvent event = new ChangeEvent(this);

        for(int i=0; i < refs.length; ++i)
        {
          // The referent may have been collected since the snapshot was taken. A null is skipped.
          ChangeListener listener = (ChangeListener) refs[i].get();
            
          if(listener != null)
          {
            // ThreadDeath is rethrown. Any other Throwable is logged, so one failing listener does
            // not stop the rest.
            try
            { listener.stateChanged(event); }
            catch(ThreadDeath td)
            { throw(td); }
            catch(Throwable t)
            { 
              LogUtils.log(getLogger(), Level.SEVERE, "Unexpected exception notifying flavor listener {0}", listener, t);
            }
          }
        }
      }
    }
  }

  protected final Logger getLogger()
  { return(_sLOGGER); }
  
  /**
   * Arrays.equals is order-sensitive. The same flavors in a different order count as different,
   * and two null arrays count as equal.
   */
  protected final static boolean areDifferent(DataFlavor[] a, DataFlavor[] b)
  { return(!(Arrays.equals(a, b))); }

  protected static DataFlavor[] fixNullFlavorArray(DataFlavor[] array)
  {
    if(array == null)
    { return(EMPTY_CONTENTS.getTransferDataFlavors()); }
    
    return(array);
  }
  
  private void _removeDeadListenerReferences()
  {
    // clean up any dead references
    Reference ref;
    int removedCount = 0;
    
    // Both callers hold the _listenerRefs lock. Every polled reference is counted, even one not
    // found in the set.
    while((ref = _queue.poll()) != null)
    {
      // The remove method may fail due to race conditions, but it should
      // be reported!!!
      boolean ok = _listenerRefs.remove(ref);
      
      if(!ok)
      {
        getLogger().log(Level.SEVERE, "Dead reference not found in the set! {0}", ref);
      }
      
      ++removedCount;
    }

    if(getLogger().isLoggable(Level.FINE))
    {
      getLogger().log(Level.FINE, "Cleaned up {0} dead listener references; attached={1}", new Object [] {  new Integer(removedCount), _listenerRefs});
    }
  }
  
  
  /**
   * The caller must hold the _listenerRefs lock. The returned iterator sits on the match, so the
   * caller can remove it directly.
   */
  private Iterator _findListener(ChangeListener listener)
  {
    Iterator itor = _listenerRefs.iterator();
    
    while(itor.hasNext())
    {
      Reference ref = (Reference) itor.next();
      
      if(listener == ref.get())
      { return(itor); }
    }
    return(null);
  }

  private static final Logger _sLOGGER = 
    Logger.getLogger(ClipboardManager.class.getName());

  

  /**
   * Whether the application is active.
   */
  private boolean _isAppActive;
  
  
  /**
   * Insertion order makes notification order follow registration order. References do not override
   * equals, so membership is by identity.
   */
  private Set _listenerRefs;
  private ReferenceQueue _queue;
  
  private void initialize()
  {
    // The application starts active, so the first setApplicationActive(true) fires no callback.
    _isAppActive = true;
    
    // insertion-ordered set of weak listener references
    _listenerRefs = new LinkedHashSet();
    _queue = new ReferenceQueue();
  }

  public ClipboardManager()
  {
    initialize();
  }
}
