package oracle.bali.xml.util;

import java.awt.event.ActionEvent;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.FastMessageFormat;

import org.w3c.dom.Node;

/**
 * An action for creating an XML type. An XmlCreationAction can be
 * inserted into model for a navigator to provide context-sensitive
 * XML navigation.
 */
public class XmlCreationAction extends AbstractAction
{
  /**
   * XmlCreationAction constructor
   * <p>
   * @param model the model for which this action is being constructed
   * @param position position in the document that will be the context
   * for creation of the node
   * @param key the key that identifies the type of XML object to be created
   *
   * @see #XmlCreationAction(AbstractModel, DomPosition, List)
   */
  public XmlCreationAction(AbstractModel model, DomPosition position,
                           XmlKey key)
  {
    _init(model, position, Collections.singletonList(key));
  }

  /**
   * XmlCreationAction constructor
   * <p>
   * @param model the model for which this action is being constructed
   * @param position position in the document that will be the context
   * for creation of the node.
   * @param xmlKeyList a List of key objects describing the hierarchy
   * (path) to be created. Each item in the list will be a child of
   * the previous item, with the last one to be inserted at the very bottom.
   * The last XmlKey is used to determine what the name of
   * this menu item is.
   *
   * @see #XmlCreationAction(AbstractModel, DomPosition, XmlKey)
   */
  public XmlCreationAction(AbstractModel model, DomPosition position,
                           List xmlKeyList)
  {
    // The list is wrapped rather than copied, so later changes by the caller to xmlKeyList show
    // through getXmlKeys.
    _init(model, position, Collections.unmodifiableList(xmlKeyList));
  }

  /**
   * Convenience method for bulk-creating actions from lists of list of XmlKeys.
   * <p>
   * @param model model that the actions will be created under
   * @param creatableKeyLists a List of Lists of XmlKeys for constructing actions
   * from. The lists are passed into the {@link #XmlCreationAction(AbstractModel,
   * DomPosition, List)} constructor.
   * @param position position that actions will be created for.
   * @return a List of action objects in the same order as creatableKeyLists
   *
   * @see #XmlCreationAction(AbstractModel, DomPosition, List)
   */
  public static List createActions(AbstractModel model,
                                   List creatableKeyLists,
                                   DomPosition position)
  {
    List actions = new ArrayList(creatableKeyLists.size());

    for (Iterator iter = creatableKeyLists.iterator();
         iter.hasNext();)
    {
      List childKeyList = (List)iter.next();
      actions.add(new XmlCreationAction(model, position, childKeyList));
    }

    return actions;
  }

  /**
   * Creates a collection of creation actions from a collection
   * of keys. The parameter keyCollection is not copied by
   * this method. I.e., the collection returned will reflect any changes
   * in keyCollection.
   * <p>
   * This method creates a lazily materialized collection of
   * XmlCreationAction objects. This allows callers to conserve memory
   * by avoiding consumption of a collection of action objects.
   * keyCollection is not modified by this method.
   * <p>
   * @param model a creation action model
   * @param position a model position
   * @param keyCollection a collection of XmlKey objects
   * @return a lazy collection of XmlCreationAction objects
   */
  public static Collection createLazyActionCollectionFromKeyCollection(
    final AbstractModel model, final DomPosition position, Collection keyCollection)
  {
    final Collection keyCollection_ = keyCollection;

    // Each call to next() builds a fresh action. Iterating twice therefore yields distinct action
    // objects for the same keys.
    return new AbstractCollection()
    {
      public int size()
      {
        return keyCollection_.size();
      }

      public Iterator iterator()
      {
        return new Itor();
      }

      class Itor implements Iterator
      {
        public boolean hasNext()
        {
          return _realItor.hasNext();
        }

        public Object next()
        {
          XmlKey key = (XmlKey)_realItor.next();
          return new XmlCreationAction(model, position, key);
        }

        public void remove()
        {
          throw new UnsupportedOperationException();
        }

        Itor()
        {
        }

        private Iterator _realItor = keyCollection_.iterator();
      }
    };
  }

