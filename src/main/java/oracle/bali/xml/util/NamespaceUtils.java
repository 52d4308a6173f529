package oracle.bali.xml.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.NamespaceSupport;

public class NamespaceUtils
{

  private static final String _XML_NS =
                                "xmlns";


  private static final String _XML_NS_COLON =
                                "xmlns:";


  private static final String _XML_NAMESPACE =
                                "http://www.w3.org/XML/1998/namespace";


  private static final String _XMLNS_NAMESPACE =
                                "http://www.w3.org/2000/xmlns/";


  /**
   * Returns every prefix-to-URI pair declared on this node and its ancestors. The default
   * namespace is keyed by the empty string. Because ancestors are visited first, a closer
   * declaration overwrites an outer one for the same prefix.
   */
  static public Map getPrefixesInScope(Node node)
  {
    Map map = new HashMap();
    _addPrefixesInScope(map, node);
    return map;
  }


   /**
   *
   * Given a subtree node that we are about to insert into a given parent context
   * goes through that node and it's children and fixes up namespace and prefix
   * declarations.
   * <p>
   * In particular this routine does the following:
   * <ul>
   * <li>if any element/attribute containers a 'xmlns:pfx' or 'xmlns' declaration
   * that matches something in the given parent context, then the node or any subnodes
   * that have the that namespace as it's ns or prefix are changed to use the
   * prefix/namespace declaration from the parent context.
   * <li>if any element/attribute containers a 'xmlns:pfx' declaration, but something
   * has already declared this prefix to be used for a different URI, then the local
   * prefix of the node in subtree that use the pfx='xmlns:pfx' are changed.
   * <li>if any element/attribute declares a 'xmlns:pfx' declaration or a 'xmlns' declaration
   * then any nodes in the subtree the use that prefix or declare that namespace for
   * any elements will have their prefix removed (in the case of elements).
   * <li>
   * some default prefix is located from the system based on a given uri and
   * that reference is used if it doesn't conflict with any other declaration
   * <li> the case where the subtree defines namespaces on it's own, i.e. not as a
   * result of it's nodes containing namespace uris is handled by the last step
   * in this algorithim, that being selecting an "auto" prefix with the root node
   * that is put into scope.
   * <li>at the end, any declarations that are on the subtree being inserted that
   * are are now superflous are removed
   * </ul>
   * <p>
   * If the parent's document is null, or the document element is null then the document
   * element will be assumed to be the subtree node being inserted.
   *
   * @param parentContext an element or attribute that the subTree will be inserted
   * relative to.  Namespace and prefix declarations on itself and parents are taken into consideration.
   * parentContext can be underneath a document or null, in which case all references
   * to a document element will be regarded as using the subtree element.
   * @param subTree subTree that is "about to be" inserted.
   * @param pl a naming lookup strategy used to assign sensical prefixes
   */
  public static final void fixPrefixes(Node parentContext, Node subTree, DefaultPrefixLookup pl)
  {
    if (subTree == null)
      throw new IllegalArgumentException("Node is null");

    if (pl == null)
      throw new IllegalArgumentException("Prefix lookup is null");

    // This guard only compares against the direct parent. A subtree placed deeper in the same
    // document is not rejected here.
    if (subTree.getParentNode() == parentContext)
      throw new IllegalArgumentException("subTree shouldn't already be in doc");

   // only fix up element and attribute nodes
    if (((subTree.getNodeType() != Node.ELEMENT_NODE)) && (subTree.getNodeType() != Node.ATTRIBUTE_NODE))
      return;

    // parentContext is dereferenced here, so an attribute subTree with a null parentContext fails
    // at this point.
    if ((subTree.getNodeType() == Node.ATTRIBUTE_NODE) && (parentContext.getNodeType() == Node.DOCUMENT_NODE ))
      throw new IllegalArgumentException("can't add an attribute to a document");

    // initialize the namespace support that will maintain the
    // current list of namespaces at this location
    NamespaceSupportAdapter ns = new NamespaceSupportAdapter();

    // The base context holds the ancestor declarations. Each recursive call pushes its own context
    // on top of it.
    ns.pushContext(); // start the first context

    String defaultNS = null;

    // walk all the declarations in this location
    for(Node n = parentContext; n != null ; n = n.getParentNode())
      if (n.getNodeType() == Node.ELEMENT_NODE)
      {
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null)
          for (int i = 0; i < attrs.getLength(); i++)
          {
          Node a = attrs.item(i);
          String key = a.getNodeName();

          // this check is attempting to back out a mistake.  If this particular
          // prefix isn't already mapped, then use the declaration from this
          // context.  If there is a mapping, then we probably will change it
          // but under some circumstances the mapping from the parent context
          // will be the more sensical one (later on)
          if (key.startsWith(_XML_NS_COLON) &&
              (!ns.containsURI(a.getNodeValue())) &&
              (!ns.containsPrefix(key.substring(XMLConstants.XMLNS_ATTRIBUTE.length() + 1))))
               {
               // Six is the length of "xmlns:", so this strips that marker and keeps only the
               // declared prefix. For example, "xmlns:foo" gives "foo".
               String keyInsert = key.substring(6);
               ns.declarePrefix(keyInsert, a.getNodeValue());
               }

          // defaultNS must be worked outside the other prefixes
          else if (_XML_NS.equals(key) && defaultNS == null)
            defaultNS = a.getNodeValue();
        }
      }

