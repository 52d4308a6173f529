// Stand-in for the host editor's insight controller (outside code that can't be had): an editor
// plugin that asks its InsightProvider for data at the caret, shows it in the provider's
// InsightView, follows the text and caret while shown, and hands the chosen item back to the
// ListInsightData to complete the text.
package oracle.javatools.editor.insight;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.CharacterTypedListener;
import oracle.javatools.editor.plugins.EditorPlugin;

/**
 * An insight (code completion or tooltip) of an editor pane. It shows when a trigger character
 * is typed (after a short pause) or when the pane's insight action answering to it runs. While a
 * list is shown, Up, Down, Page Up and Page Down move the selection, Enter or a double click
 * completes with the selected item, Tab completes as far as the items agree, and Escape or
 * leaving the pane closes it.
 */
public abstract class AbstractInsight implements EditorPlugin
{
  /**
   * Creates the insight; it works once installed in a pane.
   */
  protected AbstractInsight()
  {
    _timer.setRepeats(false);
  }

  /**
   * Returns the provider of the insight's data and view; called once, when first needed.
   */
  protected abstract InsightProvider createInsightProvider();

  /**
   * Returns whether typing the character shows the insight; false by default.
   */
  public boolean isInsightTriggerChar(char c)
  {
    return false;
  }

  /**
   * Returns whether the pane's action of that name shows the insight: by default
   * "completion-insight" for list insight and "tooltip-insight" for tooltip insight.
   */
  public boolean isInvokeInsightAction(String actionName)
  {
    return (getInsightType() == 1 && "completion-insight".equals(actionName)) ||
           (getInsightType() == 2 && "tooltip-insight".equals(actionName));
  }

  /**
   * Returns the kind of insight: 1 for a list (the default), 2 for a tooltip.
   */
  public int getInsightType()
  {
    return 1;
  }

  /**
   * Shows the insight at the caret, as asked for by the user.
   */
  public void showInsight()
  {
    showInsight(false);
  }

  /**
   * Shows the insight at the caret, in place of any shown; nothing shows without data.
   * @param wasAutoInvoked true when a typed trigger character asked for it
   */
  public void showInsight(boolean wasAutoInvoked)
  {
    if (_pane == null)
    {
      return;
    }
    _hideInsight();
    InsightProvider provider = _getProvider();
    InsightData data = provider.getInsightData(_pane);
    if (!_hasItems(data))
    {
      return;
    }
    _data = data;
    _view = provider.getInsightView();
    _view.showData(_pane, data, isExactMatchSupported(data), _controller);
    _pane.addKeyListener(_controller);
    _pane.addFocusListener(_controller);
    _pane.addCaretListener(_controller);
    _document = _pane.getDocument();
    _document.addDocumentListener(_controller);
  }

  /**
   * Returns whether only the data's default item may be selected at first, never a guess;
   * false by default.
   */
  protected boolean isExactMatchSupported(InsightData data)
  {
    return false;
  }

  public void install(BasicEditorPane editor)
  {
    _pane = editor;
    editor.addCharacterTypedListener(_controller);
  }

  public void deinstall(BasicEditorPane editor)
  {
    _hideInsight();
    _timer.stop();
    editor.removeCharacterTypedListener(_controller);
    _pane = null;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if ("document".equals(e.getPropertyName()))
    {
      _hideInsight();
    }
  }

  /**
   * Returns the pane the insight is installed in.
   */
  public BasicEditorPane getEditorPane()
  {
    return _pane;
  }

  /**
   * Returns the pane's document.
   */
  public BasicDocument getDocument()
  {
    return (BasicDocument)_pane.getDocument();
  }

  /**
   * Returns the text buffer of the pane's document.
   */
  public TextBuffer getTextBuffer()
  {
    return getDocument().getTextBuffer();
  }

  /**
   * Returns the pane's caret offset.
   */
  public int getCaretPosition()
  {
    return _pane.getCaretPosition();
  }

