/*
 * Picks the significant results out of a list of ISignificanceTestResult objects and saves or
 * exports them. Selection uses one of several methods: a p-value cut with or without a Bonferroni
 * or step-down correction, the Benjamini-Hochberg FDR, the top N by p-value, absolute fold change
 * or absolute SAM score (optionally balanced between up and down regulation), or SAM delta cut
 * points. Helper sorts filter out unusable tests before ordering them. For saving,
 * getUserInputForGeneList builds a Swing dialog and returns a small string map, and
 * saveGeneListWithUserInputs reads it: a one-entry FILEPATH map writes a tab-delimited file, while
 * a larger map inserts the list into two database tables on a worker thread in one transaction.
 * Further writers export input data to tab-delimited files and report which 1-based columns hold
 * the row labels and the data values.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMTestResult;
import NCTR.app.arraytrack.vs2.log.LogTtestInfo;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * <p>Utility class providing functionality affecting groups of test results,
 * for example, test statistics.
 */
public class SignificanceTestResults {


    /**
     * Significance determination method: consider a test result significant if its
     * associated p-value is less than or equal to the user-specified threshold.
     */
    public static final String SIGMETHOD_JUST_ALPHA = "without adjustment";

    /** Significance determination method: use a Bonferroni adjustment to the
     * user-specified threshold (family-wise error control) to determine whether
     * each test result is significant or not.
     */
    public static final String SIGMETHOD_BONFERRONI = "with Bonferroni adjustment";

    /** Significance determination method: use a step-down adjusted Bonferroni threshold,
     * applied to the tests sorted by ascending p-value, to determine whether
     * each test result is significant or not.
     */
    public static final String SIGMETHOD_ADJUSTED_BONFERRONI = "with Adjusted Bonferroni adjustment";

    /**
     * Significance determination method: take up to the user-specified number of genes
     * with the lowest p-values.
     */
    public static final String SIGMETHOD_NUM_LOWEST_PVALS = "by lowest p-values";

    /**
     * Significance determination method: take up to the user-specified number of genes
     * with the lowest p-values, with an equal number of up-regulated (fold change >= 1)
     * and down-regulated (fold change < 1) genes.
     */
    public static final String SIGMETHOD_NUM_LOWEST_PVALS_BALANCED = "by lowest p-values with equal # up and down regulated";

    /**
     * Significance determination method: take up to the user-specified number of genes
     * with the largest absolute fold change.
     */
    public static final String SIGMETHOD_NUM_LARGEST_ABSFOLDCHG = "by largest fold change";

    /**
     * Significance determination method: take up to the user-specified number of genes
     * with the largest absolute fold change, with an equal number of up-regulated
     * (fold change >= 1) and down-regulated (fold change < 1) genes.
     */
    public static final String SIGMETHOD_NUM_LARGEST_ABSFOLDCHG_BALANCED = "by largest fold change with equal # up and down regulated";


    /**
     * Significance determination method: take up to the user-specified number of genes
     * with the largest absolute Significance Analysis of Microarrays scores.
     */
    public static final String SIGMETHOD_NUM_LARGEST_SCORE = "by largest SAM absolute score";

    /**
     * Significance determination method: take up to the user-specified number of genes
     * with the largest absolute Significance Analysis of Microarrays scores, with an equal
     * number of up-regulated (fold change >= 1) and down-regulated (fold change < 1) genes.
     */
    public static final String SIGMETHOD_NUM_LARGEST_SCORE_BALANCED = "by largest SAM score with equal # up and down regulated";




    /**
     * Significance determination method: Benjamini-Hochberg step-up procedure on the
     * p-values with the user-specified threshold as target false discovery rate.
     */
    public static final String SIGMETHOD_FDR = "Target FDR";

    /**
     * Significance determination method: use the Significance Analysis of Microarrays
     * scores with the user-specified threshold as delta to determine whether each test
     * result is significant or not.
     */
    public static final String SIGMETHOD_TFDR = "FDR";