    // make sure the first default declaration we find is still in scope.
    if (defaultNS != null)
      ns.declarePrefix("", defaultNS);

    // When parentContext is null, or has no owner document, nothing is rewritten. The subtree is
    // left as it was.
    if (parentContext != null)
    {
      Document doc = DomUtils.getOwnerDocument(parentContext);
      if (doc != null)
        {

        // owner document will be null if parentContext is a root document fragment
        Element docElem = doc.getDocumentElement();

        // passing docElem allows a distinction between what
        // declarations should be written to the subtree, and
        // what declarations should really exist on the document

        // if docElem is null, then use subTree as the docElem since
        // this is the only place that can write declarations

        if (docElem == null)
          docElem = (Element)subTree;

        _fixPrefixesRecursively(ns, parentContext, subTree, pl, docElem);
      }
    }
  }


  /**
   * A useful class that used a namespace suppor to keep track of
   * prefix mappings.  The reason this subclass is needed is so that the
   * same check doesn't have to be done before every call to
   * NamespaceSupport.getPrefix().  IE., this class
   * encapsulates an assumption that getPrefix() will return null
   * just as well as a null parameter.
   */
  static private class NamespaceSupportAdapter extends NamespaceSupport
  {
    /**
     * Mapping a null argument to null lets callers pass possibly-null prefixes or URIs without
     * checking them first.
     */
    public String getPrefix(String uri)
      {
      if (uri == null)
        return null;

      return super.getPrefix(uri);
      }

    public String getURI(String pfx)
      {
      if (pfx == null)
        return null;

      return super.getURI(pfx);
      }

    public boolean containsPrefix(String pfx)
    {
    return getURI(pfx) != null;
    }

   public boolean containsURI(String uri)
     {
     return getPrefix(uri) != null;
     }
  }


  /**
   * Recursively walks somethings scope for namespace declarations.
   */
  static private void _addPrefixesInScope(Map map, Node node)
  {
    if (node == null)
      return;
    // The recursion reaches the top of the tree before this node's own attributes are read, so
    // that inner declarations overwrite outer ones.
    _addPrefixesInScope(map, node.getParentNode());

    if (!DomUtils.isElement(node))
      return;

    NamedNodeMap attrs = node.getAttributes();
    if (attrs != null)
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Attr attr = (Attr)attrs.item(i);
        String qname = attr.getNodeName();
        if (qname != null)
        {
          if (_XML_NS.equals(qname))
          {
            // use the empty string as the prefix name
            map.put("", attr.getValue());
          }
          else
          if (qname.startsWith(_XML_NS_COLON))
          {
            String prefixName = DomUtils.getLocalName(attr);
            map.put(prefixName, attr.getValue());
          }
        }
      }
  }


  /**
  *
  * Walks an entire subtree and fixes up the prefix declarations.  This
  * algorithim basically a combination of the following steps in this order
  * for all elements in the subtree:
  * <ul>
  * <li>if any element/attribute containers a 'xmlns:pfx' or 'xmlns' declaration
  * that matches something in the given parent context, then the node or any subnodes
  * that have the that namespace as it's ns or prefix are changed to use the
  * prefix/namespace declaration from the parent context.
  * <li>if any element/attribute containers a 'xmlns:pfx' declaration, but something
  * has already declared this prefix to be used for a different URI, then the local
  * prefix of the node in subtree that use the pfx='xmlns:pfx' are changed.
  * <li>if any element/attribute declares a 'xmlns:pfx' declaration or a 'xmlns' declaration
  * then any nodes in the subtree the use that prefix or declare that namespace for
  * any elements will have their prefix removed (in the case of elements).
  * <li>
  * some default prefix is located from the system based on a given uri and
  * that reference is used if it doesn't conflict with any other declaration
  * <li> the case where the subtree defines namespaces on it's own, i.e. not as a
  * result of it's nodes containing namespace uris is handled by the last step
  * in this algorithim, that being selecting an "auto" prefix with the root node
  * that is put into scope.
  * <li>at the end, any declarations that are on the subtree being inserted that
  * are are now superflous are removed
  * </ul>
  * <p>
  * If the parent's document is null, or the document element is null then the document
  * element will be assumed to be the subtree node being inserted.
  *
  * @param ns the prefix mapping of what's in scope in the parent context
  * @param parentNode the parent node that will contain curNode
  * @param curNode the current node being fixed up.
  * @param pl object to provide default prefixes
  * @param docElem root document element of the document
  */
  static private void _fixPrefixesRecursively(
                               NamespaceSupportAdapter ns,
                               Node parentNode,
                               Node curNode,
                               DefaultPrefixLookup pl,
                               Element docElem)
  {
     String curNS = curNode.getNamespaceURI();

    // get the current default namespace
    String currentDefaultNS = ns.getURI("");

    // start a new context before processing this node
    ns.pushContext();

    // this node is a special attribute which refers to the namespace,
    // we don't do any fix up with it here
    if ((curNode.getNodeType() == Node.ATTRIBUTE_NODE) &&
        ( (_XMLNS_NAMESPACE.equals(curNS))
          ||
          _XML_NAMESPACE.equals(curNS) ))
      return;

    // verify that the default ns is correct, and set it if not
    // but that namespace wasn't previously defined
    if ((curNode.getPrefix() == null) && (curNS != null) && !"".equals(curNS))
      ns.declarePrefix("", curNode.getNamespaceURI());

    boolean elemNode = (curNode.getNodeType() == Node.ELEMENT_NODE);

    // in this case the node will use a default prefix.  If the parent is already using
    // this default prefix, then remove all the declarations and defer to the parent
    // for this namespace
    if ((curNS != null) && (currentDefaultNS != null) && (curNS.equals(currentDefaultNS)) )
    {

      // case where the parent uses the same namespace,
      // we can do several optimizations
      if ((parentNode != null) && (curNS != null) && curNS.equals(parentNode.getNamespaceURI()))
      {
        if (elemNode)
          {
          String pre2 = curNode.getPrefix();

          if (pre2 != null)
           {
             if ( ((Element)curNode).hasAttribute(XMLConstants.XMLNS_ATTRIBUTE + ":" + pre2))
               ((Element)curNode).removeAttribute(XMLConstants.XMLNS_ATTRIBUTE + ":" + pre2);

             // remove any prefixes from this subnode, because the parent will
             // supply the prefix
             curNode.setPrefix(null);
           }
          else
           {
           if (((Element)curNode).hasAttribute(XMLConstants.XMLNS_ATTRIBUTE))
             ((Element)curNode).removeAttribute(XMLConstants.XMLNS_ATTRIBUTE);
           }
         }

        // When the parent carries a prefix, the child adopts it, so both share the parent's
        // in-scope declaration.
        String pre = parentNode.getPrefix();

        // propagate the prefix if it happens to exist on the parent
        if (pre != null)
          curNode.setPrefix(pre);

        // remove redundant declarations from this node
        if (elemNode)
        {
        NamedNodeMap attrs = curNode.getAttributes();
        if (attrs != null)
          {
          for (int i = 0; i < attrs.getLength(); i++)
          {
            Node a = attrs.item(i);
            // This compares the attribute's value, not its name, against "xmlns:" and the
            // namespace URI.
            String name = a.getNodeValue();
            if (name.startsWith(_XML_NS_COLON) && name.equals(curNode.getNamespaceURI()))
              ((Element)curNode).removeAttributeNode((Attr)a);
          }
        }
       }
      }
      else
      {
      // in this case, remove the prefix if it exists on the current node.
      // the right defaultNS should be set inside elemNode == true case below.
      String oldPref = curNode.getPrefix();

      curNode.setPrefix(null);

      // in this case we are going to try and remove as many declarations as possible.

      if (elemNode)
      {
        // if the element declares default, remove it
        if ( ((Element)curNode).hasAttribute(XMLConstants.XMLNS_ATTRIBUTE))
          ((Element)curNode).removeAttribute(XMLConstants.XMLNS_ATTRIBUTE);

        if (oldPref != null)
        {
          NamedNodeMap attrs = curNode.getAttributes();
          if (attrs != null)
            {
            for (int i = 0; i < attrs.getLength(); i++)
            {
              Node a = attrs.item(i);
              String name = a.getNodeValue();
              if (name.startsWith(_XML_NS) && name.equals(curNode.getNamespaceURI()))
                ((Element)curNode).removeAttributeNode((Attr)a);
            }
          }
        }
      }
      }
    } // done with the default namespace case

    else
    {

      // identify what's ineed to fix up the subnodes

      String foundpfx = ns.getPrefix(curNS);  // look for the defacto prefix
      String defpfx = null;

      // get the default prefix, so long as there's a namespace, other wise defpfx
      // stays null
      if (curNS != null)
        defpfx = pl.getDefaultPrefix(curNS);

      String pre = curNode.getPrefix();

      // if there's no clear cut prefix to use, at least try
      // to see if there's a sensical one already present in the node that
      // we can reuse

      String newprefix = null;

      // should always enter this block since newprefix starts out null
      if (newprefix == null)
      {

        // since the current node and it's decendents must introduce namespace
        // declarations when they are inserted, check to see if this particular
        // prefix will be conflicted out.

        String foundConflictURI = ns.getURI(foundpfx);
        String preConflictURI = ns.getURI(pre);
        String defConflictURI = ns.getURI(defpfx);

        // either the foundpfx previously has it's namespace in scope, or
        // it doesn't conflict with another existing prefix/namespace
         if ( (foundpfx != null) && ((foundConflictURI == null) || foundConflictURI.equals(curNS)))
          newprefix = foundpfx;
        else

        // try using the previously existing local prefix
        if ((pre != null) && ((preConflictURI == null) || preConflictURI.equals(curNS)))
          newprefix = pre;

        // fall back to the default
        else if ((defpfx != null) && ((defConflictURI == null) || defConflictURI.equals(curNS)))
          newprefix = defpfx;
      }

      boolean okToUse = true; // whether we can write the prefix

      // Declarations go onto docElem. When the current node is docElem itself, it gets an explicit
      // default declaration instead of a prefix.
      if (docElem == curNode)
        okToUse = false;

      // found a namespace prefix to use, and it's ok to use it
      if ((newprefix != null) && okToUse)
      {
        curNode.setPrefix(newprefix);

      // in this case remove any declarations on this node
      // which might refer to the origional prefix
      if (elemNode)
      {
        // This uses a reference comparison, so the prefix declaration is removed only when
        // newprefix is the same String object as the node's original prefix.
        if ((pre == newprefix) && ((Element)curNode).hasAttribute(XMLConstants.XMLNS_ATTRIBUTE + ":" + pre))
          ((Element)curNode).removeAttribute(XMLConstants.XMLNS_ATTRIBUTE + ":" + pre);
        else if (((Element)curNode).hasAttribute(XMLConstants.XMLNS_ATTRIBUTE))
          ((Element)curNode).removeAttribute(XMLConstants.XMLNS_ATTRIBUTE);
      }

        // if the prefix isn't already in scope, put it into scope
        if (!newprefix.equals(foundpfx))
          {
          docElem.setAttributeNS(_XMLNS_NAMESPACE, XMLConstants.XMLNS_ATTRIBUTE + ":" + newprefix, curNS);
          ns.declarePrefix(newprefix, curNS);
          }

      }

      // no way to fix up the prefix of the node
      else
      {

        // remove all declarations on node
        if (elemNode)
        {
           String prefix = curNode.getPrefix();
           if (prefix != null)
           {
             if ( ((Element)curNode).hasAttribute(XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix))
                 ((Element)curNode).removeAttribute(XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix);

              // remove any prefixes from this subnode, because the parent will
              // supply the prefix
              curNode.setPrefix(null);
            }

            // ensure that the default namespace is set properly
            if ((curNS != null) || ((curNS == null) && (currentDefaultNS != null)))
            {
              String newNS = (curNS == null) ? "" : curNS;

              ((Element)curNode).setAttributeNS(_XMLNS_NAMESPACE, XMLConstants.XMLNS_ATTRIBUTE, newNS);
              ns.declarePrefix("", newNS);
            }

        }
      }
    }

    // get the xmlns declarations on this node and worry about the non-namespace
    // prefixed attributes after all the declarations are in scope.
    // this is the "auto" part of lookup

    if (curNode.getNodeType() == Node.ELEMENT_NODE)
    {
      NamedNodeMap attrs = curNode.getAttributes();
      if (attrs != null)
      {
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Node a = attrs.item(i);
          String name = a.getNodeName();
          if (name.startsWith(_XML_NS_COLON))
          {
            String keyInsert = name.substring(6);
            ns.declarePrefix(keyInsert, a.getNodeValue());
          }
          else if (_XML_NS.equals(name))
            ns.declarePrefix("", a.getNodeValue());
        }

       // work on the attributes on this element now that all the local decls
       // are in scope
       for (int i = 0; i < attrs.getLength(); i++)
       {
        Node a = attrs.item(i);
        String name = a.getNodeName();
        if (!name.startsWith(_XML_NS_COLON) && !_XML_NAMESPACE.equals(a.getNamespaceURI()) &&
              (!_XMLNS_NAMESPACE.equals(a.getNamespaceURI())))
          {
           int index = name.indexOf(':');

           // only work on attributes that have a namespace prefix
           if (index != -1)
           {

            String ans = a.getNamespaceURI();

            if (ans != null)
              {
                String apfx = name.substring(0, index);
                // If the attribute's URI is already bound, it takes the in-scope prefix. Otherwise
                // its own prefix is declared on its owner element.
                if (ns.containsURI(ans))          // namespace already defined
                  {
                  a.setPrefix(ns.getPrefix(ans));
                  }
                else
                  {
                  Element attrParent = ((Attr)a).getOwnerElement();

                   // declare this namespace prefix on the right element
                  attrParent.setAttributeNS(_XMLNS_NAMESPACE, XMLConstants.XMLNS_ATTRIBUTE + ":" + apfx, ans);
                  ns.declarePrefix(apfx, ans);
                  }
                }
              else
                a.setPrefix(null);
            }
          }
        }
      }
    }

    // figure out something to do with all the subnodes
    for (Node n = curNode.getFirstChild(); n != null ; n = n.getNextSibling())
      _fixPrefixesRecursively(ns, curNode, n, pl, docElem);

    // when we're done with a node, pop the namespace context.
    ns.popContext();
  }

}
