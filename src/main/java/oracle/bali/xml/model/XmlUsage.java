package oracle.bali.xml.model;

/** "Type"-safe enum list which distinguishes callers for what buffered or
 * unbuffered model they will use for their support.
 * <p>
 * Each Usage will have it's own Source or Flattened model which it filters
 * the results to so it can decide whether the interested parties want
 * access to non-editable content or not.  An authoritative model will 
 * never filter ancestally (it may for a specific instance called by its
 * creator), but it's listeners will always receive flattened content.
 * <p>
 * Though it is possible for intermediate models between the Authoritative
 * Model and the various participant models that filter flattened content
 * between generations or participants, this is highly doubtful.  The
 * main source shared views (Source Editor, 
 * Status bar) are sourced by the Authoritative Model.  Remaining views
 * are sourced by the Flattened model.
 * <p>
 * If there are additional views (such as future Editors, Search,
 * Structured Views) which need to deviate, they will override
 * {@link XmlViewFactory#createView} and declare their definite intentions here.
 */
public class XmlUsage
{
  /**
   * Vanilla constructor, which defaults to the use of a Flattened model for
   * this usage.
   
   * @param desc The short description of the model usage.
   */  
  public XmlUsage(String desc)
  {
    // The one-argument form always picks the flattened model.
    this(desc, false);
  }
  
  /** Creates a newly declared Usage with a specified model interest. */
  public XmlUsage(String desc, boolean useSourceModel)
  {
    // Reduce each String to an interned key
    _description = desc.intern();
    // A null desc fails at the intern call above with a NullPointerException.
    _useSourceModel = useSourceModel;
  }
  
  /**
   * Returns whether this usage should use a Source model.  This will
   * cause all created flatteners to flatten the source model instead
   * of using the unfiltered model.  View implementations will still
   * need to ignore nodes marked as noneditable when hidden from view or
   * editable.
   */
  public boolean useSourceModel()
  {
    return _useSourceModel;
  }  
 
  /**
   * Prints a textual description of the model usage.
   */
  public String toString()
  {
    String s = "Usage:" + _description + " model:";
    // The output spells this as "souce", so any code that parses this text must match that
    // spelling.
    s += (_useSourceModel) ? "souce" : "flattened";

    return s;
  }
  
  /**
   * Return a hash code for the XmlUsage.  Uniqueness is based on this
   * class's description AND flattening rules.
   */
  public int hashCode()
  {    
    // The source-model flag adds one to the hash, so "explorer" and XML_CODE_EXPLORER hash
    // differently, in line with equals.
    int code = getClass().hashCode() ^ _description.hashCode();
    if (_useSourceModel)
    {
      code++;
    }
    return code;
  }
  
  /**
   * Tests if this usage is descriptively equal to the passed in Object.
   * Flatten usage has to be the same for true to be returned.
   */
  public boolean equals(Object o)
  {
    if (o == null)
    {
      return false;
    }

    // Exact class match: a subclass instance never equals a base XmlUsage, even with the same
    // description and flag.
    if ((o != this) && (o.getClass() != getClass()))
    {
      return false;
    }
    
    XmlUsage u = (XmlUsage)o;
    // Description and flag must both match, so EXPLORER and XML_CODE_EXPLORER are not equal.
    return ((u._useSourceModel == _useSourceModel) &&
            (_description.equals(u._description)));
  }
  
  private final String _description;
  private final boolean _useSourceModel;
  
  /** The Usage of an Explorer for Navigation **/
  public static final XmlUsage EXPLORER = new XmlUsage("explorer");
             
  /** The Property inspector Usage for Acquiring metadata for display **/
  public static final XmlUsage PROPERTY_INSPECTOR =  new XmlUsage("Property inspector");

  /** The Status Bar Usage for updating tips **/
  public static final XmlUsage STATUS_BAR =  new XmlUsage("Status bar");

  /** The Component Palette Usage for creating content **/
  public static final XmlUsage COMPONENT_PALETTE =  new XmlUsage("Component palette");

  /** The Layout Editor Usage for adding and editing components **/
  public static final XmlUsage LAYOUT_EDITOR =  new XmlUsage("Layout editor");

  /** The Node Creator Usage for adding nodes**/
  public static final XmlUsage NODE_CREATOR =  new XmlUsage("Node Creator");

  /** The Node Customizer Usage **/
  public static final XmlUsage NODE_CUSTOMIZER =  new XmlUsage("Node Customizer");

  /** The Databinding PropertyEditor Usage **/
  public static final XmlUsage DATABINDING_PROPERTY_EDITOR =  new XmlUsage("Databinding PropertyEditor");

  /** The DataBinding Panel Usage **/
  public static final XmlUsage DATA_BINDING_PANEL =  new XmlUsage("DataBinding Panel");

  
  /** The Code Editor Usage which is Syntax-aware **/
  public static final XmlUsage XML_CODE_EDITOR =  new XmlUsage("XML Code Editor",true);

  /** The XML Explorer Usage which is Syntax-aware **/
  public static final XmlUsage XML_CODE_EXPLORER =  new XmlUsage("explorer",true);
  /** The Property inspector Usage which uses the Source model **/
  public static final XmlUsage XML_CODE_PROPERTY_INSPECTOR =  new XmlUsage("Property inspector",true);
  
  /** Contextual Actions **/
  public static final XmlUsage CONTEXTUAL_ACTIONS =  new XmlUsage("Contextual Actions");

  /** Global Node Type XML Usage**/
  public static final XmlUsage GLOBAL_NODE_TYPE =  new XmlUsage("Global Node Type");
  /** The Dom Node Component Usage for highlight nodes in the design time component**/
  public static final XmlUsage DOM_NODE_COMPONENT =  new XmlUsage("Dom Node Component");
}
