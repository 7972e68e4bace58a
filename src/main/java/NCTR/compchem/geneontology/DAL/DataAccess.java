/*
 * Opens Oracle JDBC connections and runs the queries that read the GO term graph, gene-to-term
 * links and the taxonomy tree, mostly returning open ResultSets for the caller to read and close.
 * Each instance owns one connection, opened by a constructor and then set up by init; a separate
 * static connection can be shared through getSharedConnection. Hierarchies are walked inside the
 * database with CONNECT BY. completeGene2Go, run from main, walks the GO graph upward from the
 * parents of leaf terms and calls a stored procedure for each term it reaches.
 */
package NCTR.compchem.geneontology.DAL;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Stack;

import oracle.jdbc.OracleConnection;

import org.apache.log4j.Logger;

public class DataAccess {

	Logger logger = Logger.getLogger(DataAccess.class);

	// connect to the oracle database server
	static String connstr = "jdbc:oracle:thin:@db-host.example:1521:at"; // oracle jdbc
	// connection
	// string
	static Connection shareConnection = null;

	/**
	 * Used by every instance query method, so a constructor must set it before any of them is
	 * called.
	 */
	private Connection dbConn = null;

	// static block is for static member variables
	// when class loaded, this part is called only once
	static {
		
		try {
			// If the driver class cannot be found, only a message is printed and the class still
			// loads; later connection attempts then fail with SQLException.
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException cnfe) {
			System.out.println("Database connection error "+ cnfe.getMessage());
		}
	}

	// constructor without parameter
	public DataAccess() throws SQLException {
		// Uses the class-wide connection string with a fixed user and password; init must follow
		// so that autocommit and prefetch are set.
		dbConn = getNewConnection(connstr, "<db-user>", "<db-password>");
		init();
	}

