/*
 * Tests SimpleTranslationsPropertyEditor against a schema that marks the title attribute as
 * translatable and names the nested Provider and the editor class in md appinfo. Provider maps
 * every attribute to com.foo.Bundle in the document's folder, so the tests can seed translations
 * or read them back through that same bundle. One test builds the editor by reflection, edits a
 * translation through its custom editor, and compares painted pixels. The other test checks which
 * keys validation warns about.
 */
package oracle.bali.xml.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorSupport;
import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.message.XmlModelMessage;
import oracle.bali.xml.model.metadata.PropertyEditorContext;
import oracle.bali.xml.tools.StandaloneXmlContext;
import oracle.bali.xml.validator.ValidationException;
import oracle.ide.model.Project;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class SimpleTranslationsPropertyEditorTest
{
  /**
   * The translations of a document are kept in com.foo.Bundle under the document's folder.
   */
  public static class Provider extends BaseTranslationsProvider
  {
    /**
     * Resolves "." against the context to find the document's folder. The attribute and key are
     * ignored, so every translatable attribute shares one bundle.
     */
    public TranslationSource getTranslationSource(Attr attr, XmlKey key)
    {
      try
      {
        File folder = new File(getContext().getURLForRelativePath(".").toURI());
        return new ListResourceBundleSource("com.foo.Bundle", new Project(folder));
      }
      catch (URISyntaxException e)
      {
        // The method cannot throw the checked URISyntaxException, so it is rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }

    public boolean isTranslated(Attr attr, XmlKey key)
    {
      // The attribute's value is used as the bundle key. A key counts as translated when its
      // lookup is non-empty, because a missing key reads as the empty string.
      return !"".equals(getTranslationSource(attr, key).getString(attr.getValue()));
    }
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private StandaloneXmlContext _open(String title) throws Exception
  {
    // Writes the schema next to the document on each open. The title attribute's appinfo names
    // Provider and the editor by their runtime class names.
    _write("t.xsd",
           "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:tr'" +
           " xmlns:md='http://xmlns.oracle.com/bali/xml/metadata'><xs:element name='page'>" +
           "<xs:complexType><xs:attribute name='title'><xs:annotation><xs:appinfo>" +
           "<md:translatable>true</md:translatable><md:translationsProvider>" +
           Provider.class.getName() + "</md:translationsProvider><md:propertyEditor>" +
           SimpleTranslationsPropertyEditor.class.getName() + "</md:propertyEditor>" +
           "</xs:appinfo></xs:annotation></xs:attribute></xs:complexType></xs:element>" +
           "</xs:schema>");
    // The title value becomes the translation key. The relative schemaLocation t.xsd works because
    // both files share the temporary folder.
    File doc = _write("page.xml", "<p:page xmlns:p='urn:tr' title='" + title + "' xmlns:xsi=" +
                      "'http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='urn:tr t.xsd'/>");
    return new StandaloneXmlContext(doc.toURI().toURL());
  }

  private File _write(String name, String text) throws Exception
  {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Renders into a 120x20 RGB image and returns its pixels. A non-null editor paints its value;
   * with a null editor, the expected text is drawn at (2, 17). Comparing the two arrays checks
   * that the editor paints exactly that text.
   */
  private static int[] _paint(PropertyEditor editor, String expected)
  {
    BufferedImage image = new BufferedImage(120, 20, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    if (editor != null)
      editor.paintValue(g, new Rectangle(0, 0, 120, 20));
    else
      g.drawString(expected, 2, 17);
    return image.getRGB(0, 0, 120, 20, null, 0, 120);
  }

  /**
   * Depth-first search returning the first JTextField in the component tree, or null when there is
   * none.
   */
  private static JTextField _field(Container c)
  {
    for (Component child : c.getComponents())
    {
      JTextField f = (child instanceof JTextField) ? (JTextField)child :
                     (child instanceof Container) ? _field((Container)child) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  @Test
  public void theCustomEditorEditsTheTranslationOfTheKey() throws Exception
  {
    StandaloneXmlContext context = _open("title");
    XmlModel model = context.getModel();
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    PropertyEditor editor;
    model.acquireReadLock();
    try
    {
      Element page = model.getDocument().getDocumentElement();
      Attr attr = page.getAttributeNode("title");
      // The resolver gives the editor's class name from the schema. The editor is built with its
      // one-argument constructor around a plain PropertyEditorSupport, and this happens under the
      // read lock because it reads the DOM.
      editor = (PropertyEditor)Class.forName(resolver.getPropertyEditor(attr))
        .getConstructor(PropertyEditor.class).newInstance(new PropertyEditorSupport());
      // Binds the editor to the context, the attribute's XmlKey, the attribute itself, and its
      // owner element.
      PropertyEditorContext.setContext(editor, context, model.getNodeXmlKey(attr), attr, page);
    }
    finally
    {
      model.releaseReadLock();
    }
    List events = new ArrayList();
    editor.addPropertyChangeListener(e -> events.add(e));

    assertEquals("title", editor.getAsText());
    assertTrue(editor.supportsCustomEditor());
    // With no translation stored yet, the editor must paint exactly the text "<no resource>".
    assertArrayEquals(_paint(null, "<no resource>"), _paint(editor, null));

    // shown in a dialog, edited, closed
    Container custom = (Container)editor.getCustomEditor();
    // addNotify and removeNotify stand in for opening and closing the dialog. The assertions below
    // expect the typed text to be stored once the editor is closed.
    custom.addNotify();
    _field(custom).setText("Hello");
    custom.removeNotify();

    assertArrayEquals(_paint(null, "Hello"), _paint(editor, null));
    // The last change event goes from the key "title" to the translation "Hello", and a fresh
    // source reads "Hello" from the bundle file.
    PropertyChangeEvent last = (PropertyChangeEvent)events.get(events.size() - 1);
    assertEquals("title", last.getOldValue());
    assertEquals("Hello", last.getNewValue());
    assertEquals("Hello", new ListResourceBundleSource("com.foo.Bundle", new Project(folder.getRoot()))
                            .getString("title"));
  }

  @Test
  public void anUntranslatedKeyIsWarnedAbout() throws Exception
  {
    // Seeds a translation only for "title", so the loop runs once with a key that has a
    // translation and once with one that does not.
    new ListResourceBundleSource("com.foo.Bundle", new Project(folder.getRoot()))
      .setString("title", "Hello");
    for (String key : new String[] { "title", "nokey" })
    {
      XmlModel model = _open(key).getModel();
      model.acquireReadLock();
      try
      {
        // The document stays valid in both cases, because the message about an untranslated key is
        // not an error.
        assertTrue(model.isDocumentValid());
        List codes = new ArrayList();
        for (Object m : model.getCurrentMessageLog().getNodeMessageList(
                          model.getDocument().getDocumentElement().getAttributeNode("title")))
          codes.add(((ValidationException)((XmlModelMessage)m).getCause()).getType());
        // Expects no messages for "title" and exactly one of type 121 for "nokey"; the key also
        // serves as the assertion message.
        assertEquals(key, "nokey".equals(key) ? List.of(121) : List.of(), codes);
      }
      finally
      {
        model.releaseReadLock();
      }
    }
  }
}
