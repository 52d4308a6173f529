package oracle.bali.xml.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomModelContext;
import oracle.bali.xml.dom.SynchronizedDomModel;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.instance.XmlInstanceGrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.action.ActionManager;
import oracle.bali.xml.model.action.ClearAction;
import oracle.bali.xml.model.action.CopyAction;
import oracle.bali.xml.model.action.CutAction;
import oracle.bali.xml.model.action.DuplicateAction;
import oracle.bali.xml.model.action.PasteAction;
import oracle.bali.xml.model.datatransfer.AugmentingClipboardManager;
import oracle.bali.xml.model.datatransfer.operation.OperationManager;
import oracle.bali.xml.model.datatransfer.operation.StandardOperationFactory;
import oracle.bali.xml.model.event.XmlContextLifecycleListener;
import oracle.bali.xml.model.metadata.refinfo.IntrospectionRefInfoResolver;
import oracle.bali.xml.model.metadata.refinfo.RefInfoResolver;
import oracle.bali.xml.model.view.IdentityView;
import oracle.bali.xml.preference.Preference;
import oracle.bali.xml.preference.XmlPreferenceManager;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.share.MultiUndoableEdit;
import oracle.bali.xml.share.SafeListenerManager;
import oracle.bali.xml.share.TransactionToken;
import oracle.bali.xml.share.clipboard.ClipboardManager;
import oracle.bali.xml.share.clipboard.StandaloneClipboardManager;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.bali.xml.util.NodeCreator;
import oracle.bali.xml.util.NodeCustomizer;
import oracle.bali.xml.util.XmlCustomizeAction;
import oracle.javatools.datatransfer.DataTransferPluginRegistry;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XmlContext object is the root of an application of BaliXmlModel. It
 * contains all of the "global" information for an application. Major components of
 * its content include:
 *
 * <ul><li>The factories for creating views
 *     <li>Undo/Redo functionality
 *     <li>Forwarding undoable edits to listeners
 *     <li>Copy/paste functionality
 * </ul>
 */
