package oracle.bali.xml.dom.buffer.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.EntityRefLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.parser.Lexer;
import oracle.javatools.parser.LexerToken;

/**
 * Parses text into XML document constructs and sends them to a
 * DocumentHandler instance.  A scanner is associated with
 * a Lexer during construction and uses this lexer to parse through
 * the document.
 *
 */
public abstract class DocumentScanner {

  private ReadTextBuffer _buffer;
  private DocumentHandler _handler;
  private LocatorManager _manager;
  private Lexer _documentLexer, _elementLexer;
  private ElementDeclaration _currentElementDecl;
  private boolean _reuseAttributeDecls;
  private int _caretPosition;
  private boolean _stopRequested;

  /**
   * Creates a DocumentScanner.
   *
   * @param documentLexer the lexer used to parse the main document.
   * @param elementLexer the lexer used to parse individual start and
   *                     end elements.
   */
  public DocumentScanner(Lexer documentLexer, Lexer elementLexer) {
    initializeFields();

    if (documentLexer == null || elementLexer == null) {
      throw new IllegalArgumentException("DocumentScanner() parameters" +
                                         "must not be null");
    }
    _documentLexer = documentLexer;
    _elementLexer = elementLexer;
  }

  /**
   * Initializes the state of this scanner and begins scanning the document.
   *
   * @param buffer the text buffer containing the document content.
   * @param handler the DocumentHandler used to handle the XML
   *                document constructs.
   * @param manager the LocatorManager used to handle XML locator objects.
   */
  public final void scanDocument(ReadTextBuffer buffer,
                                 DocumentHandler handler,
                                 LocatorManager manager) {
    scanDocument(buffer, handler, manager, null);
  }

  /**
   * Initializes the state of this scanner and begins scanning the document.
   * This method can be used to specify namespaces that are in scope at the
   * given position in the document.  If all or part of the document is being
   * scanned, the namespaceDeclarations parameter should include all namespaces
   * in scope at the start of the scan so that namespace references are
   * resolved.
   *
   * @param buffer the text buffer containing the document content.
   * @param handler the document scanner handler used to handle the XML
   *                document constructs.
   * @param manager the LocatorManager used to handle XML locator objects.
   * @param namespaceDeclarations allows namespace declarations to be passed
   *                              in for partial document scanning.
   */
  public final void scanDocument(ReadTextBuffer buffer,
                                 DocumentHandler handler,
                                 LocatorManager manager,
                                 NamespaceDeclarations namespaceDeclarations) {
    scanDocument(buffer, handler, manager, namespaceDeclarations, -1);
  }

  /**
   * Initializes the state of this scanner and begins scanning the document.
   * This method can also be used to cut scanning short at a certain location
   * represented by caretPosition.  Scanning will only proceed up to, but not
   * past this location.  If all or part of the document is being
   * scanned, the namespaceDeclarations parameter should include all namespaces
   * in scope at the start of the scan so that namespace references are
   * resolved.
   *
   * @param buffer the text buffer containing the document content.
   * @param handler the DocumentHandler used to handle the XML
   *                document constructs.
   * @param manager the LocatorManager used to handle XML locator objects.
   * @param namespaceDeclarations allows namespace declarations to be passed
   *                              in for partial document scanning.
   * @param caretPosition the position of the caret in the document.  Scanning
   *                      will only proceed up to, but not past this location.
   */
  public final void scanDocument(ReadTextBuffer buffer,
                                 DocumentHandler handler,
                                 LocatorManager manager,
                                 NamespaceDeclarations namespaceDeclarations,
                                 int caretPosition) {
    if (buffer == null || handler == null || manager == null) {
      throw new IllegalArgumentException("first three scanDocument() " +
                                         "parameters must not be null");
    }
    boolean checkPosition = false;
    // Any negative value turns the caret limit off; caretInsideLocator is still given that value
    // for end tags, where a negative caret never counts as inside.
    _caretPosition = caretPosition;

    if (_caretPosition > -1) {
      checkPosition = true;
    }
    _stopRequested = false;

    _handler = handler;
    _buffer = buffer;
    _manager = manager;

    // The subclass hook runs before the lexers are pointed at the new buffer and before the
    // built-in namespaces are added.
    initializeScannerState();

    _documentLexer.setTextBuffer(_buffer);
    _documentLexer.setPosition(0);
    _elementLexer.setTextBuffer(_buffer);
    _elementLexer.setPosition(0);

    // A new declaration is created for each scan; parseElement then clears it and reuses it for
    // every element in the document.
    _currentElementDecl = new ElementDeclaration();

    if (namespaceDeclarations == null) {
      namespaceDeclarations = new NamespaceDeclarations();
    }
    addBuiltInNamespaceDeclarations(namespaceDeclarations);

    // Initialize the scanner scope stack with a scope of -1 so that
    // the first scope can have a value of 0.
    List scopeStack = new ArrayList();
    scopeStack.add(new DocumentScannerScope(-1));

    LexerToken documentToken = _documentLexer.createLexerToken();
    _documentLexer.lex(documentToken);

    boolean stopScanning = false;

    // A token value of 0 marks the end of the buffer.
    while (documentToken.getToken() != 0) {
      if (_stopRequested) {
        stopScanning = true;
        break;
      }

      if (checkPosition &&
          documentToken.getStartOffset() > _caretPosition) {
        stopScanning = true;
        break;
      }

      parseDocumentToken(documentToken, namespaceDeclarations, scopeStack);
      _documentLexer.lex(documentToken);
    }

    // Simulate end-elements for any elements still in the scope stack.  This
    // is only necessary if we stopped scanning due to reaching the end of the
    // buffer.
    if (!stopScanning) {
      // An index of 0 closes every real scope, leaving only the sentinel. Each closing tag gets a
      // zero-length locator at the offset where the buffer ended.
      simulateEndElements(namespaceDeclarations, scopeStack, 0,
                          documentToken.getStartOffset());
    }

    cleanupScannerState();
  }

