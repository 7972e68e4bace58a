/*
 * Extends a Venn diagram viewer so that two or three input tables can be compared either by shared
 * identifiers or by the KEGG pathways, PATHART pathways or Gene Ontology terms their identifiers
 * map to. The draw command reads the highlighted column of tables A, B and, when chosen, C, and
 * records per-row fold values. On a background thread it loads each column into the matching
 * combo's temporary table, runs that combo's SQL, and turns the result rows into set keys and into
 * SysToxMap entries kept in one map shared by all three sets. The diagram is then drawn on the
 * event thread and a tables view is built, which an optional p-value filter later uses to narrow
 * copies of the loaded sets and redraw.
 */
package NCTR.app.arraytrack.vs2.viewers.venn;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.Utils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Keeps the per-set state (loaded keys, fold maps, array types, organisms, row counts) in public
 * fields, so the outside code that builds statistics and table views can read it directly.
 */
public class SysToxVennDiagram extends VennDiagram {

    public SysToxVennDiagram() {
        // setupSysTox runs only after the superclass constructor has finished, so getInputPanel,
        // the table getters and getDrawButton already return components it can add to and listen
        // on.
        setupSysTox();
    }
    
    public SysToxVennDiagram(JInternalFrame jif) {
        super(jif);
        setupSysTox();
    }
    
    public SysToxVennDiagram(JFrame jf) {
        super(jf);
        setupSysTox();
    }

    /**
     * Builds the match-mode radios, the three id-type combos and the p-filter row, then wires
     * their listeners. The initial state is Common ID matching with library scope, and all
     * p-filter controls stay disabled until a non-ID mode is chosen.
     */
    protected void setupSysTox() {
        JPanel input_panel = getInputPanel();
        JPanel sys_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // The default mode is matching by common ID, and every set's array type is
        // "DATABASE_LOCUSID", the same value the initially selected "library" radio restores.
        matchBy = MATCH_ID_VENN_CMD;
		aArrayType = "DATABASE_LOCUSID";
		bArrayType = "DATABASE_LOCUSID";
		cArrayType = "DATABASE_LOCUSID";
		
        // match radio buttons

        idRb = new JRadioButton(" Common ID",  true);
        keggRb = new JRadioButton(" KEGG Pathway");
        pathartRb = new JRadioButton(" PATHART Pathway");
        goRb = new JRadioButton(" GeneOntology");

        // One ButtonGroup makes the four match modes exclusive, so choosing one also fires a
        // deselection event on the button that was selected before.
        ButtonGroup bg = new ButtonGroup();
        bg.add(idRb);
        bg.add(keggRb);
        bg.add(pathartRb);
        bg.add(goRb);

        // input ids ArrayType / library
        aRb = new JRadioButton("arraytype");
        lRb = new JRadioButton("library", true);
        // The variable is reused for a second, independent group; the first group keeps its four
        // buttons.
        bg = new ButtonGroup();
        bg.add(aRb);
        bg.add(lRb);

        sys_panel.add(new JLabel("Match By "));
        sys_panel.add(idRb);
        sys_panel.add(keggRb);        
        sys_panel.add(pathartRb);
        sys_panel.add(goRb);
        
        // One combo per set. The combos are only placed into the A, B and C panels once a pathway
        // or GO mode is selected.
        aCombo = new SysToxCombo(this);
        bCombo = new SysToxCombo(this);
        cCombo = new SysToxCombo(this);
        
        input_panel.add(sys_panel, BorderLayout.NORTH);

        final JButton draw_button = getDrawButton();

        // Runs for both selection and deselection events, so its branches test the current
        // selection rather than the event. idRb is not registered here; switching to Common ID
        // reaches the else branch through the deselection event of the mode button that was
        // selected before. The draw button's command is set to the mode constant, which
        // actionPerformed dispatches on.
        ItemListener item_l = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {                
                if (goRb.isSelected() || keggRb.isSelected() || pathartRb.isSelected()) {
					
					if ( goRb.isSelected() ) {
						draw_button.setActionCommand(SysToxVennDiagram.MATCH_GO_VENN_CMD); 
		    			SysToxVennDiagram.this.matchBy = SysToxVennDiagram.MATCH_GO_VENN_CMD;
		    			// Only GO mode leaves the arraytype scope radio enabled. Going from Common
		    			// ID to KEGG, idRb's deselection first enables it (its own listener), then
		    			// this branch disables it again.
		    			aRb.setEnabled(true);
					} else if ( keggRb.isSelected() ) {
						draw_button.setActionCommand(SysToxVennDiagram.MATCH_KEGG_VENN_CMD); 
		    			SysToxVennDiagram.this.matchBy = SysToxVennDiagram.MATCH_KEGG_VENN_CMD;
					    aRb.setEnabled(false);
					} else if ( pathartRb.isSelected() ) {
						draw_button.setActionCommand(SysToxVennDiagram.MATCH_PATHART_VENN_CMD); 
		    			SysToxVennDiagram.this.matchBy = SysToxVennDiagram.MATCH_PATHART_VENN_CMD;
					    aRb.setEnabled(false);
					}

                    JPanel a_panel = getAPanel();
                    // A panel gets its combo only while it is empty, so switching among KEGG,
                    // PATHART and GO never adds the same combo twice.
                    if (a_panel.getComponentCount() < 1) {
                        a_panel.add(aCombo);
                    } 
                    JPanel b_panel = getBPanel();
                    if (b_panel.getComponentCount() < 1) {
                        b_panel.add(bCombo);
                    } 
                    JPanel c_panel = getCPanel();
                    if (c_panel.getComponentCount() < 1) {
                        c_panel.add(cCombo);
                    } 
                    // After children are added or removed, the panel must be revalidated and
                    // repainted, or the layout keeps showing the old contents.
                    getInputPanel().revalidate();
                    getInputPanel().repaint();
                }
                else {
                    draw_button.setActionCommand(SysToxVennDiagram.MATCH_ID_VENN_CMD);
                    SysToxVennDiagram.this.matchBy = SysToxVennDiagram.MATCH_ID_VENN_CMD;
                    
                    // Going back to ID matching removes the combos, leaving the A, B and C panels
                    // empty again.
                    SysToxVennDiagram.this.getAPanel().removeAll();
                    SysToxVennDiagram.this.getBPanel().removeAll();
                    SysToxVennDiagram.this.getCPanel().removeAll();
                    getInputPanel().revalidate();
                    getInputPanel().repaint();
                }
            }
        };

