/*
 * Wraps a W3C Document in a model with read/write locking, nested transactions and undo/redo edit
 * delivery. Subclasses supply the raw lock primitives, the document and the doctype edits. The
 * public lock methods add a reparse step through needsReparse and refreshModel on top of those
 * primitives. DOM mutation events reach the current transaction through one listener registered
 * for four mutation event types. Transactions form a chain from a root transaction:
 * startTransaction takes the write lock, and commitTransaction or rollbackTransaction releases it,
 * so each start needs exactly one matching end. Read-only status changes are delivered at once on
 * a new thread when no transaction is open, or held back until the outermost transaction ends.
 */
package oracle.bali.xml.dom.base;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomModelContext;
import oracle.bali.xml.dom.DomModelListener;
import oracle.bali.xml.dom.DomMutationListener;
import oracle.bali.xml.dom.XmlDeclarationInfo;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.DomChangesUndoableEdit;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.tracking.TrackingEventHandler;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.share.SafeListenerManager;
import oracle.javatools.buffer.ReadWriteLock;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

//-----------------------------------------------------------------------------------------
/**
 * Base implementation of DomModel.
 */
public abstract class BaseDomModel extends DomModel
{
  //
  // threading lock helper methods
  //


  /**
   * Returns the current lock status directly from the given read/write lock:
   * 2 if the write lock is held, 1 if the read lock is held, 0 otherwise.
   *
   * XXX LOCKING XXX / make public eventually?
   */
  protected final int getLockStatus(ReadWriteLock lock)
  {
    // The write check comes first, so a lock that reports both states counts as 2.
    if (lock.isWriteLockHeld())
      return 2;

    if (lock.isReadLockHeld())
      return 1;

    return 0;
  } // getLockStatus


  /**
   * Sent through the root transaction as a subtree-changed event with no target and no changes,
   * only a one-entry property map; for example, firePropertyChange("readOnly", null, TRUE) carries
   * {"readOnly" -> PropertyChange}.
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    // construct event
    PropertyChange pc = new PropertyChange( propertyName, oldValue, newValue );

    // deliver it
    _rootTransaction.fireSubtreeChanged(null,
                                        0,
                                        Collections.EMPTY_LIST,
                                        Collections.singletonMap(propertyName, pc),
                                        null,
                                        false);
  }


  //
  // TrackingEventHandler that verifies the model's locks on node access.
  //
  private class LockAssertingTrackingEventHandler extends TrackingEventHandler
  {
    /**
     * Only checks the lock on a node write; a missing write lock is logged through
     * handleMissingWriteLock, and the write is not blocked.
     */
    public void handleWrite(Node n)
    {
      verifyWriteLock();
    }

