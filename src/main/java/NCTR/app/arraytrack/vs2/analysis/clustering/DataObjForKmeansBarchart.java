/*
 * Holds the data type, experiments and hybridization ids for a k-means view and opens gene bar
 * charts for selected rows. The gene list is supplied separately through setSpotGeneIds, and
 * isSpotGeneIdsNull reports whether that has happened yet.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Map;

public class DataObjForKmeansBarchart {
	private String data_type;
	private ArrayList<SpotGeneIds> gene_ids;
	private Map<String, Long> sourceExpIDsByName;
	private ArrayList<Long> hyb_ids;
	
	public boolean isSpotGeneIdsNull(){
		if(gene_ids==null){
			return true;
		}
		return false;
	}
	
	public void setSpotGeneIds(ArrayList<SpotGeneIds> geneIDsList){
		gene_ids=geneIDsList;
	}
	
	public DataObjForKmeansBarchart(String data_type, Map<String, Long> sourceExpIDsByName, ArrayList<Long> hyb_ids){
		this.data_type=data_type;
		this.sourceExpIDsByName = sourceExpIDsByName;
		this.hyb_ids=hyb_ids;
	}
	
	/**
	 * Row ids are 1-based positions in gene_ids, and gene_ids must already be set. One chart opens
	 * per experiment per gene: two experiments and three rows give six frames, each under its own
	 * loading window.
	 */
	public void launchBarchart(ArrayList<Integer> rowID){
		if(rowID.size()==0){
			ClUtils.Message("For this function you must select some genes first.");
			return;
		}
		if(rowID.size()>5){
			ClUtils.Message("Please choose 5 genes or less for the barchart.");
			return;
		}
					
			
			for(String exp_name: sourceExpIDsByName.keySet()){
				for(int i=0; i<rowID.size(); i++){
					Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading Bar Chart...");
					SpotGeneIds spot_gene_ids = gene_ids.get(rowID.get(i)-1);
					new GeneBarChartInternalFrame(spot_gene_ids, spot_gene_ids.getSpotId(), exp_name, data_type, hyb_ids);
					loading_splash_window.dispose();
				}
			}
	}
}
