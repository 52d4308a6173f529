package oracle.bali.xml.model;

/**
 * Gives a service, such as a helper object, for a selector.
 *
 * @see XmlContext#registerServiceProvider
 */
public interface ServiceProvider
{
  /**
   * Returns the service for the selector, or null if this provider has none.
   */
  public Object getService(Object selector);
}
