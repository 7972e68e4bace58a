package NCTR.sql;

import NCTR.sql.swing.DBItemGroup;
import NCTR.util.AncientDate;
import NCTR.util.Conversions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Properties;

/**
 * Instances are data records, usually from one row of one database table.
 * These can also have child records
 * Most operations (factory, load) run by lower level DBTables
 */
public class DBRecord extends Observable implements DBItemGroup {
	/**
	 * Child records, matched by my Keys
	 */
	private DBRecGroupVector Children = null;
	/**
	 * Descriptive info (entity, datatypes, etc: one for this table)
	 * Static data that is shared by several objects,
	 * Constraint: get from DBSession.getDBTableDesc
	 */
	private DBTableDesc Desc = null;
	/**
	 * Are there child Entities that go with me?
	 * If false, then don't look, saves time NOT looking for them
	 * Note: no Children is still possible if none found or loaded
	 */
	private boolean hasChildren = false;
	/**
	 * Has a value happened to be set?
	 */
	private boolean hasContent = false;
	/**
	 * After Key changes, doing a remove of old else these values
	 */
	private boolean needsRemoving = false;
	/**
	 * True if uncommitted data (default = false)
	 */
	private boolean needsSaving = false;
	/**
	 * How many values are attached
	 * Constraint: this is from Desc information (if none, then none)
	 */
	private int NumFields = 0;
	/**
	 * SQL for backing out old values for Key changes
	 */
	private String origValues = null;
	/**
	 * Parent entity to inherit Keys from
	 */
	private DBRecord Parent = null;
	/**
	 * Most recent SQL that loaded or refreshed this bean.
	 */
	private String sqlCondition = null;
	/**
	 * array of Values - 1 for each Field (fields in Desc.getNumFields())
	 */
	private Object[] Values = null;

	/**
	 * Empty Constructor (for uninitiated objects)
	 */
	public DBRecord() {
	}

	/**
	 * Empty Record constructor with Keys inherited from parent
	 * @param parent DBRecord null OK. Parent list for inheriting keys
	 * @param kids boolean true if to do Children Lookup
	 */
	public DBRecord(DBRecord parent, boolean kids) {
		init(parent, kids);
	}

	/**
	 * Constructor for non-visual use, no parent or child
	 * @param tableName String table name
	 * @throws SQLException from underlying DB serious errors, no Table
	 */
	public DBRecord(String tableName) throws SQLException {
		this(tableName, null, false);
	}

	/**
	 * Standard Constructor, normal use
	 * @param tableDesc passed Description of table the record is from
	 * @param myParent DBRecord which gives you keys, can be null
	 * @param kids boolean indicating to look for Children, in case no FKeys
	 * @throws SQLException from underlying DB serious errors
	 */
	public DBRecord(DBTableDesc tableDesc, DBRecord myParent, boolean kids) throws SQLException {
		init(myParent, kids);
		quickload(tableDesc);
	}

	/**
	 * Constructor for visual use, in case no FKeys
	 * @param tableName String table name
	 * @param parent DBRecord which gives you keys, can be null
	 * @param kids boolean indicating to look for Children, in case no FKeys
	 * @throws SQLException from underlying DB serious errors
	 */
	public DBRecord(String tableName, DBRecord parent, boolean kids) throws SQLException {
		init(parent, kids);
		quickload(tableName);
	}

	public DBRecord getParent() {
		return Parent;
	}

	/**
	 * Non-Constructor: Factory
	 * @param tableName String table name
	 * @param sqlCond String
	 * @throws SQLException from underlying DB serious errors, no Table, no row
	 */
	@Override
	public void setArgs(String tableName, String sqlCond) throws SQLException {
		init(null, false);
		setDescOnly(tableName);
		load(sqlCond);
	}

	/**
	 * Standard Initialization used by Constructors
	 * @param parent DBRecord (same passed into constructors)
	 * @param kids boolean indicating that there are fKeys
	 */
	public void init(DBRecord parent, boolean kids) {
		Parent = parent;
		hasChildren = kids;
		Children = new DBRecGroupVector();
		setDescOnly((DBTableDesc) null);
	}

