package NCTR.sql.swing;

import NCTR.swing.table.StringMatrix;

import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

/** Maintains the desired view parameters and performs the loading into a StringMatrix.
*/
public class DBView {
    private String viewName;
    private String sqlString;
    private String additionalWhere = null;
    private int orderBy = -1;
    private String searchSQL = null;
    private String[] hiddenFields;
    private String columnName = "";
    private int recLimit;
    private ViewLoader viewLoader = null;
    private String detailName;
    private DBTableViewDetail curDetail;
    private boolean oneShot;
    /**
     * Constructors leave this false, so loadDataIfNeeded does nothing until resetSQLString,
     * setAdditionalWhere, setLoadNeeded or an interrupted load sets it.
     */
    private boolean loadNeeded = false;

    // the DBView parsing assumes a well formed sql string
    private VectorIgnoresCase tableNames = new VectorIgnoresCase(10);  // String[], corresponds with VectorIgnoresCase tableAlias
    /**
     * A table listed without alias stores null here, and getTableAlias then falls back to the
     * table name.
     */
    private VectorIgnoresCase tableAliases = new VectorIgnoresCase(10);  // String[], may contain nulls, corresponds with Vector tableNames
    /**
     * parseSql adds exactly one entry per select item to fieldNames, unqualifiedFieldNames and
     * fieldAliases, so one index addresses the same field in all three; every lookup relies on
     * this.
     */
    private VectorIgnoresCase fieldNames = new VectorIgnoresCase(30);  // String[], corresponds with Vector fieldAlias
    private VectorIgnoresCase unqualifiedFieldNames = new VectorIgnoresCase(30);  // String[], unqualifiedFieldNames[i] is the unqualified value of fieldNames[i]
    private VectorIgnoresCase fieldAliases = new VectorIgnoresCase(30);  // String[], may contain nulls, corresponds with Vector fieldNames
    /**
     * Only resetSQLString assigns this, and only to false, so once reset it stays false for the
     * life of the object.
     */
    private boolean columnStructureUnchanged = true;

    private boolean firstLoadSubmitted = false;
    // usually non-interruptable connection. If true, may wait for a viewLoader to
    // close connection before load of table detail information starts.
    private boolean useCommonConnection=false;

    /** constructor assigning field values
    */
    public DBView(String view_name, String sql_str, DBTableViewDetail cur_detail, int rec_limit) {
        viewName = view_name;
        sqlString = sql_str;
        detailName = null;
        curDetail = cur_detail;
        oneShot = false;
        recLimit = rec_limit;
        // Parsing here lets alias lookups work before any load. A parse error is only printed,
        // leaving the lists empty or partly filled.
        parseSql();
    }

    /** constructor assigning field values. curDetail is left null
    */
    public DBView(String view_name, String sql_str) {
        viewName = view_name;
        sqlString = sql_str;
        detailName = null;
        curDetail = null;
        oneShot = false;
        recLimit = 1000;
        parseSql();
    }

    /** constructor assigning field values with default recLimit.
    */
    public DBView(String view_name, String sql_str, DBTableViewDetail cur_detail) {
        this(view_name, sql_str, cur_detail, 1000);
    }

    /** constructor assigning default values
    */
    public DBView(String view_name, String sql_str, String detail_class, int rec_limit) {
        viewName = view_name;
        sqlString = sql_str;
        detailName = detail_class;
        curDetail = null;
        oneShot = false;
        recLimit = rec_limit;
        parseSql();
    }

    /** constructor assigning default values and recLimit
    */
    public DBView(String view_name, String sql_str, String detail_class) {
        this(view_name, sql_str, detail_class, 1000);
    }

    /** default constructor assigning default values
    */
    public DBView() {
        // With no SQL nothing is parsed, and loadData returns false until setSQL supplies a
        // string.
        viewName = "unnamed";
        sqlString = null;
        detailName = null;
        curDetail = null;
        oneShot = false;
        recLimit = 1000;
    }

    public void setSQL(String sql_str) {
        resetSQLString(sql_str);
    }

