package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

/**
 * <p>Defines an attribute locator, providing offset and line and column number
 * information about an attribute within a document.  Includes information about the
 * attribute's name, its value, and the tokens between the name and value.</p>
 *
 * <p>General guidance:
 * -- for normal usage, set quoteStyle to SINGLE or DOUBLE;
 * and set quoteUsage to NORMAL.
 * -- for missing quotes, set quoteStyle to MISSING;
 * and set quoteUsage to MISSING_BOTH.
 * -- for missing quote usage, set quoteStyle to SINGLE or DOUBLE;
 * and set quoteUsage to MISSING_START or MISSING_END. </p>
 *
 * <p>Visibility:
 * -- protected constructor.
 * -- public utility methods & constants.
 * -- all accessors are public so that the editor can modify the values as necessary. </p>
 */
public class AttributeLocator extends Locator {

    /** means that the quoteStyle is surrounded by singles */
    public static final short STYLE_SINGLE = 0;
    /** means that the quoteStyle is surrounded by doubles */
    public static final short STYLE_DOUBLE = 1;
    /** means that the quoteStyle has no quote separators */
    public static final short STYLE_MISSING = 2;

    /** means that the usage of values is normal */
    public static final short USAGE_NORMAL = 0;
    /** means that the start quote is missing */
    public static final short USAGE_MISSING_START = 1;
    /** means that the end quote is missing */
    public static final short USAGE_MISSING_END = 2;
    /** means that both quotes are missing */
    public static final short USAGE_MISSING_BOTH = 3;

    /**
     * SimpleLocator for the name portion of the attribute.
     * For example, in the attribute foo="bar", the locator
     * for the name would point to the token foo.
     */
    private SimpleLocator _nameLocator;

    /**
     * Equals locator that slurps up the equals sign in between the name and the value.
     */
    private SimpleLocator _equalsLocator;

    /**
     * TextLocator for the value portion of the attribute, including quotes.
     * For example, in the attribute foo="bar", the locator for the value
     * would point to the token "bar".
     */
    private TextLocator _valueLocator;

    /** one of the STYLE_ constants */
    private short _quoteStyle;

    /** one of the USAGE_ constants */
    private short _quoteUsage;

    /**
     * whether this attribute is explicitly specified,
     * that is, it is not defaulted.
     */
    private boolean _specified;

    /**
     * Returns a copied version of this Locator.
     * @return a copied version of this Locator.
     */
    public Locator getCopy() {
        // The name locator is copied through the null-tolerant helper, while the equals and value
        // locators are guarded explicitly, so a copy can be taken at any stage of parsing.
        AttributeLocator ret = new AttributeLocator(getLineMap(),
                (SimpleLocator) Locator.getCopy(_nameLocator));
        // Style, usage and the specified flag are copied explicitly because the constructor resets
        // them to STYLE_MISSING, USAGE_MISSING_BOTH and true.
        ret.setQuoteStyle(_quoteStyle);
        ret.setQuoteUsage(_quoteUsage);
        if (_equalsLocator != null) {
            ret.setEqualsLocator((SimpleLocator) _equalsLocator.getCopy());
        }
        if (_valueLocator != null) {
            ret.setValueLocator((TextLocator) _valueLocator.getCopy());
        }
        ret.setSpecified(isSpecified());

        return ret;
    }

    /**
     * Retrieves the start offset of this locator.
     * @return a string offset indicating the start position of this locator.
     */
    public int getStartOffset() {
        // The name always starts the attribute, so a null name locator makes this throw.
        return _nameLocator.getStartOffset();
    }

    /**
     * Retrieves the end offset of this locator.
     * @return a string offset indicating the end position of this locator.
     */
    public int getEndOffset() {
        // The end is taken from the last part present, so a partly typed attribute such as foo=
        // ends after the equals sign.
        if (_valueLocator != null) {
            return _valueLocator.getEndOffset();
        } else if (_equalsLocator != null) {
            return _equalsLocator.getEndOffset();
        } else {
            // neither value nor equals locator, so return end of name
            return _nameLocator.getEndOffset();
        }
    }

    /**
     * Activates (adds) or deactivates (removes) this object as
     * a listener to any document changes.
     * @param manager the locator manager to use in managing
     * @param attach true to activate, false to deactivate
     */
    public void attach(LocatorManager manager, boolean attach) {
        // Each part is attached separately and null parts are skipped, so an attribute without an
        // equals sign or value can still be attached.
        Locator.attach(manager, attach, _nameLocator);
        Locator.attach(manager, attach, _equalsLocator);
        Locator.attach(manager, attach, _valueLocator);
    }

    /**
     * Retrieves the simple locator for the name.
     * @return the simple locator for the name.
     */
    public SimpleLocator getNameLocator() {
        return _nameLocator;
    }

