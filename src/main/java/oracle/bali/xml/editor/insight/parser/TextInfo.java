package oracle.bali.xml.editor.insight.parser;

import oracle.bali.xml.dom.buffer.locator.TextLocator;

/**
 * Text at the caret, with its locator; the text may be empty for a zero-length position right
 * after a tag.
 */
public class TextInfo
{
  /**
   * If the caret is included in a text locator or a "text locator the caret
   * is in but there aren't any locators" then we create a TextInfo object.
   */
  public TextInfo(String characters, TextLocator textLocator)
  {
    initFields();
    _characters = characters;
    _textLocator = textLocator;
  }

  public String getText()
  {
    return _characters;
  }

  public TextLocator getLocator()
  {
    return _textLocator;
  }

  private void initFields()
  {
    _characters = null;
    _textLocator = null;
  }

  private String _characters;
  private TextLocator _textLocator;
}
