package oracle.bali.xml.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.CollectionUtils;

import org.w3c.dom.Node;

/**
 * An update event from an XmlModel.
 * Objects interested in an XmlModel will register to receive these
 * events from the model.
 */
public final class XmlModelEvent extends EventObject implements Cloneable
{    
 /**
  * Denotes that one or more Nodes have been added to the XmlModel tree.
  */ 
  public static final int NODES_ADDED_FLAG = 1;
  /**
   * Denotes that one or more Nodes have been removed from the XmlModel tree.
   */
  public static final int NODES_REMOVED_FLAG = 2;
 
  /**
   * Denotes that a Node or nodes have been moved within the XmlModel tree.
   */  
  public static final int NODES_MOVED_FLAG = 4;

  /**
   * Denotes that one or more Attributes have been added, removed or changed
   * in value or value state (raw vs non-raw).
   */
  public static final int ATTRIBUTES_CHANGED_FLAG = 8;
 
  /**
   * Denotes that a change in character data has occurred.
   */
  public static final int CHARACTERS_CHANGED_FLAG = 16;
 
  /**
   * Denotes that a non-Node change has occurred in the XmlModel that
   * described by one or more {@link PropertyChange} objects
   * and DOM changes.
   */
  public static final int PROPERTIES_CHANGED_FLAG = 32;
 
  /**
   * Denotes that one or more node selection operations have occurred.
   */
  public static final int SELECTIONS_ADDED_FLAG = 64;
  
  /**
   * Denotes that one or more node deselection operations have occurred.
   */
  public static final int SELECTIONS_REMOVED_FLAG = 128;
 
  /**
   * Blend of all DOM Tree structure change flags.  Does not include
   * ATTRIBUTES_CHANGED_FLAG or CHARACTERS_CHANGED_FLAG.
   */
  public static final int DOM_STRUCTURE_FLAGS = NODES_ADDED_FLAG | NODES_REMOVED_FLAG | NODES_MOVED_FLAG;
  
  /**
   * Blend of all DOM Tree change flags, includes structure flags, ATTRIBUTES_CHANGED_FLAG
   * and CHARACTERS_CHANGED_FLAG.
   * 
   * @see #DOM_STRUCTURE_FLAGS
   */
  public static final int DOM_TREE_FLAGS =
    (DOM_STRUCTURE_FLAGS |
     XmlModelEvent.ATTRIBUTES_CHANGED_FLAG | 
     CHARACTERS_CHANGED_FLAG);

  /**
   * Blend of all selection change flags (beyond DOM changes)
   */
  public static final int SELECTION_FLAGS = SELECTIONS_ADDED_FLAG | SELECTIONS_REMOVED_FLAG;
  
  /**
   * Create an XmlModelEvent for a given {@link XmlModel}.
   * @param model the model that will be the source of the event.
   */
  public XmlModelEvent(AbstractModel model)
  {
    // All optional parts start empty: a null root with zero flags, and null maps, sets and lists,
    // which the setters turn into empty collections and cleared flags.
    this(model, null, 0, null, null, null, null, null);
  }
  
  /** 
   * Create an XmlModelEvent for the specified model with the specified 
   * attributes.
   */
  public XmlModelEvent(AbstractModel model, 
                       Node changeRoot,
                       int domChangeFlags,
                       Map propertyChanges,
                       Set selectionsAdded,
                       Set selectionsRemoved,
                       List domChanges,
                       NodeChangeDetails details)
  {
    // EventObject rejects a null source, so a null model fails here with its own exception before
    // the check below is reached.
    super(model);
    
    // The empty DOM change list must be in place before addDomChanges runs, because that method
    // reads the current list to decide whether to copy it.
    initFields();
    
    if (model == null)
      throw new IllegalArgumentException("model required");
    
    _model = model;
    _details = details;
    // Only DOM tree bits are taken from domChangeFlags; selection and property bits are derived
    // from the sets and map that follow, so passing them here has no effect.
    setChangeRoot(changeRoot, domChangeFlags);
    _setPropertyChanges(propertyChanges);
    setSelectionsAdded(selectionsAdded);
    setSelectionsRemoved(selectionsRemoved);
    // A null or empty list leaves the shared empty list in place, so getBaseModelDomChanges never
    // returns null.
    addDomChanges(domChanges);
  }
  

