/*
 * Shows one compound in a Swing panel. The top half holds a structure drawing area next to a grid
 * of read-only fields (CAS, NCI and EDKB numbers, weight, names, SMILES, formula, solubility), and
 * the bottom half holds an experiment table. The constructor must run first, since it builds every
 * component the fill methods write into. fillCmpInfo and fillCmpSynonym query TKB.compound_new by
 * compound code, fill the fields and draw a 2D structure parsed from the SMILES string with CDK.
 * fillCmpExpInfo scans a TableEditEDKB for rows with the same code and hands experiment and
 * bibliography rows to addExpTable, which replaces the table in expPanel.
 */
package NCTR.app.arraytrack.vs2.EDKB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.ChemModel;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.SetOfMolecules;
import org.openscience.cdk.applications.jchempaint.JChemPaintModel;
import org.openscience.cdk.applications.jchempaint.JChemPaintViewerOnlyPanel;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.Renderer2DModel;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

public class IndivPanel extends JPanel {

    /**
     * Row fetch hint given to the JDBC statement in both compound queries.
     */
    public static final int FETCH_SIZE = 500;

    public IndivPanel(Dimension dd) {
        // JPanel(true) asks for a double-buffered panel. Instance field initializers such as gbl
        // and gbc have already run when the body below starts.
        super(true);
        dim = dd;
        casTxt = new JTextField();
        casTxt.setEditable(false);
        // Every field is one text line tall, using the height of its own font, and only the widths
        // differ (100, 300 or 160 pixels).
        int h = casTxt.getFontMetrics(casTxt.getFont()).getHeight();
        casTxt.setPreferredSize(new Dimension(100, h));
        nciTxt = new JTextField();
        nciTxt.setEditable(false);
        nciTxt.setPreferredSize(new Dimension(100, h));
        edkbTxt = new JTextField();
        edkbTxt.setEditable(false);
        edkbTxt.setPreferredSize(new Dimension(100, h));
        smileTxt = new JTextField();
        smileTxt.setEditable(false);
        smileTxt.setPreferredSize(new Dimension(300, h));
        formulaTxt = new JTextField();
        formulaTxt.setEditable(false);
        formulaTxt.setPreferredSize(new Dimension(100, h));
        weightTxt = new JTextField();
        weightTxt.setEditable(false);
        weightTxt.setPreferredSize(new Dimension(160, h));
        solTxt = new JTextField();
        solTxt.setEditable(false);
        solTxt.setPreferredSize(new Dimension(100, h));

        Color dark_blue = Color.blue.darker();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        cmp_panel = new JPanel();
        trt_panel = new JPanel();

        Font titleFont = new Font("Arial",Font.BOLD,14);
        Color titleColor = Color.black;

        cmp_panel.setLayout(new BoxLayout(cmp_panel, BoxLayout.X_AXIS));
        trt_panel.setLayout(new BoxLayout(trt_panel, BoxLayout.X_AXIS));
        // The given size is split into two stacked halves of equal height: compound details above,
        // experiments below.
        cmp_panel.setPreferredSize(new Dimension(dim.width,dim.height/2));
        trt_panel.setPreferredSize(new Dimension(dim.width,dim.height/2));
        this.add(cmp_panel);
        this.add(trt_panel);

        struc_panel = new JPanel();
        struc_panel.setToolTipText("Visual representation of queried chemical");
        struc_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                "STRUCTURE",
                TitledBorder.LEFT,
                TitledBorder.CENTER,
                titleFont,
                titleColor));

        sp = new JPanel(new BorderLayout());
        sp.add("Center", struc_panel);
        // The top half is split 3/8 for the structure and 5/8 for the info grid, with the division
        // done first. Width 800 gives 300 and 500; width 805 also gives 100*3 = 300 and 100*5 =
        // 500, so a few pixels can go unused.
        sp.setPreferredSize(new Dimension(dim.width/8*3, dim.height/2));
        sp.setToolTipText("Visual representation of queried chemical");


        // The component panel for drug info
        cp = new JPanel();
        // gbl is already built by its field initializer, and addComponent registers constraints on
        // this same layout.
        cp.setLayout(gbl);
        cp.setPreferredSize(new Dimension(dim.width/8*5, dim.height/2));

        cmp_panel.add(sp);
        cmp_panel.add(cp);


        JPanel cas_panel = new JPanel();
        cas_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                            "CAS-No",
                            TitledBorder.LEFT,
                            TitledBorder.CENTER,
                            titleFont,
                            titleColor));
        // Each small info box asks for a fifth of the width and an eighth of the height; SMILES
        // asks for two fifths, because it spans two grid columns.
        cas_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
        cas_panel.add(casTxt);

        JPanel nci_panel = new JPanel();
        nci_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                            "NCI-No",
                            TitledBorder.LEFT,
                            TitledBorder.CENTER,
                            titleFont,
                            titleColor));
        nci_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
        nci_panel.add(nciTxt);

        JPanel edkb_panel = new JPanel();
        edkb_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                             "EDKB-No",
                             TitledBorder.LEFT,
                             TitledBorder.CENTER,
                             titleFont,
                             titleColor));
        edkb_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
        edkb_panel.add(edkbTxt);

        JPanel smile_panel = new JPanel();
        smile_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                              "SMILE",
                              TitledBorder.LEFT,
                              TitledBorder.CENTER,
                              titleFont,
                              titleColor));
        smile_panel.setPreferredSize(new Dimension(dim.width/5*2, dim.height/8));
        smile_panel.add(smileTxt);

        JPanel formula_panel = new JPanel();
        formula_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                                "FORMULA",
                                TitledBorder.LEFT,
                                TitledBorder.CENTER,
                                titleFont,
                                titleColor));
        formula_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
        formula_panel.add(formulaTxt);

        JPanel weight_panel = new JPanel();
        weight_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                               "MOL-WEIGHT",
                               TitledBorder.LEFT,
                               TitledBorder.CENTER,
                               titleFont,
                               titleColor));
        weight_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
        weight_panel.add(weightTxt);

        JPanel sol_panel = new JPanel();
        sol_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                            "SOLUBILITY",
                            TitledBorder.LEFT,
                            TitledBorder.CENTER,
                            titleFont,
                            titleColor));
        sol_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
        sol_panel.add(solTxt);

        // add Name, components and experiment data to the 3 panels
        nameText = new JTextArea();
        nameText.setPreferredSize(new Dimension(dim.width/5*2, dim.height/4));
        nameText.setEditable(false);
        nameText.setLineWrap(false);
        // This heading only shows until fillCmpSynonym replaces the whole text with setText.
        nameText.append("list of compound name and synonyms: \n");
        name_scroll = new JScrollPane(nameText);
        name_scroll.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                                       "NAME & SYNONYMS",
                                        TitledBorder.LEFT,
                                        TitledBorder.CENTER,
                                        titleFont,
                                        titleColor));
        name_scroll.setVisible(true);


        // gbc is one shared object, so fill and the weights set before an addComponent call carry
        // over to later calls until they are changed; only the grid position and span are reset on
        // each call.
        gbc.fill = GridBagConstraints.BOTH;

        expPanel = new JPanel();
        expPanel.setToolTipText("Click on Ref. for citation");
        // The panel stays empty until addExpTable removes its contents and puts a scrolling table
        // in.
        expPanel.setPreferredSize(new Dimension(dim.width/8*5, dim.height/2));
        expPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue),
                                           "EXPERIMENT",
                                           TitledBorder.LEFT,
                                           TitledBorder.CENTER,
                                           titleFont,
                                           titleColor));
        trt_panel.add(expPanel);



        // add CAS-No panel
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        addComponent(cas_panel, gbl, gbc, 0, 0, 1, 1);

        // add NCI-No panel
        addComponent(nci_panel, gbl, gbc, 0, 1, 1, 1);

        // add EDKB-No panel
        addComponent(edkb_panel, gbl, gbc, 0, 2, 1, 1);

        // add MOL-WEIGHT panel
        addComponent(weight_panel, gbl, gbc, 0, 3, 1, 1);


        // add name text area panel
        gbc.weightx = 2.0;
        gbc.weighty = 2.0;
        addComponent(name_scroll, gbl, gbc, 1, 0, 2, 2);

        // add SMILE panel
        gbc.weightx = 2.0;
        gbc.weighty = 1.0;
        addComponent(smile_panel, gbl, gbc, 1, 2, 2, 1);

        // add FORMULA panel
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        addComponent(formula_panel, gbl, gbc, 1, 3, 1, 1);


        // add SOLUBILITY panel
        addComponent(sol_panel, gbl, gbc, 2, 3, 1, 1);
    }

    /**
     * Sets grid cell (x, y) and span (w, h) on the shared constraints, registers them on the given
     * layout and always adds the component to cp, so the layout passed must be the one installed
     * on cp for the position to apply.
     */
    void addComponent(Component c, GridBagLayout gbl, GridBagConstraints gbc, int x, int y, int w, int h) {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbl.setConstraints(c, gbc);
        cp.add(c);
    }


    /**
     * Replaces whatever the experiment panel showed with a table over expVecVec, so repeated calls
     * do not pile up tables. Each row of expVecVec is a Vector of cell values. header and
     * colClasses are indexed by column number, so they must be at least as long as each row. The
     * table needs a column named "Reference"; JTable.getColumn throws IllegalArgumentException
     * when no column has that name.
     */
    public void addExpTable(final Vector expVecVec, final String[] header, final Class[] colClasses, final Vector bibVecVec) {

        expPanel.removeAll();
        expPanel.setLayout(new BorderLayout());

        TableModel tm = new AbstractTableModel() {
            public int getRowCount() {return expVecVec.size();}
            public int getColumnCount() {
                // With no rows, the header still gives the column count, so an empty table shows
                // its titles. Otherwise the first row's length is used for every row.
                if (expVecVec.isEmpty()) return header.length;
                return ((Vector)expVecVec.elementAt(0)).size();
            }
            public Class getColumnClass(int c) {return colClasses[c];}
            public String getColumnName(int c) {return header[c];}
            public boolean isCellEditable(int r, int c) {
                // Only column 4, the Reference button column in fillCmpExpInfo's header, is
                // editable, so the cell editor built with bibVecVec gets the clicks; it relies on
                // bibVecVec rows lining up with table rows.
                if(c == 4) return true;
                else return false;
            }
            // The model reads the caller's vectors directly without copying, so changes to them
            // show on the next repaint.
            public Object getValueAt(int r, int c) {return ((Vector)expVecVec.elementAt(r)).elementAt(c);}
        };


        JTable t = new JTable(tm);
        // Button cells need a renderer and editor that handle components, since the default ones
        // would only show the button's toString text.
        t.getColumn("Reference").setCellRenderer(new JComponentCellRenderer());
        t.getColumn("Reference").setCellEditor(new JComponentCellEditor(bibVecVec));

        JScrollPane jsp = new JScrollPane(t);
        jsp.setColumnHeaderView(t.getTableHeader());

        expPanel.add("Center", jsp);
    }


    /**
     * Columns are found by name in col_map, and a missing name gives a null that fails on
     * getModelIndex. If the first data row index or any model index is -1, nothing is built and
     * the old experiment table stays.
     */
    public void fillCmpExpInfo(TableEditEDKB te, Map<String, TableColumn> col_map, int cmp_id) {


        BevelBorder bevel = new BevelBorder(BevelBorder.RAISED);

        int first_data_row_ix = te.getFirstDataRowIndex();
        int last_data_row_ix = te.getLastDataRowIndex();
        // get all data columns information
        int cid_col_ix = ((TableColumn) col_map.get("COMPOUND_CODE")).getModelIndex();
        int eval_col_ix = ((TableColumn) col_map.get("ENDPOINT_VALUE")).getModelIndex();
        int ename_col_ix = ((TableColumn) col_map.get("ENDPOINT_NAME")).getModelIndex();
        int assay_col_ix = ((TableColumn) col_map.get("ASSAY_NAME")).getModelIndex();
        int eclass_col_ix = ((TableColumn) col_map.get("ASSAY_CLASS_NAME")).getModelIndex();
        int act_col_ix = ((TableColumn) col_map.get("ACTIVITY_CATEGORY")).getModelIndex();
        int species_col_ix = ((TableColumn) col_map.get("SPECIES_STRAIN")).getModelIndex();
        int title_col_ix = ((TableColumn) col_map.get("TITLE")).getModelIndex();
        int lab_col_ix = ((TableColumn) col_map.get("LAB_UNIVERSITY")).getModelIndex();
        int author_col_ix = ((TableColumn) col_map.get("AUTHORS")).getModelIndex();
        int publisher_col_ix = ((TableColumn) col_map.get("JOURNAL")).getModelIndex();
        int vol_col_ix = ((TableColumn) col_map.get("VOLUME_NUMBER")).getModelIndex();
        int page_col_ix = ((TableColumn) col_map.get("START_PAGE")).getModelIndex();
        int pubdate_col_ix = ((TableColumn) col_map.get("PUBLICATION_DATE")).getModelIndex();
        int src_url_ix = ((TableColumn) col_map.get("SOURCE_URL")).getModelIndex();



        String eval_str = "";
        String cid_str = "";
        String etime_str = "";
        int i =0;
        String exp_info = "";
        String bib_info = "";
        // Each matched row fills one exp and one bib vector, and both are replaced by new vectors
        // right after being stored, so no two rows share a vector.
        Vector expVec = new Vector(6);
        Vector expVecVec = new Vector(6,6);
        Vector bibVec = new Vector(7);
        Vector bibVecVec = new Vector(7,7);




        // collect the rows whose compound_code column matches this compound
        if ((first_data_row_ix != -1) && (eval_col_ix != -1) && (ename_col_ix != -1) &&
            (assay_col_ix != -1) && (cid_col_ix != -1) && (eclass_col_ix != -1) && (act_col_ix != -1) &&
            (species_col_ix != -1) && (title_col_ix != -1) && (lab_col_ix != -1) && (author_col_ix != -1) &&
            (publisher_col_ix != -1) && (vol_col_ix != -1) && (page_col_ix != -1) && (pubdate_col_ix != -1) &&
            (src_url_ix != -1)
            ) {

            // Both row bounds are inclusive.
            for (int row_ix = first_data_row_ix; row_ix <= last_data_row_ix; row_ix++) {
                Object cid = ((Object)te.getModel().getValueAt(row_ix,cid_col_ix));
                if (cid != null) {
                    cid_str = cid.toString();
                    // Empty code cells are skipped. A non-numeric code makes new Integer throw
                    // NumberFormatException and stops the scan.
                    if(cid_str.length() != 0){
                        Integer cid_Integer = new Integer(cid_str);
                        int id = cid_Integer.intValue();
                        if (id == cmp_id) {
                            // i counts matches only, so the labels run Exp.1, Exp.2 and so on with
                            // no gaps for rows that do not match.
                            i++;
                            Object eval = ((Object)te.getModel().getValueAt(row_ix, eval_col_ix));
                            if (eval != null) eval_str = eval.toString();
                            // These casts throw ClassCastException if a cell holds something other
                            // than a String or null.
                            String assay = (String)((String)te.getModel().getValueAt(row_ix, assay_col_ix));
                            String ename = (String)((String)te.getModel().getValueAt(row_ix, ename_col_ix));
                            String equal = "=";
                            String eclass = (String)((String)te.getModel().getValueAt(row_ix, eclass_col_ix));
                            String act = (String)((String)te.getModel().getValueAt(row_ix, act_col_ix));
                            String src_url = (String)((String)te.getModel().getValueAt(row_ix,src_url_ix));


                            // These six cells must stay in the order of the header at the end of
                            // the method: number, assay, endpoint, activity, button, URL.
                            expVec.addElement("Exp." + i);
                            expVec.addElement(assay);
                            // Endpoint name and value are joined with "=", so "IC50" and 12.5 give
                            // "IC50=12.5". String concatenation turns a null name into "null".
                            expVec.addElement(ename + equal + eval_str);
                            expVec.addElement(act);
                            // Each row gets its own button, which column 4's renderer and editor
                            // show and click.
                            JButton ref_button = new JButton("Ref. Button");
                            ref_button.setBorder(bevel);
                            ref_button.setToolTipText("Click button for Bibliography");
                            expVec.addElement(ref_button);
                            expVec.addElement(src_url);
                            expVecVec.addElement(expVec);
                            expVec = new Vector(6);

                            String title = (String)((String)te.getModel().getValueAt(row_ix, title_col_ix));
                            String lab = (String)((String)te.getModel().getValueAt(row_ix, lab_col_ix));
                            String author = (String)((String)te.getModel().getValueAt(row_ix, author_col_ix));
                            String publisher = (String)((String)te.getModel().getValueAt(row_ix, publisher_col_ix));
                            String vol = (String)((String)te.getModel().getValueAt(row_ix, vol_col_ix));
                            String page = (String)((String)te.getModel().getValueAt(row_ix, page_col_ix));
                            String pubdate = (String)((String)te.getModel().getValueAt(row_ix, pubdate_col_ix));
                            // The bibliography row holds title, lab, authors, journal, volume,
                            // page, date and URL (eight items; Vector grows past its capacity of
                            // 7). Its position in bibVecVec equals the position of the matching
                            // experiment row in expVecVec.
                            bibVec.addElement(title);
                            bibVec.addElement(lab);
                            bibVec.addElement(author);
                            bibVec.addElement(publisher);
                            bibVec.addElement(vol);
                            bibVec.addElement(page);
                            bibVec.addElement(pubdate);
                            bibVec.addElement(src_url);
                            bibVecVec.addElement(bibVec);
                            bibVec = new Vector(7);
                        }
                    }
                }
            }

            String[] header = {"Exp No", "Assay Type", "EndPoint Value", "Activity Category", "Reference", "URL"};
            // Column 4 is typed as JButton to match the button stored in each row; the other
            // columns are plain strings.
            Class[] columnClasses = {String.class, String.class,String.class, String.class, JButton.class, String.class};


            addExpTable(expVecVec, header, columnClasses, bibVecVec);
        }
    }

    /**
     * Puts the given name on the first line, then each non-empty Synonyms value from every row
     * with this compound code on its own line. For example, name "X" with rows "A", null and "B"
     * gives "X\nA\nB\n". This replaces the whole text area content.
     */
    public void fillCmpSynonym(Connection conn, int cmp_id, String cmp_name) throws SQLException{
        //First get EDKB synonyms for the compound
        String cmp_syn_st = "SELECT Synonyms FROM TKB.compound_new WHERE COMPOUND_CODE = " + cmp_id;
        Statement stmt = null;
        ResultSet rs = null;
        stmt = conn.createStatement();
        stmt.setFetchSize(FETCH_SIZE);
        rs = stmt.executeQuery(cmp_syn_st);
        String syn;
        String cmpName = cmp_name + "\n";
        while (rs.next()) {
               syn = rs.getString(1);
               if(syn != null && syn.length() > 0) cmpName += syn + "\n";
         }
        nameText.setText(cmpName);
        name_scroll.revalidate();
        // Both scrollbars are moved back to the origin, so a new compound's list starts at its
        // top-left rather than where the last one was scrolled.
        name_scroll.getVerticalScrollBar().setValue(0);
        name_scroll.getHorizontalScrollBar().setValue(0);
        // paintImmediately draws the scroll pane at once on the calling thread, instead of waiting
        // for the queued repaint.
        name_scroll.paintImmediately(name_scroll.getBounds());
        this.repaint();
        System.err.println("repaint parent");
    }

    /**
     * Only the first result row is read; if there is none, every field, the structure and the
     * viewer keep their previous contents. Columns are read by position in the order of the fields
     * string, so the two must change together.
     */
    public void fillCmpInfo(Connection conn, int cmp_id) throws SQLException{
        // get the basic compound information and draw its structure
        String fields = "Cas, Nci_Id, Nctr_Id, MolWeight, Smiles, Formula, WaterSolu";
        String cmp_info_st = "SELECT " + fields + " FROM TKB.compound_new WHERE COMPOUND_CODE = " + cmp_id;
        System.out.println(cmp_info_st);
        Statement stmt = conn.createStatement();
        stmt.setFetchSize(FETCH_SIZE);
        ResultSet rs = stmt.executeQuery(cmp_info_st);
        if (rs.next()) {
            String cas = rs.getString(1);
            setCasLabel(cas);
            String nci = rs.getString(2);
            nciTxt.setText(nci);
            String nctr = rs.getString(3);
            edkbTxt.setText(nctr);
            // getFloat gives 0 for SQL NULL, so a missing weight is shown as "0.0".
            float weight = rs.getFloat(4);
            weightTxt.setText("" + weight);
            String smile = rs.getString(5);
            smileTxt.setText(smile);
            String formula = rs.getString(6);
            formulaTxt.setText(formula);
            String sol = rs.getString(7);
            solTxt.setText(sol);

            // structure display area
            Dimension mysize = new Dimension(300, 300);
            // mm starts empty and is replaced only when the SMILES parses and coordinate
            // generation succeeds; on either caught exception the viewer gets the empty model and
            // shows nothing.
            JChemPaintModel mm = new JChemPaintModel();
            ChemModel chem = new ChemModel();
            JChemPaintViewerOnlyPanel chem_view_panel = new JChemPaintViewerOnlyPanel();
            chem_view_panel.setPreferredSize(mysize);
            if(smile != null && smile.length() > 0){
                System.out.println("!!!!smiles=" + smile);
                SmilesParser parser = new SmilesParser();
                try{
                    Molecule mol = parser.parseSmiles(smile);
                    // SMILES has no coordinates, so the structure diagram generator computes 2D
                    // positions before the molecule can be drawn.
                    StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                    sdg.setMolecule(mol);
                    sdg.generateCoordinates();
                    mol = (Molecule) sdg.getMolecule();
                    SetOfMolecules set = new SetOfMolecules();
                    set.addMolecule(mol);
                    chem.setSetOfMolecules(set);
                    mm = new JChemPaintModel(chem);
                }catch(InvalidSmilesException ise){
                     System.out.println("smiles" + ise.getMessage());
                }catch (Exception exc) {
                    System.out.println("*** Exit due to an unexpected error during coordinate generation ***");
                }
            }
            chem_view_panel.registerModel(mm);
            chem_view_panel.setJChemPaintModel(mm);

            // The renderer's background is set to the same 300x300 size that the scaling and
            // centring below fit the molecule into.
            Renderer2DModel rendererModel = mm.getRendererModel();
            rendererModel.setBackgroundDimension(mysize);

            // we want to center our molecule
            if (smile != null) {
                AtomContainer ac =
                    (AtomContainer)ChemModelManipulator.getAllInOneContainer(chem);
                // Shifting all coordinates to positive values first means get2DDimension measures
                // from the origin before the scale and centre steps.
                GeometryTools.translateAllPositive(ac);
                Dimension dd = GeometryTools.get2DDimension(ac);
                // The smaller ratio is taken and capped at 1.0, so molecules are shrunk to fit but
                // never enlarged. A 600x150 drawing gives 0.5 and 2.0, so it scales by 0.5; a
                // 100x50 drawing gives 3.0 and 6.0, capped to 1.0.
                double wratio = (double) mysize.width/dd.width;
                double hratio = (double) mysize.height/dd.height;
                double scaleFactor = wratio > hratio ? hratio : wratio;
                if (scaleFactor > 1.0) scaleFactor = 1.0;
                GeometryTools.scaleMolecule(ac, scaleFactor);
                GeometryTools.center(ac, mysize);
            }
            chem_view_panel.repaint();
            chem_view_panel.revalidate();
            // Clearing first means the structure panel only ever holds the viewer for the latest
            // compound.
            struc_panel.removeAll();
            struc_panel.add(chem_view_panel);
        }
    }


    /**
     * The accessors return the live components, so callers can change what the panel shows
     * directly.
     */
    public JTextArea getNameTextArea() {
        return nameText;
    }

    public JScrollPane getNameScrollPane() {
        return name_scroll;
    }

    public JTextField getCasLabel() {
        return casTxt;
    }

    /**
     * Also repaints the whole panel so the new CAS text shows straight away.
     */
    public void setCasLabel(String s) {
        casTxt.setText(s);
        this.repaint();
    }



    public JTextField getNciLabel() {
        return nciTxt;
    }

    public JTextField getNctrLabel() {
        return edkbTxt;
    }

    public JTextField getSmileLabel() {
        return smileTxt;
    }

    public JTextField getFormulaLabel() {
        return formulaTxt;
    }

    public JTextField getWeightLabel() {
        return weightTxt;
    }

    public JTextField getSolLabel() {
        return solTxt;
    }



    /**
     * Shared by the constructor and addComponent; being field initializers, both exist before the
     * constructor body uses them.
     */
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    int rowCount;
    JScrollPane name_scroll;
    JTextArea nameText;
    Dimension dim;
    JPanel cmp_panel;
    JPanel trt_panel;
    JPanel cp;
    JPanel sp;
    JPanel expPanel;
    JPanel struc_panel;
    JTextField formulaTxt;
    JTextField casTxt;
    JTextField nciTxt;
    JTextField edkbTxt;
    JTextField smileTxt;
    JTextField weightTxt;
    JTextField solTxt;


}
