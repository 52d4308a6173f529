/*
 * Watches a detached subtree for DOM mutation events and logs a warning with a stack trace
 * whenever it is modified, except when the removed root itself is reinserted. The constructor
 * registers the listener on the removed node, dispose unregisters it, and
 * isRemovedNodeInHierarchyNow reports whether that node is back in a document.
 */
package oracle.bali.xml.dom.base;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

class RemovedSubtreeListener implements EventListener
{
  private final Logger _logger;
  private Node _removedNode;

  public RemovedSubtreeListener(Node removedNode, Logger logger)
  {
    _logger = logger;
    _removedNode = removedNode;
    BaseDomModel.__addDocListeners((EventTarget)_removedNode, this);
  }

  public void dispose()
  {
    if (_removedNode != null)
    {
      BaseDomModel.__removeDocListeners((EventTarget)_removedNode, this);
      // Nulling the node makes a second dispose a no-op and makes isRemovedNodeInHierarchyNow
      // return false from then on.
      _removedNode = null;
    }
  }

  public boolean isRemovedNodeInHierarchyNow()
  {
    if (_removedNode == null)
    {
      return false;
    }
    return DomUtils.isInDocumentHierarchy(_removedNode);
  }

  public void handleEvent(Event evt)
  {
    // re-inserting the removed root itself is expected; anything else is logged
    if (!"DOMNodeInserted".equals(evt.getType()) || evt.getTarget() != _removedNode)
    {
      // The RuntimeException is never thrown; it only supplies a stack trace for the log record.
      LogUtils.log(_logger, Level.WARNING, "Subtree was modified in transaction after it was removed! See bug 3822372. " +
                   "Removed subtree root={0} Event={1}", new Object[]{_removedNode.getNodeName(),
                                          DomUtils.getEventDebugMsg((MutationEvent)evt)},
                    new RuntimeException("stack trace"));
    }
  }
}
