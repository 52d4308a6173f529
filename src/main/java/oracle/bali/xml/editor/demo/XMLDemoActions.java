/*
 * Builds and holds the Swing actions behind the XML editor demo's file, edit, search, schema and
 * proxy commands, each registered in a map under a string key and looked up by callers through
 * findAction. The file actions share the save flow: trySave asks about unsaved changes, then save
 * and saveFile pick a target file and confirm overwrites before handing the write to editorDemo.
 * Undo and redo go through one UndoManager subclass that follows the editor pane's current
 * document and re-enables the two actions after every edit. Search settings live in static fields,
 * so Find and Find Again share them between invocations. The schema dialogs read grammars from,
 * and add them to, the shared grammar provider of DemoXmlContext.
 */
package oracle.bali.xml.editor.demo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.gui.demo.DemoXmlContext;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.ActionInvoker;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.plugins.FindHighlightPlugin;

/**
 * A factory for <code>Action</code> objects used by the editor demo.
 */
public final class XMLDemoActions
{
  /**
   * Each of these strings is both the key in actionMap and the Action.NAME passed to the matching
   * action's constructor.
   */
  public static final String newActionName = "new-document";
  public static final String openActionName = "open-document";
  public static final String saveActionName = "save-document";
  public static final String saveAsActionName = "saveas-document";
  public static final String undoActionName = "undo-edit";
  public static final String redoActionName = "redo-edit";
  public static final String exitActionName = "exit-program";

  public static final String findActionName = "find";
  public static final String findAgainActionName = "find-again";

  // Schema action name
  public static final String manageSchemaActionName = "manage-schemas";

  // Proxy action
  public static final String proxyActionName = "proxy";

  /**
   * Source of the editor pane, main frame, resource strings and saved-file state that every action
   * reads.
   */
  private XMLEditorDemo editorDemo;
  /**
   * Maps action key strings to Action objects; filled in the constructor and by any later
   * addAction call.
   */
  private HashMap actionMap;

  // Undo/redo management
  private UndoSupport _undoSupport;

  /**
   * Actions are registered first and UndoSupport is attached last, so the undo and redo actions
   * are already in actionMap by the time the first edit event makes updateUndoRedo look them up.
   */
  public XMLDemoActions(XMLEditorDemo editorDemo)
  {
    this.editorDemo = editorDemo;

    actionMap = new HashMap();

    // Register actions that this application uses.
    Action action;

    // New file
    action = new NewAction();
    addAction(newActionName, action);

    // Open file
    action = new OpenAction();
    addAction(openActionName, action);

    // Save file
    action = new SaveAction();
    addAction(saveActionName, action);

    // Save file as
    action = new SaveAsAction();
    addAction(saveAsActionName, action);

    // Undo
    action = new UndoAction();
    addAction(undoActionName, action);

    // Redo
    action = new RedoAction();
    addAction(redoActionName, action);

    // Exit program
    action = new ExitAction();
    addAction(exitActionName, action);

    // Cut
    action = new InvokerAction("cut-to-clipboard");
    // For the clipboard and select-all entries the key, the action name and the name forwarded to
    // the editor's ActionInvoker are the same string.
    addAction("cut-to-clipboard", action);

    // Copy
    action = new InvokerAction("copy-to-clipboard");
    addAction("copy-to-clipboard", action);

    // Paste
    action = new InvokerAction("paste-from-clipboard");
    addAction("paste-from-clipboard", action);

    // Select All
    action = new InvokerAction("select-all");
    addAction("select-all", action);

    // Find
    action = new FindAction(findActionName, FindAction.FIND);
    // Both search actions are the same class; the findType flag alone decides whether a dialog is
    // shown.
    addAction(findActionName, action);

    // Find Again
    action = new FindAction(findAgainActionName, FindAction.FIND_AGAIN);
    addAction(findAgainActionName, action);

    // Manage Schemas actions.
    action = new ManageSchemaAction();
    addAction(manageSchemaActionName, action);

    // Proxy Server Action
    action = new ProxyAction();
    addAction(proxyActionName, action);

    // Add undo/redo support
    _undoSupport = new UndoSupport();
    // UndoSupport listens on the pane for "document" property changes and on the current document
    // for edits, so it can move its edit listener when the pane gets a new document.
    editorDemo.getEditorPane().addPropertyChangeListener(_undoSupport);
    editorDemo.getEditorPane().getDocument().addUndoableEditListener(_undoSupport);
  }

  /**
   * Returns null for a key that was never registered; there is no default action.
   */
  public Action findAction(String actionKey)
  {
    return (Action) actionMap.get(actionKey);
  }

  // Add an action to the hashmap.
  public void addAction(String actionKey, Action action)
  {
    // HashMap.put replaces any action already stored under the same key.
    actionMap.put(actionKey, action);
  }

  /**
   * Called from the "Save" action and when pending changes are saved.
   */
  void save()
  {
    // isSaved separates a document that already has a file, which is written straight to
    // getLastFile, from one that needs a file chosen first.
    if (! editorDemo.isSaved())
    {
      // Have user select a file.
      JFileChooser fileChooser = _createFileChooser();
      // If the user cancels the chooser nothing is written and no state changes.
      int result = fileChooser.showSaveDialog(getMainFrame());
      if (result == JFileChooser.APPROVE_OPTION)
      {
        saveFile(fileChooser.getSelectedFile(), false);
      }
    }
    else
    {
      editorDemo.saveFile(editorDemo.getLastFile());
    }
  }

