/*
 * Quantile-normalizes a batch of one-channel arrays whose spots are matched by SPOTID, and stores
 * the results as new normalization records. calculateNormalizedDataForBatch pulls each spot's
 * intensity from every dataset through a match callback. It sorts each dataset's intensities,
 * trims all datasets to the shortest length by dropping their lowest values, and sets every rank
 * to the mean of that rank across datasets. normalizeAndWriteBatch then writes, per dataset, one
 * Normalization row and one INTENSITY row for each SPOTID seen anywhere in the batch. The fields
 * set through setParams steer the calculation, so they must be set before a batch runs.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.IGeneMatchedDataHandler;
import NCTR.app.arraytrack.vs2.SpotData;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* A quantile-based normalization method that does <b>not</b> support individual array
* normalization...it <b>only</b> works in <b>batch</b> mode. Also, only 1-channel (non-ratio)
* data is currently supported.<BR><BR>
*
* Requires the user to enter the following parameters:<BR>
*
<UL>
*	<LI><I>subtract backgrounds</I>: whether intensity1 should have background1 subtracted from it if background1 is finite.
*	<LI><I>include flagged spots</I>: whether or not to include spots that have NCTR flag &lt; 0.
* 	<LI><I>mean type</I>: whether to use geometric mean as mean intensity at each rank within the spot-flattened data, or to use arithmetic mean.
</UL>
 */
