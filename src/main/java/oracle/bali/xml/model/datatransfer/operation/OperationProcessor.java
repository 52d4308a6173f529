package oracle.bali.xml.model.datatransfer.operation;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.RefCounter;
import oracle.bali.xml.share.TransactionToken;
import oracle.bali.xml.share.UnmodifiableIterator;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.logging.LogUtils;

/**
 *
 * <p>
 * Determines which Operations can be applied for a transferable
 * at a list of positions in a target model, ordered by their
 * suitability rank, and can apply the best suited one.
 *
 */

public class OperationProcessor
{
  /** a possible value to provide to setActionMask()
   * to indicate that *all* Operations
   * should be considered when returning the result of a
   * call to getSupportedOperations().<p>
   *
   * Also used as an initial mask value.
   */
  public static final int SHOW_ALL_OPERATIONS = -1;

  /**
   * Constructs an {@code OperationProcessor} for a specified
   * {@code AbstractModel}. See various setter methods to configure the
   * {@code OperationProcessor} before invoking this class's
   * {@code update} method.
   *
   * @param targetModel the {@code AbstractModel} hosting the Dom
   * that will be the target of any {@code Operation}s subsequently
   * invoked via this class
   */
  public OperationProcessor(AbstractModel targetModel)
  {
    // Fields get their defaults first, so the model passed in is the one that is kept.
    initFields();
    _targetModel = targetModel;
  }

  /**
   * Set the transferable that will be used to query
   * Operations for their suitability.  An invocation
   * to this method must be followed a subsequent call to update().
   * @see #update
   */
  public void setTransferable(ExtendedTransferable transferable)
  {
    // Checked by identity, so setting the same transferable again keeps the caches. A different
    // one drops them, because the list of potential operations depends on it.
    if (transferable != _transferable)
    {
      // set this new transferable in your field
      _transferable = transferable;

      // clear the caches
      _clearCaches();
    }
  }

  /**
   * Set the model location that this processor will use.
   * An invocation to this method must be followed a a
   * subsequent call to update().
   * @see #update
   */
  public void setTargetModel(AbstractModel targetModel)
  {
    if (_targetModel != targetModel)
    {
      // set this new targetModel into your field
      _targetModel = targetModel;

      // clear the caches
      _clearCaches();
    }
  }

  /**
   * Setter to indicate which actions (likely one of the DnDConstants)
   * you are currently interested in.. i.e. allowed to be executed.
   * An invocation to this method must be followed a a
   * subsequent call to update().
   * @see #update
   */
  public void setActionMask(int actionMask)
  {
    // The cached info holds only operations that passed the old mask, so any change to the mask
    // has to clear it.
    if (actionMask != _actionMask)
    {
      _actionMask = actionMask;

      // clear the caches
      _clearCaches();
    }
  }

  /**
   * Setter to indicate whether you want it
   * to consider operations that allow editing or not.
   * i.e. an operation whose action mutates the
   * targetModel would not be considered if editable is false.
   * An invocation to this method must be followed a a
   * subsequent call to update().
   * @see #update
   */
  public void setEditable(boolean editable)
  {
    if (editable != _editable)
    {
      _editable = editable;

      // clear the caches
      _clearCaches();
    }
  }

  /**
   * Re-calculate which Operations are supported
   * based on the provided model location, transferable,
   * value for getActionMask, isEditable, etc.
   */
  public void update(List positions)
  {
    // try and get your info from your cache...
    Map info = (Map) _locationsToInfoCache.get(positions);

    // ..and if not present, then calculate it
    // and make an entry in your cache for it.
    if (info == null)
    {
      // The operations query the model's Dom, so they are consulted under the read lock. The lock
      // is released even if the computation throws.
      _targetModel.acquireReadLock();
      try
      {
        // compute the desired information
        info = _computeInfo(positions);

        _LOGGER.log(Level.FINE, "Computed info for {0}: {1}", new Object[] {positions, info});
      }
      finally
      {
        _targetModel.releaseReadLock();
      }

      // Copy it because it was likely passed to us as a temp list
      // that will change later on.  ArrayList is used as a copy.
      positions = new ArrayList(positions);

      // The key is a copy, so a caller that reuses or changes its list cannot corrupt the cache.
      // Later lookups match by List equality on the positions.
      _locationsToInfoCache.put(positions, info);
    }

    // update when we haven't switched info before.
    if (info != _currentInfo)
    {
      _currentInfo = info;
    }
  }

