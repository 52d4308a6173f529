/*
 * Tests ViewDocument over documents parsed by StandaloneXmlContext. One test filters the view with
 * an element-only tree walker and checks navigation, attributes, model-to-view mapping and that
 * writes are refused. Another uses no walker and checks that the doctype is placed before the
 * document element. The last commits a model change and expects the view to show it after
 * invalidateModelSubtree is called on the changed element.
 */
package oracle.bali.xml.dom.view.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.tools.StandaloneXmlContext;

import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;

public class ViewDocumentTest
{
  @Test
  public void showsTheWalkersTreeReadOnly() throws Exception
  {
    String text = "<a x='1' xmlns:p='urn:p' p:y='2'><b/><!--c-->t<d><e z='3'/></d></a>";
    XmlModel model = new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes())).getModel();
    // The read lock is held only while the document is fetched; the view is built and read
    // afterwards without it.
    model.acquireReadLock();
    Document document = model.getDocument();
    model.releaseReadLock();

    // SHOW_ELEMENT hides the comment and the text 't' under a, so a's view children are only b and
    // d, which is why the count below is 2.
    ViewDocument view = new ViewDocument(document, ((DocumentTraversal)document).createTreeWalker(
      document, NodeFilter.SHOW_ELEMENT, null, true));

    Element a = view.getDocumentElement();
    assertSame(view, a.getParentNode());
    assertEquals("1", a.getAttribute("x"));
    assertEquals("2", a.getAttributeNS("urn:p", "y"));
    // Attribute nodes fetched through the view report the view element, not the model element, as
    // their owner.
    assertSame(a, a.getAttributeNode("x").getOwnerElement());
    assertEquals(2, a.getChildNodes().getLength());
    Node d = a.getLastChild();
    assertEquals("d", d.getNodeName());
    assertEquals("b", d.getPreviousSibling().getNodeName());
    assertNull(a.getFirstChild().getPreviousSibling());

    Node e = view.modelNodeToViewNode(document.getElementsByTagName("e").item(0));
    assertSame(d, e.getParentNode());
    assertEquals("3", ((Element)e).getAttribute("z"));
    // The model children of a are b, the comment, 't' and d, so item(1) is the comment, which the
    // walker filters out and which therefore has no view node.
    assertNull(view.modelNodeToViewNode(document.getDocumentElement().getChildNodes().item(1)));
    assertSame(document.getDocumentElement(), view.viewNodeToModelNode(a));

    try
    {
      // Writing through the view must raise NO_MODIFICATION_ALLOWED_ERR, and the check after the
      // catch confirms the model attribute still reads "1".
      a.setAttribute("x", "2");
      fail();
    }
    catch (DOMException ex)
    {
      assertEquals(DOMException.NO_MODIFICATION_ALLOWED_ERR, ex.code);
    }
    assertEquals("1", document.getDocumentElement().getAttribute("x"));
  }

  @Test
  public void showsTheDoctypeBeforeTheDocumentElement() throws Exception
  {
    String text = "<!DOCTYPE a [<!ELEMENT a ANY>]><a/>";
    XmlModel model = new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes())).getModel();
    model.acquireReadLock();
    Document document = model.getDocument();
    model.releaseReadLock();

    // With a null walker the view still lists the doctype as its first child and as the document
    // element's previous sibling.
    ViewDocument view = new ViewDocument(document, null);
    assertEquals("a", ((DocumentType)view.getFirstChild()).getName());
    assertEquals("a", view.getDocumentElement().getNodeName());
    assertSame(view.getFirstChild(), view.getDocumentElement().getPreviousSibling());
  }

  @Test
  public void showsAModelChangeOnceItsSubtreeIsInvalidated() throws Exception
  {
    XmlModel model = new StandaloneXmlContext(new ByteArrayInputStream("<book><chapter/></book>".getBytes())).getModel();
    model.acquireReadLock();
    Document document = model.getDocument();
    model.releaseReadLock();
    ViewDocument view = new ViewDocument(document, ((DocumentTraversal)document).createTreeWalker(
      document, NodeFilter.SHOW_ELEMENT, null, true));
    assertEquals(1, view.getDocumentElement().getChildNodes().getLength());

    model.startTransaction("add");
    Element book = document.getDocumentElement();
    // The second chapter is appended inside a model transaction; the test invalidates book's
    // subtree before recounting and then expects 2 children.
    book.appendChild(document.createElement("chapter"));
    model.commitTransaction();
    view.invalidateModelSubtree(book);
    assertEquals(2, view.getDocumentElement().getChildNodes().getLength());
  }
}
