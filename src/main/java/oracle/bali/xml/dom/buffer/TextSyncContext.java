/*
 * Carries the state for reflecting one DOM mutation into the text buffer: the model, the
 * triggering mutation event and the DomChange being handled. Sync handlers use it to pick the
 * single BufferChange that the DOM change turns into, through the setBufferChange methods, and
 * read it back with getBufferChange. Every locator edit made through it is applied to the model's
 * LocatorManager and also recorded on the DomChange as a RelatedChange. The assertion helpers log
 * at SEVERE, dump the buffer and then throw. Text sync options are read through a wrapper that
 * falls back to defaults when the configured options throw.
 */
package oracle.bali.xml.dom.buffer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.EntityRefLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.textsync.BufferChange;
import oracle.bali.xml.dom.buffer.textsync.InsertBufferChange;
import oracle.bali.xml.dom.buffer.textsync.NoOpBufferChange;
import oracle.bali.xml.dom.buffer.textsync.RemoveBufferChange;
import oracle.bali.xml.dom.buffer.textsync.ReplaceBufferChange;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptions;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.dom.whitespace.WhitespaceMode;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Context class that serves as a sort of miniature model for text sync update
 * information. This class contains the TextSyncOptions specified by the
 * context, as well as the DomChange which triggered the sync,
 * and the resulting BufferChange.
 */

public class TextSyncContext
{
    /**
     * Options are set up before the fields are assigned; this is fine because the options wrapper
     * reads _model only when an option is asked for, not when it is built.
     */
    TextSyncContext(BufferDomModel model,
                    MutationEvent event,
                    DomChange change)
    {
        initOptions();
        _model = model;
        _event = event;
        _change = change;
    }

    public BufferDomModel getModel()
    { return _model; }

    /**
     * Casts the event target, so a target that is not a DOM Node gives a ClassCastException.
     */
    public Node getEventTargetNode()
    { return (Node) _event.getTarget(); }

    /**
     * A no-op still counts as the one chosen buffer change, so a later setBufferChange call trips
     * the assertion in _setRetBufferChange.
     */
    public void setBufferChangeNoOp()
    { _setRetBufferChange(new NoOpBufferChange(_change));}

    /**
     * A negative location throws through logAssertFailure; the non-null and non-empty text rules
     * are checked only when assertions are enabled.
     */
    public void setBufferChangeInsert(int location, String text)
    {
        _checkOffsetNonNegative(location);
        assert (text != null);
        assert (text.length() > 0);
        _setRetBufferChange(new InsertBufferChange(_change, location, text));
    }

    /**
     * Start and length must both be non-negative, or it throws; a zero length is rejected only by
     * the assertion.
     */
    public void setBufferChangeRemoval(int start, int length)
    {
        _checkOffsetLengthNonNegative(start, length);
        assert (length > 0);
        _setRetBufferChange(new RemoveBufferChange(_change, start, length));
    }

    /**
     * Picks the narrowest change kind: (10, 0, "x") becomes an insert at 10, (10, 3, "ab") a
     * replace, and (10, 3, "") or (10, 3, null) a removal of 3 characters at 10. With length 0 the
     * text must still be non-empty for the insert's assertions.
     */
    public void setBufferChangeReplace(int start, int length, String text)
    {
        _checkOffsetLengthNonNegative(start, length);
        if (length == 0)
            setBufferChangeInsert(start, text);
        else if (text != null && !"".equals(text))
            _setRetBufferChange(new ReplaceBufferChange(_change, start,
                                                        length, text));
        else
            setBufferChangeRemoval(start, length);
    }

    /**
     * Only one buffer change may be chosen per context; with assertions disabled a second call
     * silently overwrites the first.
     */
    private void _setRetBufferChange(BufferChange change)
    {
        assert (_retBufferChange == null);
        _retBufferChange = change;
    }

    /**
     * Throws if no handler chose a change, so every sync path must call one of the setBufferChange
     * methods first.
     */
    public BufferChange getBufferChange()
    {
        if (_retBufferChange == null)
            throw new IllegalStateException(
                "No return buffer change! domChange=" + _change);
        return _retBufferChange;
    }

