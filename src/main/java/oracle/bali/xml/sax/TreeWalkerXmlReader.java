/*
 * Turns the nodes a TreeWalker shows into SAX events, so a DOM tree can feed SAX consumers such as
 * a filter. parse puts the walker on its root and walks depth first by moving the walker itself:
 * _reportChildren steps to a first child, reports each sibling and steps back to the parent. The
 * walker's current node is therefore state shared by every step, and each step must leave it where
 * it found it. Each xmlns attribute becomes a prefix mapping, started before its element and ended
 * after it. Only the namespaces and namespace-prefixes features and the lexical handler property
 * are recognized.
 */
package oracle.bali.xml.sax;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.traversal.TreeWalker;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XMLReader that reports the nodes a TreeWalker shows, from its root down, as SAX events.
 * The input given to parse is ignored. Comments, CDATA sections and the document type go to
 * the lexical handler.
 */
public class TreeWalkerXmlReader implements XMLReader
{
  /**
   * Creates a reader over the walker's tree.
   */
  public TreeWalkerXmlReader(TreeWalker walker)
  {
    _walker = walker;
  }

  /**
   * Namespaces are reported as on, since URIs and local names are always filled in for elements
   * and attributes.
   */
  public boolean getFeature(String name) throws SAXNotRecognizedException
  {
    if (_NAMESPACES_FEATURE.equals(name))
      return true;
    if (_NAMESPACE_PREFIXES_FEATURE.equals(name))
      return _namespacePrefixes;
    throw new SAXNotRecognizedException(name);
  }

  /**
   * The namespaces feature can only be set true, which changes nothing. Setting it false, or
   * setting any unknown feature, throws SAXNotRecognizedException.
   */
  public void setFeature(String name, boolean value) throws SAXNotRecognizedException
  {
    if (_NAMESPACE_PREFIXES_FEATURE.equals(name))
      _namespacePrefixes = value;
    else if (!_NAMESPACES_FEATURE.equals(name) || !value)
      throw new SAXNotRecognizedException(name);
  }

  public Object getProperty(String name) throws SAXNotRecognizedException
  {
    if (_LEXICAL_HANDLER_PROPERTY.equals(name))
      return _lexicalHandler;
    throw new SAXNotRecognizedException(name);
  }

  /**
   * The value is cast to LexicalHandler, so any other type throws ClassCastException. Setting null
   * turns the lexical events off.
   */
  public void setProperty(String name, Object value) throws SAXNotRecognizedException
  {
    if (!_LEXICAL_HANDLER_PROPERTY.equals(name))
      throw new SAXNotRecognizedException(name);
    _lexicalHandler = (LexicalHandler)value;
  }

  /**
   * The entity resolver, DTD handler and error handler are only stored here and returned by their
   * getters; parse does not call them.
   */
  public void setEntityResolver(EntityResolver resolver)
  {
    _entityResolver = resolver;
  }

  public EntityResolver getEntityResolver()
  {
    return _entityResolver;
  }

  public void setDTDHandler(DTDHandler handler)
  {
    _dtdHandler = handler;
  }

  public DTDHandler getDTDHandler()
  {
    return _dtdHandler;
  }