  /**
   * Returns the associated XmlModel for this event.
   */
  public AbstractModel getModel()
  {
    return _model;
  }

  /**
   * Sets the root of the DOM Tree that represents the DOM changes described
   * by this event.  The DOM content should represent all structure changes 
   * previously published for the model including those for undo/redo.
   * <p>
   * In cases where incremental DOM changes would be misleading, complicated
   * or lengthy, the DOM tree content represents a refresh.  A refresh involves
   * an MVC ignoring or discarding all knowledge of these previously 
   * published changes and requiring a complete processing of this DOM content.
   * <p>
   * 
   * 
   * @param changeRoot The host for the DOM changes described if any.
   *        Ancestor subtree changes can be derived from this DOM content.
   * @param domChangeFlags The type of changes represented including additions,
   *        deletions or attribute changes.  Follows the constants defined here.
   */
  public void setChangeRoot(Node changeRoot, int domChangeFlags)
  {    
    _checkImmutable();
    
    // Any bits outside DOM_TREE_FLAGS are dropped, for example 64 | 8 becomes 8, so callers cannot
    // set selection or property bits through this method.
    int updatedFlags = domChangeFlags & DOM_TREE_FLAGS;
    
    // Must specify flags if we're setting a change root     
    if (changeRoot != null)
    {
      // The check runs on the masked value, so passing only selection bits with a non-null root
      // also throws.
      if (updatedFlags == 0)
        throw new IllegalArgumentException("Flags must be specified when updating root");
        // Flags are ORed in and never replaced, so flags from an earlier root stay set.
        _changeFlags |= updatedFlags;
    }
    // Removing the change root also resets the nodes added and moved flags
    else
    {
      _changeFlags |= updatedFlags;
      // Added and moved changes are only meaningful relative to a root; removals and attribute or
      // character changes survive a null root.
      _changeFlags &= ~(NODES_ADDED_FLAG | NODES_MOVED_FLAG);
    }

    _changeRoot = changeRoot;
  }  
  
  
  /**
   * Returns the root of the DOM Tree that represents the DOM changes described
   * by this event.
   * @return the DOM Node subtree root for the XmlModel model and it's local state 
   * containing the change represented by this event.
   * @return null if no DOM changes have occurred.
   *  
   * @see #getChangeFlags
   */  
  public Node getChangeRoot()
  {
    return _changeRoot;
  }
  

  /**
   * Retrieves the change flags identifying the specific types of DOM and state
   * changes detected during this update event.
   * @return the changes detected by an event on both DOM and state.
   */
  public int getChangeFlags()
  {    
    return _changeFlags;
  }
  
  /**
   * Utility method to test if the given flags match the flags for
   * this event for convenient checking.  
   * @param flags The flags to match
   */
  public final boolean matchesFlags(int flags)
  {
    // True when any one of the given bits is set, not all of them;
    // matchesFlags(DOM_STRUCTURE_FLAGS) is true for removals alone.
    return ((getChangeFlags() & flags) != 0);
  }
   
  /**
   * Returns true if the model update is to correct undo/redo changes.
   * Views interested only in reflecting the current state of the
   * underlying document can safely discard these updates.
   * Views interested in all deltas (e.g., Design views) will need
   * to reflect these changes in aggregate and not incrementally.
   *  
   * @return the transient state.  Only valid between models and views during
   * the {@link oracle.bali.xml.model.XmlModelListener#xmlModelUpdated(XmlModelEvent)}
   * callback.
   */
  public final boolean isInUndoOrRedo()
  {
    return _isInUndoOrRedo;
  }  

