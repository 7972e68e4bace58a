package NCTR.database.schema;

import NCTR.database.Field;
import NCTR.util.Pair;

import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A class for exporting the XML content of a database. */

public class DataExporter {

  protected Schema           dbSchema;
  protected Connection       dbConn;
  protected Map<Pair<String,String>, String>  specialQueries;
  protected DateFormat       dateTimeFmt;
  protected DateFormat       dateFmt;

  public DataExporter (Schema db_schema, Connection conn,
                       Map<Pair<String,String>,String> special_queries) {
    dbSchema = db_schema;
    dbConn = conn;
    // A null map becomes an empty one so lookups need no null check. Parent-reference keys are
    // (referenced table, referenced key field). Child-list keys are (child table, foreign key
    // field). Each query takes exactly one parameter.
    specialQueries = special_queries != null ? special_queries : new HashMap<Pair<String,String>,String>();
    // SimpleDateFormat is not thread-safe, so one exporter should not be used by several threads
    // at once.
    dateTimeFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:Z");
    dateFmt = new SimpleDateFormat("yyyy-MM-dd");
  }

    /** @param start_table name of the table at which to start extracting records
    * @param record_filter a WHERE clause to be applied to the records in the starting table, or null
    * @param exclude_links database links referenced by the start_table that should be excluded, in the form <start_table, destination_table> */
  public void exportRecords (String start_table, String record_filter, Set<Pair<String,String>> exclude_links, Writer w)
                             throws SQLException, IOException {
    Field[] fields = dbSchema.getFieldsForTable(start_table);
    if (fields == null)
      throw new IllegalArgumentException("Table \"" + start_table + "\" not found in schema.");
    w.write("<?xml version=\"1.0\"?>\n\n");
    // write out the root element for the entire document:
    String root_el = writeRecordListOpeningTag(start_table, null, fieldNamesAsString(fields, " "), null, w);
    writeRecordsForTable(start_table, record_filter, exclude_links, w);
    w.write("</" + root_el + ">");
  }


