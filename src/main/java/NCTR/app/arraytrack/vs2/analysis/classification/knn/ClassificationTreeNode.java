/*
 * Base node type for the classifier's Swing tree: it holds a display name as the user object, an
 * optional numeric ID and a status code, and it orders nodes by that name. It brings the main
 * frame forward before a node's view is shown, and it prompts the user to rename the node, then
 * tells the frame the node changed. It also turns actual and predicted class labels into a
 * confusion table, and it renders that table and the two-class performance metrics as HTML.
 * Subclasses override the icon, popup menu and info view.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class for the nodes of the classification tree.
 */
public class ClassificationTreeNode extends DefaultMutableTreeNode implements Comparable<ClassificationTreeNode>
{

	/**
	 * The loader is used to find the images under imgPath, so the images must sit on the same
	 * class path as ClassificationTreeRenderer.
	 */
	protected static final ClassLoader cl = ClassificationTreeRenderer.class.getClassLoader();
	static final String imgPath = "NCTR/app/arraytrack/vs2/analysis/classification/knn/images/";
    
	/**
	 * These are instance fields, so every node loads its own copies of the images when it is
	 * created; subclasses only pick one in getIcon.
	 */
	final ImageIcon icon_Stop = new ImageIcon(cl.getResource(imgPath+"Stop.gif"));
	final ImageIcon icon_Knn = new ImageIcon(cl.getResource(imgPath+"knn.jpg"));
	final ImageIcon icon_Project = new ImageIcon(cl.getResource(imgPath+"cproject.jpg"));
	final ImageIcon icon_Lda = new ImageIcon(cl.getResource(imgPath+"knn.jpg"));
	final ImageIcon icon_ModelFolder = new ImageIcon(cl.getResource(imgPath+"model.jpg"));
	
	final ImageIcon icon_Prediction = new ImageIcon(cl.getResource(imgPath+"Prediction.gif"));
	final ImageIcon icon_DataFile = new ImageIcon(cl.getResource(imgPath+"data_table.gif"));
	final ImageIcon icon_DataFolder = new ImageIcon(cl.getResource(imgPath+"Data.jpg"));
	
	static final int borderWidth = 1;
	/**
	 * Both stay -1 until set: m_id is only assigned by the two-argument constructor, and m_status
	 * only by setStatus.
	 */
	int m_id = -1;	
	int m_status = -1;
		
	/**
	 * Constructor of the TreeNode class
	 * @param s
	 * @param id
	 */
	public ClassificationTreeNode(String s,int id) {
		super(s);
		m_id = id;
	}
	
	/**
	 * Constructor
	 * @param s
	 */
	public ClassificationTreeNode(String s) {
		super(s);
	}
	
	/**
	 * Get the PopupMenu of the node
	 * @return the popupmenu 
	 */
	public JPopupMenu getPopupMenu() {
		// The base node has no menu and no icon; DataFileNode and DataTreeFolder return their own.
		return null;
	}
	
	/**
	 * Get the corresponding Icon of the node according to the object type.
	 * @return the icon for the node
	 */
	public ImageIcon getIcon() {
		return null;
	}
	
	/**
	 * Display the nodes information
	 * @return true if the info is displayed completely, false otherwise.
	 */
	public boolean showInfo() {
		// The frame is restored and raised on every call, even when the view is left as it is.
		ClassificationFrame.getInstance().setState(Frame.NORMAL);
		ClassificationFrame.getInstance().toFront();
		// If the node is already the current view and is at least two levels below the root, it
		// returns false so that callers can skip rebuilding the view; otherwise the node becomes
		// the current view.
		if (getUserObject().toString().equals(ClassificationFrame.getCurrentView()
		) && getLevel() >= 2)
			return false;
		ClassificationFrame.setCurrentView(getUserObject().toString());
		return true;
	}
		
	/**
	 * Rename the node
	 */
	public void rename() {
		// The dialog returns null on cancel, and then nothing changes; any other result, including
		// an empty string, becomes the new name.
		Object newname = JOptionPane.showInputDialog(ClassificationFrame.getInstance(),
				"Enter a new name:", getUserObject().toString());
		if ( newname != null ) {
			setUserObject(newname);
			ClassificationFrame.treeNodeChanged(this);
		}
	}
	
	/**
	 * Get the unique ID associated with the node.
	 * @return the node ID.
	 */
	public int getID() {
		return m_id;
	}
	
	/**
	 * Set the node's status
	 * @param status
	 */
	public void setStatus(int status) {
		m_status = status;
	}
	
	/**
	 * Get the node's status
	 * @return the status code
	 */
	public int getStatus() {
		return m_status;
	}

	public int[][] calculateConfusionTable(int[] actual, int[] predicted, int numClass) {
		
		// Labels are 1-based: actual[i]=2 with predicted[i]=1 increments confusion[1][0]. Rows are
		// actual classes and columns are predicted classes. Any label outside 1..numClass throws
		// ArrayIndexOutOfBoundsException, and predicted must be at least as long as actual.
		int[][] confusion = new int[numClass][numClass];
		for(int i=0;i<numClass;i++) {
			for(int j=0;j<numClass;j++) {
				confusion[i][j]=0;
			}
		}
		
		for(int i=0;i<actual.length;i++) {
			confusion[actual[i]-1][predicted[i]-1]++;
		}
		
		return confusion;
	}


	@Override
	public int compareTo(ClassificationTreeNode other) {
		// The order is plain case-sensitive String order on the names, so "Zeta" sorts before
		// "alpha".
		String mname =this.getUserObject().toString();
		String name2 = other.getUserObject().toString();
		
		return mname.compareTo(name2);
	}
	
