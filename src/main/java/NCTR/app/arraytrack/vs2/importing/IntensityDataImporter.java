package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.FileColumnSelections;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.clustering.CallRServerException;
import NCTR.app.arraytrack.vs2.analysis.clustering.CelToTxt;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.CoordsConversionException;
import NCTR.util.FileColumnsChooserDialog;
import NCTR.util.FileUtilities;
import NCTR.util.Holder;
import NCTR.util.IntVector;
import NCTR.util.MultipleFileChooser;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.IntegerTextField;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * Creates rows in the Image and ArrayRawData tables and inserts one row
 * into RawIntensity for each spot on an array.
 *
 * <b>Detailed use:</b> First create an instance and, optionally add a listener
 * for completion notification. Then call importFromUser, which interacts with
 * the user to get files (cel, settings, etc.) for a hybridization, and
 * ultimately creates records in multiple tables.
 */
public class IntensityDataImporter {

	protected List<ActionListener> completionNotificationList = new ArrayList<ActionListener>();
	protected String userNameUpper = ArrayTrackDesk.getSharedInstance()
			.getUserNameUpper();
	/**
	 * True by default: unrecognized flags are stored as 0 rather than rejecting the line.
	 */
	boolean ignoreFlagConversionFailures = true;

	protected Window owningWindow; // window that will be owner for progress and error message showing dialogs

	/**
	 * Used only when header lines are skipped automatically.
	 */
	protected static final int MAX_LINE_LEN = 4096;

	protected static final int MIN_DELIMS_IN_DATA_ROW = 3;

	public static final int KNOWN_YES = 1, KNOWN_NO = 0, UNKNOWN = 0;

	protected final static boolean DEBUG = false;

	// enumeration
	public static enum ScannerType {
		GENEPIX, UNKNOWN;
	}

	/**
	 * Rows per executeBatch when import_opts gives no size.
	 */
	public static final int DEFAULT_INTENSITY_DATA_INSERT_BATCH_SIZE = 200;

	protected int intensity_data_insert_batch_size = DEFAULT_INTENSITY_DATA_INSERT_BATCH_SIZE;

	public static final String INTENSITY_DATA_INSERT_BATCH_SIZE = "intensity_data_insert_batch_size";
	
	/**
	 * Creates a new importer set up for importing by the owning window given.
	 *
	 * @param owning_window the desired owning window
	 */
	public IntensityDataImporter(Window owning_window) {
		// A null owner falls back to the main desk window, so dialogs always have an owner.
		this.owningWindow = (owning_window != null)
				? owning_window
				: ArrayTrackDesk.getSharedInstance();
	}

	public boolean getIgnoreFlagConversionFailures() {
		return ignoreFlagConversionFailures;
	}

	public void setIgnoreFlagConversionFailures(boolean ignore) {
		this.ignoreFlagConversionFailures = ignore;
	}

	/**
	 * Looks up the array type of the given hybridization and then interactively
	 * imports data files for it. If the array type can't be determined the user
	 * is told so and nothing is imported.
	 *
	 * @param hyb_id the hybrid id for the array
	 */
	public void importFromUser(final long hyb_id) {
		String array_type = getArrayTypeForHybOrComplain(hyb_id);
		if (array_type == null) {
			return;  // short circuit since there was no reason to continue
		}
		importFromUser(hyb_id, array_type);
	}

