/*
 * Sends gene IDs, with up to three lists of expression values, to Ingenuity Pathway Analysis. It
 * does this by writing a temporary HTML page whose form posts them to the configured IPA URL, then
 * opening that page in the platform browser. Each public dataUpload overload first checks the URL
 * through hasIPAURL. All but the locus-ID array overload then ask the user, through getIDType and
 * ipaGeneIDTypePanel, which column holds the IDs and which IPA ID type they are, gather IDs and
 * values from the table, and pass them to the private eight-argument dataUpload. mapToIPAID both
 * filters the candidate columns and translates the chosen column or manufacturer into the IPA type
 * name, and failures arrive as IngeuityConnectionException, which each overload turns into a
 * message dialog and a false result.
 */
package NCTR.compchem.ingenuity;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.database.TableEdit;

import java.awt.Container;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.openide.awt.HtmlBrowser;

public class ingenuityConnection {
  
  /**
   * Constant names are written verbatim into the form through toString, so renaming one changes
   * the value IPA receives; for example pvalue is sent as expvaltype=pvalue.
   */
  private enum expValueTypes{
    foldchange,
    pvalue,
    logratio,
    normalizedratio,
    falsediscovery,
    intensity,
    other
  }

  
  /**
   * Asks which column holds gene IDs and returns {column name, IPA ID type}, or null when no
   * column is usable or the user cancels. It removes from idList, in place, every name mapToIPAID
   * does not know, so the caller's list is changed; each caller here passes a freshly built list.
   * Example: [PROBE, LOCUSID, FOLD] shrinks to [LOCUSID], which the panel offers and preselects.
   */
  private static String [] getIDType(Container parent, ArrayList<String> idList){
    String [] ret = null;
    //remove id should not in the ID list
    for(int i = 0; i < idList.size(); i++){
      if(mapToIPAID(idList.get(i)) == null){
        idList.remove(i);
        // Step back so the element shifted into slot i by the removal is checked as well; without
        // this, two unknown names in a row would leave the second one in the list.
        i--;
      }
    }
    // With no mappable column there is nothing to offer, so the user is told and null is returned.
    if(idList.size() == 0){
      JOptionPane.showMessageDialog(parent, "No valid gene ID!");
      return ret;
    }
    ipaGeneIDTypePanel panel = new ipaGeneIDTypePanel(idList.toArray());
    // Only CANCEL_OPTION ends here; any other result goes on to read the panel's current choice.
    int ans = JOptionPane.showConfirmDialog(parent, panel, "Select a gene id type", JOptionPane.OK_CANCEL_OPTION);
    if(ans == JOptionPane.CANCEL_OPTION)
      return ret;
    // idType stays null when the panel failed during construction; ret then remains null and the
    // caller stops.
    if(panel.idType != null){
      // ret[1] comes from the manufacturer button when the panel enabled one, for example Illumina
      // maps to illumina, and otherwise from the column name itself, for example LOCUSID maps to
      // locuslink. It can still be null, which the callers reject with a message.
      ret = new String[2];
      ret[0] = panel.idType;  //Actual IDs
      //Manufacture IDs
      if(panel.manufactureID == null)
        ret[1] = mapToIPAID(panel.idType);
      else
        ret[1] = mapToIPAID(panel.manufactureID);
    }
    return ret;
  }
  