	/**
	 * Add a child record group for the given table, loading it if this record has content
	 * @param Child String name of child entity (table)
	 * @throws SQLException
	 */
	public void addChild(String Child) throws SQLException {
		DBRecGroup rg = new DBRecGroup(Child, this);
		if (hasContent) {
			if (sqlCondition == null) {
				System.out.println("$$$ DBRecord::addChild(" + Child + ") hasContent but no sqlCondition: " + sqlCondition);
			}
			rg.load(sqlCondition);
		}
		hasChildren = true;
		Children.append(rg);
	}

	public String check() {
		return Desc.check(Values);
	}

	/**
	 * Pass through to Table to handle the commit
	 * @throws SQLException
	 */
	public void commit() throws SQLException {
		Desc.commit();
	}

	/**
	 * Convert incoming data into correct type
	 * NOTE: can be called with Values a String version of type supported
	 * @param x Object
	 * @param targetSqlType int
	 * @throws SQLException
	 * @return Object
	 */
	public Object convertType(Object x, int targetSqlType) throws SQLException {
		String s = "";
		Object ret = null;
		if ((x != null)) {
			if ((x instanceof String) && (((String) x).trim().length() == 0)) {
				return null;
			}
			try {
				switch (targetSqlType) {
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					case java.sql.Types.LONGVARCHAR:
						ret = x.toString();
						break;
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
						if (!(x instanceof BigDecimal)) {
							String x_string = x.toString();
							try {
								x = new BigDecimal(x_string);
							} catch (NumberFormatException nfe) {
								x = new BigDecimal(Conversions.getFixedPointStringFromFloating(x_string));
							}
						}
						ret = (BigDecimal) x;
						break;
					case java.sql.Types.BIT:
						if (!(x instanceof Boolean)) x = new Boolean(x.toString());
						ret = (Boolean) x;
						break;
					case java.sql.Types.TINYINT:
					case java.sql.Types.SMALLINT:
					case java.sql.Types.INTEGER:
						if (!(x instanceof Integer)) x = new Integer(x.toString());
						ret = (Integer) x;
						break;
					case java.sql.Types.BIGINT:
						if (!(x instanceof Long)) x = new Long(x.toString());
						ret = (Long) x;
						break;
					case java.sql.Types.REAL:
					case java.sql.Types.FLOAT:
						if (!(x instanceof Float)) x = new Float(x.toString());
						ret = (Float) x;
						break;
					case java.sql.Types.DOUBLE:
						if (!(x instanceof Double)) x = new Double(x.toString());
						ret = (Double) x;
						break;
					case java.sql.Types.BINARY:
					case java.sql.Types.VARBINARY:
					case java.sql.Types.LONGVARBINARY:
						ret = x;
						break;
					case java.sql.Types.DATE:
						ret = getDateFromObj(x).getSqlDate();
						break;
					case java.sql.Types.TIME:
						ret = getDateFromObj(x).getSqlTime();
						break;
					case java.sql.Types.TIMESTAMP:
						ret = getDateFromObj(x).getSqlTimestamp();
						break;
					default:
						throw new SQLException("Unknown SQL Type for DBRecord.setField (SQL Type=" + targetSqlType);
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				if (e instanceof SQLException) {
					throw (SQLException) e;
				} else {
					s = "";
					if (!((e instanceof java.lang.ClassCastException) || (e instanceof java.lang.NumberFormatException))) {
						s = s.concat("REALLY Unexpected error ");
					}
					s = s.concat(e + "\n  in DBRecord.convertType" + "(" + x + ", " + targetSqlType + ")\n" + "where 1st arg is a type: " + x.getClass().getName());
					System.out.println(s);
					throw new SQLException(s);
				}
			}
		}
		return ret;
	}

	/**
	 * For making a new instance with same structure
	 * @return DBRecord the child
	 */
	public DBRecord copyStructure() {
		DBRecord r = new DBRecord(Parent, hasChildren);
		r.quickload(Desc);
		return r;
	}

	/**
	 * Delete Self From Database
	 * @throws SQLException all kinds of Probs
	 */
	public void delete() throws SQLException {
		try {
			if (needsRemoving) {
				Desc.delete(origValues);
			}
			Desc.delete(Values);
			for (int i = 0; i < Children.size(); i++) {
				DBRecGroup kid = Children.get(i);
				kid.delete();
			}
		} catch (SQLException e) {
			System.out.println("Caught exception in DBRecord::delete() " + origValues + "  " + Desc.FullTableName);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Display what was attempted when SQL Errors happen
	 * @param sql String SQL Statement
	 * @param Values Object[] values shown for each field
	 * @param e Exception that occurred
	 */
	private void DispSQLerror(String sql, Object[] Values, Exception e) {
		System.out.println("\n" + DBQuery.DisplaySQL(sql) + "\n");
		for (int i = 0; i < NumFields; i++) {
			String s = "[" + i + " " + Desc.getFieldName(i) + "] ";
			if (Values != null && i < Values.length) {
				if (Values[i] != null) s += "= [" + Values[i] + "]"; else s += "= null";
			}
			System.out.println(s);
		}
		System.out.println("SQL error with: " + e);
	}

	/**
	 * Reset Key Fields to empty(new)
	 */
	public void emptyKeys() {
		quickEmptyKeys();
		setChanged();
		notifyObservers(null);
	}

	/**
	 * Reset all Fields to empty(new)
	 */
	public void empty() {
		quickEmpty();
		setChanged();
		notifyObservers(null);
	}

	/**
	 * Empty the children also
	 */
	public void emptyChildren() {
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup rg = (DBRecGroup) Children.get(i);
			rg.empty();
		}
	}

	/**
	 * Hook for gathering information on Child entities; currently does nothing
	 */
	private void findChildren() {
	}

	// pushes this record's key values down to its children
	public void forceKeys() throws SQLException {
		for (int col = 0; col < NumFields; col++) {
			for (int i = 0; i < Children.size(); i++) {
				DBFieldDesc d = Desc.getFieldDesc(col);
				if (d.is_key) {
					Children.get(i).setKey(d.Name, Values[col]);
				}
			}
		}
	}

	public DBRecGroup getChild(String table) {
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup kid = (DBRecGroup) Children.get(i);
			if (kid.isTable(table)) return kid;
		}
		return null;
	}

	public DBRecGroupVector getChildren() {
		return Children;
	}

	/**
	 * Make sure that incoming is Date
	 * @param x value as a Date or String
	 * @return AncientDate representation of x
	 */
	private AncientDate getDateFromObj(Object x) {
		AncientDate ret;
		if (x instanceof AncientDate) ret = (AncientDate) x; else if (x instanceof Date) ret = new AncientDate((Date) x); else ret = new AncientDate(x.toString());
		return ret;
	}

	public DBTableDesc getDesc() {
		return Desc;
	}

	public int getNumberOfFields() {
		return NumFields;
	}

	public Object getField(int i) {
		if (i >= 0 && i < NumFields) return Values[i]; else return null;
	}

	public Object getField(String col) throws SQLException {
		int i = getFieldIndex(col);
		return getField(i);
	}

	/**
	 * QBE to insert
	 * @param and String unused
	 * @return String
	 */
	public String getInsertStatement(String and) {
		return Desc.getInsertString(Values);
	}

	/**
	 * QBE to change unique fields
	 * @param and String unused
	 * @return String
	 */
	public String getUpdateStatement(String and) {
		return Desc.getUpdateString(Values, origValues);
	}

	/**
	 * QBE where condition
	 * @return String bean text, which is based on it's fields and children fields
	 */
	public String getQBECond(String and) {
		String s = Desc.getCondSQL(Values, and);
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup kid = (DBRecGroup) Children.get(i);
			String kidQBE = kid.getQBECond(and);
			if (kidQBE.length() != 0) {
				if (s.length() != 0) s += and;
				s += kidQBE;
			}
		}
		return s;
	}

