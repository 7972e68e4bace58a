/*
 * Runs one pathway enrichment lookup for a single organism on a background thread. It stages the
 * input gene symbols (or locus ids) in a database table and joins them to the PathArt pathway
 * tables, restricted by the genome predicate. It then folds the sorted rows into one Vector per
 * organism, physiology and pathway, and appends a Fisher exact right-tail p-value to each. Callers
 * construct it, register ActionListeners, then start it. When results are final, the listeners are
 * told on the Swing event thread with a "true:" or "false:" command, after which getResult and
 * getFoundGene can be read.
 */
package NCTR.compchem.pathart.pathway;
import NCTR.app.arraytrack.vs2.analysis.FisherExactTest;

import NCTR.tablelib.SetTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

import oracle.jdbc.OracleConnection;

public class PathArtPathwayGetData extends Thread {

    /**
     * ActionListeners that fireCompletionNotification calls in the order they were added. Add them
     * before start(), so that an early finish is not missed.
     */
    protected List completionNotificationList;
    /**
     * Opened fresh from sconn at the start of run or locusVersion, with auto-commit off. The
     * insert and scoring helpers use it and expect it to be open already.
     */
    Connection conn = null;
    /**
     * A ready-made SQL predicate such as organism_name='Homo sapiens'. It is spliced into every
     * query here, and getGenome also reads it to choose a table suffix.
     */
    String genome;
    String [] genes = null;
    /**
     * Each constructor sets exactly one of genes and locus; run() takes the locus path whenever
     * locus is non-null.
     */
    int [] locus = null;
    /**
     * Cleared when the main query returns no rows or a SQLException is caught.
     */
    boolean success =true;
    /**
     * Number of distinct input genes (or loci) found in any pathway of the organism. It is the
     * input-gene total of every Fisher table built in the scoring step.
     */
    int foundGene=0;
    String sconn;
   
    /**
     * Holds one Vector per pathway group: [0] the newline-joined gene list, [1] pathway, [2]
     * organism, [3] physiology, [4] is_physiology, [5] pathway_type, and after scoring [6] the
     * rounded p-value as a BigDecimal.
     */
    Vector queryResults= new Vector();
    
   HashMap FOLDCHANGE= null;
   
   public  PathArtPathwayGetData(String genome,String[] genes,String sconn)
   {
       this.genome=genome;
       this.genes=genes;
       this.sconn=sconn;
       completionNotificationList = new ArrayList();
   }
   public  PathArtPathwayGetData(String genome,int[] genes,String sconn)
   {
       this.genome=genome;
       this.locus=genes;
       this.sconn=sconn;
       completionNotificationList = new ArrayList();
   }

    public  int getFoundGene(){return foundGene;}

    public  Vector getResult() 
    {
        return (queryResults);
    }
   
        
     /**
      * Stages the locus ids in genebank.tmp_one_number in batches of 400. For 1000 ids, batches
      * execute at i=399 and i=799, and the last 200 go at i=999. When the length is an exact
      * multiple of 400, the final index passes both checks and the second one runs an empty batch.
      * An empty array inserts nothing.
      */
     void insertIntoGlobalTableLocus()throws SQLException 
    {   
      
         PreparedStatement	pstmt = conn.prepareStatement("Insert into genebank.tmp_one_number  values(?)");
	
	    int i =0;
	    int batch = 400;   
         

           for     (i = 0; i < locus.length; i++) 
           {    
                  pstmt.setInt(1, locus[i]);
	        pstmt.addBatch();
                if ((i+1) % batch == 0) 
                {
                    pstmt.executeBatch();
	               pstmt.clearBatch();
	           }
              if ( i  == locus.length -1) 
              {
                    pstmt.executeBatch();
	               pstmt.clearBatch();
             }
           }
    }   
    /**
     * Same batching as insertIntoGlobalTableLocus, but it stages the gene symbols as strings in
     * genebank.tmp_one_string, which the queries in run() join on key1.
     */
    void insertIntoGlobalTable()throws SQLException 
    {   
      
          PreparedStatement	pstmt = conn.prepareStatement("Insert into genebank.tmp_one_string  values(?)");
	    
	    int i =0;
	    int batch = 400;   
         

           for     (i = 0; i < genes.length; i++) 
           {    
                  pstmt.setString(1, genes[i]);
	        pstmt.addBatch();
                if ((i+1) % batch == 0) 
                {
                    pstmt.executeBatch();
	               pstmt.clearBatch();
	           }
              if ( i  == genes.length -1) 
              {
                    pstmt.executeBatch();
	               pstmt.clearBatch();
             }
           }
    }   
    
