/*
 * Trains a libsvm model on a caller-supplied problem, optionally cross-validates it, and reports
 * the outcome to a listener. The constructor does all the work synchronously: it rescales each
 * sample's values in place, trains, saves the model to a temp file, runs cross-validation when
 * requested (which also writes a per-sample result file), and finally fires one ActionEvent
 * carrying the accuracy text and file paths.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_parameter;
import libsvm.svm_problem;

public class BuildSVMMODEL
{
    svm_problem problem = null;
    svm_parameter param = null;
    svm_model model = null;
    String CVreturn = "";
    boolean crossornot;
    ActionListener listener;
    int FOLD;
    int projectid;
    int nodeid;
    String ModelResultFile = "";
    ArrayList<String> SELECTCLASSNAME;
    ArrayList<Integer> SELECTCLASS;
    String modelFile = "";

    /**
     * Scaling must precede svm_train so that training and cross-validation see the same rescaled
     * values, and the notification comes last so the listener gets the filled-in CVreturn and file
     * paths. The listener is called before this constructor returns, and the problem's feature
     * arrays are changed in place.
     */
    public BuildSVMMODEL(svm_problem problem, svm_parameter param, boolean crossvalidation, int fold,
                         ActionListener listener, int projectid, int nodeid,
                         ArrayList<String> SELECTCLASSNAME, ArrayList<Integer> SELECTCLASS)
    {
        this.problem = problem;
        this.param = param;
        this.projectid = projectid;
        this.nodeid = nodeid;
        this.SELECTCLASSNAME = SELECTCLASSNAME;
        this.SELECTCLASS = SELECTCLASS;
        FOLD = fold;
        this.listener = listener;
        crossornot = crossvalidation;
        rangeScaleData();
        model = svm.svm_train(problem, param);
        try
        {
            File tmp = File.createTempFile("svm", "model");
            tmp.deleteOnExit();
            modelFile = tmp.getAbsolutePath();
            svm.svm_save_model(tmp.getAbsolutePath(), model);
        }
        catch (IOException ioe)
        {
            System.out.println("saveing model file error");
            // "-1" in place of a path tells the listener that the model could not be saved.
            modelFile = "-1";
        }
        if (crossvalidation)
            do_cross_validation();
        fireCompletionNotification();
    }
    public svm_model getSVMModel()
    {
        return model;
    }
    void writeOutResult(double target[])
    {
        try
        {
            File tmp = File.createTempFile("svmresult", "res");
            tmp.deleteOnExit();
            ModelResultFile = tmp.getAbsolutePath();
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp)));
            output.write("Name \t Original Class \t Cross Validation Result\n");
            for (int i=0;i<target.length;i++)
            {
                // SELECTCLASSNAME and SELECTCLASS must hold at least one entry per cross-validated
                // sample, in the same order as the problem rows.
                output.write((String)SELECTCLASSNAME.get(i)+"\t"+SELECTCLASS.get(i).intValue()+"\t"+target[i]+"\n");
            }
            output.close();
        }
        catch (IOException ioe)
        {
            System.out.println("saveing model file result error");
            ModelResultFile = "-1";
        }
    }
    private void do_cross_validation()
    {
        int i;
        int total_correct = 0;
        double total_error = 0;
        double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
        double target[] = new double[problem.l];

        // libsvm fills target with the label predicted for each sample while that sample was held
        // out of training.
        svm.svm_cross_validation(problem,param,FOLD,target);
        writeOutResult(target);
        for (i=0;i<problem.l;i++)
        {
            if (target[i] == problem.y[i])
            {
                ++total_correct;
            }
        }
        // Accuracy is the share of samples whose predicted label equals the true one; for example,
        // 18 of 20 gives "Cross Validation Accuracy = 90.0%".
        CVreturn = "Cross Validation Accuracy = "+100.0*total_correct/problem.l+"%\n";

    }

    /**
     * Min-max scales each sample (row) across its own features, not each feature across samples:
     * values 2, 4 and 6 become 0, 0.5 and 1. A row whose values are all equal becomes all zeros,
     * which avoids dividing by zero. Each row needs at least one node.
     */
    void rangeScaleData()
    {
        for (int i=0;i<problem.l;i++)
        {
            double max = problem.x[i][0].value;
            double min = problem.x[i][0].value;

            for (int j=1;j<problem.x[i].length;j++)
            {
                if (problem.x[i][j].value>max)
                    max = problem.x[i][j].value;
                if (problem.x[i][j].value<min)
                    min = problem.x[i][j].value;
            }
            double range = max-min;
            for (int j=0;j<problem.x[i].length;j++)
            {
                if (range!=0)
                    problem.x[i][j].value = (problem.x[i][j].value- min)/(range);
                else
                    problem.x[i][j].value = 0;
            }
        }
    }
    protected void fireCompletionNotification()
    {
        // Fields are joined with '&': "SVM", the accuracy text (empty when no cross-validation
        // ran), the model path or "-1", the project id, the node id, and the result path (empty
        // without cross-validation, "-1" on failure).
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"SVM"+"&"+CVreturn+"&"+this.modelFile+"&"+this.projectid+"&"+this.nodeid+"&"+this.ModelResultFile);
        listener.actionPerformed(ae);
    }

}
