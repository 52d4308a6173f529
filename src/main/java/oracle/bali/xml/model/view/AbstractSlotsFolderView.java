package oracle.bali.xml.model.view;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NonAttrNodeRef;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.view.standalone.ProxyingNode;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.XmlModelUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An abstract base class for FilteredView implementations that apply the
 * slots folder transformation. The view contains slots folder nodes and
 * slot proxies that do not exist in the underlying model.
 */
public abstract class AbstractSlotsFolderView extends FilteredView {
  /**
   * Constructs new AbstractSlotsFolderView.
   */
  public AbstractSlotsFolderView() {
    // Both traversals are built here because later calls in this class reach them through these
    // final fields.
    super();
    _combinedTraversal = new CombinedTraversal();
    _folderTraversal = new SlotsFolderViewTraversal(this);
  }

  public DomPosition viewToModel(DomPosition viewPosition)
  {
    if(viewPosition == null)
      return null;
    
    Node targetNode = viewPosition.getTargetNode();
    Node modelNode = viewToModel(targetNode);
    
    if(modelNode == null)
      return null;
    else if(modelNode == targetNode)
      return viewPosition;
    else
      return viewPosition.getRetargetedPosition(modelNode, true);
  }
  
  public Node viewToModel(Node viewNode) {
    if(viewNode == null)
      return null;
    
    // Folder nodes have no counterpart in the model. A slot proxy maps to the node it proxies only
    // if it is a ProxyingNode; otherwise it is a fake slot with no model node.
    if(_folderTraversal.isSlotsFolderNode(viewNode))
    {
      // fake node that exists only in view
      return null;
    }
    else if(_folderTraversal.isNamedChildSlotProxy(viewNode))
    {
      if(viewNode instanceof ProxyingNode)
      {
        return ((ProxyingNode)viewNode).getProxiedNode();
      }
      else
      {
        return null;
      }
    }
    else
    {
      return viewNode;
    }
  }

  public Node modelToView(Node modelNode) {

    // A slot node is shown through its named-child proxy, so the proxy is returned in its place.
    Node viewNode = super.modelToView(modelNode);

    if(viewNode != null) {
      // If the node is a slot we need find the proxy for explict named children.
      if (isSlot(viewNode)) {
        viewNode = _folderTraversal.__getNamedChildSlotProxy(viewNode);
      }

      return viewNode;

    } else if(isNodeInView(modelNode))
      return modelNode;
    else
      return null;
  }

  /** 
   * {@inheritDoc}
   * A slot is in the view if its parent is.
   */
  public boolean isNodeInView(Node modelNode)
  {
    if(modelNode == null)
      return false;
    // Slots are judged by their parent, recursively, so nested slots follow the nearest non-slot
    // ancestor.
    if (isSlot(modelNode)) {
      return isNodeInView(modelNode.getParentNode());
    } else {
      return super.isNodeInView(modelNode);
    }
  }
  
  public Node remapNode(List oldNodePath)
  {
    int pathCount = oldNodePath.size();
    
    if(pathCount == 0)
      return null;
    
    Node lastNode = (Node)oldNodePath.get(pathCount - 1);

    // A folder node cannot be remapped on its own. Its parent path is remapped, and the folder of
    // the new parent is returned; a single-element path yields null.
    if(_folderTraversal.isSlotsFolderNode(lastNode))
    {
      if(pathCount > 1)
      {
        List oldNodeParentPath = oldNodePath.subList(0, pathCount - 1);
        Node newParentNode = super.remapNode(oldNodeParentPath);

        if(newParentNode != null)
          return _folderTraversal.getChildSlotsNode(newParentNode);
      }

      return null;
    }
    else
    {
      return super.remapNode(oldNodePath);
    }
  }
  
  public XmlKey getNodeXmlKey(Node node)
  {
    if(_folderTraversal.isSlotsFolderNode(node))
      return _folderTraversal.getSlotsFolderKey();
    
    XmlKey modelKey = super.getNodeXmlKey(node);
    
    // Proxies of fake slots have no key in the model, so a key is derived from the grandparent.
    if(modelKey != null)
      return modelKey;
    else
      return _getFakeSlotKey(node);
  }
  
  protected TreeTraversal getTreeTraversalImpl()
  {
    return _combinedTraversal;
  }