    /**
     * Locus-id counterpart of run(). It groups and scores in the same way, but joins on locusid,
     * labels each gene entry as component(locusid), and scores through getFactorialLocus.
     */
    void locusVersion()
    {
        String orgTmp =""; String phyTmp =""; String disTmp=""; String pathTmp =""; String typeTmp ="";
        StringBuffer bufTmp = new StringBuffer("");
        StringBuffer buf1 = new StringBuffer("");

        // The ORDER BY is what makes the grouping loop below work. Rows of one organism,
        // physiology and pathway arrive next to each other, so a group ends exactly when any of
        // those three keys changes.
        String results = "select  /*+first_rows ordered*/ distinct "
                + "ORGANISM_NAME,PHYSIOLOGY_NAME, is_PHYSIOLOGY,PATHWAY_NAME , component,pathway_type"
             + ",locusid "
             + " from (genebank.pathway_pathart_locus "
             + "   join  genebank.tmp_one_number on key=locusid "
                
                + ") where " + genome
                + " order by ORGANISM_NAME,PHYSIOLOGY_NAME,  PATHWAY_NAME, locusid"
                ;
          // Counts the distinct loci that matched any pathway of this organism; only the number of
          // rows is used.
          String results1 = "select  /*+first_rows ordered*/ unique locusid "
               + " from  (genebank.pathway_pathart_locus "
               + "   join  genebank.tmp_one_number on key=locusid "
               + ")  " + " where " + genome ;

        try
        {
            conn = DatabaseConnection.getNewConnection(  sconn);
            // With auto-commit off, the staged rows stay uncommitted until the explicit commit in
            // getFactorialLocus.
            conn.setAutoCommit(false);
  
            insertIntoGlobalTableLocus();
           
                    SetTable tuni = null;
                    tuni=new SetTable();
                    
                    // Execute query using JDBC.
                    Statement 	statement = conn.createStatement();
         statement.setFetchSize(600);
                    System.out.println("locusVersion(): executing " + results + "...");
                    tuni.setResultSet(statement.executeQuery(results));
                    System.out.println("done");
                      // With no rows, queryResults is still empty, so listeners receive a "false:"
                      // command.
                      if (tuni.getRowCount() == 0) {System.out.println("No found data");
                                                                        success =false;
                                                                        notifyCompletionListenersOnDispatchThread();
                                                                         return;
			    }
           	   ResultSet rs =null;
                    System.out.println("locusVersion(): executing " + results1 + "...");
        	   rs= statement.executeQuery(results1);
                    System.out.println(results1);

            	   // Each row is one distinct matched locus, so foundGene ends as their count.
            	   while (rs.next()) {
			      foundGene++;
	               }
                    rs.close();

                    for (int i=0;i<tuni.getRowCount();i++){
                                             String orgNew=""; String phyNew=""; String disNew=""; String typeNew =""; String pathNew="";
                                             // Null keys become empty strings so the equals tests
                                             // below never meet null. Columns 2 and 5 are taken as
                                             // they come.
                                             if (tuni.getValueAt(i,0)==null)orgNew=""; else orgNew = (String)tuni.getValueAt(i,0);
                                             if (tuni.getValueAt(i,1) ==null) phyNew=""; else phyNew=(String)tuni.getValueAt(i,1);
                                             disNew =  (String)tuni.getValueAt(i,2);
                                             typeNew =  (String)tuni.getValueAt(i,5);
                                             if (tuni.getValueAt(i,3)==null) pathNew=""; else pathNew = (String)tuni.getValueAt(i,3);
                                             // When the row has the same three keys as the
                                             // previous row, its gene is appended to the current
                                             // group. Entries are newline-separated so the scoring
                                             // step can count them with a StringTokenizer.
                                             if (orgNew.equals(orgTmp)&& phyNew.equals(phyTmp) && pathNew.equals(pathTmp))
                                             {    // append the gene name
                                                     if (bufTmp.length()==0) bufTmp.append((String)tuni.getValueAt(i,4) + "(" + (String) tuni.getValueAt(i,6) + ")");// for locusid
                                                     else bufTmp.append("\n"+ (String)tuni.getValueAt(i,4) + "(" + (String) tuni.getValueAt(i,6) + ")");// for locusid
                                             }
                                             // encounter a new pathway, so add the previous one in the vector and start a new
                                             else{
                                                      // At i == 0 there is no earlier group to store. If
                                                      // the first row's keys are all null, it matches the
                                                      // empty initial keys and simply starts the first
                                                      // group through the append branch.
                                                      if (i >0){
                                                           Vector vecTmp = new Vector(6);
                                                           vecTmp.add(bufTmp.toString());
                                                           vecTmp.addElement(pathTmp);vecTmp.addElement(orgTmp);vecTmp.addElement(phyTmp);vecTmp.addElement(disTmp);vecTmp.addElement(typeTmp);
                                                           queryResults.addElement(vecTmp);// add the pathway & geneid info into the vector
                                                      }

                                                      orgTmp = orgNew; phyTmp = phyNew; typeTmp=typeNew; disTmp = disNew; pathTmp = pathNew;
                                                      bufTmp = new StringBuffer("");
                                                      bufTmp.append((String)tuni.getValueAt(i,4) + "(" + (String) tuni.getValueAt(i,6) + ")"); // for locusid
                                             }
                    }
                    // add the last one into vector
                    if (!bufTmp.toString().equals(""))
		                  {
                                Vector vecTmp = new Vector();
                               vecTmp.addElement(bufTmp.toString());
                               vecTmp.addElement(pathTmp);vecTmp.addElement(orgTmp);vecTmp.addElement(phyTmp);vecTmp.addElement(disTmp);vecTmp.addElement(typeTmp);
                               queryResults.addElement(vecTmp);
                       }
                       statement.close();
                      
                       // now calculate the factorial test value
            System.out.println("locusVersion(): getFactorialLocus()...");
                      // Scoring has to follow grouping, because it reads every group and then
                      // rebuilds queryResults.
                      getFactorialLocus();
            System.out.println("... done locusVersion(): getFactorialLocus().");
                      conn.close();
            // Fired only after queryResults holds the scored groups, so listeners never see a
            // partial result.
            notifyCompletionListenersOnDispatchThread();
        }  
        catch(SQLException sqle){  sqle.printStackTrace();System.err.println(sqle.getMessage());
			      success =false;}
    }	  
    
