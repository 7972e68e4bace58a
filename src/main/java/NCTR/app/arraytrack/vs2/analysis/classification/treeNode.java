/*
 * A tree node whose user object is its display name string and which carries a file path plus
 * fields used by different node kinds: row label column, data columns, parent ID, row/column mode,
 * class ID, status, cross-validation text and prediction result path. Static counters issue
 * sequential model and prediction numbers, and nodes sort by name.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import javax.swing.tree.DefaultMutableTreeNode;

public class treeNode extends DefaultMutableTreeNode implements Comparable<treeNode>
{
   String filePath = null;
   int id = -1;
   String crossInfo   = null;
   int status = -1;
   int row_label = -1;
   int[] data_col = null;
   int isLocalData = 1;
   int parentID    = -1;
   int rowcol      = -1;
   int classID     = -1;
   /**
    * Shared by every node and starting at 0, so the first number issued is 1.
    */
   static int MODELNUM       = 0; 
   static int PREDICTIONNUM  = 0; 
   
   /**
    * Increments before returning, so successive calls give 1, 2, 3 and so on.
    */
   static public int getModelNum() {MODELNUM++; return MODELNUM;} 
   static public int getPredictionNum() {PREDICTIONNUM++; return PREDICTIONNUM;}
   public void setClassID(int id) {this.classID = id;}
   public int getClassID() {return this.classID;}
   String predictionResult = null;
   public int getID() {return this.id;}
   /**
    * True only when the field is 0, which only the (String, String, boolean) constructor sets;
    * every other node keeps the default 1 and returns false.
    */
   public boolean isLocalData() {if (this.isLocalData==0) return true; else return false;}
   public treeNode(String s){super(s);}
   public int getParentID() {return parentID;}
   public String getPredictionResult() { return this.predictionResult;}
   public void setPredictionResult(String pfile){ this.predictionResult = pfile;}
   public treeNode(String nodeName, String sfile, int row_label_col_num, int[] data_col_nums, int pid){
    super(nodeName);
    this.filePath = sfile;    
    this.row_label = row_label_col_num;
    this.data_col = data_col_nums;
    this.parentID = pid;
   }
   
   public treeNode(String nodeName, String sfile, int pid, int row_col){
	    super(nodeName);
	    this.filePath = sfile;    
	    this.parentID = pid;
	    this.rowcol   = row_col;
	   }
   
   
   public int getRowLabel(){return this.row_label;}
   public int[] getDataCol(){return this.data_col;}
   public treeNode(String nodeName,String sfile){
   	super(nodeName);
   	this.filePath = sfile;
   }
   /**
    * The boolean's value is never read; using this signature alone marks the node so that
    * isLocalData() returns true.
    */
   public treeNode(String nodeName,String sfile, boolean b){
     super(nodeName);
     this.filePath = sfile;
     isLocalData = 0;
   }
   
   public void setFileName(String f){this.filePath=f;}
   public String getFileName(){return this.filePath;}
   public void setCrossResult(String s){this.crossInfo = s;}
   public String getCrossInfo(){return this.crossInfo;}
   /**
    * The only constructor that sets id; every other node keeps -1.
    */
   public treeNode(String nodeName,int id)
   {
   	super(nodeName);
   	this.id = id;
   }
   
   public void setStatus(int i) {this.status = i;}
   public int getStatus() {return this.status;}
   
    /**return 0 if node names are the same
     * return a positive value if node1((String)getUserObject()) is greater than node2((String)n's user object)
     * return a negative value if node1 is smaller than node2
     */
	public int compareTo(treeNode n)
	{
		// Both user objects are cast to String and compared with String.compareTo, which is
		// case-sensitive and character by character, so "SVM10" sorts before "SVM2".
		String mname = (String)getUserObject();
        String name2 = (String)n.getUserObject();
        return mname.compareTo(name2);
	}

}
