package oracle.bali.xml.model;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.Action;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalTreeWalker;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.DomPositionMapper;
import oracle.bali.xml.util.XmlNavigationActions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.TreeWalker;

/**
 * An alternate presentation of XML structure.  The base presentation of
 * the data is presented by {@link XmlModel}; a view maps its nodes and
 * positions to and from the base model, delegates transactions and locking
 * to it, and re-delivers the base model's events to its own listeners.
 */
public abstract class XmlView extends AbstractModel
{
  public XmlView()
  {
    super();
    initFields();
    createSelection();
  }

  /**
   * Returns true once initialization has completed, the view is listening
   * to the baseModel's changes and the initial events have been delivered.
   *
   * @return <code>true</code> if fully instantiated, false if not
   */
  public final boolean isFullyInstantiated()
  {
    return _instantiated;
  }

  /// Implementation of AbstractModel

  public final XmlModel getBaseModel()
  {
    return _model;
  }

  public final DomModel getDomModel()
  {
    return getBaseModel().getDomModel();
  }

  public final XmlContext getContext()
  {
    return getBaseModel().getContext();
  }

  public Object getService(Object selector)
  {
    return getBaseModel().getService(selector);
  }

  public Document getDocument()
  {
    __verifyLock();
    return _document;
  }

  public final void startTransaction(String description)
  {
    getBaseModel().__requestStartTransaction(this, description);

    getSelection().__startTransaction();

    // Validity is captured only at depth 1, after the base model has started the transaction, so
    // nested starts do not overwrite the state seen before the outermost one.
    if (_validatesButDoesntRequireValidModel()
        && getBaseModel().__getTransactionDepth() == 1)
    {
      _wasValidBeforeOuterTxn = getBaseModel().isDocumentValid();
    }
  }

  public final boolean commitTransaction() throws XmlCommitException
  {
    // Decides whether a failed precommit is reported and rethrown: always when the view requires a
    // valid model, never when it does not validate, and for an outermost transaction only if the
    // document was valid when it started, so a document that was already invalid may still be
    // committed.
    final boolean shouldThrow;
    if (requiresValidModel())
    {
      shouldThrow = true;
    }
    else if (validatesTransactions())
    {
      // Depth 1 is the outermost transaction; nested transactions always throw because their
      // starting validity was not recorded.
      if (getBaseModel().__getTransactionDepth() == 1)
      {
        shouldThrow = _wasValidBeforeOuterTxn;
      }
      else
      {
        shouldThrow = true;
      }
    }
    else
    {
      shouldThrow = false;
    }

    XmlModel baseModel = getBaseModel();

    // Precommit reports problems without committing, so the commit below is expected not to throw;
    // if it does, the exception is only logged and false is returned.
    XmlCommitException problem =
      baseModel.__requestPrecommitTransaction(this);
    if (problem != null)
    {
      if (shouldThrow)
      {
        String desc = getDomModel().getTransactionDescription();

        final String errorFormat = getTranslatedString(
          "XML_MODEL_INVALID.TRANSACTION_MESSAGE_FORMAT");
        String errorMessage = FastMessageFormat.formatMessage(errorFormat,
          desc);

        final String descFormat = getTranslatedString(
          "XML_MODEL_INVALID.TRANSACTION_DESC_FORMAT");
        String descMessage = FastMessageFormat.formatMessage(descFormat,
          desc);

        getContext().showErrorMessage(errorMessage, descMessage, problem);

        // Don't commit if exception was thrown
        throw problem;
      }
      else
      {
        // Make sure not to allow a transaction on a read only document
        if (problem instanceof XmlReadOnlyException)
        {
          throw problem;
        }
      }
    }

    // remember whether the selection still has events to deliver
    _hasPendingSelectionEvent = getSelection().commitTransaction();

    boolean isValid = false;
    try
    {
      isValid = baseModel.__requestCommitTransaction(this, shouldThrow);
    }
    catch (XmlCommitException xce)
    {
      getLogger().log(Level.SEVERE,
        "XmlModel commit threw exception not thrown in precommit! view=" +
        this, xce);
    }

    return isValid;
  }

  public final void rollbackTransaction()
  {
    // The selection is rolled back before the base model, mirroring startTransaction, which starts
    // the base transaction first.
    getSelection().__rollbackTransaction();

    getBaseModel().__requestRollbackTransaction(this);

  }

  public void addModelListener(XmlModelListener changeListener)
  {
    if (changeListener == null)
    {
      throw new IllegalArgumentException(
        "No adding null change listeners");
    }

    // A listener already waiting to be added is a duplicate; one registered and waiting for
    // removal is a re-add that just cancels the removal, with no hello or goodbye event.
    boolean throwDuplicateAdd =
      _pendingAddListeners.contains(changeListener);
    if (!throwDuplicateAdd && _changeSupport.contains(changeListener))
    {
      boolean contained = _pendingRemoveListeners.remove(changeListener);
      if (contained)
      {
        // it was pending removing, we've now re-added it...
        return;
      }
      else
      {
        throwDuplicateAdd = true;
      }
    }

    if (throwDuplicateAdd)
    {
      throw new IllegalStateException(
        "No adding the same listener twice");
    }

    // While events are being delivered the listener list is being iterated, so the add is buffered
    // and applied, with its hello event, at the next base-model invalidate when delivery depth is
    // zero.
    if (isDeliveringEvents())
    {
      boolean inRemoveListeners = _pendingRemoveListeners.remove(
        changeListener);

      // a listener whose removal is still pending only needs that
      // removal cancelled; otherwise buffer the add
      if (!inRemoveListeners)
      {
        _pendingAddListeners.add(changeListener);
      }
    }
    else
    {
      // deliver the hello event to keep the new listener in sync
      if (isFullyInstantiated())
      {
        List addedListener = Collections.singletonList(changeListener);
        _deliverHelloGoodbyeEvents(true, addedListener);
      }

      _changeSupport.add(changeListener);
    }
  }

