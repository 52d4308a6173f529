/*
 * Skips the superclass offset adjustment only for a zero-length locator when text is added or
 * removed at its own start offset. Every other edit is passed to the superclass.
 */
package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

public class BackwardsBiasedSimpleLocator extends SimpleLocator {
    protected void adjustForCharactersAdded(int offset, int length) {
        // For example, an empty locator at 10 ignores an insert at 10, but an insert at 11, or a
        // length-3 locator at 10, is adjusted.
        if (getLength() != 0 || offset != getStartOffset()) {
            super.adjustForCharactersAdded(offset, length);
        }
    }

    protected boolean adjustForCharactersRemoved(int rangeStart, int length) {
        if (getLength() != 0 || rangeStart != getStartOffset()) {
            return super.adjustForCharactersRemoved(rangeStart, length);
        }
        // The skipped case reports false.
        return false;
    }

    public Locator getCopy() {
        return new BackwardsBiasedSimpleLocator(getLineMap(), getStartOffset(), getEndOffset());
    }

    protected BackwardsBiasedSimpleLocator(LineMap lineMap, int startOffset, int endOffset) {
        super(lineMap, startOffset, endOffset);
    }
}