  /**
   * Allows us to determine whether there are any supported operations.
   * This method should be called after invoking update.
   * @see #update
   */
  public boolean hasSupportedOperation()
  {
    // The rejection marker is an empty map, so this is false after an explicit rejection as well.
    return ((_currentInfo != null) && (!_currentInfo.isEmpty()));
  }

  /**
   * If there are any currently supported operations then look through all
   * the positions being worked on and determine
   * the position most often (first) involved in any of these
   * these operations.  This position is considered the most
   * 'representative' position.  This should not be considered the
   * most likely target position however since the corresponding node
   * may have no operations performed on it; it may have only been the
   * first position used in an involved operation.
   * <p>
   * Invoke after hasSupportedOperation() returns true. Otherwise it will
   * return null.
   * @see #hasSupportedOperation
   *
   */
  public DomPosition getRepresentativeOperationPosition()
  {
    if (_currentInfo == null)
    {
      return null;
    }

    // Each data-and-positions entry counts only its first position. The position counted most
    // often across all operations is returned.
    RefCounter c = new RefCounter();

    Iterator dapListItor = _currentInfo.values().iterator();
    while (dapListItor.hasNext())
    {
      List dapList = (List) dapListItor.next();

      Iterator dapItor = dapList.iterator();
      while (dapItor.hasNext())
      {
        DataAndPositions dataAndPos = (DataAndPositions) dapItor.next();

        // Each entry is assumed to hold at least one position.
        c.addCount(dataAndPos.getPositions().get(0));
      }
    }

    return (DomPosition) c.getMaxValue();
  }

  /**
   * Returns an iterator of the currently supported
   * Operations.  An informal ordering is returned in
   * the iterator if there is more than one operation..
   * i.e. the operation best suited might appear
   * earlier in the iterator.
   *
   * @see #hasSupportedOperation
   * @see #getRepresentativeOperationPosition
   */
  public Iterator getSupportedOperations()
  {
    if (_currentInfo != null)
    {
      // Keys come out in the results map's order, highest suitability rank first.
      return new UnmodifiableIterator(_currentInfo.keySet().iterator());
    }

    return Collections.EMPTY_LIST.iterator();
  }

  /**
   * Get a list of the DataAndPositions objects that are appropriate
   * for the specified operation.
   */
  public List getListOfDataAndPositions(Operation operation)
  {
    if (_currentInfo != null)
    {
      return (List) _currentInfo.get(operation);
    }

    return null;
  }

  /**
   * Should be called only after update has been called.  Will return true
   * when one or more Operations ended up rejecting Operating before
   * this OperationProcessor could get through the list of applicable Operations.
   */
  public boolean wasExplicitlyRejected()
  {
    // Identity with the shared marker is what separates an explicit rejection from an ordinary
    // empty result.
    return ((_currentInfo != null) && (_currentInfo == _OPERATING_WAS_REJECTED));
  }


