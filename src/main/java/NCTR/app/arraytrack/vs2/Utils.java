package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.tablelib.TableSorter;
import NCTR.util.FileFormatException;
import NCTR.util.FileUtilities;
import NCTR.util.IntVector;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.math.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListDataListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Utils
{
/** Get the HYBID values of the selected rows of a hybridization table. If no rows
* or a non-data row is selected, the user is told so and null is returned. */
public static final long[] getHybIdsOrComplain(TableEdit hyb_table)
{
	int[] rows = hyb_table.getSelectedRows();
	if (rows.length == 0){
		JOptionPane.showMessageDialog(hyb_table,
		"You must have one or more data rows selected for this operation.",
		"No Data Rows Selected",
		JOptionPane.ERROR_MESSAGE);
		return null;
	}
	long[] hyb_ids = new long[rows.length];
	// Check that it's a hybridization table
	if (!hyb_table.getName().endsWith(".HYBRIDIZATION"))
		throw new IllegalArgumentException("ClUtils.getHybIdsOrComplain() was " +
		"passed a non-hybridization table \"" + hyb_table.getName() +
		"\"");
	// Use getValueAt to get values instead of the database model as the column
	// may be normal or indexed
	int hybid_cix = hyb_table.getColumnModel().getColumnIndex("HYBID");
	for (int ix = 0; ix < hyb_ids.length; ix++){
		// Only data rows may be selected.
		if (!hyb_table.isDataRow(rows[ix])){
			JOptionPane.showMessageDialog(hyb_table,
			"Only data rows should be selected for this operation.",
			"Non Data Row Selected",
			JOptionPane.ERROR_MESSAGE);
			return null;	
		}
		hyb_ids[ix] = ((BigDecimal) hyb_table.getValueAt(rows[ix], hybid_cix)).
			longValue();
	}
	return hyb_ids;
}

/** Get all the fields from a line as an ArrayList which initially has a 
* capacity of 20 components. The line is delimited by delim. */
public static final ArrayList getArrayListFromLine(String line, String delim)
{
	ArrayList al = new ArrayList(20);
	int delim_ix = 0;
	String val = "";
	while ((delim_ix = line.indexOf(delim)) != -1){
		if (delim_ix == 0)
			val = "";
		else
			val = line.substring(0, delim_ix);
		// if it's not at the last line
		if (delim_ix + 1 < line.length())
			line = line.substring(delim_ix + 1);
		else
			line = "";
		al.add(val);
	}
	if (line.length() > 0){
		val = line;
		if ((delim_ix = line.indexOf("\n")) != -1)
			val = val.substring(0, delim_ix);
		al.add(val);
	}
	else al.add("");   // when there's null value, add an empty string.
	return al;
}

public static final String escapeQuotes(String str)
{
	return StringUtilities.escapeQuotesForSQL(str);
}

/** Get all the exp names from the experimentals as a list */
public static final List<String> getAllExpName()
{
	List<String> exp_names = new ArrayList<String>();
	String query_str = "SELECT exptitle from exp";
	try{
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(query_str);
		while (rs.next()){
			exp_names.add(rs.getString(1));
		}//end of while
		rs.close();
		stmt.close();
		return exp_names;
	}
	catch (SQLException sqle){System.out.println("Utils.get all expnames " + sqle.getMessage());}
	return exp_names;
}

/** Get a single value using SQL passed as parameter. The SQL should
* return a single column which should be a string. */
protected static final String getStringFromSql(String sql)
{
	String val = null;
	try{
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next())
			val = rs.getString(1);
		rs.close();
		stmt.close();
	}
	catch (SQLException sqle){System.out.println("********* ClUtils." +
		"error when getStringFromSql " + sqle.getMessage());}
	return val;
}

/** Get a single value using SQL passed as parameter. The SQL should
* return a single column which should be a string. 
*/
protected static final String getStringFromSql(String sql, Connection conn)
{
	String val = null;
	try{		
	        Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next())
			val = rs.getString(1);
		rs.close();
		stmt.close();
	}
	catch (SQLException sqle){System.out.println("********* ClUtils." +
		"error when getStringFromSql " + sqle.getMessage());}
	return val;
}

/** Get a single value using SQL passed as parameter. The SQL should
* return a single column which should be a long. Returns the first 
* value if more than one value is returned. */
public static final long getlongFromSql(String sql)
{
	long val = -1L;
	try{
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next())
			val = rs.getLong(1);
		rs.close();
		stmt.close();
	}
	catch (SQLException sqle){System.out.println("********* ClUtils." +
		"error when getlongFromSql " + sqle.getMessage());}
	return val;
}

/** Get a single value using SQL passed as parameter. The SQL should
* return a single column which should be an int. Returns the first 
* value if more than one value is returned. */
public static final int getIntFromSql(String sql)
{
	System.out.println(sql);
	int val = -1;
	try{
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next())
			val = rs.getInt(1);
		rs.close();
		stmt.close();
	}
	catch (SQLException sqle){System.out.println("********* ClUtils." +
		"error when getIntFromSql " + sqle.getMessage());}
	return val;
}

/** Get an Arraylist using SQL passed as parameter. The SQL should
* return a single column which should be a string. Uses the shared connection. */
public static final ArrayList getArrayListFromSql(String sql,
int init_size)
{
	return getArrayListFromSql(sql, init_size, null);
}

/** Get an Arraylist using SQL passed as parameter. The SQL should
* return a single column which should be a string. Only values longer than one
* character are kept. Returns null if no value was found. */
public static final ArrayList getArrayListFromSql(String sql,
int init_size, Connection con)
{
	ArrayList al = new ArrayList(init_size);
	Statement st = null;
	ResultSet rs = null;
	try{
		// Use the passed connection if any, otherwise the shared one
		Connection conn = con != null? con : ArrayTrackDesk.getSharedInstance().getConnection();
		st = conn.createStatement();
		rs = st.executeQuery(sql);
		while (rs.next()){
			String s = rs.getString(1);
			if (s != null && s.length() > 1)
				al.add(s);
		}
		rs.close();
		if (st != null) st.close();
	}
	catch (SQLException sqle){
		JOptionPane.showMessageDialog(null, "ClUtils.getArrayListFromSql: " 
		+ sqle.getMessage());
	}
	// Replace empty lists with null
	if (al.size() < 1) return null;
	return al;
}

/** similar to the method above, but use hashmap instead. */
public static final HashMap getHashMapFromSql(String sql,
int init_size, Connection con)
{
	HashMap hm = new HashMap(init_size);
	Statement st = null;
	ResultSet rs = null;
	try{
		// Use the passed connection if any, otherwise the shared one
		Connection conn = con != null? con : ArrayTrackDesk.getSharedInstance().getConnection();
		st = conn.createStatement();
		rs = st.executeQuery(sql);
		while (rs.next()){
			String s = rs.getString(1);
			String s2 = rs.getString(2);
			if (s != null && s.length() > 1 && s2!=null)
				hm.put(s,s2);
		}
		rs.close();
		if (st != null) st.close();
	}
	catch (SQLException sqle){
		JOptionPane.showMessageDialog(null, "Utils.getHashMapFromSql: " 
		+ sqle.getMessage());
	}
	// Replace empty lists with null
	if (hm.size() < 1) return null;
	return hm;
}

/** Get an long array of ids using SQL passed as parameter. The SQL should
* return a single column which should be a string. */
public static final long[] getLongArrayFromSql(String sql)
{
	Set set = getLongSetFromSql(sql, 0);
	if (set == null) return null;
	long[] id = new long[set.size()];
	Iterator it = set.iterator();
	int i = 0;
	while (it.hasNext()){
		id[i++] = ((Long) it.next()).longValue();
	}
	return id;
}

/** 
* Get an set of Long using SQL passed as parameter. The SQL should
* return a single column which should be a string. Similar to 
* the method below, but for a faster routine to load many values into an
* Set. init_size is the initial capacity of the set -- if 0 or negative,
* then default initial size is used.
*/
public static final Set getLongSetFromSql(String sql, int init_size)
{
	Set al = (init_size > 0) ? new HashSet(init_size) : new HashSet();
	Statement st = null;
	ResultSet rs = null;
	try{
		st = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		rs = st.executeQuery(sql);
		while (rs.next()){
			String s = rs.getString(1);
			if (s != null && s.length() > 1)
				al.add(new Long(s));
		}
		rs.close();
		if (st != null) st.close();
	}
	catch (SQLException sqle){
		JOptionPane.showMessageDialog(null, "ClUtils.getLongSetFromSql: " 
		+ sqle.getMessage());
	}
	// Replace empty lists with null
	if (al.size() < 1) return null;
	return al;
}

/** Get an Set using SQL passed as parameter. The SQL should
* return a single column which should be a string. Similar to 
* the method above, but for a faster routine to load many values into an
* Set. */
public static final Set getStringSetFromSql(String sql,
int init_size)
{
	return getStringSetFromSql(sql, init_size, null);
}

public static final Set getStringSetFromSql(String sql,
int init_size, Connection con)
{
	Set al = new HashSet(init_size);
	Statement st = null;
	ResultSet rs = null;
	try{
		// Use the passed connection if any, otherwise the shared one
		Connection conn = con != null? con : ArrayTrackDesk.getSharedInstance().getConnection();
		st = conn.createStatement();
		rs = st.executeQuery(sql);
		while (rs.next()){
			String s = rs.getString(1);
			if (s != null && s.length() > 1)
				al.add(s.trim());
		}
		rs.close();
		if (st != null) st.close();
	}
	catch (SQLException sqle){
		JOptionPane.showMessageDialog(null, "Utils.getStringSetFromSql: " 
		+ sqle.getMessage());
	}
	// Replace empty lists with null
	if (al.size() < 1) return null;
	return al;
}

/** Run JOptionPane.showMessageDialog() with the given message, title,
* and type.  If the running thread is the event dispatching thread, then
* the message dialog is displayed in the current thread.  If, on the other
* hand, the the running thread is *not* the event dispatching thread, then
* SwingUtilities.invokeLater() is used to invoke JOptionPane.showMessageDialog()
* on the event dispatching thread.  In this latter case, this method returns
* immediately, otherwise it waits for the message dialog box to be dismissed
* by the user before returning.
* @param type One of the JOptionPanes type constants, i.e, ERROR_MESSAGE etc.
*/
public static final void postDialog(final Object message, final String title,
final int type)
{
	if (SwingUtilities.isEventDispatchThread())
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), message,
			title, type);
	else
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), message,
					title, type);
			}
		});
}

/** Get the values in the passed column name, "col_name" of the selected 
* rows in the TableEdit "te". All these values should be BigDecimals; a null
* value is returned as -1.
*/
public static final long[] getSelectedNumbersFromColumn(String col_name, TableEdit te)
{
	int norm_id_cix = te.getColumnModel().getColumnIndex(col_name);
	int[] sel_rixs = te.getSelectedRows();
	// First find out how many data rows, i.e. non-joiners are selected,
	int data_row_count = 0;
	for (int ix = 0; ix < sel_rixs.length; ix++)
		if (te.isDataRow(sel_rixs[ix])) data_row_count++;
	// Now fill an array with values of all the selected non-joiners
	long[] nums = new long[data_row_count];
	int tgt_ix = 0;
	for (int ix = 0; ix < sel_rixs.length; ix++){
		if (te.isDataRow(sel_rixs[ix])){
			BigDecimal bd = (BigDecimal) te.getValueAt(sel_rixs[ix], norm_id_cix);
			if (bd != null)
				nums[tgt_ix++] = bd.longValue();
			else
				nums[tgt_ix++] = -1L;
		}
	}
	return nums;
}

/**
* Get the values in the passed column name, "col_name" of the selected rows in 
* the TableEdit "te".
* All these values should be Strings; null values are kept as null.
*/
public static final String[] getSelectedStringsFromColumn(
String col_name, TableEdit te)
{
	int cix = te.getColumnModel().getColumnIndex(col_name);
	int[] sel_rixs = te.getSelectedRows();
	// First find out how many data rows, i.e. non-joiners are selected,
	int data_row_count = 0;
	for (int ix = 0; ix < sel_rixs.length; ix++)
		if (te.isDataRow(sel_rixs[ix])) data_row_count++;
	// Now fill an array with values of all the selected non-joiners
	String[] vals = new String[data_row_count];
	int tgt_ix = 0;
	for (int ix = 0; ix < sel_rixs.length; ix++){
		if (te.isDataRow(sel_rixs[ix])){
			String s = (String) te.getValueAt(sel_rixs[ix], cix);
			
			if (s != null)
				vals[tgt_ix++] = s;
			else
				vals[tgt_ix++] = null;
		}
	}
	return vals;
}

/**
* Get the values in the passed column name of the all rows in the TableEdit "te".
* Values containing ';' are split into their trimmed parts.
*/
protected static final Set getAllSetFromTableByCol(String colname,
TableEdit te)
{
	Set all_set = null;
	int cix = te.getColumnModel().getColumnIndex(colname);
	if (cix != -1){
		// Get values from the GUI table, using the view column index
		int row_count = te.getRowCount();
		all_set = new HashSet(row_count);  // initial capacity is row_count
		for (int i = 0; i < row_count; i++){
			String s=null;
			Object o = te.getValueAt(i, cix);
			if (o != null){
				s = o.toString();
			}
			if (s!=null&&s.length()>0){
				if (s.indexOf(";")!=-1){
					StringTokenizer tkr = new StringTokenizer(s, ";");
					while (tkr.hasMoreTokens()){
						String d = tkr.nextToken();
						all_set.add(d.trim());
					}
				}
				else
					all_set.add(s);
			}
		}
	}
	else
		System.out.println("not contains "+colname);
	return all_set;
}

