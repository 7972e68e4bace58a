package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Gene presence and gene difference counts from an exported table, worked out by hand: a gene is
 * present where its value is a number and its flag is not negative.
 */
public class GenePresenceDataTest {

	static class Col extends ExprDataColDescr {
		private static final long serialVersionUID = 1L;
		String name; DbDataSetDescr dset; ColumnCategory cat;
		Col(String name, DbDataSetDescr dset, ColumnCategory cat) { this.name = name; this.dset = dset; this.cat = cat; }
		public String getColumnName() { return name; }
		public DbDataSetDescr getSourceDataSetDescr() { return dset; }
		public Integer getGeneIdTypeCode() { return null; }
		public ColumnCategory getColumnCategory() { return cat; }
		public boolean isFlagColumn() { return cat == ColumnCategory.FLAG_NCTR; }
	}

	static DbDataSetDescr dset(long id, String hyb) {
		return new DbDataSetDescr(id, 1, "raw", null, 1, "exp", id, hyb, null, null, null, null, null, null, "ECID", 1, false);
	}

	@Test
	public void presenceAndDifferenceCounts() throws Exception {
		DbDataSetDescr a = dset(1, "A"), b = dset(2, "B");
		List<Col> cols = Arrays.asList(new Col("SPOTID", null, ExprDataColDescr.ColumnCategory.SPOT),
			new Col("A", a, ExprDataColDescr.ColumnCategory.EXPR_DATA), new Col("A Flag", a, ExprDataColDescr.ColumnCategory.FLAG_NCTR),
			new Col("B", b, ExprDataColDescr.ColumnCategory.EXPR_DATA), new Col("B Flag", b, ExprDataColDescr.ColumnCategory.FLAG_NCTR));
		File f = File.createTempFile("presence", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("SPOTID\tA\tA Flag\tB\tB Flag\n");
		w.write("s1\t120.5\t0\t98\t0\n");    // in both
		w.write("s2\t80\t-30\t75\t0\n");     // flagged absent in A
		w.write("s3\t\t\t44\t\n");            // no value in A
		w.write("s4\t300\t0\tNaN\t0\n");      // not a number in B
		w.close();
		GenePresenceData d = new GenePresenceData(Arrays.asList(a, b), f, cols);
		assertEquals(Arrays.asList("SPOTID"), d.idNames);
		assertEquals(1 | 2, d.presencePattern(0));
		assertEquals(2, d.presencePattern(1));
		assertEquals(2, d.presencePattern(2));
		assertEquals(1, d.presencePattern(3));
		// present in A: s1, s4; in B: s1, s2, s3; A but not B: s4; B but not A: s2, s3
		assertArrayEquals(new int[][] {{2, 1}, {2, 3}}, d.differenceMatrix());
	}
}
