/*
 * Describes one database table's columns (name, JDBC type, nullability, primary-key flag) and
 * builds literal SQL text from an Object[] whose entries line up with those columns by index.
 * setTable splits the schema and table names, then setDesc reads column metadata from a one-row
 * select, and LookupKeys marks the primary-key columns. Several builders load the description on
 * first use when desc is still null. Writes go through executeUpdate, which records LastSQL and
 * notifies observers; the notify override also clears DBSession's cached query results. save tries
 * an insert first and falls back to an update.
 */
package NCTR.sql;

import NCTR.util.AncientDate;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Observable;
import java.util.Properties;

public class DBTableDesc extends Observable implements Serializable {

	public  DBTableDesc() {
	}
	public  DBTableDesc(String name) throws SQLException {
		setTable(name);
	}
	
	/**
	 * Static, so one switch controls SQL tracing for every instance; logSQL prints to standard
	 * output only while it is on.
	 */
	private static boolean traceSQL=false;
	public static boolean getSQLTrace() { return traceSQL;}
	public static void setSQLTrace(boolean trace) { traceSQL=trace;}
	
	public static void logSQL(String sql) {
		if (traceSQL) System.out.println(sql);
	}

	
	/**
	 * dispose and finalize only commit pending work on DBSession's last connection; they release
	 * nothing held by this object.
	 */
	public void dispose() {
		cleanup();
	}
	
	protected void finalize() {
		cleanup();
	}
	
	public String FullTableName = null;
	public String SchemaName = null;
	public String TableName = null;
	/**
	 * The first dot splits the name, so "hr.emp" gives schema "HR" and table "EMP", and "a.b.c"
	 * gives schema "a" with table "b.c". A bare name asks DBSession for its schema. Names are
	 * upper-cased only when a schema is found, so a bare name without one keeps its case. setDesc
	 * runs at the end, so a live connection is needed.
	 */
	public void setTable(String name) throws SQLException {
		int i = name.indexOf('.');
		if (i != -1) {
			
			SchemaName = name.substring(0,i);
			TableName = name.substring(i+1);
					
		} else {
			
			SchemaName = DBSession.getDBSchema(name);
			TableName = name;
		}
		if (SchemaName != null && SchemaName.length()>0) {
			SchemaName=SchemaName.toUpperCase();
			TableName=TableName.toUpperCase();
			FullTableName=SchemaName+"."+TableName;
		} else {
			FullTableName=TableName;
		}
		setDesc();
	}

	/**
	 * Uses the connection DBSession last handed out rather than requesting one; nothing happens
	 * when there is none.
	 */
	public void commit() throws SQLException {
		Connection conn=DBSession.getLastConnection();
		if (conn != null) conn.commit();
	}
	
	/**
	 * Swallows SQLException so that dispose and finalize never throw.
	 */
	private void cleanup() {
		try {
			commit();
		} catch (SQLException e) {;}	// ignore, called at finalize that may have already lost connection
	}
	
	/**
	 * NumFields is the length of desc, and NumKeys is how many of its entries were flagged as
	 * keys; the builders loop on these counts, not on the array or the Values length.
	 */
	private int NumFields = 0;
	private int NumKeys = 0;
	public int getNumFields() { return NumFields;}
	private String LastSQL = null;	// for debugging/tracking
	public String getLastSQL() { return LastSQL;}
	
	/**
	 * Linear, case-insensitive search over the loaded fields; returns -1 when no field has the
	 * name.
	 */
	public int getFieldIndex(String name){
		for (int i=0;i<NumFields;i++) {
			if (name.equalsIgnoreCase(desc[i].Name)) { return i;}
		}
		return -1;
	}
	
	private DBFieldDesc[] desc = null;
	/**
	 * These accessors check only the upper bound: an index at or past NumFields yields 0, or null
	 * for the object-returning ones.
	 */
	public int getFieldType(int i) {
		int r=0;
		if (i < NumFields) {
			r=desc[i].type;
		}
		return r;
	}
	
	public String getFieldName(int i) {
		String r=null;
		if (i < NumFields) {
			r=desc[i].Name;
		}
		return r;
	}
	
