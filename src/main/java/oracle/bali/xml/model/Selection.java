package oracle.bali.xml.model;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.share.UnmodifiableArrayList;
import oracle.bali.xml.share.UnmodifiableIterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * model storage for a selection set, implemented as a set of nodes in the model.
 * The order in which the nodes in a selection set is unspecified.
 * <p>
 * Write operations on a Selection are only allowed inside a transaction.
 */
public abstract class Selection 
{
  public class LockAssertingUnmodifiableIterator extends UnmodifiableIterator
  {
    public LockAssertingUnmodifiableIterator(final Iterator real)
    {
      super(real);
    }
    public Object next() 
    {
      _verifyLock();
      return super.next();
    }

    public boolean hasNext()
    {
      _verifyLock();
      return super.hasNext();
    }
  }
  
  
  /**
   * Construct the selection for an owner.
   * 
   * @param owner the model owned by the selection. May not be null.
   * @exception IllegalArgumentException thrown if the owner is null.
   */
  public Selection(final AbstractModel owner)
  {
    // The collections must exist before the first transaction is created, because
    // _startTransaction snapshots list sizes and state.
    initFields();
    if(owner == null) throw new IllegalArgumentException("No owner specified");
    this._owner = owner;
    // The constructor's own transaction becomes the root. isInTransaction is false until another
    // transaction is started on top of it, and the root is never locked.
    _startTransaction(); 
    // The root is fixed here. commitTransaction reports completion when the current transaction
    // returns to this object.
    _rootTransaction = this._currTransaction;
  }
  
  /**
   * Provide the active cursor location for a selection.
   * 
   * @return the cursor, or null when unspecified.
   */
  public DomPosition getCursorLocation()
  {  
    return _cursorLocation;
  }
      
  public DomPosition setCursorLocation(DomPosition newCursorLocationPre)
  {
    this.checkTransaction();
    // The model may adjust the requested position. The adjusted value is the one validated, stored
    // and returned, and it can differ from the argument.
    final DomPosition newCursorLocation = this.getModel().convertInsertionPosition(newCursorLocationPre);
    checkValidDomPosition(newCursorLocation);
    setCursorLocationImpl(newCursorLocation);
    return newCursorLocation;
  }
  
  /**
   * Provide the active drop location for a selection.
   * 
   * @return the drop location, or null when unspecified.
   */
  public DomPosition getDropLocation()
  {  
    return _dropLocation;
  }
      
  public DomPosition setDropLocation(DomPosition newDropLocation)
  {
    this.checkTransaction();
    // A null drop location passes validation and clears the drop location.
    checkValidDomPosition(newDropLocation);
    setDropLocationImpl(newDropLocation);
    return newDropLocation;
  }

  
  /**
   * Provide the earliest selected node in a selection, according to DOM preorder traversal.
   * 
   * @return the earliest selected node, null if no nodes are selected.
   */
  public Node getEarliestSelectedNode()
  {
    _verifyLock();
    final Iterator selection = getSelectedNodes();
    Node earliestNode = null;
    final TreeTraversal trav = getModel().getTreeTraversal();
    while (selection.hasNext())
    {
      // Keeps whichever of the two nodes comes earlier in preorder. The first comparison is
      // against null, so each pass folds one more selected node into the result.
      earliestNode = DomUtils.earlierPreorderNode(trav, earliestNode, (Node) selection.next());
    }
    
    return earliestNode;
  }
  
  public final AbstractModel getModel() 
  {
    return _owner;
  }

  /**
   * Provide the latest selected node in a selection, according to DOM preorder traversal.
   * 
   * @return the latest selected node, null if no nodes are selected.
   */
  public Node getLatestSelectedNode()
  {
    _verifyLock();
    final Iterator selection = getSelectedNodes();
    final TreeTraversal trav = getModel().getTreeTraversal();
    Node latestNode = null;
    while (selection.hasNext())
    {
      // Same fold as getEarliestSelectedNode, keeping the later node of each pair.
      latestNode = DomUtils.laterPreorderNode(trav, latestNode, (Node) selection.next());
    }
    
    return latestNode;
  }
  
  /** 
   * Provide the first selected node, in unspecified order. If
   * the selection is empty, then null is returned
   * @return the first selected node, or null if none are selected 
   * */
  public Node getFirstSelectedNode()
  {
    _verifyLock();
    final Iterator itor = getSelectedNodes();
    if (itor.hasNext())
    {
      return (Node)itor.next();
    }
    return null;
  }

