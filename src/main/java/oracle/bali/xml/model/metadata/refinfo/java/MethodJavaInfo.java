package oracle.bali.xml.model.metadata.refinfo.java;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.metadata.refinfo.RefInfoResolver;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

/**
 * A metadata class which defines information for a node that has a 
 * method reference.
 * <p>
 */
public abstract class MethodJavaInfo extends SingleClassJavaInfo
{
  /**
   * Gets the name of the method that is referenced by the DOM Node
   * or null.
   */
  public abstract String getMethodName(Node node);
  
  /**
   * Changes the name of a method on a DOM Node
   *
   * @param oldClsName the previous method name
   * @param newClsName the new method name with which to update the DOM node
   */
  public abstract void setMethodName(Node node, String oldClsName, String newClsName);
    
  /**
   * Gets the return type of the method that is referenced by this DOM node
   */
  public abstract String getMethodReturnType(XmlContext context, Node node);
 
  /**
   * Gets the list of parameters on the method referenced by this DOM node
   */
  public abstract String[] getMethodParameters(XmlContext context, Node node);

  /**
   * Evaluates to true if the node is capable of going to the declaration
   * of the referenced item.
   */
  public boolean canGoToDeclaration(XmlContext context, Node node)
  {
    // Navigation is offered only when the resolver finds a method matching the class, name, return
    // type and parameters together.
    return context.getRefInfoResolver().methodExists(context, getFullyQualifiedClassName(node), getMethodName(node), getMethodReturnType(context, node), getMethodParameters(context, node));
  }
  
  public void validate(XmlContext context,  // IN - the context in which the node validation occurs
                       Node node            // IN - the node representing the attribute or element to be validated
                       ) throws ValidationException
  {
    String methodName = getMethodName(node);
    validateMethodName(context, node, methodName, getErrorLevel());
  }
  
  /**
   * Validates the method name when attribute node has been changed to <newValue>.  The
   * node's associated metadata should be compared against the <newValue> not
   * the node.  The old value may be found by the caller of this method in order
   * to send it as a parameter to the model.
   */
  public void validate(XmlContext context,  // IN -  the context in which the node validation occurs
                       Node node,            // IN - the node representing the attribute or element
                       Object newValue        // IN - the new value of the node, represented as a String
                       ) throws ValidationException
  {
    // The new value has to be a String or null, otherwise the cast throws ClassCastException.
    validateMethodName(context, node, (String)newValue, getErrorLevel());
  }
 
  /**
   * Validates whether the java method name exists as a class method
   * with the expected return type and parameters, producing the <code>VALIDATION_ERROR_METHOD_NOT_FOUND</code> and <code>VALIDATION_WARNING_METHOD_NOT_FOUND</code> values otherwise; 
   * empty strings for method names produce the <code>VALIDATION_ERROR_METHOD_EMPTY</code> and <code>VALIDATION_WARNING_METHOD_EMPTY</code> values.
   */
  protected void validateMethodName(XmlContext context,    //IN - the context in which node Validation occurs
                                    Node node,             //IN - the node representing the attribute or element
                                    String methodName,         //IN - the method name that is referenced by this node
                                    int errorLevel             //IN - one of ERROR, WARNING
                                    ) throws ValidationException
  {
    // Level 2 skips everything, including the class check.
    if (errorLevel == 2)
    {
      return;
    }
    
    RefInfoResolver rir = context.getRefInfoResolver();
    String className = getFullyQualifiedClassName(node);
    
    // First, see if there's a class on it
    validateClassName(context, node, className, getErrorLevel());
    
    // This runs after the class check, so an empty method name on a missing class reports the
    // class problem.
    if (methodName == null || "".equals(methodName))
    {
      String message = context.getTranslatedString("METHOD_EMPTY");
      int errorType = (errorLevel==0 ? VALIDATION_ERROR_METHOD_EMPTY : VALIDATION_WARNING_METHOD_EMPTY);
      ValidationException e =  new ValidationException(errorType, 
                                                       message,
                                                       node
                                                       );
      e.setRelatedObject(this);
      throw e;
    }
    
    // Skip this check for databound nodes.
    if (!isDatabound(context, node))
    {
      // The return type and parameters come from the node itself, not from the new value being
      // validated.
      boolean doesMatch = rir.methodExists(context, className, methodName, getMethodReturnType(context, node), getMethodParameters(context, node));
      if (!doesMatch)
      {
        String message = context.getTranslatedString("METHOD_NOT_FOUND");
        int errorType = (errorLevel==0 ? VALIDATION_ERROR_METHOD_NOT_FOUND : VALIDATION_WARNING_METHOD_NOT_FOUND);
        ValidationException e = new ValidationException(errorType, 
                                                        FastMessageFormat.formatMessage(message, methodName, className),
                                                        node
                                                        );
        e.setRelatedObject(this);
        throw e;
      }
    }
  }
}