	public void importFromUser(final long hyb_id, String array_type) {
		if (array_type == null) {
			return;
		}
		boolean is_affy_array = isAffyArrayType(array_type);
		// These labels are also the keys for the chosen paths and for the stored
		// "prev-extension-of[...]" and "prev-directory-of[...]" preferences. Changing their text
		// loses what users have saved.
		final String DATAFILE_LABEL = (!is_affy_array)
				? "Data File" : "Affy Probe Set File (optional if cel file provided)";
		final String IMAGE_LABEL = (!is_affy_array)
				? "Image File (optional)" : "DAT/Image File (optional)";
		final String IMAGE2_LABEL = (!is_affy_array)
				? "Image File 2 (optional)" : null;
		final String SETTINGSFILE_LABEL = (!is_affy_array)
				? "Settings File (optional)" : null;
		final String CELLFILE_LABEL = (is_affy_array)
				? "Affy Cell-Based File (optional if probe-set file provided)" : null;
		final String CHPFILE_LABEL = (is_affy_array) ? "CHP File" : null;
		String[] files_to_choose;
		if (is_affy_array) {
			files_to_choose = new String[]{
					CELLFILE_LABEL,
					DATAFILE_LABEL,
					IMAGE_LABEL,
					CHPFILE_LABEL,};
		} else {
			files_to_choose = new String[]{
					DATAFILE_LABEL,
					IMAGE_LABEL,
					IMAGE2_LABEL,
					SETTINGSFILE_LABEL
			};
		}
		MultipleFileChooser files_dlg = new MultipleFileChooser(
				owningWindow, "Select Files", files_to_choose, 
				getFileExtensionsUserPrefs(files_to_choose),
				getFileBrowsingDirectoriesUserPrefs(files_to_choose));

		// create components for bottom row of file chooser dlg
		JPanel data_descr_panel = new JPanel();
		data_descr_panel.setLayout(new BoxLayout(data_descr_panel, BoxLayout.Y_AXIS));
		final JTextField data_descr_field = new JTextField(5);
		data_descr_field.setText((is_affy_array) ? "MAS5 data" : "raw data");
		data_descr_panel.add(Box.createVerticalStrut(15));
		data_descr_panel.add(new JLabel("Dataset Description:"));
		data_descr_field.setMaximumSize(new Dimension(150, 25));
		data_descr_panel.add(data_descr_field);
		final IntegerTextField affy_norm_tgt =
				(is_affy_array) ? new IntegerTextField(CelToTxt.DEFAULT_NORM_TGT.toString()) : null;
		if (is_affy_array) {
			data_descr_panel.add(Box.createVerticalStrut(15));
			data_descr_panel.add(new JLabel("Norm. Target Value:"));
			affy_norm_tgt.setMaximumSize(new Dimension(150, 25));
			data_descr_panel.add(affy_norm_tgt);     
			data_descr_panel.add(Box.createVerticalStrut(15));			
			data_descr_panel.add(ClientRCelProcessor.getCustomizeMas5callButton());
		} else {
			data_descr_panel.add(Box.createVerticalStrut(105));
		}

		files_dlg.setCustomComponentEAST(data_descr_panel);

		files_dlg.pack();
		files_dlg.setLocationRelativeTo(null);
		files_dlg.setVisible(true);

		if (!files_dlg.wasCancelled()) {
			setFileBrowsingDirectoriesUserPrefs(files_dlg);
			setFileExtensionsUserPrefs(files_dlg);
			ArrayTrackDesk.getSharedInstance().storeUserPrefs();
			String data_path = files_dlg.getFilePath(DATAFILE_LABEL);
			String settings_path = (SETTINGSFILE_LABEL != null)
					? files_dlg.getFilePath(SETTINGSFILE_LABEL) : null;
			String cel_path = (CELLFILE_LABEL != null)
					? files_dlg.getFilePath(CELLFILE_LABEL) : null;
			String img_path = files_dlg.getFilePath(IMAGE_LABEL);
			String img2_path = (IMAGE2_LABEL != null)
					? files_dlg.getFilePath(IMAGE2_LABEL) : null;
			String chp_path = (CHPFILE_LABEL != null)
					? files_dlg.getFilePath(CHPFILE_LABEL) : null;
			File d_file = (data_path != null) ? new File(data_path) : null;
			File settings_file = (settings_path != null) ? new File(settings_path) : null;
			File cel_file = (cel_path != null) ? new File(cel_path) : null;
			File img_file = (img_path != null) ? new File(img_path) : null;
			File img2_file = (img2_path != null) ? new File(img2_path) : null;
			File chp_file = (chp_path != null) ? new File(chp_path) : null;

			String err_msg;
			String first_bad_file = null;
			// Files are checked in this order, and only the first problem found is reported.
			if (d_file != null && !d_file.isFile()) {
				first_bad_file = (is_affy_array)
						? "Probe Set" : "Data";
			} else if (settings_file != null && !settings_file.isFile()) {
				first_bad_file = "Settings";
			} else if (cel_file != null && !cel_file.isFile()) {
				first_bad_file = "Cell";
			} else if (chp_file != null && !chp_file.isFile()) {
				first_bad_file = "CHP";
			} else if (!is_affy_array && d_file == null || (d_file == null && cel_file == null)) {
				first_bad_file = (is_affy_array) ? "Probe/Cell File" : "Data File";
			} else if (img_file != null && !img_file.isFile()) {
				first_bad_file = "Image";
			} else if ((img2_file != null && !img2_file.isFile()) || (img2_file != null && img_file == null)) {
				first_bad_file = "Image2";
			}
			err_msg = (first_bad_file != null)
					? "The "
					+ first_bad_file + " file choice is invalid or could not be read."
					: null;

			final File data_file = d_file;
			if (err_msg != null) {
				JOptionPane.showMessageDialog(owningWindow, err_msg,
						"Bad File Selection", JOptionPane.ERROR_MESSAGE);
			} else {
				final ProgressDialog prog_dlg = new ProgressDialog(owningWindow,
						"Data Importing", false);
				prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));
				final File cel_file_ = cel_file;

				(new Thread() {

					// The import runs on its own thread. Dialogs from here go through
					// Utils.postDialog, invokeAndWait or invokeLater rather than being shown
					// directly.
					public void run() {
						// files (after possible local conversions)
						File dd_file = data_file;
						boolean data_file_is_temp = false;
						try {
							// file columns selections; known in advance only when
							// a cel file gets converted, otherwise asked from the user
							FileColumnSelections text_data_file_cols = null;
							// begin process user specified data

                            String dataset_descr_str = data_descr_field.getText().trim();
                            String data_file_name = (data_file == null) ? null : data_file.getName().toLowerCase();
                            // if excel data is provided, convert to text tab file
                            File text_data_file;
                            // Excel and CSV files are converted to a tab-delimited temp file, and
                            // that file is what gets parsed. The original file is still the one
                            // stored as the raw data blob.
                            if (data_file_name != null && (data_file_name.endsWith(".xls") || data_file_name.endsWith(".xlsx"))) {
                                try {
                                    prog_dlg.post ("Converting xls file to text file...");
                                    text_data_file = FileUtilities.tempTextFileFromExcelFile(data_file, '\t');
                                } catch (Exception e) {
                                    System.err.println ("Trying to convert Excel file to tmp text file: " + e);
                                    Utils.postDialog("Couldn't convert Excel file to text: " + e.getMessage()
                                        + "\nThe import cannot continue.", "Couldn't Convert From Excel", JOptionPane.INFORMATION_MESSAGE);
                                    return;
                                }
                                
                            } else if (data_file_name != null && (data_file_name.endsWith(".csv") )) {
                               try {
                                    text_data_file = Utils.tempTextFileFromCSVFile(data_file, '\t');
                               }
                               catch (Exception e){
                                    System.err.println ("Trying to convert CSV file to tmp txt file: " + e);
                                    Utils.postDialog("Couldn't convert CSV file to txt: " + e.getMessage()
                                        + "\nThe import cannot continue.", "Couldn't Convert From CSV", JOptionPane.ERROR_MESSAGE);
                                    return;
                               }
                               
                            } else if (is_affy_array
                                    && data_file == null) {
                                // Affymetrix data file wasn't provided,
                                // convert affy cel file into tab delim text
                                prog_dlg.post("Converting cel file to probeset file..");
                                // Marked before converting, so the generated probe set file is
                                // deleted after the insert.
                                data_file_is_temp = true;
                                text_data_file_cols = convertAffyCellFileToProbeFile(cel_file_,
                                        affy_norm_tgt.getValue(), ClientRCelProcessor.getCustomizedMas5callString());
                                // the converted probe set file gets stored as the data file
                                String str = ClientRCelProcessor.getDataSetDescString();
                                if (str.length() > 0) {
                                    dataset_descr_str += str;
                                }
                                // The conversion fixes the column layout, so the column dialog
                                // below is skipped.
                                dd_file = text_data_file = text_data_file_cols.textDataFile;

                            } else {
								text_data_file = data_file;
							}
							// create raw data record and insert raw data records
							ArrayTypeLocConverter coords_converter =
									getCoordsConverter(array_type);

							// null here means the columns are not known yet. A null after the
							// prompt means the user canceled.
							if (text_data_file_cols == null) {
								// column choices not known yet, ask the user
								String[] labels = getIntensityLabels(hyb_id);
								String[] coord_labels = coords_converter.getDataCoordsLabels();
								text_data_file_cols =
										promptForFileColumnChoices(
										"Please help to identify relevant columns in "
										+ "the intensity data file(s):",
										text_data_file, labels, coord_labels, array_type, null,
										(prog_dlg != null) 
										? prog_dlg : owningWindow);
							}
							final ProgressDialog prog_dlg_ = prog_dlg;
							final File data_file_ = dd_file;
							final File data_file2_ = null;
							final File cel_file_2 = cel_file_;
							final File chp_file_2 = chp_file;
							final File img_file_2 = img_file;
							final File img2_file_2 = img2_file;

							final String final_dataset_str = dataset_descr_str;
							final long final_hyb_id = hyb_id;
							final boolean final_data_file_is_temp = data_file_is_temp;
							final String final_array_type = array_type;
							final ArrayTypeLocConverter final_coords_converter = coords_converter;
							final FileColumnSelections text_data_file_cols_ = text_data_file_cols;
							if (text_data_file_cols != null) { // if the user didn't cancel
								try {
									long ard_id =
											insertDataOrComplain(
											text_data_file_cols_,
											data_file_,
											data_file2_,
											cel_file_2,
											chp_file_2,
											settings_file,
											img_file_2,
											img2_file_2,
											final_dataset_str,
											final_hyb_id,
											final_array_type,
											final_coords_converter,
											prog_dlg_);
									if (ard_id != -1) {
										prog_dlg_.post("Finished, updating tree...");
										ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
										prog_dlg_.postClose();
										Utils.postDialog("Data Inserted Successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
									}
									// Deleted once insertDataOrComplain returns, whether or not
									// anything was committed. An exception thrown before this
									// point leaves the file in place.
									if (final_data_file_is_temp) {
										data_file_.delete();
									}
								} finally {
									if (prog_dlg_ != null) {
										prog_dlg_.postClose();
									}
								}
							}
						} // catch/report exceptions
						catch (FileNotFoundException fnfe) {
							System.err.println(fnfe);
							Utils.postDialog("The data file could not "
									+ "be found.", "Bad Data File Selection",
									JOptionPane.ERROR_MESSAGE);
						} catch (IOException ioe) {
							System.err.println(ioe);
							Utils.postDialog("The data file could not be "
									+ "read: "
									+ ioe.getMessage(), "Input Output Error on Data File",
									JOptionPane.ERROR_MESSAGE);
						} catch (NoSuitableCoordsConverterException cce) {
							System.err.println(cce);
							Utils.postDialog("Could not set up a suitable "
									+ "coordinates converter: "
									+ cce.getMessage(), "No Coordinates Converter",
									JOptionPane.ERROR_MESSAGE);
                        } 
                        catch (CallRServerException  crse) {
							crse.printStackTrace();
							System.err.println("Error accessing bioc server at " 
									+ ArrayTrackDesk.getSharedInstance().getBioCLocation() );
							
							// With no BioC location known, the user is offered a local install.
							// That dialog must be shown on the event dispatch thread.
							if (ArrayTrackDesk.getSharedInstance().getBioCLocation() == null) {
							    SwingUtilities.invokeLater (new Runnable () {
							        public void run () {
							            int opt =
							                    JOptionPane.showConfirmDialog(
							                    owningWindow,
							                    "This function requires a BioConductor installation.\n"
							                    + "Click OK to install BioConductor locally now (~130Mb download).\n"
							                    + "After the install completes you can retry the current function.");
							            if (opt == JOptionPane.OK_OPTION) {
											BioCInstaller.launchBioCInstaller();
							            }
							        }
							    });
							}
							else if (crse.getMessage().indexOf("Error processing Cell Files with R:") > -1) {
								// BioC found, but R reported an error
								crse.reportErrorFromR(); 
							}
							else {
								Utils.postDialog("There was an error accessing BioConductor: "
										+ crse.getMessage(), "Error Accessing BioConductor",
										JOptionPane.ERROR_MESSAGE);
							}
						} catch (SQLException se) {
							System.err.println(se);
							Utils.postDialog("There was a database access "
									+ "error: "
									+ se.getMessage(),
									"Database Access Error",
									JOptionPane.ERROR_MESSAGE);
						} catch (InterruptedException ie) {
							System.err.println(ie);
							Utils.postDialog("Error: "
									+ "Unexpected interruption : " + ie,
									"Interrupted Error",
									JOptionPane.ERROR_MESSAGE);
						} catch (InvocationTargetException ite) {
							System.err.println(ite);
							Utils.postDialog("Error: "
									+ "Unexpected interruption : " + ite,
									"Interrupted Error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Records the raw data from the given files, by creating the necessary
	 * records in the tables: Image, ArrayRawData, RawIntensity; then notifies
	 * completion listeners. If errors are encountered while converting
	 * coordinates or numbers a message is shown with option to commit the
	 * parts that did convert.
	 *
	 * @param text_data_file_cols controls over parsing the text data file
	 * @param data_file the textual intensity data file
	 * @param data_file2 the second textual intensity data file, for multi-slide
	 *        data; <code>null</code> for the usual case where there's only one
	 *        data file
	 * @param cel_file the binary affymetrix .cel file, may be <code>null</code>
	 * @param chp_file the chp xml text file, may be <code>null</code>
	 * @param settings_file settings file for the associated scanning/analysis
	 *        software, can be <code>null</code>
	 * @param img_file the scan image, can be <code>null</code>
	 * @param img2_file the second scan image; <code>null</code> if not applicable
	 * @param dataset_descr_str the text to use as the description
	 * @param hyb_id the hybrid id for the array
	 * @param array_type Name of array type
	 * @param coords_converter Reports on how a position description format is
	 *        interpreted to row and column numbers.
	 * @param prog_dlg reports on and allows canceling of the operation; ignored
	 * if <code>null</code>
	 *
	 * @return the array raw data id if successful, or -1 if the whole process
	 *         of importing didn't complete
	 */
	public long insertDataOrComplain(
			final FileColumnSelections text_data_file_cols,
			final File data_file,
			final File data_file2,
			final File cel_file,
			final File chp_file,
			final File settings_file,
			final File img_file,
			final File img2_file,
			final String dataset_descr_str,
			final long hyb_id,
			final String array_type,
			final ArrayTypeLocConverter coords_converter,
			final ProgressDialog prog_dlg
			) {
		long array_raw_data_id = -1;
		boolean committed_data = false;
		Connection conn = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

			// Auto-commit is off so the Image, ArrayRawData and RawIntensity rows are committed or
			// rolled back together.
			conn.setAutoCommit(false); // keeps the data consistent

			IntensityDataImportResults imp_results = null;
			imp_results =  insertData(
					text_data_file_cols,
					data_file,
					data_file2,
					cel_file,
					chp_file,
					settings_file,
					img_file,
					img2_file,
					dataset_descr_str,
					hyb_id,
					array_type,
					coords_converter, conn,
					null, // no options specified
					prog_dlg);
			boolean commit_data;
			// Any bad line or unconvertible flag makes the user decide whether to commit. A clean
			// import commits without asking.
			if (imp_results.getBadLines().size() > 0
					|| imp_results.getUnconvertableFlagsLineCount() > 0) {
				commit_data = postPromptUserShouldCommit(imp_results);
			} else { // commit automatically
				commit_data = true;
			}

			if (!commit_data) {
				conn.rollback();
			} else { // the user chose to commit (save) the data
				conn.commit();
				committed_data = true;
				array_raw_data_id = imp_results.getArrayRawDataId();
                // Column choices are saved only when a header line is known.
                // convertAffyCellFileToProbeFile does not set one.
                if (text_data_file_cols.columnHeadersLine != null)
                    Utils.storeColumnChoices(text_data_file_cols, 
                            text_data_file_cols.columnHeadersLine,
                            ArrayTrackDesk.getSharedInstance().getUserNameUpper(),
                            array_raw_data_id, conn);
				// Listeners hear only about committed imports. A rollback, a cancel or an error
				// notifies no one.
				notifyCompletionListenersOnDispatchThread();
			}
		} // all error handling cases perform rollback - post a message
		// regardless whether the rollback itself succeeded; for both
		// unexpected errors and the case of the user-cancelled process
		catch (Exception e) {
			try {
				// InterruptedIOException comes from canceling a progress-monitor stream, so it is
				// reported as a cancel, without a stack trace.
				boolean user_canceled =
						(e instanceof UserCanceledException
						|| e instanceof InterruptedIOException);
				if (!user_canceled) {
					e.printStackTrace();
				}
				System.err.print("rolling back...");
				conn.rollback();
				System.err.println("done");
				Utils.postDialog(((user_canceled)
						? "Canceled: " : "Error during import:\n" + e.getMessage()) + "\nNo changes took effect.",
						"Data Not Imported",
						JOptionPane.ERROR_MESSAGE);

			} catch (SQLException se) {
				// we expect this to happen sometimes,
				// for example if the closed connection
				// is finalized or
				// if there was a connection timeout, etc.
				se.printStackTrace();
				Utils.postDialog("Unexpected Database Access Error:\n"
						+ se.getMessage()
						+ "\nCould not rollback transactions.",
						"Error While Executing Query",
						JOptionPane.ERROR_MESSAGE);
			}
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException se) {
				System.err.println("Trying to cleanup connection for data inserts: " + se);
				se.printStackTrace();
			}
		}
		// Returns -1 unless the commit went through.
		return (committed_data) ? array_raw_data_id : -1;
	}

	/**
	 * Having previously gotten user input identifying the format of the text
	 * intensity data file, this method completes the process started by doing:
	 * <ol>
	 * <li>creating binary large object values (blobs) for the image and
	 * included files</li>
	 * <li>reading the data out of the textual data file</li>
	 * <li>converting the coordinates for each data line (spot) according to
	 * the given coordinates converter</li>
	 * <li>inserting the records into the database</li>
	 * </ol>
	 * This method will either create the rows requested, or else throw
	 * exceptions because of which the conn may get rolled back.
	 * @throws UserCanceledException
	 * @throws IOException
	 * @throws SQLException
	 * @param text_data_file_cols controls over parsing the text data file
	 * @param data_file the textual intensity data file
	 * @param data_file2 the second textual intensity data file, for multi-slide
	 *        data; <code>null</code> for the usual case where there's only one
	 *        data file
	 * @param cel_file the binary affymetrix .cel file, may be <code>null</code>
	 * @param chp_file the chp xml text file, may be <code>null</code>
	 * @param settings_file settings file for the associated scanning/analysis
	 *        software, can be <code>null</code>
	 * @param img_file the scan image, can be <code>null</code>
	 * @param img2_file the second scan image, can be <code>null</code>
	 * @param dataset_descr_str the text to use as the description for this
	 *        dataset
	 * @param hyb_id the hybrid id for the array
	 * 
	 * @param array_type Name of array type
	 * 
	 * @param coords_converter Reports on how a position description format is
	 *        interpreted to row and column numbers.
	 * @param conn  Translator to database
	 * 
	 * @param import_opts may be passed null, but if it has a value for the key
	 *        "intensity_data_insert_batch_size" which should be an Integer,
	 *        spot intensities are inserted in batches of the corresponding
	 *        size. The default is 200.
	 * @param prog_dlg reports on and allows canceling of the operation; ignored
	 * if <code>null</code>
	 * 
	 * @return summary report object describing cumulative results
	 */
	public IntensityDataImportResults insertData(
			final FileColumnSelections text_data_file_cols,
			final File data_file,
			final File data_file2,
			final File cel_file,
			final File chp_file,
			final File settings_file,
			final File img_file,
			final File img2_file,
			final String dataset_descr_str,
			final long hyb_id,
			final String array_type,
			final ArrayTypeLocConverter coords_converter,
			final Connection conn,
			final Map<String, Object> import_opts,
			final ProgressDialog prog_dlg
			) throws IOException, SQLException, UserCanceledException {
		long array_raw_data_id = -1;
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			if (prog_dlg != null && prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}

			// if the image for this hyb is already present, use it
			// for the new array instead of creating another image
			long img_id = (img_file != null)
					? getDatabaseIdForImage(img_file, "image1",
					"hybid=" + hyb_id, conn) : -1;
			if (img_id == -1) {
				// The id comes from the Oracle sequence first, so the new row can be selected
				// again by id to fill in its blobs.
				rs = stmt.executeQuery("SELECT S_IMAGE.nextval from DUAL");
				rs.next();
				img_id = rs.getLong(1);
				rs.close();
				String img_file_name = (img_file != null)
						? "'"
						+ Utils.escapeQuotes(img_file.getName())
						+ "'" : "NULL";
				// EMPTY_BLOB() creates an empty LOB that can be written to. The file contents are
				// written through the locator selected below, never in the INSERT itself.
				String img_file_blob = (img_file != null)
						? "EMPTY_BLOB()" : "NULL";

				String img2_file_name = (img2_file != null)
							? "'"
							+ Utils.escapeQuotes(img2_file.getName())
							+ "'" : "NULL";
				String img2_file_blob = (img2_file != null)
							? "EMPTY_BLOB()" : "NULL";
				// the ScanTimeOffset field holds the data set description
				String scan_offset = dataset_descr_str;
				// NCTR array types get an empty ScanTimeOffset instead of the dataset description.
				if (isNCTRArrayType(array_type)) {
				    scan_offset = "";
				}
				
				stmt.executeUpdate(
						"INSERT INTO Image ("
						+ "ImageID, HybID, Scanner, ScanByWho, "
						+ "ScanDate,"
						+ "Image1, Image1Filename, "
						+ "Image2, Image2Filename,"
						+ " Qc, ImageScanNotes, ScanTimeOffset) VALUES("
						+ img_id + ","
						+ hyb_id + ","
						+ "NULL,"
						+ "NULL,"
						+ "NULL,"
						+ img_file_blob + ","
						+ img_file_name + ","
						+ img2_file_blob + ","
						+ img2_file_name + ","
						+ "NULL,"
						+ "NULL,"
						+ " '" + Utils.escapeQuotes(String.valueOf(scan_offset)) + "')");
				// Cancel is checked between steps. A UserCanceledException leaves partly written
				// rows on conn for the caller to roll back.
				if (prog_dlg != null && prog_dlg.isCanceled()) {
					throw new UserCanceledException();
				}

				// if an image file was given, write it to the database 
				// since the db entry is initially blank
				if (img_file != null) {
					// get blob object
					rs = stmt.executeQuery(
							"SELECT image1, image2 "
							+ "FROM Image "
							+ "WHERE imageid = "
							
							+ img_id
							+ " FOR UPDATE");
					rs.next();

					// write to database
					if (prog_dlg != null) {
						if (prog_dlg.isCanceled()) {
							throw new UserCanceledException();
						}
						prog_dlg.post("Inserting image "
								+ img_file_name);
					}
					FileUtilities.writeFileToBlob(
							rs.getBlob(1),
							img_file, true);

					// if a second image file was given, write it to the database 
					// since the db entry is initially blank
					if (img2_file != null) {
						if (prog_dlg != null) {
							if (prog_dlg.isCanceled()) {
								throw new UserCanceledException();
							}
							prog_dlg.post("Inserting image "
								+ img2_file_name);
						}
						FileUtilities.writeFileToBlob(
							rs.getBlob(2),
							img2_file, true);
					}
					rs.close();
				}
			} 
			else if (img2_file != null) {
				//insert second image into blob
				long img2_id = getDatabaseIdForImage(img2_file, "image2",
					"imageid=" + img_id, conn);
				if (img2_id == -1) {
					//insert blank blob
					stmt.executeUpdate("UPDATE Image set Image2Filename = '"
						+ Utils.escapeQuotes(img2_file.getName()) + "', "
						+ "image2 = EMPTY_BLOB() WHERE imageid = " + img_id);
					// get blob object
					rs = stmt.executeQuery(
							"SELECT image2 "
							+ "FROM Image "
							+ "WHERE imageid = " + img_id
							+ " FOR UPDATE");
					rs.next();
					// write to database
					if (prog_dlg != null) {
						if (prog_dlg.isCanceled()) {
							throw new UserCanceledException();
						}
						prog_dlg.post("Inserting image "
							+ img2_file.getName());
					}
					FileUtilities.writeFileToBlob(
						rs.getBlob(1),
						img2_file, true);
					rs.close();
				}
			}

			// create new ArrayRawData record
			rs = stmt.executeQuery(
					"SELECT S_ARRAYRAWDATA.nextval FROM DUAL");
			rs.next();
			array_raw_data_id = rs.getLong(1);
			rs.close();
			// hasBackground is 'Y' exactly when a background 1 column was chosen.
			insertArrayRawDataRecord(
					conn, array_raw_data_id,
					img_id,
					data_file, data_file2,
					cel_file, chp_file,
					settings_file, dataset_descr_str,
					text_data_file_cols.background1Cix != -1,
					import_opts,
					prog_dlg);

			// create new RawIntensity records
			return insertParsedRawDataFromFile(
					conn, array_raw_data_id,
					text_data_file_cols, array_type,
					coords_converter, import_opts,
					prog_dlg);
		} finally { // note no catch block; exceptions propagate out from here
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Inserts a new ArrayRawData record into the database.
	 *
	 * @param conn connection that will get rolled back if an exception is
	 *        reported
	 * @param new_array_raw_data_id id for the new ArrayRawData record
	 * @param img_id id of related scanner image
	 * @param data_file
	 * @param data_file2
	 * @param cel_file
	 * @param chp_file
	 * @param settings_file
	 * @param dataset_descr_str
	 * @param has_background_data
	 * @param import_opts may be passed <code>null</code>; currently unused
	 * @param prog_dlg if the user wants to be able to cancel, it's important to
	 *        pass the progress dialog so the cancel button can be checked
	 *        and honored if it's pressed
	 *
	 * @throws SQLException if writing to the databases has problems
	 * @throws IOException if a file is read or written to the database with
	 *         difficulty
	 * @throws UserCanceledException for early canceling of an intrinsically
	 * time-consuming operation
	 * 
	 * @see #getDatabaseIdForImage
	 * @see FileUtilities#writeFileToBlob
	 */
	public void insertArrayRawDataRecord(
			final Connection conn,
			final long new_array_raw_data_id,
			final long img_id,
			File data_file,
			File data_file2,
			final File cel_file,
			final File chp_file,
			File settings_file,
			String dataset_descr_str,
			boolean has_background_data,
			Map<String, Object> import_opts,
			final ProgressDialog prog_dlg
			) throws SQLException, IOException, UserCanceledException {

		PreparedStatement arrayrawdata_pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {

			if (prog_dlg != null) {
				if (prog_dlg.isCanceled()) {
					throw new UserCanceledException();
				}
				prog_dlg.post("Inserting original data files");
			}

			String analysis_software = "NULL";
			String settings_file_name = (settings_file != null)
					? "'"
					+ Utils.escapeQuotes(
					settings_file.getName())
					+ "'"
					: "NULL";
			String settings_file_blob = (settings_file != null)
					? "EMPTY_BLOB()" : "NULL";
			String cel_file_name = (cel_file != null)
					? "'"
					+ Utils.escapeQuotes(
					cel_file.getName())
					+ "'"
					: "NULL";
			String cel_file_blob = (cel_file != null)
					? "EMPTY_BLOB()" : "NULL";
			String data_file_name;
			// if the data_file has just been automatically generated,
			// name it after the cel file
			if (data_file.getName().startsWith("Temp") && cel_file != null) {
				String cfname = cel_file.getName();
				int dot_ix = cfname.lastIndexOf('.');
				if (dot_ix != -1) {
					data_file_name = "'" + Utils.escapeQuotes(cfname.substring(0, dot_ix)) + "_probeset.txt'";
				} else {
					data_file_name = "'" + Utils.escapeQuotes(cfname) + "_probeset.txt'";
				}
			} else { // use the simpler naming scheme
				data_file_name = "'"
						+ Utils.escapeQuotes(data_file.getName())
						+ "'";
			}
			String data_file2_name = (data_file2 != null)
					? "'"
					+ Utils.escapeQuotes(
					data_file2.getName())
					+ "'"
					: "NULL";
			String data_file2_blob = (data_file2 != null)
					? "EMPTY_BLOB()" : "NULL";
			String chp_file_name = (chp_file != null)
					? "'"
					+ Utils.escapeQuotes(
					chp_file.getName())
					+ "'"
					: "NULL";
			String chp_file_blob = (chp_file != null)
					? "EMPTY_BLOB()" : "NULL";

			// Only the input date is a bound parameter. Every other value is written straight into
			// the SQL, so text must go through Utils.escapeQuotes, and a missing file becomes the
			// literal NULL.
			arrayrawdata_pstmt = conn.prepareStatement(
					"INSERT INTO ARRAYRAWDATA ("
					+ "ArrayRawDataID, ImageID, Description, Software,"
					+ "Settings, SettingsFilename,"
					+ "CellData, CellDataFileName,"
					+ "ChpData, ChpDataFileName,"
					+ "RawData, RawDataFilename,"
					+ "RawData2, RawDataFilename2,"
					+ "RawDataInputDate, ArrayRawDataNotes, hasBackground) Values("
					+ new_array_raw_data_id + ","
					+ img_id + ","
					+ "'" + Utils.escapeQuotes(String.valueOf(dataset_descr_str))
					+ "'," + analysis_software + ","
					+ settings_file_blob + ","
					+ settings_file_name + ","
					+ cel_file_blob + ","
					+ cel_file_name + ","
					+ chp_file_blob + ","
					+ chp_file_name + ","
					+ "EMPTY_BLOB(),"
					+ data_file_name + ","
					+ data_file2_blob + ","
					+ data_file2_name + ","
					+ "?,"
					+ "NULL,"
					+ ((has_background_data) ? "'Y'" : "'N'")
					+ ")");
			arrayrawdata_pstmt.setTimestamp(1,
					new Timestamp((new Date()).getTime()));

			// perform insert into ArrayRawData
			arrayrawdata_pstmt.executeUpdate();

			// insert blobs into newly created ArrayRawData record
			// get references to blob objects
			stmt = conn.createStatement();
			// The order of the selected columns fixes the blob indexes used below: 1 settings, 2
			// cel, 3 chp, 4 raw data, 5 second raw data.
			rs = stmt.executeQuery(
					"SELECT settings, celldata, chpdata, "
					+ "rawdata, rawdata2 "
					+ "FROM ArrayRawData "
					+ "WHERE arrayrawdataid = "
					+ new_array_raw_data_id
					+ " FOR UPDATE");
			rs.next();

			if (settings_file != null) {
				FileUtilities.writeFileToBlob(
						rs.getBlob(1),
						settings_file, true);
			}
			if (cel_file != null) {
				FileUtilities.writeFileToBlob(
						rs.getBlob(2),
						cel_file, true);
			}
			if (chp_file != null) {
				FileUtilities.writeFileToBlob(
						rs.getBlob(3),
						chp_file, true);
			}

			// The raw data blob is always created and always written, so a data file must always
			// be supplied.
			FileUtilities.writeFileToBlob(
					rs.getBlob(4),
					data_file, true);
			if (data_file2 != null) {
				FileUtilities.writeFileToBlob(
						rs.getBlob(5),
						data_file2, true);
			}
		} // don't catch; let the connection rollback happen (externally)
		finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (arrayrawdata_pstmt != null) {
				arrayrawdata_pstmt.close();
			}
		}
	}

	/**
	 * Inserts rows into RawIntensity based on the parsed contents from the text
	 * data file.
	 * 
	 * @param conn connection that will get rolled back if an exception is
	 *        reported
	 * @param array_raw_data_id
	 * @param text_data_file_cols file structure for reading the intensity text
	 * data file
	 * @param array_type array type name for the inserts
	 * @param coords_converter Reports on how a position description format is
	 *        interpreted to row and column numbers.
	 * @param import_opts may be passed null, but if it has a value for the key
	 *        "intensity_data_insert_batch_size" which should be an Integer,
	 *        spot intensities are inserted in batches of the corresponding
	 *        size. The default is 200.
	 * @param prog_dlg if the user wants to be able to cancel, it's important to
	 *        pass the progress dialog so the cancel button can be checked
	 *        periodically and honored if it's pressed
	 *
	 * @throws IOException
	 * @throws SQLException
	 * @throws UserCanceledException
	 * @return summary report object describing the results
	 */
	protected IntensityDataImportResults insertParsedRawDataFromFile(
			final Connection conn, // in case to be rolled back upon exception
			final long array_raw_data_id,
			final FileColumnSelections text_data_file_cols,
			final String array_type, ArrayTypeLocConverter coords_converter,
			final Map<String, Object> import_opts,
			final ProgressDialog prog_dlg
			) throws SQLException, IOException, UserCanceledException { // note no catch block; exceptions propagate out from here
		if (prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Inserting intensity data");
		}

		// summarize the unconvertable flags
		// as well as the count of occurances of unconvertable flags
		Set<String> unconvertable_flags = new HashSet<String>();
		int unconvertable_flags_linecount = 0;

		long spot_id;
		// The channel 1 log base is also applied to channel 2.
		Double unlogging_base = text_data_file_cols.channel1LogBase; // single base assumed for both channels
		int good_dataline_count = 0;
		List<String> bad_lines = new ArrayList<String>(); // report list

		/* Give up on coords conversion if:
		 *     the type is Affymetrix (which uses probe set names); or
		 *     the converter is a NoLocConverter or AffyLocConverter. */
		if (isAffyArrayType(array_type)
				|| (coords_converter != null
				&& coords_converter.getClass().getName().indexOf("NoLocConverter") != -1)
				|| (coords_converter != null
				&& coords_converter.getClass().getName().indexOf("AffyLocConverter") != -1)) {
			coords_converter = null;
		}

		/* use either spots' ids from the manufacturer if there's no converter,
		 * or use regular location-based converter */
		SpotIdProducer spot_ids_by_coords = getSpotIdProducer(array_type, coords_converter, conn);

		// A spot's coordinates can consist of multiple data fields;
		// determine how many by checking for defined column(s) in
		// file_col_sels
		int num_coords_cols = 1;
		// Counts only the unbroken run of assigned coordinate columns from column 2 onward. If
		// columns 2 and 3 are set and 4 is not, the count is 3, and columns 5 and 6 are not
		// counted even if set.
		if (text_data_file_cols.coords2Cix != -1) {
			num_coords_cols++;
			if (text_data_file_cols.coords3Cix != -1) {
				num_coords_cols++;
				if (text_data_file_cols.coords4Cix != -1) {
					num_coords_cols++;
					if (text_data_file_cols.coords5Cix != -1) {
						num_coords_cols++;
						if (text_data_file_cols.coords6Cix != -1) {
							num_coords_cols++;
						}
					}
				}
			}
		}

		BufferedReader is = null;
		PreparedStatement pstmt = null;
		// The option value must be an Integer, or the cast throws ClassCastException. The size
		// stays in this field after the import, and promptUserShouldCommit reads it to choose the
		// wording of its message.
		this.intensity_data_insert_batch_size
				= (import_opts != null && import_opts.get(INTENSITY_DATA_INSERT_BATCH_SIZE) != null)
				? (Integer) import_opts.get(INTENSITY_DATA_INSERT_BATCH_SIZE)
				: DEFAULT_INTENSITY_DATA_INSERT_BATCH_SIZE;
		try {
			//--------- create intensities in the database
			String hint = "/*+ APPEND_VALUES */";
			pstmt = conn.prepareStatement(
					"INSERT " + hint + " INTO RAWINTENSITY "
					+ "(arrayrawdataid, spotid, "
					+ "intensity1, intensity2, "
					+ "background1, background2, "
					+ "flag, pvalue, total_pixels, "
                    + "channel1_pixels_mean, channel2_pixels_mean, "
                    + "channel1_pixels_sd, channel2_pixels_sd, "
                    + "channel1_pixels_pct_sat, channel2_pixels_pct_sat, " 
                    + "channel1_pixels_pct_bgplus1sd, channel2_pixels_pct_bgplus1sd, "
                    + "background1_pixels_mean, background2_pixels_mean, "
                    + "background1_pixels_sd, background2_pixels_sd, flag_orig) "
					+ " VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			String delims = text_data_file_cols.fieldDelimiters;

			// create stream that updates progress for data file
			ProgressMonitorInputStream pm_is =
					new ProgressMonitorInputStream(
					(prog_dlg != null) ? prog_dlg : this.owningWindow,
					"Inserting data...",
					new FileInputStream(text_data_file_cols.textDataFile));
			// Once the Cancel of this stream's own monitor is pressed, reads throw
			// InterruptedIOException. The catch at the end of this method turns that into
			// UserCanceledException.
			ProgressMonitor prog_mon = pm_is.getProgressMonitor();
			is = new BufferedReader(
					new InputStreamReader(pm_is, "ISO-8859-1"));

			// skip forward to the first data line
			if (text_data_file_cols.firstDataLineNumber >= 1) {
				// firstDataLineNumber is 1-based: a value of 2 skips one header line, and a value
				// of 1 skips nothing.
				int skip = text_data_file_cols.firstDataLineNumber - 1;
				while (skip > 0) {
					is.readLine(); // intentionally ignored return value
					skip--;
				}
			} else { // firstDataLineNumber is not set, fall-back to automatic skipping of the header lines
                System.err.println ("Warning, firstDataLineNumber was not set in the column chooser dialog, "
                        + "falling back to automated skipping of the header lines.");
				// Without a known first data line, header lines are skipped by recognizing data
				// rows, using MAX_LINE_LEN and MIN_DELIMS_IN_DATA_ROW.
				FileUtilities.readColumnHeadersLine(is,
						delims,
						MAX_LINE_LEN,
						MIN_DELIMS_IN_DATA_ROW);
			}

			ScannerType scanner_type =
					getScannerType(text_data_file_cols);
			FlagConverter flag_converter =
					getFlagConverter(array_type, scanner_type);

			//--- for every data line
			int dataline_count = 0;
			String line = null;
			String flag_orig = null;

			// This array is allocated once and never cleared between lines. If a line has no field
			// at a coordinate column, that coordinate keeps the value from the previous line.
			String[] coords = new String[num_coords_cols];
			while ((line = FileUtilities.nextNonBlankLineFrom(is))
					!= null) {
				dataline_count++;

				// periodically check whether the user has pressed cancel
				if (dataline_count % 10 == 0) {
					if (prog_mon.isCanceled()
							|| (prog_dlg != null && prog_dlg.isCanceled())) {
						throw new UserCanceledException();
					}
				}

				// extract the columns and parse the numbers
				int cix = 0; // count of columns read/skipped
				String tok = null;
				try {
					BigDecimal i1 = null, i2 = null, b1 = null, b2 = null;
					int flag_int = 0;
					// Reset for every line, so flag_orig always refers to the current line, both
					// in the stored row and in the FlagConversionException message.
					flag_orig = null;
					float pvalue = Float.NaN;
					int pixel_count = -1;
					float c1mean = Float.NaN, c2mean = Float.NaN, 
                            c1sd = Float.NaN, c2sd = Float.NaN, c1sat = Float.NaN, 
                            c2sat = Float.NaN, pct_ch1_over_bg_plus_BSD = Float.NaN,
                            pct_ch2_over_bg_plus_BSD = Float.NaN,
                            b1mean = Float.NaN, b2mean = Float.NaN, 
                            b1sd = Float.NaN, b2sd = Float.NaN;

					//--- for every column of the current line
					StringTokenizer tkr = new StringTokenizer(line, delims, true);
					while (tkr.hasMoreTokens()) {
						tok = tkr.nextToken(); // advance
						// skip over any delimiters
						if (tok.length() == 1 && delims.indexOf(tok.charAt(0)) != -1) {
							cix++;
							continue;
						}

						// save the tokens in the correct column as indicated by
						// text_data_file_cols; one column may serve several purposes
						if (cix == text_data_file_cols.coords1Cix) {
							coords[0] = tok.trim();
						}
						if (cix == text_data_file_cols.coords2Cix) {
							coords[1] = tok.trim();
						}
						if (cix == text_data_file_cols.coords3Cix) {
							coords[2] = tok.trim();
						}
						if (cix == text_data_file_cols.coords4Cix) {
							coords[3] = tok.trim();
						}
						if (cix == text_data_file_cols.coords5Cix) {
							coords[4] = tok.trim();
						}
						if (cix == text_data_file_cols.coords6Cix) {
							coords[5] = tok.trim();
						}
						if (cix == text_data_file_cols.channel1Cix) {
							i1 = parseNumberLeniently(tok);
						}
						if (cix == text_data_file_cols.background1Cix) {
							b1 = parseNumberLeniently(tok);
						}
						if (cix == text_data_file_cols.channel2Cix) {
							i2 = parseNumberLeniently(tok);
						}
						if (cix == text_data_file_cols.background2Cix) {
							b2 = parseNumberLeniently(tok);
						}
						if (cix == text_data_file_cols.flagCix) {
							flag_orig = tok.trim();
							// When failures are ignored, an unrecognized flag is stored as 0 and
							// counted for the commit prompt. Otherwise the FlagConversionException
							// ends this line, and the line is listed as bad and not inserted.
							if (ignoreFlagConversionFailures) {
								try {
									flag_int = flag_converter.flagFromString(flag_orig);
								} catch (FlagConversionException fce) {
									flag_int = 0;
									unconvertable_flags.add(flag_orig);
									unconvertable_flags_linecount++;
								}
							} else {
								flag_int = flag_converter.flagFromString(flag_orig);
							}
						}
						// From here on the checks form an else-if chain, so a column is stored in
						// at most one of the fields below. These fields are parsed strictly with
						// no lenient handling, so text like "N/A" throws NumberFormatException and
						// the whole line becomes a bad line.
						if (cix == text_data_file_cols.pvalueCix) {
							pvalue = Float.parseFloat(tok.trim());
                        } else if (cix == text_data_file_cols.pixelCountCix) {
							pixel_count = Integer.parseInt(tok.trim());
						} else if (cix == text_data_file_cols.channel1PixelSDCix) {
							c1sd = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.channel1PixelMeanCix) {
							c1mean = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.channel2PixelSDCix) {
							c2sd = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.channel2PixelMeanCix) {
							c2mean = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.background1PixelSDCix) {
							b1sd = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.background1PixelMeanCix) {
							b1mean = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.background2PixelSDCix) {
							b2sd = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.background2PixelMeanCix) {
							b2mean = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.saturatedChannel1PixelsCix) {
							c1sat = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.saturatedChannel2PixelsCix) {
							c2sat = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.percentChannel1PixelsOverBackgroundPlusBSDCix) {
							pct_ch1_over_bg_plus_BSD = Float.parseFloat(tok.trim());
						} else if (cix == text_data_file_cols.percentChannel2PixelsOverBackgroundPlusBSDCix) {
							pct_ch2_over_bg_plus_BSD = Float.parseFloat(tok.trim());
						}
					} //end while for cols

					// -1 means no Spot row for this array type matches the line's position or id.
					spot_id = spot_ids_by_coords.getSpotId(coords);

					// only if the spot was found in the db, add the record
					if (spot_id != -1) {
						pstmt.setBigDecimal(1, new BigDecimal(array_raw_data_id));
						pstmt.setBigDecimal(2, new BigDecimal(spot_id));
						// text_data_file_cols defines the log base after
						// asking the user
						if (unlogging_base != null && i1 != null) {
							// Values the user marked as logged are turned back into linear
							// intensities as base^value: with base 2, a file value of 10 becomes
							// 1024. Background columns are stored exactly as read.
							i1 = new BigDecimal(Math.pow(unlogging_base, i1.doubleValue()));
						}

						// limit values to 8 decimal places
						if (i1 != null && i1.scale() > 8) {
							// Rounds half-even to at most 8 decimal places, for example
							// 1.234567891 becomes 1.23456789. A BigDecimal built from the double
							// returned by Math.pow carries many digits, so unlogged values nearly
							// always go through this step.
							i1 = i1.setScale(8, BigDecimal.ROUND_HALF_EVEN);
						}
						pstmt.setBigDecimal(3, i1);

						if (unlogging_base != null && i2 != null) {
							i2 = new BigDecimal(Math.pow(unlogging_base, i2.doubleValue()));
						}
						if (i2 != null && i2.scale() > 8) {
							i2 = i2.setScale(8, BigDecimal.ROUND_HALF_EVEN);
						}
						pstmt.setBigDecimal(4, i2);

						// background intensities are not unlogged
						if (b1 != null && b1.scale() > 8) {
							b1 = b1.setScale(8, BigDecimal.ROUND_HALF_EVEN);
						}
						pstmt.setBigDecimal(5, b1);

						if (b2 != null && b2.scale() > 8) {
							b2 = b2.setScale(8, BigDecimal.ROUND_HALF_EVEN);
						}
						pstmt.setBigDecimal(6, b2);
						pstmt.setBigDecimal(7, new BigDecimal(flag_int));

						// NaN means no p-value was read
						pstmt.setBigDecimal(8, (Float.isNaN(pvalue) ? null : new BigDecimal(pvalue)));
                        
                        pstmt.setBigDecimal(9, (pixel_count != -1 ? new BigDecimal(pixel_count) : null));
                        pstmt.setBigDecimal(10, (!Float.isNaN(c1mean) ? new BigDecimal(c1mean) : null));
                        pstmt.setBigDecimal(11, (!Float.isNaN(c2mean) ? new BigDecimal(c2mean) : null));
                        pstmt.setBigDecimal(12, (!Float.isNaN(c1sd) ? new BigDecimal(c1sd) : null));
                        pstmt.setBigDecimal(13, (!Float.isNaN(c2sd) ? new BigDecimal(c2sd) : null));
                        pstmt.setBigDecimal(14, (!Float.isNaN(c1sat) ? new BigDecimal(c1sat) : null));
                        pstmt.setBigDecimal(15, (!Float.isNaN(c2sat) ? new BigDecimal(c2sat) : null));
                        pstmt.setBigDecimal(16, (!Float.isNaN(pct_ch1_over_bg_plus_BSD) ? new BigDecimal(pct_ch1_over_bg_plus_BSD) : null));
                        pstmt.setBigDecimal(17, (!Float.isNaN(pct_ch2_over_bg_plus_BSD) ? new BigDecimal(pct_ch2_over_bg_plus_BSD) : null));
                        pstmt.setBigDecimal(18, (!Float.isNaN(b1mean) ? new BigDecimal(b1mean) : null));
                        pstmt.setBigDecimal(19, (!Float.isNaN(b2mean) ? new BigDecimal(b2mean) : null));
                        pstmt.setBigDecimal(20, (!Float.isNaN(b1sd) ? new BigDecimal(b1sd) : null));
                        pstmt.setBigDecimal(21, (!Float.isNaN(b2sd) ? new BigDecimal(b2sd) : null));
						pstmt.setString(22, flag_orig);

						// A batch size of 0 or less inserts each row immediately with
						// executeUpdate.
						if (this.intensity_data_insert_batch_size > 0) {
							pstmt.addBatch();
							//batch
							if (dataline_count % this.intensity_data_insert_batch_size == 0) {
								pstmt.executeBatch();
								good_dataline_count += this.intensity_data_insert_batch_size;
								pstmt.clearBatch();
							}
						} else { // insert each line individually
							pstmt.executeUpdate();
							good_dataline_count++;
						}

					}
					// case spot_id not found
					else {
						String msg = "line # " + dataline_count + ": spot was not found - this line will be skipped";
						System.err.println(msg);
						bad_lines.add(msg);
					}

				} // handle exception cases
				catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					String msg = "On data line # " + dataline_count + ", column #" + (cix + 1) + ": "
							+ "Number was expected, got \"" + tok + "\" instead.";
					System.err.println(msg);
					bad_lines.add(msg);
				} catch (CoordsConversionException cce) {
					String msg = "On data line # " + dataline_count + ": failed to convert " + cce.getCoords();
					System.err.println(msg);
					bad_lines.add(msg);
				} catch (FlagConversionException cce) {
					String msg = "On data line # " + dataline_count + ": failed to convert flag value " + flag_orig;
					System.err.println(msg);
					bad_lines.add(msg);

				} catch (BatchUpdateException bue) {
					String msg = "Unexpected problem while batch inserting data lines #"
							+ (dataline_count - this.intensity_data_insert_batch_size + 1)
							+ " to #" + dataline_count;
					System.err.println(msg);
					bad_lines.add(msg);
				} catch (Exception e) {
					String msg
							= "Unexpected problem on data line # " + dataline_count + ", column #"
							+ (cix + 1) + ": " + e.getMessage() + ". \nProblem line's spot coordinates: "
							+ StringUtilities.stringFrom(Arrays.asList(coords), ";");
					System.err.println(msg);
					bad_lines.add(msg);
				}

			} // end while not null lines

			// if this was a batch update and there are remaining records
			// in the batch, perform the final batch
			if (this.intensity_data_insert_batch_size > 0
					&& dataline_count % this.intensity_data_insert_batch_size > 0) {
				try {
					pstmt.executeBatch();
					good_dataline_count += (dataline_count % this.intensity_data_insert_batch_size);
					pstmt.clearBatch();
				} catch (BatchUpdateException bue) {
					// With 450 lines and a batch of 200, this reports lines 401 to 450.
					String msg = "Unexpected problem while batch inserting data lines #"
							+ (dataline_count
							- (dataline_count % this.intensity_data_insert_batch_size) + 1)
							+ " to #" + dataline_count;
					System.err.println(msg);
					bad_lines.add(msg);
				}
			}

			// return a report on the results
			return new IntensityDataImportResults(array_raw_data_id,
					good_dataline_count,
					bad_lines,
					ignoreFlagConversionFailures,
					unconvertable_flags,
					unconvertable_flags_linecount);
		} catch (InterruptedIOException iioe) {
			// the progress monitor was canceled
			throw new UserCanceledException();
		} finally // don't catch; give the connection a chance to roll back, for error/completion
		{
			// Errors while closing are only printed, so they cannot replace the method's own
			// result or exception.
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Gets a big decimal value which can be of any length but is tolerant of
	 * commas, quotes, 'NaN', 'NO DATA' and 'N/A'.
	 *
	 * @param s string to convert
	 *
	 * @return big decimal value or <code>null</code> for 'NaN', 'NO DATA'
	 *         and 'N/A'
	 */
	protected BigDecimal parseNumberLeniently(String s) {
		// Commas are removed as thousands separators, so "1,234.5" reads as 1234.5 and "1,5" as
		// 15. Any other text that is not a number throws NumberFormatException, and the caller
		// records the line as bad.
		if (s.indexOf(",") != -1) {
			s = StringUtilities.replaceCharWithString(s, ',', null);
		}
		s = StringUtilities.stripQuotes(s.trim()).trim();

		return (s.equalsIgnoreCase("NaN")
				|| s.equalsIgnoreCase("NO DATA")
				|| s.equalsIgnoreCase("N/A"))
				? null : new BigDecimal(s);
	}

	/**
	 * Makes a SpotIdProducer from the Spots matching the array_type.
	 * Only if the coords_converter is null, the return SpotIdProducer will be
	 * based on probeid_to_spotid_map instead of the row/column array.
	 *
	 * @param array_type
	 * @param coords_converter may be null
	 * @param conn
	 *
	 * @return appropriate producer for spot ids
	 *
	 * @throws SQLException
	 */
	protected SpotIdProducer getSpotIdProducer(
			final String array_type,
			final ArrayTypeLocConverter coords_converter,
			final Connection conn
			) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Without a converter, the first coordinate is the manufacturer's id: gen_id_mfr for
			// Affymetrix array types and pos_descr_mfr for all others.
			if (coords_converter == null) {
				String look_up_col;
				if (isAffyArrayType(array_type)) {
					look_up_col = "gen_id_mfr";
				} else {
					look_up_col = "pos_descr_mfr";
				}
				/* maps the manufacturer's probe id to the spot id;
				 * only used if there's no coordinates converter */
				final Map<String, Long> probeid_to_spotid_map =
						new HashMap<String, Long>(20011);
				PreparedStatement spot_pstmt = conn.prepareStatement("SELECT "
						+ look_up_col + ", spotid FROM Spot "
						+ "WHERE arraytypename = ?");
				stmt = spot_pstmt;
				// The Spot query returns one row per spot on the array, so rows are fetched 500 at
				// a time to cut round trips.
				spot_pstmt.setFetchSize(500);
				spot_pstmt.setString(1, array_type);
				rs = spot_pstmt.executeQuery();
				// Rows with a null id are skipped. When two spots share an id, the row read later
				// wins.
				while (rs.next()) {
					String gene_id_mfr = rs.getString(1);
					long spot_id = rs.getLong(2);
					if (gene_id_mfr != null) {
						probeid_to_spotid_map.put(gene_id_mfr, new Long(spot_id));
					}
				}
				return
						new SpotIdProducer() {

					public long getSpotId(String[] coords) {
						// Only coords[0] is used. Other coordinate columns have no effect in this
						// mode.
						Long spotid = probeid_to_spotid_map.get(coords[0]);
						return (spotid != null) ? spotid.longValue() : -1;
					}
				};
			}
			else { // row/column based lookup
				/* The array type gives the number of rows and columns, which
				 * sizes the array of spot ids filled from the Spot table. */
				PreparedStatement type_pstmt = conn.prepareStatement(
						"SELECT numberrows, numbercolumns "
						+ "FROM ArrayType "
						+ "WHERE arraytypename = ?");
				stmt = type_pstmt;
				type_pstmt.setString(1, array_type);
				rs = type_pstmt.executeQuery();
				// An array type missing from ArrayType raises IllegalArgumentException, which is
				// not a SQLException and passes straight through to callers.
				if (!rs.next()) {
					throw new IllegalArgumentException(
							"Array type " + array_type + " not found.");
				} else {
					int num_rows = rs.getInt(1);
					int num_cols = rs.getInt(2);
					// One slot per position, sized from the row and column counts in ArrayType.
					final long[] spot_ids = new long[num_rows * num_cols];
					Arrays.fill(spot_ids, -1L);
					rs.close();
					// Closed here because rs and stmt are reassigned to the Spot query below, and
					// the finally block closes only the last ones.
					stmt.close();
					PreparedStatement spot_pstmt = conn.prepareStatement(
							"SELECT pos_row, pos_col, spotid FROM Spot "
							+ "WHERE arraytypename = ?");
					stmt = spot_pstmt;
					spot_pstmt.setFetchSize(500);
					spot_pstmt.setString(1, array_type);
					rs = spot_pstmt.executeQuery();
					// fill up the array with every spot
					while (rs.next()) {
						int r = rs.getInt(1);
						int c = rs.getInt(2);
						// Rows and columns are 1-based. A 0 would address the wrong slot, so the
						// whole lookup is refused.
						if (r == 0 || c == 0) {
							throw new IllegalArgumentException(
									"Spot has 0 row or column, array spot information is invalid");
						}
						long spot_id = rs.getLong(3);
						long idx = (r - 1) * num_cols + (c - 1);
						System.out.println("r=" + r + ", c=" + c
								+ ", (r - 1) * num_cols + (c - 1)=" + idx
								+ ", spot_id=" + spot_id);
						// Spot rows and columns are 1-based and stored row by row, so a spot goes
						// to slot (r - 1) * num_cols + (c - 1). With 10 columns per row, r = 2 and
						// c = 3 land in slot 12. Any slot that no Spot row fills keeps -1, and the
						// producer reports -1 as "spot not found".
						spot_ids[(r - 1) * num_cols + (c - 1)] = spot_id;
					}

					// the array is filled, make the producer
					return new SpotIdProducer() {
						// Every getSpotId call on this producer reuses this one buffer, so calls
						// on the same producer must not overlap.
						int[] row_col = new int[2];

						public long getSpotId(String[] coords) throws CoordsConversionException {
							coords_converter.getRowCol(coords, row_col);

							int r = row_col[0];
							int c = row_col[1];
							// Reads the same row-major layout that filled spot_ids. The converter
							// writes a 1-based row and column into row_col, so row 1, column 1
							// reads slot 0 and row 2, column 1 reads slot num_cols.
							return spot_ids[(r - 1) * num_cols + (c - 1)];
						}
					};
				}
			} // else row/col
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Gets a flag converter for the given array type.
	 *
	 * @param array_type array type of array for this meaningful flag value
	 * @param scanner scanner type which wrote the original flag
	 *
	 * @return flag converter suitable for the given setting
	 */
	protected FlagConverter getFlagConverter(String array_type, ScannerType scanner) {
		// Checks run in order and the first match wins. A .gpr file gets the GenePix converter
		// whatever the array type.
		if (scanner == ScannerType.GENEPIX) {
			return new IntParsingFlagConverter();
		}
	else if (isAffyArrayType(array_type)) {
			return new PMAUPValFlagConverter();
		} else if (array_type.startsWith("TaqMan_")) {
			return new PMAUPValFlagConverter();
		} else if (array_type.startsWith("MWG")) {
			return new MWGFlagConverter();
		} else if (isNCTRArrayType(array_type)) {
			return new IntParsingFlagConverter();
		} else if (isIlluminaArrayType(array_type)) {
			return new IlluminaFlagConverter();
		} else if (isGEHCArrayType(array_type)) {
			return new EitherFlagConverter(
					new GEHCFlagConverter(),
					new PMAUPValFlagConverter());
		} else if (isAgilentArrayType(array_type)) {
			return new AgilentFlagConverter();
		} else if (array_type.startsWith("ABI_")) {
			return new ABISNToFlagConverter();
		} else if (array_type.startsWith("EPP_")) {
			return new EppendorfFlagConverter();
        } else if (array_type.toUpperCase().contains("MICROBIAL")) {
            return new PMAUPValFlagConverter();
        } else {
			// if we've got all-zero flags, treat them as flag = 0, not unknown
			return new EitherFlagConverter(new PMAUPValFlagConverter(), new AllZeroFlagConverter());
		}

	}

	/**
	 * Looks at the file's column selections and decides what scanner created
	 * the file.
	 *
	 * @param file_col_sels
	 *
	 * @return an identifier for the apparent scanner software
	 */
	protected ScannerType
			getScannerType(FileColumnSelections file_col_sels) {
		// The scanner is recognized by file extension alone.
		if (file_col_sels.textDataFile.getName()
				.toLowerCase().endsWith(".gpr")) {
			return ScannerType.GENEPIX;
		} else {
			return ScannerType.UNKNOWN;
		}
	}

	/**
	 * Creates a text file of probe-set based intensities suitable for later
	 * reading from an Affymetrix cell file, using algorithm 0.
	 *
	 * @param cel_file
	 * @param norm_tgt_val
	 * @param userFlagParameters
     *
	 * @return column selections for the probeset data file
     * @throws CallRServerException
	 */
	public FileColumnSelections convertAffyCellFileToProbeFile(
			File cel_file, Integer norm_tgt_val, String userFlagParameters) throws CallRServerException {
		// Uses algorithm code 0.
		return convertAffyCellFileToProbeFile(
				cel_file, 0, norm_tgt_val, userFlagParameters);
	}

	/**
	 * Creates a text file of probe-set based intensities suitable for later
	 * reading from an Affymetrix cell file, given the desired algorithm to use.
	 *
	 * @param cel_file
	 * @param algorithm algorithm code passed to the converter
	 * @param norm_tgt_val what the expression set getting saved will get
	 * normalized to; may be <code>null</code>
	 * @param userFlagParameters
     * @return column selections for the probeset data file
	 * @throws CallRServerException
	 */
	public FileColumnSelections convertAffyCellFileToProbeFile(
			File cel_file, int algorithm, Integer norm_tgt_val, String userFlagParameters)
            throws CallRServerException {
			
        // make sure we've got a bioc server to use
        String bioc_url = ArrayTrackDesk.getSharedInstance().getBioCLocation();
        // Checked before converting. The CallRServerException thrown here makes importFromUser
        // offer a BioC install.
        if (bioc_url == null) {
            throw new CallRServerException("No BioC installation found.");
        }
        
		File probeset_file = (norm_tgt_val != null)
			? CelToTxt.convertCelFileToProbeFile(bioc_url, cel_file, algorithm, 
                norm_tgt_val.intValue(), userFlagParameters) :
			CelToTxt.convertCelFileToProbeFile(bioc_url, cel_file, algorithm, userFlagParameters);

		// The converter's output has a fixed layout: one header line, tab-separated, with the
		// probe set id in column 0, channel 1 in column 2, the flag in column 3 and the p-value in
		// column 4, all 0-based. Column 1 is not read.
		FileColumnSelections col_sels = new FileColumnSelections();
		col_sels.textDataFile = probeset_file;
		col_sels.firstDataLineNumber = 2;
		col_sels.fieldDelimiters = "\t";
		col_sels.coords1Cix = 0;
		col_sels.channel1Cix = 2;
		col_sels.flagCix = 3;
		col_sels.pvalueCix = 4;    
		return col_sels;
	}

	/**
	 * Gets setting for whether an array type is an Affymetrix type. Returns
	 * false if there is any problem determining it.
	 *
	 * @param array_type array type name if it's loaded in the database
	 *
	 * @return <code>true</code> iff array type is known to be Affymetrix
	 */
	public static boolean isAffyArrayType(String array_type) {
		boolean isAffy = false;
		// A name starting with "AFFY", in any case, is enough. Other names are looked up by vendor
		// on the desk's shared connection, outside any import transaction.
		if (array_type.toUpperCase().startsWith("AFFY")) {
			isAffy = true;
		} // for other names, see if their vendor is Affy
		else {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(
						"select vendorname "
						+ "from ARRAYTYPE where arraytypename = ?");
				stmt.setString(1, array_type);
				rs = stmt.executeQuery();
				if (rs != null && rs.next()) {
					String vendor = rs.getString(1);
					if (vendor.toUpperCase().equals("AFFYMETRIX")) {
						isAffy = true;
					}
				}
			} catch (SQLException ex) { // isAffy has been initialized to false.
				// A database error shows a message and the type counts as non-Affymetrix.
				JOptionPane.showMessageDialog(null, ex.getMessage());
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException ex) {} // ignored
			}
		}
		return isAffy;
	}

	/**
	 * Gets setting for whether an array type is from Illumina company.
	 *
	 * @param array_type array type name if it's loaded in the database
	 *
	 * @return <code>true</code> iff array type is known to be from Illumina
	 */
	protected boolean isIlluminaArrayType(String array_type) {
		return array_type.toUpperCase().startsWith("ILLUMINA");
	}

	/**
	 * Gets setting for whether an array type is from GEHC company.
	 *
	 * @param array_type array type name if it's loaded in the database
	 *
	 * @return <code>true</code> iff array type is known to be from GEHC
	 */
	protected boolean isGEHCArrayType(String array_type) {
		return array_type.toUpperCase().startsWith("GEHC");
	}

	// true if the array type name contains "nctr" (case insensitively)
	protected boolean isNCTRArrayType(String array_type) {
		if (array_type.toLowerCase().indexOf("nctr") != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets inference for whether an array type is from the Agilent company.
	 * This inference is based on the name (case insensitively) starting with
	 * "Agilent" vs. not.
	 *
	 * @param array_type array type name
	 *
	 * @return <code>true</code> iff array type seems to be Agilent
	 */
	protected boolean isAgilentArrayType(String array_type) {
		return array_type.toUpperCase().startsWith("AGILENT");
	}

	/**
	 * Gets user selections of columns for the given file.
	 *
	 * @param top_msg instructions string for user; ignored when
	 *        <code>null</code>
	 * @param text_data_file
	 * @param labels for the columns readings, such as names of channels or RNA
	 *        samples
	 * @param coord_labels for the columns holding coordinates, such as x/y or
	 *        row (block/col) and column
	 * @param array_type name of the array type for the current data
	 * @param suppress_further_prompting_holder if the user selects further
	 *        prompting should be suppressed, this holder get's the value
	 *        <code>true</code>
	 * @param owning_window owner of the dialog
	 *
	 * @return user selections or <code>null</code> if they cancelled
	 * @throws FileNotFoundException
     * @throws IOException
	 * @throws SQLException if it tries to check previous choices
	 */
	public static FileColumnSelections getColumnChoicesFromUser(
			String top_msg,
			File text_data_file,
			String[] labels,
			String[] coord_labels,
			String array_type,
			Holder<Boolean> suppress_further_prompting_holder,
			Window owning_window
			) throws FileNotFoundException, IOException, SQLException {
		FileColumnsChooserDialog cols_chooser_dlg = new FileColumnsChooserDialog(
				owning_window,
				"Choose Columns",
				text_data_file,
				false);

		if (top_msg != null) {
			cols_chooser_dlg.getNorthCustomPanel().add(new JLabel(top_msg));
		}
		JCheckBox suppress_further_prompting_check = null;
		if (suppress_further_prompting_holder != null) {
			// add the check to the South Panel
			JPanel pnl = cols_chooser_dlg.getSouthCustomPanel();
			pnl.setLayout(new FlowLayout());
			suppress_further_prompting_check
					= new JCheckBox("Use the selected column assignments "
					+ "(by column positions, not names) for all further "
					+ "unrecognized formats");
			suppress_further_prompting_check.setSelected(
					suppress_further_prompting_holder.get());
			pnl.add(suppress_further_prompting_check);
		}

		boolean match_channels_by_labels = shouldMatchChannelsByLabels(
				text_data_file.getName(), array_type);

		// get default choices based on what was use in the past as saved in the database
		FileColumnSelections default_col_choices = null;
		FileColumnSelections prev_col_choices = (cols_chooser_dlg.getColumnHeadersLine() == null)
				? null
				: Utils.getPreviousColumnChoices(cols_chooser_dlg.getColumnHeadersLine(), labels,
				match_channels_by_labels, 
				ArrayTrackDesk.getSharedInstance().getUserNameUpper(), 
				false,
				ArrayTrackDesk.getSharedInstance().getConnection());
		
		// Choices saved for the same header line come first. For a .gpr file without saved
		// choices, columns are guessed from the GPR column names, and a failure there just leaves
		// no defaults.
		if (prev_col_choices == null
				&& text_data_file.getName().toLowerCase().endsWith(".gpr")) {
			try {
				default_col_choices = Utils.getGprFileColumnSelectionsByColumnNames(
						cols_chooser_dlg.getColumnHeadersLine(), labels);
			} catch (Throwable t) {
				System.err.println(t);
			}
		}
		else {
			default_col_choices = prev_col_choices;
		}

		// create a panel and place log settings in it
		JPanel log_base_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		log_base_pnl.add(new JLabel("Log base:"));
		// The entry texts must match the string tests below, which turn the selection into
		// channel1LogBase.
		JComboBox ch1_log_base_combo = new JComboBox(new String[]{
					"not logged", "2", "10", "e"});
		log_base_pnl.add(ch1_log_base_combo);

		/* add 'user-identify' panes to the dialog for the locations and
		 * the data columns, with defaults where known. */

		String COORDS1_COL_DESCR = "Spot Location 1",
				COORDS2_COL_DESCR = "Spot Location 2",
				COORDS3_COL_DESCR = "Spot Location 3",
				COORDS4_COL_DESCR = "Spot Location 4",
				COORDS5_COL_DESCR = "Spot Location 5",
				COORDS6_COL_DESCR = "Spot Location 6",
				CH1_COL_DESCR = (labels != null && labels[0] != null) ? labels[0] : "Channel 1",
				
				BG1_COL_DESCR = ((labels != null && labels[0] != null) 
					? ("Background " + labels[0]) : "Background 1"),
                
				CH2_COL_DESCR = (labels != null && labels[1] != null) ? labels[1] : "Channel 2",
                
				BG2_COL_DESCR = ((labels != null && labels[1] != null) ? 
					("Background "+ labels[1]) : "Background 2"),
                
				FLAG_COL_DESCR = "Flag", NOTES_COL_DESCR = "Notes",
				PVALUE_COL_DESCR = "P Value";

		if (coord_labels != null && coord_labels.length > 0) {
			cols_chooser_dlg.addColumnForUserToIdentify(
				COORDS1_COL_DESCR, true,
				(default_col_choices == null) ? -1 : default_col_choices.coords1Cix, null);
			cols_chooser_dlg.setDisplayLabelForColumn(COORDS1_COL_DESCR, coord_labels[0]);

			if (coord_labels.length > 1) {
				cols_chooser_dlg.addColumnForUserToIdentify(
					COORDS2_COL_DESCR, false,
					(default_col_choices == null) ? -1 : default_col_choices.coords2Cix, null);
				cols_chooser_dlg.setDisplayLabelForColumn(COORDS2_COL_DESCR, coord_labels[1]);
			}
			if (coord_labels.length > 2) {
				cols_chooser_dlg.addColumnForUserToIdentify(
					COORDS3_COL_DESCR, false,
					(default_col_choices == null) ? -1 : default_col_choices.coords3Cix, null);
				cols_chooser_dlg.setDisplayLabelForColumn(COORDS3_COL_DESCR, coord_labels[2]);
			}
			if (coord_labels.length > 3) {
				cols_chooser_dlg.addColumnForUserToIdentify(
					COORDS4_COL_DESCR, false,
					(default_col_choices == null) ? -1 : default_col_choices.coords4Cix, null);
				cols_chooser_dlg.setDisplayLabelForColumn(COORDS4_COL_DESCR, coord_labels[3]);
			}
			if (coord_labels.length > 4) {
				cols_chooser_dlg.addColumnForUserToIdentify(
					COORDS5_COL_DESCR, false,
					(default_col_choices == null) ? -1 : default_col_choices.coords5Cix, null);
				cols_chooser_dlg.setDisplayLabelForColumn(COORDS5_COL_DESCR, coord_labels[4]);
			}
			if (coord_labels.length > 5) {
				cols_chooser_dlg.addColumnForUserToIdentify(
					COORDS6_COL_DESCR, false,
					(default_col_choices == null) ? -1 : default_col_choices.coords6Cix, null);
				cols_chooser_dlg.setDisplayLabelForColumn(COORDS6_COL_DESCR, coord_labels[5]);
			}
		}

		cols_chooser_dlg.addColumnForUserToIdentify(
				CH1_COL_DESCR, true, false, null,
				IntVector.singleton(
				(default_col_choices == null) ? -1 : default_col_choices.channel1Cix),
				log_base_pnl);
		cols_chooser_dlg.addColumnForUserToIdentify(
				BG1_COL_DESCR, false,
				(default_col_choices == null) ? -1 : default_col_choices.background1Cix, null);
		cols_chooser_dlg.addColumnForUserToIdentify(
				CH2_COL_DESCR, false,
				(default_col_choices == null) ? -1 : default_col_choices.channel2Cix, null);
		cols_chooser_dlg.addColumnForUserToIdentify(
				BG2_COL_DESCR, false,
				(default_col_choices == null) ? -1 : default_col_choices.background2Cix, null);
		cols_chooser_dlg.addColumnForUserToIdentify(
				NOTES_COL_DESCR, false,
				(default_col_choices == null) ? -1 : default_col_choices.notesCix, null);
		cols_chooser_dlg.addColumnForUserToIdentify(
				FLAG_COL_DESCR, false,
				(default_col_choices == null) ? -1 : default_col_choices.flagCix, null);
		cols_chooser_dlg.addColumnForUserToIdentify(
				PVALUE_COL_DESCR, false,
				(default_col_choices == null) ? -1 : default_col_choices.pvalueCix, null);

		cols_chooser_dlg.setVisible(true);
		if (cols_chooser_dlg.wasAccepted()) {
			// build up a FileColumnSelections object which the caller can
			// use after the dialog has been closed by setting the desired info ...
			FileColumnSelections choices = new FileColumnSelections();
			choices.textDataFile = text_data_file;

			choices.firstDataLineNumber
					= cols_chooser_dlg.getFirstDataLineNumber();

			// The descriptor strings are the keys the dialog uses for its columns. Each must be
			// the same string used when that column was added above.
			choices.coords1Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					COORDS1_COL_DESCR);
			choices.coords2Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					COORDS2_COL_DESCR);
			choices.coords3Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					COORDS3_COL_DESCR);
			choices.coords4Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					COORDS4_COL_DESCR);
			choices.coords5Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					COORDS5_COL_DESCR);
			choices.coords6Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					COORDS6_COL_DESCR);

			choices.channel1Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					CH1_COL_DESCR);
			// When labels is given, it must hold at least two entries.
			choices.channel1Label
					= (labels != null && labels[0] != null) ? labels[0] : null;

			choices.background1Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					BG1_COL_DESCR);
			choices.channel2Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					CH2_COL_DESCR);
			choices.channel2Label
					= (labels != null && labels[1] != null) ? labels[1] : null;