  /**
   * Translates an ArrayTrack column name or manufacturer label into the IPA geneidtype value, with
   * most branches comparing upper-cased text, so GenBank Acc becomes GENBANK ACC and maps to
   * genbank. Several names share one target, such as the UNIGENEID variants all giving unigene. A
   * null result marks the name as unusable: getIDType drops such columns, and the callers refuse
   * such a choice.
   */
  private static String mapToIPAID(String arrayTrackID){
    if(arrayTrackID.toUpperCase().equals("AFFYMETRIX"))
      return "affymetrix";
    else if(arrayTrackID.toUpperCase().equals("GENE MFR ID"))
      return "GENE_MFR_ID";
    else if(arrayTrackID.toUpperCase().equals("GEN_ID_MFR"))
      return "GENE_MFR_ID";
    else if(arrayTrackID.toUpperCase().equals("AFFYMETRIXSNP"))
      return "affymetrixsnp";
    else if(arrayTrackID.toUpperCase().equals("GENEBANKACC"))
      return "genbank";
    else if(arrayTrackID.toUpperCase().equals("GENBANKACC"))
      return "genbank";
    else if(arrayTrackID.toUpperCase().equals("GENBANK ACC"))
      return "genbank";
    else if(arrayTrackID.toUpperCase().equals("LOCUSID"))
      return "locuslink";
    else if(arrayTrackID.toUpperCase().equals("SWISSPROT_ACC_NUMBER"))
      return "swissprot";
    else if(arrayTrackID.toUpperCase().equals("ABI"))
      return "abi";
    else if(arrayTrackID.toUpperCase().equals("ILLUMINA"))
      return "illumina";
    else if(arrayTrackID.toUpperCase().equals("AGILENT"))
      return "agilent";
    else if(arrayTrackID.toUpperCase().equals("REFSEQ"))
      return "refseq";
    else if(arrayTrackID.toUpperCase().equals("UNIGENEID"))
      return "unigene";
    else if(arrayTrackID.toUpperCase().equals("IPINAME"))
      return "ipi";
    else if(arrayTrackID.toUpperCase().equals("HUMAN_UNIGENEID"))
      return "unigene";
    else if(arrayTrackID.toUpperCase().equals("RAT_UNIGENEID"))
      return "unigene";
    else if(arrayTrackID.toUpperCase().equals("MOUSE_UNIGENEID"))
      return "unigene";
    else if(arrayTrackID.toUpperCase().equals("COMPOUND_CAS"))
      return "cas";
    else if(arrayTrackID.equals("HUMAN_LOCUSID"))
      return "locuslink";
    else if(arrayTrackID.toUpperCase().equals("CURRENT_UNIGENEID"))
      return "unigene";
    else if(arrayTrackID.toUpperCase().equals("MOUSE_LOCUSID"))
      return "locuslink";
    else if(arrayTrackID.toUpperCase().equals("RAT_LOCUSID"))
      return "locuslink";
    else if(arrayTrackID.toUpperCase().equals("GE HEALTHCARE"))
      return "codelink";
      
    return null; //no associations.
  }

  /**
   * Call IPA with only locuslinkid data
   */
  public static boolean dataUpload(String[] locusids){
    // Uploads a plain array of IDs typed as locuslink, with no expression values and no ID dialog;
    // a null array returns false without any message.
    if(!hasIPAURL(ArrayTrackDesk.getSharedInstance()))
      return false;
    boolean status = false;
    if(locusids != null){
      try {
        ingenuityConnection.dataUpload("locuslink", locusids, null, null, null, null, null, null);
        status = true;
      }catch (IngeuityConnectionException ice){
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "dataUpload failed :" + ice.getMessage() + "!");
      }
    }
    
