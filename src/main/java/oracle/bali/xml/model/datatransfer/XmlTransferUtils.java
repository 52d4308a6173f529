package oracle.bali.xml.model.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.bali.share.util.IntegerUtils;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.task.NoNameTransactionTask;
import oracle.bali.xml.share.BogusSerializableData;
import oracle.bali.xml.share.MutableBoolean;
import oracle.bali.xml.share.TransactionToken;
import oracle.bali.xml.share.UnmodifiableArrayList;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.DataTransferPluginRegistry;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.javatools.datatransfer.TransferUtils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides support methods and keys for
 * {@link oracle.javatools.datatransfer.ExtendedTransferable ExtendedTransferables} and
 * {@link oracle.javatools.datatransfer.AugmentableTransferable AugmentableTransferables}.
 * <p>
 * For the creation methods, the ExtendedTransferables' metadata is populated as follows.
 * <ul>
 * <li>If a selection of nodes or range is provided, then it is stored 
 * in the metadata. This is done by storing the original nodes or the range.
 * <li>The <code>getShortDescription()</code> for the resulting
 * transferable is a separator-delimited list of the short names for
 * the elements involved.
 * <li>The <code>getMediumDescription()</code> for the resulting
 * transferable is also a separator-delimited list.
 * </ul>
 */
public final class XmlTransferUtils
{
  /**
   * Metadata keys. Their values, in order: a WeakReference to the source model, the source
   * document change count as an Integer, an ArrayList copy of the nodes, and a DomRange.
   */
  public static final Object KEY_SOURCEMODEL_REF =
    new String("source AbstractModel reference");
  public static final Object KEY_SOURCEMODEL_CHANGE_COUNT =
    new String("source AbstractModel change count");
  public static final Object KEY_ORIGINAL_NODES_COLLECTION =
    new String("original node collection");
  public static final Object KEY_ORIGINAL_RANGE =
    new String("original range");
  /**
   * Metadata key for the XmlKey list. Objects stored with this key are of type
   * List&lt;XmlKey>
   */
  public static final Object KEY_XMLKEY_LIST =
    new String("XmlKey list");
  /**
   * Maps to a MutableBoolean that starts false. It is stored only when move info is requested.
   */
  public static final Object KEY_TARGET_HANDLED_MOVE =
    new String("target handled move");
  public static final Object KEY_TASK_TO_EXECUTE_AFTER_INSERTING_FRAGMENT =
    new String("KEY_TASK_TO_EXECUTE_AFTER_INSERTING_FRAGMENT");
  /**
   *
   * Populate the metadata in the context of the AbstractModel
   * provided. This will allow the long and medium descriptions of the
   * XmlKey to be set based on the AbstractModel. This does not necessarily
   * need to be the same model that originated the XmlKey, but generally
   * would be expected to be the same model.
   */
  public static AugmentableTransferable
    createXmlKeyTransferable(AbstractModel model,
                             XmlKey key)
  {
    // Descriptions are computed under the model's read lock. The XmlKey flavor gets rank 0.9,
    // above the zero-ranked placeholder flavor.
    AugmentableTransferable trans = TransferUtils.createTransferable();
    Map md = new TreeMap();

    model.acquireReadLock();
    try
    {
      XmlMetadataResolver resolver = model.getXmlMetadataResolver();
      md.put(TransferDataInfo.METADATA_SHORT_DESCRIPTION,
             resolver.getShortDisplayName(key));
      md.put(TransferDataInfo.METADATA_MEDIUM_DESCRIPTION,
             resolver.getMediumDisplayName(key));
      md.put(TransferDataInfo.METADATA_LONG_DESCRIPTION,
             resolver.getLongDisplayName(key));
    } finally
    {
      model.releaseReadLock();
    }
    trans.augment(TransferUtils.
                    createDataInfo(FLAVOR_XMLKEY, key, 0.9f, md));
    addBogusSerializableFlavor(trans);
    return trans;
  }
  
