package oracle.bali.xml.model.datatransfer.operation;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.share.GroupingAction;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.TransferDataInfo;

/**
 * Represents a general operation that may be done on a model
 * (e.g. copy, move).  Operations can return a
 * Swing Action (via the createAsAction() method), which, when executed,
 * apply this operation using data from a particular TransferDataInfo.
 */
public abstract class Operation
{
  /**
   * The rank for standard operations.
   */
  public static final float STANDARD_OPERATIONS_RANK = 0.9f;

  public abstract int getSupportedActions();

  public boolean doesActionMutateModel()
  {
    return true;
  }

  /**
   * Returns the applicable data and corresponding positions
   * for the input model.
   *
   * @param model target of the operation
   * @param positions locations that are interested in participating
   *         in the operation
   * @param transferable Data being provided to be used in the operation
   * @return List of zero or more {@link DataAndPositions} objects
   */
  public abstract List getApplicableDataAndPositions(AbstractModel model,
                                                     List positions,
                                                     ExtendedTransferable transferable);

  /**
   * Applies this operation to the given model at the given position.
   *
   * @param model XML Model
   * @param data  the transfer data to use
   */
  public abstract boolean apply(AbstractModel model, DomPosition pos,
                                TransferDataInfo data,
                                TransactionToken token) throws IOException, XmlCommitException;


  /**
   * A convenience method to get an Action (collection)
   * from a list of DataAndPositions objects.
   */
  public Action createAsAction(AbstractModel model, List listOfDataAndPositions)
  {
    // common case: a single data item
    if (listOfDataAndPositions.size() == 1)
    {
      DataAndPositions dap = (DataAndPositions)listOfDataAndPositions.get(0);
      TransferDataInfo data = dap.getData();
      List positions = dap.getPositions();
      String dataDisplayName = getDisplayName(model, data);

      // A single data item with one position becomes a plain action; with several positions, each
      // becomes a child action named by its position.
      if (positions.size() == 1)
      {
        Action action = new PerformOperationAction(this, model, data,
                                                   (DomPosition)positions.get(0));
        action.putValue(Action.NAME, dataDisplayName);
        return action;
      }
      else
      {
        GroupingAction grouping = new GroupingAction();
        grouping.putValue(Action.NAME, dataDisplayName);
        for (Iterator itor = positions.iterator(); itor.hasNext();)
        {
          DomPosition position = (DomPosition)itor.next();
          Action action = new PerformOperationAction(this, model, data, position);
          action.putValue(Action.NAME, getPositionDisplayName(model, position));
          grouping.addChildAction(action);
        }

        return grouping;
      }
    }
    else
    {
      // For several data items, only the first position of each item is offered, and each child is
      // named by its short description or by toString.
      GroupingAction grouping = new GroupingAction();
      grouping.putValue(Action.NAME, getDisplayName(model, null));
      for (Iterator itor = listOfDataAndPositions.iterator(); itor.hasNext();)
      {
        DataAndPositions dap = (DataAndPositions)itor.next();
        TransferDataInfo data = dap.getData();

        Action action = new PerformOperationAction(this, model, data,
                                                   (DomPosition)dap.getPositions().get(0));
        Object md = data.getMetadata(TransferDataInfo.METADATA_SHORT_DESCRIPTION);
        String desc = md instanceof String ? (String)md : data.toString();
        action.putValue(Action.NAME, desc);
        grouping.addChildAction(action);
      }

      return grouping;
    }
  }

  /**
   * Return an explanatory string to be used as part of a bigger phrase, such
   * as a Menu item.
   *
   * @return a translated message.
   */
  public abstract String getDisplayName(AbstractModel model, TransferDataInfo data);

  /**
   * Get a position name.
   */
  protected final String getPositionDisplayName(AbstractModel model,
                                                DomPosition position)
  {
    String key;
    // A position that is neither before nor after is treated as inside.
    if (position.isBefore())
      key = "BeforePosition";
    else if (position.isAfter())
      key = "AfterPosition";
    else
      key = "InsidePosition";
    // The read lock protects the metadata lookup on the target node; the finally block releases it
    // even if translation throws.
    model.acquireReadLock();
    try
    {
      return model.getTranslatedString
        (key, model.getXmlMetadataResolver().getMediumDisplayName(position.getTargetNode()));
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  //
  // Inner Classes
  //

  public static class RejectOperatingAndDontQueryLowerRankedOps
    extends RuntimeException
  {
  }

  //
  // Data
  //

  /**
   * The class name followed by "-flattened name".
   */
  public static final String FLATTENED_NAME =
    new StringBuffer().append(loadClass("oracle.bali.xml.model.datatransfer.operation.Operation").getName()).append("-flattened name").toString();

  /**
   * Get the suitability of this operation .  The more suitable an operation
   * is, the earlier in a context menu it will be displayed.  If two operations return
   * the same value for suitability, then the order of the menu items is
   * undeterminable
   */
  public abstract float getSuitabilityRank();


/**
 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
 */
static Class loadClass(String name)
{
  try
  {
    // Loading by a string name gives the class object without a class literal; a missing class is
    // turned into an error rather than a checked exception.
    return Class.forName(name);
  }
  catch (ClassNotFoundException e)
  {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
}
