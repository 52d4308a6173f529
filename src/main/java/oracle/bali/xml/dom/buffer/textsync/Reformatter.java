package oracle.bali.xml.dom.buffer.textsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.buffer.TextSyncContext;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.whitespace.WhitespaceMode;
import oracle.bali.xml.dom.whitespace.WhitespaceUtils;
import oracle.bali.xml.util.CollectionUtils;
import oracle.javatools.buffer.TextBuffer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Performs follow-up reformatting (wrapping of attributes, text
 * nodes and start tags) of a text buffer after DOM changes.
 */
public class Reformatter {
    // PUBLIC

    /**
     * Scans the specified DomChange to determine what needs to be
     * changed in the text as a result of this change, and marks
     * the result of this scan in an internal ReformatInfo object
     * for use later.
     */
    public void trackChange(DomChange change, TextSyncContext context) {
        // Tracking the same change again replaces its earlier info.
        ReformatInfo info = ReformatInfoTracker.create(change, context);
        _changeToInfo.put(change, info);
    }

    /** cancels the reformatting that would otherwise result from a
     * particular change passed in to trackChange earlier. */
    public void untrackChange(DomChange change) {
        _changeToInfo.remove(change);
    }

    /**
     * Clean out internal buffers and reset state
     * of this Reformatter in preparation for a fresh
     * set of changes to pass to this Reformatter.
     */
    public void reset() {
        _changeToInfo.clear();
    }

    /**
     * Do reformatting on the specified TextBuffer as is indicated
     * by any existing DomChanges.
     */
    public void doReformatting(TextSyncContext context,
                               TextBuffer buffer)
    {
        // exceptions from reformatting are logged and otherwise ignored
        try {
            // Attributes first, then text nodes, then start tags; each pass relies on locators
            // updated by the one before.
            _wrapAttrs(context, buffer);
            _wrapInsertedTextNodes(context, buffer);
            _wrapEndOfStartTags(context, buffer);
        }
        catch (Throwable t) {
            _LOGGER.log(Level.WARNING, "Exception during post-textsync " +
                        "formatting adjustment. Trying to continue.", t);
            // ThreadDeath is rethrown after logging so that thread stops are not swallowed.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;
        }
    }

    /** Do all reformatting required to make sure that
     * elementsToWrapStartTag's are wrapped if necessary. */
    private void _wrapEndOfStartTags(TextSyncContext context,
                                     TextBuffer buffer) {
        Set elems = new HashSet();
        Iterator infoItor = _changeToInfo.values().iterator();
        while (infoItor.hasNext()) {
            ReformatInfo info = (ReformatInfo) infoItor.next();
            elems.addAll(info.elementsToWrapStartTag);
        }
        _wrapEndOfStartTags(context, buffer, elems);
    }

    /** Do all reformatting required to make sure that
     * elementsToWrapStartTag's are wrapped if necessary. */
    private void _wrapEndOfStartTags(TextSyncContext context,
                                     TextBuffer buffer,
                                     Set elems) {
        if (elems.isEmpty())
            return;
        Iterator itor = elems.iterator();
        while (itor.hasNext()) {
            Element elem = (Element) itor.next();
            _wrapEndOfStartTag(context, buffer, elem);
        }
    }

    /** Do necessary reformatting for a particular element. */
    private void _wrapEndOfStartTag(TextSyncContext context,
                                    TextBuffer buffer,
                                    Element elem) {
        ElementLocator loc = context.getElementLocator(elem);
        // only do stuff once the entire thing is filled in
        if (loc == null || !loc.isStartTagComplete())
            return; // element either isn't locatored, or is still incomplete
        // The insertion point is just before the start tag's closing text, e.g. before ">" or
        // "/>".
        int spot = (loc.getStartTagLocator().getEndOffset() -
                    context.getConfig().getStartTagEnd(elem).length());
        // E.g. a tag at column 3 with indent 2 gives 4 spaces after the newline.
        int desiredColumn = (loc.getStartColumnNumber() - 1) +
            context.getModel().getIndentSize();
        char[] toInsert = new char[1 + desiredColumn];
        toInsert[0] = '\n';
        Arrays.fill(toInsert, 1, toInsert.length, ' ');
        buffer.insert(spot, toInsert);
        // Locators must learn of the inserted characters, or later offsets would drift.
        context.noteCharactersAdded(spot, toInsert.length);
    }

