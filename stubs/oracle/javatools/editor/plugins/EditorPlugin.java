// Stand-in for the host editor's plugin interface (outside code that can't be had); installed
// with BasicEditorPane.installPlugin, which also hands on the pane's property changes.
package oracle.javatools.editor.plugins;

import java.beans.PropertyChangeListener;

import oracle.javatools.editor.BasicEditorPane;

/**
 * A feature added to an editor pane. While installed it is told of the pane's property changes,
 * such as "document" when the pane's document is replaced.
 */
public interface EditorPlugin extends PropertyChangeListener
{
  /**
   * Adds the feature to the pane.
   */
  public void install(BasicEditorPane editor);

  /**
   * Removes the feature from the pane.
   */
  public void deinstall(BasicEditorPane editor);
}
