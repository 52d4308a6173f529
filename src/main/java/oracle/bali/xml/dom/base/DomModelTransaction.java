package oracle.bali.xml.dom.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.DomModelEvent;
import oracle.bali.xml.dom.DomModelListener;
import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.share.SafeListenerManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MutationEvent;

/**
 * The main DomModelImpl class sends mutation events through this abstract
 * class.  This allows for recursive nesting and operation of transactional
 * DOM batch updates and is completely transparent to the end user.  This
 * allows for nearly transparent creation of a changed region of Dom.
 * This abstract class has two subclasses:  the primary abstract class 
 * for the main model itself, and a child subclass, which when rolled back
 * will undo all child Dom mutation events, when committed will send the
 * mutation events up to the parent model, and when resent a commit, stops
 * processing Dom mutation events altogether.
 */
public abstract class DomModelTransaction
{
  public final BaseDomModel getModel() { return _model; }

  public final Document getDocument() {return getModel().getDocument();}

  public ChildDomModelTransaction startNestedTransaction(String description)
  {
    // Only one nested transaction may be open at a time; setNestedTransaction throws if one
    // already is.
    ChildDomModelTransaction child = new ChildDomModelTransaction(_model, this, 
      description);
    setNestedTransaction(child);
    return child;
  }

  /**
   * Sets the nested transaction.
   * @param child The newly created nested transaction.
   */
  protected void setNestedTransaction(ChildDomModelTransaction child)
  {
    if (_child != null)
      throw new IllegalStateException("Transaction already open");
    _child = child;
  }

  /**
   * Commits any changes made to this child.  Notes that changes were made
   * and sends them on to my parent, ultimately committing them.
   * @param changeIncrement How much to increment change counts
   */
  protected void commitChild(int changeIncrement)
  {
    ChildDomModelTransaction child;
    Node    changeTarget;
    int changeFlags;
    // Synchronize the updating of the change target and change flags
    // to prevent inconsistent information to be computed by the other
    // thread.
    synchronized (this)
    {
      child = _child;
      if (child == null)
        throw new IllegalStateException("Parent has no child transaction to commit");
      try
      {
        // Note that we do NOT null out the _parent variable, which allows us
        // to enforce that we can't do the following ordering:
        // start1(), start2(), commit1() - since we never start2().
        _child = null;
        // A RuntimeException here puts the child back, so the transaction stays open and can still
        // be committed or rolled back.
        updateChangeTarget(child, changeIncrement);
        // Compute these now while we're synchronized
        changeTarget = getChangeTarget();
        changeFlags  = getChangeFlags();
      }
      catch (ThreadDeath td)
      {
        // Let the caller know we were signaled to die.  Per documentation
        // of ThreadDeath, we should not handle this condition.
        throw td;
      }
      catch (RuntimeException e)
      {
        // Restore the child and log WARNING so at least we know something
        // bad happened.
        _child = child;
        getModel().getLogger().log(Level.WARNING, "Unexpected Exception!", e);
        throw e;
      }
    } // synchronized changes
    // The child's nested record lists are flattened into plain DomChange objects for listeners.
    fireSubtreeChanged(changeTarget, changeFlags, _createDomChangeList(
      child.getMutationChanges()), null, child.getNodeChangeDetails());
  }

  /**
   * Rolls back the current transaction.
   */
  protected void rollbackChild()
  {
    if (_child == null)
      throw new IllegalStateException("Parent has no child transaction to rollback");
    _child = null;
  }

  /**
   * Gets the committed change target.
   * This is only useful for determining post-commit change target.
   * A null value means that there were no changes.
   * @return The on-screen changed node, or null if no change occurred.
   */
  protected Node getChangeTarget()
  {
    // This throws NullPointerException unless a child is open; ChildDomModelTransaction overrides
    // it to return its own target.
    return _child.getChangeTarget();
  }

  /**
   * Gets the nested change flags for the transaction.
   * @return The change flags.
   */
  protected int getChangeFlags()
  {
    return _child.getChangeFlags();
  }

  // Called from Child class object to notify parent of changes.
  protected void updateChangeTarget(ChildDomModelTransaction child, 
    int changeIncrement)
  {
  }

