/*
 * Manages a set of TableEdit grid editors that share one connection source and schema. When window
 * management is on, each editor gets its own JFrame, or a JInternalFrame once a desktop pane is
 * set. Tables enter through addTable: it upper-cases the name, looks up a per-table option string
 * in a shared map, turns that string into a bit mask with optionMaskFromString and builds a
 * TableEdit. Free SQL enters through addQuery or the Enter SQL dialog. Every created TableEdit
 * stays in currentTableEdits until its window closes, and this object is the listener for chooser
 * buttons, New-Table menu items, the desktop popup and frame closing.
 */
package NCTR.database.deprecated;

import NCTR.database.ConnectAbility;
import NCTR.database.Field;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.schema.Schema;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class MultiTableManager implements ActionListener, MouseListener, WindowListener {

    public static final boolean DEBUG = false;

    /**
     * Every TableEdit built through addTable or addQuery, in creation order; entries leave only
     * through removeTable, which removeWindow calls when a window closes.
     */
    protected List<TableEdit> currentTableEdits;
    /**
     * Counts only JFrames made by createWindowFor; internal frames are not counted, and
     * windowClosing exits the program when this drops to zero and shutdownWhenLastWindowClosed is
     * set.
     */
    protected int openWindowCount;
    /**
     * Keys are upper-case table names and values are raw option strings such as "-q"; the caller's
     * map is stored as given and may be null, in which case every lookup yields null.
     */
    protected Map<String, String> upperTableNameToDefaultOptionsStringMap;

    protected ConnectAbility connectAbility;

    protected Schema schema;

    protected JDesktopPane   desktopPane;

    /**
     * Built once by showTableChooser and reused, so later changes to the options map do not change
     * which buttons it shows.
     */
    protected JPanel tableChooserPanel;
    protected RootPaneContainer tableChooserFramelikeContainer; // internal or framed.

    /**
     * When false, addTable and addQuery only build and register the scroller, and the caller must
     * place it in a container.
     */
    protected boolean        managingWindowDisplay;
    protected JPopupMenu     popupMenu;
    protected boolean        tableChooserPopupEnabled;

    protected String         implicitSchemaQualification; // e.g., "PCV." other table names will be "raw" names, probably only allow all of one or the other..

    protected boolean        shutdownWhenLastWindowClosed; // for applications only

    protected String lastSQLEntered;

    protected JFrame focusFrame;

    /**
     * Followed directly by the table name to form an action command; actionPerformed strips this
     * prefix to recover the name.
     */
    protected static final String ADD_TABLE_CMD_PREFIX = "add table:";
    protected static final String SHOW_TABLE_CHOOSER_CMD = "show table choices";
    protected static final String ENTER_SQL_CMD  = "enter sql";

    /**
     * Letters accepted in option strings without a warning but with no mask; an unnegated 'x'
     * hides a table from the chooser and the New-Table menu.
     */
    public static final String EXTERNAL_TABLE_OPTIONS = "vx";
    /**
     * Each character's position indexes OPTION_MASKS, so both must keep the same length (fourteen)
     * and order.
     */
    public static final String TABLE_EDIT_OPTIONS     = "quidlsptfknrcb";

    public MultiTableManager(Schema sc, ConnectAbility conn_ability, boolean managing_windows,
                             Map<String, String> table_to_options_map) throws SQLException, ClassNotFoundException {
        this.schema = sc;

        // Loads the JDBC driver class by name; the constructor fails with ClassNotFoundException
        // when it is not on the classpath.
        Class.forName("oracle.jdbc.driver.OracleDriver");

        this.connectAbility = conn_ability;
        this.managingWindowDisplay = managing_windows;
        // The desktop popup only opens the chooser when this flag is set, so it starts out
        // matching whether windows are managed.
        this.tableChooserPopupEnabled = managing_windows;
        this.upperTableNameToDefaultOptionsStringMap = table_to_options_map;

        this.currentTableEdits = new ArrayList<TableEdit>();
        // Off by default; applications must opt in before the last frame's closing ends the
        // program.
        this.shutdownWhenLastWindowClosed = false;


    }

    public void setFocusFrame(JFrame f) {
        this.focusFrame = f;
    }

    public void setShutdownWhenLastWindowClosed(boolean shutdown) {
        this.shutdownWhenLastWindowClosed = shutdown;
    }

    public boolean getShutdownWhenLastWindowClosed() {
        return this.shutdownWhenLastWindowClosed;
    }

    public ConnectAbility getConnectAbility() {
        return connectAbility;
    }

    public void setConnectAbility(ConnectAbility conn_ability) {
        connectAbility = conn_ability;
    }

    public Schema getSchema() { return schema; } // MAY BE NULL!

    public boolean getManagingWindowDisplay() {
        return this.managingWindowDisplay;
    }

    public void setManagingWindowDisplay(boolean create_frames) {
        this.managingWindowDisplay = create_frames;
    }

    public void setDesktopPane(JDesktopPane dt) {
        this.desktopPane = dt;
        // A null pane leaves the manager in JFrame mode with no popup; popupMenu is only created
        // here, which mousePressed relies on.
        if (this.desktopPane != null) {
            // Internal frames require window management, so it is forced on rather than left to
            // the caller.
            this.managingWindowDisplay = true; // this is implicit
            desktopPane.addMouseListener(this);

            popupMenu = new JPopupMenu();
            JMenuItem show_tables_mi = new JMenuItem("Show Table Chooser");
            show_tables_mi.addActionListener(this);
            show_tables_mi.setActionCommand(SHOW_TABLE_CHOOSER_CMD);
            popupMenu.add(show_tables_mi);
        }
    }

    public JDesktopPane getDesktopPane() { return this.desktopPane; }

    public void setTableChooserPopupEnabled(boolean allow) {
        this.tableChooserPopupEnabled = allow;
    }


    public final TableEditScroller addTable(String new_table_name) {
        return addTable(new_table_name, true);
    }

    public final TableEditScroller addTable(String new_table_name, boolean make_containing_frame_visible) {
        // VERY STRICT!  Make sure to only use upper-case table names!!!
        new_table_name = new_table_name.toUpperCase(); // STRICT - KEEP THIS LINE!

        String opts = getDefaultOptionsStringForTable(new_table_name);
        return addTable(new_table_name, opts, make_containing_frame_visible);
    }

    /**
     * A null opt_str is allowed; createTableEdit then falls back to the map's default for the
     * table.
     */
    public TableEditScroller addTable(String new_table_name, String opt_str,
                                      boolean make_containing_frame_visible) {
        new_table_name = new_table_name.toUpperCase(); // STRICT - KEEP THIS LINE!

        TableEdit te;

        try {
            te = createTableEdit(new_table_name, opt_str);
            return addTable(te, make_containing_frame_visible);
        } catch (SQLException se) {
            System.err.println(se);
            // Returns null on database failure, so callers must check before using the scroller.
            return null;
        }
    }

    public final TableEditScroller addTable(TableEdit te,
                                            boolean make_containing_frame_visible) {

        // The TableEdit is registered before any window exists, so getTable can find it even when
        // no window is managed.
        TableEditScroller tes = new TableEditScroller(te);
        currentTableEdits.add(te);

        if (managingWindowDisplay) {
            createWindowFor(tes, make_containing_frame_visible);
        }

        return tes;
    }

    public final TableEditScroller addQuery(String query_str) {
        return addQuery(query_str, null); // let default title be constructed.
    }

    public TableEditScroller addQuery(String query_str, String frame_title) {
        try {
            TableEditScroller tes = null;
            // Queries use the fixed mask 1423 (the same value optionMaskFromString starts from)
            // and a page size of 5000, with no field metadata, unlike table editors.
            TableEdit te = createTableEdit(query_str, (Field[]) null, null, 1423, 5000, connectAbility);

            if (te != null) {
                tes = new TableEditScroller(te);
                currentTableEdits.add(te);
                if (managingWindowDisplay) {
                    createWindowFor(tes, true, frame_title);
                }
            }
            return tes;
        } catch (SQLException se) {
            System.err.println(se);
            return null;   // this ain't good..
        }
    }

    public TableEdit createTableEdit(String data_source, Field[] field_info,
                                     Map<String, String[]> table_to_display_fields,
                                     int options, int page_size, ConnectAbility conn_ability) throws SQLException {

        // Query text goes to the constructor that takes no field metadata, so field_info and
        // table_to_display_fields are ignored for queries.
        if (SQLUtils.isQuery(data_source)) {
            System.out.println("MultiTableManager: creating query-based TableEdit, for query " + data_source);
            return new TableEdit(data_source, null, null, null, null, options, page_size, conn_ability);
        }

        System.out.println("MultiTableManager: creating table-based TableEdit");
        return new TableEdit(data_source, field_info, table_to_display_fields, null, options, page_size, conn_ability);
    }


    /**
     * Resolves options in two steps: a null string is replaced by the table's map entry, and the
     * result is turned into a mask; a table with no entry still gets the base mask.
     */
    public final TableEdit createTableEdit(String table_name, String opts_str) throws SQLException {

        int options;

        if (opts_str == null) {
            opts_str = getDefaultOptionsStringForTable(table_name);
        }
        options = optionMaskFromString(opts_str, table_name);

        Field[] field_info = schema.getFieldsForTable(table_name);
        // Returns null rather than throwing when the schema has no fields for the name, for
        // example when it was not upper-cased to match.
        if (field_info == null) {
            System.err.println("Error: field info not found for table " + table_name);
            return null;
        }

        return createTableEdit(table_name,  field_info,
                               schema.getTableToDisplayFieldsMap(),
                               options, Integer.MAX_VALUE, connectAbility);
    }

    /**
     * Walks the whole parent chain up to the top, showing each container, so a component inside a
     * hidden frame becomes visible.
     */
    public void makeAncestorsVisible(Component c) {
        Container p = c.getParent();
        while (p != null) {
            p.setVisible(true); // really only need top.  Oh well...
            p = p.getParent();
        }
    }

    protected final void createWindowFor(TableEditScroller scroller, boolean make_visible) {
        createWindowFor(scroller, make_visible, null);
    }

    protected void createWindowFor(TableEditScroller tes,
                                   boolean make_visible,
                                   String title) {

        JFrame                fr  = null;
        JInternalFrame       ifr  = null;
        Container      cont_pane;
        RootPaneContainer rpc;
        JMenuBar              mb;

        TableEdit te = tes.getTable();
        String new_table_name = te.getPrimaryTableName();
        String frame_title;

        if (title != null) {
            frame_title = title;
        } else {
            // With no explicit title, the name with any schema prefix removed is used, e.g.
            // "STH.TOTALS" gives "TOTALS".
            frame_title = unQualify(new_table_name);
        }

        if (desktopPane != null) {
            ifr = new JInternalFrame(frame_title, true, true, true, true);
            // Only closing matters: the internal frame's editors are dropped from
            // currentTableEdits, with no save step as in the JFrame path.
            ifr.addInternalFrameListener(new InternalFrameListener() {
                    public void internalFrameOpened(InternalFrameEvent ife) {}
                    public void internalFrameActivated(InternalFrameEvent ife) {}
                    public void internalFrameClosed(InternalFrameEvent ife) {}
                    public void internalFrameDeactivated(InternalFrameEvent ife) {}
                    public void internalFrameDeiconified(InternalFrameEvent ife) {}
                    public void internalFrameIconified(InternalFrameEvent ife) {}

                    public void internalFrameClosing(InternalFrameEvent ife) {
                        removeWindow((RootPaneContainer) ife.getSource());
                    }
                });

            desktopPane.add(ifr);
            ifr.setBounds(100, 100, 550, 450);
        } else {
            fr = new JFrame(frame_title);
            // Without DO_NOTHING_ON_CLOSE Swing would hide the frame before windowClosing runs, so
            // the save check there could not keep it open.
            fr.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // important!!
            fr.addWindowListener(this);
            openWindowCount++;
            fr.setBounds(75, 75, 600, 400);
        }

        // Both frame types are RootPaneContainers, so content pane and menu bar setup below need
        // no branching.
        rpc = (ifr != null) ? ifr : fr; // kind of ugly...
        cont_pane = rpc.getContentPane(); // works with either

        cont_pane.add(tes, BorderLayout.CENTER);
        cont_pane.add(te.getToolBarsPanel(), BorderLayout.NORTH);

        // add "new table" capability:
        mb = te.getMenuBar();

        // The TableEdit's own menu bar is installed first; the New-Table menu is added to the same
        // bar object afterwards.
        rpc.getRootPane().setJMenuBar(mb);
        // 4096 is the OPTION_MASKS entry paired with 'n' in TABLE_EDIT_OPTIONS, so only editors
        // with that bit get a New-Table menu.
        if (te.isOptionOn(4096)) {
            JMenu add_table_menu = new JMenu("New-Table");
            List<String> tablenames_list = new ArrayList<String>(schema.getTableNames());
            Collections.sort(tablenames_list); // alphabetize...
            Iterator<String> it = tablenames_list.iterator();

            while (it.hasNext()) {
                String table_name = it.next();
                // Tables whose default options contain 'x' without a preceding '-' are skipped; a
                // table with no options string defaults to shown.
                if (isOptionOnInString('x', getDefaultOptionsStringForTable(table_name), false)) {
                    continue;
                }

                JMenuItem menu_item = add_table_menu.add(unQualify(table_name));
                menu_item.addActionListener(this);
                // The full, possibly qualified name goes into the action command even though the
                // label is unqualified, so actionPerformed can look up options by the exact key.
                menu_item.setActionCommand(ADD_TABLE_CMD_PREFIX+table_name);
            }
            mb.add(add_table_menu);
        }

        if (fr != null) {
            fr.setVisible(make_visible);
        } else { // ifr != null
            ifr.setVisible(make_visible);
        }
    }


    /** turns "table_name:opts_string" into table_name->opts_string entry in internal table */
    protected void setDefaultOptionsForTableIfProvided(String tbl_name_and_maybe_opts) {
        String tbl_and_opts = tbl_name_and_maybe_opts;
        String options = null;
        String table   = null;

        int options_ix = tbl_and_opts.indexOf(':');
        // Entries with no colon or a colon as the last character are silently ignored; e.g.
        // "ab.cd:-q" stores "AB.CD" -> "-q", upper-casing only the table part.
        if ((options_ix != -1) && (options_ix != tbl_and_opts.length() - 1)) {
            table   = tbl_and_opts.substring(0, options_ix).toUpperCase();
            options = tbl_and_opts.substring(options_ix+1);

            upperTableNameToDefaultOptionsStringMap.put(table, options); // e.g., PT_ONT -> sl
        }
    }


    /** reads "table_name:opts_string" lines from file into a table_name->opts_string map; blank and '#' lines are skipped */
    public static Map<String, String>  createTableOptionsMapFromFile(File file) throws IOException {
        Map<String,String> ret_map = new HashMap<String,String>();
        try (BufferedReader is = new BufferedReader(new FileReader(file))) {
            String line = null;

            while ((line = is.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with '#' after trimming are skipped.
                if ((line.length() < 1) || (line.charAt(0) == '#')) {
                    continue;
                }
                String table = null;
                String options = null;

                int colon_ix = line.indexOf(':');
                // Splits at the first colon, so options may themselves contain colons; a later
                // line for the same table overwrites an earlier one.
                if ((colon_ix != -1) && (colon_ix != line.length() - 1)) {
                    table   = line.substring(0, colon_ix).toUpperCase();
                    options = line.substring(colon_ix+1);
                    ret_map.put(table, options); // e.g., PT_ONT -> sl
                } else {
                    System.err.println("Invalid entry in table options file: \"" + line + "\".");
                    // The first malformed line discards everything read so far and yields null
                    // instead of a partial map; the reader is still closed by try-with-resources.
                    return null;
                }
            }
        }
        return ret_map;
    }

    public String getDefaultOptionsStringForTable(String table_name) {
        if (upperTableNameToDefaultOptionsStringMap != null) {
            // Lookup is by exact key, so callers must pass the upper-case form used when the map
            // was filled.
            return upperTableNameToDefaultOptionsStringMap.get(table_name);
        }

        return null;
    }

    // one mask per character of TABLE_EDIT_OPTIONS, in the same order
    public static final int[] OPTION_MASKS = { 1, 2, 4, 8, 32, 128, 256, 512, 1024, 2048, 4096, 16384, 32768, 65536 };

    // if starts with '-', will be off, else assume on.
    public static int optionMaskFromString(String opt_str, String table_name) {
        // Options start from this base mask; letters only add or clear bits on top of it, so a
        // null or empty string returns 1423 unchanged.
        int options = 1423;

        if (opt_str != null) {

            char op;
            int op_ix, i, op_mask;
            boolean negate;

            // Scans right to left so a '-' can be seen just before its letter and skipped; e.g.
            // "l-q": 'q' is negated, clearing 1 to give 1422, then 'l' sets 32 to give 1454.
            for (i=opt_str.length()-1; i>=0; i--) {
                negate = false;
                op = opt_str.charAt(i);
                // A character at index 0 has no predecessor and is always applied as on.
                if (i != 0) {
                    if (opt_str.charAt(i-1) == '-') {
                        negate = true;
                        i--;
                    }
                }
                op_ix = TABLE_EDIT_OPTIONS.indexOf(op);
                // Characters outside TABLE_EDIT_OPTIONS set no bit; only those also outside
                // EXTERNAL_TABLE_OPTIONS print a warning.
                if (op_ix == -1) {
                    // if op char is either 'x' (external) or 'v', (view-only),
                    // then ignore.
                    if (EXTERNAL_TABLE_OPTIONS.indexOf(op) == -1) {
                        System.err.println("Unknown option '" + op + "' for table " + table_name + ", ignoring.");
                    }
                } else {
                    op_mask = OPTION_MASKS[op_ix];
                    if (negate) {
                        options = options & ~op_mask;
                    } else {
                        options = options | op_mask;
                    }
                }
            }
        }

        return options;
    }

    /* true if op is in ops_str and not preceded by '-'; default_val if op is absent */
    public boolean isOptionOnInString(char op, String ops_str, boolean default_val) {
        int op_ix;
        // Only the first occurrence of op is checked, e.g. 'x' in "-x" gives false and in "x"
        // gives true, while null or a missing letter returns default_val.
        if ((ops_str == null) || ((op_ix = ops_str.indexOf(op)) == -1)) {
            return default_val;
        } else if (op_ix == 0) {
            return true;
        } else if (ops_str.charAt(op_ix-1) != '-') {
            return true;
        } else {
            return false;
        }
    }

    /** strip off qualifier, if present, eg STH.TOTALS => TOTALS */
    public static String unQualify(String schema_table) {
        // Splits at the first dot, so "A.B.C" becomes "B.C"; a name with a trailing dot is
        // returned whole.
        int dot_ix = schema_table.indexOf('.');
        if ((dot_ix == -1) || (dot_ix == schema_table.length()-1)) {
            return schema_table;
        } else {
            return schema_table.substring(dot_ix+1);
        }
    }


    public void removeWindow(RootPaneContainer rpc) {
        Container    content_pane = rpc.getContentPane();
        Component[]  comps        = content_pane.getComponents();
        int                    ix;

        // Only direct children of the content pane are checked, which matches createWindowFor
        // placing the scroller there.
        for (ix = comps.length - 1; ix >= 0; ix--) {
            if (comps[ix] instanceof TableEditScroller) {
                TableEditScroller tes = (TableEditScroller) comps[ix];
                removeTable(tes.getTable());
            }
        }
    }

    public void removeTable(TableEdit table_closing) {
        // Removes the first element equal to the given TableEdit; an unknown editor leaves the
        // list unchanged.
        currentTableEdits.remove(table_closing);
    }

    public Collection<TableEdit> getTables() {
        // Returns the live list, so changes made through it affect which editors the manager
        // tracks.
        return currentTableEdits;
    }

    public TableEdit getTable(String table_name) {
        Iterator<TableEdit>   table_it = currentTableEdits.iterator();
        TableEdit te;

        while (table_it.hasNext()) {
            te = table_it.next();
            // Compares names exactly and returns the first match; table editors are stored under
            // upper-case names.
            if (te.getPrimaryTableName().equals(table_name)) {
                return te;
            }
        }

        return null;
    }

    public JPanel createTableChooserPanel() {
        Box new_tables_box = Box.createVerticalBox();
        JPanel table_chooser_panel = new JPanel(new BorderLayout());
        // Buttons go in a vertical box inside a scroll pane, so a long table list scrolls instead
        // of growing the panel.
        table_chooser_panel.add(new JScrollPane(new_tables_box), BorderLayout.CENTER);

        List<String> tablenames_list = new ArrayList<String>(schema.getTableNames());
        Collections.sort(tablenames_list); // alphabetize...
        Iterator<String> it = tablenames_list.iterator();

        while (it.hasNext()) {
            String table_name = it.next();
            if (isOptionOnInString('x', getDefaultOptionsStringForTable(table_name), false)) {
                continue;
            }

            JButton tbl_btn = new JButton(unQualify(table_name));
            tbl_btn.setBorderPainted(false);
            tbl_btn.addActionListener(this);
            tbl_btn.setActionCommand(ADD_TABLE_CMD_PREFIX+table_name);
            new_tables_box.add(tbl_btn);
        }

        // The Enter SQL button is always last and is added even when every table is hidden.
        JButton enter_sql_btn = new JButton("Enter SQL");
        enter_sql_btn.setForeground(Color.red);
        enter_sql_btn.setBorderPainted(false);
        enter_sql_btn.addActionListener(this);
        enter_sql_btn.setActionCommand(ENTER_SQL_CMD);
        new_tables_box.add(enter_sql_btn);

        return table_chooser_panel;
    }

    public void showTableChooser() {
        // Any earlier chooser window is emptied and disposed first, so the single cached panel is
        // never parented by two windows.
        if (tableChooserFramelikeContainer != null) {
            tableChooserFramelikeContainer.getContentPane().removeAll();
            if (tableChooserFramelikeContainer instanceof JInternalFrame) {
                ((JInternalFrame) tableChooserFramelikeContainer).dispose();
            } else if (tableChooserFramelikeContainer instanceof JFrame) {
                ((JFrame) tableChooserFramelikeContainer).dispose();
            }
            tableChooserFramelikeContainer = null;
        }

        if (tableChooserPanel == null) {
            tableChooserPanel = createTableChooserPanel();
        }

        Dimension pref_size = tableChooserPanel.getPreferredSize();

        if (desktopPane != null) {
            JInternalFrame ifr = new JInternalFrame("Choose Table", true, true, true, true);
            ifr.getContentPane().add(tableChooserPanel);
            desktopPane.add(ifr);
            // Height is capped at 550, e.g. a preferred height of 800 gives 550 and 300 gives 320;
            // width always gets 20 pixels of margin.
            ifr.setBounds(0, 0, pref_size.width + 20, Math.min(550, pref_size.height + 20));
            ifr.setVisible(true);
            tableChooserFramelikeContainer = ifr;
        } else {
            JFrame fr = new JFrame("Choose Table");
            fr.getContentPane().add(tableChooserPanel);
            fr.setBounds(0, 0, pref_size.width + 20, Math.min(550, pref_size.height + 20));
            fr.setVisible(true);
            tableChooserFramelikeContainer = fr;
        }
    }

    public void actionPerformed(ActionEvent ae) {
        String acmd = ae.getActionCommand();
        if (acmd == SHOW_TABLE_CHOOSER_CMD) {
            if (tableChooserPopupEnabled) {
                showTableChooser();
            }
        } else if ((acmd != null) && acmd.startsWith(ADD_TABLE_CMD_PREFIX)) {

            // The remainder after the prefix is the exact key used in the options map, since the
            // command was built from the schema's name.
            String table_name = ae.getActionCommand().substring(ADD_TABLE_CMD_PREFIX.length());
            if (table_name != null) {
                String opts = getDefaultOptionsStringForTable(table_name);
                addTable(table_name, opts, true);
            } else {
                System.err.println("Error: couldn't find table \"" + table_name + "\" to add in MultiTableManager.actionPerformed()");
            }
        } else if (acmd == ENTER_SQL_CMD) {
            JTextArea sql_text = new JTextArea(25,60);
            if (lastSQLEntered != null) {
                sql_text.setText(lastSQLEntered);
            }
            JScrollPane sp = new JScrollPane(sql_text);

            Object[] options = {  "OK", "CANCEL"};
            // The OK button is at index 0, which equals JOptionPane.OK_OPTION, so the check below
            // matches it; Cancel gives 1 and closing the dialog gives -1.
            int option = JOptionPane.showOptionDialog(focusFrame, sp, "Enter SQL",
                                                      JOptionPane.DEFAULT_OPTION,
                                                      JOptionPane.PLAIN_MESSAGE,
                                                      null, options, options[0]);

            if (option == JOptionPane.OK_OPTION) {
                String sql_str = sql_text.getText().trim();
                if (sql_str.length() > 0) {
                    // Kept so the next Enter SQL dialog starts with this text.
                    lastSQLEntered = sql_str;

                    // Text starting with SELECT, in any case, opens as a query editor and runs at
                    // once; anything else is run as an update.
                    if (sql_str.toUpperCase().startsWith("SELECT")) {
                        TableEdit freeform_query_te = this.addQuery(sql_str).getTable();
                        freeform_query_te.launchQuery();
                    } else {
                        doUpdateSQLAsync(sql_str);
                    }
                }
            }
        }
    }

    // runs a non-query statement on a background thread and reports the outcome in a dialog
    protected void doUpdateSQLAsync(String sql_str) {
        // Runs the update off the calling thread; the dialog is shown from the worker when the
        // statement finishes or fails.
        Thread update_thread = new Thread() {
                public void run() {
                    Statement     stmt = null;
                    Connection    conn;
                    int           rcds_modified;

                    try {
                        // The connection comes from ConnectAbility and is not closed here; only
                        // the statement is closed in the finally block.
                        conn = getConnectAbility().getConnection();
                        stmt = conn.createStatement();
                        rcds_modified = stmt.executeUpdate(sql_str);
                        JOptionPane.showMessageDialog(focusFrame,
                                                      rcds_modified + " records effected.",
                                                      "Success",
                                                      JOptionPane.INFORMATION_MESSAGE);
                    } catch (SQLException se) {
                        JOptionPane.showMessageDialog(focusFrame,
                                                      "Error executing update:\n" + se + "\n" + se.getMessage(),
                                                      "Update Failed",
                                                      JOptionPane.ERROR_MESSAGE);
                    } finally {
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (SQLException se) {
                                System.err.println(se);
                            }
                        }
                    }
                }
            };

        update_thread.start();
    }



    public void mousePressed(MouseEvent me) {
        // Listens only to the desktop pane, where setDesktopPane registered it and created the
        // popup; either the platform popup trigger or a meta-modified press opens it.
        if (me.isPopupTrigger() ||
            ((me.getModifiers() & MouseEvent.META_MASK) != 0)) {
            popupMenu.show(desktopPane, me.getX(), me.getY());
        }
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void windowClosing(WindowEvent e) {
        // Without a desktop pane each table has its own JFrame, so closing is handled per editor;
        // with a pane, closing a listened-to window only exits when the flag is set.
        if (desktopPane == null) {
            TableEdit closing_te = null;
            Window  closing_window = e.getWindow();
            Iterator it = currentTableEdits.iterator();
            boolean save_failed = false;

            while (it.hasNext()) {
                TableEdit te = (TableEdit) it.next();
                // Each TableEdit whose top-level window is the one closing is asked to save, and
                // save_failed keeps the result of the last such editor.
                if (te.getTopLevelAncestor() == closing_window) {
                    closing_te = te;
                    save_failed = !closing_te.saveForClosing();
                }
            }
            if (save_failed) {
                // Returning without hiding the frame keeps it open, which works because its close
                // operation is DO_NOTHING_ON_CLOSE.
                return; // just return: stay open
            } else {
                closing_window.setVisible(false);
                closing_window.dispose();
                closing_window.removeAll();
                // The count drops before the exit check, so the last managed JFrame to close ends
                // the program when the flag is set.
                if ((--openWindowCount == 0) && shutdownWhenLastWindowClosed) {
                    System.exit(0);
                }
                // Drops the window's editors from currentTableEdits so getTables and getTable no
                // longer report them.
                removeWindow((RootPaneContainer) e.getSource());
            }
        } else {
            if (this.shutdownWhenLastWindowClosed) {
                System.exit(0);
            }
        }
    }

    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
}
