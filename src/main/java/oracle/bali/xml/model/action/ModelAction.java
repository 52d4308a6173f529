package oracle.bali.xml.model.action;

import javax.swing.Action;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlModelListener;

/**
 * An action that works on a model. The ActionManager hands it its model: the context's active
 * view for an active view action, else the context's model.
 */
public interface ModelAction extends Action
{
  /**
   * Returns true if the action works on the active view rather than on the context's model.
   */
  public boolean isActiveViewAction();

  /**
   * Returns the model the action works on, or null.
   */
  public AbstractModel getModel();

  /**
   * Sets the model the action works on; null leaves it without one.
   */
  public void setModel(AbstractModel model);

  /**
   * Returns the listener the ActionManager adds to the action's model, or null for none.
   */
  public XmlModelListener getModelListener();
}
