package oracle.bali.xml.share;

import java.io.IOException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Provides the XML parser and DOM implementation that the framework works with.
 */
public interface BaliXmlProvider
{
  /**
   * Returns a new SAX reader.
   */
  public XMLReader getXMLReader();

  /**
   * Parses a document from an input source.
   */
  public Document parseDocument(InputSource source)
    throws IOException, SAXException;

  /**
   * Returns the DOM implementation that creates documents.
   */
  public DOMImplementation getDOMImplementation();
}
