package oracle.bali.xml.util;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.KeyStroke;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.task.FixedNameTransactionTask;

import org.w3c.dom.Node;

/**
 * Action for calling <code>NodeCustomizer</code>.
 *
 * <p>Extends <code>XmlSingleSelectionAction</code> in order to override 
 * the <code>isEnabledImpl(Node)</code> method.</p>
 *
 * @see NodeCustomizer
 */
public class XmlCustomizeAction extends XmlSingleSelectionAction 
{

  /**
   * Constructs a <code>XmlCustomizeAction</code>.
   */
  public XmlCustomizeAction ()
  {
    // Enter is the accelerator; there is no icon, and "customizeNode" is the key used to configure
    // the action.
    super (null, KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0),
           "customizeNode");

    // Flags the action as one that changes the model, so it is marked as mutating rather than
    // read-only.
    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);
    setEnabled(false);
  }

  //-------------------------------------------------------------------------
  // AbstractAction implementation
  //-------------------------------------------------------------------------

  public void actionPerformed (final ActionEvent evt)
  {
    // Guards against an invocation while disabled, including a re-entrant one, because the action
    // disables itself below until it finishes.
    if (!isEnabled()) return;
    // disable the action while it is running
    setEnabled(false);
  
    // Customization targets the base model even when this action runs against a view, so metadata
    // and context come from the base.
    final AbstractModel           model     = getModel();
    final XmlModel                baseModel = model.getBaseModel();
    final XmlMetadataResolver resolver  = baseModel.getXmlMetadataResolver();
    final XmlContext      context   = baseModel.getContext();

    boolean           setEnabled      = false;
    final Node        node;
    final XmlKey      key;
    final NodeCustomizer  customizer;
 
    // Probe the model to see whether we really can/should 
    // customize this node.
    model.acquireReadLock();
    try
    {
      Node nodeOrView = _getTargetNode (evt);
      // A view node maps to a base-model node; null means the target has no base counterpart and
      // nothing is customized.
      node = _getBaseModelNode (model, nodeOrView); // lookup node on base model
      
      if (node != null)
      {
        key = resolver.getNodeXmlKey(node);
        customizer = XmlModelUtils.getCustomizerOrDefault (baseModel, key, node);
        setEnabled = ((customizer != null) && 
                      customizer.isNodeCustomizable(context, node, key) &&
                      !resolver.isImmutable (node));
      }
      else
      {
        key = null;
        customizer = null;
      }
    }
    finally
    {
      model.releaseReadLock();
    }
    
    // Customize the node, if so, within a transaction
    if (setEnabled)
    {
      // The transaction takes its name from the action's current NAME, which updateName sets from
      // the node's display name.
      FixedNameTransactionTask task = new FixedNameTransactionTask (String.valueOf(getValue(NAME)))
      {
        protected void  performTask(AbstractModel ignoredParam)
          throws XmlCommitException
        {
          boolean ok = customizer.customizeNode(context, node, key);
                
          // Cancelling rolls back the transaction when the customizer reports that nothing was
          // applied.
          if (!ok)
            cancelTask();
        }
      };
      
      task.run(model);
      // Enabling happens only on the customizable path; otherwise the action stays disabled until
      // the selection logic enables it again.
      setEnabled(true);  // enable again
    }
  }

  private Node _getTargetNode (ActionEvent evt)
  {
    // The node associated with this customize action may be defined
    // using an event, or we could default to just the first selected node.
    if ( evt.getSource() instanceof Node )
    {
      // An event whose source is a Node overrides the selection, so callers can customize a
      // specific node.
      return (Node) evt.getSource();
    }
    else
    {
      AbstractModel model = getModel();
      return model.getSelection().getFirstSelectedNode();
    }
  }

  /**
   * Static helper method for testing whether a given node selected by the given
   * model is customizable.
   */
  public static final boolean isNodeCustomizable(AbstractModel model, Node node)
  {
    boolean result = false;
    XmlModel baseModel = model.getBaseModel();
    Node baseModelNode = _getBaseModelNode(model, node);
    if (baseModelNode != null)
    {
      // Unlike actionPerformed, this path asks the base model for the key and skips nodes that
      // have no key.
      XmlKey key = baseModel.getNodeXmlKey (baseModelNode);
      XmlMetadataResolver resolver = baseModel.getXmlMetadataResolver();
      if (key != null)
      {
        NodeCustomizer customizer = XmlModelUtils.getCustomizerOrDefault(baseModel, key, baseModelNode);
        if (customizer != null)
        {
          // The base-model node is passed here, so for a view this checks the mapped base node.
          result = customizer.isNodeCustomizable(model.getContext(),
                                                 baseModelNode, key) && !resolver.isImmutable(baseModelNode);
        }
      }
    }
    return result;
  }
  
  private static Node _getBaseModelNode(AbstractModel model, Node node)
  {
    Node baseModelNode;
    if (model instanceof XmlView)
    {
      // For a view, viewToModel may return null when the view node has no model counterpart.
      baseModelNode = ((XmlView)model).viewToModel(node);
    }
    else
    {
      baseModelNode = node;
    }
    return baseModelNode;
  }

  //-------------------------------------------------------------------------
  // XmlSingleSelectionAction implementation
  //-------------------------------------------------------------------------

  protected boolean isEnabledImpl(Node node)
  {
    return XmlCustomizeAction.isNodeCustomizable(getModel(), node);
  }
  
  protected void updateName(Node firstNode, boolean singleNode)
  {
    AbstractModel model = getModel();
    String name;
    if (model == null)
    {
      name = null;
    }
    else
    {
      String nodeName;
      if (singleNode && (firstNode != null))
      {
        // The node's display name is used only for a single selection; otherwise an empty string
        // is formatted in.
        XmlMetadataResolver resolver = getModel().getXmlMetadataResolver();
        nodeName = resolver.getMediumDisplayName(firstNode);
      }
      else
      {
        nodeName = "";
      }

      String prefix = getModel().getTranslatedString(_PROPERTIES_KEY);
      // The "Properties" resource is a MessageFormat pattern with one argument, {0}, filled by the
      // node name.
      name = MessageFormat.format(prefix,
                                  new Object[] { nodeName });
    }
    putValue(NAME, name);
  }

  // Our action-configured ResourceBundle contains the key which 
  // bears a MessageFormat string which we can use in
  // updateName.
  private final static String _PROPERTIES_KEY = "Properties";
}
