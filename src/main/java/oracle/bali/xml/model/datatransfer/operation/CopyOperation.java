/*
 * Copies a document fragment into the model when the transfer data carries original nodes or a
 * range. Each hovered position is first converted by the model; it is then accepted only if the
 * resolver allows another child there and the fragment, or its XmlKey list when no fragment is
 * available, is a valid insertion. apply fetches the fragment in standard mode and inserts it
 * through __insertNodes inside a transaction named by getDisplayName. The two static helpers are
 * also used by CreateFromFragmentOperation.
 */
package oracle.bali.xml.model.datatransfer.operation;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.share.TransactionToken;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

import org.w3c.dom.DocumentFragment;

/**
 * @hide
 */
class CopyOperation
    extends AbstractPositionTargetingOperation 
{
    public boolean apply(final AbstractModel model, 
                         final DomPosition pos,
                         TransferDataInfo data,
                         final TransactionToken token)
        throws IOException, XmlCommitException
    {
        // Validation fetches with NO_SIDE_EFFECTS, but applying uses STANDARD mode to get the real
        // fragment. A null fragment means nothing is inserted.
        DocumentFragment fragment = (DocumentFragment) data.getData(FetchMode.STANDARD, false);
        if (fragment != null)
        {
            final String txnName = getDisplayName(model, data);
            final Collection ret = __insertNodes(
                    model, pos, fragment, txnName, token);
            // Success means insertNodes returned a collection; a null result counts as failure.
            return ret != null;
        }
        else
        {
            return false;
        }
    }

    public String getDisplayName(AbstractModel model, TransferDataInfo info)
    {
        // A null info or missing description falls back to the plain "DragCopy" string.
        String infoDesc = info == null 
                            ? null : (String) info.getMetadata(TransferDataInfo.METADATA_MEDIUM_DESCRIPTION);

        if (infoDesc == null)
        {
            return model.getTranslatedString("DragCopy");
        }
        else
        {
            return model.getTranslatedString("DragCopy_Data", infoDesc);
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
        // Copy requires original nodes or a range. CreateFromFragmentOperation requires the
        // opposite, so for any one info at most one of the two passes this check.
        return super.isValidData(model, info, datum)
                && ((datum == null) || (datum instanceof DocumentFragment)) 
                && XmlTransferUtils.hasOriginalNodesOrRange(info);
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
        return __isValidPosition(model, pos, info, datum);
    }
    
    protected DomPosition convertPosition(AbstractModel model,
                                          DomPosition originalPos,
                                          Object datum)
    {
        // Lets the model move the hovered position to an insertion point before it is validated. A
        // null result makes the base class skip the position.
        return model.convertInsertionPosition(originalPos);
    }
    
    static boolean __isValidPosition(AbstractModel model, 
                              DomPosition pos, 
                              TransferDataInfo info,
                              Object datum)
    {
        // check min/maxOccurs
        if (!model.getXmlMetadataResolver().canAddChild(pos))
        {
            return false;
        }

        // The datum can be null when it was not materialized, or when the lightweight fetch threw
        // IOException. In that case the check falls back to the XmlKey list in the metadata, and
        // any position is accepted when that list is absent.
        if (datum == null)
        {
            List keys = (List)info.getMetadata(
                                           XmlTransferUtils.KEY_XMLKEY_LIST);
            if (keys == null)
            {
                return true;
            }
            return model.getXmlMetadataResolver().isValidInsertion(pos, keys);
        }
        else
        {

            // The cast is sound here because isValidData only lets through null or a
            // DocumentFragment.
            DocumentFragment fragment = (DocumentFragment) datum;
            return model.getXmlMetadataResolver().isValidInsertion(pos,
                                                          fragment.getChildNodes());
        }
    }

    static Collection __insertNodes(final AbstractModel model,
                              final DomPosition pos,
                              final DocumentFragment fragment,
                              final String txnName,
                              final TransactionToken token)
        throws XmlCommitException
    {
        // This one-element array carries the insert result out of the anonymous task, since a
        // local variable captured by the inner class must be final.
        final Collection[] ret = new Collection[1];
        new FixedNameTransactionTask(txnName)
        {
            protected void performTask(AbstractModel model)
                throws XmlCommitException
            {
                // The token is set first, so the import and insert run under the caller's
                // transaction token.
                model.getContext().setTransactionToken(token);
                // A deep importNode makes a copy owned by the model's document, so nodes that
                // belong to another document can be inserted while the source fragment stays
                // untouched.
                DocumentFragment imported 
                    = (DocumentFragment) model.getDocument().importNode(fragment, true);
                ret[0] = model.insertNodes(pos,
                      "internal __insertNodes transaction",
                      DomUtils.nodeListToList(imported.getChildNodes()),
                      true);
                return;
            }
        }.runThrowingXCE(model);
        // Holds null if insertNodes returned null, and callers treat that as failure.
        return ret[0];
    }
}
