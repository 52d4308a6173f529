package oracle.bali.xml.dom.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Simple (unshared) implementation of NodeChangeDetails.
 */
class NCDImpl extends NodeChangeDetails implements DomChangeHandler
{
  private Set _added;
  private Set _changed;
  private Set _removed;
  private Set _moved;
  private Map _elemToPriorAttrMap; // maps Element -> Map(QNAME-> Old Value)

  // map Node->old (string value), for those nodes
  // whose prior value is known
  private Map _nodeToPriorValue;

  // immutable views, created and maintained for fast getter access
  private Set _addedImm;
  private Set _removedImm;
  private Set _changedImm;
  private Set _movedImm;

  NCDImpl()
  {
    this.initFields();
  }

  // implement interface NodeChangeDetails  ===========================================
  public Set getAddedNodes()
  {
    return _addedImm;
  }

  public Set getRemovedNodes()
  {
    return _removedImm;
  }

  public Set getChangedNodes()
  {
    return _changedImm;
  }

  public Set getMovedNodes()
  {
    return _movedImm;
  }

  public Map getPriorAttributeValues(Node n)
  {
    // Elements with no recorded attribute changes yield an empty map, never null.
    Map got = (Map) _elemToPriorAttrMap.get(n);
    if ((got == null) || got.isEmpty())
      return Collections.EMPTY_MAP;
    else
      return Collections.unmodifiableMap(got);
  }

  public String getPriorNodeValue(Node n)
  {
    return (String) _nodeToPriorValue.get(n);
  }

  /**
   * Combine data in details with this one.
   * If details is null, return this.
   *
   * Because NodeChangeDetails is a queryable form of the results
   * of compressing one or more DOM changes,
   * and for the results in a transaction need to combined
   * with the results of subtransactions,
   * this composition operation is necessary.
   */
  public NodeChangeDetails addDetails(NodeChangeDetails details)
  {
    // Returns a new combined object; neither this nor details is modified.
    if (details == null)
      return this;
    NCDImpl out = _getCopyImpl();
    Iterator itor = details.getAddedNodes().iterator();
    while (itor.hasNext())
    {
      // Replaying through the same handlers as live changes applies the compression rules, so an
      // insert in details cancels a removal here and becomes a move.
      out._nodeInserted((Node) itor.next());
    }
    itor = details.getRemovedNodes().iterator();
    while (itor.hasNext())
    {
      out._nodeRemoved((Node) itor.next());
    }
    itor = details.getMovedNodes().iterator();
    while (itor.hasNext())
    {
      out._nodeMoved((Node) itor.next());
    }
    itor = details.getChangedNodes().iterator();
    while (itor.hasNext())
    {
      Node node = (Node) itor.next();
      // Prior values already recorded here win, because only the first prior value is kept.
      out._nodeChanged(node, details.getPriorNodeValue(node));
      Map attrMap = details.getPriorAttributeValues(node);
      Iterator attrItor = attrMap.entrySet().iterator();
      while (attrItor.hasNext())
      {
        Map.Entry entry = (Map.Entry) attrItor.next();
        out._attrValueChangeImpl((Element) node,
                                 (QualifiedName) entry.getKey(),
                                 (String) entry.getValue());
      }
    }
    return out;
  }

  /**
   * Returns a mutable copy of this object.
   */
  public NodeChangeDetails getCopy()
  {
    return this._getCopyImpl();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(this.getClass().getName());
    buf.append("{ ");
    this._s(buf, "added", _added);
    this._s(buf, "removed", _removed);
    this._s(buf, "changed", _changed);
    this._s(buf, "moved", _moved);
    Iterator changedItor = _changed.iterator();
    while (changedItor.hasNext())
    {
      Node changedNode = (Node) changedItor.next();
      Map attrs = this._getPriorAttributeValuesImpl(changedNode);
      if (!attrs.isEmpty())
        this._out(buf, "attrs for " + changedNode.getNodeName(), attrs);
    }
    buf.append("}");
    return buf.toString();
  }

  // ========================================================================

  // Node insertion and moved-in subtree
  // inserting an already moved node is a no-op;
  // inserting a removed node turns it into "moved"
  private void _nodeInserted(Node node)
  {
    // A node already marked moved stays moved, so a later remove and reinsert does not change its
    // state.
    if (_moved.contains(node))
    {
      // already moved it, remove it and move it back --> no-op
      return;
    }

    // A node removed and then inserted again was detached and reattached, so it counts as moved.
    if (_removed.remove(node))
    {
      // node was already removed, this is a detach/attach
      this._nodeMoved(node);
    }
    // node was inserted; skipped if inserted into an existing added subtree
    else if (!this._isDescendent(_added, node, true))
    {
      _added.add(node);
    }
    this._updateChildrenInInsertedSubtree(node);
  }

