/*
 * Calls a stored procedure that takes one integer IN parameter and returns an integer status
 * through an OUT parameter, on DataUpdater's shared connection, which it closes afterwards.
 */
package NCTR.compchem.geneontology.update;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class ProceduresManager {

	public static void main(String[] args) {
		// Empty strings are not null, so they replace DataUpdater's schema name and connection
		// string before connecting.
		try {
			callOracleStoredProc_INOUT_Parameter("", "", 
					"{call PKG_GO_GENE2GO.UPD_SP_GO_GENE2GO(?,?)}", 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * proc_sql must take the IN integer as its first placeholder and the OUT integer as its
	 * second. SQL errors in the call are printed and swallowed, so -1 comes back unless the
	 * procedure ran.
	 */
	public static int callOracleStoredProc_INOUT_Parameter(String schema, String conn_str, String proc_sql, int in_par) 
	throws SQLException {
		Connection dbConnection = null;
		CallableStatement callableStatement = null;
		int errCode = -1;
		try {
			dbConnection = DataUpdater.initConnection(schema, conn_str);
			callableStatement = dbConnection.prepareCall(proc_sql);
			callableStatement.setInt(1, in_par);
			callableStatement.registerOutParameter(2, Types.INTEGER);
			// execute update SQL stetement
			callableStatement.executeUpdate();
			errCode = callableStatement.getInt(2);
			System.out.println("errCode : " + errCode);			
		} catch (SQLException e) {
			System.out.println(e.getMessage());
		} finally {
			if (callableStatement != null) {
				callableStatement.close();
			}
			if (dbConnection != null) {
				dbConnection.close();
			}
		}
		return errCode;
	}
}