  /**
   * Test for an empty selection.
   * 
   * @return true if the selection is empty, false otherwise.
   */
  public boolean isEmpty()
  {
    _verifyLock();
    return _selectedNodes.isEmpty();
  }
  
  /**
   * Remove all nodes from the selection, and clear the range selection.
   * 
   * @return true if selection was altered - false if the selection is empty at method invocation.
   */
  public boolean clear()
  {
    checkTransaction();

    // The transaction is notified of a clear even when the selection is already empty and the
    // method returns false.
    _currTransaction.__selectionCleared();
    
    if (_selectedNodes.isEmpty())
    {
      // A range covering no nodes may still be set while the node set is empty, so it is dropped
      // here as well.
      _rangeSelection = null;
      return false;
    }
    // The cleared nodes are queued as removals so the transaction can report or roll them back.
    // The range is dropped in the same step, just as it is for individual removals.
    _removeList.addAll(_selectedNodes);
    _selectedNodes.clear();
    _rangeSelection = null;
    
    if (_LOGGER.isLoggable(Level.FINE))
    {
      _LOGGER.log(Level.FINE, "Cleared selection: {0}", this);
    }
    return true;
  }

  /**
   * Extend the current selection with the supplied node.
   * 
   * @param domNode the node to be added to the selection. May not be null,
   *        and must be part of the owner hierarchy.
   * @return true if the selection was not previously selected
   *         and was successfully added.
   * @exception IllegalArgumentException thrown if the node does not satisfy
   *            constraints.
   *            
   * @see #checkValidNode
   */
  public final boolean add(final Node domNode)
  {
    checkTransaction();
    checkValidNode(domNode);
    return addImpl(domNode);
  }

  /**
   * Remove a single node from the selection. If the node is not
   * part of the current selection, then no action is taken.
   * 
   * @param domNode the node to be removed from the selection. May not be null, and
   *                must be part of the owner hierarchy.
   * @return true if the selection was previously selected, and is 
   *         no longer selected.
   * @exception IllegalArgumentException thrown if the node does not satisfy
   *            constraints.
   * @see #checkValidNode
   */  
  public final boolean remove(final Node domNode)
  {
    checkTransaction();
    checkValidNode(domNode);
    return removeImpl(domNode);
  }
  
  /**
   * Sets selection to a single node.
   * 
   * @param domNode the node to be selected. May not be null and
   *                must be part of the owner hierarchy.
   * @return true if the selection changed.
   * @exception IllegalArgumentException thrown if the node does not satisfy
   *            constraints.
   * @see #checkValidNode
   */
  public final boolean set(final Node domNode)
  {
    return set(Collections.singleton(domNode));
  }

  /**
   * Set selection to the supplied nodes, discarding the current selection.
   * 
   * @param nodes collection of nodes to be the selection. May be empty,
   *              but may not be null, and all nodes must be instance of Node, 
   *              which are in owner hierarchy.
   * @return true if the selection changed (false if the current selection
   *              already equals the supplied nodes).
   * 
   * @exception IllegalArgumentException thrown if any node in the set is null or
   *            does not satisfy constraints.
   * @exception ClassCastException thrown when a non-Node is in the collection.
   * @see #checkValidNode
   */
  public final boolean set(final Collection nodes)
  {
    checkTransaction();
    // Compares the current node set with the argument by set equality. When they match, nothing is
    // cleared or recorded in the transaction lists.
    if(_selectedNodes.equals(nodes)) return false;
    clear(); 
    add(nodes);
    return true;
  }

  /**
   * Remove the supplied collection of nodes from the selection.
   * 
   * @param nodes the node collection to be removed from the selection. May be empty,
   *              but may not be null, and all nodes must be instance of Node. 
   * @exception IllegalArgumentException thrown if the node does not satisfy
   *            constraints.
   * @exception ClassCastException thrown when a non-Node is in the collection.
   * @see #checkValidNode
   */
  public final void remove(final Collection nodes)
  {
    checkTransaction();
    for (final Iterator removalNodes = nodes.iterator(); 
        removalNodes.hasNext(); 
        )
    {
      final Node currNode = (Node)removalNodes.next();
      checkValidNode(currNode);
      removeImpl(currNode);
    }
  }
  
