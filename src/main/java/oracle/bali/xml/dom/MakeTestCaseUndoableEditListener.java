/*
 * Turns undoable edits into Java source lines that replay them, collected in one buffer.
 * undoableEditHappened wraps each edit in startTransaction and commitTransaction lines; for a
 * DomChangesUndoableEdit it passes this object to processChanges, which calls back the handle
 * methods. Each handler writes a blank line and a comment line naming the change, then declares
 * locals for the nodes it touches and emits the statement that applies the change. Locals are
 * named from one counter shared across all edits, so names stay distinct in the accumulated
 * output. The emitted code expects a variable named doc and a getDomModel() method in scope.
 */
package oracle.bali.xml.dom;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.DomChangesUndoableEdit;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NonAttrNodeRef;
import oracle.bali.xml.dom.util.DomUtils;

import com.github.javaparser.utils.StringEscapeUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** An UndoableEditListener which lets you pass it DomChangesUndoableEdits, and emit Java code suitable for replaying those changes.  By default, 'doc' will be used to fetch nodes from, so you'll have to have a variable that matches 'doc'.
 *
 */
public class MakeTestCaseUndoableEditListener implements DomChangeHandler,
                                                         UndoableEditListener
{
  public MakeTestCaseUndoableEditListener()
  {
    super();
    // Every _line and _local call needs the buffer and counter set up here first.
    initFields();
  }
  
  public StringBuffer getOutput()
  {
    // Returns the field itself, so the same buffer keeps growing as later edits arrive.
    return _buffer;
  }
  
  public void undoableEditHappened(UndoableEditEvent evt)
  {
    UndoableEdit edit = evt.getEdit();
    // The presentation name goes through _literal, so quotes and newlines are escaped and a null
    // name becomes the bare literal null.
    _line("getDomModel().startTransaction(" +
          _literal(edit.getPresentationName()) + ");");
    if (edit instanceof DomChangesUndoableEdit)
    {
      ((DomChangesUndoableEdit)edit).processChanges(this);
    }
    else
    {
      // Edits of any other kind get a single marker line instead of replay code, still inside the
      // transaction lines.
      _line("Unknown UndoableEdit" + edit);
    }
    _line("");
    _line("getDomModel().commitTransaction();");
    _line("");
  }

  public void handleAttrAddedChange(AttrAddedChange change)
  {
    _setupForNextChange(change);
    // Passing true for needsCast emits "Element node_N = (Element) expr;", so the later
    // setAttributeNS call is made on an Element.
    String ownerVar = _localForRef("Element", change.getOwnerElementRef(), true);
    _setAttr(ownerVar, change.getAddedAttributeClone());
  }

  public void handleAttrRemovedChange(AttrRemovedChange change)
  {
    _setupForNextChange(change);
    String ownerVar = _localForRef("Element", change.getOwnerElementRef(), true);
    Attr copy = change.getRemovedAttributeClone();
    // Removal is keyed by namespace URI plus local name, while _setAttr adds by qualified name.
    _line(ownerVar + ".removeAttributeNS(" +
          _literal(copy.getNamespaceURI()) + ", " +
          _literal(DomUtils.getLocalName(copy)) + ");");
  }

  public void handleAttrValueChange(AttrValueChange change)
  {
    _setupForNextChange(change);
    String nodeVar = _localForRef(change.getNodeRef());
    _line(nodeVar + ".setNodeValue(" +
          _literal(change.getNewValue()) + ");");
  }

  public void handleNodeInsertedChange(NodeInsertedChange change)
  {
    _setupForNextChange(change);
    // The subtree is built first, so all its declarations come before the insert statement that
    // uses it.
    String createVar = _createSubtree(change.getInsertedNodeClone());
    NonAttrNodeRef ref = (NonAttrNodeRef)change.getNodeRef();
    // The last path entry is the index within the parent and the rest locates the parent; for path
    // {0, 2, 1} this emits getNodeFromPath(doc, new int[] {0, 2}) and index 1.
    int[] path = ref.getNodePath();
    int indexInParent = path[path.length - 1];
    StringBuffer parentPathBuf = new StringBuffer("new int[] {");
    for (int i = 0; i < path.length - 1; i++)
    {
      if (i != 0)
        parentPathBuf.append(", ");
      parentPathBuf.append(path[i]);
    }
    parentPathBuf.append("}");
    String parentVar = _local("DomUtils.getNodeFromPath(doc, " + parentPathBuf +
                              ")");
    _line("DomUtils.insertChildAtIndex(" + createVar + ", " + parentVar +
          ", " + indexInParent + ");");
  }

  public void handleNodeRemovedChange(NodeRemovedChange change)
  {
    _setupForNextChange(change);
    String nodeVar = _localForRef(change.getNodeRef());
    // The parent is looked up in the emitted code from the node's own local, just before the
    // removal.
    String parentVar = _local(nodeVar + ".getParentNode()");
    _line(parentVar + ".removeChild(" + nodeVar + ");");
  }

  public void handleNodeValueChange(NodeValueChange change)
  {
    _setupForNextChange(change);
    String nodeVar = _localForRef(change.getNodeRef());
    _line(nodeVar + ".setNodeValue(" +
          _literal(change.getNewValue()) + ");");
  }
  
  private String _createSubtree(Node node)
  {
    // Only elements are declared as Element; comments and text stay typed as Node.
    String type = "Node";
    String createExpr;
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        type = "Element";
        createExpr = "createElementNS(" +
                     _literal(node.getNamespaceURI()) + ", " +
                     _literal(node.getNodeName()) + ")";
        break;
        
      case Node.COMMENT_NODE:
        createExpr = "createComment(" + _literal(node.getNodeValue()) + ")";
        break;
        
      case Node.TEXT_NODE:
        createExpr = "createTextNode(" + _literal(node.getNodeValue()) + ")";
        break;
        
      default:
        createExpr = "????? " + node;
        break;
    }

    // The cast is added only when the declared type is not Node, that is, for elements.
    String nodeVar = _local(type, "doc." + createExpr, !"Node".equals(type));
    
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      NamedNodeMap attrs = node.getAttributes();
      if (attrs != null)
      {
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Attr attr = (Attr)attrs.item(i);
          _setAttr(nodeVar, attr);
        }
      }
    }
      
    // Recursion is depth-first, so each child's declarations, attributes and descendants are
    // emitted before the line appending it, keeping document order.
    for (Node child = node.getFirstChild(); child != null;
          child = child.getNextSibling())
    {
      String childVar = _createSubtree(child);
      _line(nodeVar + ".appendChild(" + childVar + ");");
    }
    return nodeVar;
  }

  private void _setAttr(String ownerVar, Attr copy)
  {
    _line(ownerVar + ".setAttributeNS(" +
          _literal(copy.getNamespaceURI()) + ", " +
          _literal(copy.getName()) + ", " +
          _literal(copy.getValue()) + ");");
  }

  private void _setupForNextChange(DomChange change)
  {
    _line("");
    _line("// " + change);
  }

  private String _localForRef(NodeRef ref)
  {
    return _local(ref.getJavaExpression(_DOC_VAR));
  }

  private String _localForRef(String type, NodeRef ref, boolean needsCast)
  {
    return _local(type, ref.getJavaExpression(_DOC_VAR), needsCast);
  }

  private String _localForRef(String type, NodeRef ref)
  {
    return _localForRef(type, ref, false);
  }
  
  private String _local(String valueExpr)
  {
    return _local("Node", valueExpr);
  }
  
  private String _local(String type, String valueExpr)
  {
    return _local(type, valueExpr, false);
  }

  private String _local(String type, String valueExpr, boolean needsCast)
  {
    String varName = _getNextVariable();
    // With the counter at 3, _local("Element", "doc.createComment(x)", true) writes "Element
    // node_3 = (Element) doc.createComment(x);" and returns node_3.
    String castStr = needsCast ? "(" + type + ") " : "";
    _line(type + " " + varName + " = " + castStr + valueExpr + ";");
    return varName;
  }
  
  private void _line(String s)
  {
    // An empty string yields just a newline, giving the blank separator lines; other text is
    // indented four spaces.
    if (s.length() > 0)
    {
      _buffer.append("    ");
      _buffer.append(s);
    }
    _buffer.append("\n");
  }
  
  /**
   * Writes the text as a Java string literal. Null becomes the bare literal null.
   */
  private String _literal(String s)
  {
    return s == null ? "null" : "\"" + StringEscapeUtils.escapeJava(s) + "\"";
  }
  
  private String _getNextVariable()
  {
    // The counter is reset only by initFields, so variable names never repeat within one buffer.
    String val = "node_" + _nextVar;
    _nextVar++;
    return val;
  }

  private void initFields()
  {
    _buffer = new StringBuffer();
    _nextVar = 0;
  }

  private static final String _DOC_VAR = "doc";
  private StringBuffer _buffer;
  private int _nextVar;
}
