package NCTR.app.arraytrack.vs2.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * 
 * This specializes JComboBox with items (elements in combobox drop list) as ArrayList<Object>, instead of default String
 * 
 */
public class JComboBoxWithComplexItems extends JComboBox {

	/**
	 * Adds a static loader that fills any JComboBox from a query; items are plain values or lists
	 * of column values.
	 */
	public JComboBoxWithComplexItems() {
		super();
	}

	/**
	 * @param model
	 */
	public JComboBoxWithComplexItems(ComboBoxModel model) {
		super(model);
	}


	/**
	 * @param items
	 */
	public JComboBoxWithComplexItems(Object[] items) {
		super(items);
	}

	/**
	 * @param items
	 */
	public JComboBoxWithComplexItems(Vector<?> items) {
		super(items);
	}

	/**
	 * This loads the model with rows of data as Object (usually String or number)
	 * @param comboBox
	 * @param conn
	 * @param table_name
	 * @param field_name
	 * @param where_clause
	 * @param sql_param_vals
	 * @param asc
	 * @throws SQLException 
	 */
	public static void LoadJComboxItems(JComboBox comboBox, 
			Connection conn, String table_name, 
			String field_name, String where_clause, 
			Object[] sql_param_vals, boolean asc) throws SQLException
	{
		String order_dir = asc? "ASC" : "DESC";
		// Table, field and where clause go into the SQL text as given; only sql_param_vals are
		// bound, in order, to the ? placeholders from index 1.
		String sql = "SELECT unique(" + field_name + ") FROM " + table_name + " WHERE " + where_clause + " ORDER BY " + field_name + " " + order_dir;

		//execute query
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			if (sql_param_vals != null) 
				for (int i = 0; i < sql_param_vals.length; i ++) stmt.setObject(i + 1, sql_param_vals[i]);

			rs = stmt.executeQuery();
			while (rs.next()) comboBox.addItem(rs.getObject(1));
		} finally {
			// The result set closes before its statement, and both close even when the query or
			// addItem throws.
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}
	}

	/**
	 * This loads a complex model with rows of data as ArrayList<Object>
	 */
	public static Vector<ArrayList> LoadJComboxItems(JComboBox comboBox, 
			Connection conn, String table_name, 
			String[] field_names, String where_clause, 
			Object[] sql_param_vals, 
			String order_col,
			boolean asc)
	throws SQLException
	{
		Vector<ArrayList> vt_items = new Vector<ArrayList>();
		//1. prepare query
		String order_dir = asc? "ASC" : "DESC";
		String cols = "";
		for (String s : field_names) cols += s + ",";
		// Cutting off the trailing comma needs at least one field name; an empty field_names makes
		// substring(0, -1) throw.
		String sql = "SELECT " + cols.substring(0, cols.length() - 1) + " FROM " + table_name + " WHERE " + where_clause + " ORDER BY " + order_col + " " + order_dir;

		//2. execute query
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			if (sql_param_vals != null) 
				for (int i = 0; i < sql_param_vals.length; i ++) stmt.setObject(i + 1, sql_param_vals[i]);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// item displays its first column
				ArrayList al = new ArrayList() 
				{
					@Override
					public String toString() {
						// The first selected column must be non-null, since the drop list shows
						// each item through this toString.
						return get(0).toString();
					}						
				};
				// JDBC columns are 1-based, so element i-1 of the list holds field_names[i-1], and
				// element 0 is the displayed one.
				for (int i = 1; i <= field_names.length; i ++) al.add(rs.getObject(i));
				comboBox.addItem(al);
				vt_items.add(al);
			}

			// The returned vector holds the same list objects added to the combo box, in query
			// order.
			return vt_items;
		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}
	}

}