        keggRb.addItemListener(item_l);
        pathartRb.addItemListener(item_l);
        goRb.addItemListener(item_l);

        // add table listener
        addComboTableLink(getATable().getColumnModel(), aCombo);
        addComboTableLink(getBTable().getColumnModel(), bCombo);
        addComboTableLink(getCTable().getColumnModel(), cCombo);
                
        JPanel north_panel = getNorthVennPanel();
        north_panel.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Pressing Enter in the p field sends APPLY_P_CMD to this class's actionPerformed, the
        // same command the Apply button sends.
        pCk = new JCheckBox("p values < ", true);
        pFd = new JTextField(10);
        KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
        pFd.registerKeyboardAction(this, APPLY_P_CMD, keystroke, JComponent.WHEN_FOCUSED);

        north_panel.add(pCk);
        north_panel.add(pFd);
        

        // A 30-pixel strut separates the p-value filter from the scope radios in the flow layout.
        Box n_box = new Box(BoxLayout.X_AXIS);
        n_box.add(Box.createHorizontalStrut(30));
        north_panel.add(n_box);
        north_panel.add(new JLabel("calculate p within:"));
        north_panel.add(aRb);
        north_panel.add(lRb);

        pBtn = new JButton("Apply");
        pBtn.setActionCommand(APPLY_P_CMD);
        pBtn.addActionListener(this);
        
        north_panel.add(pBtn);

        // These controls start disabled. The idRb listener enables them once any other match mode
        // is chosen.
        aRb.setEnabled(false);
        lRb.setEnabled(false);
        pCk.setEnabled(false);
        pFd.setEnabled(false);
        pBtn.setEnabled(false);
        
