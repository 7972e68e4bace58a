/*
 * Swaps the rows and columns of a delimited text file. Each field of the first line starts one
 * output row, each later line appends its fields to those rows, and the rows are written out one
 * per line. The delimiter words "tab" and "space" map to those characters; any other delimiter is
 * used as given.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class Transpose
{
  public static void transposeFile(String fileName1,String fileName2,String delimiter)
  {
      BufferedReader fis1=null;
      BufferedWriter fos=null;
      String line1="",line2="";
      double num0=0,num1=0,num2=0;
      
      try
      {
	// on entry the file is like this:
        // 5 3 1
        // 5 2 5
	  if(delimiter.equalsIgnoreCase("tab"))
	    delimiter="\t";
	  else
	    if(delimiter.equalsIgnoreCase("space"))
	      delimiter=" ";
	  	  
        fis1=new BufferedReader(new FileReader(fileName1)); 
        fos=new BufferedWriter(new FileWriter(fileName2));
		
        // on exit the file is like this:
        // 5 5
        // 3 2
        // 1 5
        line1=fis1.readLine();
        // split treats the delimiter as a regular expression and drops trailing empty fields, so a
        // line that ends in the delimiter counts fewer columns.
        String[] array1=line1.split(delimiter); //delimiter via regular expression 
        StringBuffer[] buf=new StringBuffer[array1.length];

        for(int i=0;i<array1.length;i++)
	{
          buf[i] = new StringBuffer(96);
	  buf[i].append(array1[i]);
	}

	line1=fis1.readLine();
        while(line1!=null)
        {
	  String[] array2=line1.split(delimiter);
	  // Every line must have the same field count as the first line; a mismatch prints the line
	  // and ends the whole JVM with status 0.
	  if(array1.length!=array2.length)
            {
	      System.out.println(line1);
	      System.out.println("error in processing the above line");
	      System.exit(0);
	    }
	  
	  for(int i=0;i<array1.length;i++)	  
	    buf[i].append(delimiter+array2[i]);
	  
	  line1=fis1.readLine();
        }//while line1!=null
	
        for(int i=0;i<buf.length;i++)
	  {
	    fos.write(buf[i].toString());
	    fos.newLine();
	  }
      }// main try
      catch(IOException e)
      {
        System.err.println(e);
      }
      finally{
        try{
	  if(fis1!=null)
	    fis1.close();	
	  if(fos!=null)
	    fos.close();
	  }catch(IOException e){}
      }
 
  }
}
