/*
 * Tests TableSorter's ordering, its listeners and its mapping between view rows and model rows. It
 * also tests SetTable filled from an H2 query.
 */
package NCTR.tablelib;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableSorterTest
{
	@Test
	public void sortsNumbersByValueTextByCollationAndTellsListeners()
	{
		// Model rows 0 to 3 are b/10, a/9, null/100 and C/9.
		DefaultTableModel model = new DefaultTableModel(new Object[][] {
			{"b", 10}, {"a", 9}, {null, 100}, {"C", 9}}, new Object[] {"name", "n"});
		TableSorter sorter = new TableSorter(model);
		final int[] sorts = new int[1];
		sorter.addSortListener(new SortListener() {
			public void sortFinished(SortEvent e) { sorts[0]++; }
		});

		// Sorting by n gives a (9), C (9), b (10), null (100). The two 9s keep their model order,
		// a before C.
		sorter.setSortingStatus(1, TableSorter.ASCENDING);
		// 9 < 10 < 100 (not "10" < "100" < "9"); equal keys keep the model order
		assertEquals("a", sorter.getValueAt(0, 0));
		assertEquals("C", sorter.getValueAt(1, 0));
		assertEquals("b", sorter.getValueAt(2, 0));

		sorter.setSortingStatus(0, TableSorter.DESCENDING);
		// Descending by name puts C above b, so the order is not plain character-code order. null
		// comes last.
		assertEquals("C", sorter.getValueAt(0, 0));
		assertEquals(null, sorter.getValueAt(3, 0));
		// The listener runs once per setSortingStatus call.
		assertEquals(2, sorts[0]);

		// edits through the sorter reach the right model row, and model changes are followed
		sorter.setValueAt("z", 3, 0);
		assertEquals("z", model.getValueAt(2, 0));
		assertEquals("z", sorter.getValueAt(0, 0));

		sorter.setSortingStatus(0, TableSorter.NOT_SORTED);
		assertEquals("b", sorter.getValueAt(0, 0));
	}

	@Test
	public void setTableHoldsQueryRowsAndLooksUpByMatchedValue() throws Exception
	{
		// Without DB_CLOSE_DELAY, this database disappears when conn closes. st must therefore
		// already hold all the rows by then.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:settable;MODE=Oracle");
		conn.createStatement().execute("CREATE TABLE CMPD (ENTRY VARCHAR2(10), CAS VARCHAR2(20))");
		conn.createStatement().execute("INSERT INTO CMPD VALUES ('C00031', '50-99-7'), ('C00022', NULL)");
		SetTable st = new SetTable();
		st.setResultSet(conn.createStatement().executeQuery("SELECT ENTRY, CAS FROM CMPD ORDER BY ENTRY"));
		conn.close();
		assertEquals(2, st.getRowCount());
		assertEquals("C00022", st.getValueAt(0, 0));
		// Finds the row whose column 0 equals the value and returns its column 1, or null when no
		// row matches.
		assertEquals("50-99-7", st.getValueByMatchedValue(0, 1, "C00031"));
		assertEquals(null, st.getValueByMatchedValue(0, 1, "C99999"));
	}
}
