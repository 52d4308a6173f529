/*
 * Tests ParserDomModel over a TextSynchronizer held in this class: the source serves _text through
 * a reader, and contentUpdated stores text the model writes back and bumps _changeId. One test
 * parses markup of many node kinds, edits it in a transaction and checks the serialized text; the
 * other checks that setting the synchronizer again makes getDocument reparse.
 */
package oracle.bali.xml.dom.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.share.JAXPBaliXmlProvider;
import oracle.bali.xml.tools.StandaloneXmlContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParserDomModelTest
{
  private String _text;
  /**
   * The model reads this through getChangeId; each write-back raises it by one.
   */
  private int _changeId;

  private final TextSynchronizer _source = new TextSynchronizer()
  {
    public int getChangeId()
    {
      return _changeId;
    }

    public Reader getReader()
    {
      return new StringReader(_text);
    }

    public String getSystemId()
    {
      return "file:/doc.xml";
    }

    public void contentUpdated(Reader newText, String systemId)
    {
      StringWriter out = new StringWriter();
      try
      {
        newText.transferTo(out);
      }
      catch (IOException e)
      {
        throw new IllegalStateException(e);
      }
      _text = out.toString();
      _changeId++;
    }
  };

  private ParserDomModel _createModel() throws Exception
  {
    return new ParserDomModel(new StandaloneXmlContext(new ByteArrayInputStream("<x/>".getBytes())),
                              new JAXPBaliXmlProvider(DocumentBuilderFactory.newInstance()),
                              _source, null);
  }

  @Test
  public void parsesTheStreamAndWritesChangesBack() throws Exception
  {
    _text = "<!DOCTYPE a SYSTEM 'a.dtd'><!--c--><a xmlns:p='urn:p' p:k='v'>x &amp; y" +
      "<![CDATA[<z>]]><?pi data?></a>";
    ParserDomModel model = _createModel();
    model.acquireWriteLock();
    try
    {
      Document doc = model.getDocument();
      Element a = doc.getDocumentElement();
      assertEquals("v", a.getAttributeNS("urn:p", "k"));
      assertEquals("x & y", a.getFirstChild().getNodeValue());

      model.startTransaction("edit");
      a.setAttributeNS(null, "n", "\"1\"");
      a.appendChild(doc.createElementNS("urn:p", "p:q"));
      model.commitTransaction();
    }
    finally
    {
      model.releaseWriteLock();
    }
    // The write-back adds an XML declaration, puts the doctype and comment on lines of their own,
    // keeps the entity and CDATA, and escapes the new attribute's quotes as &quot;.
    assertEquals("<?xml version=\"1.0\"?>\n<!DOCTYPE a SYSTEM \"a.dtd\">\n<!--c-->\n" +
                 "<a n=\"&quot;1&quot;\" p:k=\"v\" xmlns:p=\"urn:p\">x &amp; y" +
                 "<![CDATA[<z>]]><?pi data?><p:q/></a>", _text);
    // Although the write-back raised _changeId, the model must not ask for a reparse of its own
    // output.
    assertFalse(model.needsReparse());
  }

  @Test
  public void newTextSourceIsParsedAtTheNextGetDocument() throws Exception
  {
    _text = "<a/>";
    ParserDomModel model = _createModel();
    model.acquireWriteLock();
    try
    {
      assertEquals("a", model.getDocument().getDocumentElement().getTagName());
      _text = "<b/>";
      // Setting the same synchronizer again is enough for the next getDocument to read the new
      // text.
      model.setTextSynchronizer(_source);
      assertEquals("b", model.getDocument().getDocumentElement().getTagName());
    }
    finally
    {
      model.releaseWriteLock();
    }
  }
}