  /**
   * Denotes an undo/redo update as reported by isInUndoOrRedo.
   */  
  public final void setInUndoOrRedo(boolean inUndoOrRedo)
  {
    // This setter skips the immutability check, so it can still be changed after
    // prepareForDelivery.
    _isInUndoOrRedo = inUndoOrRedo;
  }
  
  
  /**
   * Returns true if the selection changed including non-contiguous selection changes.
   * @return true or false
   */
  public final boolean isSelectionChanged()
  {
    return matchesFlags(SELECTION_FLAGS);
  }
  
  /**
   * Convenience method which returns true if a selection OR a range selection changed
   * including non-contiguous selection changes.
   * @return true or false
   */
  public final boolean isSelectionOrRangeSelectionChanged()
  {
    // Range selection travels as the "rangeSelection" property change, not as a flag, so it has to
    // be looked up separately.
    return (isSelectionChanged() || (getRangeSelectionPropertyChange() != null));
  }
  
  /**
   * Returns true if the change event results in changes to attributes
   * for Elements, and/or Text.
   * @return true if any kind of Attribute attributes changed in one or 
   * more nodes within the subtree.
   */
  public final boolean isDomAttributeChanged()
  {
    return matchesFlags(ATTRIBUTES_CHANGED_FLAG);
  }

  
  /**
   * Returns true if the change event results in structure changes
   * for Elements.  This
   * includes additions, deletions and moves.  Does not include
   * model or Attribute state change.
   * @return true or false
   */
  public final boolean isDomStructureChanged()
  {
    return matchesFlags(DOM_STRUCTURE_FLAGS);
  }
  
  /**
   * Returns true if the change event results in structure changes
   * for Elements, changes to Attribute values and Characters. 
   * This includes text data changes, additions, deletions, and other 
   * DOM changes such as notation changes. Does not include
   * model base content state change.
   * @return true or false
   */
  public final boolean isDomTreeChanged()
  {
    return matchesFlags(DOM_TREE_FLAGS);
  }
  
  /**
   * Convenience method which returns true if one or more properties were
   * added, removed, or changed, refreshed etc.
   * @return true or false
   */
  public final boolean isPropertyChanged()
  {
    return matchesFlags(PROPERTIES_CHANGED_FLAG);
  }
  
  
  //------------------
  // PROPERTY CHANGES
  //------------------
  /**
   * Deep copy and add property changes from the map into this update.
   * Does not replace or remove value entries that are the same.
   * Adds all events to this object's map.  If any of the events
   * are multiple changes for the same PropertyName, the resulting
   * PropertyChange retains the original old value and generates
   * a new composite PropertyChange for those fields.
   * @param propertyChanges
   */
  public void addPropertyChanges(Map propertyChanges)
  {
    // The existing map is passed as the merge target only when it is a HashMap, so it is written
    // in place; the unmodifiable empty map or a delivered map is never passed as the target.
    Map mergedMap = PropertyChange.mergePropertyChangeMaps(_propertyChanges, 
                                                           propertyChanges,
                                                           (_propertyChanges instanceof HashMap) ? _propertyChanges : null);                                                                
    // This also recomputes PROPERTIES_CHANGED_FLAG and throws if the event has already been
    // delivered.
    _setPropertyChanges(mergedMap);
  }
  
  /**
   * Removes any property change with the specified name from the set
   * of Property Changes.  No op if not found.
   * 
   * @param propertyName
   */
  public void removePropertyChange(String propertyName)
  {
    if (propertyName == null) return;
    
    _checkImmutable();
    
      // Do an expensive remove of the properties map only if necessary,
      // preventing it if it is immutable.
      if (_propertyChanges.containsKey(propertyName)) 
      {
        // Copying ahead of the remove avoids relying on the exception below for maps that are
        // known to be unmodifiable.
        if (CollectionUtils.isUnmodifiableMap(_propertyChanges, 2))
        {       
          _propertyChanges = new HashMap(_propertyChanges);
        }
      
        // Try blindly, then immutable check and try again.
        try 
        {
          _propertyChanges.remove(propertyName);
        }
        catch (UnsupportedOperationException e)
        {
          // This is a fallback for read-only maps the check above does not recognise: copy the
          // map, then remove from the copy.
          _propertyChanges = new HashMap(_propertyChanges);
          // PROPERTIES_CHANGED_FLAG is not cleared here even when the map becomes empty; it is
          // corrected by _updateChangeFlags, for example in prepareForDelivery.
          _propertyChanges.remove(propertyName);
        }
      }
  }
  
  
  /**
   * Returns the map of property changes reported by this event.  This
   * map is unmodifiable.  To alter its contents, use {@link #removePropertyChange}
   * and {@link #addPropertyChanges}.
   */
  public Map getPropertyChanges()
  {
    // This is the same instance the event holds, not a copy. It is unmodifiable only after
    // prepareForDelivery, or when it is the shared empty map.
    return _propertyChanges;
  }
  
