/*
 * Supplies the stock parser setup for a buffer-backed DOM model. Each answer comes straight from a
 * fixed default or a shared utility, so this class holds no state.
 */
package oracle.bali.xml.dom.buffer;

import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.buffer.parser.XmlDocumentScanner;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptions;
import oracle.bali.xml.util.NamespaceUtils;
import oracle.javatools.buffer.TextBuffer;

import org.w3c.dom.Node;

public final class DefaultParserConfiguration implements ParserConfiguration
{
  
  
  
  /**
   * {@inheritDoc}
   */
  public DocumentScanner createDocumentScanner()
  {
    // Returns a fresh scanner on each call, so no scanner state is shared between parses.
    return new XmlDocumentScanner();
  }
  
  /**
   * {@inheritDoc}
   */
  public TextSyncConfiguration getTextSyncConfiguration()
  {
    return TextSyncConfiguration.getDefault();
  }
  
  /**
   * {@inheritDoc}
   */
  public List doWellFormednessCheck(BufferDomModel model, TextBuffer buffer)
  {
    // Runs a new checker over the model on each call; the buffer argument is not used here.
    return new WellFormednessChecker(model).check();
  }

  /**
   * {@inheritDoc}
   */
  public ResolvedName getSimulatedRootName()
  {
    // Null here means no simulated root name is supplied.
    return null;
  }
  
  /**
   * {@inheritDoc}
   */
  public TextSyncOptions getTextSyncOptions()
  {
    return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS;
  }
  
  /**
   * {@inheritDoc}
   */
  public Map getPrefixesInScope(Node contextNode)
  {
    // Prefix lookup goes to the shared namespace utility, starting from the given context node.
    return NamespaceUtils.getPrefixesInScope(contextNode);
  }
  
  
  
}
