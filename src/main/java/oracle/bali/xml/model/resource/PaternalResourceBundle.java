package oracle.bali.xml.model.resource;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.bali.share.collection.CompoundEnumeration;
import oracle.bali.xml.share.NoDuplicatesEnumeration;

/**
 * Presents several bundles as one. A lookup asks each bundle in order and the first that has the
 * key wins. Nested PaternalResourceBundles are replaced by their own bundles, so the search never
 * goes through a wrapper.
 */
public final class PaternalResourceBundle extends ResourceBundle {
  /**
   * Creates a <code>PaternalResourceBundle</code> instance for the
   * specified <code>ResourceBundle</code>s.
   *
   * @paramin  bundles
   *      <code>ResourceBundle</code>s from which this bundle will
   *      obtain its resources
   *
   * @see java.util.ListResourceBundle
   * @see java.util.PropertyResourceBundle
   */
  public PaternalResourceBundle(
    final ResourceBundle[] bundles) {
    // The array must be non-empty, but it may hold only nulls. Nulls are dropped, which can leave
    // zero bundles; getKeys then returns null and handleGetObject returns null.
    if ((bundles == null) || (bundles.length == 0)) {
      throw new IllegalArgumentException();
    }

    // Bundles passed in directly are flattened at once. Bundles given by name are loaded only on
    // first use.
    _bundles = _flattenBundles(bundles);
  }

  /**
   * Creates a <code>PaternalResourceBundle</code> instance with the names
   * and locale for its resource bundles.
   *
   * @paramin  bundleNames
   *      the names of the <code>ResourceBundle</code>s from
   *      which this bundle will obtain its resources
   * @paramin  locale
   *      <code>Locale</code> used when getting resource bundles
   *
   * @see ResourceBundle
   * @see java.util.ListResourceBundle
   * @see java.util.PropertyResourceBundle
   */
  public PaternalResourceBundle(
    final String[] bundleNames,
    final Locale   locale) {
    final int numberOfBundles = bundleNames.length;

    if ((bundleNames == null) || (numberOfBundles == 0)) {
      throw new IllegalArgumentException();
    }

    // A null locale means the default locale as it is when this constructor runs, not when the
    // bundles are later loaded.
    Locale localeFinal = locale;

    if (localeFinal == null) {
      localeFinal = Locale.getDefault();
    }

    // The names are copied, so later changes to the caller's array cannot alter which bundles are
    // loaded.
    final String[] tempBundleNames = new String[numberOfBundles];

    System.arraycopy(bundleNames, 0, tempBundleNames, 0, numberOfBundles);

    _bundleNames = tempBundleNames;
    _locale      = localeFinal;
  }

  /**
   * Creates a <code>PaternalResourceBundle</code> instance with the
   * names for its bundles'
   * <code>ResourceBundle</code>s in the default locale.  Named bundles
   * that cannot be found are skipped.
   *
   * @paramin  bundleNames
   *      the names of the <code>ResourceBundle</code>s from
   *      which this bundle will obtain its resources
   *
   * @see ResourceBundle
   * @see java.util.ListResourceBundle
   * @see java.util.PropertyResourceBundle
   */
  public PaternalResourceBundle(
    final String[] bundleNames) {
    this(bundleNames, null);
  }

  /**
   * Returns an <code>Enumeration</code> of the keys.
   *
   * @return  an <code>Enumeration</code> of the keys.  If the same
   *          key occurs in several
   *          <code>ResourceBundle</code>s, then this enumration will
   *          have only one instance of the key.
   */
  public Enumeration getKeys() {
    // The first call loads the named bundles. Later calls reuse them.
    if (_bundles == null) {
      _createBundles();
    }

    final int numBundles = _bundles.length;

    // Key enumerations are chained pairwise in bundle order. For three bundles this gives
    // Compound(Compound(k0, k1), k2).
    if (numBundles > 1) {
      Enumeration currEnumeration = new CompoundEnumeration(
                                              _bundles[0].getKeys(),
                                              _bundles[1].getKeys());

      for (int currIndex = 2; currIndex < numBundles; currIndex++) {
        currEnumeration =
          new CompoundEnumeration(currEnumeration,
                                  _bundles[currIndex].getKeys());
      }

      // A key defined in several bundles is reported only once.
      return new NoDuplicatesEnumeration(currEnumeration);
    }
    else if (numBundles == 1) {
      return _bundles[0].getKeys();
    }
    else {
      // This happens when no named bundle could be found or every given bundle was null.
      return null;
    }
  }