    /** reset the SQLString
    */
    public void resetSQLString(String sql_str) {
        // Once reset, isColumnStructureUnchanged reports false from then on.
        columnStructureUnchanged = false;
        sqlString = sql_str;
        // The old where, sort and search settings refer to the previous columns, so all are
        // dropped with the new string.
        additionalWhere = null;
        orderBy = -1;
        searchSQL = null;
        hiddenFields = null;
        if ( columnName.length() > 0 ) {
            columnName = "";
        }
        // A null string clears any pending load, since loadData would have nothing to run.
        if ( sql_str != null ) {
            loadNeeded = true;
        } else {
            loadNeeded = false;
        }
        parseSql();
    }

    public boolean isColumnStructureUnchanged() {
        return columnStructureUnchanged;
    }

    // used to parse where quotes have been used to deliminate an SQL token
    Vector parseQuoted (String line) {
        // Splits on spaces and double quotes, keeping a quoted run as one element without its
        // quotes. Example: emp "my alias" gives [emp, my alias]. A quote still open at the end
        // drops its phrase, and an empty pair "" adds an empty string.
        Vector v = new Vector(40);
        boolean in_quote = false;
        StringBuffer phrase = new StringBuffer();
        StringTokenizer st = new StringTokenizer(line, " \"",true);
        int i=0;
        while ( st.hasMoreTokens()) {
            String word = st.nextToken();
            if ( word.equals("\"")) {
                if ( in_quote ) {
                    // stop quoting
                    v.addElement(phrase.toString());
                    in_quote = false;
                }else {
                    // start new quoted phrase
                    phrase.setLength(0); // clear buffer
                    in_quote = true;
                }
            }else if ( word.equals(" ") ) {
                if ( in_quote ) {
                    phrase.append(word);
                }
            }else {
                if ( in_quote ) {
                    phrase.append(word);
                }else {
                    v.addElement(word);
                }
            }
            i++;
        }
        return v;
    }
    // parse the sql string into familiar tokens for later retreival
    protected void parseSql() {
        // Example: select e.name nm from emp e gives tableNames [emp], tableAliases [e],
        // fieldNames [emp.name], unqualifiedFieldNames [NAME] and fieldAliases [nm]. Any failure
        // is caught below and only printed, so callers see no exception.
        try {
            if (sqlString == null) {
               return;
            }
            String sql_str = sqlString;
            // replace any line terminators with white space
            sql_str = sql_str.replace('\n',' ');
            sql_str = sql_str.replace('\r',' ');
            sql_str = sql_str.replace('\t',' ');

            // keywords are case insensitive
            String sql_lower = sql_str.toLowerCase();

            // The spaces around where and from keep names such as somewhere from matching, and the
            // tab and line-break replacement above lets a keyword at a line break still match.
            int where_ix = sql_lower.indexOf(" where ");
            int from_ix = sql_lower.indexOf(" from ");
            int select_ix = sql_lower.indexOf(" select ");
            if ( from_ix == -1 ) {
                throw(new SQLException("  No tables found in sql string, no from clause"));
            }
            // remove "where and after" clause
            if ( where_ix != -1 ) {
                // A select between from and where means a subquery in the from list, which the
                // comma split below cannot take apart.
                if ( select_ix > from_ix &&
                        select_ix < where_ix ) {
                    throw(new SQLException("  Nested select statements not supported! "));
                }

                // Only the select and from clauses are parsed, so the where part is cut off before
                // it can end up in the last table entry.
                sql_str = sql_str.substring(0, where_ix);
            }
            // Searched again without the leading space so that a select at position 0 is found.
            select_ix = sql_lower.indexOf("select ");
            if ( select_ix > from_ix ) {
                throw(new SQLException("No initial SELECT found."));
            }
            // select ix +"select".length() ==> select_ix +7
            select_ix +=7;
            // from_ix points at the space before from, so the select clause ends just before that
            // space.
            String select_clause = sql_str.substring(select_ix,from_ix);
            // from ix + "from".length + 1 for whitespace ==> from ix+6
            String from_clause = sql_str.substring(from_ix+6);
            // Splitting on commas gives one select item or one table entry per piece.
            StringTokenizer select_tkr = new StringTokenizer(select_clause,",");
            StringTokenizer from_tkr = new StringTokenizer(from_clause,",");

            // instantiate containers if necessary
            if (tableNames == null) {
                tableNames = new VectorIgnoresCase();
            }else {
                // The lists are cleared in place rather than replaced, so a vector already handed
                // out by getFieldList sees the new fields.
                tableNames.removeAllElements();
            }
            if (tableAliases == null) {
                tableAliases = new VectorIgnoresCase();
            }else {
                tableAliases.removeAllElements();
            }
            if (fieldNames == null) {
                fieldNames = new VectorIgnoresCase();
            }else {
                fieldNames.removeAllElements();
            }
            if ( unqualifiedFieldNames == null) {
                unqualifiedFieldNames = new VectorIgnoresCase();
            } else {
                unqualifiedFieldNames.removeAllElements();
            }
            if (fieldAliases == null) {
                fieldAliases = new VectorIgnoresCase();
            }else {
                fieldAliases.removeAllElements();
            }

            // iterate over tables and alias and store in vectors
            while ( from_tkr.hasMoreTokens()) {
                // Tables must be parsed before fields, because qualifying a field by its alias
                // looks up tableAliases.
                String table_and_maybe_alias = from_tkr.nextToken(",");
                // any tokens are separated by spaces
                Vector table_alias_v = parseQuoted(table_and_maybe_alias);
                int token_count = table_alias_v.size();
                String table_name, alias_name;
                // A piece holding only spaces, as left by a doubled or trailing comma, yields no
                // tokens.
                if ( token_count < 1) {
                    throw(new SQLException(" invalid token in table alias section :"+table_and_maybe_alias));
                }
                table_name = (String)table_alias_v.elementAt(0);
                if ( token_count == 1 ) {
                    // if there is only one string then there is no alias
                    alias_name = null;
                }else {
                    alias_name = (String)table_alias_v.elementAt(1);
                    // Three or more tokens must read name as alias; tokens after the third are
                    // ignored.
                    if ( token_count > 2 ) {
                        if ( !alias_name.equalsIgnoreCase("as")) {
                            throw(new SQLException(" 'as' expected, found " +alias_name));
                        }
                        alias_name = (String)table_alias_v.elementAt(2);
                    }
                }
                // since we are using lists we don't need to uppercase the names
                tableNames.addElement(table_name);
                tableAliases.addElement(alias_name);
            }

            // iterate over fields and alias and store in vectors
            int field_ix;
            while ( select_tkr.hasMoreTokens()) {
                String field_and_maybe_alias = select_tkr.nextToken(",");
                // any tokens are separated by spaces
                Vector field_alias_v = parseQuoted(field_and_maybe_alias);
                int token_count = field_alias_v.size();
                String field_name, alias_name;

                if ( token_count < 1) {
                    throw(new SQLException(" invalid token in field alias section :"+field_and_maybe_alias));
                }
                field_name = (String)field_alias_v.elementAt(0);
                if ( token_count == 1 ) {
                    // if there is only one string then there is no alias
                    alias_name = null;
                }else {
                    alias_name = (String)field_alias_v.elementAt(1);
                    if ( token_count > 2 ) {
                        if ( !alias_name.equalsIgnoreCase("as")) {
                            throw(new SQLException(" 'as' expected, found " +alias_name));
                        }
                        alias_name = (String)field_alias_v.elementAt(2);
                    }
                }
                String shortName = field_name; // assume already unqualified
                // The prefix before the first dot is taken as an alias or table name. Example:
                // e.name becomes emp.name. A prefix naming neither leaves the field as written,
                // and a.b.c gives the short name B.C.
                field_ix = field_name.indexOf(".");
                if ( field_ix != -1 ) {
                    String alias = field_name.substring(0,field_ix);
                    shortName = field_name.substring(field_ix+1);
                    String table = getTableNameFromAlias(alias);
                    if ( table != null ) {
                        field_name = table +"."+shortName;
                    }
                }
                unqualifiedFieldNames.addElement(shortName.toUpperCase());
                fieldNames.addElement(field_name);
                fieldAliases.addElement(alias_name);
            }
        }catch (Exception e) {
            System.out.println("DBView::parseSql() : exception during parsing : \n" +e );
            // SQLException marks the parser's own format errors, so only other exceptions get a
            // stack trace.
            if ( !(e instanceof SQLException)) {
                e.printStackTrace();
            }
            System.out.println("\n" +sqlString );
            System.out.println("----------------------------------------------------------\n");
        }
    }
    /**
     * Returns the alias of a listed table, the table name itself when it has none, and null when
     * it is not in the from list.
     */
    public String getTableAlias(String table_name) {
        int found_at_ix = tableNames.indexOfIgnoreCase(table_name);
        if ( found_at_ix == -1) {
            // not found
            return null;
        }else {
            // found it
            String tab_alias = (String) tableAliases.elementAt(found_at_ix);
            if ( tab_alias == null ) {
                return table_name;
            }else {
                return tab_alias;
            }
        }
    }
    /**
     * Accepts an alias or a bare table name. Aliases are checked first, so an alias equal to
     * another table's name resolves to the aliased table.
     */
    public String getTableNameFromAlias(String table_alias) {
        int found_at_ix = tableAliases.indexOfIgnoreCase(table_alias);
        if ( found_at_ix == -1) {
            if ( tableNames.indexOfIgnoreCase(table_alias) != -1) {
                return table_alias;
            }else {
                return null;
            }
        }else {
            return (String) tableNames.elementAt(found_at_ix);
        }
    }
    /* utility to help find a field name in a vector of field name and alias
     */
    private int findFieldNameIndex(String field_alias,
        VectorIgnoresCase first,
        VectorIgnoresCase second) {

        // Searches first, then second, then the unqualified names, taking the earliest index at
        // each stage; a short name shared by two fields matches the first of them.
        int found_at_ix ;
        found_at_ix = first.indexOfIgnoreCase(field_alias);
        if ( found_at_ix == -1) {
            found_at_ix = second.indexOfIgnoreCase(field_alias);
        }
        if ( found_at_ix == -1) {
            // allow unqualified names if not ambiguous
            found_at_ix = unqualifiedFieldNames.indexOfIgnoreCase(field_alias);
        }
        return found_at_ix;
    }
    /** get the alias used for the specified field or field alias.
     * @param field_name field (table.field or field) or field alias
     * @return field alias or null if none found
     */
    public String getFieldAlias(String field_name) {
        int found_at_ix ;
        // Null comes back both for an unknown field and for a field without alias.
        found_at_ix = findFieldNameIndex(field_name,fieldNames,fieldAliases);
        if ( found_at_ix == -1) {
            field_name =  null;
        }else {
            field_name = (String) fieldAliases.elementAt(found_at_ix);
        }
        return field_name;
    }
    /** get the field name corresponding to the alias
     * @param field_alias field alias or field (table.field or field)
     * @return qualified field name or null if none found
     */
    public String getFieldNameFromAlias(String field_alias) {
        int found_at_ix ;
        found_at_ix = findFieldNameIndex(field_alias,fieldAliases,fieldNames);
        if ( found_at_ix == -1) {
            field_alias =  null;
        }else {
            field_alias = (String) fieldNames.elementAt(found_at_ix);
        }
        return field_alias;
    }
    /** get the unqualified field name corresponding to the alias
     * @param field_alias field alias or field (table.field or field)
     * @return unqualified field name or null if none found
     */
    public String getUnqualifiedFieldNameFromAlias(String field_alias) {
        int found_at_ix ;
        found_at_ix = findFieldNameIndex(field_alias,fieldAliases,fieldNames);
        if ( found_at_ix == -1) {
            field_alias =  null;
        }else {
            field_alias = (String) unqualifiedFieldNames.elementAt(found_at_ix);
        }
        return field_alias;
    }
    /** get a vector of string containing the fields expressions for the query, i.e. split the
     * select clause at the ',' deliminator.
     * @return query field expressions, fields and alias if present.
     */
    public Vector getFieldList() {
       // Returns the live list of resolved field names, not their aliases; parseSql refills this
       // same vector.
       return fieldNames;
    }