    /**
     * Sets the simple locator for the name.
     * @param nameLocator new offset information for the name.
     */
    public void setNameLocator(SimpleLocator nameLocator) {
        _nameLocator = nameLocator;
    }

    /**
     * Retrieves the text locator for the value.
     * @return the text locator for the value.
     */
    public TextLocator getValueLocator() {
        return _valueLocator;
    }

    /**
     * Sets the text locator for the value.
     * @param valueLocator new offset information for the value.
     */
    public void setValueLocator(TextLocator valueLocator) {
        _valueLocator = valueLocator;
    }

    /**
     * Gets the locator for the equal sign.
     * @return new offset information for the equals.
     */
    public SimpleLocator getEqualsLocator() {
        return _equalsLocator;
    }

    /**
     * Sets the locator for the equals between the name and value
     * @param equalsLocator location of the equals.
     */
    public void setEqualsLocator(SimpleLocator equalsLocator) {
        _equalsLocator = equalsLocator;
    }

    /**
     * Gets the quote style for this attribute combination.
     * See STYLE_XXX constants for more information.
     * @return STYLE_XXX constant
     */
    public short getQuoteStyle() {
        return _quoteStyle;
    }

    /**
     * Sets the quote style for this attribute combination.
     * See STYLE_XXX constants for more information.
     * @param quoteStyle STYLE_XXX constant
     */
    public void setQuoteStyle(short quoteStyle) {
        _quoteStyle = quoteStyle;
    }

    /**
     * Gets the quote usage for this quote style.
     * See USAGE_XXX constants for more information.
     * @return USAGE_XXX constant
     */
    public short getQuoteUsage() {
        return _quoteUsage;
    }

    /**
     * Sets the quote usage for this quote style.
     * See USAGE_XXX constants for more information.
     * @param quoteUsage USAGE_XXX constant
     */
    public void setQuoteUsage(short quoteUsage) {
        _quoteUsage = quoteUsage;
    }

    /**
     * Retrieves whether this attribute is specified
     * in the source document -- that is, not from
     * the DTD defaults.
     * @return true if the attribute is concrete
     */
    public boolean isSpecified() {
        return _specified;
    }

    /**
     * Sets whether this attribute is specified
     * @param specified true if the attribute is concrete.
     */
    public void setSpecified(boolean specified) {
        _specified = specified;
    }

    /** returns true if the start quote is present */
    public final boolean isStartQuotePresent() {
        // STYLE is not checked here; presence depends on the usage alone, so MISSING_BOTH reports
        // neither quote present.
        return _quoteUsage == USAGE_NORMAL || _quoteUsage == USAGE_MISSING_END;
    }

    /** returns true if the end quote is present */
    public final boolean isEndQuotePresent() {
        return _quoteUsage == USAGE_NORMAL || _quoteUsage == USAGE_MISSING_START;
    }

    /**
     * Returns a debugging string representation of this locator.
     * @return a debugging string representation of this locator.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("attrLocator[");
        buf.append("name: " + _nameLocator);
        buf.append(", equals: " + _equalsLocator);
        buf.append(", value: " + _valueLocator);
        buf.append(_usageAndStyle());
        buf.append("]");

        return buf.toString();
    }

    /** returns a readable string for debugging of the usage and style combination */
    private String _usageAndStyle() {
        // Style is left out for MISSING_BOTH because with no quotes the style is expected to be
        // STYLE_MISSING.
        switch (_quoteUsage) {
            case USAGE_NORMAL:
                return (", normal, " + _style());
            case USAGE_MISSING_START:
                return (", missing start, " + _style());
            case USAGE_MISSING_END:
                return (", missing end, " + _style());
            case USAGE_MISSING_BOTH:
                return ", missing both";
            default:
                // Usage values outside the USAGE_ constants show up here rather than throwing,
                // since this only feeds toString.
                return "invalid value";
        }
    }

    /** returns a readable string for debugging of the style */
    private String _style() {
        switch (_quoteStyle) {
            case STYLE_SINGLE:
                return "'";
            case STYLE_DOUBLE:
                return "\"";
            default:
                // STYLE_MISSING and any unknown value both print as missing.
                return "missing";
        }
    }

    protected AttributeLocator(LineMap lineMap, SimpleLocator nameLocator) {
        super(lineMap);
        // Defaults are set before the name is stored, so the name passed in is not overwritten by
        // the null reset.
        initFields();
        _nameLocator = nameLocator;
    }

    /**
     * Initializes all fields to their default values.
     */
    private void initFields() {
        _nameLocator = null;
        _equalsLocator = null;
        _valueLocator = null;
        _quoteStyle = STYLE_MISSING;
        // A fresh attribute starts as having no quotes, matching STYLE_MISSING; callers set normal
        // quoting once the value is parsed.
        _quoteUsage = USAGE_MISSING_BOTH;
        _specified = true;
    }
}
