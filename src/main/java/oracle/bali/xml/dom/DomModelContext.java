package oracle.bali.xml.dom;

import java.net.URL;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The environment a DomModel works in: the locale and translated strings of its messages, the
 * mapping of nodes between the documents of related models, and the delivery of events the
 * models leave pending.
 */
public abstract class DomModelContext
{
  /**
   * Holds no state; a subclass supplies every answer, and decides when the events held back by the
   * models are delivered through flushPendingEvents.
   */
  public DomModelContext()
  {
  }

  /**
   * Returns the locale of the messages, well-formedness problems included.
   */
  public abstract Locale getLocale();

  /**
   * Returns the translated string for the key.
   */
  public abstract String getTranslatedString(String key);

  /**
   * Returns the node of the target document that stands for the node, which may belong to the
   * document of a related model.
   */
  public abstract Node remapNode(Document target, Node node);

  /**
   * Returns the URL of a path relative to the document of the context, e.g. a schema location,
   * or null if the context can't resolve it.
   */
  public abstract URL getURLForRelativePath(String relativePath);

  /**
   * Delivers the events that the models hold back, e.g. after a change of the document type,
   * the XML declaration or a reformat.
   */
  protected abstract void flushPendingEvents();
}
