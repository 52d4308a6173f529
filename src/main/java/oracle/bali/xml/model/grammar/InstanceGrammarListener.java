package oracle.bali.xml.model.grammar;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.grammar.GrammarIdentifier;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.instance.XmlInstanceGrammarProvider;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.event.XmlModelAdapter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Listens to model-changed events and configures the instance grammar.
 */
public class InstanceGrammarListener extends XmlModelAdapter
{
    /**
     * Creates a new instance-grammar listener.
     */
    public InstanceGrammarListener()
    {
    }

    /**
     * Invoked after this listener is attached to an XML model.
     * @param event an event describing the attachment of this
     *   listener to an XML model
     */
    public void listenerAttached(
        XmlModelEvent event)
    {
        // process the event when we first attach to the model
        _processEvent(event);
    }

    /**
     * Invoked after this listener is detached from an XML model.
     * @param event an event describing the detachment of this
     *   listener from an XML model
     */
    public void listenerDetached(
        XmlModelEvent event)
    {
        // process the event when we detach from the model
        _processEvent(event);
    }

    /**
     * Invoked after a change is made to an XML model.
     * @param event an event describing a change to an XML model
     */
    public void modelChanged(
        XmlModelEvent event)
    {
        // process the model changed event
        _processEvent(event);
    }

    /**
     * Every event type funnels here, so attach, detach and each DOM change all rebuild the
     * instance grammar identifiers from scratch rather than patching them incrementally.
     */
    private void _processEvent(
        XmlModelEvent event)
    {
        AbstractModel model = event.getModel();
        XmlContext context = model.getContext();

        GrammarProvider contextProvider = context.getGrammarProvider();
        // Events that leave the DOM tree unchanged return early, so the provider keeps whatever
        // identifiers it was last given.
        if (!event.isDomTreeChanged() ||
            !(contextProvider instanceof XmlInstanceGrammarProvider))
        {
            // do nothing if the tree hasn't changed, or if the context
            // is not configured to use instance grammars
            return;
        }

        XmlInstanceGrammarProvider instanceProvider =
            (XmlInstanceGrammarProvider) contextProvider;
        // Both values stay null or empty when the document has no doctype or no schema hints, and
        // are still pushed to the provider, clearing any earlier grammars.
        GrammarIdentifier dtdIdentifier = null;
        Set schemaIdentifiers = new HashSet();

        Document document = model.getDocument();
        if (document != null)
        {
            // create a GrammarIdentifier for the document type, if available
            DocumentType docType = document.getDoctype();
            if (docType != null)
            {
                String publicId = docType.getPublicId();
                String systemId = docType.getSystemId();

                // A doctype with neither a public nor a system id yields no DTD identifier.
                if ((publicId != null) || (systemId != null))
                {
                    dtdIdentifier = _createIdentifier(context,
                        null, publicId, systemId);
                }
            }

            // create GrammarIdentifiers for the schemas
            Element root = document.getDocumentElement();
            if (root != null)
            {
                // This cast assumes the DOM implementation supports the traversal module; a
                // document that does not will throw ClassCastException here.
                DocumentTraversal dt = (DocumentTraversal) document;
                NodeIterator iter =
                    dt.createNodeIterator(root,
                        NodeFilter.SHOW_ELEMENT, null, false);

                // The iterator walks the root and every descendant element in document order, so
                // schema hints on nested elements are collected too, not only those on the root.
                for (Node next = iter.nextNode(); next != null;
                    next = iter.nextNode())
                {
                    // The cast is valid because the iterator was created with SHOW_ELEMENT only.
                    Element element = (Element) next;

                    if (element.hasAttributes())
                    {
                        Attr schemaLoc =
                            element.getAttributeNodeNS(
                                "http://www.w3.org/2001/XMLSchema-instance",
                                "schemaLocation");
                        Attr noNamespace =
                            element.getAttributeNodeNS(
                                "http://www.w3.org/2001/XMLSchema-instance",
                                "noNamespaceSchemaLocation");

                        // An element may carry both attributes; each is processed independently
                        // into the same set.
                        if (schemaLoc != null)
                        {
                            _processSchemaLocationAttr(
                                context, schemaLoc, schemaIdentifiers);
                        }
                        if (noNamespace != null)
                        {
                            _processNoNamespaceAttr(
                                context, noNamespace, schemaIdentifiers);
                        }
                    }
                }

                // Detaching releases the iterator, since it is not reused after the walk.
                iter.detach();
            }
        }

        // Subclasses may replace the collected set here, after all attributes are gathered and
        // before anything reaches the provider.
        schemaIdentifiers =
            findSchemaIndentifiersHook(context, schemaIdentifiers);

        // Set the grammars into the context only at the end. Do not set the
        // grammars before processing all of the attributes
        // so that we can avoid potentially premature, and expensive,
        // grammar parsing.
        instanceProvider.setSchemaIdentifiers(schemaIdentifiers);
        // The DTD identifier is set last, after the schema identifiers.
        instanceProvider.setDtdIdentifier(dtdIdentifier);
    }