  /**
   * Saves the current contents of the editor to the given file
   * after giving the user a chance to overwrite an existing file.
   */
  void saveFile(File file, boolean saveAs)
  {
    // save starts true, so a file that does not exist yet is written without any prompt.
    boolean save = true;

    // See if the selected file exists.
    if (file.exists())
    {
      String unformatedText = editorDemo.getResourceString("FILE_EXISTS");
      String name = null;

      try
      {
        // Prefers the canonical path for the message and falls back to the bare file name if
        // resolving the path fails.
        name = file.getCanonicalPath();
      }
      catch(IOException ioe)
      {
        name = file.getName();
      }

      Object[] args = new Object[]{name};
      // The FILE_EXISTS resource is used as a MessageFormat pattern whose argument 0 is the file
      // name.
      MessageFormat format = new MessageFormat(unformatedText);
      String message = format.format(args);
      String titleKey = (saveAs ? "SAVEAS_ITEM" : "SAVE_ITEM");
      String title = editorDemo.getResourceString(titleKey);
      // Only an explicit No cancels the write; closing the confirm dialog returns CLOSED_OPTION,
      // which is not NO_OPTION, so the file is still written.
      if (JOptionPane.showConfirmDialog(getMainFrame(), message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
      {
        save = false;
      }
    }

    if (save)
    {
      editorDemo.saveFile(file);
    }
    else
    {
      // After the user declines, the chosen file is still recorded as the last file, though its
      // contents are not written.
      editorDemo.setLastFile(file);
    }
  }

  /**
   * Returns false only when the user picks Cancel in the save-changes prompt; callers such as New,
   * Open and Exit stop in that case and go on otherwise.
   */
  boolean trySave()
  {
    boolean ok = true;
    BasicDocument document = (BasicDocument) editorDemo.getEditorPane().getDocument();
    TextBuffer textBuffer = document.getTextBuffer();

    // With no unmodified-buffer prompt at all, an unchanged document returns true immediately.
    if (textBuffer.isModified())
    {
      // A document never saved to a file is shown under the name untitled.xml in the prompt.
      File file = (editorDemo.isSaved()) ? editorDemo.getLastFile() : null;

      String unformatedText = editorDemo.getResourceString("SAVE_CHANGES");
      String name = null;

      try
      {
        name = (file == null ? "untitled.xml" : file.getCanonicalPath());
      }
      catch(IOException ioe)
      {
        // getCanonicalPath runs only when file is non-null, so an IOException here always comes
        // with a non-null file.
        name = file.getName();
      }
      Object[] args = new Object[]{name};
      MessageFormat format = new MessageFormat(unformatedText);
      String message = format.format(args);
      int ret = JOptionPane.showConfirmDialog(getMainFrame(), message, null, JOptionPane.YES_NO_CANCEL_OPTION);

      // Yes calls save, and trySave still returns true even if the user then cancels the file
      // chooser inside save; No and a closed dialog also return true without saving.
      switch (ret)
      {
      case JOptionPane.YES_OPTION:
        save();
        break;
      case JOptionPane.CANCEL_OPTION:
        ok = false;
        break;
      }
    }

    return ok;
  }

  /**
   * Both actions start out enabled, as AbstractAction does by default, and only take their real
   * state once this runs after the first edit or undo/redo.
   */
  void updateUndoRedo()
  {
    // Check if undo or redo is possible *and* update the actions
    Action undoAction = findAction(undoActionName);
    undoAction.setEnabled(_undoSupport.canUndo());
    Action redoAction = findAction(redoActionName);
    redoAction.setEnabled(_undoSupport.canRedo());
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Inner Classes
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * To create a new document.
   */
  public class NewAction extends AbstractAction
  {
    public NewAction()
    {
      super(newActionName);
    }

    public void actionPerformed(ActionEvent e)
    {
      // The new document is opened only after unsaved changes are resolved and the user did not
      // cancel.
      if (trySave())
      {
        File newFile = new File("untitled.xml");
        // A document is opened as a File named untitled.xml with the flag false, while OpenAction
        // passes true for a file chosen by the user.
        editorDemo.openFile(newFile, false);
      }
    }
  }

  /**
   * To open an existing document.
   */
  public class OpenAction extends AbstractAction
  {
    public OpenAction()
    {
      super(openActionName);
    }

    public void actionPerformed(ActionEvent e)
    {
      if (trySave())
      {
        // The chooser is built fresh each time, so it starts at the last file and the first XML
        // extension filter.
        JFileChooser fileChooser = _createFileChooser();
        int result = fileChooser.showOpenDialog(getMainFrame());
        if (result == JFileChooser.APPROVE_OPTION)
        {
          // Open the selected file.
          File file = fileChooser.getSelectedFile();
          editorDemo.openFile(file, true);
        }
      }
    }
  }

  /**
   * To save an existing document.
   */
  public class SaveAction  extends AbstractAction
    implements PropertyChangeListener, DocumentListener
  {
      // Enabled only if document has been modified

    public SaveAction()
    {
      // Registers on the pane and its current document so the enabled state tracks the buffer's
      // modified flag; until the first document event the action keeps AbstractAction's default
      // enabled state.
      super(saveActionName);

      editorDemo.getEditorPane().addPropertyChangeListener(this);
      editorDemo.getEditorPane().getDocument().addDocumentListener(this);
    }

    public void actionPerformed(ActionEvent e)
    {
      save();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // DocumentListener Implementation
    //
    //////////////////////////////////////////////////////////////////////////

    public void insertUpdate(DocumentEvent e)
    {
      update();
    }

    public void removeUpdate(DocumentEvent e)
    {
      update();
    }

    public void changedUpdate(DocumentEvent e)
    {
      update();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // PropertyChangeListener Implementation
    //
    //////////////////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent e)
    {
      // When the pane swaps documents, the listener moves from the old document to the new one so
      // later edits still call update.
      String name = e.getPropertyName();

      // React to document changes
      if ("document".equals(name))
      {
        Document old = (Document) e.getOldValue();

        if (old != null)
        {
          old.removeDocumentListener(this);
        }

        Document newD = (Document) e.getNewValue();

        if (newD != null)
        {
          newD.addDocumentListener(this);
        }
      }
    }

    /**
     * Reads the modified flag of the current BasicDocument's TextBuffer; the pane's document must
     * be a BasicDocument or the cast fails.
     */
    public void update()
    {
      BasicDocument document = (BasicDocument) editorDemo.getEditorPane().getDocument();
      TextBuffer textBuffer = document.getTextBuffer();

      setEnabled(textBuffer.isModified());
    }
  }

  /**
   * To save a document as another file.
   */
  public class SaveAsAction extends AbstractAction
  {
    public SaveAsAction()
    {
      super(saveAsActionName);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Have user select a file.
      JFileChooser fileChooser = _createFileChooser();
      // Unlike save, this always asks for a file, and saveFile is told it is a Save As so the
      // overwrite prompt uses the SAVEAS_ITEM title.
      int result = fileChooser.showSaveDialog(getMainFrame());
      if (result == JFileChooser.APPROVE_OPTION)
      {
        // Save contents of editor pane into selected file.
        saveFile(fileChooser.getSelectedFile(), true);
      }
    }
  }

  /**
   * To exit the application.
   */
  public class ExitAction extends AbstractAction
  {
    public ExitAction()
    {
      super(exitActionName);
    }

    public void actionPerformed(ActionEvent e)
    {
      // The JVM exits only after unsaved changes are resolved; Cancel in the prompt keeps the
      // application running.
      if (trySave())
      {
        System.exit(0);
      }
    }
  }

  /**
   * To undo an action.
   */
  public class UndoAction extends AbstractAction
  {
    public UndoAction()
    {
      super(undoActionName);
    }

    public void actionPerformed(ActionEvent e)
    {
      // An undo with nothing to undo throws CannotUndoException, which is swallowed so the action
      // states are still refreshed below.
      try
      {
        _undoSupport.undo();
      }
      catch (CannotUndoException cue)
      {}

      // Refreshing after undo disables Undo once the history is exhausted and enables Redo for the
      // edit just undone.
      updateUndoRedo();
    }
  }

  /**
   * To re-do an undone action.
   */
  public class RedoAction extends AbstractAction
  {
    public RedoAction()
    {
      super(redoActionName);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Mirrors UndoAction: a failed redo is ignored and both action states are recomputed
      // afterwards.
      try
      {
        _undoSupport.redo();
      }
      catch (CannotRedoException cue)
      {}

      updateUndoRedo();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Edit Actions
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Delegates the named action to the editor pane's action invoker.
   */
  public class InvokerAction extends AbstractAction
  {
    /**
     * The key becomes Action.NAME, which actionPerformed reads back to name the editor action to
     * run.
     */
    public InvokerAction(String actionKey)
    {
      super(actionKey);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Looks up the pane at call time rather than at construction, so it always targets
      // editorDemo's current editor pane.
      ActionInvoker invoker = getEditorPane().getActionInvoker();
      invoker.invokeAction((String) getValue(Action.NAME));
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Search/Replace Actions
  //
  //////////////////////////////////////////////////////////////////////////////

  /* package */ static String  searchText     = "";
  // The following "from start", "highlight all" and "wrap" (etc) are
  // saved across searches so we don't annoy the user by having to
  // set them again every time he searches for something.
  /* package */ static boolean fromStart      = false;
  /* package */ static boolean matchCase      = false;
  /* package */ static boolean wholeWordOnly  = false;
  /* package */ static boolean searchForward  = true;
  /* package */ static boolean highlightAll   = true;
  /* package */ static boolean wrapAround     = true;

  /**
   * Runs a text search through the editor's find-highlight plugin, using the static search fields
   * so settings persist between Find and Find Again.
   */
  public class FindAction extends TextAction
  {
    /**
     * FIND shows the criteria dialog first; FIND_AGAIN reuses the stored text and flags and always
     * starts from the caret.
     */
    public static final int FIND       = 1;
    public static final int FIND_AGAIN = 2;
    /**
     * One of FIND or FIND_AGAIN; any other value makes actionPerformed throw
     * IllegalStateException.
     */
    private int findType;

    public FindAction(String actionName, int findType)
    {
      super(actionName);
      this.findType = findType;
    }

    public void actionPerformed(ActionEvent e)
    {
      // TextAction.getTextComponent returns the event's source text component or the focused one;
      // it must be a BasicEditorPane for the cast.
      BasicEditorPane target = (BasicEditorPane)getTextComponent(e);
      if (target == null)
      {
        return;
      }

      boolean localFromStart;

      // For FIND, cancelling the dialog aborts the action; otherwise the just-chosen fromStart
      // flag applies to this search only.
      switch (findType)
      {
        case FIND:
          if (! displayDialog(target))
          {
            return; // User chose Cancel, don't do anything more.
          }
          localFromStart = fromStart;
          break;
        case FIND_AGAIN:
          // Find Again never restarts at the top of the document, even when the last Find had
          // fromStart set.
          localFromStart = false;
          break;
        default:
          throw new IllegalStateException("Invalid find type: " + findType);
        }

        // Perform the search if we've got a valid search string.
        if ((searchText != null) && (searchText.length() != 0))
        {
            // Set up for the search.
            int offset;
            // Searching from the start uses offset 0; otherwise the search begins at the caret.
            if (localFromStart)
            {
              offset = 0;
            }
            else
            {
                // Start from the caret position.
                offset = target.getCaretPosition();
                // If we've got a selection start the search just past
                // the beginning of the selection.
                if (target.getSelectionStart() != target.getSelectionEnd())
                {
                  // Starting one past the selection start skips the current match: with "abc"
                  // selected at 10 to 13 the search begins at 11, so the next hit is a later
                  // occurrence.
                  offset = target.getSelectionStart() + 1;
                }
            }

            // Get find plugin from editor
            FindHighlightPlugin findPlugin = (FindHighlightPlugin) target.getProperty("finder");

            // This is where the search happens.
            int offsetFound = findPlugin.findText(
                searchText, offset,
                searchForward, matchCase,
                wrapAround, wholeWordOnly,
                highlightAll);

            // findText returns -1 when nothing matches, which shows the FIND_DIALOG_NOT_FOUND
            // message and leaves the caret where it was.
            if (offsetFound == -1)  // Text not found.
            {
                JFrame  mainFrame   = editorDemo.getMainFrame();
                String  errorString = editorDemo.getResourceString("FIND_DIALOG_NOT_FOUND");
                JOptionPane.showMessageDialog(mainFrame, errorString);
            }
            else  // Text found, select it.
            {
                // Setting the caret at the match and moving it past the match selects the found
                // text, e.g. a hit at 40 for "abc" selects 40 to 43.
                target.setCaretPositionCenter(offsetFound);
                target.moveCaretPositionCenter(
                    offsetFound + searchText.length());

                // Focus goes back to the editor so typing or Find Again acts on the new selection.
                target.requestFocus();
            }
        }
        else  // Search text is missing or empty.
        {
            // searchText starts as an empty string, so Find Again before any Find, or Find with an
            // empty field, only beeps.
            target.getToolkit().beep(); // User error.
        }
    }

    /**
     * Shows a standard dialog asking for various criteria for a new
     * search.  Returns false if the user cancels out of the dialog.
     */
    private boolean displayDialog(BasicEditorPane editor)
    {
        /*
         * If the user selected some text then we assume that we should
         * initialize the find dialog with that text.  If the user didn't
         * select any text then we assume that they want to do another
         * search with the same text and so we initialize the find
         * dialog with the last text.
         */
        String  initialText = "";
        // A non-empty selection seeds the find field with the selected text; with no selection the
        // last search text is reused.
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        if (start != end)
        {
            try
            {
                // A BadLocationException while reading the selection falls back to an empty
                // initial text.
                initialText = editor.getDocument().getText(start, end - start);
            }
            catch (BadLocationException e)
            {
                initialText = "";
            }
        }
        else
        {
            initialText = searchText;
        }

        // Selecting all of the initial text means typing replaces it rather than appending to it.
        JTextField findField = new JTextField(initialText, 15);
        findField.selectAll();

        String findLabelText       = editorDemo.getResourceString("FIND_DIALOG_LABEL");
        String matchCaseText       = editorDemo.getResourceString("FIND_DIALOG_MATCH_CASE");
        String wholeWordText       = editorDemo.getResourceString("FIND_DIALOG_WORD");
        String beginDocText        = editorDemo.getResourceString("FIND_DIALOG_BEGIN_DOC");
        String searchForwardText   = editorDemo.getResourceString("FIND_DIALOG_SEARCH_FORWARD");
        String highlightText       = editorDemo.getResourceString("FIND_DIALOG_HIGHLIGHT");
        String wrapText            = editorDemo.getResourceString("FIND_DIALOG_WRAP");

        JLabel findFieldLabel = new JLabel(findLabelText);

        // Each checkbox starts from its stored static value, so the dialog shows the options from
        // the previous search.
        JCheckBox caseBox     = new JCheckBox(matchCaseText, matchCase);
        JCheckBox wordBox     = new JCheckBox(wholeWordText, wholeWordOnly);
        JCheckBox startBox    = new JCheckBox(beginDocText, fromStart);
        JCheckBox forwardBox  = new JCheckBox(searchForwardText, searchForward);
        JCheckBox highlightBox = new JCheckBox(highlightText, highlightAll);
        JCheckBox wrapAroundBox = new JCheckBox(wrapText, wrapAround);

        JPanel jp1 = new JPanel();
        jp1.add(findFieldLabel);
        jp1.add(findField);

        Box     box = new Box(BoxLayout.Y_AXIS);
        box.add(caseBox);
        box.add(startBox);
        box.add(forwardBox);
        box.add(highlightBox);
        box.add(wrapAroundBox);
        box.add(wordBox);

        JPanel jp2  = new JPanel(new BorderLayout());
        jp2.add(jp1, BorderLayout.CENTER);
        jp2.add(box, BorderLayout.SOUTH);

        String  dialogTitle = editorDemo.getResourceString("FIND_DIALOG_TITLE");
        // A modal dialog built from the panel with standard OK/Cancel buttons; the returned index
        // says which button closed it.
        int     button = JOptionPane.showOptionDialog(
            editorDemo.getMainFrame(),
            jp2,
            dialogTitle,
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null, null, null);

        boolean result = false;

        // The static search fields change only on OK, so cancelling leaves the previous settings
        // for Find Again.
        switch (button)
        {
            case JOptionPane.OK_OPTION:
              searchText      = findField.getText();
              fromStart       = startBox.isSelected();
              matchCase       = caseBox.isSelected();
              wholeWordOnly   = wordBox.isSelected();
              searchForward   = forwardBox.isSelected();
              highlightAll    = highlightBox.isSelected();
              wrapAround      = wrapAroundBox.isSelected();

              result          = true;
              break;

            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
              break;
        }

        return result;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Schema Actions
  //
  //////////////////////////////////////////////////////////////////////////////

  public class ManageSchemaAction  extends AbstractAction
  {
    /**
     * Shows the registered schema grammars in a read-only table and lets the user add more from a
     * file or a URL.
     */
    public ManageSchemaAction()
    {
      super(manageSchemaActionName);
    }

    /**
     * Remembers the last schema file picked via Browse and preselects it when the file field is
     * empty; it lasts as long as this action instance.
     */
    private File _lastSchemaFile;

    /**
     * Builds the table from the shared grammar provider, wires the Add button to the add dialog,
     * then shows everything in a modal dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
      final String title         = editorDemo.getResourceString("MANAGE_SCHEMA_TITLE");
      final String labelString   = editorDemo.getResourceString("MANAGE_SCHEMA_LABEL");
      final String addLabel      = editorDemo.getResourceString("MANAGE_SCHEMA_ADD");

      // Create dialog label
      final JPanel panel      = new JPanel(new BorderLayout(3, 3));
      final JLabel label      = new JLabel(labelString);
      label.setDisplayedMnemonic(editorDemo.getResourceMnemonic("MANAGE_SCHEMA_LABEL_MNEMONIC"));
      panel.add(BorderLayout.NORTH, label);

      // Create table model
      SchemaGrammarProvider grammarProvider = DemoXmlContext.getSharedGrammarProvider();
      // Copies the provider's grammars into a list so rows can be filled by index.
      List grammars = new ArrayList(grammarProvider.getGrammars());
      int rowCount = grammars.size();
      // Every cell is read-only; rows hold the target namespace in column 0 and the location in
      // column 1.
      DefaultTableModel model = new DefaultTableModel(rowCount, 2)
      {
        public boolean isCellEditable(int row, int column)
        {
          return false;
        }
      };
      for (int i=0; i < rowCount; i++)
      {
        Grammar g = (Grammar) grammars.get(i);
        model.setValueAt(g.getTargetNamespace(), i, 0);
        model.setValueAt(g.getLocation(), i, 1);
      }

      // Create table
      final JTable table = new JTable(model);
      // Height grows with the grammar count at 20 pixels a row plus five spare rows: 3 grammars
      // give a 400 by 160 viewport.
      Dimension prefSize = new Dimension(400, (rowCount + 5) * 20);
      table.setPreferredScrollableViewportSize(prefSize);
      table.getTableHeader().setReorderingAllowed(false);
      String namespace = editorDemo.getResourceString("MANAGE_SCHEMA_NAMESPACE_HEADER");
      String location = editorDemo.getResourceString("MANAGE_SCHEMA_LOCATION_HEADER");
      table.getColumnModel().getColumn(0).setHeaderValue(namespace);
      table.getColumnModel().getColumn(1).setHeaderValue(location);
      // Whole rows are selectable, never single columns.
      table.getColumnModel().setColumnSelectionAllowed(false);
      table.setRowSelectionAllowed(true);
      final JScrollPane scrollPane = new JScrollPane(table);
      label.setLabelFor(table);
      JPanel p = new JPanel(new BorderLayout(3, 3));
      p.add(BorderLayout.CENTER, scrollPane);

      // Create buttons
      JButton addButton = new JButton(addLabel);
      addButton.setMnemonic(editorDemo.getResourceMnemonic("MANAGE_SCHEMA_ADD_MNEMONIC"));
      JPanel center = new JPanel(new BorderLayout(3, 3));
      center.add(BorderLayout.NORTH, addButton);
      JPanel bottom = new JPanel(new BorderLayout(3, 3));
      center.add(BorderLayout.CENTER, bottom);
      p.add(BorderLayout.EAST, center);
      panel.add(BorderLayout.CENTER, p);

      // Create option dialog
      final JOptionPane pane = new JOptionPane(
        panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
        null, null, null);

      // Attach action listeners to buttons
      addButton.addActionListener(new ActionListener()
      {
        // Grammars returned by the add dialog have already been registered with the shared
        // provider; this only appends matching rows to the visible table.
        public void actionPerformed(ActionEvent e)
        {
          // Show dialog to add a new schema
          Set newSchemas = _showAddDialog(pane);

          // Add schemas to table
          Iterator iter = newSchemas.iterator();
          while (iter.hasNext())
          {
            Grammar s = (Grammar) iter.next();
            Object[] data = new Object[]{ s.getTargetNamespace(), s.getLocation() };
            model.addRow(data);
          }
        }
      });

      // Show option dialog
      int button = _showOptionDialog(pane, editorDemo.getMainFrame(), title);
      // Every button outcome is handled the same way; additions took effect as soon as they were
      // made in the add dialog.
      switch (button)
      {
      default:
        break;
      }
    }

    /**
     * Returns the grammars that the shared provider produced from one new schema, or an empty set
     * when the user cancels or the source cannot be loaded.
     */
    private Set _showAddDialog(Component parentComponent)
    {
      final String title         = editorDemo.getResourceString("ADD_SCHEMA_TITLE");
      final String labelString   = editorDemo.getResourceString("ADD_SCHEMA_LABEL");
      final String fileString    = editorDemo.getResourceString("ADD_SCHEMA_FILE_LABEL");
      final String urlString     = editorDemo.getResourceString("ADD_SCHEMA_URL_LABEL");
      final String browseString  = editorDemo.getResourceString("ADD_SCHEMA_BROWSE");

          // browse button needs access to the root component.
      final Component fileChooserParent = parentComponent;

      // Create dialog label
      JPanel panel      = new JPanel(new BorderLayout(3, 3));
      panel.add(BorderLayout.NORTH, new JLabel(labelString));

      // Create file chooser
      final JRadioButton fileBox = new JRadioButton(fileString);
      fileBox.setMnemonic(editorDemo.getResourceMnemonic("ADD_SCHEMA_FILE_MNEMONIC"));
      fileBox.setSelected(true);
      // DisableTextField gives a disabled field the control background so it looks inactive.
      final JTextField fileField = new DisableTextField();
      fileField.setColumns(30);
      JButton browseButton = new JButton(browseString);
      browseButton.setMnemonic(editorDemo.getResourceMnemonic("ADD_SCHEMA_BROWSE_MNEMONIC"));
      browseButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // An empty field falls back to the last chosen schema file as the chooser's starting
          // selection.
          String fileText = fileField.getText();
          boolean emptyString = (fileText == null || "".equals(fileText));
          File f = (emptyString ? _lastSchemaFile : new File(fileText));
          JFileChooser fileChooser = new JFileChooser();
          String unformatedText = editorDemo.getResourceString("EXT_DESCRIPTION");
          MessageFormat format = new MessageFormat(unformatedText);
          String ext = ".xsd";
          Object[] args = new Object[]{ext};
          String desc = format.format(args);
          // An .xsd filter is added so schema files can be shown on their own; its description
          // comes from EXT_DESCRIPTION with the extension as argument 0.
          ExtFilter filter = new ExtFilter(ext, desc);
          fileChooser.addChoosableFileFilter(filter);
          fileChooser.setSelectedFile(f);
          int result = fileChooser.showOpenDialog(fileChooserParent);
          if (result == JFileChooser.APPROVE_OPTION)
          {
            f = fileChooser.getSelectedFile();
            // The chosen file is remembered before its path is shown so the next Browse starts
            // from it.
            _lastSchemaFile = f;
            String text = null;
            if (f != null)
            {
              try
              {
                text = f.getCanonicalPath();
              }
              catch (IOException ioe)
              {
                // If the canonical path cannot be resolved the text is set to null, which leaves
                // the field empty.
                text = null;
              }
            }
            fileField.setText(text);
          }
        }
      });
      JPanel filePanel = new JPanel(new BorderLayout(3, 3));
      filePanel.add(BorderLayout.WEST, fileBox);
      filePanel.add(BorderLayout.CENTER, fileField);
      filePanel.add(BorderLayout.EAST, browseButton);

      panel.add(BorderLayout.CENTER, filePanel);

      // Create url field
      final JRadioButton urlBox = new JRadioButton(urlString);
      urlBox.setMnemonic(editorDemo.getResourceMnemonic("ADD_SCHEMA_URL_MNEMONIC"));
      urlBox.setSelected(false);
      final JTextField urlField = new DisableTextField();
      urlField.setColumns(29);
      // The file source is selected first, so the URL field starts disabled.
      urlField.setEnabled(false);
      JPanel urlPanel = new JPanel(new BorderLayout(3, 3));
      urlPanel.add(BorderLayout.WEST, urlBox);
      urlPanel.add(BorderLayout.CENTER, urlField);
      panel.add(BorderLayout.SOUTH, urlPanel);

      // Group the radio buttons
      ButtonGroup group = new ButtonGroup();
      // The button group keeps exactly one of file or URL selected.
      group.add(fileBox);
      group.add(urlBox);
      ChangeListener listener = new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            // Both radio buttons share this listener, which enables only the input that matches
            // the selected source.
            boolean file = fileBox.isSelected();
            urlField.setEnabled(!file);
            fileField.setEnabled(file);
            browseButton.setEnabled(file);
          }
        };
      fileBox.addChangeListener(listener);
      urlBox.addChangeListener(listener);

      // Show option dialog
      int button = JOptionPane.showOptionDialog(
        parentComponent, panel, title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
        null, null, null);
      // Any path that does not reach a successful addSchema returns this empty set, which the
      // caller only iterates.
      Set schemas = Collections.EMPTY_SET;
      switch (button)
      {
      case JOptionPane.OK_OPTION:
        URL url = null;
        // The radio selection decides which field is read; the other field's text is ignored.
        if (fileBox.isSelected())
        {
          if (fileField.getText() != null)
          {
            File f = new File(fileField.getText());
            try
            {
              // A file path is turned into a URL with File.toURL; a MalformedURLException is
              // printed to standard error and leaves url null.
              url = f.toURL();
            }
            catch (MalformedURLException murle)
            {
              System.err.println(murle);
            }
          }
        }
        else
        {
          if (urlField.getText() != null)
          {
            try
            {
              url = new URL(urlField.getText());
            }
            catch (MalformedURLException murle)
            {
              System.err.println(murle);
            }
          }
        }
        // With a null url, no schema is added and the empty set is returned.
        if (url != null)
        {
          try
          {
            SchemaGrammarProvider gp = DemoXmlContext.getSharedGrammarProvider();
            // The grammars are added to the shared provider here, so they are registered even
            // before the caller updates its table.
            schemas = gp.addSchema(url);
          }
          catch (GrammarException se)
          {
            // ADD_SCHEMA_ERROR is formatted with the URL as argument 0 and the exception text as
            // argument 1.
            String unformatedText = editorDemo.getResourceString("ADD_SCHEMA_ERROR");
            Object[] args = new Object[]{url.toString(), se.toString()};
            MessageFormat format = new MessageFormat(unformatedText);
            String message = format.format(args);
            JOptionPane.showMessageDialog(
              parentComponent, message, null, JOptionPane.ERROR_MESSAGE);
          }
        }
        break;
      case JOptionPane.CANCEL_OPTION:
      case JOptionPane.CLOSED_OPTION:
      default:
        break;
      }

      return schemas;
    }

    /**
     * Turns the pane's selected value into a JOptionPane option code the way showOptionDialog
     * does, for a pane built by hand.
     */
    private int _showOptionDialog(JOptionPane pane, Component parentComponent, String title)
    {
      JDialog dialog = pane.createDialog(parentComponent, title);
      // show blocks until the modal dialog closes, so getValue below sees the user's choice.
      dialog.show();
      // A null or non-Integer value, such as from closing the window, is reported as
      // CLOSED_OPTION.
      Object selectedValue = pane.getValue();
      if (selectedValue == null)
      {
        return JOptionPane.CLOSED_OPTION;
      }
      else if (selectedValue instanceof Integer)
      {
        return ((Integer) selectedValue).intValue();
      }
      return JOptionPane.CLOSED_OPTION;
    }

    /**
     * Identical objects match at once; otherwise namespaces, and locations when checkLocation is
     * true, are compared with ==, that is by reference.
     */
    private boolean _equals(Grammar s1, Grammar s2, boolean checkLocation)
    {
      // Same grammar?
      if (s1 == s2)
        return true;

      // Check namespace
      boolean namespaceEqual = (s1.getTargetNamespace() == s2.getTargetNamespace());
      if (checkLocation)
        return (namespaceEqual && (s1.getLocation() == s2.getLocation()));

      return namespaceEqual;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Proxy Actions
  //
  //////////////////////////////////////////////////////////////////////////////

  public class ProxyAction  extends AbstractAction
  {
    public ProxyAction()
    {
      super(proxyActionName);
    }

    /**
     * Lets the user view and set the JVM-wide HTTP proxy host and port system properties that
     * java.net uses for later HTTP connections.
     */
    public void actionPerformed(ActionEvent e)
    {
      String title           = editorDemo.getResourceString("PROXY_SERVER_TITLE");
      String proxyString     = editorDemo.getResourceString("PROXY_SERVER_LABEL");
      String portString      = editorDemo.getResourceString("PROXY_SERVER_PORT_LABEL");
      char   proxyMnemonic   = editorDemo.getResourceMnemonic("PROXY_SERVER_LABEL_MNEMONIC");
      char   portMnemonic    = editorDemo.getResourceMnemonic("PROXY_SERVER_PORT_MNEMONIC");

      // Unset properties come back as null and the text fields then start empty.
      String proxy   = System.getProperty("http.proxyHost");
      String port    = System.getProperty("http.proxyPort");

      // The panel will display two columns: each contains a label & text field
      JPanel panel      = new JPanel(new BorderLayout(3, 3));
      JLabel proxyLabel = new JLabel(proxyString);
      proxyLabel.setDisplayedMnemonic(proxyMnemonic);

      // The host field sits in the center of the panel and the port field to its east, each with
      // its label above it.
      JTextField proxyField = new JTextField(proxy, 30);

      proxyLabel.setLabelFor(proxyField);
      JPanel proxyPanel = new JPanel(new BorderLayout(3, 3));
      proxyPanel.add(BorderLayout.NORTH, proxyLabel);
      proxyPanel.add(BorderLayout.CENTER, proxyField);

      // Second column
      JLabel portLabel = new JLabel(portString);
      portLabel.setDisplayedMnemonic(portMnemonic);

      JTextField portField = new JTextField(port, 5);

      portLabel.setLabelFor(portField);
      JPanel portPanel = new JPanel(new BorderLayout(3, 3));
      portPanel.add(BorderLayout.NORTH, portLabel);
      portPanel.add(BorderLayout.CENTER, portField);

      // Add them both
      panel.add(BorderLayout.CENTER, proxyPanel);
      panel.add(BorderLayout.EAST, portPanel);

      int button = JOptionPane.showOptionDialog(
        editorDemo.getMainFrame(), panel, title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
        null, null, null);

      switch (button)
      {
      case JOptionPane.OK_OPTION:
        proxy = proxyField.getText();
        port  = portField.getText();

        // Both properties are overwritten on OK with the raw field text, including empty strings;
        // no check is made that the port is numeric.
        System.setProperty("http.proxyHost", proxy);
        System.setProperty("http.proxyPort", port);
        break;
      case JOptionPane.CANCEL_OPTION:
      case JOptionPane.CLOSED_OPTION:
      default:
        break;
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Private Classes
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * File filter for the file choosers.
   */
  private class ExtFilter extends FileFilter
  {
    /**
     * Stored with a leading dot, so matching is against the extension including its dot.
     */
    private String _ext;
    private String _desc;

    public ExtFilter(String ext, String desc)
    {
      // A dot is added only when ext has none: "xsd" becomes ".xsd", while ".xsd" stays as given.
      _ext  = ext.indexOf(".") == -1 ? "." + ext : ext;
      _desc = desc;
    }

    public boolean accept(File f)
    {
      if (f.isDirectory())
      {
        return true;
      }

      String name = f.getName();

      // Directories are always shown so the user can navigate; a file matches if the extension
      // occurs anywhere in its name, so "a.xsd.bak" is accepted too.
      return (name == null ? false : name.indexOf(_ext) != -1);
    }

    public String getDescription()
    {
      return _desc;
    }
  }

  /**
   * Manages the undo/redo events that will be handled.
   */
  private class UndoSupport extends UndoManager
    implements PropertyChangeListener
  {
    /**
     * Records the edit through UndoManager first, then refreshes the undo and redo actions so they
     * reflect the new history.
     */
    public void undoableEditHappened(UndoableEditEvent e)
    {
      super.undoableEditHappened(e);
      updateUndoRedo();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // PropertyChangeListener Implementation
    //
    //////////////////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent e)
    {
      String name = e.getPropertyName();

      // React to document changes (we listen on the editor and the document)
      if ("document".equals(name))
      {
        // A new document invalidates the old history, so all edits are dropped before the listener
        // is moved.
        discardAllEdits();

        Document old = (Document) e.getOldValue();

        if (old != null)
        {
          old.removeUndoableEditListener(this);
        }

        Document newD = (Document) e.getNewValue();

        if (newD != null)
        {
          newD.addUndoableEditListener(this);
        }
      }
    }
  }

  /**
   * A text field whose background switches with its enabled state.
   */
  private class DisableTextField extends JTextField
  {
    public void setEnabled(boolean enabled)
    {
      super.setEnabled(enabled);
      // Enabled fields use the look-and-feel's TextField.background and disabled ones its control
      // color.
      setBackground(enabled ? UIManager.getColor("TextField.background") : UIManager.getColor("control"));
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Helpers
  //
  //////////////////////////////////////////////////////////////////////////////

  protected BasicEditorPane getEditorPane()
  {
    // Goes through editorDemo on each call, so callers always get its current pane.
    return editorDemo.getEditorPane();
  }

  protected JFrame getMainFrame()
  {
    return editorDemo.getMainFrame();
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // Private
  //
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Create the file chooser.
   */
  private JFileChooser _createFileChooser()
  {
    // Builds a chooser with one filter per extension the XML language module supports,
    // preselecting the first extension filter and the last used file.
    JFileChooser fileChooser = new JFileChooser();

    // Set up accepted file extensions.
    XMLLanguageModule module = new XMLLanguageModule();
    // A new XMLLanguageModule is created on each call just to read its supported file types.
    String[] exts = module.getSupportedFileTypes();

    String unformatedText = editorDemo.getResourceString("EXT_DESCRIPTION");
    MessageFormat format = new MessageFormat(unformatedText);
    for (int i=0; i < exts.length; i++)
    {
      String ext = exts[i];
      // Extensions are prefixed with a dot here, so ExtFilter keeps them unchanged: "xml" becomes
      // ".xml".
      ext = "." + ext;
      Object[] args = new Object[]{ext};
      String desc = format.format(args);
      ExtFilter filter = new ExtFilter(ext, desc);
      fileChooser.addChoosableFileFilter(filter);
    }
    FileFilter[] filters = fileChooser.getChoosableFileFilters();
    // Index 0 holds the chooser's default accept-all filter, so index 1 is the first extension
    // filter; this needs at least one supported type.
    fileChooser.setFileFilter(filters[1]);
    // Preselects the last file so the dialog opens in that file's directory.
    fileChooser.setSelectedFile(editorDemo.getLastFile());

    return fileChooser;
  }
}
