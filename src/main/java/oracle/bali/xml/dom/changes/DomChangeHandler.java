package oracle.bali.xml.dom.changes;

/**
 * Handles each kind of DomChange; DomChange.process calls the method for its kind.
 */
public interface DomChangeHandler
{
  /**
   * An attribute was added.
   */
  public void handleAttrAddedChange(AttrAddedChange change);

  /**
   * An attribute was removed.
   */
  public void handleAttrRemovedChange(AttrRemovedChange change);

  /**
   * An attribute's value changed.
   */
  public void handleAttrValueChange(AttrValueChange change);

  /**
   * A node was inserted.
   */
  public void handleNodeInsertedChange(NodeInsertedChange change);

  /**
   * A node was removed.
   */
  public void handleNodeRemovedChange(NodeRemovedChange change);

  /**
   * The value of a text, comment, CDATA or processing instruction node changed.
   */
  public void handleNodeValueChange(NodeValueChange change);
}