    public void setDetail(DBTableViewDetail detail) {
        curDetail = detail;
    }

    public DBTableViewDetail getDetail() {
        // The class is instantiated by name once while curDetail is null, or on every call when
        // oneShot is set. A failed creation keeps the previous curDetail.
        if (detailName != null &&
            (curDetail == null || oneShot)) {
              //try to instantiate an instance of this class
              try {
                  Object o;
                  o = Class.forName(detailName).newInstance();
                  if (o instanceof DBTableViewDetail) {
                      curDetail = (DBTableViewDetail) o;
                  }else {
                      System.out.println("Error: " +detailName +" is not an instanceof DBTableViewDetail. ");
                  }
              }catch (Exception e) {
                  System.out.println("Error "+e+" \n while creating newInstance(): " +detailName);
                  e.printStackTrace();
              }
        }
        return curDetail;
    }

    public void setAdditionalWhere(String new_add_where) {
        // A reload is flagged even when the clause is unchanged.
        if ( sqlString != null ) {
            loadNeeded = true;
        } else {
            loadNeeded = false;
        }
        if ( new_add_where == null ) {
            additionalWhere = null;
        } else {
            // The query text uses aliases, so table-qualified names are rewritten to them.
            additionalWhere = translateToTableAlias(new_add_where);
        }
        // A blank clause becomes null so that loadData adds no empty where.
        if ( additionalWhere != null ) {
            additionalWhere = additionalWhere.trim();
            if ( additionalWhere.length() == 0 ) {
                additionalWhere = null;
            }
        }
    }
    public String translateToTableAlias(String clause) {

        // Replaces table. prefixes, in any case, by alias. Example: with emp aliased e, EMP.id = 1
        // becomes e.id = 1. Tables without alias are left alone.
        String upClause = clause.toUpperCase();

        for ( int i = 0; i < tableAliases.size(); i++){
            String table = (String)tableNames.elementAt(i);
            String alias = (String)tableAliases.elementAt(i);
            if ( table != null && alias != null ) {
                int ix;
                table = table.toUpperCase() +".";
                ix = upClause.indexOf(table);
                while ( ix >= 0 ){
                    // replace clause with prefix of clause up to ix, concat with alias, then suffix of clause after the table prefix
                    clause = clause.substring(0,ix) +alias +"." +clause.substring(ix +table.length());
                    upClause = clause.toUpperCase();
                    // continue searching after the inserted alias
                    ix = upClause.indexOf(table, ix +alias.length() +1);
                }
            }
        }
        return clause;
    }

