/*
 * Exports stored hybridization data, taking the ids either from the selected rows of a table or
 * from ids set beforehand. userExport gathers the ids and shows a file chooser with radio buttons
 * that pick one of three modes. It then opens a progress dialog and runs the export on a new
 * thread. Two modes copy stored blobs into files in a chosen directory: raw data only, or raw data
 * with images and settings. The third mode joins each data set's information with its spot
 * intensity rows in one tab-separated file. The browsing directory is kept between calls.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.util.FileUtilities;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * An action whose trigger runs userExport; the constructor used decides whether ids come from a
 * table selection or from setHybId/setHybIds.
 */
public class ExportRawDataAction extends AbstractAction {
    protected TableEdit hybTable;
    /**
     * Ids set directly by the caller; they must stay null when hybTable is set, since userExport
     * stops if both are present.
     */
    protected long[] hybIds;
    /**
     * Directory the chooser opens in; it starts as the user's home and then becomes the parent of
     * the last chosen file or directory.
     */
    protected String fileBrowsingDir;
    protected Component parentComponent;

    public ExportRawDataAction(final TableEdit hyb_te, String button_text,
			       Icon ic) {
	super(button_text, ic);
	hybTable = hyb_te;
	hybIds = null;
	// The table also serves as the parent for message dialogs.
	parentComponent = hyb_te;
    }

    public ExportRawDataAction(String button_text, Component parent) {
	super(button_text);
	hybTable = null;
	hybIds = null;
	parentComponent = parent;
    }
    
    public void setHybId(long hyb_id) {
	hybIds = new long[] { hyb_id };
    }

    public void setHybIds(long[] hyb_ids) {
	// A copy is kept, so later changes to the caller's array do not alter what is exported; a null
	// argument throws NullPointerException here.
	hybIds = (long[]) hyb_ids.clone();
    }
    
