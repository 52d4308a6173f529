/*
 * Checks position and traversal helpers on documents parsed by a namespace-aware JAXP builder:
 * DomRange ordering of its ends, listing of covered nodes and comparison with positions, NodeRef
 * finding the matching node in a second parse of the same text, and a FilteredTreeTraversal whose
 * filter skips one element, lifting its children, and rejects another together with its subtree.
 */
package oracle.bali.xml.dom.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.FilteredTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeFilter;
import org.xml.sax.InputSource;

public class DomRangeTest
{
  private static final TreeTraversal _TT = DocumentTreeTraversal.INSTANCE;

  private static Document _parse(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  @Test
  public void positionsOrderInDocumentOrder() throws Exception
  {
    Element a = _parse("<a><b>hello</b><c/><d/></a>").getDocumentElement();
    Element b = (Element)a.getFirstChild();
    Node c = b.getNextSibling();
    Node d = c.getNextSibling();
    Text hello = (Text)b.getFirstChild();

    // The ends are given in reverse, and the range puts them in document order, so it starts
    // inside hello.
    DomRange range = DomRange.create(DomPositionFactory.after(d),
                                     DomPositionFactory.createTextPosition(hello, 2), _TT);
    assertSame(hello, range.getStart().getTargetNode());
    // hello is only partly covered, from offset 2, so it is listed in range but not entirely in
    // range.
    assertEquals(Arrays.asList(new Node[] { hello, c, d }), range.getNodesInRange(_TT));
    assertEquals(Arrays.asList(new Node[] { c, d }), range.getNodesEntirelyInRange(_TT));
    // inside(a) falls within the range and compares as 0; before(b) comes ahead of the start and
    // compares as negative.
    assertEquals(0, range.compareTo(_TT, DomPositionFactory.inside(a), true));
    assertTrue(range.compareTo(_TT, DomPositionFactory.before(b), true) < 0);

    // After c and before d name the same point, so the range is empty.
    assertTrue(DomRange.create(DomPositionFactory.after(c), DomPositionFactory.before(d), _TT)
               .isEmptyRange());
    // Offset 5 is the end of the five-letter text, and the test expects inside(b) to name that
    // same point.
    assertTrue(DomRange.create(DomPositionFactory.createTextPosition(hello, 5),
                               DomPositionFactory.inside(b), _TT).isEmptyRange());
  }

  @Test
  public void nodeRefFindsTheNodeInAnotherDocument() throws Exception
  {
    String xml = "<a><b/><c k='v'/></a>";
    Element c = (Element)_parse(xml).getDocumentElement().getLastChild();
    Document other = _parse(xml);
    NodeRef ref = NodeRefFactory.getNodeRef(c);
    NodeRef attrRef = NodeRefFactory.getNodeRef(c.getAttributeNode("k"));
    assertSame(other.getDocumentElement().getLastChild(), ref.getCorrespondingNode(other));
    assertEquals("v", attrRef.getCorrespondingNode(other).getNodeValue());
    // Once c is removed from the other document, the reference finds no node at all rather than
    // another one.
    other.getDocumentElement().removeChild(other.getDocumentElement().getLastChild());
    assertNull(ref.getCorrespondingNode(other));
  }

  @Test
  public void filterSkipsOrHidesSubtrees() throws Exception
  {
    Element a = _parse("<a><skip><x/></skip><hide><y/></hide><z/></a>").getDocumentElement();
    TreeTraversal filtered = new FilteredTreeTraversal()
    {
      protected short acceptNode(Node node)
      {
        if ("skip".equals(node.getNodeName()))
          return NodeFilter.FILTER_SKIP;
        if ("hide".equals(node.getNodeName()))
          return NodeFilter.FILTER_REJECT;
        return NodeFilter.FILTER_ACCEPT;
      }
    };
    // Skipping lifts x up to be a's first child, rejecting drops hide together with y, so z
    // follows x and is a's last child.
    Node x = filtered.getFirstChild(a);
    assertEquals("x", x.getNodeName());
    assertSame(a, filtered.getParentNode(x));
    assertEquals("z", filtered.getNextSibling(x).getNodeName());
    assertSame(x, filtered.getPreviousSibling(filtered.getLastChild(a)));
  }
}
