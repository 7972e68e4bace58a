package NCTR.sql.swing;

/** Defines the tables and columns to include in the <tt>DBTableView</tt>.
 */
public class DBTableViewDefinition {
    // choice is the name of the drop down choice list
    public String choice; // or any descriptive name
    public String TableName;
    public String[] fields; // database fields in desired order
    public String[] columns; // labels for columns
    public String[] hidden; // fields of the columns not to see
    public String additionalWhere = null;
    public String detailView;
    public boolean oneShot = false; // false means loadData is async
    public int rec_limit = 100; // maximum records to display

    /**
     * The choice name and table name are both the table. fields and columns are null and hidden is
     * left unset.
     */
    public DBTableViewDefinition(String Table, String detailClass) {
        this.choice = Table;
        this.TableName = Table;
        this.fields = null;
        this.columns = null;
        this.detailView = detailClass;
    }

/** Custom constructor.
 * @param choice Name for database view (from the pulldown list).
 * @param tableDef An array with the <tt>SQL</tt> table as its
 * first element.  The rest of the elements describe the columns to
 * include in the result.  Setting a column description to
 * <i>field</i> causes the standard name of that column to be used.
 * Include the column
 * description in parentheses following the field descriptor to select
 * an alternative display name.  For example: <i>MKT_RESEARCH_
 * PROGRAM_NAME(Prog)</i>.  The parentheses should remain empty to hide
 * the column from view.
 * @param detailClass The <tt>DBTableViewDetail</tt> which is
 * to view the results.
 */
    public DBTableViewDefinition(String choice,
            String[] tableDef, String detailClass) {
        this.choice = choice;
        this.detailView = detailClass;
        assignColumns(tableDef);
    }

/** Custom constructor.
 * @param choice Name for database view (from the pulldown list).
 * @param tableDef An array with the <tt>SQL</tt> table as its
 * first element.  The rest of the elements describe the columns to
 * include in the result.  Setting a column description to
 * <i>field</i> causes the standard name of that column to be used.
 * Include the column
 * description in parentheses following the field descriptor to select
 * an alternative display name.  For example: <i>MKT_RESEARCH_
 * PROGRAM_NAME(Prog)</i>.
 * @param oneShot Set to true if the entire <tt>DBView</tt> should
 * be loaded at once.
 * @param detailClass The <tt>DBTableViewDetail</tt> which is
 * to view the results.
 */
    public DBTableViewDefinition(String choice,
            String[] tableDef, String detailClass, boolean oneShot) {
        this(choice, tableDef, detailClass);
        // Set after the delegated constructor, which leaves it false.
        this.oneShot = oneShot;
    }

    private void assignColumns(String[] tableDef) {
        // tableDef[0] is the table. Each later entry is FIELD, FIELD(Label) or FIELD(), giving
        // three arrays of equal length. For {"T", "A", "B(Bee)", "C()"}: fields is A, B, C;
        // columns is A, Bee, null; hidden is null, null, C. An empty array throws
        // ArrayIndexOutOfBoundsException; a one-element array gives empty arrays.
        int len = tableDef.length - 1;
        TableName = tableDef[0];
        fields = new String[len];
        columns = new String[len];
        hidden = new String[len];
        for (int i = 0; i < len; i++) {
            String colDesc = tableDef[i + 1];
            hidden[i] = null;
            columns[i] = null;
            int j = colDesc.indexOf('(');
            if (j != -1) {
                fields[i] = colDesc.substring(0, j);
                String s = colDesc.substring(j + 1);
                int k = s.indexOf(')');
                // Without a closing parenthesis, the rest of the entry is the label, so "B(Bee"
                // gives Bee.
                if (k != -1)
                    s = s.substring(0, k);
                // Empty parentheses hide the field and give it no label.
                if (s.length() > 0)
                    columns[i] = s;
                else
                    hidden[i] = fields[i];
            } else {
                fields[i] = colDesc;
                columns[i] = colDesc;
            }
        }
    }
}