	public Object getFieldCond(String col) throws SQLException {
		int i = getFieldIndex(col);
		return Desc.getCondSQL(i, Values[i]);
	}

	public DBFieldDesc getFieldDesc(int col) {
		return Desc.getFieldDesc(col);
	}

	public DBFieldDesc getFieldDesc(String field) {
		int i = Desc.getFieldIndex(field);
		if (i == -1) return null;
		return Desc.getFieldDesc(i);
	}

	public int getFieldIndex(String field) throws SQLException {
		int i = Desc.getFieldIndex(field);
		if (i == -1) throw new SQLException("Bad Field Name: '" + field + "' in " + Desc.FullTableName);
		return i;
	}

	public String[] getKeys() {
		return Desc.getKeys();
	}

	/**
	 * get data from the database
	 * @param sqlCond String condition, 'where' is added if missing; null selects one row
	 * @throws SQLException fail looking up info
	 * @return Object[]
	 */
	private Object[] getRow(String sqlCond) throws SQLException {
		String sql = "select * from " + Desc.FullTableName + " ";
		if (sqlCond == null) {
			// if no where condition, then just get 1 row from table
			sqlCond = "where ROWNUM = 1";
		} else {
			if (!sqlCond.regionMatches(true, 0, "where", 0, 5)) sql += "Where ";
		}
		sql += sqlCond;
		Object[] moreValues = null;
		ResultSet mySet;
		Statement myStmt = null;
		try {
			Connection conn = DBSession.getConnection();
			myStmt = conn.createStatement();
			DBTableDesc.logSQL(sql);
			myStmt.executeQuery(sql);
			mySet = myStmt.getResultSet();
			ResultSetMetaData md = mySet.getMetaData();
			Desc.setDesc(md);
			NumFields = Desc.getNumFields();
			if (mySet != null && mySet.next()) {
				moreValues = new Object[NumFields];
				for (int i = 0; i < NumFields; i++) {
					moreValues[i] = mySet.getObject(i + 1);
				}
			}
		} catch (SQLException e) {
			DispSQLerror(sql, Values, e);
			throw e;
		} finally {
			try {
				if (myStmt != null) myStmt.close();
			} catch (SQLException e) {
			}
		} // finally
		sqlCondition = sqlCond;
		return moreValues;
	}

