/*
 * Exports the rows of the table's last completed query to a delimited text file or to an HSSF
 * Excel workbook, and sizes the table's columns from their header and cell widths.
 * exportAllDataAsync records the view's column order and headers on the calling thread, shows a
 * progress dialog, and then does all database and file work on a new thread. In gene-list mode it
 * re-runs the query and, for each GOID, runs a query per GO term that expands the term into gene
 * rows. Text output goes through exportSQLResultsPlainText, and Excel output through
 * exportSQLResultsToExcel and then writeExcelOutput. These pass the next free sheet row from one
 * call to the next, so each block of rows appends below the last. The same progress dialog carries
 * status and cancellation, and the worker closes it in its finally block.
 */
package NCTR.compchem.geneontology.view;

import NCTR.compchem.geneontology.DatabaseConnection;
import NCTR.database.ConnectAbility;
import NCTR.database.TableEdit;
import NCTR.util.swing.ProgressDialog;

import java.awt.Component;
import java.awt.FontMetrics;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A table view supporting export and column sizing.
 *
 */
public class MyTableEdit extends TableEdit {

	    /**
	     * Set once by the static initializer below; if the lookup by name throws, the exception is
	     * only printed and the field stays null.
	     */
	    private static Class<?> xl_writer_class;

	    /**
	     * When true, exportAllDataAsync ignores the view's columns and writes a fixed eight-column
	     * layout, one block of gene rows for each GOID in the last query's results.
	     */
	    private boolean isGeneListRequired = false;
	    
	    //用户选择的列集合
		private String[] selectedColumnsValue = null;
	    /**
	     * Keeps the caller's array reference as given; nothing in this class reads it except the
	     * no-argument accessor below.
	     */
	    public void setSelectedColumns(String[] selectedStringsFromColumn)
	    {
	    	selectedColumnsValue = selectedStringsFromColumn;
	    }
	    /**
	     * Returns whatever array the one-argument overload stored, or null if it was never called.
	     */
	    public String[] setSelectedColumns()
	    {
	    	return selectedColumnsValue;
	    }
	    
	    public boolean isGeneListRequired()
	    {
	    	return isGeneListRequired;
	    }
	    
	    public void setGeneListRequired(boolean isGeneListRequired)
	    {
	    	this.isGeneListRequired = isGeneListRequired;
	    }
	    /**
	     * Runs once when the class is loaded, before any instance exists.
	     */
	    static
	    {
	        try
	        {
	            xl_writer_class =
	                    Class.forName("NCTR.database.ExcelWriterDelegate");
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	        }
	    }

	    /**
	     * Get a SQL table view.
	     *
	     * @param qrySql A SQL query to create the table.
	     * @param qryName The name of the query.
	     * @param connAbility An object abled to provide a database connection.
	     *
	     * @exception SQLException
	     */
	    public MyTableEdit (String qrySql, String qryName, ConnectAbility connAbility) throws SQLException
	    {
	        // All query execution, connection handling and table model setup are inherited from
	        // TableEdit.
	        super(qrySql, qryName, connAbility);

	    }

