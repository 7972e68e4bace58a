/*
 * Lets the user pick which identifier type a Venn column holds, and turns that choice plus the
 * diagram's match mode into optimizer-hinted SQL that joins a scratch table of input ids to
 * pathway or GO tables. The selection drives two things: the scratch table name, which listeners
 * keep current as the selection changes, and the query text, which getSql builds on demand. getSql
 * reads matchBy and species from the shared SysToxVennDiagram. For gene names it may also set
 * species and the three organism fields there, after asking in a modal dialog.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Combo box for choosing the input ID type of a column; builds the SQL
 * used to retrieve pathway or GO information for the chosen type.
 *
 * @see NCTR.app.arraytrack.vs2.viewers.venn.SysToxVennDiagram
 */

class SysToxCombo extends JComboBox implements ActionListener {
    /**
     * Entry 0 is the placeholder shown before any choice, and no branch of getSql matches it, so
     * getSql returns null for it. The other entries must equal the key strings compared in getSql
     * exactly, since an unmatched entry also yields null.
     */
    public static final String[] ITEMS = {"---Select Input ID---",
        "LOCUSID", "GENENAME", "GENEBANKACC",
        "SWISSPROT_ENTRY_NAME", "SWISSPROT_ACC_NUMBER",
        "IPINAME", "COMPOUND_CAS"};
    public final static String select = "---Select Input ID---";
    public final static String COMPOUND_CAS = "COMPOUND_CAS";
    /**
     * Scratch table whose geneid column every query joins on. It is the text-id table by default
     * and the numeric one only while LOCUSID is selected. It is spliced straight into the SQL, so
     * it must hold one of these two fixed names.
     */
    String temp_table = "SCRATCH_CHAR_GENEIDS";
    /**
     * Shared diagram state: getSql reads matchBy and species from it and may set species, aOrg,
     * bOrg and cOrg.
     */
    SysToxVennDiagram stvd;

