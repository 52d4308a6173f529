package oracle.bali.xml.editor.insight.data;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oracle.javatools.editor.insight.ListDataItem;

/**
 * Base class for insight data items provided by the xml insight
 * providers.
 */
public abstract class BaseItem extends ListDataItem {
  
  /**
  * Returns a String representing an Item in the insight window
  * @return display text
  */
  public String getDisplayText() {
    // The text is computed once and cached; later changes to getName are not seen, and a null
    // result is computed again on each call.
    if (displayText == null) {
      displayText = getDisplayTextImpl();
    }
    return displayText;
  }
  
  /**
   * Returns the type name of the item.
   * @return The type name
   */
  public abstract String getTypeName();

  /**
   * Returns a String representing an Item in the insight window
   * @return display text
   */
  protected String getDisplayTextImpl() {
    return getName();
  }

  /**
   * Override of toString - make sure the display text is returned
   *
   * @return String
   */
  public String toString() {
    return getDisplayText();
  }

  /**
   * Loads and returns an icon. Can return null, if not icon found. Still 
   * developers using this should be smart enough to check for this condition.
   * 
   * @param aClass 
   * @param imageName 
   * @return The loaded icon
   */
  protected static Icon _loadIcon(Class aClass, String imageName) {
    Icon theIcon = null;
    try {
      // The path is resolved relative to the package of aClass; a resource that is missing, or any
      // exception, yields a null icon.
      URL imageURL = aClass.getResource(imageName);
      if (imageURL != null) {
        theIcon = new ImageIcon(imageURL);
      }
    }
    catch (Exception e) {
      theIcon = null;
    }

    return theIcon;
  }

  private String displayText;
}
