package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.util.FileUtilities;
import NCTR.util.UserCanceledException;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JFileChooser;

/**
 * File Name: Protocol.java
 *
 * This class provides functionalities to access the Protocols table 
 * for import and export purposes. It also provides general functionalities 
 * for Protocols, such as toString().
 */
public class Protocol {
    private long protocolID;
    private long expID;
    private String protocolType;
    private String protocolName;
    private String fileName;
    private File fileObj;
    private String desc;

    //The PROTOCOL_TYPE enum defines strings support a group of protocols. 
    public enum PROTOCOL_TYPE{

	    EXP_PROTOCOL("Experiment Protocol"),
	    HYB_PROTOCOL("Hybridization Protocol"),
	    LABEL_PROTOCOL("Labeling Protocols"),
	    RNA_PROTOCOL("RNA Extraction Protocol"),
	    GROWTH_PROTOCOL("Growth Protocol"),
	    TREATMENT_PROTOCOL("Treatment Protocol"),
	    SCAN_PROTOCOL("Scan Protocol"),
	    PUB_PROTOCOL("Manuscript/Reprint");
	    
	    private String displayed_name;

	    PROTOCOL_TYPE(String displayedName) {
		displayed_name = displayedName;
	    }

	    public String displayedName(){
		return this.displayed_name;
	    }
	}

    /**
     * The constructor used to set all the Protocol information.
     * @param id a long of the Protocol ID.
     * @param exp_id a long of the Exp ID the Protocol belongs to.
     * @param ptc_type a String of the Protocol Type.
     * @param ptc_name a String of the Protocol Name.
     * @param ptc_filename a String of the Protocol file name.
     * @param ptc_file a File containing the Protocol document path.
     * @param ptc_desc a String of the Protocol's description, as input by user.
     */
    public Protocol(long id, long exp_id, String ptc_type, String ptc_name, String ptc_filename, File ptc_file, String ptc_desc) {
	protocolID = id;
	expID = exp_id;
	protocolType = ptc_type;
	protocolName = ptc_name;
	fileName = ptc_filename;
	fileObj = ptc_file;
	desc = ptc_desc;
    }

    /**
     * Provides a method to access a single Protocol file from the database.  
     * @param conn a Connection object used as the database connection.
     * @return a Blob of the single Protocol, or null if none is stored.
     */
    protected Blob getProtocolBlob(Connection conn) {

	// A zero-length blob is returned as null, the same as when no row matches. A SQLException is
	// logged and also yields null, so callers cannot tell a failed query from an absent document.
	Blob blob = null;

	try {
	    PreparedStatement stmt = conn.prepareStatement("SELECT protocolfile FROM protocols WHERE protocolid=?");
	    stmt.setLong(1, getProtocolID());
	    ResultSet rs = stmt.executeQuery();
	    if (rs.next()) {
		blob = rs.getBlob(1); 
		if (blob.length() == 0) {
		    blob = null;
		}
	    }            
	    rs.close();
	    stmt.close();
	} catch (SQLException sqle){
	    Utils.println_debug("exception when export protocol where ptc_type = " + getProtocolType() + ", ptc_id=" + getProtocolID() + " as blob " + sqle.getMessage());
	}
	
	return blob;
    }

    /**
     * Provides a method to export one Protocol file from the database.  
     * @param conn a Connection object used as the database connection.
     * @param parent a Component object user as parent window.
     * @exception Exception thrown when no document is stored or the export fails.
     */
    protected void exportProtocol(Connection conn, Component parent) throws Exception {

	Blob blob = getProtocolBlob(conn);
	// This null covers an empty document, a missing row and a failed query alike.
	if (blob == null) {
	    throw new Exception("No protocol document stored in database");
	}

	StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory,"protocol_export");
	file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
	
	// Preselects the stored file name in the chooser's current directory. If the user cancels,
	// nothing is written and the method returns normally.
	File f = new File(file_dlg.getCurrentDirectory().getCanonicalPath() + File.separator + getFileName());
	file_dlg.setSelectedFile(f);
	
