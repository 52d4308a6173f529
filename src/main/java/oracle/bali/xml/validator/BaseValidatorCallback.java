package oracle.bali.xml.validator;

import java.util.Map;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * <p>
 * Base <code>ValidatorCallback</code> implementation that provides
 * common implementation details as a convenient
 * reusable base class.
 * 
 */
public abstract class BaseValidatorCallback extends CachingValidatorCallback
{
	private XmlContext _context;


	/**
	 * <p>
	 * Default implementation returns the result of {@link #getCache}.
	 * 
	 */
	public Map getCacheForThread()
	{
		// Per-thread callers share the same per-document Map here, so entries are visible across
		// threads.
		return getCache();
	}


	/**   
	 * Get a scratch Map for the current document of the attached context.
	 * Returns null if no context is attached or the model has no document.
	 * 
	 * @return A Map for arbitrary use
	 */
	public Map getCache()
	{
		Map cache = null;
		// Null until __ensureContextIsAttached has been called, so a callback with no context
		// always yields a null cache.
		XmlContext context  = getContext();
		if (context != null)
		{
			XmlModel model  = context.getModel();
			// The read lock is held only while the document is fetched and its cache looked up,
			// and the finally block releases it even if the lookup throws.
			model.acquireReadLock();
			try
			{
				// Null when the model has no document; the method then returns null instead of
				// creating a cache.
				Document   doc  = context.getModel().getDocument();
				if (doc != null)
				  cache = getCache(doc);
			}
			finally
			{
				model.releaseReadLock();
			}
		}
		return cache;
	}


	/**
	 * Emit a warning on behalf of the specified <code>ErrorHandler</code>.  This 
	 * is a convenience method that constructs a {@code ValidationException}
	 * and emits it. A <code>SAXException</code> thrown by the handler is ignored.
	 * 
	 * @param eh the <code>ErrorHandler</code> to report the warning to
	 * @param errorCode an arbitrary integer error code to be passed to the <code>ErrorHandler</code>
	 * @param message the warning message
	 * @param invalidNode the invalid node
	 */
	protected final void warning(ErrorHandler eh, int errorCode, String message, Node invalidNode)
	{
		// The handler may throw to stop processing, but that request is dropped; validation
		// continues after every warning.
		try
		{
			eh.warning(new ValidationException(errorCode, message, invalidNode));
		}
		catch (SAXException saxe)
		{}
	}


	/**
	 * Emit an error on behalf of the specified <code>ErrorHandler</code>.  This 
	 * is a convenience method that constructs a <code>ValidationException</code>
	 * and emits it. A <code>SAXException</code> thrown by the handler is ignored.
	 * 
	 * @param eh the <code>ErrorHandler</code> to report the error to
	 * @param errorCode an arbitrary integer error code to be passed to the <code>ErrorHandler</code>
	 * @param message the error message
	 * @param invalidNode the invalid node
	 */
	protected final void error(ErrorHandler eh, int errorCode, String message, Node invalidNode)
	{
		// A SAXException from the handler is dropped, so an error never aborts the calling
		// validation step.
		try
		{
			eh.error(new ValidationException(errorCode, message, invalidNode));
		}
		catch (SAXException saxe)
		{}
	}


	/**
	 * <p>
	 * Returns the context associated with this validator callback.
	 * 
	 * @see #__ensureContextIsAttached
	 */
	protected XmlContext getContext()
	{
		return _context;
	}


	/**
	 * <p>
	 * Framework use only. Do not invoke.
	 */
	public void __ensureContextIsAttached(XmlContext context)
	{
		// only set the context if it's not already set.
		if (_context == null)
			_context = context;
	}
}