  public void setReuseAttributeDeclarations(boolean val) {
    _reuseAttributeDecls = val;
  }

  /**
   * Stops the scanning of the current document.  Does nothing if scanning
   * is not being performed.
   */
  public void stopScanning() {
    _stopRequested = true;
  }

  /**
   * Handles the top-level tokens in an XML document.  Subclasses must
   * implement this method to control scanning of the document.  Subclasses
   * will control document scanning by handling the top-level document tokens
   * and passing the appropriate information to the DocumentHandler.
   * @param documentToken the token to be processed.
   * @param namespaceDeclarations the current namespace declaration stack.
   * @param scopeStack the current scope stack.
   * @return true if documentToken is successfully parsed
   */
  protected abstract boolean parseDocumentToken(LexerToken documentToken,
                                            NamespaceDeclarations namespaceDeclarations,
                                                List scopeStack);

  /**
   * Handles the tokens in an element declaration, such as an attribute name,
   * value, or '=' symbol.  Subclasses must implement this method.  Used in the
   * parsing of attributes by subclasses.
   * @param elementToken the token to be processed.
   * @param elementDecl the current element declaration.
   * @param namespaceDeclarations the current namespace stack.
   * @param proposedScope the proposed scope for this element's children.
   * @param startOffset the start offset of the token.
   * @param endOffset the end offset of the token.
   * @return true if element token is successfully parsed
   */
  protected abstract boolean parseElementToken(LexerToken elementToken,
                                           ElementDeclaration elementDecl,
                                               NamespaceDeclarations namespaceDeclarations,
                                               DocumentScannerScope proposedScope,
                                               int startOffset,
                                               int endOffset);

  /**
   * Adds any namespaces used in the XML scanning process by this implementation
   * such as xmlns and xml:lang.  Subclasses should not remove the predeclared
   * namespaces, but can add others if necessary.
   * @param namespaceDeclarations the current namespace stack.
   */
  protected abstract void addBuiltInNamespaceDeclarations(NamespaceDeclarations namespaceDeclarations);

  /**
   * Initializes the scanner state.  Called before scanning begins.
   * Subclasses can override this method if they need to perform some
   * initialization.
   */
  protected void initializeScannerState() {
    // Subclasses should override if necessary.
  }

  /**
   * Cleans up the scanner state.  Called after scanning ends.  Subclasses
   * can override this method if they need to perform some cleanup.
   */
  protected void cleanupScannerState() {
    // Subclasses should override if necessary.
  }

  /**
   * Preprocess the element.  This method is called when the documentToken
   * represents the start of an element and before any of the attributes or
   * the element tokens are parsed.
   *
   * @param documentToken the token representing the start of the element.
   * @param namespaceDeclarations the namespace declarations at this point
   *                              in the document.
   * @param scopeStack the current scope stack.
   * @param complete whether the start tag was complete.
   */
  protected void preProcessElement(LexerToken documentToken,
                                   NamespaceDeclarations namespaceDeclarations,
                                   List scopeStack,
                                   boolean complete) {
    // Subclasses should override if necessary.
  }

  /**
   * Postprocess the element.  This method is called by parseElement
   * after all of the attributes and the element tokens are parsed.
   *
   * @param elementName the resolved namespace/element name.
   * @param elementDeclaration the element being scanned.
   * @param namespaceDeclarations the namespace declarations at this point
   *                              in the document.
   */
  protected void postProcessElement(ResolvedName elementName,
                                    ElementDeclaration elementDeclaration,
                                    NamespaceDeclarations namespaceDeclarations) {
    // Subclasses should override if necessary.
  }

  /**
   * Postprocess an attribute.  This method is called by commitCurrentAttribute
   * after the attribute has been added to the element's attribute declarations.
   *
   * @param attributeName the QName for this attribute.
   * @param attributeValue the string value of this attribute.
   * @param namespaceDeclarations the namespace stack at this point in
   *                              the element.
   * @param scannerScope the proposed scope for this element's children.
   */
  protected void postProcessAttribute(ResolvedName attributeName,
                                      String attributeValue,
                                      NamespaceDeclarations namespaceDeclarations,
                                      DocumentScannerScope scannerScope) {
    // No-op by default.
  }

  protected void updateAttributeNames(ResolvedName elementName,
                                      ElementDeclaration elementDeclaration,
                                      NamespaceDeclarations namespaceDeclarations,
                                      DocumentScannerScope proposedScope) {
    // Subclasses should override if necessary.
  }

  /**
   * Create a ResolvedName with the given sub-classed ResolvedName
   * implementation.  Subclasses can override this method to provide a different
   * ResolvedName implementation for a document type.
   * @param rawName the name to create the resolved name from
   * @param namespaceDeclarations the namespace declarations used to determine
   *   the namespace and name parts
   * @param attributeName true if this name is for an attribute, false otherwise
   * @return the ResolvedName
   */
  protected ResolvedName createResolvedName(String rawName,
                                            NamespaceDeclarations namespaceDeclarations,
                                            boolean attributeName) {
    return new ResolvedName(rawName, namespaceDeclarations, attributeName);
  }

