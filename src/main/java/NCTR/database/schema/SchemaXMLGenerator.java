/*
 * Reads table, column and foreign-key metadata through a JDBC connection and writes it as one
 * spreadsheet-schema XML document to a Writer. writeSchemaXML drives the run: it settles the table
 * list, then for each table fetches Field descriptors, optionally reorders and relabels them with
 * a TableCustomization, and writes the field and display-field lists. After all tables are written
 * it gathers imported-key links for the same table names and writes them. Customizations come from
 * a line-based text file that loadTableCustomizationFile parses into a map keyed by table name.
 * main turns command-line arguments into these calls and writes to standard output.
 */
package NCTR.database.schema;

import NCTR.database.ConnectAbility;
import NCTR.database.Field;
import NCTR.database.SQLUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This utility class extracts information from a DBMS about the structure of the schema and
 * outputs the schema in XML format suitable for input to <SchemaParser>.
 */
public class SchemaXMLGenerator
{
    public static final boolean DEBUG = false;

    public static final String HIDDEN = "hidden";
    public static final String NOT_HIDDEN = "nothidden";

    /**
     * Writes the XML Source of a Spreadsheet representation of the schema to some
     * java.io.Writer object.
     * <P>
     *
     * @param w  a Writer to write the XML Source to.
     * @param connect_ability  a ConnectAbility which yields java.sql.Connection instances to
     * connect to the database.
     * @param schema_name   the name of the database schema to extract the table, field, and
     * relation information from.
     * @param qualify_table_names if true, will add schema name to table names in output that
     * don't already have it; if false, all table names will be left unqualified.
     * @param table_names an optional list of names of tables to include in the schema.  Any and
     * all fields from the tables in <code>table_names</code> will be included in the output.
     * <P>
     * If <code>table_names</code> is null, a list of all tables in the schema will be used.
     * @param table_cust_map an optional set of column customizations to influence the output.
     * <P>-----------------------------------------------------------------------------
     * WARNING: THIS PARAMETER CAN BE null, IN WHICH CASE NO CUSTOMIZATION OF
     * THE SPREADSHEET INFORMATION IS DONE, AND ALL THE COLUMNS ARE THEN INCLUDED
     * IN THE OUPUT.  THIS DEFAULT BEHAVIOR MAY NOT BE DESIRED, ESPECIALLY IF
     * THE COLUMN CUSTOMIZATION FILE HAS NOT BEEN FILLED OUT WITH INFORMATION REGARDING THE
     * DISPLAY NAMES TO BE ASSIGNED TO THE FIELDS.
     * -----------------------------------------------------------------------------
     *
     * @exception java.lang.ClassNotFoundException if the database driver
     * class can't be found
     * @exception java.io.IOException if an error occurs writing to the Writer
     * object <w>
     * @exception java.sql.SQLException if a database error occurs
     */
    public void writeSchemaXML(Writer w, ConnectAbility connect_ability,String schema_name,
                               boolean qualify_table_names, List<String> table_names,
                                Map<String,TableCustomization> table_cust_map)
                                                        throws ClassNotFoundException, SQLException,IOException
    {
        // Get db connection information
        Connection conn = connect_ability.getConnection();

        // Without an explicit list, both tables and views of the schema are listed, qualified or
        // not per qualify_table_names; these same strings later become XML ids, customization-map
        // keys and foreign-key lookup names.
        if (table_names == null)
            table_names = TablesListGenerator.getSchemaTableNames(schema_name,conn,qualify_table_names,
                                                TablesListGenerator.INCLUDE_TABLES|TablesListGenerator.INCLUDE_VIEWS);

        // The header is written before any table; the schema name is uppercased in the name
        // element whatever case the caller passed.
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
        w.write("<!DOCTYPE spreadsheet-schema\n");
        w.write("PUBLIC \"-//NCTR//DTD Database Schema for Spreadsheet Display 1.5//EN\"\n");
        w.write("\"http://weblaunch.nctr.fda.gov/dtd/spreadsheet-schema.dtd\">\n\n\n");
        w.write("<spreadsheet-schema>\n");
        w.write("<name>"+schema_name.toUpperCase()+"</name>\n");
        w.write("\n\n\n");

        w.write("<table-list>\n");

        for (String table : table_names)
        {
            w.write("<!--======================================================\n");
            w.write("==========================================================\n");
            w.write("Table "); w.write(table); w.write("\n");
            w.write("========================================================-->\n");

            // A SQLException for one table becomes an XML comment in the output and the loop moves
            // on, so one unreadable table does not abort the whole document.
            try
            {
                Field[] field_info = SchemaUtils.getFieldsFromDatabase(table,qualify_table_names,conn,w);

                // deciding what to do with the field info.
                w.write("\n<table id=\""+table+"\">\n");
                w.write("\n<name>"+table+"</name>\n");

                // The lookup uses the exact table string, so table names in the customization file
                // must match the qualification and case of the names in table_names.
                TableCustomization t_cust = (table_cust_map != null
                                              ? table_cust_map.get(table)
                                              : null);
                // Once column customizations exist for a table, only the customized fields are
                // kept, in the file's order; every other database column is dropped from the
                // output.
                if (t_cust != null && t_cust.columnCustomizations != null)
                    field_info=customizeFields(field_info,t_cust.columnCustomizations);



                outputFields(field_info, table, w);

                // The display-field list appears only when a lookupfields line for this table was
                // read.
                if (t_cust != null && t_cust.displayFields != null)
                {
                    outputDisplayFields(t_cust.displayFields,w);
                    w.write("\n");
                }

                w.write("</table> \n<!-- ends table "+table+"   -->\n\n");
            }
            catch (SQLException se)
            {
                w.write("<!-- Error creating field information for table \""+table+"\": \n"+
                        se.getMessage()+"\n-->\n");
            }
        }

        w.write("\n</table-list>\n\n");

        // Links are gathered only after every table element is written, and the fklinks section is
        // omitted entirely when no table has imported keys.
        Set<FkLink> fklinks = getAllFkLinks(table_names,qualify_table_names,conn);
        if (fklinks.size() > 0)
            outputFkLinks(fklinks,w);

        w.write("</spreadsheet-schema>\n");

        // The writer is flushed but not closed, leaving it open for the caller.
        w.flush();
    }

