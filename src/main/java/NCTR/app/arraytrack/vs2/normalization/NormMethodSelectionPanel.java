package NCTR.app.arraytrack.vs2.normalization;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.util.Pair;
import NCTR.util.ParamEntryPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * <P>Provides a GUI for choosing a normalization method that is applicable to the data involved.
 */
public class NormMethodSelectionPanel extends JPanel implements ActionListener {
    protected boolean mustApplyToOneChannelData;
    protected boolean mustApplyToTwoChannelData;
    protected boolean okToNeedBackground;
    protected List<DbDataSetDescr> contextDataSetDescrs;
    protected SigGeneList filteringGeneList;
    protected String filteringGeneListMatchField = "SPOTID";
    protected JComboBox methodChoice;
    protected JEditorPane methodDescriptionPane;
    protected JPanel paramsPanelHolder;
    protected ParamEntryPanel paramsPanel;
    protected JList auxDataSetsChooser;
    protected JScrollPane auxDataSetsScroller;
    protected JCheckBox excludeAuxiliaryDatasetsFromNormalizationCheck;
    protected JButton filteringGeneListButton;
    protected JLabel filteringGeneListMatchFieldLabel;
    protected JComboBox flagModeChoice;
    protected JTextField flagsFilterText;
        
    private static final long serialVersionUID = 1;    
    
