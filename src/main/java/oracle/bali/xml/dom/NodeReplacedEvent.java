package oracle.bali.xml.dom;

import org.w3c.dom.Node;

/** An event indicating that one Node has been replaced with another
 */
public class NodeReplacedEvent extends AbstractMutationEventImpl
{
  /**
   * The new node is the event target, and the replaced node is exposed through getRelatedNode.
   */
  public NodeReplacedEvent(Node newNode, Node oldNode)
  {
    super(newNode);
    _oldNode = oldNode;
  }
  
  /** Returns the type of this event, which is DOCUMENT_REPLACED_EVENT_TYPE;
   */
  public String getType()
  {
    return DOCUMENT_REPLACED_EVENT_TYPE;
  }
  
  /** Returns the node that was originally in the document
   */
  public Node getRelatedNode()
  {
    return _oldNode;
  }
  
  /** The type of event to check for to determine if a DOM node replacement event has occurred.
   */
  public static final String DOCUMENT_REPLACED_EVENT_TYPE =
                                    "DOMNodeReplacedEvent";

  private final Node _oldNode;
}
