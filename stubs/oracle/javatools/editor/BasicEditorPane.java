// Stand-in for the host editor's text pane (outside code that can't be had): a JEditorPane over
// a BasicDocument that hosts editor plugins, typed-character listeners, context menus, grouped
// undo and the insight invoke actions, and hands the colouring to BasicEditorKit.
package oracle.javatools.editor;

import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import oracle.javatools.editor.insight.AbstractInsight;
import oracle.javatools.editor.plugins.EditorPlugin;

/**
 * A plain text editor pane over a BasicDocument. Ctrl+Space runs the "completion-insight"
 * action and Ctrl+Shift+Space the "tooltip-insight" action of the installed insights.
 */
public class BasicEditorPane extends JEditorPane
{
  /**
   * Creates a pane with a new empty document and a monospaced font.
   */
  public BasicEditorPane()
  {
    setEditorKit(new BasicEditorKit());
    setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    _bindInsightAction(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK),
                       _COMPLETION_INSIGHT);
    _bindInsightAction(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
                                              InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                       _TOOLTIP_INSIGHT);
  }

  /**
   * Installs the plugin, unless it is installed, and tells it of the pane's property changes.
   */
  public void installPlugin(EditorPlugin plugin)
  {
    if (!_plugins.contains(plugin))
    {
      _plugins.add(plugin);
      plugin.install(this);
      addPropertyChangeListener(plugin);
    }
  }

  /**
   * Removes an installed plugin; does nothing for a plugin that is not installed.
   */
  public void deinstallPlugin(EditorPlugin plugin)
  {
    if (_plugins.remove(plugin))
    {
      removePropertyChangeListener(plugin);
      plugin.deinstall(this);
    }
  }

  /**
   * Lets the manager show and hide the context menu on the pane's popup-trigger mouse events.
   */
  public void addPopupManager(final PopupManager manager)
  {
    addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
        {
          if (e.isPopupTrigger())
          {
            manager.showPopup(BasicEditorPane.this, e);
          }
          else
          {
            manager.hidePopup(BasicEditorPane.this);
          }
        }

        public void mouseReleased(MouseEvent e)
        {
          if (e.isPopupTrigger())
          {
            manager.showPopup(BasicEditorPane.this, e);
          }
        }
      });
  }

  /**
   * Stores a named object on the pane.
   */
  public void putProperty(String key, Object value)
  {
    putClientProperty(key, value);
  }

  /**
   * Returns the object stored under the name, or null.
   */
  public Object getProperty(String key)
  {
    return getClientProperty(key);
  }

  /**
   * Adds a listener told of each character typed into the pane.
   */
  public void addCharacterTypedListener(CharacterTypedListener listener)
  {
    _typedListeners.add(listener);
  }

  /**
   * Removes a typed-character listener.
   */
  public void removeCharacterTypedListener(CharacterTypedListener listener)
  {
    _typedListeners.remove(listener);
  }

  /**
   * Starts a group of document changes that undo as one; each call is paired with endEdit.
   */
  public void beginEdit(EditDescriptor descriptor)
  {
    ((BasicDocument)getDocument()).beginEdit(descriptor);
  }

  /**
   * Ends the group started by beginEdit.
   */
  public void endEdit()
  {
    ((BasicDocument)getDocument()).endEdit();
  }

  /**
   * Returns the invoker of the pane's actions by name.
   */
  public ActionInvoker getActionInvoker()
  {
    if (_actionInvoker == null)
    {
      _actionInvoker = new ActionInvoker(this);
    }
    return _actionInvoker;
  }

  /**
   * Returns the manager of the short messages shown at the caret.
   */
  public FeedbackManager getFeedbackManager()
  {
    if (_feedbackManager == null)
    {
      _feedbackManager = new FeedbackManager();
    }
    return _feedbackManager;
  }

  /**
   * Moves the caret to the offset and scrolls its line to the middle of the view.
   */
  public void setCaretPositionCenter(int offset)
  {
    setCaretPosition(offset);
    _centerCaret();
  }

  /**
   * Moves the caret to the offset, extending the selection, and scrolls its line to the middle
   * of the view.
   */
  public void moveCaretPositionCenter(int offset)
  {
    moveCaretPosition(offset);
    _centerCaret();
  }

  /**
   * Lines don't wrap: the pane is as wide as its longest line, or as the view when wider.
   */
  public boolean getScrollableTracksViewportWidth()
  {
    Container parent = SwingUtilities.getUnwrappedParent(this);
    return (parent instanceof JViewport) &&
      parent.getWidth() > getUI().getPreferredSize(this).width;
  }

  /**
   * The pane is as tall as its text, or as the view when taller.
   */
  public boolean getScrollableTracksViewportHeight()
  {
    Container parent = SwingUtilities.getUnwrappedParent(this);
    return (parent instanceof JViewport) &&
      parent.getHeight() > getUI().getPreferredSize(this).height;
  }

  /**
   * After a typed character was inserted, tells the typed-character listeners.
   */
  protected void processKeyEvent(KeyEvent e)
  {
    int changeId = _getChangeId();
    super.processKeyEvent(e);

    char ch = e.getKeyChar();
    int modifiers = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK |
                    InputEvent.META_DOWN_MASK;
    if (e.getID() != KeyEvent.KEY_TYPED || ch < 0x20 || ch == 0x7F ||
        (e.getModifiersEx() & modifiers) != 0 || _getChangeId() == changeId)
    {
      return;
    }
    int offset = getCaretPosition() - 1;
    if (offset >= 0)
    {
      Object[] listeners = _typedListeners.toArray();
      for (int i = 0; i < listeners.length; i++)
      {
        ((CharacterTypedListener)listeners[i]).characterTyped(this, offset, ch);
      }
    }
  }

  private int _getChangeId()
  {
    Object document = getDocument();
    return (document instanceof BasicDocument) ?
      ((BasicDocument)document).getTextBuffer().getChangeId() : 0;
  }

  private void _centerCaret()
  {
    Container parent = SwingUtilities.getUnwrappedParent(this);
    if (!(parent instanceof JViewport))
    {
      return;
    }
    try
    {
      Rectangle2D caret = modelToView2D(getCaretPosition());
      if (caret != null)
      {
        int height = parent.getHeight();
        int y = (int)(caret.getY() - (height - caret.getHeight()) / 2);
        scrollRectToVisible(new Rectangle((int)caret.getX(), Math.max(0, y), 1, height));
      }
    }
    catch (BadLocationException e)
    {
      // the caret is always inside the text
    }
  }

  // binds the key to an action that shows the insights answering to the action name
  private void _bindInsightAction(KeyStroke key, final String name)
  {
    getInputMap().put(key, name);
    getActionMap().put(name, new AbstractAction(name)
      {
        public void actionPerformed(ActionEvent e)
        {
          Object[] plugins = _plugins.toArray();
          for (int i = 0; i < plugins.length; i++)
          {
            if (plugins[i] instanceof AbstractInsight &&
                ((AbstractInsight)plugins[i]).isInvokeInsightAction(name))
            {
              ((AbstractInsight)plugins[i]).showInsight(false);
            }
          }
        }
      });
  }

  private static final String _COMPLETION_INSIGHT = "completion-insight";
  private static final String _TOOLTIP_INSIGHT = "tooltip-insight";

  private final List _plugins = new ArrayList();
  private final List _typedListeners = new ArrayList();
  private ActionInvoker _actionInvoker;
  private FeedbackManager _feedbackManager;
}
