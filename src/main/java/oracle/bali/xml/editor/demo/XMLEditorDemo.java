package oracle.bali.xml.editor.demo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.Document;

import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.dom.buffer.ParserConfiguration;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.XMLCompletionInsightProvider;
import oracle.bali.xml.editor.insight.tooltip.XMLTooltipInsightProvider;
import oracle.bali.xml.editor.plugins.AutomaticEndTagProvider;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.gui.demo.DemoXmlContext;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.PopupManager;
import oracle.javatools.editor.ToolTipProvider;
import oracle.javatools.editor.gutter.LineGutterPlugin;
import oracle.javatools.editor.plugins.BraceMatchingPlugin;
import oracle.javatools.editor.plugins.EditorPlugin;
import oracle.javatools.editor.plugins.FindHighlightPlugin;
import oracle.javatools.editor.plugins.StatusBarPlugin;

/**
 * XMLEditorDemo
 * <p>
 * A simple text-editor demo application, based on the BASIC editor, that enables you to view and/or edit
 * simple XML text files.
 * <p>
 * In order to add XMLEditor components to other applications, you only need to refer to the code in this
 * package:
 * <p><code>
 *    oracle.javatools.editor             // based on BASIC editor
 *    oracle.bali.xml.editor.plugins      // handles automatic closing of XML end tag
 * </code><p>
 */

public final class XMLEditorDemo implements ToolTipProvider, PopupManager {

   // Editor settings.
   public static final Color CARET_COLOR          = Color.black;
   public static final Color SELECTION_TEXT_COLOR = Color.white;
   public static final Color SELECTION_COLOR      = Color.blue;
   
   public static final String SCHEMA_SWITCH = "-schema";

   private DemoXmlContext            _xmlContext;
   private XMLCompletionInsightProvider _insightPlugin;
   private XMLTooltipInsightProvider _tooltipPlugin;

   private JFrame            mainFrame;
   private JScrollPane       scrollPane;
   private JPanel            mainPanel;
   private BasicEditorPane   editorPane;
   private JMenuBar          menuBar;
   private XMLDemoActions    demoActions;
   private JPopupMenu        popupMenu;

   private File     _lastFile;        // The last file opened
   private boolean  _saved;           // Has the current document been saved?

   /* ----------------------------------- [start of static members] --------------------------------- */

   
   // Resource handling.
   public static final String           RESOURCE_FILE         = "oracle.bali.xml.editor.demo.Resources";
   public static final String           RESOURCE_NOT_FOUND    = "<NOT FOUND>";

   public static final String           UNTITLED_DOCUMENT     = "untitled.xml"; 

   private static ResourceBundle        resources;
   static {
      // Every menu label is read from this bundle, so a missing bundle ends the program before any
      // window is built.
      try {
         resources = ResourceBundle.getBundle(RESOURCE_FILE, Locale.getDefault());
      }
      catch (MissingResourceException mre) {
         System.err.println("Could not find Resources.properties file.");
         System.exit(1);
      }
   }   
   
   /**
    * Start the demo
    * @param args: Pass in the start file as a single argument.
    * Specify the schema file by the -schema command line switch.
    * For example:
    * <p><code>
    * java XMLEditorDemo foo.xml -schema catalog.xsd
    * </code><p>
    */
   public static void main(String[] args) {
      // Extract schema file switch, if possible...
      String schemaArg = null;
      String fileArg = null;
      // A null argument is skipped. "-schema" consumes the following argument as the schema, and a
      // trailing "-schema" with nothing after it is ignored. Any other argument becomes the file,
      // so when several are given the last one wins.
      for (int iter =0; iter < args.length; iter++) {
         String argument = args[iter];
         if (argument != null) {
            if (argument.equals(SCHEMA_SWITCH)) {
               // The index is advanced past the schema name so it is not also taken as the file
               // name.
               if ((iter +1) < args.length) {
                  // Assume next argument is schema file name...
                  schemaArg = args[iter+1];
                  iter+=1;
               }
            }
            else {
               // We just assume another argument that does not correspond
               // to the switch is the filename argument...
               fileArg = argument;
            }
         }
      }
      
      _registerInitialSchema(schemaArg);
      
      // Create a new XMLEditorDemo based on the file argument.
      new XMLEditorDemo  (fileArg);
      
   }

