/*
 * Adapts a DomParseProblem into an XmlModelMessage that is always an ERROR in the PARSING
 * category. The description, start and end offsets, related node and cause are read from the
 * wrapped problem on each call.
 */
package oracle.bali.xml.model.message;

import java.util.logging.Level;

import oracle.bali.xml.dom.DomParseProblem;
import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Node;

/**
 * A message indicating a DOM parse problem
 */
public class DomParseProblemMessage extends XmlModelMessage {
  private final DomParseProblem _problem;

  public DomParseProblemMessage(XmlModel model, DomParseProblem problem) {
    super(model);
    _problem = problem;
  }

  @Override
  public Level getLevel() {
    return ERROR;
  }

  @Override
  public String getShortDescription() {
    return _problem.getMessage();
  }

  /**
   * Overrides the base class's node-based offset lookup, so its read lock is not taken and the
   * problem's own offsets are returned as they are.
   */
  @Override
  public int getTextStartOffset() {
    return _problem.getProblemTextStartOffset();
  }

  @Override
  public int getTextEndOffset() {
    return _problem.getProblemTextEndOffset();
  }

  @Override
  public MessageCategory getCategory() {
    return MessageCategory.PARSING;
  }

  @Override
  public Node getRelatedNode() {
    return _problem.getProblemNode();
  }

  @Override
  public Object getCause() {
    return _problem;
  }
}
