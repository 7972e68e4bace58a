/*
 * Wraps JDBC access in one lazily created shared instance that caches a single Connection in conn.
 * GetDbConn keeps using that connection until it is closed or fails a validity check, then asks
 * SNP_Utils for a new one, so every public method works on whatever connection is current. Batched
 * work needs PrepareBatch, first called with isNewTrans true, before ExecuteBatch, because both
 * share pstmt. ExecuteTrans and ExecuteUpdate close the connection when they finish, so the next
 * call opens a fresh one. Errors are printed to standard error and come back as false or null
 * rather than as exceptions.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLHelper 
{
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static SQLHelper sHelperInst = null;
	private Connection conn = null;
	/**
	 * Holds the batch that PrepareBatch builds until ExecuteBatch runs it.
	 */
	private PreparedStatement pstmt = null;

	private SQLHelper()
	{

	}

	public static SQLHelper getInstance()
	{
		if (sHelperInst == null)
			sHelperInst = new SQLHelper();

		return sHelperInst;
	}

	private Connection GetDbConn() throws SQLException
	{

		// JDBC's isValid timeout is in seconds, so this check may wait up to 2000 seconds before a
		// reconnect.
		if (conn == null || conn.isClosed() || !conn.isValid(2000))
			conn = SNP_Utils.getNewConnection();
		return conn;
	}

	public void CloseConn()
	{
		if (conn != null) {
			try {
				conn.close();
			} 
			catch (SQLException excep) {
				System.err.println("SQLException while closing.");
				System.err.println(excep.getMessage());
			}
		}
		else
			System.err.print("Database connection is error.");
	}

	/**
	 * With isNewTrans true, starts a new batch whose statement is prepared from the first command
	 * and adds the rest with addBatch. With false, appends every command to the batch already held
	 * in pstmt. An empty array is rejected by throwing; other SQL errors are only logged.
	 */
	public void PrepareBatch(boolean isNewTrans, String[] sqlCmds) throws SQLException
	{
		if (sqlCmds.length < 1) {
			throw new SQLException("No sql statements for the transaction.");
		}
		try {
			if (!isNewTrans) {
				for (int i = 0; i < sqlCmds.length; i++) {
					pstmt.addBatch(sqlCmds[i]);
				}
			}
			else {

				conn = GetDbConn();
				// Auto-commit stays off so nothing is committed until ExecuteBatch commits.
				conn.setAutoCommit(false);
				pstmt = conn.prepareStatement(sqlCmds[0]);
				if (sqlCmds.length > 1) {
					for (int i = 1; i < sqlCmds.length; i++) {
						pstmt.addBatch(sqlCmds[i]);
					}
				}
			}
		} 
		catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
	}

	public boolean ExecuteBatch()
	{
		boolean result = false;
		try
		{
			conn = GetDbConn();
			conn.setAutoCommit(false);	
			pstmt.executeBatch();
			conn.commit();
			result = true;
			// Auto-commit is turned back on only after a successful commit; after a rollback it
			// stays off.
			conn.setAutoCommit(true);
		}
		catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
			if (conn != null) {
				try {
					System.err.println("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException excep) {
					System.err.println("SQLException while rolls back: ");
					System.err.println(excep.getMessage());
				}
			} else {
				System.err.print("Database connection is error.");
			}
		}

		return result;
	}

	/**
	 * Runs the commands one at a time in array order inside one transaction, so a failure in any
	 * of them rolls back the earlier ones. An empty array commits nothing and returns true.
	 */
	public boolean ExecuteTrans(String[] sqlCmd){
		boolean result = false;
		try {
			conn = GetDbConn();
			conn.setAutoCommit(false);
			PreparedStatement stmt;
			for(int i=0; i<sqlCmd.length; i++){
				stmt = conn.prepareStatement(sqlCmd[i]);
				stmt.execute();
			}
			conn.commit();
			result = true;
			conn.setAutoCommit(true);
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
			if (conn != null) {
				try {
					System.err.println("Transaction is being rolled back");
					conn.rollback();
				} catch (SQLException excep) {
					System.err.println("SQLException while rolls back: ");
					System.err.println(excep.getMessage());
				}
			} else {
				System.err.print("Database connection is error.");
			}
		}
		finally {
			// Closing here makes the next GetDbConn call open a new connection, and any ResultSet
			// that ExecuteQuery returned on the old one can no longer be read.
			if (conn != null) {
				try {
					System.err.println("Transaction is being closed");
					conn.close();
				} catch (SQLException excep) {
					System.err.println("Unknown Exception:" 	+ excep.getMessage());
				}
			} else {
				System.err.print("Database connection is error.");
			}
		}
		return result;
	}


	public boolean ExecuteUpdate(String sqlCmd){
		boolean result = false;
		try {
			conn = GetDbConn();
			PreparedStatement stmt = conn.prepareStatement(sqlCmd);
			stmt.executeUpdate();
			conn.commit();
			result = true;
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		finally {
			if (conn != null) {
				try {
					System.err.println("Transaction is being closed");
					conn.close();
				} catch (SQLException excep) {
					System.err.println(excep.getMessage());
				}
			} else {
				System.err.print("Database connection is error.");
			}
		}
		return result;
	}


	/**
	 * Reads the first column of the first row as an int: a count of 3 gives true and 0 gives
	 * false. A query with no rows makes getInt fail, which is caught and gives false.
	 */
	public boolean QuerySingleResult(String sqlCmd)
	{
		boolean result = false;
		try {

			conn = GetDbConn();
			Statement stmt = conn.createStatement(); 
			ResultSet rs = stmt.executeQuery(sqlCmd); 
			rs.next();
			int c = rs.getInt(1);			
			result = c > 0;
		} 
		catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns null on error. The ResultSet lives on the shared connection, so it must be read
	 * before CloseConn, ExecuteTrans or ExecuteUpdate closes that connection.
	 */
	public ResultSet ExecuteQuery(String sqlCmd){
		ResultSet rs=null;
		Statement stmt=null;
		try {
			conn = GetDbConn();
			stmt = conn.createStatement();
			rs=stmt.executeQuery(sqlCmd);			 	
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		return rs;
	}
}
