package NCTR.app.arraytrack.vs2.locconversion;

/**
 * RAT10K coordinate converter for UAMS arrays
 */
public class UAMS_RAT10K_ALocConverter extends ArrayTypeLocConverter
{
    public String[] getMfrCoordsLabels()
    {
        return new String[] {"MetaCol", "MetaRow", "Col", "Row"};
    }

    public String[] getDataCoordsLabels()
    {
        return new String[] {"MetaCol", "MetaRow", "Col", "Row"};
    }

    public int[] getRowCol(String s)
    {
        return null;
    }

    /**
     * Returns row, col coordinates from meta-row, meta-col, row, col coords
     *
     * row = (Metarow - 1) * 18 + Row
     * col = (Metacol - 1) * 18 + Col
     *
     * @param meta_row original meta-row
     * @param meta_col original meta-col
     * @param row original row
     * @param col original col
     * @return row, col coordinates suitable for internal use
     */
    public int[] getRowCol(int meta_row, int meta_col, int row, int col) {
        int[] rc = new int[2];

        rc[0] = (meta_row - 1) * 18 + row;
        rc[1] = (meta_col - 1) * 18 + col;

        return rc;
    }

    public void getRowCol(String cls[], int[] rc)  throws CoordsConversionException
    {
        if (rc == null)
            rc = new int[2];

        try {
            // Input order is column first, then row, which matches the label order. The output is
            // still row, column.
            if (cls.length == 4) { // meta-col, meta-row, col, row
                int meta_col = Integer.parseInt(cls[0].trim());
                int meta_row = Integer.parseInt(cls[1].trim());
                int col = Integer.parseInt(cls[2].trim());
                int row = Integer.parseInt(cls[3].trim());

                // Meta indexes are 1-based with 18 positions per meta block. For example, meta-row
                // 2 and row 5 give (2-1)*18 + 5 = 23.
                rc[0] = (meta_row - 1) * 18 + row;
                rc[1] = (meta_col - 1) * 18 + col;
            }
            else {
                throw new CoordsConversionException(cls, "Expected four coords (meta-col, meta-row, col, row) " +
                        "in UAMS's Rat10K converter, got " + cls.length + " instead.");
            }
        } catch (CoordsConversionException e) {
            throw e;
        } catch (Throwable t) {
            throw new CoordsConversionException(cls, "UAMS_RAT10K_ALocConverter parsing error");
        }
    }

}
