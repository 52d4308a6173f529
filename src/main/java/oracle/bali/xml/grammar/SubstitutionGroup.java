package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * The elements that may stand for a head element, the head itself excluded.
 */
public interface SubstitutionGroup
{
  /**
   * Returns true if no element may stand for the head.
   */
  public boolean isEmpty();

  /**
   * Returns the members, abstract ones included.
   */
  public Collection getElementDefs();

  /**
   * Returns the member with the given name, abstract or not, or null.
   */
  public ElementDef getElementDefByName(QualifiedName name);
}