  public void removeModelListener(XmlModelListener changeListener)
  {
    // Removing a listener that is still pending addition just drops it; it never received a hello,
    // so no goodbye is sent.
    boolean removed = _pendingAddListeners.remove(changeListener);

    if (!removed)
    {
      // During delivery the removal is buffered; _handleBaseModelChanged skips such listeners, and
      // the goodbye is sent at the next invalidate.
      if (isDeliveringEvents())
      {
        // don't modify the listener list while delivering events,
        // buffer the removal instead
        removed = _changeSupport.contains(changeListener);
        if (removed)
        {
          _pendingRemoveListeners.add(changeListener);
        }
      }
      else
      {
        removed = _changeSupport.remove(changeListener);

        if (removed && isFullyInstantiated())
        {
          List removedListener = Collections.singletonList(changeListener);
          _deliverHelloGoodbyeEvents(false, removedListener);
        }
      }

      // the listener was not registered at all
      if (!removed)
      {
        // Thrown for null or unknown listeners, including one already pending removal, which makes
        // a second removal during delivery fail.
        throw new IllegalStateException("Listener " + changeListener +
                                        " was never registered on " + this);
      }
    }
  }

  public final boolean isDeliveringEvents()
  {
    return _eventDeliveryDepth > 0;
  }

  public Node modelToView(Node modelNode)
  {
    if (modelNode != null)
    {
      // A node is mapped through an inside-or-after position, so the result is the target node of
      // the mapped position, or null if the node has no counterpart.
      DomPosition viewPosition = modelToView(
        DomPositionFactory.createInsideOrAfterPosition(modelNode));
      if (viewPosition != null)
      {
        return viewPosition.getTargetNode();
      }
    }

    return null;
  }

  public Node viewToModel(Node viewNode)
  {
    if (viewNode != null)
    {
      DomPosition modelPosition = viewToModel(
        DomPositionFactory.createInsideOrAfterPosition(viewNode));
      if (modelPosition != null)
      {
        return modelPosition.getTargetNode();
      }
    }

    return null;
  }

  public DomPosition convertInsertionPosition(DomPosition origPosition)
  {
    if (origPosition != null)
    {
      DomPosition origModel = viewToModel(origPosition);
      if (origModel != null)
      {
        DomPosition newModel =
          getBaseModel().convertInsertionPosition(origModel);
        // If the base model leaves the position unchanged, the original view position is returned
        // as-is rather than a round-tripped one, which may differ.
        if (origModel.equals(newModel))
        {
          return origPosition;
        }

        DomPosition newView = modelToView(newModel);
        if (newView != null)
        {
          return newView;
        }
      }
    }

    // Falls back to the unconverted position when it cannot be mapped to the model or back to the
    // view.
    return origPosition;
  }

  public abstract DomPosition modelToView(DomPosition p);

  public abstract DomPosition viewToModel(DomPosition p);

  public TreeWalker createTreeWalker()
  {
    return new ViewTreeWalker();
  }

  /**
   * Returns the Action object that corresponds to the specified actionString.
   * "nextNode" and "prevNode" are handled by this view; all other action
   * strings are passed to the base model.
   * @param actionString the name of the action
   * @return an Action corresponding to the specified action string, or 
   * <code>null</code> if no action is available.
   */
  public Action getAction(String actionString)
  {
    if ("nextNode".equals(actionString))
      return _getNavActions().getNextAction();
    if ("prevNode".equals(actionString))
      return _getNavActions().getPreviousAction();

    return getBaseModel().getAction(actionString);
  }

  public final List getContextActions()
  {
    if (_contextActions == null)
    {
      _contextActions = initContextActions();
    }

    return _contextActions;
  }

  public String getTranslatedString(String key)
  {
    return getBaseModel().getTranslatedString(key);
  }

  /**
   * Remaps a path of view nodes, ordered from root to leaf, after the document changed; returns
   * null for an empty path or when no node on the path maps to a node still in the document.
   */
  public Node remapNode(List oldNodePath)
  {
    int pathCount = oldNodePath.size();
    if (pathCount == 0)
    {
      return null; // no path to remap
    }

    // try the node instance first
    Node lastNode = (Node)oldNodePath.get(pathCount - 1);
    Node modelNode = viewToModel(lastNode);
    if (modelNode != null)
    {
      int nodeDepth = DomUtils.getNodeDepth(modelNode);

      // A depth of -1 means the mapped node is detached, so the path is walked upwards for the
      // deepest ancestor still in the document.
      if (nodeDepth == -1)
      {
        // find deepest ancestor in the view
        for (int i = pathCount - 2; i >= 0; i--)
        {
          Node currViewNode = (Node)oldNodePath.get(i);
          modelNode = viewToModel(currViewNode);
          if (modelNode != null)
          {
            nodeDepth = DomUtils.getNodeDepth(modelNode);
            if (nodeDepth != -1)
            {
              break;
            }
          }
        }
      }

      if (nodeDepth == -1)
      {
        // no nodes in path exist in either the view or the doc
        return null;
      }

      // Collects nodeDepth nodes from the found node upwards, then reverses them, giving the
      // root-to-leaf order expected by the base model's remapNode. For a depth of 3 the list holds
      // the node, its parent and grandparent, reversed.
      ArrayList modelPath = new ArrayList(nodeDepth);

      // Build list of parents
      for (int i = 0; i < nodeDepth; i++)
      {
        modelPath.add(modelNode);
        modelNode = modelNode.getParentNode();
      }
      Collections.reverse(modelPath);

      Node remappedModelNode = getBaseModel().remapNode(modelPath);

      if (remappedModelNode != null)
      {
        return modelToView(remappedModelNode);
      }
    }

    return null;
  }

