package oracle.bali.xml.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *  This class owns various static utility methods dealing with collections.
 */
public final class CollectionUtils {

  /**
   *  Replaces every element of input List with a singleton List containing the original element.
   *
   * @param inList input List
   * @return input List instance with updated contents
   */
  public static List makeListOfLists(
    List inList
  ) {
    // The list is changed in place through set(), so it must support set; an unmodifiable list
    // throws. The size is read once because set never changes the length.
    int       itemCount = inList.size();
    final int myLen = itemCount;

    for (itemCount = 0; itemCount < myLen; ++itemCount) {
      inList.set(itemCount, Collections.singletonList(inList.get(itemCount)));
    }

    return inList;
  }

  /**
   *  Replaces every element of input List with a new List instance containing the prependList
   *  elements followed by the original element.
   *
   * @param inList the input List
   * @param prependList when non-null and containing at least one element, elements prepended to
   *  the output List
   * @return input List instance with updated contents
   */
  public static List makeListOfLists(
    List inList,
    List prependList
  ) {
    // A null or empty prefix falls back to singleton lists, so each element becomes a one-element
    // list.
    if (prependList == null || prependList.size() == 0) {
      return makeListOfLists(inList);
    }
    // Each new list holds the prefix plus the original element. With prefix [a,b] and element x,
    // the result is [a,b,x] with capacity 3.
    final int newlistSize = prependList.size() + 1;

    int       itemCount = inList.size();
    final int myLen = itemCount;

    for (itemCount = 0; itemCount < myLen; ++itemCount) {
      ArrayList newList = new ArrayList(newlistSize);

      // Each element gets its own ArrayList, so changing one inner list does not affect the
      // others.
      newList.addAll(prependList);
      newList.add(inList.get(itemCount));
      inList.set(itemCount, newList);
    }

    return inList;
  }

  /**
   *  <p>Determines whether or not the given List instance is unmodifiable.</p><p>Determination of
   *  whether a List is unmodifiable or not is done in three steps:</p><ol><li>check the List class
   *  (if the List is an instance of one of the following classes, it is assumed modifiable):
   *  ArrayList, LinkedList</li><li>check if the List is an instance of one of: empty list
   *  class or unmodifiable list class or singleton list class</li><li>if determinable at above two
   *  steps, return result, otherwise, attempt to add and remove an item, and choose result based on
   *  whether or not such an attempt succeeds</li></ol><p>Lists handled in the above step 1 are not
   *  guaranteed to handle above steps 2 and 3.</p>
   *
   * @param list List instance to check
   * @param defaultAnswer one of:
   *  <ul>
   *    <li><code>CollectionUtils.ASSUME_UNMODIFIABLE</code> - if test is not definitive, return
   *    true</li>
   *    <li><code>CollectionUtils.ASSUME_MODIFIABLE</code> - if test is not definitive, return
   *    false</li>
   *    <li><code>CollectionUtils.RETURN_EXACT_RESULT</code> - if test is not definitive, attempt to
   *    add and remove an item <b>directly to the List instance</b></li></ul>
   *
   * @return true if List instance is unmodifiable
   * @see #isUnmodifiableMap(Map, int)
   * @see #isUnmodifiableSet(Set, int)
   */
  public static boolean isUnmodifiableList(
    List list,
    int defaultAnswer
  ) {
    if (list == null) {
      return false;
    }
    Class listClass = list.getClass();

    // Only exact classes are checked here, so subclasses of ArrayList or LinkedList fall through
    // to the later tests.
    if (listClass == _ARRAY_LIST_CLASS || listClass == _LINKED_LIST_CLASS) {
      return false;
    }

    // The empty-list test compares exact classes, while the singleton and unmodifiable tests use
    // isInstance, which also matches subclasses of those JDK wrappers.
    if (listClass == Collections.EMPTY_LIST.getClass() || _SINGLETON_LIST_CLASS.isInstance(list) ||
      _UNMODIFIABLE_LIST_CLASS.isInstance(list)) {
      return true;
    }

    switch (defaultAnswer) {
      case ASSUME_UNMODIFIABLE:
        return true;

      case ASSUME_MODIFIABLE:
        return false;

      default:
        // RETURN_EXACT_RESULT, and any value other than the two constants above, ends up here and
        // really changes the list. The probe item is added at the end and then removed by index.
        try {
          // An add that fails with any exception other than UnsupportedOperationException
          // propagates to the caller.
          list.add(_COLLECTION_CONTENT);
          list.remove(list.size() - 1);
        } catch (UnsupportedOperationException e) {
          return true;
        }

        return false;
    }
  }