  protected void writeRecordsForTable (String start_table, String record_filter, Set<Pair<String,String>> exclude_links, Writer w)
                           throws SQLException, IOException {
    Field[] fields = dbSchema.getFieldsForTable(start_table);
    if (fields == null)
      throw new IllegalArgumentException("Table \"" + start_table + "\" not found in schema.");
    // The column list comes from the fields array, in that order. record_filter is inserted after
    // WHERE exactly as given, and null selects every row.
    String qry = "SELECT " + fieldNamesAsString(fields, ",") + " FROM " + start_table
                 + (record_filter != null ? " WHERE " + record_filter : "");
    Statement stmt = dbConn.createStatement();
    ResultSet rs = stmt.executeQuery(qry);
    while (rs.next()) {
      // write out the start of the record:
      String rcd_el_name = writeRecordOpeningTag(start_table, w);
      // write out all of this record's non-foreign-key fields:
      for (int fix = 0;  fix < fields.length;  fix++) {
        Object val = rs.getObject(fix + 1);
        // A foreign key field is written here only when its value is NULL, and writeFieldElement
        // writes nothing for NULL. So foreign key columns never appear as plain field elements.
        if (fields[fix].foreignTableReferenced() == null || val == null)
          writeFieldElement(fields[fix].fieldName(), val, w);
      }
      // write out the parent tables referenced by this table's foreign keys:
      if (exclude_links == null)
        exclude_links = new HashSet<Pair<String,String>>();
      for (int fix = 0;  fix < fields.length;  fix++) {
        // This second pass reads each column by the same index as the first. That holds only
        // because the SELECT lists the columns in the order of the fields array.
        Object val = rs.getObject(fix + 1);   // get the value of the current fk field
        if (fields[fix].foreignTableReferenced() != null && val != null) {
          // A link is a (from table, to table) pair. It is skipped here when the caller has
          // excluded it, which is how a walk that came down from a parent avoids going straight
          // back up to it.
          if (!exclude_links.contains(Pair.make(start_table, fields[fix].foreignTableReferenced()))) {
            // write out a fk reference/link to this parent table:
            String fk_ref_el_name = writeFkRefOpeningTag(fields[fix], w);
            // ... then write out the records from the parent table pointed to by this fk
            String special_qry = specialQueries.get(Pair.make(fields[fix].foreignTableReferenced(),
                                                              fields[fix].primaryKeyReferenced()));
            if (special_qry == null) {
              // The set is copied so the added back link applies only to this branch. Sibling
              // foreign keys and child lists of the current record still see the caller's original
              // exclusions.
              Set<Pair<String, String>> exclude_links_plus_link_back = new HashSet<Pair<String,String>>(exclude_links);
              // Adding (parent, this table) stops the parent's child-table scan from listing this
              // table again. Without it, parent and child would keep exporting each other forever.
              exclude_links_plus_link_back.add(Pair.make(fields[fix].foreignTableReferenced(), start_table));
              writeRecordsForTable(fields[fix].foreignTableReferenced(),
                                   fields[fix].primaryKeyReferenced() + " = " + sqlStringForValue(val),
                                   exclude_links_plus_link_back, w);
            }
            else {
              PreparedStatement special_qry_pstmt = dbConn.prepareStatement(special_qry);
              // The special query's single parameter receives the raw foreign key value. Its rows
              // are written flat, with no further walking along links.
              special_qry_pstmt.setObject(1, val);
              ResultSet sq_rs = special_qry_pstmt.executeQuery();
              writeResultSetRecords(sq_rs, fields[fix].foreignTableReferenced(), w);
              sq_rs.close();
            }            
            // close off parent-table reference/link:
            w.write("</" + fk_ref_el_name + ">\n");
          }
        }
      }
      // write out child tables pointing back to this one:
      Iterator<String> child_table_it = childTablesOf(start_table, exclude_links).iterator();
      while (child_table_it.hasNext()) {
        String child_table = child_table_it.next();
        Field[] child_fields = dbSchema.getFieldsForTable(child_table);
        for (int cfix = 0;  cfix < child_fields.length;  cfix++) {
          // A child table with several foreign keys to this table gets a separate record list for
          // each of them.
          if (child_fields[cfix].foreignTableReferenced() != null && child_fields[cfix].foreignTableReferenced().equals(start_table)) {
            // get the PK of the current record in the parent (lookup) table:
            Object this_rcd_pk_val = getFieldVal(child_fields[cfix].primaryKeyReferenced(), rs, fields);
            if (this_rcd_pk_val == null) {
              throw new IllegalArgumentException("Referenced primary key field \"" + child_fields[cfix].primaryKeyReferenced()
                                                 + "\" not found in parent table " + start_table + ".");
            }
            // Child-list special queries are keyed by the child's foreign key field, not by the
            // referenced key.
            String special_qry = specialQueries.get(Pair.make(child_table, child_fields[cfix].fieldName()));
            String child_rcd_list_el_name;
            if (special_qry == null) {
              String fields_str = fieldNamesAsString(child_fields, " ");
              child_rcd_list_el_name = writeRecordListOpeningTag(child_table, child_fields[cfix].fieldName(), fields_str, null, w);
              Set<Pair<String,String>> exclude_links_plus_link_back = new HashSet<Pair<String,String>>(exclude_links);
              exclude_links_plus_link_back.add(Pair.make(child_table, start_table));
              // sqlStringForValue quotes strings and doubles embedded quotes, so O'Brien becomes
              // 'O''Brien'. Other values are written with toString().
              String child_rcd_filter = child_fields[cfix].fieldName() + " = " + sqlStringForValue(this_rcd_pk_val);
              // write out the child records pointing to the current record:
              writeRecordsForTable(child_table, child_rcd_filter, exclude_links_plus_link_back, w); 
            }
            else {
              PreparedStatement special_qry_pstmt = dbConn.prepareStatement(special_qry);
              // Here the parameter is the current record's referenced primary key value.
              special_qry_pstmt.setObject(1, this_rcd_pk_val);
              ResultSet special_rs = special_qry_pstmt.executeQuery();
              String fields_str = fieldNamesAsString(special_rs, " ");
              // flat="true" marks lists whose records come from a special query. Their field-list
              // is taken from the result columns, not from the schema.
              child_rcd_list_el_name = writeRecordListOpeningTag(child_table, child_fields[cfix].fieldName(), fields_str, "flat=\"true\"", w);
              writeResultSetRecords(special_rs, child_table, w);
              special_rs.close();
            }
            // write out closing tag for the entire list of child records:
            w.write("\n</" + child_rcd_list_el_name + ">\n\n");
          }
        }  // end:  for each child fk field in child_table
      }  // end:  for each child_fk_name pointing to the current table
      // write out the closing tag of this record:
      w.write( "\n</" + rcd_el_name + ">\n\n");
    }
  }


