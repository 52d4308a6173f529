/*
 * Records the locators of every node in an inserted or removed subtree, so that undo and redo can
 * restore either set of mappings. The caller fills three parallel lists through addNode and then
 * calls doneAddingNodes. Index i of each list describes one node. _isInsert decides which hooks do
 * the work. For an insert, undo unmaps in preUndo and redo remaps in postRedo. For a removal, undo
 * remaps in postUndo and redo unmaps in preRedo. Unmapping always reports nodeSubtreeRemoved
 * before mapping, and remapping always maps before reporting nodeSubtreeInserted.
 */
package oracle.bali.xml.dom.buffer;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;

import org.w3c.dom.Node;

class MapSubtreeLocatorChange
  extends RelatedChange
{
  
  
  
  public MapSubtreeLocatorChange(Node subtreeRoot, boolean isInsert)
  {
    this(NodeRefFactory.getNodeRef(subtreeRoot), isInsert);
  }
  
  public MapSubtreeLocatorChange(NodeRef subtreeRootRef, boolean isInsert)
  {
    // The lists must exist before any addNode call, so they are created first in the constructor.
    initFields();
    _subtreeRoot = subtreeRootRef;
    _isInsert = isInsert;
  }
  
  public void addNode(Node node, Locator oldLocator, Locator newLocator)
  {
    addNode(NodeRefFactory.getNodeRef(node), oldLocator, newLocator);
  }
  
  public void addNode(NodeRef ref, Locator oldLocator, Locator newLocator)
  {
    if (_LOGGER.isLoggable(Level.FINEST))
      _LOGGER.log(Level.FINEST, 
                  "AddNode: {0} from {1} to {2}", new Object[] {ref, 
                                                                oldLocator, 
                                                                newLocator});
    // The three adds keep the lists the same length. A node may be added with a null locator on
    // either side, and the locator is stored as given.
    _nodeRefs.add(ref);
    _oldLocators.add(oldLocator);
    _newLocators.add(newLocator);
  }
  
  /**
   * Trimming only frees spare capacity once recording is finished. Later adds still work, just
   * with a regrowth.
   */
  public void doneAddingNodes()
  {
    _nodeRefs.trimToSize();
    _oldLocators.trimToSize();
    _newLocators.trimToSize();
  }
  
  
  
  public void preUndo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Undoing an insert: the subtree root is resolved before rollback, while the subtree is still
    // attached, then reported removed and remapped to its pre-insert locators.
    if (_isInsert)
      {   
        Node subtreeRoot = TextSyncUtils.getNode(model, _subtreeRoot);
        model.nodeSubtreeRemoved(subtreeRoot);
        
        _mapToLocators(model, _oldLocators);  
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  public void postUndo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Undoing a removal: after rollback puts the subtree back, its old locators are mapped first
    // so that nodeSubtreeInserted sees them.
    if (!_isInsert)
      {   
        Node subtreeRoot = TextSyncUtils.getNode(model, _subtreeRoot);
        
        _mapToLocators(model, _oldLocators);  
        model.nodeSubtreeInserted(subtreeRoot);
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  public void postRedo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Redoing an insert: the new locators are mapped after the subtree is back, then the insert is
    // reported.
    if (_isInsert)
      {    
        Node subtreeRoot = TextSyncUtils.getNode(model, _subtreeRoot);
        
        _mapToLocators(model, _newLocators);  
        model.nodeSubtreeInserted(subtreeRoot);
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  public void preRedo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Redoing a removal: before the subtree is taken out again, it is reported removed and the
    // nodes are mapped to their new locators.
    if (!_isInsert)
      {   
        Node subtreeRoot = TextSyncUtils.getNode(model, _subtreeRoot);
        model.nodeSubtreeRemoved(subtreeRoot);
        
        _mapToLocators(model, _newLocators);  
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  





  /**
   * Walks the node list and takes the locator at the same index from the given list, so both lists
   * must be equally long. With 3 nodes, entries 0 to 2 are paired one to one. Each locator is
   * copied before mapping, so the recorded ones stay intact for repeated undo and redo.
   */
  private void _mapToLocators(BufferDomModel model, ArrayList locators)
  {
    for (int i = 0; i < _nodeRefs.size(); i++)
      {
        NodeRef ref = (NodeRef) _nodeRefs.get(i);
        Locator locator = (Locator) locators.get(i);
  
        Node node = TextSyncUtils.getNode(model, ref);
        locator = Locator.getCopy(locator);
        if (_LOGGER.isLoggable(Level.FINEST))
          _LOGGER.log(Level.FINEST, "MapSubtree: {0} --> {1}", new Object[] 
            { node, 
            locator });
        model.mapNodeToLocator(node, locator);
      }
  }
  private void initFields()
  {

    _nodeRefs = new ArrayList();

    _oldLocators = new ArrayList();

    _newLocators = new ArrayList();
  }



  private final NodeRef _subtreeRoot;

  private final boolean _isInsert;

  private ArrayList _nodeRefs;

  private ArrayList _oldLocators;

  private ArrayList _newLocators;

  
    private static final Logger _LOGGER;
    private static Class _loggerClass;
    
      static
        {
          Class c = _loggerClass;
          if (c == null)
            {
              c = classForName("oracle.bali.xml.dom.buffer.MapSubtreeLocatorChange");
              _loggerClass = c;
            }
          _LOGGER = Logger.getLogger(c.getName());
        }
      
        static Class classForName(String s)
    {
      try
        {
          return Class.forName(s);
        }
      catch (ClassNotFoundException e)
        {
          throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