  /**
   *  <p>Determines whether or not the given Map instance is unmodifiable.</p><p>Determination of
   *  whether a Map is unmodifiable or not is done in three steps:</p><ol><li>check the Map class (if
   *  the Map is an instance of one of the following classes, it is assumed modifiable): HashMap,
   *  TreeMap, LinkedHashMap, IdentityHashMap</li><li>check if the Map is an instance of one of:
   *  empty map class or unmodifiable map class or singleton map class</li><li>if determinable at
   *  above two steps, return result, otherwise, attempt to add and remove an item, and choose result
   *  based on whether or not such an attempt succeeds</li></ol><p>Maps handled in the above step 1
   *  are not guaranteed to handle above steps 2 and 3.</p>
   *
   * @param map Map instance to check
   * @param defaultAnswer one of:
   *  <ul>
   *    <li><code>CollectionUtils.ASSUME_UNMODIFIABLE</code> - if test is not definitive, return
   *    true</li>
   *    <li><code>CollectionUtils.ASSUME_MODIFIABLE</code> - if test is not definitive, return
   *    false</li>
   *    <li><code>CollectionUtils.RETURN_EXACT_RESULT</code> - if test is not definitive, attempt to
   *    add and remove an item <b>directly to the Map instance</b></li></ul>
   *
   * @return true if Map instance is unmodifiable
   * @see #isUnmodifiableList(List, int)
   * @see #isUnmodifiableSet(Set, int)
   */
  public static boolean isUnmodifiableMap(
    Map map,
    int defaultAnswer
  ) {
    if (map == null) {
      return false;
    }
    Class mapClass = map.getClass();

    if (mapClass == _HASH_MAP_CLASS ||
                mapClass == _TREE_MAP_CLASS ||
                mapClass == _LINKED_HASH_MAP_CLASS ||
                mapClass == _IDENTITY_HASH_MAP_CLASS) {
      return false;
    }

    if (mapClass == Collections.EMPTY_MAP.getClass() ||
      _SINGLETON_MAP_CLASS.isInstance(map) ||
      _UNMODIFIABLE_MAP_CLASS.isInstance(map)) {
      return true;
    }

    switch (defaultAnswer) {
      case ASSUME_UNMODIFIABLE:
        return true;

      case ASSUME_MODIFIABLE:
        return false;

      default:
        // The probe puts and then removes a private sentinel key, so no key owned by the caller is
        // ever overwritten.
        try {
          map.put(_COLLECTION_CONTENT, _COLLECTION_CONTENT);
          map.remove(_COLLECTION_CONTENT);
        } catch (UnsupportedOperationException e) {
          return true;
        }

        return false;
    }
  }

  /**
   *  <p>Determines whether or not the given Set instance is unmodifiable.</p><p>Determination of
   *  whether a Set is unmodifiable or not is done in three steps:</p><ol><li>check the Set class (if
   *  the Set is an instance of one of the following classes, it is assumed modifiable): HashSet,
   *  LinkedHashSet, TreeSet</li><li>check if the Set is an instance of one of: empty set class or
   *  unmodifiable set class or singleton set class</li><li>if determinable at above two steps,
   *  return result, otherwise, attempt to add and remove an item, and choose result based on whether
   *  or not such an attempt succeeds</li></ol><p>Sets handled in the above step 1 are not
   *  guaranteed to handle above steps 2 and 3.</p>
   *
   * @param set Set instance to check
   * @param defaultAnswer one of:
   *  <ul>
   *    <li><code>CollectionUtils.ASSUME_UNMODIFIABLE</code> - if test is not definitive, return
   *    true</li>
   *    <li><code>CollectionUtils.ASSUME_MODIFIABLE</code> - if test is not definitive, return
   *    false</li>
   *    <li><code>CollectionUtils.RETURN_EXACT_RESULT</code> - if test is not definitive, attempt to
   *    add and remove an item <b>directly to the Set instance</b></li></ul>
   *
   * @return true if Set instance is unmodifiable
   * @see #isUnmodifiableList(List, int)
   * @see #isUnmodifiableMap(Map, int)
   */
  public static boolean isUnmodifiableSet(
    Set set,
    int defaultAnswer
  ) {
    if (set == null) {
      return false;
    }
    Class setClass = set.getClass();

    if (setClass == _HASH_SET_CLASS ||
                setClass == _LINKED_HASH_SET_CLASS ||
                setClass == _TREE_SET_CLASS) {
      return false;
    }

    if (setClass == Collections.EMPTY_SET.getClass() ||
      _SINGLETON_SET_CLASS.isInstance(set) ||
      _UNMODIFIABLE_SET_CLASS.isInstance(set)) {
      return true;
    }

    switch (defaultAnswer) {
      case ASSUME_UNMODIFIABLE:
        return true;

      case ASSUME_MODIFIABLE:
        return false;

      default:
        try {
          // If the sentinel can be added but remove fails, the sentinel stays in the set.
          set.add(_COLLECTION_CONTENT);
          set.remove(_COLLECTION_CONTENT);
        } catch (UnsupportedOperationException e) {
          return true;
        }

        return false;
    }
  }

