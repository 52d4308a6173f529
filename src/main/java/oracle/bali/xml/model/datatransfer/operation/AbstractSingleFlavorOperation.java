/*
 * Limits an operation to data of one flavor. getApplicableDataAndPositions takes from the
 * transferable only the data infos of getRequiredDataFlavor and passes them, with the positions,
 * to the subclass's getApplicableDataAndPositionsImpl. When there are no such infos it returns the
 * shared immutable empty list, so the Impl method only ever sees a non-empty list.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.awt.datatransfer.DataFlavor;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.model.AbstractModel;
import oracle.javatools.datatransfer.ExtendedTransferable;

///////////////////////////////////////////////////////////////////////////////
/**
 * @hide
 */
public abstract class AbstractSingleFlavorOperation
    extends Operation
{
    protected abstract DataFlavor getRequiredDataFlavor();
    
    protected abstract List getApplicableDataAndPositionsImpl(AbstractModel model,
                                                              List positions, 
                                                              List dataInfos); 

    public final List getApplicableDataAndPositions(AbstractModel model,
                                                    List positions,
                                                    ExtendedTransferable transferable)
    {
        // Filtering by flavor here means subclasses can assume every info they receive is of their
        // required flavor.
        List infos = transferable.getDataInfos(getRequiredDataFlavor());
        
        if (infos.isEmpty())
        {
            return Collections.EMPTY_LIST;
        }
        else
        {
            return getApplicableDataAndPositionsImpl(model, positions, infos);
        }
    }
}
