package oracle.bali.xml.model.metadata.refinfo.java;

import org.w3c.dom.Node;

/**
 * Metadata for a node that references one Java class.
 */
public abstract class SingleClassJavaInfo extends JavaInfo
{
  /**
   * Returns the fully qualified name of the Java class the node references.
   */
  public abstract String getFullyQualifiedClassName(Node node);

  /**
   * Changes the reference of the node from one class name to another.
   */
  public abstract void setFullyQualifiedClassName(Node node, String oldClsName, String newClsName);
}
