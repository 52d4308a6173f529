package oracle.bali.xml.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.bali.share.util.IntegerUtils;
import oracle.bali.xml.share.SafeListenerManager;
import oracle.bali.xml.share.SafePropertyChangeSupport;

//-----------------------------------------------------------------------------
/**
 * Used in support of the push and pop selection services of an
 * <CODE>XmlModel</CODE>, to encapsulate selection change data for a
 * particular 'listen-to-changes-otherwise-the-transaction-can-be-thrown-away'
 * transaction.
 */
class SelectionTransaction
{
  /**
   * Create a new 'transaction' for managing listeners and changes to the
   * selection.
   *
   * @param parentTransaction
   *   the transaction that was active when this transaction was started
   * @param addStartIndex
   *   starting index of <CODE>addedNodes</CODE> that this transaction will
   *   be dealing with
   * @param removeStartIndex
   *   starting index of <CODE>removedNodes</CODE> that this transaction
   *   should be dealing with
   * @param initialState
   *   state values (typically obtained by a call to getSnapshotState) from
   *   when the transaction was started
   */
  public SelectionTransaction(
                              SelectionTransaction parentTransaction,
                              int                  addStartIndex,
                              int                  removeStartIndex,
                              Map                  initialState
                              )
  {
    _initFields();
    // Null marks the outermost transaction: rollback and commit refuse it, and a merge into it
    // clears the shared add and remove lists.
    _parentTransaction = parentTransaction;
    // Entries of the shared added list from this index on belong to this transaction; earlier ones
    // belong to enclosing transactions.
    _addStartIndex = addStartIndex;
    _removeStartIndex = removeStartIndex;
    // Kept as given and compared key by key against the live state when a child merges in, to fire
    // property change events.
    _snapshotState = initialState;
  }

  /**
   * @param listener
   *   Listener to add to the list of ones that are notified when the
   *   selection changes.
   */
  public void addSelectionChangeListener(SetChangeListener listener)
  {
    // Lazy initialization
    if (_selectionChangeListeners == null)
    {
      // Created only on first add; the merge treats a null manager as "no listeners" and skips the
      // reference counting entirely.
      _selectionChangeListeners = new SafeListenerManager();
    }

    _selectionChangeListeners.addListener(listener);
  }

  /**
   * @param listener
   *   Listener to remove to the the list of ones that are notified when the
   *   selection changes.
   */
  public void removeSelectionChangeListener(SetChangeListener listener)
  {
    // Throws if no listener was ever added, since the manager is created lazily.
    _selectionChangeListeners.removeListener(listener);
  }

  /**
   * Adds a listener for property changes to this selection transaction.
   * PropertyChangeEvents will be delivered for changes to properties of the
   * Selection implied by a set of equivalent operations (like the addition
   * of 3 nodes to the selection).
   *
   * @param listener
   *   the listener to add
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (_propertyChangeSupport == null)
    {
      _propertyChangeSupport = new SafePropertyChangeSupport(this);
    }
    _propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a listener for property changes.
   *
   * @param listener
   *   the listener to remove
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    // Throws if no property listener was ever added, since the support object is created lazily.
    _propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Job of the model is to notify us when it's been told to clear the selection.
   */
  void __selectionCleared()
  {
    // Only recorded here; a parent picks it up on merge and reports it as a "selectionCleared"
    // property change.
    _cleared = true;
  }

