package NCTR.app.arraytrack.vs2.normalization;

import NCTR.app.arraytrack.vs2.ArrayData;

/** 
 * Thrown when a normalization method could not normalize the given {@link ArrayData}.
 */
public class NormalizationException extends Exception {
    /**
     * The data that could not be normalized. It may be null, as the selection panel passes null
     * when the default method is not applicable.
     */
    ArrayData arrayData;
	
    public NormalizationException(ArrayData adata, String msg) {
	super(msg);
	arrayData = adata;
    }
}
