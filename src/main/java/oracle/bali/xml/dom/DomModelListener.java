package oracle.bali.xml.dom;

/**
 * Told when a DomModel's document changed, once per committed transaction.
 */
public interface DomModelListener
{
  /**
   * The model changed as the event describes.
   */
  public void modelChanged(DomModelEvent event);
}
