package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.util.ArrayList;

/* ---------------------------------------------- */
/* KnnParameters class.     					*/
/* Parameters of a KNN analysis: a fixed k or a range of k to search.
 * */
/* ---------------------------------------------- */
public class KnnParameters extends Parameters{
	int m_k = 5;
	/**
	 * The dialog sets from and to only in dynamic mode; otherwise they stay -1.
	 */
	int m_from = -1;
	int m_to = -1;
	/**
	 * Fields ending in _t hold training data and those ending in _v hold validation data.
	 */
	ArrayList<String> samples_t = null;
	ArrayList<Integer> classIDs_t = null;
	ArrayList<double[]> data_t = null;		// train data
	ArrayList<String> geneIDs = null;
	ArrayList<String> samples_v = null;
	ArrayList<Integer> classIDs_v = null;
	ArrayList<double[]> data_v = null;		// validation data
	
	public void setK(int k){
		this.m_k = k;
	}
	
	public int getK(){
		return m_k;
	}
	
	public void setFrom(int from){
		this.m_from = from;
	}
	
	public int getFrom(){
		return m_from;
	}
	
	public void setTo(int to){
		this.m_to = to;
	}
	
	public int getTo(){
		return m_to;
	}
}
