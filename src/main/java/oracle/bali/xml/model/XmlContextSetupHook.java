package oracle.bali.xml.model;

/**
 * Code run for each context whose model is being initialized.
 *
 * @see XmlContext#registerSetupHook
 */
public interface XmlContextSetupHook
{
  /**
   * Sets up the context, while its model is being initialized.
   */
  public void setup(XmlContext context);
}
