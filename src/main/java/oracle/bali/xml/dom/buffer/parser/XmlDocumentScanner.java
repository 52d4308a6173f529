package oracle.bali.xml.dom.buffer.parser;

import java.util.List;

import oracle.bali.xml.dom.buffer.lexer.XMLLexer;
import oracle.bali.xml.dom.buffer.lexer.XMLTagLexer;
import oracle.bali.xml.dom.buffer.lexer.XMLTagTokens;
import oracle.bali.xml.dom.buffer.lexer.XMLTokens;
import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.parser.Lexer;
import oracle.javatools.parser.LexerToken;

/**
 * <p>Implementation of DocumentScanner for scanning
 *    an XML file, instead of an HTML one.</p>
 *
 */
public class XmlDocumentScanner extends DocumentScanner
{
  /**
   * <p>Create an XMLDocumentScanner.</p>
   *
   */
  public XmlDocumentScanner()
  {
    super(new XMLLexer(), new XMLTagLexer());

    return;
  }
  /**
   * <p>Handle a document token (at the document level).
   *    This is triggered when a token is encountered
   *    while processing the XMLLexer.  It should be
   *    expected to call through to one or more parseXXX()
   *    methods, depending on how the token is to be
   *    handled.  If the token is handled, this should
   *    return true (so that the DocumentScanner knows it
   *    can stop processing this token).</p>
   *
   * @param documentToken     the document token
   * @param namespaceDecls    the current namespaces
   * @param scopeStack        the scope stack
   *
   * @return   true if the token was fully parsed
   * @see NamespaceDeclarations
   */
  protected boolean parseDocumentToken(LexerToken documentToken,
                                       NamespaceDeclarations namespaceDecls,
                                       List scopeStack)
  {
    boolean handledToken = true;
    // The token codes are the values the document lexer produces; any other code is left for
    // DocumentScanner to handle.
    switch (documentToken.getToken())
    {
      case XMLTokens.TK_XML_ELEMENT:
        //parse a complete element tag
        parseElement(documentToken, namespaceDecls,
                     scopeStack, true);
        break;

      case XMLTokens.TK_XML_ELEMENT_INCOMPLETE:
        //parse an incomplete element tag
        parseElement(documentToken, namespaceDecls,
                     scopeStack, false);
        break;

      case XMLTokens.TK_XML_COMMENT:
        //parse a comment
        parseComment(documentToken);
        break;

      case XMLTokens.TK_XML_DECLARATION:
        //parse a declaration
        parseDeclaration(documentToken);
        break;

      case XMLTokens.TK_XML_PROCESSING_INSTRUCTION:
        //parse a processing instruction
        parsePI(documentToken);
        break;

      case XMLTokens.TK_XML_TEXT:
        //parse text
        parseText(documentToken);
        break;

      case XMLTokens.TK_XML_CDATA:
        //parse a cdata section
        parseCDATASection(documentToken);
        break;

      case XMLTokens.TK_XML_DOCUMENT_TYPE:
        //parse a doctype
        parseDocumentType(documentToken, namespaceDecls,
                          scopeStack);
        break;

      default:
        handledToken = false;
        break;
    }

    return handledToken;
  }


  /**
   * <p>Handle an element token (at the element level).
   *    This is triggered when a token is encountered
   *    while processing the XMLTagLexer.</p>
   * <p>If the token is handled, this should return true
   *    (so that the DocumentScanner knows it can stop
   *    processing this token).</p>
   *
   * @param elementToken      the element token
   * @param elementDecl       the ElementDeclaration
   * @param namespaceDecls    the current namespaces
   * @param proposedScope     the proposed document
   *                            scanner scope
   * @param startOffset       the start offset
   * @param endOffset         the end offset
   *
   * @return   true if the token was fully parsed
   */
  protected boolean parseElementToken(LexerToken elementToken,
                          ElementDeclaration elementDecl,
                          NamespaceDeclarations namespaceDecls,
                          DocumentScannerScope proposedScope,
                          int startOffset, int endOffset)
  {
    boolean handledToken = true;
    // These codes come from the tag lexer: name, attribute name, attribute value and symbol.
    switch (elementToken.getToken())
    {
      case XMLTagTokens.TK_XMLTAG_ELEMENTNAME:
        //parse/handle a name
        parseElementName(elementToken, elementDecl,
                         namespaceDecls, proposedScope,
                         startOffset, endOffset);

        break;

      case XMLTagTokens.TK_XMLTAG_ATTNAME:
        //parse/handle an attribute name
        parseAttributeName(elementToken, elementDecl,
                           namespaceDecls, proposedScope,
                           startOffset, endOffset);
        break;

      case XMLTagTokens.TK_XMLTAG_ATTVALUE:
        //parse/handle an attribute value
        parseAttributeValue(elementToken, elementDecl,
                            namespaceDecls, proposedScope,
                            startOffset, endOffset);
        break;

      case XMLTagTokens.TK_XMLTAG_SYMBOL:
        //parse/handle a symbol
        parseSymbol(elementToken, elementDecl,
                    namespaceDecls, proposedScope,
                    startOffset, endOffset);
        break;

      default:
        handledToken = false;
        break;
    }

    return handledToken;
  }