  /**
   * Convenience method to apply the top rendered operation (as returned
   * via getSupportedOperations()) using the first dataAndPositions
   * and first position of that dataAndPositions and greedily (i.e. without
   * allowing the user to interact with the applying operation).
   * The token is not dispatched.
   * <p>
   * @param tokenIfPresent must be non-null
   * @return true if the work was successfully performed
   * @throws IllegalArgumentException if the token is null
   * @see #hasSupportedOperation
   */
  public boolean forceSimpleApplyWithoutTokenDispatch(TransactionToken tokenIfPresent)
    throws XmlCommitException, IOException
  {
    if (tokenIfPresent == null)
    {
      // Only the caller owns the token here, and nothing in this path creates or dispatches one.
      throw new IllegalArgumentException("token must be non-null");
    }

    return _forceSimpleApplyImpl(tokenIfPresent, null);
  }


  /**
   * Convenience method to apply the top rendered operation (as returned
   * via getSupportedOperations()) using the first dataAndPositions
   * and first position of that dataAndPositions and greedily (i.e. without
   * allowing the user to interact with the applying operation).
   * <p>
   * @param tokenIfPresent may be null
   * @return true if the work was successfully performed
   * @throws IllegalStateException if an update hasn't been
   * performed and making the last call return hasSupportedOperation()
   * @see #hasSupportedOperation
   */
  public boolean forceSimpleApply(TransactionToken tokenIfPresent)
    throws XmlCommitException, IOException
  {
    return forceSimpleApply(tokenIfPresent, null);
  }


  /**
   * Convenience method to apply the top rendered operation (as returned
   * via getSupportedOperations()) using the first dataAndPositions
   * and first position of that dataAndPositions and greedily (i.e. without
   * allowing the user to interact with the applying operation).
   * <p>
   * If txnName is non-null, the work is done wrapped in a TransactionTask
   * with that name.
   * <p>
   * @return true if the work was successfully performed
   * @throws IllegalStateException if an update hasn't been
   * performed and making the last call return hasSupportedOperation()
   * @see #hasSupportedOperation
   */
  public boolean forceSimpleApply(TransactionToken tokenIfPresent, String txnName)
    throws XmlCommitException, IOException
  {
    // The apply may open its own transaction, so starting it inside a running one is refused up
    // front.
    if (_targetModel.getBaseModel().isInTransaction())
    {
      throw new IllegalStateException("model is in transaction!");
    }

    if (!hasSupportedOperation())
    {
      throw new IllegalStateException("! hasSupportedOperation()");
    }

    TransactionToken token = tokenIfPresent;
    if (token == null)
    {
      // The token is created here only when the caller gave none. Ownership is claimed only if no
      // owner is set yet.
      token = _targetModel.getContext().createTransactionToken();
      if (token != null)
        token.setOwnerIfUnset(this);
    }

    boolean applySuccess = false;
    try
    {
      applySuccess = _forceSimpleApplyImpl(token, txnName);
    }
    finally
    {
      // Dispatch runs even when the apply throws, with success false in that case.
      TransactionToken.dispatch(token, this, applySuccess);
    }

    return (applySuccess);
  }

  /*
   * Returns true when the first two operations
   * in the returned iterator from getSupportedOperations have the
   * same (highest)
   * suitability rank.
   */
  public boolean hasMoreThanOneOperationWithHighestRank()
  {
    Iterator itor = getSupportedOperations();

    if (!itor.hasNext())
      return false;

    Operation firstOp = (Operation) itor.next();

    if (itor.hasNext())
    {
      Operation nextOp = (Operation) itor.next();

      // Ranks are floats compared exactly, so only identical ranks count as a tie.
      if (firstOp.getSuitabilityRank() == nextOp.getSuitabilityRank())
        return true;
    }

    return false;
  }

