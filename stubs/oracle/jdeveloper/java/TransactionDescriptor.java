// Stand-in for the host IDE's description of a source edit (outside code that can't be had):
// holds the text that names the edit in logs.
package oracle.jdeveloper.java;

/**
 * Describes a source transaction.
 */
public class TransactionDescriptor
{
  /**
   * Creates the description of a transaction.
   */
  public TransactionDescriptor(String description)
  {
    _description = description;
  }

  @Override
  public String toString()
  {
    return _description;
  }

  private final String _description;
}
