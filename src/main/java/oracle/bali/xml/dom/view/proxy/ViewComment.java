/*
 * A read-only Comment view on a model Comment: reads go to the proxied model node on each call, so
 * they show its current text. Every method that would change the text throws the no-modification
 * exception and leaves the model as it is.
 */
package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A read-only Comment view on a model Comment.
 */
public class ViewComment extends ViewNode implements Comment
{
  ViewComment(Node proxiedNode)
  {
    super(proxiedNode);
  }

  public String getData() throws DOMException
  {
    return _getProxiedComment().getData();
  }

  public void setData(String data) throws DOMException
  {
    throw getNoModificationException();
  }

  public int getLength()
  {
    return _getProxiedComment().getLength();
  }

  /**
   * Range checks on offset and count, and any DOMException they raise, come from the model
   * comment's own substringData.
   */
  public String substringData(int offset, int count) throws DOMException
  {
    return _getProxiedComment().substringData(offset, count);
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
   * The cast requires the proxied node to be a Comment; any other node type fails with a
   * ClassCastException on the first read.
   */
  private Comment _getProxiedComment()
  {
    return (Comment)getProxiedNode();
  }
}
