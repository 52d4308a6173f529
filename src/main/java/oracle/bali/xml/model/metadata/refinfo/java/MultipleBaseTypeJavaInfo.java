package oracle.bali.xml.model.metadata.refinfo.java;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A metadata class which defines information for a node that references to a java 
 * class with multiple base types, i.e., an interface implemented by a base class.
 * <p>
 *
 */
public class MultipleBaseTypeJavaInfo extends SingleClassJavaInfo
{
  /**
   * Creates an instance whose base type is not set and errorLevel is set to IGNORE.  
   */
  public MultipleBaseTypeJavaInfo()
  {
    // Level 2 turns off both validate methods.
    this(null, 2);
  }
  
  /**
   * Creates an instance whose base type is set to <code>baseType</code> and error level is set to IGNORE. 
   */
  public MultipleBaseTypeJavaInfo(String[] baseTypes)
  {
    this(baseTypes, 2);
  }
  
  /**
   * Creates an instance whose base type is set to <code>baseType</code> and whose error level is 
   * set to one of the Error or Warning values.
   */
  public MultipleBaseTypeJavaInfo(String[] baseTypes, int errorLevel)
  {
    // The array is stored as given and not copied, so later changes by the caller show up here.
    _classTypes = baseTypes;
    _errorLevel = errorLevel;
  }
  
  /**
   * Gets the base types of this metadata instance; a class referenced
   * by this node must be derived from one of them.
   */
  public String[] getBaseTypes()
  {
    return _classTypes;
  }
  
  /**
   * Gets the error level of this metadata instance.
   */
  public int getErrorLevel()
  {
    return _errorLevel;
  }
  
  /**
   * Gets the fully qualified class name that is referenced by the given node
   */
  public String getFullyQualifiedClassName(Node node)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      // An attribute returns its value directly; an element returns its text node value.
      return node.getNodeValue();
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      return DomUtils.getTextNodeValue(node);
    }
    
    throw new IllegalArgumentException("MultipleBaseTypeJavaInfo is being used with something other than element or attribute");
  }
    
  
  /* (non-Javadoc)
   * @see oracle.bali.xml.model.metadata.refinfo.java.SingleClassJavaInfo#setFullyQualifiedClassName(org.w3c.dom.Node, java.lang.String, java.lang.String)
   */
  public void setFullyQualifiedClassName(Node node, String oldClsName, String newClsName)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      // An attribute is replaced wholesale, so oldClsName is ignored in that case.
      node.setNodeValue(newClsName);
      return;
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      NodeList children = node.getChildNodes();
      
      for (int i=0; i<children.getLength(); i++)
      {
        Node child = children.item(i);
        
        if (child.getNodeType() == Node.TEXT_NODE)
        {
          String value = child.getNodeValue();
          
          // Throws NullPointerException if oldClsName is null.
          if (value.indexOf(oldClsName) != -1)
          {
            // replace treats oldClsName and newClsName as literal text, and every occurrence
            // in the text is replaced.
            value = value.replace(oldClsName, newClsName);
            
            child.setNodeValue(value);
          }
        }
      }
      return;
    }
    
    throw new IllegalArgumentException("SimpleClassJavaInfo is being used with something other than element or attribute");
  }
  
  /**
   * Validates the given node without needing any other node for checking, inpllying
   * that the current node is as complete as it needs to be, for instance a databean class
   * attribute.
   */
  public void validate(XmlContext context,  //IN - the context in which the node validation occurs
                       Node node            //IN - the node representing the attribute or element
                       ) throws ValidationException
  {
    // The new-value validate method runs only at level 0, but this method also runs at the warning
    // level.
    if (getErrorLevel() == 2)
    {
      return;
    }
    
    String className = getFullyQualifiedClassName(node);
    String[] baseTypes = getBaseTypes();
    
    _validateClassName(context, node, className, baseTypes, getErrorLevel());
  }
  
  /* (non-Javadoc)
   * @see oracle.bali.xml.model.metadata.refinfo.java.SingleClassJavaInfo#canGoToDeclaration(oracle.bali.xml.model.XmlContext, org.w3c.dom.Node)
   */
  public boolean canGoToDeclaration(XmlContext context, Node node)
  {
    String className = getFullyQualifiedClassName(node);
    
    // Built-in types, including arrays of them, have no declaration to go to.
    if (isBuiltInType(className))
    {
      return false;
    }

    return context.getRefInfoResolver().classExists(context, className);
  } 
  
  /**
   * Validates the class name when attribute node has been changed to <newValue>.  The
   * node's associated metadata should be compared against the <newValue> not
   * the node.  The old value may be found by the caller of this method in order
   * to send it as a parameter to the model.
   */
  public void validate(XmlContext context,  // IN - the context in which the validation occurs
                       Node node,            // IN - the node representing the attribute or element to be validated
                       Object newValue        // IN - the new value of the node
                       ) throws ValidationException
  {
    // Only the error level validates edited values; at the warning level a new value is accepted
    // without checks.
    if (getErrorLevel() == 0)
    {
      _validateClassName(context, node, (String)newValue, getBaseTypes(), getErrorLevel());
    }
  }
  
  /*
   * Validates the class name against a list of base types
   * 
   * @see oracle.bali.xml.model.metadata.refinfo.java.JavaInfo
   */
  private void _validateClassName(XmlContext context, 
                                  Node node, 
                                  String fullyQualifiedClassName,       
                                  String[] baseTypes,           
                                  int errorLevel
                                  ) throws ValidationException
  {
    // With no base types the class is matched against a null base type through the two-argument
    // check.
    if (baseTypes == null || baseTypes.length == 0)
    {
      // No base types declared, so check with a null base type
      validateClassName(context, node, fullyQualifiedClassName, (String) null, errorLevel);
    }
    else
    {
      // Check the class exists first
      validateClassName(context, node, fullyQualifiedClassName, errorLevel);
      
      // Try all the base types
      StringBuffer baseTypesAppended = new StringBuffer();
        
      // The first base type that matches ends validation successfully; if the array holds
      // duplicates, the same check simply runs again.
      for (int i = 0; i < baseTypes.length; i++)
      {
        // Check if the class name match the base type
        boolean confirmedType = context.getRefInfoResolver().classMatchesType(context, fullyQualifiedClassName, baseTypes[i]);
        
        if (confirmedType)
        {
          // Success!
          return;
        }
        else
        {
          // No success yet. Add to the error message
          if (baseTypesAppended.length() > 0)
            baseTypesAppended.append(", ");
          baseTypesAppended.append(baseTypes[i]);
        }
      }
          
      // Failed to match this class again any of the base types. Create an error
      String message = context.getTranslatedString("MULTIPLE_BASE_CLASS_NO_MATCH");
      int errorType = (errorLevel==0 ? VALIDATION_ERROR_CLASS_NO_MATCH : VALIDATION_WARNING_CLASS_NO_MATCH);
      ValidationException e = new ValidationException(errorType, FastMessageFormat.formatMessage(message, fullyQualifiedClassName, baseTypesAppended.toString()), node);
      e.setRelatedObject(this);
      throw e;
    }
  }
  
  private String[] _classTypes;
  private int _errorLevel;
}
