/*
 * Tests grammars built from DTDs that are found through an XML catalog. Before the tests, the
 * catalog property is pointed at a test catalog, so the public id maps to a system id and that
 * system id to a local copy of the DTD. One test reads the DTD grammar's elements, children and
 * attribute definitions. The other sets the DTD on an instance grammar provider, checks that one
 * change event is sent, and compares the errors from validating a parsed document against it.
 */
package oracle.bali.xml.grammar.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarIdentifier;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.util.RegistryBasedDtdCreator;
import oracle.bali.xml.validator.DefaultValidationContext;
import oracle.bali.xml.validator.ValidationErrorLog;
import oracle.bali.xml.validator.ValidationException;
import oracle.bali.xml.validator.Validator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlInstanceGrammarProviderTest
{
  @BeforeClass
  public static void useCatalog()
  {
    URL catalog = XmlInstanceGrammarProviderTest.class.getResource("/oracle/bali/xml/grammar/catalog.xml");
    // The standard JAXP catalog property is system-wide, so it also affects other tests in the
    // same JVM.
    System.setProperty("javax.xml.catalog.files", catalog.toExternalForm());
  }

  @Test
  public void dtdNamedByPublicIdGivesAGrammar() throws Exception
  {
    XmlInstanceDtdCreator creator = RegistryBasedDtdCreator.getInstance();
    String systemId = creator.getSystemId(_PUBLIC_ID);
    assertEquals("http://example.com/dtd/doc.dtd", systemId);
    // The location alias is the local copy the catalog maps the system id to.
    assertTrue(creator.getLocationAlias(systemId).endsWith("/oracle/bali/xml/grammar/doc.dtd"));

    Grammar dtd = creator.createDtd(new URL(systemId));
    assertNull(dtd.getTargetNamespace());
    // The grammar's element list is in name order here, while doc's children follow the order of
    // its content model.
    assertEquals("[b, doc, head, i, item, list, para]", dtd.getElementDefs().toString());
    ElementDef doc = dtd.getElementDefByName("doc");
    assertEquals("[head, para, list]", doc.getElementDefs().toString());
    List attributes = new ArrayList();
    for (Object o : doc.getAttributeDefs())
    {
      AttributeDef a = (AttributeDef)o;
      // Each attribute is shown as name, built-in type name, required flag, default and fixed
      // value: version is fixed at 1.0, kind defaults to draft, and id is a required ID.
      attributes.add(a + " " + a.getType().getBuiltInName() + " " + a.isRequired() + " " +
                     a.getDefaultValue() + " " + a.getFixedValue());
    }
    assertEquals("[@version string false null 1.0, @kind NMTOKEN false draft null, " +
                 "@id ID true null null]", attributes.toString());
    // The type varieties are compared as the numbers the grammar returns.
    assertEquals("[4, 4, 6]", "[" + dtd.getElementDefByName("item").getType().getVariety() + ", " +
                 dtd.getElementDefByName("para").getType().getVariety() + ", " +
                 dtd.getElementDefByName("i").getType().getVariety() + "]");
    // A DTD that isn't there gives null rather than an exception.
    assertNull(creator.createDtd(new URL(new URL(creator.getLocationAlias(systemId)), "none.dtd")));
  }

  @Test
  public void doctypeGrammarValidatesAndChangesAreToldOnce() throws Exception
  {
    XmlInstanceGrammarProvider provider = new XmlInstanceGrammarProvider();
    final int[] changes = { 0 };
    provider.addChangeListener(e -> changes[0]++);
    // the catalog's public entry is taken before a system id it can't load
    String systemId = "http://example.invalid/doc.dtd";
    provider.setDtdIdentifier(GrammarIdentifier.getGrammarIdentifier(null, _PUBLIC_ID, systemId));
    // Setting the same identifier again and setting an empty schema set add no events, which
    // leaves the count at 1.
    provider.setDtdIdentifier(GrammarIdentifier.getGrammarIdentifier(null, _PUBLIC_ID, systemId));
    provider.setSchemaIdentifiers(Collections.EMPTY_SET);
    assertEquals(1, changes[0]);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
      "<doc id='a' kind='other'><head>h</head><para>x<b>y</b><i>z</i></para><list/></doc>")));
    ValidationErrorLog log = new ValidationErrorLog();
    // Grammars for the document are resolved through the provider, and errors collect in the log.
    Validator.validateSubtree(new DefaultValidationContext(new GrammarResolver(provider), log, null),
                              document);
    List problems = new ArrayList();
    for (Object o : log.getErrors())
      problems.add(((ValidationException)o).getType() + " " +
                   ((ValidationException)o).getInvalidNode().getNodeName());
    // One error each, in document order, for the kind attribute, a text node and the list element,
    // shown with the validator's type codes.
    assertEquals("[7 kind, 3 #text, 2 list]", problems.toString());
  }

  private static final String _PUBLIC_ID = "-//TEST//DTD Doc 1.0//EN";
}