  public void setContentHandler(ContentHandler handler)
  {
    _contentHandler = handler;
  }

  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    _errorHandler = handler;
  }

  public ErrorHandler getErrorHandler()
  {
    return _errorHandler;
  }

  /**
   * Reports the walker's tree; the input is ignored.
   */
  public void parse(InputSource input) throws SAXException
  {
    ContentHandler handler = _getContentHandler();
    Node root = _walker.getRoot();
    // Resetting to the root lets a second parse start from the top even if the walker was moved in
    // between.
    _walker.setCurrentNode(root);
    handler.startDocument();
    // A document node has no event of its own besides start and end document, so only its children
    // are reported. Any other root, such as an element, is reported itself, giving a fragment.
    if (root.getNodeType() == Node.DOCUMENT_NODE)
      _reportChildren();
    else
      _report(root);
    handler.endDocument();
  }

  /**
   * Reports the walker's tree; the system id is ignored.
   */
  public void parse(String systemId) throws SAXException
  {
    parse(new InputSource(systemId));
  }

  // reports the children of the walker's current node
  private void _reportChildren() throws SAXException
  {
    // firstChild returns null without moving when there are no children, so no parentNode is
    // needed in that case. Otherwise parentNode puts the walker back on the parent, so the
    // caller's nextSibling continues from the right node. For <a><b/><c/></a>, the walker goes a,
    // b, c, then back to a.
    if (_walker.firstChild() != null)
    {
      do
      {
        // _report must return with the walker still on this node, or nextSibling would continue
        // from the wrong place.
        _report(_walker.getCurrentNode());
      }
      while (_walker.nextSibling() != null);
      _walker.parentNode();
    }
  }

  private void _report(Node node) throws SAXException
  {
    ContentHandler handler = _getContentHandler();
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        _reportElement(node);
        break;
      case Node.TEXT_NODE:
        _characters(node.getNodeValue());
        break;
      // Without a lexical handler, CDATA text arrives as plain characters with no markers.
      case Node.CDATA_SECTION_NODE:
        if (_lexicalHandler != null)
          _lexicalHandler.startCDATA();
        _characters(node.getNodeValue());
        if (_lexicalHandler != null)
          _lexicalHandler.endCDATA();
        break;
      // Comments are dropped when there is no lexical handler.
      case Node.COMMENT_NODE:
        if (_lexicalHandler != null)
        {
          char[] chars = node.getNodeValue().toCharArray();
          _lexicalHandler.comment(chars, 0, chars.length);
        }
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        ProcessingInstruction pi = (ProcessingInstruction)node;
        handler.processingInstruction(pi.getTarget(), pi.getData());
        break;
      case Node.DOCUMENT_TYPE_NODE:
        if (_lexicalHandler != null)
        {
          DocumentType doctype = (DocumentType)node;
          _lexicalHandler.startDTD(doctype.getName(), doctype.getPublicId(),
                                   doctype.getSystemId());
          _lexicalHandler.endDTD();
        }
        break;
      // The children of an entity reference are reported in its place, as if expanded; no
      // startEntity event is sent.
      case Node.ENTITY_REFERENCE_NODE:
        _reportChildren();
        break;
      // Other node types, such as entity and notation nodes, produce no events.
      default:
        break;
    }
  }

  private void _reportElement(Node element) throws SAXException
  {
    ContentHandler handler = _getContentHandler();
    AttributesImpl attributes = new AttributesImpl();
    List prefixes = new ArrayList();
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node attr = attrs.item(i);
      String qName = attr.getNodeName();
      if (qName.equals("xmlns") || qName.startsWith("xmlns:"))
      {
        // "xmlns:foo" gives the prefix foo through substring(6), while "xmlns" (length 5) gives ""
        // for the default namespace.
        String prefix = qName.length() > 5 ? qName.substring(6) : "";
        handler.startPrefixMapping(prefix, attr.getNodeValue());
        prefixes.add(prefix);
        // With namespace-prefixes on, xmlns attributes are also listed as attributes, with an
        // empty URI and local name.
        if (_namespacePrefixes)
          attributes.addAttribute("", "", qName, "CDATA", attr.getNodeValue());
      }
      else
      {
        attributes.addAttribute(_uri(attr), DomUtils.getLocalName(attr), qName, "CDATA",
                                attr.getNodeValue());
      }
    }

    String local = DomUtils.getLocalName(element);
    // Every prefix mapping of this element has already been started, as SAX requires before
    // startElement.
    handler.startElement(_uri(element), local, element.getNodeName(), attributes);
    _reportChildren();
    handler.endElement(_uri(element), local, element.getNodeName());
    // Mappings end after endElement, in the order they were started.
    for (int i = 0; i < prefixes.size(); i++)
      handler.endPrefixMapping((String)prefixes.get(i));
  }

  private void _characters(String text) throws SAXException
  {
    char[] chars = text.toCharArray();
    // The text of the whole node is sent in a single characters call.
    _getContentHandler().characters(chars, 0, chars.length);
  }

  private ContentHandler _getContentHandler()
  {
    // Without a content handler, events go to a DefaultHandler that ignores them, so parse still
    // walks the tree.
    return _contentHandler == null ? _DEFAULT_HANDLER : _contentHandler;
  }

  private static String _uri(Node node)
  {
    String uri = node.getNamespaceURI();
    // DOM uses null for no namespace, where SAX expects "".
    return uri == null ? "" : uri;
  }

  private static final String _NAMESPACES_FEATURE = "http://xml.org/sax/features/namespaces";
  private static final String _NAMESPACE_PREFIXES_FEATURE =
    "http://xml.org/sax/features/namespace-prefixes";
  private static final String _LEXICAL_HANDLER_PROPERTY =
    "http://xml.org/sax/properties/lexical-handler";
  private static final ContentHandler _DEFAULT_HANDLER = new DefaultHandler();

  private final TreeWalker _walker;
  private boolean _namespacePrefixes;
  private ContentHandler _contentHandler;
  private LexicalHandler _lexicalHandler;
  private DTDHandler _dtdHandler;
  private EntityResolver _entityResolver;
  private ErrorHandler _errorHandler;
}
