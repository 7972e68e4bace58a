/*
 * Builds a KNN model and an LDA model on the same twelve labelled samples and checks the
 * leave-one-out predictions. Each model then predicts two new samples, and their class ids are
 * checked. Model building runs asynchronously, so both tests poll the model's status, and then its
 * child count for the prediction node.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import static org.junit.Assert.*;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.deskSubMgr.UserManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * KNN and LDA models built through R on two well separated classes (leave-one-out): every
 * sample is predicted right, as class::knn.cv and MASS::lda(CV=TRUE) give. Needs R and a display.
 */
public class ClassifierModelsTest {

	@BeforeClass
	public static void desk() {
		// The shared desk is created only once per JVM. The subclass initializer gives it a test
		// user manager before any model needs it.
		if (ArrayTrackDesk.getSharedInstance() == null)
			new ArrayTrackDesk("ArrayTrackTest") {
				private static final long serialVersionUID = 1L;
				{
					myUserMgr = new UserManager("TESTUSER", true, getAppConfigDir());
				}
			};
	}

	/**
	 * Twelve three-gene samples: the first six have values between 0.1 and 0.7 (class 1) and the
	 * last six between 5.1 and 5.9 (class 2). Every sample is passed as the 'T' set, and the
	 * number of test samples equals all twelve.
	 */
	static void fill(Parameters p) {
		double[][] x = {{0.1, 0.3, 0.2}, {0.4, 0.1, 0.5}, {0.3, 0.6, 0.1}, {0.2, 0.2, 0.7}, {0.6, 0.4, 0.3}, {0.5, 0.7, 0.6},
			{5.2, 5.1, 5.6}, {5.7, 5.4, 5.2}, {5.1, 5.8, 5.4}, {5.5, 5.3, 5.9}, {5.9, 5.6, 5.1}, {5.3, 5.9, 5.7}};
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> classes = new ArrayList<Integer>();
		for (int i = 0; i < x.length; i++) {
			names.add("s" + (i + 1));
			classes.add(i < 6 ? 1 : 2);
		}
		p.setDataSet(new ArrayList<double[]>(Arrays.asList(x)), 'T');
		p.setSampleIDs(names, 'T');
		p.setClassIDs(classes, 'T');
		p.setGeneIDs(new ArrayList<String>(Arrays.asList("a", "b", "c")));
		p.setNumClasses(2);
		p.setNumTestSamples(x.length);
		p.setMethod(1);
	}

	/** Predicts two new samples, one near each class, and waits for the prediction node. */
	static Predictions predict(Model m) throws Exception {
		ArrayList<double[]> test = new ArrayList<double[]>();
		test.add(new double[] {5.4, 5.5, 5.3});
		test.add(new double[] {0.3, 0.4, 0.2});
		m.predictData(new ArrayList<String>(Arrays.asList("t1", "t2")), new ArrayList<String>(Arrays.asList("a", "b", "c")), test);
		// Polls every 100 ms for up to about 30 seconds until the prediction node is added as the
		// model's child.
		for (int i = 0; i < 300 && m.getChildCount() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, m.getChildCount());
		return (Predictions)m.getChildAt(0);
	}

	/**
	 * Status 1 is taken as built. The poll gives up after about 30 seconds, and the assertion then
	 * fails.
	 */
	static void waitBuilt(Model m) throws InterruptedException {
		for (int i = 0; i < 300 && m.getStatus() != 1; i++)
			Thread.sleep(100);
		assertEquals("model built", 1, m.getStatus());
	}

	@Test
	public void knnLeaveOneOutPredictsSeparableClasses() throws Exception {
		KnnParameters p = new KnnParameters();
		fill(p);
		p.setK(3);
		KnnModel m = new KnnModel(p);
		m.buildModel();
		waitBuilt(m);
		for (int i = 0; i < 12; i++)
			assertEquals(i < 6 ? 1 : 2, m.getPredictionID(i, 0));
		// With K = 3 and the classes about 5 apart, all three neighbours of sample 0 are class 1,
		// so its probability is 1.
		assertEquals(1.0f, m.getProbabilities(0, 0), 1e-6);
		KnnPredictions pr = (KnnPredictions)predict(m);
		assertEquals(2, pr.getIDofSample(0));
		assertEquals(1, pr.getIDofSample(1));
		assertEquals(1.0f, pr.getProbofSample(0), 1e-6);
	}

	@Test
	public void ldaLeaveOneOutPredictsSeparableClasses() throws Exception {
		Parameters p = new Parameters();
		fill(p);
		LdaModel m = new LdaModel(p);
		m.buildModel();
		waitBuilt(m);
		for (int i = 0; i < 12; i++)
			assertEquals(i < 6 ? 1 : 2, m.getPredictionID(i, 0));
		// Only checks that the LDA model has some R data, not what that data contains.
		assertTrue(m.getRData().length > 0);
		Predictions pr = predict(m);
		assertEquals(2, pr.getIDofSample(0));
		assertEquals(1, pr.getIDofSample(1));
	}
}
