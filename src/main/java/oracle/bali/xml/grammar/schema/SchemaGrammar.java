/*
 * Presents the global element and attribute declarations of one Xerces namespace item as a
 * Grammar. The full lists are built once, wrapped through SchemaComponents and sorted by local
 * name, while lookups by name ask the namespace item directly. Both routes go through the same
 * SchemaComponents, so a definition found by name is the same object as the one in the list.
 */
package oracle.bali.xml.grammar.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;

/**
 * The global declarations of one namespace of a schema model.
 */
final class SchemaGrammar implements Grammar
{
  SchemaGrammar(SchemaComponents components, XSNamespaceItem item)
  {
    _components = components;
    _item = item;
  }

  /**
   * Returns null, so that the namespace stands for the grammar.
   */
  public String getName()
  {
    return null;
  }

  public String getTargetNamespace()
  {
    // The namespace item's schema namespace is used as the grammar's target namespace.
    return _item.getSchemaNamespace();
  }

  public synchronized Collection getElementDefs()
  {
    // Built on the first call and cached; later calls return the same unmodifiable list.
    if (_elementDefs == null)
      _elementDefs = _getSorted(XSConstants.ELEMENT_DECLARATION);
    return _elementDefs;
  }

  public ElementDef getElementDefByName(String localName)
  {
    XSElementDeclaration decl = _item.getElementDeclaration(localName);
    // The null particle makes this the global declaration's wrapper, with occurrences of one.
    return (decl == null) ? null : _components.getElementDef(decl, null);
  }

  public synchronized Collection getAttributeDefs()
  {
    if (_attributeDefs == null)
      _attributeDefs = _getSorted(XSConstants.ATTRIBUTE_DECLARATION);
    return _attributeDefs;
  }

  public AttributeDef getAttributeDefByName(String localName)
  {
    XSAttributeDeclaration decl = _item.getAttributeDeclaration(localName);
    return (decl == null) ? null : _components.getAttributeDef(decl);
  }

  public String getLocation()
  {
    StringList locations = _item.getDocumentLocations();
    // Only the first document location is reported; a namespace with no recorded documents gives
    // null.
    return (locations.getLength() == 0) ? null : locations.item(0);
  }

  public boolean isDtd()
  {
    return _components.isDtd();
  }

  /**
   * The kind selects between element and attribute declarations; any kind other than
   * ELEMENT_DECLARATION is wrapped as an attribute definition.
   */
  private List _getSorted(short kind)
  {
    XSNamedMap map = _item.getComponents(kind);
    List list = new ArrayList(map.getLength());
    for (int i = 0; i < map.getLength(); i++)
    {
      XSObject decl = map.item(i);
      list.add((kind == XSConstants.ELEMENT_DECLARATION) ?
               (Object)_components.getElementDef((XSElementDeclaration)decl, null) :
               _components.getAttributeDef(decl));
    }
    Collections.sort(list, _BY_NAME);
    return Collections.unmodifiableList(list);
  }

  private static final Comparator _BY_NAME = new Comparator()
  {
    public int compare(Object a, Object b)
    {
      // Orders by local name only; global declarations always have a name, so getName is never
      // null here.
      return ((GrammarComponent)a).getName().compareTo(((GrammarComponent)b).getName());
    }
  };

  /**
   * Returns the annotations of the schema documents of the namespace.
   */
  XSObjectList getAnnotations()
  {
    // Used by SchemaGrammarProvider.getAnnotations to expose the namespace's annotations.
    return _item.getAnnotations();
  }

  private final SchemaComponents _components;
  private final XSNamespaceItem _item;
  private List _elementDefs;
  private List _attributeDefs;
}
