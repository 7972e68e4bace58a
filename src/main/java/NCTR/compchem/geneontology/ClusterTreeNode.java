/*
 * A Swing tree node that holds the data for one node of a clustered tree view: name, GO term,
 * counts, Fisher p-value, enrichment factor, layout coordinates, cluster index, table row and a
 * visibility flag. Callers set and read the values through plain accessors, and two methods round
 * the p-value and enrichment factor for display.
 */
package NCTR.compchem.geneontology;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.swing.tree.DefaultMutableTreeNode;

public class ClusterTreeNode extends DefaultMutableTreeNode {
    int	      productCount =0;
	String    name;
	String    goTerm;
    int       totalCount = 0;					
    int       nodeCount = 0;					
    int       treeCluster;
    /**
     * Starts at -1 until setTableRow assigns a row.
     */
    int       tablerow =-1;
    double    x = 0.0;
    double    y = 0.0;
    double    PValue;
    int       nodeID;
    boolean   visible = true;
    double    enrichFactor;
    public boolean isVisible(){return visible;}
    public void    setNodeID(int id){nodeID = id;}
    public int     getNodeID(){return nodeID;}
    public void setTableRow(int r){tablerow = r;}
	public int getTableRow(){return tablerow;}

    public void setVisible(boolean bool){visible = bool;}

	/**
	 * Rounds enrichFactor to two decimal places using half-even rounding, so 1.2367 becomes 1.24.
	 */
	public double getDecimalEValue() {
		BigDecimal dec1 = new BigDecimal(enrichFactor);
		dec1  = dec1.setScale(2, BigDecimal.ROUND_HALF_EVEN);
		return dec1.doubleValue();
	}

	/**
	 * Keeps three significant digits, so 0.000123456 becomes 0.000123.
	 */
	public double getDecimalPValue() {
		BigDecimal dec1 = new BigDecimal(PValue);
		dec1 = new BigDecimal(PValue, new MathContext(3));
		return dec1.doubleValue();
	}

    public void setX(double xx) {
    	x = xx;
	}

    public void setY(double yy) {
    	y = yy;
	}

	public void setTreeCluster(int order){
		treeCluster = order;
    }

    public int getTreeCluster() {
    	return treeCluster;
	}
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
	public void setFisherPValue(double p) {
		PValue = p;
	}
	public double getFisherPValue() {
		return PValue;
	}
	public void setEnrichFactor(double p) {
		enrichFactor = p;
	}
	public double getEnrichFactor() {
		return enrichFactor;
	}
	public void setName(String n){
		name = n;
	}
	public String getName(){
		return name;
	}
    public void setNodeCount(int n) {
		nodeCount = n;
	}
    /**
     * Returns nodeCount, the value given to setNodeCount, not totalCount.
     */
    public int getCount() {
		return nodeCount;
	}
	public String getGoTerm(){
		return goTerm;
	}
	public void setGoTerm(String term){
		goTerm = term;
	}
	
}
