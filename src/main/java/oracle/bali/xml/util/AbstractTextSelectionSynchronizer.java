package oracle.bali.xml.util;

import java.util.Iterator;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.event.XmlModelAdapter;

import org.w3c.dom.Node;

/**
 *  For a single <a href="oracle.bali.xml.model.XmlModel.html"><code>
 *  XmlModel</code></a>, a point that enables synchronization of the text selection in the
 *  source text view and the logical selection in the <a
 *  href="oracle.bali.xml.model.XmlModel.html"><code>XmlModel</code></a> .
 */
public abstract class AbstractTextSelectionSynchronizer extends XmlModelAdapter {

  /**
   *  <p>The logical selection in the model has changed.
   *  Apply the mapped text selection range if necessary.</p>
   *
   * @param e the model event
   * @throws NullPointerException if the model or context of <a
   *  href="oracle.bali.xml.model.XmlModelEvent.html"><code>XmlModelEvent</code></a> is null
   */
  public void modelChanged(
    XmlModelEvent e
  ) {
    // Only selection changes trigger a sync; other model edits are ignored so the text view is not
    // disturbed by unrelated events.
    if (e.isSelectionOrRangeSelectionChanged()) {
      // The cast assumes every model reaching this listener has a GuiXmlContext; any other context
      // type throws ClassCastException.
      GuiXmlContext cxt = (GuiXmlContext) e.getModel().getContext();
      syncTextSelection(cxt);
    }
  }

  /**
   *  <p>Based on the logical selection that has just changed in the <a
   *  href="oracle.bali.xml.model.Selection.html"><code>Selection</code></a> in the <a
   *  href="oracle.bali.xml.model.XmlContext.html"><code>XmlContext</code></a> , apply the mapped
   *  text selection range to the source text view if necessary.</p>
   *
   * @param cxt the context of the gui whose selection has changed
   */
  public final void syncTextSelection(GuiXmlContext cxt) {
    syncTextSelection(cxt, null);
  }

  /**
   *  <p>Based on the logical selection that has just changed in the <a
   *  href="oracle.bali.xml.model.Selection.html"><code>Selection</code></a> in the <a
   *  href="oracle.bali.xml.model.XmlContext.html"><code>XmlContext</code></a> , apply the mapped
   *  text selection range to the source text view if necessary.</p>
   *
   * @param cxt the context of the gui whose selection has changed
   * @param reason the reason for this synchronization, the value of which is provided to the
   *  <a href="#syncTextSelection">syncTextSelection</a> method.
   */
  public final void syncTextSelection(GuiXmlContext cxt, Object reason) {
    XmlModel model = cxt.getModel();
    Selection sel = model.getSelection();
    if (shouldSyncTextSelection(cxt)) {
      // Sentinels: start only shrinks and end only grows, so any offset found replaces them. If
      // either stays at its sentinel, no text range is applied.
      int start = Integer.MAX_VALUE;
      int end = Integer.MIN_VALUE;
      // Offsets are read under the model's read lock so the node-to-text mapping cannot change
      // mid-scan; the finally block releases it even if a lookup throws.
      model.acquireReadLock();
      try {
        if (!sel.hasRangeSelection()) {
          Iterator itor = sel.getSelectedNodes();
          while (itor.hasNext()) {
            Node n = (Node) itor.next();
            // The document node is skipped, so selecting only the document yields no range.
            if (n.getNodeType() != Node.DOCUMENT_NODE) {
              int textOffset = model.getTextOffset(DomPositionFactory.
                createDomPosition(n, DomPosition.BEFORE));
              // A result of -1 means the position has no text offset and is left out. With two
              // nodes spanning 10..20 and 30..45, the range becomes 10..45.
              if (textOffset != -1) {
                start = Math.min(start, textOffset);
              }
              textOffset = model.getTextOffset(DomPositionFactory.
                createDomPosition(n, DomPosition.AFTER));
              if (textOffset != -1) {
                end = Math.max(end, textOffset);
              }
            }
          }
        } else {
          // A range selection wins over selected nodes, and its own start and end are used as they
          // stand.
          DomRange range = sel.getRangeSelection();
          int textOffset = model.getTextOffset(range.getStart());
          if (textOffset != -1) {
            start = textOffset;
          }
          textOffset = model.getTextOffset(range.getEnd());
          if (textOffset != -1) {
            end = textOffset;
          }
        }
      } finally {
        model.releaseReadLock();
      }
      // Both ends must be known; a selection with only one resolvable end is not applied.
      if (start != Integer.MAX_VALUE && end != Integer.MIN_VALUE) {
        syncTextSelection(model, start, end, reason);
      }
    }
  }

  /**
   *  <p>This method provides the intercept point where the mapped range should be applied. The
   *  range will be provided here and the client can apply that range to the text view being
   *  synchronized.</p><p>It is only called when both a start and an end text offset could be
   *  determined for the selection.</p>
   *
   * @param model the model whose selection changed.
   * @param start the start of the text selection
   * @param end the end of the text selection
   * @param reason the reason for this synchronization, as passed to
   *  syncTextSelection(GuiXmlContext, Object); may be null.
   */
  public abstract void syncTextSelection(
    XmlModel model,
    int start,
    int end,
    Object reason
  );

  /**
   *  Returns true by default, unless the active gui is the xml code editor used to display the
   *  source file.
   *
   * @param cxt the context from which to get the gui.
   * @return true if the given context's model selection should be synced to update the selected
   *  text in the text view being synchronized.
   */
  protected boolean shouldSyncTextSelection(
    GuiXmlContext cxt
  ) {
    // With no active gui the sync goes ahead. When the code editor itself is active, the sync is
    // skipped so the text view does not push its own selection back onto itself.
    XmlGui activeGui = cxt.getActiveGui();
    if (activeGui != null) {
      return activeGui.getUsage() != XmlUsage.XML_CODE_EDITOR;
    } else {
      return true;
    }
  }

}
