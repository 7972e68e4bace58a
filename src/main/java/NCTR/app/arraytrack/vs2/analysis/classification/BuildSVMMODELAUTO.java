/*
 * Trains a libsvm classifier on a labelled problem, optionally picks C and gamma by a grid search
 * over powers of two, and reports the outcome through temporary files and one ActionEvent. All
 * work runs inside the constructors, which differ in how the model is validated: internal
 * cross-validation only, a random percentage split, a caller-supplied train/prediction split, or
 * k-fold cross-validation repeated with a seed. Each path ends by training a final model on the
 * whole problem, saving it (with scale parameters appended when scaling is on), writing fitted
 * labels and a confusion table, and firing the listener. The methods share state through fields:
 * param is changed by the grid search, CONFUSE is rebuilt by each report writer, and the file-path
 * fields end up joined into the event command.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class BuildSVMMODELAUTO {

    /**
     * The data the final model is trained and fitted on; some constructors replace it with a
     * scaled clone before do_final_model runs.
     */
    svm_problem problem = null;
    svm_parameter param = null;
    svm_model model = null;
    /**
     * Summary text built by do_fitting_result and sent as the second '&'-separated part of the
     * event command.
     */
    String CVreturn = "";
    boolean crossornot;
    ActionListener listener;
    int FOLD;
    int projectid;
    int nodeid;
    double[] cpara;
    double[] gamma;
    double FINERANGE = 2;
    double FINESTEP = 0.2;
    int AUTOFOLD = 5;
    ArrayList<String> SELECTCLASSNAME;
    ArrayList<Integer> SELECTCLASS;
    String ModelResultFile = "";
    String modelFile = "";
    int train_fold;
    int train_times;
    int seed;
    Random RAND = null;
    /**
     * Confusion counts indexed [actual][predicted] by class label, so labels 1..n fill rows and
     * columns 1..n and index 0 stays unused.
     */
    double[][] CONFUSE = null;
    String validateFile = "";
    int train_percent;
    int train_seed;
    ArrayList<String> TRAINSNAME = null;
    ArrayList<Integer> TRAINSCLASS = null;
    
    ArrayList<String> PREDICTIONNAME = null;
    svm_problem PREDICTPROB = null;
    /**
     * One double[] per feature; elements 0 and 1 of each are what writeOutScaleData appends to the
     * model file.
     */
    ArrayList<double[]> SCALEPARA = null;
    boolean isScaleNot;
    Vector<treeNode> VariableName;

    public BuildSVMMODELAUTO(svm_problem problem,
            svm_parameter param, boolean crossvalidation, int fold,
            ActionListener listener, int projectid, int nodeid,
            double[] cpara, double[] gamma,
            ArrayList<String> SELECTCLASSNAME,
            ArrayList<Integer> SELECTCLASS,
            Vector<treeNode> variableName,
            
            boolean bSCALEDATA
    ) {              
        this.problem = problem;
        this.param = param;
        this.projectid = projectid;
        this.nodeid = nodeid;      
        this.cpara = cpara;
        this.gamma = gamma;
        this.SELECTCLASSNAME = SELECTCLASSNAME;
        this.SELECTCLASS = SELECTCLASS;  
        this.isScaleNot=bSCALEDATA;
        
        this.VariableName = variableName;     
        
        this.FOLD = fold;
        this.listener = listener;
        this.crossornot = crossvalidation;
       
        ArrayList<double[]> scaleArray=null;     
        
        // The scaled clone becomes this.problem, so the grid search, the final model and the
        // fitting report all run on scaled data that matches SCALEPARA.
        svm_problem cloneprob = SVMUtils.cloneProblem(problem);
        if (isScaleNot) {
            this.SCALEPARA = SVMUtils.getScaleArray(cloneprob);
            SVMUtils.scaleData(cloneprob, SCALEPARA);
            this.problem = SVMUtils.cloneProblem(cloneprob);
        }

        // fine tuning
        if (cpara != null) {              
              // Overwrites param.C and param.gamma with the best pair found by cross-validation on
              // this.problem with this.FOLD folds.
              doGridSearch();        
        }
       
        // Must come before do_fitting_result, which predicts with the model trained here.
        do_final_model();
        
        do_fitting_result();
        fireCompletionNotification();
    }

    /**
     * Draws train_percent percent of the rows, without replacement, using a Random seeded with
     * train_seed so the same seed gives the same split. For example 50 rows at 70 percent give
     * mnum = (int)(0.7 * 50) = 35 training rows and 15 prediction rows.
     */
    svm_problem reArrageTrainingData() {
        Random rand = new Random(train_seed);
        ArrayList<Integer> atrain = new ArrayList<Integer>();
        int mnum = (int) (train_percent / 100.0 * problem.l);
        ArrayList<Integer> org = new ArrayList<Integer>();
        int i;
        for (i = 0; i < problem.l; i++) {
            org.add(new Integer(i));
        }
        while (atrain.size() < mnum) {
            int mint = rand.nextInt();
            // The remainder lies strictly between -size and size, so its absolute value is always
            // a valid index into org, even for negative draws.
            int nn = Math.abs(mint % org.size());
            atrain.add(org.get(nn));
            // Removing the chosen index keeps a row from being picked twice; whatever is left in
            // org becomes the prediction set.
            org.remove(nn);
            org.trimToSize();
        }
        svm_problem prob = new svm_problem();
        prob.l = mnum;
        prob.x = new svm_node[prob.l][];
        prob.y = new double[prob.l];
        this.TRAINSNAME = new ArrayList<String>();
        this.TRAINSCLASS = new ArrayList<Integer>();
        for (i = 0; i < atrain.size(); i++) {
            prob.y[i] = problem.y[atrain.get(i).intValue()];
            // The rows are assigned by reference, so the new problem shares its node arrays with
            // problem.
            prob.x[i] = problem.x[atrain.get(i).intValue()];
            // TRAINSNAME stays parallel to the rows of prob, which writeOutValidateResult relies
            // on.
            this.TRAINSNAME.add(SELECTCLASSNAME.get(atrain.get(i).intValue()));

        }
        // At 100 percent no prediction set is built and PREDICTPROB stays null, so later steps
        // skip the prediction report.
        if (this.train_percent < 100) {
            PREDICTPROB = new svm_problem();
            PREDICTPROB.l = org.size();
            PREDICTPROB.x = new svm_node[PREDICTPROB.l][];
            PREDICTPROB.y = new double[PREDICTPROB.l];
            this.PREDICTIONNAME = new ArrayList<String>();
            for (i = 0; i < org.size(); i++) {
                PREDICTPROB.y[i] = problem.y[org.get(i).intValue()];
                PREDICTPROB.x[i] = problem.x[org.get(i).intValue()];
                this.PREDICTIONNAME.add(SELECTCLASSNAME.get(org.get(i).intValue()));

            }

            return prob;
        }
        return (prob);
    }

    public BuildSVMMODELAUTO(svm_problem problem,
            svm_parameter param, boolean crossvalidation, int fold,
            ActionListener listener, int projectid, int nodeid,
            double[] cpara, double[] gamma,
            ArrayList<String> SELECTCLASSNAME,
            ArrayList<Integer> SELECTCLASS,
            int train_pt, int train_sd,
            Vector<treeNode> variableName,
            boolean scaleOrNot) {
        this.problem = problem;
        this.param = param;
        this.projectid = projectid;
        this.nodeid = nodeid;
        this.cpara = cpara;
        this.gamma = gamma;
        this.SELECTCLASSNAME = SELECTCLASSNAME;
        this.SELECTCLASS = SELECTCLASS;
        this.train_percent = train_pt;
        this.train_seed = train_sd;       
        this.isScaleNot=scaleOrNot;
        this.VariableName = variableName;
        this.FOLD = fold;
        this.listener = listener;
        this.crossornot = crossvalidation;
        countClasses();
        // The split is taken from the unscaled data; scaling of each part happens further down.
        svm_problem trainProb = reArrageTrainingData();
        
        ArrayList<double[]> scaleArray=null;        
        svm_problem cloneprob = SVMUtils.cloneProblem(problem);
        if (isScaleNot) {
            // SCALEPARA comes from the whole problem and is what do_final_model appends to the
            // saved model file.
            this.SCALEPARA = SVMUtils.getScaleArray(cloneprob);
            SVMUtils.scaleData(cloneprob, SCALEPARA);            
        }
        // fine tuning
        if (cpara != null) {
            
                // Runs the search on the training split only, passing this.param so the training
                // below uses whatever values it leaves there.
                SVMUtils.do_grid_search(this.cpara, this.gamma, this.param, fold, trainProb);
            
        }
        System.out.println("c para 3="+param.C);
        System.out.println("gamma3 =" + param.gamma);
        if (scaleOrNot) {
            scaleArray = SVMUtils.getScaleArray(trainProb);
            SVMUtils.scaleData(trainProb, scaleArray);
        }
        svm_model trainmodel = svm.svm_train(trainProb, param);
        // Predictions of the trained model on its own training rows, giving the training-data
        // section of the validate file.
        double[] fittingResult = SVMUtils.getFittingResult(trainmodel, trainProb);
        double[] trainResult =null;
        if (scaleOrNot && PREDICTPROB != null) {
            SVMUtils.scaleData(PREDICTPROB, scaleArray);
        }
        if (PREDICTPROB != null) {
            trainResult = SVMUtils.getFittingResult(trainmodel, PREDICTPROB);
        }else
        {
           trainResult=null;
        }
        writeOutValidateResult(fittingResult, trainProb, trainResult);
        do_final_model();
        do_fitting_result();
        // Sends the "VAL" command, which adds validateFile as a seventh part.
        fireCompletionNotificationCROSS();

    }

    public BuildSVMMODELAUTO(svm_problem problem,
            svm_parameter param, boolean crossvalidation, int fold,
            ActionListener listener, int projectid, int nodeid,
            double[] cpara, double[] gamma,
            ArrayList<String> SELECTCLASSNAME,
            ArrayList<Integer> SELECTCLASS,
             svm_problem trainprob,
             svm_problem predprob,  
             ArrayList<String> trainSelect,
             ArrayList<String> predSelect,   
             Vector<treeNode> variableName,
             boolean scaleOrNot                   
      ) 
    {


        this.problem = problem;
        this.param = param;
        this.projectid = projectid;
        this.nodeid = nodeid;
        this.cpara = cpara;
        this.gamma = gamma;
        this.SELECTCLASSNAME = SELECTCLASSNAME;
        this.SELECTCLASS = SELECTCLASS;
        
        this.isScaleNot=scaleOrNot;
        this.VariableName = variableName;
        
      
            // The caller supplies the split; trainSelect must list names in the row order of
            // trainprob and predSelect in the row order of predprob.
            this.TRAINSNAME=trainSelect;
            this.PREDICTIONNAME=predSelect;
            this.PREDICTPROB=predprob;
        
        this.FOLD = fold;
        this.listener = listener;
        this.crossornot = crossvalidation;
        countClasses();
        ArrayList<double[]> scaleArray=null;        
        svm_problem cloneprob = SVMUtils.cloneProblem(problem);
        if (isScaleNot) {
            this.SCALEPARA = SVMUtils.getScaleArray(cloneprob);
            SVMUtils.scaleData(cloneprob, SCALEPARA);            
        }
        // fine tuning  
        if (cpara != null) {
            
            // Parameter search sees only trainprob, so the prediction rows play no part in
            // choosing C and gamma.
            SVMUtils.do_grid_search(this.cpara, this.gamma, this.param, fold, trainprob);
            
        }
        System.out.println("c para 4="+param.C);
        System.out.println("gamma 4 =" + param.gamma);
        if (scaleOrNot) {
            scaleArray = SVMUtils.getScaleArray(trainprob);
            SVMUtils.scaleData(trainprob, scaleArray);
        }
        svm_model trainmodel = svm.svm_train(trainprob, param);
        double[] fittingResult = SVMUtils.getFittingResult(trainmodel, trainprob);
        double[] trainResult =null;
        if (scaleOrNot && PREDICTPROB != null) {
            SVMUtils.scaleData(PREDICTPROB, scaleArray);
        }
        // An empty prediction problem is treated like none, so no prediction section is written.
        if (predprob.l==0) PREDICTPROB=null;
        if (PREDICTPROB != null) {
            trainResult = SVMUtils.getFittingResult(trainmodel, PREDICTPROB);
        }else
        {
           trainResult=null;
        }
        System.out.println("trainResult ="+(trainResult==null));
        System.out.println("preprob size"+predprob.l);
        writeOutValidateResult(fittingResult, trainprob, trainResult);
        
    
        if (scaleOrNot)
        {          
            // Scales the whole problem with SCALEPARA before the final model is trained, so the
            // saved model matches the scale lines appended to its file.
            SVMUtils.scaleData(problem,SCALEPARA);
        }
        do_final_model();
        do_fitting_result();
        fireCompletionNotificationCROSS();


    
    }
    /**
     * mret holds the binary counts in the order TP, TN, FP, FN. Rows and columns 1..n of CONFUSE
     * are printed as floats; for two classes (length 3) the header is "#\tClass 1\tClass 2" and
     * the accuracy report follows, with 1 passed as the run count because callers have already
     * averaged.
     */
    void writeConfuseTable(String title,BufferedWriter output, int[] mret)
            throws IOException {
        int TP = mret[0];
        int TN = mret[1];
        int FP = mret[2];
        int FN = mret[3];
        output.write("\n#CONFUSE (" + title + " )\n");
        output.write("#");
        for (int i = 1; i < CONFUSE.length; i++) {
            output.write("\tClass " + i);
        }
        output.write("\n");
        for (int i = 1; i < CONFUSE.length; i++) {
            output.write("Class " + i + "\t");
            output.write((float) CONFUSE[i][1] + "");
            for (int j = 2; j < CONFUSE.length; j++) {
                output.write("\t" + (float) CONFUSE[i][j]);
            }
            output.write("\n");
        }
        if (CONFUSE.length - 1 == 2) {
            writeAccuracyReport(output, FP, FN, TP, TN, 1);
        }
    }

    /**
     * Writes a temporary file with the fitted labels of the training rows and their confusion
     * table, then, when trainResult is not null, the predicted labels of PREDICTPROB and a second
     * table. The path goes into validateFile.
     */
    void writeOutValidateResult(double[] target, svm_problem trainProb,double[] trainResult) {
        int i;
        try {

            File tmp = File.createTempFile("svmvalidate", "res");
            tmp.deleteOnExit();
            validateFile = tmp.getAbsolutePath();
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp)));           
            // Class count comes from the distinct labels in trainProb; labels are used as CONFUSE
            // indices, so they are expected to run from 1 to that count.
            int mint = countClasses(trainProb);
            output.write("#Fitting result  (Training data)\n");
            output.write(mint + "\n");
            output.write("Name \t Original Class \t Model Result\n");
            for (i = 0; i < target.length; i++) {

                // TRAINSNAME.get(i) must name row i of trainProb, since target is indexed the same
                // way.
                output.write(TRAINSNAME.get(i) + "\t" + trainProb.y[i]+ 
                     "\t" + target[i] + "\n");
            }
            CONFUSE = new double[mint + 1][mint + 1];
            System.out.println("mint class=" + mint);
            int[] mret = SVMUtils.getConfuseTable(mint, target, trainProb, CONFUSE);
            writeConfuseTable("Training data",output, mret);
            
            if (trainResult!=null)
            {
                output.write("\n\n#Prediction result (Prediction data)\n");
                output.write("Name \t Original Class \t Prediction Result\n");
                for (i = 0; i < PREDICTPROB.l; i++) {

                output.write(PREDICTIONNAME.get(i) + "\t" + PREDICTPROB.y[i]+ 
                     "\t" + trainResult[i] + "\n");
            }
                // The prediction table is sized from the whole problem, so a prediction split that
                // lacks a class still gets a full-sized table.
                mint = countClasses(problem);
                CONFUSE=new double[mint + 1][mint + 1];
                mret = SVMUtils.getConfuseTable(mint, trainResult, PREDICTPROB, CONFUSE);
                writeConfuseTable("Prediction data",output, mret);            
                
            }

            
            output.close();
        } catch (IOException ioe) {
            System.out.println("saveing model file result error");
            // "-1" in ModelResultFile marks the failure and reaches the listener in the event
            // command.
            ModelResultFile = "-1";

        }
    }

    public BuildSVMMODELAUTO(svm_problem problem,
            svm_parameter param, boolean crossvalidation, int fold,
            ActionListener listener, int projectid, int nodeid,
            double[] cpara, double[] gamma,
            ArrayList<String> SELECTCLASSNAME,
            ArrayList<Integer> SELECTCLASS,
            int trainf, int times, int sd,
            Vector<treeNode> variableName,boolean isScale) {
   
        this.problem = problem;
        this.param = param;

        this.projectid = projectid;
        this.nodeid = nodeid;
        this.cpara = cpara;
        this.gamma = gamma;
        this.SELECTCLASSNAME = SELECTCLASSNAME;
        this.SELECTCLASS = SELECTCLASS;
        this.train_fold = trainf;
        this.train_times = times;
        this.seed = sd;
        this.FOLD = fold;
        this.listener = listener;
        this.isScaleNot=isScale;
        VariableName=variableName;
        this.crossornot = crossvalidation;
       
        ArrayList<double[]> scaleArray=null;
        
        // The scaled clone serves the grid search and, after the repeated cross-validation,
        // becomes the problem the final model is trained on.
        svm_problem cloneprob = SVMUtils.cloneProblem(problem);
        
        System.out.println("iscale =" + isScaleNot);
        if (isScaleNot) {
            this.SCALEPARA = SVMUtils.getScaleArray(cloneprob);
            SVMUtils.scaleData(cloneprob, SCALEPARA);
        }


        if (cpara != null) {
           
                // Search runs on scaled data, while doCrossValidationManyTimes below works on the
                // unscaled problem and scales each fold itself.
                SVMUtils.do_grid_search(this.cpara, this.gamma, this.param, fold, cloneprob);

        }
        System.out.println("c para 2="+param.C);
        System.out.println("gamma 2 =" + param.gamma);

        doCrossValidationManyTimes();
       // Replacing problem only after the repeated cross-validation keeps that step on unscaled
       // rows, which it scales per fold.
       if (isScaleNot) this.problem = SVMUtils.cloneProblem(cloneprob);
        do_final_model();
        do_fitting_result();
        fireCompletionNotificationCROSS();

    }

    /**
     * Counts distinct labels after truncating each to int; labels {1, 2, 2, 1} give 2.
     */
    int countClasses(svm_problem prob) {
        // get how many class
        HashSet mset = new HashSet();
        for (int i=0;i<prob.l;i++)
         {
            mset.add(new Integer((int) prob.y[i]));
            System.out.println("class new1 id="+prob.y[i]);
        }
        return (mset.size());
    }

    /**
     * Counts distinct values in SELECTCLASS, the labels that go with SELECTCLASSNAME.
     */
    int countClasses() {
        // get how many class
        HashSet mset = new HashSet();
        for (int i = 0; i < SELECTCLASS.size(); i++) {
            mset.add(SELECTCLASS.get(i));
        }
        return (mset.size());
    }

    /**
     * Repeats train_fold-fold cross-validation train_times times, averages the confusion table
     * (and, for two classes, TP/TN/FP/FN) over the runs, and writes it to a temporary file whose
     * path goes into validateFile.
     */
    void doCrossValidationManyTimes() {
        // Seeded once, so each run gets a different permutation while the whole sequence repeats
        // for the same seed.
        this.RAND = new Random(seed);
        int mint = countClasses();
        int m1 = 0, m2 = 0;
        int FP = 0;
        int FN = 0;
        int TP = 0;
        int TN = 0;

        this.CONFUSE = new double[mint + 1][mint + 1];
        int i;

        for (i = 0; i < mint; i++) {
            for (int j = 0; j < mint; j++) {
                CONFUSE[i][j] = 0;
            }
        }

        for (i = 0; i < this.train_times; i++) {
            System.out.println("train time=" + i);
            double[] target = do_cross_validation_n();
            // get confuse table            
            double[][] mCon = new double[mint + 1][mint + 1];
            // Each run's predictions are compared with the labels of problem, whose rows line up
            // with target by original index.
            int[] atn = SVMUtils.getConfuseTable(mint, target, problem, mCon);
            for (int k = 1; k < mint + 1; k++) {
                for (int kk = 1; kk < mint + 1; kk++) {
                    this.CONFUSE[k][kk] += mCon[k][kk];                    
                }
            }

            // Binary counts are kept only when exactly two classes are present; otherwise they
            // stay zero.
            if (mint == 2) {
                TP += atn[0];
                TN += atn[1];
                FP += atn[2];
                FN += atn[3];
               
            }
        }
       
        // write out the results
        for (i = 1; i < mint + 1; i++) {
            for (int j = 1; j < mint + 1; j++) {
                // Averaging can leave fractional cell values, which is why CONFUSE holds doubles.
                CONFUSE[i][j] = CONFUSE[i][j] / this.train_times;            
            }
        }
        if (mint == 2) {
            // Integer division truncates, so 95 true positives over 10 runs become 9.
            TP /= this.train_times;
            TN /= this.train_times;
            FP /= this.train_times;
            FN /= this.train_times;
                    
        }       
        try {
            File tmp = File.createTempFile("svm", "cross");
            tmp.deleteOnExit();
            validateFile = tmp.getAbsolutePath();

            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp)));       
            int[] atmp=new int[4];
            atmp[0]=TP;atmp[1]=TN;atmp[2]=FP;atmp[3]=FN;
                  
            // The counts are already averaged, so writeConfuseTable's report divides by 1.
            writeConfuseTable("Cross Validation",output, atmp);          
            output.close();
            
        } catch (IOException ioe) {
            System.out.println("saveing model file error");
            // "-1" in modelFile marks the failure.
            modelFile = "-1";
          
        }
    }

    /**
     * Divides each count by train_times and prints percentages. Prevalence is the share of actual
     * positives, (TP + FN) over all. With TP 40, TN 45, FP 5, FN 10: accuracy 85, sensitivity
     * 40/50 = 80, specificity 45/50 = 90. A zero denominator yields NaN or Infinity in the file
     * rather than an exception, since the arithmetic is in doubles.
     */
    void writeAccuracyReport(BufferedWriter output, int FP, int FN, int TP, int TN, int train_times) throws IOException {
        double t;
        output.write("#Accuracy report:\n");
        double AFP = (1.0 * FP) / train_times;
        double AFN = (1.0 * FN) / train_times;
        double ATP = (1.0 * TP) / train_times;
        double ATN = (1.0 * TN) / train_times;
        t = 100 * (ATP + ATN) / (AFP + AFN + ATP + ATN);
        output.write("Average accuracy \t" + t + "\n");
        t = 100 * (ATP + AFN) / (AFP + AFN + ATP + ATN);
        output.write("Average prevalence\t" + t + "\n");
        t = 100 * (ATP) / (ATP + AFN);
        output.write("Average sensitivity\t" + t + "\n");
        t = 100 * (ATN) / (AFP + ATN);
        output.write("Average specificity\t" + t + "\n");
        t = 100 * (ATP) / (ATP + AFP);
        output.write("Average positive predictivity \t" + t + "\n");
        t = 100 * (ATN) / (AFN + ATN);
        output.write("Average negative predictivity\t" + t + "\n");
        t = 100 * (AFP) / (AFP + ATN);
        output.write("Averge false positive rate\t" + t + "\n");
        t = 100 * (AFN) / (ATP + AFN);
        output.write("Averge false negative  rate\t" + t + "\n");
    }

    // cross validation N times;
    private double[] do_cross_validation_n() {
        // One round of cross-validation: shuffles the row indices with RAND, trains on all folds
        // but one, and predicts the held-out fold, filling target by original row index.
        int[] perm = new int[problem.l];
        int l = problem.l;

        double[] target = new double[problem.l];
        ArrayList<Integer> atmp = new ArrayList<Integer>();
        int i, j;
        for (i = 0; i < l; i++) {
            atmp.add(new Integer(i));
        }

        // random permutation of the sample indices
        for (i = 0; i < l; i++) {
            // Picking and removing a random remaining index gives a permutation without repeats;
            // the absolute value keeps the index in range for negative draws.
            j = Math.abs(RAND.nextInt() % atmp.size());
            perm[i] = atmp.get(j).intValue();
            atmp.remove(j);
            atmp.trimToSize();


        }


        int nr_fold = this.train_fold;
        int[] fold_count = new int[nr_fold];
        int[] fold_start = new int[nr_fold + 1];

        for (i = 0; i <= nr_fold; i++) {
            // Fold boundaries split l rows as evenly as integer division allows; l = 10 and 3
            // folds give starts 0, 3, 6, 10, so fold sizes are 3, 3 and 4.
            fold_start[i] = i * l / nr_fold;
        }

        for (i = 0; i < nr_fold; i++) {
            int begin = fold_start[i];
            int end = fold_start[i + 1];
            int k;
            svm_problem subprob = new svm_problem();

            // The training part is every permuted row outside [begin, end), copied in two runs
            // around the held-out fold.
            subprob.l = l - (end - begin);
            subprob.x = new svm_node[subprob.l][];
            subprob.y = new double[subprob.l];

            k = 0;
            for (j = 0; j < begin; j++) {
                subprob.x[k] = problem.x[perm[j]];

                subprob.y[k] = problem.y[perm[j]];
                ++k;
            }
            for (j = end; j < l; j++) {
                subprob.x[k] = problem.x[perm[j]];

                subprob.y[k] = problem.y[perm[j]];
                ++k;
            }

            // scale
            ArrayList<double []> scaleArray=null;
            // Scale parameters come from this fold's training rows only, and the same array is
            // applied to each held-out row before prediction.
            if (isScaleNot) {
               scaleArray = SVMUtils.getScaleArray(subprob);
               SVMUtils.scaleData(subprob, scaleArray);
            }

            svm_model submodel = svm.svm_train(subprob, param);
           
            for (j = begin; j < end; j++) {
                
                // The row array is cloned before it is scaled and passed to the model.
                svm_node[] x =(svm_node[]) problem.x[perm[j]].clone();
                if (isScaleNot) SVMUtils.scaleData(x, scaleArray);
                // Storing by perm[j] puts each prediction at its original row, so target lines up
                // with problem.y.
                target[perm[j]] = svm.svm_predict(submodel, x);
            }

        }
        return target;

    }

    /**
     * Tries every exponent pair from start to end (inclusive) in the given step, scoring each with
     * cross-validation on this.problem. For example cpara {-5, 15, 2} tries C = 2^-5, 2^-3, ...,
     * 2^15. The best pair is left in param.
     */
    void doGridSearch() {

        double bestC = 1;
        double bestGamma = 1;
        double acc = -1;
        double tmp;
        for (double i = cpara[0]; i <= cpara[1]; i += cpara[2]) {
            for (double j = gamma[0]; j <= gamma[1]; j += gamma[2]) {
                param.C = Math.pow(2, i);
                param.gamma = Math.pow(2, j);

                tmp = do_cross_validation(this.FOLD, false);

                // Strict comparison keeps the first pair reached when accuracies tie.
                if (tmp > acc) {
                    acc = tmp;
                    // Exponents are kept here and turned into powers of two only after the loops.
                    bestC = i;
                    bestGamma = j;
                }

            }
        }

        System.out.println("*****best C =" + bestC + " ###  best gamma=" + bestGamma);
        param.C = Math.pow(2, bestC);
        param.gamma = Math.pow(2, bestGamma);


    }

    

    /**
     * Predicts every row of this.problem with the final model, so it measures how well the model
     * fits its own training data; 45 of 50 correct gives 90.0. Requires do_final_model to have
     * run.
     */
    void do_fitting_result() {

        double[] target = new double[problem.l];
        int total_correct = 0;
        for (int i = 0; i < problem.l; i++) {
            svm_node[] x = problem.x[i];
            target[i] = svm.svm_predict(model, x);
            if (target[i] == problem.y[i]) {
                ++total_correct;
            }
        }
        double accu = 100.0 * total_correct / problem.l;
       

        this.CVreturn = "Fitting Accuracy = " + String.valueOf(accu) + "   " + "C = " + param.C + "   " + "Gamma =" + param.gamma;
       
        writeOutResult(target);


    }

    /**
     * Appends a "#Scale" block after the saved model, one line per feature: the name from
     * VariableName, then elements 0 and 1 of its SCALEPARA entry, tab-separated. VariableName
     * element i must belong to feature i.
     */
    void writeOutScaleData(String mfile) {
        try {
            RandomAccessFile rf = new RandomAccessFile(new File(mfile), "rw");
            // append after the saved model
            rf.seek(rf.length());
          
            // writeBytes keeps only the low byte of each char, so names outside one-byte
            // characters are not written intact.
            rf.writeBytes("#Scale\n");
            for (int i = 0; i < this.SCALEPARA.size(); i++) {
                double[] dd = this.SCALEPARA.get(i);
                treeNode node=VariableName.elementAt(i);
                rf.writeBytes((String) node.getUserObject() + "\t");
                rf.writeBytes(String.valueOf(dd[0]));
                rf.writeBytes("\t");
                rf.writeBytes(String.valueOf(dd[1]));
                rf.writeBytes("\n");
            }
            rf.close();            
            System.out.println("write scale data");
        } catch (IOException ioe) {
            System.out.println("Cann't find model file");
        }
    }


    /**
     * Trains on this.problem with the current param, which the constructors have already tuned
     * and, where scaling is on, matched to the scaled data.
     */
    public void do_final_model() {
       

        model = svm.svm_train(problem, param);    
        try {

            File tmp = File.createTempFile("svm", "model");
            tmp.deleteOnExit();
            modelFile = tmp.getAbsolutePath();
            // The scale block is appended after svm_save_model writes the file, so it must follow
            // the save.
            svm.svm_save_model(tmp.getAbsolutePath(), model);

            System.out.println("write scale data1="+isScaleNot);
            if (isScaleNot)
            {     
                 writeOutScaleData(modelFile);
            }            
        } catch (IOException ioe) {
            System.out.println("saveing model file error");
            modelFile = "-1";

        }


    }



    public svm_model getSVMModel() {
        return this.model;
    }

    /**
     * Writes the fitted labels from do_fitting_result with names and original classes from
     * SELECTCLASSNAME and SELECTCLASS, which must be parallel to the rows of problem, then the
     * confusion table and, for two classes, the accuracy report.
     */
    void writeOutResult(double[] target) {
        int i, j;
        try {

            File tmp = File.createTempFile("svmresult", "res");
            tmp.deleteOnExit();
            ModelResultFile = tmp.getAbsolutePath();           
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp)));           
            int mint = countClasses();

            output.write("#Result fitting result\n");
            output.write(mint + "\n");
            output.write("Name \t Original Class \t Model Result\n");
            for (i = 0; i < target.length; i++) {

                output.write(SELECTCLASSNAME.get(i) + "\t" + SELECTCLASS.get(i) + "\t" + target[i] + "\n");
            }
            this.CONFUSE = new double[mint + 1][mint + 1];
            for (i = 0; i < mint + 1; i++) {
                for (j = 0; j < mint + 1; j++) {
                    this.CONFUSE[i][j] = 0;
                }
            }
              int    TP = 0;
                int TN = 0;
                int FP = 0;
                int FN = 0;
                int m1, m2;
            for (i = 0; i < problem.l; i++) {
                m1 = (int) problem.y[i];
                m2 = (int) target[i];             
                // In the two-class case label 1 counts as positive and label 2 as negative.
                if (mint == 2) 
                {
                    if ((m1 == 1))
                    {
                        if (m2 == 1)
                            TP++;
                        else
                            FN++;
                    }
                    if ((m1 == 2)) {
                        if (m2 == 1)
                            FP++;
                        else
                            TN++;
                    }
                }
                // Actual label picks the row and predicted label the column, both truncated to
                // int.
                CONFUSE[m1][m2] += 1;
            }
            output.write("#CONFUSE Table\n");
            output.write("#");
            for (i = 1; i < CONFUSE.length; i++) {
                output.write("\tClass " + i);
            }
            output.write("\n");
            for (i = 1; i < CONFUSE.length; i++) {
                output.write("Class " + i + "\t");
                output.write(((float) this.CONFUSE[i][1]) + "");
                for (j = 2; j < CONFUSE.length; j++) {
                    output.write("\t" + (float) this.CONFUSE[i][j]);
                }
                output.write("\n");
            }
            if (mint == 2) {
                // Counts here come from a single fit, so the run count passed is 1.
                writeAccuracyReport(output, FP, FN, TP, TN,1);              
            }
            output.close();
            

        } catch (IOException ioe) {
            System.out.println("saveing model file result error");
            ModelResultFile = "-1";

        }
    }

    /**
     * Uses libsvm's svm_cross_validation, which fills target with a prediction for every row, and
     * returns the percentage of rows predicted correctly.
     */
    private double do_cross_validation(int fold,
            boolean res) {
        int total_correct = 0;
        double total_error = 0;
        double[] target = new double[problem.l];
        svm.svm_cross_validation(problem, param, fold, target);
        for (int i = 0; i < problem.l; i++) {
            if (target[i] == problem.y[i]) {
                ++total_correct;
            }

        }

        return (100.0 * total_correct / problem.l);
    }

    /**
     * Rescales each sample (row) across its own features to the range 0..1; a row 2, 4, 6 becomes
     * 0, 0.5, 1, and a row whose values are all equal becomes all zeros.
     */
    void rangeScaleData() {

        for (int i = 0; i < problem.l; i++) {

            double max = problem.x[i][0].value;
            double min = problem.x[i][0].value;
            for (int j = 1; j < problem.x[i].length; j++) {
                if (problem.x[i][j].value > max) {
                    max = problem.x[i][j].value;
                }
                if (problem.x[i][j].value < min) {
                    min = problem.x[i][j].value;
                }
            }
            double range = max - min;
            for (int j = 0; j < problem.x[i].length; j++) {
                if (range != 0) {
                    problem.x[i][j].value = (problem.x[i][j].value - min) / (range);
                } else {
                    problem.x[i][j].value = 0;
                }
            }


        }


    }

    protected void fireCompletionNotification() {

        // The listener splits the command on '&': "SVM", CVreturn, model file path, project id,
        // node id, result file path.
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                "SVM&" + this.CVreturn + "&" + modelFile + "&" + projectid
                + "&" + nodeid + "&" + ModelResultFile);
        listener.actionPerformed(ae);
    }

    protected void fireCompletionNotificationCROSS() {
        // Same layout as the "SVM" command with "VAL" first and validateFile added as the last
        // part.
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                "VAL&" + this.CVreturn + "&" + modelFile + "&" + projectid
                + "&" + nodeid + "&" + ModelResultFile + "&" + validateFile);
        listener.actionPerformed(ae);
    }
}