  /**
   * If range is non-null, then it takes precedence over 'nodes'.
   * @param range if non-null, then the DomRange is stored,
   *   otherwise- if the range is null- the list of
   *   original nodes is stored.  If nodes or model is null,
   *   then an IllegalArgumentException is thrown.
   * @pre nodes != null
   * @postif range != null getOriginalRange(trans) == range
   * @postif range == null getOriginalNodes(trans) == nodes
   */
  public static AugmentableTransferable
    createDomNodesTransferable(AbstractModel model,
                               Collection nodes,
                               DomRange range,
                               boolean provideMoveInfo)
  {
    // The nodes collection is required even when a range is given, because keys, descriptions and
    // the fragment all come from the nodes.
    if (nodes == null || model == null)
        throw new IllegalArgumentException("null argument");
    AugmentableTransferable trans = TransferUtils.createTransferable();

    DocumentFragment fragment = null;
    Map md = new HashMap(7);

    // Only one of range and node copy is stored, so getOriginalRange and getOriginalNodes never
    // both return non-null for one transferable.
    if (range != null)
    {
      md.put(KEY_ORIGINAL_RANGE, range);
    } else
    {
      md.put(KEY_ORIGINAL_NODES_COLLECTION, new ArrayList(nodes));
    }

    // A weak reference keeps the clipboard from holding the source model alive. Once it is
    // collected, getSourceModel returns null and removeOriginalNodes throws.
    if (provideMoveInfo)
    {
      md.put(KEY_SOURCEMODEL_REF, new WeakReference(model));
      md.put(KEY_TARGET_HANDLED_MOVE, new MutableBoolean(false));
    }

    // The list is placed in the metadata before it is filled. It ends with one key per node, in
    // iteration order.
    ArrayList keys = new ArrayList(nodes.size());
    md.put(KEY_XMLKEY_LIST, keys);

    model.acquireReadLock();
    try
    {
      // We're going to keep the model change count at time of transferable
      // creation, so we can compare when the TT is used.  If any modifications
      // are made beforehand, we assert that deletion of the original
      // can no longer occur
      int changecount = model.getBaseModel().getDocChangeCount();
      md.put(KEY_SOURCEMODEL_CHANGE_COUNT,
              IntegerUtils.getInteger(changecount));
      XmlMetadataResolver resolver = model.getXmlMetadataResolver();

      StringBuffer shortNameBuf = new StringBuffer();
      StringBuffer mediumNameBuf = new StringBuffer();
      StringBuffer longNameBuf = new StringBuffer();
      String separator = model.getTranslatedString("LIST_SEPARATOR");

      Document scratchDocument = DomUtils.getScratchDocument();
      for (Iterator itor = nodes.iterator(); itor.hasNext(); )
      {
        Node node = (Node)itor.next();
        keys.add(model.getNodeXmlKey(node));
        // Nodes are deep-copied into the scratch document, so later edits to the source leave the
        // fragment unchanged. For an empty collection the fragment stays null and no fragment
        // flavor is added.
        if (fragment == null) fragment = scratchDocument.createDocumentFragment();
        fragment.appendChild(scratchDocument.importNode(node, true));
        _appendIfNonNull(shortNameBuf, resolver.getShortDisplayName(node),
                         separator);
        _appendIfNonNull(mediumNameBuf, resolver.getMediumDisplayName(node),
                         separator);
        _appendIfNonNull(longNameBuf, resolver.getLongDisplayName(node),
                          separator);
      }

      // A description longer than its limit is dropped, not truncated. For example, short names a,
      // b, c with separator ", " give "a, b, c" (7 chars, stored), while a 21-char list exceeds 20
      // and leaves the short description unset. Long names have no limit.
      _setBufferIfNotEmpty(md, TransferDataInfo.METADATA_SHORT_DESCRIPTION,
                           shortNameBuf, _MAX_SHORT_NAME_SIZE);
      _setBufferIfNotEmpty(md, TransferDataInfo.METADATA_MEDIUM_DESCRIPTION,
                           mediumNameBuf, _MAX_MEDIUM_NAME_SIZE);
      _setBufferIfNotEmpty(md, TransferDataInfo.METADATA_LONG_DESCRIPTION,
                           longNameBuf, _MAX_LONG_NAME_SIZE);
    } finally
    {
      model.releaseReadLock();
    }


    // The fragment flavor is ranked just below this 0.9, via lowerRank.
    float rank = 0.9f;
    // if there is no fragment, don't add a flavor for it
    if (fragment != null)
    {
    trans.augment(TransferUtils.
                  createDataInfo(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT,
                                 fragment,
                                 TransferUtils.lowerRank(rank),
                                 md));
                                 }

    addBogusSerializableFlavor(trans);
    return trans;
  }
  /**
   * Same as the four-argument form with no range.
   */
  public static AugmentableTransferable
    createDomNodesTransferable(AbstractModel model,
                               Collection nodes,
                               boolean provideMoveInfo)
  {
    return createDomNodesTransferable(model, nodes, null, provideMoveInfo);
  }

  public static AugmentableTransferable
    createDomNodesTransferable(AbstractModel model,
                               NodeList nodes)
  {
    return createDomNodesTransferable(model,
                                      DomUtils.nodeListToList(nodes),
                                      true);
  }

