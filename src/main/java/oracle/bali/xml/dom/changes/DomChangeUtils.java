package oracle.bali.xml.dom.changes;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Utility class for {@link DomChange}s.
 */
public class DomChangeUtils
{
  /**
   * @return true if all the edits in domUndoableEdits implement
   *         {@link DomChangesUndoableEdit}, and
   *         false otherwise
   */
  public static boolean canApplyChanges(List domUndoableEdits)
  {
    // A null list cannot be applied, while an empty list passes the loop and returns true.
    if (domUndoableEdits == null)
      return false;

    for (Iterator itor = domUndoableEdits.iterator(); itor.hasNext();)
    {
      Object next = itor.next();
      if (!(next instanceof DomChangesUndoableEdit))
        return false;
    }

    return true;
  }

  /**
   * Applies the changes represented by domUndoableEdits to the given document,
   * which doesn't have to have any relation to the document on which these
   * changes were first created.
   * <p>
   * Determining whether a set of changes can be applied at all is left up to
   * {@link #canApplyChanges}.
   * This method applies all changes to the given document in list order.
   * <p>
   * Note that if domUndoableEdits or document is null, or the list is
   * completely empty, this is accepted as a legal no-op.
   *
   * @param domUndoableEdits a list of {@link DomChangesUndoableEdit}s
   * @param doc the document to which these changes will be applied
   */
  public static void applyChanges(List domUndoableEdits, final Document doc)
  {
    // A null list, a null document or an empty list returns without doing anything, so callers
    // need not check first.
    if (domUndoableEdits == null || doc == null || domUndoableEdits.isEmpty())
      return;

    DomChangeHandler applier = new DomChangeApplier()
      {
        protected Document getDocument()
        {
          return doc;
        }
      };

    for (Iterator itor = domUndoableEdits.iterator(); itor.hasNext();)
    {
      // The cast assumes canApplyChanges was checked; any other element throws ClassCastException
      // part way through, after earlier edits were already applied.
      DomChangesUndoableEdit edit = (DomChangesUndoableEdit) itor.next();
      // Each edit processes its changes first to last, and the edits run in list order.
      edit.processChanges(applier);
    }
  }
}