  /**
   *  <p>Wraps the given list into an unmodifiable list. Optimizes the following cases:</p><ul><li>If
   *  the list is null, returns null.</li><li>If the list is a one element list, creates an
   *  unmodifiable singleton list containing the same element. (This is much more memory
   *  efficient.)</li><li>If the list is an empty list, creates an unmodifiable empty list using
   *  <code>Collections.EMPTY_LIST</code>. (This is much more memory efficient.)</li><li>If the list
   *  is already unmodifiable, returns the same list.</li></ul>
   *
   * @param list the list to wrap
   * @return an unmodifiable list
   */
  public static List createUnmodifiableList(
    List list
  ) {
    if (list == null) {
      return null;
    }

    int listSize = list.size();

    // Create an unmodifiable list bound to this object.
    if (listSize > 1) {
      // ASSUME_MODIFIABLE avoids the add/remove probe, so an unknown unmodifiable type is wrapped
      // again rather than changed.
      if (isUnmodifiableList(list, ASSUME_MODIFIABLE)) {
        return list;
      } else {
        return Collections.unmodifiableList(list);
      }
    } else if (listSize == 1) {

      // This is the most common case. It is more memory efficient to cache
      // a singleton list here.
      return Collections.singletonList(list.get(0));
    } else {

      // Again more memory efficient.
      return Collections.EMPTY_LIST;
    }
  }

  /**
   *  <p>Wraps the given set into an unmodifiable set. Optimizes the following cases:</p><ul><li>If
   *  the set is null, returns null.</li><li>If the set is a one element set, creates an unmodifiable
   *  singleton set containing the same element. (This is much more memory efficient.)</li><li>If the
   *  set is an empty set, creates an unmodifiable empty set using
   *  <code>Collections.EMPTY_SET</code>. (This is much more memory efficient.)</li><li>If the set is
   *  already unmodifiable, returns the same set.</li></ul>
   *
   * @param set the set to wrap
   * @return an unmodifiable set
   */
  public static Set createUnmodifiableSet(
    Set set
  ) {
    if (set == null) {
      return null;
    }

    int setSize = set.size();

    // Create an unmodifiable set bound to this object.
    if (setSize > 1) {
      if (isUnmodifiableSet(set, ASSUME_MODIFIABLE)) {
        return set;
      } else {
        return Collections.unmodifiableSet(set);
      }
    } else if (setSize == 1) {

      // This is the most common case. It is more memory efficient to cache
      // a singleton set here.
      return Collections.singleton(set.iterator().next());
    } else {

      // Again more memory efficient.
      return Collections.EMPTY_SET;
    }
  }

  /**
   *  <p>Wraps the given map into an unmodifiable map. Optimizes the following cases:</p><ul><li>If
   *  the map is null, returns null.</li><li>If the map is an empty map, returns
   *  <code>Collections.EMPTY_MAP</code>. (This is much more memory efficient.)</li><li>If the map
   *  is already unmodifiable, returns the same map.</li></ul>
   *
   * @param map the map to wrap
   * @return an unmodifiable map
   */
  public static Map createUnmodifiableMap(
    Map map
  ) {
    if (map == null) {
      return null;
    }

    int mapSize = map.size();

    // Maps have no singleton shortcut, so any non-empty map is wrapped as a live view.
    if (mapSize >= 1) {

      // Create an unmodifiable map bound to this object.
      if (isUnmodifiableMap(map, ASSUME_MODIFIABLE)) {
        return map;
      } else {
        return Collections.unmodifiableMap(map);
      }
    } else {

      // Again more memory efficient.
      return Collections.EMPTY_MAP;
    }
  }

