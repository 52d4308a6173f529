package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * An element declaration as seen at one place: as a global declaration of its grammar, or as a
 * particle in the content model of its parent.
 */
public interface ElementDef extends Particle
{
  /**
   * Returns the namespace and local name of the element. An unqualified local element has no
   * namespace.
   */
  public QualifiedName getQualifiedName();

  /**
   * Returns the type of the element, a SimpleType or a ComplexType; never null.
   */
  public Type getType();

  /**
   * Returns true if the element may not appear itself, only members of its substitution group.
   */
  public boolean isAbstract();

  /**
   * Returns the default value of the element, or null.
   */
  public String getDefaultValue();

  /**
   * Returns the fixed value of the element, or null.
   */
  public String getFixedValue();

  /**
   * Returns the elements that may stand for this one, or null.
   */
  public SubstitutionGroup getSubstitutionGroup();

  /**
   * Returns the definitions of the elements that may appear as children, in content model order,
   * each followed by the members of its substitution group. Wildcards are not included.
   */
  public Collection getElementDefs();

  /**
   * Returns the child element definition with the given name, or null. A variation name
   * matches on its namespace and local name.
   */
  public ElementDef getElementDefByName(QualifiedName name);

  /**
   * Returns the child element definition with the given namespace and local name, or null.
   */
  public ElementDef getElementDefByName(String namespace, String localName);

  /**
   * Returns the first child element definition with the given local name, in any namespace,
   * or null.
   */
  public ElementDef getElementDefByName(String localName);

  /**
   * Returns the attribute definitions of the element's type.
   */
  public Collection getAttributeDefs();

  /**
   * Returns the attribute definition with the given name, or null.
   */
  public AttributeDef getAttributeDefByName(QualifiedName name);

  /**
   * Returns the attribute definition with the given namespace and local name, or null.
   */
  public AttributeDef getAttributeDefByName(String namespace, String localName);

  /**
   * Returns the unqualified attribute definition with the given local name, else the first one
   * with that local name in any namespace, or null.
   */
  public AttributeDef getAttributeDefByName(String localName);
}