    /** Handles alignment/wrapping for all inserted text nodes. */
    private void _wrapInsertedTextNodes(TextSyncContext context,
                                        TextBuffer buffer) {
        Iterator infoItor = _changeToInfo.values().iterator();
        while (infoItor.hasNext()) {
            ReformatInfo info = (ReformatInfo) infoItor.next();
            _wrapInsertedTextNodes(context, buffer, info.insertedTextNodes);
        }
    }

    /** Handles alignment/wrapping for all inserted text nodes. */
    private void _wrapInsertedTextNodes(TextSyncContext context,
                                        TextBuffer buffer,
                                        Set nodes) {
        if (nodes.isEmpty())
            return;
        Iterator itor = nodes.iterator();
        while (itor.hasNext()) {
            Text text = (Text) itor.next();
            _wrapSingleInsertedTextNode(context, buffer, text);
        }
    }

    /** Handles alignment/wrapping for a single text node. */
    private void _wrapSingleInsertedTextNode(TextSyncContext context,
                                             TextBuffer buffer,
                                             Text node) {
        // most important special case: no text whatsoever!
        String text = node.getNodeValue();
        if (text == null)
            return;
        
        int textLen = text.length();
        TextLocator origLocator = (TextLocator) context.getLocator(node);
        // Texts shorter than three characters have no interior character to wrap at, since the
        // first and last are skipped.
        if (origLocator == null || textLen < 3)
            return; // short text nodes don't need any attention as far as wrapping goes
        
        WhitespaceMode mode = context.getElementContentWhitespaceMode((Element) node.getParentNode());

        TNRData data;

        int lastWsIndex = -1;   // most recent whitespace char before cursor

        // the locator is adjusted after each wrap; the node is only
        // remapped to the final locator once all wraps are done.
        TextLocator locator = origLocator;
        List instructions = new LinkedList();
        
        //remember, first char and last char of text aren't allowed
        //to be replaced, so skip scanning both of those.
        for (int i=1; i<textLen-1; i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t') {
                lastWsIndex = i;
                continue;
            }

            // we can only wrap at the whitespace preceding the
            // current word.
            if (lastWsIndex > -1) {
                // we can only fix this whitespace position if there
                // is a correlation between the text offset and the column offset
                int iOffset = locator.getContentTextOffset(i);
                int iColumn = Locator.getColumnNumber(buffer.getLineMap(), iOffset);
                // A negative column means the offset has no column mapping, so that position is
                // skipped.
                if (iColumn >= 0) { //valid
                    if (context.isPastRightMargin(iColumn)) {
                        // ok, we're definitely wrapping at this offset; make sure
                        // that the whitespace mode allows extra whitespace here:
                        DomPosition pos = DomPositionFactory.
                            createTextPosition(node, lastWsIndex);
                        Boolean allowed = mode.allowsAddingExtraWhitespace(pos);
                        // either it's a TRUE or NULL value; OK to wrap!
                        if (!Boolean.FALSE.equals(allowed)) {
                            data = _doTextNodeWrap(context, buffer, locator,
                                                   lastWsIndex);
                            if (data != null) {
                                // new TextLocator becomes the base locator for
                                // future computations, but doesn't become owned by
                                // the node until later.
                                locator = data.newLocator;
                                instructions.add(data);
                            }
                        }
                        // Reset after a wrap attempt, even a failed one, so that the same gap is
                        // not tried twice.
                        lastWsIndex = -1;
                    }
                }
            }
        }

