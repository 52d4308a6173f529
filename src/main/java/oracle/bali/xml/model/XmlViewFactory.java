package oracle.bali.xml.model;

/**
 * This is the base class for view makers called from the 
 * {@code XmlContext}'s view methods.
 * This class serves to instantiate an appropriate 
 * view implementation for a given {@code XmlModel} and context.
 * <p>
 * While this class does not hold any state, instances of it should not be
 * shared between {@code XmlContext}s.
 * 
 */
public class XmlViewFactory
{
  /**
   * Gets the View implementation to use for views which should use the
   * underlying XML.
   * @param xmlModel the XmlModel for which the XML is to be viewed.
   * @return an implementation of XmlView.
   */
  protected final XmlView getIdentityView(XmlModel xmlModel)
  {
    // This delegates to the model's context for the identity view.
    return xmlModel.getContext().__getIdentityView(xmlModel);
  }

  /**
   * Gets the View implementation to used by views which will update the
   * underlying model.  If {@code requiresValidModel} is true, the only 
   * users which will be able to access the content are ones tied to a valid model and updates will be permitted if and only if the underlying model is in a valid state.
   *
   * @param xmlModel the XmlModel for which the XML is to be viewed.
   * @param requiresValidModel if true, interested participants require a valid model.
   * @param validatesTransactions if true, modified content will be validated between transactions.
   */
  
  protected final XmlView getIdentityView(XmlModel xmlModel, boolean requiresValidModel, boolean validatesTransactions)
  {
    return xmlModel.getContext().__getIdentityView(xmlModel, requiresValidModel, validatesTransactions);
  }

  /**
   * Creates a View configured for the host usage and validation
   * characteristics.
   * <p>
   * Subclasses may override this method to handle further
   * XmlUsage constants.
   * <p>
   * Default implementation returns an identity {@link XmlView} for the
   * XML code editor and XML code explorer usages and null otherwise.
   */
  public XmlView createView(XmlModel model, XmlUsage usage)
  {
    // This uses identity comparison, so an equal but separately built XmlUsage, such as new
    // XmlUsage("explorer", true), falls through to null.
    boolean isSourceModelNeeded = 
      ((usage == XmlUsage.XML_CODE_EDITOR) || 
      (usage == XmlUsage.XML_CODE_EXPLORER));
    
    // Source usages get an identity view that neither requires a valid model nor validates
    // transactions.
    return (isSourceModelNeeded) ? getIdentityView(model, false, false) : null;
  }
}
