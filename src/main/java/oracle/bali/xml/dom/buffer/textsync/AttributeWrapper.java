package oracle.bali.xml.dom.buffer.textsync;

import oracle.bali.xml.dom.buffer.TextSyncContext;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Class which handles wrapping of attributes onto new lines.
 */
abstract class AttributeWrapper {
    /**
     * Determines whether and where the specified attribute should be
     * wrapped, as dictated by the properties of this wrapper.
     *
     * @return the column at which the start of the attribute should be
     *   wrapped, or -1 if no wrapping is desired.
     */
    public abstract int getWrapColumn(TextSyncContext context,
                                      Attr attr,
                                      Locator attrLocator);

    /**
     * Factory method for the AttributeWrapper class. Returns one of
     * the private static instances, chosen by the attribute wrap mode
     * of the attribute's owner element.
     */
    static public AttributeWrapper get(TextSyncContext context,
                                       Attr attribute)
    {
        // The mode is read per owner element, so attributes of different elements may be wrapped
        // by different instances.
        TextSyncOptions.AttributeWrapMode wrapMode = context.getOptions().
          getAttributeWrapMode(attribute.getOwnerElement());
        
        if (wrapMode == TextSyncOptions.ATTR_WRAP_NONE)
            return _WRAPPER_NONE;
        if (wrapMode == TextSyncOptions.ATTR_WRAP_AT_MARGIN_JUST_INDENTED)
            return _WRAPPER_AT_MARGIN_JUST_INDENTED;
        if (wrapMode == TextSyncOptions.ATTR_WRAP_AT_MARGIN_UNDER_FIRST_ATTR)
            return _WRAPPER_AT_MARGIN_UNDER_FIRST_ATTR;
        if (wrapMode == TextSyncOptions.ATTR_WRAP_ALWAYS_JUST_INDENTED)
            return _WRAPPER_ALWAYS_JUST_INDENTED;

        // Modes are compared by identity, so any mode object other than these four constants ends
        // here.
        throw new IllegalArgumentException("unknown wrap mode for " +
                                           attribute + ": " + wrapMode);
    }
    
    /**
     * Base class from which the wrappers that wrap at the right margin
     * inherit. This takes care of the logic for determining
     * whether a wrap needs to be done in the first place (it
     * determines whether the attribute is past the right
     * margin) and calls a subclass to calculate the desired
     * wrapping location.
     */
    private static abstract class AtMarginWrapper extends AttributeWrapper {
        /**
         * Final so that margin-based subclasses only supply the target column, never the decision
         * to wrap.
         */
        public final int getWrapColumn(TextSyncContext context,
                                       Attr attr,
                                       Locator attrLocator)
        {
            // check whether this attribute is past the right margin
            // at all. If not, we can skip doing any other calculations.
            if (context.isPastRightMargin(attr, attrLocator)) {
                // The owner element must already have a locator; the required lookup is relied on
                // to provide one.
                Element ownerElem = attr.getOwnerElement();
                ElementLocator ownerLoc = context.
                    getElementLocatorRequired(ownerElem);
                int desiredColumn =
                    calculateDesiredColumn(context, ownerElem, ownerLoc,
                                           attr, attrLocator);

                // only wrap if this actually moves the attribute
                // further left; otherwise the wrap would change nothing.
                if (desiredColumn < (attrLocator.getStartColumnNumber() - 1))
                    return desiredColumn;
            }
            
            // Returned both when the attribute fits inside the margin and when wrapping would not
            // move it left.
            return -1;
        }

        /** Abstract method which allows subclasses do per-wrap-type math. */
        protected abstract int calculateDesiredColumn(TextSyncContext context,
                                                      Element ownerElem,
                                                      ElementLocator ownerLoc,
                                                      Attr attr,
                                                      Locator attrLocator);

        /**
         * Private, so only the nested instances of this file can extend it.
         */
        private AtMarginWrapper() {
            super();
        }
    }

    /** Private instance of AttributeWrapper which never wraps. */
    static private final AttributeWrapper _WRAPPER_NONE =
      new AttributeWrapper() {
        // Ignores every argument; -1 is the "no wrap" result the caller checks for.
        public int getWrapColumn(TextSyncContext context,
                                 Attr attr,
                                 Locator attrLocator) {
            return -1;
        }
    };

    /**
     * Private instance of AttributeWrapper which wraps at the
     * right margin if necessary, but always uses the smallest
     * possible offset (aligned with the start tag plus the
     * amount of indentation for general block elements) when
     * it does wrap.
     */
    static private final AttributeWrapper _WRAPPER_AT_MARGIN_JUST_INDENTED =
      new AtMarginWrapper() {
        protected int calculateDesiredColumn(TextSyncContext context,
                                             Element ownerElem,
                                             ElementLocator ownerLoc,
                                             Attr attr,
                                             Locator attrLocator) {
            // Columns here are 1-based while the result is 0-based, hence the -1; a tag at column
            // 5 with indent 4 gives 8.
            return ownerLoc.getStartColumnNumber() +
              context.getModel().getIndentSize() - 1;
        }            
    };

    /**
     * Private instance of AttributeWrapper which wraps at the
     * right margin if necessary, and when it does wrap, aligns
     * the wrapped attribute with the end of the element name.
     */
    static private final AttributeWrapper _WRAPPER_AT_MARGIN_UNDER_FIRST_ATTR =
      new AtMarginWrapper() {
        protected int calculateDesiredColumn(TextSyncContext context,
                                             Element ownerElem,
                                             ElementLocator ownerLoc,
                                             Attr attr,
                                             Locator attrLocator) {
            // The end column of the element name is taken unchanged as the target, so the
            // attribute lines up just past the name.
            return ownerLoc.getNameLocator().getEndColumnNumber();
        }
    };

    /**
     * Private instance of AttributeWrapper which always wraps, and
     * always uses the smallest possible offset (aligned with the
     * start tag plus the amount of indentation for general block 
     * elements) when it wraps.
     */
    static private final AttributeWrapper _WRAPPER_ALWAYS_JUST_INDENTED =
      new AttributeWrapper() {
        // Not margin-based: returns a column for every attribute, whether or not it is past the
        // margin.
        public final int getWrapColumn(TextSyncContext context,
                                       Attr attr,
                                       Locator attrLocator)
        {
            Element ownerElem = attr.getOwnerElement();
            ElementLocator ownerLoc = context.
                getElementLocatorRequired(ownerElem);
            // Same arithmetic as the just-indented margin wrapper: 0-based tag column plus the
            // indent size.
            return (ownerLoc.getStartColumnNumber() - 1) +
                    context.getModel().getIndentSize();
        }
    };

    /**
     * Private constructor keeps subclasses inside this file, so get() can only return these
     * instances.
     */
    private AttributeWrapper() {
    }
}
