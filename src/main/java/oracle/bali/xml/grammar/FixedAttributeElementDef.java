package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * A variation of an element told apart by the value of one of its attributes, such as "input"
 * with type="submit". It answers as its base definition, except for its name, which is the
 * variation name.
 */
public class FixedAttributeElementDef implements ElementDef
{
  /**
   * Creates the variation of the base definition whose attribute has the given value.
   */
  public FixedAttributeElementDef(ElementDef base, QualifiedName attributeName, String value)
  {
    // Only the name is worked out here; every other answer is read from base on each call, and
    // nothing is copied.
    _base = base;
    QualifiedName name = base.getQualifiedName();
    // Keeps the base namespace and local name and adds the attribute: "input" with type="submit",
    // in no namespace, becomes input[@type='submit'].
    _name = QualifiedName.getQualifiedName(name.getNamespace(), name.getName(),
                                           attributeName.getNamespace(),
                                           attributeName.getName(), value);
  }

  /**
   * Returns the variation name.
   */
  public QualifiedName getQualifiedName()
  {
    return _name;
  }

  public String getName()
  {
    // The plain local name of the base, not the variation, so getName alone cannot tell variations
    // apart; getQualifiedName can.
    return _base.getName();
  }

  public String getTargetNamespace()
  {
    return _base.getTargetNamespace();
  }

  public int getMinOccurs()
  {
    return _base.getMinOccurs();
  }

  public int getMaxOccurs()
  {
    return _base.getMaxOccurs();
  }

  public Type getType()
  {
    return _base.getType();
  }

  public boolean isAbstract()
  {
    return _base.isAbstract();
  }

  public String getDefaultValue()
  {
    return _base.getDefaultValue();
  }

  public String getFixedValue()
  {
    return _base.getFixedValue();
  }

  public SubstitutionGroup getSubstitutionGroup()
  {
    return _base.getSubstitutionGroup();
  }

  public Collection getElementDefs()
  {
    return _base.getElementDefs();
  }

  /**
   * Child and attribute lookups are the base's, so all variations of an element share one set of
   * children and attributes.
   */
  public ElementDef getElementDefByName(QualifiedName name)
  {
    return _base.getElementDefByName(name);
  }

  public ElementDef getElementDefByName(String namespace, String localName)
  {
    return _base.getElementDefByName(namespace, localName);
  }

  public ElementDef getElementDefByName(String localName)
  {
    return _base.getElementDefByName(localName);
  }

  public Collection getAttributeDefs()
  {
    return _base.getAttributeDefs();
  }

  public AttributeDef getAttributeDefByName(QualifiedName name)
  {
    return _base.getAttributeDefByName(name);
  }

  public AttributeDef getAttributeDefByName(String namespace, String localName)
  {
    return _base.getAttributeDefByName(namespace, localName);
  }

  public AttributeDef getAttributeDefByName(String localName)
  {
    return _base.getAttributeDefByName(localName);
  }

  @Override
  public String toString()
  {
    // Prints the variation form, e.g. input[@type='submit'].
    return _name.toString();
  }

  private final ElementDef _base;
  private final QualifiedName _name;
}
