package oracle.bali.xml.validator;

import org.w3c.dom.Node;

import org.xml.sax.SAXParseException;

/**
 * A problem found by validation, with the node at fault and a code telling its kind. Code 11
 * (no grammar for a namespace) is shown as information.
 */
public class ValidationException extends SAXParseException
{
  public ValidationException(int type, String message, Node invalidNode)
  {
    // No system or public id, and line and column -1; the node, not a text position, locates the
    // problem.
    super(message, null, null, -1, -1);
    _type = type;
    _invalidNode = invalidNode;
  }

  /**
   * Returns the code of the kind of problem.
   */
  public int getType()
  {
    return _type;
  }

  /**
   * Returns the node at fault.
   */
  public Node getInvalidNode()
  {
    return _invalidNode;
  }

  /**
   * Sets the object that found the problem.
   */
  public void setRelatedObject(Object relatedObject)
  {
    _relatedObject = relatedObject;
  }

  private final int _type;
  private final Node _invalidNode;
  /**
   * Stays null unless setRelatedObject is called.
   */
  private Object _relatedObject;
}
