package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.viewers.venn.SysToxVennDiagram;
import NCTR.app.arraytrack.vs2.viewers.venn.VennDiagram;
import NCTR.app.arraytrack.vs2.viewers.venn.VennDiagramPanel;
import NCTR.database.Field;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.schema.Schema;
import NCTR.util.FileColumnsChooserDialog;
import NCTR.util.FileUtilities;
import NCTR.util.IntVector;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Class for operations on the SNP list data stored in the SNP track database.
 */
public class SNP_List_Data {
    String arrayName;

    static final String RENAME_SNPLIST = "rename snplist";

    static final String NEW_SNPLIST    = "new snplist";

    protected Map<Long, GeneBarChartInternalFrame> barchartMap;

    static final String PREPARED_INSERT_SQL_SNP_LIST = "INSERT /*APPEND*/ INTO snptrack.SNP_LIST "
        + "(LIST_ID, SNP_ID, CHROM, BP, P_Value, ADD_COL_1, ADD_COL_2, ADD_COL_3, ADD_COL_4, " +
    		"ADD_COL_5, ADD_COL_6, ADD_COL_7, ADD_COL_8, ADD_COL_9, ADD_COL_10, ADD_COL_11, ADD_COL_12, "
        + "ADD_COL_13, ADD_COL_14, ADD_COL_15, ADD_COL_16, ADD_COL_17, ADD_COL_18, " +
        	"ADD_COL_19, ADD_COL_20 ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
        	"?, ?, ?, ?, ?, ?, ?, ?)";
    
    protected static String fileBrowsingDir = null;

    protected static final int MAX_LINE_LEN                   = 4096;
    protected static final int MIN_DELIMS_IN_DATA_ROW         = 0;

    public static void userSaveBatchAsNewListAsync(final List<SigGeneList> glist_to_copy, final long exp_id, final String folder_name, final String operation) {
    	if(glist_to_copy == null || glist_to_copy.size() < 1) {
    		return;
    	}
        //
        // Note: operation is either RENAME_SNPLIST or NEW_SNPLIST
        //
        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Create new SNP list", false);
        prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
        //
        Thread new_list_thread = new Thread() {
                public void run() {
                	for(int i = 0; i < glist_to_copy.size(); i++) {
                		SigGeneList sgl = glist_to_copy.get(i);
                        //call it one by one
                        SNP_List_Data.userSaveAsNewList(
                                sgl.expId(), sgl.name(),    // Old 
                                exp_id, sgl.name(),
                                folder_name, operation, prog_dlg);
                	}
                    if (prog_dlg != null) {
                        prog_dlg.postClose();
                    }
                }
        };
        //
        // ---- Start the thread
        //
        new_list_thread.start();
        
    }
    
