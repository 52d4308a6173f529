/*
 * Finds where the encoding attribute of an XML declaration sits in a text buffer by acting as the
 * scanner's document handler. findEncodingLocator clears the result, runs the scanner over the
 * buffer with this object receiving callbacks, and returns whatever handleXMLDeclaration stored. A
 * CDATA section, doctype, element or end tag stops the scan. Text, comments and processing
 * instructions let it go on. The result is null when the buffer is null or no declaration comes
 * before other markup.
 */
package oracle.bali.xml.dom.buffer.util;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.DocumentHandler;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.buffer.parser.XmlDocumentScanner;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.buffer.TextBuffer;

public class EncodingParser
  implements DocumentHandler
{
  public EncodingParser(
    XmlDocumentScanner xmlDocumentScanner)
  {
    super();
    // This must run before the scanner is assigned, since it nulls _scanner.
    initFields();
    _scanner = xmlDocumentScanner;
  }


  public AttributeLocator findEncodingLocator(
    ReadTextBuffer textBuffer)
  {
    // Cleared so that a result from an earlier call is not returned for a buffer without a
    // declaration.
    _encodingLocator = null;
    if (textBuffer != null)
    {
      LineMap lm = null;
      // Only a TextBuffer can supply a line map, so other buffers give the manager null.
      if (textBuffer instanceof TextBuffer)
      {
        TextBuffer tb = (TextBuffer)textBuffer;
        lm = tb.getLineMap();
      }
      LocatorManager manager = new LocatorManager(lm);
      _scanner.scanDocument(textBuffer, this, manager);
    }
    return _encodingLocator;
  }


// DocumentHandler Methods
  /**
   * Text does not stop the scan; it is ignored.
   * @param characters
   * @param locator
   */
  public void handleText(
    String characters,
      TextLocator locator)
  {
  }

  /**
   * These markup kinds mean no XML declaration can follow, so scanning further would find nothing.
   */
  public void handleCDATASection(
    String characters,
      SimpleLocator locator)
  {
    _scanner.stopScanning();
  }

  public void handleComment(
    String text,
      SimpleLocator locator)
  {
  }

  public void handleDocumentType(
    ResolvedName name,
      String publicID,
      String systemID,
      SimpleLocator locator)
  {
    _scanner.stopScanning();
  }

  public void handleEmptyElement(
    ResolvedName name,
      AttributeDeclarations attributes,
      ElementLocator locator)
  {
    _scanner.stopScanning();
  }

  public void handleEndElement(
    ResolvedName name,
      SimpleLocator locator,
      boolean complete)
  {
    _scanner.stopScanning();
  }

  public void handleProcessingInstruction(
    String target,
      String data,
      SimpleLocator locator)
  {
  }

  public void handleStartElement(
    ResolvedName name,
      AttributeDeclarations attributes,
      ElementLocator locator)
  {
    _scanner.stopScanning();
  }

  public void handleXMLDeclaration(
    String version,
      String encoding,
      String standalone,
      DeclarationLocator locator)
  {
    // Keeps the first declaration's locator if this is reached again before the scan stops.
    if (_encodingLocator == null)
    {
      _encodingLocator = locator.getEncodingLocator();
    }
    _scanner.stopScanning();
  }


  private void initFields()
  {
    _scanner = null;
    _encodingLocator = null;
  }


  private XmlDocumentScanner _scanner;
  private AttributeLocator _encodingLocator;
}