  /**
   * Add the supplied collection of nodes to the selection.
   * 
   * @param nodes the node collection to be added to the selection. May be empty,
   *              but may not be null, and all nodes must be instance of Node. 
   * @exception IllegalArgumentException thrown if the node does not satisfy
   *            constraints.
   * @exception ClassCastException thrown when a non-Node is in the collection.
   * @see #checkValidNode
   */
  public final void add(final Collection nodes)
  {
    checkTransaction();
    for (final Iterator addNodes = nodes.iterator(); 
        addNodes.hasNext(); 
        )
    {
      final Node currNode = (Node)addNodes.next();
      checkValidNode(currNode);
      addImpl(currNode);
    }
  }
  
  
  
  /**
   * Return the selected nodes as an array of Node instances.
   * 
   * @return an array of the selection nodes, in an unspecified order. The array may be empty, but
   *         not null.
   */
  public Node[] getSelectedNodesArray()
  {
    _verifyLock();
    final Node[] nodes = new Node[size()];
    // The set is copied into a presized array. An empty selection returns a fresh zero-length
    // array without touching the set.
    if(nodes.length != 0) 
      return (Node[])_selectedNodes.toArray(nodes);
    else return nodes;    
  }


  public List getSelectedNodesList()
  {
    _verifyLock();
    return isEmpty() 
         ? Collections.EMPTY_LIST 
         : new UnmodifiableArrayList(getSelectedNodesArray());
  }
  
  /**
   * Return the number of selected nodes.
   * 
   * @return the number of selection nodes, which may be zero.
   */
  public int size()
  {
    _verifyLock();
    return _selectedNodes.size();
  }
  
  /**
   * Return true if the node is selected.
   * 
   * @param domNode the node to be tested. May not be null.
   * @return true if the node is in the current selection.
   * @see #checkValidNode
   */
  public boolean contains(final Node domNode)
  {
    _verifyLock();
    checkValidNode(domNode);
    return _selectedNodes.contains(domNode);
  }
  
  /**
   * Return true if the node is the only node contained in the selection. If
   * the selection is empty, the method returns false.
   * 
   * @param domNode the node to be tested. May not be null.
   * @return true if the node is the only contained in the current selection.
   * @see #checkValidNode
   */
  public boolean containsOnly(final Node domNode)
  {
    _verifyLock();
    checkValidNode(domNode);
    // Reference identity is used. With exactly one element, the first selected node is the only
    // one.
    return _selectedNodes.size() == 1 && domNode == getFirstSelectedNode();
    
  }

  /**
   * Return an iterator which returns selected nodes, in unspecified order.
   * Each step of the iterator verifies the model lock.
   * 
   * @return an unmodifiable iterator of the selected nodes. It may be empty, but is never null.
   *
   * @see java.util.Iterator
   */
  public Iterator getSelectedNodes()
  {
    _verifyLock();
    // Every hasNext and next call rechecks the model lock, so holding the iterator past lock
    // release fails on its next step.
    return new LockAssertingUnmodifiableIterator(_selectedNodes.iterator());
  }

  /**
   * Provide a count of selected nodes. (result may be zero).
   * 
   * @return the number of nodes currently selected. 
   */
  public int getSelectedNodesCount()
  {
    _verifyLock();
    return _selectedNodes.size();
  }


  /**
   * Constructs a first-class DomRange instance from a pair of DomPositions, 
   * so that these two DomPositions denote a range.
   * The two DomPositions need not be in document order.
   * @return the created DomRange instance.
   */
  public final DomRange createDomRange(final DomPosition first, final DomPosition second)
  {
    _verifyLock();
    return DomRange.create(first, second, getModel().getTreeTraversal());
  }
  
    
  /**
   * Extends the current range selection to include the given position, and modifies 
   * the range selection accordingly. Nothing changes if the position compares equal
   * to the current range.
   * <p>If there is no current range, then an IllegalStateException is thrown. 
   * 
   * @param pos the position the current range is to be extended to.
   */
  public void extendRangeSelection(final DomPosition pos) 
  {
    checkTransaction();
    if(!hasRangeSelection()) throw new IllegalStateException("can't extend since there is no current range!");
    
    final TreeTraversal treeTraversal = getModel().getTreeTraversal();
    final DomRange oldRange = getRangeSelection();
    // The range is left unchanged when the position compares equal to it.
    if (oldRange.compareTo(treeTraversal, pos, true) != 0)
    {
      setRangeSelection(oldRange.getExtendedRange(treeTraversal, pos));
    }
  }