  /**
   * <p>Add the built-in namespace declarations (xml and
   *    xmlns) to the collection of namespace
   *    declarations.</p>
   *
   * @param namespaceDecls  the namespace declarations
   *                          collection
   */
  protected void addBuiltInNamespaceDeclarations(
                         NamespaceDeclarations namespaceDecls)
  {
    // Both built-ins use scope -1, so this must run while the current scope is still -1, before
    // any element adds declarations.
    namespaceDecls.addNamespaceDeclaration(
                         NamespaceDeclarations.XML_NAMESPACE_DECL);
    namespaceDecls.addNamespaceDeclaration(
                         NamespaceDeclarations.XMLNS_NAMESPACE_DECL);

    return;
  }


  /**
   * <p>Find the end of a name or value token using the
   *    tag lexer.</p>
   * <p>If the lexer runs past the buffer, the buffer
   *    length is returned.</p>
   *
   * @param elementLexer  the tag lexer
   *
   * @return  the offset of the token end
   */
  protected int findNameOrValueTokenEnd(Lexer elementLexer)
  {
    int tokenEnd;

    try
    {
      // The cast assumes the element lexer is the XMLTagLexer given to the constructor.
      tokenEnd = ((XMLTagLexer)elementLexer).skipNameOrValue(
                                                    true);
    }
    catch (IndexOutOfBoundsException e)
    {
      // When the lexer runs off the buffer, the token is treated as ending at the end of the
      // buffer.
      tokenEnd = getBuffer().getLength();
    }

    return tokenEnd;
  }


  /**
   * <p>
   *   Post-processes this document scanner's just-parsed
   *   element's attribute which is called for every
   *   attribute.</p>
   *
   * @param attributeName       the attribute's name.
   * @param attributeValue      the attribute's value.
   * @param namespaceDecls      the element's in scope
   *                            namespace declarations.
   * @param scannerScope        the element's scope.
   */
  protected void postProcessAttribute(
                         ResolvedName attributeName,
                         String attributeValue,
                         NamespaceDeclarations namespaceDecls,
                         DocumentScannerScope scannerScope)
  {
    //check if this attribute is declaring a
    //  namespace prefix
    if (attributeValue != null &&
        NamespaceDeclarations.XMLNS_NAMESPACE.equals(
                    attributeName.getNamespace()))
    {
      // An empty value unbinds the prefix or default namespace, so it is turned into null for
      // NamespaceDeclarations.
      String namespace = attributeValue;

      //special ":foo=''" namespace declaration
      if (namespace.length() == 0)
        namespace = null;

      NamespaceDeclaration newNamespaceDecl = null;
      String localName = attributeName.getLocalName();

      //default ns declaration
      //  (xmlns="somenamespace")
      if ("xmlns".equals(localName))
      {
        // Declarations get the scanner scope's namespace scope, so they are removed together when
        // that element ends.
        newNamespaceDecl =
            new NamespaceDeclaration(namespace,
                                     scannerScope.getNamespaceScope());
      }

      //prefixed ns declaration
      //  (xmlns:foo="somenamespace")
      else
      {
        newNamespaceDecl =
            new NamespaceDeclaration(namespace, localName,
                                     scannerScope.getNamespaceScope());
      }

      //add the namespace declaration
      namespaceDecls.addNamespaceDeclaration(newNamespaceDecl);
    }

    return;
  }