  /**
   * Commits all changes to this document.  This passes enough of the 
   * changes up to the main Dom model handler so that it can work as
   * expected.  However, it does not affect undo operations, and important
   * API issues such as adding child nodes will work, but uncompressed
   * on undo/redo.
   */
  public abstract DomModelTransaction commit();
  
  /**
   * Rolls back all changes to this document.  This merely calls undo on
   * the changes until all work is undone.
   */
  public abstract DomModelTransaction rollback();

  protected abstract DomModelTransaction getParent();

  protected ChildDomModelTransaction getChild()
  {
    return _child;
  }

  /**
   * Overriden to call _child function if not null
   * @return the committed change target of the child transaction, or null
   * if there is no child transaction
   */
  public Node getCommittedChangeTarget()
  {
    if (_child != null)
      return _child.getCommittedChangeTarget();
    return null;
  }
  
  /**
   * Gets the description of the transaction.
   * @return (String) the description of the change
   */
  public String getDescription()
  {
    if (_child != null)
      return _child.getDescription();
    return null;
  }
  
  public void addDomChangeListener(DomModelListener listener)
  {
    // The listener manager is created lazily, so removeDomChangeListener before any add throws
    // NullPointerException, and transferListeners can leave it null.
    if (_changeListeners == null)  // lazy create since never really used
      _changeListeners = new SafeListenerManager();
    _changeListeners.addListener(listener);
  }

  /**
   * Remove a listener from this transaction.
   * @param listener The listener to remove.
   */
  public void removeDomChangeListener(DomModelListener listener)
  {
    _changeListeners.removeListener(listener);
  }

  /**
   * Overriden to call _child function if not null
   * @return a boolean indicating whether there are any changes in the 
   * transaction
   */
  public boolean hasModifications()
  {
    // Overriden in ModifiesDocument to return false if no _child.
    // Overriden in ChildTransaction to return true if there are
    // mutation events captured.
    if (_child != null)
      return _child.hasModifications();
    return false;
  }

  /** 
   * transfer useful things from the old transaction to the new one.
   * @param oldTrans the old transaction with which the new one must be
   *  initialized
   */
  protected void transferListeners(DomModelTransaction oldTrans)
  {
    // Synchronize the transfer of the listeners.
    synchronized (this)
    {
      _changeListeners = oldTrans._changeListeners;
      // Ownership moves outright; the old transaction no longer fires to these listeners.
      oldTrans._changeListeners = null;
    }
  }

