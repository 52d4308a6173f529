package oracle.bali.xml.gui.swing.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JMenuItem;

import oracle.bali.xml.model.XmlContext;

/**
 * Swing helpers of the framework's menus.
 */
public final class UIUtils
{
  /**
   * Creates the menu item of an action. An action whose
   * XmlContext.ACTION_HIDE_WHEN_DISABLED_PROPERTY is TRUE gives an item that is shown only
   * while the action is enabled.
   */
  public static JMenuItem createMenuItem(final Action action)
  {
    final JMenuItem item = new JMenuItem(action);
    // Only Boolean.TRUE turns this on. A missing value or FALSE gives a plain item.
    if (Boolean.TRUE.equals(action.getValue(XmlContext.ACTION_HIDE_WHEN_DISABLED_PROPERTY)))
    {
      // Visibility is set now, then follows each "enabled" change. The action holds the listener,
      // and the listener holds the item, so the item lives as long as the action does.
      item.setVisible(action.isEnabled());
      action.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent e)
        {
          if ("enabled".equals(e.getPropertyName()))
            item.setVisible(action.isEnabled());
        }
      });
    }
    return item;
  }

  private UIUtils()
  {
  }
}