/**
* Get the values in the passed column name of the selected rows in the TableEdit "te".
* Values containing ';' are split into their trimmed parts.
*/
public static final Set getSelectedSetFromTableByCol(String colname,
TableEdit te)
{
	Set set = null;
	DatabaseTableModel db_model = te.getModel();
	int cix = db_model.findColumn(colname);
	if (cix != -1){
		int[] sel_rows_ix = te.getSelectedRows();
		boolean datarow=false;
		for (int ix = 0; ix < sel_rows_ix.length; ix++){
			if (te.isDataRow(sel_rows_ix[ix])) {
				datarow=true;
				break;
			}
		}
		if (!datarow) sel_rows_ix = null;
		if (sel_rows_ix == null || sel_rows_ix.length <= 0){		
			int answer = JOptionPane.showConfirmDialog(te.getParent(), "No records are selected, Do you want to view Library for All records on this table?", "View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer == JOptionPane.YES_OPTION){
				int f_ix = te.getFirstDataRowIndex();
			        int l_ix = te.getLastDataRowIndex();
				int num = l_ix-f_ix+1;
				set = new HashSet(num);
				for (int i = l_ix; i >= f_ix; i--){
					String s=null;
					Object o = te.getModel().getValueAt(i, cix);
					if (o != null){
						s = o.toString();
					}
					if (s!=null&&s.length()>0){
						if (s.indexOf(";")!=-1){
							StringTokenizer tkr = new StringTokenizer(s, ";");
							while (tkr.hasMoreTokens()){
								String d = tkr.nextToken();
								set.add(d.trim());
							}
						}
						else
							set.add(s);
					}
				}
			}
			return set;
		}
		set = new HashSet(sel_rows_ix.length);  // initial capacity is row_count
		for (int i = sel_rows_ix.length - 1; i >= 0; i--){
			String s=null;
			Object o = db_model.getValueAt(sel_rows_ix[i], cix);
			if (o != null){
				s = o.toString();
			}
			if (s!=null&&s.length()>0){
				if (s.indexOf(";")!=-1){
					StringTokenizer tkr = new StringTokenizer(s, ";");
					while (tkr.hasMoreTokens()){
						String d = tkr.nextToken();
						set.add(d.trim());
					}
				}
				else
					set.add(s);
			}
		}
	}
	else
		System.out.println("not contains "+colname);
	return set;
}

/**
* Get pairs of the values in the two passed column names of the selected rows in the
* TableEdit "te". Rows where either value is null are skipped. Returns null if a
* column is not found.
*/
protected static final List<Pair<String,String>> getSelectedListFromTableByCol(String colname1,
String colname2,TableEdit te)
{
	List list_pair = new ArrayList();
	DatabaseTableModel db_model = te.getModel();
	int cix1 = db_model.findColumn(colname1);
	int cix2 = db_model.findColumn(colname2);
	if (cix1 != -1 && cix2 != -1){
		int[] sel_rows_ix = te.getSelectedRows();
		boolean datarow=false;
		for (int ix = 0; ix < sel_rows_ix.length; ix++){
			if (te.isDataRow(sel_rows_ix[ix])) {
				datarow=true;
				break;
			}
		}
		if (!datarow) sel_rows_ix = null;
		if (sel_rows_ix == null || sel_rows_ix.length <= 0){		
			int answer = JOptionPane.showConfirmDialog(te.getParent(), "No records are selected, Do you want to view Library for All records on this table?", "View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer == JOptionPane.YES_OPTION){
				int f_ix = te.getFirstDataRowIndex();
			        int l_ix = te.getLastDataRowIndex();
				int num = l_ix-f_ix+1;
				for (int i = l_ix; i >= f_ix; i--){
					Object o1 = te.getModel().getValueAt(i, cix1);
					Object o2 = te.getModel().getValueAt(i, cix2);
					if (o1 != null && o2 != null){
						Pair<String,String> pair = Pair.make(o1.toString(),o2.toString());
						list_pair.add(pair);
					}
				}
			}
			return list_pair;
		}
		for (int i = sel_rows_ix.length - 1; i >= 0; i--){
			Object o1 = db_model.getValueAt(sel_rows_ix[i], cix1);
			Object o2 = db_model.getValueAt(sel_rows_ix[i], cix2);
			if (o1 != null && o2 != null){
				Pair<String,String> pair = Pair.make(o1.toString(),o2.toString());
				list_pair.add(pair);
			}
		}
	}
	else {
		JOptionPane.showMessageDialog(te, "No column for " + colname1 + " or " + colname2 +
			" on the table");
		return null;
	}
	return list_pair;	
}

/**
* Get the values in the passed column names of the selected rows in the TableEdit "te",
* one String[] per column. Rows where the first column's value is null are skipped.
* 
* If option is true, will ask user whether or not FOLD column conversion is required.
*   
* If calculating Hypothesis test, must eliminate non numeric rows in selected ones,
*                                         option=true, log2 = false
* If calculating SAM: for consistency with the other methods, option=true, log2 = false.
*                                         must eliminate non numeric.  
* If plotting histogram, default is log2.option=true, log2=true                    
*/
public static final ArrayList<String[]> getSelectedListFromTableByCol(String[] colnames,
HashMap col_map, TableEdit te, boolean option, boolean log2)
{
	boolean blog = false;
	if (option){ // ask user to convert fold to log2(fold) and -1/fold
		JPanel opt_panel = new JPanel();
		opt_panel.setLayout(new BoxLayout(opt_panel, BoxLayout.Y_AXIS));
		JRadioButton log = new JRadioButton("log2(FOLD)");
		JRadioButton fd = new JRadioButton("-1/FOLD (when FOLD < 1)");
		ButtonGroup bg = new ButtonGroup();
		bg.add(log); bg.add(fd);
		opt_panel.add(log);
		opt_panel.add(fd);
		if (log2) log.setSelected(true); else fd.setSelected(true);
		int ans = JOptionPane.showConfirmDialog(te.getParent(), opt_panel,
			"Fold converting option", JOptionPane.OK_CANCEL_OPTION);
		if (ans != JOptionPane.OK_OPTION) return null;
		if (log.isSelected()) blog = true;
	}
	if (blog) System.out.println("log");
	ArrayList list = new ArrayList();
	int[] col_ix = new int[colnames.length];
	DatabaseTableModel db_model = te.getModel();
	for (int i = 0; i < colnames.length; i ++){
		col_ix[i] = ((TableColumn)col_map.get(colnames[i])).getModelIndex();
		if (col_ix[i] == -1){
			JOptionPane.showMessageDialog(te, "No column for " + col_ix[i] +
			" on the table");
			return null;
		}
		ArrayList al = new ArrayList();
		list.add(al);
	}
	int[] sel_rows_ix = te.getSelectedRows();
	boolean datarow=false;
	for (int ix = 0; ix < sel_rows_ix.length; ix++){
		if (te.isDataRow(sel_rows_ix[ix])) {
			datarow=true;
			break;
		}
	}
	if (!datarow) sel_rows_ix = null;
	if (sel_rows_ix == null || sel_rows_ix.length <= 0){		
		int answer = JOptionPane.showConfirmDialog(te.getParent(), "No records are selected, Do you want to select All records on this table??", "View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION){
			te.selectAll();
			int f_ix = te.getFirstDataRowIndex();
		        int l_ix = te.getLastDataRowIndex();
			int num = l_ix-f_ix+1;
			for (int i = f_ix; i <= l_ix; i++){
				Object o = db_model.getValueAt(i, col_ix[0]);
				if (o != null){
					for (int j = 0; j < col_ix.length; j++){
						o = db_model.getValueAt(i, col_ix[j]);
						if (o != null){
							String ss = o.toString();
							if (colnames[j].equals("FOLD")){
								double dd = new Double(ss);
								if (option){
									if (blog)
										ss = ((Math.log(dd)/Math.log(2.0))) + "";
									else if (dd<1.0&&dd!=0) 
										ss=(-1.0/dd)+"";
								}else
									ss = dd+"";
								int dix = ss.indexOf('.');
								if (dix != -1 && ss.length() > dix + 5)
									ss = ss.substring(0, dix+5);
							}
							((ArrayList)list.get(j)).add(ss);
						}
						else ((ArrayList)list.get(j)).add("null");
					}
				}
			}
		}else
			return null;
	}else{	
		for (int i = 0; i < sel_rows_ix.length; i ++){
			Object o = db_model.getValueAt(sel_rows_ix[i], col_ix[0]);
			if (o != null){
				for (int j = 0; j < col_ix.length; j++){
					o = db_model.getValueAt(sel_rows_ix[i], col_ix[j]);
					if (o != null){
						String ss = o.toString();
						if (colnames[j].equals("FOLD")){
							double dd = new Double(ss);
							if (option){
								if (blog)
									ss = ((Math.log(dd)/Math.log(2.0))) + "";
								else if (dd<1.0 && dd!=0) ss=(-1.0/dd)+"";
							}else
								ss = dd+"";
							int dix = ss.indexOf('.');
							if (dix != -1 && ss.length() > dix + 5)
								ss = ss.substring(0, dix+5);
						}
						((ArrayList)list.get(j)).add(ss);
					}
					else ((ArrayList)list.get(j)).add("null");
				}
			}
		}
	}
	ArrayList list_stringarray = new ArrayList();
	for (int g = 0; g < list.size(); g++){
		ArrayList al = (ArrayList) list.get(g);
		String[] sa = new String[al.size()];
		for (int m = 0; m < al.size(); m ++){
			sa[m] = al.get(m).toString();
		}
		list_stringarray.add(sa);
	}
	return list_stringarray;	
}

/**
* Get the values in the passed column name of the all rows in the TableEdit "te".
* Values containing ';' are split into their trimmed parts.
*/
public static final Set getAllSetFromTableByCol(String colname, HashMap all_map,
TableEdit te)
{
	Set all_set =null;
	if (all_map.containsKey(colname)){
		int row_count = te.getRowCount();
		all_set = new HashSet(row_count);  // initial capacity is row_count
		TableColumn tc = (TableColumn)all_map.get(colname);
		if (tc != null){
			int ix = tc.getModelIndex();
			if (ix != -1){
				for (int i = 0; i < row_count; i++){
					String s = null;
					Object o = te.getModel().getValueAt(i, ix);
					if (o != null){
						s = o.toString();
					}
					if (s!=null&&s.length()>0){
						if (s.indexOf(";")!=-1){
							StringTokenizer tkr = new StringTokenizer(s, ";");
							while (tkr.hasMoreTokens()){
								String d = tkr.nextToken();
								all_set.add(d.trim());
							}
						}
						else
							all_set.add(s);
					}
				}
			}
		}
	}
	else
		System.out.println("map not contains "+colname);
	return all_set;
}

protected static final Set getAllSetFromTableByColIx(int ix, TableEdit te)
{
	int row_count = te.getRowCount();
	Set all_set = new HashSet(row_count);  // initial capacity is row_count
	if (ix != -1){
		for (int i = 0; i < row_count; i++){
			String s = null;
			Object o = te.getModel().getValueAt(i, ix);
			if (o != null){
				s = o.toString();
			}
			if (s!=null&&s.length()>0){
				if (s.indexOf(";")!=-1){
					StringTokenizer tkr = new StringTokenizer(s, ";");
					while (tkr.hasMoreTokens()){
						String d = tkr.nextToken();
						all_set.add(d.trim());
					}
				}
				else
					all_set.add(s);
			}
		}
	}
	return all_set;
}

public static ArrayList getListFromTableByCol(String colname, Map<String, TableColumn> all_map,
TableEdit te) {
	return getListFromTableByCol(colname, all_map, te, true);
}

