/*
 * Builds the schema-qualified names of the GO annotation tables, views and functions, and opens
 * JDBC connections to an Oracle database. Bare object names are constants, and the public static
 * qualified fields are built from them by getDBObjectNameQualified. They are built first at class
 * load, while the prefix is still null, and again each time setDBObjectNamePrefix stores a prefix
 * and calls setDBObjectNames. Callers must set the prefix before reading these fields if they want
 * prefixed names, because any value copied earlier keeps the old name. Connections come either
 * fresh from getNewConnection or from one shared connection that is opened lazily and dropped by
 * CloseConnection.
 */
package NCTR.compchem.geneontology;

import NCTR.compchem.LibraryConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseConnection {

    /**
     * Kind of database object being named. In getDBObjectNameQualified only VW and SP change the
     * result, by adding their constant name to a non-empty prefix; TBL and FUNC names take the
     * prefix unchanged.
     */
    public enum DB_OBJECT_TYPE {
        TBL,
        VW,
        FUNC,
        SP
    }

    /**
     * Holds the prefix most GB objects take. It is null during class initialisation, so every
     * qualified field below is first built without a prefix. It changes only through
     * setDBObjectNamePrefix, which also rebuilds those fields; assigning it directly leaves the
     * qualified names stale.
     */
    public static String DB_OBJ_NAME_PREFIX = null;

    /**
     * Bare names carry no schema. Code that addresses the database uses the qualified fields
     * further down, which pair these names with the schema returned by
     * LibraryConnection.getSchemaName.
     */
    public static final String TBL_ARRAYTYPE = "ARRAYTYPE";

    public static final String TBL_STANDALONE_USER_HISTORY = "STANDALONE_USER_HISTORY";
    
    public static final String TBL_SCHEMA_VERSION = "SCHEMA_VERSION";



    // annotation tables
    public static final String TBL_SPOT = "SPOT";
    public static final String TBL_LOCUSALLACC = "LOCUSALLACC";
    public static final String TBL_LOCUSALL = "LOCUSALL";
    public static final String TBL_LOCUSUNIGENE = "LOCUSUNIGENE";
    public static final String TBL_LOCUSGENESYMBOL_UCASE = "LOCUSGENESYMBOL_UCASE";
    public static final String TBL_LOCUS_GN_SWISS_AC = "LOCUS_GN_SWISS_AC";


    public static final String TBL_GENE2GO = "GENE2GO";
    public static final String TBL_GENE_INFO = "GENE_INFO";

    /**
     * The GO tables below are qualified with DB_OBJ_NAME_PREFIX, so a prefix such as "P" turns
     * GO_TERM into "<GB schema>.P_GO_TERM".
     */
    public static final String TBL_GO_GENE2GO = "GO_GENE2GO";
    public static final String TBL_GO_GENE2GO_2 = "GO_GENE2GO_2";
    public static final String TBL_GO_GENECOUNT = "GO_GENECOUNT";
    public static final String TBL_GO_GENECOUNT4ARRAY = "GO_GENECOUNT4ARRAY";
    public static final String TBL_GO_GENECOUNT_ARRAYTYPE_TMP = "GO_GENECOUNT_ARRAYTYPE_TMP";
    public static final String TBL_GO_TERM = "GO_TERM";

    public static final String TBL_GO_TERM2GOCODE = "GO_TERM2GOCODE";

    public static final String TBL_GO_TERM2TERM = "GO_TERM2TERM";


    public static final String TBL_GO_COMBINE_ALL_IPI_HUMAN = "GO_COMBINE_ALL_IPI_HUMAN";
    public static final String TBL_GO_COMBINE_ALL_IPI_MOUSE = "GO_COMBINE_ALL_IPI_MOUSE";
    public static final String TBL_GO_COMBINE_ALL_IPI_RAT = "GO_COMBINE_ALL_IPI_RAT";
    public static final String TBL_GO_COMBINE_ALL_LOCUSALL = "GO_COMBINE_ALL_LOCUSALL";

    public static final String TBL_GO_ARRAY = "GO_ARRAY";

    public static final String TBL_GO_GENECOUNT_HUMAN_IPI = "GO_GENECOUNT_HUMAN_IPI";
    public static final String TBL_GO_GENECOUNT_MOUSE_IPI = "GO_GENECOUNT_MOUSE_IPI";
    public static final String TBL_GO_GENECOUNT_RAT_IPI = "GO_GENECOUNT_RAT_IPI";


    // temporary tables
    public static final String TBL_TMP_ARRAY = "TMP_ARRAY";
    public static final String TBL_TMP_GENECOUNT = "TMP_GENECOUNT";
    public static final String TBL_TMP_GOTERM = "TMP_GOTERM";
    public static final String TBL_TMP_LOCUSINPUT = "TMP_LOCUSINPUT";
    public static final String TBL_TMP_NUMBER = "TMP_NUMBER";
    public static final String TBL_TMP_NUMBER_PRESERVE = "TMP_NUMBER_PRESERVE";
    public static final String TBL_TMP_ONE_NUMBER = "TMP_ONE_NUMBER";
    public static final String TBL_TMP_ONE_STRING = "TMP_ONE_STRING";

    // views
    public static final String VW_GOTERMVIEW = "GOTERMVIEW";
    /**
     * Names in this group are qualified as VW, so a prefix gains a "_VW" segment. With prefix "P",
     * GOTERMVIEW becomes "<GB schema>.P_VW_GOTERMVIEW". VW_GO_COMBINE_ALL_LOCUSALL and
     * TBL_GO_COMBINE_ALL_LOCUSALL share one string: without a prefix both resolve to the same
     * qualified name, and with prefix "P" they resolve to P_VW_GO_COMBINE_ALL_LOCUSALL and
     * P_GO_COMBINE_ALL_LOCUSALL.
     */
    public static final String VW_GO_COMBINE_ALL_HUMAN = "GO_COMBINE_ALL_HUMAN";
    public static final String VW_GO_COMBINE_ALL_MOUSE = "GO_COMBINE_ALL_MOUSE";
    public static final String VW_GO_COMBINE_ALL_RAT = "GO_COMBINE_ALL_RAT";
    public static final String VW_GO_COMBINE_ALL_LOCUSALL = "GO_COMBINE_ALL_LOCUSALL";

    public static final String VW_GO_GENE2GO_ALL = "GO_GENE2GO_ALL";
    public static final String VW_GO_GENECOUNT_ARRAYTYPE = "GO_GENECOUNT_ARRAYTYPE";
    public static final String VW_GO_GENECOUNT_HUMAN = "GO_GENECOUNT_HUMAN";
    public static final String VW_GO_GENECOUNT_MOUSE = "GO_GENECOUNT_MOUSE";
    public static final String VW_GO_GENECOUNT_RAT = "GO_GENECOUNT_RAT";
    public static final String VW_GO_GENECOUNT_LOCUSALL = "GO_GENECOUNT_LOCUSALL";

    public static final String VW_GO_TERM_ALL = "GO_TERM_ALL";
    public static final String VW_GO_TERM_GOCODE = "GO_TERM_GOCODE";

    /**
     * Function names are qualified as FUNC, which adds no type segment. With prefix "P",
     * GETGENECOUNTBYGOCODE becomes "<GB schema>.P_GETGENECOUNTBYGOCODE".
     */
    public static final String FUNC_GETGENECOUNTBYGOCODE = "GETGENECOUNTBYGOCODE";
    public static final String FUNC_GETGENECOUNTBYGOID = "GETGENECOUNTBYGOID";
    public static final String FUNC_RETURN_GENELIST_BY_GOID = "RETURN_GENELIST_BY_GOID";

/// Table name with schema name added
    public static String TBL_GB_TMP_STRING = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_ONE_STRING, DB_OBJECT_TYPE.TBL,"");
    /**
     * The temporary tables are always passed an empty prefix, so they stay "<GB schema>.NAME"
     * whatever DB_OBJ_NAME_PREFIX holds, both here and in setDBObjectNames.
     */
    public static String TBL_GB_TMP_NUMBER = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_ONE_NUMBER, DB_OBJECT_TYPE.TBL,"");
    public static String TBL_GB_TMP_LOCUSINPUT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_LOCUSINPUT, DB_OBJECT_TYPE.TBL,"");
    public static String TBL_GB_TMP_GENECOUNT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_GENECOUNT, DB_OBJECT_TYPE.TBL,"");
    public static String TBL_GB_TMP_ARRAY = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_ARRAY, DB_OBJECT_TYPE.TBL,"");
    public static String TBL_GB_GO_GENECOUNT_ARRAYTYPE_TMP = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_ARRAYTYPE_TMP, DB_OBJECT_TYPE.TBL, "");
    /**
     * Java initialises static fields in textual order, and DB_OBJ_NAME_PREFIX is still null when
     * these lines run. Each name therefore starts as "<GB schema>.NAME" and only gains a prefix
     * after setDBObjectNamePrefix.
     */
    public static String TBL_GB_GO_ARRAY = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_ARRAY, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_TERM = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_TERM, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENE2GO = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENE2GO, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENE2GO_2 = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENE2GO_2, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENECOUNT4ARRAY = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT4ARRAY, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENECOUNT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENECOUNT_HUMAN_IPI = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_HUMAN_IPI, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENECOUNT_MOUSE_IPI = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_MOUSE_IPI, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_GENECOUNT_RAT_IPI = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_RAT_IPI, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_TERM2GOCODE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_TERM2GOCODE, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_COMBINE_ALL_LOCUSALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_LOCUSALL, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_COMBINE_ALL_IPI_HUMAN = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_IPI_HUMAN, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_COMBINE_ALL_IPI_MOUSE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_IPI_MOUSE, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
    public static String TBL_GB_GO_COMBINE_ALL_IPI_RAT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_IPI_RAT, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);


