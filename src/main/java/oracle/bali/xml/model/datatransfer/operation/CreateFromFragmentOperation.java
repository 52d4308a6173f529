/*
 * Inserts a document fragment that has no original nodes or range, meaning newly created content
 * rather than a copy. It reuses CopyOperation's position check and insertion helper. apply wraps
 * the insertion, and an optional follow-up task taken from the data's metadata, in one outer
 * transaction named by getDisplayName. The transaction is cancelled when the insertion yields no
 * nodes.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Collection;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.model.task.StandardTransactionTask;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

import org.w3c.dom.DocumentFragment;

class CreateFromFragmentOperation
    extends AbstractPositionTargetingOperation 
{


    public boolean apply(final AbstractModel model, 
                         final DomPosition pos,
                         TransferDataInfo data,
                         final TransactionToken token)
        throws IOException, XmlCommitException
    {
        // Standard fetch. A null fragment returns false without starting any transaction.
        final DocumentFragment fragment = (DocumentFragment) data.getData(FetchMode.STANDARD, false);
        if (fragment != null)
        {
            final String txnName = getDisplayName(model, data);
            // optional task to run after the fragment has been inserted
            final StandardTransactionTask callback 
                    = (StandardTransactionTask) data.getMetadata(
                            XmlTransferUtils.KEY_TASK_TO_EXECUTE_AFTER_INSERTING_FRAGMENT);
            // Unlike CopyOperation, the result comes from the outer task's run, so a cancelled
            // transaction can be reported to the caller.
            boolean ok = new FixedNameTransactionTask(txnName)
            {
                protected void performTask(AbstractModel model)
                    throws XmlCommitException
                {
                    Collection ret = CopyOperation.__insertNodes(model, 
                                           pos, 
                                           fragment, 
                                           txnName, token);
                    // A null collection from the helper means nothing was inserted, so the outer
                    // transaction is cancelled.
                    if (ret == null)
                    {
                        cancelTask();
                    }

                    if (callback != null)
                    {
                        // Running the callback inside the outer task puts its edits in the same
                        // transaction as the insertion.
                        callback.runThrowingXCE(model);
                    }
                }
            }.runThrowingXCE(model);
            return ok;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets the display name of this operation.
     * @return the display name, including the data description if available
     */
    public String getDisplayName(AbstractModel model, TransferDataInfo info)
    {
        String infoDesc = info == null 
                            ? null : (String) info.getMetadata(TransferDataInfo.METADATA_MEDIUM_DESCRIPTION);

        if (infoDesc == null)
        {
            return model.getTranslatedString("DragCreate");
        }
        else
        {
            return model.getTranslatedString("DragCreate_Data", infoDesc);
        }
    }

    public float getSuitabilityRank()
    {
        return .9f; 
    }

    public int getSupportedActions()
    {
        return 1;
    }

    protected DataFlavor getRequiredDataFlavor()
    {
        return XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT;
    }

    protected boolean isValidData(AbstractModel model, 
                                  TransferDataInfo info, 
                                  Object datum)
    {
        // The negated check keeps this operation apart from CopyOperation, which needs original
        // nodes or a range.
        return super.isValidData(model, info, datum)
                && ((datum == null) || (datum instanceof DocumentFragment)) 
                && !XmlTransferUtils.hasOriginalNodesOrRange(info);
    }

    protected boolean isValidPosition(AbstractModel model, 
                                      DomPosition pos, 
                                      TransferDataInfo info,
                                      Object datum)
    {
        if (!super.isValidPosition(model, pos, info, datum))
        {
            return false;
        }
        // Same rules as CopyOperation: the resolver must allow another child here, and the
        // fragment or key list must be a valid insertion.
        return CopyOperation.__isValidPosition(model, pos, info, datum);
    }
    
    protected DomPosition convertPosition(AbstractModel model,
                                          DomPosition originalPos,
                                          Object datum)
    {
        return model.convertInsertionPosition(originalPos);
    }
}
