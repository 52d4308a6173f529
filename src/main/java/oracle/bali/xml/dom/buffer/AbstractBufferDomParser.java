package oracle.bali.xml.dom.buffer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.EntityRefLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.DocumentHandler;
import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.dom.whitespace.WhitespaceMode;
import oracle.bali.xml.dom.whitespace.WhitespaceResult;
import oracle.javatools.buffer.ReadTextBuffer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * This class provides the buffer-DOM implementation of the
 * {@link DocumentHandler}, which is the callback interface from
 * {@link DocumentScanner}. It overrides all of the handler routines,
 * and the other methods of this class provide an environment in support
 * of that parsing event handling.  This class encompasses functionality
 * common to all current forms of buffer-based DOM parsing/creation,
 * which includes:
 *  <ul>
 *   <li>Building a complete DOM document from a buffer.</li>
 *   <li>Filling in a scratch DOM to cache the results of partial
 *       text parsing.</li>
 *  </ul>
 *
 *  <p>Subclass implementers must program responses to a few key
 *  events, and fill in some algorithmic details, but in general
 *  most of the handling already follows a certain pattern. The handling
 *  encompasses the following areas:
 *   <ul>
 *    <li>(abstract) Building or adding to a DOM {@link Document}
 *        based on parsing events.</li>
 *    <li>Mapping of DOM {@link Node}s to {@link Locator}s, using
 *        a provided mapping.</li>
 *    <li>Tracking and postprocessing of {@link Text} nodes created
 *        under whitespace mode {@link WhitespaceMode#MODE_TRIM}.
 *        In particular: removing any initial or final child
 *        {@link Text} nodes if all whitespace, or all whitespace
 *        on the boundary.</li>
 *    <li>Any whitespace policy determination, which
 *        is delegated to the appropriate
 *        {@link oracle.bali.xml.dom.whitespace.WhitespaceHandler}.</li>
 *    <li>Provision to clear the regular locators while retaining the
 *        declaration and DOCTYPE locators.</li>
 *   </ul>
 */
abstract class AbstractBufferDomParser implements DocumentHandler
{
  // ---------------------------------------------------------------------
  // CONSTRUCTION
  // ---------------------------------------------------------------------

  /**
   * Creates a parser for the given DOM implementation, parser configuration
   * and whitespace handler.
   */
  protected AbstractBufferDomParser(DOMImplementation domImpl,
                                    ParserConfiguration parserConfiguration,
                                    WhitespaceHandler whitespaceHandler)
  {
    // Fields are reset before the argument checks, so the trim list exists even if construction
    // goes no further than a throw.
    _initFields();

    if (domImpl == null)
    {
      throw new IllegalArgumentException("null DOMImplementation");
    }

    if (whitespaceHandler == null)
    {
      throw new IllegalArgumentException("null WhitespaceHandler");
    }

    // The parser configuration may be null here, but doParse dereferences it, so a parser built
    // without one cannot scan.
    _domImpl              = domImpl;
    _parserConfiguration  = parserConfiguration;
    _whitespaceHandler    = whitespaceHandler;
  }


  // ---------------------------------------------------------------------
  // EVENT HANDLING (METHODS FROM DocumentHandler)
  // ---------------------------------------------------------------------

  public void handleStartElement(ResolvedName name, AttributeDeclarations attrs,
                                 ElementLocator locator)
  {
    _handleElement(name, attrs, locator, false);
  }

  public void handleEmptyElement(ResolvedName name, AttributeDeclarations attrs,
                                 ElementLocator locator)
  {
    _handleElement(name, attrs, locator, true);
  }

  public void handleEndElement(ResolvedName name, SimpleLocator endTagLocator,
                               boolean isMatchingStartTag)
  {
    // An end tag with no open element, or arriving while the parent is the document or null, is
    // ignored: the parent does not move and no locator is updated.
    if (_currentParent != null && _currentParent.getNodeType() == Node.ELEMENT_NODE)
    {
      // end tag locator for element
      if (_locatorMap != null)
      {
        ElementLocator elementLocator =
          (ElementLocator) _locatorMap.get(_currentParent);
  
        if (elementLocator != null)
        {
          // Only elements that were actually mapped get their end tag recorded; the flag is false
          // when the end tag did not match its start tag.
          elementLocator.setEndTagLocator(endTagLocator);
          elementLocator.setEndTagComplete(isMatchingStartTag);
        }
      }
  
      // The parent is popped even when the element has no locator, so nesting stays balanced with
      // the start-tag events.
      _currentParent = _currentParent.getParentNode();
    }
  }

  public void handleCDATASection(String characters, SimpleLocator locator)
  {
    CDATASection cDATASection = null;
    try {
      // Outside the root element no CDATA node is created, and its locator is detached below
      // instead.
      if (_parentAllowsCharacterContent()) {
        cDATASection = this.getOwnerDocument().createCDATASection(characters);
      }
    } catch (Exception e) {
      cDATASection = null;
      getLogger().log(Level.WARNING, "Exception creating CDATA", e);
    }

    if (cDATASection!=null)
    {
      _currentParent.appendChild(cDATASection);

      // cdata locator
      mapToLocator(cDATASection, locator);
    }
    else
    {
      // CDATA section dropped; release its locator
      _manager.detach(locator);
    }
  }

  public void handleText(String origCharacters, TextLocator origLocator)
  {
    // Callers must never report empty text; the locator arithmetic below depends on a non-zero
    // length.
    assert (origCharacters.length() > 0) : "must have some characters";
    assert (origLocator.getLength() > 0) : "must have some location";

    String characters = origCharacters;
    Text textNode = null;
    TextLocator textLocator = null;

    // register the locators enclosed by the original text locator with
    // the locator manager
    origLocator.attach(_manager, false);

    // was current parent placed in the correct place in the DOM tree?
    if (!_parentAllowsCharacterContent())
    {
      // no, so do not create Text Node or Locator
      return;
    }

    // apply whitespace handler
    WhitespaceMode mode = WhitespaceMode.MODE_PRESERVE;
    // The attach call with false registers only the enclosed locators. It happens before the
    // character-content check, so those locators are attached even when the text is then dropped.
    if (_currentParent != null)
    {
      // Potential element is *not* always the parent, so determine it.
      Element potentialParentElement = this.getPotentialParentElement(_currentParent);

      if (potentialParentElement != null)
      {
        mode = getWhitespaceHandler().getElementContentWhitespaceMode(getTraversalForWhitespaceHandler(),
                                                                      potentialParentElement);
      }
    }
    // A null result means the mode left the text untouched, so the original locator can be reused
    // whole.
    WhitespaceResult result = mode.apply(characters);
    if (result == null)
    {
      // eligible for reuse
      origLocator.attach(_manager, true);
      textLocator = origLocator;
    }
    else
    {
      // The whitespace bit set is indexed by position in the original characters, so a result of
      // any other length would misalign every offset in _makeTextLocator.
      if (characters.length() != result.getTotalLength())
      {
        throw new IllegalStateException("Result has wrong length. Chars=||" +
                                        characters + "|| " +
                                        "charsLen=" + characters.length() +
                                        " resultLen=" + result.getTotalLength());
      }

      // The text was all whitespace and is trimmed away entirely, so no node is made and
      // textLocator stays null.
      if (result.isEmpty())
      {
        // do not create Text DOM Node or Locator
        characters = null;
      }
      else
      {
        characters = result.getValue();

        // Nothing was removed, so the original region still describes the content exactly and is
        // attached as a whole.
        if (result.hasNoWhitespace())
        {
          // need to reuse entire region for one content Locator
          origLocator.attach(_manager, true);
          textLocator = origLocator;
        }
        else
        {
          // create a new text locator
          textLocator = _makeTextLocator(origCharacters,
                                         origLocator,
                                         result);
        }
      } // whitespace result is not 'empty'
    } // whitespace result is null

    // create text Node if we have some characters left over after whitespace
    // mode was applied
    if (characters != null)
    {
      try {
        textNode = this.getOwnerDocument().createTextNode(characters);
      } catch (Exception e) {
        textNode = null;
        getLogger().log(Level.WARNING, "Exception creating Text", e);
      }
    }

    // If node creation failed, the locator prepared above is left attached but is not mapped to
    // any node.
    if (textNode!=null)
    {
      if (textLocator == null)
      {
        throw new IllegalStateException("no locator! text="+textNode);
      }

      _currentParent.appendChild(textNode);

      // text locator
      this.mapToLocator(textNode, textLocator);

      // Track Text nodes which are trimmed so that leading and trailing
      // spaces of the first and last children can be discarded once the
      // document scan is done.
      if (mode == WhitespaceMode.MODE_TRIM)
      {
        // Trimmed nodes are collected so that doParse can strip the boundary space only after all
        // siblings exist; until then it is not known which node is first or last.
        _textNodesWithModeTrim.add(textNode);
      }
    } // text node is not null
  } // handleText(String, TextLocator)

  public void handleProcessingInstruction(String target, String data, SimpleLocator locator)
  {
    ProcessingInstruction processingInstruction = null;
    // A PI with no target is never created; its locator is detached in the else branch.
    if (target!=null)
    {
      try {
        // Before the root element exists there is no owner document, so a scratch document
        // supplies the factory and the subclass decides where the node goes.
        if (getOwnerDocument() != null) {
          processingInstruction =
          getOwnerDocument().createProcessingInstruction(target, data);
        } else {
          // tricky case just before root element and during prolog;
          // ensure a Document context to create the PI.
          Document scratchDocument = DomUtils.getScratchDocument();
          processingInstruction =
            scratchDocument.createProcessingInstruction(target, data);  
        }
      } catch (Exception e) {
        processingInstruction = null;
        getLogger().log(Level.WARNING, "Exception creating PI", e);
      }
    }

    if (processingInstruction!=null)
    {
      if (getOwnerDocument() != null) {
        // PI in or outside the root element; common case.
        _currentParent.appendChild(processingInstruction);
        // PI Locator
        mapToLocator(processingInstruction, locator);
      } else {
        handleCommentOrPIBeforeDocumentCreated(processingInstruction, locator);
      }
    }
    else
    {
      // PI dropped; release its locator
      _manager.detach(locator);
    }
  }

  public void handleComment(String characters, SimpleLocator locator)
  {
    Comment comment = null;
    try {
      if (getOwnerDocument() != null) {
        comment = getOwnerDocument().createComment(characters);
      } else {
        // tricky case just before root element and during prolog;
        // ensure a Document context to create the comment.
        Document scratchDocument = DomUtils.getScratchDocument();
        comment = scratchDocument.createComment(characters);
      }
    } catch (Exception e) {
      comment = null;
      getLogger().log(Level.WARNING, "Exception creating Comment", e);
    }

    if (comment!=null)
    {
      // The owner document is checked again rather than reusing the earlier test, and the node is
      // appended only when that document exists.
      if (getOwnerDocument() != null) {
        // Comment in or outside the root element; common case.
        _currentParent.appendChild(comment);
        // Comment Locator
        mapToLocator(comment, locator);
      } else {
        handleCommentOrPIBeforeDocumentCreated(comment, locator);
      }
    }
    else
    {
      // Comment dropped; release its locator
      _manager.detach(locator);
    }
  }

  // ---------------------------------------------------------------------
  // PUBLIC METHODS
  // ---------------------------------------------------------------------

  /**
   * Returns the DOMImplementation.
   *
   * @return a DOMImplementation; never <code>null</code>
   */
  public final DOMImplementation getDOMImplementation()
  {
    return _domImpl;
  }

  /**
   * Returns the WhitespaceHandler.
   *
   * @return a WhitespaceHandler; never <code>null</code>
   */
  public final WhitespaceHandler getWhitespaceHandler()
  {
    return _whitespaceHandler;
  }

  /**
   * Returns the ParserConfiguration.
   *
   * @return a ParserConfiguration; possibly null
   */
  public final ParserConfiguration getParserConfiguration()
  {
    return _parserConfiguration;
  }


  // ---------------------------------------------------------------------
  // METHODS
  // ---------------------------------------------------------------------

  /**
   * Returns the logger used by this parser; subclasses may override
   * to supply their own.
   * @return Logger instance by which this AbstractBufferDomParser instance
   *         may emit logging messages regarding this class's operation.
   */
  protected Logger getLogger()
  {
    return _LOGGER;
  }

  /**
   * Actually initiates buffer scanning and subsequent handling of
   * DOM construction or addition given the scanned locations.
   *
   * @param textBuffer the buffer to scan.
   * @param manager the {@link LocatorManager} instance in which
   *   the {@link Locator}s that are to be created reside and by
   *   which they will be managed.
   * @param mapping the mapping or note of association from
   *   the {@link Node}s that are encountered to the {@link Locator}s
   *   to which they map.
   * @param wholeDocParent the initial parent for created nodes.
   * @param existingNamespaceDecls namespaces already in scope
   *   when the parsing begins, supplied in order to support
   *   partial DOM creation.
   */
  protected final void doParse(ReadTextBuffer textBuffer,
                               LocatorManager manager,
                               Map mapping,
                               Node wholeDocParent,
                               NamespaceDeclarations existingNamespaceDecls)
  {
    _locatorMap       = mapping;
    _manager          = manager;
    _currentParent    = wholeDocParent;

    // Clear nodes saved for trimming.
    _textNodesWithModeTrim.clear();

    // Notify whitespace handler that (quite possibly) whitespace skipping
    // events will be received by the XML document scanner code below.
    getWhitespaceHandler().beginCacheablePeriod();
    try
    {
        DocumentScanner scanner = this.getParserConfiguration().createDocumentScanner();
        scanner.scanDocument(textBuffer, this, manager, existingNamespaceDecls);
    } // try to run the parser
    // In case scanDocument itself throws, log the throwable and go on.
    // We do allow ThreadDeath to propagate.
    catch (ThreadDeath td)
    {
      throw td;
    }
    catch (Throwable t)
    {
      getLogger().log(Level.SEVERE, "Unexpected error in document scanner", t);
    }

    // Post process on nodes which were trimmed, removing resultant leading or
    // trailing whitespace as appropriate.
    if (!_textNodesWithModeTrim.isEmpty())
    {
      Iterator itor = _textNodesWithModeTrim.iterator();
      while (itor.hasNext())
      {
        Text trimmedText = (Text) itor.next();
        _postProcessTrimTextNode(trimmedText);
      }
    } // there are Text nodes with mode "trim"
  }


  /**
   * Provides cleanup for methods such as {@link #doParse} for a derived
   * class object to invoke upon completion of its doParse routine.
   */
  protected final void doCleanup()
  {
    _locatorMap = null;
    _manager = null;
    _currentParent = null;
    // Remove the state of trimmed Text nodes.
    _textNodesWithModeTrim.clear();
    getWhitespaceHandler().endCacheablePeriod();
  }

  /**
   * Removes all {@link Locator}s other than the Declaration and DOCTYPE
   * locators.  This method is necessary for addition of new subtrees to a
   * scratch document containing previous content.
   */
  protected final void clearRegularLocators()
  {
    // The declaration and DOCTYPE locators are read before the clear. They are keyed by constants,
    // not nodes, and must survive into the next subtree parse.
    Locator xmlDeclLoc = (Locator) _locatorMap.get(BufferDomDocumentParser.DECLARATION_LOCATOR_KEY);
    Locator docTypeLoc = (Locator) _locatorMap.get(BufferDomDocumentParser.DOCUMENT_TYPE_LOCATOR_KEY);

    _manager.clear();

    _locatorMap.clear();
    

    // reestablish retained Declaration and DOCTYPE locators
    _restore(BufferDomDocumentParser.DECLARATION_LOCATOR_KEY, xmlDeclLoc);
    _restore(BufferDomDocumentParser.DOCUMENT_TYPE_LOCATOR_KEY, docTypeLoc);
  }

  /**
   * Maps a {@link Node} to a given {@link Locator} instance.
   *
   * @param node the {@link Node} key which is to be mapped.
   * @param locator the {@link Locator} which constitutes the mapped-to value.
   */
  protected final void mapToLocator(Object node, Locator locator)
  {
    // A null node is skipped, so a failed creation never puts a null key into the map.
    if (node!=null)
    {
      _locatorMap.put(node, locator);
    }
  }

  /**
   * Returns the internal {@link LocatorManager} field for use by all parsing
   * subclasses.
   * @return the internal {@link LocatorManager} field.
   */
  protected final LocatorManager getLocatorManager()
  {
    return _manager;
  }


  /**
   * Sets the "current parent" which is used by various handler methods
   * to discern where newly created nodes should be appended.
   * @param currentParent the new current parent node.
   */
  protected final void setCurrentParent(Node currentParent)
  {
    _currentParent = currentParent;
  }


  /**
   * Returns the {@link TreeTraversal} used by our internal instance of
   * {@link WhitespaceHandler} when determining whitespace modes.
   * By default we use a standard {@link DocumentTreeTraversal} instance,
   * because that represents the true DOM tree hierarchy. Subclasses
   * may override this method to influence whitespace handling.
   * @return the {@link TreeTraversal} used by our internal instance
   *   of {@link WhitespaceHandler}.
   */
  protected TreeTraversal getTraversalForWhitespaceHandler()
  {
    return DocumentTreeTraversal.INSTANCE;
  }


  /**
   * Returns the potential content parent for the given "true" parent
   * node.  By default the trueParent is returned as an Element, but
   * subclasses may override this method and provide different determinations
   * of the {@link Element} appropriate for use in ascertaining
   * the correct {@link WhitespaceMode} to apply to a given textual
   * region.
   *
   * @param trueParent the "true" parent node.
   * @return an {@link Element} to be used in whitespace policy
   *   determination of a corresponding text region.
   */
  protected Element getPotentialParentElement(Node trueParent)
  {
    return DomUtils.asElement(trueParent);
  }


  // ---------------------------------------------------------------------
  // HOOK METHODS
  // ---------------------------------------------------------------------

  /**
   * Returns the <code>Document</code> instance appropriate to use
   * in <code>Node</code> and/or <code>Locator</code> map creation.
   *
   * @return the <code>Document</code>; may be <code>null</code>
   *   if we're in the process of creating the document.
   */
  protected abstract Document getOwnerDocument();


  /**
   * Handles either a Comment or a ProcessingInstruction node
   * which is found prior to the creation of the document.
   * @param preInstruction the {@link ProcessingInstruction} or
   *   {@link Comment} node.
   * @param locator the node's location in its source.
   */
  protected abstract void handleCommentOrPIBeforeDocumentCreated(
                                                                  Node preInstruction, Locator locator);
  /**
   * Handles the element creation which is encountered prior to the
   * existence of an actual document node.
   *
   * @param name the new element's name.
   * @param locator the element's region in its source.
   *
   * @return the created {@link Element}, or <code>null</code> if none.
   */
  protected abstract Element handleElementBeforeDocumentCreated(ResolvedName name,
                                                                ElementLocator locator);


  // ---------------------------------------------------------------------
  // PRIVATE METHODS
  // ---------------------------------------------------------------------

  private void _handleElement(ResolvedName name, AttributeDeclarations attrs,
                              ElementLocator locator, boolean empty)
  {
    Element newElement = null;

    // Filtered Element creation as appropriate
    if (name.getLocalName() != null)
    {
      // create element
      if (getOwnerDocument() == null)
      {
        // We're prior to the existence of a document
        newElement = this.handleElementBeforeDocumentCreated(name, locator);
      }
      else if (_currentParent == getOwnerDocument())
      {
        // there can only be one element under a document
        newElement = null;
      }
      else
      {
        try {
          newElement  = getOwnerDocument().createElementNS(name.getNamespace(), name.getRawName());
        } catch (Exception e) {
          newElement = null;
          getLogger().log(Level.WARNING, "Exception creating Element", e);
        }

        if (newElement != null)
        {
          _currentParent.appendChild(newElement);
        }
      }
    }

    if (newElement != null)
    {
      // map to locator
      mapToLocator(newElement, locator);

      // Attributes
      _handleAttributes(newElement, attrs);

      // don't set current parent for empty elements
      if (!empty)
      {
        // Only non-empty elements become the parent, since an empty element gets no end-tag event
        // to pop it.
        _currentParent = newElement;
      }
      else if (_currentParent == null)
      {
        // no current parent yet; use the parent of this new element.
        _currentParent = newElement.getParentNode();
      }
    }
  }

  private void _handleAttributes(Element element, AttributeDeclarations attrs)
  {
    ResolvedName name     = null;
    String value          = null;
    AttributeLocator locator  = null;

    Attr anAttribute = null;
    for (int i=0; i < attrs.getLength(); i++)
    {
      anAttribute = null;

      // data
      name = attrs.getResolvedName(i);
      value = attrs.getValue(i);
      locator = attrs.getLocator(i);

      // attributes without a local name are dropped
      String localName = name.getLocalName();
      // Attributes with no local name are skipped, and their locators are not mapped.
      if (localName != null)
      {
        // create Attr Node
        try {
          anAttribute = getOwnerDocument().createAttributeNS(name.getNamespace(), name.getRawName());
        } catch (Exception e) {
          anAttribute = null;
          getLogger().log(Level.WARNING, "Exception creating Attr", e);
        }

        // Attribute set and value thence
        if (anAttribute != null)
        {
          element.setAttributeNodeNS(anAttribute);

          // Whitespace operation here when creating Attr Node
          if (value != null)
          {
            WhitespaceMode mode = getWhitespaceHandler().getAttributeContentWhitespaceMode(
                                                           getTraversalForWhitespaceHandler(),
                                                           element, name.getNamespace(),
                                                           name.getLocalName());

            // A null result leaves the raw value unchanged.
            WhitespaceResult result = mode.apply(value);
            if (result != null)
            {
              value = result.getValue();
            }
          }

          // Unless our whitespace algorithm determined we should trim
          // utterly away, set value to Attr on parent Element
          if (value != null)
          {
            anAttribute.setValue(value);
          }

          // using attr node as key
          mapToLocator(anAttribute, locator);
        }
      } // non-null local name
    }
  }

  private TextLocator _makeTextLocator(String origCharacters,
                                       TextLocator origLocator,
                                       WhitespaceResult result)
  {
    List whitespaceLocators = new ArrayList(0);
    List contentLocators = new ArrayList(0);

    // An adjustment is necessary on the enclosed locators because a nested
    // entity or character reference occupies more raw characters than its
    // replacement text.

    // This variable keeps track of the overall accumulated amount by
    // which nested locator indices must be shifted to obtain their true
    // indices in our values.
    int startingOffset = origLocator.getStartOffset();
    // Enclosed locators hold raw buffer offsets, while bits in the whitespace set index the
    // replacement characters. This running skip converts one to the other. For example, with text
    // starting at 100, a 5-char "&amp;" at 103 maps to index 3; afterwards the skip grows by 4, so
    // a plain locator at 108 maps to index 4.
    int precedingCharsToSkip = startingOffset;

    BitSet whitespaceIndices = result.getWhitespaceBitSet();

    Iterator origContentItor = origLocator.getContentLocators().iterator();
    while (origContentItor.hasNext())
    {
      boolean reuseOrigLocator = false;

      SimpleLocator curOrigLocator = (SimpleLocator) origContentItor.next();
      // Zero-length pieces carry no characters and would otherwise produce empty runs, so they are
      // logged and skipped.
      if (curOrigLocator.getLength() == 0)
      {
        if (getLogger().isLoggable(Level.WARNING))
        {
          getLogger().log(Level.WARNING,
                          "zero-length locator {0} found inside {1} for text ||{2}||",
                          new Object[]{ curOrigLocator, origLocator,
                                                        origCharacters });
        }
        continue;
      }


      // Entity and character references are recognized as EntityRefLocators
      if (curOrigLocator instanceof EntityRefLocator)
      {
        EntityRefLocator erl = (EntityRefLocator) curOrigLocator;

        int replacementLength = erl.getReplacementText().length();
        boolean foundNonWs = false;

        // index of this locator's replacement text, adjusted downward
        // by the "lost" positions prior to this one
        int adjustedCurStart = erl.getStartOffset() - precedingCharsToSkip;

        // A reference counts as content if any of its replacement characters is not whitespace;
        // references are never split.
        for (int i = 0; i < replacementLength; i++)
        {
          // is char at this index real text?
          if (!whitespaceIndices.get(adjustedCurStart + i))
          {
            foundNonWs = true;
            break;
          }
        }

        // adjust for resultant difference in total
        // raw text length and replacement text length
        int deltaSize = erl.getLength() - replacementLength;
        // The skip grows by the raw length minus the replacement length whether or not the
        // reference is kept, so later offsets stay aligned.
        precedingCharsToSkip += deltaSize;

        if (!foundNonWs)
        {
          // Whitespace before the first content piece is dropped entirely, which trims the leading
          // whitespace from the locator.
          if (!contentLocators.isEmpty()) // drop whitespace at beginning
          {
            erl.attach(_manager, true);
            whitespaceLocators.add(erl);
          }
        }
        else
        {
          // found non-whitespace; use the reference locator as is
          reuseOrigLocator = true;
        }
      }
      else // not a reference; faster processing
      {
        // adjustment to account for previous length discrepancy
        int adjustedCurStart = curOrigLocator.getStartOffset()  - precedingCharsToSkip;
        int adjustedCurEnd = curOrigLocator.getEndOffset() - precedingCharsToSkip;

        // nextSetBit returns -1 when no whitespace bit is left, and that would fall into the
        // per-character path even though the piece is pure content.
        int firstWsIndex = whitespaceIndices.nextSetBit(adjustedCurStart);

        // whether the iterated over locator contains no whitespace
        if (firstWsIndex >= adjustedCurEnd)
        {
          reuseOrigLocator = true;
        }
        else
        {
          // mixed whitespace and non-whitespace; hence, must process
          // each character for whitespace
          _processEachCharForWhitespace(whitespaceLocators,
                                        contentLocators,
                                        whitespaceIndices,
                                        precedingCharsToSkip,
                                        adjustedCurStart,
                                        adjustedCurEnd);
        }
      } // current enclosed locator is not an EntityRefLocator

      if (reuseOrigLocator)
      {
        // attach to manager, and register as content locator
        // because the original enclosed locator is completely
        // content and not whitespace
        _manager.attach(curOrigLocator);
        contentLocators.add(curOrigLocator);
      }
    }

    // remove trailing whitespace locators, working from the end of the list
    int wsCount = whitespaceLocators.size();
    // Whitespace pieces touching the overall end are peeled off from the back while they stay
    // contiguous, which trims trailing whitespace. The first gap stops the loop.
    if (wsCount > 0)
    {
      int totalEnd = origLocator.getEndOffset();
      ListIterator wsItor = whitespaceLocators.listIterator(wsCount);
      while (wsItor.hasPrevious())
      {
        Locator loc = (Locator) wsItor.previous();
        if (loc.getEndOffset() != totalEnd)
        {
          break;
        }
        // Passing false here lets go of a trailing whitespace locator instead of keeping it.
        loc.attach(_manager, false);
        wsItor.remove();

        // assign new total end point
        totalEnd = loc.getStartOffset();
      }
    }

    TextLocator answer = _manager.createTextLocator(contentLocators,
                                                    whitespaceLocators);

    return answer;
  } // _makeTextLocator(String, TextLocator, WhitespaceResult)


  /**
   * Processes each character in a supplied locator's region, using the
   * whitespace bit set and adding to content and whitespace sublocators
   * as encountered.  This method collapses *adjacent* regions of
   * similar content (whitespace or non-whitespace) into a single
   * locator.  Uses the supplied precedingCharsToSkip parameter
   * for a locator's true actual beginning point.
   */
  private void _processEachCharForWhitespace(List whitespaceLocators,
                                             List contentLocators,
                                             BitSet whitespaceIndices,
                                             int precedingCharsToSkip,
                                             int adjustedCurStart,
                                             int adjustedCurEnd)
  {
    // starting position of current whitespace/content run, if any
    int runStart = -1;

    // true is whitespace, false is non-ws; valid only if runStart != -1.
    boolean runIsWs = false;
    for (int i = adjustedCurStart; i < adjustedCurEnd; i++)
    {
      boolean iIsWs = whitespaceIndices.get(i);
      // A run of -1 means no run has started yet. Adjacent characters of the same kind are merged
      // so each run gets one locator.
      if (runStart == -1) // new run has just begun
      {
        runIsWs = iIsWs;
        runStart = i;
      }
      else
      {
        if (iIsWs != runIsWs) // end of currently-running run
        {
          _flushRun(whitespaceLocators,
                    contentLocators,
                    precedingCharsToSkip,
                    runStart,
                    i,  // end of run, meaning "one past the last"
                    runIsWs);
          // readjust for new run
          runIsWs = iIsWs;
          runStart = i;
        } // end of run difference
      } // end of run processing
    } // end of char processing

    // The run which crosses the end point should also be flushed
    if (runStart != -1)
    {
      _flushRun(whitespaceLocators,
                contentLocators,
                precedingCharsToSkip,
                runStart,
                adjustedCurEnd, // end of run
                runIsWs);
    }
  } // method processEachCharForWhitespace invoked


  private void _flushRun(List whitespaceLocators, List contentLocators,
                         int precedingCharsToSkip,
                         int runStart, int runEnd,
                         boolean runIsWs)
  {
    // Adding the skip back converts run bounds from character indices to buffer offsets; this is
    // only exact when no reference falls inside the piece.
    SimpleLocator nextLoc = _manager.createSimpleLocator(precedingCharsToSkip + runStart,
                                                         precedingCharsToSkip + runEnd);

    if (runIsWs)
    {
      // A leading whitespace run is discarded, as in the reference branch.
      if (!contentLocators.isEmpty()) // drop whitespace at beginning
      {
        whitespaceLocators.add(nextLoc);
      }
    }
    else
    {
      contentLocators.add(nextLoc);
    }

  }//_flushRun

  /**
   * Given a text node which was trimmed by the whitespace handler, discard
   * it if it is a first or last child consisting of a single space, or
   * otherwise remove its leading or trailing space as appropriate.
   *
   * @param text the trimmed text to post-process; may be discarded.
   */
  private void _postProcessTrimTextNode(Text text)
  {
    Node parent = text.getParentNode();

    // true if our text node was first or last child of parent
    boolean isFirst = (parent.getFirstChild() == text);
    boolean isLast = (parent.getLastChild() == text);

    // Middle children keep their spaces; only boundary text next to the parent's tags is stripped.
    if (!isFirst && !isLast)
    {
      // we're not a special text node (prefix or suffix); leave us alone
      return;
    }

    String origValue = text.getNodeValue();
    TextLocator textLocator = (TextLocator) _locatorMap.get(text);

    // A lone space is the whole node, so node and mapping are removed instead of leaving empty
    // text.
    if (" ".equals(origValue))
    {
      // our text node was just a single space; remove node and mapping
      _locatorMap.remove(text);
      parent.removeChild(text);
    }
    else
    {
      // remove leading whitespace if we're first
      if (isFirst && origValue.startsWith(" "))
      {
        // Node and locator are trimmed by the same single character so their content lengths stay
        // equal.
        text.deleteData(0, 1);

        textLocator.removeFirstCharFromContent();
      }

      // remove trailing whitespace if we're the last
      if (isLast && origValue.endsWith(" "))
      {
        // The current length is used because the leading space may already have been deleted.
        text.deleteData(text.getLength() - 1, 1);

        textLocator.removeLastCharFromContent();
      }
    }
  }


  private boolean _parentAllowsCharacterContent() {
    boolean allowsCharacterContent = true;
      // if currentParent is null or is the document node, we are before or
      // after the root element and should not build text and content locators
      if ((_currentParent == null) 
          || _currentParent.getNodeType() == Node.DOCUMENT_NODE) {
        allowsCharacterContent = false;
      }
    return allowsCharacterContent;  
  }


  private void _restore(Object key, Locator locator) {
    if (locator != null) {
      // The retained locator is reattached to the manager, since clear released it along with all
      // the others.
      locator.attach(_manager, true);
      _locatorMap.put(key, locator);
    }
  }


  private void _initFields() {
    _manager                       = null;
    _locatorMap                    = null;
    _currentParent                 = null;
    _textNodesWithModeTrim         = new LinkedList();
  }


  // ---------------------------------------------------------------------
  // STATE
  // ---------------------------------------------------------------------

  //- LocatorManager for the locators being created
  private LocatorManager _manager;

  //- Node->Locator mapping for mapped buffer DOM.
  private Map _locatorMap;

  //- Temporal current parent
  private Node _currentParent;

  //- DOMImplementation supplied at construction
  private final DOMImplementation _domImpl;
  //- Handler determining whitespace modes
  private final WhitespaceHandler _whitespaceHandler;

  private final ParserConfiguration _parserConfiguration;

  //- Text nodes created under whitespace mode "trim".  This collection
  // is processed at the end of doParse to remove leading and trailing
  // spaces as appropriate.
  private List _textNodesWithModeTrim;

  //- Logger reference, often for overriding by subclasses.
  private static final Logger _LOGGER =
    Logger.getLogger(AbstractBufferDomParser.class.getName());
}
