package oracle.bali.xml.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomMutationListener;
import oracle.bali.xml.dom.changes.AbstractAttrChange;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Selection that is tied to a particular model. Cursor location and drop
 * locations are liased to DOM location, but are restored on an as can basis
 * by looking at changes.
 *
 *
 *
 */
final class ModelSelection extends Selection
{
  /**
   * Create a selection that is liased to a particular model
   *
   * @param model model to which the selection is attached
   */
  ModelSelection(
    XmlModel model)
  {
    super(model);
  }

  // this is the override point that allows the model selection to track
  // the selection in a transaction
  public DomPosition getCursorLocation()
  {
    // A cursor left pending by node removal during a transaction is applied here first, so readers
    // never see the null that was set while it was pending.
    _fixPendingCursorIfNeeded();

    return super.getCursorLocation();
  }

  /**
   * Change the cursor location
   *
   */
  public DomPosition setCursorLocation(DomPosition newCursorLocation)
  {
    final DomPosition modelPosition = super.setCursorLocation(newCursorLocation);
    // An explicit set wins over any pending location, so the pending one must be dropped or a
    // later read would overwrite it.
    _pendingCursorLocation = null;

    return modelPosition;
  }

  protected void restoreSnapshotState(
    Map snapshotState)
  {
    super.restoreSnapshotState(snapshotState);
    // The restored snapshot already carries its own cursor; a pending location from the abandoned
    // work must not be applied on top of it.
    _pendingCursorLocation = null;
  }

  protected boolean commitTransaction()
  {
    // The pending cursor has to be applied before the base commit runs, so the committed state
    // holds the adjusted cursor rather than null.
    _fixPendingCursorIfNeeded();
    return super.commitTransaction();
  }

  //
  // INTERNAL IMPLEMENTATION
  //


  /**
   * This must be called when constructing this object
   */
  void __attachToDomModel()
  {
    // add listener to model's DomModel to get dom mutations...
    final XmlModel model = getModel().getBaseModel();
    final DomModel domModel = model.getDomModel();
    // Mutations are seen only through this listener, so without this call the selection never
    // follows DOM changes.
    domModel.addDomMutationListener(new SelectionDomMutationListener());
  }

  /**
   * Used by the transaction commit logic to reset the cursor location
   * from a dom position that is liased to the DOM but wasn't adjusted
   * by the changes as required.
   */
  private void _fixPendingCursorIfNeeded()
  {
    if (_pendingCursorLocation != null)
    {
      // The pending position may point into a subtree that a later change in the same transaction
      // removed; such a position is dropped rather than set.
      if( getModel().isInModelDocumentHierarchy(_pendingCursorLocation))
      {
        setCursorLocation(_pendingCursorLocation);
      }
      // Cleared in both branches so a stale pending location is tried only once.
      _pendingCursorLocation = null;
    }
  }

  private void _setPendingCursorLocation(
    DomPosition pendingLocation)
  {
    // make sure we're not changing the cursor with the same value
    // if the same for real, since we're seting null while we're looking
    // we'll lose the value
    if (pendingLocation != getCursorLocation())
    {
      // The cursor is cleared without going through setCursorLocation, so the pending value stays
      // set until the next read or commit.
      setCursorLocationImpl(null);
      _pendingCursorLocation = pendingLocation;
    }
  }