  /**
   * Returns a description of the contets of this bundle.
   *
   * @return a description of the contets of this bundle
   */
  public String toString() {
    if (_bundles == null) {
      _createBundles();
    }

    final StringBuffer buf = new StringBuffer();
    buf.append("Paternal-bundle(");

    for (int i = 0; i < _bundles.length; i++) {
      if (i > 0) {
        buf.append(", ");
      }

      buf.append(_bundles[i]);
    }

    buf.append(")");

    return buf.toString();
  }

  protected Object handleGetObject(
    final String key)
    throws MissingResourceException {
    if (_bundles == null) {
      _createBundles();
    }

    final int numBundles = _bundles.length;

    if (numBundles > 1) {
      // The cache exists only when there are two or more bundles. A single bundle is asked
      // directly, without caching.
      if (_valueCache == null) {
        _createValueCache(numBundles);
      }

      Object result = _valueCache.get(key);

      // Only successful lookups are cached. A key that no bundle has is searched for again on
      // every call.
      if (result == null) {
        int i = 0;

        // ask each bundle in turn; the first one that has the key wins
        while (true) {
          try {
            result = _bundles[i].getObject(key);
            _valueCache.put(key, result);
            break;
          }
          catch (MissingResourceException e) {
            // After the last bundle misses, its exception is rethrown to the caller.
            if (++i == numBundles) {
              throw e;
            }
          }
        }
      }

      return result;
    }
    else if (numBundles == 1) {
      return _bundles[0].getObject(key);
    }
    else {
      return null;
    }
  }

  private ResourceBundle[] _flattenBundles(
    final ResourceBundle[] bundles) {
    final int numberOfBundles   = bundles.length;
    // LinkedHashSet keeps first-seen order, so bundle precedence holds. A bundle reached twice
    // keeps only its first position.
    final LinkedHashSet flattenedBundles  = new LinkedHashSet(2 * numberOfBundles);

    _flattenBundles(bundles, flattenedBundles);

    return (ResourceBundle[]) flattenedBundles.toArray(_EMPTY_ARRAY);
  }

  private void _flattenBundles(
    final ResourceBundle[] bundles,
    final LinkedHashSet    flattenedBundles) {
    final int numberOfBundles = bundles.length;

    for (int i = 0; i < numberOfBundles; i++) {
      final ResourceBundle currBundle = bundles[i];

      if (currBundle != null) {
        // The nested bundle's already flattened list is used, so nesting at any depth ends up as
        // one flat list.
        if (currBundle instanceof PaternalResourceBundle) {
          final PaternalResourceBundle paternalBundle =
                                          (PaternalResourceBundle) currBundle;

          if (paternalBundle._bundles == null) {
            paternalBundle._createBundles();
          }

          _flattenBundles(paternalBundle._bundles, flattenedBundles);
        }
        else {
          flattenedBundles.add(currBundle);
        }
      }
    }
  }

  private void _createBundles() {
    final int numberOfBundles     = _bundleNames.length;
    final ResourceBundle[] bundles            =
                                        new ResourceBundle[numberOfBundles];

    for (int i = 0; i < numberOfBundles; i++) {
      try {
        bundles[i] = getBundle(_bundleNames[i], _locale);
      }
      catch (MissingResourceException e) {
        // A missing named bundle is skipped rather than failing the whole set. Flattening then
        // drops the null.
        bundles[i] = null;
      }
    }

    _bundles = _flattenBundles(bundles);
  }

  private void _createValueCache(
    final int numberOfBundles) {
    if (numberOfBundles < 2) {
      throw new IllegalArgumentException();
    }

    // Initial capacity scales with the number of bundles; for example, 3 bundles give 3 * 101 =
    // 303.
    _valueCache = new HashMap(_AVERAGE_RESOURCE_SIZE * numberOfBundles);
  }

  private static final int _AVERAGE_RESOURCE_SIZE = 101;

  private static final  ResourceBundle[] _EMPTY_ARRAY = new ResourceBundle[0];

  private String[] _bundleNames;
  private Locale   _locale;

  // don't serialize the following fields!
  private transient Enumeration         _keys;
  private transient ResourceBundle[]    _bundles;
  private transient HashMap             _valueCache;
}
