/*
 * Checks metadata read through a live model. A page document that points at md.xsd through
 * xsi:schemaLocation must yield display names, descriptions, hidden flags and node keys from the
 * model's metadata resolver. A preference change on a context must reach its registered listeners.
 * _open builds a standalone context from text encoded as UTF-8.
 */
package oracle.bali.xml.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.tools.StandaloneXmlContext;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlModelMetadataTest
{
  private static StandaloneXmlContext _open(String text) throws Exception
  {
    return new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void theSchemasMetadataIsAskedThroughTheModel() throws Exception
  {
    // The schema URL is taken from the test classpath, so the instance's schemaLocation points at
    // a file that exists when the tests run.
    String schema = getClass().getResource("/oracle/bali/xml/metadata/md.xsd").toString();
    XmlModel model = _open("<page xmlns='urn:md-test' secret='s' xsi:schemaLocation='urn:md-test " +
                           schema + "' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
                           "<title>t</title><!--c--></page>").getModel();
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    model.acquireReadLock();
    try
    {
      Element page = model.getDocument().getDocumentElement();
      Element title = (Element)page.getFirstChild();
      assertEquals("Page", resolver.getShortDisplayName(page));
      assertEquals("Page title", resolver.getShortDisplayName(title));
      // The last child is the comment node; only the start of its description is checked.
      assertTrue(resolver.getShortDescription(page.getLastChild()).startsWith("Comments are"));
      assertTrue(resolver.isHidden(page.getAttributeNode("secret")));
      // The title element carries no hidden flag, and the resolver reports false for it.
      assertFalse(resolver.isHidden(title));

      XmlKey key = ImmutableXmlKey.createElementKey(
        Arrays.asList(QualifiedName.getQualifiedName("urn:md-test", "page"),
                      QualifiedName.getQualifiedName("urn:md-test", "title")));
      // The model's key for the title node equals a key built by hand from the two-step path and
      // has the same hash.
      assertEquals(key, model.getNodeXmlKey(title));
      assertEquals(key.hashCode(), model.getNodeXmlKey(title).hashCode());
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  @Test
  public void aPreferenceChangeReachesTheListeners() throws Exception
  {
    XmlContext context = _open("<a/>");
    List events = new ArrayList();
    context.addPreferenceChangeListener(e -> events.add(e));
    // Setting the value must fire exactly one change event, whose property name is
    // ShowDeprecatedItems.
    context.setPreferenceValue(XmlPreferences.SHOW_DEPRECATED_ITEMS, Boolean.TRUE);
    try
    {
      assertEquals(Boolean.TRUE, context.getPreferenceValue(XmlPreferences.SHOW_DEPRECATED_ITEMS));
      assertEquals(1, events.size());
      assertEquals("ShowDeprecatedItems", ((PropertyChangeEvent)events.get(0)).getPropertyName());
    }
    finally
    {
      // The preference is set back to FALSE whether or not the asserts pass.
      context.setPreferenceValue(XmlPreferences.SHOW_DEPRECATED_ITEMS, Boolean.FALSE);
    }
  }
}
