// Stand-in for the XML parser's DOM implementation (outside code that can't be had). It hands
// on to Xerces' DOMImplementationImpl, whose documents fire the W3C mutation events and offer
// the traversal and range interfaces the DOM models use.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DOMImplementationImpl;

/**
 * A DOMImplementation making documents that fire mutation events.
 */
public class XMLDOMImplementation extends DOMImplementationImpl
{
  public XMLDOMImplementation()
  {
  }
}
