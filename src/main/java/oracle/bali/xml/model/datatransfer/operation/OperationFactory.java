package oracle.bali.xml.model.datatransfer.operation;

import java.util.List;

import oracle.bali.xml.model.XmlContext;
import oracle.javatools.datatransfer.ExtendedTransferable;

/**
 * Makes the operations that may apply some transferred data to a model.
 *
 * @see OperationManager#registerOperationFactory
 */
public interface OperationFactory
{
  /**
   * Returns the operations that may apply the data in the context; each one later tells
   * whether it applies at a position.
   */
  public List createRelevantOperations(XmlContext context, ExtendedTransferable data);
}