    // this is here as a hook for subclasses who wish to override
    // the default schema identifiers
    protected Set findSchemaIndentifiersHook(XmlContext context,
        Set identifiers)
    {
        // By default the collected set is returned unchanged, and the same instance is then handed
        // to the provider.
        return identifiers;
    }

    /**
     * The schemaLocation value is read as namespace/location pairs, e.g. "ns1 a.xsd ns2 b.xsd"
     * gives two identifiers.
     */
    private void _processSchemaLocationAttr(
        XmlContext context,
        Attr attr,
        Set identifiers)
    {
        String value = attr.getValue();
        if (value != null)
        {
            List tokens = _getTokens(value);
            int numTokens = tokens.size();

            int currentNamespace = 0;
            // With an odd token count the trailing unpaired namespace is ignored; with fewer than
            // two tokens nothing is added.
            for (int currentLocation = 1; currentLocation < numTokens;
                currentLocation += 2)
            {
                String sNamespace = (String) tokens.get(currentNamespace);
                String sLocation = (String) tokens.get(currentLocation);

                GrammarIdentifier temp =
                    _createIdentifier(context, sNamespace,
                        null, sLocation);
                // The set collapses duplicate identifiers when the same pair appears on several
                // elements.
                identifiers.add(temp);
                currentNamespace += 2;
            }
        }
    }

    private void _processNoNamespaceAttr(
        XmlContext context,
        Attr attr,
        Set identifiers)
    {
        String value = attr.getValue();
        // An empty noNamespaceSchemaLocation adds nothing.
        if (value != null && value.length() > 0)
        {
            GrammarIdentifier temp =
                _createIdentifier(context, null, null, value);
            identifiers.add(temp);
        }
    }

    /**
     * This splits on XML whitespace (space, tab, LF, FF, CR), collapsing runs of it, so "  a \t b
     * " gives ["a", "b"].
     */
    private List _getTokens(String spaceSeparatedList)
    {
        // Only a null input returns the shared immutable empty list; any other input returns a new
        // mutable list.
        List tokens = Collections.EMPTY_LIST;

        if (spaceSeparatedList != null)
        {
            tokens = new ArrayList(6);
            char[] chars = spaceSeparatedList.toCharArray();
            int iter = 0;
            int startTokenOffset = -1;

            for (; iter < chars.length; iter++)
            {
                char currentChar = chars[iter];

                switch (currentChar)
                {
                    case ' ' :
                    case '\t' :
                    case '\n' :
                    case 0xC /* '\f' */:
                    case '\r' :

                        if (startTokenOffset != -1)
                        {
                            String token =
                                new String(chars, startTokenOffset,
                                    iter - startTokenOffset);
                            tokens.add(token);
                            startTokenOffset = -1;
                        }

                        // The continue skips the rest of the loop body, so a whitespace character
                        // never starts a token.
                        continue;

                    default :
                        if (startTokenOffset == -1)
                            startTokenOffset = iter;

                        break;
                }
            }

            // This flushes a token that runs up to the end of the string and so has no trailing
            // whitespace.
            if (startTokenOffset != -1)
            {
                String token =
                    new String(chars, startTokenOffset, iter -
                        startTokenOffset);
                tokens.add(token);
                startTokenOffset = -1;
            }
        }

        return tokens;
    }

    /**
     * A null location still produces an identifier, with a null resolved location.
     */
    private GrammarIdentifier _createIdentifier(
        XmlContext context,
        String namespace,
        String publicId,
        String location)
    {
        String resolvedLocation = _resolveLocation(context, location);

        return
            GrammarIdentifier.getGrammarIdentifier(namespace, publicId,
                resolvedLocation);
    }

    private String _resolveLocation(XmlContext context, String location)
    {
        if (location != null)
        {
            URL resolvedURL =
                context.getURLForRelativePath(location);
            // When the context cannot resolve the path, the raw location string is used as-is.
            if (resolvedURL != null)
                return resolvedURL.toExternalForm();
        }

        return location;
    }
}