  /**
   * Convenience method for finding and returning a {@link PropertyChange}
   * whose bean property name is identical.
   * @param propertyName the bean property name of interest.
   * @return the PropertyChange event describing an update applied to the
   * PropertyName specified or null if one wasn't found.
   * @see PropertyChange
   * @see #getPropertyChanges
   * @see #containsPropertyChange
   */
  public final PropertyChange getPropertyChange(String propertyName)
  {
    return (PropertyChange) getPropertyChanges().get(propertyName);
  }
  
  /**
   * Tests whether this update contains a PropertyChange with the specified
   * property name.
   * @param propertyName The bean property of interest.
   * @return true if a PropertyChange was detected for {@code propertyName},
   * false otherwise
   */
  public final boolean containsPropertyChange(String propertyName)
  {
    return getPropertyChanges().containsKey(propertyName);
  }
  
  /**
   * Retrieves the details of a "documentChanged" property change
   * if such a change occurred.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getDomDocumentPropertyChange()
  {
    return getPropertyChange("documentChanged");
  }


  /**
   * Determines if the document property and the change information were 
   * updated.
   * <p>
   * @return true or false
   */
  public final boolean isDomDocumentChanged()
  {
    return (getDomDocumentPropertyChange() != null);
  }
  

  
  /**
   * Retrieves the details of a "dropLocation" property change
   * if such a change occurred.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getDropLocationPropertyChange()
  {
    return getPropertyChange("dropLocation");
  }
  
  /**
   * Retrieves the details of a "cursorLocation" property change
   * if such a change occurred.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getCursorLocationPropertyChange()
  {
    return getPropertyChange("cursorLocation");
  }
  
  /**
   * Retrieves the details of a "rangeSelection" property change
   * if such a change occurred.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getRangeSelectionPropertyChange()
  {
    return getPropertyChange("rangeSelection");
  }

  /**
   * Retrieves the details of a "docChangeCount" property change
   * if such a change occurred.  This property represents the current value
   * or known count of all document node changes since the current session was 
   * loaded.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getDocChangeCountPropertyChange()
  {
    return getPropertyChange("docChangeCount");
  }
  
  /**
   * Retrieves the details of a "readOnly" property change
   * if such a change occurred.  This event represents a changed state
   * for this model.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getReadOnlyPropertyChange()
  {
    return getPropertyChange("readOnly");
  }

  /**
   * Retrieves the details of a "documentValid" property change
   * if such a change occurred.  This event represents a changed state
   * for this model.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getDomDocumentValidPropertyChange()
  {
    return getPropertyChange("documentValid");
  }
  
  /**
   * Retrieves the details of a "XmlModelMessageLog" property change
   * if such a change occurred.  This event represents a change to an
   * XML Model message collection.
   * @return a PropertyChange object representing the properties change event
   *         or null if the property wasn't changed
   */
  public final PropertyChange getModelMessageLogPropertyChange()
  {
    return getPropertyChange("XmlModelMessageLog");
  }
  
  //----------------
  // NODE DETAILS
  //----------------
  /**
   * Returns details describing the exact nodes and attribute values impacted
   * by this event.  This is more expensive than the lightweight DOM changes
   * and {@link PropertyChange} data, but it allows an MVC to determine the use
   * of a Node or attribute well before committing to its content merely for 
   * tracking.
   * @return the DOM node details if available in this model event, or null 
   * otherwise.
   */
  public final NodeChangeDetails getNodeChangeDetails()
  {
    return _details;
  }
  