  /**
   * Modifies the start insertion point of the range selection. If there is no current range,
   * then an IllegalStateException is thrown. 
   * @param pos the new start position for the range.
   */
  public void moveRangeSelectionStart(final DomPosition pos)
  {
    checkTransaction();
    if(!hasRangeSelection()) throw new IllegalStateException("can't move selection start since there is no current range!");
    
    final DomRange oldRange = getRangeSelection();
    final DomRange changed = oldRange.getRangeWithNewStart(getModel().getTreeTraversal(), pos);
    setRangeSelection(changed);
  }
  
  /**
   * Modifies the end insertion point of the range selection. If there is no current range,
   * then an IllegalStateException is thrown. 
   * @param pos the new end position for the range.
   */
  public void moveRangeSelectionEnd(final DomPosition pos)
  {
    checkTransaction();
    if(!hasRangeSelection()) throw new IllegalStateException("can't move selection end since there is no current range!");
    
    final DomRange oldRange = getRangeSelection();
    final DomRange changed = oldRange.getRangeWithNewEnd(getModel().getTreeTraversal(), pos);
    setRangeSelection(changed);
  }
  
  /**
   * Sets the current range selection to be the given one. If a range selection is already set,
   * then it is replaced with the new one, and the selected nodes become the nodes in the range.
   * 
   * @param range - the new current range selection. May be null to clear the selection.
   */
  public void setRangeSelection(final DomRange range)
  {
    checkTransaction();
    if(range == null) 
    {
      clear();
    }
    else if(!range.equals(_rangeSelection))
    {
      set(range.getNodesInRange(getModel().getTreeTraversal()));
      _rangeSelection = range;
    }
  }

  /**
   * 
   * @return true if there is a current range selection set.
   */
  public boolean hasRangeSelection()
  {
    // Unlike the other getters, this one does not check the lock.
    return _rangeSelection != null;
  }
  
  /**
   * 
   * @return the current range selection, or null if not set.
   */
  public DomRange getRangeSelection()
  {
    _verifyLock();
    return _rangeSelection;
  }

  
  
  
  /**
   * Verify the node is suitable to be selected. The node may not be null, and
   * must be sourced from the selection document, attached to a document hierarchy
   * owned by the selection document, or be the selection document itself.
   * 
   * @param node the candidate node to be tested. May not be null.
   * @exception IllegalArgumentException thrown if the node is null, or not in the document
   *            hierarchy that owns the model.
   * @exception DOMException thrown if the node is not from the selection document.
   */
  public void checkValidNode(final Node node)
  {
    _verifyLock();
    if(node == null) throw new IllegalArgumentException("null node!"); 
    
    // the selected node must be the selection document, or owned by it
    final Document nodeDocument = node.getOwnerDocument();
    final Document selectionDocument = getSelectionDocument();
    // The document node itself has no owner document, so it is accepted by identity.
    if( (nodeDocument != selectionDocument) &&
         (node != selectionDocument) ) 
    {
      throw new DOMException(
        DOMException.WRONG_DOCUMENT_ERR, 
        "Not selection document:" + nodeDocument);
    }
    // the node must also be in the model's document hierarchy
    if(!getModel().isInModelDocumentHierarchy(node))
    {
      throw new IllegalArgumentException("Node not in document hierarchy!");
    }
  }
  
  /**
   * Verify the DomPosition is suitable to be selected, by checking
   * its target node.
   *
   * @param newDomPosition - the DomPosition being tested to be valid. null is valid.
   * @exception IllegalArgumentException thrown when invalid.
   */
  public void checkValidDomPosition(final DomPosition newDomPosition)
  {
    _verifyLock();
    if(newDomPosition != null)
    {
      // A position is valid exactly when its target node is a valid selectable node.
      this.checkValidNode(newDomPosition.getTargetNode());
    }
  }
  
  /**
   * Provide a string summary of the selection. This includes the selection object identity,
   * and the nodes within the selection. It is intended purely to support debugging.
   *
   * @return a summary of the selection, for debugging.
   */
  public String toString()
  {
    return super.toString() + " selection=" + _selectedNodes;
  }

  /**
   * Acquires the model write lock and starts a new transaction nested in the
   * current one, recording the current sizes of the add and remove lists
   * and a snapshot of the selection state.
   * 
   * @see #commitTransaction
   * @see #__rollbackTransaction
   */
  void __startTransaction()
  {
    getModel().__acquireWriteLock();
    _startTransaction();
  }
        
