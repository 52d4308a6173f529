/*
 * Checks the completion lists and tooltips the XML editor offers at a caret, driven by a test
 * schema. The schema is registered once with the shared grammar provider. Each test writes its
 * text without the '|' caret marker to a temporary file and opens it through a demo context.
 * Completion and tooltip providers are installed on a new editor pane, and the chosen provider is
 * asked for data at the caret. Results are compared as item names or tooltip text.
 */
package oracle.bali.xml.editor.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.tooltip.XMLTooltipInsightProvider;
import oracle.bali.xml.gui.demo.DemoXmlContext;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.insight.InsightData;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListInsightData;
import oracle.javatools.editor.insight.TooltipDataItem;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLInsightTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private BasicEditorPane _pane;

  @BeforeClass
  public static void registerSchema() throws Exception
  {
    // The shared provider keeps this schema, so every context created afterwards in the same JVM
    // can use it.
    DemoXmlContext.getSharedGrammarProvider().addSchema(
      XMLInsightTest.class.getResource("/oracle/bali/xml/editor/cat.xsd"));
  }

  // opens the text, with '|' marking the caret, as the editor program does, and returns the
  // completion data at the caret
  private InsightData _insight(String text, boolean tooltip) throws Exception
  {
    File file = folder.newFile();
    // Only the marker is removed and the text before it is unchanged, so the marker's index in the
    // original text is the caret offset in the written text.
    Files.write(file.toPath(), text.replace("|", "").getBytes(StandardCharsets.UTF_8));
    DemoXmlContext context = new DemoXmlContext(file, Locale.getDefault());
    XMLCompletionInsightProvider completion =
      new XMLCompletionInsightProvider(context, new DefaultParserConfiguration());
    XMLTooltipInsightProvider tooltips =
      new XMLTooltipInsightProvider(context, new DefaultParserConfiguration());
    _pane = new BasicEditorPane();
    // The pane edits the context's own source document, so completing an item changes the text the
    // context sees.
    _pane.setDocument(context.getSourceDocument());
    _pane.installPlugin(completion);
    _pane.installPlugin(tooltips);
    _pane.setCaretPosition(text.indexOf('|'));
    // The pane is kept in a field so a test can read the text after a completion.
    return tooltip ? tooltips.getInsightData(_pane) : completion.getInsightData(_pane);
  }

  /**
   * Casts every item to a list item, so it only suits completion data.
   */
  private List _names(String text) throws Exception
  {
    List names = new ArrayList();
    Object[] items = _insight(text, false).getData();
    for (int i = 0; i < items.length; i++)
      names.add(((ListDataItem)items[i]).getName());
    return names;
  }

  @Test
  public void elementsTheSchemaAllowsWithRequiredAttributes() throws Exception
  {
    String text = "<catalog xmlns=\"urn:cat\">\n<|\n</catalog>";
    // A shared editor property, set before the data is requested, so that completing an element
    // also inserts its required attributes.
    EditorProperties.getProperties().putBooleanProperty(
      XMLLanguageModule.PROPERTY_KEY_REQUIRED_ATTRIBUTE_INSERTION, true);
    ListInsightData data = (ListInsightData)_insight(text, false);
    assertEquals("book", ((ListDataItem)data.getData()[0]).getName());
    assertEquals(1, data.getData().length);

    // Completing book inserts the name and its required id attribute with an empty value; the tag
    // is left unclosed.
    data.complete(data.getData()[0]);
    assertEquals("<catalog xmlns=\"urn:cat\">\n<book id=\"\"\n</catalog>", _pane.getText());
  }

  @Test
  public void attributesNotYetGiven() throws Exception
  {
    // Since id is already given, only attributes not yet on the element, such as status, are
    // offered.
    List names = _names("<catalog xmlns=\"urn:cat\"><book id=\"1\" |</catalog>");
    assertTrue(names.toString(), names.contains("status"));
    assertTrue(names.toString(), !names.contains("id"));
  }

  @Test
  public void enumerationValuesOfNewAndExistingAttributes() throws Exception
  {
    // An empty new value and a value already begun with "d" both list the whole enumeration, so
    // the list is not narrowed by the typed prefix.
    assertEquals("[draft, final]",
                 _names("<catalog xmlns=\"urn:cat\"><book id=\"1\" status=\"|</catalog>").toString());
    assertEquals("[draft, final]",
                 _names("<catalog xmlns=\"urn:cat\"><book id=\"1\" status=\"d|\"/></catalog>").toString());
  }

  @Test
  public void endTagOfTheOpenElement() throws Exception
  {
    // After "</", the only name offered is book, the element still open.
    assertEquals("[book]",
                 _names("<catalog xmlns=\"urn:cat\"><book id=\"1\">\n</|\n</catalog>").toString());
  }

  @Test
  public void textValuesOfASimpleTypeElement() throws Exception
  {
    // Inside a simple-typed element, the offered values are its type's enumeration.
    assertEquals("[ebook, paper]", _names("<catalog xmlns=\"urn:cat\"><book id=\"1\"><title/>" +
                                          "<format>|</format></book></catalog>").toString());
  }

  @Test
  public void tooltipShowsTheValueType() throws Exception
  {
    InsightData data = _insight("<catalog xmlns=\"urn:cat\"><book id=\"b|1\"/></catalog>", true);
    // With the caret inside the id value, the tooltip shows the type name of that value.
    assertEquals("ID", ((TooltipDataItem)data.getData()[0]).getDisplayText());
  }
}