    /**
     * Creates an instance of this panel.
     * 
     * @param default_method_name the normalization method name (not proper name) that will
     * be the default choice.
     * @param include_methods_that_need_background allow the inclusion of method that need background intensities.
     * @param context_dset_descrs data sets to display in the reference data sets list.
     *
     * @throws SQLException
     * @throws NormalizationException
     */
    public NormMethodSelectionPanel(String default_method_name, boolean must_apply_to_one_ch_data,
		boolean must_apply_to_two_ch_data, boolean include_methods_that_need_background, List<DbDataSetDescr> context_dset_descrs)
		throws SQLException, NormalizationException {
	mustApplyToOneChannelData = must_apply_to_one_ch_data;
	mustApplyToTwoChannelData = must_apply_to_two_ch_data;
	okToNeedBackground = include_methods_that_need_background;
	contextDataSetDescrs = context_dset_descrs;

	// The lookup puts the default method at index 0 when present. The check below relies on that
	// order.
	List<NormMethodDescr> methods = NormMethodDescr.getApplicableDescrsFromDatabase(default_method_name,
		must_apply_to_one_ch_data, must_apply_to_two_ch_data, include_methods_that_need_background);
	if (default_method_name != null) {
	    // Make sure that the default method name was included in the returned list
	    if (methods.size() == 0 || !methods.get(0).methodName().equals(default_method_name)) {
		throw new NormalizationException(null, "The norm method \"" + default_method_name + "\" is " +
			"not applicable to the selected data set(s).");
	    }
	}
	
	// A non-empty combo box selects its first item, which is the default method when one was
	// named.
	methodChoice = new JComboBox(methods.toArray());
	setLayout(new BorderLayout());
	add(methodChoice, BorderLayout.NORTH);
	methodDescriptionPane = new JEditorPane("text/html", "");
	methodDescriptionPane.setEditable(false);
	JScrollPane scroller = new JScrollPane(methodDescriptionPane);
	scroller.setPreferredSize(new Dimension(600, 450));
	add(scroller, BorderLayout.CENTER);
	paramsPanelHolder = new JPanel();
	paramsPanel = null;
	add(paramsPanelHolder, BorderLayout.EAST);

	// Added after the items are loaded, so filling the combo box does not trigger a selection
	// update.
	methodChoice.addActionListener(this);

	JPanel south_pnl = new JPanel(new BorderLayout());
	add(south_pnl, BorderLayout.SOUTH);

	JPanel aux_dsets_pnl = new JPanel(new BorderLayout());
	south_pnl.add(aux_dsets_pnl, BorderLayout.CENTER);
	auxDataSetsChooser = new JList(context_dset_descrs.toArray());
	auxDataSetsChooser.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	auxDataSetsScroller = new JScrollPane(auxDataSetsChooser);
	auxDataSetsScroller.setBorder(BorderFactory.createTitledBorder("Highlight Reference Data Sets (Use Shift and/or Control keys for multiple selection)"));
	auxDataSetsScroller.setPreferredSize(new Dimension(450, 150));
	aux_dsets_pnl.add(auxDataSetsScroller, BorderLayout.CENTER);
	aux_dsets_pnl.add(excludeAuxiliaryDatasetsFromNormalizationCheck = 
		new JCheckBox("Exclude reference datasets from being normalized"), BorderLayout.SOUTH);

	JPanel filters_pnl = new JPanel();
	filters_pnl.setBorder(BorderFactory.createTitledBorder("Filters"));
	filters_pnl.setLayout(new BoxLayout(filters_pnl, BoxLayout.Y_AXIS));
	south_pnl.add(filters_pnl, BorderLayout.SOUTH);

	JPanel gl_filter_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
	filters_pnl.add(gl_filter_pnl);
	gl_filter_pnl.add(new JLabel("Gene List:   Include only spots with genes in gene list"));
	gl_filter_pnl.add(filteringGeneListButton = new JButton("<all genes>"));
	gl_filter_pnl.add(filteringGeneListMatchFieldLabel = new JLabel(""));
	filteringGeneListButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		promptSetGeneListFilter();
	    }
	});
	// Adding a component that is already present does not duplicate it. gl_filter_pnl stays a
	// single child of filters_pnl.
	filters_pnl.add(gl_filter_pnl);

	// The reference list starts hidden. methodChoiceSelected shows it only for methods that use
	// auxiliary datasets.
	auxDataSetsScroller.setVisible(false);
	excludeAuxiliaryDatasetsFromNormalizationCheck.setVisible(false);
	
	// With no methods there is no selection, so only a message is shown and paramsPanel stays
	// null.
	if (methods.size() == 0) {
	    String ch_req;
	    if (mustApplyToOneChannelData && mustApplyToTwoChannelData) {
		ch_req = "both one and two channel";
	    } else if (mustApplyToOneChannelData) {
		ch_req = "one channel";
	    } else if (mustApplyToTwoChannelData) {
		ch_req = "two channel";
	    } else {
		ch_req = "either one or two channel";
	    }
	    methodDescriptionPane.setText("<html><body>" +
		    "No normalization methods were found that apply to " + ch_req + " data." +
		    "</body></html>");
	} else {
	    // Called last because it touches the description pane, aux list, checkbox and params
	    // holder, all of which must already exist.
	    methodChoiceSelected();
	}
    }
    
    public void actionPerformed(ActionEvent ae) {
	if (ae.getSource() == methodChoice) {
	    methodChoiceSelected();
	}
    }
    
    /**
     * Updates the description, the reference data sets list and the parameters panel
     * for the currently selected method.
     */
    public void methodChoiceSelected() {
	NormMethodDescr method_descr = (NormMethodDescr)methodChoice.getSelectedItem();
	
	// The exclude checkbox is meaningful only when reference datasets can be chosen, so it follows
	// the list's visibility.
	auxDataSetsScroller.setVisible(method_descr != null && method_descr.usesAuxiliaryDatasets());
	excludeAuxiliaryDatasetsFromNormalizationCheck.setVisible(auxDataSetsScroller.isVisible());

	if (method_descr != null && method_descr.methodLongDescr() != null) {
	    String html_descr = method_descr.methodLongDescr();
	    // If an html resource URL description is specified, use it.
	    if (html_descr.startsWith("NCTR/app/arraytrack/vs2/")) {
		// A missing resource yields a null URL. setPage then throws IOException, which is handled
		// below.
		URL descr_URL = getClass().getClassLoader().getResource(html_descr);
		try {
		    // A fresh document is installed first so setPage loads the page even when it is the
		    // URL last shown.
		    methodDescriptionPane.setDocument(methodDescriptionPane.getEditorKit().createDefaultDocument());
		    methodDescriptionPane.setPage(descr_URL);    
		} catch (IOException ioe) {
		    methodDescriptionPane.setText("<html><body>Couldn't load method description " + 
			"(please report this to the programming staff).</body></html>");
		}
	    } else {
		// Any other text is treated as an HTML fragment and wrapped in a body.
		methodDescriptionPane.setText("<html><body>" + method_descr.methodLongDescr() + 
			"</body></html>");	
	    }
	} else {
	    methodDescriptionPane.setText("");
	}

	// A panel is built only for a non-blank default parameter string.
	if (method_descr != null && method_descr.defaultParamsString() != null &&
		method_descr.defaultParamsString().trim().length() > 0) {
	    try {
		paramsPanel = new ParamEntryPanel(method_descr.defaultParamsString());
		// The old panel is removed before the new one is added, so only one parameter panel is
		// shown at a time.
		paramsPanelHolder.removeAll();
		paramsPanelHolder.add(paramsPanel);
		paramsPanel.revalidate();
	    } catch (ParseException pe) {
		// On a parse error getParameterValues returns null.
		paramsPanel = null;
		JOptionPane.showMessageDialog(this,
			"Could not parse parameter list.\nPlease report this error " +
			"the programming staff.",
			"Error", JOptionPane.ERROR_MESSAGE);
	    }
	}
    }
    
    /**
     * If a selection was made, this method gets the selected normalization method description,
     * including user-specified parameter values.
     */
    public NormMethodDescr getSelectedNormMethodDescr() {
	NormMethodDescr method_descr = (NormMethodDescr)methodChoice.getSelectedItem();
	// Returns a copy carrying the current parameter values, so the descriptor stored in the combo
	// box is left unchanged.
	return method_descr == null ? null : new NormMethodDescr(method_descr, getParameterValues());		
    }
    
    /**
     * Obtains the parameter values along with labels describing each value.
     */
    public Map<String, Object> getParameterValues() {
	if (paramsPanel == null) {
	    return null;
	} else {
	    return paramsPanel.getParamValues();
	}
    }
    
    /**
     * Never null; the list is empty when no reference data set is highlighted.
     */
    public List<DbDataSetDescr> getSelectedAuxiliaryDataSetDescrs() {
	Object[] aux_dsets_array = auxDataSetsChooser.getSelectedValues();
	List<DbDataSetDescr> aux_dsets = new ArrayList<DbDataSetDescr>();
	for (Object aux_dset_obj : aux_dsets_array) {
	    aux_dsets.add((DbDataSetDescr)aux_dset_obj);
	}
	return aux_dsets;
    }
    
    /**
     * Returns whether the user has selected a checkbox that says to exclude reference datasets
     * from being normalized.
     */
    public boolean getExcludeAuxDatasetsFromNormalization() {
	return excludeAuxiliaryDatasetsFromNormalizationCheck.isSelected();
    }

    /**
     * Retuns the gene list to use as a filter for the normalization, or
     * null if no filters should be used.  Should have been configured
     * by the user using the gene list filter button before retrieving with this method.
     */
    public SigGeneList getGeneListFilter() {
	return filteringGeneList;
    }

    /** Returns the field by which to match genes */
    public String getGeneListFilterMatchField() {
	return filteringGeneListMatchField;
    }

    /**
     * Prompts user for the gene list.
     */
    protected void promptSetGeneListFilter() {
	Pair<SigGeneList, String> gl_and_matchfield = 
		SigGeneListFilterPanel.promptGetGeneListAndMatchField(contextDataSetDescrs, 
		    filteringGeneList, filteringGeneListMatchField, 
		    SigGeneListFilterPanel.SourcesOption.DB_ONLY);
	// Cancelling leaves the previous gene list and match field in place.
	if (gl_and_matchfield == null) {
	    // User canceled
	    return;
	}
	filteringGeneList = gl_and_matchfield.fst();
	filteringGeneListMatchField = gl_and_matchfield.snd();
	// A null gene list means no filter, shown as "<all genes>".
	filteringGeneListButton.setText(filteringGeneList == null ? "<all genes>" :
	    filteringGeneList.getBriefIdentifyingString());
	if (filteringGeneList == null) {
	    filteringGeneListMatchFieldLabel.setText("");
	} else {
	    filteringGeneListMatchFieldLabel.setText(", matching on " + filteringGeneListMatchField);
	}
    }
    
    /**
     * Prompts the user for the normalization method settings.
     * @param default_method_name the normalization method name (not proper name) that will
     * be the default choice.
     * @param include_methods_that_need_background allow the inclusion of method that need background intensities.
     * @param context_dset_descrs list of data sets context for normalization
     *
     * @throws NormalizationException
     */
    public static ApplyableNormMethod promptGetNormMethodSelection(String default_method_name, boolean must_apply_to_one_ch_data,
		boolean must_apply_to_two_ch_data, boolean include_methods_that_need_background, 
		List<DbDataSetDescr> context_dset_descrs) throws NormalizationException {
		
	// Declared outside the try so the InstantiationException message can name the chosen method.
	NormMethodDescr nm_descr = null;
	try {
	    NormMethodSelectionPanel nm_pnl = new NormMethodSelectionPanel(default_method_name,
		must_apply_to_one_ch_data, must_apply_to_two_ch_data,
		include_methods_that_need_background, context_dset_descrs);
	    // NormalizationException from the constructor is not caught here and propagates to the
	    // caller.
	    int accept_option = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), nm_pnl,
		    "Select Normalization Method", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
		    null, new String[] {"OK", "Cancel"}, "OK");
	    // showOptionDialog returns the index of the chosen button. "OK" is index 0, which equals
	    // OK_OPTION, and closing the dialog returns CLOSED_OPTION.
	    if (accept_option != JOptionPane.OK_OPTION) {
		// User did not click ok
		return null;
	    }
	    ApplyableNormMethod anm = new ApplyableNormMethod();
	    nm_descr = nm_pnl.getSelectedNormMethodDescr();
	    anm.normMethodDescr = nm_descr;
	    anm.normMethod = Normalizations.instantiateNormMethodImpl(nm_descr);
	    anm.auxDataSetDescrs = nm_pnl.getSelectedAuxiliaryDataSetDescrs();
	    anm.filteringGeneList = nm_pnl.getGeneListFilter();
	    // Falls back to SPOTID if the panel reports no match field.
	    anm.filteringGeneListMatchField = nm_pnl.getGeneListFilterMatchField() == null ? "SPOTID" : 
		nm_pnl.getGeneListFilterMatchField();
	    anm.excludeAuxDatasetsFromNormalization = nm_pnl.getExcludeAuxDatasetsFromNormalization();
	    return anm;
	} catch (SQLException se) {
	    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
		    "Error trying to retrieve avaliable normalization methods from the database:\n" + 
		    se.getMessage(),
		    "Couldn't Get Norm Methods", JOptionPane.ERROR_MESSAGE);
	    return null;
	} catch (InstantiationException ie) {
	    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
		    "Couldn't find implementation for normalization method " + nm_descr + ".\n" + 
		    "This is probably a programming error, please report this to the programming staff.",
		    "Normalization Algorithm Not Found", JOptionPane.ERROR_MESSAGE);
	    return null;
	}
    }
}
