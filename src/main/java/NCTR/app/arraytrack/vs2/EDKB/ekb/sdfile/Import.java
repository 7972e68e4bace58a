package NCTR.app.arraytrack.vs2.EDKB.ekb.sdfile;

import NCTR.sql.DBQuery;
import NCTR.sql.DBRecord;
import NCTR.sql.DBSession;
import NCTR.util.Conversions;
import NCTR.util.SessionEnv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Imports an sdf file into the EDKB database. The compound of each
 * entry is identified by its compound code field or, if there is no
 * such field, by its cas #, which must already be present in
 * ISISDB_MOLTABLE. Field names of the sdf file are mapped by
 * fieldnames.txt, or by built-in defaults if that file is missing.
 */
public final class Import
{
    // Read one entry of the input sdfile at a time.
    private static SDEntry sdEntry;
    private static Connection dbConn;
    // If true, rollback all changes and terminate at the first bad entry.
    private static boolean rollbackOnBadEntry = false;
    // if true, rollback changes at the end.
    private static boolean testMode = false;
    // Write bad entries to this file
    private static BufferedWriter errFileOS;
    // Write names of missing properties to this file
    private static BufferedWriter missingPropsOS;
    // Maps EKB database field names to external names
    private static Properties fieldNamesMap;
    // Name of input sdfile file.
    private static String inputFileName;
    // Vector of String objects, the names of missing fieldnames.txt
    // properties.
    private static Vector missingPropsVec;
    private static int unknownRefId = -1;
				    
    ///// Records for the EKB database tables

    private static DBRecord spcRcd;
    private static DBRecord cmpSynRcd;
    private static DBRecord cmpClsRcd;
    private static DBRecord clsRcd;

    private static DBRecord trtRcd;
    private static DBRecord dsgRcd;
    private static DBRecord trtExtRcd;
    private static DBRecord eptTypeRcd;
    private static DBRecord asyTypRcd;
    private static DBRecord asyClsRcd;
    private static DBRecord eptValRcd;
    private static Statement existsQStmt;
    // Looks up a Treatment by reference number and treatment name.
    private static PreparedStatement trtExistsQStmt;
    private static int entryCount;
    //  Date and time when import was started
    private static final Date START_DATE_TIME = new java.util.Date();
    /**
     *Main method.
     */
    public static void main(String[] args) {
	try {
	    if (!init(args)) return;
	    // get all values of the treatment extra we will add
	    Vector trt_params = getParams("Treatment_Extra");
	    int good_entry_count = 0;
	    entryCount = 0;
	    while (sdEntry.nextEntry()) {
		try {
		    String reqd_fields[];
		    System.out.println("-------------------------------------------------------");
		    System.out.println("Processing entry # "+(++entryCount));
		    reqd_fields = new String[]{ "REFERENCE_NUMBER" };
		    if (!requiredFieldsPresent(reqd_fields))
			continue;
		    String ref_num_str = reqd_fields[0];
		    String cmp_code_str = getCompoundCode();
		    // if failed to find compound, the previous call to
		    // getCompoundCode() already has written problem
		    // msg.
		    if (cmp_code_str == null) {
			reportProblemWithEntry("Error: compound not found "+
					       "(see above errors).");
			continue;
		    }
		    String ept_val = sdEntry.getFieldValue(fieldNamesMap.getProperty("ENDPOINT_VALUE"));
		    String ept_val_summary = sdEntry.getFieldValue(fieldNamesMap.getProperty("VALUE_SUMMARY"));
		    if (ept_val == null && ept_val_summary == null) {
			reportProblemWithEntry("Error: entry must have either an "+
					       "ENDPOINT_VALUE or VALUE_SUMMARY");
			continue;
		    }
		    String[] species_ret_str = new String[1];
		    boolean[] species_added_ret_b = new boolean[1];
		    int spec_id = addSpeciesIfNeeded(
		                     species_ret_str, species_added_ret_b);
		    String species_long_text = species_ret_str[0];
		    boolean species_added = species_added_ret_b[0];
		    int trt_ID = addTreatmentAndDosingIfNeeded(ref_num_str, spec_id, 
				   species_long_text, species_added, 
				   cmp_code_str, trt_params);
		    attachTrtParams(trt_ID, trt_params);
		    int ept_code = addEndpointTypeIfNeeded(
		                   sdEntry.getFieldValue(fieldNamesMap.getProperty("ENDPOINT_TYPE")));
		    int assay_class_id =
			addAssayClassIfNeeded();
		    int assay_type_id =
			addAssayTypeIfNeeded(assay_class_id);
		    addEndpointValue(trt_ID, ept_code, 
				     assay_type_id, 
				     ept_val, ept_val_summary);
		    // count entry only if did not bail out along the
		    // way.
		    good_entry_count++;
		}
		catch (SQLException ee) {
		    reportProblemWithEntry("Skipping entry, "+
		                           "due to SQLException: \""+
		                           ee);
		}
	    }
	    if (!testMode) {
		System.out.print("Committing changes ... ");
		dbConn.commit();
		System.out.println("OK");
	    }
	    else {
		System.out.print("Test mode (-t switch) : rolling back changes ... ");
		dbConn.rollback();
		System.out.println("OK");
	    }

	    // write out all the Properties we tried to get but
	    // failed--presumably they belong in fieldnames.txt, but
	    // that file is missing a mapping.
	    missingPropsOS.write("-------Missing Properties ( fieldnames.txt )----------");
	    for (int ix = missingPropsVec.size()-1; ix >= 0; ix--)
		missingPropsOS.write("\""+(String)missingPropsVec.elementAt(ix) + "\"\n");
	    System.out.println("||||||||||||||||||||||||||||||||||||||||||||||||||");
	    System.out.println("Summary :");
	    System.out.println("Good entries : "+good_entry_count);
	    System.out.println("Bad entries  : "+(entryCount-good_entry_count));
	    System.out.println("Total entries : "+entryCount);
	    
	}
	catch (java.io.FileNotFoundException fe) {
	    if (dbConn != null) {
		try {
		    dbConn.close();
		} catch (SQLException e2) {}
	    }
	    System.err.println(fe);
	    System.exit(1);
	}
	catch (Exception e) {
	    System.err.println(e);
	    if (dbConn != null) {
		System.err.print("Unhandled exception : "+
				 "rolling back changes ... ");
		try {
		    dbConn.rollback();
		    System.err.println("OK");
		} catch (SQLException e2) {
		    System.err.println("Failed");
		}
	    }
	    System.err.println("Last entry ended at line "+sdEntry.getLineCount());
	    System.err.println("Entry text: ");
	    System.err.print(sdEntry.getLastEntryText());
	    e.printStackTrace();
	    System.exit(1);
	}
	finally {
	    try {
		errFileOS.close();
		missingPropsOS.close();
	    } catch (IOException e) {
		System.out.println(e);
	    }
	}
    }

