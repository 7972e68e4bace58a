/*
 * Holds the settings for a validation run (method code, fold count, number of test samples, random
 * seed, run count and class count) together with two datasets, training and validation, each made
 * of sample IDs, integer class IDs and rows of doubles, plus one gene ID list shared by both.
 * Every accessor that takes a char picks the training set on 'T' and the validation set on any
 * other character. Lists are stored and returned by reference, so a caller's later changes show
 * through. Numeric settings start at -1 until set, except the seed (1900) and the run count (1).
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.util.ArrayList;

/**
 * a class for the parameters
 */

public class Parameters {
    //Parameters for Validation
    public static final int NOVALIDATION=0;
    /**
     * Codes for the validation method; setMethod takes a plain int, so any other value is also
     * accepted.
     */
    public static final int LOO=1;
    public static final int KFOLD=2;
    public static final int MONTECARLO=3;
    public static final int CUSTOM=4;
    public static final int AUTO=5;

    /**
     * Starts at -1 until setMethod is called.
     */
    int m_method=-1;
    int m_Folds=-1;
    int m_nValidation=-1;
    int m_seed=1900;//the seed of random
    int m_runs=1;
    int m_numClasses=-1;

    /**
     * Training-set lists, used when the selector char is 'T'; null until the matching setter runs.
     */
    ArrayList<String> samples_t=null;
    ArrayList<Integer> classIDs_t=null;
    ArrayList<double[]> data_t=null;

    /**
     * One gene ID list is kept for both sets, so getGeneIDSize does not depend on the selector.
     */
    ArrayList<String> geneIDs=null;
    /**
     * Validation-set lists, chosen by any selector other than 'T', including lowercase 't'.
     */
    ArrayList<String> samples_v=null;
    ArrayList<Integer> classIDs_v=null;
    ArrayList<double[]> data_v=null;

    public int getNumClasses(){
        return m_numClasses;
    }
    public void setNumClasses(int c_num){
        m_numClasses=c_num;
    }
    /**
     * Throws NullPointerException if the chosen set's sample list was never assigned.
     */
    public int getSampleSize(char TorV){
        if (TorV=='T')
            return samples_t.size();
        else
            return samples_v.size();
    }

    /**
     * Throws NullPointerException until setGeneIDs has stored a list.
     */
    public int getGeneIDSize(){return geneIDs.size();}
    public void setFold(int fold){
        m_Folds=fold;
    }
    public int getFold(){
        return m_Folds;
    } 
    public void setRuns(int runs){
        m_runs=runs;
    }
    public int getRuns(){
        return m_runs;
    }
    public void setSeed(int seed){
        m_seed=seed;
    }
    public int getSeed(){
        return m_seed;
    }
    public void setNumTestSamples(int nValidation){
        m_nValidation=nValidation;
    }
    public int getNumTestSamples(){
        return m_nValidation;
    }
    public void setMethod(int method){
        m_method=method;
    }
    public int getMethod(){
        return m_method;
    }
    public void setSampleIDs(ArrayList<String> s_IDs,char TorV){
        if (TorV=='T')
            samples_t=s_IDs;
        else
            samples_v=s_IDs;
    }
    public ArrayList<String> getSampleIDs(char TorV){
        if (TorV=='T')
            return samples_t;
        else
            return samples_v;
    }
    public void setGeneIDs(ArrayList<String> g_IDs){
        geneIDs=g_IDs;
    }
    public ArrayList<String> getGeneIDs(){
        return geneIDs;
    }
    public void setClassIDs(ArrayList<Integer> c_IDs,char TorV){
        if (TorV=='T')
            classIDs_t=c_IDs;
        else
            classIDs_v=c_IDs;
    }
    public ArrayList<Integer> getClassIDs(char TorV){
        if (TorV=='T')
            return classIDs_t;
        else
            return classIDs_v;
    }
    public void setDataSet(ArrayList<double[]> data,char TorV){
        if (TorV=='T')
            data_t=data;
        else
            data_v=data;
    }
    public ArrayList<double[]> getDataSet(char TorV){
        if (TorV=='T')
            return data_t;
        else
            return data_v;
    }

}
