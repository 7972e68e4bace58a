package NCTR.app.arraytrack.vs2.viewers.venn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.DeskFixtureAccess;

public class SysToxTablesViewTest {

	/**
	 * Pathway enrichment p-value: right tail of Fisher's exact test. For the table 3 1 / 1 3
	 * (4 list genes, 3 of them among the 4 pathway genes, of 8) P(3) = 16/70 and P(4) = 1/70.
	 */
	@Test
	public void pathwayPValueIsFishersRightTail() throws Exception {
		DeskFixtureAccess.start();
		SysToxTablesView view = new SysToxTablesView(SysToxVennDiagram.KEGG_VIEW_CMD, new SysToxVennDiagram(new JFrame()), false);
		assertEquals(17.0 / 70, view.getPValue("pathway", 3, 1, 1, 3), 1e-12);
		// no list gene in the pathway: nothing can be fewer, p = 1
		assertEquals(1.0, view.getPValue("pathway", 0, 4, 4, 0), 1e-12);
		// more list genes in the pathway than it has genes: no table
		assertTrue(Double.isNaN(view.getPValue("pathway", 5, 1, -1, 3)));
	}
}
