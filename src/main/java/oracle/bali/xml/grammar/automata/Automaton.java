package oracle.bali.xml.grammar.automata;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Particle;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SubstitutionGroup;
import oracle.bali.xml.grammar.Wildcard;

/**
 * The automaton of a content group. Its positions are the element and wildcard particles, each
 * repeated as often as the occurrences of the particles around it ask (bounds above a limit
 * count as unbounded); a state is a set of positions, made when first reached.
 * <p>
 * For a sequence or a choice, the positions are those of the Glushkov automaton: a state holds
 * the positions the last child may have matched, and the start state a position of its own.
 * For an all group, whose members may come once each in any order, a state holds the members
 * seen.
 */
final class Automaton
{
  /**
   * An all group's positions are its components, taken directly. Any other group is compiled into
   * Glushkov positions, plus one start position added at the end.
   */
  Automaton(ContentGroup group)
  {
    _all = (group.getVariety() == ContentGroup.ALL);
    if (_all)
    {
      _positions.addAll(group.getComponents());
      _emptyAllowed = (group.getMinOccurs() == 0);
    }
    else
    {
      Fragment root = _build(group);
      // This adds one entry to _follow, at index _positions.size(), which stands for the start
      // position. It follows to the root's first positions.
      _follow.add(root.first);
      // _last is set only here, so it stays null for all groups and is read only when _all is
      // false.
      _last = root.last;
      _emptyAllowed = root.nullable;
    }
  }

  State getStartState()
  {
    BitSet start = new BitSet();
    // The start position is the index one past the last particle. An all group starts with no
    // members seen.
    if (!_all)
      start.set(_positions.size());
    return _getState(start);
  }

