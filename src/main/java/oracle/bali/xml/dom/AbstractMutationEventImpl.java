/*
 * Base for DOM mutation events whose target is fixed when the event is built and whose type comes
 * from the subclass's getType. The constructor stamps the creation time, rejects a null target and
 * keeps it as the EventTarget; getTarget and getCurrentTarget both return it. The event always
 * reports the bubbling phase, bubbles and cannot be cancelled, and stopPropagation and
 * preventDefault do nothing. The MutationEvent detail getters return null or 0, and both init
 * methods throw IllegalStateException, so nothing changes after construction.
 */
package oracle.bali.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * A mutation event sent out when the DOM tree changes in some way.
 */
public abstract class AbstractMutationEventImpl implements MutationEvent
{
  protected AbstractMutationEventImpl(Node target)
  {
    initFields();

    if (target == null)
      throw new IllegalArgumentException("No event target provided");

    // A node that does not also implement EventTarget fails here with ClassCastException.
    _target = (EventTarget) target;
  }

  public abstract String getType();

  public EventTarget getTarget()
  {
    return _target;
  }

  /**
   * Returns the node this event was sent to.
   */
  public EventTarget getCurrentTarget()
  {
    // This reports the target itself, so the event is seen as handled at the node it was sent to.
    return getTarget();
  }

  public short getEventPhase()
  {
    return Event.BUBBLING_PHASE;
  }

  public boolean getBubbles()
  {
    return true;
  }

  public boolean getCancelable()
  {
    return false;
  }

  public long getTimeStamp()
  {
    return _timeStamp;
  }

  public void stopPropagation()
  {
  }

  public void preventDefault()
  {
  }

  //
  //  MutationEvent
  //

  public Node getRelatedNode()
  {
    return null;
  }

  public String getPrevValue()
  {
    return null;
  }

  public String getNewValue()
  {
    return null;
  }

  public String getAttrName()
  {
    return null;
  }

  public short getAttrChange()
  {
    // Zero matches none of the MutationEvent attrChange constants, which start at 1.
    return 0;
  }

  public void initMutationEvent(String typeArg,
                                boolean canBubbleArg,
                                boolean cancelableArg,
                                Node relatedNodeArg,
                                String prevValueArg,
                                String newValueArg,
                                String attrNameArg,
                                short attrChangeArg)
  {
    throw new IllegalStateException("Don't be messing with my event");
  }

  public void initEvent(String eventTypeArg,
                        boolean canBubbleArg,
                        boolean cancelableArg)
  {
    throw new IllegalStateException("Don't be messing with my event");
  }

  //
  //  Private stuff
  //

  private void initFields()
  {
    _timeStamp = System.currentTimeMillis();
  }

  private long _timeStamp;
  private final EventTarget _target;
}