    /**
     * Significance determination measure: Significance Analysis of Microarrays delta.
     */
    public static final String SIGMETHOD_TDELTA = "Delta";

//	-------------------------------------------------------------------------------------------------------
//  Method to extract significant tests as a subset of the input list of tests.
//
//  Passed:
//      tests - a list of test results as ISignificanceTestResult objects
//      sig_method - the method we will use to determine if a test result is significant or not
//      sig_level - the significance threshold (alpha, target FDR or delta), or the number of genes to take
//
//  Returned: the list of test results deemed significant.
//
//	-------------------------------------------------------------------------------------------------------
    public static List<ISignificanceTestResult> extractSignificantTests(List<ISignificanceTestResult> tests, String sig_method, Number sig_level)
    {
        // Methods are matched with == against the SIGMETHOD constants, so callers must pass the
        // constant itself or the same string literal. An equal string built at run time matches no
        // branch and ends in the IllegalArgumentException at the bottom.
        if (sig_method == SIGMETHOD_JUST_ALPHA || sig_method == SIGMETHOD_BONFERRONI) {
            List<ISignificanceTestResult> sigs = new ArrayList<ISignificanceTestResult>();
            float unadj_alpha = sig_level.floatValue();
            // The Bonferroni divisor is the size of the whole input, so tests with a non-finite
            // p-value still count toward it. For example, alpha 0.05 over 1000 tests gives a cut
            // of 0.00005.
            float alpha = (sig_method == SIGMETHOD_JUST_ALPHA) ? unadj_alpha : unadj_alpha / (float)tests.size();
            for (ISignificanceTestResult test : tests) {
                // Tests without a finite p-value are kept out of the significant list.
                if (Common.isFiniteNum(test.getPValue()) && test.getPValue() <= alpha) sigs.add(test);
            }
            return sigs;
        }
        else if (sig_method == SIGMETHOD_ADJUSTED_BONFERRONI) {
            List<ISignificanceTestResult> sigs = new ArrayList<ISignificanceTestResult>();
            float unadj_alpha = sig_level.floatValue();
            // Only tests with a finite p-value are walked, lowest first. The divisor, however,
            // starts from the size of the whole input list.
            List<ISignificanceTestResult> asc_p_sorted_tests = sortedByPVals(tests);
            // The step-down compares the k-th smallest p-value against alpha/(n-k+1). With alpha
            // 0.05 and n = 4, the thresholds are 0.0125, 0.0167, 0.025 and 0.05 in turn.
            int alpha_divider = tests.size();
            boolean past_first_test = false;
            for (ISignificanceTestResult test : asc_p_sorted_tests) {
                // The first test keeps the full divisor, and every later test lowers it by one
                // before the comparison.
                if (past_first_test) {alpha_divider--;}
                else {past_first_test = true;}
                // The first p-value that misses its threshold ends the scan. Tests after it are
                // never accepted, even when they would pass a looser later threshold.
                if (test.getPValue() <= unadj_alpha/alpha_divider) sigs.add(test);
                else break;
            }
            return sigs;
        }
        else if (sig_method == SIGMETHOD_NUM_LOWEST_PVALS ||
                 sig_method == SIGMETHOD_NUM_LOWEST_PVALS_BALANCED) {
           // In these branches the significance level is read as a gene count, truncated to an
           // int.
           int                             num_genes               = sig_level.intValue();
           List<ISignificanceTestResult>   asc_p_sorted_tests      = sortedByPVals(tests);

           if (num_genes > asc_p_sorted_tests.size()) num_genes = asc_p_sorted_tests.size();  // fewer tests than requested genes

            // The returned subList is a view over the freshly sorted list built by sortedByPVals,
            // and it holds the num_genes lowest p-values.
            if (sig_method == SIGMETHOD_NUM_LOWEST_PVALS) return asc_p_sorted_tests.subList(0, num_genes);
            else {
                List<ISignificanceTestResult> sigs = new ArrayList<ISignificanceTestResult>(num_genes);
                // Each direction gets half the count, rounded down, so an odd request loses one
                // gene. For example, 7 requested genes give 3 up and 3 down.
                int half_num_genes = num_genes / 2;
                int up_reg_count = 0;
                int down_reg_count = 0;
                for (ISignificanceTestResult test : asc_p_sorted_tests) {             // sorted in order of significance
                    // Every test must carry a Float under "Fold Change grp1/grp2". A ratio of at
                    // least 1 counts as up-regulated and anything below 1 as down-regulated.
                    float grps_ratio = (Float)(test.getValue("Fold Change grp1/grp2"));
                    if (grps_ratio >= 1) {
                        if (up_reg_count < half_num_genes) {
                            sigs.add(test);
                            ++up_reg_count;
                        }
                    }
                    else if (grps_ratio < 1) {
                        if (down_reg_count < half_num_genes) {
                            sigs.add(test);
                            ++down_reg_count;
                        }
                    }
                    else System.err.println("Huh? Fold change is neither >=1 or < 1 and NaN's and nulls already removed.");
                    // The scan stops as soon as both quotas are full. When one direction runs out
                    // of tests, the whole list is scanned and fewer than num_genes tests are
                    // returned.
                    if (up_reg_count == half_num_genes && down_reg_count == half_num_genes) break;
                }
                return sigs;
            }
        }
        else if (sig_method == SIGMETHOD_NUM_LARGEST_ABSFOLDCHG ||
                 sig_method == SIGMETHOD_NUM_LARGEST_ABSFOLDCHG_BALANCED) {
            int                           num_genes               = sig_level.intValue();
            // Tests whose "Abs Fold Change" is null or NaN are already dropped here, and the rest
            // come largest first.
            List<ISignificanceTestResult> desc_fold_sorted_tests  = sortedByAbsFoldChange(tests);
            if (num_genes > desc_fold_sorted_tests.size()) num_genes = desc_fold_sorted_tests.size();  // fewer tests than requested genes
            if (sig_method == SIGMETHOD_NUM_LARGEST_ABSFOLDCHG) return desc_fold_sorted_tests.subList(0, num_genes);
            else {
                List<ISignificanceTestResult> sigs = new ArrayList<ISignificanceTestResult>(num_genes);
                int half_num_genes = num_genes / 2;
                int up_reg_count = 0;
                int down_reg_count = 0;
                for (ISignificanceTestResult test : desc_fold_sorted_tests) { // sorted in order of largest ---> smallest absolute fold change
                    // The ranking uses "Abs Fold Change", but the up or down side is decided by
                    // "Fold Change grp1/grp2", so a kept test must also carry that Float.
                    float grps_ratio = (Float)(test.getValue("Fold Change grp1/grp2"));
                    if (grps_ratio >= 1) {
                        if (up_reg_count < half_num_genes) {
                            sigs.add(test);
                            ++up_reg_count;
                        }
                    }
                    else if (grps_ratio < 1) {
                        if (down_reg_count < half_num_genes) {
                            sigs.add(test);
                            ++down_reg_count;
                        }
                    }
                    else System.err.println("Huh? Fold change is neither >=1 or < 1 and NaN's and nulls already removed.");
                    if (up_reg_count == half_num_genes && down_reg_count == half_num_genes) break;
                }
                return sigs;
            }
        }
        else if (sig_method == SIGMETHOD_NUM_LARGEST_SCORE ||
                 sig_method == SIGMETHOD_NUM_LARGEST_SCORE_BALANCED) {
            int                           num_genes               = sig_level.intValue();
            // Only tests with a usable D_SCORE are kept, ordered by absolute score, largest first,
            // whatever its sign.
            List<ISignificanceTestResult> desc_score_sorted_tests  = sortedByDscoreChange(tests);
            if (num_genes > desc_score_sorted_tests.size()) num_genes = desc_score_sorted_tests.size();  // fewer tests than requested genes
            if (sig_method == SIGMETHOD_NUM_LARGEST_SCORE) return desc_score_sorted_tests.subList(0, num_genes);
            else {
                List<ISignificanceTestResult> sigs = new ArrayList<ISignificanceTestResult>(num_genes);
                int half_num_genes = num_genes / 2;
                int up_reg_count = 0;
                int down_reg_count = 0;
                for (ISignificanceTestResult test : desc_score_sorted_tests) { // sorted in order of largest ---> smallest absolute score
                    // The direction still comes from the group fold change, not from the sign of
                    // the SAM score.
                    float grps_ratio = (Float)(test.getValue("Fold Change grp1/grp2"));
                    if (grps_ratio >= 1) {
                        if (up_reg_count < half_num_genes) {
                            sigs.add(test);
                            ++up_reg_count;
                        }
                    }
                    else if (grps_ratio < 1) {
                        if (down_reg_count < half_num_genes) {
                            sigs.add(test);
                            ++down_reg_count;
                        }
                    }
                    else System.err.println("Huh? Fold change is neither >=1 or < 1 and NaN's and nulls already removed.");
                    if (up_reg_count == half_num_genes && down_reg_count == half_num_genes) break;
                }
                return sigs;
            }
        }
        else if (sig_method == SIGMETHOD_FDR) {
            // This is the Benjamini-Hochberg step-up procedure with the level read as the target
            // false discovery rate q.
            float tgt_fdr = sig_level.floatValue();
            List<ISignificanceTestResult> asc_p_sorted_tests = sortedByPVals(tests);
            // m counts only tests with a finite p-value. If m is 0, the loop below never runs and
            // an empty list is returned, so the division on the next line is never used.
            int m = asc_p_sorted_tests.size();
            float fdr_over_m = (float)tgt_fdr/(float)m;
            // Finds the largest p-value such that p[k] <= k*q/m and returns, as significant, all p-values
            // less than or equal to this p-value.
            for (int k = m; k >= 1; k--) {
                ISignificanceTestResult test = asc_p_sorted_tests.get(k-1);
                // Scanning from the largest k down, the first k with p[k] <= k*q/m ends the
                // search. In the demo in main, q/m = 0.005: p-values 0.840, 0.282, 0.113, 0.077,
                // 0.036 and 0.029 all fail at k = 10 down to 5, and 0.006 <= 0.02 passes at k = 4,
                // so the four smallest are returned as a view.
                if (test.getPValue() <= (k * fdr_over_m)) return asc_p_sorted_tests.subList(0, k);
            }
            return new ArrayList<ISignificanceTestResult>();
        }
        else if (sig_method == SIGMETHOD_TFDR) {                                       // Significance Analysis of Microarrays

            // The 5000 is only an initial capacity, and the list grows as needed.
            List<ISignificanceTestResult> results = new ArrayList<ISignificanceTestResult>(5000);
            float tgt_delta = sig_level.floatValue();

            // pairs of {score - expected score, score}
            List<double[]> ds_dseList = new ArrayList<double[]>();

            // Every test must be a SAMTestResult here, holding both D_SCORE and E_DSCORE as
            // Numbers. Each becomes a {d - expected d, d} pair.
            for (int test_ix = tests.size()-1; test_ix >= 0; test_ix--) {
                ISignificanceTestResult test1 = tests.get(test_ix);
                SAMTestResult test = (SAMTestResult)test1;
                Number ds = (Number)test.getValue(SAMTestResult.D_SCORE);
                Number dse = (Number)test.getValue(SAMTestResult.E_DSCORE);
                double ds_num = ds.doubleValue();
                double dse_num = dse.doubleValue();
                double ds_p = ds_num - dse_num;
                double dd[] = {ds_p, ds_num};
                ds_dseList.add(dd);
            }
            // sorted ascending by score for the cut point search
            Collections.sort(ds_dseList, new Comparator<double[]>() {
                @Override
                public int compare(double o1[], double o2[]) {
                    if (o1[1] == o2[1]) {
                        return 0;
                    }
                    if (o1[1] < o2[1]) {
                        return -1;
                    }
                    return 1;
                }
            });
            // These sentinels stand when no cut point is found. A down cut of -MAX_VALUE and an up
            // cut of MAX_VALUE let practically no score qualify on that side.
            double down_point = -Double.MAX_VALUE; //most negative useless number
            double up_point = Double.MAX_VALUE; //most positive useless number

            // The up cut point is the smallest positive score whose gap over its expected score
            // reaches delta. Every score at or above it is then called significant. For example,
            // positive scores 0.5 (gap 0.1), 1.2 (gap 0.6) and 2.0 (gap 0.3) with delta 0.5 give
            // an up cut of 1.2, so 2.0 also qualifies.
            for (int test_ix = 0; test_ix < ds_dseList.size(); test_ix++) {   //going forwards to find the up cut point
                if (ds_dseList.get(test_ix)[1] > 0) {    //check that score is positive AKA up
                    if (ds_dseList.get(test_ix)[0] >= tgt_delta) { //if score - expected score >= delta
                        up_point = ds_dseList.get(test_ix)[1];
                        break;
                    }
                }
            }

            // The down cut point mirrors the up one. Scanning from the highest score down, it is
            // the first negative score whose gap is at most -delta, that is, the negative score
            // closest to zero that meets the gap.
            for (int test_ix = ds_dseList.size() - 1; test_ix >= 0; test_ix--) {    //going backwards to find the down cut point
                if (ds_dseList.get(test_ix)[1] < 0.0) {    //check that score is negative, AKA down
                    if (ds_dseList.get(test_ix)[0] <= -tgt_delta) {  //if score - expected score <= -delta
                        down_point = ds_dseList.get(test_ix)[1];
                        break;
                    }
                }
            }

            // The final pass reads the original list back to front, so results appear in reverse
            // input order.
            for (int test_ix = tests.size() - 1; test_ix >= 0; test_ix--) {
                ISignificanceTestResult test1 = tests.get(test_ix);
                SAMTestResult test = (SAMTestResult)test1;
                Number ds = (Number)test.getValue(SAMTestResult.D_SCORE);
                Number dse = (Number)test.getValue(SAMTestResult.E_DSCORE);
                double ds_num = ds.doubleValue();     //d-score
                double dse_num = dse.doubleValue();  //expected d-score
                boolean ds_sig = false;

                // & binds tighter than ||, so this reads as two sides. Up means the score is at or
                // above up_point and both scores are non-negative; down means the score is at or
                // below down_point and both are non-positive. A score of exactly 0 never
                // qualifies, because every cut point found is strictly positive or strictly
                // negative.
                ds_sig = ((ds_num >= up_point) & (ds_num >= 0) & (dse_num >= 0) || (ds_num <= down_point) & (ds_num <= 0) & (dse_num <= 0));    //up or down beyond the cut points

                if (ds_sig)   //reports only significant scores
                {
                    results.add(test1);
                }
            }
            return results;
        }
        else throw new IllegalArgumentException("Unrecognized significance method: " + sig_method);
    }