/**
* Get the values in the passed column name of the selected rows in the TableEdit "te".
* Values containing ';' are split into their trimmed parts. Returns null if no
* value was found.
*/
protected static ArrayList getListFromTableByCol(String colname, Map<String, TableColumn> all_map,
TableEdit te, boolean promptSel) {
	ArrayList al =null;
	if(te.getRowCount()<1) {
		JOptionPane.showMessageDialog(te.getParent(), "No records in the spreadsheet");
		return null;
	}
	if (all_map.containsKey(colname)){
		TableColumn tc = all_map.get(colname);
		if (tc != null){
			int gen_ix = tc.getModelIndex();
			if (gen_ix != -1){
				int ix=0;
				int[] sel_rows_ix = te.getSelectedRows();
				boolean datarow=false;
				for (ix = 0; ix < sel_rows_ix.length; ix++){
					if (te.isDataRow(sel_rows_ix[ix])) {
						datarow=true;
						break;
					}
				}
				if (!datarow) sel_rows_ix = null;
				ix = 0;
				if (sel_rows_ix == null || sel_rows_ix.length <= 0){				
					int answer = (!promptSel ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(te.getParent(), "No records are selected, Do you want to view Library for All records on this table??","View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE));
					if (answer == JOptionPane.YES_OPTION){
						int f_ix = te.getFirstDataRowIndex();
		                                int l_ix = te.getLastDataRowIndex();
				                int num = l_ix-f_ix+1;
				                al = new ArrayList(num); 
						for (int i = l_ix; i >= f_ix; i--){
							String s=null;
							Object o = te.getModel().getValueAt(i, gen_ix);
							if (o != null){
								s = o.toString();
							}
							if (s!=null&&s.length()>0){
								if (s.indexOf(";")!=-1){
									StringTokenizer tkr = new StringTokenizer(s, ";");
									while (tkr.hasMoreTokens()){
										String d = tkr.nextToken();
										al.add(d.trim());	
									}
								}
								else
									al.add(s);
							}
						}	
					}
					if (al == null || al.size() < 1) return null;
					return al;
				}
				al = new ArrayList(sel_rows_ix.length);
				for (int i = sel_rows_ix.length -1; i >= 0; i--){
					String s=null;
					Object o = te.getModel().getValueAt(sel_rows_ix[i], gen_ix);
					if (o != null){
						s = o.toString();
					}
					if (s!=null&&s.length()>0){
						if (s.indexOf(";")!=-1){
							StringTokenizer tkr = new StringTokenizer(s, ";");
							while (tkr.hasMoreTokens()){
								String d = tkr.nextToken();
								al.add(d.trim());	
							}
						}
						else
							al.add(s);
					}
				}
			}
		}
	}
	if (al == null || al.size() < 1) return null;
	return al;
}

/**
* Get the values of all rows in the TableEdit "te" for every column whose header
* contains "colname". Values containing ';' are split into their trimmed parts.
* Returns null if no value was found.
*/
protected static final Set getAllSetFromTableByContainsCol(String colname, HashMap 
all_map, TableEdit te)
{
	int row_count = te.getRowCount();
	Set all_set = new HashSet(3*row_count);
	Iterator it = all_map.keySet().iterator();
	while (it.hasNext()){
		String key = it.next().toString();
		if (key.indexOf(colname)!= -1){
			TableColumn tc = (TableColumn)all_map.get(key);
			if (tc != null){
				int ix = tc.getModelIndex();
				if (ix != -1){
					for (int i = 0; i < row_count; i++){
						String s=null;
						Object o = te.getModel().getValueAt(i, ix);
						if (o != null){
							s = o.toString();
						}
						if (s != null && s.length() > 0){
							if (s.indexOf(";")!=-1){
								StringTokenizer tkr = new StringTokenizer(s, ";");
								while (tkr.hasMoreTokens()){
									String d = tkr.nextToken();
									all_set.add(d.trim());
								}
							}
							else
								all_set.add(s);
						}
					}
				}
			}
		}
	}
	if (all_set.size() < 1) return null;
	return all_set;
}

/**
* Get the values in the passed column name of the selected rows in the TableEdit "te".
* Values containing ';' are split into their trimmed parts. Returns null if no
* value was found.
*/
public static final Set getSelectedSetFromTableByCol(String colname, HashMap all_map,
TableEdit te)
{
	Set set = null;
	if(te.getRowCount()<1) {
		JOptionPane.showMessageDialog(te.getParent(), "No records in the spreadsheet");
		return null;
	}
	if (all_map.containsKey(colname)){
		TableColumn tc = (TableColumn)all_map.get(colname);
		if (tc != null){
			int gen_ix = tc.getModelIndex();
			if (gen_ix != -1){
				int ix=0;
				int[] sel_rows_ix = te.getSelectedRows();
				boolean datarow=false;
				for (ix = 0; ix < sel_rows_ix.length; ix++){
					if (te.isDataRow(sel_rows_ix[ix])) {
						datarow=true;
						break;
					}
				}
				if (!datarow) sel_rows_ix = null;
				ix = 0;
				if (sel_rows_ix == null || sel_rows_ix.length <= 0){				
					int answer = JOptionPane.showConfirmDialog(te.getParent(), "No records are selected, Do you want to select All records on this table?","View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if (answer == JOptionPane.YES_OPTION){
						int f_ix = te.getFirstDataRowIndex();
		                                int l_ix = te.getLastDataRowIndex();
				                int num = l_ix-f_ix+1;
				                set = new HashSet(num); 
						for (int i = l_ix; i >= f_ix; i--){
							String s = null;
							Object o = te.getModel().getValueAt(i, gen_ix);
							if (o != null){
								s = o.toString();
							}
							if (s!=null&&s.length()>0){
								if (s.indexOf(";")!=-1){
									StringTokenizer tkr = new StringTokenizer(s, ";");
									while (tkr.hasMoreTokens()){
										String d = tkr.nextToken();
										set.add(d.trim());	
									}
								}
								else
									set.add(s);
							}
						}	
					}
					if (set == null || set.size() < 1) return null;
					return set;
				}
				set = new HashSet(sel_rows_ix.length);
				for (int i = sel_rows_ix.length -1; i >= 0; i--){
					String s=null;
					Object o = te.getModel().getValueAt(sel_rows_ix[i], gen_ix);
					if (o != null){
						s = o.toString();
					}
					if (s!=null&&s.length()>0){
						if (s.indexOf(";")!=-1){
							StringTokenizer tkr = new StringTokenizer(s, ";");
							while (tkr.hasMoreTokens()){
								String d = tkr.nextToken();
								set.add(d.trim());	
							}
						}
						else
							set.add(s);
					}
				}
			}
		}
	}
	if (set == null || set.size() < 1) return null;
	return set;
}

/**
* Get the Upper case of the values in the passed column name of the 
* selected rows in the TableEdit "te".
* If no rows are selected, will ask whether or not user wants to select
* All records on the table.
* Values containing ';' are split into their trimmed parts.
*/
public static final Set getSelectedUpperSetFromTableByCol(String colname, HashMap all_map,
TableEdit te)
{
	Set set = null;
	if(te.getRowCount()<1) {
		JOptionPane.showMessageDialog(te.getParent(), "No records in the spreadsheet");
		return null;
	}
	int gen_ix = -1;
	if (all_map == null)
		gen_ix = te.getColumnModel().getColumnIndex(colname);
	else if (all_map.containsKey(colname)){
		TableColumn tc = (TableColumn)all_map.get(colname);
		if (tc != null){
			gen_ix = tc.getModelIndex();
		}
	}
	if (gen_ix != -1){
		int ix=0;
		int[] sel_rows_ix = te.getSelectedRows();
		boolean datarow=false;
		for (ix = 0; ix < sel_rows_ix.length; ix++){
			if (te.isDataRow(sel_rows_ix[ix])) {
				datarow=true;
				break;
			}
		}
		if (!datarow) sel_rows_ix = null;
		ix = 0;
		if (sel_rows_ix == null || sel_rows_ix.length <= 0){				
			int answer = JOptionPane.showConfirmDialog(te.getParent(), "No records are selected, Do you want to select All records on this table?","View All", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer == JOptionPane.YES_OPTION){
				int f_ix = te.getFirstDataRowIndex();
		                int l_ix = te.getLastDataRowIndex();
				int num = l_ix-f_ix+1;
				set = new HashSet(num); 
				for (int i = l_ix; i >= f_ix; i--){
					String s = null;
					Object o = te.getModel().getValueAt(i, gen_ix);
					if (o != null){
						s = o.toString().toUpperCase();
					}
					if (s!=null&&s.length()>0){
						if (s.indexOf(";")!=-1){
							StringTokenizer tkr = new StringTokenizer(s, ";");
							while (tkr.hasMoreTokens()){
								String d = tkr.nextToken();
								set.add(d.trim());	
							}
						}
						else
							set.add(s);
					}
				}	
			}
		}else{
			set = new HashSet(sel_rows_ix.length);
			for (int i = sel_rows_ix.length -1; i >= 0; i--){
				String s=null;
				Object o = te.getModel().getValueAt(sel_rows_ix[i], gen_ix);
				if (o != null){
					s = o.toString().toUpperCase();
				}
				if (s!=null&&s.length()>0){
					if (s.indexOf(";")!=-1){
						StringTokenizer tkr = new StringTokenizer(s, ";");
						while (tkr.hasMoreTokens()){
							String d = tkr.nextToken();
							set.add(d.trim());	
						}
					}
					else
						set.add(s);
				}
			}
		}
		if (set == null || set.size() < 1) return null;
		return set;
	}
	JOptionPane.showMessageDialog(te, "No column for " + colname +
		" on the table");
	return null;
}

/**
* Get a HashMap of TableColumn objects keyed by column headers from the TableEdit "te".
*/
public static final HashMap getAllHeaderColMap(TableEdit te)
{
	HashMap map = new HashMap(20);
	TableColumnModel col_model = te.getColumnModel();
	for (int cix = col_model.getColumnCount() - 1; cix >= 0; cix--){
		TableColumn tab_col = col_model.getColumn(cix);
		String col_header = col_model.getColumn(cix).getHeaderValue().toString();
		map.put(col_header, tab_col);
	}
	return map;
}

/**
* Get a Object[][] from ArrayList
*/
public static final Object[][] getObjectMatrix(ArrayList<ArrayList> all)
{
	if (all == null || all.size() < 1) return null;
	int row_num = all.size();
	int col_num = all.get(0).size();
	Object[][] rows_array = new Object[row_num][col_num];
	for (int r = 0; r < row_num; r++){
		Object[] row = new Object[col_num];
		rows_array[r] = row;
		ArrayList al = (ArrayList) all.get(r);
		for (int c = 0; c < col_num; c++)
			row[c] = al.get(c);
	}
	return rows_array;
}

/** Calls showModelessMessageWindow(parent, msg, true). */
public static final Window showModelessMessageWindow(Component parent, String msg)
{
	return showModelessMessageWindow(parent, msg, true);
}

/** Displays a message window using a modeless JWindow with yellow
* background with text on the window in blue. It's the callers
* responsibility to close the window. The message "msg" is
* centered on the component "parent". The modeless window runs in the same thread as the caller. 
* If parent is null, ArrayTrackDesk will be the parent.
*/
public static final Window showModelessMessageWindow(Component parent,
	String msg, boolean always_on_top)
{
	Window parent_win = (parent == null) ? 
		ArrayTrackDesk.getSharedInstance() : SwingUtilities.windowForComponent(parent);
	Window msg_window = new JWindow(parent_win);
	msg_window.setAlwaysOnTop(always_on_top);
	msg_window.setBackground(Color.yellow);
	JLabel label = new JLabel(msg, SwingConstants.CENTER);
	label.setBackground(Color.yellow);
	label.setForeground(Color.blue);
	msg_window.add(label);
	label.setBorder(new EtchedBorder(12));
	Dimension dim = label.getPreferredSize();
	if (parent != null){
		Rectangle parent_bounds = parent.getBounds();
		msg_window.setBounds(parent_bounds.x + 
			parent_bounds.width / 2 - dim.width / 2,
			parent_bounds.y +
			parent_bounds.height / 2 - dim.height / 2,
			dim.width + 30, dim.height + 30);
	}
	else if (ArrayTrackDesk.getSharedInstance() != null){
		Rectangle parent_bounds = ArrayTrackDesk.getSharedInstance().getBounds();
		msg_window.setBounds(parent_bounds.x + 
			parent_bounds.width / 2 - dim.width / 2,
			parent_bounds.y +
			parent_bounds.height / 2 - dim.height / 2,
			dim.width + 30, dim.height + 30);
	}
	else
		msg_window.setBounds(new Rectangle(300, 300, dim.width + 30, dim.height + 30));
	msg_window.setVisible(true);
	msg_window.repaint(0L);
	label.paintImmediately(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	return msg_window;
}

/** Run a dialog so that the user can select one or more of a list of possible
* flags to filter out.  "cur_flages_to_filter" is an optional parameter -- if
* not null or of zero length, this value is used to initialize the GUI list,
* i.e. it is initially displayed on the screen as initially selected.  The 
* other, not-selected entries in "available_flags" are still displayed in the
* returned GUI list as well.  Returns the list of selected flags if the user
* selections were made and they pressed Ok -- otherwise returns null in which
* case no change is made.  Note that the returned array is not sorted! */
public static final IntVector getFlagsToFilterFromUser(IntVector cur_flags_to_filter, 
final IntVector available_flags)
{
	if (available_flags == null)
		throw new IllegalArgumentException("Available flags must be passed to " +
			"ClUtils.getFlagsToFilterFromUser()");
	String cur_vals_str = null;
	JList available_flags_list = new JList(new ListModel(){
		public int getSize(){
			return available_flags.size();
		}
		public Object getElementAt(int ix){
			return new Integer(available_flags.get(ix));
		}
		public void addListDataListener(ListDataListener ldl)
		{
			// The list contents never change, so listeners are not kept.
		}
		public void removeListDataListener(ListDataListener ldl)
		{
			// The list contents never change, so listeners are not kept.
		}
	});
	JScrollPane scroller = new JScrollPane(available_flags_list);
	scroller.setPreferredSize(new Dimension(250, 300));
	if (cur_flags_to_filter != null){
		for (int ix = 0 ; ix < cur_flags_to_filter.size(); ix++){
			int item_ix = available_flags.indexOf(cur_flags_to_filter.get(ix));
			if (item_ix != -1)
				available_flags_list.addSelectionInterval(item_ix, item_ix);
		}
	}
	// Run the GUI component in a modal dialog box!
	int choice = JOptionPane.showOptionDialog(
		ArrayTrackDesk.getSharedInstance(), available_flags_list,
		"Select One or More Flags to Filter Out", 
		JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
	if (choice == JOptionPane.OK_OPTION){
		Object[] sel_vals = available_flags_list.getSelectedValues();
		if (sel_vals == null || sel_vals.length == 0)
			return new IntVector();
		IntVector new_flags = new IntVector(sel_vals.length);
		for (int i = 0; i < sel_vals.length; i++)
			new_flags.add(((Integer) sel_vals[i]).intValue());
		return new_flags;
	}
	else
		return null;
}

/** Get a list of all the flags in the array data "a_data". Can take a while to run
* since the data must be sifted through. The returned IntVector contains each
* flag value once, in no particular order. An example would be if there were
* three flags, 7, 7 and 9, then the returned IntVector would contain two elements,
* 7 and 9.  -1 is counted as a valid flag. null is returned if the data 
* has no flags.
*/
public static IntVector getAllFlagsFromData(ArrayData a_data)
{
	if (!a_data.hasFlags()) return null;
	Set flags = new HashSet();  // HashSet() guarantees no duplication of flags
	for (int ix = a_data.numSpots() - 1; ix >= 0; ix--){
		Integer flag_val = new Integer(a_data.flags(ix));
		if (!flags.contains(flag_val)){
			flags.add(flag_val);
		}
	}
	IntVector flags_vec = new IntVector(flags.size());  // allocate vector large enough to hold all flags
	Iterator flags_it = flags.iterator();
	while (flags_it.hasNext()) flags_vec.add(((Integer) flags_it.next()).intValue());
	return flags_vec;
}

/**
* Retrieve experiment name which a given DbDataSetId instance belongs to
* @param db_dset_id An instance of DbDataSetId. 
* @return Experiment name
*/
public static final String getExpName(DbDataSetId db_dset_id)
{
	String exp_name = null;
	String sql = (db_dset_id.dataSetType() == 0) ?
	// Experiment name of a raw data set
	" SELECT e.exptitle From exp e, hybridization h, image i, arrayrawdata a " +
	" WHERE  a.arrayrawdataid=" + db_dset_id.dataId() +
	" AND    a.imageid = i.imageid " +
	" AND    i.hybid   = h.hybid " +
	" AND    h.expid   = e.expid " :
	// Experiment name of a normalized data set
	" SELECT e.exptitle From exp e, hybridization h, image i, arrayrawdata a, normalization n " +
	" WHERE  n.normid  = " + db_dset_id.dataId() +
	" AND    n.arrayrawdataid = a.arrayrawdataid " +
	" AND    a.imageid = i.imageid " + 
	" AND    i.hybid   = h.hybid " +
	" AND    h.expid   = e.expid ";
	exp_name = getStringFromSql(sql);
	return exp_name;
}

/**
* Get normal SQL Date string for Oracle database. Usually, java.sql.Date cannot be used as PreaparedStatement setDate()
* parameter, as it behaves differently from raw SQL and is inserted into DB differently, so an SQL string needs to be 
* generated for insert.
* @param date_obj - java.util.Date object.
* @return Oracle TO_DATE expression for the date.
*/
public static final String sqlDateFromDateObject(Date date_obj)
{
	Calendar cal = Calendar.getInstance();
        cal.setTime(date_obj);
	int mo = cal.get(Calendar.MONTH) + 1;
	String mo_str = (mo < 10) ? "0" + mo : String.valueOf(mo);
        int day = cal.get(Calendar.DATE);
	String day_str = (day < 10) ? "0" + day : String.valueOf(day);
	int hr = cal.get(Calendar.HOUR_OF_DAY);
	String hr_str = (hr < 10) ? "0" + hr : String.valueOf(hr);
	int min = cal.get(Calendar.MINUTE);
	String min_str = (min < 10) ? "0" + min : String.valueOf(min);
	int sec = cal.get(Calendar.SECOND);
	String sec_str = (sec < 10) ? "0" + sec : String.valueOf(sec);
	return "TO_DATE('"
	+ cal.get(Calendar.YEAR)
	+ "-"
	+ mo_str
	+ "-"
	+ day_str
	+ " "
	+ hr_str
	+ ":"
	+ min_str
	+ ":"
	+ sec_str
	+ "', 'YYYY-MM-DD HH24:MI:SS')";
}

/**
* <p>Get the FileColumnSelections instance (if any) stored for the "user". 
* The choice of column selections
* is stored per column headers line and user in the DB table "User_column_choices".
*
* @param col_hdrs_line -- the line in the GPR file specifying the column
*                         names.
* @param curr_labels -- the current channel labels from the descriptor in the gpr file
* @param match_channels_by_labels -- if true, then will try to match past choices with current labels (and channels will be
*                                   reversed if labels are swapped)
* @param user -- the user name in the database queries -- the latest choice stored
*                by this user is preferred.
* @param user_specific_search_only -- only search for the user specific FileColumnSelections; otherwise,
*                                     the latest choice by any user is used if the user has none.
* @param conn -- Database connection to be used.
* @return The latest matching FileColumnSelections or null if none was found or on an SQL error.
*/
public static final FileColumnSelections getPreviousColumnChoices(String col_hdrs_line, 
String[] curr_labels, boolean match_channels_by_labels, 
String user, boolean user_specific_search_only, Connection conn) 
{
	Statement stmt = null;
	try {
		stmt = conn.createStatement();
		ResultSet rs;
		boolean found_a_rcd = false; // Have found a record which was saved by the user before for the given col names/format
		String main_part_of_qry = 
			"SELECT insertion_date, " +
			"coords1_cix, coords2_cix, coords3_cix, coords4_cix, coords5_cix, coords6_cix, " +
			"gene_id_cix, channel1_cix, channel1_bg_cix, channel2_cix, channel2_bg_cix, " +
			"notes_cix, flags_cix, pvalue_cix, channel1_label, channel2_label," +
			"channel1_sd_cix, channel2_sd_cix, background1_sd_cix, background2_sd_cix," +
			"pct1_bg_plus_sd_cix, pct2_bg_plus_sd_cix, sat_ch1_cix, sat_ch2_cix," +
			"channel1_mean_cix, channel2_mean_cix, background1_mean_cix, background2_mean_cix," +
			"userid, insertion_date\n" + 			
			"FROM user_column_choices\n" +
			"WHERE col_hdrs_line = '" + escapeQuotes(col_hdrs_line).trim() + "'\n";
		rs = stmt.executeQuery(main_part_of_qry +
				       "AND userid = '" + escapeQuotes(user) + "'\n" +
				       "ORDER BY 1 DESC");  // order by insertion date so we will get latest column choices
		if (rs.next()){  // take first, i.e. latest choice in case more than one is found
			found_a_rcd = true;
		}
		else if (!user_specific_search_only) {
			rs = stmt.executeQuery(main_part_of_qry +
					       "ORDER BY 1 DESC");
			if (rs.next())
				found_a_rcd = true;
		}
		if (found_a_rcd) {
			FileColumnSelections col_sels = new FileColumnSelections();
			int col_num = 2;
			col_sels.coords1Cix = rs.getInt(col_num++);
			col_sels.coords2Cix = rs.getInt(col_num++);
			col_sels.coords3Cix = rs.getInt(col_num++);
			col_sels.coords4Cix = rs.getInt(col_num++);
			col_sels.coords5Cix = rs.getInt(col_num++);
			col_sels.coords6Cix = rs.getInt(col_num++);
			col_sels.geneIdCix = rs.getInt(col_num++);
			col_sels.channel1Cix = rs.getInt(col_num++);
			col_sels.background1Cix = rs.getInt(col_num++);
			col_sels.channel2Cix = rs.getInt(col_num++);
			col_sels.background2Cix = rs.getInt(col_num++);
			col_sels.notesCix = rs.getInt(col_num++);
			col_sels.flagCix = rs.getInt(col_num++);
			col_sels.pvalueCix = rs.getInt(col_num++);
			String prev_label1 = rs.getString(col_num++);
			String prev_label2 = rs.getString(col_num++);
			col_sels.channel1PixelSDCix = rs.getInt(col_num++);
			col_sels.channel2PixelSDCix = rs.getInt(col_num++); 				
			col_sels.background1PixelSDCix = rs.getInt(col_num++);
			col_sels.background2PixelSDCix = rs.getInt(col_num++);
			col_sels.percentChannel1PixelsOverBackgroundPlusBSDCix = rs.getInt(col_num++);	
			col_sels.percentChannel2PixelsOverBackgroundPlusBSDCix = rs.getInt(col_num++);
			col_sels.saturatedChannel1PixelsCix = rs.getInt(col_num++);
			col_sels.saturatedChannel2PixelsCix = rs.getInt(col_num++);
			col_sels.channel1PixelMeanCix = rs.getInt(col_num++);
			col_sels.channel2PixelMeanCix = rs.getInt(col_num++);
		
			col_sels.background1PixelMeanCix = rs.getInt(col_num++);
			col_sels.background2PixelMeanCix = rs.getInt(col_num++);	
				
			col_sels.columnHeadersLine = col_hdrs_line;
			if (match_channels_by_labels) {
				boolean labels_match = curr_labels != null && 
						       (curr_labels[0] != null || curr_labels[1] != null) &&
						       StringUtilities.stringsEqualOrBothNull(curr_labels[0], prev_label1) 
						       &&
						       StringUtilities.stringsEqualOrBothNull(curr_labels[1], prev_label2);
		
				boolean labels_reversed = curr_labels != null && 
							  (curr_labels[0] != null || curr_labels[1] != null) && 
							  StringUtilities.stringsEqualOrBothNull(curr_labels[1], prev_label1) &&
							  StringUtilities.stringsEqualOrBothNull(curr_labels[0], prev_label2);
		
				if (!labels_match)  {
					if (labels_reversed)
						// Labels on file in DB won't match those read in now in GPR file
						// as labels are swapped. Column assignments will still be correct,
						// but assignments need to be reversed. 
						col_sels.switchChannels(false);
					else col_sels.clearChannelColumnIndexes();  // Labels match neither
				}
			}
			col_sels.channel1Label = curr_labels != null ? curr_labels[0] : null;
			col_sels.channel2Label = curr_labels != null ? curr_labels[1] : null;
			return col_sels;		
		}
		return null;
	}
	catch (SQLException se) {
		System.err.println("SQLException while trying to get previous column choices: " + se.getMessage());
		return null;
	}
	finally {
		try {
			if (stmt != null) stmt.close();	// ResultSet is closed automatically	
		}
		catch (SQLException se) {
			System.err.println("Trying to cleanup statements: " + se);
			se.printStackTrace();
		}
	}
}

/**
* Stores menu GUI defined user column selections into the DB for later quick retrieval. The stored "col_sels" 
* correspond to an incoming GPR file defined by "col_hdrs_line" and "arrayrawdataid". It is assigned by user
* "user".
* @param col_sels - column designation user selections to store. It is Required.
* @param col_hdrs_line - the line in the GPR file specifying the column names.
* @param user - user name. Required; it is stored in upper case.
* @param array_raw_data_id - the raw data set id. Existing DB records for this id are deleted before storing.
* @param conn - the DB connection to use for the storage.
*/
public static final void storeColumnChoices(FileColumnSelections col_sels, String col_hdrs_line, 
String user, long array_raw_data_id, Connection conn)
{
	user = user.toUpperCase();
	Statement stmt = null;
	try {
		stmt = conn.createStatement();
		// Timestamp the choices so that the latest ones can be found
		String ora_date_str = sqlDateFromDateObject(new Date()); // java.sql.Date won't work for Oracle 
		// Store NULL for missing channel labels
		String label1_sql_val = col_sels.channel1Label != null ? "'" + escapeQuotes(col_sels.channel1Label) + "'" : "NULL";
		String label2_sql_val = col_sels.channel2Label != null ? "'" + escapeQuotes(col_sels.channel2Label) + "'" : "NULL";	
		
		ResultSet rs = stmt.executeQuery("SELECT arrayrawdataid FROM User_column_choices " +
						 "WHERE arrayrawdataid = " + array_raw_data_id);
		if (rs.next()) { // Delete column header choices previously made by any one for the same file
			stmt.executeUpdate("DELETE FROM User_column_choices WHERE arrayrawdataid=" 
					+ array_raw_data_id);
			conn.commit();
		}
		String ins_str = "INSERT INTO User_column_choices (col_hdrs_line, userid, insertion_date, arrayrawdataid," +
				 "coords1_cix, coords2_cix, coords3_cix, coords4_cix, coords5_cix, coords6_cix, " +
				 "gene_id_cix, channel1_cix, channel1_bg_cix, channel2_cix, channel2_bg_cix, " +
				 "notes_cix, flags_cix, pvalue_cix, channel1_label, channel2_label)\n" +
				 "VALUES('" + escapeQuotes(col_hdrs_line).trim() + "'," +   
				 "'" + escapeQuotes(user) + "'," +
				 ora_date_str + "," +
				 array_raw_data_id + "," +
				 col_sels.coords1Cix + "," +
				 col_sels.coords2Cix + "," +
				 col_sels.coords3Cix + "," +
				 col_sels.coords4Cix + "," +
				 col_sels.coords5Cix + "," +
				 col_sels.coords6Cix + "," +
				 col_sels.geneIdCix + "," +
				 col_sels.channel1Cix + "," +
				 col_sels.background1Cix + "," +
				 col_sels.channel2Cix + "," +
				 col_sels.background2Cix + "," +
				 col_sels.notesCix + "," +
				 col_sels.flagCix + "," +
				 col_sels.pvalueCix + "," +
				 label1_sql_val + "," + 
				 label2_sql_val + 
				 ")";
		stmt.executeUpdate(ins_str);

	}
	catch (SQLException se) {
		System.err.println("SQLException while trying to store column choices: " + se.getMessage());
	}
	finally {
		try {
			if (stmt != null) stmt.close();
		}
		catch (SQLException se) {
			System.err.println("Trying to cleanup statements: " + se);
			se.printStackTrace();
		}
	}		
}

/**
 * <p>Calculate a FileColumnSelection object based on the column names specified in the "col_hdrs_line".
 * This method is to get the column identifiers for GPR files so that it can be used in tools like 
 * applying normalization, gene selection by p-value (of foldchange) etc. These methods do not 
 * hard code column indexes, but using the header names.</p> 
 * 
 * @param col_hdrs_line Line specifying the column names. E.g. from GPR file
 * @param curr_labels -- the current channel labels from the descriptor in the gpr file
 * @return A FileColumnSelections object containing all the column identifiers set to the GPR format.
 * The assumption made is that cy3 = 532 nm. If a column is not found on the GPR line,
 * then the column value is set to -1. The channel columns are only set when the first
 * label is cy3 or cy5.
 */
public static FileColumnSelections getGprFileColumnSelectionsByColumnNames(String col_hdrs_line,String[] curr_labels)
{
	List col_names = getArrayListFromLine(col_hdrs_line,"\t");
	for (int i = col_names.size() - 1; i >= 0; i --) {
		String name = (String) col_names.get(i);
		if (name.length() > 0 && name.charAt(0) != '\"') 
			col_names.set(i, "\"" + name + "\"");  
				       // Names are compared in their quoted form
	}
	FileColumnSelections col_sels = new FileColumnSelections();
	col_sels.coords1Cix = col_names.indexOf("\"Block\"");
	col_sels.coords2Cix = col_names.indexOf("\"Column\"");
	col_sels.coords3Cix = col_names.indexOf("\"Row\"");
	col_sels.coords4Cix = -1;
	col_sels.coords5Cix = -1;
	col_sels.coords6Cix = -1;
	col_sels.geneIdCix = col_names.indexOf("\"ID\"");
	String label1_lower = curr_labels != null && curr_labels[0] != null ? 
						curr_labels[0].toLowerCase() : null;
	// Only when the first label is cy3 or cy5 can the channel and background
	// columns of both channels be located
	if (label1_lower != null && (label1_lower.matches("cy3") || label1_lower.equals("cy5"))) {
		String ch1_freq = null;
		String ch2_freq = null;
		if ( label1_lower.equals("cy3")) {
			ch1_freq = "532";
			ch2_freq = "635";
		}
		else {
			ch1_freq = "635";
			ch2_freq = "532";
		}
		col_sels.channel1Cix = col_names.indexOf("\"F" + ch1_freq + " Median\"");
		col_sels.background1Cix = col_names.indexOf("\"B" + ch1_freq + " Median\"");
		col_sels.channel2Cix = col_names.indexOf("\"F" + ch2_freq + " Median\"");
		col_sels.background2Cix = col_names.indexOf("\"B" + ch2_freq + " Median\"");		
		col_sels.channel1PixelSDCix = col_names.indexOf("\"F" + ch1_freq + " SD\"");
		col_sels.channel2PixelSDCix = col_names.indexOf("\"F" + ch2_freq + " SD\"");
		col_sels.background1PixelSDCix = col_names.indexOf("\"B" + ch1_freq + " SD\"");
		col_sels.background2PixelSDCix = col_names.indexOf("\"B" + ch2_freq + " SD\"");
		col_sels.percentChannel1PixelsOverBackgroundPlusBSDCix = col_names.indexOf("\"% > B" +
						ch1_freq + "+1SD\"");
		col_sels.percentChannel2PixelsOverBackgroundPlusBSDCix = col_names.indexOf("\"% > B" +
						ch2_freq + "+1SD\"");
		col_sels.saturatedChannel1PixelsCix = col_names.indexOf("\"F" + ch1_freq + " % Sat.\"");
		col_sels.saturatedChannel2PixelsCix = col_names.indexOf("\"F" + ch2_freq + " % Sat.\"");

		col_sels.channel1PixelMeanCix = col_names.indexOf("\"F" + ch1_freq + " Mean\"");
		col_sels.channel2PixelMeanCix = col_names.indexOf("\"F" + ch2_freq + " Mean\"");
		col_sels.background1PixelMeanCix = col_names.indexOf("\"B" + ch1_freq + " Mean\"");
		col_sels.background2PixelMeanCix = col_names.indexOf("\"B" + ch2_freq + " Mean\"");
	}
	col_sels.notesCix = -1;
	col_sels.flagCix = col_names.indexOf("\"Flags\"");
	col_sels.pixelCountCix = col_names.indexOf("\"F Pixels\"");
	col_sels.pixelCountCix = col_names.indexOf("\"F Pixels\"");
	col_sels.columnHeadersLine = col_hdrs_line;
	col_sels.channel1Label = curr_labels != null ? curr_labels[0] : null;
	col_sels.channel2Label = curr_labels != null ? curr_labels[1] : null;
	return col_sels;
}

/** 
 * <p>Recursively expand or close all the nodes in the tree.</p>
 * 
 * @param tree - the javax.swing.tree.JTree instance to expand.
 * @param parent - the root node to start expansion from.
 * @param expand - indicates expansion or closure.
 */
public static void expandAll(JTree tree, TreePath parent, boolean expand){
    TreeNode node = (TreeNode)parent.getLastPathComponent();
    if (node.getChildCount() >= 0){
    	for (Enumeration e = node.children(); e.hasMoreElements(); ){
    		TreeNode n = (TreeNode) e.nextElement();
    		TreePath path = parent.pathByAddingChild(n);
    		expandAll(tree, path, expand);
    	}
    }
    if (expand)
	tree.expandPath(parent);
    else
	tree.collapsePath(parent);
}

/** Return a string with all the elements in the passed Set separated
* by the passed string "quote".  Displays a double blank if the the set 
* is null or has no elements so that the user will still have something to
* see.  */
public static String getStringFromSet(String quote, Set al)
{
	String ss = "  ";
	if (al != null && al.size() > 0){
		StringBuilder msg = new StringBuilder(100);  // initial capacity, 100, is just a ball park figure
		Iterator it = al.iterator();
		while (it.hasNext()){
			msg.append((String) it.next());
			msg.append(quote);
		}
		ss = msg.toString();
		return ss;
	}
	return ss;
}

/** Get the value at column index "tgt_cix" from the delimited string "line".
* "delims" is a string where each character is a delimiter.  null is returned
* if the column at "tgt_cix" is empty.  An IllegalArgumentException (runtime)
* is thrown if there's no column at "tgt_cix" in "line". */
public static String getValueAtIndexFromDelimitedLine(int tgt_cix, String line, 
String delims)
{
	StringTokenizer tkr = new StringTokenizer(line, delims, true);
	String tok;
	int cix = 0;
	while (tkr.hasMoreTokens()){
		tok = tkr.nextToken();
		// Do we have a single char token & is there a delim at this position in
		// the token?
		if (tok.length() == 1 && delims.indexOf(tok.charAt(0)) != -1)
			cix++;
		else if (cix > tgt_cix)
			return null;
		else if (cix == tgt_cix)
			return tok;
	}
	throw new IllegalArgumentException("No column at index " + tgt_cix + " in" +
		" line \"" + line + "\"");
}

/** Return the color channel associated with the passed channel identifier which
* is e.g. Cy3 etc.  The string can take a number of forms, e.g. "mean Cy5",
* "F635 Mean" etc. -- anything with "Cy3", "Cy5", "red," or "green", is detected,
* otherwise -1 is returned. The detection is case insensitive. Red is returned
* as 0 and green as 1. */
public static int getColorChannelForChannelIdentifier(String channel_label)
{
	if (channel_label != null){
		String label_upper = channel_label.toUpperCase();
		if (label_upper.startsWith("\"F635") || label_upper.startsWith("F635") ||
		label_upper.indexOf("RED") != -1)
			return 0;
		if (label_upper.startsWith("\"F532") || label_upper.startsWith("F532") ||
		label_upper.indexOf("GREEN") != -1)
			return 1;
		if (label_upper.indexOf("CY") != -1){
			// Cy5 is red and Cy3 is green.
			if (channel_label.indexOf('5') != -1)
				return 0;
			if (channel_label.indexOf('3') != -1)
				return 1;
		}
	}
	return -1;
}

/** 
 * <p>Get the numbers representing the red and green channels. That is, get the channel number
 * that is the red channel and the one that is the green channel, judged from the label of
 * channel 1 (Cy3/Cy5 or F532/F635).</p>
 * 
 * @param adata - ArrayData object to check.
 * @return An array of ints where the first number is the red channel number and second is the green one.
 * If the channel 1 identifier does not contain Cy or start with F, or its channel can't be told, then null is returned.
 */
public static int[] getRedAndGreenChannelNumsIn(ArrayData adata)
{
	int green_ch_num;
	int red_ch_num;
	if (adata.labelName(1) != null && 
	    (adata.labelName(1).toLowerCase().indexOf("cy") != -1 ||
	     adata.labelName(1).toLowerCase().startsWith("f"))) {
		if (adata.labelName(1).toLowerCase().indexOf("cy") != -1) {
			if (adata.labelName(1).indexOf('3') != -1) {
				green_ch_num = 1;
				red_ch_num = 2;
			}
			else if (adata.labelName(1).indexOf('5') != -1) {
				red_ch_num = 1;
				green_ch_num = 2;
			}
			else return null;
		}
		else {   // labels such as F532 and F635
			if (adata.labelName(1).toLowerCase().indexOf("635") != -1) {
				red_ch_num = 1;
				green_ch_num = 2;
			} 
			else if (adata.labelName(1).indexOf("532") != -1) {
				green_ch_num = 1;
				red_ch_num = 2;			
			}
			else return null;
		}
		return new int[] {red_ch_num, green_ch_num};
	}
	return null; // channels number names not explicitly given
}

/** Return the number of spots in the array data not flagged (i.e. flag >= 0)
* and not excluded. Returns -1 if there are no flags in which case you can assume each
* spot is unflagged. The second parameter, "is_spot_excluded", is a 
* boolean[] with length equalling the total number of spots. true indicates 
* that the spot is excluded while "false" indicates that it isn't; it may be null. */
public static int countUnflaggedSpots(ArrayData a_data, boolean[] is_spot_excluded)
{
	if (!a_data.hasFlags()) return -1;
	int f_count = 0;
	for (int ix = a_data.numSpots() - 1; ix >= 0; ix--)
		if (a_data.flags(ix) >= 0 &&
		(is_spot_excluded == null || !is_spot_excluded[ix]))
			f_count++;
	return f_count;
}

/** Calculate arithmetic mean for selected "data".   The parameter, "is_spot_excluded", is 
* a boolean[] with length equal the total number of spots and where "true" 
* indicates that the spot is excluded. If "is_spot_excluded" is null, "exclude_flagged"
* is false and "a_data" is null, then all finite values are used.
* Returns NaN if no element is finite. */
public static float calculateMean(float[] data, boolean[] is_spot_excluded, 
boolean exclude_flagged, ArrayData a_data)
{
	int data_count = 0;
	double sum = 0;
	if (is_spot_excluded == null && !exclude_flagged && a_data == null){
		// Most simple and fastest path
		for (int ix = data.length - 1; ix >= 0; ix--){
			if (Common.isFiniteNum(data[ix])){
				sum += data[ix];
				data_count++;
			}
		}
	}
	else{
		for (int ix = data.length - 1; ix >= 0; ix--)
			if ((!exclude_flagged || a_data.flags(ix) >= 0) &&
			(is_spot_excluded == null || !is_spot_excluded[ix]) &&
			Common.isFiniteNum(data[ix])){
				sum += data[ix];
				data_count++;
			}
	}
	float m = (float) (sum / (float) data_count); 
	return !Float.isInfinite(m)? m : Float.NaN;
}

/** Equivalent to the method above, but returns a double, not a float. */
public static double calculateMean(double[] data, boolean[] is_spot_excluded, 
boolean exclude_flagged, ArrayData a_data)
{
	int data_count = 0;
	double sum = 0;
	if (is_spot_excluded == null && !exclude_flagged && a_data == null){
		// Most simple and fastest path
		for (int ix = data.length - 1; ix >= 0; ix--){
			if (Common.isFiniteNum(data[ix])){
				sum += data[ix];
				data_count++;
			}
		}
	}
	else{
		for (int ix = data.length - 1; ix >= 0; ix--)
			if ((!exclude_flagged || a_data.flags(ix) >= 0) &&
			(is_spot_excluded == null || !is_spot_excluded[ix]) &&
			Common.isFiniteNum(data[ix])){
				sum += data[ix];
				data_count++;
			}
	}
	double m = sum / data_count;
	return !Double.isInfinite(m)? m : Double.NaN;
}

/** Similar to calculateMean() above except it calculates the geometric mean. 
* Return NaN if all elements are NaN. Excluding negative and zero values */
public static double calculateGeometricMean(float[] data, boolean exclude_flagged, 
ArrayData a_data)
{
	int data_count = 0;
	double sum_logs = 0;
	for (int ix = data.length - 1; ix >= 0; ix--){  // calculate sum of logs
		double d = data[ix];
		if ((!exclude_flagged || a_data.flags(ix) >= 0) && d > 0.0){
			sum_logs += Math.log(d);
			data_count++;
		}
	}
	double avg_log = sum_logs / data_count;  // avg_log is simply the geometric mean
						 // on a log scale
	double gm = Math.exp(avg_log);
	return !Double.isInfinite(gm)? gm : Double.NaN;
}

/** Calculate median for selected "data".   The parameter, "is_spot_excluded", is 
* a boolean[] with length equal the total number of spots and where "true" 
* indicates that the spot is excluded. If "is_spot_excluded" is null, no spot
* is excluded by it. "a_data" gives the number of spots and the flags.
* Return NaN if all elements are NaN. */
public static double calculateMedian(float[] some_array_data, ArrayData a_data,
boolean[] is_spot_excluded, boolean exclude_flagged)
{
	List<Double> vals = new ArrayList<Double>(a_data.numSpots());
	for (int ix = a_data.numSpots() - 1; ix >= 0; ix--){
		if ((!exclude_flagged || a_data.flags(ix) >= 0) &&
		(is_spot_excluded == null || !is_spot_excluded[ix])){
			double d = some_array_data[ix];
			if (Common.isFiniteNum(d))
				vals.add(new Double(d));
		}
	}
	Collections.sort(vals);
	if (vals.size() == 0) return Double.NaN;
	if (vals.size() % 2 != 0)
		return vals.get(vals.size() / 2).doubleValue();
	else
		return (vals.get(vals.size() / 2).doubleValue() +
			vals.get(vals.size() / 2 - 1).doubleValue()) / 
				2.0;
}

/** Calculate the q-quantile of the selected finite values in "some_array_data" using
* Common.quantile(). The parameter, "is_spot_excluded", is 
* a boolean[] with length equal the total number of spots and where "true" 
* indicates that the spot is excluded. If "is_spot_excluded" is null, no spot
* is excluded by it. For q == 0.5, calculateMedian() is called instead. */
public static double calculateQuantile(double q, float[] some_array_data, ArrayData a_data,
boolean[] is_spot_excluded, boolean exclude_flagged)
{
	if (q == 0.5) return Utils.calculateMedian(some_array_data, a_data, is_spot_excluded,
		exclude_flagged);
	List<Double> vals = new ArrayList<Double>(a_data.numSpots());
	for (int ix = a_data.numSpots() - 1; ix >= 0; ix--){
		if ((!exclude_flagged || a_data.flags(ix) >= 0) &&
		(is_spot_excluded == null || !is_spot_excluded[ix])){
			double d = some_array_data[ix];
			if (Common.isFiniteNum(d))
				vals.add(new Double(d));
		}
	}
	double[] data = new double[vals.size()];
	for (int i = data.length - 1; i >= 0; i--)
		data[i] = vals.get(i).doubleValue();
	return Common.quantile(q, data);
}

/** Calculate median signal to background ratio for selected "data".
* Return NaN if no pair of finite values is found. The parameter, "is_spot_excluded", is 
* a boolean[] with length equal the total number of spots and where "true" 
* indicates that the spot is excluded. If "is_spot_excluded" is null, no spot
* is excluded by it. Where the background is zero, the signal itself is used. */
public static float calculateMedianSignalToBackgroundRatio(float[] s_data,
float[] b_data, ArrayData array_data, boolean[] is_spot_excluded, 
boolean exclude_flagged)
{
	List sig_bg_ratios = new ArrayList(array_data.numSpots());
	for (int ix = array_data.numSpots() - 1; ix >= 0; ix--)
		if ((!exclude_flagged || array_data.flags(ix) >= 0) &&
		(is_spot_excluded == null || !is_spot_excluded[ix]) &&
		Common.isFiniteNum(b_data[ix]) && Common.isFiniteNum(s_data[ix])){
			if (b_data[ix] != 0.0){
				sig_bg_ratios.add(new Double((double) s_data[ix] / b_data[ix]));
			}
			else sig_bg_ratios.add(new Double(s_data[ix]));
		}
	Collections.sort(sig_bg_ratios);
	if (sig_bg_ratios.size() == 0) return Float.NaN;
	if (sig_bg_ratios.size() % 2 != 0)
		return (float) (((Double) sig_bg_ratios.get(sig_bg_ratios.size() / 2)).doubleValue());
	else
		return (float) (((Double) sig_bg_ratios.get(sig_bg_ratios.size() / 2) +
			(Double) sig_bg_ratios.get(sig_bg_ratios.size() / 2 - 1)) / 2.0);
}

/**
* Return some basic statistics on the selected spots in "array_data", i.e.
* those spots not excluded by "is_spot_excluded", as HTML.
*/
public static String getStatsHtml(ArrayData array_data, 
boolean[] is_spot_excluded, boolean sub_bg, boolean exclude_flagged)
{
	StringBuilder stats_buf = new StringBuilder(100);
	stats_buf.append("<html><body>");
	float[] c1 = array_data.channelArray(1);	
	float[] b1 = array_data.backgroundArray(1);		
	stats_buf.append(statsHtmlFragment(c1, b1, sub_bg, exclude_flagged,
		array_data.labelName(1), array_data, is_spot_excluded));
	if (array_data.hasChannel(2)){
		stats_buf.append("<br>");
		float[] c2 = array_data.channelArray(2);			
		float[] b2 = array_data.backgroundArray(2);				
		stats_buf.append(statsHtmlFragment(c2, b2, sub_bg, exclude_flagged,
			array_data.labelName(2), array_data, is_spot_excluded));
	}
	stats_buf.append("</body><html>");
	return stats_buf.toString();
}

/** Return an HTML list item with the statistics of one channel. */
protected static String statsHtmlFragment(float[] ch, float[] bg, 
boolean sub_bg, boolean exclude_flagged, String label, 
ArrayData array_data, boolean[] is_spot_excluded)
{
	final String nbsp = "&nbsp;&nbsp;&nbsp;";
	NumberFormat nfmt = NumberFormat.getInstance();
	nfmt.setMaximumFractionDigits(2);  // max 2 decimals for basic stats
	StringBuilder stats_buf = new StringBuilder();
	if (bg == null) sub_bg = false;
	if (sub_bg){
		ch = ch.clone();
		for (int ix = ch.length - 1; ix >= 0; ix--)
			ch[ix] -= bg[ix];
	}
	stats_buf.append("<li>");
	stats_buf.append(label);
	if (sub_bg)
		stats_buf.append(" with background subtraction:");
	else
		stats_buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:");
	stats_buf.append(nbsp);
	stats_buf.append("mean = ");
	double mean = calculateMean(ch, is_spot_excluded, exclude_flagged, array_data);
	nfmt.setMaximumFractionDigits((mean > 10.0)? 0 : 2);
	stats_buf.append(nfmt.format(mean));
	stats_buf.append(nbsp);
	stats_buf.append("geom.mean = ");
	double geom_mean = calculateGeometricMean(ch, exclude_flagged, array_data);
	nfmt.setMaximumFractionDigits((mean > 10.0)? 0 : 2);
	stats_buf.append(nfmt.format(geom_mean));	
	stats_buf.append(nbsp + "median = ");
	double med = calculateMedian(ch, array_data, null, exclude_flagged);
	nfmt.setMaximumFractionDigits((med > 10.0)? 0 : 2);
	stats_buf.append(nfmt.format(med));
	if (bg != null){
		stats_buf.append(nbsp);
		stats_buf.append("median sig/bg = ");
		double medsb = calculateMedianSignalToBackgroundRatio(ch, bg, array_data,
			is_spot_excluded, exclude_flagged);
		nfmt.setMaximumFractionDigits((medsb > 10.0)? 0 : 2);
		stats_buf.append(nfmt.format(medsb));
		stats_buf.append(nbsp + "mean bg = ");
		double meanb = calculateMean(bg, is_spot_excluded, exclude_flagged, array_data);
		nfmt.setMaximumFractionDigits((meanb > 10.0)? 0 : 2);
		stats_buf.append(nfmt.format(meanb));
	}
	return stats_buf.toString();
}

/** Return the number of channels associated with the raw data sets
* with the passed IDs.  If a mix of one and two channel data sets is
* found, then 3 is returned. Otherwise, return is 1 or 2 (0 if none found). */
public static int numChannelsForRawDataSets(List raw_ids) throws SQLException
{
	Statement stmt = null;
	Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
	stmt = conn.createStatement();
	try{
		boolean encountered_1_ch = false;
		boolean encountered_2_ch = false;
		String qry =
		"SELECT at.channels FROM ArrayType at, Hybridization h, Image img, ArrayRawData ard\n" +
		"WHERE h.arraytypename = at.arraytypename AND img.hybid = h.hybid AND ard.imageid = img.imageid AND (" + 
		SQLUtils.sqlInList("ard.arrayrawdataid", raw_ids) + ")";
		ResultSet rs = stmt.executeQuery(qry);
		while (rs.next()){
			int channels = rs.getInt(1);
			if (channels == 1)
				encountered_1_ch = true;
			else if (channels == 2)
				encountered_2_ch = true;
		}
		return (encountered_1_ch? 1 : 0) + (encountered_2_ch? 2 : 0);
	}
	finally{
		if (stmt != null) stmt.close();
	}
}

/** Return a Set of the array types associated each dataset with the ids in
* "dataset_ids".  The DbDataSetID objects in the list can be from either raw or
* normalized data sets. Throws an IllegalArgumentException if an unknown dataset type
* is encountered (i.e. other than raw or normalized). */
public static Set getArrayTypesForDataSetsIds(List dataset_ids) throws SQLException
{
	Set array_types = new HashSet();
	List raw_ids = new ArrayList();
	List normd_ids = new ArrayList();
	// Partition the dataset IDs into raw data and normalized data so that a single
	// query can be run on the set of each.
	for (int ix = dataset_ids.size() - 1; ix >= 0; ix--){
		DbDataSetId dsid = (DbDataSetId) dataset_ids.get(ix);
		if (dsid.dataSetType() == 1)
			normd_ids.add(new Long(dsid.dataId()));
		else if (dsid.dataSetType() == 0)
			raw_ids.add(new Long(dsid.dataId()));
		else
			throw new IllegalArgumentException("Unkown dataset type (expected " +
				"raw or normalized)");
	}
	Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
	if (raw_ids.size() > 0){
		String raw_qry =
		"SELECT at.arraytypename FROM ArrayType at, Hybridization h, Image img, ArrayRawData ard\n" +
		"WHERE h.arraytypename = at.arraytypename AND img.hybid = h.hybid AND ard.imageid = img.imageid AND " + 
		"(" + SQLUtils.sqlInList("ard.arrayrawdataid", raw_ids) + ")";
		ResultSet rs = stmt.executeQuery(raw_qry);
		while (rs.next()){
			array_types.add(rs.getString(1));
		}
	}
	if (normd_ids.size() > 0){
		String normd_qry =
		"SELECT at.arraytypename FROM ArrayType at, Hybridization h, Image img, " +
				"ArrayRawData ard, Normalization n\n" +
		"WHERE h.arraytypename = at.arraytypename AND img.hybid = h.hybid AND " +
		"ard.imageid = img.imageid AND n.arrayrawdataid = ard.arrayrawdataid AND (" +
		SQLUtils.sqlInList("n.normid", normd_ids) + ")";
		ResultSet rs = stmt.executeQuery(normd_qry);
		while (rs.next()){
			array_types.add(rs.getString(1));
		}
	}
	stmt.close();
	return array_types;
}

/** This is a convenience method which returns a boolean[] where the indexes in "sel_ixs" its
* elements are set to true.  The size of the boolean[] returned is as given by the parameter 
* "size".  It is up to the caller to make sure that the elements in "sel_ixs" are all in the
* range [0, size - 1]. */
public static boolean[] booleanArrayForSpotIndexes(IntVector sel_ixs, int size)
{
	boolean[] is_spot_selected = new boolean[size];
	for (int i = sel_ixs.size() - 1; i >= 0; i--)
		is_spot_selected[sel_ixs.get(i)] = true;
	return is_spot_selected;
}

/** Convenience method which returns the indexes where "tf_vals"
* has an element which is true, in descending order.
* The passed parameter can be null, in which case an IntVector of zero
* length is returned. */
public static IntVector indexesOfTrueElements(boolean[] tf_vals)
{
	IntVector on_ixs = new IntVector();
	if (tf_vals != null){
		for (int ix = tf_vals.length - 1; ix >= 0; ix--)
			if (tf_vals[ix]) on_ixs.add(ix);
		return on_ixs;
	}
	return on_ixs;
}

/**
 * Get an Oracle TO_DATE expression for the date string "datestr" parsed with "format".
 * Returns "NULL" for an empty date string and null if the date can't be parsed.
*/
public static String getSqlDate(String datestr, String format) {
	String ora_date_str = null;
	if (datestr == null || datestr.length() <= 0) 
			ora_date_str = "NULL";
	else {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date dd = sdf.parse(datestr.trim());
			ora_date_str = sqlDateFromDateObject(dd);
		} catch(ParseException pe) {
			System.out.println(" parse date exception");
			JOptionPane.showMessageDialog(null, format + " " + datestr);
		}
	}
	return ora_date_str;
}

/**
 * Convert ArrayList  to an array of String .
*/
public static String[] getStringArrayFromList(ArrayList al){
	String[] s = new String[al.size()];
	int i = 0;
	for (Iterator it = al.iterator(); it.hasNext();){
		s[i] = (String) it.next();
		i ++;
	}
	return s;
}

/**
* get the unique token ids list from the String
*/
public static ArrayList getUniqueListFromString(String s){
	if (s == null || s.length() < 1) return null;
	s = s.trim();
	ArrayList id_set = new ArrayList(s.length()/4);
	StringTokenizer tkr = new StringTokenizer(s, " :;,/\t\n");
	while (tkr.hasMoreTokens()){
		String d = tkr.nextToken();
		if (d != null && d.length() > 0 && !id_set.contains(d.trim()))
			id_set.add(d.trim());
	}
	return id_set;
}

/**
* get the unique token  list from the String list. keep the original order.
*/
public static ArrayList getUniqueListFromList(ArrayList<String> al) {
	ArrayList a = new ArrayList();
	for(String s:al)
		if(!a.contains(s)) a.add(s);
	return a;
}

/**
* get the token ids list from the String
*/
public static ArrayList getArrayListFromString(String s){
	if (s == null || s.length() < 1) return null;
	s = s.trim();
	ArrayList id_set = new ArrayList(s.length()/4);
	StringTokenizer tkr = new StringTokenizer(s, " :;,/\t\n");
	while (tkr.hasMoreTokens()){
		String d = tkr.nextToken();
		if (d != null && d.length() > 0){
			id_set.add(d.trim());
		}
	}
	return id_set;
}

public static Set<String> getSetFromString(String s){
	if (s == null || s.length() < 1) return null;
	s = s.trim();
	Set<String> id_set = new HashSet<String>(s.length()/4);
	StringTokenizer tkr = new StringTokenizer(s, " :;,/\t\n");
	while (tkr.hasMoreTokens()){
		String d = tkr.nextToken();
		if (d != null && d.length() > 0){
			id_set.add(d.trim());
		}
	}
	return id_set;
}

/**
* set the id hashmap from the String, the key is the id, the value is the count
*/
public static int setMapFromString(String s, HashMap id_map){
	if (s == null || s.length() < 1) return 0;
	s = s.trim();
	StringTokenizer tkr = new StringTokenizer(s, " :;,/\t\n");
	int i=0;
	while (tkr.hasMoreTokens()){
		String id = tkr.nextToken();
		if (id != null && id.length() > 0){
			i++;
			id = id.trim();
			if (!id_map.containsKey(id))
				id_map.put(id, new Integer(1));
			else
				id_map.put(id, new Integer(((Integer)id_map.get(id)).intValue()+1));
		}
	}
	return i;
}

/**
* get a string of " element, element, element" from the ids
*/
public static String getInSql(String quote, ArrayList al){
	if (al == null || al.size() < 1)
		return null;
	String insql = "";
	StringBuilder idbuff = new StringBuilder(2000);
	int len = al.size();
	for (Iterator it = al.iterator(); it.hasNext(); ){
		Object o = it.next();
		String s = (o != null) ? escapeQuotes(o.toString()) : "";
		idbuff.append(", ");
		idbuff.append(quote);
		idbuff.append(s);
		idbuff.append(quote);
	}
	insql = idbuff.toString();
	if (insql.length() > 0)
		insql = insql.substring(1);
	return insql;
}

/**
* get a string of " element, element, element" from the Set
*/
public static String getInSql(String quote, Set al){
	if (al == null || al.size() < 1)
		return null;
	String insql = "";
	StringBuilder idbuff = new StringBuilder(2000);
	Iterator it = al.iterator();
	while (it.hasNext()){
		Object o = it.next();
		String s = (o != null) ? escapeQuotes(o.toString()) : "";
		idbuff.append(", ");
		idbuff.append(quote);
		idbuff.append(s);
		idbuff.append(quote);
	}
	insql = idbuff.toString();
	if (insql.length() > 0)
		insql = insql.substring(1);
	return insql;
}

/**
* get the WhereSql which is either "IN ()" or "IN() OR IN()" OR"IN() OR IN()..."
* from the ids, on alias "l". Values are quoted unless the key contains LOCUSID.
*/
public static String getWhereSql(String key, Set al){
	String quote = key.indexOf("LOCUSID") != -1 ? "" : "'";
	return Utils.getWhereSql(quote, "l", key, al);
}

/**
* get the WhereSql which is either "IN ()" or "IN() OR IN()" OR"IN() OR IN()..."
* from the ids, with at most 1000 values per IN list.
* quote is " or ' or "".  alias is the table alias prefixed to key.
*/
public static String getWhereSql(String quote, String alias, String key, Set al){
	if (al == null ||al.size() < 1)
		return null;
	int list_limit = 1000;
	String wheresql = "";
	key = alias + "." + key;
	StringBuilder idbuff = new StringBuilder(2000);
	int len = al.size();
	if (len < list_limit){
		for (Iterator it = al.iterator(); it.hasNext(); ){
			String s = (String)it.next();
			if (s != null) s = escapeQuotes(s);
			idbuff.append(", ");
			idbuff.append(quote);	
			idbuff.append(s);
			idbuff.append(quote);
		}
		wheresql = idbuff.toString();
		if (wheresql.length() > 0) 
			wheresql = wheresql.substring(1);
		wheresql = key + " IN (" + wheresql + ")";
		return wheresql;
	}
	String[] idarray = new String[len];
	int ix = 0;
	for (Iterator it = al.iterator(); it.hasNext(); ix ++ ){
		String s = (String)it.next();
		idarray[ix] = (s != null) ? escapeQuotes(s) : s;
	}
	int innum;
	if (len%list_limit == 0)
		innum = len / list_limit;
	else
		innum = len / list_limit + 1;
	int k = -1;
	for (int j = 0; j <= innum - 1; j ++){
		if (j == 0)
			idbuff.append(" " + key + " IN (");
		else
			idbuff.append(" OR " + key + " IN (");
		int kend = list_limit * (j + 1);
		if (j == innum - 1)
			kend = (len % list_limit == 0)? kend : list_limit * j + len % list_limit;
		for (k = list_limit * j; k < kend; k ++){
			if (k == list_limit * j) {
				idbuff.append(quote);
				idbuff.append(idarray[k]);
				idbuff.append(quote);
				
			}
			else {
				idbuff.append(", ");
				idbuff.append(quote);
				idbuff.append(idarray[k]);
				idbuff.append(quote);
			}
		}
		idbuff.append(")");
	}							
	wheresql = idbuff.toString();
	wheresql = "(" + wheresql + ")";
	return wheresql;
}

/**
* Get the first token before the delimiters from string
*/
public static String getFirstToken(String s, String chars){
	if (s != null && s.length() > 1){
		StringTokenizer tkr = new StringTokenizer(s, chars);
		if (tkr.hasMoreTokens()){
			s = tkr.nextToken();
		}
	}
	return s;
}

/** Saves the rendered image ``img'' to a user selected file, i.e.
* modal file chooser dialog is called.  Note, that the image is saved using ImageIO.write()
* from the javax.imageio package. The
* image format written is the one user specified according to filename extension
* or "PNG" if user did not specify one. */
public static void promptSaveImage(RenderedImage img)
{
	JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().
		getFileBrowsingDir());
	file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
	file_dlg.setDialogTitle("Save As Image");
	if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) ==
	JFileChooser.APPROVE_OPTION){
		File chosen_file = file_dlg.getSelectedFile();
		try{
			File sel_file = chosen_file;
			if (sel_file != null)
				ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
			// Figure out file format ("PNG", "JPEG", "JPG", "BMP" etc.) from extension.
			// Write to user file using ImageIO.
			String img_format;
			int dot_ix;
			if ((dot_ix = sel_file.getName().indexOf(".")) == -1 || 
			dot_ix == sel_file.getName().length() - 1){
				img_format = "PNG";
				sel_file = new File(sel_file.getPath() + ".png");
			}
			else
				img_format = sel_file.getName().substring(dot_ix + 1).
					toUpperCase().trim();
			if (img_format.equals("JPG"))
				img_format = "JPEG";
			else if (img_format.equals("BMP"))
				img_format = "BMP";
			ImageIO.write(img, img_format, sel_file);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"The image has been saved.", "Image Saved",
				JOptionPane.INFORMATION_MESSAGE);
				}});
		}
		catch (Exception e){
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"There was an error when trying to save the image:\n" +
				e.getMessage(), "Error Saving Image",
				JOptionPane.ERROR_MESSAGE);
		}
	}
}

