// Stand-in for the XML parser's parse exception (outside code that can't be had): a SAX parse
// exception.
package oracle.xml.parser.v2;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * A problem found while parsing, with its place in the document.
 */
public class XMLParseException extends SAXParseException
{
  public XMLParseException(String message, Locator locator)
  {
    super(message, locator);
  }
}