  private void _nodeRemoved(Node node)
  {
    // Removal overrides an earlier move; a node added within this set of changes simply disappears
    // from the result.
    _moved.remove(node);
    // removing a node that was added (or lies in an added subtree) is a no-op
    if (!_added.remove(node) && !this._isDescendent(_added, node, false))
      _removed.add(node);

    this._updateChildrenInRemovedSubtree(node);
  }

  private void _nodeChanged(Node node, String old)
  {
    // a change is not interesting if the node lies in an added subtree,
    // unless it also lies in a moved subtree
    boolean ignore = (_isDescendent(_added, node, true)
                      && !_isDescendent(_moved, node, true));

    if (!ignore)
    {
      _changed.add(node);
      this._providePriorNodeValueIfNeeded(node, old);
    }
  }

  private void _providePriorNodeValueIfNeeded(Node node, String old)
  {
    // Null prior values are never stored, and only the earliest known value is kept.
    if (null != old && !_nodeToPriorValue.containsKey(node))
    {
      _nodeToPriorValue.put(node, old);
    }
  }

  private void _nodeMoved(Node node)
  {
    _moved.add(node);
    _added.remove(node);
    _removed.remove(node);
  }

  private void _attrValueChange(Attr attr, String old, String v)
  {
    // attr was added, removed or modified
    Element owner = attr.getOwnerElement();
    // The owner element is reported as changed, with no node value of its own.
    this._nodeChanged(owner, null);
    this._attrValueChangeImpl(owner, DomUtils.getQualifiedName(attr), old);
  }

  // _getCopyImpl ========================================================

  private NCDImpl _getCopyImpl()
  {
    NCDImpl out = new NCDImpl();
    out._added.addAll(_added);
    out._changed.addAll(_changed);
    out._removed.addAll(_removed);
    out._moved.addAll(_moved);
    out._nodeToPriorValue.putAll(_nodeToPriorValue);
    Iterator elemItor = _elemToPriorAttrMap.entrySet().iterator();
    while (elemItor.hasNext())
    {
      Map.Entry entry = (Map.Entry) elemItor.next();
      // The inner attribute maps are copied so that later changes to the copy do not change this
      // object.
      out._elemToPriorAttrMap.put(entry.getKey(),
                                  new HashMap<QualifiedName, String>((Map) entry.getValue()));
    }
    return out;
  }

  private Map _getPriorAttributeValuesImpl(Node n)
  {
    Map got = (Map) _elemToPriorAttrMap.get(n);
    if ((got == null) || got.isEmpty())
      return Collections.EMPTY_MAP;
    else
      return got;
  }

  // _s output helper functions ==================================================

  private void _s(StringBuffer buf, String name, Set contents)
  {
    if (!contents.isEmpty())
    {
      // substitute node names in place of Nodes for readability
      List copy = new ArrayList<Object>(contents);
      for (int i = 0; i < copy.size(); i++)
      {
        Node node = (Node) copy.get(i);
        copy.set(i, node.getNodeName());
      }
      this._out(buf, name, copy);
    }
  }

  private void _out(StringBuffer buf, String desc, Object contents)
  {
    buf.append(desc);
    buf.append(": ");
    buf.append(contents);
    buf.append(" ");
  }

  // _attrValueChangeImpl =====================================================

  private void _attrValueChangeImpl(Element owner, QualifiedName attrQname, String old)
  {
    Map map2 = (Map) _elemToPriorAttrMap.get(owner);
    if (map2 == null)
    {
      // use a TreeMap to get some stability in map iteration order
      map2 = new TreeMap<QualifiedName, String>();
      _elemToPriorAttrMap.put(owner, map2);
    }
    // For example, if "a" changes from 1 to 2 and then to 3, the prior value stays 1.
    if (!map2.containsKey(attrQname))
    {
      // only the first prior value matters
      map2.put(attrQname, old);
    }
  }

  /**
   * When testSelf is true, node itself also counts as a member of the set.
   */
  private boolean _isDescendent(Set set, Node node, boolean testSelf)
  {
    Iterator itor = set.iterator();
    while (itor.hasNext())
    {
      Node other = (Node) itor.next();
      if (testSelf)
      {
        if (other == node)
          return true;
      }
      // This is a linear scan over the set with one ancestry test for each member.
      if (DomUtils.isDescendant(node, other))
        return true;
    }
    return false;
  }