/** Saves the passed AWT component to a user selected file.  The image format written
* is the one user specified according to filename extension or "PNG" if user did 
* not specify one.  BufferedImage.TYPE_INT_RGB is used since BMP does not support
* transparency. */
public static void saveComponentAsImage(Component comp)
{
	BufferedImage img = new BufferedImage(comp.getSize().width, comp.getSize().height,
		BufferedImage.TYPE_INT_RGB);
	comp.paint(img.getGraphics());
	promptSaveImage(img);
}

/**
* Save the string "s" to a user selected HTML file.  
* If the text was in fact written to a file true is returned, otherwise false.
*/
public static boolean promptSaveLogFile(String s)
{
	boolean isDone=false;
	try{
		// Use the StatefulFileChooser to have it refer back to ArrayTrackDesk 
		// for the path last
		// used for this object.  Pass "LogLocalPath" to not overwrite "LocalPath" 
		// used by normal open and save dialogs.
		StatefulFileChooser file_dlg = new StatefulFileChooser(
			StatefulFileChooser.PathStoreMedia.LocalUserFile, "LogLocalPath");
		file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		file_dlg.setDialogTitle("Select folder for exporting log file");
		file_dlg.SetNameExtensionFilter(".html", "HTML", "HTM");
		int val=file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance());
		if (val == StatefulFileChooser.APPROVE_OPTION){
			File sel_file = file_dlg.getSelectedFile();
			if (!file_dlg.AcceptExtension(sel_file)) // If no accepted extension was
									 // given in the filename, add
									 // an .html extension.
				sel_file = new File(sel_file.getCanonicalFile() + ".html");
			Writer os = new FileWriter(sel_file);
			os.write(s);
			os.close();
			isDone=true;
		}
	}
	catch(Exception e){
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
		"Error Exporting Log file:" + e.getMessage(), "Error Exporting", 
		JOptionPane.ERROR_MESSAGE);
	}
	return isDone;
}	

