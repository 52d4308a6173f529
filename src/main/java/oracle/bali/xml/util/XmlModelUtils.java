package oracle.bali.xml.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.task.NoNameTransactionTask;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.DefaultValidationContext;
import oracle.bali.xml.validator.ValidationErrorLog;
import oracle.bali.xml.validator.ValidationException;
import oracle.bali.xml.validator.Validator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static utility methods for use by {@link oracle.bali.xml.model.XmlModel} consumers.
 * <p>
 * Note that some of these methods are unofficial in the sense that they'd be 
 * better provided as non-static core functionality of the model itself, not 
 * as static methods outside of the API.
 */
public final class XmlModelUtils
{
  /**
   * Get the display name for a node.
   * @param modelNode a {@link Node} whose display name is desired.
   * @return a String giving the node's display name.
   *
   * @see XmlMetadataResolver#getMediumDisplayName(Node)
   */
  public static String getDisplayName(AbstractModel model, Node modelNode)
  {
    // if the node was not specified, return null;
    if ( modelNode == null )
    {
      return null;
    }

    // for nodes up the Document hierarchy, don't return a display name, but
    // explain what it is
    if ( model.isInModelDocumentHierarchy(modelNode) )
    {
      // A node above the document element gets a formatted message containing its node name
      // instead of a metadata display name.
      String temp = model.getTranslatedString("NODE_NOT_IN_DOCUMENT_FORMAT");
      return FastMessageFormat.formatMessage(temp, modelNode.getNodeName());
    }

    // otherwise, use the resolver to determine the display name for the node
    return model.getXmlMetadataResolver().getMediumDisplayName(modelNode);
  }


  /**
   * Finds the first node in the model's document, based on tree traversal,
   * that corresponds with the provided {@link XmlKey}.
   * @param model the {@link AbstractModel} in which the node resides.
   * @param key the XmlKey for the node being searched for.
   * @return the first node found matching the key, otherwise <code>null</code>.
   *
   * @todo define behavior when key is invalid
   * @todo this method should really be part of DomUtils
   */
  public static Node findFirstNodeByKey(AbstractModel model, XmlKey xmlKey)
  {
    // first check input arguments
    if ( model == null )
      throw new IllegalArgumentException("null model");
    if ( xmlKey == null )
      throw new IllegalArgumentException("null key");

    Document aDoc = model.getDocument();

    // get a traversal to walk the document
    TreeTraversal aTreeTraversal = model.getTreeTraversal();


    // The walk starts at the Document node itself, so a key matching the document is found first.
    for ( Node nextNode = aDoc ; nextNode != null
        ; nextNode = aTreeTraversal.getNextNode(nextNode) )
    {
      XmlKey aKey = model.getNodeXmlKey(nextNode);

      // check if node matches key in question
      if ( xmlKey.equals(aKey) )
      {
        // done
        return nextNode;
      }
    }

    // didn't find a match, return null
    return null;
  }



