/*
 * Shows a modal dialog around a FileColumnsChooserPanel so the user can map named column
 * identifiers to columns of a chosen file, then reads the mappings back once the dialog closes.
 * Callers set it up first with setFile, addColumnForUserToIdentify, display labels and the custom
 * north or south panels, then call setVisible(true). That call runs the panel's automatic column
 * identification, packs the window and blocks until the dialog is disposed. OK closes the dialog
 * only when the panel reports every required field assigned. The wasAccepted flag then lets
 * getAssignedIndexForColumn and getUserAddedColumnsMap return real results instead of -1 or null.
 */
package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileColumnsChooserDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * Holds the column identifiers, the file and the user's assignments; the dialog passes every
     * setup call and result query on to it.
     */
    FileColumnsChooserPanel colChoicePanel;

    JPanel northCustomPanel,southCustomPanel;
    JPanel okCancelPanel;
    /**
     * Assigned only in the constructor (false) and in the OK handler (true), so a cancelled or
     * closed dialog keeps it false.
     */
    boolean wasAccepted;

    public FileColumnsChooserDialog(Window owning_win,String title,File f) {
        // Uses the four-argument constructor with user-added column choices turned off.
        this(owning_win,title,f,false);
    }
    public FileColumnsChooserDialog(Window owning_win,String title,File f,boolean allow_user_to_add_col_choices) {
        // APPLICATION_MODAL makes setVisible(true) block until dispose(), so callers can read the
        // results on the line after it, as main does.
        super(owning_win,title,Dialog.ModalityType.APPLICATION_MODAL);
        // create components
        this.colChoicePanel=new FileColumnsChooserPanel(this,allow_user_to_add_col_choices);
        // The file may be null, as in main, and can be supplied later through setFile.
        this.colChoicePanel.setFile(f);
        this.wasAccepted=false;
        this.okCancelPanel=new JPanel(new FlowLayout());
        JPanel main_panel=new JPanel(new BorderLayout());
        // northCustomPanel is assigned inside the add call, so getNorthCustomPanel returns this
        // panel, which sits above the chooser panel.
        main_panel.add(this.northCustomPanel=new JPanel(new FlowLayout()),BorderLayout.NORTH);
        main_panel.add(this.colChoicePanel,BorderLayout.CENTER);

        // add components
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(main_panel,BorderLayout.CENTER);
        JPanel south_pnl=new JPanel(new BorderLayout());
        south_pnl.add(this.southCustomPanel=new JPanel(new FlowLayout()),BorderLayout.CENTER);
        south_pnl.add(this.okCancelPanel,BorderLayout.SOUTH);
        this.getContentPane().add(south_pnl,BorderLayout.SOUTH);
        final JButton ok_button=new JButton("OK");
        JButton cancel_button=new JButton("Cancel");
        this.okCancelPanel.add(ok_button);
        this.okCancelPanel.add(cancel_button);

        // One listener serves both buttons and tells them apart by comparing the event source with
        // ok_button.
        ActionListener ok_cancel_listener=new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                if(ae.getSource()==ok_button) { // OK pressed
                    // When a required column is still unassigned, the dialog stays open and only
                    // beeps, so the user must assign it or cancel.
                    if(colChoicePanel.areRequiredFieldsAssigned()) {
                        wasAccepted=true;
                        FileColumnsChooserDialog.this.dispose();
                    }
                    else Toolkit.getDefaultToolkit().beep();
                }
                else { // Cancel pressed
                    // Cancel disposes without touching wasAccepted, so the result getters keep
                    // returning -1 or null.
                    FileColumnsChooserDialog.this.dispose();
                }
            }
        };
        ok_button.addActionListener(ok_cancel_listener);
        cancel_button.addActionListener(ok_cancel_listener);
    }
    public void setFile(File f) { this.colChoicePanel.setFile(f); }

    /**
     * Add a column ID (e.g 'Gene') and descriptive information, such as default assignment, components for
     * extra info in panel, etc.
     */
    public void addColumnForUserToIdentify(String col_id_str,boolean is_required,
        boolean multiple_selection_allowed,String regexps[],IntVector initial_assignment,
        JComponent more_info_comp)
    {
        // The panel stores the regular expressions and the initial assignment and uses them later,
        // when autoIdentifyColumns runs from setVisible.
        this.colChoicePanel.addColumnForUserToIdentify(col_id_str,is_required,
            multiple_selection_allowed,regexps,initial_assignment,more_info_comp);
    }
    /**
     * Adds a column ID but requires only a single column to be assigned.
     */
    public void addColumnForUserToIdentify(String col_id_str,boolean is_required,
        int initial_cix,JComponent more_info_comp)
    { addColumnForUserToIdentify(col_id_str,is_required,false,null,IntVector.singleton(initial_cix),
            more_info_comp); }

    /**
     * For a given column identifier, defines a shortened string or html to display.
     */
    public boolean setDisplayLabelForColumn(String col_id_str,String display_label) {
        return this.colChoicePanel.setDisplayLabelForColumn(col_id_str,display_label);
    }
    /**
     * Puts the component at the content pane's NORTH slot, which is otherwise empty, above the
     * whole main panel and apart from northCustomPanel.
     */
    public void setCustomComponentNorth(JComponent c) { this.getContentPane().add(c,BorderLayout.NORTH); }
    // add components at the top or bottom. The idea is that they should be added here before the dialog is
    // packed ( setVisible called ). Then the add method on the panel can be used
    // to add components.
    public JPanel getNorthCustomPanel() { return this.northCustomPanel; }
    public JPanel getSouthCustomPanel() { return this.southCustomPanel; }
    public JPanel getDialogButtonsPanel() { return this.okCancelPanel; }

    /**
     * Automatic identification and packing run before each showing, so columns and custom
     * components added during setup appear in the laid-out window.
     */
    public void setVisible(boolean show) {
        if(show) {
            this.colChoicePanel.autoIdentifyColumns();
            this.pack();
        }
        super.setVisible(show);
    }
    public boolean wasAccepted() { return this.wasAccepted; }
    public Map<String,Integer> getUserAddedColumnsMap() {
        // Returns null when the dialog was not accepted, whatever the panel holds.
        return this.wasAccepted() ? this.colChoicePanel.getUserAddedColumnsMap() : null;
    }
    // -1 if the dialog was not accepted
    public int getAssignedIndexForColumn(String col_id_str)
    { return this.wasAccepted() ? this.colChoicePanel.getAssignedIndexForColumn(col_id_str) : -1; }
    /**
     * Unlike the index and map getters, these four do not check wasAccepted, so they report the
     * panel's state even after Cancel.
     */
    public String getFieldDelimiterString() { return this.colChoicePanel.getFieldDelimiterString(); }
    public String getColumnHeadersLine() { return this.colChoicePanel.getColumnHeadersLine(); }
    public String[] getFileColumnNames() { return this.colChoicePanel.getFileColumnNames(); }
    public int getFirstDataLineNumber() { return this.colChoicePanel.getFirstDataLineNumber(); }
    public FileColumnsChooserPanel getColumnsChooserPanel() { return this.colChoicePanel; }

    /**
     * Demo run: builds the dialog with no file, adds a file-picker row to the north panel,
     * registers five columns, shows the dialog and prints the assigned indexes.
     */
    static public void main(String argv[]) throws Exception