    // Return the compound code field of the current entry. If it is
    // not set, look the compound code up in ISISDB_MOLTABLE by the
    // cas # of the entry. Return null if neither is found.
    // The exact behavior of this method depends on the database
    // mapping for COMPOUND_CODE and CAS_NUM.
    protected static String getCompoundCode() throws SQLException {
	String database_compound_code_field_name = 
	    fieldNamesMap.getProperty("COMPOUND_CODE");
	String val = sdEntry.getFieldValue(database_compound_code_field_name);
	if (val == null) {
	    ResultSet cmp_res_set;
	    System.out.println("No compound code for record, must search by cas #");
	    String cas_str = fieldNamesMap.getProperty("CAS_NUM");
	    String cas = sdEntry.getFieldValue(cas_str);
	    if (cas == null) {
		System.err.println("Error: No "+database_compound_code_field_name+
				   " or "+cas_str+" in record.");
		return null;
	    }
	    cmp_res_set = existsQStmt.executeQuery("SELECT "+
						   database_compound_code_field_name+
						   " FROM ISISDB_MOLTABLE"+
						   " WHERE CAS = '"+escapeQuotes(cas)+"'");
	    System.out.println("SELECT "+
			       database_compound_code_field_name+
			       " FROM ISISDB_MOLTABLE"+
			       " WHERE CAS = '"+cas+"'");
	    if (cmp_res_set.next()) {
		return cmp_res_set.getString(1);
	    }
	    else {
		System.err.println("Error: No compounds found having "+
				   "cas # \""+cas+"\".");
		return null;
	    }
	}
	else
	    return val;
    }

    
    protected static void printUsageAndExit() {
	System.err.println("Usage ==> java NCTR.app.ekb.sdfile.Import "+
			   "[-n] sdfile host databaseName [errorfile]");
	System.err.println("options:\n\t-n terminate and rollback all changes at first bad entry\n"+
			   "\t-t test mode, attempt to rollback changes when done\n\t");
	System.exit(1);
    }