  /**
   * Adds change details for this event. If these details do not provide
   * complete information, {@code NodeChangeDetails.NO_DETAILS_AVAILABLE}
   * should be provided.
   */
  public final void addNodeChangeDetails(NodeChangeDetails details)
  {
    // NO details takes precedence
    if (_details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
    {      
      // If incoming details are incomplete
      if (details == NodeChangeDetails.NO_DETAILS_AVAILABLE)
      {
        // Once details are marked as unavailable, that state sticks: the outer check makes every
        // later call do nothing.
        _details = NodeChangeDetails.NO_DETAILS_AVAILABLE;
      }
      //Update the null or last guess
      else if (_details == null)
      {
        _details = details;
      }
      // Add our complete change details to existing
      else
      {
        // This keeps the result of addDetails and does not assume the existing details object is
        // changed in place.
        _details = _details.addDetails(details);
      }
    }
  }
  
  
  /** 
   * Returns a list of changes that preserve the integrity of
   * the underlying document for a Base XML Model.  These changes are not
   * meant to be shown to users but rather ignored by a Base XML
   * Model client (such as the Status Bar).
   * <p>
   * This method will return an empty List if no changes will be reported.
   * 
   * @return the List of changes to be made to the Base XML Model
   */
  public List getBaseModelDomChanges()
  {
    return _domChanges;
  }
  
  
  /** Adds the List of changes to those already reported for 
   * the DOM content observed after this model's method invocation.
   * @param domChanges The additional set of DOM change events to report.
   */
  public void addDomChanges(List domChanges) 
  {
    if ((domChanges == null) || (domChanges.isEmpty()))
			return;
    
    // The initial empty list and a delivered list are both read-only, so they are copied into a
    // fresh ArrayList before anything is appended.
    boolean needNewList = 
              CollectionUtils.isUnmodifiableList(_domChanges, 0);
    
    if (needNewList)
    {
      List oldChanges = _domChanges;
      _domChanges = new ArrayList(oldChanges.size() + domChanges.size());
      _domChanges.addAll(oldChanges);
    }

    _domChanges.addAll(domChanges);
  }
  
  /**
   * Checks whether we cleared a selection during the recent update.
   * @return true if we had the "selectionCleared" PropertyChange event.
   */
  public final boolean isSelectionCleared()
  {
    boolean selectionCleared = false;
    
    PropertyChange selectionClearedPee = 
      getPropertyChange("selectionCleared");
    if (selectionClearedPee != null)
    {
      // If the property is present, the result is its new boolean value; if it is absent, the
      // result is false.
      selectionCleared = selectionClearedPee.getNewBooleanValue();
    }

    return selectionCleared;
  }  
  

  
  
  /**
   * Specifies the set of selections that has been added in this model update.
   * @param selectionAdded The set of Nodes and their local state 
   * representing the selections added by the model update.  If this
   * value is null, this method assumes no selections were added.
   */
  public void setSelectionsAdded(Set selectionAdded)
  {
    _checkImmutable();
    
    if ((selectionAdded == null) || (selectionAdded.size() <= 0))
    {
      // An empty set is treated the same as null, so SELECTIONS_ADDED_FLAG is set exactly when the
      // set is non-empty.
      _selectionsAdded = Collections.EMPTY_SET;
      
      // Remove added change flag as well.
      _changeFlags &= ~SELECTIONS_ADDED_FLAG;
    }
    else
    {
      // The caller's set is stored without copying, so later changes to it by the caller show up
      // in this event.
      _selectionsAdded = selectionAdded;

      // Set add selection flag
      _changeFlags |= SELECTIONS_ADDED_FLAG;
    }
  }
  
  /**
   * Gets the set of any selections added for the 
   * associated model.  The set should not be modified directly.
   * @return the selections that were or are being updated for 
   * the associated Model.
   */
  public Set getSelectionsAdded()
  {
    return _selectionsAdded;
  }

  
  /**
   * Specifies the set of selections that has been removed in this model update.
   * @param selectionsRemoved The set of Nodes and their local state 
   * representing the selections removed by the model update.  If this
   * value is null, this method assumes no selections were removed.
   */
  public void setSelectionsRemoved(Set selectionsRemoved)
  {
    _checkImmutable();
    
    if ((selectionsRemoved == null) || (selectionsRemoved.size() <= 0))
    {
      _selectionsRemoved = Collections.EMPTY_SET;

      // Remove removed change flag as well.
      _changeFlags &= ~SELECTIONS_REMOVED_FLAG;
    }
    else
    {
      _selectionsRemoved = selectionsRemoved;

      // Set removed selection flag
      _changeFlags |= SELECTIONS_REMOVED_FLAG;
    }
  }
  

  /**
   * Gets the set of nodes to be removed as part of any selections made
   * for the associated model.  The set should not be modified directly.
   * @return the Nodes that were or are being removed from the existing selection for 
   * the associated Model.
   */
  public Set getSelectionsRemoved()
  {
    return _selectionsRemoved; 
  }
  
  /**
   * Adds a model event adds collectively complementary changes to this event.
   * For example, if a model change results in a nodes removed, followed by
   * attributes being changed, the net result should be a collective change
   * operation involving both node and attribute changes.
   */
  public void addModelEvent(XmlModelEvent addedEvent)
  {
    if (addedEvent == null) return;
    
    _checkImmutable();

    // Add ancestor relationship for root change
    _changeRoot = DomUtils.lowestCommonAncestor(_changeRoot,
                                                addedEvent._changeRoot);

    // DOM changes are composite of all changes.
    _changeFlags = (_changeFlags & XmlModelEvent.DOM_TREE_FLAGS) | 
                   (addedEvent._changeFlags & XmlModelEvent.DOM_TREE_FLAGS);

    // Add new properties, maintaining collective old values
    addPropertyChanges(addedEvent._propertyChanges);
    
    // Add additional selections or deselections, merging each incoming set
    // against the opposite set so overlaps cancel out.
    boolean hadSelectionsAdded = (!_selectionsAdded.isEmpty());
    // This records whether the block below has already made both sets modifiable, so the remove
    // merge does not copy them again.
    boolean shiftedRemoves = false;
    
    if (!addedEvent._selectionsAdded.isEmpty())
    {
      // Make the removed selections modifiable.
      if (CollectionUtils.isUnmodifiableSet(_selectionsRemoved, 2))
      {
        _selectionsRemoved = new HashSet(_selectionsRemoved);
      }
      
      // Make the added selections modifiable.
      if (CollectionUtils.isUnmodifiableSet(_selectionsAdded, 2))
      {
        _selectionsAdded = new HashSet(_selectionsAdded);
      }
      
      // The incoming additions are merged against the current removals, so a node that was
      // deselected and is now selected again is taken out of the removed set.
      _selectionsAdded = CollectionUtils.mergeAddRemoveSets(_selectionsAdded,
                                                            addedEvent._selectionsAdded,
                                                            _selectionsRemoved);
      shiftedRemoves = true;
    }
    
    // Merge the incoming removes
    if (!addedEvent._selectionsRemoved.isEmpty())
    {
      // Incoming removals cancel earlier additions only if this event already had additions before
      // this merge began.
      Set selectionsToRemove = (hadSelectionsAdded) ? _selectionsAdded : null;
      
      if (!shiftedRemoves)
      {        
        // Make the removed selections modifiable.
        if (CollectionUtils.isUnmodifiableSet(_selectionsRemoved, 2))
        {
          _selectionsRemoved = new HashSet(_selectionsRemoved);
        }
        
        
        // Make the added selections modifiable if they take part.
        if ((selectionsToRemove != null) && 
            (CollectionUtils.isUnmodifiableSet(selectionsToRemove, 2)))
        {
          selectionsToRemove = new HashSet(selectionsToRemove);
          _selectionsAdded = selectionsToRemove;
        }           
      }
      
      _selectionsRemoved = CollectionUtils.mergeAddRemoveSets(_selectionsRemoved,
                                                              addedEvent._selectionsRemoved,
                                                              selectionsToRemove);
    }
    
    
    
    // Add DOM update to Undo/Redo change list
    addDomChanges(addedEvent.getBaseModelDomChanges());

    // Add possibly incomplete details
    addNodeChangeDetails(addedEvent.getNodeChangeDetails());

    // Our change flags have just changed
    _updateChangeFlags();
    
    // We are in undo/redo if either of these are in
    _isInUndoOrRedo |= addedEvent.isInUndoOrRedo();
 }

 /**
  * Clones immutable model events enabling model body to use internal
  * event yet retain mutability for their model events.
  */
 public XmlModelEvent getMutableEvent()
 {
   // A delivered event is never mutated; callers get a mutable copy instead, and an undelivered
   // event is returned as it is.
   return (_immutable) ? (XmlModelEvent) clone() : this;
 }
 
 /**
  * Make this XmlModelEvent immutable (after public/protected API is done
  * with it) and any additional updates from model.  Collections are also
  * made unmodifiable.
  */
 public void prepareForDelivery()
 {
   // Calling this more than once is harmless: the second call returns before doing anything.
   if (_immutable) return;

   _immutable = true;

   // Tie up loose ends
   _updateChangeFlags();
   
   // Guarantee the collections be made unmodifiable
   _propertyChanges = CollectionUtils.createUnmodifiableMap(_propertyChanges);
   _selectionsAdded = CollectionUtils.createUnmodifiableSet(_selectionsAdded);
   _selectionsRemoved = CollectionUtils.createUnmodifiableSet(_selectionsRemoved);   
   _domChanges = CollectionUtils.createUnmodifiableList(_domChanges);
 }
 
 
/**
 * Returns a deep copy of the XmlModelEvent while clearing any immutability
 * setting received originally.  If model body wishes to receive a modifiable
 * version of the event, it may.
 */
  public Object clone()
  {
    XmlModelEvent newEvent;
    try
    {
      newEvent = (XmlModelEvent) super.clone();

      // The maps and sets are copied into fresh modifiable collections, but the PropertyChange
      // values and set members are shared with the original.
      newEvent._propertyChanges = new HashMap(_propertyChanges);

      newEvent._selectionsAdded = new HashSet(_selectionsAdded);
      newEvent._selectionsRemoved = new HashSet(_selectionsRemoved);

      // The DOM change list is not copied, so the clone shares it; addDomChanges copies it only if
      // it is unmodifiable.
      if (newEvent._details != null)
      {
        newEvent._details = newEvent._details.getCopy();
      }

      // The copy is always mutable
      newEvent._immutable = false;
    }
    catch (CloneNotSupportedException e)
    {
      // The class implements Cloneable, so this branch is not expected to run.
      newEvent = null;
    }

    return newEvent;
  }
  
  
  public String toString()
  {
    String s = super.toString();
    
    if (_changeRoot != null)
    {
      s += "root: " + _changeRoot;
    }

    int flags = _changeFlags;
    if (flags != 0)
    {
      s += "Changes:[";

      if ((flags & NODES_ADDED_FLAG) != 0)
        s += "Nodes+,";
    
      if ((flags & NODES_REMOVED_FLAG) != 0)
        s += "Nodes-,";
    
      if ((flags & NODES_MOVED_FLAG) != 0)
        s += "Nodes Moved,";
    
      if ((flags & ATTRIBUTES_CHANGED_FLAG) != 0)
        s += "Attr+-,";
        
      if ((flags & CHARACTERS_CHANGED_FLAG) != 0)
        s += "Chars+-,";

      if ((flags & SELECTIONS_ADDED_FLAG) != 0)
        s += "Sel+,";

      if ((flags & SELECTIONS_REMOVED_FLAG) != 0)
        s += "Sel-,";
        
      if ((flags & PROPERTIES_CHANGED_FLAG) != 0)
        s += "Prop changed,";

      s += "]";
    }
    
    if (_isInUndoOrRedo)
    {
      s += " (UNDO/REDO)";
    }
      
    if (!_selectionsAdded.isEmpty())
    {
      s += ("\nselections added: " + _selectionsAdded);
    }

    if (!_selectionsRemoved.isEmpty())
    {
      s += ("\nselections removed: " + _selectionsRemoved);
    }
    
    // Add the properties changed for Debugging, if any
    if (!_propertyChanges.isEmpty())
    {
      s += ("\nproperty changes: " + _propertyChanges.values());
    }    
    
    if (!_domChanges.isEmpty())
    {
      s += ("\nDOM changes: " + _domChanges);
    }
    
    if (_details != null)
    {
      s += "\nNodeChangeDetails: " + _details;
    }

    return s;
  }
  
  
  /**
   * Initialize fields before the constructor body runs
   */
  private void initFields()
  {
    // An immutable empty list, so the first addDomChanges call replaces it with a copy.
    _domChanges = Collections.EMPTY_LIST;
    _isInUndoOrRedo = false;
  }

  
  private void _setPropertyChanges(Map propertyChanges)
  {
    _checkImmutable();
    
    if ((propertyChanges == null) || (propertyChanges.size() <= 0))
    {
      // An empty map is stored as the shared empty map, which keeps the field non-null.
      _propertyChanges = Collections.EMPTY_MAP;
      
    }
    else
    {
      _propertyChanges = propertyChanges;
    }
    
    _updatePropertyChangeFlags();
  }
  
  private void _checkImmutable()
  {
    if (_immutable)
    {
      throw new IllegalStateException("No mutating event once delivered");
    }
  }
  

  /**
   * Update flags based on current fields before sending immutable or making
   * mutable again.
   */
  private void _updateChangeFlags()
  {
    int flags = _changeFlags;
    
    // Without a change root, clear the nodes added and moved flags
    if (_changeRoot == null)
    {
      flags &= ~(NODES_ADDED_FLAG | NODES_MOVED_FLAG);
    }
    
    if (_selectionsAdded.size() > 0)
    {
      flags |= SELECTIONS_ADDED_FLAG;
    }
    else
    {
      flags &= ~SELECTIONS_ADDED_FLAG;
    }

    if (_selectionsRemoved.size() > 0)
    {
      flags |= SELECTIONS_REMOVED_FLAG;
    }
    else
    {
      flags &= ~SELECTIONS_REMOVED_FLAG;
    }
    
    // Set flags object 
    _changeFlags = flags;   
    
    // Update properties flag based on properties
    _updatePropertyChangeFlags();    
  }

  /**
   * Sets property change flags based on the current list of property changes
   */
  private void _updatePropertyChangeFlags()
  {
    if ((_propertyChanges != null) &&
        (_propertyChanges.isEmpty() == false))
    {
      _changeFlags |= PROPERTIES_CHANGED_FLAG;
    }
    else
    {
      _changeFlags &= ~PROPERTIES_CHANGED_FLAG;
    }    
  }
  
  /**
   * Bit flags describing the change types.
   */
  private int _changeFlags;

  /**
   * A Root DOM Node that contains the changes this event communicates if
   * any exist.
   */
  private Node _changeRoot;
    
 /**
  * This field contains a list of changes that correctly
  * describe all modifications observed prior to updating this
  * model. These changes will also contain any changes used
  * for undo/redo.
  */
  private List _domChanges;
  
 
  /**
   * Map from property names to the corresponding {@link PropertyChange}
   * Objects describing the deltas.
   * This field will always be non-null.  Null values are precluded by the 
   * {@link #_setPropertyChanges} method.
   */
  private Map _propertyChanges;
  
  /**
   * Set of Selections added in the this model update, if any.
   */
  private Set _selectionsAdded;
  
  /**
   * Set of Selections removed in the this model update, if any.
   */
  private Set _selectionsRemoved;
  
  /**
   * MetaInformation for the event being reported.  NOT immutable.
   */
  private NodeChangeDetails _details;
  
  /**
   * Set to true for undo and redo updates.
   */
  private boolean _isInUndoOrRedo;

  /**
   * Backing model for this event.
   */  
  private final AbstractModel _model;
  
  /**
   * Flag denoting the object immutability.
   */
  private boolean _immutable;
  
}
