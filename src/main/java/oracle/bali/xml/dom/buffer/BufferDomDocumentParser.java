package oracle.bali.xml.dom.buffer;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;

import oracle.bali.xml.dom.XmlDeclarationInfo;
import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.javatools.buffer.ReadTextBuffer;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses a whole buffer into a Document. Comments and PIs seen before the first element are held
 * in _tempNodes/_tempLocators and inserted once a document exists. If a simulated root name is
 * configured, content that is not that element is wrapped in a fake root with zero-length
 * locators.
 */
class BufferDomDocumentParser extends AbstractBufferDomParser
{
  /**
   * Create a new document parser.
   * @param domImpl           the underlying DOM impl for generating
   *                          DOM objects
   * @param parserConfiguration a specification of parser-level configuration
   *                            for this parser
   * @param whitespaceHandler the whitespace handler to use during parsing
   */
  public BufferDomDocumentParser(
    DOMImplementation domImpl,
    ParserConfiguration parserConfiguration,
    WhitespaceHandler whitespaceHandler)
  {
    super(domImpl, parserConfiguration, whitespaceHandler);

    initialize();
  }



  /**
   * Parse the given buffer and return the resulting document.
   * @param buffer   the text buffer to parse; must be non-null
   * @param manager  the locator manager for attaching locators in the buffer
   * @param locatorMap the locator map for providing straight mapping from
   *                  locators to objects
   * @return the document parsed from the buffer
   * @throws IllegalArgumentException if any parameter is null
   */
  public Document parse(
    ReadTextBuffer buffer, LocatorManager manager, Map locatorMap)
  {
    // All three arguments are checked before any state is touched, so a rejected call leaves the
    // parser as it was.
    if ((buffer == null) ||
        (manager == null) ||
        (locatorMap == null))
      throw new IllegalArgumentException(
        "parse() parameters cannot be null");

    try
    {
      return _parse(buffer, manager, locatorMap);
    }
    finally
    {
      // Runs even when parsing throws, so superclass state from this call is released before the
      // instance is used again.
      doCleanup();
    }
  }



  /**
   * {@inheritDoc}
   */
  public void handleXMLDeclaration(
    String              version,
    String              encoding,
    String              standalone,
    DeclarationLocator  locator)
  {
    // ignore the declaration unless it is the first thing we have seen
    // in the buffer; check the _tempNodes because we might have something
    // in there even if no doctype or real element

    if ((_xmlDeclarationInfo == null) &&
        (_document == null) &&
        (_documentType == null) &&
        _tempNodes.isEmpty())
    {
      Float   versionF = null;
      Boolean standaloneB = null;

      // convert to whatever representations we like to store in
      // the declaration info
      try
      {
        // A numeric version such as "1.0" becomes 1.0f; a non-numeric one leaves versionF null
        // rather than failing the parse.
        if (version != null)
          versionF = Float.valueOf(version);
      }
      catch (NumberFormatException nfe)
      {
        // ignore, just swallow
      }

      // handle "yes" and "no"; if anything else, just leave alone
      if ("yes".equals(standalone))
        standaloneB = Boolean.TRUE;
      else if ("no".equals(standalone))
        standaloneB = Boolean.FALSE;

      // A standalone value other than "yes" or "no" is stored as null.
      _xmlDeclarationInfo =
        new XmlDeclarationInfo(versionF, encoding, standaloneB);

      // and stick the locator in the map
      mapToLocator(DECLARATION_LOCATOR_KEY, locator);
    }
    else
    {
      // ignore them, just log them
      if (getLogger().isLoggable(Level.WARNING))
        getLogger().log(Level.WARNING,
          "XML declaration encountered but was not first in document; " +
            "it was ignored. " +
            "version={0} encoding={1} standalone={2} locator={3} " +
            "oldDecl={4} doctype={5} doc={6} tempnodes={7}",
          new Object []
          {
            version, encoding, standalone, locator,
            _xmlDeclarationInfo, _documentType, _document, _tempNodes
          });
    }
  }