  /**
   * A utility that wraps the logic to determine whether to delete a "list of nodes" or
   * a "range of text".  Call this if you're not sure whether you need to call
   * {@link XmlModel#deleteNodes(String, Collection, boolean)} or {@link XmlModel#deleteNodes(String, DomRange, boolean)}.
   * Exactly one of toDelete or rangeToDelete can be non-null
   * @param model the model on which the nodes are being deleted.
   * @param commandName the name of the command.  This appears in the undo list.
   * @param toDelete non-null causes a call to deleteNodes for that collection to occur.  One of toDelete or rangeToDelete
   * must be non-null.
   * @param rangeToDelete a DomRange object that must be a valid range.
   * @param updateSelection when true, the selection will be updated to reflect the fact the nodes were deleted.
   * @throws XmlCommitException if vetoed by a listener.
   */
  public static void deleteNodesOrRange(AbstractModel model, String commandName, Collection toDelete, DomRange rangeToDelete, boolean updateSelection) throws XmlCommitException
  {
    // If both arguments are non-null only the range is deleted; if both are null nothing happens.
    if (rangeToDelete != null)
    {
      model.deleteNodes(commandName, rangeToDelete, updateSelection);
    }
    else if (toDelete != null)
    {
      model.deleteNodes(commandName, toDelete, updateSelection);
    }
  }
  /**
   * A utility for deleting the selection, which can correctly handle both range selections and discontiguous selections.
   * This is equivalent to calling {@link XmlModel#deleteNodes(String, Collection, boolean)} or
   * {@link XmlModel#deleteNodes(String, DomRange, boolean)}, depending on whether the current selection is a range or not.
   * @param model the model on which the selection is being deleted.
   * @param txnName the command/undo name.
   * @param updateSelection when true, the selection will be updated to reflect the fact the nodes were deleted.
   * @return the nodes that were deleted
   * @throws XmlCommitException if the operation was vetoed by a listener.
   */
  public static Collection deleteSelection(AbstractModel model,final String txnName,final boolean updateSelection) throws XmlCommitException
  {
    // One-element array lets the anonymous task hand its result back, since it can only capture
    // final locals.
    final Collection[] ret = new Collection[1];
    new NoNameTransactionTask()
    {
      protected void performTask(AbstractModel model) throws XmlCommitException
      {
        Selection sel = model.getSelection();
        if (sel.hasRangeSelection())
        {
          // A range selection takes priority over any selected-node list.
          ret[0] = model.deleteNodes(txnName, sel.getRangeSelection(), updateSelection);
        }
        else
        {
          ret[0] = model.deleteNodes(txnName, sel.getSelectedNodesList(), updateSelection);
        }
      }      
    }.runThrowingXCE(model);
    return ret[0];
  }

  /**
   * Gets a detached {@link Node} instance based on the provided {@link XmlKey} and {@link DomPosition}.
   * @param model the {@link AbstractModel} in which the node is intended to reside.
   * @param xmlKey the XmlKey key to base the creation upon.
   * @param pos the DomPosition where the new node is to be placed.
   * @return the newly created node
   *
   * @todo need to determine how to initialize the node, and how it gets run by
   *         a NodeCreator or NodeCustomizer if needed
   * @todo this method should really be part of DomUtils
   */
  public static Node createNodeFromKey(AbstractModel model, XmlKey xmlKey
                                     , DomPosition pos)
  {
    Node node = DomUtils.createNodeFromKey(model.getDocument(), xmlKey);

    return initializeAndInvokeCreatorIfNeededOrSpecified(model, xmlKey, pos, node);
  }



  /**
   * Performs initialization "fixups" on newly-inserted nodes, then if
   * <p>
   *  a) a creation wizard is noted for the key in the metadata
   *  b) couldn't initialize the node
   * <p>
   * allows the creator to do additional work on the node.
   */
  public static Node initializeAndInvokeCreatorIfNeededOrSpecified(AbstractModel model, XmlKey xmlKey, DomPosition pos, Node node)
  {
    boolean creatorRequired;
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    XmlContext context = model.getContext();
    if(DomUtils.isElement(node))
    {
      // initializeNewNode returning false means the node could not be fully set up, so a creator
      // becomes required.
      creatorRequired = !model.getBaseModel().initializeNewNode(node, xmlKey);
    }
    else
    {
      // not an element, ensure the creator's required
      creatorRequired = true;
    }
    // use a creation wizard, if present, to do further editing
    NodeCreator creator = resolver.getCreationWizard(xmlKey);
    // The context default is used only when required; a wizard from the metadata is always used
    // when present, even if initialization succeeded.
    if ( creator == null && creatorRequired )
    {
      // fall back to the context's default creator
      creator = model.getContext().getDefaultNodeCreator(xmlKey);
    }

    if ( creator != null )
    {
      // The creator may return a different node than the one passed in; that result is what the
      // caller gets.
      node = creator.createNode(context, xmlKey, pos, node);
    }
    return node;
  }




