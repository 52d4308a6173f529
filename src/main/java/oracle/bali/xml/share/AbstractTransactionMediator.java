/*
 * Collects undoable edits per transaction token and hands them to a subclass when the transaction
 * ends. Edits added with no token go straight to deliverOneEditImpl. Edits added with a token are
 * appended to an Info held in a map that is shared under its own lock. Committing or rolling back
 * removes that Info and marks the token dispatched, and adding an edit under the token after that
 * throws. A commit with exactly one edit goes to deliverOneEditImpl and a larger one to
 * deliverMultipleEditsImpl, while a rollback calls undo on each buffered edit and delivers none of
 * them.
 */
package oracle.bali.xml.share;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.UndoableEdit;

import oracle.javatools.logging.LogUtils;

/**
  * <p>Buffers edits added under a transaction token and dispatches them
  * when the transaction is committed, or undoes them in reverse order when
  * it is rolled back. Edits added without a token are delivered at once.
  */
public abstract class AbstractTransactionMediator
{    
  public final TransactionToken createToken()
  {
    return new TransactionTokenImpl();
  }

  public final void commitTransaction(TransactionToken token)
  {
    // Removing the entry turns a second commit or rollback of the same token into a no-op, since
    // that call then finds null.
    Info info = _getAndRemoveInfo(token);
    _txnLog("commit", token, info);
    if (info == null)
      return;
      
    // Example: one edit on one document takes the single-edit path, with that document as context;
    // two edits on the same document give one document but two edits, so the multiple-edit path is
    // taken.
    if (info.edits.size() == 1)
    {
      assert(info.documents.size() == 1);
      _deliverOneEdit(info.documents.iterator().next(), 
        (UndoableEdit) info.edits.get(0));
    }
    else
      _deliverMultipleEdits(token, info);
  }
  
  public final void rollbackTransaction(TransactionToken token)
  {
    Info info = _getAndRemoveInfo(token);
    _txnLog("rollback", token, info);
    if (info == null)
      return;
      
    Iterator itor = ReverseListIterator.getIterator(info.edits, false);
    while (itor.hasNext())
    {
      UndoableEdit edit = (UndoableEdit) itor.next();
      // A failing undo is logged and the loop moves on, so the remaining edits are still undone.
      try
      {
        if (_LOGGER.isLoggable(Level.FINE))
          _LOGGER.log(Level.FINE, 
              "Undo of edit {0} during rollback of transaction {1}",
              new Object[] { edit, token });
        edit.undo();
      }
      catch(Throwable t)
      {
        LogUtils.log(_LOGGER, Level.WARNING, 
          "Exception executing undo of edit {0} during rollback of " +
          "transaction {1}", new Object[] { edit, token }, t);
        // ThreadDeath is rethrown so a stopped thread really stops, which leaves the edits not yet
        // reached as they are.
        if (t instanceof ThreadDeath)
          throw (ThreadDeath) t;
      }
    }
  }

  /**
    * Delivers the edit immediately when there is no token, otherwise
    * buffers it until the transaction is committed or rolled back.
    */
  protected void addEditImpl(TransactionToken token,
                             Object           context,
                             UndoableEdit     uedit)
  {
    if (token == null)
    {
      _deliverOneEdit(context, uedit);
    }
    else
    {
      // The cast requires tokens made by createToken; once a token has been committed or rolled
      // back it cannot collect further edits.
      if (((TransactionTokenImpl) token).__isDispatched())
        throw new IllegalStateException("token already used! " + token);

      _bufferOneEdit(token, context, uedit);
    }
  }

  /**
   * Implementation used when many edits are being committed in a
   * transaction.
   */
  protected abstract void deliverMultipleEditsImpl(TransactionToken token, 
                                                   Info             info);

  /**
   * Implementation used for one edit (either added without a token or
   * the only edit of a transaction).
   */
  protected abstract void deliverOneEditImpl(Object       context, 
                                             UndoableEdit uedit);
  
  private void _txnLog(String desc, TransactionToken token, Info info)
  {
    if (_LOGGER.isLoggable(Level.FINE))
      _LOGGER.log(Level.FINE, "About to {0}: token={1} numEdits={2}", new Object[] { desc, token, 
        (info == null ? "0" : String.valueOf(info.edits.size())) });
  }
  