  public final XmlMetadataResolver getXmlMetadataResolver()
  {
    // Created lazily once; with no evaluator of its own the view shares the base model's resolver.
    if (_resolver == null)
    {
      MetadataEvaluator evaluator = createMetadataEvaluator();

      if (evaluator == null)
      {
        _resolver = getBaseModel().getXmlMetadataResolver();
      }
      else
      {
        _resolver = createXmlMetadataResolver(evaluator);
      }
    }

    return _resolver;
  }

  /**
   * Returns the {@link XmlKey} corresponding to the specified {@link Node},
   * or <code>null</code> if none.  The node is first mapped to its model
   * node with viewToModel, and the base model is then asked for the XmlKey.
   * @param node the DOM node whose XmlKey is required.
   * @return an XmlKey for the specified DOM node, or <code>null</code> if
   * none.
   */
  public XmlKey getNodeXmlKey(Node node)
  {
    if (node == null)
      return null;

    Node modelNode = viewToModel(node);
    if (modelNode == null)
      return null;

    return getBaseModel().getNodeXmlKey(modelNode);
  }

  public Collection deleteNodes(
    final String transactionName, 
    final Collection nodes,
    final boolean updateSelection) throws XmlCommitException
  {
    // A one-element array lets the anonymous task hand its result back to this method.
    final Collection ret[] = new Collection[1];
    
    new FixedNameTransactionTask(transactionName)
    {
       protected void performTask(AbstractModel model) throws XmlCommitException
       {
          // The view nodes are translated to model nodes, deleted by the base model, and the
          // surviving result is mapped back to the view; nodes with no counterpart are dropped by
          // the collection mappings.
          Collection modelRet = getBaseModel().deleteNodes( 
            transactionName, 
            viewToModel(nodes), 
            updateSelection);
            
          ret[0] = modelToView(modelRet);
       }
    }.runThrowingXCE(this);
    
    return ret[0];
  }
  
  //will be called from the transaction. Assumes that transaction is started.
  private void _fixUpSelectionPostDeletion()
  {
     Selection sel = getSelection();
     Selection modelSel = getBaseModel().getSelection();
     
     //set the nodes...that would have been consistent with the model
     Node[] selNodes = sel.getSelectedNodesArray();
     for (int i = 0; i < selNodes.length; i++)
     {
       Node node = selNodes[i];
       
       if (!isInModelDocumentHierarchy(node))
       {
          sel.remove(node);
       }
     }
     
     //set the cursor location consistent with the model
     DomPosition oldCursor = sel.getCursorLocation();
     if (oldCursor != null && !isInModelDocumentHierarchy(oldCursor))
     {
        DomPosition modelCursor = modelSel.getCursorLocation();
        DomPosition newCursor = modelToView(modelCursor);
        sel.setCursorLocation(newCursor);
     }
     
     //set the drop location consistent with the model
     {
        DomPosition oldDrop = sel.getDropLocation();
        if (oldDrop != null && !isInModelDocumentHierarchy(oldDrop))
        {
           DomPosition modelDrop = modelSel.getDropLocation();
           DomPosition newDrop = modelToView(modelDrop);
           sel.setDropLocation(newDrop);
        }
     }
     
     //set the range selection consistent with the model
     if (sel.hasRangeSelection())
     {
        DomRange range = sel.getRangeSelection();
        // The range is cleared only when both ends are gone; a range with one surviving end is
        // kept.
        if (!isInModelDocumentHierarchy(range.getStart()) && 
            !isInModelDocumentHierarchy(range.getEnd()))
        {
           //don't postSelectionDetails...model already did this
           sel.clearRangeSelectionPreservingNodes();
        }
     }
  }
  
  public Collection deleteNodes(
    final String transactionName, 
    final DomRange range, 
    final boolean updateSelection)  throws XmlCommitException
  {
    final Collection ret[] = new Collection[1];
    
    new FixedNameTransactionTask(transactionName)
    {
       protected void performTask(AbstractModel model) throws XmlCommitException
       {
          //clear what we can, then let the model handle the rest
          //if nodes exist in the view then operate on them.
 
          if (range.isInsideAttributeValue())
          {
             final Element owner = (Element)
                              range.getStart().getTargetNode();
             final Node modelOwner = viewToModel(owner);
          
             if (DomUtils.isElement(modelOwner))
             {
                final Element modelElem = (Element)modelOwner;
                final QualifiedName attrQName = 
                      range.getStart().getAttributeQName();
                
                DomPosition modelStart = 
                    DomPositionFactory.createAttributePosition
                        (modelElem, attrQName, range.getStart().getTextOffset());
                DomPosition modelEnd = 
                    DomPositionFactory.createAttributePosition
                        (modelElem, attrQName, range.getEnd().getTextOffset());
                DomRange modelRange = 
                    DomRange.create(modelStart, modelEnd, model.getBaseModel().getTreeTraversal());

                getBaseModel().deleteInsideAttributeValueImpl(modelRange);
                
                ret[0] = Collections.EMPTY_LIST;
             }
             else
             {
                cancelTask();
             }
          }
          else
          {
             final Node startTarget = range.getStart().getTargetNode();
                
             // When both ends are on one node that the view shows unchanged from the model, the
             // view range is already a model range and is handed to the base model directly.
             if (startTarget == range.getEnd().getTargetNode())
             {
                final Node modelTarget = viewToModel(startTarget);
                if (modelTarget == startTarget)
                {
                   //clear what we can, then let the model handle the rest
                   final Collection modelRet = getBaseModel().deleteNodes( 
                                            transactionName, 
                                            range, 
                                            updateSelection);
                   ret[0] = modelToView(modelRet);

                   return;
                }
             }
             
             // Otherwise the view chooses the nodes to delete, and the base model deletes them
             // without updating its selection.
             Collection viewNodes = getNodesForDeletion(range, updateSelection);
             
             Collection modelRet = getBaseModel().deleteNodes( 
                                    transactionName, 
                                    viewToModel(viewNodes),
                                    false);
             ret[0] = modelToView(modelRet);
          }
       }
    }.runThrowingXCE(this);
    
    return ret[0];
  }

