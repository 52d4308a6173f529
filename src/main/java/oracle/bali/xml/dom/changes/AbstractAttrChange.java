package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class for attribute changes, containing common information.
 *
 */
public abstract class AbstractAttrChange extends DomChange
{
  /**
   * @param attr the affected attribute; a clone of it is kept by this change
   * @param owner the owner element of the attribute in the current document
   */
  protected AbstractAttrChange(Attr attr, Node owner)
  {
    // The owner node is turned into a ref here, so the change holds a path into the document
    // rather than the live owner element.
    this(attr, NodeRefFactory.getNodeRef(owner));
  }

  /**
   * @param attr the affected attribute; a clone of it is kept by this change
   * @param ownerElementRef a reference to an element within the current
   *        document.
   */
  protected AbstractAttrChange(Attr attr, NodeRef ownerElementRef)
  {
    // notice the use of a NodeRef which is up to the affected attribute
    _attrRef = NodeRefFactory.getAttrRef(ownerElementRef, attr);
    // The owner ref is kept separately so the opposite change and getOwnerElement can find the
    // owner in any document along the same path.
    _ownerElementRef = ownerElementRef;

    // the clone lives in the scratch document, detached from the original
    _attr = (Attr) cloneNode(attr);
  }

  /**
   * Returns the node ref for this change. Exact semantics of the node ref, such
   * as whether it refers to the owner node, should be more fully defined by
   * subclasses, but in general this is a node ref corresponding to either the
   * modified or inserted attribute.
   * @return the node ref for this change
   */
  public final NodeRef getNodeRef()
  {
    return _attrRef;
  }

  /**
   * Returns the node ref for the owner element of the affected attribute.
   * @return the node ref for the owner element of the affected attribute
   */
  public final NodeRef getOwnerElementRef()
  {
    return _ownerElementRef;
  }

  /**
   * Returns the local name of the affected attribute.
   * @return the local name of the affected attribute
   */
  public final String getAffectedAttrLocalName()
  {
    return DomUtils.getLocalName(_attr);
  }

  /**
   * Returns the namespace URI of the affected attribute.
   * @return the namespace URI of the affected attribute
   */
  public final String getAffectedAttrNamespace()
  {
    return _attr.getNamespaceURI();
  }

  /**
   * Method that fetches the owner element once from the given document.
   * Note that the given document parameter must contain the path within the
   * document that ends in the owner element for this attribute change, or an
   * exception is thrown. Because there is always an owner element known and it
   * isn't clear how to handle a missing owner element gracefully, this situation
   * throws an {@link IllegalStateException}.
   * @param doc the document to return the owner element in
   * @return the owner element
   * @throws IllegalStateException if there is no owner element in the given
   *                               document
   */
  public Element getOwnerElement(Document doc)
  {
    Element parentElement;

    // Resolving the ref against the given document, not the original owner, lets undo and redo run
    // on documents other than the one the change was made in.
    Node parent = _ownerElementRef.getCorrespondingNode(doc);
    // A missing node and a non-element node along the path are both treated as a lost owner;
    // nothing here returns null.
    if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
      throw new IllegalStateException("Parent element of attribute " +
                                      _attr +
                                      " not found along given path in " +
                                      "document " +
                                      doc);

    parentElement = (Element) parent;

    return parentElement;
  }

  /**
   * @return the clone of the affected attr
   */
  protected final Attr getAffectedAttrClone()
  {
    return _attr;
  }

  private final NodeRef _attrRef;
  private final NodeRef _ownerElementRef;
  /**
   * This clone lives in the scratch document, so it keeps its name, namespace and value even after
   * the live attribute is changed or removed.
   */
  private final Attr _attr;
}
