package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.util.FileUtilities;
import NCTR.util.IRowProcessor;
import NCTR.util.Pair;
import NCTR.util.math.Common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes a correlation matrix for a set of datasets in a data file.
 * 
 */
public class CorrelationMatrix 
  {
  List<Set<DbDataSetDescr>> dataSetGrps;
  Set<DbDataSetDescr> channelSwapDataSets;
  Map<Pair<DbDataSetDescr,DbDataSetDescr>,Double> dsetPairToCorr;
  Map<Pair<DbDataSetDescr,DbDataSetDescr>,Double> dsetPairToConcord;
  List<DbDataSetDescr> dataSetDescrs;

  /**
   * Creates a new correlation matrix from a tab-delimited expression-like data file
   * (and grouped, optionally, by data-set group), optionally with certain channels swapped.
   * 
   * @param data_file
   *          Data file to read in.
   * @param col_specs
   *          Column descriptors for columns in data file.
   * @param dset_grps
   *          Data-set groups used to group data-sets in output.
   * @param channel_swap_dsets
   *          Set of data-sets on which channels should be swapped.
   * @throws IOException
   *           If a problem occurs reading the file.
   * @throws NumberFormatException
   *           If a problem occurs parsing the file.
   */
  public CorrelationMatrix(File data_file, List<? extends ExprDataColDescr> col_specs,
      List<Set<DbDataSetDescr>> dset_grps, Set<DbDataSetDescr> channel_swap_dsets) throws IOException, NumberFormatException
    {
    // Remember data-set groups and set of data-sets with swapped channels.
    dataSetGrps = dset_grps;
    channelSwapDataSets = channel_swap_dsets;
    // Get column data-set descriptors.
    int num_cols = col_specs.size();
    List<DbDataSetDescr> col_dset_descrs = new ArrayList<DbDataSetDescr>(col_specs.size());
    for (ExprDataColDescr col_spec: col_specs)
      col_dset_descrs.add(col_spec.getSourceDataSetDescr());
    // Mark column types, then load input file and compute various statistics.
    boolean[] is_dataset = new boolean[num_cols];
    boolean[] negate = new boolean[num_cols];
    boolean[] is_flag = new boolean[num_cols];
    for (int cix = 0; cix < num_cols; cix++) 
      {
      DbDataSetDescr dset = col_specs.get(cix).getSourceDataSetDescr();
      if (dset != null) 
        {
        ExprDataColDescr.ColumnCategory col_cat = col_specs.get(cix).getColumnCategory();
        if (col_cat == ExprDataColDescr.ColumnCategory.FLAG_NCTR)
          is_flag[cix] = true;
        else if (col_cat == ExprDataColDescr.ColumnCategory.EXPR_DATA)
          {
          is_dataset[cix] = true;
          // Negating a channel-swapped column reverses the sign of its correlation with every
          // other column, e.g. r = 0.8 becomes -0.8.
          if (channel_swap_dsets.contains(dset)) 
            negate[cix] = true;
          }
        }
      }
    // Each statistic reads the whole file again, and each pass needs the previous one: the
    // deviations use the means, and the z-scores use both.
    double[][] mean = computeMeans(data_file, is_dataset, negate);
    double[][] sdev = computeStdDevs(data_file, is_dataset, mean, negate);
    dsetPairToCorr = computeCorrelations(data_file, col_dset_descrs, is_dataset, negate, mean, sdev);
    dsetPairToConcord = computeConcordancy(data_file, col_dset_descrs, is_flag, negate, mean, sdev);
    // This uses dataSetGrps, which is assigned at the top. The mixed-array-type check in
    // getConcordancy depends on this field, so the check works only once construction is done.
    dataSetDescrs = getDataSetDescriptionsInGroupOrder(col_dset_descrs, is_dataset);
    }
  
  /**
   * Get list of descriptors for datasets considered in correlation matrix.
   */
  public List<DbDataSetDescr> getDataSetDescriptions()
    {
    return dataSetDescrs;
    }
  
  /**
   * Get data-set groups used in generating correlation matrix.
   * 
   * @return Data-set groups used in generating correlation matrix.
   */
  public List<Set<DbDataSetDescr>> getDataSetGroups()
    {
    return dataSetGrps;
    }
  
  /**
   * Get set of data-sets whose channels had been swapped for correlation computations.
   * 
   * @return Set of data-sets whose channels had been swapped for correlation computations.
   */
  public Set<DbDataSetDescr> getChannelSwapDataSets()
    {
    return channelSwapDataSets;
    }
  
  /**
   * Get correlation r-value between two data-sets.
   * 
   * @param dset_1
   *          1st data-set.
   * @param dset_2
   *          2nd data-set.
   * @return Correlation r-value between data-sets.
   */
  public double getCorrelation(DbDataSetDescr dset_1, DbDataSetDescr dset_2)
    {
    Pair<DbDataSetDescr,DbDataSetDescr> std_dset_pair = standardizedPair(dset_1, dset_2);
    Double corr = dsetPairToCorr.get(std_dset_pair);
    // The argument order does not matter here, because the key is standardized first.
    if (corr == null)
      throw new IllegalArgumentException("No correlation stored for datasets \"" + dset_1 +
          "\" and \"" + dset_2 + "\"");
    return corr;
    }
  
  /**
   * Get concordancy rate between two data-sets.
   * 
   * @param dset_1
   *          1st data-set.
   * @param dset_2
   *          2nd data-set.
   * @return Concordancy rate between data-sets.
   */
  public double getConcordancy(DbDataSetDescr dset_1, DbDataSetDescr dset_2)
    {
    // With more than one array type, the rate is NaN for every pair, even pairs whose rate was
    // computed.
    if (withMixedArrayTypes())
      return Double.NaN;
    Pair<DbDataSetDescr,DbDataSetDescr> std_dset_pair = standardizedPair(dset_1, dset_2);
    Double concord = dsetPairToConcord.get(std_dset_pair);
    if (concord == null)
      throw new IllegalArgumentException("No concordancy rate for datasets \"" + dset_1 +
          "\" and \"" + dset_2 + "\"");
    return concord;
    }
  
  /**
   * Returns whether this correlation matrix involves mixed array types.
   * 
   * @return Whether this correlation matrix involves mixed array types.
   */
  protected boolean withMixedArrayTypes()
    {
    if (DbDataSetDescr.getArrayTypes(dataSetDescrs).size() > 1)
      return true;
    return false;
    }
  
  /**
   * Computes data mean as used by the correlation computations.
   * 
   * @param data_file
   *          Data file.
   * @param is_data_col
   *          Markers for data columns.
   * @param negate_col
   *          Markers for columns whose data should be negated before processing.
   * @return Data mean for columns.
   * @throws IOException
   *           If a problem occurs reading the data file.
   */
  protected double[][] computeMeans(File data_file, boolean[] is_data_col, final boolean[] negate_col) throws IOException
    {
    final int num_cols = is_data_col.length;
    // Compute data mean.
    final double[][] sum = new double[num_cols][num_cols];
    final int[][] count = new int[num_cols][num_cols];
    IRowProcessor row_proc = new IRowProcessor() {
      double[] row = new double[num_cols];
      public void rowBeginning()
        {
        // Resetting to NaN keeps a column that gets no value in this row from carrying over the
        // previous row's value.
        Arrays.fill(row, Double.NaN);
        }
      public void processValue(int cix, String val_str)
        {
        double parsed_val = toExprValueOrNaN(val_str);
        row[cix] = (negate_col[cix] ? -parsed_val : parsed_val);
        }
      public void rowEnding()
        {
        // This visits every ordered column pair, so each row costs num_cols squared steps.
        for (int i = 0; i < num_cols; i++)
          for (int j = 0; j < num_cols; j++)
            if (is_data_col[i] && is_data_col[j] &&
                Common.isFiniteNum(row[i]) && Common.isFiniteNum(row[j]))
              {
              count[i][j]++;
              // mean[i][j] is the mean of column i over rows where columns i and j are both
              // finite. So it differs per partner column, and mean[i][i] is the plain mean of
              // column i.
              sum[i][j] += row[i];
              }
        }
      };
    FileUtilities.processRows(data_file, is_data_col, '\t', true, row_proc);
    double[][] mean = new double[num_cols][num_cols];
    // Pairs that involve a non-data column, or have no shared finite rows, get NaN.
    for (int i = 0; i < num_cols; i++)
      for (int j = 0; j < num_cols; j++)
        mean[i][j] = (is_data_col[i] && is_data_col[j] && (count[i][j] > 0) ? 
          sum[i][j]/(double)count[i][j] : Double.NaN);
    return mean;
    }

  /**
   * Computes data standard deviation as used by the correlation computations.
   * 
   * @param data_file
   *          Data file.
   * @param is_data_col
   *          Markers for data columns.
   * @param negate_col
   *          Markers for columns whose data should be negated before processing.
   * @return Data standard deviation for columns.
   * @throws IOException
   *           If a problem occurs reading the data file.
   */
  protected double[][] computeStdDevs(File data_file, boolean[] is_data_col, 
      final double[][] mean, final boolean[] negate_col) throws IOException
    {
    final int num_cols = is_data_col.length;
    // Compute standard deviation of data.
    final double[][] sum_square_devs = new double[num_cols][num_cols];
    final int[][] count = new int[num_cols][num_cols];
    IRowProcessor row_proc = new IRowProcessor() {
      double[] row = new double[num_cols];
      public void rowBeginning()
        {
        Arrays.fill(row, Double.NaN);
        }
      public void processValue(int cix, String val_str)
        {
        double parsed_val = toExprValueOrNaN(val_str);
        row[cix] = (negate_col[cix] ? -parsed_val : parsed_val);
        }
      public void rowEnding()
        {
        for (int i = 0; i < num_cols; i++)
          for (int j = 0; j < num_cols; j++)
            if (is_data_col[i] && is_data_col[j] &&
                Common.isFiniteNum(row[i]) && Common.isFiniteNum(row[j]))
              {
              count[i][j]++;
              // This divides by count, not count - 1, matching the divide-by-count in the
              // correlation so r stays in [-1, 1].
              sum_square_devs[i][j] += Common.sq(row[i] - mean[i][j]);
              }
        }
      };
    FileUtilities.processRows(data_file, is_data_col, '\t', true, row_proc);
    double[][] sdev = new double[num_cols][num_cols];
    for (int i = 0; i < num_cols; i++)
      for (int j = 0; j < num_cols; j++)
        sdev[i][j] = (is_data_col[i] && is_data_col[j] && (count[i][j] > 0) ? 
          Math.sqrt(sum_square_devs[i][j]/(double)count[i][j]) : Double.NaN);
    return sdev;
    }

  /**
   * Computes data correlations for data-set pairs as used by the correlation computations.
   * 
   * @param data_file
   *          Data file.
   * @param col_dset_descrs
   *          List of data-set descriptors correlated with data columns.
   * @param is_data_col
   *          Markers for data columns.
   * @param negate_col
   *          Markers for columns whose data should be negated before processing.
   * @return Data correlation for data-set pairs.
   * @throws IOException
   *           If a problem occurs reading the data file.
   */
  protected Map<Pair<DbDataSetDescr,DbDataSetDescr>,Double> computeCorrelations(File data_file, 
      List<DbDataSetDescr> col_dset_descrs, boolean[] is_data_col, final boolean[] negate_col,
      final double[][] mean, final double[][] sdev) throws IOException
    {
    final int num_cols = is_data_col.length;
    // Compute correlation between data-sets.
    final double[][] sum_prod_zs = new double[num_cols][num_cols];
    final double[][] count = new double[num_cols][num_cols];
    IRowProcessor row_proc = new IRowProcessor() {
      // Input row's z-scores for each column, relative to its statistics paired with each other column.
      double[][] z = new double[num_cols][num_cols];
      public void rowBeginning()
        {
        // Resetting to NaN keeps a column that gets no value in this row from carrying over the
        // previous row's value.
        for (int i = 0; i < num_cols; i++)
          for (int j = 0; j < num_cols; j++)
            z[i][j] = Double.NaN;
        }
      public void processValue(int cix, String val_str)
        {
        double parsed_val = toExprValueOrNaN(val_str);
        double val = (negate_col[cix] ? -parsed_val : parsed_val);
        for (int j = 0; j < num_cols; j++)
          {
          // A z-score is taken against the mean and deviation of column cix restricted to rows
          // shared with column j. A count of zero gives NaN, and a deviation of zero gives an
          // infinite or NaN z; rowEnding drops both as non-finite.
          z[cix][j] = (val - mean[cix][j]) / sdev[cix][j];
          }
        }
      public void rowEnding()
        {
        // For each pair of columns, compute contribution (product of Z scores) to correlation value.
        for (int i = 0; i < num_cols; i++)
          for (int j = 0; j < num_cols; j++)
            if (is_data_col[i] && is_data_col[j] &&
                Common.isFiniteNum(z[i][j]) && Common.isFiniteNum(z[j][i]))
              {
              // Contribution = Z(col i wrt. pair i-j) * Z(col j wrt. pair j-i).
              sum_prod_zs[i][j] += (z[i][j] * z[j][i]);
              count[i][j] += 1;  // Increment count of number of incorporated entries.
              }
        }
      };
    FileUtilities.processRows(data_file, is_data_col, '\t', true, row_proc);
    Map<Pair<DbDataSetDescr,DbDataSetDescr>,Double> cor_vals = new HashMap<Pair<DbDataSetDescr,DbDataSetDescr>,Double>();
    for (int i = 0; i < num_cols; i++)
      {
      // Only pairs of two different columns are stored, so a data-set is paired with itself only
      // if it heads two data columns.
      for (int j = i + 1; j < num_cols; j++)
        {
        if (is_data_col[i] && is_data_col[j])
          {
          DbDataSetDescr dset_i = col_dset_descrs.get(i);
          DbDataSetDescr dset_j = col_dset_descrs.get(j);
          Pair<DbDataSetDescr,DbDataSetDescr> std_dset_pair = standardizedPair(dset_i, dset_j);
          // Correlation = sum(contributions)/count(contributions).
          double corr = sum_prod_zs[i][j] / count[i][j];
          // Averaging products of z-scores, with population deviations, gives Pearson's r.
          // Example: column i = 1, 3 (mean 2, sd 1) and column j = 2, 6 (mean 4, sd 2) give z
          // pairs (-1, -1) and (1, 1), so r = 2 / 2 = 1.0. With no shared finite rows, 0 / 0
          // stores NaN.
          cor_vals.put(std_dset_pair, corr);
          }
        }
      }
    return cor_vals;
    }

  /**
   * Computes concordancy rates for data-set pairs as used by the correlation computations.
   * 
   * @param data_file
   *          Data file.
   * @param col_dset_descrs
   *          List of data-set descriptors correlated with data columns.
   * @param is_flag_col
   *          Markers for flag columns.
   * @param negate_col
   *          Markers for negated columns (not applied to flag values).
   * @return Concordancy rate for data-set pairs.
   * @throws IOException
   *           If a problem occurs reading the data file.
   */
  protected Map<Pair<DbDataSetDescr,DbDataSetDescr>,Double> computeConcordancy(File data_file,
      List<DbDataSetDescr> col_dset_descrs, boolean[] is_flag_col, boolean[] negate_col,
      final double[][] mean, final double[][] sdev) throws IOException
    {
    final int num_cols = is_flag_col.length;
    // Compute concordancy between data-sets.
    final double[][] sum_concord = new double[num_cols][num_cols];
    final double[][] count = new double[num_cols][num_cols];
    IRowProcessor row_proc = new IRowProcessor() {
      double[] row = new double[num_cols];
      public void rowBeginning()
        {
        Arrays.fill(row, Double.NaN);
        }
      public void processValue(int cix, String val_str)
        {
        double parsed_val = toExprValueOrNaN(val_str);
        double val = parsed_val;
        row[cix] = val;
        }
      public void rowEnding()
        {
        // For each pair of flag columns, add to concordancy count/total.
        for (int i = 0; i < num_cols; i++)
          for (int j = i + 1; j < num_cols; j++)
            if (is_flag_col[i] && is_flag_col[j])
              {
              // Row is concordant if columns have equal flag values.
              count[i][j] += 1;
              // NaN never equals anything, so a row with a missing or unparsable flag in either
              // column counts toward the total but never as concordant.
              if (row[i] == row[j])
                sum_concord[i][j] += 1;
              }
        }
      };
    FileUtilities.processRows(data_file, is_flag_col, '\t', true, row_proc);
    Map<Pair<DbDataSetDescr,DbDataSetDescr>,Double> cr_vals = new HashMap<Pair<DbDataSetDescr,DbDataSetDescr>,Double>();
    for (int i = 0; i < num_cols; i++)
      {
      for (int j = i + 1; j < num_cols; j++)
        {
        if (is_flag_col[i] && is_flag_col[j])
          {
          // Concordancy rate is the number of concordant rows divided by the total number of rows.
          double cr = sum_concord[i][j] / count[i][j];
          DbDataSetDescr dset_i = col_dset_descrs.get(i);
          DbDataSetDescr dset_j = col_dset_descrs.get(j);
          Pair<DbDataSetDescr,DbDataSetDescr> std_dset_pair = standardizedPair(dset_i, dset_j);
          // Example: 4 rows, 3 with equal flags, give a rate of 0.75. A later column pair mapping
          // to the same data-sets overwrites the earlier rate.
          cr_vals.put(std_dset_pair, cr);
          }
        }
      }
    return cr_vals;
    }

  /**
   * Returns a pair of data-set descriptors, sorted in a standard order.
   * 
   * @param dset_1
   *          First data-set descriptor.
   * @param dset_2
   *          Second data-set descriptor.
   * @return Pair of data-set descriptors in sorted order.
   */
  protected Pair<DbDataSetDescr,DbDataSetDescr> standardizedPair(DbDataSetDescr dset_1, DbDataSetDescr dset_2)
    {
    // Standardize pair ordering when creating key, so A-B and B-A pairs treated as equivalent.
    Pair<DbDataSetDescr,DbDataSetDescr> dset_pair = 
      (dset_1.dataId() < dset_2.dataId() ? 
        Pair.make(dset_1, dset_2) :
        Pair.make(dset_2, dset_1));
    return dset_pair;
    }

  /**
   * Get list of data-set descriptors in correlation matrix column/row order based on data-set groups.
   * 
   * @param col_dset_descrs
   *          List of data-set descriptors in column order in input.
   * @param is_dataset
   *          Markers for columns corresponding to datasets.
   * @return List of data-set descriptors in column/row order.
   */
  protected List<DbDataSetDescr> getDataSetDescriptionsInGroupOrder(List<DbDataSetDescr> col_dset_descrs, 
      boolean[] is_dataset)
    {
    List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
    // A null group list is handled like an empty one: plain column order.
    int num_grps = dataSetGrps != null ? dataSetGrps.size() : 0;
    int num_cols = col_dset_descrs.size();
    if (num_grps > 0)
      {
      // Put data-sets from the same group consecutively in the matrix.
      Set<DbDataSetDescr> assigned_dsets = new HashSet<DbDataSetDescr>();
      for (Set<DbDataSetDescr> grp: dataSetGrps)
        {
        for (int cix = 0; cix < num_cols; cix++)
          {
          if (is_dataset[cix])
            {
            DbDataSetDescr dset = col_dset_descrs.get(cix);
            if (grp.contains(dset))
              {
              dset_descrs.add(dset);
              assigned_dsets.add(dset);
              }
            }
          }
        }
      // Add remaining data-sets not in any group to the end.
      for (int cix = 0; cix < num_cols; cix++)
        {
        if (is_dataset[cix])
          {
          DbDataSetDescr dset = col_dset_descrs.get(cix);
          if (!assigned_dsets.contains(dset))
            {
            dset_descrs.add(dset);
            }
          }
        }
      return dset_descrs;
      }
    else
      {
      // No groups set, so just add in data-set column order.
      for (int cix = 0; cix < num_cols; cix++)
        if (is_dataset[cix])
          {
          dset_descrs.add(col_dset_descrs.get(cix));
          }
      return dset_descrs;
      }
    }
  
  /**
   * Convert string to expression value or NaN.
   * 
   * @param val_str
   *          Value as string.
   * @return Value as double or NaN.
   */
  public static double toExprValueOrNaN(String val_str)
    {
    try
      {
      ParsedExpressionValue parsed_expr = ParsedExpressionValue.fromString(val_str);
      return parsed_expr.getExpressionValue();
      }
    catch (NumberFormatException nfe)
      {
      return Double.NaN;
      }
    }

  }