    protected static int generateNewID(String seq) throws SQLException
    {
	String sql = "select "+seq+".nextval from dual";
	int i = 1;
	try {
	    i = Integer.parseInt(new DBQuery().getFirstField(sql,"1"));
	} catch (SQLException e) {
	    System.out.println("Error with sequence generator: "+
	                       sql+"\n"+e);
	    throw e;
	}	
	return i;
    }
    
    private static String escapeQuotes(String str)
    {
	// double every single quote for use inside an SQL string literal
	int ix;
	if ((ix = str.indexOf('\'')) == -1)
	    return str;
	else {
	    int orig_len = str.length();
	    StringBuffer str_buf = new StringBuffer(orig_len);
	    str_buf.append(str.substring(0,ix + 1));
	    str_buf.append('\'');
	    for (ix++; ix < orig_len; ix++) {
		char ch = str.charAt(ix);
		if (ch == '\'')
		    str_buf.append("''");
		else
		    str_buf.append(ch);
	    }
	    return str_buf.toString();
	}
    }

    // Get all names of parameters for param_table, the name
    // of a table in the EKB database.  They are read from the
    // "-<param_table in lowercase>" entry of the field names file,
    // separated by blanks, tabs or commas.
    protected static java.util.Vector getParams(String param_table)
                                                   throws SQLException {
	java.util.Vector ret_vec = new java.util.Vector(10);
	String property_name = "-"+param_table.toLowerCase();
	String param_names = fieldNamesMap.getProperty(property_name);
	if (param_names != null) {
	    java.util.StringTokenizer param_tkr = new java.util.StringTokenizer(param_names, " \t,", false);
	    while (param_tkr.hasMoreTokens())
		ret_vec.addElement(param_tkr.nextToken());
	}
	else {
	    System.err.println("There is no \""+property_name+"\" entry "+
			       "in field names file, so no records will be "+
			       "inserted in "+param_table);
	}
	return ret_vec;
    }

    
    /*
     *If any of the element of reqd_fields, using them as property
     *names, are not set in the current entry, report the entry and
     *return false.  Each element of reqd_fields whose field is set
     *is replaced by the value of the field; if all are set, return
     *true.
     */
    protected static boolean requiredFieldsPresent(String[] reqd_fields) 
	throws IOException, SQLException {
	StringBuffer missing_elements = null;
	for (int ix = reqd_fields.length - 1; ix >= 0; ix--) {
	    String val = sdEntry.getFieldValue(fieldNamesMap.getProperty(reqd_fields[ix]));
	    if (val == null) {
		if (missing_elements == null) {
		    missing_elements = new StringBuffer(100);
		    missing_elements.append(reqd_fields[ix]);
		}
		else
		    missing_elements.append(',').append(reqd_fields[ix]);
	    }
	    else
		reqd_fields[ix] = val;
	}
	if (missing_elements != null) {
	    String missing_element_str = missing_elements.toString();
	    String problem = "\nError: no "+missing_element_str+
		" field(s) for entry. Entry will be skipped.";
	    reportProblemWithEntry(problem);
	}
	return missing_elements == null;
    }

    
    protected static void reportProblemWithEntry(String problem) {
	try {
	    errFileOS.write(problem);
	    errFileOS.write("\nEntry ended at line "+sdEntry.getLineCount()+".\n");
	    errFileOS.write("Entry # was "+entryCount+".\n");
	    errFileOS.write(sdEntry.getLastEntryText());
	    System.err.println(problem);
	    System.err.println("Entry ends at line "+sdEntry.getLineCount());
	    System.err.println("Entry # was "+entryCount);
	    if (rollbackOnBadEntry) {
		dbConn.rollback();
		System.err.println("*** Terminating without committing any entries. ***");
		System.exit(1);
	    }
	    else
		System.err.println("Entry is being skipped.");
	} catch (java.io.IOException ioe) {
	    ioe.printStackTrace();
	} catch (SQLException se) {
	    se.printStackTrace();
	}
    }

    
    // return species_ID, or -1 if the entry has no species.  The
    // species text (with the strain in parentheses, if any) is
    // stored in species_addr[0], and added_addr[0] tells whether
    // the species had to be added.
    protected static int addSpeciesIfNeeded(String[] species_addr,
					    boolean[] added_addr)
	       throws SQLException, IOException {
	int spec_id = -1;
	ResultSet spec_res_set;
	String species_long_text = sdEntry.getFieldValue(fieldNamesMap.getProperty("SPECIES"));
	String strain_text = sdEntry.getFieldValue(fieldNamesMap.getProperty("STRAIN"));
	if (strain_text != null)
	    species_long_text += "("+strain_text+")";
	added_addr[0] = false;
	if (species_long_text != null) {
	    System.out.print("Querying Species_Strain for "+
			     species_long_text+" ... ");
	    spec_res_set = existsQStmt.executeQuery("SELECT "+
						    "Species_Strain_ID "+
						    "from Species_Strain "+
						    "WHERE LOWER("+
						    "Species_Strain_Long_Text"+
						    ") = '"+
						    escapeQuotes(species_long_text.toLowerCase())+
						    "'");
	    if (!spec_res_set.next()) {
		System.out.println("Not found");
		System.out.println("Adding species \""+species_long_text+"\"");
		spec_id = generateNewID("SPECIES_STRAIN_ID_GENERATOR");
		spcRcd.empty();
		spcRcd.setField("Species_Strain_ID", spec_id);
		spcRcd.setField("Species_Strain_Long_Text", 
				species_long_text);
		// throw SQLException if problem
		spcRcd.insert();
		added_addr[0] = true;
	    }
	    else {
		spec_id = spec_res_set.getInt(1);
		System.out.println("Found");
	    }
	}
	species_addr[0] = species_long_text;
	return spec_id;
    }


