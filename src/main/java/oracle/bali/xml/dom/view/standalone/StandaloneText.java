/*
 * Text node with the fixed name "#text" and the TEXT_NODE type. Its character content is passed to
 * and held by StandaloneCharacterData.
 */
package oracle.bali.xml.dom.view.standalone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A standalone Text DOM node.
 */
public class StandaloneText extends StandaloneCharacterData
  implements Text
{
  public StandaloneText(Document document, String text)
  {
    super(document, text);
  }

  public String getNodeName() throws DOMException
  {
    return "#text";
  }

  public short getNodeType()
  {
    return Node.TEXT_NODE;
  }

  public Text splitText(int i) throws DOMException
  {
    // Throws UnsupportedOperationException rather than a DOMException.
    throw new UnsupportedOperationException("DOM: splitText");
  }

  public String getWholeText()
  {
    __nyi();
    return null;
  }

  public boolean isElementContentWhitespace()
  {
    __nyi();
    return false;
  }

  public Text replaceWholeText(String string) throws DOMException
  {
    __nyi();
    return null;
  }
}
