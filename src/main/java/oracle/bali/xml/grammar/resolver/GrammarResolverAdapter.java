package oracle.bali.xml.grammar.resolver;

/**
 * A GrammarResolverListener that hands each change on to {@link #invalidate}.
 */
public abstract class GrammarResolverAdapter implements GrammarResolverListener
{
  /**
   * Subclasses override invalidate; this method only forwards the event.
   */
  public void grammarResolverChanged(GrammarResolverEvent e)
  {
    invalidate(e);
  }

  /**
   * Called when the grammars change; does nothing by default.
   */
  public void invalidate(GrammarResolverEvent e)
  {
  }
}
