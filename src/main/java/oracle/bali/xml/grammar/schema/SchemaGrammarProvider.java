package oracle.bali.xml.grammar.schema;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.GrammarProvider;

import org.apache.xerces.dom.DOMInputImpl;

/**
 * A registry of the grammars of the XML Schemas added to it, one grammar per namespace.
 */
public class SchemaGrammarProvider implements GrammarProvider
{
  public SchemaGrammarProvider()
  {
  }

  /**
   * Loads a schema, with the schemas it includes and imports, and registers its grammars in
   * place of those of the same namespaces.
   * @return the grammars of the schema, one per target namespace
   * @throws GrammarException if the schema cannot be read or has errors; nothing is then
   *   registered
   */
  public Set addSchema(URL url) throws GrammarException
  {
    try
    {
      // Opening the URL first reports an unreadable schema as a GrammarException with its
      // IOException as the cause, before the loader runs.
      url.openStream().close();
    }
    catch (IOException e)
    {
      throw new GrammarException("Cannot read schema " + url + ": " + e.getMessage(), e);
    }

    Set grammars =
      SchemaComponents.load(new DOMInputImpl(null, url.toExternalForm(), null), false);
    // The registry is changed only after the whole schema has loaded. A grammar of an already
    // registered namespace replaces the old one but keeps its place in the order.
    synchronized (this)
    {
      for (Iterator i = grammars.iterator(); i.hasNext();)
      {
        Grammar grammar = (Grammar)i.next();
        _grammars.put(grammar.getTargetNamespace(), grammar);
      }
    }

    // Listeners are called outside the lock. The copy-on-write list lets a listener add listeners
    // while this loop runs.
    ChangeEvent event = new ChangeEvent(this);
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((ChangeListener)i.next()).stateChanged(event);
    return grammars;
  }

  /**
   * Returns the registered grammars, in the order they were first registered.
   */
  public synchronized Collection getGrammars()
  {
    // A copy, so later registrations do not change what the caller holds.
    return Collections.unmodifiableList(new ArrayList(_grammars.values()));
  }

  public synchronized Grammar getGrammarForNamespace(String namespace)
  {
    // An empty namespace is looked up as null, so "" and null both find the grammar without a
    // target namespace.
    return (Grammar)_grammars.get("".equals(namespace) ? null : namespace);
  }

  public void addChangeListener(ChangeListener listener)
  {
    _listeners.add(listener);
  }

  /**
   * Returns the annotations (XSAnnotation) of a grammar, element definition or attribute
   * definition read from a schema; an empty list for other components.
   */
  public static List getAnnotations(GrammarComponent component)
  {
    if (component instanceof SchemaGrammar)
      return ((SchemaGrammar)component).getAnnotations();
    if (component instanceof SchemaElementDef)
      return ((SchemaElementDef)component).getAnnotations();
    if (component instanceof SchemaAttributeDef)
      return ((SchemaAttributeDef)component).getAnnotations();
    return Collections.EMPTY_LIST;
  }

  private final Map _grammars = new LinkedHashMap();
  private final List _listeners = new CopyOnWriteArrayList();
}
