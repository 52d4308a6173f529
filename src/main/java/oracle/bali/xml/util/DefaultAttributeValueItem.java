package oracle.bali.xml.util;

import java.beans.PropertyVetoException;

import javax.swing.Icon;

/**
 *  <p>A DefaultAttributeValueItem is used to represent a text item in an attribute value combo that
 *  has no value of its own underlying the text.</p>
 *
 */
public class DefaultAttributeValueItem
  implements AttributeValueItem {
  /**
   *  Creates an AttributeValueItem for the specified text value, without an Icon.
   *
   * @param displayText display text. The string to be displayed in the attribute value combo
   */
  public DefaultAttributeValueItem(
    String displayText
  ) {
    this(displayText, null);
  }

  /**
   *  Creates an AttributeValueItem for the specified text value and Icon. The icon parameter
   *  specifies the Icon to be used to represent the text value in the attribute value combo.
   *
   * @param displayText display text. The string to be displayed in the attribute value combo
   * @param icon the icon to be displayed with the text value
   */
  public DefaultAttributeValueItem(
    String displayText,
    Icon icon
  ) {
    this(displayText, icon, displayText);
  }

  /**
   *  Creates an AttributeValueItem for the specified text value, Icon, and selected value. The icon
   *  parameter specifies the Icon to be used to represent the text value in the attribute value
   *  combo.
   *
   * @param displayText display text. The string to be displayed in the attribute value combo
   * @param icon the icon to be displayed with the text value
   * @param selectedValue when this value is null, then displayText is used for this selected value
   */
  public DefaultAttributeValueItem(
    String displayText,
    Icon icon,
    String selectedValue
  ) {
    // A null selected value falls back to the display text. An empty string is kept as given.
    if (selectedValue == null) {
      selectedValue = displayText;
    }

    _text = displayText;
    _icon = icon;
    _selectedValue = selectedValue;
  }

  /**
   *  Returns the text that should be displayed in the attribute value combo.
   *
   * @return the text that is displayed in the attribute value combo.
   */
  public String getDisplayText() {
    return _text;
  }

  /**
   *  Returns the Icon that is to be displayed in the attribute value combo, preceding the text.
   *
   * @return the Icon that is to be displayed in the attribute value combo, preceding the text.
   */
  public Icon getIcon() {
    return _icon;
  }

  /**
   *  Returns the selected value as given to the constructor. When the selected value is not
   *  explicitly given, the display text is returned.
   *
   * @return the selected value
   */
  public String selectValue()
    throws PropertyVetoException {
    return _selectedValue;
  }

  /**
   *  Compares an Object against the selected value.
   *
   * @param object Object to compare to selected value
   * @see #selectValue()
   * @return true when the given Object is equal to this selected value
   */
  public boolean equalsSelectedValue(
    Object object
  ) {
    // The identity check covers the case where both are null.
    if (object == _selectedValue) {
      return true;
    }

    return (object != null && object.equals(_selectedValue));
  }

  /**
   *  To be used in debugging for brief description of the contents.
   *
   * @return string of this object
   */
  public String toString() {
    return getDisplayText();
  }

  /**
   *  Indicates whether some other object is "equal to" this one.
   *
   * @param o the reference object with which to compare
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  public boolean equals(
    Object o
  ) {
    if (o == this) {
      return true;
    }

    if (o instanceof DefaultAttributeValueItem) {
      final DefaultAttributeValueItem other = (DefaultAttributeValueItem) o;

      // This should be true for everything, but cover anyway.
      if (this.getIcon() == this._icon) {
        // Equality rests on display text alone, and two null texts count as equal. hashCode is
        // inherited, which breaks the equals/hashCode contract for hashed collections.
        if (this.getDisplayText() == other.getDisplayText()) {
          return true;
        } else if (this.getDisplayText() != null &&
          this.getDisplayText().equals(other.getDisplayText())) {
          return true;
        }
      }
    }

    return false;
  }

  private Icon _icon;
  private String _text;
  private String _selectedValue;
}
