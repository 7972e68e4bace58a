/*
 * Presents rows loaded from one or more SQL views as a Swing table, with a search field that scans
 * the chosen column and an optional drop-down for switching views. Typing, view changes and column
 * clicks all go through processChange, which compares the current view, column and load pattern
 * with those of the last load. It either searches the rows already loaded or asks the current
 * DBView to load new data asynchronously. While a load is pending, searchPending blocks further
 * changes and row events; actionPerformed clears it when the loader reports completion or an
 * error. Row and cell events are forwarded to the current view's DBTableViewDetail.
 */
package NCTR.sql.swing;

import NCTR.sql.GlobalObjectCache;
import NCTR.swing.ImageComponent;
import NCTR.swing.table.StringMatrix;
import NCTR.swing.table.StringTable;
import NCTR.swing.table.TableActionEvent;
import NCTR.swing.table.TableActionListener;
import NCTR.util.SessionEnv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** <p><tt>DBTableView</tt> is intended for scanning through data from an
  * SQL database where the important columns are used for searching,
  * and perhaps others for selection, and the rest of the data appears
  * in slick column format.</p>
  */
public class DBTableView extends JPanel implements ActionListener,
         TableActionListener, DBItemGroup {
    /**
     * Header of the column being searched; reset to column 1 after each completed load, and empty
     * when that column has no name.
     */
    String columnName = "";
    /**
     * Index into dbViews of the view being shown; every per-view call goes through it, so it must
     * stay within the array.
     */
    int dbViewIndex = 0;
    DBView[] dbViews = new DBView[0];

    /**
     * The lastColumnName, lastSearch and lastView fields record what the most recent load was for.
     * They start as "," and -1 so the first processChange never counts as already loaded.
     */
    String lastColumnName = ",";
    String lastSearch = ",";
    int lastView = -1;

    JTextField searchField;
    /**
     * True from the moment processChange or updateResult starts a load until actionPerformed gets
     * a "ViewLoader Done" or "ViewLoader Error" event. While it is set, processChange and the row
     * handlers return without doing anything.
     */
    boolean searchPending = false;
    /**
     * When false, processChange puts "%" in front of the pattern it hands to the view.
     */
    boolean startsWithFlag = true;

    JPanel statusImagePanel;
    JLabel statusLabel;
    StringTable stringTable;
    JComboBox viewChoice;
    ImageComponent waitImageComponent;
    static Image waitImage = null;
    static int initCalled = 0;

/** Number of leading search characters passed on to the database load.
  * Zero means the load pattern is always empty and matching is done
  * in the loaded table. */
    static final int SEARCH_LIMIT = 0;
    boolean doInitialLoad = true;
    /**
     * Set around programmatic changes to the search field so that the document listener does not
     * start another processChange.
     */
    boolean ignoreTextChange = false;
    Dimension MINIMUM_SIZE = new Dimension(50, 50);
    JPanel searchPanel;
    /**
     * When true, getLoadPattern writes the view's limit message and the search text to the status
     * line.
     */
    boolean reportSearchStatus = true;

    /**
     * A single static listener serves every instance. It walks up the parent chain from the combo
     * box that fired the event to find the DBTableView that owns it, then lets that view decide
     * whether anything changed.
     */
    private static ItemListener viewChoiceListener = new ItemListener() {
        public void itemStateChanged(ItemEvent ie) {
            Component c = (Component) ie.getSource();
            while (c != null && ! (c instanceof DBTableView))
                c = c.getParent();
            if (c != null && c instanceof DBTableView)
                ((DBTableView) c).checkView();
        }
    };

    public DBTableView(DBView one) {
        this(one, true);
    }

    /**
     * The view is stored before init runs, so init can list it in the combo box and start the
     * first load. The processChange call after init then returns at once, because that first load
     * has already set searchPending.
     */
    public DBTableView(final DBView one, boolean do_initial_load) {
        dbViews = new DBView[1];
        dbViews[0] = one;
        doInitialLoad = do_initial_load;
        init();
        if (doInitialLoad)
            processChange();
    }

    public DBTableView(final DBView[] def) {
        dbViews = def;
        init();
        if (doInitialLoad)
            processChange();
    }

    /**
     * doInitialLoad is set before init, but dbViews is still empty then, so init's processChange
     * returns early. The actual load comes from setArgs or setSQL. A cached "DBTABLEVIEW."+vname
     * item supplies the arguments; if there is none, vname itself is taken as SQL text.
     */
    public DBTableView(String vname, boolean _doInitialLoad) {
        doInitialLoad = _doInitialLoad;
        init();
        DBPageItem pi = (DBPageItem)
           GlobalObjectCache.getObject("DBTABLEVIEW." + vname);
        if (pi != null)
            setArgs(pi.arg1, pi.arg2);
        else
            setSQL(vname);
    }

    public DBTableView(String vname) {
        init();
        DBPageItem pi = (DBPageItem)
           GlobalObjectCache.getObject("DBTABLEVIEW." + vname);
        if (pi != null)
            setArgs(pi.arg1, pi.arg2);
        else
            setSQL(vname);
    }

    public DBTableView() {
        init();
    }

    /**
     * A first argument that starts with a lowercase "select " is treated as SQL and the second
     * argument as limits. Any other first argument is read as a list of view names.
     */
    public void setArgs(String arg1, String arg2) {
        if (arg1.startsWith("select ")) {
            setSQL(arg1);
            setLimits(arg2);
        } else
            setDBViews(arg1);
    }

    /**
     * Replaces all views with one view labelled "unlabeled" built from the given SQL.
     */
    public void setSQL(String arg1) {
        dbViews = new DBView[1];
        dbViews[0] = new DBView("unlabeled", arg1);
        if (doInitialLoad)
            processChange();
    }

    /**
     * Only dbViews[0] is affected. The first list entry becomes the record limit and the second
     * the order-by value. Entries that are not numbers make Integer.parseInt throw
     * NumberFormatException.
     */
    public void setLimits(String arg2) {
        if (arg2 != null && arg2.length() > 0) {
            String[] list = DBPageItem.getList(arg2);
            if (dbViews[0] != null) {
                if (list.length > 0) {
                    int num = Integer.parseInt(list[0]);
                    dbViews[0].setRecLimit(num);
                }
                if (list.length > 1) {
                    int num = Integer.parseInt(list[1]);
                    dbViews[0].setOrderBy(num);
                }
            }
        }
    }

/** <p>Set up the nested <tt>DBView</tt>s for this page.</p>
  *  @param arg1 A list of names of <tt>DBPageItem</tt> objects found
  *   in the global cache representing <tt>DBView</tt>s for this page.
  *   Names not found are used as table names.
  */
    public void setDBViews(String arg1) {
        // Each name found in the global cache supplies a display name and SQL. Any other name
        // becomes a plain "select * from name" view with the name as its label.
        String[] list = DBPageItem.getList(arg1);
        dbViews = new DBView[list.length];
        for (int i = 0; i < list.length; i++) {
            DBPageItem pi = (DBPageItem) GlobalObjectCache.getObject(list[i]);
            if (pi != null)
                dbViews[i] = new DBView(pi.DispName, pi.arg1);
            else
                dbViews[i] = new DBView(list[i],
                                "select * from " + list[i]);
        }

        // The names are appended to the combo box after the array has been rebuilt, so each
        // entry's index matches its position in dbViews.
        for (int i = 0; i < dbViews.length; i++) {
            String view_name = dbViews[i].getName();
            viewChoice.addItem(view_name);
        }
        if (doInitialLoad)
            processChange();
    }

/** Set the detail view for this object.
  */
    public void setDetail(DBTableViewDetail detail) {
        for (int i = 0; i < dbViews.length; i++)
            dbViews[i].setDetail(detail);
    }

/** Set the limit on the number of records to return.
  */
    public void setRecLimit(int limit) {
        for (int i = 0; i < dbViews.length; i++)
            dbViews[i].setRecLimit(limit);
    }

/** Event handler for records loaded or error detected in the <tt>DBView</tt>
  * back-end database access.
  */
    public void actionPerformed(ActionEvent event) {
        String msg = event.getActionCommand();
        // The event source is the loaded matrix. The table shows it, column 1 becomes the search
        // column, and the last-load record is updated so the next processChange does not reload.
        if (msg.equals("ViewLoader Done")) {
            stringTable.setMatrix( (StringMatrix) event.getSource());
            columnName = stringTable.getColumnName(1);
            if (columnName == null)
                columnName = "";
            lastColumnName = columnName;
            lastView = dbViewIndex;
            stringTable.selectColumn(1);
            searchPending = false;
            setStatusImage(null);
            setStatus("");
            dbViews[dbViewIndex].setSelectedColumn(columnName);
            dbViews[dbViewIndex].setSearchPattern("", columnName);
            // Clearing the field with ignoreTextChange set keeps the document listener from
            // calling processChange and starting a second load.
            ignoreTextChange = true;
            searchField.setText("");
            ignoreTextChange = false;
        } else
        if (msg.equals("ViewLoader Error")) {
            searchPending = false;
            setStatusImage(null);
            setStatus("");
        }
    }

/** Call additionalWhere on the contained <tt>DBView</tt> which
  *  handles it.
  *  @param index Defines which <tt>DBView</tt> to affect.
  *  @param sql Additional restrictions for the <tt>where</tt> clause.
  */
    public void additionalWhere(int index, String sql) {
        // An index at or beyond the number of views is ignored.
        if (index < dbViews.length)
            dbViews[index].setAdditionalWhere(sql);
    }

    public void resetSQLString(String sql_str) {
        dbViews[dbViewIndex].resetSQLString(sql_str);
    }

/** Set the ordering of the records of the current <tt>DBView</tt>.
 */
    public void setOrderBy(int order_by) {
        dbViews[dbViewIndex].setOrderBy(order_by);
    }

/** Flags the current <tt>DBView</tt> in a manner that forces a db access
  *  to load data even if the entry not changed.
  */
    public void setLoadNeeded(boolean load) {
        dbViews[dbViewIndex].setLoadNeeded(load);
    }

/** Make sure the <tt>DBTableView</tt> is hidden.
  */
    public void destroy() {
        setVisible(false);
    }

/** Searches for a string in the currently selected column.
  * <p>The search is case insensitive.  In the event of a
  * non-exact match, the row before is hilighted.
  */
    void findMatch(String search) {
        // The comparison is case-insensitive and assumes the column is sorted in ascending order.
        // The scan stops at the first value that sorts after the pattern. That row is selected
        // only if it starts with the pattern; otherwise the row before it is selected. Example
        // with APPLE, BANANA, CHERRY in rows 1 to 3: "b" stops at BANANA and selects row 2. "BZ"
        // stops at CHERRY, which does not match, so row 2 is selected. An exact "BANANA" compares
        // equal, so the scan also stops at CHERRY and selects row 2.
        String pattern = search.toUpperCase();
        int col = stringTable.getColumnNumber(columnName);
        int last = stringTable.getNumRows();
        int sel_row = -1;
        int row = 1;
        for (row = 1; row < last; row++) {
            Object ob = stringTable.getElement(row, col);
            if (ob != null && ob instanceof String) {
                String val = ((String) ob).toUpperCase();
                if (val.compareTo(pattern) > 0) {
                    if (val.startsWith(pattern))
                        sel_row = row;
                    break;
                }
            }
        }
        // When no later value is found, row ends at getNumRows(), and the last data row is
        // selected. With no data rows, row 1 is selected.
        if (sel_row == -1)
            sel_row = row > 1 ? row - 1 : 1;
        stringTable.selectRow(sel_row);
        searchField.requestFocus();
    }

/** Load the data again even though nothing changed.
  */
    public void forceUpdate() {
        // Setting lastView to -1 makes the comparison in processChange fail, so the data is loaded
        // again.
        lastView = -1;
        processChange();
    }

/** Return the current viewing <tt>DBView</tt> of the table.
  */
    public DBView getCurDBView() {
        return dbViews[dbViewIndex];
    }

/** Return the index of the named <tt>DBView</tt> choice.
 */
    public int getDefIndex(String choice) {
        // An unknown name gives 0, the first view, instead of an error value.
        int ix = 0;
        for (int i = 0; i < dbViews.length; i++)
            if (dbViews[i].getName().equals(choice)) {
                ix = i;
                break;
            }
        return ix;
    }

    /**
     * Walks the parent chain to the nearest Frame. If there is none, a new JFrame is returned, so
     * callers always get a non-null container.
     */
    Container getFrame() {
        Container the_frame = this;
        do
            the_frame = the_frame.getParent();
        while (the_frame != null && ! (the_frame instanceof Frame));
        if (the_frame == null)
            the_frame = new JFrame();
        return the_frame;
    }

/** If set, displays the pattern being matched in the status line.
  *  @param rep Set to true to report match criteria.
  */
    public void setReportSearchStatus(boolean rep) {
        reportSearchStatus = rep;
    }

    /**
     * Besides returning the pattern, this updates the status line. Because SEARCH_LIMIT is 0,
     * min(0, length) is 0 and the result is always "". For example, a search text of "abc" still
     * yields "".
     */
    private String getLoadPattern() {
        String s = searchField.getText();
        if (dbViews.length > 0 && reportSearchStatus)
            setStatus(dbViews[dbViewIndex].getLimitMsg() +
                    " for '" + s + "' ");
        int len = min(SEARCH_LIMIT, s.length());
        return len == 0 ? "" : s.substring(0, len);
    }

    public int getNumRows() {
        return stringTable.getNumRows();
    }

    public Object getElement(int row, int col) {
        return stringTable.getElement(row, col);
    }

    public int getColumnNumber(String col_name) {
        if (stringTable == null)
            return -1;
        else
            return stringTable.getColumnNumber(col_name);
    }

/** Return a <tt>Properties</tt> list of the table row.
  * <p>The field names (or the column labels where no field name is
  * known) are used as the keys; the entries represent the strings.</p>
 */
    public Properties getRow(int r) {
        // Columns run from 1 to getNumColumns()-1. Because Properties is a Hashtable, a null cell
        // makes put throw NullPointerException. A cell that is not a String makes the cast throw
        // ClassCastException.
        Properties p = new Properties();
        int n = stringTable.getNumColumns();
        for (int c = 1; c < n; c++) {
            String col_alias = stringTable.getColumnName(c);
            String col_name = dbViews[dbViewIndex].getFieldNameFromAlias(col_alias);
            if (col_name == null)
                col_name = col_alias;
            p.put(col_name, (String) stringTable.getElement(r, c));
        }
        return p;
    }

/** Return a <tt>Properties</tt> list of the table row.
  * <p>The unqualified field names (or the column labels where no field
  * name is known) are used as the keys; the entries represent
  * the strings.</p>
 */
    public Properties getUnqualifiedRow(int r) {
        Properties p = new Properties();
        int n = stringTable.getNumColumns();
        for (int c = 1; c < n; c++) {
            String col_alias = stringTable.getColumnName(c);
            String col_name = dbViews[dbViewIndex].getUnqualifiedFieldNameFromAlias(col_alias);
            if (col_name == null)
                col_name = col_alias;
            p.put(col_name, (String) stringTable.getElement(r, c));
        }
        return p;
    }

    /**
     * A missing value gives 0. A value that is not numeric makes Integer.valueOf throw
     * NumberFormatException.
     */
    int getSelectedNum(String col) {
        int num = 0;
        String s = getSelectedString(col);
        if (s != null)
            num = Integer.valueOf(s).intValue();
        return num;
    }

    /**
     * Any RuntimeException from the lookup, such as an unknown column or no selected row, is
     * swallowed, and null is returned.
     */
    String getSelectedString(String col_str) {
        String val = null;
        if (stringTable != null) {
            try {
                int row = stringTable.getSelectedRow();
                int col = stringTable.getColumnNumber(col_str);
                Object ob = stringTable.getElement(row, col);
                if (ob != null && ob instanceof String)
                    val = (String) ob;
            } catch (RuntimeException e) {
                // this is OK, just means not found
            }
        }
        return val;
    }

    public int getViewIndex() {
        return dbViewIndex;
    }

    public void init() {
        stringTable = new StringTable(null);
        stringTable.setActualWidthFlag(true);
        searchField = new JTextField("", 15);
        viewChoice = new JComboBox();
        // The combo box is filled from whatever dbViews holds at this point. It is placed in the
        // search panel only when there is more than one view.
        for (int i = 0; i < dbViews.length; i++)
            viewChoice.addItem(dbViews[i].getName());
        if (dbViews.length > 0)
            viewChoice.setSelectedIndex(0);

        setLayout(new BorderLayout());
        String font_name = "Helvetica";
        Font use_small_font =
                new Font(font_name, Font.BOLD, 12);
        JPanel status_panel = new JPanel(new BorderLayout()) {
          public Insets getInsets() {
            return new Insets(5, 10, 5, 10);
          }
        };
        statusLabel = new JLabel("", JLabel.CENTER);
        statusLabel.setFont(use_small_font);
        status_panel.add(statusLabel, "West");
        statusImagePanel = new JPanel(new BorderLayout());
        status_panel.add(statusImagePanel, "East");
        status_panel.setBorder(new EtchedBorder());

        searchPanel = new JPanel();
        searchPanel.setLayout(new FlowLayout());
        searchPanel.add(new JLabel("Scan First Column for ", JLabel.RIGHT));
        searchPanel.add(searchField);

        addDefaultButtons();

        if (dbViews.length > 1) {
            searchPanel.add(new JLabel("in", JLabel.CENTER));
            searchPanel.add(viewChoice);
        }
        add(searchPanel, "North");
        add(status_panel, "South");
        add(stringTable, "Center");
        viewChoice.addItemListener(viewChoiceListener);
        // Both inserts and removals in the search field start processChange, so each keystroke
        // either searches the loaded rows or starts a load.
        searchField.getDocument().addDocumentListener(
              new DocumentListener() {
                public void changedUpdate(DocumentEvent de) {
                }

                public void insertUpdate(DocumentEvent de) {
                    if (! ignoreTextChange)
                        processChange();
                }

                public void removeUpdate(DocumentEvent de) {
                    if (! ignoreTextChange)
                        processChange();
                }
        });
        // Up and down move the table selection while the keyboard focus stays in the search field.
        // Enter acts like selecting the highlighted row.
        searchField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                switch (event.getKeyCode()) {
                case KeyEvent.VK_UP:
                    stringTable.selectUp(1);
                    break;
                case KeyEvent.VK_DOWN:
                    stringTable.selectDown(1);
                    break;
                case KeyEvent.VK_ENTER:
                    selectedRow(stringTable.getSelectedRow());
                    break;
                default:
                    break;
                }
            }
        });
        stringTable.addTableActionListener(this);
        // the wait image is loaded once and shared by all instances
        if (waitImage == null) {
            synchronized (DBTableView.class) {
                if (waitImage == null) {
                    waitImage = SessionEnv.getImage("wait.gif", this);
                }
            }
        }
        waitImageComponent = new ImageComponent(waitImage);
        // The status image panel is given the wait image's size, so its preferred size is the same
        // whether the image is shown or not.
        statusImagePanel.setPreferredSize(
                waitImageComponent.getPreferredSize());
        if (doInitialLoad)
            processChange();
    }

    private int getSelectedIndex() {
        int i = viewChoice.getSelectedIndex();
        if (i == -1)
            i = 0; // no selection; fall back to the first view
        return i;
    }

    /**
     * Runs only when the combo box selection differs from the view being shown. It stops the old
     * view's load and clears searchPending, so that processChange is not blocked by a load that
     * will no longer be reported.
     */
    private void checkView() {
        if (getSelectedIndex() != dbViewIndex) {
            searchField.setText("");
            dbViews[dbViewIndex].stopLoad();
            searchPending = false;
            processChange();
        }
    }

    int min(int first, int second) {
        return first < second ? first : second;
    }

