package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

/**
 * <p>Defines a locator, providing offset and line and column number information within
 * a document.  Provides access to the line map for objects, ensuring easy conversion
 * between offset and line/column number.</p>
 */
public abstract class Locator implements org.xml.sax.Locator {
    /** the line map passed into the constructor */
    private final LineMap _lineMap;

    /**
     * Activates (adds) or deactivates (removes) locator from a manager's listener list.
     * @param manager LocatorManager that uses the locator
     * @param attach true to add, false to remove
     * @param loc any Locator
     */
    public static void attach(LocatorManager manager, boolean attach, Locator loc) {
        // Null parts are skipped so composite locators can attach optional pieces without checking
        // them first.
        if (loc != null) {
            loc.attach(manager, attach);
        }
    }

    /**
     * Create a copy of the specified location tool.  This method is safe
     * to call with <code>null</code>.
     * @param source object to copy; may be <code>null</code>
     * @return copy of source; may be <code>null</code>
     */
    public static Locator getCopy(Locator source) {
        if (source == null) {
            return null;
        } else {
            return source.getCopy();
        }
    }

    /**
     * Computes the column number for the line map and offset.
     * @param offset the position within the document to compute the column number.
     * @return the column number (starting from 1), or -1 if unknown.
     */
    public static int getColumnNumber(LineMap lineMap, int offset) {
        // Line and column default to -1 when the offset is -1, meaning unknown.
        int column = -1;
        int line = getLineNumber(lineMap, offset);
        if (line > 0) {
            // LineMap lines count from 0, so the 1-based line is turned back before asking for its
            // start offset.
            int lineStart = lineMap.getLineStartOffset(line - 1);
            // Columns count from 1; an offset of 10 on a line starting at offset 7 gives column 4.
            column = offset - lineStart + 1;
        }
        return column;
    }

    /**
     * Computes the line number.
     * @param offset  The position within the document to compute the line number.
     * @return the line number (starting from 1).
     */
    public static int getLineNumber(LineMap lineMap, int offset) {
        int line = -1;
        if (offset != -1) {
            // LineMap lines count from 0; one is added so the result starts from 1 as SAX expects.
            line = lineMap.getLineFromOffset(offset) + 1;
        }
        return line;
    }

    /**
     * Returns a copy of this locator.
     * @return a copy of this locator
     */
    public abstract Locator getCopy();

    /**
     * Retrieves the start offset of this locator.
     * @return a string offset indicating the start position of this locator.
     */
    public abstract int getStartOffset();

    /**
     * Retrieves the end offset of this locator.
     * @return a string offset indicating the end position of this locator.
     */
    public abstract int getEndOffset();

    /**
     * Activates (adds) or deactivates (removes) locator from a manager's listener list.
     * @param manager LocatorManager that uses the locator.
     * @param attach true to add, false to remove.
     */
    public abstract void attach(LocatorManager manager, boolean attach);

    /**
     * Retrieves the column number of the end offset (starting from 1).
     * @return the column number of the end offset.
     */
    public final int getColumnNumber() {
        // The SAX Locator methods report the end position, which matches SAX reporting where an
        // event ends.
        return getEndColumnNumber();
    }

    /**
     * Retrieves the line number of the end offset (starting from 1).
     * @return the line number of the end offset.
     */
    public final int getLineNumber() {
        return getEndLineNumber();
    }

    /**
     * Retrieves the column number of the end offset (starting from 1).
     * @return the column number of the end offset.
     */
    public final int getEndColumnNumber() {
        return getColumnNumber(_lineMap, getEndOffset());
    }

    /**
     * Retrieves the line number of the end offset (starting from 1).
     * @return the line number of the end offset.
     */
    public final int getEndLineNumber() {
        return getLineNumber(_lineMap, getEndOffset());
    }

    /**
     * Retrieves the column number of the start offset (starting from 1).
     * @return the column number of the start offset.
     */
    public final int getStartColumnNumber() {
        return getColumnNumber(_lineMap, getStartOffset());
    }

    /**
     * Retrieves the line number of the start offset (starting from 1).
     * @return the line number of the start offset.
     */
    public final int getStartLineNumber() {
        return getLineNumber(_lineMap, getStartOffset());
    }

    /**
     * This is utility method to get the difference between the start
     * offset and end offset.
     * @return the difference between the start offset and end offset.
     */
    public final int getLength() {
        int len = getEndOffset() - getStartOffset();
        if (len < 0) {
            // A negative length means the start and end offsets have crossed, which is treated as
            // a broken state instead of being clamped.
            throw new IllegalStateException("locator.getLength called but length is negative! " + this);
        }
        return len;
    }

    /**
     * Indicates whether the specified offset is contained within this
     * locator - inclusive of the start offset but exclusive of the end.
     * @param offset the string offset to check against
     * @return boolean indicating whether the offset is within this locator.
     */
    public final boolean contains(int offset) {
        // Start is inclusive and end exclusive, so an empty locator contains no offset.
        return offset >= getStartOffset() && offset < getEndOffset();
    }

    /**
     * Indicates whether the specified offset is contained within this
     * locator - exclusive of both the start offset and the end.
     * @param offset the string offset to check against
     * @return boolean indicating whether the offset is within this locator.
     */
    public final boolean containsNotAtStart(int offset) {
        // Used where an offset at the very start should count as before this locator, not inside
        // it.
        return offset > getStartOffset() && offset < getEndOffset();
    }

    /**
     * Not used in our implementation.
     * @return null
     */
    public String getPublicId() {
        return null;
    }

    /**
     * Not used in our implementation.
     * @return null
     */
    public String getSystemId() {
        return null;
    }

    /**
     * Returns the line map for this Locator
     * @return LineMap
     */
    protected LineMap getLineMap() {
        return _lineMap;
    }

    /**
     * Constructor, used by sub-classes which must pass in the lineMap for this Locator.
     * @param lineMap the lineMap for this locator, used to resolve line/column numbers
     */
    protected Locator(LineMap lineMap) {
        _lineMap = lineMap;
    }
}
