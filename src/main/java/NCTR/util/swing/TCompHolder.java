/*
 * Wraps one Component as drag-and-drop data offered under a single flavor whose MIME type marks a
 * reference valid only inside the running JVM. A request for any other MIME type yields null.
 */
package NCTR.util.swing;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/* Transferable that carries a component as a JVM-local object reference.
 * Not public.
 */
class TCompHolder implements Transferable {
	Component dragComp;

	static final DataFlavor[] DATAFLAVORS = new DataFlavor[1];

	static {
		try {
			// If the flavor cannot be built, the trace is printed and the array slot stays null.
			DATAFLAVORS[0] = new DataFlavor(
					"application/x-java-jvm-local-objectref");
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
	}

	public TCompHolder(Component c) {
		dragComp = c;
	}

	public static DataFlavor getJVMLocalObjDataFlavor() {
		return DATAFLAVORS[0];
	}

	public Object getTransferData(DataFlavor flavor) {
		if (flavor.isMimeTypeEqual("application/x-java-jvm-local-objectref")) {
			return dragComp;
		} else {
			return null;
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return DATAFLAVORS;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.isMimeTypeEqual("application/x-java-jvm-local-objectref");
	}
}