/** Load data for the <tt>DBView</tt> if its pattern hasn't been
  * loaded already.
  * <p>Keeps track of changes in the viewing criteria.</p>
  */
    void processChange() {
        // When the view, column and load pattern all equal those of the last load, the typed text
        // is searched in the loaded rows. Otherwise a new load is started. With SEARCH_LIMIT at 0
        // the pattern is always "", so ordinary typing after a load only calls findMatch.
        if (searchPending)
            return;
        if (dbViews.length == 0)
            return;
        dbViewIndex = getSelectedIndex();
        // On a view change, the search column comes from the view's remembered selection instead
        // of the current table.
        if (lastView != dbViewIndex)
            columnName = dbViews[dbViewIndex].getSelectedColumn();
        String s = searchField.getText();
        String pat = getLoadPattern();
        if (lastView == dbViewIndex &&
                lastColumnName.equals(columnName) &&
                lastSearch.equals(pat)) {
            if (! s.trim().equals(""))
                findMatch(s);
        } else {
            // A load still running for the previously shown view is stopped before the new view is
            // loaded.
            if (lastView != dbViewIndex && lastView != -1)
                dbViews[lastView].stopLoad();
            lastView = dbViewIndex;
            lastColumnName = columnName;
            lastSearch = pat;
            if (startsWithFlag)
                dbViews[dbViewIndex].setSearchPattern(pat, columnName);
            else
                dbViews[dbViewIndex].setSearchPattern("%" + pat, columnName);
            // The flag is set before loadData is called. Any calls that arrive before
            // actionPerformed then return at once, including the extra processChange in the
            // constructors.
            searchPending = true;
            StringMatrix string_matrix;
            // The current matrix is passed to the view for reuse only when the view reports that
            // its column structure is unchanged; otherwise null is passed.
            if (dbViews[dbViewIndex].isColumnStructureUnchanged())
                string_matrix = stringTable.getMatrix();
            else
                string_matrix = null;

// if pattern is blank, then use limit (if requested)

            boolean use_limit = pat.length() == 0;
            boolean loading = dbViews[dbViewIndex].
                    loadData(string_matrix, this, use_limit);
            // The wait image and message appear only when loadData reports that a load started.
            if (loading) {
                setStatusImage(waitImageComponent);
                setStatus("LOADING  . . .  PLEASE WAIT");
            }
        }
    }

    public void selectCol(int row, int col) {
        if (searchPending)
            return;
        DBTableViewDetail curDetail = dbViews[dbViewIndex].getDetail();
        if (curDetail != null)
            curDetail.selectedCell(row, this, stringTable.getColumnName(col));
    }

    /**
     * If the column is not found, the panel falls back to view 0, that view's remembered column
     * and table column 1, and resets the combo box to match.
     */
    public void selectColumn(String name) {
        if (searchPending)
            return;
        int col;
        try {
            col = stringTable.getColumnNumber(name);
        } catch (RuntimeException e) {
            System.out.println("Column not found!");
            dbViewIndex = 0;
            name = dbViews[dbViewIndex].getSelectedColumn();
            viewChoice.setSelectedItem(dbViews[dbViewIndex].getName());
            col = 1;
        }
        searchField.setText("");
        stringTable.selectColumn(col);
        if (name == null)
            name = "";
        columnName = name;
    }

    /**
     * Events are ignored for row -1 or while a load is pending, since the rows may be about to be
     * replaced.
     */
    public void hilitedRow(int row_num) {
        if (row_num == -1 || searchPending)
            return;
        DBTableViewDetail curDetail = dbViews[dbViewIndex].getDetail();
        if (curDetail != null)
            curDetail.hilitedRow(row_num, this);
    }

