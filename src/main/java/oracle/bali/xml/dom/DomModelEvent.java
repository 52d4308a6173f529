package oracle.bali.xml.dom;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.CollectionUtils;

import org.w3c.dom.Node;

// ---------------------------------------------------------------------
/**
 * This is an event designed to indicate that a Dom Model has changed in 
 * some manner.
 */
public final class DomModelEvent extends EventObject
{
  /**
   * On the document change flags, this is true if any nodes
   * are being added to the document.  A util method is available 
   * to determine if the change is changing the DOM structure:
   * <pre>
   *   boolean changesDom = (documentChange.getChangeFlags() & 
   *                         DOM_STRUCTURE_FLAGS) != 0;
   * </pre>
   */
  public static final int NODES_ADDED_FLAG        = 1;

  /**
   * On the document change flags, this is true if any nodes
   * are being removed from the document.  A util method is available 
   * to determine if the change is changing the DOM structure:
   * <pre>
   *   boolean changesDom = (documentChange.getChangeFlags() & 
   *                         DOM_STRUCTURE_FLAGS) != 0;
   * </pre>
   */
  public static final int NODES_REMOVED_FLAG      = 2;

  /**
   * On the document change flags, this is true if any nodes
   * have moved in the document.  A util method is available
   * to determine if the change is changing the DOM structure:
   * <pre>
   *   boolean changesDom = (documentChange.getChangeFlags() & 
   *                         DOM_STRUCTURE_FLAGS) != 0;
   * </pre>
   */
  public static final int NODES_MOVED_FLAG        = 4;
  
  /**
   * On the document change flags, this is true if any attributes
   * on any Elements have changed on the document:
   * <pre>
   *   boolean attrsChanged = (documentChange.getChangeFlags() & 
   *                           ATTRIBUTES_CHANGED_FLAG) != 0;
   * </pre>
   */
  public static final int ATTRIBUTES_CHANGED_FLAG = 8;  

  /**
   * On the document change flags, this is true if any characters
   * in a Text, CDATA, or comment node has changed in the document:
   * <pre>
   *   boolean charsChanged = (documentChange.getChangeFlags() & 
   *                           CHARACTERS_CHANGED_FLAG) != 0;
   * </pre>
   */
  public static final int CHARACTERS_CHANGED_FLAG = 16;
  
  /**
   * On the document change flags, this is true if there are any 
   * non-DOM property changes to the document.
   */
  public static final int PROPERTIES_CHANGED_FLAG = 32;

  /**
   * On the document change flags.  These indicate whether or not
   * the change is to the DOM structure.
   */
  public static final int DOM_STRUCTURE_FLAGS = (NODES_ADDED_FLAG |
                                                 NODES_REMOVED_FLAG |
                                                 NODES_MOVED_FLAG);
  
  /**
   * On the document change flags.  These indicate changes to 
   * the DOM tree.
   */
  public static final int DOM_TREE_FLAGS = (DOM_STRUCTURE_FLAGS |
                                            ATTRIBUTES_CHANGED_FLAG |
                                            CHARACTERS_CHANGED_FLAG);