  // _updateChildrenInInsertedSubtree ===========================================

  private void _updateChildrenInInsertedSubtree(Node node)
  {
    if (node == null)
      return;

    switch (node.getNodeType())
    {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.COMMENT_NODE:
        // Character nodes in an inserted subtree have no prior value, so they are marked with
        // UNSET_VALUE.
        this._providePriorNodeValueIfNeeded(node,
                                            NodeChangeDetails.UNSET_VALUE);
    }
    Node child = node.getFirstChild();
    while (child != null)
    {
      // if the node was already removed, this is a "move" operation
      if (_removed.remove(child))
        _moved.add(child);
      this._updateChildrenInInsertedSubtree(child);
      child = child.getNextSibling();
    }
  }

  // _updateChildrenInRemovedSubtree ===========================================

  private void _updateChildrenInRemovedSubtree(Node node)
  {
    if (node == null)
      return;

    Node child = node.getFirstChild();
    while (child != null)
    {
      // descendants of a removed node are no longer tracked individually
      _moved.remove(child);
      _changed.remove(child);
      _added.remove(child);
      this._updateChildrenInRemovedSubtree(child);
      child = child.getNextSibling();
    }
  }

  private static Set _new()
  {
    return new HashSet<Object>(4);
  }

  private static Set _imm(Set set)
  {
    return Collections.unmodifiableSet(set);
  }

  private void initFields()
  {
    _added = _new();
    _changed = _new();
    _removed = _new();
    _moved = _new();
    _elemToPriorAttrMap = new HashMap<Element, Map>(4);
    _nodeToPriorValue = new HashMap<Node, String>(4);

    // These are live views, so the getters always show the current contents without copying.
    _addedImm = _imm(_added);
    _removedImm = _imm(_removed);
    _changedImm = _imm(_changed);
    _movedImm = _imm(_moved);
  }


  // Processor API for receiving DomChange -----------------------
  // DomChanges are delivered, with their associated Nodes, to
  // NCDImpl when it is being used as a DomChangeHandler.

  @SuppressWarnings("compatibility:-6312006630561040573")
  private static final boolean assertionsDisabled =
    !NCDImpl.class.desiredAssertionStatus();

  /**
   * Manage the lifecycle of the _changedNodeTemp variable,
   * and dispatch to receiving handler methods.
   * This usage is not expected to nest.
   */
  void __processChange(ChangeRecord cr)
  {
    // Not reentrant: a nested call would overwrite the node of the change in progress.
    if (!assertionsDisabled && this._changedNodeTemp != null)
      throw new AssertionError();

    this._changedNodeTemp = cr.getAssociatedNode();
    try
    {
      cr.getChange().process(this);
    }
    finally
    {
      // Cleared in finally so that a failing handler does not leave a stale node behind.
      this._changedNodeTemp = null;
    }
  }

  // node associated with the change currently being processed
  private transient Node _changedNodeTemp;

  public void handleAttrAddedChange(AttrAddedChange change)
  {
    // The handler methods below rely on _changedNodeTemp, which is only set while __processChange
    // is running.
    this._attrValueChange((Attr) _changedNodeTemp,
                          NodeChangeDetails.UNSET_VALUE,
                          change.getAddedAttributeClone().getValue());
  }

  public void handleAttrRemovedChange(AttrRemovedChange change)
  {
    this._attrValueChange((Attr) _changedNodeTemp,
                          change.getRemovedAttributeClone().getValue(),
                          NodeChangeDetails.UNSET_VALUE);
  }

  public void handleAttrValueChange(AttrValueChange change)
  {
    this._attrValueChange((Attr) _changedNodeTemp,
                          change.getPrevValue(),
                          change.getNewValue());
  }

  public void handleNodeInsertedChange(NodeInsertedChange change)
  {
    this._nodeInserted(_changedNodeTemp);
  }

  public void handleNodeRemovedChange(NodeRemovedChange change)
  {
    this._nodeRemoved(_changedNodeTemp);
  }

  public void handleNodeValueChange(NodeValueChange change)
  {
    this._nodeChanged(_changedNodeTemp, change.getPrevValue());
  }

  /**
   * Returns the <code>Class</code> corresponding to the given
   * <code>className</code>.  Delegates to
   * <code>Class.forName(className)</code>, rethrowing a
   * <code>ClassNotFoundException</code> as a <code>NoClassDefFoundError</code>.
   * @param className the fully-qualified name of a class
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
