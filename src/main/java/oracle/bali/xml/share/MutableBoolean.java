package oracle.bali.xml.share;

/**
 * A boolean holder whose value can be changed by whoever it is handed to.
 */
public final class MutableBoolean
{
  public MutableBoolean(boolean value)
  {
    _value = value;
  }

  /**
   * Sets the value.
   */
  public void set(boolean value)
  {
    // Every holder of this same instance sees the new value.
    _value = value;
  }

  private boolean _value;
}
