/*
 * Exercises the clipboard actions that StandaloneXmlContext hands out, running each against the
 * active XML code editor view and comparing the saved text afterwards. _open parses a string,
 * _activate picks and activates the view, _select replaces the selection and cursor inside a
 * transaction, and _perform asserts the action is enabled before firing it. Edits reach an
 * UndoManager registered on the context, so undo and redo can be checked against the saved text.
 * Enabled states are checked against the selection, the clipboard contents and a schema.
 */
package oracle.bali.xml.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.tools.StandaloneXmlContext;
import oracle.bali.xml.util.XmlSelectionAction;

import org.junit.Test;
import org.w3c.dom.Node;

public class ModelActionsTest
{
  @Test
  public void cutPasteDuplicateClearAndUndoThemThroughTheContext() throws Exception
  {
    StandaloneXmlContext context = _open("<a><b/><c/></a>");
    UndoManager undo = new UndoManager();
    // The listener is added before any action runs so that every edit from cut through clear is
    // recorded.
    context.addUndoableEditListener(undo);
    XmlView view = _activate(context);

    _select(view, _element(view, "b"), null);
    _perform(context, XmlContext.CUT_COMMAND);
    assertEquals("<a><c/></a>", _text(context));
    _select(view, null, DomPositionFactory.inside(_element(view, "c")));
    _perform(context, XmlContext.PASTE_COMMAND);
    String pasted = _text(context);
    // The pasted element comes back reformatted, with line breaks and indentation, while the
    // untouched markup keeps its original form.
    assertEquals("<a><c>\n    <b/>\n  </c></a>", pasted);
    _select(view, _element(view, "b"), null);
    _perform(context, XmlContext.DUPLICATE_COMMAND);
    assertEquals("<a><c>\n    <b/>\n    <b/>\n  </c></a>", _text(context));
    _select(view, _element(view, "c"), null);
    _perform(context, XmlContext.CLEAR_COMMAND);
    assertEquals("<a></a>", _text(context));

    // The first two undos reverse clear and duplicate, giving back the pasted text; the next two
    // reverse paste and cut, giving back the original; redo then reapplies only the cut.
    undo.undo();
    undo.undo();
    assertEquals(pasted, _text(context));
    undo.undo();
    undo.undo();
    assertEquals("<a><b/><c/></a>", _text(context));
    undo.redo();
    assertEquals("<a><c/></a>", _text(context));
  }

  @Test
  public void copyAndPasteBetweenTwoModels() throws Exception
  {
    StandaloneXmlContext source = _open("<a><b x='1'><i/></b></a>");
    XmlView sourceView = _activate(source);
    StandaloneXmlContext target = _open("<t/>");
    UndoManager undo = new UndoManager();
    target.addUndoableEditListener(undo);
    XmlView targetView = _activate(target);

    _select(sourceView, _element(sourceView, "b"), null);
    _perform(source, XmlContext.COPY_COMMAND);
    _select(targetView, null, DomPositionFactory.inside(_element(targetView, "t")));
    _perform(target, XmlContext.PASTE_COMMAND);

    // The copy is pasted into t with indentation and with the attribute written in double quotes,
    // while the source text is unchanged because copy does not edit its model.
    assertEquals("<t>\n  <b x=\"1\">\n    <i/>\n  </b>\n</t>", _text(target));
    assertEquals("<a><b x='1'><i/></b></a>", _text(source));
    // Only the target has the UndoManager, so a single undo removes the paste and restores "<t/>".
    undo.undo();
    assertEquals("<t/>", _text(target));
  }

  @Test
  public void enabledStatesFollowTheSelectionTheClipboardAndTheSchema() throws Exception
  {
    String schema = getClass().getResource("/oracle/bali/xml/model/page.xsd").toString();
    StandaloneXmlContext context = _open("<page xsi:noNamespaceSchemaLocation='" + schema + "'" +
      " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><body><item>1</item></body></page>");
    XmlView view = _activate(context);
    Action copy = context.getAction(XmlContext.COPY_COMMAND);
    Action paste = context.getAction(XmlContext.PASTE_COMMAND);
    // The action's model is the view made active by _activate.
    assertEquals(view, ((ModelAction)copy).getModel());
    // With nothing selected, copy starts disabled.
    assertFalse(copy.isEnabled());

    _select(view, _element(view, "item"), null);
    assertTrue(copy.isEnabled());
    _perform(context, XmlContext.COPY_COMMAND);
    _select(view, null, DomPositionFactory.inside(_element(view, "page")));
    // A cursor with no selected node leaves copy disabled again.
    assertFalse(copy.isEnabled());
    // The clipboard holds an item, and the schema rejects it inside page but accepts it inside
    // body, which the next two checks show.
    assertFalse("page may not hold an item", paste.isEnabled());
    _select(view, null, DomPositionFactory.inside(_element(view, "body")));
    assertTrue(paste.isEnabled());
  }

  @Test
  public void anActionThatNeedsNoSelectionIsEnabledWithOne() throws Exception
  {
    XmlView view = _activate(_open("<a><b/></a>"));
    _select(view, _element(view, "b"), null);
    // With b selected, an action built with a false last argument reports enabled once its model
    // is set.
    XmlSelectionAction action = new XmlSelectionAction("Any", null, null, false);
    action.setModel(view);
    assertTrue(action.isEnabled());
  }

  private static StandaloneXmlContext _open(String text) throws Exception
  {
    // Encoded as UTF-8 to match the decoding in _text.
    return new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static String _text(StandaloneXmlContext context) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // save writes the whole document, so each assertion compares the full text after an action.
    context.save(out);
    return out.toString("UTF-8");
  }

  private static XmlView _activate(XmlContext context)
  {
    XmlView view = context.getView(XmlUsage.XML_CODE_EDITOR);
    context.setActiveView(view);
    return view;
  }

  private static Node _element(XmlView view, String name)
  {
    // The lookup runs under the view's read lock, released in finally even if it throws; it
    // returns the first element with that name, or null if there is none.
    view.acquireReadLock();
    try
    {
      return view.getDocument().getElementsByTagName(name).item(0);
    }
    finally
    {
      view.releaseReadLock();
    }
  }

  private static void _select(XmlView view, Node node, DomPosition cursor) throws Exception
  {
    // The selection change is wrapped in a transaction; clearing first keeps an earlier selection
    // from lingering, and the cursor is set on every call, to null when none is given.
    view.startTransaction("select");
    view.getSelection().clear();
    if (node != null)
      view.getSelection().set(node);
    view.getSelection().setCursorLocation(cursor);
    view.commitTransaction();
  }

  private static void _perform(XmlContext context, String command)
  {
    Action action = context.getAction(command);
    // The command string is the failure message, so a disabled action fails the test naming that
    // command.
    assertTrue(command, action.isEnabled());
    // The event's source is the context and its command is the one looked up.
    action.actionPerformed(new ActionEvent(context, ActionEvent.ACTION_PERFORMED, command));
  }
}
