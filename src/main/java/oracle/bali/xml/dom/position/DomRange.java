package oracle.bali.xml.dom.position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.w3c.dom.CharacterData;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The stretch of a document between two positions, start first in document order under the
 * traversal it was made with. Positions that denote the same point, such as after a node and
 * before its next sibling, compare equal.
 */
public final class DomRange
{
  /**
   * Callers pass start and end already in document order under tt; create sorts them.
   */
  private DomRange(DomPosition start, DomPosition end, TreeTraversal tt)
  {
    _start = start;
    _end = end;
    _tt = tt;
  }

  /**
   * Returns the range between the two positions, which need not be in document order.
   */
  public static DomRange create(DomPosition a, DomPosition b, TreeTraversal tt)
  {
    // When both denote the same point, a stays the start.
    return _compare(tt, a, b) <= 0 ? new DomRange(a, b, tt) : new DomRange(b, a, tt);
  }

  /**
   * Returns the earlier position.
   */
  public DomPosition getStart()
  {
    return _start;
  }

  /**
   * Returns the later position.
   */
  public DomPosition getEnd()
  {
    return _end;
  }

  /**
   * Returns true if start and end denote the same point.
   */
  public boolean isEmptyRange()
  {
    // True also for different DomPositions at one point, e.g. after a node and before its next
    // sibling.
    return _compare(_tt, _start, _end) == 0;
  }

  /**
   * Returns true if both ends lie in the value of the same attribute.
   */
  public boolean isInsideAttributeValue()
  {
    // Attribute names are compared by identity, as in DomPosition.equals.
    return _start.hasAttributeQName() && _end.hasAttributeQName() &&
      _start.getTargetNode() == _end.getTargetNode() &&
      _start.getAttributeQName() == _end.getAttributeQName();
  }

  /**
   * Returns less than 0 if the position comes before the range, more than 0 if after it, and 0
   * if it lies in it.
   * @param inclusive true if the ends count as lying in the range
   */
  public int compareTo(TreeTraversal tt, DomPosition pos, boolean inclusive)
  {
    // With inclusive false, a position at the start gives -1 and a position at the end gives 1, so
    // only points strictly between the ends give 0.
    int toStart = _compare(tt, pos, _start);
    if (toStart < 0 || (toStart == 0 && !inclusive))
      return -1;
    int toEnd = _compare(tt, pos, _end);
    if (toEnd > 0 || (toEnd == 0 && !inclusive))
      return 1;
    return 0;
  }

  /**
   * Returns the smallest range holding this one and the position.
   */
  public DomRange getExtendedRange(TreeTraversal tt, DomPosition pos)
  {
    int where = compareTo(tt, pos, true);
    if (where == 0)
      return this;
    // The new range keeps the traversal passed in, not the one this range was made with.
    return where < 0 ? new DomRange(pos, _end, tt) : new DomRange(_start, pos, tt);
  }

  /**
   * Returns the range from the position to this range's end.
   */
  public DomRange getRangeWithNewStart(TreeTraversal tt, DomPosition pos)
  {
    return create(pos, _end, tt);
  }

  /**
   * Returns the range from this range's start to the position.
   */
  public DomRange getRangeWithNewEnd(TreeTraversal tt, DomPosition pos)
  {
    return create(_start, pos, tt);
  }

  /**
   * Returns true if the whole node lies in the range.
   */
  public boolean isInRange(TreeTraversal tt, Node node)
  {
    // Both node boundaries must lie within the range, ends inclusive.
    return _compare(tt, DomPositionFactory.before(node), _start) >= 0 &&
      _compare(tt, DomPositionFactory.after(node), _end) <= 0;
  }

  /**
   * Returns, in document order, the nodes lying wholly in the range, descendants included, and
   * the text, CDATA or comment nodes that an end of the range cuts.
   */
  public Collection getNodesInRange(TreeTraversal tt)
  {
    return _collectNodes(tt, true);
  }

