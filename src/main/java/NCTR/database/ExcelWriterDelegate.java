/*
 * Builds a single-sheet Excel workbook in the legacy binary format and writes it to a
 * caller-supplied stream, taking rows either from a TableEdit or from a JDBC ResultSet. Both
 * methods take the same path. An optional header row goes at sheet row 0 and data rows start at
 * sheet row 1. Each non-null value becomes one cell: Dates as date cells, BigDecimals as doubles
 * and everything else as strings. The stream is written and then closed, so callers must not reuse
 * it. The ResultSet variant can also report progress to a ProgressDialog and be cancelled through
 * it.
 */
package NCTR.database;

import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelWriterDelegate
{
    public ExcelWriterDelegate() { }

    /**
     * Output rows are packed together: rows skipped because they are unselected leave no blank
     * rows in the sheet.
     */
    public void writeExcelOutput(TableEdit te, OutputStream os, boolean write_col_names_first, boolean sel_rows_only)
        throws IOException
    {
        Workbook workbook = new HSSFWorkbook();
        Sheet data_sheet = workbook.createSheet("Sheet 1");

        // Write column names.
        if (write_col_names_first)
        {
            Row row = data_sheet.createRow(0);
            for (int vcix = 0; vcix < te.getColumnCount(); vcix++)
            {
                Cell cell = row.createCell(vcix);
                cell.setCellValue(te.getColumnName(vcix));
            }
        }

        int last_row_ix;
        int first_data_rix = te.getFirstDataRowIndex();
        // With sel_rows_only the scan runs to the table's last row and relies on isRowSelected to
        // pick rows. Otherwise it stops at the last data row.
        if (sel_rows_only)
            last_row_ix = te.getRowCount() - 1;
        else
            last_row_ix = te.getLastDataRowIndex();

        // Starts at 1 even when no header is written, so sheet row 0 then stays empty.
        int output_rix = 1;
        if (first_data_rix != -1)  // -1 means there are no data rows
        {
            for (int rix = first_data_rix; rix <= last_row_ix; rix++)
            {
                if (sel_rows_only && !te.isRowSelected(rix))
                    continue;

                int cols = te.getColumnCount();
                Row row = data_sheet.createRow(output_rix);
                for (int vcix = 0; vcix < cols; vcix++)
                {
                    Object val = te.getValueAt(rix, vcix);
                    // A null value creates no cell, leaving a blank cell in the sheet.
                    if (val != null)
                    {
                        Cell cell = row.createCell(vcix);
                        // BigDecimal is stored as a double, so digits beyond double precision are
                        // rounded away.
                        if (val instanceof Date)
                            cell.setCellValue((Date)val);
                        else if (val instanceof BigDecimal)
                            cell.setCellValue(((BigDecimal)val).doubleValue());
                        else
                        {
                            // Otherwise, write the string value as a string cell; don't let the cell interpret
                            // it as a numeric value.
                            String str_val = val.toString();
                            // In lookup columns only the text before the last colon is kept:
                            // "abc:12" gives "abc", "a:b:c" gives "a:b", ":7" gives "", and text
                            // with no colon is unchanged.
                            if (te.isLookupColumn(vcix))
                            {
                                // Keep only the part before the last colon.
                                int colon_ix = str_val.lastIndexOf(':');
                                if (colon_ix != -1)
                                {
                                    if (colon_ix == 0) // empty string
                                        str_val = "";
                                    else
                                        str_val = str_val.substring(0, colon_ix);
                                }
                            }
                            cell.setCellValue(str_val);
                        }
                    }
                }  // End columns loop
                output_rix++;
            }  // End row loop
        }

        // The workbook is built wholly in memory, and nothing reaches the stream until this call.
        workbook.write(os);
        os.close();        
    }

    /**
     * rs_col_nums holds JDBC column indexes, which start at 1, and its order sets the sheet column
     * order. col_names may be null to skip the header. If it is given, its length must match
     * rs_col_nums or IllegalArgumentException is thrown.
     */
    public void writeExcelOutput(ResultSet rs, String[] col_names, int[] rs_col_nums, OutputStream os, ProgressDialog prog_dlg)
        throws IOException, SQLException, UserCanceledException
    {
        Workbook workbook = new HSSFWorkbook();
        Sheet data_sheet = workbook.createSheet("Data");

        if (col_names != null)
        {
            if (col_names.length != rs_col_nums.length)
                throw new IllegalArgumentException("Column names and numbers arrays should be the same length.");

            // Write column names (optional).
            Row row = data_sheet.createRow(0);
            for (int ocix = 0; ocix < col_names.length; ocix++)
            {
                Cell cell = row.createCell(ocix);
                cell.setCellValue(col_names[ocix]);
            }
        }

        // Cancellation throws UserCanceledException before anything is written, so the stream is
        // then neither written nor closed.
        if (prog_dlg != null  &&  prog_dlg.isCanceled())
            throw new UserCanceledException();

        int output_rix = 1;
        while (rs.next())
        {
            if (prog_dlg != null  &&  prog_dlg.isCanceled())
                throw new UserCanceledException();

            // Posts when output_rix is 10, 20, 30 and so on, just before that row is written.
            if (prog_dlg != null  &&  output_rix % 10 == 0)
                prog_dlg.post("Exported " + output_rix + " rows");

            Row row = data_sheet.createRow(output_rix);
            for (int ocix = 0; ocix < rs_col_nums.length; ocix++)
            {
                Object val = rs.getObject(rs_col_nums[ocix]);
                if (val != null)
                {
                    Cell cell = row.createCell(ocix);
                    if (val instanceof Date)
                        cell.setCellValue((Date)val);
                    else if (val instanceof BigDecimal)
                        cell.setCellValue(((BigDecimal)val).doubleValue());
                    else
                    {
                        // Don't allow the cell to interpret a string as a numeric value.
                        String str_val = val.toString();
                        cell.setCellValue(str_val);
                    }
                }
            }  // End columns loop
            output_rix++;
        }  // End row loop

        workbook.write(os);
        os.close();
    }

}  // End class ExcelWriterDelegate