public abstract class XmlContext extends DomModelContext
  implements ServiceProvider
{
  /**
   * Built-in command name for the cut action.
   *
   * @see #getAction
   */
  public static final String CUT_COMMAND = "cut";
    public static final String COPY_COMMAND = "copy";
    public static final String PASTE_COMMAND = "paste";
    public static final String PASTE_SPECIAL_COMMAND = "paste_special";
    public static final String DUPLICATE_COMMAND = "duplicate";
    public static final String CLEAR_COMMAND = "clear";

    public static final String REFRESH_COMMAND = "refresh";
    public static final String GOTO_SOURCE_COMMAND = "gotosource";
    public static final String GOTO_DECLARATION_COMMAND = "gotodeclaration";

    public static final String UNDO_COMMAND = "undo";
    public static final String REDO_COMMAND = "redo";

    public static final String NEXT_NODE_COMMAND = "nextNode";
    public static final String PREV_NODE_COMMAND = "prevNode";
    public static final String NEXT_INSERTION_POS_COMMAND =
    "nextInsertionPos";
    public static final String PREV_INSERTION_POS_COMMAND =
    "prevInsertionPos";
    public static final String NEXT_SIBLING_INSERTION_POS_COMMAND =
    "nextSiblingInsertionPos";
    public static final String PREV_SIBLING_INSERTION_POS_COMMAND =
    "prevSiblingInsertionPos";
    public static final String PARENT_INSERTION_POS_COMMAND =
    "parentInsertionPos";
    public static final String FIRST_CHILD_INSERTION_POS_COMMAND =
    "firstChildInsertionPos";

  /**
   * Built-in command name for the customize node action.
   *
   * @see #getAction
   */
  public static final String CUSTOMIZE_NODE_COMMAND = "customizeNode";
  public static final String CONVERT_NODE_COMMAND = "convertNode";
  public static final String SURROUND_NODE_COMMAND = "surroundNode";


  /**
   * Property used to indicate whether an action from
   * {@link #getActions(String[])} modifies the the model it is passed. To get
   * the value of this property for a given action, invoke
   * {@link Action#getValue(java.lang.String)}, specifying
   * <code>ACTION_MUTATES_MODEL_PROPERTY</code> as the property to get the
   * value of.
   * <br><b>Type:</b> java.lang.Boolean
   */
  public static final String ACTION_MUTATES_MODEL_PROPERTY =
    "XmlContext.MUTATES_MODEL";

  public static final String ACTION_HIDE_WHEN_DISABLED_PROPERTY =
    "XmlContext._HIDE_WHEN_DISABLED";

    /**
     * The property constant used for property change notifications when the active view
     * changes.
     */
    public static final String ACTIVE_VIEW_PROPERTY = "XmlContext.ACTIVE_VIEW";

    /**
     * The property constant used for property change notifications when the
     * flavors available on the clipboard change.
     */
    public static final String CLIPBOARD_FLAVORS_PROPERTY = "XmlContext.CLIPBOARD_FLAVORS";

  /**
   * A key used for filtering ContextActionProvider instances by section.
   */
  public static final String CONTEXT_SECTION_ID_ACTION_PROPERTY =
    "XmlContext.CONTEXT_SECTION_ID_ACTION_PROPERTY";

    public static final Float INSERTION_SECTION_ID_VALUE = new Float(5);

  /**
   * Base type passed to <code>getBaseUrl</code> indicating retrieval of the
   * base URL of the web application in which an XML model resides.
   *
   * @see #getBaseUrl
   */
  public static final Object BASE_TYPE_WEBAPP_ROOT =
    new String("webapp root");

  // used to simulate UNSET as null may be used as a value in the _services map
  private static final Object _UNSET_VALUE = new Object();

  /**
   * Setting this system property to "true" makes each transaction start also record an Exception,
   * so an owner mismatch can be logged with the stack of every open transaction.
   */
  private static final String _SAVE_TRANSACTION_STACKS_SYSTEM_PROPERTY =
  "oracle.bali.xml.transactionStacks";

  private static final SafeListenerManager _sSetupHooks = new SafeListenerManager();
  private static final ClipboardManager _STANDALONE_CLIPBOARD_MANAGER =
    new StandaloneClipboardManager();

  /**
   * Read once per class load, so changing the system property later has no effect on running
   * contexts.
   */
  static
  {
    // Allows a system property to configure whether transaction stack traces are saved.
    String saveTransactionStacks =
      System.getProperty(_SAVE_TRANSACTION_STACKS_SYSTEM_PROPERTY, "false");
    _sSaveTransactionStackTraces =
      saveTransactionStacks.equalsIgnoreCase("true");
  }
  
  {
  // Runs before any constructor body, so the collections and the undo listener exist before the
  // constructor's own assignments.
  initFields();
  }

  /**
   * The source model is started first. If starting the flattened model fails, the source
   * transaction is rolled back and the exception is passed on, so neither model is left
   * half-opened.
   */
  final void __startTransaction(AbstractModel transactionOwner, String description)
   {
     _sourceModel.__startTransaction(description);
     if (_sourceModel != _flattenedModel)
     {
       try
       {
         _flattenedModel.__startTransaction(description);
       }
            catch (Throwable e)
            {
       // we started the source model, abort it now!
         _sourceModel.__rollbackTransaction();
       // Unchecked exceptions are rethrown as they are; any other Throwable is wrapped so the
       // method needs no throws clause.
       if (e instanceof RuntimeException)
         throw (RuntimeException)e;

       throw new RuntimeException(
           "Exception starting flattenedModel transaction", e);
       }
     }

    // No owners yet means this is the outermost transaction, so any token left from an earlier
    // transaction is dropped. A nested start only gives an existing token a name if it has none.
    if (_transactionOwners.isEmpty()) {
      _token = null;
    } else if (_token != null) {
      _token.setNameIfUnset(description);
    }
     // The owner is pushed only after both models have started, so a failed start leaves the owner
     // stack unchanged.
     _pushTransactionOwner(transactionOwner);
   }

   /**
    * Precommits the transaction for the given transactionOwner on the source model and, if it
    * is a different model and no problem occurred, on the flattened model.
    *
    * @return the problem found while precommitting, or <CODE>null</CODE> if none
    */
   final XmlCommitException __precommitTransaction(AbstractModel transactionOwner) {
     // Throws IllegalStateException unless the given owner is the most recently pushed one.
     _checkTransactionOwner(transactionOwner);

     XmlCommitException currException =
         _sourceModel.__precommitTransaction();
     // The flattened model is precommitted only if the source model reported no problem, so at
     // most one exception is returned.
     if (_sourceModel != _flattenedModel && currException == null)
       currException = _flattenedModel.__precommitTransaction();
     return currException;
   }

   /**
    * Returns false when precommit found a problem but exceptionIfInvalid is false; in that case
    * the transaction is still committed.
    */
   final boolean __commitTransaction(AbstractModel transactionOwner,
            boolean exceptionIfInvalid) throws XmlCommitException {
    XmlCommitException problem = __precommitTransaction(transactionOwner);

    // The error is shown to the user before the exception is thrown, and the transaction is left
    // open for the caller to roll back.
    if ( exceptionIfInvalid && problem != null) {
      XmlModel exceptionModel = problem.getSource();
      String desc =
          exceptionModel.getDomModel().getTransactionDescription();
      String errorFormat =
          exceptionModel.getTranslatedString("XML_MODEL_INVALID.TRANSACTION_MESSAGE_FORMAT");
      String errorMessage =
          FastMessageFormat.formatMessage(errorFormat, desc);
      String descFormat =
          exceptionModel.getTranslatedString("XML_MODEL_INVALID.TRANSACTION_DESC_FORMAT");
      String descMessage =
          FastMessageFormat.formatMessage(descFormat, desc);
      showErrorMessage(errorMessage, descMessage, problem);
      throw problem;
    }

    _sourceModel.__acquireWriteLock();
    try {
      // Commit and owner pop happen under the source write lock, in the same order as the start:
      // source first, then flattened.
      _sourceModel.__commitTransaction();
      if (_sourceModel != _flattenedModel)
        _flattenedModel.__commitTransaction();
      _popTransactionOwner();

      // Collected undoable edits and the token are delivered only when the outermost transaction
      // ends; nested commits leave them collected.
      if (!_sourceModel.isInTransaction())
        _deliverCurrUndoableEditEventIfNeeded();
    } finally {
      _sourceModel.__releaseWriteLock();
    }
    return (problem == null);
  }

   /**
    * Owner check happens before the lock is taken, so a mismatch throws without touching either
    * model.
    */
   final void __rollbackTransaction(AbstractModel transactionOwner)
  {
     _checkTransactionOwner(transactionOwner);
    _sourceModel.__acquireWriteLock();
    try
     {
      _sourceModel.__rollbackTransaction();
      if (_sourceModel != _flattenedModel)
       _flattenedModel.__rollbackTransaction();
       _popTransactionOwner();

       // After the outermost rollback the token is dropped without being dispatched.
       if (_transactionOwners.isEmpty())
         _token = null;
    }
    finally
     {
       _sourceModel.__releaseWriteLock();
     }
   }

  /**
   * A convenience method for {@link #__getIdentityView(XmlModel, boolean, boolean)} where the view does
   * not require a valid model and validates transactions.
   *
   * @see #__getIdentityView(XmlModel, boolean, boolean)
   */
  final XmlView __getIdentityView(XmlModel model)
  {
    return __getIdentityView(model, false, true);
  }

  /**
   * Retrieves an <CODE>oracle.bali.xml.model.view.IdentityView</CODE> for the specified model. There
   * are eight such views retrievable, one per combination of model and flags; each is created on
   * first request and cached.
   *
   * @param model the model to retrieve an identity view for
   * @param requiresValidModel indicate to the identity view that is can only be used when the model is valid
   * @param validatesTransactions whether a transaction on a view is connected to the validation facility
   * @return an identity view for the specified model
   * @throws IllegalArgumentException if model is neither the source nor the flattened model
   */
  final XmlView __getIdentityView(XmlModel model, boolean requiresValidModel,
                                          boolean validatesTransactions)
  {
    // The cache index packs the three choices into 0..7: 4 for the source model, 2 for
    // requiresValidModel, 1 for validatesTransactions. For example the source model with both
    // flags true gives 4 + 2 + 1 = 7.
    int index = 0;
    // When source and flattened are the same model, the first test matches, so only indexes 0..3
    // are used.
    if (model != getModel())
    {
      if (model != getSourceModel())
      {
        throw new IllegalArgumentException("Unknown model:"+model);
      }
      else
      {
        index += 4;
      }
    }
    if (requiresValidModel)
    {
      index += 2;
    }
    if (validatesTransactions)
    {
      ++index;
    }
    IdentityView identityView = _identityViews[index];
    if (identityView == null)
    {
      // The created view is only cached here; attaching it to the model is left to the caller.
      identityView = new IdentityView(requiresValidModel, validatesTransactions);
      _identityViews[index] = identityView;
    }
    return identityView;
  }

 /**
  * Default constructor.
  */
  public XmlContext()
  {
    _logger = createLogger();
    // Registered factories are added at the front, so this default factory is consulted last.
    _viewFactories = new LinkedList();
    // the default factory stays last, as registered factories are added at the front
    _viewFactories.add(new XmlViewFactory());

    _actionManager = new ActionManager(this);

    // Calls an overridable method from the constructor, so a subclass override runs before the
    // subclass's own fields are initialized.
    _clipboardManager = new AugmentingClipboardManager(this, getUnderlyingClipboardManager());
  }

  /**
   * This method completes the initialization of the XmlContext. It should be called by XmlContext
   * implementations immediately after construction.
   */
  public final void finishInitialization()
   {
    // The bundle must be created before the actions, because the action names are read with
    // getTranslatedString. A non-null bundle is also what setModels checks for.
    _bundle = createBundle();
     initActions();
     initOperations();
   }

  /**
   * Registers a XmlContextSetupHook that is run for each context whose model is being initialized.
   */
  public static void registerSetupHook( XmlContextSetupHook hook ) {
    _sSetupHooks.addListener( hook );
  }

  /**
   * Unregisters a setup hook. Note this has no effect on contexts that are already created.
   */
  public static void unregisterSetupHook( XmlContextSetupHook hook ) {
    _sSetupHooks.removeListener( hook );
  }

  /**
   * Runs the whole attach sequence under the model's write lock: attach, listeners, hooks, then
   * completion hooks, in this order.
   */
  private void _initializeModel(XmlModel model)
  {
    model.__attachContext(this);
    model.__acquireWriteLock();
    try
    {
      // Created here rather than in the constructor, because its name is taken from the model
      // class.
      if (_preferenceManager == null)
      {
        _preferenceManager = createPreferenceManager(model.getClass().getName());
        // Must follow the preference manager assignment, since its constructor reads
        // getPreferenceManager().
        _prefChangeListenerManager = new PreferenceChangeListenersManager(this);
      }

      model.__addUndoableEditListener(_listenerImpls);
      model.contextAttached();
      model.postAttachmentHook();
        
      // run all setup hooks
      Iterator hooks = _sSetupHooks.iterator();
      while (hooks.hasNext()) {
        XmlContextSetupHook hook = (XmlContextSetupHook)hooks.next();
        try {
          hook.setup( this );
        }
        catch (ThreadDeath td) {
          throw td;
        }
        catch (Throwable t) {
          LogRecord r =
            new LogRecord( Level.SEVERE, "Exception thrown when running setup hook {0} on context {1}!");
          r.setThrown( t );
          r.setParameters( new Object[] {hook, this} );
          getLogger().log( r );
        }
      }
      model.__initializationComplete();
      model.postCreationHook();
    }
    finally
    {
      model.__releaseWriteLock();
    }
  }

 /**
  * Initializes the model associated with this context using the specified
  * instance.
  *
  * @param model the model instance to initialize with
  */
  public final void setModel(XmlModel model)
  {
    try
    {
      // The flattened field is set before the source model is initialized, so during
      // initialization source and flattened are the same object and createDomModel builds the
      // source DOM for it.
      _flattenedModel = model;
      _setSourceModel(model);
    }
    catch (RuntimeException e)
    {
      // Undo the early assignment so a failed setModel can be retried instead of failing with "set
      // model on context twice".
      _flattenedModel = null;
      throw e;
    }

    modelAttachmentComplete();
  }

 /**
  * Initializes the source and processed models associated with this context using
  * the specified instances.
  *
  * @param sourceModel the source model instance to initialize with
  * @param flattenedModel the processed model instance to initialize with
  *
  */
  public final void setModels(XmlModel sourceModel, XmlModel flattenedModel)
  {
    if (sourceModel == flattenedModel)
    {
      setModel(sourceModel);
    }
    else
    {
      // Source before flattened: the flattened DOM model wraps the source DOM model in
      // createDomModel.
      _setSourceModel(sourceModel);
      _setFlattenedModel(flattenedModel);
      modelAttachmentComplete();
    }
  }

  /*===========================================================================
   * XmlContext implementation.
   *===========================================================================*/

 /**
  * Retrieve the processed model instance associated with this context.
  */
  public final XmlModel getModel()
  {
    return _flattenedModel;
  }

 /**
  * Retrieve the source model instance associated with this context.
  */
  public final XmlModel getSourceModel()
  {
    return _sourceModel;
  }

  /**
   * Returns the XmlModel related to this context for the given URL.
   * <p>
   * Returns <CODE>null</CODE> by default.
   */
  public XmlModel getRelatedXmlModel( URL url )
  {
    return null;
  }

  /**
   * Registers a UndoableEditListener that is notified of the UndoableEdits of the models
   * of this context.
   */
  public final void addUndoableEditListener(UndoableEditListener l) {
    _undoListeners.addListener(l);
  }

  /**
   * Removes an UndoableEditListener.
   */
  public final void removeUndoableEditListener(UndoableEditListener l) {
    _undoListeners.removeListener(l);
  }

  /**
   * Maps a node to the parallel node in the target Document. This method
   * is useful for making transformations on one Document that need to be
   * reflected on a parallel Document.
   * <p>
   * If the node already belongs to the target Document it is returned as is.
   * Otherwise, this function operates by finding a corresponding node in the
   * target Document that matches the node's position in its respective
   * Document, returning the deepest node along that path that still matches.
   * <p>
   * This function will return null if no corresponding node could be found.
   */
  public final Node remapNode(Document targetDocument, Node node)
  {
    Document ownerDocument = node.getOwnerDocument();
    if (ownerDocument == targetDocument)
      return node;

    return _mapNodeToDocument(targetDocument, node);
  }

  /**
   * Maps a node of the source model to the corresponding node of the processed model.
   *
   * @see #remapNode
   */
  public final Node sourceToFlattened(Node sourceNode)
  {
    // When both models are one object, the node is already in the right document.
    if (_sourceModel == _flattenedModel) {
      return sourceNode;
    }
    else {
      return _mapNodeToDocument(_flattenedModel.getDomModel().getDocument(), sourceNode);
    }
  }

  /**
   * Maps a node of the processed model to the corresponding node of the source model.
   *
   * @see #remapNode
   */
  public Node flattenedToSource(Node flattenedNode)
  {
    if (_sourceModel == _flattenedModel) {
      return flattenedNode;
    }
    else {
      return _mapNodeToDocument(_sourceModel.getDomModel().getDocument(), flattenedNode);
    }
  }


  /**
   * Returns the <CODE>OperationManager</CODE> of this context. By default, a
   * <CODE>StandardOperationFactory</CODE> is registered with it in {@link #initOperations}.
   */
  public OperationManager getOperationManager()
  {
    return _opManager;
  }

  /**
   * Returns a <CODE>GrammarProvider</CODE> instance that provides <CODE>Grammar</CODE> instances
   * for Nodes within XML documents. The provider is created lazily by
   * {@link #createGrammarProvider()}.
   *
   * @see #createGrammarProvider()
   */
  public final GrammarProvider getGrammarProvider() {
    if (_grammarProvider == null)
    {
      _grammarProvider = createGrammarProvider();
    }
    return _grammarProvider;
  }

  /**
   * Provides and instance of <CODE>GrammarResolver</CODE>, created lazily by
   * {@link #createGrammarResolver()}.
   */
  public final GrammarResolver getGrammarResolver() {
    if (_grammarResolver == null)
    {
      _grammarResolver = createGrammarResolver();
    }
    return _grammarResolver;
  }

  /**
   * Returns an <code>Action</code> associated with the given command string, or
   * <code>null</code>, if no action is found.
   *
   * @param command A well-known command string. Built-in commands available from
   * a given context include <CODE>CUT_COMMAND</CODE>.
   *
   * @see #CUT_COMMAND
   */
  public Action getAction(String command) {
    return _actionManager.getAction(command);
  }

  /**
   * Creates a model action, otherwise returns <code>null</code> if the command can not be
   * created as a model action.
   *
   * @see #CUT_COMMAND
   */
  public Action createModelAction( String command, AbstractModel targetModel ) {
    return null;
  }

  /**
   * Returns an array of <code>Action</code> objects for these array of command
   * strings, in the same order, each retrieved with {@link #getAction(String)}.
   */
  public Action[] getActions(String[] commands) {
    // A null array throws NullPointerException; an empty array gives an empty result. Missing
    // commands leave null entries at their positions.
    int commandCount = commands.length;
    Action[] actions = new Action[commandCount];

    for (int i = 0; i < commandCount; ++i) {
      actions[i] = getAction(commands[i]);
    }
    return actions;
  }

 /**
  * Retrieve the preference manager of this context, created when the model is initialized.
  */
  public XmlPreferenceManager getPreferenceManager()
  {
    return _preferenceManager;
  }

  /*===========================================================================
   * ServiceProvider implementation
   *===========================================================================*/

 /**
  * Returns the service for the given selector from the first registered
  * ServiceProvider that provides one. Results, including misses, are cached.
  *
  * @see ServiceProvider
  */
  public final Object getService(Object selector)
  {
    // A map value of null cannot tell "never asked" from "no provider has it", hence the
    // _UNSET_VALUE marker.
    Object cached = _services.get(selector);

    // it has been requested and not found
    if (cached == _UNSET_VALUE) {
      // A miss is cached permanently, so a provider registered after the first lookup is never
      // asked for this selector.
      return null;
    }
    else if (cached != null) {
      return cached;
    }

    // haven't requested it yet
    for (Iterator itor = _serviceProviders.iterator(); itor.hasNext();) {
      ServiceProvider provider = (ServiceProvider) itor.next();
      Object foundObj = provider.getService(selector);

      if (foundObj != null) {
        _services.put(selector, foundObj);
        return foundObj;
      }
    }

    _services.put(selector, _UNSET_VALUE);
    return null;
  }

 /**
  * Registers a ServiceProvider with this Context. Providers are queried in the
  * order in which they were added.
  */
  public final void registerServiceProvider(ServiceProvider provider)
  {
    _serviceProviders.add(provider);
  }

 /**
  * Returns a user preference value from the preference manager.
  */
  public Object getPreferenceValue(Preference preference)
  {
    return _preferenceManager.getPreferenceValue(preference);
  }

  /**
   * Sets a preference value and stores the preference manager to disk.
   */
  public void setPreferenceValue(Preference preference, Object value)
  {
    _preferenceManager.setPreferenceValue(preference, value);
    // Every set writes the preferences to disk.
    getPreferenceManager().storePreferenceManagerToDisk();
  }

  /**
   * Listens to changes to preferences values for this Context (see {@link #setPreferenceValue}).
   */
  public void addPreferenceChangeListener(PropertyChangeListener listener) {
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE)) {
      log.log(Level.FINE, "PrefChange: added listener to {0}: {1}", new Object[]{this, listener});
    }
    _prefChangeListenerManager.addListener(listener);
  }

  /**
   * Stops listen to changes to preferences values for this Context (see {@link #setPreferenceValue}).
   */
  public void removePreferenceChangeListener(PropertyChangeListener listener) {
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE)) {
      log.log(Level.FINE, "PrefChange: removed listener from {0}: {1}", new Object[]{this, listener});
    }
    _prefChangeListenerManager.removeListener(listener);
  }

  /**
   * Listens to property changes of this Context.
   *
   * @throws IllegalStateException if the listener is already registered
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // A set is used so duplicates can be detected; adding twice throws rather than being ignored.
    boolean isNew =_propertyChangeListeners.add(listener);
    if (!isNew)
    {
      throw new IllegalStateException("No adding the same listener twice:" +
                                       listener);
    }
    // Drop the cached delivery snapshot so the next event sees the change.
    _propertyChangeListenersList = null;
  }

  /**
   * Stops listening to property changes of this Context.
   *
   * @throws IllegalStateException if the listener was never registered
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    // Removing an unknown listener throws, as does adding a known one.
    boolean wasPresent = _propertyChangeListeners.remove(listener);
    if (!wasPresent)
    {
      throw new IllegalStateException("No removing listeners that were never added:"+
                                       listener);
    }
    _propertyChangeListenersList = null;
  }

  /**
   * Returns the locale of this context. The default
   * implementation uses Locale.getDefault().
   */
  public Locale getLocale()
  {
    return Locale.getDefault();
  }
  
  /**
   * Retrieves the Help topic for the given node and XmlKey. Subclasses
   * may override this method.
   * <p>
   * Returns null by default.
   *
   * @param documentXmlNode the node
   * @param tagKey a <CODE>XmlKey</CODE> containing the URI and local name of XML elements
   */
  public String getHelpTopic(Node documentXmlNode, XmlKey tagKey)
  {
    return null;
  }

 /**
  * Returns the keys of the current technologies. Returns an empty set by default.
  */
  public Set getCurrentTechnologyKeys()
  {
    return Collections.EMPTY_SET;
  }

  /**
   * Retrieves a string from the resource bundle.
   */
  public String getTranslatedString( String key )
  {
    ResourceBundle bundle = getBundle();
    if (bundle != null)
    {
      try
      {
        String translatedString = bundle.getString(key);
        return translatedString;
      }
      catch( MissingResourceException e )
      {
        getLogger().log(Level.SEVERE, "Could not find resource key:" + key + " in bundle:" + bundle);
      }
    }

    // no bundle or missing key: return the key marked as untranslated
    return "??"+key+"??";
  }

  /*===========================================================================
   * XmlModel synchronization operations
   *===========================================================================*/

 /**
  * Enforces that the XmlModel contained in this is synchronized by acquiring and
  * releasing its read lock.
  */
  public void ensureXmlModelIsSynchronized()
  {
    XmlModel model = getModel();
    // Acquiring and releasing the read lock is the synchronization step; nothing is read while it
    // is held.
    model.acquireReadLock();
    model.releaseReadLock();
  }

  /**
   * Returns the active view if there is one, otherwise the processed model.
   * 
   * @see #getActiveView
   */
  public final AbstractModel getActiveAbstractModel()
  {
    XmlView activeView = getActiveView();

    return (activeView != null ? activeView : getModel());
  }

  /**
   * Returns the view that is currently being edited, or null if none was set.
   *
   * @see #setActiveView
   */
  public XmlView getActiveView()
  {
    return _activeView;
  }

  /**
   * Sets the active view and fires a property change for {@link #ACTIVE_VIEW_PROPERTY}.
   *
   * @param activeView The new active view.
   */
  public void setActiveView(XmlView activeView)
  {
    XmlView oldView = _activeView;
    _activeView = activeView;

    firePropertyChange(ACTIVE_VIEW_PROPERTY, oldView, activeView);
  }

  /**
   * Looks up and existing view for the specified usage constant. If it doesn't exist this method
   * will return null.
   */
  public final XmlView getExistingView(XmlUsage usage)
  {
    return (XmlView)_views.get(usage);
  }

  /**
   * Returns a view for a given usage. Views are cached per usage. A view is created by the first
   * registered view factory that returns one; otherwise an identity view is used.
   *
   * @param usage The usage of the view to be used.
   * @throws NullPointerException if usage is null.
   * @return the XmlView of the specified usage, or null if the view could not be initialized.
   */
  public final XmlView getView(XmlUsage usage)
  {
    XmlView cachedView = getExistingView(usage);
    if (cachedView != null)
    {
      return cachedView;
    }

    XmlView createdView = null;

    Iterator factoryItor = _viewFactories.iterator();
    // Usages that ask for the source model get views over it; all others over the processed model.
    XmlModel targetModel = (usage.useSourceModel() ? getSourceModel() : getModel());
    
    // the first factory that creates a view wins
    for (XmlViewFactory factory; (createdView == null) && (factoryItor.hasNext()); )
    {
      factory = (XmlViewFactory)factoryItor.next();
      createdView = factory.createView(targetModel, usage);
    }

    if (createdView == null) // no factory created a view
      createdView = __getIdentityView(targetModel);

    // Cached before initialization; removed again below if initialization fails, so a failed usage
    // is retried on the next call.
    _views.put(usage, createdView);

    createdView = _initializeViewIfNecessary(targetModel, createdView);

    if (createdView == null)
    {
	// remove the cached view as its initialization failed
	_views.remove(usage);
    }
    else {
	final XmlView view = createdView;
	deliverLifecycleEvent(new LifecycleEventDeliverer() {
		public void deliverToListener(XmlContextLifecycleListener listener)
		    {
			listener.postViewSetup(usage, view);
		    }
	    });
    }
    return createdView;
  }

  /**
   * Registers an XmlViewFactory with the context. The first view factory that generates a
   * view for a given usage (see {@link #getView}) will be used.
   * <p>
   * The LAST registered XmlViewFactory gets first crack at creating views.
   *
   * @param factory The factory to add. If null or already registered, the operation will be ignored.
   */
  public void registerViewFactory(XmlViewFactory factory)
  {
    if ((factory != null) && (!_viewFactories.contains(factory)))
    {    
       
	// Added at the front, so the most recently registered factory is asked first.
	_viewFactories.addFirst(factory);
    }
  }

  /**
   * Retrieves the clipboard manager for this context, which augments the
   * manager returned by {@link #getUnderlyingClipboardManager()}.
   */
  public final ClipboardManager getClipboardManager()
  {
    return _clipboardManager;
  }

  /**
   * Retrieves the <CODE>Logger</CODE> instance to be used by this context.
   * @see #createLogger
   */
  public Logger getLogger()
  {
    return _logger;
  }
  
  /**
   * Reports an error message to the user.
   *
   * @see #showErrorMessage(String, String, Throwable)
   */
  public void showErrorMessage(String message)
  {
    showErrorMessage(message, null, null);
  }


  /**
   * Reports an error message with a title and an optional Throwable. The default
   * implementation logs the message and the Throwable as a warning.
   * <p>
   * Any of these parameters may be null.
  */
  public void showErrorMessage(String message, String title, Throwable t)
  {
    getLogger().log(Level.WARNING, message, t);
  }

  /**
   * Retrieves a default <code>NodeCreator</code> for the given <CODE>XmlKey</CODE>.
   * Returns null by default.
   */
  public NodeCreator getDefaultNodeCreator(XmlKey key)
  {
    return null;
  }

  /**
   * Retrieves a default <code>NodeCustomizer</code> for the given <CODE>XmlKey</CODE>.
   * Returns null by default.
   */
  public NodeCustomizer getDefaultNodeCustomizer(XmlKey key)
  {
    return null;
  }

  /**
   * Disposes the instance of <CODE>XmlContext</CODE>. Lifecycle listeners are notified
   * before {@link #disposeImpl()} is called.
   */
  public final void dispose()
  {
    deliverLifecycleEvent(new LifecycleEventDeliverer () {
	    public void deliverToListener(XmlContextLifecycleListener listener) {
		listener.preContextDisposal(XmlContext.this);
	    }
	});
    disposeImpl();
  }

  public final void addLifecycleListener(XmlContextLifecycleListener listener) {
    _lifecycleListeners.addListener(listener);
  }

  public final void removeLifecycleListener(XmlContextLifecycleListener listener) {
    _lifecycleListeners.removeListener(listener);
  }

    public final DataTransferPluginRegistry getDataTransferPluginRegistry()
    {
	return _dataTransferPluginRegistry;
    }

    /**
     * Returns the token for the transaction currently in progress or
     * null if there is none.
     */
    public final TransactionToken getTransactionToken()
    {
	_sourceModel.__verifyLock();
	return _token;
    }
    
    /**
     * Sets the token of the current transaction as well as calls {@link TransactionToken#setNameIfUnset}.
     */
    public final void setTransactionToken(TransactionToken token)
    {
	_requireInTransaction();
	if (token != _token) {
	    // Only a change between null and non-null is allowed. Replacing one token with another
	    // throws, and setting the same token again is a no-op.
	    if (!((token == null) ^ (_token == null))) {
		throw new IllegalStateException("tried to change token from "+_token+" to "+token);
	    }
	    _token = token;
	    if (_token != null) {
		_token.setOwnerIfUnset(this);
		String name = null;
		// The name comes from the first collected edit if any, otherwise from the transaction
		// description; setNameIfUnset keeps a name already given.
		if (!_currUndoableEdits.isEmpty()) {
		    name =
			((UndoableEdit)_currUndoableEdits.get(0)).getPresentationName();
		}else {
		    name = _sourceModel.getDomModel().getTransactionDescription();
		}
		_token.setNameIfUnset(name);
	    }
	}
    }
    

    /**
     * Creates a new transaction token associated with the current context.
     * Returns null by default.
     */
    public TransactionToken createTransactionToken()
    {
	return null;
    }

    /**
     * Returns the instance of RefInfoResolver used by this context to locate reference meta data,
     * created lazily by <CODE>createRefInfoResolver</CODE>.
     *
     * @return the reference resolving instance for this context
     */
    public RefInfoResolver getRefInfoResolver()
    {
	if (_refInfoResolver == null) {
	    _refInfoResolver = createRefInfoResolver();
	}
	return _refInfoResolver;
    }

    /**
     * Registers the specified <CODE>ContextualActionProvider</CODE> with the context.
     *
     * @see ContextualActionProvider
     */
    public void registerGlobalContextualActionProvider(ContextualActionProvider provider)
    {
	_globalContextualActionProviders.addListener(provider);
    }

    /**
     * Gets an Iterator over the registered <CODE>ContextualActionProvider</CODE>s.
     * @see #registerGlobalContextualActionProvider
     */
    public Iterator getGlobalContextualActionProviders()
    {
	return _globalContextualActionProviders.iterator();
    }


    /**
     * Retrieve the Base URL for the specified base type for the given node.
     *
     * @throws IllegalArgumentException if baseType is null
     */
    public final URL getBaseUrl( Object baseType, Node contextNode )
    {
      if (baseType == null)
      {
        throw new IllegalArgumentException("null base type");
      }
      return getBaseUrlImpl( baseType, contextNode );
    }

    protected void modelAttachmentComplete()
   {
    // track clipboard flavor changes
    getClipboardManager().addFlavorListener(_listenerImpls);
   }

   protected void disposeImpl()
   {
    // With one shared model both DOMs are the same object and are disposed once.
    DomModel sourceDom = getSourceModel().getDomModel();
    DomModel flatDom = getModel().getDomModel();
    sourceDom.dispose();
    if (flatDom != sourceDom)
     flatDom.dispose();

    _prefChangeListenerManager.dispose();
    getClipboardManager().removeFlavorListener(_listenerImpls);
    getModel().__removeUndoableEditListener(_listenerImpls);

    if (_refInfoResolver != null)
    {
      _refInfoResolver.dispose(this);
    }
   }

  /**
   * Fires a PropertyChangeEvent to any listeners. For a named property the
   * event is not delivered if the old and new values are equal.
   */
  protected void firePropertyChange(PropertyChangeEvent event) {
    // Only named properties are filtered; an event with a null property name is always delivered.
    if (event.getPropertyName() != null) {
      Object oldValue, newValue;
      oldValue = event.getOldValue();
      newValue = event.getNewValue();
      // Equal values, including both null, suppress the event.
      if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue))) {
    	  return;
      }
    }
  
    _deliverPropertyChange( event );
  }
  /**
   * Fires a PropertyChangeEvent to any listeners, unless oldValue is non-null
   * and the same object as newValue.
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    // Only an identical non-null pair is dropped here; equal but distinct values go on to the
    // event check above, which drops them too.
    if (oldValue != null && oldValue == newValue) {
      return;
    }

    firePropertyChange(new PropertyChangeEvent(this,
                                               propertyName,
                                               oldValue,
                                               newValue));
  }

  /**
   * Method that the <code>DomModelContext</code> class uses to create the
   * correct document model based on the given XML model.
   *
   * @see DomModel
   * @see DomModelContext
   *
   * @param xmlModel The xml model needing to access xml information
   * @throws java.lang.AssertionError If the provided xmlModel isn't either the
   * source or the flattened model for this context.
   * @return The dom model created for the given xml model.
   */
  protected final DomModel createDomModel(XmlModel xmlModel)
  {
    if (xmlModel == _sourceModel) {
      return createSourceDomModel(xmlModel);
    }
    else {
      // The flattened DOM is a synchronized wrapper of the source DOM, so the source model must be
      // attached first.
      assert xmlModel == _flattenedModel;
      return new SynchronizedDomModel(_sourceModel.getDomModel());
    }
  }

  /**
   * Creates the DomModel that corresponds to the source model.
   *
   * @param xmlModel The xml model needing to access xml information
   */
  protected abstract DomModel createSourceDomModel(XmlModel xmlModel);

  /**
   * Retrieve the string bundle of this context.
   */
  protected ResourceBundle getBundle()
  {
    return _bundle;
  }

  /**
   * Creates the <CODE>ResourceBundle</CODE> of this context. Called by
   * {@link #finishInitialization()}.
   * If this method returns a null bundle, all access to string routines will
   * return strings that look like <code>??key??</code>.
   */
  protected ResourceBundle createBundle()
  {
    return createBundle("oracle.bali.xml.model.resource.XmlModelBundle");
  }

  /**
   * Method that creates the ResourceBundle from a specified bundle name. 
   * This method is helper method for the createBundle() method. This method 
   * can return null if there is trouble finding the bundle file.
   *
   * @param bundleName The bundle name describing the base name of the 
   * desired resource bundle.
   * @return The <CODE>ResourceBundle</CODE> associated with the bundleName and 
   * the locale of this context.
   */
  protected final ResourceBundle createBundle(String bundleName)
  {
    Locale locale = getLocale();
    try
    {
      return ResourceBundle.getBundle(bundleName, locale);
    }
    catch( MissingResourceException mre )
    {
      getLogger().log(Level.SEVERE, "Could not load Context Bundle:" + bundleName, mre);
      // A null bundle makes getTranslatedString return keys marked as untranslated.
      return null;
    }
  }

  /**
   * Creates the <CODE>Logger</CODE> used by this context.
   *
   * @see #getLogger
   * @return the <CODE>Logger</CODE> used by the implemented context.
   */
  protected Logger createLogger()
  {
    Logger logger;
    logger = java.util.logging.Logger.getLogger( "oracle.bali.xml.model");
    return logger;
  }

  /**
   * Creates the grammar provider for this context. The default implementation returns an
   * <CODE>XmlInstanceGrammarProvider</CODE>.
   *
   * @return an non-null grammar provider
   */
  protected GrammarProvider createGrammarProvider() {
    return new XmlInstanceGrammarProvider();
  }

  
  /**
   * Creates the grammar resolver for this context, based on the grammar provider
   * of this context.
   *
   * @return an non-null grammar resolver
   */
  protected GrammarResolver createGrammarResolver() {
    return new GrammarResolver(getGrammarProvider());
  }

    protected void addAction(Action action)
  {
    _actionManager.manageAction(action);
  }

  /**
   * Returns the underlying <CODE>ClipboardManager</CODE> that is augmented by the manager
   * returned by <CODE>getClipboardManager()</CODE>. The default implementation returns a
   * shared standalone clipboard manager.
   *
   * @see #getClipboardManager()
   */
  protected ClipboardManager getUnderlyingClipboardManager()
  {
    // Shared by every context that does not override this method.
    return _STANDALONE_CLIPBOARD_MANAGER;
  }

  /**
   * Creates an instance of <CODE>XmlPreferenceManager</CODE> to be used by this context.
   */
  protected XmlPreferenceManager createPreferenceManager(String preferenceManagerName)
  {
    return new XmlPreferenceManager();
  }

  /**
   * Initializes operation management. The default implementation registers a
   * <CODE>StandardOperationFactory</CODE>.
   *
   * @see #getOperationManager
   */
  protected void initOperations()
  {
    getOperationManager().registerOperationFactory(new StandardOperationFactory());
  }

  /**
   * Initializes all of the actions. Called by {@link #finishInitialization()}.
   */
  protected void initActions()
  {
    addAction(new ClearAction(getTranslatedString("CLEAR_ACTION")));
    addAction(new CutAction(getTranslatedString("CUT_ACTION")));
    addAction(new CopyAction(getTranslatedString("COPY_ACTION")));
    addAction(new DuplicateAction(getTranslatedString("DUPLICATE_ACTION")));
    addAction(new PasteAction(getTranslatedString("PASTE_ACTION")));

    addAction(new XmlCustomizeAction());
  }