public static boolean promptSaveLogFile(List<String> list_str)
{
	boolean isDone=false;
	try{
		// Use the StatefulFileChooser to have it refer back to ArrayTrackDesk 
		// for the path last
		// used for this object.  Pass "LogLocalPath" to not overwrite "LocalPath" 
		// used by normal open and save dialogs.
		StatefulFileChooser file_dlg = new StatefulFileChooser(
			StatefulFileChooser.PathStoreMedia.LocalUserFile, "LogLocalPath");
		file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		file_dlg.setDialogTitle("Select folder for exporting log file");
		file_dlg.SetNameExtensionFilter(".txt", "TXT");

		int val=file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance());
		if (val == StatefulFileChooser.APPROVE_OPTION){
			File sel_file = file_dlg.getSelectedFile();
			if (!file_dlg.AcceptExtension(sel_file)) // If no accepted extension was
									 // given in the filename, add
									 // a .txt extension.
				sel_file = new File(sel_file.getCanonicalFile() + ".txt");
			Writer os = new FileWriter(sel_file);
			StringBuilder sb = new StringBuilder();
			for(String str:list_str)
				sb.append(str + "\n");
			os.write(sb.toString());
			os.close();
			isDone=true;
		}
	}
	catch(Exception e){
		JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
		"Error Exporting Log file:" + e.getMessage(), "Error Exporting", 
		JOptionPane.ERROR_MESSAGE);
	}
	return isDone;
}	

