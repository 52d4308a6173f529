package oracle.bali.xml.validator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;

/**
 * Checks that a validation pass makes of each node besides those of the grammar. Problems
 * go to the given ErrorHandler.
 */
public interface ValidatorCallback
{
  /**
   * Checks a document, before its elements.
   */
  public void validateDocument(Document document, ErrorHandler errorHandler);

  /**
   * Checks an element, after its attributes and children.
   */
  public void validateElement(Element element, ErrorHandler errorHandler);

  /**
   * Checks an attribute.
   */
  public void validateAttribute(Attr attribute, ErrorHandler errorHandler);
}