	    /**
	     * output_format 0 writes delimited text and any other value writes an Excel workbook. The
	     * method returns as soon as the worker thread starts, so the file is complete only after
	     * the progress dialog closes. Failures are reported in a message dialog rather than thrown
	     * to the caller.
	     */
	    public void exportAllDataAsync (final File file,
	           final int output_format,
	           final String separator_str,
	           final boolean write_col_names_first_p) throws IOException
	    {

	        // The export runs this stored SQL again rather than reading the table model, so the
	        // rows come straight from the database. If no query has completed, nothing is written
	        // and no dialog appears.
	        final String sql_query
	         = getLastCompletedSQLQuery();
	        System.out.println("Catching the current call");
	        if (sql_query == null)
	        {
	            System.err.println("TableEdit.exportAllDataPlainTextAsync() " +
	                    "called but there is no last completed query");
	            return;
	        }
	        final TableColumnModel column_model = getColumnModel();
	        final int num_view_cols = column_model.getColumnCount();
	        final int[] model_col_nums = new int[num_view_cols];
	        final String[] col_names = new String[num_view_cols];
	        final DateFormat dfmt = getDateTimeFormatter();
	        // Column order and headers are captured here on the calling thread, before the worker
	        // starts. Model indices are zero-based and JDBC columns are one-based, so 1 is added:
	        // a view column showing model column 0 reads JDBC column 1. Reordered columns
	        // therefore export in the order shown on screen.
	        for (int vcix = model_col_nums.length - 1;vcix >= 0; vcix--)
	        {
	            TableColumn col = column_model.getColumn(vcix);
	            model_col_nums[vcix] = col.getModelIndex() + 1;

	            // The cast requires every header value to be a String; any other header type
	            // throws ClassCastException here, before the dialog is shown.
	            col_names[vcix] = (String)col.getHeaderValue();
	        }
	        // The dialog is made visible before the thread starts, and only the thread's finally
	        // block closes it.
	        final ProgressDialog prog_dlg =
	                new ProgressDialog(
	                JOptionPane.getFrameForComponent(this),
	                "Loading Data", false);
	        prog_dlg.setLocationRelativeTo(this);
	        prog_dlg.setVisible(true);
	        // The worker does all JDBC and file I/O off the event thread; only the error dialog is
	        // handed back through invokeLater.
	        new Thread(){
	            public void run()
	            {
	                try
	                {

	                    if(isGeneListRequired == true)
	                    {
	                    	// 0: plain text, otherwise Excel
	                    	if(output_format == 0)
	                    	{

	    	                    BufferedWriter bw = new BufferedWriter(
	    	                            new FileWriter(file));
		                    	// Only the GOID column of this outer result set is read; each of
		                    	// its rows drives a second, per-term query.
		                    	Connection cs = getConnectAbility().getConnection();
		                    	Statement st = cs.createStatement();
		                    	ResultSet rs = st.executeQuery(sql_query);
		                    	//定义返回哪些列。
		                    	String [] subColNames = new String[]{"GOID","GOTERM","GOLEVEL","PValue","EValue","GeneHits","EntrezGeneID","Symbol"};
		                    	int [] subColNum = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
		                    	
		                    	boolean isFirstRow = true;
		                    	while(rs.next())
		                    	{
		                    		String sGOID = rs.getString("GOID");
		                    		System.out.println("GOID=" + sGOID);
		                    		if(sGOID != null)
		                    		{
		                    			// Single quotes are doubled because the GOID is spliced
		                    			// into SQL string literals, so a value a'b is sent as
		                    			// 'a''b'.
		                    			String sGOIDSql = sGOID.replace("'", "''");
				                    	// Crosses the rows of the table function (alias a, columns
				                    	// i and n) with the view's rows for this GOID. If one view
				                    	// row matches, every gene row repeats that term's GOTERM,
				                    	// GOLEVEL, PValue, EValue and count fields.
				                    	String sql = " select c.GOID, c.goterm, c.golevel, c.pvalue,c.evalue,c.genecount, a.i as EntrezGeneID,a.n as Symbol  " +
				                    				" from table(" + DatabaseConnection.FUNC_GB_RETURN_GENELIST_BY_GOID +
				                    				"('"+ sGOIDSql +"',1)) a, " +
				                    				"( select goid,goterm, round(golevel,2) as GoLevel, pvalue ,evalue,geneCount " +
				                    				 " from " + DatabaseConnection.VW_GB_GOTERMVIEW +" where goid = '"+sGOIDSql+"') c";
				                    	System.err.println(sql);
				                    	//查看是否是第一行
				                    	if (isFirstRow) {
				                    		// Only the first GOID goes through the overload that
				                    		// writes a header line; later terms pass false, so the
				                    		// file has a single header line. The header is still
				                    		// written when that first term returns no gene rows.
				                    		exportSQLResultsPlainText(sql,
				                    				getConnectAbility().getConnection(),Arrays.asList(subColNames),subColNum,bw,separator_str, dfmt, null, prog_dlg);
											isFirstRow = false;

				                    	}else exportSQLResultsPlainText(sql,getConnectAbility().getConnection(),false,Arrays.asList(subColNames),subColNum,bw, separator_str, dfmt, null, prog_dlg);

		                    		}
		                			
		                    	}
			                    // Closing the writer flushes the last buffered rows; the return
			                    // skips the ordinary export below, and finally still closes the
			                    // dialog.
			                    bw.close();
			                    return;
	                    		
	                    	}
	                    	// Excel variant of gene-list mode: the whole workbook is built in
	                    	// memory and written to this stream only at the end.
	                    	OutputStream os = new FileOutputStream(file);
			                Workbook workbook = new HSSFWorkbook();
			                Sheet data_sheet = workbook.createSheet("Data");
	                					
		                    	Connection cs = getConnectAbility().getConnection();
		                    	Statement st = cs.createStatement();
		                    	ResultSet rs = st.executeQuery(sql_query);
		                    	// These strings only label the header row; the data columns are
		                    	// chosen by position through subColNum.
		                    	String [] subColNames = new String[]{"GOID","GOTERM","GOLEVEL","PValue","EVALUE","GENECOUNT","EntrezGeneID","Symbol"};
		                    	int [] subColNum = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
		                    	// Starts at 1 because the first export call writes the header into
		                    	// row 0.
		                    	boolean isFirstRow = true;
		                    	//write records
		                    	int output_rix1 = 1;
		                    	
		                    	while(rs.next())
		                    	{
		                    		String sGOID = rs.getString("GOID");
		                    		System.out.println("GOID=" + sGOID);
		                    		if(sGOID != null)
		                    		{
		                    			String sGOIDSql = sGOID.replace("'", "''");
				                    	String sql = " select c.GOID, c.goterm, c.golevel, c.pvalue,c.evalue,c.genecount, a.i as EntrezGeneID,a.n as Symbol  " +
				                    				" from table(" + DatabaseConnection.FUNC_GB_RETURN_GENELIST_BY_GOID +
				                    				"('"+ sGOIDSql +"',1)) a, " +
				                    				"( select goid,goterm, round(golevel,2) as GoLevel, pvalue ,evalue,geneCount " +
				                    				 " from " + DatabaseConnection.VW_GB_GOTERMVIEW +" where goid = '"+sGOIDSql+"') c";
				                    	//判断是否是Header,写入相应数据
				                    	if (isFirstRow) {
											// Each call returns the next free row index and that
											// value is passed into the next call, so the blocks
											// stack. For example, if the first term yields 3 gene
											// rows, they fill rows 1 to 3 and 4 is returned for
											// the next term.
											output_rix1 =exportSQLResultsToExcel(sql,
				                    				getConnectAbility().getConnection(),subColNames,subColNum,os ,separator_str, dfmt, prog_dlg, workbook, data_sheet, output_rix1);
											isFirstRow = false;

				                    	}else output_rix1 = exportSQLResultsToExcel(
				                    			getConnectAbility().getConnection(),false,subColNames, subColNum,os ,separator_str, sql, dfmt, prog_dlg, workbook, data_sheet, output_rix1);
				                    	
		                    		}
		                			
		                    	}
	                	
	                	// Only logs row objects to standard output and does not change the sheet
	                	// or the file.
	                	for(int i=0; i<data_sheet.getLastRowNum();i++)
	                	{
	                		System.out.println("Sheet rows " + data_sheet.getRow(i) );
	                	}
	                	
	                	// Nothing reaches the file before this write; if an exception is thrown
	                	// earlier, the stream is left open and the file stays empty.
	                	workbook.write(os);
	                	os.close();
	                	return;
	                    }



	                    if (output_format == 0)
	                    {
	                        BufferedWriter bw = new BufferedWriter(
	                                new FileWriter(file));
	                        // Ordinary export: the names and one-based model columns captured
	                        // before the thread started decide both which columns are written and
	                        // their order.
	                        exportSQLResultsPlainText(sql_query,
	                                getConnectAbility().getConnection(),Arrays.asList(col_names),model_col_nums,bw,
	                                separator_str, dfmt, null, prog_dlg);
	                        bw.close();
	                    }
	                    else
	                    {
	                        OutputStream os = new FileOutputStream(file);
	                        Workbook workbook = new HSSFWorkbook();
	                        Sheet data_sheet = workbook.createSheet("Data");
	                        
	                        // Row 0 is taken by the header, so data starts at row 1.
	                        int output_rix = 1;
	                        		output_rix = exportSQLResultsToExcel(sql_query,
	                                    getConnectAbility().getConnection(),col_names,model_col_nums,os ,
	                                    separator_str, dfmt,prog_dlg,workbook,data_sheet, output_rix);

	                		workbook.write(os);
	                        os.close();
	                    }
	                }
	                catch (Throwable t)
	                {
	                    t.printStackTrace();
	                    SwingUtilities.invokeLater(new Runnable(){
	                        public void run()
	                        {
	                            JOptionPane.showMessageDialog(MyTableEdit.this,
	                                    "Error During Export",
	                                    "There was an error during export:\n" +
	                                            t.getMessage(),
	                                    JOptionPane.ERROR_MESSAGE);
	                        }
	                    });
	                }
	                finally
	                {
	                    // Runs after a successful export, after an early return and after a
	                    // failure, so the dialog never stays open once the thread ends.
	                    prog_dlg.postClose();
	                }
	            }
	        }.start();
	    }