  // ---------------------------------------------------------------------
  /**
   * Constructor
   * <p>
   * @param source the <code>DomModel</code> that generated this event
   * @param changeRoot the root of the entire change
   */
  public DomModelEvent(DomModel source, Node changeRoot, int changeFlags,
                       List domChanges, Map propChanges, 
                       NodeChangeDetails details)
  {
    super(source);
    
    if (source == null)
      throw new IllegalArgumentException("DOM model required");
    
    // A null details argument becomes the shared NO_DETAILS_AVAILABLE instance.
    // getNodeChangeDetails therefore never returns null, and toString can test for it by identity.
    if (details == null)
      details = NodeChangeDetails.NO_DETAILS_AVAILABLE;
    
    _domModel = source;
    _changeRoot = changeRoot;
    _details = details;
    
    // The flag bits are 1, 2, 4, 8, 16 and 32, so DOM_STRUCTURE_FLAGS is 7 and DOM_TREE_FLAGS is
    // 31. With no root, 63 becomes 63 & ~5 = 58: the removed, attribute, character and property
    // bits remain. With a root, 63 becomes 63 & 31 = 31, which drops the property bit.
    if (changeRoot == null)
    {
      // Strip out the added and moved flags if there's no change root
      changeFlags = changeFlags & ~(NODES_ADDED_FLAG | NODES_MOVED_FLAG);
    }
    else
    {
      // Clear out any non-DOM changes
      changeFlags = changeFlags & DOM_TREE_FLAGS;
    }
    
    // Ensure PropChange flag is set if the corresponding map is non-empty
    if (propChanges != null && !propChanges.isEmpty())
    {
      // When the map is non-empty, the property bit is set again after masking, whatever the
      // caller passed.
      _propertyChanges = 
        CollectionUtils.createUnmodifiableMap(propChanges);
      changeFlags |= PROPERTIES_CHANGED_FLAG;
    }
    else
    {
      // An empty map is used instead of null, so getPropertyChanges and the lookups built on it
      // never see null.
      _propertyChanges = Collections.EMPTY_MAP;
    }
    
    if (domChanges == null)
    {
      // A null list becomes an empty list, so getDomChanges never returns null.
      _domChanges = Collections.EMPTY_LIST;
    }
    else
    {
      _domChanges = CollectionUtils.createUnmodifiableList(domChanges);
    }
    
    _changeFlags = changeFlags;
  }
  
  // ---------------------------------------------------------------------
  /**
   * @return the <code>DomModel</code> that is the source of this event.
   */
  public DomModel getDomModel()
  {
    return _domModel;
  }
  
  // ---------------------------------------------------------------------
  /**
   * Return the top most node of the change.
   *
   * @return the change root, or null if there is none
   */
  public Node getChangeRoot()
  {
    return _changeRoot;
  }
  
  // ---------------------------------------------------------------------
  /**
   * Return the change flags.
   *
   * @return the flags.  See the individual flags to decode the bit mask.
   */
  public int getChangeFlags()
  {
    return _changeFlags;
  }
  
  // ---------------------------------------------------------------------
  /**
   * @return true if the changes affects the DOM structure
   *
   * @see DomModelEvent#DOM_STRUCTURE_FLAGS
   */
  public final boolean isDomStructureChanged()
  {
    // Tests bits 1, 2 and 4 (added, removed, moved).
    return (getChangeFlags() & DOM_STRUCTURE_FLAGS) != 0;
  }
  
  // ---------------------------------------------------------------------
  /**
   * @return true if any DOM tree structure has been added, changed, or 
   *         removed.
   *
   * @see DomModelEvent#DOM_TREE_FLAGS
   */
  public final boolean isDomTreeChanged()
  {
    return (getChangeFlags() & DOM_TREE_FLAGS) != 0;
  }
  
  // ---------------------------------------------------------------------
  /**
   * @return true if any of the non-DOM structure properties changed.
   *         Will always correspond to the presence of property change
   *         values in {@link #getPropertyChanges()}
   */
  public final boolean isPropertyChanged()
  {
    return (getChangeFlags() & PROPERTIES_CHANGED_FLAG) != 0;
  }

  // ---------------------------------------------------------------------
  /**
   * Return the <code>PropertyChange</code> object for the DocumentProperty or
   * null in there was no change.
   * <p>
   * @return The <code>PropertyChange</code> object for the DocumentProperty
   *         or null in there was no change
   * @see DomModel#DOCUMENT_CHANGED_PROPERTY
   **/
  public final PropertyChange getDocumentPropertyChange()
  {
    return getPropertyChange(DomModel.DOCUMENT_CHANGED_PROPERTY);
  }
  
  // ---------------------------------------------------------------------
  /**
   * Get the <code>PropertyChange</code> object for the
   * <code>READONLY_PROPERTY</code>.
   *
   * @return The <code>PropertyChange</code> object for the ReadOnly
   *         Property or null in there was no change
   * @see DomModel#READONLY_PROPERTY
   */
  public final PropertyChange getReadOnlyPropertyChange()
  {
    return getPropertyChange(DomModel.READONLY_PROPERTY);
  }
  
