/*
 * Performs a one-way ANOVA: the between-group and within-group mean squares give an F ratio, and
 * the upper tail of the F distribution with (groups - 1, values - groups) degrees of freedom gives
 * the p-value. Values that fail Common.isFiniteNum are left out of the sums of squares. doTest
 * copies the input groups and hands the copy to ANOVAResult.
 */
package NCTR.app.arraytrack.vs2.analysis;

import JSci.maths.statistics.FDistribution;

import NCTR.util.DoubleVector;
import NCTR.util.math.Common;

import java.util.Map;

/**
 * Performs a one-way ANOVA and returns the information in an {@link ANOVAResult} instance.
 */
public class ANOVAEngine implements ISignificanceTestEngine {

    /**
     * @see ISignificanceTestEngine.setOptions
     */
    public void setOptions (Map<String,Object> opts)
    {
    }

    /**
     * The grp_datas are not changed or stored by reference; they can be discarded
     * once this method terminates.
     * @see ISignificanceTestEngine.doTest
     */
    public ANOVAResult doTest (double[][] grp_datas_, Object test_id, Double log_base) {

        // Copy grp_datas_, since we don't want to change it.
        double[][] grp_datas = new double[grp_datas_.length][];
        for (int grp_ix=0; grp_ix<grp_datas.length; ++grp_ix) {
            // Each row is cloned too; cloning only the outer array would still share the rows with
            // the caller.
            grp_datas[grp_ix] = (double[])grp_datas_[grp_ix].clone();
        }

        double variance_est_msb = getMeanSquaresBetweenVarianceEstimate(grp_datas);
        double variance_est_msw = getMeanSquaresWithinVarianceEstimate(grp_datas);

        // Example: groups {1,2,3} and {4,5,6} have means 2 and 5 and overall mean 3.5, so MSB =
        // 3*2.25 + 3*2.25 = 13.5, MSW = 4/4 = 1, and F = 13.5.
        double f_ratio = (variance_est_msb / variance_est_msw);
        double p_val;
        // A zero within-group mean square or a zero degree of freedom makes the ratio infinite or
        // NaN; then no distribution is built and the p-value is NaN.
        if (Common.isFiniteNum(f_ratio)) {
            int num_grps = grp_datas.length;
            int total_sample_mbrs = 0;
            for (double[] data : grp_datas) {
                total_sample_mbrs += Common.countNumbers(data);
            }

            int df_b = num_grps - 1;
            int df_w = total_sample_mbrs - num_grps;

            // The p-value is the upper tail of the F distribution.
            FDistribution fdist = new FDistribution(df_b, df_w);
            double cumulative_to_tail = fdist.cumulative(f_ratio);
            p_val = 1 - cumulative_to_tail;
        } else {
            p_val = Double.NaN;
        }

        return new ANOVAResult(test_id, grp_datas, f_ratio, p_val, log_base);
    }

    /**
     * s^2 in ANOVA literature
     */
    public double getMeanSquaresWithinVarianceEstimate (double[][] grp_datas) {

        double sum_squares = 0;
        int total_sample_mbrs = 0;
        for (double[] data : grp_datas) {
            total_sample_mbrs += Common.countNumbers(data);
            double grp_mean = Common.mean(data);
            for (double d : data) {
                if (Common.isFiniteNum(d)) {
                    sum_squares += Common.sq(d - grp_mean);
                }
            }
        }

        int num_grps = grp_datas.length;
        int df_within = total_sample_mbrs - num_grps;
        // This is double division, so with one value per group (df_within 0) the result is NaN or
        // infinity instead of an exception.
        double s_squared_within = sum_squares / df_within;
        return s_squared_within;
    }

    /**
     * s^2 in ANOVA literature
     */
    public double getMeanSquaresBetweenVarianceEstimate(double[][] grp_datas)
    {
        int num_grps = grp_datas.length;
        DoubleVector all_data = new DoubleVector();
        for (double[] data : grp_datas) {
            for (double d : data) {
                if (Common.isFiniteNum(d)) {
                    all_data.add(d);
                }
            }
        }
        double overall_mean = Common.mean(all_data.toArray());

        double sum_squares = 0;
        for (double[] data : grp_datas) {
            int grp_size = Common.countNumbers(data);
            double grp_mean = Common.mean(data);
            // Each group's squared distance from the overall mean is weighted by the group's
            // count.
            sum_squares += grp_size * Common.sq(grp_mean - overall_mean);
        }

        int df_between = num_grps - 1;
        double s_squared_between = sum_squares / df_between;
        return s_squared_between;
    }
}
