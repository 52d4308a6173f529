package oracle.bali.xml.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.bali.xml.metadata.GlobalNodeTypeKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.share.ImmutableFilteredCollection;
import oracle.bali.xml.util.XmlKeyDisplayNameComparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Various helper methods for interacting with metadata and models.
 */
public class XmlMetadataUtils
{
  /** Prevent construction */
  private XmlMetadataUtils() 
  {}

  /**
   * Given a set of namespaces, build a map of short display names to
   * namespaces.
   * 
   * @param resolver
   *          The resolver containing the namespace metadata.
   * @param namespaceUris
   *          The collection of namespaces to build the map on. 
   * 
   * @return
   *          The map.
   */
  static public Map buildNsDisplayNameMap(XmlMetadataResolver resolver,
                                          Collection namespaceUris)
  {
    HashMap nsDisplayNameMap = new HashMap();
    for (Iterator iter = namespaceUris.iterator();iter.hasNext();)
    {
      String ns = (String)iter.next();
      String nsDisplayName = 
        resolver.getShortDisplayName(ImmutableXmlKey.createNamespaceKey(ns));
      // Keyed by display name, so two namespaces with the same short name keep only the last one
      // seen.
      nsDisplayNameMap.put(nsDisplayName, ns);
    }
    return nsDisplayNameMap;
  }

  /**
   * Gets the collection of <CODE>XmlKey</CODE>s which serve as the action keys
   * for the creatable children at the given position, but in a <CODE>Map</CODE> 
   * of namespace display names to <CODE>XmlKey</CODE>s. Each namespace map entry
   * is sorted alphabetically by display name, and keys which are not elements
   * are stored under the key <code>"XML"</code>.<p>
   * 
   * If the position has no creatable children, an empty Map is returned.
   * 
   * @param model The model to get XmlKey metadata for.
   * @param position The parent node 'after' which an action will be performed.
   *  
   * @return A non-null <CODE>Map</CODE> grouped as described by
   *  {@link #groupKeysByNamespace}.
   *  
   * It is efficient but not necessary to call AbstractModel.acquireReadLock()
   * on <CODE>model</CODE> before calling this method.
   */
  static public Map getCreatableChildrenMap(AbstractModel model, DomPosition position)
  {
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    Collection c = resolver.getCreateableChildrenXmlKeys(position);

    return groupKeysByNamespace(model, c);
  }


