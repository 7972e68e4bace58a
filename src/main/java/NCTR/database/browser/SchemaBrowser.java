/*
 * Builds a Swing desktop for browsing a relational database through a schema description, which is
 * read from a URL, from a cached local XML file, or generated from database metadata when that
 * file is missing. The constructor loads the schema through setSchema, reads optional per-table
 * option strings and extension classes, and only then builds the desktop pane and the table
 * chooser, since the chooser reads dbSchema and is added to dtPane. Chooser buttons and menu items
 * route through actionPerformed to open table or query grids in internal frames, each with a menu
 * for opening related-records tables joined along foreign-key paths. Other commands check the
 * schema for missing keys, list foreign-key paths on a worker thread, and run user SQL, with a
 * history saved in the schema directory. main parses the command line, logs in, opens the shared
 * connection and places the browser in a frame.
 */
package NCTR.database.browser;

import NCTR.database.ConnectAbility;
import NCTR.database.Field;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.schema.CrossTableEditFilteringHandler;
import NCTR.database.schema.DataExporter;
import NCTR.database.schema.DataHtmlWriter;
import NCTR.database.schema.FkLink;
import NCTR.database.schema.PathNotFoundException;
import NCTR.database.schema.PathsFilter;
import NCTR.database.schema.RelatedRecordsFilterGenerator;
import NCTR.database.schema.RelatedRecordsSelectionListener;
import NCTR.database.schema.RuntimeXMLLoadedSchema;
import NCTR.database.schema.Schema;
import NCTR.database.schema.SchemaUtils;
import NCTR.database.schema.TableTree;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Acts as the ActionListener for every chooser button and as a TableEdit creation listener;
 * setSchema registers it, so each TableEdit created while it is registered gets drag-and-drop
 * filtering from crossTableEditFilteringHandler.
 */
