/*
 * Builds a modal dialog in which the user picks phenotype columns, each named as "TABLE.column",
 * through checkboxes and an optional "More" dual-list picker. The species boxes (rat, mouse,
 * human) and assay boxes (in vivo, in vitro) each swap in a small info panel holding the
 * checkboxes for that choice. defaultCheckMap links every qualified column name to its checkbox,
 * and it is shared by the clear action, setMorePanel, setSelectedCols and getSelectedCols. The
 * More pane lists the schema fields of the tables that apply to the current species and assay;
 * confirming that pane stores its right-hand list in rightListItems, which getSelectedCols then
 * prefers over the checkbox state. After the dialog closes, isConfirmed reports 1 for Ok, 0 for
 * Cancel, or -1 if neither button was clicked.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.Field;
import NCTR.database.schema.Schema;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class PhenoTypeDialog extends JDialog implements ActionListener {
    /**
     * Keys are qualified "TABLE.column" names and values are their JCheckBox; it ends up with 17
     * entries (9 general, 4 human/rodent, 4 vitro/vivo), so the initial capacity of 20 is enough.
     */
    HashMap defaultCheckMap;
    HashMap moreFieldsMap;
    /**
     * Checkbox labels for the general grid; the constructor loop reads defaultSqlNames at the same
     * index, so both arrays must keep the same length and order.
     */
    String[] defaultCheckNames = {"hybname", "labelname1", "labelname2",
                                  "arraytypeid", "samplename", "organ", "tissue",
                                  "celltype", "data description"};
    /**
     * Map keys for the labels above; for example, the label "data description" at index 8 is keyed
     * as ARRAYRAWDATA.description.
     */
    String[] defaultSqlNames = {"HYBRIDIZATION.hybname",
                                "HYBRIDIZATION.labelname1",
                                "HYBRIDIZATION.labelname2",
                                "HYBRIDIZATION.arraytypeid", "SAMPLE.samplename",
                                "SAMPLE.organ", "SAMPLE.tissue", "SAMPLE.celltype",
                                "ARRAYRAWDATA.description"};
    ArrayList tableList; //the table has been selected under MORE selection
    DefaultListModel leftListModel; //fields from the selected tables
    DefaultListModel rightListModel; //User selected fields from the leftListModel
    /**
     * Stays null until a More pane is confirmed or getSelectedCols fills it from the checkboxes;
     * once set, getSelectedCols returns it without reading the checkboxes again.
     */
    String[] rightListItems; //the selected fields from More selection
    JList rightList;
    JList leftList;
    //SPECIES
    JCheckBox hu;
    /**
     * The three species boxes share a ButtonGroup, so exactly one is selected at a time, with rat
     * selected at start.
     */
    JCheckBox ms;
    JCheckBox rt;
    //ASSAY
    JCheckBox asVv;
    JCheckBox asVt;
    //vitroinfo panel
    JCheckBox vtCpdName;
    JCheckBox vtExpTime;
    //vivoinfo panel
    JCheckBox vvCpdName;
    JCheckBox vvSchedule;
    //humaninfo panel
    JCheckBox hSex;
    /**
     * The human and rodent boxes stay in defaultCheckMap while their panel is swapped out, so a
     * box checked earlier still counts even when it is hidden.
     */
    JCheckBox hAge;
    //rodentinfo panel
    JCheckBox rSex;
    JCheckBox rCondition;
    JPanel morePanel;
    /**
     * Columns passed in through setSelectedCols; setMorePanel reads them to move earlier choices
     * into the right-hand list.
     */
    String[] selectedCols;
    //return value if user clicks ok button
    public static int YES_OPTION = 1;

    //return value if user clicks cancel button
    public static int CANCEL_OPTION = 0;
    /**
     * Starts at -1 and changes only when the Ok or Cancel button runs actionPerformed; closing the
     * window by other means leaves it at -1.
     */
    int answer = -1;

    /**
     * Lays out, from top to bottom, the species and assay selectors side by side with their info
     * panels, a separator, the three-column grid of general checkboxes, and the button row. Every
     * checkbox is registered in defaultCheckMap before any listener is attached.
     */
    public PhenoTypeDialog(Frame fr, String title) {
        super(fr, title, true);
        JPanel all_checks_panel = new JPanel();
        all_checks_panel.setLayout(new BoxLayout(all_checks_panel,
                BoxLayout.Y_AXIS));

        JPanel button_panel = new JPanel(new FlowLayout());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(all_checks_panel, BorderLayout.CENTER);
        getContentPane().add(button_panel, BorderLayout.SOUTH);
        setSize(400, 300);
        defaultCheckMap = new HashMap(20);
        //construct default checkbox panel
        JPanel pt_panel = new JPanel();
        pt_panel.setLayout(new GridLayout(0, 3));
        for (int i = 0; i < defaultCheckNames.length; i++) {
            JCheckBox ch = new JCheckBox(defaultCheckNames[i]);
            pt_panel.add(ch);
            // Keying by the SQL name lets later code match checkboxes against list entries built
            // from schema field names.
            defaultCheckMap.put(defaultSqlNames[i], ch);
        }
        hSex = new JCheckBox("sex");
        hAge = new JCheckBox("age");
        rSex = new JCheckBox("sex");
        rCondition = new JCheckBox("condition");

        defaultCheckMap.put("HUMANINFO.sex", hSex);
        defaultCheckMap.put("HUMANINFO.age", hAge);
        defaultCheckMap.put("RODENTINFO.sex", rSex);
        defaultCheckMap.put("RODENTINFO.condition", rCondition);
        JPanel species_panel = new JPanel(new BorderLayout());
        JPanel species_check_panel = new JPanel();
        final JPanel speciesInfoPanel = new JPanel(new BorderLayout());
        species_panel.add(species_check_panel, BorderLayout.NORTH);
        species_panel.add(speciesInfoPanel, BorderLayout.CENTER);
        hu = new JCheckBox("Human");
        ms = new JCheckBox("Mouse");
        rt = new JCheckBox("Rat", true); //default
        ButtonGroup group = new ButtonGroup();
        group.add(rt);
        group.add(ms);
        group.add(hu);
        species_check_panel.add(new JLabel("Species: "));
        species_check_panel.add(rt);
        species_check_panel.add(ms);
        species_check_panel.add(hu);
        JPanel rdPanel = getRodentPanel();
        rdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                createEtchedBorder(), "Rodent Info", TitledBorder.CENTER,
                TitledBorder.TOP));
        // Matches the default rat selection; the listeners below replace this child when the
        // species changes.
        speciesInfoPanel.add(rdPanel, BorderLayout.CENTER); //default is rat

        vtCpdName = new JCheckBox("compound name");
        vtExpTime = new JCheckBox("exposure time");
        vvCpdName = new JCheckBox("compound name");
        vvSchedule = new JCheckBox("schedule");
        defaultCheckMap.put("VITRODOSE.compoundname", vtCpdName);
        defaultCheckMap.put("VITRODOSE.exposuretime", vtExpTime);
        defaultCheckMap.put("VIVODOSE.compoundname", vvCpdName);
        defaultCheckMap.put("VIVODOSE.schedule", vvSchedule);

        JPanel assayPanel = new JPanel(new BorderLayout());
        JPanel assayCheckPanel = new JPanel();
        final JPanel assayInfoPanel = new JPanel(new BorderLayout());
        assayPanel.add(assayCheckPanel, BorderLayout.NORTH);
        assayPanel.add(assayInfoPanel, BorderLayout.CENTER);
        asVv = new JCheckBox("In vivo");
        asVt = new JCheckBox("In vitro", true); //default
        ButtonGroup agroup = new ButtonGroup();
        agroup.add(asVv);
        agroup.add(asVt);
        assayCheckPanel.add(new JLabel("Assay: "));
        assayCheckPanel.add(asVv);
        assayCheckPanel.add(asVt);
        JPanel vtrPanel = getVitroPanel();
        vtrPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                createEtchedBorder(), "Vitro Info", TitledBorder.CENTER,
                TitledBorder.TOP));
        // Matches the default in vitro selection.
        assayInfoPanel.add(vtrPanel, BorderLayout.CENTER); //default is vitro

        JPanel sp_as_panel = new JPanel();
        sp_as_panel.setLayout(new GridLayout(0, 2));
        sp_as_panel.add(species_panel);
        sp_as_panel.add(assayPanel);
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        all_checks_panel.add(sp_as_panel);
        all_checks_panel.add(sep);
        all_checks_panel.add(pt_panel);

        JButton more_button = new JButton("More");
        more_button.setActionCommand("MORE_SELECTION");
        more_button.addActionListener(this);
        JButton clear_button = new JButton("Clear");
        clear_button.setActionCommand("CLEAR_CHECKBOX");
        clear_button.addActionListener(this);

        JButton ok_button = new JButton("Ok");
        ok_button.setActionCommand("OK");
        ok_button.addActionListener(this);

        JButton cancel_button = new JButton("Cancel");
        cancel_button.setActionCommand("CANCEL");
        cancel_button.addActionListener(this);

        button_panel.add(more_button);
        button_panel.add(clear_button);
        button_panel.add(ok_button);
        button_panel.add(cancel_button);
        // Each species listener acts only when its box becomes selected, so a switch rebuilds the
        // panel once and the event from the box being deselected is ignored. remove(0) drops the
        // only current child, and the new panel re-adds the shared checkbox instances, so their
        // checked state survives a switch.
        rt.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie){
                if(rt.isSelected()){
                    speciesInfoPanel.remove(0);
                    JPanel rdPanel = getRodentPanel();
                    rdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                            createEtchedBorder(), "Rodent Info", TitledBorder.CENTER,
                            TitledBorder.TOP));
                    speciesInfoPanel.add(rdPanel, BorderLayout.CENTER);
                    speciesInfoPanel.repaint();
                    // validate lays out the newly added child; without it the replacement panel
                    // may not show until the dialog is resized.
                    PhenoTypeDialog.this.validate();
                    PhenoTypeDialog.this.repaint();
                }
            }
            });
        // Mouse reuses getRodentPanel with a different title, so rat and mouse share the
        // RODENTINFO checkboxes and keys.
        ms.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie){
                if(ms.isSelected()){
                    speciesInfoPanel.remove(0);
                    JPanel rdPanel = getRodentPanel();
                    rdPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                            createEtchedBorder(), "Mouse Info", TitledBorder.CENTER,
                            TitledBorder.TOP));
                    speciesInfoPanel.add(rdPanel, BorderLayout.CENTER);
                    speciesInfoPanel.repaint();
                    PhenoTypeDialog.this.validate();
                    PhenoTypeDialog.this.repaint();
                }
            }
            });
        hu.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie){
                if(hu.isSelected()){
                    speciesInfoPanel.remove(0);
                    JPanel huPanel = getHumanPanel();
                    huPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                            createEtchedBorder(), "Human Info", TitledBorder.CENTER,
                            TitledBorder.TOP));
                    speciesInfoPanel.add(huPanel, BorderLayout.CENTER);
                    speciesInfoPanel.repaint();
                    PhenoTypeDialog.this.validate();
                    PhenoTypeDialog.this.repaint();
                }
            }
            });
        // The assay listeners follow the same pattern, swapping between the vivo and vitro panels
        // inside assayInfoPanel.
        asVv.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie){
                if(asVv.isSelected()){
                    assayInfoPanel.remove(0);
                    JPanel vvPanel = getVivoPanel();
                    vvPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                            createEtchedBorder(), "Vivo Info", TitledBorder.CENTER,
                            TitledBorder.TOP));
                    assayInfoPanel.add(vvPanel, BorderLayout.CENTER);
                    assayInfoPanel.repaint();
                    PhenoTypeDialog.this.validate();
                    PhenoTypeDialog.this.repaint();
                }
            }
            });
        asVt.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie){
                if(asVt.isSelected()){
                    assayInfoPanel.remove(0);
                    JPanel vtPanel = getVitroPanel();
                    vtPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
                            createEtchedBorder(), "Vitro Info", TitledBorder.CENTER,
                            TitledBorder.TOP));
                    assayInfoPanel.add(vtPanel, BorderLayout.CENTER);
                    assayInfoPanel.repaint();
                    PhenoTypeDialog.this.validate();
                    PhenoTypeDialog.this.repaint();
                }
            }
            });
    }

    /**
     * Returns a new one-column panel on each call, holding the shared rSex and rCondition boxes;
     * the caller sets the border.
     */
    public JPanel getRodentPanel() {
        JPanel r_panel = new JPanel();
        r_panel.setLayout(new GridLayout(0, 1));
        r_panel.add(rSex);
        r_panel.add(rCondition);
        return r_panel;
    }

    public JPanel getHumanPanel() {
        JPanel h_panel = new JPanel();
        h_panel.setLayout(new GridLayout(0, 1));
        h_panel.add(hSex);
        h_panel.add(hAge);
        return h_panel;
    }

    public JPanel getVitroPanel() {
        JPanel vt_panel = new JPanel();
        vt_panel.setLayout(new GridLayout(0, 1));
        vt_panel.add(vtCpdName);
        vt_panel.add(vtExpTime);
        return vt_panel;
    }

    public JPanel getVivoPanel() {
        JPanel vv_panel = new JPanel();
        vv_panel.setLayout(new GridLayout(0, 1));
        vv_panel.add(vvCpdName);
        vv_panel.add(vvSchedule);
        return vv_panel;
    }

    //each time when the more button is clicked to show up
    //the more selection panel must be reset
    public void setMorePanel() {
        // Everything is rebuilt on each call from the current state: the table list comes from the
        // species and assay choices, the left list from the schema, and the right list from the
        // checked boxes plus selectedCols. Entries moved in an earlier More pane are not restored
        // unless one of those two sources carries them.
        morePanel = new JPanel();
        Schema schema = ArrayTrackDesk.getSharedInstance().getSchema();
        // The upper-cased schema name prefixes each table for getFieldsForTable, while the list
        // entries keep only the bare table name.
        String schema_name = schema.getName().toUpperCase();
        //table list
        tableList = new ArrayList(20);
        tableList.add("EXP");
        tableList.add("HYBRIDIZATION");
        tableList.add("SAMPLE");
        tableList.add("IMAGE");
        tableList.add("ARRAYRAWDATA");
        tableList.add("SPOT");
        // Because the species boxes share a ButtonGroup, exactly one branch runs; both rat and
        // mouse add RODENTINFO.
        if (rt.isSelected() || ms.isSelected()) {
            tableList.add("RODENTINFO");
        } else if (hu.isSelected()) {
            tableList.add("HUMANINFO");
        }
        if (asVv.isSelected()) {
            tableList.add("VIVOTRT");
            tableList.add("VIVODOSE");
        } else if (asVt.isSelected()) {
            tableList.add("VITROTRT");
            tableList.add("VITRODOSE");
        }

        leftListModel = new DefaultListModel();
        rightListModel = new DefaultListModel();
        Iterator it = tableList.iterator();
        while (it.hasNext()) {
            String table_name = (String)it.next();
            // Each field is lowercased and prefixed with the bare table name, so a field SEX in
            // RODENTINFO gives "RODENTINFO.sex", the same form as the defaultCheckMap keys, which
            // lets the removeElement calls below find it.
            Field[] fields = schema.getFieldsForTable(schema_name + "." +
                    table_name);
            for (int i = 0; i < fields.length; i++) {
                leftListModel.addElement(
                        table_name + "." +
                        fields[i].fieldName().toLowerCase());
            }
        }
        //leftList
        leftList = new JList(leftListModel);
        JScrollPane left_scroll = new JScrollPane(leftList);
        left_scroll.setPreferredSize(new Dimension(200, 400));
        //button panel
        JButton left_button = new JButton("<=");
        left_button.setActionCommand("MOVE_LEFT");
        left_button.addActionListener(this);
        JButton right_button = new JButton("=>");
        right_button.setActionCommand("MOVE_RIGHT");
        right_button.addActionListener(this);
        JPanel button_panel = new JPanel();
        button_panel.setLayout(new BoxLayout(button_panel, BoxLayout.Y_AXIS));
        button_panel.add(right_button);
        button_panel.add(left_button);
        //rightlist
        rightList = new JList(rightListModel);
        JScrollPane right_scroll = new JScrollPane(rightList);
        right_scroll.setPreferredSize(new Dimension(200, 400));
        morePanel.setLayout(new BoxLayout(morePanel, BoxLayout.X_AXIS));
        morePanel.add(left_scroll);
        morePanel.add(button_panel);
        morePanel.add(right_scroll);

        //process selected fields to the leftlistmodel and rightListModel
        Iterator itt = defaultCheckMap.keySet().iterator();
        while (itt.hasNext()) {
            String key = itt.next().toString();
            JCheckBox ck = (JCheckBox)defaultCheckMap.get(key);
            if (ck.isSelected()) { //defaultCheckMap, don't check key not in the defaultCheckNames.
                leftListModel.removeElement(key);
                rightListModel.addElement(key);
            }
        }
        //selected by last dialog
        if (selectedCols != null) {
            // The found check compares only against this snapshot taken before the loop, so
            // entries added by this loop are not counted as already present.
            String[] right_list = new String[rightListModel.getSize()];
            for (int i = 0; i < rightListModel.getSize(); i++) {
                right_list[i] = rightListModel.get(i).toString();
            }
            for (int i = 0; i < selectedCols.length; i++) {
                boolean found = false;
                for (int j = 0; j < right_list.length; j++) {
                    if (selectedCols[i].equals(right_list[j])) {
                        found = true;
                        j = 1000;
                    }
                }
                if (!found) {
                    leftListModel.removeElement(selectedCols[i]);
                    rightListModel.addElement(selectedCols[i]);
                }
            }
        }
    }


    /**
     * Handles the command strings set on the buttons in the constructor and in setMorePanel.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae != null) {
            String action = ae.getActionCommand();
            if (action.equals("MORE_SELECTION")) {
                setMorePanel(); //reset and rebuild the panel
                //the leftList and rightList will be constructed
                int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.
                        getSharedInstance(), morePanel,
                        "More about phenotype anchoring (select all applied)",
                        JOptionPane.OK_CANCEL_OPTION);
                if (answer == 0) {
                    //user click yes..... results is added to the rightListModel
                    //use get() one by one to fetch
                    rightListItems = new String[rightListModel.getSize()];
                    for (int k = 0; k < rightListModel.getSize(); k++) {
                        rightListItems[k] = rightListModel.get(k).toString();
                    }
                }
            } else if (action.equals("CLEAR_CHECKBOX")) {
                // Unchecks every mapped box, including those on hidden species or assay panels;
                // rightListItems is not touched, so a confirmed More result still takes precedence
                // in getSelectedCols.
                Iterator it = defaultCheckMap.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    JCheckBox ck = (JCheckBox)defaultCheckMap.get(key);
                    if (ck.isSelected()) {
                        ck.setSelected(false);
                    }
                }
            } else if (action.equals("MOVE_RIGHT")) {
                // Only the first selected item moves, because getSelectedValue and
                // getSelectedIndex both report the lowest selected index; the item is appended to
                // the end of the other list.
                Object o = leftList.getSelectedValue();
                if (o != null) {
                    rightListModel.addElement(o.toString());
                    leftListModel.removeElementAt(leftList.getSelectedIndex());
                }
            } else if (action.equals("MOVE_LEFT")) {
                Object o = rightList.getSelectedValue();
                if (o != null) {
                    leftListModel.addElement(o.toString());
                    rightListModel.removeElementAt(rightList.getSelectedIndex());
                }
            } else if (action.equals("OK")) {
                answer = YES_OPTION;
                // Disposing the modal dialog returns control to the caller that showed it, which
                // then reads isConfirmed.
                dispose();
            } else if (action.equals("CANCEL")) {
                answer = CANCEL_OPTION;
                dispose();
            }
        }
    }

    /**
     * Stores the list for the next More pane and checks every mapped box whose key appears in it.
     * selected_list must not be null, since its length is read. A key starting with HUMAN selects
     * Human and one starting with VIVO selects In vivo, and each selection fires the listener that
     * swaps the info panel; VITRO and RODENT keys leave the current species and assay as they are.
     */
    public void setSelectedCols(String[] selected_list) {
        this.selectedCols = selected_list;
        Iterator it = this.defaultCheckMap.keySet().iterator();
        //check the species and assay first
        while (it.hasNext()) {
            String key = it.next().toString();
            for (int i = 0; i < selected_list.length; i++) {
                //iterate the selected list for checking
                if (key.equals(selected_list[i])) {
                    if (key.startsWith("HUMAN")) {
                        //select human information
                        if (!hu.isSelected()) {
                            hu.setSelected(true);
                        }
                    } else if (key.startsWith("VIVO")) {
                        if (!asVv.isSelected()) {
                            asVv.setSelected(true);
                        }
                    }
                    Object o = defaultCheckMap.get(key);
                    if (o instanceof JCheckBox) {
                        ((JCheckBox)o).setSelected(true);
                        i = 10000; //exit
                    }
                }
            }
        }

    }

    //return the default check map
    public HashMap getDefaultCheckMap() {
        // Returns the field itself, so callers see and change the dialog's own checkboxes.
        return defaultCheckMap;
    }

    //return the selected column names
    public String[] getSelectedCols() {
        // Falls back to the checked keys only when no More result exists, and caches them, so
        // boxes changed afterward are not reflected. The order follows HashMap iteration rather
        // than the display order. The method returns null when nothing is checked and no More
        // result exists.
        if (rightListItems == null) {
            ArrayList al = new ArrayList();
            Iterator itt = defaultCheckMap.keySet().iterator();
            while (itt.hasNext()) {
                String key = itt.next().toString();
                JCheckBox ck = (JCheckBox)defaultCheckMap.get(key);
                if (ck.isSelected()) { //defaultCheckMap, don't check key not in the defaultCheckNames.
                    al.add(key);
                }
            }
            if (al.size() > 0) {
                rightListItems = new String[al.size()];
                for (int i = 0; i < al.size(); i++) {
                    rightListItems[i] = (String)al.get(i);
                }
            }
        }
        return rightListItems;
    }

    /**
     * Returns YES_OPTION, CANCEL_OPTION, or -1 when the dialog closed without either button.
     */
    public int isConfirmed() {
        return answer;
    }

}