  /**
   * Clones the set of {@link Selection} and return it as a collection of nodes.
   * <p>
   * Assumes that selection is valid. no effort is made to correct it.<br>
   * If multiple selection is made, and selection is discontiguous, they are returned as
   * <code>Collection</code>, otherwise as a <code>List</code>.
   * @param model the model in which the selection is being cloned.
   * @return Collection of nodes cloned from the Selection.
   */
  static public Collection getCloneOfSelection(AbstractModel model)
  {
    Collection result;
    // The read lock keeps the selection and the document stable while the clones are made; it is
    // always released in finally.
    model.acquireReadLock();
    try
    {
      Selection sel = model.getSelection();
      if (sel.isEmpty())
      {
        // Shared immutable empty list; callers must not add to it.
        result = Collections.EMPTY_LIST;
      }
      else if ( sel.hasRangeSelection() )
      {
        result = DomUtils.cloneRangeToList(model.getTreeTraversal(),
                                           sel.getRangeSelection());
      }
      else
      {
        // else, we have a node selection, possibly discontiguous

        // rationalize the nodes so that they only keep the
        // topmost nodes that are selected
        Collection rationalizedSelectedNodes = DomUtils.rationalizeCollectionOfNodes(model.getTreeTraversal(), sel.getSelectedNodesList());
        // Rationalizing first avoids cloning a node twice, once on its own and once inside a
        // selected ancestor.
        result = _cloneNodes(rationalizedSelectedNodes);
      }
    }
    finally
    {
      model.releaseReadLock();
    }
  
    return result;
  }


  /**
   * Attempts to find and return a {@link NodeCustomizer} (first preference by finding it based
   * on the node instance it is being applied to), otherwise based on the {@link XmlKey}
   * of the node being addressed.
   * <p>
   * The returned {@link NodeCustomizer} should always be non-null.
   *
   * @param model the model the node resides in
   * @param xmlKey the key of the node an appropriate {@link NodeCustomizer} needs to be
   *                retrieved for.
   * @param node the node to be customized, if it exists
   * @return a non-null NodeCustomizer.
   *
   * @see XmlMetadataResolver#getCustomizer(XmlKey)
   */
  public static NodeCustomizer getCustomizerOrDefault(AbstractModel model, XmlKey xmlKey, Node node)
  {
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
     NodeCustomizer nc = null;

     // A live node takes precedence over the key for looking up a customizer.
     if(null!=node)
     {
        nc = resolver.getCustomizer(node);
     }
     else
     {
        nc = resolver.getCustomizer(xmlKey);
     }

    // The context default is the fallback, which the documented non-null return depends on.
    if (nc == null)
    {
      // backup, use a default customizer based on xml type
      nc = model.getContext().getDefaultNodeCustomizer(xmlKey);
    }

    return nc;
  }


  /**
   * Method to convert a given node to a new node
   * @param model the model in which the node is going to be converted
   * @param nodeToConvert the node to convert
   * @param convertTo the XmlKey to convert to
   * @param invalidNodes a set collecting the nodes that are found to be invalid
   * after the conversion.
   * @return the converted node, or <code>null</code> if it couldn't be converted
   */
  public static Node convert(XmlModel model, Node nodeToConvert, XmlKey convertTo, Set invalidNodes)
  {
    short sourceType = nodeToConvert.getNodeType();
    short targetType = convertTo.getNodeType();

    
    // handle text - > cdata sections
    if(( sourceType == Node.TEXT_NODE) &&
       ( targetType == Node.CDATA_SECTION_NODE) )
    {
      Node result = model.getDocument().createCDATASection(nodeToConvert.getNodeValue());
      nodeToConvert.getParentNode().replaceChild(result, nodeToConvert);
      return result;
    }

    // a cdata section can be turned into a text node
    if(( targetType == Node.TEXT_NODE) &&
       ( sourceType == Node.CDATA_SECTION_NODE) )
    {
      Node result = model.getDocument().createTextNode(nodeToConvert.getNodeValue());
      nodeToConvert.getParentNode().replaceChild(result, nodeToConvert);
      return result;
    }
    // if we're going between two elements, do the decompose/reparent algorithm
    if ( 
             ((short)Node.ELEMENT_NODE==sourceType) && ((short)Node.ELEMENT_NODE==targetType) )
    {
      return _convertElement(model, nodeToConvert, convertTo, invalidNodes);
    }
    // Any other type pairing, such as element to text, is not converted.
    return null; // unable to convert
  }