  /**
   * Parses the element starting at documentToken's start offset and ending
   * at documentToken's end offset.  The token represents a start
   * tag, an end tag, or an empty element tag.
   * '<abc>' is a start tag;  '</abc>' is an end-tag; and '<abc/>' is
   * an empty element.
   *
   * @param documentToken the token to parse.
   * @param namespaceDeclarations the current namespace declarations.
   * @param scopeStack the current scope stack.
   * @param complete true if the start tag has a terminating > or /> sequence
   *                 of characters, false otherwise.
   */
  protected void parseElement(LexerToken documentToken,
                              NamespaceDeclarations namespaceDeclarations,
                              List scopeStack,
                              boolean complete) {
    preProcessElement(documentToken, namespaceDeclarations, scopeStack,
                      complete);

    _currentElementDecl.clear(_reuseAttributeDecls);

    int elementStartOffset = documentToken.getStartOffset();
    int elementEndOffset = documentToken.getEndOffset();

    SimpleLocator tagLocator =
      _manager.createSimpleLocator(elementStartOffset, elementEndOffset);

    // Create the element locator, recording whether the start tag
    // is complete.
    ElementLocator elementLocator =
      _manager.createElementLocator(tagLocator);

    elementLocator.setStartTagComplete(complete);
    _currentElementDecl.setElementLocator(elementLocator);

    DocumentScannerScope currentScope =
      (DocumentScannerScope) scopeStack.get(scopeStack.size() - 1);
    // Namespaces declared in this tag are recorded against the parent's scope number plus one, so
    // they can later be removed as a group when this element closes.
    DocumentScannerScope proposedScope =
      new DocumentScannerScope(currentScope.getNamespaceScope() + 1);

    int startOffset = 0;
    int endOffset = 0;
    int tokenValue = 0;

    LexerToken elementToken = _elementLexer.createLexerToken();
    // The element lexer rescans the tag text from its start. Tokens that run past the tag's end
    // offset are ignored.
    _elementLexer.setPosition(elementStartOffset);
    _elementLexer.lex(elementToken);

    // Scan the tokens of the element up to the end of the tag or the end
    // of the buffer.
    while (elementToken.getEndOffset() <= elementEndOffset &&
           (elementToken.getToken() != 0)) {
      tokenValue = elementToken.getToken();
      startOffset = elementToken.getStartOffset();
      endOffset = elementToken.getEndOffset();
      parseElementToken(elementToken, _currentElementDecl,
                        namespaceDeclarations, proposedScope, startOffset,
                        endOffset);
      _elementLexer.lex(elementToken);
    }

    // Commit the final attribute, if any, to the attribute map for this object.
    if (_currentElementDecl.getCurrentAttributeName() != null) {
      commitCurrentAttribute(_currentElementDecl, namespaceDeclarations,
                             proposedScope);
    }

    // Resolve the element name against the current namespace declarations.
    ResolvedName elementName =
      createResolvedName(_currentElementDecl.getRawElementName(),
                         namespaceDeclarations, false);
    proposedScope.setElementName(elementName);

    // Attribute namespace resolution is deferred until the full set of
    // namespaces in scope is known, so any namespaces declared in this
    // element are only taken into account now.
    updateAttributeNames(elementName, _currentElementDecl, namespaceDeclarations,
                         proposedScope);

    postProcessElement(elementName, _currentElementDecl, namespaceDeclarations);

    // Notify the document handler of the element.
    if (_currentElementDecl.isStartTag()) {

      // Handles both start tags (<abc>) and start-end tags (<abc/>).
      if (_currentElementDecl.isEndTag()) {
        _handler.handleEmptyElement(elementName,
                                    _currentElementDecl.getAttributeDeclarations(),
                                    _currentElementDecl.getElementLocator());
        // An empty element has no children, so the namespaces it declares are dropped right away
        // and its scope is never pushed.
        namespaceDeclarations.removeNamespaceDeclarations(proposedScope.getNamespaceScope());
      } else {
        _handler.handleStartElement(elementName,
                                    _currentElementDecl.getAttributeDeclarations(),
                                    _currentElementDecl.getElementLocator());
        scopeStack.add(proposedScope);
      }
    } else if (_currentElementDecl.isEndTag()) {

      // Let caret inside end tag always win by sending unmatched tags here
      if (!caretInsideLocator(tagLocator, _caretPosition, complete)) {

        DocumentScannerScope iterScope = null;
        ResolvedName iterElementName = null;
        int i = scopeStack.size() - 1;

        // Search the open scopes, innermost first, for a start tag that
        // matches this end tag.  Unmatched end tags are dropped.
        for (; i > 0; i--) {
          iterScope   = (DocumentScannerScope) scopeStack.get(i);
          iterElementName = iterScope.getElementName();

          if (iterElementName != null && iterElementName.matches(elementName)) {
            break;
          }
        }

        // Simulate end tags up to this point in scope stack, including this one
        // found, and update scope stack.
        if (i > 0) {
          // Inner elements still open are closed first. Their end tags sit at the start offset of
          // this real end tag.
          simulateEndElements(namespaceDeclarations, scopeStack, i,
                              tagLocator.getStartOffset());
          _handler.handleEndElement(elementName, tagLocator, true);
          namespaceDeclarations.removeNamespaceDeclarations(iterScope.getNamespaceScope());
          scopeStack.remove(i);
        }
      } else {
        _handler.handleEndElement(elementName, tagLocator, complete);
      }
    }
  }


  /**
   * Parses the element name token and stores the raw name and its locator
   * in the element declaration.  Does not do any namespace resolution.
   *
   * @param elementToken the token to parse.
   * @param elementDecl the element declaration holding element and attribute data.
   * @param namespaces the current namespace list.
   * @param proposedScope the proposed scope for this element's children.
   * @param startOffset the start offset of the token.
   * @param endOffset the end offset of the token.
   */
  protected void parseElementName(LexerToken elementToken,
                                  ElementDeclaration elementDecl,
                                  NamespaceDeclarations namespaces,
                                  DocumentScannerScope proposedScope,
                                  int startOffset,
                                  int endOffset) {
    // Should only be set once per element.
    elementDecl.setRawElementName(getStringValue(startOffset, endOffset));

    SimpleLocator nameLocator =
      _manager.createSimpleLocator(startOffset, endOffset);

    elementDecl.getElementLocator().setNameLocator(nameLocator);
  }

