/*
 * Walks one DomChange as its handler and records which attributes, text nodes and elements later
 * reformatting must examine. create builds a fresh tracker with an empty ReformatInfo, lets the
 * change call back into the matching handler method, and returns the filled result. Attribute
 * additions and value changes record the context's current event attribute, while a node insertion
 * walks the whole inserted subtree depth first. Removals and node value changes record nothing.
 */
package oracle.bali.xml.dom.buffer.textsync;

import oracle.bali.xml.dom.buffer.TextSyncContext;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Scans a DomChange to determine any necessary follow-up
 * reformatting of the attached text buffer, like wrapping
 * of lines etc.
 */
class ReformatInfoTracker implements DomChangeHandler {
    public static ReformatInfo create(DomChange change, TextSyncContext context)
    {
        ReformatInfoTracker instance = new ReformatInfoTracker(context);
        change.process(instance);
        return instance._result;
    }

    // PUBLIC DomChangeHandler methods

	public void handleAttrAddedChange(AttrAddedChange change) {
        // The attribute is read from the context's current event, not from the change argument.
        _result.addedAttrs.add(_context.getEventAttr());
	}

	public void handleAttrRemovedChange(AttrRemovedChange change) {
    }

	public void handleAttrValueChange(AttrValueChange change) {
        // A value change is treated like an addition, so the attribute is reconsidered for
        // wrapping.
        _result.addedAttrs.add(_context.getEventAttr());
	}

	public void handleNodeInsertedChange(NodeInsertedChange change) {
        Node inserted = _context.getEventTargetNode();
        assert inserted != null;
        _gatherInformationFromInsertedNode(inserted);
    }

	public void handleNodeRemovedChange(NodeRemovedChange change) {
	}

	public void handleNodeValueChange(NodeValueChange change) {
	}

    // PRIVATE methods

    private void _gatherInformationFromInsertedNode(Node node) {
        // Each node is examined for attributes, text and start-tag wrapping before any of its
        // children, so the whole inserted subtree is covered in document order.
        _addAttrs(node);
        _findInsertedTextNodes(node);
        _checkForElementStartTagWrapping(node);

        Node child = node.getFirstChild();
        while (child != null) {
            _gatherInformationFromInsertedNode(child);
            child = child.getNextSibling();
        }
    }

    private void _checkForElementStartTagWrapping(Node node) {
        if (DomUtils.isElement(node)) {
            Element elem = (Element) node;
            // Elements are collected only when the options ask for wrapping before the end of the
            // start tag; DefaultTextSyncOptions never asks for it.
            if (_context.getOptions().wrapBeforeEndOfStartTag(elem))
                _result.elementsToWrapStartTag.add(elem);
        }
    }

    private void _addAttrs(Node node) {
        NamedNodeMap attrs = node.getAttributes();
        // Nodes without an attribute map, such as text nodes, return null here and are skipped.
        if (attrs == null)
            return;

        int attrLen = attrs.getLength();
        for (int i=0; i<attrLen; i++) {
            // Because the result is a set, an attribute reached twice is recorded only once.
            _result.addedAttrs.add(attrs.item(i));
        }
    }

    private void _findInsertedTextNodes(Node node) {
        if (DomUtils.isText(node)) {
            _result.insertedTextNodes.add(node);
        }
    }

    // CTOR 

    private ReformatInfoTracker(TextSyncContext context) {  
        _context = context;
        _result = new ReformatInfo();
    }

    private final ReformatInfo _result;
    private final TextSyncContext _context;
}