  /**
   * Surround the selection with the given XmlKey.
   * <code>surroundingKey</code> must represent an element.
   * <p>
   * Returns the created surrounding node.
   * <p>
   * For both range and discontiguous selections, this command results in
   * several commits:
   * <ol>
   * <li> delete selected nodes or text in range
   * <li> insert the surrounding node where the deleted nodes were
   * <li> insert clones of the deleted nodes inside the surrounding node
   * </ol>
   * @param surroundingKey the key to surround the selection with.
   * @return Node the newly-created surrounding node.
   * @throws XmlCommitException if any of the commands required to perform the transfer is
   * vetoed by an XmlCommitListener.
   * @todo what happens if a required listener vetoes the insert of the surrounding element, but is ok with the delete of the old piece of DOM?
   */
  static public Node surroundSelection(XmlModel model,XmlKey surroundingKey) throws XmlCommitException
  {
    if (model == null || surroundingKey == null || surroundingKey.getNodeType() != Node.ELEMENT_NODE)
    {
      throw new IllegalArgumentException("Invalid arguments passed to surround");
    }


    Collection nodesToDelete;
    DomRange rangeToDelete;
    Collection clonedNodes;

    Selection selection = model.getSelection();
    if (selection.hasRangeSelection())
    {
      // return the collection copy
      clonedNodes = DomUtils.cloneRangeToList(model.getTreeTraversal(), selection.getRangeSelection());
      
      // split the range apart into two fragments, in the same place as the start of the
      // range.
      DomPosition origStart = selection.getRangeSelection().getStart();
      // The cursor is placed at the range start before splitting so that the model moves it along
      // with the split, and the surrounding element is later inserted at the adjusted cursor
      // location.
      selection.setCursorLocation(origStart); // set a cursor there
      // force a split
      model.splitAtPositionIfNeeded(origStart,true);


      // The range is read again after the split, since splitting can change the nodes the range's
      // positions refer to.
      rangeToDelete = selection.getRangeSelection();
      nodesToDelete = null;
    }
    else
    {
      // discontiguous or single-node selection
      List oldNodes = _getSelectedNodesInOrderUnderOneParent(selection);

      // Nodes under more than one parent cannot be surrounded by one element, so nothing is
      // changed and null is returned.
      if (oldNodes.isEmpty())
      {
        return null;
      }

      nodesToDelete = oldNodes;
      rangeToDelete = null;

      // set a "cursor" in the model's tree, so that model will follow
      // after the new insertion
      Node cursorLocation = (Node) nodesToDelete.iterator().next();
      selection.setCursorLocation(DomPositionFactory.before(cursorLocation));

      // Clones are taken before the delete, because the originals are removed from the document by
      // it.
      clonedNodes = _cloneNodes(nodesToDelete);
    }

    // Selection updates are suppressed here; the cursor set above decides where the surrounding
    // element goes.
    deleteNodesOrRange(model, "delete old nodes in surround", nodesToDelete, rangeToDelete, false);

    // insert the surrounding element at the cursor
    Node surroundingNode = model.insertXmlKey(surroundingKey, selection.getCursorLocation());

    if (surroundingNode != null)
    {
      Collection insertedChildren = model.insertNodes(DomPositionFactory.inside(surroundingNode),
                     "inserting old nodes' clones in surround",
                     clonedNodes, false);
      // A null result from insertNodes makes the method return null even though the delete and the
      // surrounding insert have already been committed.
      if (insertedChildren != null)
      {
        return surroundingNode;
      }
    }

    return null;
  }


