/*
 * Supplies Japanese labels for two preference keys as a key-to-string table, which
 * ListResourceBundle looks up through getContents.
 */
package oracle.bali.xml.model.resource;

import java.util.ListResourceBundle;

/**
 * Localized strings for the XML preference panels.
 */
public class XmlPreferencesBundle_ja extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row holds a lookup key followed by its localized label.
   */
  static final Object [][] contents =
  {
    {"SHOW_EXPERT_ITEMS" , "エキスパート項目の表示(&E)"},
    {"SHOW_DEPRECATED_ITEMS" , "推奨されない項目の表示(&D)"}
  };
}
