/*
 * Base model node for a classifier whose work is done by an R script run in a fresh temporary
 * directory. buildModel writes the training data and a command for the chosen validation method,
 * runs R on a background thread and reads the results back through hooks that are empty here;
 * predictData matches test genes to the model's gene order before writing test data. Models are
 * stored in a binary .model file as a header (tag, name, counts) and then a common body. load
 * reads the tag to pick the subclass reader. The class also assembles the HTML report from the
 * stored confusion matrix and predictions.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import NCTR.app.arraytrack.vs2.analysis.clustering.FileFilters;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Keeps its settings in a Parameters object that must be set before nearly any accessor, header
 * reader or build call, since those dereference m_parameters directly.
 */
public class Model extends ClassificationTreeNode {

    private Parameters m_parameters = null;
    /**
     * Within this class only load sets it, and it sets it to true.
     */
    private boolean m_saved = false;

    /**
     * One row per test-sample slot and one column per run, matching how readModelCommonPart sizes
     * it from the test-sample count and the run count.
     */
    private int[][] m_predictions;
    /**
     * Square, with one row and one column per class; the sum of its entries is the prediction
     * count used in the validation report.
     */
    private int[][] m_confusion;
    /**
     * Used for Monte Carlo validation (method 3): entry [i][run] is the zero-based sample row that
     * filled test slot i in that run, which lets getPredictionID find a sample's prediction.
     */
    private int[][] m_MonteCarloIdMap = null;

    /**
     * One predicted class id per training sample, read by index through getFittingPredictionID;
     * while it is null, the fitting section of the report is left out.
     */
    protected int[] m_fittingPredictions = null;
    protected int[][] m_fittingConfusion = null;

    //for script
    protected static final String RcmdPath ="NCTR/app/arraytrack/vs2/analysis/classification/knn/images/";
    /**
     * File names inside a per-run work directory: cmd.R is the script that writeRcmd overwrites
     * and appendFileToRcmd extends, and training.txt and test.txt hold tab-separated data; the R
     * log is read from cmd.Rout beside them.
     */
    static final String CMDFILENAME = "cmd.R";
    static final String TRAININGDATAFILE = "training.txt";
    static final String TESTDATAFILE = "test.txt";
    static final String RESULTFILE = "result.txt";

    public Model(String name){
        super(name);
    }

    /**
     * Returns null here; writeModelHeader writes this value first and load compares it with the
     * KNN and LDA tags, and DataOutputStream.writeUTF throws on null.
     */
    public String getModelTag(){
       return null;
    }

    protected void setFittingPredictions(int[] pre){
        m_fittingPredictions = pre;
    }

    /**
     * Returns null here; addFittingInfo concatenates whatever this returns into its HTML.
     */
    protected String addFittingPredictionReport(){
       return null;
    }
    /**
     * Builds the fitting section only when fitting predictions exist: confusion table, performance
     * with the full training sample count as the total, then the prediction listing. Otherwise it
     * returns an empty string.
     */
    protected String addFittingInfo(){
        String html = "";
        if(m_fittingPredictions != null){
            html+="<p></p><h1><font color=\"blue\">Fitting</font></h1>\n";
            html+=addConfuseTableReport(m_fittingConfusion, getNumberOfClasses());
            html+=addPerformanceReport(getNumberOfClasses(), getSampleSize(), m_fittingConfusion);
            html+=addFittingPredictionReport();
        }
        return html;
    }

    /**
     * No bounds or null check: index must be a training sample index and fitting predictions must
     * already be set.
     */
    protected int getFittingPredictionID(int index){
        return m_fittingPredictions[index];
    }

    protected void setSaveStatus(boolean saved){
        m_saved = saved;
    }

    public boolean isSaved(){
        return m_saved;
    }

