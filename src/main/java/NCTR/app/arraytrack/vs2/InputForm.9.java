package NCTR.app.arraytrack.vs2;
import NCTR.util.FileUtilities;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Experiment input form. Each protocol type (nctr, exp, hyb, label, rna, pub) keeps a file, a
 * display name, a file name and an import flag, which modifyProtocols saves and clears.
 */
public class InputForm extends JInternalFrame implements ActionListener, InternalFrameListener, Printable {

	ArrayTrackDesk atdesk;
	JInternalFrame inframe;
	String errorMsg = "";


	File nctrPtcFile;
	String nctrPtcName = "";
	String nctrPtcFileName = "";
	File expPtcFile;
	String expPtcName = "";
	String expPtcFileName = "";
	File hybPtcFile;
	String hybPtcName = "";
	String hybPtcFileName = "";
	File labelPtcFile;
	String labelPtcName = "";
	String labelPtcFileName = "";
	File rnaPtcFile;
	String rnaPtcName = "";
	String rnaPtcFileName = "";
	File pubPtcFile;
	String pubPtcName = "";
	String pubPtcFileName = "";

	/**
	 * Set when a protocol file is pending import. Cleared by modifyProtocols only after a
	 * successful commit.
	 */
	boolean nctrPtcImport = false;
	boolean expPtcImport = false;
	boolean hybPtcImport = false;
	boolean labelPtcImport = false;
	boolean rnaPtcImport = false;
	boolean pubPtcImport = false;

	String ownerName;

	JComboBox expNameCombo;
	String expName;
	long expID;
	
	String labelName1;
	String labelName2;
	JComboBox sampleName1Combo;
	JComboBox sampleName2Combo;

	String arrayName;
	String channel;
	long hybID;

        /**
         * Deletes the experiment's rows from both significant-gene tables and commits them
         * together. A failure is logged and stored in errorMsg, and nothing is committed.
         */
        protected void deleteSignificantGeneList(long exp_id) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			stmt = conn.createStatement();

