package oracle.bali.xml.share;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
  * This is a do-nothing action class mostly used as a holder for a parent group
  * of child actions.
  */
public class GroupingAction extends AbstractAction
{
  public GroupingAction(
  )
  {
    initFields();
  }
  
  /**
   * Add an action as a child of this group.
   */
  public void addChildAction(Action action)
  {
    // Children are kept in insertion order, and duplicates are allowed.
    _children.add(action);
  }
  
  /**
   * Return an iterator over the children actions of this group
   */
  public Iterator getChildIterator()
  {
    // The wrapper keeps callers from removing children through the iterator.
    return new UnmodifiableIterator(_children.iterator());
  }
  
  /**
   * Return the number of children
   */
  public int getChildCount()
  {
    return _children.size();
  }

  /**
   * Does nothing, because the group only holds its children.
   */
  public void actionPerformed(ActionEvent e)
  {
  }
  
  /**
   * Set the group identifier of the action, stored as a value of the action.
   */
  public static void setGroupIdentifier(Action action, 
                                        Object identifier)
  {
    // Stored as an ordinary Action value, so any Action can carry a group id, not only a
    // GroupingAction.
    action.putValue(_GROUP_KEY, identifier);
  }
  
  /**
   * Get the identifier associated with the action.
   */
  public static Object getGroupIdentifier(Action action)
  {
    return action.getValue(_GROUP_KEY);
  }
  
  private List _children;
  // The key under which the group identifier is stored as an Action value
  private static final String _GROUP_KEY = "GroupingAction group key";
  
  private void initFields()
  {
    _children = new ArrayList(3);
  }
}
