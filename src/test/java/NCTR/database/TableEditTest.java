/*
 * Tests the table editor against an in-memory H2 table named ITEM. createTable fills ITEM with
 * three rows before each test and dropTable removes it afterwards. newTableEdit builds the editor
 * on the event dispatch thread. Editor actions go through edt so they run on that thread too.
 * After each action, dbNames reads the table back over the same connection to check what the
 * editor wrote.
 */
package NCTR.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import NCTR.database.schema.SchemaUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The generic table editor on an H2 (Oracle mode) table: filter, sort, paging,
 * insert, update, delete and export of the page.
 */
public class TableEditTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the whole JVM, even when no
	 * connection is open. That is why dropTable must remove ITEM before the next test creates it
	 * again.
	 */
	static final String URL = "jdbc:h2:mem:tableedit;MODE=Oracle;DB_CLOSE_DELAY=-1";
	Connection conn;

	@Before
	public void createTable() throws SQLException
	{
		// This one connection is handed to the editor through ConnectAbility and is also read by
		// dbNames.
		conn = DriverManager.getConnection(URL);
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE TABLE ITEM (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), QTY NUMBER(10))");
		stmt.execute("INSERT INTO ITEM VALUES (1, 'bolt', 5)");
		stmt.execute("INSERT INTO ITEM VALUES (2, 'nut', 1)");
		stmt.execute("INSERT INTO ITEM VALUES (3, 'screw', 9)");
		stmt.close();
	}

	@After
	public void dropTable() throws SQLException
	{
		conn.createStatement().execute("DROP TABLE ITEM");
		conn.close();
	}

	/**
	 * The field list is read from the live table before the editor is built. te[0] carries the
	 * editor out of the anonymous Runnable. A SQLException is rethrown unchecked, so invokeAndWait
	 * reports it as an InvocationTargetException.
	 */
	private TableEdit newTableEdit(int page_size) throws Exception
	{
		final ConnectAbility ca = new ConnectAbility(conn, URL);
		final Field[] fields = SchemaUtils.getFieldsFromDatabase("ITEM", false, conn);
		final TableEdit[] te = new TableEdit[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					te[0] = new TableEdit("ITEM", fields, null, null, TableEdit.DEFAULT_OPTIONS, page_size, ca);
					new TableEditScroller(te[0]);
				} catch (SQLException se) {
					throw new RuntimeException(se);
				}
			}
		});
		return te[0];
	}

	private int dataRowCount(TableEdit te)
	{
		DatabaseTableModel m = te.getModel();
		// A first index of -1 means the page has no data rows. Otherwise the count is inclusive;
		// for example, indices 3 to 4 give 4 - 3 + 1 = 2.
		return (m.getFirstDataRowIndex() == -1) ? 0 : m.getLastDataRowIndex() - m.getFirstDataRowIndex() + 1;
	}

	private String dbNames() throws SQLException
	{
		// Ordering by ID keeps the string independent of the editor's sorting, for example "bolt:5
		// nut:1 screw:9". trim drops the space after the last entry.
		ResultSet rs = conn.createStatement().executeQuery("SELECT NAME || ':' || QTY FROM ITEM ORDER BY ID");
		StringBuilder buf = new StringBuilder();
		while (rs.next())
			buf.append(rs.getString(1)).append(' ');
		return buf.toString().trim();
	}

	/**
	 * Lets the lambdas throw checked exceptions, which Runnable.run cannot.
	 */
	interface EdtTask { void run() throws Exception; }

	/** Runs the task on the event dispatch thread, as the table's own actions run. */
	private static void edt(final EdtTask task) throws Exception
	{
		// A thrown Exception is caught and rethrown on the test thread as itself. An
		// AssertionError is not an Exception, so it still arrives wrapped in an
		// InvocationTargetException from invokeAndWait.
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try { task.run(); } catch (Exception e) { failure[0] = e; }
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** Waits for a dialog to show and presses its button with the given text. */
	private static void clickDialogButton(String text) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds, because the dialog is opened later on
		// the event thread.
		for (int tries = 0; tries < 200; tries++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					final AbstractButton btn = findButton((JDialog) w, text);
					if (btn != null) {
						SwingUtilities.invokeAndWait(() -> btn.doClick());
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + text + " button");
	}

	/**
	 * Depth-first search through nested containers. It returns the first button whose text matches
	 * exactly, or null.
	 */
	private static AbstractButton findButton(Container c, String text)
	{
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			if (comp instanceof Container) {
				AbstractButton b = findButton((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void filterSortPageInsertUpdateDeleteAndExport() throws Exception
	{
		// A page size of 2 with three rows makes the unfiltered query span two pages.
		final TableEdit te = newTableEdit(2);
		final DatabaseTableModel m = te.getModel();
		final int name_cix = te.getColumnIndex("NAME"), qty_cix = te.getColumnIndex("QTY"), id_cix = te.getColumnIndex("ID");

		// filter and sort (descending by quantity)
		edt(() -> { te.setFilter(1, "QTY > 1"); m.setSortingForColumn(qty_cix, -1); te.doQueryAndWaitForCompletion(); });
		// QTY > 1 leaves bolt (5) and screw (9), and the descending sort puts screw first.
		assertEquals(2, dataRowCount(te));
		int first = m.getFirstDataRowIndex();
		assertEquals("screw", m.getValueAt(first, name_cix));
		assertEquals("bolt", m.getValueAt(first + 1, name_cix));

		// paging: three rows, two to a page
		edt(() -> { te.setFilter(1, null); te.doQueryAndWaitForCompletion(); });
		assertEquals(2, dataRowCount(te));
		assertTrue(te.moreRecordsMaybeAvailableOnNextPage());
		final CountDownLatch page_loaded = new CountDownLatch(1);
		te.addQueryListener(new QueryListener() {
			public void queryStarted(QueryEvent ev) {}
			public void queryFinished(QueryEvent ev) { page_loaded.countDown(); }
			public void queryFailed(QueryEvent ev) {}
			public void queryInterrupted(QueryEvent ev) {}
			public void recordCountingFinished(QueryEvent ev) {}
		});
		// The listener is added before nextPage, so the test cannot miss the page's queryFinished
		// event while it waits on the latch.
		edt(() -> te.nextPage());
		assertTrue(page_loaded.await(20, TimeUnit.SECONDS));
		// An empty task queued behind earlier events lets them all run before the model is read.
		edt(() -> {});
		assertEquals(1, dataRowCount(te));
		// The descending quantity sort is still set: screw 9 and bolt 5 fill page one, which
		// leaves nut 1 for page two.
		assertEquals("nut", m.getValueAt(m.getFirstDataRowIndex(), name_cix));

		// insert through the insert row
		edt(() -> {
			int ins_rix = m.getFirstInsertRowIndex();
			// The NUMBER columns are given BigDecimal values.
			te.setValueAt(java.math.BigDecimal.valueOf(4), ins_rix, id_cix);
			te.setValueAt("washer", ins_rix, name_cix);
			te.setValueAt(java.math.BigDecimal.valueOf(7), ins_rix, qty_cix);
			te.insertAll();
		});
		assertEquals("bolt:5 nut:1 screw:9 washer:7", dbNames());

		// update a data row (saved when the query is run again)
		edt(() -> {
			// With the quantity sort set to 0 and ten rows to a page, all four rows fit on one
			// page.
			m.setSortingForColumn(qty_cix, 0);
			te.setPageSize(10);
			te.doQueryAndWaitForCompletion();
			int bolt_rix = m.getFirstDataRowIndex();
			assertEquals("bolt", m.getValueAt(bolt_rix, name_cix));
			te.setValueAt("hex bolt", bolt_rix, name_cix);
			te.launchQuery();
		});
		assertEquals("hex bolt:5 nut:1 screw:9 washer:7", dbNames());

		// export of the page as tab separated text
		edt(() -> te.doQueryAndWaitForCompletion());
		StringWriter sw = new StringWriter();
		te.exportCurrentPagePlainText(sw, "\t", false, true, te.getDateTimeFormatter());
		// split drops a trailing empty string, so a final newline adds no line. One line comes
		// before the four rows, and the first row, hex bolt, is at index 1.
		String[] lines = sw.toString().split("\n");
		assertEquals(sw.toString(), 5, lines.length);
		assertTrue(lines[1], lines[1].contains("hex bolt"));

		// delete the selected row, once the table is unlocked and the user confirms
		edt(() -> {
			int nut_rix = m.getFirstDataRowIndex() + 1;
			te.setRowSelectionInterval(nut_rix, nut_rix);
			te.setUpdateModeActive(true);
		});
		// invokeLater instead of edt, because the confirmation dialog would hold this call until
		// closed. The test thread must stay free to press Yes.
		SwingUtilities.invokeLater(() -> te.deleteSelectedRowsOrComplain());
		clickDialogButton("Yes");
		// Waits until the delete has run on the event thread before checking the table.
		edt(() -> {});
		assertEquals("hex bolt:5 screw:9 washer:7", dbNames());
	}

	@Test
	public void copyPasteCellAndImportDelimitedTextAsInsertRows() throws Exception
	{
		final TableEdit te = newTableEdit(10);
		final DatabaseTableModel m = te.getModel();
		final int name_cix = te.getColumnIndex("NAME");
		edt(() -> {
			te.doQueryAndWaitForCompletion();
			te.changeSelection(m.getFirstDataRowIndex() + 1, name_cix, false, false);
			te.copyCellValue();
			te.changeSelection(m.getFirstInsertRowIndex(), name_cix, false, false);
			te.paste();
		});
		// The system clipboard needs a display; in a headless environment getSystemClipboard
		// throws HeadlessException.
		assertEquals("nut", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		assertEquals("nut", m.getValueAt(m.getFirstInsertRowIndex(), name_cix));

		// imported text goes through the cell editors' conversions into insert rows
		edt(() -> {
			// Clears the pasted "nut" so that insertAll writes only the two imported rows.
			m.clearRow(m.getFirstInsertRowIndex());
			// Fields follow the table's column order ID, NAME, QTY, so these are rows 5 gasket 2
			// and 6 shim 3. They sort after screw by ID.
			te.streamToInsertRows(new BufferedReader(new StringReader("5\tgasket\t2\n6\tshim\t3\n")), '\t', 100, null);
			te.insertAll();
		});
		assertEquals("bolt:5 nut:1 screw:9 gasket:2 shim:3", dbNames());
	}
}
