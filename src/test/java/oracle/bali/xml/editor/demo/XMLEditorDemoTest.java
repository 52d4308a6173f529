/*
 * Each test writes a file into a temporary folder and starts the editor program on it. It then
 * runs menu actions and edits on the Swing event thread and checks the text, the window title, the
 * enabled state of a menu item, and search results. The frame is disposed after each test. Menu
 * items are addressed by menu index and item index, so these tests depend on the menus' order.
 */
package oracle.bali.xml.editor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor program's window, driven through its menus; needs a display (Xvfb).
 */
public class XMLEditorDemoTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private XMLEditorDemo _demo;

  @Before
  public void needsDisplay()
  {
    // Failing the assumption marks the test as skipped rather than failed.
    assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void close() throws Exception
  {
    // Null when the test was skipped before the program started.
    if (_demo != null)
      SwingUtilities.invokeAndWait(() -> _demo.getMainFrame().dispose());
  }

  private File _file(String name, String text) throws Exception
  {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private void _start(final String fileName) throws Exception
  {
    // The program's window is built on the event thread, and the caller waits until it exists.
    SwingUtilities.invokeAndWait(() -> _demo = new XMLEditorDemo(fileName));
  }

  private JMenuItem _item(int menu, int item)
  {
    return _demo.getMainFrame().getJMenuBar().getMenu(menu).getItem(item);
  }

  // runs a menu item's action as if chosen while the editor has the focus
  private void _choose(final int menu, final int item) throws Exception
  {
    // Only the first listener runs, and it is called directly, so the item's enabled state is not
    // checked as a real click would check it.
    SwingUtilities.invokeAndWait(() -> _item(menu, item).getActionListeners()[0].actionPerformed(
      new ActionEvent(_demo.getEditorPane(), ActionEvent.ACTION_PERFORMED, null)));
  }

  private void _edit(final int offset, final String text) throws Exception
  {
    SwingUtilities.invokeAndWait(() ->
      {
        try
        {
          _demo.getEditorPane().getDocument().insertString(offset, text, null);
        }
        catch (Exception e)
        {
          // Lets the document's checked exception escape the lambda; invokeAndWait then rethrows
          // it wrapped in an InvocationTargetException.
          throw new RuntimeException(e);
        }
      });
  }

  private String _text()
  {
    return _demo.getEditorPane().getText();
  }

  @Test
  public void opensTheFileAndSavesWhereAsked() throws Exception
  {
    File file = _file("a.xml", "<a/>");
    // Passes a path relative to the working directory, yet the title must show the canonical path.
    _start(new File("").getAbsoluteFile().toPath().relativize(file.toPath()).toString());
    assertEquals("XML Editor - " + file.getCanonicalPath(), _demo.getMainFrame().getTitle());
    // the file choosers start from it, not from their own folder
    assertTrue(_demo.getLastFile().isAbsolute());
    assertEquals("<a/>", _text());
    // The fourth item of the first menu is disabled while the text is unchanged, enabled after an
    // edit, and disabled again after a save.
    assertFalse(_item(0, 3).isEnabled());

    // Offset 4 is the end of "<a/>", so the text becomes "<a/>\n".
    _edit(4, "\n");
    assertTrue(_item(0, 3).isEnabled());
    final File other = new File(folder.getRoot(), "b.xml");
    // Saving to another file also makes that file the one shown in the title.
    SwingUtilities.invokeAndWait(() -> _demo.saveFile(other));
    assertEquals("<a/>\n", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
    assertEquals("XML Editor - " + other.getCanonicalPath(), _demo.getMainFrame().getTitle());
    assertFalse(_item(0, 3).isEnabled());
  }

  @Test
  public void startsWithoutAFile() throws Exception
  {
    _start(null);
    assertTrue(_demo.getMainFrame().getTitle().endsWith(File.separator + "untitled.xml"));
    assertEquals("", _text());
  }

  @Test
  public void undoAndRedo() throws Exception
  {
    _start(_file("a.xml", "<a/>").getPath());
    _edit(0, "x");
    // Going by the assertions, item 0 of the second menu undoes the insert and item 1 redoes it.
    _choose(1, 0);
    assertEquals("<a/>", _text());
    _choose(1, 1);
    assertEquals("x<a/>", _text());
  }

  @Test
  public void selectAllCopyPasteAndCut() throws Exception
  {
    _start(_file("a.xml", "<a/>").getPath());
    // Going by the assertions, item 7 selects all, 4 copies, 5 pastes and 3 cuts; with the caret
    // at 4, the end of the text, the paste appends the copy.
    _choose(1, 7);
    _choose(1, 4);
    SwingUtilities.invokeAndWait(() -> _demo.getEditorPane().setCaretPosition(4));
    _choose(1, 5);
    assertEquals("<a/><a/>", _text());
    _choose(1, 7);
    _choose(1, 3);
    assertEquals("", _text());
  }

  @Test
  public void findAgainGoesToTheNextWholeWordAndWraps() throws Exception
  {
    // In "<b><bb/><B/><b/></b>", a case-sensitive whole-word "b" matches at 1, 13 and 18, skipping
    // bb at 4 and B at 9; the fourth search wraps back to 1.
    _start(_file("a.xml", "<b><bb/><B/><b/></b>").getPath());
    // The search settings are static fields, so they stay set for later tests in the same JVM.
    XMLDemoActions.searchText = "b";
    XMLDemoActions.matchCase = true;
    XMLDemoActions.wholeWordOnly = true;
    int[] starts = new int[4];
    for (int i = 0; i < starts.length; i++)
    {
      _choose(2, 1);
      starts[i] = _demo.getEditorPane().getSelectionStart();
    }
    assertEquals("[1, 13, 18, 1]", java.util.Arrays.toString(starts));
    assertEquals("b", _demo.getEditorPane().getSelectedText());
  }
}
