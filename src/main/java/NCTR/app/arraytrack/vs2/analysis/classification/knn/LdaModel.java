package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

class LdaModel extends Model {
	// R data objects
	private byte[] m_RData;
	/**
	 * Shared by all LDA models and used only for default names. The constructor increments it and
	 * delete decrements it, so names can repeat: after creating LDA 1 and LDA 2 and deleting one,
	 * the next model is named "LDA 2" again.
	 */
	private static int m_LdaCount = 0;
	
	// cmd template files
	private static final String LDALOOR = "LdaLoo.R";
	private static final String LDAKFOLDR = "LdaKFold.R";
	private static final String LDAKMONTECARLOR = "LdaMonteCarlo.R";
	private static final String LDANOVALIDATIONR = "LdaNovalidation.R";
	private static final String LDACUSTOMR = "LdaCustom.R";
	private static final String LDATESTR = "LdaTest.R";
	protected static final String TAG = "MODEL/LDA MODEL";
	
	/** Creates a new, not yet calculated LDA model with the given parameters.
	 * 
	 * @param ldaP the LDA parameters
	 */
	public LdaModel(Parameters ldaP){	
		// The name uses the count before it is incremented, so the first model is "LDA 1".
		super("LDA " + (m_LdaCount+1));
		setParameters(ldaP);
		m_LdaCount++;
		// -1 marks a model not yet calculated; readTrainingResultsData sets 1, the only status
		// getIcon shows with the LDA icon.
		setStatus(-1);
	}
	
	public String getModelTag(){
		return TAG;
	}

	/** Disposes this and decrements the global LDA counter */
	public void delete(){
		m_LdaCount--;
	}
	
	/** Get a icon to represent this in the tree. The color varies depending on the status of this.
	 * @return the icon
	 */
	public ImageIcon getIcon(){
		if(getStatus() == 1){
			return icon_Lda;
		}
		return icon_Stop;
	}

	/** Static method to launch a new LdaModel calculation and displays the results in the tree.
	* @param ldaP LDA-specific parameter set
	*/
	public static void doLda(Parameters ldaP) {
		new LdaModel(ldaP).buildModel();
	}

	protected String addFittingPredictionReport() {
		String html = "";
		html += "<h2>Prediction:</h2>\n";
			html += "<table width=\"600\" border=\"1\">\n";
			// header row...
			html += "<tr>\n<td width=\"200\">Name of Sample </td>\n<td width=\"150\">Class ID (Actual) </td>\n";
				html += "<td width=\"150\">Class ID (Predicted) </td>\n";
				html += "</tr>\n";
				// sample rows... loop over samples
				int nSamples = getSampleSize();
				for(int i = 0; i < nSamples; i++){
					html += "<tr>\n";
					html += "<td>" + getSampleID(i) + "</td>\n";
					// actual id's
					html += "<td>" + getClassIDofSample(i) + "</td>\n";
					// predicted id's
					int preId = getFittingPredictionID(i);
					if(preId == 0){
						html += "<td>" + "</td>\n";
						html += "<td>" + "</td>\n";
					}
					else{
						html += "<td>" + preId + "</td>\n";;
					}
					html += "</tr>\n";
				}
			html += "</table>\n";
		return html;
	}
	
	protected void readFittingResult(BufferedReader br) throws IOException{
		// Methods 1, 2, 3 and 5 read one predicted class id per sample, one per line; any other
		// method reads nothing more.
		switch (getParameters().getMethod()) {
			case 1:
				case 2:
			case 3:
				case 5: {
					int[] pre = new int[getSampleSize()];
					setFittingPredictions(pre);
					// read the result and set it
					for (int i = 0; i < pre.length; i++) {
						String line = br.readLine();
						pre[i] = Integer.parseInt(line);
					}
					// calculate confusion table
					int[] actual = new int[pre.length];
					for (int i = 0; i < pre.length; i++) {
						actual[i] = getClassIDofSample(i);
					}
					// Compares actual against fitted class ids over getNumberOfClasses classes.
					m_fittingConfusion = calculateConfusionTable(actual,pre,getNumberOfClasses());
					// done
					break;
				}
			default: {
				break;
			}
		}
	}
	
