// Stand-in for the XML parser's SAX parser (outside code that can't be had). It hands on to
// the JDK's SAX parser (javax.xml.parsers, namespace aware).
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.StringReader;

import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses a document and reports its problems to an error handler.
 */
public class SAXParser
{
  public SAXParser()
  {
  }

  /**
   * Sets the locale of the messages.
   */
  public void setLocale(Locale locale) throws SAXException
  {
    _locale = locale;
  }

  /**
   * Sets the DTD to use; the external DTD of the document is then not read.
   */
  public void setDoctype(DTD dtd)
  {
    _dtd = dtd;
  }

  /**
   * Sets the validation mode; 0 is not validating, any other value validates against the DTD.
   */
  public void setValidationMode(int mode)
  {
    _validationMode = mode;
  }

  /**
   * Sets the handler told of the problems found.
   */
  public void setErrorHandler(ErrorHandler handler)
  {
    _errorHandler = handler;
  }

  /**
   * Parses the document. A fatal error reaches the error handler and is then thrown.
   */
  public void parse(InputSource source) throws IOException, SAXException
  {
    XMLReader reader;
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(_validationMode != 0);
      reader = factory.newSAXParser().getXMLReader();
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }

    if (_locale != null)
    {
      try
      {
        reader.setProperty(_LOCALE_PROPERTY, _locale);
      }
      catch (SAXException e)
      {
        // the parser has no message locale setting: its own default is used
      }
    }

    if (_dtd != null)
    {
      try
      {
        reader.setFeature(_LOAD_EXTERNAL_DTD_FEATURE, false);
      }
      catch (SAXException e)
      {
        // the resolver below keeps the external DTD out
      }
      reader.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
    }

    if (_errorHandler != null)
      reader.setErrorHandler(_errorHandler);
    reader.parse(source);
  }

  private static final String _LOCALE_PROPERTY =
    "http://apache.org/xml/properties/locale";
  private static final String _LOAD_EXTERNAL_DTD_FEATURE =
    "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  private Locale _locale;
  private DTD _dtd;
  private int _validationMode;
  private ErrorHandler _errorHandler;
}