  /**
   * Stores the attribute name as the current attribute, committing any
   * previous attribute first, and prepares the name for namespace
   * resolution.
   *
   * @param elementToken the Lexer token to parse.
   * @param elementDecl the element declaration holding all current scanning data.
   * @param namespaces the current namespace list.
   * @param proposedScope the proposed scope for this element's children.
   * @param startOffset the start offset of the token.
   * @param endOffset the end offset of the token.
   */
  protected void parseAttributeName(LexerToken elementToken,
                                    ElementDeclaration elementDecl,
                                    NamespaceDeclarations namespaces,
                                    DocumentScannerScope proposedScope,
                                    int startOffset,
                                    int endOffset) {
    if (elementDecl.getCurrentAttributeName() != null) {
      // We should have already gotten the previous attribute name and value,
      // so commit this attribute and prepare for the next one.
      commitCurrentAttribute(elementDecl, namespaces, proposedScope);
    }

    elementDecl.setCurrentAttributeName(getStringValue(startOffset,
                                                       endOffset));
    elementDecl.setCurrentAttributeValue(null);

    SimpleLocator attrNameLocator =
      _manager.createSimpleLocator(startOffset, endOffset);
    AttributeLocator locator =
      _manager.createAttributeLocator(attrNameLocator);

    elementDecl.setCurrentAttributeLocator(locator);
  }

  /**
   * Adds the attribute value to the attribute name saved in
   * parseAttributeName().  If there are entity references in the
   * attribute value, those are resolved (if possible).  The entity reference
   * is hidden from the user of the document handler.
   * @param elementToken the Lexer token to parse.
   * @param elementDecl the element declaration holding all current scanning data.
   * @param namespaces the current namespace list.
   * @param proposedScope the proposed scope for this element's children.
   * @param startOffset the start offset of the token.
   * @param endOffset the end offset of the token.
   */
  protected void parseAttributeValue(LexerToken elementToken,
                                     ElementDeclaration elementDecl,
                                     NamespaceDeclarations namespaces,
                                     DocumentScannerScope proposedScope,
                                     int startOffset,
                                     int endOffset) {
    AttributeLocator attributeLocator =
      elementDecl.getCurrentAttributeLocator();

    String attributeValue =
      parseAttributeValue(attributeLocator, startOffset, endOffset);

    elementDecl.setCurrentAttributeValue(attributeValue);
  }

  /**
   * Adds the attribute value to the attribute name saved in
   * parseAttributeName().  If there are entity references in the
   * attribute value, those are resolved (if possible).  The entity reference
   * is hidden from the user of the document handler.
   * @param attributeLocator the attribute locator that holds the value locator
   * @param startOffset the start offset of the token.
   * @param endOffset the end offset of the token.
   * @return value of the attribute
   */
  protected String parseAttributeValue(AttributeLocator attributeLocator,
                                       int startOffset,
                                       int endOffset) {
    int valueStartOffset = startOffset;
    // Quotes are stripped separately at each end so an unterminated value still parses. For the
    // five characters "abc" at offsets 10 to 15, the start moves to 11 and the end to 14, giving
    // style 1 and usage 0, and the content string is abc.
    int valueEndOffset = endOffset;
    // Quote style: 0 = single, 1 = double, 2 = none.
    // Quote usage: 0 = both ends, 1 = end only, 2 = start only, 3 = none.
    short quoteStyle = 2;
    // Usage starts at 3 and only drops to 2 when an opening quote is seen; a closing quote then
    // lowers it to 0 if it matches the opening style, or to 1 if there was no opening quote.
    short quoteUsage = 3;

    if ((valueEndOffset - valueStartOffset) >= 1) {
      char firstChar = _buffer.getChar(valueStartOffset);

      if (firstChar == '\"') {
        quoteStyle = 1;
      } else if (firstChar == '\'') {
        quoteStyle = 0;
      }

      if (quoteStyle != 2) {
        quoteUsage = 2;
        ++valueStartOffset;
      }
    }

    // This is tested again after the opening quote is stripped, so a value made of one lone quote
    // character is not also counted as its closing quote.
    if ((valueEndOffset - valueStartOffset) >= 1) {
      char lastChar = _buffer.getChar(valueEndOffset - 1);

      if (lastChar == '\"') {

        if (quoteStyle == 1) {
          quoteUsage = 0;
        } else if (quoteStyle == 2) {
          quoteStyle = 1;
          quoteUsage = 1;
        }
      } else if (lastChar == '\'') {

        if (quoteStyle == 0) {
          quoteUsage = 0;
        } else if (quoteStyle == 2) {
          quoteStyle = 0;
          quoteUsage = 1;
        }
      }

      // Only a closing quote that matches, or one with no opening quote, is trimmed; a closing
      // quote of the other style stays part of the value, so "abc' keeps its trailing apostrophe.
      if ((quoteUsage == 0) ||
          (quoteUsage == 1)) {
        --valueEndOffset;
      }
    }

    StringAndLocator attributeValue =
      parseContentString(valueStartOffset, valueEndOffset, true);

    // Attach the content locators before building the combined locator.
    attributeValue.loc.attach(_manager, false);

    // Extract the content locators from the computed TextLocator.
    ArrayList contentLocators =
      new ArrayList(attributeValue.loc.getContentLocators());

    // Add in any of the trimmed off quotes, if neccessary.
    if (startOffset != valueStartOffset) {
      // parseContentString yields at least one content locator for any span, so after an opening
      // quote is trimmed there is always a first element to extend or precede.
      SimpleLocator first = (SimpleLocator) contentLocators.get(0);
      boolean firstIsEntity = (first instanceof EntityRefLocator);
      // An entity reference locator is never stretched to cover a quote, because its span must
      // stay the exact reference text; a separate simple locator is added for the quote instead.
      if ((first.getStartOffset() == valueStartOffset) && !firstIsEntity) {
        // Extend the first locator.
        first.setStartOffset(startOffset);
      } else {
        // Insert a new first locator.
        contentLocators.add(0,
          _manager.createSimpleLocator(startOffset, valueStartOffset));
      }
    }
    if (endOffset != valueEndOffset) {
      SimpleLocator last =
        (SimpleLocator) contentLocators.get(contentLocators.size()-1);
      boolean lastIsEntity = (last instanceof EntityRefLocator);
      // This mirrors the opening-quote case so that the value locator covers the whole token,
      // quotes included, from startOffset to endOffset.
      if ((last.getEndOffset() == valueEndOffset) && !lastIsEntity) {
        // Extend the last locator.
        last.setEndOffset(endOffset);
      } else {
        // Append a new last locator.
        contentLocators.add(
          _manager.createSimpleLocator(valueEndOffset, endOffset));
      }
    }

    // Create the fully-updated TextLocator, then attach it.
    TextLocator tl = _manager.createTextLocator(contentLocators,
                                                attributeValue.loc.getWhitespaceLocators());
    tl.attach(_manager, true);

    // The parsed string is returned even when there is no locator to update, such as for a value
    // that comes after '=' with no attribute name before it.
    if (attributeLocator != null) {
      attributeLocator.setValueLocator(tl);
      attributeLocator.setQuoteStyle(quoteStyle);
      attributeLocator.setQuoteUsage(quoteUsage);
    }

    return attributeValue.str;
  }