  /**
   * Equalize add-events against remove-events to net out the actual changes
   * made during the transaction.
   * 
   * @param addIterator
   * 	iterator of added nodes to be processed
   * @param removeIterator
   * 	iterator of removed nodes to be processed
   * @param refCountMap
   * 	map of the reference counts to be accounted for.  Key is a Node, and the
   *  value is the Integer reference count.
   */
  private void _calculateRefCounts(ListIterator addIterator, ListIterator removeIterator, Map refCountMap)
  {
	// The map must start empty so the counts reflect only the lists passed in.
	assert refCountMap != null && refCountMap.isEmpty();
	
    // Adds count +1 and removes -1, so a node added then removed nets to 0 and drops out of the
    // changes.
    _updateRefCounts(addIterator, 1, refCountMap);
    _updateRefCounts(removeIterator, -1, refCountMap);
  }
  
/**
   * Rollback all of the selection changes that occurred in this transaction off of the current "real"
   * selection.
   * 
   * @param selectedNodes
   * 	current selection being maintained by the current Selection
   * @param addList
   * 	list of nodes added
   * @param removeList
   * 	list of nodes removed
   */
  private void _rollbackSelectionChanges(Set selectedNodes, LinkedList addList, LinkedList removeList)
  {
    // Sized from this transaction's share of the lists, not their full length.
    Map refCountMap = _createRefCountMap(addList, removeList);
    
    // The sub-lists are views, so clearing them below also trims the shared lists back to where
    // this transaction started.
    List transactionAddedList = addList.subList(_addStartIndex, addList.size());
    List transactionRemovedList = removeList.subList(_removeStartIndex, removeList.size());
    
    // Find out the current changes to the set
    _calculateRefCounts(transactionAddedList.listIterator(), transactionRemovedList.listIterator(), refCountMap);
    // Can clear our addedNodes & removedNodes now, since everyone has seen our
    // index into it!
    transactionAddedList.clear();
    transactionRemovedList.clear();     
    
    // Nothing net changed, so the selection already matches its starting contents.
    if (refCountMap.isEmpty())
    {
    	return;
    }
    
    // Get out the final set of special cases that add or remove nodes
    // that were not previously in our selection set from before.

    for (Iterator changedNodes = refCountMap.keySet().iterator(); changedNodes.hasNext(); )
    {
      Object changedNode = changedNodes.next();
      int refCount = ((Number)refCountMap.get(changedNode)).intValue();
      // Each node is expected to alternate between add and remove, so the net count stays within
      // -1..1.
      assert (refCount >= -1 && refCount <= 1);

      // Did a node which was selected get unselected?
      if (refCount == -1)
      {
        // Undo a net removal by putting the node back.
        selectedNodes.add(changedNode);
      }
      // Or did something get added that wasn't previously selected?
      else if (refCount == 1)
      {
        // Undo a net addition by taking the node out again.
        selectedNodes.remove(changedNode);
      }
    }
  }
  
  /**
   * Take an iterator of a list, and add/subtract to the positive/negative count of those nodes in a reference count map
   * 
   * @param iterator
   * 	iterator of nodes to be processed
   * @param refIncrement
   * 	the increment value -- expected to be 1 (+) or -1 (-)
   * @param currentRefCountMap
   * 	map where keys are the nodes, and the value is the reference count
   */
  private static void _updateRefCounts(ListIterator iterator, int refIncrement, Map currentRefCountMap)
  {
    assert((refIncrement == 1) || (refIncrement == -1));
    assert(currentRefCountMap != null);
    
    // Early return skips boxing the increment when there is nothing to count.
    if (!iterator.hasNext())
    {
    	return;
    }  	

   	// Nodes seen for the first time share this one boxed increment.
   	Integer refIncrementObject = IntegerUtils.getInteger(refIncrement);

    while (iterator.hasNext())
    {
      Object currNode = iterator.next();
      Object refCountObject = currentRefCountMap.get(currNode);
      
      int refCount = refIncrement;
      
      if (refCountObject != null)
      {
        // Example: a node already at -1 that is added again nets to 0; the 0 entry stays in the
        // map and is ignored by the readers.
        refCount += ((Number)refCountObject).intValue();
        refCountObject = IntegerUtils.getInteger(refCount);
      }
      else
      {
      	refCountObject = refIncrementObject;
      }
      
      currentRefCountMap.put(currNode, refCountObject);
    }
  }
  
  /**
   * Given a reference count map which tracks the relative change in selections, collects the objects
   * with a net count of 1 into <CODE>nodesAdded</CODE> and those with a net count of -1 into
   * <CODE>nodesRemoved</CODE>.
   * 
   * @param refCountMap
   * 	Map where key is a node, and value is an integer reference count
   * @param nodesAdded
   * 	Set of objects that were added to the selection
   * @param nodesRemoved
   * 	Set of objects that were removed from the selection
   */
  private static void _calculateAddedAndRemovedSets(Map refCountMap, Set nodesAdded, Set nodesRemoved)
  {
    // Both sets are filled by this method and must arrive empty and non-null.
    assert (nodesAdded != null && nodesAdded.isEmpty());
    assert (nodesRemoved != null && nodesRemoved.isEmpty());

    // Without a reference count map there is nothing to collect
    if (refCountMap == null)
    {
      return;
    }
    
    // Get out the final set of special cases that add or remove nodes
    // that were not previously in our selection set from before.

    for (Iterator changedNodes = refCountMap.keySet().iterator(); changedNodes.hasNext(); )
    {
      Object changedNode = changedNodes.next();
      int refCount = ((Number)refCountMap.get(changedNode)).intValue();
      // Entries with 0 fall through both branches, so a node added and removed within the span
      // appears in neither set.
      assert (refCount >= -1 && refCount <= 1);
      
      // Did a node which was selected get unselected?
      if (refCount == -1)
      {
        nodesRemoved.add(changedNode);
      }
      // Or did something get added that wasn't previously selected?
      else if (refCount == 1)
      {
        nodesAdded.add(changedNode);        
      }
      // cancelling entries are simply left off ...
    }
  }
   
