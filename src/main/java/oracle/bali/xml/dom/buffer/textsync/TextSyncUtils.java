package oracle.bali.xml.dom.buffer.textsync;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.BufferDomModel;
import oracle.bali.xml.dom.buffer.locator.EntityRefLocator;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Node;

public class TextSyncUtils
{
  /**
   * Moves the locators in the list that start at or after offset by delta
   * characters, to reflect an addition to the buffer to which the locator
   * list applies.
   */
  public static void adjustLocatorsForAddition(
    final List locators,
    final int offset,
    final int delta )
  {
    Iterator itor = locators.iterator();
    while (itor.hasNext())
    {
      SimpleLocator loc = (SimpleLocator) itor.next();
      // The test uses the start offset only, so a locator that begins before the offset is not
      // moved even when its end lies past it.
      if (loc.getStartOffset() >= offset)
      {
        loc.move(delta);
      }
    }
  }

  /**
   * Updates a list of whitespace SimpleLocators for the removal of a range
   * of text: locators entirely inside the range are removed, and locators
   * after the range are shifted back.  Returns false if a locator only
   * partially overlaps the removed range.
   * <p>
   * Note: this algorithm requires the SimpleLocators in wsList to be
   * sorted by increasing character offset.
   */
  public static boolean updateWhitespaceLocatorsForRemoval(
    final List wsList,
    final int start,
    final int bufferRemovalLength )
  {
    // With nothing removed no locator can change; returning early also skips the pass over the
    // list.
    if (bufferRemovalLength == 0)
      return true;

    final int end = start + bufferRemovalLength;
    Iterator wsItor = wsList.iterator();
    while (wsItor.hasNext())
    {
      final SimpleLocator loc = (SimpleLocator) wsItor.next();
      final int locStart = loc.getStartOffset();
      final int locEnd = loc.getEndOffset();
      // This locator ends at or before the removal start, so it is left as it is.
      if (locEnd <= start)
        continue;

      // A locator that begins exactly at the end of the removed range counts as after it. Example:
      // with start 10 and length 5, a locator spanning 15 to 20 becomes 10 to 15.
      if (locStart >= end)
      {
        // locator lies after the removed range, shift it back
        loc.setStartOffset(locStart - bufferRemovalLength);
        loc.setEndOffset(locEnd - bufferRemovalLength);
      }
      else
      {
        // On partial overlap the method returns at once, and locators earlier in the list have
        // already been shifted or removed, so the list is left half-updated.
        if ((start > locStart) || (end < locEnd))
          return false; // doesn't remove all of this whitespace
        wsItor.remove(); // completely removes this whitespace
      }
    }
    return true;
  }

  /**
   * Splits the locators in the list at each of the given offsets, inserting
   * the new locators into the list.  Returns false if an offset falls inside
   * an EntityRefLocator, which can not be split.
   * <p>
   * Note: this algorithm requires locators to be sorted and not overlap
   * each-other, and each element of offsets to be less than all subsequent
   * elements of offsets.
   */
  public static boolean splitLocatorList( final List locators,
                                          final int[] offsets)
  {
    final ListIterator itor = locators.listIterator();
    final int totalOffsets = offsets.length;
    int nextOffsetToConsider = 0;
    while (itor.hasNext())
    {
      SimpleLocator loc = (SimpleLocator) itor.next();
      loc.getStartOffset();
      loc.getEndOffset();
      final boolean isEntity = (loc instanceof EntityRefLocator);
      // The loop resumes from the first offset not yet used. After a split, loc becomes the second
      // half, so later offsets in the same original locator split it again.
      for (int i = nextOffsetToConsider; i < totalOffsets; i++)
      {
        final int curOffset = offsets[i];
        if (loc.containsNotAtStart(curOffset))
        {
          if (isEntity)
          {
            return false; // problem! can't split an entity ref
          }
          else
          {
            nextOffsetToConsider = i + 1;
            // The copy keeps the locator's type. The first half is cut at the offset and the copy
            // starts there, so both halves share that offset as a boundary.
            SimpleLocator secondLoc = (SimpleLocator) loc.getCopy();
            loc.setEndOffset(curOffset);
            secondLoc.setStartOffset(curOffset);
            
            // The ListIterator adds the new half after the current element, so the outer loop goes
            // on to the next original locator and does not visit the added half again.
            itor.add(secondLoc);
            loc = secondLoc;
          }
        }
      }
    }
    return true;
  }

  /**
   * Loop through a sorted list of SimpleLocators, coalescing
   * locators that are adjacent to each other into a single locator.
   */
  public static void minimizeNumberOfLocators(final List locators)
  {
    Iterator itor = locators.iterator();
    SimpleLocator possibleMerge = null;
    while (itor.hasNext())
    {
      final SimpleLocator loc = (SimpleLocator) itor.next();
      final boolean isEntity = (loc instanceof EntityRefLocator);
      // Entity reference locators are never merged, and they also break any merge chain across
      // them.
      if (isEntity)
      {
        possibleMerge = null;
        continue;
      }

      // Locators merge only when one ends exactly where the next begins; a gap or an overlap
      // starts a new merge candidate.
      if ((possibleMerge != null) && (possibleMerge.getEndOffset() == loc.getStartOffset()))
      {
        // The later locator is removed and the earlier one is widened to cover it, so
        // possibleMerge may keep absorbing further neighbours.
        itor.remove();
        possibleMerge.setEndOffset(loc.getEndOffset());
      }
      else
      {
        possibleMerge = loc;
      }
    }
  }


  public static void debugRootLocator(
    BufferDomModel model,
      Logger logger)
  {
    // The guard keeps the document and locator lookup off the normal path unless FINEST logging is
    // enabled.
    if (logger.isLoggable(Level.FINEST))
    {
      Node root = model.getDocument().getDocumentElement();
      String locText;
      if (root == null)
      {
        locText = "null";
      }
      else
      {
        locText = String.valueOf(model.getLocator(root));
      }
      logger.log(Level.FINEST, "Root node {0} has locator {1}",
        new Object[]{root, locText});
    }
  }

  /**
   * Returns a Node for ref, throwing an IllegalStateException if none
   * is found.  Should only be called in situations where the node should
   * always be present.
   */
  public static Node getNode(DomModel model, NodeRef ref)
  {
    // A missing node is reported as an IllegalStateException, so callers never need to check for
    // null.
    Node ret = ref.getCorrespondingNode(model.getDocument());
    if (ret == null)
    {
      throw new IllegalStateException("null node for ref " + ref);
    }
    return ret;
  }

  // not meant to be instantiated
  private TextSyncUtils() {}
}