  public static AugmentableTransferable
    createDomNodesTransferable(AbstractModel model, Node node)
  {
    return createDomNodesTransferable(model,
                                      Collections.singletonList(node),
                                      true);
  }

  public static AugmentableTransferable
    createDomNodesTransferable(AbstractModel model, Node nodes[])
  {
    return createDomNodesTransferable(model,
                                      new UnmodifiableArrayList(nodes),
                                      true);
  }

  /**
   * Every creation method ends with this, so even an empty node collection yields a transferable
   * with this one flavor.
   */
  public static void addBogusSerializableFlavor(AugmentableTransferable trans)
  {
    // add a zero-ranked placeholder flavor with no data
    trans.augment(TransferUtils.
                  createDataInfo(BogusSerializableData.FLAVOR,
                                 null, 0.0f, null));
  }

  public static String getShortDescription(AbstractModel model,
                                           Transferable trans)
  {
    if (trans instanceof ExtendedTransferable)
    {
      ExtendedTransferable et = (ExtendedTransferable) trans;
      return et.getShortDescription();
    }
    return null;
  }

  public static String getMediumDescription(AbstractModel model,
                                            Transferable trans)
  {
    if (trans instanceof ExtendedTransferable)
    {
      ExtendedTransferable et = (ExtendedTransferable) trans;
      return et.getMediumDescription();
    }
    return null;
  }

  public static List getXmlKeys(Transferable trans)
  {
    Object ret = TransferUtils.getDataIfAvailable(trans, FLAVOR_XMLKEY);

    // Only a single XmlKey yields a list. Any other data, or none, gives null.
    if (ret instanceof XmlKey) return Collections.singletonList(ret);

    return null;
  }
  
  public static NodeList getNodeList(Transferable trans)
  {
    Object ret = TransferUtils.getDataIfAvailable(trans, FLAVOR_NODELIST);

    if (ret instanceof NodeList)
      return (NodeList)ret;
    else
      return null;
  }
  
  public static TransactionToken getTransactionToken(final Transferable transferable)
  {
    DataFlavor flavor = FLAVOR_TRANSACTIONTOKEN;
    // Reuses the class cached when FLAVOR_TRANSACTIONTOKEN was built, loading it only if that
    // cache is empty.
    Class cls =
      transactionTokenClass != null ? 
        transactionTokenClass : 
        (transactionTokenClass =
         loadClass("oracle.bali.xml.share.TransactionToken"));
    return
      (TransactionToken)TransferUtils.getDataIfAvailable(transferable,
                                                         flavor,
                                                         cls,
                                                         FetchMode.STANDARD);
  }


  public static AbstractModel getSourceModel(TransferDataInfo data)
  {
    Reference ref = (Reference) data.getMetadata(KEY_SOURCEMODEL_REF);
    return ref == null ? null : (AbstractModel) ref.get();
  }

  /**
   * Fetch the metadata mapped to KEY_ORIGINAL_NODES_COLLECTION from
   * the given data.
   * @return null if not present, otherwise a non-null collection
   */
  public static Collection getOriginalNodes(TransferDataInfo data)
  {
    return (Collection) data.getMetadata(KEY_ORIGINAL_NODES_COLLECTION);
  }

  /**
   * Fetch the metadata mapped to KEY_ORIGINAL_RANGE from the given data.
   * @return null if not present, otherwise the DomRange.
   */
  public static DomRange getOriginalRange(TransferDataInfo data)
  {
    return (DomRange)data.getMetadata(KEY_ORIGINAL_RANGE);
  }

  /**
   * @return true if either of KEY_ORIGINAL_NODES_COLLECTION or
   * KEY_ORIGINAL_RANGE is present in the given TransferDataInfo.
   * @see #getOriginalNodes
   * @see #getOriginalRange
   */
  public static boolean hasOriginalNodesOrRange(TransferDataInfo data)
  {
    return data.getMetadata(KEY_ORIGINAL_NODES_COLLECTION) != null ||
           data.getMetadata(KEY_ORIGINAL_RANGE) != null;
  }