    void setOrderBy(int order_by) {
        // -1 keeps the default sort, 0 sends no ORDER BY, and n > 0 sorts by n keys as built in
        // loadData.
        orderBy = order_by;
    }

    void setLoadNeeded(boolean load) {
        // This cannot flag a load while no SQL is set.
        if ( sqlString != null ) {
            loadNeeded = load;
        } else {
            loadNeeded = false;
        }
    }

    public void setHidden(String[] hidden) {
        hiddenFields = hidden;
    }

    public void setRecLimit(int num) {
        recLimit = num;
    }

    /*************************************************************************
    * Load the stringMatrix from the data base if a load is needed.
    * Return whether a load was needed.
    *************************************************************************/
    boolean loadDataIfNeeded(StringMatrix string_matrix, ActionListener notify_me, boolean use_limit) {
        // Read before loadData clears the flag, so the result reports the state on entry.
        boolean load_needed = loadNeeded;
        if ( loadNeeded ) {
            // will reset loadNeeded to false
            loadData(string_matrix, notify_me, use_limit);
        }
        return load_needed;
    }

    /*************************************************************************
    * Load the stringMatrix from the data base, but only if an SQLString has
    * has been defined. Return false if the string is not defined.
    *
    * @result flag indicating if the view was loaded or not.
    *************************************************************************/
    boolean loadData(StringMatrix string_matrix, ActionListener notify_me, boolean use_limit) {
        try{

            if ( sqlString == null ) {
                return false;
            }

            // stop the previous load immediately if in progress
            stopLoad();
            int rec_lim = 0;

            if ( use_limit) {
                // leave rec_lim == 0 if use_limit == false
                rec_lim = recLimit;
            }

            String query_str;

            /* special condition added to allow additional_fields
             * Assumes initial sql string correctly formated with spaces around 'select' and 'from'
             */

            query_str = sqlString;
            if ( additionalWhere != null) {

                // If the base query already has a where, the extra condition is joined with and.
                // Example: select a from t with x = 1 gives select a from t where x = 1.
                int index = query_str.toLowerCase().indexOf("where");
                if ( index == -1) {
                    query_str +=" where " ;
                } else {
                    query_str +=" and " ;
                }
                query_str +=additionalWhere;
            }
            if (searchSQL != null) {
                // Wrapping the query as a derived table lets the search condition refer to its
                // output columns. It applies on top of additionalWhere.
                query_str =
                          "select * from (\n" +
                          query_str +
                          "\n) "+searchSQL;
            }

            if ( orderBy != -1) {
                if ( orderBy != 0) {
                    // Example with orderBy 3 and a selected column: ORDER BY "col" ASC, 1 ASC, 2
                    // ASC. Without a column the loop gives ORDER BY 1 ASC, 2 ASC, 3 ASC.
                    int next_column = 0;
                    if ( columnName != null &&
                        columnName.length() > 0) {
                        /* order by the selected column and then the next specified columns
                         * alias not used because alias is created dynamically by ODBCTableModel
                         */
                        query_str += "\nORDER BY "+ quoteIdentifier(columnName)+" ASC" ; // alias not used because alias is created dynamically by ODBCTableModel
                        next_column = 1;
                    } else {
                        query_str +="\nORDER BY 1 ASC";
                        next_column = 2;
                    }
                    for (int ix = 2; ix <= orderBy; ix++){
                        query_str +=", "+(next_column++) +" ASC";
                    }
                }
            } else if ( columnName != null && columnName.length() > 0) {
                query_str +=" ORDER BY "+quoteIdentifier(columnName) +" ASC, 1 ASC, 2 ASC";
            } else {
                // This default needs at least three result columns, and the one above needs two,
                // because the database rejects column numbers past the select list.
                query_str +=" ORDER BY 1 ASC, 2 ASC, 3 ASC";
            }

            // loadNeeded is cleared only once the loader exists. An exception before that returns
            // false and leaves the flag as it was.
            this.viewLoader = new ViewLoader(query_str, string_matrix, notify_me, hiddenFields, columnName, rec_lim, useCommonConnection);
            this.firstLoadSubmitted = true;
            loadNeeded = false;
            viewLoader.start();

        }catch (Exception e){
            return false;
        }
        return true;
    }


