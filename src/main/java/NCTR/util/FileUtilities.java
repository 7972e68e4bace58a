package NCTR.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JTable;
import javax.swing.ProgressMonitorInputStream;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import NCTR.util.swing.ProgressDialog;

/**
 * Static helpers for files: delimited text and Excel tables, files in database Blobs (stored
 * plain or compressed as a one-entry ZIP), zip archives, downloads and copying.
 */
public class FileUtilities {

    private static final int BUF_SIZE = 8192;

    /**
     * A table of strings: the column names and the rows, each row holding one string per column
     * ("" for an empty cell).
     */
    public static class TabularStringData {
	private final List<String> columnNames;
	private final List<List<String>> rowData;

	public TabularStringData(List<String> column_names, List<List<String>> row_data) {
	    columnNames = column_names;
	    rowData = row_data;
	}

	public List<String> getColumnNames() { return columnNames; }

	public List<List<String>> getRowData() { return rowData; }
    }

    // ------------------------------------------------------------------------------------------
    // Blobs

    /**
     * Writes the contents of a Blob to a file. A Blob written compressed by writeFileToBlob (a
     * ZIP holding one file) is unzipped; any other content is written as it is.
     * @param append whether to add to the end of an existing file
     */
    public static void writeBlobToFile(Blob blob, File file, boolean append) throws SQLException, IOException {
	InputStream is = new BufferedInputStream(blob.getBinaryStream());
	try {
	    is.mark(4);
	    byte[] magic = new byte[4];
	    int n = readFully(is, magic);
	    is.reset();
	    boolean is_zip = n == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
	    if (is_zip) {
		long orig_len = append && file.exists() ? file.length() : 0;
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry entry = zis.getNextEntry();
		if (entry != null && !entry.isDirectory()) {
		    OutputStream os = new FileOutputStream(file, append);
		    try {
			copyStream(zis, os);
		    } finally {
			os.close();
		    }
		    if (zis.getNextEntry() == null)
			return;
		}
		// Not one compressed file but a zip archive that was stored as it is: write it out
		// whole, in place of what was written above.
		is.close();
		is = blob.getBinaryStream();
		if (append) {
		    RandomAccessFile raf = new RandomAccessFile(file, "rw");
		    raf.setLength(orig_len);
		    raf.close();
		}
	    }
	    OutputStream os = new FileOutputStream(file, append);
	    try {
		copyStream(is, os);
	    } finally {
		os.close();
	    }
	} finally {
	    is.close();
	}
    }

    /**
     * Writes the contents of a Blob to a file as they are.
     * @param append whether to add to the end of an existing file
     */
    public static void writeBlobToFileNoZip(Blob blob, File file, boolean append) throws SQLException, IOException {
	InputStream is = blob.getBinaryStream();
	OutputStream os = new FileOutputStream(file, append);
	try {
	    copyStream(is, os);
	} finally {
	    os.close();
	    is.close();
	}
    }

    /** Writes a file into a Blob as it is. */
    public static void writeFileToBlob(Blob blob, File file) throws SQLException, IOException {
	writeFileToBlob(blob, file, false);
    }

    /**
     * Writes a file into a Blob (typically one just selected FOR UPDATE).
     * @param as_compressed when true the Blob gets a ZIP holding the file under its name
     */
    public static void writeFileToBlob(Blob blob, File file, boolean as_compressed) throws SQLException, IOException {
	try {
	    writeFileToBlob(blob, file, as_compressed, false);
	} catch (UserCanceledException e) {
	    // no progress dialog, so nothing can be canceled
	    throw new IOException(e);
	}
    }

    /**
     * Writes a file into a Blob.
     * @param as_compressed when true the Blob gets a ZIP holding the file under its name
     * @param show_progress when true a cancelable progress monitor shows the bytes read
     * @throws UserCanceledException when the user canceled the progress monitor
     */
    public static void writeFileToBlob(Blob blob, File file, boolean as_compressed, boolean show_progress)
	throws SQLException, IOException, UserCanceledException {
	InputStream is = new FileInputStream(file);
	if (show_progress)
	    is = new ProgressMonitorInputStream(null, "Storing " + file.getName(), is);
	OutputStream os = blob.setBinaryStream(1);
	try {
	    if (as_compressed) {
		ZipOutputStream zos = new ZipOutputStream(os);
		zos.putNextEntry(new ZipEntry(file.getName()));
		copyStream(is, zos);
		zos.closeEntry();
		zos.finish();
	    } else
		copyStream(is, os);
	} catch (InterruptedIOException e) {
	    throw new UserCanceledException();
	} finally {
	    os.close();
	    is.close();
	}
    }

