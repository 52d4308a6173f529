package oracle.bali.xml.model;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.CoreMetadataEvaluator;
import oracle.bali.xml.metadata.LayeredMetadataEvaluator;
import oracle.bali.xml.metadata.MetadataProvider;

import org.w3c.dom.Node;

//------------------------------------------------------------------------------
/**
 * Subclass of <CODE>CoreMetadataEvaluator</CODE> with the following additional
 * features.<p>
 *
 * <ul>
 * <li>A built-in item named <code>model</code> that enables access to the
 *   current AbstractModel context of evaluation, e.g., for checking the value of
 *   <code>model.readOnly</code></li>
 * <li>A built-in item named <code>context</code> that enables access to the
 *   current XmlContext.</li>
 * <li>A built-in item named <code>locale</code> holding the locale of the
 *   context.</li>
 * <li>A built-in item named <code>grammarProvider</code> holding the grammar
 *   provider of the context.</li>
 * </ul><p>
 */
public class XmlMetadataEvaluator extends CoreMetadataEvaluator
{
  /**
   * Constructs an <CODE>XmlMetadataEvaluator</CODE> with the
   * specified grammar provider and metadata provider.
   *
   * @param provider
   *   The provider with which to initialize this class.
   * @param grammarProvider
   *   The grammar provider with which to initialize this class.
   * @param model
   *   The model that is the context in which elements will be evaluated.
   */
  public XmlMetadataEvaluator(
                              MetadataProvider provider,
                              GrammarProvider  grammarProvider,
                              AbstractModel    model
                              )
  {
    // A grammar resolver is built from the grammar provider when none is given.
    this(provider, grammarProvider, new GrammarResolver(grammarProvider), model);
  }

  /**
   * Constructs an <CODE>XmlMetadataEvaluator</CODE> with the
   * specified grammar provider, grammar resolver and metadata provider.
   *
   * @param provider
   *   The provider with which to initialize this class.
   * @param grammarProvider
   *   The grammar provider with which to initialize this class.
   * @param grammarResolver
   *   The grammar resolver with which to initialize this class.
   * @param model
   *   The model that is the context in which elements will be evaluated.
   */
  public XmlMetadataEvaluator(
                              MetadataProvider provider,
                              GrammarProvider  grammarProvider,
                              GrammarResolver  grammarResolver,
                              AbstractModel    model
                              )
  {
    super(provider, grammarResolver);

    // "model" is registered even when null, while "context", "locale" and "grammarProvider" are
    // added only for a non-null model.
    getImplicitObjects().put("model", model);

    if (model != null)
    {
      // The context is assumed non-null; it is dereferenced at once for locale and grammar
      // provider.
      XmlContext context = model.getContext();
      getImplicitObjects().put("context", context);

      getImplicitObjects().put("locale",
                                 context.getLocale());

      getImplicitObjects().put("grammarProvider",
                                 context.getGrammarProvider());
    }

    // don't verify the lock here
    _model = model;
  }

  final protected LayeredMetadataEvaluator.MetadataInfo getLayerMetadataInfo(
                                                                Object  key,
                                                                Object  itemKey,
                                                                Node    node
                                                                )
  {
    // metadata lookups for a node should happen under the model's lock, so
    // that lock-violation problems are caught.
    if (_model != null && node != null)
    {
      // Lookups without a model or a node skip the lock check.
      _model.__verifyLock();
    }
    
    return super.getLayerMetadataInfo(key, itemKey, node);
  }

  private final AbstractModel _model;

}
