package oracle.bali.xml.dom.view.standalone;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * A standalone node holding its own character data.
 */
public abstract class StandaloneCharacterData extends StandaloneNode
  implements CharacterData
{
  public StandaloneCharacterData(Document document, String data)
  {
    super(document);
    _data = data;
  }

  public String getNodeValue() throws DOMException
  {
    return getData();
  }

  public void setNodeValue(String nodeValue) throws DOMException
  {
    setData(nodeValue);
  }

  public String getData() throws DOMException
  {
    return _data;
  }

  public void setData(String data) throws DOMException
  {
    _data = data;
  }

  public int getLength()
  {
    return _data.length();
  }

  /**
   * Returns count characters from offset, or those up to the end.
   */
  public String substringData(int offset, int count) throws DOMException
  {
    return _data.substring(offset, _end(offset, count));
  }

  public void appendData(String arg) throws DOMException
  {
    _data = _data + arg;
  }

  public void insertData(int offset, String arg) throws DOMException
  {
    replaceData(offset, 0, arg);
  }

  public void deleteData(int offset, int count) throws DOMException
  {
    replaceData(offset, count, "");
  }

  /**
   * Replaces count characters from offset, or those up to the end, by arg.
   */
  public void replaceData(int offset, int count, String arg) throws DOMException
  {
    // insertData is count 0 and deleteData is arg "". A negative offset or one past the length
    // makes substring throw StringIndexOutOfBoundsException.
    _data = _data.substring(0, offset) + arg + _data.substring(_end(offset, count));
  }

  private int _end(int offset, int count)
  {
    // Summed as long so a huge count cannot wrap negative: offset 3 with count Integer.MAX_VALUE
    // on 10 characters ends at 10.
    return (int)Math.min((long)offset + count, _data.length());
  }

  private String _data;
}