  /**
   * Opens a new transaction nested in the current one, without locking.
   */
  private void _startTransaction()
  {
    // Each transaction records its parent, the current sizes of the add and remove lists, and a
    // state snapshot. Rollback or commit uses these to find what changed after that point.
    _currTransaction = new SelectionTransaction( _currTransaction,
                                                 _addList.size(), _removeList.size(), 
                                                 getSnapshotState(new HashMap(7)));
  }
  
  /**
   * Roll back the current transaction, undoing the changes to the selected
   * nodes recorded since it started, and release the model write lock.
   * @see #__startTransaction
   */
  void __rollbackTransaction()
  {
    // Rollback returns the parent transaction. The write lock taken in __startTransaction is
    // released afterwards.
    _currTransaction = _currTransaction.rollback(this, _selectedNodes, _addList, _removeList);
    getModel().__releaseWriteLock();
  }
      
  /**
   * Commit the current transaction, make its parent the current transaction,
   * and release the model write lock.
   * @return true if no nested transaction remains open, false if more transactions are still active.
   */
  protected boolean commitTransaction()
  {
    _currTransaction = _currTransaction.commit(this, _addList, _removeList);
    getModel().__releaseWriteLock();
    // True only when the outermost user transaction was just committed.
    return _currTransaction == _rootTransaction;
  }
  
  /////// Protected and private ///////////
  
  /**
   * Implementation of selection addition, as delegate for the add methods.
   * 
   * Clients must call 
   * <code>checkTransaction</code> to assure this cannot be called at times
   * when a transaction must be rolled back.
   * @see #checkTransaction 
   */
  protected boolean addImpl(final Node domNode)
  {
    return addNodeDirectly(this, domNode);
  }
  
  /**
   * Implementation of selection removal, as delegate for the remove methods.
   * 
   * Clients must call 
   * <code>checkTransaction</code> to assure this cannot be called at times
   * when a transaction must be rolled back.
   * @see #checkTransaction 
   */
  protected boolean removeImpl(final Node domNode)
  {
    return removeNodeDirectly(this, domNode);
  }

  /**
   * Populate the supplied Map with state information, used by the snapshot
   * recording mechanism for transactions.
   * Subclasses should call their super's method when overriding this,
   * to have a complete picture of state.
   * Ensures the same param that is passed in is returned
   * @return the Map filled with state information
   */
  protected Map getSnapshotState(final Map snapshotState)
  {
    snapshotState.put("cursorLocation", _cursorLocation);
    snapshotState.put("dropLocation", _dropLocation);
    snapshotState.put("rangeSelection", _rangeSelection);
    // The same map is returned so subclasses can chain further put calls onto it.
    return snapshotState;
  }
  
  /**
   * Restore state info previously recorded by getSnapshotState.
   * Subclasses should call their super's method when overriding this,
   * to have a complete picture of state.
   */
  protected void restoreSnapshotState(final Map snapshotState)
  {
    this.setCursorLocationImpl((DomPosition) snapshotState.get("cursorLocation") );
    this.setDropLocationImpl((DomPosition) snapshotState.get("dropLocation") );
    // The field is written directly because setRangeSelection requires an open transaction and
    // would rebuild the node set.
    _rangeSelection = (DomRange) snapshotState.get("rangeSelection");
  }
  
  /**
   * Installs a selection change listener on the current transaction.
   * 
   * @param listener the listener for selection changes to this model.
   */
  protected void addSelectionChangeListener(final SetChangeListener listener)
  {
    _currTransaction.addSelectionChangeListener(listener);
  }
  
  /**
   * Remove a selection change listener from the current transaction.
   * 
   * @param listener the listener to be removed.
   */
  protected void removeSelectionChangeListener(final SetChangeListener listener)
  {
    _currTransaction.removeSelectionChangeListener(listener);
  }

  /**
   * Installs a <code>PropertyChangeListener</code> on the current transaction.
   * @param listener the listener for property changes to this model.
   */
  protected void addPropertyChangeListener(final PropertyChangeListener listener)
  {
    _currTransaction.addPropertyChangeListener(listener);
  }

  /**
   * Remove a PropertyChangeListener from the current transaction.
   * 
   * @param listener the listener to be removed.
   */
  protected void removePropertyChangeListener(final PropertyChangeListener listener)
  {
    _currTransaction.removePropertyChangeListener(listener);
  }
  
