/*
 * Gathers the data-transfer operations that apply to a transferable by asking each registered
 * factory, passing every factory the XmlContext given at construction. Factories are added and
 * removed through the register and unregister methods, and each query returns a fresh list built
 * from the factories' results.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.share.SafeListenerManager;
import oracle.javatools.datatransfer.ExtendedTransferable;

public final class OperationManager
{
  public OperationManager(XmlContext context)
  {
    initFactories();
    _context = context;
  }

  /**
   * Query registered operation factories to get back relevant operations
   * for the passed in transferable.
   */
  public List createApplicableOperations(ExtendedTransferable trans)
  {
    List ops = new LinkedList();
    for (Iterator facItor = _factories.iterator(); facItor.hasNext();)
    {
      OperationFactory factory = (OperationFactory)facItor.next();

      // Results are appended in factory iteration order; operations from different factories are
      // not merged or deduplicated, and a factory returning an empty collection adds nothing.
      ops.addAll(factory.createRelevantOperations(_context, trans));
    }
    return ops;
  }

  public void registerOperationFactory(OperationFactory factory)
  {
    _factories.addListener(factory);
  }

  public void unregisterOperationFactory(OperationFactory factory)
  {
    _factories.removeListener(factory);
  }

  private void initFactories()
  {
    // holds the registered operation factories
    _factories = new SafeListenerManager();
  }

  private final XmlContext _context;
  private SafeListenerManager _factories;
}
