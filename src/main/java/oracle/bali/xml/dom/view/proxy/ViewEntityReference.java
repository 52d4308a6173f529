package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.DOMException;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

//---------------------------------------------------------------------
/**
 * This class provides an EntityReference view on an underlying model
 *	EntityReference.  This class does not hold the data; it only
 *	contains a filter.  All data is obtained from the underlying model.
 *	Therefore this class does not ensure that the contents of the
 *	view are up to date.  See the comments in ViewDocument for more
 *	background.
 */

public class ViewEntityReference
    extends ViewNode
    implements EntityReference
{
    protected ViewEntityReference(Node proxiedNode)
    {
        super(proxiedNode);
    }

    /**
     * The name comes from the model reference. It is null when the proxied node is not an
     * EntityReference.
     */
    public String getNodeName()
    {
        EntityReference reference = getProxiedEntityReference();
        if (reference != null)
        {
            return reference.getNodeName();
        }

        return null;
    }

    public String getNodeValue()
        throws DOMException
    {
        return null;
    }

    public void setNodeValue(String nodeValue)
        throws DOMException
    {
        if (nodeValue != null)
        {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                   "Entity References can not have node values");
        }
    }

    public short getNodeType()
    {
        return Node.ENTITY_REFERENCE_NODE;
    }

    /**
     * Uses an instanceof check instead of a cast, so a proxied node of another kind yields null
     * rather than throwing.
     */
    protected EntityReference getProxiedEntityReference()
    {
        Node proxiedNode = getProxiedNode();
        if (proxiedNode instanceof EntityReference)
        {
            return (EntityReference)proxiedNode;
        }

        return null;
    }
}
