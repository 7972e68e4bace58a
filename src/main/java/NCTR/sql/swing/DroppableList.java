/*
 * Makes an AWT list a drop target for copy drops: text offered as a plain string is appended as a
 * new item, other data is rejected, and a drop whose data cannot be read is completed as failed.
 */
package NCTR.sql.swing;

import java.awt.List;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

/**
 * A list that adds the text dropped onto it as a new item.
 */
public class DroppableList extends List {

  public DroppableList() {
    new DropTarget(this, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
      public void drop(DropTargetDropEvent dtde) {
        try {
          if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            // The cast holds because stringFlavor data is a String; success is reported only after
            // the item is added.
            add((String)dtde.getTransferable().getTransferData(DataFlavor.stringFlavor));
            dtde.dropComplete(true);
          }
          else {
            dtde.rejectDrop();
          }
        }
        catch (Exception e) {
          System.err.println("Drop failed: " + e);
          dtde.dropComplete(false);
        }
      }
    }, true);
  }
}