    /** Given a list of test results, returns their minimum inclusion false discovery rates.
     *
     * <p>The false discovery rate minimum inclusion value is that level of the false discovery
     * rate below which the test would not be considered significant. It can only be specified
     * given a list of test results.
     *
     * @param tests  A list of test results.
     *
     * @return  A Map containing keys and values as follows:
     * test->minimum inclusion false discovery rate for individual test.
     */
    public static Map<ISignificanceTestResult, Float> getMinimumInclusionFalseDiscoveryRatesByTestResult(List<ISignificanceTestResult> tests) {
        // The map is keyed by the test objects themselves, so lookups depend on their equals and
        // hashCode.
        Map<ISignificanceTestResult, Float> res = new HashMap<ISignificanceTestResult, Float>();

        // Only tests with a finite p-value are ranked, so the others have no entry in the result.
        List<ISignificanceTestResult> asc_p_sorted_tests = sortedByPVals(tests);
        int m = asc_p_sorted_tests.size();

        Float min_pk_m_over_k = null;
        // Walking k from m down to 1 keeps a running minimum of p[k]*m/k. Each test therefore gets
        // the smallest such value at its own rank or any higher rank, which is the lowest FDR
        // level at which the Benjamini-Hochberg branch above would include it.
        for (int k = m; k >= 1; k--) {
            ISignificanceTestResult test = asc_p_sorted_tests.get(k-1);
            // With the demo p-values (m = 10), this gives 0.84 at k = 10, 0.313 at k = 9, 0.141 at
            // k = 8, 0.11 at k = 7, 0.06 at k = 6 and 0.058 at k = 5. Then 0.006*10/4 = 0.015
            // lowers the running minimum for k = 4 and below.
            float pk_m_over_k = test.getPValue()*m/k;
            if (min_pk_m_over_k == null || pk_m_over_k < min_pk_m_over_k) min_pk_m_over_k = pk_m_over_k;
            // Values above 1 are capped at 1, because a false discovery rate cannot exceed 1.
            float min_including_fdr = Math.min(min_pk_m_over_k, 1.0f);
            res.put(test, min_including_fdr);
        }

        return res;
    }





    /** Returns a new list consisting of the located tests sorted in ascending order wrt p-value.
     *
     * <p>Tests without a finite p-value are ignored and do not appear in the returned list.
     *
     * @param  tests  List of test results to sort.
     */
    public static List<ISignificanceTestResult> sortedByPVals(List<ISignificanceTestResult> tests) {
        // The result is a new list, so sorting never reorders the caller's list.
        List<ISignificanceTestResult> asc_p_sorted_tests = new ArrayList<ISignificanceTestResult>(tests.size());
        for (ISignificanceTestResult test : tests) {
            if (Common.isFiniteNum(test.getPValue())) asc_p_sorted_tests.add(test);
        }

        // Collections.sort is stable, so tests with equal p-values keep their input order.
        Collections.sort(asc_p_sorted_tests, new Comparator<ISignificanceTestResult>() {
            @Override
            public int compare(ISignificanceTestResult t1, ISignificanceTestResult t2) {
                return (t1.getPValue() > t2.getPValue()) ? 1 : (t1.getPValue() < t2.getPValue() ? -1 : 0);
            }
            // Two comparators count as equal only when they are the same object, which matches
            // Object's default.
            @Override public boolean equals(Object c) {return (c == this) ? true : false;}
        });

        return asc_p_sorted_tests;
    }






    /** Returns a new list consisting of the located tests sorted in descending order wrt t-statistic.
     *
     * @param  tests  List of test results to sort.
     * @param  include_tests_with_no_t_value_at_end   True if list to return should include tests
     * having no associated t-value; they will appear at the end.
     */
    public static List<ISignificanceTestResult> sortedByTVals(List<ISignificanceTestResult> tests, boolean include_tests_with_no_t_value_at_end) throws IllegalArgumentException {
        // Tests are split by whether a T_STATISTIC value is present. Only those with one are
        // sorted.
        List<ISignificanceTestResult> desc_t_sorted_tests = new ArrayList<ISignificanceTestResult>(tests.size());
        List<ISignificanceTestResult> tests_with_no_t_val = new ArrayList<ISignificanceTestResult>();
        for (ISignificanceTestResult test : tests) {
            if (test.getValue(TTestResult.T_STATISTIC) != null) desc_t_sorted_tests.add(test);
            else tests_with_no_t_val.add(test);
        }



    // sorted in order of largest -> smallest t-statistic

        Collections.sort(desc_t_sorted_tests, Collections.reverseOrder(new Comparator<ISignificanceTestResult>() {
            @Override
            public int compare(ISignificanceTestResult test1, ISignificanceTestResult test2) {
                // A present T_STATISTIC must be a Float, or the cast fails.
                float t1 = (Float) test1.getValue(TTestResult.T_STATISTIC);
                float t2 = (Float) test2.getValue(TTestResult.T_STATISTIC);

                return (t1 > t2) ? 1 : (t1 < t2 ? -1 : 0);
            }
            @Override public boolean equals(Object c) {return (c == this) ? true : false;}
        }));

        // Tests without a t-value are appended in their original order, or dropped when the flag
        // is false.
        if (include_tests_with_no_t_value_at_end) desc_t_sorted_tests.addAll(tests_with_no_t_val);

        return desc_t_sorted_tests;
    }