  /**
   * Determines if an event indicates that an attribute that specifies a fixed attribute has changed.
   * <p>
   * Note that this method blindly inspects the old values of the attributes,
   * so it can be expensive and possible report false values when using
   * cheap events.
   *
   * @param event a GENERAL model event.
   * @return boolean true indicates that a fixed attribute <em>might</em>
   *   have been changed so the event must be treated as a fixed attribute change event.
   *   This can occasionally return false when it really should have been true,
   *   particularly when using cheap events.
   */
  public static boolean fixedAttributeMightHaveChanged(XmlModelEvent event)
  {
    // Only events whose flags match 8 are inspected; all others report false.
    if (event.matchesFlags(8))
    {
      NodeChangeDetails ncd = event.getNodeChangeDetails();

      // if there are no details available, almost anything may have
      // changed so assume it is a fixed attribute change.  oh, well.
      if (ncd == null || ncd == NodeChangeDetails.NO_DETAILS_AVAILABLE)
      {
        return true;
      }

      Set changedNodes = ncd.getChangedNodes();
      if (!changedNodes.isEmpty())
      {
        Iterator itor = changedNodes.iterator();
        while (itor.hasNext())
        {
          Node changedNode = (Node) itor.next();
          if (DomUtils.isElement(changedNode))
          {
            // get the old attr of that node
            XmlKey changedNodeKey = event.getModel().getNodeXmlKey(changedNode);
            QualifiedName changedNodeQName = changedNodeKey.getElementQName();
            String fixedAttrName = changedNodeQName.getAttributeName();

            // Only element keys whose qualified name carries a fixed attribute can cause a
            // fixed-attribute change.
            if (fixedAttrName != null)
            {
              Map changedAttrs = ncd.getPriorAttributeValues(changedNode);

              QualifiedName fixedAttrQName = QualifiedName.getQualifiedName(
                              changedNodeQName.getAttributeNamespace(), fixedAttrName);
              // if the old attr content contains the current fixed attr,
              // assume a fixed attr change
              if (changedAttrs.containsKey(fixedAttrQName))
              {
                // something's been updated in the old attr of that node, so
                // assume that this is a change to the fixed attr
                return true;
              }
            }
          } // isElement
        } // iterator
      } // not empty
    }
    return false;
  }

  
  /**
   * Gets a value that is unique and appropriate to the given XmlKey
   * @param model the model that will be inspected for previous values.
   * @param xmlKey the key that needs a search for appropriate values.
   * @param prefix the prefix in the resulting String representation of the number needed.
   * @return the value as a string.
   */
  public static String getUniqueValue(XmlModel model, XmlKey xmlKey, String prefix)
  {
    int i = getUniqueInteger(model, xmlKey);
    return prefix.concat(new Integer(i).toString());
  }

  /**
   * Get the next unique Integer for an XmlKey, based on an assumption that all instances
   * have an integer in them
   *
   * @param model the model to compute the unique integer within
   * @param xmlKey the key to base the uniqueness on
   * @return the unique integer
   */
  public static int getUniqueInteger(XmlModel model, XmlKey xmlKey)
  {
    int previousInSequence = _getHighestIntegerInUse(model, xmlKey); 
     // set value to next
    if (previousInSequence == 0)
    {
      previousInSequence = 1;      
    }
    else
    {
      previousInSequence++;
    }
    return previousInSequence;
  }

  private static int _getHighestIntegerInUse(XmlModel model, XmlKey xmlKey){
    int highestValue = 0;
    // get the document        
    Document aDoc = model.getDocument();
    for ( Node nextNode = aDoc ; nextNode != null; 
        nextNode = DocumentTreeTraversal.INSTANCE.getNextNode (nextNode) ) 
    {
      // Only elements are visited by the traversal check; attributes are reached through their
      // owning element below, and only when the element itself does not match the key.
      if (DomUtils.isElement(nextNode))
      {
        XmlKey temporaryKey = null;
        // first check the node itself
        // get the XMLKey for this node
        temporaryKey = model.getNodeXmlKey(nextNode);
      
        // getNodeXmlKey is assumed non-null for every element and attribute here; a null key would
        // throw NullPointerException.
        if (temporaryKey.equals( xmlKey ) )
        {
          // get the value and see if it is higher
          highestValue = _getHigerIntForNode(nextNode,highestValue);
        }
        else 
        {
          // check any attributes of the node
          NamedNodeMap nodeMap = nextNode.getAttributes();
          if (nodeMap!= null)
          {
            for (int i=0; i < nodeMap.getLength(); i++)
            {
              Node nextAttribute = nodeMap.item(i);
              temporaryKey = model.getNodeXmlKey(nextAttribute);
              
                if (temporaryKey.equals( xmlKey ) )
                {
                  // get the value and see if it is higher
                  highestValue = _getHigerIntForNode(nextAttribute,highestValue);
                }
            }
          }
        }
      }
    }
    return highestValue;  
  }
  /**
   * Returns the larger of h and the first integer embedded in the node's value, e.g. value
   * "item12" with h 5 gives 12.
   */
  private static int _getHigerIntForNode(Node n, int h){
      // parse the node value for an Integer, and compare
      String s= _getIntFromString(n.getNodeValue());
      if (s != null)
      {
        try
        {
          int i=Integer.parseInt(s);
          if (i > h)
          {
            h = i; 
          }
        }
        catch (NumberFormatException e)
        {
          // digit run does not fit in an int; keep the current highest value
        }
      }
      return h;
  }


