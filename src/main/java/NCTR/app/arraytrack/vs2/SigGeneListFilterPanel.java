package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.utilities.HScrollableJComboBox;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SigGeneListFilterPanel extends JPanel
{
    public enum SourcesOption {FILE_ONLY, DB_ONLY, FILE_OR_DB};

    SourcesOption sourcesOption;

    String defaultMatchField;

    private JTextField geneListFilePathText;

    JRadioButton fileRadio;

    JComboBox geneListCombo;

    JButton geneListBtn;

    JComboBox matchFieldCombo;

    JLabel matchFieldLabel;

    JRadioButton dbRadio;

    JLabel warningsLabel;

    /**
     * Whether a valid gene list via db or file was selected in this instance,
     * along with a match field matching the sig. gene list contents.
     */
    boolean validGeneListAndMatchFieldPairSelected;

    public SigGeneListFilterPanel(List<DbDataSetDescr> dset_descrs,
            final SourcesOption src_opt, SigGeneList default_gl,
            String default_match_field, boolean show_match_field_chooser)
    {
        this(dset_descrs, src_opt, default_gl, default_match_field,
                show_match_field_chooser, true);
    }

    static final int MAX_GENELIST_COMBO_WIDTH = 600;
    
    /**
     * @param dset_descrs
     *            if not null, gene lists from the experiments of these data sets
     *            are listed first.
     * @param src_opt
     *            options for sources where sig. gene lists can be obtained.
     * @param show_match_field_chooser
     *            if false, match field combo box will not be shown.
     * @param show_genelist_dropdown 
     *            if true, the gene list combobox will be show initially, otherwise
     *            just the label of the currently selected gene list. Clicking this
     *            then shows combo box as a drop-down.
     */
    public SigGeneListFilterPanel(List<DbDataSetDescr> dset_descrs,
            final SourcesOption src_opt, SigGeneList default_gl,
            String default_match_field, boolean show_match_field_chooser, boolean show_genelist_dropdown)
    {
        this(dset_descrs, src_opt, default_gl,
                default_match_field, show_match_field_chooser, show_genelist_dropdown,false);
    }
    
    /**
     * @param dset_descrs
     *            if not null, gene lists from the experiments of these data sets
     *            are listed first.
     * @param src_opt
     *            options for sources where sig. gene lists can be obtained.
     * @param show_match_field_chooser
     *            if false, match field combo box will not be shown.
     * @param show_genelist_dropdown 
     *            if true, the gene list combobox will be show initially, otherwise
     *            just the label of the currently selected gene list. Clicking this
     *            then shows combo box as a drop-down.
     */
    public SigGeneListFilterPanel(List<DbDataSetDescr> dset_descrs,
            final SourcesOption src_opt, SigGeneList default_gl,
            String default_match_field, boolean show_match_field_chooser, boolean show_genelist_dropdown, boolean is_genelist_comboBox_HScrollable)
    {
        super(new BorderLayout());

        // A null option falls back to DB_ONLY, so every later branch sees a non-null value.
        this.sourcesOption = src_opt != null ? src_opt : SourcesOption.DB_ONLY;

        this.validGeneListAndMatchFieldPairSelected = false;

        // A non-positive row count with one column makes GridLayout add rows as components are
        // added, which gives one stacked line per control.
        JPanel center_pnl = new JPanel(new GridLayout(-1, 1));
        add(center_pnl, BorderLayout.CENTER);

        center_pnl.add(new JLabel("Only include genes in:"));

        // collect the experiments and array types of the given data sets
        Set<Long> involved_exp_ids = new HashSet<Long>();
        Set<String> involved_arraytypes = new HashSet<String>();
        if (dset_descrs != null)
        {
            for (DbDataSetDescr dset_descr: dset_descrs)
            {
                involved_exp_ids.add(dset_descr.expId());
                involved_arraytypes.add(dset_descr.arrayType());
            }
        }

        // radios are shown only when source options permit BOTH "file" and "database gene list"
        ButtonGroup radio_bg = new ButtonGroup();
        fileRadio = new JRadioButton("file");
        dbRadio = new JRadioButton("database genelist");
        radio_bg.add(fileRadio);
        radio_bg.add(dbRadio);
        // The radio selection is made even when the radios are never added to the panel. Later
        // code reads fileRadio/dbRadio to decide which source is active, so with FILE_ONLY the
        // file radio has to be selected.
        if (sourcesOption == SigGeneListFilterPanel.SourcesOption.DB_ONLY || sourcesOption == SigGeneListFilterPanel.SourcesOption.FILE_OR_DB)
        {
            dbRadio.setSelected(true);
        }
        else
        {
            fileRadio.setSelected(true);
        }
        ActionListener al = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                selectionChanged();
            }
        };
        dbRadio.addActionListener(al);
        fileRadio.addActionListener(al);

        // [1]. database SOURCE (either exclusively or after/before choosing "file" option)
        if (sourcesOption == SigGeneListFilterPanel.SourcesOption.DB_ONLY || sourcesOption == SigGeneListFilterPanel.SourcesOption.FILE_OR_DB)
        {			
            List<SigGeneList> sig_gls = ArrayTrackDesk.getSharedInstance().getReadableGeneLists();

            System.out.println("sig_gls="+sig_gls);

            // sort by gene list name
            Collections.sort(sig_gls, new Comparator<SigGeneList>()
            {
                public int compare(SigGeneList gl1, SigGeneList gl2)
                {
                    return gl1.name().compareTo(gl2.name());
                }
            });

            // list gene lists from the involved experiments first, then the rest
            List<Object> sorted_sig_gls = new ArrayList<Object>();
            // add "no gene list" as default
            sorted_sig_gls.add("<all genes>");
            // There are two passes over the name-sorted list, so each group keeps alphabetical
            // order. For example, with lists B and A from an involved experiment and C from
            // another, the result is <all genes>, A, B, C.
            for (SigGeneList gl: sig_gls)
            {
                if (involved_exp_ids.contains(gl.expId()))
                {
                    sorted_sig_gls.add(gl);
                }
            }
            for (SigGeneList gl: sig_gls)
            {
                if (!involved_exp_ids.contains(gl.expId()))
                {
                    sorted_sig_gls.add(gl);
                }
            }
            Object[] sig_gls_array = sorted_sig_gls.toArray();

            // With no readable lists, geneListCombo stays null, and every later use checks for
            // null. Under FILE_OR_DB only the file row is then shown.
            if (sig_gls.size() > 0)
            {
                geneListCombo = is_genelist_comboBox_HScrollable ? new HScrollableJComboBox(sig_gls_array) :
                                  new JComboBox(sig_gls_array);
                if (default_gl != null)
                {
                    // JComboBox matches by equals against its items. A list that is not among them
                    // leaves index 0 (<all genes>) selected.
                    geneListCombo.setSelectedItem(default_gl);
                }
                else
                {
                    geneListCombo.setSelectedIndex(0);
                }

                // This caps very long gene list names at 600 pixels so the dialog cannot grow
                // arbitrarily wide.
                Dimension combo_dim = geneListCombo.getPreferredSize();
                if (combo_dim.width > MAX_GENELIST_COMBO_WIDTH)
                {
                	geneListCombo.setPreferredSize(new Dimension(MAX_GENELIST_COMBO_WIDTH, combo_dim.height));
                }
                JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
                //  indent to align with file selection
                flow_pnl.add(Box.createHorizontalStrut(20));
                if (sourcesOption == SigGeneListFilterPanel.SourcesOption.FILE_OR_DB)
                {
                    flow_pnl.add(dbRadio);
                }
                if (show_genelist_dropdown)
                {
                	flow_pnl.add(geneListCombo);
                }
                else
                {
                	// This button is a placeholder that shows "<all genes>". On the first click it
                	// is replaced by the real combo.
                	geneListBtn = new JButton("<all genes>", ImageIcons.getDDListDownArrowIcon());
                	geneListBtn.setHorizontalTextPosition(SwingConstants.LEADING);
                	geneListBtn.setIconTextGap(32);
                	flow_pnl.add(geneListBtn);
                	
                	geneListBtn.addActionListener(new ActionListener()
                	{
                		@Override
                		public void actionPerformed(ActionEvent e)
                		{
                			flow_pnl.remove(geneListBtn);
                			flow_pnl.add(geneListCombo);
                			flow_pnl.revalidate();
                			flow_pnl.repaint();
                			//  delay showing the popup until the next event cycle
                			SwingUtilities.invokeLater(new Runnable()
                			{
                				public void run()
                				{
                					geneListCombo.setPopupVisible(true);
                				}
                			});
                		}
                	});
                }
                center_pnl.add(flow_pnl);

                // The listener is attached after the initial selection, so the default selection
                // does not call databaseGeneListSelected. validGeneListAndMatchFieldPairSelected
                // stays false until the user changes a control.
                geneListCombo.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        databaseGeneListSelected();
                    }
                });
            }
            else if (sourcesOption == SigGeneListFilterPanel.SourcesOption.DB_ONLY)
            {
            	
                center_pnl.add(new JLabel("You don't have read access to any gene lists."));
            }
        }

        // [2]. file SOURCE 
        if (sourcesOption == SigGeneListFilterPanel.SourcesOption.FILE_ONLY || sourcesOption == SigGeneListFilterPanel.SourcesOption.FILE_OR_DB)
        {
            JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));

            //  indent to align with database radio
            flow_pnl.add(Box.createHorizontalStrut(20));
            if (sourcesOption == SigGeneListFilterPanel.SourcesOption.FILE_OR_DB)
            {
                flow_pnl.add(fileRadio);
            }

            flow_pnl.add(geneListFilePathText = new JTextField(40));
            JButton browse_btn = new JButton("Browse");
            flow_pnl.add(browse_btn);

            // Every keystroke, paste or deletion triggers filePathChanged. That goes through
            // selectionChanged, which builds a SigGeneList from the current path text.
            geneListFilePathText.getDocument().addDocumentListener(new DocumentListener()
            {
                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    filePathChanged();
                }

                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    filePathChanged();
                }

                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    filePathChanged();
                }
            });

            browse_btn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    browseForGeneListFile();
                }
            });

            center_pnl.add(flow_pnl);
        }
        
        // An explicit default wins. Otherwise exactly one array type uses "SPOTID", and zero or
        // several array types use the name for code 7.
        this.defaultMatchField = default_match_field != null ? default_match_field :
        	involved_arraytypes.size() == 1 ? "SPOTID" : SpotGeneIds.getGeneIdTypeNameForCode(7);
        if (show_match_field_chooser)
        {
            matchFieldCombo = new JComboBox();
            setMatchFieldChoices(SpotGeneIds.getSupportedSigGeneListFields());
            // If the default is not among the supported fields, JComboBox keeps the model's first
            // entry selected.
            matchFieldCombo.setSelectedItem(defaultMatchField);
            center_pnl.add(matchFieldLabel = new JLabel("Match against the gene list using gene identifier:"));
            JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
            // indent to align with others
            flow_pnl.add(Box.createHorizontalStrut(20));
            flow_pnl.add(matchFieldCombo);
            center_pnl.add(flow_pnl);
        }

        center_pnl.add(this.warningsLabel = new JLabel());
    }

    public JComboBox getGeneListCombo()
    { return this.geneListCombo; }

    public JTextField getGeneListFilePathText()
    { return this.geneListFilePathText; }

    void filePathChanged()
    {
        // Only a non-empty path switches to the file source. Clearing the text leaves whichever
        // radio was selected.
        if (this.geneListFilePathText.getText().length() > 0)
        {
            this.fileRadio.setSelected(true);
        }
        selectionChanged();
    }

    /**
     * Picking any combo entry, including <all genes>, forces the database source.
     */
    void databaseGeneListSelected()
    {
        this.dbRadio.setSelected(true);
        selectionChanged();
    }

    private void selectionChanged()
    {
    	// && binds tighter than ||. A match field is needed when the file source is active, or
    	// when a database list other than the <all genes> entry at index 0 is chosen.
    	boolean match_field_needed = this.fileRadio.isSelected() || this.geneListCombo != null &&
    			this.geneListCombo.getSelectedIndex() > 0;
    	
    	// enable/disable match field control (only relevant if choosing a user-defined gene list,
    	// but not if selecting the "all genes" option)
    	if (this.matchFieldCombo != null)
    	{
    		this.matchFieldCombo.setEnabled(match_field_needed);
    	}
        if (this.matchFieldLabel != null)
        {
        	this.matchFieldLabel.setEnabled(match_field_needed);
        }        

        // enable controls for the selected source type
        if (this.geneListCombo != null)
        {
            this.geneListCombo.setEnabled(this.dbRadio.isSelected());
        }
        if (this.geneListFilePathText != null)
        {
            this.geneListFilePathText.setEnabled(this.fileRadio.isSelected());
        }

        // if the currently selected gene list determine the allowed match fields,
        // adjust combo contents appropriately
        try
        {
            SigGeneList sgl = this.getCandidateGeneList();
            if (sgl == null)
            {
                // remove previous
                this.validGeneListAndMatchFieldPairSelected = false;
                
                if (this.matchFieldCombo != null)
                {
                	// populate initially
                	this.setMatchFieldChoices(SpotGeneIds.getSupportedSigGeneListFields());                    
                }
            }
            else
            {
                Set<String> populated_genelist_cols = sgl.getPopulatedSpotGeneIdColumnNames();
                // keep only the supported match fields
                populated_genelist_cols.retainAll(
                        SpotGeneIds.getSupportedSigGeneListFields());

                if (this.matchFieldCombo != null)
                {
                	// setMatchFieldChoices keeps the previous selection only if it is still
                	// offered. Otherwise the first column is selected, or null if the set is
                	// empty. The null and contains checks below rely on that outcome.
                	this.setMatchFieldChoices(populated_genelist_cols);
                }
                if (populated_genelist_cols.size() == 0)
                {
                    // remove previous
                    this.validGeneListAndMatchFieldPairSelected = false;
                    // The file-format hint is added only when the list came from a file.
                    String maybe_file_formats_msg = this.fileRadio.isSelected() ? "<p>Files containing gene lists should be in " +
                            "either Microsoft Excel(TM) or tab-delimited format." : "";
                    this.warningsLabel.setText("<html><font color=red>No feature/gene identifier values were found "
                            + "in the selected gene list." + maybe_file_formats_msg + "</font></html>");
                }
                else
                {
                    // Without a match field chooser, any populated supported column is enough for
                    // a valid pair.
                    if (this.matchFieldCombo == null)
                    {
                        this.validGeneListAndMatchFieldPairSelected = true;
                        this.warningsLabel.setText("");
                    }
                    else
                    {
                        String sel_match_field = (String)this.matchFieldCombo.getSelectedItem();
                        if (sel_match_field == null)
                        {
                            // remove previous
                            this.validGeneListAndMatchFieldPairSelected = false;
                            this.warningsLabel.setText(
                            		"<html><font color=blue>Please select a match field.</font></html>");
                        }
                        else
                        {
                            this.validGeneListAndMatchFieldPairSelected =
                                populated_genelist_cols.contains(sel_match_field);
                            if (!this.validGeneListAndMatchFieldPairSelected)
                            {
                            	this.warningsLabel.setText(
                            			"<html><font color=red>No data found for the selected match field in the " +
                            			"gene list.</font></html>");
                            }
                            else
                            {
                            	this.warningsLabel.setText("");
                            }
                        }
                    }
                }
            }
        }
        catch (SigGeneList.LoadingException le)
        {
            le.printStackTrace();
            this.warningsLabel.setText("<html><font color=red>Could not read the data for the " +
            		"selected gene list due to error.</font></html>");
        }
    }

    /**
     *  Return the gene list selected by the user, or null if none is selected.
     */
    public SigGeneList getSelectedGeneList()
    {
        // The flag is set only by selectionChanged, so this returns null until a control event has
        // validated the pair.
        if (!this.validGeneListAndMatchFieldPairSelected)
        {
            return null;
        }

        return this.getCandidateGeneList();
    }

    /**
     * The gene list created by the gene list from controls within this form,
     * ignoring whether it is a valid gene list to use.
     */
    protected SigGeneList getCandidateGeneList()
    {
        if (this.dbRadio.isSelected())
        {
            if (this.geneListCombo == null ||
                this.geneListCombo.getSelectedItem().equals("Please select a gene list") ||
                this.geneListCombo.getSelectedItem().equals("<all genes>"))
            {
                return null;
            }
            else
            {
                return (SigGeneList)this.geneListCombo.getSelectedItem();
            }
        }
        else
        {
            // Surrounding whitespace in the path is ignored, and a blank path counts as no
            // selection.
            if (this.geneListFilePathText == null || this.geneListFilePathText.getText().trim().length() == 0)
            {
                return null;
            }
            else
            {
                // Each call builds a new SigGeneList from the path. Repeated calls return distinct
                // objects for the same file.
                return new SigGeneList(new File(this.geneListFilePathText.getText().trim()));
            }
        }        
    }

    /**
     * Return the match field selected by the user if a gene list which is compatible
     * with this match field has also been selected, or null otherwise.
     */
    public String getSelectedMatchField()
    {
        if (!this.validGeneListAndMatchFieldPairSelected || this.matchFieldCombo == null)
        {
            return null;
        }

        return (String)this.matchFieldCombo.getSelectedItem();
    }

    /**
     * Replace the match field combobox's model with a new model choosing match field names
     * from match_field_names.
     */
    protected void setMatchFieldChoices(Collection<String> match_field_names)
    {
        Object cur_sel = this.matchFieldCombo.getSelectedItem();
        this.matchFieldCombo.setModel(new DefaultComboBoxModel(match_field_names.toArray()));
        // JComboBox ignores a previous selection that is not in the new model. In that case the
        // model's first entry, or null when the model is empty, stays selected.
        if (cur_sel != null)
        {
            this.matchFieldCombo.setSelectedItem(cur_sel);
        }
    }

    void browseForGeneListFile()
    {
    	// The chooser keeps its remembered path in memory under the "ExportGeneListPath" key.
    	StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory,
    			"ExportGeneListPath");
    	file_dlg.setDialogTitle("Choose File Containing Gene List");
    	if (file_dlg.showOpenDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION)
    	{
    		File f = file_dlg.getSelectedFile();
    		if (f != null)
    		{
    			this.geneListFilePathText.setText(f.getPath());
    		}
    	}
    }

    /**
     * @param src_opt
     *            options for sources where sig. gene lists can be obtained.
     */
    public static Pair<SigGeneList, String> promptGetGeneListAndMatchField(
            List<DbDataSetDescr> dset_descrs,
            SigGeneList default_gl, String default_matchfield,
            final SourcesOption src_opt)
    {
        SigGeneListFilterPanel gl_sel_pnl = new SigGeneListFilterPanel(dset_descrs,
                src_opt,
                default_gl, default_matchfield, true);

        // OK yields a pair whose parts may be null, for example when <all genes> is chosen or the
        // pair is invalid. Cancel or closing the dialog yields null. Callers must tell these cases
        // apart.
        int choice = JOptionPane.showOptionDialog(
                ArrayTrackDesk.getSharedInstance(), gl_sel_pnl,
                "Select Gene List...", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (choice == JOptionPane.OK_OPTION)
        {
            SigGeneList sel_gl = gl_sel_pnl.getSelectedGeneList();
            String match_field = gl_sel_pnl.getSelectedMatchField();
            return Pair.make(sel_gl, match_field);
        }

        // UI cancelled
        return null;
    }

    private static final long serialVersionUID = 1L;
}