  /**
   * Converts a candidate insertion position, corresponding to a position
   * in the view DOM, to a corresponding insertion position in the model DOM.
   * <p>
   * Redefines inherited method to disallow insertion of content directly
   * inside the slots folder. A position targeting a slot proxy from outside
   * is turned into the position inside that proxy.
   */
  public DomPosition convertInsertionPosition(DomPosition origPosition) {
    if (origPosition != null) {
      Node targetNode = origPosition.getTargetNode();

      if (targetNode != null) {
        // If the target node is a slot proxy and we are not inside it, insert inside it.

        if (_folderTraversal.isNamedChildSlotProxy(targetNode) && ! origPosition.isInside()) {
            return origPosition.getInsidePosition();
        } else if (_folderTraversal.isSlotsFolderNode(targetNode)) {
        
          // Disallow insertions inside a slots folder directly.
          return null;
        }
      }
    }

    // Otherwise we default to the normal behavior.

    return super.convertInsertionPosition(origPosition);
  }

  /**
   * Inserts nodes. If the target is a fake slot proxy, a real slot node is
   * first inserted into the slot's parent in the base model and the nodes are
   * inserted into it; the returned collection then holds the new slot followed
   * by the inserted nodes. Other targets are handled by the superclass.
   */
  public Collection insertNodes(final DomPosition location,
                                final String transactionName, 
                                final Collection nodes, final boolean updateSelection) throws XmlCommitException
  {
    Node targetNode = location.getTargetNode();
    boolean targetsFakeSlot;
    
    // The check reads the view tree, so it runs under the read lock. The lock is released before
    // the transaction, which takes its own locks.
    acquireReadLock();
    
    try
    {
      targetsFakeSlot = _folderTraversal.isFakeNamedChildSlotProxy(targetNode);
    }
    finally
    {
      releaseReadLock();
    }                            
    
    // Delegate nodes inserted into existing slots directly to super class.
    
    if(!targetsFakeSlot)
      return super.insertNodes(location, transactionName, nodes, updateSelection);
      
    // An array holder lets the anonymous task hand its result back, since locals captured by it
    // must be final.
    final Collection[] retHolder = new Collection[1];

    // Create explict slot and insert node layer onto the model.
    new FixedNameTransactionTask(transactionName)
    {
      protected void performTask(AbstractModel model) throws XmlCommitException
      {            
        // Get the parent that houses the new slot.

        TreeTraversal trav = getTreeTraversal();
        // A fake proxy sits under a folder, which sits under the real parent, so the new slot goes
        // two levels up.
        Node uinodeParent = trav.getParentNode(trav.getParentNode(targetNode));

        // Get the XmlKey of the fake slot.

        XmlKey slotKey = getNodeXmlKey(targetNode);

        // Insert the slot.

        Node realSlot =
          getBaseModel().insertXmlKey(slotKey, 
                                      DomPositionFactory.inside(uinodeParent));

        // Check for null result (failure).

        if (realSlot == null)
          cancelTask();

        // Insert the specified nodes into the slot created above.

        Collection sRet =
          getBaseModel().insertNodes(DomPositionFactory.inside(realSlot),
                                     transactionName, nodes, updateSelection);

        // Check for null result (failure).

        if (sRet == null)
          cancelTask();

        // Build a collection containing all the nodes inserted into the DOM.

        ArrayList ret = new ArrayList(1 + sRet.size());

        // add the new slot.
        ret.add(realSlot);

        // add the contents.
        ret.addAll(sRet);

        retHolder[0] = ret;
      }
    }.runThrowingXCE(this);

    // return the collection containing all the inserted nodes.
    return retHolder[0];
  }  

  /**
   * Returns true if the key is a slot.
   */
  protected abstract boolean isSlot(XmlKey key);

  /**
   * Returns true if the key is a slot parent.
   */
  protected abstract boolean isSlotParent(XmlKey key);

  /**
   * Create a key for a fake slot from the key of its real parent and the
   * qualified name of the slot node.
   */
  protected XmlKey getFakeSlotKey(XmlKey parentKey, Node slotNode) {
        return DerivedXmlKey.createElementKey(
                     getContext().getGrammarResolver(), parentKey,
                     QualifiedName.getQualifiedName(slotNode.getNamespaceURI(), 
                                                    DomUtils.getLocalName(slotNode)));
  }

  protected final boolean isSlot(Node node) {
    return isSlot(getNodeXmlKey(node));
  }

