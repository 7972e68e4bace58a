/*
 * Builds a small two-class libsvm problem and scales a copy of it to each feature's range. It then
 * runs the grid search, trains on the chosen parameters and checks that the fitted labels give a
 * perfect confusion table.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import static org.junit.Assert.*;

import java.util.ArrayList;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.junit.Test;

/** SVM model building steps (scale, grid search, train, fit, confusion) on separable data. */
public class SVMUtilsTest {

	/**
	 * Eight samples with two features each: the first four are class 1 and the last four class 2.
	 * Node indices start at 1, as libsvm's sparse nodes expect.
	 */
	static svm_problem problem() {
		double[][] x = {{1, 10}, {2, 12}, {1.5, 11}, {2.5, 9}, {8, 30}, {9, 28}, {8.5, 33}, {9.5, 31}};
		svm_problem p = new svm_problem();
		p.l = x.length;
		p.y = new double[p.l];
		p.x = new svm_node[p.l][];
		for (int i = 0; i < p.l; i++) {
			p.y[i] = i < 4 ? 1 : 2;
			p.x[i] = new svm_node[2];
			for (int j = 0; j < 2; j++) {
				p.x[i][j] = new svm_node();
				p.x[i][j].index = j + 1;
				p.x[i][j].value = x[i][j];
			}
		}
		return p;
	}

	@Test
	public void scaledGridSearchedModelFitsSeparableClasses() {
		svm_problem orig = problem();
		svm_problem prob = SVMUtils.cloneProblem(orig);
		// Each entry holds one feature's minimum and maximum over all samples. Feature 1 runs from
		// 1 to 9.5 and feature 2 from 9 to 33.
		ArrayList<double[]> scale = SVMUtils.getScaleArray(prob);
		assertArrayEquals(new double[] {1, 9.5}, scale.get(0), 0);
		assertArrayEquals(new double[] {9, 33}, scale.get(1), 0);
		SVMUtils.scaleData(prob, scale);
		assertEquals(21.0 / 24, prob.x[4][1].value, 1e-12); // (30 - 9) / (33 - 9)
		assertEquals(30, orig.x[4][1].value, 0); // the original is not touched
		svm_parameter param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.RBF;
		param.cache_size = 40;
		param.eps = 1e-3;
		// An empty print function silences libsvm's training output during the search and the
		// training.
		svm.svm_set_print_string_function(s -> { });
		SVMUtils.do_grid_search(new double[] {-1, 3, 2}, new double[] {-1, 1, 1}, param, 2, prob);
		// Only the range of the chosen C is checked, not its exact value.
		assertTrue(param.C >= 0.5 && param.C <= 8);
		svm_model model = svm.svm_train(prob, param);
		double[] fit = SVMUtils.getFittingResult(model, prob);
		double[][] confuse = new double[3][3];
		// The confusion table is indexed by class label, so only rows and columns 1 and 2 are
		// filled. The returned counts must show four hits per class and no misses.
		int[] tptnfpfn = SVMUtils.getConfuseTable(2, fit, prob, confuse);
		assertArrayEquals(new int[] {4, 4, 0, 0}, tptnfpfn);
		assertEquals(4, confuse[1][1], 0);
		assertEquals(4, confuse[2][2], 0);
	}
}
