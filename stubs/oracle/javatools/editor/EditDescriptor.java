// Stand-in for the host editor's edit descriptor (outside code that can't be had): the name
// that BasicEditorPane.beginEdit gives to a group of changes, shown as the undo name.
package oracle.javatools.editor;

/**
 * Describes a group of document changes that undo as one.
 */
public class EditDescriptor
{
  /**
   * Creates a descriptor with the name shown for the undo and redo of the group.
   */
  public EditDescriptor(String presentationName)
  {
    _presentationName = presentationName;
  }

  /**
   * Returns the name shown for the undo and redo of the group.
   */
  public String getPresentationName()
  {
    return _presentationName;
  }

  private final String _presentationName;
}
