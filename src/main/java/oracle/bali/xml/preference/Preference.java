package oracle.bali.xml.preference;

/**
 * A user preference: its name, the type of its values and the value it has until it is set.
 *
 * @see XmlPreferenceManager
 */
public class Preference
{
  /**
   * Creates a preference.
   *
   * @param type the type of the preference's values
   * @param defaultValue the value until one is set
   * @param name the name under which the value is stored
   */
  public Preference(Class type, Object defaultValue, String name)
  {
    _type = type;
    // The default may be null, and nothing checks it against the type.
    _defaultValue = defaultValue;
    // The name is the storage key, so two preferences with the same name share one value.
    _name = name;
  }

  /**
   * Returns the type of the preference's values.
   */
  public Class getType()
  {
    return _type;
  }

  /**
   * Returns the value of the preference until one is set.
   */
  public Object getDefaultValue()
  {
    return _defaultValue;
  }

  /**
   * Returns the name under which the value is stored.
   */
  public String getName()
  {
    return _name;
  }

  public String toString()
  {
    // The name is what log messages show for the preference.
    return _name;
  }

  private final Class _type;
  private final Object _defaultValue;
  private final String _name;
}
