/*
 * Lets one TableEdit component be dragged onto another so that the target is filtered through the
 * source. Dragging exports a TransferableTableEdit wrapping the source as a copy; dropping unwraps
 * it and hands source and target to the shared CrossTableEditFilteringHandler. Holding Ctrl when
 * the drag starts turns off option prompts for that drop.
 */
package NCTR.database.schema;

import NCTR.database.TableEdit;
import NCTR.util.UserCanceledException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A class for handling drag and drop navigation down tree of joinable tables
 *
 * @see NCTR.database.schema.TransferableTableEdit
*/
class TableEditTransferHandler extends TransferHandler
{
	/**
	 * Receives the source and target of every accepted drop.
	 */
	protected CrossTableEditFilteringHandler crossTableEditFilteringHandler;
	/**
	 * Written when a drag starts and read at drop time, so a handler shared by several components
	 * carries the value of the most recent drag.
	 */
	protected boolean allowPromptForOptions;

	public  TableEditTransferHandler(CrossTableEditFilteringHandler cross_te_filtering_handler)
	{
		crossTableEditFilteringHandler=cross_te_filtering_handler;
	}

	public int getSourceActions(JComponent c) {
            return COPY;
        }

	/**
	 * Only drags offering TABLEEDIT_FLAVOR are accepted; any other flavor makes the drop target
	 * refuse.
	 */
	public boolean canImport(JComponent comp, DataFlavor transfer_flavors[]) {
            for (DataFlavor flavor : transfer_flavors) {
                if (flavor.equals(
                    TransferableTableEdit.TABLEEDIT_FLAVOR)) {
                    return true;
                }
            }
            return false;
        }

	protected Transferable createTransferable(JComponent c)
	{
            if (c instanceof TableEdit) {
                return new TransferableTableEdit((TableEdit)c);
            }
            // Components that are not a TableEdit fall back to the default TransferHandler export.
            return super.createTransferable(c);
	}

	public void exportAsDrag(JComponent comp, InputEvent e, int action)
	{
            super.exportAsDrag(comp, e, action);
            // Ctrl held at drag start gives false, and importData passes that on to applyFilter.
            allowPromptForOptions=!e.isControlDown();
	}


	public Icon getVisualRepresentation(Transferable t)
	{
            if ( t instanceof TransferableTableEdit )
            {
                // The drag image is the source TableEdit's new-filter-row icon.
                TableEdit te = ((TransferableTableEdit)t).getTransferData(TransferableTableEdit.TABLEEDIT_FLAVOR);
                return(te.getNewFilterRowIcon());
            }
            else
                return(null);
	}

	public boolean importData(JComponent comp, Transferable transferable)
	{
            TableEdit src_te, tgt_te;
            tgt_te = (comp instanceof TableEdit ? (TableEdit)comp :  null);
            try
            {

                // The flavor was already verified by the "canImport" method
                // above before the user dragged the item anywhere
                src_te=(TableEdit)transferable.getTransferData(TransferableTableEdit.TABLEEDIT_FLAVOR);

                // A drop is refused when the target is not a TableEdit or the source is dropped
                // onto itself.
                if (src_te == null || tgt_te == null)
                    return false;
                if (src_te == tgt_te)
                    return false;

                // A missing relationship prints a message, a user cancel returns quietly, and any
                // other Throwable is logged; each returns false, so no exception escapes the drop.
                crossTableEditFilteringHandler.applyFilter(src_te,tgt_te,true,true,
                                                        allowPromptForOptions);

                return true;
            }
            catch (RelationshipNotFoundException nrfe)
            {
                System.out.println("No relationship found between src and tgt");
                return false;
            }
            catch (UserCanceledException uce)
            {
                return(false);
            }
            catch (Throwable t)
            {
                System.err.println("Unexpected exception during drop: "+t.getMessage());
                t.printStackTrace();
                return(false);
            }
	}
}