    /*
     * Get or insert Treatment record, and insert a Dosing record at 
     * most once for each new Treatment record inserted in Treatment.
     */
    protected static int 
	addTreatmentAndDosingIfNeeded(
				      String ref_num_str,
				      int spec_id,
				      String species_long_text,
				      //if species added,
				      // treatment will have to
				      //be added
				      boolean species_added,
				      String cmp_code_str,
				      // needed to construct
				      //treatment_name
				      java.util.Vector trt_params) 
	throws SQLException {
	int trt_ID = -1;
	String dose = sdEntry.getFieldValue(fieldNamesMap.getProperty("DOSE"));
	String route = sdEntry.getFieldValue(fieldNamesMap.getProperty("ROUTE"));
	String days = sdEntry.getFieldValue(fieldNamesMap.getProperty("DAYS_DOSED"));
	java.util.Enumeration trt_param_enum =
	    trt_params.elements();
	StringBuffer params_buf = null;
	while (trt_param_enum.hasMoreElements()) {
	    String param_name = (String) trt_param_enum.nextElement();
	    String param_val = sdEntry.getFieldValue(param_name);
	    if (param_val != null) {
		if (params_buf == null)
		    params_buf = new StringBuffer();
		params_buf.append(param_val).append(':');
	    }
	}
	String cmp_name = sdEntry.getFieldValue("COMPOUND_NAME");
	String trt_name = (cmp_name != null) ? cmp_name : cmp_code_str;
	if (species_long_text != null && species_long_text.length() > 0)
	    trt_name += " applied to "+species_long_text;
	if (params_buf != null)
	    trt_name += (", "+params_buf.toString());
	if (route != null)
	    trt_name += (", route->"+route);
	if (days != null)
	    trt_name += (", days->"+days);
	if (dose != null)
	    trt_name += (", dose->"+dose);
	ResultSet trt_res_set = null;
	if (!species_added) {
	    System.out.print("Querying Treatment for ( (Ref)"+
			     ref_num_str+", "+trt_name+" ) ... ");
	    trtExistsQStmt.setString(1, ref_num_str);
	    trtExistsQStmt.setString(2, trt_name);
	    trt_res_set = trtExistsQStmt.executeQuery();
	}
	if (trt_res_set == null || !trt_res_set.next()) {
	    System.out.println("Adding treatment \""+trt_name+"\"");
	    trt_ID = generateNewID("TREATMENT_ID_GENERATOR");
	    trtRcd.empty();
	    trtRcd.setField("Reference_Number", ref_num_str);
	    trtRcd.setField("Treatment_ID", trt_ID);
	    trtRcd.setField("Treatment_Name", trt_name);
	    if (spec_id != -1)
		trtRcd.setField("Species_Strain_ID", spec_id);
	    trtRcd.setField("Sacrifice_Age", 
			    sdEntry.getFieldValue(fieldNamesMap.getProperty("AGE")));
	    trtRcd.setField("Compound_Code", cmp_code_str);
	    trtRcd.setField("Created_By", "Import.java "+inputFileName);
	    trtRcd.setField("Creation_Date", START_DATE_TIME);
	    trtRcd.setField("Owner", "EDKB");
	    String insert_str = trtRcd.getDesc().getInsertPreparedString();
	    System.out.println("trt insert string is "+insert_str);
	    trtRcd.insert();
	    // add dosing info only if new treatment
	    if (route != null ||
		days != null ||
		dose != null)
		addDosingRecord(trt_ID, cmp_code_str, route, days);
	}
	else {
	    System.out.println("Found");
	    trt_ID = trt_res_set.getInt(1);
	}
	return trt_ID;
    }
    
    
    protected static void addDosingRecord(int trt_id, String cmp_code_str,
	      String route, String day)
	                                   throws SQLException {
	System.out.print("Adding dosing record for compound "+
			 cmp_code_str+", route "+
			 route+", day "+day);
	dsgRcd.empty();
	dsgRcd.setField("Treatment_ID", trt_id);
	dsgRcd.setField("Compound_Code", cmp_code_str);
	dsgRcd.setField("Route_of_Compound_Admin", route);
	dsgRcd.setField("Schedule", day);
	dsgRcd.insert();
    }


