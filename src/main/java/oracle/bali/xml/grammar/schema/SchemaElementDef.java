/*
 * Wraps a Xerces element declaration, either global or as it occurs in a content model, carrying
 * the occurrence bounds of its particle. Type, value constraints and annotations are read from the
 * declaration; the child elements it may contain are gathered by walking its complex type's
 * content group through the shared wrappers, together with their substitution groups. Lookups by
 * name then search that flattened list or the type's attribute list, and both that list and the
 * substitution group are built once and cached under the lock.
 */
package oracle.bali.xml.grammar.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SubstitutionGroup;
import oracle.bali.xml.grammar.Type;

import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSObjectList;

/**
 * An element declaration of a schema model, as a global declaration or as a particle.
 */
final class SchemaElementDef implements ElementDef
{
  SchemaElementDef(SchemaComponents components, XSElementDeclaration decl, int min, int max)
  {
    _components = components;
    _decl = decl;
    _minOccurs = min;
    _maxOccurs = max;
    // The qualified name is computed once; _find compares names with ==, so it relies on
    // getQualifiedName returning one shared instance for each namespace and local name.
    _name = QualifiedName.getQualifiedName(decl.getNamespace(), decl.getName());
  }

  public String getName()
  {
    return _decl.getName();
  }

  public String getTargetNamespace()
  {
    return _name.getNamespace();
  }

  public QualifiedName getQualifiedName()
  {
    return _name;
  }

  public int getMinOccurs()
  {
    return _minOccurs;
  }

  public int getMaxOccurs()
  {
    return _maxOccurs;
  }

  public Type getType()
  {
    return _components.getType(_decl.getTypeDefinition());
  }

  public boolean isAbstract()
  {
    return _decl.getAbstract();
  }

  public String getDefaultValue()
  {
    // Only a default constraint gives a value; a fixed or absent constraint returns null, and the
    // value comes back in its normalized form.
    return (_decl.getConstraintType() == XSConstants.VC_DEFAULT) ?
           _decl.getValueConstraintValue().getNormalizedValue() : null;
  }

  public String getFixedValue()
  {
    return (_decl.getConstraintType() == XSConstants.VC_FIXED) ?
           _decl.getValueConstraintValue().getNormalizedValue() : null;
  }

  /**
   * Returns the members of the substitution group headed by this element; they take the
   * occurrences of this particle.
   */
  public synchronized SubstitutionGroup getSubstitutionGroup()
  {
    if (_substitutionGroup == null)
    {
      // Members are created here rather than through SchemaComponents, so they are not the shared
      // wrappers; a null list from the model gives an empty group.
      List members = new ArrayList();
      XSObjectList decls = _components.getModel().getSubstitutionGroup(_decl);
      for (int i = 0; (decls != null) && (i < decls.getLength()); i++)
        members.add(new SchemaElementDef(_components, (XSElementDeclaration)decls.item(i),
                                         _minOccurs, _maxOccurs));
      _substitutionGroup = new Group(Collections.unmodifiableList(members));
    }
    return _substitutionGroup;
  }

  public synchronized Collection getElementDefs()
  {
    if (_elementDefs == null)
    {
      // A LinkedHashMap keyed by qualified name keeps the order in which names are first met and
      // drops later duplicates.
      Map defs = new LinkedHashMap();
      Type type = getType();
      // A simple-typed element has no children, so the list stays empty.
      if (type instanceof ComplexType)
        _collect(((ComplexType)type).getContentGroup(), defs);
      _elementDefs = Collections.unmodifiableList(new ArrayList(defs.values()));
    }
    return _elementDefs;
  }

  public ElementDef getElementDefByName(QualifiedName name)
  {
    return getElementDefByName(name.getNamespace(), name.getName());
  }

  public ElementDef getElementDefByName(String namespace, String localName)
  {
    return (ElementDef)_find(getElementDefs(), namespace, localName);
  }

  public ElementDef getElementDefByName(String localName)
  {
    // Matches on local name only, in any namespace, returning the first such child in collection
    // order.
    for (Iterator i = getElementDefs().iterator(); i.hasNext();)
    {
      ElementDef def = (ElementDef)i.next();
      if (def.getName().equals(localName))
        return def;
    }
    return null;
  }