        // if there were no added locators, just drop it right there!
        if (instructions.isEmpty())
            return;

        // detach the old one
        context.detachLocator(origLocator);
        // The old locator is detached before the insertions are recorded, so it is not shifted
        // again on top of the wrapped text.
        context.simpleMapNodeToLocator(node, null, origLocator);

        Iterator itor = instructions.iterator();
        while (itor.hasNext()) {
            TNRData inst = (TNRData) itor.next();
            // Each recorded insertion shifts the other locators.
            context.noteCharactersAdded(inst.wsBufferOffset, inst.indentationLevel);
        }

        // attach the new locator
        context.attachLocator(locator);
        context.simpleMapNodeToLocator(node, locator, null);
    }

    private TNRData _doTextNodeWrap(TextSyncContext context,
                                    TextBuffer buffer,
                                    TextLocator locator,
                                    int index) {
        // turn it from an index to a buffer offset right off the bat
        int offset = locator.getContentTextOffset(index);
        // get the current column for that offset
        int column = Locator.getColumnNumber(buffer.getLineMap(), offset);
        
        // if we're already lined up with our starting column, we
        // don't need to rewrap.
        int textStartColumn = locator.getStartColumnNumber();
        // Text already at or left of its start column gains nothing from a newline.
        if (column <= textStartColumn)
            return null;

        // special case for start of element!
        if (textStartColumn == 0) {
            // just replace whatever whitespace char is in that position
            // with a newline.
            buffer.remove(offset, 1);
            // Replacing one char with one newline keeps the length, so TNRData records zero added
            // characters.
            buffer.insert(offset, new char[] { '\n' });
            return new TNRData(offset, 0, locator);
        }

        // split the locator list
        List newContentLocators = TextLocator.copyLocatorList(locator.getContentLocators());
        List newWhitespaceLocators = TextLocator.copyLocatorList(locator.getWhitespaceLocators());
        
        int splitOffset = offset + 1;
        // The split is at the position just after the newline; if it fails, the buffer is left
        // untouched.
        boolean ok = TextSyncUtils.splitLocatorList(newContentLocators, new int[] { splitOffset });
        if (!ok) {
            return null;
        }

        // a newline followed by spaces, textStartColumn chars in total
        char[] wsChars = new char[textStartColumn];
        // The newline replaces the whitespace char, so only textStartColumn - 1 characters are
        // added; a start column of 6 gives "\n" plus 5 spaces.
        wsChars[0] = '\n';
        Arrays.fill(wsChars, 1, wsChars.length, ' ');

        // replace the whitespace char at the target offset with
        // the newline and the indentation.
        buffer.remove(offset, 1);
        buffer.insert(offset, wsChars);

        // assign common offset to locators
        int wsInsertionLocation = offset + 1;
        int wsInsertionLength = wsChars.length - 1;
        // create whitespace simple locator
        SimpleLocator wsLocator = context.
            createSimpleLocator(wsInsertionLocation,
                                wsInsertionLength);
        // tweak locators appropriately
        TextSyncUtils.adjustLocatorsForAddition(newContentLocators, wsInsertionLocation,
                                                wsInsertionLength);
        TextSyncUtils.adjustLocatorsForAddition(newWhitespaceLocators, wsInsertionLocation,
                                                wsInsertionLength);

        // the whitespace list may be unmodifiable; if so, copy it
        // into a mutable list
        if (CollectionUtils.isUnmodifiableList(newWhitespaceLocators, 0)) {
            // Sized one larger to hold the new whitespace locator.
            List newList = new ArrayList(newWhitespaceLocators.size() + 1);
            newList.addAll(newWhitespaceLocators);
            newWhitespaceLocators = newList;
        }
        // add the new wsLocator to the mutable list
        newWhitespaceLocators.add(wsLocator);
        TextLocator newTextLocator =
            context.createTextLocator(newContentLocators, newWhitespaceLocators);
        return new TNRData(wsInsertionLocation, wsInsertionLength,
                           newTextLocator);
    }
    
    /**
     * Wraps all added attributes in the specified buffer if necessary.
     */
    private void _wrapAttrs(TextSyncContext context,
                            TextBuffer buffer)
    {
        // Sorted so that attributes are handled in a fixed order.
        SortedMap attrToLocator = _getAttrToLocator(context);
        // get iterator and iterate through each of the entries
        // in that map
        Iterator itor = attrToLocator.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry entry = (Map.Entry) itor.next();
            _wrapSingleAttr(context, buffer,
                            (Attr) entry.getKey(),
                            (Locator) entry.getValue());
        }
    }

    /**
     * Wraps the single attribute from the specified buffer if necessary.
     */
    private void _wrapSingleAttr(TextSyncContext context,
                                 TextBuffer buffer,
                                 Attr attr,
                                 Locator locator)
    {
        int desiredColumn = AttributeWrapper.get(context, attr).
            getWrapColumn(context, attr, locator);

        // if desiredColumn is greater than zero, then we proceed
        // with wrapping, remembering that we need to remove
        // all whitespace immediately preceding the attribute.
        if (desiredColumn > 0) {
            // remove whitespace currently at that offset
            int oldStartOffset = locator.getStartOffset(); // one past whitespace
            // Counts back from the char just before the attribute; offset 0 itself is never
            // counted.
            int numCharsToRemove = _getPrecedingSpaces(buffer, oldStartOffset-1);
            int removeStart = oldStartOffset - numCharsToRemove;
            buffer.remove(removeStart, numCharsToRemove);
            
            // figure out how many and which whitespace chars to insert
            int numCharsToAdd = desiredColumn + 1;
            char[] toAdd = new char[numCharsToAdd];
            toAdd[0] = '\n';
            Arrays.fill(toAdd, 1, toAdd.length, ' ');
            
            // insert the actual data
            buffer.insert(removeStart, toAdd);

            // E.g. removing 1 space and adding 9 chars gives delta 8, recorded as an addition.
            int delta = numCharsToAdd - numCharsToRemove;
            if (delta > 0)
                context.noteCharactersAdded(removeStart, delta);
            else
                context.noteCharactersRemoved(removeStart, -delta);
        }
    }

    private int _getPrecedingSpaces(TextBuffer buffer, int offset) {
        int spaces = 0;
        while (offset > 0) {
            char c = buffer.getChar(offset);
            if (!WhitespaceUtils.isXmlWhitespaceChar(c))
                break;
            spaces++;
            offset--;
        }
        return spaces;
    }

    /**
     * Constructs a sorted map of all of the corresponding attributes contained
     * in all of the manipulated ReformatInfo structures.
     */
    private SortedMap _getAttrToLocator(TextSyncContext context) {
        Set addedAttrs = new HashSet();
        
        Iterator itor = _changeToInfo.values().iterator();
        while (itor.hasNext()) {
            ReformatInfo info = (ReformatInfo) itor.next();
            addedAttrs.addAll(info.addedAttrs);
        }

        // Attributes from every tracked change are merged into one set first, so one shared by
        // several changes is wrapped only once.
        return context.getSortedNodeToLocatorMap(addedAttrs);
    }

    // CTOR support

    private void initFields() {
        _changeToInfo = new HashMap(23);
    }

    public Reformatter() {
        initFields();
    }

    /**
     * One text wrap: where characters were added, how many, and the locator that holds after it.
     */
    private static class TNRData {
        public final int wsBufferOffset;
        public final int indentationLevel;
        public final TextLocator newLocator;
        
        public TNRData(int wsOffset, int indent,
                       TextLocator newLoc) {
            wsBufferOffset = wsOffset;
            indentationLevel = indent;
            newLocator = newLoc;
        }
    }

    private Map _changeToInfo;
    
    private static final Logger _LOGGER =
      Logger.getLogger(Reformatter.class.getName());
}