  /** Writes the given ResultSet records to the writer as part of the named record list.  This can be useful for writing out
    * the records found with non-standard SQL queries.
    * <br/><br/>
    * The ResultSet need not be based on a select of a contiguous set of columns (as matched to those in the table's schema);
    * it could span multiple tables and could include other query result elements that are not directly derived from the tables'
    * schemas, such as mathematically calculated expressions. */
  public void writeResultSetRecords (ResultSet rs, String table_name, Writer w) throws SQLException, IOException {
    ResultSetMetaData rs_meta_data = rs.getMetaData();
    int num_cols = rs_meta_data.getColumnCount();
    // This reads the result set to its end. Column names come from the result metadata, not the
    // schema, and the caller closes the result set.
    while (rs.next()) {
      // write out the opening tag of this record:
      String el_name = writeRecordOpeningTag(table_name, w);
      for (int cnum = 1;  cnum <= num_cols;  cnum++) {
        writeFieldElement(rs_meta_data.getColumnName(cnum), rs.getObject(cnum), w);
      }
      // write out the closing tag of this record:
      w.write("</" + el_name + ">\n\n");
    }
  }


  /** Writes out the opening XML tag for a record of the given type and returns the name of the record element. */
  public String writeRecordOpeningTag (String table_name, Writer w) throws IOException {
    String el_name = elementNameForTable(table_name);
    w.write("\n<" + el_name + " db-entity-type=\"record\">\n\n");
    return el_name;
  }


    /** Writes the opening XML tag for a list of records of the given type and (optionally) the foreign key to which they refer.
      * @return the name of the list element */
  public String writeRecordListOpeningTag (String table_name, String child_fk_name, String field_names_str,
                                           String extra_attrs_str,  Writer w) throws IOException {
    String el_name = recordListElementNameForTable(table_name, child_fk_name);
    w.write("\n<" + el_name + " db-entity-type=\"record-list\" ");
    if (child_fk_name != null)
      w.write("\nforeign-key-name=\"" + escape(child_fk_name) + "\" ");
    if (field_names_str != null)
      w.write("\nfield-list=\"" + field_names_str + "\" ");
    if (extra_attrs_str != null)
      w.write(extra_attrs_str);
    w.write(" >\n\n");
    return el_name;
  }


  /** Writes the opening XML tag for a record's reference to a parent record (through a foreign key),
    * and returns the name of the fk reference element. */
  public String writeFkRefOpeningTag (Field f, Writer w) throws IOException {
    String el_name = elementNameForTable(f.foreignTableReferenced()) + "-reference";
    w.write("\n<" + el_name + " db-entity-type=\"reference\" foreign-key-name=\"" + f.fieldName() + "\">\n");
    return el_name;
  }