	public void readTrainingResultsData(File workPath) throws IOException{
		//read rData file
		try{
			// Reads ldaModel.RData and result.txt written in workPath; any IOException is rethrown
			// carrying the R log instead of the original message.
			File modelFile = new File(workPath, "ldaModel.RData");
			FileInputStream fstream = new FileInputStream(modelFile);
			// The buffer is sized from the file length cast to int.
			m_RData = new byte[(int)modelFile.length()];
			fstream.read(m_RData);
			fstream.close();
			//read data file
			File resultFile = new File(workPath, "result.txt");
			BufferedReader br = new BufferedReader(new FileReader(resultFile));
			// read & set the result
			int[][] pre = new int[getNumTestSamples()][getRuns()];
			setPredictions(pre);
			// Reads follow the layout of result.txt: for method 3 the Monte Carlo id map comes
			// first, then predictions, the confusion table and the fitting result.
			if(getValidationMethod() == 3){
				readMonteCarloIdMapFromResult(br);
			}
			for(int i = 0; i < pre.length; i++){
				String line = br.readLine();
				String[] vals = line.split("\t");
				for(int j = 0; j < getRuns(); j++){
					pre[i][j] = Integer.parseInt(vals[j]);
				}
			}
			// read & set the cm
			readConfusionFromResult(br);
			//read the fitting result
			readFittingResult(br);
			// close file
			br.close();
		}catch(IOException ex){
			// an exception occurred during reading, try to display the output from R
			throw new IOException(readRLog(workPath));
		}
		setStatus(1);
	}
	
	/** Writes the model to a file and updates the model's save status.
	 * 
	 * @return always null
	 */
	public File save(){
		try{
			File selFile = super.save();
			if (selFile != null) {
				// write general model info
				DataOutputStream out = writeModelHeader(selFile);
				// write R related data data
				out.writeInt(getRData().length);  //write length of Rdata
				out.write(getRData());						//write Rdata
				// write model info
				writeModelCommonPart(out, this);
				// set save status
				setSaveStatus(true);
			}
		}catch (IOException e){
			JOptionPane.showMessageDialog(ClassificationFrame.getInstance(),e.getMessage());
		}
		// Returns null even after a successful save.
		return null;
	}
	
	protected String addPredictionReport(){
		String html = "";
		html += "<h2>Prediction:</h2>\n";
			html += "<table width=\"600\" border=\"1\">\n";
				// header row...
				html += "<tr>\n<td width=\"200\">Name of Sample </td>\n<td width=\"150\">Class ID (Actual) </td>\n";
				for (int i = 0; i < getRuns(); i++) {
					html += "<td width=\"150\">Class ID (Predicted) </td>\n";
				}
				html += "</tr>\n";
				// sample rows... loop over samples / loop over runs
				int nSamples = getSampleSize();
				// Validation method 4 reports only the test samples rather than all samples.
				if (this.getValidationMethod() == 4) {
					nSamples = getNumTestSamples();
				}
				for (int i = 0; i < nSamples; i++) {
					html += "<tr>\n";
					html += "<td>"+ getSampleID(i) + "</td>\n";
					// actual id's
					html += "<td>" + getClassIDofSample(i) + "</td>\n";
					// predicted id's
					for (int j = 0; j < getRuns(); j++) {
						int preId = getPredictionID(i,j);
						// A predicted id of 0 is shown as an empty cell.
						if(preId == 0){
							html += "<td>" + "</td>\n";
						}
						else{
							html += "<td>" + preId + "</td>\n";;
						}
					}
					html += "</tr>\n";
				}
			html += "</table>\n";
			return html;
	}
	
	/** This builds a new lda model from reading a file.
	 * 
	 * @param in the filehandle
	 * @return the new ldaModel
	 * @throws IOException 
	 */
	public static Model load(DataInputStream in)  throws IOException{
		// create a lda parameter object, to call the created ldanode with some information
		Parameters ldaP = new Parameters();	// contains no data
		// Constructing this node increments m_LdaCount like any new model.
		LdaModel newnode = new LdaModel(ldaP);
		// read general model info 
		int[] nSnG = newnode.readModelHeader(in);
		// read r data
		newnode.setRData(new byte[in.readInt()]);
		in.read(newnode.getRData());
		// read model info
		readModelCommonPart(in, newnode, nSnG[1], nSnG[0]);
		return newnode;
	}
		
	public File predictData(ArrayList<String> sample_names, ArrayList<String> geneIDs, ArrayList<double[]> data) throws IOException {
		final File workPath = super.predictData(sample_names, geneIDs, data);
		if(workPath != null){
			final LdaModel node = this;
			// R runs off the calling thread; finally always ends the task and sets status 1, even
			// when R or parsing fails.
			new Thread() {
				public void run() {
					try {
						// initially recreate the model file.
						node.restoreLdaModelFile(workPath);
						RCaller.runRcmd(workPath);
						// read the results and create a new prediction node.
						int[] pID = new int[data.size()];
						node.readTestResults(workPath, pID);
						LdaPredictions newnode = new LdaPredictions("Prediction " + (getChildCount() + 1),
								sample_names, pID);
						// insert new instance in tree
						ClassificationFrame.insertIntoTree(newnode, node);
						newnode.showInfo();
					} catch (Exception e) {
						JOptionPane.showMessageDialog(ClassificationFrame
								.getInstance(), e.getMessage());
					} finally {
						ClassificationFrame.endTask();
						node.setStatus(1);
					}
				}
			}.start();
		}
		return workPath;
	}
		
	public boolean showInfo(){
		super.showInfo();
		String html = addModelHeaderInfo();
		html += addValidationInfo();
		JEditorPane pane = new JEditorPane("text/html",html);
		pane.setEditable(false);
		ClassificationFrame.showPane(pane);
		return true;
	}
		
