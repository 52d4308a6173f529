/*
 * Checks that a tracking DOM wrapper reports node reads and writes to its handler, and that writes
 * still reach the parsed document. It parses "<a><b/></a>", wraps it with a handler that logs each
 * event with the wrapped node's name, walks to b, and sets an attribute on it.
 */
package oracle.bali.xml.dom.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TrackingDocumentTest
{
  @Test
  public void handlerSeesReadsAndWrites() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document real = factory.newDocumentBuilder().parse(
      new InputSource(new StringReader("<a><b/></a>")));
    // Shared with the anonymous handler, which appends entries in call order, so its toString
    // gives the bracketed log compared below.
    final List seen = new ArrayList();
    TrackingEventHandler handler = new TrackingEventHandler()
    {
      public void handleRead(Node node)
      {
        // The cast assumes every node handed to the handler is a tracking wrapper; the log uses
        // the wrapped node's name.
        seen.add("read " + ((TrackingNode)node).getRealNode().getNodeName());
      }

      public void handleWrite(Node node)
      {
        seen.add("write " + ((TrackingNode)node).getRealNode().getNodeName());
      }
    };

    Element a = new TrackingDocument(handler, real).getDocumentElement();
    Element b = (Element)a.getFirstChild();
    b.setAttribute("y", "2");

    // Going by this log, fetching the document element counts as a read of the document, asking a
    // for its first child as a read of a, and setting the attribute as one write of b.
    assertEquals("[read #document, read a, write b]", seen.toString());
    // Navigating from a wrapped node gives wrappers, not the parsed nodes.
    assertTrue(b.getParentNode() instanceof TrackingElement);
    // The attribute written through the wrapper appears on the parsed b.
    assertEquals("2", ((Element)real.getDocumentElement().getFirstChild()).getAttribute("y"));
  }
}