    /**
     * Asks for a target file, forces the .model suffix and confirms overwriting; it writes nothing
     * itself. Returns the chosen file, or null on cancel or a refused replacement, and on success
     * renames the tree node to the file's base name.
     */
    public File save(){
        JFileChooser chooser = new JFileChooser(ClassificationFrame.getUserPath());
        chooser.setDialogTitle("Save Model to File");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(FileFilters.getModelFileFilter());
        chooser.setSelectedFile(new File(getUserObject().toString()+".model"));
        int returnVal = chooser.showSaveDialog(ClassificationFrame.getInstance());
        File selFile = null;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            selFile = chooser.getSelectedFile();
            ClassificationFrame.setUserPath(selFile.getParentFile());
            // Appends the suffix when it is missing, so a typed name run1 becomes run1.model.
            if(!selFile.getAbsolutePath().endsWith(".model"))
                selFile = new File(selFile.getAbsolutePath()+".model");
            if(selFile.exists()){
                int ret= JOptionPane.showConfirmDialog(ClassificationFrame.getInstance(), "File already exists, do you want to replace it?", "Save", JOptionPane.YES_NO_OPTION);
                if(ret != JOptionPane.YES_OPTION){
                    selFile = null;
                }
            }
        }

        //strip the ".model" extension to get the node name
        if(selFile != null){
            String name = selFile.getName();
            // Six characters is the length of .model, so run1.model leaves run1; the suffix is
            // guaranteed by the step above.
            name = name.substring(0,name.length()-6);
            setUserObject(name);
            ClassificationFrame.treeNodeChanged(this);
        }