    protected static void attachTrtParams(int trt_ID, Vector trt_params)
	                                      throws SQLException {
	java.util.Enumeration trt_param_enum = trt_params.elements();
	while (trt_param_enum.hasMoreElements()) {
	    String param_name = (String) trt_param_enum.nextElement();
	    String param_val = sdEntry.getFieldValue(param_name);
	    if (param_val != null) {
		System.out.println("Inserting \""+
				   param_name+
				   "\" Treatment_Extra record "+
				   "for Treatment_ID == "+trt_ID);
		trtExtRcd.empty();
		trtExtRcd.setField("TREATMENT_ID", trt_ID);
		trtExtRcd.setField("NAME", param_name);
		trtExtRcd.setField("VALUE", param_val);
		trtExtRcd.insert();
	    }
	}
    }


    protected static int addEndpointTypeIfNeeded(String ept_type)
	                                     throws SQLException {
	int ept_code = -1;
	if (ept_type != null) {
	    String ept_type_lowernoparens;
	    System.out.print("Querying for Endpoint_Type "+ept_type+" ... ");
	    int ix;
	    char ch;
	    if (ept_type.indexOf('(') != -1 ||
		ept_type.indexOf(')') != -1) {
		StringBuffer ept_type_lowernoparens_buf = 
		    new StringBuffer(ept_type.length());
		for (ix = 0; ix < ept_type.length(); ix++)
		    if ( (ch = ept_type.charAt(ix)) == '(' ||
			 ch == ')' )
			;
		    else
			ept_type_lowernoparens_buf.append(Character.toLowerCase(ch));
		ept_type_lowernoparens = ept_type_lowernoparens_buf.toString();
	    }
	    else
		ept_type_lowernoparens = ept_type.toLowerCase();
	    ResultSet ept_res_set = 
		existsQStmt.executeQuery("SELECT Endpoint_Code FROM Endpoint_Type WHERE "+
					 "REPLACE(REPLACE(LOWER(Endpoint_Name),'('),')') = '"+
					 escapeQuotes(ept_type_lowernoparens)+"'");
	    if (!ept_res_set.next()) {
		System.out.println("Not found");
		System.out.println("Adding Endpoint_Type \""+
				   ept_type+"\"");
		ept_code =
		    generateNewID("ENDPOINT_CODE_GENERATOR");
		eptTypeRcd.empty();
		eptTypeRcd.setField("Endpoint_Code", ept_code);
		eptTypeRcd.setField("Endpoint_Name", ept_type);
		eptTypeRcd.insert();
	    }
	    else {
		System.out.println("Found");
		ept_code = ept_res_set.getInt(1);
	    }
	}
	return ept_code;
    }