/// Views in schema
    public static String VW_GB_GOTERMVIEW = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GOTERMVIEW, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_TERM_GOCODE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_TERM_GOCODE, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_GENE2GO_ALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_GENE2GO_ALL, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_COMBINE_ALL_HUMAN = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_HUMAN, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_COMBINE_ALL_MOUSE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_MOUSE, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_COMBINE_ALL_RAT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_RAT, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_COMBINE_ALL_LOCUSALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_LOCUSALL, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_GENECOUNT_ARRAYTYPE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_GENECOUNT_ARRAYTYPE, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
    public static String VW_GB_GO_TERM_ALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_TERM_ALL, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);

/// Functions in schema
    public static String FUNC_GB_GETGENECOUNTBYGOCODE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, FUNC_GETGENECOUNTBYGOCODE, DB_OBJECT_TYPE.FUNC, DB_OBJ_NAME_PREFIX);
    public static String FUNC_GB_RETURN_GENELIST_BY_GOID = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, FUNC_RETURN_GENELIST_BY_GOID, DB_OBJECT_TYPE.FUNC, DB_OBJ_NAME_PREFIX);

/// tables in schema AT
    public static String TBL_AT_GENE_INFO = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_GENE_INFO, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);

    /**
     * The AT tables from here on always get an empty prefix and the AT schema. TBL_AT_GENE_INFO is
     * the only AT field built with the prefix, and setDBObjectNames moves it to the GB schema once
     * a prefix is set.
     */
    public static String TBL_AT_SPOT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_SPOT, DB_OBJECT_TYPE.TBL, "");
    public static String TBL_AT_ARRAYTYPE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_ARRAYTYPE, DB_OBJECT_TYPE.TBL, "");
    public static String TBL_AT_LOCUSALLACC = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSALLACC, DB_OBJECT_TYPE.TBL, "");
    public static String TBL_AT_LOCUSALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSALL, DB_OBJECT_TYPE.TBL, "");
    public static String TBL_AT_LOCUSUNIGENE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSUNIGENE, DB_OBJECT_TYPE.TBL, "");
    public static String TBL_AT_LOCUSGENESYMBOL_UCASE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSGENESYMBOL_UCASE, DB_OBJECT_TYPE.TBL, "");
    public static String TBL_AT_LOCUS_GN_SWISS_AC = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUS_GN_SWISS_AC, DB_OBJECT_TYPE.TBL, "");



    
    /**
     * Default JDBC URL, used only by the no-argument getNewConnection and so also by the first
     * getSharedConnection call.
     */
    static String connstr="jdbc:oracle:thin:USER/PASSWORD@dbhost.example:1521:omics";
    /**
     * One connection reused across callers. It is null until getSharedConnection first opens it,
     * and null again after CloseConnection.
     */
    static Connection shareConnection=null;
    
    /**
     * Closes the shared connection and clears the field, so the next getSharedConnection opens a
     * new one. A second call does nothing because the field is already null. If close throws, the
     * field is not cleared and still refers to that connection.
     */
    public static void CloseConnection() throws SQLException {
        if (shareConnection != null) {
            shareConnection.close();
            shareConnection = null;
        }
    }
    
    /**
     * Opens a connection from connstr on the first call, or after CloseConnection, and otherwise
     * returns the same object. Callers should not close it themselves, since later callers would
     * then receive a closed connection.
     */
    public static Connection getSharedConnection() throws SQLException{
        if (shareConnection == null)
            shareConnection = getNewConnection();
        return shareConnection;
    }

    /**
     * Returns a new connection to connstr on every call. The caller owns it and must close it.
     */
    public static Connection getNewConnection() throws SQLException{
	try {
	    // Loads the Oracle driver class so DriverManager can find it. A ClassNotFoundException is
	    // only printed and execution goes on. Without a registered driver,
	    // DriverManager.getConnection then throws SQLException.
	    Class.forName("oracle.jdbc.driver.OracleDriver");
	} catch (ClassNotFoundException cnfe) {
	    System.out.println("database connection error"+cnfe.getMessage());
	}
	return DriverManager.getConnection(connstr);
    }
    
    /**
     * Same as the no-argument version but connects to the URL the caller supplies rather than
     * connstr.
     */
    public static Connection getNewConnection(String sconn) throws SQLException{
	try {
	    Class.forName("oracle.jdbc.driver.OracleDriver");
	} catch (ClassNotFoundException cnfe) {
	    System.out.println("database connection error"+cnfe.getMessage());
	}
	return DriverManager.getConnection(sconn);
    }
    
