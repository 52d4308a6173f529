package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

/**
 * <p>Defines a declaration locator, providing offset and line and column number
 * information about a declaration in a document.  Used to provide locations within
 * the declaration for a given document.</p>
 *
 * <p>Visibility:
 * -- protected constructor.
 * -- all accessors are public so that the editor can modify the values as necessary. </p>
 *
 * <p>Usage:
 * -- the version, encoding and standalone parts are optional. </p>
 */
public class DeclarationLocator extends Locator {
    /**
     * The location of the whole declaration.
     */
    private SimpleLocator _declarationLocator;

    /**
     * The version attribute.  If this is null, then no version was specified.
     */
    private AttributeLocator _versionLocator;

    /**
     * The encoding attribute.  If this is null, then no encoding location is known.
     */
    private AttributeLocator _encodingLocator;

    /**
     * The standalone attribute.  If this is null, then no standalone attribute was specified.
     */
    private AttributeLocator _standaloneLocator;

    /**
     * Returns a copied version of this Locator.
     * @return a copied version of this Locator.
     */
    public Locator getCopy() {
        // The declaration locator may be null; the optional attributes are copied only when
        // present.
        DeclarationLocator ret = new DeclarationLocator(getLineMap(),
                (SimpleLocator) Locator.getCopy(_declarationLocator));
        if (_versionLocator != null) {
            ret.setVersionLocator((AttributeLocator) _versionLocator.getCopy());
        }
        if (_encodingLocator != null) {
            ret.setEncodingLocator((AttributeLocator) _encodingLocator.getCopy());
        }
        if (_standaloneLocator != null) {
            ret.setStandaloneLocator((AttributeLocator) _standaloneLocator.getCopy());
        }
        return ret;
    }

    /**
     * Activates (adds) or deactivates (removes) this object as
     * a listener to any document changes.
     * @param manager the locator manager to use in managing
     * @param attach true to activate, false to deactivate
     */
    public void attach(LocatorManager manager, boolean attach) {
        // Null optional parts are skipped by the static helper, so a declaration with only a
        // version attaches cleanly.
        Locator.attach(manager, attach, _declarationLocator);
        Locator.attach(manager, attach, _versionLocator);
        Locator.attach(manager, attach, _encodingLocator);
        Locator.attach(manager, attach, _standaloneLocator);
    }

    /**
     * Retrieves the start offset of this locator.
     * @return a string offset indicating the start position of this locator.
     */
    public int getStartOffset() {
        // Start and end come only from the whole-declaration locator, so this throws if it was
        // never set.
        return _declarationLocator.getStartOffset();
    }

    /**
     * Retrieves the end offset of this locator.
     * @return a string offset indicating the end position of this locator.
     */
    public int getEndOffset() {
        return _declarationLocator.getEndOffset();
    }

    /**
     * Retrieves the version locator.
     * @return version locator
     */
    public AttributeLocator getVersionLocator() {
        return _versionLocator;
    }

    /**
     * Sets the version locator.
     * @param versionLocator new AttributeLocator for the version.
     */
    public void setVersionLocator(AttributeLocator versionLocator) {
        _versionLocator = versionLocator;
    }

    /**
     * Retrieves the encoding locator.
     * @return encoding locator
     */
    public AttributeLocator getEncodingLocator() {
        return _encodingLocator;
    }

    /**
     * Sets the encoding locator.
     * @param encodingLocator new AttributeLocator for the encoding.
     */
    public void setEncodingLocator(AttributeLocator encodingLocator) {
        _encodingLocator = encodingLocator;
    }

    /**
     * Retrieves the standalone locator.
     * @return standalone locator
     */
    public AttributeLocator getStandaloneLocator() {
        return _standaloneLocator;
    }

    /**
     * Sets the standalone locator.
     * @param standaloneLocator new AttributeLocator for the standalone.
     */
    public void setStandaloneLocator(AttributeLocator standaloneLocator) {
        _standaloneLocator = standaloneLocator;
    }

    /**
     * Returns a debugging string representation of this locator.
     * @return a debugging string representation of this locator.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("declarationLocator[");
        buf.append("declaration: " + _declarationLocator);
        if (_versionLocator != null) {
            buf.append(", version: " + _versionLocator);
        }
        if (_encodingLocator != null) {
            buf.append(", encoding: " + _encodingLocator);
        }
        if (_standaloneLocator != null) {
            buf.append(", standalone: " + _standaloneLocator);
        }
        buf.append("]");

        return buf.toString();
    }

    /**
     * Constructor.  The remaining parts of the declaration are set
     * through the accessors and may stay null.
     * @param lineMap the line map associated with this locator
     * @param declarationLocator the location of the whole declaration
     */
    protected DeclarationLocator(LineMap lineMap, SimpleLocator declarationLocator) {
        super(lineMap);
        // Defaults are reset before the declaration locator is stored so it survives
        // initialization.
        initFields();
        _declarationLocator = declarationLocator;
    }

    /**
     * Initializes all fields to their default values.
     */
    private void initFields() {
        _declarationLocator = null;
        _versionLocator = null;
        _encodingLocator = null;
        _standaloneLocator = null;
    }
}