  /**
   * Parses a symbol token, recording a '/' (end tag) or '=' (attribute
   * equals sign) found in it.
   * @param elementToken the Lexer token to parse.
   * @param elementDecl the element declaration holding all current scanning data.
   * @param namespaces the current namespace list.
   * @param proposedScope the proposed scope for this element's children.
   * @param startOffset the start offset of the token.
   * @param endOffset the end offset of the token.
   */
  protected void parseSymbol(LexerToken elementToken,
                             ElementDeclaration elementDecl,
                             NamespaceDeclarations namespaces,
                             DocumentScannerScope proposedScope,
                             int startOffset,
                             int endOffset) {
    for (int i = startOffset; i < endOffset; i++) {
      char c = _buffer.getChar(i);

      if (c == '/') {
        SimpleLocator slashLocator =
          _manager.createSimpleLocator(startOffset, endOffset);
        elementDecl.getElementLocator().setSlashLocator(slashLocator);

        elementDecl.setEndTag(true);
        // A '/' seen before any element name, as in "</abc>", marks an end tag only. A '/' after
        // the name, as in "<abc/>", makes the element both a start and an end tag.
        if (elementDecl.getRawElementName() == null) {
          elementDecl.setStartTag(false);
        }
        break;
      } else if (c == '=') {
        SimpleLocator equalsLocator =
          _manager.createSimpleLocator(startOffset, endOffset);
        AttributeLocator attrLocator =
          elementDecl.getCurrentAttributeLocator();

        if (attrLocator != null) {
          // Sometimes this is not true -- think '<div = ="234"></div>'
          attrLocator.setEqualsLocator(equalsLocator);
        }
        break;
      }
    }
  }

  /**
   * Calls the handler to simulate the ending tag of a token.  An end tag is
   * simulated when no end tag has been found but sub-elements appear to be
   * contained in this element.  Removes the scope information associated with
   * this element.
   * @param namespaceDecls the namespace declaration stack.
   * @param scopeStack the current scope stack.
   * @param indexToStop the position in the stack representing the current
   *   scope.
   * @param offset the offset at which the scope stopped.
   */
  protected final void simulateEndElements(NamespaceDeclarations namespaceDecls,
                                           List scopeStack,
                                           int indexToStop,
                                           int offset) {
    SimpleLocator locator;
    DocumentScannerScope iterScope = null;

    // Scopes are popped from the top down to, but not including, indexToStop; each one gets its
    // own end-element event and namespace removal.
    for (int i = scopeStack.size() - 1; i > indexToStop; i--) {
      locator = _manager.createSimpleLocator(offset, offset);
      iterScope = (DocumentScannerScope) scopeStack.get(i);

      _handler.handleEndElement(iterScope.getElementName(), locator, true);
      namespaceDecls.removeNamespaceDeclarations(iterScope.getNamespaceScope());
      scopeStack.remove(i);
    }
  }

  /**
   * Saves the current attribute declaration.
   */
  protected void commitCurrentAttribute(ElementDeclaration elementDecl,
                                        NamespaceDeclarations namespaceDecls,
                                        DocumentScannerScope scannerScope) {
    String rawAttributeName = elementDecl.getCurrentAttributeName();
    String attributeValue = elementDecl.getCurrentAttributeValue();
    AttributeLocator locator = elementDecl.getCurrentAttributeLocator();
    AttributeDeclarations attributeDecls = elementDecl.getAttributeDeclarations();

    // Attribute names are resolved here using the namespaces known so far; updateAttributeNames
    // gets a chance to fix them once the whole tag has been read.
    ResolvedName attrName = createResolvedName(rawAttributeName,
                                               namespaceDecls, true);

    // Add the attr name and value.
    attributeDecls.addAttributeDeclaration(attrName,
                                           attributeValue,
                                           locator);

    // Send the commit message to the subclass.
    postProcessAttribute(attrName, attributeValue, namespaceDecls,
                         scannerScope);
  }

  /**
   * Sends text in the buffer that is in the span of documentToken to the
   * DocumentHandler.
   * @param documentToken the Lexer token containing the span of text to be
   * sent to the handler.
   */
  protected void parseText(LexerToken documentToken) {
    int startOffset = documentToken.getStartOffset();
    int endOffset = documentToken.getEndOffset();
    parseText(startOffset, endOffset);
  }

