package oracle.bali.xml.model.metadata.refinfo.java;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.metadata.refinfo.RefInfo;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

/**
 * Metadata for anything related to a Java class, method or property. This class
 * is used as the extended metadata on any DOM node that references a Java
 * element, for example, a JavaBean, or a beans:property attribute value.
 * <p>
 *
 */
public abstract class JavaInfo extends RefInfo
{
  // these error codes relate specifically to non-existant java class/method/property errors
  public static final int VALIDATION_ERROR_CLASS_EMPTY = 130;
  /**
   * Each error code is paired with a warning code one higher, and the validators choose between
   * them from the error level: 0 gives the error code and any other level gives the warning code.
   */
  public static final int VALIDATION_WARNING_CLASS_EMPTY = 131;
  public static final int VALIDATION_ERROR_CLASS_NOT_FOUND = 132;
  public static final int VALIDATION_WARNING_CLASS_NOT_FOUND =  133;
  public static final int VALIDATION_ERROR_CLASS_NO_MATCH = 134;
  public static final int VALIDATION_WARNING_CLASS_NO_MATCH = 135;
  public static final int VALIDATION_ERROR_METHOD_EMPTY = 136;
  public static final int VALIDATION_WARNING_METHOD_EMPTY = 137;
  public static final int VALIDATION_ERROR_METHOD_NOT_FOUND = 138;
  public static final int VALIDATION_WARNING_METHOD_NOT_FOUND = 139;
  public static final int VALIDATION_ERROR_PROPERTY_EMPTY = 140;
  public static final int VALIDATION_WARNING_PROPERTY_EMPTY = 141;
  public static final int VALIDATION_ERROR_PROPERTY_NOT_FOUND = 142;
  public static final int VALIDATION_WARNING_PROPERTY_NOT_FOUND = 143;
  
  /**
   * Hands the navigation to the context's resolver and passes this metadata so it can tell what
   * kind of reference the node holds.
   */
  public void goToDeclaration(XmlContext context, // IN - the context in which the navigation occurs
                              Node node           // IN - the node representing the clicked token
                              )
  {
    context.getRefInfoResolver().goToDeclaration(context, node, this);
  }
  
  /**
   * Answers whether the given class represented by a String is defining
   * an array, for instance "javax.sql.DataSource[]" 
   */
  protected boolean isArray(String clsName)
  {
    // Only a trailing "[]" counts, so "int[]" is an array but "int[][]" is stripped just once by
    // the array helper.
    return clsName != null && clsName.endsWith(_ARRAY_IDENTIFIER);
  }
  
  /**
   * Answers whether the given class represented by a String is defining one
   * of the built-in type, e.g., int, float, double, etc.
   */
  protected boolean isBuiltInType(String clsName)
  {
    // If there's array defined, strip it out
    if (isArray(clsName))
    {
      // Removes one "[]" so that "int[]" is treated as the built-in type "int"; a name such as
      // "int[][]" becomes "int[]" and is not treated as built-in.
      clsName = _getArrayType(clsName);
    }
    
    // The names are compared exactly and are case sensitive, so "Integer" or " int" is not
    // built-in, and a null name returns false.
    return ("int".equals(clsName)
            || "float".equals(clsName)
            || "double".equals(clsName)
            || "byte".equals(clsName)
            || "boolean".equals(clsName)
            || "short".equals(clsName)
            || "long".equals(clsName)
            || "char".equals(clsName));
  }
  
