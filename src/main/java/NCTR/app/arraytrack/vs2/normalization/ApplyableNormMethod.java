package NCTR.app.arraytrack.vs2.normalization;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.SigGeneList;

import java.util.List;

/**
 * Encapsulates a normalization method ready for use.
 * Includes an object capble of normalizing an ArrayData object as well
 * as the parameters that the user has provided.
 */
public class ApplyableNormMethod {
    /**
     * normMethodDescr carries the user's parameter values, while normMethod is the implementation
     * built from that same descriptor.
     */
    public NormMethodDescr normMethodDescr;
    public INormMethod normMethod;
    public List<DbDataSetDescr> auxDataSetDescrs;
    /**
     * Null when no gene-list filter was chosen, meaning all genes are kept.
     */
    public SigGeneList filteringGeneList;
    public String filteringGeneListMatchField;
    public boolean excludeAuxDatasetsFromNormalization;
}