  /**
   * Takes an arbitrary-sized <CODE>Collection</CODE> of <CODE>XmlKey</CODE>s
   * and puts them into buckets based on their namespace.<p>
   * 
   * The buckets in the <CODE>Map</CODE> are ordered by the namespaces they
   * represent, and each bucket consists of an alphabetically ordered
   * <CODE>List</CODE> of <CODE>XmlKey</CODE>s that live in the namespace.
   *
   * @param model
   *   The model to get XmlKey metadata for.
   * @param keys
   *   Collection of <CODE>XmlKey</CODE>s to organize into namespace
   *   buckets.
   * 
   * @return
   *   A non-null <CODE>Map</CODE> containing entries such as:<br>
   *  { "ns display name" -> [&lt;eK1&gt;,&lt;eKx&gt;,&lt;eKy&gt;],
   *     XML         -> [&lt;eKz&gt,&lt;eKw&gt;], ...}<br>
   *  ordered alphabetically, with the lists in each entry also ordered alphabetically.
   *  If no XmlKeys exist in a namespace, the namespace bucket will not be
   *  created/included within the map. If the Collection was empty, an empty
   *  Map is returned.
   */
  public static Map groupKeysByNamespace(AbstractModel model, Collection keys)
  {
    // A null collection gives an empty immutable map; the empty check below also returns it, so
    // callers must not change the result.
    if (keys == null)
      return Collections.EMPTY_MAP;

    // First sort the keys into namespace buckets based on XmlKeys values
    Map firstMap = new HashMap();
    for (Iterator itor = keys.iterator(); itor.hasNext();)
    {
      XmlKey key = (XmlKey) itor.next();

      Object group;

      if (key.getNodeType() != Node.ELEMENT_NODE)
      {
        // Big hack alert! Someone may be sneaking the XML (global node type)
        // type inside us. So rather than use null, we will use the actual
        // string "XML" as the bucket namespace name.
        group = "XML";
      }
      else
      {
        group = key.getTargetNamespace();
      }


      Collection collectionForNs = (Collection) firstMap.get(group);
      if (collectionForNs == null)
      {
        // No bucket for this namespace, so create a list
        collectionForNs = new ArrayList();
        firstMap.put(group, collectionForNs);
      }

      // Add the key to the list for this namespace's bucket
      collectionForNs.add(key);
    }

    if (firstMap.isEmpty())
      return Collections.EMPTY_MAP;

    // The realMap is the one we'll really return, ordered by the namespace
    // display names using the context's current locale.
    Map realMap = new TreeMap(Collator.getInstance(model.getContext().getLocale()));
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    Comparator keyComparator = new XmlKeyDisplayNameComparator(resolver);

    // The read lock covers the resolver lookups and the sorts that use display names.
    model.acquireReadLock();
    try
    {
      // For each entry in the firstMap, now put into the realMap
      for (Iterator itor = firstMap.entrySet().iterator(); itor.hasNext();)
      {
        Map.Entry entry = (Map.Entry) itor.next();

        String ns = (String) entry.getKey();

        String nsDisplayName;
        if ("XML".equals(ns))
        {
          // We're really sneaking XML (global node type)
          // inside, and shouldn't need to perform a resolver lookup
          // for our namespace
          nsDisplayName = ns;
        }
        else
        {
          nsDisplayName = resolver.getMediumDisplayName(
                                                        ImmutableXmlKey.createNamespaceKey(ns));
        }


        // Sort each list of keys
        List keysForNS = (List) entry.getValue();
        // The lists built above are sorted in place and handed back to the caller as they are.
        Collections.sort(keysForNS, keyComparator);

        // Stash them.
        realMap.put(nsDisplayName, keysForNS);
      }

      return realMap;
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * Determines if a particular <CODE>XmlKey</CODE> is a potential node to
   * surround a given set of existing nodes. <CODE>XmlKey</CODE>s which are
   * not valid for a given parent position are filtered out.
   *
   * @param model
   *   Model whose nodes are under consideration.
   * @param nodesToSurround
   *   Array of sibling <CODE>Node</CODE>s to be surrounded by some <CODE>
   *   XmlKey</CODE>.
   * @param potentialSurroundingKey
   *   <CODE>XmlKey</CODE> whose validity is under consideration. The parent of
   *   the <CODE>nodesToSurround</CODE> is considered to be the parent of the
   *   surrounding node.
   *
   * @return
   *   A boolean indicating if the node is valid in the parent position.
   */
  public static boolean isPossibleSurround(
                                           AbstractModel model,
                                           Node[]        nodesToSurround,
                                           XmlKey        potentialSurroundingKey
                                           )
  {
    // No attributes need apply
    if (potentialSurroundingKey.getNodeType() != Node.ELEMENT_NODE)
    {
      // Only elements can surround other nodes.
      return false;
    }

    XmlMetadataResolver resolver = model.getXmlMetadataResolver();

    model.acquireReadLock();
    try
    {
      boolean valid = true;
      // Every node must accept the key; an empty array returns true.
      for (int i = 0; i < nodesToSurround.length; i++)
      {
        Node node = nodesToSurround[i];
        if (!resolver.isValidInsertion(potentialSurroundingKey, node))
        {
          valid = false;
          break;
        }
      }
      return valid;
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * Assuming that it is being called from the model that defines the XmlKey,
   * this method should return an original xml namespace which defines the given
   * XmlKey. It will do so by beginning with the assumption that the XmlKey
   * is defined as a local component in the definition of its parent element.
   * If the local definition happens to be only repeating the definition that
   * exists in its type definition, the type definition's namespace is
   * returned.
   */
  public static final String getNamespaceWhereKeyDefined(
      XmlKey xmlKey, XmlMetadataResolver resolver)
  {
    if (xmlKey.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      AttributeDef attrDef =
          (AttributeDef) resolver.getGrammarComponent(xmlKey);

      if (attrDef != null)
      {
        XmlKey baseElementKey = ImmutableXmlKey.createElementKey(
            xmlKey.getElementQNamePath());

        ElementDef baseElementDef =
            (ElementDef) resolver.getGrammarComponent(baseElementKey);

        if (baseElementDef != null)
        {
          ComplexType previousType = (ComplexType) baseElementDef.getType();
          ComplexType currentType  = previousType;
          String currentTypeName   = currentType.getName();
          // Walks the named base types; the loop stops at an anonymous type and falls back to the
          // key's own namespace.
          while (currentTypeName != null)
          {
            // The first type missing the attribute means the type just below it introduced it.
            if (!currentType.getAttributeDefs().contains(attrDef))
            {
              // the attribute was introduced by the previous type, so use
              // the namespace of that type.
              return previousType.getTargetNamespace();
            }
            // else
            previousType = currentType;
            // A simple base type (simple content) has no attributes: the walk stops there.
            if (!(currentType.getBaseType() instanceof ComplexType))
              return previousType.getTargetNamespace();
            currentType  = (ComplexType) currentType.getBaseType();
            currentTypeName = currentType.getName();
          }
        }
      }
    }
    
    // else - For all other nodeTypes, including
    // elements, assume the namespace in which the xmlKey defined.
    return xmlKey.getTargetNamespace();
  }

  /**
   * Returns the element wildcards of the container node of a
   * <CODE>DomPosition</CODE> from the context of the model in which the
   * position is maintained.
   *
   * @param position
   *          The position whose container's wildcards should be returned.
   * @param model
   *          The model in whose context is used for the lookups.
   *
   * @return A non-null List of the element wildcards of the container node
   *   of the position.
   */
  public static List getPositionWildcards(
                                          DomPosition   position,
                                          AbstractModel model 
                                          )
  {
    Node container    = position.getContainerNode();
    ElementDef def    = (ElementDef) model.getXmlMetadataResolver().getGrammarComponent(
                                                                                        model.getNodeXmlKey(container));

    if (def != null)
    {
      return TypeUtils.getElementWildcards(def);
    }

    // else
    return Collections.EMPTY_LIST;
  }
  
  
  /**
   * Returns a collection of XmlKeys that a given node can be converted into.
   * Elements can be converted into other creatable elements of their parent,
   * text into CDATA, and CDATA into text.
   *
   * @param model
   *        the model containing the node
   * @param node
   *        the unwrapped dom node that is to-be-converted
   * @param filterByPosition
   *        use position information to filter the targets
   * 
   * @return Collection  A non-null Collection of XmlKeys that are potential targets
   * 		 for node.
   */
  public static Collection getPotentialConversionTargetKeys(
                                          AbstractModel model, 
                                          Node node,
                                          boolean filterByPosition)
  {
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    // Only elements, text and CDATA have conversion targets; all other node types yield an empty
    // list.
    switch (node.getNodeType())
    {
    case Node.ELEMENT_NODE:
      return _getPotentialConversionTargetKeys(resolver, (Element)node, filterByPosition);
    case Node.TEXT_NODE:
      XmlKey cdataKey = GlobalNodeTypeKey.CDATA_SECTION_KEY;
      return _singleKeyIfNotHidden(resolver, cdataKey);
    case Node.CDATA_SECTION_NODE:
      XmlKey textKey = GlobalNodeTypeKey.TEXT_KEY;
      return _singleKeyIfNotHidden(resolver, textKey);
    default:
      return Collections.EMPTY_LIST;
    }
  }
  
  /** Helper method only for readability of getPotentialConversionTargetKeys */
  private static Collection _getPotentialConversionTargetKeys(
      XmlMetadataResolver resolver, Element element, boolean filterByPosition)
  {
    XmlKey elementKey = resolver.getNodeXmlKey(element);
    
    Collection creatable;
    if (filterByPosition)
    {
      // Position-based lookup asks what may be created just before the element.
      DomPosition pos = DomPositionFactory.before(element);      
      creatable = resolver.getCreateableChildrenXmlKeys(pos);
    }
    else
    {
      // Ask for the creatable children of the parent node itself, without
      // any position inside it.
      Node parentNode = element.getParentNode();
      if (parentNode == null)
      {
        // A detached element has no parent to ask, so there are no targets.
        creatable = Collections.EMPTY_LIST;
      }
      else
      {
        XmlKey parentKey = resolver.getNodeXmlKey(parentNode);
        creatable = resolver.getCreateableChildrenXmlKeys(
                              null, // MUST BE NULL
                              parentKey);
      }
    }
    
    // Keeps only element keys and drops the element's own key, since converting to itself does
    // nothing.
    return new ImmutableFilteredCollection(
                    creatable,
                    new ImmutableFilteredCollection.Filter ()
                        {
                          public boolean accept(Object o)
                          { 
                            XmlKey key = (XmlKey) o;
                            return  key.getNodeType() == Node.ELEMENT_NODE && 
                                  !elementKey.equals(key);
                          }
                       });
  }
  
  private static Collection _singleKeyIfNotHidden(XmlMetadataResolver resolver, XmlKey key)
  {
    // A hidden target key gives no candidates at all.
    if (resolver.isHidden(key))
    {
      return Collections.EMPTY_LIST;
    }
    return Collections.singletonList(key);
  }

   
}
