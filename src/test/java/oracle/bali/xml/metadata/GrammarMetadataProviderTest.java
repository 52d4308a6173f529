/*
 * Checks that display names, icons and the hidden flag come from the annotations of the schema
 * loaded into the grammar provider. The evaluator and the resolver share that provider. A schema
 * added after they are built is therefore seen by later queries. This is why the page lookup made
 * before addSchema returns null and the same lookup afterwards returns a name.
 */
package oracle.bali.xml.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.metadata.grammar.GrammarMetadataProvider;

import org.junit.Test;
import org.w3c.dom.Element;

public class GrammarMetadataProviderTest
{
  @Test
  public void theAppinfoOfTheSchemaComponentsGivesTheItems() throws Exception
  {
    SchemaGrammarProvider grammars = new SchemaGrammarProvider();
    GrammarResolver r = new GrammarResolver(grammars);
    CoreMetadataEvaluator eval = new CoreMetadataEvaluator(new GrammarMetadataProvider(r), r);
    XmlKey pageKey = ImmutableXmlKey.createElementKey("urn:md-test", "page");
    assertNull(XmlMetadataMethods.getShortDisplayName(eval, pageKey, null));

    grammars.addSchema(getClass().getResource("md.xsd"));
    Element page = XmlKeyTest.parse(
                     "<page xmlns='urn:md-test' secret='s'><title/></page>").getDocumentElement();
    XmlKey titleKey = DomNodeXmlKey.createImmutableXmlKey(r, page.getFirstChild());
    XmlKey secretKey = DomNodeXmlKey.createImmutableXmlKey(r, page.getAttributeNode("secret"));

    assertEquals("Page", XmlMetadataMethods.getShortDisplayName(eval, pageKey, page));
    assertEquals("/icons/page.png", XmlMetadataMethods.getSmallIcon(eval, pageKey, page));
    assertEquals(Boolean.TRUE, XmlMetadataMethods.isHidden(eval, secretKey, null));
    assertNull(XmlMetadataMethods.isHidden(eval, pageKey, null));
    // The title key built from a node under page carries the path page then title, as XmlKeyTest
    // checks, and that path finds a name. The bare top-level title key on the next line finds
    // none.
    assertEquals("Page title", XmlMetadataMethods.getShortDisplayName(eval, titleKey, null));
    assertNull(XmlMetadataMethods.getShortDisplayName(eval, ImmutableXmlKey.createElementKey("urn:md-test", "title"), null));
  }
}
