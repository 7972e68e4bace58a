/*
 * Builds a SHOP schema in which ORDERS.CUSTID references CUSTOMER, plus a temporary directory for
 * the browser's files. The test creates the browser on the event dispatch thread and opens ORDERS.
 * It then selects one order and asks for the related CUSTOMER records. Results are copied into
 * arrays inside the Runnable and asserted once invokeAndWait returns.
 */
package NCTR.database.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.TableEdit;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Schema Browser on an H2 schema: the schema description is generated into the
 * browser's directory, a table is opened and the records related to a selected row
 * are found through the foreign key.
 */
public class SchemaBrowserTest
{
	/**
	 * A database name of its own, so its tables never mix with other tests' in-memory databases.
	 */
	static final String URL = "jdbc:h2:mem:schemabrowser;MODE=Oracle;DB_CLOSE_DELAY=-1";
	Connection conn;
	File dir;

	@Before
	public void createSchema() throws Exception
	{
		// The same user and password are given to ConnectAbility in the test.
		conn = DriverManager.getConnection(URL, "sa", "sa");
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE SCHEMA SHOP");
		stmt.execute("CREATE TABLE SHOP.CUSTOMER (CUSTID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40) NOT NULL)");
		stmt.execute("CREATE TABLE SHOP.ORDERS (ORDERID NUMBER(10) PRIMARY KEY, CUSTID NUMBER(10) REFERENCES SHOP.CUSTOMER(CUSTID), AMOUNT NUMBER(8,2))");
		stmt.execute("INSERT INTO SHOP.CUSTOMER VALUES (1,'Ann'),(2,'Bob')");
		// Ann has orders 10 and 11; order 12 belongs to customer 2, Bob.
		stmt.execute("INSERT INTO SHOP.ORDERS VALUES (10,1,12.5),(11,1,7),(12,2,99.99)");
		stmt.close();
		// The browser writes here; shop.xml is expected in this directory.
		dir = Files.createTempDirectory("schemabrowser").toFile();
	}

	@After
	public void dropSchema() throws Exception
	{
		conn.createStatement().execute("DROP SCHEMA SHOP CASCADE");
		conn.close();
		// Files are removed first, because File.delete does not remove a directory that still has
		// entries.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	public void opensTableAndFindsRelatedRecordsOfSelectedRow() throws Exception
	{
		final ConnectAbility ca = new ConnectAbility(conn, URL, "sa", "sa");
		final String[] related = new String[1];
		final int[] row_counts = new int[2];
		// Any exception is wrapped unchecked, so a failure surfaces from invokeAndWait as an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					SchemaBrowser sb = new SchemaBrowser("shop", dir, null, null, null, TableEdit.DEFAULT_OPTIONS, false, ca);
					TableEdit orders = sb.createTableEditForTable("SHOP.ORDERS");
					sb.showInFrame(orders, null);
					orders.doQueryAndWaitForCompletion();
					DatabaseTableModel om = orders.getModel();
					row_counts[0] = om.getLastDataRowIndex() - om.getFirstDataRowIndex() + 1;
					// The third of the three rows is the one expected to hold order 12.
					int rix_12 = om.getFirstDataRowIndex() + 2;
					orders.setRowSelectionInterval(rix_12, rix_12);

					// The related CUSTOMER rows are found from the selected order's CUSTID, so
					// exactly one row, Bob, is expected.
					TableEdit customers = sb.createRelatedRecordsTable(orders, "SHOP.CUSTOMER", false, false);
					customers.doQueryAndWaitForCompletion();
					DatabaseTableModel cm = customers.getModel();
					row_counts[1] = cm.getLastDataRowIndex() - cm.getFirstDataRowIndex() + 1;
					related[0] = (String) cm.getValueAt(cm.getFirstDataRowIndex(), customers.getColumnIndex("NAME"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(new File(dir, "shop.xml").exists());
		assertEquals(3, row_counts[0]);
		assertEquals(1, row_counts[1]);
		assertEquals("Bob", related[0]);
	}
}
