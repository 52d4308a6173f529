package oracle.bali.xml.dom.changes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.share.ReverseListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Tokens used by undo edits to represent a change which applies to the dom.
 * Each subclass of change <em>must</em> be processed as described in
 * {@link DomChangeHandler}.
 *
 * A dom change is responsible for containing all the information necessary to
 *
 * <ul>
 *   <li>undo itself
 *   <li>possibly (but not necessarily) be merged with another previous change
 *   <li>redo its opposite (undo)
 *   <li>interact with a document as described in the opposite change.
 *       Note that, generally speaking, changes shouldn't interact with local
 *       dom state, but rather should interact only with the document on which
 *       they're applied. This allows them to undo or redo changes on
 *       documents which aren't the owner document.
 * </ul>
 *
 * A DomChange is generally applied to the DOM by calling methods on a handler
 * such as DomUtils, and not modifying the Dom directly.
 * An exception to this rule is methods on nodes, such as setNodeValue() on Text
 * nodes.
 */
public abstract class DomChange
{
  /**
   * Index for a call to {@link #deliverRelatedChanges} in an environment in
   * which the related changes will be processed before undoing this change.
   */
  public static final int PRE_UNDO_INDEX  = 0;

  /**
   * Index for a call to {@link #deliverRelatedChanges} in an environment in
   * which the related changes will be processed after undoing this change.
   */
  public static final int POST_UNDO_INDEX = 1;

  /**
   * Index for a call to {@link #deliverRelatedChanges} in an environment in
   * which the related changes will be processed before redoing this change.
   */
  public static final int PRE_REDO_INDEX  = 2;

  /**
   * Index for a call to {@link #deliverRelatedChanges} in an environment in
   * which the related changes will be processed after redoing this change.
   */
  public static final int POST_REDO_INDEX = 3;

  /**
   * Undo delivers related changes in reverse list order and redo in forward order, so callbacks
   * unwind in the reverse of the order they ran.
   */
  private static Iterator _getIterator(List list,
                                       boolean forwardOrder)
  {
    if (forwardOrder)
      return list.iterator();

    return new ReverseListIterator(list);
  }

  /**
   * @param model the model in which the affected document holds these changes
   * @param preOrPost either PRE_UNDO_INDEX, POST_UNDO_INDEX, PRE_REDO_INDEX,
   *        or POST_REDO_INDEX indicating which processing
   *        environment in which this change is being delivered.
   *        Note that if preOrPost is PRE_REDO_INDEX, the related changes will
   *        be processed <em>forwards</em> against the given model, and if
   *        preOrPost is PRE_UNDO_INDEX, they will be processed <em>backwards</em>.
   *        The same thing is true of POST_REDO_INDEX and POST_UNDO_INDEX
   *        respectively.
   * @see #deliverRelatedChanges(List, DomChange, DomModel, int)
   */
  public final void deliverRelatedChanges(DomModel model,
                                          int preOrPost)
  {
    deliverRelatedChanges(_getRelatedChangesNonNull(),
                          this,
                          model,
                          preOrPost);
  }

  /**
   * Gives related changes a chance to pre and post undo or redo the model in
   * most places within processing of this change. The following actions will be
   * called on each related change for the following indices:
   *
   * <ul>
   *   <li>{@link #PRE_UNDO_INDEX}: {@link RelatedChange#preUndo}
   *   <li>{@link #POST_UNDO_INDEX}: {@link RelatedChange#postUndo}
   *   <li>{@link #PRE_REDO_INDEX}: {@link RelatedChange#preRedo}
   *   <li>{@link #POST_REDO_INDEX}: {@link RelatedChange#postRedo}
   * </ul>
   *
   * Note that if the preOrPost is PRE_REDO_INDEX or POST_REDO_INDEX, related
   * changes should be processed in <em>forward</em> list order. If preOrPost is
   * PRE_UNDO_INDEX, or POST_UNDO_INDEX though, changes should be processed in
   * <em>reverse</em> list order.
   * @param futureChanges relatedChanges which might undo/redo in the model
   * @param undoOrRedoChange this change, being undone or redone in the model
   * @param model the dom model in which changes are taking place
   * @param preOrPost an index representing whether we are preundoing, postundoing,
   *        preredoing, or postredoing with respect to futureChanges and this
   *        change. Valid values are {@link #PRE_UNDO_INDEX},
   *        {@link #POST_UNDO_INDEX}, {@link #PRE_REDO_INDEX},
   *        {@link #POST_REDO_INDEX}.
   *
   * @see #PRE_UNDO_INDEX
   * @see #POST_UNDO_INDEX
   * @see #PRE_REDO_INDEX
   * @see #POST_REDO_INDEX
   * @see #deliverRelatedChanges(DomModel, int)
   */
  public static void deliverRelatedChanges(List futureChanges,
                                           DomChange undoOrRedoChange,
                                           DomModel model,
                                           int preOrPost)
  {
    // Only the two redo indices run forward; both undo indices, and any unknown value, run in
    // reverse.
    boolean forward = (preOrPost == PRE_REDO_INDEX ||
                       preOrPost == POST_REDO_INDEX);
    Iterator related = _getIterator(futureChanges,
                                    forward);

    for (; related.hasNext();)
    {
      RelatedChange currRelatedChange = (RelatedChange) related.next();

      // I wouldn't think this would happen, but...
      if (currRelatedChange == null)
        continue;

      // An index outside the four constants matches no case, so the list is walked but no callback
      // runs.
      switch (preOrPost)
      {
        case PRE_UNDO_INDEX:
          currRelatedChange.preUndo(model, undoOrRedoChange); break;
        case POST_UNDO_INDEX:
          currRelatedChange.postUndo(model, undoOrRedoChange); break;
        case PRE_REDO_INDEX:
          currRelatedChange.preRedo(model, undoOrRedoChange); break;
        case POST_REDO_INDEX:
          currRelatedChange.postRedo(model, undoOrRedoChange); break;
      }
    }
  }

