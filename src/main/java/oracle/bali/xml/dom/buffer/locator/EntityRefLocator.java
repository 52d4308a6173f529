package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

public class EntityRefLocator extends SimpleLocator {
    private final String _entityRefText;
    private final String _replacementText;

    public Locator getCopy() {
        return new EntityRefLocator(getLineMap(), getStartOffset(), getEndOffset(),
                                    getEntityRefText(), getReplacementText());
    }

    /**
     * The DOM length is that of the replacement text, not of the reference in the buffer; for
     * example &amp; spans 5 characters but has DOM length 1.
     */
    public int getDomLength() {
        return getReplacementText().length();
    }

    /**
     * Returns the text that defines this entity reference.
     * @return the entity reference as defined in the document.
     */
    public String getEntityRefText() {
        return _entityRefText;
    }

    /**
     * Returns the replacement text for this entity reference.
     * @return the replacement text as presented in the DOM.
     */
    public String getReplacementText() {
        return _replacementText;
    }

    public String toString() {
        return "(" + super.toString() + ", " + getEntityRefText() + ", " + getReplacementText() + ")";
    }

    protected EntityRefLocator(LineMap map, int startOffset, int endOffset, String entityRefText, String replacementText) {
        super(map, startOffset, endOffset);
        _entityRefText = entityRefText;
        _replacementText = replacementText;
    }
}