  /**
   * Sends text in the buffer that is in the span of startOffset to endOffset
   * to the DocumentHandler.
   * @param startOffset the starting offset of the text to be sent to the
   *   handler.
   * @param endOffset the ending offset of the text to be sent to the handler.
   */
  protected void parseText(int startOffset,
                           int endOffset) {
    StringAndLocator result =
      parseContentString(startOffset, endOffset, false);

    _handler.handleText(result.str, result.loc);
  }

  /**
   * Sends comment text in the buffer that is in the span of documentToken to
   * the DocumentHandler.
   * @param documentToken the Lexer token containing the span of text to be
   *                      sent to the handler.
   */
  protected void parseComment(LexerToken documentToken) {
    int startOffset = documentToken.getStartOffset();
    int endOffset = documentToken.getEndOffset();

    // Create the locator that spans the entire comment.
    SimpleLocator locator =
      _manager.createSimpleLocator(startOffset, endOffset);

    // Remove the starting '<!--'
    if (((endOffset - startOffset) >= 4) &&
        (_buffer.getChar(startOffset)     == '<') &&
        (_buffer.getChar(startOffset + 1) == '!') &&
        (_buffer.getChar(startOffset + 2) == '-') &&
        (_buffer.getChar(startOffset + 3) == '-')) {
      startOffset += 4;
    }

    // Remove the ending '-->'.
    if (((endOffset - startOffset) >= 3) &&
        (_buffer.getChar(endOffset - 1) == '>') &&
        (_buffer.getChar(endOffset - 2) == '-') &&
        (_buffer.getChar(endOffset - 3) == '-')) {
      endOffset -= 3;
    }

    String text = getStringValue(startOffset, endOffset);

    _handler.handleComment(text, locator);
  }

  /**
   * Sends document type text in the buffer that is in the span of
   * documentToken to the DocumentHandler.
   * @param documentToken the Lexer token containing the span of text to be
   *   sent to the handler.
   * @param namespaceDecls the sub-setted namespace declaration at this point.
   * @param scopeStack the current scope stack.
   */
  protected void parseDocumentType(LexerToken documentToken,
                                   NamespaceDeclarations namespaceDecls,
                                   List scopeStack) {
    int startOffset = documentToken.getStartOffset();
    int endOffset   = documentToken.getEndOffset();

    // Create the locator that spans the entire declaration.
    SimpleLocator locator =
      _manager.createSimpleLocator(startOffset, endOffset);

    _elementLexer.setPosition(startOffset);
    LexerToken elementToken = _elementLexer.createLexerToken();
    _elementLexer.lex(elementToken);

    String rootElementName = null;
    String publicID        = null;
    String systemID        = null;
    String inlineDTD       = null;

    boolean docTypeIsPublic = false;

    // The first word, normally "<!DOCTYPE", is skipped; scanning for identifiers starts after it.
    int tokenStartOffset = findNextTokenStart(startOffset, endOffset);
    int tokenEndOffset   = findTokenEnd(tokenStartOffset, endOffset);
    _elementLexer.setPosition(tokenEndOffset);

    // Each pass moves to the next non-whitespace character inside the declaration; -1 means no
    // characters are left.
    while ((tokenStartOffset =
      findNextTokenStart(tokenEndOffset, endOffset)) != -1) {

      _elementLexer.setPosition(tokenStartOffset);
      String tokenValue = null;

      switch (getBuffer().getChar(tokenStartOffset)) {
      case '[':

        inlineDTD = "";

        // The inline subset is assumed to run to two characters before the declaration end, which
        // drops the closing "]" and ">".
        if (endOffset - tokenStartOffset > 3) {
          inlineDTD = getStringValue(tokenStartOffset + 1, endOffset - 2);
        }

        // The subset runs to the end of the declaration, so nothing after it is scanned.
        tokenEndOffset = endOffset;
        break;
      case '\'':
      case '\"':

        // Quoted public or system identifier
        tokenEndOffset = findNameOrValueTokenEnd(_elementLexer);
        tokenValue = "";

        if (tokenEndOffset - tokenStartOffset > 2) {
          tokenValue =
            getStringValue(tokenStartOffset + 1, tokenEndOffset - 1);
        }

        // After PUBLIC, the first quoted string is the public identifier and any later one is the
        // system identifier; after SYSTEM, or with no keyword, every quoted string becomes the
        // system identifier.
        if (publicID == null && docTypeIsPublic) {
          publicID = tokenValue;
        } else {
          systemID = tokenValue;
        }

        break;

      default:

        // The root element is a word that's not "PUBLIC" or "SYSTEM",
        // so must be the root.
        tokenEndOffset = findNameOrValueTokenEnd(_elementLexer);
        tokenValue = getStringValue(tokenStartOffset, tokenEndOffset);

        if ("PUBLIC".equals(tokenValue)) {
          docTypeIsPublic = true;
        } else if ("SYSTEM".equals(tokenValue)) {
          docTypeIsPublic = false;
        } else {
          // Only the first such name is used.
          if (rootElementName == null) {
            rootElementName = tokenValue;
          }
        }

        break;
      }

      // The lexer is set to the token end; the increment only moves the local offset that the next
      // whitespace search starts from.
      _elementLexer.setPosition(tokenEndOffset++);
    }

    // Resolve the root element name against the current namespace
    // declarations.
    ResolvedName rootElement =
      createResolvedName(rootElementName, namespaceDecls, false);
    DocumentScannerScope currentScope =
      (DocumentScannerScope) scopeStack.get(scopeStack.size() - 1);
    DocumentScannerScope proposedScope =
      new DocumentScannerScope(currentScope.getNamespaceScope() + 1);

    handleDocumentType(namespaceDecls, proposedScope, rootElement, publicID,
                       systemID, inlineDTD, locator);
  }

