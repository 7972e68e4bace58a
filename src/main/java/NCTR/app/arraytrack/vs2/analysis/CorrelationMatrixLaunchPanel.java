package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.ExprDataColDescr;
import NCTR.app.arraytrack.vs2.ExpressionDataWriter;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.OldToxDataSelectionPanel;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.app.arraytrack.vs2.SigGeneListFilterPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for launching off a Correlation Matrix analysis.
 *
 */
public class CorrelationMatrixLaunchPanel extends JPanel {
	
	OldToxDataSelectionPanel	toxDataSelectionPanel;
	/**
	 * Flag whether loaded datasets all have a common array type.
	 * This currently governs the gene id types to make available and whether to enable
	 * combining duplicates.
	 */
	boolean						haveCommonArrayType;
	/**
	 * Gene id types to load the data file on.
	 */
	Set<String>					geneIdTypesToLoad;
	/**
	 * Filter - a gene list that defines what genes to include the matrix.
	 */
	SigGeneList					geneListFilter;
	/**
	 * Match field to use if gene list filter is defined.
	 */
	String						geneListFilterMatchField;
	
	JButton						geneListFilterButton;
	JLabel						geneListFilterMatchFieldLabel;
	JButton						launchBtn;
	JLabel						groupCountsLabel;
	JMenuBar					menuBar;
	JCheckBoxMenuItem			subtractBackgroundsCheck;
	JCheckBoxMenuItem			applyLogCheck;
	JCheckBoxMenuItem			excludeNegativelyFlaggedSpotsCheck;
	JComboBox					datasetsMatchFieldCombo;	// only created when datasets span multiple platforms
	JRadioButton				meanOfDuplicatesRadio;
	JRadioButton				medianOfDuplicatesRadio;
	
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Requires at least one dataset description; a null or empty list throws
	 * IllegalArgumentException before any widgets are built.
	 */
	public CorrelationMatrixLaunchPanel(final List<DbDataSetDescr> dset_descrs) throws SQLException {
		super(new BorderLayout());
		if ((dset_descrs == null) || (dset_descrs.size() == 0)) throw new IllegalArgumentException("Data set descriptions required.");

		int max_grps = Integer.MAX_VALUE;	// no limit to number of groups
		toxDataSelectionPanel = new OldToxDataSelectionPanel(dset_descrs, max_grps);
		// When this is true, the match-field combo and the duplicate-combining radios are never
		// created and stay null. When it is false, the gene id type menu is not offered.
		haveCommonArrayType = DbDataSetDescr.getArrayTypes(dset_descrs).size() == 1;
		add(toxDataSelectionPanel, BorderLayout.CENTER);

		// init some defaults for gene id's to attempt to load
		this.geneIdTypesToLoad = new HashSet<String>();
		// These are the default gene id types. LOCUSID, GENENAME and SPOTID are disabled in the
		// menu, so they can never be removed from this set. SPOTID is also appended by
		// getSelectedGeneIdTypes either way.
		this.geneIdTypesToLoad.add("GENEBANKACC");
		this.geneIdTypesToLoad.add("GEN_ID_MFR");
		this.geneIdTypesToLoad.add("LOCUSID");
		this.geneIdTypesToLoad.add("SPOTID");
		this.geneIdTypesToLoad.add("GENENAME");
		this.geneIdTypesToLoad.add("REFSEQ");
		
		JPanel south_pnl = new JPanel(new BorderLayout());
		add(south_pnl, BorderLayout.SOUTH);
		
		JPanel status_pnl = new JPanel(null);
		status_pnl.setLayout(new BoxLayout(status_pnl, BoxLayout.Y_AXIS));
		south_pnl.add(status_pnl, BorderLayout.NORTH);
		JPanel flow_pnl = null;
		
		flow_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		flow_pnl.add(groupCountsLabel = new JLabel("No groups selected."));
		status_pnl.add(flow_pnl);
		JLabel grouping_note_lbl = new JLabel("<html><body>Above you may <em>optionally</em> assign datasets into " +
		"groups here, which will be separated visually in the output matrix. <p>" +
		"Note: If any group assignments are made, then any datasets not assigned to " +
		"a group will ignored.</body></html>");
		grouping_note_lbl.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GREEN.darker().darker()),
				BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		grouping_note_lbl.setPreferredSize(new Dimension(450, 100));
		flow_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		flow_pnl.add(grouping_note_lbl);
		status_pnl.add(flow_pnl);
		
