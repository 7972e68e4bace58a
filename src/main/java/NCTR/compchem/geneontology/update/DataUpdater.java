/*
 * Loads delimited text files into Oracle tables in JDBC batches and drives generation of the GO
 * code file, all over one static connection that other classes in the package also use. The
 * constructor or the static initConnection sets the schema name and connection string and then
 * opens the connection. Every table name goes through qualifiedDBObjName, so it gets whatever
 * schema is current at call time. loadDatafile2DB builds a parameterised INSERT from a column
 * array, streams the file line by line into batches and commits once at the end. main builds an
 * instance, runs generateGoCode and closes the shared connection.
 */
package NCTR.compchem.geneontology.update;

import NCTR.compchem.geneontology.DatabaseConnection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

public class DataUpdater {
	/**
	 * Shared by every caller of initConnection, including other classes; whoever closes it makes
	 * the next initConnection open a new one.
	 */
	protected static Connection conn;
	/**
	 * Rows prefetched per round trip on Oracle connections, and the fetch size used by
	 * createGoCodeBinary's queries.
	 */
	protected static int FETCH_SIZE = 4000;
	/**
	 * Rows per executeBatch in loadDatafile2DB; twice this value is also createGoCodeBinary's
	 * progress logging interval.
	 */
	protected static int BATCH_SIZE = 5000;
	protected static String str_conn = "jdbc:oracle:thin:genebank/PASSWORD_PLACEHOLDER@gbdb.example:1521:scidevl";
	protected static  String schema_name = "GENEBANK";
	
	protected final static String UPD_SP_GENE2GO = "UPD_SP_GENE2GO";
	protected final static String UPD_SP_GENEINFO = "UPD_SP_GENEINFO";
	protected final static String UPD_SP_GO_GENE2GO = "UPD_SP_GO_GENE2GO";
	protected final static String UPD_SP_GO_GENE2GO_2 = "UPD_SP_GO_GENE2GO_2";
	protected final static String UPD_SP_GO_GENECOUNT = "UPD_SP_GO_GENECOUNT";
	protected final static String UPD_SP_GO_GENECOUNT_0 = "UPD_SP_GO_GENECOUNT_0";
	protected final static String UPD_SP_GO_GENECOUNT_1 = "UPD_SP_GO_GENECOUNT_1";
	protected final static String UPD_SP_GO_GENECOUNT4ARRAY = "UPD_SP_GO_GENECOUNT4ARRAY";
	protected final static String UPD_SP_GO_GENECOUNT4IPI = "UPD_SP_GO_GENECOUNT4IPI";
	protected final static String UPD_SP_GO_TERM2GOCODE = "UPD_SP_GO_TERM2GOCODE";
	protected final static String UPD_SP_IPI_FROM_ARRAYTRACK = "UPD_SP_IPI_FROM_ARRAYTRACK";
	protected final static String UPD_SP_MV_GO_CB_AL_LOCUSALL = "UPD_SP_MV_GO_CB_AL_LOCUSALL";
	protected final static String UPD2_SP_GENE2GO = "UPD2_SP_GENE2GO";
	protected final static String UPDE_SP_GENEINFO = "UPDE_SP_GENEINFO";
	protected final static String UPD2_SP_GOGENE2GO = "UPD2_SP_GOGENE2GO";
	protected final static String UPD2_SP_TERM = "UPD2_SP_TERM";
	protected final static String UPD2_SP_TERM2TERM = "UPD2_SP_TERM2TERM";
	
	protected final static String RAW_GENE_INFO="UPD2_GENE_INFO";
	protected final static String RAW_GENE2GO="UPD2_GENE2GO";
	protected final static String RAW_TERM="UPD2_GO_TERM";
	protected final static String RAW_TERM2TERM="UPD2_GO_TERM2TERM";
	protected final static String RAW_GO_TERM2GOCODE = "UPD2_GO_TERM2GOCODE";
	
	
	protected final static String UPD_GENE_INFO="UPD_GENE_INFO";
	protected final static String UPD_GENE2GO="UPD_GENE2GO";
	protected final static String UPD_TERM="UPD_GO_TERM";
	protected final static String UPD_TERM2TERM="UPD_GO_TERM2TERM";
	protected final static String UPD_GO_TERM2GOCODE = "UPD_GO_TERM2GOCODE";
	
	/**
	 * When passed as cols to loadDatafile2DB, the Nth delimited field of each line binds to the
	 * Nth name in the array.
	 */
	public final static String COLS_GENE2GO[] = 
		{"TAX_ID","LOCUSID", "GOID","EVIDENCE","QUALIFIER","GO_TERM","PUBMED","CATE_GORY"};
	public final static String COLS_GENE_INFO[] =
		{"TAX_ID","LOCUSID","GENENAME","LOCUSTAG","SYNONYMS",
		"DBXREFS","CHR","LOCATION","GENETITLE","GENETYPE",
		"NOMEN_SYMBOL","NOMEN_TITLE","NOMEN_STATUS","OTHER_DESIG","MOD_DATE"};
	public final static String COLS_TERM[] =
		{"ID","NAME","TERM_TYPE","ACC","IS_OBSOLETE","IS_ROOT","IS_RELATION"};
	public final static String COLS_TERM2TERM[] =
		{"ID","RELATIONSHIP_TYPE_ID","TERM1_ID","TERM2_ID","COMPLETE"};
	