			choices.background2Cix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					BG2_COL_DESCR);
			choices.notesCix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					NOTES_COL_DESCR);
			choices.flagCix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					FLAG_COL_DESCR);
			choices.pvalueCix
					= cols_chooser_dlg.getAssignedIndexForColumn(
					PVALUE_COL_DESCR);

			if (ch1_log_base_combo.getSelectedItem() != null) {
				String log_base_str = (String) ch1_log_base_combo.getSelectedItem();
				if (log_base_str.equals("not logged")) {
					choices.channel1LogBase = null;
				} else if (log_base_str.equals("2")) {
					choices.channel1LogBase = new Double(2);
				} else if (log_base_str.equals("10")) {
					choices.channel1LogBase = new Double(10);
				} else if (log_base_str.equals("e")) {
					choices.channel1LogBase = new Double(Math.E);
				}
			} else {
				choices.channel1LogBase = null;
			}

			choices.fieldDelimiters =
					cols_chooser_dlg.getFieldDelimiterString();

			choices.columnHeadersLine =
					cols_chooser_dlg.getColumnHeadersLine();

			/* if this is a GPR file, pick up the pixel statistics columns based on
			 * the GPR column names; any fields already selected take precedence */
			if (text_data_file.getName().toLowerCase().endsWith(".gpr")) {
				// Pixel statistics are not offered in the dialog. For .gpr files they are taken
				// from the column names, and only fields still at -1 are filled.
				FileColumnSelections pixel_stats_autoselections =
						Utils.getGprFileColumnSelectionsByColumnNames(
						cols_chooser_dlg.getColumnHeadersLine(), labels);
				if (choices.pixelCountCix == -1) {
					choices.pixelCountCix = pixel_stats_autoselections.pixelCountCix;
				}
				if (choices.channel1PixelMeanCix == -1) {
					choices.channel1PixelMeanCix = pixel_stats_autoselections.channel1PixelMeanCix;
				}
				if (choices.channel2PixelMeanCix == -1) {
					choices.channel2PixelMeanCix = pixel_stats_autoselections.channel2PixelMeanCix;
				}
				if (choices.channel1PixelSDCix == -1) {
					choices.channel1PixelSDCix = pixel_stats_autoselections.channel1PixelSDCix;
				}
				if (choices.channel2PixelSDCix == -1) {
					choices.channel2PixelSDCix = pixel_stats_autoselections.channel2PixelSDCix;
				}
				if (choices.saturatedChannel1PixelsCix == -1) {
					choices.saturatedChannel1PixelsCix = pixel_stats_autoselections.saturatedChannel1PixelsCix;
				}
				if (choices.saturatedChannel2PixelsCix == -1) {
					choices.saturatedChannel2PixelsCix = pixel_stats_autoselections.saturatedChannel2PixelsCix;
				}
				if (choices.percentChannel1PixelsOverBackgroundPlusBSDCix == -1) {
					choices.percentChannel1PixelsOverBackgroundPlusBSDCix = pixel_stats_autoselections.percentChannel1PixelsOverBackgroundPlusBSDCix;
				}
				if (choices.percentChannel2PixelsOverBackgroundPlusBSDCix == -1) {
					choices.percentChannel2PixelsOverBackgroundPlusBSDCix = pixel_stats_autoselections.percentChannel2PixelsOverBackgroundPlusBSDCix;
				}
				if (choices.background1PixelMeanCix == -1) {
					choices.background1PixelMeanCix = pixel_stats_autoselections.background1PixelMeanCix;
				}
				if (choices.background2PixelMeanCix == -1) {
					choices.background2PixelMeanCix = pixel_stats_autoselections.background2PixelMeanCix;
				}
				if (choices.background1PixelSDCix == -1) {
					choices.background1PixelSDCix = pixel_stats_autoselections.background1PixelSDCix;
				}
				if (choices.background2PixelSDCix == -1) {
					choices.background2PixelSDCix = pixel_stats_autoselections.background2PixelSDCix;
				}
			}

			if (suppress_further_prompting_holder != null) {
				if (suppress_further_prompting_check != null) {
					// The holder is updated only when the dialog is accepted.
					suppress_further_prompting_holder.set(
							suppress_further_prompting_check.isSelected());
				}
			}

			return choices;
		} else { // canceled
			return null;
		}
	}

	protected static boolean shouldMatchChannelsByLabels(
			String filename, String array_type) {
		// Matches ".gpr" anywhere in the file name, not only as the extension.
		if (filename.toLowerCase().indexOf(".gpr") != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the first image record in the table which matches the given image
	 * file by its CRC-32 check sum.
	 *
	 * @param img_file data file to use when matching
	 * @param imge_col name of image column, example: "image1"
	 * @param where_value added to generated select from Image -- it should
	 * specify a selection condition for a Where clause, example: "hybid=12001"
	 * @param conn managed data connection
	 *
	 * @return id of the matching image, otherwise -1
	 *
	 * @throws SQLException if the query fails execution
	 * @throws IOException if the check sum calculation fails
	 */
	public static long getDatabaseIdForImage(
			File img_file, String imge_col, String where_value, Connection conn)
			throws SQLException, IOException {

		// get the crc checksum of the file
		InputStream fis = new FileInputStream(img_file);
		long img_file_checksum = FileUtilities.getCRCCheckSum(fis);
		fis.close();

		// ask if any image in the database has the same checksum
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(
					"SELECT imageid, " + imge_col
					+ " FROM Image WHERE " + where_value);
			while (rs.next()) {
				Blob blob = rs.getBlob(2);
				// Rows whose image column is NULL or empty are skipped.
				if (blob == null || blob.length() <= 0) {
					continue;
				}

				ZipInputStream blob_zis = new ZipInputStream(
						blob.getBinaryStream());
				// The image blob is read as a zip archive, and only its first entry is
				// checksummed. The comparison is therefore against the unzipped content, matching
				// the checksum taken from the plain file.
				blob_zis.getNextEntry();
				if (FileUtilities.getCRCCheckSum(blob_zis)
						== img_file_checksum) {
					// Returns the first row whose checksum matches. Equal checksums are taken to
					// mean the same image, and the bytes are not compared.
					return rs.getLong(1);
				}
				blob_zis.close();
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return -1;
	}

	/**
	 * Add a listener to be notified following successful completion of an
	 * import. Upon processing the notification, the source can be assumed to be
	 * this IntensityDataImporter instance. Note that the notification is
	 * guaranteed to occur on the Swing event dispatch thread.
	 *
	 * @param al listener for completion events
	 */
	public void addCompletionActionListener(ActionListener al) {
		// Nulls are refused here, so fireCompletionNotification needs no null checks.
		if (al == null) {
			throw new IllegalArgumentException(
					"IntensityDataImporter:"
					+ "Completion ActionListener passed null");
		} else {
			completionNotificationList.add(al);
		}
	}

	/**
	 * Removes the listener from the registered listeners.
	 *
	 * @param al listener that should no longer receive notifications
	 */
	public void removeCompletionActionListener(ActionListener al) {
		completionNotificationList.remove(al);
	}

	/**
	 * Creates a completion notification event and fires it to registered
	 * listeners, on the Swing event dispatch thread.
	 */
	protected void notifyCompletionListenersOnDispatchThread() {
		// Off the event thread the listeners run later through invokeLater, possibly after
		// insertDataOrComplain has returned.
		if (SwingUtilities.isEventDispatchThread()) {
			fireCompletionNotification();
		} else { 
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					fireCompletionNotification();                
				}
			});
		}
	}

	protected void fireCompletionNotification() {
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
			"done");
		// Listeners receive this importer as the event source and "done" as the command.
		for (ActionListener al : completionNotificationList) {
			al.actionPerformed(ae);
		}
	}

    /**
     * Returns a string array of positionformat, rowblocks, colblocks,
     * rowsperblock, colsperblock and convertername for the array type.
     * @param array_name
     * @return the array type's location info
     * @throws SQLException
     */
	public static String[] loadArrayTypeInfo(String array_name)
		throws SQLException {
		String[] loc_info = new String[6];
		PreparedStatement stmt
			= ArrayTrackDesk.getSharedInstance().getConnection()
			.prepareStatement(
						"select "
						+ "positionformat, "
						+ "rowblocks, "
						+ "colblocks, "
						+ "rowsperblock, "
						+ "colsperblock, "
						+ "convertername "
						+ "from arraytype where arraytypename = ?");
		ResultSet rs = null;
		try {
			stmt.setString(1, array_name);
			rs
				= stmt.executeQuery();
			if (rs.next()) {
				loc_info[0] = rs.getString(1);
				loc_info[1] = rs.getString(2);
				loc_info[2] = rs.getString(3);
				loc_info[3] = rs.getString(4);
				loc_info[4] = rs.getString(5);
				loc_info[5] = rs.getString(6);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return loc_info;
	}

	/**
	 * Returns the labels of the channels assigned to the hybrid.
	 *
	 * @param hyb_id hybrid identifier to look up its labels
	 *
	 * @return string array with the channels' labels or <code>null</code> if
	 *         the hyb_id is not in the database
	 */
	public static String[] getIntensityLabels(long hyb_id)
		throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt
				= ArrayTrackDesk
				.getSharedInstance()
				.getConnection()
				.createStatement();
			rs
				= stmt
				.executeQuery("SELECT labelname1, labelname2 "
						+ "FROM Hybridization WHERE hybid = "
						+ hyb_id);
			if (!rs.next()) {
				return null;
			} else {
				// Always two entries, either of which may be null.
				return new String[]{rs.getString(1),
							rs.getString(2)};
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Returns the labels of the coordinates Data set for the array type.
	 *
	 * @param array_type array type name to search the count and labels of
	 *        coordinates data
	 *
	 * @return String array of coordinate Data positions
	 */
	public static String[] getCoordsLabels(String array_type)
				throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String[] loc_type = null;
		String pf = "";
		try {
			stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(
					"select positionformat from arraytype where arraytypename = ?");
			stmt.setString(1, array_type);
			rs = stmt.executeQuery();
			if (rs.next()) {
				pf = rs.getString(1);
			}
			if (pf.length() > 0) {
				// Each "-"-separated part of the position format becomes one label, so
				// "Block-Row-Column" gives three. Returns null when there is no ArrayType row or
				// the format is empty.
				loc_type = pf.split("-");
			}
			return loc_type;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Returns the array type name for the array in the given hybrid or
	 * <code>null</code> if none can be found in the database.
	 *
	 * @param hyb_id hybrid identifier for look up array type name
	 *
	 * @return array type name
	 */
	public static String getArrayTypeForHyb(long hyb_id) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			rs
				= stmt.executeQuery("Select arraytypename From Hybridization "
						+ "WHERE hybid = "
						+ hyb_id);
			if (!rs.next()) {
				return null;
			} else {
				return rs.getString(1);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Returns the array type name for the array in the given hybrid or
	 * <code>null</code> if none can be found in the database. If there are
	 * problems, an error message is displayed for the user.
	 *
	 * @param hyb_id hybrid identifier to look up its array type name
	 *
	 * @return array type name
	 */
	protected String getArrayTypeForHybOrComplain(long hyb_id) {
		String err_msg = null;
		String err_title = null;
		try {
			String array_type = getArrayTypeForHyb(hyb_id);
			if (array_type != null) {
				return array_type;
			}
			err_msg = "The array type could not be found in the database.\n"
					+ "Has the array type already been registered in the database?";
			err_title = "Array Type Not In Database";
		} catch (SQLException se) {
			System.err.println(
					"Trying to get array type for the hybridization: "
					+ se.getMessage());
			err_msg = "There was an error accessing the database: " + se.getMessage();
			err_title = "Database Access Error";
		}
		JOptionPane.showMessageDialog(owningWindow, err_msg, err_title, JOptionPane.ERROR_MESSAGE);
		return null;
	}

    /**
     * Prompts for the columns of intensity data in given file. Since this method
     * makes GUI components (which must be made on the AWT thread), it posts
     * a request only if not already on that thread.
     *
     * @param top_msg text toward the top of the prompt; ignored if
     *        <code>null</code>
     * @param text_data_file file to be read for column selections
     * @param labels for the columns readings, such as names of channels or RNA
     *        samples
     * @param coord_labels for the columns holding coordinates, such as x/y or
     *        row (block/col) and column
     * @param array_type array type
     * @param suppress_further_prompting if the user selects further
     *        prompting should be suppressed, this holder get's the value
     *        <code>true</code>
     * @param owning_win the parent window that will own top-level GUI components
     *
     * @return the file format choices as entered by the user or
     *         <code>null</code> if the user pressed cancel
     *
     * @throws SQLException
     * @throws IOException
     * @throws InterruptedException if any potential GUI post request was
     * disturbed before completion
     * @throws InvocationTargetException if there was problems while posting GUI
     * updating
     */
    protected FileColumnSelections promptForFileColumnChoices(String top_msg,
            File text_data_file,
            String[] labels,
            String[] coord_labels,
            String array_type,
            Holder<Boolean> suppress_further_prompting,
            Window owning_win)
            throws FileNotFoundException,
            IOException,
            SQLException,
            InterruptedException,
            InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            return getColumnChoicesFromUser(
                    top_msg,
                    text_data_file,
                    labels,
                    coord_labels,
                    array_type,
                    suppress_further_prompting,
                    owning_win);
        } else {
            final Holder<FileColumnSelections> file_col_choices_holder = new Holder<FileColumnSelections>();
            final Holder<Exception> exception_holder = new Holder<Exception>();
            // invokeAndWait blocks this worker until the dialog closes. Checked exceptions cannot
            // leave a Runnable, so they are carried back in a holder.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        file_col_choices_holder.set(
                                IntensityDataImporter.getColumnChoicesFromUser(
                                        top_msg,
                                        text_data_file,
                                        labels, coord_labels,
                                        array_type,
                                        suppress_further_prompting,
                                        owning_win));
                    } catch (Exception e) {
                        exception_holder.set(e);
                    }
                }
            });
            // Only IOException and SQLException are thrown again here. Any other exception leaves
            // the result holder empty, so the caller gets null, just as for a cancel.
            Exception e = exception_holder.get();
            if (e != null) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                if (e instanceof FileNotFoundException) {
                    throw (FileNotFoundException) e;
                }
            }
            return file_col_choices_holder.get();
        }
    }

	/**
	 * Asks the user whether <code>insertData</code> should commit its results,
	 * based on the successes (detailed in <code>imp_res</code>) of an import
	 * process that has already completed. If called from the swing event
	 * dispatch thread, displays the dialog directly; otherwise invokes the
	 * dialog on the dispatch thread.
	 *
	 * @param imp_res results information to be reported
	 *
	 * @return <code>true</code> iff the data should be committed
	 */
	protected boolean postPromptUserShouldCommit(
			final IntensityDataImportResults imp_res) {
		if (SwingUtilities.isEventDispatchThread()) {
			return promptUserShouldCommit(imp_res);
		} else {
			final boolean[] commit = new boolean[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						commit[0] = promptUserShouldCommit(imp_res);
					}
				});
			} catch (InvocationTargetException ite) { 
				System.err.println("huh? Not on e.d. thread but got InvocationTargetException !?" + ite);
			} catch (InterruptedException ie) { 
				System.err.println("huh? Got interrupted while doing invokeAndWait() when asking user whether to commit!? " + ie);
			}

			// If invokeAndWait fails, commit[0] keeps its default of false and the import is
			// rolled back.
			return commit[0];
		}
	}

	/**
	 * Shows a modal dialog which details the success or errors of an import
	 * process and asks the user if the changes should be committed
	 * permanently. This method should only be called on the swing event
	 * dispatch thread.
	 *
	 * @param imp_results report on the data importing that has been completed
	 *
	 * @return <code>true</code> iff the user has requested permanent committing
	 * of the given commit results
	 */
	protected boolean promptUserShouldCommit(
			final IntensityDataImportResults imp_results) {
		List<String> bad_lines = imp_results.getBadLines();
		int goodline_count = imp_results.getGoodLineCount();
		JPanel error_details_panel = new JPanel(new BorderLayout());
		JList bad_lines_jlist = new JList(bad_lines.toArray());
		JScrollPane badlines_scroller = new JScrollPane(bad_lines_jlist);

		badlines_scroller.setBorder(BorderFactory.createTitledBorder("Line Errors"));
		badlines_scroller.setPreferredSize(new Dimension(400, 200));
		error_details_panel.add(badlines_scroller, BorderLayout.CENTER);

		if (imp_results.getUnconvertableFlags() != null
				&& imp_results.getUnconvertableFlags().size() > 0) {
			List<String> bad_flags_shortlist = new ArrayList<String>();
			int i = 0;
			for (String f : imp_results.getUnconvertableFlags()) {
				// Shows at most the first five unrecognized flags, then the total: with 8 distinct
				// flags the list ends with " ... (8 total)".
				if (i++ < 5) {
					bad_flags_shortlist.add(f);
				} else {
					bad_flags_shortlist.add(" ... ("
						+ imp_results.getUnconvertableFlags().size()
						+ " total)");
					break;
				}
			}
			JPanel flag_errors_pnl = new JPanel(new FlowLayout());
			flag_errors_pnl.setBorder(BorderFactory.createTitledBorder("Unrecognized Flag Values"));
			flag_errors_pnl.add(new JLabel(
					StringUtilities.stringFrom(bad_flags_shortlist)));
			error_details_panel.add(flag_errors_pnl, BorderLayout.SOUTH);
		}

		boolean commit_data;
		// With no good lines there is nothing to keep, so the user is only informed and nothing is
		// committed.
		if (goodline_count == 0) {
			error_details_panel.add(new JLabel(
				"<html><body>None of the file's data and/or coordinates could be "
				+ "understood,<br>so no changes were made in the database."
				+ "<br>Here are the specific error messages for the lines: </body></html>"),
				BorderLayout.NORTH);

			JOptionPane.showMessageDialog(
				owningWindow, error_details_panel, "Data Not Inserted",
				JOptionPane.ERROR_MESSAGE);
			commit_data = false;
		}
		else {
			String msg = "";
			// When batching, the message gives its counts as lower bounds.
			if (this.intensity_data_insert_batch_size > 1) {
				msg = "<html><body> At least "
					+ bad_lines.size()
					+ " bad lines were encountered.<br>"
					+ "Do you still want to insert the data from the "
					+ "remaining at least "
					+ goodline_count
					+ " good data lines?<br>Here are the specific errors:</body></html>";
			} else {
				msg = "<html><body>  "
					+ bad_lines.size()
					+ " bad lines were encountered.<br>"
					+ "Do you still want to insert the data from the "
					+ "remaining "
					+ goodline_count
					+ " good data lines?<br>Here are the specific errors:</body></html>";
			}

			error_details_panel.add(new JLabel(msg),
				BorderLayout.NORTH);

			int commit_answer
				= JOptionPane.showConfirmDialog(
					ArrayTrackDesk.getSharedInstance(),
					error_details_panel);
			// Only OK commits. No, Cancel or closing the dialog leads to a rollback.
			commit_data = (commit_answer == JOptionPane.OK_OPTION);
		}

		return commit_data;
	}

	/**
	 * Gets a coordinates-to-row/col converter that can interpret the position
	 * field format specified for the given array type.
	 *
	 * @param array_type array type name
	 *
	 * @return a position converter to be used with the array type
	 * @throws NoSuitableCoordsConverterException
	 *
	 * @throws java.sql.SQLException
	 */
	public static ArrayTypeLocConverter
			getCoordsConverter(String array_type) throws NoSuitableCoordsConverterException, SQLException {
		String[] loc_info = loadArrayTypeInfo(array_type);

		// A NULL column becomes -1, meaning "not set". Text that is not a number throws
		// NumberFormatException out of this method.
		int col_blocks
			= (loc_info[2] != null)
			? Integer.parseInt(loc_info[2]) : -1,
			row_per_block
			= (loc_info[3] != null)
			? Integer.parseInt(loc_info[3]) : -1,
			col_per_block
			= (loc_info[4] != null)
			? Integer.parseInt(loc_info[4]) : -1;
		String converter_name = loc_info[5];

		// use the converter with the designated name
		if (converter_name != null
				&& converter_name.length() != 0) {
			ArrayTypeLocConverter cc = null;

			try {
				cc = ArrayTypeLocConverter.instanceForConverter(converter_name);
			} catch (Exception e) {
				throw new NoSuitableCoordsConverterException(e.getMessage());
			}

			// MIAMELocConverter needs rows and columns per block. BlockLocConverter also needs the
			// number of column blocks.
			if (converter_name.equals("MIAMELocConverter")) {
				if (row_per_block == -1 || col_per_block == -1) {
					throw new NoSuitableCoordsConverterException("MIAMELocConverter needs parameters");
				} else {
					cc.setParameters(row_per_block, col_per_block);
				}

			}
			if (converter_name.equals("BlockLocConverter")) {
				if (col_blocks == -1
						|| row_per_block == -1
						|| col_per_block == -1) {
					throw new NoSuitableCoordsConverterException("BlockLocConverter needs parameters");
				} else {
					cc.setParameters(col_blocks, row_per_block, col_per_block);
				}

			}

			return cc;
		} else { // no converter was specified for this array type, so search for a converter by array name
			// With no converter named in ArrayType, a converter is chosen from the array type
			// name.
			try {
				return ArrayTypeLocConverter.instanceForArrayType(array_type);
			} catch (Exception e) {
				throw new NoSuitableCoordsConverterException(e.getMessage());
			}
		}
	}

	/**
	 * Gets a set of extensions by which to initialize the user's multiple file
	 * chooser.
	 *
	 * @param file_descriptions
	 * @return array of previously used file extensions; entries are
	 *         <code>null</code> where none was stored
	 */
	String[] getFileExtensionsUserPrefs(String[] file_descriptions) {
		String[] exts = new String[file_descriptions.length];
		ArrayTrackDesk app = ArrayTrackDesk.getSharedInstance();

		for (int i = 0; i < file_descriptions.length; i++) {
			String prev_ext = app.getUserPref("prev-extension-of["
					+ file_descriptions[i]
					+ "]", null);
			if (prev_ext != null) {
				exts[i] = prev_ext;
			}
		}
		return exts;
	}

	/**
	 * Stores a set of extensions extracted from the files the user had chosen.
	 *
	 * @param files_dlg dialog with the file choices entered by user
	 */
	void setFileExtensionsUserPrefs(MultipleFileChooser files_dlg) {
		ArrayTrackDesk app = ArrayTrackDesk.getSharedInstance();

		// Only files the user chose update their stored extension. Saved values for labels left
		// empty are kept.
		for (int i = files_dlg.getFileCount() - 1; i >= 0; i--) {
			String file_path = files_dlg.getFilePath(files_dlg.getLabel(i));
			if (file_path != null) {
				String ext
					= FileUtilities.getExtensionLowerCase(new File(file_path));
				app.setUserPref("prev-extension-of["
					+ files_dlg.getLabel(i)
					+ "]", ext);
			}
		}
	}

	/**
	 * Gets a set of directories by which to initialize the user's multiple file
	 * chooser.
	 *
	 * @param file_descriptions
	 *
	 * @return array of previously used directories; entries are
	 *         <code>null</code> where none was stored
	 */
	File[] getFileBrowsingDirectoriesUserPrefs(String[] file_descriptions) {
		File[] dirs = new File[file_descriptions.length];
		ArrayTrackDesk app = ArrayTrackDesk.getSharedInstance();

		for (int i = 0; i < file_descriptions.length; i++) {
			String prev_dir = app.getUserPref(
					"prev-directory-of["
					+ file_descriptions[i]
					+ "]", null);
			if (prev_dir != null) {
				dirs[i] = new File(prev_dir);
			}
		}
		return dirs;
	}

	/**
	 * Stores a set of directories extracted from the files the user had chosen.
	 *
	 * @param files_dlg dialog with the file choices entered by user
	 */
	void setFileBrowsingDirectoriesUserPrefs(MultipleFileChooser files_dlg) {
		ArrayTrackDesk app = ArrayTrackDesk.getSharedInstance();

		// As with extensions, only chosen files update the stored directory.
		for (int i = files_dlg.getFileCount() - 1; i >= 0; i--) {
			String file_path
				= files_dlg.getFilePath(files_dlg.getLabel(i));
			if (file_path != null) {
				String parent_path = new File(file_path).getParent();
				app.setUserPref("prev-directory-of["
					+ files_dlg.getLabel(i)
					+ "]", parent_path);
			}
		}
	}
}
