/*
 * Tailors a generic multi-table manager to this application's tables. Tables it adds get
 * schema-qualified names and a page size of Integer.MAX_VALUE, so rows are effectively not paged.
 * Every TableEdit it creates goes through createTableEdit. That method first lets the superclass
 * build the table. For HYBRIDIZATION it then adds a row filter for non-developer users, using the
 * shared ArrayTrackDesk. Last, it calls adjustMenuBarToolBar, which adds separators and, for
 * HYBRIDIZATION, replaces the input/output menu contents with raw-data and XML export entries.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.ConnectAbility;
import NCTR.database.Field;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.deprecated.MultiTableManager;
import NCTR.database.schema.Schema;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.MenuElement;

public class ArrayTrackTableManager extends MultiTableManager {
  /**
   * Static, so a single value is shared by all instances; it defaults to false.
   */
  protected static boolean programmersOptionsVisible = false;
  String fileBrowsingDir;
  
  public ArrayTrackTableManager( Schema schema,
                                 ConnectAbility connect_ability,
                                 boolean managing_windows,
                                 Map table_options )
                            throws Exception {
    super( schema, connect_ability, managing_windows, table_options );

  }

  public void setDesktopPane( JDesktopPane desktopPane ) {
    super.setDesktopPane( desktopPane );
  }

  /**
   * A name without a dot is qualified with the upper-cased schema name. For example, "GENE" in
   * schema "at" becomes "AT.GENE", while "X.GENE" is passed through unchanged.
   */
  public TableEditScroller addTable( String new_table_name, String opts, boolean visible ) {
    if (new_table_name.indexOf('.') == -1) {
      // table name is not in schema.table format, so qualify it with the schema name.
      new_table_name = getSchema().getName().toUpperCase() + "." + new_table_name;
    }
    TableEditScroller tes = super.addTable( new_table_name, opts, visible );
    TableEdit te = tes.getTable();
    // A page size of Integer.MAX_VALUE makes the whole result fit in one page.
    te.setPageSize( Integer.MAX_VALUE );

    return tes;
  }

  /**
   * Creates the TableEdit for the given data source, restricting the
   * HYBRIDIZATION table to readable experiments for non-developer users,
   * and adjusts its menu bar and tool bar.
   */
  public TableEdit createTableEdit( String data_source,
                                    Field[] field_info,
                                    Map<String,String[]> table_to_display_fields,
                                    int options,
                                    int page_size,
                                    ConnectAbility conn_ability )
                            throws SQLException {

    TableEdit te = super.createTableEdit( data_source, field_info,
            table_to_display_fields, options, page_size, conn_ability );

    // The null check comes before endsWith, so a table without a name skips the filter and goes
    // straight to the adjustments.
    if (te.getName() != null && te.getName().endsWith( ".HYBRIDIZATION" )) {
      if (!ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
        // The filter restricts rows to experiment ids returned by the desk's readable-experiments
        // subquery, giving "main.expid in ( <subquery> )". Developers get no filter and see every
        // row.
        String hyb_permissions_filter = "main.expid in  (" +
                                         ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")";
        te.addNewFilter( hyb_permissions_filter );
      }
    }
    adjustMenuBarToolBar( te );
    return te;
  }

  /**
   * Adds table-specific tool bar and menu entries to te.
   */
  public void adjustMenuBarToolBar( TableEdit te ) {

    // The two separators set table-specific buttons apart from the default ones.
    JToolBar toolbar = te.getToolBar();
    toolbar.addSeparator();
    toolbar.addSeparator();


    if (te.getName().endsWith( ".ARRAYTYPE" )) {
      new JButton( "ImportArray" );
    } else if (te.getName().endsWith( ".SIGNIFICANT_GENELIST" )) {
      te.setPageSize( Integer.MAX_VALUE );
    } else if (te.getName().endsWith( ".ARRAYRAWDATA" )) {
    }

    JMenuBar menu_bar = te.getMenuBar();
    JMenu filter_menu = menu_bar.getMenu( 1 );
    JMenu sort_menu = menu_bar.getMenu( 2 );

    JMenu io_menu = null;
    MenuElement[] menus = menu_bar.getSubElements();
    // Finds the input/output menu as the first JMenu whose text contains "output", ignoring case.
    // If none matches, io_menu stays null and the HYBRIDIZATION additions are skipped.
    for (int ix = 0; ix < menus.length; ix++) {
      if (menus[ix] instanceof JMenu) {
        if (((JMenu)menus[ix]).getText().toLowerCase().indexOf( "output" ) != -1) {
          // found the input/output menu
          io_menu = (JMenu)menus[ix];
          break;
        }
      }
    }

    if (te.getName().endsWith( ".HYBRIDIZATION" )) {
      if (io_menu != null) {
        // The default input/output entries are cleared so only the exports added here remain. The
        // toolbar button is added only when the menu was found.
        io_menu.removeAll();
        // One action object serves both the toolbar button and the menu item, so both run the same
        // raw-data export for this table.
        Action export_raw_action = new ExportRawDataAction( te, "Export Raw Data", null );
        JButton export_raw_button = new JButton( "Export Raw Data", null );
        export_raw_button.addActionListener( export_raw_action );
        toolbar.add( export_raw_button );
        io_menu.add( export_raw_action );
        // experimental method:
        JMenuItem export_xml_mi = new JMenuItem( "XML export (experimental)" );
        io_menu.add( export_xml_mi );
        export_xml_mi.addActionListener( new ActionListener() {
          public void actionPerformed( ActionEvent ae ) {
            // The XML export is handed to the shared desk to run asynchronously, with this
            // TableEdit passed in as the record source.
            ArrayTrackDesk.getSharedInstance().userExportRecordsToXMLAsync( te );
          }
        } );

      }
    }
  }

}