  /** Writes out an XML element for the given field to the writer. */
  public void writeFieldElement (String field_name, Object val, Writer w) throws IOException {
    String field_el = elementNameForField(field_name);
    // NULL values produce no element. This matches minOccurs="0", which xsField gives to fields
    // not known to be non-nullable.
    if (val != null) {
      // convert each value to a string, and (if necessary) account for Java's limitations on its default ISO-date formatting:
      String val_str;
      if (val instanceof Timestamp) {
        val_str = isoDateTimeString((Timestamp) val);
      }
      else if (val instanceof java.sql.Date) {
        val_str = isoDateString((java.sql.Date) val);
      }
      else if (val instanceof Blob) {
        // BLOBs cannot be written out in their raw form in the exported XML, so a "not-supported" message is written out:
        val_str = "http://blob/export/not/supported/yet";
      }
      else {
        val_str = val.toString();
      }
      w.write("<" + field_el + ">" + escape(val_str) + "</" + field_el + ">\n");
    }
  }


  /** Write out a W3C XML schema for the data in this database Schema starting with the given table and branching out
      along the foreign keys of each successive table.
    * @param start_table name of the table at which to start exploring
    * @param exclude_links database links referenced by the start_table that should be excluded, in the form <start_table, destination_table>*/
  public void writeW3CXSchema (String start_table, Set<Pair<String,String>> exclude_links, Writer w)
                                   throws SQLException, IOException {
    // write out an XSchema standard document definition:
    w.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n");
    // write out the top-level definition of the table to be processed:
    w.write("<xs:element name=\"" + recordListElementNameForTable(start_table, null) + "\" "
            + "type=\"" + recordListTypeNameForTable(start_table) + "\"/>\n\n");
    // write out the list-of-records type defined as starting with the top-level table:
    w.write(xsRecordListType(recordListTypeNameForTable(start_table), start_table) + "\n\n");
    // write out the remainder of the table definitions (i.e., the ones for the tables encountered during extraction):
    Map<String,String> table_defs = xsDefsForTablesReachableFrom(start_table, exclude_links);
    // Definitions come out in HashMap order. Top-level XML Schema definitions may appear in any
    // order.
    Iterator<String> table_def_it = table_defs.values().iterator();
    while (table_def_it.hasNext()) {
      w.write(table_def_it.next());
      w.write("\n\n\n");  // write some extra space between table definitions for better human readability
    }
    // write out the closing tag of the outer schema element:
    w.write("</xs:schema>");
  }


