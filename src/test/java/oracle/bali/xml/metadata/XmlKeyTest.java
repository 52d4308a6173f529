/*
 * Checks how XmlKey values made in different ways compare: from a DOM node through a grammar
 * resolver, from a path of qualified names, derived from a parent key, or from a grammar
 * definition. Keys for the same kind of node must be equal, hash alike and intern to one instance.
 * An empty namespace must count as no namespace. A fixed-attribute variation reported by the
 * resolver must give an element its own key, and that key must also recreate the element. The
 * static parse helper is also used by GrammarMetadataProviderTest.
 */
package oracle.bali.xml.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.FixedAttributeElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.metadata.grammar.GrammarUtils;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlKeyTest
{
  @Test
  public void keysOfTheSameKindOfNodeAreEqualHoweverMade() throws Exception
  {
    Document doc = parse("<page xmlns='urn:md-test' secret='s'><title>t</title></page>");
    Element page = doc.getDocumentElement();
    Element title = (Element)page.getFirstChild();
    GrammarResolver r = resolver();

    XmlKey pageKey = ImmutableXmlKey.createElementKey("urn:md-test", "page");
    XmlKey fromNode = DomNodeXmlKey.createImmutableXmlKey(r, title);
    XmlKey fromPath = ImmutableXmlKey.createElementKey(Arrays.asList(_PAGE, _TITLE));
    // Deriving title under pageKey must give the same two-step path as the key read from the title
    // node.
    XmlKey derived = DerivedXmlKey.createElementKey(r, pageKey, _TITLE);
    // A key derived from the namespace key and the top-level page definition lands on the same
    // one-step path as pageKey.
    XmlKey fromDef = DerivedXmlKey.createElementKey(
                       r, ImmutableXmlKey.createNamespaceKey("urn:md-test"),
                       r.getGrammarForNamespace("urn:md-test").getElementDefByName("page"));
    assertEquals(fromNode, fromPath);
    assertEquals(fromNode, derived);
    assertEquals(fromNode.hashCode(), derived.hashCode());
    assertEquals(pageKey, fromDef);
    // intern maps equal keys to one shared instance, so keys made in different ways become the
    // same object.
    assertSame(fromPath.intern(), derived.intern());

    XmlKey attr = DomNodeXmlKey.createImmutableXmlKey(r, page.getAttributeNode("secret"));
    assertEquals(attr, DerivedXmlKey.createAttributeKey(r, pageKey, "secret"));
    assertEquals(attr, ImmutableXmlKey.createAttributeKey(Arrays.asList(_PAGE), "secret"));
    // The unprefixed attribute has a null namespace of its own, while its target namespace reports
    // the owning element's namespace.
    assertEquals("urn:md-test", attr.getTargetNamespace());
    assertEquals(null, attr.getNamespace());
    assertNotEquals(attr, pageKey);

    // Non-element nodes map to shared per-node-type keys instead of path keys: a text child gives
    // TEXT_KEY, and the document gives the key for DOCUMENT_NODE.
    assertEquals(GlobalNodeTypeKey.TEXT_KEY, DomNodeXmlKey.createImmutableXmlKey(r, title.getFirstChild()));
    assertEquals(GlobalNodeTypeKey.getKey(org.w3c.dom.Node.DOCUMENT_NODE),
                 DomNodeXmlKey.createImmutableXmlKey(r, doc));
    assertNotEquals(GlobalNodeTypeKey.TEXT_KEY, GlobalNodeTypeKey.COMMENT_KEY);
  }

  @Test
  public void theEmptyNamespaceIsNoNamespace() throws Exception
  {
    Element a = parse("<a/>").getDocumentElement();
    // null and the empty string name the same no-namespace key, and a parsed element with no
    // namespace gets that key too.
    assertEquals(ImmutableXmlKey.createElementKey("", "a"), ImmutableXmlKey.createElementKey(null, "a"));
    assertEquals(ImmutableXmlKey.createElementKey("", "a"), DomNodeXmlKey.createImmutableXmlKey(resolver(), a));
    assertEquals(ImmutableXmlKey.createNamespaceKey(""), ImmutableXmlKey.createNamespaceKey(null));
    assertNotEquals(ImmutableXmlKey.createNamespaceKey("urn:a"), ImmutableXmlKey.createNamespaceKey(null));
  }

  @Test
  public void anElementWithTheFixedAttributeOfAVariationTakesItsName() throws Exception
  {
    final GrammarResolver plain = resolver();
    final ElementDef title = plain.getGrammarForNamespace("urn:md-test").getElementDefByName("page").
                               getElementDefByName(_TITLE);
    final FixedAttributeElementDef big =
      new FixedAttributeElementDef(title, QualifiedName.getQualifiedName("size"), "big");
    // This resolver reuses the plain grammars but reports big as the only fixed-attribute
    // variation, and only for the title definition; every other definition gets an empty list.
    GrammarResolver r = new GrammarResolver(new SchemaGrammarProvider())
    {
      public oracle.bali.xml.grammar.Grammar getGrammarForNamespace(String namespace)
      {
        return plain.getGrammarForNamespace(namespace);
      }

      public Collection getFixedAttributeElementDefs(ElementDef def)
      {
        return (def == title) ? Collections.singletonList(big) : Collections.EMPTY_LIST;
      }
    };

    Element page = parse("<page xmlns='urn:md-test'><title size='big'/><title size='small'/></page>").
                     getDocumentElement();
    // The first title has size='big', matching the variation, so its key ends in big's qualified
    // name; the second has size='small' and falls back to the plain page/title path.
    XmlKey bigKey = DomNodeXmlKey.createImmutableXmlKey(r, page.getFirstChild());
    assertEquals(ImmutableXmlKey.createElementKey(Arrays.asList(_PAGE, big.getQualifiedName())), bigKey);
    assertSame(big, GrammarUtils.getGrammarComponent(r, bigKey));
    assertEquals(ImmutableXmlKey.createElementKey(Arrays.asList(_PAGE, _TITLE)),
                 DomNodeXmlKey.createImmutableXmlKey(r, page.getLastChild()));

    // Building a node from the variation key sets the fixed attribute, and once appended the new
    // element maps back to the same key.
    Element created = (Element)DomUtils.createNodeFromKey(page.getOwnerDocument(), bigKey);
    assertEquals("big", created.getAttribute("size"));
    assertEquals(bigKey, DomNodeXmlKey.createImmutableXmlKey(r, page.appendChild(created)));
  }

  /**
   * Each call builds a new provider and resolver from md.xsd beside this class, so no test shares
   * grammar state with another.
   */
  static GrammarResolver resolver() throws Exception
  {
    SchemaGrammarProvider provider = new SchemaGrammarProvider();
    provider.addSchema(XmlKeyTest.class.getResource("md.xsd"));
    return new GrammarResolver(provider);
  }

  /**
   * Namespace awareness is needed so that xmlns declarations give elements a namespace URI;
   * without it the node keys would not match the namespaced keys.
   */
  static Document parse(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Names of the page and title elements in the test namespace, used to build path keys.
   */
  private static final QualifiedName _PAGE = QualifiedName.getQualifiedName("urn:md-test", "page");
  private static final QualifiedName _TITLE = QualifiedName.getQualifiedName("urn:md-test", "title");
}