  // Grab the uninterrupted string of digits that immediately precedes the first
  // non-digit character after any digits in a string.  For example, given
  // the string "Run-----1234abc---5678", this method will extract 1234 and
  // return it as a String.
  private static String _getIntFromString(String in)
  {
    if (in==null)
    {
      // Null node value (for example an element, whose getNodeValue is null) yields no number, so
      // the caller keeps its current highest value.
      return null;
    }
    char[] cA = new char[in.length()];
    in.getChars(0,in.length(),cA,0);
    
    int currIndex = 0;
    int beginIndex = 0;
    int numLength = 0;
    boolean inside=false;

    // Only the first run of digits is taken: "a12b34" gives "12"; a string with no digit gives
    // null. The run is not bounded in length; the caller ignores a run too long to parse as an int.
    while (currIndex < in.length()) 
    {
      if (Character.isDigit(cA[currIndex]))
      {
        if (numLength == 0)
        {
          inside = true;
          beginIndex = currIndex;
        }
        numLength++;
      }
      else if (inside)
      {
        break;
      }
      currIndex++;
    }
    if (numLength == 0)
    {
      return null;
    }

    return in.substring(beginIndex,beginIndex+numLength);
  }

  // returns the nodes in the selection in document order, provided
  // they are all under the same parent; otherwise an empty list.
  private static List _getSelectedNodesInOrderUnderOneParent(Selection selection)
  {
    int count = selection.getSelectedNodesCount();
    // A single selected node needs no ordering or same-parent check.
    if ( count==1)
    {
      // optimization, list is always correct
      return selection.getSelectedNodesList();
    }

    if ( count > 1 )
    {
      Node firstSelectedNode = selection.getFirstSelectedNode();
      Node parent = firstSelectedNode.getParentNode();
      // The first selected node's parent is scanned in sibling order, so the result is in document
      // order; if fewer than count nodes are found there, some selected nodes have another parent
      // and an empty list is returned.
      ArrayList out = new ArrayList(selection.getSelectedNodesCount()); // assumes that all nodes are in the same place
      
      Node currChild = parent.getFirstChild();
      while ( currChild != null )
      {
        if ( selection.contains(currChild))
        {
          out.add(currChild);
        }
        currChild = currChild.getNextSibling();

      }
      if ( out.size() == count )
      {
        // all under same parent
        return out;
      }
    }

    // Also reached when nothing is selected (count 0).
    return Collections.EMPTY_LIST;
  }



  private static Node _convertElement(XmlModel model, Node nodeToConvert, XmlKey convertTo, Set invalidNodes)
  {
    // check maxoccurs constraints on the node we're going to turn into before copying the attrs
    if ( _wouldViolateMaxoccurs(nodeToConvert,convertTo))
    {
      return null;
    }
    Element created = (Element)DomUtils.createNodeFromKey(model.getDocument(), convertTo);

    // Attributes and children are copied as deep clones, so the original subtree is left intact
    // until it is replaced.
    _copyAttributes(convertTo, (Element)nodeToConvert, created);
    _copyChildren(nodeToConvert, created);


    Node parent = nodeToConvert.getParentNode();

    // Prefixes are fixed against the parent before the node is attached, so the new element's
    // namespaces resolve in its new location.
    model.fixPrefixes(parent, created);

    parent.replaceChild(created, nodeToConvert);
    // initializeNewNode returning false means a customizer is required, so the default customizer
    // is accepted; otherwise only one registered for the node is used.
    boolean customizerRequired = !model.initializeNewNode(created, convertTo);
    // now do customization on the new node, if necessary    
    NodeCustomizer creator = null;
    if ( customizerRequired )
    {
      // use a general customizer to do further editing
      creator = getCustomizerOrDefault(model, convertTo, created);
    }
    else
    {
      // still use a customizer registered for the node, if any
      creator = model.getXmlMetadataResolver().getCustomizer(created);
    }
    
    if ( creator != null )
    {
      boolean success = creator.customizeNode(model.getContext(), created, convertTo);
      // A failed customization returns null, but the replacement has already been made in the
      // document.
      if(!success)
      {        
        return null;
      }
    }     
    
    if ( created==null )
    {
      return null;
    }

    // walk the new node and do invalid nodes processing on it
    _handleInvalidNodes(model, created, invalidNodes);
    // The converted element itself is left out of the invalid set, so only nodes inside it are
    // reported.
    invalidNodes.remove(created); // the converted node itself is not reported as invalid
    return created;
  }


