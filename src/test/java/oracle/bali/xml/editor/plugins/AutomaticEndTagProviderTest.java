/*
 * Checks that typing '>' after a start tag inserts the matching end tag with the caret left
 * between the two tags. No end tag is added after an empty-element tag, an end tag or a comment,
 * or when the end-tag completion property is off.
 */
package oracle.bali.xml.editor.plugins;

import static org.junit.Assert.assertEquals;

import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorProperties;

import org.junit.After;
import org.junit.Test;

public class AutomaticEndTagProviderTest
{
  @After
  public void resetProperty()
  {
    // The property is shared editor state, so it is switched off after each test.
    EditorProperties.getProperties().putBooleanProperty(
      XMLLanguageModule.PROPERTY_KEY_END_TAG_COMPLETION, false);
  }

  // types '>' after the text, as the editor pane reports it to the provider
  private static BasicEditorPane _typeGreaterThan(String before, boolean enabled) throws Exception
  {
    EditorProperties.getProperties().putBooleanProperty(
      XMLLanguageModule.PROPERTY_KEY_END_TAG_COMPLETION, enabled);
    BasicEditorPane pane = new BasicEditorPane();
    AutomaticEndTagProvider provider = new AutomaticEndTagProvider();
    pane.installPlugin(provider);
    // The '>' is already in the document before the provider is told, as the pane reports a typed
    // character.
    pane.getDocument().insertString(0, before + ">", null);
    pane.setCaretPosition(before.length() + 1);
    // The typed '>' sits at offset before.length().
    provider.characterTyped(pane, before.length(), '>');
    return pane;
  }

  @Test
  public void startTagGetsItsEndTag() throws Exception
  {
    BasicEditorPane pane = _typeGreaterThan("<a><book id=\"1\"", true);
    assertEquals("<a><book id=\"1\"></book>", pane.getText());
    // The caret stays right after the typed '>', ahead of the inserted end tag.
    assertEquals("<a><book id=\"1\">".length(), pane.getCaretPosition());
  }

  @Test
  public void noEndTagForOtherTagsOrWhenDisabled() throws Exception
  {
    assertEquals("<a/>", _typeGreaterThan("<a/", true).getText());
    assertEquals("<a></a>", _typeGreaterThan("<a></a", true).getText());
    assertEquals("<!-- c -->", _typeGreaterThan("<!-- c --", true).getText());
    assertEquals("<a>", _typeGreaterThan("<a", false).getText());
  }
}
