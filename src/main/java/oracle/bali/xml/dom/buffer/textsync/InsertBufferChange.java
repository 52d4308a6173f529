/*
 * Inserts a fixed string at a fixed buffer offset when applied, logging the insertion at FINER
 * level and then checking that the buffer grew by exactly the string's length.
 */
package oracle.bali.xml.dom.buffer.textsync;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.changes.DomChange;
import oracle.javatools.buffer.TextBuffer;

/** Represents text about to be inserted into a text buffer. */
public class InsertBufferChange extends BufferChange {
    /** Constructor. */
    public InsertBufferChange(DomChange domChange, int start, String text) {
        super(domChange);
        _start = start;
        _text = text;
    }

    public void apply(TextBuffer textBuffer) {
        int textLen = _text.length();
        // The guard keeps the parameter array from being built unless FINER logging is enabled.
        if (_LOGGER.isLoggable(Level.FINER))
            _LOGGER.log(Level.FINER, "Insert {0} chars [{1}] at {2}",
                        new Object[] { String.valueOf(textLen), _text,
                                       String.valueOf(_start) } );
        // Length is sampled before and after the insert so that a mismatch, such as 5 chars
        // inserted but the length growing by 4, is reported as SEVERE, since offset-based locators
        // would then be off; the method still returns normally.
        int bufferSizeBefore = textBuffer.getLength();
        textBuffer.insert(_start, _text.toCharArray());
        // debug check!
        int bufferSizeAfter = textBuffer.getLength();
        int bufferSizeChange = bufferSizeAfter - bufferSizeBefore;
        if (bufferSizeChange != textLen) {
            _LOGGER.log(Level.SEVERE, "Insertion did not change buffer length " +
                        "as expected! Locators are probably off. " +
                        "textLen={0} bufferSizeChange={1} text=[{2}]",
                        new Object[] { String.valueOf(textLen),
                                       String.valueOf(bufferSizeChange),
                                       _text } );
        }
    }

    private final int _start;
    private final String _text;

    private static final Logger _LOGGER =
      Logger.getLogger(InsertBufferChange.class.getName());
}
