/*
 * Helpers around a Schema. They choose one foreign-key path between two tables, optionally asking
 * the user through a Swing dialog, and render a path as short text with direction marks. They also
 * strip a schema prefix from a table name and build Field descriptions for a table from live JDBC
 * metadata. getPath calls promptChoosePath, which calls describePath for each choice.
 * getFieldsFromDatabase combines primary-key, imported-key and column metadata read through one
 * Connection.
 */
package NCTR.database.schema;

import NCTR.database.Field;
import NCTR.database.SQLUtils;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SchemaUtils
{
	/**
	 * getPath() is a convenience wrapper around
	 * schema.getFkPaths() that can optionally prompt
	 * the user to choose between alternative paths
	 * by using a JOptionPane to present the choices
	 * as a list of strings that can include chars
	 * indicating relationship directionality:
	 *
	 *    TRACK>---SUBSTANCE<---ASSIGNMENT
	 *
	 * NOTE this doesn't remember what paths the user
	 * has previously specified for a table pair.
	 */
	public static List<String> getPath(
		String from_table,
		String to_table,
		Schema schema,
		PathsFilter paths_filter,
		boolean prompt_choose_between_multiple_paths,
		Component focus_parent )
		throws PathNotFoundException, UserCanceledException
	{
		// An empty result raises PathNotFoundException. With prompting off or a single path, the
		// first element the set iterator yields is returned, so the choice among several paths
		// follows the set's iteration order.
		Set<List<String>> possible_paths = schema.getFkPaths( from_table, to_table, paths_filter );
		if( possible_paths.size() == 0 )
			throw( new PathNotFoundException( from_table, to_table ) );
		List<String> path;
		if( prompt_choose_between_multiple_paths && possible_paths.size() > 1 )
		{
			// A null result means the dialog was canceled or closed, which is reported as
			// UserCanceledException.
			path = promptChoosePath( possible_paths, schema, focus_parent );
			if( path == null )
				throw( new UserCanceledException() );
		}
		else
			path = possible_paths.iterator().next();
		return( path );
	}
	
	/**
	 * Shows the paths, shortest first, in a dialog and
	 * returns the one chosen, or null if canceled.
	 */
	public static List<String> promptChoosePath( Set<List<String>> choice_paths, Schema schema, Component focus_parent )
	{
		// Sorts a copy of the set by path length, shortest first; Collections.sort is stable, so
		// paths of equal length keep the set's iteration order.
		List<List<String>> sorted_paths = new ArrayList<List<String>>( choice_paths );
		Collections.sort(
			sorted_paths,
			new Comparator<List<String>>()
			{
				public int compare( List<String> l1, List<String> l2 )
				{
					return( l1.size() - l2.size() );
				}
				public boolean equals( Object o )
				{
					return( this == o );
				}
			} );
		
		String[] item_strings = new String[sorted_paths.size()];
		// Descriptions map back to paths; if two paths yield the same string, the later one
		// overwrites the earlier, and both list rows return it.
		Map<String, List<String>> path_string_to_path = new HashMap<String, List<String>>( sorted_paths.size() );
		int ix = 0;
		for( List<String> path : sorted_paths )
		{
			String path_str = describePath( path, schema );			
			item_strings[ix++] = path_str;
			path_string_to_path.put( path_str, path );
		}
		final JList paths_jlist = new JList( item_strings );
		paths_jlist.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// Preselects the first, shortest path so that pressing OK at once returns it.
		if( item_strings.length > 0 )
			paths_jlist.setSelectedIndex( 0 );
		JScrollPane paths_scroller = new JScrollPane( paths_jlist );
		paths_scroller.setPreferredSize( new Dimension( 450, 200 ) );
		
		// With no custom options, the standard OK and Cancel buttons appear; Cancel or closing the
		// window gives a value other than OK_OPTION and leads to null.
		int choice =
			JOptionPane.showOptionDialog(
				focus_parent,
				paths_scroller,
				"Select Relationship",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, null, null );
		if( choice == JOptionPane.OK_OPTION )
		{
			String path_str = (String) paths_jlist.getSelectedValue();
			if( path_str != null )
				return( path_string_to_path.get( path_str ) );
		}
		return( null );
	}
	
	
	/**
	 * describePath() returns a simple text
	 * description of a path that can be
	 * shown in a combo box or status line
	 * to indicate a relationship
	 * to the user. The description
	 * uses abbreviated table names
	 * (i.e., with the schema prefix cut
	 * from the front) and
	 * directional chars to indicate
	 * direction:
	 *
	 *    TRACK>---SUBSTANCE<---ASSIGNMENT
	 */
	public static String describePath( List<String> path, Schema schema )
	{
		// For [TRACK, SUBSTANCE], where getFkLinks(TRACK, SUBSTANCE) is non-empty and
		// getFkLinks(SUBSTANCE, TRACK) is empty, the loop emits TRACK, then >---, then SUBSTANCE.
		// Links both ways give >---<, and none gives ---.
		StringBuffer descr_buf = new StringBuffer( 10 * path.size() );
		String prev_path_el = null;
		for( String path_el : path )
		{
			if( prev_path_el != null )
			{
				if( schema.getFkLinks( prev_path_el, path_el ).size() > 0 )
					descr_buf.append( ">---" );
				else
					descr_buf.append( "---" );
				if( schema.getFkLinks( path_el, prev_path_el ).size() > 0 )
					descr_buf.append( '<' );
			}
			// Each table name is shortened by SQLUtils.chopSchemaFromFront before it is appended.
			descr_buf.append( SQLUtils.chopSchemaFromFront( path_el ) );
			prev_path_el = path_el;
		}
		return( descr_buf.toString() );
	}
	


	/**
	 * Returns the table name without any database
	 * prefix, i.e. everything after the first dot
	 * in the case the schema_table is
	 * dot-qualified.
	 */
	public static String unQualify( String schema_table )
	{
		// "LAB.TRACK" gives "TRACK" and "A.B.C" gives "B.C", while "TRACK" and "TRACK." are
		// returned unchanged.
		int dot_ix = schema_table.indexOf( '.' );
		if( (dot_ix == -1) || (dot_ix == schema_table.length() - 1) )
			return( schema_table );
		else
			return( schema_table.substring( dot_ix + 1 ) );
	}

	/**
	 * Delegates with no Writer. The IOException path arises only from writing to that Writer, so
	 * it cannot occur here and is turned into a RuntimeException.
	 */
	public static Field[] getFieldsFromDatabase(
		String table,
		boolean qualify_table_names,
		Connection conn )
		throws SQLException
	{
		try
		{
			return( getFieldsFromDatabase( table, qualify_table_names, conn, null ) );
		}
		catch( IOException ioe )
		{
			throw( new RuntimeException( "Huh? getFieldsFromDatabase() threw IOException even though no Writer was passed to it ?!" ) );
		}
	}
	
	public static Field[] getFieldsFromDatabase(
		String table,
		boolean qualify_tables,
		Connection conn,
		Writer error_w )
		throws IOException, SQLException
	{
		// The name is upper-cased and split at the first dot: "lab.track" becomes schema LAB and
		// table TRACK. Without a dot the schema stays null, which JDBC metadata calls treat as not
		// narrowing by schema.
		table = table.toUpperCase();
		String schema_name = null;
		String uq_table = null;
		
		int dot_ix = table.indexOf( '.' );
		if( dot_ix != -1 )
		{
			schema_name = table.substring( 0, dot_ix );
			uq_table = table.substring( dot_ix + 1 );
		}
		else
		{
			uq_table = table;
		}
		
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			
			DatabaseMetaData dbmd = conn.getMetaData();
			// When the database stores lower-case identifiers, the upper-cased names are lowered
			// again for the metadata lookups so they match the stored names.
			boolean lower_idents = dbmd.storesLowerCaseIdentifiers();
			
			HashSet<String> pk_names = new HashSet<String>();
			ResultSet pk_rs =
				dbmd.getPrimaryKeys(
					null,
					lower_idents && schema_name != null ? schema_name.toLowerCase() : schema_name,
					lower_idents ? uq_table.toLowerCase() : uq_table );
			while( pk_rs.next() )
				pk_names.add( pk_rs.getString( 4 ).toUpperCase() );
			pk_rs.close();
			
			Map<String, Pair<String, String>> fkname_to_ftable_and_pk =
				new HashMap<String, Pair<String, String>>();
			ResultSet fk_rs =
				dbmd.getImportedKeys(
					null,
					lower_idents && schema_name != null ? schema_name.toLowerCase() : schema_name,
					lower_idents ? uq_table.toLowerCase() : uq_table );
			while( fk_rs.next() )
			{
				// Imported-key columns 2, 3, 4 and 8 are PKTABLE_SCHEM, PKTABLE_NAME,
				// PKCOLUMN_NAME and FKCOLUMN_NAME. Each local foreign-key column maps to its
				// referenced table and column, e.g. SUBSTANCE_ID to (LAB.SUBSTANCE, ID), where the
				// schema is added only when qualify_tables is set and one is reported. A column in
				// several foreign keys keeps the last row seen.
				String fk_upper = fk_rs.getString( 8 ).toUpperCase();
				String ft_schema = fk_rs.getString( 2 );
				String ft_refd = 
					(((qualify_tables && ft_schema != null)
						? ft_schema + "."
						: "" )
					   + fk_rs.getString( 3 ))
					   .toUpperCase();
				String pk_refd = fk_rs.getString( 4 ).toUpperCase();
				fkname_to_ftable_and_pk.put( fk_upper, Pair.make( ft_refd, pk_refd ) );
			}
			fk_rs.close();					
			
			
			// Query that returns no rows, just to get the column metadata
			String dummy_query =
				"SELECT * FROM " + table + " WHERE 6=9";
			
			rs = stmt.executeQuery( dummy_query );
			ResultSetMetaData rs_meta_data = rs.getMetaData();
			
			int num_cols = rs_meta_data.getColumnCount();
			Field[] fields = new Field[num_cols];
			for( int cix = 0 ; cix < num_cols ; cix++ )
			{
				try
				{
					int cnum = cix + 1;
					int jdbc_type = rs_meta_data.getColumnType( cnum );
					
					boolean is_numeric = SQLUtils.isJdbcTypeNumeric( jdbc_type );
					boolean is_char = SQLUtils.isJdbcTypeChar( jdbc_type );
					
					String col_label = rs_meta_data.getColumnLabel( cnum );
					// Labels are upper-cased so they match the upper-cased primary-key and
					// foreign-key name sets.
					String field_name = col_label.toUpperCase();
					boolean is_key = pk_names.contains( field_name );
					Pair<String, String> ft_pk = fkname_to_ftable_and_pk.get( field_name );
					String display_name;
					// Foreign-key columns whose label ends in _CODE, _ID or _NUMBER, matched
					// case-sensitively, lose that suffix for display, so SUBSTANCE_ID shows as
					// SUBSTANCE.
					if( ft_pk != null
							&& (col_label.endsWith( "_CODE" )
							 || col_label.endsWith( "_ID" )
							 || col_label.endsWith( "_NUMBER" ) ))
						display_name = col_label.substring( 0, col_label.lastIndexOf( '_' ) );
					else
						display_name = col_label;
					// A sequence name is derived only for a numeric column that is the table's
					// sole primary-key column, e.g. S_TRACK for table TRACK.
					String gen_seq =
						is_key && pk_names.size() == 1 && is_numeric
						? ("S_" + uq_table)
						: null;
					// Length is the precision for numeric types, the display size for character
					// types and 0 otherwise; scale is 0 except for numeric types.
					int len =
						is_numeric
						? rs_meta_data.getPrecision( cnum )
						: is_char
						? rs_meta_data.getColumnDisplaySize( cnum )
						: 0;
					int scale = is_numeric ? rs_meta_data.getScale( cnum ) : 0;
					// The not-nullable flag is set only when the driver reports columnNoNulls, so
					// columnNullableUnknown counts as nullable; the hidden, calculated and dynamic
					// flags are always false here.
					fields[cix] =
						new Field(
							field_name,
							display_name,
							false,
							jdbc_type,
							len,
							scale,
							false,
							rs_meta_data.isNullable( cnum ) == ResultSetMetaData.columnNoNulls,
							false,
							is_key,
							gen_seq,
							(ft_pk != null) ? ft_pk.fst() : null,
							(ft_pk != null) ? ft_pk.snd() : null );
				}
				catch( SQLException se )
				{
					// A column failure is written to error_w or System.err, echoed to standard
					// output inside an XML comment marker, then rethrown so the whole call fails.
					String msg = "Error getting info for column " + (cix + 1) + " of table " + table;
					if( error_w != null )
						error_w.write( msg + '\n' );
					else
						System.err.println( msg );
					System.out.println( "<!-- " + msg + " -->\n" );
					
					throw( se );
				}
				catch( IllegalArgumentException iae )
				{
					String msg = "Error getting info for column " + (cix + 1) + " of table " + table;
					if( error_w != null )
						error_w.write( msg + '\n' );
					else
						System.err.println( msg );
					System.out.println( "<!-- " + msg + " -->\n" );
					
					throw( iae );
				}
			}
			return( fields );
		}
		finally
		{
			// Closes the query's result set and statement; an SQLException here is only printed,
			// so it does not replace the method's result or its pending exception.
			try
			{
				if( rs != null )
					rs.close();
				if( stmt != null )
					stmt.close();
			}
			catch( SQLException se )
			{
				System.err.println( "Couldn't close database resources: " + se );
			}
		}		
	}
}