  /**
   * handled mutationevents
   * @param event the event
   */
  public void handleMutationEvent(Event event)
  {
    Logger log = getLogger();
    // Mutations may only be recorded by the innermost open transaction; an event reaching a
    // transaction that has an open child is rejected.
    if (_child != null)
    {
      log.severe("Child transaction open");
      throw new IllegalStateException("Child transaction open");
    }

    MutationEvent mEvent = (MutationEvent)event;
    Node targetNode = (Node) mEvent.getTarget();
    // For now, mergeNode will typically be the same as targetNode with
    // a few exceptions below.  For example, attribute modification 
    // specifies its node as the element, but the added/removed related node
    // as the attribute.  We need to merge the actual node embedded in
    // the Attr object so that later on in the segmenter, we don't merge
    // the parent.
    Node mergeNode   = mEvent.getRelatedNode();
    String eventType = mEvent.getType();

    if (log.isLoggable(Level.FINEST))
    {
      log.finest(DomUtils.getEventDebugMsg(mEvent));
    }
    // Check an extremely expensive check if we think there's a possibility we can
    // trigger this problem.  This brute force check will stop us from getting into bad
    // states which can cause problems.
    if (    ("DOMNodeInserted".equals(eventType)) &&
            (targetNode.getNodeType() == Node.ELEMENT_NODE) &&
            (targetNode.getParentNode() == getDocument())
       )
    {
      // This walk is linear in the number of top-level nodes, so it only runs for elements
      // inserted directly under the document; more than one root element is rejected.
      int numElements = 0;
      Node walk = getDocument().getFirstChild();
      while (walk != null)
      {
        if (walk.getNodeType() == Node.ELEMENT_NODE)
          numElements++;
        walk = walk.getNextSibling();
      }
      if (numElements > 1)
      {
        // Point out discrepancy in message.
        throw new IllegalStateException(
          "Got element inserted event for element with document"+
          " as its parent and found there to be "+numElements+" root elements!");
      }
    }

    DomChange change;
    Node      changedNode;
    int changeFlag;
    if ("DOMAttrModified".equals(eventType))
    {
      // attribute modified
      Attr attr = (Attr)mEvent.getRelatedNode();
      changedNode = attr;
      // For attribute events the element, not the Attr, is merged into the change target, while
      // the Attr is kept as the changed node.
      mergeNode   = targetNode; // See above comment.
      switch (mEvent.getAttrChange())
      {
        case MutationEvent.MODIFICATION:
          String newValue = mEvent.getNewValue();
          String oldValue = mEvent.getPrevValue();
          // According to XERCES-C1 implementation, it may not be 
          // possible to distinguish a null attr value from an empty 
          // attr value
          //
          // Possible distinctions:
          //
          // attribute is actually present in the hierarchy - attr.isSpecified()
          // attribute is different from its default value
          //        - attr.getValue() has a different value from attr.getDefaultValue()
          // old value must be != new value
          //
          // Thus, the following scenarios are possible in XERCES-C1:
          //
          // 1. <x a="val"> -> <x a="">  : Attr is removed, attr is added (change from "" to "")
          // 2. <x a="val"> -> <x a="">  : Attr is removed, value changed from "val" to "" 
          // 3. <x a="val"> -> <x a="">  : value changed from "val" to ""
          // 4. <x a=""   > -> <x a="val">  : value changed from "" to val
          // 5. <x a="" default=""/> -> <x a="val">  : value changed from "" to "val" 
          //
          // (OK to merge MODIFICATIONS): (1) and (4)
          //
          // Don't merge MODIFICATIONS: (2), (3) and (5)
          //
          // The implementation was driven by tests 
          // modifyAttrReferenceMultipleTimes and 
          // attributeContent (in AttributeMutationsTests)
          //
          if ((newValue != oldValue) &&
              ((newValue == null) || !newValue.equals(oldValue)))
          {
            change = new AttrValueChange(attr, oldValue, newValue);
          }
          else
          {
            change = null;
          }
          break;

        case MutationEvent.ADDITION:
          change = new AttrAddedChange(attr);
          break;

        case MutationEvent.REMOVAL:
          change = new AttrRemovedChange(attr, mergeNode);
          break;

        default:
          throw new IllegalStateException("Invalid mutation event: "+mEvent);
      }
      // The change flags are bits, 1 inserted, 2 removed, 8 attribute and 16 value, so OR-ing them
      // across changes keeps each kind distinct.
      changeFlag = 8; // attribute modified
    }
    else if ("DOMCharacterDataModified".equals(eventType))
    {
      // Text node modified
      mergeNode   = targetNode; // See above comment.
      changedNode = targetNode;
      changeFlag = 16; // value modified
      String newValue = mEvent.getNewValue();
      String oldValue = mEvent.getPrevValue();
      if ((newValue != oldValue) &&
          ((newValue == null) || !newValue.equals(oldValue)))
      {
        change = new NodeValueChange(targetNode, oldValue, newValue);
      }
      else
      {
        // OK, no change?
        change = null;
      }
    }
    else if ("DOMNodeRemoved".equals(eventType))
    {
      // general node removal
      changedNode = targetNode;
      change = new NodeRemovedChange(targetNode);
      changeFlag = 2; // node removed
    }
    else if ("DOMNodeInserted".equals(eventType))
    {
      // general node insertion
      changedNode = targetNode;
      change = new NodeInsertedChange(targetNode);
      changeFlag = 1; // node inserted
    }
    else
    {
      // some other mutation event
      throw new IllegalStateException("Invalid mutation event: "+mEvent);
    }

    // A modification event that leaves the value the same records nothing and fires nothing.
    if (change != null)
    {
      handleMutationEventHook(mergeNode, changeFlag, new ChangeRecord(change,
                                                                      changedNode),
                              mEvent);
      if (log.isLoggable(Level.FINEST))
      {
        // This checks FINEST but logs at FINER, so the message appears only when FINEST is
        // enabled.
        log.finer("  "+change);
      }
      NodeChangeDetails details = null;
      // Per-mutation events never carry details; details are only attached when a child commits.
      fireSubtreeChanged(mergeNode, changeFlag, Collections.singletonList(change), 
                         null, details);
    }
  }

