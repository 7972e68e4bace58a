/*
 * Runs one libsvm prediction on a background thread and writes the results to a temporary
 * tab-separated file. Each svm_node[] in predData is one sample, and its name is the PREDNAME
 * entry at the same index. When prediction_probility is 1, each line also carries the model's
 * per-class probability estimates. After the file is written and closed, run sends the listener an
 * ActionEvent whose command is "PREDRES&", then the data file, the temp file path and PREDID,
 * joined by "&". The listener is called on this worker thread, not on the Swing event thread.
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
import libsvm.svm_node;

/**
 * Holds all inputs for one prediction run, so the thread needs nothing else once started.
 */
public class PredictionData extends Thread
{
  File    output = null;
  ActionListener listener;	
  String  modelFile = null; 
  /**
   * One array per sample; entry i is predicted and written under the name PREDNAME.get(i), so both
   * lists must be the same length.
   */
  ArrayList<svm_node[]> predData;/**prediciton data in svm node format**/
  svm_model model;/**model used for prediction*/
  /**
   * A value of 1 selects probability output; any other value writes only the predicted label.
   */
  int     prediction_probility;
  String  dataFile;
  ArrayList<String> PREDNAME; /**names for row or column in prediction data*/
  /**
   * Sent back as the last field of the completion command so the listener can match the result
   * file to its tree node.
   */
  int     PREDID; /**ID of prediction data on the tree panel*/
  
	public PredictionData(int predid, ArrayList<String> predName, svm_model model, ArrayList<svm_node[]> predData, int prediction_probility, 
		ActionListener listener, String dataFile){
	  this.listener = listener;	
      this.modelFile = modelFile;
      this.predData  = predData;
      this.PREDNAME  = predName;
      this.PREDID    = predid;
      this.model     = model;
      this.prediction_probility = prediction_probility;
      this.dataFile             = dataFile;
      
	}
	
	/**
	 * The order matters: the result file is fully written and closed before the listener is told
	 * its path.
	 */
	public void run()
	{
      doPrediction();
      fireCompletionNotification();
	}
    
	void rangeScaleData(svm_node[] x)
	{
      double max = x[0].value;
      double min = x[0].value;
      int i = 1;
      for (i=1; i<x.length; i++)
      {
      	if (x[i].value>max)
      	  max = x[i].value;
      	if (x[i].value <min)
      	  min = x[i].value;
      }
      
      double range = max-min;
    
      for (i=0;i<x.length;i++)
      {
      	if (range!=0)
      	  x[i].value = (x[i].value -min)/range;
      	else
      	  x[i].value = 0.0;
      }
	}
    
    
	void createTempFile()
	{

      try
      {
      	
        // Creates a new file with prefix "svm" and suffix "pred" in the default temp directory;
        // deleteOnExit removes it when the JVM ends, so results last only for the session.
        output = File.createTempFile("svm", "pred");
        output.deleteOnExit();
        
      }
      catch(IOException ioe)
      {
       System.out.println("ioe="+ioe.getMessage());
      }
	}
    
	void doPrediction()
	{
		createTempFile(); 
		
	    int correct = 0;
	    int total = 0;
	    double error = 0;
	    double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
	    
	    try
	    {
	     
	      BufferedWriter bwoutput = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output)));	
	      int svm_type=svm.svm_get_svm_type(model);
	      int nr_class=svm.svm_get_nr_class(model);
	      int[] labels=new int[nr_class];
	      double[] prob_estimates=null;
	      svm.svm_get_labels(model,labels);
	      // One buffer, sized to the class count, is reused for every sample;
	      // svm_predict_probability overwrites it on each call, in the model's label order.
	      prob_estimates = new double[nr_class];
	      //write data		  
	  
	      bwoutput.write("Name\tPrediction\n");
	     
	      for (int i=0;i<predData.size();i++)
	      {
	        svm_node[] x = predData.get(i);
	   
     	    //compute probability
	        if (prediction_probility==1)
	        {
	            double v;
	            v = svm.svm_predict_probability(model,x,prob_estimates);
                // For example, sample "S1" predicted as 1.0 with two classes writes "S1\t1.0 \t0.8
                // \t0.2 " followed by a newline; each value is followed by a space.
                bwoutput.write(PREDNAME.get(i)+"\t"+v+" ");
                for (int j=0;j<nr_class;j++)
                	bwoutput.write("\t"+prob_estimates[j]+" ");
                bwoutput.write("\n");
	        }
	        else{  
		       
	          double v = svm.svm_predict(model,x);
	          bwoutput.write(PREDNAME.get(i)+"\t"+v+"\n");
		      	
	        }
	      
	      }
	      bwoutput.close();
	    }
	    catch(IOException ioe)
	    {
	      System.out.println("prediction data error"+ioe.getMessage());	
	    }	
	}
	
    /** Notify the listener that the prediction has completed,
	* passing the data file, the result file and the prediction ID.
	*/
	protected void fireCompletionNotification() {
		// Notification of listeners
		
       ActionEvent ae=new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"PREDRES&"+dataFile+"&"+output.getAbsolutePath()+"&"+PREDID);	
  	   // Runs synchronously on the prediction thread, after the result file is closed.
  	   listener.actionPerformed(ae);
	}
    
}
