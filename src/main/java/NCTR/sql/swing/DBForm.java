package NCTR.sql.swing;

import NCTR.sql.DBRecord;
import NCTR.sql.DBSession;
import NCTR.sql.DBTableDesc;
import NCTR.sql.GlobalObjectCache;
import NCTR.swing.EntryFormScroller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
A Form has one or more DBRecord entries (a full element of a table),
each of which has one or more DBField entries (widgets for a single value)
 */

public class DBForm extends JPanel implements DBItemGroup, DBTableViewDetail {
	protected Hashtable recordHash = new Hashtable(50);
	protected JLabel rowSelectedWaitLabel = null;
	protected JLayeredPane layered_pane = null;
	protected boolean QBEMode = false;
	protected JPanel panel;

	/**
    The constructor receives either a form name registered with the
    GlobalObjectCache as DBFORM.form_name, or directly the arg1 parameter
    of a PageItem definition
	 */
	public DBForm(String fname) {
		// Must run first so panel exists before setArgs writes into it.
		this();
		// A name "Orders" is looked up as "DBFORM.Orders". If absent, the name itself becomes arg1
		// with a null layout class.
		DBPageItem pi = (DBPageItem)GlobalObjectCache.getObject("DBFORM."+fname);
		if (pi!=null) {
			setArgs(pi.arg1,pi.arg2);
		} else {
			setArgs(fname,null);
		}
	}

	/**
	 * A zero minimum size lets an enclosing split pane shrink the scroller completely.
	 */
	static final Dimension ZERO_DIM = new Dimension(0,0);
	public DBForm() {
		panel = new JPanel();
		setLayout(new BorderLayout());
	}

	/** arg1 is either a "select ... from ..." statement or a list of field items
	 or tables, whose first character is the delimiter,
	 fields seen as 'DBFIELD.Table_Name.Field_Name
         arg2 is the desired LayoutManager Class Name */
	public void setArgs(String arg1, String arg2) {
		setLayout(arg2);
		String[] list;
		// Only a lowercase "select " prefix is read as SQL; anything else is a delimiter-led list.
		if (arg1.startsWith("select ")) {
			list = getTablesFromSQL(arg1);
		}
		else {
			list= DBPageItem.getList(arg1);
		}

		processList(list);
	}

	public void setSQL(String arg1) {
		processList(getTablesFromSQL(arg1));
	}

	public void setTables(String arg1) {
		processList(DBPageItem.getList(arg1));
	}

	/**
	 * Each entry is "name [record]" split on spaces. The name is resolved first as a cached page
	 * item, then as a four-part DBFIELD key, then as a table whose fields all get widgets. For
	 * example, "DBFIELD.s.Emp.NAME emp" binds field NAME to the record named emp.
	 */
	private void processList(String[] list) {
		for (int i=0;i<list.length;i++) {
			String[] fieldDesc = DBPageItem.getList(list[i]," ");
			String name = fieldDesc[0];
			DBRecord source = null;
			if (fieldDesc.length>1) {
				source = getDBRecord(fieldDesc[1]);
			}

			DBPageItem pi = (DBPageItem)GlobalObjectCache.getObject(name);
			if (pi!=null)  {
				add(panel, pi,source);
			} else {
				DBPageItem pif = null;
				String words[] = (String[])DBPageItem.getList(name,".");
				// The four words are DBFIELD, two table-name parts and the field, matching how
				// DBPageItem splits the key into table and field.
				if (words.length == 4 && words[0].equals("DBFIELD") ) {
					String key = name;
					String field = words[3];
					pif = new DBPageItem(key,field,"NCTR.sql.swing.DBTextField",null,null);
					add(panel, pif,source);
				} else {
					DBTableDesc Desc = DBSession.getDBTableDesc(name);
					if (Desc!=null) {
						int n= Desc.getNumFields();
						for (int j=0; j<n; j++) {
							String field = Desc.getFieldName(j);

							// Built per field so that an item cached under this key replaces the
							// default text field.
							String key = "DBFIELD."+Desc.FullTableName + "."+
                                                          field;
							pif = (DBPageItem)GlobalObjectCache.getObject(key);
							if (pif==null) {
								pif = new DBPageItem(key,field,"NCTR.sql.swing.DBTextField",null,null);
							}
							add(panel, pif,source);
						}
					} else {
						System.out.println("DBFORM item Error, DB Table not found: "+name);
					}
				}
			}
		}
		JScrollPane scroller = new EntryFormScroller( panel );
		scroller.setMinimumSize(ZERO_DIM);
		add(scroller,"Center");
	}