    /**
     * The copy has to be taken before the manager changes the locator in place, or the recorded
     * old state would already show the new end offset.
     */
    public void changeLocatorLength(Node node, SimpleLocator locator,
                                    int newEndOffset)
    {
        Locator saved = Locator.getCopy(locator);
        _manager().locatorLengthChanged(locator, newEndOffset);
        mapNodeToLocator(node, NodeRefFactory.getNodeRef(node), locator, saved);
    }

    /**
     * Builds the attribute's ref from its parent and takes the old locator from the model's
     * current mapping.
     */
    public void mapAttrToLocator(Node parent, Attr attr, Locator newLocator)
    {
        mapNodeToLocator(attr, NodeRefFactory.getAttrRef(parent, attr),
                         newLocator);
    }

    /**
     * Updates only the model; unlike mapNodeToLocator, no RelatedChange is recorded, so the next
     * sync does not see this mapping.
     */
    public void mapNodeToLocatorDirectly(Node node, Locator locator)
    {
        _model.mapNodeToLocator(node, locator);
    }

    public void mapNodeToLocator(Node node, Locator newLocator,
                                 Locator oldLocator)
    {
        mapNodeToLocator(node, NodeRefFactory.getNodeRef(node),
                         newLocator, oldLocator);
    }

    /**
     * Reads the node's current locator as the old one before the remap replaces it.
     */
    public void mapNodeToLocator(Node node, NodeRef ref,
                                 Locator newLocator)
    {
        mapNodeToLocator(node, ref, newLocator, _model.getLocator(node));
    }

    /**
     * The model is updated first, then the change is recorded with copies of both locators, so
     * later in-place edits of the live locators do not alter what was recorded.
     */
    public void mapNodeToLocator(Node node, NodeRef ref,
                                 Locator newLocator, Locator oldLocator)
    {
        if (_LOGGER.isLoggable(Level.FINEST))
            _LOGGER.log(Level.FINEST, "MapNode: {0} from {1} to {2}",
                            new Object[] {ref, oldLocator, newLocator});

        // Modify current model
        mapNodeToLocatorDirectly(node, newLocator);

        // Push for next sync
        addRelatedChange(
            new MapNodeLocatorChange(ref,
                                    Locator.getCopy(oldLocator),
                                    Locator.getCopy(newLocator)));
    }

    // Just add a mapping for the node, and the inverse mapping for the
    // old locator.
    public void simpleMapNodeToLocator(Node node,
                                       Locator newLoc, Locator oldLoc)
    {
        // Modify current model
        mapNodeToLocatorDirectly(node, newLoc);

        // Push for next sync
        addRelatedChange(
            new SimpleMapNodeToLocatorChange(
                NodeRefFactory.getNodeRef(node), newLoc, oldLoc));
    }

    /**
     * Fails, by throwing, when the node is null or its owner document is not the model's document;
     * otherwise it does nothing.
     */
    public void requireNonNullAndInDocument(Node node, Object desc)
    {
        if (node == null)
            logAssertFailure(
                "Node was null when handling change {0}! Node info: {1}",
                new Object [] {_change, desc});
        else if (DomUtils.getOwnerDocument(node) != getModel().getDocument())
        {
            logAssertFailure(
                "Node was not in model's document when handling change {0}! " +
                "Node info: {1} {2}  Node doc: {3}  Model doc: {4}",
                new Object [] {_change, node.getNodeName(), desc,
                               String.valueOf(node.getOwnerDocument()),
                               String.valueOf(getModel().getDocument())});
        }
    }

    /**
     * Each requested part is checked in turn, and the first missing one throws, so later checks
     * are skipped.
     */
    public void checkElementLocatorParts(ElementLocator loc,
                                          Element elem,
                                          boolean requiresName,
                                          boolean requiresStart,
                                          boolean requiresEnd)
    {
        if (requiresName && loc.getNameLocator() == null)
            logAssertFailure(
                "ElementLocator for {0} has null name locator! locator={1}",
                elem.getNodeName(), loc);
        if (requiresStart && loc.getStartTagLocator() == null)
            logAssertFailure(
                "ElementLocator for {0} has null start tag locator! locator={1}",
                elem.getNodeName(), loc);
        if (requiresEnd && loc.getEndTagLocator() == null)
            logAssertFailure(
                "ElementLocator for {0} has null end tag locator! locator={1}",
                elem.getNodeName(), loc);
    }

