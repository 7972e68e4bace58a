/*
 * Tests FileUtilities on files built in a per-test temporary folder. Text files are written in
 * ISO-8859-1 with "\n" line endings. Workbooks are built with POI in both .xlsx and .xls form. The
 * tests cover reading tabular data, converting Excel to text, finding a header line after leading
 * lines, visiting chosen columns row by row, detecting numeric columns, and storing files in blobs
 * and exporting them back out.
 */
package NCTR.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilitiesTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File textFile(String name, String... lines) throws IOException {
	File f = tmp.newFile(name);
	PrintWriter pw = new PrintWriter(f, "ISO-8859-1");
	for (String line : lines)
	    pw.print(line + "\n");
	pw.close();
	return f;
    }

    /**
     * Builds a header row and two data rows. Row 1 holds text with a tab and a newline, the number
     * 3 and the formula B2*2, which gives 6. Row 2 has only its first cell.
     */
    private File workbook(Workbook wb, String name) throws IOException {
	Sheet sheet = wb.createSheet("hybs");
	Row hdr = sheet.createRow(0);
	hdr.createCell(0).setCellValue("HybName");
	hdr.createCell(1).setCellValue("Dose");
	hdr.createCell(2).setCellValue("Double");
	Row r1 = sheet.createRow(1);
	r1.createCell(0).setCellValue("hyb\t1\nb");
	r1.createCell(1).setCellValue(3);
	r1.createCell(2).setCellFormula("B2*2");
	Row r2 = sheet.createRow(2);
	r2.createCell(0).setCellValue("hyb2"); // no further cells
	File f = new File(tmp.getRoot(), name);
	FileOutputStream os = new FileOutputStream(f);
	wb.write(os);
	os.close();
	wb.close();
	return f;
    }

    // Hybridizations files (batch import) come as tab-delimited text or Excel; every row has one value per column.
    @Test
    public void readTabularStringDataFromTextAndExcel() throws Exception {
	// The empty line between rows is skipped, and the short row "h2" is padded with empty strings
	// to three columns.
	File txt = textFile("hybs.txt", "HybName\tDose\tDouble", "h1\t3\t6", "", "h2", "");
	FileUtilities.TabularStringData t = FileUtilities.readTabularStringData(txt, true);
	assertEquals(Arrays.asList("HybName", "Dose", "Double"), t.getColumnNames());
	assertEquals(Arrays.asList(Arrays.asList("h1", "3", "6"), Arrays.asList("h2", "", "")), t.getRowData());

	for (File xl : new File[] { workbook(new XSSFWorkbook(), "hybs.xlsx"), workbook(new HSSFWorkbook(), "hybs.xls") }) {
	    FileUtilities.TabularStringData x = FileUtilities.readTabularStringData(xl, true);
	    assertEquals(Arrays.asList("HybName", "Dose", "Double"), x.getColumnNames());
	    assertEquals(2, x.getRowData().size());
	    // The tab and newline survive in the cell text. The number reads as "3" and the formula as
	    // its value, "6".
	    assertEquals(Arrays.asList("hyb\t1\nb", "3", "6"), x.getRowData().get(0));
	    assertEquals(Arrays.asList("hyb2", "", ""), x.getRowData().get(1));
	}
    }

    @Test
    public void tempTextFileFromExcelFileKeepsOneLinePerRow() throws Exception {
	File xl = workbook(new XSSFWorkbook(), "data.xlsx");
	File txt = FileUtilities.tempTextFileFromExcelFile(xl, '\t');
	List<String> lines = Files.readAllLines(txt.toPath());
	// The tab and newline inside the cell become spaces so the row stays on one line. The short
	// row is written as "hyb2" with no padding.
	assertEquals(Arrays.asList("HybName\tDose\tDouble", "hyb 1 b\t3\t6", "hyb2"), lines);
	txt.delete();
    }

    @Test(expected = FileFormatException.class)
    public void notAnExcelFileIsAFormatError() throws Exception {
	// A plain text file named .xls is rejected with FileFormatException.
	FileUtilities.tempTextFileFromExcelFile(textFile("bad.xls", "just text"), '\t');
    }

    // Raw data files start with scanner settings lines before the column headers line.
    @Test
    public void readColumnHeadersLineSkipsLeadingLines() throws Exception {
	File f = textFile("scan.gpr", "ATF\t1.0", "", "\"Type=GenePix Results\"", "Block\tColumn\tRow\tName\tF635", "1\t1\t1\tg1\t200");
	BufferedReader rdr = new BufferedReader(new FileReader(f));
	int[] hdr_num = new int[1], data_num = new int[1];
	assertEquals("Block\tColumn\tRow\tName\tF635", FileUtilities.readColumnHeadersLine(rdr, "\t", 4096, 3, hdr_num, data_num));
	assertEquals(4, hdr_num[0]);
	assertEquals(5, data_num[0]);
	assertEquals("1\t1\t1\tg1\t200", rdr.readLine());
	rdr.close();

	rdr = new BufferedReader(new FileReader(f));
	// With a comma delimiter no line qualifies as a header, so null is returned.
	assertNull(FileUtilities.readColumnHeadersLine(rdr, ",", 4096, 1));
	rdr.close();
    }

    @Test
    public void processRowsAndNumericColumns() throws Exception {
	File f = textFile("m.txt", "id\ta\tb\tc", "g1\t1.5\tx\t", "g2\t2\t3\t4");
	final List<String> seen = new ArrayList<String>();
	// Only columns 1 and 3 are marked, so only they are visited; the header line is skipped. An
	// empty last field arrives as "".
	FileUtilities.processRows(f, new boolean[] { false, true, false, true }, '\t', true, new IRowProcessor() {
	    public void rowBeginning() { seen.add("["); }
	    public void processValue(int cix, String val_str) { seen.add(cix + "=" + val_str); }
	    public void rowEnding() { seen.add("]"); }
	});
	assertEquals(Arrays.asList("[", "1=1.5", "3=", "]", "[", "1=2", "3=4", "]"), seen);

	Set<Integer> numeric = FileUtilities.getNumericValuedColumns(f, '\t', true, true);
	// Column 2 holds "x", so it is never numeric. Column 3 holds "" and "4", so it counts as
	// numeric only in the call whose last argument is true.
	assertEquals(new java.util.TreeSet<Integer>(Arrays.asList(1, 3)), numeric);
	assertEquals(new java.util.TreeSet<Integer>(Arrays.asList(1)), FileUtilities.getNumericValuedColumns(f, '\t', true, false));
    }

    // Imported files are stored compressed (images, raw data) or as they are (gene lists,
    // protocol folders zipped by the program) and exported with writeBlobToFile.
    @Test
    public void blobRoundTrips() throws Exception {
	// The blobs belong to this connection, which is closed only in finally after every round trip.
	Connection conn = DriverManager.getConnection("jdbc:h2:mem:fileutilstest");
	try {
	    File data = textFile("raw.txt", "a\tb", "1\t2");
	    byte[] orig = Files.readAllBytes(data.toPath());
	    File out = new File(tmp.getRoot(), "out.txt");

	    Blob zipped = conn.createBlob();
	    FileUtilities.writeFileToBlob(zipped, data, true);
	    // The compressed blob differs from the file, yet writeBlobToFile with false still restores
	    // the original bytes.
	    assertFalse(Arrays.equals(orig, zipped.getBytes(1, (int)zipped.length())));
	    FileUtilities.writeBlobToFile(zipped, out, false);
	    assertArrayEquals(orig, Files.readAllBytes(out.toPath()));

	    Blob plain = conn.createBlob();
	    FileUtilities.writeFileToBlob(plain, data, false);
	    assertArrayEquals(orig, plain.getBytes(1, (int)plain.length()));
	    FileUtilities.writeBlobToFile(plain, out, false);
	    assertArrayEquals(orig, Files.readAllBytes(out.toPath()));

	    File folder_zip = tmp.newFile("protocol.zip");
	    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(folder_zip));
	    for (String n : new String[] { "p/one.doc", "p/two.doc" }) {
		zos.putNextEntry(new ZipEntry(n));
		zos.write(n.getBytes());
		zos.closeEntry();
	    }
	    zos.close();
	    Blob archive = conn.createBlob();
	    // A zip archive stored as it is comes back byte for byte; it is not unpacked.
	    FileUtilities.writeFileToBlob(archive, folder_zip, false);
	    FileUtilities.writeBlobToFile(archive, out, false);
	    assertArrayEquals(Files.readAllBytes(folder_zip.toPath()), Files.readAllBytes(out.toPath()));
	} finally {
	    conn.close();
	}
    }
}
