package oracle.bali.xml.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;

/**
 * The keys of elements, attributes and namespaces, made from their names.
 */
public final class ImmutableXmlKey extends XmlKey
{
  /**
   * Returns the key of the document element of that namespace ("" is none) and local name.
   */
  public static XmlKey createElementKey(String namespace, String localName)
  {
    return createElementKey(QualifiedName.getQualifiedName(namespace, localName));
  }

  /**
   * Returns the key of the document element of that name.
   */
  public static XmlKey createElementKey(QualifiedName qName)
  {
    // A path of one name: the element is at the top of the document.
    return createElementKey(Collections.singletonList(qName));
  }

  /**
   * Returns the key of the element at the end of a path of QualifiedNames, the document element
   * first.
   */
  public static XmlKey createElementKey(List qNamePath)
  {
    // Element keys carry no attribute name and no name of their own.
    return new ImmutableXmlKey(Node.ELEMENT_NODE, _copy(qNamePath), null, null);
  }

  /**
   * Returns the key of the namespace ("" is none).
   */
  public static XmlKey createNamespaceKey(String namespace)
  {
    // "" and null both mean no namespace, so both give equal keys.
    if ("".equals(namespace))
      namespace = null;
    // Type 0 is not a DOM node type.
    return new ImmutableXmlKey((short)0, Collections.EMPTY_LIST, null, namespace);
  }

  /**
   * Returns the key of the unqualified attribute of the element at the end of the path.
   */
  public static XmlKey createAttributeKey(List ownerPath, String attributeLocalName)
  {
    // The name is built with no namespace.
    return createAttributeKey(ownerPath, QualifiedName.getQualifiedName(attributeLocalName));
  }

  static XmlKey createAttributeKey(List ownerPath, QualifiedName attributeQName)
  {
    return new ImmutableXmlKey(Node.ATTRIBUTE_NODE, _copy(ownerPath), attributeQName, null);
  }

  private ImmutableXmlKey(short nodeType, List path, QualifiedName attributeQName, String name)
  {
    super(nodeType, path, attributeQName, name);
  }

  private static List _copy(List path)
  {
    // Copied, then wrapped: later changes to the caller's list do not alter the key, and the key's
    // path cannot be changed through it.
    return Collections.unmodifiableList(new ArrayList(path));
  }
}
