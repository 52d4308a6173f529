package oracle.bali.xml.util;

import java.beans.PropertyChangeEvent;

import oracle.bali.xml.model.XmlContext;

/**
 *  <p>This class has a reference to the <a
 *  href="oracle.bali.xml.model.XmlContext.html"><code>XmlContext</code></a> whose property changed.
 *  This is instrumental for the clients that need to process the property change per <a
 *  href="oracle.bali.xml.model.StructuredContext.html"><code>StructuredContext</code></a> , or acquire a
 *  lock on the appropriate model since only the context instance of <a
 *  href="oracle.bali.xml.model.StructuredContext.html"><code>StructuredContext</code></a> can
 *  provide that lock.</p>
 *
 */
public class ContextualPropertyChangeEvent
  extends PropertyChangeEvent {
  /**
   *  Creates the event for the given context.
   *
   * @param source the bean that fired the property change
   * @param propertyName the programmatic name of the property that was changed
   * @param oldValue the old value of the property
   * @param newValue the new value of the property
   * @param context context that property applies to
   * @throws IllegalArgumentException if the given context is null
   */
  public ContextualPropertyChangeEvent(
    Object source,
    String propertyName,
    Object oldValue,
    Object newValue,
    XmlContext context
  ) {
    super(source, propertyName, oldValue, newValue);

    // The check runs after super() because Java requires the superclass constructor to come first.
    // A null source still makes PropertyChangeEvent throw before this point.
    if (context == null) {
      throw new IllegalArgumentException("XmlContext is null!");
    }

    _context = context;
  }

  /**
   *  Gets the context that property applies to.
   *
   * @return context that property applies to
   */
  public XmlContext getContext() {
    return _context;
  }

  private XmlContext _context;
}