  protected void handleDocumentType(NamespaceDeclarations namespaceDecls,
                                    DocumentScannerScope proposedScope,
                                    ResolvedName rootElement,
                                    String publicID,
                                    String systemID,
                                    String inlineDTD,
                                    SimpleLocator locator) {
    _handler.handleDocumentType(rootElement, publicID, systemID, locator);
  }

  /**
   * Resolves any embedded entity references in the string marked by
   * startOffset and endOffset.  If no entity references are present, that
   * string is used as the value.
   * @param startOffset the starting offset of the attribute value.
   * @param endOffset the ending offset of the attribute value.
   * @param inAttributeValue true if this value is inside of an attribute
   * @return the string and locator
   */
  protected StringAndLocator parseContentString(int startOffset,
                                                int endOffset,
                                                boolean inAttributeValue) {
    String resultString;
    TextLocator resultLocator;
    int length = endOffset - startOffset;

    // Spans of two characters or fewer are taken as plain text, since the shortest reference this
    // class resolves, such as "&#1;", has four characters.
    if (length > 2) {
      List contentLocators = new ArrayList();
      StringBuffer resultBuffer = new StringBuffer(length);

      char[] chars = _buffer.getChars(startOffset, length);
      char[] entityStartChars = getEntityStartCharacters(inAttributeValue);
      int startIndex = 0;
      boolean currentCharEntityStart = false;

      for (int currentIndex = 0; currentIndex < length; currentIndex++) {
        char currentChar = chars[currentIndex];

        for (int i = 0; i < entityStartChars.length; i++) {

          if (currentChar == entityStartChars[i]) {
            currentCharEntityStart = true;
            break;
          }
        }

        if (currentCharEntityStart) {
          currentCharEntityStart = false;

          // findEntityEnd returns -1 when no ';' follows, so an unterminated '&' and the text
          // after it stay in the current plain run and are flushed with it.
          int entityEnd = findEntityEnd(chars, currentIndex);

          if (entityEnd >= currentIndex) {

            if (currentIndex != startIndex) {
              // Flush the plain text preceding the entity reference.
              resultBuffer.append(chars, startIndex, (currentIndex - startIndex));
              contentLocators.add(
                _manager.createSimpleLocator(startOffset+startIndex,
                                             startOffset+(currentIndex))
                                  );
            }

            // The length includes both the '&' and the ';': for "&amp;" at index 3, entityEnd is 7
            // and entityLength is 5.
            int entityLength = entityEnd - currentIndex + 1;
            // entity is an entity reference, so we need to resolve it
            String entity = new String(chars, currentIndex, entityLength);
            String resolvedEntity = parseEntityReference(entity, inAttributeValue);

            resultBuffer.append(resolvedEntity);
            contentLocators.add(_manager.createEntityRefLocator(
                                         startOffset+currentIndex,
                                         (startOffset+entityEnd)+1,
                                         entity,
                                         resolvedEntity,
                                         true)
                                  );
            // The loop's increment then moves to the first character after the ';', which is where
            // the next plain run starts.
            currentIndex = entityEnd;
            startIndex = entityEnd + 1;
          }


        }
      }

      // Append any leftover data.
      if (startIndex < length) {
        resultBuffer.append(chars, startIndex, (length - startIndex));
        contentLocators.add(
          _manager.createSimpleLocator(startOffset+startIndex,
                                       startOffset+(length))
                              );
      }

      resultString = resultBuffer.toString();
      resultLocator = _manager.createTextLocator(contentLocators);
    } else {
      resultString = getStringValue(startOffset, endOffset);
      SimpleLocator simple = _manager.createSimpleLocator(startOffset, endOffset);
      resultLocator = _manager.createTextLocator(
                                     Collections.singletonList(simple)
                                   );
    }
    return new StringAndLocator(resultString, resultLocator);
  }

  /**
   * Provides the characters that indicate the start of an entity reference.
   * The default is '&'.
   * @param inAttributeValue indicates if the characters are for an attribute
   * @return the char array of delimeters
   */
  protected char[] getEntityStartCharacters(boolean inAttributeValue) {
    return _defaultEntityStartCharacters;
  }

  /**
   * Finds the index of the last character in this entity reference.
   * @param chars the character array containing the reference
   * @param entityStartIndex the index that starts the entity
   * @return the index of the last character in the reference
   */
  protected int findEntityEnd(char[] chars, int entityStartIndex) {

    int entityEndIndex = -1;

    if (chars[entityStartIndex] == '&') {

      // The search runs to the end of the array, so the ';' closing a later reference can end this
      // one; for "a & b &lt;" the span runs from the first '&' to the final ';'.
      for (int currentIndex = entityStartIndex + 1;
           currentIndex < chars.length; currentIndex++) {

        if (chars[currentIndex] == ';') {
          entityEndIndex = currentIndex;
          break;
        }
      }
    }

    return entityEndIndex;
  }

  /**
   * Finds the replacement text for a given entity given its name.  This
   * method is very simple and only supports built-in entity references.
   * Subclasses can override this method to add user-defined entity references
   * or support more references.
   * @param entityRef the entity reference as in &nbsp;.
   * @param inAttributeValue indicates if the reference is found in an attribute
   * @return the entity replacement text as in " ".
   */
  protected String parseEntityReference(String entityRef, boolean inAttributeValue) {
    String replacementText = null;

    try {

      if (entityRef.charAt(0) == '&') {
        // This strips the leading '&' and the trailing character, which findEntityEnd guarantees
        // is ';', leaving "amp" or "#x41".
        String copy = entityRef.substring(1, entityRef.length() - 1);
        char aChar = 0;

        if (copy.charAt(0) == '#') {

          // Only a lower-case 'x' selects hexadecimal; "&#X41;" fails to parse as decimal and
          // falls back to the literal reference text.
          if (copy.charAt(1) == 'x') {
            copy = copy.substring(2);
            // The cast keeps only the low 16 bits, so a code point above U+FFFF turns into a
            // single unrelated char rather than a surrogate pair.
            aChar = (char) Integer.parseInt(copy, 16);
          } else {
            copy = copy.substring(1);
            aChar = (char) Integer.parseInt(copy, 10);
          }
          replacementText = String.valueOf(aChar);
        } else {
          replacementText = getEntityReplacementText(copy);
        }
      }
    } catch (Exception e) {
      replacementText = null;
    }

    // If the entity lookup failed, then return the actual string.
    if (replacementText == null) {
      replacementText = entityRef;
    }

    return replacementText;
  }

