package oracle.bali.xml.model.metadata.refinfo.java;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.metadata.refinfo.RefInfoResolver;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

/**
 * A metadata class which defines information for a node that has a 
 * bean:property named attribute.  It defines how to get the property name,
 * type, and specifies the name and location of the class which the property 
 * relies on.
 * <p> 
 */
public abstract class PropertyJavaInfo extends SingleClassJavaInfo
{
  /**
   * Gets the name of the bean:property attribute which references a Java class
   * property.
   */
  public abstract String getPropertyName(Node node);
  
  /**
   * Gets the name of the return type of the property class referenced by the DOM
   * node.
   */
  public abstract String getPropertyType(XmlContext context, Node node);
  
  /**
   * Determines whether this given node is capable of going to a declaration
   * of what is being referenced.
   */
  public boolean canGoToDeclaration(XmlContext context, Node node)
  {
    // Navigation needs the class, the property name and the type to match together.
    return context.getRefInfoResolver().propertyExists(context, getFullyQualifiedClassName(node), getPropertyName(node), getPropertyType(context, node));
  }
  
  /**
   * Validates the given node without needing any other node for checking, inplying
   * that the current node is as complete as it needs to be, for instance a databean class
   * attribute.
   */
  public void validate(XmlContext context,  // IN - the context in which the node validation occurs
                       Node node            // IN - the node representing the attribute or element to be validated
                       ) throws ValidationException
  {
    String propertyName = getPropertyName(node);
    validatePropertyName(context, node, propertyName, getErrorLevel());
  }
    
  public void validate(XmlContext context,   // IN - the context in which the node validation occurs
                       Node node,           // IN - the node representing the attribute or element to be validated
                       Object newValue      // IN - the new value of the node represented as a String
                       ) throws ValidationException
  {
    // The new value has to be a String or null, otherwise the cast throws ClassCastException.
    validatePropertyName(context, node, (String)newValue, getErrorLevel());
  }
   
  /**
   * Validates whether the java property name exists as a class property
   * with the expected type, producing the <code>VALIDATION_ERROR_PROPERTY_NOT_FOUND</code> and <code>VALIDATION_WARNING_PROPERTY_NOT_FOUND</code> values otherwise; 
   * empty strings for property names produce the <code>VALIDATION_ERROR_PROPERTY_EMPTY</code> and <code>VALIDATION_WARNING_PROPERTY_EMPTY</code> values.
   */
  protected void validatePropertyName(XmlContext context,    //IN - context to use for metadata caching and resource bundle usage
                                      Node node,             //IN - node that is being validate
                                      String propertyName,       //IN - property name value in the node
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
    validateClassName(context, node, className, errorLevel);
    
    if (propertyName == null || "".equals(propertyName))
    {
      String message = context.getTranslatedString("PROPERTY_EMPTY");
      int errorType = (errorLevel==0 ? VALIDATION_ERROR_PROPERTY_EMPTY : VALIDATION_WARNING_PROPERTY_EMPTY);
      ValidationException e = new ValidationException(errorType, message, node);
      e.setRelatedObject(this);
      throw e;
    }
    
    // Skip this check for databound nodes.
    if (!isDatabound(context, node))
    {
      // The expected type is taken from the node, not from the new value.
      boolean doesMatch = rir.propertyExists(context, className, propertyName, getPropertyType(context, node));
      if (!doesMatch)
      {
        String message = context.getTranslatedString("PROPERTY_NOT_FOUND");
        int errorType = (errorLevel==0 ? VALIDATION_ERROR_PROPERTY_NOT_FOUND : VALIDATION_WARNING_PROPERTY_NOT_FOUND);
        // The property name fills the first placeholder and the class name the second.
        ValidationException e = new ValidationException(errorType, FastMessageFormat.formatMessage(message, propertyName, className), node);
        e.setRelatedObject(this);
        throw e;
      }
    }
  }
}
