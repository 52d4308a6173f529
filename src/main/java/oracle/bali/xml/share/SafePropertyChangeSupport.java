package oracle.bali.xml.share;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.share.util.BooleanUtils;
import oracle.bali.share.util.IntegerUtils;

/**
 * <code>SafePropertyChangeSupport</code> is a version of the
 * java.beans.PropertyChangeSupport support class which guards against
 * firing events in response to properties whose value has not
 * actually changed.
 * <p>
 */
public class SafePropertyChangeSupport
{
  /**
   * Creates a new instance of SafePropertyChangeSupport.
   * 
   * @param sourceBean         the source bean.
   * @throws NullPointerException if the <strong>sourceBean</strong> is
   *                           <strong>null</strong>
   */
  public SafePropertyChangeSupport(Object sourceBean)
  {
    super();
    // The manager is created before the null check, so it is in place before any other member is
    // touched.
    initialize();
    // The convenience overloads build events from this bean, and PropertyChangeEvent rejects a
    // null source, so a null is refused here.
    if(sourceBean == null)
    {
      throw new NullPointerException(
        "Source bean can not be null!");
    }
    _sourceBean = sourceBean;
  }


  /**
   * Add this listener to the system for this class.  
   * @param listener           the listener to add
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    _manager.addListener(listener);
  }

  /**
   * Remove this listener from the system for this class.
   * @param listener           the listener to remove
   */
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    _manager.removeListener(listener);
  }

  /**
   * This method returns <code>true</code> if this property change
   * support instance has any registered listeners.  The return value
   * can be used by specific property-managing setters to determine
   * whether they want to generate a property change event if the
   * property value is changed.  The goal is to help avoid the firing
   * a lot of gratuitous property change events that nobody cares
   * about.
   * 
   * @return boolean
   */
  public boolean hasListeners()
  { return(!(_manager.isEmpty())); }

  /**
   * Fires property change events for a collection of event objects.
   * This keeps it so that each event isn't fired to all listeners
   * before the next event is fired - which preserves event ordering
   * better.  Only <code>PropertyChangeEvents</code> in the collection
   * will be fired.
   *
   * @param      changeCollection collection of
   *   <code>PropertyChangeEvent</code> instances
   */
  public void firePropertyChanges(Collection changeCollection)
  {
    // Listeners form the outer loop, so each listener receives the whole batch in collection order
    // before the next listener sees any of it. Elements that are not PropertyChangeEvents are
    // skipped without notice, and an empty collection fires nothing.
    for(Iterator listeners = _manager.iterator(); listeners.hasNext();)
    {
      PropertyChangeListener listener =
        (PropertyChangeListener) listeners.next();

      for(Iterator changes = changeCollection.iterator();
          changes.hasNext();)
      {
        Object nextChange = changes.next();
        
        if(nextChange instanceof PropertyChangeEvent)
        {
          try
          { listener.propertyChange((PropertyChangeEvent) nextChange); }
          catch(RuntimeException re)
          {
            // A RuntimeException from one listener is logged under the source bean's class name,
            // and delivery goes on with the next event. Errors are not caught and end the whole
            // dispatch.
            Logger.getLogger(_sourceBean.getClass().getName()).
              log(Level.WARNING, "Uncaught exception during event dispatching: event=" + nextChange + " listener=" + listener, re);
          }
        }
      }
    }
  }
  
  
  /**
   * Fire the property change event.  Note that if the old value and
   * the new value are both non-<strong>null</strong> and equal as
   * determined by the <code>equals()</code> method of the old value,
   * then the event will not be fired, even if the property is not a
   * primitive type.
   * 
   * @param      event the event
   */
  public void firePropertyChange(PropertyChangeEvent event)
  {
    // inhibit event firing if the property is not null and the old
    // and new values are the same.  We don't do this if the property
    // is null because it probably means that this is an inappropriate
    // use of this call and that this bean isn't prepared for people
    // to set the NULL property of a property change event.
    if(event.getPropertyName() != null)
    {
      // An event is dropped only when the old value is non-null and equals the new one. ("size",
      // 4, 4) from the int overload is dropped. ("x", null, null) and any event with a null
      // property name are still fired.
      Object oldValue = event.getOldValue();
      Object newValue = event.getNewValue();
      
      if(oldValue != null && oldValue.equals(newValue))
      { return; }
    }
    
    // notify each registered listener
    for(Iterator itor = _manager.iterator();
        itor.hasNext();)
    {
      // Unlike the batch method, exceptions are not caught here. A throwing listener stops
      // delivery to the listeners after it, and the exception reaches the caller.
      PropertyChangeListener listener =
        (PropertyChangeListener) itor.next();
      
      // dispatch
      listener.propertyChange(event);
    }
  }

  /**
   * Convenience method for firing a property change event built from
   * the source bean and the given values.
   * 
   * @param    propertyName the name of the property
   * @param    oldValue the old property value
   * @param    newValue the new property value
   */
  public void firePropertyChange(String propertyName,
                                 Object oldValue,
                                 Object newValue)
  { firePropertyChange(new PropertyChangeEvent(_sourceBean, propertyName,
                                               oldValue, newValue)); }

  /**
   * Convenience method for firing a property change event for a
   * boolean property.
   * 
   * @param    propertyName the name of the property
   * @param    oldValue the old property value
   * @param    newValue the new property value
   */
  public void firePropertyChange(String propertyName,
                                 boolean oldValue,
                                 boolean newValue)
  { firePropertyChange(propertyName, BooleanUtils.getBoolean(oldValue),
                       BooleanUtils.getBoolean(newValue)); }
  
  /**
   * Convenience method for firing a property change event for an
   * int property.
   * 
   * @param    propertyName the name of the property
   * @param    oldValue the old property value
   * @param    newValue the new property value
   */
  public void firePropertyChange(String propertyName,
                                 int oldValue,
                                 int newValue)
  { firePropertyChange(propertyName, IntegerUtils.getInteger(oldValue),
                       IntegerUtils.getInteger(newValue)); }


  /**
   * Initialize this instance.
   */
  private void initialize()
  {
    _manager = new SafeListenerManager();
  }



  ////////////////////////////////////////////////////////////////////////////
  //
  // member variables
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * The listener manager.
   */
  private SafeListenerManager _manager;
  
  /**
   * The source bean.
   */
  private final Object _sourceBean;
}
