package NCTR.sql.swing;

import java.awt.Button;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;

/**
 * A button whose label can be dragged (as text) to a drop target such as a DroppableList.
 */
public class DraggableButton extends Button implements DragGestureListener {

  DragSource dragSource;

  public DraggableButton(String label) {
    super(label);
    dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
  }

  public void dragGestureRecognized(DragGestureEvent dge) {
    dge.startDrag(DragSource.DefaultCopyDrop, new StringSelection(getLabel()), new DragSourceAdapter() {});
  }
}