    /** Returns the definitions of the start_table and of all tables reachable from it, searched recursively
       along foreign keys in both directions.
      * @param start_table name of the table at which to start exploring
      * @param exclude_links database links referenced by the start_table that should be excluded, in the form <start_table, destination_table>*/
  protected Map<String,String> xsDefsForTablesReachableFrom (String start_table, Set<Pair<String,String>> exclude_links)
                           throws SQLException, IOException {
    Map<String,String> table_defs = new HashMap<String,String>();   // mapping of table names to xs definitions
    Field[] fields = dbSchema.getFieldsForTable(start_table);
    if (fields == null)
      throw new IllegalArgumentException("Table \"" + start_table + "\" not found in schema.");
    StringBuffer table_def_buf = new StringBuffer(300);
    table_def_buf.append("<xs:complexType name=\"" + typeNameForTable(start_table) + "\">\n"
                        + "<xs:sequence>\n");
    // add in all the non-foreign-key fields for this table:
    for (int fix = 0;  fix < fields.length;  fix++) {
      if (fields[fix].foreignTableReferenced() == null) {
        table_def_buf.append(xsField(fields[fix]));
      }
    }
    // add in the foreign tables referenced from this table:
    if (exclude_links == null)
      exclude_links = new HashSet<Pair<String,String>>();
    for (int fix = 0;  fix < fields.length;  fix++) {
      if (fields[fix].foreignTableReferenced() != null) {
        if (!exclude_links.contains(Pair.make(start_table, fields[fix].foreignTableReferenced()))) {
          table_def_buf.append(xsForeignTableRef(fields[fix]));
          String special_qry = specialQueries.get(Pair.make(fields[fix].foreignTableReferenced(),
                                                            fields[fix].primaryKeyReferenced()));
          if (special_qry == null) {
            // the parent table may point to more tables; need to process this one first before processing its references:
            Set<Pair<String,String>> exclude_links_plus_link_back = new HashSet<Pair<String,String>>(exclude_links);
            exclude_links_plus_link_back.add(Pair.make(fields[fix].foreignTableReferenced(), start_table));
            // Definitions from the recursion are merged by table name, so a table reached along
            // several paths keeps whichever definition was merged last.
            table_defs.putAll(xsDefsForTablesReachableFrom(fields[fix].foreignTableReferenced(), exclude_links_plus_link_back));
          }
          else {
            PreparedStatement special_qry_pstmt = dbConn.prepareStatement(special_qry);
            // The parameter is bound to NULL of the foreign key's JDBC type. The query runs only
            // so its column metadata can define the type, and any rows it returns are ignored.
            special_qry_pstmt.setNull(1, fields[fix].jdbcType());
            ResultSet sq_rs = special_qry_pstmt.executeQuery();
            // The query result's type is stored under the referenced table's name, so
            // typeNameForTable gives it the same name that xsForeignTableRef refers to.
            table_defs.put(fields[fix].foreignTableReferenced(), xsQueryResultRow(sq_rs, fields[fix].foreignTableReferenced()));
            sq_rs.close();
          }            
        }
      }
    }  // end:  for each field
    // process tables that have a foreign key referencing the current table:
    Iterator<String> child_table_it = childTablesOf(start_table, exclude_links).iterator();
    while (child_table_it.hasNext()) {
      String child_table = child_table_it.next();
      Field[] child_fields = dbSchema.getFieldsForTable(child_table);
      for (int cfix = 0;  cfix < child_fields.length;  cfix++) {
        // for each child table, add in all the fields pointing to the PK of current table:
        if (child_fields[cfix].foreignTableReferenced() != null && child_fields[cfix].foreignTableReferenced().equals(start_table)) {
          table_def_buf.append(xsRecordList(child_table, child_fields[cfix].fieldName()));
          String special_qry = specialQueries.get(Pair.make(child_table,
                                                            child_fields[cfix].fieldName()));
          if (special_qry == null) {
            // the child table may point to more tables; need to process this one first before processing its references:
            Set<Pair<String,String>> exclude_links_plus_link_back = new HashSet<Pair<String,String>>(exclude_links);
            exclude_links_plus_link_back.add(Pair.make(child_table, start_table));
            table_defs.putAll(xsDefsForTablesReachableFrom(child_table, exclude_links_plus_link_back));
          }
          else {
            PreparedStatement special_qry_pstmt = dbConn.prepareStatement(special_qry);
            special_qry_pstmt.setNull(1, child_fields[cfix].jdbcType());
            ResultSet sq_rs = special_qry_pstmt.executeQuery();
            table_defs.put(child_table, xsQueryResultRow(sq_rs, child_table));
            sq_rs.close();
          }            
        }
      }
    }
    // add in the closing tags for the schema definition of the current table:
    table_def_buf.append("</xs:sequence>\n"
      + "<xs:attribute name=\"db-entity-type\" type=\"xs:string\" fixed=\"record\" use=\"required\"/>\n"
      + "</xs:complexType>\n");
    // The start table's definition is put last, so it replaces any definition of the same table
    // returned by the deeper recursive calls.
    table_defs.put(start_table, table_def_buf.toString());
    return table_defs;
  }