    /** Returns a new list consisting of the located tests sorted in descending order
     * wrt the "Abs Fold Change" attribute.
     *
     * @param  tests  List of test results to sort.
     */
    public static List<ISignificanceTestResult> sortedByAbsFoldChange(List<ISignificanceTestResult> tests) {
        List<ISignificanceTestResult> fold_sorted_tests = new ArrayList<ISignificanceTestResult>(tests.size());
        for (ISignificanceTestResult test : tests) {
            Float fold_chg = (Float)test.getValue("Abs Fold Change");

            // The null check comes first, so isNaN is only called on a non-null Float. Every kept
            // value must be a Float.
            if (! (fold_chg == null || fold_chg.isNaN())) fold_sorted_tests.add(test);
            // Tests without a fold change are left out.
        }


        // sorted in order of largest -> smallest absolute fold change
        Collections.sort(fold_sorted_tests, new Comparator<ISignificanceTestResult>() {
            @Override
            public int compare(ISignificanceTestResult t1, ISignificanceTestResult t2) {
                float f1 = (Float) t1.getValue("Abs Fold Change");
                float f2 = (Float) t2.getValue("Abs Fold Change");

                // f2 is compared against f1 rather than f1 against f2, which sorts in descending
                // order.
                return (f2 > f1) ? 1 : (f2 < f1 ? -1 : 0);
            }
            @Override public boolean equals(Object c) {return (c == this) ? true : false;}
        });

        return fold_sorted_tests;
    }

    /**
     * Returns a new list of the tests whose D_SCORE is a non-null, non-NaN Float, ordered by
     * descending absolute score. For example, scores 3.1, -4.0 and 0.5 come out as -4.0, 3.1, 0.5.
     * Ties keep their input order.
     */
    public static List<ISignificanceTestResult> sortedByDscoreChange(List<ISignificanceTestResult> tests) {
        List<ISignificanceTestResult> score_sorted_tests = new ArrayList<ISignificanceTestResult>(tests.size());
        for (ISignificanceTestResult test : tests) {
            Float score_chg = (Float)test.getValue(SAMTestResult.D_SCORE);

            if (! (score_chg == null || score_chg.isNaN())) score_sorted_tests.add(test);
        }


        // sorted in order of largest -> smallest absolute score
        Collections.sort(score_sorted_tests, new Comparator<ISignificanceTestResult>() {
            @Override
            public int compare(ISignificanceTestResult t1, ISignificanceTestResult t2) {
                // Only the magnitude matters here, so strongly negative scores rank alongside
                // strongly positive ones.
                float f1 = Math.abs((Float)t1.getValue(SAMTestResult.D_SCORE));
                float f2 = Math.abs((Float)t2.getValue(SAMTestResult.D_SCORE));

                return (f2 > f1) ? 1 : ((f2 < f1) ? -1 : 0);
            }
            @Override public boolean equals(Object c) {return (c == this) ? true : false;}
        });

        return score_sorted_tests;
    }





