package oracle.bali.xml.grammar.instance;

import java.net.URL;

import oracle.bali.xml.grammar.Grammar;

/**
 * Finds and reads the DTD that a document names in its document type declaration.
 */
public abstract class XmlInstanceDtdCreator
{
  /**
   * Only subclasses are made. XmlInstanceGrammarProvider takes its instance from
   * RegistryBasedDtdCreator.getInstance().
   */
  protected XmlInstanceDtdCreator()
  {
  }

  /**
   * Reads the DTD at the given location, or returns null if it cannot be read.
   */
  public abstract Grammar createDtd(URL systemId);

  /**
   * Returns the system id known for a public id, or null.
   */
  public abstract String getSystemId(String publicId);

  /**
   * Returns the location to read a system id from, such as a local copy; else the system id.
   */
  public abstract String getLocationAlias(String systemId);
}