  /** Returns the XML schema definition for the named field. */
  public String xsField (Field f) {
    // Only fields known to be non-nullable are required. Every other field may be absent, because
    // NULL values are not written.
    return "<xs:element name=\"" + elementNameForField(f.fieldName()) + "\" "
           + "type=\"" + xsTypeForJdbcType(f.jdbcType()) + "\" "
           + (!f.isKnownToBeNotNullable() ? "minOccurs=\"0\"" : "")
           + "/>\n";
  }


  /** Returns the definition for a foreign table reference containing the given field.  Not for defining individual referenced records (see xsRecordList). */
  public String xsForeignTableRef (Field fk) {
    // The "-reference" suffix must match the element name written by writeFkRefOpeningTag. The
    // inner record is optional because a special query may return no rows.
    return "<xs:element name=\"" + elementNameForTable(fk.foreignTableReferenced()) + "-reference\">\n"
      + "<xs:complexType>\n"
      + "<xs:sequence>\n"
      + "<xs:element name=\"" + elementNameForTable(fk.foreignTableReferenced()) + "\" "
      + "type=\"" + typeNameForTable(fk.foreignTableReferenced()) + "\" minOccurs=\"0\"/>\n"
      + "</xs:sequence>\n"
      + "<xs:attribute name=\"db-entity-type\" type=\"xs:string\" fixed=\"reference\" use=\"required\"/>\n"
      + "<xs:attribute name=\"foreign-key-name\" type=\"xs:string\" use=\"required\"/>\n"
      + "</xs:complexType>\n"
      + "</xs:element>\n";
  }


  /** Returns the XML schema definition for a list of records, where each record may have one or more child records pointing to the field
    * with this name as a foreign key. */
  public String xsRecordList (String child_table, String child_fk_name) {
    return "<xs:element name=\"" + recordListElementNameForTable(child_table, child_fk_name) + "\">\n"
        + xsRecordListType(null, child_table) + "\n"
        + "</xs:element>\n";
  }


  /** Returns the inner xs:complexType definition for a record list. */
  public String xsRecordListType (String type_name, String table) {
    // With a null type_name the type is anonymous, as when nested inside xsRecordList. The
    // optional attributes cover everything writeRecordListOpeningTag may write: foreign-key-name,
    // field-list and flat.
    return "<xs:complexType " + (type_name != null ? "name=\"" + type_name + "\"" : "") + ">\n"
      + "<xs:sequence>\n"
      +    "<xs:element name=\"" + elementNameForTable(table) + "\" "
      +       "type=\"" + typeNameForTable(table) + "\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n"
      + "</xs:sequence>\n"
      + "<xs:attribute name=\"db-entity-type\" type=\"xs:string\" fixed=\"record-list\" use=\"required\"/>\n"
      + "<xs:attribute name=\"foreign-key-name\" type=\"xs:string\"/>\n"
      + "<xs:attribute name=\"field-list\" type=\"xs:NMTOKENS\"/>\n"
      + "<xs:attribute name=\"flat\" type=\"xs:boolean\" fixed=\"true\"/>\n"
      + "</xs:complexType> ";
  }


  /** Returns the XML schema definition for a set of query result records that are used in place of an actual table. */
  public String xsQueryResultRow (ResultSet rs, String table_name) throws SQLException {
    StringBuffer row_def_buf = new StringBuffer();
    row_def_buf.append("<xs:complexType name=\"" + typeNameForTable(table_name) + "\">\n"
                        + "<xs:sequence>\n");
    ResultSetMetaData rs_meta_data = rs.getMetaData();
    int num_cols = rs_meta_data.getColumnCount();
    for (int cix = 0;  cix < num_cols;  cix++) {
      int col_num = cix + 1;
      // Every column is optional because its nullability is not checked.
      row_def_buf.append("<xs:element name=\"" + elementNameForField(rs_meta_data.getColumnName(col_num)) + "\" "
                         + "type=\"" + xsTypeForJdbcType(rs_meta_data.getColumnType(col_num)) + "\" "
                         + "minOccurs=\"0\"/>\n");
    }
    row_def_buf.append("</xs:sequence>\n"
      + "<xs:attribute name=\"db-entity-type\" type=\"xs:string\" fixed=\"record\" use=\"required\"/>\n"
      + "</xs:complexType>\n");
    return row_def_buf.toString();
  }


