package oracle.bali.xml.dom.ref;

/**
 * Refers to a node that is not an attribute, by the child indexes leading to it from the
 * document.
 */
public abstract class NonAttrNodeRef extends NodeRef
{
  /**
   * Paths are child indexes in the DOM, so changes before the node change what a path finds.
   */
  protected NonAttrNodeRef()
  {
  }

  /**
   * Returns the child indexes from the document down to the node; the last is its index in
   * its parent.
   */
  public abstract int[] getNodePath();
}