  private boolean _forceSimpleApplyImpl(final TransactionToken token, String txnName)
    throws XmlCommitException, IOException
  {
    // There is no guard here, so a current info with at least one operation is assumed. Each
    // operation in the map has a non-empty list.
    final Operation op = (Operation) getSupportedOperations().next();
    List listOfDap = getListOfDataAndPositions(op);
    final DataAndPositions dap = (DataAndPositions) listOfDap.get(0);
    final DomPosition pos = (DomPosition) dap.getPositions().iterator().next();

    _LOGGER.log(Level.FINE, "Calling op {0}, data {1}, pos {2} in forceSimplyApply",
      new Object[] {op, dap.getData(), pos});

    boolean ok;
    if (txnName == null)
    {
      ok = _apply(token, op, dap, pos);
    }
    else
    {
      // run the apply in a named transaction; the result or an
      // IOException is passed back through the holder
      final Object[] holder = new Object[1];
      // performTask may throw only XmlCommitException. An IOException is carried out through the
      // holder and rethrown after the task ends.
      new FixedNameTransactionTask(txnName) {
        protected void performTask(AbstractModel ignored)
          throws XmlCommitException
        {
          try
          {
            boolean ok = _apply(token, op, dap, pos);
            holder[0] = ok;
          }
          catch (IOException ex)
          {
            holder[0] = ex;
          }
        }
      }.runThrowingXCE(_targetModel);

      if (holder[0] instanceof IOException)
        throw (IOException) holder[0];

      // If the task never called performTask, holder[0] is null and this line throws
      // NullPointerException.
      ok = ((Boolean) holder[0]).booleanValue();
    }

    if (ok)
    {
      _LOGGER.fine("last apply succeeded");
    }
    else
    {
      _LOGGER.fine("last apply returned false");
    }

    return ok;
  }

  //
  // helper method
  //
  private boolean _apply(TransactionToken token, Operation op, DataAndPositions dap, DomPosition pos)
    throws IOException, XmlCommitException
  {
    return op.apply(_targetModel, pos, dap.getData(), token);
  }

  //
  // Call each op in the current list calling:
  //   getApplicableDataAndPositions
  // and return any information gathered in a map that links
  // the op with the non-empty list of positions/transferdatainfo
  // that allowed the op to return a non-empty list of theirs itself
  //
  private Map _computeInfo(List positions)
  {
    // Float.MIN_VALUE is the smallest positive float, not the most negative. A rejecting operation
    // with rank zero or below therefore never moves this value, and is never seen as a rejection.
    float highestRankOpThatRejected = Float.MIN_VALUE;

    TreeMap resultsMap = null;

    Iterator opItor = _getPotentialOperations().iterator();
    while (opItor.hasNext())
    {
      Operation operation = (Operation) opItor.next();

      // only consider this operation if we're editable
      // or if it won't violate our editable parameter
      if ((_editable) || (!operation.doesActionMutateModel()))
      {
        // if the actionMask is SHOW_ALL_OPERATIONS
        // then all operations should be considered
        // otherwise only consider this operation
        // if at least one of its actions are
        // allowed (i.e. stored in the action mask)

        boolean considerOp = false;
        if (_actionMask == SHOW_ALL_OPERATIONS)
        {
          considerOp = true;
        }
        else if ((_actionMask & operation.getSupportedActions()) > 0)
        {
          considerOp = true;
        }

        if (considerOp)
        {
          try
          {
            List list = operation.getApplicableDataAndPositions(
              _targetModel,
              positions,
              _transferable);

            if (!list.isEmpty())
            {
              if (resultsMap == null)
              {
                // The map is created lazily, so when no operation applies none is allocated. The
                // comparator keeps the highest rank first.
                resultsMap = new TreeMap(_BY_RANK_COMPARATOR);
              }

              resultsMap.put(operation, list);
            }
          }
          catch (Operation.RejectOperatingAndDontQueryLowerRankedOps ex)
          {
            // somebody is rejecting the operating in its entirety!
            highestRankOpThatRejected = Math.max(highestRankOpThatRejected,
                                                 operation.getSuitabilityRank());
          }
          catch (Exception ex)
          {
            // Log unexpected exceptions and go on with the remaining operations
            LogUtils.log(_LOGGER, Level.WARNING, "Exception querying operation {0}", operation, ex);
          }
        }
      } //end of editable check
    } //end while

    // If we got anything back, return it unless an operation that
    // rejected operating has a higher suitability rank than the
    // highest ranked applicable operation
    if ((resultsMap != null) && (!resultsMap.isEmpty()))
    {
      Operation highestRankInMap = (Operation) resultsMap.firstKey();

      // A rejecting operation ranked strictly above every applicable one wins. On a tie, the
      // applicable operations are still returned.
      if (highestRankInMap.getSuitabilityRank() < highestRankOpThatRejected)
      {
        // no go
        return _OPERATING_WAS_REJECTED;
      }

      return resultsMap;
    }

    if (highestRankOpThatRejected > Float.MIN_VALUE)
    {
      // some operation rejected the operating completely
      return _OPERATING_WAS_REJECTED;
    }

    // This is a shared empty map, distinct from the rejection marker, so wasExplicitlyRejected
    // stays false.
    return Collections.EMPTY_MAP;
  }