public class SchemaBrowser
    extends JPanel
    implements ActionListener, TableEdit.CreationListener
{
  Schema dbSchema;
  ConnectAbility connectAbility;
  CrossTableEditFilteringHandler crossTableEditFilteringHandler;
  PathsFilter relatedRecordsPathsFilter; // used when creating related records tables via menu, or new tabletree
  /**
   * Keys are upper-cased table names read from the tables-list file and values are option strings;
   * a value is null when its line had no colon. The map stays null when no tables-list URL was
   * given, and then every table is shown with the default options.
   */
  Map<String, String> upperTableNameToOptionsStringMap;
  /**
   * Option bit mask used for any table that has no option string, passed to TableEdit when a grid
   * is created.
   */
  int defaultTableEditOptions;
  List<TableEditExtension> loadedExtensions;
  /**
   * Keys are upper-cased table names; installExtensions looks a TableEdit up here by its exact
   * name. The map stays null until the first extension is registered.
   */
  Map<String, List<TableEditExtension>> upperTableNameToExtensionsMap;
  boolean allowSQLEntry, allowSchemaChecking, allowFkPathListing;
  /**
   * Loaded lazily by getSQLHistory; sqlHistoryIx is the browsing cursor, ranging from 0 to the
   * list size, where the size itself stands for a blank new entry.
   */
  List<String> sqlHistory;
  int sqlHistoryIx;
  /**
   * May be null, in which case no SQL history file is read or written.
   */
  File localSchemaDir;
  /**
   * Set only when the schema is not loaded from a URL; while it is non-null, the chooser offers
   * the button that regenerates the schema file.
   */
  SchemaFileGenerator schemaFileGenerator;
  JDesktopPane dtPane;
  /**
   * The chooser frame currently on the desktop, or null after disposeTableChooser; setSchema
   * checks it to decide whether to rebuild the chooser.
   */
  JInternalFrame tableChooserInternalFrame;
  /**
   * Action commands compared in actionPerformed; an add-table command is the prefix followed by
   * the qualified table name. The SQL history prefix starts the header line of each entry in the
   * history file.
   */
  static final String ADD_TABLE_CMD_PREFIX = "add table:",
      ADD_QUERY_CMD_PREFIX = "add query:", SHOW_TABLE_CHOOSER_CMD = "show table choices",
      ENTER_SQL_CMD = "enter sql", NEW_TABLETREE_CMD = "new tabletree",
      REGENERATE_LOCAL_SCHEMA_DEF_FILE_CMD = "regenlocalschemafile",
      NEW_SQL_HISTORY_ITEM_LINE_PREFIX = "SQL entered: ", CHECK_SCHEMA_CMD = "check schema",
      LIST_FK_PATHS_CMD = "list fk paths";
  /**
   * Cascade offset for new windows, stepping by 20 and wrapping modulo 400: 10, 30, …, 390, then
   * 410 % 400 gives 10 again.
   */
  int nextNewWindowPos = 10;

  public SchemaBrowser(
      String schema_name,
      File schema_dir,
      URL xml_defs_list_url,
      URL col_conf_url,
      URL table_names_url,
      int default_table_opts,
      boolean allow_sql_entry,
      ConnectAbility conn_ability)
      throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException,
             SAXException, ParserConfigurationException {
    // Delegates with no extension class names, so no extensions are loaded.
    this(schema_name, schema_dir, xml_defs_list_url, col_conf_url, table_names_url, null, default_table_opts,
         allow_sql_entry, conn_ability);
  }

  public SchemaBrowser(
      String schema_name,
      File schema_dir,
      URL xml_defs_list_url,
      URL col_conf_url,
      URL table_names_url,
      List<String> ext_classnames,
      int default_table_opts,
      boolean allow_sql_entry,
      ConnectAbility conn_ability)
      throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException,
             SAXException, ParserConfigurationException {
    // Schema checking and foreign-key path listing are always enabled here; only SQL entry depends
    // on a parameter.
    allowSQLEntry = allow_sql_entry;
    allowSchemaChecking = true;
    allowFkPathListing = true;
    connectAbility = conn_ability;
    localSchemaDir = schema_dir;
    // A null directory is allowed and turns off the SQL history file; a non-null one must already
    // exist.
    if (localSchemaDir != null && !localSchemaDir.exists()) throw new IllegalArgumentException("schema directory specified but doesn't exist");
    defaultTableEditOptions = default_table_opts;
    JWindow wnd = null;
    Reader rdr = null;
    try {
      // With no schema-definition URL, the schema file is generated from the database only when it
      // is missing, so later runs reuse the cached file until the user asks for a reexamination.
      if (xml_defs_list_url == null) {
        schemaFileGenerator = new SchemaFileGenerator(localSchemaDir, schema_name.toLowerCase(), table_names_url, col_conf_url, connectAbility);
        File schema_def_file = schemaFileGenerator.getSchemaFilePath();
        if (!schema_def_file.exists()) {
          // The message window is shown before the slow step and disposed in the finally block,
          // whether loading succeeds or fails.
          wnd = showModelessMessageWindow(null, "Getting schema information from database ...");
          schemaFileGenerator.generateSchemaFile();
        } else
          wnd = showModelessMessageWindow(null, "Loading schema information from local file ...");
        rdr = new BufferedReader(new FileReader(schema_def_file));
      } else {
        wnd = showModelessMessageWindow(null, "Loading schema information from URL ...");
        rdr = new BufferedReader(new InputStreamReader(xml_defs_list_url.openConnection().getInputStream()));
      }
      // At this point tableChooserInternalFrame is still null, so setSchema does not try to show a
      // chooser before dtPane exists.
      setSchema(new RuntimeXMLLoadedSchema(rdr));
      // Without a tables-list URL, the options map stays null, so every table is listed and gets
      // defaultTableEditOptions.
      if (table_names_url != null) {
        URLConnection tables_list_conx = table_names_url.openConnection();
        BufferedReader tables_list_rdr = new BufferedReader(new InputStreamReader(tables_list_conx.getInputStream()));
        upperTableNameToOptionsStringMap = readTablesListAndOptions(tables_list_rdr);
      }
      loadedExtensions = new ArrayList<TableEditExtension>();
      if (ext_classnames != null) {
        // Each class must be loadable by name and yield a TableEditExtension from its no-argument
        // constructor; its applicableTables are upper-cased so they match the keys used for
        // lookup.
        for (String ext_classname : ext_classnames) {
          TableEditExtension te_ext = loadExtension(ext_classname);
          registerExtensionForTables(te_ext, upperCased(te_ext.applicableTables()));
          loadedExtensions.add(te_ext);
        }
      }
      setLayout(new BorderLayout());
      add(dtPane = new JDesktopPane(), BorderLayout.CENTER);
      // The chooser is built only after dtPane has been added, and extensions are told that
      // startup has completed only after the whole UI exists.
      showNewTableChooser();
      for (TableEditExtension te_ext : loadedExtensions)
        te_ext.startupCompleted(this);
    } finally {
      // Cleanup errors are printed rather than thrown, so an exception from loading still
      // propagates out of the constructor.
      try {
        if (wnd != null) wnd.dispose();
        if (rdr != null) rdr.close();
      } catch (Exception e) {
        System.err.println("Error cleaning up in SchemaBrowser constructor: " + e);
      }
    }
  }

  /**
   * The filtering handler is rebuilt around the new schema and the current paths filter. Removing
   * the listener before adding it keeps repeated calls from stacking registrations. The chooser is
   * rebuilt only if it was visible, so its buttons follow the new table list.
   */
  public void setSchema(Schema schema) {
    dbSchema = schema;
    crossTableEditFilteringHandler = new CrossTableEditFilteringHandler(schema, relatedRecordsPathsFilter);
    TableEdit.removeCreationListener(this);
    TableEdit.addCreationListener(this);
    boolean show_table_chooser = tableChooserInternalFrame != null && tableChooserInternalFrame.isVisible();
    disposeTableChooser();
    if (show_table_chooser) showNewTableChooser();
  }

  /**
   * The stored filter is used by later path lookups for related-records tables and new TableTrees;
   * it is also pushed into the existing filter generator, because the handler only received the
   * filter that was current when setSchema ran.
   */
  public void setPathsFilter(PathsFilter paths_filter) {
    relatedRecordsPathsFilter = paths_filter;
    if (crossTableEditFilteringHandler != null && crossTableEditFilteringHandler.getRelatedRecordsFilterGenerator() != null) {
      crossTableEditFilteringHandler.getRelatedRecordsFilterGenerator().setPathsFilter(paths_filter);
    }
  }

  /**
   * Lists one button per table in sorted qualified-name order, each labelled with the unqualified
   * name and carrying the full name in its action command. Tables whose option string has 'x'
   * switched on are left out. Command buttons follow, each shown only when its flag or the schema
   * file generator allows it.
   */
  public JPanel createTableChooserPanel() {
    Box new_tables_box = Box.createVerticalBox();
    JPanel table_chooser_panel = new JPanel(new BorderLayout());
    JScrollPane scroller = new JScrollPane(new_tables_box);
    // Larger scroll steps make long table lists quicker to scroll.
    scroller.getVerticalScrollBar().setUnitIncrement(50);
    scroller.getVerticalScrollBar().setBlockIncrement(400);
    table_chooser_panel.add(scroller, BorderLayout.CENTER);
    List<String> tablenames_list = new ArrayList<String>(dbSchema.getTableNames());
    Collections.sort(tablenames_list);
    for (Iterator<String> it = tablenames_list.iterator(); it.hasNext();) {
      String table_name = it.next();
      if (!isOptionOnInString('x', getOptionsStringForTable(table_name), false)) {
        JButton tbl_btn = new JButton(SchemaUtils.unQualify(table_name));
        tbl_btn.setBorderPainted(false);
        tbl_btn.addActionListener(this);
        tbl_btn.setActionCommand(ADD_TABLE_CMD_PREFIX + table_name);
        new_tables_box.add(tbl_btn);
      }
    }
    if (schemaFileGenerator != null) {
      JButton regen_schema_btn = new JButton("Reexamine Schema For Changes");
      regen_schema_btn.setForeground(Color.RED);
      regen_schema_btn.setBorderPainted(false);
      regen_schema_btn.addActionListener(this);
      regen_schema_btn.setActionCommand(REGENERATE_LOCAL_SCHEMA_DEF_FILE_CMD);
      new_tables_box.add(regen_schema_btn);
    }
    JButton tabletree_btn = new JButton("TableTree");
    tabletree_btn.setForeground(Color.GREEN);
    tabletree_btn.setBorderPainted(false);
    tabletree_btn.addActionListener(this);
    tabletree_btn.setActionCommand(NEW_TABLETREE_CMD);
    new_tables_box.add(tabletree_btn);
    if (allowSchemaChecking) {
      JButton schema_checking_btn = new JButton("Check Schema");
      schema_checking_btn.setForeground(Color.GREEN);
      schema_checking_btn.setBorderPainted(false);
      schema_checking_btn.addActionListener(this);
      schema_checking_btn.setActionCommand(CHECK_SCHEMA_CMD);
      new_tables_box.add(schema_checking_btn);
    }
    if (allowFkPathListing) {
      JButton path_listing_btn = new JButton("List Foreign Key Paths");
      path_listing_btn.setForeground(Color.GREEN.darker().darker());
      path_listing_btn.setBorderPainted(false);
      path_listing_btn.addActionListener(this);
      path_listing_btn.setActionCommand(LIST_FK_PATHS_CMD);
      new_tables_box.add(path_listing_btn);
    }
    if (allowSQLEntry) {
      JButton enter_sql_btn = new JButton("Enter SQL");
      enter_sql_btn.setForeground(Color.BLUE);
      enter_sql_btn.setBorderPainted(false);
      enter_sql_btn.addActionListener(this);
      enter_sql_btn.setActionCommand(ENTER_SQL_CMD);
      new_tables_box.add(enter_sql_btn);
    }
    return table_chooser_panel;
  }

  public Schema getSchema() {
    return dbSchema;
  }

  public ConnectAbility getConnectAbility() {
    return connectAbility;
  }

  public RelatedRecordsFilterGenerator getRelatedRecordsFilterGenerator() {
    return crossTableEditFilteringHandler.getRelatedRecordsFilterGenerator();
  }

  public CrossTableEditFilteringHandler getCrossTableEditFilteringHandler() {
    return crossTableEditFilteringHandler;
  }

  public int getDefaultTableOptions() {
    return defaultTableEditOptions;
  }

  public void setDefaultTableOptions(int opts) {
    defaultTableEditOptions = opts;
  }

  public List<TableEditExtension> getTableEditExtensions() {
    return loadedExtensions;
  }

  /**
   * The chooser frame is resizable, maximizable and iconifiable, but it cannot be closed. Its
   * height is capped at 550: a panel that prefers 1200 pixels of height gets a 550-pixel frame,
   * with its own scroll pane taking up the rest.
   */
  public void showNewTableChooser() {
    JPanel table_chooser_panel = createTableChooserPanel();
    JInternalFrame ifr = new JInternalFrame("Choose Table",
                                            true, false, true, true);
    ifr.getContentPane().add(table_chooser_panel);
    dtPane.add(ifr);
    Dimension pref_size = table_chooser_panel.getPreferredSize();
    ifr.setBounds(0, 0, pref_size.width + 20, Math.min(550, pref_size.height + 20));
    ifr.setVisible(true);
    tableChooserInternalFrame = ifr;
  }

  /**
   * The field is cleared after disposal so that setSchema and later calls see that no chooser is
   * shown.
   */
  public void disposeTableChooser() {
    if (tableChooserInternalFrame != null) {
      tableChooserInternalFrame.getContentPane().removeAll();
      tableChooserInternalFrame.dispose();
      tableChooserInternalFrame = null;
    }
  }

  public JInternalFrame showNewFramedTable(String table_name) throws SQLException {
    TableEdit te = createTableEditForTable(table_name);
    return showInFrame(te, null);
  }

  /**
   * With do_intial_query set, the query is launched before the frame is shown.
   */
  public JInternalFrame showNewFramedQuery(String sql_query, boolean do_intial_query) throws SQLException {
    TableEdit te = createTableEditForQuery(sql_query);
    if (do_intial_query)
      te.launchQuery();
    return showInFrame(te, null);
  }

  /**
   * Builds the grid from the schema's field list, the display-fields map and this table's option
   * mask, then attaches any extensions registered for the table. A table that is missing from the
   * schema raises IllegalArgumentException.
   */
  public final TableEdit createTableEditForTable(String table_name) throws SQLException {
    Field[] field_info = dbSchema.getFieldsForTable(table_name);
    if (field_info == null) throw new IllegalArgumentException("Error: field info not found for table " + table_name);
    TableEdit te = new TableEdit(table_name, field_info, dbSchema.getTableToDisplayFieldsMap(), null, getOptionsForTable(table_name), 5000, connectAbility);
    installExtensions(te);
    return te;
  }

  /**
   * Query grids get no field list and no option mask; extensions apply only if one is registered
   * under the grid's name.
   */
  public TableEdit createTableEditForQuery(String query_str) throws SQLException {
    TableEdit te = new TableEdit(query_str, null, connectAbility);
    installExtensions(te);
    return te;
  }

  /**
   * The lookup uses te.getName() as is, while registration keys are upper-cased, so an extension
   * is attached only when the grid name matches its upper-case key exactly.
   */
  protected void installExtensions(TableEdit te) {
    List<TableEditExtension> exts_for_table = upperTableNameToExtensionsMap == null ?
                                         null : upperTableNameToExtensionsMap.get(te.getName());
    if (exts_for_table != null)
      for (Iterator<TableEditExtension> ext_it = exts_for_table.iterator(); ext_it.hasNext(); ) {
        TableEditExtension ext = ext_it.next();
        ext.addToTable(te, this);
      }
  }

  /**
   * Called for every TableEdit created while this browser is registered, including grids created
   * outside this class.
   */
  public void tableEditCreated(TableEdit.CreationEvent tece) {
    crossTableEditFilteringHandler.setupDragAndDropFiltering(tece.getTableEdit());
  }

  /**
   * Wraps the grid in a scroller that adds filter buttons automatically, puts the grid's toolbars
   * on top, extends its menu bar, and places a 550 by 450 frame at the cascade offset. A null
   * title becomes the unqualified table name.
   */
  public JInternalFrame showInFrame(TableEdit te, String title) {
    TableEditScroller tes = new TableEditScroller(te);
    tes.setAutoAddFilterButtons(true);
    if (title == null) title = SchemaUtils.unQualify(te.getName());
    JInternalFrame ifr = new JInternalFrame(title,
                                            true, true, true, true);
    ifr.getContentPane().add(tes, BorderLayout.CENTER);
    ifr.getContentPane().add(te.getToolBarsPanel(), BorderLayout.NORTH);
    JMenuBar mb = te.getMenuBar();
    ifr.setJMenuBar(mb);
    customizeMenuBar(mb, te);
    dtPane.add(ifr);
    ifr.setBounds(nextNewWindowPos, nextNewWindowPos, 550, 450);
    nextNewWindowPos = (nextNewWindowPos + 20) % 400;
    ifr.setVisible(true);
    return ifr;
  }

  public JDesktopPane getDesktopPane() {
    return dtPane;
  }

  /**
   * Menus are added only for grids with a primary table. Every top-level menu whose text contains
   * "output", in any case, gets an XML-export item.
   */
  protected void customizeMenuBar(JMenuBar mb, TableEdit te) {
    if (te.getPrimaryTableName() != null) {
      // look for the 'Output' menu
      MenuElement[] menus = mb.getSubElements();
      for (int ix = 0; ix < menus.length; ix++) {
        if (menus[ix] instanceof JMenu && ((JMenu)menus[ix]).getText().toLowerCase().indexOf("output") != -1) {
          JMenu io_menu = (JMenu)menus[ix];
          JMenuItem xml_export_mi = new JMenuItem("XML export for selected rows and connected records");
          io_menu.add(xml_export_mi);
          xml_export_mi.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                              try {
                                userExportRecordsToXMLAsync(te);
                              } catch (Exception e) {
                                e.printStackTrace();
                                JOptionPane.showMessageDialog(SchemaBrowser.this, "Error during export:\n" + e.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
                              }
                            }
                          });
        }
      }

      // The Related-Records menu has option controls followed by one item per visible table; each
      // item's action command holds the qualified name of the target table.
      JMenu view_related_menu = new JMenu("Related-Records");
      mb.add(view_related_menu);
      JMenu options_menu = new JMenu("options");
      view_related_menu.add(options_menu);
      final JCheckBoxMenuItem requeries_on_sel_chg_chk = new JCheckBoxMenuItem("keep new table contents in sync with selected rows of this table");
      options_menu.add(requeries_on_sel_chg_chk);
      final JRadioButtonMenuItem prompt_choose_from_multiple_paths_radio = new JRadioButtonMenuItem("prompt for relationship between tables when multiple are possible");
      final JRadioButtonMenuItem auto_choose_path_radio = new JRadioButtonMenuItem("auto-select relationship between tables (selects one of shortest paths)");
      options_menu.add(prompt_choose_from_multiple_paths_radio);
      options_menu.add(auto_choose_path_radio);
      ButtonGroup bg = new ButtonGroup();
      bg.add(prompt_choose_from_multiple_paths_radio);
      bg.add(auto_choose_path_radio);
      // Prompting for a relationship is the default; the radio buttons' states are read each time
      // an item is chosen.
      prompt_choose_from_multiple_paths_radio.setSelected(true);
      List<String> tablenames_list = new ArrayList<String>(dbSchema.getTableNames());
      Collections.sort(tablenames_list);
      for (Iterator<String> other_tables_it = tablenames_list.iterator();
           other_tables_it.hasNext(); ) {
        String other_table_name = other_tables_it.next();
        if (!isOptionOnInString('x', getOptionsStringForTable(other_table_name), false)) {
          JMenuItem tbl_item = new JMenuItem(SchemaUtils.unQualify(other_table_name));
          tbl_item.setActionCommand(other_table_name);
          ActionListener view_related_rcds_al =
              new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                  String new_table_name = ae.getActionCommand();
                  try {
                    // The new grid is filtered to records connected to this grid's selected rows,
                    // queried at once, and titled after the source grid.
                    TableEdit te_new = createRelatedRecordsTable(te,
                        new_table_name,
                        prompt_choose_from_multiple_paths_radio.isSelected(),
                        requeries_on_sel_chg_chk.isSelected());
                    te_new.launchQuery();
                    JInternalFrame ifr = showInFrame(te_new, null);
                    ifr.setTitle(ifr.getTitle() + " (Restricted by " + SchemaUtils.unQualify(te.getName()) + " records)");
                  } catch (PathNotFoundException pnfe) {
                    JOptionPane.showMessageDialog(SchemaBrowser.this,
                                                  "No relationship between tables " + pnfe.getSourceTableName() + " and " + pnfe.getTargetTableName() + " could be found.",
                                                  "Tables' Relation Unknown",
                                                  JOptionPane.INFORMATION_MESSAGE);
                  } catch (SQLException se) {
                    JOptionPane.showMessageDialog(SchemaBrowser.this,
                                                  "Unexpected error creating spreadsheet with related records.\nThe specific error was:\n" + se.getMessage(),
                                                  "Unexpected Error",
                                                  JOptionPane.ERROR_MESSAGE);
                  } catch (UserCanceledException uce) {
                  }
                }
              };
          tbl_item.addActionListener(view_related_rcds_al);
          view_related_menu.add(tbl_item);
        }
      }
    }
  }

  /**
   * Finds a foreign-key path from the source's primary table to the target through
   * relatedRecordsPathsFilter, possibly asking the user to pick among several; the resulting
   * filter always covers selected rows only.
   */
  public TableEdit createRelatedRecordsTable(TableEdit te_src, String new_table_name, boolean prompt_for_path_choice, boolean requeries_on_sel_chg) throws
      PathNotFoundException, SQLException, UserCanceledException {
    List<String> path = SchemaUtils.getPath(te_src.getPrimaryTableName(), new_table_name, dbSchema, relatedRecordsPathsFilter, prompt_for_path_choice, this);
    boolean sel_rows_only = true;
    return createRelatedRecordsTable(te_src, path, sel_rows_only, requeries_on_sel_chg);
  }

  /**
   * The target table is the last element of the path. The filter is generated against the new
   * grid's primary-table alias and added as a new filter level; with requeries_on_sel_chg, that
   * level and the path are handed to a selection listener on the source grid.
   */
  public TableEdit createRelatedRecordsTable(TableEdit te_src, List<String> path, boolean sel_rows_only, boolean requeries_on_sel_chg) throws
      SQLException {
    String new_table_name = path.get(path.size() - 1);
    TableEdit te = createTableEditForTable(new_table_name);
    Pair<String,String> filter_and_descr = getRelatedRecordsFilterGenerator().generateFilterFromSourceTableThroughPath(te_src, path, sel_rows_only,
        te.getPrimaryTableAlias());
    int filter_lvl = te.addNewFilter(filter_and_descr.fst(), filter_and_descr.snd());
    if (requeries_on_sel_chg)
      te_src.getSelectionModel().addListSelectionListener(
          new RelatedRecordsSelectionListener(te_src, te, path, filter_lvl, dbSchema));
    return te;
  }

  /**
   * Asks for a target file, with a check box that starts selected only when the grid has a
   * selected row, then exports on a new thread. Besides the chosen XML file, it writes schema.xsd
   * and export.html into the same directory, overwriting any files of those names. The HTML is
   * built by reading the XML file back. Completion and error dialogs are posted through
   * invokeLater.
   */
  public void userExportRecordsToXMLAsync(final TableEdit te) {
    // Both are passed as null, so the exporter gets no special queries and no excluded links.
    HashMap<Pair<String, String>, String> special_queries = null;
    Set<Pair<String, String>> excluded_links = null;

    final JPanel options_panel = new JPanel();
    options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
    JCheckBox sel_rows_only_check = new JCheckBox("selected rows only");
    sel_rows_only_check.setSelected(te.getSelectedRow() != -1);
    options_panel.add(sel_rows_only_check);

    JFileChooser file_dlg = new JFileChooser(System.getProperty("user.home"));
    file_dlg.setAccessory(options_panel);
    if (file_dlg.showSaveDialog(te) == JFileChooser.APPROVE_OPTION)
      new Thread() {
        public void run() {
          Writer w = null;
          try {
            File xml_file = file_dlg.getSelectedFile();
            File dir = xml_file.getParentFile();
            w = new BufferedWriter(new FileWriter(xml_file));
            DataExporter exporter = new DataExporter(dbSchema, connectAbility.getConnection(), special_queries);
            String src_table = te.getPrimaryTableName();
            String src_table_filter = te.getRecordIdentifiers(sel_rows_only_check.isSelected()).asSQLCondition(null);
            exporter.exportRecords(src_table, src_table_filter, excluded_links, w);
            Writer xsd_w = new BufferedWriter(new FileWriter(new File(dir, "schema.xsd")));
            exporter.writeW3CXSchema(te.getPrimaryTableName(), excluded_links, xsd_w);
            xsd_w.close();
            System.out.println("Writing html output");
            DataHtmlWriter html_w = new DataHtmlWriter();
            File html_file = new File(dir, "export.html");
            Writer out_w = new BufferedWriter(new FileWriter(html_file));
            html_w.setOutput(out_w);
            html_w.setOutputDir(dir);
            html_w.setOutputFlatRecordListsAsLinks(false);
            BufferedReader rdr = new BufferedReader(new FileReader(xml_file));
            html_w.writeHtmlForData(rdr);
            out_w.flush();
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(SchemaBrowser.this, "Export finished.", "Finished", JOptionPane.INFORMATION_MESSAGE);
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(SchemaBrowser.this, "Error exporting XML data:\n" + e.getMessage(), "Error During Export", JOptionPane.ERROR_MESSAGE);
              }
            });
          } finally {
            if (w != null)
              try {
                w.close();
              } catch (IOException ioe) {
                System.err.println(ioe);
              }
          }
        }
      }.start();
  }

  /**
   * Runs a non-SELECT statement on a new thread and reports the number of rows it changed; the
   * statement is closed in finally whether or not execution succeeded.
   */
  protected void doUpdateSQLAsync(final String sql_str) {
    Thread update_thread = new Thread() {
      public void run() {
        Statement stmt = null;
        try {
          Connection conn = connectAbility.getConnection();
          stmt = conn.createStatement();
          int rcds_modified = stmt.executeUpdate(sql_str);
          JOptionPane.showMessageDialog(SchemaBrowser.this, rcds_modified + " records effected.", "Success", JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException se) {
          JOptionPane.showMessageDialog(SchemaBrowser.this, "Error executing update:\n" + se + "\n" + se.getMessage(), "Update Failed", JOptionPane.ERROR_MESSAGE);
        } finally {
          if (stmt != null) try {
            stmt.close();
          } catch (SQLException se) {
            System.err.println(se);
          }
        }
      }
    };
    update_thread.start();
  }

  /**
   * Dispatches chooser, dialog and menu commands. Add-table commands carry the qualified table
   * name after the prefix; the other commands are matched against the command constants.
   */
  public void actionPerformed(ActionEvent ae) {
    String acmd = ae.getActionCommand();
    if (acmd == SHOW_TABLE_CHOOSER_CMD) {
      disposeTableChooser();
      showNewTableChooser();
    } else if (acmd != null && acmd.startsWith(ADD_TABLE_CMD_PREFIX)) {
      String table_name = ae.getActionCommand().substring(ADD_TABLE_CMD_PREFIX.length());
      try {
        showNewFramedTable(table_name);
      } catch (SQLException se) {
        JOptionPane.showMessageDialog(this,
                                      "Unexpected error creating spreadsheet. Specific error was:\n" + se + "\n" +
                                      se.getMessage(),
                                      "Unexpected Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
    } else if (acmd == ENTER_SQL_CMD) {
      // The SQL dialog is non-modal and owned by the top-level window only when that window is a
      // Frame.
      Object top_ancestor = getTopLevelAncestor();
      Frame owner_fr = top_ancestor instanceof Frame ? (Frame)top_ancestor : null;
      final JDialog sql_dlg = new JDialog(owner_fr, "Enter SQL", false);
      final JTextArea sql_text = new JTextArea(25, 60);
      JPanel tool_panel = new JPanel(new FlowLayout());
      final JButton prev_sql_btn = new JButton("<<");
      final JButton next_sql_btn = new JButton(">>");
      // The << and >> buttons move sqlHistoryIx within 0 to size and beep when it hits a bound.
      // With three entries and the index at 2, >> moves to 3 and clears the text for a new entry,
      // and a second >> clamps back to 3 with a beep.
      ActionListener history_browsing_al = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          if (ae.getSource() == prev_sql_btn) {
            if (--sqlHistoryIx < 0) {
              sqlHistoryIx = 0;
              Toolkit.getDefaultToolkit().beep();
            }
          } else
            if (++sqlHistoryIx > getSQLHistory().size()) {
              sqlHistoryIx = getSQLHistory().size();
              Toolkit.getDefaultToolkit().beep();
            }
          if (sqlHistoryIx == getSQLHistory().size())
            sql_text.setText("");
          else {
            sql_text.setText(getSQLHistory().get(sqlHistoryIx));
            sql_text.setCaretPosition(0);
          }
        }
      };
      prev_sql_btn.addActionListener(history_browsing_al);
      next_sql_btn.addActionListener(history_browsing_al);
      tool_panel.add(new JLabel("SQL History:"));
      tool_panel.add(prev_sql_btn);
      tool_panel.add(next_sql_btn);
      JPanel sql_panel = new JPanel(new BorderLayout());
      sql_panel.add(tool_panel, BorderLayout.NORTH);
      sql_panel.add(sql_text, BorderLayout.CENTER);
      sql_dlg.getContentPane().setLayout(new BorderLayout());
      sql_dlg.getContentPane().add(new JScrollPane(sql_panel), BorderLayout.CENTER);
      sql_dlg.getContentPane().add(tool_panel, BorderLayout.NORTH);
      JPanel buttons_panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      JButton execute_btn = new JButton("Execute"), close_btn = new JButton("Close");
      buttons_panel.add(execute_btn);
      buttons_panel.add(close_btn);
      sql_dlg.getContentPane().add(buttons_panel, BorderLayout.SOUTH);
      execute_btn.addActionListener(new ActionListener() {
                                      public void actionPerformed(ActionEvent ae) {
                                        String sql_str = sql_text.getText();
                                        executeUserSQL(sql_str);
                                      }
                                    });
      close_btn.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent ae) {
                                      sql_dlg.dispose();
                                    }
                                  });
      sql_dlg.setSize(new Dimension(350, 200));
      sql_dlg.setVisible(true);
    } else if (acmd == NEW_TABLETREE_CMD) {
      // The TableTree gets a copy of the options map, so it cannot change the browser's map. It
      // opens in its own JFrame, offset from this panel's position by the cascade offset.
      try {
        Map<String, String> options_by_table = upperTableNameToOptionsStringMap != null ?
        new HashMap<String, String>(upperTableNameToOptionsStringMap) : null;
        TableTree tabletree = new TableTree(dbSchema, null, null, relatedRecordsPathsFilter, true, options_by_table, null,
            connectAbility);
        JFrame fr = new JFrame("TableTree");
        fr.getContentPane().add(new JScrollPane(tabletree));
        fr.setBounds(getX() + nextNewWindowPos, getY() + nextNewWindowPos, 800, 600);
        nextNewWindowPos = (nextNewWindowPos + 20) % 400;
        fr.setVisible(true);
      } catch (UserCanceledException e) {
      } catch (PathNotFoundException pnfe) {
        JOptionPane.showMessageDialog(this,
                                      "No relationship between tables " + pnfe.getSourceTableName() + " and " + pnfe.getTargetTableName() + " could be found.",
                                      "Tables' Relation Unknown",
                                      JOptionPane.INFORMATION_MESSAGE);
      } catch (SQLException se) {
        JOptionPane.showMessageDialog(this,
                                 "Error creating TableTree component.\nThe specific error was:\n" + se.getMessage(),
                                 "Error Creating TableTree",
                                 JOptionPane.ERROR_MESSAGE);
      }
    } else if (acmd == REGENERATE_LOCAL_SCHEMA_DEF_FILE_CMD) {
      // Regenerates the schema file from the database, then reloads it through setSchema, which
      // rebuilds the chooser if it is showing; any failure is reported in a dialog.
      JWindow wnd = null;
      Reader rdr = null;
      try {
        schemaFileGenerator.generateSchemaFile();
        wnd = showModelessMessageWindow(null, "Loading schema information from local file ...");
        rdr = new BufferedReader(new FileReader(schemaFileGenerator.getSchemaFilePath()));
        setSchema(new RuntimeXMLLoadedSchema(rdr));
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this,
                                 "Error generating schema file from database metadata.\nThe specific error was:\n" + e.getMessage(),
                                 "Error Generating Schema File",
                                 JOptionPane.ERROR_MESSAGE);
      } finally {
        try {
          if (wnd != null) wnd.dispose();
          if (rdr != null) rdr.close();
        } catch (Exception e) {
          System.err.println("Error cleaning up while trying to regen schema file: " + e);
        }
      }
    } else if (acmd == CHECK_SCHEMA_CMD) {
      checkSchema();
    } else if (acmd == LIST_FK_PATHS_CMD) {
      promptListFkPaths();
    }
  }

  /**
   * Reports tables without a primary key, and pairs of tables where one table holds fields named
   * like all of another table's key fields but no declared foreign key covers them. Each problem
   * comes with a suggested DDL statement; the key placeholder "?" must be filled in by hand.
   * Results appear side by side in a split pane.
   */
  protected void checkSchema() {
    Set<String> tbls = dbSchema.getTableNames();
    List<Pair<String, String>> problems_and_fixes = new ArrayList<Pair<String, String>>();
    for (String tbl : tbls) {
      String uq_tbl = SQLUtils.unqualify(tbl);
      // make sure there's a primary key
      List<String> pk_names = new ArrayList<String>();
      for (Field f : dbSchema.getFieldsForTable(tbl)) {
        if (f.isKey())
          pk_names.add(f.fieldName());
      }
      if (pk_names.size() == 0) {
        String problem = "No primary key declared for table " + uq_tbl;
        String fix = "ALTER TABLE " + uq_tbl + " ADD CONSTRAINT pk_" + uq_tbl + " PRIMARY KEY (?)";
        problems_and_fixes.add(Pair.make(problem, fix));
      } else {
        // now see if there are table's pk fields in the table and if these are not declared to be a FK to other tables
        for (String other_tbl : tbls) {
          if (!other_tbl.equals(tbl)) {
            String uq_other_tbl = SQLUtils.unqualify(other_tbl);
            // see if all pk names are found in fields of other table -- if they are, and they aren't declared to be an fk,
            // then there's certainly a problem
            Set<String> candidate_undeclared_fk_fnames = new HashSet<String>();
            for (Field f : dbSchema.getFieldsForTable(other_tbl)) {
              candidate_undeclared_fk_fnames.add(f.fieldName());
            }
            // Example: if ORDERS has key ORDER_ID and LINE_ITEMS has an ORDER_ID field, the field
            // names of the FK links from LINE_ITEMS to ORDERS are removed; if ORDER_ID survives,
            // the pair is reported.
            if (candidate_undeclared_fk_fnames.containsAll(pk_names)) {
              for (FkLink fk : dbSchema.getFkLinks(other_tbl, tbl)) {
                for (FkLink.FkComp fk_comp : fk.getComponents()) {
                  candidate_undeclared_fk_fnames.remove(fk_comp.getFkComponentName());
                }
              }
              if (candidate_undeclared_fk_fnames.containsAll(pk_names)) {
                String problem = "Potential undeclared foreign key " + uq_other_tbl + " (" + StringUtilities.stringFrom(pk_names) + ") -> " + uq_tbl;
                String fix = "ALTER TABLE " + uq_other_tbl + " ADD CONSTRAINT fk_" + uq_other_tbl + "_" + uq_tbl +
                             " FOREIGN KEY (" + StringUtilities.stringFrom(pk_names) + ")" +
                             " REFERENCES " + uq_tbl + "(" + StringUtilities.stringFrom(pk_names) + ")";
                problems_and_fixes.add(Pair.make(problem, fix));
              }
            }
          }
        }
      }
    }
    JTextArea problems_area = new JTextArea();
    problems_area.setEditable(false);
    problems_area.setMinimumSize(new Dimension(50, 50));
    JTextArea fixes_area = new JTextArea();
    fixes_area.setEditable(false);
    fixes_area.setMinimumSize(new Dimension(50, 50));
    for (Pair<String, String> problem_and_fix : problems_and_fixes) {
      problems_area.append(problem_and_fix.fst() + "\n\n");
      fixes_area.append(problem_and_fix.snd() + "\n\n");
    }
    JSplitPane problems_and_fixes_pnl = new JSplitPane();
    problems_and_fixes_pnl.setLeftComponent(problems_area);
    problems_and_fixes_pnl.setRightComponent(fixes_area);
    problems_and_fixes_pnl.setDividerLocation(200);
    JScrollPane scroller = new JScrollPane(problems_and_fixes_pnl);
    JInternalFrame ifr = new JInternalFrame("Schema Check Results", true, true, true, true);
    ifr.getContentPane().add(scroller, BorderLayout.CENTER);
    dtPane.add(ifr);
    ifr.setBounds(nextNewWindowPos, nextNewWindowPos, 550, 450);
    nextNewWindowPos = (nextNewWindowPos + 20) % 400;
    ifr.setVisible(true);
  }

  /**
   * Collects three case-insensitive patterns, which must match whole unqualified table names, and
   * an option to also show reversed paths. An empty exclusion pattern means nothing is excluded. A
   * bad pattern is caught as PatternSyntaxException before any frame opens.
   */
  protected void promptListFkPaths() {
    Set<String> tbls = dbSchema.getTableNames();
    JPanel fromto_pats_pnl = new JPanel(new FlowLayout());
    final JTextField from_tablename_pat_text = new JTextField(10);
    from_tablename_pat_text.setText(".*"); // default match any
    final JTextField to_tablename_pat_text = new JTextField(10);
    to_tablename_pat_text.setText(".*");
    final JTextField exclude_tablenames_pat_text = new JTextField(10);
    final JCheckBox include_reversals_check = new JCheckBox("Also include the reverse of every path found.");
    include_reversals_check.setSelected(false);
    fromto_pats_pnl.add(new JLabel("From table "));
    fromto_pats_pnl.add(from_tablename_pat_text);
    fromto_pats_pnl.add(new JLabel("  To table"));
    fromto_pats_pnl.add(to_tablename_pat_text);
    JPanel exclude_pnl = new JPanel(new FlowLayout());
    exclude_pnl.add(new JLabel("Exclude any paths containing table"));
    exclude_pnl.add(exclude_tablenames_pat_text);
    JPanel reversals_pnl = new JPanel(new FlowLayout());
    reversals_pnl.add(include_reversals_check);
    JPanel paths_pnl = new JPanel(new GridLayout(2, -1));
    paths_pnl.add(fromto_pats_pnl);
    paths_pnl.add(exclude_pnl);
    paths_pnl.add(reversals_pnl);
    final JTextArea output_area = new JTextArea();
    output_area.setEditable(false);
    JScrollPane scroller = new JScrollPane(output_area);
    scroller.setPreferredSize(new Dimension(200, 450));
    try {
      if (JOptionPane.showConfirmDialog(this, paths_pnl, "Enter Unqualified From- and To- Table Name Patterns", JOptionPane.OK_CANCEL_OPTION) ==
          JOptionPane.OK_OPTION) {
        final Pattern from_tablename_pat = Pattern.compile(from_tablename_pat_text.getText(), Pattern.CASE_INSENSITIVE);
        final Pattern to_tablename_pat = Pattern.compile(to_tablename_pat_text.getText(), Pattern.CASE_INSENSITIVE);
        final Pattern exclude_tablenames_pat = exclude_tablenames_pat_text.getText().trim().length() > 0 ?
                                               Pattern.compile(exclude_tablenames_pat_text.getText(), Pattern.CASE_INSENSITIVE) : null;
        final boolean include_reversals = include_reversals_check.isSelected();
        JInternalFrame ifr = new JInternalFrame("Foreign Key Paths", true, true, true, true);
        ifr.getContentPane().add(scroller, BorderLayout.CENTER);
        dtPane.add(ifr);
        ifr.setBounds(nextNewWindowPos, nextNewWindowPos, 550, 450);
        nextNewWindowPos = (nextNewWindowPos + 20) % 400;
        ifr.setVisible(true);
        // For each ordered pair of distinct tables that pass the patterns, it reuses cached paths
        // for that pair, or reverses the paths cached for the opposite pair, or extracts subpaths
        // from any cached path, and only then computes paths. Only computed results go into the
        // cache.
        new Thread() {
          public void run() {
            Map<Pair<String, String>, Set<List<String>>> computed_paths = new HashMap<Pair<String, String>, Set<List<String>>>();
            Set<Pair<String, String>> outputted_pairs = new HashSet<Pair<String, String>>();
            for (String from_tbl : tbls) {
              String uq_from_tbl = SQLUtils.unqualify(from_tbl);
              if (from_tablename_pat == null || from_tablename_pat.matcher(uq_from_tbl).matches()) {
                if (exclude_tablenames_pat == null || !exclude_tablenames_pat.matcher(uq_from_tbl).matches()) {
                  for (String to_tbl : tbls) {
                    String uq_to_tbl = SQLUtils.unqualify(to_tbl);
                    if (!to_tbl.equals(from_tbl)) {
                      if (to_tablename_pat == null || to_tablename_pat.matcher(uq_to_tbl).matches()) {
                        if (exclude_tablenames_pat == null || !exclude_tablenames_pat.matcher(uq_to_tbl).matches()) {
                          System.out.println("Processing " + from_tbl + " --> " + to_tbl);
                          // Shortest paths are kept after any path through an excluded table has
                          // been dropped.
                          PathsFilter paths_filter = getExclusiveShortestPathsFilter(exclude_tablenames_pat);
                          Set<List<String>> fk_paths;
                          if (computed_paths.get(Pair.make(from_tbl, to_tbl)) != null)
                            fk_paths = computed_paths.get(Pair.make(from_tbl, to_tbl));
                          else if (computed_paths.get(Pair.make(to_tbl, from_tbl)) != null) {
                            Set<List<String>> opposite_paths = computed_paths.get(Pair.make(to_tbl, from_tbl));
                            fk_paths = new HashSet<List<String>>();
                            for (List<String> op_path : opposite_paths) {
                              fk_paths.add(ListUtilities.reverse(op_path));
                            }
                          } else if ((fk_paths = extractSubPaths(computed_paths, from_tbl, to_tbl)) != null && fk_paths.size() > 0) {
                            System.out.println("Extracted " + fk_paths.size() + " subpaths between " + from_tbl + " and " + to_tbl + " from previously computed paths.");
                          } else {
                            fk_paths = dbSchema.getFkPaths(from_tbl, to_tbl, paths_filter);
                            computed_paths.put(Pair.make(from_tbl, to_tbl), fk_paths);
                          }
                          for (List<String> fk_path : fk_paths) {
                            output_area.append(getFkPathXML(fk_path));
                            output_area.append("\n\n");
                            // A reversal is printed only if the opposite pair has not been printed
                            // yet; with reversals on, both orders of the pair are then marked as
                            // printed.
                            if (include_reversals && !outputted_pairs.contains(Pair.make(to_tbl, from_tbl))) {
                              output_area.append(getFkPathXML(ListUtilities.reverse(fk_path)));
                              output_area.append("\n\n");
                            }
                          }
                          outputted_pairs.add(Pair.make(from_tbl, to_tbl));
                          if (include_reversals)
                            outputted_pairs.add(Pair.make(to_tbl, from_tbl));
                        }
                      }
                    }
                  }
                }
              }
            }
            output_area.append("\n\n----------------------------------------------------------------------------\nDONE.");
          }
        }.start();
      }
    } catch (PatternSyntaxException pse) {
      JOptionPane.showMessageDialog(this, "One of the patterns entered could not be interpreted, try eliminating\nsome of the special non-alpha/numeric characters and try again.",
                                    "Illegal Pattern", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * From each cached path, takes the stretch between the first occurrence of either end table and
   * the next occurrence of either one. It keeps that stretch if it runs from from_tbl to to_tbl,
   * or its reversal if it runs the other way. With a cached [A,B,C,D], B to D yields [B,C,D] and D
   * to B yields [D,C,B]. A stretch that begins and ends at the same table is dropped. An empty
   * result tells the caller to compute the paths itself.
   */
  protected Set<List<String>> extractSubPaths(Map<Pair<String, String>, Set<List<String>>> computed_paths_by_endtables, String from_tbl, String to_tbl) {
    Set<List<String>> extracted_subpaths = new HashSet<List<String>>();
    for (Set<List<String>> path_set : computed_paths_by_endtables.values()) {
      for (List<String> path : path_set) {
        List<String> sub_path = null;
        int end_tables_encountered = 0;
        for (String t : path)
          if (t.equals(from_tbl) || t.equals(to_tbl)) {
            end_tables_encountered++;
            if (sub_path == null)
              sub_path = new ArrayList<String>(path.size());
            sub_path.add(t);
            if (end_tables_encountered == 2) break;
          } else if (end_tables_encountered == 1) {
            sub_path.add(t);
          }
        if (end_tables_encountered == 2) {
          if (sub_path.get(0).equals(from_tbl) && sub_path.get(sub_path.size() - 1).equals(to_tbl))
            extracted_subpaths.add(sub_path);
          else if (sub_path.get(0).equals(to_tbl) && sub_path.get(sub_path.size() - 1).equals(from_tbl))
            extracted_subpaths.add(ListUtilities.reverse(sub_path));
        }
      }
    }
    return extracted_subpaths;
  }

  /**
   * Wraps each table name in a path-comp element, in path order; [A,B] becomes
   * <fk-path><path-comp>A</path-comp><path-comp>B</path-comp></fk-path>.
   */
  protected String getFkPathXML(List<String> fk_path) {
    StringBuilder buf = new StringBuilder(100);
    buf.append("<fk-path>");
    for (String t : fk_path) {
      buf.append("<path-comp>");
      buf.append(t);
      buf.append("</path-comp>");
    }
    buf.append("</fk-path>");
    return buf.toString();
  }

  /**
   * Drops any path with a table whose unqualified name fully matches the pattern, then applies the
   * shortest-paths filter. The set is copied before removal, so the caller's set is not changed.
   */
  protected PathsFilter getExclusiveShortestPathsFilter(final Pattern exclude_tablenames_pat) {
    return new PathsFilter() {
      public Set<List<String>> filterPaths(Set<List<String>> paths) {
        if (exclude_tablenames_pat != null) {
          Set<List<String>> paths_to_remove = new HashSet<List<String>>();
          next_path:
          for (List<String> path : paths) {
            for (String tbl : path) {
              String uq_tbl = SQLUtils.unqualify(tbl);
              if (exclude_tablenames_pat.matcher(uq_tbl).matches()) {
                paths_to_remove.add(path);
                continue next_path;
              }
            }
          }
          if (paths_to_remove.size() > 0) {
            paths = new HashSet<List<String>>(paths);
            paths.removeAll(paths_to_remove);
          }
        }
        return PathsFilter.SHORTEST_PATHS_FILTER.filterPaths(paths);
      }
    };
  }

  /**
   * Blank input is ignored and not recorded. Text starting with SELECT, in any case, opens a query
   * grid; anything else runs through executeUpdate on a worker thread. The statement is added to
   * the history even if it failed. Calling getSQLHistory first loads any saved entries, so the new
   * one goes after them, and the cursor is left on it.
   */
  protected void executeUserSQL(String sql_str) {
    sql_str = sql_str.trim();
    if (sql_str.length() > 0) {
      if (sql_str.toUpperCase().startsWith("SELECT")) {
        try {
          showNewFramedQuery(sql_str, true);
        } catch (SQLException se) {
          JOptionPane.showMessageDialog(this,
                                        "Error in query:\n" + se + "\n" + se.getMessage(),
                                        "Error in Query",
                                        JOptionPane.ERROR_MESSAGE);
        }
      } else
        doUpdateSQLAsync(sql_str);
      getSQLHistory().add(sql_str);
      sqlHistoryIx = getSQLHistory().size() - 1;
      try {
        // The file is appended only when a schema directory exists; a write failure is printed and
        // does not affect the in-memory history.
        if (getSQLHistoryFile() != null)
          appendSQLHistoryItemToFile(sql_str);
      } catch (IOException ioe) {
        System.err.println("Couldn't write to user's sql history file: " + ioe);
      }
    }
  }

  /**
   * Needs an accessible no-argument constructor; a class that is not a TableEditExtension fails at
   * the cast with ClassCastException.
   */
  protected TableEditExtension loadExtension(String extension_classname)
      throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    Class<?> extension_class = Class.forName(extension_classname);
    Object te_ext_obj = extension_class.newInstance();
    return (TableEditExtension) te_ext_obj;
  }

  /**
   * Table names are upper-cased before they are used as keys. A name that appears twice in the
   * array adds the extension twice to that table's list.
   */
  public void registerExtensionForTables(TableEditExtension ext, String[] tables) {
    if (upperTableNameToExtensionsMap == null)
      upperTableNameToExtensionsMap = new HashMap<String, List<TableEditExtension>>();
    for (int ix = tables.length - 1; ix >= 0; ix--) {
      String upper_tablename = tables[ix].toUpperCase();
      List<TableEditExtension> exts_for_table = upperTableNameToExtensionsMap.get(upper_tablename);
      if (exts_for_table == null)
        upperTableNameToExtensionsMap.put(upper_tablename, exts_for_table = new ArrayList<TableEditExtension>(1));
      exts_for_table.add(ext);
    }
  }

  /**
   * Reads lines of the form TABLE:options, trimmed, skipping blank lines and '#' comments, with
   * later duplicates replacing earlier ones. Only the name before a colon is upper-cased, and
   * nothing around the colon is trimmed, so "emp : x" gives key "EMP " with options " x". A line
   * without a colon keeps its original case and maps to null.
   */
  public static Map<String, String> readTablesListAndOptions(BufferedReader rdr) throws IOException {
    Map<String, String> ret_map = new HashMap<String, String>();
    String line = null;
    while ((line = rdr.readLine()) != null) {
      line = line.trim();
      if (line.length() < 1 || line.charAt(0) == '#') continue;
      int colon_ix = line.indexOf(':');
      String table, options;
      if (colon_ix != -1) {
        table = line.substring(0, colon_ix).toUpperCase();
        options = line.substring(colon_ix + 1);
      } else {
        table = line;
        options = null;
      }
      ret_map.put(table, options);
    }
    return ret_map;
  }

  /**
   * Uses the table's option string when there is one; a missing entry, or a line without options,
   * falls back to the default mask.
   */
  public int getOptionsForTable(String table_name) {
    String opts_str = getOptionsStringForTable(table_name);
    if (opts_str != null)
      return TableEdit.optionMaskFromString(opts_str);
    else
      return defaultTableEditOptions;
  }

  public String getOptionsStringForTable(String table_name) {
    if (upperTableNameToOptionsStringMap != null)
      return upperTableNameToOptionsStringMap.get(table_name);
    else
      return null;
  }

  /**
   * Only the first occurrence of the option character is checked: it is on unless a '-'
   * immediately precedes it. "rx" gives true, "r-x" gives false, "-xx" gives false, and a null
   * string or a missing character gives default_val.
   */
  public static boolean isOptionOnInString(char op, String ops_str, boolean default_val) {
    int op_ix;
    if (ops_str != null && (op_ix = ops_str.indexOf(op)) != -1) {
      if (op_ix == 0)
        return true;
      else if (ops_str.charAt(op_ix - 1) != '-')
        return true;
      else
        return false;
    } else
      return default_val;
  }

  protected String[] upperCased(String[] names) {
    String[] upper_names = new String[names.length];
    for (int ix = 0; ix < names.length; ix++)
      upper_names[ix] = names[ix].toUpperCase();
    return upper_names;
  }

  /**
   * The history lives in a file named sql_history in the schema directory; with no directory there
   * is no file.
   */
  protected File getSQLHistoryFile() {
    return localSchemaDir != null ? new File(localSchemaDir, "sql_history") : null;
  }

  /**
   * Loads the history file on first use. On a read error, or when there is no file, it starts with
   * an empty list and cursor 0; after a successful load the cursor points at the last entry.
   */
  protected List<String> getSQLHistory() {
    if (sqlHistory == null) {
      File sql_history_file = getSQLHistoryFile();
      if (sql_history_file != null && sql_history_file.isFile()) {
        try {
          sqlHistory = readSQLHistoryFromFile(sql_history_file);
          sqlHistoryIx = sqlHistory.size() - 1;
        } catch (IOException ioe) {
          System.err.println("Couldn't load user's sql history file: " + ioe.getMessage());
          sqlHistory = new ArrayList<String>();
          sqlHistoryIx = 0;
        }
      } else {
        sqlHistory = new ArrayList<String>();
        sqlHistoryIx = 0;
      }
    }
    return sqlHistory;
  }

  /**
   * Opens the file in append mode so earlier entries are kept, writing exactly one entry per call.
   */
  protected void appendSQLHistoryItemToFile(String sql_str) throws IOException {
    File sql_history_file = getSQLHistoryFile();
    BufferedWriter w = new BufferedWriter(new FileWriter(sql_history_file, true));
    appendSQLHistoryItemToStream(sql_str, w);
    w.close();
  }

  /**
   * Each entry is a header line with the prefix and the current time, then the SQL text, then a
   * blank line; readSQLHistoryFromFile splits entries on that header.
   */
  protected void appendSQLHistoryItemToStream(String sql_str, BufferedWriter w) throws IOException {
    w.write(NEW_SQL_HISTORY_ITEM_LINE_PREFIX);
    w.write(String.valueOf(new Date()));
    w.write('\n');
    w.write(sql_str);
    w.write('\n');
    w.write('\n');
  }

  /**
   * Lines are gathered until the next header line, which closes the current entry. Each entry
   * keeps its trailing newlines, so "SELECT 1" written by appendSQLHistoryItemToStream reads back
   * as "SELECT 1\n\n". Any text before the first header becomes an entry of its own.
   */
  public List<String> readSQLHistoryFromFile(File sql_history_file) throws IOException {
    List<String> sql_history = new ArrayList<String>(20);
    BufferedReader rdr = new BufferedReader(new FileReader(sql_history_file));
    String line;
    StringBuffer sql_buf = new StringBuffer(500);
    while ((line = rdr.readLine()) != null) {
      if (!line.startsWith(NEW_SQL_HISTORY_ITEM_LINE_PREFIX)) {
        sql_buf.append(line);
        sql_buf.append('\n');
      } else {
        if (sql_buf.length() > 0) {
          sql_history.add(sql_buf.toString());
          sql_buf.setLength(0);
        }
      }
    }
    if (sql_buf.length() > 0)
      sql_history.add(sql_buf.toString());
    rdr.close();
    return sql_history;
  }

  /**
   * Shows an undecorated yellow label centred over the parent, or at 300,300 without one. Example:
   * a parent at x 0 with width 1000 and a 200-pixel label puts the window's left edge at 400. The
   * label is painted at once so the text appears before the caller goes on with blocking work. The
   * caller must dispose the returned window.
   */
  public static final JWindow showModelessMessageWindow(Component parent, String msg) {
    Window parent_win = (parent == null) ? null : SwingUtilities.windowForComponent(parent);
    JWindow msg_window = new JWindow(parent_win);
    msg_window.setBackground(Color.yellow);
    JLabel label = new JLabel(msg, JLabel.CENTER);
    label.setBackground(Color.yellow);
    label.setForeground(Color.blue);
    msg_window.getContentPane().add(label);
    label.setBorder(new EtchedBorder(EtchedBorder.RAISED));
    Dimension dim = label.getPreferredSize();
    if (parent != null) {
      Rectangle parent_bounds = parent.getBounds();
      msg_window.setBounds(parent_bounds.x + parent_bounds.width / 2 - dim.width / 2,
                           parent_bounds.y + parent_bounds.height / 2 - dim.height / 2,
                           dim.width + 30,
                           dim.height + 30);
    } else
      msg_window.setBounds(new Rectangle(300, 300, dim.width + 30, dim.height + 30));
    msg_window.setVisible(true);
    msg_window.repaint(0);
    label.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    return msg_window;
  }

  /**
   * Printed when startup fails with a Throwable that is not an Exception.
   */
  public static void printUsage() {
    System.out.println("...SchemaBrowser  [-l jdbc-connect-string schema user password] xml-files-directory\n\t " +
                       "xml-files-directory: the directory in which to look for xml schema and configuration files, \n" +
                       "which is also where to write these files if they don't yet exist.");
  }

  /**
   * Options must come before the optional application directory. The login option takes four
   * values and all others except -allow_sql take one. A missing value throws an index exception,
   * which is shown in the error dialog like any other Exception. Without login options, a login
   * dialog with saved history is shown, and cancelling it exits with status 0.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame("Schema Browser");
    try {
      LoginInfo login_info = null;
      URL schema_defs_url = null, tables_list_url = null;
      int default_table_opts = 1423;
      URL col_conf_url = null;
      boolean allow_sql = false;
      List<String> plugin_classnames = new ArrayList<String>();
      SchemaLoginDialog login_dlg = null;
      File hist_file = null;
      int arg_ix = 0;
      while (arg_ix < args.length && args[arg_ix].startsWith("-")) {
        if (args[arg_ix].equals("-l") || args[arg_ix].equals("-login")) {
          arg_ix++;
          // There must be more than three arguments after the option, so that all four values
          // (connect string, schema, user and password) exist.
          if (args.length > arg_ix+3) {
            login_info = LoginInfo.fromJdbcConnectString(args[arg_ix++], args[arg_ix++], args[arg_ix++], args[arg_ix++]);
          } else
            throw new IllegalArgumentException("-l[ogin] option expects connect-string, schema, user and password");
        } else if (args[arg_ix].equals("-schema_def_url")) {
          arg_ix++;
          schema_defs_url = new URL(args[arg_ix++]);
        } else if (args[arg_ix].equals("-tables_list_url")) {
          arg_ix++;
          tables_list_url = new URL(args[arg_ix++]);
        } else if (args[arg_ix].equals("-col_conf_url")) {
          arg_ix++;
          col_conf_url = new URL(args[arg_ix++]);
        } else if (args[arg_ix].equals("-allow_sql")) {
          arg_ix++;
          allow_sql = true;
        } else if (args[arg_ix].equals("-default_table_options")) {
          arg_ix++;
          default_table_opts = TableEdit.optionMaskFromString(args[arg_ix++]);
        } else if (args[arg_ix].equals("-plugin_classname")) {
          arg_ix++;
          plugin_classnames.add(args[arg_ix++]);
        } else
          throw new IllegalArgumentException("Unrecognized command line argument: " + args[arg_ix]);
      }
      File app_dir = args.length > arg_ix ?
          new File(args[arg_ix++]) :
          new File(new File(System.getProperty("user.home", "\\")), "SchemaBrowser1.5");
      if (!app_dir.exists())
        app_dir.mkdir();
      if (!app_dir.isDirectory()) {
        System.err.println("Couldn't create application directory \"" + app_dir.getPath() + "\"");
        System.exit(1);
      }
      if (login_info == null) {
        hist_file = new File(app_dir, "connection_history");
        if (!hist_file.exists())
          hist_file.createNewFile();
        login_dlg = new SchemaLoginDialog(null, "Login", hist_file);
        login_dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        login_dlg.setVisible(true);
        login_info = login_dlg.getLoginInfo();
        if (login_info == null) System.exit(0);
      }
      // Loads the driver class named by the login before DriverManager is asked for a connection;
      // that one connection is shared through ConnectAbility together with the credentials.
      Class.forName(login_info.getJdbcDriverClassName());
      String jdbc_conn_str = login_info.getJdbcConnectString();
      if (jdbc_conn_str == null) throw new IllegalArgumentException("No connect string in login info");
      Connection shared_conn = DriverManager.getConnection(jdbc_conn_str,
                                                           login_info.getUser(), login_info.getPassword());
      ConnectAbility connect_ability = new ConnectAbility(shared_conn,
                                                          jdbc_conn_str,
                                                          login_info.getUser(), login_info.getPassword());
      // Each login target gets its own cache directory, named from schema, host, port and database
      // in lower case. Schema HR on host dbhost, port 1521, with no database gives
      // hr_at_dbhost_1521_nodb.
      File schema_dir = new File(app_dir,
                                 login_info.getSchema().toLowerCase() + "_at_" +
                                 (login_info.getHost() != null ? login_info.getHost().toLowerCase() : "nohost") + "_" +
                                 login_info.getPort() + "_" +
                                 (login_info.getDatabase() != null ? login_info.getDatabase().toLowerCase() : "nodb")
                                 );
      if (!schema_dir.exists())
        schema_dir.mkdir();
      SchemaBrowser sb = new SchemaBrowser(login_info.getSchema().toLowerCase(), schema_dir,
                                           schema_defs_url, col_conf_url, tables_list_url,
                                           plugin_classnames,
                                           default_table_opts, allow_sql, connect_ability);
      // Login history is saved only after the browser has been built successfully.
      if (login_dlg != null)
        login_dlg.writeHistoryToFile(hist_file);
      f.setContentPane(sb);
      f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      f.setBounds(new Rectangle(0, 0, 1000, 700));
      f.setVisible(true);
    } catch (SQLException se) {
      se.printStackTrace();
      JOptionPane.showMessageDialog(f,
                                    "Could not connect to database, specific error was:\n" + se + "\n" + se.getMessage(),
                                    "Could Not Connect",
                                    JOptionPane.ERROR_MESSAGE);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(f,
                                    "There was an error: " + e + "\n" + e.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
    } catch (Throwable t) {
      System.err.println(t);
      printUsage();
      System.exit(1);
    }
  }
}