  protected final boolean isSlotParent(Node node) {
    return isSlotParent(getNodeXmlKey(node));
  }

  protected void postAttachmentHook()
  {
    super.postAttachmentHook();

    // Presumably the traversal listens so its slot data can follow grammar changes; it is
    // registered only after the superclass attaches.
    getContext().getGrammarResolver().addGrammarResolverListener(_folderTraversal);
  }
  
  protected Node transformChangeRoot(Node modelChangeRoot)
  {
    // A change under a slot is reported at its proxy, the node that appears in the view.
    Object nodeProxy = _folderTraversal.__getNamedChildSlotProxy(modelChangeRoot);
    Node viewChangeRoot;
    
    if(nodeProxy != null)
      viewChangeRoot = (Node)nodeProxy;
    else
      viewChangeRoot = modelChangeRoot;
    
    return super.transformChangeRoot(viewChangeRoot);
  }

  /**
   * Remembers selected nodes and the cursor target that exist only in this
   * view, so that they can be restored after a document change.
   */
  protected Object savePrivateSelectionState(XmlModelEvent modelChangeEvent)
  {
    Object superclassState = super.savePrivateSelectionState(modelChangeEvent);
    
    // Only a document change requires remembering the view-private nodes.
    
    PropertyChange documentChange = modelChangeEvent.getDomDocumentPropertyChange();
    if (documentChange != null)
    {
      Selection selection = getSelection();
      int selectionCount = selection.getSelectedNodesCount();
      if (selectionCount > 0)
      {
        Iterator selectedNodes = selection.getSelectedNodes();
        // Both lists stay null until a view-private node is found, so a selection with none of
        // them allocates nothing.
        List privateNodeRefs = null;
        List nodesRemoved = null;
        TreeTraversal traversal = getTreeTraversal();
        while (selectedNodes.hasNext())
        {
          Node currSelectedNode = (Node)selectedNodes.next();
          if(_isViewPrivateNode(currSelectedNode))
          {
            // These nodes do not survive a document change, so each is remembered by its traversal
            // path and looked up again afterwards.
            NodeRef currNodeRef =
              new TraversalNodeRef(traversal, currSelectedNode);
            if(privateNodeRefs == null)
            {
              privateNodeRefs = new LinkedList();
              nodesRemoved = new LinkedList();
            }

            privateNodeRefs.add(currNodeRef);
            nodesRemoved.add(currSelectedNode);

          } // end if isViewPrivateNode test on currSelectedNode

        } // end while iterating over selectedNodes

        NodeRef cursorNodeRef = null;
        DomPosition oldCursorLocation = null;

        DomPosition cursorLocation = selection.getCursorLocation();
        if (cursorLocation != null)
        {
          Node cursorTarget = cursorLocation.getTargetNode();
          if(_isViewPrivateNode(cursorTarget))
          {
            oldCursorLocation = cursorLocation;
            cursorNodeRef = new TraversalNodeRef(traversal, cursorTarget);
          }
        } // end if cursor
        
        // Only constuct a state object if we have seen private states.

        if(privateNodeRefs == null && oldCursorLocation == null)
        {
          // No private state changes.  Return object form superclass above.
          return superclassState;
        }
         
        SelectionState privateSelection = new SelectionState();
        privateSelection.privateNodeRefs = privateNodeRefs;
        privateSelection.nodesRemoved = nodesRemoved;
        privateSelection.superclassState = superclassState;
        privateSelection.oldCursor = oldCursorLocation;
        privateSelection.newCursorTarget = cursorNodeRef;
        return privateSelection;
        
      } // end if selection not empty

    } // end if check if documentChange != null
    
    // Nothing view-private to remember.
    return superclassState;
  }

  private boolean _isViewPrivateNode(Node checkedNode)
  {
      // Slots folder nodes and fake slot proxies exist only in this view.
      return (_folderTraversal.isSlotsFolderNode(checkedNode) ||
              _folderTraversal.isFakeNamedChildSlotProxy(checkedNode));
  }
  