	public DBFieldDesc getFieldDesc(int i) {
		DBFieldDesc r=null;
		if (i < NumFields) {
			r=desc[i];
		}
		return r;
	}
    /**
     * Returns the internal array itself, so changes made through it alter this description.
     */
    public DBFieldDesc[] getFieldDescs() {
    	return desc;
    }
	public String toString(){
		String s="\nTable "+FullTableName+"\n--------------------\n";
		for (int i=0;i < NumFields; i++) {
			s=s.concat(desc[i].toString()+"\n");
		}
		return s;
	}
	/**
	 * Replaces each non-overlapping occurrence, scanning left to right; substitute("it's", "'",
	 * "''") returns "it''s".
	 */
	static public String substitute(String str,String o,String n) {
	  	String r="";
	  	int b=0,k=str.indexOf(o, b);
		while (k!= -1) {
			r+=str.substring(b,k);
			r+=n;
			b=k+o.length();
			k=str.indexOf(o, b);
		}
		r+=str.substring(b);
		return r;
	}
		
	/**
	 * Renders a value as SQL literal text. Null gives the bare word null. Character types are
	 * quoted with embedded quotes doubled, so O'Brien becomes 'O''Brien'. Date and time types go
	 * through AncientDate.toSQLString, and any other type uses toString.
	 */
	public String FormatField(Object o, int typ) {
		String s="null";
		if (o != null) {
			switch(typ) {
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					s="'"+substitute(o.toString(),"'","''")+"'";
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					AncientDate d;

					if (o instanceof AncientDate) {
						d=(AncientDate)o;
						} else if (o instanceof Date) {
							d=new AncientDate((Date)o);
						} else
					// assume a date string in sql format
					{
						d=new AncientDate(o.toString());
					}
					s=d.toSQLString();
					break;
				default:
					s=o.toString();
			}
		}
		return s;		
	}
	
	/**
	 * constructs SQL select condition based on values set into the non blank item in the Values array.
	 */
	public String getCondSQL(Object[] Values, String and) {
		if (desc==null) {
			try {
				setDesc();
			} catch (SQLException e) {
				System.out.println("DBTableDesc.getCondSQL(Object[] Values) call to setDesc() threw this exception "+e);
				e.printStackTrace();
				NumFields = 0;
				NumKeys = 0;
			}
		}
		String sql=null;
		for (int i=0;i<NumFields;i++) {
			Object obj = Values[i];
			if (obj != null) {
				if (obj.toString().length()==0) obj = null;
			}
			if ( obj != null ){
				if (sql==null) {
					sql=" ( "+getCondSQL(i,obj);
				} else {
					sql=sql+and+getCondSQL(i,obj);
				}
			}
		}
		if (sql==null) {
			sql="";
		} else {
			sql=sql+" ) ";
		}
		return sql;
	}
	
	/**
	 * formulates a partial SQL condition to be &quot;anded&quot; into a complete SQL where condition in order to
	 * query a particular field for a given value.
	 * INPUTS:<ul>
	 * <li>field the index of the field to use in the condition field values start with 0.</li>
	 * <li>value the value to query the field by, this is a raw value, not a string representation
	 * of the value, such as "'value'"</li>
	 * </ul>
	 **/
	public String getCondSQL(int field, Object value) {
		String cond="";
		if (field>=0 && field < NumFields) {
			DBFieldDesc d = desc[field];
			boolean isString = d.type==Types.CHAR || d.type==Types.VARCHAR || d.type==Types.LONGVARCHAR;
			boolean isNumber = d.type==Types.DECIMAL || d.type==Types.NUMERIC ||
				d.type==Types.BIGINT || d.type==Types.SMALLINT || d.type==Types.DOUBLE ||
				d.type==Types.FLOAT || d.type==Types.INTEGER || d.type==Types.REAL;
			
			String dbField=TableName+"."+d.Name;
			if (isString) {
				dbField = "UPPER("+dbField+")";
				value=value.toString().toUpperCase();
			}
			
			String s = FormatField(value,d.type);
			String oper=" ";

			if (s.indexOf('%')!=-1) {
				oper = " like ";								
			} else if ("><!=".indexOf(s.charAt(0))!=-1 || s.startsWith("not ") || s.startsWith("in (")) {
				oper = " ";
			} else if (isString) {
				oper = " like ";
				s = FormatField("%"+value+"%",d.type);								
			} else if (isNumber && s.indexOf(' ')!=-1) {
				s = "in ("+s+")";
			} else {
				oper = " = ";				
			}
			
			cond=dbField+oper+s;
		}
		return cond;
	}

