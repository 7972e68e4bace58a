package NCTR.app.arraytrack.vs2.normalization;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.GeneMatchedDataProducer;
import NCTR.util.swing.ProgressDialog;

import java.util.Map;

/**
 * Interface implemented by classes that implement microarray normalization methods.
 */
public interface INormMethod {
    // Options shared by several normalization methods
    /** Subtract background intensities of spots. */
    public final static String SUBTRACT_BACKGROUNDS_OPTION = "subtract backgrounds";
    /** Don't automatically filter spots due to being flagged. */
    public final static String INCLUDE_FLAGGED_SPOTS_OPTION = "include flagged spots";

    /**
     * Takes parameter values keyed by parameter label. The descriptor's map is null when the
     * method declares no default parameter string.
     */
    public void setParams(Map<String, Object> params);

    /**
     * Computes and returns the normalized intensity values.
     *
     * @return an ArrayData object holding the normalized data
     *
     * @throws NormalizationException
     */
    public ArrayData normalize(ArrayData cadt, GeneMatchedDataProducer aux_data_set_list) throws NormalizationException;

    /**
     * For normalization methods that can operate directly on large datasets, this
     * method operates on a data producer, normalizes the data, and
     * then writes the normalized data to file.
     *
     * Not all normalization methods support this ability, you can check before
     * calling this by using {@link #supportsBatchWriting()}.
     *
     * @param prog_dlg an optional progress dialog so that the user can be given
     * a visual clue of the computation's progress
     *
     * @throws NormalizationException
     */
    public void normalizeAndWriteBatch(GeneMatchedDataProducer input_producer, String src_filename,
		String normalized_data_filename, ProgressDialog prog_dlg) throws NormalizationException;

    /**
     * Callers should check this before calling normalizeAndWriteBatch, since not every method
     * supports batch writing.
     */
    public boolean supportsBatchWriting();
}