   /* ---------------------------------- [end of static members] -------------------------------------- */

   /**
    * Constructor
    * @param filename, name of XML file currently being edited
    */
   public XMLEditorDemo(String filename) {
      
      initFields();

      // Try loading Oracle look and feel class
      try {
         // Any failure to load or apply this look and feel is ignored and the default one stays in
         // effect.
         String lafClass = "oracle.bali.ewt.olaf.OracleLookAndFeel";
         UIManager.setLookAndFeel(lafClass);
      }
      catch (Throwable t) { }

      // Create and configure BASIC editor pane...
      editorPane = new BasicEditorPane();
      editorPane.setCaretColor(CARET_COLOR);
      editorPane.setSelectedTextColor(SELECTION_TEXT_COLOR);
      editorPane.setSelectionColor(SELECTION_COLOR);
      editorPane.addPopupManager(this);

      // This demo explicitly enables specific language plugins

      // BraceMatching plugin
      editorPane.installPlugin(new BraceMatchingPlugin());

      // Find plugin
      EditorPlugin findPlugin = new FindHighlightPlugin();
      editorPane.installPlugin(findPlugin);

      // Status bar plugin
      StatusBarPlugin statusBar = new StatusBarPlugin(editorPane.getFont());
      editorPane.installPlugin(statusBar);
      
      // --------------------------------- Default XML editor configuration -----------------------------
      
      // Make sure our new language is recognized...
      XMLLanguageModule.registerFileType("uix");
      
      // Create the XML language module...
      new XMLLanguageModule();
      
      // AutomaticEndTagProvider, when installed, automatically closes any XML elements tags for the
      // current document.
      AutomaticEndTagProvider autoTagProvider = new AutomaticEndTagProvider();
      editorPane.installPlugin(autoTagProvider);
      
      // These keys switch on the automatic end tag, required attribute insertion and smart indent
      // behaviour for the XML language module, and are set globally through the shared editor
      // properties.
      EditorProperties.getProperties().putBooleanProperty
         ("XMLLanguageModule.END_TAG",
          true);
      
      EditorProperties.getProperties().putBooleanProperty
         ("XMLLanguageModule.REQUIRED_ATTRIBUTE_INSERTION",
          true);
      
      EditorProperties.getProperties().putBooleanProperty
         ("XMLLanguageModule.SMART_INDENT",
          true);

      // Add a named reference "finder" to the find plugin.
      editorPane.putProperty("finder", findPlugin);

      // Create the scroll pane, installing the editor pane as
      // the view component.
      scrollPane = new JScrollPane(editorPane);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

      // Set the viewport to use blit scrolling
      JViewport viewport = scrollPane.getViewport();
      viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);

      // Enable line gutter plugin
      LineGutterPlugin lineGutter = new LineGutterPlugin();
      editorPane.installPlugin(lineGutter);

      // Set the line gutter as the row header...
      scrollPane.setRowHeaderView(lineGutter);

      // Create main panel (used as content pane of frame)
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(scrollPane, BorderLayout.CENTER);
      mainPanel.add(statusBar.getPanel(), BorderLayout.SOUTH);

      // Create main frame and set content pane
      mainFrame = new JFrame();
      mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      mainFrame.getContentPane().add(mainPanel);

      // Create demo actions and assign to menubar
      demoActions = new XMLDemoActions(this);
      menuBar = createMenuBar();
      popupMenu = createPopupMenu();

      mainFrame.setJMenuBar(menuBar);

      // Set initial size
      mainFrame.pack();
      // The fixed size set after pack() overrides the packed size.
      mainFrame.setSize(640, 480);

      // Open initial file specified, if any...
      File initialFile = null;
      // With no file argument, "untitled.xml" is opened. Because mustExist is false, a missing
      // file is not reported as an error.
      if ( filename != null ) {
         initialFile = new File( filename );
      } else {
         initialFile = new File( UNTITLED_DOCUMENT );
      }
      openFile( initialFile, false );

