package NCTR.database;

import NCTR.util.Func;
import NCTR.util.StringUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *  Class for managing temp set of values in scratch table.
 */
public class ScratchItems
{
	// prevent instantiation
	private ScratchItems()	{}

	/**
	 * Scratch ids created by this JVM for each table. getValuesQuery accepts only ids recorded
	 * here. The shutdown hook holds the live set, so ids added after it is registered are deleted
	 * too.
	 */
	protected static Set<Long> sessionStringScratchIds = new HashSet<Long>();
	protected static Set<Long> sessionNumericScratchIds = new HashSet<Long>();

	protected static final String SCRATCH_STRING_VALUES_TABLE_UQ = "ddtm_scratch_strings";
	protected static final String SCRATCH_NUMERIC_VALUES_TABLE_UQ = "ddtm_scratch_ints";
	protected static final String SCRATCH_ID_SEQUENCE_UQ = "ddtm_scratch_id_generator";

	/**
	 *	Inserts the items from items_set into the cross-session scratch tables.
	 *  @param items_set A set of values; null values are skipped
	 *	@param numeric Store values in the numeric scratch table?
	 *	@param connect_ability Source of the connection used for the insert
	 *	@param db_obj_name_adjuster Optional adjuster for scratch table and sequence names
	 *	@return Scratch id usable to select the inserted values later
	 */
	public static long insertItemSet(Set<?> items_set,
																	boolean numeric,
																	ConnectAbility connect_ability,
																	Func<String, String> db_obj_name_adjuster)
	throws SQLException
	{
		Connection conn = null;
		boolean committed = false;
		Statement seq_stmt = null;
		ResultSet seq_rs = null;
	  String scratch_table_uq = (numeric) ? SCRATCH_NUMERIC_VALUES_TABLE_UQ : SCRATCH_STRING_VALUES_TABLE_UQ;
		String scratch_table = (db_obj_name_adjuster != null) ? db_obj_name_adjuster.apply(scratch_table_uq) : scratch_table_uq;
	  String scratch_seq = (db_obj_name_adjuster != null) ? db_obj_name_adjuster.apply(SCRATCH_ID_SEQUENCE_UQ) : SCRATCH_ID_SEQUENCE_UQ;

		try
		{

		conn = connect_ability.getNewConnection();
		// A new connection with auto-commit off, so all batches are committed together or rolled
		// back together.
		conn.setAutoCommit(false);

		seq_stmt = conn.createStatement();
		seq_rs = seq_stmt.executeQuery("SELECT " + scratch_seq + ".nextval FROM dual");
		seq_rs.next();
		// Every value in this set is inserted with this one id, taken from the sequence before any
		// insert.
		long scratch_id = seq_rs.getLong(1);

		PreparedStatement ins_pstmt = conn.prepareStatement
		(
		"INSERT INTO " + scratch_table + "(scratch_id, val)\n" +
		"VALUES(" + scratch_id + ",?)"
		);
		Iterator<?> val_it = items_set.iterator();
		// Values are sent in batches of up to 500 non-null values; nulls are skipped and not
		// counted. For example, 1,200 values give batches of 500, 500 and 200.
		int stmts_per_batch = 500;
		while (val_it.hasNext())
		{
			int stmt_count = 0;
			while (val_it.hasNext() && stmt_count < stmts_per_batch)
			{
				Object val = val_it.next();
				if (val != null)
				{
					ins_pstmt.setObject(1, val);
					ins_pstmt.addBatch();
					stmt_count++;
				} // if item isn't null
			} // for next stmts_per_batch items

			// A pass that met only nulls has nothing batched, so nothing is executed.
			if (stmt_count > 0)
			{
				ins_pstmt.executeBatch();
			} // if ran even one statement
		} // while there are values to scratch

		conn.commit();
		committed = true;
		
		// do this last in case exception is thrown before insert of scratch values
		// successfully completes
		Set<Long> session_scratch_ids_of_type = numeric ? sessionNumericScratchIds : sessionStringScratchIds;
		session_scratch_ids_of_type.add(scratch_id);
		// The cleanup hook is added once per table, when its first id is recorded; later ids reach
		// it through the same set.
		if (session_scratch_ids_of_type.size() == 1)
		{
			addScratchTableCleanupShutdownHook(session_scratch_ids_of_type, scratch_table, connect_ability);
		} // if we've just added the first item to this collection of scratch items

		return scratch_id;

		} // try
		finally
		{
			try
			{
				if (seq_rs != null)
				{
					seq_rs.close();
				} // if sequence result set is open

				if (seq_stmt != null)
				{
					seq_stmt.close();
				} // if sequence statement is open
			}
			finally
			{
				// Rollback happens only when the commit was not reached.
				if (conn != null && !committed)
				{
					// clean up anything ran against this client connection
					try
					{
						conn.rollback();
					} // try
					catch (SQLException se)
					{
						System.err.println("Couldn't rollback(): " + se);
					} // catch error trying to rollback (not much else to do about this)
				} // if there is a connection and we were in exception
			} // finally make sure uncommitted work is rolled back
		} // finally
	} // insertItemSet()

	/**
	 * Builds a SELECT for the values of a set created in this JVM; an unknown id throws
	 * IllegalArgumentException. Membership in the numeric set decides which table is queried.
	 */
	public static String getValuesQuery(long scratch_set_id, Func<String, String> db_obj_name_adjuster)
	{
		boolean numeric_set = sessionNumericScratchIds.contains(scratch_set_id);
		if (!numeric_set && !sessionStringScratchIds.contains(scratch_set_id))
		{
			throw new IllegalArgumentException("Scratch value set not found for set id " + scratch_set_id);
		} // if scratch set ID not found

	  String scratch_table_uq = (numeric_set) ? SCRATCH_NUMERIC_VALUES_TABLE_UQ : SCRATCH_STRING_VALUES_TABLE_UQ;
		String scratch_table = (db_obj_name_adjuster != null) ? db_obj_name_adjuster.apply(scratch_table_uq) : scratch_table_uq;
		
		return "SELECT val FROM " + scratch_table + " WHERE scratch_id = " + scratch_set_id;
	} // getValuesQuery()

	protected static void addScratchTableCleanupShutdownHook(final Set<Long> session_scratch_ids,
																											final String scratch_table,
																											final ConnectAbility connect_ability)
	{
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				try
				{
					// Reuses the shared connection unless it is closed. Errors are only printed,
					// since nothing else can act on them during shutdown.
					Connection conn = connect_ability.getConnection().isClosed() ? connect_ability.getNewConnection() : connect_ability.getConnection();
					Statement stmt = conn.createStatement();
					String ids_to_delete = StringUtilities.stringFrom(session_scratch_ids, ",");
					stmt.executeUpdate
					(
					"DELETE FROM " + scratch_table + "\n" +
					"WHERE scratch_id IN (" + ids_to_delete + ")"
					);
				}// try getting connection
				catch (SQLException se)
				{
					System.err.println("Error while trying to cleanup scratch table: " + se);
				} // catch errors attempting to perform cleanup of scrahed items
			} // run()
		}); // create and add thread to VM shutdown hooks
	} // addScratchTableCleanupShutdownHook()

} // end class ScratchItems
