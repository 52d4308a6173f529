/*
 * Pairs one transfer data info with the list of positions where it can be applied; the operations
 * in this package build these as their applicability results. The constructor rejects null data
 * and a null or empty list, so every instance has at least one position. The list is stored as
 * given, not copied, so later changes by the caller show through getPositions.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.util.List;

import oracle.javatools.datatransfer.TransferDataInfo;

/**
 * @hide
 */
public final class DataAndPositions
{
    private final List _positions;
    private final TransferDataInfo _data;

    public DataAndPositions(TransferDataInfo data,
                            List positions)
    {
        if ((positions == null) || positions.isEmpty())
        {
            throw new IllegalArgumentException("no positions!");
        }
        if (data == null)
        {
            throw new IllegalArgumentException("null data!");
        }
        _positions = positions;
        _data = data;
    }

    public List getPositions()
    {
        return _positions;
    }

    public TransferDataInfo getData()
    {
        return _data;
    }

    public String toString()
    {
        return new StringBuffer()
              .append("[")
              .append("data=").append(_data)
              .append(", pos=").append(_positions)
              .append("]").toString();
    }
}
