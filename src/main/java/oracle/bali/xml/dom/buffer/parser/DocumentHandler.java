package oracle.bali.xml.dom.buffer.parser;

import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;

/**
 * Told by a DocumentScanner of each part of the text it scans, in text order, with the
 * locator of its span.
 */
public interface DocumentHandler
{
  /**
   * Character data.
   */
  public void handleText(String characters, TextLocator locator);

  /**
   * A CDATA section and its content.
   */
  public void handleCDATASection(String characters, SimpleLocator locator);

  /**
   * A comment and its text.
   */
  public void handleComment(String text, SimpleLocator locator);

  /**
   * The document type declaration.
   */
  public void handleDocumentType(ResolvedName name, String publicId, String systemId,
                                 SimpleLocator locator);

  /**
   * An empty element tag.
   */
  public void handleEmptyElement(ResolvedName name, AttributeDeclarations attributes,
                                 ElementLocator locator);

  /**
   * A start tag.
   */
  public void handleStartElement(ResolvedName name, AttributeDeclarations attributes,
                                 ElementLocator locator);

  /**
   * An end tag; complete is false for a tag cut off by the end of the text or another tag.
   */
  public void handleEndElement(ResolvedName name, SimpleLocator locator, boolean complete);

  /**
   * A processing instruction.
   */
  public void handleProcessingInstruction(String target, String data, SimpleLocator locator);

  /**
   * The XML declaration; absent pseudo-attributes are null.
   */
  public void handleXMLDeclaration(String version, String encoding, String standalone,
                                   DeclarationLocator locator);
}