  /** Returns the closest corresponding W3C XML schema type for a given JDBC type. */
  public String xsTypeForJdbcType (int jdbc_type) {
    switch (jdbc_type) {
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.TINYINT:
        return "xs:integer";
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.DECIMAL:
        return "xs:decimal";      
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return "xs:string";
      case Types.DATE:
        return "xs:date";
      case Types.TIME:
        return "xs:time";
      case Types.TIMESTAMP:
        return "xs:dateTime";
      case Types.BLOB:
        return "xs:anyURI";
      default:
        // Any other type, such as BIT or BOOLEAN, throws here. That aborts the whole schema write.
        throw new IllegalArgumentException("Unsupported column type in xsTypeForJdbcType: " + jdbc_type);
    }
  }


  /** Returns the XML element name that should be used for a DB field with the given name.
  * This method can be overridden in order to customize mappings of field names to XML elements. */
  protected String elementNameForField (String fieldname) {
    return escape(fieldname.toLowerCase());
  }

  /** Returns the XML element name that should be used for a DB table with the given name.
  * This method can be overridden in order to customize mappings of table names to XML elements. */
  protected String elementNameForTable (String table) {
    String uq_table = unqualify(table);   // "something_like this" -> "Something_like this"
    // The first character is upper-cased without escaping and the rest is lower-cased and escaped,
    // so "sch1.ORDER_ITEMS" becomes "Order_items". An empty name makes charAt(0) throw.
    return Character.toUpperCase(uq_table.charAt(0)) + escape(uq_table.substring(1).toLowerCase());
  }

  /** Returns the XML element type that should be used for a DB table with the given name.
  * This method can be overridden in order to customize mappings of table names to XML data types. */
  protected String typeNameForTable (String table) {
    // "sch1.order_items" gives "ORDER_ITEMS", which must match the type names written by the
    // schema methods.
    return escape(unqualify(table)).toUpperCase();
  }

  /** Returns the name that should be given to a record list element that can point to multiple records
    * using a given foreign key field name.  Overridable. */
  protected String recordListElementNameForTable (String table, String child_fk_name) {
    // The foreign key name is ignored by default. Several lists of the same child table then share
    // one element name and differ only in their foreign-key-name attribute.
    return elementNameForTable(table) + "-list";
  }

  /** Returns the name of the type for a record list within the given table. */
  protected String recordListTypeNameForTable (String table) {
    // "order_items" gives "ORDER_ITEMS-LIST".
    return typeNameForTable(table) + "-LIST";
  }

  /** Returns a set of all the table names of tables that have foreign keys referencing the given table_name. */
  protected Set<String> childTablesOf (String parent_table, Set<Pair<String,String>> exclude_links) {
    Set<String> child_tables = new HashSet<String>();
    // go through fields of all tables, looking for foreign fields that reference our parent table, i.e. "children" of the given table:
    Iterator<Map.Entry<String,Field[]>> table_fields_it = dbSchema.getTableToFieldsMap().entrySet().iterator();
    while (table_fields_it.hasNext()) {
      Map.Entry<String,Field[]> entry = table_fields_it.next();
      String pchild_table = entry.getKey();
      // exclude_links must not be null here. A pair (parent, child) hides that child entirely. A
      // table with a foreign key to itself counts as its own child.
      if (!exclude_links.contains(Pair.make(parent_table, pchild_table))) {
        Field[] pc_fields = entry.getValue();
        for (int pcfix = 0;  pcfix < pc_fields.length;  pcfix++) {
          if (pc_fields[pcfix].foreignTableReferenced() != null && pc_fields[pcfix].foreignTableReferenced().equals(parent_table)) {
            // The set holds each child table once, even if it has several matching keys. Callers
            // loop over the child's fields to handle each key.
            child_tables.add(pchild_table);
          }
        }
      }
    }
    return child_tables;
  }