    /**
     * Starts on the placeholder with the text scratch table. The item listener is the one that
     * switches back to the text table when the selection leaves LOCUSID, because actionPerformed
     * only ever switches to the numeric table.
     */
    public SysToxCombo(SysToxVennDiagram vennDiagram) {
        super(ITEMS);
        stvd = vennDiagram;
        addActionListener(this);
        addItemListener(new ItemListener() {
            // Runs on every select and deselect event and recomputes the table from the current
            // selection, so repeated events give the same result.
            public void itemStateChanged(ItemEvent event) {
                // "LOCUSID" is numeric and uses its own scratch table
                if (getSelectedItem().toString().equals("LOCUSID"))
                    temp_table = "SCRATCH_NUM_GENEIDS";
                else {
                    temp_table = "SCRATCH_CHAR_GENEIDS";
                }
            }
        });
    }
    /**
     * Only sets the numeric table and never resets it, which leaves the switch back to the item
     * listener.
     */
    public void actionPerformed(ActionEvent e) {
        if (getSelectedItem().toString().equals("LOCUSID")) // "LOCUSID" is special case
            temp_table = "SCRATCH_NUM_GENEIDS";
    }
    /**
     * Every query joins on t.geneid of this table, so the table must hold the column's ids before
     * the query from getSql runs.
     */
    public String getTempTableName() {
        return temp_table;
    }
    /**
     * Dispatches first on the selected id type, then on matchBy (By KEGG, By PATHART or By
     * GeneOntology); any other combination leaves sql null. Pathway queries select seven columns
     * starting with map title, source and map id. GO queries select eight, starting with term, GO
     * id and class and ending with GO level.
     */
    public String getSql() {
        // construct appropriate SQL to get pathway or GO info for the selected input type
        // a different table is used in retrieval of LOCUSID (the temp_table)
        String sql = null;
        String key = getSelectedItem().toString();
        // Example: GENEBANKACC with By KEGG uses the text table and gives ...from
        // SCRATCH_CHAR_GENEIDS t, pathwayallacc p where t.geneid = p.genebankacc and
        // p.source='KEGG'.
        if (key.equals("GENEBANKACC")) {
            // KEGG and PATHART differ only in the source filter. The GO branch maps the accession
            // to a locus id through locusallacc, then to terms in locusgo and levels in golevel.
            sql = stvd.matchBy.equals("By KEGG")
                ? "select /*+ ORDERED USE_NL (p) */ p.maptitle, p.source, p.mapid, p.genebankacc, p.genename, p.locusid, p.organism  " +
                "from " + temp_table + " t, pathwayallacc p where t.geneid = p.genebankacc and p.source='KEGG'"
                : stvd.matchBy.equals("By PATHART")
                ? "select /*+ ORDERED USE_NL (p) */ p.maptitle, p.source, p.mapid, p.genebankacc, p.genename, p.locusid, p.organism  " +
                "from " + temp_table + " t, pathwayallacc p where t.geneid = p.genebankacc and p.source='PATHART'"
                : stvd.matchBy.equals("By GeneOntology")
                ? "select  l.term, l.goid, l.class, f.genebankacc, f.genename, l.locusid, l.organism, g.golevel  " +
                "from " + temp_table + " t, locusallacc f, locusgo l, golevel g where t.geneid = f.genebankacc" +
                " and f.locusid = l.locusid and l.goid = g.goid "
                : null;
        }
        else if (key.equals("LOCUSID")) {
            // Locus ids join straight to the locus id column of pathwayall or locusgo, so no
            // mapping table is needed; temp_table is the numeric table here, matching the numeric
            // key.
            sql = stvd.matchBy.equals("By KEGG")
                ? "select /*+ ORDERED USE_NL (p) */ p.maptitle, p.source, p.mapid, p.locusid, p.genename, p.locusid, p.organism  " +
                "from " + temp_table + " t, pathwayall p where t.geneid = p.locusid and p.source='KEGG'"
                : stvd.matchBy.equals("By PATHART")
                ? "select /*+ ORDERED USE_NL (p) */ p.maptitle, p.source, p.mapid, p.locusid, p.genename, p.locusid, p.organism  " +
                "from " + temp_table + " t, pathwayall p where t.geneid = p.locusid and p.source='PATHART'"
                : stvd.matchBy.equals("By GeneOntology")
                ? "select /*+ FIRST_ROWS USE_HASH (t) */ l.term, l.goid, l.class, l.locusid, l.genename, l.locusid, l.organism, g.golevel  " +
                "from " + temp_table + " t, locusgo l, golevel g " +
                " where t.geneid = l.locusid" +
                " and l.goid = g.goid "
                : null;
        }
        else if (key.equals("SWISSPROT_ACC_NUMBER")) {
            // Swiss-Prot accessions first map to locus ids through locus_swiss, and the locus id
            // then joins to pathways or GO terms.
            sql = stvd.matchBy.equals("By KEGG")
                ? "select  /*+ FIRST_ROWS */ p.maptitle, p.source, p.mapid, l.swissprot_acc_number, p.genename, p.locusid, p.organism " +
                "from " + temp_table + " t, pathwayall p, locus_swiss l " +
                "where t.geneid = l.swissprot_acc_number and l.locusid = p.locusid and p.source='KEGG'"
                : stvd.matchBy.equals("By PATHART")
                ? "select /*+ FIRST_ROWS */ p.maptitle, p.source, p.mapid, l.swissprot_acc_number, p.genename, p.locusid, p.organism " +
                "from " + temp_table + " t, pathwayall p, locus_swiss l " +
                "where t.geneid = l.swissprot_acc_number and l.locusid = p.locusid and p.source='PATHART'"
                : stvd.matchBy.equals("By GeneOntology")
                ? "select /*+ FIRST_ROWS */ l.term, l.goid, l.class, f.swissprot_acc_number, l.genename, l.locusid, l.organism, g.golevel  " +
                "from " + temp_table + " t, locus_swiss f, locusgo l, golevel g " +
                " where t.geneid = f.swissprot_acc_number and f.locusid = l.locusid " +
                " and l.goid = g.goid"
                : null;
        }

        else if (key.equals("SWISSPROT_ENTRY_NAME")) {
            // Same joins as the accession branch, keyed on the entry name column of locus_swiss
            // instead.
            sql = stvd.matchBy.equals("By KEGG")
                ? "select /*+ FIRST_ROWS */ p.maptitle, p.source, p.mapid, l.swissprot_entry_name, p.genename, p.locusid, p.organism " +
                "from " + temp_table + " t, pathwayall p, locus_swiss l " +
                "where t.geneid = l.swissprot_entry_name and l.locusid = p.locusid and p.source='KEGG'"
                : stvd.matchBy.equals("By PATHART")
                ? "select /*+ FIRST_ROWS */ p.maptitle, p.source, p.mapid, l.swissprot_entry_name, p.genename, p.locusid, p.organism " +
                "from " + temp_table + " t, pathwayall p, locus_swiss l " +
                "where t.geneid = l.swissprot_entry_name and l.locusid = p.locusid and p.source='PATHART'"
                : stvd.matchBy.equals("By GeneOntology")
                ? "select /*+ FIRST_ROWS */ l.term, l.goid, l.class, f.swissprot_entry_name, l.genename, l.locusid,l.organism,g.golevel  " +
                "from " + temp_table + " t, locus_swiss f, locusgo l, golevel g " +
                " where t.geneid = f.swissprot_entry_name and f.locusid = l.locusid " +
                " and l.goid = g.goid"
                : null;
        }

        else if (key.equals("IPINAME")) {
            // IPI names map to locus ids through the ipi table before joining to pathways or GO
            // terms.
            sql = stvd.matchBy.equals("By KEGG")
                ? "select /*+ FIRST_ROWS */ p.maptitle, p.source, p.mapid, l.ipiname, p.genename, p.locusid, p.organism " +
                "from " + temp_table + " t, pathwayall p, ipi l " +
                "where t.geneid = l.ipiname and l.locusid = p.locusid and p.source='KEGG'"
                : stvd.matchBy.equals("By PATHART")
                ? "select /*+ FIRST_ROWS */ p.maptitle, p.source, p.mapid, l.ipiname, p.genename, p.locusid, p.organism " +
                "from " + temp_table + " t, pathwayall p, ipi l " +
                "where t.geneid = l.ipiname and l.locusid = p.locusid and p.source='PATHART'"
                : stvd.matchBy.equals("By GeneOntology")
                ? "select /*+ FIRST_ROWS */ l.term, l.goid, l.class, f.ipiname, l.genename, l.locusid,l.organism, g.golevel  " +
                "from " + temp_table + " t, ipi f, locusgo l, golevel g " +
                " where t.geneid = f.ipiname" +
                " and f.locusid = l.locusid and l.goid = g.goid"
                : null;
        }
        else if (key.equals(COMPOUND_CAS)) {
            // Compounds join pathway_compound directly by CAS number. The literal 'null' fills the
            // seventh column so the row has the same width as the gene pathway queries. There is
            // no GeneOntology branch for compounds, so that mode yields null.
            sql = stvd.matchBy.equals("By KEGG")
                ? "select /*+ ORDERED USE_NL (p) */ p.maptitle, p.source, p.mapid, p.compound_cas, p.compound_names, p.compound_entry, 'null'  " +
                "from " + temp_table + " t, pathway_compound p " +
                " where t.geneid = p.compound_cas and p.source='KEGG'"
                // no GO for Chemical
                : stvd.matchBy.equals("By PATHART")
                ? "select /*+ ORDERED USE_NL (p) */ p.maptitle, p.source, p.mapid, p.compound_cas, p.compound_names, p.compound_entry, 'null'  " +
                "from " + temp_table + " t, pathway_compound p " +
                " where t.geneid=p.compound_cas and p.source='PATHART'"
                : null;

        }
        else if (key.equals("GENENAME")) {
            // need to know organism for input GENESYMBOL sql
            // check if species already defined by user selection on vennDiagram, else use JOptionPane to get input
            String sp_filter = "";
            // The symbol join is narrowed by organism. When no species is stored yet, a modal
            // dialog asks for one. A choice is saved to species and to aOrg, bOrg and cOrg, so
            // later calls reuse it without asking.
            if (stvd.species == null) {// user has not previously selected organism; get new user input species selection
                // construct JPanel with JRadioButtons for H M R selection
                JPanel sp_panel = new JPanel(new FlowLayout());
                JRadioButton h_rb = new JRadioButton("Human");
                JRadioButton m_rb = new JRadioButton("Mouse");
                JRadioButton r_rb = new JRadioButton("Rat");
                ButtonGroup bg = new ButtonGroup();
                bg.add(h_rb);
                bg.add(m_rb);
                bg.add(r_rb);
                sp_panel.add(h_rb);
                sp_panel.add(m_rb);
                sp_panel.add(r_rb);
                // Blocks until the dialog is closed. On cancel, or OK with no button chosen,
                // sp_filter stays empty and species stays null. getSql then returns null, and the
                // next call shows the dialog again.
                int answer = JOptionPane.showConfirmDialog(this, sp_panel,
                        "Organism for Selected GeneName Column",
                        JOptionPane.OK_CANCEL_OPTION);
                if (answer == JOptionPane.OK_OPTION) {
                    if (h_rb.isSelected()) {
                        // Only the first letter is matched, so any ORGANISM value starting with H
                        // passes the filter.
                        sp_filter = " and l.ORGANISM like 'H%' ";
                        stvd.species = "HUMAN";
                        stvd.aOrg = "Homo sapiens";
                        stvd.bOrg = "Homo sapiens";
                        stvd.cOrg = "Homo sapiens";
                    }
                    else if (m_rb.isSelected()) {
                        sp_filter = " and l.ORGANISM like 'M%' ";
                        stvd.species = "MOUSE";
                        stvd.aOrg = "Mus musculus";
                        stvd.bOrg = "Mus musculus";
                        stvd.cOrg = "Mus musculus";
                    }
                    else if (r_rb.isSelected()) {
                        sp_filter = " and l.ORGANISM like 'R%' ";
                        stvd.species = "RAT";
                        stvd.aOrg = "Rattus norvegicus";
                        stvd.bOrg = "Rattus norvegicus";
                        stvd.cOrg = "Rattus norvegicus";
                    }
                }
            }
            else if (stvd.species.startsWith("H")) {
                sp_filter = " and l.ORGANISM like 'H%' ";
            }
            else if (stvd.species.startsWith("M")) {
                sp_filter = " and l.ORGANISM like 'M%' ";
            }
            else if (stvd.species.startsWith("R")) {
                sp_filter = " and l.ORGANISM like 'R%' ";
            }
            // An empty filter means no organism is known, so no query is built. The filter is
            // appended to the KEGG and PATHART queries only; the GO query in this branch does not
            // include it.
            if (sp_filter.length() > 0) {
                sql = stvd.matchBy.equals("By KEGG")
                    ? "select /*+ FIRST_ROW */ p.maptitle, p.source, p.mapid, t.geneid, p.genename, l.locusid , p.organism from pathwayall p, locusgenesymbol_ucase l, " + temp_table + " t " +
                    "where p.source='KEGG' and t.geneid = l.genename and l.locusid = p.locusid " + sp_filter
                    : stvd.matchBy.equals("By PATHART")
                    ? "select /*+ FIRST_ROW */ p.maptitle, p.source, p.mapid, t.geneid, p.genename, l.locusid , p.organism from pathwayall p, locusgenesymbol_ucase l, " + temp_table + " t " +
                    "where p.source='PATHART' and t.geneid = l.genename and l.locusid = p.locusid " + sp_filter
                    : stvd.matchBy.equals("By GeneOntology")
                    ? "select /*+ FIRST_ROWS */ l.term, l.goid, l.class, t.geneid, f.genename_official, l.locusid,l.organism, g.golevel  " +
                    "from " + temp_table + " t, locusgenesymbol_ucase f, locusgo l, golevel g " +
                    " where t.geneid = f.genename and f.locusid = l.locusid " +
                    " and l.goid = g.goid"
                    : null;
            }
        }
        // Null means there is no query for this selection and match mode, so callers have to check
        // for it.
        return sql;
    }
}