    /**
     * Builds the result in the order of col_custs, not database order: each customization takes
     * the first database field whose name matches exactly (case-sensitive), copying every
     * attribute except the display name and hidden flag, which come from the customization.
     * Unmatched names are reported on stderr and skipped. Example: database fields A, B, C with
     * customizations C-->Cee then A-H>Ay give [C shown as Cee, A hidden as Ay]; B is left out, and
     * a field customized twice appears twice.
     */
    public Field[] customizeFields(Field[] fields_as_in_db, List<ColumnCustomization> col_custs)
    {
        List<Field> customized_fields = new ArrayList<Field>();

        for (ColumnCustomization col_cust : col_custs)
        {
            boolean found_field = false;

            // need to find the matching field in the fields from the database
            for (Field f : fields_as_in_db)
            {
                if (f.fieldName().equals(col_cust.fieldName))
                {
                    customized_fields.add(new Field(f.fieldName(),col_cust.displayName,col_cust.isHidden,f.jdbcType(),
                                    f.length(),f.scale(),f.isCalculated(),
                                    f.isKnownToBeNotNullable(),f.isDynamic(),
                                    f.isKey(),f.generatingSequence(),f.foreignTableReferenced(),f.primaryKeyReferenced()));
                    found_field = true;
                    break;
                }
            }

            if (!found_field)
            {
                System.err.println("Error: couldn't find field \""+col_cust.fieldName+"\" mentioned in "+
                                   "column customization file.");
            }
        }

        Field[] customized_fields_array = new Field[customized_fields.size()];
        customized_fields_array = customized_fields.toArray(customized_fields_array);
        return customized_fields_array;
    }

    /**
     * One parsed customization line: the unqualified field name, the label to display, and whether
     * the field is hidden.
     */
    public static class ColumnCustomization
    {
        public String fieldName;
        public String displayName;
        public boolean isHidden;

        public ColumnCustomization(String uq_field_name, String display_name, boolean hidden)
        {
            fieldName = uq_field_name;
            displayName = display_name;
            isHidden = hidden;
        }


    }

    /**
     * Either list stays null when the file had no line of that kind for the table; writeSchemaXML
     * checks each before use.
     */
    public static class TableCustomization
    {
            public List<ColumnCustomization> columnCustomizations;
            public List<String> displayFields;
    }

