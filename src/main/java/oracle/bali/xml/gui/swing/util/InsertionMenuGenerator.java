package oracle.bali.xml.gui.swing.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.util.XmlCreationAction;

/**
 * Makes the context menus that insert nodes at a position of a view.
 */
public final class InsertionMenuGenerator
{
  /**
   * Returns the insertion menus for the position: one menu, "Insert before/inside/after" the
   * target node, holding a creation item for each node that can be created there; an empty
   * list when none can, or when the position is null.
   */
  public static List generateInsertionMenus(XmlView view, DomPosition position)
  {
    // A null position gets no menu, and no lock is taken for it.
    if (position == null)
      return Collections.EMPTY_LIST;

    // The lock is held while the resolver is asked and the menu is built. The finally block
    // releases it on every return, the empty ones included.
    view.acquireReadLock();
    try
    {
      XmlMetadataResolver resolver = view.getXmlMetadataResolver();
      Collection keys = resolver.getCreateableChildrenXmlKeys(position);
      if (keys.isEmpty())
        return Collections.EMPTY_LIST;

      // Before and after are tested first; a position that is neither is inside its target node.
      String labelKey = position.isBefore() ? "InsertBefore" :
                        (position.isAfter() ? "InsertAfter" : "InsertInside");
      String label = view.getTranslatedString(
        labelKey, resolver.getMediumDisplayName(position.getTargetNode()));

      // The translated label carries a mnemonic marker: it is stripped from the text and becomes
      // the menu's key.
      JMenu menu = new JMenu(StringUtils.stripMnemonic(label));
      menu.setMnemonic(StringUtils.getMnemonicKeyCode(label));
      for (Iterator iter = keys.iterator(); iter.hasNext();)
      {
        XmlKey key = (XmlKey)iter.next();
        // One item per key, in the collection's order. An item may hide while its action is
        // disabled; see UIUtils.
        menu.add(UIUtils.createMenuItem(new XmlCreationAction(view, position, key)));
      }
      return Collections.singletonList(menu);
    }
    finally
    {
      view.releaseReadLock();
    }
  }

  private InsertionMenuGenerator()
  {
  }
}
