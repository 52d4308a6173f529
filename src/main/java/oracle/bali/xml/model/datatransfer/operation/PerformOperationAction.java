package oracle.bali.xml.model.datatransfer.operation;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.TransferDataInfo;

/**
 *
 * This action instance can be used to perform an operation
 * provided necessary inputs such as a AbstractModel, TransferDataInfo and the DomPosition
 * of the location near which the operation should
 * be performed.
 */
@SuppressWarnings("serial")
public final class PerformOperationAction extends AbstractAction
{
  /**
   *
   * This action will perform the specified operation given a
   * AbstractModel, DomPosition, and TransferDataInfo inputs.
   */
  public PerformOperationAction(Operation operation, oracle.bali.xml.model.AbstractModel model, TransferDataInfo data, DomPosition position)
  {
    _operation = operation;
    _model = model;
    _data = data;
    _position = position;
  }

  public void actionPerformed(ActionEvent event)
  {
    // first create a token
    TransactionToken token = _model.getContext().createTransactionToken();
    if (token != null)
      token.setOwnerIfUnset(this);

    boolean success = false;

    try
    {
      success = _operation.apply(_model,
                                 _position,
                                 _data,
                                 token);
    }
    catch (IOException e)
    {
      // A failed apply is printed, not thrown. Dispatch in the finally block still runs with
      // success false.
      e.printStackTrace();
      success = false;
      return;
    }
    catch (XmlCommitException e)
    {
      e.printStackTrace();
      success = false;
      return;
    }
    finally
    {
      TransactionToken.dispatch(token, this, success);
    }
  }

  // valid context for applying operation
  private final Operation _operation;
  private final AbstractModel _model;
  private final TransferDataInfo _data;
  private final DomPosition _position;
}