  public Collection insertNodes(
    final DomPosition location,
    final String transactionName,
    final Collection nodes,
    final boolean updateSelection) throws XmlCommitException
  {
    final Collection ret[] = new Collection[1];
    
    new FixedNameTransactionTask(transactionName)
    {
      protected void performTask(AbstractModel model) throws XmlCommitException
      {
          DomPosition modelPos = viewToModel(location);
          // If the location has no model counterpart nothing is inserted and null is returned.
          if (modelPos != null)
          {
              //first perform the insertion
              Collection modelRet = 
                getBaseModel().insertNodes( 
                  modelPos,
                  transactionName, 
                  viewToModel(nodes),
                  updateSelection);
                  
              ret[0] = modelToView(modelRet);
              
              //then update the selection based on this
              if (updateSelection)
              {
                 selectInsertedNodes(ret[0]);
              }
          }
      }
    }.runThrowingXCE(this);
    
    return ret[0];
  }

  protected final List viewToModel(Collection collection)
  {
    // Returns an immutable empty list for empty input; elements that are neither Node nor
    // DomPosition, or that do not map, are dropped, so the result may be shorter than the input.
    if (collection.isEmpty())
    {
      return Collections.EMPTY_LIST;
    }
    
    List ret = new ArrayList(collection.size());
    
    for (Iterator itor = collection.iterator(); itor.hasNext();)
    {
      Object next = itor.next();
      
      //iterate over the replies, remapping them
      Object modelObject = null;
      if (next instanceof Node)
      {
         modelObject = viewToModel((Node)next);
      }
      else if (next instanceof DomPosition)
      {
         modelObject = viewToModel((DomPosition)next);
      }
      
      if (modelObject != null)
      {
         ret.add( modelObject );
      }
    }
    
    return ret;
  }
  
  protected final List modelToView(Collection collection)
  {
    // Unlike viewToModel, null input is allowed and returns null, because the base model's deletes
    // and inserts may return null.
    if (collection == null)
    {
      return null;
    }  
    
    if (collection.isEmpty())
    {
      return Collections.EMPTY_LIST;
    }
    
    List ret = new ArrayList(collection.size());
    
    for (Iterator itor = collection.iterator(); itor.hasNext();)
    {
      Object next = itor.next();
      
      //iterate over the replies, remapping them
      Object viewObject = null;
      if (next instanceof Node)
      {
         viewObject = modelToView((Node)next);
      }
      else if (next instanceof DomPosition)
      {
         viewObject = modelToView((DomPosition)next);
      }
      
      if (viewObject != null)
      {
         ret.add( viewObject );
      }
    }
    
    return ret;
  }
  
  protected void mergeTextNodesImpl(final Text a, final Text b)
  {
    // The mapper is created before the merge so that it can capture positions while both text
    // nodes still exist.
    final DomPositionMapper mapper = new MapperForMergeTextNodes(a, b);
    
    final Node modelA = viewToModel(a);
    final Node modelB = viewToModel(b);
    
    // The model merges only when both nodes are themselves model nodes and b follows a directly;
    // otherwise the merge happens only in the view's DOM.
    if (a != modelA || b != modelB || a.getNextSibling() != b)
    {
      // the node or its sibling is not in the model as-is, so merge
      // only in the view
      a.appendData(b.getNodeValue());
      Node parent = getTreeTraversal().getParentNode(b);
      parent.removeChild(b);
    }
    else
    {
      //get the model to perform the merge...
      getBaseModel().mergeTextNodesImpl(a, b);
    }

    mapper.applyMappings();
  }

  protected Text splitTextNodeImpl(final Text orig, final int offset)
  {
    final MapperForSplitTextNode mapper = 
                   new MapperForSplitTextNode(orig, offset);
    
    final Node modelOrig = viewToModel(orig);
    
    final Text created;
    
    // A node the view shows unchanged from the model is split by the model; any other node is
    // split only in the view.
    if (modelOrig == orig)
    {
        created = getBaseModel().splitTextNodeImpl(orig, offset);
    }
    else
    {
        created = orig.splitText(offset);
    }

    mapper.setCreated(created);
    mapper.applyMappings();
    
    return created;
  }
  
  public Transferable createTransferable()
  {
    acquireReadLock();
    try
    {
      if (getXmlMetadataResolver().isSelectionTransferable())
      {
        return getBaseModel().createTransferable();
      }
      else
      {
        return null;
      }
    }
    finally
    {
      releaseReadLock();
    }
  }

