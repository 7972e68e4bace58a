/*
 * A table cell editor whose cells hold Swing components. getTableCellEditorComponent records the
 * clicked row and that cell's component. On a mouse press, shouldSelectCell copies seven strings
 * for that row into a BibFrame and shows the frame. It then replays a release and a click on the
 * cell's innermost component. Stop and cancel notify registered CellEditorListeners.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class JComponentCellEditor implements TableCellEditor {
	protected EventListenerList ell = new EventListenerList();
	protected transient ChangeEvent ce = null;
	protected JComponent editorCp = null;
	protected JComponent container = null;
	/**
	 * Indexed by table row; each element is a Vector whose entries 0 through 6 are cast to String,
	 * so shorter rows or non-String entries throw.
	 */
	Vector bibVecVec;
	
	/**
	 * Written by getTableCellEditorComponent and read by shouldSelectCell, so the table must
	 * request the editor before selection is checked.
	 */
	int rowClicked;
	/**
	 * One frame is reused for every click and refilled each time.
	 */
	BibFrame bf = new BibFrame();

	JComponentCellEditor(Vector xbibVecVec){
		bibVecVec = xbibVecVec;
	}	
	public Component getComponent() {
		return editorCp;
	}

	public Object getCellEditorValue() {
		// The editor's value is the component itself, not data taken from it.
		return editorCp;
	}

	public boolean isCellEditable(EventObject eo) {
		return true;
	}

	public boolean shouldSelectCell(EventObject eo) {

		if( editorCp != null ) {
			// Only a press acts here; other events and a missing editor just return false.
			if( (eo instanceof MouseEvent) && ( ((MouseEvent)eo).getID() == MouseEvent.MOUSE_PRESSED)) {
				String title = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(0);
				bf.setTitle(title);
						
				String lab = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(1);
				bf.setLab(lab);

				String author = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(2);
				bf.setAuthor(author);

				String publisher = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(3);
				bf.setPublisher(publisher);

				String vol = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(4);
				bf.setVol(vol);

				String page = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(5);
				bf.setPage(page);
				
				String pubdate = (String) ((Vector) bibVecVec.elementAt(rowClicked)).elementAt(6);
				bf.setPubdate(pubdate);
				
				bf.setRefNum(1);

				bf.setVisible(true);
					
				// Targets the deepest child at point (3,3) of the cell component, so a control
				// inside the cell receives a release followed by a click.
				Component dispatchCp = SwingUtilities.getDeepestComponentAt(editorCp, 3, 3);
				MouseEvent e = (MouseEvent) eo;
				MouseEvent e2 = new MouseEvent(dispatchCp,
						MouseEvent.MOUSE_RELEASED,
						e.getWhen() + 100000,
						e.getModifiers(),
						3,
						3,
						e.getClickCount(),
						e.isPopupTrigger());

				dispatchCp.dispatchEvent(e2);
				
				// The click is stamped one millisecond after the synthetic release, keeping the
				// two events in order.
				e2 = new MouseEvent(dispatchCp,
						MouseEvent.MOUSE_CLICKED,
						e.getWhen() + 100001,
						e.getModifiers(),
						3,
						3,
						1,
						e.isPopupTrigger());

				dispatchCp.dispatchEvent(e2); 
			}
			// Returning false keeps the table from selecting the cell.
			return false;
		}

		return false;
	}

	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}

	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	public void addCellEditorListener(CellEditorListener l) {
		ell.add(CellEditorListener.class,l);
	}

	public void removeCellEditorListener(CellEditorListener l) {
		ell.remove(CellEditorListener.class,l);
	}

	protected void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = ell.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==CellEditorListener.class) {
				// Created once on first use and then shared by all later stop and cancel
				// notifications.
				if (ce == null) ce = new ChangeEvent(this);
				((CellEditorListener)listeners[i+1]).editingStopped(ce);
			}
		}
	}

	protected void fireEditingCanceled() {
		// Guaranteed to return a non-null array
		Object[] listeners =  ell.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==CellEditorListener.class) {
				if (ce == null) ce = new ChangeEvent(this);
				((CellEditorListener)listeners[i+1]).editingCanceled(ce);
			}
		}
	}

	public Component getTableCellEditorComponent(JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column) {
		
		rowClicked = row;
		// The cell value must itself be a JComponent, or this cast throws.
		editorCp = (JComponent) value;
		container = table;
		
		return editorCp;
	}
	
}
