/*
 * Loads GO gene counts for one array type on a background thread. run opens a connection CONN with
 * auto-commit off, optionally deletes earlier rows for ARRAY_ID, reserves a new array id with a
 * placeholder row, and copies the array's GO annotations from the organism's view into a temp
 * table. countForGOFFATree then builds a tree of GO codes for each of the three top codes and
 * writes one count line per node to a temporary result file. It writes the gene ids under each top
 * node to a help file, which yields the root count. The result file is batch-inserted and summed
 * per term id, the placeholder row gets the array name, and the listener receives RETURN_MESSAGE.
 */
package NCTR.compchem.geneontology;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

public class InsertNewArrayData extends Thread {
	String ARRAY_NAME = null;
	String ARRAY_ORGANISM = null;
	/**
	 * Static, so every instance and the static helpers share it; each constructor call replaces it
	 * for all of them.
	 */
	static String STRCONN = null;
	int ARRAY_ID;
	Connection CONN = null;
	/**
	 * Sent to the listener at the end; countForGOFFATree replaces it when the array has no GO
	 * rows.
	 */
	String RETURN_MESSAGE = "";
	boolean isLocal;
	ActionListener LISTENER;
	/**
	 * When true, run deletes the array-table and gene-count rows of ARRAY_ID before loading.
	 */
	boolean isArrayExist;

	public InsertNewArrayData (String arrayname, String strconn,
			int bex, String org, ActionListener list, boolean isLoc, boolean isArrayExist) {
		ARRAY_NAME = arrayname;
		STRCONN =  strconn;
		ARRAY_ID = bex;
		ARRAY_ORGANISM = org;
		isLocal = isLoc;
		LISTENER = list;
		RETURN_MESSAGE = ARRAY_NAME +" is inserted for GOFFA";
		this.isArrayExist = isArrayExist;
	}
	
	void getConnection() throws SQLException {
		CONN = DatabaseConnection.getNewConnection(STRCONN);
		// With auto-commit off, the temp-table insert and the count inserts take effect only at
		// the explicit commit calls.
		CONN.setAutoCommit(false);
		if (CONN instanceof OracleConnection){
			((OracleConnection)CONN).setDefaultRowPrefetch(500);
		}	
	} 
	
	/**
	 * Uses its own connection, not CONN, and removes rows for the id from both the array table and
	 * the gene-count table.
	 */
	static synchronized void cleanUp(int id) throws SQLException {
		Connection con = DatabaseConnection.getNewConnection(STRCONN);
		Statement pstate = con.createStatement();
		System.out.println("cleanUp=delete from genebank.go_array where arrayid="+id);
		
		String[] query = {"delete from "+DatabaseConnection.TBL_GB_GO_ARRAY+
						  " where arrayid="+id,
						  "delete from "+DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY+
						  " where arrayid="+id
				};
		for (int i=0;i<query.length;i++)
			pstate.executeQuery(query[i]);		
		pstate.close();
		con.close();
	}
	
	/**
	 * Reserves the next positive id as max(arrayid)+1 and inserts a placeholder row whose second
	 * column holds the id as text; insertIntoGOArray later replaces it with the name. An aggregate
	 * query returns exactly one row, and a NULL max on an empty table reads as 0, giving id 1.
	 */
	synchronized int getNewArrayID() throws SQLException {
			Connection con = DatabaseConnection.getNewConnection(STRCONN);
			Statement pstate = con.createStatement();
			con.setAutoCommit(false);
		
			String query = "select max(arrayid) from "+DatabaseConnection.TBL_GB_GO_ARRAY;
			ResultSet rs = pstate.executeQuery(query);
			int id=-1;
		
			while (rs.next()) {
				id = rs.getInt(1);
				id = id+1;
			}
			String sql_inst = ("Insert /*+append*/ into "+DatabaseConnection.TBL_GB_GO_ARRAY+	
					"  values("+id+",'"+id+"')");
			System.out.println(sql_inst);
			pstate.execute(sql_inst);
			rs.close();
			pstate.close();
			con.close();
			return id;
	}
	
