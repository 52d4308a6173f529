package oracle.bali.xml.dom;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import oracle.bali.xml.dom.buffer.BufferDomModel;
import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.xml.parser.v2.XMLDOMImplementation;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SynchronizedDomModelTest
{
  @Test
  public void prefixedAttributeKeepsItsPrefix() throws Exception
  {
    TextBuffer buffer = TextBufferFactory.createTextBuffer();
    buffer.read(new StringReader("<a xmlns:p='urn:p' p:k='v'/>"));
    DomModelContext context = new TestDomModelContext()
    {
      public Node remapNode(Document target, Node node)
      {
        return NodeRefFactory.getNodeRef(node).getCorrespondingNode(target);
      }
    };
    BufferDomModel peer = new BufferDomModel(context, buffer, new XMLDOMImplementation(),
                                             new DefaultParserConfiguration());
    SynchronizedDomModel model = new SynchronizedDomModel(peer);
    model.acquireWriteLock();
    try
    {
      model.getDocument();
      peer.startTransaction("edit");
      peer.getDocument().getDocumentElement().setAttributeNS("urn:p", "p:k", "w");
      peer.commitTransaction();
      assertEquals("p:k",
                   model.getDocument().getDocumentElement().getAttributeNodeNS("urn:p", "k")
                   .getName());
    }
    finally
    {
      model.releaseWriteLock();
    }
  }
}
