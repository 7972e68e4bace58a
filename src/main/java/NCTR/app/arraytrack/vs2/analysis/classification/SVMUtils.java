package NCTR.app.arraytrack.vs2.analysis.classification;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Helpers around libsvm for the SVM classification tools: copying and range-scaling problems,
 * grid search of C and gamma, fitting and confusion tables.
 */
public class SVMUtils
{
	public SVMUtils()
	{
	}

	/**
	 * A deep copy of the problem (the nodes are copied too, so scaling the copy leaves the
	 * original alone).
	 */
	public static svm_problem cloneProblem(svm_problem prob)
	{
		svm_problem ret = new svm_problem();
		ret.l = prob.l;
		ret.y = prob.y.clone();
		ret.x = new svm_node[prob.l][];
		for (int i = 0; i < prob.l; i++)
		{
			ret.x[i] = new svm_node[prob.x[i].length];
			for (int j = 0; j < prob.x[i].length; j++)
			{
				ret.x[i][j] = new svm_node();
				ret.x[i][j].index = prob.x[i][j].index;
				ret.x[i][j].value = prob.x[i][j].value;
			}
		}
		return ret;
	}

	/**
	 * Per feature (node position) {min, max} over all rows.
	 */
	public static ArrayList<double[]> getScaleArray(svm_problem prob)
	{
		ArrayList<double[]> ret = new ArrayList<double[]>();
		for (int i = 0; i < prob.l; i++)
		{
			for (int j = 0; j < prob.x[i].length; j++)
			{
				double v = prob.x[i][j].value;
				if (j >= ret.size())
					ret.add(new double[] {v, v});
				else
				{
					double[] mm = ret.get(j);
					if (v < mm[0])
						mm[0] = v;
					if (v > mm[1])
						mm[1] = v;
				}
			}
		}
		return ret;
	}

	/**
	 * Scales every row in place to (v - min) / (max - min); a constant feature becomes 0.
	 */
	public static void scaleData(svm_problem prob, ArrayList<double[]> scale)
	{
		for (int i = 0; i < prob.l; i++)
			scaleData(prob.x[i], scale);
	}

	public static void scaleData(svm_node[] x, ArrayList<double[]> scale)
	{
		for (int j = 0; j < x.length && j < scale.size(); j++)
		{
			double[] mm = scale.get(j);
			x[j].value = mm[1] != mm[0] ? (x[j].value - mm[0]) / (mm[1] - mm[0]) : 0;
		}
	}

	/**
	 * Tries C = 2^c and gamma = 2^g over the log2 {start, end, step} ranges and keeps in param
	 * the pair with the best fold-fold cross-validation accuracy (the first one on ties).
	 */
	public static void do_grid_search(double[] cpara, double[] gamma, svm_parameter param, int fold, svm_problem prob)
	{
		double bestC = cpara[0], bestGamma = gamma[0];
		double acc = -1;
		double[] target = new double[prob.l];
		for (double i = cpara[0]; i <= cpara[1]; i += cpara[2])
		{
			for (double j = gamma[0]; j <= gamma[1]; j += gamma[2])
			{
				param.C = Math.pow(2, i);
				param.gamma = Math.pow(2, j);
				svm.svm_cross_validation(prob, param, fold, target);
				int correct = 0;
				for (int k = 0; k < prob.l; k++)
					if (target[k] == prob.y[k])
						correct++;
				double tmp = 100.0 * correct / prob.l;
				if (tmp > acc)
				{
					acc = tmp;
					bestC = i;
					bestGamma = j;
				}
			}
		}
		param.C = Math.pow(2, bestC);
		param.gamma = Math.pow(2, bestGamma);
	}

	/**
	 * The model's prediction for each row of the problem.
	 */
	public static double[] getFittingResult(svm_model model, svm_problem prob)
	{
		double[] ret = new double[prob.l];
		for (int i = 0; i < prob.l; i++)
			ret[i] = svm.svm_predict(model, prob.x[i]);
		return ret;
	}

	/**
	 * Adds one to confuse[actual][predicted] for each row (class labels 1..nClasses) and returns
	 * {TP, TN, FP, FN} with class 1 as the positive class.
	 */
	public static int[] getConfuseTable(int nClasses, double[] predicted, svm_problem prob, double[][] confuse)
	{
		int tp = 0, tn = 0, fp = 0, fn = 0;
		for (int i = 0; i < prob.l; i++)
		{
			int a = (int)prob.y[i], p = (int)predicted[i];
			if (a >= 0 && a < confuse.length && p >= 0 && p < confuse[a].length)
				confuse[a][p] += 1;
			if (a == 1 && p == 1)
				tp++;
			else if (a != 1 && p != 1)
				tn++;
			else if (a != 1 && p == 1)
				fp++;
			else
				fn++;
		}
		return new int[] {tp, tn, fp, fn};
	}

	public static void showErrorMessage(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
