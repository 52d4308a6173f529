package oracle.bali.xml.model.datatransfer.operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

///////////////////////////////////////////////////////////////////////////////
/**
 * @hide
 */
public abstract class AbstractPositionTargetingOperation
    extends AbstractSingleFlavorOperation
{

    protected List getApplicableDataAndPositionsImpl(AbstractModel model,
                                                     List positions,
                                                     List dataInfos)
    {
        ArrayList ret = new ArrayList(dataInfos.size());
        
        for (Iterator itor = dataInfos.iterator(); itor.hasNext(); )
        {
            TransferDataInfo info = (TransferDataInfo) itor.next();
            Object datum = null;
            try
            {
                // A lightweight fetch that may leave datum null. An IOException is swallowed and
                // also leaves datum null, so the hooks below must accept null.
                datum = info.getData(FetchMode.NO_SIDE_EFFECTS, false);
            }
            catch (IOException e)
            {
            }

            if (isValidData(model, info, datum))
            {
                // The set is rebuilt for each data item. Duplicates are removed after conversion,
                // so two original positions that convert to the same position contribute it only
                // once.
                HashSet alreadyUsed = new HashSet(17);
                ArrayList validPositions = new ArrayList(positions.size());
                for (Iterator posItor = positions.iterator(); posItor.hasNext();)
                {
                    DomPosition originalPos = (DomPosition) posItor.next();
                    DomPosition pos = convertPosition(model, originalPos, datum);
                    // The order of these checks matters. A null from convertPosition skips the
                    // position, and a duplicate never reaches isValidPosition.
                    if (    (pos != null)
                         && alreadyUsed.add(pos)
                         && isValidPosition(model, pos, info, datum))
                    {
                        validPositions.add(pos);
                    }

                } // end iterate over positions

                if (!validPositions.isEmpty())
                {
                    validPositions.trimToSize();
                    ret.add(new DataAndPositions(info, validPositions));
                }

            } // end if data is valid
        } // end iterate over data

        // Unlike the node-targeting variant, this returns a new, possibly empty list rather than
        // the shared empty list.
        return ret;
    }

    /**
     * Hook that filters whole data items. The default accepts everything, and datum may be null.
     */
    protected boolean isValidData(AbstractModel model,
                                  TransferDataInfo info,
                                  Object datum)
    {
        return true;
    }
    
    /**
     * Hook that filters a single converted position. The default accepts everything, and datum may
     * be null.
     */
    protected boolean isValidPosition(AbstractModel model,
                                      DomPosition pos,
                                      TransferDataInfo info,
                                      Object datum)
    {
        return true;
    }
    
    /**
     * Defines a conversion hook which can take position P and convert it to 
     * some other position Q before the target position is validated in
     * {@link #isValidPosition}.
     * @param model the model in question
     * @param originalPos the original position that the user hovered over
     * @param datum the datum being dragged/pasted (or <code>null</code> if this
     *              datum is being requested in the "lightweight" way where a
     *              data object doesn't need be be actually materialized)
     * @return a position to be used as the target position, or
     *         <code>null</code> to skip this position
     */
    protected DomPosition convertPosition(AbstractModel model,
                                          DomPosition originalPos,
                                          Object datum)
    {
        return originalPos;
    }
}
