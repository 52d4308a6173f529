package oracle.bali.xml.model.metadata;

import java.beans.PropertyEditor;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Utility class to set a context on a {@link PropertyEditor} that
 * implements {@link ContextualPropertyEditor} or
 * {@link oracle.bali.xml.util.ContextualPropertyEditor}.
 */
public final class PropertyEditorContext implements Cloneable
{
  /**
   * Sets the context on the property editor.
   *
   * @param editor the property editor
   * @param context the context
   * @param key the key
   * @param node the node
   * @param ownerNode the owner node
   */
  public static void setContext(PropertyEditor editor, XmlContext context,
                                XmlKey key, Node node, Node ownerNode)
  {
    // A call with all four values null is treated as a request to clear the context rather than to
    // set an empty one.
    if (context == null && key == null &&
        node == null && ownerNode == null)
    {
      clearContext(editor);
    }
    else
    {
      if (editor instanceof ContextualPropertyEditor)
      {
        // A single shared instance is filled for the call, so concurrent callers on different
        // threads would see each other's values; the editor must read what it needs during
        // setContext and not hold on to the instance.
        _PRIVATE_INSTANCE._xmlContext = context;
        _PRIVATE_INSTANCE._key = key;
        _PRIVATE_INSTANCE._node = node;
        _PRIVATE_INSTANCE._ownerNode = ownerNode;

        // The finally block empties the shared instance even when setContext throws, so no XML
        // context or node stays reachable from the static field.
        try
        {
          ((ContextualPropertyEditor)editor).setContext(_PRIVATE_INSTANCE);
        }
        finally
        {
          // set everything to null so that nobody will keep a reference to
          // this instance
          _PRIVATE_INSTANCE._xmlContext = null;
          _PRIVATE_INSTANCE._key = null;
          _PRIVATE_INSTANCE._node = null;
          _PRIVATE_INSTANCE._ownerNode = null;
        }
      }
      else if (editor instanceof oracle.bali.xml.util.ContextualPropertyEditor)
      {
        // The older interface takes the four values directly, so no shared instance is involved.
        oracle.bali.xml.util.ContextualPropertyEditor cpe =
          (oracle.bali.xml.util.ContextualPropertyEditor)editor;

        cpe.setContext(context, key, node, ownerNode);
      }
    }
  }

  /**
   * Clears the context on the property editor.
   *
   * @param editor the property editor
   */
  public static void clearContext(PropertyEditor editor)
  {
    // Editors implementing neither interface are left untouched, here and in setContext.
    if (editor instanceof ContextualPropertyEditor)
    {
      ((ContextualPropertyEditor)editor).clearContext();
    }
    else if (editor instanceof oracle.bali.xml.util.ContextualPropertyEditor)
    {
      oracle.bali.xml.util.ContextualPropertyEditor cpe =
        (oracle.bali.xml.util.ContextualPropertyEditor)editor;

      // The older interface has no clear method; four nulls stand for a cleared context.
      cpe.setContext(null, null, null, null);
    }
  }

  /**
   * Returns a copy of this instance.
   */
  public Object clone()
  {
    // The shared instance is handed out with its fields emptied afterwards, so an editor that
    // needs the values later has to keep a clone.
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // should never happen
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the XML Context.
   *
   * @return the XML context being edited
   */
  public XmlContext getXmlContext()
  {
    return _xmlContext;
  }

  /**
   * Returns the key.
   *
   * @return the key
   */
  public XmlKey getKey()
  {
    return _key;
  }

  /**
   * Returns the node.
   *
   * @return the node
   */
  public Node getNode()
  {
    return _node;
  }

  /**
   * Returns the owner node.
   *
   * @return the owner node
   */
  public Node getOwnerNode()
  {
    return _ownerNode;
  }

  // constructor marked private so that no instances can be created
  private PropertyEditorContext()
  {
    // nothing to do
  }

  /**
   * These fields are filled only for the length of a setContext call on the shared instance.
   */
  private XmlContext _xmlContext;
  private XmlKey _key;
  private Node _node;
  private Node _ownerNode;

  private static final PropertyEditorContext _PRIVATE_INSTANCE =
    new PropertyEditorContext();
}
