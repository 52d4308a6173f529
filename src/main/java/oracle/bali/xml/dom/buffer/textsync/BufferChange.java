package oracle.bali.xml.dom.buffer.textsync;

import oracle.bali.xml.dom.changes.DomChange;
import oracle.javatools.buffer.TextBuffer;

/**
 * Superclass for classes which represent a change
 * requested of the TextBuffer.
 */
public abstract class BufferChange {
    /**
     * The DomChange may be null; it is only stored and handed back.
     */
    protected BufferChange(DomChange domChange) {
        _domChange = domChange;
    }

    /** Applies this BufferChange to the specified TextBuffer. */
    public abstract void apply(TextBuffer textBuffer);

    /**
     * Get the DomChange which this BufferChange is supposed
     * to reflect.
     */
    public DomChange getCorrespondingDomChange() {
        return _domChange;
    }

    /**
     * Fixed at construction, so each buffer change stays tied to one DOM change.
     */
    private final DomChange _domChange;
}
