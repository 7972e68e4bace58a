/*
 * Static helpers for the clustering screens: file-extension constants with extension and base-name
 * parsing, Swing error and information dialogs shown on the event dispatch thread, a color chooser
 * with a replaced swatch panel, a choice of dataset-group selection panel, row-mean filling of
 * missing values, and two delimited-text readers. loadTabularData builds a
 * RowColLabeledTabularData from chosen 1-based columns and turns unparsable or infinite cells into
 * NaN. readTxtIntoVector returns every field of a tab- or comma-separated file as strings and
 * reports failures through Message.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.OldToxDataSelectionPanel;
import NCTR.app.arraytrack.vs2.ParsedExpressionValue;
import NCTR.app.arraytrack.vs2.cdisc.SDTMDataSetSelectionPanel;
import NCTR.app.arraytrack.vs2.cdisc.SubjectAggregatesDataSetSelectionPanel;
import NCTR.util.FileUtilities;
import NCTR.util.IntVector;
import NCTR.util.RowColLabeledTabularData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class ClUtils  {

  public final static String cluster = "cls";
  public final static String jpeg = "jpeg";
  public final static String jpg = "jpg";
  public final static String gif = "gif";
  public final static String tiff = "tiff";
  public final static String tif = "tif";
  public final static String png = "png";
   public final static String text = "txt";
  public final static String dat = "dat";
  public final static String Excel = "xls";
  public final static String Excel2007 = "xlsx";
  public final static String Cell = "cel";
  public final static String kmeans = "kms";
  public final static String Model = "model";
  public final static int EOF = -1;

    /*
    * Get the extension of a file.
    */
   public static String getExtension(File f) {
       String ext = null;
       String s = f.getName();
       int i = s.lastIndexOf('.');

       if (i > 0 && i < s.length() - 1) {
           ext = s.substring(i + 1).toLowerCase();
       }
       return ext;
   }

    /**
     * Same rule as the File overload, applied to a plain name.
     */
    public static String getExtension(String fileName) {
       String ext = null;
       String s = fileName;
       int i = s.lastIndexOf('.');

       if (i > 0 && i < s.length() - 1) {
           ext = s.substring(i + 1).toLowerCase();
       }
       return ext;
   }

   /** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path) {
        // The path is resolved through the class loader, so it is relative to the classpath root
        // rather than this package.
        URL imgURL = ClUtils.class.getClassLoader().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

   /**
    * Strips the extension under the same dot rules as getExtension: "a.b.cel" gives "a.b", while
    * ".cel" and "name." come back unchanged.
    */
   public static String getName(String fileName) {
       int i = fileName.lastIndexOf('.');
       String ret = "";
       if (i > 0 && i < fileName.length() - 1) {
           ret = fileName.substring(0,i);
       }
       else
        ret = fileName;

       return ret;

   }

  /**
   * Shows the dialog at once on the event dispatch thread; from any other thread it queues the
   * dialog and returns without waiting.
   */
  public static void ErrorMessage(final String error)
  {
    if (SwingUtilities.isEventDispatchThread())
      JOptionPane.showMessageDialog( null, error,"Error",JOptionPane.ERROR_MESSAGE );
	  else {
      SwingUtilities.invokeLater(new Runnable() {
			@Override
                        public void run() {
        JOptionPane.showMessageDialog( null, error,"Error",JOptionPane.ERROR_MESSAGE );
      }
      });
    }
  }//endmethod Error Message

  /**
   * For each row, replaces NaN and infinite cells with the mean of that row's finite cells, or
   * with 0 if the row has none. For example, [1, NaN, 3] becomes [1, 2, 3]. Every row is walked to
   * data[0].length, so rows are taken to be at least that long.
   */
  public static void fillNaNsWithAvgDataVal(double[][] data)
  {
    for (int j = 0; j < data.length; j++)
    {
      double sum = 0d;
      int count = 0;
      for (int i = 0; i < data[0].length; i++)
      {
        if(!Double.isNaN(data[j][i]) && !Double.isInfinite(data[j][i]))
        {
          sum += data[j][i];
          count ++;
        }
      }
      // Rows that are already fully finite are left untouched.
      if(count < data[0].length){//With NaNs
        sum = count == 0? 0.:sum/count;
        for (int i = 0; i < data[0].length; i++)
          data[j][i] = (Double.isNaN(data[j][i]) || Double.isInfinite(data[j][i]))?sum:data[j][i];
      }
    }
  }

  /**
   * Like ErrorMessage, but only the on-thread branch also prints the message to standard output.
   */
  public static void Message(final String message)
  {
    if (SwingUtilities.isEventDispatchThread()) {
      JOptionPane.showMessageDialog(null, message, "For Your Information",
                                    JOptionPane.INFORMATION_MESSAGE);
                          System.out.println(message);
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
			@Override
                        public void run() {
        JOptionPane.showMessageDialog(null, message, "For Your Information",
                                      JOptionPane.INFORMATION_MESSAGE);
      }
      });
    }
  }//endmethod showMessage()

  public static JColorChooser createColorChooser()
  {
    JColorChooser chooser = new JColorChooser();
    // replace the default swatch panel with the custom one
    AbstractColorChooserPanel[] oldPanels = chooser.getChooserPanels();
    for(int i=0;i<oldPanels.length;i++)  {
      String clsName = oldPanels[i].getClass().getName();
      if(clsName.equals("javax.swing.colorchooser.DefaultSwatchChooserPanel"))
        chooser.removeChooserPanel(oldPanels[i]);
    }
    // The custom panel takes slot 0 of the original array, and setChooserPanels installs that
    // whole array as the panel list.
    oldPanels[0] = new MySwatchChooserPanel();
    chooser.setChooserPanels(oldPanels);
    return chooser;
  }

  /**
   * With exactly one leading SDTM sample-ID variable name, the subject-aggregates panel is keyed
   * on that name. With several names the SDTM panel is used, and with none the OldTox panel. A
   * constructor failure is printed and yields null.
   */
  public static IDataSetGroupsSelectionPanel createGrpSelectionPanel(List<DbDataSetDescr> dataset_descrs)
  {
    Set<String> leading_sampleid_varnames = DbDataSetDescr.getLeadingSDTMSampleIDVariableNames(dataset_descrs);
    IDataSetGroupsSelectionPanel dsetGrpsSelPnl = null;
    try {
      if(leading_sampleid_varnames.size() == 1)
        dsetGrpsSelPnl =  new SubjectAggregatesDataSetSelectionPanel(dataset_descrs,
          leading_sampleid_varnames.iterator().next(), Integer.MAX_VALUE);
      else if(leading_sampleid_varnames.size() > 0)
        dsetGrpsSelPnl = new SDTMDataSetSelectionPanel(dataset_descrs, Integer.MAX_VALUE);
      else 
        dsetGrpsSelPnl =  new OldToxDataSelectionPanel(dataset_descrs, Integer.MAX_VALUE); 
    }  
    catch(Exception ex) {
      System.out.println(ex.getMessage());
      dsetGrpsSelPnl = null;
    }
    return dsetGrpsSelPnl;
  }
  
  /**
   * Column numbers are 1-based, and a row_label_cnum of 0 or less means rows have no labels, so
   * the result has null row labels. Column headers, when present, are stored in the order of
   * data_cnums; a selected column with no header text stays null.
   */
  public static RowColLabeledTabularData loadTabularData(String file, int row_label_cnum, int[] data_cnums,
                                                         boolean col_hdrs_line_present) throws IOException {
    List<String> row_labels = row_label_cnum > 0? new ArrayList<String>(5000): null;  
    List<double[]> data = new ArrayList<double[]>(5000);
    char delim = '\t';
    String delims = String.valueOf(delim);
    IntVector data_cixs = new IntVector(data_cnums.length);
    for(int i = 0; i < data_cnums.length; i++)
      data_cixs.add(data_cnums[i] -1);
    int row_label_cix = row_label_cnum -1;
    // ISO-8859-1 maps every byte to a character, so any input byte decodes without error.
    BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
    String[] col_hdrs;
    if(col_hdrs_line_present) {
      col_hdrs = new String[data_cnums.length];
      String hdrs_line = FileUtilities.nextNonBlankLineFrom(rdr);
      // Delimiters are returned as tokens, so empty fields still advance the column index: "a",
      // tab, tab, "b" puts "b" at index 2.
      StringTokenizer col_hdrs_tkr = new StringTokenizer(hdrs_line, delims, true);
      String tok;
      int cix = 0;
      while(col_hdrs_tkr.hasMoreTokens()) {
        tok = col_hdrs_tkr.nextToken();
        if(tok.length() == 1 && tok.charAt(0) == delim)
          cix++;
        else {
          // indexOf returns the first match, so if a column number is listed twice only the first
          // slot gets a value and the other stays NaN or null.
          int data_cix_ix = data_cixs.indexOf(cix);
          if(data_cix_ix >= 0)
            col_hdrs[data_cix_ix] = tok;
        }
      }
    }  
    else
      col_hdrs = null;
    String line;
    while((line = FileUtilities.nextNonBlankLineFrom(rdr)) != null) {
      int cix = 0, data_cix_ix;
      String tok, row_label;
      StringTokenizer tkr;
      row_label = tok = null;
      double[] data_row = new double[data_cnums.length];
      // Selected columns missing from a short line stay NaN.
      Arrays.fill(data_row, Double.NaN);
      tkr = new StringTokenizer(line, delims, true);
      while(tkr.hasMoreTokens()) {
        tok = tkr.nextToken();
        if(tok.length() == 1 && tok.charAt(0) == delim)
          cix++;
        else if(cix == row_label_cix)
          row_label = tok.trim();
        else {
          data_cix_ix = data_cixs.indexOf(cix);
          if(data_cix_ix >= 0) {
            try {
              data_row[data_cix_ix] = ParsedExpressionValue.fromString(tok).getExpressionValue();
              // Infinite values are stored as NaN, the same as cells that fail to parse.
              if(Double.isInfinite(data_row[data_cix_ix]))
                data_row[data_cix_ix] = Double.NaN;
            }
            catch(NumberFormatException nfe) {
              data_row[data_cix_ix] = Double.NaN;
            }
          }
        }
      }
      if(row_labels != null)
        row_labels.add(row_label);
      data.add(data_row);
    }
    double[][] data_array = new double[data.size()][];
    data_array = data.toArray(data_array);
    String[] row_labels_array; 
    if(row_labels != null) {
      row_labels_array = new String[row_labels.size()];
      row_labels_array = row_labels.toArray(row_labels_array); 
    }
    else
      row_labels_array = null;
    return new RowColLabeledTabularData(data_array, row_labels_array, col_hdrs);
  }
  
  /**
   * Splits on commas for a .csv extension (case-insensitive) and on tabs otherwise, with no quote
   * handling. Each line yields one more field than it has separators, and empty fields are kept.
   */
  public static Vector<Vector<String>> readTxtIntoVector(File file)
  {
    Vector<Vector<String>> list = null;
    try
    {
      char separator = '\t';
      String ext = getExtension(file);
      if(ext != null && ext.equals("csv")) {
        separator = ',';
      }

      BufferedReader in = new BufferedReader(new FileReader(file));
      String line = null;

      list = new Vector<Vector<String>>();
      while ((line = in.readLine()) != null)
      {
          Vector<String> row = new Vector<String>();
          int from = 0;
          int to=0;
          while ((to = line.indexOf(separator,from)) != -1)
          {
              row.addElement(line.substring(from, to));
              from=to+1;
          }
          row.addElement(line.substring(from));
          list.addElement(row);
      }

     in.close();
    }
    catch(Exception ex)
    {
      list = null;
      ClUtils.Message(ex.toString());
    }
   catch(Error er)
    {
      list = null;
      ClUtils.Message(er.toString());
    }
    return list;
  }

}//endclass ClUtils
