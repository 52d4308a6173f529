package oracle.bali.xml.gui;

import oracle.bali.xml.model.XmlUsage;

/**
 * A user interface of a GuiXmlContext for one usage, such as the code editor or the property
 * inspector.
 *
 * @see GuiXmlContext#getGui
 */
public abstract class XmlGui
{
  /**
   * Creates the gui of the context for the usage.
   */
  protected XmlGui(GuiXmlContext context, XmlUsage usage)
  {
    // The usage is set once here and never changes.
    _usage = usage;
  }

  /**
   * Returns the usage the gui serves.
   */
  public XmlUsage getUsage()
  {
    return _usage;
  }

  private final XmlUsage _usage;
}