    return status;
  }
  
   
  /**
   * Calling IPA with one expression value.
   */
  public static boolean dataUpload(JTable te, int pvCol){
    // Uploads the column the user picks as IDs, together with column pvCol as p-values. Only rows
    // whose ID cell is non-null are kept, and the p-value is taken from the same row, so both
    // arrays stay the same length, as the private dataUpload requires. Cells are cast to String,
    // so both columns must hold text.
    if(!hasIPAURL(te.getParent()))
      return false;
    boolean status = false;
    ArrayList<String> colNames = new ArrayList<String>();
    for(int i = 0; i < te.getColumnCount(); i++)
      colNames.add(te.getColumnName(i));
    String[] selectedType = getIDType(te.getParent(), colNames);
    if(selectedType == null)
      return status;
    if(selectedType[1] == null){
      JOptionPane.showMessageDialog(te.getParent(), "Select a valid ID type please!");
      return status;
    }
    //Call IPA
    ArrayList<String> list_id = new ArrayList<String>();
    ArrayList<String> list_pv = new ArrayList<String>();
    int idCol = -1; //id column
    //select the id col
    for(int i = 0; i < te.getColumnCount(); i++)
      if(selectedType[0].equals(te.getColumnName(i))){
        idCol = i;
        break;
      }
    for(int i = 0; i < te.getRowCount(); i++){
      String tmp = (String)te.getValueAt(i, idCol);
      if(tmp != null){
        list_id.add(tmp);
        list_pv.add((String)te.getValueAt(i, pvCol));
      }
    }
    String[] id = (String[])list_id.toArray(new String[list_id.size()]);
    String[] pv = (String[])list_pv.toArray(new String[list_pv.size()]);
    if(list_id != null){
      try {
        // P-values fill the first expression slot, typed pvalue; slots two and three stay empty.
        ingenuityConnection.dataUpload(selectedType[1], id, expValueTypes.pvalue, pv, null, null, null, null);
        status = true;
      }catch (IngeuityConnectionException ice){
        JOptionPane.showMessageDialog(te.getParent(),
                "dataUpload failed :" + ice.getMessage() + "!");
      }
    }
    
    return status;
  }
  
   
  /**
   * Calling IPA with one or two expression values.
   */
  public static boolean dataUpload(TableEdit te, HashMap col_map){
    // Uploads IDs plus the FOLD and PVALUE columns when the table has columns with exactly those
    // names. The code reads list_id.get(0) as the IDs and the later entries in the order the
    // columns were requested.
    if(!hasIPAURL(te.getParent()))
      return false;
    boolean status = false;
    ArrayList<String> colNames = new ArrayList<String>();
    boolean hasFC = false;
    boolean hasPV = false;
    for(int i = 0; i < te.getColumnCount(); i++){
      colNames.add(te.getColumnName(i));
      if(te.getColumnName(i).equals("FOLD"))
        hasFC = true;
      if(te.getColumnName(i).equals("PVALUE"))
        hasPV = true;
    }
    String [] selectedType = getIDType(te.getParent(), colNames);
    if(selectedType == null)
      return status;
    if(selectedType[1] == null){
      JOptionPane.showMessageDialog(te.getParent(), "Select a valid ID type please!");
      return status;
    }
    //Call IPA
    ArrayList<String[]> list_id = null;
    // Example: with LOCUSID, FOLD and PVALUE present, {LOCUSID, FOLD, PVALUE} is requested, fold
    // changes come from index 1 and p-values from index 2; with PVALUE alone, p-values come from
    // index 1.
    if(hasFC && hasPV)
      list_id = Utils.getSelectedListFromTableByCol(new String[] {selectedType[0], "FOLD", "PVALUE"}, col_map, te, true, true);  
    else if(hasFC)
      list_id = Utils.getSelectedListFromTableByCol(new String[] {selectedType[0], "FOLD"}, col_map, te, true, true);  
    else if(hasPV)
      list_id = Utils.getSelectedListFromTableByCol(new String[] {selectedType[0], "PVALUE"}, col_map, te, false, true);  
    else
      list_id = Utils.getSelectedListFromTableByCol(new String[] {selectedType[0]}, col_map, te, false, true);
    if(list_id != null){
      try {
        // Fold changes fill slot one and p-values slot two. Without a FOLD column, slot one's list
        // is null and the private method skips that slot, so p-values are still sent as
        // expvaltype2.
        ingenuityConnection.dataUpload(selectedType[1], list_id.get(0), expValueTypes.foldchange,
                hasFC?list_id.get(1):null, expValueTypes.pvalue, (hasFC && hasPV)?list_id.get(2):(hasPV?list_id.get(1):null), null, null);
        status = true;
      }catch (IngeuityConnectionException ice){
        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "dataUpload failed :" + ice.getMessage() + "!");
      }
    }
    
    return status;
  }
  
  /**
   * Call IPA with whole columns, this is for manual selected columns
   */
  public static  boolean  dataUpload(HashMap col_map, TableEdit te){
    // Uploads only the IDs from the chosen column, fetched through Utils with col_map. A Set holds
    // each ID once, so repeated IDs are sent once, and no values go with them.
    if(!hasIPAURL(te.getParent()))
      return false;
    boolean status = false;
    ArrayList<String> colNames = new ArrayList<String>();
    for(int i = 0; i < te.getColumnCount(); i++)
      colNames.add(te.getColumnName(i));
    String [] selectedType = getIDType(te.getParent(), colNames);
    if(selectedType == null)
      return status;
    if(selectedType[1] == null){
      JOptionPane.showMessageDialog(te.getParent(), "Select a valid ID type please!");
      return status;
    }
    //Call IPA
    Set set = Utils.getSelectedSetFromTableByCol(selectedType[0], col_map, te);
    String[] list_id = (String[])set.toArray(new String[set.size()]);
    if(list_id != null){
      try {
        ingenuityConnection.dataUpload(selectedType[1], list_id, null, null, null, null, null, null);
        status = true;
      }catch (IngeuityConnectionException ice){
        JOptionPane.showMessageDialog(te.getParent(),
                "dataUpload failed :" + ice.getMessage() + "!");
      }
    }
    
    return status;
  }
  
  /**
   * Call IPA with whole table. This is for fold list implement
   */
  public static boolean  dataUpload(TableEdit te){
    // Works like the col_map variant but asks Utils for the chosen column without a column map;
    // only the distinct IDs are sent.
    if(!hasIPAURL(te.getParent()))
      return false;
    boolean status = false;
    ArrayList<String> colNames = new ArrayList<String>();
    for(int i = 0; i < te.getColumnCount(); i++)
      colNames.add(te.getColumnName(i));
    String [] selectedType = getIDType(te.getParent(), colNames);
    if(selectedType == null)
      return status;
    if(selectedType[1] == null){
      JOptionPane.showMessageDialog(te.getParent(), "Select a valid ID type please!");
      return status;
    }
    //Call IPA
    Set set = Utils.getSelectedSetFromTableByCol(selectedType[0], te);
    String[] list_id = (String[])set.toArray(new String[set.size()]);
    if(list_id != null){
      try {
        ingenuityConnection.dataUpload(selectedType[1], list_id, null, null, null, null, null, null);
        status = true;
      }catch (IngeuityConnectionException ice){
        JOptionPane.showMessageDialog(te.getParent(),
                "dataUpload failed :" + ice.getMessage() + "!");
      }
    }
    
    return status;

  }
  
  /**
   * Shows a dialog over parent and returns false when the desk's IPA URL is null or empty. Every
   * public dataUpload calls this first, so nothing is asked or written without a URL.
   */
  private static boolean hasIPAURL(Container parent){
    if(ArrayTrackDesk.getSharedInstance().getIpaURL() == null || 
            ArrayTrackDesk.getSharedInstance().getIpaURL().length() == 0){
      JOptionPane.showMessageDialog(parent,"No IPA URL availible!");
      return false;
    }else{
      return true;
    }              
  }
  
  /** 
   * Data Upload function. It upload data geneid type, geneid, and upto three sets
   * of expression data values to Ingenuity Pathway Analysis program, and display
   * the results in a browser.
   * @param geneidtype IPA gene id type, locuslink if null
   * @param geneIDList GeneIDs
   * @param expvaltype type of the 1st set of expression values
   * @param expvalueList 1st set of expression values
   * @param expvaltype2 type of the 2nd set of expression values
   * @param expval2List 2nd set of expression values
   * @param expvaltype3 type of the 3rd set of expression values
   * @param expval3List 3rd set of expression values
   */
  private static void dataUpload(String geneidtype,  String [] geneIDList, 
                          expValueTypes expvaltype, String[] expvalueList,
                          expValueTypes expvaltype2, String[] expval2List,
                          expValueTypes expvaltype3, String[] expval3List) throws IngeuityConnectionException {
    // All length checks run before any file is written, so mismatched input never creates a page.
    // Values are paired with IDs by position: the i-th expvalue belongs to the i-th geneid, which
    // is why each non-null list must have exactly as many entries.
    if(geneIDList == null) throw new IngeuityConnectionException("Gene ID is null!");
    if(expvalueList!=null && geneIDList.length != expvalueList.length) throw new IngeuityConnectionException("Number of gene IDs is not equal to number of the 1st expression values!");
    if(expval2List!=null && geneIDList.length != expval2List.length) throw new IngeuityConnectionException("Number of gene IDs is not equal to number of the 2nd expression values!");
    if(expval3List!=null && geneIDList.length != expval3List.length) throw new IngeuityConnectionException("Number of gene IDs is not equal to number of the 3rd express values!");
    try{     
      String IPAPath =  ArrayTrackDesk.getSharedInstance().getIpaURL();
      // The fallback address is used only when the desk's URL is null or empty at this point.
      if(IPAPath == null || IPAPath.length() == 0)
        IPAPath = "https://analysis.ingenuity.com/pa/api/v2/dataupload";
      //create a local file in temp folder to go to IPA site
      File htmlFile = File.createTempFile("tmp", ".html");
      BufferedWriter bw = new BufferedWriter(new FileWriter(htmlFile));
      bw.write("<html>\n");
      // The onLoad handler submits form1 as soon as the page opens, but only while the page's
      // query string is empty, so the browser posts the hidden fields to IPAPath without a click.
      bw.write("<body onLoad=\"if (location.search.length < 1){document.form1.submit();}\" >\n");
      bw.write("<h3>You are directing to Ingenuity site. Please wait....</h3>\n");
      bw.write("<form name =\"form1\" action=\"" + IPAPath + "\"   method=\"post\">\n");
      bw.write("<input type=\"hidden\" name=\"projectname\" value=ArrayTrack_Call_Project>\n");  //project name here
      bw.write("<input type=\"hidden\" name=\"applicationname\" value=ArrayTrack_V3.5.0>\n");  //ApplicationName
      bw.write("<input type=\"hidden\" name=\"datasetdesc\" value=ArrayTrack_uploaded_data>\n");
      if(geneidtype == null)
        geneidtype = "locuslink"; //default value
      bw.write("<input type=\"hidden\" name=\"geneidtype\" value=" + geneidtype + ">\n");
      // One hidden geneid field is written per ID, in array order. A form submits repeated field
      // names in document order, which keeps the positional pairing with expvalue, expval2 and
      // expval3.
      for(String id : geneIDList)  //geneID values
        bw.write("<input type=\"hidden\" name=\"geneid\" value=\"" + escapeHtml(id) + " \" >\n");
      //1st list of expression data
      if(expvaltype != null && expvalueList != null){
        bw.write("<input type=\"hidden\" name=\"expvaltype\" value=\"" + expvaltype.toString() + "\" >\n");
        for(String val : expvalueList)
          bw.write("<input type=\"hidden\" name=\"expvalue\" value=\"" + escapeHtml(val) + "\" >\n");
      }
      //2nd list
      if(expvaltype2 != null && expval2List != null){
        bw.write("<input type=\"hidden\" name=\"expvaltype2\" value=\"" + expvaltype2.toString() + "\" >\n");
        for(String val : expval2List)
          bw.write("<input type=\"hidden\" name=\"expval2\" value=\"" + escapeHtml(val) + "\" >\n");
      }
      //3rd list
      if(expvaltype3 != null && expval3List != null){
        bw.write("<input type=\"hidden\" name=\"expvaltype3\" value=\"" + expvaltype3.toString() + "\" >\n");
        for(String val : expval3List)
          bw.write("<input type=\"hidden\" name=\"expval3\" value=\"" + escapeHtml(val) + "\" >\n");
      }
      bw.write("</form>\n</body>\n</html>\n");
      // The writer must be closed before the browser opens the file, or buffered fields could be
      // missing from the page.
      bw.close();
      HtmlBrowser.URLDisplayer.getDefault().showURL(htmlFile.toURI().toURL());
    }
    catch (IOException ee) {
      // The I/O message is kept in the exception text, which the public overloads show in their
      // failure dialog.
      throw new IngeuityConnectionException("IOException from call IPA, message: "+ee.getMessage());
    }
  }
  
  // escapes a value for use inside a quoted HTML attribute; null stays null
  private static String escapeHtml(String s) {
    if(s == null)
      return null;
    // & is replaced first so the entities added afterwards are not escaped twice. For example,
    // a<b&c becomes a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * Builds one URL-encoded name=value pair in UTF-8; for example, gene id and a&b give
   * gene+id=a%26b. Any exception, such as one from a null argument, prints its message and yields
   * null.
   */
  static String encodeData(String name, String value) {
	  try {
		  return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
	  } catch (Exception ex) {
		  System.out.println(ex.getMessage());
		  return null;
	  }
  }  
  
  

}
