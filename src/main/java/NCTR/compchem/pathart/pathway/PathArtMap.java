/*
 * Starts pathway lookups for a gene list by creating one ConnectPathArtMapInterface per organism,
 * each given a SQL predicate of the form organism_name='…' that is first stored in the genome
 * field. The int-array constructor always queries human, mouse and rat, and hooks a
 * threadActionListener to each lookup's cpt so that failures can be counted. The string
 * constructors instead ask a genomeDialog which organisms to use and launch only those. They
 * upper-case the gene symbols in the caller's array first, and for the second and third selections
 * they pass a copy recased to a leading capital with the rest lower-case. The genome field is
 * overwritten before each launch, so afterwards it holds the last clause built.
 */
package NCTR.compchem.pathart.pathway;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class PathArtMap{
  
   /**
    * Holds the WHERE predicate handed to the most recently started lookup, or the raw dialog
    * result just after getSelections; it stays empty until a constructor sets it.
    */
   String genome ="";
   /**
    * Shared by every threadActionListener of this instance, so it counts failed completions across
    * all the organisms together rather than per lookup.
    */
   int getData_err_count=0;

   /**
    * Doubles each single quote so the name stays inside one SQL string literal: Mus musculus gives
    * organism_name='Mus musculus', and a'b gives organism_name='a''b'.
    */
   private static String organismClause(String organism){
          return "organism_name='" + organism.replace("'", "''") + "'";
   }

   /**
    * Queries all three organisms with the same locus ids and fold changes. Each lookup gets its
    * own listener object, but the error count they update is shared.
    */
   public PathArtMap(int []gene_names,String sconn,String url, double[] fold){
          genome ="organism_name='Homo sapiens'";
          ConnectPathArtMapInterface cpm1 =new ConnectPathArtMapInterface(gene_names,genome,sconn,url, fold);
          cpm1.cpt.addCompletionActionListener(new threadActionListener());
          genome ="organism_name='Mus musculus'";
          ConnectPathArtMapInterface cpm2 =new ConnectPathArtMapInterface(gene_names,genome,sconn,url, fold);
          cpm2.cpt.addCompletionActionListener(new threadActionListener());
          genome ="organism_name='Rattus norvegicus'";
          ConnectPathArtMapInterface cpm3 =new ConnectPathArtMapInterface(gene_names,genome,sconn,url, fold);
          cpm3.cpt.addCompletionActionListener(new threadActionListener());      
   }
   
   public PathArtMap(String []gene_names,String sconn,String url){
         genomeDialog gdialog = new genomeDialog();
         genome= gdialog.getSelections();
         // When getSelections returns an empty string, no lookup is started and the gene names are
         // left untouched.
         if ( genome.equals("")) return;
         int i;
         // Upper-cases the caller's array in place, so the caller sees the change. The mouse and
         // rat copies below are derived from these upper-cased values.
         for (i=0; i < gene_names.length; i++) gene_names[i] = gene_names[i].toUpperCase(); 
         
         // Each selection slot is tested on its own. A non-empty slot 0 is queried with the
         // upper-cased symbols exactly as they are.
         if (!gdialog.selection[0].equals(""))
         {
              genome =organismClause(gdialog.selection[0]);
              ConnectPathArtMapInterface cpm =new ConnectPathArtMapInterface(gene_names,genome,sconn,url);
         }
         //get data for mouse -- fix the gene names first
         if (!gdialog.selection[1].equals("")){
              genome =organismClause(gdialog.selection[1]);
              String [] tmpArray = new String[gene_names.length];

              // fix the case so that only Xxxxxx,not XXXXXX
              for (i=0; i < gene_names.length; i++) {
                  // Keeps the first character and lower-cases the rest, so TP53 becomes Tp53 and
                  // BRCA1 becomes Brca1. Every name must be non-empty, because substring(0,1)
                  // throws StringIndexOutOfBoundsException on a zero-length string.
                  tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase(); 
              }                           
              ConnectPathArtMapInterface cpm =new ConnectPathArtMapInterface(tmpArray,genome,sconn,url);
         }
         //get data for rat
         if (!gdialog.selection[2].equals("")){
              genome =organismClause(gdialog.selection[2]);
              String [] tmpArray = new String[gene_names.length];

              // fix the case so that only Xxxxxx,not XXXXXX
              for (i=0; i < gene_names.length; i++) {
                  tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase(); 
              }                           
              ConnectPathArtMapInterface cpm =new ConnectPathArtMapInterface(tmpArray,genome,sconn,url);
        }

        else return;
   }
   
   /**
    * Same flow as the two-argument string constructor, but it passes foldChange to every lookup
    * and prints each chosen slot to standard output.
    */
   public PathArtMap(String []gene_names,String sconn,String url, double[] foldChange){
         genomeDialog gdialog = new genomeDialog();
         genome= gdialog.getSelections();
         System.out.println("PathArtMap, genome = \"" + genome + "\"");
         if ( genome.equals("")) return;
         int i;
         for (i=0; i < gene_names.length; i++) gene_names[i] = gene_names[i].toUpperCase(); 
         if (!gdialog.selection[0].equals(""))
         {
   System.out.println("PathArtMap, selection 0");
              genome =organismClause(gdialog.selection[0]);
              ConnectPathArtMapInterface cpm =new ConnectPathArtMapInterface(gene_names,genome,
              sconn,url, foldChange);
         }
         //get data for mouse -- fix the gene names first
         if (!gdialog.selection[1].equals("")){
   System.out.println("PathArtMap, selection 1");
              genome =organismClause(gdialog.selection[1]);
              String [] tmpArray = new String[gene_names.length];

              // fix the case so that only Xxxxxx,not XXXXXX
              for (i=0; i < gene_names.length; i++) {
                  tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase(); 
              }                           
              ConnectPathArtMapInterface cpm =new ConnectPathArtMapInterface(tmpArray,genome,sconn,url, foldChange);
         }
         //get data for rat
         if (!gdialog.selection[2].equals("")){
   System.out.println("PathArtMap, selection 2");
              genome =organismClause(gdialog.selection[2]);
              String [] tmpArray = new String[gene_names.length];

              // fix the case so that only Xxxxxx,not XXXXXX
              for (i=0; i < gene_names.length; i++) {
                  // Same recasing as for slot 1, written into a fresh array so the upper-case
                  // originals passed for slot 0 stay as they were.
                  tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase(); 
              }                           
              ConnectPathArtMapInterface cpm =new ConnectPathArtMapInterface(tmpArray,genome,sconn,url, foldChange);
        }
        else return;
   }

   /**
    * Counts completion commands that begin with "false", which is the form
    * fireCompletionNotification in PathArtPathwayGetData uses when it has no groups. It shows the
    * no-match message once the count reaches three; in the int-array constructor, where three
    * lookups share the count, this means all three reported failure.
    */
   class threadActionListener implements ActionListener {
         public void actionPerformed(ActionEvent ae) {
                  String s ;
                  s = ae.getActionCommand();
                  if (s.startsWith("false")) { getData_err_count ++;}
                  Utils.println_debug("getData_err_count=" +getData_err_count);
                  if (getData_err_count>=3) JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),  "There is no matching pathart pathway information in the database for selected Genes.", "About Searching Result", JOptionPane.INFORMATION_MESSAGE );
         }
   }
}
