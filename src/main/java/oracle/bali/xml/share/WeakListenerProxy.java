package oracle.bali.xml.share;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Creates listeners that hold the real listener weakly, so that registering with a long-lived
 * source does not keep the listener alive. Once the real listener has been collected, the next
 * event removes the proxy from its source.
 */
public final class WeakListenerProxy
{
  /**
   * Returns a proxy implementing the listener interface that forwards to the listener while it
   * is alive, and then calls the source's remove method with the proxy.
   */
  public static Object create(
    Class listenerInterface,
    Object listener,
    Object source,
    String removeMethodName)
  {
    return Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                                  new Class[] { listenerInterface },
                                  new Handler(listenerInterface, listener, source,
                                              removeMethodName));
  }

  private static final class Handler implements InvocationHandler
  {
    Handler(Class listenerInterface, Object listener, Object source, String removeMethodName)
    {
      _listenerInterface = listenerInterface;
      // Only the listener is held weakly; the source keeps the proxy, and the proxy keeps this
      // handler.
      _listener = new WeakReference(listener);
      _source = source;
      _removeMethodName = removeMethodName;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      // Object methods are answered here and never reach the listener, so equals and hashCode stay
      // tied to the proxy's identity even after the listener is gone.
      if (method.getDeclaringClass() == Object.class)
      {
        String name = method.getName();
        if ("equals".equals(name))
          return Boolean.valueOf(proxy == args[0]);
        if ("hashCode".equals(name))
          return Integer.valueOf(System.identityHashCode(proxy));
        return "WeakListenerProxy[" + _listener.get() + "]";
      }

      Object listener = _listener.get();
      if (listener == null)
      {
        // The event that finds the listener collected is dropped, and null is returned; with a
        // primitive return type, Proxy cannot unbox that null.
        _remove(proxy);
        return null;
      }

      try
      {
        return method.invoke(listener, args);
      }
      catch (InvocationTargetException e)
      {
        // Rethrows the listener's own exception instead of the reflection wrapper.
        throw e.getTargetException();
      }
    }

    private void _remove(Object proxy) throws Exception
    {
      // The source needs a public method of this name taking exactly the listener interface;
      // otherwise getMethod throws out of the event call.
      Method remove = _source.getClass().getMethod(_removeMethodName,
                                                   new Class[] { _listenerInterface });
      remove.invoke(_source, new Object[] { proxy });
    }

    private final Class _listenerInterface;
    private final WeakReference _listener;
    private final Object _source;
    private final String _removeMethodName;
  }

  private WeakListenerProxy()
  {
  }
}
