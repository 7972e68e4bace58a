package NCTR.app.arraytrack.vs2;

import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleConnection;

public class NarrowQueryExpressionDataProducer
	{
	// Integer literals for the columns of result sets obtained in
	// getRawDataRangePreparedStatement() and getNormdDataRangePreparedStatement()
	// methods.

	static final int DSET_ID_CNUM = 1;
	static final int SPOT_ID_CNUM = 2;
	static final int INT1_CNUM = 3;
	static final int INT2_CNUM = 4;
	static final int BG1_CNUM = 5;
	static final int BG2_CNUM = 6;
	static final int NCTR_FLAG_CNUM = 7;
	static final int MFR_FLAG_CNUM = 8;

	// Progress dialog messages
	//
	static final String MSG_ARRANGING_DATA_BY_FEATURES = "Arranging data by feature identifiers.";
	static final String MSG_FETCHING_FEATURE_LIST = "Fetching feature list.";
	static final String MSG_RETRIEVING_DATA_VALUES = "Retrieving feature data values.";

	// When true, each data line of the long file is preceded by a "<dataset id>/<spot id>" marker line,
	// which is verified when the long file is read back in writeWideFile().  The marker lines also make
	// the long file easy to read when debugging.
	//
	static final boolean WRITE_LONG_FILE_ROW_DATA_MARKERS = true;

	// Expression values are formatted with at least one and at most 8 fraction digits, without grouping.

	static final NumberFormat dataNumFmt;
	static
	{
		// Fixed US symbols keep '.' as the decimal separator whatever the default locale. For
		// example, 3 is "3.0" and 0.123456789 is "0.12345679".
		dataNumFmt = NumberFormat.getNumberInstance(Locale.US);

		dataNumFmt.setMaximumFractionDigits(8);
		dataNumFmt.setMinimumFractionDigits(1);
		dataNumFmt.setMinimumIntegerDigits(1);
		dataNumFmt.setGroupingUsed(false);
	}

	static final NumberFormat logBaseNumFmt;
	static
	{
		// Trailing zeros of the base are dropped, so 2.0 is written "2" and 2.5 is written "2.5".
		logBaseNumFmt = NumberFormat.getNumberInstance(Locale.US);

		logBaseNumFmt.setMinimumFractionDigits(0);
	}

	/**
	 *
	 * @param widefile_bw
	 * @param dsets
	 * @param genelist
	 * @param genelist_match_field -- optional; used if genelist != null.
	 * @return
	 */
	public static List<OutputColumnDescr> writeExpressionData(BufferedWriter widefile_bw, List<DbDataSetDescr> dsets,
		SigGeneList genelist, String genelist_match_field, OutputOptions output_opts, ProgressDialog prog_dlg)
	throws SQLException, IOException, MixedArrayTypesException, SigGeneList.LoadingException, UserCanceledException
		{
		if (output_opts == null)
			throw new IllegalArgumentException("Output options required.");

		if (dsets == null || dsets.size() == 0)
			throw new IllegalArgumentException("Datasets are required.");

		if (output_opts.getGeneidTypes() == null || output_opts.getGeneidTypes().size() == 0)
			throw new IllegalArgumentException("At least one spot or gene identifier type must be supplied.");

		// throws MixedArrayTypesException
		String common_arraytype = Utils.getCommonArrayType(dsets);
		// The channel count of the first dataset is applied to every dataset when computing
		// values.
		int num_channels = dsets.get(0).numChannels();

		// Data is first written dataset by dataset to a temporary long file, which is then
		// read back spot by spot to write the wide format output.
		//
		File longfile = null;
		FileChannel longfile_fc = null;

		try
			{
			// The data queries do not fetch the gene/spot ids; these are matched to the data afterwards.

			Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			((OracleConnection)conn).setDefaultRowPrefetch(20000);

			// (1) Fetch the list of genes to be analyzed, ordered ascending by spotid.

			if (prog_dlg != null)
				prog_dlg.post(MSG_FETCHING_FEATURE_LIST);

			List<SpotGeneIds> spot_list = SpotGeneIds.fetchArraySpotsOrderedBySpotId(common_arraytype, genelist,
				genelist_match_field, conn);

			// (2) Retrieve the datasets in batches of contiguous dataset ids, writing them to the long file.

			if (prog_dlg != null)
				{
				if (prog_dlg.isCanceled())
					throw new UserCanceledException();

				prog_dlg.postSetRange(0, 100);
				prog_dlg.post(MSG_RETRIEVING_DATA_VALUES);
				}

			// Determine percent-max values for post of prog_dlg progress values.
			//
			double progress_incr_per_dataset = 50d / (double)dsets.size();
			double progress_incr_per_spot = 50d / (double)spot_list.size();

			// Create the temporary long file; it is deleted in the finally block below.
			//
			longfile = File.createTempFile("AT_longdata_", null);
			RandomAccessFile longfile_raf = new RandomAccessFile(longfile, "rw");
			longfile_fc = longfile_raf.getChannel();

			List<LongFileDataSet> longfile_dsets = new ArrayList<LongFileDataSet>();

			// Raw and normalized datasets are stored in different tables, so they are queried separately.

			Pair<List<DbDataSetDescr>,List<DbDataSetDescr>> dsets_separated = separateRawAndNormalizedDatasets(dsets);
			
			Map<Long,DbDataSetDescr> raw_dsets_by_id =
				getDataSetsById(dsets_separated.fst());

			Map<Long,DbDataSetDescr> normd_dsets_by_id =
				getDataSetsById(dsets_separated.snd());

			// Fetch raw data, write to the long file.

			if (raw_dsets_by_id.size() > 0)
				{
				PreparedStatement raw_data_range_pstmt = getRawDataRangePreparedStatement(conn);

				// Splitting the ids into contiguous runs lets the BETWEEN query return only
				// requested datasets. That is why writeLongFileDataSets can treat an unknown
				// dataset id as an error.
				List<Pair<Long,Long>> dset_id_ranges = getDataSetIdRanges(raw_dsets_by_id.keySet());

				for (Pair<Long,Long> dset_id_range : dset_id_ranges)
					{
					raw_data_range_pstmt.setLong(1, dset_id_range.fst().longValue());
					raw_data_range_pstmt.setLong(2, dset_id_range.snd().longValue());

					ResultSet raw_dset_range_rs = raw_data_range_pstmt.executeQuery();

					List<LongFileDataSet> raw_lf_dsets = writeLongFileDataSets(longfile_fc, raw_dset_range_rs,
						raw_dsets_by_id, spot_list, num_channels, output_opts, prog_dlg, progress_incr_per_dataset);

					raw_dset_range_rs.close();

					longfile_dsets.addAll(raw_lf_dsets);
					}

				raw_data_range_pstmt.close();
				}

			// Fetch normalized data, write to the long file.

			if (normd_dsets_by_id.size() > 0)
				{
				PreparedStatement normd_data_range_pstmt = getNormdDataRangePreparedStatement(conn);

				List<Pair<Long,Long>> dset_id_ranges = getDataSetIdRanges(normd_dsets_by_id.keySet());

				for (Pair<Long,Long> dset_id_range : dset_id_ranges)
					{
					normd_data_range_pstmt.setLong(1, dset_id_range.fst().longValue());
					normd_data_range_pstmt.setLong(2, dset_id_range.snd().longValue());

					ResultSet normd_dset_range_rs = normd_data_range_pstmt.executeQuery();

					List<LongFileDataSet> normd_lf_dsets = writeLongFileDataSets(longfile_fc, normd_dset_range_rs,
						normd_dsets_by_id, spot_list, num_channels, output_opts, prog_dlg, progress_incr_per_dataset);

					normd_dset_range_rs.close();

					longfile_dsets.addAll(normd_lf_dsets);
					}

				normd_data_range_pstmt.close();
				}

			conn.close();

			return writeWideFile(widefile_bw, longfile_raf, spot_list, longfile_dsets, output_opts.getGeneidTypes(),
				prog_dlg, progress_incr_per_spot);
			}
		finally
			{
			// The temporary long file is no longer required.

			if (longfile_fc != null && longfile_fc.isOpen())
				longfile_fc.close();

			if (longfile != null)
				longfile.delete();
			}
		}

	/**
	 * Writes the datasets of the result set to the long file, one section per dataset with one line
	 * (preceded by a marker line) for every spot of spot_list.
	 */
	public static List<LongFileDataSet> writeLongFileDataSets(FileChannel longfile_fc, ResultSet data_rs,
		Map<Long,DbDataSetDescr> dsets_by_id, List<SpotGeneIds> spot_list, int num_channels,
		OutputOptions output_opts, ProgressDialog prog_dlg, double progress_incr_per_dataset)
	throws SQLException, IOException, FileNotFoundException, UserCanceledException
		{
		List<LongFileDataSet> written_dsets = new ArrayList<LongFileDataSet>();

		// Set containing spot ids from spot_list for fast "contains" checks.
		//
		Set<Long> spotids_set = new HashSet<Long>();
		for (SpotGeneIds sgids : spot_list)
			spotids_set.add(sgids.getSpotId());

		// Index into spot_list of the next spot to be written for the current dataset.
		//
		int write_spot_ix = 0;

		// -1 marks "no dataset seen yet", so a real dataset id of -1 would not be told apart from
		// it.
		long prev_rcd_dset_id = -1; // no rcd yet
		long dset_id = -1; // no rcd yet

		// Used to write and verify marker lines
		long spot_id;

		// Progress builds on the dialog's value at entry. Successive calls for each id range, raw
		// and then normalized, therefore keep adding to one shared bar.
		int initial_prog = (prog_dlg != null) ? prog_dlg.getValue() : 0;
		int curr_prog = -1;

		while (data_rs.next())
			{
			// Check prog_dlg.isCanceled() occurs later, at time of new LongFileDataSet.

			spot_id = data_rs.getLong(SPOT_ID_CNUM);

			// Skip spots which are not in spot_list.
			//
			if (!spotids_set.contains(spot_id))
				continue;

			dset_id = data_rs.getLong(DSET_ID_CNUM);

			DbDataSetDescr dset = dsets_by_id.get(Long.valueOf(dset_id));

			if (dset == null)
				throw new RuntimeException("Algorithm error: dataset description not found for dataset with id " +
					dset_id);

			// Data for a new dataset?
			//
			if (dset_id != prev_rcd_dset_id)
				{
				// Finish writing previous dataset.
				//
				if (prev_rcd_dset_id != -1)
					{
					DbDataSetDescr prev_dset = dsets_by_id.get(Long.valueOf(prev_rcd_dset_id));

					// Finish filling the remaining spots for this dataset.
					//
					for ( ; write_spot_ix < spot_list.size() ; ++write_spot_ix)
						writeLongFileDatasetSpot(longfile_fc, prev_dset, spot_list.get(write_spot_ix).getSpotId(), null, null, null);
					}

				// Start of this new dataset; initialize write_spot_ix to the first spot.

				write_spot_ix = 0;

				// Dataset identifier text, used in the column names.

				String dataset_id_txt = getDataSetIdentifierText(dset);

				String expr_data_col_name = getExpressionDataColumnName(dset, output_opts.getLogBase(),
					output_opts.getSubBgs(), output_opts.getIncludeLabelsInExprColNames(),
					output_opts.getIncludeSamplesInExprColNames());

				// The order of these three columns must match the field order of the line written
				// by writeLongFileDatasetSpot: value, flag, original flag.
				List<OutputColumnDescr> col_descrs = Arrays.asList(new OutputColumnDescr[] {
					new OutputColumnDescr(expr_data_col_name, dset, null, ExprDataColDescr.ColumnCategory.EXPR_DATA),
					new OutputColumnDescr(dataset_id_txt+" Flag", dset, null, ExprDataColDescr.ColumnCategory.FLAG_NCTR),
					new OutputColumnDescr(dataset_id_txt+" Original Flag", dset, null, ExprDataColDescr.ColumnCategory.FLAG_MFR)
					});

				// Record where this dataset's section starts in the long file, then check for
				// cancellation and update progress once per new dataset.

				written_dsets.add(new LongFileDataSet(dset, Long.valueOf(longfile_fc.position()), col_descrs));
			
				if (prog_dlg != null)
					{
					if (prog_dlg.isCanceled())
						throw new UserCanceledException();

					// Each started dataset adds its share of the first 50 points. With 4 datasets,
					// after 3 the bar sits at initial + (int)37.5 = initial + 37.
					int prog = initial_prog + (int)((double)written_dsets.size() * progress_incr_per_dataset);

					// The dialog is posted only when the whole-number value changes.
					if (curr_prog != prog)
						prog_dlg.post(MSG_RETRIEVING_DATA_VALUES, (curr_prog = prog));
					}
				}

			prev_rcd_dset_id = dset_id;

			try
				{
				// Write empty items for the spots of spot_list which have no data in this dataset.
				//
				while (spot_id != spot_list.get(write_spot_ix).getSpotId())
					{
					writeLongFileDatasetSpot(longfile_fc, dset, spot_list.get(write_spot_ix).getSpotId(), null, null, null);
					++write_spot_ix;
					}
				}
			catch (IndexOutOfBoundsException ioobe)
				{
				throw new RuntimeException("Dataset " + getDataSetIdentifierText(dset) + " contains spotid " + spot_id +
					" which is not registered in the arraytype \"" + dset.arrayType() + "\".");
				}

			String expr_val_str = getExpressionValueAsString(num_channels,
				output_opts.getLogBase(), output_opts.getSubBgs(), data_rs.getBigDecimal(INT1_CNUM),
				data_rs.getBigDecimal(INT2_CNUM), data_rs.getBigDecimal(BG1_CNUM),
				data_rs.getBigDecimal(BG2_CNUM), output_opts.getWriteSymbolicExprVals());

			BigDecimal nctr_flag = data_rs.getBigDecimal(NCTR_FLAG_CNUM);
			String mfr_flag = data_rs.getString(MFR_FLAG_CNUM);

			// Write the data for this spot.
			//
			writeLongFileDatasetSpot(longfile_fc, dset, spot_id, expr_val_str, nctr_flag, mfr_flag);
			++write_spot_ix;
			}

		// Finish writing last dataset.
		//
		if (prev_rcd_dset_id != -1)
			{
			DbDataSetDescr last_dset = dsets_by_id.get(Long.valueOf(prev_rcd_dset_id));

			// Finish filling the remaining spots for this last dataset.
			//
			for ( ; write_spot_ix < spot_list.size() ; ++write_spot_ix)
				writeLongFileDatasetSpot(longfile_fc, last_dset, spot_list.get(write_spot_ix).getSpotId(), null, null, null);
			}

		data_rs.close();

		return written_dsets;
		}

	static void writeLongFileDatasetSpot(FileChannel longfile_fc, DbDataSetDescr dset, long spot_id, String expr_val_str,
		BigDecimal nctr_flag, String mfr_flag) throws IOException
		{
		String optional_row_marker = (WRITE_LONG_FILE_ROW_DATA_MARKERS) ? getLongFileRowDataMarkerLine(dset, spot_id)+"\n" : "";

		// Missing values are written as empty strings.
		//
		String line_with_nl = optional_row_marker + ((expr_val_str != null) ? expr_val_str: "") + "\t" +
			((nctr_flag != null) ?  nctr_flag: "") + "\t" + ((mfr_flag != null) ? mfr_flag : "")+"\n";

		// This writes at the channel's current position, which is the end of what has been written
		// so far, so sections follow one another in write order.
		longfile_fc.write(ByteBuffer.wrap(line_with_nl.getBytes()));
		}

	/**
	 * Reads the long file one spot at a time, writing each spot's values for all datasets as one
	 * wide (spots X datasets) line/row.
	 */
	static List<OutputColumnDescr> writeWideFile(BufferedWriter widefile_bw, RandomAccessFile longfile_raf,
		List<SpotGeneIds> spot_list, List<LongFileDataSet> longfile_dsets, List<String> geneid_types,
		ProgressDialog prog_dlg, double progress_incr_per_spot) throws IOException, UserCanceledException
		{
		if (prog_dlg != null)
			{
			if (prog_dlg.isCanceled())
				throw new UserCanceledException();

			prog_dlg.post(MSG_ARRANGING_DATA_BY_FEATURES);
			}

		// Write the column headers line.
		//
		List<OutputColumnDescr> col_descrs =
			getOutputColumnDescriptions(geneid_types, longfile_dsets);

		writeColumnHeadersLine(col_descrs, widefile_bw);

		// Current read position in the long file for each dataset.
		//
		long[] curr_read_pos_by_dsetix = new long[longfile_dsets.size()];
		for (int dset_ix = longfile_dsets.size()-1 ; dset_ix >= 0 ; --dset_ix)
			curr_read_pos_by_dsetix[dset_ix] = longfile_dsets.get(dset_ix).getStartPosition();

		// Gene id type codes for the requested gene id types.
		//
		List<Integer> geneid_type_codes = new ArrayList<Integer>();
		for (String geneid_type : geneid_types)
			geneid_type_codes.add(Integer.valueOf(SpotGeneIds.getGeneIdTypeCodeForName(geneid_type)));

		int initial_prog = (prog_dlg != null) ? prog_dlg.getValue() : 0;
		int curr_prog = -1;

		int num_written_spots = 0;

		for (SpotGeneIds spot : spot_list)
			{
			boolean past_first = false;

			// Write the spot's gene identifier columns.
			//
			for (int geneid_type_code : geneid_type_codes)
				{
				Object gene_id = spot.get(geneid_type_code);

				if (past_first)
					widefile_bw.write("\t");
				else
					past_first = true;

				if (gene_id != null)
					widefile_bw.write(gene_id.toString());
				}

			// Append this spot's line from each dataset's section of the long file.
			//
			for (int dset_ix = 0; dset_ix < longfile_dsets.size(); dset_ix++)
				{
				// Sections are read one spot at a time across all datasets. The saved position
				// moves just past the spot's data line, so the next spot continues where this one
				// left off.
				longfile_raf.seek(curr_read_pos_by_dsetix[dset_ix]);

				// The marker line must name this dataset and spot. A mismatch means the sections
				// and spot_list have fallen out of step, and the export stops instead of
				// misaligning values.
				verifyMarkerLine(longfile_raf, longfile_dsets.get(dset_ix).getDbDataSetDescr(), spot.getSpotId());

				String dset_vals_str = longfile_raf.readLine();

				// The gene id columns are separated only by tabs between them. Each dataset's
				// three fields follow, led by a tab.
				widefile_bw.write('\t');
				widefile_bw.write(dset_vals_str);

				curr_read_pos_by_dsetix[dset_ix] = longfile_raf.getFilePointer();
				}

			widefile_bw.newLine();

			++num_written_spots;

			if (prog_dlg != null)
				{
				if (prog_dlg.isCanceled())
					throw new UserCanceledException();

				int prog = initial_prog + (int)((double)num_written_spots * progress_incr_per_spot);
	
				if (curr_prog != prog)
					prog_dlg.post(MSG_ARRANGING_DATA_BY_FEATURES, (curr_prog = prog));
				}
			}

		widefile_bw.flush();

		return col_descrs;
		}

	public static PreparedStatement getRawDataRangePreparedStatement(Connection conn) throws SQLException
		{
		PreparedStatement raw_dsets_pstmt = conn.prepareStatement(
			"select /*+ INDEX(ri RAWINTENSITY_PK)*/ri.arrayrawdataid, ri.spotid, ri.intensity1, ri.intensity2, ri.background1, ri.background2, ri.flag, ri.flag_orig\n"+
			"from rawintensity ri\n"+
			"where ri.arrayrawdataid between ? and ?\n"+
			"order by ri.arrayrawdataid, ri.spotid");

		return raw_dsets_pstmt;
		}

	public static PreparedStatement getNormdDataRangePreparedStatement(Connection conn) throws SQLException
		{
		PreparedStatement normd_dsets_pstmt = conn.prepareStatement(
			"select /*+ INDEX(ni INTENSITY_PK)*/ni.normid, ni.spotid, ni.intensity1, ni.intensity2, ni.background1, ni.background2, ni.flag, ni.flag_orig\n"
			+"from intensity ni\n"
			+"where ni.normid between ? and ?\n"
			+"order by ni.normid, ni.spotid");

		return normd_dsets_pstmt;
		}

	public static List<OutputColumnDescr> getOutputColumnDescriptions(List<String> geneid_types,
		List<LongFileDataSet> longfile_dsets)
		{
		List<OutputColumnDescr> col_descrs = new ArrayList<OutputColumnDescr>();

		for (String geneid_type : geneid_types)
			{
			col_descrs.add(new OutputColumnDescr(
				geneid_type,
				null,
				SpotGeneIds.getGeneIdTypeCodeForName(geneid_type),
				ExprDataColDescr.ColumnCategory.SPOT));
			}

		for (LongFileDataSet longfile_dset : longfile_dsets)
			col_descrs.addAll(longfile_dset.getColumnDescriptions());

		return col_descrs;
		}

	public static void writeColumnHeadersLine(List<OutputColumnDescr> col_descrs, BufferedWriter widefile_bw)
	throws IOException
		{
		boolean past_first = false;

		for (OutputColumnDescr col : col_descrs)
			{
			if (past_first)
				{
				widefile_bw.write("\t");
				}
			else
				{
				past_first = true;
				}

			widefile_bw.write(col.getColumnName());
			}

		widefile_bw.newLine();

		}

	/**
	 * Use log_base == null for no log; subBgs ignored if not supported by datasets.
	 */
	static String getExpressionDataColumnName(DbDataSetDescr dset, Double log_base, boolean sub_bgs,
		boolean include_labels_in_expr_col_names, boolean include_samples_in_expr_col_names)
		{
		boolean apply_log = (log_base != null);

		// This only affects the name. Values still subtract whatever background the row supplies.
		if (sub_bgs && !dset.hasBackground())
			sub_bgs = false;

		String dset_id_txt = getDataSetIdentifierText(dset);

		// The base is concatenated as a Double here, so base 2 appears as "log2.0". Only a base
		// exactly equal to Math.E is written "ln".
		String log_str =
			(log_base == null) ? "" : ((log_base.doubleValue() == Math.E) ? "ln" : "log"+log_base);

		if (dset.numChannels() == 1)
			{
			// A one-channel example with labels and log base 2 is "{H} log2.0 Cy3-bg".
			String maybe_label_calc = include_labels_in_expr_col_names?
				" " + (apply_log ? log_str + " " : "") + dset.label1Name() + (sub_bgs ? "-bg" : "")
				: "";

			String maybe_sample = include_samples_in_expr_col_names ?
				" [" + dset.sample1Name() + "]" : "";

			return dset_id_txt + maybe_label_calc + maybe_sample;
			}
		else
			{
			String num_label = dset.label1Name();
			String den_label = dset.label2Name();
			String num_sample = dset.sample1Name();
			String den_sample = dset.sample2Name();

			// A two-channel example with labels, log base e and background subtraction is "{H} ln
			// (Cy5-bg)/(Cy3-bg) [A|B]", where A and B are the samples.
			String maybe_label_calc =
				include_labels_in_expr_col_names?
				" " + (apply_log ? log_str + " " : "") + (sub_bgs ? "(" : "") + num_label + (sub_bgs ? "-bg)" : "") +
					"/" + (sub_bgs ? "(" : "") + den_label + (sub_bgs ? "-bg)" : "")
				: "";

			String maybe_sample = include_samples_in_expr_col_names ?
				" [" + num_sample + "|" + den_sample + "]" : "";

			return dset_id_txt + maybe_label_calc + maybe_sample;
			}
		}

	// TODO: option to include raw_data_descr and/or norm_descr

	public static String getDataSetIdentifierText(DbDataSetDescr dset)
		{
		boolean include_raw_data_descr = false;
		boolean include_norm_descr = false;

		return "{"+dset.hybName()+"}" +
			(include_raw_data_descr && (dset.rawDataDescription() != null) ?
				" " + dset.rawDataDescription() : "") +
			(include_norm_descr && (dset.normDescription() != null) ?
				" " + dset.normDescription() : "");
		}

	static String getExpressionValueAsString(int num_channels, Double log_base, boolean sub_bgs, BigDecimal i1, BigDecimal i2,
		BigDecimal bg1, BigDecimal bg2, boolean symbolic_expr_vals)
		{
		// A missing intensity, or a missing second intensity for two channels, gives an empty
		// value. A missing background only skips the subtraction.
		if (i1 == null || (num_channels == 2 && i2 == null))
			{
			// Missing values are written as empty strings.
			//
			return "";
			}

		boolean apply_log = (log_base != null);

		// Don't bother to convert from BigDecimal to double if not needed.

		BigDecimal ch1_val = sub_bgs && bg1 != null ? i1.subtract(bg1) : i1;
		BigDecimal ch2_val = (num_channels == 2) ? (sub_bgs && bg2 != null ? i2.subtract(bg2) : i2) : null;

		if (symbolic_expr_vals)
			{
			// Symbolic output keeps the plain decimal text. Two channels with 100.0 and 50 and log
			// base 2 give "log2(100.0/50)", and base e gives "ln(100.0/50)".
			String unlogged_expr_str = (num_channels == 1) ? ch1_val.toPlainString() :
				ch1_val.toPlainString()+"/"+ch2_val.toPlainString();

			String log_str = (!apply_log) ? "" :
				((log_base.doubleValue() == Math.E) ? "ln" : "log"+logBaseNumFmt.format(log_base));

			return apply_log ? log_str + "(" + unlogged_expr_str + ")" : unlogged_expr_str;
			}
		else
			{
			double unlogged_val = (num_channels == 1) ? ch1_val.doubleValue() :
				ch1_val.doubleValue()/ch2_val.doubleValue();

			if (apply_log)
				return dataNumFmt.format(Math.log(unlogged_val)/Math.log(log_base.doubleValue()));
			else
				return dataNumFmt.format(unlogged_val);
			}
		}
	
	static String getLongFileRowDataMarkerLine(DbDataSetDescr dset, long spot_id)
		{
		// Marker line format: <dataset id>/<spot id>

		return dset.dbDataSetId().toString()+"/"+spot_id;
		}

	/**
	 * Reads the next line of the long file and compares it with the expected marker line for the
	 * dataset and spot, throwing a RuntimeException if they do not match.
	 */
	static void verifyMarkerLine(RandomAccessFile raf, DbDataSetDescr dset, long spot_id) throws IOException
		{
		String line = raf.readLine();

		String expected_line = getLongFileRowDataMarkerLine(dset, spot_id);

		if (!expected_line.equals(line))
			throw new RuntimeException("Marker invalid: expected \"" + expected_line + "\", got \"" + line + "\"");
		}

	public static Pair<List<DbDataSetDescr>,List<DbDataSetDescr>> separateRawAndNormalizedDatasets(
		List<DbDataSetDescr> dset_descrs)
		{
		List<DbDataSetDescr> raw_dsets = new ArrayList<DbDataSetDescr>();
		List<DbDataSetDescr> normd_dsets = new ArrayList<DbDataSetDescr>();

		for (DbDataSetDescr dset : dset_descrs)
			{
			// Only dataType 0 counts as raw, and any other value is treated as normalized.
			if (dset.dataType() == 0)
				{
				raw_dsets.add(dset);
				}
			else
				{
				normd_dsets.add(dset);
				}
			}

		return Pair.make(raw_dsets, normd_dsets);
		}

	static List<Pair<Long,Long>> getDataSetIdRanges(Set<Long> dsets)
		{
		// Consecutive runs are found on the ascending list. For ids {12, 3, 9, 4, 10, 5} the
		// ranges are (3,5), (9,10) and (12,12).
		List<Long> asc_dset_ids = ListUtilities.toSortedList(new ArrayList<Long>(dsets));

		List<Pair<Long,Long>> ranges = new ArrayList<Pair<Long,Long>>();

		long range_start_val;
		int range_start_ix;
		int next_range_start_ix = -1;

		for (range_start_ix = 0; range_start_ix < asc_dset_ids.size() ; range_start_ix = next_range_start_ix)
			{
			range_start_val = asc_dset_ids.get(range_start_ix).longValue();

			for (next_range_start_ix = range_start_ix+1; next_range_start_ix < asc_dset_ids.size(); ++next_range_start_ix)
				{
				if (asc_dset_ids.get(next_range_start_ix).longValue() !=
					(range_start_val + (next_range_start_ix-range_start_ix)))
					break;
				}

			// The range ends at the last id before the run broke, or at the last id of the list.
			ranges.add(Pair.make(Long.valueOf(range_start_val), asc_dset_ids.get(next_range_start_ix-1)));
			}

		return ranges;
		}

	/**
	 * Determines an equivalent range of dataset ids for the specified ids; returns null if such a range can not be
	 * determined.
	 *
	 * @param nums can be un-sorted; <tt>nums</tt> must be non-negative.
	 */
	public static Pair<Long,Long> getEquivalentRange(long[] nums)
		{
		if (nums == null || nums.length <= 0)
			return null;

		List<Long> nums_list = new ArrayList<Long>();

		for (long num : nums)
			nums_list.add(Long.valueOf(num));

		Collections.sort(nums_list);

		// -1 as the "no previous" value relies on nums being non-negative. A repeated number
		// counts as a gap, so {5, 5} gives null, while {7, 5, 6} gives (5, 7).
		long last_num = -1;

		for (long num : nums_list) // in any case, we only check to see if there are any gaps
			{
			if (last_num != -1 && num != last_num + 1)
				return null;

			last_num = num;
			}

		return Pair.make(nums_list.get(0), nums_list.get(nums_list.size()-1));
		}

	public static long[] toIdsArray(Collection<DbDataSetDescr> dsets)
		{
		long[] ids = new long[dsets.size()];

		int i = 0;

		for (DbDataSetDescr dset : dsets)
			ids[i++] = dset.dataId();

		return ids;
		}

	public static Map<Long,DbDataSetDescr> getDataSetsById(List<DbDataSetDescr> dsets)
		{
		Map<Long,DbDataSetDescr> dsets_by_id = new HashMap<Long,DbDataSetDescr>();

		// Datasets are keyed by dataId(). If two datasets share an id, the later one replaces the
		// earlier.
		for (DbDataSetDescr dset : dsets)
			dsets_by_id.put(Long.valueOf(dset.dataId()), dset);

		return dsets_by_id;
		}

	/**
	 * Applies x.dataType() == 0 to all x in dsets; for an
	 * empty <code>dsets</code>, returns true.
	 */
	static boolean allDataSetsOfTypeRaw(List<DbDataSetDescr> dsets)
		{
		for (DbDataSetDescr dset : dsets)
			{
			if (dset.dataType() != 0)
				return false;
			}

		return true;
		}

	/**
	 * Applies x.dataType() == 1 to all x in dsets; for an
	 * empty <code>dsets</code>, returns true.
	 */
	static boolean allDataSetsOfTypeNormalized(List<DbDataSetDescr> dsets)
		{
		for (DbDataSetDescr dset : dsets)
			{
			if (dset.dataType() != 1)
				return false;
			}

		return true;
		}

	static class LongFileDataSet
		{
		DbDataSetDescr dset;
		Long longFileStartPosition;
		List<OutputColumnDescr> colDescrs;

		public LongFileDataSet(DbDataSetDescr dset, Long longFileStartPosition, List<OutputColumnDescr> colDescrs)
			{
			this.dset = dset;
			this.longFileStartPosition = longFileStartPosition;
			this.colDescrs = colDescrs;
			}

		public DbDataSetDescr getDbDataSetDescr()
			{
			return dset;
			}

		public Long getStartPosition()
			{
			return longFileStartPosition;
			}

		public List<OutputColumnDescr> getColumnDescriptions()
			{
			return colDescrs;
			}
		}

	public static class OutputColumnDescr extends ExprDataColDescr
		{
		private static final long serialVersionUID = 1L;

		String name;
		DbDataSetDescr dset;
		Integer geneIdTypeCode;
		ColumnCategory colCat;

		/**
		 * @param dset must be non-null for all categories except SPOT.
		 * @param geneIdTypeCode must be non-null for SPOT, otherwise must be null.
		 */
		public OutputColumnDescr(String name, DbDataSetDescr dset, Integer geneIdTypeCode, ColumnCategory colCat)
			{
			this.name = name;
			this.dset = dset;
			this.geneIdTypeCode = geneIdTypeCode;
			this.colCat = colCat;
			}

		@Override
		public String getColumnName()
			{
			return name;
			}

		@Override
		public DbDataSetDescr getSourceDataSetDescr()
			{
			return dset;
			}

		@Override
		public Integer getGeneIdTypeCode()
			{
			return geneIdTypeCode;
			}

		@Override
		public ColumnCategory getColumnCategory()
			{
			return colCat;
			}

		@Override
		public boolean isFlagColumn()
			{
			// Both the assigned flag and the original flag count as flag columns.
			return (colCat == ColumnCategory.FLAG_MFR || colCat == ColumnCategory.FLAG_NCTR);
			}
		}

	public static class OutputOptions
		{
		List<String> geneidTypes;
		boolean symbolicExprVals;
		Double logBase;
		boolean subBgs;
		boolean excludeFlagged;
		boolean includeLabelsInExprColNames;
		boolean includeSamplesInExprColNames;

		public OutputOptions(List<String> geneid_types, boolean symbolic_expr_vals, Double log_base, boolean sub_bgs,
			boolean exclude_flagged, boolean include_labels_in_expr_col_names, boolean include_samples_in_expr_col_names)
			{
			this.geneidTypes = geneid_types;
			this.symbolicExprVals = symbolic_expr_vals;
			this.logBase = log_base;
			this.subBgs = sub_bgs;
			this.excludeFlagged = exclude_flagged;
			this.includeLabelsInExprColNames = include_labels_in_expr_col_names;
			this.includeSamplesInExprColNames = include_samples_in_expr_col_names;
			}

		public List<String> getGeneidTypes()
			{
			return geneidTypes;
			}

		public void setGeneidTypes(List<String> geneidTypes)
			{
			this.geneidTypes = geneidTypes;
			}

		public boolean getWriteSymbolicExprVals()
			{
			return symbolicExprVals;
			}

		public void setSymbolicExprVals(boolean symbolicExprVals)
			{
			this.symbolicExprVals = symbolicExprVals;
			}

		public Double getLogBase()
			{
			return logBase;
			}

		public void setLogBase(Double logBase)
			{
			this.logBase = logBase;
			}

		public boolean getSubBgs()
			{
			return subBgs;
			}

		public void setSubBgs(boolean subBgs)
			{
			this.subBgs = subBgs;
			}

		public boolean isExcludeFlagged()
			{
			return excludeFlagged;
			}

		public void setExcludeFlagged(boolean excludeFlagged)
			{
			this.excludeFlagged = excludeFlagged;
			}

		public boolean getIncludeLabelsInExprColNames()
			{
			return includeLabelsInExprColNames;
			}

		public void setIncludeLabelsInExprColNames(boolean includeLabelsInExprColNames)
			{
			this.includeLabelsInExprColNames = includeLabelsInExprColNames;
			}

		public boolean getIncludeSamplesInExprColNames()
			{
			return includeSamplesInExprColNames;
			}

		public void setIncludeSamplesInExprColNames(boolean includeSamplesInExprColNames)
			{
			this.includeSamplesInExprColNames = includeSamplesInExprColNames;
			}
		}

	}
