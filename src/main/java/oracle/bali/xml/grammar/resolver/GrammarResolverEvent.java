package oracle.bali.xml.grammar.resolver;

import java.util.EventObject;

/**
 * Tells that the grammars of a GrammarResolver, its source, have changed.
 */
public class GrammarResolverEvent extends EventObject
{
  public GrammarResolverEvent(GrammarResolver source)
  {
    // The source is the resolver, not the provider whose change caused the event.
    super(source);
  }
}
