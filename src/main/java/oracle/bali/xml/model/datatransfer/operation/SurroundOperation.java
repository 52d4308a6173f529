/*
 * Surrounds a single DOM node using an XmlKey taken from the transferred data. It first reports
 * which candidate node qualifies. It then applies the surround inside a named transaction on the
 * base model, selecting the node and surrounding that selection.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

import org.w3c.dom.Node;

class SurroundOperation extends AbstractNodeTargetingOperation
{
  public String getDisplayName(AbstractModel model, TransferDataInfo info)
  {
    // The medium description, when present, is put into the translated name. A null info or a
    // missing description falls back to the plain name.
    String infoDesc = (info == null)
      ? null
      : (String) info.getMetadata(TransferDataInfo.METADATA_MEDIUM_DESCRIPTION);

    if (infoDesc == null)
    {
      return model.getTranslatedString("DragSurround");
    }

    return model.getTranslatedString("DragSurround_Data",
                                     infoDesc);
  }

  public float getSuitabilityRank()
  {
    return 0.45f;
  }

  public int getSupportedActions()
  {
    // No action bits are set, so a test such as OperationProcessor's (mask & actions) > 0 never
    // passes. There this operation is considered only when the mask is SHOW_ALL_OPERATIONS.
    return 0;
  }

  protected DataFlavor getRequiredDataFlavor()
  {
    return XmlTransferUtils.FLAVOR_XMLKEY;
  }

  protected boolean applyImpl(
    final AbstractModel model,
    final Node node,
    final TransferDataInfo data,
    final TransactionToken token)
    throws IOException, XmlCommitException
  {
    final XmlKey key = (XmlKey) data.getData(FetchMode.STANDARD, false);

    if (key != null)
    {
      // The result is whatever the task run reports. A null key skips the task, so the method
      // returns false.
      return new FixedNameTransactionTask(getDisplayName(model, data)) {

        protected void performTask(AbstractModel model)
          throws XmlCommitException
        {
          model.getContext().setTransactionToken(token);

          Node target = node;

          // A view's node is mapped to its base-model node before selecting. A null mapping skips
          // the surround.
          if (model instanceof XmlView)
            target = ((XmlView) model).viewToModel(target);

          boolean ok = false;

          if (target != null)
          {
            XmlModel baseModel = (XmlModel) model.getBaseModel();
            baseModel.getSelection().set(target);

            Node ret = baseModel.surroundSelection(key);
            ok = (ret != null);
          }

          // A missing target or a null result from surroundSelection cancels the task.
          if (!ok)
          {
            cancelTask();
          }
        }
      }.run(model);
    }

    return false;
  }

  protected List getApplicableNodesForDataImpl(AbstractModel model,
                                                           List possibleNodes,
                                                           TransferDataInfo data)
  {
    for (Iterator itor = possibleNodes.iterator(); itor.hasNext(); )
    {
      Node node = (Node) itor.next();

      // Each node is tested on its own, and the first surroundable one is returned. For nodes [a,
      // b, c] where only b and c are surroundable, the result is [b].
      if (model.getXmlMetadataResolver().isSurroundable(new Node[] {node}))
      {
        return Collections.singletonList(node);
      }
    }

    return Collections.EMPTY_LIST;
  }
}
