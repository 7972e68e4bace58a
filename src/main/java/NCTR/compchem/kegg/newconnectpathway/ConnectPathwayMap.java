/*
 * Opens KEGG pathway views for a set of genes, given either as numeric gene ids or as gene names.
 * For ids, init stages them into a temporary table with batched inserts on a connection with
 * autocommit off, asks a stored function which KEGG species codes match, then either opens one
 * ConnectPathwayMapInterface directly or shows a sortable species table in a frame for the user to
 * choose from. Outside microbe mode, a schema version below 20 skips the lookup and starts human,
 * mouse and rat views at once, counting their failures through a shared listener. The name-based
 * constructors ask a genome dialog which of those three genomes to show and adjust name case for
 * each one. The genome field is overwritten as each species is handled, and isMicrobeDB must be
 * set before init runs.
 */
package NCTR.compchem.kegg.newconnectpathway;
import NCTR.compchem.kegg.DatabaseConnection;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.compchem.geneontology.view.GeneTableView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class ConnectPathwayMap {
    String genome = "";
    /**
     * Read by init to decide whether the schema-version shortcut applies; set by each constructor
     * before init and overwritten in the single-species branch.
     */
    boolean isMicrobeDB = false;
    /**
     * Counts the rows that join the microbe taxonomy list with the species-to-taxid mapping for
     * this KEGG code; true only when exactly one row matches, so zero or several rows give false,
     * as does an SQL error.
     */
    public static boolean isMicrobeSpecis(String _species, Connection con) {
        PreparedStatement cstmt = null;
        try {
            cstmt = con.prepareStatement("select count(*) from arraytrackv2.microbe_taxlist a join kegg_species2taxid b on a.tax_id = b.tax_id where species = ?");
            cstmt.setString(1, _species);
            ResultSet rs = cstmt.executeQuery();
            rs.next();
            int resultCount = rs.getInt(1);
            cstmt.close();
            if (resultCount == 1) {
                return true;
            } else{
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
    public Vector getFoundSpecies() {
     Vector rowData = new Vector();
        String sql = "";
     return rowData;
    }
    /**
     * Drives the id-based flow; its splash window is dismissed before each return below and before
     * the species table is shown.
     */
    private void init ( int[] gene_ids, String connstr,  double[] foldChange) {
        Connection conn = null;
        int[] _geneids = gene_ids;
        String _connstr = connstr;
        double[] _foldChange = foldChange;

        Window loading_splash_window = null;
        loading_splash_window =    Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
                                                                   "Loading Pathway data...");

        //check schema version
        if(!isMicrobeDB) {
            BigDecimal schema_version = ArrayTrackDesk.getSharedInstance().getSchemaVersion();
            // A null version falls through to the database path; for example, a version of 19
            // compares as -1 against 20 and takes this shortcut.
            if ((schema_version != null) &&
                (schema_version.compareTo(new BigDecimal("20")) <
                 0)) {
                genome = "hsa";
                ConnectPathwayMapInterface tt =new ConnectPathwayMapInterface(gene_ids, genome,connstr,foldChange);
                // Each interface gets its own listener, but all of them increment the one
                // getData_err_count on this object, so the message appears once three completions
                // report failure.
                tt.cpt.addCompletionActionListener(new threadActionListener());
                genome = "mmu";
                ConnectPathwayMapInterface tt1 =new ConnectPathwayMapInterface(gene_ids, genome,connstr,foldChange);
                tt1.cpt.addCompletionActionListener(new threadActionListener());
                genome = "rno";
                ConnectPathwayMapInterface tt2 =new ConnectPathwayMapInterface(gene_ids, genome,connstr,foldChange);
                tt2.cpt.addCompletionActionListener(new threadActionListener());
                loading_splash_window.dispose();
                return;
            }
        }
         try {
            conn = DatabaseConnection.getNewConnection(connstr);
            // Autocommit is off before the inserts, so the staged ids are not committed by each
            // batch and stay in the transaction that the lookup and later views use on this same
            // connection.
            conn.setAutoCommit(false);
            //fill gene id to tmp table
            insertTmpDataLocus(conn,gene_ids);
        } catch (java.sql.SQLException ex) {
            loading_splash_window.dispose();
            System.err.println(
                    "System error: Can not get Database connection. Please contact system administrator and attach the following error message.");
            ex.printStackTrace();
            return;
        }

        //get all genome list
        String genome_list =  getKeggSpecies_By_GeneID(conn);
        // The stored function's text "null", in any case, marks that no species matched the staged
        // genes.
        if(genome_list.equalsIgnoreCase("null")) {
            loading_splash_window.dispose();
            JOptionPane.showMessageDialog(null,
                                          "There is no matching pathway information in the database for selected Genes.",
                                          "About Searching Result",
                                          JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The list is semicolon separated, so "hsa;mmu" yields two entries; genome ends up holding
        // the last token.
        StringTokenizer st = new StringTokenizer(genome_list, ";");
        ArrayList<String> listGenome = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            genome = st.nextToken();
            listGenome.add(genome);
        }
        //multiple genome
        if(listGenome.size() > 1) {
            Utils.println_debug("listGenome.size() > 1");
            //fill labels
            String[] labels = new String[listGenome.size()];

            for(int i=0; i < listGenome.size(); i++) {
                labels[i] = listGenome.get(i);
            }
            //select any one genome or all genome


        JFrame frame = new JFrame("Selecting Found Kegg Species");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        //Center the windows
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        final int widthWindow = 600;
        final int heightWindow = 300;
        int X = screen.width / 2 - widthWindow / 2;
        // Center horizontal
        int Y = screen.height / 2 - heightWindow / 2;
        // Center vertical
        frame.setBounds(X, Y, widthWindow, heightWindow);
        JScrollPane scrollPane1 =
              new JScrollPane();
        frame.add(scrollPane1, BorderLayout.CENTER);
         // Column aliases give the table headers, and "Found Genes" is also the name the sort
         // field below refers to.
         String sqlName ="select tax_id, name_text as \"Species Name\",mapidcount as \"Pathways\", genecount as \"Found Genes\",inputgenecount as \"Searched Genes\", species as \"Kegg Org Code\"  from kegg_searchresult_view";
         Connection inConn = conn;
         GeneTableView gv =
              new GeneTableView();
               gv.setPreferredSize(350, 200);
               gv.addSortField("Found Genes", false);
               // Widths are set only for the first four columns; the remaining ones use the
               // table's defaults.
               gv.setDefaultColumnWidth(0,10);
               gv.setDefaultColumnWidth(1,170);
               gv.setDefaultColumnWidth(2,70);
               gv.setDefaultColumnWidth(3,70);
               gv.setPathway(true);  //for dbclick event
               // The table receives the same gene ids, fold changes, connection string and open
               // connection that the single-species branch hands to ConnectPathwayMapInterface.
               gv.setGeneIDs(_geneids);
               gv.setConnectString(_connstr);
               gv.setFoldChange(_foldChange);
               // The connection is handed over and left open here, since the table's queries still
               // need it.
               gv.setConnection(inConn);
               loading_splash_window.dispose();
               gv.DeployTableEdit(scrollPane1,connstr,sqlName,conn);
               frame.setVisible(true);

        return;
        } else {
          // The microbe flag is recomputed from the single found species, replacing whatever the
          // constructor set, and the open connection is passed on.
          isMicrobeDB = isMicrobeSpecis(listGenome.get(0),conn);
          ConnectPathwayMapInterface ti = new ConnectPathwayMapInterface(_geneids,  listGenome.get(0), _connstr, _foldChange,conn,isMicrobeDB);
          loading_splash_window.dispose();
          return;
        }
    }
    /**
     * Id-based entry for non-microbe data; the schema-version check in init therefore applies.
     */
    public ConnectPathwayMap ( int[] gene_ids, String connstr,  double[] foldChange) {
        isMicrobeDB = false;
        init(gene_ids, connstr, foldChange); //microbe result = false
    }
   /**
    * The stored function takes no arguments and sees the genes only through the staged temporary
    * table, so insertTmpDataLocus must run first on this connection; an SQL error returns an empty
    * string.
    */
   String getKeggSpecies_By_GeneID(Connection con) {
    CallableStatement cstmt = null;
    try {
        cstmt = con.prepareCall("{? = call getKeggSpecies_ByGeneIDList()}");
        cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
        cstmt.execute();
        String _kegg_species = cstmt.getString(1);
        cstmt.close();
        return _kegg_species;
    } catch (SQLException e) {
        e.printStackTrace();
    }
    return "";
   }

   /**
    * Asks a stored function for the taxonomy name of a KEGG species code, returning an empty
    * string when the call fails.
    */
   static String getTaxName_by_KeggSpecies(Connection con, String _keggSpecies) {
       CallableStatement cstmt = null;
       try {
           cstmt = con.prepareCall("{? = call getTaxName_ByKeggSpecies(?)}");
           cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
           cstmt.setString(2, _keggSpecies);
           cstmt.execute();
           String _reTaxName = cstmt.getString(1);
           cstmt.close();
           return _reTaxName;
       } catch (SQLException e) {
           e.printStackTrace();
       }
       return "";
   }

   /**
    * Inserts ids in batches of 500: for 1200 ids the batch runs at i = 499 and 999, and the last
    * index 1199 flushes the remaining 200; an empty array executes nothing.
    */
   void insertTmpDataLocus(Connection conn, int[] locus) throws SQLException {
       PreparedStatement pstmt =
               conn.prepareStatement(
                       "Insert /*append */  into genebank.tmp_one_number  values(?)");
       int batch = 500;
       for (int i = 0; i < locus.length; i++) {
           pstmt.setInt(1, locus[i]);
           pstmt.addBatch();
           // When the length is an exact multiple of 500, the last index is caught by this branch,
           // so the end-of-loop branch below never runs twice.
           if (((i + 1) % batch) == 0) {
               pstmt.executeBatch();
               pstmt.clearBatch();
           } else if (i == locus.length - 1) { //end of loop
               pstmt.executeBatch();
               pstmt.clearBatch();
           }
       }
       pstmt.close();

   }

   /**
    * Shared by every threadActionListener created in init, so failures from all three genome views
    * add up here.
    */
   int getData_err_count = 0;
    class threadActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            String s = ae.getActionCommand();
            // A completion whose action command begins with "false" counts as one failed data
            // load.
            if(s.startsWith("false")) {
                getData_err_count++;
            }
            Utils.println_debug("getData_err_count="+getData_err_count);
            // Three failures in the schema shortcut means all three genomes, human, mouse and rat,
            // found nothing.
            if(getData_err_count >=3) {
               JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                         "There is no matching pathway information in the database for selected Genes.",
                         "About Searching Result",
                         JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Name-based entry without fold changes; names are uppercased in place, so the caller's array
     * is changed too.
     */
    public ConnectPathwayMap ( String[] gene_names, String connstr) {
        
        genomeDialog gdialog = new genomeDialog();
        if ( gdialog.cancel ) return ;
        for ( int i=0;i<gene_names.length;++i ) {
            gene_names[i] = gene_names[i].toUpperCase();
        }
        // Selection entries 0, 1 and 2 stand for hsa, mmu and rno, and a non-empty entry means
        // that genome was chosen.
        if ( ! gdialog.selection[0].equals("") ) {
            genome = "hsa";
            new ConnectPathwayMapInterface( gene_names, genome, connstr );
        }
        if ( ! gdialog.selection[1].equals("") ) {
            genome = "mmu";
            String[] tmpArray = new String[gene_names.length];
            // Mouse and rat symbols keep the first letter upper case and lower the rest, so "TP53"
            // becomes "Tp53".
            for ( int i=0;i<gene_names.length;++i ) tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase();
            new ConnectPathwayMapInterface( tmpArray, genome, connstr );
        }
        if ( ! gdialog.selection[2].equals("") ) {
            genome = "rno";
            String[] tmpArray = new String[gene_names.length];
            for ( int i=0;i<gene_names.length;++i ) tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase();
            new ConnectPathwayMapInterface( tmpArray, genome, connstr );
        }
        return ;
    }
    
    /**
     * Same flow as the constructor above, with fold changes passed on to each genome's interface.
     */
    public ConnectPathwayMap ( String[] gene_names, String connstr, double[] foldChange ) {
        
        genomeDialog gdialog = new genomeDialog();
        if ( gdialog.cancel ) return ;
        for ( int i=0;i<gene_names.length;++i ) {
            gene_names[i] = gene_names[i].toUpperCase();
        }
        if ( ! gdialog.selection[0].equals("") ) {
            genome = "hsa";
            new ConnectPathwayMapInterface( gene_names, genome, connstr, foldChange );
        }
        if ( ! gdialog.selection[1].equals("") ) {
            genome = "mmu";
            String[] tmpArray = new String[gene_names.length];
            for ( int i=0;i<gene_names.length;++i ) tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase();
            new ConnectPathwayMapInterface( tmpArray, genome, connstr, foldChange );
        }
        if ( ! gdialog.selection[2].equals("") ) {
            genome = "rno";
            String[] tmpArray = new String[gene_names.length];
            for ( int i=0;i<gene_names.length;++i ) tmpArray[i] = gene_names[i].substring(0,1) + gene_names[i].substring(1).toLowerCase();  
            new ConnectPathwayMapInterface( tmpArray, genome, connstr, foldChange );
        }
        return ;
    }
    /**
     * With the flag true, init skips the schema-version shortcut and always queries the database
     * for matching species.
     */
    public ConnectPathwayMap ( int[] gene_ids, String connstr,  double[] foldChange, boolean _isMicrobeDB ){
        //ConnectPathwayMapInterface called inside init
        isMicrobeDB = _isMicrobeDB;
        init(gene_ids, connstr, foldChange);
    }


}