    // ------------------------------------------------------------------------------------------
    // Delimited text

    /**
     * @return the next line that holds more than white space, or null at the end.
     */
    public static String nextNonBlankLineFrom(BufferedReader rdr) throws IOException {
	String line;
	while ((line = rdr.readLine()) != null)
	    if (line.trim().length() > 0)
		return line;
	return null;
    }

    /**
     * Skips leading lines (titles, comments, settings) to the column headers line: the first
     * non-blank line holding at least min_delims delimiter characters. The reader is left at the
     * line after it, where the data starts.
     * @param delims the delimiter characters
     * @param max_line_len when positive, only the first max_line_len characters of a line are
     *        searched for delimiters
     * @return the headers line, or null when no line qualifies
     */
    public static String readColumnHeadersLine(BufferedReader rdr, String delims, int max_line_len, int min_delims)
	throws IOException {
	return readColumnHeadersLine(rdr, delims, max_line_len, min_delims, false, null, null);
    }

    /**
     * As readColumnHeadersLine(rdr, delims, max_line_len, min_delims), also giving line numbers
     * (1-based) through one-element holders, either of which may be null.
     */
    public static String readColumnHeadersLine(BufferedReader rdr, String delims, int max_line_len, int min_delims,
					       int[] hdr_line_num_holder, int[] first_data_line_num_holder)
	throws IOException {
	return readColumnHeadersLine(rdr, delims, max_line_len, min_delims, false,
				     hdr_line_num_holder, first_data_line_num_holder);
    }

    /**
     * As readColumnHeadersLine(rdr, delims, max_line_len, min_delims), also giving line numbers
     * (1-based) through one-element holders, either of which may be null.
     * @param data_row_must_follow when true, a line only counts as the headers line when the
     *        next non-blank line also holds min_delims delimiters (a data row); lines of no
     *        more than max_line_len characters can be looked ahead at this way.
     */
    public static String readColumnHeadersLine(BufferedReader rdr, String delims, int max_line_len, int min_delims,
					       boolean data_row_must_follow,
					       int[] hdr_line_num_holder, int[] first_data_line_num_holder)
	throws IOException {
	String line;
	int line_num = 0;
	while ((line = rdr.readLine()) != null) {
	    line_num++;
	    if (line.trim().length() == 0 || countDelims(line, delims, max_line_len) < min_delims)
		continue;
	    if (data_row_must_follow) {
		rdr.mark(Math.max(max_line_len, 1) + 2);
		String next;
		try {
		    next = rdr.readLine();
		    rdr.reset();
		} catch (IOException e) {
		    // a line too long to look ahead at: take it as data
		    next = line;
		}
		if (next == null || countDelims(next, delims, max_line_len) < min_delims)
		    continue;
	    }
	    if (hdr_line_num_holder != null) hdr_line_num_holder[0] = line_num;
	    if (first_data_line_num_holder != null) first_data_line_num_holder[0] = line_num + 1;
	    return line;
	}
	return null;
    }

    private static int countDelims(String line, String delims, int max_line_len) {
	int end = max_line_len > 0 ? Math.min(max_line_len, line.length()) : line.length();
	int count = 0;
	for (int i = 0; i < end; i++)
	    if (delims.indexOf(line.charAt(i)) != -1) count++;
	return count;
    }

    /**
     * Reads the column headers line (see readColumnHeadersLine) and splits it into names; the
     * reader is left at the first data line.
     * @param strip_quotes whether quotes around the names are removed
     * @return the column names (empty fields giving ""), or null when no headers line was found
     */
    public static List<String> getColumnHeaders(BufferedReader rdr, String delims, int max_line_len, int min_delims,
						boolean strip_quotes) throws IOException {
	String line = readColumnHeadersLine(rdr, delims, max_line_len, min_delims);
	if (line == null) return null;
	List<String> names = splitLine(line, delims);
	if (strip_quotes)
	    for (int i = 0; i < names.size(); i++)
		names.set(i, StringUtilities.stripQuotes(names.get(i).trim()));
	return names;
    }

