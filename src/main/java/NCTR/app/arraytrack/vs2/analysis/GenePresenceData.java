package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.util.swing.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which genes are present in which data sets, for the gene presence and gene difference views.
 * A gene (spot) is present in a data set when the data set has an expression value for it that
 * is not flagged bad (flag below 0).
 */
class GenePresenceData
{
	List<DbDataSetDescr> dsets;
	/** Gene id column names (spot id first). */
	List<String> idNames = new ArrayList<String>();
	/** Gene ids, one array (in idNames order) per gene. */
	List<String[]> geneIds = new ArrayList<String[]>();
	/** present.get(g)[d] for gene g and data set d. */
	List<boolean[]> present = new ArrayList<boolean[]>();

	static final List<String> GENEID_TYPES = Arrays.asList(new String[] {"SPOTID", "GENENAME", "GENEBANKACC"});

	/**
	 * Loads the data of the data sets, only for the genes of the gene list when one is given.
	 */
	static GenePresenceData load(List<DbDataSetDescr> dsets, SigGeneList gl_filter, ProgressDialog prog_dlg) throws Exception
	{
		File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("genepresence");
		ExpressionDataWriter writer = new ExpressionDataWriter(dsets, gl_filter, gl_filter == null ? null : "SPOTID",
			GENEID_TYPES, null, false, false, false, false, false);
		OutputStream os = new FileOutputStream(data_file);
		List<? extends ExprDataColDescr> cols;
		try
		{
			cols = writer.writeExpressionData(os, prog_dlg);
		}
		finally
		{
			os.close();
		}
		GenePresenceData ret = new GenePresenceData(dsets, data_file, cols);
		data_file.delete();
		return ret;
	}

	/**
	 * The presence of the genes in a table written by ExpressionDataWriter, whose columns are
	 * described by cols.
	 */
	GenePresenceData(List<DbDataSetDescr> dsets, File data_file, List<? extends ExprDataColDescr> cols) throws IOException
	{
		this.dsets = dsets;
		read(data_file, cols);
	}

	/**
	 * Reads the written table: gene id columns (category SPOT), then per data set its value and
	 * flag columns.
	 */
	void read(File data_file, List<? extends ExprDataColDescr> cols) throws IOException
	{
		Map<DbDataSetDescr, Integer> dset_ix = new HashMap<DbDataSetDescr, Integer>();
		for (int i = 0; i < dsets.size(); i++)
			dset_ix.put(dsets.get(i), i);
		int n = cols.size();
		int[] valueCol = new int[dsets.size()], flagCol = new int[dsets.size()];
		Arrays.fill(valueCol, -1);
		Arrays.fill(flagCol, -1);
		List<Integer> idCols = new ArrayList<Integer>();
		for (int c = 0; c < n; c++)
		{
			ExprDataColDescr cd = cols.get(c);
			Integer d = cd.getSourceDataSetDescr() == null ? null : dset_ix.get(cd.getSourceDataSetDescr());
			switch (cd.getColumnCategory())
			{
			case SPOT:
				idCols.add(c);
				idNames.add(cd.getColumnName());
				break;
			case EXPR_DATA:
				if (d != null)
					valueCol[d] = c;
				break;
			case FLAG_NCTR:
				if (d != null)
					flagCol[d] = c;
				break;
			default:
			}
		}
		BufferedReader rdr = new BufferedReader(new FileReader(data_file));
		rdr.readLine(); // column headers
		String line;
		while ((line = rdr.readLine()) != null)
		{
			if (line.trim().length() == 0)
				continue;
			String[] f = line.split("\t", -1);
			String[] ids = new String[idCols.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = idCols.get(i) < f.length ? f[idCols.get(i)] : "";
			boolean[] p = new boolean[dsets.size()];
			for (int d = 0; d < p.length; d++)
				p[d] = isPresent(cell(f, valueCol[d]), cell(f, flagCol[d]));
			geneIds.add(ids);
			present.add(p);
		}
		rdr.close();
	}

	static String cell(String[] f, int c)
	{
		return c >= 0 && c < f.length ? f[c].trim() : "";
	}

	/**
	 * A value that is a finite number, with no flag or a flag of 0 or more.
	 */
	static boolean isPresent(String value, String flag)
	{
		try
		{
			double v = Double.parseDouble(value);
			if (Double.isNaN(v) || Double.isInfinite(v))
				return false;
			return flag.length() == 0 || Double.parseDouble(flag) >= 0;
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
	}

	/**
	 * The data sets a gene is present in, as bits (data set d is bit d).
	 */
	int presencePattern(int g)
	{
		int bits = 0;
		boolean[] p = present.get(g);
		for (int d = 0; d < p.length && d < 32; d++)
			if (p[d])
				bits |= 1 << d;
		return bits;
	}

	/**
	 * diff[i][j]: how many genes are present in data set i and absent in data set j; the
	 * diagonal holds how many genes are present in data set i.
	 */
	int[][] differenceMatrix()
	{
		int n = dsets.size();
		int[][] diff = new int[n][n];
		for (boolean[] p : present)
			for (int i = 0; i < n; i++)
				if (p[i])
					for (int j = 0; j < n; j++)
						if (i == j || !p[j])
							diff[i][j]++;
		return diff;
	}

	String dsetLabel(int d)
	{
		DbDataSetDescr ds = dsets.get(d);
		return ds.hybName() != null ? ds.hybName() : ds.toString();
	}
}