	// close the connection
	public void Close() {
		if (dbConn != null) {
			try {
				dbConn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	// close the connection
	public static void CloseConnection() throws SQLException {
		if (shareConnection != null) {
			shareConnection.close();
		}
	}

	// returns the shared static connection.
	public static Connection getSharedConnection() throws SQLException {

		// Created lazily on the first call from the current class connection string, with no user
		// or password, then handed to every later caller.
		if (shareConnection == null) {
			shareConnection = getNewConnection();
		}

		return shareConnection;
	}

	// returns a new database connection
	public static Connection getNewConnection() throws SQLException {
		return DriverManager.getConnection(connstr);
	}

	// returns a new database connection using the supplied connection string,
	// user and password
	public static Connection getNewConnection(String sconn, String user,
			String pass) throws SQLException {
		return DriverManager.getConnection(sconn, user, pass);
	}

	/**
	 * With autocommit off, changes made through this connection stay pending until committed; on
	 * an Oracle connection 500 rows are fetched per round trip.
	 */
	protected void init() throws SQLException {
		// turn autocommit off
		dbConn.setAutoCommit(false);

		// set default fetching
		if (dbConn instanceof OracleConnection) {
			((OracleConnection) dbConn).setDefaultRowPrefetch(500);
		}
	}

	
	public DataAccess(String dbConnString) throws SQLException {
		// Replaces the static connection string, so later getNewConnection and getSharedConnection
		// calls from any instance use it too.
		connstr = dbConnString;
		dbConn = getNewConnection();
		init();
	}

	public DataAccess(String dbConnString, String user, String pass)throws SQLException {
		dbConn = getNewConnection(dbConnString, user, pass);
		init();
	}

	public ResultSet getAllGoTerm(int tax_id) 
		throws SQLException
	{
		// 0 selects counts over all taxa, the same value Constant.getTax_ID gives for an unknown
		// genome; any other id uses the per-taxon table. The right join keeps every go_term row,
		// so a term with no count gets a NULL genecount, which getInt reads as 0.
		if(tax_id == 0)
		{
		    String qe = "select b.id,a.genecount,b.name,b.acc from goterm_GeneCount a right join go_term b" +
		    		" on a.goterm_id = b.id";
		    // The statement is left open because closing it would also close the returned
		    // ResultSet.
		    Statement pstate = dbConn.createStatement();
		    System.out.println(" getGoAllTerm Query=" + qe);
		    ResultSet rs = pstate.executeQuery(qe);
		    return rs;
		}
		else
		{
			String qe = "select b.id,a.genecount,b.name,b.acc " +
				" from  (select * from goTerm_geneCountByTax_id where tax_id =? ) a  " +
				" right join go_term b  " +
				" on a.goterm_id = b.id";
			PreparedStatement pstate = dbConn.prepareStatement(qe);
			pstate.setInt(1, tax_id);
			System.out.println(" getGoAllTerm Query=" + qe);
			ResultSet rs = pstate.executeQuery();
			return rs;		
		}
	}
	
	// Get whole tax tree
	public ResultSet getWholeTaxTree()
		throws SQLException
	{
		// Walks the whole taxonomy from tax_id 1 down, pairing each node with its scientific name;
		// NOCYCLE stops at a loop instead of raising an error.
		String qe = " select a.tax_id,a.parent_tax_id, b.name_txt " +
		" from tax_node a join  (select tax_id,name_txt from tax_names where nameclass='scientific name') " +
		" b on a.tax_id = b.tax_id " +
		" start with a.tax_id = 1 connect by nocycle prior a.tax_id =a.parent_tax_id";
		Statement pstate = dbConn.createStatement();
		System.out.println(" getWhole Tax Tree Query=" + qe);
		return pstate.executeQuery(qe);
		
		
	}
	
	// Get sub tax tree by order
	public ResultSet getSubTaxTreeByOrder(int tax_id)
	throws SQLException
	{
		// Same walk rooted at the given id, sorted by depth and then by upper-cased name so that
		// case does not affect order within a level; level and upNameTxt come back as extra
		// columns.
		String qe = " select a.tax_id,a.parent_tax_id, b.name_txt,level, upper(b.name_txt) upNameTxt " +
		" from tax_node a join  (select tax_id,name_txt from tax_names where nameclass='scientific name') " +
		" b on a.tax_id = b.tax_id " +
		" start with a.tax_id = ? connect by nocycle prior a.tax_id =a.parent_tax_id order by level asc,upNameTxt asc";
		PreparedStatement pstate = dbConn.prepareStatement(qe);
		pstate.setInt(1, tax_id);
		System.out.println(" getWhole Tax Tree Query=" + qe);
		return pstate.executeQuery();
	}

	// Get sub tax tree
	public ResultSet getSubTaxTree(int tax_id)
		throws SQLException
	{
		String qe = " select a.tax_id,a.parent_tax_id, b.name_txt " +
		" from tax_node a join  (select tax_id,name_txt from tax_names where nameclass='scientific name') " +
		" b on a.tax_id = b.tax_id " +
		" start with a.tax_id = ? connect by nocycle prior a.tax_id =a.parent_tax_id";
		PreparedStatement pstate = dbConn.prepareStatement(qe);
		pstate.setInt(1, tax_id);
		System.out.println(" getWhole Tax Tree Query=" + qe);
		return pstate.executeQuery();
		
		
	}

	// Get scientific name for taxon
	public ResultSet getTaxScientificName()
		throws SQLException
	{
		String qe = "select tax_id,name_txt from tax_names where nameclass = 'scientific name'";
		Statement pstate = dbConn.createStatement();
		System.out.println(" get taxon scientifix name Query=" + qe);
		return pstate.executeQuery(qe);
	}
	
	
	// Get Taxonomy scientific name by TaxID
	public String getTaxScientificNameByTaxID(int _taxID)
		throws SQLException
	{
		String qe = "select tax_id,name_txt from tax_names where nameclass = 'scientific name' and tax_id = ?";
		PreparedStatement pstate = dbConn.prepareStatement(qe);
		pstate.setInt(1, _taxID);
		System.out.println(" get taxon scientifix name Query=" + qe);
		ResultSet rs = pstate.executeQuery();
		// Only the first matching row is read; null means the id has no scientific name.
		if(rs.next())
			return rs.getString(2);
		return null;
	}
	
	// Get full tree (from top to bottom) of gene ontology 
	// get parent and child of GO term
	public ResultSet getWholeTree()
		throws SQLException
	{
		// Lists GO parent-child edges reachable from term 1, with each edge's depth; the join
		// drops edges whose child is obsolete before the walk runs.
		String qe = " select a.term1_id,a.term2_id, level " +
				" from go_term2term a join   " +
				" (select id from go_term where is_obsolete = 0) b on a.term2_id = b.id " +
				"connect by prior term2_id = term1_id " +
				"start with term1_id = 1";
		Statement pstate = dbConn.createStatement();
		System.out.println(" getWholeTree Query=" + qe);
		return pstate.executeQuery(qe);
	}
	
	// get all gene count
	public int getAllGeneCount()
		throws SQLException
	{
		String qe = "select count(distinct locusid) from gene2go";
		ResultSet rs = null;
		// -1 is returned when the query fails or yields no row; the finally block closes the
		// result set and statement either way.
		int tGeneCount = -1;
		Statement pstate = null;
		try {
			pstate = dbConn.createStatement();
			System.out.println(" getAllGeneCount Query=" + qe);
			rs = pstate.executeQuery(qe);
			if (rs.next()) {
				tGeneCount = rs.getInt(1);
			}
		}catch (SQLException ex) {
			ex.printStackTrace();
		}finally {
			DBClose(rs);
			DBClose(pstate);
		}
		return tGeneCount;
		
	}
	
	// get all gene locus id by go term id
	public ResultSet getGeneListByGOTermID(int termID)
		throws SQLException
	{
		// The inner hierarchical query gathers every term reachable downward from termID through
		// go_term2term; the outer query returns each gene locus annotated to any of those terms
		// once.
		String qe = "select distinct locusid  from gene2go a join " +
				" (select distinct term2_id from go_term2term start with term1_id = ? connect by prior term2_id = term1_id) b " +
				" on a.goterm_id = b.term2_id";
		PreparedStatement pstate = dbConn.prepareStatement(qe);
		pstate.setInt(1, termID);
		System.out.println(" getGeneListByGOTermID Query=" + qe);
		return pstate.executeQuery();
	}
	
	// Close database result set or statement
	public void DBClose(Object obj) 
	{
		// Null is ignored and close errors are only printed, so this never throws; objects of any
		// other type are left alone.
		if(obj == null)
			return;
		try {
			if(obj instanceof ResultSet)
				((ResultSet) obj).close();
			else if(obj instanceof Statement)
				((Statement) obj).close();
			else if(obj instanceof PreparedStatement)
				((PreparedStatement) obj).close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	// Get the Preferred tax id list
	public ResultSet getPreferredTaxList(int [] iPreferedTaxList)
	{
		// At least one id is needed, since index 0 is read first; e.g. {9606, 10090} builds
		// "9606,10090" for the IN list.
		String tmpstr = String.valueOf(iPreferedTaxList[0]);
		for(int i=1;i<iPreferedTaxList.length;i++)
			tmpstr += ","+String.valueOf(iPreferedTaxList[i]);
		String q = "select tax_ID,Name_txt from tax_names where tax_ID in ("+tmpstr+") and nameclass ='scientific name'";
		try{
			System.out.println(q);
			Statement st = dbConn.createStatement();
			return st.executeQuery(q);
		}catch(SQLException ex){
			ex.printStackTrace();
			System.err.println("Can not make query for the taxID list");
		}
		return null;
	}
	
	// Load the children and their node information based on the taxID of their parent node 
	public ResultSet loadCurrentChildrenByTaxID(int taxID)
	{
		String sql = null;
		try {
			
			// Only direct children one level down are returned, each with its scientific name;
			// null is returned if the query fails.
			sql = "select a.tax_id, b.name_txt from tax_node a join tax_names b on a.tax_id = b.tax_id where a.parent_tax_id = ? and b.nameclass='scientific name'";
			PreparedStatement ps = dbConn.prepareStatement(sql);
			ps.setInt(1, taxID);
			return ps.executeQuery();
			
		} catch (SQLException ex) {
			System.err.println("Can not load the node info for query " + sql);
			ex.printStackTrace();
		}
		return null;
	}
	
	// get the full lineage by calling PLSQL function
	public String getTaxLineageByTaxID(int taxID)
	{
		// The function result is registered as a VARCHAR out parameter at placeholder 1 and the id
		// is bound to placeholder 2; null is returned on any error.
		String sql = "{? = call GETTREEPATH(?)}";
		String sResult = null;
		
		try {
			CallableStatement ps = dbConn.prepareCall(sql);
			ps.registerOutParameter(1, Types.VARCHAR);
			ps.setInt(2, taxID);
			ps.execute();
			sResult = ps.getString(1);
			ps.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return sResult;
	}

	public void completeGene2Go()
	{
		Stack<String> s = new Stack<String>();
		Stack<String> goParentIDStack = new Stack<String>();
		// Finds leaf terms (children that never appear as parents) and then their direct
		// non-obsolete parents; each parent's accession seeds the stack.
		String q1 = " select bb.acc, bb.id " +
		" from  ( " +
				" select distinct term1_id as term_id "  +
				" from go_term2term a join " +
				" ( " +
				" select term2_id from go_term2term " + 
				" minus " + 
				" select term1_id from go_term2term " + 
				" ) b on a.term2_id = b.term2_id " +
				" )aa join go_term bb on aa.term_id = bb.id where bb.is_obsolete = 0 " ;
		try {
			Statement st = dbConn.createStatement();
		
			ResultSet rs = st.executeQuery(q1); 
			while(rs.next())
				goParentIDStack.add(rs.getString(1));
			String q2 = " select b.acc " +
							"  from go_term2term a join go_term b on a.term1_id = b.id" +
							"        join go_term c on a.term2_id = c.id   where c.acc = ? ";
			PreparedStatement pst = dbConn.prepareStatement(q2);
			while(!goParentIDStack.isEmpty())
			{
				// Each popped term is completed by the stored procedure before its direct parents
				// are queried and pushed.
				String currentParentID = goParentIDStack.pop();
				completeParentGeneList(currentParentID);
				System.out.println("Stack size = " +  goParentIDStack.size());
				pst.clearParameters();
				pst.setString(1, currentParentID);
				ResultSet parentGoIDSet = pst.executeQuery();
				while(parentGoIDSet.next())
				{
					String parentGoID = parentGoIDSet.getString(1);
					// An accession equal to "all", ignoring case, is never pushed; only terms
					// still on the stack are skipped, so a term popped earlier can be pushed and
					// processed again through another child.
					if(!parentGoID.equalsIgnoreCase("all") && !goParentIDStack.contains(parentGoID))
						goParentIDStack.add(parentGoID);				
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		
	}
	
	// Complete the parent gene2go table for new updated tables
	public void completeParentGeneList(String parentGoID)
	{
		try {
		// Runs the database procedure of the same name for one GO accession; errors are printed,
		// not thrown.
		CallableStatement pst = dbConn.prepareCall("{ call completeParentGeneList(?) }");
		pst.setString(1, parentGoID);
		pst.execute();		
			pst.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	public static void main(String args[]) {

		try {
			DataAccess ds = new DataAccess();
			ds.completeGene2Go();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
