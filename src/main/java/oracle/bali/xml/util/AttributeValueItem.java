package oracle.bali.xml.util;

import java.beans.PropertyVetoException;

import javax.swing.Icon;

/**
 * An item offered in the list of values of an attribute.
 *
 * @see DefaultAttributeValueItem
 */
public interface AttributeValueItem
{
  /**
   * Returns the text shown for the item.
   */
  public String getDisplayText();

  /**
   * Returns the icon shown before the text, or null.
   */
  public Icon getIcon();

  /**
   * Returns the value the attribute takes when the item is chosen.
   *
   * @throws PropertyVetoException if the item can't be chosen
   */
  public String selectValue() throws PropertyVetoException;
}
