package oracle.bali.xml.tools;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.swing.Action;
import javax.swing.undo.UndoManager;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Uses a StandaloneXmlContext as a host program would: opens the XML file given as argument,
 * adds a comment to its root element in a transaction, copies the first child element and
 * pastes it after itself through the context's actions, undoes the paste, and prints the text
 * after each step. The file is left unchanged.
 */
public class StandaloneXmlContextExample
{
  public static void main(String[] args) throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("usage: StandaloneXmlContextExample file.xml");
      // Exits before args[0] is read.
      System.exit(1);
    }

    StandaloneXmlContext context = new StandaloneXmlContext(new File(args[0]).toURI().toURL());
    UndoManager undoManager = new UndoManager();
    // Registered before any edit, so each committed transaction reaches the UndoManager and the
    // undo at the end has something to undo.
    context.addUndoableEditListener(undoManager);
    XmlView view = context.getView(XmlUsage.XML_CODE_EDITOR);
    context.setActiveView(view);
    _print(context, "Opened");

    view.startTransaction("add comment");
    Document document = view.getDocument();
    Element root = document.getDocumentElement();
    root.appendChild(document.createComment(" edited "));
    // Searched after the comment is appended; text and comment nodes, including the new comment,
    // are skipped until the first element.
    Node first = root.getFirstChild();
    while (first != null && first.getNodeType() != Node.ELEMENT_NODE)
      first = first.getNextSibling();
    view.commitTransaction();
    _print(context, "After the edit");

    // Checked only after the commit, so the comment edit is printed even when there is nothing to
    // copy.
    if (first == null)
    {
      System.out.println("The root element has no child element to copy.");
      return;
    }

    view.startTransaction("select");
    view.getSelection().set(first);
    view.commitTransaction();
    _perform(context, XmlContext.COPY_COMMAND);

    // The selection is cleared and only a cursor is set just after the copied element, so that
    // position is where the paste goes.
    view.startTransaction("place cursor");
    view.getSelection().clear();
    view.getSelection().setCursorLocation(DomPositionFactory.after(first));
    view.commitTransaction();
    if (!_perform(context, XmlContext.PASTE_COMMAND))
      System.out.println("Paste is not allowed there.");
    _print(context, "After copy and paste");

    // Undoes the latest undoable edit received; when the paste ran, that edit is the paste.
    undoManager.undo();
    _print(context, "After undo");
  }

  private static boolean _perform(XmlContext context, String command)
  {
    Action action = context.getAction(command);
    // A disabled action is not performed, and false tells the caller so.
    if (!action.isEnabled())
      return false;
    action.actionPerformed(new ActionEvent(context, ActionEvent.ACTION_PERFORMED, command));
    return true;
  }

  private static void _print(StandaloneXmlContext context, String step) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Saved to memory, not to the file, which is why the file stays unchanged; the bytes are
    // decoded as UTF-8.
    context.save(out);
    System.out.println(step + ":");
    System.out.println(out.toString("UTF-8"));
  }
}
