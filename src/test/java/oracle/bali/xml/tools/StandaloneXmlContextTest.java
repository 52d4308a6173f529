/*
 * Exercises StandaloneXmlContext and its XmlModel transactions. A context is opened from a stream
 * or a file URL, edited between startTransaction and a commit or rollback, and its text is read
 * back by saving into a byte buffer. The tests check that rollback restores both the text and the
 * DOM, that a validating commit refuses content forbidden by a schema or a DTD, and that
 * updateFile and save write to a file whose folder name contains a space.
 */
package oracle.bali.xml.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.bali.xml.model.XmlInvalidOnCommitException;
import oracle.bali.xml.model.XmlModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StandaloneXmlContextTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Opens a context from in-memory UTF-8 bytes, so there is no file location to resolve relative
   * references against.
   */
  private static StandaloneXmlContext _open(String text) throws IOException
  {
    return new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Reads the context's current text by saving it into a buffer and decoding it as UTF-8. The
   * tests compare this text before and after edits.
   */
  private static String _text(StandaloneXmlContext context) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    context.save(out);
    return out.toString("UTF-8");
  }

  private File _file(String name, String text) throws IOException
  {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void rollbackLeavesTextAndDom() throws Exception
  {
    String original = "<a><b/></a>";
    StandaloneXmlContext context = _open(original);
    XmlModel model = context.getModel();
    model.startTransaction("edit");
    Document doc = model.getDocument();
    doc.getDocumentElement().appendChild(doc.createElement("c"));
    model.rollbackTransaction();

    // After rollback, the saved text must equal the original string exactly, and the DOM must
    // again hold only the single child b.
    assertEquals(original, _text(context));
    // The DOM is inspected under the model's read lock, which the finally block always releases.
    model.acquireReadLock();
    try
    {
      assertEquals(1, model.getDocument().getDocumentElement().getChildNodes().getLength());
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  @Test
  public void invalidCommitIsRefused() throws Exception
  {
    // Both the schema (in namespace urn:t) and the DTD allow the root to hold any number of item
    // elements and nothing else.
    _file("s.xsd",
          "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'" +
          " elementFormDefault='qualified'><xs:element name='root'><xs:complexType>" +
          "<xs:sequence><xs:element name='item' maxOccurs='unbounded'/></xs:sequence>" +
          "</xs:complexType></xs:element></xs:schema>");
    _file("d.dtd", "<!ELEMENT root (item*)><!ELEMENT item (#PCDATA)>");
    File schemaDoc = _file("s.xml", "<root xmlns='urn:t' xsi:schemaLocation='urn:t s.xsd'" +
                           " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><item/></root>");
    File dtdDoc = _file("d.xml", "<!DOCTYPE root SYSTEM 'd.dtd'><root><item/></root>");

    for (File file : new File[] { schemaDoc, dtdDoc })
    {
      // The context is opened by file URL so that the relative schemaLocation s.xsd and the SYSTEM
      // id d.dtd resolve inside the temporary folder.
      StandaloneXmlContext context = new StandaloneXmlContext(file.toURI().toURL());
      String original = _text(context);
      XmlModel model = context.getModel();
      model.startTransaction("edit");
      Element root = model.getDocument().getDocumentElement();
      // The new element takes the root's namespace, which is urn:t for the schema document and
      // none for the DTD document, so in both cases it is rejected by the grammar.
      root.appendChild(model.getDocument().createElementNS(root.getNamespaceURI(), "bogus"));
      try
      {
        // commitTransaction(true) validates before committing and must throw; the message has to
        // name the offending element.
        model.commitTransaction(true);
        fail("committed an invalid " + file.getName());
      }
      catch (XmlInvalidOnCommitException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains("'bogus' is not allowed"));
      }
      // After the refused commit, the edit is rolled back, and the saved text must match the text
      // read before the edit.
      model.rollbackTransaction();
      assertEquals(original, _text(context));
    }
  }

  @Test
  public void updateFileAndSaveWriteTheFileInAFolderWithASpace() throws Exception
  {
    folder.newFolder("with space");
    File file = _file("with space/u.xml", "<!-- c -->\n<x>\n  <y/>\n</x>\n");
    // updateFile opens the path, runs the updater, and writes the result back; the updater manages
    // its own transaction.
    StandaloneXmlContext.updateFile(file.getPath(), new StandaloneXmlUpdater()
    {
      public void updateModel(XmlModel model) throws Exception
      {
        model.startTransaction("update");
        model.getDocument().getDocumentElement().setAttribute("done", "yes");
        model.commitTransaction();
      }
    });
    // Only the new attribute differs from the input; the leading comment and the indentation are
    // kept.
    assertEquals("<!-- c -->\n<x done=\"yes\">\n  <y/>\n</x>\n",
                 new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

    // The file is reopened by URL, whose path percent-encodes the space, and then saved back to
    // that same URL.
    StandaloneXmlContext context = new StandaloneXmlContext(file.toURI().toURL());
    XmlModel model = context.getModel();
    model.startTransaction("edit");
    model.getDocument().getDocumentElement().appendChild(model.getDocument().createElement("z"));
    model.commitTransaction(true);
    context.save(file.toURI().toURL());
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<z/>"));
  }
}
