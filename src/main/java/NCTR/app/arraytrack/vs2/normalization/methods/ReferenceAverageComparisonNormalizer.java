/*
 * Normalizes one data set against reference data sets, channel by channel, as a ratio to each
 * spot's geometric mean across the references. First, matchData streams each SPOTID's spot data
 * from every reference set to an anonymous handler. The handler fills one map per channel from
 * spot ID to the geometric mean of those reference intensities. Then a second pass divides each
 * raw spot's intensity by the mean stored for its spot ID. The two maps are the only state the
 * handler shares with that pass, so all matching must finish before the division loop reads them.
 * The two option fields are set beforehand through setParams or setIncludeFlaggedSpots.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.IGeneMatchedDataHandler;
import NCTR.app.arraytrack.vs2.SpotData;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Normalizes each channel of a data set by dividing each spot's intensity by the geometric mean
 * of that spot's intensities across the reference data sets (matched by SPOTID).
 */
public class ReferenceAverageComparisonNormalizer implements INormMethod {

    /**
     * Starts false, since the constructor leaves it unset; it only requests subtraction, which
     * normalize applies only when the raw data carries the needed backgrounds.
     */
    private boolean subtractBackgroundsIfPresent;
    /**
     * When false, a spot with a negative flag becomes NaN both in the reference values and in the
     * output.
     */
    private boolean includeFlaggedSpots;

    public ReferenceAverageComparisonNormalizer() {
    }

    @Override
    public void setParams(Map<String,Object> param_vals) {
        if (param_vals.containsKey("subtract backgrounds")) {
            // Only the first non-blank character counts, in either case: " yes" and "Y" give true,
            // while "No" gives false.
            subtractBackgroundsIfPresent = ((String)param_vals.get("subtract backgrounds")).trim().toUpperCase().charAt(0) == 'Y';
        } else {
            // A missing key leaves the current value in place, which is false unless set earlier.
            System.err.println("Warning: didn't find background subtraction parameter in passed parameters map, value will default");
        }
        
        if (param_vals.containsKey("include flagged spots")) {
            includeFlaggedSpots = ((String)param_vals.get("include flagged spots")).trim().toUpperCase().charAt(0) == 'Y';
        } else {
            // Unlike the background option, a missing key here resets the field to false.
            includeFlaggedSpots = false;
        }
    }

    /**
     * Sets the flag directly, without going through the string parsing in setParams.
     */
    public void setIncludeFlaggedSpots(boolean include_flagged) {
        includeFlaggedSpots = include_flagged;
    }