  /**
   * Rollback the <CODE>Selection</CODE> object associated with this
   * <CODE>SelectionTransaction</CODE> and restore the state of the specified
   * <CODE>Selection</CODE> from the values saved when the transaction was
   * created.
   * 
   * @param selection
   *   <CODE>Selection</CODE> object whose state will be restored from this
   *   <CODE>SelectionTransaction</CODE>
   * @param selectedNodes
   *   current selection being maintained by the current Selection
   * @param addList
   *   list of nodes added
   * @param removeList
   *   list of nodes removed
               
   * @return parent transaction
   */
  public SelectionTransaction rollback(
                                       Selection  selection,
                                       Set        selectedNodes,
                                       LinkedList addList,
                                       LinkedList removeList
                                       )
  {
    // The outermost transaction cannot be rolled back, as there is nothing to return to.
    if (_parentTransaction == null)
    {
      throw new IllegalStateException("No parent transaction to rollback");
    }

    // Node changes are undone before the snapshot is restored, so the restored state applies to
    // the rolled-back selection.
    _rollbackSelectionChanges(selectedNodes, addList, removeList);

    // Need to restore selection state to the same as when transaction started
    selection.restoreSnapshotState(_snapshotState);
    
    return _parentTransaction;
  }

  /**
   * Commits changes made during the course of this transaction into the
   * parent transaction.
   * 
   * @param selection
   *   <CODE>Selection</CODE> object this transaction belongs to
   * @param addList
   *   list of nodes added
   * @param removeList
   *   list of nodes removed
               
   * @return parent transaction
   */
  public SelectionTransaction commit(
                                     Selection  selection,
                                     LinkedList addList,
                                     LinkedList removeList
                                     )
  {
    // The outermost transaction has no parent to merge into.
    if (_parentTransaction == null)
    {
      throw new IllegalStateException("No parent transaction to commit");
    }

    // The parent does the merging and fires events with its own listeners; this child's listeners
    // are not notified.
    _parentTransaction._mergeChildTransactionState(selection, addList,
                                                   removeList, this);
    return _parentTransaction;
  }

  /**
   * Helper method to create a reference count map given an addList and a
   * removeList.  Attempts to size the internal structures properly to the
   * size of the transaction, not the entire lists.
   * 
   * @param addList
   *   the complete list of nodes that were added to the model during this
   *   transaction
   * @param removeList
   *   the complete list of nodes that were removed from the model during
   *   this transaction
   * 
   * @return new Map to be used to determine addition/removal reference
   *   counts
   */
  private Map _createRefCountMap(List addList, List removeList)
  {
    // Example: a list of 10 entries and a start index of 7 gives a count of 3.
    final int addCount = addList.size() - _addStartIndex;
    final int removeCount = removeList.size() - _removeStartIndex;

    // Size the map from the number of entries made during this transaction
    return new HashMap((int) ((addCount + removeCount) * 1.5));
  }

  /**
   * Merge a child transaction into the state of this parent transaction.
   * 
   * @param selection
   *   the selection that this child transaction is merging itself into
   * @param addList
   *   list of nodes added within this transaction or done as part of
   *   postProcessing
   * @param removeList
   *   list of nodes removed within this transaction or done as part of
   *   postProcessing
   * @param childTransaction
   *   the child transaction whose changes we're looking to merge
   */
  private void _mergeChildTransactionState(
                                           Selection             selection,
                                           List                  addList,
                                           List                  removeList,
                                           SelectionTransaction  childTransaction
                                           )
  {
    // Careful: don't use _selectionChangeListeners or _propertyChangeSupport
    // of the childTransaction (since they be will null in almost every case!)

    // cheap way to let us just use |= here :-)
    _cleared |= childTransaction._cleared;

    // No need to build the reference counted sets, nor worry about the few
    // nodes we'll lose unless we have listeners to catch!
    if ((_selectionChangeListeners != null) && !_selectionChangeListeners.isEmpty())
    {
      // Dump in the changes made by this child transaction
      Map refCountMap = _createRefCountMap(addList, removeList);

      // Calculate the bits only contributed by the transaction which is
      // being committed by equalizing these values.
      _calculateRefCounts(addList.listIterator(childTransaction._addStartIndex),
                          removeList.listIterator(childTransaction._removeStartIndex),
                          refCountMap);

      // Each result set is sized for the worst case where every changed node lands in it.
      final int setSize = (int) (refCountMap.size() * 1.5);
      Set nodesAdded   = new HashSet(setSize);
      Set nodesRemoved = new HashSet(setSize);

      _calculateAddedAndRemovedSets(refCountMap, nodesAdded, nodesRemoved);

      // If this is a terminating transaction, then we should clear the
      // lists...else they'll be needed in the future to count things.
      if (_parentTransaction == null)
      {
        // Can clear our addedNodes & removedNodes now, since everyone has
        // seen our index into it!
        addList.clear();
        // Only the outermost transaction empties the lists; enclosing ones still need the entries
        // to count their own changes later.
        removeList.clear();
      }

      // Fire a selection change event for all selection changes
      _fireSelectionChanged(selection, nodesAdded, nodesRemoved);
    }

    // Runs whether or not selection listeners exist, comparing the child's starting snapshot
    // against the current state.
    _firePropertyChanges(selection, childTransaction._snapshotState, _cleared);

    // no one is going to need this info later, so clear it out
    if (_parentTransaction == null)
    {
      // The outermost transaction resets the flag after reporting, so the next child starts
      // uncleared.
      _cleared = false;
    }
  }