/** Return the row selected.
  * @return The row number (from 1) that is selected.
  */
    public int getSelectedRow() {
        return stringTable.getSelectedRow();
    }

/** Set the row selected.
  * @param row_num The row number (from 1) to select.
  */
    public void setSelectedRow(int row_num) {
        // Selecting a row in code triggers the same detail notification as a user selection.
        stringTable.setSelectedRow(row_num);
        selectedRow(getSelectedRow());
    }

    public void selectedRow(int row_num) {
        if (row_num == -1 || searchPending)
            return;
        DBTableViewDetail curDetail = dbViews[dbViewIndex].getDetail();
        if (curDetail != null)
            curDetail.selectedRow(row_num, this);
        searchField.requestFocus();
    }

    /**
     * An index at or beyond the number of views leaves the current view unchanged. Changing the
     * combo box can also fire the shared item listener. forceUpdate then reloads even when the
     * view is the same.
     */
    public void selectView(int i) {
        if (i < dbViews.length)
            dbViewIndex = i;
        viewChoice.setSelectedIndex(dbViewIndex);
        if (getSelectedIndex() != dbViewIndex) {
        }
        searchField.setText("");

        forceUpdate();
    }

    public void selectView(String choice) {
        selectView(getDefIndex(choice));
    }

    /**
     * The label is invalidated and the panel validated, so the layout adjusts to the new text
     * width.
     */
    public void setStatus(String msg) {
        statusLabel.setText(msg);
        statusLabel.invalidate();
        validate();
    }

    /**
     * Passing null removes any image, which is how the wait indicator is hidden.
     */
    public void setStatusImage(ImageComponent image_comp) {
        statusImagePanel.removeAll();
        if (image_comp != null)
            statusImagePanel.add(image_comp, "Center");
        statusImagePanel.repaint();
    }

    /**
     * Event IDs 0, 1 and 2 mean highlighted row, selected row and chosen column. For 2, clearing
     * the field and taking the clicked column's name makes processChange see a changed column and
     * reload.
     */
    public void tableActionPerformed(TableActionEvent e) {
        switch(e.getID()) {
        case 0: // hilited row
            hilitedRow(e.getRow());
            break;
        case 1: // selected row
            selectedRow(e.getRow());
            break;
        case 2: // column chosen for sorting/searching
            searchField.setText(""); // start over
            columnName = stringTable.getColumnName(e.getColumn());
            processChange();
            break;
        default:
            break;
        }
    }

