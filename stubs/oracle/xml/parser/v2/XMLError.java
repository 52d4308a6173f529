// Stand-in for the XML parser's error sink of the same name (outside code that can't be had):
// a SAX ErrorHandler that subclasses extend to record the problems reported to it.
package oracle.xml.parser.v2;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Receives the problems found while parsing. This base class ignores them and never throws,
 * so parsing goes on after a recoverable error.
 */
public class XMLError implements ErrorHandler
{
  public XMLError()
  {
  }

  public void warning(SAXParseException e) throws SAXException
  {
  }

  public void error(SAXParseException e) throws SAXException
  {
  }

  public void fatalError(SAXParseException e) throws SAXException
  {
  }
}
