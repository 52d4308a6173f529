/*
 * Supplies fixed formatting choices for text sync: every element wraps attributes at the margin
 * under the first attribute, attribute quotes default to double, and whitespace is preferred
 * inside tags except when they are empty.
 */
package oracle.bali.xml.dom.buffer.textsync;

import oracle.javatools.editor.EditorProperties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class DefaultTextSyncOptions implements TextSyncOptions {
    public DefaultTextSyncOptions() {
    }

    public AttributeWrapMode getAttributeWrapMode(Element element) {
        return ATTR_WRAP_AT_MARGIN_UNDER_FIRST_ATTR;
    }

    public int getRightMargin() {
        // Reads the editor's "right-margin-column" property; any value that is not an Integer,
        // including a missing one, falls back to column 80.
        Object marginObj = EditorProperties.getProperties().
          getProperty("right-margin-column");
        if (marginObj instanceof Integer)
            return ((Integer) marginObj).intValue();
        else
            return 80;
    }
    
    public boolean useMinimizedForm(Element element) {
        // Only the document element, whose parent is the owner document itself, is kept out of
        // minimized form; every nested element may be minimized.
        return (element.getParentNode() != element.getOwnerDocument());
    }

    public boolean isDefaultQuoteStyleDouble(Attr attribute) {
        return true;
    }

    public boolean prefersWhitespaceInside(Element element) {
        return true;
    }

    public boolean prefersWhitespaceInsideWhenEmpty(Element element) {
        return false;
    }

    public boolean wrapBeforeEndOfStartTag(Element element) {
        return false;
    }
}