    /**
     * Result arrays match the raw data's spot count and order; a spot is NaN when it has no
     * reference mean or is excluded by its flag.
     */
    @Override
    public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer ref_data) throws NormalizationException {

        // Without any reference data set there is nothing to average, so normalization stops here.
        if (ref_data == null || ref_data.getDataSetDescriptions() == null || ref_data.getDataSetDescriptions().size() == 0) {
            throw new NormalizationException(raw_data, "Reference data sets are required for ReferenceAverageComparisonNormalizer");
        }
        
        // Matching by SPOTID is required because the handler turns each matched value into the
        // long key that raw_data.spotId is looked up with.
        if (!ref_data.getMatchFieldName().equalsIgnoreCase("SPOTID")) {
            throw new NormalizationException(raw_data, "Reference data sets must be matched by SPOTID for ReferenceAverageComparisonNormalizer");
        }

        final boolean has_ch2 = raw_data.hasChannel(2);
        // Subtraction needs a channel 1 background, plus a channel 2 background when channel 2
        // exists. Single-channel data with only background 1 therefore still qualifies.
        final boolean sub_bgs = subtractBackgroundsIfPresent && raw_data.hasBackground(1) && (raw_data.hasBackground(2) || !has_ch2);
        // The channel 2 map exists only for two-channel data, and every later use is guarded by
        // has_ch2.
        final Map<Long,Double> ch1_refgmeans_by_spotid = new HashMap<Long,Double>();
        final Map<Long,Double> ch2_refgmeans_by_spotid;
        if (has_ch2) {
            ch2_refgmeans_by_spotid = new HashMap<Long,Double>();
        } else {
            ch2_refgmeans_by_spotid = null;
        }

        // Called once per matched spot ID, with one list of spot data per reference data set, in
        // data set order.
        IGeneMatchedDataHandler ref_handler = new IGeneMatchedDataHandler() {
            @Override
            public void dataMatched(Object matched_id_val, List<List<SpotData>> dset_spot_datas) {
                if (matched_id_val == null) {
                    throw new IllegalArgumentException("Huh? Got null SPOTID from GeneMatchedDataProducer.");
                }
                // A matched value that is not a BigDecimal raises ClassCastException, which the
                // Throwable branch below reports.
                long spot_id = ((BigDecimal)matched_id_val).longValue();

                int num_dsets = dset_spot_datas.size();
                double[] ch1_vals = new double[num_dsets];
                double[] ch2_vals;
                if (has_ch2) {
                    ch2_vals = new double[num_dsets];
                } else {
                    ch2_vals = null;
                }

                for (int dset_ix = 0 ; dset_ix < num_dsets ; dset_ix++) {
                    List<SpotData> spotdata_within_dset = dset_spot_datas.get(dset_ix);
                    // Each reference set should hold at most one spot per ID; zero means missing
                    // and more than one is rejected.
                    if (spotdata_within_dset.size() == 1) {
                        SpotData sdata = spotdata_within_dset.get(0);

                        // A flagged spot fills its slot with NaN rather than being skipped, so
                        // slot positions stay aligned with the data set indexes.
                        if (!includeFlaggedSpots && sdata.flag < 0) {
                            ch1_vals[dset_ix] = Double.NaN;
                        } else {
                            // Uses the same background rule as the raw data below: intensity 500
                            // with background 120 gives 380.
                            double i1 = sub_bgs ? sdata.intensity1 - sdata.background1 : sdata.intensity1;
                            ch1_vals[dset_ix] = i1;
                        }

                        if (has_ch2) {
                            if (!includeFlaggedSpots && sdata.flag < 0) {
                                ch2_vals[dset_ix] = Double.NaN;
                            } else {
                                double i2 = sub_bgs ? sdata.intensity2 - sdata.background2 : sdata.intensity2;
                                ch2_vals[dset_ix] = i2;
                            }
                        }

                    } else if (spotdata_within_dset.size() == 0) {
                        //Spot didn't occur within this dataset. Treat as missing
                        ch1_vals[dset_ix] = Double.NaN;
                        if (has_ch2) {
                            ch2_vals[dset_ix] = Double.NaN;
                        }
                    } else {
                        // Caught at the matchData call and re-thrown as a NormalizationException
                        // carrying this message.
                        throw new IllegalArgumentException("Huh? Found duplicate SPOTID within dataset in reference data.");
                    }
                }//data collected from one reference data set

                // NaN slots from missing or flagged spots are passed in as they are. With two
                // valid values 100 and 400, the stored mean is 200.
                double ch1_gmean = Common.geometricMean(ch1_vals);
                ch1_refgmeans_by_spotid.put(spot_id, ch1_gmean);
                if (has_ch2) {
                    double ch2_gmean = Common.geometricMean(ch2_vals);
                    ch2_refgmeans_by_spotid.put(spot_id, ch2_gmean);
                }
            }
        };

        try {
            // Both reference maps are complete once this call returns.
            ref_data.matchData(ref_handler, null);
        } catch(UserCanceledException uce) {
            throw new NormalizationException(raw_data, "User canceled.");
        } catch(IllegalArgumentException iae) {
            throw new NormalizationException(raw_data, iae.getMessage());
        } catch(SQLException se) {
            throw new NormalizationException(raw_data, "SQL error during normalization: " + se.getMessage());
        } catch(Throwable t) {
            // Listed last so that the specific catches above take precedence; only unforeseen
            // errors get a stack trace.
            t.printStackTrace();
            throw new NormalizationException(raw_data, "Unexpected error (probably a bug) during normalization: " + t.getMessage());
        }

        //The refgmeans may have gaps (missing SpotIds).

        float[] normd_ch1_data = new float[raw_data.numSpots()];
        float[] normd_ch2_data;
        if (has_ch2) {
            normd_ch2_data = new float[raw_data.numSpots()];
        } else {
            normd_ch2_data = null;
        }
        for (int ix = raw_data.numSpots() - 1 ; ix >= 0 ; ix--) {
            long spot_id = raw_data.spotId(ix);
            int flag = raw_data.flags(ix);
            Double ch1_ref_gmean = ch1_refgmeans_by_spotid.get(spot_id);
            // Example: a raw value of 600 with a reference mean of 200 gives 3.0. A spot ID absent
            // from the map gets NaN.
            if (ch1_ref_gmean != null && (includeFlaggedSpots || flag >= 0)) {
                double ch1_orig_val = sub_bgs ? raw_data.channel(1,ix) - raw_data.background(1,ix) : raw_data.channel(1,ix);
                normd_ch1_data[ix] = (float) (ch1_orig_val / ch1_ref_gmean);
            } else {
                normd_ch1_data[ix] = Float.NaN;
            }
            if (has_ch2) {
                Double ch2_ref_gmean = ch2_refgmeans_by_spotid.get(spot_id);
                if (ch2_ref_gmean != null && (includeFlaggedSpots || flag >= 0)) {
                    double ch2_orig_val = sub_bgs ? raw_data.channel(2,ix) - raw_data.background(2,ix) : raw_data.channel(2,ix);
                    normd_ch2_data[ix] = (float) (ch2_orig_val / ch2_ref_gmean);
                } else {
                    normd_ch2_data[ix] = Float.NaN;
                }
            }
        }

        // Normalized channels replace the intensities, flags carry over from the raw data, and the
        // name gets a "Ref Avg Comp " prefix.
        return new ArrayData(raw_data.arrayTypeData(), normd_ch1_data,
                                                       null, null, null, null, null, null, null,
                                                       normd_ch2_data,
                                                       null, null, null, null, null, null, null,
                                                       raw_data.flagsArray(), raw_data.origFlagsArray(),
                                                       null, null, null,
                                                       "Ref Avg Comp " + raw_data.dataSetName(),
                                                       null,
                                                       raw_data.labelName(1), raw_data.labelName(2),
                                                       raw_data.sampleDescr(1), raw_data.sampleDescr(2));
    }

    /**
     * This method has no batch path; normalizeAndWriteBatch below always throws.
     */
    @Override
    public boolean supportsBatchWriting() {
        return false;
    }

    @Override
    public void normalizeAndWriteBatch(GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr, ProgressDialog prog_dlg) throws NormalizationException {
        throw new NormalizationException(null, "Batch writing not supported by this normalization method.");
    }

}//end ReferenceAverageComparisonNormalizer