    //	-------------------------------------------------------------------------------------------------------
    //  Returns a map containing keys and values as follows:
    //  LISTNAME->name of list to create,
    //  GROUPNAME->name of group to create new list under (subfolder of list),
    //  DESCRIPTION->description to store with available metadata to access list,
    //  EXPID->id of the experiment in which to create the new list
    //  or, when saving to a file, only:
    //  FILEPATH->path of the file to write.
    //  Returns null if the user cancels.
    //	-------------------------------------------------------------------------------------------------------
    public static Map<String, String> getUserInputForGeneList(Map<String, Long> preferred_expids_by_name) {
        // On a database save, this map gets four keys. On a file save, it gets only FILEPATH.
        Map<String, String>         ret = new HashMap<String, String>();
        try {
            //------------------------------------------------------------------
            // Build name, group, description input dialog for user input.
            //------------------------------------------------------------------
            Map<String, Long> permissible_exp_ids_by_name      = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();
            // The names of experiments where the user may create gene lists become the combo
            // entries, sorted alphabetically.
            List<String>      permissible_exp_names            = new ArrayList<String>(permissible_exp_ids_by_name.keySet());
            Collections.sort(permissible_exp_names);

            boolean found_prefd_exp = false;
            if (preferred_expids_by_name != null) {
                // Each preferred experiment that is also permitted is moved to the front of the
                // list. With several matches, the one iterated last ends up first.
                for (String src_exp : preferred_expids_by_name.keySet()) {
                    if (permissible_exp_names.contains(src_exp)) {
                        found_prefd_exp = true;
                        permissible_exp_names.remove(src_exp);
                        permissible_exp_names.add(0, src_exp);
                    }
                }
            }

            JComboBox     exp_choice_combo        = new JComboBox(permissible_exp_names.toArray());
            JTextField    genelist_name_text      = new JTextField(20);
            JTextField    genelist_group_text     = new JTextField(15);

            // FILE RADIO BUTTON
            JRadioButton toDB = new JRadioButton("Save to database");
            JRadioButton toFile = new JRadioButton("Save to file");
            // FILE STUFF
            final JTextField filePath = new JTextField(20);
            JButton jbBrowser = new JButton("Browse");

            JPanel entry_pnl = new JPanel(new BorderLayout());


            // A non-positive row count lets the grid add rows as needed while keeping two columns,
            // with labels on the left and fields on the right.
            JPanel grid_pnl = new JPanel(new GridLayout(-1,2));

             JPanel combPnl = new JPanel(new BorderLayout());
            // The radio column holds toDB, two blank spacers and then toFile. This puts the two
            // buttons level with the experiment row and the file path row of the four-row grid
            // beside it.
            JPanel grid_pnl2 = new JPanel( new GridLayout(-1,1));
            grid_pnl2.add(toDB);
            grid_pnl2.add(new JLabel());
            grid_pnl2.add(new JLabel());
            grid_pnl2.add(toFile);
            combPnl.add(grid_pnl2,BorderLayout.WEST);
            combPnl.add(grid_pnl, BorderLayout.EAST);


            final JLabel saveInExpLabel = new JLabel("Save into experiment:   ", SwingConstants.RIGHT);
            grid_pnl.add(saveInExpLabel);
            grid_pnl.add(exp_choice_combo);
            final JLabel geneListNameLabel = new JLabel("Gene list name:   ", SwingConstants.RIGHT);
            grid_pnl.add(geneListNameLabel);
            grid_pnl.add(genelist_name_text);
            genelist_name_text.setAlignmentX(0.0F); // left
            final JLabel underSubFolderLabel = new JLabel("Under gene list subfolder (optional): ", SwingConstants.RIGHT);
            grid_pnl.add(underSubFolderLabel);
            grid_pnl.add(genelist_group_text);
            genelist_group_text.setAlignmentX(0.0F);
            JPanel jpnl_browser = new JPanel(new BorderLayout());
            jpnl_browser.add(jbBrowser,BorderLayout.EAST);
            // The fourth grid row pairs the Browse button on the left with the path field on the
            // right.
            grid_pnl.add(jpnl_browser);
            grid_pnl.add(filePath);
            entry_pnl.add(combPnl,BorderLayout.CENTER);


           // The caller named source experiments, but none is permitted. A null entry is therefore
           // inserted and selected, which forces the user to pick an experiment; pressing OK with
           // the null still selected is rejected by the check further down.
           if (preferred_expids_by_name != null && preferred_expids_by_name.size() > 0 && !found_prefd_exp) {
                exp_choice_combo.insertItemAt(null, 0);
                exp_choice_combo.setSelectedIndex(0);

                entry_pnl.add(new JLabel("<html><body><font color=red>Warning: You do not have permission to create genelists in the original experiment(s).<br>You must choose another experiment in which to save the genelist.</font></body></html>"), BorderLayout.NORTH);
            }

            final JTextArea description_text = new JTextArea(20,10);   // rows,cols
            final JScrollPane description_scroller = new JScrollPane(description_text);
            description_scroller.setPreferredSize(new Dimension(100, 100));
            description_scroller.setBorder(BorderFactory.createTitledBorder("Description"));
            entry_pnl.add(description_scroller, BorderLayout.SOUTH);

            // Choosing the database option enables the experiment, name, subfolder and description
            // inputs and disables the file path inputs. The file listener below does the reverse.
            toDB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    exp_choice_combo.setEnabled(true);
                    genelist_name_text.setEnabled(true);
                    genelist_group_text.setEnabled(true);
                    description_text.setEnabled(true);
                    description_scroller.setVisible(true);
                    saveInExpLabel.setEnabled(true);
                    geneListNameLabel.setEnabled(true);
                    underSubFolderLabel.setEnabled(true);
                    filePath.setEnabled(false);
                    jbBrowser.setEnabled(false);
                }
            });
            toFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    exp_choice_combo.setEnabled(false);
                    genelist_name_text.setEnabled(false);
                    genelist_group_text.setEnabled(false);
                    description_text.setEnabled(false);
                    saveInExpLabel.setEnabled(false);
                    geneListNameLabel.setEnabled(false);
                    underSubFolderLabel.setEnabled(false);
                    description_scroller.setVisible(false);
                    filePath.setEnabled(true);
                    jbBrowser.setEnabled(true);
                }
            });


            final ButtonGroup bg = new ButtonGroup();
            // Without any permitted experiment, only saving to a file is possible, so the database
            // option is disabled and the file option is preselected.
            if (permissible_exp_ids_by_name.size() == 0){
                toFile.setSelected(true);
                toDB.setEnabled(false);
                exp_choice_combo.setEnabled(false);
                genelist_name_text.setEnabled(false);
                genelist_group_text.setEnabled(false);
                description_text.setEnabled(false);
                saveInExpLabel.setEnabled(false);
                geneListNameLabel.setEnabled(false);
                underSubFolderLabel.setEnabled(false);
                description_scroller.setVisible(false);

            }else {
                toDB.setSelected(true);
                filePath.setEnabled(false);
                jbBrowser.setEnabled(false);
            }
            // The button group makes the two save options mutually exclusive.
            bg.add(toDB);
            bg.add(toFile);

            jbBrowser.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser only copies the chosen path into the text field. Nothing is
                    // written until the gene list is saved.
                    final JFileChooser dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
                    dlg.setDialogTitle("Save Gene List");
                    if (dlg.showDialog(ArrayTrackDesk.getSharedInstance(), "Ok")==JFileChooser.APPROVE_OPTION){
                        File f = dlg.getSelectedFile();
                        if (f != null)filePath.setText(f.getPath());

                    }

                }
            });


            //------------------------------------------------------------------
            // Show modal dialog with name, group, description, and experiment
            // in which to store list.  If canceled, return null.
            // If all is good, populate return value map.
            //------------------------------------------------------------------
            while (true) {
                // The same panel is shown again after each validation message, so values already
                // entered are kept.
                int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), entry_pnl, "Create Gene List", JOptionPane.OK_CANCEL_OPTION);
                if (choice == JOptionPane.CANCEL_OPTION) return null;
                // Closing the dialog window gives neither OK nor Cancel, and it is treated as a
                // cancel too.
                if (choice != JOptionPane.OK_OPTION) return null;

                // FILE STUFF
                if (toFile.isSelected() ){  // if writing results to file, get file location, put in map and return it.
                    // A blank path shows a message and re-prompts instead of returning.
                    if (filePath.getText().trim().equals("")){
                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "You must provide a local file name: no action taken.",
                                "Canceled!!", JOptionPane.INFORMATION_MESSAGE);
                        continue;
                    }else{
                        // The returned map holds only FILEPATH. saveGeneListWithUserInputs relies
                        // on this small size to recognize a file save.
                        ret.put("FILEPATH",filePath.getText().trim());
                        return ret;
                    }

                }
                String genelist_name = genelist_name_text.getText().trim();
                String exp_name      = (String)exp_choice_combo.getSelectedItem();
                // A blank name is reported before a missing experiment when both are absent.
                if (genelist_name.length() == 0 || exp_name == null){
                    String missing_item = genelist_name.length() == 0 ? "a gene list name" : "an experiment in which to save the genelist";
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "You must provide " + missing_item + ": no action taken.",
                        "Canceled!!", JOptionPane.INFORMATION_MESSAGE);
                    continue;
                }

                ret.put("LISTNAME", genelist_name);
                ret.put("GROUPNAME", genelist_group_text.getText().trim());
                // The experiment id is looked up from the selected name and passed on as a decimal
                // string.
                ret.put("EXPID", String.valueOf(permissible_exp_ids_by_name.get(exp_name).longValue()));

                //------------------------------------------------------------------
                // Get description, and tack on stamp w/ user, time.
                //------------------------------------------------------------------
                ret.put("DESCRIPTION", description_text.getText().trim() +
                                        " [" + ArrayTrackDesk.getSharedInstance().getUserNameUpper() + " - " + new Date() + "]");
                return ret;
            }
        }
        catch (SQLException se) {
            // A database error while listing experiments returns null, just as a cancel does.
            se.printStackTrace();
            return null;
        }
    }

    public static void saveGeneListWithUserInputs(final List<ISignificanceTestResult> test_results, final Map<String, String> input) {
        // A null input means the user cancelled, so nothing is saved.
        if (input == null) return;
        // A map of two entries or fewer is taken as a file save. This runs on the calling thread,
        // with no attribute columns and the default number format.
        if (input.size() <= 2) {
            try {
                writeTestResultsToFile(test_results, null, new File(input.get("FILEPATH")), null);
                javax.swing.JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The gene list has been created.",
                        "Success", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                // A write failure is only printed, and no dialog tells the user.
                System.out.println(ex.getMessage());
            }
            return;
        }

        // The progress dialog is shown before the worker starts, so the user can cancel.
        // createSignificantGeneList checks for that cancel between steps.
        final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Creating Gene List", false);
        prog_dlg.setVisible(true);

        // The database work runs on a separate thread, keeping the dialog responsive.
        new Thread() {
            @Override
            public void run() {
                Connection conn = null;
                try {
                    try {
                        conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                        conn.setAutoCommit(false);  // Create the gene list entry and its rows as one transaction.
                        // EXPID was stored as a decimal string by getUserInputForGeneList and is
                        // parsed back here.
                        long exp_id = Long.parseLong(input.get("EXPID"));
                        createSignificantGeneList(exp_id, input.get("LISTNAME"), input.get("GROUPNAME"),
                                    input.get("DESCRIPTION"), test_results, conn, prog_dlg);
                        // The commit comes only after the list entry and all its rows are
                        // inserted. Any failure before this point leaves nothing committed once
                        // the rollback below runs.
                        conn.commit();

                        // The success message and the tree refresh are posted back to the Swing
                        // event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                javax.swing.JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The gene list has been created.",
                                        "Success", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                                ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                            }
                        });
                    }
                    catch (SQLException se) {
                        se.printStackTrace();
                        // Any driver message containing "constraint" is reported as a duplicate
                        // gene list name. Other messages are shown as they are.
                        String msg =  (se.getMessage() != null && se.getMessage().toLowerCase().indexOf("constraint") != -1) ?
                                "There is already a gene list with the name entered.\nPlease choose another name." :
                                "There was an error trying to create the gene list:\n" + se.getMessage();
                        Utils.postDialog(msg, "Gene List Not Created", javax.swing.JOptionPane.ERROR_MESSAGE);
                        if (conn != null) {try{conn.rollback();}catch (SQLException se2){System.err.println("While trying to rollback(): " + se2);}}
                    }
                    catch (UserCanceledException uce) {
                        // A user cancel rolls back whatever was inserted so far before the notice
                        // is shown.
                        if (conn != null) {
                            try {
                                conn.rollback();
                                Utils.postDialog("Canceled: No Changes Took Effect", "Canceled", javax.swing.JOptionPane.ERROR_MESSAGE);
                            }
                            catch(SQLException se2) {
                                System.err.println("While trying to rollback(): " + se2);
                            }
                        }
                    }
                }
                finally {
                    // The dialog is closed and the connection released on every path, including
                    // failures.
                    prog_dlg.postClose();
                    if (conn != null) {try{conn.close();}catch (SQLException se2){System.err.println("While trying to close() a connection: " + se2);}}
                }
            }
        }.start();
    }


    /**
     * Prompts for the destination and then saves. A database save returns once its worker thread
     * has started.
     */
    public static void promptCreateSignificantGeneListAsync(final List<ISignificanceTestResult> test_results, Map<String, Long> preferred_expids_by_name) {
        Map<String, String> input = getUserInputForGeneList(preferred_expids_by_name);
        saveGeneListWithUserInputs(test_results, input);
    }

    public static void promptCreateSignificantGeneListAsync(final List<ISignificanceTestResult> test_results, Map<String, Long> preferred_expids_by_name, LogTtestInfo logInfo) {
        Map<String, String> input = getUserInputForGeneList(preferred_expids_by_name);
        saveGeneListWithUserInputs(test_results, input);
        // Logging happens only for database saves (maps with more than two entries) and only when
        // logging is supported. saveGeneListWithUserInputs has already returned by then, so this
        // write does not wait for the list insert to finish.
        if (logInfo != null && LogTtestInfo.supported() && input != null && input.size() > 2) {
            Connection conn = null;
            try {
                conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                // The log entry uses its own connection and transaction, separate from the gene
                // list insert.
                conn.setAutoCommit(false);
                logInfo.logCreateSignificantGeneList(input.get("LISTNAME"), input.get("GROUPNAME"), input.get("EXPID"), conn);
                conn.commit();
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            } finally {
                if (conn != null) {try{conn.close();}catch (SQLException se2){System.out.println(se2.getMessage());}}
            }
        }
    }

    //	-------------------------------------------------------------------------------------------------------
    //  Creates a new significant gene list with name, group, and description, filling it with the gene
    //  ids, p-values and fold changes from the input test results.
    //  The description is stored as given.
    //	-------------------------------------------------------------------------------------------------------
    public static void createSignificantGeneList(long exp_id, String genelist_name, String genelist_group, String genelist_description,
                                                 List<ISignificanceTestResult> test_results, Connection conn, ProgressDialog prog_dlg)
        throws SQLException, UserCanceledException {

        PreparedStatement stmt = null;
        PreparedStatement insert_pstmt = null;
        try {
            // A cancel pressed before any work is done skips both inserts.
            if (prog_dlg != null && prog_dlg.isCanceled()) throw new UserCanceledException();
            // One header row in Significant_genelist_file names the list. The detail rows below in
            // Significant_Genelist carry the same name and expid.
            stmt = conn.prepareStatement("INSERT INTO Significant_genelist_file (genelist_name, expid, description, group_name) VALUES(?,?,?,?)");
            stmt.setString(1, genelist_name);
            stmt.setLong(2, exp_id);
            // A null description is stored as an empty string.
            stmt.setString(3, (genelist_description != null) ? genelist_description : "");
            stmt.setString(4, genelist_group);
            stmt.executeUpdate();

            SpotGeneIds gene_ids = null;
            String genbank_acc;
            String genename;
            Long locus_id;
            String unigene_id;
            // Ranks start at 1 and follow the order of test_results, so the caller's order becomes
            // ranking_order.
            int rank = 1;
            BigDecimal pval;
            BigDecimal fold_chg;

            insert_pstmt = conn.prepareStatement("INSERT INTO Significant_Genelist " +
                    "(genelist_name, expid, genebankacc, genename, locusid, unigeneid, " +
                    "swissprot_acc_number, description, expression_level1, expression_level2, expression_level3, " +
                    "expression_level4, pvalue, fold, ranking_order, notes, gen_id_mfr, " +
                    "cloneid, spotid, refseq, compound_cas, compound_name) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");


            int BATCH_SIZE = 500;
            for (int i = 0; i < test_results.size(); i++) {
                ISignificanceTestResult test = test_results.get(i);
                // The cancel flag is polled every 100 rows, at i = 0, 100, 200 and so on.
                if (i % 100 == 0 && prog_dlg != null && prog_dlg.isCanceled()) throw new UserCanceledException();
                // Each test id must be a SpotGeneIds, which supplies every identifier column.
                gene_ids = (SpotGeneIds)test.getTestId();
                genbank_acc = gene_ids.getGenBankAcc();
                genename = gene_ids.getGenename();
                locus_id = gene_ids.getLocusId();
                unigene_id = gene_ids.getUnigeneId();
                // A finite p-value is rounded half-even to 4 decimals, so 0.012345 is stored as
                // 0.0123. A non-finite p-value is stored as SQL NULL.
                pval = Common.isFiniteNum(test.getPValue()) ? (new BigDecimal(test.getPValue())).setScale(4, RoundingMode.HALF_EVEN) : null;
                String spot_id_str = (gene_ids.getSpotId() != null) ? String.valueOf(gene_ids.getSpotId()) : null;


                // The fold change is read only when the attribute exists. A missing or non-finite
                // value becomes NULL; otherwise it is rounded like the p-value.
                Float fold_chg_f = test.hasAttribute("Fold Change grp1/grp2") ? (Float)test.getValue("Fold Change grp1/grp2") : null;
                fold_chg = ((fold_chg_f == null) || (!Common.isFiniteNum(fold_chg_f.floatValue()))) ? null : (new BigDecimal(fold_chg_f.floatValue())).setScale(4, RoundingMode.HALF_EVEN);
                insert_pstmt.setString(1, genelist_name);
                insert_pstmt.setLong(2, exp_id);
                insert_pstmt.setString(3, genbank_acc);
                insert_pstmt.setString(4, genename);
                insert_pstmt.setString(5, (locus_id != null) ? String.valueOf(locus_id) : null);
                insert_pstmt.setString(6, unigene_id);
                insert_pstmt.setString(7, null);
                insert_pstmt.setString(8, gene_ids.getGeneMfrDescr());
                insert_pstmt.setString(9, null);
                insert_pstmt.setString(10, null);
                insert_pstmt.setString(11, null);
                insert_pstmt.setString(12, null);
                insert_pstmt.setBigDecimal(13, pval);
                insert_pstmt.setBigDecimal(14, fold_chg);
                insert_pstmt.setString(15, String.valueOf(rank++));
                insert_pstmt.setString(16, null);
                insert_pstmt.setString(17, gene_ids.getGeneMfrId());
                insert_pstmt.setString(18, gene_ids.getCloneId());
                insert_pstmt.setString(19, spot_id_str);
                insert_pstmt.setString(20, gene_ids.getRefSeq());
                insert_pstmt.setString(21, gene_ids.getCompoundCas());
                insert_pstmt.setString(22, gene_ids.getCompoundName());
                insert_pstmt.addBatch();
                // Batches are sent at i = 0, 500, 1000 and so on. The first batch therefore holds
                // one row and later ones 500.
                if (i % BATCH_SIZE == 0){
                    insert_pstmt.executeBatch();
                }
            }
            // This sends whatever rows are left after the last full batch.
            insert_pstmt.executeBatch();


            // A cancel during the last batch still raises the exception, so the caller rolls back
            // instead of committing.
            if (prog_dlg != null && prog_dlg.isCanceled()) throw new UserCanceledException();
        }
    finally {
        // Only the statements are closed here. The connection belongs to the caller, which commits
        // or rolls back.
        if (stmt != null) stmt.close();
        if (insert_pstmt != null) insert_pstmt.close();
    }
    }

    /**
     * Writes a header row and then one line per test. Each line holds the gene identifier columns,
     * SPOTID, the SAM input values group by group, and flag columns if the first test has flags.
     * The returned info records 1-based column numbers: the GENEBANKACC column and each data
     * column. Flag columns are not recorded.
     */
    public static OutputColInfo writeSAMTestInputDataToFile(List<ISignificanceTestResult> test_results, List<List<String>> grp_col_names,
                                                         File out_file, NumberFormat nfmt) throws IOException {
        OutputColInfo output_col_info = new OutputColInfo();

        List<Integer> data_col_nums = new ArrayList<Integer>();

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file)));
        final char delim = '\t';

        // Write header row
        int cnum = 0;
        // cnum counts 1-based columns as they are written. GENEBANKACC is found by reference
        // comparison with the literal.
        for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length; i++) {
            cnum++;
            bw.write(SpotGeneIds.GENEID_NAMES[i]);
            bw.write(delim);
            if (SpotGeneIds.GENEID_NAMES[i] == "GENEBANKACC") output_col_info.row_label_col_num = cnum;
        }
        cnum++;
        bw.write("SPOTID");

        if (grp_col_names != null) {
            for (int grp_ix = 0; grp_ix < grp_col_names.size(); grp_ix++) {
                if (grp_col_names.get(grp_ix) != null) {
                    for (String col_name : grp_col_names.get(grp_ix)) {
                        cnum++;
                        bw.write(delim);
                        bw.write(col_name);
                        data_col_nums.add(cnum);
                    }
                }
            }
        }

        // Whether flag columns are written is decided from the first test alone, so the list must
        // not be empty.
        if (test_results.get(0).getInputDataFlags() != null) {
            if (grp_col_names != null) {
                for (int grp_ix = 0; grp_ix < grp_col_names.size(); grp_ix++) {
                    if (grp_col_names.get(grp_ix) != null) for (String col_name : grp_col_names.get(grp_ix)) {
                        bw.write(delim);
                        bw.write(col_name + " Flag");
                    }
                }
            }
        }

        bw.write('\n');

        // The default format uses US digits, no grouping and up to 18 fraction digits, so 1234.5
        // prints as "1234.5".
        if (nfmt == null) {
            nfmt = NumberFormat.getInstance(Locale.US);
            nfmt.setGroupingUsed(false);
            nfmt.setMaximumFractionDigits(18);
        }

        // Write tests to file in the order of input (no sorting).
        for (ISignificanceTestResult test : test_results) {
            SpotGeneIds gene_ids = (SpotGeneIds)test.getTestId();
            for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length; i++) {
                Object id = gene_ids.get(SpotGeneIds.GENEID_NAMES[i]);
                if (id != null) bw.write(id.toString());
                bw.write(delim);
            }
            Long spot_id = (Long)gene_ids.get("SPOTID");
            if (spot_id != null) bw.write(spot_id.toString());

            // Every test must be a SAMTestResult. All its group arrays are written, including
            // single-value ones, and a NaN becomes an empty cell.
            double[][] grp_datas = ((SAMTestResult)test).getInputData();
            for (int grp_ix = 0; grp_ix < grp_datas.length; grp_ix++) {
                double[] data = grp_datas[grp_ix];
                if (data != null) for (int i = 0; i < data.length; i++) {
                    bw.write(delim);
                    if (!Double.isNaN(data[i])) bw.write(nfmt.format(data[i]));
                }
            }

            int[][] grp_dataFlags = test.getInputDataFlags();
            if (grp_dataFlags != null) {
                for (int grp_ix = 0; grp_ix < grp_dataFlags.length; grp_ix++) {
                    int[] data = grp_dataFlags[grp_ix];
                    // Flag arrays holding a single value are not written.
                    if (data != null && data.length != 1) for (int i = 0; i < data.length; i++) {
                        bw.write(delim);
                        bw.write(nfmt.format(data[i]));
                    }
                }
            }
            bw.write('\n');
        }

        // The collected data column numbers are copied into a plain int array for the result.
        output_col_info.data_col_nums = new int[data_col_nums.size()];
        for (int i = 0; i < data_col_nums.size(); i++) {
            output_col_info.data_col_nums[i] = data_col_nums.get(i);
        }

        bw.close();

        return output_col_info;
    }

    /**
     * With attribute names, the header lists the identifier columns, SPOTID, "P Value" and each
     * attribute. Without them, the header has two columns. Each row always holds the identifiers,
     * SPOTID and the p-value, followed by the attribute values when names are given.
     */
    public static void writeTestResultsToFile(List<ISignificanceTestResult> test_results, List<String> test_attribute_names,
                                        File out_file, NumberFormat nfmt) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file)));
        final char delim = '\t';
        if (test_attribute_names != null) {
            // Write header row
            for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length; i++) {
                bw.write(SpotGeneIds.GENEID_NAMES[i]);
                bw.write(delim);
            }
            bw.write("SPOTID");
            bw.write(delim);
            bw.write("P Value");

            for (String attr : test_attribute_names) {
                bw.write(delim);
                bw.write(attr);
            }
        }
        else {
            bw.write("EntrezGeneID");
            bw.write(delim);
            bw.write("GeneName");
        }
        bw.write('\n');

        if (nfmt == null) {
            nfmt = NumberFormat.getInstance(Locale.US);
            nfmt.setGroupingUsed(false);
            nfmt.setMaximumFractionDigits(18);
        }

        // Write tests to file in the order of input (no sorting).
        for (ISignificanceTestResult test : test_results) {
            SpotGeneIds gene_ids = (SpotGeneIds)test.getTestId();
            for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length; i++) {
                Object id = gene_ids.get(SpotGeneIds.GENEID_NAMES[i]);
                if (id != null) bw.write(id.toString());
                bw.write(delim);
            }
            Long spot_id = (Long)gene_ids.get("SPOTID");
            if (spot_id != null) bw.write(spot_id.toString());
            bw.write(delim);
            float p_val = test.getPValue();
            // A non-finite p-value leaves its cell empty.
            if (Common.isFiniteNum(p_val)) bw.write(nfmt.format(p_val));

            if (test_attribute_names != null) {
                for (String attr_name : test_attribute_names) {
                    bw.write(delim);
                    Object val = test.getValue(attr_name);
                    if (val != null) {
                        // Numeric attributes go through the number format, other values through
                        // toString, and missing ones leave an empty cell.
                        if (val instanceof Number) {
                            bw.write(nfmt.format(val));
                        }
                        else bw.write(val.toString());
                    }
                }
            }
            bw.write('\n');
        }

        bw.close();
    }


    /**
     * Uses the same layout as writeSAMTestInputDataToFile, but reads getInputData from any test
     * result. Group arrays holding a single value are skipped in each row.
     */
    public static OutputColInfo writeTestInputDataToFile(List<ISignificanceTestResult> test_results, List<List<String>> grp_col_names,
                                                         File out_file, NumberFormat nfmt) throws IOException {
        OutputColInfo output_col_info = new OutputColInfo();

        List<Integer> data_col_nums = new ArrayList<Integer>();

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file)));
        final char delim = '\t';

        // Write header row
        int cnum = 0;
        for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length; i++) {
            cnum++;
            bw.write(SpotGeneIds.GENEID_NAMES[i]);
            bw.write(delim);
            if (SpotGeneIds.GENEID_NAMES[i] == "GENEBANKACC") output_col_info.row_label_col_num = cnum;
        }
        cnum++;
        bw.write("SPOTID");

        if (grp_col_names != null) {
            for (int grp_ix = 0; grp_ix < grp_col_names.size(); grp_ix++) {
                if (grp_col_names.get(grp_ix) != null) {
                    for (String col_name : grp_col_names.get(grp_ix)) {
                        cnum++;
                        bw.write(delim);
                        bw.write(col_name);
                        data_col_nums.add(cnum);
                    }
                }
            }
        }

        // As in the SAM writer, flag headers depend on the first test alone, so the list must not
        // be empty.
        if (test_results.get(0).getInputDataFlags() != null) {
            if (grp_col_names != null) {
                for (int grp_ix = 0; grp_ix < grp_col_names.size(); grp_ix++) {
                    if (grp_col_names.get(grp_ix) != null) for (String col_name : grp_col_names.get(grp_ix)) {
                        bw.write(delim);
                        bw.write(col_name + " Flag");
                    }
                }
            }
        }


        bw.write('\n');

        if (nfmt == null) {
            nfmt = NumberFormat.getInstance(Locale.US);
            nfmt.setGroupingUsed(false);
            nfmt.setMaximumFractionDigits(18);
        }

        // Write tests to file in the order of input (no sorting).
        for (ISignificanceTestResult test : test_results) {
            SpotGeneIds gene_ids = (SpotGeneIds)test.getTestId();
            for (int i = 0; i < SpotGeneIds.GENEID_NAMES.length; i++) {
                Object id = gene_ids.get(SpotGeneIds.GENEID_NAMES[i]);
                if (id != null) bw.write(id.toString());
                bw.write(delim);
            }
            Long spot_id = (Long)gene_ids.get("SPOTID");
            if (spot_id != null) bw.write(spot_id.toString());

            double[][] grp_datas = test.getInputData();
            for (int grp_ix = 0; grp_ix < grp_datas.length; grp_ix++) {
                double[] data = grp_datas[grp_ix];
                // A single-value group array is skipped here, like a single-value flag array.
                if (data != null && data.length != 1) for (int i = 0; i < data.length; i++) {
                    bw.write(delim);
                    if (!Double.isNaN(data[i])) bw.write(nfmt.format(data[i]));
                }
            }

            int[][] grp_dataFlags = test.getInputDataFlags();
            if (grp_dataFlags != null) {
                for (int grp_ix = 0; grp_ix < grp_dataFlags.length; grp_ix++) {
                    int[] data = grp_dataFlags[grp_ix];
                    if (data != null && data.length != 1) for (int i = 0; i < data.length; i++) {
                        bw.write(delim);
                        bw.write(nfmt.format(data[i]));
                    }
                }
            }
            bw.write('\n');
        }

        output_col_info.data_col_nums = new int[data_col_nums.size()];
        for (int i = 0; i < data_col_nums.size(); i++) {
            output_col_info.data_col_nums[i] = data_col_nums.get(i);
        }

        bw.close();

        return output_col_info;
    }

    /**
     * row_label_col_num is the 1-based GENEBANKACC column, or 0 if no identifier is named that.
     * data_col_nums lists the 1-based data columns. With n identifier names, SPOTID is column n+1
     * and the first data column is n+2.
     */
    public static class OutputColInfo {
        public int row_label_col_num;
        public int[] data_col_nums;
    }


    // ch_avg_groups: 0 = all groups weighted by size, 1 = first group, otherwise second group.
    public static double meanChannelIntensity(ISignificanceTestResult test, int ch_avg_groups) {
        // No input data, or no first group, gives NaN.
        double[][] test_input_data = test.getInputData();
        if (test_input_data == null || test_input_data[0] == null) return Double.NaN;

        // Each group's mean intensity is weighted by its count from Common.countNumbers. For
        // example, groups of 3 and 2 with means 8.0 and 10.0 give (24 + 20) / 5 = 8.8. If every
        // group counts zero, the result is 0/0, which is NaN.
        if (ch_avg_groups == 0) {
            int sum_grp_sizes = 0;
            double sum_weighted_grp_ch_avgs = 0.0;
            for (int gix = 0; gix < test_input_data.length; gix++) {
                // A second group with a single value is a one-class comparison mean, and it is
                // left out so it is not counted twice.
                boolean is_oneclass_comparison_mean = gix == 1 && test_input_data[gix].length == 1; // don't count twice
                if (!is_oneclass_comparison_mean) {
                    int grp_size = Common.countNumbers(test_input_data[gix]);
                    if (grp_size > 0) {
                        sum_grp_sizes += grp_size;
                        sum_weighted_grp_ch_avgs += grp_size * test.getMeanChannelIntensity(gix);
                    }
                }
            }
            return sum_weighted_grp_ch_avgs / sum_grp_sizes;
        }
        else return (ch_avg_groups == 1) ? test.getMeanChannelIntensity(0) : test.getMeanChannelIntensity(1);
    }


    /**
     * Converts a difference of log means to a ratio: in base 2, a difference of 1 gives 2.0 and -1
     * gives 0.5.
     */
    public static double groupRatioFromDiffMeans(double diff_means, double expr_val_log_base) {
        return Math.pow(expr_val_log_base, diff_means);
    }

    /**
     * This is the inverse of groupRatioFromDiffMeans: a fold of 8 in base 2 gives 3.
     */
    public static double diffMeansFromGroupRatio(double fold, double expr_val_log_base) {
        return Math.log(fold) / Math.log(expr_val_log_base);
    }






    /**
     * Only the first column name of each non-empty group is inspected. " ln " means base e, "log2"
     * base 2 and "log10" base 10; anything else is recorded as NaN, meaning no recognized log.
     * Disagreeing groups give null. For example, two log2 groups give 2.0, but a log2 group
     * followed by a log10 group gives null.
     */
    public static Double guessLogBaseFromColumnNames(List<List<String>> test_input_data_col_names) {
        if (test_input_data_col_names == null) return null;

        Double base = null;
        for (int grp_ix = 0; grp_ix < test_input_data_col_names.size(); grp_ix++) {
            if (test_input_data_col_names.get(grp_ix) != null) {
                List<String> col_names = test_input_data_col_names.get(grp_ix);
                if (col_names != null && col_names.size() > 0) {
                    String col_name = col_names.get(0);
                    if (col_name.indexOf(" ln ") != -1) {
                        if (base == null) base = new Double(Math.E);
                        else if (Double.isNaN(base) || base != Math.E) return null;
                    }
                    else if (col_name.indexOf("log2") != -1) {
                        if (base == null) base = new Double(2.0);
                        else if (Double.isNaN(base) || base != 2.0) return null;
                    }
                    else if (col_name.indexOf("log10") != -1) {
                        if (base == null) base = new Double(10.0);
                        else if (Double.isNaN(base) || base != 10.0) return null;
                        // A log10 match returns 10 at once, so groups after it are not checked.
                        return new Double(10.0);
                    }
                    else {
                        // An unrecognized name conflicts with any recognized base found earlier,
                        // and then null is returned.
                        if (base == null) base = new Double(Double.NaN);
                        else if (!Double.isNaN(base)) return null;
                    }
                }
            }
        }

        // The result is null when no group has column names.
        return base;
    }






    /**
     * Runs the Benjamini-Hochberg branch on ten p-values at q = 0.05. The four smallest (0.000,
     * 0.001, 0.002, 0.006) come out as significant.
     */
    public static void main(String[] args) {
        List<Double> pvals = Arrays.asList(new Double[] {0.036, 0.077, 0.000, 0.001, 0.002,
                0.282, 0.840, 0.006, 0.029, 0.113});

        List<ISignificanceTestResult> tests = ListUtilities.map(new Func<Double, ISignificanceTestResult>() {
            @Override
            public ISignificanceTestResult apply(Double d) {
                // Each p-value is wrapped as a test result, with null as the second argument.
                return new PVal(d.floatValue(), null);
            }
        }, pvals);

        System.out.println("Input tests: " + tests);
        List<ISignificanceTestResult> sig_tests = SignificanceTestResults.extractSignificantTests(tests, SignificanceTestResults.SIGMETHOD_FDR, 0.05d);
        System.out.println("Sig. tests: " + sig_tests);
    }
}