  /**
   * Fires property changes for all the properties of the selection.
   *
   * @param selection
   *   Selection whose properties have changed.
   * @param oldState
   *   Map containing the state of the selection at the beginning of 
   *   the transaction.
   * @param cleared
   *   Indicates whether the selection had been cleared during the
   *   transaction.
   */
  private void _firePropertyChanges(
                                    Selection selection,
                                    Map       oldState,
                                    boolean   cleared
                                    )
  {
    if ((_propertyChangeSupport != null) && _propertyChangeSupport.hasListeners())
    {
      // A fresh map is handed in to be filled with the current state.
      Map currentState = selection.getSnapshotState(new HashMap(7));
      // Only keys from the old snapshot are compared; keys present only in the current state
      // produce no event.
      Iterator keys = oldState.keySet().iterator();
      LinkedList changeEvents = new LinkedList();
      while (keys.hasNext())
      {
        Object currKey = keys.next();
        Object currValue = currentState.get(currKey);
        Object oldValue = oldState.get(currKey);
        // Fires when the values differ by equals, including one side being null; two nulls or
        // equal values fire nothing.
        if ((currValue != oldValue) && 
            ((currValue == null) || !currValue.equals(oldValue)))
        {
          PropertyChangeEvent event =
            new PropertyChangeEvent(selection, (String)currKey, oldValue, currValue);
          changeEvents.add(event);
        }
      }

      if (cleared)
      {
        PropertyChangeEvent clearedEvent = 
            new PropertyChangeEvent(selection, "selectionCleared", Boolean.FALSE, Boolean.TRUE);

        changeEvents.add(clearedEvent);
      }

      // All events go out together after the comparison, so listeners see a complete set of
      // changes.
      _propertyChangeSupport.firePropertyChanges(changeEvents);
    }
  }

  /**
   * Helper method to perform dispatch to setChangedListeners.
   */
  private void _fireSelectionChanged(
                                     Selection selection,
                                     Set       nodesAdded,
                                     Set       nodesRemoved
                                     )
  {
    // Callers only get here when at least one selection listener is registered.
    assert (_selectionChangeListeners != null) && !_selectionChangeListeners.isEmpty();

    // No event is fired when the net change is empty in both directions.
    if (((nodesAdded != null) && !nodesAdded.isEmpty()) ||
        ((nodesRemoved != null) && !nodesRemoved.isEmpty()))
    {
      SetChangeEvent event = new SetChangeEvent(selection, nodesAdded, nodesRemoved);

      for (Iterator listeners = _selectionChangeListeners.iterator(); listeners.hasNext(); )
      {
        SetChangeListener currListener = (SetChangeListener)listeners.next();

        try
        {
          currListener.setChanged(event);
        }
        // don't catch this
        catch (ThreadDeath td)
        {
          // ThreadDeath is rethrown so thread termination is not swallowed by the catch below.
          throw td;
        }
        catch (Throwable t)
        {
          // Don't let a failing listener stop the others from being notified
          selection.getModel().getLogger().log(Level.SEVERE, "Exception during selection change event firing:", t);
        }
      }
    }
  }

  private void _initFields()
  {
    _cleared = false;
  }

  private final int _addStartIndex;
  private final int _removeStartIndex;
  private final Map _snapshotState;
  private final SelectionTransaction _parentTransaction;
  private SafeListenerManager _selectionChangeListeners;
  private       SafePropertyChangeSupport _propertyChangeSupport;
  private boolean _cleared;

}