  /**
   * Validates whether the java class exists at all through the values
   * <code>VALIDATION_ERROR_CLASS_NOT_FOUND</code> and <code>VALIDATION_WARNING_CLASS_NOT_FOUND</code> and 
   * for an empty class through the values <code>VALIDATION_ERROR_CLASS_EMPTY</code> and <code>VALIDATION_WARNING_CLASS_EMPTY</code>.
   */
  protected void validateClassName(XmlContext context,      // IN - the context in which the validation occurs
                                   Node node,               // IN - the node representing the attribute or element to be validated
                                   String fullyQualifiedClassName, // IN - the fully qualified class name that is referenced by this node
                                   int errorLevel           // IN - one of ERROR, WARNING
                                   )
    throws ValidationException
  {
    // A null name and an empty name are treated the same way, and this check runs even for
    // databound nodes.
    if (fullyQualifiedClassName == null || "".equals(fullyQualifiedClassName))
    {
      String message = context.getTranslatedString("CLASS_EMPTY");
      // Level 0 means error and any other value means warning; callers return early for level 2
      // before they get here.
      int errorType = (errorLevel==0 ? VALIDATION_ERROR_CLASS_EMPTY : VALIDATION_WARNING_CLASS_EMPTY);
      ValidationException e = new ValidationException(errorType, message, node);
      e.setRelatedObject(this);
      throw e;
    }
    
    // Skip this check for databound nodes.
    if (!isDatabound(context, node))
    {
      // Existence is checked only for nodes that are not databound, so a databound node passes as
      // long as its name is not empty.
      boolean canFindClass = context.getRefInfoResolver().classExists(context, fullyQualifiedClassName);
      if (!canFindClass)
      {
        String message = context.getTranslatedString("CLASS_NOT_FOUND");
        int errorType = (errorLevel==0 ? VALIDATION_ERROR_CLASS_NOT_FOUND : VALIDATION_WARNING_CLASS_NOT_FOUND);
        // The class name fills the first placeholder in the translated message.
        ValidationException e = new ValidationException(errorType, FastMessageFormat.formatMessage(message, fullyQualifiedClassName), node);
        e.setRelatedObject(this);
        throw e;
      }
    }
  }
  
  /**
   * Validates whether the java class found through the <code>validateClassName(Node, String, int)</code>
   * method checks matches the base type given through the values <code>VALIDATION_ERROR_CLASS_NO_MATCH</code> and <code>VALIDATION_WARNING_CLASS_NO_MATCH</code>.
   */
  protected void validateClassName(XmlContext context,    // IN - the context in which the validation occurs
                                   Node node,             // IN - the node representing the attribute or element to be validated
                                   String fullyQualifiedClassName,       // IN - the fully qualified class name that is referenced by this node
                                   String baseType,           // IN - fully qualified base type name
                                   int errorLevel             // IN - one of ERROR, WARNING
                                   )
    throws ValidationException
  {
    // First validate that the class exists at all
    validateClassName(context, node, fullyQualifiedClassName, errorLevel);
    
    // Skip this check for databound nodes.
    if (!isDatabound(context, node))
    {
      // Runs only after the existence check has passed, because the overload it calls throws first
      // for an empty or missing class.
      boolean confirmedType = context.getRefInfoResolver().classMatchesType(context, fullyQualifiedClassName, baseType);
      if (!confirmedType)
      {
        String message = context.getTranslatedString("CLASS_NO_MATCH");
        int errorType = (errorLevel==0 ? VALIDATION_ERROR_CLASS_NO_MATCH : VALIDATION_WARNING_CLASS_NO_MATCH);
        ValidationException e = new ValidationException(errorType, FastMessageFormat.formatMessage(message, fullyQualifiedClassName, baseType), node);
        e.setRelatedObject(this);
        throw e;
      }
    }
  }
  
  /**
   * If the class name is an array, strips the array identifier from it
   */
  private String _getArrayType(String fullyQualifiedClassName)
  {
    if (fullyQualifiedClassName != null && fullyQualifiedClassName.endsWith(_ARRAY_IDENTIFIER))
    {
      // For example "javax.sql.DataSource[]" becomes "javax.sql.DataSource"; only the last "[]" is
      // removed.
      fullyQualifiedClassName = fullyQualifiedClassName.substring(0, fullyQualifiedClassName.length() - _ARRAY_IDENTIFIER.length());
    }
    
    return fullyQualifiedClassName;
  }

  private static final String _ARRAY_IDENTIFIER = "[]";
}
