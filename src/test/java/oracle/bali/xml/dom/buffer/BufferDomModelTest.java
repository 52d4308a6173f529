/*
 * Exercises BufferDomModel, which keeps a DOM and a text buffer in step: parsing text into nodes,
 * writing transactions back as text with undo and redo, reparsing after direct buffer edits,
 * nested locks, parse problems, offset and node mapping, prolog edits, reformatting, encoding
 * detection, replaying edits as Java source and swapping buffers. Each test opens a fresh model
 * with _open and checks exact text through _text or nodes through _document.
 */
package oracle.bali.xml.dom.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;

import java.util.List;

import javax.swing.undo.UndoManager;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomParseProblem;
import oracle.bali.xml.dom.MakeTestCaseUndoableEditListener;
import oracle.bali.xml.dom.XmlDeclarationInfo;
import oracle.bali.xml.dom.buffer.util.EncodingUtils;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.tools.StandaloneXmlContext;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class BufferDomModelTest
{
  private StandaloneXmlContext _context;
  private TextBuffer _buffer;
  private BufferDomModel _model;

  /**
   * The tests later edit _buffer directly, so it must be the very buffer the model reads.
   */
  private void _open(String text) throws Exception
  {
    _context = new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes("UTF-8")));
    _model = (BufferDomModel)_context.getModel().getDomModel();
    _buffer = _model.getTextBuffer();
  }

  private String _text()
  {
    return _buffer.getString(0, _buffer.getLength());
  }

  /**
   * Each call passes through the read lock, the point at which a direct buffer edit is expected to
   * show up in the DOM.
   */
  private Document _document()
  {
    _model.acquireReadLock();
    try
    {
      return _model.getDocument();
    }
    finally
    {
      _model.releaseReadLock();
    }
  }

  @Test
  public void textBecomesTheDom() throws Exception
  {
    _open("<?xml version=\"1.0\"?>\n<a x='1'><b/>t</a>");
    Element a = _document().getDocumentElement();
    assertEquals("a", a.getTagName());
    assertEquals("1", a.getAttribute("x"));
    assertEquals("b", a.getFirstChild().getNodeName());
    assertEquals("t", a.getLastChild().getNodeValue());
  }

  @Test
  public void transactionIsWrittenIntoTheTextAndUndone() throws Exception
  {
    // The indentation is there so the written-back text can be compared exactly: the new attribute
    // gets double quotes while x keeps single ones, and <c/> is indented like b.
    String original = "<a x='1'>\n  <b/>\n  t\n</a>\n";
    _open(original);
    UndoManager undo = new UndoManager();
    _context.addUndoableEditListener(undo);

    XmlModel model = _context.getModel();
    model.startTransaction("edit");
    Document doc = model.getDocument();
    Element a = doc.getDocumentElement();
    a.setAttributeNS(null, "y", "2");
    a.appendChild(doc.createElementNS(null, "c"));
    ((Text)a.getLastChild().getPreviousSibling()).setData("u");
    model.commitTransaction();
    String edited = "<a x='1' y=\"2\">\n  <b/>\n  u\n  <c/>\n</a>\n";
    assertEquals(edited, _text());

    // One undo reverts the whole transaction, both in the text and in the DOM.
    undo.undo();
    assertEquals(original, _text());
    assertEquals("", _document().getDocumentElement().getAttribute("y"));
    undo.redo();
    assertEquals(edited, _text());
    // The element is fetched again so the checks read the document the model holds after redo.
    a = _document().getDocumentElement();
    assertEquals("2", a.getAttribute("y"));
    assertEquals("c", a.getLastChild().getNodeName());
  }

  @Test
  public void textEditShowsAtTheNextLock() throws Exception
  {
    _open("<a><b/></a>");
    Document before = _document();
    // Offset 3 is right after "<a>", so <c/> becomes a's first child, ahead of b.
    _buffer.insert(3, "<c/>".toCharArray());
    Document after = _document();
    // A direct text edit must yield a new Document rather than an updated one.
    assertNotSame(before, after);
    assertEquals("c", after.getDocumentElement().getFirstChild().getNodeName());
  }

  @Test
  public void writeLockUnderReadLockDoesNotDeadlock() throws Exception
  {
    _open("<a/>");
    _model.acquireReadLock();
    try
    {
      // Taking the write lock while this thread holds the read lock must return rather than block.
      _model.acquireWriteLock();
      _model.releaseWriteLock();
    }
    finally
    {
      _model.releaseReadLock();
    }
  }

  @Test
  public void malformedTextReportsWhereItFails() throws Exception
  {
    _open("<a>\n  <b>\n</a>\n");
    _model.acquireReadLock();
    try
    {
      List problems = _model.getCurrentDomParseProblems();
      assertEquals(1, problems.size());
      DomParseProblem problem = (DomParseProblem)problems.get(0);
      assertEquals(3, problem.getSeverity());
      assertEquals(3, problem.getLineNumber());
      assertTrue(problem.getColumnNumber() > 0);
    }
    finally
    {
      _model.releaseReadLock();
    }
  }

  @Test
  public void offsetsAndNodesMapBothWays() throws Exception
  {
    _open("<a x='1'><b>hello</b><c/></a>");
    _model.acquireReadLock();
    try
    {
      Element a = _model.getDocument().getDocumentElement();
      Element b = (Element)a.getFirstChild();
      int[] offsets = new int[2];
      // offsets receives the start and the end past the last character; here b runs from 9 to 21,
      // since "<a x='1'>" is 9 characters and "<b>hello</b>" 12.
      _model.getTextOffsets(b, offsets);
      assertEquals("<b>hello</b>", _buffer.getString(offsets[0], offsets[1] - offsets[0]));
      // Offset 13 is the 'e' of hello, which lies inside the text node.
      assertSame(b.getFirstChild(), _model.getNodeAtOffset(13));
      // Offset 21 ends b and begins <c/>, so before c and after b are the same offset.
      assertEquals(21, _model.getTextOffset(DomPositionFactory.before(b.getNextSibling())));
      assertEquals(DomPositionFactory.after(b), _model.getDomPosition(21, true));

      // Offset 6 is the '1' inside x='1', so the position names attribute x at offset 0 of its
      // value.
      DomPosition inAttr = _model.getDomPosition(6, true);
      assertSame(a, inAttr.getTargetNode());
      assertEquals("x", inAttr.getAttributeQName().getName());
      assertEquals(0, inAttr.getTextOffset());

      // The fragment is parsed in the context of b and keeps both the element and the trailing
      // text.
      DocumentFragment fragment = _model.parseFragment(b, "<d y='2'/>tail").getDocumentFragment();
      assertEquals("d", fragment.getFirstChild().getNodeName());
      assertEquals("tail", fragment.getLastChild().getNodeValue());
    }
    finally
    {
      _model.releaseReadLock();
    }
  }

  @Test
  public void prologIsSetAndRemoved() throws Exception
  {
    _open("<a/>");
    // A null public id gives a SYSTEM doctype; the expected text puts the declaration and the
    // doctype on their own lines ahead of <a/>.
    _model.setDocType("a", null, "a.dtd");
    _model.setXmlDeclarationInfo(new XmlDeclarationInfo(XmlDeclarationInfo.VERSION_1_0, "UTF-8",
                                                        null));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE a SYSTEM \"a.dtd\">\n<a/>",
                 _text());
    assertEquals("a.dtd", _document().getDoctype().getSystemId());

    // Removing both parts brings back exactly the original text.
    _model.removeDocType();
    _model.setXmlDeclarationInfo(null);
    assertEquals("<a/>", _text());
    assertNull(_document().getDoctype());
  }

  @Test
  public void reformatIndentsTheSubtree() throws Exception
  {
    _open("<a><b><c/><d>t</d></b></a>");
    Node b = _document().getDocumentElement().getFirstChild();
    _model.reformatSubtree("format", b);
    // The expected text shows two spaces per level, with the text-only d kept on one line.
    assertEquals("<a>\n  <b>\n    <c/>\n    <d>t</d>\n  </b>\n</a>", _text());
  }

  @Test
  public void encodingIsFoundFromBytesOrDeclaration() throws Exception
  {
    String xml = "<?xml version='1.0' encoding='ISO-8859-1'?><a/>";
    // The bytes are UTF-16LE, so the detected class comes from the bytes, while the declared
    // ISO-8859-1 is read from the declaration text.
    byte[] bytes = xml.getBytes("UTF-16LE");
    assertEquals("UTF-16LE", EncodingUtils.getEncodingClass(bytes, bytes.length));
    ReadTextBuffer text = TextBufferFactory.createReadTextBuffer(xml);
    assertEquals("ISO-8859-1",
                 EncodingUtils.getAttributeValue(text,
                                                 EncodingUtils.getEncodingAttributeLocator(text)));
  }

  @Test
  public void editsAreReplayedAsJava() throws Exception
  {
    _open("<a><b/></a>");
    MakeTestCaseUndoableEditListener maker = new MakeTestCaseUndoableEditListener();
    _model.addUndoableEditListener(maker);
    _model.acquireWriteLock();
    try
    {
      _model.startTransaction("t");
      Element a = _model.getDocument().getDocumentElement();
      // The value holds quotes, a backslash and a newline, so the generated Java must escape each
      // as a string literal, as the expected output shows.
      a.setAttributeNS(null, "k", "say \"hi\" from C:\\temp\n");
      a.removeChild(a.getFirstChild());
      _model.commitTransaction();
    }
    finally
    {
      _model.releaseWriteLock();
    }
    String java = maker.getOutput().toString();
    // Nodes are reached by child-index paths from the document, {0} being a and {0, 0} being b,
    // and the removal refers to b's variable.
    assertTrue(java, java.contains(
      "Element node_0 = (Element) DomUtils.getNodeFromPath(doc, new int[] {0});\n" +
      "    node_0.setAttributeNS(null, \"k\", \"say \\\"hi\\\" from C:\\\\temp\\n\");"));
    assertTrue(java, java.contains(
      "Node node_1 = DomUtils.getNodeFromPath(doc, new int[] {0, 0});"));
    assertTrue(java, java.contains("node_2.removeChild(node_1);"));
  }

  @Test
  public void internalSubsetLeavesTheSystemId() throws Exception
  {
    // An internal subset holding an entity and an attribute list must not hide the system id.
    _open("<!DOCTYPE a SYSTEM \"a.dtd\" [<!ENTITY e \"x\"><!ATTLIST a k CDATA 'd'>]><a/>");
    assertEquals("a.dtd", _document().getDoctype().getSystemId());
  }

  @Test
  public void newTextBufferIsParsedAndTheOldOneUnlocked() throws Exception
  {
    _open("<a/>");
    TextBuffer other = TextBufferFactory.createTextBuffer();
    other.insert(0, "<b/>".toCharArray());
    _model.acquireWriteLock();
    try
    {
      _model.setTextBuffer(other);
    }
    finally
    {
      _model.releaseWriteLock();
    }
    // The old buffer must report lock status 0 once the model has moved to the new one.
    assertEquals(0, _buffer.getLockStatus());
    assertEquals("b", _document().getDocumentElement().getTagName());
  }
}
