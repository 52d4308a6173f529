package oracle.bali.xml.model.metadata.refinfo.java;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * A metadata class that defines the rules for a node that contains a java class.
 * <p>
 */
public class SimpleClassJavaInfo extends SingleClassJavaInfo
{  
  /**
   * Creates an instance whose base type is not set and errorLevel is set to IGNORE.  
   */
  public SimpleClassJavaInfo()
  {
    // Level 2 turns off both validate methods.
    this(null, 2);
  }
  
  /**
   * Creates an instance whose base type is set to <code>baseType</code> and error level is set to IGNORE. 
   */
  public SimpleClassJavaInfo(String baseType)
  {
    this(baseType, 2);
  }
  
  /**
   * Creates an instance whose base type is set to <code>baseType</code> and whose error level is 
   * set to one of the Error or Warning values.
   */
  public SimpleClassJavaInfo(String baseType, int errorLevel)
  {
    _classType= baseType;
    _errorLevel = errorLevel;
  }

  /**
   * Gets the base type of this metadata instance, i.e., the class referenced
   * by this node class must be derived from the base type
   */
  public String getBaseType()
  {
    return _classType;
  }
  
  /**
   * Gets the error level of this metadata instance.
   */
  public int getErrorLevel()
  {
    return _errorLevel;
  }
  
  /**
   * Gets the fully qualified class name which is represented by this instance
   * of the metadata object and corresponds to the given input document node. 
   */
  public String getFullyQualifiedClassName(Node node)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      return node.getNodeValue();
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      return DomUtils.getTextNodeValue(node);
    }
    
    throw new IllegalArgumentException("SimpleClassJavaInfo is being used with something other than element or attribute");
  }
  
  /**
   * Sets the fully qualified class name, which is represented by this instance
   * of the metadata object and corresponds to the given input document node, to the specified value. 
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
            // replace treats oldClsName and newClsName as literal text, and every
            // occurrence in each text child is replaced.
            value = value.replace(oldClsName, newClsName);
            
            child.setNodeValue(value);
          }
        }
      }
      return;
    }
    
    // Nodes other than attributes and elements are rejected, the same way the getter rejects them.
    throw new IllegalArgumentException("SimpleClassJavaInfo is being used with something other than element or attribute");
  }
  
  
  /**
   * Validates the given node without needing any other node for checking, i.e.,
   * the current node is as complete as it needs to be (for instance the databean/exception
   * classes)
   */
  public void validate(XmlContext context,  // IN - the context in which the node validation occurs
                       Node node            // IN - the node representing the attribute or element to be validated 
                       ) throws ValidationException
  {
    // At the warning level the node is still validated here, while new values are not.
    if (getErrorLevel() == 2)
    {
      return;
    }
    
    String className = getFullyQualifiedClassName(node);
    validateClassName(context, node, className, getBaseType(), getErrorLevel());
  }
  
  /**
   * Determines whether the node is capable of going to the returned declaration of the class
   * that is referenced by this node. 
   */
  public boolean canGoToDeclaration(XmlContext context, Node node)
  {
    String className = getFullyQualifiedClassName(node);
    
    // Built-in types and arrays of them have no declaration to go to.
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
    // Only level 0 validates edited values; the warning level accepts them without checks.
    if (getErrorLevel() == 0)
    {
      validateClassName(context, node, (String)newValue, getBaseType(), getErrorLevel());
    }
  }

  private String _classType;
  private int _errorLevel;
}
