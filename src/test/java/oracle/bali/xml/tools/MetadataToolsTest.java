/*
 * Tests two command-line metadata tools. Each test writes metadata XML into a JUnit temporary
 * folder, runs the tool's main on a path, and compares the rewritten file with an exact expected
 * string. Each expected string shows that the leading comment survives and that content the tool
 * does not target stays as written.
 */
package oracle.bali.xml.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataToolsTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Namespace declaration shared by the inputs and the expected outputs, so the md prefix binds
   * the same way on both sides of each comparison.
   */
  private static final String _MD = "xmlns:md='http://xmlns.oracle.com/bali/xml/metadata'";

  private File _file(File dir, String name, String text) throws IOException
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String _read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void upgraderRenamesTheKeysOfEveryFileInAFolder() throws Exception
  {
    // The file sits in a subfolder while main receives the root folder, so the test shows the
    // upgrader descends into subfolders to find files.
    File sub = folder.newFolder("sub");
    File file = _file(sub, "a.xml",
      "<!-- kept -->\n<md:grammarMetadata " + _MD + ">\n" +
      "  <md:elementMetadata elementName='a'>\n" +
      "    <md:displayNameKey> A_KEY </md:displayNameKey>\n" +
      "    <x:groupKey xmlns:x='urn:x'>G</x:groupKey>\n" +
      "  </md:elementMetadata>\n" +
      "</md:grammarMetadata>\n");

    MetadataUpgrader.main(new String[] { folder.getRoot().getPath() });

    // Expected result: md:displayNameKey becomes md:shortDisplayName, and its key, with the
    // surrounding spaces trimmed from " A_KEY ", is wrapped in a getTranslatedString expression on
    // its own indented line. The x:groupKey element is in another namespace and stays untouched,
    // even though its local name ends in Key.
    assertEquals(
      "<!-- kept -->\n<md:grammarMetadata " + _MD + ">\n" +
      "  <md:elementMetadata elementName='a'>\n" +
      "    <md:shortDisplayName>\n" +
      "      ${md:getTranslatedString(\"A_KEY\")}\n" +
      "    </md:shortDisplayName>\n" +
      "    <x:groupKey xmlns:x='urn:x'>G</x:groupKey>\n" +
      "  </md:elementMetadata>\n" +
      "</md:grammarMetadata>\n", _read(file));
  }

  @Test
  public void cleanupRemovesEmptyMetadataElements() throws Exception
  {
    // The input has element a with only whitespace inside, element b with a real md:hidden value
    // plus an attributeMetadata holding a single space, and element c holding only an empty-tag
    // attributeMetadata.
    File file = _file(folder.getRoot(), "m.xml",
      "<!-- kept -->\n<md:grammarMetadata " + _MD + ">\n" +
      "  <md:elementMetadata elementName='a'>\n  </md:elementMetadata>\n" +
      "  <md:elementMetadata elementName='b'>\n" +
      "    <md:hidden>true</md:hidden>\n" +
      "    <md:attributeMetadata attributeName='x'> </md:attributeMetadata>\n" +
      "  </md:elementMetadata>\n" +
      "  <md:elementMetadata elementName='c'><md:attributeMetadata attributeName='y'/>" +
      "</md:elementMetadata>\n" +
      "</md:grammarMetadata>\n");

    StandaloneMetadataCleanupTool.main(new String[] { file.getPath() });

    // Expected output drops a and c entirely, because neither has any content once blank attribute
    // entries are ignored. Element b is kept because md:hidden has content, but its blank
    // attributeMetadata is removed.
    assertEquals(
      "<!-- kept -->\n<md:grammarMetadata " + _MD + ">\n" +
      "  <md:elementMetadata elementName='b'>\n" +
      "    <md:hidden>true</md:hidden>\n" +
      "  </md:elementMetadata>\n" +
      "</md:grammarMetadata>\n", _read(file));
  }
}
