/*
 * Manages array-type definitions, meaning the ARRAYTYPE row and its spot rows. It can import a
 * definition file, update spots from a new file, delete a type with its dependent rows, export the
 * stored file, and run several maintenance updates. Import and update both run modifyData on a
 * worker thread. getIndexFromMap copies the wizard's settings and column indexes from
 * colsToIdentifyMap into fields, and then each data line is tokenized, normalized and bound to a
 * batched insert or update. The run is committed only when the executed-statement count equals the
 * line count. After a clean run, updateSpots calls database procedures and insertStatisticTable
 * rebuilds the summary counts on the same connection and transaction. Fields such as arrayName,
 * dataFile and the column indexes are shared state between these steps, so each call relies on
 * earlier calls having set them.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.CoordsConversionException;
import NCTR.compchem.geneontology.UpdateOneArray;
import NCTR.util.FileUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.zip.ZipInputStream;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Instance fields carry one import or update at a time: the wizard fills colsToIdentifyMap,
 * modifyData copies it into the fields below, and the parsing loop reads them for every line.
 */
public class ArrayTypeImport
{
	/**
	 * Batch size for users who are not external; one statement is queued per data line, so 10
	 * means one executeBatch every 10 lines.
	 */
	static final int pstmt_per_batch_fda = 10;
	/**
	 * Batch size used when the desk reports an external user of the database.
	 */
	static final int pstmt_per_batch_nonfda = 200;
	/**
	 * Static, so each modifyData call changes it for every instance and for the static
	 * insertSpotRefSeq, which batches with whatever value was chosen last.
	 */
	static int pstmt_per_batch = 10;      // statements per JDBC batch, chosen in modifyData

  /**
   * Sized from pstmt_per_batch as it stands when the object is built; modifyData replaces it after
   * choosing the batch size, so the queue holds one batch worth of recent lines.
   */
  ArrayBlockingQueue<String> batch_buffer_list = new ArrayBlockingQueue<String>(pstmt_per_batch);
	InputForm inputForm;
	/**
	 * Filled by setFileForAffy from the list selection and read by updateAffy; null means the
	 * chooser was cancelled.
	 */
	String[] arrayNames;    // for batch update
	/**
	 * The original file, which is copied into the ARRAYTYPE BLOB on insert and update;
	 * textDataFile is what the parser reads.
	 */
	File dataFile;       // import data file
	File textDataFile;   // tab delim or converted from CSV
	/**
	 * Each character is a separate field separator for StringTokenizer.
	 */
	String fieldDelimiters;
	String columnHeadersLine;    // copy of text column headers
	/**
	 * 1-based line number of the first data row in textDataFile.
	 */
	int lineNumberOfFirstDataRow;
	/**
	 * Turns one line's coordinate strings into a row and a column number.
	 */
	ArrayTypeLocConverter coordsConverter;
	/**
	 * Position-format part names; their count decides how POS_DESCR_MFR is built.
	 */
	String[] locType;
	/**
	 * Column index for each locType entry, in the same order, or -1 when that part has no column.
	 */
	int[] locTypeCix;

	// fields from UI box
	String arrayName;
	/**
	 * Stored as the ARRAYTYPE description; a cDNA prefix routes the clone-id column to CLONEID,
	 * and any other value routes it to SEQUENCE.
	 */
	String arrayType;
	String vendorName;
	/**
	 * Decides the update key (AffyLocConverter, NoLocConverter, or row and column) and whether
	 * rows are recomputed; names starting with Affy also get extra value cleanup.
	 */
	String converterName;
	String category;
	String positionFormat;
	int channels;  // channels
	String platform_type;
	String geneIdType;
	int abrNum, abcNum, brNum, bcNum;  // block dimensions
	int numRows;    // number of spots in a single column
	int numCols;    // number of spots in a single row
	int   numSpots;    // number of spots

	int mfrIdCix;  // MFR ID		column index of data items in file, or -1 if no such column for value
	int mfrDescrCix;  // MFR Descr
	int rptIdCix;  // reporter ID
	int annotationCix;  // annotation
	int refseqCix;  // Probe  RefSeq
	int chromLocCix;  // Chromosome Location
	int pathwayCix;  // Pathway
	int bpStartCix;  // bp start
	int bpStopCix;  // bp stop
	int strandCix;  // Strand
	int ensemblCix;
	int proteinRefSeqCix;
	int bioSeqTypeCix;
	int cloneIdCix;
	int rptUsageCix;   // REPORTER_USAGE
	int ctlTypeCix;    // CONTROL_TYPE
	int designCix;    // DESIGNATION
	int genebankCix;
	int genenameCix;
	int locusCix;
	int unigeneCix;
	int swissCix;
	int classIdCix;
	int classCix;
	int classCix2;
	int classCix3;
	int descrCix;
	private int locusTagCix;


	/**
	 * Wizard output: string keys map to settings and to Integer column indexes. Every key read in
	 * getIndexFromMap must be present, because each Integer is unboxed to int and a missing one
	 * throws NullPointerException.
	 */
	Map<String,Object> colsToIdentifyMap;

	// new column to set value(s)
	String[] extraColName;  // column names
	String[] extraColValue;  // one value for each column
	int[] extraColCix;  // one column index, or -1, for each name

	/**
	 * Rebuilt by each dialog method before that method loads its list.
	 */
	JList arrayList;
	JEditorPane htmlPane;
	JComboBox geneIdCombo;

	/**
	 * Parent of the last chosen export folder, used as the start of the next chooser.
	 */
	protected String fileBrowsingDir;
	protected static final int MAX_LINE_LEN = 4096;   // max line length when reading the header line
	protected static final int MIN_DELIMS_IN_DATA_ROW = 1;  // minimum amount of delimiter chars in a header or data row
	/**
	 * Result lists for the maintenance updates: array types that were committed, rolled back, or
	 * skipped for lack of required columns.
	 */
	ArrayList<String> updatedArrayTypeList;
	ArrayList<String> updatedFailedArrayTypeList;
	ArrayList<String> missedInfoArrayTypeList;

	private int compound_cas_Cix;
	private int molecular_weight_Cix;
	private int MW_Formula_Cix;
	private int GI_ID_Cix;
	private int compound_name_Cix;
	private int tax_ID_Cix;
	private int ipi_desc_Cix;
	private int ipi_ID_Cix;
	private int SMILES_Cix;
	private int InChI_Cix;

	/**
	 * These column values live in instance fields rather than locals, and both the insert and the
	 * update bind them directly from here.
	 */
	private String sIPI_ID;
	private String sIPI_Desc;
	private String sCompound_CAS;
	private String sCompound_Name;
	/**
	 * Long.MIN_VALUE marks that no tax id was parsed; the insert writes it as SQL NULL.
	 */
	private Long sTax_ID = Long.MIN_VALUE;
	private String sGI_ID;
	/**
	 * A negative weight marks that no value was parsed; the insert writes it as SQL NULL.
	 */
	private double dMolecular_weight = -1.0;
	private String sMW_Formula;
	private String sSMILES;
	private String sInChI;


	public ArrayTypeImport() {
	}

	/**
	 * When inputForm is not null, it is given the new array name after a successful import or
	 * update; the no-argument constructor leaves it null, so that step is skipped.
	 */
	public ArrayTypeImport(InputForm inform)
	{
		this.inputForm = inform;
	}