  /**
   *  Interface used to define a predicate used to filter out elements from collections.
   */
  public interface Predicate {
    /**
     * <p>Method to be implemented by the user to accept or reject a data item.</p>
     *
     * @param o the object on which to make a decision
     * @return true if the object is accepted, false otherwise
     */
    public boolean accept(Object o);
  }

  /**
   *  Uses given Collection to add, remove, and filter elements from the baseSet.
   *
   * @param baseSet existing Set instance. If this Set is non-empty, it will be used directly,
   *  and the result return value. If this Set is empty or null, a new Set instance or the
   *  addSet instance may be returned
   * @param addSet Set instance containing nodes to add to the baseSet
   * @param removeSet Set instance containing nodes that are not added to the baseSet; matching
   *  nodes are removed from it
   * @return baseSet updated with the values from addSet that are not in removeSet
   */
  public static Set mergeAddRemoveSets(
    Set baseSet,
    Set addSet,
    Set removeSet
  ) {
    // A null baseSet counts the same as an empty one.
    boolean hasBaseSet = baseSet != null && !baseSet.isEmpty();

    // With nothing to remove, an empty base is replaced by addSet itself, so the caller gets
    // addSet's own instance back rather than a copy.
    if (removeSet == null || removeSet.isEmpty()) {
      if (hasBaseSet) {
        baseSet.addAll(addSet);
      } else {
        baseSet = addSet;
      }

      return baseSet;
    }

    if (!hasBaseSet) {
      // The capacity is 1.5 times the size of addSet. Six items give a capacity of 9.
      baseSet = new HashSet((int)((double)addSet.size() * 1.5));
    }

    for (Iterator addNodes = addSet.iterator(); addNodes.hasNext(); ) {
      final Object currNode = addNodes.next();

      // removeSet is changed here: each matched item is taken out of it, so an item that appears
      // in both sets cancels only once.
      if (!removeSet.remove(currNode)) {
        baseSet.add(currNode);
      }
    }

    return baseSet;
  }

  /**
   *  Computes the delta between the newSet argument and the oldSet argument: items only in newSet
   *  are added to outAddedSet, items only in oldSet are added to outRemovedSet.
   *
   * @param oldSet old Set instance
   * @param newSet new Set instance
   * @param outAddedSet modifiable - result-holding - Set to place added nodes
   * @param outRemovedSet modifiable - result-holding - Set to place removed nodes
   */
  public static void computeAddRemoveSets(
    Set oldSet,
    Set newSet,
    Set outAddedSet,
    Set outRemovedSet
  ) {
    // Adding before removing is required, and the order matters. With old {a,b} and new {b,c}, the
    // added set is {c} and the removed set is {a}.
    outAddedSet.addAll(newSet);
    outAddedSet.removeAll(oldSet);

    outRemovedSet.addAll(oldSet);
    outRemovedSet.removeAll(newSet);
  }

  /**
   *  Converts a Collection to an array, keeping only the elements accepted by the filter.
   *
   * @param coll Collection instance to convert to an array
   * @param a the array, whose runtime component type is used to construct the array to return,
   *  as is used in the {@link Collection#toArray(Object[])} method
   * @param filter Predicate to filter out items from processing; when null,
   *  coll.toArray(a) is returned
   * @return an array containing the elements of coll that were not filtered out
   */
  public static Object[] toArray(
    Collection coll,
    Object[] a,
    Predicate filter
  ) {
    if (filter == null) {
      return coll.toArray(a);
    }

    int origSize = coll.size();
    // The array is sized for the worst case where every element is accepted, then trimmed. Unlike
    // Collection.toArray, the given array is never filled, only used for its component type.
    Object[] ret = createArray(a, origSize);
    int i = 0;

    for (Iterator itor = coll.iterator(); itor.hasNext(); ) {
      Object next = itor.next();

      if (filter.accept(next)) {
        // An accepted element whose type does not fit the component type throws
        // ArrayStoreException.
        ret[i++] = next;
      }
    }

    // When every element is accepted, the full-size array is returned with no copy.
    if (i == origSize) {
      return ret;
    }

    assert i < origSize;

    Object[] smaller = createArray(a, i);

    System.arraycopy(ret, 0, smaller, 0, i);

    return smaller;
  }