    protected static int addAssayClassIfNeeded() throws SQLException {
	int assay_class_id = -1;
	String assay_class =
	    sdEntry.getFieldValue(fieldNamesMap.getProperty("ASSAY_CLASS"));
	if (assay_class != null) {
	    ResultSet asy_cls_res_set = 
		existsQStmt.executeQuery("SELECT Assay_Class_ID FROM "+
					 "Assay_Class WHERE LOWER(Assay_Class_Name) = '"+
					 escapeQuotes(assay_class.toLowerCase())+"'");
	    if (!asy_cls_res_set.next()) {
		asyClsRcd.empty();
		assay_class_id = 
		    generateNewID("ASSAY_CLASS_GENERATOR");
		asyClsRcd.setField("ASSAY_CLASS_ID", 
				   assay_class_id);
		asyClsRcd.setField("ASSAY_CLASS_NAME", 
				   assay_class);
		asyClsRcd.insert();
	    }
	    else
		assay_class_id = asy_cls_res_set.getInt(1);
	}
	return assay_class_id;
    }


    protected static int addAssayTypeIfNeeded(int assay_class_id) 
	                                  throws SQLException {
	int assay_type_id = -1;
	String assay_type = 
	    sdEntry.getFieldValue(fieldNamesMap.getProperty("ASSAY"));
	//insert assay type if not present
	if (assay_type != null) {
	    System.out.print("Looking for assay \""+assay_type+"\" ...");
	    ResultSet asy_typ_res_set = 
		existsQStmt.executeQuery("SELECT Assay_ID FROM "+
					 "Assay_Type WHERE LOWER(Assay_Name) = '"+
					 escapeQuotes(assay_type.toLowerCase())+"'");
	    if (!asy_typ_res_set.next()) {
		System.out.println("Not found.\n Adding now.");
		assay_type_id = 
		    generateNewID("ASSAY_ID_GENERATOR");
		asyTypRcd.empty();
		asyTypRcd.setField("ASSAY_ID", assay_type_id);
		asyTypRcd.setField("ASSAY_NAME", assay_type);
		// attach a class to the assay only if there is one
		if (assay_class_id != -1)
		    asyTypRcd.setField("ASSAY_CLASS_ID", assay_class_id);
		asyTypRcd.insert();
	    }
	    else {
		System.out.println("Found");
		assay_type_id = asy_typ_res_set.getInt(1);
	    }
	}
	return assay_type_id;
    }


