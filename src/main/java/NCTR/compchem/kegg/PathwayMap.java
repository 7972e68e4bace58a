/*
 * Starts KEGG pathway searches for genes or compounds in the genomes or species the user picks.
 * The category constructor turns fold-change strings into doubles and sends gene and microbe ids
 * to ConnectPathwayMap, while only compounds go through init. init reads the genomes chosen in
 * genomeDialog into the shared genome list. Below schema version 20 it starts one
 * PathwayMapInterface per genome and counts failed completions. Otherwise it asks a stored
 * function which KEGG species match and, when more than one does, opens a sortable table of them.
 * The name-based constructors adjust letter case per genome before each search.
 */
package NCTR.compchem.kegg;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.compchem.geneontology.view.GeneTableView;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.kegg.newconnectpathway.genomeDialog;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class PathwayMap {
    public enum PathwayCategory {
        /**
         * Only COMPOUND goes through init; GENE and MICROBE both go to ConnectPathwayMap in the
         * category constructor.
         */
        GENE, COMPOUND, MICROBE
    }

    /**
     * KEGG genome codes chosen in the dialog; getGenome fills it and init reads it.
     */
    ArrayList<String> genome = new ArrayList<String>();
    /**
     * Shared by every threadActionListener of this instance, since it is a field of the outer
     * object.
     */
    int getData_err_count = 0;

    /**
     * Returns true only when the joined count is exactly 1, so zero or several matching rows give
     * false, and an SQL error prints a trace and also gives false.
     */
    public static boolean isMicrobeSpecis(String _species, Connection con) {
        PreparedStatement cstmt = null;

        try {
            cstmt = con.prepareStatement("select count(*) from arraytrackv2.microbe_taxlist a join kegg_species2taxid b on a.tax_id = b.tax_id where species = ?");
            cstmt.setString(1, _species);
            ResultSet rs = cstmt.executeQuery();
            // count(*) always yields one row, so next() needs no check.
            rs.next();
            int resultCount = rs.getInt(1);
            cstmt.close();

            if (resultCount != 1) {
                return false;
            }

            return true;
        }
        catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns a new empty Vector.
     */
    public Vector getFoundSpecies() {
        Vector rowData = new Vector();
        String sql = "";
        return rowData;
    }

    /**
     * On cancel the list keeps its old contents, which on a fresh instance is empty, so init
     * stops. Any non-empty selection entry counts as chosen: index 0 maps to hsa, 1 to mmu and 2
     * to rno.
     */
    private void getGenome() {

        genomeDialog gdialog = new genomeDialog();

        if (gdialog.cancel) {
            return;
        }

        genome.clear();

        if (!gdialog.selection[0].equals(""))
            genome.add("hsa");
        if (!gdialog.selection[1].equals(""))
            genome.add("mmu");
        if (!gdialog.selection[2].equals(""))
            genome.add("rno");
    }

    /**
     * Attached to each legacy search. A completion whose action command starts with "false" counts
     * as a failure. From the third failure on, a no-match message appears, so with all three
     * genomes failing, it appears on the last report.
     */
    class threadActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            String s = ae.getActionCommand();
            if (s.startsWith("false"))
                getData_err_count++;

            Utils.println_debug("getData_err_count=" + getData_err_count);
            if (getData_err_count >= 3)
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "There is no matching pathway information in the database for selected Genes.",
                        "About Searching Result", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void init(String[] ids, String connstr, double[] fold_chg) {

        getGenome();

        // genome is never null here; only the empty case (cancel or nothing ticked) matters.
        if (genome == null || genome.isEmpty()) {
            return;
        }


        Connection conn = null;
        String _connstr = connstr;
        double[] _foldChange = fold_chg;

        Window loading_splash_window = null;

        // Every exit path below disposes this window first, or it stays on screen.
        loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading Pathway data...");
        BigDecimal schema_version = ArrayTrackDesk.getSharedInstance().getSchemaVersion();

        // A null version skips this branch and uses the database path. For example, 19.5 takes the
        // per-genome searches, while 20 or higher does not.
        if (schema_version != null && schema_version.compareTo(new BigDecimal("20")) < 0) {
            for (String gn : genome) {
                PathwayMapInterface tt = new PathwayMapInterface(ids, gn, connstr, fold_chg);
                tt.cpt.addCompletionActionListener(new threadActionListener());
            }
            loading_splash_window.dispose();
            return;
        }

        try {
            // This connection is passed on to the table view and is not closed in this method.
            conn = DatabaseConnection.getNewConnection(connstr);
            conn.setAutoCommit(false);
        }
        catch (SQLException ex) {
            loading_splash_window.dispose();
            System.err.println("System error: Can not get Database connection. Please contact system administrator and attach the following error message.");
            ex.printStackTrace();
            return;
        }

        // The function returns species codes separated by ";". The literal text "null" means
        // nothing matched. After an SQL error the result is "", which yields no tokens, so the
        // splash closes without a message.
        String genome_list = getKeggSpecies_By_GeneID(conn);
        if (genome_list.equalsIgnoreCase("null")) {
            loading_splash_window.dispose();
            JOptionPane.showMessageDialog(null, "There is no matching pathway information in the database for selected Genes.",
                    "About Searching Result", JOptionPane.INFORMATION_MESSAGE);
            return;
        }


        StringTokenizer st = new StringTokenizer(genome_list, ";");
        ArrayList<String> listGenome = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            listGenome.add(st.nextToken());
        }

        // Example: "hsa;mmu" gives two tokens and opens the chooser. A single species only closes
        // the splash.
        if (listGenome.size() > 1) {
            Utils.println_debug("listGenome.size() > 1");
            String[] labels = new String[listGenome.size()];
            for (int i = 0; i < listGenome.size(); i++) {
                labels[i] = listGenome.get(i);
            }

            final JFrame frame = new JFrame("Selecting Found Kegg Species");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            int widthWindow = 600;
            int heightWindow = 300;
            // Centers the window. On a 1920x1080 screen, X = 960 - 300 = 660 and Y = 540 - 150 =
            // 390.
            int X = screen.width / 2 - widthWindow / 2;
            int Y = screen.height / 2 - heightWindow / 2;
            frame.setBounds(X, Y, widthWindow, heightWindow);

            JScrollPane scrollPane1 = new JScrollPane();
            frame.add(scrollPane1, BorderLayout.CENTER);


            // Column aliases become the table headers. Column 0, tax_id, gets the narrow width of
            // 10 set below.
            String sqlName = "select tax_id, name_text as \"Species Name\",mapidcount as \"Pathways\", " +
                    "genecount as \"Found Genes\",inputgenecount as \"Searched Genes\", species as \"Kegg Org Code\"  " +
                    "from kegg_searchresult_view";

            Connection inConn = conn;

            GeneTableView gv = new GeneTableView();
            gv.setPreferredSize(350, 200);
            // The table starts sorted on the Found Genes column.
            gv.addSortField("Found Genes", false);
            gv.setDefaultColumnWidth(0, 10);
            gv.setDefaultColumnWidth(1, 170);
            gv.setDefaultColumnWidth(2, 70);
            gv.setDefaultColumnWidth(3, 70);
            gv.setPathway(true);
            gv.setConnectString(_connstr);
            gv.setFoldChange(_foldChange);
            gv.setConnection(inConn);

            // The splash is closed before the table loads its rows, so it is gone by the time the
            // chooser appears.
            loading_splash_window.dispose();

            // The view uses the open connection and query to fill scrollPane1, and must run before
            // the frame is shown.
            gv.DeployTableEdit(scrollPane1, connstr, sqlName, conn);

            frame.setVisible(true);

        }
        else
            loading_splash_window.dispose();

        return;
    }

    /**
     * @param gene_ids Array of NCBI's Entrez Gene IDs.
     */
    public PathwayMap(int[] gene_ids, String connstr, double[] foldChange) {

    }

    public PathwayMap(String[] ids, String connstr, String[] foldChange, PathwayCategory cat) {

        category = cat;
        double[] fold_chg = new double[foldChange.length];
        int index = 0;
        for (String fold : foldChange) {
            // Example: {"1.5", "", null, "null"} becomes {1.5, NaN, NaN, NaN}. Any other
            // non-numeric text throws NumberFormatException.
            fold_chg[index++] = fold != null && fold.length() > 0 && !fold.equals("null") ? new Double(fold).doubleValue() : Double.NaN;
        }

        if (category != PathwayCategory.COMPOUND) {
            int[] gene_ids = new int[ids.length];
            index = 0;
            for (String id : ids) {
                // Every id must parse as an int, or NumberFormatException leaves the constructor.
                gene_ids[index++] = new Integer(id);
            }

            // Uses the desk's pathway connect string, not the connstr argument.
            new ConnectPathwayMap(gene_ids, ArrayTrackDesk.getSharedInstance().getPathwayConnectString(), fold_chg);
            return;
        }
        init(ids, connstr, fold_chg);
    }

    /**
     * Field initializers run before any constructor body, so the assignment in the category
     * constructor overrides this GENE default.
     */
    private PathwayCategory category = PathwayCategory.GENE;

    /**
     * Returns "" on SQL error. init tells that apart from the literal "null" it treats as no
     * match.
     */
    String getKeggSpecies_By_GeneID(Connection con) {

        CallableStatement cstmt = null;

        try {
            cstmt = con.prepareCall("{? = call getKeggSpecies_ByGeneIDList()}");
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.execute();
            String _kegg_species = cstmt.getString(1);

            cstmt.close();
            return _kegg_species;
        }
        catch (SQLException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Returns the tax name from the stored function, or "" if the call fails.
     */
    static String getTaxName_by_KeggSpecies(Connection con, String _keggSpecies) {

        CallableStatement cstmt = null;

        try {
            cstmt = con.prepareCall("{? = call getTaxName_ByKeggSpecies(?)}");
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.setString(2, _keggSpecies);
            cstmt.execute();
            String _reTaxName = cstmt.getString(1);

            cstmt.close();
            return _reTaxName;
        }
        catch (SQLException e) {
            e.printStackTrace();
            return "";
        }


    }


    /**
     * Rows are sent in batches of 500. For 1200 ids, batches run at i = 499 and 999, and then the
     * last 200 run at i = 1199. For 1000 ids the last index already meets the first branch. An
     * empty array sends nothing.
     */
    void insertTmpDataLocus(Connection conn, int[] locus) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement("Insert /*append */  into genebank.tmp_one_number  values(?)");

        int batch = 500;

        for (int i = 0; i < locus.length; i++) {
            pstmt.setInt(1, locus[i]);
            pstmt.addBatch();
            if ((i + 1) % batch == 0) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            }
            else if (i == locus.length - 1) {
                pstmt.executeBatch();
                pstmt.clearBatch();
            }
        }

        pstmt.close();
    }

    /**
     * Search pathways associated with the passed gene names
     * in each genome chosen in the dialog.
     *
     * @param gene_names Array of gene names.
     */
    public PathwayMap(String[] gene_names, String connstr) {

        // The dialog is modal in effect: its cancel flag and selection array are read right after
        // construction.
        genomeDialog gdialog = new genomeDialog();

        if (gdialog.cancel) {
            return;
        }
        // upper-case all gene names
        for (int i = 0; i < gene_names.length; i++) {
            // The caller's array is changed in place, so the caller sees upper-case names
            // afterward.
            gene_names[i] = gene_names[i].toUpperCase();
        }

        if (!gdialog.selection[0].equals(""))
            new PathwayMapInterface(gene_names, "hsa", connstr);

        if (!gdialog.selection[1].equals(""))
        {
            String[] tmpArray = new String[gene_names.length];

            // mouse and rat names keep only the first letter in upper case
            for (int i = 0; i < gene_names.length; i++) {
                // Example: "TP53" becomes "Tp53". An empty name throws
                // StringIndexOutOfBoundsException. The human search keeps full upper case.
                tmpArray[i] = gene_names[i].substring(0, 1) + gene_names[i].substring(1).toLowerCase();
            }
            new PathwayMapInterface(tmpArray, "mmu", connstr);
        }
        if (!gdialog.selection[2].equals(""))
        {
            String[] tmpArray = new String[gene_names.length];

            for (int i = 0; i < gene_names.length; i++) {
                tmpArray[i] = gene_names[i].substring(0, 1) + gene_names[i].substring(1).toLowerCase();
            }
            new PathwayMapInterface(tmpArray, "rno", connstr);
        }
    }

    /**
     * Search pathways associated with the passed gene names
     * in each genome chosen in the dialog.
     *
     * @param gene_names Array of gene names.
     */
    public PathwayMap(String[] gene_names, String connstr, double[] foldChange) {

        // Same flow as the two-argument name constructor, but each search also gets the fold
        // changes, passed through unchanged.
        genomeDialog gdialog = new genomeDialog();

        if (gdialog.cancel) {
            return;
        }

        // upper-case all gene names
        for (int i = 0; i < gene_names.length; i++) {
            // Upper-cases the caller's array in place, as in the constructor without fold changes.
            gene_names[i] = gene_names[i].toUpperCase();
        }

        if (!gdialog.selection[0].equals(""))
            new PathwayMapInterface(gene_names, "hsa", connstr, foldChange);

        if (!gdialog.selection[1].equals(""))
        {
            String[] tmpArray = new String[gene_names.length];

            // mouse and rat names keep only the first letter in upper case
            for (int i = 0; i < gene_names.length; i++) {
                // Mouse and rat get the same first-letter-capital form, built from the already
                // upper-cased names.
                tmpArray[i] = gene_names[i].substring(0, 1) + gene_names[i].substring(1).toLowerCase();
            }
            new PathwayMapInterface(tmpArray, "mmu", connstr, foldChange);
        }
        if (!gdialog.selection[2].equals(""))
        {
            String[] tmpArray = new String[gene_names.length];

            for (int i = 0; i < gene_names.length; i++) {
                tmpArray[i] = gene_names[i].substring(0, 1) + gene_names[i].substring(1).toLowerCase();
            }
            new PathwayMapInterface(tmpArray, "rno", connstr, foldChange);
        }
    }


    /**
     * The body is empty, so no dialog, search or query runs.
     */
    public PathwayMap(int[] gene_ids, String connectString, double[] foldChange, boolean _isMicrobeDB) {

    }
}
