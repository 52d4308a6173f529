package oracle.bali.xml.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;

/**
 * A ValidatorCallback with a scratch Map per document, which lasts for one validation pass.
 */
public abstract class CachingValidatorCallback implements ValidatorCallback
{
  /**
   * Returns the scratch Map of the document, made empty at each validation pass.
   */
  protected Map getCache(Document document)
  {
    synchronized (_caches)
    {
      Object[] entry = (Object[])_caches.get(document);
      // An earlier pass's map is replaced rather than cleared, so a map handed out before keeps
      // its old contents.
      if ((entry == null) || ((Integer)entry[0]).intValue() != _sGeneration)
      {
        entry = new Object[] { Integer.valueOf(_sGeneration), new HashMap() };
        _caches.put(document, entry);
      }
      return (Map)entry[1];
    }
  }

  /**
   * Starts a validation pass: the maps of the earlier passes are dropped.
   */
  static synchronized void __newValidationPass()
  {
    // The generation is static, so one new pass drops the maps of every instance; volatile lets
    // getCache read it without the class lock.
    _sGeneration++;
  }

  /**
   * Weak keys let the maps of discarded documents go with them.
   */
  private final Map _caches = new WeakHashMap();

  private static volatile int _sGeneration;
}