        // The checkbox only toggles whether the field can be edited. The apply branch checks pCk
        // again, so a number left in a disabled field is ignored.
        pCk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (pCk.isSelected()) {
                    pFd.setEnabled(true);
                }
                else {
                    pFd.setEnabled(false);
                }
            }
        });
        
        // The library scope resets all three effective array types to the locus-id default. The
        // arraytype scope copies the per-set values that setAArrayType and its siblings recorded,
        // which requires A and B to be known; C is copied even when it is null.
        ItemListener item_al = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (lRb.isSelected()) {
                    aArrayType = "DATABASE_LOCUSID";
                    bArrayType = "DATABASE_LOCUSID";
                    cArrayType = "DATABASE_LOCUSID";
                }
                else if (aRb.isSelected()) {
                    if (a_ArrayType != null && b_ArrayType != null) {
                        aArrayType = a_ArrayType;
                        bArrayType = b_ArrayType;
                        cArrayType = c_ArrayType;
                    }
                    else {
                        JOptionPane.showMessageDialog(getContainer(), "ArrayType is unknown.");
                    }
                }                
            }
        };

        aRb.addItemListener(item_al);
        lRb.addItemListener(item_al);
                
        // Leaving Common ID enables the scope radios and all p controls. pFd is enabled here
        // whether or not pCk is checked.
        idRb.addItemListener(new ItemListener() {
           public void itemStateChanged(ItemEvent ie) {
                if (idRb.isSelected()) {
                    aRb.setEnabled(false);
                    lRb.setEnabled(false);

                    pCk.setEnabled(false);
                    pFd.setEnabled(false);
                    pBtn.setEnabled(false);
                }
                else {
                    aRb.setEnabled(true);
                    lRb.setEnabled(true);

                    pCk.setEnabled(true);
                    pFd.setEnabled(true);
                    pBtn.setEnabled(true);
                }
            }  
        }); 
    }

    /*
     * Add table listener that will pop up table columns to combobox.
     */
    public void addComboTableLink(TableColumnModel tcm, final SysToxCombo combo) {
        // Column-to-combo direction: when a header is selected, its identifier is trimmed and
        // uppercased and checked for id keywords, and the combo is set to that id type. For
        // example, a column "LocusID" becomes "LOCUSID", which contains "LOCUS", so the combo
        // shows "LOCUSID". With several columns selected, only the lowest index is used.
        ListSelectionModel lsm = tcm.getSelectionModel();        
        lsm.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    int ix = lsm.getMinSelectionIndex();                    
                    String col_name = tcm.getColumn(ix).getIdentifier().toString().trim().toUpperCase();
                    // The first matching keyword wins. A column named "CAS_LOCUS" therefore maps
                    // to LOCUSID, because LOCUS is tested before the CAS rule.
                    if (col_name.indexOf("LOCUS") != -1) {
                        combo.setSelectedItem("LOCUSID");
                    }
                    else if (col_name.indexOf("GENENAME") != -1) {
                        combo.setSelectedItem("GENENAME");
                    }
                    else if (col_name.indexOf("GENEBANKACC") != -1) {
                        combo.setSelectedItem("GENEBANKACC");
                    }
                    else if (col_name.indexOf("SWISSPROT") != -1 && col_name.indexOf("ENTRY") != -1) {
                        combo.setSelectedItem("SWISSPROT_ENTRY_NAME");
                    }
                    else if (col_name.indexOf("SWISSPROT") != -1 && col_name.indexOf("ACC") != -1) {
                        combo.setSelectedItem("SWISSPROT_ACC_NUMBER");
                    }
                    else if (col_name.indexOf("IPI") != -1) {
                        combo.setSelectedItem("IPINAME");
                    }
                    else if (col_name.equals("CAS") || (col_name.indexOf("COMPOUND") != -1 && col_name.indexOf("CAS") != -1) ) {
                        combo.setSelectedItem("COMPOUND_CAS");
                    }
                }
            }
        });        

        // Combo-to-column direction: picking an id type highlights the matching column, but only
        // when nothing is selected yet. Once a column is selected, this early return also ignores
        // any action event raised when the selection listener above sets the combo again.
        combo.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent ae) {
                // Only select a matching column when no columns are highlighted.
                if (tcm.getSelectedColumnCount() > 0) {
                    return;
                }
                 
                String sel_item = (combo.getSelectedItem()).toString();
                
                Enumeration en = tcm.getColumns();
                int ix = 0;
                while (en.hasMoreElements()) {
                    TableColumn tc = (TableColumn)en.nextElement();
                    String col_name = tc.getIdentifier().toString().trim().toUpperCase();
                    
                    // LOCUS is matched as a substring of the chosen item, while the other id types
                    // must equal the item exactly. If several columns match, each is selected in
                    // turn, so the last one stays selected.
                    if ( (sel_item.indexOf("LOCUS") != -1 && col_name.indexOf("LOCUS") != -1) || 
                            (sel_item.equals("GENENAME") && col_name.indexOf("GENENAME") != -1) ||
                            (sel_item.equals("IPI") && col_name.indexOf("IPI") != -1) || 
                            (sel_item.equals("GENEBANKACC") && col_name.indexOf("GENEBANKACC") != -1) || 
                            (sel_item.equals("SWISSPROT_ENTRY_NAME") && col_name.indexOf("SWISSPROT_ENTRY_NAME") != -1) || 
                            (sel_item.equals("SWISSPROT_ACC_NUMBER") && col_name.indexOf("SWISSPROT_ACC_NUMBER") != -1) ||
                            (sel_item.equals("COMPOUND_CAS") && (col_name.equals("CAS") || (col_name.indexOf("COMPOUND") != -1 && col_name.indexOf("CAS") != -1))) ) {
                        
                        // ix counts columns in the order getColumns returns them, which is the
                        // view order of the column model.
                        lsm.setSelectionInterval(ix, ix);
                    }
                    ix++;
                }                
            } 
       });            
    }

    /**
     * Set the match mode.
     * @param match_by MATCH_ID_VENN_CMD, MATCH_KEGG_VENN_CMD, MATCH_PATHART_VENN_CMD or MATCH_GO_VENN_CMD
     */
    public void setMode(String match_by) {
        // match_by is compared by reference, so callers must pass the constants themselves; any
        // other value selects Common ID. Selecting a radio fires the listeners from setupSysTox,
        // which update matchBy and the draw button command.
        if (match_by == MATCH_KEGG_VENN_CMD) {            
            keggRb.setSelected(true);
        }        
        else if (match_by == MATCH_PATHART_VENN_CMD) {            
            pathartRb.setSelected(true);
        }
        else if (match_by == MATCH_GO_VENN_CMD) {
            goRb.setSelected(true);
        }
        else {
            idRb.setSelected(true);
        }
    }
    
    /**
     * Shows a modeless loading window and disposes of it on every return path. A null or empty
     * input leaves set A unchanged. In ID mode the ids go straight to the superclass. Otherwise
     * they are written to the combo's temporary table on a new connection, the combo's SQL turns
     * them into pathway or GO keys, and those keys become set A.
     */
    @Override
    public void setA(Set a, String name) {
        Window splash_win = Utils.showModelessMessageWindow(null, "Load data ...");

        if (a == null || a.size() < 1) {
            splash_win.dispose();
            return;
        }
        if (matchBy.equals(MATCH_ID_VENN_CMD)) {
            splash_win.dispose();
            super.setA(a, name);
            return;
        }
                
        // A null query means the combo has nothing to run, so nothing is loaded and set A keeps
        // its previous contents.
        String sql = aCombo.getSql();
        if (sql == null)  {
            splash_win.dispose();
            return;
        }
        
        System.out.println("A:" + sql);
        Connection conn = null;
        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            // With autocommit off, the inserts and the query run in the same uncommitted
            // transaction on this connection, which is closed in the finally block.
            conn.setAutoCommit(false);

            String temp_table = aCombo.getTempTableName();
            // LOCUSID values go to the numeric temp table. Gene names are uppercased first, so
            // "Tp53" is stored as "TP53". Any other id type is inserted unchanged.
            if (aCombo.getSelectedItem().toString().toUpperCase().indexOf("LOCUSID") != -1) {
                Utils.insertIntoNumricTempTable(temp_table, a, conn);
            }
            else if (aCombo.getSelectedItem().toString().toUpperCase().indexOf("GENENAME") != -1) {
                Utils.insertIntoTempTable(temp_table, toUpperCaseSet(a), conn);
            }
            else {
                Utils.insertIntoTempTable(temp_table, a, conn);
            }
            
            // The unfiltered result is kept in the field setA so that APPLY_P_CMD can later
            // rebuild or reset the diagram without querying again.
            setA = getSetFromSql("A", sql, conn);
            super.setA(setA, name);
        }
        catch (SQLException sqle) {
            // On failure, super.setA is not called and the error is shown in a dialog.
            Utils.postDialog("Set A Sql Error: " + sqle.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (splash_win != null) {
                splash_win.dispose();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException se) {
                se.printStackTrace();
                Utils.postDialog("Database Access Error: " + se.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);                                                        
            }            
        }
    }
    
    /**
     * Same steps as setA, using bCombo and storing the unfiltered keys in setB.
     */
    @Override
    public void setB(Set a, String name) {
        Window splash_win = Utils.showModelessMessageWindow(null, "Load data ...");

        if (a == null || a.size() < 1) {
            splash_win.dispose();
            return;
        }
        if (matchBy.equals(MATCH_ID_VENN_CMD)) {
            splash_win.dispose();
            super.setB(a, name);
            return;
        }
        
        String sql = bCombo.getSql();
        if (sql == null) {
            splash_win.dispose();
            return;
        }
                 
        System.out.println("B:" + sql);
        Connection conn = null;
        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit(false);
            
            String temp_table = bCombo.getTempTableName();
            if (bCombo.getSelectedItem().toString().toUpperCase().indexOf("LOCUSID") != -1) {
                Utils.insertIntoNumricTempTable(temp_table, a, conn);
            }
            else if (bCombo.getSelectedItem().toString().toUpperCase().indexOf("GENENAME") != -1) {
                Utils.insertIntoTempTable(temp_table, toUpperCaseSet(a), conn);
            }
            else {
                Utils.insertIntoTempTable(temp_table, a, conn);
            }            
            setB = getSetFromSql("B", sql, conn);
            super.setB(setB, name);
        }
        catch (SQLException sqle) {
            Utils.postDialog("Set B Sql Error: " + sqle.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (splash_win != null) {
                splash_win.dispose();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException se) {
                se.printStackTrace();
                Utils.postDialog("Database Access Error: " + se.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
            }            
        }      
    }
    
    /**
     * Same steps as setA, using cCombo and storing the unfiltered keys in setC. The draw command
     * calls this only when a C column and id type were both chosen.
     */
    @Override
    public void setC(Set a, String name) {
        Window splash_win = Utils.showModelessMessageWindow(null, "Load data ...");
        
        if (a == null || a.size() < 1) {
            splash_win.dispose();
            return;
        }
        if (matchBy.equals(MATCH_ID_VENN_CMD)) {
            splash_win.dispose();
            super.setC(a, name);
            return;
        }
        
        String sql = cCombo.getSql();
        if (sql == null) {
            splash_win.dispose();
            return;
        }
        
        System.out.println("C:" + sql);
        Connection conn = null;
        try {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            conn.setAutoCommit(false);

            String temp_table = cCombo.getTempTableName();
            if (cCombo.getSelectedItem().toString().toUpperCase().indexOf("LOCUSID") != -1) {
                Utils.insertIntoNumricTempTable(temp_table, a, conn);
            }
            else if (cCombo.getSelectedItem().toString().toUpperCase().indexOf("GENENAME") != -1) {
                Utils.insertIntoTempTable(temp_table, toUpperCaseSet(a), conn);
            }
            else {
                Utils.insertIntoTempTable(temp_table, a, conn);
            }            
            setC = getSetFromSql("C", sql, conn);
            super.setC(setC, name);
        }
        catch (SQLException sqle) {
            Utils.postDialog("Set C Sql Error: " + sqle.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (splash_win != null) {
                splash_win.dispose();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (SQLException se) {
                se.printStackTrace();
                Utils.postDialog("Database Access Error: " + se.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
            }            
        }      
    }
    
    /**
     * Returns a new set of uppercased strings, so {"abc", "ABC"} becomes {"ABC"}. If any element
     * is not a String, including null, the original set is returned unchanged with nothing
     * uppercased. Null and empty sets are returned as they are.
     */
    private Set toUpperCaseSet(Set s) {
        if (s == null || s.isEmpty()) {
            return s;
        }

        Iterator val_it = s.iterator();
        Set sn = new HashSet();
        while (val_it.hasNext()) {
            Object val = val_it.next();
            if (val instanceof String) {
                sn.add((val == null) ? val : ((String)val).toUpperCase());
            }
            else {
                return s;
            }
        }
        return sn;
    }
    
    
    /**
     * Counts of distinct input names that the SQL returned rows for, one per set, written by
     * getSetFromSql.
     */
    public int aRnum = 0;
    public int bRnum = 0;
    public int cRnum = 0;
    /**
     * Maps each set key to its SysToxMap and is shared by A, B and C. actionPerformed sets it to
     * null before each draw, and getSetFromSql recreates it lazily.
     */
    public HashMap<String, SysToxMap> sysMapAll;
    /**
     * The copy made by the p filter. While it is null, getSysMap falls back to sysMapAll.
     */
    public HashMap<String, SysToxMap> sysMap;
    
    public SysToxStatistic sts;
    public SysToxTablesView sttv;
    
    /**
     * The unfiltered keys from the last database load. The p filter works on copies of these, so
     * resetting can restore them.
     */
    public Set setA;
    public Set setB;
    public Set setC;
    
    /**
     * The array types in effect for each set: either the library default, the compound type, or
     * the recorded a_/b_/c_ values when the arraytype scope is selected.
     */
    public String aArrayType;
    public String bArrayType;
    public String cArrayType;
    /**
     * Array types as last reported through setAArrayType, setBArrayType and setCArrayType. They
     * are kept whatever scope is chosen.
     */
    public String a_ArrayType;
    public String b_ArrayType;
    public String c_ArrayType;
    
    public SigGeneList.SigListType a_SigListType;
    public SigGeneList.SigListType b_SigListType;
    public SigGeneList.SigListType c_SigListType;
    
    public SysToxCombo aCombo;
    public SysToxCombo bCombo;
    public SysToxCombo cCombo;
    
    protected JRadioButton idRb;
    protected JRadioButton keggRb;
    protected JRadioButton pathartRb;
    protected JRadioButton goRb;
    
    protected JCheckBox pCk;
    protected JTextField pFd;
    protected JButton pBtn;

    protected JButton desBtn;
    protected JRadioButton aRb;
    protected JRadioButton lRb;

    /**
     * Map each id from the selected column to the text of that row's FOLD column, built by
     * getSelFoldMap. They are null when no FOLD column or usable row exists.
     */
    public HashMap aFoldMap;
    public HashMap bFoldMap;
    public HashMap cFoldMap;
    public String aOrg;
    public String bOrg;
    public String cOrg;

    public String species;
    /**
     * Holds one of the four MATCH_* constants. setMode and addSysDataViewPopup compare it by
     * reference, so only the constants should ever be assigned.
     */
    public String matchBy;
    /**
     * These mode constants double as the draw button's action commands.
     */
    public static final String MATCH_ID_VENN_CMD = "By CommonID";
    public static final String MATCH_KEGG_VENN_CMD = "By KEGG";
    public static final String MATCH_PATHART_VENN_CMD = "By PATHART";    
    public static final String MATCH_GO_VENN_CMD = "By GeneOntology";
    /**
     * Action commands for the data-view popup items, also passed to SysToxTablesView as its view
     * mode.
     */
    public static final String GO_VIEW_CMD = "view all go data";
    public static final String GO_PROC_VIEW_CMD = "view data by process";
    public static final String GO_FUNC_VIEW_CMD = "view data by function";
    public static final String GO_COMP_VIEW_CMD = "view data by component";
    public static final String KEGG_VIEW_CMD = "view data by kegg";
    public static final String PATHART_VIEW_CMD = "view data by pathart";
    public static final String APPLY_P_CMD = "apply p filter";

    /**
     * Finds the value column as the last column whose identifier contains value_col_name, ignoring
     * case, and maps each row's trimmed key to its trimmed value. Rows with an empty key or value
     * are skipped. A key such as "101; 202" with value "2.5" yields {"101": "2.5", "202": "2.5"}.
     * A later row overwrites the same key. Returns null when there is no value column or no usable
     * row.
     */
    private HashMap getSelFoldMap(JTable table, int key_colix, String value_col_name) {
        HashMap map = null;
        
        int value_colix = -1;
        TableColumnModel tcm = table.getColumnModel();
        int col_count = tcm.getColumnCount();
        // The loop never breaks, so if the headers "Fold" and "Log Fold" both exist, the later one
        // is used.
        for (int i = 0; i < col_count; i++ ) {
            String col_name = tcm.getColumn(i).getIdentifier().toString();
            if (col_name.toUpperCase().indexOf(value_col_name.toUpperCase()) != -1) {
                value_colix = i;
            }
        }
        if (value_colix == -1) {
            return map;
        }

        int row_count = table.getRowCount();
        for (int i = 0; i < row_count; i++ ) {
            String k = null;
            Object key = table.getValueAt(i, key_colix);
            if (key != null) {
                k = key.toString().trim();
            }
            String v = null;
            Object value = table.getValueAt(i, value_colix);
            if (value != null) {
                v = value.toString().trim();
            }
            if (k != null && k.length() > 0 && v != null && v.length() > 0) {
                if (map == null) {
                    map = new HashMap();                    
                }

                if (k.indexOf(";") != -1) {
                    StringTokenizer tkr = new StringTokenizer(k, ";");
                    while (tkr.hasMoreTokens()) {
                        String d = tkr.nextToken();
                        map.put(d.trim(), v);                                        
                    }
                }
                else {
                    map.put(k, v);
                }
            }
        }    
        return map;
    }
    
    /**
     * Expects result columns in this order: title, source, map id, input name, display name, input
     * id, organism, and the GO level as an eighth column in GO mode. Each row with a title longer
     * than one character adds a key. For KEGG or PATHART the key is title plus source in
     * parentheses, e.g. "Apoptosis(p1)"; for GO it is the source alone.
     */
    protected Set getSetFromSql(String field, String sql, Connection conn) {
        Set set = new HashSet();
        Statement st = null;
        ResultSet rs = null;
        // Created only when missing, so calls for A, B and C add to the same map. Each draw nulls
        // it first, so every draw starts from an empty map.
        if (sysMapAll == null) {
            sysMapAll = new HashMap();
        }
        HashSet found_set = new HashSet();
        
        /*  keep track of the organisms belong to enteries */
        String org = null;
        HashMap org_map = new HashMap(3);
        
        try {                      
            st = conn.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String title = rs.getString(1);
                String source = rs.getString(2);
                String map_id = rs.getString(3);
                String input_name = rs.getString(4);
                String display_name = rs.getString(5);
                String input_id = rs.getString(6);
                String organism = rs.getString(7);
                String golevel = "";
                if (matchBy.equals(MATCH_GO_VENN_CMD)) {
                    golevel = rs.getString(8);
                }
                
                int count = 1;
                if (org_map.containsKey(organism)) {
                    count = ((Integer)org_map.get(organism)).intValue();
                    count ++;
                }                
                org_map.put(organism, 1);
                
                // Rows count toward aRnum, bRnum or cRnum by distinct input name, even when their
                // title is too short to produce a key.
                if (input_name != null) {
                    found_set.add(input_name);
                }

                if (title != null && title.length() > 1) {
                    String key = title + "(" + source + ")"; 
                    if (matchBy.equals(MATCH_GO_VENN_CMD)) {
                        key = source;
                    }
                    
                    set.add(key);
                    
                    SysToxMap stm = null;
                    // The SysToxMap for a key is created once. Later rows and other sets only
                    // append their input names to it.
                    if (sysMapAll != null && !sysMapAll.containsKey(key)) {
                        if (matchBy.equals(MATCH_KEGG_VENN_CMD) || matchBy.equals(MATCH_PATHART_VENN_CMD)) {
                            stm = new SysToxMap(title, source, map_id);
                        }
                        else if (matchBy.equals(MATCH_GO_VENN_CMD)) { 
                            stm = new SysToxMap(title, source, map_id, golevel);                            
                        }
                        sysMapAll.put(key, stm);
                    }
                                
                    if (sysMapAll != null) {
                        stm = (SysToxMap)sysMapAll.get(key);

                        if (stm != null) {
                            if (field.equals("A")) {
                                // An input name is appended only if it is not yet in that set's
                                // list, keeping the name, display-name and id lists aligned index
                                // by index. A null display name is stored as "".
                                if (stm.getInputNameAList().indexOf(input_name) == -1) {
                                    stm.getInputNameAList().add(input_name);
                                    stm.getDisplayNameAList().add((display_name == null) ? "" : display_name);
                                    stm.getInputIdAList().add(input_id);
                                    if (matchBy.equals(MATCH_KEGG_VENN_CMD) || matchBy.equals(MATCH_PATHART_VENN_CMD)) {
                                        // Each newly appended row overwrites the organism, so the
                                        // last such row's organism remains.
                                        stm.setOrganism(organism);
                                    }
                                 }
                            }
                            else if (field.equals("B")) {
                                if (stm.getInputNameBList().indexOf(input_name) == -1) {
                                    stm.getInputNameBList().add(input_name);
                                    stm.getDisplayNameBList().add((display_name == null) ? "" : display_name);
                                    stm.getInputIdBList().add(input_id);
                                    if (matchBy.equals(MATCH_KEGG_VENN_CMD) || matchBy.equals(MATCH_PATHART_VENN_CMD)) {
                                        stm.setOrganism(organism);
                                    }
                                 }                                
                            }
                            else if (field.equals("C")) {
                                if (stm.getInputNameCList().indexOf(input_name) == -1) {
                                    stm.getInputNameCList().add(input_name);
                                    stm.getDisplayNameCList().add((display_name == null) ? "" : display_name);
                                    stm.getInputIdCList().add(input_id);
                                    if (matchBy.equals(MATCH_KEGG_VENN_CMD) || matchBy.equals(MATCH_PATHART_VENN_CMD)) {
                                        stm.setOrganism(organism);
                                    }
                                 }                                
                            }
                        }
                    }                    
                }
            }
            rs.close();
            if (st != null) {
                st.close();
            }
            
            // The field letter decides which count is updated. A letter other than A, B or C
            // updates none.
            if (field.equals("A")) {
                aRnum = found_set.size();
            }
            else if (field.equals("B")) {
                bRnum = found_set.size();
            }
            else if (field.equals("C")) {
                cRnum = found_set.size();
            }
        }
        catch (SQLException sqle) {
            System.out.println(sql);
            JOptionPane.showMessageDialog(getContainer(), "getSetFromSql: " + sqle.getMessage());
        }
        return set;
    }
    
    /**
     * These four getters share one SysToxStatistic, created on first use, and pass their arguments
     * through to it unchanged.
     */
    public HashMap getSPMapByArrayType(String arraytype, String view_cmd, String org) {
        if (sts == null) {
            sts = new SysToxStatistic();
        }        
        return sts.getSPMapByArrayType(arraytype, view_cmd, org);		    
    }
    
    public HashMap getSGMapByArrayType(String arraytype, String view_cmd, String org) {
        if (sts == null) {
            sts = new SysToxStatistic();
        }        
        return sts.getSGMapByArrayType(arraytype, view_cmd, org);		    
    }
    
    public int getSPNumByArrayType(String arraytype, String view_cmd, String org) {
        if (sts == null) {
            sts = new SysToxStatistic();
        }        
        return sts.getSPNumByArrayType(arraytype, view_cmd, org);		    
    }
    
    public int getSGNumByArrayType(String arraytype, String view_cmd, String org) {
        if (sts == null) {
            sts = new SysToxStatistic();
        }        
        return sts.getSGNumByArrayType(arraytype, view_cmd, org);		    
    }
    
    //add popup menu data view
    public void addSysDataViewPopup() {
        // The popup is expected to hold four base items, with the data-view submenu as a fifth. An
        // existing fifth entry is removed and rebuilt so the submenu matches the current mode. For
        // example, a KEGG draw followed by a GO draw replaces the KEGG submenu with the GO one.
        // With more than five items, nothing is added.
        JPopupMenu popup = getVennPopupMenu();
        if (popup.getComponentCount() == 5) {
            popup.remove(4);
        }
                
        if (popup.getComponentCount() < 5) {
            JMenu data_view_menu = new JMenu("Highlighted Data View");
            // The "view id" command matches none of this class's branches, so actionPerformed
            // passes it to the superclass.
            JMenuItem id_mi = new JMenuItem((matchBy == SysToxVennDiagram.MATCH_GO_VENN_CMD) ? "GO Id Only" : "Pathway title only");
            id_mi.setActionCommand("view id");
            id_mi.addActionListener(this);
            data_view_menu.add(id_mi);

            if (matchBy == SysToxVennDiagram.MATCH_GO_VENN_CMD) {
                JMenuItem all_mi = new JMenuItem("All Table");
                all_mi.setActionCommand(SysToxVennDiagram.GO_VIEW_CMD);
                all_mi.addActionListener(this);
                data_view_menu.add(all_mi);

                JMenuItem proc_mi = new JMenuItem("Biological_Process Table");
                proc_mi.setActionCommand(SysToxVennDiagram.GO_PROC_VIEW_CMD);
                proc_mi.addActionListener(this);
                data_view_menu.add(proc_mi);

                JMenuItem func_mi = new JMenuItem("Molecular_Function Table");
                func_mi.setActionCommand(SysToxVennDiagram.GO_FUNC_VIEW_CMD);
                func_mi.addActionListener(this);
                data_view_menu.add(func_mi);

                JMenuItem comp_mi = new JMenuItem("Cellular_Component Table");
                comp_mi.setActionCommand(SysToxVennDiagram.GO_COMP_VIEW_CMD);
                comp_mi.addActionListener(this);
                data_view_menu.add(comp_mi);
            }
            else if (matchBy == SysToxVennDiagram.MATCH_KEGG_VENN_CMD) {
                JMenuItem data_mi = new JMenuItem("KEGG Table");
                data_mi.setActionCommand(SysToxVennDiagram.KEGG_VIEW_CMD);
                data_mi.addActionListener(this);
                data_view_menu.add(data_mi);				
            }
            else if (matchBy == SysToxVennDiagram.MATCH_PATHART_VENN_CMD) {
                JMenuItem data_mi = new JMenuItem("PATHART Table");
                data_mi.setActionCommand(SysToxVennDiagram.PATHART_VIEW_CMD);
                data_mi.addActionListener(this);
                data_view_menu.add(data_mi);				
            }		
            popup.add(data_view_menu);
        }    
    }
    
    /**
     * Records set A's array type and organism. The effective type changes right away only under
     * the arraytype scope; otherwise the scope listener copies it when that radio is chosen.
     */
    public void setAArrayType(String s, String org) {
        a_ArrayType = s;
        aOrg = org;
        System.out.println("A:arraytypename=" + s + ", organism=" + org);
        if (aRb.isSelected()) {
            aArrayType = a_ArrayType;
        }
    }
    
    public void setBArrayType(String s, String org) {
        b_ArrayType = s;
        bOrg = org;
        System.out.println("B:arraytypename=" + s + ", organism=" + org);
        if (aRb.isSelected()) {
            bArrayType = b_ArrayType;
        }
    }
    
    public void setCArrayType(String s, String org) {
        c_ArrayType = s;
        cOrg = org;
        System.out.println("C:arraytypename=" + s + ", organism=" + org);
        if (aRb.isSelected()) {
            cArrayType = c_ArrayType;
        }
    }
    
    /**
     * The union of the unfiltered A, B and C keys, skipping null sets. Shared keys count once, so
     * the size is at most the sum of the three.
     */
    public Set getFullSet() {
        Set set_all = new HashSet();
        if (setA != null) {
            set_all.addAll(setA);
        }
        if (setB != null) {
            set_all.addAll(setB);
        }
        if (setC != null) {
            set_all.addAll(setC);
        }
        
        System.out.println("full set size =" + set_all.size());
        
        return set_all;
    }
    
    /**
     * Returns the live shared map itself, which the next draw replaces.
     */
    public HashMap getFullSysMap() {
        return sysMapAll;
    }
    
    /**
     * Returns the p-filtered copy while a filter is applied, otherwise the full map.
     */
    public HashMap getSysMap() {
        return (sysMap == null) ? sysMapAll : sysMap;
    }    
   
    /**
     * The abc label is used only in the log line; loading is delegated to the superclass.
     */
    public void loadPreviewTable(String abc, JTable table, TableModel tbl_model) {
        super.loadPreviewTable(table, tbl_model);
        System.out.println("!!! table " + abc + ", name =" + table.getName());
    }

    /**
     * Dispatches on the action command: the pathway or GO draw commands, the data-view commands,
     * the p filter, and clearing the input. Every other command goes to the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        
        // GO mode rejects COMPOUND_CAS in any combo before any state is cleared, so the previous
        // diagram's data survives the rejection.
        if (cmd.equals(MATCH_GO_VENN_CMD)) {
            if (aCombo.getSelectedItem().toString().equals("COMPOUND_CAS") || 
                    bCombo.getSelectedItem().toString().equals("COMPOUND_CAS") || 
                    cCombo.getSelectedItem().toString().equals("COMPOUND_CAS")) {
                JOptionPane.showMessageDialog(getContainer(), "Gene Ontology don't support COMPOUND searching ", "Invalid ID Type", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        // Clears both maps so the new draw builds its SysToxMap entries from empty.
        if (cmd.equals(MATCH_KEGG_VENN_CMD) || cmd.equals(MATCH_PATHART_VENN_CMD) || cmd.equals(MATCH_GO_VENN_CMD)) {
            sysMapAll = null;
            sysMap = null;
            
            // Any set whose combo is COMPOUND_CAS gets the compound array type.
            if (aCombo.getSelectedItem().toString().toUpperCase().equals("COMPOUND_CAS")) {
                aArrayType = "DATABASE_COMPOUND_CAS";
            }
            if (bCombo.getSelectedItem().toString().toUpperCase().equals("COMPOUND_CAS")) {
                bArrayType = "DATABASE_COMPOUND_CAS";
            }
            if (cCombo.getSelectedItem().toString().toUpperCase().equals("COMPOUND_CAS")) {
                cArrayType = "DATABASE_COMPOUND_CAS";
            }
            
            final JTable aTable = getATable();
            final JTable bTable = getBTable();
            final JTable cTable = getCTable();
            
            int aTableSelColIndex = aTable.getSelectedColumn();
            int bTableSelColIndex = bTable.getSelectedColumn();
            int cTableSelColIndex = cTable.getSelectedColumn();

            // Index 0 is treated as no id type chosen. A and B are required; C is optional.
            if (aCombo.getSelectedIndex() == 0 || bCombo.getSelectedIndex() == 0  ) {
                JOptionPane.showMessageDialog(getContainer(), "Please select input id from JComboBox for A Table, B Table ", "Select Input ID", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (aTableSelColIndex == -1 || bTableSelColIndex == -1 ) {
                JOptionPane.showMessageDialog(getContainer(), "Please highlight column as input id on A Table, B Table ", "Highlight Column", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            ArrayTrackDesk.getSharedInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            final Set a_set = getSelColDataSet(aTable, aTableSelColIndex);
            final Set b_set = getSelColDataSet(bTable, bTableSelColIndex);
            // C is loaded only when it has both a highlighted column and an id type; otherwise it
            // is null and setC is skipped.
            final Set c_set = (cTableSelColIndex == -1 || cCombo.getSelectedIndex() == 0) ? null : getSelColDataSet(cTable, cTableSelColIndex);

            // The fold maps are keyed by the same highlighted id columns whose values form the
            // input sets.
            aFoldMap = getSelFoldMap(aTable, aTableSelColIndex, "FOLD");
            bFoldMap = getSelFoldMap(bTable, bTableSelColIndex, "FOLD");
            cFoldMap = (cTableSelColIndex == -1 || cCombo.getSelectedIndex() == 0) ? null : getSelFoldMap(cTable, cTableSelColIndex, "FOLD");
                
            // The database loads run on a worker thread, one set after another. Drawing and the
            // popup update run on the event thread through invokeAndWait, so the tables view is
            // created only after the diagram is drawn. Exceptions from invokeAndWait are
            // discarded.
            Thread t = new Thread() {
                public void run() {
                    setA(a_set, aTable.getName());
                    setB(b_set, bTable.getName());             
                    if (c_set != null) {
                        setC(c_set, cTable.getName());                           
                    }
                    // draw Venn diagram after both input set are set
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                drawVenn();
                                getTabbedPane().setSelectedIndex(0);
                                addSysDataViewPopup();
                                species = null;
                                ArrayTrackDesk.getSharedInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        });
                    }
                    catch (Exception e) {}  
                   
                    String view_cmd = null;
                    if (cmd.equals(MATCH_KEGG_VENN_CMD)) {
                        view_cmd = KEGG_VIEW_CMD;
                    }
                    else if (cmd.equals(MATCH_PATHART_VENN_CMD)) {
                        view_cmd = PATHART_VIEW_CMD;
                    }
                    else if (cmd.equals(MATCH_GO_VENN_CMD)) {
                        view_cmd =  GO_VIEW_CMD;                       
                    }                     
                    // Each draw replaces the tables view, so later view and filter commands use
                    // the latest results.
                    sttv = new SysToxTablesView(view_cmd, SysToxVennDiagram.this, false);
                }
            };
            t.start();        
        }       
        else if (cmd.equals(GO_VIEW_CMD) || cmd.equals(GO_PROC_VIEW_CMD) || cmd.equals(GO_FUNC_VIEW_CMD) || cmd.equals(GO_COMP_VIEW_CMD) ||
                    cmd.equals(PATHART_VIEW_CMD) || cmd.equals(KEGG_VIEW_CMD) ) {
            // A tables view from a finished draw is needed here. It is shown only while some Venn
            // area is highlighted.
            sttv.setViewCmd(cmd);   
            
            if (keggRb.isSelected() ||pathartRb.isSelected() || goRb.isSelected()) {                       
                Set sel_set = getSelectedSet();
                if (sel_set == null) {
                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "There are no highlighted areas for data view. Please highlight area first.");
                    return;
                }
                
                sttv.show();
            }
        } 
        else if (cmd.equals(APPLY_P_CMD)) {
            
            // The filter needs setA and setB from a finished draw.
            System.out.println("---setA size=" + setA.size());
            System.out.println("---setB size=" + setB.size());
            
            // An empty field or unchecked box restores the unfiltered sets through the superclass
            // setters, without querying again, and drops the filtered map.
            if (pFd.getText().trim().length() < 1 || !pCk.isSelected()) {
                reset();
                super.setA(setA, aTable.getName());
                super.setB(setB, bTable.getName());
                if (setC != null) {
                    super.setC(setC, cTable.getName());
                }
                
                sysMap = null;
                drawVenn();
                return;
            }

            // No tables view means no model to read p values from, so nothing is filtered.
            if (sttv == null) {
                return;
            }
            
            String view_cmd = sttv.getViewCmd();
            System.out.println("SysToxTableView cmd =" + view_cmd);
            // GO subviews are collapsed to the all-GO view, so the filter reads the full GO table.
            if (view_cmd.equals(SysToxVennDiagram.GO_VIEW_CMD) || view_cmd.equals(SysToxVennDiagram.GO_PROC_VIEW_CMD) ||
                    view_cmd.equals(SysToxVennDiagram.GO_FUNC_VIEW_CMD) || view_cmd.equals(SysToxVennDiagram.GO_COMP_VIEW_CMD)) {
                view_cmd = SysToxVennDiagram.GO_VIEW_CMD;
                sttv.setViewCmd(view_cmd);
            }
            
            // The text is parsed as a float and widened to double. Invalid text shows a message
            // and leaves p_f as NaN, which skips the filter below.
            double p_f = Double.NaN;
            try {                    
                p_f = Float.parseFloat(pFd.getText().trim());
            }
            catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "P filter input is not valid.");
                p_f = Double.NaN;
            }
            
            if (pCk.isSelected() && !Double.isNaN(p_f)) {
                
                // Each row's key is read from column 1 in GO mode and column 0 otherwise. It must
                // equal the set keys for remove to have any effect.
                int key_ix = goRb.isSelected() ? 1 : 0;
                
                // Columns whose names start with "P " are the p columns, in model order: the first
                // filters A, the second B, the third C. p_ix has room for only three.
                int[] p_ix = {-1, -1, -1};
                int c = 0;
                
                DefaultTableModel model = sttv.getFullSysToxTableModel(view_cmd);
                int num_col = model.getColumnCount();
                for (int i = 0; i < num_col; i++) {
                    String col_name = model.getColumnName(i);
                    if (col_name.startsWith("P ")) {
                        p_ix[c++] = i;
                    }
                }
                
                System.out.println("---sysMapAll size=" + sysMapAll.size());
                // From here on, getSysMap returns this copy instead of sysMapAll.
                sysMap = new HashMap(sysMapAll);
                // The filter works on copies, so setA, setB and setC stay unfiltered for a later
                // reset.
                Set a_set = new HashSet(setA);
                Set b_set = new HashSet(setB);
                Set c_set = (setC != null) ? new HashSet(setC) : null;
                int num_rows = model.getRowCount();
                int removed = 0;
                
                System.out.println("---numrows=" + num_rows);
                System.out.println("---a_set size=" + a_set.size());
                System.out.println("---b_set size=" + b_set.size());
                
                for (int i = 0; i < num_rows; i++) {
                    try {
                        String key = model.getValueAt(i, key_ix).toString();
                        for (int j = 0; j < p_ix.length; j++) {
                            // drop entries whose p value is missing, not a number or above the filter
                            if ( p_ix[j] != -1 && (model.getValueAt(i, p_ix[j]) == null || Double.isNaN(Double.parseDouble(model.getValueAt(i, p_ix[j]).toString())) || p_f < Float.parseFloat(model.getValueAt(i, p_ix[j]).toString())) ) {
                                if (j == 0) {
                                    a_set.remove(key);
                                }
                                else if (j == 1) {
                                    b_set.remove(key);
                                }
                                else if (j == 2) {
                                    c_set.remove(key);
                                }
                            }
                        }
                    }
                    catch (NumberFormatException nfe) {
                        System.out.println("number format exception");
                    }
                }
                // The diagram is cleared before the filtered sets are passed to the superclass,
                // which bypasses the database path in the overridden setters.
                reset();
                    
                super.setA(a_set, aTable.getName());
                super.setB(b_set, bTable.getName());
                if (c_set != null) {
                    super.setC(c_set, cTable.getName());
                }                    
                drawVenn();
                System.out.println("sysmap all size=" + sysMapAll.size() + ", amap=" + a_set.size() + ", bmap=" + b_set.size());
                            
            }
        }
        else if (cmd.equals("clear input")) {
            // Each combo goes back to index 0, the no-choice entry, before the superclass clears
            // the rest of the input.
            if (aCombo != null)
                aCombo.setSelectedIndex(0);
            if (bCombo != null)
                bCombo.setSelectedIndex(0);
            if (cCombo != null)
                cCombo.setSelectedIndex(0);
            super.actionPerformed(ae);
        }
        else {
            // All remaining commands, including "view id", are handled by the superclass.
            super.actionPerformed(ae);
        }
    }            
}
