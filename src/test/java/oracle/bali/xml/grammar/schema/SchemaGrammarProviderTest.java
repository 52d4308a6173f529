/*
 * Tests the schema grammar provider and two command-line programs built on it, using XSD files
 * from the test resources. The programs run with System.out captured, and their printed text is
 * compared. Other tests load ui.xsd and walk its pageLayout element: the type, content groups,
 * wildcard, facets, value lists and automata. The last test checks that bad.xsd's error is
 * reported and no grammar is registered.
 */
package oracle.bali.xml.grammar.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import oracle.bali.xml.editor.demo.GrammarRegistryTest;
import oracle.bali.xml.editor.demo.SchemaTest;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Wildcard;
import oracle.bali.xml.grammar.automata.AutomataBuilder;
import oracle.bali.xml.grammar.util.AttributeValueUtils;
import oracle.bali.xml.grammar.util.JavaTypeManager;
import oracle.bali.xml.grammar.util.TypeUtils;

import org.junit.Test;

public class SchemaGrammarProviderTest
{
  @Test
  public void grammarRegistryTestListsGlobalsAndChildren()
  {
    // The expected output prints namespaces and element and attribute names line by line, with
    // elements in {namespace}local form.
    String out = _run(() -> GrammarRegistryTest.main(new String[] { _path("ui.xsd") }));
    String ui = "{http://xmlns.oracle.com/uix/ui}";
    assertEquals("http://xmlns.oracle.com/uix/ui\n" +
                 "[" + ui + "button, " + ui + "contents, " + ui + "pageLayout]\n" +
                 "http://example.com/extra\n[{http://example.com/extra}note]\n" +
                 "[" + ui + "title, " + ui + "contents]\n[@id, @mode]\n" +
                 "[" + ui + "button, " + ui + "text]\n[@rows]\n", out);
  }

  @Test
  public void schemaTestReportsErrorsAndExceptions()
  {
    // missing.xsd does not exist; its expected message is the file-not-found text of Unix-like
    // systems, so this check depends on the platform.
    String good = _path("ui.xsd"), bad = _path("bad.xsd"), missing = _path("missing.xsd");
    assertEquals("\nThere were no errors parsing " + good + ":\n",
                 _run(() -> SchemaTest.main(new String[] { good })));
    String out = _run(() -> SchemaTest.main(new String[] { bad }));
    assertTrue(out, out.startsWith("\nErrors were encountered parsing " + bad + ":\nError: "));
    // The error is reported as file:line:column followed by the schema constraint code.
    assertTrue(out, out.contains("bad.xsd:6:76: p-props-correct.2.1"));
    assertEquals("\nException thrown parsing " + missing + ":\n" + missing +
                 " (No such file or directory)\n",
                 _run(() -> SchemaTest.main(new String[] { missing })));
  }

  @Test
  public void typesContentModelsAndValues() throws Exception
  {
    SchemaGrammarProvider provider = new SchemaGrammarProvider();
    provider.addSchema(_url("ui.xsd"));
    ElementDef page = provider.getGrammarForNamespace("http://xmlns.oracle.com/uix/ui").
                      getElementDefByName("pageLayout");
    ComplexType type = (ComplexType)page.getType();
    // The variety is compared as the number the type returns.
    assertEquals(3, type.getVariety());
    // The base of the base type is the same object, so a walk up the base types must stop on
    // identity, not on null.
    assertSame(type.getBaseType(), type.getBaseType().getBaseType());
    ContentGroup sequence = type.getContentGroup();
    assertEquals(ContentGroup.SEQUENCE, sequence.getVariety());
    ElementDef contents = page.getElementDefByName("contents");
    // The second component of the sequence is the same contents definition that lookup by name
    // returns.
    assertSame(contents, sequence.getComponents().toArray()[1]);

    ContentGroup choice = ((ComplexType)contents.getType()).getContentGroup();
    assertEquals(Arrays.asList(8, 0, -1),
                 Arrays.asList(choice.getVariety(), choice.getMinOccurs(), choice.getMaxOccurs()));
    // The first element wildcard of contents: lax, admitting the extra namespace but neither the
    // schema's own namespace nor no namespace.
    Wildcard any = (Wildcard)TypeUtils.getElementWildcards(contents).get(0);
    assertEquals(Wildcard.PROCESS_LAX, any.getProcessingRule());
    assertTrue(any.allowsNamespace("http://example.com/extra"));
    assertFalse(any.allowsNamespace("http://xmlns.oracle.com/uix/ui"));
    assertFalse(any.allowsNamespace(null));

    SimpleType mode = page.getAttributeDefByName("mode").getType();
    // Accepted despite the spaces, in line with the collapse value of the facet asserted below; a
    // value outside the enumeration throws.
    mode.validateValue(" edit ");
    try
    {
      mode.validateValue("bogus");
      fail();
    }
    catch (GrammarException e)
    {
      assertTrue(e.getMessage().startsWith("cvc-enumeration-valid"));
    }
    assertEquals("[edit, view]", AttributeValueUtils.getAttributeValues(mode).toString());
    assertEquals("collapse", TypeUtils.findFacet(mode, 12).getConstraintValue());

    AttributeDef disabled = contents.getElementDefByName("button").getAttributeDefByName("disabled");
    assertEquals("[false, true]", AttributeValueUtils.getAttributeValues(disabled).toString());
    // The boolean attribute lists false and true as values and maps to Boolean as its Java class.
    assertEquals(Boolean.class, JavaTypeManager.getInstance().getJavaClass(disabled.getType()));

    // The sequence's automaton is not final at the start, so empty content fails it; the choice,
    // with minOccurs 0, accepts empty content.
    assertFalse(AutomataBuilder.buildAutomata(sequence).isFinalState());
    assertTrue(AutomataBuilder.buildAutomata(choice).isFinalState());
  }

  @Test
  public void schemaWithErrorsRegistersNothing()
  {
    SchemaGrammarProvider provider = new SchemaGrammarProvider();
    try
    {
      provider.addSchema(_url("bad.xsd"));
      fail();
    }
    catch (GrammarException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("bad.xsd:6:76: p-props-correct.2.1"));
    }
    // A schema that fails leaves nothing behind in the provider.
    assertTrue(provider.getGrammars().isEmpty());
  }

  static URL _url(String name)
  {
    return SchemaGrammarProviderTest.class.getResource("/oracle/bali/xml/grammar/" + name);
  }

  private static String _path(String name)
  {
    // Built beside ui.xsd rather than through getResource, so it also works for missing.xsd; the
    // resources must be plain files.
    return new File(new File(_url("ui.xsd").getPath()).getParentFile(), name).getPath();
  }

  private static String _run(Runnable program)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush makes everything printed reach the buffer; the finally restores System.out even if
    // the program throws.
    System.setOut(new PrintStream(buffer, true));
    try
    {
      program.run();
    }
    finally
    {
      System.setOut(out);
    }
    // Decoded with the platform's default charset.
    return buffer.toString();
  }
}
