package NCTR.app.arraytrack.vs2.analysis.classification;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The developer-only popup "Support Vector Machine" ("exportdatatosvm") on the six sample raw data
 * sets: SD_T1-3 and SD_C1-3 as two classes, "Build SVM model only" with the default grid search.
 * Eight of the twenty genes differ by about 4x between the classes, so the classes are linearly
 * separable and the model must fit every sample (accuracy 100 %), worked out by hand.
 */
public class DeskSvmJobTest {

	static void newClass(final SelectClassesDialog dlg, final String prefix) throws Exception {
		DeskJobs.onEdt(() -> {
			List<Integer> sel = new ArrayList<Integer>();
			for (int i = 0; i < dlg.listDatFiles.getModel().getSize(); i++)
				if (dlg.listDatFiles.getModel().getElementAt(i).toString().contains(prefix))
					sel.add(i);
			assertEquals(prefix, 3, sel.size());
			dlg.listDatFiles.setSelectedIndices(sel.stream().mapToInt(Integer::intValue).toArray());
			DeskJobs.button(dlg.getContentPane(), "New Class >>").doClick();
		});
	}

	@Test
	public void svmModelFromPopupFitsBothClasses() throws Exception {
		final ArrayTrackDesk desk = DeskJobs.start();
		DeskJobs.selectRawDataSets(desk);
		// the popup shows this item to developers only; the tree gets its command as from the item
		SwingUtilities.invokeLater(() -> desk.getDatabaseContentsTree().actionPerformed(
			new ActionEvent(desk.getDatabaseContentsTree(), ActionEvent.ACTION_PERFORMED, "exportdatatosvm")));
		DeskJobs.press(DeskJobs.waitForDialog("Data Export Options in Classification"), "OK");
		final SelectClassesDialog dlg = (SelectClassesDialog)DeskJobs.waitForDialog("Build SVM Model Dialog");
		newClass(dlg, "SD_T");
		newClass(dlg, "SD_C");
		DeskJobs.onEdt(() -> ((JRadioButton)DeskJobs.button(dlg.getContentPane(), "Build SVM model only")).doClick());
		DeskJobs.press(dlg, "Next >>");
		Thread.sleep(500);
		DeskJobs.press(dlg, "Finish");

		treeNode model = null;
		for (int n = 0; n < 300 && (model == null || model.getStatus() != 1); n++) {
			Thread.sleep(100);
			treeNode project = (treeNode)SVMAnalysisInterface.treeRoot.getChildAt(SVMAnalysisInterface.treeRoot.getChildCount() - 1);
			for (int i = 0; i < project.getChildCount(); i++)
				if (((treeNode)project.getChildAt(i)).getFileName() != null && project.getChildAt(i).getChildCount() > 0)
					model = (treeNode)project.getChildAt(i);
		}
		assertNotNull("SVM model", model);
		assertEquals(1, model.getStatus());
		assertTrue(model.getCrossInfo(), model.getCrossInfo().startsWith("Fitting Accuracy = 100.0 "));
		String res = new String(Files.readAllBytes(Paths.get(((treeNode)model.getChildAt(0)).getFileName())));
		for (int h = 1; h <= 3; h++) {
			assertTrue(res, res.contains("{SD_T" + h + "}\t1\t1.0"));
			assertTrue(res, res.contains("{SD_C" + h + "}\t2\t2.0"));
		}
		assertTrue(res, res.contains("Class 1\t3.0\t0.0\nClass 2\t0.0\t3.0"));
	}
}