/**
* Returns the a Map of experiment factor identifiers -- i.e. as in the Exp table column "phenotype"
* for each data set id.  The key is a Long ID and the value is the phenotype value in the table.
* Data sets with a null phenotype are left out.
* @param ids List of Long raw data set (or normalized) instances
* @param datasets_type - the type of the data set, raw (0) or normalized. Raw dataset id from the arrayrawdata table, 
* 						 normalized from the normalization
* @return Map of data set identifiers keyed to the experiment factors; empty if "ids" is empty.
* @exception SQLException -- if the query fails.
*/
public static Map<Long,String> expFactorsForDataSets(List<Long> ids, int datasets_type) throws SQLException
{
        Map id_to_factors = new HashMap();
        if (ids.size() == 0)
       		return id_to_factors;

	String qry = (datasets_type == 0) ?
        "SELECT ardata.arrayrawdataid, e.phenotype FROM Exp e, Hybridization h, Image img, ArrayRawData ardata WHERE\n" +
        "e.expid = h.expid AND h.hybid = img.hybid AND img.imageid = ardata.imageid AND (" +
        SQLUtils.sqlInList("ardata.arrayrawdataid", ids) + ")" :
        "SELECT n.normid, e.phenotype FROM Exp e, Hybridization h, Image img, ArrayRawData ardata, Normalization n WHERE\n" +
         "e.expid = h.expid AND h.hybid = img.hybid AND img.imageid = ardata.imageid AND ardata.arrayrawdataid = n.arrayrawdataid AND (" + SQLUtils.sqlInList("n.normid", ids) + ")";
 	Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
        Statement stmt = conn.createStatement();
       	ResultSet rs = stmt.executeQuery(qry);
		
        while(rs.next()) {
    	   Long id = new Long(rs.getLong(1));
    	   String factors = rs.getString(2);
    	   if (factors != null)
    			id_to_factors.put(id, factors);
       	}

        stmt.close();
        return id_to_factors;
}

