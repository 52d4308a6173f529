/*
 * Creates a new node from an XmlKey dropped or pasted at a position. Positions are converted by
 * the model and then accepted if the resolver allows another child there. When the key is
 * available it must also be a valid insertion. apply inserts the key with model.insertXmlKey
 * inside an unnamed transaction, which is cancelled when no node is produced.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Collections;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.task.NoNameTransactionTask;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

import org.w3c.dom.Node;

/**
 * @hide
 */
class CreateFromXmlKeyOperation
    extends AbstractPositionTargetingOperation 
{

    public boolean apply(final AbstractModel model, 
                         final DomPosition pos,
                         TransferDataInfo data,
                         final TransactionToken token)
        throws IOException, XmlCommitException
    {
        // A null key returns false without starting a transaction.
        final XmlKey key = (XmlKey) data.getData(FetchMode.STANDARD, false);
        if (key != null)
        {
            new NoNameTransactionTask()
            {
                protected void performTask(AbstractModel model)
                    throws XmlCommitException
                {
                    model.getContext().setTransactionToken(token);
                    Node node = model.insertXmlKey(key, pos);
                    if (node == null)
                    {
                        cancelTask();
                    }
                }
            }.runThrowingXCE(model);
            // Returns true whenever a key was fetched, even if the task cancelled itself because
            // insertXmlKey returned null.
            return true;
        }
        else
        {
            return false;
        }
    }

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

    protected boolean isValidData(AbstractModel model, 
                                  TransferDataInfo info, 
                                  Object datum)
    {
        // Unlike the fragment operations, there is no check for original nodes or range here; only
        // the datum type matters.
        return super.isValidData(model, info, datum)
                && ((datum == null) || (datum instanceof XmlKey));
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

        if (pos == null)
        {
            return false;
        }

        // check min/maxOccurs
        if (!model.getXmlMetadataResolver().canAddChild(pos))
        {
            return false;
        }

        if (datum == null)
        {
            // With no materialized key, only the child-count check applies, so the position is
            // accepted.
            return true; // we *can* drop there
        }
        else
        {
            // The key is wrapped in a one-element list to fit the list form of isValidInsertion
            // that the fragment operations also use.
            return model.getXmlMetadataResolver().isValidInsertion(
                    pos, Collections.singletonList(datum));
        }
    }
    
    protected DomPosition convertPosition(AbstractModel model,
                                          DomPosition originalPos,
                                          Object datum)
    {
        return model.convertInsertionPosition(originalPos);
    }
    
    protected DataFlavor getRequiredDataFlavor()
    {
        return XmlTransferUtils.FLAVOR_XMLKEY;
    }

}