      // Set visibility
      mainFrame.setVisible(true);

   }

   /**
    * Create the main menubar.  Each of the submenus are created next.
    * @return Main menubar
    */
   private JMenuBar createMenuBar() {
      // Create main menubar
      JMenuBar mb = new JMenuBar();

      // Create and add submenus to the menubar
      mb.add(createFileMenu());
      mb.add(createEditMenu());
      mb.add(createSearchMenu());
      mb.add(createSchemaMenu());

      return mb;
   }

   /**
    * Create popup menu used within the editor.
    */
   private JPopupMenu createPopupMenu() {
      // Create new popup menu
      JPopupMenu pm = new JPopupMenu();

      DemoMenuItem cutItem    = createMenuItem("CUT", "cut-to-clipboard");
      DemoMenuItem copyItem   = createMenuItem("COPY", "copy-to-clipboard");
      DemoMenuItem pasteItem  = createMenuItem("PASTE", "paste-from-clipboard");
      DemoMenuItem selectAllItem = createMenuItem("SELECTALL", "select-all");

      pm.add(cutItem);
      pm.add(copyItem);
      pm.add(pasteItem);
      pm.addSeparator();
      pm.add(selectAllItem);

      return pm;
   }

   /**
    * Create file menu (menu item names are found in the resource file).
    * @return File menu itself
    */
   private JMenu createFileMenu() {
      // Create new menu
      String menuLabel = getResourceString("FILE_MENU");
      char menuMnemonic = getResourceMnemonic("FILE_MNEMONIC");

      JMenu menu = new JMenu(menuLabel);
      if (menuMnemonic != 0)
         menu.setMnemonic(menuMnemonic);

      DemoMenuItem newItem  = createMenuItem("NEW", "new-document");
      DemoMenuItem openItem = createMenuItem("OPEN", "open-document");
      DemoMenuItem saveItem = createMenuItem("SAVE", "save-document");
      DemoMenuItem saveAsItem = createMenuItem("SAVEAS", "saveas-document");
      DemoMenuItem exitItem = createMenuItem("EXIT", "exit-program");

      menu.add(newItem);
      menu.add(openItem);
      menu.addSeparator();
      menu.add(saveItem);
      menu.add(saveAsItem);
      menu.addSeparator();
      menu.add(exitItem);

      return menu;
   }

   /**
    * Create edit menu (menu item names are found in the resource file).
    * @return Edit menu itself
    */
   private JMenu createEditMenu() {
      // Create new menu
      String menuLabel = getResourceString("EDIT_MENU");
      char menuMnemonic = getResourceMnemonic("EDIT_MNEMONIC");

      JMenu menu = new JMenu(menuLabel);
      if (menuMnemonic != 0)
         menu.setMnemonic(menuMnemonic);
            
      DemoMenuItem undoItem = createMenuItem("UNDO", "undo-edit");
      DemoMenuItem redoItem = createMenuItem("REDO", "redo-edit");
      DemoMenuItem cutItem  = createMenuItem("CUT", "cut-to-clipboard");
      DemoMenuItem copyItem = createMenuItem("COPY", "copy-to-clipboard");
      DemoMenuItem pasteItem = createMenuItem("PASTE", "paste-from-clipboard");
      DemoMenuItem selectAllItem = createMenuItem("SELECTALL", "select-all");

      menu.add(undoItem);
      menu.add(redoItem);
      menu.addSeparator();
      menu.add(cutItem);
      menu.add(copyItem);
      menu.add(pasteItem);
      menu.addSeparator();
      menu.add(selectAllItem);

      return menu;
   }

   /**
    * Create search menu (menu item names are found in the resource file).
    * @return Search menu itself
    */
   private JMenu createSearchMenu() {
      // Create new menu
      String menuLabel = getResourceString("SEARCH_MENU");
      char menuMnemonic = getResourceMnemonic("SEARCH_MNEMONIC");

      JMenu menu = new JMenu(menuLabel);
      if (menuMnemonic != 0)
         menu.setMnemonic(menuMnemonic);

      DemoMenuItem findItem      = createMenuItem("FIND", "find");
      DemoMenuItem findAgainItem = createMenuItem("FIND_AGAIN", "find-again");

      menu.add(findItem);
      menu.add(findAgainItem);

      return menu;
   }

   /**
    * Create schema menu (menu item names are found in the resource file).
    * @return Schema menu itself
    */
   private JMenu createSchemaMenu() {
      // Create new menu
      String menuLabel = getResourceString("SCHEMA_MENU");
      char menuMnemonic = getResourceMnemonic("SCHEMA_MNEMONIC");

      JMenu menu = new JMenu(menuLabel);
      if (menuMnemonic != 0)
         menu.setMnemonic(menuMnemonic);

      DemoMenuItem manageItem    = createMenuItem("MANAGE", "manage-schemas");
      DemoMenuItem proxyItem     = createMenuItem("PROXY", "proxy");

      menu.add(manageItem);
      menu.add(proxyItem);

      return menu;
   }

   /**
    * Create Menu item accordingly, and setup its action.
    * This ensures that the MenuItem both invokes an action and reacts
    * according to the Actions enabling/disabling itself.
    * @param itemName, non-null name of item
    * @param actionName the action associated with this menu item.
    * @return created menu item
    */
   private DemoMenuItem createMenuItem(String itemName, String actionName) {
      // Get menu item information from language bundle
      String itemLabel    = getResourceString(itemName + "_ITEM");
      // Keys are derived from the item name, e.g. "CUT" reads "CUT_ITEM", "CUT_MNEMONIC" and
      // "CUT_KEYSTROKE"; a missing mnemonic or keystroke is simply not set.
      char   itemMnemonic = getResourceMnemonic(itemName + "_MNEMONIC");
      KeyStroke itemKey   = getResourceKeyStroke(itemName + "_KEYSTROKE");
      // Find Action according to name
      Action action = demoActions.findAction(actionName);
      DemoMenuItem item = new DemoMenuItem(itemLabel, action);
      // Set Mnemonic (and accelerator, if possible)
      if (itemMnemonic != 0)
         item.setMnemonic(itemMnemonic);
      if (itemKey != null)
         item.setAccelerator(itemKey);

      return item;
   }

   /**
    * Returns requested resource string, or RESOURCE_NOT_FOUND
    * if not found.
    */
   protected String getResourceString(String key) {
      String str;

      try {
         str = resources.getString(key);
      }
      catch (MissingResourceException mre) {
         // A missing key falls back to the marker text, so the UI shows "<NOT FOUND>" instead of
         // failing.
         str = RESOURCE_NOT_FOUND;
      }
      return str;
   }

   /**
    * Returns mnemonic (first character of mnemonic string)
    * or 0 if not found.
    */
   protected char getResourceMnemonic(String key) {
      String str = getResourceString(key);
      // An empty resource string would make charAt(0) throw; only a missing key yields 0.
      if (str.equals(RESOURCE_NOT_FOUND))
         return 0;

      return str.charAt(0);
   }

   /**
    * Returns Key Stroke for specified resource, represented by key (name)
    * @param key name of the stored key
    * @return KeyStroke, or null.
    */
   private KeyStroke getResourceKeyStroke(String key) {
      String str = getResourceString(key);
      if (str.equals(RESOURCE_NOT_FOUND))
         return null;

      // KeyStroke.getKeyStroke returns null for an unparseable string, so no accelerator is set in
      // that case.
      return (KeyStroke.getKeyStroke(str));
   }

   /**
    * Sets the title of the main frame.
    * @param filename Name of the file open (title)
    */
   protected void setTitle(String filename) {
      // A null name resets the saved flag, and the title falls back to "untitled.xml".
      if (filename == null) {
         filename = UNTITLED_DOCUMENT;
         _saved = false;
      }
      mainFrame.setTitle(getResourceString("DEMO_NAME") + " - " + filename);
      // Update associates language module as well...
      Document document = editorPane.getDocument();
      ((BasicDocument)document).setLanguageSupport(filename);
   }

   /**
    * Tells if current edited XML file is saved or not.
    * @return saved flag
    */
   protected boolean isSaved() {
      return _saved;
   }

   /**
    * Get the last file opened
    * @return Last file
    */
   protected File getLastFile() {
      return _lastFile;
    }
    
   /**
    * Set last file opened
    * @param file Last file opened
    */
   protected void setLastFile(File file) {
      // Kept absolute: a file chooser resolves a relative file against its own folder.
      _lastFile = file.getAbsoluteFile();
   }

   /**
    * Get the main frame of editor.
    * @return JFrame, dialog parent of editor.
    */
   protected JFrame getMainFrame() {
      return mainFrame;
   }

   /**
    * Opens a file for editing.
    * @param file The XML file to open
    * @param mustExist If true, verifies file's existence.  If it doesn't exist, no action is taken.
    */
   protected void openFile(File file, boolean mustExist) {
      // Without mustExist the file is handed to DemoXmlContext even if it does not exist, as for
      // the initial untitled document.
      if (mustExist && !file.exists()) {
         try {
            _showOptionPane(new FileNotFoundException(file.getCanonicalPath()));
         } catch (IOException ioE) {
            _showOptionPane(ioE);
         }
      } else {
         try {
            // Release the old XML context information, and instantiate the new information
            DemoXmlContext oldContext = _xmlContext;
            
            // Uninstall old XML plugins...
            if (_insightPlugin != null)
               editorPane.deinstallPlugin(_insightPlugin);
            if (_tooltipPlugin != null)
               editorPane.deinstallPlugin(_tooltipPlugin);
            
            // Old plugins are removed before the new context is built; they are bound to the old
            // context and would otherwise stay installed alongside the new ones.
            _xmlContext = new DemoXmlContext(file, Locale.getDefault());

            // Instantiate and install custom tooltip/completion provider plugins, with the 
            // new XML context and parser configuration
            ParserConfiguration config = new DefaultParserConfiguration();
            _insightPlugin = new XMLCompletionInsightProvider(_xmlContext, config);
            _tooltipPlugin = new XMLTooltipInsightProvider(_xmlContext, config);

            // The document must be set before the new plugins are installed so they attach to the
            // new source document rather than the previous one.
            editorPane.setDocument(_xmlContext.getSourceDocument());
            
            // Install new plugins, completion before tooltip
            editorPane.installPlugin(_insightPlugin);
            editorPane.installPlugin(_tooltipPlugin);
            
            // Update the frame title of the editor...
            setTitle(file.getCanonicalPath());
            setLastFile(file);
            _updateSave();

            // Release the old context information
            if (oldContext != null)
               oldContext.dispose();

         }
         catch (Exception e) {
            _showOptionPane(e);
         }
      }
   }

   /**
    * Saves XML document to a file (applies to document of
    * current editor), and resets the Title to display the
    * saved file.
    * @param file The file where the document will be saved
    */
   protected void saveFile(File file) {
      if (file != null) {
         try {
            // The writer is closed once the text is written, so buffered text reaches the file.
            Writer writer = new FileWriter(file);
            try {
               Document document = editorPane.getDocument();
               TextBuffer textBuffer = ((BasicDocument)document).getTextBuffer();
               textBuffer.write(writer);
            }
            finally {
               writer.close();
            }

            // Update title to reflect change of file
            setTitle(file.getCanonicalPath());
            setLastFile(file);
            _updateSave();
            // The save action is updated before _saved becomes true, so it still sees the previous
            // flag during update().
            _saved = true;
         }

         catch (FileNotFoundException fnE) {
            _showOptionPane(fnE);
         }
         catch (IOException ioE) {
            _showOptionPane(ioE);
         }
      }
   }

   /**
    * Returns the EditorPane
    * @return EditorPane
    */
   protected BasicEditorPane getEditorPane() {
      return editorPane;
   }

   /**
    * Registers the XSD grammar file to be used in the project.
    * @param schemaArg, potentially null, location of any schema.
    */
   private static void _registerInitialSchema(String schemaArg) {
      if (schemaArg == null)
         return;
      
      URL schemaURL = null;
      try {
         String filename = schemaArg;
         File aFile = new File(filename);
         filename = aFile.getCanonicalPath();
   
         // A canonical path starting with '/' already has its root, so "file:" suffices, as in
         // "/tmp/a.xsd" to "file:/tmp/a.xsd". A drive-letter path needs the extra slash, as in
         // "C:\a.xsd" to "file:/C:\a.xsd".
         if (filename.charAt(0) == '/') {
            filename = "file:" + filename; // UNIX format
         } else {
            filename = "file:/" + filename; // Windows format
         }
         schemaURL = new URL(filename);
      } catch (Exception e) {
         System.out.println("Could not locate schema file.  " + e.getMessage());
         schemaURL = null;
      }
      if (schemaURL != null) {
         // Let's register the specified URL with the XML grammar provider...
         try {
            // The cast assumes the shared provider is a SchemaGrammarProvider; any other type
            // throws ClassCastException, which is not caught here and ends startup.
            SchemaGrammarProvider gp =
               (SchemaGrammarProvider)DemoXmlContext.getSharedGrammarProvider();
            gp.addSchema(schemaURL);
            
         } catch (GrammarException sE) {
            sE.printStackTrace();
         }
   
      }
   }

   /**
    * Simple error popup dialog
    * @param Throwable with details of the error
    */
   private void _showOptionPane(Throwable t) {
      JOptionPane.showMessageDialog(getMainFrame(), t.getLocalizedMessage(), t.toString(), JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Asks the SaveAction to update its state.
    */
   private void _updateSave() {
      Action documentAction = demoActions.findAction("save-document");
      // This assumes "save-document" maps to a SaveAction; any other action type throws
      // ClassCastException.
      XMLDemoActions.SaveAction action = (XMLDemoActions.SaveAction)documentAction;
      action.update();
   }
   
   /**
    * Every plugin field starts as null, so the first openFile has nothing to uninstall or dispose.
    */
   private void initFields() {
      _xmlContext = null;
      _insightPlugin = null;
      _tooltipPlugin = null;
   }
   
   /**
    * Standard show popup method...
    * @param editorPane
    * @param event
    */
   public void showPopup(BasicEditorPane editorPane, MouseEvent event) {
      popupMenu.show(editorPane, event.getX(), event.getY());
   }

   /**
    * Standard hide popup method...
    * @param editorPane
    */
   public void hidePopup(BasicEditorPane editorPane) {
      popupMenu.setVisible(false);
   }

   /**
    * Tooltip provider.  This is what we currently do (nothing better)
    * @param editorPane
    * @param event
    * @param offset
    * @return some "best" tooltip
    */
   public String getToolTipText(BasicEditorPane editorPane,
                                MouseEvent event,
                                int offset)
   {
      // The only tooltip given is the character offset under the mouse.
      return "Offset: " + offset;
   }

   /**
    * Subclass of JMenuItem.  It sets the action accordingly so that
    * when the action is updated, enables itself or not accordingly.
    */
   public static final class DemoMenuItem extends JMenuItem
      implements PropertyChangeListener {

      private Action action;

      public DemoMenuItem(String label, Action action) {
         super(label);
         this.action = action;

         if (action != null) {
            // The item mirrors the action's enabled state at construction and then follows its
            // "enabled" changes through propertyChange.
            setActionCommand((String)action.getValue(Action.NAME));
            addActionListener(action);
            PropertyChangeListener pcl = createActionPropertyChangeListener(action);
            action.addPropertyChangeListener(pcl);
            setEnabled(action.isEnabled());
         }
      }

      protected PropertyChangeListener createActionPropertyChangeListener(Action action) {
         return this;
      }

      public void propertyChange(PropertyChangeEvent event) {
         if (event.getPropertyName().equals("enabled")) {
            // This assumes the new value of "enabled" is a non-null Boolean.
            Boolean enabledState = (Boolean)event.getNewValue();
            setEnabled(enabledState.booleanValue());
            repaint();
         }
      }
   }

}