    /**
     * Splits a line into fields at each delimiter character; consecutive delimiters give empty
     * fields.
     */
    private static List<String> splitLine(String line, String delims) {
	List<String> fields = new ArrayList<String>();
	StringBuilder field = new StringBuilder();
	for (int i = 0; i < line.length(); i++) {
	    char c = line.charAt(i);
	    if (delims.indexOf(c) != -1) {
		fields.add(field.toString());
		field.setLength(0);
	    } else
		field.append(c);
	}
	fields.add(field.toString());
	return fields;
    }

    /**
     * Reads a delimited text file row by row, handing the values of the selected columns to
     * row_proc: rowBeginning(), then processValue(cix, value) for each selected column cix the
     * row has, then rowEnding(). Blank lines are skipped.
     * @param is_data_col which columns are handed on
     * @param has_header whether the first non-blank line holds column names (skipped)
     */
    public static void processRows(File file, boolean[] is_data_col, char sep, boolean has_header,
				   IRowProcessor row_proc) throws IOException {
	BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
	try {
	    String delims = String.valueOf(sep);
	    if (has_header)
		nextNonBlankLineFrom(rdr);
	    String line;
	    while ((line = nextNonBlankLineFrom(rdr)) != null) {
		List<String> vals = splitLine(line, delims);
		row_proc.rowBeginning();
		for (int cix = 0; cix < vals.size() && cix < is_data_col.length; cix++)
		    if (is_data_col[cix])
			row_proc.processValue(cix, vals.get(cix));
		row_proc.rowEnding();
	    }
	} finally {
	    rdr.close();
	}
    }

    /**
     * @param has_header whether the first non-blank line holds column names (not examined)
     * @param blanks_allowed whether empty values are passed over; when false a column with an
     *        empty value is not numeric
     * @return the indexes of the columns all of whose values are numbers (a column with no
     *         values at all is not numeric)
     */
    public static Set<Integer> getNumericValuedColumns(File file, char sep, boolean has_header, boolean blanks_allowed)
	throws IOException {
	BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
	Set<Integer> non_numeric = new HashSet<Integer>();
	Set<Integer> with_values = new HashSet<Integer>();
	int num_cols = 0;
	try {
	    String delims = String.valueOf(sep);
	    if (has_header) {
		String hdr = nextNonBlankLineFrom(rdr);
		if (hdr != null) num_cols = splitLine(hdr, delims).size();
	    }
	    String line;
	    while ((line = nextNonBlankLineFrom(rdr)) != null) {
		List<String> vals = splitLine(line, delims);
		num_cols = Math.max(num_cols, vals.size());
		for (int cix = 0; cix < num_cols; cix++) {
		    String val = cix < vals.size() ? StringUtilities.stripQuotes(vals.get(cix).trim()) : "";
		    if (val.length() == 0) {
			if (!blanks_allowed) non_numeric.add(cix);
		    } else {
			with_values.add(cix);
			try {
			    Double.parseDouble(val);
			} catch (NumberFormatException e) {
			    non_numeric.add(cix);
			}
		    }
		}
	    }
	} finally {
	    rdr.close();
	}
	Set<Integer> numeric = new TreeSet<Integer>(with_values);
	numeric.removeAll(non_numeric);
	return numeric;
    }