			stmt.executeUpdate("Delete from significant_genelist where expid = " + exp_id);
			stmt.executeUpdate("Delete from significant_genelist_file where expid = " + exp_id);
			stmt.close();
			conn.commit();
			conn.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			errorMsg = "!!!error when deleting significant data record to db ";
			System.out.println(errorMsg + sqle.getMessage());
		}
        }
        /**
         * Removes every permission row of the experiment. A failure is logged and stored in
         * errorMsg without a commit.
         */
        protected void deletePermission(long exp_id) {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			stmt = conn.createStatement();

			stmt.executeUpdate("Delete from PERMISSION where expid = " + exp_id);
			stmt.close();
			conn.commit();
			conn.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			errorMsg = "!!!error when deleting permission data record to db ";
			System.out.println(errorMsg + sqle.getMessage());
		}
        }



	/**
	 * Saves the pending protocol files of experiment expID in a single transaction on a new
	 * connection. SQL and IO errors are logged, not thrown.
	 */
	protected void modifyProtocols() {
		Connection conn = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			Statement stmt;
			ResultSet rs = null;

			stmt = conn.createStatement();
			PreparedStatement select_pstmt = conn.prepareStatement(
					"SELECT protocolid FROM PROTOCOLS WHERE expid = ?  AND protocoltype = ?");
			PreparedStatement update_pstmt = conn.prepareStatement(
					"UPDATE PROTOCOLS SET PROTOCOLNAME = ? , PROTOCOLFILENAME = ? WHERE expid = ? AND protocoltype = ? ");
			// New rows start with EMPTY_BLOB() so that a blob locator exists for the later select
			// to write the file into.
			PreparedStatement insert_pstmt = conn.prepareStatement(
					"INSERT INTO PROTOCOLS (PROTOCOLID, EXPID, PROTOCOLNAME, PROTOCOLFILENAME, PROTOCOLTYPE, PROTOCOLFILE)"
					 + " VALUES(?, ?, ?, ?, ?, EMPTY_BLOB() )");

			// FOR UPDATE locks the row so its blob can be written inside this transaction. It runs
			// after the insert or update, so one row per experiment and type is expected.
			PreparedStatement select_blob_pstmt = conn.prepareStatement(
					"SELECT PROTOCOLFILE FROM PROTOCOLS  WHERE EXPID = ?  AND protocoltype = ? for update");


			// Each protocol type is kept as one row keyed by expid and protocoltype. An existing
			// row gets new names, otherwise a row is inserted, and the file bytes always overwrite
			// the blob. A type is skipped when its flag is off or its file is null or missing.
			if (nctrPtcImport && nctrPtcFile != null && (nctrPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "nctr_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, nctrPtcName);
					update_pstmt.setString(2, nctrPtcFileName);
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "nctr_protocol");
					update_pstmt.executeUpdate();
					System.out.println("update existing protocol for expid:"+expID);
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, nctrPtcName);
					insert_pstmt.setString(4, nctrPtcFileName);
					insert_pstmt.setString(5, "nctr_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "nctr_protocol");
				rs = select_blob_pstmt.executeQuery();
				// The row was just updated or inserted above, so the result of next() is not
				// checked.
				rs.next();
				// Only the nctr protocol accepts a folder. The folder is zipped into a temporary
				// file, and the zip is stored in its place.
				if (nctrPtcFile.isDirectory()) {
					System.out.println("write zipped nctr file to blob");
					File zip_file = File.createTempFile("temp", "zip");
					FileUtilities.zipFolder(nctrPtcFile.getPath(), zip_file.getPath());
					FileUtilities.writeFileToBlob(rs.getBlob(1), zip_file, false);
				} else {
					System.out.println("write nctr file to blob");
					FileUtilities.writeFileToBlob(rs.getBlob(1), nctrPtcFile, false);
				}
				System.out.println("done");
			} else {
				System.out.println("nctrPtc file doesn't exist");
			}


			if (expPtcImport && expPtcFile != null && (expPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "exp_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(expPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(expPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "exp_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, expPtcName);
					insert_pstmt.setString(4, expPtcFileName);
					insert_pstmt.setString(5, "exp_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "exp_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write exp file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), expPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("expPtc file doesn't exist");
			}


			if (hybPtcImport && hybPtcFile != null && (hybPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "hyb_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(hybPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(hybPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "hyb_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, hybPtcName);
					insert_pstmt.setString(4, hybPtcFileName);
					insert_pstmt.setString(5, "hyb_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "hyb_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write hyb file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), hybPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("hybPtc file doesn't exist");
			}


			if (labelPtcImport && labelPtcFile != null && (labelPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "label_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(labelPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(labelPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "label_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, labelPtcName);
					insert_pstmt.setString(4, labelPtcFileName);
					insert_pstmt.setString(5, "label_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "label_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write label file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), labelPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("labelPtc file doesn't exist");
			}


			if (rnaPtcImport && rnaPtcFile != null && (rnaPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "rna_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(rnaPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(rnaPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "rna_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, rnaPtcName);
					insert_pstmt.setString(4, rnaPtcFileName);
					insert_pstmt.setString(5, "rna_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "rna_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write rna file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), rnaPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("rnaPtc file doesn't exist");
			}


			if (pubPtcImport && pubPtcFile != null && (pubPtcFile.exists())) {
				//insert/Update
				
				select_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_pstmt.setString(2, "pub_protocol");
				rs = select_pstmt.executeQuery();

				if (rs.next()) {
					//update
					update_pstmt.setString(1, Utils.escapeQuotes(pubPtcName));
					update_pstmt.setString(2, Utils.escapeQuotes(pubPtcFileName));
					update_pstmt.setBigDecimal(3, new BigDecimal(expID));
					update_pstmt.setString(4, "pub_protocol");
					update_pstmt.executeUpdate();
				} else {
					//insert
					long protocol_id = getNextVal(stmt, "S_PROTOCOLS");
					insert_pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
					insert_pstmt.setBigDecimal(2, new BigDecimal(expID));
					insert_pstmt.setString(3, pubPtcName);
					insert_pstmt.setString(4, pubPtcFileName);
					insert_pstmt.setString(5, "pub_protocol");
					insert_pstmt.executeUpdate();
				}
				
				select_blob_pstmt.setBigDecimal(1, new BigDecimal(expID));
				select_blob_pstmt.setString(2, "pub_protocol");
				rs = select_blob_pstmt.executeQuery();
				rs.next();
				System.out.println("write pub file to blob");
				FileUtilities.writeFileToBlob(rs.getBlob(1), pubPtcFile, false);
				System.out.println("done");
			} else {
				System.out.println("pubPtc file doesn't exist");
			}

			if(rs != null)
				rs.close();
				
			stmt.close();
			select_pstmt.close();
			insert_pstmt.close();
			update_pstmt.close();
			select_blob_pstmt.close();

			// Import flags are cleared only after the commit succeeds. On failure they stay set,
			// so calling this again retries every pending protocol.
			conn.commit();
			nctrPtcImport = false;
			expPtcImport = false;
			hybPtcImport = false;
			labelPtcImport = false;
			rnaPtcImport = false;
			pubPtcImport = false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.out.println("IO:" + ioe.getMessage());
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			System.out.println("!!!error when updating protocols record to db " + sqle.getMessage());
		} catch (Exception e){
		} finally{
			
			// This runs on every exit, including after a successful commit. Rollback then has
			// nothing left to undo, but after any failure it discards every protocol row and blob
			// written so far, so the six types are saved all or nothing.
			if(conn !=null){
				try{
					System.out.println("conn rollback and close");
					conn.rollback();
					conn.close();
				} catch(SQLException se){
					System.err.println(se);
				}
			}
		}
	}

	/**
	 * Walks every descendant, visible or not, and expands or collapses each node only after its
	 * children.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}

		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * Opens the sample form for the selected experiment. Without a real experiment (null name,
	 * SELECT or NEW), it warns and resets both sample combos to their first entry. A null
	 * sample_name on an experiment with an id above zero preselects the "--New" entry.
	 */
	protected void popupSampleForm(String sample_name) {
		ExpItem ei = (ExpItem) (expNameCombo.getSelectedItem());
		expName = ei.getExpName();
		long exp_id = ei.getExpId();

		if (expName == null || ei.equals(ExpItem.SELECT) || ei.equals(ExpItem.NEW)) {
			JOptionPane.showMessageDialog(
				inframe,
				"Must select Exp before view/edit Sample Form, beause sample need to be attached to specific Exp ");
			sampleName1Combo.setSelectedIndex(0);
			sampleName2Combo.setSelectedIndex(0);
		} else {
			SampleInternalFrame sif = new SampleInternalFrame(atdesk, this, expName, exp_id, (long)(-1));
			if (sample_name != null) {
				sif.sampleNameCombo.setSelectedItem(sample_name);
			} else {
				if (exp_id > 0) {
					sif.sampleNameCombo.setSelectedItem("--New");
				}
			}
		}
	}
	/**
	 * Same as the name overload, but picks the sample by id. An id of -1 means no sample, and
	 * SampleItem.NEW is selected when the experiment id is above zero.
	 */
	protected void popupSampleForm(long sample_id) {
		ExpItem ei = (ExpItem) (expNameCombo.getSelectedItem());
		expName = ei.getExpName();
		long exp_id = ei.getExpId();

		if (expName == null || ei.equals(ExpItem.SELECT) || ei.equals(ExpItem.NEW)) {
			JOptionPane.showMessageDialog(
				inframe,
				"Must select Exp before view/edit Sample Form, beause sample need to be attached to specific Exp ");
			sampleName1Combo.setSelectedIndex(0);
			sampleName2Combo.setSelectedIndex(0);
		} else {
			SampleInternalFrame sif = new SampleInternalFrame(atdesk, this, expName, exp_id, (long)(-1));
			if (sample_id != -1) {
			    selectSampleItemWithId(sample_id, sif.sampleNameCombo);
			} else {
				if (exp_id > 0) {
					sif.sampleNameCombo.setSelectedItem(SampleItem.NEW);
				}
			}
		}
	}
        
	/**
	 * Returns true only when images already exist for hybID and either the array name differs from
	 * the stored one, or, for a two-dye channel, either label name differs. With no images the
	 * change is allowed. An SQL error is only logged and yields false. arrayName must be non-null,
	 * and both label names must be non-null when the channel is two-dye.
	 */
	protected boolean complainArrayLabelChangedWithData() {
		boolean complain = false;

		try {
			Connection conn;
			Statement stmt;
			ResultSet rs;
			// Uses the shared connection, which this method leaves open.
			conn = ArrayTrackDesk.getSharedInstance().getConnection();
			stmt = conn.createStatement();

			rs = stmt.executeQuery("SELECT imageid FROM Image WHERE hybid = " + hybID);
			if (rs.next()) { //image data exist
			} else { //no image data, ok to change array and label info
				return false;
			}

			rs = stmt.executeQuery(
				"select h.arraytypename, h.labelname1, h.labelname2, h.channel, i.imageid  from hybridization h, image i "
					+ " where i.hybid = "
					+ hybID
					+ " and "
					+ "  i.hybid = h.hybid");
			String label_name1_db = "";
			String label_name2_db = "";
			String array_name = "";
			String channel = "";
			if (rs.next()) { //image data exist
				array_name = rs.getString(1);
				label_name1_db = rs.getString(2);
				label_name2_db = rs.getString(3);
				channel = rs.getString(4);

				if (!arrayName.equals(array_name)) {
					complain = true;
				}

				// The channel test is a case-insensitive search for "two". Single-dye
				// hybridizations never complain about labels.
				if (channel != null && channel.toLowerCase().indexOf("two") != -1) { //two dye
					if (!labelName1.equals(label_name1_db) || !labelName2.equals(label_name2_db)) {
						complain = true;
					}
				}
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			System.out.println("!!! Error when load arraytypeloc sql error " + sqle.getMessage());
		}
		return complain;
	}


	/**
	 * Prints this form only when the user confirms the print dialog. Any printing failure is shown
	 * in a dialog rather than thrown.
	 */
	protected void doPrint(){
		PrinterJob pj = PrinterJob.getPrinterJob();
 
        pj.setPrintable(this);
 
        if (pj.printDialog()){
            try{
                pj.print();
            }
 
            catch (Exception e){
                JOptionPane.showMessageDialog(inframe, "Printing Error " + e.getMessage(), "Printing Error",JOptionPane.ERROR_MESSAGE);
            }
        } 

	}

    /**
     * Items are matched by toString(). The first match is selected; otherwise item_str is appended
     * and then selected. item_str must not be null.
     */
    public static void setListCombo(JComboBox combo, String item_str) {

		boolean found = false;
		int num = combo.getItemCount();
		for (int i = 0; i < num; i++) {
			String it = combo.getItemAt(i).toString();
			if (item_str.equals(it)) {
				found = true;
				combo.setSelectedItem(item_str);
				break;
			}
		}
		if (!found) {
			combo.addItem(item_str);
			combo.setSelectedItem(item_str);
		}
    }

    /**
     * Selects the first experiment whose id equals expid. If none matches, the selection is left
     * unchanged.
     */
    public void loadExp(long expid){

	int ic = expNameCombo.getItemCount();

	for(int i=0; i<ic; i++){
	    ExpItem ei = (ExpItem)expNameCombo.getItemAt(i);
	    long exp_id = ei.getExpId();
	    if(expid == exp_id){
		expNameCombo.setSelectedItem(ei);
		return;
	    }
	}

    }
	public void setNewExpForm(){
		expNameCombo.setSelectedItem(ExpItem.NEW);
	}
	public void setNewExpForm(String owner){
		// The owner is stored before the selection changes, so listeners reacting to NEW already
		// see it.
		ownerName = owner;
		System.out.println("owner="+ownerName);
		expNameCombo.setSelectedItem(ExpItem.NEW);
	}
	
}