	/**
	 * returns true if the field at index i is part of the primary key
	 * @param i integer index of field starting with 0
	 * @return boolean primary key indicator
	 **/
	public boolean isKey(int i) {
		boolean result=false;
		if (i >= 0 && i < NumFields ) {
			result=desc[i].is_key;
		}
		return result;
	}
	
	/**
	 * Returns key column names in column order, in an array sized by NumKeys.
	 */
	public String[] getKeys() {
		if (desc==null) {
			try {
				setDesc();
			} catch (SQLException e) {
				NumFields = 0;
				NumKeys = 0;
			}
		}
		String[] keys=new String[NumKeys];
		int j=0;
		for (int i=0;i<NumFields;i++) {
			DBFieldDesc d=desc[i];
			if (d.is_key) {
				keys[j++]=d.Name;
			}
		}
		return keys;
	}
		
	/**
	 * Compares only the key columns when any exist, otherwise every column, with unqualified
	 * names; a key ID holding 7 gives "ID = 7". Returns null when no column takes part.
	 */
	public String getUniqueWhereSQL(Object[] Values) {
		String sql="";
		if (desc==null) {
			try {
				setDesc();
			} catch (SQLException e) {
				System.out.println("DBTableDesc.getUniqueWhereSQL() call to setDesc() threw this exception "+e);
				e.printStackTrace();
				NumFields = 0;
				NumKeys = 0;
			}
		}
		boolean onlykeys=NumKeys>0;
		int j=0;
		for (int i=0;i<NumFields;i++) {
			DBFieldDesc d=desc[i];
			if (!onlykeys || d.is_key) {
				if (j != 0) sql=sql.concat(" and ");
				String s = FormatField(Values[i],d.type);
				String cond = " = ";
				if (s.indexOf('%')!=-1) cond = " like ";				
				sql=sql.concat(d.Name+cond+s);
				j++;
			}
		}
		if (j == 0) sql = null;
		return sql;
	}
	
	/**
	 * Property values are inserted as raw text, not through FormatField, so callers supply any
	 * quoting. Returns null when no column is a key.
	 */
	public String getKeyedWhereSQL(Properties p) {
		String sql="";
		if (desc==null) {
			try {
				setDesc();
			} catch (SQLException e) {
				NumFields = 0;
				NumKeys = 0;
			}
		}
		int j=0;
		for (int i=0;i<NumFields;i++) {
			DBFieldDesc d=desc[i];
			if (d.is_key) {
				if (j != 0) sql=sql.concat(" and ");
				String s = p.getProperty(d.Name);
				String cond = " = ";
				if (s.indexOf('%')!=-1) cond = " like ";				
				sql=sql.concat(d.Name+cond+s);
				j++;
			}
		}
		if (j == 0) sql = null;
		return sql;
	}
	
	/**
	 * Emits values by position with no column list, so Values must follow the column order read
	 * from metadata.
	 */
	public String getInsertString(Object[] Values) {
		String sql="insert into "+FullTableName+" values (";
		for (int i=0;i<NumFields;i++) {
			DBFieldDesc d=desc[i];
			String s = FormatField(Values[i],d.type);
			sql = sql.concat(s);
			if (i<NumFields-1) {
				sql = sql.concat(",");
			} else {
				sql = sql.concat(")");
			}
		}
		return sql;
	}

	/**
	 * Sets every column, keys included. When origValues is null and keys exist, the where clause
	 * comes from the key values in Values. If it is still null, the statement has no where clause
	 * and applies to every row.
	 */
	public String getUpdateString( Object[] Values, String origValues) {
		String sql="update "+FullTableName+" set ";
		for (int i=0;i<NumFields;i++) {
			DBFieldDesc d=desc[i];
			String s = FormatField(Values[i],d.type);
			sql = sql+d.Name+"="+s;
			if (i<NumFields-1) {
				sql = sql.concat(",");
			}
		}
		if (origValues == null  && NumKeys > 0) {
			origValues = getUniqueWhereSQL(Values);
		}
		if (origValues != null) {
			sql = sql.concat("\n where "+origValues);
		}			
		return sql;
	}
   