  /**
   * Check that a transaction other than the root transaction is open, and that
   * the model write lock is held, before the selection is mutated.
   * 
   * @exception IllegalStateException thrown if no transaction is open.
   */
  protected final void checkTransaction()
  {
    if(!isInTransaction()) 
      throw new IllegalStateException("No Mutation allowed outside of transaction");
    _verifyWriteLock();
  }

  /**
   * Used by <code>Selection</code> and its subclasses to remove a node
   * from a selection. This is the method used to 
   * perform removals that have no accompanying constraint checking. A removed
   * node is recorded in the remove list and the range selection is cleared.
   * 
   * @param selection - the Selection whose selected node set will be altered.
   * @param node - the Node to be removed.
   * @return true if the selected node was removed (false if it was already removed).
   */
  protected static boolean removeNodeDirectly(
                final Selection selection,
                final Node node)
  {
    selection._verifyWriteLock();
    // Set semantics mean a node that was not selected produces no remove-list entry and does not
    // clear the range.
    boolean removed = selection._selectedNodes.remove(node);
    if(removed) 
    {
      selection._removeList.add(node);
      // Any direct change to the node set invalidates the range, because it may no longer match
      // the nodes in it.
      selection._rangeSelection = null;
    }
    if(_LOGGER.isLoggable(Level.FINE))
    {
      _LOGGER.log(Level.FINE, "removeNode: {0} from selection {1} (model={2}) {3}", 
                new Object[]{
                    selection.getModel().getXmlMetadataResolver().getMediumDisplayName(node),
                    selection,
                    selection.getModel(),
                    removed ? "" : " (node was already not selected)"
                  });
    }
    
    return removed;
  }
  
  /**
   * Used by <code>Selection</code> and its subclasses to add a node
   * to a selection. This is the method used to 
   * perform additions for which constraints were checked higher
   * up than here. An added node is recorded in the add list and the
   * range selection is cleared.
   * 
   * @param selection - the Selection whose selected node set will be altered.
   * @param node - the Node to be added.
   * @return true if the selected node was newly added to the selected node set
   */
  protected static boolean addNodeDirectly(
                                           final Selection selection, 
                                           final Node node) 
  {
    selection._verifyWriteLock();
    // A duplicate add returns false and leaves both the add list and the range untouched.
    boolean added = selection._selectedNodes.add(node);
    if(added) 
    {
      selection._addList.add(node);
      selection._rangeSelection = null;
    }
    if(_LOGGER.isLoggable(Level.FINE))
    {
      _LOGGER.log(Level.FINE, "addNode: {0} to selection {1} (model={2}) {3}", 
                new Object[]{ 
                   selection.getModel().getXmlMetadataResolver().getMediumDisplayName(node),
                    selection, 
                    selection.getModel(), 
                    added ? "" : " (node was already selected)"
                  });
    }
    
    return added;
  }
  
  /**
   * To clear the current range selection when the nodes corresponding to the start
   * and end positions have been removed from the model.
   * So we clear the range but preserve the set of selected nodes; 
   * this is to correctly handle cases where the selection comprises disjoint node subtree roots.
   */
  protected final void clearRangeSelectionPreservingNodes()
  {
    _rangeSelection = null;
  }
  
  /**
   * To add node subtree to current selection only if the current range selection isn't null,
   * and the node is within that range.
   * @see #_updateNodeSubtree
   */
  protected final void addNodeSubtreeIfWithinSelectedRange(final Node node)
  {
    // Only nodes lying inside an existing range are pulled into the selection.
    if(hasRangeSelection() && getRangeSelection().isInRange(getModel().getTreeTraversal(), node))
    {
      _updateNodeSubtree(node, true);
    }
  }
  
