/*
 * Runs the example program's main on a small list file while System.out is redirected into a
 * buffer. The printed output is split into headed steps, and each step is checked in turn. Finally
 * the test checks that the file on disk still holds its first text, so the example's edits stay in
 * memory.
 */
package oracle.bali.xml.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandaloneXmlContextExampleTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void editsCopiesPastesAndUndoesTheFile() throws Exception
  {
    File file = folder.newFile("list.xml");
    String text = "<list>\n  <item>one</item>\n  <item>two</item>\n</list>\n";
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // The redirect is undone in the finally block, so an exception from main cannot leave later
    // output going into this buffer.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      StandaloneXmlContextExample.main(new String[] { file.getPath() });
    }
    finally
    {
      System.setOut(stdout);
    }

    // The lookahead splits before each line that is a capitalized heading ending in a colon, such
    // as "After undo:", and keeps the heading at the start of its piece. Exactly four pieces are
    // expected.
    String[] steps = out.toString("UTF-8").split("\n(?=[A-Z][a-z ]+:\n)");
    assertEquals(4, steps.length);
    String edited = "<list>\n  <item>one</item>\n  <item>two</item>\n  <!-- edited -->\n</list>\n";
    assertEquals("After the edit:\n" + edited, steps[1]);
    // The paste step is matched loosely, because the whitespace around and inside the pasted copy
    // of the first item may vary.
    assertTrue(steps[2], steps[2].matches("(?s).*<item>one</item>\\s*<item>\\s*one\\s*</item>\\s*<item>two.*"));
    // After undo, the text must equal the edited text exactly, with one extra trailing newline.
    assertEquals("After undo:\n" + edited + "\n", steps[3]);
    assertEquals(text, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }
}