    /**
     * Uses numbered placeholders, so three columns give "values (:1,:2,:3)"; the last character is
     * dropped to remove the trailing comma.
     */
    public String getInsertPreparedString() {
        String sql="insert into "+FullTableName+" values (";
        for (int i=0;i<NumFields;i++) {
            sql = sql+":"+(i+1)+",";
        }
        int len=sql.length();
        sql=sql.substring(0,len-1);
        sql = sql+")";
        return sql;        
    }
    
    /**
     * Numbers placeholders as the insert form does; the loop stops one short so the last
     * assignment gets no comma.
     */
    public String getUpdatePreparedString( String origValues) {
        String sql="update "+FullTableName+" set ";
        int i=0;
        for (;i<NumFields-1;i++) {
            DBFieldDesc d=desc[i];
            sql = sql.concat(d.Name+"= :"+(i+1)+",");
        }
        sql = sql.concat( desc[i].Name+"= :"+(i+1));
        if ( origValues != null )
        {
            sql = sql.concat( " where " + origValues );
        }
        return sql;
    }
   /**
    * Nothing is executed when origValues is null; a successful delete is committed at once.
    */
   public void delete(String origValues) throws SQLException {
		if (desc==null) setDesc();
		if (origValues != null) {
			String sql="delete from "+FullTableName+"\n where "+origValues;
			executeUpdate(sql);
			commit();
		}
	}
	
	/**
	 * The row is chosen by getUniqueWhereSQL, so key columns are used when the table has any,
	 * otherwise every column.
	 */
	public void delete(Object[] Values) throws SQLException {
		if (desc==null) setDesc();
		String sql="delete from "+FullTableName+"\n where "+
			getUniqueWhereSQL(Values);
		executeUpdate(sql);
		commit();
	}
	
	/**
	 * On failure the exception is rethrown with the table name prefixed to its message; SQL state
	 * and error code are kept.
	 */
	public int insert(Object[] Values) throws SQLException {
		if (desc==null) setDesc();
		int rowcnt=-1000;
		String sql=getInsertString(Values);
		try {
			rowcnt=executeUpdate(sql);
		} catch (SQLException e) {
			throw(new SQLException("["+FullTableName+"] "+e.getMessage(),e.getSQLState(),e.getErrorCode()));
		}
		return rowcnt;
	}
	
	public int update(Object[] Values, String origValues) throws SQLException {
		if (desc==null) setDesc();
		int rowcnt=-1000;
		String sql=getUpdateString(Values,origValues);
		try {
			rowcnt=executeUpdate(sql);
		} catch (SQLException e) {
			throw(new SQLException("["+FullTableName+"] "+e.getMessage(),e.getSQLState(),e.getErrorCode()));
		}
		return rowcnt;
	}
	
	/**
	 * Takes DBSession.getConnection, while commit uses getLastConnection. LastSQL is set before
	 * executing, so it still holds the failing text after an error. Observers are notified only
	 * after success. The statement is closed in every case, and on failure the SQL goes to
	 * DBQuery.DisplaySQL before the exception is rethrown.
	 */
	private int executeUpdate(String sql) throws SQLException {
		Connection conn=DBSession.getConnection();
		Statement stmt=conn.createStatement();
		int rowcnt=-1;
		try {
			LastSQL=sql;
		  logSQL(sql);
			rowcnt=stmt.executeUpdate(sql);
			setChanged();
			notifyObservers();
		} catch (SQLException e) {
			DBQuery.DisplaySQL(sql);
			throw e;
		} finally {
			if (stmt != null) stmt.close();
		}
		return rowcnt;
	}

