/*
 * Builds node references from where nodes stand now. An attribute becomes an AttrRef, which holds
 * its owner's reference plus the attribute's namespace and local name. Any other node becomes a
 * PathRef holding the child-index path from DomUtils.getPathToNode. Looking a reference up in a
 * document reruns that path or name lookup, so it finds whatever node now sits at that place. A
 * reference made before an edit may therefore point at a different node afterwards.
 */
package oracle.bali.xml.dom.ref;

import java.util.Arrays;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes NodeRefs from nodes as they stand now.
 */
public final class NodeRefFactory
{
  private NodeRefFactory()
  {
  }

  /**
   * Returns a reference to the node's place; for an attribute, by its owner and name.
   */
  public static NodeRef getNodeRef(Node node)
  {
    // An attribute has no place among its owner's children, so it is referred to through its owner
    // element instead of by a path.
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      return getAttrRef(((Attr)node).getOwnerElement(), (Attr)node);
    return new PathRef(DomUtils.getPathToNode(null, node));
  }

  /**
   * Returns a reference to the attribute of the owner with the attribute's name.
   */
  public static NodeRef getAttrRef(Node owner, Attr attr)
  {
    return getAttrRef(getNodeRef(owner), attr);
  }

  /**
   * Returns a reference to the attribute, with the attribute's name, of the element the owner
   * reference refers to.
   */
  public static NodeRef getAttrRef(NodeRef ownerRef, Attr attr)
  {
    // The owner's reference and the attribute's name are read now, so they keep the values the
    // owner and name have at this call.
    return new AttrRef(ownerRef, attr.getNamespaceURI(), DomUtils.getLocalName(attr));
  }

  // a node by the child indexes from the document
  private static final class PathRef extends NonAttrNodeRef
  {
    PathRef(int[] path)
    {
      _path = path;
    }

    public int[] getNodePath()
    {
      // Returns a copy, so a caller who changes the array leaves this reference's path unchanged.
      return (int[])_path.clone();
    }

    public Node getCorrespondingNode(Document doc)
    {
      return DomUtils.getNodeFromPath(doc, _path);
    }

    /**
     * The path must be non-empty: every index but the last leads to the parent, and the last index
     * is where the node goes. For example, path {0, 2} inserts the node as child 2 of child 0 of
     * the document.
     */
    public void putCorrespondingNode(Document doc, Node node)
    {
      int last = _path.length - 1;
      int[] parentPath = new int[last];
      System.arraycopy(_path, 0, parentPath, 0, last);
      Node parent = DomUtils.getNodeFromPath(doc, parentPath);
      if (parent == null)
        throw new IllegalStateException("no parent for " + this);
      DomUtils.insertChildAtIndex(node, parent, _path[last]);
    }

    public NodeRef getChildNodeRef(Node child)
    {
      int[] path = new int[_path.length + 1];
      System.arraycopy(_path, 0, path, 0, _path.length);
      // The child's index is read at this call, so the new reference follows the parent's children
      // as they stand now.
      path[_path.length] = DomUtils.getChildIndex(child);
      return new PathRef(path);
    }

    /**
     * For path {0, 2} and docVar "doc", this gives DomUtils.getNodeFromPath(doc, new int[] {0,
     * 2}).
     */
    public String getJavaExpression(String docVar)
    {
      StringBuffer sb = new StringBuffer("DomUtils.getNodeFromPath(");
      sb.append(docVar).append(", new int[] {");
      for (int i = 0; i < _path.length; i++)
      {
        if (i > 0)
          sb.append(", ");
        sb.append(_path[i]);
      }
      return sb.append("})").toString();
    }

    public boolean equals(Object o)
    {
      return o instanceof PathRef && Arrays.equals(_path, ((PathRef)o)._path);
    }

    public int hashCode()
    {
      return Arrays.hashCode(_path);
    }

    public String toString()
    {
      return Arrays.toString(_path);
    }

    private final int[] _path;
  }

  // an attribute by its owner and name
  private static final class AttrRef extends NodeRef
  {
    AttrRef(NodeRef ownerRef, String namespace, String localName)
    {
      _ownerRef = ownerRef;
      // Turning an empty namespace into null makes "" and null name the same attribute in lookups
      // and in equals.
      _namespace = "".equals(namespace) ? null : namespace;
      _localName = localName;
    }

    public Node getCorrespondingNode(Document doc)
    {
      Node owner = _ownerRef.getCorrespondingNode(doc);
      // If the owner place holds no element, there is no attribute to find, so this returns null.
      return DomUtils.isElement(owner) ?
        ((Element)owner).getAttributeNodeNS(_namespace, _localName) : null;
    }

    public void putCorrespondingNode(Document doc, Node node)
    {
      Node owner = _ownerRef.getCorrespondingNode(doc);
      if (!DomUtils.isElement(owner))
        throw new IllegalStateException("no owner element for " + this);
      ((Element)owner).setAttributeNodeNS((Attr)node);
    }

    public NodeRef getChildNodeRef(Node child)
    {
      throw new UnsupportedOperationException("attribute children are not referred to");
    }

    public String getJavaExpression(String docVar)
    {
      return "((Element)" + _ownerRef.getJavaExpression(docVar) + ").getAttributeNodeNS(" +
        (_namespace == null ? "null" : "\"" + _namespace + "\"") + ", \"" + _localName + "\")";
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof AttrRef))
        return false;
      AttrRef other = (AttrRef)o;
      return _ownerRef.equals(other._ownerRef) && _localName.equals(other._localName) &&
        (_namespace == null ? other._namespace == null : _namespace.equals(other._namespace));
    }

    public int hashCode()
    {
      // Leaving out the namespace still matches equals, because references that are equal share
      // both the owner and the local name.
      return _ownerRef.hashCode() * 31 + _localName.hashCode();
    }

    public String toString()
    {
      return _ownerRef + "@" + (_namespace == null ? "" : "{" + _namespace + "}") + _localName;
    }

    private final NodeRef _ownerRef;
    private final String _namespace;
    private final String _localName;
  }
}