  State getNextState(BitSet from, QualifiedName child)
  {
    // _match compares names by identity (!=), so the child is replaced by the instance that
    // getQualifiedName returns for its namespace and name.
    child = QualifiedName.getQualifiedName(child.getNamespace(), child.getName());
    BitSet candidates = _getCandidates(from);
    // In an all group the next state keeps the members already seen. In any other group it holds
    // only the positions the child matched.
    BitSet to = _all ? (BitSet)from.clone() : new BitSet();
    for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1))
    {
      if (_match(i, child) != null)
      {
        to.set(i);
        // In an all group only the first matching member is marked, and no other member is tried.
        if (_all)
          return _getState(to);
      }
    }
    // A child that matches no candidate gives null, for both kinds of group.
    return (_all || to.isEmpty()) ? null : _getState(to);
  }

  /**
   * This returns the match of the lowest candidate position. For a substitution-group member it
   * returns the member's own ElementDef.
   */
  Particle getMatchingParticle(BitSet from, QualifiedName child)
  {
    child = QualifiedName.getQualifiedName(child.getNamespace(), child.getName());
    BitSet candidates = _getCandidates(from);
    for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1))
    {
      Particle match = _match(i, child);
      if (match != null)
        return match;
    }
    return null;
  }

  Collection getExpectedParticles(BitSet from)
  {
    // One particle may sit at several positions (one per repeated copy), so the set lists it once,
    // in position order.
    Collection expected = new LinkedHashSet();
    BitSet candidates = _getCandidates(from);
    for (int i = candidates.nextSetBit(0); i >= 0; i = candidates.nextSetBit(i + 1))
      expected.add(_positions.get(i));
    return new ArrayList(expected);
  }

  /**
   * This is synchronized because States of one automaton reach here concurrently, and each
   * position set must get exactly one State.
   */
  private synchronized State _getState(BitSet positions)
  {
    State state = (State)_states.get(positions);
    if (state == null)
    {
      // An all-group state is final when nothing is seen and the group may be empty, or when every
      // member with minOccurs above 0 has been seen. Any other state is final when it holds a last
      // position, or when it is the start state and the model is nullable.
      boolean isFinal;
      if (_all)
      {
        isFinal = positions.isEmpty() && _emptyAllowed;
        if (!isFinal)
        {
          isFinal = true;
          for (int i = 0; i < _positions.size(); i++)
            isFinal &= positions.get(i) || (((Particle)_positions.get(i)).getMinOccurs() == 0);
        }
      }
      else
        isFinal = positions.intersects(_last) ||
                  (positions.get(_positions.size()) && _emptyAllowed);
      // The set becomes both a map key and the State's own, so callers pass a fresh set and never
      // change it afterwards.
      state = new State(this, positions, isFinal);
      _states.put(positions, state);
    }
    return state;
  }

  /**
   * Returns the positions that the next child may match.
   */
  private BitSet _getCandidates(BitSet from)
  {
    BitSet candidates = new BitSet();
    // In an all group the candidates are the members not yet seen. Otherwise they are the union of
    // the follow sets of the state's positions.
    if (_all)
    {
      candidates.set(0, _positions.size());
      candidates.andNot(from);
    }
    else
      for (int i = from.nextSetBit(0); i >= 0; i = from.nextSetBit(i + 1))
        candidates.or((BitSet)_follow.get(i));
    return candidates;
  }

  /**
   * Returns the particle that a child of the given name matches at a position, or null.
   */
  private Particle _match(int position, QualifiedName child)
  {
    Particle particle = (Particle)_positions.get(position);
    // A wildcard is matched on the namespace alone.
    if (particle instanceof Wildcard)
      return ((Wildcard)particle).allowsNamespace(child.getNamespace()) ? particle : null;

    ElementDef def = (ElementDef)particle;
    // If the names differ, the child may still be a member of the def's substitution group. An
    // abstract element never matches, not even the head itself.
    if (def.getQualifiedName() != child)
    {
      SubstitutionGroup group = def.getSubstitutionGroup();
      def = (group == null) ? null : group.getElementDefByName(child);
    }
    return ((def == null) || def.isAbstract()) ? null : def;
  }

  /**
   * Builds the fragment of a particle with its occurrences.
   */
  private Fragment _build(Particle particle)
  {
    // Bounds are capped: min at _LIMIT, and a max above _LIMIT counts as unbounded, like a
    // negative max. For example, 100..200 gives 32 copies followed by a loop.
    int min = Math.min(particle.getMinOccurs(), _LIMIT);
    int max = particle.getMaxOccurs();
    // Overwriting max with -1 lets a large finite max share the unbounded branch below.
    if (max > _LIMIT)
      max = -1;

    // Every copy comes from a fresh _buildTerm call, so each copy has positions of its own.
    Fragment result = new Fragment(true);
    for (int i = 0; i < min; i++)
      result = _sequence(result, _buildTerm(particle));
    if (max < 0)
    {
      // For an unbounded max, one more copy loops from its last positions back to its first and
      // may be skipped. For example, a{2,} becomes a a a*.
      Fragment repeated = _buildTerm(particle);
      _addFollow(repeated.last, repeated.first);
      repeated.nullable = true;
      return _sequence(result, repeated);
    }

    // Optional copies are nested from the end, so a later copy can only follow an earlier one. For
    // example, a{1,3} becomes a (a (a)?)?.
    Fragment optional = new Fragment(true);
    for (int i = min; i < max; i++)
    {
      optional = _sequence(_buildTerm(particle), optional);
      optional.nullable = true;
    }
    return _sequence(result, optional);
  }

  /**
   * Builds the fragment of a particle occurring once.
   */
  private Fragment _buildTerm(Particle particle)
  {
    // The new position's index is the list size before adding. _positions and _follow grow
    // together, so index i names the same position in both.
    if (!(particle instanceof ContentGroup))
    {
      Fragment leaf = new Fragment(false);
      leaf.first.set(_positions.size());
      leaf.last.set(_positions.size());
      _positions.add(particle);
      _follow.add(new BitSet());
      return leaf;
    }

    ContentGroup group = (ContentGroup)particle;
    boolean choice = (group.getVariety() == ContentGroup.CHOICE);
    // An empty sequence is nullable and an empty choice matches nothing. A choice becomes nullable
    // if any member is; a sequence stays nullable only if every member is.
    Fragment result = new Fragment(!choice);
    for (Iterator i = group.getComponents().iterator(); i.hasNext();)
    {
      Fragment member = _build((Particle)i.next());
      if (choice)
      {
        result.nullable |= member.nullable;
        result.first.or(member.first);
        result.last.or(member.last);
      }
      else
        result = _sequence(result, member);
    }
    return result;
  }

  private Fragment _sequence(Fragment a, Fragment b)
  {
    // Every position that may end a can be followed by any position that may begin b.
    _addFollow(a.last, b.first);
    Fragment result = new Fragment(a.nullable && b.nullable);
    result.first.or(a.first);
    // If a may be empty, b's first positions can also begin the result. If b may be empty, a's
    // last positions can also end it.
    if (a.nullable)
      result.first.or(b.first);
    result.last.or(b.last);
    if (b.nullable)
      result.last.or(a.last);
    return result;
  }

  private void _addFollow(BitSet from, BitSet to)
  {
    for (int i = from.nextSetBit(0); i >= 0; i = from.nextSetBit(i + 1))
      ((BitSet)_follow.get(i)).or(to);
  }

  /**
   * A part of the content model: whether it may be empty, and the positions it may begin and
   * end with.
   */
  private static final class Fragment
  {
    Fragment(boolean nullable)
    {
      this.nullable = nullable;
    }

    boolean nullable;
    final BitSet first = new BitSet();
    final BitSet last = new BitSet();
  }

  /**
   * This keeps the number of positions bounded: a particle gets at most _LIMIT copies, plus one
   * loop copy, at each level of nesting.
   */
  private static final int _LIMIT = 32;

  private final boolean _all;
  private final boolean _emptyAllowed;
  private BitSet _last;
  private final List _positions = new ArrayList();
  private final List _follow = new ArrayList();
  /**
   * BitSet equality is by content, so equal position sets map to the same State.
   */
  private final Map _states = new HashMap();
}