	/**
	 *   set LayoutManager for this panel
	 */
	public void setLayout (String className) {
		try {
			Class c = Class.forName(className);
			Object o = c.newInstance();
			if (o instanceof LayoutManager) {
				panel.setLayout((LayoutManager)o);
			} else  {
				System.out.println("ERROR: This DBFORM's LayoutManager "+className+" does not implement java.awt.LayoutManager.");
			}
		} catch (ClassNotFoundException e) {
			System.out.println("ERROR: LayoutManager "+className+" no found.");
		} catch (Exception e) {
			System.out.println("ERROR: "+e+ " with "+className);
			e.printStackTrace();
		}
	}

	/**
	 * register a DBRecord with this DBForm, registered records
	 *  will be force-update'd on save, insert, etc.
	 */
	public void registerDBRecord(DBRecord r) {
		registerDBRecord(r.getTableName(), r);
	}

	/**
	 * register record to  a name, in case you want it different from table name
	 */
	public void registerDBRecord(String name, DBRecord r) {
		// A second record under the same name replaces the first.
		recordHash.put(name, r);
	}

	/**
	 * look up a DBRecord registered with this dbform that relates to a given table
	 */
	public DBRecord lookupDBRecord(String table) {
		DBRecord r = (DBRecord) recordHash.get(table);
		return r;
	}

	public Hashtable getDBRecordList() {
		return recordHash;
	}

