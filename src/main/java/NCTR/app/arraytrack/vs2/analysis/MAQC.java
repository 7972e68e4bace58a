/*
 * Builds two kinds of tab-separated MAQC reports from database-backed datasets: pairwise t-test
 * files between sample groups, and a table of how many spots are present or unflagged per sample
 * and label. For the t-tests, the prompt method gathers options on the Swing thread and then
 * starts a worker that walks experiment, then normalization method, then pairs of sample groups,
 * creating one nested directory level per grouping and one result file per pair of sample groups.
 * For spot presence, the prompt method opens a writer on a worker thread and the generator runs
 * one flag-only query per sample/label group, writing one row each. Both workers report through a
 * shared ProgressDialog and stop when it is canceled.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.PostProcessedSQL;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.WideDataSQLFactory;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.database.SQLUtils;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.swing.ProgressDialog;

import java.awt.FlowLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Utility methods related to MAQC reporting.
 */
public class MAQC
{
	///////////////////////////////////////////////////////////////////////////
	// Pairwise TTest Report Generation Method
	///////////////////////////////////////////////////////////////////////////

	public static void promptGenerateSamplePairwiseTTestFilesByExpAndNormMethod(
			final List<DbDataSetDescr> dset_descrs)
	{
		// The two file chooser labels are saved here so that the finally block can restore them;
		// UIManager settings are global and would otherwise change every later JFileChooser.
		String orig_file_label_text = UIManager.getString("FileChooser.fileNameLabelText");
		String orig_files_of_type_label_text = UIManager.getString("FileChooser.filesOfTypeLabelText");
		try
		{
			// Relabels the name field so that the chooser, limited to directories below, asks for
			// a directory rather than a file name.
			UIManager.put("FileChooser.fileNameLabelText", "Chosen Directory");
			UIManager.put("FileChooser.filesOfTypeLabelText", "");

			JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
			file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			file_dlg.setDialogTitle("Choose Directory for Pairwise T-Test Output Files");
			JCheckBox apply_log_check = new JCheckBox("Apply log()");
			apply_log_check.setSelected(true);
			JCheckBox sub_bg_check = new JCheckBox("Subtract backgrounds if present");
			sub_bg_check.setSelected(true);
			// Off by default, so by default spots flagged bad at import stay in the t-test input.
			JCheckBox exclude_negatively_flagged_spots_check = new JCheckBox("Exclude flags marked bad during data import");
			exclude_negatively_flagged_spots_check.setSelected(false);

			JPanel test_method_pnl = new JPanel();
			test_method_pnl.setBorder(BorderFactory.createEtchedBorder());
			test_method_pnl.setLayout(new BoxLayout(test_method_pnl, BoxLayout.Y_AXIS));
			JRadioButton stdttest_test_radio = new JRadioButton("Standard t-test");
			test_method_pnl.add(stdttest_test_radio);
			JRadioButton welch_test_radio = new JRadioButton("Welch t-test");
			test_method_pnl.add(welch_test_radio);
			ButtonGroup bg = new ButtonGroup();
			bg.add(stdttest_test_radio);
			bg.add(welch_test_radio);
			stdttest_test_radio.setSelected(true);

			JPanel pval_method_pnl = new JPanel();
			pval_method_pnl.setBorder(BorderFactory.createEtchedBorder());
			pval_method_pnl.setLayout(new BoxLayout(pval_method_pnl, BoxLayout.Y_AXIS));
			JRadioButton t_dist_radio = new JRadioButton("P-vals from theoretical t-distribution");
			pval_method_pnl.add(t_dist_radio);
			JRadioButton perms_radio = new JRadioButton("P-vals from permutations");
			pval_method_pnl.add(perms_radio);
			bg = new ButtonGroup();
			bg.add(t_dist_radio);
			bg.add(perms_radio);
			t_dist_radio.setSelected(true);

			// The panel offers only gene lists from the database; its selection becomes the
			// optional gene-list filter applied to the query below.
			SigGeneListFilterPanel gl_filter_pnl = new SigGeneListFilterPanel(
				dset_descrs, SigGeneListFilterPanel.SourcesOption.DB_ONLY, null, "REFSEQ",
				true);

			final JPanel options_pnl = new JPanel(null);
			options_pnl.setLayout(new BoxLayout(options_pnl, BoxLayout.Y_AXIS));
			options_pnl.add(apply_log_check);
			options_pnl.add(sub_bg_check);
			options_pnl.add(exclude_negatively_flagged_spots_check);
			options_pnl.add(test_method_pnl);
			options_pnl.add(pval_method_pnl);
			options_pnl.add(gl_filter_pnl);
			file_dlg.setAccessory(options_pnl);

			// Canceling returns from inside the try, so the finally block still restores the
			// chooser labels.
			if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) != JFileChooser.APPROVE_OPTION)
				return;
			final File sel_dir = file_dlg.getSelectedFile();
			if (sel_dir != null)
				ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_dir.getParentFile());
			if (!sel_dir.isDirectory())
			{
				// mkdir creates only the last path element, so a chosen directory whose parent
				// does not exist fails here and the user sees the error dialog.
				boolean created = sel_dir.mkdir();
				if (!created)
				{
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"The directory \"" + sel_dir.getName() + "\" could not be created. ",
						"Directory Creation Failed.", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// The dialog is shown before the worker starts so that the worker can post messages to
			// it and see cancel requests.
			final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
				"Pairwise T-Tests", false);
			prog_dlg.setVisible(true);
			// Widget state is copied into final locals here, on the Swing thread, because the
			// anonymous worker thread below reads only these values.
			final boolean sub_bg = sub_bg_check.isSelected();
			final boolean apply_log = apply_log_check.isSelected();
			final boolean exclude_negatively_flagged_spots = exclude_negatively_flagged_spots_check.isSelected();
			final SigGeneList gl_filter = gl_filter_pnl.getSelectedGeneList();
			final String gl_filter_matchfield = gl_filter_pnl.getSelectedMatchField();
			// A null pair means no gene-list filter; the SQL factory is given a filter only when
			// this pair is non-null.
			final Pair<SigGeneList, String> filter_gl_and_matchfield = gl_filter != null
				? Pair.make(gl_filter, gl_filter_matchfield)
				: null;

			final Map<String, Object> ttest_opts = new HashMap<String, Object>();
			// Welch is used only when its radio is selected; otherwise the pooled-variance test
			// runs, matching the default selection.
			TTestEngine.TestMethod test_method = welch_test_radio.isSelected()
				? TTestEngine.TestMethod.WELCH
				: TTestEngine.TestMethod.SIMPLE_POOLED_VARIANCES;
			TTestEngine.PValueMethod pval_method = t_dist_radio.isSelected()
				? TTestEngine.PValueMethod.THEORETICAL_TDIST
				: TTestEngine.PValueMethod.PERMUTATIONS;
			ttest_opts.put(TTestEngine.OPT_PVALMETHOD, pval_method);
			ttest_opts.put(TTestEngine.OPT_TESTMETHOD, test_method);

			// run report in separate thread
			new Thread()
			{
				public void run()
				{
					try
					{
						// Runs the whole report off the Swing thread; every result dialog is
						// posted through Utils.postDialog rather than shown directly from this
						// thread.
						generateSamplePairwiseTTestFilesByExpAndNormMethod(
							dset_descrs, sel_dir, sub_bg, apply_log, exclude_negatively_flagged_spots,
							filter_gl_and_matchfield, ttest_opts, prog_dlg);
						Utils.postDialog("Pairwise T-Tests finished.", "Finished",
							JOptionPane.INFORMATION_MESSAGE);
					}
					catch (MixedArrayTypesException mae)
					{
						// Raised when the selected datasets span more than one array type, which
						// this report does not handle.
						Utils.postDialog("Note: " + "Currently the datasets must share a common array type "
							+ "for this function.", "Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Utils.postDialog("Error while trying to generate report:\n" + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
						return;
					}
					finally
					{
						// Closes the progress dialog on success, on error and on the mixed-type
						// return alike.
						prog_dlg.postClose();
					}
				}
			}.start();
		}
		finally
		{
			// Runs as soon as the worker thread has been started, not when the report finishes, so
			// the labels are restored while the report may still be running.
			UIManager.put("FileChooser.fileNameLabelText", orig_file_label_text);
			UIManager.put("FileChooser.filesOfTypeLabelText", orig_files_of_type_label_text);
		}
	}

	/**
	 * Splits the datasets by experiment name and hands each group, with its own subdirectory of
	 * output_dir, to the per-normalization-method step; every option is passed through unchanged.
	 */
	public static void generateSamplePairwiseTTestFilesByExpAndNormMethod(
		final List<DbDataSetDescr> dset_descrs, final File output_dir, final boolean sub_bgs,
		final boolean apply_log, final boolean exclude_negatively_flagged_spots,
		final Pair<SigGeneList, String> filter_gl_and_matchfield, final Map<String, Object> ttest_opts,
		final ProgressDialog prog_dlg)
		throws SQLException, MixedArrayTypesException, IOException
	{
		Map<String, List<DbDataSetDescr>> dsets_by_exp = new HashMap<String, List<DbDataSetDescr>>();
		for (DbDataSetDescr dset : dset_descrs)
		{
			List<DbDataSetDescr> dsets_for_exp = dsets_by_exp.get(dset.expName());
			if (dsets_for_exp == null)
				dsets_by_exp.put(dset.expName(), dsets_for_exp = new ArrayList<DbDataSetDescr>());
			dsets_for_exp.add(dset);
		}
		for (String expname : dsets_by_exp.keySet())
		{
			// Backslash, pipe and slash become underscores so the name is a single path element,
			// e.g. "Exp/1|a" becomes "Exp_1_a".
			String cleaned_expname = expname.replaceAll("\\\\|\\||/", "_");
			File exp_dir = new File(output_dir, cleaned_expname);
			// An existing directory of the same name is reused rather than treated as an error.
			if (!exp_dir.exists())
				exp_dir.mkdir();
			generateSamplePairwiseTTestFilesByNormMethod(
				expname, dsets_by_exp.get(expname), exp_dir, sub_bgs, apply_log,
				exclude_negatively_flagged_spots, filter_gl_and_matchfield, ttest_opts, prog_dlg);
		}
	}

	/**
	 * Splits one experiment's datasets by normalization method and writes each group's t-test
	 * files into a subdirectory named after that method.
	 */
	public static void generateSamplePairwiseTTestFilesByNormMethod(
		final String exp_name, final List<DbDataSetDescr> dset_descrs, final File output_dir,
		final boolean sub_bgs, final boolean apply_log, final boolean exclude_negatively_flagged_spots,
		final Pair<SigGeneList, String> filter_gl_and_matchfield, final Map<String, Object> ttest_opts,
		final ProgressDialog prog_dlg)
		throws SQLException, MixedArrayTypesException, IOException
	{
		final String NO_NORM_METHOD = "Raw Data";
		Map<String, List<DbDataSetDescr>> dsets_by_normmethod = new HashMap<String, List<DbDataSetDescr>>();
		for (DbDataSetDescr dset : dset_descrs)
		{
			boolean is_affy = IntensityDataImporter.isAffyArrayType(dset.arrayType());
			// data type 0: raw intensity data
			String method_key =
				(dset.dataType() == 0 ?
				 (is_affy ? dset.rawDataDescription() : NO_NORM_METHOD) : cleanNormDescription(dset.normDescription()));
			List<DbDataSetDescr> dsets_for_method = dsets_by_normmethod.get(method_key);
			if (dsets_for_method == null)
				dsets_by_normmethod.put(method_key, dsets_for_method = new ArrayList<DbDataSetDescr>());
			dsets_for_method.add(dset);
		}

		for (String norm_method : dsets_by_normmethod.keySet())
		{
			// The directory name is cleaned, but the uncleaned key is still passed on as the
			// method name shown in progress and log messages.
			String cleaned_normmethod = norm_method.replaceAll("\\\\|\\||/", "_");
			File normmethod_dir = new File(output_dir, cleaned_normmethod);
			if (!normmethod_dir.exists())
				normmethod_dir.mkdir();
			generateSamplePairwiseTTestFiles(exp_name, norm_method,
				dsets_by_normmethod.get(norm_method), normmethod_dir, sub_bgs,
				apply_log, exclude_negatively_flagged_spots, filter_gl_and_matchfield,
				ttest_opts, prog_dlg);
		}
	}

	/**
	 * Groups one method's datasets by their (sample1, sample2) names and runs one t-test for every
	 * unordered pair of these groups, writing one file per pair into output_dir.
	 */
	public static void generateSamplePairwiseTTestFiles(
		final String exp_name, final String norm_method, final List<DbDataSetDescr> dset_descrs,
		final File output_dir, final boolean sub_bgs, final boolean apply_log,
		final boolean exclude_negatively_flagged_spots,
		final Pair<SigGeneList, String> filter_gl_and_matchfield, final Map<String, Object> ttest_opts,
		final ProgressDialog prog_dlg)
		throws SQLException, MixedArrayTypesException, IOException
	{
		// separate out by sample1/sample2 pairs
		Map<Pair<String, String>, List<DbDataSetDescr>> dsets_by_samplepair =
			new HashMap<Pair<String, String>, List<DbDataSetDescr>>();
		for (DbDataSetDescr dset : dset_descrs)
		{
			// sample2 may be null, so single-sample datasets form groups keyed by (name, null).
			Pair<String, String> samplepair =
				Pair.make(dset.sample1Name(), dset.sample2Name());
			List<DbDataSetDescr> samplepair_dsets = dsets_by_samplepair.get(samplepair);
			if (samplepair_dsets == null)
				dsets_by_samplepair.put(samplepair, samplepair_dsets = new ArrayList<DbDataSetDescr>());
			samplepair_dsets.add(dset);
		}
		// Copied to a list so the nested loops can index it; with n sample pairs there are
		// n(n-1)/2 comparisons, e.g. 3 pairs give 3 files, and fewer than 2 pairs give none.
		List<Pair<String, String>> method_samplepairs =
			new ArrayList<Pair<String, String>>(dsets_by_samplepair.keySet());

		// loop through each pair combination
		for (int i = 0; i < method_samplepairs.size() - 1; i++)
			for (int j = i + 1; j < method_samplepairs.size(); j++)
			{
				Pair<String, String> samplepair_1 = method_samplepairs.get(i);
				Pair<String, String> samplepair_2 = method_samplepairs.get(j);

				// put the alphabetically later first sample name first
				if (samplepair_1.fst().compareTo(samplepair_2.fst()) < 0)
				{
					// Example: with first sample names "A" and "B", "A".compareTo("B") < 0, so the
					// pairs swap and the file is named "B_vs_A"; the later name is always group 1.
					Pair<String, String> prev_1 = samplepair_1;
					samplepair_1 = samplepair_2;
					samplepair_2 = prev_1;
				}

				// Example: group 1 with 3 datasets and group 2 with 1 dataset is skipped with a
				// message on standard error, and no file is written for that pair.
				List<DbDataSetDescr> dsets_grp1 = dsets_by_samplepair.get(samplepair_1);
				List<DbDataSetDescr> dsets_grp2 = dsets_by_samplepair.get(samplepair_2);
				if (prog_dlg != null)
				{
					// Cancellation is checked only between pairs, so a t-test already running
					// finishes before the return.
					if (prog_dlg.isCanceled())
						return;
					else
						prog_dlg.post("Sample " + samplepair_1 + " vs. " + samplepair_2 + ",\n"
							+ " method " + norm_method);
				}

				// skip if one of the groups is too small to perform the t-test
				if (dsets_grp1.size() < 2)
					System.err.println("Only " + dsets_grp1.size() + " datasets for norm method " + norm_method
						+ " in exp " + exp_name + " having samples " + samplepair_1 + " : skipping t-test");
				else if (dsets_grp2.size() < 2)
					System.err.println("Only " + dsets_grp2.size() + " datasets for norm method " + norm_method
						+ " in exp " + exp_name + " having samples " + samplepair_2 + " : skipping t-test");
				else
					generateTTestFile(samplepair_1, samplepair_2, dsets_grp1, dsets_grp2, output_dir,
						sub_bgs, apply_log, exclude_negatively_flagged_spots,
						filter_gl_and_matchfield, ttest_opts, prog_dlg);
			}
	}

	/**
	 * Queries expression data for both groups in one SQL query, saves it to a temporary file,
	 * works out which columns hold each dataset's data, flags and gene ids, runs the t-tests on
	 * that file, and writes the results sorted by t value to output_dir.
	 */
	public static void generateTTestFile(
		final Pair<String, String> samplepair_1, final Pair<String, String> samplepair_2,
		final List<DbDataSetDescr> dsets_grp1, final List<DbDataSetDescr> dsets_grp2, final File output_dir,
		final boolean sub_bgs, final boolean apply_log, final boolean exclude_negatively_flagged_spots,
		final Pair<SigGeneList, String> filter_gl_and_matchfield, final Map<String, Object> ttest_opts,
		final ProgressDialog prog_dlg)
		throws SQLException, MixedArrayTypesException, IOException
	{
		// get intensity values
		List<DbDataSetDescr> qry_dset_descrs = new ArrayList<DbDataSetDescr>();
		// Group 1 datasets are added before group 2, and both go into a single query so that they
		// share one row per spot.
		qry_dset_descrs.addAll(dsets_grp1);
		qry_dset_descrs.addAll(dsets_grp2);
		// Index 0 holds group 1 and index 1 holds group 2; column lists are matched to groups by
		// these indices.
		final List<List<DbDataSetDescr>> dset_grps = new ArrayList<List<DbDataSetDescr>>(2);
		dset_grps.add(dsets_grp1);
		dset_grps.add(dsets_grp2);

		final int num_grps = dset_grps.size();
		// Logging always uses base 2; a null base means values are used unlogged.
		final Double log_base = apply_log ? new Double(2) : null;
		Map<String, Object> output_opts =
			WideDataSQLFactory.getSimpleExpressionDataOutputOptions(qry_dset_descrs);
		if (log_base != null)
			output_opts.put("log base",
				log_base.doubleValue() == 2 ? "2" : log_base.toString());

		// want to get values for all spot gene id fields
		output_opts.put("spot fields", ALL_SPOT_GENEIDS);

		// intensities, logged or not
		if (output_opts.get("include log int").equals(Boolean.TRUE) ||
			output_opts.get("include int").equals(Boolean.TRUE))
		{
			// Keeps the kind of value the default options chose, intensities or ratios, but
			// requests only the logged or only the unlogged columns according to apply_log;
			// intensities take precedence when both kinds are on.
			output_opts.put("include log int", new Boolean(apply_log));
			output_opts.put("include int", new Boolean(!apply_log));
		}
		// ratios, logged or not
		else if (output_opts.get("include log ratios").equals(Boolean.TRUE) ||
			output_opts.get("include ratios").equals(Boolean.TRUE))
		{
			output_opts.put("include log ratios", new Boolean(apply_log));
			output_opts.put("include ratios", new Boolean(!apply_log));
		}
		
		// One background setting applies to all four value kinds, so whichever kind was chosen
		// above follows the checkbox.
		output_opts.put("sub bgs in int", sub_bgs);
		output_opts.put("sub bgs in log int", sub_bgs);
		output_opts.put("sub bgs in ratios", sub_bgs);
		output_opts.put("sub bgs in log ratios", sub_bgs);

		WideDataSQLFactory qry_factory = new WideDataSQLFactory(output_opts);
		qry_factory.setCalculationMode(2);
		if (filter_gl_and_matchfield != null)
			qry_factory.setGeneListFilter(filter_gl_and_matchfield.fst(), filter_gl_and_matchfield.snd());
		PostProcessedSQL pp_sql = qry_factory.sqlQueryForDataSetDescrs(qry_dset_descrs);

		// The query results are saved to a temporary file, which is then read back by doTests.
		File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("maqc_pairwise_ttest");
		BufferedWriter bw = new BufferedWriter(new FileWriter(data_file));
		// Results are written tab-separated under the column names from the post-processed query,
		// so column indices below refer to this file.
		SQLUtils.exportSQLResultsPlainText(pp_sql.getQuery(),
			ArrayTrackDesk.getSharedInstance().getConnection(),
			pp_sql.getColumnNames(), null, bw, "\t", null, null, null);
		bw.close();

		// identify column indices for each group of datasets
		List<List<ToxDataSignificanceTestLaunchPanel.DataSetCixs>> grps_cixs =
			new ArrayList<List<ToxDataSignificanceTestLaunchPanel.DataSetCixs>>();
		// One empty column list per group; the lists are identical, so the loop direction does not
		// matter.
		for (int i = num_grps - 1; i >= 0; i--)
			grps_cixs.add(new ArrayList<ToxDataSignificanceTestLaunchPanel.DataSetCixs>());
		Set<Integer> geneid_cixs = new HashSet<Integer>();
		int num_cols = pp_sql.getSourceDataSetDescriptions().size();
		final Map<DbDataSetDescr, Integer> dset_to_flag_cix =
			new HashMap<DbDataSetDescr, Integer>();
		final Map<DbDataSetDescr, Integer> dset_to_origflag_cix =
			new HashMap<DbDataSetDescr, Integer>();
		// Flag columns are mapped to their datasets in a first pass, so that the second pass can
		// attach flag indices even when a data column comes before its flag columns.
		for (int cix = 0; cix < num_cols; cix++)
		{
			DbDataSetDescr dset = pp_sql.getSourceDataSetDescription(cix);
			if (dset != null)
			{
				String col_name = (String)pp_sql.getColumnNames().get(cix);
				// " Original Flag" is tested first because such names also end with " Flag".
				if (col_name.endsWith(" Original Flag"))
					dset_to_origflag_cix.put(dset, cix);
				else if (col_name.endsWith(" Flag"))
					dset_to_flag_cix.put(dset, cix);
			}
		}
		// Second pass: every non-flag column with a source dataset becomes a data column of its
		// group, and columns without a dataset are kept only if they name a gene id type.
		for (int cix = 0; cix < num_cols; cix++)
		{
			String col_name = (String)pp_sql.getColumnNames().get(cix);
			DbDataSetDescr dset = pp_sql.getSourceDataSetDescription(cix);
			if (dset != null)
			{
				// for data cols, ignore flag columns
				if (col_name.endsWith(" Flag"))
					continue;
				
				// The break puts each column in only one group, the last matching group in this
				// descending scan.
				for (int grp_ix = num_grps - 1; grp_ix >= 0; grp_ix--)
					if (dset_grps.get(grp_ix).contains(dset))
					{
						ToxDataSignificanceTestLaunchPanel.DataSetCixs dset_cixs =
							new ToxDataSignificanceTestLaunchPanel.DataSetCixs();
						dset_cixs.dataCix = cix;
						Integer flag_cix = dset_to_flag_cix.get(dset);
						// -1 marks a dataset that has no flag column in the query.
						dset_cixs.intFlagCix = (flag_cix != null) ? flag_cix.intValue() : -1;
						Integer origflag_cix = dset_to_origflag_cix.get(dset);
						dset_cixs.origFlagCix = (origflag_cix != null) ? origflag_cix.intValue() : -1;

						grps_cixs.get(grp_ix).add(dset_cixs);
						break;
					}
			}
			else
			{
				// -1 means the column name is not a known gene id type, so such columns are
				// ignored.
				if (SpotGeneIds.getGeneIdTypeCodeForName(col_name) != -1)
					geneid_cixs.add(cix);
			}
		}

		// perform T-Tests
		List<ISignificanceTestResult> test_results =
			ToxDataSignificanceTestLaunchPanel.doTests(data_file, pp_sql.getColumnNames(), grps_cixs, log_base, null,
				geneid_cixs, ALL_SPOT_GENEIDS, exclude_negatively_flagged_spots, ttest_opts);

		// write to file
		String cleaned_samplepair_1 =
			(samplepair_1.snd() == null ? samplepair_1.fst() : samplepair_1.toString()).
				replaceAll("\\\\|\\||/", "_");
		// A group named by a single sample uses just that name; a two-sample group uses the Pair's
		// string form; both are cleaned of backslash, pipe and slash as elsewhere.
		String cleaned_samplepair_2 =
			(samplepair_2.snd() == null ? samplepair_2.fst() : samplepair_2.toString()).
				replaceAll("\\\\|\\||/", "_");

		// The file has no extension, e.g. "B_vs_A" for two single-sample groups B and A.
		String filename = cleaned_samplepair_1 + "_vs_" + cleaned_samplepair_2;
		File output_file = new File(output_dir, filename);
		test_results = SignificanceTestResults.sortedByTVals(test_results, true);
		// Two attributes are given as string literals and the rest as TTestResult constants;
		// together they are the attributes passed for output.
		List<String> test_attrs = Arrays.asList(new String[]{
			TTestResult.T_STATISTIC,
			"Diff Means grp1-grp2",
			"Mean All Intensities",
			TTestResult.BAD_FLAG_COUNT_GRP1,
			TTestResult.BAD_FLAG_COUNT_GRP2,
			TTestResult.MEAN_1,
			TTestResult.MEAN_2,
			TTestResult.SAMPLES_1,
			TTestResult.SAMPLES_2
			});
		SignificanceTestResults.writeTestResultsToFile(test_results, test_attrs, output_file, null);
	}

	///////////////////////////////////////////////////////////////////////////
	// Spot Presence Counts Report Methods
	///////////////////////////////////////////////////////////////////////////

	public static void promptGenerateSpotPresenceCountsBySampleReport(
		final List<DbDataSetDescr> dset_descrs)
	{
		// Asks for an output file and whether to include totals, then writes the spot presence
		// counts report on a worker thread while a progress dialog is shown.
		JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
		file_dlg.setDialogTitle("Choose Spot Presence Counts Report Output File");
		final JPanel opts_pnl = new JPanel(new FlowLayout());
		final JCheckBox include_totals_check = new JCheckBox("Include totals");
		include_totals_check.setSelected(true);
		opts_pnl.add(include_totals_check);
		file_dlg.setAccessory(opts_pnl);
		if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) != JFileChooser.APPROVE_OPTION)
			return;
		final File sel_file = file_dlg.getSelectedFile();
		if (sel_file != null)
			ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
		
		// Read on the Swing thread before the worker starts, like the file choice.
		final boolean include_totals = include_totals_check.isSelected();
		final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(),
			"Exporting Spot Presence Counts", false);
		prog_dlg.setVisible(true);
		new Thread()
		{
			public void run()
			{
				try
				{
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sel_file)));
					List<Integer> flagcount_thresholds;
					if (include_totals)
					{
						flagcount_thresholds = new ArrayList<Integer>();
						// With totals, thresholds run from the number of selected datasets down to
						// 1, e.g. 3 datasets give [3, 2, 1]; without totals the list is the fixed
						// [5, 4, 3, 2, 1], so a null list is never passed from here.
						for (int count = dset_descrs.size(); count >= 1; count--)
							flagcount_thresholds.add(count);
					}
					else
						flagcount_thresholds = Arrays.asList(new Integer[]{5, 4, 3, 2, 1});
					generateSpotPresenceCountsBySampleReport(dset_descrs, bw, prog_dlg, flagcount_thresholds);
					bw.close();
					// On success the progress dialog is disposed and the message shown on the
					// Swing thread; the finally block then closes the dialog only if it is still
					// visible.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (prog_dlg != null)
								prog_dlg.dispose();
							JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"Spot presence counts report written successfully.", "Success",
								JOptionPane.INFORMATION_MESSAGE);
						}
					});
				}
				catch (Exception e)
				{
					Utils.postDialog("Error writing report: " + e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				finally
				{
					if (prog_dlg != null && prog_dlg.isVisible())
						prog_dlg.postClose();
				}
			}
		}.start();
	}

	/**
	 * Writes one header line and then one row per sample/label group, including a row for all
	 * datasets together, with, for each threshold, the share and number of spots that are not
	 * absent in at least that many datasets, then the same for perfect spots, then the total spot
	 * count.
	 */
	public static void generateSpotPresenceCountsBySampleReport(
		final List<DbDataSetDescr> dset_descrs, final BufferedWriter bw,
		final ProgressDialog prog_dlg, List<Integer> flagcount_thresholds)
		throws SQLException, MixedArrayTypesException, IOException
	{
		// separate datasets by sample
		Map<Pair<String, String>, List<DbDataSetDescr>> dsets_by_sample_label =
			new HashMap<Pair<String, String>, List<DbDataSetDescr>>();
		// The (null, null) key holds every dataset and produces the row with empty sample and
		// label columns; it is the caller's own list, not a copy.
		Pair<String, String> any_samplelabel = Pair.make(null, null);
		dsets_by_sample_label.put(any_samplelabel, dset_descrs);
		int max_dsets_for_sample_label = 0;
		for (DbDataSetDescr dset_descr : dset_descrs)
		{
			Pair<String, String> sample_label =
				Pair.make(dset_descr.sample1Name(), dset_descr.label1Name());
			List<DbDataSetDescr> dsets_for_sample_label =
				dsets_by_sample_label.get(sample_label);
			if (dsets_for_sample_label == null)
				dsets_by_sample_label.put(sample_label, dsets_for_sample_label = new ArrayList<DbDataSetDescr>());
			dsets_for_sample_label.add(dset_descr);
			// A two-sample dataset also goes into the group for its second sample and label, so
			// its flags count in both groups.
			if (dset_descr.sample2Name() != null)
			{
				sample_label =
					Pair.make(dset_descr.sample2Name(), dset_descr.label2Name());
				dsets_for_sample_label =
					dsets_by_sample_label.get(sample_label);
				if (dsets_for_sample_label == null)
					dsets_by_sample_label.put(sample_label, dsets_for_sample_label = new ArrayList<DbDataSetDescr>());
				dsets_for_sample_label.add(dset_descr);
			}
			// The largest group size seen is used only for the default thresholds below; the
			// all-datasets entry is not part of this maximum.
			if (dsets_for_sample_label.size() > max_dsets_for_sample_label)
				max_dsets_for_sample_label = dsets_for_sample_label.size();
		}
		
		// Default thresholds run from the largest group size down to 1, e.g. a largest group of 4
		// gives [4, 3, 2, 1].
		if (flagcount_thresholds == null)
		{
			flagcount_thresholds = new ArrayList<Integer>();
			for (int count = max_dsets_for_sample_label; count >= 1; count--)
				flagcount_thresholds.add(count);
		}
		
		// For thresholds [2, 1] the header is Exp(s), Sample, Label, then "At Least 2 Not Absent
		// %", "At Least 2 Not Absent #", the same for 1, the Perfect pairs in the same order, then
		// Total spots.
		bw.write("Exp(s)" + "\t" + "Sample" + "\t" + "Label");
		for (int count : flagcount_thresholds)
			bw.write("\tAt Least " + count + " Not Absent %" + "\t" + "At Least " + count + " Not Absent #");
		for (int count : flagcount_thresholds)
			bw.write("\tAt Least " + count + " Perfect %" + "\t" + "At Least " + count + " Perfect #");
		bw.write("\tTotal spots\n");
		
		// Example: 3 of 7 spots gives 0.428571..., written as 42.85714% with up to five fraction
		// digits in the default locale.
		NumberFormat pct_fmt = NumberFormat.getPercentInstance();
		pct_fmt.setMaximumFractionDigits(5); // spot num could be very large, prec should be high

		// count flags per sample
		Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
		// Groups are written in HashMap order, so the row order is not fixed.
		for (Pair<String, String> sample_label : dsets_by_sample_label.keySet())
		{
			if (prog_dlg != null)
			{
				if (prog_dlg.isCanceled())
					return;
				prog_dlg.post("Processing " + sample_label);
			}

			List<DbDataSetDescr> dset_descrs_for_sample_label =
				dsets_by_sample_label.get(sample_label);
			// The Exp(s) column lists every experiment contributing a dataset to this group.
			Set<String> exps_involved = new HashSet<String>();
			for (DbDataSetDescr dset_descr : dset_descrs_for_sample_label)
				exps_involved.add(dset_descr.expName());

			// retrieve flag values for this sample
			int dset_count = dset_descrs_for_sample_label.size();
			// Only flag columns are requested, with an empty set of spot fields.
			Map<String, Object> output_opts = getFlagOnlyOutputOptions();
			WideDataSQLFactory qry_factory = new WideDataSQLFactory(output_opts);
			PostProcessedSQL pp_sql =
				qry_factory.sqlQueryForDataSetDescrs(dset_descrs_for_sample_label);
			Statement stmt = null;
			ResultSet rs = null;
			try
			{
				stmt = conn.createStatement();
				rs = stmt.executeQuery(pp_sql.getQuery());

				// count the datasets in which each spot is not absent and perfect
				FlagCounts counts = new FlagCounts(flagcount_thresholds);
				// Cancellation is checked on every row, so a large query can be stopped mid-result
				// without writing this group's row.
				while (rs.next())
				{
					if (prog_dlg != null && prog_dlg.isCanceled())
						return;

					int notabsent_count = 0;
					int perfect_count = 0;
					// Reads the first dset_count columns as one flag per dataset, which relies on
					// the flag-only query placing those columns first.
					for (int dsnum = 1; dsnum <= dset_count; dsnum++)
					{
						int nctr_flag = rs.getInt(dsnum);
						// -30 marks an absent spot
						if (nctr_flag != -30)
						{
							notabsent_count++;
							// A spot counts as perfect only if it is not absent and its flag is
							// zero or positive.
							if (nctr_flag >= 0)
								perfect_count++;
						}
					}
					counts.totalSpotCount++;
					for (int count : flagcount_thresholds)
					{
						// A spot counts toward every threshold it meets, e.g. present in 3
						// datasets with thresholds [5..1] it adds to 3, 2 and 1; the increment
						// unboxes the stored count, so FlagCounts must already hold an entry for
						// each threshold.
						if (notabsent_count >= count)
							counts.notAbsentAtLeast.put(count, 1 + counts.notAbsentAtLeast.get(count));
						if (perfect_count >= count)
							counts.perfectAtLeast.put(count, 1 + counts.perfectAtLeast.get(count));
					}
				}

				// write counts to file
				bw.write(StringUtilities.stringFrom(exps_involved) + "\t" +
					((sample_label.fst() != null) ? sample_label.fst() : "") + "\t" +
					((sample_label.snd() != null) ? sample_label.snd() : ""));
				// Each percentage is the threshold count divided by the total number of spot rows
				// in this group.
				for (int count : flagcount_thresholds)
				{
					bw.write("\t" + pct_fmt.format((double)counts.notAbsentAtLeast.get(count) / (double)counts.totalSpotCount));
					bw.write("\t" + counts.notAbsentAtLeast.get(count));
				}
				for (int count : flagcount_thresholds)
				{
					bw.write("\t" + pct_fmt.format((double)counts.perfectAtLeast.get(count) / (double)counts.totalSpotCount));
					bw.write("\t" + counts.perfectAtLeast.get(count));
				}
				bw.write("\t" + counts.totalSpotCount + "\n");
			}
			finally
			{
				// Both are closed in the finally block, so a canceled return or a failed query
				// still releases them.
				if (stmt != null) stmt.close();
				if (rs != null) rs.close();
			}
		}
		
		// Only flushed; closing the writer is left to the caller.
		bw.flush();
	}

	/**
	 * Returns query options that switch off every intensity, ratio, background and extra column
	 * option and switch on only the flag columns, grouped by the sample calc option and with
	 * hybridization names; callers get a new map each time and may change it.
	 */
	protected static Map<String, Object> getFlagOnlyOutputOptions()
	{
		Map<String, Object> opts = new HashMap<String, Object>();

		opts.put("include int", new Boolean(false));
		opts.put("sub bgs in int", new Boolean(false));
		opts.put("include log int", new Boolean(false));
		opts.put("sub bgs in log int", new Boolean(false));
		opts.put("include ratios", new Boolean(false));
		opts.put("sub bgs in ratios", new Boolean(false));
		opts.put("include log ratios", new Boolean(false));
		opts.put("sub bgs in log ratios", new Boolean(false));
		opts.put("log base", "2");
		opts.put("include sep bgs", new Boolean(false));
		opts.put("include flag", new Boolean(true));
		opts.put("include orig flag string", new Boolean(false));
		opts.put("include avg spot intensities", new Boolean(false));
		opts.put("sub bgs in avg spot intensities", new Boolean(false));
		opts.put("include spot pixel stats", new Boolean(false));
		opts.put("include probe pvals", new Boolean(false));
		opts.put("(ch1/ch2)", new Boolean(false));
		opts.put("(ch2/ch1)", new Boolean(false));
		opts.put("group cols by dataset", new Boolean(false));
		opts.put("group cols by label calc", new Boolean(false));
		opts.put("group cols by sample calc", new Boolean(true));
		opts.put("include hyb name", new Boolean(true));
		opts.put("include raw dataset descr", new Boolean(false));
		opts.put("include norm descr", new Boolean(false));
		// Empty, so no spot gene id columns are requested.
		Set spot_fields = new HashSet();
		opts.put("spot fields", spot_fields);

		return opts;
	}

	/**
	 * Only descriptions containing "Ref Avg Comparison" are shortened to the text before their
	 * first comma, e.g. "Ref Avg Comparison, median" becomes "Ref Avg Comparison"; all others, and
	 * those with no comma, are returned unchanged.
	 */
	protected static String cleanNormDescription(String norm_descr)
	{
		if (norm_descr.indexOf("Ref Avg Comparison") == -1)
			return norm_descr;
		int comma_ix = norm_descr.indexOf(',');
		if (comma_ix == -1)
			return norm_descr;
		else
			return norm_descr.substring(0, comma_ix);
	}

	/**
	 * Every gene id name from SpotGeneIds plus "SPOTID"; the t-test query uses it as its spot
	 * fields and doTests receives it too.
	 */
	static final Set<String> ALL_SPOT_GENEIDS =
		new HashSet<String>();
	static
	{
		ALL_SPOT_GENEIDS.addAll(Arrays.asList(SpotGeneIds.GENEID_NAMES));
		ALL_SPOT_GENEIDS.add("SPOTID");
	}

}
