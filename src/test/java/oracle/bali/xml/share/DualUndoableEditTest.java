/*
 * Pairs the insert and remove edits that a PlainDocument reports and checks that undoing the pair
 * empties the document and that redoing it leaves "b".
 */
package oracle.bali.xml.share;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.PlainDocument;
import javax.swing.undo.UndoableEdit;

import org.junit.Test;

public class DualUndoableEditTest
{
  @Test
  public void undoesTheSecondEditBeforeTheFirst() throws Exception
  {
    PlainDocument document = new PlainDocument();
    List<UndoableEdit> edits = new ArrayList<UndoableEdit>();
    document.addUndoableEditListener(e -> edits.add(e.getEdit()));
    document.insertString(0, "ab", null);
    // Removing one character at 0 deletes "a", so this edit depends on the insert; undoing it
    // first restores "ab" before the insert is undone.
    document.remove(0, 1);

    DualUndoableEdit pair = new DualUndoableEdit(edits.get(0), edits.get(1));
    pair.undo();
    assertEquals("", document.getText(0, document.getLength()));
    pair.redo();
    assertEquals("b", document.getText(0, document.getLength()));
  }
}