/** Update the data from the <tt>DBView</tt> database.
  */
    public void updateResult(String status_msg) {
        // Unlike processChange, this asks the view to load only if it decides a load is needed.
        // searchPending and the wait indicator are set only when a load actually starts. A null
        // message gives the default text.
        dbViewIndex = getSelectedIndex();
        StringMatrix string_matrix;
        if (dbViews[dbViewIndex].isColumnStructureUnchanged())
            string_matrix = stringTable.getMatrix();
        else
            string_matrix = null;
        String pat = getLoadPattern();
        boolean use_limit = pat.length() == 0;
        if (dbViews[dbViewIndex].loadDataIfNeeded(string_matrix, this, use_limit)) {
            searchPending = true;
            setStatusImage(waitImageComponent);
            if (status_msg != null)
                setStatus(status_msg);
            else
                setStatus("Loading, Please Wait ...");
        }
    }

    public Dimension getMinimumSize() {
        return MINIMUM_SIZE;
    }

    public Thread printInNewThread(PrinterJob pj, PageFormat pf) {
        return stringTable.printInNewThread(pj, pf);
    }

    public void addUnhideAllColumnsButton() {
        JButton unhide_button = new JButton("Unhide Columns");
        unhide_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                stringTable.unhideAllColumns();
            }
        });
        searchPanel.add(unhide_button);
    }

    public void addInvertSelectionButton() {
        JButton invert_button = new JButton("Invert Selection");
        invert_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                stringTable.invertSelection();
            }
        });
        searchPanel.add(invert_button);
    }

    /**
     * The page is set to landscape before the print dialog appears. Printing runs in its own
     * thread only if the user confirms the dialog.
     */
    public void addPrintButton() {
        JButton print_button = new JButton("Print");
        print_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                PrinterJob pj = PrinterJob.getPrinterJob();
                PageFormat pf = pj.defaultPage();
                pf.setOrientation(PageFormat.LANDSCAPE);
                if (pj.printDialog())
                    printInNewThread(pj, pf);
            }
        });
        searchPanel.add(print_button);
    }

