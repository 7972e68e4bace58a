/*
 * Holds the result of matching a list of gene ids against spots in several data sets. It records
 * the data sets, the spot field that was matched, the ids, whether matching was case sensitive,
 * and, per data set, a list of spot-data lists. It only stores and returns the references passed
 * to its constructor.
 */
package NCTR.app.arraytrack.vs2;

import java.util.List;
import java.util.Map;

public class GeneMatchedData {
	protected List<DbDataSetDescr> dsetDescrs;
	protected String spotMatchFieldName;
	protected List<Object> geneIds;
	protected boolean matchedCaseSensitive;
	protected Map<DbDataSetDescr, List<List<SpotData>>> spotDataByGeneIdIndexByDataSet;

	public GeneMatchedData(List<DbDataSetDescr> dset_descrs, String spot_match_field_name, List<Object> gene_ids,
			boolean matched_case_sensitive, Map<DbDataSetDescr, List<List<SpotData>>> spotdatas_by_geneidix_by_dataset) {
		
		dsetDescrs = dset_descrs;
		spotMatchFieldName = spot_match_field_name;
		geneIds = gene_ids;
		matchedCaseSensitive = matched_case_sensitive;
		spotDataByGeneIdIndexByDataSet = spotdatas_by_geneidix_by_dataset;		
	}

	public List<DbDataSetDescr> getDataSetDescriptions() {
		return dsetDescrs;
	}

	/**
	 * Returns the spot match field name, the field the gene ids were matched on.
	 */
	public String getGeneIdsType() {
		return spotMatchFieldName;
	}

	public List<Object> getGeneIds() {
		return geneIds;
	}

	public boolean getMatchedCaseSensitive() {
		return matchedCaseSensitive;
	}

	public Map<DbDataSetDescr, List<List<SpotData>>> getSpotDataByGeneIdIndexByDataSet() {
		return spotDataByGeneIdIndexByDataSet;
	}

	/**
	 * Map.get yields null for a data set that is not a key.
	 */
	public List<List<SpotData>> getSpotDataByGeneIdIndex(DbDataSetDescr dset_descr) {
		return spotDataByGeneIdIndexByDataSet.get(dset_descr);
	}
}
