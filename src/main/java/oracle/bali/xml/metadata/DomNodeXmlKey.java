package oracle.bali.xml.metadata;

import java.util.Iterator;
import java.util.LinkedList;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.FixedAttributeElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the key of a DOM node.
 */
public final class DomNodeXmlKey
{
  /**
   * Returns the key of the node; never null. An element is named by the path of its ancestor
   * elements, the topmost first; a step whose element has the attribute value of a variation of
   * its definition (a FixedAttributeElementDef) takes the variation's name. An attribute is
   * named by its owner's path and its own name; other nodes by their node type.
   */
  public static XmlKey createImmutableXmlKey(GrammarResolver resolver, Node node)
  {
    // Keys are built from names, so two nodes at the same named place get equal keys.
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        return ImmutableXmlKey.createElementKey(_getPath(resolver, (Element)node));
      case Node.ATTRIBUTE_NODE:
        Attr attr = (Attr)node;
        // The key carries the owner's path, variations included, so attributes of elements of
        // different variations get different keys.
        return ImmutableXmlKey.createAttributeKey(_getPath(resolver, attr.getOwnerElement()),
                                                  DomUtils.getQualifiedName(attr));
      default:
        // Text, comments and other unnamed nodes share one key per node type.
        return GlobalNodeTypeKey.getKey(node.getNodeType());
    }
  }

  private static LinkedList _getPath(GrammarResolver resolver, Element element)
  {
    LinkedList elements = new LinkedList();
    // Climbs while nodes are elements, stopping at the document or at the root of a detached tree.
    // addFirst puts the topmost first: for <a><b><c/></b></a>, c gives [a, b, c].
    for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE;
         n = n.getParentNode())
      elements.addFirst(n);

    LinkedList path = new LinkedList();
    ElementDef def = null;
    for (Iterator i = elements.iterator(); i.hasNext();)
    {
      Element e = (Element)i.next();
      QualifiedName name = DomUtils.getQualifiedName(e);

      // The definition of the step, else a global one (top level or wildcard content)
      def = (def == null) ? null : def.getElementDefByName(name);
      if (def == null)
      {
        // With no grammar for the namespace, def stays null, so the next step also looks for a
        // global definition.
        Grammar grammar = resolver.getGrammarForNamespace(name.getNamespace());
        def = (grammar == null) ? null : grammar.getElementDefByName(name.getName());
      }

      // The first variation whose attribute value the element has wins. Its name goes in the path,
      // and its definition resolves the next step. With no match, the plain name and definition
      // stay.
      if (def != null && resolver.hasFixedAttributeElementDefs(def))
      {
        for (Iterator f = resolver.getFixedAttributeElementDefs(def).iterator(); f.hasNext();)
        {
          FixedAttributeElementDef variation = (FixedAttributeElementDef)f.next();
          QualifiedName vName = variation.getQualifiedName();
          if (vName.getAttributeValue().equals(
                DomUtils.getAttributeNS(e, vName.getAttributeNamespace(),
                                        vName.getAttributeName())))
          {
            name = vName;
            def = variation;
            break;
          }
        }
      }
      path.add(name);
    }
    return path;
  }

  private DomNodeXmlKey()
  {
  }
}
