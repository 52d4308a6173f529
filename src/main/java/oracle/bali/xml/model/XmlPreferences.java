package oracle.bali.xml.model;

import oracle.bali.xml.preference.Preference;

/**
 * The location for all XML Model preferences.
 *
 */
public final class XmlPreferences
{
  /**
   * WARNING: DO NOT USE... See Properties of JDeveloper for accessing this 
   * preference. NOT a common one
   */ 
  public static final Preference SHOW_EXPERT_ITEMS =
    new Preference(Boolean.class,
                    Boolean.FALSE,
                    "ShowExpertItems");

  
  /**
   * WARNING: DO NOT USE... See Properties of JDeveloper for accessing this 
   * preference. NOT a common one
   */
  public static final Preference SHOW_DEPRECATED_ITEMS =
    new Preference(Boolean.class,
                    Boolean.FALSE,
                    "ShowDeprecatedItems");

  /**
   * A private constructor prevents instances; the class only holds the constants.
   */
  private XmlPreferences(){}
}