  /**
   * Returns the replacement text for a given entity.  This method only supports
   * built-in entities, and can be overridden by subclasses to support user-defined
   * entities.
   * @param entityRef the entity to look up.
   * @return the replacement text.
   */
  protected String getEntityReplacementText(String entityRef) {
    String replacementText = null;

    if (entityRef != null) {
      replacementText = (String)_predefinedEntities.get(entityRef);
    }

    return replacementText;
  }

  /**
   * Finds the end of the current name or value token, given current lexer
   * state.  Subclasses should take the lexer and advance it to the end of
   * the token from within parseDocumentType, which is language specific.
   * @param lexer the current element lexer.
   * @return the ending position.
   */
  protected abstract int findNameOrValueTokenEnd(Lexer lexer);

  /**
   * Retrieves the substring of the buffer between the given start and
   * end offsets.
   * @param startOffset the starting location of the string.
   * @param endOffset the ending location of the string.
   * @return the string value contained within the start and end offset.
   */
  protected final String getStringValue(int startOffset,
                                        int endOffset) {
    // The end offset is exclusive; the length passed is endOffset - startOffset.
    return new String(_buffer.getChars(startOffset, endOffset - startOffset));
  }

  /**
   * Returns the position of the first character that isn't whitespace.
   */
  protected final int findNextTokenStart(int startOffset, int endOffset) {

    for (int currentOffset = startOffset; currentOffset < endOffset;
         currentOffset++) {
      char c = _buffer.getChar(currentOffset);

      switch (c) {
      case ' ':
      case '\n':
      case '\t':
      case '\f':
      case '\r':
        continue;
      default:
        return currentOffset;
      }
    }

    // -1 means the span held only whitespace or was empty.
    return -1;
  }

  /**
   * Returns the next position of the first whitespace character
   * in a series of non-whitespace characters, starting at startOffset.
   */
  protected final int findTokenEnd(int startOffset, int endOffset) {

    for (int currentOffset = startOffset; currentOffset < endOffset;
         currentOffset++) {
      char c = _buffer.getChar(currentOffset);

      switch (c) {
      case ' ':
      case '\n':
      case '\t':
      case '\f':
      case '\r':
        return currentOffset;
      default:
        continue;
      }
    }

    // A token with no whitespace after it ends at the span end.
    return endOffset;
  }

  /**
   * Returns the text buffer associated with this scanner
   */
  protected final ReadTextBuffer getBuffer() {
    return _buffer;
  }

  /**
   * Returns the LocatorManager associated with this scanner
   */
  protected final LocatorManager getManager() {
    return _manager;
  }

  /**
   * Returns the DocumentHandler associated with this scanner
   */
  protected final DocumentHandler getHandler() {
    return _handler;
  }

  /**
   * Returns the document lexer
   */
  protected final Lexer getDocumentLexer() {
    return _documentLexer;
  }

  /**
   * Returns the element lexer
   */
  protected final Lexer getElementLexer() {
    return _elementLexer;
  }

  /**
   * Returns the current position of the caret
   */
  protected final int getCaretPosition() {
    return _caretPosition;
  }

  /**
   * Returns a value indicating if the caret location is within the span
   * of the given locator.
   */
  protected final boolean caretInsideLocator(Locator locator,
                                             int caretPosition,
                                             boolean complete) {
    // don't need to consider caret position if equal to locator start
    if (caretPosition > locator.getStartOffset()) {
      int endOffset = locator.getEndOffset();

      // for a complete declaration, a caret at the end of the
      // declaration does not count as inside
      if (complete) {
        // For a complete tag, a caret just after the '>' is outside it.
        if (caretPosition < endOffset) {
          return true;
        }
      } else {
        // want to include carets at end of locator
        if (caretPosition <= endOffset) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Declared in this class so that a single call parseContentString
   * can return both a String and a TextLocator.
   */
  protected final static class StringAndLocator {
    public final String      str;
    public final TextLocator loc;

    public StringAndLocator (
      String      str,
      TextLocator loc)
    {
      this.str = str;
      this.loc = loc;
    }
  }

  /**
   * Called first in the constructor so every field has a known value before the lexer null check
   * can throw; the caret defaults to -1 (no limit) and attribute declarations are reused by
   * default.
   */
  private final void initializeFields() {
    _buffer = null;
    _handler = null;
    _manager = null;
    _documentLexer = null;
    _elementLexer = null;
    _currentElementDecl = null;
    _reuseAttributeDecls = true;
    _caretPosition = -1;
    _stopRequested = false;
  }

  private static final HashMap _predefinedEntities = new HashMap(13);

  static
  {
    // Add built-in entity references
    _predefinedEntities.put("amp", "&");
    _predefinedEntities.put("lt", "<");
    _predefinedEntities.put("gt", ">");
    _predefinedEntities.put("apos", "'");
    _predefinedEntities.put("quot", "\"");
  }

  /**
   * Shared by every instance and returned directly by getEntityStartCharacters, so a caller that
   * writes into the returned array changes the start characters for all scanners.
   */
  private static final char[] _defaultEntityStartCharacters = new char[]{'&'};
}
