package oracle.bali.xml.model.metadata.refinfo.java;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

/** 
 * A metadata class that defines the rules for a node that contains a list.
 * Each item in the list is a class name that is the basis for 
 * comparison.
 * <p>
 */
public abstract class MultipleClassJavaInfo extends JavaInfo
{ 
  /**
   * Gets the class names from the given node value by splitting it.
   */
  protected abstract String[] getFullyQualifiedClassNames(String value);

  /**
   * Sets the fully qualified class name value in the attribute node value based
   * on its given value and the order of the names in the list per the getFullyQualifiedClassNames(Node).
   */
  public abstract void setFullyQualifiedClassName(Node node, String oldName, String newName);  
  
  /*
   * Creates an instance with a null base type and a default error level
   * of IGNORE.
   */
  public MultipleClassJavaInfo()
  {
    // Level 2 turns off validation of the node itself and of new values.
    this(null, 2);
  }
  
  /**
   * Creates an instance with the given base type and an error level of IGNORE.
   */
  public MultipleClassJavaInfo(String baseType)
  {
    this(baseType, 2);
  }
  
  /**
   * Creates an instance with the given base type and error level
   */
  public MultipleClassJavaInfo(String baseType, int errorLevel)
  {
    _classType= baseType;
    _errorLevel = errorLevel;
  }
  
  /**
   * Gets the base type of this metadata instance, i.e., all classes in a list
   * must be derived from the base type
   */
  public String getBaseType()
  {
    return _classType;
  }
  
  /**
   * Gets the error level of this metadata instance
   */
  public int getErrorLevel()
  {
    return _errorLevel;
  }
  
  /**
   * Determines whether this given node is capable of going to a declaration
   * of what is being referenced.
   */
  public boolean canGoToDeclaration(XmlContext context, Node node)
  {
    // Always false, because a list value gives no single class to navigate to.
    return false; //since a list of possibilities is returned, it is not possible
    // to predict where little clicken point is.
  }
  
  /**
   * Validates the class names when attribute node has been changed to <newValue>.  The
   * node's associated metadata should be compared against the <newValue> not
   * the node.  The old value may be found by the caller of this method in order
   * to send it as a parameter to the model.
   */
  public void validate(XmlContext context,  // IN - the context in which the validation occurs
                       Node node,            // IN - the node representing the attribute or element to be validated
                       Object newValue        // IN - the new value of the node
                       ) throws ValidationException
  {
    // New values are validated only at level 0, and a null new value makes
    // getFullyQualifiedClassNames receive null.
    if (getErrorLevel() == 0)
    {
      _validateNames(context, node, getFullyQualifiedClassNames((String)newValue), getBaseType());
    }
  }
  
  /**
   * Validates the given node without needing any other node for checking, inplying
   * that the current node is as complete as it needs to be, for instance a databean class
   * attribute.
   */
  public void validate(XmlContext context,  //IN - the context in which the node validation occurs
                       Node node            //IN - the node representing the attribute or element
                       ) throws ValidationException
  {
    if (getErrorLevel() == 2)
    {
      return;
    }
    
    String text = _getNodeValue(node);

    // A node that is neither an attribute nor an element is skipped without reporting an empty
    // list.
    if (text == null)
    {
      return;
    }
    
    String[] names = getFullyQualifiedClassNames(text);
    _validateNames(context, node, names, getBaseType());
  }
   
  /**
   * Gets the fully qualified java class names from the node by first getting the value 
   * and then doing the logic to split.  Returns null if this metadata instance is not
   * compatible with nodes of that kind.
   */
  public final String[] getFullyQualifiedClassNames(Node node)
  {
    String text = _getNodeValue(node);
  
    if (text == null)
    {
      return null;
    }
    
    return getFullyQualifiedClassNames(text);
  }
    
  /**
   * Validates the given value
   */
  private void _validateNames(XmlContext context,
                              Node node,
                              String[] names,
                              String baseType
                              ) throws ValidationException
  {
    // Both a null result and an empty split are reported as an empty class list.
    if (names == null || names.length == 0)
    {
      String message = context.getTranslatedString("MULTIPLE_CLASS_EMPTY");
      int errorType = (getErrorLevel()==0 ? VALIDATION_ERROR_CLASS_EMPTY : VALIDATION_WARNING_CLASS_EMPTY);
      ValidationException e = new ValidationException(errorType, message, node);
      e.setRelatedObject(this);
      throw e;
    }
    
    // Validate all the class names individually, can be delegated to JavaInfo class
    for (int i = 0; i < names.length; i++)
    {
      // Validation stops at the first failing name, so only one problem per list is reported.
      validateClassName(context, node, names[i], baseType, getErrorLevel());
    }
  }
  
  /**
   * Obtains the text value of the given node whether it is an attribute or an element.
   * Returns null if the node is not an attribute or an element.
   */
  private String _getNodeValue(Node node)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      return node.getNodeValue();
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {      
      return DomUtils.getTextNodeValue(node);
    }
    else
    {
      // This null result makes both callers skip the node instead of throwing, unlike the
      // single-class getters.
      return null;
    }
  }
  
  private String _classType;
  private int _errorLevel;
}