    /*
     * Add one Endpoint_Value table record, trying the next replicate
     * number if the first insert fails.  Return the new
     * endpoint_value_id or, if the endpoint value is invalid and
     * rollback_on_bad_entry is false, return -1.
     *@param trt_ID treatment ID
     *@param ept_code existing or new endpoint code
     *@param assay_type_id new or existing assay ID
     *@param ept_val if null, qualifier "=" is used
     *@param ept_val_summary maybe filled, maybe not
     */
    protected static int addEndpointValue(int trt_ID, int ept_code,
	      int assay_type_id, String ept_val,
	      String ept_val_summary)
                                        throws SQLException,
                                               java.io.IOException {
	final int INITIAL_REPLICATE = 0;
	int ept_val_id = -1;
	BigDecimal ept_val_dec = null;
	String qualifier = "=";
	String ept_val_extra = null;
	if (ept_val != null) {
	    int ix;
	    // remove less-than and everything before it.
	    if ( (ix = ept_val.indexOf('<')) != -1 ) {
		qualifier = "<";
		ept_val = ept_val.substring(ix + 1);
	    }
	    // remove from first open paren to end of string 
	    if ( (ix = ept_val.indexOf('(')) != -1 ) {
		ept_val_extra = ept_val.substring(ix);
		ept_val = ept_val.substring(0, ix);
	    }
	    ept_val = ept_val.trim();
	    // shorten a trailing run of '9's in a decimal number
	    if (ept_val.indexOf('.') != -1 &&
		ept_val.endsWith("99") ) {
		int first_non_9_ix;
		for (first_non_9_ix = ept_val.length() - 3;
		    first_non_9_ix >= 0 && ept_val.charAt(first_non_9_ix) == '9';
		    first_non_9_ix--)
		    ;
		if (first_non_9_ix >= 0)
		    // keep one nine after the last non-9 character
		    ept_val = ept_val.substring(0, first_non_9_ix + 2);
	    }
	    try {
		ept_val_dec = new BigDecimal(ept_val);
	    }
	    catch (NumberFormatException nfe) {
		// If the value does not parse as a BigDecimal (due to
		// containing an exponential) , convert to fixed point
		// BigDecimal.
		try {
		    ept_val_dec = new BigDecimal(Conversions.getFixedPointStringFromFloating(ept_val));
		}
		catch (NumberFormatException nfe2) {
		    reportProblemWithEntry("Invalid "+
					   "ENDPOINT_VALUE in entry: \""+
					   ept_val+"\"");
		    return -1;
		}
	    }
	}
	System.out.println("Adding endpoint value ("+trt_ID+","+
			   ept_code+","+qualifier+","+
			   assay_type_id+")");
	
	int replicate_num = INITIAL_REPLICATE;

	eptValRcd.empty();
	eptValRcd.setField("Endpoint_Value_ID",
			   ept_val_id = 
	  generateNewID("ENDPOINT_VALUE_ID_GENERATOR"));
	eptValRcd.setField("Treatment_ID", trt_ID);
	if (ept_code != -1)
	    eptValRcd.setField("Endpoint_Code", ept_code);
	eptValRcd.setField("Endpoint_Datetime", START_DATE_TIME);
	eptValRcd.setField("Endpoint_Qualifier", qualifier);
	eptValRcd.setField("Endpoint_Value", ept_val_dec);
	eptValRcd.setField("Value_Extra", ept_val_extra);
	eptValRcd.setField("Reference_Chemical",
	  sdEntry.getFieldValue(fieldNamesMap.getProperty("REFERENCE_CHEMICAL")));
	eptValRcd.setField("Summary_Description", ept_val_summary);
	if (assay_type_id != -1)
	    eptValRcd.setField("ASSAY_ID", assay_type_id);
	eptValRcd.setField("Replicate", replicate_num);
	try {
	    eptValRcd.insert();
	}
	catch (SQLException se) {
	    // if treatment_id + endpoint code pair already exists, set 
	    // replicate to one more than maximum replicate number, and 
	    // try again
	    ResultSet rep_res_set = 
		existsQStmt.executeQuery("SELECT MAX(Replicate) "+
					 "FROM Treatment_Endpoint WHERE Treatment_ID = "+
					 trt_ID+" AND Endpoint_Code "+
					 ( (ept_code != -1) ? "= "+ept_code :
					   "is NULL" )
					 );
	    if (!rep_res_set.next()) {
		ept_val_id = -1;
		System.err.println("Error: could not insert Treatment_Endpoint, "+
				   "but there are no records having the current "+
				   "key values in the table yet: unexpected error.");
		throw se;
	    }
	    else {
		// add one to max replicate_num of rows having current eptcode/trtid pair
		replicate_num = rep_res_set.getInt(1) + 1;
		System.out.println("Adding replicate # "+
				   replicate_num);
		eptValRcd.setField("Replicate", replicate_num);
		eptValRcd.insert();
	    }
	}
	return ept_val_id;
    }