	/**
	 * Asks for one array type and refuses when any hybridization row references it; otherwise it
	 * deletes on a worker thread. One transaction removes the statistics rows, the spot_refseq
	 * rows, the spot rows and finally the ARRAYTYPE row, so dependent rows are gone before their
	 * parent. The pathway-side cleanup in UpdateOneArray runs only after that commit.
	 */
	public void arrayTypeDelete() {
		arrayList = new JList();
		// getSelectedValue below reads a single name, so only one may be picked.
		arrayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// setArrayList fills arrayList with every array type name, in alphabetical order.
		setArrayList();
		JScrollPane array_scroll = new JScrollPane(arrayList);
		array_scroll.setPreferredSize(new Dimension(200, 130));

		JLabel chip_label = new JLabel("Select arrayType to delete:");
		final JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(chip_label);

		JPanel array_p = new JPanel();
		array_p.setLayout(new BoxLayout(array_p, BoxLayout.Y_AXIS));
		array_p.add(p1);
		array_p.add(array_scroll);

		final int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), array_p, "Delete Array Type?", JOptionPane.YES_NO_CANCEL_OPTION);

		// OK_OPTION and YES_OPTION share the value 0, so this branch is the Yes button; No and
		// Cancel leave everything unchanged.
		if(answer == JOptionPane.OK_OPTION) {
			final String array_type = arrayList.getSelectedValue().toString();

			// rownum=1 stops at the first match; a non-null hybid means at least one hybridization
			// uses this type.
			String hybid = Utils.getStringFromSql("select hybid from hybridization where arraytypename ='" + Utils.escapeQuotes(array_type) + "' and rownum=1");
			if(hybid != null) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Hybridization/Data associated with this arraytype exists. \n ",
				"Can't delete " + array_type, JOptionPane.ERROR_MESSAGE);
				return;
			}

		// The dialog is shown on the calling thread; the worker closes it with postClose once the
		// deletes and the cleanup finish.
		ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Deleting ArrayType ... ", false);
        prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));
        prog_dlg.setVisible(true);
        
        new Thread() {
            public void run() {
		
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
					// Auto-commit is off so that the four delete steps become visible together at
					// the commit.
					conn.setAutoCommit(false);

					// Runs on this connection without committing, so its deletes join the same
					// transaction.
					deleteStatInfo(conn, array_type);

					String del_spotrefseq_sql = "delete from spot_refseq where arraytypename = '" + Utils.escapeQuotes(array_type) + "'";

					String del_spot_sql = "delete from spot where arraytypename='" + Utils.escapeQuotes(array_type) + "'";
					String del_at_sql = "delete from arraytype where arraytypename='" + Utils.escapeQuotes(array_type) + "'";
					stmt = conn.createStatement();

					// Children are deleted first: spot_refseq rows, then spot rows, then the
					// ARRAYTYPE row itself.
					stmt.executeUpdate(del_spotrefseq_sql);
					stmt.executeUpdate(del_spot_sql);
					stmt.executeUpdate(del_at_sql);

					stmt.close();
					conn.commit();
					conn.close();

					System.out.println("start UpdateOneArray.deleteArrayType");
					// Runs after the commit and the connection close, so a failure here leaves the
					// database deletes in place.
					UpdateOneArray.deleteArrayType(array_type, ArrayTrackDesk.getSharedInstance().getPathwayConnectString());
					if (prog_dlg != null) {
                       prog_dlg.postClose();
                    }

				} catch (SQLException s) {
					// Any SQL failure before the commit lands here, so the commit is never
					// reached.
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Data associated with this arraytype exists. \n " + s.getMessage(), "Can't delete " + array_type, JOptionPane.ERROR_MESSAGE);

				} finally {
					// Closing an already closed JDBC statement or connection has no effect, so
					// this also covers the success path; it matters on the exception path.
					try {
						if (stmt != null) {
							stmt.close();
						}

						if (conn != null) {
							conn.close();
						}
					} catch (SQLException se) {
						System.err.println("Trying to cleanup connection for data deletes: " + se);
						se.printStackTrace();
					}
				} // finally
            }	// run
        }.start();
			
	} //  if(answer==)
 }

 /**
  * Returns true when the current user's upper-case name appears among the owners recorded in
  * IMPORTBY. Entries are separated by ';'. From each entry it keeps the text after the first ':'
  * and before the first ',', upper-cased, and collects the distinct names. Example: "PFX:USERA,
  * date; Modified by PFX:USERB, date" gives {USERA, USERB}. No row, a null column or an SQL error
  * gives false.
  */
 private boolean isInArrayTypeOwnerList(String arrayTypeName) {
   boolean result = false;
   
   Connection conn = null;
	PreparedStatement stmt = null;
	try {
		conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
		String cmd_sql = "SELECT IMPORTBY FROM ARRAYTYPE WHERE ARRAYTYPENAME = ?";
		stmt = conn.prepareStatement(cmd_sql);
		 stmt.setString(1,arrayTypeName);
		ResultSet rs = stmt.executeQuery();
		
		if (rs.next()){
		  String owners = rs.getString(1);
		  if ( owners != null) {
		    String[] ows = owners.split(";");
		    ArrayList<String> al = new ArrayList<String>();
		    for (String owner: ows) {
		      // Without ':' the name starts at index 0, and without ',' it runs to the end, so an
		      // entry "userc" alone yields USERC.
		      owner = owner.substring((owner.indexOf(':') == -1 ? 0 :owner.indexOf(':') +1),
		      (owner.indexOf(',') == -1 ? owner.length() :owner.indexOf(',')) ).toUpperCase();
		      
		      if (owner != null && owner.length() > 0) {
		        // Duplicate owner names are added only once.
		        if (!al.contains(owner)) {
		         al.add(owner);
		        }
		      }  
		    }
		    
		    // Compared with the desk's upper-case user name, so the match ignores case.
		    if (al.contains(ArrayTrackDesk.getSharedInstance().getUserNameUpper())) {
		      result = true;
		    }
		  }
		}
		     
		stmt.close();
		conn.close();
		

	} catch (SQLException s) {
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Cannot verify the ownership of the ArrayType. \n " + 
		  s.getMessage(), "Can't delete " + arrayTypeName, JOptionPane.ERROR_MESSAGE);

	} finally {
		try {
			if (stmt != null) {
				stmt.close();
			}

			if (conn != null) {
				conn.close();
			}
		} catch (SQLException se) {
			System.err.println("Trying to cleanup connection for querying: " + se);
			se.printStackTrace();
		}
	} // finally
   
   return result;
 }

	/**
	 * Starts an insert of the type described by colsToIdentifyMap on a new thread and returns at
	 * once; the dialog is closed in finally whether modifyData succeeds, fails or returns early.
	 */
	public void arrayTypeImport() {

		ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Inserting Arraytype Data", false);

		prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));  // for wide stack traces
		prog_dlg.setVisible(true);
		
		final ProgressDialog prog_dlg_final = prog_dlg;
		(new Thread() {
			public void run() {
				try {
					modifyData("insert", prog_dlg_final);
				}
				finally {
					prog_dlg_final.postClose();
				}
			}
		}).start();

	}

	/**
	 * Inserts a new array type (opt "insert") or updates the spots of an existing one (opt
	 * "update") from textDataFile, all in one transaction. Steps in order: choose the batch size;
	 * copy the wizard settings with getIndexFromMap; write the ARRAYTYPE row and the stored file;
	 * prepare the spot statement; parse and batch every data line. It commits only if all lines
	 * were executed; otherwise it rolls back and lists the bad lines.
	 */
	public void modifyData (String opt, ProgressDialog prog_dlg){
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;

		// External users get larger batches, 200 lines per executeBatch instead of 10.
		if(ArrayTrackDesk.getSharedInstance().isExternalUserOfNctrDatabase()) {
			pstmt_per_batch = pstmt_per_batch_nonfda;
		} else {
			pstmt_per_batch = pstmt_per_batch_fda;
		}
		
		System.out.println("ArrayTrackDesk.isExternalDatabase=" +  ArrayTrackDesk.getSharedInstance().isExternalUserOfNctrDatabase());
		System.out.println("ArrayTypeImport.pstmt_per_batch=" + pstmt_per_batch);
		
		final long start_time = System.currentTimeMillis();
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

			conn.setAutoCommit(false);   // to make sure our changes are atomic

			stmt = conn.createStatement();

			ResultSet rs = null;
			// Without wizard settings nothing can be parsed; the finally block still closes the
			// connection and the dialog.
			if(colsToIdentifyMap == null) {
				Utils.postDialog("ArrayType info is missing. ", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Must run before everything below, because it sets arrayName, the converter, the
			// delimiters and every column index. A missing vendor name throws here and is reported
			// through the generic catch as an import error.
			getIndexFromMap();

			SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy");
			String today = sdf.format(new java.util.Date());
			String user_name = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
			// IMPORTBY gets "USER, MM/dd/yyyy", with one of two origin prefixes depending on
			// whether the desk uses an external database.
			String importby = user_name + ", " + today;
			if (!ArrayTrackDesk.getSharedInstance().isExternalDatabase()) {
				importby = "FDA/NCTR:" + importby;
			} else {
				importby = "EXTERNAL DB:" + importby;
			}
			
			if(opt.equals("insert")) {
				System.out.println("insert arraytype....");
			   
     	 String ins_sql = null;
  			try {
					if (prog_dlg != null) {
						prog_dlg.post("Inserting new array type");
					}

  				// EMPTY_BLOB() creates an empty locator that the SELECT ... FOR UPDATE below fills
  				// with dataFile.
  				ins_sql = "INSERT INTO ARRAYTYPE "
  						+ " ( arraytypename, positionformat, vendorname, "
  						+ " numberofspots, numberrows, numbercolumns, description, category, "
  						+ " channels, background_channels, platformtype, arraytypefile, "
						// block geometry
						+ " ROWBLOCKS, COLBLOCKS, ROWSPERBLOCK, COLSPERBLOCK, CONVERTERNAME, GENEIDTYPE, IMPORTBY) "
						+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?, ?, ?, ?, ?, ?, ? )";

					PreparedStatement ins_pstmt = conn.prepareStatement (ins_sql);
					int p = 1;
					ins_pstmt.setString(p++, arrayName);
					ins_pstmt.setString(p++, positionFormat);
					ins_pstmt.setString(p++, vendorName);
					// rows/cols/spots are tentative here, they are updated after the data lines are read
					ins_pstmt.setInt(p++, numSpots);
					ins_pstmt.setInt(p++, numRows);
					ins_pstmt.setInt(p++, numCols);
					ins_pstmt.setString(p++, arrayType);
					ins_pstmt.setString(p++, category);
					ins_pstmt.setInt(p++, channels);
					// channels fills both the channels and the background_channels columns.
					ins_pstmt.setInt(p++, channels);
					ins_pstmt.setString(p++, platform_type);
					// block geometry tentative
					ins_pstmt.setInt(p++, brNum);
					ins_pstmt.setInt(p++, bcNum);
					ins_pstmt.setInt(p++, abrNum);
					ins_pstmt.setInt(p++, abcNum);
					ins_pstmt.setString(p++, converterName);
					ins_pstmt.setString(p++, geneIdType);
					ins_pstmt.setString(p++, importby);
					try {
						// A duplicate name makes this insert fail; the catch below rolls back and
						// asks for another name.
						ins_pstmt.executeUpdate ();
					} finally {
						ins_pstmt.close ();
					}
					Utils.println_debug ("1)insert arraytype: " + ins_sql);

			    	// FOR UPDATE locks the new row so its BLOB locator can be written within this
			    	// transaction.
			    	PreparedStatement select_blob_pstmt = conn.prepareStatement ("SELECT"
			    		+" ARRAYTYPEFILE "
			    		+" FROM ARRAYTYPE "
			    		+" WHERE ARRAYTYPENAME = ? for update");

			    	select_blob_pstmt.setString (1, arrayName); // escape chars not needed for bind	variables
			    	rs = select_blob_pstmt.executeQuery ();
			    	rs.next ();
			    	// Stores the original dataFile, not the converted text file the parser reads.
			    	FileUtilities.writeFileToBlob (rs.getBlob (1), dataFile, false);
			    	rs.close();
			    	if (select_blob_pstmt != null) {
				    	select_blob_pstmt.close ();
					}

  				}
  				catch (SQLException sqlee) {
					System.err.println ("SQL failed: " + ins_sql);
					// The rollback discards the ARRAYTYPE row, and the return still runs the outer
					// finally, which closes the connection and the dialog.
					conn.rollback();
					Utils.postDialog ("ArrayName must be unique, Please give another name. " + sqlee.getMessage() + ". No changes took effect.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
  				}
		   	
		    	// SPOTID comes from the s_spot sequence. The other 48 columns are bound in list
		    	// order by the insert branch of the parse loop, so any column added here needs a
		    	// matching set call at the same position.
		    	pstmt = conn.prepareStatement ("INSERT INTO spot (SPOTID, POS_ROW, POS_COL, POS_COL_ALT, POS_DESCR_MFR, ARRAYTYPENAME, "
      			+ " GENEBANKACC, GEN_ID_MFR, GEN_DESCR_MFR, LOCUSID_MFR_CHAR, "
	    		+ " CLASSID, CLASSIFICATION, CLASSIFICATION2, CLASSIFICATION3, DESCRIPTION, "
	    		+ " LOCUSID_MFR, LOCUSID, SWISSPROT_ACC_NUMBER, UNIGENEID, "
	    		+ " CURRENT_UNIGENEID,GENENAME, DESIGNATION, "
	    		+ " BIOSEQUENCE_TYPE, CLONEID, REPORTER_USAGE, CONTROL_TYPE, "
	    		+ " SEQUENCE, REPORTER_ID, ANNOTATION, REFSEQ_MFR, REFSEQ, CHROM_LOC, PATHWAY, BP_START, BP_STOP, STRAND, ENSEMBL, PROTEIN_REFSEQ,LOCUSTAG "
	    		+" ,IPINAME "
					+" ,IPI_DESCRIPTION "
					+" ,COMPOUND_CAS "
					+" ,COMPOUND_NAME "
					+" ,MOLECULAR_WEIGHT "
					+" ,MOLECULAR_WEIGHT_FORMULA "
					+" ,TAX_ID "
					+" ,GI_NUMBER "
					+" ,SMILES "
					+" ,INCHI "
					+" ) values(s_spot.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?)");
				}
		    	else if(opt.equals("update")) {
    		 
					// Locks the existing row, overwrites its stored file with dataFile and reads
					// the previous IMPORTBY.
					PreparedStatement select_blob_pstmt = conn.prepareStatement ("SELECT ARRAYTYPEFILE, importby FROM ARRAYTYPE "
		    		+" WHERE ARRAYTYPENAME = ? for update");
		    			select_blob_pstmt.setString (1, arrayName); // escape chars not needed for bind	variables
		    		if (prog_dlg != null) {
		    			prog_dlg.post("Storing array type definition file.");
		    		}

			   		rs = select_blob_pstmt.executeQuery ();
			   		// If no row exists, getBlob throws because there is no current row; the outer
			   		// catch then reports an import error and rolls back.
			   		rs.next ();
			   		FileUtilities.writeFileToBlob (rs.getBlob (1), dataFile, false);
			   		
			   		String import_by = rs.getString(2);
			   		// The new IMPORTBY is the old text, then "; Modified by ", then the new entry.
			   		// Above 200 characters only the last 200 are kept, so a 230-character value
			   		// loses its first 30 and the newest entry survives.
			   		importby = import_by + "; Modified by " + importby;
			   		if(importby.length() > 200) {
			   			importby = importby.substring(importby.length() - 200);
			   		}
			   		
			   		rs.close();

			   		if (select_blob_pstmt != null) {
				   		select_blob_pstmt.close ();
			   		}
						if (prog_dlg != null) {
		    			prog_dlg.post("Updating spots.");
		    		}
		    		
		    		// pstmt runs this one-off IMPORTBY update now; the variable is then replaced
		    		// by the spot update statement below.
		    		pstmt = conn.prepareStatement("update arraytype set importby =? where ARRAYTYPENAME = ?");
		    		pstmt.setString(1,importby);
		    		pstmt.setString(2,arrayName);
		    		pstmt.executeUpdate();

		    		// The SET list holds only the columns the wizard mapped (index != -1), in the
		    		// same order as the set calls in the update branch; a mismatch shifts every
		    		// later bind. locusCix adds three columns, and refseqCix and unigeneCix add
		    		// two each. POS_DESCR_MFR is always set. The WHERE key is gen_id_mfr for
		    		// AffyLocConverter, pos_descr_mfr for NoLocConverter, and pos_row and pos_col
		    		// otherwise.
		    		String update_sql = "update spot set "
					+(genebankCix != -1? "GENEBANKACC=?, " :"")
					+(mfrIdCix != -1? "GEN_ID_MFR=?, " :"")
					+(mfrDescrCix != -1? "GEN_DESCR_MFR=?, " :"")
					+(locusCix != -1? "LOCUSID_MFR_CHAR=?, " :"")
					+(classIdCix != -1? "CLASSID=?, " :"")
					+(classCix != -1? "CLASSIFICATION=?, " :"")
					+(classCix2 != -1? "CLASSIFICATION2=?, " :"")
					+(classCix3 != -1? "CLASSIFICATION3=?, " :"")
					+(descrCix != -1? "DESCRIPTION=?, " :"")
					+(locusCix != -1? "LOCUSID_MFR=?, " :"")
					+(locusCix != -1? "LOCUSID=?, " :"")
					+(swissCix != -1? "SWISSPROT_ACC_NUMBER=?, " :"")
					+(unigeneCix != -1? "UNIGENEID=?, " :"")
					+(unigeneCix != -1? "CURRENT_UNIGENEID=?, " :"")
					+(genenameCix != -1? "GENENAME=?, " :"")
					+(designCix != -1? "DESIGNATION=?, " :"")
					+(bioSeqTypeCix != -1? "BIOSEQUENCE_TYPE=?, " :"")
					+(cloneIdCix != -1 && arrayType.startsWith("cDNA")?  "CLONEID=?, ":"")
					+(rptUsageCix != -1? "REPORTER_USAGE=?, " :"")
					+(ctlTypeCix != -1? "CONTROL_TYPE=?, " :"")
					+(cloneIdCix != -1 && !arrayType.startsWith("cDNA")  ? "SEQUENCE=?, ":"")
					+(rptIdCix != -1? "REPORTER_ID=?, " :"")
					+(annotationCix != -1? "ANNOTATION=?, " :"")
					+(refseqCix != -1? "REFSEQ_MFR=?, " :"")
					+(refseqCix != -1? "REFSEQ=?, " :"")
					+(chromLocCix != -1? "CHROM_LOC=?, " :"")
					+(pathwayCix != -1? "PATHWAY=?, " :"")
					+(bpStartCix != -1? "BP_START=?, " :"")
					+(bpStopCix != -1? "BP_STOP=?, " :"")
					+(strandCix != -1? "STRAND=?, " :"")
					+(ensemblCix != -1? "ENSEMBL=?, " :"")
					+(proteinRefSeqCix != -1? "PROTEIN_REFSEQ=?, " :"")
					+(locusTagCix != -1? "LOCUSTag=?, " :"")
					+(ipi_ID_Cix != -1? "IPINAME=?, " :"")
					+(ipi_desc_Cix != -1? "IPI_DESCRIPTION=?, " :"")
					+(compound_cas_Cix != -1? "COMPOUND_CAS=?, " :"")
					+(compound_name_Cix != -1? "COMPOUND_NAME=?, " :"")
					+(molecular_weight_Cix != -1? "MOLECULAR_WEIGHT=?, " :"")
					+(MW_Formula_Cix != -1? "MOLECULAR_WEIGHT_FORMULA=?, " :"")
	    	+(tax_ID_Cix != -1? "tax_ID=?, " :"")
					+(GI_ID_Cix != -1? "GI_NUMBER=?, " :"")
					+(SMILES_Cix != -1? "SMILES=?, " :"")
					+(InChI_Cix != -1? "INCHI=?, " :"")
					+"POS_DESCR_MFR=? "
  				+ "Where arraytypename=? "
  				+(converterName.equals("AffyLocConverter")? " and gen_id_mfr=?" :
  					(converterName.equals("NoLocConverter")? " and pos_descr_mfr =?" : " and pos_row=? and pos_col=?"));

		    		// Example: with NoLocConverter and only the GeneBank column mapped, the SQL is
		    		// SET GENEBANKACC=?, POS_DESCR_MFR=? with WHERE arraytypename=? and
		    		// pos_descr_mfr=?, which is four binds in total.
		    		System.out.println("update spot sql:"+update_sql);
		    		pstmt = conn.prepareStatement(update_sql);

		    	}

			   		// The monitor tracks the bytes read so the user can cancel; the loop polls for
			   		// cancellation.
			   		ProgressMonitorInputStream pm_is = new ProgressMonitorInputStream(ArrayTrackDesk.getSharedInstance(), "Inserting data...", new FileInputStream(textDataFile));
			  		ProgressMonitor prog_mon = pm_is.getProgressMonitor();

			   		// ISO-8859-1 maps every byte to one character, so no line can fail to decode.
			   		BufferedReader is = new BufferedReader(new InputStreamReader(pm_is, "ISO-8859-1"));

			   		// With a first data row of 3, two lines are skipped.
			   		final int skip = lineNumberOfFirstDataRow - 1;
			   		for(int i = skip; i > 0; i--) {
			   		is.readLine();
			   		}

			   		int cix, dataline_count=0, good_dataline_count=0;
			   		String line = null, tok, pos_descr_mfr, gen_id_mfr, rpt_id, annotation, refseq_mfr, refseq,
								 gen_descr_mfr, classid, classification, classification2, classification3, description, genebank_orig, genebank, genename, 
								 locus_orig, unigene, swiss, designation, bioseq_type, cloneid, rpt_usage, ctl_type, seq, chrom_loc, pathway,
								 line_err_msg = null, strand, ensembl, protein_refseq, sLocusTag;
								 
			   		Long slocus_mysql, bp_start, bp_stop;
			   		// Gets at most one error message from the catches below, because the loop
			   		// stops at the first failure; the buffered raw lines may be appended later.
			   		List<String> bad_lines = new ArrayList<String>();
			   		StringTokenizer tkr;
							
		        // Rebuilt with the batch size chosen above, so it keeps the last pstmt_per_batch
		        // raw lines for the error report.
		        batch_buffer_list = new ArrayBlockingQueue<String>(pstmt_per_batch);
		        
						pos_descr_mfr = ""; gen_id_mfr=""; rpt_id=""; annotation=""; refseq_mfr=""; refseq=""; gen_descr_mfr=""; classid=""; classification=""; classification2="";
						classification3=""; description=""; genebank_orig=""; genebank=""; genename=""; locus_orig=""; unigene=""; swiss=""; designation=""; bioseq_type="";
						cloneid=""; rpt_usage=""; ctl_type=""; seq=""; chrom_loc=""; pathway=""; strand=""; ensembl=""; protein_refseq=""; sLocusTag="";
						slocus_mysql=null; bp_start=null; bp_stop=null;
						
				  // coords are stored in an array, but need to know how many for each row upfront
						int num_coords_cols = 0;
						for(int j = 0; j < locTypeCix.length; j++) {
							if(locTypeCix[j] != -1) {
								++num_coords_cols;
							}
						}
						String[] coords = new String[num_coords_cols];
				 
					// One try wraps the whole loop, so a conversion, SQL or number error ends
					// reading at that line; the run then takes the rollback path because the
					// counts differ.
					try {
						while((line =  FileUtilities.nextNonBlankLineFrom(is)) != null) {
						dataline_count++;
						line_err_msg = null;
								
						// Checked on every 10th line; UserCanceledException reaches the outer
						// catch, which rolls back and reports Cancelled.
						if((dataline_count % 10) == 0) {
			 			if (prog_mon.isCanceled()) {
			 				throw new UserCanceledException();
			 			}
						}

			 			cix=0;
			 			tok=null;
			 			// These locals are cleared for each line, so a column missing from this
			 			// line is not filled from the previous one.
			 			pos_descr_mfr = ""; gen_id_mfr = ""; rpt_id=""; annotation=""; refseq_mfr=""; refseq=""; gen_descr_mfr=""; classid=""; classification="";
			 			classification2=""; classification3=""; description=""; genebank_orig=""; genebank=""; genename=""; slocus_mysql=null; locus_orig="";
			 			unigene=""; swiss=""; designation=""; bioseq_type=""; cloneid=""; rpt_usage=""; ctl_type=""; seq="";
			 			chrom_loc=""; pathway=""; bp_start=null; bp_stop=null; strand=""; ensembl=""; protein_refseq="";
	
				 		long spotid = -1;
	
			 			// Recorded before parsing, so a line that fails is already in the buffer.
			 			update_Batch_Buffer(line);

			 			tkr = new StringTokenizer(line, fieldDelimiters, true); // not skip empty fields
		 	 
			 			if (dataline_count <= 2) {     // display data line
				 			System.out.println("example line = \"" +line + "\", delims = \"" + fieldDelimiters + "\".");
			 			}
				
			 			// Delimiters come back as tokens, so cix counts the delimiters seen so
			 			// far. "a\t\tc" yields a, tab, tab, c: a is column 0 and c is column 2,
			 			// and the empty field keeps the columns aligned.
			 			while(tkr.hasMoreTokens()) {
			 				tok = tkr.nextToken();
				    
			 				if(tok.length() == 1 && fieldDelimiters.indexOf(tok.charAt(0)) != -1) { // current token is delimiter
			 					++cix;
			 					continue;
			 				}

			 				tok = tok.trim();
				 	 
			 				// strip the surrounding quotes
			 				if(tok.startsWith("\"") && tok.endsWith("\"")) {
			 					// Quotes are stripped only when the token both starts and ends
			 					// with one; a bare "" or a lone quote becomes empty.
			 					if(tok.length() > 2) {
			 						tok = tok.substring(1, tok.length() - 1);
			 					}
			 					else {
			 						tok ="";
			 					}
			 				}
				 	 
			 				 // Affy files mark missing values with "-" or "--"
			 				 if((vendorName.toLowerCase().startsWith("affy") &&  (tok.equals("-") || tok.startsWith("--")) ) || tok.toUpperCase().equals("NULL")) {
			 					// NULL in any case is also treated as missing, for every vendor.
			 					tok = "";
			 				}
	 	   
	 	    // Each mapped coordinate column stores its token at position m of coords; an entry of
	 	    // -1 never matches, because cix is never negative.
	 	    for( int m=0; m<locTypeCix.length; m++) {
				 		   	 if(cix == locTypeCix[m]) {
				 			   	coords[m] = tok;
									if (dataline_count < 2) {
										System.out.println("coords[" + m + "] = " + tok);
									}
				 			 }
	                    }
									   
									   // From here on, each token is copied to a value when cix
									   // equals that column's index. Most text values are cut to
									   // fit their column; for example, text over 100 characters
									   // keeps 98.
									   if(cix == locusTagCix) {
									       sLocusTag = tok;
									        
									        if (sLocusTag.length() > 100) {
									             sLocusTag = sLocusTag.substring(0,98);
									        }
									       
									    }
									    
									   if(cix == ipi_ID_Cix) {
									       sIPI_ID = tok;
									   }
									   
									   if(cix == ipi_desc_Cix) {
									       sIPI_Desc = tok;
									       
									       if (sIPI_Desc.length() > 100) {
									         sIPI_Desc = sIPI_Desc.substring(0,98);
									       }
									   }
									   if(cix == compound_cas_Cix) {
									     sCompound_CAS = tok;
									   }
									   
									   if(cix == compound_name_Cix) {
									     sCompound_Name = tok;
									     
									      if (sCompound_Name.length() > 100) {
									         sCompound_Name = sCompound_Name.substring(0,98);
									       }
									     
									   }
									   
									   // Only values longer than one character are parsed, so a
									   // single digit is ignored. The text passes through
									   // Utils.getFirstToken with the listed delimiters before
									   // parsing. A non-numeric result records line_err_msg and
									   // rethrows, which ends the loop with a number-format entry.
									   if(cix == tax_ID_Cix && tok != null && tok.trim().length() > 1) {
									   
									        try {
									         sTax_ID = Long.parseLong(Utils.getFirstToken(tok.trim(), " :;,|/\t\n\\"));
									      } catch (NumberFormatException nfe) {
									         line_err_msg = "Tax ID must be numeric or start with a number, instead got \"" + tok + "\"";
									         throw nfe;
									      }
									   }
									   if (cix == GI_ID_Cix) {
									       if (dataline_count <= 5) {
									         System.out.println("sGI_ID => \"" + sGI_ID + "\"");
									       }
									       
									       sGI_ID = tok;
									   }
									   
									   // Same rule as the tax id: one-character values are
									   // skipped, and a parse failure is recorded and rethrown.
									   if(cix == molecular_weight_Cix && tok != null && tok.trim().length() > 1) {
									   
									        try {
									         dMolecular_weight = Double.parseDouble(Utils.getFirstToken(tok.trim(), " :;,|/\t\n\\"));
									         System.out.println("num = " + dMolecular_weight);
                } 
									      catch (NumberFormatException nfe) {
									         line_err_msg = "Molecular weight must be numeric or start with a number, instead got \"" + tok + "\"";
									         throw nfe;
									      }
									   }
									   if(cix == MW_Formula_Cix) {
									       sMW_Formula = tok;
									   }
									   
									   if(cix == SMILES_Cix) {
									       sSMILES = tok;
									   }
									   
									   if(cix == InChI_Cix) {
									       sInChI = tok;
									   }
									   
									   if(cix == genebankCix) {  // allow only 1 genebank accession
									   genebank = tok;
									   genebank_orig = genebank;
									   if (genebank != null && genebank.length() > 0) {
									   // Example: "gb:AB123456.1" loses its prefix and, having no
									   // space, is cut at the first dot to AB123456.
									   if(genebank.startsWith("gb:")) {
									     genebank = genebank.substring(3);
									   }
									   if(genebank.length() > 40) {
									     genebank = Utils.getFirstToken(genebank, " :;,|/\t\n\\");
									   }
									   if( genebank.indexOf(" ") == -1 ) {
									    if (genebank.indexOf(".") != -1) {
									      genebank = genebank.substring(0, genebank.indexOf("."));
									    }
									    // With underscores, three or more parts keep the first two
									    // ("NM_001234_1" becomes "NM_001234"). Two parts keep only
									    // the first when it is longer than the second ("ABC_12"
									    // becomes "ABC"); otherwise both are kept ("AB_123"
									    // stays).
									    if( genebank.indexOf("_") != -1) {
									      String gg[] = genebank.split("_");
									      if (gg.length > 2) {
									        genebank=gg[0] + "_" + gg[1];
									      } else if (gg.length == 2) {
									        if (gg[0].length() > gg[1].length() ) {
									          genebank = gg[0];
									        } else {
									          genebank = gg[0] + "_" + gg[1];
									        }
									      }
									    }
									   }
									    // Final cap: more than 40 characters keeps the first 38.
									    if (genebank.length() > 40) {
									      genebank = genebank.substring(0, 38);
									    }
									   }
									   }
	 	   
									   if(cix == genenameCix) {
									   genename = tok;
									   if(genename.length() > 100) {
									   	genename = genename.substring(0, 98);
									   }
									   }
	 			
									   // locus_orig keeps the raw text for LOCUSID_MFR_CHAR;
									   // slocus_mysql holds the parsed number bound to both
									   // numeric locus columns. A one-character value is left
									   // unparsed and so stays null.
									   if(cix == locusCix) {
									   locus_orig = tok;
									   if(locus_orig != null && locus_orig.trim().length() > 1) {
									        try {
									         slocus_mysql = Long.parseLong(Utils.getFirstToken(locus_orig.trim(), " :;,|/\t\n\\"));
									      } 
									   
									      catch (NumberFormatException nfe) {
									         line_err_msg = "locusid must be numeric or start with a number, instead got \"" + locus_orig + "\"";
									         throw nfe;
									      }
									   }
									   }
	                       
									   if(cix == unigeneCix) {
									   unigene = tok;
									   if(unigene.length() > 100) {
									   	unigene = unigene.substring(0, 98);
									   }
									// The text from the last dot on is dropped when that dot lies
									// past index 3: "AB.1234.2" becomes "AB.1234", while "AB.1234"
									// (dot at index 2) is kept.
									if(unigene.lastIndexOf(".") > 3)
						                {
						                  unigene = unigene.substring(0, unigene.lastIndexOf("."));
						                 }
									   }

	 	   
									   if(cix == swissCix) {
									   swiss = tok;
									   if(swiss.length() > 500) {
									   	swiss = swiss.substring(0, 498);
									   }
									   }

									   if(cix == descrCix) {
									   description = tok;
									   if(description.length() > 700) {
									   	description = description.substring(0, 698);
									   }
									   }
	                       
									   if(cix == classIdCix) {
									   classid = tok;
									   if(classid.length() > 2000) {
									   	classid = classid.substring(0, 1999);
									   }
									   }

									   if(cix == classCix) {
									   classification = tok;
									   if(classification.length() > 400) {
									   	classification = classification.substring(0, 398);
									   }
									   }

									   if(cix == classCix2) {
									   classification2 = tok;
									   if(classification2.length() > 400) {
									   	classification2 = classification2.substring(0, 398);
									   }
									   }
									   if(cix == classCix3) {
									   classification3 = tok;
									   if(classification3.length() > 400) {
									   	classification3 = classification3.substring(0, 398);
									   }
									   }
	                       
	                       
									   if(cix == rptIdCix) {
									     rpt_id = tok;
									     if(rpt_id.length() > 100) {
										   	rpt_id = rpt_id.substring(0, 99);
									     }
									   }
				 				 
									   if(cix == mfrIdCix) {
									   gen_id_mfr = tok;
									   if(gen_id_mfr.length() > 200) {
										   	gen_id_mfr = gen_id_mfr.substring(0, 198);
									   }
									   }
	                       
									   if(cix == mfrDescrCix) {
									   gen_descr_mfr = tok;
									   if(gen_descr_mfr.length() > 2000) {
									   	gen_descr_mfr = gen_descr_mfr.substring(0, 1999);
									   }
									   }

									   if(cix == annotationCix) {
									   annotation = tok;
									   if(annotation.length() > 2000) {
									   	annotation = annotation.substring(0, 1998);
									   }
									   }

									   // refseq_mfr keeps the raw text. refseq is the first token
									   // from Utils.getFirstToken, cut at its first dot and
									   // reduced to its first two underscore parts, so
									   // "XM_12345.3" becomes XM_12345.
									   if(cix == refseqCix) {
									   refseq_mfr = tok;
									   if(refseq_mfr.length() > 2000) {
									   	refseq_mfr = refseq_mfr.substring(0, 1998);
									   }
									   refseq = Utils.getFirstToken(refseq_mfr,  " :;,|/\t\n\\");
									   if (refseq.indexOf(".") != -1) {
									     refseq = refseq.substring(0, refseq.indexOf("."));
									   }
									   if (refseq.indexOf("_") != -1) {    //  NM_158230_1 ==> NM_158230
									      String gg[] = refseq.split("_");
									     if (gg.length > 1 )
									        refseq=gg[0] + "_" + gg[1];
									   }
									   }

									   if(cix == chromLocCix) {
									   chrom_loc = tok;
									   if(chrom_loc.length() > 2000) {
									   	chrom_loc = chrom_loc.substring(0, 1998);
									   }
									   }
	                       
									   if(cix == pathwayCix) {
									   pathway = tok;
									   if(pathway.length() > 2000) {
									   	pathway = pathway.substring(0, 1998);
									   }
									   }
	 	   
									   // Base-pair positions must be plain numbers; one-character
									   // values are skipped, and anything else non-numeric stops
									   // the run with a message.
									   if(cix == bpStartCix) {
									   if(tok != null && tok.trim().length() > 1) {
									   	try {
									   		bp_start = Long.parseLong(tok.trim());
									   	}
									   	catch(NumberFormatException nfe) {
									   		line_err_msg = "Base Pair Start must be numeric, instead got \"" + tok + "\"";
									   		throw nfe;
									   	}
									   }
									   }
	 	   
									   if(cix == bpStopCix) {
									   if(tok != null && tok.trim().length() > 1) {
									   	try {
									   		bp_stop = Long.parseLong(tok.trim());
									   	} catch(NumberFormatException nfe) {
									   		line_err_msg = "Base Pair Stop must be numeric, instead got \"" + tok + "\"";
									   		throw nfe;
									   	}
									   }
									   }
	     
									   if(cix == strandCix) {
									   strand = tok;
									   if(strand.length() > 2000) {
									   	strand = strand.substring(0, 1998);
									   }
									   }
	 	   
									   if(cix == ensemblCix) {
									   ensembl = tok;
									   if(ensembl.length() > 2000) {
									   	ensembl = ensembl.substring(0, 1998);
									   }
									   }
	                       
									   if(cix == proteinRefSeqCix) {
									   protein_refseq = tok;
									   if(protein_refseq.length() > 2000) {
									   	protein_refseq = protein_refseq.substring(0, 1998);
									   }
									   }
	                               
									   if(cix == bioSeqTypeCix) {
									   bioseq_type = tok;
									   if(bioseq_type.length() > 100) {
										   	bioseq_type = bioseq_type.substring(0, 99);
									   }
									   }
	 	   
									   // The clone-id column feeds CLONEID only when arrayType
									   // starts with cDNA; for other types the same column is
									   // stored as SEQUENCE, which allows 2000 characters.
									   if(cix == cloneIdCix) {
									   if(arrayType.startsWith("cDNA")) {
										   cloneid = tok;
										   if(cloneid.length() > 100) {
										   	cloneid = cloneid.substring(0, 99);
										   }
									   }
									   else {
										   seq = tok;
										   if(seq.length() > 2000) {
										   	seq = seq.substring(0, 1998);
										   }
									   }
	 				   }

									   if(cix == rptUsageCix) {
									   rpt_usage = tok;
									   if(rpt_usage.length() > 100) {
										   	rpt_usage = rpt_usage.substring(0, 99);
									   }
									   }
	 	   
									   if(cix == ctlTypeCix) {
									   ctl_type = tok;
									   if(ctl_type.length() > 50) {
										   	ctl_type = ctl_type.substring(0, 49);
									   }
									   }
	
									   if(cix == designCix) {
									   designation = tok;
									   if(designation.length() > 100) {
										   	designation = designation.substring(0, 99);
									   }
									   }
	 	     
			 			}  // ----end of while(tkr.hasMoreTokens() loop
	
						
						// when no refseq is given, an NM_ genbank accession is used as refseq accession
						if (genebank_orig.length() > 0 && refseq.length() < 1) {
						  StringTokenizer stkr = new StringTokenizer(genebank_orig, " :;,/\t\n");
						  String d=genebank_orig;
						  while (stkr.hasMoreTokens()) {
						    d = stkr.nextToken();
                if (d == null || d.length() <= 0 || (!d.startsWith("NM_")) ) continue;

                // Each NM_ token is cut at its first dot and reduced to its first two underscore
                // parts.
                if (d.indexOf(".") != -1) {
                        d = d.substring(0, d.indexOf("."));
                }
                if (d.indexOf("_") != -1) { // try to get most root refseq:   ZP_00111_1 -> ZP_00111
                  String[] gg = d.split("_");
                  if (gg.length > 1)
                    d = gg[0] + "_" + gg[1];
                }
              }  // while

              // Capped like the GeneBank value: more than 40 characters keeps the first 38.
              if (d.length() > 40) {
                  d = d.substring(0, 38);
              }

						  refseq=d;
						}    //  if (len > 0 and refseqlen<1)
						
					// With no position parts the manufacturer id is used, and with one part its
					// coordinate is used. Several parts are joined as type:value pairs with '-':
					// locType {Block,Row,Col} and coords {1,3,5} give "Block:1-Row:3-Col:5" once
					// the leading '-' is removed.
					if (locType.length == 0) {
						pos_descr_mfr = gen_id_mfr;
					} else if (locType.length == 1) {
							pos_descr_mfr = coords[0];
					} else {
						for( int j=0; j<locType.length; j++) {
							pos_descr_mfr += "-" + locType[j] +":" + coords[j];
							}
						if (pos_descr_mfr.length() > 1) {
							pos_descr_mfr =pos_descr_mfr.substring(1);
						}
					}
	           
					int[] row_col = new int [2];
					// Row and column are computed for every line except in an update keyed by
					// NoLocConverter, whose WHERE uses POS_DESCR_MFR; row_col then stays {0,0}.
					if(! opt.equals("update") || ! converterName.equals("NoLocConverter") ) {
					  if (locTypeCix.length < 2) {
					    coords = new String[] { dataline_count+"" };
					  }
					  // This if has no braces, so only the println depends on it; getRowCol runs
					  // for every line that reaches this block, and a CoordsConversionException
					  // ends the run.
					  if (dataline_count < 2)
					    System.out.println("coords for conversion = " + coords) ;
					    coordsConverter.getRowCol(coords, row_col);
					}

					// Converter names starting with Affy get extra cleanup: unigene stops at the
					// first "//", "/// " separators are removed from swiss, and genebank is cut at
					// its first dot.
					if (converterName.startsWith("Affy")) {
						if (unigene.indexOf("//") != -1) {
						   unigene = unigene.substring(0, unigene.indexOf("//")).trim();
						}
						if (swiss.indexOf("/// ") != -1) {
						   swiss=swiss.replaceAll("/// ", "");
						}
	        			if (genebank.indexOf(".") != -1) {
						   genebank = genebank.substring(0,genebank.indexOf(".")).trim();
						}
					}			
					int i = 1;
					// The insert binds all 48 columns in column-list order. Absent local text
					// values are empty strings, and numeric columns without a value get SQL NULL.
					if( opt.equals("insert")) {
						pstmt.setInt(i++, row_col[0]);
						pstmt.setInt(i++, row_col[1]);
						pstmt.setString(i++, null);     // pos_col_alt
				
						pstmt.setString(i++, pos_descr_mfr);
						pstmt.setString(i++, arrayName);
			   		pstmt.setString(i++, genebank);
			  		pstmt.setString(i++, gen_id_mfr);
			  		pstmt.setString(i++, gen_descr_mfr);
			  		pstmt.setString(i++, locus_orig);
			  		pstmt.setString(i++, classid);
			 			pstmt.setString(i++, classification);
			 			pstmt.setString(i++, classification2);
			 			pstmt.setString(i++, classification3);
	        			pstmt.setString(i++, description);
	 	   
			 			// The parsed locus id fills both LOCUSID_MFR and LOCUSID.
			 			if(slocus_mysql != null) {
			 				pstmt.setLong(i++, slocus_mysql);
			 				pstmt.setLong(i++, slocus_mysql);
			 			}
			 			else {
			 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
			 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
			 			}
			 			pstmt.setString(i++, swiss);
			  		// unigene fills both UNIGENEID and CURRENT_UNIGENEID.
			  		pstmt.setString(i++, unigene);
			  		pstmt.setString(i++, unigene);
			  		pstmt.setString(i++, genename);
	        	pstmt.setString(i++, designation);
	 	   
			  		pstmt.setString(i++, bioseq_type);
			  		pstmt.setString(i++, cloneid);
			  		pstmt.setString(i++, rpt_usage);
			  		pstmt.setString(i++, ctl_type);
	        			pstmt.setString(i++, seq);
	 	   			
			 			pstmt.setString(i++, rpt_id);
			 			pstmt.setString(i++, annotation);
	 	   
	 	   		  pstmt.setString(i++, refseq_mfr);
	 	   		  pstmt.setString(i++, refseq);
			 			pstmt.setString(i++, chrom_loc);
			 			pstmt.setString(i++, pathway);
	 	   
			 			if(bp_start != null) {
			 				pstmt.setLong(i++, bp_start);
			 			}
			 			else {
			 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
			 			}
	 	   
			 			if(bp_stop!=null) {
			 				pstmt.setLong(i++, bp_stop);
			 			}
			 			else {
			 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
			 			}
	 	   
	 	   		  pstmt.setString(i++, strand);
	 	   		  pstmt.setString(i++, ensembl);
	 	   		  pstmt.setString(i++, protein_refseq);
	 	   		  pstmt.setString(i++, sLocusTag);
	 	   		  pstmt.setString(i++, sIPI_ID);
	 	   		  pstmt.setString(i++, sIPI_Desc);
	 	   		  pstmt.setString(i++, sCompound_CAS);
	 	   		  pstmt.setString(i++, sCompound_Name);
	 	   		  
	 	   		  // A negative weight means none was parsed, so NULL is stored.
	 	   		  if(dMolecular_weight < 0) {
			 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
			 			}
			 			else {
			 				pstmt.setDouble(i++, dMolecular_weight);
			 			}
	 	   		  
	 	   		  pstmt.setString(i++, sMW_Formula);
	 	   		  
	 	   		  if(sTax_ID == Long.MIN_VALUE) {
			 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
			 			}
			 			else {
			 				pstmt.setLong(i++, sTax_ID);
			 			}
	 	   		  
	 	   		  pstmt.setString(i++, sGI_ID);
	 	   		  pstmt.setString(i++, sSMILES);
	 	   		  pstmt.setString(i++, sInChI);
			 			
		 		}
		 		else if( opt.equals("update")) {
		 			if(genebankCix != -1){
		 	 			pstmt.setString(i++, genebank);
		 			}
		 			if(mfrIdCix != -1){
		 	 			pstmt.setString(i++, gen_id_mfr);
		 			}
		 			if(mfrDescrCix != -1){
		 	 			pstmt.setString(i++, gen_descr_mfr);
		 			}
		 			if(locusCix != -1){
		 	 			pstmt.setString(i++, locus_orig);
		 			}
		 			if(classIdCix != -1){
		 	 			pstmt.setString(i++, classid);
		 			}
		 			if(classCix != -1){
		 	 			pstmt.setString(i++, classification);
		 			}
		 			if(classCix2 != -1){
		 	 			pstmt.setString(i++, classification2);
		 			}
		 			if(classCix3 != -1){
		 	 			pstmt.setString(i++, classification3);
		 			}
		 			if(descrCix != -1){
		 	 			pstmt.setString(i++, description);
		 			}
		 			if(locusCix != -1){
		 	 			if(slocus_mysql != null) {
		 	 				pstmt.setLong(i++, slocus_mysql);
		 	 				pstmt.setLong(i++, slocus_mysql);
		 	 			}
		 	 			else {
		 	 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
		 	 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
		 	 			}
		 			}
		 			if(swissCix != -1){
		 	 			pstmt.setString(i++, swiss);
		 			}
		 			if(unigeneCix != -1){
		 	 			pstmt.setString(i++, unigene);
		 			}
		 			if(unigeneCix != -1){
		 	 			pstmt.setString(i++, unigene);
		 			}
		 			if(genenameCix != -1){
		 	 			pstmt.setString(i++, genename);
		 			}
		 			if(designCix != -1){
		 	 			pstmt.setString(i++, designation);
		 			}
		 			if(bioSeqTypeCix != -1){
		 	 			pstmt.setString(i++, bioseq_type);
		 			}
		 			if(cloneIdCix != -1 && arrayType.startsWith("cDNA")){
		 	 			pstmt.setString(i++, cloneid);
		 			}
		 			if(rptUsageCix != -1){
		 	 			pstmt.setString(i++, rpt_usage);
		 			}
		 			if(ctlTypeCix != -1){
		 	 			pstmt.setString(i++, ctl_type);
		 			}
		 			if(cloneIdCix != -1 && !arrayType.startsWith("cDNA")){
		 	 			pstmt.setString(i++, seq);
		 			}
		 			if(rptIdCix != -1){
		 	 			pstmt.setString(i++, rpt_id);
		 			}
		 			if(annotationCix != -1){
		 	 			pstmt.setString(i++, annotation);
		 			}
		 			if(refseqCix != -1){
		 	 			pstmt.setString(i++, refseq_mfr);
		 			}
		 			if(refseqCix != -1){
		 	 			pstmt.setString(i++, refseq);
		 			}
		 			if(chromLocCix != -1){
		 	 			pstmt.setString(i++, chrom_loc);
		 			}
		 			if(pathwayCix != -1){
		 	 			pstmt.setString(i++, pathway);
		 			}
		 			if(bpStartCix != -1){
		 	 			if(bp_start != null) {
		 	 				pstmt.setLong(i++, bp_start);
		 	 			}
		 	 			else {
		 	 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
		 	 			}
		 			}
		 			if(bpStopCix != -1){
		 	 			if(bp_stop != null) {
		 	 				pstmt.setLong(i++, bp_stop);
		 	 			}
		 	 			else {
		 	 				pstmt.setNull(i++, java.sql.Types.NUMERIC);
		 	 			}
		 			}
		 			if(strandCix != -1){
		 	 		  pstmt.setString(i++, strand);
		 			}
		 			if(ensemblCix != -1){
		 	 		  pstmt.setString(i++, ensembl);
		 			}
		 			if(proteinRefSeqCix != -1){
		 	 		  pstmt.setString(i++, protein_refseq);
		 			}
		 			if(locusTagCix != -1){
		 	 		  pstmt.setString(i++, sLocusTag);
		 			}
		 			if(ipi_ID_Cix != -1){
		 	 		  pstmt.setString(i++, sIPI_ID);
		 			}
		 			if(ipi_desc_Cix != -1){
		 	 		  pstmt.setString(i++, sIPI_Desc);
		 			}
		 			if(compound_cas_Cix != -1){
		 	 		  pstmt.setString(i++, sCompound_CAS);
		 			}
		 			if(compound_name_Cix != -1){
		 	 		  pstmt.setString(i++, sCompound_Name);
		 			}
		 			if(molecular_weight_Cix != -1){
		 	 		  pstmt.setDouble(i++, dMolecular_weight);
		 			}
		 			if(MW_Formula_Cix != -1){
		 	 		  pstmt.setString(i++, sMW_Formula);
		 			}
		 			if(tax_ID_Cix != -1){
		 	 	    pstmt.setLong(i++, sTax_ID);
		 			}
		 			if(GI_ID_Cix != -1){
		 	 		  pstmt.setString(i++, sGI_ID);
		 			}
		 			if(SMILES_Cix != -1){
		 	 		  pstmt.setString(i++, sSMILES);
		 			}
		 			if(InChI_Cix != -1){
		 	 		  pstmt.setString(i++, sInChI);
		 			}
		 			pstmt.setString(i++, pos_descr_mfr);

		 			// where conditions
		 			pstmt.setString(i++, arrayName);
       			// These key binds match the WHERE chosen when the SQL was built: manufacturer id,
       			// position description, or converted row and column.
       			if(converterName.equals("AffyLocConverter")) {
		 	  			pstmt.setString(i++, gen_id_mfr);
		 			}  else if(converterName.equals("NoLocConverter")) {
              pstmt.setString(i++, pos_descr_mfr);
          } else {
        	  pstmt.setInt(i++, row_col[0]);
		 	  			pstmt.setInt(i++, row_col[1]);
						}
          if (dataline_count < 5) {
        	  System.out.println("updating spot,  GEN_ID_MFR=" + gen_id_mfr  
        	      + ", LOCUSTag=" + sLocusTag
                 + ", pos_descr_mfr=" + pos_descr_mfr + " where arraytypename =" + arrayName
        	   + " and POS_DESCR_MFR=" +  pos_descr_mfr);
          }
		 				}

		 				// Progress text is posted every 100 lines.
		 				if (dataline_count % 100 == 0 && prog_dlg != null) {
		 					prog_dlg.post("Updated " + dataline_count + " spots.");
		 				}
		 				pstmt.addBatch();
		 				// Executes every pstmt_per_batch lines, and each executed batch adds its
		 				// statement count to good_dataline_count. With 25 lines and a batch of 10
		 				// it adds 10, then 10, then 5 for the stragglers, a total of 25.
		 				if(dataline_count % pstmt_per_batch == 0) {
		 					int results[] = pstmt.executeBatch();
		 					good_dataline_count += results.length;
		 				}
			 		}   // ----end of while line
			 	
		 			int results[] = pstmt.executeBatch();   // stragglers
      			if(results != null) {
					 	good_dataline_count += results.length;
				 	}
				} catch(CoordsConversionException cce) {
					String ccmsg = "convertor error On data line # " + dataline_count + ": " + cce.getMessage() + ", coords = " + cce.getCoords()
							 + ", original line = " + line;
					System.out.println(ccmsg);
					cce.printStackTrace();
					bad_lines.add(ccmsg);

		 		} catch(SQLException sqle) {
					// The error is attributed to the current line, although it may come from any
					// statement in the batch just executed; the buffered recent lines added later
					// cover that batch.
					bad_lines.add("sql error On data line # " + dataline_count + ": " + sqle.getMessage() + ", line = " + line);

		 		} catch(NumberFormatException nfe) {
					bad_lines.add("Number format error on line " + dataline_count + ", " + (line_err_msg != null? line_err_msg :"") + " line = " + line);
		 		}
		    
		 	if( opt.equals("insert")) {
				// For one-coordinate layouts (except Rat12LocConverter), rows are recomputed from
				// the line count: 1000 lines with 12 columns gives 1000/12+1 = 84 rows.
				// numberofspots stores the line count itself, 1000, not 84*12.
				if(locTypeCix.length < 2 && ( ! converterName.equals("Rat12LocConverter")) ) {
					numRows = dataline_count / numCols + 1; // dataline_count and numCols already valid here
					numSpots = numRows * numCols;
						   
		   	 		 // The name is inlined with its quotes escaped rather than bound.
		   	 		 stmt.executeUpdate("update ARRAYTYPE set numberrows=" + numRows + ", rowsperblock=" + numRows + ", numberofspots= " + dataline_count + " where arraytypename = '" + Utils.escapeQuotes(arrayName) + "'");
				} else {
					stmt.executeUpdate("update ARRAYTYPE set numberofspots= " + dataline_count + " where arraytypename = '" + Utils.escapeQuotes(arrayName) + "'");
				}
		 	}	

			   if (stmt != null) {
			  	 stmt.close();
			   }
			   if (pstmt != null) {
			  	 pstmt.close();
			   }

			   if (is != null) {
			  	 is.close();
			   }

			   // Any shortfall rolls everything back, including the ARRAYTYPE row on insert; a
			   // shortfall means an exception stopped the loop or the batches reported fewer
			   // results.
			   if (dataline_count != good_dataline_count) {    // user aborted, or some exceptions occurred
			  	 final int good_dataline_count_ = good_dataline_count;
			  	 // Shown later on the event thread. With batching, the last buffered raw lines are
			  	 // appended so the user sees the lines that were in flight.
			  	 SwingUtilities.invokeLater(new Runnable() {
			  	 	public void run() {
			  	 		if(pstmt_per_batch > 1) {
			  	 			bad_lines.addAll(batch_buffer_list);
			  	 		}
			  	 		displayBadRecords(bad_lines, good_dataline_count_);
			  	 	}
			  	 });

			  	 conn.rollback();
			   }

			   else {
			  	 	if(prog_dlg != null) {
						prog_dlg.postSetRange(0, 100);
		    		}
			  	 
			  	 	// Runs the database procedures on this same connection before the commit, so a
			  	 	// failure or a cancel there also rolls back.
			  	 	updateSpots(arrayName, conn, prog_dlg);
			   		prog_dlg.postSetRange(0, 100);
						prog_dlg.post("Updating counts", 20);

						// On update the old statistics rows are removed first, so
						// insertStatisticTable does not add a second set.
						if(opt.equals("update")){
							deleteStatInfo(conn, arrayName);
						}
			  	 	insertStatisticTable(conn, arrayName);
			  	 	
			  	 	// The single commit for the ARRAYTYPE row, the stored file, the spots, the
			  	 	// procedure updates and the statistics.
			  	 	conn.commit();
			  	 	
			  				JPanel msg_panel = new JPanel();
			  				msg_panel.setLayout(new BorderLayout());
			  				msg_panel.add(new JLabel("<html><body>Updating GOFFA info.<br>This background process will take a while, you can continue to use other ArrayTrack functions<br>"
			  					  	 	 +"in the mean time. Please keeps ArrayTrack open until the completion dialog shows. If you want to<br>"
			  				  	 	 +"use GOFFA functions on this arraytype, please reopen GOFFA library after this process is finished.</body></html> "), BorderLayout.CENTER);
			  				// Blocks this worker until the user closes the message; the following
			  				// steps run only after that.
			  				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), msg_panel, "Update GOFFA Statistic Info", JOptionPane.INFORMATION_MESSAGE );

							new UpdateOneArray(arrayName,
							ArrayTrackDesk.getSharedInstance().getPathwayConnectString());
			  				SwingUtilities.invokeLater(new Runnable() {
			  					public void run() {
			  						if (inputForm != null) {
										inputForm.addNewArray(arrayName);
			  						}
			  					}
			  				});
			  	 	}
			   }
			   catch(Exception e) {
				  // Any other failure, including a cancel and a missing vendor name, rolls back
				  // and tells the user that nothing took effect.
				  try {
				  e.printStackTrace();
				  if(conn != null) {
				  	conn.rollback();
				  }
			  	 final boolean cancelled = (e instanceof UserCanceledException ? true :false);
			  	 Utils.postDialog((cancelled ? "Cancelled" :"Error during import " + e.getMessage()) + ": No changes took effect.", 
			  							(cancelled ? "Cancelled" :"Error"), (cancelled ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE));
				  } catch (SQLException se) {
					se.printStackTrace();
					Utils.postDialog("Error during import " + se.getMessage() + ". No changes took effect.", "Error", JOptionPane.ERROR_MESSAGE);
				  }
		    }
			finally {
				// Timing is logged and the dialog closed on every exit path, including the early
				// returns above.
				final long end_time = System.currentTimeMillis();
				final long time_esplased = (end_time - start_time)/1000;

				System.out.println("ModifyData time cost=" + time_esplased + " seconds");
				if (prog_dlg != null) {
                   prog_dlg.postClose();
                }
				try {
					if (conn != null) {
						conn.close();
					}

					if(stmt != null) {
						stmt.close();
					}
					if (pstmt != null) {
						pstmt.close();
					}

				} catch(SQLException se) {
					System.err.println("Trying to cleanup connection for data inserts: " + se);
					se.printStackTrace();
					}
				}
			} //modifyData()

	// keeps the most recent data lines for the error report
	private void update_Batch_Buffer(final String entry) throws InterruptedException {
        if (batch_buffer_list.remainingCapacity() < 1) {
        	batch_buffer_list.poll();
        }

        batch_buffer_list.add(entry);
    }

	/**
	 * Fills three statistics tables for one array type with counts of distinct locus ids among its
	 * spots: per goid, per pathway maptitle and source, and totals for all goid links and for two
	 * pathway sources. Uses the caller's connection without committing, so the rows join the
	 * caller's transaction. On an existing type, call deleteStatInfo first to avoid doubled rows.
	 */
	public void insertStatisticTable (Connection conn, String array_name) throws SQLException {
		//"Go term","locus count","probe count"
		String statistic_sql_1 =  "insert /*append*/ into STATISTIC_ARRAYTYPE_LOCUSGO " +
						    " select s.arraytypename, lg.goid, count(distinct s.locusid), '' " +
                "from locusgo lg, spot s " +
								" where s.arraytypename = ? and s.locusid = lg.locusid " +
								"group by goid, arraytypename";

		//Pathway, Source, LocusCount, count(DISTINCT s.locusid);
		String statistic_sql_2 = "insert /*append*/ into STATISTIC_ARRAYTYPE_PATHWAY " +
							" select s.arraytypename, p.maptitle, p.source, count(distinct s.locusid), '' " +
              "from pathwayall p, spot s " +
							" where s.arraytypename = ? and s.locusid = p.locusid " +
							" group by p.maptitle, p.source, s.arraytypename";

		//Ontology  Count
		String statistic_sql_3 = "insert /*append*/ into STATISTIC_GENE_TOTALCOUNT " +
                       " select s.arraytypename, 'LOCUSGO', count(distinct s.locusid), '' " +
                       "from locusgo p, spot s  " +
                       " where s.arraytypename = ? and  s.locusid = p.locusid " +
                       " group by s.arraytypename";

		//PathwayAll info
		String statistic_sql_31 = "insert /*append*/ into STATISTIC_GENE_TOTALCOUNT " +
															" select s.arraytypename, 'PATHWAYALL_KEGG', count(distinct s.locusid), '' " +
															"from pathwayall p, spot s  " +
															" where s.arraytypename = ? and  s.locusid = p.locusid and p.source = 'KEGG' " +
															" group by s.arraytypename";

		String statistic_sql_32 = "insert /*append*/ into STATISTIC_GENE_TOTALCOUNT " +
																" select s.arraytypename, 'PATHWAYALL_PATHART', count(distinct s.locusid), '' " +
																"from pathwayall p, spot s  " +
																" where s.arraytypename = ? and  s.locusid = p.locusid and p.source = 'PATHART' " +
																" group by s.arraytypename";

		// Shared tail of the three organism updates: the type's category in upper case selects a
		// species name, and any other value gives OTHERS. The name is inlined with its quotes
		// escaped.
		String update_sql = " set s.organism = (select decode( upper(a.category),  " +
        "'RAT', 'Rattus norvegicus', 'MOUSE', 'Mus musculus', 'HUMAN', 'Homo sapiens', 'OTHERS') " +
        " from arraytype a "+
        " where s.arraytypename = a.arraytypename) " +
        " where s.arraytypename = '" + Utils.escapeQuotes(array_name) + "'";

		PreparedStatement pstmt;
		pstmt = conn.prepareStatement(statistic_sql_1);
		pstmt.setString(1, array_name);

		pstmt.executeUpdate();
		pstmt = conn.prepareStatement(statistic_sql_2);
		pstmt.setString(1, array_name);
		pstmt.executeUpdate();

		pstmt = conn.prepareStatement(statistic_sql_3);
		pstmt.setString(1, array_name);
		pstmt.executeUpdate();

		pstmt = conn.prepareStatement(statistic_sql_31);
		pstmt.setString(1, array_name);
		pstmt.executeUpdate();

		pstmt = conn.prepareStatement(statistic_sql_32);
		pstmt.setString(1, array_name);
		pstmt.executeUpdate();

		// Organism is filled after the inserts, so it covers the rows just added.
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("update STATISTIC_ARRAYTYPE_LOCUSGO s " + update_sql);
		stmt.executeUpdate("update STATISTIC_ARRAYTYPE_PATHWAY s " + update_sql);
		
		stmt.executeUpdate("update STATISTIC_GENE_TOTALCOUNT s " + update_sql);

		stmt.close();
		pstmt.close();
	}

	/**
	 * Splits the stored positionformat on '-', so "Block-Row-Col" gives three names. Returns null
	 * when no row matched or the format is empty. Uses the shared connection, which it does not
	 * close.
	 */
	protected String[] loadArrayLocType(String array_name) {
		String[] loc_type = null;
		String pf = "";

		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement("select positionformat from arraytype where arraytypename = ?");
			stmt.setString(1, array_name);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				pf = rs.getString(1);
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("!!! Error when load arraytypeloc sql error " + sqle.getMessage());
		}

		if( pf.length()>0 ) {
			loc_type = pf.split("-");
		}
		return loc_type;
	}

	/**
	 * Shows the error list with OK and Save Log buttons and reopens it until OK is chosen. Save
	 * Log hands the list to Utils.promptSaveLogFile and confirms when that returns true. With no
	 * good lines, the heading reports a total failure and uses an error icon.
	 */
	protected static void displayBadRecords(List<String> bad_lines, int goodline_count) {
		JList bad_lines_jlist = new JList(bad_lines.toArray());
		JScrollPane badlines_scroller = new JScrollPane(bad_lines_jlist);
		badlines_scroller.setPreferredSize(new Dimension(400, 200));
		JPanel badlines_panel = new JPanel (new BorderLayout());
		badlines_panel.add(badlines_scroller, BorderLayout.CENTER);
		Object[] options = {"OK", "Save Log"};

		boolean isDone = false;
		int msg_type = JOptionPane.INFORMATION_MESSAGE;

		if (goodline_count == 0) {
			badlines_panel.add(new JLabel("<html><body>None of the file's data and/or coordinates could be understood,<br>so no changes were made in the database.<br>"
					+ "Here are the specific error messages for the lines: </body></html>"), BorderLayout.NORTH);
			msg_type = JOptionPane.ERROR_MESSAGE;
		}
		else {
			badlines_panel.add(new JLabel("<html><body>" + bad_lines.size() + " bad lines were encountered.<br>"
					+ "so no changes were made in the database.<br><br>Here are the specific errors for bad lines:</body></html>"), BorderLayout.NORTH);
			msg_type = JOptionPane.INFORMATION_MESSAGE;
		}

		while(!isDone){
			int answer = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), badlines_panel, "Job failed", JOptionPane.DEFAULT_OPTION,
					msg_type, null, options, options[1]);
			if (answer == 0){
				isDone = true;
			} else {
				if (Utils.promptSaveLogFile(bad_lines))
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Log saved successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
			}
		}

	}

	/**
	 * Writes the stored file of array_name to <name>.txt in a chosen folder; a missing row or an
	 * empty BLOB writes nothing and shows nothing. The folder's parent is remembered in
	 * fileBrowsingDir for the next chooser.
	 */
	public void  userExport(String array_name){
		if(fileBrowsingDir == null) {
			// The first time, browsing starts at the file-separator path.
			fileBrowsingDir = System.getProperty("file.separator");
		}

		JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
		file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		file_dlg.setDialogTitle("Select folder for Exporting original array type file");

		if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
			File sel_dir = file_dlg.getSelectedFile();
			fileBrowsingDir = sel_dir.getParent();

			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				Blob blob = null;

				conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
				stmt =  conn.prepareStatement("select arraytypefile from arraytype where arraytypename = ?");
				stmt.setString(1, array_name);
				rs = stmt.executeQuery();
				if(rs.next()) {
					blob = rs.getBlob(1);
					// A zero-length BLOB is treated as having no stored file.
					if(blob.length() == 0) {
						blob = null;
					}

					if( blob!=null ) {
						try {
							File array_file = new File(sel_dir, array_name + ".txt");  // always export original arraytype file as .txt
							FileUtilities.writeBlobToFile(blob, array_file, false);
						}

						catch(Exception ioe) {
							ioe.printStackTrace();
							JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "array document failed to export");
						}
					}
				}
			rs.close();
			if(stmt != null) {
				stmt.close();
			}

				if(conn != null) {
					conn.close();
				}
			} catch (SQLException sqle) {
				System.out.println("error export arraytype for array " + array_name + "; " + sqle.getMessage());
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Couldn't export array file", "Export error", JOptionPane.ERROR_MESSAGE);
			}
		}

	}


	/**
	 * Same pattern as arrayTypeImport, but runs modifyData with "update", changing the spots of an
	 * existing type in place.
	 */
	public void arrayTypeUpdate() {
		ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Updating Arraytype Data", false);
		prog_dlg.getMessageLabel().setPreferredSize(new Dimension(350, 100));  // for wide stack traces
		prog_dlg.setVisible(true);

		final ProgressDialog prog_dlg_final = prog_dlg;
		(new Thread() {
			public void run() {
				try {
					modifyData("update", prog_dlg_final);
				}
				finally {
					prog_dlg_final.postClose();
				}
			}
		}).start();

	}
	
	// refseq retrieving/uploading tool
	public void refseqUpdate () {
		// The chooser carries an accessory with the checkbox, the type list and a label field.
		// updateSpotRefSeq runs in the background, with the label text, only when no regular file
		// results: the box is ticked or the selection is not a file.
		JCheckBox ck = new JCheckBox("Use refseq_mfr stored in DB(spot table)");
		JPanel p0 = new JPanel();
		p0.setLayout(new FlowLayout(FlowLayout.LEFT));
		p0.add(ck);
		
		JLabel chip_label = new JLabel("Select ArrayType to Update:");
		final JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(chip_label);
		
		arrayList = new JList();   // construction modified to work with JFileChooser dialog
		loadArrayToList();
		final JScrollPane array_scroll = new JScrollPane(arrayList);
		array_scroll.setPreferredSize(new Dimension(200, 130));			
		
		final JLabel label_l = new JLabel("Label:");
		JTextField label_f = new JTextField("DEFAULT", 10);
		
		final JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
		options_panel.add(p0);
		options_panel.add(p1);
		options_panel.add(array_scroll);
		options_panel.add(label_l);
		options_panel.add(label_f);
		
		String fileBrowsingDir = System.getProperty("file.separator");
		JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
		file_dlg.setDialogTitle("Choose Array Information File for Updating");			
		file_dlg.setAccessory(options_panel);
				
		if (file_dlg.showOpenDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
			arrayName = arrayList.getSelectedValue().toString();
				
			// "--Select--" is treated as no selection, and nothing runs.
			if (arrayName.equals("--Select--")) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select arraytype for updating", "Select Arraytype", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (ck.isSelected()) {
				dataFile = null;
			} else {
				dataFile = file_dlg.getSelectedFile();
			}

			if(dataFile == null || (!dataFile.isFile())) {
				new Thread() {
					public void run() {
						updateSpotRefSeq (arrayName, label_f.getText());
					}
				}.start();
			}
		}
	}

	public void arrayTypeExport() {
		arrayTypeExport(null);   // wrapper for general call
	}


	/**
	 * With a null name the chooser shows a type list. A missing stored file gives an information
	 * message; an unknown name or an I/O failure gives an export error.
	 */
	public void arrayTypeExport(String array_type) {    // string is optional
		JFileChooser file_dlg = (fileBrowsingDir != null? new JFileChooser(fileBrowsingDir) :new JFileChooser());
		file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		file_dlg.setDialogTitle("Select folder for Exporting array information");


		if(array_type == null) {
			JLabel chip_label = new JLabel("Select ArrayType to Export:");
			final JPanel p1 = new JPanel();
			p1.setLayout(new FlowLayout(FlowLayout.LEFT));
			p1.add(chip_label);

			arrayList = new JList();   // construction modified to work with JFileChooser dialog
			loadArrayToList();
			final JScrollPane array_scroll = new JScrollPane(arrayList);
			array_scroll.setPreferredSize(new Dimension(200, 130));

			final JPanel options_panel = new JPanel();
			options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
			options_panel.add(p1);
			options_panel.add(array_scroll);

			JPanel a_panel = new JPanel();
			a_panel.setLayout(new BorderLayout());
			a_panel.add(options_panel, BorderLayout.NORTH);
			file_dlg.setAccessory(a_panel);
		}

		if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
			// An explicit name bypasses the list; otherwise the list selection is used.
			arrayName = (array_type != null ? array_type : arrayList.getSelectedValue().toString());

			if (arrayName.equals("--Select--")) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select arraytype for exporting", "Select Arraytype", JOptionPane.ERROR_MESSAGE);
				return;
			}

			File sel_dir = file_dlg.getSelectedFile();
			// Remembers the folder's parent, so the next chooser opens one level up.
			this.fileBrowsingDir = sel_dir.getParent();

			try {
				boolean info_present = exportArrayTypeInfoToDir(arrayName, sel_dir);
				if (!info_present) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "No array type information file is available for array type " + arrayName, "Not Available", JOptionPane.INFORMATION_MESSAGE);
				}
			} catch(Exception e) {
				System.out.println("error export for arraytype " + arrayName + "; " + e.getMessage());
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Couldn't export array file", "Export error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	Copy the stored arraytypefile BLOB to a file on disk.
	Throws IllegalArgumentException if the specified array type to doesn't exist in the database.
	*/
	public boolean exportArrayTypeInfoToDir (final String array_name, final File sel_dir) throws SQLException, IOException {
		final String file_name = array_name + ".txt";  // always export original arraytype file as .txt

		Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

		PreparedStatement stmt = conn.prepareStatement("select arraytypefile from arraytype where arraytypename=?");
		stmt.setString(1, array_name);
		ResultSet rs = stmt.executeQuery();
		// finally closes the statement and the connection on every path, including the
		// IllegalArgumentException and the early false return.
		try {
			if (!rs.next()) {
				throw new IllegalArgumentException("Array type \"" + array_name + "\" is not valid");
			}

			Blob blob = rs.getBlob(1);
			if(blob != null && blob.length() == 0) {
				blob = null;
			}

			// A null or empty BLOB returns false without creating any file.
			if(blob == null) {
				return false;
			}

			final File array_file = new File(sel_dir, file_name);
			FileUtilities.writeBlobToFile(blob, array_file, false);

		} finally {
			stmt.close();
			conn.close();
		}

		return true;
	}


	/**
	 * Like exportArrayTypeInfoToDir, but writes to the given file instead of <name>.txt in a
	 * folder; it returns false for a null or empty BLOB and throws IllegalArgumentException for an
	 * unknown name.
	 */
	public boolean exportArrayTypeInfoToFile (final String array_name, File output_array_file) throws SQLException, IOException {
		final Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

		PreparedStatement stmt = conn.prepareStatement("select arraytypefile from arraytype where arraytypename=?");
		stmt.setString(1, array_name);
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new IllegalArgumentException ("Array type \"" + array_name + "\" is not valid");
			}

			Blob blob = rs.getBlob(1);
			if (blob != null && blob.length() == 0) {
				blob = null;
			}

			if (blob == null) {
				return false;
			}

			FileUtilities.writeBlobToFile(blob, output_array_file, false);

		} finally {
			stmt.close();
			conn.close();
		}
		return true;
	}


	/** Wrapper for array_type data that is stored in BLOB.  Be sure to delete the file later if no longer needed. */
	public File getArrayTypeInfoFileFromBlob (final String array_name) {
		PreparedStatement stmt = null;
		File array_file = null;
		try {
			// Uses the shared connection, which stays open; only the statement is closed.
			Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
			stmt =  conn.prepareStatement("select arraytypefile from arraytype where arraytypename=?");
			stmt.setString(1, array_name);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				return array_file; // null
			}

			Blob blob = rs.getBlob(1);
			if(blob != null && blob.length() == 0) {
				blob = null;
			}

			if(blob != null) {
				// The temp file name is "blobfile_", then a generated part, then array_name as the
				// suffix. Null is returned for no row, an empty BLOB or any error.
				array_file = File.createTempFile("blobfile_", array_name);
				FileUtilities.writeBlobToFile(blob, array_file, false);
				return array_file;
			}
		}
		catch (IOException ioe) {
			System.out.println(ioe.getMessage());
			return null;
		}
		catch (SQLException sqle) {
			System.out.println(sqle.getMessage());
			return null;
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException se) {
				System.err.println(se);
			}
		}
		return null;
	}


	/**
	 * Errors are only printed, leaving the combo with whatever was added before the failure.
	 */
	protected void loadArrayToCombo(JComboBox combo) {
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs=stmt.executeQuery("SELECT arraytypename FROM Arraytype ORDER BY arraytypename");
			while(rs.next()) {
				String s = rs.getString(1);
				combo.addItem(s);
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("error when load array type" + sqle.getMessage());
		}
	}

	/**
	 * Replaces arrayList's model with every name in alphabetical order; on an SQL error the list
	 * holds the names read before it.
	 */
	protected void loadArrayToList() {
		DefaultListModel list_model = new DefaultListModel();
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs = stmt.executeQuery("SELECT arraytypename FROM Arraytype ORDER BY arraytypename");
			while(rs.next()) {
				String s = rs.getString(1);
				list_model.addElement(s);
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load array type" + sqle.getMessage());
		}
		arrayList.setModel(list_model);
	}

	/**
	 * Fills arrayList like loadArrayToList and also returns a map from name to description.
	 */
	protected Map<String,String> setArrayList() {

		Map<String,String> array_pf = new HashMap<String,String>();
		DefaultListModel list_model = new DefaultListModel();

		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs=stmt.executeQuery("SELECT arraytypename, description FROM Arraytype ORDER BY arraytypename");
			while(rs.next()) {
				String a = rs.getString(1);
				String d = rs.getString(2);
				list_model.addElement(a);
				array_pf.put(a,d);
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load array type" + sqle.getMessage());
		}
		arrayList.setModel(list_model);

		return array_pf;
	}


	/**
	 * One entry per distinct convertername, through GROUP BY.
	 */
	protected void loadConverterCombo(JComboBox combo) {
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			ResultSet rs=stmt.executeQuery("SELECT convertername FROM Arraytype GROUP BY convertername");
			while(rs.next()) {
				String s = rs.getString(1);
				combo.addItem(s);
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("error when load array type" + sqle.getMessage());
		}
	}



	/**
	 * Returns {positionformat, rowblocks, colblocks, rowsperblock, colsperblock, convertername} as
	 * strings; all six stay null when the name is unknown or the query fails.
	 */
	public static  String[] loadArrayTypeInfo(String array_name) {
		String[] loc_info = new String[6];
		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement("select positionformat, rowblocks, colblocks, rowsperblock, colsperblock, convertername from arraytype where arraytypename = ?");
			stmt.setString(1, array_name);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				loc_info[0] = rs.getString(1);	 // positionFormat
				loc_info[1] = rs.getString(2);
				loc_info[2] = rs.getString(3);
				loc_info[3] = rs.getString(4);
				loc_info[4] = rs.getString(5);
				loc_info[5] = rs.getString(6);
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("!!! Error when load arraytypeloc sql error " + sqle.getMessage());
		}
		return loc_info;
	}

	/**
	 * Shows msg with a support contact note appended, as an error dialog.
	 */
	public void complainWithConverter (String msg) {
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), msg + ", contact converter-support@mail.example to get customized converter",
				"Converter Failed", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Calls the updateSpot procedure for array_name on a new connection while a modeless wait
	 * window is shown; after success the window is disposed on the event thread. The thread check
	 * only logs which thread runs this.
	 */
	public void updateSpotJS (final String array_name) {
		if (SwingUtilities.isEventDispatchThread()){
			System.out.println(" is event dispatchthread");
		} else {
			System.out.println(" is not event dispatchthread");
		}

		final Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Commiting... try to complete all gene information, please be patient");
		Connection conn = null;
		CallableStatement cs = null;
		try {
			conn  = ArrayTrackDesk.getSharedInstance().getNewConnection();

			cs = conn.prepareCall("{call updateSpot(?)}");
			cs.setString(1, array_name);
			cs.executeUpdate();
			cs.close();
			conn.close();

			System.out.println("done with update spot on locus");
			SwingUtilities.invokeLater(new Runnable() {
				public void run () {
					loading_splash_window.dispose();
				}
			});
		}
		catch(SQLException sqle) {
			 System.out.println("error calling procedure "+sqle.getMessage());
		}
		finally {
			try {
				if (cs != null) {
					cs.close();
				}
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	
	// utility for RefSeq parsing, returns the text before the first delimiter char
	public static String getFirstToken (String s, String delimiter_s_chars) {
		String r = s;
		// Null or one-character input is returned unchanged, and so is a string made only of
		// delimiters, since the tokenizer then yields nothing. Example: "NM_1.2 // x" with " /"
		// gives "NM_1.2".
		if (s == null || s.length() <= 1) { 
			return s; 
		} else {
			StringTokenizer tkr = new StringTokenizer(s, delimiter_s_chars);
			if (tkr.hasMoreTokens()) {
				r = tkr.nextToken();
			}
		} 
		
		return  r;
	}
	
	// populate separate table named "spot_refseq" with tuples (spot_id, refseq, label, arraytypename)
	public static void updateSpotRefSeq (final String array_name){
		// Uses the label DEFAULT.
		updateSpotRefSeq (array_name, "DEFAULT");
	}
		
	/**
	 * If rows already exist for this type and label, the choice moves to the event thread: delete
	 * them and insert afresh, or insert under the typed label; Cancel does nothing. The two
	 * options are not grouped, so if both are ticked, delete wins, and with neither the typed
	 * label is used. Without existing rows it inserts at once on the calling thread.
	 */
	public static void updateSpotRefSeq (final String array_name, final String label) {
	
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Shared connection; only the statement is closed.
			conn  = ArrayTrackDesk.getSharedInstance().getConnection();
	
			String sql = "select * from spot_refseq sr where rownum = 1 and sr.label=? and arraytypename=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, label);
			stmt.setString(2, array_name);
					ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JRadioButton del_bt = new JRadioButton("Delete Exists");
						JRadioButton new_bt = new JRadioButton("Create as new set");
						JTextField jtf = new JTextField(20);
				
						JPanel opt = new JPanel();
						opt.setLayout(new BoxLayout(opt, BoxLayout.Y_AXIS));
						opt.add(del_bt);
						opt.add(new_bt);
						opt.add(jtf);
				
						int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), opt, "Records exsits in Spot_RefSeq table",JOptionPane.OK_CANCEL_OPTION);
				
						if( answer == JOptionPane.OK_OPTION) {
							if( del_bt.isSelected() ) {
								deleteSpotRefSeq (array_name, label);
								insertSpotRefSeq (array_name, label);
							} else {
								insertSpotRefSeq (array_name, jtf.getText());
							}
						}
							}
						});
				
			} else {
				insertSpotRefSeq (array_name, label);
			}
					rs.close();
		} catch(SQLException sqle) {
			System.out.println("update spotRefSeq for" + array_name + ":" + sqle.getMessage());
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException se) {
				System.err.println(se);
			}
		}
	}
	
	/**
	 * Clears one type's rows in the three statistics tables on the caller's connection without
	 * committing, so the deletes join the caller's transaction.
	 */
	public static void deleteStatInfo (final Connection conn, final String array_type) throws SQLException {
		String del_stat_sql1 = "delete from STATISTIC_ARRAYTYPE_LOCUSGO where arraytypename = ?";
		String del_stat_sql2 = "delete from STATISTIC_ARRAYTYPE_PATHWAY where arraytypename = ?";
		String del_stat_sql3 = "delete from STATISTIC_GENE_TOTALCOUNT where arraytypename = ?";

		for (String del_stat_sql : new String[] {del_stat_sql1, del_stat_sql2, del_stat_sql3}) {
			PreparedStatement stmt = conn.prepareStatement(del_stat_sql);
			stmt.setString(1, array_type);
			stmt.executeUpdate();
			stmt.close();
		}
	}
	
	/**
	 * A null label deletes every label for the type; runs on its own connection and commits.
	 */
	public static void deleteSpotRefSeq (final String array_name,  final String label) {
		Connection conn = null;

		try {
			conn  = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit (false);

			String sql = "";
			if( label != null) {
				sql = "delete from spot_refseq sr where sr.label = ? and arraytypename = ?";
			} else {
				sql = "delete from spot_refseq sr where arraytypename = ?";
			}

			PreparedStatement stmt = conn.prepareStatement(sql);
			int p = 1;
			if (label != null) {
				stmt.setString(p++, label);
			}
			stmt.setString(p, array_name);
			stmt.executeUpdate();
			stmt.close();
			conn.commit();
			conn.close();
		} catch(SQLException sqle) {
			System.out.println("delete spotRefSeq for" + array_name + ":" + sqle.getMessage());
		}
	}

	/**
	 * Builds spot_refseq rows from each spot's REFSEQ_MFR. Every token containing NM_ is cut at
	 * its first dot and reduced to two underscore parts, one row per token, so "NM_111.2 ///
	 * NM_222" gives NM_111 and NM_222 for that spot. Runs on its own connection and commits once
	 * at the end.
	 */
	public static void insertSpotRefSeq (final String array_name,  final String label) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String spotid="", s="", d="";
		PreparedStatement pstmt;
		ResultSet rs;

		try {
			conn  = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit (false);

			String insert_sql = "insert /*append*/ into spot_refseq (spotid, refseq, label, arraytypename) values (?,?,?,?) ";
			pstmt = conn.prepareStatement(insert_sql);

			String sql = "select spotid, refseq_mfr from spot where refseq_mfr is not null and arraytypename=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, array_name);
			// Fetches 500 rows per round trip.
			stmt.setFetchSize(500);
			rs = stmt.executeQuery();

			int count = 0;
			while (rs.next()) {
				spotid = rs.getString(1);
				s = rs.getString(2);

				StringTokenizer tkr = new StringTokenizer(s, " :;,|/\t\n");

				while(tkr.hasMoreTokens()){
					d = tkr.nextToken();
					// Uses indexOf, not startsWith, so NM_ anywhere in the token qualifies.
					if(d == null || d.length() <= 0 || (d.indexOf("NM_") == -1)) {
						continue;
					}

					try {
						if(d.indexOf(".") != -1) {
							d = d.substring(0, d.indexOf("."));
						}

						if(d.indexOf("_") != -1) {
							String gg[] = d.split("_");
							if(gg.length > 1) {
								d = gg[0] + "_" + gg[1];
							}
						}

						pstmt.setString(1,spotid);
						pstmt.setString(2, d.trim());
						pstmt.setString(3, label);
						pstmt.setString(4, array_name);
						pstmt.addBatch();
						count++;

						// The batch size is the static pstmt_per_batch: the value the last
						// modifyData chose, or 10 before any import.
						if(count % pstmt_per_batch == 0) {
							pstmt.executeBatch();
						}
					} catch (SQLException sqlee) {
						System.out.println("skip it " + sqlee.getMessage());
					}
				}  // end while inner loop
			}

			pstmt.executeBatch();
			pstmt.close();

			rs.close();
			conn.commit();
			conn.close();
		} catch(SQLException sqle) {
			System.out.println("spotid=" + spotid + ", ref=" + d);
			System.out.println("insert spotRefSeq for" + array_name + ":" + sqle.getMessage());
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException se) {
				System.err.println(se);
			}
		}
	}

	//************************ update locus_mfr and locus
	public void updateLocusMfr (){
		// Rereads the stored files of two fixed array types, sets LOCUSID_MFR from them through
		// updateLM, and then prints the success, rollback and missing-column lists.
		try {
			missedInfoArrayTypeList = new ArrayList<String>();
			updatedFailedArrayTypeList = new ArrayList<String>();
			updatedArrayTypeList = new ArrayList<String>();

			String sql = "select arraytypename, arraytypefile from arraytype where arraytypename in ('Affy_HG-U95A','Affy_HG-U95A-Av2')";
			Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();

			conn.setAutoCommit (false);

	    BufferedReader is = null;
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			int count = 0;
			while (rs.next()) {
				String array_type = rs.getString(1);

				Blob blob = rs.getBlob(2);
				// Each BLOB is read as a zip, and only its first entry is used.
				ZipInputStream zip_in = new ZipInputStream (blob.getBinaryStream());
				zip_in.getNextEntry ();
				is = new BufferedReader (new InputStreamReader (zip_in));

				// updateLM commits or rolls back each type on this shared connection.
				updateLM(array_type, is, conn);

				count ++;
			}
			System.out.println("----- total " + count);
			System.out.println("----- Success -----");
			for( String a : updatedArrayTypeList) {
				System.out.println(a);
			}
			System.out.println("----- Failed to update -----");
			for( String b : updatedFailedArrayTypeList) {
				System.out.println(b);
			}
			System.out.println("----- MissInfo -----");
			for( String c : missedInfoArrayTypeList) {
				System.out.println(c);
			}
			if( is != null)
				is.close();
			if( rs != null)
				rs.close();
			stmt.close();
			conn.close();
   } catch (IOException ioe) {
  		System.out.println("io:" + ioe.getMessage());
  } catch (SQLException sqle) {
  		System.out.println("sql:" + sqle.getMessage());
  }
}

	// sets locusid_mfr of the array type's spots from a tab delimited annotation file
	protected void updateLM(String array_type, BufferedReader is, Connection conn) throws IOException, SQLException
	{
		// Header columns are found by keyword: upper-cased text containing PROBE and ID marks the
		// manufacturer id; otherwise LOCUS or the gene keyword marks the locus id. A later match
		// overwrites an earlier one. Without both, the type goes to missedInfoArrayTypeList and
		// nothing changes.
		String fieldDelimiters = "\t";
		String header = FileUtilities.readColumnHeadersLine(is, fieldDelimiters, MAX_LINE_LEN, MIN_DELIMS_IN_DATA_ROW);

		StringTokenizer tkr = new StringTokenizer(header, fieldDelimiters, true);
		
		String s;
				
		System.out.println(array_type);
		int cix=0, mfrid_ix=-1, locusid_ix=-1;
		while(tkr.hasMoreTokens()) {
			String tok = tkr.nextToken();

			if(tok.length()==1 && fieldDelimiters.indexOf( tok.charAt(0)) != -1) {
				++cix;
				continue;
			}
			s = tok.toUpperCase();
			if( s.indexOf("PROBE") !=-1 && s.indexOf("ID") !=-1) {
				System.out.println("    mfr_id at " + cix);
				mfrid_ix = cix;
			}
			else if( s.indexOf("LOCUS") !=-1 || s.indexOf("ENTREZ GENE") !=-1) {
				System.out.println("    locus_id at " + cix);
				locusid_ix = cix;
			}
		} //---end of while tkr

		if( mfrid_ix ==-1 || locusid_ix==-1 ) {
			missedInfoArrayTypeList.add(array_type);
			System.out.println("!!!! "+array_type+" has no mfrid or locusid");
			return;
		}

		//---when mfrid_ix and locusid_ix both have values
		cix=0;
		// Matches spots by manufacturer id within the given type.
		String update_sql = "update spot set locusid_mfr = ? where gen_id_mfr = ? and arraytypename = ?";
		PreparedStatement pstmt = conn.prepareStatement(update_sql);

		String line,mfrid,locusid;
		line=mfrid=locusid=null;
		int line_count = 0;
    int good_line_count = 0;
    while( (line = FileUtilities.nextNonBlankLineFrom(is)) != null) {
				line_count++;

				tkr = new StringTokenizer(line, fieldDelimiters, true);

				mfrid="";
				locusid="";

				try {
					cix=0;
					while(tkr.hasMoreTokens()) {
						String tok = tkr.nextToken();

						if(tok.length() == 1 && fieldDelimiters.indexOf(tok.charAt(0)) != -1) { // current token is delimiter
							++cix;
							continue;
						}

						tok = tok.trim();

						// Values starting with "--", equal to NULL, or containing "///" are stored
						// as empty.
						if( tok.startsWith("--") || tok.toUpperCase().equals("NULL") || tok.indexOf("///")!=-1) {
							tok ="";
						}

						if( cix == mfrid_ix) {
							mfrid = tok;
						} else if(cix == locusid_ix) {
							locusid = tok;
						}
					} // end of while hasmoretokens

					pstmt.setString(1, locusid);
					pstmt.setString(2, mfrid);
					pstmt.setString(3, array_type);
					pstmt.addBatch();

					// Same batching as the import; each executeBatch result count adds toward
					// good_line_count.
					if(line_count % pstmt_per_batch == 0) {
					 	int results[] = pstmt.executeBatch();
						 good_line_count += results.length;
					}

				} catch(SQLException sqle) {
					System.out.println(sqle.getMessage());
					System.out.println("xxxx "+line_count+":"+line);
					System.out.println("       mfrid="+mfrid+" : locusid="+locusid);
				}
	    } // --end of while line

		  int[] results = pstmt.executeBatch();
		  if(results != null) {
		  	good_line_count += results.length;
		  }
		  pstmt.close();

		// Commits only when at least one line was read and every line was executed in a batch;
		// otherwise that type's updates are rolled back.
		if( good_line_count == line_count && line_count != 0) {
		  	conn.commit();
		  	updatedArrayTypeList.add(array_type);
		  	System.out.println("done");
		} else {
			conn.rollback();
			updatedFailedArrayTypeList.add(array_type);
			System.out.println("rollback");
		}
	}
	
	
	
	//*************************update affy spot table with Annotation files
	public void setFileForAffy() {
	// user interaction for selecting the array types to update
	JCheckBox ck = new JCheckBox("Use original file stored in DB");
	// Builds a chooser with a multi-select list of types whose vendor contains affy. Choosing
	// several switches the chooser to folders, choosing one to files. On approval arrayNames and
	// dataFile are set; on cancel both become null, which updateAffy treats as a stop.
	JPanel p0 = new JPanel();
	p0.setLayout(new FlowLayout(FlowLayout.LEFT));
	p0.add(ck);

	JLabel chip_label = new JLabel("Select ArrayType to Update:");
	final JPanel p1 = new JPanel();
	p1.setLayout(new FlowLayout(FlowLayout.LEFT));
	p1.add(chip_label);

	arrayList = new JList();   // construction modified to work with JFileChooser dialog
	setAffyArrayList();
	final JScrollPane array_scroll = new JScrollPane(arrayList);
	array_scroll.setPreferredSize(new Dimension(200, 130));

	final JPanel options_panel = new JPanel();
	options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
	options_panel.add(p0);
	options_panel.add(p1);
	options_panel.add(array_scroll);

	String fileBrowsingDir = System.getProperty("file.separator");
	JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);

	// several array types are read from a folder, a single one from a file
	arrayList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent ae) {
        	if (arrayList.getSelectedValues().length > 1) {
        		file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        	} else {
        		file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        	}
		}
	});
	file_dlg.setDialogTitle("Choose Array Information File for Updating");
	file_dlg.setAccessory(options_panel);

	if (file_dlg.showOpenDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
		Object[] oo = arrayList.getSelectedValues();
		arrayNames = new String[oo.length];
		for(int i=0; i<oo.length; i++) {
			arrayNames[i] = oo[i].toString();
		}

		dataFile = file_dlg.getSelectedFile();
	} else {
		arrayNames = null;
		dataFile = null;
	}
}

	//----------Affy annotation files
	public void updateAffy(){
		// Runs the chooser, then the update on the calling thread, then shows the three result
		// lists.
		missedInfoArrayTypeList = new ArrayList<String>();
		updatedFailedArrayTypeList = new ArrayList<String>();
		updatedArrayTypeList = new ArrayList<String>();

		setFileForAffy();

		if(arrayNames == null || dataFile == null) {
			return;
		}
		updateAffy (arrayNames, dataFile);  // could lock up UI unless task is put in background

		//------------------------------------
		JPanel sum_panel = new JPanel();
		sum_panel.setLayout(new BoxLayout(sum_panel, BoxLayout.Y_AXIS));
		sum_panel.add(new JLabel("--- Missing Info List ---"));
		for(String m : missedInfoArrayTypeList ) {
			sum_panel.add(new JLabel(m));
		}
		sum_panel.add(new JLabel("--- SQL Update Failure List ---"));
		for(String f : updatedFailedArrayTypeList ) {
			sum_panel.add(new JLabel(f));
		}
		sum_panel.add(new JLabel("--- Sucessful Update List ---"));
		for(String u : updatedArrayTypeList ) {
			sum_panel.add(new JLabel(u));
		}

		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), sum_panel, "Summarize", JOptionPane.ERROR_MESSAGE );
	}

	/**
	 * A regular file serves one type; a folder serves several, each read from <type>.csv inside
	 * it. One connection with auto-commit off is shared, and each type is committed or rolled back
	 * separately. Progress text is repainted at once because this method holds the thread until it
	 * is done.
	 */
	public void updateAffy(String[] array_type, File data_file)
	{
		if(array_type == null || data_file == null) {
			return;
		}
		
		// A single type paired with a folder is not handled, and the method returns.
		if(array_type.length == 1 && data_file.isFile() == false) {
			return;
		}
		
		// Folders always hold .csv files; a single file is treated as CSV only when its name ends
		// in .csv.
		boolean csv = (data_file.isFile() == false) ? true : (data_file.getName().toLowerCase().endsWith(".csv"));
		String file_name = "";
		String delim = "\t";
    	BufferedReader is = null;
    	
		JDialog dlg = new JDialog(ArrayTrackDesk.getSharedInstance(), "Update Array Type", false);
		dlg.setSize(600, 60);
		JLabel infoLabel = new JLabel("Update array type, be patient please...");
		dlg.add(infoLabel);
		dlg.setResizable(false);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		dlg.setLocation((int)((screenSize.getWidth() - dlg.getWidth()) / 2), ((int)(screenSize.getHeight() - dlg.getHeight()) / 2));
		dlg.setAlwaysOnTop(true);
		dlg.setVisible(true);
		
		infoLabel.paintImmediately(0,0, Integer.MAX_VALUE, Integer.MAX_VALUE);

		try {  
	        Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

	    	// Loops over the types; a missing .csv file is noted and the next type is tried.
	    	for( int i = 0; i < array_type.length; i++) {
	    		if(data_file.isFile() == false) {
	    			file_name = array_type[i] + ".csv";
	    			File f = new File(data_file, file_name);
	    			if(f.exists() == false) {
	    	    		missedInfoArrayTypeList.add("Can't find " + file_name);
	    	    		continue;
	    			}
	    		}

	    		infoLabel.setText("Update array type: " + array_type[i]);
	    		infoLabel.paintImmediately(0,0, Integer.MAX_VALUE, Integer.MAX_VALUE);

	    		is = new BufferedReader(new InputStreamReader(new FileInputStream(data_file.isFile() ? data_file : new File(data_file, file_name)), "ISO-8859-1"));
				String header_line = is.readLine();
				// Lines starting with # before the header are skipped; an input without a header
				// ends the whole run.
				while(header_line != null && header_line.startsWith("#")) {
					header_line = is.readLine();
				}
				if (header_line == null) {
					return;
				}
				
				if(csv) {
					// CSV becomes tab-separated text by replacing each "," between quoted fields
					// and stripping the outer quotes: "a","b" becomes a<TAB>b.
					header_line = header_line.replaceAll("\",\"", "\t");
					if(header_line.startsWith("\"")) {
						header_line = header_line.substring(1, header_line.length() - 1);
					}
				}

				StringTokenizer tkr = new StringTokenizer(header_line, delim, true);
				
				int cix = 0, mfrid_ix=-1, locusid_ix=-1, genename_ix=-1, genebank_ix=-1, swiss_ix=-1, unigene_ix=-1, mfrdesc_ix=-1, refseq_ix=-1, function_ix=-1, component_ix=-1, process_ix=-1, seq_ix=-1, seqtype_ix=-1;
				while(tkr.hasMoreTokens()) {
					String tok = tkr.nextToken();

					if(tok.length() == 1 && delim.indexOf( tok.charAt(0)) != -1) {
						++cix;
						continue;
					}
					String s = tok.toUpperCase().trim();

					// Each header is matched by keyword, and the first test in this chain that
					// matches wins for that column; all 13 columns must be found.
					if( s.indexOf("PROBE") !=-1 && s.indexOf("SET") != -1 && s.indexOf("ID") != -1) {
						mfrid_ix = cix;
					} else if( s.indexOf("ENTREZ GENE") != -1 ) {
						locusid_ix = cix;
					} else if( s.indexOf("GENE SYMBOL") != -1 ) {
						genename_ix = cix;
					} else if( s.indexOf("REPRESENTATIVE PUBLIC ID") != -1 ) {
						genebank_ix = cix;
					} else if( s.indexOf("SWISSPROT") !=-1 ) {
						swiss_ix = cix;
					} else if( s.indexOf("UNIGENE ID") !=-1  ) {
						unigene_ix = cix;
					} else if( s.indexOf("TARGET DESCRIPTION") !=-1  ) {
						mfrdesc_ix = cix;
					} else if( s.indexOf("REFSEQ TRANSCRIPT ID") !=-1  ) {
						refseq_ix = cix;
					} else if( s.indexOf("GENE ONTOLOGY MOLECULAR FUNCTION") != -1 ) {
						function_ix = cix;
					} else if( s.indexOf("GENE ONTOLOGY CELLULAR COMPONENT") != -1 ) {
						component_ix = cix;
					} else if( s.indexOf("GENE ONTOLOGY BIOLOGICAL PROCESS") != -1 ) {
						process_ix = cix;
					} else if( s.equals("ALIGNMENTS")) {
						seq_ix = cix;
					} else if( s.equals("SEQUENCE TYPE")) {
						seqtype_ix = cix;
					}
				}
				
				System.out.println("----mfrid, mfrdesc, genebank, locus, genename, swiss, unigene");
				System.out.println(data_file.getName() + ":" + mfrid_ix + ", " + mfrdesc_ix + ", " + genebank_ix + ", " + locusid_ix + ", " + genename_ix + ", " + swiss_ix + ", " + unigene_ix + ", " + refseq_ix + ", " + function_ix + ", " + component_ix + ", " + process_ix + ", " + seq_ix + ", " + seqtype_ix);
				// One missing column stops the whole run, not just this type, after the type is
				// noted and the user is told.
				if( mfrid_ix == -1 || locusid_ix == -1 || mfrdesc_ix == -1 || genebank_ix == -1 || genename_ix == -1 || swiss_ix == -1 || unigene_ix == -1 || refseq_ix == -1 
						|| function_ix == -1 || component_ix == -1 || process_ix == -1
						|| seq_ix == -1 || seqtype_ix == -1) {
					missedInfoArrayTypeList.add(array_type[i]); 
					Utils.postDialog(array_type[i] + " has columns indentification problem.", "Missing Info", JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				cix = 0;

				String update_sql = "update spot set GENEBANKACC=?,GEN_DESCR_MFR=?,LOCUSID_MFR_CHAR=?,LOCUSID_MFR=?,LOCUSID=?,GENENAME=?,SWISSPROT_ACC_NUMBER=?,UNIGENEID=?,CURRENT_UNIGENEID=?,REFSEQ_MFR=?,REFSEQ=?,CLASSIFICATION=?,CLASSIFICATION2=?,CLASSIFICATION3=?,SEQUENCE=?,BIOSEQUENCE_TYPE=? "
				+ "Where arraytypename=? and gen_id_mfr=?";
				PreparedStatement pstmt = conn.prepareStatement(update_sql);

				int line_count = 0;
				int good_line_count = 0;
				String line = null;
				String mfrid = null, locusid_char=null, locusid = null, gen_descr_mfr = null, genebank=null, swiss=null, unigene=null, genename=null, refseq_mfr=null, refseq=null,
						function = null, component1 = null, process = null, seq = null, seqtype = null;

				while((line = FileUtilities.nextNonBlankLineFrom(is)) != null) {
					line_count++;
					if((line_count % 20) == 1) {
						infoLabel.setText("Arraytype: " + array_type[i] + "  Line: " + line_count);
						infoLabel.paintImmediately(0,0, Integer.MAX_VALUE, Integer.MAX_VALUE);
					}
					
					if(csv) {
						line = line.replaceAll("\",\"", "\t"); 
						if(line.startsWith("\"") && line.endsWith("\"")) {
							line = line.substring(1, line.lastIndexOf("\""));
						}
					}
					
					tkr = new StringTokenizer(line, delim, true);

					mfrid = "";
					locusid_char = "";
					locusid = "";
					gen_descr_mfr = ""; 
					genebank = "";
					swiss = "";
					unigene = "";
					genename = "";
					refseq_mfr = "";
					refseq = ""; 
					function = "";
					component1 = "";
					process = "";
					seq = "";
					seqtype = "";

					try {
						cix=0;
						while(tkr.hasMoreTokens()) {
							String tok = tkr.nextToken();

							if(tok.length() == 1 && delim.indexOf(tok.charAt(0)) != -1) { // current token is delimiter
								++cix;
								continue;
							}

							tok = tok.trim();

							// Values starting with "---" or equal to NULL are blanked.
							if(tok==null || tok.startsWith("---") || tok.toUpperCase().equals("NULL") ) {
								tok ="";
							}

							if( cix == mfrid_ix) {
								mfrid = tok;
							} else if(cix == locusid_ix) {
								locusid_char = tok;
								// A locus cell holding several ids ("///") keeps its raw text in
								// LOCUSID_MFR_CHAR but leaves both numeric locus binds empty.
								if(tok.indexOf("///") !=-1) {
									tok="";
								}
								locusid = tok;
							} 
							
							// A new if, not an else-if: the id and locus columns are tested above,
							// the remaining ones here.
							if(cix == mfrdesc_ix ) {
								gen_descr_mfr = tok;
							} else if(cix == genebank_ix) {
								genebank = tok;
							} else if(cix == genename_ix) {
								genename = tok;
							} else if( cix == swiss_ix) {
								swiss = tok;
							} else if(cix == unigene_ix) {
								unigene = tok;
							} else if(cix == refseq_ix ) {
								refseq_mfr = tok;
								refseq = Utils.getFirstToken(refseq_mfr, " :;,|/\t\n\\");
								if (refseq.indexOf(".") != -1) {
									refseq = refseq.substring(0, refseq.indexOf("."));
								}
								if (refseq.indexOf("_") != -1) {    //  NM_158230_1 ==> NM_158230
									String gg[] = refseq.split("_");
									if (gg.length > 1 )
										refseq=gg[0]+"_"+gg[1];
								}
							} else if( cix == function_ix) {
								function = tok;
							} else if( cix == process_ix) {
								process = tok;
							} else if( cix == component_ix) {
								component1 = tok;
							} else if( cix == seq_ix) {
								seq = tok;
							} else if( cix == seqtype_ix) {
								seqtype = tok;
							}

						} // end of while hasmoretokens

					// Values are cut to fit their columns: a 45-character genebank keeps 38, and
					// refseq over 37 characters keeps 36.
					pstmt.setString(1, (genebank.length() > 40 ? genebank.substring(0, 38) : genebank));
					pstmt.setString(2, (gen_descr_mfr.length() > 2000 ? gen_descr_mfr.substring(0,1998) : gen_descr_mfr));
					pstmt.setString(3, (locusid_char.length() > 2000 ? locusid_char.substring(0,1998) : locusid_char));
					pstmt.setString(4, locusid);
					pstmt.setString(5, locusid);
					pstmt.setString(6, (genename.length() > 100 ? genename.substring(0, 98) : genename));
					pstmt.setString(7, (swiss.length() > 500 ? swiss.substring(0,498) : swiss));
					pstmt.setString(8, (unigene.length() > 100 ? unigene.substring(0, 98) : unigene));
					pstmt.setString(9, (unigene.length() > 100 ? unigene.substring(0, 98) : unigene));
					pstmt.setString(10, (refseq_mfr.length() > 2000 ? refseq_mfr.substring(0, 1998) : refseq_mfr));
					pstmt.setString(11, (refseq.length() > 37 ? refseq.substring(0, 36) : refseq));
					pstmt.setString(12, (function.length() > 400 ? function.substring(0, 398) : function));
					pstmt.setString(13, (process.length() > 400 ? process.substring(0,398) : process));
					pstmt.setString(14, (component1.length() > 400 ? component1.substring(0,398) : component1));
					pstmt.setString(15, (seq.length() > 2000 ? seq.substring(0,1998) : seq));
					pstmt.setString(16, (seqtype.length() > 100 ? seqtype.substring(0,98) : seqtype));
					pstmt.setString(17, array_type[i]);
					pstmt.setString(18, mfrid);

					pstmt.addBatch();
					// Executed in batches of pstmt_per_batch; each result count adds toward
					// good_line_count.
					if(line_count % pstmt_per_batch == 0) {
						int results[] = pstmt.executeBatch();
						good_line_count += results.length;
					}

				} catch(SQLException sqle) {
					System.out.println(sqle.getMessage());
					System.out.println("xxxx "+line_count+":"+line);
					System.out.println("       mfrid="+mfrid+" : locusid="+locusid);
				}
			} // --end of while line

			int[] results = pstmt.executeBatch();
			if(results != null) {
				good_line_count += results.length;
			}
			pstmt.close();
     
			// The commit needs at least one line and every line executed.
			if( good_line_count == line_count && line_count != 0) {
				infoLabel.setText("Array type: " + array_type[i] + ",  Total " + line_count + " records in file.");
				infoLabel.paintImmediately(0,0, Integer.MAX_VALUE, Integer.MAX_VALUE);

				conn.commit();
				updatedArrayTypeList.add(array_type[i]);
           					
				final SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy");
				final String today = sdf.format(new java.util.Date());
				String importby = ArrayTrackDesk.getSharedInstance().getUserNameUpper() + ", " + today;
				if (!ArrayTrackDesk.getSharedInstance().isExternalDatabase()) {
					importby = "FDA/NCTR:" + importby;
				} else {
					importby = "EXTERNAL DB:" + importby;
				}
           					
				// After the commit, IMPORTBY is extended the same way modifyData does on update,
				// keeping the last 200 characters.
				pstmt = conn.prepareStatement ("SELECT importby FROM ARRAYTYPE  WHERE ARRAYTYPENAME = ? for update");
				pstmt.setString (1, array_type[i]);
				ResultSet rs = pstmt.executeQuery ();
           					
				rs.next ();
           					
				String import_by = rs.getString(1);
				importby = import_by + "; Modified by " + importby;
											if(importby.length() > 200) {
												importby = importby.substring(importby.length() - 200);
											}
           					
											rs.close();
				pstmt = conn.prepareStatement("update arraytype set importby =? where ARRAYTYPENAME = ?");
											pstmt.setString(1,importby);
											pstmt.setString(2,array_type[i]);
											pstmt.executeUpdate();

				System.out.println("done");
			} else {
				conn.rollback();
				updatedFailedArrayTypeList.add(array_type[i]);
					
				System.out.println("rollback");
			}
				
			is.close();
			}
			conn.close();
        } catch (IOException ioe) {
			System.out.println("io:" + ioe.getMessage());
        } catch (SQLException sqle) {
			System.out.println("sql:" + sqle.getMessage());
        } finally {
        	if(dlg != null) {
        		dlg.dispose();
        	}
        }
	}

	// lists the Affymetrix array types only
	protected void setAffyArrayList() {
		DefaultListModel list_model = new DefaultListModel();

		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			// Matches any vendor name containing affy in any case.
			ResultSet rs = stmt.executeQuery("SELECT arraytypename FROM Arraytype where lower(vendorname) like '%affy%' ORDER BY arraytypename");
			while(rs.next()) {
			  	list_model.addElement(rs.getString(1));
			}

			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load array type" + sqle.getMessage());
		}
		arrayList.setModel(list_model);
	}

	// reads the import settings and column indexes collected by the import wizard
	private void getIndexFromMap() throws Exception {
		// Does nothing when no wizard settings exist; modifyData checks for that case itself
		// before calling.
		if (colsToIdentifyMap == null) {
			return;
		}
		arrayName = (String) colsToIdentifyMap.get("ARRAYNAME");
		arrayType = (String) colsToIdentifyMap.get("ARRAYTYPE");
		vendorName = (String) colsToIdentifyMap.get("VENDORNAME");
		// A missing vendor name is fatal because the parse loop lower-cases it for every token.
		if (vendorName == null) {
			throw new Exception("Get invalid vendor name: " + vendorName);
		}
		category = (String) colsToIdentifyMap.get("CATEGORY");
		geneIdType = (String) colsToIdentifyMap.get("GENEIDTYPE");
		channels = (Integer) colsToIdentifyMap.get("CHANNELS");
		// Uses toString, so the wizard may store any object type under this key.
		platform_type = colsToIdentifyMap.get("PLATFORMTYPE").toString();
		abrNum = (Integer) colsToIdentifyMap.get("ABRNUM");
		abcNum = (Integer) colsToIdentifyMap.get("ABCNUM");
		brNum = (Integer) colsToIdentifyMap.get("BRNUM");
		bcNum = (Integer) colsToIdentifyMap.get("BCNUM");
		numRows = (Integer) colsToIdentifyMap.get("NUMROWS");
		numCols = (Integer) colsToIdentifyMap.get("NUMCOLS");
		numSpots = (Integer) colsToIdentifyMap.get("NUMSPOTS");
		positionFormat = (String) colsToIdentifyMap.get("POSITIONFORMAT");
		locType = (String[]) colsToIdentifyMap.get("LOCTYPE");
		coordsConverter = (ArrayTypeLocConverter) colsToIdentifyMap.get("COORDSCONVERTER");
		converterName = (String) colsToIdentifyMap.get("CONVERTERNAME");
		dataFile = (File) colsToIdentifyMap.get("DATAFILE");
		textDataFile = (File) colsToIdentifyMap.get("TEXTDATAFILE");
		fieldDelimiters = (String) colsToIdentifyMap.get("FIELDDELIMITERS");
		lineNumberOfFirstDataRow = (Integer) colsToIdentifyMap.get("LINENUMBEROFFIRSTDATAROW");
		columnHeadersLine = (String) colsToIdentifyMap.get("COLUMNHEADERSLINE");
		// Each locType name is itself a key whose value is that part's column index; locType
		// {Row,Col} reads the keys Row and Col.
		locTypeCix = new int[locType.length];
		for (int i = 0; i < locType.length; i++) {
			locTypeCix[i] = (Integer) colsToIdentifyMap.get(locType[i]);
			System.out.println("locType:" + locType[i] + " at " + locTypeCix[i]);
		}
		// Column indexes are keyed by the wizard's labels; -1 marks a column the file lacks.
		rptIdCix = (Integer) colsToIdentifyMap.get("Reporter ID");
		mfrIdCix = (Integer) colsToIdentifyMap.get("Manufacture ID");
		mfrDescrCix = (Integer) colsToIdentifyMap.get("Manufacture Descr");
		annotationCix = (Integer) colsToIdentifyMap.get("Annotation");
		refseqCix = (Integer) colsToIdentifyMap.get("Reference Sequence");
		chromLocCix = (Integer) colsToIdentifyMap.get("Chromosomal Location");
		pathwayCix = (Integer) colsToIdentifyMap.get("Pathway");
		bpStartCix = (Integer) colsToIdentifyMap.get("Base Pair Start");
		bpStopCix = (Integer) colsToIdentifyMap.get("Base Pair Stop");
		strandCix = (Integer) colsToIdentifyMap.get("Strand");
		ensemblCix = (Integer) colsToIdentifyMap.get("Ensembl");
		proteinRefSeqCix = (Integer) colsToIdentifyMap.get("Protein RefSeq");
		bioSeqTypeCix = (Integer) colsToIdentifyMap.get("Biosequence Type");
		cloneIdCix = (Integer) colsToIdentifyMap.get(ArrayTypeImportWizard.CLONEID_COL_DESCR);
		rptUsageCix = (Integer) colsToIdentifyMap.get("Reporter Usage");
		ctlTypeCix = (Integer) colsToIdentifyMap.get("Control Type");
		genebankCix = (Integer) colsToIdentifyMap.get("GeneBankAcc");
		genenameCix = (Integer) colsToIdentifyMap.get("GeneName");
		locusCix = (Integer) colsToIdentifyMap.get("LocusID");
		unigeneCix = (Integer) colsToIdentifyMap.get("UnigeneID");
		swissCix = (Integer) colsToIdentifyMap.get("SwissProtAcc");
		descrCix = (Integer) colsToIdentifyMap.get("Description");
		classIdCix = (Integer) colsToIdentifyMap.get("ClassID");
		classCix = (Integer) colsToIdentifyMap.get("GO:Function");
		classCix2 = (Integer) colsToIdentifyMap.get("GO:Process");
		classCix3 = (Integer) colsToIdentifyMap.get("GO:Component");
		designCix = (Integer) colsToIdentifyMap.get("Designation");
		locusTagCix = (Integer) colsToIdentifyMap.get("LocusTag");
		ipi_ID_Cix = (Integer) colsToIdentifyMap.get("IPI_ID");
		ipi_desc_Cix = (Integer) colsToIdentifyMap.get("IPI_Description");
		compound_cas_Cix = (Integer) colsToIdentifyMap.get("Compound_CAS");
		compound_name_Cix = (Integer) colsToIdentifyMap.get("Compound_Name");
		molecular_weight_Cix = (Integer) colsToIdentifyMap.get("Molecular_Weight");
		MW_Formula_Cix = (Integer) colsToIdentifyMap.get("Molecular_Formula");
		tax_ID_Cix = (Integer) colsToIdentifyMap.get("Tax_ID");
		GI_ID_Cix = (Integer) colsToIdentifyMap.get("GI_ID");
		SMILES_Cix = (Integer) colsToIdentifyMap.get("SMILES");
		InChI_Cix = (Integer) colsToIdentifyMap.get("InChI");
	}

	// completes the spot gene information with the database procedures
	void updateSpots(String array_name, Connection conn, ProgressDialog prog_dlg) throws SQLException,UserCanceledException {
		// Calls ten procedures of the UPDATESPOT package in a fixed order on the caller's
		// connection, without committing. Before each call it checks for cancel, which throws
		// UserCanceledException for the caller to roll back. It also posts progress that rises 10,
		// 20, and so on up to 100.
		int progressDialog = 10;

		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}

			prog_dlg.post("Updating locus ids via IPINames updates", progressDialog);
		}

		CallableStatement cs = conn.prepareCall("{ call ARRAYTRACKV2.UPDATESPOT.locusid_by_ipi(?) }");
		cs.setString(1, array_name);
		cs.execute();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library locus ids via genbank accessions", progressDialog);
		}

		cs = conn.prepareCall("{ call ARRAYTRACKV2.UPDATESPOT.LocusId_LU(?) }");
		cs.setString(1, array_name);
		cs.execute();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library locus ids via genbank accessions", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.LocusId_LAA(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library locus id's via refseqs", progressDialog);
		}
	
		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.LocusId_LRS(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if(prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library locus ids via swiss prot's", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.LocusId_LS(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library locus ids via ", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.LocusId_LA(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library genenames locus id's", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.Genename_LA(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library swiss prots via locus id's", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.Swissprot_LS(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library descriptions via locus id's", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.Description_LA(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

		progressDialog += 10;
		if(prog_dlg != null) {
			if (prog_dlg.isCanceled()) {
				throw new UserCanceledException();
			}
			prog_dlg.post("Updating chip library refseqs via genbank accessions", progressDialog);
		}

		cs = conn.prepareCall("{call ARRAYTRACKV2.UPDATESPOT.Refseq_LRSA(?)}");
		cs.setString(1, array_name);
		cs.executeUpdate();
		cs.close();

	}

}