/** Insert the values in "vals" into the numeric table named by "temp_table",
* using PreparedStatement batches of 500 statements.  Values whose string form is
* not an integer are not inserted.  Does not preserve the order of the values
* inserted into "temp table". */
public static void insertIntoNumricTempTable(String temp_table, Set vals,
Connection conn) throws SQLException
{
	PreparedStatement ins_pstmt = conn.prepareStatement("INSERT INTO " + temp_table + " VALUES(?)");
	Iterator val_it = vals.iterator();
	int stmts_per_batch = 500;
	int stmt_count;
	while (val_it.hasNext()){
		stmt_count = 0;
		while (val_it.hasNext() && stmt_count < stmts_per_batch){
			Object val = val_it.next();
			// Skip values that aren't integers, as Oracle would reject them
			// when executing the batch.
			try{Integer.parseInt(val.toString());
			}catch(NumberFormatException nfe){
				continue;
			}
			ins_pstmt.setObject(1, val);
			ins_pstmt.addBatch();
			stmt_count++;
		}
		if (stmt_count > 0)
			ins_pstmt.executeBatch();
		ins_pstmt.clearBatch();
	}
}

/**
* Insert the values in "vals" into the table "temp_table" using PreparedStatement
* batches of 500 statements.
*@param temp_table the table to have stuff written to
*@param vals vals is a Set of values, e.g. spot ids or gene ids.
*@param conn - the Connection to use for the database access.
*/
public static void insertIntoTempTable(String temp_table, Set vals, Connection conn) throws SQLException
{
	PreparedStatement ins_pstmt = conn.prepareStatement("INSERT INTO " + temp_table + " VALUES(?)");
	Iterator val_it = vals.iterator();
	int stmts_per_batch = 500;
	int stmt_count;
	while (val_it.hasNext()){
		stmt_count = 0;
		while (val_it.hasNext() && stmt_count < stmts_per_batch){
			Object val = val_it.next();
			ins_pstmt.setObject(1, val);
			ins_pstmt.addBatch();
			stmt_count++;
		}
		if (stmt_count > 0)
			ins_pstmt.executeBatch();
		ins_pstmt.clearBatch();
	}
}

/**
* Insert the values in "vals" into the table "temp_table" using PreparedStatement
* batches, then print the row count of the table.
*@param temp_table the table to have stuff written to
*@param vals array of String
*@param conn - the Connection to use for the database access.
*/
public static void insertIntoTempTable(String temp_table, String[] vals, Connection conn) throws SQLException
{
	PreparedStatement ins_pstmt = conn.prepareStatement("INSERT INTO " + temp_table + " VALUES(?)");
	int stmts_per_batch = 500;
	int stmt_count = 0;
	for(int i=0; i<vals.length; i++){
		Object val = vals[i];
		ins_pstmt.setObject(1, val);
		ins_pstmt.addBatch();
		if(++stmt_count > stmts_per_batch){
			ins_pstmt.executeBatch();
			ins_pstmt.clearBatch();
			stmt_count = 0;
			System.out.println("execute batch");
		}
	}
	ins_pstmt.executeBatch();
	ins_pstmt.clearBatch();
	
	System.out.println("done");
	Statement st = conn.createStatement();
	ResultSet rs = st.executeQuery("select count(*) from " + temp_table);
	if(rs.next())
		System.out.println("insert total " + rs.getString(1));
	rs.close();
	st.close();
}


/** Get all the ids of the spots which are selected, i.e. the true
* elements in "is_spot_selected". A "spot id" is a primary key value in the DB Spot table.
* The ids are returned in a Set of Longs.  If the passed ArrayTypeData instance does
* not have spot ids, then an empty Set is returned. */
public static Set spotIdsForSelections(boolean[] is_spot_selected, 
ArrayTypeData array_type_data)
{
	Set spot_ids = new HashSet(503);  // Use prime (and a bit of padding) for the initial size
	if (array_type_data.hasSpotIds()){
		for (int i = is_spot_selected.length - 1; i >= 0; i--)
			if (is_spot_selected[i]) spot_ids.add(new Long(array_type_data.spotId(i)));
		return spot_ids;
	}
	return spot_ids;
}

/** Returns a Set of the gene identifiers in "geneid_col" (i.e., as found in the
* Spot table) associated with the spot ids "spot_ids".  Null identifiers in the Spot
* table are interpreted to mean no gene identifiers. */
public static Set getGeneIdsForSpots(Set spot_ids, String geneid_col) throws SQLException
{
	Set geneids = new HashSet(spot_ids.size());
	Connection conn = null;
	Statement stmt = null;
	try{
		conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
		conn.setAutoCommit(false);
		insertIntoTempTable("SCRATCH_SPOTIDS", spot_ids, conn);
		stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(
			"SELECT s." + geneid_col + " FROM Spot s, Scratch_spotids scr " +
			"WHERE s.spotid = scr.spotid");
		while (rs.next()){
			String s = rs.getString(1);
			if (s != null) geneids.add(s);
		}			
	}
	finally{
		try{
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();
		}
		catch(SQLException se){System.err.println(se);}
	}
	return geneids;
}

/** Pops up a file chooser dialog box and lets the user export the data in "table" to a user specified 
* delimited text file; ".txt" is appended to the chosen file name. The field separator
* is the first character of the separator field, or tab if it is blank.
*/
public static void exportTableToUserFile(JTable table)
{
	JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
	file_dlg.setDialogTitle("Export to File");
	JPanel options_panel = new JPanel();
	options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
	JCheckBox sel_rows_only_check = new JCheckBox("Selected rows only");
	options_panel.add(sel_rows_only_check);
	sel_rows_only_check.setAlignmentX(Component.LEFT_ALIGNMENT);
	JCheckBox col_names_as_first_row_chk = new JCheckBox("Write Col Names As First Row");
	col_names_as_first_row_chk.setSelected(true);
	options_panel.add(col_names_as_first_row_chk);
	col_names_as_first_row_chk.setAlignmentX(Component.LEFT_ALIGNMENT);
	ButtonGroup bg = new ButtonGroup();
	bg.add(sel_rows_only_check);
	JPanel sep_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	JTextField separator_text = new JTextField(5);	
	separator_text.setText(String.valueOf("\t"));
	sep_panel.add(new JLabel(" Field Separator (blank for <tab>)"));
	sep_panel.add(separator_text);
	options_panel.add(sep_panel);
	sep_panel.setAlignmentX(Component.LEFT_ALIGNMENT);
	file_dlg.setAccessory(options_panel);
	if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) ==
	JFileChooser.APPROVE_OPTION){
		File sel_file = file_dlg.getSelectedFile();
		if (sel_file != null)
			ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
		sel_file = new File(file_dlg.getSelectedFile().getAbsolutePath() + ".txt");
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(sel_file));
			String sep_str = separator_text.getText();
			char sep_ch = (sep_str.trim().length() > 0)? sep_str.charAt(0) : '\t';
			FileUtilities.exportTable(table, 
				bw, sel_rows_only_check.isSelected(),
				col_names_as_first_row_chk.isSelected(), sep_ch, null);
			bw.close();
		}
		catch (Throwable t){
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
			"There was an error writing to the file:\n" + t.getMessage(), 
			"Error Writing File", JOptionPane.ERROR_MESSAGE);
		}
	}
}