   /**
    * A null path falls back to "custom_column_info" in the working directory; when that default
    * file is missing the result is null and no customization happens, but a missing file that was
    * named explicitly rethrows FileNotFoundException.
    */
   public Map<String,TableCustomization>  loadTableCustomizationFile(String filepath) throws IOException
   {
        boolean filepath_defaulted = (filepath == null);
        if (filepath_defaulted) filepath="custom_column_info";
        try
        {
            BufferedReader is = new BufferedReader(new FileReader(filepath));
            return loadTableCustomizationFile(is);
        }
        catch (FileNotFoundException fnfe)
        {
            if (!filepath_defaulted)
               throw fnfe;
        }

        return null;
    }

    /**
     * Blank lines and lines starting with '#' are skipped. "lookupfields[TABLE]=f1,f2" sets a
     * table's display fields; "TABLE.FIELD --> Label" adds a column customization, and "-H>" in
     * place of "-->" also marks it hidden. Malformed lines are reported on stderr and skipped, so
     * the map holds only the lines that parsed.
     */
    public Map<String,TableCustomization> loadTableCustomizationFile(BufferedReader is)
                                                            throws IOException
    {
        Map<String,TableCustomization> table_cust_map = new HashMap<String,TableCustomization>();
        String line;
        while ((line = is.readLine()) != null)
        {
            line = line.trim();

            if (line.length() == 0 || line.charAt(0) == '#') continue; // comment

            if (line.startsWith("lookupfields["))
            {
                int eq_ix = line.indexOf('=');
                // The '=' must be present and not the last character, otherwise there would be no
                // field list after it.
                if (eq_ix == -1 || eq_ix == line.length() - 1)
                {
                    System.err.println("Error reading column customization file, bad lookup fields line: "+
                                       line);
                }
                else
                {
                    String display_fields = line.substring(eq_ix+1);
                    // Underscores join words and commas act as whitespace. Example: "ID, cas_no,
                    // 'NAME'" yields ID, cas_no and 'NAME'; a double-quoted name comes back
                    // wrapped in single quotes instead.
                    StreamTokenizer tkr = new StreamTokenizer(new StringReader(display_fields));
                    List<String> fields_list = new ArrayList<String>();

                    tkr.wordChars('_','_');
                    tkr.whitespaceChars(',',','); // treat commas as whitespace

                    while (tkr.nextToken() != StreamTokenizer.TT_EOF)
                    {
                        String tok = null;
                        if (tkr.ttype == '\'' || tkr.ttype == '"')
                            tok = "'"+tkr.sval+"'"; // Have to put quotes around the token if it was already quoted
                        else
                            tok = tkr.sval;
                        fields_list.add(tok);
                    }

                    // The table name lies between "lookupfields[" and the first ']'; a later
                    // lookupfields line for the same table replaces the earlier list.
                    int closing_bracket_ix = line.indexOf(']');
                    if (closing_bracket_ix == -1)
                    {
                        System.err.println("Error reading column customization file, bad lookup fields line: "+
                                           line);
                    }
                    else
                    {
                        String table_name = line.substring("lookupfields[".length(),closing_bracket_ix);
                        TableCustomization t_cust = table_cust_map.get(table_name);
                        if (t_cust == null) table_cust_map.put(table_name,t_cust = new TableCustomization());
                        t_cust.displayFields = fields_list;
                    }
                }
                // lookup fields are all set up, now next line...
                continue;
            }

            // "-->" is searched first and "-H>" only when no plain arrow is found; both are three
            // characters, so arrow.length() below cuts the label correctly in either case.
            String arrow = "-->";
            String arrow_hidden = "-H>";
            boolean hidden = false;
            int arrow_ix = line.indexOf(arrow);
            if (arrow_ix == -1)
            {
                arrow_ix = line.indexOf(arrow_hidden);
                if (arrow_ix != -1)
                    hidden=true;
            }

            if (arrow_ix == -1)
            {
                System.err.println("Bad line in column customization file: \""+line+"\"");
                continue;
            }

            String fq_field_name = line.substring(0,arrow_ix).trim();
            // Splitting at the last dot lets the table part be schema-qualified: "APP.SAMPLE.ID"
            // gives table "APP.SAMPLE" and field "ID".
            int field_dot_ix = fq_field_name.lastIndexOf('.');
            if (field_dot_ix == -1)
            {
                System.err.println("Error in Column customization file: fieldname \""+fq_field_name+"\""+
                                   " is not qualified with the "+"table name.");
                continue;
            }

            String table_name = fq_field_name.substring(0,field_dot_ix);
            String uq_field_name = fq_field_name.substring(field_dot_ix+1);
            String display_name = line.substring(arrow_ix + arrow.length()).trim();
            TableCustomization t_cust = table_cust_map.get(table_name);
            if (t_cust == null) table_cust_map.put(table_name,t_cust = new TableCustomization());
            if (t_cust.columnCustomizations == null) t_cust.columnCustomizations = new ArrayList<ColumnCustomization>();
            t_cust.columnCustomizations.add(new ColumnCustomization(uq_field_name,display_name,hidden));
        }

        return table_cust_map;
    }