  /** Builds and returns a string containing all the given field names in lower case, separated by sep. */
  protected String fieldNamesAsString (Field[] fields, String sep) {
    StringBuffer buf = new StringBuffer(100);
    for (int ix = 0;  ix < fields.length;  ix++) {
      if (ix != 0)
        buf.append(sep);
      buf.append(fields[ix].fieldName().toLowerCase());
    }
    return buf.toString();
  }

  /** Builds and returns a string containing the escaped, lower-case names of the columns of the given query result,
    * separated by sep. */
  protected String fieldNamesAsString (ResultSet rs, String sep) throws SQLException {
    StringBuffer buf = new StringBuffer(100);
    ResultSetMetaData rs_meta_data = rs.getMetaData();
    int num_cols = rs_meta_data.getColumnCount();
    for (int cix = 0;  cix < num_cols;  cix++) {
      int col_num = cix + 1;
      if (cix != 0)
        buf.append(sep);
      buf.append(escape(rs_meta_data.getColumnName(col_num).toLowerCase()));
    }
    return buf.toString();
  }


  /** Returns true if the given type is one of character data. */
  protected boolean isCharacterType (int type) {
    switch (type) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        return true;
      default:
        return false;
    }
  }

  /** Returns the value of the given field in the given row from the given ResultSet. */
  protected Object getFieldVal(String fieldname, ResultSet rs, Field[] fields) throws SQLException {
    // The name match is exact and case-sensitive. Null is returned both when no field matches and
    // when the column value is NULL.
    for (int ix = 0;  ix < fields.length;  ix++) {
      if (fields[ix].fieldName().equals(fieldname))
        return rs.getObject(ix + 1);
    }
    return null;
  }

  /** Returns a string that is appropriate for use in a SQL statement (i.e. numbers are not quoted,
    * strings are quoted with embedded quotes doubled, and <null> is represented as "NULL"). */
  protected String sqlStringForValue (Object val) {
    if (val == null)
      return "NULL";
    if (val instanceof String)
      return "'" + ((String) val).replace("'", "''") + "'";
    else
      return val.toString();
  }


  /** Returns an XML-escaped version of the given string. */
  public static String escape (String str) {
    // & must be replaced first. Otherwise the & inside the entities added below would be escaped
    // again, turning "<" into "&amp;lt;". str must not be null.
    if (str.indexOf("&") != -1){
      str = str.replaceAll("&","&amp;");
    }
    if (str.indexOf("<") != -1){
      str = str.replaceAll("<","&lt;");
    }
    if (str.indexOf(">") != -1){
      str = str.replaceAll(">","&gt;");
    }
    if (str.indexOf("'") != -1){
      str = str.replaceAll("'","&apos;");
    }
    if (str.indexOf("\"") != -1){
      str = str.replaceAll("\"","&quot;");
    }
    return str;
  }  


  /** Returns an unqualified form of the given string name, i.e. everything after the first period,
   * for example:  sch1.table_abc --> table_abc */
  public String unqualify (String str) {
    // Only the text before the first dot is dropped, so "db.sch.t" becomes "sch.t".
    int dot_ix = str.indexOf('.');
    if (dot_ix != -1)
      return str.substring(dot_ix + 1);
    else
      return str;
  }


  public String isoDateTimeString (Timestamp ts) {
    // Z yields an offset like "+0100". The colon goes before the last two characters, so
    // "...:+0100" ends as "...:+01:00". This expects the offset to always end in two minute
    // digits.
    String s = dateTimeFmt.format(ts);
    // add in a colon ":" in the time zone for proper ISO date formatting:
    return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
  }


  public String isoDateString (java.sql.Date date) {
    return dateFmt.format(date);
  }

}
