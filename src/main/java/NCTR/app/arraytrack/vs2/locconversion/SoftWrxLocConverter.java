package NCTR.app.arraytrack.vs2.locconversion;

/**
 * This coordinate converter converts the 6-coordinate multi-set/set/row/column scheme to row/column coordinates.
 *
 * <code>
 * row = (ms-row - 1) * numSetRows * numRows + (s-row - 1) * numRows + row
 * col = (ms-col - 1) * numSetCols * numCols + (s-col - 1) * numCols + col
 * </code>
 */
public class SoftWrxLocConverter extends ArrayTypeLocConverter {

    /**
     * These defaults (2x2 sets of 12x12) apply until setParameters is called.
     */
    private int numSetRows = 2;
    private int numSetCols = 2;
    private int numRows = 12;
    private int numCols = 12;

    /**
     * This method configures this coordinates converter. It accepts 4 parameters detailed below.
     * @param num_set_rows number of Set rows
     * @param num_set_cols number of Set columns
     * @param num_rows number of rows
     * @param num_cols number of columns
     */
    public void setParameters(int num_set_rows, int num_set_cols, int num_rows, int num_cols)
    {
        // No checks are made here, so zero or negative sizes are stored as given and feed straight
        // into the formula.
        numSetRows = num_set_rows;
        numSetCols = num_set_cols;
        numRows = num_rows;
        numCols = num_cols;
    }

    /**
     * This method should NOT be called, as this converter requires 6 coordinates (multi-set row, multi-set col,
     * set-row, set-col, row, col) to perform its tasks.
     * @see #getRowCol(String[], int[])
     * @param s String to convert to Row/Column coordinates
     * @return This method ALWAYS throws exception.
     * @throws CoordsConversionException ALWAYS thrown, as this converter doesn't support it
     */
    public int[] getRowCol(String s) throws CoordsConversionException
    {
        throw new CoordsConversionException(new String[]{s},"Coordinate converter doesn't support conversion from single string");
    }

    public String[] getMfrCoordsLabels()
    {
        return new String[] {"Multi-Set Row", "Multi-Set Column", "Set Row", "Set Column", "Row", "Column"};
    }

    public String[] getDataCoordsLabels()
    {
        return new String[] {"Multi-Set Row", "Multi-Set Column", "Set Row", "Set Column", "Row", "Column"};
    }


    /**
     * Perform the conversion of the 6 manufacturer's coordinates. For each set of coordinates, the following formula
     * is employed:<br>
     *
     * <code>
     * row = (ms-row - 1) * numSetRows * numRows + (s-row - 1) * numRows + row
     * col = (ms-col - 1) * numSetCols * numCols + (s-col - 1) * numCols + col
     * </code>
     *
     * @param mfr_strs multi-set row, multi-set col, set row, set col, row, col
     * @param row_col row, col - integers used by underlying data structures
     * @throws CoordsConversionException if any exception occurs during conversion.
     */
    public void getRowCol(String mfr_strs[], int[] row_col) throws CoordsConversionException
    {
        try {
            int ms_row, ms_col, s_row, s_col, row, col;

            // The array must hold at least six entries in the order ms-row, ms-col, s-row, s-col,
            // row, col. Entries are not trimmed, so surrounding spaces fail to parse.
            ms_row = Integer.parseInt(mfr_strs[0]);
            ms_col = Integer.parseInt(mfr_strs[1]);
            s_row = Integer.parseInt(mfr_strs[2]);
            s_col = Integer.parseInt(mfr_strs[3]);
            row = Integer.parseInt(mfr_strs[4]);
            col = Integer.parseInt(mfr_strs[5]);

            // With the default 2/2/12/12 layout, ms-row 2, s-row 1, row 5 gives (2-1)*2*12 +
            // (1-1)*12 + 5 = 29, and ms-col 1, s-col 2, col 3 gives 0 + (2-1)*12 + 3 = 15. Set and
            // multi-set indexes are 1-based, so the value 1 adds no offset.
            row_col[0] = (ms_row-  1) * numSetRows * numRows + (s_row - 1) * numRows + row;
            row_col[1] = (ms_col-  1) * numSetCols * numCols + (s_col - 1) * numCols + col;
        } catch (Throwable t) {
            // Any failure is rethrown with the original message: a short array, a null entry, a
            // non-numeric value or a null row_col. That message may itself be null.
            throw new CoordsConversionException(mfr_strs, t.getMessage());
        }
    }

}