public class QuantileNormalizer implements INormMethod
	{
	/**
	 * When true and background1 is finite, intensity1 minus background1 is the value that gets
	 * normalized; otherwise intensity1 is used as is.
	 */
	private boolean subtractBackgroundsIfPresent;
	/**
	 * When false, spots with flag below zero are kept out of the ranking and later written with a
	 * null intensity but their flags.
	 */
	private boolean includeFlaggedSpots;
	/**
	 * Null until setParams runs; a null value falls through to the arithmetic mean in the rank
	 * averaging.
	 */
	private MeanMethod meanMethod;
	
	protected static enum MeanMethod { GEOMETRIC, ARITHMETIC };
	
	/**
	 * Each yes/no entry is read by its first non-blank character, so "yes", "Y" or "y" all mean
	 * true; values are expected to be non-empty strings.
	 */
	public void setParams(Map<String, Object> param_vals)
		{
		// Without this key the background flag keeps whatever it held before, which is false on a
		// new instance.
		if (param_vals.containsKey("subtract backgrounds"))
			setSubtractBackgroundsIfPresent( ((String) param_vals.get("subtract backgrounds")).trim().toUpperCase().charAt(0) == 'Y');
		else System.err.println("Warning: didn't find background subtraction parameter in passed parameters map, value will default");
		
		if (param_vals.containsKey("include flagged spots"))
			setIncludeFlaggedSpots( ((String) param_vals.get("include flagged spots")).trim().toUpperCase().charAt(0) == 'Y');
		else setIncludeFlaggedSpots(false);
		
		// This entry is read with no presence check, so the map must contain a string for it.
		String mean_type = ((String) param_vals.get("mean type")).toLowerCase();
		// Any value containing "geom" in any case, such as "Geometric", picks the geometric mean;
		// everything else gives arithmetic.
		meanMethod = mean_type.indexOf("geom") != -1 ? MeanMethod.GEOMETRIC : MeanMethod.ARITHMETIC;
		}
	
	public void setIncludeFlaggedSpots(boolean include_flagged)
		{ includeFlaggedSpots = include_flagged; }
	
	public void setSubtractBackgroundsIfPresent(boolean sub_bgs)
		{
		subtractBackgroundsIfPresent = sub_bgs;
		}
	
	/**
	 * Quantile values only exist relative to other arrays, so a single array is not normalized on
	 * its own here and this call fails.
	 */
	public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer ref_data) throws NormalizationException
		{ throw new NormalizationException(raw_data, "Quantile normalizer only supports batch normalization."); }
	
	public void normalizeAndWriteBatch(final GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr, ProgressDialog prog_dlg) throws NormalizationException
		{
		if (batch_data_producer == null)
			throw new NormalizationException(null, "Batch data is required");
		
		// The matched value is later cast to BigDecimal and used directly as the spot id, which
		// only holds for SPOTID matching.
		if (!batch_data_producer.getMatchFieldName().equals("SPOTID"))
			throw new NormalizationException(null, "Batch data must be matched by SPOTID");
		
		// All normalized values are computed in memory before any database work starts, so
		// calculation errors leave the database untouched.
		QNormResults normd_data = this.calculateNormalizedDataForBatch(batch_data_producer);
		
		Connection conn = null;
		PreparedStatement seq_pstmt	= null;
		ResultSet seq_rs = null;
		PreparedStatement norm_pstmt = null;
		PreparedStatement int_pstmt = null;

		// A cancel during the calculation ends here, before a connection is opened.
		if (prog_dlg != null && prog_dlg.isCanceled())
			return;

		// Set after a dataset's commit; the cleanup below rolls back only while this is still
		// false, so a failure before the first commit discards everything.
		boolean success = false;
		
		try
			{
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			// Manual commit lets each dataset's Normalization row and its intensity rows be
			// committed together.
			conn.setAutoCommit(false);

			seq_pstmt = conn.prepareStatement("SELECT S_NORMALIZATION.nextval FROM DUAL");
			// The current date is built into the SQL text once, so every dataset in this run gets
			// the same normalization date.
			norm_pstmt = conn.prepareStatement("INSERT INTO Normalization (normid, arrayrawdataid, normdescr, normmethod, normbywho, normdate, normnotes)\n" +
						"VALUES(?,?,?,?,?," + Utils.sqlDateFromDateObject(new Date()) + ",'')");

			int_pstmt = conn.prepareStatement("INSERT /* APPEND */ INTO INTENSITY (normid, spotid, intensity1, flag, flag_orig) VALUES (?,?,?,?,?)");

			// Intensity inserts are flushed to the database every 500 queued rows, and the cancel
			// flag is checked at each flush.
			final int stmts_per_batch = 500;

			List<DbDataSetDescr>	dset_descrs = batch_data_producer.getDataSetDescriptions();
			int num_dsets = dset_descrs.size();

			for (int dset_ix = 0;  dset_ix < num_dsets;  dset_ix++)
				{
				if (prog_dlg != null && prog_dlg.isCanceled())
					return;

				// The sequence query is re-executed per dataset, so each dataset gets its own new
				// normid.
				seq_rs = seq_pstmt.executeQuery();
				seq_rs.next();
				BigDecimal norm_id = seq_rs.getBigDecimal(1);
	
				long raw_data_id = dset_descrs.get(dset_ix).dataId();
	
				norm_pstmt.setBigDecimal(1, norm_id);
				norm_pstmt.setLong(2,raw_data_id);
				norm_pstmt.setString(3,norm_method_brief_descr);
				norm_pstmt.setString(4,norm_method_name);
				norm_pstmt.setString(5,ArrayTrackDesk.getSharedInstance().getUserNameUpper());
	
				norm_pstmt.executeUpdate();
				
				// Datasets are indexed the same way here as in calculateNormalizedDataForBatch, so
				// dset_ix refers to the same array in both.
				List<SpotIntensity>	spotintensities_for_dset = normd_data.spotIntensitiesByDsetix.get(dset_ix);
				
				// Starts with every SPOTID seen in any dataset. Spots written below are removed,
				// and the rest get placeholder rows, so each dataset ends with exactly one row per
				// encountered SPOTID.
				Set<Long> remaining_spotids = new HashSet<Long>(normd_data.allEncounteredSpotIds);
					{
					int cur_batch_size = 0;
					
					for (SpotIntensity si : spotintensities_for_dset)
						{
						// new BigDecimal(double) keeps the exact binary value, which can carry
						// dozens of decimal places, so the scale is capped at 8 with half-even
						// rounding; for example 0.1 becomes 0.10000000.
						BigDecimal ival = Common.isFiniteNum(si.iVal) ? new BigDecimal(si.iVal) : null;
						
						if (ival != null && ival.scale() > 8)
							ival = ival.setScale(8, BigDecimal.ROUND_HALF_EVEN);
						
						int_pstmt.setBigDecimal(1, norm_id);
						int_pstmt.setLong(2, si.spotId);
						int_pstmt.setBigDecimal(3, ival);
						int_pstmt.setInt(4, si.nctrFlag);
						int_pstmt.setString(5, si.mfrFlag);
			
						int_pstmt.addBatch();
						cur_batch_size++;

						// cur_batch_size is reset at each flush, so this fires whenever 500 rows
						// are queued.
						if ( (cur_batch_size%stmts_per_batch) == 0 )
							{
							int_pstmt.executeBatch();
							cur_batch_size = 0;
							if (prog_dlg != null && prog_dlg.isCanceled())
								return;
							}
						
						remaining_spotids.remove(si.spotId);
						}
					
					// This list is null when flagged spots were included, since they were then
					// normalized with the rest.
					if (normd_data.excludedFlaggedSpotIntensitiesByDsetix != null)
						for (SpotIntensity flagged_si : normd_data.excludedFlaggedSpotIntensitiesByDsetix.get(dset_ix))
							{
							int_pstmt.setBigDecimal(1, norm_id);
							int_pstmt.setLong(2, flagged_si.spotId);
							// Excluded flagged spots keep their flags but have no normalized
							// intensity.
							int_pstmt.setBigDecimal(3, null);
							int_pstmt.setInt(4, flagged_si.nctrFlag);
							int_pstmt.setString(5, flagged_si.mfrFlag);
				
							int_pstmt.addBatch();
							cur_batch_size++;

							if ( (cur_batch_size%stmts_per_batch) == 0 )
								{
								int_pstmt.executeBatch();
								cur_batch_size = 0;
								if (prog_dlg != null && prog_dlg.isCanceled())
									return;
								}
							
							remaining_spotids.remove(flagged_si.spotId);
							}
					
					// These are spots absent from this dataset, dropped as non-finite, or trimmed
					// off as the lowest values during truncation; every column but the two ids is
					// null.
					for (long spotid : remaining_spotids)
						{
						int_pstmt.setBigDecimal(1, norm_id);
						int_pstmt.setLong(2, spotid);
						int_pstmt.setBigDecimal(3, null);
						int_pstmt.setBigDecimal(4, null);
						int_pstmt.setString(5, null);

						int_pstmt.addBatch();
						cur_batch_size++;

						if ( (cur_batch_size%stmts_per_batch) == 0 )
							{
							int_pstmt.executeBatch();
							cur_batch_size = 0;
							if (prog_dlg != null && prog_dlg.isCanceled())
								return;
							}
						}
					
					// Sends the rows left over after the last full group of 500.
					if (cur_batch_size > 0)
						{
						int_pstmt.executeBatch();
						cur_batch_size = 0;
						}
					}

				// Commit is per dataset, so a cancel here leaves earlier datasets committed while
				// this dataset's rows are not committed.
				if (prog_dlg != null && prog_dlg.isCanceled())
					return;
				else conn.commit();

				success = true;
				}
			}
		catch (SQLException se)
			{
			// SQLExceptions are rethrown as NormalizationException; the cleanup below still closes
			// statements and the connection.
			throw new NormalizationException(null, "SQLException: " + se.getMessage());
			}
		finally
			{
			try
				{
				if (seq_rs != null) seq_rs.close();
				if (seq_pstmt != null) seq_pstmt.close();
				if (int_pstmt != null) int_pstmt.close();
				if (norm_pstmt != null) norm_pstmt.close();
				}
			catch (SQLException se)
				{ System.err.println("While trying to close database resources: " + se.getMessage()); }
			finally
				{
				if (conn != null)
					{
					// No commit has succeeded in this call, so all pending inserts are rolled
					// back.
					if (!success)
						{
						try
							{
							conn.rollback();
							conn.close();
							}
						catch (SQLException se)
							{ throw new NormalizationException(null, "Failure while trying to rollback changes => " + se.getMessage()); }
						}
					else try
						{ conn.close(); }
					catch (SQLException se)
						{ System.err.println("While trying to close database connection: " + se.getMessage()); }
					}
				}
			}
		}
	
	/**
	 * Fails for any two-channel dataset. It builds per-dataset intensity lists through the
	 * callback, sorts each ascending, truncates to the shortest list, and overwrites each rank
	 * with the cross-dataset mean. The SpotIntensity objects are changed in place and returned
	 * together with the excluded flagged spots and every SPOTID seen.
	 */
	protected QNormResults calculateNormalizedDataForBatch(GeneMatchedDataProducer batch_data_producer) throws NormalizationException
		{
		List<DbDataSetDescr>	dset_descrs = batch_data_producer.getDataSetDescriptions();
		int num_dsets = dset_descrs.size();

		for (int dset_ix = 0;  dset_ix < num_dsets;  dset_ix++)
			if (dset_descrs.get(dset_ix).numChannels() == 2)
				throw new NormalizationException(null, "2 channel data not supported");
		
		final List<List<SpotIntensity>> spotintensities_by_dsetix = new ArrayList<List<SpotIntensity>>();
		// Created only when flagged spots are excluded; the callback reaches this list only in
		// that same case.
		final List<List<SpotIntensity>> excluded_flagged_spotintensities_by_dsetix = !includeFlaggedSpots ? new ArrayList<List<SpotIntensity>>() : null;
		
		for (int dset_ix = 0;  dset_ix < num_dsets;  dset_ix++)
			{
			spotintensities_by_dsetix.add(new ArrayList<SpotIntensity>());
			
			if (excluded_flagged_spotintensities_by_dsetix != null)
				excluded_flagged_spotintensities_by_dsetix.add(new ArrayList<SpotIntensity>());
			}
			
		// Collects every SPOTID delivered by the producer, whether or not it ends up normalized,
		// so the writer can emit rows for all of them.
		final Set<Long> all_spotids = new HashSet<Long>(20011);
		
		try
			{
			IGeneMatchedDataHandler dset_data_handler = new IGeneMatchedDataHandler() {
				// Called once per SPOTID with one list of SpotData per dataset; an empty list
				// means the spot is missing there, and nothing is added for that dataset.
				public void dataMatched(Object matched_id_val, List<List<SpotData>> dset_spot_datas)
					{
					if (matched_id_val == null)
						throw new IllegalArgumentException("Huh? Got null SPOTID from GeneMatchedDataProducer.");
					
					if (dset_spot_datas.size() != num_dsets)
						throw new IllegalArgumentException("Wrong number of datasets delivered in dataMatched()");
					
					// The producer's SPOTID arrives as a BigDecimal; any other type fails here
					// with ClassCastException, which is caught below as an unexpected error.
					Long spot_id = ((BigDecimal) matched_id_val).longValue();
					
					all_spotids.add(spot_id);

					for (int dset_ix = 0;  dset_ix < num_dsets;  dset_ix++)
						{
						List<SpotData> spotdata_within_dset = dset_spot_datas.get(dset_ix);
						
						if (spotdata_within_dset.size() == 1)
							{
							SpotData sdata = spotdata_within_dset.get(0);
							
							// With subtraction on, intensity 500 and background 120 give 380; a
							// non-finite background leaves 500.
							double i1 = subtractBackgroundsIfPresent && Common.isFiniteNum(sdata.background1) ? sdata.intensity1 - sdata.background1 : sdata.intensity1;
							
							// The flag test comes first, so a flagged spot is excluded even when
							// its intensity is not finite. An unflagged non-finite spot is dropped
							// entirely and later written as a null row.
							if (!includeFlaggedSpots && sdata.flag < 0)
								excluded_flagged_spotintensities_by_dsetix.get(dset_ix).add(new SpotIntensity(spot_id, i1, sdata.flag, sdata.origFlag));
							else if (Common.isFiniteNum(i1))
								spotintensities_by_dsetix.get(dset_ix).add(new SpotIntensity(spot_id, i1, sdata.flag, sdata.origFlag));
							}
						else if (spotdata_within_dset.size() > 1)
							throw new IllegalArgumentException("Huh? Found duplicate SPOTID within dataset in batch data.");
						}
					}
				};
			
			// IllegalArgumentExceptions thrown inside the callback propagate out of matchData and
			// are converted below.
			batch_data_producer.matchData(dset_data_handler, null);
			}
		catch (IllegalArgumentException iae)
			{
			throw new NormalizationException(null, iae.getMessage());
			}
		catch (SQLException se)
			{
			throw new NormalizationException(null, "SQL error during normalization: " + se.getMessage());
			}
		catch (UserCanceledException uce)
			{
			throw new NormalizationException(null, "User canceled.");
			}
		catch (Throwable t)
			{
			t.printStackTrace();
			throw new NormalizationException(null, "Unexpected error (probably a bug) during normalization: " + t.getMessage());
			}

		//  Make every spotintensity list for dsets equally sized by truncating the longer lists.
		//	Does this by finding smallest dset size and then comparing each size
		//	against the smallest size, truncating any that exceed the smallest.
		int smallest_dset_size = -1;
		// Only finite values were added, so the ascending sort by iVal gives a consistent order
		// for every entry.
		for (List<SpotIntensity> spotintensities_for_dset : spotintensities_by_dsetix)
			{
			// sort into ascending order
			Collections.sort(spotintensities_for_dset, new Comparator<SpotIntensity>() {
				public int compare(SpotIntensity si1, SpotIntensity si2)
					{ return (si1.iVal > si2.iVal) ? 1 : (si1.iVal < si2.iVal) ? -1 : 0; }
				public boolean equals(Object obj)
					{
					if (obj == this)
						return true;
					return false;
					}
				});
			
			// -1 marks that no size has been seen yet; with no datasets it stays -1 and the loops
			// below do nothing.
			if (smallest_dset_size == -1 || spotintensities_for_dset.size() < smallest_dset_size)
				smallest_dset_size = spotintensities_for_dset.size();
			}

		// NOW DO TRUNCATION
		for (List<SpotIntensity> spotintensities_for_dset : spotintensities_by_dsetix)
			{
			// Lists are ascending, so clearing the head removes the lowest values. With sizes 5
			// and 3, the two smallest values of the first list go, and its top three ranks line up
			// with the second list.
			if (spotintensities_for_dset.size() > smallest_dset_size)
				spotintensities_for_dset.subList(0, spotintensities_for_dset.size() - smallest_dset_size).clear();
			}

		// Replace the intensities at each rank with their mean across all datasets.
		for (int cross_section_ix = smallest_dset_size - 1;  cross_section_ix >= 0;  --cross_section_ix)
			{
			// Gathers rank cross_section_ix from each dataset; walking from the top rank down
			// gives the same result as any other order, since ranks are independent.
			double ivals[] = new double[num_dsets];
			
			for (int dset_ix = 0;  dset_ix < num_dsets;  dset_ix++)
				{
				List<SpotIntensity>	spotintensities_for_dset = spotintensities_by_dsetix.get(dset_ix);
				ivals[dset_ix] = (spotintensities_for_dset.get(cross_section_ix)).iVal;
				}

			// For rank values 2 and 8, a geometric mean is 4 and an arithmetic mean is 5.
			double crosssection_mean = meanMethod == MeanMethod.GEOMETRIC ? Common.geometricMean(ivals) : Common.mean(ivals);

			for (int dset_ix = 0;  dset_ix < num_dsets;  dset_ix++)
				{
				List<SpotIntensity>	spotintensities_for_dset = spotintensities_by_dsetix.get(dset_ix);
				SpotIntensity si = spotintensities_for_dset.get(cross_section_ix);
				// Every dataset receives the same value at a given rank, so all normalized
				// datasets share one distribution while each spot keeps its own rank.
				si.iVal = crosssection_mean;
				}
			}
		
		return new QNormResults(spotintensities_by_dsetix, excluded_flagged_spotintensities_by_dsetix, all_spotids);
		}
	
	/*
	* Normalization method only supports batch writing, so this method always returns true.
	* @return true
	*/
	public boolean supportsBatchWriting()	{ return true; }
	
	
	/*
	* A placeholder class for storing SPOTID->intensity1 correspondences.
	* Next 2 fields work with NCTR flagging system as in normalization module.
	*/
	protected static class SpotIntensity
		{
		/**
		 * Written as the spotid column of INTENSITY.
		 */
		protected long	spotId;
		/**
		 * Starts as the raw or background-subtracted intensity and is overwritten with the rank
		 * mean during normalization.
		 */
		protected double iVal;
		/**
		 * Compared against zero to decide exclusion, and written to the flag column.
		 */
		protected int nctrFlag;
		/**
		 * Written unchanged to the flag_orig column.
		 */
		protected String mfrFlag;
		
		public SpotIntensity(long spot_id, double intensity, int nctr_flag, String mfr_flag)
			{
			spotId = spot_id;
			iVal = intensity;
			nctrFlag = nctr_flag;
			mfrFlag = mfr_flag;
			}
		}
	
	/*
	* A placeholder class for storing results of calculateNormalizedDataForBatch()
	*	@see calculateNormalizedDataForBatch()
	*/
	protected static class QNormResults
		{
		/**
		 * One ascending list per dataset, all of equal length after truncation, holding the
		 * normalized values.
		 */
		public List<List<SpotIntensity>> spotIntensitiesByDsetix;
		/**
		 * Null when flagged spots were included.
		 */
		public List<List<SpotIntensity>> excludedFlaggedSpotIntensitiesByDsetix;
		/**
		 * Every SPOTID the producer delivered, used to fill in missing rows for each dataset.
		 */
		public Set<Long> allEncounteredSpotIds;
		
		public QNormResults(List<List<SpotIntensity>> spotintensities_by_dsetix, List<List<SpotIntensity>> excluded_flagged_spotintensities_by_dsetix, Set<Long> all_encountered_spotids)
			{
			spotIntensitiesByDsetix = spotintensities_by_dsetix;
			excludedFlaggedSpotIntensitiesByDsetix = excluded_flagged_spotintensities_by_dsetix;
			allEncounteredSpotIds = all_encountered_spotids;
			}
		}
	}