  /**
   * Performs the creation action. When this action is performed by a user
   * initiated event, it inserts the XML into the model. Each XmlKey in the
   * key chain for this action is inserted in order, each one inside or
   * after the previously created node. This
   * allows a menu path to be displayed in a navigator while having this
   * action cause a number of paths to be inserted into the model.
   * <p>
   * @param event The event that fired this action
   * @see #getXmlKeys
   * @see #getLastXmlKey
   */
  public void actionPerformed(ActionEvent event)
  {
    if (getLastXmlKey() != null)
    {
      final List xmlKeys = getXmlKeys();
      final int keyCount = xmlKeys.size();

      String transDescFormat =
        _model.getTranslatedString("INSERT_DESCRIPTION_FORMAT");
      String transDescription =
        FastMessageFormat.formatMessage(transDescFormat, getValue(Action.NAME).toString());
      
      new FixedNameTransactionTask(transDescription)
      {
        protected void performTask(AbstractModel model)
               throws XmlCommitException
        {
          DomPosition position = _position;

          // This assumes at least one key, which the getLastXmlKey check above guarantees. The
          // loop exits after the last index, keyCount - 1.
          for (int i = 0; true; i++)
          {
            XmlKey currKey = (XmlKey)xmlKeys.get(i);
            Node createdNode = _model.insertXmlKey(currKey, position);

            if (i >= keyCount - 1)
              break;

            // If an insert returns null, the next key is inserted at the previous position instead
            // of inside the missing node.
            if (createdNode != null)
            {
              // if more than one XmlKey gets inserted, then
              // insert the other one in subsequent position
              position = DomPositionFactory.createInsideOrAfterPosition(createdNode);
            }
          }
        }
      }.run(_model);
    }
    else
    {
      _LOGGER.log(Level.WARNING,
        "Can't create element because no XmlKey for {0}", this);
    }
  }

  /**
   * Gets the full path of XML keys for this action
   * <p>
   * @return a read-only List of zero or more XmlKey objects that will
   * get inserted, in order, into the document
   * @see #XmlCreationAction(AbstractModel, DomPosition, List)
   */
  public List getXmlKeys()
  {
    return _xmlKeys;
  }

  /**
   * Gets the single key associated with this action
   * <p>
   * @return the last key added to this action, or null if none
   * @see #XmlCreationAction(AbstractModel, DomPosition, List)
   */
  public XmlKey getLastXmlKey()
  {
    final List xmlKeys = getXmlKeys();
    final int size = xmlKeys.size();
    return (size == 0) ? (null) :
      (XmlKey)xmlKeys.get(size - 1);
  }

  /**
   * Gets a value associated with a key. This method overrides
   * the default to lazily initialize the SMALL_ICON
   * key if it is asked for.
   * <p>
   * @see javax.swing.Action#getValue
   */
  public Object getValue(String key)
  {
    Object value = super.getValue(key);

    // The icon is built on the first SMALL_ICON request only. After that the stored value,
    // possibly null, is returned as is.
    if (Action.SMALL_ICON.equals(key) && !_iconInitialized)
    {
      value = _createIcon();
      _iconInitialized = true;
    }

    return value; 
  }

  public String toString()
  {
    return (String)getValue(NAME);
  }

  private Icon _createIcon()
  {
    final XmlKey lastXmlKey = getLastXmlKey();
    if (lastXmlKey != null)
    {
      final Icon smallIcon = _model.getXmlMetadataResolver().getSmallIcon(lastXmlKey);
      if (smallIcon != null)
        putValue(SMALL_ICON, smallIcon);

      return smallIcon;
    }

    return null;
  }

  private void _init(AbstractModel model,
                     DomPosition position,
                     List xmlKeyList)
  {
    putValue(ACTION_COMMAND_KEY, _CREATE_COMMAND);

    _model = model;
    _position = position;
    _xmlKeys = xmlKeyList;

    // the name and mnemonic come from the last key in the chain

    final XmlKey lastKey = getLastXmlKey();

    // An empty key list disables the action. The display-name lookup below still receives a null
    // key.
    setEnabled(lastKey != null);

    final String name = model.getXmlMetadataResolver()
                             .getShortDisplayName(lastKey);

    putValue(NAME, name);

    // The mnemonic is the upper-cased first character of the display name. An empty name throws
    // here.
    final char mnemonic = Character.toUpperCase(name.charAt(0));
    putValue(MNEMONIC_KEY, new Integer(mnemonic));
  }

  // whether we've done the lazy thing
  private boolean _iconInitialized = false;

  // xmlKeys used for the insertion
  private List /*<XmlKey>*/ _xmlKeys;

  // insertion location
  private DomPosition _position;

  // model that the XmlNodes will be created for
  private AbstractModel _model;

  private static final Logger _LOGGER =
    Logger.getLogger(XmlCreationAction.class.getName());

  private static final String _CREATE_COMMAND = "create";


}
