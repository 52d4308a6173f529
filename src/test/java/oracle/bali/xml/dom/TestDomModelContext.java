package oracle.bali.xml.dom;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The smallest context a DomModel runs in: English messages, keys as strings, nodes mapped to
 * themselves.
 */
public class TestDomModelContext extends DomModelContext
{
  public Locale getLocale()
  {
    return Locale.ENGLISH;
  }

  public String getTranslatedString(String key)
  {
    return key;
  }

  public Node remapNode(Document target, Node node)
  {
    return node;
  }

  protected void flushPendingEvents()
  {
  }
}
