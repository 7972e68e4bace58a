/*
 * Draws each node of a tool tree with an icon and a tooltip chosen from the node's text. Each call
 * first lets the default renderer fill in text and selection colours. It then sets an arrow icon
 * as the default and checks the text against a chain of substring, prefix and exact tests. The
 * first test that matches wins, so the order of the branches decides which icon a label gets.
 * Nodes whose text matches nothing fall back to a check of the node's user object type.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.normalization.NormMethodDescr;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MyIconRenderer extends DefaultTreeCellRenderer
{
    public MyIconRenderer()
    {
	// A white line border goes around every rendered cell.
	setBorder(BorderFactory.createLineBorder(Color.WHITE));
    }

    public Component getTreeCellRendererComponent(JTree tree,
						  Object value,
						  boolean sel,
						  boolean expanded,
						  boolean leaf,
						  int row,
						  boolean hasFocus)
    {
	// The superclass sets the label text, colours and selection look first; the branches below
	// only override the icon and tooltip. The value is cast to DefaultMutableTreeNode, so other
	// node types would throw ClassCastException.
	super.getTreeCellRendererComponent(tree, value, sel,
					   expanded, leaf, row,
					   hasFocus);
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	String nodeStr = node.toString();
	// The arrow stays as the icon for any node that no branch below replaces, for example nodes
	// that describe normalization methods.
	setIcon(ImageIcons.getArrowIcon());

	if(nodeStr.indexOf("Scatter")!=-1) {
	    setIcon(ImageIcons.getScatterPlotIcon());
	    setToolTipText("Select data sets for scatter plot(s)");
	}
	else if(nodeStr.indexOf("MA ")!=-1) {
	    setIcon(ImageIcons.getMAPlotIcon());
	    setToolTipText("Select data sets for MA plot(s)");
	}
	else if(nodeStr.indexOf("Virtual Array")!=-1) {
	    setIcon(ImageIcons.getArrayIcon());
	    setToolTipText("Select data sets for virtual array viewer(s)");
	}
	else if(nodeStr.indexOf("BarChart")!=-1) {
	    setIcon(ImageIcons.getBarChartIcon());
	    setToolTipText("View the gene barchart panel, for selecting genes to view across multiple data sets");
	}
	else if(nodeStr.indexOf("VennDiagram")!=-1) {
	    setIcon(ImageIcons.getVennDiagramIcon());
	    setToolTipText("Venn diagram");
	}
	else if(nodeStr.indexOf("Rank")!=-1) {
	    setIcon(ImageIcons.getRankIcon());
	    setToolTipText("Select data sets for rank intensity plot(s)");
	}
	else if(nodeStr.indexOf("P-Value Plot")!=-1) {
	    setIcon(ImageIcons.getPValuePlotIcon());
	    setToolTipText("Select data sets for p value plot(s)");
	}
	else if(nodeStr.indexOf("Chip")!=-1) {
	    setIcon(ImageIcons.getChipCompLibIcon());
	    setToolTipText("View chip comparison tool");
	}
	else if(nodeStr.indexOf("SpotFire")!=-1) {
	    setIcon(ImageIcons.getSpotFireIcon());
	    setToolTipText("Spot Fire");
	}
	else if(nodeStr.startsWith("ID ")) {
	    setIcon(ImageIcons.getIdConverterIcon());
	    setToolTipText("Launch Id converter panel");
	}
	else if(nodeStr.startsWith("IPI")) {
	    setIcon(ImageIcons.getIpiIcon());
	    setToolTipText("Launch IPI library search panel");
	}
	else if(nodeStr.indexOf("Gene Library")!=-1) {
	    setIcon(ImageIcons.getGeneLibIcon());
	    setToolTipText("Launch gene library search panel");
	}
	else if(nodeStr.indexOf("Protein Library")!=-1) {
	    setIcon(ImageIcons.getProteinLibIcon());
	    setToolTipText("Launch protein library search panel");
	}
	else if(nodeStr.startsWith("Pathway Library")) {
	    setIcon(ImageIcons.getPathwayLibIcon());
	    setToolTipText("Launch pathway library search panel");
	}
	else if(nodeStr.startsWith("Orthologene Library")) {
	    setIcon(ImageIcons.getHomoIcon());
	    setToolTipText("Launch homologene library search panel");
	}
	else if(nodeStr.startsWith("GOFFA Library")) {
	    setIcon(ImageIcons.getGOFFAIcon());
	    setToolTipText("Launch GOFFA library search panel");
	}
	else if(nodeStr.startsWith("Toxicant Library")) {
	    setIcon(ImageIcons.getToxLibIcon());
	    setToolTipText("Launch the toxicant library search panel");
	}
	else if(nodeStr.startsWith("EDKB Library")) {
	    setIcon(ImageIcons.getEDKBLibIcon());
	    setToolTipText("Launch the Endocrine Disrupter Knowledge Base search tool");
	}
	else if(nodeStr.startsWith("SNP Library")) {
	    setIcon(ImageIcons.getSNPLibIcon());
	    setToolTipText("Launch the SNP library search tool");
	}
	else if(nodeStr.startsWith("QTL Library")) {
	    setIcon(ImageIcons.getQTLLibIcon());
	    setToolTipText("Launch the QTL library search tool");
	}
	else if(nodeStr.startsWith("Microbial Library")) {
	    setIcon(ImageIcons.getMicrobialLibIcon());
	    setToolTipText("Launch the Microbial library search tool");
	}
	else if(nodeStr.startsWith("Libraries")) {
	    setIcon(ImageIcons.getBookIcon());
            setToolTipText(null); 
	}
	else if(nodeStr.indexOf("Updat")!=-1) {
	    setIcon(ImageIcons.getUpdateIcon());
	    setToolTipText("Update the database");
	}
	else if(nodeStr.indexOf("Export")!=-1) {
	    setIcon(ImageIcons.getDatabaseExportIcon());
	    setToolTipText("Export from the database");
	}
	else if(nodeStr.indexOf("SVM")!=-1) {
	    setIcon(ImageIcons.getImageIcon("svmicon.gif"));
	    setToolTipText("Support Vector Machine");
	}
	else if(nodeStr.indexOf("Hierarchical")!=-1) {
	    setIcon(ImageIcons.getHCAIcon());
	    setToolTipText("Launch Hierarchical Clustering Analysis tool");
	}
	else if(nodeStr.indexOf("Principal")!=-1 || nodeStr.indexOf("PCA")!=-1) {
	    setIcon(ImageIcons.getPCAIcon());
	    setToolTipText("Launch Principal Component Analysis tool");
	}
	else if(nodeStr.indexOf("K-Means")!=-1) {
	    setIcon(ImageIcons.getKmeansIcon());
	    setToolTipText("Launch K-Means tool");
	}
	else if(nodeStr.indexOf("Two-way ANOVA")!=-1) {
	    setIcon(ImageIcons.getTwowayANOVAIcon());
	    setToolTipText("Launch Two-way ANOVA");
	}
	else if(nodeStr.indexOf("K-NN")!=-1) {
	    setIcon(ImageIcons.getKnnIcon());
	    setToolTipText("Launch K-NN");
	}
	else if(nodeStr.indexOf("Linear Discriminant Analysis")!=-1) {
	    setIcon(ImageIcons.getLdaIcon());
	    setToolTipText("Launch LDA");
	}
	else if(nodeStr.indexOf("Cluster")!=-1){
	    setIcon(ImageIcons.getClusteringAnalysisIcon());
	    setToolTipText("Launch clustering analysis tool");
	}
	else if(nodeStr.indexOf("Quality Tools")!=-1){
	    setIcon(ImageIcons.getQualityIcon());
	}
	else if(nodeStr.indexOf("Quality Control")!=-1){
	    setIcon(ImageIcons.getQualityControlIcon());
	    setToolTipText("Launch quality control panel");
	}
	else if(nodeStr.indexOf("Quality Filter")!=-1){
	    // Quality filtering shares the quality-control icon and differs only in its tooltip.
	    setIcon(ImageIcons.getQualityControlIcon());
	    setToolTipText("Quality filtering");
	}
	else if(nodeStr.indexOf("Normalization Methods")!=-1){
	    setIcon(ImageIcons.getNormIcon());
	}
	else if(nodeStr.indexOf("Visualization Tools")!=-1){
	    setIcon(ImageIcons.getViewerIcon());
	}
	else if(nodeStr.equals("Analysis")){
	    setIcon(ImageIcons.getAnalysisIcon());
	}
	else if(nodeStr.equals("T-Test")){
	    setIcon(ImageIcons.getTTestIcon());
	}
	else if(nodeStr.equals("ANOVA")){
	    setIcon(ImageIcons.getANOVAIcon());
	}
	else if(node.getUserObject() instanceof NormMethodDescr){
	    setToolTipText("Apply normalization method <"+
			   ((NormMethodDescr)node.getUserObject()).methodShortDescr()+">"+
			   " to one or more datasets");
	}
	else{
	    // Clears any tooltip left from the previous cell, because the same renderer component is
	    // reused for each node.
	    setToolTipText(null);
	}

	// The renderer returns itself as the component that paints this cell.
	return this;
    }
}