  private class SelectionDomMutationListener implements DomChangeHandler,
                                                        DomMutationListener
 {
  // ISSUE: Listening at this level means we see all mutations
  //        in the form of DomChanges. Should probably merge
  //        mutations made in changed transactions into only
  //        receiving change events since all changes must go through
  //        a transaction...

  /**
   * Called when the dom underneath the document changes.
   * We may need to respond to the change and adjust selection
   * state if required
   */
  public void domMutated(
    DomModel domModel,
    DomChange change,
    MutationEvent mEvent)
  {
    // Mutations outside a transaction leave the selection untouched.
    if (isInTransaction() == false)
    {
      // the model isn't in a transaction
      return;
    }

    // NOTE: changes to the dom caused by the selection
    // should be passed into the selection WHILE
    // a transaction is in process. The results of this
    // should be captured by the selection so that
    // cursos location/etc get up to date correctly
    //

    _mEvent = mEvent;

    try
    {
      // null is given when whole document is replaced...
      if (change == null)
      {
        // A null change means the whole document was swapped, so positions must be remapped
        // instead of adjusted.
        _handleDocumentReplacement();
      }
      else
      {
        change.process(this);
      }
    }
    finally
    {
      // The event is held only while this change is dispatched; handleNodeRemovedChange treats a
      // null event as a document replacement.
      _mEvent = null;
    }
  }


  //---------------------------------------------------------------- 
  // HANDLING ATTRIBUTE CHANGES
  //---------------------------------------------------------------- 

  /**
   * Invoked if we add a new attribute
   */
  public void handleAttrAddedChange(
    AttrAddedChange change)
  {
    // no attribute add would have ever affected the selection, beyond
    // a new attribute added in to the document
  }

  /**
   * For remove changes, we clear the range selection if it is
   * based off the removed attribute.
   */
  public void handleAttrRemovedChange(
    AttrRemovedChange change)
  {
    // If the range is based off this attribute, clear the selection
    if (_hasRangeSelectionTargetingAttribute(change))
    {
      clearRangeSelectionPreservingNodes();
    }
  }

  /**
   * Invoked if we modify the value of an attribute.
   */
  public void handleAttrValueChange(
    AttrValueChange change)
  {
    // may have to modify the selection if the attribute value
    // that has changed is referred to by the range...
    if (_hasRangeSelectionTargetingAttribute(change))
    {
      // if the position's text offset has been moved to the end
      // of the string or past it, we'll have to move the position
      // to the end for end exclusive
      final String value = change.getNewValue();
      final DomRange oldRange = getRangeSelection();
      final DomPosition oldStart = oldRange.getStart();
      final int oldStartOffset = oldStart.getTextOffset();

      // An offset equal to the new length already sits at or past the end, so no characters of the
      // value remain selected.
      if (oldStartOffset >= value.length())
      {
        clearRangeSelectionPreservingNodes();
      }
      else
      {
        final DomPosition oldEnd = oldRange.getEnd();
        // The end is exclusive, so an end equal to the length is still valid; only an end past it
        // is clamped. With a new value "abc", an end of 5 becomes 3.
        if (oldEnd.getTextOffset() > value.length())
        {
          final DomPosition newEnd = oldEnd.createPositionWithNewOffset(
                                        value.length());

          final DomRange newRange = oldRange.getRangeWithNewEnd(
                                       getModel().getTreeTraversal(),
                                       newEnd);
          setRangeSelection(newRange);
        }
      }
    }
  }


  //---------------------------------------------------------------- 
  // HANDLING NODE CHANGES
  //---------------------------------------------------------------- 

  /**
   * Handle node change inserted change
   * If the selection range is not empty and the selection
   * range's start/end points can be resolved to the node
   * that's being reinserted, do it. Range's start/end
   * points should survive
   */
  public void handleNodeInsertedChange(
    NodeInsertedChange change)
  {
    // Get the newly inserted DOM node..
    final Node node = change.getNodeRef().getCorrespondingNode(
                                   getSelectionDocument());

    addNodeSubtreeIfWithinSelectedRange(node);
  }

  /**
   * Handle node removed change
   * Remove node from the selection asnd adjust cursor
   * and drop locations liased to this removed node
   */
  public void handleNodeRemovedChange(
    NodeRemovedChange change)
  {
    final Node targetNode;

    // NOTE: guard nodeSubtreeReplacement calls, since
    // he target node is going to be null
    if (_mEvent != null)
    {
      // The removed node is taken from the mutation event, since only the event is read here to
      // find it.
      targetNode = (Node) _mEvent.getTarget();
    }
    else
    {
      targetNode = null;
    }

    // removal of entire document -- replace nodes
    if (targetNode == null || targetNode.getNodeType() == Node.DOCUMENT_NODE)
    {
      // With no event, or when the target is the document itself, the removal is handled as a full
      // document replacement.
      _handleDocumentReplacement();
    }
    else
    {
      // ISSUE: it's possible this isn't valid
      // in the separated case...
      handleRemovalFromModel(targetNode);
      
      // fixup the main cursor and drop location to be safe
      // if given pos
      _fixCursorAndDropPositions(targetNode);
    }
  }

  /**
   * Handle node value changes -- adjust offsets within a range
   * that is liased to the node if necessary so that the
   * range is still valid
   */
  public void handleNodeValueChange(
    NodeValueChange change)
  {
    if (hasRangeSelection())
    {
      final DomRange range = getRangeSelection();
      final DomPosition oldStart = range.getStart();
      final DomPosition oldEnd = range.getEnd();

      // ISSUE: With separate document handling greatly improved,
      //        this code is likely bogus...
      final Node changedNode = change.getNodeRef().getCorrespondingNode(
                                   getSelectionDocument());

      // if the position's text offset has been moved to the end
      // of the string or past it, we'll have to move the position
      // to the end for end exclusive
      final String newValue = change.getNewValue();
      DomPosition newStart = oldStart;
      DomPosition newEnd = oldEnd;

      // Only positions whose offset lies inside the changed node are affected; positions in other
      // nodes keep their offsets.
      if (oldStart.hasTextOffset() &&
          oldStart.getTargetNode() == changedNode)
      {
        int oldStartOffset = oldStart.getTextOffset();
        // For the start, an offset equal to the length already leaves nothing after it, hence >=;
        // the end below uses > because it is exclusive.
        if (oldStartOffset >= newValue.length())
        {
          // it's possible to loose all of the data between the position
          // in which case we should clear the selection
          if (oldEnd.hasTextOffset() &&
              oldEnd.getTargetNode() == changedNode)
          {
            // both was both --- kill both
            clearRangeSelectionPreservingNodes();
            // Return at once so the clamping below does not rebuild the range that was just
            // cleared.
            return;
          }
          else
          {
            // it was just the start, make the range go to the
            // end of the changed node
            newStart = oldStart.getAfterPosition();
          }
        }
      }

      if (oldEnd.hasTextOffset() &&
          oldEnd.getTargetNode() == changedNode)
      {
        int oldEndOffset = oldEnd.getTextOffset();
        if (oldEndOffset > newValue.length())
        {
          newEnd = oldEnd.createPositionWithNewOffset(newValue.length());
        }
      }

      // Identity checks: the range is rebuilt only when one end was actually replaced.
      if (oldStart != newStart || oldEnd != newEnd)
      {
        setRangeSelection(createDomRange(newStart, newEnd));
      }
    }
  }



  //---------------------------------------------------------------- 
  // DOCUMENT REPLACEMENT HANDLERS
  //---------------------------------------------------------------- 

  /**
   * Handle complete document changes -- remap dom positions of the nodes and
   * build away.
   */
  private void _handleDocumentReplacement()
  {
    final Iterator selectedNodes = getSelectedNodes();
    final List remappedNodes = new ArrayList(getSelectedNodesCount());
    // The same list is handed back to getNodePath on each pass and replaced by its result.
    List remappedPath = new LinkedList();
    final AbstractModel model = (AbstractModel) getModel();
    final TreeTraversal traversal = model.getTreeTraversal();

    // remap all of the selected nodes so we can put this back into the selection
    while (selectedNodes.hasNext())
    {
      final Node currSelectedNode = (Node)selectedNodes.next();

      // remap the selected nodes to the model base document (might be
      // looking at transformed node in future)
      remappedPath = DomUtils.getNodePath(traversal, currSelectedNode, remappedPath);
      Node remappedNode = null;

      // An empty path cannot be remapped, so that node is dropped from the selection.
      if ( ! remappedPath.isEmpty())
      {
        remappedNode = model.remapNode(remappedPath);
      }

      // now make sure that this node got into the document
      if (remappedNode != null && (! DomUtils.isDocument(remappedNode)))
      {
        remappedNodes.add(remappedNode);
      }
    }

    // start from scratch
    clear();

    // add the remapped nodes into the selection
    add( remappedNodes );

    // The cursor is remapped after clear() as well, so it points into the new document.
    setCursorLocation(model.remapPosition(getCursorLocation()));

    // not really sure what to do about this, it's probably invalid at this point
    // better to just blow it away
    setDropLocation(null);
  }


  /**
   * Test if a range selection exists (or there's a range
   * not offset based) that's liased to a particular attribute
   */
  private boolean _hasRangeSelectionTargetingAttribute(
    AbstractAttrChange change)
  {
    final DomRange range = getRangeSelection();
    boolean affectsSelection = false;
    if (range != null)
    {
      // if this doesn't match the attribute, ignore
      final Node changeOwner = change.getOwnerElement(
                                   getSelectionDocument());

      final DomPosition start = range.getStart();
      if (start.hasAttributeQName() &&
          start.getTargetNode() == changeOwner)
      {
        final QualifiedName posQName = start.getAttributeQName();
        final QualifiedName changeQName = QualifiedName.getQualifiedName(
                                             change.getAffectedAttrNamespace(),
                                             change.getAffectedAttrLocalName());

        // since getQualifiedName is interned...
        if (posQName == changeQName)
        {
          // bingo! matches...
          affectsSelection = true;
        }
      }
    }

    return affectsSelection;
  }

  /**
   * Given a position and the node that was deleted, determine what the change
   * should be to that position.
   *
   * @param origPos               position to be checked for modification
   * @param deletedNode           node that was deleted from the document
   *
   * @return new position if the original position has been modified, the
   *         original position if unchanged
   */
  private DomPosition _updatePositionForDeletion(
    DomPosition origPos,
    Node deletedNode)
  {
    if (origPos == null)
    {
      return null;
    }

    // see what the cursor is bound to
    final Node origTarget = origPos.getTargetNode();
    // Positions outside the deleted subtree keep their identity, so callers can detect that
    // nothing changed.
    if (DomUtils.isNodeOrDescendant(origTarget, deletedNode) == false)
    {
      // not underneath deleted node -- leave it alone
      return origPos;
    }

    // target of the old cursor is underneath the deleted node
    // be smart -- grab the previous sibling if there
    Node newCursorTarget = deletedNode.getPreviousSibling();
    int newRelativePosition = DomPosition.AFTER;

    if (newCursorTarget == null)
    {
      // no siblings: try parent or next sibling..

      // start with "next", positioned before it
      newCursorTarget = deletedNode.getNextSibling();
      newRelativePosition = DomPosition.BEFORE;

      if (newCursorTarget == null)
      {
        // try the the parent...
        newCursorTarget = deletedNode.getParentNode();
        newRelativePosition = DomPosition.INSIDE;
      }
    }

    // A target with no siblings and no parent yields null, meaning the position is dropped.
    if (newCursorTarget != null)
    {
      return DomPositionFactory.createDomPosition(newCursorTarget,
                                                  newRelativePosition);
    }
    else
    {
      // when the position has been set to null (i.e., no author post
      // hide node), we can't fix the location up sanely
      return null;
    }
  }

  /**
   * If the cursor and drop positions are ones that are bound to an offset
   * within the current selection, and the targetNode of that selection has
   * been removed, then we need to adjust the position. This is a little
   * screwed in the general sense. If there's no previous, child, or sibling
   * to the node in the drop position, the drop location is no where to be
   * found.
   *
   * @param targetNode                node which was removed from the dom
   */
  private void _fixCursorAndDropPositions(
    Node targetNode)
  {
    // adjust the cursor position
    final DomPosition oldCursor = getCursorLocation();
    final DomPosition nowCursor = _updatePositionForDeletion(oldCursor,
                                                             targetNode);
    // The cursor is only made pending and applied on the next read or commit, while the drop
    // location below is set at once.
    _setPendingCursorLocation(nowCursor);

    // and the drop position
    final DomPosition oldDrop = getDropLocation();
    final DomPosition nowDrop = _updatePositionForDeletion(oldDrop,
                                                           targetNode);
    setDropLocation(nowDrop);
  }

  private transient MutationEvent _mEvent;
 }

  /**
   * When the cursor change's via the DomModel's changes, this provides
   * a place for the model to set up the location of the cursor given
   * a DomPostion from the model's side.
   * 
   * ISSUE: It's possible we should go ahead and make the location
   *        change so we return correctly...
   */
  private DomPosition _pendingCursorLocation;
}