  /**
   * Removes the original range/nodes from the source model.
   * @param token transaction token set on the source model's context
   * @pre range != null || nodes != null
   */
  public static void removeOriginalNodes(final String txnName,
                                         final TransferDataInfo data,
                                         final DomRange range,
                                         final Collection originalNodes,
                                         final TransactionToken token,
                                         final boolean updateSelection)
    throws XmlCommitException
  {
    if (range == null && originalNodes == null)
      throw new IllegalArgumentException("neither nodes nor range provided");
    // The deletion runs on the source model taken from the weak reference, not on the paste
    // target.
    AbstractModel model = getSourceModel(data);
    if (model == null)
      throw new IllegalArgumentException("data has no source model");
    
    new NoNameTransactionTask()
    {
      protected void performTask(AbstractModel model)
        throws XmlCommitException
      {
        // The token is set on the source context before the change count is checked.
        model.getContext().setTransactionToken(token);
        
        int nowChange = model.getBaseModel().getDocChangeCount();
        Integer origChange = (Integer) data.getMetadata(KEY_SOURCEMODEL_CHANGE_COUNT);
        
        // Deletion proceeds only if the source document is unchanged since the transferable was
        // created. For example, a count of 12 at creation and 13 now throws
        // IllegalArgumentException, and so does a missing count.
        if (origChange != null && origChange.intValue() == nowChange)
        {
          XmlModelUtils.deleteNodesOrRange(model, txnName, originalNodes, range, 
                                                updateSelection);
        } else
        {
          throw new IllegalArgumentException("wrong change count! count at " +
                      "transferable creation=" + origChange + " count now=" + 
                      nowChange + " model=" + model);
        }
      }
    }.runThrowingXCE(model);
  }

  /**
   * Performs the standard Transferable augmentation, which refines
   * the Transferable such that an ExtendedTransferable is available.
   */
  public static AugmentableTransferable
    performAugmentation(Transferable trans, XmlContext context)
  {
    AugmentableTransferable augmentable =
      TransferUtils.createTransferable(trans);

    // The context's registry is listed before the global one.
    List registries = new ArrayList(2);
    registries.add(context.getDataTransferPluginRegistry());
    registries.add(DataTransferPluginRegistry.getGlobalInstance());
    
    DataTransferPluginRegistry.performAugmentation(augmentable, registries);
    
    return augmentable;
  }

  private static void
    _appendIfNonNull(StringBuffer buf, String item, String separator)
  {
    // Null items are skipped, and a separator is written only between two present items.
    if (item != null)
    {
      if (buf.length() > 0) buf.append(separator);
      buf.append(item);
    }
  }

  private static void
    _setBufferIfNotEmpty(Map map, Object key, StringBuffer value,
     int maxLength)
  {
    int length = value.length();
    if (length > 0 && length <= maxLength)
    {
      map.put(key, value.toString());
    }
  }

  private XmlTransferUtils()
  {
  }

  private static final int _MAX_SHORT_NAME_SIZE = 20;
  private static final int _MAX_MEDIUM_NAME_SIZE = 35;
  private static final int _MAX_LONG_NAME_SIZE  = Integer.MAX_VALUE;

/**
 * These class caches are filled as a side effect of the flavor initializers below.
 */
private static Class xmlKeyClass;
private static Class documentFragmentClass;
private static Class nodeListClass;
private static Class transactionTokenClass;

/**
 * Local JVM flavor for an XmlKey.
 */
  public static final DataFlavor FLAVOR_XMLKEY =
      TransferUtils.createLocalJvmFlavor(xmlKeyClass != null ?
                                          xmlKeyClass :
                                          (xmlKeyClass =
                                            loadClass("oracle.bali.xml.metadata.XmlKey")));
/**
 * Local JVM flavor for a DocumentFragment holding copies of the
 * transferred nodes.
 */
  public static final DataFlavor FLAVOR_DOCUMENTFRAGMENT =
    TransferUtils.createLocalJvmFlavor(documentFragmentClass != null
                                          ? documentFragmentClass
                                          : (documentFragmentClass =
                                              loadClass("org.w3c.dom.DocumentFragment")));

  /**
   * Local JVM flavor for a NodeList.
   */
  public static final DataFlavor FLAVOR_NODELIST =
      TransferUtils.createLocalJvmFlavor(nodeListClass != null
                                          ? nodeListClass
                                          : (nodeListClass =
                                              loadClass("org.w3c.dom.NodeList")));
  
  /**
   * Local JVM flavor for a TransactionToken.
   */
  public static final DataFlavor FLAVOR_TRANSACTIONTOKEN =
      TransferUtils.createLocalJvmFlavor(transactionTokenClass != null
                                          ? transactionTokenClass
                                          : (transactionTokenClass =
                                              loadClass("oracle.bali.xml.share.TransactionToken")));

    /**
     * A missing class becomes NoClassDefFoundError, so when this runs from a static initializer,
     * initialization of this class fails.
     */
    static Class loadClass(String s)
    {
      try
      {
        return Class.forName(s);
      }
      catch (ClassNotFoundException _e)
      {
        throw new NoClassDefFoundError(_e.getMessage());
      }
    }

}