  /**
   * Marks a non-null token dispatched, even when nothing was buffered under it, then removes and
   * returns its Info, or null if none exists.
   */
  private Info _getAndRemoveInfo(TransactionToken token)
  {
    if (token == null)
      return null;
      
    ((TransactionTokenImpl) token).__setDispatched();
    synchronized(_tokenToInfo)
    {
      Info ret = (Info) _tokenToInfo.remove(token);
      // An Info enters the map only together with its first edit, so a stored Info is never empty.
      assert (ret == null || ret.edits.size() > 0);
      return ret;
    }
  }
  
  private void _deliverMultipleEdits(TransactionToken token, 
                                     Info             info)
  {
    _LOGGER.log(Level.FINE, "Dispatching multiple edits: token={0}", token);
    deliverMultipleEditsImpl(token, info);
  }
  
  private void _deliverOneEdit(Object context, UndoableEdit uedit)
  {
    if (_LOGGER.isLoggable(Level.FINE))
    {
      _LOGGER.log(Level.FINE, "Dispatching single edit: doc={0} edit={1}", new Object[] { context, uedit });
    }
    deliverOneEditImpl(context, uedit);
  }
  
  private void _bufferOneEdit(TransactionToken token,
                              Object context, 
                              UndoableEdit uedit)
  {
    if (_LOGGER.isLoggable(Level.FINE))
      _LOGGER.log(Level.FINE, "Buffering edit: token={0} doc={1} edit={2}", new Object[] { token, context, uedit });
        
    assert(token != null);
    synchronized(_tokenToInfo)
    {
      Info info = (Info) _tokenToInfo.get(token);
      // The first edit under a token creates its Info; later edits append to the same Info inside
      // the same lock.
      if (info == null)
      {
        info = new Info();
        _tokenToInfo.put(token, info);
      }
      info.add(context, uedit);
    }
  }

  /**
   * Per-transaction buffer: documents is a set, so a repeated context counts once, while edits
   * keeps every edit in the order added. Example: edits on docA, docB, docA give two documents and
   * three edits.
   */
  protected static class Info
  {
    public Set    documents;
    public List   edits;
    
    public void add(Object context, UndoableEdit uedit)
    {
      documents.add(context);
      edits.add(uedit);
    }
    
    private void initFields()
    {
      documents        = new HashSet(7);
      edits            = new ArrayList(10);
    }

    protected Info()
    {
      initFields();
    }
  }

  /**
   * Token returned by createToken. Its name and owner can each be set only once, and the owner is
   * held weakly so the token does not keep it reachable. Every accessor locks on the token.
   */
  private class TransactionTokenImpl extends TransactionToken
  {
    public synchronized Object getOwner()
    {
      if (_ownerRef == null)
        return null;
      else
        return _ownerRef.get();
    }
    
    public synchronized String getName()
    {
      return _name;
    }
    
    public synchronized void setNameIfUnset(String name)
    {
      if (_name == null)
        _name = name;
    }
    
    public synchronized void setOwnerIfUnset(Object owner)
    {
      if (_ownerRef == null)
        _ownerRef = new WeakReference(owner);
    }
    
    /**
     * The owner check is by identity. With no owner set, or after the owner has been garbage
     * collected, getOwner returns null, so only a null ifOwner then triggers the commit or
     * rollback.
     */
    public synchronized void dispatch(Object ifOwner, boolean isCommit)
    {
      if (ifOwner == getOwner())
      {
        if (isCommit)
          AbstractTransactionMediator.this.commitTransaction(this);
        else
          AbstractTransactionMediator.this.rollbackTransaction(this);
      }
    }
   
    synchronized boolean __isDispatched()
    {
      return _dispatched;
    }
    
    synchronized void __setDispatched()
    {
      _dispatched = true;
    }
    
    private String       _name;
    private WeakReference _ownerRef;
    private boolean      _dispatched;
    
    private void initFields()
    {
      _dispatched = false;
    }

    private TransactionTokenImpl()
    {
      initFields();
    }
  }
  
  /**
   * Maps each token to its Info; every access locks on this map.
   */
  private Map _tokenToInfo;
  
  private void initFields()
  {
    _tokenToInfo = new HashMap();
  }

  public AbstractTransactionMediator()
  {
    initFields();
  }

  private static final Logger _LOGGER =
    Logger.getLogger(AbstractTransactionMediator.class.getName());
}
