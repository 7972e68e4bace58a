/*
 * Keeps an ordered list of records from one table together with a cursor, so a caller can step
 * through, fill and query rows as a group. Record 0 acts as the template: new records are made by
 * copying its structure, and field indexes are resolved against it. load replaces the list with
 * rows fetched by a select statement. getQBECond and getSQLLink turn the records into a
 * where-clause joined to the parent's table on the keys both tables share. save, insert, update
 * and delete apply the same operation to each record in list order.
 */
package NCTR.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBRecGroup
{
  private DBRecordVector  list = null;
  /**
   * Zero-based index of the current record; getCurRecNum reports it one-based.
   */
  private int  cursor = 0  ;
  /**
   * Counts the records added through add and is reset only by emptyList.
   */
  private int  numRec = 0  ;

  public DBRecGroup()
  {
  }

  public DBRecGroup(String name,DBRecord parent) throws SQLException
  {
    this(DBSession.getDBTableDesc(name),parent);
  }

  public DBRecGroup(DBTableDesc tableDesc,DBRecord myParent) throws SQLException
  {
    // The group starts with exactly one record, which later copies take their structure from.
    list  = new DBRecordVector();
    DBRecord s = new DBRecord(tableDesc,myParent,false);
    add(s);
  }

  public String  toString()
  {
    return "DBRecGroup:: cursor = "+cursor+" numRec = "+numRec+" \n "+list.toString();
  }

  private void emptyList()
  {
    list.removeAllElements();
    cursor = 0;
    numRec = 0;
  }

  public void empty()
  {
    DBRecord r=list.getRecord(0);
    // Rebuilds only when there is more than one record or the single record holds data; with
    // numRec 3, record 0's structure is copied, the list cleared, and the blank copy added back,
    // leaving numRec 1.
    if (numRec!=1 || !(r.isEmpty()))
    { r = r.copyStructure();
      emptyList();
      r.empty();
      add(r);
    }
  }

  public void prev()
  {
    if (cursor>0)
      cursor--;
  }

  public void next()
  {
    // Stepping past the last record appends a fresh copy of record 0's structure, so the cursor
    // still indexes a record; with numRec 2 and cursor 1, next gives cursor 2 and numRec 3.
    cursor++;
    if (cursor>=numRec)
      add(list.getRecord(0).copyStructure());
  }

  public void add(DBRecord r)
  {
    list.append(r);
    numRec++;
  }

  public void addField(String col,Object value) throws SQLException
  {
    int i = getFieldIndex(col);
    addField(i,value);
  }

  public void addField(int i,Object value) throws SQLException
  {
    // advance to the first record whose field is still unset
    while (getField(i)!=null)
      next();
    // The search starts at the current cursor, not at record 0, and ends on a newly appended blank
    // record if every record from there on already has the field set.
    setField(i,value);
  }

  public DBFieldDesc getFieldDesc(String field)
  {
    int i = getDesc().getFieldIndex(field);
    // A result of -1 means the table has no such field, and null is returned.
    if (i==-1)
      return null;
    return getFieldDesc(i);
  }

  public DBFieldDesc getFieldDesc(int col)
  {
    return getDesc().getFieldDesc(col);
  }

  public int getFieldIndex(String field) throws SQLException
  {
    // Every record shares record 0's structure, so its indexes are valid for all of them.
    return list.getRecord(0).getFieldIndex(field);
  }

  public Object  getField(String col) throws SQLException
  {
    int i = getFieldIndex(col);
    return getField(i);
  }

  public Object  getField(int i)
  {
    return list.getRecord(cursor).getField(i);
  }

  public Object[]  getColumn(String col) throws SQLException
  {
    int i = getFieldIndex(col);
    return getColumn(i);
  }

  public Object[]  getColumn(int i)
  {
    // One entry per record, in list order.
    Object[] col = new Object[numRec];
    for (int r=0;r<numRec;r++)
      col[r] = list.getRecord(r).getField(i);
    return col;
  }

  public String getQBECond(String and)
  { String qbe=null;
    for (int r=0;r<numRec;r++)
    { String s = list.getRecord(r).getQBECond(and);
      // Null or empty per-record conditions are skipped; the rest are joined with the given
      // separator, which is also passed on to each record.
      if (s!=null && s.length()>0)
      { if (qbe==null)
        { qbe = s;
        }
        else
        { qbe += and+s;
        }
      }
    }
    // If no record yields a condition, the result is the empty string rather than the parent link
    // alone.
    if (qbe!=null)
    { qbe = getSQLLink()+" AND ( "+qbe+" ) ";
    }
    else
    { qbe="";
    }
    return qbe;
  }

  public String getSQLLink()
  { 
	String s=null;  
	  
    DBRecord r = list.getRecord(0);
    DBRecord p = r.getParent();
    DBTableDesc rdesc = r.getDesc();
    // Record 0 is expected to have a parent, since p is used without a check.
    DBTableDesc pdesc = p.getDesc();

    // join on every key of this record that the parent table also has
    String[]  keys = r.getKeys();
    for (int i=0;i<keys.length;i++)
    { 
      int index = pdesc.getFieldIndex(keys[i]);
      if (index!=-1)
      { 
        // With a key ID present in both tables, this yields parentTable.ID = childTable.ID.
        String link = pdesc.TableName+"."+keys[i]+" = "+rdesc.TableName+"."+keys[i] ;       
        if (s==null)
          s = link;
        else
          s+=" AND "+link;
      }
    }

    if (s==null)
      s = "";
    return s;
  }

  public void load(String sqlCondition) throws SQLException
  { DBRecord        r    = list.getRecord(0);
    DBTableDesc     desc = r.getDesc();

    // The list is cleared, but r is kept as the template and blanked, so it can be added back as
    // the lone record when no rows match.
    emptyList();
    r.empty();
    // A null condition leaves the group with no records.
    if (sqlCondition==null) return;
    String sql = "select * from "+desc.FullTableName+" ";
    // The Where keyword is prepended unless the condition already starts with where in any case; a
    // condition shorter than five characters is compared whole.
    String s   = sqlCondition.length()>=5 ? sqlCondition.substring(0,5) : sqlCondition;
    if (!s.equalsIgnoreCase("where"))
      sql+="Where ";
    sql+=sqlCondition;

    Statement  myStmt = null;
    try
    { Connection conn = DBSession.getConnection();
      myStmt  = conn.createStatement();
      myStmt.executeQuery(sql);
      ResultSet mySet  = myStmt.getResultSet();
      if (mySet==null)
        return;
      ResultSetMetaData  md   = mySet.getMetaData();
      // Refreshes the table description from the query's metadata so NumFields matches the
      // returned columns.
      desc.setDesc(md);
      int NumFields = desc.getNumFields();
      Object[] val = new Object[NumFields];
      int      cnt = 0;
      while (mySet.next())
      {
        for (int i=0;i<NumFields;i++)
          val[i] = mySet.getObject(i+1);
        DBRecord n = r.copyStructure();
        n.setFields(val,sqlCondition);
        add(n);
        cnt++;
      }
      // keep one empty record when nothing was found
      if (cnt==0)
        add(r);
    }
    catch (SQLException e) // error sending query
    {
      System.out.println("** Error with DBRecGroup::load(String sql) in thread : "+Thread.currentThread()+" sql = \n"+sql);
      System.out.println(e);
      // The exception is rethrown after logging; the finally block still closes the statement.
      throw e;
    }
    finally
    {
      try
      { if (myStmt != null)
          myStmt.close();
      }
      catch (SQLException e) {}
    }
  }

  public int getCurRecNum()
  {
    return cursor+1;
  }

  public String getTableName()
  {
   return getDesc().TableName;
  }

  public int getRecordCount()
  {
   return numRec;
  }

  /**
   * An out-of-range index returns null instead of throwing.
   */
  public DBRecord getRecord(int i)
  { if (i>=0 && i<numRec)
     return list.getRecord(i);
    else
      return null;
  }

  public DBRecord getCurRecord()
  {
    return list.getRecord(cursor);
  }

  public DBTableDesc  getDesc()
  {
    // The description comes from the current record.
    return list.getRecord(cursor).getDesc();
  }

  public boolean isTable(String table)
  {
    DBTableDesc d = getDesc();
    boolean match = (table.equalsIgnoreCase(d.TableName) || table.equalsIgnoreCase(d.FullTableName));
    return match;
  }

  public void setField(String col,Object value) throws SQLException
  {
    int i = getFieldIndex(col);
    setField(i,value);
  }

  public void setField(int i,Object value) throws SQLException
  {
    list.getRecord(cursor).setField(i,value);
  }

  public void setColumn(String name,Object col) throws SQLException
  {
    setColumn(getFieldIndex(name),col);
  }

  public void setColumn(String name,Object[] col) throws SQLException
  {
    setColumn(getFieldIndex(name),col);
  }

  public void setColumn(int index,Object[] col) throws SQLException
  {
    // grow the group so every value gets a record
    int missing = col.length-numRec;
    // When col is not longer than the group, nothing is added; with numRec 2 and four values, two
    // records are appended.
    for (int i=0;i<missing;i++)
      add(list.getRecord(0).copyStructure());
    int r;
    for (r=0;r<numRec && r<col.length;r++)
      list.getRecord(r).setField(index,col[r]);
    // Records beyond the end of col get the field set to null.
    for (;r<numRec;r++)
      list.getRecord(r).setField(index,null);
  }

  public void setColumn(int index,Object col) throws SQLException
  {
    for (int r=0;r<numRec;r++)
      list.getRecord(r).setField(index,col);
  }
  
  public void setKey(String name,Object col) throws SQLException
  {
    for (int r=0;r<numRec;r++)
      list.getRecord(r).setKey(name,col);
  }

  public void setKey(String name,Object[] col) throws SQLException
  {
    int r;
    // Keys are assigned by position, and surplus records get a null key.
    for (r=0;r<numRec && r<col.length;r++)
      list.getRecord(r).setKey(name,col[r]);
    for (;r<numRec;r++)
      list.getRecord(r).setKey(name,null);
  }

  public void setSeq(String name,int init) throws SQLException
  {
    for (int r=0;r<numRec;r++)
      list.getRecord(r).setKey(name,new Integer(init++));
  }

  public void inherit(String name) throws SQLException
  {
    for (int r=0;r<numRec;r++)
      list.getRecord(r).inherit(name);
  }

  public void save() throws SQLException
  {
    // Loops over list.size() rather than numRec.
    for (int i=0;i<list.size();i++)
    { 
      list.getRecord(i).save();
    }
  }

  public void delete() throws SQLException
  {
    for (int i=0;i<list.size();i++)
    { 
      list.getRecord(i).delete();
    }
  }

  public void insert() throws SQLException
  {
    for (int i=0;i<list.size();i++)
    { 
      list.getRecord(i).insert();
    }
  }

  public void update() throws SQLException
  {
    for (int i=0;i<list.size();i++)
    { 
      list.getRecord(i).update();
    }
  }

  public int getNumberOfRecords()
  {
    // Counts list entries directly, whereas getRecordCount returns the numRec counter.
    return list.size();
  }

}
