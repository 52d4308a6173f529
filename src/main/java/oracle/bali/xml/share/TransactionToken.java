package oracle.bali.xml.share;

/**
 * Object which can be delivered along with messages to assist
 * in version control related transactions.   A transaction token
 * monitors a particular edit-operation-sensitive transaction,
 * letting listeners knows when a series of edits have finished
 * (so that the series can be committed), or when that series has
 * been undone (so the series can be canceled).
 */
public abstract class TransactionToken
{
  /**
   * Returns the owner of this transaction token.
   */
  public abstract Object getOwner();

  /**
   * Returns the name of this transaction token.
   */
  public abstract String getName();

  /**
   * Sets the owner of this token if no owner has been previously set.
   */
  public abstract void setOwnerIfUnset(Object owner);

  /**
   * Sets the name of this token if no name has been previously set.
   */
  public abstract void setNameIfUnset(String name);

  /**
   * Dispatches notification that this transaction is complete or
   * canceled (depending on the isCommit parameter).  The ifOwner
   * parameter specifies the owner of the transaction to commit/cancel.
   * If "ifOwner" is not the same as the owner of this token, this
   * method should do nothing.  If the ifOwner parameter is null,
   * however, it should be considered to match anything, which can
   * be useful in "cleanup" operations.
   */
  public abstract void dispatch(Object ifOwner, boolean isCommit);
  
  /**
   * Dispatch operation that takes a null token.
   */
  public static void dispatch(TransactionToken token, Object ifOwner, boolean isCommit)
  {
    // A null token is a no-op, so callers can pass an optional token without checking it first.
    if(token != null)
    { token.dispatch(ifOwner, isCommit); }
  }
  
  public String toString()
  {
    // The identity hash tells tokens apart even when they share a name and owner. A null name or
    // owner prints as "null", as in TransactionToken@1234(null, null).
    return(new StringBuffer().
      append("TransactionToken@").append(System.identityHashCode(this)).
      append("(").
      append(getName()).
      append(", ").
      append(getOwner()).
      append(")").toString());
  }
}
