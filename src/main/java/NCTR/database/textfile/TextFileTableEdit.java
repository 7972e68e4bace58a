/*
 * Presents a delimited text file as an editable table by creating an HSQLDB TEXT table whose
 * columns come from the file's header line. Every column is typed as VARCHAR, and the table is
 * bound to the file with SET TABLE ... SOURCE, so edits go through the database. The constructor
 * does this in createTempTextTable before passing the table name to TableEdit, so a ConnectAbility
 * must already exist. buildConnection opens an embedded file database under the user's home, and
 * buildGUI wraps the table in a scroller inside a frame. main chains them for data.csv.
 */
package NCTR.database.textfile;

import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.database.browser.LoginInfo;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

public class TextFileTableEdit extends TableEdit
{
	File dataFile;
	
	public TextFileTableEdit(String tableName, File data_file, String separator,
	                         ConnectAbility connect_ability)
	    throws SQLException, IOException
	{
		// createTempTextTable runs as an argument to the superclass constructor, before any field
		// of this object is set, which is why it and its helpers are static.
		super(createTempTextTable(tableName, data_file, separator, connect_ability),
		      null, null, null, 525711, Integer.MAX_VALUE,
		      connect_ability);

		dataFile = data_file;
	}
		

	protected static String
	filterOut(String word, String illegal) throws IOException
	{
		// StringTokenizer treats every character of illegal as a delimiter and drops it, so
		// joining the tokens removes those characters: "Start Date:" with ":. " becomes
		// "StartDate".
		StringBuilder buf = new StringBuilder(200);
		StringTokenizer st = new StringTokenizer(word, illegal);
		while (st.hasMoreTokens()) {
			buf.append(st.nextToken());
		}
		return buf.toString();
	}
	
