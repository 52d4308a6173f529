/*
 * Works out where each piece of transfer data can go by target node rather than by exact position.
 * getApplicableDataAndPositionsImpl reduces the incoming DomPositions to their distinct target
 * nodes and asks the subclass which nodes each data item applies to. It then maps each chosen node
 * back to the first position that targeted it. apply likewise reduces a position to its target
 * node before calling applyImpl, so subclasses supply only a node-level filter and a node-level
 * action.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.TransferDataInfo;

import org.w3c.dom.Node;

///////////////////////////////////////////////////////////////////////////////
/**
 * @hide
 */
public abstract class AbstractNodeTargetingOperation
    extends AbstractSingleFlavorOperation
{
    /**
     * Must return a non-null list, because the caller tests it with isEmpty. It may return nodes
     * that are not in targetNodes; such nodes are given a position just before themselves.
     */
    protected abstract List getApplicableNodesForDataImpl(AbstractModel model,
                                                          List targetNodes,
                                                          TransferDataInfo data);

    /**
     * Called from apply with the target node of the chosen position. The returned flag is passed
     * back to apply's caller unchanged.
     */
    protected abstract boolean applyImpl(AbstractModel model,
                                         Node targetNode,
                                         TransferDataInfo data,
                                         TransactionToken token)
        throws IOException, XmlCommitException;

    protected final List getApplicableDataAndPositionsImpl(AbstractModel model,
                                                           List positions,
                                                           List dataInfos)
    {
        // nodes keeps the distinct target nodes in first-seen order, and the map remembers only
        // the first position seen for each node. For example, p1 and p2 on node n and p3 on node m
        // give nodes [n, m] with n mapped to p1 and m mapped to p3, so p2 is never returned.
        List nodes = new ArrayList(positions.size());
        Map nodeToFirstPosition = new HashMap(17);
        
        for (Iterator posItor = positions.iterator();
             posItor.hasNext(); )
        {
            DomPosition pos = (DomPosition) posItor.next();
            Node node = pos.getTargetNode();
            if (!nodeToFirstPosition.containsKey(node))
            {
                nodes.add(node);
                nodeToFirstPosition.put(node, pos);
            }
        }
        
        ArrayList ret = new ArrayList(dataInfos.size());
        
        for (Iterator dataItor = dataInfos.iterator();
             dataItor.hasNext(); )
        {
            TransferDataInfo data = (TransferDataInfo) dataItor.next();
            List applicableNodes = getApplicableNodesForDataImpl(model,
                                                                 nodes,
                                                                 data);
            
            // A data item with no applicable node is left out entirely, since DataAndPositions
            // rejects an empty position list.
            if (!applicableNodes.isEmpty())
            {
                List outPosList = new ArrayList(positions.size());
                
                for (Iterator nodeItor = applicableNodes.iterator();
                     nodeItor.hasNext(); )
                {
                    Node node = (Node) nodeItor.next();
                    DomPosition pos = (DomPosition) nodeToFirstPosition.get(node);
                    
                    // The subclass chose a node that no input position targeted, so a position is
                    // made directly before that node.
                    if (pos == null)
                    {
                        outPosList.add(DomPositionFactory.before(node));
                    }
                    else
                    {
                        outPosList.add(pos);
                    }
                }
                
                ret.add(new DataAndPositions(data, outPosList));
            }
        }
        
        if (ret.isEmpty())
        {
            // The shared empty list is immutable, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        else
        {
            ret.trimToSize();
            return ret;
        }
    }

    public final boolean apply(AbstractModel model,
                               DomPosition pos,
                               TransferDataInfo data,
                               TransactionToken token)
        throws IOException, XmlCommitException
    {
        // no position means nothing to apply to
        if (pos == null)
        {
            // A null position is reported as not applied, and applyImpl is not called.
            return false;
        }
        return applyImpl(model, pos.getTargetNode(), data, token);
    }

}
