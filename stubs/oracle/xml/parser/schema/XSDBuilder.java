// Stand-in for the XML parser's schema compiler of the same name (outside code that can't be
// had): hands on to Xerces' XMLSchemaLoader and reports each problem to an XMLError.
package oracle.xml.parser.schema;

import java.net.URL;

import oracle.xml.parser.v2.XMLError;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSModel;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Builds the model of an XML Schema, reporting the problems found to an error sink.
 */
public class XSDBuilder
{
  public XSDBuilder()
  {
  }

  /**
   * Sets whether to give more detailed diagnostics; the problems reported are the same.
   */
  public void setDebugMode(boolean debug)
  {
    _debug = debug;
  }

  /**
   * Sets the sink of the problems; without one they are printed to System.err.
   */
  public void setError(XMLError error)
  {
    _error = error;
  }

  /**
   * Builds the schema at the URL, with its includes and imports. Recoverable problems go to
   * the sink and do not stop the build.
   * @return the schema model (an org.apache.xerces.xs.XSModel)
   * @throws java.io.IOException if the schema cannot be read
   * @throws SAXException if the sink asks to stop, or no model could be built
   */
  public Object build(URL url) throws Exception
  {
    url.openStream().close();

    final SAXException[] stop = new SAXException[1];
    XMLSchemaLoader loader = new XMLSchemaLoader();
    loader.setParameter("error-handler", new DOMErrorHandler()
    {
      public boolean handleError(DOMError error)
      {
        DOMLocator l = error.getLocation();
        SAXParseException e = new SAXParseException(error.getMessage(), null, l.getUri(),
                                                     l.getLineNumber(), l.getColumnNumber());
        try
        {
          if (_error == null)
            System.err.println(l.getUri() + ":" + l.getLineNumber() + ":" +
                               l.getColumnNumber() + ": " + error.getMessage());
          else if (error.getSeverity() == DOMError.SEVERITY_WARNING)
            _error.warning(e);
          else if (error.getSeverity() == DOMError.SEVERITY_ERROR)
            _error.error(e);
          else
            _error.fatalError(e);
          return true;
        }
        catch (SAXException se)
        {
          stop[0] = se;
          return false;
        }
      }
    });

    XSModel model = loader.loadURI(url.toExternalForm());
    if (stop[0] != null)
      throw stop[0];
    if (model == null)
      throw new SAXException("Schema could not be built: " + url);
    return model;
  }

  private boolean _debug;
  private XMLError _error;
}
