/*
 * Rebuilds XML text from the SAX events its parent reader reports, while content events are still
 * passed on to this filter's own handlers. parse turns on namespace-prefixes so that xmlns
 * attributes are reported, and registers this filter as the lexical handler so that comments,
 * CDATA and the DOCTYPE reach the text too. startDocument resets the buffer and the state, so each
 * parse's text replaces the last. A start tag is left open, without its '>', until the next event
 * shows whether the element has content; an element with none is written as "/>".
 */
package oracle.bali.xml.sax;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XML filter that writes the document its parent reports as XML text, kept for
 * getXMLSource.
 */
public class StringCaptureXmlFilter extends XMLFilterImpl implements LexicalHandler
{
  /**
   * Creates a filter that starts the text with an XML declaration.
   */
  public StringCaptureXmlFilter(XMLReader parent)
  {
    this(parent, true);
  }

  /**
   * Creates a filter over the parent.
   * @param writeXmlDeclaration true to start the text with an XML declaration
   */
  public StringCaptureXmlFilter(XMLReader parent, boolean writeXmlDeclaration)
  {
    super(parent);
    _writeXmlDeclaration = writeXmlDeclaration;
  }

  /**
   * Returns the text written by the last parse.
   */
  public String getXMLSource()
  {
    return _text.toString();
  }

  /**
   * Both settings must reach the parent before super.parse. Without namespace-prefixes, xmlns
   * attributes would be missing from the attributes and so from the text. Without the lexical
   * handler, comments, CDATA markers and the DOCTYPE would be lost. A parent that rejects either
   * one throws before anything is read.
   */
  public void parse(InputSource input) throws SAXException, IOException
  {
    XMLReader parent = getParent();
    parent.setFeature(_NAMESPACE_PREFIXES_FEATURE, true);
    parent.setProperty(_LEXICAL_HANDLER_PROPERTY, this);
    super.parse(input);
  }

  public void startDocument() throws SAXException
  {
    _text.setLength(0);
    _depth = 0;
    _inCData = false;
    _startTagOpen = false;
    if (_writeXmlDeclaration)
      _text.append("<?xml version=\"1.0\"?>\n");
    super.startDocument();
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    // An element is content of any parent whose start tag is still open, so that tag gets its '>'
    // first.
    _closeStartTag();
    _text.append('<').append(qName);
    for (int i = 0; i < atts.getLength(); i++)
    {
      _text.append(' ').append(atts.getQName(i)).append("=\"");
      // Attribute values are escaped in attribute mode, so '"' becomes &quot; and '>' stays as it
      // is.
      _escape(atts.getValue(i), true);
      _text.append('"');
    }
    // Left open so that endElement can choose between "/>" and a separate end tag.
    _startTagOpen = true;
    _depth++;
    super.startElement(uri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // No content came since the start tag, so <a></a> is written as <a/>.
    if (_startTagOpen)
    {
      _text.append("/>");
      _startTagOpen = false;
    }
    else
    {
      _text.append("</").append(qName).append('>');
    }
    // _depth counts the open elements; at 0, prolog and epilog items each end their own line.
    _depth--;
    super.endElement(uri, localName, qName);
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    _closeStartTag();
    // Inside CDATA the characters are copied raw, since the markers already enclose them. For
    // example, a<b stays a<b inside CDATA and becomes a&lt;b outside it.
    if (_inCData)
      _text.append(ch, start, length);
    else
      _escape(new String(ch, start, length), false);
    super.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    _closeStartTag();
    _text.append(ch, start, length);
    super.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
    _closeStartTag();
    _text.append("<?").append(target);
    if (data != null && data.length() > 0)
      _text.append(' ').append(data);
    _text.append("?>");
    _endPrologLine();
    super.processingInstruction(target, data);
  }

  /**
   * Only the name and the external ids are written; endDTD adds nothing.
   */
  public void startDTD(String name, String publicId, String systemId)
  {
    _text.append("<!DOCTYPE ").append(name);
    // A public id gives PUBLIC "p" "s", while a system id alone gives SYSTEM "s".
    if (publicId != null)
      _text.append(" PUBLIC \"").append(publicId).append("\" \"").append(systemId).append('"');
    else if (systemId != null)
      _text.append(" SYSTEM \"").append(systemId).append('"');
    _text.append('>');
    _endPrologLine();
  }

  public void endDTD()
  {
  }

  /**
   * Entity boundaries are not marked; whatever the parent reports inside them is written in place.
   */
  public void startEntity(String name)
  {
  }

  public void endEntity(String name)
  {
  }

  public void startCDATA()
  {
    _closeStartTag();
    _text.append("<![CDATA[");
    _inCData = true;
  }

  /**
   * No _closeStartTag is needed here, because startCDATA already closed any open tag.
   */
  public void endCDATA()
  {
    _text.append("]]>");
    _inCData = false;
  }

  public void comment(char[] ch, int start, int length)
  {
    _closeStartTag();
    _text.append("<!--").append(ch, start, length).append("-->");
    _endPrologLine();
  }

  private void _closeStartTag()
  {
    if (_startTagOpen)
    {
      _text.append('>');
      _startTagOpen = false;
    }
  }

  // outside the document element, each item goes on a line of its own
  private void _endPrologLine()
  {
    if (_depth == 0)
      _text.append('\n');
  }

  /**
   * '&' and '<' are always escaped; '>' only in text, '"' only in attribute values. For example,
   * the attribute value a"b becomes a&quot;b, and the text a>b becomes a&gt;b.
   */
  private void _escape(String s, boolean inAttribute)
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':
          _text.append("&amp;");
          break;
        case '<':
          _text.append("&lt;");
          break;
        case '>':
          _text.append(inAttribute ? ">" : "&gt;");
          break;
        case '"':
          _text.append(inAttribute ? "&quot;" : "\"");
          break;
        default:
          _text.append(c);
      }
    }
  }

  private static final String _NAMESPACE_PREFIXES_FEATURE =
    "http://xml.org/sax/features/namespace-prefixes";
  private static final String _LEXICAL_HANDLER_PROPERTY =
    "http://xml.org/sax/properties/lexical-handler";

  private final boolean _writeXmlDeclaration;
  /**
   * Reused across parses; startDocument empties it.
   */
  private final StringBuffer _text = new StringBuffer();
  private int _depth;
  private boolean _inCData;
  private boolean _startTagOpen;
}
