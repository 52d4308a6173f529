// Stand-in for the host editor's feedback messages (outside code that can't be had): one short
// message in a tooltip popup under the caret, from Swing's PopupFactory.
package oracle.javatools.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Shows one short message at a time under the caret of a text component (or under the
 * component); the message goes when the caret moves, when it is hidden, or after its delay.
 */
public class FeedbackManager
{
  /**
   * Shows the message until it is hidden or the caret moves.
   */
  public void showFeedback(Component c, String message)
  {
    showFeedback(c, message, 0);
  }

  /**
   * Shows the message; it hides itself after hideDelay milliseconds when that is positive.
   */
  public void showFeedback(final Component c, String message, int hideDelay)
  {
    hideFeedback(c);
    if (c == null || message == null || !c.isShowing())
    {
      return;
    }

    Point p = new Point(0, c.getHeight());
    if (c instanceof JTextComponent)
    {
      _text = (JTextComponent)c;
      try
      {
        Rectangle2D caret = _text.modelToView2D(_text.getCaretPosition());
        if (caret != null)
        {
          p = new Point((int)caret.getX(), (int)caret.getMaxY());
        }
      }
      catch (BadLocationException e)
      {
        // the caret is always inside the text
      }
      _text.addCaretListener(_hider);
    }
    SwingUtilities.convertPointToScreen(p, c);

    JToolTip tip = new JToolTip();
    tip.setTipText(message);
    _popup = PopupFactory.getSharedInstance().getPopup(c, tip, p.x, p.y);
    _popup.show();
    if (hideDelay > 0)
    {
      _timer = new Timer(hideDelay, new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            hideFeedback(c);
          }
        });
      _timer.setRepeats(false);
      _timer.start();
    }
  }

  /**
   * Hides the message, if one is shown.
   */
  public void hideFeedback(Component c)
  {
    if (_timer != null)
    {
      _timer.stop();
      _timer = null;
    }
    if (_popup != null)
    {
      _popup.hide();
      _popup = null;
    }
    if (_text != null)
    {
      _text.removeCaretListener(_hider);
      _text = null;
    }
  }

  private final CaretListener _hider = new CaretListener()
    {
      public void caretUpdate(CaretEvent e)
      {
        hideFeedback(_text);
      }
    };

  private Popup _popup;
  private Timer _timer;
  private JTextComponent _text;
}
