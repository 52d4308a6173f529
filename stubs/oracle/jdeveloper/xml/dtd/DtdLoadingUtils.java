// Stand-in for the IDE's DTD loader (outside code that can't be had): reads a DTD, through the
// DtdRegistry's local copy when there is one, into a Grammar by the framework's own
// DtdGrammarBuilder, which hands on to the JDK's SAX parser (DeclHandler) and Xerces.
package oracle.jdeveloper.xml.dtd;

import java.io.Reader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.schema.DtdGrammarBuilder;

import org.xml.sax.InputSource;

/**
 * Reads DTDs into grammars.
 */
public class DtdLoadingUtils
{
  /**
   * Reads a DTD into a Grammar.
   * @param owner not used
   * @param publicId the public id of the DTD, or null
   * @param systemId the system id of the DTD, resolved against the base URL
   * @param content the text of the DTD, or null to read it from its system id
   * @param useRegistry whether to read a local copy of the system id, if the registry has one
   * @param cache whether to keep the grammar for the next call with the same system id
   * @param baseUrl the URL relative system ids are resolved against, or null
   * @throws Exception if the DTD cannot be read
   */
  public static Grammar loadDtd(
    Object owner,
    String publicId,
    String systemId,
    Reader content,
    boolean useRegistry,
    boolean cache,
    URL baseUrl) throws Exception
  {
    String id = new URL(baseUrl, systemId).toExternalForm();
    Grammar grammar = cache ? (Grammar)_sGrammars.get(id) : null;
    if (grammar != null)
      return grammar;

    InputSource source = new InputSource(id);
    source.setPublicId(publicId);
    source.setCharacterStream(content);
    URL local = useRegistry ? DtdRegistry.getLocalSystemIdLocation(id) : null;
    if ((content == null) && (local != null))
      source.setSystemId(local.toExternalForm());

    grammar = DtdGrammarBuilder.buildGrammar(source);
    if (cache)
      _sGrammars.put(id, grammar);
    return grammar;
  }

  private static final Map _sGrammars = new ConcurrentHashMap();
}