	if (file_dlg.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
	    // get the selected file
	    File sel_file = file_dlg.getSelectedFile();
	    try {
		FileUtilities.writeBlobToFile(blob, sel_file, false);
	    } catch (Exception ioe) {
		ioe.printStackTrace();
		throw new Exception("The protocol document failed to export");
	    }
	}
    }

    /**
     * Provides a method to insert a List of Protocols into the database.  The insert 
     * consists of these steps:  1) insert the Protocol Names and Filenames; 2) insert the Protocol binary data.  
     * @param conn a Connection object used as the database connection.
     * @param ptcs a List of Protocol objects in the hybdata.
     * @return an int the number of Protocols in the list.
     * @exception SQLException exported when a database error occurred.
     * @exception IOException exported when the File input stream failed to open.
     * @exception UserCanceledException exported when the import was cancelled by the user in the GUI.
     */
    public static int insertProtocols(Connection conn, List<Protocol> ptcs) throws SQLException, IOException, UserCanceledException  {
	//step 1. insert ProtocolName and ProtocolFileName
	PreparedStatement pstmt = conn.prepareStatement("INSERT /*APPEND*/ INTO PROTOCOLS " + 
	"(PROTOCOLID, EXPID, PROTOCOLNAME, PROTOCOLFILENAME, PROTOCOLTYPE, PROTOCOLFILE) " + 
	"VALUES(?, ?, ?, ?, ?, EMPTY_BLOB() )");

	// Entries lacking a file name or a name get no row, and their protocol ID is left unchanged.
	for (Protocol ptc: ptcs) {
	    if (ptc.getFileName() == null || ptc.getProtocolName() ==null) {
		continue;
	    }

	    // One sequence query per protocol. The new ID is stored on the object when it is batched,
	    // before executeBatch runs.
	    long protocol_id = Utils.nextSeqVal("S_PROTOCOLS", conn);

	    pstmt.setBigDecimal(1, new BigDecimal(protocol_id));
	    pstmt.setBigDecimal(2, new BigDecimal(ptc.getExpID()));
	    pstmt.setString(3, ptc.getProtocolName());
	    pstmt.setString(4, ptc.getFileName());
	    pstmt.setString(5, ptc.getProtocolType() );
	    pstmt.addBatch();
	    ptc.setProtocolID(protocol_id);
	}
	// The rows must exist before step 2 selects them. Each row holds EMPTY_BLOB(), so step 2 has a
	// blob to write the file into.
	pstmt.executeBatch();   

	//step 2. insert protocol file
	pstmt = conn.prepareStatement("SELECT PROTOCOLFILE FROM PROTOCOLS "+ " WHERE EXPID = ?  AND protocoltype = ? for update" );

	for (Protocol ptc: ptcs) {

	    if (ptc.getFileName() == null || ptc.getFileObj() == null) { // only protocols with a file to store
		continue;
	    }

	    pstmt.setBigDecimal(1, new BigDecimal(ptc.getExpID()));
	    pstmt.setString(2, ptc.getProtocolType() );
	    ResultSet rs= pstmt.executeQuery();
	    rs.next();

	    // A folder is first zipped into a temp file, and that archive is what gets stored.
	    if (ptc.getFileObj().isDirectory()) { //zip if the selected protocal file is a folder
		Utils.println_debug("write zipped protocol file to blob");
		File zip_file = File.createTempFile("temp", "zip");
		FileUtilities.zipFolder(ptc.getFileObj().getPath(), zip_file.getPath());
		FileUtilities.writeFileToBlob(rs.getBlob(1), zip_file, false);
	    }
	    else {
		Utils.println_debug("write protocol file to blob");
		FileUtilities.writeFileToBlob(rs.getBlob(1), ptc.getFileObj(), false);
	    }
	}

	// Counts every list entry, including those skipped in either step.
	return ptcs.size();
    }

    /**
     * Provides a method to insert or update a List of Protocols in the database.  This 
     * consists of these steps:  1) insert or update the Protocol Names and Filenames; 2) store the Protocol binary data.  
     * @param conn a Connection object used as the database connection.
     * @param ptcs a List of Protocol objects in the hybdata.
     * @return an int the number of Protocols in the list.
     * @exception SQLException exported when a database error occurred.
     * @exception IOException exported when the File input stream failed to open.
     * @exception UserCanceledException exported when the import was cancelled by the user in the GUI.
     */
    public static int updateProtocols(Connection conn, List<Protocol> ptcs) throws SQLException, IOException, UserCanceledException {

	//step 1. insert ProtocolName and ProtocolFileName
	PreparedStatement ins_stmt = conn.prepareStatement(
	"INSERT /*APPEND*/ INTO PROTOCOLS " + 
	"(PROTOCOLID, EXPID, PROTOCOLNAME, PROTOCOLFILENAME, PROTOCOLTYPE, PROTOCOLFILE) " + 
	"VALUES(?, ?, ?, ?, ?, EMPTY_BLOB() )");

	PreparedStatement upd_stmt = conn.prepareStatement(
	"UPDATE PROTOCOLS " + 
	"SET " +
	" PROTOCOLNAME=?," +
	" PROTOCOLFILENAME=? " +
	" WHERE PROTOCOLID=?" );

	Utils.println_debug("Protocol: " + toString(ptcs));
	// The same skip rule as insertProtocols applies; these entries keep their current ID.
	for (Protocol ptc: ptcs) {
	    if (ptc.getFileName() == null || ptc.getProtocolName() ==null) {
		continue; //protocol file can be insert in wizard later
	    }
	    if(ptc.getProtocolID()<0) { //protocol id < 0 means that record does not exist in the protocols table
		long protocol_id = Utils.nextSeqVal("S_PROTOCOLS", conn);
		//not exits !insert
		ins_stmt.setBigDecimal(1, new BigDecimal(protocol_id));
		ins_stmt.setBigDecimal(2, new BigDecimal(ptc.getExpID()));
		ins_stmt.setString(3, ptc.getProtocolName());
		ins_stmt.setString(4, ptc.getFileName());
		ins_stmt.setString(5, ptc.getProtocolType() );
		ins_stmt.addBatch();
		ptc.setProtocolID(protocol_id);
	    }
	    else{ 
		//.exists ,update 
		upd_stmt.setString(1, ptc.getProtocolName());
		upd_stmt.setString(2, ptc.getFileName());
		upd_stmt.setBigDecimal(3, BigDecimal.valueOf(ptc.getProtocolID()));

		upd_stmt.addBatch();
	    }
	}

	// Inserts run before updates. Both batches must finish before step 2 looks the rows up.
	ins_stmt.executeBatch();
	upd_stmt.executeBatch();
	
	//step 2. insert/update protocol file
	upd_stmt = conn.prepareStatement("SELECT PROTOCOLFILE FROM PROTOCOLS "+ " WHERE EXPID = ?  AND protocoltype = ? for update" );

	for (Protocol ptc: ptcs) {

	    if (ptc.getFileName() == null || ptc.getFileObj() == null) { // only protocols with a file to store
		continue;
	    }

	    upd_stmt.setBigDecimal(1, new BigDecimal(ptc.getExpID()));
	    upd_stmt.setString(2, ptc.getProtocolType() );
	    ResultSet rs= upd_stmt.executeQuery();

	    rs.next();

	    if (ptc.getFileObj().isDirectory()) { //zip if the selected protocal file is a folder
		Utils.println_debug("write zipped protocol file to blob");
		File zip_file = File.createTempFile("temp", "zip");
		FileUtilities.zipFolder(ptc.getFileObj().getPath(), zip_file.getPath());
		FileUtilities.writeFileToBlob(rs.getBlob(1), zip_file, false);
	    }
	    else {
		Utils.println_debug("write protocol file to blob");
		FileUtilities.writeFileToBlob(rs.getBlob(1), ptc.getFileObj(), false);
	    }
	}
	// Counts every list entry, including skipped ones.
	return ptcs.size();
    }
    
    /**
     * Provides a method to return a String of the Protocol's properties, namely the Protocol ID, Exp ID, 
     * Protocol Type, Name, FileName, File path, and Description.
     * @return a String of the Protocol's properties.
     */
    public String toString(){
	// A type longer than 9 characters loses its last 9. For example, "Growth Protocol" (15
	// characters) prints as "Growth", while shorter types print whole.
	return new StringBuilder().append( "ProtocloID=").append(protocolID).append("\r\n")
	.append("Exp ID=").append(expID).append("\r\n")
	.append("Protocol Type=").append(protocolType != null && protocolType.length() > 9 ? protocolType.substring(0, protocolType.length() - 9) : protocolType).append("\r\n")
	.append("Protocol Name=").append(protocolName).append("\r\n")
	.append("File Name=").append(fileName).append("\r\n")
	.append("File Path=").append(fileObj==null?"":fileObj.getPath()).append("\r\n")
	.append("Description=").append(desc).append("\r\n").toString();
    }

    /**
     * Provides a method to return a String of the Protocol's properties, namely the Protocol Type, 
     * Protocol ID, Name, and FileName.
     * @param ptcs a List of Protocol's in the hybdata object.
     * @return a String of the Protocol's properties.
     */
    public static String toString(List<Protocol> ptcs) {
	String s = "\r\n";
	// A null list yields just a line break.
	if (ptcs == null) {
	    return s;
	}
	for (Protocol ptc : ptcs) {
	    s += "    Protocol Type=" + ptc.getProtocolType()+"\r\n";
	    s += "    Protocol ID=" + ptc.getProtocolID()+"\r\n";
	    s += "    Name=" + ptc.getProtocolName()+"\r\n";
	    s += "    File Name=" + ptc.getFileName()+"\r\n\r\n";
	}
	return s;
    }

    /**
     * Provides a method to return HTML of the Protocol's properties, namely the Protocol Type, 
     * Name, and FileName.
     * @param ptcs a List of Protocol's in the hybdata object.
     * @return a String of HTML code with the Protocol's properties.
     */
    public static String toHTML(List<Protocol> ptcs) {
	String str_4breaks = "&nbsp;&nbsp;&nbsp;&nbsp;";
	StringBuilder s = new StringBuilder().append("<br>");
	// A null list yields just "<br>".
	if (ptcs != null) {
	    for (Protocol ptc : ptcs) {
		s.append(str_4breaks).append("Protocol Type = <i>").append(ptc.getProtocolType()).append("</i><br>");
		s.append(str_4breaks).append("Name = <i>").append(ptc.getProtocolName()).append("</i><br>");
		s.append(str_4breaks).append("File Name = ").append(ptc.getFileName()).append("</i><br>");
		s.append("<br>");
	    }
	}
	return s.toString();
    }

    //getter and setter methods
    public long getProtocolID() {
	return protocolID;
    }
    public void setProtocolID(long protocolID) {
	this.protocolID = protocolID;
    }
    public long getExpID() {
	return expID;
    }
    public void setExpID(long expID) {
	this.expID = expID;
    }
    public String getProtocolType() {
	return protocolType;
    }
    public void setProtocolType(String type) {
	this.protocolType = type;
    }
    public String getProtocolName() {
	return protocolName;
    }
    public void setProtocolName(String name) {
	this.protocolName = name;
    }
    public String getFileName() {
	return fileName;
    }
    public void setFileName(String fileName) {
	this.fileName = fileName;
    }
    public File getFileObj() {
	return fileObj;
    }
    public void setFilePath(File file) {
	this.fileObj = file;
    }
    public String getDesc() {
	return desc;
    }
    public void setDesc(String desc) {
	this.desc = desc;
    }

}