/**
* Returns the next value of the sequence "seq".
*/
public static long nextSeqVal(String seq, Connection conn) throws SQLException
{
	Statement stmt = null;
	try{
		stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT " + seq + ".nextval FROM DUAL");
		rs.next();
		return rs.getLong(1);
	}
	finally{
		if (stmt != null) stmt.close();
	}
}

public static long nextSeqVal(String seq, Statement stmt, Connection conn) 
throws SQLException
{
	ResultSet rs = stmt.executeQuery("SELECT " + seq + ".nextval FROM DUAL");
	rs.next();
	long val = rs.getLong(1);
	rs.close();
	return val;
}

public static String[] loadUniqueNames(String tableName, String name){
	ArrayList al = new ArrayList(20);
	try{
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().
			createStatement();
		ResultSet rs = stmt.executeQuery("SELECT unique(" + name + ") " +
		"from " + tableName + " order by " + name);
		while (rs.next()){
			al.add(rs.getString(1));
		}
		String[] keys = new String[al.size()];
		for (int i = 0; i < al.size(); i++){
			keys[i] = al.get(i).toString();
		}
		rs.close();
		stmt.close();
		return keys;
	}
	catch (SQLException sqle){
		System.out.println("error when getting unique name:"+sqle.getMessage());}
		return null;
	}

/**
* get all primary key value of passed table.  Returns a String[]
*/
public static String[] loadKeyNames(String tableName, String pkName)
{
	ArrayList al = new ArrayList(20);
	try{
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().
			createStatement();
		ResultSet rs = stmt.executeQuery("SELECT " + pkName + " from " + tableName +
			" order by " + pkName);
		while (rs.next()){
			al.add(rs.getString(1));
		}
		String[] keys = new String[al.size()];
		for (int i = 0; i < al.size(); i++){
			keys[i] = al.get(i).toString();
		}
		rs.close();
		stmt.close();
		return keys;
	}
	catch (SQLException sqle){
		System.out.println("error when checking primary key:"+sqle.getMessage());}
	return null;
}

/** Adds array type names from arraytype table to arraytypecombo, and 
and put the array name and channels number to arraytypemap */
public static Map<String, Integer> loadArrayTypeCombo(JComboBox arrayTypeCombo){
	Map arrayTypeMap = new HashMap();
	
	try{
		String query_str = "SELECT arraytypename, channels FROM arraytype ORDER BY arraytypename ";		
	
		Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(query_str);
		while (rs.next()){
			String s = rs.getString(1);
			arrayTypeCombo.addItem(s);
			int id = rs.getInt(2);
			arrayTypeMap.put(s, new Integer(id));
		}//end of while
		rs.close();
		stmt.close();
	
		return arrayTypeMap;
	}
	catch (SQLException sqle){System.out.println("!!! Error when load arraytypecombo sql error " + sqle.getMessage());}
	
      	return arrayTypeMap;
  }
  

/** Get all the comboitems for the passed comboname. On a SQLException,
* null is returned.  Otherwise the comboitems are returned as a String[]. */
public static String[] loadComboItems(String comboName)
{
	ArrayList al = new ArrayList(20);
	try{
		PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection().
		 prepareStatement("SELECT COMBOITEM FROM COMBOITEMS WHERE COMBONAME = ?");
		stmt.setString(1, comboName);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()){
			al.add(rs.getString(1));
		}
		String[] keys = new String[al.size()];
		for (int i = 0; i < al.size(); i++)
			keys[i] = al.get(i).toString();
		rs.close();
		stmt.close();
		return keys;
	}
	catch (SQLException sqle){
		// Errors are ignored; null is returned
	}
	return null;
}

/** Add a comboitem to the table for dynamic combos (i.e. those found in the 
* COMBONAME database column, e.g. arrayCombo) so that it's
* present in the combos when the program is next opened.  Returns 1 if
* insertion is successful and 0 otherwise.   */
public static int addComboItem(String comboName, String comboItem)
{
	try{
		PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection().
		 prepareStatement("INSERT INTO COMBOITEMS (COMBONAME, COMBOITEM) VALUES(?,?)");
		stmt.setString(1, comboName);
		stmt.setString(2, comboItem);
		stmt.executeUpdate();
		stmt.close();
		return 1;
	}
	catch (Exception e){
		return 0;
	}
}

/**
* open the url in the browser including JNLP opening
*/
public static void openBrowser(String url) {
	if(url != null){
		try{
			System.out.println("url="+url);
			BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
			URL _url = new URL(url);
			bs.showDocument(_url);
		}catch(UnavailableServiceException ue){//application running outside of JNLP
			System.err.println("JNLP URL opening service not available: " + ue.getMessage());
			try{ 
				BrowserLauncher.openURL(url);
			}catch(IOException ioe){
				JOptionPane.showMessageDialog(null, "Web browser could not be located or does not run", "Web Browser", JOptionPane.INFORMATION_MESSAGE);
			}
		}catch(java.lang.SecurityException sex){
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}catch(MalformedURLException ue){
			System.err.println("Bad URL: " + ue.getMessage());
		}
		
	}else JOptionPane.showMessageDialog(null, "No link is associated with this gene", "No Link", JOptionPane.INFORMATION_MESSAGE);
}

/**
* Uses TableEdit to display the data returned by the passed SQL
* query in an internal frame named "title".
* It IS NOT attempted in this method to dispose() any Connection
* instance passed. */
public static void displaySqlTable(String sql_name, String title, 
Connection conn, String conn_str) throws SQLException
{
	TableEdit te = new TableEdit(sql_name, title, new ConnectAbility(conn, conn_str));
	TableEditScroller tableScroller = new TableEditScroller(te); 
	int num =te.getColumnCount();
	JInternalFrame ifr = new JInternalFrame(title, true, true, true, true);
	ifr.getContentPane().add(te.getToolBarsPanel(),BorderLayout.NORTH);
	ifr.getContentPane().add(tableScroller, BorderLayout.CENTER);
	JMenuBar mb = te.getMenuBar();
	ifr.getRootPane().setJMenuBar(mb);
	ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
	ArrayTrackDesk.getSharedInstance().getDesktopPane().getDesktopManager().activateFrame(ifr);
	ifr.setSize(new Dimension((num+1)*80,400));
	ifr.setVisible(true);
	te.setPageSize(Integer.MAX_VALUE);
	te.setShouldCountTotalRecordsInResultSet(true);
	te.launchQuery();
	te.setHideEmptyColumnsAfterQueries(true);
	te.getMenuBar().remove(1);
	te.getMenuBar().remove(0);
}

public static JTable loadMapInTable(HashMap map, String[] col_names)
{
	JTable table = new JTable(){
		public boolean isCellEditable(int rix, int cix){return false;}
	};
	table.setColumnSelectionAllowed(false);
	table.setRowSelectionAllowed(true);
	table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	try{
		Object[][] rows_array = new Object[map.size()][2];
		Set keys = map.keySet();
		Iterator it = keys.iterator();
		int ix = 0;
		while(it.hasNext()) {
			Object[] row = new Object[2];
			row[0] = it.next();
			row[1] = map.get(row[0]);
			rows_array[ix++] = row;
		}
		DefaultTableModel tbl_model = new DefaultTableModel(rows_array,col_names);
		TableSorter sorter = new TableSorter(tbl_model);
		table.setModel(sorter);
		sorter.setTableHeader(table.getTableHeader());
		table.revalidate();
		return table;
	}
	catch(Exception e){
		System.err.println("Utils: In loadMapInTable(): " + e);
	}
	return table;
}

public static JTable loadIdTable(ArrayList<String> rows)
{
	JTable table = new JTable(){
		public boolean isCellEditable(int rix, int cix){return false;}
	};
	table.setColumnSelectionAllowed(true);
	table.setRowSelectionAllowed(false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	try{
		String col_header = "ID";
		String[] col_names = new String[1];
		col_names[0] = col_header;
		Object[][] rows_array = new Object[rows.size()][1];
		for(int ix=0; ix < rows_array.length; ix ++){
			Object[] row = new Object[1];
			row[0] = rows.get(ix);
			rows_array[ix] = row;
		}
		DefaultTableModel tbl_model = new DefaultTableModel(rows_array,col_names);
		table.setModel(tbl_model);
		table.revalidate();
		return table;
	}
	catch(Exception e){
		System.err.println("Utils: In loadIdTable(): " + e);
	}
	return table;
}

/**
 * Find among all the datasets what common arraytype they have.
 * @param db_dset_descrs Collection of DbDataSetDescr instances to examine.
 * @return Common array type.
 * @exception MixedArrayTypesException If not all arraytypes common.
 */
public static String getCommonArrayType(List<DbDataSetDescr> db_dset_descrs) 
		throws MixedArrayTypesException {
	if(db_dset_descrs.size() == 0)
		throw new IllegalArgumentException("No datasets passed");
	String first_arraytype = ( (DbDataSetDescr)db_dset_descrs.get(0)).arrayType();
	for (DbDataSetDescr dset: db_dset_descrs){
		if (!first_arraytype.equals(dset.arrayType()))
		throw new MixedArrayTypesException("T-Test expects datasets to have common array type.");
	}
	return first_arraytype;
}

/**
 * Find among all the datasets if they have a common arraytype. If there is no common arraytype returns null.
 * @param db_dset_descrs Collection of DbDataSetDescr instances to examine.
 * @return Common array type or null.
 */
public static String getCommonArrayTypeIfAny(List<DbDataSetDescr> db_dset_descrs) {
	if(db_dset_descrs.size() == 0) throw new IllegalArgumentException("No datasets passed");
	String first_arraytype = ( (DbDataSetDescr)db_dset_descrs.get(0)).arrayType();
	for (DbDataSetDescr dset: db_dset_descrs){
		if (!first_arraytype.equals(dset.arrayType()))
			return null;
	}
	return first_arraytype;
}

/**
 * Converts Excel or CSV file to temporary text file. Other files are returned unchanged.
 * 
 * @param dataFile Input data file.
 * @return Converted text data file.
 * @throws Exception 
 */
public static File convertToTextFile(File dataFile) throws Exception {
		File textDataFile = null;
		if (dataFile != null && dataFile.isFile()){
		String data_file_name = dataFile.getName().toLowerCase();
		if (data_file_name.endsWith(".xls") || data_file_name.endsWith(".xlsx")){	
			try{
				textDataFile = FileUtilities.tempTextFileFromExcelFile(dataFile, '\t');
			} catch (Exception e) {
				System.err.println("Trying to convert Excel file to tmp text file: " + e);
				textDataFile = null;
				throw new Exception("Couldn't convert Excel file to text.");
			}		
		}else if (data_file_name.endsWith(".csv")){
			try {
				textDataFile = tempTextFileFromCSVFile(dataFile, '\t');
			} catch (Exception e) {
				System.err.println("Trying to convert CSV file to tmp txt file: " + e);
				textDataFile = null;
				throw new Exception("Couldn't convert CSV file to txt. ");
			}
		}	
	}else{
		throw new Exception("File is not valid.");
	}
	return ( textDataFile == null ) ? dataFile: textDataFile;
}

/**
 * Converts a comma-separated file to a temporary file delimited by "delim". Lines starting
 * with a quote are split on "," (quote, comma, quote) only, and the outer quotes are removed.
 * @param data_file
 * @return temporary file
 * @throws IOException
 */
public static File tempTextFileFromCSVFile(File data_file,  char delim) throws IOException {
		 File tmp_file = File.createTempFile("csv_", "_to_txt");
		 BufferedWriter os =
            new BufferedWriter(new FileWriter(tmp_file));
		 BufferedReader is = 
		  new BufferedReader(
					new InputStreamReader(
					new FileInputStream(data_file),"ISO-8859-1"));
		String line = null;
		while ((line = is.readLine()) != null) {
			if(line.startsWith("\"")) line = line.replaceAll("\",\"", "" + delim);
			else line = line.replaceAll(",", "" + delim);
			if(line.startsWith("\"") && line.endsWith("\"")) line = line.substring(1,line.length()-1);

			os.write(line + "\n");
		}
		is.close();
		os.close();
		return tmp_file;
}

/*
 * This is used for merging the annotation files line by line, tab separated
 * @param input_file1
 * @param input_file2
 * @param output_file
 * @throws IOException
 * @throws FileFormatException
 */
public static void merge(File input_file1, File input_file2, File output_file) 
	throws IOException, FileFormatException {
	if (input_file1.getName().toLowerCase().endsWith(".xls") || 
	    input_file1.getName().toLowerCase().endsWith(".xlsx")){	
		input_file1 = FileUtilities.tempTextFileFromExcelFile(input_file1, '\t');
	}else if (input_file1.getName().toLowerCase().endsWith(".csv")){
		input_file1 = tempTextFileFromCSVFile(input_file1, '\t');
	}
	if (input_file2.getName().toLowerCase().endsWith(".xls") || 
	    input_file2.getName().toLowerCase().endsWith(".xlsx")){	
		input_file2 = FileUtilities.tempTextFileFromExcelFile(input_file2, '\t');
	}else if (input_file2.getName().toLowerCase().endsWith(".csv")){
		input_file2 = tempTextFileFromCSVFile(input_file2, '\t');
	}
	
	BufferedReader is1 = 
		  new BufferedReader(
					new InputStreamReader(
					new FileInputStream(input_file1),"ISO-8859-1"));
	BufferedReader is2 = 
		  new BufferedReader(
					new InputStreamReader(
					new FileInputStream(input_file2),"ISO-8859-1"));		
	BufferedWriter os = new BufferedWriter(new FileWriter(output_file));
	
	String line1 = null;
	String line2 = null;
	
	while (((line1 = is1.readLine()) != null) && ((line2 = is2.readLine()) != null)) {
		os.write(line1 + "\t" + line2 + "\n");
	}
	is1.close();
	is2.close();
	os.close();
		
}

public static String md5(String s){
	try{
		byte[] sBytes = s.getBytes("UTF-8");
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		byte[] digest = md.digest(sBytes);
		return new BigInteger(1, digest).toString(16);
	}catch(Exception e){
		e.printStackTrace();
		return null;
	}
}

public static void println_debug(String s){
	if(ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()){
		System.out.println(s);
	}
}

}