  protected XmlModelEvent restorePrivateSelectionState(Object state,
                                                       XmlModelEvent 
                                                       selectionTransformedEvent)
  {
    SelectionState ourState = null;
    Object superclassState = state;
    // The state may be our wrapper or a plain superclass state. The superclass always gets its own
    // part.
    if (state instanceof SelectionState)
    {
      ourState = (SelectionState)state;
      superclassState = ourState.superclassState;
    } // End if not trivial case.

    // Let the superclass restore its own state first.
    XmlModelEvent outEvent =
      super.restorePrivateSelectionState(superclassState,
                                         selectionTransformedEvent);

    if (ourState != null)
    {
      // Find the remembered view-private nodes in the current view document.

      List privateNodeRefs = ourState.privateNodeRefs;
      int privateNodeRefCount = (privateNodeRefs == null) ? 0 : privateNodeRefs.size();
      LinkedList nodesAdded = null;
      
      Document viewDocument = getDocument();
      if (privateNodeRefCount > 0)
      {
        Iterator privateNodeRefsItor = privateNodeRefs.iterator();
        while (privateNodeRefsItor.hasNext())
        {
          NodeRef currAddNodeRef = (NodeRef)privateNodeRefsItor.next();
          // Paths that no longer resolve are dropped, so those nodes stay deselected.
          Node newViewNode = currAddNodeRef.getCorrespondingNode(viewDocument);
          if (newViewNode != null)
          {
            if (nodesAdded == null) nodesAdded = new LinkedList();
            nodesAdded.add(newViewNode);
          }
        } // end while addNodes iterator
      } // end if we have private node refs

      Map propertyChanges = null;

      if (ourState.oldCursor != null)
      {
        // If the old cursor target cannot be found again, the new cursor is null and the event
        // still records the change from the old one.
        DomPosition newCursorPosition = null;
        if (ourState.newCursorTarget != null)
        {
          Node newCursorTarget = 
            ourState.newCursorTarget.getCorrespondingNode(viewDocument);
          if (newCursorTarget != null)
            newCursorPosition =
              DomPositionFactory.createDomPosition(newCursorTarget, ourState.oldCursor.getRelativePosition());
        } // end if cursor target still exists.

        PropertyChange cursorPropertyChange =
          PropertyChange.getPropertyChange("cursorLocation", ourState.oldCursor, newCursorPosition);

        if (cursorPropertyChange != null)
          propertyChanges = Collections.singletonMap("cursorLocation", cursorPropertyChange);
      }
      
      // Re-found nodes are reported as added and the remembered private nodes as removed, so
      // listeners replace the stale node objects.
      XmlModelEvent selectionChanges =
        new XmlModelEvent(this, null, 0, propertyChanges,
                          (nodesAdded == null) ? new HashSet() : new HashSet(nodesAdded),
                          (ourState.nodesRemoved == null) ? new HashSet() : new HashSet(ourState.nodesRemoved),
                          null, null);

      // Merge our selection changes into the superclass event if it was
      // produced by this view, otherwise replace it.

      if (outEvent.getModel() == this)
      {
        outEvent = outEvent.getMutableEvent();
        outEvent.addModelEvent(selectionChanges);
      }
      else
      {
        outEvent = selectionChanges;
      }

    } // end if ourState != null

    // Return the event generated (if any).

    return outEvent;
  }

  protected XmlModelEvent transformModelEventHook(XmlModelEvent modelChangeEvent)
  {
    Node oldModelChangeRoot = modelChangeEvent.getChangeRoot();
    Node newModelChangeRoot = oldModelChangeRoot;
    // A document change invalidates all slot data, starting from the change root.
    if(modelChangeEvent.isDomDocumentChanged())
    {
      _folderTraversal.updateCache(oldModelChangeRoot);
      _fakeSlotKeys.clear();
    }
    else
    {
      // If the structure or a fixed attribute changes inside a slot then
      // adjust the root to change further up as a node in the slot may be
      // removed or added.

      Node clearCacheRoot = oldModelChangeRoot;

      boolean fixedAttrChange = XmlModelUtils.fixedAttributeMightHaveChanged(modelChangeEvent);
      if (oldModelChangeRoot != null && (
                                         modelChangeEvent.isDomStructureChanged() ||
                                         fixedAttrChange))
      {
        Object nodeProxy = _folderTraversal.__getNamedChildSlotProxy(oldModelChangeRoot);
        if (nodeProxy != null)
        {
          // We are inside a slot.  Clear the cache from the slot proxy.
          clearCacheRoot = (Node)nodeProxy;

          // A fixed attribute change can make the whole slot appear or
          // disappear, so clear from two levels above the proxy.

          if (fixedAttrChange)
            clearCacheRoot = clearCacheRoot.getParentNode().getParentNode();

          // Move the model change root up to the slot's parent.

          XmlKey nodeKey = getNodeXmlKey(oldModelChangeRoot);
          // A fixed-attribute change or a deprecated key can add or remove the slot itself, so the
          // change is reported at the slot's parent.
          if (fixedAttrChange || getXmlMetadataResolver().isDeprecated(nodeKey))
           newModelChangeRoot = oldModelChangeRoot.getParentNode();

        } // end if nodeProxy != null (we are inside a slot)

        // Clear cached slot information.

        _folderTraversal.updateCache(clearCacheRoot);
        _fakeSlotKeys.clear();

        // Change the change root of the event.

        modelChangeEvent = modelChangeEvent.getMutableEvent();
        // The existing change flags are kept and bits 1 and 2 are added.
        modelChangeEvent.setChangeRoot(newModelChangeRoot,
                                       modelChangeEvent.getChangeFlags() |
                                       1 |
                                       2);
      } // end if we might have a structure change.

    } // end if !documentChangeed
    
    return super.transformModelEventHook(modelChangeEvent);
  }
  