  // ---------------------------------------------------------------------
  /**
   * Get the whether the TextBuffer has been modified. 
   */
  public final boolean isTextBufferModified()
  {
    PropertyChange textBufferModifiedChange = 
      getPropertyChange(DomModel.TEXTBUFFER_MODIFIED_PROPERTY);
    
    // A missing change reads as false, not as the buffer's current state.
    if (textBufferModifiedChange != null)
      return textBufferModifiedChange.getNewBooleanValue();
    
    return false;
  }
  
  //---------------------------------------------------------------------
  /**
   * Get a map of all Properties that changed to their present values.
   *
   * @return a map  of all Properties that changed to their present values.
   *         The map will be empty if no properties changed.
   */
  public Map getPropertyChanges()
  {
    return _propertyChanges;
  }
  
  /**
   * Get a PropertyChange object for the specified property name if it has
   * changed.
   *
   * @param name The canonical property name (ie. the property constant)
   * @return a <CODE>PropertyChange</CODE> object is the property changed
   *         null is the property did not change.
   */
  public final PropertyChange getPropertyChange(String name)
  {
    // Returns null when the name is absent. A value that is not a PropertyChange throws
    // ClassCastException.
    return (PropertyChange) getPropertyChanges().get(name);
  }
  
  /**
   * Like {@link #getPropertyChange(String)} but simply tells whether
   * the specified key corresponds to an actual property change event.
   * 
   * @param key property name (canonical form)
   * @return true if the key corresponds to a property change, false if otherwise
   */
  public final boolean containsPropertyChange(String key)
  {
    // This is true for any present key, even one mapped to null, where getPropertyChange would
    // return null.
    return getPropertyChanges().containsKey(key);
  }

  // ---------------------------------------------------------------------
  /**
   * Return the list of DOM changes of this event.
   *
   * @return List a List of DOM Change objects.
   */
  public List getDomChanges()
  {
    return _domChanges;
  }

  /**
   * Retrieves details related to the node change referenced in this event,
   * if available. Otherwise it returns a <code>NodeChangeDetails</code>
   * with no details (<code>NodeChangeDetails.NO_DETAILS_AVAILABLE</code>).
   * In that case this method never returns null.
   * 
   * @return the node change details. This may not return null.
   */
  public NodeChangeDetails getNodeChangeDetails()
  {
    return _details;
  }

  /**
   * @return a string representation of this object
   */
  public String toString()
  {
    // Parts are appended directly after super.toString() with no separator.
    String outString = super.toString();
    if (_changeRoot != null)
      outString += "root: " + _changeRoot;

    int changeFlags = _changeFlags;
    if (changeFlags != 0)
    {
      outString += "Changes:[";
      if ((changeFlags & NODES_ADDED_FLAG)        != 0)
        outString += "Nodes+ ";
      
      if ((changeFlags & NODES_REMOVED_FLAG)      != 0)
        outString += "Nodes- ";
      
      if ((changeFlags & NODES_MOVED_FLAG)        != 0)
        outString += "Nodes Moved ";
      
      if ((changeFlags & ATTRIBUTES_CHANGED_FLAG) != 0)
        outString += "Attr+- ";
      
      if ((changeFlags & CHARACTERS_CHANGED_FLAG) != 0)
        outString += "Chars+- ";
      
      if ((changeFlags & PROPERTIES_CHANGED_FLAG) != 0)
        outString += "Prop changed";
      
      outString += "]";
    }

    if (!_propertyChanges.isEmpty())
      outString += "\nproperty changes: " + _propertyChanges;

    if (!_domChanges.isEmpty())
      outString += "\nDOM changes: " + _domChanges;

    if (_details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
      outString += "\nDetails: " + _details;

    return outString;
  }

  // =---------------------------------------------------------------------=
  // Private
  // =---------------------------------------------------------------------=
  
  private final DomModel _domModel;
  private final Node     _changeRoot;
  private final int      _changeFlags;
  private final Map      _propertyChanges;
  private final List     _domChanges;
  private final NodeChangeDetails _details;
}