    /**
     * A locator of the wrong kind throws through logAssertFailure before the cast, so the cast
     * only runs on an ElementLocator.
     */
    public ElementLocator getElementLocatorRequired(Element elem)
    {
        Locator loc = getLocatorRequired(elem);
        if (!(loc instanceof ElementLocator))
            logAssertFailure(
                "Locator for {0} was not an ElementLocator! locator={1}",
                elem.getNodeName(), loc);
        return (ElementLocator)loc;
    }

    /**
     * Never returns null, because a missing locator throws; the null-node check runs only with
     * assertions enabled.
     */
    public Locator getLocatorRequired(Node node)
    {
        assert (node != null); // getLocatorRequired
        Locator loc = getLocator(node);
        if (loc == null)
            logAssertFailure(
                "Locator for {0} was null!", node.getNodeName());
        return loc;
    }

    public Locator getLocator(Node node)
    {
        return getModel().getLocator(node);
    }

    /**
     * Unlike getElementLocatorRequired, this does not check: a null locator is returned as null,
     * and a locator of another kind throws ClassCastException.
     */
    public ElementLocator getElementLocator(Node node)
    {
        return (ElementLocator)getLocator(node);
    }

    /**
     * Casts the event's related node, which must be an Attr for this to succeed.
     */
    public Attr getEventAttr()
    { return (Attr) _event.getRelatedNode(); }

    public void logAssertFailure(String msg, Object param1, Object param2)
    {
        logAssertFailure(msg, new Object[] {param1, param2});
    }

    public void logAssertFailure(String msg, Object param)
    {
        logAssertFailure(msg, new Object[] {param});
    }

    /**
     * A fresh RuntimeException is logged only to capture the current stack. The buffer text is
     * then dumped and an exception is always thrown, so the code after any call to this runs only
     * when the check passed.
     */
    public void logAssertFailure(String msg, Object[] params) {
        LogUtils.log(_LOGGER, Level.SEVERE, msg, params,
            new RuntimeException("stack trace"));
        _logBuffer(Level.SEVERE, "when previously logged error occurred");
        throw new RuntimeException("Assertion failure; detail messages logged.");
    }

    /**
     * Clears the locator mappings for the node, its attributes and all its descendants, depth
     * first in child order. Each old locator is copied into lc with a null new locator before the
     * model mapping is cleared, so the subtree's old state can be restored from lc.
     */
    public void unmapSubtreeLocators(Node node, NodeRef ref,
                                     MapSubtreeLocatorChange lc)
    {
        // For node itself
        lc.addNode(ref, Locator.getCopy(getModel().getLocator(node)), null);
        getModel().mapNodeToLocator(node, null);

        // For attrs
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null)
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Attr attr = (Attr) attrs.item(i);

