/*
 * Turns CEL files into per-array probe text files by way of an R server. The single-file path
 * hands one CEL file to RServerProxy and moves the result onto a temp file named after that CEL
 * file. The batch path gets one combined expression file for all arrays, and splitExpressionFile
 * cuts it into one temp file per CEL file, matching header columns to files by name prefix. Both
 * paths check the server location and that the CEL files exist first, and report problems as
 * CallRServerException.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.bioc.RServerProxy;
import NCTR.util.StringUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

public class CelToTxt
{
  /**
   * Summarization methods passed on to the R server.
   */
  public enum Method { MAS5, RMA, DCHIP, PLIER, PLIERPLUS16 };
  /**
   * Held across the createTempFile, delete and renameTo steps so that no other caller of this
   * class can claim the freed temp name in between.
   */
  private static final Object tmpFileLock = new Object();

  /**
   * Scale target used by the overload that takes no scale argument.
   */
  public static final Integer DEFAULT_NORM_TGT = 500;

  /**
   * Has the R server summarize one CEL file with the given algorithm code and scale target, then
   * renames the server's output to a temp file named after the CEL file. If temp-file creation or
   * the rename fails, the server's own file is returned unchanged.
   */
  public static File convertCelFileToProbeFile(String rserver_loc, File cel_file, int algorithm,
                                               int scale_tgt, String userFlagParameters)
    throws CallRServerException
  {
    if(rserver_loc == null)
      throw new CallRServerException("RServer location is required.");
    if(cel_file == null)
      throw new CallRServerException("CEL file is required.");
    if(!cel_file.exists())
      throw new CallRServerException("Cel file not found: " + cel_file.getPath());
    File tmp_probe_file = RServerProxy.callRServer(rserver_loc, cel_file, algorithm, scale_tgt, userFlagParameters);
    String probe_file_base_name = StringUtilities.removeExtension(cel_file.getName());
    // File.createTempFile rejects prefixes shorter than three characters, so a short base name
    // such as "ab" becomes "abAT_".
    if(probe_file_base_name.length() < 3)
      probe_file_base_name += "AT_";  
    /* 
     * Serialize creation and renaming of the temporary probe files.
     */
    synchronized(tmpFileLock) {
      try {
        File probe_file = File.createTempFile(probe_file_base_name, ".txt");
        // Only the unique name is wanted, so the empty placeholder is removed and the server
        // output can be renamed onto it.
        probe_file.delete();
        if(tmp_probe_file.renameTo(probe_file)) {
          // Only the renamed file is scheduled for deletion at JVM exit; the fallback server file
          // returned in the other branches is not.
          probe_file.deleteOnExit();
          return probe_file;
        }
        else
          return tmp_probe_file;
      }
      catch(IOException ioe) {
        System.err.println("Could not create a temporary file for generated probe set.");
        return tmp_probe_file;
      }
    }
  }

  /**
   * Same as the five-argument form, using DEFAULT_NORM_TGT as the scale target.
   */
  public static File convertCelFileToProbeFile(String rserver_loc, File cel_file, int algorithm, String userFlagParameters)
    throws CallRServerException
  {
    return CelToTxt.convertCelFileToProbeFile(rserver_loc, cel_file, algorithm, CelToTxt.DEFAULT_NORM_TGT,
                                              userFlagParameters);
  }

  /**
   * Batch form: every CEL file must exist before the server is called. The returned array is
   * parallel to cel_files, so entry j holds the probe data for cel_files[j].
   */
  public static File[] convertCelFilesToProbeFiles(String rserver_loc, File[] cel_files, Method method,
    int scale_tgt, String userFlagParameters) throws CallRServerException {
    if(rserver_loc == null)
      throw new CallRServerException("R/BioC Server location is required.");
    if(cel_files == null)
      throw new CallRServerException("Input cel file is required.");
    for(File cel_file : cel_files) {
      if(!cel_file.exists())
        throw new CallRServerException("Cel file " + cel_file.getPath() + " was not found.");
    }
    try {
      File expr_file = RServerProxy.callRServer(rserver_loc, cel_files, method, scale_tgt, userFlagParameters);
      if(expr_file == null)
        throw new CallRServerException("No expression file generated.");
      File[] probe_files = CelToTxt.splitExpressionFile(expr_file, cel_files);
      return probe_files;
    }
    catch(Exception ex){
      throw new CallRServerException(ex.getMessage());
    }
  }

  /**
   * Expects a tab-separated file whose header is ID, description, then one (array, call, p-value)
   * group per CEL file, with rows laid out the same way. Each group's header and values go to its
   * own temp file as five tab-separated columns.
   */
  public static File[] splitExpressionFile(File exprFile, File[] celFiles)
      throws CallRServerException, IOException{
    File[] retFile = new File[celFiles.length];
    BufferedWriter out[] = new BufferedWriter[celFiles.length];

    // temp file for each split result.
    for(int i=0; i< celFiles.length; i++){
      String fName = celFiles[i].getName();
      int loc = fName.indexOf("_", 0);
      // The temp prefix keeps the name up to and including the first underscore, so "A1_x.cel"
      // gives "A1_".
      fName = fName.substring(0, loc+1);

      retFile[i] = File.createTempFile(fName,"");
      out[i] = new BufferedWriter( new FileWriter(retFile[i]));
    }

    // fIndex[i] is the index of the output file that receives header group i.
    int[] fIndex = new int[celFiles.length];

    BufferedReader in = new BufferedReader( new FileReader(exprFile));
    String line = in.readLine();
    StringTokenizer tk = new StringTokenizer(line,"\t");
    String AffyID = tk.nextToken();
    String Description = tk.nextToken();

    // match file names in original input with the expression file header columns
    for(int i=0; i< celFiles.length; i++){
      String array = tk.nextToken();
      String call = tk.nextToken();
      String pv = tk.nextToken();

      for( int j=0; j< celFiles.length; j++){
        String fName = celFiles[j].getName();
        int loc = fName.indexOf("_", 0);
        // Matching uses the CEL name before its first underscore, and the first listed file whose
        // prefix starts the column name wins. With prefixes "A1" and "A10" listed in that order, a
        // column "A10_b" is sent to "A1".
        fName = fName.substring(0, loc);
        if(array.startsWith(fName)) {
          fIndex[i] = j;
          out[j].write(AffyID + "\t" + Description + "\t" +
                            array + "\t" + call + "\t" + pv + "\n");
          break;
        }
        // Reached only after file j failed to match; if no file matches, the group keeps -1 and
        // the check below throws.
        fIndex[i] = -1;
      }
    }

    for(int i=0; i<fIndex.length; i++)
      if(fIndex[i] == -1)
        throw new CallRServerException("the file name not match!");


    // now split big file
    line = in.readLine();
    // index1 marks where the next field starts and index2 the tab that ends it; both are reset to
    // 0 for each line.
    int index1 = 0;
    int index2 = 0;

    String intensity = "";
    String call = "";
    String pv = "";
    while(line != null) {
      // index 1 always points to the start of next substring
      index2 = line.indexOf("\t",index1);
      AffyID = line.substring(index1,index2);
      index1 = index2+1;
      index2 = line.indexOf("\t",index1);
      Description = line.substring(index1,index2);
      index1 = index2+1;

      for (int i=0; i<celFiles.length; i++){
        index2 = line.indexOf("\t",index1);
        intensity = line.substring(index1,index2);
        index1 = index2+1;
        index2 = line.indexOf("\t",index1);
        call = line.substring(index1,index2);
        index1 = index2+1;
        // Every group but the last has a tab after its p-value; the last p-value runs to the end
        // of the line.
        if(i < celFiles.length -1){
          index2 = line.indexOf("\t",index1);
          pv = line.substring(index1,index2);
          index1 = index2+1;
        } else {
          // last column: no trailing tab
          pv = line.substring(index1);
        }
        // Routes the values through the header mapping, so column order in the expression file
        // need not follow celFiles.
        out[fIndex[i]].write(AffyID + "\t" + Description + "\t" +
                                    intensity + "\t" + call + "\t" + pv + "\n");
      }
      line = in.readLine();
      index2 = 0;
      index1 = 0;
    }

    in.close();
    // The combined expression file is removed once every row has been split out.
    exprFile.delete();
    // close each file
    for(int i=0; i< celFiles.length; i++){
      out[i].close();
    }

    return retFile;
  }

}
