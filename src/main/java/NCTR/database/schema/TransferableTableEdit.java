package NCTR.database.schema;

import NCTR.database.TableEdit;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * A TransferableTableEdit wraps a TableEdit so that it can be passed
 *  in local (same JVM) data transfer actions.
 *  
 *  To create an instance, just pass in your TableEdit instance.
 */
class TransferableTableEdit
	implements Transferable
{
	public static final DataFlavor TABLEEDIT_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref","Transferable TableEdit");

	TableEdit tableEdit;

	public TransferableTableEdit(TableEdit te) {
		tableEdit = te;
	}

	public TableEdit getTransferData(DataFlavor flavor)
	{
		if (flavor.equals(TABLEEDIT_FLAVOR)) return tableEdit;
		return null;
	}

	public DataFlavor[]	getTransferDataFlavors()
	{
		return new DataFlavor[] { TABLEEDIT_FLAVOR }; 
	}

	public boolean	isDataFlavorSupported(DataFlavor flavor)
	{
		return flavor.equals(TABLEEDIT_FLAVOR);
	}

}
