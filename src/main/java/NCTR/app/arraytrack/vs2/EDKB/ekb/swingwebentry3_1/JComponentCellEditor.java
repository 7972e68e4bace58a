/*
 * Edits a table cell by handing back the component stored in the cell itself as the editor.
 * getTableCellEditorComponent records the row and that component, and it must run before
 * shouldSelectCell, which reads both. On a mouse press, shouldSelectCell fills one shared BibFrame
 * from the row's entry in bibVecVec, shows it, and replays a release and a click on the innermost
 * component at point (3,3). Stop and cancel requests go to registered CellEditorListeners through
 * the two fire methods.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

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
     * Indexed by table row; each element is a Vector whose first seven entries are strings, read
     * in the order title, lab, author, publisher, vol, page, pubdate.
     */
    Vector bibVecVec;
    /**
     * Set by getTableCellEditorComponent; an index past the end of bibVecVec makes the press
     * handler throw.
     */
    int rowClicked;
    /**
     * One frame is reused for every row, so each press overwrites the fields from the previous
     * one.
     */
    BibFrame bf = new BibFrame();

    JComponentCellEditor(Vector vec){
        this.bibVecVec = vec;
    }
    public Component getComponent() {
        return editorCp;
    }
    /**
     * The editor's value is the component itself, so the table gets back the same object that the
     * cell held.
     */
    public Object getCellEditorValue(){
        return editorCp;
    }

    public boolean isCellEditable(EventObject eo) {
        return true;
    }

    // On a mouse press, shows the bibliography of the clicked row and forwards
    // a release and a click to the component inside the cell.
    public boolean shouldSelectCell(EventObject eo) {
        // editorCp stays null until the table has asked for an editor component, so earlier events
        // are ignored.
        if (editorCp != null && eo instanceof MouseEvent) {
            if ((((MouseEvent)eo).getID() == MouseEvent.MOUSE_PRESSED)) {
                String title = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(0);
                bf.setTitle(title);
                String lab = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(1);
                bf.setLab(lab);
                String author = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(2);
                bf.setAuthor(author);
                String publisher = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(3);
                bf.setPublisher(publisher);
                String vol = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(4);
                bf.setVol(vol);
                String page = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(5);
                bf.setPage(page);
                String pubdate = (String)((Vector)bibVecVec.elementAt(rowClicked)).elementAt(6);
                bf.setPubdate(pubdate);
                bf.setRefNum(1);
                bf.setVisible(true);

                // (3,3) is in editorCp's own coordinates, so the events go to whatever component
                // sits near its top-left corner rather than under the real mouse point.
                Component dispatchCp = SwingUtilities.getDeepestComponentAt(editorCp, 3, 3);
                MouseEvent e = (MouseEvent) eo;
                // The synthetic events carry timestamps later than the press, and the click is
                // stamped after the release.
                MouseEvent e2 = new MouseEvent(dispatchCp,MouseEvent.MOUSE_RELEASED,e.getWhen()+100000,
                        e.getModifiers(), 3, 3, e.getClickCount(),e.isPopupTrigger());
                dispatchCp.dispatchEvent(e2);
                e2 = new MouseEvent(dispatchCp,MouseEvent.MOUSE_CLICKED, e.getWhen()+100001,
                        e.getModifiers(), 3, 3, 1, e.isPopupTrigger());
                dispatchCp.dispatchEvent(e2);
            }
        }
        // Returning false, even after a press, tells the table not to select the cell.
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
        ell.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        ell.remove(CellEditorListener.class, l);
    }

    protected void fireEditingStopped() {
        Object[] listeners = ell.getListenerList();
        // EventListenerList stores alternating class and listener entries, so the loop steps by 2
        // from the last pair and notifies listeners in reverse order of registration.
        for (int i=listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==CellEditorListener.class) {
                // One ChangeEvent is created lazily and then shared by all later notifications.
                if (ce == null) ce = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingStopped(ce);
            }
        }
    }

    protected void fireEditingCanceled() {
        Object[] listeners = ell.getListenerList();
        for (int i=listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==CellEditorListener.class) {
                if (ce == null) ce = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingCanceled(ce);
            }
        }
    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row, int column) {
        rowClicked = row;
        // The cell value must be a JComponent; any other value throws ClassCastException here.
        editorCp = (JComponent)value;
        container = table;
        return editorCp;
    }
}
