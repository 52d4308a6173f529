package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

/**
 * <p>Defines an element locator, providing offset and line and column number
 * information about an element within a document.  Used to provide locations for the
 * complete contents of the element.</p>
 *
 * <p>Visibility:
 * -- protected constructor.
 * -- all accessors are public so that the editor can modify the values as necessary. </p>
 *
 * <p>Usage:
 * -- passing null as a subtree to any method means that that piece does not exist;
 * this is useful for empty elements and for new elements. </p>
 */
public class ElementLocator extends Locator {
    /* The location of the element name, for the start/end tag, if any. */
    private SimpleLocator _nameLocator;

    /* The location of the open tag, if any. */
    private SimpleLocator _startTagLocator;

    /** The location of the close tag, if any. */
    private SimpleLocator _endTagLocator;

    /* The location of the slash of an empty tag. */
    private SimpleLocator _slashLocator;

    /* Indicates whether the start tag is complete. */
    private boolean _isStartTagComplete;

    /* Indicates whether the end tag is complete. */
    private boolean _isEndTagComplete;

    /**
     * Returns a copied version of this Locator.
     * @return a copied version of this Locator.
     */
    public Locator getCopy() {
        // Every part goes through the null-tolerant copy, so elements with no end tag or no slash
        // copy without checks.
        ElementLocator ret = new ElementLocator(getLineMap(),
                (SimpleLocator) Locator.getCopy(_startTagLocator));
        ret.setNameLocator((SimpleLocator) Locator.getCopy(_nameLocator));
        ret.setEndTagLocator((SimpleLocator) Locator.getCopy(_endTagLocator));
        ret.setSlashLocator((SimpleLocator) Locator.getCopy(_slashLocator));
        // Completion flags are copied because the constructor resets them to true.
        ret.setStartTagComplete(isStartTagComplete());
        ret.setEndTagComplete(isEndTagComplete());

        return ret;
    }

    /**
     * Retrieves the start offset of this locator.
     * @return a string offset indicating the start position of this locator.
     */
    public int getStartOffset() {
        // The start tag is required; a null start tag locator makes this throw.
        return _startTagLocator.getStartOffset();
    }

    /**
     * Retrieves the end offset of this locator.
     * @return a string offset indicating the end position of this locator.
     */
    public int getEndOffset() {
        // An empty element or one still missing its close tag ends at the end of its start tag.
        if (_endTagLocator != null) {
            return _endTagLocator.getEndOffset();
        } else {
            return _startTagLocator.getEndOffset();
        }
    }

    /**
     * Activates (adds) or deactivates (removes) this object as
     * a listener to any document changes.
     * @param manager the locator manager to use in managing
     * @param attach true to activate, false to deactivate
     */
    public void attach(LocatorManager manager, boolean attach) {
        // All four parts are attached, so offsets of the name and slash follow edits as well as
        // the tags.
        Locator.attach(manager, attach, _nameLocator);
        Locator.attach(manager, attach, _startTagLocator);
        Locator.attach(manager, attach, _endTagLocator);
        Locator.attach(manager, attach, _slashLocator);
    }

    /**
     * Gets the name locator.
     * @return the name locator for the element
     */
    public SimpleLocator getNameLocator() {
        return _nameLocator;
    }

    /**
     * Sets the name locator.
     * @param nameLocator SimpleLocator that points to the name within the document
     */
    public void setNameLocator(SimpleLocator nameLocator) {
        _nameLocator = nameLocator;
    }

    /**
     * Gets the start tag locator.
     * @return the start tag locator for the element
     */
    public SimpleLocator getStartTagLocator() {
        return _startTagLocator;
    }

    /**
     * Sets the start tag locator.
     * @param startTagLocator SimpleLocator that points to the start tag within the document
     */
    public void setStartTagLocator(SimpleLocator startTagLocator) {
        _startTagLocator = startTagLocator;
    }

    /**
     * Gets the end tag locator.
     * @return the end tag locator for the element
     */
    public SimpleLocator getEndTagLocator() {
        return _endTagLocator;
    }

    /**
     * Sets the end tag locator.
     * @param endTagLocator SimpleLocator that points to the end tag within the document
     */
    public void setEndTagLocator(SimpleLocator endTagLocator) {
        _endTagLocator = endTagLocator;
    }

    /**
     * Gets whether the start tag is complete
     * @return true if the start tag is complete
     */
    public boolean isStartTagComplete() {
        return _isStartTagComplete;
    }

    /**
     * Sets whether the start tag is complete
     * @param isStartTagComplete new complete flag
     */
    public void setStartTagComplete(boolean isStartTagComplete) {
        _isStartTagComplete = isStartTagComplete;
    }

    /**
     * Gets whether the end tag is complete
     * @return true if the end tag is complete
     */
    public boolean isEndTagComplete() {
        return _isEndTagComplete;
    }

    /**
     * Sets whether the end tag is complete
     * @param isEndTagComplete new complete flag
     */
    public void setEndTagComplete(boolean isEndTagComplete) {
        _isEndTagComplete = isEndTagComplete;
    }

    /**
     * Gets the slash locator.
     * @return the slash locator for the element
     */
    public SimpleLocator getSlashLocator() {
        return _slashLocator;
    }

    /**
     * Sets the slash locator.
     * @param slashLocator SimpleLocator that points to the slash within the document
     */
    public void setSlashLocator(SimpleLocator slashLocator) {
        _slashLocator = slashLocator;
    }

    /**
     * Returns a debugging string representation of this locator.
     * @return a debugging string representation of this locator.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("elementLocator[");
        buf.append("name: " + _nameLocator);
        buf.append(", start: " + _startTagLocator);
        buf.append(", end: " + _endTagLocator);
        buf.append(", slash: " + _slashLocator);
        buf.append(", start complete: " + _isStartTagComplete);
        buf.append(", end complete: " + _isEndTagComplete);
        buf.append("]");

        return buf.toString();
    }

    /**
     * Constructor.  The remaining parts of the element are set
     * through the accessors and may stay null.
     * @param lineMap the line map associated with this locator
     * @param startTagLocator the location of the open tag
     */
    protected ElementLocator(LineMap lineMap, SimpleLocator startTagLocator) {
        super(lineMap);
        // Defaults are reset before the start tag is stored so it is not cleared.
        initFields();
        _startTagLocator = startTagLocator;
    }

    /**
     * Initializes all fields to their default values.
     */
    private void initFields() {
        _nameLocator = null;
        _startTagLocator = null;
        _endTagLocator = null;
        _slashLocator = null;
        // Tags count as complete until a caller marks them otherwise.
        _isStartTagComplete = true;
        _isEndTagComplete = true;
    }
}