  /**
   * Returns, in document order, the topmost nodes lying wholly in the range.
   */
  public Collection getNodesEntirelyInRange(TreeTraversal tt)
  {
    return _collectNodes(tt, false);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DomRange))
      return false;
    DomRange other = (DomRange)o;
    return _start.equals(other._start) && _end.equals(other._end);
  }

  public int hashCode()
  {
    return _start.hashCode() * 31 + _end.hashCode();
  }

  public String toString()
  {
    return "DomRange[" + _start + " - " + _end + "]";
  }

  private List _collectNodes(TreeTraversal tt, boolean all)
  {
    List nodes = new ArrayList();
    Node node = _start.getTargetNode();
    // Climb to the root under the traversal, so the walk covers every node the traversal reaches
    // in document order.
    for (Node parent = tt.getParentNode(node); parent != null; parent = tt.getParentNode(parent))
      node = parent;

    // Stop at the first node that starts at or after the end; nothing later can overlap.
    while (node != null &&
           _compare(tt, DomPositionFactory.before(node), _end) < 0)
    {
      // The document node is the root and is never collected.
      if (node.getNodeType() != Node.DOCUMENT_NODE && isInRange(tt, node))
      {
        nodes.add(node);
        if (!all)
        {
          // Skip the descendants of a collected node, so only topmost nodes are returned.
          node = _getNextNodeNotBelow(tt, node);
          continue;
        }
      }
      else if (all && node instanceof CharacterData &&
               ((_start.getTargetNode() == node && _start.hasTextOffset()) ||
                (_end.getTargetNode() == node && _end.hasTextOffset())))
      {
        nodes.add(node);
      }
      node = tt.getNextNode(node);
    }
    return nodes;
  }

  private static Node _getNextNodeNotBelow(TreeTraversal tt, Node node)
  {
    // Climb until an ancestor has a next sibling; returns null once the last subtree is done.
    for (; node != null; node = tt.getParentNode(node))
    {
      Node next = tt.getNextSibling(node);
      if (next != null)
        return next;
    }
    return null;
  }

  // orders two positions in the document
  private static int _compare(TreeTraversal tt, DomPosition a, DomPosition b)
  {
    // Keys are compared number by number. When one key is a prefix of the other, the shorter key
    // sorts first.
    int[] keyA = _getKey(tt, a);
    int[] keyB = _getKey(tt, b);
    int length = Math.min(keyA.length, keyB.length);
    for (int i = 0; i < length; i++)
    {
      if (keyA[i] != keyB[i])
        return keyA[i] < keyB[i] ? -1 : 1;
    }
    return keyA.length - keyB.length;
  }

  // the position as a list of numbers that sorts in document order: a step to the child at
  // index i is 2i+1, the gap before that child 2i, a cut into a value its offset, and an
  // attribute value -1 followed by the attribute's index and the offset
  private static int[] _getKey(TreeTraversal tt, DomPosition pos)
  {
    Node target = pos.getTargetNode();
    List steps = new ArrayList();
    int offset = pos.getTextOffset();

    if (pos.hasAttributeQName())
    {
      _addPath(tt, target, steps);
      // -1 sorts an attribute value after the position before its owner element and before any of
      // the owner's children, whose steps are 0 or more.
      steps.add(Integer.valueOf(-1));
      steps.add(Integer.valueOf(_getAttributeIndex(target, pos)));
      steps.add(Integer.valueOf(offset));
    }
    else if (pos.isInside() && !pos.hasTextOffset())
    {
      _addPath(tt, target, steps);
      // 2 * childCount is the gap after the last child, so "inside" and "after the last child"
      // compare equal.
      steps.add(Integer.valueOf(2 * tt.getChildCount(target)));
    }
    else
    {
      int relative = pos.getRelativePosition();
      if (pos.hasTextOffset())
      {
        // An offset at either end of the value is turned into the point before or after the node,
        // so it compares equal to that node boundary.
        if (offset == 0)
          relative = DomPosition.BEFORE;
        else if (offset >= target.getNodeValue().length())
          relative = DomPosition.AFTER;
      }
      _addPath(tt, tt.getParentNode(target), steps);
      int index = 2 * _getChildIndex(tt, target);
      if (relative == DomPosition.INSIDE)
      {
        // index + 1 steps into the character node, and the offset then orders points within its
        // value.
        steps.add(Integer.valueOf(index + 1));
        steps.add(Integer.valueOf(offset));
      }
      else
      {
        steps.add(Integer.valueOf(relative == DomPosition.BEFORE ? index : index + 2));
      }
    }

    int[] key = new int[steps.size()];
    for (int i = 0; i < key.length; i++)
      key[i] = ((Integer)steps.get(i)).intValue();
    return key;
  }

  private static void _addPath(TreeTraversal tt, Node node, List steps)
  {
    int at = steps.size();
    for (; node != null; node = tt.getParentNode(node))
    {
      // The root adds no step, so the path starts with the index of the root's child.
      if (tt.getParentNode(node) != null)
        steps.add(at, Integer.valueOf(2 * _getChildIndex(tt, node) + 1));
    }
  }

  private static int _getChildIndex(TreeTraversal tt, Node node)
  {
    int index = 0;
    // Counts previous siblings under the traversal; the cost grows with the index.
    for (Node sibling = tt.getPreviousSibling(node); sibling != null;
         sibling = tt.getPreviousSibling(sibling))
      index++;
    return index;
  }

  private static int _getAttributeIndex(Node owner, DomPosition pos)
  {
    NamedNodeMap attrs = owner.getAttributes();
    int length = attrs == null ? 0 : attrs.getLength();
    for (int i = 0; i < length; i++)
    {
      Node attr = attrs.item(i);
      // Attributes made without namespaces have no local name, so their node name is matched
      // instead.
      String local = attr.getLocalName() == null ? attr.getNodeName() : attr.getLocalName();
      if (pos.getAttributeQName().getName().equals(local))
      {
        String ns = pos.getAttributeQName().getNamespace();
        if (ns == null ? attr.getNamespaceURI() == null : ns.equals(attr.getNamespaceURI()))
          return i;
      }
    }
    // An attribute that is not found sorts after every present attribute.
    return length;
  }

  private final DomPosition _start;
  private final DomPosition _end;
  private final TreeTraversal _tt;
}
