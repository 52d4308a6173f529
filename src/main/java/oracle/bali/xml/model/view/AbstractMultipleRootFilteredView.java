/*
 * Filters a model DOM down to the subtrees under a set of root nodes that can change. Subclasses
 * supply the roots through updateRootNodes, which runs when the base model attaches and on each
 * DOM tree change. acceptNode accepts the document node, each root and the roots' descendants,
 * skips every other node, and lets acceptNodeInSubtree refine the descendants. Per-node answers
 * are cached until the root set or the DOM structure changes.
 */
package oracle.bali.xml.model.view;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlModelEvent;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * FilteredView that has zero or more root nodes in its accessible model.
 */
public abstract class AbstractMultipleRootFilteredView extends FilteredView
{

  /**
   * Returns the current set of root nodes, given the previous set.
   */
  protected abstract Set updateRootNodes(XmlModelEvent modelChangeEvent,
                                         Set oldRootNodes);

  /**
   * Returns the filter result for a node inside the subtree of a root node.
   * This method is not called for the document node or for the root nodes
   * themselves.
   */
  protected short acceptNodeInSubtree(Node modelNode)
  {
      return NodeFilter.FILTER_ACCEPT;
  }
  
  protected XmlModelEvent transformModelEventHook(XmlModelEvent modelChangeEvent)
  {
    if(modelChangeEvent.isDomTreeChanged())
    {
      Set oldRoots = _roots;
      _roots = updateRootNodes(modelChangeEvent, oldRoots);
      
      // Cached answers depend on both the root set and node positions, so either change
      // invalidates them, while other tree changes with unchanged roots keep the cache.
      if(!_equal(oldRoots, _roots) || modelChangeEvent.isDomStructureChanged())
        _clearCache();
    }
    
    return super.transformModelEventHook(modelChangeEvent);
  }
  
  protected final short acceptNode(Node modelNode)
  {
    // Before roots are first computed the set is null, so every node, the document node included,
    // is rejected.
    if(_roots == null)
    {
      return NodeFilter.FILTER_REJECT;
    }
    else
    {
      short initialRet = _acceptNodeUnderSubtree(modelNode);
      
      // The subclass hook only refines descendants, so the document node and the roots stay
      // accepted whatever it returns.
      if(initialRet == NodeFilter.FILTER_ACCEPT && !_isRootOrDocNode(modelNode))
        return acceptNodeInSubtree(modelNode);
      else
        return initialRet;
    }
  }
  
  protected void baseModelAttached()
  {
    super.baseModelAttached();
    
    // No event exists at attach time, so null is passed, and results cached before attaching are
    // dropped.
    _roots = updateRootNodes(null, _roots);
    _clearCache();
  }
  
  static boolean __isDecendentOfRootNode(Set roots, Node node)
  {
    for(Iterator i = roots.iterator(); i.hasNext(); )
    {
      Node root = (Node)i.next();
      
      if(DomUtils.isDescendant(node, root))
        return true;
    }
    
    return false;
  }
  
  private boolean _isRootOrDocNode(Node node)
  {
    return node.getNodeType() == Node.DOCUMENT_NODE ||
      _roots != null && _roots.contains(node);
  }
  
  private boolean _equal(Set set1, Set set2)
  {
    // Two null sets count as equal, so returning null again does not clear the cache.
    if(set1 == set2)
      return true;
    
    if(set1 == null || set2 == null)
      return false;
    
    return set1.equals(set2);
  }
  
  private short _acceptNodeUnderSubtree(Node node)
  {
    Short cached = (Short)_cache.get(node);
    Short ret;
    
    if(cached != null)
    {
      ret = cached;
    }
    else
    {
      if(_isRootOrDocNode(node))
      {
        ret = _ACCEPT;
      }
      else
      {
        // Ancestors are skipped rather than rejected so traversal still descends through them to
        // reach the roots.
        if(_isAncestorOfRootNode(node))
        {
          ret = _SKIP;
        }
        else
        {
          if(__isDecendentOfRootNode(_roots, node))
          {
            ret = _ACCEPT;
          }
          else
          {
            ret = _SKIP;
          }
        }
      }
      
      // Only this subtree test is cached, not the result of acceptNodeInSubtree, and the stored
      // values are the shared constants.
      _cache.put(node, ret);
    }
    
    return ret.shortValue();
  }
  
  private boolean _isAncestorOfRootNode(Node node)
  {
    for(Iterator i = _roots.iterator(); i.hasNext(); )
    {
      Node root = (Node)i.next();
      
      if(DomUtils.isDescendant(root, node))
        return true;
    }
    
    return false;
  }
  
  private void _clearCache()
  {
    _cache.clear();
  }
  
  private Set _roots = null;
  private Map _cache = new HashMap();
  
  private static final Short _ACCEPT = new Short(NodeFilter.FILTER_ACCEPT);
  private static final Short _SKIP   = new Short(NodeFilter.FILTER_SKIP);
}