  /**
   * {@inheritDoc}
   */
  public void handleDocumentType(
    ResolvedName  name,
    String        publicID,
    String        systemID,
    SimpleLocator locator)
  {
    // If the document is null and the name we've been given is
    // non-null, then create the doctype
    if (_document == null)
    {
      // If the name is null, just ignore it.
      String n = name.getRawName();
      // With no raw name, no doctype is created, but the locator below is still mapped.
      if (n != null)
      {
        try
        {
          // Records how many comments/PIs came before the doctype so they stay in front of it.
          // With two comments before and one after, the count is 2: the first two go before the
          // doctype, the third before the root.
          _documentType = getDOMImplementation().createDocumentType(
            name.getRawName(), publicID, systemID);

          // don't forget to update the number of nodes we've seen before
          // the doctype so we can put things in the correct order in the DOM
          // (constant time, since Lists are backed by arrays).
          _numTempNodesBeforeDoctype = _tempNodes.size();
        }
        catch (Exception e)
        {
          // On failure the document is later created without a doctype.
          _documentType = null;
          getLogger().log(Level.WARNING, "Exception creating doctype", e);
        }
      }
    }
    else
    {
      // A late doctype is ignored, but its locator is still mapped below and replaces any earlier
      // one.
      getLogger().log(Level.WARNING,
        "Doctype encountered after document created, at {0}", locator);
    }

    // stick the locator in the map
    mapToLocator(DOCUMENT_TYPE_LOCATOR_KEY, locator);
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void handleText(String text,
    TextLocator locator)
  {
    // Backups are needed only before a document exists, because _considerFakeRoot may create one
    // and _plugInTempNodes then clears these lists.
    ArrayList origTempNodes = null;
    ArrayList origTempLocators = null;

    // get backups of the temp nodes and locators lists, if we are are
    // in the pre-document case
    if (_document == null)
    {
      // These must be copies, since the originals are cleared when the temp nodes are plugged in.
      origTempNodes = new ArrayList(_tempNodes);
      origTempLocators = new ArrayList(_tempLocators);
    }

    // remember the document first
    Document orig = _document;

    // ensure that any fake root is created
    _considerFakeRoot(locator.getStartOffset());

    // now do the text handling
    super.handleText(text, locator);

    // Here's where we handle the case where we see a bogus root element
    // before the first real root element (and we have a fake root), and
    // that root element is empty.  In that case, we ignore it, pretending
    // as if we didn't actually see it.
    if ((orig == null) && (_document != null))
    {
      // This text caused the fake-root document to be created but added no child to it. The
      // creation is undone so a later real root or text starts from the same state.
      Element rootElem = _document.getDocumentElement();
      if ((rootElem != null) &&
          (rootElem.getFirstChild() == null))
      {
        // element is empty, do the pretending
        _fakeRootLocator = null;
        // With the document null again, the next element, text or CDATA goes back through document
        // creation.
        _document = null;

        // clean out the current parent and the locators
        setCurrentParent(null);
        clearRegularLocators();

        // reset the temp nodes and temp locators
        assert origTempNodes != null;
        assert origTempLocators != null;
        // The restored lists still hold the original, unimported nodes and locators in matching
        // order.
        _tempNodes = origTempNodes;
        _tempLocators = origTempLocators;

        // and reset the doctype
        if (_documentType != null)
        {
          // need to create a new one otherwise the thing just stays
          // associated with the discarded document
          _documentType = getDOMImplementation().createDocumentType(
            _documentType.getName(),
            _documentType.getPublicId(),
            _documentType.getSystemId());
        }
      }
    }
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void handleCDATASection(String text, SimpleLocator locator)
  {
    // get the fake root element if necessary
    _considerFakeRoot(locator.getStartOffset());

    // finish off the normal processing
    super.handleCDATASection(text, locator);
  }



  /**
   * This is null until the first element, or any text or CDATA under a simulated root, creates the
   * document. It is also null again after a discarded empty fake root.
   */
  @Override
  protected Document getOwnerDocument()
  {
    return _document;
  }



  /**
   * Nodes and locators are appended in step, so index i of one list always matches index i of the
   * other.
   */
  @Override
  protected void handleCommentOrPIBeforeDocumentCreated(
    Node node, Locator locator)
  {
    // before document created, just stick them in temporary tables,
    // they'll be plugged in when the document is created:

    _tempNodes.add(node);
    _tempLocators.add(locator);
  }



  /**
   * Creates the document from the first element. Returns the element that receives that element's
   * content, or null if document creation failed.
   */
  @Override
  protected Element handleElementBeforeDocumentCreated(
    ResolvedName    name,
    ElementLocator  locator)
  {
    // Our first element.

    // see if that element is going to be root or not
    ResolvedName simulatedRootName = getParserConfiguration().getSimulatedRootName();
    ResolvedName rootName;
    // The simulated root is used only when this element's name differs from it. An element with
    // that name becomes the real root.
    if ((simulatedRootName != null) && !name.matches(simulatedRootName))
    {
      // takes some work to get a fake root in place
      rootName = simulatedRootName;
    }
    else
    {
      // no fake root, it's easy
      rootName = name;
      // Null here means "no wrapper" for the branch after document creation.
      simulatedRootName = null;   // make sure we don't handle it below
    }

    // create the document with the root
    DOMImplementation domImpl = getDOMImplementation();
    try
    {
      // The pending doctype is handed to the new document, which takes ownership of it.
      _document = domImpl.createDocument(
        rootName.getNamespace(), rootName.getRawName(), _documentType);
    }
    catch (Exception e)
    {
      // A null document makes this method return null.
      _document = null;
      getLogger().log(Level.WARNING, "Exception creating Document", e);
    }

    if (_document != null)
    {
      // handle the case of the simulated root
      Element rootElem = null;
      Element actualElem = _document.getDocumentElement();
      Element returnElem;
      if (simulatedRootName != null)
      {
        // we were given a simulated root, and it's not this element,
        // so we need to create the child element
        returnElem = _document.createElementNS(
          name.getNamespace(), name.getRawName());
        // The real first element becomes the only child of the simulated root.
        actualElem.appendChild(returnElem);
        rootElem = actualElem;

        // construct a locator for this fake root, and plug it into
        // the locator map
        _createFakeRootLocator(locator.getStartOffset());
        // The fake root has no text in the buffer, so its zero-length locator sits at this
        // element's start offset.
        mapToLocator(rootElem, _fakeRootLocator);
      }
      else
      {
        // either no simulated root specified, or this element
        // happens to be the simulated root, so we return this
        // element.
        returnElem = actualElem;
      }

      // now plug in the temporary nodes
      _plugInTempNodes();

      // and return the element that we created
      return returnElem;
    }
    else
    {
      // failure to create document
      return null;
    }
  }



  /**
   * Requires a non-null _document. The root may be absent, as in the bogus-document case; a null
   * reference node makes insertBefore append.
   */
  private void _plugInTempNodes()
  {
    // Plug in the temp nodes and locators.
    Node rootElem = _document.getDocumentElement();
    Node docType = _document.getDoctype();
    Node tempNode = null;
    Locator tempLocator = null;

    int tempSize = _tempNodes.size();
    for (int i = 0; i < tempSize; i++)
    {
      // get the node and attach it to the document, reparenting it as
      // necessary (need to import returned node, since the DOM spec says so,
      // and it makes sense)
      tempNode = (Node)_tempNodes.get(i);
      // importNode returns a node owned by _document, so the locator is mapped to that node, not
      // to the temporary one.
      tempNode = _document.importNode(tempNode, true);

      // map the locator
      tempLocator = (Locator)_tempLocators.get(i);
      mapToLocator(tempNode, tempLocator);

      // and insert the node in the correct place in the document
      if ((docType != null) && (i < _numTempNodesBeforeDoctype))
        _document.insertBefore(tempNode, docType);
      else
        _document.insertBefore(tempNode, rootElem);
    }

    // finally, clear the tables since all the nodes have been parsed in
    _tempNodes.clear();
    _tempLocators.clear();
  }



  /**
   * Only acts when no document exists and a simulated root is configured. It lets text or CDATA
   * before any element land under the fake root.
   */
  private void _considerFakeRoot(int offset)
  {
    if (_document == null)
    {
      ResolvedName fakeRoot = getParserConfiguration().getSimulatedRootName();
      if (fakeRoot != null)
      {
        // create the document, based on the fake root
        DOMImplementation dim = getDOMImplementation();
        _document = dim.createDocument(fakeRoot.getNamespace(),
          fakeRoot.getRawName(), _documentType);

        // create a fake root locator and new fake root, then plug
        // in the locator for the fake root
        _createFakeRootLocator(offset);
        Element fakeRootElem = _document.getDocumentElement();
        mapToLocator(fakeRootElem, _fakeRootLocator);

        // and now make that fake root the current parent
        setCurrentParent(fakeRootElem);

        // and plug in the temp nodes
        _plugInTempNodes();
      }
    }
  }



  /**
   * Builds a three-part element locator for the fake root, with every part zero-length at offset.
   * The end tag is moved to the buffer end once parsing finishes.
   */
  private void _createFakeRootLocator(int offset)
  {
    // get the locator manager and create a 3-part locator
    assert _fakeRootLocator == null;

    // The assert holds because each parse resets the fake root locator and at most one fake root
    // is created per parse.
    SimpleLocator startTag = getLocatorManager().createBackwardsBiasedSimpleLocator(
      offset, offset, false);
    SimpleLocator name = (SimpleLocator)startTag.getCopy();
    SimpleLocator endTag = getLocatorManager().createSimpleLocator(
      offset, offset, false);

    _fakeRootLocator = getLocatorManager().createElementLocator(
      startTag, name, endTag);
  }



  /**
   * Every field is reset first because one instance is reused across parse calls.
   */
  private Document _parse(
    ReadTextBuffer buffer,
    LocatorManager manager,
    Map locatorMap)
  {
    // initialize state
    _document = null;
    _documentType = null;
    _xmlDeclarationInfo = null;
    _fakeRootLocator = null;
    _numTempNodesBeforeDoctype = 0;
    // These lists may still hold nodes from an earlier call, for example one where no document was
    // created and no temp nodes were plugged in.
    _tempNodes.clear();
    _tempLocators.clear();

    // delegate parsing to super
    doParse(buffer, manager, locatorMap, null, null);

    // If no document was created, build one to hold the temp nodes;
    // this is skipped for MDS DOM implementations
    if ((_document == null) &&
        !getDOMImplementation().getClass().getName().startsWith("MDS"))
    {
      // Reached when the buffer held no element, for example only comments or nothing at all. Any
      // fake root is placed at the buffer end.
      int len = buffer.getLength();

      // Get the fake root if there is one
      if (_document == null)
        _considerFakeRoot(len);

      // if it is still null, then just create a bogus document and plug
      // the fake nodes into it directly
      if (_document == null)
      {
        // construct the document and a bogus root
        DOMImplementation dim = getDOMImplementation();
        // createDocument needs a root name. The root is removed right away, so the result holds
        // only the doctype and temp nodes, and is empty for an empty buffer.
        _document = dim.createDocument(null, "bogusRoot", _documentType);

        // now nuke the bogus root
        _document.removeChild(_document.getDocumentElement());

        // and plug the fakes back in
        _plugInTempNodes();
      }
    }

    // and now fixup the fake root locator, if present, by taking the end
    // tag start and tag end and making them zero-length locators at the current
    // buffer end.
    if (_fakeRootLocator != null)
    {
      int len = buffer.getLength();
      // The fake root's end tag becomes zero-length at the buffer end, so the fake root spans the
      // whole buffer. For a buffer of length 120, it is set to 120..120.
      _fakeRootLocator.getEndTagLocator().setStartOffset(len);
      _fakeRootLocator.getEndTagLocator().setEndOffset(len);
      // Attached only after its final offsets are set.
      _fakeRootLocator.attach(manager, true);
    }

    // return the document we constructed
    Document ret = _document;

    // clean up just to make sure nobody tries to reuse the instance variables
    _document = null;
    // _xmlDeclarationInfo is deliberately kept so __getXmlDeclarationInfo can report it after
    // parse returns.
    _documentType = null;
    _fakeRootLocator = null;
    _numTempNodesBeforeDoctype = 0;

    return ret;
  }



  /**
   * Return the XmlDeclarationInfo which was constructed from a prior
   * call to parse(), which may be null if the buffer didn't start
   * with an XML declaration or the XML declaration was invalid.
   * <p>
   * This method is not synchronized, therefore both the parser must be in
   * the non-parsing state (i.e., have had its parse method return normally)
   * and use of this method must be externally synchronized to the use of
   * the parse method (else changes in the data could be mid-stride).
   *
   * @return the XmlDeclarationInfo for the last parse call, or null if
   *         no XML declaration was present or it could not be parsed.
   */
  XmlDeclarationInfo __getXmlDeclarationInfo()
  {
    return _xmlDeclarationInfo;
  }



  private void initialize()
  {
    _document = null;
    _documentType = null;
    _xmlDeclarationInfo = null;
    _tempNodes = new ArrayList();
    _tempLocators = new ArrayList();
    _fakeRootLocator = null;
    _numTempNodesBeforeDoctype = 0;
  }



  private Document            _document;
  private DocumentType        _documentType;
  private XmlDeclarationInfo  _xmlDeclarationInfo;

  /**
   * Parallel lists of nodes seen before the document existed and their locators, kept in buffer
   * order.
   */
  private ArrayList           _tempNodes;
  private ArrayList           _tempLocators;
  private ElementLocator      _fakeRootLocator;

  // number of temporary nodes seen before the start of the doctype
  private int                 _numTempNodesBeforeDoctype;

  // locator keys
  /**
   * For the root document, this key maps to the DeclarationLocator
   * associated with the document.
   * <p>
   * If the corresponding value is not null, everything went according
   * to plan and the DeclarationLocator is safe to use.  If the corresponding
   * value is null, then the XML declaration was not valid (or
   * couldn't be constructed for some reason) and is NOT present; as
   * such, the DeclarationLocator SHOULD NOT BE USED IN ANY WAY.
   */
  public static final Object  DECLARATION_LOCATOR_KEY = "declaration locator";

  /**
   * For the root document, this key maps to the start doctype locator
   * associated with the document.  If there is no doctype, the key
   * maps to a null object.
   */
  public static final Object DOCUMENT_TYPE_LOCATOR_KEY =
    "doctype locator";
}
