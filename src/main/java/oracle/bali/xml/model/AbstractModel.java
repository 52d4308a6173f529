package oracle.bali.xml.model;

import java.awt.datatransfer.Transferable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.task.StandardTransactionTask;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.DomPositionMapper;
import oracle.bali.xml.util.XmlModelUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.TreeWalker;

/**
 * This class extracts parts of model which aren't dependent upon the structure
 * and semantics of the DOM document being edited.  This lets the structure
 * and semantics be all in one class.
 */
public abstract class AbstractModel
  implements ServiceProvider
{
  /**
   * Constructs a new model of the given type; should be used by subclasses.
   */
  AbstractModel()
  {
    // The shared empty event is prepared once here, so deliverNoChangeEvent can reuse it without
    // preparing it again on each delivery.
    _emptyEvent.prepareForDelivery();
  }

  /**
   * Gets the base XmlModel for this model.
   */
  public abstract XmlModel getBaseModel();
  
  /**
   * Gets the outermost DomModel for this model.
   */
  public abstract DomModel getDomModel();
  
  /**
   * Gets the context in which this model is running.  This should only be
   * used for communication outside the model/view.
   */
  public abstract XmlContext getContext();
  
  /**
   * Gets the "best" instance of the given service available in this model.
   * This is the implementation of ServiceProvider to get services.
   * @param serviceKey the key for the service
   * @return the "best" instance; may not be exactly the object the caller was
   *          expecting (a wrapper may be returned instead).
   */
  public abstract Object getService(Object serviceKey);
  
  // ==============================================================
  //                     Model editing/change handling
  // ==============================================================
  
  /**
   * Starts a new modification transaction.  Must be balanced with a call to
   * <code>commitTransaction</code> or <code>rollbackTransaction</code> in
   * the same thread.
   * @param description description of transaction which may be shown to user
   */
  public abstract void startTransaction(String description);
  
  /**
   * Commits the pending transaction; throws a runtime exception if no
   * transaction.
   *
   * @return true if any changes were present, false if none.
   */
  public abstract boolean commitTransaction()
    throws XmlCommitException;
  
  /**
   * Rolls back the pending transaction; throws a runtime exception if no
   * transaction.
   */
  public abstract void rollbackTransaction();

  /**
   * Adds the listener to be notified of model changes.
   * @param listener the recipient
   */
  public abstract void addModelListener(XmlModelListener listener);
  
  /**
   * Removes the listener.
   * @param listener the recipient
   * @throws IllegalArgumentException if <code>listener</code> is not currently
   *          registered
   */
  public abstract void removeModelListener(XmlModelListener listener);
  
  /**
   * Returns true while events are being delivered (acquiring this model's
   * read lock).  Tools should not create any threads while events are being
   * delivered.
   */
  public abstract boolean isDeliveringEvents();
  
  /**
   * Gets the current selection object.  It keeps track of nodes and range
   * across document changes.
   */
  public abstract Selection getSelection();

  /**
   * Find a translated string for the given key.
   * @return the string
   */
  public abstract String getTranslatedString(String key);
  
  /**
   * Find a (translated) string for the given key; the string is a FastMessageFormat
   * pattern using the given arguments.
   * @return the string
   */
  public final String getTranslatedString(String key, Object[] args)
  {
    return FastMessageFormat.formatMessage(getTranslatedString(key), args);
  }
  
  /**
   * Find a (translated) string for the given key; the string is a FastMessageFormat
   * pattern with one argument.
   * @return the string
   */
  public final String getTranslatedString(String key, String arg)
  {
    return FastMessageFormat.formatMessage(getTranslatedString(key), arg);
  }
  
  // =============================================
  //              Action Support
  // =============================================
  
  public abstract Action getAction(String actionKey);
  
  // ==============================================================
  //                  methods to retrieve model objects
  // ==============================================================
  
  /**
   * Gets the base document's Document object.
   */
  public abstract Document getDocument();
  
  /**
   * Creates a TreeWalker object with document as the root and all proper filtering.
   * The filtering means that only desired nodes are visited, and information only
   * nodes are never returned.
   * @see org.w3c.dom.traversal.TreeWalker
   */
  public abstract TreeWalker createTreeWalker();
  
  /**
   * Gets the TreeTraversal object for use with this model; this object may
   * hide some nodes.
   * @see TreeTraversal
   */
  public abstract TreeTraversal getTreeTraversal();
  
  /**
   * Gets the metadata resolver to be used with this model.
   */
  public abstract XmlMetadataResolver getXmlMetadataResolver();
  
  /**
   * Gets the XmlKey which defines the given node.
   *
   * @return an XmlKey, or a SimpleXmlKey for element nodes if there is no
   *          specific schema element for this node.  Attribute nodes will
   *          get a SimpleXmlKey even if there is an attribute definition.
   */
  public abstract XmlKey getNodeXmlKey(Node node);

  /**
   * Remaps an old position into this model; only works for positions in the
   * same thread as the tree changes.
   *
   * @param oldPosition old position to remap
   * @return the new position, or null if it can't be mapped (validation errors,
   *          position not in tree, position not created from a tree)
   */
  public final DomPosition remapPosition(DomPosition oldPosition)
  {
    if (oldPosition != null)
    {
      Node node = oldPosition.getTargetNode();
      node = remapNode(node);
      
      // The position type (before, after, text offset) is carried over to the remapped node.
      if (node != null)
      {
        return oldPosition.createDomPosition(node);
      }
    }

    return null;
  }

  /**
   * Remaps an old node object into this model; only works for nodes in the
   * same thread as the tree changes.
   *
   * @param oldNode old node to remap
   * @return the new node, or null if it can't be mapped (validation errors,
   *          node not in tree)
   */
  public final Node remapNode(Node oldNode)
  {
    if (oldNode != null)
    {
      // The path is computed through this model's traversal, so nodes that the traversal hides
      // cannot be remapped.
      List path = DomUtils.getNodePath(getTreeTraversal(), oldNode, null);

      // An empty path means the node could not be located; null is returned instead of remapping.
      if (!path.isEmpty())
      {
        return remapNode(path);
      }
    }

    return null;
  }
  
  /**
   * Returns true if the given (non-null) node is in the same document as
   * the model document, and in a document hierarchy (i.e. have not been removed).
   *
   * @param node node to test
   * @return true if it's in the document
   */
  public final boolean isInModelDocumentHierarchy(Node node)
  {
    if (node == null)
      return false;
      
    // Nodes owned by another document are rejected before walking up the hierarchy.
    if (DomUtils.getOwnerDocument(node) != getDocument())
      return false;

    // An Attr has no parent in the DOM tree, so its owner element's placement decides membership.
    if (DomUtils.isAttribute(node))
    {
      // for attributes, check the hierarchy of the owner element instead
      node = ((Attr) node).getOwnerElement();
    }
    
    return DomUtils.isInDocumentHierarchy(getTreeTraversal(), node);
  }

  /**
   * Returns true if the given (non-null) position is in the same document as
   * the model document, and in a document hierarchy (i.e. have not been removed).
   * This call is a convenience: it just gets the node and checks that the node
   * is in the same document as the model document and in the document hierarchy.
   *
   * @param pos position to examine
   * @return true if the position is in the hierarchy
   */
  public final boolean isInModelDocumentHierarchy(DomPosition pos)
  {
    if (pos == null)
      return false;
      
    return isInModelDocumentHierarchy(pos.getTargetNode());
  }

  /**
   * Returns a possibly modified version of the given position such that insertion
   * at the returned position makes sense for the external tool.
   *
   * @param position position being used for insertion
   * @return a new position, or null if the given position is not meaningful
   */
  public abstract DomPosition convertInsertionPosition(DomPosition position);

  /**
   * Maps a node object from a path; the path is for an earlier version of
   * the document, before some changes.
   *
   * @param path path of node to remap
   * @return the new node; null if it can't be mapped (such as not valid)
   */
  public abstract Node remapNode(List path);
  
  // ==============================================================
  //                  common utilities on model objects
  // ==============================================================
  

  /**
   * Deletes one or more nodes.
   *
   * @param deleteName name to describe this deletion; null for default (depends on nodes)
   * @param nodes nodes to delete; empty collection does nothing
   * @param adjustSelection true if the selection should be closely adjusted
   *          when deletion occurs.
   * @return the collection of actual nodes deleted
   * @throws XmlCommitException if validation error occurs
   */
  public abstract Collection deleteNodes(String deleteName, Collection nodes,
                                         boolean adjustSelection)
    throws XmlCommitException;
    
  /**
   * Deletes a range of nodes.
   *
   * @param deleteName name to describe this deletion; null for default (depends on nodes)
   * @param range range to delete
   * @param adjustSelection true if the selection should be closely adjusted
   *          when deletion occurs.
   * @return collection of nodes deleted.
   * @throws XmlCommitException if validation error occurs
   */
  public abstract Collection deleteNodes(String deleteName, DomRange range,
                                         boolean adjustSelection)
    throws XmlCommitException;

  /**
   * Inserts one or more nodes into the tree relative to the given position.
   *
   * @param pos position to insert at; must be in tree
   * @param insName name to describe this insertion; null for default (depends on nodes)
   * @param nodes nodes to insert
   * @param updateSelection true if the selection should be updated to the
   *              nodes inserted
   * @throws XmlCommitException if validation error occurs
   * @return actual nodes inserted
   */
  public abstract Collection insertNodes(DomPosition pos,
                                         String insName, Collection nodes, boolean updateSelection)
    throws XmlCommitException;

  /**
   * Returns whether the entire model is read-only.
   *
   * @return true if read-only
   */
  public abstract boolean isReadOnly();
  
  public abstract Transferable createTransferable();

  /**
   * By default a model accepts edits that leave it invalid; subclasses may override this.
   */
  public boolean requiresValidModel()
  {
    return false;
  }
  
  /**
   * Get logger to log messages to.
   * 
   * @return logger
   */
  public final Logger getLogger()
  {
    return _LOGGER;
  }
  
  /**
   * Inserts a node which satisfies the given key at the given position.
   * @param xmlKey the key to insert
   * @param position position to insert the node; if illegal, no change occurs
   * @return the new node, or null if illegal
   */
  public final Node insertXmlKey(final XmlKey xmlKey, final DomPosition position)
    throws XmlCommitException
  {
    if ((xmlKey == null) || (position == null))
      return null;

    // the node is created within the transaction
    final Node[] ret = new Node[1];
    
    new StandardTransactionTask() {
      protected String computeTransactionName(AbstractModel m)
      {
          // The display name is taken from this outer model's resolver, while the translation
          // comes from the task's model argument.
          return m.getTranslatedString("INSERT_NODE_DESCRIPTION_FORMAT", AbstractModel.this.getXmlMetadataResolver().getShortDisplayName(xmlKey));
      }
      
      protected void performTask(AbstractModel m) throws XmlCommitException
      {
        Node node = XmlModelUtils.createNodeFromKey(m, xmlKey, position);
        
        if (node != null)
        {
          Collection coll = m.insertNodes(position, "internal txn", DomUtils.nodeToList(node), true);
          if ((coll != null) && !coll.isEmpty())
          {
            // prefer the created instance if it was inserted as is
            if (coll.contains(node))
              ret[0] = node;
            else
              ret[0] = (Node) coll.iterator().next();
            return;
          }
        }
        // Reached when no node could be created or nothing was inserted; the transaction is
        // cancelled, so the method returns null with no change.
        cancelTask();
      }
    }.runThrowingXCE(this);
    
    return ret[0];
  }
  
  /**
   * Inserts a given node at the given position, updating the selection.
   *
   * @param node node to insert; if illegal, no change occurs
   * @param position position to insert the node; if illegal, no change occurs
   * @return the actual new node
   * @throws XmlCommitException if invalid
   */
  public final Node insertNode(Node node, DomPosition position)
    throws XmlCommitException
  {
    return insertNode(node, position, true);
  }
  
  /**
   * Inserts a given node at the given position, with update selection as
   * described.
   * @param node node to insert; if illegal, no change occurs
   * @param position position to insert the node; if illegal, no change occurs
   * @param updateSelection true if selection should be updated
   * @return the actual new node
   * @throws XmlCommitException if invalid
   */
  public final Node insertNode(Node node, DomPosition position, boolean updateSelection)
    throws XmlCommitException
  {
    String txnName;
    
    // The read lock is held only while building the description; it is released before
    // insertNodes, which manages its own transaction.
    acquireReadLock();
    try
    {
      txnName = FastMessageFormat.formatMessage(getTranslatedString("INSERT_NODE_DESCRIPTION_FORMAT"), getXmlMetadataResolver().getMediumDisplayName(node));
    }
    finally
    {
      releaseReadLock();
    }

    Collection ret = insertNodes(position, txnName, Collections.singleton(node), updateSelection);
    // An empty or null result means the insertion was refused, and null is returned rather than
    // throwing.
    if (ret == null || ret.isEmpty())
    {
      return null;
    }
    else
    {
      return (Node) ret.iterator().next();
    }
  }
  
  /**
   * Inserts data into a text node (or CDATA/comment).
   *
   * @param node node to add data to
   * @param insertOffset offset to insert the data at (0 to lengthOfOriginal)
   * @param addedData data to add into the node (not null)
   * @exception IllegalArgumentException if anything is wrong
   */
  public final void insertIntoTextNode(CharacterData node, int insertOffset, String addedData)
  {
    __verifyWriteLock();
  
    if (!isInModelDocumentHierarchy(node))
    {
      throw new IllegalArgumentException("node null or not in hierarchy: " + node);
    }

    if (addedData == null)
      throw new IllegalArgumentException("null data");
      
    String originalValue = node.getNodeValue();
    int nodeLength = originalValue.length();
    // insertOffset == nodeLength is allowed and appends at the end.
    if ((insertOffset < 0) ||
         (insertOffset > nodeLength))
    {
      throw new IllegalArgumentException("offset out of bounds");
    }

    // The mapper is built before setNodeValue so it can record positions as they were before the
    // change; applyMappings must run after the new value is set.
    DomPositionMapper mapper = new MapperForInsertOrDeleteFromText(node, insertOffset, addedData.length());
    
    String newValue = _insertIntoString(originalValue, insertOffset, addedData);
    node.setNodeValue(newValue);
    
    // perform the mappings and stuff
    mapper.applyMappings();
  }
  
  
  /**
   * Deletes data from a text node (or CDATA/comment).
   *
   * @param node node to delete data from
   * @param deleteOffset offset to delete data from (0 to lengthOfOriginal)
   * @param deleteLength number of characters x satisfying deleteOffset <= x < deleteOffset + deleteLength
   *                     are deleted (0 < deleteLength < nodeLength)
   * @exception IllegalArgumentException if anything is wrong
   */
  public final void deleteFromTextNode(CharacterData node, int deleteOffset, int deleteLength)
  {
    __verifyWriteLock();
    
    if (!isInModelDocumentHierarchy(node))
    {
      throw new IllegalArgumentException("node null or not in hierarchy");
    }
    
    String originalValue = node.getNodeValue();
    int nodeLength = originalValue.length();
    // deleteLength must be positive and leave at least one character. Emptying the whole node is
    // rejected here, so a text node is never left with empty data by this method.
    if ((deleteOffset < 0) ||
        (deleteLength <= 0) ||
        (deleteOffset + deleteLength > nodeLength) ||
        deleteLength >= nodeLength)
    {
      throw new IllegalArgumentException("offset/length out of bounds");
    }

    // A negative delta tells the mapper this is a deletion of deleteLength characters.
    DomPositionMapper mapper = new MapperForInsertOrDeleteFromText(node, deleteOffset, -deleteLength);
    
    String newValue = _deleteFromString(originalValue, deleteOffset, deleteLength);
    node.setNodeValue(newValue);
    
    // perform the mappings and stuff
    mapper.applyMappings();
  }
  
  /**
   * Implements mapping for merge text nodes.
   */
  protected class MapperForMergeTextNodes
    extends DomPositionMapper
  {
    public MapperForMergeTextNodes(Text targetNode, Text sourceNode)
    {
      super(AbstractModel.this);
      
      _target = targetNode;
      _source = sourceNode;
      
      // cache target's original length; actual length will change out from under
      // us as the changes to the DOM occur.
      _targetOldLength = _target.getLength();
    }
      
    protected DomPosition mapPosition(DomPosition origPos)
    {
      Object origNode = origPos.getTargetNode();
      // Positions in the removed source node are moved into the target, shifted by the target's
      // pre-merge length. Example: target "abc" plus source "de" maps source offset 1 to target
      // offset 4, and "before source" to target offset 3.
      if (origNode == _source)
      {
        if (origPos.isBefore())
        {
          return DomPositionFactory.createTextPosition(_target, _targetOldLength);
        }
        else if (origPos.isAfter())
        {
          return DomPositionFactory.after(_target);
        }
        else if (origPos.hasTextOffset())
        {
          return DomPositionFactory.createTextPosition(_target, _targetOldLength + origPos.getTextOffset());
        }
      }
      else if ((origNode == _target) && (origPos.isAfter()))
      {
        return DomPositionFactory.createTextPosition(_target, _targetOldLength);
      }
      
      return origPos;
    }
    
    private final Text _target;
    private final Text _source;
    private final int _targetOldLength;
  }
  
  /**
   * Merges two adjacent text nodes (or CDATA) into one.  The first node is
   * not affected; the resulting text is &quot;node1Data+node2Data&quot;.
   * The second node is removed.
   *
   * @param node1 text node to be kept
   * @param node2 text node to be concatenated and removed
   * @exception IllegalArgumentException if anything is wrong (or function not
   *              supported)
   */
  public final void mergeTextNodes(Text node1, Text node2)
  {
    if ((node1 == null) || (node2 == null))
    {
      throw new IllegalArgumentException("one node was null");
    }
    
    // The null check runs first, so null arguments fail with IllegalArgumentException even when no
    // write lock is held.
    __verifyWriteLock();
    TreeTraversal traversal = getTreeTraversal();

    // The nodes may be given in either order but must be adjacent siblings under the model's
    // traversal; they are swapped so node1 is always the earlier one and is the node kept.
    if (traversal.getNextSibling(node1) == node2)
    {
      // OK -- already in order
    }
    else if (traversal.getPreviousSibling(node1) == node2)
    {
      Text tmp = node1;
      node1 = node2;
      node2 = tmp;
    }
    else
    {
      throw new IllegalArgumentException("nodes must be siblings!");
    }
    
    mergeTextNodesImpl(node1, node2);
  }
  
  /**
   * Split the node into two at the given offset.
   *
   * @param orig Text object to split
   * @param offset offset at which to split
   * @return new node object if splitting occurred; null if nothing
   *          happened
   */
  protected abstract Text splitTextNodeImpl(Text orig, int offset);
    
  /**
   * Merges the source text node into the target text node.
   */
  protected abstract void mergeTextNodesImpl(Text targetNode, Text sourceNode);
  
  /**
   * Split the node at the given location if the node is a text node and the location
   * is inside of it.  If the location is at either end of the text node, it is
   * converted to a before/after position instead.
   *
   * @param location location to consider for split
   * @param backward true if the returned position should be after the first
   *                  part of a split; else it is before the created node.
   * @return the location to use instead for insertion/deletion/etc.
   */
  public final DomPosition splitAtPositionIfNeeded(DomPosition location, boolean backward)
  {
    __verifyWriteLock();
    
    if (location.hasTextOffset())
    {
      Node node = location.getTargetNode();
      if (DomUtils.isText(node))
      {
        int offset = location.getTextOffset();
        Text text = (Text) node;
        
        int len = text.getLength();
        
        // Offsets at either edge need no split; they become before/after positions on the same
        // node, so no empty text node is created.
        if (offset == 0)
        {
          return DomPositionFactory.before(text);
        }
        else if (offset == len)
        {
          return DomPositionFactory.after(text);
        }
        else
        {
          // A null return means no split took place; the original location is then returned
          // unchanged.
          Node newNode = splitTextNode(text, offset);
          if (newNode != null)
          {
            if (backward)
            {
              return DomPositionFactory.after(node);
            }
            else
            {
              return DomPositionFactory.before(newNode);
            }
          }
        }
      }
    }
    
    return location;
  }
    
  /**
   * Split a text node into two at the given offset.  The offset is into the
   * original node and must not be at the edges of the node (at which point
   * this function does nothing and returns null).
   *
   * @param orig text node to split
   * @param offset offset at which to perform the split
   * @return newly created node if actual split; null for no split.
   */
  public final Text splitTextNode(Text orig, int offset)
  {
    if (orig == null)
    {
      throw new IllegalArgumentException("null parameter");
    }
    
    __verifyWriteLock();

    int len = orig.getLength();
    // A split at 0 or at the length would leave an empty node, so these offsets are a no-op
    // returning null rather than an error.
    if ((offset <= 0) || (offset >= len))
    {
      return null;
    }
    
    return splitTextNodeImpl(orig, offset);
  }
    
  /**
   * Gets the collection of nodes for a deletion event.  The algorithm also
   * adjusts the selection if requested.
   * <p>
   * The algorithm splits text nodes if needed, then collects the nodes
   * entirely in the resulting range.
   *
   * @param rng range to delete from
   * @param updateSelection true if selection should be updated before computing nodes
   * @return collection of nodes to delete
   */
  protected Collection getNodesForDeletion(DomRange rng, boolean updateSelection)
  {
    __verifyWriteLock();
  
    TreeTraversal m = getTreeTraversal();
    
    // proceed back-to-front so original positions aren't affected.
    DomPosition end = splitAtPositionIfNeeded(rng.getEnd(), false);
    // backward=true makes the start land after the kept first half, so that half is not included
    // in the deletion.
    DomPosition start = splitAtPositionIfNeeded(rng.getStart(), true);
    
    if (updateSelection)
    {
      DomPosition next = null;
      
      // Reference inequality detects that splitAtPositionIfNeeded returned a converted position
      // rather than the one passed in.
      if (start != rng.getStart())
      {
        // the start position was converted; use it
        next = start;
      }
      else if (end != rng.getEnd())
      {
        // converted the end position
        next = end;
      }
      else if (start.isBefore())
      {
        // If both ends are "before" positions, the cursor goes where the range ends. Otherwise it
        // tries the previous sibling of the start, then the next sibling of the end, then inside
        // the parent.
        if (end.isBefore())
        {
          next = end;
        }
        else
        {
          Node beforeNode = start.getTargetNode();
          
          // Select the position after the node before the start node, or
          // before the node after the end node, or inside the parent.
          Node prevSib = m.getPreviousSibling(beforeNode);
          if (prevSib != null)
          {
            next = DomPositionFactory.after(prevSib);
          }
          else
          {
            Node nextSib = m.getNextSibling(end.getTargetNode());
            if (nextSib != null)
            {
              next = DomPositionFactory.before(nextSib);
            }
            else
            {
              Node parent = m.getParentNode(beforeNode);
              if (parent != null)
              {
                next = DomPositionFactory.inside(parent);
              }
            }
          }
        }
      }
      else
      {
        next = start;
      }
      
      Selection sel = getSelection();
      // A null result occurs only when the start node has no previous sibling, the end has no next
      // sibling and there is no parent; the selection is then emptied.
      if (next == null)
      {
        // couldn't find a useful next spot; clear the selection
        sel.clear();
        sel.setCursorLocation(null);
      }
      else
      {
        // The cursor is normalised into an adjacent text node where one exists, so typing
        // continues the neighbouring text.
        next = getTextPositionIfPossible(next);
        sel.setCursorLocation(next);
        sel.setRangeSelection(DomRange.create(next, next, m));
      }
    }

    // The range is rebuilt only when a split changed an endpoint; otherwise the caller's range is
    // used as is.
    if ((start != rng.getStart()) ||
        (end != rng.getEnd()))
    {
      // range text node split
      rng = DomRange.create(start, end, m);
    }
    
    return rng.getNodesEntirelyInRange(m);
  }
  
  /**
   * Like the main selection update, used with an insertion.
   * @param nodes nodes inserted (possibly empty)
   */
  protected void selectInsertedNodes(Collection nodes)
  {
    __verifyWriteLock();
    
    if (nodes != null)
    {
      // An empty collection clears the selection, while null leaves it untouched.
      if (nodes.isEmpty())
      {
        getSelection().clear();
      }
      else
      {
        getSelection().set(nodes);
        
        Node first = (Node) nodes.iterator().next();
        // The cursor goes inside or after the first inserted node in the collection's iteration
        // order.
        getSelection().setCursorLocation(DomPositionFactory.createInsideOrAfterPosition(first));
      }
    }
  }
  
  //========================================================================
  //               READ and WRITE locking
  //========================================================================

  /**
   * Acquires a read-only lock.  While the lock is held, the model will not
   * change in any way.  The caller should be sure to release the lock.
   */
  public abstract void acquireReadLock();

  /**
   * Releases a read-only lock; the one previously acquired.
   * @see #acquireReadLock
   */
  public abstract void releaseReadLock ();

  /**
   * Acquires a lock to let us modify the model.
   */
  abstract void __acquireWriteLock();

  /**
   * Releases a write-only lock; the one previously acquired via
   * <code>__acquireWriteLock</code>.
   *
   * @see #__acquireWriteLock
   */
  abstract void __releaseWriteLock();

  /**
   * Verifies that the read or write lock is held by this thread.
   */
  abstract void __verifyLock();

  /**
   * Verifies that the write lock is held by this thread.
   */
  abstract void __verifyWriteLock();

  /**
   * Converts the given position into a text offset position if it is at
   * the edge of a text node.
   *
   * @param orig position to convert
   * @return the text position, or the original position if none applies
   */
  protected final DomPosition getTextPositionIfPossible(DomPosition orig)
  {
    __verifyLock();
    
    // Text-offset positions are already in the target form.
    if (orig.hasTextOffset())
    {
      // don't even have to look; return original
      return orig;
    }
    
    Node tgt = orig.getTargetNode();
    if (DomUtils.isText(tgt))
    {
      Text text = (Text) tgt;
      // target is a text node; position is before or after it
      if (orig.isBefore())
      {
        return DomPositionFactory.createTextPosition(text, 0);
      }
      else
      {
        // A position whose target is a text node and has no offset is assumed to be before or
        // after; an inside position on a text node is not expected.
        assert(orig.isAfter());
        return DomPositionFactory.createTextPosition(text, text.getLength());
      }
    }
    
    // Siblings here come from the raw DOM, not from the filtered TreeTraversal, so a text node
    // hidden by the traversal may still be chosen.
    if (orig.isBefore())
    {
      Node prev = tgt.getPreviousSibling();
      if (DomUtils.isText(prev))
      {
        Text text = (Text) prev;
        return DomPositionFactory.createTextPosition(text, text.getLength());
      }
    }
    else if (orig.isAfter())
    {
      Node next = tgt.getNextSibling();
      if (DomUtils.isText(next))
      {
        Text text = (Text) next;
        return DomPositionFactory.createTextPosition(text, 0);
      }
    }
    
    // previous or next sibling isn't a text node, or it was an inside position.
    // Either way, just return the original position.
    return orig;
  }
  
  /**
   * Delivers the given event to the given listeners under the read lock.
   * @param ev event to deliver
   * @param listeners listeners to fire to (null ok)
   */
  protected final void deliverInvalidateEvent(XmlModelEvent ev, Iterator listeners)
  {
    // Invalidate events are prepared for each delivery; the no-change event was prepared in the
    // constructor.
    ev.prepareForDelivery();
    
    _deliverEventUnderReadLock(ev, listeners, true);
  }
  
  /**
   * Delivers an empty event to the given listeners indicating nothing was
   * done.
   * @param listeners listeners to deliver empty event to.
   */
  protected final void deliverNoChangeEvent(Iterator listeners)
  {
    // note that _emptyEvent's prepareForDelivery is called in the constructor.
    _deliverEventUnderReadLock(_emptyEvent, listeners, false);
  }
  
  // private method to send NoChange or Invalidate
  private void _deliverEventUnderReadLock(XmlModelEvent ev, Iterator listeners, boolean forInvalidate)
  {
    if (listeners == null)
      return;
    
    acquireReadLock();
    try
    {
      // Each listener runs in its own try block, so one listener's failure is logged and the
      // remaining listeners are still notified.
      while (listeners.hasNext())
      {
        try
        {
          XmlModelListener listener = (XmlModelListener) listeners.next();
          if (forInvalidate)
          {
            listener.invalidate(ev);
          }
          else
          {
            listener.noChange(ev);
          }
        }
        catch (ThreadDeath td)
        {
          // never swallow ThreadDeath
          throw td;
        }
        catch (Throwable t)
        {
          getLogger().log(Level.INFO, "Unexpected exception", t);
        }
      }
    }
    finally
    {
      // The read lock is released even if a ThreadDeath escapes the loop.
      releaseReadLock();
    }
  }
    
  /**
   * Creates an event object representing either the creation or the removal
   * of the whole document, together with the current selection and properties.
   * @param adding true when the event represents creation of the document
   * @return newly created event
   */
  protected final XmlModelEvent createEvent(boolean adding)
  {
    XmlModelEvent event;
    
    acquireReadLock();
    try
    {
      Selection selection = getSelection();
      Set selectionSet = selection.getSelectedNodeSet();
      
      Set selectionAdded, selectionRemoved;
      int flags;
      Node root;
      if (adding)
      {
        // Adding a document reports the whole current selection as added; removal reports it as
        // removed. The root is the document on add and null on removal.
        selectionAdded = selectionSet;
        selectionRemoved = null;
        
        // we say that everything changed
        root = getDocument();
        // Flags 1 and 2 distinguish the creation event from the removal event.
        flags = 1;
      }
      else 
      {
        selectionAdded = null;
        selectionRemoved = selectionSet;
        
        // we say that everything changed
        root = null;
        flags = 2;
      }
      
      // create the property changes
      Map propertyChanges = new HashMap(11);
      addCurrentPropertiesToEvent(propertyChanges, adding);
    
      event = new XmlModelEvent(this, root, flags, propertyChanges, selectionAdded, selectionRemoved, null,
                                NodeChangeDetails.NO_DETAILS_AVAILABLE);
    }
    finally
    {
      releaseReadLock();
    }
    
    return event;
  }
  
  /**
   * Copies all properties to the given map, as either old or new values
   * depending on the isAdding flag.
   * @param propertyChanges map to put values in
   * @param isAdding if true, put values as new values
   */
  protected void addCurrentPropertiesToEvent(Map propertyChanges, boolean isAdding)
  {
    PropertyChange change;
    
    Selection selection = getSelection();
    
    Node docNode = getDocument();
    DomPosition dropLocation = selection.getDropLocation();
    DomPosition cursorLocation = selection.getCursorLocation();
    
    if (isAdding)
    {
      change = PropertyChange.getPropertyChange(DOM_DOCUMENT_CHANGED_PROPERTY,
                 null, docNode);
      PropertyChange dropChangeInsert = PropertyChange.getPropertyChange(DROP_LOCATION_PROPERTY, null, dropLocation);
      PropertyChange cursorChangeInsert = PropertyChange.getPropertyChange(CURSOR_LOCATION_PROPERTY, null, cursorLocation);
      
      // getPropertyChange may return null, for example when old and new are both null such as with
      // no drop location, and such properties are left out of the map.
      if (change != null)
      {
        propertyChanges.put(DOM_DOCUMENT_CHANGED_PROPERTY, change);
      }
      
      if (dropChangeInsert != null)
      {
        propertyChanges.put(DROP_LOCATION_PROPERTY, dropChangeInsert);
      }
      
      if (cursorChangeInsert != null)
      {
        propertyChanges.put(CURSOR_LOCATION_PROPERTY, cursorChangeInsert);
      }
    }
    else
    {
      change = PropertyChange.getPropertyChange(DOM_DOCUMENT_CHANGED_PROPERTY,
                 docNode, null);
      PropertyChange dropChangeRemove = PropertyChange.getPropertyChange(DROP_LOCATION_PROPERTY, dropLocation, null);
      PropertyChange cursorChangeRemove = PropertyChange.getPropertyChange(CURSOR_LOCATION_PROPERTY, cursorLocation, null);
      
      if (change != null)
      {
        propertyChanges.put(DOM_DOCUMENT_CHANGED_PROPERTY, change);
      }
      
      if (dropChangeRemove != null)
      {
        propertyChanges.put(DROP_LOCATION_PROPERTY, dropChangeRemove);
      }
      
      if (cursorChangeRemove != null)
      {
        propertyChanges.put(CURSOR_LOCATION_PROPERTY, cursorChangeRemove);
      }
    }
  }
  
  private String _deleteFromString(String orig, int deleteOffset, int deleteLength)
  {
    // The buffer is presized to the exact result length (orig minus deleted) to avoid regrowth;
    // callers have already checked the bounds.
    StringBuffer sb = new StringBuffer(orig.length() - deleteLength);
    sb.append(orig.substring(0, deleteOffset));
    sb.append(orig.substring(deleteOffset + deleteLength));

    String result = sb.toString();
    return result;
  }
  
  private String _insertIntoString(String orig, int insertOffset, String insertData)
  {
    // The buffer is presized to the exact result length: orig length plus inserted length.
    StringBuffer sb = new StringBuffer(orig.length() + insertData.length());
    sb.append(orig.substring(0, insertOffset));
    sb.append(insertData);
    sb.append(orig.substring(insertOffset));

    String result = sb.toString();
    return result;
  }

  // ===================================
  //          Utility Classes
  // ===================================
  
  /**
   * Implementation of DomPositionMapper for update of positions when inserting
   * or deleting from a text node.
   */
  private class MapperForInsertOrDeleteFromText
    extends DomPositionMapper
  {
    /**
     * Constructs a mapper for the given node, offset, and delta.
     * @param node node changed
     * @param offset offset at which to adjust
     * @param delta delta to add to the index; negative for delete,
     *            positive for insert
     */
    public MapperForInsertOrDeleteFromText(CharacterData node,
                                           int offset, int delta)
    {
      super(AbstractModel.this);
      
      _node = node;
      _offset = offset;
      _delta = delta;
    }
  
    /**
     * Maps original position, possibly adjusting it.
     * @param origPos original position
     */
    protected DomPosition mapPosition(DomPosition origPos)
    {
      // A zero delta, a before/after/inside position, or a position in another node is never
      // affected by an edit to this node's data.
      if ((_delta == 0) ||
          !origPos.hasTextOffset() ||
          (origPos.getTargetNode() != _node))
      {
        // uninteresting node
        return origPos;
      }
      
      // -1 marks "no remapping"; valid text offsets are never negative, so it cannot collide with
      // a real result.
      int newTextOffset = -1;
      int oldTextOffset = origPos.getTextOffset();
      
      // Delete case: only positions past the start of the deleted span move. Positions inside the
      // span collapse to its start. Example: deleting 3 chars at offset 2 maps offset 4 to max(2,
      // 1) = 2, and offset 7 to 4; offset 2 stays where it is.
      if (_delta < 0)
      {
        // delete case
        if (_offset < oldTextOffset)
        {
          // delete strictly before the offset; the new offset is
          // max(_offset, oldTextOffset + _delta)
          newTextOffset = Math.max(_offset, oldTextOffset + _delta);
        }
      }
      else
      {
        // Insert case: a position exactly at the insertion offset moves right, so text typed at
        // the cursor ends up before it. Example: inserting 3 chars at offset 2 maps offset 2 to 5;
        // offset 1 is unchanged.
        if (_offset <= oldTextOffset)
        {
          // insert strictly before or at the offset
          newTextOffset = oldTextOffset + _delta;
        }
      }
      
      if (newTextOffset != -1)
      {
        return DomPositionFactory.createTextPosition(_node, newTextOffset);
      }
      else
      {
        return origPos;
      }
    }
     
    private final CharacterData _node;
    private final int _offset;
    private final int _delta;
  }
  
  /**
   * Implements mapping for split text nodes.
   */
  protected class MapperForSplitTextNode
    extends DomPositionMapper
  {
    /**
     * Constructs a mapper to adjust positions inside the text node at the offset.
     */
    public MapperForSplitTextNode(Text text, int offset)
    {
      super(AbstractModel.this);
      
      _original = text;
      _splitOffset = offset;
    }
  
    /**
     * Call after node is split to set the text object created.
     */
    public void setCreated(Text created)
    {
      _created = created;
    }
  
    /**
     * Maps original position, possibly adjusting it.
     * @param origPos original position
     */
    protected DomPosition mapPosition(DomPosition origPos)
    {
      // setCreated must be called after the split and before the mappings are applied; otherwise
      // positions past the split would have no node to move to.
      assert(_created != null);
    
      if ((origPos == null) || (origPos.getTargetNode() != _original))
      {
        // uninteresting node: not the one we care about.
        return origPos;
      }

      // An "after" position on the original now belongs after the second half, so the tail of the
      // split keeps following it. "Before" positions need no change because the original keeps the
      // front.
      if (origPos.isAfter())
      {
        // Before/after work just by changing the node used
        return DomPositionFactory.after(_created);
      }
      else if (origPos.hasTextOffset())
      {
        int posOffset = origPos.getTextOffset();
        // Offsets past the split move into the created node, rebased to its start. Example:
        // splitting "abcdef" at 2 maps offset 5 to offset 3 in the new node. Offset 2 itself stays
        // at the end of the original.
        if (posOffset > _splitOffset)
        {
          return DomPositionFactory.createTextPosition(_created, posOffset - _splitOffset);
        }
        else
        {
          // at or before the split offset: not modified
          return origPos;
        }
      }
      else
      {
        // other positions are never mapped
        return origPos;
      }
    }
    
    private final Text _original;
    /**
     * Set after construction through setCreated, because the created node exists only once the
     * split has happened.
     */
    private Text _created;                // not final
    private final int _splitOffset;
  }
  
  //============================================
  //             Private Variables
  //============================================
  
  /**
   * Empty event which is delivered when no changes occur.
   */
  private final XmlModelEvent _emptyEvent = new XmlModelEvent(this);
  
  // ======================================================
  //             Generic static & constants
  // ======================================================
  
  /**
   * Property which indicates when a model is replacing a document.  This is
   * a node object.
   *
   * Property type: org.w3c.dom.Node
   */
  public static final String DOM_DOCUMENT_CHANGED_PROPERTY = "documentChanged";
  
  /**
   * Property which indicates that the drop location has changed; it's null
   * or a DomPosition.
   *
   * Property type: oracle.bali.xml.dom.position.DomPosition
   */
  public static final String DROP_LOCATION_PROPERTY = "dropLocation";
  
  /**
   * Property which indicates that the cursor location has changed; it's null
   * or a DomPosition.
   *
   * Property type: oracle.bali.xml.dom.position.DomPosition
   */
  public static final String CURSOR_LOCATION_PROPERTY = "cursorLocation";

  /**
   * Property which indicates that the range selection has changed.
   *
   * Property type: oracle.bali.xml.dom.position.DomRange
   */
  public static final String RANGE_SELECTION_PROPERTY = "rangeSelection";
  
  /**
   * Property which indicates that the selection has been cleared.
   */
  public static final String SELECTION_CLEARED_PROPERTY = "selectionCleared";

  /**
   * Property which indicates that the read-only state has changed.
   */
  public static final String READONLY_PROPERTY = "readOnly";

  /**
   * A single logger shared by all model instances; listener failures during event delivery are
   * logged here at INFO level.
   */
  private static final Logger _LOGGER =
    Logger.getLogger("oracle.bali.xml.model");
  
}