    /**
     * Writes one field element per Field in array order. Calculated fields get no id attribute,
     * while others get "table.field"; scale is written only for numeric JDBC types, and each
     * optional flag or reference only when set or non-null. A field whose type string starts with
     * '?' is wrapped in an XML comment opened before its field tag and closed after it.
     */
    public void outputFields(Field[] field, String table, Writer w) throws IOException
    {
        w.write("\n<field-list>\n\n");
        for (int cix = 0; cix < field.length; cix++)
        {
            String field_type = jdbcTypeString(field[cix].jdbcType());
            boolean is_numeric = SQLUtils.isJdbcTypeNumeric(field[cix].jdbcType());

            if (field_type.charAt(0) == '?')
                w.write("<!-- TODO: WARNING: unsupported field type here, field is commented out.\n");

            w.write("<field");
            if (!field[cix].isCalculated())
                w.write(" id=\""+table+"."+field[cix].fieldName()+"\"");
            w.write(">\n");

            w.write("<name>"+field[cix].fieldName()+"</name>\n");
            w.write("<display-name>"+field[cix].displayName()+"</display-name>\n");
            if (field[cix].isHidden()) w.write("<is-hidden/>\n");
            w.write("<type>"+field_type+"</type>\n");
            w.write("<length>"+field[cix].length()+"</length>\n");
            if (is_numeric)
                w.write("<scale>"+field[cix].scale()+"</scale>\n");
            if (field[cix].isKnownToBeNotNullable())
                w.write("<is-known-to-be-not-nullable/>\n");
            if (field[cix].isDynamic())
                w.write("<is-dynamic/>\n");

            if (field[cix].isKey())
                w.write("<is-key/>\n");

            String def_val_expr = field[cix].generatingSequence();
            if (def_val_expr != null)
                w.write("<generating-sequence>"+def_val_expr+
                                 "</generating-sequence>\n");

            String table_refd = field[cix].foreignTableReferenced();
            if (table_refd != null)
                w.write("<foreign-table-refd>"+table_refd+"</foreign-table-refd>\n");
            String key_refd = field[cix].primaryKeyReferenced();
            if (key_refd != null)
                w.write("<primary-key-refd>"+key_refd+"</primary-key-refd>\n");
            w.write("</field>\n");
            if (field_type.charAt(0) == '?')
                w.write("\n-->\n\n");
            else
                w.write("\n\n");
        }

        w.write("\n</field-list>\n\n");
    }

    /**
     * Names are written in list order exactly as parsed, so quoted entries keep their single
     * quotes.
     */
    public void outputDisplayFields(List<String> display_field_names, Writer w) throws IOException
    {
        w.write("\n<display-field-list>\n\n");
        for (Iterator<String> it = display_field_names.iterator(); it.hasNext(); )
        {
            w.write("<display-field>"+it.next()+"</display-field>\n");
        }
        w.write("\n</display-field-list>\n\n");
    }

