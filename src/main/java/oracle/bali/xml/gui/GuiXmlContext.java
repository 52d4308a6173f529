package oracle.bali.xml.gui;

import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.gui.base.binding.BaseDatabindingEditorGui;
import oracle.bali.xml.gui.base.inspector.BaseInspectorGui;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlUsage;

/**
 * An XmlContext shown to the user through guis, one per usage.
 */
public abstract class GuiXmlContext extends XmlContext
{
  /**
   * Returns the gui of the usage, created on first request, or null if there is none.
   */
  public XmlGui getGui(XmlUsage usage)
  {
    // The lock covers both the check and the creation, so threads asking for the same usage get
    // the same gui.
    synchronized (_guis)
    {
      // This tests containsKey rather than null: a usage with no gui maps to null, and that null
      // is kept, so createGui runs once per usage.
      if (!_guis.containsKey(usage))
        _guis.put(usage, createGui(usage));
      return (XmlGui)_guis.get(usage);
    }
  }

  /**
   * Returns the gui that has the user's focus, or null. The guis made by createGui are not shown,
   * so none of them has the focus.
   */
  public XmlGui getActiveGui()
  {
    return null;
  }

  /**
   * Creates the gui of a usage: a BaseInspectorGui for PROPERTY_INSPECTOR, a
   * BaseDatabindingEditorGui for DATABINDING_PROPERTY_EDITOR, else none.
   */
  protected XmlGui createGui(XmlUsage usage)
  {
    // Subclasses override this to add usages. Any other usage gets no gui.
    if (usage == XmlUsage.PROPERTY_INSPECTOR)
      return new BaseInspectorGui(this);
    if (usage == XmlUsage.DATABINDING_PROPERTY_EDITOR)
      return new BaseDatabindingEditorGui(this);
    return null;
  }

  private final Map _guis = new HashMap();
}