  /**
   * Adds an related change to this change, which will receive notice while
   * the model is undone or redone.
   * @param change a related change
   */
  public final void addRelatedChange(RelatedChange change)
  {
    // This goes through the list overload, so the list of related changes is created on the first
    // add.
    addRelatedChanges(Collections.singletonList(change));
  }

  /**
   * Same as calling addRelatedChange on several related changes.
   * @param changes a list of RelatedChange instances
   */
  public final void addRelatedChanges(List changes)
  {
    // The list is created lazily; until then _getRelatedChangesNonNull stands in an empty list.
    if (_relatedChanges == null)
      _relatedChanges = new ArrayList();

    _relatedChanges.addAll(changes);
  }

  /**
   * Adds all related changes from another change to the current change.
   * One use case for this is <b>when the opposite change is created in response
   * to some other action</b>.
   * @param copyFrom the change to copy related changes from.
   */
  public final void addRelatedChanges(DomChange copyFrom)
  {
    // Copying from a change with no related changes adds nothing but still creates this change's
    // empty list.
    addRelatedChanges(copyFrom._getRelatedChangesNonNull());
  }

  /**
   * Process this change through a handler, most likely a handler that applies
   * changes to a
   * {@link org.w3c.dom.Document org.w3c.dom.Document}.
   * See {@link DomChangeHandler} for more details on what functionality you
   * should expect.
   * @param handler the handler to which this change will be delivered
   */
  public abstract void process(DomChangeHandler handler);

  /**
   * Returns the change which undoes this change.
   * @return the change which undoes this change.
   */
  public abstract DomChange getOppositeChange();

  /**
   * Returns the attribute or element to which this change applies.
   *
   * @return a reference to the node affected by this change
   */
  public abstract NodeRef getNodeRef();

  /**
   * Returns true if this change can be merged with the given future change for
   * subsequent undo/redo purposes. By default this method returns false.
   * @param bigger a change which was made after this change
   * @return whether change is allowed to be merged
   */
  public boolean canMergeWith(DomChange bigger)
  {
    // With this default a change never merges, so DomChangesUndoableEdit.addEdit refuses to
    // collapse edits ending in such a change.
    return false;
  }

  /**
   * Returns a human-readable representation of this change: the unqualified
   * class name followed by the node ref.
   *
   * @return a description of the change.
   */
  public String toString()
  {
    String fullName = getClass().getName();
    int lastDot = fullName.lastIndexOf('.');

    // For example, "oracle.bali.xml.dom.changes.NodeValueChange" becomes "NodeValueChange"; a
    // class in the default package has no dot and keeps its full name.
    String shortName = (lastDot == -1 ? fullName : fullName.substring(lastDot + 1));

    return shortName + ": " + getNodeRef();
  }

  /**
   * Deep-copies the node into the scratch document.
   */
  protected static Node cloneNode(Node node)
  {
    Document scratchDocument = DomUtils.getScratchDocument();
    // importNode with deep set to true copies the whole subtree into the scratch document and
    // leaves the source node unchanged.
    return scratchDocument.importNode(node, true);
  }

  protected final boolean sameNodeRef(DomChange other)
  {
    // Equality of refs decides whether two changes touch the same node; merges in the subclasses
    // depend on it.
    return getNodeRef().equals(other.getNodeRef());
  }

  private List _getRelatedChangesNonNull()
  {
    List relatedChanges = (_relatedChanges != null ? _relatedChanges
                           : Collections.EMPTY_LIST);
    return relatedChanges;
  }

  // fields initialized in the constructor
  private List _relatedChanges;

  private void initFields()
  {
    _relatedChanges = null;
  }

  public DomChange()
  {
    initFields();
  }
}
