package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.analysis.DeskJobs;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.Test;

/**
 * KNN as the user reaches it: the six sample raw data sets selected in the contents tree, popup
 * "K-Nearest Neighbors", the export options accepted, the treated hybridizations made class 1 and
 * the controls class 2, K = 3 with leave-one-out validation. By hand (and class::knn.cv): each
 * sample's three nearest
 * of the other five are its two class mates (log ratios near +-2 on eight genes) and one of the
 * other class, so every sample is predicted in its own class, with probability 2/3.
 */
public class DeskKnnJobTest {

	static void assignClass(final SampleAssignmentDialog dlg, final String prefix) throws Exception {
		DeskJobs.onEdt(() -> {
			JList<?> l = DeskJobs.find(dlg.getContentPane(), JList.class);
			List<Integer> sel = new ArrayList<Integer>();
			for (int i = 0; i < l.getModel().getSize(); i++)
				if (l.getModel().getElementAt(i).toString().contains(prefix))
					sel.add(i);
			assertEquals(prefix, 3, sel.size());
			l.setSelectedIndices(sel.stream().mapToInt(Integer::intValue).toArray());
			DeskJobs.button(dlg.getContentPane(), "New Class >>").doClick();
		});
	}

	@Test
	public void knnLeaveOneOutFromPopup() throws Exception {
		ArrayTrackDesk desk = DeskJobs.start();
		DeskJobs.selectRawDataSets(desk);
		DeskJobs.clickPopupItem(desk.getDatabaseContentsTree(), "K-Nearest Neighbors");
		DeskJobs.press(DeskJobs.waitForDialog("Data Export Options in Classification"), "OK");
		final SampleAssignmentDialog sa = (SampleAssignmentDialog)DeskJobs.waitForDialog("Sample Classes Assignment");
		assignClass(sa, "SD_T");
		assignClass(sa, "SD_C");
		DeskJobs.press(sa, "Next >>");
		final KnnParameterDialog kp = (KnnParameterDialog)DeskJobs.waitForDialog("KNN Options");
		DeskJobs.onEdt(() -> {
			kp.jRadioStatic.setSelected(true);
			kp.jtf_k.setText("3");
			kp.jcb_methods.setSelectedItem("Leave-one-out");
		});
		DeskJobs.press(kp, "Finish");

		Model m = null;
		for (int n = 0; n < 600 && (m == null || m.getStatus() != 1); n++) {
			Thread.sleep(100);
			m = ClassificationFrame.getInstance().m_buildingModel;
		}
		assertNotNull("KNN model", m);
		assertEquals("model built", 1, m.getStatus());
		assertEquals(3, ((KnnModel)m).getK());
		for (int i = 0; i < 6; i++) {
			assertEquals("sample " + i, i < 3 ? 1 : 2, m.getPredictionID(i, 0));
			assertEquals(2f / 3, ((KnnModel)m).getProbabilities(i, 0), 1e-6);
		}
		ClassificationFrame.getInstance().dispose();
	}
}