                // The attribute's ref is built from the owning node's ref, not looked up again.
                NodeRef attrRef = NodeRefFactory.getAttrRef(ref, attr);
                lc.addNode(attrRef, Locator.getCopy(getModel().getLocator(attr)),
                           null);
                getModel().mapNodeToLocator(attr, null);
            }

        // Only descend into children for non-attrs
        int nodeType = node.getNodeType();
        // Attribute nodes can have DOM children, but these are not walked; only their own mapping
        // was cleared above.
        if (nodeType != Node.ATTRIBUTE_NODE)
            for (Node child = node.getFirstChild(); child != null;
                 child = child.getNextSibling())
            {
                // Child refs are derived from the parent's ref, so refs stay relative to the root
                // of the subtree being unmapped.
                NodeRef childRef = ref.getChildNodeRef(child);
                unmapSubtreeLocators(child, childRef, lc);
            }
    }

    /**
     * Shifts locators in the manager for inserted text and records the shift; a zero length
     * returns early and records nothing, and a negative one throws.
     */
    public void noteCharactersAdded(int offset, int length)
    {
        _checkOffsetLengthNonNegative(offset, length);
        if (length == 0)
            return;

        if (_LOGGER.isLoggable(Level.FINEST))
            _LOGGER.log(Level.FINEST, "CharactersAdded: {0} at {1}",
                            new Object [] {String.valueOf(length),
                                           String.valueOf(offset)});
        _manager().charactersAdded(offset, length);

        // Record the added characters as a related change
        addRelatedChange(new CharsLocatorChange(offset, length));
    }

    public void addRelatedChange(RelatedChange related)
    { _change.addRelatedChange(related); }

    /**
     * Negative values have already thrown, so the early return only catches zero. Removing 5
     * characters at offset 20 is recorded as CharsLocatorChange(20, -5); the sign of the length
     * tells removal from addition.
     */
    public void noteCharactersRemoved(int offset, int length)
    {
        _checkOffsetLengthNonNegative(offset, length);
        if (length <= 0)
            return;

        if (_LOGGER.isLoggable(Level.FINEST))
            _LOGGER.log(Level.FINEST, "CharactersRemoved: {0} at {1}",
                            new Object [] {String.valueOf(length),
                                           String.valueOf(offset)});
        _manager().charactersRemoved(offset, length);

        // Record the removed characters as a related change (negative length)
        addRelatedChange(new CharsLocatorChange(offset, -length));
    }

    /**
     * Nothing is recorded or changed when both the complete flag and the slash locator are the
     * same, compared with a null-safe equals. The change is recorded with copies before the old
     * slash locator is detached and the new one attached, so the record holds the states from
     * before the edit.
     */
    public void setSlashAndComplete(Element elem,
                                    SimpleLocator oldSlashLocator,
                                    SimpleLocator newSlashLocator,
                                    boolean newComplete)
    {
        ElementLocator elemLocator = getElementLocatorRequired(elem);
        boolean oldComplete = elemLocator.isStartTagComplete();

        if ((oldComplete != newComplete) ||
            !_same(oldSlashLocator, newSlashLocator))
        {
            addRelatedChange(
                new SlashAndCompleteLocatorChange(
                    elem,
                    (SimpleLocator) Locator.getCopy(oldSlashLocator),
                    (SimpleLocator) Locator.getCopy(newSlashLocator),
                    oldComplete, newComplete));

            // Modify the actual model
            if (oldSlashLocator != null)
                _manager().detach(oldSlashLocator);
            if (newSlashLocator != null)
                _manager().attach(newSlashLocator);
            elemLocator.setSlashLocator(newSlashLocator);
            elemLocator.setStartTagComplete(newComplete);
        }
    }

    /**
     * The manager adds the end tag first; a copy is then recorded with the flag true (added) so
     * the change can be undone.
     */
    public void addEndTagLocator(Element element,
                                 SimpleLocator newEndTagLocator)
    {
        ElementLocator elemLocator = getElementLocatorRequired(element);
        _manager().addEndTagAtLocator(elemLocator, newEndTagLocator);

        // Change to allow undoing
        addRelatedChange(
            new AddOrRemoveEndTagLocatorChange(
                element, (SimpleLocator)Locator.getCopy(newEndTagLocator),
                true));
    }

    /**
     * The current end tag locator must exist; it is removed from the element locator, detached,
     * and recorded with the flag false (removed).
     */
    public void removeEndTagLocator(Element element)
    {
        ElementLocator elemLocator = getElementLocatorRequired(element);
        SimpleLocator oldEndTagLocator = elemLocator.getEndTagLocator();
        assert (oldEndTagLocator != null);  // removeEndTagLocator

        _manager().removeEndTagAtLocator(elemLocator);
        _manager().detach(oldEndTagLocator);

        // Change to allow undoing
        addRelatedChange(
            new AddOrRemoveEndTagLocatorChange(
                element, oldEndTagLocator, false));
    }

    /**
     * Converts start and length to an end offset: (12, 4) gives a locator from 12 to 16, not
     * attached.
     */
    public SimpleLocator createSimpleLocator(int start, int length)
    {
        return _manager().createSimpleLocator(start, start + length, false);
    }

    /**
     * The equals locator spans the gap between the end of the name and the start of the value
     * locator. For example, a name at 5 with length 4 ends at 9, so a value starting at 11 gives
     * an equals locator from 9 to 11. The value locator must already have its start offset.
     */
    public AttributeLocator createAttributeLocator(int nameStart, int nameLength,
                                                   TextLocator valueLocator,
                                                   short quoteStyle)
    {
        SimpleLocator nameLocator =
            createSimpleLocator(nameStart, nameLength);
        int nameEnd = nameLocator.getEndOffset();
        SimpleLocator equalsLocator
            =_manager().createSimpleLocator(
                nameEnd, valueLocator.getStartOffset(), false);
        AttributeLocator attrLocator = _manager().createAttributeLocator(
            nameLocator, equalsLocator, valueLocator, quoteStyle,
            (short) 0);
        return attrLocator;
    }

    /**
     * The slash locator is set after the manager builds the element locator and may be null.
     */
    public ElementLocator createElementLocator(SimpleLocator startTagLocator,
                                               SimpleLocator nameLocator,
                                               SimpleLocator endTagLocator,
                                               SimpleLocator slashLocator)
    {
        ElementLocator loc = _manager().createElementLocator(
            startTagLocator, nameLocator, endTagLocator);
        loc.setSlashLocator(slashLocator);
        return loc;
    }

    /**
     * Passes false as the manager's last argument, as createSimpleLocator does.
     */
    public EntityRefLocator createEntityRefLocator(
                        int startOffset, int endOffset,
                        String entityRefText,
                        String replacementText)
    {
        EntityRefLocator erl = _manager().createEntityRefLocator(
                        startOffset, endOffset,
                        entityRefText, replacementText, false);
        return erl;
    }

    public TextLocator createTextLocator(List contentLocators)
    {
        return _manager().createTextLocator(contentLocators);
    }

    public TextLocator createTextLocator(List contentLocators, List wsLocators)
    {
        return _manager().createTextLocator(contentLocators, wsLocators);
    }

    /**
     * Delegates to the manager's unspecified-attribute locator at a single offset.
     */
    public AttributeLocator createZeroLengthAttrLocator(int offset)
    {
        return _manager().createUnspecifiedAttributeLocator(offset);
    }

    /**
     * Every element must be a Locator, or the cast throws; each is attached one at a time in
     * iteration order.
     */
    public void attachLocators(Collection locs)
    {
        Iterator itor = locs.iterator();
        while (itor.hasNext())
        {
            Locator loc = (Locator) itor.next();
            attachLocator(loc);
        }
    }

    /**
     * Same as attachLocators but passes false to Locator.attach.
     */
    public void detachLocators(Collection locs)
    {
        Iterator itor = locs.iterator();
        while (itor.hasNext())
        {
            Locator loc = (Locator) itor.next();
            detachLocator(loc);
        }
    }

    public void attachLocator(Locator locator)
    {
        Locator.attach(_manager(), true, locator);
    }

    public void detachLocator(Locator locator)
    {
        Locator.attach(_manager(), false, locator);
    }

    // Construct a sorted map whose keys are nodes and whose contents are
    // the corresponding locators.  Nodes with no locators are omitted.
    // Returns the map.
    public SortedMap getSortedNodeToLocatorMap(Collection nodes)
    {
        // Comparator orders nodes by their locators in the model
        SortedMap map = new TreeMap(_model.getNodeByLocatorComparator());

        // Add all locators
        Iterator itor = nodes.iterator();
        // Nodes without a locator are skipped. Because the TreeMap compares nodes through their
        // locators, two nodes the comparator ranks equal share one key, and the later value
        // replaces the earlier.
        while (itor.hasNext())
        {
            Node node = (Node) itor.next();
            Locator loc = getLocator(node);
            if (loc != null)
                map.put(node, loc);
        }

        return map;
    }

    public SortedSet getSortedAttributesSet(Node node)
    { return getModel().getSortedAttributesSet(node); }

    /**
     * Returns the tolerant wrapper, never the configured options directly.
     */
    public TextSyncOptions getOptions() { return _options; }
    /**
     * Read from the parser configuration on each call rather than cached.
     */
    public TextSyncConfiguration getConfig()
    {
        return _model.getParserConfiguration().getTextSyncConfiguration();
    }

    /**
     * No schema is passed to the whitespace handler, only the element.
     */
    public WhitespaceMode getElementContentWhitespaceMode(Element element)
    {
        WhitespaceHandler whitespaceHandler =
            getModel().getWhitespaceHandler();
        return whitespaceHandler.getElementContentWhitespaceMode(
            null /*schema*/, element);
    }

    /**
     * Strictly greater than: with a right margin of 80, column 80 is not past it but 81 is.
     */
    public boolean isPastRightMargin(int column)
    { return column > getOptions().getRightMargin(); }

    public boolean isPastRightMargin(Node node, Locator locator)
    {
        return isPastRightMargin(
            getEndColumnForWrapping(node, locator));
    }

    /**
     * When the node is the last attribute in sorted order, the owner's start tag end is used
     * instead, so the closing part of the tag counts toward the margin. The result is the end
     * column number minus one: an end column of 42 gives 41.
     */
    public int getEndColumnForWrapping(Node node, Locator locator)
    {
        // If an attr, use owning element's start tag if it is the last attr
        // in sorted set order.
        if (DomUtils.isAttribute(node))
        {
            Element owner = ((Attr) node).getOwnerElement();
            Attr lastAttr = (Attr) getSortedAttributesSet(owner).last();
            if (lastAttr == node)
            {
                node = owner;
                locator = getElementLocatorRequired(owner).getStartTagLocator();
            }
        }

        return locator.getEndColumnNumber() - 1;
    }

    /**
     * Returns the element's name locator when there are no attributes, or exactly one and
     * ignoreSingleAttribute is set; otherwise it returns the locator of the last attribute in
     * sorted order, which must exist or this throws.
     */
    public Locator getLastAttributeOrNameLocator(Element elem,
                                                 ElementLocator elemLocator,
                                                 boolean ignoreSingleAttribute)
    {
        Locator lastAttrOrNameLocator;
        int numAttrs = DomUtils.getAttributeCount(elem);
        if (numAttrs == 0 || (ignoreSingleAttribute && numAttrs == 1))
            lastAttrOrNameLocator = elemLocator.getNameLocator();
        else
        {
            SortedSet sortedAttrs = getSortedAttributesSet(elem);
            lastAttrOrNameLocator = (Locator)
                getLocatorRequired((Attr) sortedAttrs.last());
        }

        return lastAttrOrNameLocator;
    }

    /**
     * Either value below zero throws through logAssertFailure, with both values in the message.
     */
    private void _checkOffsetLengthNonNegative(int offset, int length)
    {
        if (offset < 0 || length < 0)
            logAssertFailure(
                "Negative offset or length! offset={0} length={1}",
                new Integer(offset), new Integer(length));
    }

    private void _checkOffsetNonNegative(int offset)
    {
        if (offset < 0)
            logAssertFailure(
                "Negative offset! offset={0}",
                new Integer(offset));
    }

    /**
     * Null-safe equality: two nulls are the same, and one null is never the same as a non-null
     * value.
     */
    private boolean _same(Object a, Object b)
    { return a == b || (a != null && a.equals(b)); }

    /**
     * The whole buffer text is read only when the level is loggable, and is printed between marker
     * lines holding the label.
     */
    private void _logBuffer(Level level, String label)
    {
        if (_LOGGER.isLoggable(level))
            _LOGGER.log(level, "--- buffer {0} below ---\n{1}\n--- buffer {0} above ---",
                         new Object [] {label, _buffer().getString(0, _buffer().getLength())});
    }

    /**
     * Looked up from the model on each call, so this class keeps no manager of its own.
     */
    private LocatorManager _manager()
    { return _model.getLocatorManager(); }

    private TextBuffer _buffer()
    { return _model.getTextBuffer(); }

    /**
     * Called once from the constructor; the wrapper is created on every context.
     */
    private void initOptions()
    { _options = new TolerantTextSyncOptions(); }

    /**
     * Wraps the configured text sync options. Each call goes to the parser configuration's current
     * options, and any Throwable, Errors included, is logged as a warning and answered from
     * TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS, so a failing options implementation cannot stop
     * the sync.
     */
    private class TolerantTextSyncOptions
        implements TextSyncOptions
    {
        public AttributeWrapMode getAttributeWrapMode(Element element)
        {
            try { return _real().getAttributeWrapMode(element); }
            catch (Throwable t)
            {
                _log(element, t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            getAttributeWrapMode(element);
            }
        }

        /**
         * Takes no node, so the failure is logged through the one-argument _log.
         */
        public int getRightMargin()
        {
            try { return _real().getRightMargin(); }
            catch (Throwable t)
            {
                _log(t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            getRightMargin();
            }
        }

        public boolean isDefaultQuoteStyleDouble(Attr attr)
        {
            try { return _real().isDefaultQuoteStyleDouble(attr); }
            catch (Throwable t)
            {
                _log(attr, t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            isDefaultQuoteStyleDouble(attr);
            }
        }

        public boolean prefersWhitespaceInside(Element element)
        {
            try { return _real().prefersWhitespaceInside(element); }
            catch (Throwable t)
            {
                _log(element, t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            prefersWhitespaceInside(element);
            }
        }

        public boolean prefersWhitespaceInsideWhenEmpty(Element element)
        {
            try { return _real().prefersWhitespaceInsideWhenEmpty(element); }
            catch (Throwable t)
            {
                _log(element, t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            prefersWhitespaceInsideWhenEmpty(element);
            }
        }

        public boolean useMinimizedForm(Element element)
        {
            try { return _real().useMinimizedForm(element); }
            catch (Throwable t)
            {
                _log(element, t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            useMinimizedForm(element);
            }
        }

        public boolean wrapBeforeEndOfStartTag(Element element)
        {
            try { return _real().wrapBeforeEndOfStartTag(element); }
            catch (Throwable t)
            {
                _log(element, t);
                return TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS.
                            wrapBeforeEndOfStartTag(element);
            }
        }

        /**
         * Includes the delegate so logged option objects show which configured options were in
         * use.
         */
        public String toString()
        { return super.toString() + "-" + _real(); }

        /**
         * Logs the node's name, or the text "null", rather than the node itself.
         */
        private void _log(Node param, Throwable t)
        {
            LogUtils.log(_LOGGER, Level.WARNING,
                            "Exception calling text sync options {0} with param {1}!",
                            new Object [] {_real(),
                                           (param == null?"null":param.getNodeName())},
                            t);
        }

        private void _log(Throwable t)
        {
            LogUtils.log(_LOGGER, Level.WARNING,
                            "Exception calling text sync options {0}!",
                            _real(), t);
        }

        /**
         * Fetched fresh on each call, so a change to the parser configuration takes effect at
         * once.
         */
        private TextSyncOptions _real()
        {
            return _model.getParserConfiguration().getTextSyncOptions();
        }
    }

    /**
     * The model whose locators, buffer and configuration every operation reads and changes.
     */
    private final BufferDomModel _model;
    private final MutationEvent _event;
    /**
     * Receives every RelatedChange recorded through this context and is passed to each
     * BufferChange.
     */
    private final DomChange _change;

    /**
     * Set once in the constructor through initOptions.
     */
    private TextSyncOptions _options;
    /**
     * Null until one of the setBufferChange methods runs; getBufferChange throws while it is null.
     */
    private BufferChange _retBufferChange;

    /**
     * Shared by every context and by the options wrapper for both SEVERE failures and option
     * warnings.
     */
    private static final Logger _LOGGER =
        Logger.getLogger(TextSyncContext.class.getName());
}