//-------------------------------------------------------
    {
        FileColumnsChooserDialog dlg=new FileColumnsChooserDialog(null,"Choose File And Columns",null);

        final JButton choose_file_btn=new JButton("Choose File");
        final JTextField file_path_text=new JTextField(20);
        dlg.getNorthCustomPanel().add(file_path_text);
        dlg.getNorthCustomPanel().add(choose_file_btn);
        choose_file_btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                JFileChooser file_dlg=new JFileChooser();
                if(file_dlg.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
                    File sel_file=file_dlg.getSelectedFile();
                    file_path_text.setText(sel_file.getPath());
                    // If loading the chosen file throws, the error is printed and the dialog is
                    // reset to no file; a failure during that reset is ignored.
                    try { dlg.setFile(sel_file); }
                    catch(Exception e) {
                        e.printStackTrace(); System.err.println(e);
                        try { dlg.setFile(null); } catch(Exception e1) { }
                    }
                }
            }
        });

        // add "gene type" combo for gene column
        JComboBox genetype_combo=new JComboBox(new String[]{"UNIGENE","GENEBANK","LOCUS"});
        JPanel gene_panel=new JPanel(new FlowLayout());
        gene_panel.add(new JLabel("type"));
        gene_panel.add(genetype_combo);
        // ----- add columns to identify --------
        String gene_regexs[]=new String[] {".*[gG]ene.*",".*[bB][aA][nN][kK].*",".*[lL]ocus.*"};
        String channel1_regexps[]=new String[]{".*[fF]532 [mM]edian.*"};
        String channel2_regexps[]=new String[]{".*[fF]635 [mM]edian.*"};

        dlg.addColumnForUserToIdentify("Gene",true,false,gene_regexs,null,gene_panel);
        // Coords is the only column registered with multiple selection allowed.
        dlg.addColumnForUserToIdentify("Coords",true,true,new String[]{"[Rr]ow","r"},null,null);
        dlg.addColumnForUserToIdentify("Column",true,false,null,null,null);
        dlg.addColumnForUserToIdentify("Channel 1",true,false,channel1_regexps,null,null);
        dlg.addColumnForUserToIdentify("Channel 2",false,false,channel2_regexps,null,null);

        dlg.setVisible(true);
        if(!dlg.wasAccepted()) System.out.println("Dialog was cancelled");
        else {
            System.out.println("Gene -> "+dlg.getAssignedIndexForColumn("Gene"));
            System.out.println("Row ->  "+dlg.getAssignedIndexForColumn("Row"));
            System.out.println("Column ->  "+dlg.getAssignedIndexForColumn("Column"));
            System.out.println("Channel 1 ->  "+dlg.getAssignedIndexForColumn("Channel 1"));
            System.out.println("Channel 2 ->  "+dlg.getAssignedIndexForColumn("Channel 2"));
        }
        // Ends the JVM explicitly once the results are printed.
        System.exit(0);
    }

}
