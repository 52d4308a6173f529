package oracle.bali.xml.util;

import oracle.bali.xml.dom.position.DomPosition;

import org.w3c.dom.Document;

/**
 * A DomPosition kept in a form that outlives the nodes it was given in, so that the same
 * position can be found again in another document, e.g. after a rollback or an undo.
 *
 * @see DomPositionRefFactory#get
 */
public interface DomPositionRef
{
  /**
   * Returns the position in the document that corresponds to the one this refers to.
   */
  public DomPosition getCorrespondingPosition(Document doc);
}
