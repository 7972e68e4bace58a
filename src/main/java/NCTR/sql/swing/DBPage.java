package NCTR.sql.swing;

import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JSplitPane;

/**
    a DBForm with an entry list from a DBTableView
 */

public class DBPage extends JSplitPane implements DBItemGroup{
    DBTableView view = null;
    DBForm form = null;

    public DBPage(String viewName, String formName) {
        this();
        setArgs(viewName,formName);
    }

    public DBPage() {
        // Placeholders shown until setArgs replaces the top and bottom components.
        super(JSplitPane.VERTICAL_SPLIT, new JLabel("Loading Detail"), new JLabel("Loading List"));
    }

    /**
        Creates the DBTableView from viewName and the DBForm from formName
    */
    public void setArgs (String viewName, String formName) {
        // The view is set first, so setForm links the new form to it.
        setView(new DBTableView(viewName, false));
        setForm(new DBForm(formName));
    }

    /**
     * Links both directions, skipping a null side, so either setter may run first.
     */
    private void makeMatch() {
        if (view!=null) {
            view.setDetail(form);
        }
        if (form!=null) {
            form.setView(view);
        }
    }

    public DBForm getForm() {
        return form;
    }
    public void setForm(DBForm f) {
        form = f;
        makeMatch();
        setTopComponent(form);
    }

    public DBTableView getView() {
        return view;
    }

    public void setView(DBTableView v) {
        view = v;
        makeMatch();
        setBottomComponent(v);
    }


    /**
    *       Saves the form's data.
    */
    public void save() throws SQLException {
		form.save();
    }

    /**
    *       Gets the form's data from the Database
    */
    public void refresh()throws SQLException {
		form.refresh();
    }

    /**
    *       Empties the form's entries
    */
    public void empty(){
		form.empty();
    }
}
