package oracle.bali.xml.grammar.resolver;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;

/**
 * The grammars a model and its metadata work with, taken from a GrammarProvider. Its listeners
 * are told whenever the provider's grammars change.
 */
public class GrammarResolver
{
  public GrammarResolver(GrammarProvider provider)
  {
    _provider = provider;
    // The provider keeps this listener, and with it the resolver; it is never removed.
    provider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // A single event object is passed to every listener in turn. The copy-on-write list lets a
        // listener remove itself while being told.
        GrammarResolverEvent event = new GrammarResolverEvent(GrammarResolver.this);
        for (Iterator i = _listeners.iterator(); i.hasNext();)
          ((GrammarResolverListener)i.next()).grammarResolverChanged(event);
      }
    });
  }

  /**
   * Returns the grammar of the namespace, or null.
   */
  public Grammar getGrammarForNamespace(String namespace)
  {
    return _provider.getGrammarForNamespace(namespace);
  }

  /**
   * Returns all the grammars.
   */
  public Collection getGrammars()
  {
    return _provider.getGrammars();
  }

  /**
   * Adds a listener told, on the provider's thread, whenever the grammars change.
   */
  public void addGrammarResolverListener(GrammarResolverListener listener)
  {
    _listeners.add(listener);
  }

  /**
   * Removes a listener.
   */
  public void removeGrammarResolverListener(GrammarResolverListener listener)
  {
    _listeners.remove(listener);
  }

  /**
   * Returns the FixedAttributeElementDefs, the variations of the element told apart by an
   * attribute value. This resolver defines none; one that does overrides this method.
   */
  public Collection getFixedAttributeElementDefs(ElementDef def)
  {
    return Collections.EMPTY_LIST;
  }

  /**
   * Returns true if the element has variations told apart by an attribute value.
   */
  public boolean hasFixedAttributeElementDefs(ElementDef def)
  {
    // This goes through getFixedAttributeElementDefs, so an override of that method also changes
    // this answer.
    return !getFixedAttributeElementDefs(def).isEmpty();
  }

  private final GrammarProvider _provider;
  private final List _listeners = new CopyOnWriteArrayList();
}
