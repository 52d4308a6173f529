package oracle.bali.xml.model;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

//-----------------------------------------------------------------------------
/**
 * Event describing the objects added to and removed from a set.
 */
public class SetChangeEvent extends EventObject
{
  /**
   * Creates a new Selection event.
   *
   * @param source
   *   Source of where the selection was changed.
   * @param addedNodes
   *   Nodes added to the selection.
   * @param removedNodes
   *   Nodes removed from the selection.
   */
  public SetChangeEvent(
                        Object source,
                        Set    addedNodes,
                        Set    removedNodes
                        )
  {
    super(source);

    // The sets are kept by reference, not copied; later changes to them show through this event.
    _addedObjects = addedNodes;
    _removedObjects = removedNodes;
  }

  /**
   * @return
   *   unmodifiable view of the set of objects added to the set
   */
  public Set getAddedObjects()
  {
    if (_addedObjects == null)
    {
      // A null set stays null rather than becoming an empty view; the count methods treat null as
      // 0.
      return null;
    }

    // The view wraps the stored set, so listeners cannot change it through the event.
    return Collections.unmodifiableSet(_addedObjects);
  }

  /**
   * @return
   *   unmodifiable view of the set of objects removed from the set
   */
  public Set getRemovedObjects()
  {
    if (_removedObjects == null)
    {
      return null;
    }

    return Collections.unmodifiableSet(_removedObjects);
  }

  /**
   * @return
   *   size of the added objects collection
   */
  public int getAddedCount()
  {
    return (_addedObjects != null) ? _addedObjects.size() : 0;
  }

  /**
   * @return
   *   size of the removed objects collection
   */
  public int getRemovedCount()
  {
    return (_removedObjects != null) ? _removedObjects.size() : 0;
  }

  // Javadoc inherited
  public String toString()
  {
    String outString = super.toString();

    // Empty sides are left out of the text, so an event with no changes prints as the base form
    // only.
    if ((_addedObjects != null) && !_addedObjects.isEmpty())
    {
      outString += ("\nadded:" + _addedObjects);
    }
    if ((_removedObjects != null) && !_removedObjects.isEmpty())
    {
      outString += ("\nremoved:" + _removedObjects);
    }

    return outString;
  }

  private final Set _addedObjects;
  private final Set _removedObjects;
}
