/*
 * Holds three sets filled while scanning one DOM change: attributes to check for wrapping,
 * inserted text nodes, and elements whose start-tag end should wrap.
 */
package oracle.bali.xml.dom.buffer.textsync;

import java.util.HashSet;
import java.util.Set;

/** Contains information about what things need to be reformatted. */
class ReformatInfo {
    public Set addedAttrs;
    public Set insertedTextNodes;
    public Set elementsToWrapStartTag;
    
    private void initFields() {
        addedAttrs = new HashSet(7);
        insertedTextNodes = new HashSet(7);
        elementsToWrapStartTag = new HashSet(7);
    }

    ReformatInfo() {
        initFields();
    }
}
