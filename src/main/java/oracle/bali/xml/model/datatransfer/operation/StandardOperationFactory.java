/*
 * Supplies the default candidate operations for a transfer. Each call builds a new list of five
 * operations in a fixed order and ignores both the context and the data. The move operation wraps
 * the same copy instance that is listed first.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.model.XmlContext;
import oracle.javatools.datatransfer.ExtendedTransferable;

public class StandardOperationFactory implements OperationFactory
{
  public StandardOperationFactory()
  {
  }


  public List createRelevantOperations(XmlContext context, ExtendedTransferable data)
  {
    ArrayList candidateOps = new ArrayList(5);

    // create some copy stuff
    CopyOperation xmlOp = new CopyOperation();
    candidateOps.add(xmlOp);
    candidateOps.add(new MoveOperation(xmlOp));
    candidateOps.add(new CreateFromXmlKeyOperation());
    candidateOps.add(new CreateFromFragmentOperation());
    candidateOps.add(new SurroundOperation());

    return candidateOps;
  }

}