    /** Pops a file chooser and asks for additional particulars about the new SNP
     * list to be derived from this file, or files, chosen. If multiple files
     * chosen then one SNP list shall be imported for each with the SNP list names
     * starting the same with the file name appended...
     * ...description will be the same for all, if user entered it
     */
    public static void importFromUser(final long exp_id) {
        String involved_exp_owner = "";
        String involved_exp_title = "";
        Connection conn_snp = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            conn_snp = SNP_Utils.getNewConnection();
            conn_snp.setAutoCommit(false);
            stmt = conn_snp.createStatement();

            String query = "SELECT UNIQUE(exp_title), owner_id FROM snptrack.SNPEXP where exp_id = " + exp_id;
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                involved_exp_owner = rs.getString(2);
                involved_exp_title = rs.getString(1);
            }
            rs.close();
        }
        catch(Exception e) {
            Utils.postDialog("Error in query for the experiment with id = " + exp_id, "Import SNP List Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (fileBrowsingDir == null) {
            fileBrowsingDir = SNP_Utils.getPlinkDataPath(involved_exp_owner, involved_exp_title);
        }

        JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
        file_dlg.setDialogTitle("Choose SNP List File(s) for Importing");
        file_dlg.setMultiSelectionEnabled(true);
        JPanel options_panel = new JPanel();
        final JTextField name_field = new JTextField(10);
        final JTextArea descr_text = new JTextArea();
        descr_text.setLineWrap(true);
        descr_text.setWrapStyleWord(true);
        JScrollPane descr_sp = new JScrollPane(descr_text);
        descr_sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        descr_sp.setPreferredSize(new Dimension(120, 150));
        descr_sp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "SNP List Note:"));

        JLabel name_lbl = new JLabel("<html><font color=red><strong>SNP List Name, or Name Prefix (if multiple files):</strong></font></html>");
        JPanel glp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        glp.add(name_lbl);
        options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
        options_panel.add(glp);
        options_panel.add(name_field);
        options_panel.add(descr_sp);
        file_dlg.setAccessory(options_panel);

        int option = file_dlg.showOpenDialog(ArrayTrackDesk.getSharedInstance());
        if (option == JFileChooser.APPROVE_OPTION) {
            final File[] sel_files = file_dlg.getSelectedFiles();
            final List<Thread> threads = new ArrayList<Thread>();
            final StringBuilder failures_buf = new StringBuilder();
            final Map<String, String> col_id_to_filecolname = new HashMap<String, String>();
            //
            // ---- Process the selected files...
            //
            for (final File data_file : sel_files) {
                String user_entered_name = name_field.getText().trim();
                final String gl_name = sel_files.length <= 1 && user_entered_name.length() != 0 ?
                                             user_entered_name : user_entered_name + data_file.getName();
                ArrayList snplist_expid = Utils.getArrayListFromSql("select list_name from snptrack.SNP_LIST_SUMMARY where exp_id =" + exp_id,50, conn_snp);
                if(snplist_expid != null && snplist_expid.contains(gl_name) ) {
                	JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
                			"A SNP list named \"" + gl_name + 
                			"\" already exists, please reimport this one using another name.");
                			return;
                }
                final String gl_notes = descr_text.getText().trim() + " [" + ArrayTrackDesk.getSharedInstance().getUserNameUpper() + " - " + new Date() + "]";
                //
                fileBrowsingDir = data_file.getParent();
                //
                if (data_file != null && data_file.isFile()) {
                    String data_file_name = data_file.getName().toLowerCase();
                    //
                    // Handle Excel and CSV
                    //
                    File text_data_file;
                    if(!(data_file_name.endsWith(".xls") || data_file_name.endsWith(".xlsx")) ) {
                        //
                        // Not Excel -- if CSV then convert
                        //
                        if (data_file_name.endsWith(".csv")) {
                            try {
                                text_data_file = Utils.tempTextFileFromCSVFile(data_file, '\t');
                            } catch (Exception e) {
                                System.err.println("Trying to convert CSV file to tmp txt file: " + e);
                                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
                                        "Couldn't convert CSV file to txt: " + e.getMessage() + "\nThe import cannot continue.", "Couldn't Convert From CSV", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        } else {
                            text_data_file = data_file;
                        }
                    } else {
                        try {
                            text_data_file = FileUtilities.tempTextFileFromExcelFile(data_file, '\t');
                        } catch (Exception e) {
                            System.err.println("Trying to convert Excel file to tmp text file: " + e);
                            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
                                    "Couldn't convert Excel file to text: " + e.getMessage() +
                                            "\nThe import cannot continue.", "Couldn't Convert From Excel", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    try {
                        //
                        // ---- Gather the details from the user about what exactly
                        // its in this data file
                        //
                        final File text_data_file_ = text_data_file;
                        ColChoices col_choices = getColumnChoicesFromUser(text_data_file, col_id_to_filecolname);
                        if (col_choices != null) {
                            if (col_choices.colIdToFileColName != null) {
                                col_id_to_filecolname.putAll(col_choices.colIdToFileColName);
                            }
                            //
                            // ---- Actually insert the data in a thread...
                            //
                            final ColChoices col_choices_ = col_choices;
                            Thread thread = new Thread() {
                                public void run() {
                                    try {
                                        SNP_List_Data.insertData(exp_id, gl_name, gl_notes, text_data_file_, null, col_choices_, true);
                                    }
                                    catch(UserCanceledException uce) {
                                        failures_buf.append("Creation of SNP list \"" + gl_name + "\" was aborted");
                                    }
                                    catch(Exception e) {
                                        failures_buf.append("Could not create SNP list \"" + gl_name + "\": " + e.getMessage() + "\n");
                                    }
                                }
                            };
                            threads.add(thread);
                            thread.start();
                        }
                        else return;
                    }
                    catch(FileNotFoundException fnfe) {
                        System.err.println(fnfe);
                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
                                "The data file could not be found.", "Bad Data File Selection", JOptionPane.ERROR_MESSAGE);
                    }
                    catch(IOException ioe) {
                        System.err.println(ioe);
                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
                                "The data file could not be read: " + ioe.getMessage(), "Input Output Error on Data File", JOptionPane.ERROR_MESSAGE);
                    }
                }
                else {
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                            "SNP List file does not exist", "Bad File Selection", JOptionPane.ERROR_MESSAGE);
                }
            }
            //
            // ---- Wait for all imports to finish, then reset database contents tree
            //
            Thread joiner_thread = new Thread() {
                public void run() {
                    for (Thread t : threads) {
                        try {
                            t.join();
                        }
                        catch(InterruptedException ie) {
                            System.err.println("Huh? SNP list importing thread was interrupted during join().");
                        }
                    }
                    Utils.postDialog("SNP list imports finished" +
                            (failures_buf.length() > 0 ?
                                     (" with failures:\n" + failures_buf.toString()) : " successfully."),
                            "Finished",
                            JOptionPane.INFORMATION_MESSAGE);
                    ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                }
            };
            joiner_thread.start();
        }
    }

    /** Asks user to pick up which columns in the data file have what data in them
     * -- returns the choices in an ColChoices object or null if user canceled at any
     * point during the picking.
     * The colIdToFileColName will return mappings of the column ids to columns names
     * as the user selected them...pass this in from previous calls to use as pattern
     * matches in subsequent calls so that the matching columns are preselected.
     */
    protected static ColChoices getColumnChoicesFromUser(File text_data_file,
            Map<String, String> col_id_to_filecolname) throws FileNotFoundException, IOException {
        FileColumnsChooserDialog cols_chooser_dlg = new FileColumnsChooserDialog(
                    ArrayTrackDesk.getSharedInstance(), "Choose Columns", text_data_file, false);
        cols_chooser_dlg.getColumnsChooserPanel().getColumnChoicesScroller().setPreferredSize(new Dimension(400, 200));
        cols_chooser_dlg.getColumnsChooserPanel().setMinDelimsExpectedInDataRow(MIN_DELIMS_IN_DATA_ROW);
        //
        // ---- Tell the dialog which columns are needed...
        //
        final String SNPID_COL_DESCR = "SNP_ID";
        final String CHROM_COL_DESCR = "Chromsome";
        final String BP_COL_DESCR = "BP";
        final String PVALUE = "P_Value";

        cols_chooser_dlg.addColumnForUserToIdentify(SNPID_COL_DESCR, true, false, patternsFor(col_id_to_filecolname, SNPID_COL_DESCR, "SNP_ID"), null, null);
        cols_chooser_dlg.addColumnForUserToIdentify(CHROM_COL_DESCR, false, false, patternsFor(col_id_to_filecolname, CHROM_COL_DESCR, "Chrom"), null, null);
        cols_chooser_dlg.addColumnForUserToIdentify(BP_COL_DESCR, false, false, patternsFor(col_id_to_filecolname, BP_COL_DESCR, "Position"), null, null);
        cols_chooser_dlg.addColumnForUserToIdentify(PVALUE, false, false, patternsFor(col_id_to_filecolname, PVALUE, "P"), null, null);
        //
        // ---- Pop the dialog and return null if canceled
        //
        cols_chooser_dlg.setVisible(true);
        if (cols_chooser_dlg.wasAccepted()) {
            String[] col_names = cols_chooser_dlg.getFileColumnNames();
            ColChoices col_choices = new ColChoices();
            col_choices.colIdToFileColName = new HashMap<String, String>();
            col_choices.snpidCix  = cols_chooser_dlg.getAssignedIndexForColumn(SNPID_COL_DESCR);
            if (col_choices.snpidCix != -1 && col_choices.snpidCix < col_names.length) {
                col_choices.colIdToFileColName.put(SNPID_COL_DESCR, col_names[col_choices.snpidCix]);
            }
            col_choices.chromCix  = cols_chooser_dlg.getAssignedIndexForColumn(CHROM_COL_DESCR);
            if (col_choices.chromCix != -1 && col_choices.chromCix < col_names.length) {
                col_choices.colIdToFileColName.put(CHROM_COL_DESCR, col_names[col_choices.chromCix]);
            }
            col_choices.bpCix  = cols_chooser_dlg.getAssignedIndexForColumn(BP_COL_DESCR);
            if (col_choices.bpCix != -1 && col_choices.bpCix < col_names.length) {
                col_choices.colIdToFileColName.put(BP_COL_DESCR, col_names[col_choices.bpCix]);
            }
            col_choices.pCix  = cols_chooser_dlg.getAssignedIndexForColumn(PVALUE);
            if (col_choices.pCix != -1 && col_choices.pCix < col_names.length) {
                col_choices.colIdToFileColName.put(PVALUE, col_names[col_choices.pCix]);
            }
            //
            col_choices.fieldDelimiters = cols_chooser_dlg.getFieldDelimiterString();
            col_choices.columnHeadersLine = cols_chooser_dlg.getColumnHeadersLine();
            return col_choices;
        }
        else return null;
    }

    private static String[] patternsFor(Map<String, String> col_id_to_filecolname, String col_id, String at_default_name) {
        List<String> patterns = new ArrayList<String>();
        //
        if(at_default_name != null) {
            patterns.add(at_default_name);
        }
        String prev_assigment = col_id_to_filecolname != null ? col_id_to_filecolname.get(col_id) : null;
        if(prev_assigment != null) {
            patterns.add(prev_assigment);
            patterns.add(prev_assigment.toUpperCase());
        }
        //
        if(patterns.size() > 0) {
            return (String[]) patterns.toArray(new String[patterns.size()]);
        }
        else return null;
    }
    public static void userMoveToFolder(long exp_id, String genelist_name, String folder_name) {
        Connection conn = null;
        try {
            ArrayTrackDesk.getSharedInstance().setCursor(java.awt.Cursor.WAIT_CURSOR);
            conn = SNP_Utils.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
           if(!genelist_name.trim().startsWith("'"))
            	genelist_name = "'" + Utils.escapeQuotes(genelist_name) + "'";
            stmt.executeUpdate("update snptrack.SNP_LIST_SUMMARY set group_name = '" + 
            				Utils.escapeQuotes( folder_name) + "'" +
            				" WHERE EXP_ID = " + exp_id +
            				" AND list_name in (" + genelist_name + ")");
            stmt.close();
            conn.commit();
            ArrayTrackDesk.getSharedInstance().setCursor(java.awt.Cursor.DEFAULT_CURSOR);
            ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
        }
        catch(SQLException se) {
            se.printStackTrace();
            Utils.postDialog("Error during  " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally {
            try {
                if (conn != null) conn.close();
            } catch (SQLException se) {
                System.err.println("Trying to close connection: " + se);
                se.printStackTrace();
            }
            ArrayTrackDesk.getSharedInstance().setCursor(java.awt.Cursor.DEFAULT_CURSOR);
            
        }
    }
    public static void userSaveAsNewList(long old_exp_id, String old_glist_name,
            long new_exp_id, String new_glist_name, String folder, 
            String operation, final ProgressDialog prog_dlg) {
        //
        // Note: operation is either RENAME_SNPLIST or NEW_SNPLIST
        //
        Connection conn = null;
        try {
            conn = SNP_Utils.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM snptrack.SNP_LIST_SUMMARY WHERE EXP_ID = " +
                        new_exp_id + " AND list_name = '" + Utils.escapeQuotes(new_glist_name) + "'");
            final StringBuffer new_name_buff = new StringBuffer(new_glist_name);
            if (rs.next()) {
                //
                // ---- Name collision: append "_copy" to the new list name
                //
                if(SwingUtilities.isEventDispatchThread()) {
                    String s = new_name_buff.toString() + "_copy";
                    new_name_buff.delete(0, new_name_buff.length());
                    new_name_buff.append(s);
                    prog_dlg.setVisible(true);
                }
                else {
            		try {
            			SwingUtilities.invokeAndWait(new Runnable() {
            				public void run() {
            					String s = new_name_buff.toString() + "_copy";
            					new_name_buff.delete(0, new_name_buff.length());
            					new_name_buff.append(s);
            					prog_dlg.setVisible(true);
            				}
            			});
            		}
            		catch(Exception e) {
            			e.printStackTrace();
            		}
                }
                new_glist_name = new_name_buff.toString();
            }
            rs.close();
            //
            // ---- Show the progress dialog on the EDT, then finish the rename or copy...
            //
            final String new_glist_name_cpy = new_glist_name;
            final String old_glist_name_cpy = old_glist_name;
            final long new_exp_id_cpy = new_exp_id;
            final long old_exp_id_cpy = old_exp_id;
            if (SwingUtilities.isEventDispatchThread()) {
            	prog_dlg.setVisible(true);
            }else {
            	SwingUtilities.invokeLater(new Runnable() {
            		public void run() {
            			prog_dlg.setVisible(true);
            		}
            	});
            }
            if (operation.equals(RENAME_SNPLIST)) {
                String update_sql = "UPDATE snptrack.SNP_LIST_SUMMARY SET LIST_NAME= '" + 
                			Utils.escapeQuotes(new_glist_name_cpy) + "'" +
                    			" WHERE list_name = '" + Utils.escapeQuotes(old_glist_name_cpy) +
                    			"' AND exp_id=" + old_exp_id_cpy;
                stmt.executeUpdate(update_sql);
            }
            else if (operation.equals(NEW_SNPLIST)) {
                //
                // ---- Add summary record
                //
                long old_snp_list_seq = -1;
                rs = stmt.executeQuery("SELECT list_id FROM snptrack.SNP_LIST_SUMMARY WHERE EXP_ID = " +
                        old_exp_id_cpy + " AND list_name = '" + Utils.escapeQuotes(old_glist_name_cpy) + "'");
                if(rs.next()) old_snp_list_seq = rs.getLong(1);
                rs.close();
                long new_snp_list_seq = SNP_Utils.getNextSeqVal(stmt, "SNP_LIST_ID_GEN");
                String insert_sql = "insert into snptrack.SNP_LIST_SUMMARY (list_id, exp_id, list_name) " +
                			" values (" +
                			new_snp_list_seq + ", " + new_exp_id_cpy + ", '" +
                			Utils.escapeQuotes(new_glist_name_cpy) + "')";
                String update_sql = "update snptrack.SNP_LIST_SUMMARY set (list_description, list_file, group_name) =  " +
                		" (select list_description, list_file, group_name from  snptrack.SNP_LIST_SUMMARY " +
                			"WHERE list_name = '" + Utils.escapeQuotes(old_glist_name_cpy) + "' AND exp_id=" + old_exp_id_cpy +")" +
                			" WHERE list_name = '" + Utils.escapeQuotes(new_glist_name_cpy) + "' AND exp_id=" + new_exp_id_cpy;                			
                stmt.executeUpdate(insert_sql);
                stmt.executeUpdate(update_sql);
                if(folder != null) {
                    stmt.executeUpdate("update snptrack.SNP_LIST_SUMMARY set group_name = '" + 
        				Utils.escapeQuotes( folder) + "'" +
        					" WHERE list_name = '" + Utils.escapeQuotes(new_glist_name_cpy) +
        					"' AND exp_id=" + new_exp_id_cpy);
                }
                //
                // ---- Copy all rows of the old list into the new list
                //
                PreparedStatement pstmt = conn.prepareStatement( PREPARED_INSERT_SQL_SNP_LIST );
                rs = stmt.executeQuery("select * from snptrack.SNP_LIST WHERE list_id = " + old_snp_list_seq);
                int col_num = rs.getMetaData().getColumnCount();
                while(rs.next()) {
                    pstmt.setLong(1, new_snp_list_seq);
                    int i = 2;
                    while(i <= col_num) {
                        pstmt.setObject(i, rs.getObject(i));
                        i++;
                    }
                    pstmt.executeUpdate();
                }
                rs.close();
                pstmt.close();
            }
            stmt.close();
            conn.commit();
            ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
        }
        catch(SQLException se) {
            se.printStackTrace();
            Utils.postDialog("Error during  " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally {
            try {
                if (conn != null) conn.close();
            } 
            catch (SQLException se) {
                System.err.println("Trying to close connection: " + se);
                se.printStackTrace();
            }
        }
    }
    public static void userSaveAsNewList(long exp_id, String old_glist_name, String new_glist_name, String operation) {
        ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Rename SNP List", false);
        prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
    	userSaveAsNewList(exp_id, old_glist_name, exp_id, new_glist_name, null, operation, prog_dlg);
        if (prog_dlg != null) {
            prog_dlg.postClose();
        }
    }
    public static void insertDataByHaploview(long exp_id, String gl_name, String gl_notes, String text_data) {
        final ColChoices col_choices = new ColChoices();
        col_choices.fieldDelimiters = "\t";
        String newline = System.getProperty("line.separator", "\n");
        int pos = text_data.indexOf(newline);
        col_choices.columnHeadersLine = text_data.substring(0, pos);
        col_choices.chromCix = 0;
        col_choices.snpidCix = 1;
        col_choices.bpCix = 2;
        pos = col_choices.columnHeadersLine.indexOf(col_choices.fieldDelimiters + "P");
        if(pos > 0) {
            String temp1 = col_choices.columnHeadersLine + col_choices.fieldDelimiters;
            int len = (col_choices.fieldDelimiters + "P").length();
            String temp2 = temp1.substring(pos + len);
            if(temp2.startsWith(col_choices.fieldDelimiters)) {
                String temp = col_choices.columnHeadersLine.substring(0, pos + len);
                col_choices.pCix = temp.split(col_choices.fieldDelimiters).length - 1;
            }
            else {
                col_choices.pCix = -1;
            }
        }
        else {
            col_choices.pCix = -1;
        }
        insertDataAsync(exp_id, gl_name, gl_notes, text_data, col_choices, true);
    }
    
    private static void insertDataAsync(long exp_id, String gl_name, String gl_notes,
    		String text_data, ColChoices col_choices, boolean skip_gene_auto_fill) {
        final List<Thread> threads = new ArrayList<Thread>();
        final StringBuilder failures_buf = new StringBuilder();
        final long exp_id_ = exp_id;
        final String gl_name_ = gl_name;
        final String gl_notes_ = gl_notes;
        final String text_data_ = text_data;
        final ColChoices col_choices_ = col_choices;
        Thread thread = new Thread() {
            public void run() {
                try {
                    insertData(exp_id_, gl_name_, gl_notes_, null, text_data_, col_choices_, true);
                }
                catch(UserCanceledException uce) {
                    failures_buf.append("Creation of SNP list \"" + gl_name_ + "\" was aborted");
                }
                catch(Exception e) {
                    failures_buf.append("Could not create SNP list \"" + gl_name_ + "\" from Haploview: " + e.getMessage() + "\n");
                }
            }
        };
        threads.add(thread);
        thread.start();
        final String sl_name = gl_name;
        //
        // ---- Wait for all imports to finish, then reset database contents tree
        //
        Thread joiner_thread = new Thread() {
            public void run() {
                for (Thread t : threads) {
                    try {
                        t.join();
                    }
                    catch(InterruptedException ie) {
                        System.err.println("Huh? SNP list importing thread was interrupted during join().");
                    }
                }
                Utils.postDialog("Importing" +
                        (failures_buf.length() > 0 ?
                                (" was aborted with failures:\n" + failures_buf.toString()) : " has finished successfully."),
                        "SNP list -- [" + sl_name + "]", JOptionPane.INFORMATION_MESSAGE);
                ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
            }
        };
        joiner_thread.start();
    }
    
    /** Adds a SNP list to the database: a summary row holding the name, the notes
     * and the raw data, then one SNP_LIST row per line of the data, starting with
     * the header line. The columns are mapped as given in col_choices; columns not
     * chosen go into the additional columns in order.
     * The data are read from text_data_file, or from text_data_string if the file is null.
     * If skip_gene_auto_fill is false the user is asked whether to auto-fill the gene annotation.
     */
    private static void insertData(long exp_id, String gl_name, String gl_notes, File text_data_file, String text_data_string,
            ColChoices col_choices, boolean skip_gene_auto_fill) throws SQLException, IOException, UserCanceledException {
        if(text_data_file == null && text_data_string == null) {
            throw new IOException("SNP list data not specified!");
        }
        Connection conn_snp = null;
        boolean committed = false;
        try {
            conn_snp = SNP_Utils.getNewConnection();
            conn_snp.setAutoCommit(false);
            InputStream fis = null;
            Statement stmt = conn_snp.createStatement();
            long snp_list_seq = SNP_Utils.getNextSeqVal(stmt, "SNP_LIST_ID_GEN");
            //
            String userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
            //
            // ---- Insert the summary/header that holds the descriptive stuff like gl_name and gl_notes
            //
            String insert_sql =  "INSERT /* APPEND */ INTO snptrack.SNP_LIST_SUMMARY "
    				+ "(EXP_ID, LIST_NAME, GROUP_NAME,  LIST_DESCRIPTION, LIST_ID, LIST_FILE ) "
    				+ "VALUES(" + exp_id + ", '" + Utils.escapeQuotes(gl_name) + "', '" 
    				+ Utils.escapeQuotes(userName) + "', ?, ?, ?) ";
            PreparedStatement pstmt = conn_snp.prepareStatement(insert_sql);
            pstmt.setLong(2, snp_list_seq);
            pstmt.setString(1, gl_notes);
            if (text_data_file != null) { // --- File
                fis = new FileInputStream(text_data_file);
                pstmt.setBinaryStream(3, fis, (int)text_data_file.length());
            } 
            else { // --- Haploview string
                fis = new ByteArrayInputStream(text_data_string.getBytes());
                pstmt.setBinaryStream(3, fis, text_data_string.length());
            }
            pstmt.execute();
            fis.close();
            //
            // ---- Insert the data rows of the SNP list
            //
            PreparedStatement insert_pstmt = conn_snp.prepareStatement(PREPARED_INSERT_SQL_SNP_LIST);
            BufferedReader is = null;
            if(text_data_file != null) {
            	is = new BufferedReader(new InputStreamReader(
                        new FileInputStream(text_data_file), "ISO-8859-1"));
            } else {
                is = new BufferedReader(new StringReader(text_data_string));
            }
			//
			// ---- Skip past the header line, then load up the insert statement
			// with the values of each line
			//
			FileUtilities.readColumnHeadersLine(is, col_choices.fieldDelimiters, MAX_LINE_LEN, MIN_DELIMS_IN_DATA_ROW);
            int dataline_count = 0;
            int good_dataline_count = 0;
            String line = null;
			//
            // The header line first, then the data lines
            //
            line = col_choices.columnHeadersLine;
            do {
                dataline_count++;
                int cix = 0;
                int columnIndex = 6;    // Next free spot after the fixed values
                String tok = null;
                String snpid = "";
                String snp_chrom = "";
                String snp_bp = "";
                String pvalue = "";
                String rank = "";
                for(StringTokenizer tkr = new StringTokenizer(line, col_choices.fieldDelimiters, true); tkr.hasMoreTokens(); ) {
                    tok = tkr.nextToken();
                    if(tok.length() == 1 && col_choices.fieldDelimiters.indexOf(tok.charAt(0)) != -1) {
                        cix++;
                        continue;
                    }
                    else if (cix == col_choices.snpidCix) {
                        snpid = tok.trim();
                    }
                    else if (cix == col_choices.chromCix) {
                    	snp_chrom = tok.trim();
                    }
                    else if (cix == col_choices.bpCix) {
                    	snp_bp = tok.trim();
                    }
                    else if (cix == col_choices.pCix) {
                    	pvalue = tok.trim();
                    }
                    else {
                        insert_pstmt.setString(columnIndex++, tok.trim());
                    }
                }
                for(int i = columnIndex; i < 26; i++) {
                	insert_pstmt.setString(i, ""); //set empty String for getting rid of crash
                }
                //
                // ---- The header line gets the fixed column names
                //
                insert_pstmt.setLong(1, snp_list_seq);
                if(dataline_count == 1) {
                    snpid = "SNP_ID";
                    snp_chrom = "Chromsome";
                    snp_bp = "BP";
                    pvalue = "0";
                }
                insert_pstmt.setString(2, snpid);
                insert_pstmt.setString(3, snp_chrom);
                insert_pstmt.setString(4, snp_bp);
                if(col_choices.pCix == -1) {
                    insert_pstmt.setNull(5, Types.DOUBLE);
                }
                else {
                    // --- CAN be lines that do not have value
                    insert_pstmt.setDouble(5, Double.parseDouble(pvalue));
                }
                insert_pstmt.setString(15, rank);
                //
                // ---- Write out the resulting data row
                //
                insert_pstmt.executeUpdate();
                good_dataline_count++;
            }
            while((line = FileUtilities.nextNonBlankLineFrom(is)) != null);
            if(insert_pstmt != null) insert_pstmt.close();
            if(is != null) is.close();
            //
            // ---- If all went well, commit
            //
            if(dataline_count != 0 && dataline_count == good_dataline_count) {
                conn_snp.commit();
                committed = true;
            }
            else if (dataline_count != good_dataline_count) {
                throw new SQLException("Some bad lines encountered");
            }
            else if (dataline_count == 0) {
                throw new SQLException("No input data found");
            }
            //
            // ---- Optionally update the gene annotation
            //
            if(!skip_gene_auto_fill) {
            	int answer = JOptionPane.showConfirmDialog(
            			ArrayTrackDesk.getSharedInstance(), "Auto-Fill Gene IDs.  Click Cancel to Skip.");
            	if(answer == JOptionPane.OK_OPTION)
            	{
            		try {
            			updateGeneListAnnotation(exp_id, gl_name);
            		}
            		catch (SQLException sqle) {
            			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
            					"Updating gene annotation reports sql error:" + sqle.getMessage());
            		}
            	}
            }
            
        }
        finally {
            if(conn_snp != null) {
                if(!committed) conn_snp.rollback();
                conn_snp.close();
            }
        }
    }
    
    
    
    public static void updateGeneListAnnotation(long exp_id, String gl_name)  throws SQLException {
        if(!ArrayTrackDesk.getSharedInstance().canUserCreateGenelists(exp_id)) {
            Utils.postDialog("You do not currently have permission to alter gene lists in the this experiment.\n" +
                "Please contact the experiment owner to obtain the necessary permission.",
                "Insufficient Privileges", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        //
        // ---- Show the gene lookups progress modelessly as a window
        //
        final Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Completing gene information, please wait...");
        Connection con = null;
        Statement stmt = null;
        String[] sql;
        String org = "";
        try {
            con = ArrayTrackDesk.getSharedInstance().getNewConnection();
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select category from arraytype where arraytypename = " +
            				"(select h.arraytypename from hybridization h where h.expid="+exp_id+" and rownum=1) ");
            if(rs.next()) {
            	org = rs.getString(1);
            }
            if(org.toUpperCase().startsWith("H")) org = "Homo sapiens";
            	else if(org.toUpperCase().startsWith("M")) org = "Mus musculus";
        		else if(org.toUpperCase().startsWith("R")) org = "Rattus norvegicus";

            //
            // Locusid from spotid
            // 
            String updateLocus_spotid = "update significant_genelist s set s.locusid = " +
    		    "(select ss.locusid from spot ss where s.spotid = ss.spotid and rownum=1) " +
    		    " where s.genelist_name = ? and s.expid = ? " + 
    		    " and s.locusid is null and s.spotid is not null";
        
            //
            // genename from spotid
            // 
            String updateGeneName_spotid = "update significant_genelist s set s.genename = " +    		
    		    "(select ss.genename from spot ss where s.spotid = ss.spotid) " +
    		    " where s.genelist_name = ? and s.expid = ? " + 
    		    " and s.genename is null and s.spotid is not null" ;
            
            //
            // acc from spotid
            // 
            String updateAcc_spotid = "update significant_genelist s set s.genebankacc = " +    		
    		    "(select ss.genebankacc from spot ss where s.spotid = ss.spotid) " +
    		    " where s.genelist_name = ? and s.expid = ? " + 
    		    " and s.genebankacc is null and s.spotid is not null" ;
    
            //
            // refseq from spotid
            // 
            String updateRefseq_spotid = "update significant_genelist s set s.refseq = " +    		
    		    "(select ss.refseq from spot ss where s.spotid = ss.spotid) " +
    		    " where s.genelist_name = ? and s.expid = ? " + 
    		    " and s.refseq is null and s.spotid is not null" ;
            
            //
            // swiss from spotid
            // 
            String updateSwiss_spotid = "update significant_genelist s set s.SWISSPROT_ACC_NUMBER = " +    		
    		    "(select ss.SWISSPROT_ACC_NUMBER from spot ss where s.spotid = ss.spotid) " +
    		    " where s.genelist_name = ? and s.expid = ? " + 
    		    " and s.SWISSPROT_ACC_NUMBER is null and s.spotid is not null" ;
    
            //
            // locusid from locusallacc
            // 
             String updateLocus_locAcc = " update significant_genelist s set" +
    		" s.locusid = (select la.locusid " +
    		" from locusallacc la " +
    		" where s.genebankacc = la.genebankacc " +
    		" and rownum=1) " +
    		" where s.genelist_name = ? and s.expid = ? " +
    		" and s.locusid is null and s.genebankacc is not null " +
    		" and NOT EXISTS (select t.genebankacc" + 
    		" from GENEBANK_MULTI_LOCUS t " +
    		" where t.genebankacc = s.genebankacc)";
        
            //
            // locusid from locus_swiss
            // 
            String updateLocus_swiss = " update significant_genelist s set" +
    		" s.locusid = (select lgs.locusid " +
    		" from LOCUS_SWISS lgs " +
    		" where s.SWISSPROT_ACC_NUMBER = lgs.SWISSPROT_ACC_NUMBER " +
    		" and rownum=1) " +
    		" where s.genelist_name = ? and s.expid = ? " +
    		" and s.swissprot_acc_number is not null and s.locusid is null" ;
    
            //
            // locusid from locusall
            // 
            String updateLocus_genename = " update significant_genelist s set" +
    		" s.locusid = (select lg.locusid " +
    		" from LOCUSALL lg " +
    		" where s.genename = lg.genename and lg.ORGANISM='" + org + "' " +
    		" and rownum=1) " +
    		" where s.genelist_name = ? and s.expid = ? " +
    		" and s.genename is not null and s.locusid is null " ;

            //
            // genename, swiss, description from locusid
            //
            String updateGeneName_loc = " update significant_genelist s set" +
    		" s.genename = (select l.genename" +
    		" from locusall l" +
    		" where s.locusid = l.locusid" +
    		 " and rownum=1) " +
    		" where s.genelist_name = ? and s.expid = ? " +
    		" and s.genename is null and s.locusid is not null" ;
        
            String updateSwiss_loc = " update significant_genelist s set" +
    		" s.SWISSPROT_ACC_NUMBER = (select l.SWISSPROT_ACC_NUMBER" +
    		" from LOCUS_SWISS l" +
    		" where s.locusid = l.locusid" +
    		" and rownum=1) " +
    		" where s.genelist_name = ? and s.expid = ? " +
    		" and s.SWISSPROT_ACC_NUMBER is null and s.locusid is not null ";
    	
            String updateDesc_loc = " update significant_genelist s set" +
    		" s.description = (select la.description" +
    		" from locusall la" +
    		" where s.locusid = la.locusid" +
    		" and rownum=1) " +
    		" where s.genelist_name = ? and s.expid = ? " +
    		" and s.locusid is not null and s.description is not null" ;
        
        
            String updateRefSeq_acc = "update significant_genelist set refseq = genebankacc " +
            " where genelist_name = ? and expid = ? " +
            " and genebankacc like 'NM_%' and refseq is null" ;
        
            //
            // ---- Now run update annotation statements
            //
            sql = new String [] { updateLocus_spotid, updateGeneName_spotid, updateAcc_spotid, updateRefseq_spotid,
            			updateSwiss_spotid, updateLocus_locAcc, updateLocus_swiss, updateLocus_genename,
            			updateGeneName_loc, updateSwiss_loc, updateDesc_loc, 
            			updateRefSeq_acc};
            PreparedStatement update_pst = null; 
            for (int i = 0; i< sql.length; i++) {
                update_pst = con.prepareStatement(sql[i]);
                update_pst.setString(1, gl_name);
                update_pst.setString(2, exp_id + "");
                update_pst.executeUpdate();
                update_pst.getUpdateCount();
                update_pst.close();
                con.commit();
            }
            
            con.close();
            //
            // Get rid of gene lookups progress window
            //
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(loading_splash_window != null) loading_splash_window.dispose();
                }
            });
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            System.out.println("error calling procedure " + sqle.getMessage());
            try {
                if(stmt != null) stmt.close(); 
                if(con != null) con.close();
            }
            catch(Exception e) {
                System.err.println(e);
            }
    		//
    		// Get rid of gene lookups progress window
    		//
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				if(loading_splash_window != null) loading_splash_window.dispose();
    			}
    		});
    		throw sqle;
        }
	
    }
    public static void editNotes(long exp_id, String list_name, String notes) {
        Connection conn = null;
        try {
            if(list_name == null) return;
            if(notes != null) notes = notes.trim();
            conn = SNP_Utils.getNewConnection();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
    
            if (list_name.length() > 0) {
                String sql = "UPDATE snptrack.SNP_LIST_SUMMARY SET list_description = '" + 
                Utils.escapeQuotes(notes) + 
                "' WHERE exp_id = " + exp_id + " AND list_name ='" + Utils.escapeQuotes(list_name) + "'";
                stmt.executeUpdate(sql);
            }
            stmt.close();
            conn.commit();
            conn.close();
        }
        catch(SQLException se) {
            System.out.println(" update notes has error=" + se.getMessage());
        }
    
    }

    /**
     * Deletes the named SNP list of the experiment. If list_name is null then the
     * user picks the lists to delete.
     */
    public static void userDelete(long exp_id, String list_name) {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = SNP_Utils.getNewConnection();
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
    
            if(list_name == null) list_name = getListOfName(exp_id);
            else list_name = "'" + Utils.escapeQuotes(list_name) + "'";
            
            if (list_name.length() > 0) {
                String delete_sql = "DELETE FROM snptrack.SNP_LIST"
                            + " WHERE list_id IN (SELECT list_id FROM snptrack.SNP_LIST_SUMMARY WHERE exp_id="
                            + exp_id + " AND list_name in (" + list_name + "))";
                stmt.executeUpdate(delete_sql);
                delete_sql = "DELETE FROM snptrack.SNP_LIST_SUMMARY WHERE exp_id=" + exp_id + " AND list_name in (" + list_name + ")";
                stmt.executeUpdate(delete_sql);
                stmt.close();
            }
            conn.commit();
            ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
        }
        catch(SQLException se) {
            se.printStackTrace();
            Utils.postDialog("Error during  " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally {
            try {
                if (stmt != null) stmt.close(); 
                if(conn != null) conn.close();
            } catch (SQLException se) {
                System.err.println("Trying to close connection: " + se);
                se.printStackTrace();
            }
        }
    
    }
    
    public static String getListOfName(long exp_id) throws SQLException {
        String list_names = "";
        //
        final ArrayList sig_list_checks = new ArrayList(20);
        JPanel list_panel = new JPanel();
        list_panel.setLayout(new GridLayout(0,1));
        //
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        //
        conn = SNP_Utils.getNewConnection();
        stmt = conn.createStatement();
        rs = stmt.executeQuery("SELECT list_name FROM snptrack.SNP_LIST_SUMMARY WHERE exp_id = " + exp_id);
        while(rs.next()) {
            JCheckBox ch = new JCheckBox(rs.getString(1), true);
            sig_list_checks.add(ch);
            list_panel.add(ch);
        }
        rs.close();
        stmt.close();
        //
        if (sig_list_checks.size() < 1) {
            list_panel.add(new JLabel("No SNP list has been saved for this experiment"));
        }
        int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
            list_panel, "Select SNP list", JOptionPane.OK_CANCEL_OPTION);
        if(answer == JOptionPane.OK_OPTION) {
            String jcname;
            Iterator it = sig_list_checks.iterator();
            while (it.hasNext()) {
                JCheckBox jc = (JCheckBox)it.next();
                jcname = jc.getText();
                if (jc.isSelected()) {
                    list_names += ", '" + Utils.escapeQuotes(jcname) + "'";
                }
            }
            if(list_names.length() > 0) list_names = list_names.substring(1);
            return list_names;
        }
        else
        return list_names;
    
    }
    
    public static ArrayList getArrayListOfName(long exp_id) throws SQLException {
    
    	ArrayList al = new ArrayList();
        final ArrayList sig_list_checks = new ArrayList(20);
    
        JPanel list_panel = new JPanel();
        list_panel.setLayout(new GridLayout(0,1));
    
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        //
        conn = SNP_Utils.getNewConnection();
        stmt = conn.createStatement();
        rs = stmt.executeQuery("SELECT list_name FROM snptrack.SNP_LIST_SUMMARY WHERE exp_id = " + exp_id);
        while(rs.next()) {
            JCheckBox ch = new JCheckBox(rs.getString(1), true);
            sig_list_checks.add(ch);
            list_panel.add(ch);
        }
        rs.close();
        stmt.close();
    
        if (sig_list_checks.size() < 1) {
            list_panel.add(new JLabel("No SNP list has been saved for this experiment"));
        }
    
    
            int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), list_panel,
                    "Select SNP list",JOptionPane.OK_CANCEL_OPTION) ;
            if(answer == JOptionPane.OK_OPTION) {
            String jcname;
            Iterator it = sig_list_checks.iterator();
            while (it.hasNext()) {
                JCheckBox jc = (JCheckBox)it.next();
                jcname = jc.getText();
                if (jc.isSelected()) {
                    al.add(jcname);
                }
            }
            return al;
            }
            else
            return al;
    }

    /** Pop up dialog and ask user to name the list and export it.
     * The list will be saved to a file originating from the list name by replacing
     * characters in the list name matching <>"|:/*? with _ to make it a possible file name. Thats this method's
     * best guess at a file name anyway.
     * This will ask user just what FILE they want the list saved to as well.
     * If list_name is non-null then just export it.
     */
    public static void userExport(long exp_id, String list_name) {
    	if(fileBrowsingDir == null) {
    		 fileBrowsingDir = System.getProperty("file.separator");
    	}
        JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);

        try {
    
            if (list_name == null) {
            		list_name = getListOfName(exp_id);
            		if(list_name.length() == 0) return;
         		   file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         		   file_dlg.setDialogTitle("Select Folder for Exporting SNP Lists");
            }
            else {
            	String valid_list_name = list_name.replaceAll("[<>\"|:/\\*?]", "_");
                file_dlg.setSelectedFile(new File(valid_list_name));
          		   file_dlg.setDialogTitle("Select File for Exporting SNP List");
            	    list_name = "'" + Utils.escapeQuotes(list_name) + "'";
            	
            }
             
            if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
            	   if (file_dlg.isFileSelectionEnabled()) {
            		     System.out.println("all file select");
            		    }
            		    else {
            		     System.out.println("dir only");
            		    }
                
                File sel_dir = file_dlg.getSelectedFile();
                fileBrowsingDir = sel_dir.getParent();
                String snplist_name = "";
                String file_name = "";
                Connection conn = SNP_Utils.getNewConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT list_name, list_file FROM snptrack.SNP_LIST_SUMMARY " +
                			"WHERE exp_id = " + exp_id + " AND list_name in (" + list_name + ")");
    
                while (rs.next()) {
                    snplist_name = rs.getString(1);
                    Blob blob = rs.getBlob(2);
                    try {
                        file_name = snplist_name;
                        File genelist_file = null;
                        if(file_dlg.isFileSelectionEnabled() ) {
                        	 genelist_file  = sel_dir;
                        } else {
                        	 genelist_file = new File(sel_dir, snplist_name.replaceAll("[<>\"|:/\\*?]", "_"));
                        }
                        FileUtilities.writeBlobToFileNoZip(blob, genelist_file, false);
                    } 
                    catch (Exception ioe) {
                        ioe.printStackTrace();
                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "SNP list failed to export");
        
                    }
                }
    
                rs.close();
                if(stmt != null) stmt.close();
    
            }
    } 
    catch (SQLException sqle) {
       JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Couldn't export SNP list file", "Export error", JOptionPane.ERROR_MESSAGE);
    }
    
    
    }
    
    /** Writes the SIGNIFICANT_GENELIST rows of the named list to the given file,
     * tab separated, after a line of column names. */
    public static void exportFromTable(long exp_id, String list_name, File genelist_file) throws Exception {
        String separator_str = "\t";
    
        Schema schema = ArrayTrackDesk.getSharedInstance().getSchema();
        String schema_name = schema.getName().toUpperCase();
        Field[] fields = schema.getFieldsForTable(schema_name + ".SIGNIFICANT_GENELIST");

        String  sql ="select * from SIGNIFICANT_GENELIST";
    
        String  f_name;
        BufferedWriter bw = new BufferedWriter(new FileWriter(genelist_file));
        int i;
        for (i = 0; i < fields.length; i++) {
           f_name= fields[i].fieldName().toLowerCase();
           if(i != 0) bw.write(separator_str);
           bw.write(f_name);
        }
        bw.write('\n');
    
        Connection conn  =  ArrayTrackDesk.getSharedInstance().getConnection();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql  +" where expid = " + exp_id + " AND genelist_name in ('" +list_name +"')");
        System.out.println("Query for genelist data: " + sql  +" where expid = " + exp_id + " AND genelist_name in ('" +list_name +"')");
        String  s;
        while (rs.next()) {
        	for (i = 1; i <= fields.length; i++) {
        		if(i != 1) bw.write(separator_str);
        		s = rs.getString(i);
        		if(s != null) {bw.write(s);}
        		else {bw.write("");}
        	}
    		bw.write('\n');
        }
    
        rs.close();
        stmt.close();
        bw.close();  
    } 
    
    public void displaySNPList(long exp_id, String list_name) {
            try {
            	Connection conn = SNP_Utils.getNewConnection();
                ArrayList<String> list;
                if (list_name == null) {
                    list = getArrayListOfName(exp_id);
                    if(list != null && list.size() > 0) {
                        for(String name : list) buildTable(null, conn, exp_id, name, "SIGNIFICANT_SNPLIST");
                    }
                } else if(list_name.length() >= 1) {
                	buildTable(null, conn, exp_id, list_name, "SIGNIFICANT_SNPLIST");
                }
            } 
            catch (SQLException sqle) {
            	sqle.printStackTrace();
            }
        
    
    }

      protected void buildTable( String filter, Connection conn, final long exp_id,
            final String list_name, String title) {
        Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
        Connection conn_snp = null;
        Statement stmt = null;
        ResultSet rs = null;
        TableEdit tbl = null;
        long snplist_id;
        try {
            conn_snp = SNP_Utils.getNewConnection();
            stmt = conn_snp.createStatement();
            //
            // ---- Get list id of the snp list
            //
            final String list_id_qry = "SELECT LIST_ID FROM snptrack.SNP_LIST_SUMMARY WHERE EXP_ID = " 
            			+ exp_id + " AND LIST_NAME = '" + Utils.escapeQuotes(list_name) + "'";
            rs = stmt.executeQuery(list_id_qry);
            snplist_id = -1;
            if(rs.next() == false) {
            	System.out.println("Unable to find the chosen snp list's id !!!");
                return;
            }
            else snplist_id = rs.getLong(1);
            //
            // ---- Query for the header row; its values after the 4 fixed
            // columns are used as names for the additional columns
            //
            final String header_qry = "SELECT * FROM snptrack.SNP_LIST WHERE LIST_ID = " + snplist_id +
    			" AND SNP_ID = '" + Utils.escapeQuotes("SNP_ID") + "'";
            rs = stmt.executeQuery(header_qry);
            int num_fixed_cols = 4;
            if(!rs.next( )) {
            	System.out.println("Unable to find the chosen snp list's header row !!!");
	            return; // no header
            }
            String[] temp = new String[num_fixed_cols + 20];
            temp[0] = "SNP_ID";
            temp[1] = "Chrom";
            temp[2] = "BP";
            temp[3] = "P_Value";
            int index;
            for(index = num_fixed_cols+1; rs.getString(index) != null; index++) {
            	temp[index - 1] = rs.getString(index);
            }
            String[] snp_list_header = new String[index - 1];
            System.arraycopy(temp, 0, snp_list_header, 0, snp_list_header.length);
            
            String snplist_qry = "SELECT l.EXP_ID, l.LIST_NAME";
            //
            // ---- Write out the fixed columns except the p value
            //
            for(int i = 0; i < (num_fixed_cols - 1); i++) {
            	snplist_qry += ", " + snp_list_header[i];
            }
            //
            // ---- Write out remaining descriptive names...
            //
            for(int j = num_fixed_cols; j < snp_list_header.length; j++) {
            	if(snp_list_header[j].equalsIgnoreCase("OR")) snp_list_header[j] = "Odds_Ratio";
            	snplist_qry += ", ADD_COL_" + (j - num_fixed_cols + 1) + 
            			" AS " + "\"" + snp_list_header[j].replace("\"", "_").replace("\u0000", "") + "\"";
            }
            //
            // Last column is the p value..
            //
            snplist_qry += ", " + snp_list_header[num_fixed_cols-1];
            //
            // Skip the header record/cols in the body query
            //
            snplist_qry += " FROM snptrack.SNP_LIST_SUMMARY l, snptrack.SNP_LIST WHERE " +
    			"l.LIST_ID = snptrack.SNP_LIST.LIST_ID AND l.LIST_ID = " + snplist_id +
    			" AND " + "SNP_ID != '" + Utils.escapeQuotes("SNP_ID") + "'";
            tbl = new TableEdit(snplist_qry, title, SNP_Utils.getConnectAbility());
        }
        catch(Exception e) {
            e.printStackTrace();
        return;
        }
    
        if (filter != null)  {
            tbl.setFilter(0, filter, filter);
        }
   
        TableEdit te = tbl;
        te.setPageSize(Integer.MAX_VALUE);
        te.setShouldCountTotalRecordsInResultSet(true);
        final HashMap col_map = Utils.getAllHeaderColMap(te);
        te.launchQuery();
        te.setHideEmptyColumnsAfterQueries(true);
        te.getMenuBar().remove(1);
        te.getMenuBar().remove(0);
        
        //
        // Define listeners/actions...
        //
        ActionListener notes_action = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String notes = getListNotes(exp_id, list_name);
                JEditorPane descr_text = new JEditorPane();
                descr_text.setContentType("text/plain");
                descr_text.setEditable(false);
                descr_text.setPreferredSize(new Dimension(500, 200));
                descr_text.setText(notes);
                JScrollPane descr_sp = new JScrollPane(descr_text);
                //
                descr_text.setEditable(true);
                int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
                        descr_sp, "SNP List Description", JOptionPane.DEFAULT_OPTION);
                if(answer == JOptionPane.OK_OPTION) {
                    String new_notes = descr_text.getText();
                    if(new_notes != null) {
                        editNotes(exp_id, list_name, new_notes);
                    }
                }
            }
        };
        ActionListener lib_action = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if(ae == null) return;
                String action = ae.getActionCommand();
                te.getFirstDataRowIndex();
                String col_name = "SNP_ID";
                String lib_col_name = "";
                String lib_name = "";
                if(action.equals("SNP_Library")) {
                    lib_name = LibraryTableAction.SNP_LIB;
                    lib_col_name = "SNPNAME";
                }
                else if(action.equals("Gene_Library")) {
                    lib_name = LibraryTableAction.GENE_LIB;
                    lib_col_name = "LOCUSID";
                }
                Set snp_set = null;
                int num = te.getSelectedRowCount();
                if(num > 0) {
                    snp_set = Utils.getSelectedSetFromTableByCol(col_name, col_map, te);
                }
                else {
                    snp_set = Utils.getAllSetFromTableByCol(col_name, col_map, te);
                }
                if(snp_set == null || snp_set.size() < 1) {
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                            col_name + " are empty for selected records");
                    return;
                }
                LibraryTableAction lta = new LibraryTableAction(false, ArrayTrackDesk.getSharedInstance().getConnectionHandler(), lib_name, false);
                lta.doSearch(lib_col_name, snp_set);
            }
        };
        JMenu library_menu = createLibMenu(lib_action);
        te.getMenuBar().add(library_menu);
        //
        // SNP list menu...
        //
        JMenu snplist_menu = new JMenu("SNP List");
        te.getMenuBar().add(snplist_menu);
        JMenuItem new_snplist_from_selected_mi = new JMenuItem("Create new SNP list from selected rows");
        snplist_menu.add(new_snplist_from_selected_mi);
        final String old_list_name = list_name;
        new_snplist_from_selected_mi.setEnabled(true);
        new_snplist_from_selected_mi.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    promptCreateNewSNPListFromSelected(te, exp_id, old_list_name);
                }
            }
        );
    
        JMenuItem genelist_annot_mi = new JMenuItem("Autofill Gene Annotation");
        genelist_annot_mi.setActionCommand("Sig_Annotation");
        JMenuItem genelist_notes_mi = new JMenuItem("SNP List Notes");
        genelist_notes_mi.setActionCommand("List_Notes");
        genelist_notes_mi.addActionListener(notes_action);
        snplist_menu.add(genelist_notes_mi);
    
        JToolBar toolbar = te.getToolBar();
        int num = toolbar.getComponentCount();
        for(int i = num-1; i > 1; i--) {
            toolbar.remove(i);
         }
    
        JButton chiplib_button = new JButton("SNP Lib", ImageIcons.getSNPIcon());
        chiplib_button.setActionCommand("SNP_Library");
        chiplib_button.addActionListener(lib_action);
    
        JButton genelib_button = new JButton("Genes", ImageIcons.getGeneIcon());
        genelib_button.setActionCommand("Gene_Library");
        genelib_button.addActionListener(lib_action);
        genelib_button.setEnabled(false);
    
        JButton notes_button = new JButton("SNP List Notes");
        notes_button.setActionCommand("List_Notes");
        notes_button.addActionListener(notes_action);
    
        toolbar.add(chiplib_button);
        toolbar.add(genelib_button);
    
        //
        // ---- Define row click behaviors on table
        //
        JMenu libMenu = createLibMenu(lib_action);
    
        te.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    int f_ix = te.getFirstDataRowIndex();
                    int spotid_cix = ((TableColumn) col_map.get("SNP_ID")).getModelIndex();
                    Object o = (te.getModel().getValueAt(f_ix, spotid_cix));
                    boolean has_spotid = o != null;
                    if (SwingUtilities.isLeftMouseButton(me) && barchartMap != null && barchartMap.size() > 0) {
                    //
                    // ---- On the left button -- bring the bar chart frame of
                    // the clicked row to front if there is one
                    //
                    if (has_spotid) {
                            int sel_row_ix = te.getSelectedRow(); //The selected row is the row shown
                                                                  //                        in the gui...
                        o = te.getModel().getValueAt(sel_row_ix, spotid_cix);
                        if(o != null) {
                                Long spot_id = new Long(o.toString());
                                if(barchartMap.containsKey(spot_id)) {
                                    GeneBarChartInternalFrame gbci = barchartMap.get(spot_id);
                                    if(gbci != null) {
                                        gbci.toFront();
                                    }
                             }
                         }
                    }
                }
                //
                    // ---- On right mouse button pop up a context menu...
                //
                else if (SwingUtilities.isRightMouseButton(me)) {
                    JPopupMenu popup = te.getMainContextMenu();
                    if(popup == null) return;
                    JMenuItem sigNotesItem = new JMenuItem("SNP List Notes");
                    sigNotesItem.setActionCommand("List_Notes");
                    sigNotesItem.addActionListener(notes_action);
                    popup.add(libMenu);
                    popup.add(sigNotesItem);
                    popup.show((Component) me.getSource(), me.getX(), me.getY());
                }
              }
            });
        TableEditScroller tableScroller =  new TableEditScroller(te);
        //
        final JInternalFrame inframe = new JInternalFrame("SNP List", true, true, true, true);
        ArrayTrackDesk.getSharedInstance().getDesktopPane().add(inframe);
        ArrayTrackDesk.getSharedInstance().toFront();
        inframe.getContentPane().setLayout(new BorderLayout());
        inframe.setJMenuBar(te.getMenuBar());
        inframe.getContentPane().add(te.getToolBar(), BorderLayout.NORTH);
        inframe.getContentPane().add(tableScroller, BorderLayout.CENTER);
        inframe.setBounds(40, 100, 750, 450);
        inframe.setVisible(true);
        
    }
    
    public void displaySysToxVennDiagram(String mode, List<SigGeneList> genelist) {
    	
    	JInternalFrame vennFrame = new JInternalFrame("Venn Diagram", true, true, true, true);
        ArrayTrackDesk.getSharedInstance().getDesktopPane().add(vennFrame);
        ArrayTrackDesk.getSharedInstance().toFront();
      
        SysToxVennDiagram vd = new SysToxVennDiagram(vennFrame);
        
        vd.getTabbedPane().setSelectedIndex(1);
        vd.setMode(mode);
        
        String sel_sql = "select * from significant_genelist where expid=? and genelist_name=?";
        SigGeneList gl = genelist.get(0);
        long expid_a = gl.expId();
        String list_name_a = gl.name();
        vd.getATextField().setText(list_name_a);
        vd.getATable().setName(list_name_a);
        
        ArrayList spotid_a = new ArrayList();
        TableModel model_a = getTableModel(sel_sql, expid_a, list_name_a, spotid_a);
        if(model_a != null) {
        	vd.loadPreviewTable("A", vd.getATable(), model_a);
        }
        gl = genelist.get(1);
        long expid_b = gl.expId();
        String list_name_b = gl.name();
        vd.getBTextField().setText(list_name_b);
        vd.getBTable().setName(list_name_b);
     
        ArrayList spotid_b = new ArrayList();
        TableModel model_b = getTableModel(sel_sql, expid_b, list_name_b, spotid_b);
        if(model_b != null) {
        	vd.loadPreviewTable("B", vd.getBTable(), model_b);
        }
        long expid_c = -1;
        ArrayList spotid_c = new ArrayList();
        if(genelist.size() == 3) {
            gl = genelist.get(2);
            expid_c = gl.expId();
            String list_name_c = gl.name();
            vd.getCTextField().setText(list_name_c);
            vd.getCTable().setName(list_name_c);
            
            
            TableModel model_c = getTableModel(sel_sql, expid_c, list_name_c, spotid_c);
            if(model_c != null) {
            	vd.loadPreviewTable("C", vd.getCTable(), model_c);
            }
        }
      
        String spot_sql = "select s.arraytypename, upper(a.category) from spot s, arraytype a "
        					+ " where s.arraytypename = a.arraytypename and s.spotid= ? ";
        String hyb_sql = "select h.arraytypename, upper(a.category) from hybridization h, arraytype a "
			+ " where h.arraytypename = a.arraytypename and h.expid= ? and rownum=1 ";
         
        try {
        	String[] a_o;
        	if(spotid_a.size() > 0) {
        		a_o = getArrayTypeAndOrg(spot_sql, new Long(spotid_a.get(0).toString()));
        	}
        	else {
        		a_o = getArrayTypeAndOrg(hyb_sql, expid_a);
        	}
        	vd.setAArrayType(a_o[0], a_o[1]);
        	
        	String[] b_o;
        	if(spotid_b.size() > 0) {
        		b_o = getArrayTypeAndOrg(spot_sql, new Long(spotid_b.get(0).toString()));
        	}
        	else {
        		b_o = getArrayTypeAndOrg(hyb_sql, expid_b);
        	}
        	vd.setBArrayType(b_o[0], b_o[1]);
        	
        	if(genelist.size() == 3) {
        		String[] c_o;
        		if(spotid_c.size() > 0) {
            		c_o = getArrayTypeAndOrg(spot_sql, new Long(spotid_c.get(0).toString()));
            	}
            	else {
            		c_o = getArrayTypeAndOrg(hyb_sql, expid_c);
            	}
            	vd.setCArrayType(c_o[0], c_o[1]);
        	}
        }
        catch (SQLException sqle) {
        	System.out.println("get arraytype and organism, error:" + sqle.getMessage());
        }
    }
    
    
    private String[] getArrayTypeAndOrg(String sql, long v) throws SQLException {
    	String[] val = new String[2];
		PreparedStatement pstmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(sql);
		pstmt.setLong(1, v);
		ResultSet rs = pstmt.executeQuery();
		if(rs.next()) {
			val[0] = rs.getString(1);
			//need org
			String org = rs.getString(2);
			if(org != null) {
				org = org.trim();
				if(org.equals("HUMAN"))  		val[1] = "Homo sapiens";
				else if(org.equals("RAT"))   val[1] = "Rattus norvegicus";
				else if(org.equals("MOUSE")) val[1] = "Mus musculus";
				else val[1] = "OTHERS"; 
			}
		}
		rs.close();
		pstmt.close();
		return val;
	}
    
    public void displayVennDiagram(String cmd, final List<SigGeneList> genelist) {
    	
    	if(cmd == "By KEGG"
    		|| cmd == "By PATHART"
    		|| cmd == "By GeneOntology") {
    		
    		displaySysToxVennDiagram(cmd, genelist);
    		return;
    		
    	}
    	final String by_id = cmd;
    	try {
    		if(genelist.size() != 2 && genelist.size() != 3) {
    			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
    					"You must select two or three genelist for drawing Venn Diagram.", "Requirements",
    					JOptionPane.INFORMATION_MESSAGE);
			}

    		JInternalFrame vennFrame = new JInternalFrame("Venn Diagram on " + by_id, true, true, true, true);
            ArrayTrackDesk.getSharedInstance().getDesktopPane().add(vennFrame);

            
            VennDiagram vd = new VennDiagram(vennFrame);
            JPanel north_panel = vd.getNorthVennPanel();
            north_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
            JTabbedPane jtp = vd.getTabbedPane();
           for(int i = jtp.getTabCount() - 1; i > 0; i--) {
        	jtp.remove(i);
            }
            
            final VennDiagramPanel vdp = vd.getVennPanel();   
            
            final String temp_table = (by_id.toUpperCase().equals("LOCUS_ID") ? "SCRATCH_NUM_GENEIDS" : "SCRATCH_CHAR_GENEIDS");
            
            final Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
            conn.setAutoCommit(false);
			//
			// ---- Retrieve the id sets of the SNP lists under the given criteria...
			// EXP_ID = n and LIST_NAME = 'x'
			//
			HashMap<SigGeneList, Set> map = getSetsForSnpLists(by_id, genelist);
			SigGeneList gl = genelist.get(0);
			final long expid_a = gl.expId();
			final String list_name_a = gl.name();
			final Set a = map.get(gl); //only two or three
			String s_a = "expid = "
					+ expid_a
					+ " and genelist_name = '"
					+ Utils.escapeQuotes(list_name_a)
					+ "'"
					+ " and EXISTS (select t.geneid from "
					+ temp_table
					+ " t where "
					+ (by_id.toUpperCase().equals("GENE_NAME") ? "UPPER("
							+ by_id + ")" : by_id) + "=t.geneid) ";
			gl = genelist.get(1);
									
			final long expid_b = gl.expId();
			final String list_name_b = gl.name();
			final Set b = map.get(gl);
			String s_b = "expid = "
				+ expid_b
				+ " and genelist_name = '"
				+ Utils.escapeQuotes(list_name_b)
				+ "'"
				+ " and EXISTS (select t.geneid from "
				+ temp_table
				+ " t where "
				+ (by_id.toUpperCase().equals("GENE_NAME") ? "UPPER("
							+ by_id + ")" : by_id) + "=t.geneid) ";
			Set c_s = null;
			long exp_id_c = -1;
			String s_c = null;
			String list_name_cc = null;
			if (genelist.size() == 3) {
				gl = genelist.get(2);
				exp_id_c = gl.expId();
				list_name_cc = gl.name();
				c_s = map.get(gl);
				s_c = "expid = " + exp_id_c + " and genelist_name = '"
						+ Utils.escapeQuotes(list_name_cc) + "'"
						+ " and EXISTS (select t.geneid from "
						+ temp_table
						+ " t where "
						+ (by_id.toUpperCase().equals("GENE_NAME") ? "UPPER("
									+ by_id + ")" : by_id) + "=t.geneid) ";					
			}
			final Set c = c_s;
			final long expid_c = exp_id_c;
			String filter_c = s_c;
			final String list_name_c = list_name_cc;
			String msg = "";
			if (a == null) {
				msg += " " + list_name_a;
			}
			if (b == null) {
				msg += " "  + list_name_b;
			}
			if (genelist.size() == 3 && c == null) {
				msg += " "  + list_name_c;
			}
			if (msg.length() > 1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"For the specified ID, data set " + msg + " is/are empty.");
			
			}
			
			if (a != null)
				vdp.setA(removeSignalOnSet(a), list_name_a);
			if (b != null)
				vdp.setB(removeSignalOnSet(b), list_name_b);
			if (c != null)
				vdp.setC(removeSignalOnSet(c), list_name_c);
			vdp.drawVenn();
            
            JPopupMenu popup = vdp.getVennPopupMenu();

            JMenu data_view_menu = new JMenu("Highlighted Data View");
            JMenuItem id_mi = new JMenuItem("ID only");
            JMenuItem data_mi = new JMenuItem("Original data");
            id_mi.setActionCommand("ID");
            data_mi.setActionCommand("DATA");
            data_view_menu.add(id_mi);
            data_view_menu.add(data_mi);
            
            ActionListener data_view = new ActionListener() {
            	
                public void actionPerformed(ActionEvent ae) {
                    String sql = "";
                    HashSet set = (HashSet)vdp.getSelectedSet();
                    Set<String> field = vdp.getSelectedFields();
                    if(set == null) {
                        JOptionPane.showMessageDialog(vdp, "Need to highlight area first by mouse click.");
                        return;
                    }
                    try {
                    	set = removeSignalOnSet(set);
                        conn.commit();
                        Utils.insertIntoTempTable(temp_table, set, conn);
                        String cmd = ae.getActionCommand();
                        if(!cmd.equals("ID")) {
                            sql = getSetAsFilter("SELECT geneid AS " + by_id + " FROM " + temp_table, by_id, conn);
                            for(String c : field) {
								if(c.equals("A")) {
									buildTable(sql, conn, expid_a, list_name_a, list_name_a);
								} else if(c.equals("B")) {
									buildTable(sql, conn, expid_b, list_name_b, list_name_b);
								} else if(c.equals("C")) {
									buildTable(sql, conn, expid_c, list_name_c, list_name_c);
								}
                            }
                            return;
                        }
                        Utils.displaySqlTable("SELECT geneid AS " + by_id +
                            " FROM " + temp_table, by_id, conn, ArrayTrackDesk.
						getSharedInstance().getConnStr());
                    }
                    catch(SQLException se) {
                        System.out.println("SQL error:" + se.getMessage());
                    }
                }
            };
            id_mi.addActionListener(data_view);
            data_mi.addActionListener(data_view);
            
            popup.add(data_view_menu);
		}
		catch (SQLException sqle) {
			System.out.println("SQL error:" + sqle.getMessage());
		}
    }
    
    private String getSetAsFilter(String qry, String by_id, Connection conn) throws SQLException {
        String filter = "";
        ResultSet rs = conn.createStatement().executeQuery(qry);
        while(rs.next()) {
            if(by_id.toUpperCase().equals("LOCUS_ID")) {
                long id_long = rs.getLong(1);
                filter += ", " + id_long;
            }
            else {
                String id_str = rs.getString(1);
                filter += ", '" + Utils.escapeQuotes(id_str) + "'";
            }
        }
        if(filter.length() > 0) {
            filter = by_id + " IN (" + filter.substring(2) + ")";
        }
        return filter;
    }
    
    protected HashSet removeSignalOnSet(Set set) {
        HashSet new_set = new HashSet(set.size());
        Iterator it = set.iterator();
        while(it.hasNext()) {
            String s = it.next().toString();
            if(s != null && s.startsWith("+") || s.startsWith("-")) {
                s = s.substring(1);
            }
            new_set.add(s);
        }
        return new_set;
    }
    
    /** Returns the column names and the selected rows of the table (without the
     * exp id and list name columns) as tab delimited text.
     */
    private String exportSelectedRowAsString(TableEdit te) {
        StringBuffer tableAsString = new StringBuffer();
        String newline = System.getProperty("line.separator", "\n");
        int row_index;
        
        TableColumn list_name_col = te.hideColumn(1);
        TableColumn exp_id_col = te.hideColumn(0);
        
        IntVector data_rixs = te.getSelectedDataRowIndexes();
        int [] selected_rows = data_rixs.toArray();
    
        // first print out the column names
        for (int i = 0; i < te.getColumnCount(); i++) {
           tableAsString.append(te.getColumnName(i) + "\t");
        }
    
        // delete last tab charaters
        tableAsString.deleteCharAt(tableAsString.length()-1);
        tableAsString.append(newline);
    
        row_index = 0;
        for (int i = 0; i < selected_rows.length; i++) {
            row_index = selected_rows[i];
            for(int j = 0; j < te.getColumnCount(); j++) {
                if(te.getValueAt(row_index, j) == null) {
                    tableAsString.append("-\t");
                }
                else {
                    tableAsString.append(te.getValueAt(row_index, j) + "\t");
                }
            }
            tableAsString.deleteCharAt(tableAsString.length()-1);
            tableAsString.append(newline);
        }
        te.unhideColumn(list_name_col, 0);
        te.unhideColumn(exp_id_col, 0);
        return tableAsString.toString();
    }
    
    /** Pops up a prompter for the new list name and then does the creation
     * from the selected rows in the table. 
     */
    protected void promptCreateNewSNPListFromSelected(TableEdit te, long exp_id, String parent_snplist_name) {
        if(te.getSelectedDataRowIndexes().size() == 0) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                    "You must first select one or more rows that you want in the new SNP list.", "Select Rows", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            String new_snplist_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "Enter name for new SNP list:");
            if(new_snplist_name == null) {
                return;
            }
            else {
                String notes = getListNotes(exp_id, parent_snplist_name);
                String newline = System.getProperty("line.separator", "\n");
                notes = "Selected rows from " + parent_snplist_name + newline + newline + notes;
                String text_data = exportSelectedRowAsString(te);
                //
                final ColChoices col_choices = new ColChoices();
                col_choices.fieldDelimiters = "\t";
                int pos = text_data.indexOf(newline);
                col_choices.columnHeadersLine = text_data.substring(0, pos);
                col_choices.snpidCix = 0;

                pos = col_choices.columnHeadersLine.indexOf(col_choices.fieldDelimiters + "P_VALUE");
                if(pos > 0) {
                    String temp1 = col_choices.columnHeadersLine + col_choices.fieldDelimiters;
                    int len = (col_choices.fieldDelimiters + "P_VALUE").length();
                    String temp2 = temp1.substring(pos + len);
                    if(temp2.startsWith(col_choices.fieldDelimiters)) {
                        String temp = col_choices.columnHeadersLine.substring(0, pos + len);
                        col_choices.pCix = temp.split(col_choices.fieldDelimiters).length - 1;
                    }
                    else {
                        col_choices.pCix = -1;
                    }
                }
                else {
                    col_choices.pCix = -1;
                }
                insertDataAsync(exp_id, new_snplist_name, notes, text_data, col_choices, true);
            }
        }
        catch(Exception se) {
            se.printStackTrace();
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Error accessing the database: " +
                        se, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    protected JMenu createLibMenu(ActionListener lib_action) {
        JMenu libMenu = new JMenu("Library");
        JMenuItem snpLibItem = new JMenuItem("SNP Library", ImageIcons.getChipCompIcon());
        snpLibItem.setActionCommand("SNP_Library");
        snpLibItem.addActionListener(lib_action);
    
        JMenuItem geneLibItem = new JMenuItem("Gene Library", ImageIcons.getGeneIcon());
        geneLibItem.setActionCommand("Gene_Library");
        geneLibItem.addActionListener(lib_action);
        geneLibItem.setEnabled(false);
    
        libMenu.add(snpLibItem);
        libMenu.add(geneLibItem);
    
        return libMenu;
    }

    /** Returns, for each of the given lists, the set of values of column item_id
     * in its SNP_LIST rows, or null on a database error.
     */
    public HashMap getSetsForSnpLists(String item_id, List<SigGeneList> markerlist) {
        try {
            HashMap map = new HashMap(markerlist.size());        
            SigGeneList gl = markerlist.get(0);        
            gl.expId();
            gl.name();
            String es = "";
            for(SigGeneList sp : markerlist) {
                es += " OR (l.exp_id = " + sp.expId() + " AND l.list_name = '" + Utils.escapeQuotes(sp.name()) + "')";
            }
            if(es.length() > 0) es = es.substring(3);
            String sql = "SELECT l.exp_id, l.list_name, r." +  item_id + " FROM " +
            				"snptrack.SNP_LIST_SUMMARY" + " l, " + "snptrack.SNP_LIST" +" r "  +
            				"WHERE l.list_id = r.list_id AND (" + es + ")";
            Connection conn = SNP_Utils.getNewConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            //
            // ---- Put the values into the set of their list in the map
            //
            long expid = -1;
            while(rs.next()) {
                String s = null;
                String list_name;
				s = rs.getString(3);
				expid = rs.getLong(1);
				list_name = rs.getString(2);
                if(s != null) {
                    SigGeneList sp = new SigGeneList(expid, "", list_name);
                    Set set = (Set)map.get(sp);
                    if(set == null) {
                         set = new HashSet();
                         map.put(sp, set);
                     }
                    if(s.equalsIgnoreCase(item_id)) {
                        continue; // Header line
                    }
                    set.add((item_id.equals("GENE_NAME") ? s.toUpperCase() : s));
                }
            }
            rs.close();
            stmt.close();
            return map;
        } 
        catch (SQLException sqle) {  
            System.out.println("getSetsForArrays has sql error:" + sqle.getMessage());
        }
        return null;
    
    }
    private static String getStringFromSql(String prepare_sql, long expid) {
        String val = null;
        try {
            PreparedStatement pstmt = SNP_Utils.getNewConnection().prepareStatement(prepare_sql);
            pstmt.setLong(1 , expid);
            ResultSet rs = pstmt.executeQuery();
            if(rs.next()){
                val = rs.getString(1);
                
            }
            rs.close();
            pstmt.close();
        }
        catch(SQLException sqle){
    		System.out.println("********* ClUtils.error when getStringFromSql " 
    		+  sqle.getMessage());
        }	
        return val;
    }
    
    private static String getListNotes(long exp_id , String list_name ) {
        String sql =    "SELECT list_description FROM snptrack.SNP_LIST_SUMMARY WHERE exp_id =? AND list_name=?";
        return getStringFromSql(sql, exp_id, list_name);
    
    }
    protected final static String getStringFromSql(String prepare_sql, long expid, String name) {
    	String val = null;
        try {
            PreparedStatement pstmt = SNP_Utils.getNewConnection().prepareStatement(prepare_sql);
            pstmt.setLong(1 , expid);
            pstmt.setString(2, name);
            ResultSet rs = pstmt.executeQuery();
            if(rs.next()){
                val = rs.getString(1);
            }
            rs.close();
            pstmt.close();
    	}
        catch(SQLException sqle){
    		System.out.println("********* ClUtils.error when getStringFromSql " + sqle.getMessage());
        }
        return val;
    }
    
    public TableModel getTableModel(String sql, long id, String name, ArrayList spot_list) {
		try {
			Connection conn =  ArrayTrackDesk.getSharedInstance().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql);
	         pstmt.setLong(1,id);
	         pstmt.setString(2,name);
	         ResultSet rs = pstmt.executeQuery();
	         ResultSetMetaData rsmd = rs.getMetaData();
	         int spotid_cix = -1;
	         int col_num =  rsmd.getColumnCount();
	         String[] cols = new String[col_num];
	         for(int i = 0; i < col_num; i++) {
		         cols[i] = rsmd.getColumnName(i + 1);
		         if(cols[i].equals("SPOTID")) spotid_cix = i+ 1;
		     }
		     ArrayList<ArrayList> all = new ArrayList<ArrayList>();
		     while (rs.next()) {
		         ArrayList al = new ArrayList(col_num);
		         for(int i = 1; i <= col_num; i++) {
		             String s = rs.getString(i);
		             if(spot_list.size() == 0 && i == spotid_cix && s != null) {
		                 spot_list.add(s);
		             }
		             al.add(s == null ? "" : s);
		         }
		         all.add(al);
		     }
	         Object[][] rows_array = (Object[][])Utils.getObjectMatrix(all);
	         if(rows_array == null) rows_array = new Object[0][col_num];
	         rs.close();
	         DefaultTableModel model = new DefaultTableModel(rows_array, cols);
	         
	         return model;
		} catch (SQLException sqle) {
			    	      JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance() , "SQL error:" + sqle.getMessage() ,"Retrive Data",JOptionPane.INFORMATION_MESSAGE);
			    	      System.out.println("SQL error:" + sqle.getMessage());
			    	      return null;
		}
    }
    
}