	protected static List<String>
	scanForHeaders(File data_file, String separator) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(data_file));

		// Only the first line is read. For an empty file it is null, and the tokenizer below then
		// throws a NullPointerException.
		String header = reader.readLine();
		reader.close();

		// Each separator character is a delimiter and adjacent separators collapse, so empty
		// header fields produce no column.
		StringTokenizer st = new StringTokenizer(header, separator);
		List<String> list = new ArrayList<String>();

		while (st.hasMoreTokens()) {
			String w = st.nextToken();
			// Colons, periods and spaces are stripped so each header can be used directly as a
			// column name in the CREATE statement.
			list.add(filterOut(w, ":. "));
		}
		return list;
	}
	
	
	protected static String
	createTempTextTable(String tableName, File data_file, String separator,
	                    ConnectAbility connect_ability)
	    throws SQLException, IOException
	{
		boolean allow_full_path = true;
		if (separator == null) {
			separator = "\\t";
		}

		// the escaped "\\t" form is for the SOURCE clause; the header line needs a real tab
		List<String> headers = scanForHeaders(data_file, separator.equals("\\t") ? "\t" : separator);

		StringBuilder create_buf = new StringBuilder(200);
		create_buf.append("CREATE TEXT TABLE ");
		create_buf.append(tableName);
		create_buf.append("\n(\n");

		boolean first = true;
		// Columns follow header order, separated by ",\n", and each gets the type string for
		// Types.VARCHAR.
		for (String header : headers) {
			if (first) { first = false; }
			else { create_buf.append(",\n"); }
			
			create_buf.append(header);
			create_buf.append(" ");
			create_buf.append(SQLUtils.jdbcTypeToString(Types.VARCHAR));
		}
		create_buf.append("\n)\n");

		StringBuilder set_buf = new StringBuilder(200);
		set_buf.append("SET TABLE ");
		set_buf.append(tableName);
		set_buf.append(" SOURCE \"");
		set_buf.append(data_file.getAbsolutePath());
		// ignore_first=true keeps the header line out of the table's rows, and fs takes the
		// separator in the escaped form.
		set_buf.append(";fs=" + separator + ";ignore_first=true;cache_scale=12\"");
		
		Connection hsql_conn = connect_ability.getConnection();
		
		Statement stmt = hsql_conn.createStatement();
		// A failed CREATE is printed and ignored, so SET TABLE still runs against any existing
		// table of that name. A failure of SET TABLE propagates as an SQLException.
		try {
			String sql = create_buf.toString();
			msg("DEBUG executing SQL: " + sql);
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace(System.out);
			System.out.println("Ignoring Error during table creation -- Continuing...");
		}
		String sql = set_buf.toString();
		msg("DEBUG executing SQL: " + sql);
		stmt.executeUpdate(sql);
		stmt.close();

		return tableName;
	}

	public static void
	msg(String str)
	{
		System.out.println(str);
	}
	
	
	public static ConnectAbility
	buildConnection()
        throws SQLException, IllegalArgumentException, ClassNotFoundException
	{
		String appHome = null;
		Connection shared_conn = null;
		
		if (appHome == null) {
			// The database lives in a "TextFile" directory under user.home, which falls back to
			// "\" when that property is unset.
			appHome = System.getProperty("user.home", "\\") + File.separator + "TextFile";
		}
		System.out.println("application home is " + appHome);

		File appDir = new File(appHome);
		if(!appDir.exists())
			appDir.mkdir();

		// The mkdir result is not checked, so this test catches both a failed creation and an
		// existing plain file with that name.
		if(!appDir.isDirectory()) {
			System.err.println("Couldn't create application directory \"" + appDir.getPath() + "\"");
			System.exit(1);
		}

		// This uses an embedded HSQLDB file database named "test" in that directory, with user
		// "sa" and an empty password.
		LoginInfo login_info = LoginInfo.fromJdbcConnectString("jdbc:hsqldb:file:" + appDir + File.separator + "test", "test", "sa", "");
		// Load the JDBC driver for the embedded database
		Class.forName(login_info.getJdbcDriverClassName());

		String jdbc_conn_str = login_info.getJdbcConnectString();
		if (jdbc_conn_str == null) {
			throw new IllegalArgumentException("No connect string in login info");
		}

		msg("DEBUG jdbc_conn_str: " + jdbc_conn_str);

		if (shared_conn != null) {
			shared_conn.close();
		}
		shared_conn = DriverManager.getConnection(jdbc_conn_str, login_info.getUser(), login_info.getPassword());
		// The connection and its credentials are bundled together, and createTempTextTable later
		// obtains its connection from this object.
		ConnectAbility connect_ability = new ConnectAbility(shared_conn, jdbc_conn_str, login_info.getUser(), login_info.getPassword()); 

		return connect_ability;
	}
	

	public static void
	buildGUI(TextFileTableEdit tableEdit)
	{
		TableEditScroller tes = new TableEditScroller(tableEdit);

		JFrame f = new JFrame();
		f.add(tes, BorderLayout.CENTER);
		// The scroller fills the centre, its toolbars go above it, and the table's own menu bar
		// becomes the frame's; pack sizes the frame before it is shown.
		f.add(tes.getToolBarsPanel(), BorderLayout.NORTH);
		JMenuBar mb = tes.getTable().getMenuBar();
		f.setJMenuBar(mb);
		f.pack();
		f.setVisible(true);

	}
	
	
	// Test usage
	public static void main(String[] args)
	{
		try {
		    
		    // path to a data file (comma separated, first row contains field names)
			File file = new File("data.csv");

			// create the connection to HSQL database
			ConnectAbility ca = buildConnection();
			msg("Database is Ready!");

			// The separator is given as "," explicitly, so the tab default is not used.
			TextFileTableEdit te = new TextFileTableEdit("texttest", file, ",", ca);
			
			buildGUI(te);
			
		} catch (SQLException se) {
			se.printStackTrace(System.out);
			String msg = "Could not connect to database, specific error was:\n" + se + "\n" + se.getMessage();
			msg(msg);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			String msg = "There was an error: " + e + "\n" + e.getMessage();
			msg(msg);
		}

	}

	
}
