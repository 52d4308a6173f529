package oracle.bali.xml.editor.insight.tooltip.data;

import oracle.bali.xml.grammar.SimpleType;
import oracle.javatools.editor.insight.TooltipDataItem;

/**
 * Implementation of a tooltip data item that holds as attribute's 
 * value type.
 * 
 * @see SimpleType
 * @see oracle.javatools.editor.insight.TooltipDataItem
 */
public class ValueTypeTooltipDataItem extends TooltipDataItem {

    /**
     * Constructor specifying the corresponding simple type
     * 
     * @param attributeType the value type of the attribute
     */
    public ValueTypeTooltipDataItem(SimpleType attributeType) {
        _attributeType = attributeType;
    }

    /**
     * Retrieve the text for display within a tool tip.
     *
     * @return text for display
     */
    public String getDisplayText() {
        // A type with no name yields an empty string, so the tooltip never shows the text "null";
        // a null type itself is not guarded and fails here.
        return _attributeType.getName() == null ? "" : _attributeType.getName();
    }

    /**
     * Override {@link Object#toString()} to present name.
     *
     * @return String  display name
     */
    public String toString() {
        return getDisplayText();
    }

    /**
     * Set once by the constructor and never reassigned, so the display text tracks only this
     * type's name.
     */
    private SimpleType _attributeType;
}