    protected static boolean init(String[] args)
                                           throws IOException, SQLException {
	String options_str = null;
	String error_filename;
	String db_name = null;
	String db_host = null;
	fieldNamesMap = getFieldNamesMapping();
	try {
	    int file_arg_ix = 0;
	    if (args.length < 3 || args.length > 5)
		printUsageAndExit();
	    if (args[0].startsWith("-")) {
		file_arg_ix = 1;
		options_str = args[0];
		if (options_str.indexOf('n') != -1 )
		    rollbackOnBadEntry = true;
		if (options_str.indexOf('t') != -1 )
		    testMode = true;
	    }
	    inputFileName = args[file_arg_ix];
	    System.out.println("Opening file "+inputFileName);
	    sdEntry = new SDEntry(new BufferedReader(new FileReader(inputFileName)));
	    db_host = args[file_arg_ix + 1];
	    db_name = args[file_arg_ix + 2];
	    if (args.length >= file_arg_ix + 4) {
		if (args.length > file_arg_ix + 4)
		    printUsageAndExit();
		error_filename = args[file_arg_ix + 3];
	    }
	    else {
		error_filename = inputFileName + "_bad.sdf";
	    }
	    errFileOS = 
		new BufferedWriter(new OutputStreamWriter(new FileOutputStream(error_filename)));
	    missingPropsOS =
		new BufferedWriter(new FileWriter("MissingProperties.txt"));
	    System.out.println("Input and output files opened successfully.");
	}
	catch (ArrayIndexOutOfBoundsException oobe) {
	    printUsageAndExit();
	}

	///////set up database-connection stuff now
	
	SessionEnv.setProperty("db.username", "DB_USER");
	SessionEnv.setProperty("db.userpass", "DB_PASSWORD");
	SessionEnv.setProperty("db.instance",db_name);
	SessionEnv.setProperty("host.name",db_host);
	DBSession.setCacheConnectString(true);
	try {
	    DBSession.loadDBDriver();
	}
	catch (SQLException se) {
	    se.printStackTrace();
	}

	//connect to db

	dbConn = getConnection();
	dbConn.setAutoCommit(false);
	dbConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

	// create the DBRecord objects needed
	trtRcd = new DBRecord("Treatment");
	eptTypeRcd = new DBRecord("Endpoint_Type");
	eptValRcd = new DBRecord("Endpoint_Value");
	spcRcd = new DBRecord("Species_Strain");
	trtExtRcd = new DBRecord("Treatment_Extra");
	asyTypRcd = new DBRecord("Assay_Type");
	asyClsRcd = new DBRecord("Assay_Class");
	dsgRcd = new DBRecord("Dosing");
	cmpSynRcd = new DBRecord("Compound_Synonym");
	cmpClsRcd = new DBRecord("Compound_Class");
	clsRcd = new DBRecord("Class");

	existsQStmt = dbConn.createStatement();
	trtExistsQStmt = dbConn.prepareStatement("SELECT Treatment_ID "+
						 "FROM Treatment WHERE "+
						 "Reference_Number = ?"+
						 " AND Treatment_Name = ?");

    return true;
	
    }

    
    protected static Properties getFieldNamesMapping() {
	missingPropsVec = new java.util.Vector(20);
	// anonymous subclass of Properties that records the names of
	// missing properties
	Properties fieldNamesMap = new Properties() {
		public String getProperty(String prop) {
		    String ret_val = super.getProperty(prop);
		    if (ret_val == null && !missingPropsVec.contains(prop))
			missingPropsVec.addElement(prop);
		    return ret_val;
		}
	    };
	java.io.File field_names_file = new java.io.File("fieldnames.txt");
	if (field_names_file.exists()) {
	    try {
		fieldNamesMap.load(new BufferedInputStream(new FileInputStream("fieldnames.txt")));
		return fieldNamesMap;
	    } catch (Exception e) {
		System.err.println("Could not read fieldnames.txt.\n");
		System.exit(1);
	    }
	}
	else
	    setDefaultFieldNames(fieldNamesMap);
	
	System.out.println("Field Name mapping : "+fieldNamesMap.toString());
	return fieldNamesMap;
    }

    // used when there is no fieldnames.txt
    private static void setDefaultFieldNames(Properties props) {
	props.put("COMPOUND_NAME", "name");
	props.put("COMPOUND_CODE", "corpid");
	props.put("REFERENCE_NUMBER", "refnum");
	props.put("ENDPOINT_VALUE", "activity");
	props.put("ENDPOINT_TYPE", "units");
	props.put("ASSAY_CLASS", "condition");
	props.put("ASSAY", "assay");
	props.put("RECEPTOR_SOURCE", "receptor_sources");
	props.put("REPORTING_ENZYME", "reporting_enzyme");
	props.put("CELLULAR_SYSTEM", "cellular_system");
	props.put("SPECIES", "species");
	props.put("STRAIN", "strain");
	props.put("SEX", "sex");
	props.put("ROUTE", "route");
	props.put("DAYS_DOSED", "day");
	props.put("VALUE_SUMMARY", "actcategory");
	props.put("-trt_params", "reporting_enzyme,cellular_system,receptor_sources");
    }


    /**
     * Returns a database Connection instance, exiting if none can be
     * opened.
     * @return a database Connection instance
     */
    protected static Connection getConnection() {
	String connectString = DBSession.getJDBCstr();

	try {
	    System.out.println("Trying to get connection with connect string \""+connectString+"\"");
	    return DriverManager.getConnection(connectString);
	} catch (SQLException se) {
	    System.err.println(se);
	    System.exit(1);
	    return null;
	}
    }
    
}
