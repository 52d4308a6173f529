package oracle.bali.xml.dom.buffer;

import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptions;
import oracle.javatools.buffer.TextBuffer;

import org.w3c.dom.Node;

/**
 * How a BufferDomModel parses its text and writes DOM changes back into it.
 */
public interface ParserConfiguration
{
  /**
   * Returns a new scanner for the text.
   */
  public DocumentScanner createDocumentScanner();

  /**
   * Returns the settings of the writing of DOM changes into the text.
   */
  public TextSyncConfiguration getTextSyncConfiguration();

  /**
   * Checks that the buffer's text is well-formed.
   * @return the DomParseProblems found
   */
  public List doWellFormednessCheck(BufferDomModel model, TextBuffer buffer);

  /**
   * Returns the name of a root element the text is parsed as if it stood in, or null.
   */
  public ResolvedName getSimulatedRootName();

  /**
   * Returns the formatting options of the text written for DOM changes.
   */
  public TextSyncOptions getTextSyncOptions();

  /**
   * Returns the namespace prefixes in scope at the node, prefix to URI ("" for the default
   * namespace).
   */
  public Map getPrefixesInScope(Node contextNode);
}