	/**
	 * Prints the SQL, then one line per field with its index, name and, when Values covers it, the
	 * value or "= null".
	 */
	private void DispSQLerror(String sql,Object[] Values, Exception e) {
		
		System.out.println("\n"+DBQuery.DisplaySQL(sql)+"\n");
		try {
			if (desc==null) setDesc();
			for (int i=0;i<NumFields;i++) {
				String s="["+i+" "+desc[i].Name+"] ";
				if (Values != null && i < Values.length) {
					if (Values[i]!=null) {
						s=s+"= ["+Values[i]+"]";
					} else {
						s=s+"= null";
					}
				}
				System.out.println(s);
			}
		} catch (SQLException e2) {
			System.out.println("DBTableDesc missing field information.\n");
			System.out.println("Also, unable to fetch 1st record of table to extract field descriptions\n");
		}
		System.out.println("SQL error with: "+e);
	}
	
	/**
	 * check the values to be saved in this table are valid.
	 * The return value, if not null, is a message to indicate what is incorrect
	 * about the data.
	 **/
	
	public String check(Object[] Values) {
		String msg = null;
		for (int i=0;i<NumFields;i++) {
			DBFieldDesc d=desc[i];
			if (	Values[i] == null  && !d.is_nullable) {
				if (msg == null) {
					msg = "["+TableName+"] "+d.Name;
				} else {
					msg = msg + ","+d.Name;
				}
			}
		}
		if (msg != null) {
			msg = msg + " required field(s) cannot be blank.";
		}
		return msg;
	}
	
	/**
	 * Any insert failure leads to an update. If that update changes zero rows, the original insert
	 * exception is thrown. Either failure prints origValues and LastSQL before propagating, and
	 * the commit runs only on success.
	 */
	public void save(Object[] Values, String origValues) throws SQLException {
		String err = check(Values);
		if (err != null) throw(new SQLException(err));
		try {
			insert(Values);
		} catch (SQLException e) {
			int cnt=0;
			try {
				cnt=update(Values, origValues);
				if (cnt==0) throw(e);
			} catch (SQLException e2) {
				System.out.println("Could not update() in DBTableDesc.save() previous record keys = "+origValues+
				"\n"+LastSQL);
				throw e2;
			}
		}
		commit();
	}
	
	/**
	 * Returns an all-null array sized to NumFields, matching the index layout the builders expect.
	 */
	public Object[] emptyValues() throws SQLException {
		Object[] Values =new Object[NumFields];
		for (int i=0;i<Values.length;i++) {
			Values[i]=null;
		}
		return Values;
	}
	
	/**
	 * Only the result set's metadata is read, not its rows. The ROWNUM predicate limits the select
	 * to one row.
	 */
	public void setDesc() throws SQLException {

		String sql = "select * from "+FullTableName+" where ROWNUM = 1";
		Connection conn=DBSession.getConnection();
		Statement myStmt = conn.createStatement();
		try {
		  LastSQL=sql;
			logSQL(sql);
			myStmt.executeQuery(sql);
			ResultSet mySet = myStmt.getResultSet();
			ResultSetMetaData md = mySet.getMetaData();
			setDesc(md);
		} finally {
			myStmt.close();
		}
	}

	/**
	 * JDBC column indexes are 1-based and desc is 0-based. Nullability becomes "NO", "YES", or ""
	 * when unknown. Key flags are then read by LookupKeys.
	 */
	public void setDesc(ResultSetMetaData md) throws SQLException {
		
		try {
		NumFields=md.getColumnCount();
		desc = new DBFieldDesc[NumFields];
		for (int i=1;i<=NumFields;i++) {
			String nam=md.getColumnName(i);
			int  typ=md.getColumnType(i);
			int  col=md.getColumnDisplaySize(i);
				int  nul=md.isNullable(i);
				String isnul="";
				if (nul==ResultSetMetaData.columnNoNulls) isnul="NO";
				if (nul==ResultSetMetaData.columnNullable) isnul="YES";
				desc[i-1]=new DBFieldDesc(nam, typ, isnul, col);
			}
			LookupKeys();
		} catch (SQLException e) {
			System.out.println("Error storing Table Description: "+e);
			throw e;
		}
	}

	/**
	 * Clears every key flag, then flags each named field it finds; names that match no field are
	 * ignored.
	 */
	public void setKeys(String[] keys) {
		NumKeys = 0;
		for (int i=0;i<NumFields;i++) {
			desc[i].is_key=false;
		}
		for (int i=0;i<keys.length;i++) {
			int j=getFieldIndex(keys[i]);
			if (j != -1) {
				desc[j].is_key=true;
				NumKeys++;
			}
		}
	}
	
