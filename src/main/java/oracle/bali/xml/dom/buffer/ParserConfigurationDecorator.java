package oracle.bali.xml.dom.buffer;

import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptions;
import oracle.javatools.buffer.TextBuffer;

import org.w3c.dom.Node;

/**
 * Decorator which can be used by ParserConfiguration implementers.
 * Every method delegates to the wrapped base ParserConfiguration;
 * subclasses override only the methods they need to change.
 */
public class ParserConfigurationDecorator implements ParserConfiguration
{
  
  
  
  /**
   * Creates a new ParserConfiguration using the specified base as a
   * defaulting fall-through.
   * @param base the base ParserConfiguration to delegate to
   */
  protected ParserConfigurationDecorator(ParserConfiguration base)
  {
    // The base is not checked; a null base fails on the first delegated call.
    _base = base;
  }
  

  public DocumentScanner createDocumentScanner()
  {
    return getBaseParserConfiguration().createDocumentScanner();
  }
  

  public List doWellFormednessCheck(BufferDomModel model, TextBuffer buffer)
  {
    return getBaseParserConfiguration().doWellFormednessCheck(model, buffer);
  }

  public ResolvedName getSimulatedRootName()
  {
    return getBaseParserConfiguration().getSimulatedRootName();
  }
  

  public TextSyncConfiguration getTextSyncConfiguration()
  {
    return getBaseParserConfiguration().getTextSyncConfiguration();
  }
  

  public TextSyncOptions getTextSyncOptions()
  {
    return getBaseParserConfiguration().getTextSyncOptions();
  }
  

  public Map getPrefixesInScope(Node contextNode)
  {
    return getBaseParserConfiguration().getPrefixesInScope(contextNode);
  }
  
  
  
  /**
   * Gets the base ParserConfiguration here. Subclasses access this
   * base configuration for defaulting behavior.
   * @return the base ParserConfiguration
   */
  protected final ParserConfiguration getBaseParserConfiguration()
  {
    // This method is final, so every delegating method in this class always reaches the same base
    // given to the constructor.
    return _base;
  }
  
  
  
  
  
  
  
  
  private final ParserConfiguration _base;
}
