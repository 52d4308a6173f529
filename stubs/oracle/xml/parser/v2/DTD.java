// Stand-in for the XML parser's DTD object (outside code that can't be had). An empty DTD
// given to SAXParser.setDoctype stands for "use no external DTD".
package oracle.xml.parser.v2;

/**
 * A document type definition; this stand-in holds no declarations.
 */
public class DTD
{
  public DTD()
  {
  }
}
