package oracle.bali.xml.dom.buffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.SimulateInsertingFragmentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.buffer.TextBufferFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Buffer parser for DOM fragments.
 */
class BufferDomFragmentParser extends AbstractBufferDomParser
{
  public BufferDomFragmentParser(
    DOMImplementation impl,
    ParserConfiguration parserConfiguration,
    WhitespaceHandler   whitespaceHandler)
  {
    super(impl, parserConfiguration, whitespaceHandler);

    initialize();
  }



  /**
   * Parse the given buffer in fragment mode, adding the nodes in
   * to the given document.
   * @param ownerDoc  the owner document of the fragment; must be non-null
   * @param contextNode the context node under which the fragment would be
   *                   placed after the fact.  If the context node is an
   *                   Element then we do special processing to figure out
   *                   what is and is not whitespace.  If the context node
   *                   is non-null, we parse the fragment by resolving using
   *                   the namespaces in scope at the context node.
   * @param predefinedPrefixes the prefixes that should be implicitly
   *                   declared before parsing, if not null
   * @param text      the text to parse as a fragment
   */
  public DocumentFragment parseFragment(
    Document  ownerDoc,
    Node      contextNode,
    Map       predefinedPrefixes,
    String    text)
  {
    // Context node and predefined prefixes may be null; owner document and text may not.
    if (ownerDoc == null)
      throw new IllegalArgumentException("null owner document");
    if (text == null)
      throw new IllegalArgumentException("null text");

    // construct a buffer to parse
    ReadTextBuffer buf = TextBufferFactory.createReadTextBuffer(text);

    // construct a non-attached locator manager and locator map,
    // because the user isn't getting locators back
    LocatorManager locMgr  = new LocatorManager(null);
    Map            locMap  = new HashMap();

    // The document exists from the start, so the "before document created" hooks are never
    // reached.
    _document = ownerDoc;
    _fragment = ownerDoc.createDocumentFragment();
    _traversal = DocumentTreeTraversal.INSTANCE;
    _contextElement = null;

    DocumentFragment ret = null;

    try
    {
      // now figure out what to do with the context node and pass
      // around the appropriate stuff to the superclass
      NamespaceDeclarations nds;
      // Without a context node, no namespace declarations are passed and predefinedPrefixes is
      // ignored.
      if (contextNode != null)
      {
        // great, we've got the context node to work with.  Get all the
        // prefixes in scope at that point.  Then, if the context node
        // is an element, add the fake traversals to make the algorithm
        // work correctly.
        Map prefixMap = new HashMap(27);

        // A non-element context, such as a Document, keeps the default traversal and leaves
        // _contextElement null.
        if (DomUtils.isElement(contextNode))
        {
          // okay, we have a real element, force it to be used (and
          // if not, we'll just use the document)
          _contextElement = (Element)contextNode;
          // Whitespace decisions are made as if the fragment were already inserted under the
          // context element.
          _traversal =
            new SimulateInsertingFragmentTreeTraversal(
              _contextElement, _fragment);
        }

        // add the namespace declarations to the list we have.  We
        // do this explicitly instead of doing it through the fake
        // root because:
        // 1) we want to use the true namespace assignments, not
        //    fake ones that may be different (just for paranoia)
        // 2) two declarations may map to the same namespace and
        //    will get grouped incorrectly if we do it by phony
        //    attribute name only
        prefixMap.putAll(getParserConfiguration().getPrefixesInScope(contextNode));

        // and add the predefined prefixes to the list we have
        if (predefinedPrefixes != null)
          prefixMap.putAll(predefinedPrefixes);

        // now build a new NamespaceDeclarations object
        nds = new NamespaceDeclarations();

        // Predefined prefixes were added after the in-scope ones, so they win when both bind the
        // same prefix.
        Iterator mapItor = prefixMap.entrySet().iterator();
        while (mapItor.hasNext())
        {
          Map.Entry     entry = (Map.Entry)mapItor.next();

          String        prefix = (String)entry.getKey();
          String        ns = (String)entry.getValue();
          NamespaceDeclaration decl;

          // An empty-string prefix is the default namespace. Offset -1 is used because these
          // declarations do not appear in the parsed text.
          if ("".equals(prefix))
          {
            // default namespace declared
            decl = new NamespaceDeclaration(ns, -1);
          }
          else
          {
            // regular prefix, non-default namespace
            decl = new NamespaceDeclaration(ns, prefix, -1);
          }

          nds.addNamespaceDeclaration(decl);
        }
      }
      else
      {
        nds = null;
        _traversal = DocumentTreeTraversal.INSTANCE;
      }

      // parse all that stuff
      doParse(buf, locMgr, locMap, _fragment, nds);
    }
    finally
    {
      // make sure we have the right thing even if an exception is thrown
      ret = _fragment;

      // clean up transient state to make GC happy
      _fragment        = null;
      // Clearing these keeps the parser from holding the caller's document or context element
      // after the call.
      _document        = null;
      _traversal       = null;
      _contextElement  = null;

      // remove other stuff as well
      doCleanup();
    }

    return ret;
  }



  @Override
  protected Document getOwnerDocument()
  {
    return _document;
  }



  @Override
  protected void handleCommentOrPIBeforeDocumentCreated(
    Node    node,
    Locator locator)
  {
    // should never be called, since the document is created up front
    throw new IllegalStateException(
      "impossible, since fragment parser always has a document");
  }

  /**
   * Reaching either of these hooks would mean _document was not set before doParse.
   */
  @Override
  protected Element handleElementBeforeDocumentCreated(
    ResolvedName      name,
    ElementLocator    locator)
  {
    // should never be called, since the document is created up front
    throw new IllegalStateException(
      "impossible, since fragment parser always has a document");
  }



  // override because we have a different traversal
  @Override
  protected TreeTraversal getTraversalForWhitespaceHandler()
  {
    return _traversal;
  }



  // override because we may have a different parent for whitespace
  @Override
  protected Element getPotentialParentElement(Node realCurrentParent)
  {
    // Top-level fragment nodes have the fragment as their DOM parent. The context element stands
    // in for it in whitespace decisions, and is null when the context was not an element.
    if (realCurrentParent == _fragment)
      return _contextElement;

    return super.getPotentialParentElement(realCurrentParent);
  }



  // no-op since we don't have a doctype or xml declaration possible
  // inside a fragment, and if they exist the user doesn't care
  public void handleXMLDeclaration(
    String              version,
    String              encoding,
    String              standalone,
    DeclarationLocator  locator)
  {
    // blow it off!
  }
  public void handleDocumentType(
    ResolvedName  name,
    String        publicID,
    String        systemID,
    SimpleLocator locator)
  {
    // blow it off!
  }



  private void initialize()
  {
    _document = null;
    _traversal = null;
    _fragment = null;
    _contextElement = null;
  }



  private Document  _document;
  private TreeTraversal _traversal;
  private DocumentFragment  _fragment;
  private Element  _contextElement;
}