    /**
     * Loads numeric columns of a tab-delimited file, with row labels from one column. Column
     * numbers are 1-based. Blank lines are skipped; missing, unparseable and infinite values
     * become NaN.
     * @param row_label_cnum the column of the row labels; 0 or less for none (null labels)
     * @param data_cnums the columns of the data, in the order of the result's columns
     * @param col_hdrs_line_present whether the first non-blank line holds the column names
     *        (else the column labels are null)
     */
    public static RowColLabeledTabularData loadTabularData(String path, int row_label_cnum, int[] data_cnums,
							   boolean col_hdrs_line_present) throws IOException {
	BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(path), "ISO-8859-1"));
	try {
	    String delims = "\t";
	    String[] col_labels = null;
	    if (col_hdrs_line_present) {
		col_labels = new String[data_cnums.length];
		String hdrs_line = nextNonBlankLineFrom(rdr);
		List<String> hdrs = hdrs_line != null ? splitLine(hdrs_line, delims) : new ArrayList<String>();
		for (int i = 0; i < data_cnums.length; i++)
		    if (data_cnums[i] - 1 < hdrs.size())
			col_labels[i] = hdrs.get(data_cnums[i] - 1);
	    }
	    List<String> row_labels = row_label_cnum > 0 ? new ArrayList<String>() : null;
	    List<double[]> data = new ArrayList<double[]>();
	    String line;
	    while ((line = nextNonBlankLineFrom(rdr)) != null) {
		List<String> vals = splitLine(line, delims);
		if (row_labels != null)
		    row_labels.add(row_label_cnum - 1 < vals.size() ? vals.get(row_label_cnum - 1).trim() : null);
		double[] row = new double[data_cnums.length];
		for (int i = 0; i < data_cnums.length; i++) {
		    row[i] = Double.NaN;
		    if (data_cnums[i] - 1 < vals.size())
			try {
			    double v = Double.parseDouble(vals.get(data_cnums[i] - 1).trim());
			    if (!Double.isInfinite(v)) row[i] = v;
			} catch (NumberFormatException e) {
			}
		}
		data.add(row);
	    }
	    return new RowColLabeledTabularData(data.toArray(new double[data.size()][]),
						row_labels != null ? row_labels.toArray(new String[row_labels.size()]) : null,
						col_labels);
	} finally {
	    rdr.close();
	}
    }

    /**
     * Looks through the first max_lines lines of a file for one of the given lines.
     * @return the first line found and its line number (1-based), or null
     */
    public static Pair<String,Integer> findFirstFileLineInSet(File file, Set<String> lines, int max_lines)
	throws IOException {
	BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
	try {
	    String line;
	    for (int line_num = 1; line_num <= max_lines && (line = rdr.readLine()) != null; line_num++)
		if (lines.contains(line))
		    return Pair.make(line, line_num);
	    return null;
	} finally {
	    rdr.close();
	}
    }

    /**
     * Reads a table of strings: an Excel workbook's first sheet (.xls, .xlsx) or else a text
     * file delimited by tabs (by commas for .csv). The first non-blank line or row holds the
     * column names.
     * @param skip_blank_rows whether rows without any value are left out
     */
    public static TabularStringData readTabularStringData(File file, boolean skip_blank_rows)
	throws IOException, FileFormatException {
	String ext = getExtensionLowerCase(file);
	if (ext.equals("xls") || ext.equals("xlsx"))
	    return readExcelStringDataPOI(file, skip_blank_rows);

	String delims = ext.equals("csv") ? "," : "\t";
	BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
	try {
	    String hdr_line = nextNonBlankLineFrom(rdr);
	    if (hdr_line == null)
		throw new FileFormatException(file, "The file has no column names line.");
	    List<String> col_names = stripQuotes(splitLine(hdr_line, delims));
	    List<List<String>> rows = new ArrayList<List<String>>();
	    String line;
	    while ((line = rdr.readLine()) != null) {
		if (line.trim().length() == 0) {
		    if (!skip_blank_rows) rows.add(toWidth(new ArrayList<String>(), col_names.size()));
		    continue;
		}
		rows.add(toWidth(stripQuotes(splitLine(line, delims)), col_names.size()));
	    }
	    if (!skip_blank_rows) // blank lines at the end are no rows
		while (rows.size() > 0 && isBlankRow(rows.get(rows.size() - 1)))
		    rows.remove(rows.size() - 1);
	    return new TabularStringData(col_names, rows);
	} finally {
	    rdr.close();
	}
    }

    private static List<String> stripQuotes(List<String> vals) {
	for (int i = 0; i < vals.size(); i++)
	    vals.set(i, StringUtilities.stripQuotes(vals.get(i)));
	return vals;
    }

    /** Pads a row with "" up to the number of columns. */
    private static List<String> toWidth(List<String> row, int num_cols) {
	while (row.size() < num_cols) row.add("");
	return row;
    }

    private static boolean isBlankRow(List<String> row) {
	for (String v : row)
	    if (v != null && v.trim().length() > 0) return false;
	return true;
    }

    // ------------------------------------------------------------------------------------------
    // Excel

    /**
     * Reads the first sheet of an Excel workbook (.xls or .xlsx) as strings formatted as Excel
     * shows them (formulas evaluated). The first non-blank row holds the column names; each data
     * row has one value per column, "" for empty cells.
     * @param skip_blank_rows whether rows without any value are left out
     * @throws FileFormatException when the file is not a readable workbook
     */
    public static TabularStringData readExcelStringDataPOI(File file, boolean skip_blank_rows)
	throws IOException, FileFormatException {
	List<List<String>> rows = readExcelRows(file);
	int hdr_ix = 0;
	while (hdr_ix < rows.size() && isBlankRow(rows.get(hdr_ix))) hdr_ix++;
	if (hdr_ix == rows.size())
	    throw new FileFormatException(file, "The first sheet has no column names row.");
	List<String> col_names = rows.get(hdr_ix);
	while (col_names.size() > 0 && col_names.get(col_names.size() - 1).length() == 0)
	    col_names.remove(col_names.size() - 1);
	List<List<String>> data = new ArrayList<List<String>>();
	for (List<String> row : rows.subList(hdr_ix + 1, rows.size())) {
	    if (skip_blank_rows && isBlankRow(row)) continue;
	    List<String> vals = new ArrayList<String>(row.subList(0, Math.min(row.size(), col_names.size())));
	    data.add(toWidth(vals, col_names.size()));
	}
	while (data.size() > 0 && isBlankRow(data.get(data.size() - 1)))
	    data.remove(data.size() - 1);
	return new TabularStringData(col_names, data);
    }

    /**
     * @return the rows of the first sheet of a workbook, from the sheet's first row on, each with
     *         one string per cell up to its last cell.
     */
    private static List<List<String>> readExcelRows(File file) throws IOException, FileFormatException {
	InputStream magic_is = FileMagic.prepareToCheckMagic(new FileInputStream(file));
	FileMagic magic;
	try {
	    magic = FileMagic.valueOf(magic_is);
	} finally {
	    magic_is.close();
	}
	if (magic != FileMagic.OLE2 && magic != FileMagic.OOXML)
	    throw new FileFormatException(file, "Not an Excel file.");
	Workbook wb;
	try {
	    wb = WorkbookFactory.create(file, null, true);
	} catch (EncryptedDocumentException e) {
	    throw new FileFormatException(file, "The workbook is password protected.");
	} catch (IOException e) {
	    throw e;
	} catch (RuntimeException e) {
	    // POI reports a file that is no workbook with unchecked exceptions.
	    throw new FileFormatException(file, "Not a readable Excel file: " + e.getMessage());
	}
	try {
	    if (wb.getNumberOfSheets() == 0)
		throw new FileFormatException(file, "The workbook has no sheets.");
	    Sheet sheet = wb.getSheetAt(0);
	    DataFormatter fmt = new DataFormatter();
	    FormulaEvaluator eval = wb.getCreationHelper().createFormulaEvaluator();
	    List<List<String>> rows = new ArrayList<List<String>>();
	    for (int rix = 0; rix <= sheet.getLastRowNum(); rix++) {
		Row row = sheet.getRow(rix);
		List<String> vals = new ArrayList<String>();
		if (row != null)
		    for (int cix = 0; cix < row.getLastCellNum(); cix++) {
			Cell cell = row.getCell(cix);
			String val;
			try {
			    val = cell == null ? "" : fmt.formatCellValue(cell, eval);
			} catch (RuntimeException e) {
			    // a formula POI can't evaluate: its cached value
			    val = fmt.formatCellValue(cell);
			}
			vals.add(val);
		    }
		rows.add(vals);
	    }
	    return rows;
	} finally {
	    wb.close();
	}
    }

    /**
     * Converts the first sheet of an Excel workbook (.xls or .xlsx) to a temporary text file
     * with the values of each row separated by sep. Line breaks and sep characters inside a cell
     * become spaces.
     * @throws FileFormatException when the file is not a readable workbook
     */
    public static File tempTextFileFromExcelFile(File xl_file, char sep) throws IOException, FileFormatException {
	return tempTextFileFromExcelFile(xl_file, sep, false);
    }

    /**
     * As tempTextFileFromExcelFile(xl_file, sep).
     * @param delete_on_exit whether the temporary file is deleted when the program ends
     */
    public static File tempTextFileFromExcelFile(File xl_file, char sep, boolean delete_on_exit)
	throws IOException, FileFormatException {
	List<List<String>> rows = readExcelRows(xl_file);
	File tmp_file = File.createTempFile("xls_", "_to_txt");
	if (delete_on_exit) tmp_file.deleteOnExit();
	PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp_file), "ISO-8859-1")));
	try {
	    for (List<String> row : rows) {
		for (int cix = 0; cix < row.size(); cix++) {
		    if (cix > 0) pw.print(sep);
		    pw.print(row.get(cix).replace('\r', ' ').replace('\n', ' ').replace(sep, ' '));
		}
		pw.print('\n');
	    }
	} finally {
	    pw.close();
	}
	return tmp_file;
    }

    // ------------------------------------------------------------------------------------------
    // Export

    /**
     * Writes a table's rows (in view order) as lines of values separated by sep.
     * @param sel_rows_only whether only the selected rows are written
     * @param col_names_first whether a line of column names comes first
     * @param val_to_string renders the cell values; null for toString() (and "" for null values)
     */
    public static void exportTable(JTable table, BufferedWriter bw, boolean sel_rows_only, boolean col_names_first,
				   char sep, Func<Object,String> val_to_string) throws IOException {
	int num_cols = table.getColumnCount();
	if (col_names_first) {
	    for (int cix = 0; cix < num_cols; cix++) {
		if (cix > 0) bw.write(sep);
		bw.write(table.getColumnName(cix));
	    }
	    bw.newLine();
	}
	int[] rows;
	if (sel_rows_only)
	    rows = table.getSelectedRows();
	else {
	    rows = new int[table.getRowCount()];
	    for (int i = 0; i < rows.length; i++) rows[i] = i;
	}
	for (int rix : rows) {
	    for (int cix = 0; cix < num_cols; cix++) {
		if (cix > 0) bw.write(sep);
		Object val = table.getValueAt(rix, cix);
		if (val_to_string != null)
		    bw.write(String.valueOf(val_to_string.apply(val)));
		else if (val != null)
		    bw.write(val.toString());
	    }
	    bw.newLine();
	}
    }

    /** Writes each string as a line of the file at path. */
    public static void exportLinesToFile(String path, List<String> lines) throws IOException {
	BufferedWriter bw = new BufferedWriter(new FileWriter(path));
	try {
	    for (String line : lines) {
		bw.write(line);
		bw.newLine();
	    }
	} finally {
	    bw.close();
	}
    }

    // ------------------------------------------------------------------------------------------
    // Zip archives, downloads and files

    /**
     * Downloads the resource at url into dest_dir, under the last part of the url's path,
     * showing the bytes received in prog_dlg (which may be null).
     * @param close_prog_dlg whether prog_dlg is closed when the download is done
     * @throws UserCanceledException when prog_dlg was canceled; the partial file is deleted
     */
    public static File fetchFromURL(URL url, File dest_dir, boolean close_prog_dlg, ProgressDialog prog_dlg)
	throws IOException, UserCanceledException {
	String path = url.getPath();
	String name = path.substring(path.lastIndexOf('/') + 1);
	if (name.length() == 0) name = "download";
	File dest = new File(dest_dir, name);

	URLConnection conn = url.openConnection();
	long len = conn.getContentLengthLong();
	InputStream is = conn.getInputStream();
	OutputStream os = new FileOutputStream(dest);
	boolean done = false;
	try {
	    // the progress is shown in KB, to stay within int range
	    if (prog_dlg != null && len > 0)
		prog_dlg.postSetRange(0, (int)(len / 1024));
	    byte[] buf = new byte[BUF_SIZE];
	    long total = 0;
	    int n;
	    while ((n = is.read(buf)) != -1) {
		if (prog_dlg != null && prog_dlg.isCanceled())
		    throw new UserCanceledException();
		os.write(buf, 0, n);
		total += n;
		if (prog_dlg != null)
		    prog_dlg.post((int)(total / 1024));
	    }
	    done = true;
	} finally {
	    os.close();
	    is.close();
	    if (!done)
		dest.delete();
	    if (close_prog_dlg && prog_dlg != null)
		prog_dlg.postClose();
	}
	return dest;
    }

    /** Extracts all entries of a zip file below dest_dir. */
    public static void unZip(File zip_file, File dest_dir) throws IOException {
	ZipFile zip = new ZipFile(zip_file);
	try {
	    String dest_path = dest_dir.getCanonicalPath();
	    for (ZipEntry entry : Collections.list(zip.entries())) {
		File entry_file = new File(dest_dir, entry.getName());
		String entry_path = entry_file.getCanonicalPath();
		// an entry like "../x" would be written outside dest_dir
		if (!entry_path.equals(dest_path) && !entry_path.startsWith(dest_path + File.separator))
		    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
		if (entry.isDirectory()) {
		    entry_file.mkdirs();
		    continue;
		}
		File parent = entry_file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
		    throw new IOException("Couldn't make directory " + parent.getPath());
		InputStream is = zip.getInputStream(entry);
		OutputStream os = new FileOutputStream(entry_file);
		try {
		    copyStream(is, os);
		} finally {
		    os.close();
		    is.close();
		}
	    }
	} finally {
	    zip.close();
	}
    }

    /**
     * Zips the folder src_dir, and all it contains, into the zip file zip_path; the entry names
     * start with the folder's name.
     */
    public static void zipFolder(String src_dir, String zip_path) throws IOException {
	File dir = new File(src_dir);
	ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip_path));
	try {
	    addToZip(dir, dir.getName(), zos);
	} finally {
	    zos.close();
	}
    }

    private static void addToZip(File f, String entry_name, ZipOutputStream zos) throws IOException {
	if (f.isDirectory()) {
	    zos.putNextEntry(new ZipEntry(entry_name + "/"));
	    zos.closeEntry();
	    File[] children = f.listFiles();
	    if (children != null)
		for (File child : children)
		    addToZip(child, entry_name + "/" + child.getName(), zos);
	} else {
	    zos.putNextEntry(new ZipEntry(entry_name));
	    InputStream is = new FileInputStream(f);
	    try {
		copyStream(is, zos);
	    } finally {
		is.close();
	    }
	    zos.closeEntry();
	}
    }

    /**
     * Deletes a file, or a directory with everything in it. Failures are ignored.
     */
    public static void deleteDir(File dir) {
	File[] children = dir.listFiles();
	if (children != null)
	    for (File child : children)
		deleteDir(child);
	dir.delete();
    }

    public static void copy(File src, File dest) throws IOException {
	InputStream is = new FileInputStream(src);
	OutputStream os = new FileOutputStream(dest);
	try {
	    copyStream(is, os);
	} finally {
	    os.close();
	    is.close();
	}
	dest.setLastModified(src.lastModified());
    }

    /** Copies the files into dir, under their own names. */
    public static void copyFilesToDir(File[] files, File dir) throws IOException {
	for (File f : files)
	    copy(f, new File(dir, f.getName()));
    }

    /**
     * @return name with the characters not allowed in file names on common systems
     *         (\ / : * ? " &lt; &gt; | and control characters) replaced by '_'.
     */
    public static String toLegalFileName(String name) {
	StringBuilder buf = new StringBuilder(name.length());
	for (int i = 0; i < name.length(); i++) {
	    char c = name.charAt(i);
	    buf.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) != -1 ? '_' : c);
	}
	return buf.toString();
    }

    /**
     * @return the file name's extension after its last '.', in lower case, or "" when it has none.
     */
    public static String getExtensionLowerCase(File f) {
	String name = f.getName();
	int dot_ix = name.lastIndexOf('.');
	return dot_ix >= 0 ? name.substring(dot_ix + 1).toLowerCase() : "";
    }

    /** @return the CRC-32 checksum of the rest of the stream (which is left open). */
    public static long getCRCCheckSum(InputStream is) throws IOException {
	CRC32 crc = new CRC32();
	byte[] buf = new byte[BUF_SIZE];
	int n;
	while ((n = is.read(buf)) != -1)
	    crc.update(buf, 0, n);
	return crc.getValue();
    }

    // ------------------------------------------------------------------------------------------

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
	byte[] buf = new byte[BUF_SIZE];
	int n;
	while ((n = is.read(buf)) != -1)
	    os.write(buf, 0, n);
    }

    private static int readFully(InputStream is, byte[] buf) throws IOException {
	int total = 0, n;
	while (total < buf.length && (n = is.read(buf, total, buf.length - total)) != -1)
	    total += n;
	return total;
    }
}
