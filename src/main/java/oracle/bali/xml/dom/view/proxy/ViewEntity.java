package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.DOMException;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;

//---------------------------------------------------------------------
/**
 * This class provides an Entity view on an underlying model
 *	Entity.  This class does not hold the data; it only contains
 *	a filter.  All data is obtained from the underlying model.
 *	Therefore this class does not ensure that the contents of the
 *	view are up to date.  See the comments in ViewDocument for more
 *	background.
 */

public class ViewEntity
    extends ViewNode
    implements Entity
{
    protected ViewEntity(Node proxiedNode)
    {
        super(proxiedNode);
    }

    /**
     * The name is the model entity's node name. The proxied node is cast to Entity, so a null
     * result is only possible when there is no proxied node at all.
     */
    public String getNodeName()
    {
        Entity proxiedEntity = getProxiedEntity();
        if (getProxiedEntity() != null)
        {
            return proxiedEntity.getNodeName();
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
                                   "Entitities can not have node values");
        }
    }

    public short getNodeType()
    {
        return Node.ENTITY_NODE;
    }

    /**
     * This is an unchecked cast: a proxied node that is not an Entity throws ClassCastException
     * here.
     */
    protected Entity getProxiedEntity()
    {
        return (Entity)getProxiedNode();
    }

    public String getPublicId()
    {
        Entity proxiedEntity = getProxiedEntity();
        if (proxiedEntity != null)
        {
            return proxiedEntity.getPublicId();
        }

        return null;
    }

    public String getSystemId()
    {
        Entity proxiedEntity = getProxiedEntity();
        if (proxiedEntity != null)
        {
            return proxiedEntity.getSystemId();
        }

        return null;
    }

    public String getNotationName()
    {
        Entity proxiedEntity = getProxiedEntity();
        if (proxiedEntity != null)
        {
            return proxiedEntity.getNotationName();
        }

        return null;
    }

    public String getInputEncoding() { __nyi(); return null; };
    public String getXmlEncoding() { __nyi(); return null; };
    public String getXmlVersion() { __nyi(); return null; };
}