  // -------------- implementation of context menu methods   ----------------

  public List getExtraContextMenus(DomPosition position)
  {
    return getBaseModel().getViewExtraContextMenus(this, position);
  }

  public boolean isReadOnly()
  {
    // A view that requires a valid model is also read-only while the base document is invalid.
    return getBaseModel().isReadOnly() ||
           (requiresValidModel() && !getBaseModel().isDocumentValid());
  }

  // --------------  implementation of treeTraversalImpl      ----------------

  public TreeTraversal getTreeTraversal()
  {
    __verifyLock();
    TreeTraversal ret = getTreeTraversalImpl();

    if (ret == null)
    {
      return null;
    }
    
    // The wrapper is rebuilt only when the subclass returns a different traversal, so repeated
    // calls return the same wrapper.
    if (_currentViewTraversal == null ||
        ret != _currentViewTraversal.getRealTraversal())
    {
      _currentViewTraversal = new LockAssertingTreeTraversal(ret);
    }

    return _currentViewTraversal;
  }

  // ------------------------  concurrency methods   --------------------------

  public final void acquireReadLock()
  {
    getBaseModel().acquireReadLock();
  }

  public final void releaseReadLock()
  {
    getBaseModel().releaseReadLock();
  }

  // ------------------------  event support methods   --------------------------

  /**
   * Creates the event delivered to listeners when they are attached
   * (hello) or detached (goodbye).
   *
   * @param isHello true for a hello event, false for a goodbye event
   */
  public final XmlModelEvent createHelloGoodbyeEvent(boolean isHello)
  {
    return createEvent(isHello);
  }

  // ------------------------ threading methods   --------------------------

  final void __acquireWriteLock()
  {
    getBaseModel().__acquireWriteLock();
  }

  final void __releaseWriteLock()
  {
    getBaseModel().__releaseWriteLock();
  }

  final void __verifyLock()
  {
    getBaseModel().__verifyLock();
  }

  final void __verifyWriteLock()
  {
    getBaseModel().__verifyWriteLock();
  }

  // ---------------- methods for overriding -------------------

  protected TreeTraversal getTreeTraversalImpl()
  {
    return null;
  }

  protected void baseModelAttached()
  {
    XmlModel baseModel = getBaseModel();
    acquireReadLock();
    try
    {
      _document = baseModel.getDocument();
    }
    finally
    {
      releaseReadLock();
    }
  }

  protected void postAttachmentHook()
  {
    // cause the metadata resolver to be created
    getXmlMetadataResolver();
  }

  protected void postCreationHook()
  {
  }

  protected MetadataProvider createMetadataProvider()
  {
    return null;
  }

  protected MetadataEvaluator createMetadataEvaluator()
  {
    return null;
  }

  protected XmlMetadataResolver createXmlMetadataResolver(
    MetadataEvaluator evaluator)
  {
    XmlMetadataResolver baseResolver =
      getBaseModel().getXmlMetadataResolver();
    return baseResolver.cloneWithEvaluator(evaluator, this);
  }

  protected List initContextActions()
  {
    List contextActions = new ArrayList(7);
    contextActions.add(getAction("cut"));
    contextActions.add(getAction("copy"));
    contextActions.add(getAction("paste"));
    contextActions.add(getAction("clear"));
    contextActions.add(getAction("customizeNode"));
    contextActions.add(getAction("convertNode"));
    contextActions.add(getAction("surroundNode"));

    Action goSource = getAction("gotosource");
    if (goSource != null)
    {
      contextActions.add(goSource);
    }

    Action goDecl = getAction("gotodeclaration");
    if (goDecl != null)
    {
      contextActions.add(goDecl);
    }

    return Collections.unmodifiableList(contextActions);
  }

  protected XmlModelEvent transformModelEvent(XmlModelEvent modelChangeEvent)
  {
    return new XmlModelEvent(this, modelChangeEvent.getChangeRoot(),
      modelChangeEvent.getChangeFlags(),
      modelChangeEvent.getPropertyChanges(),
      modelChangeEvent.getSelectionsAdded(),
      modelChangeEvent.getSelectionsRemoved(),
      modelChangeEvent.getBaseModelDomChanges(),
      modelChangeEvent.getNodeChangeDetails());
  }

  public Set modelNodeIteratorToViewNodeSet(
    Iterator modelNodeIterator, Set mutableOutSet)
  {
    // A null or empty iterator yields the immutable empty set, not the given output set.
    if (modelNodeIterator == null || !modelNodeIterator.hasNext())
    {
      return Collections.EMPTY_SET;
    }

    if (mutableOutSet == null)
    {
      mutableOutSet = new HashSet(17);
    }

    _modelNodeIteratorToViewNodeSet(modelNodeIterator, mutableOutSet);
    return mutableOutSet;
  }

  /**
   * Returns the model set itself when it is empty or when every node maps to itself, so callers
   * must not assume the result is the output set or is mutable.
   */
  public Set modelNodeSetToViewNodeSet(Set modelSet, Set mutableOutSet)
  {
    int setSize = modelSet.size();
    if (setSize == 0)
    {
      return modelSet;
    }

    // Sized at 1.5 times the input, so 10 model nodes give an initial capacity of 15.
    Set viewSet =
          (mutableOutSet != null) ?
          mutableOutSet :
          new HashSet((int)(setSize * 1.5));

    Iterator modelNodes = modelSet.iterator();
    boolean changed = _modelNodeIteratorToViewNodeSet(
      modelNodes, viewSet);

    return (changed) ?
           viewSet :
           modelSet;
  }