    /*************************************************************************
    * Stop the load if in progress
    *************************************************************************/
    public void stopLoad() {

        if (viewLoader != null && viewLoader.isAlive()) {
            // An interrupted load leaves partial data, so the view is flagged for reloading.
            if ( sqlString != null ) {
                loadNeeded = true;
            }
            viewLoader.interrupt();
            // wait for this thread to join, indicating that connection has been abandoned
            if (viewLoader.stillUsingCommonConnection()) {
                try {
                    viewLoader.join();
                } catch (InterruptedException ie) {
                    System.out.println(ie);
                }
            }
            // From here on getLimitMsg returns an empty string until the next load starts.
            viewLoader = null;
        }
    }

    /** get the name of this view
     * @return view name.
     */
    public String getName() {
        return viewName;
    }

    /** get the record limit message if any
     * @return limit msg or empty string
     */
    public String getLimitMsg() {
        String msg = "";
        if ( viewLoader != null) {
            msg = viewLoader.getLimitMsg(viewName);
            if ( additionalWhere != null ) {
                msg +=" where "+additionalWhere;
            }
        }
        return msg;
    }

    public String getSelectedColumn() {
        return columnName;
    }
    public void setSelectedColumn() {
        // Reapplies the current column and clears any search pattern.
        setSearchPattern("",columnName);
    }
    public void setSelectedColumn(String col_name) {
        setSearchPattern("",col_name);
    }