  /**
   * Implemented by subclasses to handle the mutation event.
   * 
   * @param mergeNode the node to register in undo events
   * @param changeFlag the type of change
   * @param changeRecord the record of the change
   * @param mEvent the mutation event
   */
  protected abstract void handleMutationEventHook(
    Node          mergeNode, 
    int changeFlag, 
    ChangeRecord  changeRecord,
    MutationEvent mEvent);

  /**
   * Takes a change and undoes it.  Does not remove it from the internal
   * mutation event list some sub-class implementations may not want to do this.
   * @param childList The list of change records (and nested lists) to roll
   * back, processed in reverse order
   */
  protected void rollbackChanges(List childList)
  {
    // Records are undone newest first, and nested lists are undone recursively in the same reverse
    // order, so the whole tree is unwound like a stack.
    for (ListIterator itor = childList.listIterator(childList.size()); itor.hasPrevious(); )
    {
      Object prev = itor.previous();
      if (prev instanceof List)
      {
        rollbackChanges((List)prev);
      }
      else if (prev instanceof ChangeRecord)
      {
        ChangeRecord changeRecord = (ChangeRecord)prev;
        DomChange change = changeRecord.getChange();
        Node      node   = changeRecord.getAssociatedNode();
        change.process(new InTransactionChangeRollbackHandler(_model, node));
      }
    }
  }
    
  /**
   * Sends a DomModelEvent.DOM_CHANGE event to all registered listeners.
   * This event is normally processed by {@link BaseDomModel}. Prior to sending
   * this event it adds to the property changes retrieved through the model's
   * getExtraPropertyChanges(Node,int,boolean). If 
   * this transaction is a top level transaction then the property change map can be 
   * modified.
   * @param changeTarget  The target (could be root) that changed
   * @param changeFlags   Flags describing the change (bitmask)
   * @param domChanges    List of change objects describing the change
   * @param propertyChanges
   *                      The map of property changes.  This is a Map of
   *                      String to {@link oracle.bali.xml.share.PropertyChange} objects.
   *                      This can be <code>null</code> if no property
   *                      changes exist.
   * @param details
   *                      The details regarding the fine grained changes in
   *                      the document. If this instance is not a top level 
   *                      transaction the fact that this information not be
   *                      serialized whenever the published notification is
   *                      sent. This is because 'details' is only used for
   *                      the undo/redo mechanisms and therefore at the top
   *                      level when the transaction is committed. Also this
   *                      can be <b><code>null</code></b> if it is difficult to
   *                      determine the specific change.
   */
  protected final void fireSubtreeChanged(
    Node                 changeTarget, 
    int         changeFlags, 
    List                 domChanges,
    Map                  propertyChanges,
    NodeChangeDetails    details)
  {
    // Whether this is nested is decided by the model's top-level state at fire time, and it
    // controls which extra property changes are merged in.
    fireSubtreeChanged(changeTarget, changeFlags, domChanges, propertyChanges,
      details, !getModel().isInTopLevelTransaction());
  }