  // return true if converting would cause a maxoccurs violation.
  // this is a special case for converting to uix:contents
  private static boolean _wouldViolateMaxoccurs(Node nodeToConvert, XmlKey convertTo)
  {
    // The conversion is blocked only when converting to uix:contents and the parent already has a
    // uix:contents child.
    Node parentNode = nodeToConvert.getParentNode();
    QualifiedName elementQName = convertTo.getElementQName();
    if ( "http://xmlns.oracle.com/uix/ui".equals(elementQName.getNamespace()) &&
         "contents".equals(elementQName.getName()))
    {
      Node uixContents = DomUtils.getNamedChild(parentNode,
                                elementQName.getNamespace(), 
                                elementQName.getName());
      return uixContents != null; // uix:contents was not null  so it'd result in a violation to add another one
    }
    return false;
  }


  // the ns and name of the key qname are used to determine what attr is implied
  // by the node, and that to skip from the original element.
  // this is so we don't pick up attr conflicts, e.g. id for af:panelTabbed vs af:showOneTab
  private static void _copyAttributes(XmlKey targetKey, Element nodeToConvert, Element n)
  {
    // don't copy the attr associated with the key we're going to, since it'll conflict
    QualifiedName qname = targetKey.getElementQName();
    // The fixed attribute implied by the target key is skipped, because the new element already
    // gets it from its key; e.g. an id used to tell two elements apart would otherwise conflict.
    String fixedAttrName = qname.getAttributeName();
    String fixedAttrNS = qname.getAttributeNamespace();

    NamedNodeMap attributes = nodeToConvert.getAttributes();

    for( int i=0; i < attributes.getLength(); i++)
    {
      Attr attr = (Attr)attributes.item(i);
      if (!_hasName(attr, fixedAttrNS, fixedAttrName))
      {
        Attr attrCopy = (Attr)attr.cloneNode(true);
        n.setAttributeNodeNS(attrCopy);
      }
    }


  }

  // note, ns=null means no namespace
  private static boolean _hasName(Node node, String ns, String name)
  {
    // A local name of null would throw NullPointerException here. A null ns matches only
    // attributes that have no namespace.
    String nodeName = DomUtils.getLocalName(node);
    if ( nodeName.equals(name))
    {
      // names matched so check namespaces
      String nodeNS = node.getNamespaceURI();
      if (ns == null)
      {
        return nodeNS == null; // both must be null
      }
      else
      {
        return ns.equals(nodeNS);
      }
    }
    return false; // names didn't match up
  }

  private static void _copyChildren(Node nodeToConvert, Node n)
  {
    NodeList children = nodeToConvert.getChildNodes();
    // getChildNodes is a live list, but cloning into another node does not change it, so indexing
    // stays valid.
    for(int i=0;i<children.getLength();i++)
    {
      Node child = children.item(i);
      n.appendChild(child.cloneNode(true));
    }
    
  }

  private static void _handleInvalidNodes(XmlModel model, Node n, Set invalidNodes)
  {
      ValidationErrorLog errorLog = new ValidationErrorLog();
      DefaultValidationContext valContext =
        new DefaultValidationContext(model.getContext().getGrammarResolver(),errorLog, null);
      boolean isValid = Validator.validateSubtree(valContext, n);
      if (!isValid)
      {
        // returned "invalid" nodes from the newly inserted content
        Iterator iter = errorLog.getErrors().iterator();
        while (iter.hasNext())
        {
          Object error = iter.next();
          // Only ValidationException entries name a node; other logged errors are ignored.
          if (error instanceof ValidationException)
          {
            ValidationException ve = (ValidationException) error;
            invalidNodes.add(ve.getInvalidNode());
          } 
        }
      }
  }

  private static Collection _cloneNodes(Collection in)
  {
    ArrayList out = new ArrayList(in.size());
    Iterator itor = in.iterator();

    while (itor.hasNext())
    {
      Node node = (Node) itor.next();
      out.add(node.cloneNode(true));
    }
    return out;
  }
  
  
  /**
   * Only static methods; no instances are created.
   */
  private XmlModelUtils()
  {
  }
}