		// Only this branch creates datasetsMatchFieldCombo and the duplicate radios. Code reading
		// them must allow for null when the datasets share one array type.
		if (haveCommonArrayType == false) {
			// multiple platforms among the datasets, create widgets for selecting
			// match field for relating rows between datasets:
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
			flow_pnl.add(new JLabel("Match spots between datasets on "));
			datasetsMatchFieldCombo = new JComboBox(SpotGeneIds.getMatchableSpotFields());
			flow_pnl.add(datasetsMatchFieldCombo);
			status_pnl.add(flow_pnl);
			status_pnl.add(new JSeparator());
			
			meanOfDuplicatesRadio = new JRadioButton("Mean");
			medianOfDuplicatesRadio = new JRadioButton("Median");
			ButtonGroup bg = new ButtonGroup();
			bg.add(meanOfDuplicatesRadio);
			bg.add(medianOfDuplicatesRadio);
			meanOfDuplicatesRadio.setSelected(true);
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(new JLabel("Combine duplicates within datasets by:", SwingConstants.LEFT));
			status_pnl.add(flow_pnl);
			status_pnl.add(meanOfDuplicatesRadio);
			status_pnl.add(medianOfDuplicatesRadio);
			status_pnl.add(new JSeparator());
		}
		
		// filter by genelist options
		flow_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		flow_pnl.add(new JLabel("Only include genes from gene list"));
		flow_pnl.add(geneListFilterButton = new JButton("<all genes>"));
		flow_pnl.add(geneListFilterMatchFieldLabel = new JLabel(""));
		// Uses every dataset passed to the constructor, not just the grouped ones, as the source
		// for gene list matching.
		geneListFilterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				promptSetGeneListFilter(dset_descrs);
			}
		});
		status_pnl.add(flow_pnl);
		
		JPanel btns_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		south_pnl.add(btns_pnl, BorderLayout.SOUTH);
		launchBtn = new JButton("Create Correlation Matrix");
		// Only failures raised on this thread are caught here, such as temp file creation.
		// Failures in the background loading thread are reported inside launchMatrixCreation.
		launchBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					launchMatrixCreation();
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"One or more of the numeric values could not be understood:\n" +
						"Please check the numeric fields for proper formatting.",
						"Invalid Number Entered", JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"There was an error creating the temporary data file: " +
						ioe, "I/O Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		btns_pnl.add(launchBtn);
		
		// Keeps the option states and the group count label in step with every change to the group
		// selections.
		toxDataSelectionPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				enableDisableOptions();
				groupCountsLabel.setText(getGroupCountsDescription());
			}
		});
			
		// Must come after haveCommonArrayType and geneIdTypesToLoad are set, because createMenuBar
		// reads both. It also creates the option checkboxes that launchMatrixCreation reads.
		menuBar = createMenuBar(dset_descrs);
		
		enableDisableOptions();
	}
	
	/**
	 * Assembles data info and launches the creation of the analysis data, which in turn will produce the correlation
	 * matrix shown using the analysis result.
	 * @throws IOException
	 */
	private void launchMatrixCreation() throws IOException {
		// Groups and channel-swap sets are captured here, on the event thread, so the matrix
		// reflects the selections at the moment of launch.
		final List<Set<DbDataSetDescr>> dset_grps = toxDataSelectionPanel.getGroupSelections();
		final Set<DbDataSetDescr> channel_swap_dsets = toxDataSelectionPanel.getDataSetsNeedingChannelSwap();
		// fetch data and write to an intermediate, temporary data file using an ExpressionDataWriter.
		// create a progress dialog to use with the ExpressionDataWriter:
		final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Loading Data", false);
		prog_dlg.setLocationRelativeTo(this);
		prog_dlg.setVisible(true);
		// uses datasets ordered by groups
		final List<DbDataSetDescr> dset_descrs = getGroupOrderedDataSetDescriptions();
		final List<String> sel_geneid_types = getSelectedGeneIdTypes();
		final boolean apply_log = applyLogCheck.isSelected();
		final boolean sub_bgs = subtractBackgroundsCheck.isSelected();
		final boolean exclude_negatively_flagged_spots = excludeNegativelyFlaggedSpotsCheck.isSelected();
		final File data_file = ArrayTrackDesk.getSharedInstance().createTempFile("cmatrix");
		// A log base of 2.0 is passed only when the log option is checked; null means no
		// logarithm.
		final ExpressionDataWriter expr_data_writer = new ExpressionDataWriter(
			dset_descrs, this.geneListFilter, this.geneListFilterMatchField, sel_geneid_types,
			(apply_log ? new Double(2.0) : null), true,  sub_bgs, exclude_negatively_flagged_spots,
			true, true);
		// Data retrieval runs off the event thread so the UI and the progress dialog stay
		// responsive during long database reads.
		new Thread() {
			public void run() {
				try {
					// run the actual data writing process in a separate thread,
					// reporting progress to the user through the progress dialog.
					prog_dlg.post("Retrieving data...");
					OutputStream os = new FileOutputStream(data_file);
					final List<? extends ExprDataColDescr> output_col_specs = expr_data_writer.writeExpressionData(os, prog_dlg);
					// The file must be closed and flushed before CorrelationMatrix reads it back.
					os.close();
					// A user cancel ends the thread without building a matrix. The finally block
					// still closes the progress dialog.
					if (prog_dlg.isCanceled()) {
						return;	// progress dialog was canceled by user.
					}
					prog_dlg.post("Creating correlation matrix...");
					
					// The matrix and its frame are Swing components, so they are built on the
					// event dispatch thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								CorrelationMatrix cm = new CorrelationMatrix(data_file, output_col_specs, dset_grps, channel_swap_dsets);
								CorrelationMatrixPanel cm_pnl = new CorrelationMatrixPanel(cm);
								JInternalFrame fr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(cm_pnl, "Correlation Matrix");
								// These steps run only after showComponentInFrame has produced the
								// frame they adjust and pack.
								cm_pnl.showHeatmapPanel();
								cm_pnl.adjustHeatmapFrame(fr);
								fr.setJMenuBar(cm_pnl.getMenuBar());
								fr.pack();
							} catch (IOException ioe) {
								JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
									"Error reading temporary data file:\n" + ioe.getMessage(),
									"Error Reading File", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
				
				} catch (UserCanceledException e) {
					// user canceled; nothing to display
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Error writing temporary data file:\n" + ioe.getMessage(),
						"Error Writing Data File", JOptionPane.ERROR_MESSAGE);
				} catch (SQLException se) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Database access error:\n" + se.getMessage(),
						"Error Fetching Data", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs on every path, including cancel and errors, so the dialog is always
					// closed.
					if (prog_dlg != null) prog_dlg.postClose();	// close progress dialog
				}
			}
		}.start();
	}

	/**
	 * Builds a list of the selected db dataset descriptions, "ordered" by their group
	 * memberships, which is used since datasets of different groups need to be listed
	 * in groups in the correlation matrix, and passed to the correlation matrix creator.
	 * @return
	 */
	public List<DbDataSetDescr> getGroupOrderedDataSetDescriptions() {
		// With groups {A, B} and {C}, the result is A, B, C. Order within a group follows the
		// Set's iteration order. Datasets outside any group are left out.
		List<Set<DbDataSetDescr>> dset_grps = toxDataSelectionPanel.getGroupSelections();
		int num_grps = dset_grps.size();
		List<DbDataSetDescr> dset_descrs = new ArrayList<DbDataSetDescr>();
		if (num_grps > 0) {
			for (Set<DbDataSetDescr> grp : dset_grps) dset_descrs.addAll(grp);
		} else {	// no groups: all datasets, no ordering
			dset_descrs.addAll(toxDataSelectionPanel.getAllDataSetDescriptions());
		}
		return dset_descrs;
	}

	protected void enableDisableOptions() {
	}
	
	/**
	 * Returns a string describing the groups and their respective counts.
	 */
	public String getGroupCountsDescription() {
		// Two groups of 3 and 2 give "2 groups, sizes = [3, 2]". No groups give "0 groups, sizes =
		// []".
		List<Set<DbDataSetDescr>> grp_sels = toxDataSelectionPanel.getGroupSelections();
		StringBuilder grps_descr_str = new StringBuilder();
		grps_descr_str.append(grp_sels.size() + " groups, sizes = [");
		for (int grp_ix = 0; grp_ix < grp_sels.size(); grp_ix++) {
			if (grp_ix != 0) grps_descr_str.append(", ");
			grps_descr_str.append(grp_sels.get(grp_ix).size());
		}
		grps_descr_str.append("]");
		return grps_descr_str.toString();
	}
	
	/**
	 * Returns the match field selected in the match widget.
	 */
	public String getDataSetsMatchField() {
		// The combo is null when all datasets share one array type, so there is no match field to
		// report.
		if (datasetsMatchFieldCombo != null) {
			return (String)datasetsMatchFieldCombo.getSelectedItem();
		} else {
			return null;
		}
	}
	
	public JMenuBar getMenuBar() {
		return this.menuBar;
	}
	
	/**
	 * Creates the menu bar for the correlation matrix launch panel.
	 * @param all_dset_descrs List of all DB dataset descriptions among the entire set offered
	 * by the tox data set selection panel
	 * @return menu bar to display
	 */
	protected JMenuBar createMenuBar(final List<DbDataSetDescr> all_dset_descrs) {
		// Adds menus to the selection panel's own menu bar and returns that same bar, not a new
		// one.
		JMenuBar mb = toxDataSelectionPanel.getMenuBar();
		
		JMenu geneids_menu = new JMenu("Gene Id's");
		mb.add(geneids_menu);
		if (haveCommonArrayType) {
			ActionListener spot_geneid_toggle_al = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					String gene_id_type = ae.getActionCommand();
					// Removing first and then adding only if checked keeps the set exactly in step
					// with the checkbox state.
					geneIdTypesToLoad.remove(gene_id_type);
					if (((JCheckBoxMenuItem)ae.getSource()).isSelected()) {
						geneIdTypesToLoad.add(gene_id_type);
					}
				}
			};
			JMenu geneids_to_load_menu = new JMenu("Gene Id types to load from the data");
			geneids_menu.add(geneids_to_load_menu);
			// Runs one step past GENEID_NAMES so that SPOTID gets a menu item too.
			for (int i = 0; i < (SpotGeneIds.GENEID_NAMES.length + 1); i++) {
				String spot_geneid_type = (i < SpotGeneIds.GENEID_NAMES.length ?
					SpotGeneIds.GENEID_NAMES[i] : "SPOTID");
				String type_descr = SpotGeneIds.getSpotGeneIdTypeDisplayValue(spot_geneid_type);
				
				JCheckBoxMenuItem geneid_check_mi = new JCheckBoxMenuItem(type_descr);
				if (geneIdTypesToLoad.contains(spot_geneid_type)) geneid_check_mi.setSelected(true);
				geneid_check_mi.setActionCommand(spot_geneid_type);
				geneid_check_mi.addActionListener(spot_geneid_toggle_al);
				geneids_to_load_menu.add(geneid_check_mi);
			// Disabled items keep these types permanently in geneIdTypesToLoad.
			if (spot_geneid_type.equals("LOCUSID") || 
				spot_geneid_type.equals("GENENAME") ||
				spot_geneid_type.equals("SPOTID")) {
				geneid_check_mi.setEnabled(false);	// untoggleable
			}
			}
		}
		JMenuItem genelist_filter_mi = new JMenuItem("Apply gene list as filter...");
		geneids_menu.add(genelist_filter_mi);
		genelist_filter_mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				promptSetGeneListFilter(all_dset_descrs);
			}
		});

		JMenu src_data_opts_menu = new JMenu("Data-Options");
		mb.add(src_data_opts_menu);
		boolean raw_dset_found = false;
		for (DbDataSetDescr dset : all_dset_descrs) {
			// A data type of 0 is treated as a raw dataset.
			if (dset.dataType() == 0) {	// raw dataset
				raw_dset_found = true;
				break;
			}
		}
		subtractBackgroundsCheck = new JCheckBoxMenuItem(
			"Subtract backgrounds when present (raw datasets only)");
		src_data_opts_menu.add(subtractBackgroundsCheck);
		// Background subtraction defaults on only if some raw dataset exists. Otherwise it is
		// forced off and disabled.
		if (raw_dset_found) {
			subtractBackgroundsCheck.setSelected(true);
		} else {
			subtractBackgroundsCheck.setSelected(false);
			subtractBackgroundsCheck.setEnabled(false);
		}
		
		applyLogCheck = new JCheckBoxMenuItem(
			"Apply logarithm to expression values");
		src_data_opts_menu.add(applyLogCheck);
		applyLogCheck.setSelected(true);
		
		excludeNegativelyFlaggedSpotsCheck =
			new JCheckBoxMenuItem("Exclude spots flagged as bad");
		src_data_opts_menu.add(excludeNegativelyFlaggedSpotsCheck);
		excludeNegativelyFlaggedSpotsCheck.setSelected(false);

		return mb;
	}
	
	/**
	 * Gets a list of gene id types in the order they were listed in arrays 'SpotGeneIds.GENEID_NAMES'.
	 */
	public List<String> getSelectedGeneIdTypes() {
		// Keeps the GENEID_NAMES order. For example, a chosen set {REFSEQ, LOCUSID} comes out in
		// whichever order those two appear in GENEID_NAMES, followed by SPOTID.
		List<String> geneid_types = new ArrayList<String>(Arrays.asList(SpotGeneIds.GENEID_NAMES));
		geneid_types.retainAll(this.geneIdTypesToLoad);	// keep in original order
		geneid_types.add("SPOTID");	// (force SPOTID always included)
		return geneid_types;
	}
	
	/**
	 * Throws MixedArrayTypesException if not all 'db_dset_descrs' datasets are of the same array type.
	 * @param db_dset_descrs List of DbDataSetDescr's, all of which are checked to have the same array type.
	 *
	 * @return a common array type
	 *
	 * @throws MixedArrayTypesException If the dataset descriptions do not have a common array type.
	 */
	protected String getCommonArrayType(List<DbDataSetDescr> db_dset_descrs)
																throws MixedArrayTypesException {
		// An empty list is rejected. The first entry's array type must be non-null, since every
		// other entry is compared against it with equals.
		if (db_dset_descrs.size() == 0) throw new IllegalArgumentException("No datasets passed");
		String first_arraytype = db_dset_descrs.get(0).arrayType();
		for (DbDataSetDescr dset : db_dset_descrs) {
			if (!first_arraytype.equals(dset.arrayType())) {
				throw new MixedArrayTypesException("Correlation Matrix expects datasets to have common array type.");
			}
		}
		return first_arraytype;
	}
	
	/**
	 * Runs a modal genelist selection dialog for choosing a gene list to filter by.
	 */
	protected void promptSetGeneListFilter(List<DbDataSetDescr> dset_descrs) {
		// The match field is chosen in this order: the current filter's field, then the dataset
		// match field from the combo, then SPOTID.
		String match_field = (this.geneListFilter != null ? geneListFilterMatchField
																			: (getDataSetsMatchField() != null
																			? getDataSetsMatchField() : "SPOTID"));
		Pair<SigGeneList, String> gl_and_matchfield =
									SigGeneListFilterPanel.promptGetGeneListAndMatchField(dset_descrs,
									this.geneListFilter, match_field, SigGeneListFilterPanel.SourcesOption.DB_ONLY);
		// A null result means the dialog was cancelled, and the existing filter is kept. A
		// returned pair with a null gene list clears the filter.
		if (gl_and_matchfield == null) return;	// cancelled

		this.geneListFilter = gl_and_matchfield.fst();
		this.geneListFilterMatchField = gl_and_matchfield.snd();
		geneListFilterButton.setText(this.geneListFilter == null ? "<all genes>"
							: this.geneListFilter.getBriefIdentifyingString());
		if (this.geneListFilter == null) {
			geneListFilterMatchFieldLabel.setText("");
		} else {
			geneListFilterMatchFieldLabel.setText(", matching on " + this.geneListFilterMatchField);
		}
	}
	
} // end class CorrelationMatrixLaunchPanel