/**
 * Returns whether something is currently showing in the application. Returns true by default.
 */
protected boolean isSomethingShowing()
{
  return true;
}

    protected static interface LifecycleEventDeliverer {
	void deliverToListener(XmlContextLifecycleListener listener);
    }
    /**
     * Listeners are called under the processed model's read lock. One listener's failure is logged
     * and the others still run; ThreadDeath is rethrown.
     */
    protected final void deliverLifecycleEvent(LifecycleEventDeliverer deliverer) {
	if (!_lifecycleListeners.isEmpty()) {
	    Iterator itor = _lifecycleListeners.iterator();
	    // listeners are notified under the model's read lock
	    getModel().acquireReadLock();
	    try {
		while (itor.hasNext()) {
		    XmlContextLifecycleListener listener =(XmlContextLifecycleListener)itor.next();
		    try {
			deliverer.deliverToListener(listener);
		    }
		    catch (ThreadDeath t) {
			throw t;
		    }
		    catch (Throwable t) {
			LogUtils.log(getLogger(), Level.SEVERE,
			"Exception dispatching lifecycle event to {0} for context {1}",
			new Object[] { listener, this }, t);
		    }
		}
	    }
	    finally {
		getModel().releaseReadLock();
	    }
	}
    }

    /**
     * Makes sure all models are revalidated if needed.
     */
  protected final void revalidateIfNeeded() {
    XmlModel flat = getModel();
    XmlModel source = getSourceModel();
    flat.__revalidateOnThreadIfNeeded();
    // The source model is revalidated separately only when it is a different model.
    if (flat != source) source.__revalidateOnThreadIfNeeded();
  }

    /**
     * Creates a RefInfoResolver for this context.
     * By default, uses an Introspection-based resolver.
     */
    protected RefInfoResolver createRefInfoResolver() {
	return new IntrospectionRefInfoResolver();
    }
    
    protected URL getBaseUrlImpl(Object baseType, Node contextNode)
    {
      return null;
    }

    /** Reports changed references to the reference resolver.
     */
    void __referencesChanged(List removed, List added) {
	getRefInfoResolver().referencesChanged(this, removed, added);
    }
    
  /**
   * Returns the deepest node of the target document whose position path matches the node's path,
   * or null if there is none.
   */
  private Node _mapNodeToDocument(Document targetDocument, Node sourceNode)
  {
    if (targetDocument == null)
      return null;

    // _mappingList is reused as a scratch buffer for the path, so concurrent mappings must not
    // share it.
    synchronized(_mappingList)
    {
      List oldNodePath = DomUtils.getNodePath(sourceNode, _mappingList);

      int pathNodeCount = oldNodePath.size();
      // An empty path means there is nothing to map from.
      if (pathNodeCount == 0)
        return null;
      int lastNodeIndex = pathNodeCount -1;
      Node lastNode = (Node)oldNodePath.get(lastNodeIndex);
      Document nodeDocument = lastNode.getOwnerDocument();
      // The node already belongs to the target document; it may have been removed from the tree,
      // so the last ancestor still in the tree is returned instead.
      if (nodeDocument == targetDocument)
      {
        if (DomUtils.isInDocumentHierarchy(lastNode))
          return lastNode;

        // return the deepest ancestor on the path that is still in the document hierarchy
        ListIterator backwardsIterator = oldNodePath.listIterator(lastNodeIndex);
        while(backwardsIterator.hasPrevious())
        {
          Node currNode = (Node)backwardsIterator.previous();
          if (DomUtils.isInDocumentHierarchy(currNode))
            return currNode;
        }
        return null;
      }

      // walk the path in the target document, starting at the document
      Node lastEqualNewNode = targetDocument; // the last node that matches the old nodes well
      Node currNewNode = lastEqualNewNode;

      Iterator oldNodes = oldNodePath.iterator();

      while(oldNodes.hasNext())
      {
        Node currOldNode = (Node)oldNodes.next();

        int oldIndex = DomUtils.getChildIndex(currOldNode);

        // item() returns null when the index is past the last child, which ends the walk.
        currNewNode = currNewNode.getChildNodes().item(oldIndex);
        // No node is mapped to the new Document
        if (currNewNode == null) {
          break;
        }
        // The nodeType must be the same
        int newNodeType = currNewNode.getNodeType();
        if (currOldNode.getNodeType() != newNodeType) {
          break;
        }

        // elements must also match in local name and namespace
        if (newNodeType == Node.ELEMENT_NODE) {
          String newLocalName = DomUtils.getLocalName(currNewNode);
          String oldLocalName = DomUtils.getLocalName(currOldNode);
          if (!newLocalName.equals(oldLocalName)) {
            break;
          }

          String newNamespaceURI = currNewNode.getNamespaceURI();
          String oldNamespaceURI = currOldNode.getNamespaceURI();
          // A missing namespace URI is compared as the empty string, so null and "" count as the
          // same namespace.
          if (newNamespaceURI== null) {
            newNamespaceURI = "";
          }
          if (oldNamespaceURI== null) {
            oldNamespaceURI = "";
          }
          if (!newNamespaceURI.equals(oldNamespaceURI)) {
            break;
          }
        }
        // This node's a good match so far - keep looking
        lastEqualNewNode = currNewNode;
      }

      return lastEqualNewNode;
    }
  }

  private void _deliverPropertyChange(PropertyChangeEvent event)
   {
    // Delivery iterates a snapshot, so listeners added or removed during delivery take effect from
    // the next event.
    List listenersList = _getPropertyChangeListenersList();
    for (int i = 0, count = listenersList.size(); i < count; ++i) {
      PropertyChangeListener currListener = (PropertyChangeListener)listenersList.get(i);

      try {
        currListener.propertyChange(event);
      } catch (Throwable t) { // Catch anything thrown by one listener so we don't stop.
        getLogger().log(Level.INFO,
                        "Unexpected throwable in listener:"+ currListener,
                        t);
      }
    }
  }

  private List _getPropertyChangeListenersList()
  {
    if (_propertyChangeListenersList == null) {
      _propertyChangeListenersList = new ArrayList(_propertyChangeListeners);
    }
     return _propertyChangeListenersList;
   }

  /**
   * Attaches the view to the base model and initializes it if it has no base model yet.
   * <p>
   * Returns the view, or null if any Throwable occurred during initialization.
   */
  private XmlView _initializeViewIfNecessary(XmlModel baseModel, XmlView view)
  {
    // A view that already has a base model, such as a cached identity view, is returned without
    // being initialized again.
    if (view.getBaseModel() == null) {
      baseModel.acquireReadLock();
      try {
        view.__attachBaseModel(baseModel);
        view.baseModelAttached();

        view.postAttachmentHook();
        view.__initializationComplete();
        view.postCreationHook();
      }
      catch (Throwable e) {
        getLogger().log( Level.SEVERE, "View creation failed for " + view, e);
        view = null;
      }
      finally {
        baseModel.releaseReadLock();
      }
    }

    return view;
  }

  /**
   * Initializes the processed model with the specified instance.
   *
   * @param flattenedModel the model instance to initialize with
   *
   */
  private final void _setFlattenedModel(XmlModel flattenedModel)
  {
    // setModels must come after finishInitialization; this check is what enforces it on the
    // flattened path.
    if (_bundle == null)
    {
      throw new IllegalStateException("finishInitialization() not called on constructed XmlContext instance");
    }

    if (flattenedModel == null)
    {
        throw new IllegalArgumentException("No XmlModel specified");
    }

    if (_flattenedModel != null)
    {
      throw new IllegalStateException("Can not set model on context twice!");
    }

    _flattenedModel = flattenedModel;

    try
    {
      _initializeModel(flattenedModel);
    }
    catch (Throwable t)
    {
      // Cleared so the model is not left set when its initialization failed.
      _flattenedModel = null;
      LogRecord r = new LogRecord(Level.SEVERE, "Exception thrown when initializing model:" + flattenedModel);
      r.setThrown(t);
      getLogger().log(r);

      if (t instanceof RuntimeException)
      {
        throw (RuntimeException) t;
      }
    }
  }

  /**
   * Initializes the source model with the specified instance.
   *
   * @param sourceModel the model instance to initialize with
   *
   */
  private void _setSourceModel(XmlModel sourceModel)
  {
    if (sourceModel == null)
    {
        throw new IllegalArgumentException("No XmlModel specified");
    }

    if (_sourceModel != null)
    {
      throw new IllegalStateException("Can not set model on context twice!");
    }

    _sourceModel = sourceModel;

    try
    {
      _initializeModel(sourceModel);
    }
    catch (Throwable t)
    {
      _sourceModel = null;
      LogRecord r = new LogRecord(Level.SEVERE, "Exception thrown when initializing model:" + sourceModel);
      r.setThrown(t);
      getLogger().log(r);

      if (t instanceof RuntimeException)
      {
        throw (RuntimeException) t;
      }
    }
  }

   private void _deliverCurrUndoableEditEventIfNeeded()
  {
    _sourceModel.__verifyWriteLock();

    if (!_currUndoableEdits.isEmpty())
     {
      UndoableEdit edit = MultiUndoableEdit.createEdit(_currUndoableEdits);
      // Cleared before delivery, so a listener that causes this method to run again finds no edits
      // and does not deliver them twice.
      _currUndoableEdits.clear(); // Clear them now in case one of the listeners causes these lines below to be called recursive

       if (edit != null)
          _deliverUndoableEditEvent(new UndoableEditEvent(this, edit));
     }

     // The token is dispatched even when no edits were collected, and then dropped so it is
     // dispatched at most once.
     TransactionToken.dispatch(_token, this, true);
     _token = null; // we can dispatch only once!
  }

  private void _deliverUndoableEditEvent(UndoableEditEvent undoEvent)
  {
    for (Iterator itor = _undoListeners.iterator(); itor.hasNext();)
    {
      try
      {
        UndoableEditListener listener = (UndoableEditListener)itor.next();
        listener.undoableEditHappened(undoEvent);
      }
      catch (Throwable e)
      {
        // Be tolerant of individual exceptions thrown by listeners, but still output them
        getLogger().log(Level.WARNING, "Unexpected exception when delivering UndoableEditEvent", e);
      }
    }
  }

   /**
    * Used to flush any and all events for the all models (source and flat).
    */
   protected void flushPendingEvents()
   {
     // Pending events of both models and the collected undoable edits are flushed together under
     // the source write lock.
     _sourceModel.__acquireWriteLock();
    try
    {
      XmlModel sourceModel = getSourceModel();
      XmlModel flatModel = getModel();

      sourceModel.__deliverPendingXmlModelEventIfNeeded();
      if (sourceModel != flatModel)
        flatModel.__deliverPendingXmlModelEventIfNeeded();

      // Undoable edits
      _deliverCurrUndoableEditEventIfNeeded();
    }
    finally
    {
      _sourceModel.__releaseWriteLock();
    }
  }

  // when stack traces are saved, each owner is followed by the Exception recording its start
  private void _checkTransactionOwner(AbstractModel assumedOwner)
  {
    _sourceModel.__verifyLock();
    // With stack traces enabled the list alternates owner, Exception, so the last owner is one
    // before the end. For example with two open transactions the list holds 4 entries and the
    // current owner is at index 2.
    int lastIndex = _transactionOwners.size()-1;
    if (_sSaveTransactionStackTraces)
      --lastIndex;
    AbstractModel expectedOwner = (AbstractModel)_transactionOwners.get(lastIndex);
    if (assumedOwner != expectedOwner)
    {
      String message = "Transaction owner mismatch for transaction. Expected transaction owner:" +
                       expectedOwner + " not " + assumedOwner + ". ";
      String logMessage = message;
      if (_sSaveTransactionStackTraces)
      {
        StringBuffer stackTraces = new StringBuffer(1000);
        // Moves back to the last Exception. The loop reads that Exception at i and its owner at i
        // - 1, then steps two entries back.
        ++lastIndex;
        for (int i = lastIndex; i >= 0; --i)
        {
          Throwable currThrowable = (Throwable)_transactionOwners.get(i);
          AbstractModel currOwner = (AbstractModel)_transactionOwners.get(--i);
          stackTraces.append("\nOwner:");
          stackTraces.append(currOwner);
          stackTraces.append("\nStarted at:");
          StackTraceElement[] elements = currThrowable.getStackTrace();
          for (int j = 0, n = elements.length; j < n; ++j)
          {
            stackTraces.append(elements[j]);
            stackTraces.append('\n');
          }
        }
        stackTraces.insert(0, logMessage);
        logMessage = stackTraces.toString();
      }
      else
      {
        // Without stack traces, the log message tells how to turn them on.
        logMessage += "\nTo get stack traces of all current transactions, rerun the application with '"+
                      "-D" + _SAVE_TRANSACTION_STACKS_SYSTEM_PROPERTY + "=true" + "'\n";
      }
      IllegalStateException exception = new IllegalStateException(message);
      getLogger().log(Level.SEVERE, logMessage, exception);
      throw exception;
    }
  }

  private void _pushTransactionOwner(AbstractModel transactionOwner)
  {
    _sourceModel.__verifyWriteLock();

    // The owner and its start Exception are pushed as a pair; _popTransactionOwner and
    // _checkTransactionOwner depend on this layout.
    _transactionOwners.add(transactionOwner);
    if (_sSaveTransactionStackTraces)
      _transactionOwners.add(new Exception("Transaction start stack trace"));
  }

  private void _popTransactionOwner()
  {
    _sourceModel.__verifyWriteLock();

    int lastIndex = _transactionOwners.size() -1;
    if (_sSaveTransactionStackTraces)
    {
      // Removes the Exception first, then its owner, keeping the pairs aligned.
      _transactionOwners.remove(lastIndex);
      --lastIndex;
    }
    _transactionOwners.remove(lastIndex);
  }

  private void _requireInTransaction()
  {
    _sourceModel.__verifyWriteLock();

    if (!_sourceModel.isInTransaction())
      throw new IllegalStateException("must be in transaction!");
  }

    private void initFields()
    {
	_listenerImpls = new ListenerImpls();
	 // One slot for each of the eight combinations computed in __getIdentityView.
	 _identityViews = new IdentityView[8];
	 _token = null;
     _propertyChangeListeners = new HashSet(5);
     _views = new HashMap();
     _serviceProviders = new LinkedList();
     _services = new HashMap(5);
     _lifecycleListeners = new SafeListenerManager();
     _mappingList = new ArrayList(20);
	 _propertyChangeListenersList = null;
     _transactionOwners = new ArrayList(10);
     _undoListeners = new SafeListenerManager();
     _dataTransferPluginRegistry = new DataTransferPluginRegistry();
     _currUndoableEdits = new ArrayList(3);
     _opManager = new OperationManager(this);
    _globalContextualActionProviders = new SafeListenerManager();
    }

  private ListenerImpls _listenerImpls;
  private final ActionManager _actionManager;
  private ResourceBundle _bundle;
  private XmlView _activeView;
  private IdentityView[] _identityViews;
  private XmlModel _flattenedModel;
  private XmlModel _sourceModel;
  private XmlPreferenceManager _preferenceManager;
  private GrammarProvider _grammarProvider;
  private GrammarResolver _grammarResolver;
  private PreferenceChangeListenersManager _prefChangeListenerManager;
  private TransactionToken _token;
  private final ClipboardManager _clipboardManager;
  private final Logger _logger;

  /** Each element of type XmlViewFactory. */
  private final LinkedList _viewFactories;
  /** Each element of type PropertyChangeListener. */
  private Set _propertyChangeListeners;
  private Map _views;
  /** Each element of type ServiceProvider. */
  private List _serviceProviders;
  private Map _services;
  private SafeListenerManager _lifecycleListeners;
  private transient List _mappingList;
  private transient ArrayList _propertyChangeListenersList;
  private transient ArrayList _transactionOwners;
  private SafeListenerManager _undoListeners;
  private DataTransferPluginRegistry _dataTransferPluginRegistry;
  
  // undoable edits collected during the current transaction
  private List _currUndoableEdits;
  private OperationManager _opManager;
  private static transient boolean _sSaveTransactionStackTraces;
  private RefInfoResolver _refInfoResolver;
  
  private SafeListenerManager _globalContextualActionProviders;

  /**
   * Manages the PreferenceChangeListener objects added to this context with a single
   * listener on the preference manager. The context is held weakly; once it has been
   * garbage collected, the manager detaches itself from the preference manager.
   */
  private static class PreferenceChangeListenersManager implements PropertyChangeListener
  {
    private SafeListenerManager _listeners;
    private final XmlPreferenceManager _prefManager;
    /**
     * Weak so that registered preference listeners do not keep the context alive.
     */
    private final WeakReference _weakContext; // Lifecycle of manager and listeners may outlive context
    private boolean _isAttached;

    PreferenceChangeListenersManager( XmlContext context )
    {
      initFields();
      _weakContext = new WeakReference(context);
      _prefManager = context.getPreferenceManager();
     }

    /**
     * The manager registers with the preference manager only once it has a listener.
     */
    public synchronized void addListener(PropertyChangeListener pcl)
    {
      if (!_isAttached) {
        _prefManager.addPreferenceChangeListener(this);
        _isAttached = true;
      }
      _listeners.addListener(pcl);
      _debugListeners();
    }

    public synchronized void removeListener(PropertyChangeListener pcl)
    {
      _listeners.removeListener(pcl);
      // Detaches from the preference manager when the last listener leaves; a later addListener
      // attaches it again.
      if (_listeners.isEmpty()) // disconnect when empty
        dispose();
      _debugListeners();
     }

    public synchronized void dispose()
    {
      if (_isAttached) {
        _prefManager.removePreferenceChangeListener(this);
        _isAttached = false;
      }
    }

    public void propertyChange( java.beans.PropertyChangeEvent evt )
    {
      XmlContext context = (XmlContext)_weakContext.get();
      if (context != null)
      {
        for (Iterator itor = _listeners.iterator(); itor.hasNext(); )
        {
          PropertyChangeListener pcl = (PropertyChangeListener)itor.next();
          try
          {
            pcl.propertyChange(evt);
          }
          catch (ThreadDeath td) {
            throw td;
          }
          catch (Throwable t) {
            LogUtils.log(_LOGGER, Level.SEVERE, "Exception notifiying preference listener {0}",
                         pcl, t);
          }
        }
      }
      else { // XmlContext got garbage collected
        dispose();
      }
    }

    private void _debugListeners()
    {
      if (_LOGGER.isLoggable(Level.FINE)) {
        StringBuffer buf = new StringBuffer();
        // dump toString() names of listeners.
        for (Iterator itor = _listeners.iterator(); itor.hasNext(); ) {
          buf.append(" ");
          buf.append(itor.next());
        }
        _LOGGER.log(Level.FINE, "Preference listeners for {0}:{1}",
                    new Object[] {_weakContext.get(), buf});
      }
    }

    private void initFields()
    {
      _listeners = new SafeListenerManager();
      _isAttached = false;
    }

    private static final Logger _LOGGER =
        Logger.getLogger(PreferenceChangeListenersManager.class.getName());
  }

  private class ListenerImpls implements UndoableEditListener,
                                         ChangeListener
   {
     // Track clipboard changes
     public void stateChanged(ChangeEvent e)
     {
       // Clipboard changes during a transaction are not reported. The event always goes out
       // otherwise, because null and _UNSET_VALUE never compare equal.
       if (!getSourceModel().isInTransaction())
         firePropertyChange(CLIPBOARD_FLAVORS_PROPERTY, null, _UNSET_VALUE);
     }

     // Track undoable edits
     public void undoableEditHappened(UndoableEditEvent e)
     {
       Object undoSource = e.getSource();
       UndoableEdit edit = e.getEdit();

       // Edits from both models are collected together and delivered as one combined edit when the
       // outermost transaction commits or pending events are flushed.
       if (undoSource == _sourceModel || undoSource == _flattenedModel)
       {
         _currUndoableEdits.add(edit);
       }
       else
       {
         assert false : "unexpected undo source for:"+e;
       }
     }
   }
}
