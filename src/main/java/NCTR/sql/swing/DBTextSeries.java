/*
 * Shows one column of a child record group as a single line of values joined by a delimiter, and
 * splits edited text back into that column. The constructor takes a name of the form
 * ChildTable.Field, splits it into ChildTable and fieldName, and picks a character-set key filter
 * from the column's SQL type. checkKids is the shared way into the child group: it adds the group
 * to the record if absent and sets fieldIndex, so the type lookup, getValues and setValues all go
 * through it first. DBText calls getValues when refreshing and setValues when focus is lost with
 * changed text.
 */
package NCTR.sql.swing;

import NCTR.sql.DBFieldDesc;
import NCTR.sql.DBRecGroup;
import NCTR.sql.DBRecord;
import NCTR.util.KeyIsInSetFilter;

import java.awt.event.KeyListener;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * This is a convenience class which links the text component
 * with a column of a child record group.  The values of the column
 * are shown joined by a delimiter.
 */
public class DBTextSeries extends DBText {
    String delimiter;
    String ChildTable;
    protected int fieldIndex;

    /**
     * Characters allowed in numeric entries, including space and the signs; each filter below
     * appends the delimiter so it can be typed.
     */
    static final String numlist = " 0123456789.-+";
    /**
     * The comma is included so text values can contain it alongside letters.
     */
    static final String alphalist = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ,";

    /**
     * Defaults to 60 display columns and a semicolon delimiter.
     */
    public DBTextSeries(String ChildName, DBRecord rec) {
        this(ChildName, rec, 60, ";");
    }

    public DBTextSeries(String ChildName, DBRecord rec, int cols) {
        this(ChildName, rec, cols, ";");
    }

    public DBTextSeries(String ChildName, DBRecord rec,
                        int cols, String delim) {
        // The superclass chain runs DBText.setArgs with the full dotted name, registering this
        // component as an observer of rec before the name is split below.
        super(ChildName, rec, cols);

        delimiter = delim;
        // split in to DBChild field name
        int i = ChildName.indexOf('.');
        // Without a dot ChildTable stays null and construction stops here, so no filter is
        // installed and every later checkKids call throws.
        if (i < 0) {
            System.out.println("NEEDS ChildTable.Field");
            return;
        }

        ChildTable = ChildName.substring(0, i);
        // fieldName is narrowed to the child column, so DBText.update now matches notifications
        // carrying that column name rather than the dotted name.
        fieldName = ChildName.substring(i + 1);

        try {

            // checkKids must run before the type lookup below because it is what sets fieldIndex.
            DBRecGroup kids = checkKids();
				
			// call superclass to do an update
			freshen();

            DBFieldDesc fieldDesc = kids.getFieldDesc(fieldIndex);
            switch (fieldDesc.type) {
            case Types.TINYINT:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.DECIMAL:
            case Types.SMALLINT:
            case Types.REAL:
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.FLOAT:

                // Numeric columns allow digits, space, '.', '-', '+' and the delimiter.
                KeyListener input_filter = new KeyIsInSetFilter(numlist +
                                                                delimiter);
                setInputFilter(input_filter);

                break;

            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:

                // Text columns allow the numeric set plus letters, the comma and the delimiter.
                input_filter = new KeyIsInSetFilter(numlist + alphalist +
                                                     delimiter);
                setInputFilter(input_filter);

                break;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:

                // Date and time columns add ':' and '/' to the numeric set.
                input_filter = new KeyIsInSetFilter(":/" + numlist + delimiter);
                setInputFilter(input_filter);

                break;

            case Types.BIT:
            case Types.BINARY:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.BLOB:
            case Types.CLOB:
            case Types.REF:
            default:

                //column type unknown
                System.out.println("PROGRAMMER NOTE: needs more code");
            }
        } catch (SQLException e) {
            // A failed lookup leaves the input filter unset, while ChildTable and fieldName keep
            // their split values.
            System.out.println("Error in DBTextSeries: " + fieldName +
                               " invalid column name");
        }
    }

    /**
     * Returns the group for ChildTable, adding it to rec first if rec has none, and caches the
     * column index in fieldIndex as a side effect; a null record or table name, or a null group,
     * becomes an SQLException.
     */
    private DBRecGroup checkKids() throws SQLException {
        if (rec != null && ChildTable != null)
            {
         //create an empty record group for storage of data
                if(!rec.isChild(ChildTable)) rec.addChild(ChildTable);
			    DBRecGroup kids = rec.getChild(ChildTable);
                if (kids == null) throw new SQLException("DBTextSeries has incorrect ChildTable.FieldName");
				fieldIndex = kids.getFieldIndex(fieldName);
				return kids;
            }
        System.out.println("rec = " + rec);
        System.out.println("ChildTable = " + ChildTable);
        throw new SQLException("DBTextSeries has a null value");
    }

    String getValues() {
        String s = "";

        try {
			DBRecGroup kids = checkKids();
			Object[] column = kids.getColumn(fieldIndex);

			// Each non-null value is followed by the delimiter and nulls are skipped; for example
			// values 1, null, 3 with ';' give "1;3;".
			for (int i = 0; i < column.length; i++) {
				if (column[i] != null) {
					s += column[i].toString();
					s += delimiter;
				}
			}
        } catch (Exception e) {
            // Any failure becomes the displayed text itself, and the full trace is printed to
            // standard output.
            s = "Error " + e;
            System.out.println("---------------------------------------------------------------");
            System.out.println("DBTextSeries Error: " + e);
            System.out.println("---------------------------------------------------------------");
            e.printStackTrace();
            System.out.println("---------------------------------------------------------------");
        }

        return s;
    }

    void setValues(String combined_str) throws SQLException {
        // StringTokenizer treats each character of delimiter as a separator and never returns
        // empty tokens, so ";;" between values adds nothing.
        StringTokenizer st = new StringTokenizer(combined_str,delimiter);

        // Sized for every token, but tokens that are blank after trimming are dropped; for example
        // "1; 3;;  ;" gives three tokens and keeps only "1" and "3", leaving i at 2.
        Object [] values = new Object[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            String s = (st.nextToken()).trim();
            if (s.length() > 0) {
                values[i++] = s;
            }
        }

        // Copying just the first i entries keeps trailing nulls out of the column.
        Object [] obj_list = new Object[i];

        System.arraycopy(values, 0, obj_list, 0, i);

        DBRecGroup kids = checkKids();
        // The whole child column is replaced by the parsed list, whose entries are Strings.
        kids.setColumn(fieldIndex, obj_list);
    }
}
