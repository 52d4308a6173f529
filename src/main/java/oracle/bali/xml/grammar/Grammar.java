package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * The global declarations of one namespace, read from an XML Schema or a DTD.
 */
public interface Grammar extends GrammarComponent
{
  /**
   * Returns the global element definitions, abstract ones included, sorted by local name.
   */
  public Collection getElementDefs();

  /**
   * Returns the global element definition with the given local name, or null.
   */
  public ElementDef getElementDefByName(String localName);

  /**
   * Returns the global attribute definitions, sorted by local name.
   */
  public Collection getAttributeDefs();

  /**
   * Returns the global attribute definition with the given local name, or null.
   */
  public AttributeDef getAttributeDefByName(String localName);

  /**
   * Returns the location of the document the grammar was read from, or null.
   */
  public String getLocation();

  /**
   * Returns true if the grammar was read from a DTD.
   */
  public boolean isDtd();
}
