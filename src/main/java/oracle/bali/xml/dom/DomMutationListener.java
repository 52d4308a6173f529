package oracle.bali.xml.dom;

import oracle.bali.xml.dom.changes.DomChange;

import org.w3c.dom.events.MutationEvent;

/**
 * Told of each mutation of a DomModel's document as it happens, inside the transaction.
 */
public interface DomMutationListener
{
  /**
   * The document of the model was mutated. A null change and event mean the whole document
   * was replaced.
   */
  public void domMutated(DomModel model, DomChange change, MutationEvent event);
}