  /**
   * <p>
   *   Updates this document scanner's elements'
   *   attributes' ResolvedNames to reflect the
   *   just-parsed declared namespace declarations,
   *   usually called after all of the attributes are
   *   parsed.</p>
   *
   * @param elementName             the element's name.
   * @param elementDecl             the element's
   *                                  ElementDeclaration.
   * @param namespaceDecls          the element's in
   *                                  scope namespace
   *                                  declarations.
   * @param proposedScope           the element's scope.
   *
   * @see oracle.bali.xml.dom.buffer.parser.ResolvedName
   */
  protected final void updateAttributeNames(
                         ResolvedName elementName,
                         ElementDeclaration elementDecl,
                         NamespaceDeclarations namespaceDecls,
                         DocumentScannerScope proposedScope)
  {
    //no new namespace decls have been added at this
    //  scope, so the attribute names stay as they are
    if (namespaceDecls.getCurrentScope() !=
                          proposedScope.getNamespaceScope())
    {
      return;
    }

    //update all attributes
    AttributeDeclarations attributes;
    attributes = elementDecl.getAttributeDeclarations();

    ResolvedName attrName;
    int numAttributes = attributes.getLength();

    //iterate attributes
    for (int i = 0; i < numAttributes; i++)
    {
      //obtain the attribute name
      attrName = attributes.getResolvedName(i);

      // Only names with a real or error prefix are changed, so unprefixed attributes keep their
      // resolution.
      if (attrName != null)
       attrName.updateAttributeResolvedName(namespaceDecls);
    }

    return;
  }


  /**
   * <p>Parse a processing instruction.</p>
   * <p>This will fire {@link
   *    DocumentScannerHandler#handleProcessingInstruction}()
   *    at the end of the method call.</p>
   *
   * @param documentToken     the document token
   */
  protected void parsePI(LexerToken documentToken)
  {
    // The locator covers the whole token, including the delimiters that are trimmed below.
    int startOffset = documentToken.getStartOffset();
    int endOffset = documentToken.getEndOffset();

    ReadTextBuffer buffer = getBuffer();

    //create a SimpleLocator
    SimpleLocator locator =
      getManager().createSimpleLocator(startOffset, endOffset);

    //skip past the processing instruction start "<?"
    startOffset += 2;
    // "?>" is trimmed only if present, so an unterminated instruction keeps its text. The length
    // checks stop the trimming from crossing the start. For example "<?a?>" at offsets 0 to 5
    // gives a body from 2 to 3.
    if (((endOffset - startOffset) >= 1) &&
        (buffer.getChar(endOffset - 1) == '>'))
    {
      endOffset--;

      if (((endOffset - startOffset) >= 1) &&
          (buffer.getChar(endOffset - 1) == '?'))
      {
        endOffset--;
      }
    }

    //scan past and obtain the target
    int targetEndOffset = findTokenEnd(startOffset, endOffset);

    String target = null;
    // A target of zero length stays null.
    if ((targetEndOffset - startOffset) > 0)
      target = getStringValue(startOffset, targetEndOffset);

    //obtain the data inside the processing instruction
    String data = null;
    int dataStartOffset = findNextTokenStart(targetEndOffset,
                                             endOffset);
    // The data stays null when no token follows the target, which findNextTokenStart signals with
    // -1.
    if ((dataStartOffset != -1) &&
        ((endOffset - dataStartOffset) > 0))
    {
      data = getStringValue(dataStartOffset, endOffset);
    }

    getHandler().handleProcessingInstruction(target, data,
                                             locator);
    return;
  }