	/**
	 * For troublshooting:  include info from children
	 * @return String toString of all the fields
	 */
	public String getStructure() {
		String s = Desc.toString();
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup kid = (DBRecGroup) Children.get(i);
			s = s.concat(kid.getDesc().toString());
		}
		return s;
	}

	public DBTableDesc getTableDesc() {
		return Desc;
	}

	public String getTableName() {
		return Desc.FullTableName;
	}

	/**
	 * Copy single field value from Parent:
	 * method for copying a specific value from the parent record and
	 * setting the field of the same name to that value. Inheriting fields
	 * (primary or other), whether they are keys, just in case have common field names
	 * method called explicitly, not part of general ins/upd/del (vs inheritKeys)
	 * @param name String field name
	 * @throws SQLException nothing
	 */
	public void inherit(String name) throws SQLException {
		if (Parent != null) {
			int index = Parent.getDesc().getFieldIndex(name);
			if (index != -1) setKey(name, Parent.getField(index));
		}
	}

	/**
	 * Copies any keys from parent
	 * @throws SQLException bad fields match
	 */
	public void inheritKeys() throws SQLException {
		if (Parent != null) {
			String pre = null;
			String[] keys = getKeys();
			for (int i = 0; i < keys.length; i++) {
				int index = Parent.getDesc().getFieldIndex(keys[i]);
				if (index != -1) {
					setKey(keys[i], Parent.getField(index));
					if (pre == null) pre = Desc.FullTableName + " inherits [";
				}
			}
		}
	}

	/**
	 * Representans Insert SQL statement (for informing)
	 * @return String SQL
	 */
	public String getInsertString() {
		return Desc.getInsertString(Values);
	}

	/**
	 * Insert Row into database
	 * @throws SQLException
	 */
	public void insert() throws SQLException {
		if (needsSaving) Desc.insert(Values);
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup kid = (DBRecGroup) Children.get(i);
			kid.insert();
		}
		needsSaving = false;
		newRecord();
	}

	/**
	 * See if a child is available by name
	 * @param table String
	 * @return boolean
	 */
	public boolean isChild(String table) {
		if (getChild(table) != null) return true; else return false;
	}

	/**
	 * Does Primary key have empty values?
	 * @return boolean
	 */
	public boolean isEmptyKeyed() {
		for (int i = 0; i < Values.length; i++) {
			if ((Desc.isKey(i) && Values[i] == null) || Values.toString().length() == 0) return true;
		}
		return false;
	}

	/**
	 * Is there no data?
	 * @return boolean
	 */
	public boolean isEmpty() {
		return (!hasContent);
	}

	/**
	 * Reload Self from database
	 * @throws SQLException problem finding bean
	 */
	public void refresh() throws SQLException {
		if (sqlCondition == null) sqlCondition = getQBECond(" AND ");
		load(sqlCondition);
	}

	/**
	 * Factory (loads Self)
	 * @param p Properties mapping column names with values
	 * @throws SQLException problem with underlying DB (or no match)
	 */
	public void load(Properties p) throws SQLException {
		load(Desc.getKeyedWhereSQL(p));
	}

	/**
	 * Factory (loads Self)
	 * @param sqlCond String underlying find condition for DB qualification
	 * @throws SQLException problem with underlying DB (or no match)
	 */
	public void load(String sqlCond) throws SQLException {
		quickEmpty();
		Object[] s = getRow(sqlCond);
		setFields(s, sqlCond);
	}

	/**
	 * Factory (loads Children based on my keys)
	 * @throws SQLException problem with underlying DB (or no match)
	 */
	public void loadChildren() throws SQLException {
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup rg = (DBRecGroup) Children.get(i);
			rg.load(sqlCondition);
		}
	}

	public boolean needsRemoving() {
		return needsRemoving;
	}

	public void setNeedsSaving(boolean flag) {
		needsSaving = flag;
	}

	public boolean needsSaving() {
		return needsSaving;
	}

	public void newRecord() {
		if (hasContent) origValues = Desc.getUniqueWhereSQL(Values); else origValues = null;
	}

	/**
	 * Set key fields to null and reset state
	 */
	private void quickEmptyKeys() {
		for (int i = 0; i < Values.length; i++) {
			if (Desc.isKey(i)) Values[i] = null;
		}
		origValues = null;
		sqlCondition = null;
		hasChildren = false;
		hasContent = false;
		needsSaving = false;
		needsRemoving = false;
		newRecord();
		Children.removeAllElements();
	}

	/**
	 * Set all fields to null and reset state
	 */
	private void quickEmpty() {
		for (int i = 0; i < Values.length; i++) {
			Values[i] = null;
		}
		origValues = null;
		sqlCondition = null;
		hasChildren = false;
		hasContent = false;
		needsSaving = false;
		needsRemoving = false;
		newRecord();
		Children.removeAllElements();
	}

	/**
	 * After DBDesc set, do other necessary steps
	 * @param tableName String physical table name
	 */
	private void setDescOnly(String tableName) {
		setDescOnly(DBSession.getDBTableDesc(tableName));
	}

	private void setDescOnly(DBTableDesc tableDesc) {
		Desc = tableDesc;
		if (Desc != null) NumFields = Desc.getNumFields(); else NumFields = 0;
		Values = new Object[NumFields];
		quickEmpty();
	}

	/**
	 * After DBDesc set, do other necessary steps
	 * @param tableName String physical table name
	 */
	private void quickload(String tableName) {
		quickload(DBSession.getDBTableDesc(tableName));
	}

	private void quickload(DBTableDesc tableDesc) {
		if (tableDesc != null) {
			setDescOnly(tableDesc);
			if (hasChildren) findChildren();
		}
	}

	public String getLastSQL() {
		return Desc.getLastSQL();
	}

	/**
	 * Table SQL for insert each record, update changed ones, and remove old key ones
	 * @throws SQLException use lower SQL problems
	 */
	public void save() throws SQLException {
		inheritKeys();
		try {
			if (needsRemoving) Desc.delete(origValues);
			if (needsSaving) Desc.save(Values, origValues);
		} catch (SQLException e) {
			System.out.println("Error in DBRecord.save() " + e);
			System.out.println("LastSQL = " + Desc.getLastSQL());
			throw e;
		}
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup kid = (DBRecGroup) Children.get(i);
			kid.save();
		}
		needsSaving = false;
		needsRemoving = false;
		newRecord();
	}

	/**
	 * Setup children using this array of table names passed in
	 * @param list String[] table names that are children
	 * @throws SQLException nested tables not created yet: big problem
	 */
	public void setChildren(String[] list) throws SQLException {
		Children = null;
		Children = new DBRecGroupVector();
		for (int i = 0; i < list.length; i++) {
			Children.append(new DBRecGroup(list[i], this));
		}
	}

	/**
	 * Change table with already created DBTableDesc
	 * @param tableDesc DBTableDesc physical table name
	 * @throws SQLException problem with underlying DB (or child)
	 */
	public void setDesc(DBTableDesc tableDesc) throws SQLException {
		quickload(tableDesc);
	}

	/**
	 * Change table
	 * @param tableName String physical table name
	 * @throws SQLException problem with underlying DB (or child)
	 */
	public void setDesc(String tableName) throws SQLException {
		quickload(DBSession.getDBTableDesc(tableName));
	}

	/**
	 * Set one field value
	 * @param i field number
	 * @param value field value
	 * @throws SQLException bad definition or costraint violation
	 */
	public void setField(int i, Object value) throws SQLException {
		try {
			if (i >= 0 && i < NumFields) {
				if (Desc.isKey(i)) {
					if (Values[i] != null) {
						if (origValues == null) origValues = Desc.getUniqueWhereSQL(Values); else needsRemoving = true;
					} else origValues = null;
					if (value == null) {
						Values[i] = null;
						hasContent = false;
						needsSaving = false;
					} else {
						Values[i] = convertType(value, Desc.getFieldType(i));
						hasContent = true;
						needsSaving = true;
					}
				} else {
					Values[i] = convertType(value, Desc.getFieldType(i));
					hasContent = true;
					needsSaving = true;
				}
				setChanged();
				notifyObservers(Desc.getFieldName(i));
			}
		} catch (SQLException e) {
			System.out.print("Error setting field " + i + " to value '" + value + "' in table " + Desc.FullTableName);
			throw e;
		}
	}

	/**
	 * Integer passed in
	 * @param col String field name
	 * @param value int value
	 * @throws SQLException table or column don't exist in DB
	 */
	public void setField(String col, int value) throws SQLException {
		setField(getFieldIndex(col), new Integer(value));
	}

	/**
	 * long passed in
	 * @param col String field name
	 * @param value long value
	 * @throws SQLException table or column don't exist in DB
	 */
	public void setField(String col, long value) throws SQLException {
		setField(getFieldIndex(col), new Long(value));
	}

	/**
	 * float passed in
	 * @param col String field name
	 * @param value float value
	 * @throws SQLException table or column don't exist in DB
	 */
	public void setField(String col, float value) throws SQLException {
		setField(getFieldIndex(col), new Float(value));
	}

	/**
	 * double passed in
	 * @param col String field name
	 * @param value double value
	 * @throws SQLException table or column don't exist in DB
	 */
	public void setField(String col, double value) throws SQLException {
		setField(getFieldIndex(col), new Double(value));
	}

	/**
	 * Add a value to specific field
	 * @param col field name
	 * @param value field value
	 * @throws SQLException all kinds of DB probs
	 */
	public void setField(String col, Object value) throws SQLException {
		setField(getFieldIndex(col), value);
	}
	// set  all field together with Object[]

	/**
	 * Setall fields at the same time using array
	 * @param moreValues Object[] source values
	 * @param sqlCond String condition the values were loaded with
	 * @throws SQLException incompatible values
	 */
	public void setFields(Object[] moreValues, String sqlCond) throws SQLException {
		for (int i = 0; i < Values.length; i++) {
			if (moreValues != null && moreValues[i] instanceof String && ((String) moreValues[i]).length() == 0) {
				moreValues[i] = null;
			}
			if (Desc.isKey(i)) {
				if (Values[i] != null) {
					if (origValues == null) origValues = Desc.getUniqueWhereSQL(Values); else needsRemoving = true;
				} else origValues = null;
			}
		}
		String orig = origValues;
		quickEmpty();
		origValues = orig;
		sqlCondition = sqlCond;
		if (moreValues == null || sqlCondition == null) {
			Values = Desc.emptyValues();
			hasContent = false;
		} else {
			if (Values == null || sqlCondition == null) Values = Desc.emptyValues();
			for (int i = 0; i < Values.length; i++) {
				Values[i] = convertType(moreValues[i], Desc.getFieldType(i));
			}
			hasContent = true;
		}
		NumFields = Values.length;
		if (hasChildren) {
			findChildren();
			loadChildren();
		}
		setChanged();
		notifyObservers(null);
		needsSaving = false;
	}

	/**
	 * Change all fields by passing in a group of them
	 * @param p Properties map Table field names (can be qualified) with values
	 * @throws SQLException no where, bad typed fields
	 */
	public void setFields(Properties p) throws SQLException {
		int fieldMatch = 0;
		Object[] moreValues = new Object[Values.length];
		Enumeration e = p.propertyNames();
		while (e.hasMoreElements()) {
			String field = (String) e.nextElement();
			Object value = p.getProperty(field);
			int idx = field.indexOf('.');
			if (idx != -1) {
				String table = field.substring(0, idx);
				field = field.substring(idx + 1);
				if (!(table.equalsIgnoreCase(Desc.TableName))) continue;
			}
			int i = Desc.getFieldIndex(field);
			if (i != -1) {
				if (value instanceof String && ((String) value).length() == 0) value = null;
				moreValues[i] = value;
				fieldMatch++;
			}
		}
		String uniqSQL = Desc.getUniqueWhereSQL(moreValues);
		if (fieldMatch == Values.length) {
			quickEmpty();
			setFields(moreValues, uniqSQL);
		} else {
			System.out.println("******DBRecord[" + Desc.TableName + "]::setFields(Properties row):: Not all fields " + "received in passed row: having to load from database");
			load(uniqSQL);
		}
	}

	/**
	 * Certain keys can be set and every structure records that they relate to can as well
	 * @param col String key name
	 * @param value key value
	 * @throws SQLException bad definition or costraint violation
	 */
	public void setKey(String col, Object value) throws SQLException {
		if (hasContent) setField(col, value);
		for (int i = 0; i < Children.size(); i++) {
			((DBRecGroup) Children.get(i)).setKey(col, value);
		}
	}

	/**
	 * Descriptive info about this DBRecord data and it's children
	 * @return String
	 */
	@Override
	public String toString() {
		String s = "DBRecord('" + Desc.FullTableName + "') \n";
		s = s.concat("number of fields = " + Values.length + "\n");
		for (int i = 0; i < Values.length; i++) {
			s = s.concat("[" + i + "] = " + Values[i] + "\n");
		}
		s += Children.toString();
		return s;
	}

	/**
	 * Update this record and its children in the database
	 * @throws SQLException upd of various fields failed
	 */
	public void update() throws SQLException {
		if (needsSaving) Desc.update(Values, origValues);
		for (int i = 0; i < Children.size(); i++) {
			DBRecGroup kid = (DBRecGroup) Children.get(i);
			kid.update();
		}
		needsSaving = false;
		newRecord();
	}

	/**
	 * Trigger creation of new unique keys via the table description
	 * @throws SQLException key creation failed
	 */
	public void makeNewUniqueKeys() throws SQLException {
		Desc.makeNewUniqueKeys(this);
	}
}