        return selFile;
    }

    public void delete(){

    }

    /**
     * Returns null if the dialog is cancelled. The first UTF string in the file selects the
     * subclass reader, which continues from the same stream position; any other tag raises
     * IOException.
     */
    public static Model load() throws IOException{
        JFileChooser chooser = new JFileChooser(ClassificationFrame.getUserPath());
        chooser.setDialogTitle("Load a Classifier");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(FileFilters.getModelFileFilter());
        int returnVal = chooser.showOpenDialog(ClassificationFrame.getInstance());
        File mfile = null;
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            mfile = chooser.getSelectedFile();
            ClassificationFrame.setUserPath(mfile.getParentFile());
        }
        Model newnode = null;
        if(mfile != null){
            // This method does not close the stream itself; readModelCommonPart closes the stream
            // it is given.
            DataInputStream in = new DataInputStream(new FileInputStream(mfile));
            String tag = in.readUTF();
            if(tag.equals("MODEL/KNN MODEL")){
                newnode = KnnModel.load(in);
            }else if(tag.equals("MODEL/LDA MODEL")){
                newnode = LdaModel.load(in);
            }else{
                throw new IOException("Not a model file!");
            }
            // A model just read from a file matches that file, so it starts out marked as saved.
            newnode.setSaveStatus(true);
        }
        return newnode;
    }

    protected void setParameters(Parameters parameters){
        m_parameters = parameters;
    }

    protected Parameters getParameters(){
        return m_parameters;
    }

    /**
     * Maps the test genes onto the model's gene order, reorders columns if needed, then creates a
     * work directory holding the test command and test.txt. Returns that directory, or null after
     * restoring the status when the gene check fails. sample_names is not used here.
     */
    public File predictData(ArrayList<String> sample_names, ArrayList<String> geneIDs, ArrayList<double []> data) throws IOException{
        File workPath = null;

        ClassificationFrame.startTask();

        //set computing flag
        setStatus(-1);

        ClassificationFrame.treeNodeChanged(this);

        //check the gene IDs of the test data against the model
        HashMap<String, Integer> idMap = checkTestData(geneIDs);

        if(idMap==null){
            setStatus(1);

            ClassificationFrame.treeNodeChanged(this);
            ClassificationFrame.endTask();
            return null;
        }
        boolean reOrder = false;
        // Reordering is needed when any test gene sits in a different column than in the model;
        // for example, test [g2,g1] against model [g1,g2] maps g2 to 1 at position 0.
        for(int i=0; i<geneIDs.size(); i++){
            int index = idMap.get(geneIDs.get(i));

            if(index != i){
                reOrder = true;
                break;
            }
        }
        // Without reordering, the caller's list is used as it is, not copied.
        ArrayList<double []> cpData = data;

        if(reOrder){
            cpData = new ArrayList<double []>();
            int row = data.size();
            int col = data.get(0).length;
            for(int i=0; i<row; i++){
                cpData.add(new double[col]);
            }
            // Scatters each test column into the model's column index, so in the example above
            // test column 0 (g2) lands in column 1. Rows keep their sample order.
            for(int i=0; i<col; i++){
                int index = idMap.get(geneIDs.get(i));

                for(int j=0; j<row; j++){
                    cpData.get(j)[index] = data.get(j)[i];
                }
            }
        }
        // The directory must exist before the command and the test file are written into it.
        workPath = createWorkPath();
        createTestCmd(workPath, cpData);
        saveTestData(workPath, cpData);

        return workPath;
    }

    //build testing cmd
    public void createTestCmd(File workPath, ArrayList<double []> data) throws IOException{

    }

    public int[][] getPredictions(){
        return m_predictions;
    }

    public void setPredictions(int[][] pre){
        m_predictions = pre;
    }

    /**
     * Does nothing in this class.
     */
    protected void readFittingResult(BufferedReader br) throws IOException{

    }

    public void setConfusion(int[][] conf){
        m_confusion = conf;
    }

    public void setMonteCarloIDs(int [][] id){
        m_MonteCarloIdMap = id;
    }

    public int[][] getMonteCarloIDMap(){
        return m_MonteCarloIdMap;
    }

    /**
     * Opens selFile and writes the header in the order readModelHeader and load expect: tag, name,
     * validation method, class count, test-sample count, runs, folds, sample count, gene count.
     * Returns the still-open stream for the rest of the model; writeModelCommonPart closes it.
     */
    public DataOutputStream writeModelHeader(File selFile) throws IOException{
        DataOutputStream out = new DataOutputStream(new FileOutputStream(selFile));
        out.writeUTF(getModelTag());
        out.writeUTF(getUserObject().toString());

        out.writeInt(getValidationMethod());
        out.writeInt(getNumberOfClasses());
        out.writeInt(getNumTestSamples());
        out.writeInt(getRuns());
        out.writeInt(getFolds());
        out.writeInt(getSampleSize());
        out.writeInt(getGeneIDsSize());

        return out;
    }

    //returns the number of samples and the number of genes
    public int[] readModelHeader(DataInputStream in) throws IOException{
        // Expects the tag to be consumed already, as load does before delegating, and reads the
        // remaining fields in write order into m_parameters, which must already be set.
        setUserObject(in.readUTF());
        m_parameters.setMethod(in.readInt());

        m_parameters.setNumClasses(in.readInt());
        m_parameters.setNumTestSamples(in.readInt());

        m_parameters.setRuns(in.readInt());
        m_parameters.setFold(in.readInt());

        // Index 0 is the sample count and index 1 the gene count, the last two ints of the header.
        int[] nSnG = new int[2];
        nSnG[0] = in.readInt();
        nSnG[1] = in.readInt();

        return nSnG;
    }

    /**
     * Writes the row count, the column count, then the values row by row; it writes nothing when
     * no map is set, while readMonteCarloIdMap reads this block only for method 3.
     */
    public void writeMonteCarloIdMap(DataOutputStream out) throws IOException{
        if(m_MonteCarloIdMap != null){
            out.writeInt(m_MonteCarloIdMap.length);
            out.writeInt(m_MonteCarloIdMap[0].length);
            for(int i=0; i<m_MonteCarloIdMap.length; i++){
                for(int j=0; j<m_MonteCarloIdMap[0].length; j++){
                    out.writeInt(m_MonteCarloIdMap[i][j]);
                }
            }
        }
    }

    /**
     * Reads the block written by writeMonteCarloIdMap; for any method other than 3 it consumes no
     * bytes and returns null.
     */
    public static int[][] readMonteCarloIdMap(DataInputStream in, int vMethod) throws IOException {
        int [][] idMap = null;
        if(vMethod == 3){
            int trow = in.readInt();
            int tcol = in.readInt();
            idMap = new int[trow][tcol];

            for(int i=0; i<trow; i++){
                for(int j=0; j<tcol; j++){
                    idMap[i][j] = in.readInt();
                }
            }
        }
        return idMap;
    }

    public void readMonteCarloIdMapFromResult(BufferedReader br) throws IOException{
        m_MonteCarloIdMap = new int[getNumTestSamples()][getRuns()];
        for(int i=0; i<getNumTestSamples(); i++){
            String line = br.readLine();
            String[] vals = line.split("\t");
            for(int j=0; j<getRuns(); j++){
                m_MonteCarloIdMap[i][j] = Integer.parseInt(vals[j])-1;
            }
        }
    }

    //return the prediction of a sample in a run
    public int getPredictionID(int row, int run){
        // Under Monte Carlo a sample has no fixed prediction row, so the run's map column is
        // scanned for the slot that held this sample.
        if(m_parameters.getMethod() == 3){
            for(int i=0; i<m_MonteCarloIdMap.length; i++){
                if(m_MonteCarloIdMap[i][run] == row){
                    return m_predictions[i][run];
                }
            }            
        }else{
            // For the other methods, prediction rows line up directly with sample rows.
            return m_predictions[row][run];
        }
        // Reached when the sample was not in the test set of that Monte Carlo run.
        return 0;
    }

    /**
     * Writes the square matrix row by row, or nothing when it is absent; readConfusion reads back
     * class count times class count ints.
     */
    public void writeConfusion(DataOutputStream out) throws IOException{
        if(m_confusion != null){
            for(int i=0; i< m_confusion.length; i++){
                for(int j=0; j< m_confusion.length; j++){
                    out.writeInt(m_confusion[i][j]);
                }
            }
        }
    }

    /**
     * Row-major, using the first row's length for every row; readModelCommonPart reads it back as
     * test-sample count by runs.
     */
    public void writePredictions(DataOutputStream out) throws IOException{
        if(m_predictions != null){
            for(int i=0; i< m_predictions.length; i++){
                for(int j=0; j< m_predictions[0].length; j++){
                    out.writeInt(m_predictions[i][j]);
                }
            }
        }
    }

    /**
     * This writer and the two after it each loop over a count also stored in the header, so those
     * header counts must equal the lengths written here for the reader to stay aligned.
     */
    public void writeSampleIDs(DataOutputStream out) throws IOException{
        int nT = getSampleSize();
        for(int i=0; i<nT; i++){
            out.writeUTF(getSampleID(i));
        }
    }

    public void writeGeneIDs(DataOutputStream out) throws IOException{
        int nT = getGeneIDsSize();
        for(int i=0; i<nT; i++){
            out.writeUTF(getGeneID(i));
        }
    }

    public void writeClassIDs(DataOutputStream out) throws IOException{
        int nT = getSampleSize();
        for(int i=0; i<nT; i++){
            out.writeInt(getClassIDofSample(i));
        }
    }

    /**
     * nClasses must match the header value, or every later read in the stream is shifted.
     */
    public static int[][] readConfusion(DataInputStream in, int nClasses) throws IOException {
        int[][] conf = new int[nClasses][nClasses];
        for(int i=0; i< nClasses; i++){
            for(int j=0; j<nClasses;j++){
                conf[i][j] = in.readInt();
            }
        }
        return conf;
    }

    /**
     * Reads one tab-separated line per class from a reader already positioned at the matrix; extra
     * columns on a line are ignored.
     */
    public void readConfusionFromResult(BufferedReader br) throws IOException{
        int nClasses = getNumberOfClasses();
        m_confusion = new int[nClasses][nClasses];

        for(int i=0; i<nClasses; i++){
            String line = br.readLine();
            String[] vals = line.split("\t");
            for(int j=0; j<nClasses; j++){
                m_confusion[i][j] = Integer.parseInt(vals[j]);
            }
        }
    }

    /**
     * Fills the caller's array in place, row by row, and reads nothing when it is null.
     */
    public static void readPredictions(DataInputStream in, int[][] pID) throws IOException {
        if(pID != null){
            for(int i=0; i<pID.length; i++){
                for(int j=0; j<pID[0].length; j++){
                    pID[i][j] = in.readInt();
                }
            }
        }
    }

    //read training data in bin
    public static ArrayList<double []> readTrainingData(DataInputStream in, int rows, int cols) throws IOException{
        // Reads rows times cols doubles in row order, one new array per row.
        ArrayList<double []> data = new ArrayList<double []>();
        for(int i=0; i<rows; i++){
            double[] tmp = new double[cols];
            for(int j=0; j<cols; j++){
                tmp[j] = in.readDouble();
            }
            data.add(tmp);
        }

        return data;
    }

    public static ArrayList<Integer> readClassIDs(DataInputStream in, int num) throws IOException {
        // The number is only a capacity hint; the list starts empty and grows as the ints are
        // read.
        ArrayList<Integer> classIDs = new ArrayList<Integer>(num);
        for(int i=0; i<num; i++){
            classIDs.add(in.readInt());
        }
        return classIDs;
    }

    public static ArrayList<String> readGeneIDs(DataInputStream in, int num) throws IOException {
        ArrayList<String> geneIDs = new ArrayList<String>(num);

        for(int i=0; i<num; i++){
            geneIDs.add(in.readUTF());
        }
        return geneIDs;
    }

    /**
     * Writes the body after the header in a fixed order: sample ids, class ids, gene ids,
     * predictions, confusion. It then closes the stream, so anything else must be written before
     * this call.
     */
    public static void writeModelCommonPart(DataOutputStream out, Model model) throws IOException{
        model.writeSampleIDs(out);
        model.writeClassIDs(out);
        model.writeGeneIDs(out);
        model.writePredictions(out);
        model.writeConfusion(out);
        out.close();
    }
    
    /**
     * Mirror of writeModelCommonPart; nGenes and nSamples come from readModelHeader. The header's
     * test-sample count and runs give the prediction dimensions, and the class count sizes the
     * confusion matrix. It closes the stream and sets status 1.
     */
    public static void readModelCommonPart(DataInputStream in, Model model, int nGenes, int nSamples) throws IOException{
        Parameters para = model.getParameters();
        para.setSampleIDs(readSampleIDs(in, nSamples), 'T');
        para.setClassIDs(readClassIDs(in, nSamples), 'T');
        para.setGeneIDs(readGeneIDs(in, nGenes));

        // Allocated first because readPredictions fills an existing array.
        model.setPredictions(new int[para.getNumTestSamples()][para.getRuns()]);
        readPredictions(in, model.getPredictions());

        model.setConfusion(readConfusion(in, para.getNumClasses()));
        in.close();
        model.setStatus(1);
    }

    public static ArrayList<String> readSampleIDs(DataInputStream in, int num) throws IOException {
        ArrayList<String> sampleIDs = new ArrayList<String>(num);

        for(int i=0; i<num; i++){
            sampleIDs.add(in.readUTF());
        }

        return sampleIDs;
    }

    /**
     * Builds a new menu on each call; every item is wired to the same frame listener, and only the
     * labels differ.
     */
    public JPopupMenu getPopupMenu(){
        JPopupMenu jPopMenuModel = new JPopupMenu();
        JMenuItem jMenuItemTmp = new JMenuItem("Show in right panel");
        jPopMenuModel.add(jMenuItemTmp);
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        
        jMenuItemTmp= new JMenuItem("Load data & predict");
        jPopMenuModel.add(jMenuItemTmp);
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());
        
        jMenuItemTmp = new JMenuItem("Save");
        jPopMenuModel.add(jMenuItemTmp);
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());

        jMenuItemTmp = new JMenuItem("Rename");
        jPopMenuModel.add(jMenuItemTmp);
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());

        jMenuItemTmp = new JMenuItem("Delete");
        jPopMenuModel.add(jMenuItemTmp);
        jMenuItemTmp.addActionListener(ClassificationFrame.getInstance());

        return jPopMenuModel;
    }

    public int getNumberOfClasses(){
        return m_parameters.getNumClasses();
    }

    public void setNumberofClasses(int num){
        m_parameters.setNumClasses(num);
    }

    public int getRuns(){
        return m_parameters.getRuns();
    }

    public int getNumTestSamples(){
        return m_parameters.getNumTestSamples();
    }

    public int getFolds(){
        return m_parameters.getFold();
    }

    public int getSeed(){
        return m_parameters.getSeed();
    }

    public int getValidationMethod(){
        return m_parameters.getMethod();
    }

    /**
     * This accessor and the ones below it read the 'T' data set of the parameters.
     */
    public ArrayList<Integer> getClassIDs(){
        return m_parameters.getClassIDs('T');
    }

    public String getSampleID(int index){
        return m_parameters.getSampleIDs('T').get(index);
    }

    public int getSampleSize(){
        return m_parameters.getSampleSize('T');
    }

    public int getClassIDofSample(int index){
        return m_parameters.getClassIDs('T').get(index);
    }

    public ArrayList<double []> getTrainingData(){
        return m_parameters.getDataSet('T');
    }

    /**
     * Total of all confusion cells; for example, [[8,2],[1,9]] gives 20. Returns -1 when there is
     * no confusion matrix.
     */
    private int getNumOfPredictions(){
        int count = -1;
        if(m_confusion != null){
            count = 0;
            for(int i=0; i< m_confusion.length; i++){
                for(int j=0; j< m_confusion.length; j++){
                    count += m_confusion[i][j];
                }
            }
        }
        return count;
    }

    //only one data file
    protected void loadPredict(){
        // Lets the user pick one text data file, loads it, transposes it and passes it to
        // predictData; an IOException from prediction is shown in a dialog instead of being
        // thrown.
        JFileChooser chooser = new JFileChooser(ClassificationFrame.getUserPath());
        chooser.setDialogTitle("Load Test Data");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addChoosableFileFilter(FileFilters.getDataFileFilter());

        int returnVal = chooser.showOpenDialog(ClassificationFrame.getInstance());
        File selFile=null;
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            selFile = chooser.getSelectedFile();
            ClassificationFrame.setUserPath(selFile.getParentFile());

            if(selFile != null){
                ArrayList<String> sample_names = new ArrayList<String>();
                ArrayList<String> geneIDs = new ArrayList<String>();
                ArrayList<double []> data = new ArrayList<double []>();

                DataFileNode dataFile = new DataFileNode(selFile);
                dataFile.loadTextData(selFile, geneIDs, sample_names, data, true);

                //transpose the data to one row per sample
                ArrayList<double []> Tdata = new ArrayList<double []>();
                // Columns of the loaded rows become rows here, so 3 loaded rows of length 2 give 2
                // rows of length 3; the loop reads the first row's length, so at least one row is
                // needed.
                for(int j=0; j<data.get(0).length; j++){
                    double[] tmp = new double[data.size()];
                    for(int i=0; i<data.size();i++){
                        tmp[i] = data.get(i)[j];
                    }
                    Tdata.add(tmp);
                }
                try {
                    predictData(sample_names, geneIDs, Tdata);
                }catch (IOException e){
                    JOptionPane.showMessageDialog(ClassificationFrame.getInstance(), "Prediction exception: "+e.getMessage());
                }
            }
        }
     }

    
    /**
     * Opens the HTML document and its title; addValidationInfo closes it, so the two are joined in
     * that order.
     */
    protected String addModelHeaderInfo(){
        String html = "<HTML>\n<HEAD>\n";
        html += "</HEAD>\n<BODY>\n";
        if(getValidationMethod() == 0)
            html+="<h1><font color=\"blue\">Fitting Report</font></h1>\n";
        else
            html+="<h1><font color=\"blue\">Cross Validation and Fitting Report</font></h1>\n";

        html+="<h2><font color=\"blue\"> Name: "+getUserObject().toString()+"</font></h2>\n";
        return html;
    }

    protected String addValidationInfo(){
        // Codes 1 and 5 share the leave-one-out label, although buildModel runs a different
        // command for code 5.
        String html = "<h2>Validation Method: ";

        switch(getValidationMethod()){
            case 0:
                html+="Fitting</h2>\n";
                break;
            case 1:
            case 5:
                html+="Leave-one-out cross-validation</h2>\n";
                break;
            case 2:
                html+=getFolds()+"-Fold cross-validation, runs: "+getRuns()+"</h2>\n";
                break;
            case 3:
                html+=" Monte Carlo, runs:"+getRuns()+"</h2>\n";
                break;
            case 4:
                html+=" Customized</h2>\n";
                break;

        }

        html += addConfuseTableReport(m_confusion, getNumberOfClasses());

        // The total passed is the confusion sum rather than the sample count, so with several runs
        // it can exceed the number of samples.
        html += addPerformanceReport(getNumberOfClasses(), getNumOfPredictions(), m_confusion);

        html += addPredictionReport();
        // The fitting section comes last, just before the closing tags.
        html += addFittingInfo();
        html += "</BODY>\n</HTML>\n";

        return html;
    }

    protected String addPredictionReport(){
       return null;
    }

    /**
     * Returns a map from test gene id to model column index, or null after a dialog when a test
     * gene is unknown to the model or test gene ids repeat. Model genes absent from the test data
     * are not reported here.
     */
    public HashMap<String, Integer> checkTestData(ArrayList<String> geneIDs){
        HashMap<String, Integer> idMap = new HashMap<String, Integer>();
        HashMap<String, Integer> model_IDMap = new HashMap<String, Integer>();

        for(int j=0; j<m_parameters.getGeneIDSize(); j++){
            model_IDMap.put(m_parameters.getGeneIDs().get(j), j);
        }

        for(int i=0; i< geneIDs.size(); i++){
            String gene = geneIDs.get(i);
            Integer id = model_IDMap.get(gene);

            if(id == null){
                    JOptionPane.showMessageDialog(ClassificationFrame.getInstance(), "gene ID: "+geneIDs.get(i)+" of testing samples is not found in the model's gene list!");
                    return null;
            }else{
                idMap.put(gene, id);
            }
        }

        // Duplicates collapse in the map; for example, test ids [g1,g1] give one entry for two
        // ids.
        if(idMap.size()!=geneIDs.size()){
            JOptionPane.showMessageDialog(ClassificationFrame.getInstance(), "gene IDs are not unique!");
            return null;
        }

        return idMap;
    }

    public int getGeneIDsSize(){
        return m_parameters.getGeneIDSize();
    }

    public String getGeneID(int i){
        return m_parameters.getGeneIDs().get(i);
    }

    public void setGeneIDs(ArrayList<String> geneIDs){
        m_parameters.setGeneIDs(geneIDs);
    }
    //for script
    public static boolean saveTestData(File workPath, ArrayList<double []> data) throws IOException{
        // Overwrites test.txt with one tab-separated line per sample and no class column. Any
        // failure, including empty data, becomes an IOException with a fixed message, so the
        // method either returns true or throws.
        boolean isOk = false;

        try{
        BufferedWriter cmdOut = new BufferedWriter(new FileWriter(new File(workPath, TESTDATAFILE)));
        int rows = data.size();
        int cols = data.get(0).length;
        for(int i=0; i<rows; i++){
            for(int j=0; j<cols-1; j++){
                cmdOut.write(String.valueOf(data.get(i)[j])+"\t");
            }
            cmdOut.write(String.valueOf(data.get(i)[cols-1])+"\n");
        }
        cmdOut.close();

        isOk = true;
        }catch(Exception e){
            throw new IOException("Save test data failed!");
        }
        return isOk;
    }

    public static boolean saveTrainingData(File workPath, ArrayList<double []> data, ArrayList<Integer> cl) throws IOException{
        boolean isOk = false;
        try{
        // Opened in append mode so that buildModel can add the second data set for the custom
        // method after the first; each line is the class id followed by tab-separated values.
        BufferedWriter cmdOut = new BufferedWriter(new FileWriter(new File(workPath, TRAININGDATAFILE), true));
        int rows = data.size();
        int cols = data.get(0).length;

        for(int i=0; i<rows; i++){
            cmdOut.write(String.valueOf(cl.get(i)));
            for(int j=0; j<cols; j++){
                cmdOut.write("\t"+String.valueOf(data.get(i)[j]));
            }
            cmdOut.write("\n");
        }
        cmdOut.close();
        isOk = true;

        }catch(Exception e){
            throw new IOException("Save training data failed!");
        }

        return isOk;
    }
    
    //for script
    public static File createWorkPath() throws IOException {
        File workDir = null;

        try{
        //turn a unique temp file name into a directory
        workDir = File.createTempFile("knn", "");
        // Deleting the placeholder frees its unique name, which mkdirs then reuses for a
        // directory.
        workDir.delete();
        workDir.mkdirs();
        }catch(Exception ex){
            throw new IOException("Can't create work dir!");
        }
        return workDir;
    }

    public static void appendFileToRcmd(File workPath, String Rcmd) throws IOException{
        // Copies a script fragment from the classpath folder RcmdPath onto the end of cmd.R in 1
        // KB chunks.
        URL url = cl.getResource(RcmdPath + Rcmd);

        BufferedInputStream ins = new BufferedInputStream(url.openStream());
        FileOutputStream fos = new FileOutputStream(new File(workPath, CMDFILENAME),true);

        byte[] buf = new byte[1024];
        int i = 0;
        while ((i = ins.read(buf))!=-1)
        {
            fos.write(buf, 0,i);
        }
        ins.close();
        fos.close();
    }

    public static void writeRcmd(File workPath, String Rcmd) throws IOException{
        // Truncates cmd.R, so it must run before any appendFileToRcmd calls that build on it.
        BufferedWriter cmdOut = new BufferedWriter(new FileWriter(new File(workPath, CMDFILENAME)));
        cmdOut.write(Rcmd);
        cmdOut.close();
    }

    /**
     * Adds the node, then does all file and R work on a background thread: training data, the
     * method-specific command, the R run, then reading the results. A failure at any step shows
     * the message and reports a failed build.
     */
    public void buildModel(){
        ClassificationFrame.startTask();
        ClassificationFrame.addNewModelNode(this);
        // Inside the anonymous Thread, this would refer to the thread, so the model is captured
        // here.
        final Model model = this;

        Thread thread = new Thread(){
            public void run(){
                try{
                    File workPath = createWorkPath();
                    saveTrainingData(workPath, m_parameters.getDataSet('T'), m_parameters.getClassIDs('T'));

                    switch(m_parameters.getMethod()){
                        case 0:
                            model.createNovalidationCmd(workPath);
                            break;
                        case 1:
                            model.createLooCmd(workPath);
                            break;
                        case 5:
                            model.createAutoCmd(workPath);
                            break;
                        case 3:
                            model.createMonteCarloCmd(workPath);
                            break;
                        case 2:
                            model.createKFoldCmd(workPath);
                            break;
                        case 4:
                            model.createCustomCmd(workPath);
                            // Custom validation also appends the 'V' data set to the same training
                            // file, after the 'T' rows.
                            saveTrainingData(workPath, m_parameters.getDataSet('V'), m_parameters.getClassIDs('V'));
                            break;
                    }

                    RCaller.runRcmd(workPath);

                    //read the results
                    model.readTrainingResultsData(workPath);

                    ClassificationFrame.endTask();
                    ClassificationFrame.treeNodeChanged(model);

                    // A false result from showInfo counts as a failed build even though R
                    // finished.
                    if(!model.showInfo())
                        ClassificationFrame.createModelFailed();

                } catch (Exception e) {
                        JOptionPane.showMessageDialog(ClassificationFrame.getInstance(), e.getMessage());
                        ClassificationFrame.createModelFailed();
                }
            }
         };

        thread.start();
    }

    /**
     * Reads cmd.Rout from the work directory line by line, ending each line with the platform
     * separator. On an IO error it prints a notice and returns what was read so far, possibly an
     * empty string.
     */
    public String readRLog(File workpath){
        String log = "";
        try {
            final String lineSeparator = System.getProperty("line.separator");
            BufferedReader br = new BufferedReader(new FileReader(new File(workpath,"cmd.Rout")));    

            String line;
            while((line = br.readLine()) != null) {
                log+= line+lineSeparator;
            }
        }catch (IOException ex) {
            System.out.println("Exception in reading R log");
        }

        return log;
    }

    /**
     * Empty here, like the other create hooks; buildModel picks one by validation code: 0 no
     * validation, 1 leave-one-out, 2 k-fold, 3 Monte Carlo, 4 custom, 5 createAutoCmd.
     */
    public void createLooCmd(File workPath) throws IOException{

    }

    public void createAutoCmd(File workPath) throws IOException{

    }
    
    public void createKFoldCmd(File workPath) throws IOException{

    }

    public void createMonteCarloCmd(File workPath) throws IOException{

    }

    public void createCustomCmd(File workPath) throws IOException{

    }

    public void createNovalidationCmd(File workPath) throws IOException{
  
    }
    
    /**
     * Empty here; buildModel calls it after the R run to fill the model from the work directory.
     */
    public void readTrainingResultsData(File workPath) throws IOException{
        
    }
}