    /**
     * Thread entry point. It takes the locus path when locus ids were given; otherwise it follows
     * the gene-symbol path below, which mirrors locusVersion but joins on component and scores
     * with getFactorial.
     */
    public void run()
    {
        if (locus != null)
        {
            locusVersion();
            return;
        }
    
        String orgTmp =""; String phyTmp =""; String disTmp=""; String pathTmp =""; String typeTmp ="";
        StringBuffer bufTmp = new StringBuffer("");

        String results = "select /*+first_rows ordered*/ distinct "
                + "ORGANISM_NAME,PHYSIOLOGY_NAME, is_PHYSIOLOGY,PATHWAY_NAME , component,pathway_type "
               + " from ("
                + " genebank.tmp_one_string"
                + " join genebank.pathway_pathart "
                + "  on key1=component "
                + ") "
                + "where " + genome
                + " order by ORGANISM_NAME,PHYSIOLOGY_NAME,"
                +  "  PATHWAY_NAME, component"
                ;
          String results1 = "select /*+first_rows ordered*/ unique component "
                + " from  (genebank.tmp_one_string"
                + "  join  genebank.pathway_pathart "
                + "  on key1=component "
                + ")  "
                + " where " + genome  ;
         try{
             conn = DatabaseConnection.getNewConnection(  sconn);

             conn.setAutoCommit(false);

             // Row prefetch is an Oracle driver setting, so it is applied only when the connection
             // is an OracleConnection.
             if (conn instanceof OracleConnection) {
                 ((OracleConnection)conn).setDefaultRowPrefetch(500);
             }

  System.out.println("insertIntoGlobalTable()...");
		    insertIntoGlobalTable();
  System.out.println("insertIntoGlobalTable() done.");
                    SetTable tuni = null;
                    tuni=new SetTable();
               		   
                    // Execute query using JDBC.
                    Statement 	statement = conn.createStatement();
         statement.setFetchSize(600);
    System.out.println("tuni.setResultSet()...");
                    tuni.setResultSet(statement.executeQuery(results));
    System.out.println("... tuni.setResultSet() done");
                    System.out.println(results);
                    // As in locusVersion, an empty result clears success and fires a "false:"
                    // notification before returning.
                    if (tuni.getRowCount() == 0) {		  
                                                                        System.out.println("No found data");
                                                                        success =false;
                                                                         notifyCompletionListenersOnDispatchThread();
			    return;
                    }
           	    ResultSet rs =null;
                    System.out.println("Executing query: " + results1);
        	    rs= statement.executeQuery(results1);
                    System.out.println(results1);

            	   while (rs.next()) {
			      foundGene++;
	               }
                         rs.close();

                      for (int i=0;i<tuni.getRowCount();i++)
                      {
                                             String orgNew=""; String phyNew=""; String disNew=""; String typeNew =""; String pathNew="";
                                             if (tuni.getValueAt(i,0)==null)orgNew=""; else orgNew = (String)tuni.getValueAt(i,0);
                                             if (tuni.getValueAt(i,1) ==null) phyNew=""; else phyNew=(String)tuni.getValueAt(i,1);
                                             disNew =  (String)tuni.getValueAt(i,2);
                                             typeNew =  (String)tuni.getValueAt(i,5);
                                             if (tuni.getValueAt(i,3)==null) pathNew=""; else pathNew = (String)tuni.getValueAt(i,3);

                                             if (orgNew.equals(orgTmp)&& phyNew.equals(phyTmp) && pathNew.equals(pathTmp))
                                           {    // append the gene name
                                                     // Gene entries here are the bare component value;
                                                     // the locus path adds (locusid) after it.
                                                     if (bufTmp.length()==0) bufTmp.append((String)tuni.getValueAt(i,4));
                                                     else bufTmp.append("\n"+ (String)tuni.getValueAt(i,4));
                                             }
                                             // encounter a new pathway, so add the previous one in the vector and start a new
                                             else{
                                                      if (i >0){
                                                           Vector vecTmp = new Vector(6);
                                                           vecTmp.add(bufTmp.toString());
                                                           vecTmp.addElement(pathTmp);vecTmp.addElement(orgTmp);vecTmp.addElement(phyTmp);vecTmp.addElement(disTmp);vecTmp.addElement(typeTmp);
                                                           queryResults.addElement(vecTmp);// add the pathway & gene symbol info into the vector
                                                      }
                                                      orgTmp = orgNew; phyTmp = phyNew; typeTmp=typeNew; disTmp = disNew; pathTmp = pathNew;
                                                      bufTmp = new StringBuffer("");
                                                      bufTmp.append((String)tuni.getValueAt(i,4));
                                              }
                        }
                                 // add the last one into vector
                                           if (!bufTmp.toString().equals(""))
		                  {
                                    Vector vecTmp = new Vector();
                                   vecTmp.addElement(bufTmp.toString());
                                   vecTmp.addElement(pathTmp);vecTmp.addElement(orgTmp);vecTmp.addElement(phyTmp);vecTmp.addElement(disTmp);vecTmp.addElement(typeTmp);
                                   queryResults.addElement(vecTmp);
                               }
                              
                               statement.close();
                               // now calculate the factorial test value
                               getFactorial();
                
                             // When called off the Swing thread, the listeners are only queued
                             // here, so they run after this method goes on to close the
                             // connection.
                             notifyCompletionListenersOnDispatchThread();
                             conn.close();
         }  
         catch(SQLException sqle){  sqle.printStackTrace(); success =false;}
		
    }

