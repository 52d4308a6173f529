/*
 * Stands for a DOM change that needs no buffer edit; apply leaves the buffer untouched while the
 * DomChange is still kept.
 */
package oracle.bali.xml.dom.buffer.textsync;

import oracle.bali.xml.dom.changes.DomChange;
import oracle.javatools.buffer.TextBuffer;

/** Represents a change which does nothing. */
public class NoOpBufferChange extends BufferChange {
    /**
     * Constructor.
     */
    public NoOpBufferChange(DomChange domChange) {
        super(domChange);
    }

    public void apply(TextBuffer textBuffer) {
    }
}
