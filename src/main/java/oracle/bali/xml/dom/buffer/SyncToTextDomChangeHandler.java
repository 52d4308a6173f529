package oracle.bali.xml.dom.buffer;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.EntityRefLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.AbstractAttrChange;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceMode;
import oracle.bali.xml.share.string.StringChange;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * This class handles change to the DOM and calculates how to update the
 * TextBuffer & the locator tree in response.
 *
 * <p>For insertions, the overall algorithm is:
 *
 * <ul>
 * <li>Find where the insertion will happen</li>
 * <li>Track the total number of new characters in the _curInsertOffset</li>
 * <li>Recursively traverse the DOM subtree that is being inserted,
 *   converting the nodes to text, keeping a list of all of the new locators
 *   created and mapping them to the node in a MapSubtreeLocatorChange</li>
 * <li>Note the added and removed characters with the context, so the
 *   surrounding locators are moved accordingly</li>
 * <li>Register the resulting buffer change with the context</li>
 * </ul>
 */
class SyncToTextDomChangeHandler
  implements DomChangeHandler
{
  /**
   * Constructor.
   *
   * Sets up the components of the XML Text Buffer to be synchronized
   * with any dom operations that occur.
   *
   * @param context the text sync context this handler operates on.
   */
  public SyncToTextDomChangeHandler(TextSyncContext context)
  {
    _insertBuffer = new StringBuffer();
    _context = context;
  }


  /**
   * Handles DOM changes when an attribute is added to an element.
   *
   * Whenever a DOM attribute is added to an element, all that really
   * needs to happen is to insert the text for that attribute into the
   * <i>end</i> of the start tag.
   */
  public void handleAttrAddedChange(AttrAddedChange op)
  {
    // Required elements: owner element, attr.
    Element owner = _getOwnerElement(op);
    _context.requireNonNullAndInDocument(owner, "attribute owner element");

    Attr attr = _context.getEventAttr();
    _context.requireNonNullAndInDocument(attr, "added attribute");

    // An element with a fake locator, or one the configuration bars from attributes, gets no
    // attribute text, and the buffer change becomes a no-op.
    if (_allowsAttributes(owner))
    {
      // Configuration allows attributes for the owner element, so add
      // the attribute text and the locator for it in.
      _addAttr(op, owner, attr);
    }
    else
    {
      // The configuration says that the owner element has no
      // attributes, but an attribute was added anyway.
      _context.getModel().getLogger().log(Level.SEVERE,
          "Attrs unexpectedly added to {0}, which does not allow " +
          "attributes. " +
          "Attr={1}",
          new Object [] {owner.getNodeName(), attr.getNodeName()});
      _context.setBufferChangeNoOp();
    }
  }


  /**
   * Handles DOM changes when the attribute of an element is removed.
   *
   * Whenever an attribute is removed, the text of that attr must also
   * be removed, as well as any whitespace between the attribute and
   * the previous attribute or the element name.
   */
  public void handleAttrRemovedChange(AttrRemovedChange op)
  {
    // Required elements: owner element, attr.
    Element owner = _getOwnerElement(op);
    _context.requireNonNullAndInDocument(owner, "attribute owner element");

    Attr removedAttr = _context.getEventAttr();
    _context.requireNonNullAndInDocument(removedAttr, "removed attribute");

    _removeAttr(owner, removedAttr, false);
  }


  /**
   * Handles DOM changes when the value of an attr changes.<br><br>
   *
   * This is only applicable to the value; the name of the attr can't
   * ever change.<br><br>
   *
   * When the value of an attr changes to null, it's treated the same
   * as when the attr is removed, except that a zero length locator is
   * left on the attr. When an attr without a specified location gets
   * a value, the attr's text is added to the start tag.
   */
  public void handleAttrValueChange(AttrValueChange op)
  {
    // Required elements: attr.
    Attr attr = _context.getEventAttr();
    _context.requireNonNullAndInDocument(attr, "attr whose value changed");

    // If the value is being set to null, then what we're actually doing
    // is removing the attribute's text.
    boolean nullValue = !_checkAndWarnNullValuedAttr(attr);

    if (nullValue)
    {
      _removeAttr(attr.getOwnerElement(), attr, true);
    }
    else
    {
      // If the attr's location was specified, just change its value
      // text. Otherwise, the attr's text has to be added to the start
      // tag of the owner element.
      AttributeLocator loc = (AttributeLocator)
              _context.getLocatorRequired(attr);
      // An attr without specified text, such as one that earlier had a null value, has its full
      // text written into the start tag.
      if (loc.isSpecified())
        _changeAttr(op, attr);
      else
        _addAttr(op, attr.getOwnerElement(), attr);
    }
  }


  /**
   * Handles DOM changes when a node is inserted into the document.
   *
   * <p>The inserted subtree is converted to text, with whitespace before
   * and after it as the options allow, and locators are created for all
   * of the inserted nodes.
   */
  public void handleNodeInsertedChange(NodeInsertedChange op)
  {
    // Pre-conditions.
    Node node = _context.getEventTargetNode();
    _context.requireNonNullAndInDocument(node, "inserted node");

    Node parent = node.getParentNode();
    _context.requireNonNullAndInDocument(parent, "inserted node's parent");

    short parentType = parent.getNodeType();

    // Insertions are only possible into elements and into the document.
    switch (parentType)
    {
      case Node.ELEMENT_NODE:
        _insertSubtreeIntoElement((Element) parent, node);
        break;
      case Node.DOCUMENT_NODE:
        _insertSubtreeIntoDocument((Document) parent, node);
        break;
      default:
        _context.logAssertFailure("Parent of inserted node {0} had type " +
                                  "{1}! parent={2}",
                                  new Object [] {node,
                                                String.valueOf(
                                                  parent.getNodeType()),
                                                parent});
        // The assertion failure has already been logged; the exception stops the change from being
        // applied with no buffer update.
        throw new IllegalStateException("messages logged");
    }
  }


  /**
   * Handles DOM changes when a node is removed.
   */
  public void handleNodeRemovedChange(NodeRemovedChange op)
  {
    // Required elements: dom node, parent of dom node.
    Node removedNode = _context.getEventTargetNode();
    _context.requireNonNullAndInDocument(removedNode, "removed node");

    NodeRef removedNodeRef = NodeRefFactory.getNodeRef(removedNode);

    // The locators for the given node need to be unmapped, and its
    // text removed together with any whitespace before it.
    Node parent = removedNode.getParentNode();
    _context.requireNonNullAndInDocument(parent, "parent of removed node");

    // When a node is removed which was the only child of an element
    // that uses the minimized form, the element is collapsed into
    // the minimized form instead of keeping an empty start and end tag.
    boolean wasOnlyChild =  (parent.getFirstChild() == removedNode) &&
                            (parent.getLastChild() == removedNode);
    // An element is collapsed only when the removed node was its only child and both the
    // configuration and the options allow the minimized form.
    if (wasOnlyChild &&
        (parent.getNodeType() == Node.ELEMENT_NODE) &&
        _usesMinimizedForm((Element) parent))
    {
      _removeSubtreeCollapsingElement((Element) parent,
                                      removedNode,
                                      removedNodeRef);
    }
    else
    {
      _removeSubtree(removedNode, removedNodeRef);
    }
  }


  /**
   * Called when the value of cdata sections, comments, processing
   * instructions, or text nodes is changed.
   */
  public void handleNodeValueChange(NodeValueChange op)
  {
    // Nodes with a SimpleLocator get their whole text replaced; text
    // nodes are updated through their TextLocator.
    Node node = op.getNodeRef().getCorrespondingNode(_context.getModel().getDocument());
    _context.requireNonNullAndInDocument(node, "node whose value changed");

    String oldValue = op.getPrevValue();
    String newValue = op.getNewValue();

    // If the new & old values of the text ever sneak through, under any
    // circumstances, make a no-op out of it.
    if (newValue.equals(oldValue))
      _context.setBufferChangeNoOp();
    else
    {
      Locator locator = _context.getLocatorRequired(node);

      // If the locator is a "constant text" sort of locator, then
      // treat the updates to that node in a fundamentally different
      // way.
      if (locator instanceof SimpleLocator)
      {
        _changeSimpleNodeValue(node, newValue, (SimpleLocator) locator);
      }
      else if (locator instanceof TextLocator)
      {
        // If this was a locator of a text node.
        _changeTextNodeValue((Text) node,
                             (TextLocator) locator,
                             op.getStringChange(),
                             oldValue,
                             newValue);
      }
      else
      {
        throw new IllegalStateException("invalid locator type: " + locator);
      }
    }
  }


  /**
   * Adds the proper text for an attribute to the end of the start
   * tag, updates the locator tree, and registers the TextBufferChange
   * for this bit of text with the context model object.
   */
  private void _addAttr(AbstractAttrChange op, Element owner, Attr attr)
  {
    ElementLocator ownerLocator = _context.getElementLocatorRequired(owner);

    _context.checkElementLocatorParts(ownerLocator, owner, true, true, false);

    Locator startTagLocator = ownerLocator.getStartTagLocator();
    Locator slashLoc = ownerLocator.getSlashLocator();

    int endOfStartTag;

    // With a slash locator the new attribute goes before the "/"; otherwise it goes before the
    // start tag's closing text, or at the end of an incomplete start tag.
    if (slashLoc != null)
      endOfStartTag = slashLoc.getStartOffset();
    else if (ownerLocator.isStartTagComplete())
    {
      // The end-of-stag should be before the GT.
      endOfStartTag = (startTagLocator.getEndOffset() -
                       _config().getStartTagEnd(owner).length());
    }
    else
    {
      endOfStartTag = startTagLocator.getEndOffset();
    }

    // If the last attribute/name locator's end location is the same
    // place where the start tag content ends, then a space has to be
    // inserted before the new attribute.

    if (_checkAndWarnNullValuedAttr(attr) &&
        !_context.getModel().__isInSetUnspecifiedAttribute())
    {
      // prevLocator will be a nameLocator for an element without
      // attributes, or the locator of the last attribute.
      Locator prevLocator = _context.getLastAttributeOrNameLocator(
                                          owner, ownerLocator, true);
      // A space is needed only when the previous attribute or the name ends right at the insertion
      // point; existing whitespace there is reused.
      boolean needsWhitespace = prevLocator.getEndOffset() ==
                                endOfStartTag;

      // The attribute's previous locator, if any, is copied so the related MapSubtreeLocatorChange
      // can record what the attribute was mapped to before.
      Locator oldAttrLocatorCopy = Locator.getCopy(_context.getLocator(attr));
      String whitespace = "";
      if (needsWhitespace)
        whitespace = " ";
      int attrInsertOffset = endOfStartTag;

      // Note the characters we're prepending.
      _context.noteCharactersAdded(attrInsertOffset, whitespace.length());

      MapSubtreeLocatorChange lc = new MapSubtreeLocatorChange(attr, true);
      op.addRelatedChange(lc);
      String text = _createAttrTextAndLocator(lc,
                                              attr,
                                              attrInsertOffset + whitespace.length(),
                                              oldAttrLocatorCopy);
      lc.doneAddingNodes();

      _context.getModel().nodeSubtreeInserted(attr);

      _context.setBufferChangeInsert(attrInsertOffset, whitespace + text);
    }
    else
    {
      // The attr gets no text, but it still needs a zero length
      // locator at the end of the start tag.
      Locator loc = _context.createZeroLengthAttrLocator(endOfStartTag);
      _context.mapNodeToLocator(attr, loc, null);
      _context.setBufferChangeNoOp();
    }
  }


  /**
   * Removes an attr's text from the underlying XML text buffer.
   *
   * Finds the whitespace before the attr and removes the
   * whitespace and the attribute's source text from the owner
   * element's start tag.
   *
   * @param owner the element that holds the attribute.
   *
   * @param attr The attribute that is to be removed.
   *
   * @param shouldLeaveZeroLengthLocator <code>true</code> to map the
   *   attribute to a 0 char width locator. <code>false</code> to leave
   *   it attached to no locator. The latter option is generally only
   *   done when the attr has really been removed.
   */
  private void _removeAttr(Element owner, Attr attr,
                           boolean shouldLeaveZeroLengthLocator)
  {
    Locator locator = _context.getLocatorRequired(attr);

    int start = locator.getStartOffset();
    int length = locator.getLength();

    SortedSet sortedAttrs = _context.getModel().getSortedAttributesSet(owner);

    // The old whitespace before the attribute is going to be the
    // offset minus the end of the previous locator.

    SortedSet earlierAttrs = sortedAttrs.headSet(attr);
    Locator precedingLocator;

    if (earlierAttrs.isEmpty())
    {
      precedingLocator = _context.getElementLocatorRequired(owner).getNameLocator();
    }
    else
    {
      precedingLocator = _context.getLocatorRequired((Attr) earlierAttrs.last());
    }

    int precedingEnd = precedingLocator.getEndOffset();
    // For example, a previous attribute ending at 10 and this one starting at 12 gives 2
    // whitespace characters, which are removed together with the attribute.
    int whitespaceBeforeRemovedAttr = start - precedingEnd;

    _context.getModel().nodeSubtreeRemoved(attr);

    // When requested, the attr is left with a zero length locator at
    // the end of the preceding locator.

    Locator newLocator;
    // When the value becomes null the attr keeps a zero length locator at the end of the preceding
    // locator, so it still has a position in the start tag.
    if (shouldLeaveZeroLengthLocator)
    {
      newLocator = _context.createZeroLengthAttrLocator(precedingEnd);
      _context.attachLocator(newLocator);
    }
    else
    {
      newLocator = null;
    }

    _context.mapAttrToLocator(owner, attr, newLocator);

    // We need to handle previous whitespace by adding in the whitespace
    // before the attribute, and setting the offset of the placement to
    // be at the end of the preceding attribute.
    if (whitespaceBeforeRemovedAttr > 0)
    {
      // The removal range is widened backwards to the end of the preceding locator, so the
      // attribute text and the space before it go in one replace.
      start = precedingEnd;
      length += whitespaceBeforeRemovedAttr;
      _context.noteCharactersRemoved(precedingEnd,
                                     whitespaceBeforeRemovedAttr);
    }

    // A zero length result happens only for an attribute that had no text and no whitespace before
    // it, so the buffer change becomes a no-op.
    if (length > 0)
    {
      _context.setBufferChangeRemoval(start, length);
    }
    else
    {
      // The attribute's text was empty. Nothing to do.
      _context.setBufferChangeNoOp();
    }
  }


  /**
   * Replaces the text of the given attribute's value with new
   * source text.
   *
   * <p>If the attribute had no value text before, the new value is
   * appended to the attribute, together with an equals sign if that
   * was missing too. Otherwise the old value text is replaced.
   */
  private void _changeAttr(AttrValueChange op, Attr attr)
  {
    StringBuffer buf = new StringBuffer();

    AttributeLocator attrLocator = (AttributeLocator)
            _context.getLocatorRequired(attr);
    short newQuoteStyle = _getDefaultQuoteStyle(attr);

    // The only time we actually need to create a new one of these locators is
    // in the case when there was no attr equals locator previously,
    // but now a value has been added.
    SimpleLocator newEqualsLocator = null;

    Locator oldValueLocator = attrLocator.getValueLocator();

    // This stuff calculates where the old attribute text was. It
    // also calculates the old quote style, but falls back to
    // the newQuoteStyle's default setting when no quote style
    // was found.
    int oldValueLength;
    int insertionStart;

    // Without a value locator the value is appended after the attribute; a missing equals sign is
    // written first and gets its own one character locator.
    if (oldValueLocator == null)
    {
      oldValueLength = 0;

      // The new value goes at the end of the attribute.
      insertionStart = attrLocator.getEndOffset();

      // We didn't have a previous value locator, so the attr may or
      // may not have the equals sign. If it's absent, add to the buffer
      // the equals sign and a new SimpleLocator for it.
      Locator oldEqualsLocator = attrLocator.getEqualsLocator();

      if (oldEqualsLocator == null)
      {
        buf.append('=');
        newEqualsLocator = _context.createSimpleLocator(attrLocator.getEndOffset(), 1);
      }
    }
    else
    {
      insertionStart = oldValueLocator.getStartOffset();
      oldValueLength = oldValueLocator.getLength();
      short oldStyle = attrLocator.getQuoteStyle();
      // Style 2 stands for "no quote style known", so the default style is kept in that case;
      // otherwise the existing quote character is reused.
      if (oldStyle != 2)
        newQuoteStyle = oldStyle;

      // The old value locator is detached before the new one is set, so that the two never cover
      // the same text at once.
      _context.detachLocator(oldValueLocator);
    }


    // Generate the text for the new value and get a new TextLocator
    // mapped to it.
    TextLocator newValueLoc = _createTextAndTextLocator(
                                    buf,
                                    attr,
                                    op.getNewValue(),
                                    newQuoteStyle,
                                    insertionStart + buf.length());
    String text = buf.toString();

    // Clean up the old locators in the system.
    _context.getModel().nodeSubtreeRemoved(attr);
    // A copy of the attr's locator is taken before the value locator is swapped in, so the mapping
    // change can record the old state.
    Locator oldLocator = attrLocator.getCopy();

    // Swap in the new text content locator.
    attrLocator.setValueLocator(newValueLoc);

    if (newEqualsLocator != null)
      attrLocator.setEqualsLocator(newEqualsLocator);
    _context.mapNodeToLocator(attr,
                              NodeRefFactory.getNodeRef(attr),
                              attrLocator,
                              oldLocator);

    // Re-enter all of the locators with the updated values
    // in them into the map.
    _context.getModel().nodeSubtreeInserted(attr);

    _context.setBufferChangeReplace(insertionStart, oldValueLength, text);
  }


  /**
   * Handles DOM changes when a node is inserted into an element.
   *
   * An element without an end tag locator gets an end tag as part of
   * the insertion.
   */
  private void _insertSubtreeIntoElement(Element parent, Node node)
  {
    ElementLocator parentLocator = _context.getElementLocatorRequired(parent);

    _context.checkElementLocatorParts(parentLocator,
                                      parent,
                                      true,
                                      true,
                                      false);

    if (parentLocator.getEndTagLocator() == null)
    {
      // The parent has no end tag yet, so one has to be created along
      // with the inserted subtree.
      _insertSubtreeIntoEmptyElement(parent, parentLocator, node);
    }
    else
    {
      // The element already has an end tag.
      _insertSubtreeIntoNonEmptyElement(parent, node);
    }
  }


  /**
   * Insert a new subtree into an element with no end tag locator.
   */
  private void _insertSubtreeIntoEmptyElement(Element parent,
                                              ElementLocator parentLocator,
                                              Node node)
  {
    // An element without an end tag locator can only gain a child when this node is its only
    // child.
    assert(node == parent.getFirstChild() &&
           node == parent.getLastChild());

    Locator savedParentLocator = parentLocator.getCopy();

    Locator startTagLocator = parentLocator.getStartTagLocator();

    String newParentEndTag;
    if (_isFakeElementLocator(parentLocator))
    {
      // A fake element locator (a zero length start tag) has no tag text in the buffer, so it gets
      // no end tag either.
      newParentEndTag = "";
    }
    else
    {
      newParentEndTag = _config().getEndTag(parent);
    }

    // This can't be null.
    assert(newParentEndTag != null);
    Locator slashLoc = parentLocator.getSlashLocator();
    int startOffset;

    // Without a slash the insertion goes before the start tag's closing text; with one, the slash
    // characters are noted as removed and insertion resumes just after them.
    if (slashLoc == null)
    {
      int accountForGT;
      if (parentLocator.isStartTagComplete() &&
          !_isFakeElementLocator(parentLocator))
        accountForGT = _config().getStartTagEnd(parent).length();
      else
        accountForGT = 0;

      startOffset = startTagLocator.getEndOffset() - accountForGT;
      _curInsertOffset = startOffset + accountForGT;
    }
    else
    {
      _context.noteCharactersRemoved(slashLoc.getStartOffset(), slashLoc.getLength());
      startOffset = slashLoc.getStartOffset();
      // _curInsertOffset is set in both branches, just after the text that ends the start tag.
      _curInsertOffset = startOffset + slashLoc.getLength();
    }

    _insertHelper(startOffset, node);

    int parentIndent = _getIndentationSize(DomPositionFactory.inside(parent));
    _addWhitespaceAndUpdateLocators(parentIndent);

    SimpleLocator newParentEndLocator = _context.createSimpleLocator(_curInsertOffset,
                                                       newParentEndTag.length());

    // Drop the slash of the parent's start tag and give the parent
    // its new end tag.
    _context.setSlashAndComplete(parent,
                                 ((ElementLocator)savedParentLocator).getSlashLocator(),
                                 null,
                                 true);
    _context.addEndTagLocator(parent, newParentEndLocator);

    _insertBuffer.append(newParentEndTag);

    if (_LOGGER.isLoggable(Level.FINER))
    {
      _LOGGER.log(Level.FINER, "Changed parent locator from {0} to {1}",
                  new Object [] {savedParentLocator, parentLocator});
    }

    // Two characters are replaced at the start offset by ">" plus the new text; with a slash this
    // is the "/>" of the minimized tag, which becomes the closing ">".
    _context.setBufferChangeReplace(startOffset, 2, ">" + _insertBuffer.toString());
  }


  /**
   * Handles insertion into an element that already has an end tag locator.
   * In this case, we are guaranteed to already have a node before and a
   * node after the new node.
   */
  private void _insertSubtreeIntoNonEmptyElement(Element parent, Node node)
  {
    DetachAttachEndTagLocatorsChange detachAttachEndTags = null;

    // Walk down the chain of last children of the previous sibling,
    // collecting the elements whose end tag locators have zero length.
    List noderefsToDetachAttach = null;

    // The walk follows the previous sibling and then each last child for as long as it is an
    // element, so it reaches every element that ends exactly where the new text begins.
    for (Node walk = node.getPreviousSibling();
         DomUtils.isElement(walk);
         walk = walk.getLastChild())
    {
      ElementLocator loc = _context.getElementLocatorRequired((Element) walk);

      SimpleLocator endTag = loc.getEndTagLocator();

      if ((endTag != null) && (endTag.getLength() == 0))
      {
        if (noderefsToDetachAttach == null)
          noderefsToDetachAttach = new LinkedList<NodeRef>();

        noderefsToDetachAttach.add(NodeRefFactory.getNodeRef(walk));
      }
    }

    // Detach the zero length end tags for the insertion; they are
    // re-attached once the text has been inserted.
    if (noderefsToDetachAttach != null)
    {
      detachAttachEndTags = new DetachAttachEndTagLocatorsChange(noderefsToDetachAttach);
      // Zero length end tags sit at the insertion offset; they are detached so that the added
      // characters do not move them, and re-attached once the insertion is done.
      detachAttachEndTags.apply(_context.getModel(), false);
    }

    Locator before = _getPreceedingLocator(node, parent);
    Locator after = _getSucceedingLocator(node, parent);

    assert(before != null);
    assert(after != null);

    int startOffset = before.getEndOffset();
    // The text between the two neighbouring locators is whitespace that is replaced by the newly
    // generated whitespace; a negative gap is logged and treated as 0.
    int removeChars = after.getStartOffset() - startOffset;

    if (removeChars < 0)
    {
      _LOGGER.log(Level.WARNING, "Negative whitespace to remove " +
                  "before insertion! " +
                  "parent={0} inserted={1} preceedingLocator={2} " +
                  "succeedingLocator={3} model={4}",
                  new Object [] {parent, node, before,
                                 after, _context.getModel()});
      removeChars = 0;
    }

    _context.noteCharactersRemoved(startOffset, removeChars);

    _curInsertOffset = startOffset;

    boolean addedWS = _insertHelper(startOffset, node);

    // If we added whitespace and the previous sibling is a text node
    // ending in a space, that space is included in the replaced range.
    if (addedWS &&
        _spaceOnEnd(node.getPreviousSibling(), false))
    {
      startOffset--;
      removeChars++;
      _insertBuffer.insert(0, " ");
    }

    DomPosition postPos;

    // After the last child the following whitespace indents the parent's end tag; otherwise it
    // indents the next sibling.
    if (parent.getLastChild() == node)
      postPos = DomPositionFactory.inside(parent);
    else
      postPos = DomPositionFactory.after(node);

    // Add a line termination character and the indent as a result of
    // this inserted node.
    int postIndent = _getIndentationSize(postPos);
    _addWhitespaceAndUpdateLocators(postIndent);

    // The end tags are re-attached only after all new text is placed, and the change is registered
    // so it can be replayed with the rest.
    if (detachAttachEndTags != null)
    {
      detachAttachEndTags.apply(_context.getModel(), true);
      _context.addRelatedChange(detachAttachEndTags);
    }

    _context.setBufferChangeReplace(startOffset,
                                    removeChars,
                                    _insertBuffer.toString());
  }


  /**
   * Handles DOM changes when a node is added directly to the document.
   * The first child goes after the XML declaration (or at offset 0),
   * any other child goes after its previous sibling.
   */
  private void _insertSubtreeIntoDocument(Document parent, Node node)
  {
    int startOffset;

    Node firstChild = parent.getFirstChild();

    if (node == firstChild)
    {
      // The node goes after the XML declaration, if there is one.
      Locator xmlDeclLocator = _context.getModel().getXMLDeclarationLocator();

      // The first child goes after the XML declaration if there is one; otherwise it goes at
      // offset 0.
      if (xmlDeclLocator != null)
        startOffset = xmlDeclLocator.getEndOffset();
      else
        startOffset = 0;
    }
    else
      // Guaranteed prev sibling. Insert after prev sibling.
      startOffset = _getStartOffsetAfterPreviousSibling(node);

    _curInsertOffset = startOffset;

    _insertHelper(startOffset, node);

    // Insert a newline if the node was inserted at the start of the text.
    if (startOffset == 0)
    {
      // Generate a newline character.
      int crOffset = startOffset + _insertBuffer.length();
      _context.noteCharactersAdded(crOffset, 1);
      _insertBuffer.append('\n');
    }

    _context.setBufferChangeInsert(startOffset, _insertBuffer.toString());
  }


  /**
   * Helper method for the subtree insertions. Adds the whitespace
   * before the node, if allowed, and creates the text and locators for
   * the inserted subtree.
   *
   * <p>This method makes the assumption that the change has already
   * been applied to the DOM and _curInsertOffset is set.
   *
   * @return <code>true</code> if whitespace was inserted before the node.
   */
  private boolean _insertHelper(int startOffset, Node node)
  {
    boolean ret = false;

    // No leading whitespace is written at offset 0, so the start of the document never begins with
    // a newline.
    if (startOffset != 0)
    {
      int whitespaceSize = _getIndentationSize(DomPositionFactory.before(node));

      // A size of -1 means no whitespace may be added; 0 still adds the newline.
      if(whitespaceSize >= 0)
      {
        ret = true;
        _addWhitespaceAndUpdateLocators(whitespaceSize);
      }
    }

    // The inserted node is the root of the inserted subtree.
    MapSubtreeLocatorChange lc = new MapSubtreeLocatorChange(node, true);

    _createTextAndLocatorForSubtree(lc, node, true);

    _context.addRelatedChange(lc);

    // The model is told about the subtree before the locator change is closed, because lc records
    // the new locators as the nodes are mapped.
    _context.getModel().nodeSubtreeInserted(node);

    lc.doneAddingNodes();

    return ret;
  }


  /**
   * Finds the start offset of a node that should be inserted into
   * the document, after a previous sibling node.
   */
  private int _getStartOffsetAfterPreviousSibling(Node node)
  {
    int startOffset;

    Node priorSibling = node.getPreviousSibling();
    _context.requireNonNullAndInDocument(priorSibling, "previous sibling of inserted node");

    startOffset = _context.getLocatorRequired(priorSibling).getEndOffset();

    if (_LOGGER.isLoggable(Level.FINER))
    {
      _LOGGER.log(Level.FINER, "Putting new node {0} after sibling {1}, " +
                  "which had end offset {2}",
                  new Object [] {node, priorSibling, new Integer(startOffset)});
    }

    return startOffset;
  }


  /**
   * Removes the only child of the given element and collapses the
   * element into its minimized form.
   */
  private void _removeSubtreeCollapsingElement(Element parentElem,
                                               Node removedNode,
                                               NodeRef removedNodeRef)
  {
    ElementLocator parentLoc = _context.getElementLocatorRequired(parentElem);
    _context.checkElementLocatorParts(parentLoc, parentElem, true, true, true);

    if (_LOGGER.isLoggable(Level.FINEST))
    {
      _LOGGER.log(Level.FINEST, "Collapsing parent {0}: before={1}",
                  new Object[] {parentElem, parentLoc});
      TextSyncUtils.debugRootLocator(_context.getModel(), _LOGGER);
    }

    SimpleLocator parentEndLoc = parentLoc.getEndTagLocator();

    // The replacement starts at the GT of the start tag, if the start
    // tag is complete.
    boolean wasStartTagComplete = parentLoc.isStartTagComplete();
    // For a complete start tag the replacement starts at its ">"; for example, a start tag ending
    // at 10 gives a start of 9, so the ">" is replaced by "/>".
    int start = parentLoc.getStartTagLocator().getEndOffset();

    if (wasStartTagComplete)
      start--;

    // The replacement runs up to the end of the end tag.
    int end = parentEndLoc.getEndOffset();

    _context.getModel().nodeSubtreeRemoved(removedNode);

    TextSyncUtils.debugRootLocator(_context.getModel(), _LOGGER);

    MapSubtreeLocatorChange lc = new MapSubtreeLocatorChange(removedNodeRef,false);
    _context.unmapSubtreeLocators(removedNode, removedNodeRef, lc);
    _context.addRelatedChange(lc);

    // Remove the whitespace left between the start tag and the end tag.
    int startTagEnd = parentLoc.getStartTagLocator().getEndOffset();
    // Any text between the start tag and the end tag that is left after the child is unmapped is
    // noted as removed.
    int trappedWhitespace = (parentEndLoc.getStartOffset() -
                             startTagEnd);

    if (trappedWhitespace > 0)
    {
      _context.noteCharactersRemoved(startTagEnd, trappedWhitespace);
    }

    // Turn the end tag into the "/>" for the start tag, and bring the
    // /> into contact with the end of the element's GT.
    if (wasStartTagComplete)
    {
      // A complete start tag turns its ">" into "/>", so one character is added; an incomplete one
      // gains both characters at the same offset.
      _context.noteCharactersAdded(start, 1);
    }
    else
    {
      _context.noteCharactersAdded(start, 2);
    }
    _context.removeEndTagLocator(parentElem);

    TextSyncUtils.debugRootLocator(_context.getModel(), _LOGGER);

    if (_LOGGER.isLoggable(Level.FINER))
    {
      _LOGGER.log(Level.FINER, "Collapsing parent {0}: after={1}",
                  new Object[] {parentElem, parentLoc});
    }

    _context.setSlashAndComplete(parentElem,
                                 parentLoc.getSlashLocator(),
                                 _context.createSimpleLocator(start, 1),
                                 true);

    TextSyncUtils.debugRootLocator(_context.getModel(), _LOGGER);

    // Everything from the start offset through the end tag is replaced by "/>".
    _context.setBufferChangeReplace(start, end - start, "/>");
  }


  /**
   * Removes the text of the subtree mapped to the given node, together
   * with the whitespace before it, and unmaps its locators.
   */
  private void _removeSubtree(Node node, NodeRef ref)
  {
    Locator locator = _context.getLocator(node);
    Node parent = node.getParentNode();
    int preceedingWhitespaceSize = 0;

    // The whitespace before the node is measured from the end of its previous sibling, the
    // parent's start tag, or the XML declaration, and is removed together with the node.
    Locator preceedingLocator = _getPreceedingLocator(node, parent);

    if (preceedingLocator != null)
    {
      int preceedingEnd = preceedingLocator.getEndOffset();
      int removedStart = locator.getStartOffset();
      preceedingWhitespaceSize = (removedStart - preceedingEnd);
    }

    int start = locator.getStartOffset();
    int length = locator.getEndOffset() - start;

    _context.getModel().nodeSubtreeRemoved(node);

    MapSubtreeLocatorChange lc = new MapSubtreeLocatorChange(ref, false);
    _context.unmapSubtreeLocators(node, ref, lc);
    _context.addRelatedChange(lc);

    // Negative whitespace means the locators overlap; it is logged and the node's own range is
    // removed unchanged.
    if (preceedingWhitespaceSize < 0)
    {
      _context.logAssertFailure("Negative preceeding whitespace {0} when " +
                                "removing {1} at {2}",
                                new Object [] {new Integer(preceedingWhitespaceSize),
                                               node,
                                               ref});
    }
    else if (preceedingWhitespaceSize > 0)
    {
      start -= preceedingWhitespaceSize;
      length += preceedingWhitespaceSize;
      _context.noteCharactersRemoved(start, preceedingWhitespaceSize);
    }

    _context.setBufferChangeRemoval(start, length);
  }


  /**
   * Returns the locator which occurs immediately before the given
   * node. If there is no sibling, the locator is calculated relative
   * to the parent.
   */
  private Locator _getPreceedingLocator(Node node, Node parent)
  {
    Node previousSibling = node.getPreviousSibling();

    if (previousSibling != null)
    {
      return _context.getLocator(previousSibling);
    }

    if (parent == null)
      return null;

    switch (parent.getNodeType())
    {
      case Node.ELEMENT_NODE:
        return _context.getElementLocator(parent).getStartTagLocator();
      case Node.DOCUMENT_NODE:
        // For a document child with no previous sibling this may be null when there is no XML
        // declaration, so no leading whitespace is removed.
        return _context.getModel().getXMLDeclarationLocator();
      default:
        return _context.getLocator(parent);
    }
  }


  /**
   * Returns the locator which occurs immediately after the given
   * node. If there is no sibling, the locator is calculated relative
   * to the parent.
   */
  private Locator _getSucceedingLocator(Node node, Node parent)
  {
    Node nextSibling = node.getNextSibling();

    if (nextSibling != null)
    {
      return _context.getLocator(nextSibling);
    }

    if (parent == null)
      return null;

    switch (parent.getNodeType())
    {
      case Node.ELEMENT_NODE:
        return _context.getElementLocator(parent).getEndTagLocator();
      case Node.DOCUMENT_NODE:
        // Document children have no closing text after the last child, so null is returned.
        return null;
      default:
        return null;
    }
  }


  /**
   * Change the text of the node to the new value.
   */
  private void _changeSimpleNodeValue(Node node,
                                      String newValue,
                                      SimpleLocator locator)
  {
    int start = locator.getStartOffset();
    int oldLength = locator.getLength();

    assert(node.getNodeType() != Node.TEXT_NODE);

    String nodeText = _getNodeText(node, newValue);
    // The locator length is updated first so the model offsets match the replacement text.
    _context.changeLocatorLength(node, locator, nodeText.length());
    _context.setBufferChangeReplace(start, oldLength, nodeText);
  }


  /**
   * Handles changing the value of a text node.
   *
   * <p>If the change doesn't remove the whole old value, only the
   * changed part of the text is updated. If that isn't possible, the
   * text of the entire node is replaced.
   */
  private void _changeTextNodeValue(Text node,
                                    TextLocator oldLocator,
                                    StringChange change,
                                    String oldValue,
                                    String newValue)
  {
    if (_LOGGER.isLoggable(Level.FINE))
    {
      _LOGGER.log(Level.FINE, "TextChange: |{0}| to |{1}|; change={2}",
                  new Object[] {oldValue, newValue, change});
    }

    // Try to do a sub-TextNode change. If this fails, we fall through
    // to an entire text node wide replacement.
    if (change.getRemovalCount() < oldValue.length())
    {
      try
      {
        _doSubTextNodeUpdate(node, oldLocator, change);
        return;
      }
      catch (BreakOut bo)
      {
        // A BreakOut is logged and then falls through to the full replacement, so the buffer is
        // still updated when the partial path cannot split the locators.
        LogUtils.log(_LOGGER, Level.WARNING,
                     "Error doing sub-node update of text node from {0} to {1}",
                     new Object [] {oldValue, newValue},
                     bo);
      }
    }

    // Final fallback - just replace the entire text node's locator and
    // text.
    _doEntireTextNoteReplacement(node, oldLocator, newValue);
  }


  /**
   * Does a sub-node text replacement, for when the new bit of text being
   * inserted replaces only a part of the text, instead of changing it
   * entirely.
   *
   * <p>This method works by:
   *
   *  <ol>
   *  <li><p>If there is text that's being removed:</p>
   *     <ol>
   *     <li><p>For the content locators list, it starts & ends
   *      at the start offset given & the change offset + removal
   *      count (converted to offsets in the source). All source text
   *      between the <code>start</code> & <code>end</code> point is
   *      removed from the list.</p>
   *     <li><p>For the whitespace locators list, a remove operation
   *       is done over the range of the entire removal location.</p>
   *     </ol>
   *  <li><p>If there's something to be inserted, convert the text to
   *    content locators and into the necessary text
   *    containing the replacement text.</p>
   *  </ol>
   *
   */
  private void _doSubTextNodeUpdate(Node node,
                                    TextLocator oldLocator,
                                    StringChange change)
    throws BreakOut
  {
    // Offsets in the StringChange are DOM character offsets; they are converted to source offsets
    // because entities make the source text longer than the value.
    int start = oldLocator.getContentTextOffset(change.getOffset());
    int bufferRemovalLength;

    int [] splitOffsets;
    int end;

    // With a removal the content locators are split at both ends of the removed range, so every
    // locator lies wholly inside or wholly outside it.
    if (change.getRemovalCount() > 0)
    {
      int endOldIdx = change.getOffset() + change.getRemovalCount();
      end = oldLocator.getContentTextOffset(endOldIdx);
      bufferRemovalLength = end - start;
      splitOffsets = new int []{start, end};
    }
    else
    {
      bufferRemovalLength = 0;
      splitOffsets = new int []{start};
    }

    List newContentLocs = TextLocator.copyLocatorList(
                              oldLocator.getContentLocators());
    List newWSLocs = TextLocator.copyLocatorList(
                              oldLocator.getWhitespaceLocators());

    // The locator lists are copies, so a failed split or whitespace update throws BreakOut before
    // the live locator is touched and the caller can fall back to a full replacement.
    boolean ok = TextSyncUtils.splitLocatorList(newContentLocs, splitOffsets);

    if (!ok)
      throw new BreakOut();

    ok = TextSyncUtils.updateWhitespaceLocatorsForRemoval(newWSLocs,
                                                   start,
                                                   bufferRemovalLength);

    if (!ok)
      throw new BreakOut();

    if (bufferRemovalLength > 0)
    {
      // Remove the text in between the start & end points.
      int removalEnd = start + bufferRemovalLength;
      Iterator deletionItor = newContentLocs.iterator();
      while (deletionItor.hasNext())
      {
        SimpleLocator loc = (SimpleLocator) deletionItor.next();
        int locStart = loc.getStartOffset();
        // Locators starting inside the removed range are dropped and those after it are shifted
        // left by the removed length; the split above guarantees no locator straddles the range
        // end.
        if (locStart >= start && locStart < removalEnd)
        {
          deletionItor.remove();
        }
        else if (locStart >= removalEnd)
        {
          loc.move(-bufferRemovalLength);
        }
      }
    }

    // Text insertion. The content locators for the inserted text are
    // merged into the content locator list, and the whitespace
    // locators after the insertion point are moved.
    String insertedText;

    if (change.getInsertedChars() != null)
    {
      String domInsertedChars = change.getInsertedChars();
      StringBuffer insertedTextBuf = new StringBuffer();
      List insertionLocs = _createTextAndContentLocators(insertedTextBuf,
                                                         node,
                                                         domInsertedChars,
                                                         (short) -1,
                                                         start);
      int insertionBufferSize = insertedTextBuf.length();

      // Iterate over all of the locators that have a start
      // offset >= to the insertion point, and insert the new content
      // locators before the first of them.

      ListIterator contentItor = newContentLocs.listIterator();
      boolean hasAddedLocatorsYet = false;

      while (contentItor.hasNext())
      {
        SimpleLocator loc = (SimpleLocator) contentItor.next();

        // The first locator at or after the insertion point marks where the new locators go; that
        // locator and every later one are moved right by the inserted length.
        if (loc.getStartOffset() >= start)
        {
          // The new locators are inserted before the locator that was
          // just accessed.
          if (!hasAddedLocatorsYet)
          {
            // Go back to the insertion point, add everything in,
            // then go forward to where we started.
            contentItor.previous();
            _addAll(contentItor, insertionLocs);
            hasAddedLocatorsYet = true;
            contentItor.next();
          }

          loc.move(insertionBufferSize);
        }
      }

      // If we got to this point in the function & we hadn't inserted
      // content locators into the content locator list, just insert
      // them with an append operation.
      if (!hasAddedLocatorsYet)
      {
        newContentLocs.addAll(insertionLocs);
        hasAddedLocatorsYet = true;
      }

      TextSyncUtils.adjustLocatorsForAddition(newWSLocs, start, insertionBufferSize);
      insertedText = insertedTextBuf.toString();
    }
    else
    {
      insertedText = "";
    }

    TextSyncUtils.minimizeNumberOfLocators(newContentLocs);
    TextLocator newLocator = _context.createTextLocator(newContentLocs, newWSLocs);

    // The node is removed from the model and inserted again around the remapping so the model
    // indexes the new locator instead of the old one.
    _context.getModel().nodeSubtreeRemoved(node);
    _context.mapNodeToLocator(node, newLocator, oldLocator);
    _context.getModel().nodeSubtreeInserted(node);

    _context.setBufferChangeReplace(start, bufferRemovalLength, insertedText);
  }


  // Returns false, and logs a warning, if the attr has a null value.
  private boolean _checkAndWarnNullValuedAttr(Attr attr)
  {
    boolean ok = !(attr.getValue() == null);

    if (!ok)
    {
      LogUtils.log(_LOGGER, Level.WARNING,
                   "Attr set to null value. DOM is unclear on this, " +
                   "but it makes no sense to set an attr to null value. " +
                   "Removing the attr or setting it to \"\" are both valid " +
                   "options. Attr will be treated as unset. attr={0} " +
                   "owning element={1}",
                   new Object[] {attr.getNodeName(), attr.getOwnerElement().getNodeName()},
                   new Throwable("stack trace -- caller set attr to null value"));
    }

    return ok;
  }


  /**
   * Adds all elements of the collection at the iterator's position.
   */
  private void _addAll(ListIterator out, Collection in)
  {
    Iterator inItor = in.iterator();
    while (inItor.hasNext())
    {
      out.add(inItor.next());
    }
  }


  /**
   * Replaces the text and the locator of the entire text node, for when
   * a partial update isn't possible.
   */
  private void _doEntireTextNoteReplacement(Node node,
                                            TextLocator oldLocator,
                                            String newValue)
  {
    // Start and length are read before the model removal, because the replacement range has to
    // cover the old text of the node.
    int start = oldLocator.getStartOffset();
    int oldLength = oldLocator.getLength();

    _context.getModel().nodeSubtreeRemoved(node);

    StringBuffer buf = new StringBuffer();
    TextLocator newLocator = _createTextAndTextLocator(buf,
                                                       node,
                                                       newValue,
                                                       (short) -1,
                                                       start);

    _context.mapNodeToLocator(node, newLocator, oldLocator);
    _context.getModel().nodeSubtreeInserted(node);

    _context.setBufferChangeReplace(start, oldLength, buf.toString());
  }


  /**
   * Returns <code>true</code> if the given element uses the minimized
   * form (e.g., <code>&lt;foo/&gt;</code>). The source configuration
   * as well as the model options both determine this.
   */
  private boolean _usesMinimizedForm(Element element)
  {
    return (_context.getConfig().allowsMinimizedForm(element)) &&
           (_context.getOptions().useMinimizedForm(element));
  }


  private TextSyncConfiguration _config()
  {
    return _context.getConfig();
  }


  /**
   * Returns the source text of the node for its current value.
   */
  private String _getNodeText(Node node)
  {
    return _getNodeText(node, node.getNodeValue());
  }


  private String _getNodeText(Node node, String value)
  {
    int type = node.getNodeType();

    switch (type)
    {
      case Node.COMMENT_NODE:
        Comment comment = (Comment) node;
        return _config().getCommentStart(comment) + value +
               _config().getCommentEnd(comment);
      case Node.PROCESSING_INSTRUCTION_NODE:
        ProcessingInstruction pi = (ProcessingInstruction) node;
        // A processing instruction is always written with one space between its target and its
        // value.
        return ("<?" + pi.getTarget() + " " + value + "?>");
      case Node.CDATA_SECTION_NODE:
        return ("<![CDATA[" + value + "]]>");
      default:
        throw new IllegalStateException("Don't know how to get value for " +
                                        "type " + type + "; val=" + value);
    }
  }


  /**
   * Returns the element node that is the owner object for the given
   * {@link AbstractAttrChange}.
   */
  private Element _getOwnerElement(AbstractAttrChange change)
  {
    return change.getOwnerElement(_context.getModel().getDocument());
  }


  /**
   * Recursively generates text and locators for the given node & its
   * subtree of nodes. The text is appended to {@link #_insertBuffer},
   * and the locators are mapped to the nodes in the model.
   * Whitespace before the insertion root is left to the caller.
   */
  private void _createTextAndLocatorForSubtree(MapSubtreeLocatorChange lc,
                                               Node node,
                                               boolean isInsertionRoot)
  {
    short nodeType = node.getNodeType();

    // If the node isn't the root of the entire inserted subtree, and it
    // isn't an attr, then the indent needs to be put before it.
    if ((!isInsertionRoot) &&
        (nodeType != Node.ATTRIBUTE_NODE))
    {
      int whitespaceSize = _getIndentationSize(DomPositionFactory.before(node));
      _addIndentationWhitespace(whitespaceSize);
    }

    switch (nodeType)
    {
      case Node.ELEMENT_NODE:
        // NOTE: Creates the element locator.
        _createElementTextAndLocator(lc, (Element) node);
        break;


      case Node.ATTRIBUTE_NODE:
        Attr attr = (Attr) node;
        String attrText = _createAttrTextAndLocator(lc, attr, _curInsertOffset, null);
        _insertBuffer.append(attrText);
        _curInsertOffset += attrText.length();
        break;


      case Node.TEXT_NODE:
      {
        TextLocator textLoc = _createTextAndTextLocator(_insertBuffer,
                                          node,
                                          node.getNodeValue(),
                                          (short) -1,
                                          _curInsertOffset);
        // Each new node is mapped in the model and recorded in lc with no previous locator, since
        // it did not exist before the insertion.
        _context.getModel().mapNodeToLocator(node, textLoc);
        lc.addNode(node, null, Locator.getCopy(textLoc));
        _curInsertOffset += textLoc.getLength();
        // The text locator's length includes any entity text, so the offset advances by the source
        // length rather than by the length of the value.
        break;
      }

      case Node.COMMENT_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.CDATA_SECTION_NODE:
        String nodeText = _getNodeText(node);
        _insertBuffer.append(nodeText);

        Locator locator = _context.createSimpleLocator(_curInsertOffset,
                                                      nodeText.length());

        _context.getModel().mapNodeToLocator(node, locator);
        lc.addNode(node, null, Locator.getCopy(locator));
        _curInsertOffset += nodeText.length();
        break;


      default:
        throw new IllegalStateException("Don't know how to make text " +
                                        "for node type " +
                                        node.getNodeType());
    }
  }


  /**
   * Generates source text for the given string value, and returns a
   * TextLocator built from the content locators for that text.
   */
  private TextLocator _createTextAndTextLocator(StringBuffer out,
                                                Node node,
                                                String nodeValue,
                                                short quoteStyleForAttr,
                                                int startOffset)
  {
    List contentLocators = _createTextAndContentLocators(out, node,
                                                         nodeValue,
                                                         quoteStyleForAttr,
                                                         startOffset);
    return _context.createTextLocator(contentLocators);
  }


  /**
   * Generates the source text and the content locators for the given
   * node value, appending the text to <code>out</code>. Characters that
   * need an entity get an entity ref locator; runs of other characters
   * get a <code>SimpleLocator</code>. The list is never empty.
   */
  private List _createTextAndContentLocators(StringBuffer out,
                                             Node node,
                                             String nodeValue,
                                             short quoteStyleForAttr,
                                             int startOffset)
  {
    if (nodeValue.indexOf('\r') >= 0)
    {
      StringBuffer dbg = new StringBuffer(5 * nodeValue.length());
      for (int i = 0; i < nodeValue.length(); i++)
      {
        if (i != 0)
          dbg.append(" ");
        dbg.append(Integer.toHexString(nodeValue.charAt(i)));
      }

      // Will fire when the changed node value has \r's in it.
      LogUtils.log(_LOGGER, Level.WARNING,
                   "\\r characters found in text! This is not a good idea, " +
                   "since they stripped by the TextBuffer. Caller should be " +
                   "fixed to not insert the \\r's. Treating \\r as a space " +
                   "to continue.\n" +
                   "node={0} nodeValue={1} nodeValue chars in hex={2}",
                   new Object [] {node, nodeValue, dbg},
                   new Throwable("stack trace"));
      // Each carriage return is swapped for one space, so the value length is unchanged and
      // offsets computed from it stay valid.
      nodeValue = nodeValue.replaceAll("\r", " ");
    }


    List contentLocators = new LinkedList<Locator>();
    Character quoteChar = _getQuoteChar(quoteStyleForAttr);


    // Style -1 means unquoted text; any other style without a quote character is rejected here
    // rather than producing unquoted attribute text.
    if (quoteChar == null && quoteStyleForAttr != -1)
      throw new IllegalStateException("invalid quote style: " + quoteStyleForAttr);

    int currentRunStart = startOffset;
    int currentRunLength = 0;

    // Start output quote, if there is a quote style.

    if (quoteChar != null)
    {
      out.append(quoteChar);
      currentRunLength++;
    }


    // Handle character entity refs/escaping. The config object decides
    // which characters are output as entities; the quote character of
    // an attribute value is always escaped.
    for (int i = 0; i < nodeValue.length(); i++)
    {
      char c = nodeValue.charAt(i);

      String entityIfNeeded;
      if ((quoteChar != null) && (c == quoteChar.charValue()))
      {
        // If there is a config for the quote character we're
        // escaping when turning text into an attribute,
        // we use that before switching to using &quot; or &apos;
        String entFromConfig = _config().getEntityToOutput(node, c);
        if (entFromConfig != null)
          entityIfNeeded = entFromConfig;
        else if (c == '\"')
          entityIfNeeded = "&quot;";
        else
          entityIfNeeded = "&apos;";
      }
      else
      {
        // Not a quote character, so ask the config for an entity.
        entityIfNeeded = _config().getEntityToOutput(node, c);
      }

      if (entityIfNeeded == null)
      {
        // No entity needed. Just append it to the buffer.
        out.append(c);
        currentRunLength++;
      }
      else
      {
        // Add the entity text to the buffer.
        out.append(entityIfNeeded);

        // Next, flush out the pending run of plain text.
        if (currentRunLength > 0)
        {
          // Add a locator for the current run to the content locators,
          // move the run start to the beginning of the entity string,
          // and reset the run length to 0.

          SimpleLocator prevRunLoc = _context.createSimpleLocator(currentRunStart,
                                                      currentRunLength);
          contentLocators.add(prevRunLoc);
          // The run start advances past the flushed run so the entity locator begins exactly where
          // the entity text was appended.
          currentRunStart += currentRunLength;
          currentRunLength = 0;
        }

        // The entity locator spans the entity text in the source, not the one DOM character, so a
        // quote escaped as &quot; covers 6 offsets for 1 character of value.
        int entityEnd = currentRunStart + entityIfNeeded.length();

        // Now, add in an entity locator for the given case.
        EntityRefLocator erl = _context.createEntityRefLocator(currentRunStart,
                                                       entityEnd,
                                                       entityIfNeeded,
                                                       String.valueOf(c));
        contentLocators.add(erl);
        currentRunStart = entityEnd;
      }
    }

    // Append end quote, if needed.
    if (quoteChar != null)
    {
      out.append(quoteChar);
      // The closing quote is counted into the final run, so a quoted value such as "ab" yields one
      // SimpleLocator of length 4 when no entity is needed.
      currentRunLength++;
    }

    // If there is any text that needs to be converted into a simple
    // locator, convert it to one.
    if ((currentRunLength > 0) || (contentLocators.isEmpty()))
    {
      SimpleLocator lastRunLoc = _context.createSimpleLocator(currentRunStart,
                                                currentRunLength);
      contentLocators.add(lastRunLoc);
    }

    return contentLocators;
  }


  /**
   * Style 0 is a single quote, 1 a double quote; any other value, including 2 and -1, means
   * unquoted.
   */
  private static Character _getQuoteChar(short quoteStyle)
  {
    switch(quoteStyle)
    {
      case 0:
        return _SINGLE_QUOTE;

      case 1:
        return _DOUBLE_QUOTE;

      default:
        return null;
    }
  }


  /**
   * Creates the source text for the given element and its subtree, and
   * maps a new element locator to it.
   */
  private void _createElementTextAndLocator(MapSubtreeLocatorChange lc, Element element)
  {
    // Keep track of where the start tag started.
    int startTagStart = _curInsertOffset;

    String preNameText = _config().getStartTagBeginning(element);
    _insertBuffer.append(preNameText);
    _curInsertOffset += preNameText.length();

    // Creates the locator for the name of the start tag.
    String nameText = _config().getStartTagName(element);
    _insertBuffer.append(nameText);
    SimpleLocator nameLocator = _context.createSimpleLocator(_curInsertOffset,
                                                         nameText.length());
    _curInsertOffset += nameText.length();

    // Now, make the text and locators for the attributes, if the
    // element allows attributes.
    NamedNodeMap attrs = element.getAttributes();

    if (_allowsAttributes(element))
    {
      if (attrs != null)
      {
        for(int i = 0; i < attrs.getLength(); i++)
        {
          Attr attr = (Attr) attrs.item(i);
          boolean attrOK = _checkAndWarnNullValuedAttr(attr);

          if (attrOK)
          {
            // Separate the attribute with a space, then generate
            // its text and locator.
            _insertBuffer.append(" ");
            _curInsertOffset += 1;
            _createTextAndLocatorForSubtree(lc, attrs.item(i), false);
          }
          else
          {
            // Had a null value. So, just make a zero-sized locator & attach
            // it to attr.
            Locator zeroLoc = _context.createZeroLengthAttrLocator(_curInsertOffset);
            _context.getModel().mapNodeToLocator(attr, zeroLoc);
            lc.addNode(attr, null, Locator.getCopy(zeroLoc));
          }
        }
      }
    }
    else if (attrs != null && attrs.getLength() > 0)
    {
      _context.getModel().getLogger().log(Level.SEVERE,
          "Attrs unexpectedly found on {0}, which does not allow " +
          "attributes. " +
          "Ignoring.",
          element.getNodeName());
    }

    // Handle the generation of child nodes elements, and thereby
    // their locators.
    Node child = element.getFirstChild();
    boolean hasAnyChildren = (child != null);

    SimpleLocator endTagLocator;
    SimpleLocator slashLocator;
    SimpleLocator startTagLocator;

    if (hasAnyChildren || (!_usesMinimizedForm(element)))
    {
      // Close the start tag.
      String closeStart = _config().getStartTagEnd(element);
      _insertBuffer.append(closeStart);
      _curInsertOffset += closeStart.length();

      // Generate the children and the end tag, and create the
      // end tag locator.
      slashLocator = null;
      startTagLocator = _context.createSimpleLocator(startTagStart,
                                            _curInsertOffset - startTagStart);

      for(; child != null; child = child.getNextSibling())
      {
        _createTextAndLocatorForSubtree(lc, child, false);
      }

      // Handle the indentation for the ending of this inserted element
      // if it contains any child nodes, or if it doesn't contain any child
      // nodes but the options prefer whitespace inside empty elements.
      if (hasAnyChildren ||
          _context.getOptions().prefersWhitespaceInsideWhenEmpty(element))
      {
        int whitespaceSize = _getIndentationSize(DomPositionFactory.inside(element));
        _addIndentationWhitespace(whitespaceSize);
      }

      // Output the end tag.
      String endTagText = _config().getEndTag(element);
      int endTagLength = endTagText.length();
      _insertBuffer.append(endTagText);
      endTagLocator = _context.createSimpleLocator(_curInsertOffset, endTagLength);
      _curInsertOffset += endTagLength;
    }
    else
    {
      // Minimized form: just output "/>" and create the slash locator.
      endTagLocator = null;
      String end = "/>";
      int slashStart = _curInsertOffset;
      // The slash locator covers only the "/" while the start tag locator includes both characters
      // of "/>".
      slashLocator = _context.createSimpleLocator(slashStart, 1);
      _insertBuffer.append(end);
      _curInsertOffset += end.length();

      startTagLocator = _context.createSimpleLocator(startTagStart,
                                           _curInsertOffset - startTagStart);
    }


    ElementLocator loc = _context.createElementLocator(startTagLocator,
                                                       nameLocator,
                                                       endTagLocator,
                                                       slashLocator);
    _context.getModel().mapNodeToLocator(element, loc);
    lc.addNode(element, null, Locator.getCopy(loc));
  }


  private String _createAttrTextAndLocator(MapSubtreeLocatorChange lc,
                                           Attr attr,
                                           int attrInsertOffset,
                                           Locator oldLocatorCopy)
  {
    StringBuffer text = new StringBuffer();

    String attrValue = attr.getValue();
    String qnameToOutput;
    short quoteStyle;

    if (_config().omitAttributeName(attr))
    {
      qnameToOutput = "";
      quoteStyle = -1;
    }
    else
    {
      qnameToOutput = attr.getNodeName();
      quoteStyle = _changeQuoteStyleForValue(_getDefaultQuoteStyle(attr),
                                             attrValue);
    }

    int nameStart = attrInsertOffset;

    // The name and the "=" are only output when there is a name.
    if (qnameToOutput.length() > 0)
    {
      text.append(qnameToOutput);
      text.append("=");
    }

    TextLocator valueLoc = _createTextAndTextLocator(
                                    text,
                                    attr,
                                    attrValue,
                                    quoteStyle,
                                    attrInsertOffset + text.length());

    // An unquoted value is recorded on the locator as style 2, the same value _changeAttr treats
    // as "no quote style known" and replaces with the default.
    short quoteStyleForLocator = (quoteStyle == -1)
                                 ?  (short) 2
                                 : quoteStyle;

    AttributeLocator locator = _context.createAttributeLocator(nameStart,
                                                    qnameToOutput.length(),
                                                    valueLoc,
                                                    quoteStyleForLocator);
    _context.getModel().mapNodeToLocator(attr, locator);
    lc.addNode(attr, oldLocatorCopy, Locator.getCopy(locator));

    return text.toString();
  }




  /**
   * Get the default quote style for an attribute from the model options.
   */
  private short _getDefaultQuoteStyle(Attr attr)
  {
    if (_context.getOptions().isDefaultQuoteStyleDouble(attr))
      return 1;
    else
      return 0;
  }


  /**
   * Based on the given quote style, return that quoteStyle or a new quote
   * style such that a value with the given quotes doesn't contain the
   * given quote char. However, in the event of both quote types being
   * in the contained value, just returns the original quote style.
   */
  private short _changeQuoteStyleForValue(short origStyle, String attrValue)
  {
    // Check for instance of quote char.
    if (_containsQuoteChar(origStyle, attrValue))
    {
      // Switch if the value doesn't contain any of that sort of quote
      short oppositeStyle = (origStyle == 1)
                          ? (short) 0
                          : (short) 1;

      if (!_containsQuoteChar(oppositeStyle, attrValue))
        return oppositeStyle;
      else
        return origStyle;
    }
    else
    {
      // No instances. Just use the default quote style.
      return origStyle;
    }
  }


  private boolean _containsQuoteChar(short quoteStyle, String attrValue)
  {
    // Unboxing the Character needs a style of 0 or 1; any other style returns null from
    // _getQuoteChar, and unboxing that null throws.
    char quoteChar = _getQuoteChar(quoteStyle);
    return (attrValue.indexOf(quoteChar) != -1);
  }


  private boolean _allowsExtraWhitespace(DomPosition pos)
  {
    Node container = pos.getContainerNode();
    Element containerElem = DomUtils.asElement(container);

    // Always allow whitespace when the container isn't an element.
    if (containerElem == null)
      return true;

    // Never allow whitespace if the model options say to not use whitespace
    // inside the element.
    if (!_context.getOptions().prefersWhitespaceInside(containerElem))
      return false;

    WhitespaceMode mode = _context.getElementContentWhitespaceMode((Element) container);

    // If the mode says that whitespace may be added, return true.
    // If the mode says it can't, return false.
    // If the mode leaves it open, ask if there is whitespace there
    // already.

    Boolean ok = mode.allowsAddingExtraWhitespace(pos);

    if (ok == null)
      return _hasSpaceAlready(pos);
    else
      return ok.booleanValue();
  }


  private boolean _hasSpaceAlready(DomPosition pos)
  {
    Node target = pos.getTargetNode();

    // For the before case, check the start of the target and the end of
    // the previous sibling. Then, vice versa for the after case.
    if (pos.isBefore())
    {
      if (_spaceOnEnd(target, true) ||
          _spaceOnEnd(target.getPreviousSibling(), false))
        return true;
    }
    else if (pos.isAfter())
    {
      if (_spaceOnEnd(target, false) ||
          _spaceOnEnd(target.getNextSibling(), true))
        return true;
    }

    return false;
  }


  private boolean _spaceOnEnd(Node node, boolean start)
  {
    if ((node != null) &&
        (node.getNodeType() == Node.TEXT_NODE))
    {
      String value = node.getNodeValue();

      if (start)
        return value.startsWith(" ");
      else
        return value.endsWith(" ");
    }

    return false;
  }


  /**
   * Get the indentation size for the given position, based on the number
   * of enclosing elements and the model's indent size. Returns -1 if no
   * whitespace may be added at the position.
   */
  private int _getIndentationSize(DomPosition pos)
  {
    boolean whitespaceOK = _allowsExtraWhitespace(pos);

    if (whitespaceOK)
    {
      int indentLevel = 0;
      Node parent = pos.getContainerNode();

      // For an inside position the container adds no level, so the end tag lines up with the start
      // tag.
      if (pos.isInside())
      {
        indentLevel -= 1;
      }

      // Every enclosing element without a fake locator adds one
      // indent level.
      for (;
           parent.getNodeType() == Node.ELEMENT_NODE;
           parent = parent.getParentNode())
      {
        ElementLocator parentLoc = _context.getElementLocator(parent);

        if (!_isFakeElementLocator(parentLoc))
          indentLevel++;
      }

      return indentLevel * _context.getModel().getIndentSize();
    }

    // Not OK with whitespace, so set the indent level to -1.
    return -1;
  }


  /**
   * When whitespace is to be inserted, insert that whitespace and
   * update the locators & source text for a given insertion.
   */
  private void _addWhitespaceAndUpdateLocators(int chars)
  {
    _addWhitespaceAndUpdateLocators(_curInsertOffset, chars);
  }


  private void _addWhitespaceAndUpdateLocators(int location, int chars)
  {
    // Update the locators to note that we have extra whitespace added
    // to the file, then update the inserted text to include the
    // indenting whitespace.
    if (chars >= 0)
    {
      // One extra character is noted for the newline that always comes before the spaces.
      _context.noteCharactersAdded(location, chars + 1);
      _addIndentationWhitespace(chars);
    }
  }


  /**
   * Appends a newline and the given number of spaces to the inserted
   * text, and advances _curInsertOffset. chars == -1 indicates
   * no whitespace is to be inserted.
   */
  private void _addIndentationWhitespace(int chars)
  {
    if (chars >= 0)
    {
      // The offset advances by the spaces plus the newline, matching the count noted by
      // _addWhitespaceAndUpdateLocators.
      _curInsertOffset += chars + 1;
      _insertBuffer.append('\n');

      // The indent uses only spaces.
      for (int i = 0; i < chars; i++)
      {
        _insertBuffer.append(' ');
      }
    }
  }


  private boolean _allowsAttributes(Element element)
  {
    ElementLocator loc = _context.getElementLocator(element);

    // A fake element locator never takes attributes, whatever the configuration says.
    return ((loc == null || !_isFakeElementLocator(loc)) &&
            (_config().allowsAttributes(element)));
  }


  private boolean _isFakeElementLocator(ElementLocator loc)
  {
    // A zero length start tag marks an element that has no tag text in the buffer.
    return (loc != null && loc.getStartTagLocator().getLength() == 0);
  }


  // Exception used for returning out of a sub-node update early.
  private class BreakOut extends Exception
  {

  }


  /** Context this handler operates on. */
  private final TextSyncContext _context;

  /**
   * The offset at which the next piece of text is to be inserted.
   */
  private int _curInsertOffset;

  /**
   * A reusable string buffer to contain the text to be appended
   * to the model at the end of this change handler.
   */
  private StringBuffer _insertBuffer;

  private static final Logger _LOGGER =
    Logger.getLogger(SyncToTextDomChangeHandler.class.getName());

  // Constant objects for the quote characters.
  private static final Character _DOUBLE_QUOTE = new Character('\"');
  private static final Character _SINGLE_QUOTE = new Character('\'');
}