   /**
    * Scores each group on the locus path. It stages every group's pathway, organism and physiology
    * triple, then looks up each pathway's gene count in the organism-specific _locus table. It
    * also takes the organism's distinct locus total, and from these builds one 2x2 Fisher table
    * per group.
    */
   void  getFactorialLocus()throws SQLException
   {
          PreparedStatement pstmt = conn.prepareStatement("Insert into genebank.tmp_3_string  values(?,?,?)");
          // Commits the work done so far on this connection, including the staged locus ids,
          // before the triples are batched in.
          conn.commit();
                         int i =0;
                         int batch = 400;
                         int len=   queryResults.size()-1;
                           // Batched 400 at a time, with the remainder flushed at the last index,
                           // i == len.
                           for     (i = 0; i <= len; i++) {
                                  Vector tmp = (Vector)queryResults.elementAt(i);
                                   pstmt.setString(1, (String) tmp.elementAt(1));
                                   pstmt.setString(2, (String) tmp.elementAt(2));
                                   pstmt.setString(3, (String) tmp.elementAt(3));
                                    pstmt.addBatch();
                                   if ((i+1) % batch == 0) {
                                        pstmt.executeBatch();
	                                  pstmt.clearBatch();
	    	                          }
                                  if ( i  == len) {
                                           pstmt.executeBatch();
	                                   pstmt.clearBatch();
                                   }
                         }

                         pstmt.close();

                                                // now calcuating the factorial value
                       String query="select /*+first_rows ordered*/ a.pathway_name,a.organism_name,a.physiology_name, a.genecount from "
                       + "genebank.pathway_pathart_"+getGenome()+"_locus a  , genebank.tmp_3_string b"
                       + " where a.pathway_name=b.pathway_name and a.organism_name=b.organism_name and a.physiology_name=b.physiology_name";
                  
                  Statement stmt =conn.createStatement();
         stmt.setFetchSize(500);
                  ResultSet rs = stmt.executeQuery(query);
                  System.out.println(query);
                   HashMap hmap = new HashMap();
                   while (rs.next()) {
                         // The key is pathway, organism and physiology, each trimmed and joined
                         // with no separator. The lookup below builds its key the same way.
                         hmap.put(rs.getString(1).trim()+rs.getString(2).trim()+rs.getString(3).trim(),rs.getString(4));
                  }

                   // The total is the count of distinct loci in the organism's pathway table,
                   // which is the grand total of the Fisher table.
                   query="select count(unique locusid) from "
                        +"genebank.pathway_pathart_locus where "
                        + genome   ;
                   rs = stmt.executeQuery(query);
                   rs.next();
                    int total = rs.getInt(1);
                                         rs.close();
                                  stmt.close();
                                  Vector datatmp=new Vector();//hold values
                                  //now calculate FactorialTest
                                 int n12, n21, n22;
                                  int n11;
                                  for     (i = 0; i <=len; i++) {
                                                Vector tmp =(Vector)queryResults.elementAt(i);
                                                String stmp = (String)tmp.elementAt(0);// get all the gene symbol string
                                                StringTokenizer st = new StringTokenizer(stmp,"\n");

                                                 // n11 counts the group's newline-separated entries,
                                                 // that is, the input loci that fall in this pathway.
                                                 n11 = st.countTokens();//each pathway's symbols
                                                 n12 = foundGene - n11; //found data except for this pathway
                                                 // Every group needs a matching key in hmap; a
                                                 // missing key passes null to parseInt, which throws
                                                 // NumberFormatException.
                                                 n21 = Integer.parseInt(((String) hmap.get(((String) tmp.elementAt(1)).trim() + ((String) tmp.elementAt(2)).trim()+((String) tmp.elementAt(3)).trim())));
                                                 // n22 must be computed while n21 still holds the
                                                 // pathway's full gene count. Example: foundGene 10,
                                                 // n11 3, gene count 50, total 20000 gives n12 = 7
                                                 // and n22 = 20000-50-7 = 19943; n21 then becomes 47,
                                                 // and the four cells sum to 20000.
                                                 n22 = total - n21 - n12;
                                                 n21 = n21 - n11;
                                                 FisherExactTest fet=new FisherExactTest(n11,n12,n21,n22);
                                                 BigDecimal dec = new BigDecimal(fet.getRightTail());
                                                 // Rounds to three significant digits, so 0.0012345
                                                 // becomes 0.00123.
                                                 dec = dec.round(new MathContext(3));

                                                tmp.addElement(dec);
                                                datatmp.addElement(tmp);//hold values
                                   }
                                 // set the vector again
                                 queryResults.clear();
                                 for     (i = 0; i <datatmp.size(); i++)  queryResults.addElement((Vector)datatmp.elementAt(i));

   }

