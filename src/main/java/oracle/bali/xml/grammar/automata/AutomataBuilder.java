package oracle.bali.xml.grammar.automata;

import oracle.bali.xml.grammar.ContentGroup;

/**
 * Builds automata over the names of the child elements that content models allow.
 */
public final class AutomataBuilder
{
  /**
   * Returns the start state of the automaton of a content group, or null for a null group.
   * The start state is final when the group allows no children.
   */
  public static State buildAutomata(ContentGroup group)
  {
    // Each call builds a new Automaton, so two calls never share states.
    return (group == null) ? null : new Automaton(group).getStartState();
  }

  /**
   * Only the static method is used; no instance is made.
   */
  private AutomataBuilder()
  {
  }
}
