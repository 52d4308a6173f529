package oracle.bali.xml.metadata.grammar;

import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.resolver.GrammarResolverEvent;
import oracle.bali.xml.grammar.resolver.GrammarResolverListener;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.metadata.LayeredMetadataEvaluator.MetadataInfo;
import oracle.bali.xml.metadata.MetadataFunction;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;

import org.apache.xerces.xs.XSAnnotation;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;

/**
 * The metadata that the grammars carry: the elements in the xs:annotation/xs:appinfo of the
 * schema component that a key names (the schema itself for a namespace key) are its items,
 * each named by its QualifiedName, with its trimmed text as value. For example
 * <pre>
 * &lt;xs:element name="title"&gt;
 *   &lt;xs:annotation&gt;&lt;xs:appinfo xmlns:md="http://xmlns.oracle.com/bali/xml/metadata"&gt;
 *     &lt;md:shortDisplayName&gt;Title&lt;/md:shortDisplayName&gt;
 *   &lt;/xs:appinfo&gt;&lt;/xs:annotation&gt;
 * </pre>
 */
public class GrammarMetadataProvider implements MetadataProvider
{
  /**
   * @param resolver the resolver of the grammars that the keys belong to
   */
  public GrammarMetadataProvider(GrammarResolver resolver)
  {
    // Registered on the resolver given here, which is also the one the components are looked up
    // in, so the cache cannot outlive a change of those grammars.
    _resolver = resolver;
    resolver.addGrammarResolverListener(new GrammarResolverListener()
    {
      public void grammarResolverChanged(GrammarResolverEvent e)
      {
        // Any change to the resolved grammars may change any key's annotations, so every key's
        // items are dropped and read again on the next request.
        _items.clear();
      }
    });
  }

  public MetadataInfo getMetadataInfo(Object key, Object itemKey)
  {
    // Keys of other types have no grammar component. They get null and are never cached.
    if (!(key instanceof XmlKey))
      return null;

    // The get and put are separate steps, so two threads may both read a key's items, and the
    // later put wins. A key without items caches an empty map and is not read again.
    Map items = (Map)_items.get(key);
    if (items == null)
    {
      items = _readItems((XmlKey)key);
      _items.put(key, items);
    }
    return (MetadataInfo)items.get(itemKey);
  }

  public Collection getPseudoXmlKeys(Object key)
  {
    return Collections.EMPTY_LIST;
  }

  public MetadataFunction getFunction(String namespaceURI, String localName)
  {
    return null;
  }

  /**
   * Reads the items of the appinfo of the component that the key names.
   */
  private Map _readItems(XmlKey key)
  {
    Map items = new HashMap();
    Iterator annotations = SchemaGrammarProvider.getAnnotations(
                             GrammarUtils.getGrammarComponent(_resolver, key)).iterator();
    while (annotations.hasNext())
    {
      String text = ((XSAnnotation)annotations.next()).getAnnotationString();
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getLocalName return null, so no
        // xs:appinfo would match and no item would have a name.
        factory.setNamespaceAware(true);
        Element annotation = factory.newDocumentBuilder().parse(
                               new InputSource(new StringReader(text))).getDocumentElement();
        for (Node appinfo = annotation.getFirstChild(); appinfo != null;
             appinfo = appinfo.getNextSibling())
        {
          // Only xs:appinfo children count. xs:documentation and foreign elements of the
          // annotation are skipped.
          if (!_XSD_NAMESPACE.equals(appinfo.getNamespaceURI()) ||
              !"appinfo".equals(appinfo.getLocalName()))
            continue;
          for (Node item = appinfo.getFirstChild(); item != null; item = item.getNextSibling())
          {
            // Text, whitespace and comments between the items are skipped.
            if (item.getNodeType() != Node.ELEMENT_NODE)
              continue;
            QualifiedName name =
              QualifiedName.getQualifiedName(item.getNamespaceURI(), item.getLocalName());
            // The first item of a name wins, across all of the component's annotations in their
            // order.
            if (!items.containsKey(name))
              items.put(name, new MetadataInfo(item.getTextContent().trim(),
                                               _getNamespaces(item), this));
          }
        }
      }
      catch (Exception e)
      {
        // A malformed annotation is skipped with a warning. Items already taken from it, and from
        // earlier annotations, stay.
        _sLogger.log(Level.WARNING, "Cannot read the annotation of " + key + ": " + text, e);
      }
    }
    return items;
  }

  /**
   * Returns the namespaces in scope at the element, by prefix ("" for the default namespace).
   */
  private static Map _getNamespaces(Node element)
  {
    Map namespaces = new HashMap();
    // Walks from the item up through its ancestors and stops at the document node.
    for (Node e = element; e != null && e.getNodeType() == Node.ELEMENT_NODE;
         e = e.getParentNode())
    {
      NamedNodeMap attributes = e.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
      {
        Attr attr = (Attr)attributes.item(i);
        if (_XMLNS_NAMESPACE.equals(attr.getNamespaceURI()))
        {
          // The default declaration "xmlns" has no local prefix, so it goes under "".
          String prefix = "xmlns".equals(attr.getName()) ? "" : attr.getLocalName();
          // The walk starts at the item, so the nearest declaration of a prefix shadows those
          // further out.
          if (!namespaces.containsKey(prefix))
            namespaces.put(prefix, attr.getValue());
        }
      }
    }
    return namespaces;
  }

  private static final String _XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
  private static final String _XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  private static final Logger _sLogger = Logger.getLogger("oracle.bali.xml.metadata");

  private final GrammarResolver _resolver;

  // The items of the keys asked about, each a map from item name to MetadataInfo
  private final Map _items = new ConcurrentHashMap();
}
