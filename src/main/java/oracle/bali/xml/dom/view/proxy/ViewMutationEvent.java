/*
 * Holds the fields of a mutation event as plain state. initEvent sets the type, bubbling and
 * cancelable flags, and initMutationEvent calls it first and then stores the related node, both
 * values, the attribute name and the change kind. Nothing is checked, so each getter returns what
 * the last init call stored, or the Java default before any init.
 */
package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * The mutation event made by the view document's createEvent.  It has no
 * default action and is not passed to listeners, so it has no target.
 */
class ViewMutationEvent extends ViewEvent implements MutationEvent
{
  /**
   * The default action is always reported as not prevented; preventDefault leaves no flag that
   * could change this.
   */
  public boolean __doDefault()
  {
    return true;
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
    // Reusing initEvent means both init calls set the type and flags the same way.
    initEvent(typeArg, canBubbleArg, cancelableArg);
    _relatedNode = relatedNodeArg;
    _prevValue = prevValueArg;
    _newValue = newValueArg;
    _attrName = attrNameArg;
    _attrChange = attrChangeArg;
  }

  public void initEvent(String eventTypeArg,
                        boolean canBubbleArg,
                        boolean cancelableArg)
  {
    _type = eventTypeArg;
    _bubbles = canBubbleArg;
    _cancelable = cancelableArg;
  }

  public Node getRelatedNode()
  {
    return _relatedNode;
  }

  public String getPrevValue()
  {
    return _prevValue;
  }

  public String getNewValue()
  {
    return _newValue;
  }

  public String getAttrName()
  {
    return _attrName;
  }

  public short getAttrChange()
  {
    return _attrChange;
  }

  public String getType()
  {
    return _type;
  }

  public EventTarget getTarget()
  {
    return null;
  }

  public EventTarget getCurrentTarget()
  {
    return null;
  }

  /**
   * Every event reports the at-target phase, whatever has been stored.
   */
  public short getEventPhase()
  {
    return AT_TARGET;
  }

  public boolean getBubbles()
  {
    return _bubbles;
  }

  public boolean getCancelable()
  {
    return _cancelable;
  }

  public long getTimeStamp()
  {
    return 0;
  }

  public void stopPropagation()
  {
  }

  public void preventDefault()
  {
  }

  private String _type;
  private boolean _bubbles;
  private boolean _cancelable;
  private Node _relatedNode;
  private String _prevValue;
  private String _newValue;
  private String _attrName;
  private short _attrChange;
}
