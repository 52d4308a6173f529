package oracle.bali.xml.metadata.grammar;

import java.util.Iterator;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.FixedAttributeElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Node;

/**
 * Finds the grammar components that keys name.
 */
public final class GrammarUtils
{
  /**
   * Returns the grammar component the key names: the Grammar of a namespace key, the ElementDef
   * of an element key (a FixedAttributeElementDef for a variation name), the AttributeDef of an
   * attribute key; null if the grammars define none, and for other kinds of key.
   * <p>
   * The element path is followed from the global definition of its first step down through the
   * children of each definition; a step that its parent does not define (wildcard content, or a
   * parent without a definition) takes the global definition of its name.
   */
  public static GrammarComponent getGrammarComponent(GrammarResolver resolver, XmlKey key)
  {
    switch (key.getNodeType())
    {
      // Node type 0, which no DOM node has, marks a namespace key.
      case 0:
        return resolver.getGrammarForNamespace(key.getNamespace());
      case Node.ELEMENT_NODE:
        return _getElementDef(resolver, key);
      case Node.ATTRIBUTE_NODE:
        QualifiedName name = key.getAttributeQName();
        ElementDef owner = _getElementDef(resolver, key);
        AttributeDef def = (owner == null) ? null : owner.getAttributeDefByName(name);
        // An attribute its element does not define falls back to the global attribute of its
        // namespace. An unqualified one has no fallback and gives null.
        if (def == null && name.getNamespace() != null)
        {
          Grammar grammar = resolver.getGrammarForNamespace(name.getNamespace());
          def = (grammar == null) ? null : grammar.getAttributeDefByName(name.getName());
        }
        return def;
      default:
        return null;
    }
  }

  private static ElementDef _getElementDef(GrammarResolver resolver, XmlKey key)
  {
    ElementDef def = null;
    // An empty path gives null, and so does an attribute key whose element is not found.
    for (Iterator i = key.getElementQNamePath().iterator(); i.hasNext();)
    {
      QualifiedName step = (QualifiedName)i.next();
      ElementDef parent = def;
      // Each step is looked up among the children of the previous step's definition.
      def = (parent == null) ? null : parent.getElementDefByName(step);
      // Also taken for the first step, since it has no parent yet.
      if (def == null)
      {
        Grammar grammar = resolver.getGrammarForNamespace(step.getNamespace());
        def = (grammar == null) ? null : grammar.getElementDefByName(step.getName());
      }
      if (def != null && step.isVariation())
      {
        ElementDef base = def;
        // A variation name that matches none of the base's variations gives null, so the next step
        // falls back to a global definition.
        def = null;
        for (Iterator f = resolver.getFixedAttributeElementDefs(base).iterator(); f.hasNext();)
        {
          FixedAttributeElementDef variation = (FixedAttributeElementDef)f.next();
          // Compared by identity. If several variations match, the last one wins.
          if (variation.getQualifiedName() == step)
            def = variation;
        }
      }
    }
    return def;
  }

  private GrammarUtils()
  {
  }
}
