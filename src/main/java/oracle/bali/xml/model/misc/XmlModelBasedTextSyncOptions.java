package oracle.bali.xml.model.misc;

import oracle.bali.xml.dom.buffer.textsync.TextSyncOptions;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptionsDecorator;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.automata.AutomataBuilder;
import oracle.bali.xml.grammar.automata.State;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.bali.xml.metadata.DomNodeXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.grammar.GrammarUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Element;

/**
 * Grammar aware implementation of TextSyncOptions that decides on
 * whitespace inside elements and on the minimized form of elements
 * based on the source grammar.
 */
public class XmlModelBasedTextSyncOptions extends TextSyncOptionsDecorator
{
  public XmlModelBasedTextSyncOptions(
    XmlContext context,
    TextSyncOptions base)
  {
    super();

    // Substituting the default keeps _base non-null, so getBaseTextSyncOptions never returns null.
    if (base == null)
    {
      base = TextSyncOptions.DEFAULT_TEXT_SYNC_OPTIONS;
    }
    _context = context;
    _base = base;
  }


  public XmlModelBasedTextSyncOptions(XmlContext context)
  {
    this(context, null);
  }


  /**
   * This method decides whether or not whitespace is preferred inside
   * the given element, given the grammar information available about it.
   */
  public boolean prefersWhitespaceInside(Element element)
  {
    // Make sure the synced element doesn't mix markup and
    // non-whitespace text content and has no extraneous whitespace.
    
    GrammarComponent gc = _getElementDef(element);

    // if this simple content element (or a complex content
    // element with text only contents) and we don't care
    // about whitespace -- we must strip out the whitespace
    // because this situation will lead to mixed contents that 
    // are not allowed for this particular type by the grammar.
    if (TypeUtils.isSimpleTypeOrComplexTextOnlyElement(gc))
    {
      // Whitespace added inside such an element would become part of its text value, so the
      // grammar's answer overrides the inherited decision here.
      return false;
    }
    
    return super.prefersWhitespaceInside(element);
  }

  /**
   * This method figures out whether or not an element
   * should be written out in minimized form, ie: <foo/>.
   */
  public boolean useMinimizedForm(Element element)
  {
    // The minimized form is only used when the given element is 
    // valid and final with respect to the grammar that is currently
    // available. If the element is not final with respect to grammar, we 
    // defer to the non-minimized form.
    
    ElementDef def = _getElementDef(element);
    if (def != null)
    {
      // Just skip even further if the element is a simple
      // or it is element a complex type with simple text-only
      // content.
      if (TypeUtils.isSimpleTypeOrComplexTextOnlyElement(def))
        return false;

      // For more complex type elements, it is sufficient if we ask
      // the type's content model whether the empty set is ok as
      // the type's content... eg, sequence ((e1, e2)?) has
      // no required content and can thus write out <foo/>.
      ComplexType type = (ComplexType) def.getType();
      // The cast holds only when the check above has already returned for every element whose type
      // is not a ComplexType.
      ContentGroup contentGroup = type.getContentGroup();
      if (contentGroup != null)
      {
        // If the automaton's start state is already final, empty content is accepted and <foo/> is
        // allowed. A content group requiring a child, such as (e1, e2), starts non-final and makes
        // this return false. The automaton is rebuilt on every call.
        State state = AutomataBuilder.buildAutomata(contentGroup);
        // A null automaton, a null content group or an element with no definition leaves the
        // choice to the inherited decision.
        if (state != null)
        {
          if (!state.isFinalState())
          {
            return false;
          }
        }
      }
    }
    return super.useMinimizedForm(element);
  }

  // ======================================================================
  // ACCESSORS
  // ======================================================================

  /**
   * Retrieves the base implementation of this TextSyncOptions decorator.
   */
  protected TextSyncOptions getBaseTextSyncOptions()
  {
    return _base;
  }
  
  /**
   * Retrieves our XmlContext for subclasses.
   */
  protected final XmlContext getXmlContext()
  {
    return _context;
  }

  
  // ======================================================================
  // HELPERS
  // ======================================================================

  /**
   * Tries to find the element def directly by asking the XmlModel for
   * its XmlMetadataResolver's GrammarComponent for this Element. If
   * the context has no source model, it looks the GrammarComponent up
   * through the context's GrammarResolver.
   */
  private ElementDef _getElementDef(Element elem)
  {
    XmlModel model = _context.getSourceModel();
    // The source model's metadata resolver is preferred; a key is built for the grammar resolver
    // only when the context has no source model.
    if (model != null)
    {
      ElementDef elemDef = (ElementDef)
        model.getXmlMetadataResolver().getGrammarComponent(elem);
      return elemDef;
    }
    else
    {
      // No model... we'll have to build a key and look up the
      // element through the grammar resolver.
      GrammarResolver resolver = _context.getGrammarResolver();
      XmlKey key = DomNodeXmlKey.createImmutableXmlKey(resolver, elem);
      return (ElementDef) GrammarUtils.getGrammarComponent(resolver, key);
    }
  }


  // ======================================================================
  // DATA
  // ======================================================================

  private final XmlContext _context;
  
  private final TextSyncOptions _base;
}
