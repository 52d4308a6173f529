package oracle.bali.xml.grammar.instance;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarIdentifier;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.util.RegistryBasedDtdCreator;

/**
 * The grammars a document names itself: the schemas of its xsi:schemaLocation and
 * xsi:noNamespaceSchemaLocation attributes, and the DTD of its document type declaration.
 * They are read when first asked for; each schema location is read once.
 */
public class XmlInstanceGrammarProvider implements GrammarProvider
{
  public XmlInstanceGrammarProvider()
  {
  }

  /**
   * Sets the GrammarIdentifiers of the schemas the document names. The listeners are told
   * only if the set differs from the current one.
   */
  public void setSchemaIdentifiers(Set identifiers)
  {
    synchronized (this)
    {
      // The copy taken below keeps later changes to the caller's set from reaching the provider.
      if (_schemaIdentifiers.equals(identifiers))
        return;
      _schemaIdentifiers = new HashSet(identifiers);
      // Clearing the map makes the next request rebuild it. _schemas is kept, so a location
      // already read is not read again.
      _grammars = null;
    }
    // Listeners are called after the lock is released.
    _fireChange();
  }

  /**
   * Sets the GrammarIdentifier of the document's DTD, or null for none. The listeners are told
   * only if it differs from the current one.
   */
  public void setDtdIdentifier(GrammarIdentifier identifier)
  {
    synchronized (this)
    {
      if (Objects.equals(_dtdIdentifier, identifier))
        return;
      _dtdIdentifier = identifier;
      _grammars = null;
    }
    _fireChange();
  }

  public synchronized Grammar getGrammarForNamespace(String namespace)
  {
    // The map keys the no-namespace grammar by null, so "" and null ask for the same grammar.
    return (Grammar)_getGrammars().get("".equals(namespace) ? null : namespace);
  }

  public synchronized Collection getGrammars()
  {
    // This is a copy, so a caller's collection does not change when the map is later rebuilt.
    return Collections.unmodifiableList(new ArrayList(_getGrammars().values()));
  }

  public void addChangeListener(ChangeListener listener)
  {
    // The copy-on-write list lets listeners be added while a change is being fired.
    _listeners.add(listener);
  }

  /**
   * Returns the grammars by namespace, reading them if need be. A schema grammar comes before
   * the DTD for elements without namespace.
   */
  private Map _getGrammars()
  {
    if (_grammars == null)
    {
      _grammars = new LinkedHashMap();
      for (Iterator i = _schemaIdentifiers.iterator(); i.hasNext();)
      {
        String location = ((GrammarIdentifier)i.next()).getLocation();
        if (location == null)
          continue;
        // A location that failed to load is stored as an empty set and is not retried.
        if (!_schemas.containsKey(location))
          _schemas.put(location, _loadSchema(location));
        for (Iterator g = ((Set)_schemas.get(location)).iterator(); g.hasNext();)
        {
          Grammar grammar = (Grammar)g.next();
          // When two schemas share a target namespace, the first one met keeps it, and the set's
          // iteration order decides which that is.
          _grammars.putIfAbsent(grammar.getTargetNamespace(), grammar);
        }
      }

      // The DTD is used only when no schema gave a grammar without namespace. It is not cached, so
      // it is read again each time the map is rebuilt.
      if ((_dtdIdentifier != null) && !_grammars.containsKey(null))
      {
        Grammar dtd = _loadDtd(_dtdIdentifier);
        if (dtd != null)
          _grammars.put(null, dtd);
      }
    }
    return _grammars;
  }

  private static Set _loadSchema(String location)
  {
    try
    {
      return new SchemaGrammarProvider().addSchema(new URL(location));
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.WARNING, "Cannot load the schema " + location, e);
      // A failed read is logged and yields no grammars rather than an exception.
      return Collections.EMPTY_SET;
    }
  }

  private static Grammar _loadDtd(GrammarIdentifier identifier)
  {
    XmlInstanceDtdCreator creator = RegistryBasedDtdCreator.getInstance();
    // A known public id takes precedence; the system id is the fallback.
    String location = (identifier.getPublicId() == null) ? null :
      creator.getSystemId(identifier.getPublicId());
    if (location == null)
      location = identifier.getLocation();
    if (location == null)
      return null;

    try
    {
      // Reading goes through the location alias (such as a local copy). A malformed URL is caught
      // below like any other failure.
      return creator.createDtd(new URL(creator.getLocationAlias(location)));
    }
    catch (Exception e)
    {
      _LOGGER.log(Level.WARNING, "Cannot load the DTD " + location, e);
      return null;
    }
  }

  private void _fireChange()
  {
    ChangeEvent event = new ChangeEvent(this);
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((ChangeListener)i.next()).stateChanged(event);
  }

  private static final Logger _LOGGER = Logger.getLogger("oracle.bali.xml.grammar");

  private Set _schemaIdentifiers = Collections.EMPTY_SET;
  private GrammarIdentifier _dtdIdentifier;
  private Map _grammars;
  private final Map _schemas = new HashMap();
  private final List _listeners = new CopyOnWriteArrayList();
}
