/*
 * Wraps a Xerces wildcard as a grammar Wildcard, holding the occurrence bounds its creator passes
 * in, while the processing rule and the namespace test are read from the wildcard each time.
 */
package oracle.bali.xml.grammar.schema;

import oracle.bali.xml.grammar.Wildcard;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSWildcard;

/**
 * A wildcard of a schema model: an element wildcard with the occurrences of its particle, or
 * an attribute wildcard.
 */
final class SchemaWildcard implements Wildcard
{
  /**
   * SchemaComponents passes 1 and 1 for attribute wildcards and the particle's bounds, with -1 for
   * unbounded, for element wildcards.
   */
  SchemaWildcard(XSWildcard wildcard, int min, int max)
  {
    _wildcard = wildcard;
    _minOccurs = min;
    _maxOccurs = max;
  }

  public String getName()
  {
    return null;
  }

  public String getTargetNamespace()
  {
    return null;
  }

  public int getMinOccurs()
  {
    return _minOccurs;
  }

  public int getMaxOccurs()
  {
    return _maxOccurs;
  }

  public int getProcessingRule()
  {
    switch (_wildcard.getProcessContents())
    {
      case XSWildcard.PC_LAX:
        return PROCESS_LAX;
      case XSWildcard.PC_SKIP:
        return PROCESS_SKIP;
      default:
        // Reached for PC_STRICT, so any process-contents value not matched above is treated as
        // strict.
        return PROCESS_STRICT;
    }
  }

  public boolean allowsNamespace(String namespace)
  {
    if (_wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_ANY)
      return true;

    // An empty string is treated as no namespace, so it matches the null entries of the constraint
    // list.
    if ("".equals(namespace))
      namespace = null;
    boolean listed = false;
    StringList list = _wildcard.getNsConstraintList();
    for (int i = 0; i < list.getLength(); i++)
    {
      String item = list.item(i);
      listed |= (item == null) ? (namespace == null) : item.equals(namespace);
    }
    // A list constraint allows only listed namespaces and a negated one allows only unlisted ones.
    // Under a negated list {"urn:a"}, "urn:b" is not listed, false equals false, and it is
    // allowed.
    return listed == (_wildcard.getConstraintType() == XSWildcard.NSCONSTRAINT_LIST);
  }

  private final XSWildcard _wildcard;
  private final int _minOccurs;
  private final int _maxOccurs;
}
