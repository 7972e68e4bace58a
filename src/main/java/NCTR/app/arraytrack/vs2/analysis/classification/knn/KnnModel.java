/*
 * Runs k-nearest-neighbour classification through R and keeps the results as a model node. Each
 * create*Cmd method writes a header of R variable assignments and then appends one R script file.
 * After R runs, readTrainingResultsData parses result.txt in a fixed block order: predictions,
 * confusion table, probabilities, then the fitting section. The parsed arrays drive the HTML
 * reports in showInfo. save and load read and write the binary model in the same field order, and
 * a static counter shared by all instances numbers the node names.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

class KnnModel extends Model
{
	/**
	 * Shared by every KnnModel; the constructor increments it and delete decrements it, so with
	 * two live models and one deleted the next node is named "KNN 2" again.
	 */
	private static int m_KnnCount = 0;	
	
	// File for Knn implementation in R
	private static final String KNNLOOR = "KnnLoo.R";
	/**
	 * Each script is appended after the variable header by its matching create*Cmd method.
	 */
	private static final String KNNAUTOR = "KnnAuto.R";
	private static final String KNNKFOLDR = "KnnKFold.R";
	private static final String KNNMONTECARLO = "KnnMonteCarlo.R";
	private static final String KNNCUSTOMR = "KnnCustom.R";
	private static final String KNNNOVALIDATIONR = "KnnNovalidation.R";
	private static final String KNNTESTR = "KnnTest.R";
	
	protected static final String TAG = "MODEL/KNN MODEL";
	
	/**
	 * Indexed [test row][run]; in Monte Carlo validation the row is a test index that
	 * getProbabilities maps back to a sample through the ID map.
	 */
	private float m_prob[][] = null; // probabilities read from the R result file in validation
	
	/**
	 * One value per sample, filled by readFittingResult; stays null for methods whose result file
	 * has no fitting section.
	 */
	private float m_FittingProb[] = null; // probabilities read from the R result file in fitting.
	
	/**
	* Constructor of KNN model node with given parameters
	 * @param knnP KNN parameters
	**/ 
	public KnnModel(KnnParameters knnP)
	{
		// The name is built before the increment, so the first model is "KNN 1".
		super("KNN " + (m_KnnCount + 1));
		setParameters(knnP);
		m_KnnCount ++;
	}	
	
	public String getModelTag()
	{
		return TAG;
	}

	
	/**
	* do KNN analysis
	**/
	public static void doKNN(KnnParameters knnP)
	{
		KnnModel node = new KnnModel(knnP);
		node.buildModel();
	}	
	

	/**
	 * get node icon
	 */
	public ImageIcon getIcon()
	{
		// Status 1 is set once results have been read or a prediction thread has finished.
		if(getStatus() == 1)
			return icon_Knn;
		else
			return icon_Stop;
	}	
	
	/**
	 * Delete the classification, the count decreases by 1
	 */
	public void delete()
	{
		m_KnnCount--;
	}
	
	protected void readFittingResult(BufferedReader br) throws IOException
	{
		// Only methods 1, 2, 3 and 5 have a fitting block; for any other method nothing is read
		// and the fitting arrays are left as they were.
		switch(getParameters().getMethod())
		{
		case 1:
		case 2:
		case 3:
		case 5:
			int pre[] = new int[getSampleSize()];
			float prob[] = new float[getSampleSize()];
			setFittingPredictions(pre);
			// The arrays are stored before they are filled, so the model sees the values the loops
			// below write into them.
			setFittingProbabilities(prob);
			for(int i = 0; i < pre.length; i++)
			{
				String line = br.readLine();				
				// A missing line gives null and a bad line gives NumberFormatException, which is
				// not an IOException and so passes through the IOException handler in
				// readTrainingResultsData.
				pre[i] = Integer.parseInt(line);
			}
			for(int i = 0; i < prob.length; i++)
			{
				String line = br.readLine();				
				prob[i] = Float.parseFloat(line);
			}
			// construct confusion table
        	int actual[] = new int[pre.length];
        	for(int i = 0; i < pre.length; i++)
        	{
        		actual[i] = getClassIDofSample(i);
        	}
        	// Compares each sample's actual class ID with its fitted prediction.
        	m_fittingConfusion = calculateConfusionTable(actual, pre, getNumberOfClasses());
			break;
		}
	}
	
	public void setFittingProbabilities(float prob[])
	{
		m_FittingProb = prob;
	}
	
	@Override
   	public File predictData(final ArrayList<String> sample_names, final ArrayList<String> geneIDs, final ArrayList<double[]> data) throws IOException
	{
		File workPath = super.predictData(sample_names, geneIDs, data);
		// When the superclass returns null, no thread starts and null is returned.
		if(workPath != null)
		{
			final KnnModel node = this;
			// R runs in the background, so workPath is returned before any predictions exist.
			new Thread()
			{
				public void run()
				{
					try
					{
						// The order matters: the training data must be on disk before R runs, and
						// result.txt exists only after R finishes.
						saveTrainingData(workPath, getTrainingData(), getClassIDs());
						RCaller.runRcmd(workPath);
						// One slot per input row; readTestResults fills both arrays in place.
						int pID[] = new int[data.size()];
	    				float prob[] = new float[data.size()];
						readTestResults(workPath, pID, prob);		
						KnnPredictions newnode = new KnnPredictions("Prediction " + (node.getChildCount() + 1), sample_names, pID, prob);
						ClassificationFrame.insertIntoTree(newnode, node);
						newnode.showInfo();
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(ClassificationFrame.getInstance(), e.getMessage());
					}
					finally
					{
						// Runs on success and on failure, so the task always ends and the node
						// shows the active icon again.
						ClassificationFrame.endTask();
						node.setStatus(1);
					}

				}
			}.start();
		}
		return workPath;

	}
	
	public boolean showInfo()
	{
		super.showInfo();
        String html = addModelHeaderInfo();
        
        // For validation method 5, K here is the optimal K that readTrainingResultsData stored.
        html += "<h2>The number of neighbors: K = " + getK() + "</h2>\n";
                
        // add validation results
        html += addValidationInfo();

        // add fitting results
        html += addFittingInfo();

		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
        ClassificationFrame.showPane(pane);
		return true;
	}
		
	protected float getFittingProbabilities(int index)
	{
		return m_FittingProb[index];
	}
		
	/**
	* write data of prediction by fitting
	**/	
	protected String addFittingPredictionReport()
	{
		String html = "";
		html += "<h2>Prediction:</h2>\n";
		html += "<table width=\"600\" border=\"1\">\n";
		html += "<tr>\n<td width=\"200\">Name of Sample </td>\n<td width=\"150\">Class ID (Actual) </td>\n";

		html += "<td width=\"150\">Class ID (Predicted) </td>\n";
		html += "<td width=\"150\">Probability</td>\n";
		html += "</tr>\n";

		int nSamples = getSampleSize();
		
		for(int i = 0; i < nSamples; i++)
		{
			html += "<tr>\n";
			html += "<td>" + getSampleID(i) + "</td>\n";
			html += "<td>" + getClassIDofSample(i) + "</td>\n";
			int preId = getFittingPredictionID(i);
			float prob = getFittingProbabilities(i);
			// A prediction ID of 0 marks a sample with no prediction, and both cells are left
			// blank.
			if(preId == 0)
			{
					html += "<td></td>\n<td></td>\n";
			}
			else
			{
					html += "<td>" + preId + "</td>\n";
					html += "<td>" + prob + "</td>\n";
			}
			
			html += "</tr>\n";
		}		
		html += "</table>\n";
		return html;
	}
	
	protected String addPredictionReport()
	{
		String html = "";
		html += "<h2>Prediction:</h2>\n";
		html += "<table width=\"600\" border=\"1\">\n";
		html += "<tr>\n<td width=\"200\">Name of Sample </td>\n<td width=\"150\">Class ID (Actual) </td>\n";
		// Adds a predicted and probability column pair per run; with 3 runs the header has 2 + 6 =
		// 8 columns.
		for(int i = 0; i < getRuns(); i++)
		{
			html += "<td width=\"150\">Class ID (Predicted) </td>\n";
			html += "<td width=\"150\">Probability</td>\n";
		}
		html += "</tr>\n";

		int nSamples = getSampleSize();
		// Method 4 reports only the test samples rather than the whole sample set.
		if(getValidationMethod() == 4)
			nSamples = getNumTestSamples();
		
		for(int i = 0; i < nSamples; i++)
		{
			html += "<tr>\n";
			html += "<td>" + getSampleID(i) + "</td>\n";
			html += "<td>" + getClassIDofSample(i) + "</td>\n";
			for(int j = 0; j < getRuns(); j++)
			{
				int preId = getPredictionID(i, j);
				float prob = getProbabilities(i, j);
				if(preId == 0)
				{
					html += "<td></td>\n<td></td>\n";
				}
				else
				{
					html += "<td>" + preId + "</td>\n";
					html += "<td>" + prob + "</td>\n";
				}
			}
			html += "</tr>\n";
		}		
		html += "</table>\n";
		return html;
	
	}
																                                          
	/**
	 * Reads the fields in the same order save writes them: header, K, training data, Monte Carlo
	 * ID map, probabilities, common part.
	 */
	public static KnnModel load(DataInputStream in) throws IOException
    {
    	KnnParameters knnP = new KnnParameters();
    	// Constructing the node also increments the shared name counter.
    	KnnModel newnode = new KnnModel(knnP);
    	int[] nSnG = newnode.readModelHeader(in);
    	knnP.setK(in.readInt());
    	knnP.setDataSet(readTrainingData(in, nSnG[0], nSnG[1]), 'T');
    	newnode.setMonteCarloIDs(readMonteCarloIdMap(in, knnP.getMethod()));
    	newnode.readProbabilities(in);
    	readModelCommonPart(in, newnode, nSnG[1], nSnG[0]); 	
    	return newnode;    	    	
    }

	// write probabilities data to the stream
	private void writeProbabilities(DataOutputStream out) throws IOException
	{
		// Row width is taken from the first row, so every row is assumed to have the same length;
		// a null matrix throws here, and save reports the error in a dialog.
		for(int i = 0; i < m_prob.length; i++)
		{
			for(int j = 0; j < m_prob[0].length; j++)
			{
				out.writeFloat(m_prob[i][j]);
			}
		}
	}
	
	// read probabilities data from the stream
	private void readProbabilities(DataInputStream in) throws IOException
	{
		// The matrix size comes from the test sample count and number of runs already known from
		// the header, so it must match what writeProbabilities wrote.
		setProbabilities(new float[getNumTestSamples()][getRuns()]);
		for(int i = 0; i < m_prob.length; i++)
		{
			for(int j = 0; j < m_prob[0].length; j++)
			{
				m_prob[i][j] = in.readFloat();
			}
		}
	}


	public void writeTrainingData(DataOutputStream out) throws IOException
	{
		ArrayList<double[]> data = getTrainingData();
		// Null training data writes nothing; the row width is taken from the first row.
		if(data != null)
		{			
         	for(int i = 0; i < data.size(); i++)
         	{
         		for(int j = 0; j < data.get(0).length; j++)
         		{
         			out.writeDouble(data.get(i)[j]);
         		}
         	}
		}
	}
	
	
	/**
	 * write model data to the selected file
	 */
	public File save()
	{
		try
		{
			// Every path returns null; the file chosen by the superclass is used only inside this
			// method.
			File selFile = super.save();
			if(selFile != null)
			{
				DataOutputStream out = writeModelHeader(selFile);
				out.writeInt(getK());
				writeTrainingData(out);
             	writeMonteCarloIdMap(out);
             	writeProbabilities(out);             						
				writeModelCommonPart(out, this);
             	// Reached only when every part was written; any exception shows a message dialog
             	// and leaves the save status unchanged.
             	setSaveStatus(true);
            }
		}
		catch(Exception e)
		{				
			JOptionPane.showMessageDialog(ClassificationFrame.getInstance(), e.getMessage());
		}
		return null;
	}
	
	public int getK()
	{
		return ((KnnParameters) getParameters()).getK();
	}
	
	
	public void readTrainingResultsData(File workPath) throws IOException
	{
		try
    	{
			File resultFile = new File(workPath, "result.txt");
			BufferedReader br = new BufferedReader(new FileReader(resultFile));
			// Rows are test samples and columns are runs; the arrays are stored before parsing
			// fills them.
			int pre[][] = new int[getNumTestSamples()][getRuns()];
			float prob[][] = new float[getNumTestSamples()][getRuns()];
			setPredictions(pre);
			setProbabilities(prob);
			// Method 5 puts the chosen K on the first line, replacing the parameter K, and method
			// 3 puts its ID map block first.
			if(getValidationMethod() == 5)
			{
				// Find the optimal K
				int optK = Integer.parseInt(br.readLine());
				((KnnParameters)getParameters()).setK(optK);
			}
			else if(getValidationMethod() == 3)
			{
				readMonteCarloIdMapFromResult(br);
			}
			for(int i = 0; i < pre.length; i++)
			{
				String line = br.readLine();
				// One tab-separated value per run; with 2 runs, a line "1\t2" gives pre[i][0] = 1
				// and pre[i][1] = 2.
				String vals[] = line.split("\t");
				for(int j = 0; j < getRuns(); j++)
				{
					pre[i][j] = Integer.parseInt(vals[j]);
				}
			}
			// The confusion block lies between the predictions and the probabilities, so the read
			// order must not change.
			readConfusionFromResult(br);
			for(int i = 0; i < prob.length; i++)
			{
				String line = br.readLine();
				String vals[] = line.split("\t");
				for(int j = 0; j < getRuns(); j++)
				{
					prob[i][j] = Float.parseFloat(vals[j]);
				}
			}
			// The fitting block comes last, after the validation probabilities.
			readFittingResult(br);
			br.close();
			setStatus(1);
    	}
		catch(IOException ex)
	    {
	   		// Replaces the I/O message with the R log, which holds the reason R failed.
	   		throw new IOException(readRLog(workPath));
	    }

	}
	
	public void setProbabilities(float prob[][])
	{
		m_prob = prob;
	}
	
	// In Monte Carlo validation the probabilities are stored per test index, so the sample row is looked up in the ID map.
	public float getProbabilities(int row, int run)
	{
		// Searches column run of the ID map for the test index holding this sample; if idMap[2][0]
		// == 5, then getProbabilities(5, 0) returns m_prob[2][0], and it returns 0 when the sample
		// was not tested in that run.
		if(getValidationMethod() == 3)
		{
			int[][] idMap = getMonteCarloIDMap();
			for (int i = 0; i < idMap.length; i++)
				if (idMap[i][run] == row)
				{
					return(m_prob[i][run]);
				}
			return 0;
		}
		else
			return m_prob[row][run];
	}
	
	public int readTestResults(File workPath, int cl[], float[] prob) throws IOException
	{
		int k = 0;
		try
		{
			File resultFile = new File(workPath, "result.txt");
			BufferedReader br = new BufferedReader(new FileReader(resultFile));
			// The file layout is K, then one class line per row, then one probability line per
			// row.
			k = Integer.parseInt(br.readLine());
			for(int i = 0; i < cl.length; i++)
			{
				cl[i] = Integer.parseInt(br.readLine());
			}
			
			 for(int i = 0; i < cl.length; i++)
		     {
				prob[i] = Float.parseFloat(br.readLine());
		     }
			 return k;
		}
		catch(Exception e)
	    {
	   		// Any failure, including parse errors and a missing file, is reported with the R log
	   		// text.
	   		throw new IOException(readRLog(workPath));
	    }
	}
	

	public void createTestCmd(File workPath, ArrayList<double[]> data) throws IOException
	{
		// Defines the training and prediction matrix sizes for the test script; cols is the gene
		// count plus one.
		String Rcmd = "rowsT <- " + getSampleSize() + ";\n";
		Rcmd += "colsT <-" + (getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "optK <- " + getK() + "\n";
		Rcmd += "rowsV <- " + data.size() + ";\n";
		// The prediction width is taken from the first row, so empty data throws
		// IndexOutOfBoundsException.
		Rcmd += "colsV <- " + data.get(0).length + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNTESTR);
	}
		
	/**
	 * Create Rcmd for Leave One Out
	 * "KnnLoo.R" is the R-code file appended for Leave One Out.
	 * 
	 **/
	public void createLooCmd(File workPath) throws IOException
	{
		String Rcmd = "rows <- " + getSampleSize() + ";\n";
		Rcmd += "cols <-" + (getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "optK <- " + getK() + "\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNLOOR);
	}
	
	/**
	 * Create Rcmd for Auto K
	 **/
	public void createAutoCmd(File workPath) throws IOException
	{
		KnnParameters knnP = (KnnParameters)getParameters();
		// Auto-K uses the training set size and the from and to bounds of the K search instead of
		// a fixed K.
		String Rcmd = "rows <- " + knnP.getSampleSize('T') + ";\n";
		Rcmd += "cols <-" + (knnP.getGeneIDSize() + 1) + ";\n";
		Rcmd += "from <- " + knnP.getFrom() + ";\n";
		Rcmd += "to <- " + knnP.getTo() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNAUTOR);
	}
	
	/**
	 * Create Rcmd for KFold Cross Validation
	 **/
	public void createKFoldCmd(File workPath) throws IOException
	{
		String Rcmd = "rows <- " + getSampleSize() + ";\n";
		Rcmd += "cols <-" + (getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "optK <- " + getK() + ";\n";
		// Folds, runs and seed let the R script repeat the same fold splits.
		Rcmd += "folds <- " + getFolds() + ";\n";
		Rcmd += "runs <- " + getRuns() + ";\n";
		Rcmd += "seed <- " + getSeed() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNKFOLDR);
	}
	

	/**
	 * Create Rcmd for Monte Carlo Command
	 **/
	public void createMonteCarloCmd(File workPath) throws IOException
	{
		String Rcmd = "rows <- " + getSampleSize() + ";\n";
		Rcmd += "cols <-" + (getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "optK <- " + getK() + ";\n";
		Rcmd += "runs <- " + getRuns() + ";\n";
		Rcmd += "seed <- " + getSeed() + ";\n";
		// nV is the number of samples held out in each Monte Carlo run.
		Rcmd += "nV <- " + getNumTestSamples() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNMONTECARLO);
	}
	
	public void createCustomCmd(File workPath) throws IOException
	{
        // The matrix holds training and validation samples stacked together, with nV marking the
        // validation part.
        int rows = getParameters().getSampleSize('T') + getParameters().getSampleSize('V');
		String Rcmd = "rows <- " + rows + ";\n";
		Rcmd += "cols <-" + (getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "nV <- " + getNumTestSamples() + ";\n";
		Rcmd += "optK <- " + getK() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNCUSTOMR);
	}
	
	public void createNovalidationCmd(File workPath) throws IOException
	{
		// Gives only the data size and K, because this method fits without holding samples out.
		String Rcmd = "rows <- " + getSampleSize() + ";\n";
		Rcmd += "cols <-" + (getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "optK <- " + getK() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, KNNNOVALIDATIONR);
	}
}
