/*
 * Builds a Swing panel that shows one chemical compound. The top half puts a structure drawing
 * beside a grid of read-only fields (CAS, NCI and EDKB numbers, weight, names, SMILES, formula,
 * solubility); the bottom half puts a VBChartPanel beside an experiment table. The constructor
 * lays out every widget once, and callers then fill it. fillCmpInfo and fillCmpSynonym query
 * TKB.compound over a caller-supplied JDBC connection by compound ID. fillCmpExpInfo scans a
 * TableEdit for rows with that ID and passes the collected rows to addExpTable. The GridBag layout
 * and constraints fields are shared between the constructor and addComponent.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import NCTR.database.TableEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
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

/**
 * A vertically stacked pair of horizontal strips; every component size is derived from the
 * Dimension given at construction, so widgets do not resize to their content.
 */
public class IndivPanel extends JPanel
{
  /**
   * Sizes come from integer division of dd, e.g. 800x600 gives each half a height of 300, a
   * structure area 800/8*3 = 300 wide and a field grid 800/8*5 = 500 wide.
   */
  public IndivPanel(Dimension dd)
  {
    super(true);
    dim = dd;
    casTxt = new JTextField();
    casTxt.setEditable(false);
    // Every text field uses this one height from the font metrics so each shows exactly one line;
    // only the widths differ (SMILES 300, weight 160, the rest 100).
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
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    cmp_panel = new JPanel();
    trt_panel = new JPanel();
    Font titleFont = new Font("Arial", Font.BOLD, 14);
    Color titleColor = Color.black;
    cmp_panel.setLayout(new BoxLayout(cmp_panel, BoxLayout.X_AXIS));
    trt_panel.setLayout(new BoxLayout(trt_panel, BoxLayout.X_AXIS));
    // Both halves ask for half the height, so the Y-axis BoxLayout stacks compound info above
    // experiment info in equal parts.
    cmp_panel.setPreferredSize(new Dimension(dim.width, dim.height/2));
    trt_panel.setPreferredSize(new Dimension(dim.width, dim.height/2));
    add(cmp_panel);
    add(trt_panel);

    struc_panel = new JPanel();
    struc_panel.setToolTipText("Visual representation of queried chemical");
    struc_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "STRUCTURE", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    sp = new JPanel(new BorderLayout());
    sp.add("Center", struc_panel);
    sp.setPreferredSize(new Dimension(dim.width/8*3, dim.height/2));
    sp.setToolTipText("Visual representation of queried chemical");

    cp = new JPanel();
    // cp must use the shared gbl, because addComponent sets constraints on gbl and then adds to
    // cp; a different layout on cp would ignore them.
    cp.setLayout(gbl);
    cp.setPreferredSize(new Dimension(dim.width/8*5, dim.height/2));

    cmp_panel.add(sp);
    cmp_panel.add(cp);

    JPanel cas_panel = new JPanel();
    cas_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "CAS-No", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    cas_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
    cas_panel.add(casTxt);
    JPanel nci_panel = new JPanel();
    nci_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "NCI-No", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    nci_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
    nci_panel.add(nciTxt);
    JPanel edkb_panel = new JPanel();
    edkb_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "EDKB-No", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    edkb_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
    edkb_panel.add(edkbTxt);
    JPanel smile_panel = new JPanel();
    smile_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "SMILE", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    smile_panel.setPreferredSize(new Dimension(dim.width/5*2, dim.height/8));
    smile_panel.add(smileTxt);
    JPanel formula_panel = new JPanel();
    formula_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "FORMULA", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    formula_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
    formula_panel.add(formulaTxt);
    JPanel weight_panel = new JPanel();
    weight_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "MOL-WEIGHT", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    weight_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
    weight_panel.add(weightTxt);
    JPanel sol_panel = new JPanel();
    sol_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "SOLUBILITY", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    sol_panel.setPreferredSize(new Dimension(dim.width/5, dim.height/8));
    sol_panel.add(solTxt);

    // The preferred size is fixed, so long synonym lists scroll inside name_scroll; the
    // placeholder line is replaced wholesale by fillCmpSynonym.
    nameText = new JTextArea();
    nameText.setPreferredSize(new Dimension(dim.width/5*2, dim.height/4));
    nameText.setEditable(false);
    nameText.setLineWrap(false);
    nameText.append("list of compound name and synonyms: \n");
    name_scroll = new JScrollPane(nameText);
    name_scroll.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "NAME & SYNONYMS", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    name_scroll.setVisible(true);

    // The same gbc object is reused by every addComponent call, so this fill value, and whatever
    // weights are set before each call, carry into all later cells.
    gbc.fill = GridBagConstraints.BOTH;

    gap_panel = new VBChartPanel();
    gap_panel.setToolTipText("Graphical porfile of queried chemical. >0 : Active; 0 to -2 : Weak; <-2 : Inactive");
    gap_panel.setPreferredSize(new Dimension(dim.width/8*3, dim.height/2));
    System.err.println("gap_panel width is "+(dim.width/8*3)+" height="+(dim.height/2));
    // Clicks are forwarded to the chart only while it reports a nonzero numLabels, so an empty
    // chart ignores them.
    gap_panel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
            if(gap_panel.numLabels!= 0)
            {
                gap_panel.mouseDown(e, e.getX(), e.getY());
            }
      }
    });
    JScrollPane gap_scroll = new JScrollPane(gap_panel);
    gap_scroll.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "GRAPHIC ACTIVITY PROFILE", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
    JPanel p = new JPanel(new BorderLayout());
    p.setBackground(Color.white);
    p.add("Center", gap_scroll);
    p.setPreferredSize(new Dimension(dim.width/8*3, dim.height/2));
    System.err.println("gap_panel width is "+(dim.width/8*2));
    p.setToolTipText("Graphical activity profile of queried chemical");
    expPanel = new JPanel();
    expPanel.setToolTipText("Click on Ref. for citation");
    expPanel.setPreferredSize(new Dimension(dim.width/8*5, dim.height/2));
    expPanel.setBorder(new TitledBorder(BorderFactory.createLineBorder(dark_blue), "EXPERIMENT", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));

    trt_panel.add(p);
    trt_panel.add(expPanel);

    // Column 0, rows 0 to 3, holds CAS, NCI, EDKB and weight with weight 1.0 each.
    gbc.weightx=1.0;
    gbc.weighty=1.0;
    addComponent(cas_panel, gbl, gbc, 0, 0, 1, 1);
    addComponent(nci_panel, gbl, gbc, 0, 1, 1, 1);
    addComponent(edkb_panel, gbl, gbc, 0, 2, 1, 1);
    addComponent(weight_panel, gbl, gbc, 0, 3, 1, 1);

    // The names list spans columns 1 to 2 and rows 0 to 1; its weight of 2.0 on both axes gives it
    // a larger share of spare space than the single cells.
    gbc.weightx=2.0;
    gbc.weighty=2.0;
    addComponent(name_scroll, gbl, gbc, 1, 0, 2, 2);

    // SMILES spans both right-hand columns on row 2, and formula and solubility split row 3
    // beneath it.
    gbc.weightx=2.0;
    gbc.weighty=1.0;
    addComponent(smile_panel, gbl, gbc, 1, 2, 2, 1);
    gbc.weightx=1.0;
    gbc.weighty=1.0;
    addComponent(formula_panel, gbl, gbc, 1, 3, 1, 1);
    addComponent(sol_panel, gbl, gbc, 2, 3, 1, 1);
  }

  /**
   * Positions c in cp's grid at (x, y) spanning w by h cells; fill and weight must already be set
   * on gbc because this method only overwrites the grid fields.
   */
  void addComponent(Component c, GridBagLayout gbl, GridBagConstraints gbc,
                      int x, int y, int w, int h)
  {
      gbc.gridx=x;
      gbc.gridy=y;
      gbc.gridwidth=w;
      gbc.gridheight=h;
      gbl.setConstraints(c, gbc);
      cp.add(c);
  }

  /**
   * Replaces whatever expPanel held with a new table. The model reads expVecVec directly on every
   * call, so the rows are the caller's vectors. Each inner vector must hold one value per header
   * entry. Row r of the table pairs with entry r of bibVecVec, which the Reference editor
   * receives.
   */
  public void addExpTable(final Vector expVecVec, String[] header, final Class[] colClasses, Vector bibVecVec)
  {
    expPanel.removeAll();
    expPanel.setLayout(new BorderLayout());
    TableModel tm = (TableModel)(new AbstractTableModel()
    {
      public int getRowCount()
      {
        return expVecVec.size();
      }

      public int getColumnCount()
      {
        // The column count comes from the first row, so every row is expected to have the same
        // length as row 0.
        return ((Vector)expVecVec.elementAt(0)).size();
      }

      public Class getColumnClass(int c)
      {
        return colClasses[c];
      }

      public String getColumnName(int c)
      {
        return header[c];
      }
      //only the Reference column (button) is editable, so its renderer and editor take effect
      public boolean isCellEditable(int r, int c)
      {
          // Index 4 is the Reference column; only it accepts an editor, so button clicks reach
          // JComponentCellEditor while the other cells stay read-only.
          if(c==4)
          {return true;}
          return false;
      }
      //decide what to be shown in cell
      public Object getValueAt(int r, int c)
      {
        return ((Vector)expVecVec.elementAt(r)).elementAt(c);
      }
    });
    JTable t = new JTable(tm);
    // Columns are looked up by header name, so header must contain exactly "Reference";
    // JTable.getColumn throws IllegalArgumentException otherwise.
    t.getColumn("Reference").setCellRenderer(new JComponentCellRenderer());
    t.getColumn("Reference").setCellEditor(new JComponentCellEditor(bibVecVec));
    JScrollPane jsp = new JScrollPane(t);
    jsp.setColumnHeaderView(t.getTableHeader());
    expPanel.add("Center", jsp);
  }

  /**
   * Column positions come from col_map, keyed by database column name, and each TableColumn's
   * model index is used to read te.getModel(). Matching rows feed two parallel vectors, one for
   * table rows and one for bibliography, that are appended together so their indices stay aligned.
   */
  public void fillCmpExpInfo(TableEdit te, HashMap col_map, int cmp_id)
  {

    BevelBorder bevel = new BevelBorder(BevelBorder.RAISED);

    // A first index of -1 means the TableEdit has no data rows; the range from first to last is
    // inclusive.
    int first_data_row_ix = te.getFirstDataRowIndex();
    int last_data_row_ix = te.getLastDataRowIndex();

    //get columns' positions
    TableColumn col = null;
    col = (TableColumn) col_map.get("ID");
    int cid_col_ix = col.getModelIndex();
    col = (TableColumn) col_map.get("ENDPOINT_VALUE");
    int eval_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("ENDPOINT_NAME");
    int ename_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("ASSAY_NAME");
    int assay_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("ASSAY_CLASS_NAME");
    int eclass_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("ACTIVITY_CATEGORY");
    int act_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("SPECIES_STRAIN");
    int species_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("TITLE");
    int title_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("LAB_UNIVERSITY");
    int lab_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("AUTHORS");
    int author_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("JOURNAL");
    int publisher_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("VOLUME_NUMBER");
    int vol_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("START_PAGE");
    int page_col_ix = col.getModelIndex();

    col = (TableColumn) col_map.get("YEAR");
    int pubdate_col_ix = col.getModelIndex();


    String eval_str = "";
    String cid_str = "";
    String etime_str = "";
    int id;
    int i = 0;
    String exp_info = "";
    String bib_info = "";

    /*for expTable model and data*/
    Vector expVec = new Vector(5); //for each expeiment row with five field.
    Vector expVecVec = new Vector(5, 5);
    /*for bib model and data*/
    Vector bibVec = new Vector(6);
    Vector bibVecVec = new Vector(6, 6);

    // With no data rows nothing is built, and expPanel keeps its previous contents.
    if (first_data_row_ix != -1)
    {
      // All fourteen column indices must be valid; if any is -1 the method returns without
      // touching the table.
      if(eval_col_ix!=-1 && ename_col_ix!=-1 && assay_col_ix!=-1 && cid_col_ix!=-1 &&
        eclass_col_ix!=-1 && act_col_ix!=-1 &&
        species_col_ix!=-1 && title_col_ix!= -1 && lab_col_ix!=-1 &&
        author_col_ix!=-1 && publisher_col_ix!=-1 && vol_col_ix!=-1 &&
        page_col_ix!=-1 && pubdate_col_ix!=-1  )
        {
        for (int row_ix = first_data_row_ix; row_ix <= last_data_row_ix;
             row_ix++)
        {
          // Rows whose ID cell is null or empty are skipped; any other value must parse as an
          // integer, or new Integer throws NumberFormatException out of this method.
          Object cid = te.getModel().getValueAt(row_ix, cid_col_ix);
          if(cid == null)
          {continue;}
          cid_str = cid.toString();
          if(cid_str.length()==0)
          {continue;}
          id = new Integer(cid_str).intValue();
          if(id == cmp_id)
          {
            // i counts matching rows only, so the first matching experiment is labelled "Exp.1"
            // whatever its row position.
            i++;
            Object eval = te.getModel().getValueAt(row_ix, eval_col_ix);
            if(eval != null)
            {
              eval_str = eval.toString();
            }
            String assay = (String) te.getModel().getValueAt(row_ix,assay_col_ix);
            String ename = (String) te.getModel().getValueAt(row_ix, ename_col_ix);
            String equal = "=";
            String eclass = (String) te.getModel().getValueAt(row_ix, eclass_col_ix);
            String act = (String) te.getModel().getValueAt(row_ix, act_col_ix);


            expVec.addElement("Exp."+i);
            expVec.addElement(assay);
            // Name and value are joined into one cell, e.g. endpoint name IC50 with value 3.2
            // becomes "IC50=3.2".
            expVec.addElement(ename+equal+eval_str);
            expVec.addElement(act);
            //add JButton for reference info
            JButton ref_button = new JButton("Ref. Button");
            ref_button.setBorder(bevel);
            ref_button.setToolTipText("Click button for Bibliography");
            expVec.addElement(ref_button);
            // expVecVec keeps a reference to expVec, so a new Vector is created for the next match
            // rather than clearing this one, which would empty the stored row too.
            expVecVec.addElement(expVec);
            //a vector of experiment info including exp no, assay type, endpoint name, endpoint value, activity category
            expVec = new Vector(5);

          /*fill bib info*/
            String title = (String) te.getModel().getValueAt(row_ix, title_col_ix);
            String lab = (String) te.getModel().getValueAt(row_ix, lab_col_ix);
            String author = (String) te.getModel().getValueAt(row_ix, author_col_ix);
            String publisher = (String) te.getModel().getValueAt(row_ix,publisher_col_ix);
            String vol = (String) te.getModel().getValueAt(row_ix, vol_col_ix);
            String page = (String) te.getModel().getValueAt(row_ix, page_col_ix);
            String pubdate = (String) te.getModel().getValueAt(row_ix, pubdate_col_ix);

            // Seven entries go in, in the order title, lab, authors, journal, volume, start page,
            // year; the initial capacity of 6 simply grows. The JComponentCellEditor receives
            // these lists.
            bibVec.addElement(title);

            bibVec.addElement(lab);
            bibVec.addElement(author);
            bibVec.addElement(publisher);
            bibVec.addElement(vol);
            bibVec.addElement(page);
            bibVec.addElement(pubdate);
            // Appended in the same iteration as the table row, so bibVecVec index n describes
            // table row n.
            bibVecVec.addElement(bibVec);
            bibVec = new Vector(6);
          }
        }//row
        // The header order matches the five elements appended per row, and "Reference" is the name
        // addExpTable looks up to attach the button renderer and editor.
        String[] header =
          {"Exp No",
          "Assay Type",
          "EndPoint Value","Activity Category","Reference"};
        // One class per header entry; index 4 reports JButton because that cell holds the button
        // object itself.
        Class[] columnClasses =
          {String.class,
          String.class,
          String.class,String.class,JButton.class};
        addExpTable(expVecVec, header, columnClasses, bibVecVec);

      }
    }
  }

  /**
   * Every row returned for the ID is appended on its own line after cmp_name. For example, name
   * "X" with rows "a" and "b" gives "X\na\nb\n", and a null synonym appears as the text "null". On
   * SQLException the message is printed and the text area keeps its old contents. The connection
   * stays open for the caller.
   */
  public void fillCmpSynonym(Connection conn, int cmp_id, String cmp_name)
  {
    String cmp_syn_st =
      "SELECT Synonyms FROM TKB.compound WHERE ID = " + cmp_id;
    Statement stmt = null;
    ResultSet rs = null;

    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(cmp_syn_st);
      String syn;
      String cmpName = cmp_name+"\n";
      while (rs.next())
      {
        syn = rs.getString(1);
        cmpName +=  (syn+"\n");
      }
      nameText.setText(cmpName);
      name_scroll.revalidate();
      // The scroll position is reset so each new compound's list starts at the top-left, not where
      // the previous list was left.
      name_scroll.getVerticalScrollBar().setValue(0);
      name_scroll.getHorizontalScrollBar().setValue(0);
      // Paints the scroll pane at once instead of waiting for the queued repaint.
      name_scroll.paintImmediately(name_scroll.getBounds());
      repaint();
      System.err.println("repaint parent");
    }
    catch (SQLException se)
    {
      System.err.println(se);
    }
    finally
    {

      try
      {
        // The result set is closed before its statement; errors while closing are swallowed so
        // they cannot hide the query outcome.
        if (rs != null)
        {
          rs.close();
        }
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException se)
      { /* ignore */
      }
    }
  }

  /**
   * Only the first row returned is used; if the ID matches no row, every field and the structure
   * keep the previous compound's values. Result columns 1 to 7 follow the order of the fields
   * string.
   */
  public void fillCmpInfo(Connection conn, int cmp_id)
  {
    String fields = "Cas, Nci_Id, Nctr_Id, MolWeight, Smiles, Formula, WaterSolu";
    String cmp_info_st =
      "SELECT " + fields + " FROM TKB.compound WHERE ID = " + cmp_id;
    Statement stmt = null;
    ResultSet rs = null;

    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(cmp_info_st);
      String cas;
      String nci;
      String nctr;
      float weight;
      String smile;
      String formula;
      String sol;
      if (rs.next())
      {
        cas = rs.getString(1);
        setCasLabel(cas);
        nci = rs.getString(2);
        nciTxt.setText(nci);
        nctr = rs.getString(3);
        edkbTxt.setText(nctr);
        // getFloat returns 0 for a SQL NULL, so a missing weight is shown as "0.0".
        weight = rs.getFloat(4);
        weightTxt.setText(""+weight);

        smile = rs.getString(5);
        smileTxt.setText(smile);


        formula = rs.getString(6);
        formulaTxt.setText(formula);

        sol = rs.getString(7);
        solTxt.setText(sol);

        // The viewer gets mm, which starts as an empty model and is replaced by one wrapping chem
        // only when parsing and layout both succeed. On any exception a message is printed and the
        // empty model is shown.
        Dimension mysize = new Dimension(300, 300);
        JChemPaintModel mm = new JChemPaintModel();
        ChemModel chem = new ChemModel();
        JChemPaintViewerOnlyPanel chem_view_panel =
          new JChemPaintViewerOnlyPanel();

        chem_view_panel.setPreferredSize(mysize);
        // The SMILES string is parsed, 2D coordinates are generated so it can be drawn, and the
        // molecule is wrapped in a set inside chem.
        if (smile!=null && smile.length()>0)
        {
            System.out.println("!!!!smiles="+smile);
            SmilesParser parser = new SmilesParser();
            try{
                Molecule mol=parser.parseSmiles(smile);
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.setMolecule(mol);
                sdg.generateCoordinates();
                mol = (Molecule) sdg.getMolecule();
                SetOfMolecules set = new SetOfMolecules();
                set.addMolecule(mol);
                chem.setSetOfMolecules(set);
                mm = new JChemPaintModel(chem);
             }catch(InvalidSmilesException ise)
             {
                System.out.println("smiles"+ise.getMessage());
             }catch(Exception exc)
             {
                System.out.println("*** Exit due to an unexpected error during coordinate generation ***");
             }
        }
        chem_view_panel.registerModel(mm);
        chem_view_panel.setJChemPaintModel(mm);
        // get access to its Renderer2DModel
        Renderer2DModel rendererModel = mm.getRendererModel();


        rendererModel.setBackgroundDimension(mysize);
        // An empty SMILES string still passes this test, so the scaling below then works on
        // whatever atoms chem holds.
        if (smile!= null)
        {
            AtomContainer ac = (AtomContainer) ChemModelManipulator.
                             getAllInOneContainer(chem);
            GeometryTools.translateAllPositive(ac);
            // now calculate the dimensions of the molecule
            Dimension dd = GeometryTools.get2DDimension(ac);
            // Scales the molecule to fit the 300x300 area. A 600x200 molecule gives ratios 0.5 and
            // 1.5, so the smaller, 0.5, is used. A 100x50 molecule gives 3.0 and 6.0 and is capped
            // at 1.0, so small molecules are centred but never enlarged.
            double wratio = (double) mysize.width / dd.width;
            double hratio = (double) mysize.height / dd.height;
            // take the smalles scale factor
            double scaleFactor = (wratio > hratio) ? hratio : wratio;
            // now check if this scale factor is > 1
            if (scaleFactor > 1.0)
            {
              scaleFactor = 1.0;
            }
            // Scale and center the molecule
            GeometryTools.scaleMolecule(ac, scaleFactor);
            GeometryTools.center(ac, mysize);
        }
        chem_view_panel.repaint();
        chem_view_panel.revalidate();
        // The old viewer is removed first, so struc_panel only ever holds the current compound's
        // drawing.
        struc_panel.removeAll();
        struc_panel.add(chem_view_panel);
      }

    }
    catch (SQLException se)
    {
      System.err.println(se);
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.close();
        }
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException se)
      {
         /* ignore */
      }
    }
  }

  /**
   * Exposes the chart so other code can load its data; the click handler above depends on the
   * chart's numLabels.
   */
  public VBChartPanel getGAPPanel()
  {
    return gap_panel;
  }

  public JTextArea getNameTextArea()
  { return nameText;
  }

  public JScrollPane getNameScrollPane()
  { return name_scroll;
  }

  public JTextField getCasLabel()
  {
    return casTxt;
  }
  /**
   * Sets the CAS field and repaints the whole panel; fillCmpInfo routes the CAS value through here
   * rather than setting the field directly.
   */
  public void setCasLabel(String s)
  {
    casTxt.setText(s);
    repaint();
  }
  public JTextField getNciLabel()
  {
    return nciTxt;
  }
  /**
   * Returns the field shown under the EDKB-No title, which fillCmpInfo fills from the Nctr_Id
   * column.
   */
  public JTextField getNctrLabel()
  {
    return edkbTxt;
  }
  public JTextField getSmileLabel()
  {
    return smileTxt;
  }
  public JTextField getFormulaLabel()
  {
    return formulaTxt;
  }
  public JTextField getWeightLabel()
  {
    return weightTxt;
  }
  public JTextField getSolLabel()
  {
    return solTxt;
  }



  /**
   * Shared by the constructor and addComponent; every cell added to cp passes through these two
   * objects.
   */
  GridBagLayout gbl = new GridBagLayout();
  GridBagConstraints gbc = new GridBagConstraints();
  int rowCount;

  /**
   * Wraps nameText and carries the names title; fillCmpSynonym resets its scroll bars after each
   * load.
   */
  JScrollPane name_scroll;
  JTextArea nameText;
  Dimension dim;
  JPanel cmp_panel;
  JPanel trt_panel;
  JPanel cp;
  JPanel sp;
  /**
   * Emptied and refilled with a fresh table by each addExpTable call.
   */
  JPanel expPanel;
  VBChartPanel gap_panel;

  /**
   * Inner panel of the structure area whose only child is the latest molecule viewer.
   */
  JPanel struc_panel;

  /**
   * Read-only fields filled by fillCmpInfo in the order of its query columns.
   */
  JTextField casTxt;
  JTextField nciTxt;
  JTextField edkbTxt;
  JTextField smileTxt;
  JTextField formulaTxt;
  JTextField weightTxt;
  JTextField solTxt;


}