    /** set the search pattern, uses columnName as sort column, valid before and after a call to loadTable.
    */
    public void setSearchPattern(String pattern, String col_name) {
        // An empty column clears the search but keeps the previous columnName for sorting.
        if ( col_name == null || col_name.length() < 1) {
            searchSQL = null;
        } else {
            columnName = col_name;
            // The pattern is a prefix match. Example: column NAME and pattern ab give where "NAME"
            // like 'ab%'. No reload is flagged here.
            if ( pattern == null || pattern.length() <= 0) {
                searchSQL = null;
            } else {
                // quotes in the pattern are doubled so they stay inside the literal
                searchSQL = " where " +quoteIdentifier(columnName) +" like '" +pattern.replace("'", "''") +"%' ";
            }
        }
    }

    /** quote a column name as an SQL identifier, doubling any embedded double quotes
    */
    private static String quoteIdentifier(String name) {
        // Example: my"col becomes "my""col".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** return the additionalWhere scheme, where clause sub-string without any keyword "where"
    */
    public String getAdditionalWhere() {
        return additionalWhere;
    }

    public boolean getUseCommonConnection() {
        return useCommonConnection;
    }
    public void setUseCommonConnection(boolean common_conn) {
        // Each ViewLoader receives this value when it is created, so only later loads see the
        // change.
        useCommonConnection = common_conn;
    }
}