    /**
     * For each table, any "schema." prefix before the first dot is split off, both parts are
     * lowercased when the database stores lowercase identifiers, and getImportedKeys is queried.
     * JDBC orders those rows by primary table and then KEY_SEQ, and the grouping relies on that: a
     * KEY_SEQ of 1 starts a new link and flushes the previous one, while higher values add columns
     * to the current link. Example: rows with KEY_SEQ 1, 2, 1 make two links, the first with two
     * components. Column 2 is PKTABLE_SCHEM.
     */
    public Set<FkLink> getAllFkLinks(List<String> table_names, boolean qualify_table_names, Connection conn) throws SQLException
    {
        Set<FkLink> fklinks = new HashSet<FkLink>();

        for (String table : table_names)
        {
            String schema_name;
            String uq_table;
            int dot_ix = table.indexOf('.');
            if (dot_ix != -1)
            {
                schema_name=table.substring(0,dot_ix);
                uq_table=table.substring(dot_ix+1);
            }
            else
            {
                schema_name=null;
                uq_table=table;
            }
            DatabaseMetaData dbmd = conn.getMetaData();
            boolean lower_idents = dbmd.storesLowerCaseIdentifiers();
            ResultSet fk_rs = dbmd.getImportedKeys(null,(lower_idents && schema_name != null ? schema_name.toLowerCase() : schema_name),
                                                   (lower_idents ? uq_table.toLowerCase() : uq_table));
            String tgt_table = null;
            List<FkLink.FkComp> fkcomps = null;
            while (fk_rs.next())
            {
                // 8=fkcolum_name; 4=pkcolumn_name; 3=pktable_name;  9=key_seq// 1, then 2, etc, if multiple components
                short next_comp_num = fk_rs.getShort(9);
                if (next_comp_num == 1)
                {
                    if (fkcomps != null)
                    {
                        fklinks.add(new FkLink(table,tgt_table,fkcomps));
                    }
                    // The target table is PKTABLE_SCHEM "." PKTABLE_NAME when qualifying,
                    // uppercased: "app" and "sample" become "APP.SAMPLE". The source table keeps
                    // the caller's spelling.
                    tgt_table = (qualify_table_names ? fk_rs.getString(2) + "." + fk_rs.getString(3):
                                 fk_rs.getString(3)).toUpperCase();
                    fkcomps = new ArrayList<FkLink.FkComp>();
                    fkcomps.add(new FkLink.FkComp(fk_rs.getString(8).toUpperCase(),fk_rs.getString(4).toUpperCase()));
                }
                else
                {
                    String same_tgt_tbl = (qualify_table_names ? fk_rs.getString(2) + "." + fk_rs.getString(3):
                                           fk_rs.getString(3)).toUpperCase();

                    if (tgt_table != null && !tgt_table.equals(same_tgt_tbl))
                    {
                        System.err.println("Huh? Component number not one but different target table from last entry");
                        return null;
                    }
                    fkcomps.add(new FkLink.FkComp(fk_rs.getString(8).toUpperCase(),fk_rs.getString(4).toUpperCase()));
                }
            }

            // Only a new KEY_SEQ 1 row flushes a group, so the last group of each table is added
            // here after the rows run out.
            if (tgt_table != null)
                fklinks.add(new FkLink(table,tgt_table,fkcomps));

            fk_rs.close();
        }

        return fklinks;
    }

    /**
     * Links come out in the set's iteration order, which a HashSet leaves undefined, and each
     * link's components come out in the order getComponents returns them.
     */
    public void outputFkLinks(Set<FkLink> fklinks, Writer w) throws IOException
    {
        w.write("\n<fklinks>\n\n");
        for (Iterator it = fklinks.iterator(); it.hasNext(); )
        {
            FkLink fklink = (FkLink)it.next();
            w.write("<fklink>\n");
            w.write("<source-table>"); w.write(fklink.getSourceTableName()); w.write("</source-table>\n");
            w.write("<target-table>"); w.write(fklink.getTargetTableName()); w.write("</target-table>\n");

            for (Iterator comps_it = fklink.getComponents().iterator(); comps_it.hasNext(); )
            {
                FkLink.FkComp comp = (FkLink.FkComp)comps_it.next();
                w.write("<component>\n");
                w.write("<source-field>"); w.write(comp.getFkComponentName()); w.write("</source-field>\n");
                w.write("<target-field>"); w.write(comp.getPkComponentRefd()); w.write("</target-field>\n");
                w.write("</component>\n");
            }

            w.write("</fklink>\n");
        }
        w.write("\n</fklinks>\n\n");
    }