  /**
   *  Creates an Object array from the given prototype.
   *
   * @param prototype the array, whose runtime component type is used to construct the array to return
   * @param size size of new array
   * @return array to return
   */
  public static Object[] createArray(
    Object[] prototype,
    int size
  ) {
    // The runtime component type is kept, so a String[] prototype yields a String[].
    Class protoClass = prototype.getClass().getComponentType();

    return (Object[]) Array.newInstance(protoClass, size);
  }

  //-------------------------------------------------------------------------
  // Private
  //-------------------------------------------------------------------------

  // This class is not instantiable.
  private CollectionUtils() {
  }


  private static final Object _COLLECTION_CONTENT;
  private static final Map _SINGLETON_MAP;
  private static final Set _SINGLETON_SET;

  // Runtime classes of the JDK collections, used to recognize them cheaply
  private static final Class _SINGLETON_LIST_CLASS;
  private static final Class _SINGLETON_MAP_CLASS;
  private static final Class _SINGLETON_SET_CLASS;
  private static final Class _UNMODIFIABLE_LIST_CLASS;
  private static final Class _UNMODIFIABLE_MAP_CLASS;
  private static final Class _UNMODIFIABLE_SET_CLASS;

  private static final Class _ARRAY_LIST_CLASS;
  private static final Class _LINKED_LIST_CLASS;

  private static final Class _HASH_MAP_CLASS;
  private static final Class _IDENTITY_HASH_MAP_CLASS;

  private static final Class _LINKED_HASH_MAP_CLASS;
  private static final Class _TREE_MAP_CLASS;

  private static final Class _HASH_SET_CLASS;
  private static final Class _LINKED_HASH_SET_CLASS;
  private static final Class _TREE_SET_CLASS;
  /**
   * These are the allowed values for defaultAnswer; any other value acts like RETURN_EXACT_RESULT.
   */
  public static final int ASSUME_UNMODIFIABLE = 0;
  public static final int ASSUME_MODIFIABLE = 1;
  public static final int RETURN_EXACT_RESULT = 2;

  static {
    // A private Object no caller can hold, so the modifiability probes never clash with real
    // content.
    _COLLECTION_CONTENT = new Object();
    _SINGLETON_MAP = Collections.singletonMap(_COLLECTION_CONTENT,
        _COLLECTION_CONTENT);
    _SINGLETON_SET = Collections.singleton(_COLLECTION_CONTENT);
    _SINGLETON_LIST_CLASS =
        Collections.singletonList(_COLLECTION_CONTENT).getClass();
    _SINGLETON_MAP_CLASS = _SINGLETON_MAP.getClass();
    _SINGLETON_SET_CLASS = _SINGLETON_SET.getClass();
    // The wrapper class is taken from a LinkedList, which does not implement RandomAccess. Lists
    // wrapped around RandomAccess lists get a subclass, and that is why isInstance is used to
    // match it.
    _UNMODIFIABLE_LIST_CLASS =
        Collections.unmodifiableList(new LinkedList()).getClass();
    _UNMODIFIABLE_MAP_CLASS =
        Collections.unmodifiableMap(_SINGLETON_MAP).getClass();
    _UNMODIFIABLE_SET_CLASS =
        Collections.unmodifiableSet(_SINGLETON_SET).getClass();

    _ARRAY_LIST_CLASS = new ArrayList(0).getClass();
    _LINKED_LIST_CLASS = new LinkedList().getClass();

    _HASH_MAP_CLASS = new HashMap(0).getClass();
    _IDENTITY_HASH_MAP_CLASS = new IdentityHashMap(0).getClass();
    _LINKED_HASH_MAP_CLASS = new LinkedHashMap(0).getClass();
    _TREE_MAP_CLASS = new TreeMap().getClass();

    _HASH_SET_CLASS = new HashSet(0).getClass();
    _LINKED_HASH_SET_CLASS = new LinkedHashSet(0).getClass();
    _TREE_SET_CLASS = new TreeSet().getClass();
  }
}
