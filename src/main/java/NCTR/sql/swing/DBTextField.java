/*
 * Binds one column of a DBRecord to a text field, and sizes and limits the input from the column's
 * database description. setArgs does the work: through DBText it registers the field as an
 * observer of the record, then looks up the column index and description, sets the display width
 * and data limit by SQL type, and calls freshen to show the current value. getValues and setValues
 * are the hooks DBText uses to read the column as a string and to write edited text back, both by
 * the cached fieldIndex that setArgs fills in.
 */
package NCTR.sql.swing;

import NCTR.sql.DBFieldDesc;
import NCTR.sql.DBRecord;
import NCTR.util.NumberInputFilter;

import java.awt.event.KeyListener;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DBTextField displays a string in a single JTextField, with
 * field width limits set by the database.
 */
public class DBTextField extends DBText {
    /**The index of this column in the table**/
    int fieldIndex;

    /** Stores the description of the field**/
    DBFieldDesc fieldDescription;

    /**
     * setColumns runs after setArgs, so cols overrides the width that setArgs derived from the
     * column type.
     */
    public DBTextField(String fieldName, DBRecord rec, int cols) {
        this(fieldName, rec);
        setColumns(cols);
    }

    /**
     * The implicit DBText() call installs the shared focus and key listeners before setArgs binds
     * the record.
     */
    public DBTextField(String fieldName, DBRecord rec) {
        setArgs(rec, fieldName, null, null);
    }

    /**
     * Leaves rec null, so getValues returns an empty string until setArgs is called.
     */
    public DBTextField() {
    }

   /**
     * This is where all the processing is done.
     */
    public void setArgs(DBRecord rec, String fieldName, String Arg1, String Arg2) {
        super.setArgs(rec, fieldName, Arg1, Arg2);
        int field_width = 0;
        int display_column = 0;
        // When Arg1 parses as an integer it forces the display width; a null or unparseable Arg1
        // leaves 0, which means the type-derived width is used.
        try {
            if (Arg1 != null)
                display_column = Integer.parseInt(Arg1);
        } catch (Exception e) {
        }

        try {
		    fieldIndex = rec.getFieldIndex(fieldName);
            fieldDescription = rec.getFieldDesc(fieldIndex);

            // Setup the record's limit field.
            setDataLimit(fieldDescription.len);

            field_width = fieldDescription.len;

            switch (fieldDescription.type) {
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.TINYINT:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.DECIMAL:
            case Types.SMALLINT:
            case Types.REAL:
                // Numeric types get 7 columns whatever len says, and setInputFilter removes any
                // filter already installed before adding this one.
                field_width = 7;

                KeyListener input_filter = new NumberInputFilter();
                setInputFilter(input_filter);
                break;
            // Text columns are capped at 50 display columns, but the data limit set above keeps
            // the full length; for example a VARCHAR of length 255 shows 50 columns with its limit
            // still at 255.
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                // Don't have the entire display larger than 50
                if (field_width > 50)
                    field_width = 50;
                break;

            // Dates and times override both the width and the data limit with 20, whatever len
            // reported.
            case Types.DATE:
            case Types.TIME:
                field_width = 20; {
                    setDataLimit(20);
                }
                break;

            case Types.TIMESTAMP: {
                    field_width = 20;
                    setDataLimit(20);
                }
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
            // Other types keep len as the width and only print a note.
            default:
                System.out.println("PROGRAMMER NOTE: needs more code for BINARY/BIT data types");
                //column type unknown
            }

            // Still 0 here means Arg1 gave no width.
            if (display_column == 0)
                display_column = field_width;

            setColumns(display_column);
        } catch (SQLException e) {
            // If the column lookup fails, the columns are left unchanged and freshen below still
            // runs.
            System.out.println("Error in DBTextField: " + fieldName + " invalid column name");
        }

        freshen();
    }

    /**
     * A null record or a null column value yields an empty string, so freshen always has a
     * non-null value to compare.
     */
    String getValues() {
        String s = "";
        if (rec != null) {
            Object value = rec.getField(fieldIndex);
            if (value != null) {
                s = value.toString();
            }
        }
        return s;
    }

    /**
     * DBText.endEditing calls this when focus is lost and the text differs from the last value;
     * the text is passed to setField as a String.
     */
    void setValues(String s) throws SQLException {
        if (rec != null) {
            rec.setField(fieldIndex, s);
        }
    }
}
