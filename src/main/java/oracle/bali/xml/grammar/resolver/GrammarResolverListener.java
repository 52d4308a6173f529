package oracle.bali.xml.grammar.resolver;

import java.util.EventListener;

/**
 * Told when the grammars of a GrammarResolver change.
 */
public interface GrammarResolverListener extends EventListener
{
  /**
   * Called after the grammars have changed.
   */
  public void grammarResolverChanged(GrammarResolverEvent e);
}
