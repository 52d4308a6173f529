package oracle.bali.xml.dom;

import org.w3c.dom.Node;

//-----------------------------------------------------------------------------
/**
 * A mutation event sent out when any part of the DOM tree has been changed.
 * The Node passed to listeners is the topmost node of the changed portion of
 * the DOM tree.
 */
public class DomSubtreeModifiedEvent extends AbstractMutationEventImpl
{
  public DomSubtreeModifiedEvent(Node modifiedRoot)
  {
    // A null root is rejected by the superclass constructor.
    super(modifiedRoot);
  }

  public String getType()
  {
    // This is the DOM mutation event type name that listeners register for.
    return "DOMSubtreeModified";
  }
}
