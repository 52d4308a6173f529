package oracle.bali.xml.share;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import oracle.bali.share.util.IntegerUtils;

/**
  * An AbstractAction implementation with actionCommand, name, mnemonic, and 
  * accelerator parameters.
  */
public class BaseAction extends AbstractAction
{
  public BaseAction(String displayString,
                    int mnemonic,
                    KeyStroke acceleratorKey,
                    String command,
                    ActionListener listener)
  {
    super(displayString);                  
    // The mnemonic is boxed because Action values must be objects.
    putValue(MNEMONIC_KEY, IntegerUtils.getInteger(mnemonic));
    putValue(ACCELERATOR_KEY, acceleratorKey);
    putValue(ACTION_COMMAND_KEY, command);
    _delegate = listener;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // Disabled actions ignore events even when invoked directly.
    if (!isEnabled())
      return;
      
    ActionEvent newEvent;
    // An event with an empty command is re-created with this action's command so the delegate can
    // tell actions apart. A null command in the incoming event is treated as empty.
    if (e.getActionCommand() == null || e.getActionCommand().equals(""))
    {
      newEvent = new ActionEvent(
        e.getSource(), e.getID(), 
        (String) getValue(ACTION_COMMAND_KEY));
    }
    else
    {
      newEvent = e;
    }
    if (_delegate != null)
    {
      _delegate.actionPerformed(newEvent);
    }
  }
  
  private final ActionListener _delegate;
}