     /**
      * Gene-symbol counterpart of getFactorialLocus. It stages only the pathway names in
      * genebank.tmp_one_string, joins them to the organism's pathway table to get each pathway's
      * gene count, and keys the counts by pathway name alone.
      */
     void  getFactorial()throws SQLException
   {
        PreparedStatement pstmt = conn.prepareStatement("Insert into genebank.tmp_one_string  values(?)");
          conn.commit();
                         int i =0;
                         int batch = 400;
                         int len=   queryResults.size()-1;
                           for     (i = 0; i <= len; i++) {
                                  Vector tmp = (Vector)queryResults.elementAt(i);
                                   pstmt.setString(1, (String) tmp.elementAt(1));
                                   pstmt.addBatch();
                                   if ((i+1) % batch == 0) {
                                        pstmt.executeBatch();
	                                  pstmt.clearBatch();
	    	                          }
                                  if ( i  == len) {
                                           pstmt.executeBatch();
	                                   pstmt.clearBatch();
                                   }
                         }

                 pstmt.close();

                                                // now calcuating the factorial value
                String query="select /*+first_rows ordered*/ pathway_name, genecount from "
                        + "(genebank.tmp_one_string"
                        + " join genebank.pathway_pathart_"+getGenome()+"  "
                        + " on pathway_name=key1"
                        + ")";
                  Statement stmt =conn.createStatement();
         stmt.setFetchSize(500);
                  ResultSet rs = stmt.executeQuery(query);
                  System.out.println(query);
                   HashMap hmap = new HashMap();
                   while (rs.next()) {
                         // Keyed by the raw pathway name, which is also the key the lookup below
                         // uses.
                         hmap.put(rs.getString(1),rs.getString(2));
                  }

                   // The grand total here is the number of distinct components in the organism's
                   // pathways.
                   query="select count(unique component) from "
                        + "genebank.pathway_pathart where "
                        + genome ;
                   rs = stmt.executeQuery(query);
                   rs.next();
                    int total = rs.getInt(1);
                    rs.close();
                    stmt.close();
                  Vector datatmp=new Vector();//hold values
                                  //now calculate FactorialTest
                  int n12, n21, n22;
                  int  n11;
                   for     (i = 0; i <=len; i++) {
                            Vector tmp =(Vector)queryResults.elementAt(i);
                            String stmp = (String)tmp.elementAt(0);// get all the gene symbol string
                            StringTokenizer st = new StringTokenizer(stmp,"\n");

                            n11 = st.countTokens();//each pathway's symbols
                            n12 = foundGene - n11; //found data except for this pathway
                            // Same cell arithmetic as getFactorialLocus. A pathway name absent
                            // from hmap makes parseInt throw NumberFormatException.
                            n21 = Integer.parseInt(((String) hmap.get(((String) tmp.elementAt(1)) )));
                            n22 = total - n21 - n12;
                            n21 = n21 - n11;
                            FisherExactTest fet=new FisherExactTest(n11,n12,n21,n22);
                            BigDecimal dec = new BigDecimal(fet.getRightTail());
                            dec = dec.round(new MathContext(3));

                            tmp.addElement(dec);
                            datatmp.addElement(tmp);//hold values
                       }
                    // set the vector again
                     queryResults.clear();
                      for     (i = 0; i <datatmp.size(); i++) queryResults.addElement((Vector)datatmp.elementAt(i));
   }
    /**
     * Maps the genome predicate to a table suffix by searching for the genus, so
     * organism_name='Mus musculus' gives mmu. The indexOf > 0 test works because the genus follows
     * the organism_name=' prefix. A predicate naming none of the three falls back to hsa.
     */
    String getGenome()
   {
       if (genome.indexOf("Homo") >0) return "hsa" ;
       if (genome.indexOf("Mus") >0) return "mmu";
       if (genome.indexOf("Rattus")>0) return "rno";
       return "hsa";

   }
    /**
     * A listener added after fireCompletionNotification has already run is not called for that
     * run.
     */
    public void addCompletionActionListener( ActionListener al ) {
		   System.out.println("add list");
        completionNotificationList.add( al );
    }
  /**
   * Listeners always run on the Swing event thread. They are called directly when this is already
   * that thread; otherwise they are queued with invokeLater, which returns at once.
   */
  protected void notifyCompletionListenersOnDispatchThread() {
                if ( SwingUtilities.isEventDispatchThread() ) {
                        fireCompletionNotification();
                } else {
                        SwingUtilities.invokeLater(
                                new Runnable() {
                                        public void run() {
                                                fireCompletionNotification();
                                        }
                                }
                        );
                }
   }
   /**
    * The command is "true:" or "false:" followed by the genome predicate, chosen only by whether
    * queryResults has any groups; for example false:organism_name='Rattus norvegicus'. A single
    * ActionEvent, with this thread as its source, is passed to each listener in turn.
    */
   protected void fireCompletionNotification() {
                Iterator it = (Iterator) completionNotificationList.iterator();
                String f;
		System.out.println("queryResults.size() => " + queryResults.size());
		if (queryResults.size() > 0)
		{
			f = "true:" + genome;
		}
		else
		{
			f = "false:" + genome;
		}
                ActionEvent ae = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, f );
                while (it.hasNext()) {
			System.out.println("how many list");
                        ActionListener al = (ActionListener) it.next();
                        al.actionPerformed( ae );
                }
    }

}
