package oracle.bali.xml.model.task;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;

/**
 * A StandardTransactionTask that gets an automatic
 * name based on the selected items in the model.
 *
 */
public abstract class SelectionBasedTransactionTask
  extends StandardTransactionTask
{
  /**
   * Get the selection the task acts upon.
   * This default impl returns the model's selection.
   * @param model The model.
   * @return The relevant selection.
   */
  protected Selection getRelevantSelection(
    AbstractModel model)
  { return model.getSelection();}

  /**
   * Get the transaction name, based on the relevant selection.
   * @param model The model.
   * @return The name to use.
   */
  protected final String computeTransactionName(
    AbstractModel model)
  {
    Selection sel = getRelevantSelection(model);
    // The size picks the naming: 0 gives a null name, 1 the single-item name, 2 or more the
    // multiple-item name with the count.
    int numSelected = sel.size();

    // how many nodes selected?
    if (numSelected == 0)
    { return null;}

    else if (numSelected == 1)
    { return computeSingleSelectionTransactionName(model);}

    // Reached only when numSelected is greater than 1.
    return computeMultipleSelectionTransactionName(model, numSelected);
  }

  /**
   * Compute the name when a single XmlNode is selected
   * somewhere in the relevant model.
   * @param model The model.
   * @return The name to use.
   */
  protected abstract String computeSingleSelectionTransactionName(
    AbstractModel model);

  /**
   * Compute a name for a selection containing more than
   * one element.
   *
   * @param model The model.
   * @param numSelected The number of items selected.
   * @return The name to use.
   */
  protected abstract String computeMultipleSelectionTransactionName(
    AbstractModel model,
    int numSelected);

  /**
   * Check to see if we need to run. Default
   * impl returns true if there's a non-empty selection.
   * @param model The model.
   * @return true if the relevant selection is not empty.
   */
  protected boolean requiresTask(
    AbstractModel model)
  { return !getRelevantSelection(model).isEmpty();}
}