	/**
	 * Add confuse table to the report
	 * @param confusion confuse table
	 * @param numClass class number
	 * @return the string of confuse report
	 */
	protected String addConfuseTableReport(int[][] confusion, int numClass) {
		// It returns an empty string for a null table. numClass must match the table's size,
		// because every row and column up to numClass is read.
		String html="";	
		if(confusion!=null) {
			html += "<h2>Confusion Table:</h2>";
			html += "<table width=\"" + 100*(numClass+1)+ "\""+ "border=\""+borderWidth+"\">\n";
		
			html += "<tr>\n<td width=\"50\" colspan=\"2\" rowspan=\"2\">\n</td>\n<td colspan=\""+numClass+"\" align=center><b>Predicted</b></td></tr>";
			for(int i=0; i<numClass; i++) {
				html += ("<td width=\"50\" align=center>Class " + (i+1));
				if(numClass==2) {
					if(i==0)
						html+=" (Negative)";
					else
						html+=" (Positive)";
				}
				html +="</td>\n";
			}
			html += "</tr>\n";

			// The Actual cell spans all numClass body rows, so class 1's row is built separately
			// from the rows of classes 2..numClass.
			html += ("<tr>\n<td rowspan=\"" + numClass + "\" align=center><b>Actual</b></td>");
			html += ("<td align=center>Class 1");		
			if(numClass==2)
				html += " (Negative)";
			html += "</td>\n";
		
			for (int j=0; j<numClass; j++) {
				html += ("<td align=center>" + confusion[0][j] + "</td>\n");
			}
		
			for (int i=1;i<numClass;i++) {
				html += "<tr>\n";
				html += ("<td align=center>Class " + (i+1));
				if(numClass==2)
					html += " (Positive)";
			
				html += "</td>\n";
				for (int j=0; j<numClass; j++) {
					html += ("<td align=center>" + confusion[i][j] + "</td>\n");
				}
			
				html += "</tr>\n";
			}
		
			html += "</table>\n";
			return html;
		}
		else
			return html;
	}
	
	/**
	 * Add performance report for 2 class problem
	 * @param confusion confuse table
	 * @return the performance report string
	 */
	protected String addPerformanceReport(int numClass, int numOfsamples, int[][] confusion) {
		String html="";
		// Class 1 is read as negative and class 2 as positive, with rows actual and columns
		// predicted; for three or more classes the result is an empty string.
		if(numClass<3) {
			html += "<h2>Performance Report:</h2>";
			html += "<table width=\"" + 300 + "\" "+ "border=\""+borderWidth+"\">\n";
			html += ("<tr>\n<td width=\"200\"> Metric  </td>\n"
				+"<td width=\"100\"> Value </td>\n</tr>\n");
		
			// Example: table [[40,10],[5,45]] with 100 samples gives accuracy 85.00%, sensitivity
			// 45/50=90.00% and specificity 40/50=80.00%. Each ratio is computed in double, so a
			// zero denominator yields NaN or Infinity in the text rather than an exception.
			double tmp = 100.0 * (confusion[0][0]+confusion[1][1])/numOfsamples;
			html += ("<tr>\n<td>Accuracy</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * (confusion[1][1]) / (confusion[1][1]+confusion[1][0]);
		
			double sensitivity=tmp;
			html += ("<tr>\n<td>Sensitivity</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * (confusion[0][0]) / (confusion[0][0]+confusion[0][1]);
			double specificity=tmp;
			html += ("<tr>\n<td>Specificity</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * (confusion[1][1] + confusion[1][0]) / numOfsamples;
			html += ("<tr>\n<td>Prevalence</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * confusion[1][1] / (confusion[0][1]+ confusion[1][1]);
			html += ("<tr>\n<td>Positive predictivity value</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * confusion[0][0] / (confusion[1][0]+ confusion[0][0]);
			html += ("<tr>\n<td>Negative predictivity value</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * confusion[0][1] / (confusion[0][0]+ confusion[0][1]);
			html += ("<tr>\n<td>False positive rate</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			tmp = 100.0 * confusion[1][0] / (confusion[1][0]+ confusion[1][1]);
			html += ("<tr>\n<td>False negative  rate</td><td>" + String.format("%.2f%%",tmp) + "</td></tr>\n");
		
			// Matthews coefficient: (TP*TN - FP*FN) over the square root of the four marginal
			// products. For the example above that is (45*40 - 10*5)/sqrt(55*50*50*45) =
			// 1750/2487.5, which prints as 0.70. A zero product prints NaN.
			tmp = Math.sqrt((confusion[1][1]+confusion[0][1]) *
				(confusion[1][1]+confusion[1][0]) *
				(confusion[0][0]+confusion[0][1]) *
				(confusion[0][0]+confusion[1][0]));
		
			if (tmp != 0.0) {
				tmp = (confusion[1][1] * confusion[0][0] - confusion[0][1] * confusion[1][0])
					/ (tmp);
			} else {
				tmp = Double.NaN;
			}
		
			html += ("<tr>\n<td>Matthew's correlation coefficient </td><td>" +
				String.format("%.2f",tmp) + "</td></tr>\n");
		
			// Reported as the mean of sensitivity and specificity scaled to 0..1; the example
			// gives (80+90)/200 = 0.85.
			double auc=(specificity+sensitivity)/(2*100.0);
			html += ("<tr>\n<td>Area under ROC curve </td><td>" +
				 String.format("%.2f",auc)  + "</td></tr>\n");
			html += "</table>\n";
		}
		return html;
	}
}
