package oracle.bali.xml.editor.plugins;

import java.beans.PropertyChangeEvent;

import javax.swing.text.BadLocationException;

import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.CharacterTypedListener;
import oracle.javatools.editor.EditDescriptor;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.plugins.EditorPlugin;

/**
 * A plugin that inserts an appropriate end tag string after
 * a user has completed an open tag.
 */
public class AutomaticEndTagProvider 
    implements EditorPlugin, CharacterTypedListener
{
  private static final String RESOURCE_KEY_UNDO_DESCRIPTOR =
                              "XMLEDITOR.INSIGHT.UNDO_ELEMENT_DESCRIPTOR";
    
  /**
   * Allows the plugin instance to initialize itself.  This should be used for
   * such things as registering a keystroke manager or a context menu factory.
   *
   * @see #characterTyped(oracle.javatools.editor.BasicEditorPane, int, char)
   *
   * @param editor  editor in which this plugin is being added
   */
  public void install(final BasicEditorPane editor) {
    editor.addCharacterTypedListener(this);
  }

  /**
   * Allows the plugin instance to de-initialize itself.  This should be used
   * to un-register a keystroke manager or a context menu factory
   *
   * @see #install(oracle.javatools.editor.BasicEditorPane)
   *
   * @param editor  editor from which this plugin is being removed
   */
  public void deinstall(BasicEditorPane editor) {
    editor.removeCharacterTypedListener(this);
  }

  /**
  * Listen for changes to corresponding properties.
  * @param event Property change event to notify which.
  */
  public void propertyChange( final PropertyChangeEvent event ) {
    // Per interface:  PropertyChangeListener
  }


  /**
   * Called when the document is updated.
   * @param pane  the editor which has been updated
   * @param offset  the start offset of the update
   * @param ch  the inserted character
   */
  public void characterTyped( final BasicEditorPane pane, final int offset, final char ch ) {
    // Only a typed '>' can finish an open tag, so every other character is ignored.
    if( '>' == ch ) {
      _checkForEndTagInsertion(pane,offset,ch);
    }
  }


  private void _checkForEndTagInsertion(final BasicEditorPane pane, 
                                        final int effectiveOffset,
                                        final char ch) 
  {
    // check editor properties to see if end tags have been disabled.
    boolean insertEndTags = false;

    try {
      // A missing or unreadable property counts as disabled, so no end tag is inserted.
      insertEndTags = EditorProperties.getProperties().getBooleanProperty("XMLLanguageModule.END_TAG");
    } catch( Exception exc ) {
      insertEndTags = false;
    }

    // skip insertion if end tags are disabled
    if( insertEndTags ) {
      BasicDocument doc = (BasicDocument) pane.getDocument();
      doc.getTextBuffer();
      String subString = null;
      String endTagText = null;

      // Retrieve any text for this document, and see if the user has
      // finished an open tag.
      try {
        if( effectiveOffset > 0 ) {
          // At most 80 characters before the '>' are scanned; a longer tag start is missed. Near
          // the start, for example an offset of 5, only 5 characters are read.
          int maxcount = 80;
          if ( effectiveOffset < maxcount ) { maxcount = effectiveOffset; }
          // The range stops just before effectiveOffset, so the typed '>' is not part of the
          // scanned text.
          subString = doc.getText(effectiveOffset-maxcount,maxcount);
          int index = subString.lastIndexOf('<');
          if( index != -1 ) {
            // What follows is the text after the last '<'. An empty result, from "<>", makes
            // charAt(0) throw, which the catch turns into no insertion.
            subString = subString.substring(index+1);

            // Comments, declarations and processing instructions are skipped. So are end tags,
            // self-closing tags and text where the '<' is already closed.
            if (subString.charAt(0) != '-' && subString.charAt(0) != '!' && 
                subString.charAt(0) != '?' && subString.indexOf('>') == -1 && subString.indexOf('/') == -1 ) 
            {
              int start = -1;
              for( int i = 0; i < subString.length(); i++ ) {
                if( Character.isWhitespace(subString.charAt(i)) ) {
                  start = i;
                  break;
                }
              }
              if( start == -1 ) {
                start = subString.length();
              }
              // Only the name is kept, cut at the first whitespace, so "a href=x" gives "a". Tabs
              // and line breaks also count as separators.
              subString = subString.substring(0,start);

              if (subString != null) {
                if( (subString.length() > 0) ) {
                  // build the end tag matching the tag name just completed
                  endTagText = "</" + subString + ">";
                }
              }
            }
          }
        }
      } catch (Exception exc) {
        endTagText = null;
      }

      // if we have an end tag, insert it into the editor
      if( endTagText != null ) {
        pane.beginEdit(EDIT_DESCRIPTOR);
        try {
          // The '>' is at effectiveOffset, so the end tag goes right after it. The caret is then
          // set between the two tags.
          doc.insertString(effectiveOffset+1,endTagText,null);
          pane.setCaretPosition(effectiveOffset+1);
        } catch (BadLocationException ble) {
          System.err.println("Exception occurred in completion: "+ble);
          ble.printStackTrace();
        } finally {
          // Runs even when the insert fails, so the edit begun above is always closed as one undo
          // step.
          pane.endEdit();
        }
      }
    }    
  }
  
  // undo description for editor
  private static final EditDescriptor EDIT_DESCRIPTOR = new EditDescriptor(
    XMLLanguageModule.getXMLEditorResource(RESOURCE_KEY_UNDO_DESCRIPTOR));

}
