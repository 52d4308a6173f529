/*
 * Finds where the caret sits in an XML buffer by serving as the scanner's callback handler.
 * determineInsightLocation makes a fresh InsightLocation and scans the buffer with this object as
 * handler. The callbacks push open start tags, remove elements whose end tag lies wholly before
 * the caret, keep the first doctype and note the text at the caret. The caret position and current
 * InsightLocation are fields shared by every callback, so one instance serves one scan at a time.
 */
package oracle.bali.xml.editor.insight.parser;

import java.util.Collections;

import oracle.bali.xml.dom.buffer.ParserConfiguration;
import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.DocumentHandler;
import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.javatools.buffer.TextBuffer;

public class InsightParser implements DocumentHandler
{
  public InsightParser(ParserConfiguration parserConfiguration)
  {
    initFields();
    _parserConfiguration = parserConfiguration;
  }

  public InsightLocation determineInsightLocation(TextBuffer buffer,
                                                  int caretPosition)
  {
    // Stored before scanning because every callback compares offsets against it.
    _caretPosition = caretPosition;
    _insightLocation = new InsightLocation(buffer, caretPosition);
    DocumentScanner scanner = _parserConfiguration.createDocumentScanner();
    // Each recorded ElementDeclaration keeps the AttributeDeclarations object passed to the
    // callback, so these objects must not be reused for later tags.
    scanner.setReuseAttributeDeclarations(false);
    scanner.scanDocument(buffer, // text
                         this, // document
                         _insightLocation.getLocatorManager(),
                         _insightLocation.getNamespaceDeclarations(),
                         caretPosition);
    return _insightLocation;
  }

  public void handleStartElement(ResolvedName name,
                                 AttributeDeclarations attributes,
                                 ElementLocator locator)
  {
    // register the start tag only if the caret is after the start location
    if (_caretPosition > locator.getStartOffset())
    {
      // Open start tags are appended with startTag true and endTag false; one is removed later
      // only when its end tag is passed before the caret.
      ElementDeclaration elementDecl = new ElementDeclaration(attributes);
      elementDecl.setResolvedName(name);
      elementDecl.setElementLocator(locator);
      elementDecl.setStartTag(true);
      elementDecl.setEndTag(false);
      _insightLocation.append(elementDecl);
    }
    // When the start tag is closed and ends exactly at the caret, as in '<a>|', an empty text run
    // is recorded at the caret.
    _considerAddingFakeTextInfo(locator, locator.isStartTagComplete());
  }

  public void handleEmptyElement(ResolvedName name,
                                 AttributeDeclarations attributes,
                                 ElementLocator locator)
  {
    // An empty element stays open for nothing, so it is recorded only when the caret lies within
    // the tag itself.
    if (_caretInsideElement(locator, locator.isStartTagComplete()))
    {
      ElementDeclaration elementDecl = new ElementDeclaration(attributes);
      elementDecl.setResolvedName(name);
      elementDecl.setElementLocator(locator);
      elementDecl.setStartTag(true);
      elementDecl.setEndTag(true);
      _insightLocation.append(elementDecl);
    }
    _considerAddingFakeTextInfo(locator, locator.isStartTagComplete());
  }

  public void handleEndElement(ResolvedName name, SimpleLocator locator,
                               boolean complete)
  {
    // register the end tag only if the caret is after the start location
    if (_caretPosition > locator.getStartOffset())
    {
      // Caret within the end tag, such as while typing '</a', records it as an end-tag
      // declaration; otherwise the whole end tag precedes the caret and the element is closed, so
      // its open entry is removed.
      if (_caretInsideElement(locator, complete))
      {
        ElementDeclaration elementDecl = new ElementDeclaration();
        elementDecl.setResolvedName(name);
        ElementLocator elementLocator;
        // Wrapped in an ElementLocator so end-tag entries carry the same locator type as start
        // tags, with completeness stored on it.
        elementLocator = _insightLocation.getLocatorManager().
          createElementLocator(locator);
        elementLocator.setStartTagComplete(complete);
        elementDecl.setElementLocator(elementLocator);
        elementDecl.setStartTag(false);
        elementDecl.setEndTag(true);
        _insightLocation.append(elementDecl);
      }
      else
      {
        _insightLocation.remove(name);
      }
    }
    _considerAddingFakeTextInfo(locator, complete);
  }

  public void handleText(String characters, TextLocator locator)
  {
    // Both ends are inclusive, so a caret right before or right after a text run still counts; a
    // later matching run replaces an earlier one.
    if (_caretPosition >= locator.getStartOffset() &&
        _caretPosition <= locator.getEndOffset())
    {
      TextInfo textInfo = new TextInfo(characters, locator);
      _insightLocation.setCurrentTextInfo(textInfo);
    }
  }

  public void handleDocumentType(ResolvedName name, String publicID,
                                 String systemID, SimpleLocator locator)
  {
    // Only the first doctype is kept; later ones are ignored.
    if (_insightLocation.getDocumentType() == null)
    {
      DocumentTypeInfo info = new DocumentTypeInfo(name, publicID, systemID,
                                                   locator);
      _insightLocation.setDocumentType(info);
    }
  }

  public void handleCDATASection(String characters, SimpleLocator locator)
  {
    // CDATA, processing instructions and comments always count as complete, so a caret right after
    // one inside an open element gets an empty text run.
    _considerAddingFakeTextInfo(locator, true);
  }

  public void handleProcessingInstruction(String target, String data,
                                          SimpleLocator locator)
  {
    _considerAddingFakeTextInfo(locator, true);
  }

  /**
   * The XML declaration adds nothing to the insight location.
   */
  public void handleXMLDeclaration(String version, String encoding,
                                   String standalone,
                                   DeclarationLocator locator)
  {
  }

  public void handleComment(String text, SimpleLocator locator)
  {
    _considerAddingFakeTextInfo(locator, true);
  }

  private boolean _caretInsideElement(Locator locator, boolean complete)
  {
    // For a locator spanning 10 to 20, a complete tag contains carets 11 to 19 and an incomplete
    // one 11 to 20; a caret at 10, before the '<', is never inside.
    if (_caretPosition > locator.getStartOffset())
    {
      int endOffset = locator.getEndOffset();
      if (complete)
      {
        // a complete tag contains the caret only before its end
        if (_caretPosition < endOffset)
          return true;
      }
      else
      {
        // an incomplete tag also contains the caret at its end
        if (_caretPosition <= endOffset)
          return true;
      }
    }
    return false;
  }

  private void _considerAddingFakeTextInfo(Locator locator, boolean complete)
  {
    // essentially handles '<a>|'.  it says that text info is in place
    // right after the closing angle bracket if there are open elements
    if (complete &&
        locator.getEndOffset() == _caretPosition &&
        _insightLocation.getElementDeclarations().size() > 0)
    {
      LocatorManager manager = _insightLocation.getLocatorManager();
      SimpleLocator fake =
        manager.createSimpleLocator(_caretPosition, _caretPosition);
      TextLocator textLocator =
        manager.createTextLocator(Collections.singletonList(fake));
      TextInfo fakeTextInfo = new TextInfo("", textLocator);
      _insightLocation.setCurrentTextInfo(fakeTextInfo);
    }
  }

  private void initFields()
  {
    _parserConfiguration = null;
    _insightLocation = null;
    // -1 marks that no scan has set the caret yet.
    _caretPosition = -1;
  }

  private ParserConfiguration _parserConfiguration;
  private InsightLocation _insightLocation;
  private int _caretPosition;
}
