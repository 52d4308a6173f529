/*
 * Drives the navigation actions of a code-editor view over the document <a><b><i/></b><c/></a> and
 * checks where each action leaves the selection and the cursor. Before every test, open places the
 * cursor before the root inside a transaction. Reads of the view are wrapped in acquireReadLock
 * and releaseReadLock. The _run helper fires an action, then reports the first selected node's
 * name and the cursor text, which each test compares with expected strings.
 */
package oracle.bali.xml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.tools.StandaloneXmlContext;
import oracle.bali.xml.util.XmlNavigationActions;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

public class NavigationTest
{
  @Before
  public void open() throws Exception
  {
    XmlContext context = new StandaloneXmlContext(
      new ByteArrayInputStream("<a><b><i/></b><c/></a>".getBytes(StandardCharsets.UTF_8)));
    _view = context.getView(XmlUsage.XML_CODE_EDITOR);
    _view.acquireReadLock();
    Element a = _view.getDocument().getDocumentElement();
    _view.releaseReadLock();
    // The root is read under a read lock first, and the cursor is then moved inside a named
    // transaction and committed.
    _view.startTransaction("cursor");
    _view.getSelection().setCursorLocation(DomPositionFactory.before(a));
    _view.commitTransaction();
  }

  @Test
  public void nextAndPreviousNodeMoveTheSelection()
  {
    _view.acquireReadLock();
    Action next = _view.getAction(XmlContext.NEXT_NODE_COMMAND);
    Action previous = _view.getAction(XmlContext.PREV_NODE_COMMAND);
    _view.releaseReadLock();

    // Next node visits the elements in document order, a, b, i, c; after the last one it wraps
    // back to the root a, and previous from there goes back to c.
    assertEquals("a before a", _run(next, XmlContext.NEXT_NODE_COMMAND));
    assertEquals("b inside b", _run(next, XmlContext.NEXT_NODE_COMMAND));
    assertEquals("i inside i", _run(next, XmlContext.NEXT_NODE_COMMAND));
    assertEquals("c inside c", _run(next, XmlContext.NEXT_NODE_COMMAND));
    assertEquals("a inside a", _run(next, XmlContext.NEXT_NODE_COMMAND));
    assertEquals("c inside c", _run(previous, XmlContext.PREV_NODE_COMMAND));
  }

  @Test
  public void insertionPositionsGoIntoTheFirstChildAndOutToTheParent()
  {
    _view.acquireReadLock();
    XmlNavigationActions actions = new XmlNavigationActions(_view, _view.getTreeTraversal());
    _view.releaseReadLock();
    Action next = actions.getNextInsertionPositionAction();
    Action previous = actions.getPreviousInsertionPositionAction();

    // Insertion positions step into the first child (before b, before i), go inside the empty i,
    // then step out past each closing parent (after i, after b) before reaching c. Nothing is
    // selected, so each result starts with a space.
    String[] forward = { "before b", "before i", "inside i", "after i", "after b", "before c" };
    for (int i = 0; i < forward.length; i++)
      assertEquals(" " + forward[i], _run(next, XmlContext.NEXT_INSERTION_POS_COMMAND));
    assertEquals(" after b", _run(previous, XmlContext.PREV_INSERTION_POS_COMMAND));
    assertEquals(" after i", _run(previous, XmlContext.PREV_INSERTION_POS_COMMAND));
  }

  @Test
  public void rangeCoveringNoNodesIsDroppedWithTheSelection() throws Exception
  {
    _view.acquireReadLock();
    Element a = _view.getDocument().getDocumentElement();
    _view.releaseReadLock();
    _view.startTransaction("range");
    Selection selection = _view.getSelection();
    // The range starts and ends before a, so it covers no node; clearing it must leave no range
    // selection.
    selection.setRangeSelection(selection.createDomRange(DomPositionFactory.before(a),
                                                         DomPositionFactory.before(a)));
    selection.setRangeSelection(null);
    assertFalse(selection.hasRangeSelection());
    _view.commitTransaction();
  }

  // the selected node names and the cursor after the action
  private String _run(Action action, String command)
  {
    action.actionPerformed(new ActionEvent(_view, ActionEvent.ACTION_PERFORMED, command));
    _view.acquireReadLock();
    try
    {
      Selection selection = _view.getSelection();
      String selected = selection.isEmpty() ? "" : selection.getFirstSelectedNode().getNodeName();
      String cursor = selection.getCursorLocation().toString();
      // An empty selection gives an empty name. The cursor text keeps only what lies between the
      // first '[' and the last character, so a text such as P[before b] becomes "before b".
      return selected + " " + cursor.substring(cursor.indexOf('[') + 1, cursor.length() - 1);
    }
    finally
    {
      _view.releaseReadLock();
    }
  }

  /**
   * Shared by every test and rebuilt by open before each one.
   */
  private XmlView _view;
}