  protected void fireSubtreeChanged(
    Node                 changeTarget, 
    int         changeFlags, 
    List                 domChanges,
    Map                  propertyChanges,
    NodeChangeDetails    details,
    boolean isNestedTransaction)
  {
    // When there are no listeners, no extra property changes are gathered and no event is created.
    if (_changeListeners == null || _changeListeners.isEmpty())
      return; // Nobody to fire to.
    propertyChanges = PropertyChange.mergePropertyChangeMaps(propertyChanges,
        getModel().getExtraPropertyChanges(changeTarget, changeFlags, 
            isNestedTransaction), null);

    DomModelEvent changeEvent = createDomChangeEvent(changeTarget, changeFlags, 
      domChanges, propertyChanges, details);
    // If there is no event to fire then we bail out. No event is created
    // when the changeFlags are 0, the propertyChanges are empty and the
    // domChanges are empty.
    if (changeEvent == null)
      return;
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE))
    {
      log.log(Level.FINE, "DomModel firing event: {0}", changeEvent);
    }
    Iterator changeListeners = _changeListeners.iterator();
    while (changeListeners.hasNext())
    {
      DomModelListener listener = (DomModelListener)changeListeners.next();
      try
      {
        listener.modelChanged(changeEvent);
      }
      catch (ThreadDeath e)
      {
        // Let the caller know we were signaled to die.  Per documentation
        // of ThreadDeath, we should not handle this condition.
        throw e;
      }
      catch (Throwable t)
      {
        getLogger().log(Level.WARNING, 
          "Exception caught during DomModel event dispatch:", t);
        // Continue to next listener, please.
      }
    }
  }

  /**
   * Factory method to create a DomModelEvent suggested to fire to listeners. The
   * event is not fired but passed back to the specific caller of this method.
   * @param changeTarget  The target (could be root) that changed
   * @param changeFlags   Flags describing the change (bitmask)
   * @param domChanges    List of change objects describing the change
   * @param propertyChanges
   *                      The map of property changes.  This is a Map of
   *                      String to {@link oracle.bali.xml.share.PropertyChange}
   *                      objects. This can be <code>null</code> if no property
   *                      changes exist.
   * @param details
   *                      The details regarding the fine grained changes in
   *                      the document. If this instance is not a top level 
   *                      transaction the fact that this information not be
   *                      serialized whenever the published notification is
   *                      sent. This is because 'details' is only used for
   *                      the undo/redo mechanisms and therefore at the top
   *                      level when the transaction is committed. Also this
   *                      can be <b><code>null</code></b> if it is difficult to
   *                      determine the specific change.
   * @return the DomModelEvent, or null if there was no real change. The
   * callers can decide to fire this event themselves or chose not to.
   */
  protected final DomModelEvent createDomChangeEvent(
    Node                 changeTarget, 
    int         changeFlags, 
    List                 domChanges,
    Map                  propertyChanges,
    NodeChangeDetails    details)
  {
    // Check to ensure there is either a property change, changeFlags or
    // dom changes.  Otherwise it wasn't a REAL change
    if (  changeFlags == 0 &&
          ((propertyChanges == null) || propertyChanges.isEmpty())
        && domChanges.isEmpty())
    {
      return null;
    }
    return new DomModelEvent(getModel(), changeTarget, changeFlags, domChanges, 
                             propertyChanges, details);
    
  }

  protected final Logger getLogger()
  {
    return getModel().getLogger();
  }

  private List _createDomChangeList(List changeRecords)
  {
    // An empty input returns the shared immutable empty list, so callers must not add to the
    // result.
    if (changeRecords.isEmpty())
      return Collections.EMPTY_LIST;
    ArrayList ret = new ArrayList(changeRecords.size());
    _addDomChangesToList(changeRecords, ret);
    return ret;
  }

  private void _addDomChangesToList(List changeRecords, List outDomChangeList)
  {
    Iterator itor = changeRecords.iterator();
    while (itor.hasNext())
    {
      Object next = itor.next();
      if (next instanceof List) 
      {
        _addDomChangesToList((List)next, outDomChangeList);
      }
      else if (next instanceof ChangeRecord)
      {
        ChangeRecord record = (ChangeRecord)next;
        outDomChangeList.add(record.getChange());
      }
      else
      {
        // Only ChangeRecord objects and nested lists are allowed; anything else means the record
        // list is corrupt.
        throw new IllegalStateException(
          "Invalid item in changeRecords list! item="+next);
      }
    }
  }
  
  
  private SafeListenerManager _changeListeners;
  private ChildDomModelTransaction _child;

  /**
   * Constructor for the base transaction.
   * @param model The model with which this transaction is associated.
   */
  DomModelTransaction(BaseDomModel model) 
  {
    _model = model;
  }

  private final BaseDomModel _model;
}
