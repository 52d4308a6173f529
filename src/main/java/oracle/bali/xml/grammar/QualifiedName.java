package oracle.bali.xml.grammar;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A namespace and local name pair. Instances are interned, so two equal names are the same
 * object and may be compared with ==. The empty namespace is null.
 * <p>
 * A name may be a variation: the name of an element told apart by a fixed attribute value,
 * such as the element "input" with type="text".
 */
public final class QualifiedName implements Comparable
{
  /**
   * Returns the name with the given namespace ("" is the same as null) and local name.
   */
  public static QualifiedName getQualifiedName(String namespace, String name)
  {
    return getQualifiedName(namespace, name, null, null, null);
  }

  /**
   * Returns the name in no namespace.
   */
  public static QualifiedName getQualifiedName(String name)
  {
    return getQualifiedName(null, name);
  }

  /**
   * Returns the variation of a name told apart by a fixed attribute value.
   */
  public static QualifiedName getQualifiedName(
    String namespace,
    String name,
    String attributeNamespace,
    String attributeName,
    String attributeValue)
  {
    // Only the local name is checked; a null attribute name is what makes a plain, non-variation
    // name.
    if (name == null)
      throw new IllegalArgumentException("null name");

    // Empty namespaces become null before the key is built, so "" and null give the same instance;
    // the other parts are kept as given.
    QualifiedName key = new QualifiedName(_nullIfEmpty(namespace), name,
                                          _nullIfEmpty(attributeNamespace),
                                          attributeName, attributeValue);
    // putIfAbsent keeps the first instance stored for a key; threads that race to create the same
    // name all get that one, which is what makes == hold. Names are never removed from the map.
    QualifiedName interned = (QualifiedName)_sNames.putIfAbsent(key, key);
    return (interned == null) ? key : interned;
  }

  /**
   * Returns the local name.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Returns the namespace, or null for none.
   */
  public String getNamespace()
  {
    return _namespace;
  }

  /**
   * Returns the name as a single string: the local name when there is no namespace,
   * else "{namespace}name".
   */
  public String getQualifiedName()
  {
    // A variation gets the full form even with no namespace, e.g. input[@type='text'], so its
    // string never equals the plain "input".
    return (_namespace == null && !isVariation()) ? _name : toString();
  }

  /**
   * Returns true if this name is told apart by a fixed attribute value.
   */
  public boolean isVariation()
  {
    return _attributeName != null;
  }

  /**
   * Returns the name of the fixed attribute of a variation, else null.
   */
  public String getAttributeName()
  {
    return _attributeName;
  }

  /**
   * Returns the namespace of the fixed attribute of a variation, else null.
   */
  public String getAttributeNamespace()
  {
    return _attributeNamespace;
  }

  /**
   * Returns the value of the fixed attribute of a variation, else null.
   */
  public String getAttributeValue()
  {
    return _attributeValue;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof QualifiedName))
      return false;

    QualifiedName other = (QualifiedName)o;
    // _name is never null, checked at creation, so it is compared directly; the other parts may be
    // null.
    return _name.equals(other._name) &&
           Objects.equals(_namespace, other._namespace) &&
           Objects.equals(_attributeNamespace, other._attributeNamespace) &&
           Objects.equals(_attributeName, other._attributeName) &&
           Objects.equals(_attributeValue, other._attributeValue);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_namespace, _name, _attributeNamespace, _attributeName,
                        _attributeValue);
  }

  /**
   * Orders names without a namespace first, then by namespace, name and the fixed attribute.
   */
  public int compareTo(Object o)
  {
    // Throws ClassCastException for anything that is not a QualifiedName.
    QualifiedName other = (QualifiedName)o;
    // Null sorts before any string in every part, so "b" with no namespace comes before
    // "{urn:a}a".
    int result = _compare(_namespace, other._namespace);
    if (result == 0)
      result = _name.compareTo(other._name);
    if (result == 0)
      result = _compare(_attributeNamespace, other._attributeNamespace);
    if (result == 0)
      result = _compare(_attributeName, other._attributeName);
    if (result == 0)
      result = _compare(_attributeValue, other._attributeValue);
    return result;
  }

  @Override
  public String toString()
  {
    // The attribute namespace is not printed, so two variations differing only in it give the same
    // string.
    String s = (_namespace == null) ? _name : "{" + _namespace + "}" + _name;
    if (isVariation())
      s += "[@" + _attributeName + "='" + _attributeValue + "']";
    return s;
  }

  private QualifiedName(
    String namespace,
    String name,
    String attributeNamespace,
    String attributeName,
    String attributeValue)
  {
    _namespace = namespace;
    _name = name;
    _attributeNamespace = attributeNamespace;
    _attributeName = attributeName;
    _attributeValue = attributeValue;
  }

  private static int _compare(String a, String b)
  {
    if (a == null)
      return (b == null) ? 0 : -1;
    return (b == null) ? 1 : a.compareTo(b);
  }

  /**
   * Applied to the two namespaces only, so an empty local name or attribute name stays as given.
   */
  private static String _nullIfEmpty(String s)
  {
    return (s == null || s.length() == 0) ? null : s;
  }

  private final String _namespace;
  private final String _name;
  private final String _attributeNamespace;
  private final String _attributeName;
  private final String _attributeValue;

  private static final ConcurrentHashMap _sNames = new ConcurrentHashMap();
}