	    /**
	     * Writes a query's results in plain text.
	     *
	     * @param sql_query The SQL query to execute.
	     * @param conn A database connection.
	     * @param col_nums The column numbers (one based) to use.
	     * @param col_names (Optional) null for using the default column names or
	     *             the column names to use - must be same length as col_nums.
	     * @param os The stream to write to.
	     * @param sep_str The delimiter use to seperate value.
	     * @param dfmt A Date formatter to use.
	     * @param prog_dlg A ProgressDialog to be notified about progress. This
	     *         parameter may be null.
	     *
	     * @exception SQLException
	     * @exception IOException
	     */
	    private static void exportSQLResultsPlainText (String sql_query,
	                                             Connection conn,
	                                             List<String> col_names,
	                                             int[] col_nums,
	                                             BufferedWriter os,
	                                             String sep_str,
	                                             DateFormat dfmt,
	                                             ValueProcessor post_processor,
	                                             ProgressDialog prog_dlg
	                                             )
	            throws SQLException, IOException
	    {
	        // Same as the full overload with display_column_header_p set to true.
	        exportSQLResultsPlainText(sql_query,
	                                    conn, true,col_names,col_nums,os ,
	                                     sep_str, dfmt,
	                       post_processor, prog_dlg);
	    }

	    /**
	     * Runs the query on a new statement and writes one line per row, with values joined by
	     * sep_str. It writes a header line first when display_column_header_p is true. The
	     * statement is closed and os is flushed but not closed; closing the writer is up to the
	     * caller.
	     */
	    private static void exportSQLResultsPlainText (String sql_query,
	                                                   Connection conn,
	                                                   boolean display_column_header_p,
	                                                   List<String> col_names,
	                                                   int[] col_nums,
	                                                   BufferedWriter os,
	                                                   String sep_str,
	                                                   DateFormat dfmt,
	                                                   ValueProcessor post_processor,
	                                                   ProgressDialog prog_dlg
	                                                   )
           throws SQLException, IOException
        {
            Statement stmt = null;
            try
            {
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql_query);

                // Determine the columns to write
                ResultSetMetaData rsmd = null;
                // With no column numbers given, every result column is written in its result set
                // order, from 1 to the column count.
                if (col_nums == null)
                {
                    rsmd = rs.getMetaData();
                    col_nums = new int[rsmd.getColumnCount()];
                    for (int ix = 0;ix < col_nums.length; ix++)
                        col_nums[ix] = ix + 1;
                }
                if (display_column_header_p)
                {
                    // Missing names are filled from the metadata for every result column,
                    // whichever columns col_nums selects.
                    if (col_names == null)
                    {
                        if (rsmd == null)
                            rsmd = rs.getMetaData();
                        String[] col_names_ = new String[rsmd.getColumnCount()];
                        for (int ix = 0; ix < col_names_.length; ix++)
                        {
                            col_names_[ix] = rsmd.getColumnName(ix+1);
                        }
                        col_names = Arrays.asList(col_names_);
                    }
                }
                else
                {
                    // Clearing the names is what suppresses the header line in the block below.
                    col_names = null;
                }

                // Write the column names
                if (prog_dlg != null && prog_dlg.isCanceled())
                    return;
                // Header names are joined by sep_str as they stand; unlike data values they are
                // not stripped of separators or line breaks.
                if (col_names != null)
                {
                    boolean first_col = true;
                    for (int vcix = 0; vcix < col_names.size(); vcix++)
                    {
                        if (first_col)
                            first_col = false;
                        else
                            os.write(sep_str);

                        os.write(col_names.get(vcix));
                    }
                    // Lines always end with a bare newline character, whatever the platform.
                    os.write('\n');
                }

                // Write the data
                int row_num = 1;
                while (rs.next())
                {
                    boolean first_col = true;
                    // Cancellation and progress are checked only on every tenth row (10, 20, ...),
                    // so a cancel can let up to nine more rows through, and the rows already
                    // written stay in the output.
                    if (row_num%10 == 0 && prog_dlg != null)
                    {
	                    	if (prog_dlg.isCanceled())
	                        return;
	                    String msg = "Exported: " + row_num + " rows";
	                    prog_dlg.post(msg);
                    }

                    for (int vcix = 0; vcix < col_nums.length; vcix++)
                    {
                        // col_nums entries are one-based JDBC column numbers; vcix is the
                        // zero-based output position.
                        Object val = rs.getObject(col_nums[vcix]);
                        if (first_col)
                            first_col = false;
                        else
                            os.write(sep_str);

                        // The processor gets the one-based row_num and the zero-based output
                        // column, and the value it returns replaces the database value.
                        if (post_processor != null)
                        {
                            val = post_processor.processValue(val, row_num,
                                    vcix);
                        }

                        if (val != null)
                        {
                            String str_val = null;
                            // Dates use the caller's formatter; every other non-null type is
                            // written through toString.
                            if (val instanceof Date)
                            {
                                str_val = dfmt.format((Date)val);
                            }
                            else
                            {
                                str_val = val.toString();
                            }

                            // Carriage returns, newlines and the first character of the separator
                            // become spaces, so a value can neither break a line nor split a
                            // field. With separator "," the value a,b is written as a b. Null and
                            // empty values leave nothing between the separators.
                            if (str_val.length() > 0)
                                os.write(str_val.replace('\r', ' ').replace(
                                        '\n', ' ').replace(sep_str.charAt(0),
                                        ' '));
                        }
                    }
                    os.write('\n');
                    row_num++;
                }
            }
            finally
            {
                // Failures while closing the statement or flushing are only printed, so they never
                // hide an exception thrown by the body.
                if (stmt != null)
                    try
                    {
                        stmt.close();
                    }
                    catch (Exception e)
                    {
                        System.err.println("Closing statement: " + e);
                    }
                try
                {
                    os.flush();
                }
                catch (IOException ioe)
                {
                    System.err.println(ioe);
                }
            }
        }

	/// <param name="col_names">需要展示的title名。</param>
	 /// <param name="col_nums">需要写入的列号。</param>
	    public static int exportSQLResultsToExcel(String sql_query,
            Connection conn,String [] col_names,
            int[] col_nums,
            OutputStream os,
            String separator_str,
           DateFormat dfmt ,
           ProgressDialog prog_dlg,
           Workbook _workbook,Sheet _worksheet, int _output_rix)
    throws SQLException, IOException, ClassNotFoundException,
           InstantiationException, IllegalAccessException, SecurityException,
           NoSuchMethodException, InvocationTargetException
	    {
		// Same as the full overload with the header row enabled.
		return exportSQLResultsToExcel(conn,true,col_names,col_nums,
				 os,  separator_str, sql_query, dfmt,
			       prog_dlg, _workbook,  _worksheet,  _output_rix);

	}
	    



    /**
     * Export the query results into the given worksheet.
     * @param sql_query The SQL query to execute.
     * @param conn A database connection.
     * @param col_nums The column numbers (one based) to use.
     * @param os The stream to write to.
     * @param separator_str <b>This parameter is currently ignored</b>
     * @param dfmt A Date formatter to use.
     * @param prog_dlg A ProgressDialog to be notified about progress. This
     *         parameter may be null.
     * @return The next free row index in the worksheet.
     * @exception SQLException
     * @exception IOException
     */
    public static int exportSQLResultsToExcel(Connection conn, boolean displayColumnHeader,String [] col_names,int [] col_nums,OutputStream os,
            String separator_str,
           String sql_query,
           DateFormat dfmt ,ProgressDialog prog_dlg,
           Workbook _workbook,Sheet _worksheet,
           int _output_rix)
                          
                           
    throws SQLException, IOException, ClassNotFoundException,
           InstantiationException, IllegalAccessException, SecurityException,
           NoSuchMethodException, InvocationTargetException
    {
    		
			Statement stmt = null;
			
				// The header always goes to row 0, whatever _output_rix is, and a length mismatch
				// throws before the query runs.
				if (displayColumnHeader&&col_names != null) {
					if (col_names.length != col_nums.length)
						throw new IllegalArgumentException(
								"Column names and numbers arrays should be the same length.");
					// Write out the columns headers
					Row row = _worksheet.createRow(0);
					for (int ocix = 0; ocix < col_names.length; ocix++) {
						Cell cell = row.createCell(ocix);
						cell.setCellValue((String)col_names[ocix]);
					}
				}
				stmt = conn.createStatement();
				
				// Asks the driver to fetch 200 rows per round trip.
				stmt.setFetchSize(200);
				ResultSet rs = stmt.executeQuery(sql_query);

        // When the export is cancelled at this point, 0 is returned instead of the row index
        // passed in.
        if (prog_dlg != null && prog_dlg.isCanceled())
            return 0;
        if (prog_dlg != null)
            prog_dlg.post("Loading Excel-writing package...", 0);
			
		
        if (prog_dlg != null)
            prog_dlg.post("Exporting data");
        try
        {

            // Any exception from writing is printed and swallowed. _output_rix then keeps its
            // incoming value, even if some rows were already created.
            _output_rix = writeExcelOutput(rs, col_names,col_nums,os,prog_dlg,_workbook,_worksheet, _output_rix);
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            
        }
        
    	  return _output_rix;					


    }

    /**
     * Appends one sheet row for each result row, starting at _output_rix, and returns the index
     * one past the last row written. It only fills cells; writing the workbook to a stream is left
     * to the caller.
     */
    public static int writeExcelOutput(ResultSet rs,String [] col_names,int [] rs_col_nums,  OutputStream os, 
            ProgressDialog prog_dlg,
            Workbook workbook,Sheet data_sheet,
            int _output_rix)
    throws  IOException, SQLException
	{
	        if (prog_dlg != null && prog_dlg.isCanceled())
	            return _output_rix;
	    	
	        System.err.println("index =" + _output_rix);
	        while (rs.next())
	        {
	            // A cancel stops the export between rows and returns the rows written so far, so
	            // the caller's index stays correct.
	            if (prog_dlg != null && prog_dlg.isCanceled())
	                    return _output_rix;
	            // Progress is keyed on the sheet row index rather than on the number of rows read,
	            // so in gene-list mode the count continues across GO terms.
	            if (_output_rix%10 == 0 && prog_dlg != null)
	            { 	String msg = "Exported ";
	                msg += _output_rix;
	                msg += " rows";
	                prog_dlg.post(msg);
	            }
	            Row row = data_sheet.createRow(_output_rix);

	            for (int ocix = 0; ocix < rs_col_nums.length; ocix++)
	            {
	                Object val = rs.getObject(rs_col_nums[ocix]);
	                // A null value creates no cell, so the sheet shows a blank there.
	                if (val != null)
	                {
	                    // Create the column as needed
	                    Cell cell = row.createCell(ocix);

	                    if (val instanceof Date)
	                    {
	                    	cell.setCellValue((Date)val);
	                    }
	                    else if (val instanceof BigDecimal)
	                    {
	                    	// BigDecimal values become numeric cells through double, which may
	                    	// round very long decimals; other Number types fall to the string
	                    	// branch and become text cells.
	                    	cell.setCellValue(((BigDecimal)val).doubleValue());
	                    }
	                    else
	                    {
	                        String str_val = val.toString();
	                        cell.setCellValue(str_val);
	                    }
	                }
	            }
	            _output_rix++;
	        }

	    return _output_rix;
	   }

    /**
     * Three headers get fixed sizes; every other column gets its measured content width plus 8
     * pixels. For example, a longest cell of 120 pixels gives a preferred width of 128.
     */
    public void sizeColumns()
    {
        TableColumnModel col_mod = getColumnModel();
        for (int vcix = col_mod.getColumnCount() - 1 ; vcix >= 0 ; vcix--)
        {
            TableColumn tab_col = col_mod.getColumn(vcix);
            String s1 = (String)tab_col.getHeaderValue();
            // The match is exact and case-sensitive, and the cast requires a String header.
            if (s1.equals("ENTREZGENEID")){
            	 tab_col.setPreferredWidth(66);
            }else if (s1.equals("GOTERM")) {
            	// GOTERM only gets a minimum width, and its preferred width is left as it was.
            	tab_col.setMinWidth(320);
           		
           	}else if (s1.equals("FC")) {
				tab_col.setPreferredWidth(24);
			}
            
            else {
            int new_width = getMaxDataSize(vcix) + 8;
            tab_col.setPreferredWidth(new_width );
            }
        }
    }

    /**
     * Returns a width in pixels that is at least 50 and at most 400. The rows are measured only
     * when the column has its own header renderer; otherwise the 50-pixel floor is returned at
     * once.
     */
    protected int getMaxDataSize (int vcix)
    {
        int mod_cix = convertColumnIndexToModel(vcix);
        TableColumn tab_col = getColumnModel().getColumn(vcix);
        TableCellRenderer header_renderer = tab_col.getHeaderRenderer();
        int cur_max = 50;
        if (tab_col != null && header_renderer != null)
        {
        Component header_comp = header_renderer.getTableCellRendererComponent(
                this, tab_col.getHeaderValue(), false, false, -1, vcix);
        // The header's rendered width sets the starting maximum, with 50 as the floor.
        cur_max =  Math.max(header_comp.getPreferredSize().width, 50);

        int past_last_row = getRowCount();
        JComponent rend_comp = (JComponent)regularCellRenderer;
        // Every cell is measured with the font of the shared regularCellRenderer, not with the
        // renderer each cell actually uses.
        FontMetrics fm = rend_comp.getFontMetrics(rend_comp.getFont());
        for (int rix = 0;rix < past_last_row; rix++)
        {
            // Values come from the model with the converted index, so a reordered view column
            // still measures its own data.
            Object val = (Object)getModel().getValueAt(rix, mod_cix);
            if (val == null)
                continue;
            String val_str = val.toString();
            int pref_width = fm.stringWidth(val_str);
            if (pref_width > cur_max)
            {
                cur_max = pref_width;
                // Stops scanning once one value is wider than 400 pixels, which caps long columns
                // such as term text.
                if(cur_max > 400)
                {
                	return 400;
                }
            }
        }
        }
        return cur_max;
    }

    /**
     * Splits a select-list entry with a double-quoted alias: for count(*) as "N", group 1 is
     * count(*) and group 2 is "N" with its quotes. The greedy first group makes the last AS in the
     * entry the one that splits it.
     */
    protected static Pattern FIELD_SPEC_QUOTED_ALIAS_PATTERN = Pattern.compile(
           "(.*)\\s+[Aa][Ss]\\s*(\".*\")");

    /**
     * Unquoted alias form: for a.i as EntrezGeneID, group 1 is a.i and group 2 is EntrezGeneID.
     */
    protected static Pattern FIELD_SPEC_UNQUOTED_ALIAS_PATTERN =
            Pattern.compile("(.*)\\s+[Aa][Ss]\\s+(\\S*)");

    private final static boolean DEBUG = false;

   ///// Nested Classes
    public interface RowProcessor
    {
        /**
         * Takes one row's values and its row number and returns the list of values to use in their
         * place.
         */
        List<Object> processRow (List<Object> row, int row_num);
    }

    public interface ValueProcessor
    {
        /**
         * Used by the plain-text export on each value before it is formatted; a null return writes
         * an empty field.
         */
        Object processValue (Object value, int row_num, int col_num);
    }
}
