package oracle.bali.xml.editor.renderer;

import java.awt.Color;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import oracle.javatools.editor.language.StyleRegistry;

/**
 * The text styles of XML: their names, and their default colours and font styles, which making
 * an XMLStyles registers with a StyleRegistry.
 */
public class XMLStyles
{
  /** Element names in tags. */
  public static final String ELEMENT_NAME_STYLE = "xml-element-name";
  /** Attribute names. */
  public static final String ATTRIBUTE_NAME_STYLE = "xml-attribute-name";
  /** Attribute values, with their quotes. */
  public static final String ATTRIBUTE_VALUE_STYLE = "xml-attribute-value";
  /** The symbols of a tag: brackets, slashes, question marks and equals signs. */
  public static final String TAG_SYMBOL_STYLE = "xml-tag-symbol";
  /** Comments. */
  public static final String COMMENT_STYLE = "xml-comment";
  /** The XML declaration. */
  public static final String DECLARATION_STYLE = "xml-declaration";
  /** Processing instructions. */
  public static final String PROCESSING_INSTRUCTION_STYLE = "xml-processing-instruction";
  /** Document type declarations. */
  public static final String DOCTYPE_STYLE = "xml-doctype";
  /** CDATA sections. */
  public static final String CDATA_STYLE = "xml-cdata";
  /** Character data. */
  public static final String TEXT_STYLE = "xml-text";

  /** The names of all XML styles. */
  public static final String[] STYLE_NAMES =
  {
    ELEMENT_NAME_STYLE, ATTRIBUTE_NAME_STYLE, ATTRIBUTE_VALUE_STYLE, TAG_SYMBOL_STYLE,
    COMMENT_STYLE, DECLARATION_STYLE, PROCESSING_INSTRUCTION_STYLE, DOCTYPE_STYLE, CDATA_STYLE,
    TEXT_STYLE
  };

  /**
   * Registers the XML styles with the registry; styles it already holds keep their look.
   */
  public XMLStyles(StyleRegistry registry)
  {
    // These names are the keys that XMLLanguageSupport reports runs under. Element names are the
    // only bold style; comments and processing instructions the only italic ones.
    _addStyle(registry, ELEMENT_NAME_STYLE, new Color(0, 0, 128), true, false);
    _addStyle(registry, ATTRIBUTE_NAME_STYLE, new Color(153, 76, 0), false, false);
    _addStyle(registry, ATTRIBUTE_VALUE_STYLE, new Color(0, 112, 0), false, false);
    _addStyle(registry, TAG_SYMBOL_STYLE, new Color(0, 0, 192), false, false);
    _addStyle(registry, COMMENT_STYLE, Color.GRAY, false, true);
    // Declarations and processing instructions share the colour (128, 0, 128); only the italic
    // flag sets them apart.
    _addStyle(registry, DECLARATION_STYLE, new Color(128, 0, 128), false, false);
    _addStyle(registry, PROCESSING_INSTRUCTION_STYLE, new Color(128, 0, 128), false, true);
    _addStyle(registry, DOCTYPE_STYLE, new Color(0, 128, 128), false, false);
    _addStyle(registry, CDATA_STYLE, new Color(128, 64, 0), false, false);
    _addStyle(registry, TEXT_STYLE, Color.BLACK, false, false);
  }

  private static void _addStyle(StyleRegistry registry, String name, Color foreground,
                                boolean bold, boolean italic)
  {
    // A fresh set for each style, so no setting carries over from one style to the next.
    SimpleAttributeSet attributes = new SimpleAttributeSet();
    StyleConstants.setForeground(attributes, foreground);
    // Bold and italic are set even when false, so the set holds a value for both.
    StyleConstants.setBold(attributes, bold);
    StyleConstants.setItalic(attributes, italic);
    registry.addStyle(name, attributes);
  }
}
