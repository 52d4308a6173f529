/*
 * A read-only Text view on a model text node, and the base of ViewCDATASection: the data, the
 * length and substrings are read from the proxied node on each call. Every method that would
 * change the text throws the no-modification exception and leaves the model as it is.
 */
package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A read-only Text view on a model Text node.
 */
public class ViewText extends ViewNode implements Text
{
  ViewText(Node proxiedNode)
  {
    super(proxiedNode);
  }

  public String getData() throws DOMException
  {
    return _getProxiedData().getData();
  }

  public void setData(String data) throws DOMException
  {
    throw getNoModificationException();
  }

  public int getLength()
  {
    return _getProxiedData().getLength();
  }

  public String substringData(int offset, int count) throws DOMException
  {
    return _getProxiedData().substringData(offset, count);
  }

  public void appendData(String arg) throws DOMException
  {
    throw getNoModificationException();
  }

  public void insertData(int offset, String arg) throws DOMException
  {
    throw getNoModificationException();
  }

  public void deleteData(int offset, int count) throws DOMException
  {
    throw getNoModificationException();
  }

  public void replaceData(int offset, int count, String arg) throws DOMException
  {
    throw getNoModificationException();
  }

  /**
   * splitText would shorten this node and add a new sibling, so it is refused like the other
   * mutators.
   */
  public Text splitText(int offset) throws DOMException
  {
    throw getNoModificationException();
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

  public Text replaceWholeText(String content) throws DOMException
  {
    __nyi();
    return null;
  }

  /**
   * The cast is to CharacterData rather than Text, so this one accessor serves both text and CDATA
   * nodes; a proxied node of any other kind throws a ClassCastException.
   */
  private CharacterData _getProxiedData()
  {
    return (CharacterData)getProxiedNode();
  }
}