  /**
   * <p>Parse a declaration.</p>
   * <p>This will fire {@link
   *    DocumentScannerHandler#handleXMLDeclaration}()
   *    at the end of the method call.</p>
   *
   * @param documentToken     the document token
   */
  protected void parseDeclaration(LexerToken documentToken)
  {
    int startOffset = documentToken.getStartOffset();
    int endOffset = documentToken.getEndOffset();

    //create a SimpleLocator and a DeclarationLocator
    SimpleLocator locator =
      getManager().createSimpleLocator(startOffset, endOffset);

    DeclarationLocator declarationLocator =
      getManager().createDeclarationLocator(locator);

    //skip through the declaration, looking for
    //  version=, encoding=, standalone=
    //  declarations
    String currentAttributeName = null;
    String currentAttributeValue = null;
    AttributeLocator currentAttributeLocator = null;

    Lexer elementLexer = getElementLexer();
    // The element lexer is repositioned here, so anyone else using it must not rely on its earlier
    // position.
    elementLexer.setPosition(startOffset);

    //create an elementToken
    LexerToken elementToken = elementLexer.createLexerToken();
    elementLexer.lex(elementToken);

    int tokenStartOffset = 0;
    int tokenEndOffset = 0;
    int tokenValue = 0;

    String version = null;
    String encoding = null;
    String standalone = null;

    //lex the start declaration and any attributes
    //  (token 0 is the end of input)
    while ((elementToken.getEndOffset() <= endOffset) &&
           (elementToken.getToken() != 0))
    {
      tokenValue = elementToken.getToken();
      tokenStartOffset = elementToken.getStartOffset();
      tokenEndOffset = elementToken.getEndOffset();

      //current token is an attribute name
      if (elementToken.getToken() == XMLTagTokens.TK_XMLTAG_ATTNAME)
      {
        //check if the attribute name is one we care about
        if (currentAttributeName != null)
        {
          if ("version".equals(currentAttributeName))
          {
            version = currentAttributeValue;
            declarationLocator.setVersionLocator(
                                    currentAttributeLocator);

          }
          else if ("encoding".equals(currentAttributeName))
          {
            encoding = currentAttributeValue;
            declarationLocator.setEncodingLocator(
                                    currentAttributeLocator);
          }
          else if ("standalone".equals(currentAttributeName))
          {
            standalone = currentAttributeValue;
            declarationLocator.setStandaloneLocator(
                                    currentAttributeLocator);
          }
        }

        //grab the attribute name
        currentAttributeName =
          getStringValue(tokenStartOffset, tokenEndOffset);

        // The value is reset so that a name with no value records null.
        currentAttributeValue = null;

        //create a locator for the attribute name
        SimpleLocator attrNameLocator =
          getManager().createSimpleLocator(tokenStartOffset,
                                           tokenEndOffset);
        currentAttributeLocator =
          getManager().createAttributeLocator(attrNameLocator);
      }

      //current token is an attribute value
      else if (elementToken.getToken() == XMLTagTokens.TK_XMLTAG_ATTVALUE)
      {
        //grab the attribute value
        currentAttributeValue =
          parseAttributeValue(currentAttributeLocator,
               tokenStartOffset, tokenEndOffset);
      }

      elementLexer.lex(elementToken);
    }

    //check if the final attribute name is one
    //  we care about
    if (currentAttributeName != null)
    {
      if ("version".equals(currentAttributeName))
      {
        version = currentAttributeValue;
        declarationLocator.setVersionLocator(
                                currentAttributeLocator);
      }
      else if ("encoding".equals(currentAttributeName))
      {
        encoding = currentAttributeValue;
        declarationLocator.setEncodingLocator(
                                currentAttributeLocator);
      }
      else if ("standalone".equals(currentAttributeName))
      {
        standalone = currentAttributeValue;
        declarationLocator.setStandaloneLocator(
                                currentAttributeLocator);
      }
    }

    //fire the declaration event
    getHandler().handleXMLDeclaration(version, encoding,
                                      standalone,
                                      declarationLocator);
    return;
  }


  /**
   * <p>Parse a cdata section.</p>
   * <p>This will fire {@link
   *      DocumentScannerHandler#handleCDATASection}()
   *      at the end of the method call.</p>
   *
   * @param documentToken     the document token
   */
  protected void parseCDATASection(LexerToken documentToken)
  {
    //get the start and end offsets
    int startOffset = documentToken.getStartOffset();
    int endOffset = documentToken.getEndOffset();

    SimpleLocator locator =
      getManager().createSimpleLocator(startOffset, endOffset);

    ReadTextBuffer buffer = getBuffer();

    //skip to the beginning of the cdata text:
    //  the start tag "<![CDATA[" is 9 characters long
    startOffset = startOffset + 9;

    int end = endOffset;

    //remove the end tag "]]>" if specified
    if ((end - startOffset) >= 3)
    {
      if ((buffer.getChar(end - 3) == ']') &&
          (buffer.getChar(end - 2) == ']') &&
          (buffer.getChar(end - 1) == '>'))
      {
        end = end - 3;
      }
    }

    //obtain the characters of the cdata section
    String characters = getStringValue(startOffset, end);

    //fire the cdata section event
    getHandler().handleCDATASection(characters, locator);

    return;
  }
}