/** Set up default buttons.
 */
    protected void addDefaultButtons() {
        JButton extract_button = new JButton("Extract");
        extract_button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                int ret_val = chooser.showSaveDialog(DBTableView.this);
                if (ret_val == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The table's text is written to the file chosen in the save dialog. Any
                        // failure is printed to standard error and not reported in the panel.
                        PrintWriter text_os = new PrintWriter(
                                new FileWriter(chooser.getSelectedFile()));
                        toTextStream(text_os);
                        text_os.close();
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                }
            }
        });
        searchPanel.add(extract_button);
    }

    public void toTextStream(PrintWriter text_os) throws IOException {
        stringTable.toTextStream(text_os);
    }

    public void unselectAllRows() {
        // The range (-1, -1) is passed to clear the selection.
        selectRowRange(-1, -1);
    }

    public void selectRowRange(int r1, int r2) {
        stringTable.selectRowRange(r1, r2);
    }

/** Adds a button to the "Search" panel which lets the rows displayed be
  * limited to those selected in the table view.
  */
    public void addCutUnselectedButton() {
        JButton limit_to_selection_button = new JButton("Cut Unselected");
        limit_to_selection_button.addActionListener(new ActionListener() {
            // After the table keeps only its selected rows, the current detail is told with the
            // range (-1, -1).
            public void actionPerformed(ActionEvent ae) {
                stringTable.limitRowsToSelection();
                DBTableViewDetail dbtv_det = dbViews[dbViewIndex].getDetail();
                if (dbtv_det != null)
                    dbtv_det.limitedToRows(-1, -1);
            }
        });
        searchPanel.add(limit_to_selection_button);
    }

    public static void main(String[] args) {
        System.out.println("No main method implemented right now.");
    }
}