	public final static String COLS_TERM2GOCODE[] =
		{"ID","GOCODE","GOCODENUM"};
	
	/**
	 * Only two or more arguments replace the schema name (args[0]) and connection string
	 * (args[1]). A failed connection is printed and not rethrown, so conn keeps its previous
	 * value.
	 */
	public DataUpdater(String[] args) {
		if(args!=null && args.length>1) {
			DataUpdater.schema_name = args[0];
			DataUpdater.str_conn = args[1];
		}
		System.out.println("schema_name="+DataUpdater.schema_name+", "+ "str_conn="+DataUpdater.str_conn);
		try {
			initConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void generateGoCode() throws SQLException, IOException {
		// The OS name chooses between the Windows and Linux data directories, and the file name is
		// timestamped to the second.
		String data_dir = GoffaLibDataUpd.getOsName().equalsIgnoreCase("windows") ? 
				GoffaLibDataUpd.data_dir_win : GoffaLibDataUpd.data_dir_linux;
		String path_gocode = data_dir
				+ createGoCodeBinary.get_local_gocode_file_name();
		System.out.println("file path_gocode = " + path_gocode);
		GoffaLibDataUpd.logger.info("Start generate GO code--");
		createGoCodeBinary cgc = new createGoCodeBinary();
		// init does the whole job: it queries the term tables over the shared connection, then
		// writes and closes the code file before returning.
		cgc.init(conn, path_gocode);	
		GoffaLibDataUpd.logger.info("Succeed generate GO code file -- "+path_gocode);		
		GoffaLibDataUpd.logger.info("Succeed import GO code to DB ---");
	}
	public void loadDatafile2DB(String file_path, String table_name, 
			String[] cols, char delim, boolean skip_first_line) 
	throws SQLException {
		 
		
		String inst_sql = getInstSQLByColsName(table_name,cols);
		
		GoffaLibDataUpd.logger.info("inst to table="+table_name);
		System.out.println("inst_sql="+inst_sql);
		PreparedStatement pstmt = null;
		try {
			// With autocommit off, the catch blocks can roll back batches already sent, and the
			// single commit near the end makes the whole file land together.
			conn.setAutoCommit(false);
			truncateTableFromDB(RAW_GO_TERM2GOCODE, conn);
			
			pstmt = conn
					.prepareStatement(inst_sql);

			BufferedReader is = new BufferedReader(new InputStreamReader(
					new FileInputStream(file_path), "ISO-8859-1"));
			if(skip_first_line)
				is.readLine();
			
			String line = null;
			int line_count = 0;
			String delims = String.valueOf(delim);
			while ((line = is.readLine()) != null) {
				// Returning delimiters as tokens is what lets empty fields be counted. Each
				// delimiter advances cix, so "a\t\tb" binds a to parameter 1 and b to parameter 3,
				// and parameter 2 is not set by this line.
				StringTokenizer tkr = new StringTokenizer(line, delims, true);				
				int cix = 0;
				while (tkr.hasMoreTokens()) {					
					String tok = tkr.nextToken();
					if( tok.length()==1 && delim == tok.charAt(0) )
					{
						cix++;
						continue;
					}
					else
					{
						// Surrounding whitespace is trimmed, and every value binds as a string,
						// leaving conversion to the column type to the database.
						String val_str = tok.trim();
						pstmt.setString(cix+1, val_str);
					}
				}
				pstmt.addBatch();
				
				// line_count starts at zero, so the first flush comes after the 5000th line is
				// added (line_count 4999). Any remainder goes out in the executeBatch after the
				// loop.
				if ((line_count+1)%BATCH_SIZE == 0) {
					GoffaLibDataUpd.logger.info("pstmt.executeBatch--"+line_count);
					System.out.println("pstmt.executeBatch--"+line_count);
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
				line_count++;
			}
			is.close();
			
			GoffaLibDataUpd.logger.info("End pstmt.executeBatch--"+line_count);
			System.out.println("End pstmt.executeBatch--"+line_count);
			pstmt.executeBatch();
			pstmt.clearBatch();
			pstmt.close();
			conn.commit();
			conn.setAutoCommit(true);			
			GoffaLibDataUpd.logger.info("End executeBatch connection-- insert succeed");
			
		} catch (SQLException ex) {
			GoffaLibDataUpd.logger.info("Rollback due to SQLException:"+ex.getMessage());
			if (pstmt != null)
				pstmt.close();
			conn.rollback();
			throw (new SQLException("Error inserting temporary string data to database:" + ex.getMessage()));
		} catch (UnsupportedEncodingException e) {
			GoffaLibDataUpd.logger.info("Rollback due to UnsupportedEncodingException:"+e.getMessage());
			e.printStackTrace();
			if (pstmt != null)
				pstmt.close();
			conn.rollback();
		} catch (FileNotFoundException e) {
			GoffaLibDataUpd.logger.info("Rollback due to FileNotFoundException:"+e.getMessage());
			e.printStackTrace();
			if (pstmt != null)
				pstmt.close();
			conn.rollback();
		} catch (IOException e) {
			GoffaLibDataUpd.logger.info("Rollback due to IOException:"+e.getMessage());
			e.printStackTrace();
			if (pstmt != null)
				pstmt.close();
			conn.rollback();
		}
	}
	public void truncateTableFromDB(String table_name,
			Connection db_conn) throws SQLException {

		// Oracle runs TRUNCATE as DDL with an implicit commit, so a later rollback does not bring
		// the truncated rows back.
		String sql = "TRUNCATE TABLE " + qualifiedDBObjName(table_name);
		GoffaLibDataUpd.logger.info(sql);
		System.out.println("sql="+sql);
		PreparedStatement pstmt = null;
		try {			
			// Autocommit is switched off on the given connection and left off for the caller.
			db_conn.setAutoCommit(false);
			pstmt = db_conn.prepareStatement(sql);			
			pstmt.executeUpdate();
			pstmt.close();		
			GoffaLibDataUpd.logger.info( "End"+sql + " -- update succeed");
			
		} catch (SQLException ex) {			
			if (pstmt != null)
				pstmt.close();
			throw (new SQLException("Error truncate data from database:"
					+ ex.getMessage()));
		}
	}
	/**
	 * Example: table UPD2_GO_TERM2GOCODE with COLS_TERM2GOCODE and schema GENEBANK gives INSERT
	 * INTO GENEBANK.UPD2_GO_TERM2GOCODE(ID,GOCODE,GOCODENUM) VALUES(?,?,?). An empty cols array
	 * makes the trailing-comma substring throw StringIndexOutOfBoundsException.
	 */
	public static String getInstSQLByColsName(String table, String[] cols) {
		String sql = "INSERT INTO " + qualifiedDBObjName(table) + "(";
		String cols_name = "";
		String vals = " VALUES(";

		for (String name : cols) {
			cols_name += name + ",";
			vals += "?,";
		}

		cols_name = cols_name.substring(0, cols_name.length() - 1) + ")";
		vals = vals.substring(0, vals.length() - 1) + ")";
		sql = sql + cols_name + vals;

		return sql;
	}
	/**
	 * Prefixes every entry with the schema name, so {"ID","NAME"} gives GENEBANK.ID,GENEBANK.NAME.
	 * An empty array throws, as in getInstSQLByColsName.
	 */
	public static String getColsNameQualified(String[] cols) {

		String vals = "";

		for (String name : cols) {
			vals += qualifiedDBObjName(name) + ",";
		}
		// drop the trailing comma only
		return vals.substring(0, vals.length() - 1);
	}
	public static String qualifiedDBObjName(String obj_name) {
		return schema_name + "." + obj_name;
	}
	
	private void initConnection() throws SQLException {
		DataUpdater.initConnection(null, null);
	}
	/**
	 * A null argument keeps the current value. Any other value, even an empty string, replaces it
	 * for the whole class. An open connection is returned as is even if conn_str differs; only a
	 * null or closed one is replaced.
	 */
	protected static Connection initConnection(String schema, String conn_str) throws SQLException {
		if(schema!=null)
			DataUpdater.schema_name = schema;
		if(conn_str!=null)
			DataUpdater.str_conn = conn_str;
		System.out.println("schema="+DataUpdater.schema_name+", "+ "str_conn="+DataUpdater.str_conn);

		if (conn == null || conn.isClosed()) {
			conn = DatabaseConnection.getNewConnection(str_conn);
			// New connections start with autocommit off, so every write path must commit
			// explicitly.
			conn.setAutoCommit(false);
			if (conn instanceof OracleConnection)
				((OracleConnection) conn).setDefaultRowPrefetch(FETCH_SIZE);
		}
		return conn;
	}
	
	public static void main(String[] args) {
		DataUpdater du = new DataUpdater(args);
		long start = System.currentTimeMillis();
		try {
			du.generateGoCode();			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch( IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}		
		long end = System.currentTimeMillis();
		// Integer division truncates to whole seconds, so a run under one second reports 0.
		long time_elapsed = (end-start)/ 1000;
		System.out.println("Time elapsed = "+time_elapsed+" secnods......");
		
		GoffaLibDataUpd.logger.info("Time elapsed = "+time_elapsed+" secnods......");
	}
		
}