/// getDBObjectNameQualified(db_name, tbl_name, type, prefix)
/// produces the object name in the format of
///       << schema >> . << prefix >> _ << tbl_name >>
/// or << schema >> . << tbl_name >> without a prefix;
/// views and stored procedures get the type appended to the prefix


    public static String getDBObjectNameQualified(LibraryConnection.DB_INSTANCE db_name, String tbl_name, DB_OBJECT_TYPE type, String prefix) {
        // The prefix parameter is a local copy. Appending the type below never changes
        // DB_OBJ_NAME_PREFIX.
        String tb = "";
        // A null prefix and an empty prefix both take the else branch and yield "<schema>.name",
        // so passing "" is the way to ask for an unprefixed name.
        if (prefix != null && prefix.length() >= 1) {
            // Only views and stored procedures extend the prefix with their type. With prefix "P",
            // VW gives "P_VW" and TBL or FUNC keep "P".
            if (type == DB_OBJECT_TYPE.VW || type == DB_OBJECT_TYPE.SP) {
                prefix = prefix + "_" + type.toString();
            }
            // For example, db GB, name GO_TERM, type TBL and prefix "P" give "<GB
            // schema>.P_GO_TERM". The same arguments with type VW give "<GB schema>.P_VW_GO_TERM".
            tb = LibraryConnection.getSchemaName(db_name) + "." + prefix + "_" + tbl_name;
        }
        else {
            tb = LibraryConnection.getSchemaName(db_name) + "." + tbl_name;
        }
        // Prints one line for every name built, including each field set at class load and each
        // rebuild. The printed prefix already includes any "_VW" or "_SP" added above.
        System.out.println("Prefix=" + prefix + ", table=" + tb);
        return tb;
    }

    /**
     * Public entry point for changing the prefix. The field must be assigned before
     * setDBObjectNames runs, because that method reads DB_OBJ_NAME_PREFIX to rebuild every
     * qualified name. Passing null or "" rebuilds the names without a prefix.
     */
    public static void setDBObjectNamePrefix(String obj_prefix) {
        DB_OBJ_NAME_PREFIX = obj_prefix;
        System.out.println("Set DB_OBJ_NAME_PREFIX=" + DB_OBJ_NAME_PREFIX);
        setDBObjectNames();
    }

    /**
     * Recomputes every qualified field with the same arguments as the static initialisers, except
     * TBL_AT_GENE_INFO, whose schema and prefix depend on whether a prefix is now set. Any new
     * qualified field has to be added both here and at its declaration, or it will ignore prefix
     * changes.
     */
    private static void setDBObjectNames() {

        // Temporary tables are rebuilt with an empty prefix, so a prefix change leaves their names
        // as they were at class load.
        TBL_GB_TMP_STRING = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_ONE_STRING, DB_OBJECT_TYPE.TBL,"");
        TBL_GB_TMP_NUMBER = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_ONE_NUMBER, DB_OBJECT_TYPE.TBL,"");
        TBL_GB_TMP_LOCUSINPUT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_LOCUSINPUT, DB_OBJECT_TYPE.TBL,"");
        TBL_GB_TMP_GENECOUNT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_GENECOUNT, DB_OBJECT_TYPE.TBL,"");
        TBL_GB_TMP_ARRAY = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_TMP_ARRAY, DB_OBJECT_TYPE.TBL,"");
        TBL_GB_GO_GENECOUNT_ARRAYTYPE_TMP = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_ARRAYTYPE_TMP, DB_OBJECT_TYPE.TBL, "");
        // These GB tables pick up the current DB_OBJ_NAME_PREFIX. With null they revert to "<GB
        // schema>.NAME".
        TBL_GB_GO_ARRAY = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_ARRAY, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_TERM = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_TERM, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENE2GO = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENE2GO, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENE2GO_2 = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENE2GO_2, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENECOUNT4ARRAY = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT4ARRAY, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENECOUNT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENECOUNT_HUMAN_IPI = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_HUMAN_IPI, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENECOUNT_MOUSE_IPI = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_MOUSE_IPI, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_GENECOUNT_RAT_IPI = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_GENECOUNT_RAT_IPI, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_TERM2GOCODE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_TERM2GOCODE, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_COMBINE_ALL_LOCUSALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_LOCUSALL, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_COMBINE_ALL_IPI_HUMAN = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_IPI_HUMAN, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_COMBINE_ALL_IPI_MOUSE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_IPI_MOUSE, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);
        TBL_GB_GO_COMBINE_ALL_IPI_RAT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GO_COMBINE_ALL_IPI_RAT, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX);

        /// Views in schema

        VW_GB_GOTERMVIEW = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GOTERMVIEW, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_TERM_GOCODE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_TERM_GOCODE, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_GENE2GO_ALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_GENE2GO_ALL, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_COMBINE_ALL_HUMAN = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_HUMAN, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_COMBINE_ALL_MOUSE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_MOUSE, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_COMBINE_ALL_RAT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_RAT, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_COMBINE_ALL_LOCUSALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_COMBINE_ALL_LOCUSALL, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_GENECOUNT_ARRAYTYPE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_GENECOUNT_ARRAYTYPE, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);
        VW_GB_GO_TERM_ALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, VW_GO_TERM_ALL, DB_OBJECT_TYPE.VW, DB_OBJ_NAME_PREFIX);

        /// Functions in schema

        FUNC_GB_GETGENECOUNTBYGOCODE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, FUNC_GETGENECOUNTBYGOCODE, DB_OBJECT_TYPE.FUNC, DB_OBJ_NAME_PREFIX);
        FUNC_GB_RETURN_GENELIST_BY_GOID = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, FUNC_RETURN_GENELIST_BY_GOID, DB_OBJECT_TYPE.FUNC, DB_OBJ_NAME_PREFIX);

        /// tables in schema AT; with a prefix, gene info is taken from GB

        TBL_AT_GENE_INFO = (DB_OBJ_NAME_PREFIX != null && DB_OBJ_NAME_PREFIX.length() >= 1) ?
                getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.GB, TBL_GENE_INFO, DB_OBJECT_TYPE.TBL, DB_OBJ_NAME_PREFIX) :
                getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_GENE_INFO, DB_OBJECT_TYPE.TBL, "");

        // Every AT table except gene info keeps the AT schema and no prefix, whatever
        // DB_OBJ_NAME_PREFIX holds.
        TBL_AT_SPOT = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_SPOT, DB_OBJECT_TYPE.TBL, "");
        TBL_AT_ARRAYTYPE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_ARRAYTYPE, DB_OBJECT_TYPE.TBL, "");
        TBL_AT_LOCUSALLACC = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSALLACC, DB_OBJECT_TYPE.TBL, "");
        TBL_AT_LOCUSALL = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSALL, DB_OBJECT_TYPE.TBL, "");
        TBL_AT_LOCUSUNIGENE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSUNIGENE, DB_OBJECT_TYPE.TBL, "");
        TBL_AT_LOCUSGENESYMBOL_UCASE = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUSGENESYMBOL_UCASE, DB_OBJECT_TYPE.TBL, "");
        TBL_AT_LOCUS_GN_SWISS_AC = getDBObjectNameQualified(LibraryConnection.DB_INSTANCE.AT, TBL_LOCUS_GN_SWISS_AC, DB_OBJECT_TYPE.TBL, "");


    }
}
