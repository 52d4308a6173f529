/*
 * Swaps the locator mapped to a single node during undo and redo, keeping the model's subtree
 * bookkeeping consistent. Mapping a null locator happens in the pre hooks, while the node still
 * stands in its old place. Mapping a real locator happens in the post hooks, followed by
 * nodeSubtreeInserted so the node is registered again. Any current locator is always cleared
 * through nodeSubtreeRemoved before it is replaced.
 */
package oracle.bali.xml.dom.buffer;

import java.util.logging.Logger;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Node;

class MapNodeLocatorChange
  extends RelatedChange
{
  
  
  
  public MapNodeLocatorChange(NodeRef nodeRef,
                              Locator oldLocator,
                              Locator newLocator)
  {
    _nodeRef = nodeRef;
    _oldLocator = oldLocator;
    _newLocator = newLocator;
  }
  
  public void preUndo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // This branch runs only when the state being restored has no locator. The node's current
    // mapping is dropped before the change is rolled back.
    if (_oldLocator == null)
      {
        Node node = TextSyncUtils.getNode(model, _nodeRef);
        Locator curLocator = model.getLocator(node);
        // The removal is reported only if the node has a locator now, so a node that is already
        // unmapped is not removed twice.
        if (curLocator != null)
          model.nodeSubtreeRemoved(node);
        model.mapNodeToLocator(node, Locator.getCopy(_oldLocator));
      }
  }  
  
  public void postUndo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // When there is an old locator to restore, it is applied after the rollback. A copy is mapped,
    // so the stored locator is never handed to the model and stays reusable for later undos.
    if (_oldLocator != null)
      {
        Node node = TextSyncUtils.getNode(model, _nodeRef);
        Locator curLocator = model.getLocator(node);
        if (curLocator != null)
          model.nodeSubtreeRemoved(node);
        model.mapNodeToLocator(node, Locator.getCopy(_oldLocator));
        model.nodeSubtreeInserted(node);
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  public void preRedo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Redo mirror of preUndo: it runs when the state being reached has no locator.
    if (_newLocator == null)
      {
        Node node = TextSyncUtils.getNode(model, _nodeRef);
        Locator curLocator = model.getLocator(node);
        if (curLocator != null)
          model.nodeSubtreeRemoved(node);
        model.mapNodeToLocator(node, Locator.getCopy(_newLocator));
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  public void postRedo(DomModel m, DomChange domChange)
  {
    BufferDomModel model = (BufferDomModel) m;
    TextSyncUtils.debugRootLocator(model, _LOGGER);
    // Redo mirror of postUndo: it maps a copy of the new locator and then registers the node's
    // subtree again.
    if (_newLocator != null)
      {
        Node node = TextSyncUtils.getNode(model, _nodeRef);
        Locator curLocator = model.getLocator(node);
        if (curLocator != null)
          model.nodeSubtreeRemoved(node);
        model.mapNodeToLocator(node, Locator.getCopy(_newLocator));
        model.nodeSubtreeInserted(node);
      }
    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }  
  
  
  
  
  private final NodeRef _nodeRef;

  private final Locator _oldLocator;

  private final Locator _newLocator;

  
    private static final Logger _LOGGER;
    private static Class _loggerClass;
    
      static
        {
          Class c = _loggerClass;
          if (c == null)
            {
              c = classForName("oracle.bali.xml.dom.buffer.MapNodeLocatorChange");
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
