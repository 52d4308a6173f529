/*
 * Tests how the core metadata evaluator turns stored values into metadata results. A small
 * in-memory provider maps (key, item name) pairs to metadata infos and supplies one function,
 * describe in urn:f, which every info made by _put binds to prefix f. The tests cover literals,
 * ${...} expressions with functions, translated strings from a namespace key's default bundle,
 * implicit objects and property paths, static Java methods through a java: namespace, and values
 * that can't be evaluated, which come back null.
 */
package oracle.bali.xml.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.model.metadata.XmlModelMetadataMethods;

import org.junit.Test;

public class CoreMetadataEvaluatorTest
{
  @Test
  public void literalsFunctionsAndPropertyPaths()
  {
    // The default bundle is stored on the namespace key for urn:x and is used by
    // md:getTranslatedString for elements in that namespace.
    _put(_NS_KEY, "defaultBundle", "oracle.bali.xml.metadata.TestBundle");
    _put(_KEY, "shortDisplayName", "${md:getTranslatedString('TITLE')}");
    // describe gets "big" and 2 and appends the implicit key object, which the evaluator supplies
    // as {urn:x}a, while locale.language of French gives fr.
    _put(_KEY, "longDisplayName", "The ${f:describe(\"big\", 2)} of ${locale.language}");
    // readOnly is read from the model map as true, so the negation yields FALSE.
    _put(_KEY, "hidden", "${!model.readOnly}");
    // Text without ${ is returned as is, spaces kept.
    _put(_KEY, "group", "  plain text ");
    // Split on commas and whitespace into three names.
    _put(_KEY, "preferredChildren", "a:b, c:d  e:f");
    Object object = new Object();
    // A value that isn't a string is returned as the same object.
    _put(_KEY, "customizer", object);

    CoreMetadataEvaluator eval = new CoreMetadataEvaluator(_provider, null);
    // The map of implicit objects can be changed, and entries added before evaluation are seen by
    // expressions.
    eval.getImplicitObjects().put("locale", Locale.FRENCH);
    eval.getImplicitObjects().put("model", Collections.singletonMap("readOnly", Boolean.TRUE));

    assertEquals("Page title", XmlMetadataMethods.getShortDisplayName(eval, _KEY, null));
    assertEquals("The big 2 of {urn:x}a of fr", XmlMetadataMethods.getLongDisplayName(eval, _KEY, null));
    assertEquals(Boolean.FALSE, XmlMetadataMethods.isHidden(eval, _KEY, null));
    assertEquals("  plain text ", XmlMetadataMethods.getGroup(eval, _KEY, null));
    assertEquals(Arrays.asList("a:b", "c:d", "e:f"), XmlMetadataMethods.getPreferredChildren(eval, _KEY, null));
    assertSame(object, XmlMetadataMethods.getCustomizer(eval, _KEY, null));
    // An item that was never stored gives null.
    assertNull(XmlMetadataMethods.getDisplayOrder(eval, _KEY, null));
  }

  @Test
  public void staticMethodsOfAJavaNamespaceGiveObjects()
  {
    // Prefix t names this class, so t:pair calls the static pair method; since it takes Strings,
    // the 1 arrives as "1".
    Map namespaces = Collections.singletonMap("t", "java:" + getClass().getName());
    // refInfo belongs to the model metadata namespace, so it is stored here directly rather than
    // through _put.
    _provider.items.put(Arrays.asList(_KEY, QualifiedName.getQualifiedName(_MODEL_NS, "refInfo")),
                        new LayeredMetadataEvaluator.MetadataInfo("${t:pair('a', 1)}", namespaces, _provider));
    CoreMetadataEvaluator eval = new CoreMetadataEvaluator(_provider, null);
    assertEquals(Arrays.asList("a", "1"), XmlModelMetadataMethods.getRefInfo(eval, _KEY, null));
  }

  @Test
  public void anItemThatCannotBeEvaluatedIsNull()
  {
    _put(_NS_KEY, "defaultBundle", "oracle.bali.xml.metadata.TestBundle");
    CoreMetadataEvaluator eval = new CoreMetadataEvaluator(_provider, null);
    // The cases, in order: an unknown translation key, an unbound prefix, a function the provider
    // doesn't know, an unknown implicit object, an unclosed string, a call missing its closing
    // parenthesis, and a missing closing brace.
    String[] bad = { "${md:getTranslatedString('NO_SUCH_KEY')}", "${x:f()}", "${f:nothing()}",
                     "${nobody.name}", "${'open", "${f:describe('a'}", "${key" };
    for (int i = 0; i < bad.length; i++)
    {
      _put(_KEY, "shortDisplayName", bad[i]);
      assertNull(bad[i], eval.getMetadataItem(_KEY, _md("shortDisplayName"), null));
    }
    _put(_KEY, "shortDisplayName", "${md:getTranslatedString('TITLE')}");
    // A bundle that can't be loaded also gives null instead of an exception.
    _put(_NS_KEY, "defaultBundle", "no.such.Bundle");
    assertNull("no bundle", eval.getMetadataItem(_KEY, _md("shortDisplayName"), null));
    // Without a provider every item is null.
    assertNull(new CoreMetadataEvaluator(null, null).getMetadataItem(_KEY, _md("hidden"), null));
  }

  public static List pair(String a, String b)
  {
    return Arrays.asList(a, b);
  }

  private void _put(XmlKey key, String item, Object value)
  {
    // Each info binds prefix f to urn:f, which is the only namespace the provider's function
    // answers to.
    _provider.items.put(Arrays.asList(key, _md(item)),
                        new LayeredMetadataEvaluator.MetadataInfo(value, Collections.singletonMap("f", "urn:f"),
                                                                  _provider));
  }

  private static QualifiedName _md(String name)
  {
    return QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata", name);
  }

  private static class TestProvider implements MetadataProvider
  {
    public LayeredMetadataEvaluator.MetadataInfo getMetadataInfo(Object key, Object itemKey)
    {
      // List keys compare element by element, so a fresh pair finds the stored entry.
      return (LayeredMetadataEvaluator.MetadataInfo)items.get(Arrays.asList(key, itemKey));
    }

    public Collection getPseudoXmlKeys(Object key)
    {
      return Collections.EMPTY_LIST;
    }

    public MetadataFunction getFunction(String namespaceURI, String localName)
    {
      // Returning null for any other name is what makes f:nothing fail evaluation.
      if (!"urn:f".equals(namespaceURI) || !"describe".equals(localName))
        return null;
      return new MetadataFunction()
      {
        public Object evaluate(Map implicitObjects, Object[] args)
        {
          // args[1] comes in as an Integer, as getArgumentTypes declares.
          return args[0] + " " + args[1] + " of " + implicitObjects.get("key");
        }

        public Class[] getArgumentTypes()
        {
          return new Class[] { String.class, Integer.class };
        }

        public Class getReturnType()
        {
          return String.class;
        }

        public boolean isMacro()
        {
          return false;
        }
      };
    }

    final Map items = new HashMap();
  }

  private static final String _MODEL_NS = "http://xmlns.oracle.com/bali/xml/metadata/model";
  private static final XmlKey _KEY = ImmutableXmlKey.createElementKey("urn:x", "a");
  private static final XmlKey _NS_KEY = ImmutableXmlKey.createNamespaceKey("urn:x");

  /**
   * JUnit creates a new test instance for each test method, so stored items don't carry over
   * between tests.
   */
  private final TestProvider _provider = new TestProvider();
}