  /**
   * Return true if node is a virtual slots folder node.
   */
  protected final boolean isSlotsFolderNode(Node node)
  {
    return _folderTraversal.isSlotsFolderNode(node);
  }

  /**
   * Return true if key is a virtual slots folder key.
   */
  protected final boolean isSlotsFolderKey(XmlKey key)
  {
    return _folderTraversal.isSlotsFolderKey(key);
  }

  /**
   * Return true if node is a fake named child slot proxy node.
   */
  protected final boolean isFakeNamedChildSlotProxy(Node node)
  {
    return _folderTraversal.isFakeNamedChildSlotProxy(node);
  }

  /**
   * To be called by label producers if slots folders can potentially exist
   * in the view this model is filtering.  This method returns a dimmed
   * version of the icon if the node is a fake slot proxy.
   */
  protected final Icon processIconForSlots(Node node, XmlKey nodeKey, Icon smallIcon)
  {
    if(smallIcon != null)
    {
      if (node != null) {
        boolean isFake = _folderTraversal.isFakeNamedChildSlotProxy(node);
        if(isFake)
        {
          if(smallIcon instanceof ImageIcon)
          {
            // Dimmed icons are cached both by key and by source icon, so every proxy sharing an
            // icon reuses one filtered image. Icons that are not ImageIcon are returned unchanged.
            Icon fakeSmallIcon = (Icon)_fakeIcons.get(nodeKey);

            if(fakeSmallIcon == null)
            {
              fakeSmallIcon = (Icon)_dimmedIcons.get(smallIcon);
              
              if(fakeSmallIcon == null)
              {
                ImageIcon smallImageIcon = (ImageIcon)smallIcon;
    
                Image iconImage = smallImageIcon.getImage();
                Image fakeImage =
                  Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(iconImage.getSource(),
                                                                                  new DimFilter()));
                
                fakeSmallIcon = new ImageIcon(fakeImage);
                
                _fakeIcons.put(nodeKey, fakeSmallIcon);
                _dimmedIcons.put(smallIcon, fakeSmallIcon);
              }
            }
            smallIcon = fakeSmallIcon;
          }      
        }  // End if a fake slot.
      }
    }   
    return smallIcon;
  }
  
  private XmlKey _getFakeSlotKey(Node slotNode)
  {
    XmlKey slotKey = (XmlKey)_fakeSlotKeys.get(slotNode);
    
    if(slotKey == null)
    {
      // A fake slot's grandparent is its real parent in the model (slot, then folder, then
      // parent).
      Node realParentNode = slotNode.getParentNode().getParentNode();

      XmlKey realParentKey = super.getNodeXmlKey(realParentNode);
      
      // this really should not happen, slotNode is suppose to be a slot so
      // it should be a grandchild of a node that is in the model.
      if(realParentKey == null)
        return null;

      slotKey = getFakeSlotKey(realParentKey, slotNode);
      
      // The interned key is cached, but this call returns the uninterned one; later calls return
      // the interned key.
      _fakeSlotKeys.put(slotNode, slotKey.intern());      
    }
    
    return slotKey;
  }
  
  private final TreeTraversal _combinedTraversal;
  private final SlotsFolderViewTraversal _folderTraversal;
  
  private HashMap _fakeSlotKeys = new HashMap();
  private HashMap _fakeIcons = new HashMap();
  private HashMap _dimmedIcons = new HashMap();

  private class CombinedTraversal extends FilteredViewTreeTraversal
  {
    public CombinedTraversal()
    {
      super(AbstractSlotsFolderView.this);
    }
    
    protected TreeTraversal getBeforeTraversal()
    {
      return _folderTraversal;
    }
  }
  
  private static class SelectionState
  {
    public List privateNodeRefs;
    public List nodesRemoved;
    public Object superclassState;
    public DomPosition oldCursor;
    public NodeRef newCursorTarget;
  }
  
  private static class DimFilter extends RGBImageFilter
  {
    public DimFilter()
    {
      // The filter ignores x and y, so palette-based images can be filtered through their color
      // table.
      canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb)
    {
      // Each channel c becomes c/2 + 0x40, which maps 0..255 into 64..191. For example, 0xFF gives
      // 0x7F + 0x40 = 0xBF. Alpha is unchanged.
      int alpha = rgb & 0xFF000000;
      int red   = rgb & 0x00FF0000;
      int green = rgb & 0x0000FF00;
      int blue  = rgb & 0x000000FF;

      red >>= 1;
      red += 0x00400000;
      red &= 0x00FF0000;
      
      green >>= 1;
      green += 0x00004000;
      green &= 0x0000FF00;
      
      blue >>= 1;
      blue += 0x00000040;
      blue &= 0x000000FF;
      
      return alpha | red | green | blue;
    }
  }
  
  private static class TraversalNodeRef extends NonAttrNodeRef
  {
    TraversalNodeRef(Node node)
    {
      this(DocumentTreeTraversal.INSTANCE, node);
    }
    
    /**
     * A node is located by its parent's path plus its index in that parent, both under the given
     * traversal, so view-only nodes can be found again.
     */
    TraversalNodeRef(TreeTraversal traversal, Node node)
    {
      this(traversal,
           DomUtils.getPathToNode(traversal, traversal.getParentNode(node)),
           DomUtils.getChildIndex(traversal, node));
    }
    
    private TraversalNodeRef(TreeTraversal traversal,
                             int[] parentPath, int indexInParent)
    {
      this._traversal = traversal;
      this._parentNodePath = parentPath;
      this._indexInParent = indexInParent;
    }
    
    /**
     * This reference only supports lookup and path reading; the other operations always throw.
     */
    public void putCorrespondingNode(Document doc, Node newNode)
    {
      throw new IllegalStateException();
    }

    public Node getCorrespondingNode(Document doc)
    {
      return DomUtils.getChildAtIndex(_traversal, _getParentNode(doc),
                                      _indexInParent);
    }

    public NodeRef getChildNodeRef(Node node)
    {
      throw new IllegalStateException();
    }

    public int[] getNodePath()
    {
      // For example, a parent path [0, 2] with index 3 gives [0, 2, 3].
      int[] path = new int[_parentNodePath.length + 1];
      
      System.arraycopy(_parentNodePath, 0, path, 0, _parentNodePath.length);
      
      path[path.length - 1] = _indexInParent;
      
      return path;
    }

    public String getJavaExpression(String docExpr)
    {
      throw new IllegalStateException();
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      
      buf.append("[");
      _appendPathAsString(buf);
      buf.append("]");
      
      return buf.toString();
    }
    
    private void _appendPathAsString(StringBuffer buf)
    {
      for(int i = 0; i < _parentNodePath.length; ++i)
      {
        buf.append(_parentNodePath[i]);
        buf.append(", ");
      }
      
      buf.append(_indexInParent);
    }
    
    private Node _getParentNode(Document doc)
    {
      return DomUtils.getNodeFromPath(_traversal, doc, _parentNodePath);      
    }
    
    private final TreeTraversal _traversal;
    private final int[] _parentNodePath;
    private final int _indexInParent;
  }
  
  private static final URL _SLOTS_FOLDER_ICON_URL =
    AbstractSlotsFolderView.class.getResource("slot.gif");

  /**
   * The location of the slots folder icon resource <tt>slot.gif</tt>, or
   * null if the resource is not found.
   */
  public static final String SLOTS_FOLDER_ICON_LOCATION;
    static {
      // Null when slot.gif is not found beside the class.
      SLOTS_FOLDER_ICON_LOCATION = _SLOTS_FOLDER_ICON_URL == null ? null : _SLOTS_FOLDER_ICON_URL.toExternalForm();
    }
}
