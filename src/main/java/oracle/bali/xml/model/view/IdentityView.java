package oracle.bali.xml.model.view;

import java.util.List;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Node;

/**
 * XML view that has the same nodes and structure as the base model.
 */
public class IdentityView extends XmlView
  {

   /**
    * Value returned by requiresValidModel.
    */
  private final boolean       _requiresValidModel;

   /**
    * Value returned by validatesTransactions.
    */
  private final boolean       _validatesTransactions;


   /**
    * Construct an IdentityView.
    * @param requiresValidModel the return value of requiresValidModel
    * @param validatesTransactions the return value of validatesTransactions
    */
  public IdentityView( boolean requiresValidModel,
                       boolean validatesTransactions )
    {
    // Both flags are fixed at construction and never change afterwards.
    _requiresValidModel = requiresValidModel;
    _validatesTransactions = validatesTransactions;
    }

   /**
    * Returns the _requiresValidModel private field, which is set in the
    * constructor
    * @return the _requiresValidModel private field published as read-only
    * @see oracle.bali.xml.model.XmlView#requiresValidModel
    */
  public boolean requiresValidModel()
    {
    return _requiresValidModel;
    }

   /**
    * Returns the _validatesTransactions private field, which is set in the
    * constructor
    * @return the _validatesTransactions private field published as read-only
    * @see oracle.bali.xml.model.XmlView#validatesTransactions
    */
  protected boolean validatesTransactions()
    {
    return _validatesTransactions;
    }

   /**
    * Returns the selection on the base model
    * @return the model.selection
    * @see oracle.bali.xml.model.XmlView#getSelection
    */
  public Selection getSelection()
    {
    // The view keeps no selection of its own; callers see and change the base model's selection.
    return getBaseModel().getSelection();
    }

   /**
    * Returns the same node as the base model does when called with
    * <code>oldNodePath</code>.
    * @param  oldNodePath the old path to a node on the model
    * @return the node specified by <code>oldNodePath</code>
    * @see oracle.bali.xml.model.XmlView#remapNode
    */
  public Node remapNode( List oldNodePath )
    {
    // Remapping is left to the base model because view nodes are model nodes.
    return getBaseModel().remapNode( oldNodePath );
    }

   /**
    * Returns the <code>modelPosition</code> that was passed in
    * @param  modelPosition a position on the base model
    * @return the <code>modelPosition</code> parameter
    * @see oracle.bali.xml.model.XmlView#modelToView
    */
  public DomPosition modelToView( DomPosition modelPosition )
    {
    // The view and model share positions, so conversion in either direction returns the argument
    // unchanged.
    return modelPosition;
    }

   /**
    * Returns the <code>viewPostion</code> that was passed in
    * @param  viewPosition a position on the view of the base model
    * @return the <code>viewPosition</code> parameter
    * @see oracle.bali.xml.model.XmlView#viewToModel
    */
  public DomPosition viewToModel( DomPosition viewPosition )
    {
    return viewPosition;
    }

   /**
    * Returns the <code>modelNode</code> that was passed in
    * @param  modelNode a node on the base model
    * @return the <code>modelNode</code> parameter
    * @see oracle.bali.xml.model.XmlView#modelToView
    */
  public Node modelToView( Node modelNode)
    {
    return modelNode;
    }

   /**
    * Returns the <code>viewNode</code> that was passed in
    * @param  viewNode a node on the view
    * @return the <code>viewNode</code> parameter
    * @see oracle.bali.xml.model.XmlView#viewToModel
    */
  public Node viewToModel( Node viewNode )
    {
    return viewNode;
    }

   /**
    * Returns the <code>modelNodeSet</code> that was passed in
    * @param  modelNodeSet a set of nodes on the model
    * @return the <code>modelNodeSet</code> parameter
    * @see oracle.bali.xml.model.XmlView#modelNodeSetToViewNodeSet
    */
  public Set modelNodeSetToViewNodeSet( Set modelNodeSet,
                                        Set mutableOutSet )
    {
    // The out set is never filled here; callers must use the returned set, which is the input set
    // itself.
    return modelNodeSet;
    }

   /**
    * Returns the document tree traversal.
    * @return the document tree traversal
    * @see oracle.bali.xml.model.XmlView#getTreeTraversal
    */
  protected TreeTraversal getTreeTraversalImpl()
    {
    // The plain document traversal is used, so the view shows every model node in its usual order.
    return DocumentTreeTraversal.INSTANCE;
    }

  }