  protected boolean validatesTransactions()
  {
    return true;
  }

  protected void createSelection()
  {
    // nop
  }

  /**
   * Called with the base model's hello event when this view's listener
   * is attached to the base model.  The default implementation does nothing.
   */
  protected void initializeSelectionState(XmlModelEvent modelHelloEvent)
  {
  }

  protected void handleModelInvalidateEvent(XmlModelEvent event)
  {
  }

  protected void handleModelChangeEvent(XmlModelEvent event)
  {
  }

  protected void deliverInitialEvents()
  {
    if (isFullyInstantiated())
    {
      _deliverHelloGoodbyeEvents(true, _changeSupport);
    }
  }

  /// end of subclass methods

  protected void addCurrentPropertiesToEvent(Map propertyChanges,
                                             boolean isAdding)
  {
    super.addCurrentPropertiesToEvent(propertyChanges, isAdding);

    boolean isValid = getBaseModel().isDocumentValid();
    PropertyChange isValidChange = null;
    if (isAdding)
    {
      // A hello event reports validity as changed from false to true, and a goodbye event as
      // changed back, but only when the document is valid; when it is invalid no change is added.
      if (isValid)
      {
        isValidChange = new PropertyChange("documentValid",
                                           Boolean.FALSE,
                                           Boolean.TRUE);
      }
    }
    else if (isValid)
    {
      isValidChange = new PropertyChange("documentValid",
                                         Boolean.TRUE,
                                         Boolean.FALSE);
    }

    if (isValidChange != null)
    {
      propertyChanges.put("documentValid", isValidChange);
    }

    // Send the current MessageLog
    propertyChanges.put("XmlModelMessageLog",
        new PropertyChange("XmlModelMessageLog", null,
          getBaseModel().getCurrentMessageLog()));
  }

  void __attachBaseModel(XmlModel baseModel)
  {
    if (baseModel == null)
    {
      throw new IllegalArgumentException(
        "Null XmlModel passed as the base model");
    }
    // The base model can be attached only once and never replaced.
    if (_model != null)
    {
      throw new IllegalStateException("Cannot attach a BaseModel twice");
    }
    _model = baseModel;
  }

  /**
   * Completes initialization of this Model by attaching the
   * ModelListener to the BaseModel and firing the initial events to
   * attached listeners.
   */
  void __initializationComplete()
  {
    getBaseModel().addModelListener(new ModelChangeListener());
    
    // set the initialization flag before delivering the initial events,
    // which are only sent to a fully instantiated view
    _instantiated = true;
    deliverInitialEvents();
  }

  private void _deliverHelloGoodbyeEvents(boolean isHello, 
                                          List changeListenerList)
  {
    XmlModelEvent helloGoodbyeEvent = createEvent(isHello);

    // Raising the depth makes listener adds and removals made inside a hello or goodbye callback
    // be buffered instead of changing the list being iterated.
    ++_eventDeliveryDepth;
    
    Iterator changeListeners = changeListenerList.iterator();
    if (changeListeners != null)
    {
      helloGoodbyeEvent.prepareForDelivery();

      acquireReadLock();
      try
      {
        for ( ; changeListeners.hasNext(); )
        {
          XmlModelListener currListener =
            (XmlModelListener)changeListeners.next();
          try
          {
            if (isHello)
            {
              currListener.listenerAttached(helloGoodbyeEvent);
            }
            else
            {
              currListener.listenerDetached(helloGoodbyeEvent);
            }
          }
          catch (ThreadDeath e)
          {
            throw e;  // ack! rethrow
          }
          catch (Throwable t)
          {
            // log and keep notifying the remaining listeners
            getLogger().log(Level.INFO, "Unexpected exception in " +
              currListener, t);
          }
        }
      }
      finally
      {
        releaseReadLock();
      }
    }

    --_eventDeliveryDepth;
  }

  private boolean _modelNodeIteratorToViewNodeSet(
    Iterator modelNodeIterator, Set mutableOutSet)
  {
    boolean changed = false;

    for ( ; modelNodeIterator.hasNext(); )
    {
      Node modelNode = (Node)modelNodeIterator.next();

      Node viewNode = modelToView(modelNode);
      // Records whether any node mapped to a different object, including to null.
      changed |= modelNode != viewNode;

      if (viewNode != null)
      {
        mutableOutSet.add(viewNode);
      }
    }

    return changed;
  }

  // ------- private methods ----------

  private XmlNavigationActions _getNavActions()
  {
    if (_navActions == null)
    {
      _navActions = new XmlNavigationActions(this, getTreeTraversal());
    }

    return _navActions;
  }