	/**
	 * Column 4 of the getPrimaryKeys result is the key column's name. Names that match no loaded
	 * field are ignored.
	 */
	private void LookupKeys() throws SQLException {
		if (desc == null) setDesc();
		Connection conn = DBSession.getConnection();
		DatabaseMetaData dbinfo=conn.getMetaData();

		LastSQL="DatabaseMetaData.getPrimaryKeys(null, "+SchemaName+", "+TableName+"); ";
		NumKeys = 0;
		ResultSet rs = dbinfo.getPrimaryKeys(null, SchemaName, TableName);
		int i=0;
		while (rs.next()) {
			String nam = rs.getString(4);
			int j=getFieldIndex(nam);
			if (j != -1) {
				desc[j].is_key=true;						
				NumKeys++;
			}
			i++;
		}
		rs.close();

	}
	

	/**
	 * Builds the description from DatabaseMetaData.getColumns on a separate new connection, which
	 * is closed on success. Columns 4, 5, 7 and 18 are the column name, JDBC type, size and
	 * nullability text. Key flags are then filled from getPrimaryKeys on the same connection.
	 */
	public void LookupTableInfo() throws SQLException {
		// commit any pending work on the last connection
		cleanup();
		
		DBFieldDescVector tempDesc=new DBFieldDescVector();
		
		try {
			
			Connection conn = DBSession.getNewConnection();
			DatabaseMetaData dbinfo=conn.getMetaData();
			ResultSet rs = dbinfo.getColumns(null,SchemaName,TableName,"%");
			String last_cat=null;
			String last_schema=null;
			String last_table=null;
			int i=0;
			while (rs.next()) {
				String cat = rs.getString(1);
				String schema = rs.getString(2);
				String table = rs.getString(3);
				String nam = rs.getString(4);
				int typ = rs.getInt(5);
				int col = rs.getInt(7);
				String isnul = rs.getString(18);
					
				// The table pattern can match several tables, so reading stops at the first row
				// whose catalog, schema or table differs from the previous one, keeping only the
				// first table's columns.
				if (last_cat != null && !last_cat.equals(cat)) break;
				last_cat = cat;
					
				if (last_schema != null && !last_schema.equals(schema)) break;
				last_schema = schema;

				if (last_table != null && !last_table.equals(table)) break;
				last_table = table;						
				
				tempDesc.append(new DBFieldDesc(nam,typ,isnul,col));
				i++;
			}
			NumFields=i;
			
				//set descriptors to temporary descriptors
			desc = new DBFieldDesc[NumFields];
			tempDesc.copyInto(desc);
			
			NumKeys = 0;
			rs = dbinfo.getPrimaryKeys(null, SchemaName, TableName);
			i=0;
			while (rs.next()) {
				String nam = rs.getString(4);
				int j=getFieldIndex(nam);
				if (j != -1) {
					desc[j].is_key=true;						
					NumKeys++;
				}
				i++;
			}					
			conn.close();
			} catch (SQLException e) {
				System.out.println("*** Error retreiving databaseMetaData "+SchemaName+
					", "+TableName+",%   in DBTableDesc.LookupTableInfo()");
				throw e;
			}
	}

	/**
	 * Delegates to the handler set through setNewUniqueHandler and throws when none is set.
	 */
	public void makeNewUniqueKeys(DBRecord rec) throws SQLException{
		if (newUniqueHandler != null) {
			newUniqueHandler.makeNewUniqueKeys(rec);
		} else {
			throw(new SQLException("DBTableDesc::makeUniqueRecord() called with no new unique record handler set."));
		}
	}
	
	NewUniqueHandler newUniqueHandler = null;
	
	public NewUniqueHandler getNewUniqueHandler() {
		return newUniqueHandler;
	}

	public void setNewUniqueHandler(NewUniqueHandler new_handler) {
		newUniqueHandler = new_handler;
	}
	
	
    
	
	/**
	 * Runs after each successful write from executeUpdate, so DBSession's cached query results are
	 * discarded before observers are told.
	 */
	public void notifyObservers() {
		DBSession.removeCachedQueryResults();
		super.notifyObservers();
	}



}