	/**
	 * Removes only the array-table row, used when the reserved id found no GO rows.
	 */
	static synchronized void deleteArrayID(int mid) throws SQLException {		
				Connection con = DatabaseConnection.getNewConnection(STRCONN);
				Statement pstate = con.createStatement();
				con.setAutoCommit(false);
				
				String query = "delete from "+DatabaseConnection.TBL_GB_GO_ARRAY+
								" where arrayid="+mid;
				pstate.execute(query);
				pstate.close();
				con.close();
	}
	
	/**
	 * Counts downward instead: min(arrayid)-1, so a min of -3 gives -4 and an empty table gives
	 * -1.
	 */
	static synchronized int getNewArrayIDLocal() throws SQLException {
		
				Connection con = DatabaseConnection.getNewConnection(STRCONN);
				Statement pstate = con.createStatement();
				con.setAutoCommit(false);
		
				String query = "select min(arrayid) from "+DatabaseConnection.TBL_GB_GO_ARRAY;
				ResultSet rs = pstate.executeQuery(query);
				int id=-1;
		
				while (rs.next()) {
					id = rs.getInt(1);
					id = id-1;
				}
				System.out.println("Insert /*+append*/ into "+DatabaseConnection.TBL_GB_GO_ARRAY+
						"  values("+id+",'"+id+"')");
				pstate.execute("Insert /*+append*/ into "+DatabaseConnection.TBL_GB_GO_ARRAY+
								"  values("+id+",'"+id+"')");
					
				rs.close();
				pstate.close();
				con.close();
			
				return id;
	}
	
	/**
	 * Predicts the next id without inserting it. Example: non-local with max 41 gives 42, and if
	 * gene counts already exist for 42 the result is -42; local with min -3 gives -4, or 4 when
	 * counts exist.
	 */
	public int getValidArrayID()  throws SQLException {
		Connection con = DatabaseConnection.getNewConnection(STRCONN);
		Statement pstate = con.createStatement();
		String query = isLocal? "select min(arrayid) from "+DatabaseConnection.TBL_GB_GO_ARRAY:
			"select max(arrayid) from "+DatabaseConnection.TBL_GB_GO_ARRAY;
			
		ResultSet rs = pstate.executeQuery(query);
		int id=-1;

		while (rs.next()) {
			id = rs.getInt(1);
			id= isLocal? id-1:id+1;
		}
		rs.close();
		String sel_id = "select count(*) from "+
							DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY+
							" where arrayid="+id;
		rs = pstate.executeQuery(sel_id);
		
		// a negative result means gene counts already exist for this id
		while (rs.next()) {
			id= rs.getInt(1) >0? -id:id;
		}		
		return id;
	}

	/**
	 * The id is reserved first so every count line can carry it, and the temp insert is committed
	 * before countForGOFFATree reads the temp table.
	 */
	void InsertArrayData() throws SQLException {
		int newArrayId;
		if (!isLocal ) 
			newArrayId = getNewArrayID();
		else
			newArrayId = getNewArrayIDLocal();
		
		// The join keeps only gene products whose locus id is spotted on the array type named
		// ARRAY_NAME, and unique drops repeated annotation rows.
		String query = " insert /*+append*/  into "+
		DatabaseConnection.TBL_GB_TMP_ARRAY+
		" select unique " +
		" a.TERM_ID," +
		" a.GENE_PRODUCT_ID, " +
		" a.GENE_PRODUCT_SYMBOL, " +
		" a.GOTERM_NAME, " +
		" a.ACC, " +
		" a.GOCODE " +
		" from "+		
			get_Go_Combine_All_Table(ARRAY_ORGANISM)+" a, "+
		DatabaseConnection.TBL_AT_SPOT+
		" b where b.arraytypename=?"+
		" and a.gene_product_id=b.locusid";
		System.out.println("query ="+query);
				
		PreparedStatement pstate = CONN.prepareStatement(query);
		pstate.setString(1, ARRAY_NAME);
		pstate.execute();
		pstate.close();
	
		CONN.commit();	
		
		System.out.println("count b4");
		countForGOFFATree(newArrayId);
	}	
	
