package oracle.bali.xml.model.datatransfer.operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.MutableBoolean;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Moves the indicated data to a target position. This will fail for any of
 * a number of reasons.  For example, the source and target are the same, or
 * a single moved node is being dropped inside its own parent while it is
 * already the last child there.
 *
 * Moves are performed in the following steps:
 *
 *   1. Check to ensure a valid target location.
 *   2. Remove the source.
 *   3. Adjust target drop location if necessary.
 *   4. Perform copy operation.
 *
 */
class MoveOperation
  extends Operation
{
  MoveOperation(CopyOperation copyOp)
  {
    _copyOp = copyOp;
  }

  //
  // overrides Operation
  //

  public float getSuitabilityRank()
  {
    return STANDARD_OPERATIONS_RANK;
  }

  public int getSupportedActions()
  {
    // The value 2 is returned as stated; the code does not show what it stands for.
    return 2;
  }

  /**
   * Move operating is only performed on data that has a known source model
   * and a MutableBoolean holder for the target-handled-move flag.  Finally,
   * we should only be able to move those nodes for which we know the source
   * location
   */
  public List getApplicableDataAndPositions(AbstractModel model,
                                            List positions,
                                            ExtendedTransferable transferable)
  {
    // Move reuses the copy operation's filtering, so anything copy rejects can never be moved
    // either.
    List fromCopyOp =
      _copyOp.getApplicableDataAndPositions(model, positions, transferable);
    // could reject copy, there would be no nodes for us to move
    if (fromCopyOp.isEmpty())
      return Collections.EMPTY_LIST;

    ArrayList ret = new ArrayList(fromCopyOp.size());

    for (Iterator itor = fromCopyOp.iterator(); itor.hasNext();)
    {
      DataAndPositions dataAndPos = (DataAndPositions)itor.next();
      TransferDataInfo info = dataAndPos.getData();
      final AbstractModel sourceModel =
        XmlTransferUtils.getSourceModel(info);
      // The holder is a shared MutableBoolean that apply sets to true, so only data that carries
      // one can be moved.
      Object targetHandledMoveHolder =
        info.getMetadata(XmlTransferUtils.KEY_TARGET_HANDLED_MOVE);
      if (sourceModel != null && XmlTransferUtils.hasOriginalNodesOrRange(info) &&
          targetHandledMoveHolder instanceof MutableBoolean)
      {

        final Collection originalNodes = XmlTransferUtils.getOriginalNodes(info);
        final DomRange originalRange = XmlTransferUtils.getOriginalRange(info);

        final List copyPositions = dataAndPos.getPositions();
        final ArrayList movePositions = new ArrayList(copyPositions.size());

        for (Iterator posItor = copyPositions.iterator(); posItor.hasNext();)
        {
          final DomPosition pos = (DomPosition)posItor.next();
          // A position is kept only if it passes _isValidPosition for every original node or for
          // the original range.
          if (_isValidPosition(model, pos, originalNodes, originalRange))
            movePositions.add(pos);
        }

        // if there are no valid positions for this set of data, then don't
        // include it in the list to be returned
        if (!movePositions.isEmpty())
        {
          movePositions.trimToSize();
          ret.add(new DataAndPositions(info, movePositions));
        }
      }
    }

    // Throwing rather than returning an empty list rejects the operation and also stops lower
    // ranked operations from being queried.
    if (ret.isEmpty())
      throw new RejectOperatingAndDontQueryLowerRankedOps();
    else
      return ret;
  }

  public boolean apply(AbstractModel model, final DomPosition pos,
                       final TransferDataInfo data,
                       final TransactionToken token) throws IOException, XmlCommitException
  {
    // A fragment or source model that is null, or data with neither original nodes nor a range,
    // makes apply return false without starting a transaction.
    final DocumentFragment fragment =
      (DocumentFragment)data.getData(FetchMode.STANDARD, false);
    final AbstractModel sourceModel = XmlTransferUtils.getSourceModel(data);

    final MutableBoolean targetHandledMoveHolder = (MutableBoolean)
      data.getMetadata(XmlTransferUtils.KEY_TARGET_HANDLED_MOVE);

    if (fragment == null || sourceModel == null ||
        !XmlTransferUtils.hasOriginalNodesOrRange(data))
      return false;

    final String txnName = getDisplayName(model, data);
    // The move counts as internal when source and target share a base model; this flag is only
    // used in the log message.
    boolean internal = (sourceModel.getBaseModel() == model.getBaseModel());
    if (_LOGGER.isLoggable(Level.FINE))
      _LOGGER.log(Level.FINE, "Move.apply: {0} at {1} ({2}), data={3}",
                  new Object[]{txnName, pos, internal ? "internal" : "not internal", data});

    return (new FixedNameTransactionTask(txnName)
    {
      // The flag is set to true even when the move fails, and a failed move then cancels the
      // transaction.
      protected void performTask(AbstractModel model) throws XmlCommitException
      {
        boolean ok = _doMove(txnName, model, pos, fragment, data, token);
        targetHandledMoveHolder.set(true);
        if (!ok)
          cancelTask();
      }
    }).run(model);
  }

  public String getDisplayName(AbstractModel model, TransferDataInfo info)
  {
    String infoDesc = (info == null) ? null : (String)
      info.getMetadata(TransferDataInfo.METADATA_MEDIUM_DESCRIPTION);

    if (infoDesc == null)
      return model.getTranslatedString("DragMove");
    else
      return model.getTranslatedString("DragMove_Data", infoDesc);
  }

  //
  // internal
  //

  /**
   * Determine whether the target position is a valid place to move the
   * original nodes or range to.
   *
   * Without an original range, iterate over all of the nodes that are being
   * moved and reject the position if its container node is one of those
   * nodes or lies inside one of them.
   * If there is only a single node, the drop is also rejected when the
   * target is the node itself, or when dropping inside the node's own parent
   * while the node is already its last child.
   * With an original range, the position is rejected if it lies within
   * that range.
   */
  private boolean _isValidPosition(AbstractModel model, DomPosition pos,
                                   Collection originalNodes,
                                   DomRange originalRange)
  {
    TreeTraversal traversal = model.getTreeTraversal();

    // if the original nodes were not an entire range
    if (originalRange == null)
    {
      Node targetContainer = pos.getContainerNode(traversal);

      for (Iterator itor = originalNodes.iterator(); itor.hasNext();)
      {
        Node sourceNode = (Node)itor.next();
        // Dropping into one of the moved nodes, or into anything beneath one, would place a node
        // inside itself.
        if (DomUtils.isNodeOrDescendant(traversal, targetContainer, sourceNode))
          return false;
      }

      //
      // special case for single node after drop inside parent
      //
      if (originalNodes.size() == 1)
      {
        Node sourceNode = (Node)originalNodes.iterator().next();

        // if the source and target are the same, then we can't drop it on it's own
        if (pos.getTargetNode() == sourceNode)
          return false;

        // Before and after positions next to the node's own siblings are still allowed; only an
        // inside drop is checked here.
        if (pos.isInside())
        {
          Node sourceParent = traversal.getParentNode(sourceNode);

          // if we're dropping into the source parent, and this child is already
          // at the last spot, then it renders the drop meaningless, so disallow.
          if (sourceParent == targetContainer &&
              traversal.getLastChild(sourceParent) == sourceNode)
            return false;
        }
      }
    }
    else
    {
      // If either end of the range is no longer in this model's document hierarchy, the range
      // cannot be compared, so the position is accepted.
      if (!model.isInModelDocumentHierarchy(originalRange.getStart()) ||
          !model.isInModelDocumentHierarchy(originalRange.getEnd()))
        return true;

      // A compareTo result of zero means the position lies within the range, and such a position
      // is rejected.
      return (originalRange.compareTo(traversal, pos, true) != 0);
    }

    return true;
  }

  /**
   * @param targetModel isn't necessarily the same one as model.
   */
    private boolean _doMove(final String txnName, AbstractModel targetModel,
                            DomPosition pos,
                            final DocumentFragment fragment,
                            final TransferDataInfo data,
                            final TransactionToken token) throws XmlCommitException
  {
    DomRange range = XmlTransferUtils.getOriginalRange(data);
    // dropping on the start or end of the original range is rejected
    if (range != null &&
        (pos.equals(range.getStart()) || pos.equals(range.getEnd())))
      return false;

    // adjust drop point to protect against node removals
    Selection targetSel = targetModel.getSelection();
    // The drop location on the selection is used to track pos while the originals are removed,
    // because removing them can shift positions that come after them.
    DomPosition oldDrop = targetSel.getDropLocation();
    // This is remembered so the caller's own drop location can be restored later without
    // overwriting pos.
    boolean oldDropWasPos = pos.equals(oldDrop);
    targetSel.setDropLocation(pos);
    // The removal runs in the same transaction token as the insert that follows, so a failed
    // insert cancels the whole move.
    XmlTransferUtils.removeOriginalNodes(txnName, data, range,
                                         XmlTransferUtils.getOriginalNodes(data),
                                         token, true);
    // map the base model's adjusted drop location back into the view
    if (targetModel instanceof XmlView)
    {
      XmlView view = (XmlView)targetModel;
      // The removal adjusts the base model's drop location; in a view that location has to be
      // mapped back, and a null mapping keeps the view's own value.
      DomPosition baseDrop = view.getBaseModel().getSelection().getDropLocation();
      DomPosition viewDrop = view.modelToView(baseDrop);
      if (viewDrop != null)
        targetSel.setDropLocation(viewDrop);
    }
    DomPosition nowDrop = targetSel.getDropLocation();
    // A null drop location means the target position was removed along with the originals, so the
    // move fails.
    if (nowDrop == null)
      return false;

    pos = nowDrop;
    // The old drop location is restored only if it differed from pos and is still in the document,
    // or was null.
    if (!oldDropWasPos && (oldDrop == null || targetModel.isInModelDocumentHierarchy(oldDrop)))
      targetSel.setDropLocation(oldDrop);

    // perform move as simple copy of data
    return _doCopy(txnName, targetModel, pos, fragment, token);
  }

 /**
  * @param targetModel isn't necessarily the same one as model.
  */
  private boolean _doCopy(final String txnName, AbstractModel targetModel,
                          DomPosition pos,
                          final DocumentFragment fragment,
                          TransactionToken token) throws XmlCommitException
  {
    Collection ret = CopyOperation.__insertNodes(targetModel, pos, fragment,
                                                 txnName, token);

    // A null result from __insertNodes means the insert failed; any other collection counts as
    // success.
    return (ret != null);
  }

  //
  // Data
  //

  private final CopyOperation _copyOp;
  private static final Logger _LOGGER =
    Logger.getLogger(loadClass("oracle.bali.xml.model.datatransfer.operation.MoveOperation").getName());
}
