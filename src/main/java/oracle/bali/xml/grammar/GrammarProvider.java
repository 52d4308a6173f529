package oracle.bali.xml.grammar;

import java.util.Collection;

import javax.swing.event.ChangeListener;

/**
 * Gives the grammar of each namespace.
 */
public interface GrammarProvider
{
  /**
   * Returns the grammar of the given namespace, or null. Null and "" are no namespace.
   */
  public Grammar getGrammarForNamespace(String namespace);

  /**
   * Returns all the grammars.
   */
  public Collection getGrammars();

  /**
   * Adds a listener told whenever the set of grammars changes.
   */
  public void addChangeListener(ChangeListener listener);
}
