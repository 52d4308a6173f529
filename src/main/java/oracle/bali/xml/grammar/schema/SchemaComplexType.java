/*
 * Adapts a Xerces complex type definition to the grammar ComplexType interface, answering most
 * queries straight from the definition. Referenced types, the content particle, attribute uses and
 * the attribute wildcard are turned into wrappers through the shared SchemaComponents, which hands
 * back the same wrapper each time for the same Xerces object. Only the attribute list is cached
 * here.
 */
package oracle.bali.xml.grammar.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;

/**
 * A complex type of a schema model.
 */
final class SchemaComplexType implements ComplexType
{
  SchemaComplexType(SchemaComponents components, XSComplexTypeDefinition type)
  {
    _components = components;
    _type = type;
  }

  public String getName()
  {
    // An anonymous type reports a null name even though Xerces may still give it an internal one.
    return _type.getAnonymous() ? null : _type.getName();
  }

  public String getTargetNamespace()
  {
    return _type.getNamespace();
  }

  public int getVariety()
  {
    switch (_type.getContentType())
    {
      case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
        return VARIETY_EMPTY;
      case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
        return VARIETY_TEXT_ONLY;
      case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
        return VARIETY_MIXED;
      default:
        // Reached for CONTENTTYPE_ELEMENT, so any content type not matched above is treated as
        // element-only.
        return VARIETY_ELEMENT_ONLY;
    }
  }

  /**
   * Returns the base type; anyType returns itself.
   */
  public Type getBaseType()
  {
    return _components.getType(_type.getBaseType());
  }

  public ContentGroup getContentGroup()
  {
    return _components.getContentGroup(_type.getParticle());
  }

  public synchronized Collection getAttributeDefs()
  {
    // The list is built on the first call under the lock and reused afterwards; each attribute use
    // becomes the wrapper SchemaComponents keeps for it, in the order Xerces lists the uses.
    if (_attributeDefs == null)
    {
      XSObjectList uses = _type.getAttributeUses();
      List defs = new ArrayList(uses.getLength());
      for (int i = 0; i < uses.getLength(); i++)
        defs.add(_components.getAttributeDef((XSObject)uses.item(i)));
      _attributeDefs = Collections.unmodifiableList(defs);
    }
    return _attributeDefs;
  }

  public Wildcard getAttributeWildcard()
  {
    return _components.getAttributeWildcard(_type.getAttributeWildcard());
  }

  public SimpleType getSimpleType()
  {
    // For a type without simple content Xerces gives no simple type, and getType turns that null
    // into a null result.
    return (SimpleType)_components.getType(_type.getSimpleType());
  }

  private final SchemaComponents _components;
  private final XSComplexTypeDefinition _type;
  private List _attributeDefs;
}
