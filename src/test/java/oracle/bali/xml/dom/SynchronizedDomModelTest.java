/*
 * Checks that a SynchronizedDomModel over another DomModel shows an attribute changed through the
 * peer with its prefix kept.
 */
package oracle.bali.xml.dom;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import oracle.bali.xml.tools.StandaloneXmlContext;

import org.junit.Test;

public class SynchronizedDomModelTest
{
  @Test
  public void prefixedAttributeKeepsItsPrefix() throws Exception
  {
    StandaloneXmlContext context =
      new StandaloneXmlContext(new ByteArrayInputStream("<a xmlns:p='urn:p' p:k='v'/>".getBytes()));
    DomModel peer = context.getModel().getDomModel();
    SynchronizedDomModel model = new SynchronizedDomModel(peer);
    model.acquireWriteLock();
    try
    {
      // Fetching the document first means the wrapper has already handed one out before the peer
      // changes.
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