	private String get_Go_Combine_All_Table(String organism) {
		// Matches by substring of the upper-cased name, so "human" or "Hum" select the human view,
		// and any name found in neither "HUMAN" nor "MOUSE" falls through to rat; a null organism
		// throws NullPointerException.
		if ("HUMAN".contains(organism.toUpperCase())) {
			return DatabaseConnection.VW_GB_GO_COMBINE_ALL_HUMAN;
		}
		else if ("MOUSE".contains(organism.toUpperCase())) {
			return DatabaseConnection.VW_GB_GO_COMBINE_ALL_MOUSE;
		}
		else {
			return DatabaseConnection.VW_GB_GO_COMBINE_ALL_RAT;
		}
	}
	
	
	public void run() {
		try {
			getConnection();
			// cleanUp runs on its own connection, separate from CONN.
			if (isArrayExist) cleanUp(ARRAY_ID);

			System.out.println("Insert arraydata goffa, ARRAY_ID= "+ ARRAY_ID);
			InsertArrayData();
			
			fireCompletionNotification();
			System.out.println("finish array goffa");
		} 
		catch (SQLException sqle) { 
			System.err.println("Database error "+sqle.getMessage());
		}  
	}

	void countForGOFFATree (int newArrayID) {
		//add root node
		
		TreeNodeShort root = new TreeNodeShort("No tree");
		TreeNodeShort node1 = new TreeNodeShort("1|");
		root.add(node1);
		TreeNodeShort node2 = new TreeNodeShort("2|");
		root.add(node2);
		TreeNodeShort node3 = new TreeNodeShort("3|");
		root.add(node3);
		TreeNodeShort parentNode=null;	
		String keepOld="-1";
		int indOld=2;
		
		// Maps a code prefix such as "1|2|" to its node; it is cleared per branch because prefixes
		// of different branches never match.
		HashMap nodetrace = new HashMap();
		BufferedWriter bwhelp = null;
		BufferedWriter bw =null;
		System.out.println("countforgoffatree");
		try {
			
			// fileHelp receives the gene ids under each top node; fileResult receives one
			// tab-separated line per node plus the root line.
			File fileHelp = File.createTempFile("genecounthelp", "dat");
			fileHelp.deleteOnExit();
			File fileResult = File.createTempFile("genecountarray", "dat");
			fileResult.deleteOnExit();
			bwhelp = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileHelp)));
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileResult)));
			String[] code = new String[3];
			code[0] = "1|";
			code[1]= "2|";
			code[2]= "3|";
			
			PreparedStatement stmt = null;
			boolean bexist = false;
			for (int ii=0; ii<code.length;ii++) {
				// The like pattern selects one branch per pass, so only that branch's rows are
				// read.
				String sql = "select gocode, gene_product_id  from "+
						DatabaseConnection.TBL_GB_TMP_ARRAY+	
						" where  gocode like '"+code[ii]+"%'"+
						" order by gocode";
				stmt = CONN.prepareStatement(sql);
				stmt.setFetchSize(1000);					
				ResultSet rs = null;
				System.out.println("heredddddd="+sql);
				rs = stmt.executeQuery();
				nodetrace.clear();

				System.out.println("Query done for "+code[ii]);
			
				while (rs.next()) {
					bexist = true;
					String str = rs.getString(1);
					
					if(str.startsWith("1|")) parentNode=node1;
					else if (str.startsWith("2|")) parentNode=node2;
					else if (str.startsWith("3|")) parentNode=node3;
					
					// Trace for gocode "1|2|5|" with gene g: the first token gives "1|", the loop
					// builds "1|2|" under node1, then "1|2|5|" under it, creating each if
					// nodetrace lacks it. Only the last prefix equals str, so g is stored on
					// "1|2|5|".
					StringTokenizer st = new StringTokenizer(str, "|");
					String sChild = st.nextToken()+"|"; 
					indOld = 2;
					while (st.hasMoreTokens()) {
						
						sChild = sChild + st.nextToken() + "|";
						TreeNodeShort hashnode;							
						if ((hashnode = (TreeNodeShort)nodetrace.get(sChild))== null) {
							hashnode = new TreeNodeShort(sChild);
							parentNode.add(hashnode);
							nodetrace.put(sChild,hashnode);
						}
						if (sChild.equals(str)) {
							hashnode.insertProtein(rs.getString(2));
						}
						parentNode = hashnode;
					}
					st = null;
					parentNode = null;						
				}
				
				rs.close();
				// Each branch is written and its subtree dropped before the next query, so only
				// one branch tree is held in memory.
				if (ii ==0)	{
					writetoFile(node1,bw, bwhelp, newArrayID);
					node1.removeAllChildren();
					node1=null;
					parentNode=null;
				} else if (ii== 1) {
					writetoFile(node2,bw, bwhelp, newArrayID);
					node2.removeAllChildren();
					node2=null;
					parentNode=null;
				} else if (ii== 2) {
					writetoFile(node3,bw, bwhelp, newArrayID);
					node3.removeAllChildren();
					node3=null;
					parentNode=null;
				}
				
				System.out.println("heredddddd="+code[ii]+"finish");
				stmt.close();
			}
			
			// No rows in any branch: the reserved id is deleted and the message changed, and
			// nothing else is inserted.
			if (!bexist) {
				this.RETURN_MESSAGE = this.ARRAY_NAME+ " didn't find related GO terms";
				deleteArrayID(newArrayID);
			} else {
				// bwhelp must be closed so its data is flushed before getRootCount reads the file;
				// bw stays open so the root line follows the branch lines, then closes before
				// startBatchInsert reads it.
				bwhelp.close();	
				CONN.commit();
				getRootCount(bw, fileHelp, newArrayID);
				root.removeAllChildren();
				root=null;
				bw.close();
				CONN.setAutoCommit(false);
				startBatchInsert(fileResult);	
				insertIntoGOArray(newArrayID, ARRAY_NAME);
				CONN.commit();
				CONN.close();
			}
		} catch (IOException ioe) {
			System.out.println("Accept failed:  " + ioe.getMessage());
			if (CONN != null) {
				try {
					CONN.rollback();
					CONN.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch ( SQLException sqle) {
			System.err.println("Database error pkl file "+sqle.getMessage());
			if (CONN != null) {
				try {
					CONN.rollback();
					CONN.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (CONN !=null) try {CONN.close();} catch (SQLException e) {e.printStackTrace();}
		}
	}
	
	
	/**
	 * Replaces the placeholder text written at id reservation with the array name.
	 */
	void insertIntoGOArray (int arrayID, String arrayname) throws SQLException {
		
		String query = " update "+DatabaseConnection.TBL_GB_GO_ARRAY+		
		               "  set arraytypename=?"+
		               " where arrayid="+arrayID;
		PreparedStatement pstate = CONN.prepareStatement(query);
		pstate.setString(1, arrayname);
		pstate.execute();		
		pstate.close();
	}
	
	/**
	 * Each line holds code, gene count, array id and numeric code, sent in batches of 500. g_aid
	 * takes the id from the first line; every line from writetoFile and getRootCount carries the
	 * same id.
	 */
	void startBatchInsert(File result) throws IOException, SQLException {
		System.out.println("startBatchInsert");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(result)));
		String s;
		int aid=0;
		int g_aid = 0;
		int count =0;
		int batch = 500;
		String sq = "Insert into "+DatabaseConnection.TBL_GB_GO_GENECOUNT_ARRAYTYPE_TMP+
						"(gocode, genecount,arrayid,GOCODENUM) values(?,?,?,?)";
		System.out.println("query2 ="+sq);
		CONN.commit();
		PreparedStatement pstmt = CONN.prepareStatement(sq);
		while ((s = in.readLine())!=null) {
				count++;
				StringTokenizer st = new StringTokenizer(s,"\t");
				String aname = st.nextToken();
				int gcount = Integer.parseInt(st.nextToken());
				aid =  Integer.parseInt(st.nextToken());
				if (g_aid==0) g_aid = aid;			
				BigDecimal anum = new BigDecimal(st.nextToken());
				pstmt.setString(1, aname);
				pstmt.setInt(2,gcount);
				pstmt.setInt(3, aid);				
				pstmt.setBigDecimal(4, anum);				
				pstmt.addBatch();
				if (count%batch==0) {	
					pstmt.executeBatch();
					pstmt.clearBatch();
					count =0;
				}				
		}
		pstmt.executeBatch();
		pstmt.clearBatch();
		pstmt.close();
		in.close();
		
		// A term id can map to several codes, so per term the largest gene count among its codes
		// is kept.
		String sql_test = " select b.id, a.arrayid, max(a.genecount) "+
		" from "+DatabaseConnection.TBL_GB_GO_GENECOUNT_ARRAYTYPE_TMP+" a join "+
         DatabaseConnection.TBL_GB_GO_TERM2GOCODE+" b "+
		" on a.gocode = b.gocode "+
		" where a.arrayid = ? "+
		" group by b.id, a.arrayid ";
		PreparedStatement stmt = CONN.prepareStatement(sql_test);
		stmt.setFetchSize(1000);
		stmt.setInt(1,g_aid);
		System.out.println("sql_test "+g_aid+"="+sql_test);
		ResultSet rs = stmt.executeQuery();	
		HashMap<Integer, BigDecimal> gene_count4array = new HashMap<Integer, BigDecimal>();
		while(rs.next()) {
			int bid =rs.getInt(1);
			int aaid = rs.getInt(2);
			BigDecimal gcount1 = rs.getBigDecimal(3);
			String str = bid+","+aaid+","+gcount1;
			// A repeated term id is only logged; the first count stays.
			if (gene_count4array.containsKey(bid)){
				System.out.println("dup b.id, a.arrayid, max(a.genecount)="+str);
			}
			else
				gene_count4array.put(bid, gcount1);
		}
		System.out.println("gene_count4array="+gene_count4array.size());
		String q1 = " insert into "+DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY+
		"(id,arrayid,genecount) values (?,?,?) ";
		CONN.commit();
		PreparedStatement pstmt1 = CONN.prepareStatement(q1);
		for (Map.Entry<Integer, BigDecimal> ent: gene_count4array.entrySet()) {
				int b_id = ent.getKey();
				BigDecimal g_count = ent.getValue();
				pstmt1.setInt(1,b_id);
				// Every row uses g_aid, the id read from the file's first line.
				pstmt1.setInt(2,g_aid);
				pstmt1.setBigDecimal(3, g_count);
				pstmt1.addBatch();
				if (count%batch==0) {	
					pstmt1.executeBatch();
					pstmt1.clearBatch();
					count =0;
				}
		}
		// Sends whatever is still queued after the loop.
		pstmt1.executeBatch();
		pstmt1.clearBatch();
		pstmt1.close();
	}
	
	/**
	 * Maps each code to term ids inside the insert through a subselect, so one line becomes a row
	 * for each term having that code; batches hold 300 and the fourth field is not read.
	 */
	void startBatchInsert4NewTable(File result) throws IOException, SQLException {
		System.out.println("startBatchInsert4NewTable");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(result)));
		String s;
		int count =0;
		int batch = 300;
		String sq = " insert into "+DatabaseConnection.TBL_GB_GO_GENECOUNT4ARRAY+
						" (id, arrayid, genecount ) "+
						" select id, ?, ? "+
						" from "+DatabaseConnection.TBL_GB_GO_TERM2GOCODE+
						" where gocode = ? ";
		System.out.println("query2 ="+sq);
		CONN.commit();
		PreparedStatement pstmt = CONN.prepareStatement(sq);
		while ((s = in.readLine())!=null) {
				count++;
				StringTokenizer st = new StringTokenizer(s,"\t");
				String aname = st.nextToken();
				int gcount = Integer.parseInt(st.nextToken());
				int aid =  Integer.parseInt(st.nextToken());
				pstmt.setInt(1, aid);
				pstmt.setInt(2,gcount);
				pstmt.setString(3, aname);								
				pstmt.addBatch();
				if (count%batch==0) {	
					pstmt.executeBatch();
					pstmt.clearBatch();
					count =0;
				}				
		}
		pstmt.executeBatch();
		pstmt.clearBatch();
		pstmt.close();
		CONN.commit();
		in.close();
	}
	
	
	/**
	 * The root count is the number of distinct gene ids in the help file, that is, genes in any
	 * branch. Example: branch 1 writes g1 and g2, branch 2 writes g2 and g3, so the line is
	 * "0|\t3\t<id>\t0".
	 */
	void getRootCount(BufferedWriter bw, File fhelp, int arrayid) throws IOException {
		System.out.println("getRootCount");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(fhelp)));
		String s;
		HashSet set = new HashSet();
		while ((s = in.readLine())!= null) {
			set.add(s);
		}		
		bw.write ("0|\t"+set.size()+"\t"+arrayid+"\t0\n");
		set.clear();
		set=null;
		in.close();		
	}
	
	/**
	 * Counts distinct gene ids over every node the depth-first enumeration yields. Only for the
	 * three branch nodes are those ids also written to bwhelp.
	 */
	int getGenes(TreeNodeShort node, BufferedWriter bwhelp) throws IOException {
		HashSet set = new HashSet();
		String stmp;
		Enumeration enu =  node.depthFirstEnumeration();
		while (enu.hasMoreElements()) {
			TreeNodeShort tmp = (TreeNodeShort) enu.nextElement();
			set.addAll(tmp.getSet());
		}
		if ((stmp = node.getName()).equals("1|") ||
			stmp.equals("2|") || stmp.equals("3|")) {
						
			Object[] arr = set.toArray();
			for (int i=0; i< arr.length;i++) {
				bwhelp.write((String)arr[i] + "\n");
			}
			//write to attachment file
		}
		
		int num = set.size();
		set.clear();
		set = null;		
		return num;
		
	}
	
	/**
	 * Writes name, distinct gene count, array id and score for each node in breadth-first order.
	 * The score is the name without bars, so "1|2|5|" gives "125", which startBatchInsert reads as
	 * a BigDecimal.
	 */
	void writetoFile(TreeNodeShort node, BufferedWriter bw, BufferedWriter bwhelp, int arrayid) throws IOException {
			TreeNodeShort tmpnode;
			Enumeration enu =  node.breadthFirstEnumeration();				
			while (enu.hasMoreElements()) {
				tmpnode = (TreeNodeShort)enu.nextElement();				
				int genes = getGenes(tmpnode, bwhelp);
				StringTokenizer st = new StringTokenizer(tmpnode.getName(), "|");
				String score="";
				while(st.hasMoreTokens()) {
					score +=st.nextToken();
				}				
				bw.write (tmpnode.getName()+"\t"+genes+"\t"+arrayid+"\t"+score+"\n");
			}
	}	
	
	protected void fireCompletionNotification() {
		// 1001 is ActionEvent.ACTION_PERFORMED, and the message becomes the event's command
		// string.
		ActionEvent ae = new ActionEvent(this, 1001, RETURN_MESSAGE);
		LISTENER.actionPerformed(ae);
	}
}
