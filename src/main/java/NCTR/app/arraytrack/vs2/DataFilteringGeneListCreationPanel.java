/*
 * Collects filter settings for a set of datasets and turns them into predicates. The spots that
 * pass become a new gene list, saved either into a chosen database experiment or to a local file.
 * promptCreateGeneList drives the flow: it stores the largest channel count in the static max_chs
 * before building the panel, because initialize reads it to decide whether the ratio row appears.
 * It then shows the panel in a dialog until validateInputOrComplain accepts the input. The panel's
 * getters build Filter objects over per-dataset value lists, and createGeneList runs on a
 * background thread inside one transaction: it queries the wide data, tests each row and hands the
 * survivors to SignificanceTestResults.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.util.Filter;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.InputValidationException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class DataFilteringGeneListCreationPanel extends JPanel {
	/**
	 * Datasets being filtered, set by setDataSets; every filter built here checks its input list
	 * size against this collection, so filters may be applied only after setDataSets has run.
	 */
	Collection<DbDataSetDescr> dsetDescrs;
	/**
	 * Experiment names mapped to the ids in which the current user may create gene lists, loaded
	 * once in the constructor; it supplies both the experiment combo's choices and the name-to-id
	 * lookup in getSelectedExpId.
	 */
	Map<String,Long> writableExpIdsByName;
	/**
	 * Comparison operators offered in the combos; toString gives the symbol shown to the user and
	 * written into the filters description. The ABS variants compare the absolute value and are
	 * offered only in the ratio row.
	 */
	enum Op {
		LE { public String toString() { return "<="; } },
		LT { public String toString() { return "<"; } },
		ABSLT { public String toString() { return "abs<"; } },
		GE { public String toString() { return ">="; } },
		GT { public String toString() { return ">"; } },
		ABSGT { public String toString() { return "abs>"; } },
	}
	/**
	 * Largest channel count among the datasets, shared by all instances; promptCreateGeneList sets
	 * it before constructing the panel, and initialize and validateInputOrComplain read it, with 2
	 * meaning the ratio filter row is shown and validated.
	 */
	static int max_chs = -1;
	
	private JLabel intRowLabel = null;
	/**
	 * Minimum number of datasets whose intensity must satisfy the comparison; parsed as an int
	 * when the filter is built.
	 */
	private JTextField intMinPassText = null;
	private JLabel intOfLabel = null;
	private JLabel intTotalCountLabel = null;
	private JComboBox intOpCombo = null;
	private JTextField intThresholdText = null;
	private JLabel intRtRowLabel = null;
	private JTextField intRtMinPassText = null;
	private JLabel intRtOfLabel = null;
	private JLabel intRtTotalCountLabel = null;
	private JComboBox intRtOpCombo = null;
	private JTextField intRtThresholdText = null;
	private JLabel flagRowLabel = null;
	private JTextField flagMinPassText = null;
	private JLabel flagOfLabel = null;
	private JLabel flagTotalCountLabel = null;
	private JLabel flagInLabel = null;
	/**
	 * Accepted flag values as free text, split on separators by getOriginalFlagsFilter.
	 */
	private JTextField flagAcceptListText = null;
	private JLabel geneListNameLabel = null;
	private JTextField geneListNameText = null;
	private JLabel putInExpLabel = null;
	private JComboBox geneListExpCombo = null;
	private JCheckBox appendFilterParamsToNameCheck = null;
	private JLabel jLabel = null;
	private JTextField geneListGroupText = null;
	private JLabel warningMsgLbl;
	private JRadioButton toDB = new JRadioButton("Save to database   ");
	private JRadioButton toFile = new JRadioButton("Save to file   ");
	/**
	 * Output file path, enabled only when file output is selected; getGeneListName returns it in
	 * that mode.
	 */
	private JTextField filePath = new JTextField(20);
	private JButton browser = new JButton("Browse");
	
	/**
	 * This is the default constructor
	 */
	public DataFilteringGeneListCreationPanel() throws SQLException {
		super();
		initialize();
		// Loaded after initialize has built the components; setDataSets relies on this map, so it
		// can be called only once construction completes.
		writableExpIdsByName = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();
	}
	
	
	/**
	 * Fills the three "out of N" count labels with the dataset count, may preset a default flag
	 * list, and builds the experiment choices so that writable experiments already used by the
	 * datasets come first.
	 */
	public void setDataSets( Collection<DbDataSetDescr> dset_descrs ) {
		dsetDescrs = dset_descrs;
		intTotalCountLabel.setText(String.valueOf(dsetDescrs.size()));
		intRtTotalCountLabel.setText(String.valueOf(dsetDescrs.size()));
		flagTotalCountLabel.setText(String.valueOf(dsetDescrs.size()));
		Map<String,Long> involved_expids_by_name = new HashMap<String,Long>();
		Set<String> involved_array_types = new HashSet<String>();
		boolean past_first = false;
		// Only the first dataset decides the default flag list; "P,M" is applied only when
		// isAffyArrayType accepts that dataset's array type and the flag field is still empty.
		for( DbDataSetDescr dset : dset_descrs ) {
			involved_expids_by_name.put(dset.expName(), dset.expId());
			involved_array_types.add(dset.arrayType());
			if (!past_first) {
				if (IntensityDataImporter.isAffyArrayType(dset.arrayType()) && flagAcceptListText.getText().length() == 0) {
					flagAcceptListText.setText("P,M");
				}
				past_first = true;
			}
		}
		
		// Each writable experiment that the datasets also use is moved to the front. Example:
		// writable names [A, B, C] with datasets from C give [C, A, B]; with datasets from B and
		// C, which one ends first depends on the map's key order.
		List<String> permissible_exp_names = new ArrayList<String>(writableExpIdsByName.keySet());
		boolean found_permissible_involved_exp = false;
		for( String exp_name : involved_expids_by_name.keySet() ) {
			if (permissible_exp_names.contains(exp_name)) {
				permissible_exp_names.remove(exp_name);
				permissible_exp_names.add(0, exp_name);
				found_permissible_involved_exp = true;
			}
		}
		
		// If none of the experiments involved in the datasets permits genelist creation for the current user,
		// insert a null item into the beginning of the selectable list.
		toDB.setSelected(true);
		// Every call resets the destination to the database and disables Browse;
		// setSaveToFileComponentsStatus below then sets the remaining controls to match the
		// selected button.
		browser.setEnabled(false);
		if (!found_permissible_involved_exp) {
			// A null first entry makes the combo open with no experiment chosen instead of
			// defaulting to an unrelated one; the warning label explains why.
			permissible_exp_names.add(0, null);
			JLabel warning_lbl = this.getWarningMessageLabel();
			warning_lbl.setText("<html><body><font color=red>" + "Warning: You do not have permission to create genelists in the original experiment(s).<br>" + "You must choose another experiment in which to save the genelist.</font></body></html>");
			warning_lbl.revalidate();
		}
		if (permissible_exp_names.size() == 0) {
			toDB.setEnabled(false);
			toFile.setSelected(true);
		}
		
		// Applies the enabled states for whichever destination button is now selected, before the
		// combo model is replaced.
		setSaveToFileComponentsStatus(toFile.isSelected());
		geneListExpCombo.setModel(new DefaultComboBoxModel(permissible_exp_names.toArray()));
	}
	
	/**
	 * Validates the user input and displays any problems with a popup message.
	 * If the user input is valid, returns true, otherwise returns false.
	 */
	public boolean validateInputOrComplain() {
		
		// REQUIRE new gene list name (unless writing to file)
		if (getGeneListNameText().getText().trim().length() == 0 && ! toFile.isSelected()) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "A name for the new gene list must be provided.", "Gene List Name Required", JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		
		
		// REQUIRE experiment selection
		long exp_id = getSelectedExpId();
		// getSelectedExpId already returns -1 whenever file output is chosen, so the toDB
		// condition keeps file saves from failing this check.
		if (exp_id == -1L && toDB.isSelected()) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "An experiment to write the new gene list into must be selected.\n" + "If no experiment options were available, it means you don't have\n" + "write permission on any experiments currently.", "Experiment Required", JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		
		// REQUIRE file name
		if (toFile.isSelected() && filePath.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "You must provide a local file name.\n", "Experiment Required", JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		
		// Validate intensity filter parameters
		try {
			// Called only to trigger its parsing; the returned filter is discarded and rebuilt
			// later by promptCreateGeneList. A row whose fields are blank yields null rather than
			// an exception, so unused filter rows are accepted.
			getIntensitiesFilter();
		}
		catch( InputValidationException ive ) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The intensity filter values entered could not be understood:\n" + ive.getMessage(), "Bad Input", JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		
		// Validate intensity ratio filter parameters
		try {
			// The ratio row exists only when max_chs is 2, so its fields are parsed only then.
			if (max_chs == 2) {
				getIntensitiesRatioFilter();
			}
		}
		catch( InputValidationException ive ) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The intensity ratio filter values entered could not be understood:\n" + ive.getMessage(), "Bad Input", JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		
		// Validate flag filter parameters
		try {
			getOriginalFlagsFilter();	
		}
		catch( InputValidationException ive ) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "The flags filter values entered could not be understood:\n" + ive.getMessage(), "Bad Input", JOptionPane.INFORMATION_MESSAGE); 
			return false;
		}
		
		// We made it!!
		return true;
	}



	/**
	 * After the input is validated, returns the user's chosen target exp_id for the new gene list.
	 */
	public long getSelectedExpId() {
		// -1 is the shared marker for "no database target": it is returned for file output, and
		// createGeneList takes -1 as the signal to write a file.
		if (toFile.isSelected()) {
			return -1L;
		}
		// The combo holds names, so the id is looked up again in the writable map; a selection
		// that the map does not resolve to an id gives -1.
		Long exp_id = writableExpIdsByName.get((String)geneListExpCombo.getSelectedItem());
		if (exp_id == null || exp_id == -1L) {
			return -1L; // no experiment selected, or the name is not associated with a writable id
		}
		return exp_id;
	}



	public String getGeneListName() {
		if (toFile.isSelected()) {
			// In file mode the text is the file path, which createGeneList opens as a File when
			// exp_id is -1; the name field and filter summary are ignored.
			return filePath.getText().trim();
		}
		// Example: name "Liver" with the checkbox on and an intensity filter of at least 2 of 3
		// values >= 100 gives "Liver [2/3 ints >= 100]".
		return geneListNameText.getText().trim() + (appendFilterParamsToNameCheck.isSelected() ? " [" + getFiltersDescription() + "]" : "");
	}
	
	
	public String getGeneListGroup() {
		String gl_grp = geneListGroupText.getText().trim(); 
		// Blank input yields null rather than an empty string, meaning no subfolder.
		return gl_grp.length() > 0 ? gl_grp : null;
	}
	
	
	/**
	 * Returns a descriptive translation of the filter parameters entered by
	 * the user. Ex: "3300/45009 ints >= 96.2 & 40/45009 flags P,M"
	 */
	protected String getFiltersDescription() {
		// Summary of the filter parameters, appended to the gene list name so the user can tell what they were at a glance
		StringBuilder buf = new StringBuilder();
		// Only filters whose fields are both filled are described, and the ratio filter is never
		// included. Example: intensities 2 of 3 >= 100 and flags 1 of 3 "P,M" give "2/3 ints >=
		// 100 & 1/3 flags P,M"; with neither entered the result is empty.
		boolean ints_filter_present = isIntensityFilterEntered();
		boolean flags_filter_present = isFlagFilterEntered();
		if (ints_filter_present) {
			buf.append(intMinPassText.getText().trim() + "/" + intTotalCountLabel.getText() + " ints " + intOpCombo.getSelectedItem() + " " + intThresholdText.getText().trim());
		}
		if (ints_filter_present && flags_filter_present) {
			buf.append(" & ");
		}
		if (flags_filter_present) {
			buf.append(flagMinPassText.getText().trim() + "/" + flagTotalCountLabel.getText() + " flags " + flagAcceptListText.getText().trim());
		}
		return buf.toString();
	}
	
	
	/**
	 * Returns a predicate which accepts a list of doubles (the intensities)
	 * and returns true iff the list meets the criteria described by the panel's current settings.
	 * Returns null if no intensities criteria have been entered by the user.
	 * @throws InputValidationException 
	 */
	public Filter<List<Double>> getIntensitiesFilter() throws InputValidationException {
		// A null return means "no intensity test", which createGeneList treats as every row
		// passing; filling only one of the two fields also yields null, because
		// isIntensityFilterEntered needs both.
		if (! isIntensityFilterEntered()) { 
			return null;
		}
		
		try {
			// Values are parsed once here and captured by the returned filter, so later edits to
			// the fields do not change it; unparsable text surfaces as InputValidationException.
			final int min_pass_req = Integer.parseInt(intMinPassText.getText().trim());
			final double int_threshold = Double.parseDouble(intThresholdText.getText().trim());
			final Op op = (Op)intOpCombo.getSelectedItem();
			Filter<List<Double>> ints_passes = new Filter<List<Double>>() {
				// Counts how many per-dataset values satisfy the chosen comparison and passes when
				// at least min_pass_req do. Example: op >=, threshold 100, minimum 2 and values
				// [150, 90, 120] give a count of 2 and pass; a NaN value never counts, because
				// every comparison with NaN is false.
				public boolean passes( List<Double> ints ) {
					// A size mismatch means the caller built the list wrongly, not that the user
					// typed bad input, so it is an unchecked exception.
					if (ints.size() != dsetDescrs.size()) {
						throw new IllegalArgumentException("Filter was passed # of intensities different from # datasets");
					}
					int pass_count = 0;
					for( double ival : ints ) {
						if (op == Op.GE && ival >= int_threshold) {
							pass_count++;
						}
						else if (op == Op.LE && ival <= int_threshold) {
							pass_count++;
						}
						else if (op == Op.GT && ival > int_threshold) {
							pass_count++;
						}
						else if (op == Op.LT && ival < int_threshold) {
							pass_count++;
						}
					}
					// A minimum of 0 or below accepts every list; a minimum above the dataset
					// count rejects every list.
					if (pass_count >= min_pass_req) {
						return true;
					}
					else {
						return false;
					}
						
				}
			};
			return ints_passes;
		}
		catch( NumberFormatException nfe ) {
			throw new InputValidationException("number was expected in intensities filter line: " + nfe.getMessage());
		}
	}
	
	
	/**
	 * Returns a predicate which accepts a list of doubles (the intensity ratios)
	 * and returns true iff the list meets the criteria described by the panel's current settings.
	 * Returns null if no intensity ratio criteria have been entered by the user.
	 * @throws InputValidationException 
	 */
	public Filter<List<Double>> getIntensitiesRatioFilter() throws InputValidationException {
		if (! isIntensityRatioFilterEntered()) { 
			return null;
		}
		
		try {
			// Same parsing rules as the intensity filter, read from the ratio row's fields.
			final int min_pass_req = Integer.parseInt(intRtMinPassText.getText().trim());
			final double int_threshold = Double.parseDouble(intRtThresholdText.getText().trim());
			final Op op = (Op)intRtOpCombo.getSelectedItem();
			Filter<List<Double>> intRts_passes = new Filter<List<Double>>() {
				// Counts per-dataset ratios that meet the comparison, including the absolute-value
				// forms. With ABSGT and threshold 1, ratios [2.0, -1.5, 0.3] count 2, since |2.0|
				// and |-1.5| exceed 1. A NaN ratio never counts, because comparisons with NaN are
				// false and Math.abs(NaN) is NaN.
				public boolean passes( List<Double> ints ) {
					if (ints.size() != dsetDescrs.size()) {
						throw new IllegalArgumentException("Filter was passed # of intensities different from # datasets");
					}
					int pass_count = 0;
					for( double ival : ints ) {
						if (ival != Double.NaN && op == Op.GE && ival >= int_threshold) {
							pass_count++;
						}
						else if (ival != Double.NaN && op == Op.LE && ival <= int_threshold) {
							pass_count++;
						}
						else if (ival != Double.NaN && op == Op.GT && ival > int_threshold) {
							pass_count++;
						}
						else if (ival != Double.NaN && op == Op.LT && ival < int_threshold) {
							pass_count++;
						}
						else if (ival != Double.NaN && op == Op.ABSGT && Math.abs(ival) > int_threshold) {
							pass_count++;
						}
						else if (ival != Double.NaN && op == Op.ABSLT && Math.abs(ival) < int_threshold) {
							pass_count++;
						}
					}
					if (pass_count >= min_pass_req) {
						return true;
					}
					else {
						return false;
					}
						
				}
			};
			return intRts_passes;
		}
		catch( NumberFormatException nfe ) {
			throw new InputValidationException("number was expected in intensities filter line: " + nfe.getMessage());
		}
	}
	
	
	/**
	 * Returns a predicate which accepts a list of strings (the original flags)
	 * and returns true iff the list meets the criteria described by the panel's current settings.
	 * Returns null if no flag criteria have been entered by the user.
	 * @throws InputValidationException 
	 */
	public Filter<List<String>> getOriginalFlagsFilter() throws InputValidationException {
		if (! isFlagFilterEntered()) { 
			return null;
		}
		// The accept list is split on space, comma, semicolon, pipe, colon or slash and
		// upper-cased, so "p; m" accepts P and M in any case; repeated entries collapse in the
		// set.
		final Set<String> accepted_uc_flags = new HashSet<String>();
		StringTokenizer tkr = new StringTokenizer(flagAcceptListText.getText(), " ,;|:/");
		while( tkr.hasMoreTokens() ) {
			accepted_uc_flags.add(tkr.nextToken().toUpperCase());
		}
		try {
			final int min_pass_req = Integer.parseInt(flagMinPassText.getText().trim());
			Filter<List<String>> flags_passes = new Filter<List<String>>( ) {
				public boolean passes( List<String> flags ) {
					// Requires one flag per dataset, so the query must yield exactly one flag
					// column per dataset for this check to hold.
					if (flags.size() != dsetDescrs.size()) {
						throw new IllegalArgumentException("Filter was passed # of flags different from # datasets: flags=" + flags + ", datasets=" + dsetDescrs);
					}
					int pass_count = 0;
					for( String flag_val : flags ) {
						// A flag counts when it is non-null and its upper-cased form is in the
						// accepted set; null cells never count.
						if (flag_val != null && accepted_uc_flags.contains(flag_val.toUpperCase())) {
							pass_count++;
						}
					}
					if (pass_count >= min_pass_req) {
						return true;
					}
					else {
						return false;
					}
				}
			};
			return flags_passes;
		}
		catch( NumberFormatException nfe ) {
			throw new InputValidationException("number was expected in flags filter line: " + nfe.getMessage());
		}
	}
	
	
	/**
	 * Both the minimum count and the threshold must be non-blank for the filter to exist; whether
	 * they parse is checked separately, by getIntensitiesFilter.
	 */
	protected boolean isIntensityFilterEntered() {
		if (intMinPassText.getText().trim().length() > 0 && intThresholdText.getText().trim().length() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	protected boolean isIntensityRatioFilterEntered() {
		if (intRtMinPassText.getText().trim().length() > 0 && intRtThresholdText.getText().trim().length() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Needs both a minimum count and a non-blank accept list.
	 */
	protected boolean isFlagFilterEntered() {
		if (flagMinPassText.getText().trim().length() > 0 && flagAcceptListText.getText().trim().length() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		
		// Grouping makes the two destination radio buttons mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(toDB);
		bg.add(toFile);

		jLabel = new JLabel();
		jLabel.setText("Under gene list subfolder (optional):");
		intTotalCountLabel = new JLabel();
		intTotalCountLabel.setText("xx");
		intRtTotalCountLabel = new JLabel();
		intRtTotalCountLabel.setText("xx");
		putInExpLabel = new JLabel();
		putInExpLabel.setText("Save into experiment:");
		geneListNameLabel = new JLabel();
		geneListNameLabel.setText("Gene list name:");
		flagInLabel = new JLabel();
		flagInLabel.setText("in list");
		flagTotalCountLabel = new JLabel();
		flagTotalCountLabel.setText("xx");
		flagOfLabel = new JLabel();
		flagOfLabel.setText(" out of the");
		flagRowLabel = new JLabel();
		flagRowLabel.setText("Flags: at Least ");
		intOfLabel = new JLabel();
		intOfLabel.setText(" out of the");
		intRowLabel = new JLabel();
		intRowLabel.setText("Intensities: at Least ");
		intRtOfLabel = new JLabel();
		intRtOfLabel.setText(" out of the");
		intRtRowLabel = new JLabel();
		intRtRowLabel.setText("Intensities Ratio: at Least ");
		this.setLayout(new BorderLayout());
		// The filter grids have one row per filter: intensities and flags, plus the ratio row when
		// max_chs is 2, which is why max_chs must be set before construction.
		int row_num = max_chs == 2 ? 3 : 2;

		JPanel combPnl = new JPanel(new BorderLayout());
		int vgap = 10;
		// Filter rows are laid out as parallel grids whose rows line up: a label column; a
		// four-cell block with the minimum count, "out of the", the total, and the operator or "in
		// list"; then a column holding the threshold or accept list.
		JPanel p1 = new JPanel(new GridLayout(row_num, 1, 4, vgap));
		combPnl.add(p1, BorderLayout.WEST); // left
		p1.add(intRowLabel);
		if (max_chs == 2)
			p1.add(intRtRowLabel);
		p1.add(flagRowLabel);

		p1 = new JPanel(new GridLayout(row_num, 4, 4, vgap));
		combPnl.add(p1, BorderLayout.CENTER); // middle
		p1.add(getIntMinPassText());
		p1.add(intOfLabel);
		p1.add(intTotalCountLabel);
		p1.add(getIntOpCombo());

		if (max_chs == 2) {
			// Add the second row of Ratio intensities values
			p1.add(getIntRtMinPassText());
			p1.add(intRtOfLabel);
			p1.add(intRtTotalCountLabel);
			p1.add(getIntRtOpCombo());
		}

		// Add the flags filter row
		p1.add(getFlagMinPass());
		p1.add(flagOfLabel);
		p1.add(flagTotalCountLabel);
		p1.add(flagInLabel);

		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(p1, BorderLayout.WEST);
		p1 = new JPanel(new GridLayout(row_num, 4, 4, vgap));
		pnl.add(p1, BorderLayout.CENTER);
		combPnl.add(pnl, BorderLayout.CENTER);
		p1.add(getIntThreshold());
		if (max_chs == 2)
			p1.add(getIntRtThreshold());
		p1.add(getFlagAcceptList());
		this.add(combPnl, BorderLayout.NORTH);

		combPnl = new JPanel(new BorderLayout());
		combPnl.add(getWarningMessageLabel(), BorderLayout.NORTH);
		p1 = new JPanel(new GridLayout(-1, 1, 4, 6));
		combPnl.add(p1, BorderLayout.WEST);

		// Three side-by-side six-row columns keep the destination controls aligned: the database
		// button faces the experiment row, the file button faces Browse and the file path, and
		// blank labels fill the gaps.
		p1.add(this.toDB);
		p1.add(new JLabel());
		p1.add(new JLabel());
		p1.add(new JLabel());
		p1.add(this.toFile);
		p1.add(new JLabel());

		p1 = new JPanel(new GridLayout(-1, 1, 4, 6));
		combPnl.add(p1, BorderLayout.CENTER);
		putInExpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		p1.add(putInExpLabel);
		geneListNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		p1.add(geneListNameLabel);
		p1.add(new JLabel());
		jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		p1.add(jLabel);
		JPanel jpnl_browser = new JPanel(new BorderLayout());
		jpnl_browser.add(browser, BorderLayout.EAST);
		p1.add(jpnl_browser);
		p1.add(new JLabel());

		p1 = new JPanel(new GridLayout(-1, 1, 4, 6));
		combPnl.add(p1, BorderLayout.EAST);
		p1.add(getGeneListExpCombo());
		p1.add(getGeneListNameText());
		p1.add(getAppendFilterParamsToNameCheck());
		p1.add(getGeneListGroupText());
		p1.add(filePath);
		p1.add(new JLabel());

		this.add(combPnl, BorderLayout.CENTER);

		// add action listener to two radio buttons
		ActionListener listener = new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setSaveToFileComponentsStatus(toFile.isSelected());
			}
		};
		toDB.addActionListener(listener);
		toFile.addActionListener(listener);

		// set action listener to browser
		browser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The chooser opens in the desktop's browsing directory and only fills the path
				// field; nothing is written here.
				JFileChooser dlg = new JFileChooser(ArrayTrackDesk
						.getSharedInstance().getFileBrowsingDir());
				dlg.setDialogTitle("Save Gene List");
				if (dlg.showDialog(ArrayTrackDesk.getSharedInstance(), "Ok") == JFileChooser.APPROVE_OPTION) {
					File f = dlg.getSelectedFile();
					if (f != null)
						filePath.setText(f.getPath());
				}
			}
		});
	}
	
	
	/**
	 * Database-only controls are enabled exactly when file output is off, and the file path and
	 * Browse button exactly when it is on.
	 */
	private void setSaveToFileComponentsStatus(boolean isSaveToFileSelected) {
		geneListExpCombo.setEnabled(!isSaveToFileSelected);
		geneListNameText.setEnabled(!isSaveToFileSelected);
		geneListGroupText.setEnabled(!isSaveToFileSelected);
		jLabel.setEnabled(!isSaveToFileSelected);
		geneListNameLabel.setEnabled(!isSaveToFileSelected);
		putInExpLabel.setEnabled(!isSaveToFileSelected);
		getAppendFilterParamsToNameCheck().setEnabled(!isSaveToFileSelected);
		filePath.setEnabled(isSaveToFileSelected);
		browser.setEnabled(isSaveToFileSelected);
	}
	
	
	/**
	 * This method initializes intMinPassText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getIntMinPassText() {
		if ( intMinPassText== null) {
			intMinPassText= new JTextField();
			intMinPassText.setBounds(204, 34, 35, 18);
		}
		return intMinPassText;
	}



	/**
	 * This method initializes intOpCombo	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getIntOpCombo() {
		if ( intOpCombo== null) {
			intOpCombo= new JComboBox();
			intOpCombo.setBounds(340, 34, 52, 18);
			// Only the four plain comparisons are offered, matching the four cases the intensity
			// filter evaluates; GE is preselected.
			intOpCombo.addItem(Op.GE);
			intOpCombo.addItem(Op.GT);
			intOpCombo.addItem(Op.LE);
			intOpCombo.addItem(Op.LT);
			intOpCombo.setSelectedIndex(0);
		}
		return intOpCombo;
	}

	/**
	 * This method initializes intThresholdText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getIntThreshold() {
		if ( intThresholdText== null) {
			intThresholdText= new JTextField();
			intThresholdText.setBounds(408, 34, 108, 18);
		}
		return intThresholdText;
	}
	/**
	 * This method initializes intRtMinPassText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getIntRtMinPassText() {
		if ( intRtMinPassText== null) {
			intRtMinPassText= new JTextField();
			intRtMinPassText.setBounds(204, 34, 35, 18);
		}
		return intRtMinPassText;
	}

	/**
	 * This method initializes intRtOpCombo	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getIntRtOpCombo() {
		if ( intRtOpCombo== null) {
			intRtOpCombo= new JComboBox();
			intRtOpCombo.setBounds(340, 34, 52, 18);
			// All six operators are offered, including the absolute-value forms that the ratio
			// filter handles; GE is preselected.
			intRtOpCombo.addItem(Op.GE);
			intRtOpCombo.addItem(Op.GT);
			intRtOpCombo.addItem(Op.ABSGT);
			intRtOpCombo.addItem(Op.LE);
			intRtOpCombo.addItem(Op.LT);
			intRtOpCombo.addItem(Op.ABSLT);
			intRtOpCombo.setSelectedIndex(0);
		}
		return intRtOpCombo;
	}

	/**
	 * This method initializes intRtThresholdText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getIntRtThreshold() {
		if ( intRtThresholdText== null) {
			intRtThresholdText= new JTextField();
			intRtThresholdText.setBounds(408, 34, 108, 18);
		}
		return intRtThresholdText;
	}

	/**
	 * This method initializes flagMinPassText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getFlagMinPass() {
		if ( flagMinPassText== null) {
			flagMinPassText= new JTextField();
			flagMinPassText.setBounds(204, 68, 35, 18);
		}
		return flagMinPassText;
	}
	/**
	 * This method initializes flagAcceptListText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getFlagAcceptList() {
		if ( flagAcceptListText== null) {
			flagAcceptListText= new JTextField();
			flagAcceptListText.setBounds(408, 68, 109, 18);
		}
		return flagAcceptListText;
	}
	/**
	 * This method initializes geneListNameText	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getGeneListNameText() {
		if ( geneListNameText== null) {
			geneListNameText= new JTextField();
			geneListNameText.setBounds(216, 133, 155, 19);
		}
		return geneListNameText;
	}
	/**
	 * This method initializes geneListExpCombo	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getGeneListExpCombo() {
		if ( geneListExpCombo== null) {
		 geneListExpCombo= new JComboBox();
		}
		return geneListExpCombo;
	}
	private JLabel getWarningMessageLabel() {
		if ( warningMsgLbl== null) {
			// Starts as two blank lines, which holds space for the two-line warning that
			// setDataSets may put here.
			warningMsgLbl= new JLabel("<html><body> <br> <br></body></html>");
			warningMsgLbl.setBounds(33, 270, 600, 60);
		}
		return warningMsgLbl;
	}
	/**
	 * This method initializes appendFilterParamsToNameCheck	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getAppendFilterParamsToNameCheck() {
		if ( appendFilterParamsToNameCheck== null) {
			 appendFilterParamsToNameCheck= new JCheckBox();
			appendFilterParamsToNameCheck.setBounds(216, 155, 307, 21);
			appendFilterParamsToNameCheck.setText("Auto-append filters summary to name");
			// Selected by default, so getGeneListName appends the filter summary unless the user
			// opts out.
			appendFilterParamsToNameCheck.setSelected(true);
		}
		return appendFilterParamsToNameCheck;
	}
	
	
	
	
	
	
	/**
	 * Pops up a dialog containing the DataFilteringGeneListCreationPanel and runs the process to filter 
	 * the specified datasets and then create a gene list from those that survive the filtering process.
	 * The gene list creation runs on its own thread.
	 */
	public static void promptCreateGeneList( List<DbDataSetDescr> dset_descrs ) {
		try {
			
			// Some array formats may have multi-channel data so we have to support a ch num parameter
			// for that case, but if we have more than one array type, we don't support it currently.
			Set<String> array_types = new HashSet<String>();
			// Reset before the scan, since max_chs is static and would otherwise keep the value
			// from an earlier call.
			max_chs = -1;
			// Stays true unless some dataset has a channel count other than 2; this flag, not
			// max_chs, decides later whether the ratio filter is applied.
			boolean is2ChsArrayType = true;
			for( DbDataSetDescr dset : dset_descrs ) { 
				array_types.add(dset.arrayType());
				if (dset.numChannels() > max_chs) { max_chs = dset.numChannels(); }
				if (dset.numChannels() != 2) { is2ChsArrayType = false; }
			}
			// All datasets must share one array type; otherwise the flow stops before any dialog
			// is shown.
			if (array_types.size() > 1) {
				throw new MixedArrayTypesException((Throwable)null);
			}
			
			
			// Get the user's gene list creation parameters
			final DataFilteringGeneListCreationPanel gl_pnl = new DataFilteringGeneListCreationPanel(); 
			// setDataSets must run before validation or filtering, because the filters compare
			// list sizes against the datasets stored here.
			gl_pnl.setDataSets(dset_descrs);

			// The channel choice is always built but is added to the dialog only when max_chs is
			// 2; its selection becomes ch_to_test: 0 for the average of both channels, or 1 or 2
			// for a single channel.
			final JPanel chs_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT)); 
			final JRadioButton avg_chs_radio = new JRadioButton("Avg of Both Channels");
			final JRadioButton ch1_only_radio = new JRadioButton("Channel 1 Only");
			final JRadioButton ch2_only_radio = new JRadioButton("Channel 2 Only");
			ButtonGroup bg = new ButtonGroup();bg.add(avg_chs_radio);bg.add(ch1_only_radio);bg.add(ch2_only_radio);
			avg_chs_radio.setSelected(true);
			chs_pnl.add(Box.createHorizontalStrut(40));
			chs_pnl.add(new JLabel("Intensities to Test: "));
			chs_pnl.add(avg_chs_radio);chs_pnl.add(ch1_only_radio);
			chs_pnl.add(ch2_only_radio);

			JPanel pnl_chs2 = new JPanel();
			pnl_chs2.setLayout(new BoxLayout(pnl_chs2, BoxLayout.Y_AXIS));
			JPanel pnl_intsRt_def = new JPanel(new FlowLayout(FlowLayout.LEFT));
			String msg_intsRt_def = "<html><body>"+"<Font color=blue>"+"Intensities Ratio = log2(ch1_intensity/ch2_intensity)</Font></body><html>";
			pnl_intsRt_def.add(Box.createHorizontalStrut(40));
			pnl_intsRt_def.add(new JLabel(msg_intsRt_def));
			pnl_chs2.add(chs_pnl);
			pnl_chs2.add(pnl_intsRt_def);

			JPanel pnl = new JPanel(new BorderLayout());
			pnl.add(gl_pnl,BorderLayout.CENTER);
			if (max_chs == 2)
				pnl.add(pnl_chs2, BorderLayout.SOUTH);
			
			int choice;
			// The dialog is shown again after each failed validation; the loop ends on cancel or
			// close, or by break once input is valid, so choice is OK_OPTION after the loop only
			// when the input is valid.
			while( (choice = JOptionPane.showOptionDialog(ArrayTrackDesk.getSharedInstance(), 
					pnl,
					"Create Gene List", 
					JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.PLAIN_MESSAGE, 
					null, 
					null, 
					null)) == JOptionPane.OK_OPTION) 
			{
				if (gl_pnl.validateInputOrComplain()) {
					break;
				}
			}
			
			// User either canceled or clicked "OK" with good input, so carry on...
			if (choice == JOptionPane.OK_OPTION) {
				final String gl_name = gl_pnl.getGeneListName(); // instance member getter method
				final String gl_group = gl_pnl.getGeneListGroup(); // instance member getter method
				// The description records the upper-cased user name, the current time and the
				// filter summary.
				final String gl_description = ArrayTrackDesk.getSharedInstance().getUserNameUpper() + ", " + new Date() + ", " + gl_pnl.getFiltersDescription();

				// determine exp id using gl_pnl.getSelectedExpId()
				final long exp_id = gl_pnl.getSelectedExpId(); // instance member getter method
				// 0 keeps every intensity channel and averages them; 1 or 2 makes createGeneList
				// skip the other channel's columns.
				final int ch_to_test = ch1_only_radio.isSelected()?1:(ch2_only_radio.isSelected()?2:0);

				// Build the conditions filters that will determine which spots get into the list
				final Filter<List<Double>> ints_filter = gl_pnl.getIntensitiesFilter();
				// The ratio filter is built only when every dataset has two channels, even though
				// the ratio row is shown whenever max_chs is 2.
				final Filter<List<Double>> intRts_filter = is2ChsArrayType ? gl_pnl.getIntensitiesRatioFilter() : null;
				final Filter<List<String>> origflags_filter = gl_pnl.getOriginalFlagsFilter();

				// launch separate thread but make sure the Swing Event thread doesn't wait for it, so
				// post a progress dialog on the Event thread, and then write the list on a new thread
				final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Creating Gene List", false);
				prog_dlg.setVisible(true);
				new Thread() { 
					public void run() {
						Connection conn = null;
						boolean committed = false;
						try {
							conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
							// With auto-commit off, the gene list write is one transaction: it is
							// committed only after createGeneList returns. The finally block rolls
							// back whenever committed is still false, including after a cancel or
							// an empty result.
							conn.setAutoCommit(false);
							createGeneList(dset_descrs, ints_filter, ch_to_test, intRts_filter, origflags_filter, exp_id, gl_name, gl_group, gl_description, conn, prog_dlg);
							conn.commit();
							committed = true;
							// The database tree is refreshed only after the commit, so the new
							// list is visible in it.
							ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
							Utils.postDialog("The gene list \"" + gl_name + "\" was created.", "Success", JOptionPane.INFORMATION_MESSAGE);
						}
						catch( SQLException se ) {
							// An error message naming the PK_SIG_GENELIST constraint is reported
							// as a duplicate gene list name; any other database error is shown as
							// is.
							if (se.getMessage() != null && se.getMessage().indexOf("PK_SIG_GENELIST") != -1) { 
								Utils.postDialog("Could not create gene list: a gene list of the same name already exists.", "Name Already Used", JOptionPane.INFORMATION_MESSAGE);
							}
							else {
								Utils.postDialog("Could not create gene list due to error: " + se.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
							}
						}
						catch( EmptyGeneListException egle ) {
							Utils.postDialog("No spots passed the filters.\nA gene list was not created since it would have been empty.", "Empty Gene List", JOptionPane.INFORMATION_MESSAGE);
						}
						catch( UserCanceledException uce ) {
							Utils.postDialog("No changes took effect.", "No Changes", JOptionPane.INFORMATION_MESSAGE);
						}
						catch( MixedArrayTypesException mae ) {
							System.err.println("Huh?  Mixed array types exception after already checked that datasets have common arraytype!?");
							Utils.postDialog("Unexpected error: " + mae, "Error", JOptionPane.ERROR_MESSAGE);
						}
						finally { 
							// The progress dialog is closed on every path, before the rollback and
							// the connection close.
							prog_dlg.postClose();
							try {
								if (! committed && conn != null) {
									conn.rollback();
								}
							}
							catch( SQLException se ) {
								System.err.println( "Error: could not rollback gene list creation transaction: " + se.getMessage() );
								Utils.postDialog("Could not rollback the transaction. Some changes may not have been undone.", "Rollback Ffailure", JOptionPane.ERROR_MESSAGE);
								
							}
							// The connection was opened for this thread alone, so it is closed
							// here whatever happened.
							try { if (conn != null) { conn.close(); } } catch( SQLException se ) { System.err.println( "Couldn't close database connection: " + se.getMessage() ); }
						}
					}
				}.start();
		
			}
		}
		catch( SQLException se ) {
			// Covers database errors while building the panel, such as loading the writable
			// experiments in the constructor; errors on the worker thread are reported there
			// instead.
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Database error in gene list creation panel:" + se, "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch( MixedArrayTypesException mae ) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), 
					"Currently this function does not support mixed array types.\nAll the datasets must have the same array type for this function.", 
					"Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
		}
		catch( InputValidationException ive ) {
			System.err.println("Huh?  Gene list panel OK'd the user input, but got exception when getting the filters: " + ive );
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "One or more values entered could not be understood.", "Bad Input", JOptionPane.INFORMATION_MESSAGE); 
		}
	}
	
	
	/**
	 * Thrown by createGeneList when no row passes the filters, so an empty list is never written;
	 * the worker then rolls back and tells the user.
	 */
	public static class EmptyGeneListException extends Exception { }
	
	
	/**
	 * Runs in three phases: classify the query's columns, scan every row applying the filters,
	 * then write the surviving spots. They go to the file named by gl_name when exp_id is -1,
	 * otherwise into the database as a gene list. It uses the caller's connection and leaves
	 * commit, rollback and closing to the caller. A null filter skips that test, and a null
	 * prog_dlg disables progress and cancellation.
	 */
	protected static void createGeneList( 
			List<DbDataSetDescr> dset_descrs, 
			Filter<List<Double>> ints_filter,
			int int_ch_num_to_test,
			Filter<List<Double>> intRts_filter,
			Filter<List<String>> origflags_filter,
			long exp_id,
			String gl_name,
			String gl_group,
			String gl_description,
			Connection conn,
			ProgressDialog prog_dlg )
	throws SQLException, UserCanceledException, EmptyGeneListException, MixedArrayTypesException
	{
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Build the sql to query the desired columns
			Map<String,Object> output_opts = new HashMap<String,Object>();
			// Asks the factory for intensities, original flag strings, hyb names and every
			// supported spot gene id field, with columns grouped by dataset.
			output_opts.put("include int", new Boolean(true));
			output_opts.put("include orig flag string", new Boolean(true));
			output_opts.put("include hyb name", new Boolean(true));
			output_opts.put("spot fields", new HashSet<String>(SpotGeneIds.getSupportedSpotFields()));
			output_opts.put("group cols by dataset", new Boolean(true));
			WideDataSQLFactory qry_factory = new WideDataSQLFactory(output_opts);
			PostProcessedSQL pp_sql = qry_factory.sqlQueryForDataSetDescrs(dset_descrs);
			
			// Inspect the query provided by the factory to figure out the positions of the various
			// columns of data that we need during iteration.
			Set<Pair<Integer,Integer>> geneid_cixtypecode_pairs = new HashSet<Pair<Integer,Integer>>();
			Set<Integer> origflag_cixs = new HashSet<Integer>();
			Map<DbDataSetDescr,Set<Integer>> int_cixs_by_dset = new HashMap<DbDataSetDescr, Set<Integer>>();
			// Columns are classified once, up front. Those tied to a dataset are flag or intensity
			// columns; the others count as gene id columns when their names are known spot fields,
			// and are ignored otherwise.
			int num_cols = pp_sql.getSourceDataSetDescriptions().size();
			List<WideDataSQLFactory.SelectFieldSpec> fspecs = pp_sql.getSelectFieldSpecs();
			for (int cix = 0; cix < num_cols; cix++) {
				String col_name = (String)pp_sql.getColumnNames().get(cix);
				DbDataSetDescr dset = pp_sql.getSourceDataSetDescription(cix);
				WideDataSQLFactory.SelectFieldSpec fspec = fspecs.get(cix);
				if (dset != null) {
					if (fspec.isFlagColumn()) {
						origflag_cixs.add(cix);
					}
					else if (fspec.getColumnCategory().equals(ExprDataColDescr.ColumnCategory.EXPR_DATA)) {
						// Make sure not to include columns other than the one to test
						int ch_num = fspec.getChannelNum();
						// With channel 1 or 2 chosen, the other channel's intensity columns are
						// skipped, so each dataset keeps only the selected channel; with 0 every
						// channel stays.
						if (int_ch_num_to_test > 0 && int_ch_num_to_test != ch_num) {
							continue;
						}
						Set<Integer> int_cixs = int_cixs_by_dset.get(dset);
						if (int_cixs == null)
							int_cixs_by_dset.put(dset, int_cixs = new HashSet<Integer>());
						int_cixs.add(cix);
					}
					else {
						// A dataset column that is neither a flag nor expression data stops the
						// run, rather than being ignored.
						throw new RuntimeException("Huh? Unrecognized column type in filtering query for column \"" + col_name + "\"");
					}
				}
				else {
					int geneid_typecode = SpotGeneIds.getGeneIdTypeCodeForName(col_name);
					if (geneid_typecode != -1) {
						geneid_cixtypecode_pairs.add(Pair.make(cix,geneid_typecode));
					}
				}
			}
			
			// Cancellation is checked before the query and again for every row; the exception
			// leaves the open transaction for the caller to roll back.
			if (prog_dlg != null && prog_dlg.isCanceled()) { throw new UserCanceledException(); }
			
			// Query the data to get the rows, pass through each row, determine
			// if the row passes, and if it does, store the gene ids of the spot
			stmt = conn.createStatement();
			List<SpotGeneIds> geneids_list = new ArrayList<SpotGeneIds>();
			int row_count = 0;
			rs = stmt.executeQuery( pp_sql.getQuery());
			// Rows are fetched from the driver 500 at a time, since the scan reads every spot.
			rs.setFetchSize(500);
			while( rs.next() ) {
				row_count++;
				// Progress is posted every 100 rows as passed / scanned, for example "37 / 400
				// passed".
				if (row_count % 100 == 0 && prog_dlg != null) {
					prog_dlg.post("" + geneids_list.size() + " / " + row_count + " passed");
				}
				if (prog_dlg != null && prog_dlg.isCanceled()) { throw new UserCanceledException(); }
				
				// extract the relevant values needed for filtering from the current row
				List<Double> int_avals = new ArrayList<Double>();
				List<Double> intRt_vals = new ArrayList<Double>();
				for( DbDataSetDescr dset : dset_descrs ) {
					// Each dataset's intensity is the mean of its selected channel columns; for
					// example, channels 200 and 100 average to 150. A null cell becomes NaN, which
					// makes the mean NaN, so that dataset never counts toward the intensity
					// filter.
					double sum = 0.0;
					int val_count = 0;
					for( int cix : int_cixs_by_dset.get(dset) ) {
						int cnum = cix+1; // result sets use 1-based indexing,but list indexing is 0-based
						double val = rs.getDouble(cnum);
						if (rs.wasNull()) { val = Double.NaN; } // convert null values to NaN for intuitive filtering
						sum += val;
						val_count++;
					}
					double a_val = sum / val_count;
					int_avals.add(Double.valueOf(a_val));
					if (intRts_filter != null) {
						// The first two intensity columns in the set's iteration order are read as
						// channel 1 and channel 2, with NaN when a column is missing. The ratio is
						// log2(ch1/ch2): 400 and 100 give 2, and 100 and 400 give -2.
						Iterator<Integer> it = int_cixs_by_dset.get(dset).iterator();
						it = int_cixs_by_dset.get(dset).iterator();
						double ch1_val = it!=null&&it.hasNext() ? rs.getDouble((it.next()).intValue()+1) : Double.NaN;
						if (rs.wasNull()) { ch1_val = Double.NaN; }
						double ch2_val = it!=null&&it.hasNext() ? rs.getDouble((it.next()).intValue()+1) : Double.NaN;
						if (rs.wasNull()) { ch2_val = Double.NaN; }
						if (ch1_val != Double.NaN && ch2_val != Double.NaN) {
							Double ratio = Math.log(ch1_val/ch2_val) / Math.log(2);
							intRt_vals.add(ratio);
						}
						else {
							intRt_vals.add(Double.valueOf(Double.NaN));
						}
					}
				}
				// A null filter counts as passed. int_avals and intRt_vals follow the order of
				// dset_descrs, one entry per dataset, matching the size check inside each filter.
				boolean ints_pass = ints_filter == null || ints_filter.passes(int_avals);
				boolean intRts_pass = intRts_filter == null || intRts_filter.passes(intRt_vals);
				
				// if intensities already fail to pass filter, no need to look
				// at flag columns, etc... short-circuit as soon as possible
				if (ints_pass && intRts_pass) 
				{
					// if intensities pass filter, check flag columns
					List<String> orig_flags = new ArrayList<String>(); 
					// Flags are read only for rows whose intensities passed, in the iteration
					// order of the flag column set.
					for( int cix : origflag_cixs ) {
						orig_flags.add(rs.getString(cix+1));
					}
					boolean origflags_pass = origflags_filter == null || origflags_filter.passes(orig_flags);
					if (origflags_pass) {
						// A passing spot keeps every recognized gene id column of the row as a
						// string, keyed by its type code.
						SpotGeneIds geneids = new SpotGeneIds();
						for( Pair<Integer,Integer> cix_and_typecode : geneid_cixtypecode_pairs ) {
							int cnum = cix_and_typecode.fst()+1; // result sets use 1-based indexing,but list indexing is 0-based
							int geneid_typecode = cix_and_typecode.snd();
							String geneid_val_str = rs.getString(cnum);
							geneids.set(geneid_typecode, geneid_val_str);
						}
						geneids_list.add(geneids);
					}
				}
			}
			
			// When no spot passed, nothing is written and EmptyGeneListException tells the caller
			// to roll back.
			if (geneids_list.size() > 0) {
				// Use the SignificanceTest mechanism to write the new gene list.
				if (prog_dlg != null)
					prog_dlg.post("Writing new gene list of size " + geneids_list.size());
				List<ISignificanceTestResult> test_res = new ArrayList<ISignificanceTestResult>();
				for( SpotGeneIds gene_ids : geneids_list ) {
					test_res.add(gene_ids.asSignificanceTestResult());
				}
				// exp_id -1 means file output, and gl_name then holds the file path; the group,
				// description, connection and progress dialog are not passed to the file writer.
				if(exp_id==-1L){
					try{
						File file=new File(gl_name);
						//since wrote to file, so no experiment info is saved 
						SignificanceTestResults.writeTestResultsToFile(test_res, null, file, null);
					}catch(IOException ex){
						System.out.println(ex.getMessage());
					}
				}else{
					SignificanceTestResults.createSignificantGeneList(exp_id, gl_name, gl_group, gl_description, test_res, conn, prog_dlg);
				}
				if (prog_dlg != null)
					prog_dlg.post("New gene list written, finishing up...");
			}
			else {
				throw new EmptyGeneListException();
			}
		}
		finally { 
			// Closes the result set before its statement; the connection stays open for the
			// caller's commit or rollback.
			if (rs != null) { rs.close(); }
			if (stmt != null) { stmt.close(); }
		}
	}


	/**
	 * Created on first use like the other field getters; getGeneListGroup reads this field, and it
	 * is disabled in file mode.
	 */
	private JTextField getGeneListGroupText() {
		if ( geneListGroupText== null) {
			geneListGroupText= new JTextField();
			geneListGroupText.setBounds(new Rectangle(289, 196, 197, 25));
		}
		return geneListGroupText;
	}
}
