package oracle.bali.xml.metadata;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

import org.w3c.dom.Node;

/**
 * Makes the keys of the children and attributes of the nodes of a key. A derived key equals the
 * key of the DOM node it stands for.
 */
public final class DerivedXmlKey
{
  /**
   * Returns the key of a child element of the parent key's element; for a parent that is not an
   * element (a namespace or document key, or null) the key of a document element.
   */
  public static XmlKey createElementKey(
    GrammarResolver resolver,
    XmlKey          parentKey,
    QualifiedName   childQName)
  {
    List path = new ArrayList();
    // Only an element parent gives its path. Otherwise the child becomes a document element, a
    // path of one name. Example: parent path [a, b] and child c give [a, b, c].
    if (parentKey != null && parentKey.getNodeType() == Node.ELEMENT_NODE)
      path.addAll(parentKey.getElementQNamePath());
    path.add(childQName);
    return ImmutableXmlKey.createElementKey(path);
  }

  /**
   * Returns the key of the child element that the definition defines.
   */
  public static XmlKey createElementKey(
    GrammarResolver resolver,
    XmlKey          parentKey,
    ElementDef      childDef)
  {
    // Uses the definition's qualified name, so the key equals that of an element node with that
    // name at that place.
    return createElementKey(resolver, parentKey, childDef.getQualifiedName());
  }

  /**
   * Returns the key of an attribute of the owner key's element.
   */
  public static XmlKey createAttributeKey(
    GrammarResolver resolver,
    XmlKey          ownerKey,
    QualifiedName   attributeQName)
  {
    // The owner must not be null. Its element path is used as it is.
    return ImmutableXmlKey.createAttributeKey(ownerKey.getElementQNamePath(), attributeQName);
  }

  /**
   * Returns the key of an unqualified attribute of the owner key's element.
   */
  public static XmlKey createAttributeKey(
    GrammarResolver resolver,
    XmlKey          ownerKey,
    String          attributeLocalName)
  {
    // The attribute name is built with no namespace.
    return ImmutableXmlKey.createAttributeKey(ownerKey.getElementQNamePath(),
                                              attributeLocalName);
  }

  private DerivedXmlKey()
  {
  }
}
