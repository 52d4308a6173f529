package oracle.bali.xml.dom;

/**
 * Something belonging to a DomModel, such as an undoable edit of its document.
 */
public interface DomModelHolder
{
  /**
   * Returns the model, or null if it is gone.
   */
  public DomModel getDomModel();
}
