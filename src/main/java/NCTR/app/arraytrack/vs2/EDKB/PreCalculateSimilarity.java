/*
 * Computes Tanimoto similarity for every pair of binary fingerprint strings in a source table and
 * writes the scores to a target table, and can also copy one compound's precalculated scores into
 * another table. In the standalone path, main builds the object from command-line arguments and
 * shows a frame. precalSimilarity then opens its own connection through getNewConnection and loads
 * all fingerprints into a map. For each id it scores that id against itself and every later id,
 * and flushes that row of scores through batchInsert. similaritySearch instead uses the connection
 * and table names given to the third constructor. Both insert helpers send rows in batches of
 * BATCH_SIZE.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import NCTR.util.Pair;
import NCTR.util.swing.ProgressDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import oracle.jdbc.OracleConnection;

public class PreCalculateSimilarity 
{

	/**
	 * BATCH_SIZE is the number of rows queued on an insert statement before executeBatch runs;
	 * FETCH_SIZE is used both as the statement fetch size and as Oracle's default row prefetch.
	 */
	private int BATCH_SIZE = 2000;
	private int FETCH_SIZE = 2000;

	private Connection conn;
	private String conn_str;
	private String schema = "tkb";

	private String source_table_name;
	private String target_table_name;
	
	private String compound_finger_table_name;
	private String tanimoto_table_name;
	private String precal_tanimoto_table_name;

	private String SMILES;

	/**
	 * In the shown code these ids only appear in the progress title; the fingerprint query reads
	 * every row.
	 */
	private int start_record_id;
	private int end_record_id;
	
	/**
	 * Owner frame for the progress dialog; setFrame positions it and makes it visible.
	 */
	private JFrame jframe = new JFrame("Precal Sim");
	private ProgressDialog prog_dlg;
	
	

	public PreCalculateSimilarity( Connection connection , String schema , String src_table, String tgt_table){
		this.conn = connection;
		this.schema = schema;
		this.source_table_name = src_table;
		this.target_table_name = tgt_table;	
	}
	/**
	 * Used by main; conn is not set here because precalSimilarity opens a connection from
	 * str_conn.
	 */
	public PreCalculateSimilarity( String schema, String str_conn,  String src_table, String tgt_table, 
			int start_id, int end_id, String file_path ){	
		this.conn_str = str_conn;
		this.schema = schema;
		this.source_table_name = src_table;
		this.target_table_name = tgt_table;
		this.start_record_id = start_id;
		this.end_record_id = end_id;
	}
	
	/**
	 * Sets up similaritySearch: scores are read from the precalculated table and written to the
	 * tanimoto table over the given connection.
	 */
	public PreCalculateSimilarity( Connection connection , String schemaName, String compoundFingerprintTable, String compoundTanimotoTable, String compoundTanimotoTablePrecal,  String smiles){
		this.conn = connection;
		this.schema = schemaName;
		this.compound_finger_table_name = compoundFingerprintTable;
		this.tanimoto_table_name = compoundTanimotoTable;
		this.precal_tanimoto_table_name = compoundTanimotoTablePrecal;
		this.SMILES = smiles;	
	}
	
	/**
	 * Returns a one-element array on success and null on an SQL error or a cancel; the array's
	 * element is never filled.
	 */
	public String[] precalSimilarity()
	{
		Map<Integer, String> finger_map = new HashMap<Integer, String>();	
		Map<Pair<Integer, Integer>, Double> tanimotoList = new HashMap<Pair<Integer, Integer>, Double>();
		Statement pstate = null;
		String[] ret = null;
		
		final String title = "Cal for ID=("+this.start_record_id+"--"+this.end_record_id;
		long start = System.currentTimeMillis();
		EDKBNewTableAction.getProgressDialog(jframe, title).post( EDKBNewTableAction.getTimerStrHtml("Step 1: start similarity search...",  start) );
		System.out.println("Step 1: start similarity search...");
		try{			
			conn= getNewConnection();
			// Only rows with a fingerprint are read. The map below does not keep the id order, so
			// the pair loop follows the map's key order.
			String sql = "select /*+first_rows*/ id,CDK_FINGERPRINT from  " +this.schema+ "." + this.source_table_name +" where CDK_FINGERPRINT is not null order by id";
			pstate = conn.prepareStatement( sql );								
			pstate.setFetchSize( FETCH_SIZE );
			ResultSet rs = pstate.executeQuery( sql );
			System.out.println("Step 2: select fingerprint from " + this.source_table_name );
		
			while (rs.next() ) 
			{								
				int id_int = rs.getInt(1); // ID;					 
				// The where clause excludes nulls, so trim is called on a non-null string.
				String finger_str = rs.getString(2).trim();		
				finger_map.put( id_int, finger_str );
				// A cancel closes the cursor and the dialog, returns null and skips all scoring.
				if( prog_dlg != null && prog_dlg.isCanceled() ){
					rs.close();
					pstate.close();
					EDKBNewTableAction.getProgressDialog(jframe, "").postClose();
					return null;
				}
				EDKBNewTableAction.getProgressDialog(jframe, title).post( EDKBNewTableAction.getTimerStrHtml( "Step 2: select fingerprint from " + this.source_table_name ,  start) );
			}			
		
			System.out.println("Time elapsed: ["+(System.currentTimeMillis()-start)/1000+ "] s");
			System.out.println("Get fingerprint count = " + finger_map.size());

			rs.close();
			pstate.close();
			
			ret = new String[1];
	
			//Begin to calculate.	
			int na=0;
			int nb=0;
			int nc=0;

			// Snapshotting the keys into an array lets the indices i and j name each unordered
			// pair exactly once.
			Integer[] key_set = finger_map.keySet().toArray( new Integer[0] );
			for( int i = 0; i < key_set.length; i++ ){	
				EDKBNewTableAction.getProgressDialog(jframe, title).post( EDKBNewTableAction.getTimerStrHtml( "Cal fingerprint for " + i ,  start) );
				// Cleared for each source id, so each batchInsert call writes only that id's row
				// of scores.
				tanimotoList.clear();
				
				int src_id = key_set[i];
				String src_finger = finger_map.get(src_id);
				BitSet src_bs = getBitSet( src_finger );
				nb = src_bs.cardinality();
				
				// Starting j at i includes the self-pair and skips pairs already written for an
				// earlier id. For example, 3 fingerprints give 3+2+1 = 6 rows.
				for( int j = i; j < key_set.length; j++ )
				{
					int tgt_id = key_set[j];
					String tgt_finger = finger_map.get(tgt_id);
					// A fresh BitSet is parsed for each target, so the in-place and() below never
					// changes src_bs.
					BitSet tgt_bs = getBitSet( tgt_finger );
					na = tgt_bs.cardinality();
					tgt_bs.and(src_bs);
					nc = tgt_bs.cardinality();
					// Tanimoto score = shared bits / bits in either. For example, na=4, nb=3 and
					// nc=2 give 2/(4+3-2) = 0.4. If both sets are empty, 0.0/0.0 yields NaN.
					double val = ((double)nc/ (double)(na+nb-nc) );
					Pair<Integer, Integer> keys = new Pair<Integer, Integer>(src_id,tgt_id);
					tanimotoList.put( keys , val);               
				}
             
				System.out.println("Cal fingerprint for " + i +", Time elapsed: ["+(System.currentTimeMillis()-start)/1000+ "] s");
				batchInsert( tanimotoList , this.target_table_name );
				System.out.println("Step 3: batch insert, Time elapsed: ["+(System.currentTimeMillis()-start)/1000+ "] s");
             
			}
								
		}
		catch( SQLException sqle ){
			System.err.println("Database error " + sqle.getMessage() );
			return null;
		}	
		
		System.out.println("Step 4: start query result...");
		
		EDKBNewTableAction.getProgressDialog(jframe, "").postClose();
		
		return ret;
	}
	
	/**
	 * Loads every (id2, value) row stored for compound_id and writes them as two-column rows into
	 * the tanimoto table. A repeated id2 keeps its last value, and SQL errors are printed, not
	 * thrown.
	 */
	public void similaritySearch( long compound_id )
	{	
		Map<Integer, Double> sim_map = new HashMap<Integer, Double>();
		Statement pstate = null;
		System.out.println("Step 1: start similarity search...");
		try{			

			String sql = "select id2 , value from  " + this.schema+ "." + this.precal_tanimoto_table_name + " where id=" + compound_id;
			pstate = conn.prepareStatement( sql );								
			pstate.setFetchSize( FETCH_SIZE );
			ResultSet rs = pstate.executeQuery( sql );
			System.out.println("Step 2: select id2, value from " + this.precal_tanimoto_table_name);
		
			while (rs.next() ) 
			{		
				int id_int = rs.getInt(1); // ID;					 
				double val = rs.getDouble(2);		
				sim_map.put( id_int, val );
			}			
		
			System.out.println("Get sim count = " + sim_map.size());

			rs.close();
			pstate.close();
			
			//Insert into the tanimoto table
			long batch_count = batchInsert_tanimoto( sim_map , this.tanimoto_table_name );
			System.out.println("Step 3: batch insert:" + batch_count );					
			
		}
		catch( SQLException sqle ){
			System.err.println("Database error " + sqle.getMessage() );
		}
	}
	
	
	/**
	 * Rows are flushed each time the count reaches a multiple of BATCH_SIZE, and the final
	 * executeBatch sends the remainder. For example, 4500 rows go out as 2000, 2000 and 500.
	 * Returns the row count. No commit is issued here.
	 */
	private long batchInsert_tanimoto( Map<Integer, Double> sim_map, String tanimoto) throws SQLException
	{
		PreparedStatement ins_pstmt = conn.prepareStatement( "INSERT /*+ append */ INTO " + this.schema+ "." + tanimoto +" VALUES(?,?)");
		int stmt_count = 0;		
		for( Integer key : sim_map.keySet() ){
			ins_pstmt.setInt(1, key);		
			ins_pstmt.setDouble(2,sim_map.get(key));		
			ins_pstmt.addBatch();         
			stmt_count++;
			if( (stmt_count % BATCH_SIZE) == 0 ){
				ins_pstmt.executeBatch();
				ins_pstmt.clearBatch();
			}
		}

		ins_pstmt.executeBatch();
		ins_pstmt.clearBatch();	
		ins_pstmt.close();
		System.out.println("Execute batch:"+ stmt_count );
		return stmt_count;				
	}
	
	
	/**
	 * Writes (first id, second id, score) rows, batched the same way as batchInsert_tanimoto.
	 */
	void batchInsert( Map<Pair<Integer, Integer>, Double> tani, String table) throws SQLException
	{
		PreparedStatement ins_pstmt = conn.prepareStatement( "INSERT /*+ append */ INTO " + this.schema+ "." + table +" VALUES(?,?,?)");
		int stmt_count = 0;		
		for( Pair<Integer, Integer> keys : tani.keySet() ){
			ins_pstmt.setInt(1, keys.fst() );
			ins_pstmt.setInt(2, keys.snd() );
			ins_pstmt.setDouble(3,tani.get(keys));		
			ins_pstmt.addBatch();         
			stmt_count++;
			if( (stmt_count % BATCH_SIZE) == 0 ){
				ins_pstmt.executeBatch();
				ins_pstmt.clearBatch();
			}
		}

		ins_pstmt.executeBatch();
		ins_pstmt.clearBatch();	
		ins_pstmt.close();
		System.out.println("Execute batch:"+ stmt_count );			
	}
	
	//Check whether this smiles is in this db.
	// return - 1: not in db
	public static long is_SMILES_in_DB( Connection connection, String schema_name, String table_name, String smiles) throws SQLException{
		// The trimmed SMILES is bound as a parameter. Only the first matching row's ID is
		// returned, read as an int and widened to long.
		PreparedStatement pstate = null;
		long ret = -1;
		String sql = "select ID from  " + schema_name+ "." + table_name + " where SMILES=?";
		System.out.println("Check smiles: " + sql + " [" + smiles.trim() + "]" );
		pstate = connection.prepareStatement( sql );		
		pstate.setString( 1, smiles.trim() );
		ResultSet rs = pstate.executeQuery();
		if( rs.next() ) {ret = rs.getInt(1);}
		System.out.println("Get smiles compound_id = " + ret );
		rs.close();
		pstate.close();
		return ret;
	}
	
	
	// Letter 0-> None
	//      1-> contains
	private BitSet getBitSet( String t)
	{
		// Bit i is set only where character i is '1'; any other character leaves it clear. For
		// example, "1010" sets bits 0 and 2, giving cardinality 2.
		int len = t.length();
		BitSet bt = new BitSet( len );
		for(int i=0; i<len; i++) {
			if( t.charAt(i)=='1') { bt.set(i); }
		}
		return bt;
	}
	
	
	/**
	 * Opens a connection from conn_str; for an Oracle connection it also sets the row prefetch to
	 * FETCH_SIZE.
	 */
	public Connection getNewConnection() throws SQLException{

		Connection conn = DriverManager.getConnection( conn_str );
		System.out.println("connection="+conn_str);

		if (conn instanceof OracleConnection)
			((OracleConnection) conn).setDefaultRowPrefetch(FETCH_SIZE);

		return conn;
	}
	
	public void setFrame(int x, int y, int width, int height) {
		// Closing this window ends the whole JVM.
		jframe.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});
		jframe
				.setBounds(x, y, width, height);
		jframe.setVisible(true);
		
	}
	
	/**
	 * Arguments in order are schema, connection string, source table, target table, start id, end
	 * id and file path. With fewer than 7 the program exits with -1. A missing driver class only
	 * prints a stack trace.
	 */
	public static void main(String[] args) {
		try {
			Class.forName("oracle.jdbc.OracleDriver");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		for( String s : args){
			System.out.println( "arg=" + s );
		}
		if (args.length < 7) {
			System.err.println("Need more arguments.");
			System.exit(-1);
		}		
		else {
			PreCalculateSimilarity pcs = new PreCalculateSimilarity( args[0], args[1],args[2], args[3], Integer.parseInt(args[4]), Integer.parseInt(args[5]), args[6] );
			pcs.setFrame(  100, 100, 200,  300 );
			pcs.precalSimilarity( );
		}
	}
}