	/** Gets the stored r data.
	 * @return the r data
	 */
	public byte[] getRData(){
		return m_RData;
	}
	
	/** Sets the stored R data.
	 * @param rdata the r data
	 */
	public void setRData(byte[] rdata){
		m_RData = rdata;
	}
	
	/** Reads the results from a prediction. Called in lda prediction of new data.
	 * @param workPath
	 * @param pID
	 * @throws IOException
	 */
	public void readTestResults(File workPath, int[] pID) throws IOException{
		try{
			// create the result file
			File resultFile = new File(workPath, "result.txt");
			// define a reader
			BufferedReader br = new BufferedReader(new FileReader(resultFile));
			// get the predictions and write them into the model
			for(int i = 0; i < pID.length; i++){
				// At end of file readLine returns null and parseInt throws; the catch turns that
				// into an IOException with the R log.
				pID[i] = Integer.parseInt(br.readLine());			
			}
		}catch(Exception e){
			throw new IOException(readRLog(workPath));
		}
	}
	
	/** Used for sending data to R. Writes R-data from data structures in memory back to the temporary files for use in R.
	 * @throws IOException
	 */
	public void restoreLdaModelFile(File workPath) throws IOException{
		try {
			File modelFile = new File(workPath,"ldaModel.RData");
			FileOutputStream out = new FileOutputStream(modelFile);
			out.write(getRData(),0,getRData().length);
			out.close();
		} catch  (Exception e) {
			throw new IOException("Can not rebuild LDA model!");
		}
	}
	
	private void checkCollinear(int nS, int nV) throws IOException{
		// Requires at least one more sample than variables; 20 genes need 21 or more training
		// samples.
		if(nS < nV + 1){
			throw new IOException("The number of variables is larger than the number of samples.");
		}
	}
	
	public void createNovalidationCmd(File workPath) throws IOException{
		checkCollinear(this.getSampleSize(), this.getParameters().getGeneIDSize());
		String Rcmd = "rows <- " + this.getSampleSize() + ";\n";
		// cols is one more than the gene count.
		Rcmd += "cols <-" + (this.getParameters().getGeneIDSize() + 1) + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, LDANOVALIDATIONR);
	}
	
	public void createKFoldCmd(File workPath) throws IOException{
		// Training size per fold uses integer division; 50 samples and 5 folds give 50*4/5 = 40.
		checkCollinear(this.getSampleSize() * (this.getFolds()-1) / this.getFolds(), this.getParameters().getGeneIDSize());
		String Rcmd = "rows <- " + this.getSampleSize() + ";\n";
		Rcmd += "cols <-" + (this.getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "seed <-" + this.getSeed() + ";\n";
		Rcmd += "k <- " + this.getFolds() + ";\n";
		Rcmd += "runs <- " + this.getRuns() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, LDAKFOLDR);
	}
	
	public void createCustomCmd(File workPath) throws IOException{
		// The custom split trains on the samples not marked 'V'.
		checkCollinear(this.getSampleSize() - this.getParameters().getSampleSize('V'), this.getParameters().getGeneIDSize());
		String Rcmd = "rows <- " + this.getSampleSize() + ";\n";
		Rcmd += "cols <-" + (this.getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "rowsV <-" + this.getParameters().getSampleSize('V') + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, LDACUSTOMR);
	}
	
	public void createMonteCarloCmd(File workPath) throws IOException{
		// Monte Carlo trains on the samples left after removing nT test samples.
		checkCollinear(this.getSampleSize() - this.getNumTestSamples(), this.getParameters().getGeneIDSize());
		String Rcmd = "rows <- " + this.getSampleSize() + ";\n";
		Rcmd += "cols <-" + (this.getParameters().getGeneIDSize() + 1) + ";\n";
		Rcmd += "seed <- " + this.getSeed() + ";\n";
		Rcmd += "nT <- " + this.getNumTestSamples() + ";\n";
		Rcmd += "runs <- " + this.getRuns() + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, LDAKMONTECARLOR);
	}
	
	public void createLooCmd(File workPath) throws IOException{
		// Leave-one-out trains on all samples but one.
		checkCollinear(this.getSampleSize() - 1, this.getParameters().getGeneIDSize());
		String Rcmd =	"rows <- " + this.getSampleSize() + ";\n";
		Rcmd += "cols <-" + (this.getParameters().getGeneIDSize() + 1) + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, LDALOOR);
	}
	
	public void createTestCmd(File workPath, ArrayList<double[]> data) throws IOException{
		String Rcmd = "rows <- " + data.size() + ";\n";
		// The column count comes from the first row, so empty data throws
		// IndexOutOfBoundsException.
		Rcmd += "cols <-" + (data.get(0).length) + ";\n";
		writeRcmd(workPath, Rcmd);
		appendFileToRcmd(workPath, LDATESTR);
	}
}
