/*
 * Wraps a model Element as a view element whose name and attributes are read from the proxied
 * node, while every attribute mutator throws the exception from getNoModificationException().
 * Attributes are exposed through an inner NamedNodeMap built on first use over the model element's
 * own attribute map. That map wraps each model Attr in a ViewAttr the first time it is reached by
 * index or name. It caches the wrapper by local name, or by a namespace and local-name pair, so
 * repeated lookups return the same view object. Length and existence checks go straight to the
 * model map and create no wrappers.
 */
package oracle.bali.xml.dom.view.proxy;

import java.util.HashMap;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

//---------------------------------------------------------------------
/**
 * This class provides an Element view on an underlying model
 *	Element.  This class does not hold the data; it only contains
 *	a filter.  All data is obtained from the underlying model.
 *	Therefore this class does not ensure that the contents of the
 *	view are up to date.  See the comments in ViewDocument for more
 *	background.
 */

public class ViewElement
    extends ContainerViewNode
    implements Element
{
    ViewElement(Node proxiedNode)
    {
        super(proxiedNode);
    }

    /**
     * Uses the proxied element's own name when DomUtils.asElement yields an Element. Otherwise it
     * builds prefix:localName, for example prefix "x" and local name "a" size the buffer to 1 + 1
     * + 1 = 3 and give "x:a"; with a null or empty prefix the local name alone is returned.
     */
    public String getNodeName()
    {
        Element proxiedElement = getProxiedElement();
        if (proxiedElement != null)
        {
            return proxiedElement.getNodeName();
        }

        String prefix = getPrefix();
        int prefixLength = (prefix != null) ? prefix.length() : 0;
        String localName = getLocalName();

        if (prefixLength != 0)
        {
            int bufferSize = prefixLength + 1 + localName.length();
            StringBuffer buffer = new StringBuffer(bufferSize);

            buffer.append(prefix);
            buffer.append(':');
            buffer.append(localName);

            return buffer.toString();
        }

        return localName;
    }

    public String getNodeValue()
        throws DOMException
    {
        return null;
    }

    /**
     * Setting null is a no-op because an element's value is always null; any other value throws
     * NO_MODIFICATION_ALLOWED_ERR.
     */
    public void setNodeValue(String nodeValue)
        throws DOMException
    {
        if (nodeValue != null)
        {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                   "Elements can not have node values");
        }
    }

    public short getNodeType()
    {
        return Node.ELEMENT_NODE;
    }

    public final String getTagName()
    {
        return getNodeName();
    }

    /**
     * A missing attribute yields "" rather than null, so an empty value and an absent attribute
     * look the same here; hasAttribute tells them apart.
     */
    public String getAttribute(String name)
    {
        Attr attributeNode = getAttributeNode(name);
        if (attributeNode != null)
        {
            return attributeNode.getNodeValue();
        }
        else
        {
            return "";
        }
    }

    public void setAttribute(String name, String value)
        throws DOMException
    {
        throw getNoModificationException();
    }

    public void removeAttribute(String name)
        throws DOMException
    {
        throw getNoModificationException();
    }

    /**
     * Goes through the view map, so the result is a ViewAttr wrapping the model attribute, looked
     * up with a null namespace.
     */
    public Attr getAttributeNode(String name)
    {
        return (Attr)getAttributes().getNamedItem(name);
    }

    public Attr setAttributeNode(Attr newAttr)
        throws DOMException
    {
        throw getNoModificationException();
    }

    public Attr removeAttributeNode(Attr oldAttr)
        throws DOMException
    {
        throw getNoModificationException();
    }

    public NodeList getElementsByTagName(String name)
    {
        return null;
    }

    public String getAttributeNS(String namespaceURI, String localName)
    {
        Attr attr = getAttributeNodeNS(namespaceURI, localName);
        if (attr != null)
        {
            return attr.getNodeValue();
        }
        else
        {
            return "";
        }
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName,
                               String value)
        throws DOMException
    {
        throw getNoModificationException();
    }

    public void removeAttributeNS(String namespaceURI, String localName)
        throws DOMException
    {
        throw getNoModificationException();
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName)
    {
        return (Attr)getAttributes().getNamedItemNS(namespaceURI, localName);
    }

    public Attr setAttributeNodeNS(Attr newAttr)
        throws DOMException
    {
        throw getNoModificationException();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI,
                                           String localName)
    {
        return null;
    }

    /**
     * Checks with a null namespace, the same lookup getAttributeNode uses.
     */
    public boolean hasAttribute(String name)
    {
        return hasAttributeNS(null, name);
    }

    /**
     * Asks the model map directly, so no ViewAttr is created just to answer.
     */
    public boolean hasAttributeNS(String namespaceURI, String localName)
    {
        return _getAttrMap().hasNodeNS(namespaceURI, localName);
    }

    public NamedNodeMap getAttributes()
    {
        // Use the view attribute map so that attributes are returned as
        // view nodes.
        return _getAttrMap();
    }

    /**
     * Counts the model's attributes, including ones never wrapped yet.
     */
    public boolean hasAttributes()
    {
        return _getAttrMap().getLength() != 0;
    }

    /**
     * Returns the proxied node as an Element.
     */
    protected Element getProxiedElement()
    {
        return DomUtils.asElement(getProxiedNode());
    }

    /**
     * Lazily creates the map of view attributes wrapping the proxied
     * node's attributes.  The map handles 2 kinds of keys:
     * non-namespace local names and namespace pairs.
     */
    private DelegatingNamedNodeMap _getAttrMap()
    {
        // Built on first use over the model node's attribute map and then reused, so later
        // attributes added to that map show up through it.
        if (_attrMap == null)
        {
            NamedNodeMap proxiedAttrs = getProxiedNode().getAttributes();
            _attrMap = new DelegatingNamedNodeMap(proxiedAttrs);
        }

        return _attrMap;
    }

    private class DelegatingNamedNodeMap
        implements NamedNodeMap
    {
        public DelegatingNamedNodeMap(NamedNodeMap proxiedMap)
        {
            initFields();

            _proxiedMap = proxiedMap;
        }

        private NamedNodeMap _getProxiedMap()
        {
            return _proxiedMap;
        }

        public Node getNamedItem(String name)
        {
            return getNamedItemNS(null, name);
        }

        public Node setNamedItem(Node arg)
            throws DOMException
        {
            throw getNoModificationException();
        }

        public Node removeNamedItem(String name)
            throws DOMException
        {
            throw getNoModificationException();
        }

        /**
         * Reads the model attribute at index. If wrappers already exist it looks for a cached one
         * under the attribute's key, and otherwise wraps and caches it. While the cache is still
         * null, the key stays null and _createViewAttr derives it. An index out of range gives
         * null from the model map, and null is returned.
         */
        public Node item(int index)
        {
            Node attr = _getProxiedMap().item(index);
            Object key = null;

            if (attr != null)
            {
                // See if we already have a mapping installed
                if (_attrs != null)
                {
                    key = _getAttrKey(attr.getNamespaceURI(),
                                      DomUtils.getLocalName(attr));

                    Node proxiedAttr = (Node)_attrs.get(key);
                    if (proxiedAttr != null)
                    {
                        return proxiedAttr;
                    }
                }

                // Create the view attribute and insert it into the map so
                // it can be found for later lookups.
                attr = _createViewAttr(key, attr);
            }

            return attr;
        }

        /**
         * Delegates to the model map, so the count follows the model even for attributes never
         * wrapped.
         */
        public int getLength()
        {
            return _getProxiedMap().getLength();
        }

        public boolean hasNodeNS(String namespaceURI, String localName)
        {
            return _getProxiedMap().getNamedItemNS(namespaceURI,
                                                   localName) != null;
        }

        /**
         * Tries the wrapper cache first when it exists. On a miss it fetches the model Attr and
         * wraps it, and a missing attribute returns null without touching the cache.
         */
        public Node getNamedItemNS(String namespaceURI, String localName)
        {
            Node attrNode = null;
            Object key = null;

            if (_attrs != null)
            {
                // See if we already have the attribute proxied
                key = _getAttrKey(namespaceURI, localName);

                attrNode = (Node)_attrs.get(key);
                if (attrNode != null)
                {
                    return attrNode;
                }
            }

            // This node has not yet had an attribute wrapper created
            // for it, so get the model Attr and wrap it.
            attrNode = _getProxiedMap().getNamedItemNS(namespaceURI,
                                                       localName);
            if (attrNode != null)
            {
                attrNode = _createViewAttr(key, attrNode);
            }

            return attrNode;
        }

        public Node setNamedItemNS(Node arg)
            throws DOMException
        {
            throw getNoModificationException();
        }

        public Node removeNamedItemNS(String namespaceURI, String localName)
            throws DOMException
        {
            throw getNoModificationException();
        }

        /**
         * Creates the wrapper with the enclosing element as parent and this element's view
         * document, then records it under its key. On the first call the cache is sized to 1.25
         * times the model attribute count, for example 4 attributes give an initial capacity of 5.
         * An entry already stored under the same key is replaced.
         */
        private ViewAttr _createViewAttr(Object key, Node proxiedAttr)
        {
            ViewAttr attr = new ViewAttr(proxiedAttr);
            attr.setParentNode(ViewElement.this);
            attr.setViewDocument(getViewDocument());

            // Need to form this key if we did not do it in the caller.
            if (key == null)
            {
                String namespace = proxiedAttr.getNamespaceURI();
                String localName = DomUtils.getLocalName(proxiedAttr);
                key = _getAttrKey(namespace, localName);
            }

            // Enter the mapping into the map for later use.
            if (_attrs == null)
            {
                _attrs = new HashMap(
                    (int)(_getProxiedMap().getLength() * 1.25));
            }

            _attrs.put(key, attr);

            return attr;
        }

        /**
         * An attribute without a namespace is keyed by its local name String, for example (null,
         * "id") gives "id". With a namespace, for example ("ns", "id"), the key is a Dual of both
         * values.
         */
        private Object _getAttrKey(String namespaceURI,
                                   String localName)
        {
            Object key = localName;

            if (namespaceURI != null)
            {
                key = new Dual(namespaceURI, localName);
            }

            return key;

        }

        /**
         * The cache stays null until the first wrapper is created, so lookups before then skip it.
         */
        private void initFields()
        {
            _attrs = null;
        }

        /**
         * The model element's attribute map; every lookup and count reads from it.
         */
        private NamedNodeMap  _proxiedMap;
        /**
         * Key (local name or Dual) to ViewAttr wrapper; null until the first wrapper is created.
         */
        private HashMap _attrs;
    }

    /**
     * These DOM Level 3 Element methods call __nyi() and then return null or nothing.
     */
    public TypeInfo getSchemaTypeInfo() { __nyi(); return null; }
    public void setIdAttribute(String name, boolean isId) throws DOMException { __nyi(); }
    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException { __nyi(); }
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException { __nyi(); }

    /**
     * The view attribute map, created by _getAttrMap on first use.
     */
    private DelegatingNamedNodeMap _attrMap;
}
