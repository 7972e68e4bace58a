/*
 * Lists the tables and/or views of one database schema through JDBC metadata and returns their
 * names upper-cased, optionally prefixed with the schema. getSchemaTableNames turns a bit mask
 * into the type filter for DatabaseMetaData.getTables and folds the schema name to the case the
 * database stores. main parses the command line into a schema, driver, connect string and mask. It
 * then loads the driver, connects, and prints the returned names on one line, skipping any that
 * contain '$'.
 */
package NCTR.database.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**************************************************************************
* Class returns a List of upper-cased database table names for
* a specified schema. Pass qualify = true if you want the table
* names prefixed with the schema name.
***************************************************************************/

public class
TablesListGenerator
{
	/**
	 * Bit flags for the type mask. They are distinct powers of two, so they can be OR'd: a mask of
	 * 3 selects both tables and views.
	 */
	static public int INCLUDE_TABLES = 1;
	static public int INCLUDE_VIEWS  = 2;

	public static List<String>
	getSchemaTableNames(String schema_name, Connection conn, boolean qualify, int types_to_include_mask) throws SQLException
	{
		// Each set bit adds one JDBC table-type string, so a mask of 0 yields an empty types
		// array.
		List<String> schema_member_types_list = new ArrayList<String>();
		if ((types_to_include_mask & INCLUDE_TABLES) != 0) {
			schema_member_types_list.add("TABLE");
		}
		if ((types_to_include_mask & INCLUDE_VIEWS) != 0) {
			schema_member_types_list.add("VIEW");
		}
		String[] schema_member_types = new String[schema_member_types_list.size()];
		for (int ix = 0; ix < schema_member_types.length; ix++) {
			schema_member_types[ix] = schema_member_types_list.get(ix);
		}

		List<String> table_names = new ArrayList<String>(20);

		DatabaseMetaData dbmd = conn.getMetaData();
		// The schema argument to getTables is matched against the stored identifier form, so it is
		// folded to the database's case first. When the database stores mixed case, the name is
		// passed unchanged and only a warning is printed.
		if (dbmd.storesLowerCaseIdentifiers()) {
			schema_name = schema_name.toLowerCase();
		} else
			if (dbmd.storesUpperCaseIdentifiers()) {
				schema_name = schema_name.toUpperCase();
			} else {
				System.err.println("Database neither stores upper or lower case identifiers in general, this may cause a problem with meta-data retrieval.");
			}

		// A null catalog means no catalog restriction, and a null table-name pattern matches every
		// table in the schema.
		ResultSet rs = dbmd.getTables(null, schema_name, null, schema_member_types);
		while (rs.next()) {
			// Column 3 of the getTables result is TABLE_NAME.
			String table_name = rs.getString(3);
			// The prefix uses the case-folded schema name and the whole string is upper-cased
			// afterwards, so "hr" plus "emp" gives "HR.EMP".
			if (qualify) table_name = schema_name + "." + table_name;
			table_names.add(table_name.toUpperCase());
		}
		return table_names;
	}

/**************************************************************************
* Test class usage and debug table list creation
***************************************************************************/
	public static void
	main(String [] args)
	{
	if (args.length < 3) {
		System.err.println("Usage: ListTables  [-noqualify] schema_name  jdbc_driver   connect string  [type1 [type2...]]\n"
		                   + "\t where type if provided is one of \"table\",\"view\",\"sequence\",\"synonym\"");
		System.exit(1);
	}

	try {
		int arg_ix = 0;
		boolean qualify = true;
		String schema_name = null;
		String jdbc_driver = null;
		String jdbc_connect_str = null;

		if (args[arg_ix].equals("-noqualify")) {
			qualify = false;
			arg_ix++;
		}


		// The schema is upper-cased here and case-folded again inside getSchemaTableNames, so the
		// final case follows the database.
		schema_name = args[arg_ix++].toUpperCase();
		jdbc_driver = args[arg_ix++];
		jdbc_connect_str = args[arg_ix++];

		int schema_member_types_mask = 0;

		if (arg_ix < args.length) {
			Iterator<String> types_it = Arrays.asList(args).subList(arg_ix, args.length).iterator();
			while (types_it.hasNext()) {
				// Only "table" and "view", in any case, set bits; any other word adds nothing, so
				// a list of only other types leaves the mask at 0.
				String type = types_it.next().toUpperCase();
				if (type.equals("TABLE")) schema_member_types_mask |= INCLUDE_TABLES;
				if (type.equals("VIEW")) schema_member_types_mask |= INCLUDE_VIEWS;
			}
		} else {
			// With no type arguments, only tables are listed.
			schema_member_types_mask = INCLUDE_TABLES;
		}

		Class.forName(jdbc_driver);
		Connection conn = DriverManager.getConnection(jdbc_connect_str);

		Iterator<String> table_names_it = getSchemaTableNames(schema_name, conn, qualify, schema_member_types_mask).iterator();
		while (table_names_it.hasNext()) {
			String table_name = table_names_it.next();
			// skip names containing '$'
			if (table_name.indexOf('$') == -1) {
				// Each kept name is preceded by a space and no newline is printed after the last
				// one.
				System.out.print(" ");
				System.out.print(table_name);
			}
		}
		
	} catch (SQLException se) {
		// SQL errors print just the exception, while any other failure below also prints a stack
		// trace and the short usage line.
		System.err.println(se);
		System.exit(1);
	} catch (Exception e) {
		e.printStackTrace();
		System.err.println("Usage: ListTables  schema_name  jdbc_driver   connect string");
		System.exit(1);
	}
	}

}
