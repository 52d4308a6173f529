package oracle.bali.xml.translation;

import java.lang.ref.WeakReference;

import oracle.bali.xml.model.XmlContext;

/**
 * A TranslationsProvider that knows the context it serves. The framework attaches the context
 * before it asks the provider anything.
 */
public abstract class BaseTranslationsProvider implements TranslationsProvider
{
  /**
   * Attaches the context to the provider, unless it is already attached. For the framework's
   * use only.
   */
  public void __ensureContextAttached(XmlContext context)
  {
    // Compared by identity: the same context keeps its reference, and once the held context is
    // collected it reads as null, so any context given replaces it.
    if (getContext() != context)
    {
      // held weakly: a provider is metadata and may outlive the context
      _context = new WeakReference(context);
    }
  }

  /**
   * Returns the attached context, or null.
   */
  protected final XmlContext getContext()
  {
    // Null before any attach and also after the attached context has been collected.
    return (_context != null) ? (XmlContext)_context.get() : null;
  }

  private WeakReference _context;
}