  /**
   * Handle deletion of a subtree rooted at the given node from the model (e.g. by undo'ing an insertion).
   * This will gather together all the affected nodes and remove them from the selection,
   * and also handle any affected range selection endpoints.
   * @param targetNode - the node corresponding to the subtree root to be removed from the selection.
   */
  protected final void handleRemovalFromModel(final Node targetNode)
  {
    checkTransaction();
    final DomRange oldRange = getRangeSelection();
    final TreeTraversal traversal = getTreeTraversal();
    final Set removedSubtreeNodes = DomUtils.getNodesInSubtree(traversal, targetNode);
    // Removing the subtree's nodes clears _rangeSelection as a side effect whenever any of them
    // was selected. For that reason the old range is captured first and restored or adjusted
    // afterwards.
    remove(removedSubtreeNodes);
    if(oldRange != null)
    {
      final DomPosition oldStart = oldRange.getStart();
      final Node oldStartNode = oldStart.getTargetNode();
      final DomPosition oldEnd = oldRange.getEnd();
      final Node oldEndNode = oldEnd.getTargetNode();
      final boolean startWasDeleted = removedSubtreeNodes.contains(oldStartNode);
      final boolean endWasDeleted = removedSubtreeNodes.contains(oldEndNode);
      // Both endpoints are gone, so the range is dropped. Nodes selected outside the deleted
      // subtree are kept.
      if(startWasDeleted && endWasDeleted)
      {
        clearRangeSelectionPreservingNodes();        
      }
      else if(!startWasDeleted && !endWasDeleted)
      {
        // The remove() call above cleared the range through removeNodeDirectly whenever a selected
        // node left the set, so an untouched range has to be put back explicitly.
        _rangeSelection = oldRange;
      }
      else if(startWasDeleted)
      {
        // we started before or within the deleted region, ended after it:
        // locate the 'next' node after the deleted region, that's the new start.
        // If we've extended to or beyond where the end was, clear the selection.
        final Node newStartNode = _nextNodeNotInSet(removedSubtreeNodes, oldStartNode, oldEndNode);
        // Null means the traversal ran out before reaching a surviving node, so there is no start
        // to move to.
        if(newStartNode == null)
        {
          clearRangeSelectionPreservingNodes();
        }
        else if(newStartNode == oldEndNode)
        {
          // we've segued to match the end: if the last range was exclusive we're empty, otherwise inclusive
          if(oldEnd.isBefore())
            clearRangeSelectionPreservingNodes();
          else
            _rangeSelection = createDomRange(oldEnd.getBeforePosition(), oldEnd);
        }
        else
        {
          // The new start is placed at offset 1 of the first surviving node. The old end keeps its
          // own offset, so the end of the range does not move.
          _rangeSelection = createDomRange(DomPositionFactory.createDomPosition(newStartNode, DomPosition.BEFORE), oldEnd);
        }
      }
      else if(endWasDeleted)
      {
        // we ended within the deleted region: a new end is only found when the
        // end node itself was the removed subtree root, otherwise the range is cleared
        DomPosition newEnd = null;
        // Only when the deleted subtree root is itself the end node is a replacement end computed.
        // An end node deeper inside the deleted subtree leaves newEnd null and clears the range.
        if(oldEndNode == targetNode)
        {
          // this is the node we removed - we have to get a new end postion
          // try the next sibling, then the previous sibling, then the parent
          final Node nextSibling = traversal.getNextSibling(oldEndNode);
          if(nextSibling != null)
            newEnd = DomPositionFactory.createDomPosition(nextSibling, DomPosition.BEFORE);
          else
          {
            final Node prevSibling = traversal.getPreviousSibling(oldEndNode);
            if(prevSibling != null)
              newEnd = DomPositionFactory.createDomPosition(prevSibling, DomPosition.AFTER);
            else
              newEnd = DomPositionFactory.createDomPosition(
                traversal.getParentNode(oldEndNode), 
                0);
          }
        }
        // Clears the range when no replacement end was found; otherwise the old start is kept and
        // paired with the new end.
        if(newEnd == null)
          clearRangeSelectionPreservingNodes();
        else
          _rangeSelection = createDomRange(oldStart, newEnd);
      }  
    }
  }
  
  protected final Document getSelectionDocument()
  {
    _verifyLock();
    return getModel().getDocument();
  }
    
  protected final TreeTraversal getTreeTraversal()
  {
    _verifyLock();
    return getModel().getTreeTraversal();
  }
  
  /**
   * To provide the selection storage to subclasses; only allowed outside a transaction.
   */
  protected LinkedHashSet getSelectedNodeStorage()
  {
    _verifyLock();
    // Direct access to the storage would bypass the add and remove lists, so it is refused while a
    // transaction is open.
    if(isInTransaction()) throw new IllegalStateException("No updating selection storage inside transaction");
    return _selectedNodes;
  }