    /**
     * Maps a java.sql.Types code to the full spelling of its constant. Any unlisted code becomes
     * "??code??", for example Types.CLOB (2005) gives "??2005??", and the leading '?' is what
     * makes outputFields comment that field out.
     */
    public String jdbcTypeString(int type)
    {
        String type_str=null;

        switch (type)
        {
                case Types.BIT:
                    type_str="java.sql.Types.BIT";
                break;

                case Types.DATE:
                    type_str="java.sql.Types.DATE";
                break;

                case Types.TIME:
                    type_str="java.sql.Types.TIME";
                break;

                case Types.TIMESTAMP:
                    type_str="java.sql.Types.TIMESTAMP";
                break;

                case -102:
                    // vendor-specific timestamp type, treated as a plain timestamp
                    type_str="java.sql.Types.TIMESTAMP";
                break;

                case Types.CHAR:
                    type_str="java.sql.Types.CHAR";
                break;

                case Types.VARCHAR:
                    type_str="java.sql.Types.VARCHAR";
                break;

                case Types.LONGVARCHAR:
                    type_str="java.sql.Types.LONGVARCHAR";
                break;

                case Types.NUMERIC:
                    type_str="java.sql.Types.NUMERIC";
                break;

                case Types.DECIMAL:
                    type_str="java.sql.Types.DECIMAL";
                break;

                case Types.BIGINT:
                    type_str="java.sql.Types.BIGINT";
                break;

                case Types.INTEGER:
                    type_str="java.sql.Types.INTEGER";
                break;

                case Types.SMALLINT:
                    type_str="java.sql.Types.SMALLINT";
                break;

                case Types.TINYINT:
                    type_str="java.sql.Types.TINYINT";
                break;

                case Types.FLOAT:
                    type_str="java.sql.Types.FLOAT";
                break;

                case Types.DOUBLE:
                    type_str="java.sql.Types.DOUBLE";
                break;

                case Types.REAL:
                    type_str="java.sql.Types.REAL";
                break;

                case Types.BLOB:
                    type_str="java.sql.Types.BLOB";
                break;


                default:
                    // Unsupported type; outputFields comments out fields whose type starts with '?'
                    type_str = "??"+type+"??";
        }

        return(type_str);
    }


     /**
      * Flags are positional: -c with its file must come before -noqualify if both are given. Then
      * come schema, driver class, connect string, user and password, and any further arguments are
      * table names. Example: "-noqualify app D url u p T1 T2" gives unqualified names, schema
      * "APP" and tables [T1, T2].
      */
     public static void main(String args[]) throws Exception
     {
        int arg_ix = 0;
        String cust_col_filename = null;
        Map<String,TableCustomization> table_cust_map = null;
        String schema_name = null;
        String jdbc_driver = null;
        String jdbc_connect_string = null;
        String jdbc_user=null;
        String jdbc_password = null;
        List<String> table_names = null;
        boolean qualify_tablenames = true;

        if (args.length < 5)
        {
            System.err.println("Usage: GenerateSchemaSource [-c custom_col_info_file] [-noqualify]  schema_name   jdbc_driver   jdbc_connect_string  jdbc_user jdbc_password   [table1  [table2 ...]");
            System.exit(1);
        }

        if (args[arg_ix].equals("-c"))
        {
            arg_ix++;
            cust_col_filename = args[arg_ix++];
        }

        if (args[arg_ix].equals("-noqualify"))
        {
            arg_ix++;
            qualify_tablenames = false;
        }

        SchemaXMLGenerator xml_gen = new SchemaXMLGenerator();

        // The customization file is loaded before any connection is made; without -c the default
        // file is tried and silently skipped when absent.
        table_cust_map = xml_gen.loadTableCustomizationFile(cust_col_filename);

        schema_name = args[arg_ix++].toUpperCase();
        jdbc_driver = args[arg_ix++];
        jdbc_connect_string = args[arg_ix++];
        jdbc_user = args[arg_ix++];
        jdbc_password=args[arg_ix++];
        // The named driver class is loaded and initialized before the connection is requested.
        Class.forName(jdbc_driver);
        ConnectAbility conn_ability = new ConnectAbility(null,jdbc_connect_string,jdbc_user,jdbc_password);

        // With no table arguments table_names stays null, so writeSchemaXML lists every table and
        // view in the schema.
        if (args.length > arg_ix)
        {
            table_names = new ArrayList<String>(args.length - arg_ix);
            for (int ix = arg_ix; ix < args.length; ix++)
                table_names.add(args[ix]);
        }

        OutputStreamWriter os = new OutputStreamWriter(System.out);
	xml_gen.writeSchemaXML(os,conn_ability,schema_name,qualify_tablenames,table_names,table_cust_map);
        os.flush();

     }
}