  private void _handleBaseModelInvalidate(XmlModelEvent modelEvent)
  {
    assert modelEvent.getSource() == getBaseModel();

    // An invalidate starts a new delivery cycle, so the pending selection flag is consumed here.
    _hasPendingSelectionEvent = false;

    XmlModelEvent viewEvent = null;

    // Views that require a valid model buffer the base model's events
    // while the document is invalid, and only pass on the validity change
    if (requiresValidModel())
    {
      PropertyChange validChange = modelEvent.getDomDocumentValidPropertyChange();

      if (validChange != null)
      {
        // When the document turns invalid, a copy of the event without the validity change is
        // kept, and listeners get only an event with that change. Events are then buffered until
        // the document is valid again, when the buffered changes and the current event are sent
        // together.
        if (!validChange.getNewBooleanValue())
        {
          // Only one buffering period may be open at a time.
          assert _invalidateBufferingEvent == null;

          _invalidateBufferingEvent = (XmlModelEvent)(modelEvent.clone());
          _invalidateBufferingEvent.removePropertyChange(validChange.getPropertyName());

          // Fire a 'fake' simple event to update listeners
          // that depend on this information
          viewEvent = new XmlModelEvent(this);
          viewEvent.addPropertyChanges(Collections.singletonMap(validChange.getPropertyName(), validChange));
        }
        else if (_invalidateBufferingEvent != null)
        {
          // Fire an event now, for the validity change and the previously
          // buffered changes

          _invalidateBufferingEvent.addModelEvent(modelEvent);
          modelEvent = _invalidateBufferingEvent;

          _invalidateBufferingEvent = null;
        }
      }
      else if (_invalidateBufferingEvent != null)
      {
        // Add this event to the buffered ones, then see what the
        // model validity state is.

        _invalidateBufferingEvent.addModelEvent(modelEvent);

        if (getBaseModel().isDocumentValid())
        {
          // Fire an event now, for the previously buffered changes

          modelEvent = _invalidateBufferingEvent;
          _invalidateBufferingEvent = null;
        }
        else
        {
          // This event has been handled, but the document is still not valid
          // so we don't fire any more events
          modelEvent = null;
        }
      }
    }

    if (modelEvent != null)
    {
      // Kept so that the modelChanged call for this same event reuses the transformed event
      // instead of transforming again.
      _eventToTransform = modelEvent;

      PropertyChange documentChange = modelEvent.getDomDocumentPropertyChange();
      if (documentChange != null)
      {
        _document = (Document)documentChange.getNewValue();
      }

      if (viewEvent == null)
        viewEvent = transformModelEvent(modelEvent);

      // Events with no change flags reach listeners as noChange instead.
      if (viewEvent != null && viewEvent.getChangeFlags() != 0)
      {
        _transformedEvent = viewEvent;

        acquireReadLock();
        try
        {
          try
          {
            handleModelInvalidateEvent(viewEvent);
          }
          catch (Throwable e)
          {
            getLogger().log(Level.WARNING,
                    "Unexpected throwable in XmlView.handleModelInvalidateEvent",
                    e);
          }

          if (getLogger().isLoggable(Level.FINE))
            getLogger().fine("XmlView deliver (" + this + "): " + viewEvent);

          deliverInvalidateEvent(viewEvent, _changeSupport.iterator());
        }
        finally
        {
          releaseReadLock();
        }
      }
      else
      {
        _transformedEvent = null;

        deliverNoChangeEvent(_changeSupport.iterator());
      }
    }
  }

  private void _handleBaseModelChanged(XmlModelEvent event)
  {
    XmlModelEvent viewChangeEvent;

    // This is the event just transformed in the invalidate phase; when the document is still
    // invalid, its buffered changes move on to the change-phase buffer.
    if (_eventToTransform == event)
    {
      viewChangeEvent = _transformedEvent;

      if (getBaseModel().isDocumentValid())
      {
        // Document is valid
        _changeBufferingEvent = null;
        _invalidateBufferingEvent = null;
      }
      else
      {
        // Document is invalid, so keep buffering the changes until
        // it becomes valid again
        if (_invalidateBufferingEvent != null)
        {
          _changeBufferingEvent = (XmlModelEvent)(_invalidateBufferingEvent.clone());
        }
      }
    }
    else if (_changeBufferingEvent != null)
    {
      _changeBufferingEvent.addModelEvent(event);

      if (getBaseModel().isDocumentValid())
      {
        // Document is now valid so listeners will be notified
        viewChangeEvent = transformModelEvent(_changeBufferingEvent);

        _changeBufferingEvent = null;
        _invalidateBufferingEvent = null;
      }
      else
      {
        viewChangeEvent = null;
      }
    }
    else
    {
      viewChangeEvent = transformModelEvent(event);
    }

    _transformedEvent = null;
    _eventToTransform = null;

    if (viewChangeEvent != null && viewChangeEvent.getChangeFlags() != 0)
    {
      acquireReadLock();
      try
      {
        try
        {
          handleModelChangeEvent(viewChangeEvent);
        }
        catch (Throwable e)
        {
          getLogger().log(Level.WARNING, "Unexpected throwable in XmlView.handleModelChangeEvent", e);
        }

        Iterator viewChangeListeners = _changeSupport.iterator();
        if (viewChangeListeners != null)
        {
          for ( ; viewChangeListeners.hasNext(); )
          {
            XmlModelListener currListener = (XmlModelListener)viewChangeListeners.next();
            try
            {
              // Listeners whose removal is pending during delivery get no further change events.
              if (_pendingRemoveListeners.isEmpty() ||
                  !_pendingRemoveListeners.contains(currListener))
              {
                currListener.modelChanged(viewChangeEvent);
              }
            }
            catch (ThreadDeath e)
            {
              throw e;  // ack! rethrow
            }
            catch (Throwable t)
            {
              getLogger().log(Level.WARNING, "Unexpected exception notifying XmlView listener: " +
                                         currListener,
                      t);
            }
          }
        }
      }
      finally
      {
        releaseReadLock();
      }
    }
  }

  private boolean _validatesButDoesntRequireValidModel()
  {
    // validates things at commit time
    return validatesTransactions() && !requiresValidModel();
  }

  // -------- End of private methods -----------

  private void initFields()
  {
    _changeSupport = new ArrayList(10);
    _pendingAddListeners = new HashSet(5);
    _pendingRemoveListeners = new HashSet(5);
  }

  // ------------------------  extra classes required by this class    -----------------------

