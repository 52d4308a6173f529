package oracle.bali.xml.grammar.automata;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.grammar.Particle;
import oracle.bali.xml.grammar.QualifiedName;

/**
 * A state of a content model automaton: where the children seen so far have led.
 */
public class State
{
  /**
   * The positions belong to this state and are never changed after this point.
   */
  State(Automaton automaton, BitSet positions, boolean isFinal)
  {
    _automaton = automaton;
    _positions = positions;
    _isFinal = isFinal;
  }

  /**
   * Returns true if the content may end here.
   */
  public boolean isFinalState()
  {
    return _isFinal;
  }

  /**
   * Returns the state after a child of the given name, or null if it is not allowed here.
   */
  public synchronized State getNextState(QualifiedName child)
  {
    // containsKey is used so that a disallowed child, which is cached as null, is not computed
    // again.
    if (!_next.containsKey(child))
      _next.put(child, _automaton.getNextState(_positions, child));
    return (State)_next.get(child);
  }

  /**
   * Returns the particle that a child of the given name matches here: an ElementDef (a
   * member of a substitution group for a member's name) or a Wildcard; or null.
   */
  public Particle getMatchingParticle(QualifiedName child)
  {
    // This result is not cached; it is recomputed on every call.
    return _automaton.getMatchingParticle(_positions, child);
  }

  /**
   * Returns the particles that a child may match here.
   */
  public Collection getExpectedParticles()
  {
    return _automaton.getExpectedParticles(_positions);
  }

  private final Automaton _automaton;
  private final BitSet _positions;
  private final boolean _isFinal;
  /**
   * Guarded by this, through the synchronized getNextState.
   */
  private final Map _next = new HashMap();
}
