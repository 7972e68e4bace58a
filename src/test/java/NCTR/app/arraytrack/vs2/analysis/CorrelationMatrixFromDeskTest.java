/*
 * Opens the correlation matrix from the desk's contents tree on the six sample raw data sets,
 * accepts the create dialog as offered, and checks two pairwise correlations against reference
 * values.
 */
package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;

import java.util.List;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The contents tree's "Correlation matrix" on the six sample raw data sets, created as offered.
 * Expected from R: cor(x) of the data sets' values, x = log2((Cy5 - bg) / (Cy3 - bg)).
 */
public class CorrelationMatrixFromDeskTest {

	@Test
	public void correlationMatrixOfSampleDataSets() throws Exception {
		ArrayTrackDesk desk = DeskJobs.start();
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), "Correlation matrix");
		JInternalFrame fr = DeskFixtureAccess.waitForInternalFrame("Create Correlation Matrix");
		assertNotNull(fr);
		DeskJobs.press(fr.getContentPane(), "Create Correlation Matrix");
		JInternalFrame res = DeskFixtureAccess.waitForInternalFrame("Correlation Matrix");
		assertNotNull("correlation matrix", res);
		// Reads the panel's matrix field directly rather than parsing the displayed table.
		CorrelationMatrix cm = DeskJobs.find(res.getContentPane(), CorrelationMatrixPanel.class).corrMatrix;
		List<DbDataSetDescr> d = cm.getDataSetDescriptions();
		DbDataSetDescr t1 = null, t2 = null, c1 = null;
		// Picks data sets by hybridization name, and a name that is not found leaves its variable
		// null.
		for (DbDataSetDescr x : d) {
			if (x.hybName().equals("SD_T1")) t1 = x;
			if (x.hybName().equals("SD_T2")) t2 = x;
			if (x.hybName().equals("SD_C1")) c1 = x;
		}
		assertEquals(6, d.size());
		// A treated set correlates weakly with a control but almost perfectly with the other
		// treated set, and both must match to within 1e-8.
		assertEquals(0.128477156592, cm.getCorrelation(t1, c1), 1e-8);
		assertEquals(0.990583239931, cm.getCorrelation(t1, t2), 1e-8);
		res.dispose();
		fr.dispose();
	}
}