    public void userExport() {
	long[] hyb_ids = null;

	if (hybTable != null) {
	    // An empty selection is reported to the user rather than ignored.
	    if (hybTable.getSelectedRowCount() == 0) {
		JOptionPane.showMessageDialog(
		    parentComponent,
		    "Please select hybridization rows for which to export images.",
		    "Select Hybridization Rows", JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    // Table mode and preset ids exclude each other; having both only prints a message and the
	    // export is abandoned.
	    if (hybIds != null) {
		System.err.println(
		    "Error: in ExportRawDataAction.userExport(), the hyb id(s) are set but table is not null.");
		return;
	    }
	    hyb_ids = Utils.getHybIdsOrComplain(hybTable);
	} else {
	    // Without a table the preset ids are used; if none were set, only a message is printed and
	    // the null check below stops the export.
	    if (hybIds == null) {
		System.err.println("Error in ExportRawDataAction: export called but hyb ids not set (nothing to export!).");
	    }
	    hyb_ids = hybIds;
	}
	
	// Stops on unset or empty preset ids and on a null or empty result from the table helper.
	if (hyb_ids == null || hyb_ids.length == 0)
	    return;

	if (fileBrowsingDir == null)
	    fileBrowsingDir = System.getProperty("user.home");
	final JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
	file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
	file_dlg.setDialogTitle("Export");
	
	JPanel options_panel = new JPanel(new BorderLayout());
	
	JPanel options_west_panel = new JPanel();
	options_west_panel.setLayout(new BoxLayout(options_west_panel, BoxLayout.Y_AXIS));
	options_panel.add(options_west_panel, BorderLayout.WEST);
	
	JPanel what_to_export_panel = new JPanel(new GridLayout(0, 1));
	what_to_export_panel.setBorder(new TitledBorder("What to Export"));
	options_west_panel.add(what_to_export_panel);
	
	JRadioButton orig_data_files_radio =
		      new JRadioButton("Original data files into selected directory");
	what_to_export_panel.add(orig_data_files_radio);
	
	JRadioButton all_orig_files_radio =
	    new JRadioButton("All original files (data, image, settings) into selected directory");
	what_to_export_panel.add(all_orig_files_radio);
	
	JRadioButton data_into_single_file_radio =
	    new JRadioButton("Data sets combined into single file with some bio. information");
	what_to_export_panel.add(data_into_single_file_radio);

	ButtonGroup bg = new ButtonGroup();
	bg.add(all_orig_files_radio);
	bg.add(data_into_single_file_radio);
	bg.add(orig_data_files_radio);

	// Keeps the chooser in step with the mode: both original-file modes need a directory, while
	// the combined mode needs a single output file.
	ActionListener al = new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		boolean dumping_orig_files = (all_orig_files_radio.isSelected() ||
					      orig_data_files_radio.isSelected());
		if (dumping_orig_files) {
		    file_dlg.setDialogTitle("Choose Directory");
		    file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
		    file_dlg.setDialogTitle("Choose Output File");
		    file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
	    }
	};

	all_orig_files_radio.addActionListener(al);
	orig_data_files_radio.addActionListener(al);
	data_into_single_file_radio.addActionListener(al);

	// setSelected fires no action event, so the listener is called by hand to put the chooser into
	// directory mode from the start.
	orig_data_files_radio.setSelected(true);
	al.actionPerformed(null);
	
	file_dlg.setAccessory(options_panel);
	
	if (file_dlg.showSaveDialog(hybTable) != JFileChooser.APPROVE_OPTION)
	    return;
	
	final File sel_file = file_dlg.getSelectedFile();
	// For a chosen directory this is its containing directory, so the next chooser opens one level
	// above it.
	fileBrowsingDir = sel_file.getParent();
	
	// The dialog is shown before the worker thread starts; each export method closes it when it
	// finishes.
	final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Exporting Data", false);
	prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
	prog_dlg.setVisible(true);

	// A final copy lets the anonymous thread capture the ids, since hyb_ids is reassigned above.
	final long[] hyb_ids_final = hyb_ids;
	(new Thread() {
	    // The export runs off the event thread so the window stays responsive; the radio state is
	    // read again here, after the chooser has closed.
	    public void run() {
		if (all_orig_files_radio.isSelected() || orig_data_files_radio.isSelected()) {
		    dumpOriginalFilesForHybsToDirectory(sel_file, hyb_ids_final,
							orig_data_files_radio.isSelected(),
							prog_dlg);
		} else if (data_into_single_file_radio.isSelected()) {
		    // Tab is the only separator this path uses.
		    char sep = '\t';
		    exportDataForHybsToFile(sel_file, sep, hyb_ids_final, prog_dlg);
		} else {
		    System.err.println("ExportRawDataAction: Huh? No radio selected in button group!?.");
		}
	    }
	}).start();
    }

    /**
     * Writes one combined table. A header line is built from both queries' column names. Each raw
     * data set then adds one line per spot, made of that set's information columns followed by the
     * spot's intensity, background and flag values. Any exception is only printed, with no error
     * dialog. The writer, statements and progress dialog are released on every path.
     */
    public void exportDataForHybsToFile(File sel_file, char sep,
					long[] hyb_ids,
					ProgressDialog prog_dlg) {
	Statement dataset_info_stmt = null;
	PreparedStatement data_pstmt = null;
	BufferedWriter w = null;
	try {
	    w = new BufferedWriter(new FileWriter(sel_file));

	    Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();

	    // Prepared once and run again for every data set, with the raw data id as its only
	    // parameter.
	    data_pstmt = conn.prepareStatement(
		"SELECT s.pos_descr_mfr, s.gen_id_mfr, s.genebankacc, " + 
		       "rint.intensity1, rint.background1, " + 
			"rint.intensity2, rint.background2, rint.flag\n" + 
		"FROM RawIntensity rint, Spot s\n" + 
		"WHERE s.spotid = rint.spotid AND rint.arrayrawdataid = ?");
	    
	    dataset_info_stmt = conn.createStatement();
	    // The Oracle (+) outer joins keep hybridizations that lack samples or rodent info, with
	    // nulls in those columns; the image and raw data joins are inner, so a hyb without them
	    // yields no rows.
	    ResultSet dataset_info_rs =
		dataset_info_stmt.executeQuery(
		    "SELECT ardata.arrayrawdataid, h.hybname, " + 
		           "ardata.rawdatafilename, " +
			   "h.labelname1, s1.samplename, rodi1.sacrificehour, " +
			   "h.labelname2, s2.samplename, rodi2.sacrificehour " + 
		       "FROM Hybridization h, Sample s1, Sample s2, " +
		            "RodentInfo rodi1, RodentInfo rodi2, " +
			    "Image img, ArrayRawData ardata " + 
		       "WHERE\n(" +
			      SQLUtils.sqlInList("h.hybid", Arrays.asList(hyb_ids)) +
			      ") " + 
			     "AND h.sampleid1 = s1.sampleid(+) " + 
			     "AND s1.sampleid = rodi1.sampleid(+) " + 
			     "AND h.sampleid2 = s2.sampleid(+) " + 
			     "AND s2.sampleid = rodi2.sampleid(+) " + 
			     "AND h.hybid = img.hybid " + 
			     "AND img.imageid = ardata.imageid");

	    boolean wrote_col_hdrs = false;
	    StringBuilder dataset_info_buf = new StringBuilder();

	    ResultSet data_rs;
	    int data_count = 0;
	    int num_dataset_info_cols =
		dataset_info_rs.getMetaData().getColumnCount();
	    // Each info value has the separator replaced by a space so it cannot shift columns, and a
	    // null value is appended as the text null; the buffer ends with a separator so the data
	    // columns can follow directly.
	    for ( ; dataset_info_rs.next() ; ) {
		dataset_info_buf.setLength(0); // clear it
		for (int cnum = 1; cnum <= num_dataset_info_cols; cnum++) {
		    dataset_info_buf.append(deSep(sep, dataset_info_rs.getString(cnum)));
		    dataset_info_buf.append(sep);
		}
		String dataset_info = dataset_info_buf.toString();

		// Column 1 is ardata.arrayrawdataid, the key for the spot query.
		long ardata_id = dataset_info_rs.getLong(1);
		data_pstmt.setLong(1, ardata_id);
		data_rs = data_pstmt.executeQuery();

		// Headers come from the first data set's metadata; a separator is written between the two
		// header parts to match the trailing separator on each info block. If no data set is
		// found, the file stays empty.
		if (! wrote_col_hdrs) { // only once
		    wrote_col_hdrs = true;

		    w.write(getColumnHeadersString(dataset_info_rs, sep));
		    w.write(sep);
		    w.write(getColumnHeadersString(data_rs, sep));
		    w.write('\n');
		}
		
		// The message shows the raw data id, hyb name and raw data file name.
		prog_dlg.post("Writing dataset " +
			      dataset_info_rs.getString(1) + " " +
			      dataset_info_rs.getString(2) + " " +
			      dataset_info_rs.getString(3));
		
		// Write data rows
		int num_data_cols = data_rs.getMetaData().getColumnCount();
		// Data values are not stripped of separators; a null value becomes an empty field, and
		// every value, the last included, is followed by sep.
		for ( ; data_rs.next() ; ) {
		    // First write dataset info columns
		    w.write(dataset_info);

		    // Then for each column of data: values separated by sep, end row with newline
		    for (int dcnum = 1; dcnum <= num_data_cols; dcnum++) {
			String val = data_rs.getString(dcnum);
			if (val != null)
			    w.write(val);
			w.write(sep);
		    }
		    w.write('\n');
		}
		// Counts data sets, including those with no spot rows.
		data_count++;
	    }

	    Utils.postDialog("Exported successfully from " +
			     data_count + " data set" +
			     (data_count == 1 ? "." : "s."),
			     "Export Complete", JOptionPane.INFORMATION_MESSAGE);
	} catch (Exception se) {
	     se.printStackTrace();
	} finally {
	    // The writer is closed first, so the file is flushed even after an exception.
	    try {
		if (w != null)
		    w.close();
	    } catch (Exception e) {
		System.err.println(e);
	    }

	    if (prog_dlg != null)
		prog_dlg.postClose();

	    // Closing the statements also closes their result sets, which are never closed directly.
	    try {
		if (dataset_info_stmt != null)
		    dataset_info_stmt.close();
		if (data_pstmt != null)
		    data_pstmt.close();
	    } catch (SQLException se) {
		System.err.println("SQLException while cleaning up during data export.");
	    }
	}
    }

    /**
     * Replaces every separator with a space and leaves null as null; with a tab separator, "a\tb"
     * becomes "a b".
     */
    protected String deSep(char sep, String str) {
	if (str == null)
	    return null;
	return str.replace(sep, ' ');
    }

    /**
     * Joins the result set's column names with sep and puts no separator after the last; for
     * columns A, B, C and a tab it returns "A\tB\tC".
     */
    protected String getColumnHeadersString(ResultSet rs, char sep)
      throws SQLException {
	StringBuilder col_hdrs_buf = new StringBuilder();
	ResultSetMetaData meta_data = rs.getMetaData();
	int ncols = meta_data.getColumnCount();
	for (int cnum = 1; cnum <= ncols; cnum++) {
	    col_hdrs_buf.append(meta_data.getColumnName(cnum));
	    if (cnum != ncols) // don't append sep on last one
		col_hdrs_buf.append(sep);
	}
	return col_hdrs_buf.toString();
    }

    // If data_files_only is set, just save the data files.
    // Otherwise, save data files, settings files and images.
    public void dumpOriginalFilesForHybsToDirectory(File sel_dir, long[] hyb_ids,
						    boolean data_files_only,
						    ProgressDialog prog_dlg) {
	// Each hyb's images are read, and then each image's raw data records. Every blob goes to its
	// own file whose name is prefixed with the source record ids, so same-named originals from
	// different records get different names.
	PreparedStatement img_pstmt = null, arrayrawdata_pstmt = null;
	ResultSet img_rs = null, arrayrawdata_rs = null;
	int img_count = 0, data_count = 0, settings_count = 0;
	try {
	    Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();

	    img_pstmt = conn.prepareStatement("SELECT ImageID, Image1, " +
					                     "Image1Filename, Image2, " + 
					                     "Image2Filename " +
					      "FROM Image " + 
					      "WHERE HybID = ?");
	    
	    arrayrawdata_pstmt = conn.prepareStatement("SELECT ArrayRawDataID, Settings, " +
						                 "SettingsFilename, RawData, " + 
						                 "RawDataFilename," + 
						                 "Description " +
						      "FROM ArrayRawData " +
						      "WHERE ImageID = ?");

	    for (int i = 0; i < hyb_ids.length; i++) {
		// Ids are bound as BigDecimal; the image id, read back as a string, is converted the same
		// way below.
		img_pstmt.setBigDecimal(1, new BigDecimal(hyb_ids[i]));
		img_rs = img_pstmt.executeQuery();

		for ( ; img_rs.next() ; ) {
		    String img_id = img_rs.getString(1);
			
		    if (! data_files_only) {
			Blob img1 = img_rs.getBlob(2);
			String img1_orig_filename = img_rs.getString(3);
			
			Blob img2 = img_rs.getBlob(4);
			String img2_orig_filename = img_rs.getString(5);

			String img1_newname;
			String first_or_second;
			// Without a second image the first holds both channels and is named combined,
			// otherwise first; hyb 12, image 5, file scan.tif gives hyb12img5_first_scan.tif.
			if (img2 == null)
			    first_or_second = "combined";
			else
			    first_or_second = "first";
			img1_newname = "hyb" + hyb_ids[i] +
			                 "img" + img_id + "_" + first_or_second +
					 "_" + img1_orig_filename;
			File out_file1 = new File(sel_dir, img1_newname);
			prog_dlg.post("Writing file " + img1_newname);
			FileUtilities.writeBlobToFile(img1, out_file1, false);
			img_count++;

			if (img2 != null) {
			    String img2_newname;
			    img2_newname = "hyb" + hyb_ids[i] +
			                     "img" + img_id + "_" +
					     "second_" + img2_orig_filename;
			    File out_file2 = new File(sel_dir, img2_newname);
			    prog_dlg.post("Writing file " + img2_newname, i);
			    FileUtilities.writeBlobToFile(img2, out_file2, false);
			    img_count++;
			    System.out.println(" export images number =" + img_count );
			}
		    }

		    // Get raw data (and perhaps settings).
		    arrayrawdata_pstmt.setBigDecimal(1, new BigDecimal(img_id));
		    arrayrawdata_rs = arrayrawdata_pstmt.executeQuery();

		    Blob settings, data;
		    String settings_orig_filename, settings_newname;
		    String data_orig_filename, data_newname;
		    for ( ; arrayrawdata_rs.next() ; ) {
			
			String rawdataid = arrayrawdata_rs.getString(1);
			settings = null;
			settings_orig_filename = null;
			data = arrayrawdata_rs.getBlob(4);
			data_orig_filename = arrayrawdata_rs.getString(5);
			String loc_in_img = arrayrawdata_rs.getString(6);
			// A fallback name lets a record without a stored file name still produce a file;
			// settings get their own fallback below.
			if (data_orig_filename == null)
			    data_orig_filename = "noname.gpr";
			    
			if (! data_files_only) {
			    if ((settings = arrayrawdata_rs.getBlob(2)) != null) {
				settings_orig_filename = arrayrawdata_rs.getString(3);
				if (settings_orig_filename == null)
				    settings_orig_filename = "noname.gps";
				
				// The description is inserted as is, and a null one appears as the text null; hyb
				// 12, image 5, raw data 7, description L and file s.gps give hyb12img5ard7L_s.gps.
				settings_newname = "hyb" + hyb_ids[i] +
				                     "img" + img_id + 
						     "ard" +  rawdataid + 
						     loc_in_img +
						     "_" + 
						     settings_orig_filename;
				File settings_outfile = new File(sel_dir, settings_newname);
				prog_dlg.post("Writing file " + settings_newname);
				FileUtilities.writeBlobToFile(settings, settings_outfile, false);
				settings_count++;
			    }
			}

			// Data files are written in both modes; a record without a data blob is skipped and
			// not counted.
			if (data != null) {
			    data_newname = "hyb" + hyb_ids[i] +
			                     "img" + img_id +
					     "ard" +  rawdataid + 
					     loc_in_img +
					     "_" + 
					      data_orig_filename;
			    File data_outfile = new File(sel_dir, data_newname);
			    prog_dlg.post("Writing file " + data_newname);
			    FileUtilities.writeBlobToFile(data, data_outfile, false);
			    data_count++;
			}
		    }
		}
	    }
	    
	    // Closed before the summary dialog appears; the finally block closes it on every path as
	    // well.
	    prog_dlg.postClose();
	    Utils.postDialog("All files exported successfully:\n" +
			     "  " + img_count + " image file" + (img_count == 1 ? "" : "s") + "\n" +
			     "  " + data_count + " data file" + (data_count == 1 ? "" : "s") + "\n" +
			     "  " + settings_count + " settings/template file" +
			     (settings_count == 1 ? "" : "s"),
			     "Export Complete", JOptionPane.INFORMATION_MESSAGE);
	} catch (SQLException se) {
	    // Database errors are both printed and shown to the user; files already written stay in
	    // the directory.
	    se.printStackTrace();
	    Utils.postDialog(se.getMessage(), "Database Access Error", JOptionPane.ERROR_MESSAGE);
	} catch(IOException ioe) {
	    String undone_msg = null;
	    Utils.postDialog(ioe.getMessage() + (undone_msg == null ? "" : undone_msg),
			     "I/O Error", JOptionPane.ERROR_MESSAGE);
	} finally {
	    prog_dlg.postClose();

	    try {
		// Only the last result sets opened are still open here; earlier ones were closed when
		// their statement ran again.
		if (img_rs != null)
		    img_rs.close();
		if (arrayrawdata_rs != null)
		    arrayrawdata_rs.close();
		if (img_pstmt != null)
		    img_pstmt.close();
		if (arrayrawdata_pstmt != null)
		    arrayrawdata_pstmt.close();
	    } catch (SQLException se) {
		System.err.println("SQLException while cleaning up in ImageImporter::insertImages()");
	    }
	}
    }

    /**
     * All the work starts in userExport.
     */
    public void actionPerformed(ActionEvent ae) {
	userExport();
    }
}
