/*
 * Keyboard navigation for an XML view. Tab and Shift-Tab move the node selection through the tree,
 * wrapping at either end, and Ctrl+Right and Ctrl+Left step the cursor through insertion
 * positions. This object is the listener for all four actions: actionPerformed tells them apart by
 * command string and runs the matching helper in a NonDomMutationTransactionTask on the view. Both
 * kinds of movement follow the TreeTraversal given at construction, and the view's metadata
 * resolver decides whether a node can take children.
 */
package oracle.bali.xml.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.task.NonDomMutationTransactionTask;
import oracle.bali.xml.share.BaseAction;

import org.w3c.dom.Node;

public class XmlNavigationActions
  implements ActionListener
{
  // public constructors..
  public XmlNavigationActions(XmlView view, TreeTraversal traversal)
  {
    // Only the view is checked; traversal is stored as given, and every helper dereferences it.
    if (view == null)
    {
      throw new IllegalArgumentException("view must be non-null");
    }

    _view = view;
    _traversal = traversal;

    // The command strings given here must match the literals compared in actionPerformed, or the
    // action does nothing.
    _nextAction = new BaseAction(
      view.getTranslatedString("NEXT_DESCRIPTION"), 'N',
      KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0), "nextNode", this);

    _previousAction = new BaseAction(
      view.getTranslatedString("PREVIOUS_DESCRIPTION"),'P',
      KeyStroke.getKeyStroke(KeyEvent.VK_TAB,KeyEvent.SHIFT_MASK),
      "prevNode", this);

    _nextInsertionPositionAction = new BaseAction(
      view.getTranslatedString("CURSOR_FORWARD_DESCRIPTION"), 0,
      KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK),
      "nextInsertionPos", this);

    _previousInsertionPositionAction = new BaseAction(
      view.getTranslatedString("CURSOR_BACKWARD_DESCRIPTION"), 0,
      KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK),
      "prevInsertionPos", this);
  }

  // public methods...
  public Action getNextInsertionPositionAction()
  {
    return _nextInsertionPositionAction;
  }

  public Action getPreviousInsertionPositionAction()
  {
    return _previousInsertionPositionAction;
  }

  public Action getNextAction()
  {
    return _nextAction;
  }

  public Action getPreviousAction()
  {
    return _previousAction;
  }

  public void actionPerformed(ActionEvent event)
  {
    final String cmd = event.getActionCommand();
    // The selection is read once, outside the task, and the anonymous task below captures it
    // together with the final command flags.
    final Selection selection = _view.getSelection();

    // note that the "isXXX" variables declared below represent
    // a particular action -- "isNext", for example,
    // is true if the "next node" action was performed.
    // it is quite possible that none of them are true
    // (if we get a command string we don't recognize,
    // for example)

    final boolean isPreviousCmd = "prevNode".equals(cmd);
    final boolean isNextCmd = "nextNode".equals(cmd);
    final boolean isPosPreviousCmd = "prevInsertionPos".equals(cmd);
    final boolean isPosNextCmd = "nextInsertionPos".equals(cmd);

    new NonDomMutationTransactionTask()
    {
      protected void performTask(AbstractModel model)
        throws XmlCommitException
      {
        if (isPreviousCmd || isNextCmd)
        {
          // With nothing selected, Tab or Shift-Tab does not move; it selects the node the cursor
          // is on, if there is a cursor.
          if (selection.isEmpty())
          {
            _selectCursorNodeInsideTask(selection);
          }
          else
          {
            _doPrevOrNextNodeInsideTask(isPreviousCmd,
                                        selection);
          }
        }
        else if (isPosPreviousCmd || isPosNextCmd)
        {
          _handleInsertionPosPrevNextInsideTask(isPosPreviousCmd, selection);
        }
      }
    }.run(_view);
  }


  // helper methods

  private void _handleInsertionPosPrevNextInsideTask(boolean isPrevious,
                                                     Selection selection)
  {
    DomPosition oldCursor = selection.getCursorLocation();

    // Without a cursor, the selection seeds the start: moving back starts from the earliest
    // selected node and moving forward from the latest, so the cursor leaves the selection on the
    // side it is heading.
    if (oldCursor == null)
    {
      if (selection.isEmpty())
      {
        // Neither a cursor nor a selection exists, so there is no place to start from.
        return;
      }
      if (isPrevious)
      {
        oldCursor = DomPositionFactory.createInsideOrBeforePosition(selection.getEarliestSelectedNode());
      }
      else
      {
        oldCursor = DomPositionFactory.createInsideOrAfterPosition(selection.getLatestSelectedNode());
      }
    }
    DomPosition newCursor;
    // keep moving until we reach a position that the view
    // accepts as an insertion position unchanged
    do
    {
      // Each step starts from the previous candidate, so a rejected position is skipped rather
      // than retried.
      newCursor = _findNextInsertionPos(isPrevious, selection, oldCursor);
      oldCursor = newCursor;
    }
    while (newCursor != null && !newCursor.equals(_view.convertInsertionPosition(newCursor)));

    if (newCursor != null)
    {
      selection.setCursorLocation(newCursor);
    }
  }

  // try to update the DomPosition of the "cursor".
  // tries to guess a smart place to go to from the given position

  private DomPosition _findNextInsertionPos(boolean isPrevious,
                                            Selection selection,
                                            DomPosition oldCursor)
  {
    XmlMetadataResolver resolver = _view.getXmlMetadataResolver();
    // Worked forward example from BEFORE a childless element that can take children: first INSIDE
    // it, then AFTER it, then BEFORE its next sibling, or AFTER its parent if it was the last
    // child.
    Node oldCursorNode = oldCursor.getTargetNode();

    DomPosition newCursor = null;

    if (isPrevious)
    {
      // From INSIDE, going back moves to BEFORE the same node, just as going forward moves to
      // AFTER it.
      if (oldCursor.isInside())
      {
        newCursor = oldCursor.getBeforePosition();
      }
      else if (oldCursor.isAfter())
      {
        // From AFTER a node, going back enters it at the end: after its last child, or inside it
        // if empty but allowed children, or else just before it.
        Node lastChild = _traversal.getLastChild(oldCursorNode);
        if (lastChild != null)
        {
          newCursor = DomPositionFactory.createDomPosition(lastChild,
                                                           DomPosition.AFTER);
        }
        else if (resolver.canAddChild(oldCursorNode))
        {
          newCursor = oldCursor.getInsidePosition();
        }
        else
        {
          newCursor = oldCursor.getBeforePosition();
        }
      }
      else // old cursor pos is BEFORE
      {
        Node prevSiblingNode = _traversal.getPreviousSibling(oldCursorNode);
        if (prevSiblingNode != null)
        {
          newCursor = DomPositionFactory.createDomPosition(prevSiblingNode,
                                                           DomPosition.AFTER);
        }
        else
        {
          // With no previous sibling, the cursor climbs to BEFORE the parent. At the root's level
          // the parent may be null, and the null result stops the caller's loop.
          Node parentNode = _traversal.getParentNode(oldCursorNode);
          if (parentNode != null)
          {
            newCursor = DomPositionFactory.createDomPosition(parentNode,
                                                             DomPosition.BEFORE);
          }
        }
      }
    }
    else // moving next
    {
      if (oldCursor.isInside())
      {
        newCursor = oldCursor.getAfterPosition();
      }
      else if (oldCursor.isBefore())
      {
        // Mirror of the backward AFTER case: enter the node at its first child, inside if it is
        // empty but may hold children, or else skip to after it.
        Node firstChild = _traversal.getFirstChild(oldCursorNode);
        if (firstChild != null)
        {
          newCursor = DomPositionFactory.createDomPosition(firstChild,
                                                           DomPosition.BEFORE);
        }
        else if (resolver.canAddChild(oldCursorNode))
        {
          newCursor = oldCursor.getInsidePosition();
        }
        else
        {
          newCursor = oldCursor.getAfterPosition();
        }
      }
      else // old cursor pos is AFTER
      {
        Node nextSiblingNode = _traversal.getNextSibling(oldCursorNode);

        if (nextSiblingNode != null)
        {
          newCursor = DomPositionFactory.createDomPosition(nextSiblingNode,
                                                           DomPosition.BEFORE);
        }
        else
        {
          Node parentNode = _traversal.getParentNode(oldCursorNode);
          if (parentNode != null)
          {
            newCursor = DomPositionFactory.createDomPosition(parentNode,
                                                             DomPosition.AFTER);
          }
        }
      }
    }
    // May be null only when a sibling-less node has no parent.
    return newCursor;
  }


  // tries to select the node the cursor is placed on
  private void _selectCursorNodeInsideTask(Selection selection)
  {
    DomPosition cursor = selection.getCursorLocation();
    if (cursor != null)
    {
      // Replaces the selection with the cursor's target node; the cursor itself is left unchanged.
      selection.set(cursor.getTargetNode());
    }
  }

  // handle tab and shift-tab

  private void _doPrevOrNextNodeInsideTask(boolean isPreviousCmd,
                                           Selection selection)
  {
    Node selectedNode;

    if (isPreviousCmd)
    {
      // Shift-Tab steps back from the earliest selected node, so a multi-node selection collapses
      // to the node before it.
      selectedNode = selection.getEarliestSelectedNode();

      selectedNode = _traversal.getPreviousNode(selectedNode);

      // Stepping back from the first node reaches the document node or nothing, so the selection
      // wraps to the last descendant of the document.
      if (selectedNode == null ||
          (selectedNode.getNodeType() == Node.DOCUMENT_NODE))
      {
        // must be TOP level
        selectedNode = 
          DomUtils.getLastDescendant(_traversal, _view.getDocument());
      }
    }
    else // tabbing NEXT
    {
      selectedNode = selection.getLatestSelectedNode();
      selectedNode = _traversal.getNextNode(selectedNode);

      // Past the last node the selection wraps to the first node that follows the document in
      // traversal order.
      if (selectedNode == null)
      {
        // wrap around to the first node after the document
        selectedNode = _view.getDocument();
        selectedNode = _traversal.getNextNode(selectedNode);
      }
    }

    if (selectedNode == null)
    {
      // Only reachable when the document has no node after it, or has no last descendant.
      return;
    }

    int relativeCursorPos;
    // A node that may take children gets the cursor inside it. Otherwise the cursor goes on the
    // side the movement came from: before it for Shift-Tab, after it for Tab.
    if (_view.getXmlMetadataResolver().canAddChild(selectedNode))
    {
      relativeCursorPos = DomPosition.INSIDE;
    }
    else if (isPreviousCmd)
    {
      relativeCursorPos = DomPosition.BEFORE;
    }
    else
    {
      relativeCursorPos = DomPosition.AFTER;
    }

    DomPosition cursorPosition =
      DomPositionFactory.createDomPosition(selectedNode, relativeCursorPos);

    selection.setCursorLocation(cursorPosition);

    // The cursor is placed before the selection is replaced, so both describe the same node when
    // the task commits.
    selection.set(selectedNode);
  }

  private final XmlView _view;
  /**
   * Controls every sibling, child, parent and previous/next step used by both kinds of navigation.
   */
  private final TreeTraversal _traversal;
  private final Action _nextAction;
  private final Action _previousAction;
  private final Action _nextInsertionPositionAction;
  private final Action _previousInsertionPositionAction;
}