  public Collection getAttributeDefs()
  {
    Type type = getType();
    // Attributes come only from a complex type; a simple-typed element has none.
    return (type instanceof ComplexType) ? ((ComplexType)type).getAttributeDefs() :
           Collections.EMPTY_LIST;
  }

  public AttributeDef getAttributeDefByName(QualifiedName name)
  {
    return getAttributeDefByName(name.getNamespace(), name.getName());
  }

  public AttributeDef getAttributeDefByName(String namespace, String localName)
  {
    return (AttributeDef)_find(getAttributeDefs(), namespace, localName);
  }

  public AttributeDef getAttributeDefByName(String localName)
  {
    // A name without a namespace is tried first; only if none exists is the first attribute with
    // that local name in any namespace taken. For attributes {urn:a}id followed by id, asking for
    // "id" returns the unqualified one.
    AttributeDef found = getAttributeDefByName(null, localName);
    for (Iterator i = getAttributeDefs().iterator(); (found == null) && i.hasNext();)
    {
      AttributeDef def = (AttributeDef)i.next();
      if (def.getName().equals(localName))
        found = def;
    }
    return found;
  }

  @Override
  public String toString()
  {
    return _name.toString();
  }

  /**
   * Adds the element definitions of a group and its nested groups, each followed by its
   * substitution group; the first definition of a name wins.
   */
  private static void _collect(ContentGroup group, Map defs)
  {
    // Only nested content groups and element definitions are followed; wildcards contribute
    // nothing. For sequence(a, choice(b, a)) the result is a then b, since the second a is already
    // present.
    for (Iterator i = group.getComponents().iterator(); i.hasNext();)
    {
      Object particle = i.next();
      if (particle instanceof ContentGroup)
        _collect((ContentGroup)particle, defs);
      else if (particle instanceof ElementDef)
      {
        ElementDef def = (ElementDef)particle;
        defs.putIfAbsent(def.getQualifiedName(), def);
        // Each member is added right after its head, and a member whose name is already present is
        // skipped.
        for (Iterator m = def.getSubstitutionGroup().getElementDefs().iterator(); m.hasNext();)
        {
          ElementDef member = (ElementDef)m.next();
          defs.putIfAbsent(member.getQualifiedName(), member);
        }
      }
    }
  }

  /**
   * Returns the element or attribute definition of the given name in the collection, or null.
   */
  private static Object _find(Collection defs, String namespace, String localName)
  {
    QualifiedName name = QualifiedName.getQualifiedName(namespace, localName);
    for (Iterator i = defs.iterator(); i.hasNext();)
    {
      Object def = i.next();
      // Any entry that is not an ElementDef is cast to AttributeDef, so the collection must hold
      // only these two kinds.
      QualifiedName defName = (def instanceof ElementDef) ?
                              ((ElementDef)def).getQualifiedName() :
                              ((AttributeDef)def).getQualifiedName();
      if (defName == name)
        return def;
    }
    return null;
  }

  /**
   * The members of a substitution group.
   */
  private static final class Group implements SubstitutionGroup
  {
    Group(List members)
    {
      _members = members;
    }

    public boolean isEmpty()
    {
      return _members.isEmpty();
    }

    public Collection getElementDefs()
    {
      return _members;
    }

    public ElementDef getElementDefByName(QualifiedName name)
    {
      return (ElementDef)_find(_members, name.getNamespace(), name.getName());
    }

    private final List _members;
  }

  /**
   * Returns the annotations of the declaration.
   */
  XSObjectList getAnnotations()
  {
    // Used by SchemaGrammarProvider.getAnnotations to expose the declaration's annotations.
    return _decl.getAnnotations();
  }

  private final SchemaComponents _components;
  private final XSElementDeclaration _decl;
  private final int _minOccurs;
  private final int _maxOccurs;
  private final QualifiedName _name;
  private SubstitutionGroup _substitutionGroup;
  private List _elementDefs;
}