    /**
     * Either lock level satisfies a node read; a missing lock is only logged.
     */
    public void handleRead(Node n)
    {
      verifyLock();
    }
  } // class LockAssertingTrackingEventHandler


  protected BaseDomModel(DomModelContext ctx)
  {
    // The cast selects the two-argument constructor and passes a null whitespace handler.
    this(ctx, (WhitespaceHandler)null);
  }

  protected BaseDomModel(DomModelContext ctx, WhitespaceHandler wsHandler)
  {
    super( ctx, wsHandler );

    // The listener managers and transactions are created here, after the DomModel constructor
    // returns, so they are still null while that constructor runs.
    initFields();
  } // BaseDomModel


  public DOMImplementation getDOMImplementation()
  {
    // getDocument verifies the lock, so a caller without at least a read lock gets a logged
    // missing-lock report.
    Document doc = getDocument();

    if ( doc != null )
      return doc.getImplementation();

    // in this case, there's no internal / current document information to use
    return DomUtils.getDOMImplementation();
  } // getDOMImplementation


  public void addUndoableEditListener(UndoableEditListener listener)
  {
    // Each registered listener receives every edit passed to __addEdit, wrapped in an
    // UndoableEditEvent whose source is this model.
    _undoListeners.addListener(listener);
  } // addUndoableEditListener


  public void removeUndoableEditListener(UndoableEditListener listener)
  {
    _undoListeners.removeListener(listener);
  } // removeUndoableEditListener


  public final int getTextOffset(DomPosition pos)
  {
    verifyLock();
    
    // Offsets only match the text while the DOM has no pending changes, so uncommitted
    // modifications in the root transaction give -1 and the subclass hook is skipped.
    if ( _rootTransaction.hasModifications() )
      return -1;

    return getTextOffsetImpl(pos);
  } // getTextOffset


  protected int getTextOffsetImpl(DomPosition pos)
  {
    // Returns the same -1 as the modified case, so a model without offset support looks the same
    // to callers as one with pending changes.
    return -1;
  } // getTextOffsetImpl

  public final Node getNodeAtOffset(int offset)
  {
    verifyLock();

    // Uses the same pending-modification guard as getTextOffset and returns null instead of -1.
    if ( _rootTransaction.hasModifications() )
      return null;
    
    return getNodeAtOffsetImpl(offset);
    
  } // getNodeAtOffset


  protected Node getNodeAtOffsetImpl(int offset)
  {
    return null;
  } // getNodeAtOffsetImpl


  public final DomPosition getDomPosition(int caretPosition, boolean considerAttrs)
  {
    verifyLock();

    // Uses the same guard; null means pending changes or no mapping from the subclass.
    if ( _rootTransaction.hasModifications() )
      return null;

    return getDomPositionImpl(caretPosition, considerAttrs);
  } // getDomPosition


  protected DomPosition getDomPositionImpl(int caretPosition, boolean considerAttrs)
  {
    return null;
  } // getDomPositionImpl


  public Node getChangeTarget()
  {
    verifyLock();

    // Read from the current transaction, so the result depends on how deeply transactions are
    // nested at the time of the call.
    return _currTransaction.getCommittedChangeTarget();
  } // getChangeTarget


  public String getTransactionDescription()
  {
    verifyLock();
    
    return _currTransaction.getDescription();
  }

  public boolean isInTopLevelTransaction()
  {
    verifyLock();

    // True when exactly one transaction is open above the root; startTransaction relies on this to
    // spot the outermost start.
    return _currTransaction.getParent() == _rootTransaction;
  }


  protected void handleUncommittedMutationEventHook(DomChange domChange,
                                                    MutationEvent mutationEvent,
                                                    boolean modifiesUndoStack)
  {
    // The default sends every uncommitted mutation to the mutation listeners and ignores
    // modifiesUndoStack; overriders can filter.
    fireDomMutationEvent(domChange, mutationEvent);
  } // handleUncommittedMutationEventHook

  protected void fireDomMutationEvent(DomChange domChange,
                                      MutationEvent mutationEvent)
  {
    // Each listener runs in its own try, so an Exception from one is logged at SEVERE and the rest
    // still run; Errors are not caught.
    if ( !_mutationListeners.isEmpty() )
      {
        Iterator mutationListeners = _mutationListeners.iterator();

        while (mutationListeners.hasNext())
          {
            try
              {
                DomMutationListener currListener =
                  ((DomMutationListener)mutationListeners.next());

                currListener.domMutated(this, domChange, mutationEvent);
              }
            catch( Exception e )
              {
                getLogger().log(Level.SEVERE,
                              "Unexpected exception in Mutation Listener:", e);
              }
          }
      }
  } // fireDomMutationEvent


  public void addDomChangeListener(DomModelListener listener)
  {
    // Attached to whatever transaction is current, so a listener added inside a transaction goes
    // to that nested transaction object, not the root.
    _currTransaction.addDomChangeListener(listener);
  } // addDomChangeListener


  /**
   * Acquires the write lock directly, without refreshing the model.
   *
   * XXX LOCKING XXX / This legacy method is being left here until verifyLock mostly
   * works everywhere.
   */
  public final void acquireStaleDataLock()
  {
    // Skips the refreshModel call that acquireWriteLock makes, so a model that needs a reparse
    // stays stale while this lock is held.
    acquireWriteLockDirectly();
  } // acquireStaleDataLock


  /**
   * Releases the lock acquired by acquireStaleDataLock.
   *
   * XXX LOCKING XXX / This legacy method is being left here until verifyLock mostly
   * works everywhere.
   */
  public final void releaseStaleDataLock()
  {
    releaseWriteLockDirectly();
  } // releaseStaleDataLock


  public void removeDomChangeListener(DomModelListener listener)
  {
    // Removal also goes to the current transaction, so it must happen at the nesting level where
    // the listener was added.
    _currTransaction.removeDomChangeListener(listener);
  } // removeDomChangeListener


  public void addDomMutationListener(DomMutationListener listener)
  {
    _mutationListeners.addListener(listener);
  } // addDomMutationListener


  public void removeDomMutationListener(DomMutationListener listener)
  {
    _mutationListeners.removeListener(listener);
  } // removeDomMutationListener


  /**
   * Raw access for subclasses; getDocument wraps it with a lock check.
   */
  protected abstract Document getDocumentImpl();

  public final Document getDocument()
  {
    // XXX INVESTIGATE / should we reparse on the first access to the document instead
    // of the first access to its contents?  Doesn't matter with respect to events since
    // we never send events from this accessor.
    verifyLock();
    return getDocumentImpl();
  } // getDocument


  public int getDocChangeCount()
  {
    // Takes its own read lock, which may trigger a reparse first, so the count reflects the
    // refreshed model; the finally block releases the lock even on failure.
    acquireReadLock();
    try
      {
        return _rootTransaction.getChangeCount();
      }
    finally
      {
        releaseReadLock();
      }
  } // getDocChangeCount


  protected void startUndoTransaction()
  {
    // This check runs before the write lock is taken, so the exception leaves no lock held.
    if (_currTransaction != _rootTransaction)
      throw new IllegalStateException("Nested Transaction Open");

    getLogger().fine("startUndoTransaction");
    
    acquireWriteLock();
    // The undo transaction becomes current and is ended by commitTransaction or
    // rollbackTransaction, which release the write lock taken here.
    _currTransaction = _rootTransaction.startUndoTransaction();
  } // startUndoTransaction


  protected void startRedoTransaction()
  {
    // Same rule as startUndoTransaction: redo may start only at root level.
    if (_currTransaction != _rootTransaction)
      throw new IllegalStateException("Nested Transaction Open");

    getLogger().fine("startRedoTransaction");
    
    acquireWriteLock();
    _currTransaction = _rootTransaction.startRedoTransaction();
  } // startRedoTransaction


  public void startTransaction(String description)
  {
    // Every nested start takes the write lock once more, and every commit or rollback releases it
    // once, so the counts must match.
    acquireWriteLock();

    getLogger().log( Level.FINE, "startTransaction: {0}", description );
    
    _currTransaction = _currTransaction.startNestedTransaction(description);

    // The flag is reset only on the outermost start, so marking a nested transaction mergable
    // marks the whole outer edit.
    if ( isInTopLevelTransaction() )
      _currentEditMergable = false;
  } // startTransaction


  public void commitTransaction()
  {
    getLogger().fine("commitTransaction");

    try
      {
        // The transaction returned by commit becomes current; if commit throws, the current
        // transaction is left unchanged, but the finally block still releases the lock.
        _currTransaction = _currTransaction.commit();
      }
    finally
      {
        _finishCommitOrRollback();
      }
  } // commitTransaction


  public void rollbackTransaction()
  {
    getLogger().fine("rollbackTransaction");
    
    try
      {
        // Same pattern as commitTransaction: rollback returns the new current transaction.
        _currTransaction = _currTransaction.rollback();
      }
    finally
      {
        _finishCommitOrRollback();
      }
  } // rollbackTransaction


  private void _finishCommitOrRollback()
  {
    // The flag is read before the lock is released, while the write lock is still held.
    boolean sendROChange = _sendReadOnlyPropChangeASAP;
    
    releaseWriteLock();
    // Delivery waits until no transaction remains, so ending a nested transaction only releases
    // one lock level; delivery then runs on this thread and takes the write lock again.
    if (sendROChange && _notInTransaction())
      {
        // deliver the read-only change that was delayed during the transaction
        _deliverReadOnlyPropertyChange();
      }
  } // _finishCommitOrRollback


  public final void acquireReadLock()
  {
    acquireReadLockDirectly();
    // A read lock cannot be upgraded, so it is dropped, the write lock is taken for the refresh,
    // and the read lock is taken again before the write lock is released; this leaves no gap in
    // which another writer could change the model between refresh and read.
    if ( needsReparse() )
      {
        releaseReadLockDirectly();
        // do a full reparse
        // grab write lock, then drop back down to read lock
        acquireWriteLockDirectly();
        try
          {
            refreshModel(false);
            acquireReadLockDirectly();
          }
        finally
          {
            releaseWriteLockDirectly();
          }
      }
  } // acquireReadLock


  public final void releaseReadLock()
  {
    releaseReadLockDirectly();
  } // releaseReadLock


  public final void acquireWriteLock()
  {
    // 1: only the read lock is held
    if (getLockStatus() == 1)
      {
        // The upgrade attempt is only logged; the code then goes on and tries to take the write
        // lock anyway.
        handleLockUpgradeAttempt(
          new IllegalStateException("lock upgrade attempt on " + this));
      }
    acquireWriteLockDirectly();
    // Each write-lock holder starts from a refreshed model when a reparse is pending.
    refreshModel(false);
  } // acquireWriteLock


  public final void releaseWriteLock()
  {
    releaseWriteLockDirectly();
  } // releaseWriteLock


  public void forceReparse()
  {
    // Uses the direct primitive to skip acquireWriteLock's own non-forced refresh and its upgrade
    // check, then forces the reparse.
    acquireWriteLockDirectly();
    try
      {
        refreshModel(true);
      }
    finally
      {
        releaseWriteLockDirectly();
      }
  } // forceReparse


  /**
   * These primitives only change lock state; the reparse logic lives in the public wrappers.
   */
  protected abstract void acquireWriteLockDirectly();

  protected abstract void releaseWriteLockDirectly();

  protected abstract void acquireReadLockDirectly();

  protected abstract void releaseReadLockDirectly();

  /**
   * Must follow the same 0/1/2 scheme as the ReadWriteLock variant above, since verifyLock and
   * verifyWriteLock switch on it.
   */
  public abstract int getLockStatus();


  public final void verifyLock()
  {
    // 2: write lock held, 1: read lock held
    switch (getLockStatus())
      {
        case 1:
        case 2:
          break;
        default:
          // Status 0, or any value other than 1 and 2, is logged and the caller continues; no
          // exception is thrown.
          handleMissingLock(new IllegalStateException());
      }
  } // verifyLock


  public final void verifyWriteLock()
  {
    // Only status 2 passes; holding just the read lock counts as missing.
    if ( getLockStatus() != 2 )
      handleMissingWriteLock(new IllegalStateException());
  } // verifyWriteLock


  public void destroyDocument()
  {
    // XXX INVESTIGATE / shouldn't we have a write lock here?
    replaceDocument( null );
  } // destroyDocument


  protected final void handleMissingLock(IllegalStateException e)
  {
    // XXX LOG-ME/INTERNAL This really indicates a lack of locking encapsulation somewhere!
    LogUtils.log(getLogger(), Level.SEVERE, "Read lock required, but not held. Model={0}", this, e);
    // Passes the model as the {0} parameter and attaches the exception only for its stack trace.
    _nagToLogWindow(e, "missing read lock");
  } // handleMissingLock


  protected final void handleMissingWriteLock(IllegalStateException e)
  {
    // XXX LOG-ME/INTERNAL This really indicates a lack of locking encapsulation somewhere!
    LogUtils.log(getLogger(), Level.SEVERE, "Write lock required, but not held. Model={0}",
                 this, e);
    _nagToLogWindow(e, "missing write lock");
  } // handleMissingWriteLock


  protected final void handleLockUpgradeAttempt(IllegalStateException e)
  {
    // XXX LOG-ME/INTERNAL This really indicates a lack of locking encapsulation somewhere!
    LogUtils.log(getLogger(), Level.SEVERE, "Attempt to upgrade read lock to write lock. " +
                 "This leads to deadlocks. Model={0}", this, e);
    _nagToLogWindow(e, "upgrade attempt");
  } // handleLockUpgradeAttempt


  private void _nagToLogWindow(IllegalStateException e, String label)
  {
  } // _nagToLogWindow


  public final void setDocType(String qname, String publicId, String systemId)
  {
    // Null or empty qname is rejected before any lock is taken.
    if ((qname == null) || (qname.length() == 0))
      throw new IllegalArgumentException("invalid qname: " + qname);

    // An empty publicId is treated as null, so "" and null produce the same doctype.
    if ("".equals(publicId))
      publicId = null;

    // Doctype edits bypass transaction recording and go straight to the undo listeners, so they
    // are refused while a transaction is open.
    _verifyNotInTransaction();

    acquireWriteLock();
    try
      {
        UndoableEdit edit = setDocTypeImpl(qname, publicId, systemId);
        // A null edit means nothing changed, so no undo event is fired and no pending events are
        // flushed.
        if ( edit != null )
          {
            __addEdit( edit );
            // Pending context events are flushed only after the undo listeners have seen the edit.
            flushContextPendingEvents();
          }
      }
    finally
      {
        releaseWriteLock();
      }
  } // setDocType

  public final void removeDocType()
  {
    // Same sequence as setDocType: no transaction, write lock, subclass edit, then undo delivery.
    _verifyNotInTransaction();

    acquireWriteLock();

    try
      {
        UndoableEdit edit = removeDocTypeImpl();
        if ( edit != null )
          {
            __addEdit( edit );
            flushContextPendingEvents();
          }
      }
    finally
      {
        releaseWriteLock();
      }
  } // removeDocType

  public XmlDeclarationInfo getXmlDeclarationInfo()
  {
    // The default model reports no XML declaration.
    return null;
  }


  public final void setXmlDeclarationInfo(XmlDeclarationInfo newInfo)
  {
    _verifyNotInTransaction();

    acquireWriteLock();

    try
      {
        // With the default implementation, which returns null, this method has no effect.
        UndoableEdit edit = setXmlDeclarationInfoImpl(newInfo);
        if ( edit != null )
          {
            __addEdit( edit );
            flushContextPendingEvents();
          }
      }
    finally
      {
        releaseWriteLock();
      }
  } // setXmlDeclarationInfo

  public final void reformatSubtree(String undolabel, Node subtree, Object configObj)
  {
    _verifyNotInTransaction();
    // Only the validation runs under the read lock; it is released before reformatSubtreeImpl,
    // which runs with no lock held here.
    acquireReadLock();
    try
      {
        Document doc = getDocument();
        if ((doc != null) && (doc.getFirstChild() != null))
          {
            if (subtree == null)
              {
                // A null subtree means the whole document.
                subtree = doc;
              }
            else if ((doc != DomUtils.getOwnerDocument(subtree)) ||
                     !DomUtils.isInDocumentHierarchy(subtree))
              {
                // A node from another document, or one detached from the hierarchy, is rejected;
                // the finally block still releases the read lock.
                throw new IllegalArgumentException("node passed to reformatSubtree " +
                                                   "not in document!");
              }
          }
        else
          {
            // An empty document, null or with no children, returns without reformatting or
            // flushing events.
            return;
          }
      }
    finally
      {
        releaseReadLock();
      }

    // Only reached when the document has content, so subtree is either the caller's node or the
    // document.
    assert subtree != null;
    
    reformatSubtreeImpl(undolabel, subtree, configObj);
    flushContextPendingEvents();
  } // reformatSubtree


  public void markCurrentUndoableEditMergable()
  {
    verifyWriteLock();
    
    if (_notInTransaction())
      throw new IllegalStateException("must be in transaction!");
    
    // Stays true until the next outermost startTransaction clears it;
    // __getCurrentUndoableEditMergable exposes it within the package.
    _currentEditMergable = true;
  } // markCurrentUndoableEditMergable


  /**
   * Default implementation does nothing.
   */
  protected void reformatSubtreeImpl(String undoLabel,
                                     Node subtree,
                                     Object configObj)

  {
  } // reformatSubtreeImpl

  /**
   * Default implementation does nothing and returns null.
   */
  protected UndoableEdit setXmlDeclarationInfoImpl(XmlDeclarationInfo newInfo)
  {
    return null;
  } // setXmlDeclarationInfoImpl

  /**
   * Returns the resulting undoable edit, or null when nothing changed.
   */
  protected abstract UndoableEdit setDocTypeImpl( String rootName,
                                                  String publicId,
                                                  String systemDtdId );
  protected abstract UndoableEdit removeDocTypeImpl();

  final void __addEdit(UndoableEdit currEdit)
  {
    // The hook runs before any listener, so subclasses see each edit first.
    handleUndoableEditHook(currEdit);
    
    UndoableEditEvent ue = new UndoableEditEvent(this, currEdit);
    
    Iterator itor = _undoListeners.iterator();
    while( itor.hasNext() )
      {
        try
          {
            // Catches Throwable, including Errors, so one failing listener cannot stop the others.
            UndoableEditListener listener = (UndoableEditListener)itor.next();
            listener.undoableEditHappened(ue);
          }
        catch (Throwable t)
          {
            getLogger().log( Level.SEVERE, "BaseDomModel.__addEdit", t );
          }
      }
  }


  //
  // change recording.
  //


  protected void handleChangeRollbackPreHook(DomChange change)
  {
  } // handleChangeRollbackPreHook

  protected void handleChangeRollbackPostHook(DomChange change)
  {
  } // handleChangeRollbackPostHook

  /**
   * Called at the start of __addEdit for every doctype, declaration or other edit routed through
   * it.
   */
  protected void handleUndoableEditHook(UndoableEdit edit)
  {
  } // handleUndoableEditHook

  protected void handleUndoOccuredPreHook(DomChangesUndoableEdit travEdit)
  {
  } // handleUndoOccuredPreHook

  protected void handleUndoOccuredPostHook(DomChangesUndoableEdit travEdit)
  {
  } // handleUndoOccuredPostHook

  protected void handleRedoOccuredPreHook(DomChangesUndoableEdit travEdit)
  {
  } // handleRedoOccuredPreHook

  protected void handleRedoOccuredPostHook(DomChangesUndoableEdit travEdit)
  {
  } // handleRedoOccuredPostHook


  private class DocumentChangeListener implements EventListener
  {
    public void handleEvent(Event evt)
    {
      // Every DOM mutation is expected under the write lock; a missing lock is logged, and the
      // event is still recorded.
      verifyWriteLock();
      try
        {
          _currTransaction.handleMutationEvent(evt);
        }
      catch (final ThreadDeath td)
        {
          // ThreadDeath is rethrown so a thread stop still unwinds; everything else is logged so a
          // failing transaction does not escape into the DOM's event dispatch.
          throw td;
        }
      catch (Throwable t)
        {
          getLogger().log(Level.SEVERE, "BaseDomModel$DocumentChangeListener", t);
        }
    } // handleEvent
  } // DocumentChangeListener


  protected final Document getDocumentInternal()
  {
    // Unlike getDocument, this performs no lock check.
    return _document;
  }


  protected final void replaceDocument(Document doc)
  {
    Document oldDoc = null;
    
    verifyWriteLock();

    oldDoc = _document;

    // Passing the current document returns early, with no listener changes and no events.
    if (doc == oldDoc)
      return;

    try
      {
        // A failure while removing listeners is logged so the new document is still installed.
        __removeDocListeners();
      }
    catch (final ThreadDeath td)
      {
        throw td;
      }
    catch (Throwable t)
      {
        getLogger().log(Level.SEVERE, "unexpected throwable", t);
      }

    _document = doc;

    // The transaction check runs after _document has already been replaced.
    if (_currTransaction != _rootTransaction)
      throw new IllegalStateException("in transaction during replaceDocument!");
    
    // The new root is built from the previous root, and no transaction is open once this
    // completes.
    _rootTransaction =
      new RootDomModelTransaction( this,
                                   _rootTransaction );
    _currTransaction = _rootTransaction;
    
    __addDocListeners( );

    // Mutation listeners get a notification with null change and event, then a whole-document
    // event carries "documentChanged" from the old to the new document.
    fireDomMutationEvent( null, null );
    
    // fire an event that the entire document changed
    _rootTransaction.fireEntireDocumentChangedEvent(
      Collections.singletonMap("documentChanged",
                               new PropertyChange("documentChanged",
                                                  oldDoc,
                                                  doc)));
  } // replaceDocument


  protected final void handleReadOnlyStatusChange()
  {
    // Outside a transaction, a new thread takes the write lock and fires the change; inside one,
    // the flag makes _finishCommitOrRollback deliver it when the outermost transaction ends.
    if (_notInTransaction())
      {
        // no transaction. deliver the change on a separate thread
        _queueDeliveryOfReadOnlyPropertyChange();
      }
    else
      {
        // inside a transaction.  delay delivery till later.
        _sendReadOnlyPropChangeASAP = true;
      }
  } // handleReadOnlyStatusChange


  protected Map getExtraPropertyChanges(Node changeTarget,
                                        int changeType,
                                        boolean isNestedTransaction)
  {
    // The default adds no extra property changes.
    return null;
  } // getExtraPropertyChanges
  
  
  void __removeDocListeners()
  {
    // Removes the same listener instance that __addDocListeners registered, since removal matches
    // by identity.
    __removeDocListeners((EventTarget) _document, _DOM_LISTENER);
  }


  static void __removeDocListeners(EventTarget document,
                                   EventListener listener)
  {
    // A null document is skipped; the event types and the false capture flag must match the add
    // calls exactly, or removal will not match.
    if (document != null)
      {
        document.removeEventListener("DOMNodeInserted",
                                     listener,
                                     false);

        document.removeEventListener("DOMNodeRemoved",
                                     listener,
                                     false);

        document.removeEventListener("DOMAttrModified",
                                     listener,
                                     false);

        document.removeEventListener("DOMCharacterDataModified",
                                     listener,
                                     false);
      }
  } // __removeDocListeners


  void __addDocListeners()
  {
    // now add new document listeners
    __addDocListeners( (EventTarget)_document, _DOM_LISTENER );
  }


  static void __addDocListeners(EventTarget document,
                                EventListener listener)
  {
    // Registers exactly the four mutation event types that __removeDocListeners removes.
    if (document != null)
      {
        document.addEventListener("DOMNodeInserted",
                                  listener,
                                  false);

        document.addEventListener("DOMNodeRemoved",
                                  listener,
                                  false);
        
        document.addEventListener("DOMAttrModified",
                                  listener,
                                  false);

        document.addEventListener("DOMCharacterDataModified",
                                  listener,
                                  false);
      }
  }


  boolean __getCurrentUndoableEditMergable()
  {
    return _currentEditMergable;
  }


  DomChangeHandler __getUndoHandler()
  {
    return _undoHandler;
  }


  DomChangeHandler __getRedoHandler()
  {
    return _redoHandler;
  }


  private void _queueDeliveryOfReadOnlyPropertyChange()
  {
    Thread t =
      new Thread( "read-only change delivery thread for " + this )
        {
          public void run()
          {
            _deliverReadOnlyPropertyChange();
          }
        };

    // The change is fired from a new maximum-priority thread, not the thread that reported it.
    t.setPriority( Thread.MAX_PRIORITY );
    t.start();
  } // _queueDeliveryOfReadOnlyPropertyChange


  private void _deliverReadOnlyPropertyChange()
  {
    // Uses the public write lock, so a pending reparse is done before the read-only value is read.
    acquireWriteLock();
    try
      {
        // verify we aren't in a transaction right now.
        _verifyNotInTransaction();

        // reset our flag so that additional delivery attempts work.
        _sendReadOnlyPropChangeASAP = false;

        Boolean nowIsRO = isReadOnly();

        // The old value is always null; only the new value from isReadOnly is sent.
        firePropertyChange("readOnly", null, nowIsRO);
      }
    finally
      {
        releaseWriteLock();
      }
  } // _deliverReadOnlyPropertyChange


  private void _verifyNotInTransaction()
  {
    if (!_notInTransaction())
      throw new IllegalStateException(
        "in transaction when not allowed! " + this );
  } // _verifyNotInTransaction


  private boolean _notInTransaction()
  {
    // The root being current means no transaction is open.
    return _currTransaction == _rootTransaction;
  } // _notInTransaction


  private void initFields()
  {
    _DOM_LISTENER = new DocumentChangeListener();
    _undoListeners = new SafeListenerManager();
    _mutationListeners = new SafeListenerManager();
    _undoHandler = new UndoHandler( this );
    _redoHandler = new RedoHandler( this );
    // The root must exist before the current transaction can point at it.
    _rootTransaction = new RootDomModelTransaction( this );
    _currTransaction = _rootTransaction;
    _currentEditMergable = false;
    _sendReadOnlyPropChangeASAP = false;
  } // initFields


  /**
   * One instance is kept so the same object can later be removed from the document by identity.
   */
  private DocumentChangeListener _DOM_LISTENER;
  
  private SafeListenerManager _undoListeners;
  
  private SafeListenerManager _mutationListeners;
  private DomChangeHandler _undoHandler;
  private DomChangeHandler _redoHandler;

  /**
   * Replaced by replaceDocument and read without a lock in several checks, so it is volatile.
   */
  private volatile RootDomModelTransaction _rootTransaction;
  private transient volatile DomModelTransaction _currTransaction;
  private transient boolean _currentEditMergable;

  private Document _document;

  /**
   * Set when a read-only change arrives inside a transaction; cleared in
   * _deliverReadOnlyPropertyChange.
   */
  private boolean _sendReadOnlyPropChangeASAP;

}
