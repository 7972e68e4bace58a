/*
 * Chains two normalizers: channel scaling runs first, and its output, not the raw data, is what
 * lowessNorm receives. Both get the same parameter map, so every key in it is visible to each.
 */
package NCTR.app.arraytrack.vs2.normalization.methods;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.app.arraytrack.vs2.normalization.INormMethod;
import NCTR.app.arraytrack.vs2.normalization.NormalizationException;
import NCTR.util.swing.ProgressDialog;

import java.util.Map;

/**
 * LinearAndLowessNormalizer normalizes ArrayData data by first applying linear channel scaling, then
 * LOWESS normalization to the scaled data.
 */
public class LinearAndLowessNormalizer implements INormMethod {
    ChannelScalingNormalizer scalingNorm = new ChannelScalingNormalizer();
    LowessNormalizer lowessNorm = new LowessNormalizer();

    public static final String INCLUDE_FLAGGED_SPOTS_FOR_SCALING_OPTION = "include flagged spots for scaling";

    public void setParams(Map<String, Object> param_vals) {
        scalingNorm.setParams(param_vals);  lowessNorm.setParams(param_vals);
        boolean include_flagged_spots_for_scaling = false;
        if(param_vals.containsKey(INCLUDE_FLAGGED_SPOTS_FOR_SCALING_OPTION))
            include_flagged_spots_for_scaling = ((String) param_vals.get(INCLUDE_FLAGGED_SPOTS_FOR_SCALING_OPTION)).trim().toUpperCase().charAt(0) == 'Y';
        // This runs after scalingNorm.setParams so that it overrides whatever that call set from
        // the include flagged spots key; when the option is absent, flagged spots are left out of
        // scaling.
        scalingNorm.setIncludeFlaggedSpots(include_flagged_spots_for_scaling);
    }

    /**
     * A NormalizationException from either step propagates, so no partial result is returned.
     */
    public ArrayData normalize(ArrayData raw_data, GeneMatchedDataProducer aux_data) throws NormalizationException {
        ArrayData scaled_data = scalingNorm.normalize(raw_data, aux_data);
        return lowessNorm.normalize(scaled_data, aux_data);
    }

    public void normalizeAndWriteBatch(GeneMatchedDataProducer batch_data_producer, String norm_method_name, String norm_method_brief_descr,
        ProgressDialog prog_dlg)
    throws NormalizationException {
        throw new NormalizationException(null, "Batch writing not supported by this normalization method.");
    }

    public boolean supportsBatchWriting() { return false; }

}
