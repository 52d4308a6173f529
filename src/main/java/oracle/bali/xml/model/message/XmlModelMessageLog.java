package oracle.bali.xml.model.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.share.CollectionCollectionIterator;

import org.w3c.dom.Node;

/**
 * Holds the messages produced from processing an XML document.  These messages
 * can be related to specific nodes or a document as a whole.  Accordingly, access
 * to the messages is provided via an iterator as well as by asking for the list of
 * messages corresponding to a particular node (if any).
 * 
 * Numerous XmlModelMessage objects can exist at the same position.
 * 
 * The possible importance levels of messages are represented by the 
 * warning, info, and severe Levels defined in the class java.util.logging.Level.
 * "Severe" in this context is more or less equivalent to "error."
 * 
 * This class is immutable.
 */
public class XmlModelMessageLog {
  /**
   * Null or empty lists get no map entry, so the log holds only non-empty categories.
   */
  public XmlModelMessageLog(List parseMessages, List validationMessages) {
    Map mutable = new HashMap(7);
    _addMessages(mutable, MessageCategory.PARSING, parseMessages);
    _addMessages(mutable, MessageCategory.GRAMMAR_VALIDITY, validationMessages);
    // The map is wrapped read-only, but the message lists are stored as given and not copied.
    _messages = Collections.unmodifiableMap(mutable);
  }
  
  public XmlModelMessageLog(Map messages) {
    // The caller's map is wrapped, not copied, so later changes to it show through this log.
    _messages = Collections.unmodifiableMap(messages);
  }
  
  public XmlModelMessageLog() {
    _messages = Collections.EMPTY_MAP;
  }
  
  public List getMessages(MessageCategory category) {
    Object ret = _messages.get(category);
    // A missing category returns the shared immutable empty list, so callers must not add to it.
    if (ret instanceof List) return (List)ret;
    return Collections.EMPTY_LIST;
  }

  /**
   * @return a list of XmlModelMessage objects related to the specified node,
   *          or an empty list, not null.
   */
  public List getNodeMessageList(Node node) {
    // The shared empty list is returned as is when nothing matches. A fresh ArrayList is made only
    // on the first match, so the result may be immutable.
    List nodeMessages = Collections.EMPTY_LIST;
    if (node == null) {
      return nodeMessages;
    }

    Map messages = getMessagesMap();

    // get the collection of lists of all messages
    Collection c = messages.values();
    
    // for each messages list...
    Iterator setIter = c.iterator();
    while(setIter.hasNext()) {
      List l = (List) setIter.next();
      // for each message...
      Iterator i = l.iterator();
      while(i.hasNext()) {
        XmlModelMessage message = (XmlModelMessage) i.next();
        // if the node is the relevant node...
        if(message.getRelatedNode() == node) {
          // keep it
          if(nodeMessages == Collections.EMPTY_LIST) {
            nodeMessages = new ArrayList();
          }
          nodeMessages.add(message);
        }
      }
    }
    return nodeMessages;
  }

  /**
   * @return a Map of XmlModelMessage objects from the entire document,
   * where the key is the MessageCategory and the value is a list of associated messages.
   */
  public Map getMessagesMap() {
    return _messages;
  }
  
  /**
   * Accesses all the stored messages.  These are the wrapper XmlModelMessage 
   * objects and not the original parser messages.
   */
  public Iterator iterator() {
    // This walks every category's list in turn; the order of categories follows the HashMap.
    return new CollectionCollectionIterator(_messages.values());
  }
  
  /**
   * Build and return a new message log according to the specified category, messages, and 
   * use this instance's previous messages (if any) in categories that are not the 
   * specified category.
   */
  public XmlModelMessageLog getUpdatedLog(MessageCategory category, List list) {
    // The copy leaves this log unchanged, since the class is meant to be immutable.
    Map map = new HashMap(_messages);
    // A null or empty list removes the category, which keeps the rule that stored lists are
    // non-empty.
    if (list != null && !list.isEmpty()) {
      map.put(category, list);
    }
    else {
      map.remove(category);
    }
    return new XmlModelMessageLog(map);
  }
  
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    Iterator listsItor = _messages.values().iterator();
    while (listsItor.hasNext()) {
      _toString(buf, (List)listsItor.next());
    }
    return buf.toString();
  }
  
  private void _toString(StringBuffer buf, List l) {
    Iterator itor = l.iterator();
    while (itor.hasNext()) {
      buf.append(itor.next());
      buf.append("\n");
    }
  }
  
  private void _addMessages(Map map, MessageCategory cat, List list) {
    if (list != null && !list.isEmpty()) map.put(cat, list);
  }

  /**
   * Map<MessageCategory,List<XmlModelMessage>>
   */
  private final Map _messages;
}
