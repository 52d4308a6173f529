/*
 * Wraps a Xerces model-group particle as a ContentGroup, carrying both the group's compositor and
 * its particle's occurrence bounds. Its children are asked for lazily and wrapped through
 * SchemaComponents, so nested groups, element definitions and wildcards come back as the shared
 * wrappers. A null particle stands for empty content and behaves as a sequence that occurs once
 * and has no components.
 */
package oracle.bali.xml.grammar.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.ContentGroup;

import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;

/**
 * A model group of a schema model with the occurrences of its particle. A null particle
 * gives an empty sequence.
 */
final class SchemaContentGroup implements ContentGroup
{
  SchemaContentGroup(SchemaComponents schema, XSParticle particle)
  {
    _schema = schema;
    _particle = particle;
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
    return (_particle == null) ? 1 : _particle.getMinOccurs();
  }

  public int getMaxOccurs()
  {
    if (_particle == null)
      return 1;
    // An unbounded maximum is reported as -1, matching the convention SchemaComponents uses for
    // element and wildcard particles.
    return _particle.getMaxOccursUnbounded() ? -1 : _particle.getMaxOccurs();
  }

  public int getVariety()
  {
    if (_particle == null)
      return SEQUENCE;
    // The term is cast to a model group; this class is only built for particles whose term is not
    // an element or wildcard, or with a null particle handled above.
    switch (((XSModelGroup)_particle.getTerm()).getCompositor())
    {
      case XSModelGroup.COMPOSITOR_ALL:
        return ALL;
      case XSModelGroup.COMPOSITOR_CHOICE:
        return CHOICE;
      default:
        return SEQUENCE;
    }
  }

  public synchronized Collection getComponents()
  {
    // Built once under the lock; the child wrappers keep the order of the group's particles, and
    // the empty-content case yields an empty unmodifiable list.
    if (_components == null)
    {
      List list = new ArrayList();
      if (_particle != null)
      {
        XSObjectList particles = ((XSModelGroup)_particle.getTerm()).getParticles();
        for (int i = 0; i < particles.getLength(); i++)
          list.add(_schema.getParticle((XSParticle)particles.item(i)));
      }
      _components = Collections.unmodifiableList(list);
    }
    return _components;
  }

  private final SchemaComponents _schema;
  private final XSParticle _particle;
  private List _components;
}