  protected Set getSelectedNodeSet()
  {
    _verifyLock();
    // This returns the live set without a transaction check. Changes made through it skip the add
    // and remove lists.
    return _selectedNodes;
  }
  
  /**
   * A transaction is open when the current transaction differs from the root transaction.
   */
  protected final boolean isInTransaction()
  {
    return _rootTransaction != _currTransaction;
  }
  
  /**
   * Set the cursor location by this method only!
   */
  protected final void setCursorLocationImpl(final DomPosition newCursorLocation)
  {
    this._cursorLocation = newCursorLocation;
  }
  
  /**
   * Set the drop location by this method only!
   */
  protected final void setDropLocationImpl(final DomPosition newDropLocation)
  {
    this._dropLocation = newDropLocation;
  }
  
  /**
   * To find the next node in traversal order after the start node that does not belong to
   * the given set (e.g. a collection of deleted nodes).
   * 
   * @param stopAt - the external stopping point. When advancing from left to right, we 
   *                 don't examine nodes beyond this one.
   * @return the node if we found one, otherwise null.
   */
    private Node _nextNodeNotInSet(final Set set, final Node start, final Node stopAt)
    {
      _verifyLock();
      Node newStartNode = start;
      do
      {
        // Walks forward in traversal order, skipping nodes that belong to the set. The walk stops
        // at the first node outside the set, at stopAt even when stopAt is in the set, or at null
        // once the traversal runs out.
        newStartNode = getTreeTraversal().getNextNode(newStartNode);
      } while( newStartNode != null && newStartNode != stopAt && set.contains(newStartNode));
      
      return newStartNode;    
  }
  

    /**
     * Used by Selection to add/remove node subtree from the selected nodes set. 
     * This should be used very carefully. One application is to update the selection
     * if a range selection exists and a new node subtree is inserted into the range.
     * Another is to deselect a deleted node subtree. The node passed in
     * and its subtree will be added, and add/removes will be reflected in the transaction.
     * @param node we wish to add or remove
     * @param isAdd true to add the subtree, false to remove it
     * @see #removeNodeDirectly
     * @see #addNodeDirectly
     */
  private void _updateNodeSubtree(final Node node, final boolean isAdd)
  {
    _verifyLock();
    if(isAdd)
    {
      // Only real changes enter the add or remove list. The range is not cleared here, which
      // differs from addNodeDirectly.
      final boolean changed = _selectedNodes.add(node);
      if(changed) _addList.add(node);
    }
    else
    {
      final boolean changed = _selectedNodes.remove(node);
      if(changed) _removeList.add(node);
    }
    
    /*** do it for all children, and recursively: ***/
    final TreeTraversal trav = getModel().getTreeTraversal();
    // Recurses child by child, so stack depth follows the depth of the subtree.
    for (Node child = trav.getFirstChild(node); child != null; 
                child = trav.getNextSibling(child))
    {
      _updateNodeSubtree(child, isAdd);    
    }
  }
  
  /**
   * Verify the repository lock is held by the current thread. 
   */
  private void _verifyLock()
  {
    getModel().__verifyLock();
  }

  private void _verifyWriteLock()
  {
    getModel().__verifyWriteLock();
  }
  
  /**
   * Initialization taking place prior to <code>Selection</code> construction.
   */
  private void initFields()
  {
    this._rangeSelection = null;
    _selectedNodes = new LinkedHashSet();
    _removeList = new LinkedList();
    _addList = new LinkedList();
  }
  
  /**
   * When non-null, it denotes the current range selection. It is cleared whenever
   * nodes are added to or removed from the selection directly.
   * {@link #extendRangeSelection} requires that this be non-null.
   * @see #setRangeSelection
   * @see #extendRangeSelection
   */
  private DomRange _rangeSelection;
  
  private SelectionTransaction _currTransaction;
  private SelectionTransaction _rootTransaction;
  private final AbstractModel _owner;
  
  /* use a LinkedHashSet for preservation of order of updates, as this may be relevant to
   * some listeners. 
   */
  private LinkedHashSet _selectedNodes; 
  
  /* To support node removal reporting from transactions. */ 
  private LinkedList/*<Node>*/ _removeList;
  /* To support node addition reporting from transactions. */
  private LinkedList/*<Node>*/ _addList;
  private DomPosition _cursorLocation;
  private DomPosition _dropLocation;
  

  /// LOGGER ///
  private static final Logger _LOGGER = Logger.getLogger(Selection.class.getName());
    
}