	/**
	 insert the DBRecords associated with this DBForm
	 */
	public void DBinsert()
	throws SQLException {
		// Hashtable enumeration order is unspecified, so records are inserted in no fixed order.
		// The first SQLException stops the remaining records and skips the view refresh.
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.insert();
		}
		if (tview != null) {
			tview.forceUpdate();
		}
	}
	/**
	 update the DBRecords associated with this DBForm
	 */
	public void DBupdate()
	throws SQLException {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.update();
		}
		if (tview != null) {
			tview.forceUpdate();
		}
	}

	/** Save the fields of the  DBRecords associated with this DBForm */
	public void save() throws SQLException  {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.save();
		}
		if (tview != null) {
			tview.forceUpdate();
		}
	}

	/** Delete the DBRecords associated with this DBForm */
	public void delete()
	throws SQLException {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.delete();
		}
		if (tview != null) {
			tview.forceUpdate();
		}
	}

	/** Refresh the values of the  DBRecords associated with this DBForm */
	public void refresh()
	throws SQLException {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.refresh();
		}
	}

	/** Empty the DBRecords associated with this DBForm */
	public void empty() {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.empty();
		}
	}

	/** Define empty keys in the DBRecords associated with this DBForm */
	public void emptyKeys() {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.emptyKeys();
		}
	}

	/** Get the Query By Example WHERE clause for the DBRecords associated with this DBForm */
	public String getQBECond(String and) {
		String s="";
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			// Example: records giving "a=1" and "b=2" with and=" and\n" produce "a=1 and\nb=2".
			if (s.length()!=0) s += and;
			s+= r.getQBECond(and);
		}
		return s;
	}

	/** Set (or clear) need-to-save flag in any DBRecord associated with this DBForm */
	public void setNeedsSaving(boolean flag) {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.setNeedsSaving(flag);
		}
	}

	/** perform Query By Example on the DBRecords associated with this DBForm */
	public void doQBE() {
		if (tview!=null) {
			// Flags are cleared first, so the example values typed into fields do not trigger a
			// save prompt on the next row selection.
			setNeedsSaving(false);
			String query = getQBECond(" and\n");
			DBView v  = tview.getCurDBView();
			v.setAdditionalWhere(query);
			tview.updateResult("reflecting QBE Results");
		}
	}

	/** set the field values for the DBRecords
	 * associated with this DBForm */
	public void setFields(Properties p)  throws SQLException {
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			r.setFields(p);
		}
	}

	private DBTableView tview = null;
	public void setView(DBTableView v) {
		tview = v;
	}

	public DBTableView getView() {
		return tview;
	}

	/** add a field to this DBForm , representing the  field in the given DBRecord. */
	public void add(JPanel p,DBPageItem pi, DBRecord r) throws NullPointerException {
		// With no record given, the item's table from its DBFIELD key names the record.
		if (r==null) {
			r =getDBRecord(pi.getTable());
		}
		if (p==null || pi==null || r==null) {
			String s = "Error: call to DBForm.add(JPanel "+p+",\n"+
			" DBPageItem "+pi+",\n"+
			" DBRecord "+r+") \n";
			System.out.println(s);

			throw new NullPointerException(s);
		}
		// Label then widget, two components per item, so a two-column layout pairs them.
		p.add(new JLabel(pi.DispName));
		p.add((Component)pi.getDBField(r));
	}

	/**add a label/field pair to the end of this DBForm */
	public void add(DBPageItem pi) {
		add(panel,pi,null);
	}

	/**
	Find the DBRecord for a name: the item group of a cached DBPageItem,
	a record registered with this form, or a newly created and registered one.
	 */
	public DBRecord getDBRecord(String s) {
		DBRecord r = null;
		// Resolution order: a cached page item's group, then a record registered under this name,
		// then a new DBRecord registered under the name.
		DBPageItem pi = (DBPageItem)GlobalObjectCache.getObject(s);
		if (pi !=null) {
			DBItemGroup o = pi.getDBItemGroup();
			if (o!= null && o instanceof DBRecord) {
				r = (DBRecord)o;
			} else {
				String err = "expecting DBRecord for "+s +" and finding "+(o == null ? "null" : o.getClass().getName());
				System.out.println(err);
			}
		} else {
			r = lookupDBRecord(s);
			if (r==null) {
				try {
					r = new DBRecord(s);
				} catch (SQLException e) {
					System.out.println("Error creating DBRecord("+s+") "+e);
				}
				registerDBRecord(s,r);
			}
		}
		return r;
	}
	/**
	 * Return a table list from an SQL statement
	 * @param s - formatted as an SQL statement "select <whatever> from <table list>"
	 */
	String[] getTablesFromSQL(String s) {
		String[] tables = null;
		if (s != null) {
			int i = s.indexOf("from ");
			if (i != -1) {
				// The table list ends at the first space after "from ", so tables must be
				// comma-separated without spaces. For example, "select * from A,B where x=1"
				// yields [A, B]. Without "from ", the whole string is split on commas.
				int j = s.indexOf(" ", i+5);
				if (j == -1) {
					j = s.length();
				}
				s = s.substring(i+5,j);
			}
			tables = DBPageItem.getList(s,",");
		}
		return tables;
	}

	/** implemeent the DBTableViewDetail interface so a selected column is
	treated the same as a selected row */
	public void selectedCell(int row, DBTableView tv, String Column) {
		selectedRow(row,tv);
	}

	/** Method that reflects a row-select in the table-view interface */
	public void selectedRow(int row, DBTableView tv) {
		popupWait(true);
		Properties p = tv.getRow(row);
		String needs = getNeeds();
		// The default is NO_OPTION, so without pending changes the fields are overwritten
		// directly. Only YES saves, and Cancel, like No, still loads the row.
		int dlg_response = JOptionPane.NO_OPTION;
		if (needs != null) {
			String question = "Changes to "+needs+" will be lost: SAVE NOW ?";
			dlg_response = JOptionPane.showConfirmDialog(getFrame(), question,
            "Save Changes?", JOptionPane.YES_NO_CANCEL_OPTION);
		}

		try {
			if (dlg_response == JOptionPane.YES_OPTION) {
				save();
			}
			// If save throws, setFields is skipped and the form keeps its unsaved values.
			setFields(p);
		} catch (SQLException e) {
			System.out.println("Error setting DBRecord fields from row selection properties: \n"+e);
			e.printStackTrace();
		}
		popupWait(false);
	}

	public void limitedToRows(int row1, int row2) {
		//null function required by interface
		//form does nto care if DBTableView was limited
	}

	/** Highlighting a row in the table-view has no effect on the form */
	public void hilitedRow(int row, DBTableView tv) {
	}

	protected Frame getFrame() {
		Container c = (Container) this;
		// The loop starts at the parent, so the form itself is never returned. With no Frame
		// ancestor, a new JFrame is returned.
		do {
			c = ((Container) c).getParent();
		} while (c != null && ! (c instanceof Frame ) );
		Frame f;
		if (c==null) {
			f = new JFrame();
		} else {
			f = (Frame) c;
		}
		return f;
	}

	protected String getNeeds() {
		String needs = null;
		// In QBE mode, null is returned so selecting a row never prompts to save the query values.
		if (QBEMode == true) return needs;

		needs = "";
		Enumeration e = recordHash.elements();
		while (e.hasMoreElements()) {
			DBRecord r = (DBRecord) e.nextElement();
			if (r.needsSaving()) {
				if (needs.length() != 0) needs += ", ";
				needs += "a "+r.getTableName() +" entry";
			}
		}
		// Null means nothing needs saving; otherwise the result reads like "a Emp entry, a Dept
		// entry".
		if (needs.length() == 0) needs = null;

		return needs;
	}

	protected void popupWait(boolean show) {
		if (rowSelectedWaitLabel == null) {
			rowSelectedWaitLabel = new JLabel("  Loading  ");
			rowSelectedWaitLabel.setBackground(Color.lightGray);
			rowSelectedWaitLabel.setForeground(Color.blue);
			rowSelectedWaitLabel.setOpaque(true);
		}
		if (show) {
			layered_pane = this.getRootPane().getLayeredPane();
			// The label sits 10,10 pixels into the form, converted to layered-pane coordinates.
			// The form must be inside a root pane.
			Point label_pt = SwingUtilities.convertPoint(this, new Point(10, 10), layered_pane);
			rowSelectedWaitLabel.setBounds(label_pt.x, label_pt.y,
                               rowSelectedWaitLabel.getPreferredSize().width,
                               rowSelectedWaitLabel.getPreferredSize().height);
			// POPUP_LAYER keeps the label above the form's own components.
			layered_pane.add(rowSelectedWaitLabel, JLayeredPane.POPUP_LAYER, 0);
		} else {
			layered_pane.remove(rowSelectedWaitLabel);
			layered_pane.repaint(rowSelectedWaitLabel.getBounds());
		}
	}

	public void setQBEMode(boolean qbe_mode) {
		QBEMode = qbe_mode;
	}

	public boolean getQBEMode() {
		return QBEMode;
	}

	/** Looks for DBForm container of the ActionEvent item */
	public static DBForm findDBForm(ActionEvent ae) throws Exception {
		// The event source must be a Component. Parents are walked until a DBForm is found.
		Component o = (Component) ae.getSource();
		while (o!=null && !(o instanceof DBForm) ) {
			o=o.getParent();
		}
		if (o instanceof DBForm) {
			return (DBForm) o;
		}

		throw new Exception("DBForm is not a contianer for the object of this ActionEvent \n"+ae);
	}

}
