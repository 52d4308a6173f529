package oracle.bali.xml.dom;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

// ---------------------------------------------------------------------
/**
 * Represents a parse problem in a XML DOM tree. DomParseProblem instances
 * also have the ability to extract start and end offset and <code>Node</code>
 * references for the area of text that is associated with the problem.
 */
public abstract class DomParseProblem 
  extends SAXParseException 
  implements Comparable
{
  protected DomParseProblem()
  {
    // Message and locator are both null. The text comes from the abstract getMessage override.
    super(null, null);
  }
  
  // ---------------------------------------------------------------------
  /**
   * @return short description of this problem.
   */
  public abstract String getMessage();
  
  // ---------------------------------------------------------------------
  /**
   * @return one of the <CODE>SEVERITY_XXX</CODE> constants for this problem.
   */
  public abstract int getSeverity();
  
  // ---------------------------------------------------------------------
  /**
   * @return 0 based offset in the text buffer where the text associated
   *         with this problem starts, or -1 if the offset can't be computed
   */
  public int getProblemTextStartOffset()
  {
    return -1;
  }
  
  // ---------------------------------------------------------------------
  /**
   * @return 0 based offset in the text buffer where the text associated
   *         with this problem ends, or -1 if the offset can't be computed
   */
  public int getProblemTextEndOffset()
  {
    return -1;
  }

  // ---------------------------------------------------------------------
  /**
   * @return the problem node, if possible.
   */
  public Node getProblemNode()
  {
    return null;
  }
  
  // ---------------------------------------------------------------------
  /**
   * Notifies this problem that it is about to be removed.
   */
  public void dispose()
  {
  }
  
  
  // ---------------------------------------------------------------------
  /**
   * Implementation of <code>Comparable#compareTo</code>.
   * Problems with equal start offsets are ordered by end offset (an
   * unknown end offset counts as the start offset).  Otherwise problems
   * with an unknown start offset are placed last, and the rest are
   * sorted by start offset.
   * 
   * @param obj object of type <code>DomParseProblem</code>
   * @return a negative, zero or positive value as this problem sorts
   *         before, equal to or after the given one
   */
  public int compareTo(Object obj)
  {
    // Throws ClassCastException if the argument is not a DomParseProblem.
    DomParseProblem o2 = (DomParseProblem) obj;
    int s1  = getProblemTextStartOffset();
    int s2  = o2.getProblemTextStartOffset();
    
    // Equal starts, including both -1, are ordered by end. An unknown end is treated as the start.
    // For example, start 10 with ends -1 and 12 gives 10 - 12 = -2, so the unknown end sorts
    // first.
    if (s1 == s2)
    {
      int e1  = getProblemTextEndOffset();
      int e2  = o2.getProblemTextEndOffset();
      
      if (e1 == -1)
        e1 = s1;
      
      if (e2 == -1)
        e2 = s2;

      return e1 - e2;
    }
    
    // An unknown start sorts after every known start. The case where both are unknown was handled
    // above.
    if (s1 == -1)
        return 1;
      
    if (s2 == -1)
        return -1;
    
    // Both starts are non-negative here, so the subtraction cannot overflow.
    return s1 - s2;
  }
  
  /**
   * Severities rise with their value, from info at 0 to fatal error at 3.
   */
  public static final int SEVERITY_INFO          = 0;
  public static final int SEVERITY_WARNING       = 1;
  public static final int SEVERITY_ERROR         = 2;
  public static final int SEVERITY_FATAL_ERROR   = 3;
}
