/*
 * Supplies DOM parsing and a DOM implementation from a JAXP DocumentBuilderFactory. The
 * constructor configures the factory once. It makes the factory namespace-aware, non-validating
 * and not XInclude-aware, and switches off external general entities, external parameter entities
 * and external DTD loading wherever the factory supports those features. Each parse or
 * DOM-implementation request then builds a fresh DocumentBuilder from that factory; SAX readers
 * are not offered.
 */
package oracle.bali.xml.share;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.bali.share.util.UnhandledException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class JAXPBaliXmlProvider implements BaliXmlProvider
 {

  /**
   * The factory passed in is changed in place, not copied, so anything else that uses the same
   * factory sees these settings.
   */
  public JAXPBaliXmlProvider(DocumentBuilderFactory factory)
  {
    super();
    _factory = factory;
    _factory.setNamespaceAware(true);
    _factory.setValidating(false);
    _setFeatureIfSupported(
      "http://xml.org/sax/features/external-general-entities", false);
    _setFeatureIfSupported(
      "http://xml.org/sax/features/external-parameter-entities", false);
    _setFeatureIfSupported(
      "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    _factory.setXIncludeAware(false);
  }

  /**
   * A ParserConfigurationException means this factory does not recognize the feature; it is
   * ignored so that construction still succeeds with parsers that lack it.
   */
  private void _setFeatureIfSupported(String feature, boolean value)
  {
    try
    {
      _factory.setFeature(feature, value);
    }
    catch(ParserConfigurationException pce)
    {
      // feature not supported by this factory
    }
  }


  public XMLReader getXMLReader()
  {
    throw new UnsupportedOperationException("sax method not implemented");
  }


  public Document parseDocument(InputSource source)
    throws IOException,
           SAXException
  {
    try
     {
      DocumentBuilder builder = _factory.newDocumentBuilder();
      return builder.parse(source);
    }
    catch(ParserConfigurationException pce)
     {
      // A failure to create a builder is rethrown as a SAXException with the original as its
      // cause, so callers handle only the declared exception types.
      SAXException saxe = new SAXException("JAXP error");
      saxe.initCause(pce);
      throw saxe;
    }
  }


  public DOMImplementation getDOMImplementation()
   {
    try
    {
      DocumentBuilder builder = _factory.newDocumentBuilder();
      return builder.getDOMImplementation();
    }
    catch(ParserConfigurationException pce)
    {
      throw new UnhandledException(pce);
    }
  }

  private final DocumentBuilderFactory _factory;
}
