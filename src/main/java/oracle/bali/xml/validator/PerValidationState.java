package oracle.bali.xml.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.automata.AutomataBuilder;
import oracle.bali.xml.grammar.automata.State;

/**
 * What one validation pass keeps: the automata of the content models met, and the namespaces
 * already reported as having no grammar.
 */
public class PerValidationState
{
  PerValidationState(ValidationContext context)
  {
    _context = context;
  }

  ValidationContext getContext()
  {
    return _context;
  }

  /**
   * Returns the start state of the automaton of a content group.
   */
  State getStartState(ContentGroup group)
  {
    State start = (State)_automata.get(group);
    // Each content group's automaton is built once per pass and reused for every later element
    // with that group.
    if (start == null)
    {
      start = AutomataBuilder.buildAutomata(group);
      _automata.put(group, start);
    }
    return start;
  }

  /**
   * Returns true the first time a namespace is found to have no grammar.
   */
  boolean isNewMissingGrammar(String namespace)
  {
    // Set.add is false for a namespace already present, so each missing grammar is reported once
    // per pass; null is held like any other namespace.
    return _missingGrammars.add(namespace);
  }

  private final ValidationContext _context;
  private final Map _automata = new HashMap();
  private final Set _missingGrammars = new HashSet();
}