  // closes the insight, if shown
  private void _hideInsight()
  {
    if (_view != null)
    {
      _view.hide();
      _view = null;
      _data = null;
      _pane.removeKeyListener(_controller);
      _pane.removeFocusListener(_controller);
      _pane.removeCaretListener(_controller);
      _document.removeDocumentListener(_controller);
      _document = null;
    }
  }

  private InsightProvider _getProvider()
  {
    if (_provider == null)
    {
      _provider = createInsightProvider();
    }
    return _provider;
  }

  // data with items, unless it lists matching items and none match
  private static boolean _hasItems(InsightData data)
  {
    if (data == null || data.getData() == null || data.getData().length == 0)
    {
      return false;
    }
    return !(data instanceof ListInsightData) ||
      ((ListInsightData)data).getMatchingData() == null ||
      ((ListInsightData)data).getMatchingDataCount() > 0;
  }

  // completes the text with the item; shows the insight again if the data asks for it
  private void _complete(Object item)
  {
    ListInsightData data = (ListInsightData)_data;
    _hideInsight();
    if (data.complete(item))
    {
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            showInsight(false);
          }
        });
    }
  }

  // asks the provider for the data again, once the current change is over
  private void _update()
  {
    if (_view == null)
    {
      return;
    }
    InsightData data = _getProvider().updateInsightData(_pane, _data);
    if (!_hasItems(data))
    {
      _hideInsight();
      return;
    }
    _data = data;
    _view.showData(_pane, data, isExactMatchSupported(data), _controller);
  }

  // the listeners of the shown insight, and of typed trigger characters
  private final class Controller extends KeyAdapter
    implements CharacterTypedListener, CaretListener, DocumentListener, FocusListener,
               ActionListener, Runnable
  {
    public void characterTyped(BasicEditorPane pane, int offset, char ch)
    {
      if (isInsightTriggerChar(ch))
      {
        _triggerOffset = offset;
        _timer.restart();
      }
    }

    public void keyPressed(KeyEvent e)
    {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
        e.consume();
        _hideInsight();
        return;
      }
      if (!(_data instanceof ListInsightData))
      {
        return;
      }
      switch (e.getKeyCode())
      {
        case KeyEvent.VK_UP:
          _view.moveSelection(-1);
          break;
        case KeyEvent.VK_DOWN:
          _view.moveSelection(1);
          break;
        case KeyEvent.VK_PAGE_UP:
          _view.moveSelection(-_PAGE);
          break;
        case KeyEvent.VK_PAGE_DOWN:
          _view.moveSelection(_PAGE);
          break;
        case KeyEvent.VK_TAB:
          ((ListInsightData)_data).partialComplete();
          break;
        case KeyEvent.VK_ENTER:
          Object selected = _view.getSelectedItem();
          if (selected == null)
          {
            _hideInsight();
            return;
          }
          e.consume();
          _complete(selected);
          return;
        default:
          return;
      }
      e.consume();
    }

    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == _timer)
      {
        if (_pane != null && _pane.isShowing() &&
            _pane.getCaretPosition() == _triggerOffset + 1)
        {
          showInsight(true);
        }
      }
      else if (_view != null && _view.getSelectedItem() != null)
      {
        _complete(_view.getSelectedItem());
      }
    }

    public void caretUpdate(CaretEvent e)
    {
      _scheduleUpdate();
    }

    public void insertUpdate(DocumentEvent e)
    {
      _scheduleUpdate();
    }

    public void removeUpdate(DocumentEvent e)
    {
      _scheduleUpdate();
    }

    public void changedUpdate(DocumentEvent e)
    {
    }

    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
      _hideInsight();
    }

    public void run()
    {
      _updatePending = false;
      _update();
    }

    private void _scheduleUpdate()
    {
      if (!_updatePending)
      {
        _updatePending = true;
        SwingUtilities.invokeLater(this);
      }
    }

    private int _triggerOffset;
    private boolean _updatePending;
  }

  private static final int _DELAY = 300;
  private static final int _PAGE = 8;

  private final Controller _controller = new Controller();
  private final Timer _timer = new Timer(_DELAY, _controller);
  private BasicEditorPane _pane;
  private InsightProvider _provider;
  private InsightData _data;
  private InsightView _view;
  private Document _document;
}