  /**
   * Implementation of TreeWalker based on model.
   * The model must be read locked when this is used!
   */
  private class ViewTreeWalker extends TreeTraversalTreeWalker
  {
    protected TreeTraversal getTreeTraversal()
    {
      return XmlView.this.getTreeTraversal();
    }

    public Node getRoot()
    {
      Document doc = XmlView.this.getDocument();
      if (doc != null)
        return doc.getDocumentElement();
      else
        return null;
    }
  }


  /**
   * Listens to the base model, applies pending listener additions and
   * removals, and passes the base model's events on to this view.
   */
  private class ModelChangeListener extends XmlModelAdapter
  {
    public void invalidate(XmlModelEvent event)
    {
      // Buffered listener changes are applied only at the top level, before the event is handled.
      // Removals get goodbye before additions get hello, and listeners added here receive this
      // event as well.
      if (_eventDeliveryDepth == 0)
      {
        ArrayList listenersToAdd = null;
        ArrayList listenersToRemove = null;

        if (!_pendingAddListeners.isEmpty())
        {
          listenersToAdd = new ArrayList(_pendingAddListeners);
          _pendingAddListeners.clear();

          _changeSupport.addAll(listenersToAdd);
        }

        if (!_pendingRemoveListeners.isEmpty())
        {
          listenersToRemove = new ArrayList(_pendingRemoveListeners);
          _pendingRemoveListeners.clear();

          _changeSupport.removeAll(listenersToRemove);
        }

        // deliver to these listeners:
        if (listenersToRemove != null)
        {
          _deliverHelloGoodbyeEvents(false, listenersToRemove);
        }

        if (listenersToAdd != null)
        {
          _deliverHelloGoodbyeEvents(true, listenersToAdd);
        }
      }
      
      // listener changes made while handling the event are buffered
      ++_eventDeliveryDepth;

      _handleBaseModelInvalidate(event);

      --_eventDeliveryDepth;
    }

    public void modelChanged(XmlModelEvent event)
    {
      ++_eventDeliveryDepth;
      _handleBaseModelChanged(event);
      --_eventDeliveryDepth;
    }

    /**
     * Fired if the base model had no changes during a transaction.
     * However, there might still be pending selection events.
     */
    public void noChange(XmlModelEvent event)
    {
      ++_eventDeliveryDepth;

      // Even when the base model did not change, the view runs a full invalidate and change cycle
      // if its selection still has events to deliver.
      if (_hasPendingSelectionEvent)
      {
        _handleBaseModelInvalidate(event);
        _handleBaseModelChanged(event);

        _hasPendingSelectionEvent = false;
      }

      deliverNoChangeEvent(_changeSupport.iterator());

      --_eventDeliveryDepth;
    }

    public void listenerAttached(XmlModelEvent event)
    {
      initializeSelectionState(event);
    }
  }

  /**
   * Replaced when an event carries a new DOM document, and read only under the base model's lock.
   */
  private transient Document _document;

  /**
   * Guarded class caching a traversal and asserting that it's only called in 
   * an appropriate context.
   */
  private class LockAssertingTreeTraversal extends TreeTraversal
  {
    private final TreeTraversal _real;

    public LockAssertingTreeTraversal(TreeTraversal real)
    {
      _real = real;
    }

    public TreeTraversal getRealTraversal()
    {
      return _real;
    }

   public Node getParentNode(Node node)
   {
     __verifyLock();
     return _real.getParentNode(node);
   }

   public Node getFirstChild(Node node)
   {
     __verifyLock();
     return _real.getFirstChild(node);
   }

   public Node getLastChild(Node node)
   {
     __verifyLock();
     return _real.getLastChild(node);
   }

   public Node getNextSibling(Node node)
   {
     __verifyLock();
     return _real.getNextSibling(node);
   }

   public Node getPreviousSibling(Node node)
   {
     __verifyLock();
     return _real.getPreviousSibling(node);
   }

   public Node getChild(Node parentNode, int childIndex)
   {
     __verifyLock();
     return _real.getChild(parentNode, childIndex);
   }

   public int getChildCount(Node parentNode)
   {
     __verifyLock();
     return _real.getChildCount(parentNode);
   }

   public Node getPreviousNode(Node node)
   {
     __verifyLock();
     return _real.getPreviousNode(node);
   }

   public Node getNextNode(Node node)
   {
     __verifyLock();
     return _real.getNextNode(node);
   }

  }

  private transient LockAssertingTreeTraversal _currentViewTraversal;


  // ---------------------------  fields permanent for this DOM  ---------------------------
  private XmlMetadataResolver _resolver;
  private XmlNavigationActions _navActions;
  private ArrayList _changeSupport;
  private HashSet _pendingAddListeners; // contains any pending XmlModelListener
  private HashSet _pendingRemoveListeners; // contains any pending XmlModelListener
  private int _eventDeliveryDepth;

  private List _contextActions;

  private XmlModel _model;

  // set once the view listens to the base model
  private boolean _instantiated;
  private transient boolean _hasPendingSelectionEvent;

  // events buffered while the document is invalid
  private transient XmlModelEvent _invalidateBufferingEvent;
  private transient XmlModelEvent _changeBufferingEvent;

  // When true, the commit of the transaction will be disallowed if
  // transaction state of document makes it invalid.
  // Note this is only valid if validatesTransactions() returns true and
  // requiresValidModel() returns false
  private transient boolean _wasValidBeforeOuterTxn;
  private transient XmlModelEvent _transformedEvent;
  /**
   * Pairs an invalidate with its modelChanged call; both fields are cleared after every change
   * event.
   */
  private transient XmlModelEvent _eventToTransform;
}
