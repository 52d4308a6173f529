package oracle.bali.xml.model.metadata;

/**
 * A property editor that is told where the value it edits comes from.
 *
 * @see PropertyEditorContext#setContext
 */
public interface ContextualPropertyEditor
{
  /**
   * Sets the context of the value being edited. The context is emptied after the call, so the
   * editor reads what it needs during the call, or keeps a clone.
   */
  public void setContext(PropertyEditorContext context);

  /**
   * Clears the context of the value being edited.
   */
  public void clearContext();
}
