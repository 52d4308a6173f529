package oracle.bali.xml.dom;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public abstract class NodeChangeDetails
{
  /** An instance that indicates that the details of the change to an element couldn't be determined.  Always test a NodeChangeDetails instance against this constant.
   */
  public static final NodeChangeDetails NO_DETAILS_AVAILABLE =
                                    new NDA();
  
  public NodeChangeDetails()
  {
    super();
  }

  public abstract Set getAddedNodes();
  public abstract Set getRemovedNodes();
  public abstract Set getChangedNodes();
  public abstract Set getMovedNodes();
  public abstract Map getPriorAttributeValues(Node node);
  public abstract String getPriorNodeValue(Node node);

  public abstract NodeChangeDetails addDetails(NodeChangeDetails details);
  public abstract NodeChangeDetails getCopy();
  
  /** The value to put in a prior Map to indicate that the value was not set.
   */
  public static final String UNSET_VALUE = new String("!!! unset value");

  private static class NDA extends NodeChangeDetails
  {
    public NodeChangeDetails addDetails(NodeChangeDetails details)
    {
      _e(); return this;
    }
    
    public Set getAddedNodes()
    {
      return _e();
    }
    
    public Set getChangedNodes()
    {
      return _e();
    }
    
    public Set getMovedNodes()
    {
      return _e();
    }
    
    public Set getRemovedNodes()
    {
      return _e();
    }
    
    public Map getPriorAttributeValues(Node owner)
    {
      _e(); return null;
    }
    
    public String getPriorNodeValue(Node node)
    {
      _e(); return null;
    }
    
    public NodeChangeDetails getCopy()
    {
      return this;
    }
    
    public String toString()
    {
      return "NodeChangeDetails.NO_DETAILS_AVAILABLE";
    }
    
    private Set _e()
    {
      throw new UnsupportedOperationException("this is a Null Object Pattern object, don't call its methods");
    }
  }
}