  //
  // returns all Operations of interest given our transferable
  //
  private List _getPotentialOperations()
  {
    if (_potentialOps == null)
    {
      if (_transferable == null)
      {
        // Not cached, so the operations are queried once a transferable is set.
        return Collections.EMPTY_LIST;
      }

      OperationManager manager = _targetModel.getContext().getOperationManager();
      _potentialOps = manager.createApplicableOperations(_transferable);
    }

    return _potentialOps;
  }

  //
  // in response to any state change methods, this will clear
  // our all of our caches thereby forcing a query against everything
  // next time
  //
  private void _clearCaches()
  {
    _LOGGER.finer("clearing caches");

    _potentialOps = null;
    _currentInfo = null;
    _locationsToInfoCache.clear();
  }

  //
  // initialize all fields
  //
  private void initFields()
  {
    _transferable = null;
    _actionMask = SHOW_ALL_OPERATIONS;
    _editable = true;

    // target model
    _targetModel = null;

    // DataFlavor/TransferDataInfo Stuff
    _potentialOps = null;

    // current infoMap (point returned from _compute
    // or one of its cached brethren)
    _currentInfo = null;

    // cache
    _locationsToInfoCache = new HashMap();
  }

  //
  // Returned as the result of _computeInfo when an operation
  // rejected the operating
  //
  private static final Map _OPERATING_WAS_REJECTED =
    new AbstractMap()
    {
    // Its only purpose is identity: it is always empty and never equal by reference to a computed
    // result.
    public Set entrySet() { return Collections.EMPTY_SET; }
  };

  private static final Logger _LOGGER = Logger.getLogger(OperationProcessor.class.getName());

  //change of ExtendedTransferable leads to a call to clear
  private ExtendedTransferable _transferable;

  private AbstractModel _targetModel;

  private int _actionMask;
  private boolean _editable;

  //gotten from query
  private transient List _potentialOps;

  private transient Map _currentInfo; // info of the last update

  //
  // Map of position List's to 'info' i.e. a map of ops to dap's
  //
  private Map _locationsToInfoCache;

  // Orders operations by decreasing suitability rank
  private static final Comparator _BY_RANK_COMPARATOR =
    new Comparator() {
    public int compare(Object a, Object b)
    {
      Operation opA = (Operation) a;
      Operation opB = (Operation) b;

      // A negative difference means A has the higher rank, so A sorts first and ranks come out in
      // decreasing order.
      float rankDiff = opB.getSuitabilityRank() - opA.getSuitabilityRank();

      if (rankDiff < 0)
      {
        return (-1);
      }
      else if (rankDiff > 0)
      {
        return (1);
      }
      else
      {
        // Equal ranks fall back to the hash codes, so distinct operations usually get separate
        // TreeMap keys. Two operations with equal hash codes would compare as 0, and one would
        // replace the other in the map. The int subtraction can also overflow and flip the order.
        if (opA.equals(opB))
          return 0;
        else
          return opA.hashCode() - opB.hashCode();
      }
    }
  };
}
