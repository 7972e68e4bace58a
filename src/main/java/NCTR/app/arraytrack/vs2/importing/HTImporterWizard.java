/*
 * Runs a three-step Swing wizard that batch-imports hybridization, proteomics or metabolomics info
 * into the database. Step 1 picks the experiment, array type, species, assay and insert or update
 * mode. Step 2 loads a spreadsheet into a preview table and maps its columns, or quoted constants,
 * onto database fields. Step 3 turns those mappings into an importer or updater task and shows its
 * preview. Mapping rows live in colsToIdentify and colsToIdentifyList, whose order matches the
 * rows of colsToChoosePanel. Settings can be saved to and reloaded from key=value .bconf files,
 * and new experiments can be created along the way.
 */
package NCTR.app.arraytrack.vs2.importing;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTypeData;
import NCTR.app.arraytrack.vs2.ExpItem;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.utilities.JComboBoxWithComplexItems;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpWizard;
import NCTR.database.schema.Schema;
import NCTR.util.FileUtilities;
import NCTR.util.IntVector;
import NCTR.util.swing.wizard.Wizard;
import NCTR.util.swing.wizard.WizardPanelDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Serves as the ItemListener and ActionListener for most of its own controls. actionPerformed
 * dispatches on action-command strings, so the prefixes below also act as routing keys. After the
 * prefix, the command carries the id of the field that a button belongs to.
 */
public class HTImporterWizard implements ItemListener, ActionListener {

	/**
	 * Shared instance returned by getHTImporterWizardInstance and replaced by getExpIdByUserGroup.
	 * inputNewExpSimpleTox closes the dialog of whatever instance this holds.
	 */
	private static HTImporterWizard ht_wizard;
	/**
	 * Set only on the experiment-selection path. getExpIdByUserGroup reads the user's button
	 * choice from it after its dialog closes.
	 */
	protected JOptionPane op_pane;
	
	protected Wizard wizard;
	protected JDialog wizardDlg;
	/**
	 * Kept so the array-type listener can ask step 2 to relabel itself and rebuild its mapping
	 * rows.
	 */
	Step2Des step2;

	// HybInfo page
	File hybInfoFile;
	/**
	 * Tab-separated copy of hybInfoFile, and the file that loadHybInfoTable actually reads. Null
	 * means it still has to be produced from the chosen file.
	 */
	File hybInfoTextFile;
	/**
	 * Header line found by the last loadHybInfoTable. Null when the file is treated as having no
	 * header row; columns are then named 1, 2, 3 and so on.
	 */
	String colHdrsLine;
	JComboBox delimCombo;
	/**
	 * Handed to FileUtilities.readColumnHeadersLine when the header line is auto-detected.
	 */
	int minDelimsExpectedInDataRow;
	int lineNumberOfFirstRow;

	JComboBox arrayTypeCombo;
	JRadioButton species_hu;
	JRadioButton species_rt;
	JRadioButton species_ms;
	JRadioButton species_ot;
	JRadioButton assay_vo;
	JRadioButton assay_vt;
	/**
	 * A single panel, created on first use and reused by every celldatafilename row. A Swing
	 * component has only one parent, so adding it to a new row moves it there.
	 */
	JPanel affyCellPanel; // for Mas5 parameter input
	JTable hybInfoTable;
	JPanel colsToChoosePanel;
	JScrollPane colsToChooseScroller;
	JTextField dataFileDirField;
	JTextField hybFileField;

	// Data file pane
	String missingPath = "";

	/**
	 * Non-null once a configuration was loaded. While it is null, the Browse buttons use an
	 * in-memory StatefulFileChooser instead of starting at the text-field path.
	 */
	File configFile;

	// internal state
	Map<String, ColumnToIdentify> colsToIdentify;
	/**
	 * Row ids in display order. Index i here is also child i of colsToChoosePanel, which
	 * removeColumnForUserToIdentify relies on; the map above gives the ColumnToIdentify for each
	 * id.
	 */
	List<String> colsToIdentifyList;
	Icon checkIcon;
	Icon xIcon;
	Icon downarrowIcon;
	Icon requiredArrowIcon;

	JDialog parentDialog;
	JFrame parentFrame;
	JInternalFrame parentInternalFrame;
	JComboBox expNameCombo;
	JComboBox userGrpCombo;
	String userGrpName;
	String arrayTypeName;
	String platformType;
	/**
	 * -1 means no experiment has been chosen. passRequirement and the constructor's finish loop
	 * both refuse to go on while it stays -1.
	 */
	long expId = -1;
	File dataFilesDir;
	/**
	 * 1 or 2, read from the array-type map. With 2, channel-specific fields get both a <1> and a
	 * <2> row.
	 */
	int channel = 2;
	/**
	 * Static, so the last browsed directory carries over to later wizard instances. It starts at
	 * the user's home directory.
	 */
	static String fileBrowsingDir;
	String userName;

	/**
	 * Ids whose rows show the required arrow instead of a delete button. Each must be filled in
	 * before passRequirement lets the preview run.
	 */
	List<String> requiredFieldList;
	/**
	 * Table names offered in the More DB Fields dialog. The species and assay radios swap the info
	 * and treatment/dose tables in and out of this list.
	 */
	List<String> tableNameList;
	/**
	 * Dose rows used for the in-vivo assay. vitroList is the in-vitro counterpart that
	 * itemStateChanged swaps in, one entry per channel for each field.
	 */
	List<String> vivoList;
	List<String> vitroList;
	/**
	 * Position where itemStateChanged starts inserting replacement dose rows. It is advanced once
	 * for each inserted row.
	 */
	int assayIx = -1;

	JTable previewDataTable;
	JPanel previewPanel;
	/**
	 * Filled with the task's HTML preview warnings and errors when step 3 is shown.
	 */
	JLabel previewWarningsLabel;

	/**
	 * Built by previewAssignment. The constructor launches it after the wizard finishes, and
	 * PreviewTableDialog can launch it as well.
	 */
	AsyncImporterTask theTask;
	/**
	 * When selected, previewAssignment builds an HTUpdater instead of an HTImporter.
	 */
	JRadioButton updateModeRadio;
	JRadioButton insertModeRadio;
	
	JPanel dataDirPnl;

	/**
	 * Experiments created during this session. Any entry here makes finish, cancel or close
	 * refresh the database tree, and selecting one of them forces insert mode.
	 */
	Set<Long> newlyCreatedExpIds = new HashSet<Long>();
	
	/**
	 * Each action command is this prefix followed by the full field id. The unassign and delete
	 * prefixes have no colon, so the id starts right after the prefix text.
	 */
	protected static final String ASSIGN_COL_ACTIONCMD_PREFIX = "assigncol:";
	protected static final String UNASSIGN_COL_ACTIONCMD_PREFIX = "unassigncol";
	protected static final String PREVIEW_COL_ACTIONCMD_PREFIX = "previewcol:";
	protected static final String DELETE_COL_ACTIONCMD_PREFIX = "deletecol";
	/**
	 * The step-1 button and actionPerformed use these to open or save a .bconf configuration.
	 */
	protected static final String OPEN_CONFIG_FILE = "openconfigfile";
	protected static final String SAVE_CONFIG_FILE = "saveconfigfile";
	protected static final String OPEN_HYBFILE_CMD = "open hyb file";
	protected static final String OPEN_DBFIELDS_CMD = "open db fields";
	protected static final String USER_SELECT_FIRST_DATA_ROW_CMD = "sel first data row";
	protected static final String PREVIEW_COL_CMD = "preview assignment";
	/**
	 * Maximum number of data lines that loadHybInfoTable reads into the on-screen table.
	 */
	protected static final int PREVIEW_LINES = 250;
	/**
	 * Also used as the text-field width, in columns, for the celldatafilename row.
	 */
	protected static final int PREVIEW_ASSIGN_DATA_ROW = 10;
	/**
	 * Default minimum delimiter count handed to the header detector.
	 */
	protected static final int DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW = 0;
	/**
	 * Line-length limit handed to FileUtilities.readColumnHeadersLine.
	 */
	protected static final int MAX_POSSIBLE_LINE_LENGTH = 4096;

	/**
	 * Fields every import must map. A <1> or <2> suffix ties a field to channel 1 or 2; both
	 * channel-2 ids contain "2", so the single-channel branch of the array-type listener drops
	 * them.
	 */
	String[] required_field = {"HYBRIDIZATION.hybname", 
			                   "SAMPLE.samplename<1>",
			                   "HYBRIDIZATION.labelname1",
			                   "SAMPLE.samplename<2>",
			                   "HYBRIDIZATION.labelname2"
								};
	



	/**
	 * Shared by the label combos. Choosing "--New" asks for a name, stores it under the combo's
	 * name through Utils.addComboItem so later loads list it, then adds and selects it. A blank
	 * name or Cancel returns the combo to its first entry.
	 */
	protected ActionListener new_item_listener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			JComboBox o = (JComboBox) ae.getSource();
			String s = (String) o.getSelectedItem();
			if (s != null && s.equals("--New")) {
				String newItem = (String) JOptionPane.showInputDialog(wizardDlg, "New Item Name:");
					if (newItem != null && newItem.trim().length() > 0) {
						String key = newItem.trim();
						Utils.addComboItem(o.getName(), key);
						o.addItem(key);
						o.setSelectedItem(key);
					} else {
						o.setSelectedIndex(0);
					}
			}
		}
	};

	// Constructors ////////////////////////////////////////
	public HTImporterWizard() {
		// Starts with no group filter and no preselected experiment.
		this(null, -1);
	}

	public HTImporterWizard(String user_grp_name, long expid) {
		this(user_grp_name, expid, true);
	}

	/**
	 * With show_dialog false, only the field lists and icons are set up, which is all
	 * getExpIdByUserGroup needs. Otherwise the wizard is built and shown modally right here, so
	 * the constructor does not return until the user finishes or leaves.
	 */
	public HTImporterWizard(String user_grp_name, long expid, boolean show_dialog) {
		if (user_grp_name != null) {
			userGrpName = user_grp_name;
		}

		expId = expid;
		// Default until an array type is chosen. The step-2 panel reads it when it is built, so it
		// must be set before the panels are created.
		platformType = "MicroArray";

		if (fileBrowsingDir == null) {
			fileBrowsingDir = System.getProperty("user.home");
		}

		this.colsToIdentify = new HashMap<String, ColumnToIdentify>();
		this.colsToIdentifyList = new ArrayList<String>();

		this.requiredFieldList = new ArrayList<String>();

		for (int i = 0; i < required_field.length; i++) {
			requiredFieldList.add(required_field[i]);
		}

		// These two lists replace each other when the assay radio changes.
		vivoList = new ArrayList<String>();
		vivoList.add("VIVODOSE.compoundname<1>");
		vivoList.add("VIVODOSE.compoundname<2>");
		vivoList.add("VIVODOSE.doseamount<1>");
		vivoList.add("VIVODOSE.doseamount<2>");
		vivoList.add("VIVODOSE.schedule<1>");
		vivoList.add("VIVODOSE.schedule<2>");

		vitroList = new ArrayList<String>();
		vitroList.add("VITRODOSE.compoundname<1>");
		vitroList.add("VITRODOSE.compoundname<2>");
		vitroList.add("VITRODOSE.concentration<1>");
		vitroList.add("VITRODOSE.concentration<2>");
		vitroList.add("VITRODOSE.exposuretime<1>");
		vitroList.add("VITRODOSE.exposuretime<2>");

		// The starting tables match the default radios, Rat and vivo. itemStateChanged keeps the
		// list in step with later choices.
		String[] table_names = {"HYBRIDIZATION", "SAMPLE", "IMAGE", "ARRAYRAWDATA","RODENTINFO", "VIVOTRT", "VIVODOSE"};

		tableNameList = new ArrayList<String>();
		for (int i = 0; i < table_names.length; i++) {
			tableNameList.add(table_names[i]);
		}

		this.minDelimsExpectedInDataRow = DEFAULT_MIN_DELIMS_EXPECTED_IN_DATA_ROW;
		this.lineNumberOfFirstRow = 0;

		this.xIcon = ImageIcons.getXxIcon();
		this.requiredArrowIcon = ImageIcons.getRightArrowIcon();
		this.downarrowIcon = ImageIcons.getRedDownArrowIcon();

		// Returns before any wizard window or panel is built.
		if (!show_dialog) {
			return;
		}

		// The overrides offer to save a configuration on close or cancel, where answer 0 is the
		// Yes button. They refresh the database tree when this session created experiments.
		this.wizard = new Wizard(ArrayTrackDesk.getSharedInstance()) {
			@Override
			public void windowClosing(WindowEvent e) {
				int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), "Do you want to save configration file for future auto-loading and reference");
				if (answer == 0) {
					HTImporterWizard.this.saveConfigFile();
				}
				
				setReturnCode(1);
				if (newlyCreatedExpIds.size() > 0) {
					ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
				}

			}

			@Override
			public void aboutCancelWizard() {
				int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), "Do you want to save configration file for future auto-loading and reference");
				if (answer == 0) {
					HTImporterWizard.this.saveConfigFile();
				}

				if (newlyCreatedExpIds.size() > 0) {
					ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
				}
				
			}

			@Override
			public void aboutFinishWizard() {
				if (newlyCreatedExpIds.size() > 0) {
					ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
				}

			}
		};

		this.wizardDlg = wizard.getDialog();

		this.wizardDlg.setTitle("Batch Import");
		JButton help_button = new JButton("Help");
		wizard.addButton(help_button);
		help_button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				JLabel help_label = new JLabel();
				help_label.setIcon(ImageIcons.getHelpBatchImportIcon());
				JScrollPane help_scroller = new JScrollPane(help_label);
				help_scroller.setPreferredSize(new Dimension(700, 600));
				help_scroller.setMinimumSize(new Dimension(700, 600));
				JOptionPane.showMessageDialog(wizardDlg, help_scroller, "Batch Import Help", JOptionPane.INFORMATION_MESSAGE);				
			}
		});

		// Step 1 must be built first. Step 2's panel reads insertModeRadio, and setExpId below
		// needs the expNameCombo that step 1 creates.
		WizardPanelDescriptor step1 = new Step1Des();
		wizard.registerWizardPanel(Step1Des.IDENTIFIER, step1);

		this.step2 = new Step2Des(this);
		wizard.registerWizardPanel(Step2Des.IDENTIFIER, step2);

		WizardPanelDescriptor step3 = new Step3Des();
		wizard.registerWizardPanel(Step3Des.IDENTIFIER, step3);

		// Preselects the experiment passed in, when that experiment is in the combo.
		setExpId(expid);
		wizard.setCurrentPanel("Step1");

		int ret;
		// Re-shows the wizard after each OK until the task has no errors and the experiment, array
		// type and a non-empty preview are all present. Only then is the task launched. The loop
		// ends on that launch or on any return other than OK.
		while ((ret = wizard.showModalDialog()) == JOptionPane.OK_OPTION) {

			// theTask exists only after step 3 has run previewAssignment.
			String errors_html = theTask != null ? theTask.getErrorsHtml() : null;
			if (errors_html != null) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), new JLabel(errors_html));
			} else if (this.expId == -1 || this.arrayTypeName == null || previewDataTable == null || previewDataTable.getRowCount() < 1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please make sure the experiment, array type, and import data spreadsheet are provided.");
			} else {
				int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), "Before importing, do you want to save the configuration file for future auto-loading and reference?");
				if (answer == 0) {
					saveConfigFile();
				}
				// The task is launched only after the modal wizard has closed.
				theTask.launch();
				 
				break;
			}

		}

	}

	/**
	 * Lazily creates one default instance. The no-arg constructor shows the whole wizard modally,
	 * so the first call blocks until the wizard closes.
	 */
	public static HTImporterWizard getHTImporterWizardInstance() {
		if (ht_wizard == null) {
			ht_wizard = new HTImporterWizard();
		}

		return ht_wizard;
	}

	// the step 1 panel
	public JPanel getStep1Panel() {
		// Builds the experiment, array-type, species, assay and insert/update controls and wires
		// their listeners. Step1Des calls this once, before step 2 exists.
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));

		String html = "Please Fill Out Experiment Information: ";
		JLabel label = new JLabel(html, SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(SwingConstants.HORIZONTAL));

		JButton config_button = new JButton("Open Configuration");
		config_button.setActionCommand(OPEN_CONFIG_FILE);
		config_button.addActionListener(this);
		JPanel c_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		c_panel.add(new JLabel("  If you have configuration file, load it to auto fill."));
		c_panel.add(config_button);

		this.expNameCombo = new JComboBox();
		expNameCombo.addItem(ExpItem.SELECT);
		expNameCombo.addItem(ExpItem.NEW);
		JPanel exp_combo_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		exp_combo_panel.add(new JLabel("Experiment Name :"));
		exp_combo_panel.add(expNameCombo);

		// Adds the readable experiments after the two placeholder entries, filtered by userGrpName
		// when one is set.
		loadExpCombo();

		expNameCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				// Picking NEW opens the non-modal creation dialog. expId changes only when that
				// dialog saves, so the mode check below reads whatever expId holds at this moment.
				if (expNameCombo.getSelectedItem().equals(ExpItem.SELECT)) {
					return;
				}

				if (expNameCombo.getSelectedItem().equals(ExpItem.NEW)) {
					inputNewExp();
				} else {
					expId = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
				}
				
				// A freshly created experiment has no existing data to update, so update mode is
				// disabled and insert mode is forced.
				boolean exp_is_new = newlyCreatedExpIds.contains(expId);
				updateModeRadio.setEnabled(!exp_is_new);
				insertModeRadio.setEnabled(!exp_is_new);
				if (exp_is_new) {
					insertModeRadio.setSelected(true);
				}
				

			}
		});

		this.arrayTypeCombo = new JComboBox();

		JPanel array_type_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		array_type_panel.add(new JLabel("Array Type Name :"));
		array_type_panel.add(arrayTypeCombo);

		this.species_hu = new JRadioButton("Human");
		this.species_ms = new JRadioButton("Mouse");
		this.species_rt = new JRadioButton("Rat", true);
		this.species_ot = new JRadioButton("Others");

		species_hu.addItemListener(this);
		species_ms.addItemListener(this);
		species_rt.addItemListener(this);
		species_ot.addItemListener(this);

		ButtonGroup group_s = new ButtonGroup();
		group_s.add(species_rt);
		group_s.add(species_ms);
		group_s.add(species_hu);
		group_s.add(species_ot);

		JPanel species_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		species_panel.add(new JLabel("Species  : "));
		species_panel.add(species_hu);
		species_panel.add(species_ms);
		species_panel.add(species_rt);
		species_panel.add(species_ot);

		assay_vo = new JRadioButton("vivo", true);
		assay_vt = new JRadioButton("vitro");
		assay_vo.addItemListener(this);
		assay_vt.addItemListener(this);

		ButtonGroup group_a = new ButtonGroup();
		group_a.add(assay_vo);
		group_a.add(assay_vt);

		JPanel assay_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		assay_panel.add(new JLabel("Assay   : "));
		assay_panel.add(assay_vo);
		assay_panel.add(assay_vt);
		
		
		// add update mode radios UI
		JPanel update_mode_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The null layout is replaced right after by a vertical BoxLayout. The titled border
		// groups the two mode radios.
		JPanel update_mode_inner_pnl = new JPanel(null);
		update_mode_pnl.add(update_mode_inner_pnl);
		update_mode_inner_pnl.setBorder(BorderFactory.createTitledBorder("Inserts or Updates?"));
		update_mode_inner_pnl.setLayout(new BoxLayout(update_mode_inner_pnl, BoxLayout.Y_AXIS));
		
		insertModeRadio = new JRadioButton("Insert new datas, with no updates of existing data");
		updateModeRadio = new JRadioButton("Only update existing hybridizations and samples, ignoring intensity datas and images");
		update_mode_inner_pnl.add(insertModeRadio);
		update_mode_inner_pnl.add(updateModeRadio);
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(insertModeRadio);
		bg.add(updateModeRadio);
		insertModeRadio.setSelected(true);
		
		// The data-directory controls matter only for inserts, since update mode ignores intensity
		// data and images. The null check covers clicks made before step 2 has built dataDirPnl.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (dataDirPnl == null) {return;}
				System.out.println("Setting dataDirPnl components enabled => " + insertModeRadio.isSelected());
				for (Component c : dataDirPnl.getComponents()) {
					c.setEnabled(insertModeRadio.isSelected());
				}
			}
		};
		
		updateModeRadio.addActionListener(al);
		insertModeRadio.addActionListener(al);
		
		// Step 1 may be built with an expId passed in. If that id was created in this session, the
		// mode radios start out disabled.
		updateModeRadio.setEnabled(!newlyCreatedExpIds.contains(this.expId));
		insertModeRadio.setEnabled(!newlyCreatedExpIds.contains(this.expId));
		
		// end - add update mode radios UI
		

		arrayTypeCombo.addItem("--Select--");
		// Maps each array-type name to its channel count, which drives the row changes when a type
		// is picked.
		final Map<String, Integer> array_type_map = Utils.loadArrayTypeCombo(arrayTypeCombo);
		// Changing the array type resets every mapping. updataDisplay rebuilds the default rows,
		// then this listener adjusts them for the channel count and for the cell-file and raw-file
		// rows of the chosen type.
		arrayTypeCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				String s = (String) arrayTypeCombo.getSelectedItem().toString();

				if (s.equals("--Select--")) {
					return;
				}

				arrayTypeName = s;
				channel = ((Integer) array_type_map.get(s)).intValue();
				
				// Types for which isAffyArrayType is true need a local BioConductor. The user may
				// install it now, and the import should wait until the install has finished.
				if (IntensityDataImporter.isAffyArrayType(arrayTypeName) && 
						ArrayTrackDesk.getSharedInstance().getBioCLocation() == null) {
					 int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							                           "Importing Affymetrix data requires a BioConductor installation.\n" +
					                                   "Click OK to install BioConductor locally now (~130Mb download).\n\n" +
					                                   "Please wait for the install to complete before launching the import process.");
					 if (opt == JOptionPane.YES_OPTION) {
						 BioCInstaller.launchBioCInstaller();
					 }
				}
				
				platformType = ArrayTypeData.getPlatformType(arrayTypeName);

				// Rebuilds the default rows, so any assignment made before the array type changed
				// is lost.
				step2.updataDisplay();
				// update column allocations based on channel dual-/single
				if (channel == 1) {
					ArrayList<String> al = new ArrayList<String>();
					Iterator it = colsToIdentify.keySet().iterator();
					while (it.hasNext()) {
						String btn_name = (String)it.next();
						if (btn_name.indexOf("2") != -1) {
							al.add(btn_name);
						}
					}
					for (String ss : al) {
						removeColumnForUserToIdentify(ss);
					}
				} else if (channel == 2) {
					ArrayList<String> al = new ArrayList<String>();
					Iterator it = colsToIdentify.keySet().iterator();
					while (it.hasNext()) {
						String btn_name = (String)it.next();
						if (btn_name.endsWith("1") || btn_name.endsWith("<1>")) {
							al.add(btn_name);
						}
					}
					for (String ss : al) {
						int x = colsToIdentifyList.indexOf(ss);
						ss = ss.replace("1", "2");
						addColumnForUserToIdentify(ss, false, x + 1);
					}
				}
				// -1 when the raw-data row has been deleted; the file rows are then left alone.
				int x = colsToIdentifyList.indexOf("ARRAYRAWDATA.rawdatafilename");
				if (x != -1) {
					// For these types, the description defaults to 'Mas5' and a celldatafilename
					// row is inserted just above the raw-data row. The raw row's label changes to
					// probesetfilename but its id stays the same, so mappings still key on
					// rawdatafilename.
					if (IntensityDataImporter.isAffyArrayType(arrayTypeName)) {
						ColumnToIdentify col = (ColumnToIdentify)colsToIdentify.get("ARRAYRAWDATA.description");
						((JTextField)col.getStatusPanel().getComponent(0)).setText("'Mas5'");
						addColumnForUserToIdentify("ARRAYRAWDATA.celldatafilename", false, x);
						ColumnToIdentify raw_data_col = (ColumnToIdentify)colsToIdentify.get("ARRAYRAWDATA.rawdatafilename");
						String raw_str = raw_data_col.getAssignmentButton().getText();
						raw_str =  raw_str.replace("rawdatafilename", "probesetfilename");
						raw_data_col.getAssignmentButton().setText(raw_str);
					} else if (!IntensityDataImporter.isAffyArrayType(arrayTypeName)) {
						ColumnToIdentify col = (ColumnToIdentify)colsToIdentify.get("ARRAYRAWDATA.description");
						
						if (platformType.equalsIgnoreCase("Proteomics")) {
							((JTextField)col.getStatusPanel().getComponent(0)).setText("'peptide'");
						} else {
							((JTextField)col.getStatusPanel().getComponent(0)).setText("'raw'");
						}
						
						x = colsToIdentifyList.indexOf("ARRAYRAWDATA.celldatafilename");
						
						if (x != -1) {
							removeColumnForUserToIdentify("ARRAYRAWDATA.celldatafilename");
						}
						ColumnToIdentify raw_data_col = (ColumnToIdentify)colsToIdentify.get("ARRAYRAWDATA.rawdatafilename");					
						String raw_str = raw_data_col.getAssignmentButton().getText();
						raw_str =  raw_str.replace("probesetfilename", "rawdatafilename");
						raw_data_col.getAssignmentButton().setText(raw_str);
					}
				}
			}
		});
		
		options_panel.add(c_panel);
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));

		options_panel.add(exp_combo_panel);
		options_panel.add(array_type_panel);
		options_panel.add(species_panel);
		options_panel.add(assay_panel);
		options_panel.add(update_mode_pnl);

		JPanel main_panel = new JPanel();
		main_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel icon_label = new JLabel();
		icon_label.setIcon(ImageIcons.getWizardIcon());
		icon_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));

		JPanel sed_panel = new JPanel();
		sed_panel.add(options_panel, BorderLayout.NORTH);

		main_panel.add(icon_label);
		main_panel.add(sed_panel);

		return main_panel;
	}

	/**
	 * Step-2 panel whose title and file label follow platformType. Step2Des wraps it, and
	 * updateDisplay relabels it when the array type changes.
	 */
	protected class step2Panel extends JPanel {
		static final String step2Title = "Map Hybridization Info File To Database ";
		static final String step2Title_proteomics = "Map Proteomics Info File To Database ";
		static final String step2Title_metabolomics = "Map Metabolomics Info File To Database ";
		static final String hybInfoFileTitle = "Hybridization      Information      File   : ";
		static final String assayInfoFileTitle = "Assay      Information      File   : ";

		JLabel label;
		JLabel labFileBrowse2;

		/**
		 * al receives the Browse, delimiter and DB-fields events. The panel reads insertModeRadio,
		 * so step 1 must already exist.
		 */
		public step2Panel(HTImporterWizard al) {
			super();

			JPanel options_panel = new JPanel();
			options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));

			String html = step2Title;
			String strFileBrowse2 = hybInfoFileTitle;
			
			if (platformType.equalsIgnoreCase("Proteomics")) {
				html = step2Title_proteomics;
				strFileBrowse2 = assayInfoFileTitle;
			} else if (platformType.equalsIgnoreCase("Metabolomics")) {
				html = step2Title_metabolomics;
				strFileBrowse2 = assayInfoFileTitle;
			}

			this.label = new JLabel(html, SwingConstants.LEFT);
			this.label.setFont(new Font("Arial Black", Font.BOLD, 14));
			this.label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
			JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			title_panel.add(this.label);
			options_panel.add(title_panel);
			options_panel.add(new JSeparator(SwingConstants.HORIZONTAL));

			dataFileDirField = new JTextField(20);
			JButton data_dir_btn = new JButton("Browse");
			// Picks the root directory of the raw data files. The chosen path also becomes the
			// shared browsing directory.
			data_dir_btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					JFileChooser file_dlg = new JFileChooser(dataFileDirField.getText());
					 
					if (configFile == null) {
						file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
					}
					file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					file_dlg.setDialogTitle("Choose Data File Root Directory for Importing");

					if (file_dlg.showOpenDialog(wizardDlg) == JFileChooser.APPROVE_OPTION) {
						String data_file_path = file_dlg.getSelectedFile().getPath();
						dataFileDirField.setText(data_file_path);
						dataFilesDir = new File(data_file_path);
						HTImporterWizard.fileBrowsingDir = data_file_path;
					}
				}
			});

			dataDirPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			dataDirPnl.add(new JLabel("Array Raw Data Files Root Directory  : "));
			dataDirPnl.add(dataFileDirField);
			dataDirPnl.add(data_dir_btn);
			
			// The controls start enabled only in insert mode, matching the step-1 radio listener.
			for (Component c : dataDirPnl.getComponents()) {
				c.setEnabled(insertModeRadio.isSelected());
			}

			
			hybFileField = new JTextField(20);
			JButton open_hybinfo_btn = new JButton("Browse");
			open_hybinfo_btn.setActionCommand(OPEN_HYBFILE_CMD);
			open_hybinfo_btn.addActionListener(al);

			// Editable so any separator can be typed. "<tab>" is turned into a tab character when
			// the file is read, and selecting an item reloads the table through itemStateChanged.
			delimCombo = new JComboBox(new Object[]{"<tab>", "~", "|", ","});
			delimCombo.setBorder(new TitledBorder("Field Separator"));
			delimCombo.setEditable(true);
			delimCombo.setSelectedIndex(0);
			delimCombo.addItemListener(al);

			JPanel btn_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			labFileBrowse2 = new JLabel(strFileBrowse2);
			btn_panel.add(labFileBrowse2);
			btn_panel.add(hybFileField);
			btn_panel.add(open_hybinfo_btn);

			JButton db_btn = new JButton("More DB Fields");
			db_btn.setActionCommand(OPEN_DBFIELDS_CMD);
			db_btn.addActionListener(al);
			JLabel instructionsLabel = new JLabel("<html><body>For each column description below, select a table column above and click the description <br>button to make the assignment. To add more database fields, click right button</body></html>");
			JPanel instruction_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			instruction_panel.add(new JLabel(downarrowIcon));
			instruction_panel.add(instructionsLabel);
			instruction_panel.add(db_btn);

			JPanel users_choice_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			// Read-only. Selection works on columns so the assign buttons can read the chosen
			// columns; only the first-data-row dialog switches it to row selection.
			hybInfoTable = new JTable() {
				public boolean isCellEditable(int rix, int cix) {
					return false;
				}
			};
			hybInfoTable.setColumnSelectionAllowed(true);
			hybInfoTable.setRowSelectionAllowed(false);
			hybInfoTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			hybInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			JScrollPane hybInfo_scroller = new JScrollPane(hybInfoTable);
			hybInfo_scroller.setPreferredSize(new Dimension(150, 100));
			hybInfo_scroller.setMinimumSize(new Dimension(150, 100));

			colsToChoosePanel = new JPanel();
			colsToChoosePanel.setLayout(new BoxLayout(colsToChoosePanel, BoxLayout.Y_AXIS));
			colsToChooseScroller = new JScrollPane(colsToChoosePanel);

			colsToChooseScroller.setPreferredSize(new Dimension(150, 250));

			// Builds the mapping rows into colsToChoosePanel, so that panel must exist before this
			// call.
			setDefaultColumnForUserToIdentify();

			options_panel.add(dataDirPnl);
			options_panel.add(btn_panel);

			options_panel.add(hybInfo_scroller);
			options_panel.add(instruction_panel);

			setLayout(new BorderLayout());

			JLabel icon_label = new JLabel();
			icon_label.setIcon(ImageIcons.getWizardIcon());
			icon_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));

			add(options_panel, BorderLayout.NORTH);
			add(colsToChooseScroller, BorderLayout.CENTER);

		}

		/**
		 * Switches the title and file label by platform, then rebuilds the mapping rows, which
		 * drops existing assignments.
		 */
		public void updateDisplay() {
			if(platformType.equalsIgnoreCase("Proteomics")){	
				this.label.setText(step2Title_proteomics);
				this.labFileBrowse2.setText(assayInfoFileTitle);
			} else if(platformType.equalsIgnoreCase("Metabolomics")){	
				this.label.setText(step2Title_metabolomics);
				this.labFileBrowse2.setText(assayInfoFileTitle);
			} else {	
				this.label.setText(step2Title);
				this.labFileBrowse2.setText(hybInfoFileTitle);
			}	
			
			setDefaultColumnForUserToIdentify();

		}
	}

	// the step 2 panel
	public JPanel getStep2Panel() {
		// Builds a standalone step-2 panel like step2Panel, with this wizard as listener and a
		// fixed hybridization file label. It creates new dataFileDirField, dataDirPnl,
		// hybInfoTable and colsToChoosePanel objects and stores them in the shared fields.
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));

		String html = step2Panel.step2Title;
		if (ArrayTypeData.getPlatformType(arrayTypeName).equalsIgnoreCase("Proteomics")) {
			html = step2Panel.step2Title_proteomics;
		}

		JLabel label = new JLabel(html, SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(SwingConstants.HORIZONTAL));

		dataFileDirField = new JTextField(20);
		JButton data_dir_btn = new JButton("Browse");
		data_dir_btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser file_dlg = new JFileChooser(dataFileDirField.getText());
				 
				if (configFile == null) {
					file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
				}
				file_dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				file_dlg.setDialogTitle("Choose Data File Root Directory for Importing");

				if (file_dlg.showOpenDialog(wizardDlg) == JFileChooser.APPROVE_OPTION) {
					String data_file_path = file_dlg.getSelectedFile().getPath();
					dataFileDirField.setText(data_file_path);
					dataFilesDir = new File(data_file_path);
					HTImporterWizard.fileBrowsingDir = data_file_path;
				}
			}
		});

		dataDirPnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dataDirPnl.add(new JLabel("Array Raw Data Files Root Directory  : "));
		dataDirPnl.add(dataFileDirField);
		dataDirPnl.add(data_dir_btn);
		
		for (Component c : dataDirPnl.getComponents()) {
			c.setEnabled(insertModeRadio.isSelected());
		}

		
		hybFileField = new JTextField(20);
		JButton open_hybinfo_btn = new JButton("Browse");
		open_hybinfo_btn.setActionCommand(OPEN_HYBFILE_CMD);
		open_hybinfo_btn.addActionListener(this);

		delimCombo = new JComboBox(new Object[]{"<tab>", "~", "|", ","});
		delimCombo.setBorder(new TitledBorder("Field Separator"));
		delimCombo.setEditable(true);
		delimCombo.setSelectedIndex(0);
		delimCombo.addItemListener(this);

		JPanel btn_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btn_panel.add(new JLabel("Hybridization      Information      File   : "));
		btn_panel.add(hybFileField);
		btn_panel.add(open_hybinfo_btn);

		JButton db_btn = new JButton("More DB Fields");
		db_btn.setActionCommand(OPEN_DBFIELDS_CMD);
		db_btn.addActionListener(this);

		JLabel instructionsLabel = new JLabel("<html><body>For each column description below, select a table column above and click the description <br>button to make the assignment. To add more database fields, click right button</body></html>");
		JPanel instruction_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		instruction_panel.add(new JLabel(downarrowIcon));
		instruction_panel.add(instructionsLabel);
		instruction_panel.add(db_btn);

		JPanel users_choice_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		hybInfoTable = new JTable() {
			public boolean isCellEditable(int rix, int cix) {
				return false;
			}
		};
		hybInfoTable.setColumnSelectionAllowed(true);
		hybInfoTable.setRowSelectionAllowed(false);
		hybInfoTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		hybInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane hybInfo_scroller = new JScrollPane(hybInfoTable);
		hybInfo_scroller.setPreferredSize(new Dimension(150, 100));
		hybInfo_scroller.setMinimumSize(new Dimension(150, 100));

		colsToChoosePanel = new JPanel();
		colsToChoosePanel.setLayout(new BoxLayout(colsToChoosePanel, BoxLayout.Y_AXIS));
		colsToChooseScroller = new JScrollPane(colsToChoosePanel);

		colsToChooseScroller.setPreferredSize(new Dimension(150, 250));

		setDefaultColumnForUserToIdentify();

		options_panel.add(dataDirPnl);
		options_panel.add(btn_panel);

		options_panel.add(hybInfo_scroller);
		options_panel.add(instruction_panel);

		JPanel main_panel = new JPanel();
		main_panel.setLayout(new BorderLayout());

		JLabel icon_label = new JLabel();
		icon_label.setIcon(ImageIcons.getWizardIcon());
		icon_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));

		main_panel.add(options_panel, BorderLayout.NORTH);
		main_panel.add(colsToChooseScroller, BorderLayout.CENTER);

		return main_panel;
	}

	// the step 3 panel
	public JPanel getStep3Panel() {

		// Builds an empty preview area. Step3Des.aboutToDisplayPanel replaces its contents with
		// the table and warnings that previewAssignment produces.
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));

		String html = "Preview Table For Hyb Assignment ";

		JLabel label = new JLabel(html, SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(SwingConstants.HORIZONTAL));

		previewDataTable = new JTable() {
			public boolean isCellEditable(int rix, int cix) {
				return false;
			}
		};

		previewDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane previewDataTable_scroller = new JScrollPane(previewDataTable);
		previewDataTable_scroller.setPreferredSize(new Dimension(600, 300));

		previewPanel = new JPanel();

		previewPanel.setLayout(new BorderLayout());
		previewWarningsLabel = new JLabel();

		previewPanel.add(previewWarningsLabel, BorderLayout.NORTH);
		previewPanel.add(previewDataTable_scroller);

		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));

		options_panel.add(previewPanel);

		JPanel main_panel = new JPanel();
		main_panel.setLayout(new FlowLayout(FlowLayout.LEFT));

		JLabel icon_label = new JLabel();
		icon_label.setIcon(ImageIcons.getWizardIcon());
		icon_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));

		JPanel sed_panel = new JPanel();
		sed_panel.add(options_panel, BorderLayout.NORTH);

		main_panel.add(icon_label);
		main_panel.add(sed_panel);

		return main_panel;

	}

	// select exp/usr grp panel
	public JPanel getSelectExpPanel() {

		// Panel shown by getExpIdByUserGroup: a user-group combo, and an experiment combo limited
		// to experiments that have no samples yet.
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));

		String html = "Please select experiment where to import your data: ";

		JLabel label = new JLabel(html, SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(SwingConstants.HORIZONTAL));

		this.expNameCombo = new JComboBox();

		JPanel exp_combo_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		exp_combo_panel.add(new JLabel("Experiment Name :"));
		exp_combo_panel.add(expNameCombo);

		this.userGrpCombo = new JComboBox();

		JPanel array_type_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		array_type_panel.add(new JLabel("User Group :"));
		array_type_panel.add(userGrpCombo);

		loadUserGroupCombo();
		loadBlankExpCombo();

		// Choosing a group refills the experiment combo and resets it to the SELECT entry.
		userGrpCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String s = userGrpCombo.getSelectedItem().toString();
				if (s.equals("--Select--")) {
					return;
				}

				if (expNameCombo.getItemCount() > 0) {
					expNameCombo.removeAllItems();
				}
				userGrpName = s;
				loadBlankExpCombo();

				expNameCombo.setSelectedIndex(0);
			}
		});

		expNameCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				// The selection can be null while the combo is being emptied and refilled.
				if (expNameCombo.getSelectedItem() == null || expNameCombo.getSelectedItem().equals(ExpItem.SELECT)) {
					return;
				}

				// NEW leaves this panel for the experiment wizard rather than the inline dialog
				// that step 1 uses.
				if (expNameCombo.getSelectedItem().equals(ExpItem.NEW)) {
					inputNewExpSimpleTox(true);
				} else {
					// Existing experiments carry their id in the ExpItem.
					expId = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
				}
				
				System.out.println("Select expId=" + expId);
			}
		});

		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(array_type_panel);
		options_panel.add(exp_combo_panel);

		JPanel main_panel = new JPanel();
		main_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel icon_label = new JLabel();
		icon_label.setIcon(ImageIcons.getWizardIcon());
		icon_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		JPanel sed_panel = new JPanel();
		sed_panel.add(options_panel, BorderLayout.NORTH);

		main_panel.add(icon_label);
		main_panel.add(sed_panel);

		// A group passed to the constructor is preselected and locked, so only its experiments can
		// be chosen.
		if (this.userGrpName != null && this.userGrpName.length() > 0) {
			this.userGrpCombo.setSelectedItem(this.userGrpName);
			this.userGrpCombo.setEnabled(false);
		}

		return main_panel;
	}

	/**
	 * Shows the selection panel in a modal option dialog. Returns the chosen expId, or -1 if OK
	 * was pressed without choosing one. Returns Integer.MIN_VALUE on Cancel, or when closing the
	 * window leaves a value that is not an Integer.
	 */
	public static long getExpIdByUserGroup(String user_grp_name) {
		ht_wizard = new HTImporterWizard(user_grp_name, -1, false);
		ht_wizard.op_pane = new JOptionPane(ht_wizard.getSelectExpPanel(), JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		ht_wizard.wizardDlg = ht_wizard.op_pane.createDialog(ArrayTrackDesk.getSharedInstance(), "Select Experiment for Data Importing");
		ht_wizard.wizardDlg.setVisible(true);

		Object val = ht_wizard.op_pane.getValue();
		System.out.println("sel op_pane val=" + val);
		if (val instanceof Integer) {
			if (((Integer)val).intValue() != JOptionPane.CANCEL_OPTION) {
				return ht_wizard.expId;
			}
		}

		return Integer.MIN_VALUE;

	}

	/**
	 * Replaces the map and the list and empties the row panel together, keeping their indexes
	 * aligned. It then adds the required fields, a proteomics digestion row, the description and
	 * raw-data file rows, and the in-vivo dose rows.
	 */
	private void setDefaultColumnForUserToIdentify() {
		this.colsToIdentify = new HashMap<String, ColumnToIdentify>();
		this.colsToIdentifyList = new ArrayList<String>();

		this.colsToChoosePanel.removeAll();

		for (String field : requiredFieldList) {
			addColumnForUserToIdentify(field, true);
		}

		if (platformType.equalsIgnoreCase("Proteomics")) {
			addColumnForUserToIdentify("HYBRIDIZATION.notes1", false);
		}

		addColumnForUserToIdentify("ARRAYRAWDATA.description", false);
		addColumnForUserToIdentify("ARRAYRAWDATA.rawdatafilename", false);

		for (String vivo : vivoList) {
			addColumnForUserToIdentify(vivo, false);
		}

		this.colsToChoosePanel.revalidate();

		this.colsToChoosePanel.repaint();
	}

	/**
	 * Dispatches on platformType to the proteomics, metabolomics or default builder, appending at
	 * the end in each case.
	 */
	public void addColumnForUserToIdentify(String col_id_str, boolean is_required) {
		if (platformType.equalsIgnoreCase("Proteomics")) {
			addColumnForUserToIdentifyProteomics(col_id_str, is_required, -1);
		} else if (platformType.equalsIgnoreCase("Metabolomics")) {
			addColumnForUserToIdentifyMetabolomics(col_id_str, is_required, -1);
		} else {
			addColumnForUserToIdentify(col_id_str, is_required, -1);
		}

	}

	/**
	 * Adds one mapping row: a required marker or delete button, an assign button labelled from the
	 * id, an undo button and a status panel. Component 0 of the status panel is a combo for label
	 * fields and a text field otherwise, and every reader of a mapping uses it. An id already
	 * present is ignored. An ix of -1 appends; any other ix inserts at that index in both the list
	 * and the panel.
	 */
	public void addColumnForUserToIdentify(String col_id_str, boolean is_required, int ix) {
		if (this.colsToIdentify.containsKey(col_id_str)) {
			return;
		}

		JLabel required_label = new JLabel(requiredArrowIcon);
		required_label.setToolTipText("Required field.");
		JButton delete_btn = new JButton(this.xIcon);
		delete_btn.setToolTipText("Delete this row.");
		delete_btn.setMargin(new Insets(0, 0, 0, 0));
		delete_btn.setActionCommand(DELETE_COL_ACTIONCMD_PREFIX + col_id_str);
		delete_btn.addActionListener(this);
		JButton preview_btn = new JButton("p");
		preview_btn.setToolTipText("Preview the first 20 records for this column assignment.");
		preview_btn.setMargin(new Insets(0, 0, 0, 0));
		preview_btn.setActionCommand(PREVIEW_COL_ACTIONCMD_PREFIX + col_id_str);
		preview_btn.addActionListener(this);

		JPanel status_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Label rows choose from stored names. The combo's name "label" is the key Utils uses to
		// load and store its items.
		if (col_id_str.equals("HYBRIDIZATION.labelname1") || col_id_str.equals("HYBRIDIZATION.labelname2")) {
			JComboBox label_combo = new JComboBox();

			label_combo.addItem("--Select--");
			label_combo.addItem("--New");
			status_panel.add(label_combo);
			label_combo.setName("label");
			label_combo.addActionListener(this.new_item_listener); 

			// Stored names follow the two placeholder entries.
			String[] items = Utils.loadComboItems("label");
			for (int i = 0; i < items.length; i++) {
				label_combo.addItem(items[i]);
			}
		} else {
			JTextField assign_field = new JTextField(15);
			status_panel.add(assign_field);
			// 'raw' is in quotes so it is read later as a constant rather than as a column name.
			if (col_id_str.equals("ARRAYRAWDATA.description")) {
				assign_field.setText("'raw'");
			}
			if (col_id_str.equals("ARRAYRAWDATA.celldatafilename")) {
				assign_field.setColumns(PREVIEW_ASSIGN_DATA_ROW);
				if (affyCellPanel == null) {
					affyCellPanel = getAffyCellConvertMethodPanel();
				}
				status_panel.add(affyCellPanel);
			}
		}

		// Example: SAMPLE.samplename<1> becomes "[SAMPLE] samplename for channel 1", with the
		// column part in blue bold. ARRAYRAWDATA.rawdatafilename gets " (txt)" appended.
		String display_name = col_id_str;

		// Splits at the first dot, e.g. into "SAMPLE" and "samplename<1>", and drops the
		// three-character suffix for channel fields.
		String db_col_name = col_id_str.substring(display_name.indexOf(".") + 1);
		if (col_id_str.endsWith("<1>")) {
			db_col_name = "<font color=blue><strong>" + db_col_name.substring(0, db_col_name.length() - 3) + "</strong></font>" + " for channel 1";
		} else if (col_id_str.endsWith("<2>")) {
			db_col_name = "<font color=blue><strong>" + db_col_name.substring(0, db_col_name.length() - 3) + "</strong></font>" + " for channel 2";

		} else {
			db_col_name = "<font color=blue><strong>" + db_col_name + "</strong></font>";
		}

		if (col_id_str.indexOf("rawdatafile") != -1) {
			display_name = "<html> [" + display_name.substring(0, display_name.indexOf(".")) + "] " + db_col_name + " (txt)</html>";
		} else {
			display_name = "<html> [" + display_name.substring(0, display_name.indexOf(".")) + "] " + db_col_name + "</html>";
		}

		JButton assign_btn = new JButton(display_name);
		assign_btn.setSize(new Dimension(400, 20));
		assign_btn.setPreferredSize(new Dimension(400, 20));
		assign_btn.setMaximumSize(new Dimension(400, 20));
		assign_btn.setMinimumSize(new Dimension(400, 20));
		assign_btn.setToolTipText("Assign this meaning to the actual file column(s) selected in the spreadsheet above");
		// Commands carry the full id, so actionPerformed finds the row by cutting off the prefix.
		assign_btn.setActionCommand(ASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
		assign_btn.addActionListener(this);
		JButton unassign_btn = new JButton(this.xIcon);
		unassign_btn.setToolTipText("Undo this assignment");
		unassign_btn.setMargin(new Insets(0, 0, 0, 0));
		unassign_btn.setActionCommand(UNASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
		unassign_btn.addActionListener(this);

		// Stored under the same id that the button commands and config keys use.
		ColumnToIdentify col = new ColumnToIdentify(col_id_str, is_required, status_panel, assign_btn);

		this.colsToIdentify.put(col_id_str, col);
		if (ix != -1) {
			this.colsToIdentifyList.add(ix, col_id_str);
		} else {
			this.colsToIdentifyList.add(col_id_str);
		}

		JPanel cols_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// Required rows cannot be deleted, so they show the arrow label instead of the delete
		// button.
		cols_panel.add(is_required ? required_label : delete_btn);
		cols_panel.add(assign_btn);
		cols_panel.add(unassign_btn);
		cols_panel.add(status_panel);

		if (ix != -1) {
			this.colsToChoosePanel.add(cols_panel, ix);
		} else {
			this.colsToChoosePanel.add(cols_panel);
		}

		Component container = this.wizardDlg;
		this.colsToChoosePanel.revalidate();

		this.colsToChoosePanel.repaint();
	}

	/**
	 * Proteomics builder with the same row layout as addColumnForUserToIdentify. Here labelname1
	 * becomes an intensity combo stored under "proteomics_intensity". Some ids are shown under
	 * other names, while their commands and map keys keep the original id.
	 */
	public void addColumnForUserToIdentifyProteomics(String col_id_str, boolean is_required, int ix) {
		if (this.colsToIdentify.containsKey(col_id_str)) {
			return;
		}

		JLabel required_label = new JLabel(requiredArrowIcon);
		required_label.setToolTipText("Required field.");
		JButton delete_btn = new JButton(this.xIcon);
		delete_btn.setToolTipText("Delete this row.");
		delete_btn.setMargin(new Insets(0, 0, 0, 0));
		delete_btn.setActionCommand(DELETE_COL_ACTIONCMD_PREFIX + col_id_str);
		delete_btn.addActionListener(this);

		JButton preview_btn = new JButton("p");
		preview_btn.setToolTipText("Preview the first 20 records for this column assignment.");
		preview_btn.setMargin(new Insets(0, 0, 0, 0));
		preview_btn.setActionCommand(PREVIEW_COL_ACTIONCMD_PREFIX + col_id_str);
		preview_btn.addActionListener(this);

		JPanel status_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Only labelname1 gets a combo in this variant; labelname2 gets a text field.
		if (col_id_str.equals("HYBRIDIZATION.labelname1")) {

			JComboBox label_combo = new JComboBox();
			label_combo.addItem("--Select--");
			label_combo.addItem("--New");
			status_panel.add(label_combo);
			label_combo.setName("proteomics_intensity");
			label_combo.addActionListener(this.new_item_listener); 

			String[] items = Utils.loadComboItems("proteomics_intensity");
			for (int i = 0; i < items.length; i++) {
				label_combo.addItem(items[i]);
			}
		} else {
			JTextField assign_field = new JTextField(15);
			status_panel.add(assign_field);
			if (col_id_str.equals("ARRAYRAWDATA.description")) {
				assign_field.setText("'peptide'");
			}
			if (col_id_str.equals("ARRAYRAWDATA.celldatafilename")) {
				assign_field.setColumns(PREVIEW_ASSIGN_DATA_ROW);
				if (affyCellPanel == null) {
					affyCellPanel = getAffyCellConvertMethodPanel();
				}
				status_panel.add(affyCellPanel);
			}
		}

		String display_name = col_id_str;

		String db_col_name = col_id_str.substring(display_name.indexOf(".") + 1);
		// Display-only renames: hybname shows as ASSAY.assayname, labelname1 as
		// INTENSITY.intensity and notes1 as DIGESTION.digestenzyme. For example, labelname1 shows
		// "[INTENSITY] intensity".
		if (col_id_str.equalsIgnoreCase("HYBRIDIZATION.hybname")) {
			display_name = "ASSAY.assayname";
			db_col_name = display_name.substring(display_name.indexOf(".") + 1);
		}

		if (col_id_str.equalsIgnoreCase("HYBRIDIZATION.labelname1")) {
			display_name = "INTENSITY.intensity";
			db_col_name = display_name.substring(display_name.indexOf(".") + 1);
		}

		if (col_id_str.equalsIgnoreCase("HYBRIDIZATION.notes1")) {
			display_name = "DIGESTION.digestenzyme";
			db_col_name = display_name.substring(display_name.indexOf(".") + 1);
		}

		// Channel-1 fields get no channel note in this variant.
		if (col_id_str.endsWith("<1>")) {
			db_col_name = "<font color=blue><strong>" + db_col_name.substring(0, db_col_name.length() - 3) + "</strong></font>";
		} else if (col_id_str.endsWith("<2>")) {
			db_col_name = "<font color=blue><strong>" + db_col_name.substring(0, db_col_name.length() - 3) + "</strong></font>" + " for channel 2";

		} else {
			db_col_name = "<font color=blue><strong>" + db_col_name + "</strong></font>";
		}

		if (col_id_str.indexOf("rawdatafile") != -1) {
			display_name = "<html> [" + display_name.substring(0, display_name.indexOf(".")) + "] " + db_col_name + " (txt)</html>";
		} else {
			display_name = "<html> [" + display_name.substring(0, display_name.indexOf(".")) + "] " + db_col_name + "</html>";
		}

		JButton assign_btn = new JButton(display_name);
		assign_btn.setSize(new Dimension(400, 20));
		assign_btn.setPreferredSize(new Dimension(400, 20));
		assign_btn.setMaximumSize(new Dimension(400, 20));
		assign_btn.setMinimumSize(new Dimension(400, 20));
		assign_btn.setToolTipText("Assign this meaning to the actual file column(s) selected in the spreadsheet above");
		assign_btn.setActionCommand(ASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
		assign_btn.addActionListener(this);
		JButton unassign_btn = new JButton(this.xIcon);
		unassign_btn.setToolTipText("Undo this assignment");
		unassign_btn.setMargin(new Insets(0, 0, 0, 0));
		unassign_btn.setActionCommand(UNASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
		unassign_btn.addActionListener(this);

		ColumnToIdentify col = new ColumnToIdentify(col_id_str, is_required, status_panel, assign_btn);

		this.colsToIdentify.put(col_id_str, col);
		if (ix != -1) {
			this.colsToIdentifyList.add(ix, col_id_str);
		} else {
			this.colsToIdentifyList.add(col_id_str);
		}

		JPanel cols_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		cols_panel.add(is_required ? required_label : delete_btn);
		cols_panel.add(assign_btn);
		cols_panel.add(unassign_btn);
		cols_panel.add(status_panel);

		if (ix != -1) {
			this.colsToChoosePanel.add(cols_panel, ix);
		} else {
			this.colsToChoosePanel.add(cols_panel);
		}

		Component container = this.wizardDlg;
		this.colsToChoosePanel.revalidate();

		this.colsToChoosePanel.repaint();
	}

	/**
	 * Looks up the id's list position and removes the panel child at that position, then the map
	 * entry and the list entry. This works because every builder inserts at the same index in
	 * both. Unknown ids are ignored.
	 */
	public void removeColumnForUserToIdentify(String col_id_str) {
		if (!this.colsToIdentify.containsKey(col_id_str)) {
			return;
		}

		int col_ix = this.colsToIdentifyList.indexOf(col_id_str);

		this.colsToChoosePanel.remove(col_ix);

		Component container = this.wizardDlg;
		this.colsToChoosePanel.revalidate();

		this.colsToChoosePanel.repaint();

		this.colsToIdentify.remove(col_id_str);
		this.colsToIdentifyList.remove(col_ix);
	}

	/**
	 * Assigns a single column by field id; -1 clears the assignment.
	 */
	public final void assignColumnToIndex(String col_id_str, int ix) {
		this.assignColumnToIndex((ColumnToIdentify) this.colsToIdentify.get(col_id_str), ix);
	}

	public void assignColumnToIndex(ColumnToIdentify col, int ix) {
		col.setAssignedIndex(ix);

		updateColumnStatus(col);
	}

	public final boolean assignColumnToIndexes(String col_id_str, IntVector ixs) {
		ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(col_id_str);
		return assignColumnToIndexes(col, ixs);
	}

	/**
	 * Replaces the row's column set with the given view indexes and appends their header names to
	 * the status text.
	 */
	public boolean assignColumnToIndexes(ColumnToIdentify col, IntVector ixs) {
		col.setAssignedIndexes(ixs);

		boolean success = true;

		updateColumnStatus(col);

		return success;
	}

	/**
	 * Builds a comma list of the header names of the assigned columns and appends it to the row's
	 * status text. A numeric header equal to its position plus one is an automatic name and adds
	 * nothing. For example, columns 0 and 2 headed "Name" and "Dose" give "Name, Dose". The header
	 * is always repainted so assigned columns change highlight.
	 */
	public void updateColumnStatus(ColumnToIdentify col) {
		IntVector assigned_cixs = col.getAssignedIndexes();
		if ((assigned_cixs != null) && (assigned_cixs.size() > 0)) {
			StringBuffer assigned_to_buf = new StringBuffer(100);
			for (int i = 0; i < assigned_cixs.size(); i++) {
				int cix = assigned_cixs.get(i);
				String col_name_in_data = this.hybInfoTable.getColumnName(cix);
				if (col_name_in_data == null) {
					col_name_in_data = "";
				} else {
					try {
						int col_num_in_data = Integer.parseInt(col_name_in_data);
						// For example, header "3" at index 2 is an automatic name and is skipped.
						if (col_num_in_data == (cix + 1)) {
							col_name_in_data = "";
						}

					} catch (NumberFormatException localNumberFormatException) {
					}

				}

				if (col_name_in_data.length() > 0) {
					// Only entries after the first get a leading comma.
					col_name_in_data = (i == 0 ? "" : ", ") + col_name_in_data;
				}

				assigned_to_buf.append(col_name_in_data);
			}

			String col_status = assigned_to_buf.toString();

			setColumnStatus(col, col_status);
		}

		this.hybInfoTable.getTableHeader().repaint();
	}

	/**
	 * Appends to the text already in the field, joined by a quoted '_' constant. For example,
	 * "'raw'" plus "Name" gives "'raw', '_',Name". Combo rows are left unchanged.
	 */
	protected void setColumnStatus(ColumnToIdentify col, String status) {
		JPanel col_status_panel = col.getStatusPanel();
		Component comp = col_status_panel.getComponent(0);
		if ((comp instanceof JTextField)) {
			String s = ((JTextField) comp).getText().trim();

			if (s.length() > 0) {
				// A trailing comma already separates the parts, so only " '_'," is added.
				s = s + ((s.endsWith(",")) ? " '_'," : ", '_',") + status;
			} else {
				s = status;
			}

			((JTextField) comp).setText(s);
		}
	}

	/**
	 * Empties a text field, or returns a combo to its "--Select--" entry.
	 */
	protected void clearColumnStatus(ColumnToIdentify col) {
		JPanel col_status_panel = col.getStatusPanel();
		Component comp = col_status_panel.getComponent(0);
		if ((comp instanceof JTextField)) {
			((JTextField) comp).setText("");
		} else if ((comp instanceof JComboBox)) {
			((JComboBox) comp).setSelectedIndex(0);
		}
	}

	/**
	 * Drops every column assignment. Text already in the status fields stays, because
	 * updateColumnStatus writes only when some indexes remain.
	 */
	public void clearColumnAssignments() {
		Iterator col_id_str_it = this.colsToIdentify.keySet().iterator();
		while (col_id_str_it.hasNext()) {
			String col_id_str = (String) col_id_str_it.next();
			ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(col_id_str);
			col.setAssignedIndex(-1);

			updateColumnStatus(col);
		}
	}
	
	// Metabolomics variant of addColumnForUserToIdentify
	public void addColumnForUserToIdentifyMetabolomics(String col_id_str, boolean is_required, int ix) {
		if (this.colsToIdentify.containsKey(col_id_str)) {
			return;
		}

		JLabel required_label = new JLabel(requiredArrowIcon);
		required_label.setToolTipText("Required field.");
		JButton delete_btn = new JButton(this.xIcon);
		delete_btn.setToolTipText("Delete this row.");
		delete_btn.setMargin(new Insets(0, 0, 0, 0));
		delete_btn.setActionCommand(DELETE_COL_ACTIONCMD_PREFIX + col_id_str);
		delete_btn.addActionListener(this);
		JButton preview_btn = new JButton("p");
		preview_btn.setToolTipText("Preview the first 20 records for this column assignment.");
		preview_btn.setMargin(new Insets(0, 0, 0, 0));
		preview_btn.setActionCommand(PREVIEW_COL_ACTIONCMD_PREFIX + col_id_str);
		preview_btn.addActionListener(this);
		

		JPanel status_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		if (col_id_str.equals("HYBRIDIZATION.labelname1")) {
			JComboBox label_combo = new JComboBox();
			label_combo.addItem("--Select--");
			label_combo.addItem("--New");
			status_panel.add(label_combo);
			label_combo.setName("label");
			label_combo.addActionListener(this.new_item_listener); 

			String[] items = Utils.loadComboItems("label");
			for (int i = 0; i < items.length; i++) {
				label_combo.addItem(items[i]);
			}
		} else {
			JTextField assign_field = new JTextField(15);
			status_panel.add(assign_field);
			if (col_id_str.equals("ARRAYRAWDATA.description")) {
				assign_field.setText("'raw'");
			}
			if (col_id_str.equals("ARRAYRAWDATA.celldatafilename")) {
				assign_field.setColumns(PREVIEW_ASSIGN_DATA_ROW);
				if (affyCellPanel == null) {
					affyCellPanel = getAffyCellConvertMethodPanel();
				}
				status_panel.add(affyCellPanel);
			}
		}

		String display_name = col_id_str;

		String db_col_name = col_id_str.substring(display_name.indexOf(".") + 1);
		if (col_id_str.equalsIgnoreCase("HYBRIDIZATION.hybname")) {
			display_name = "ASSAY.assayname";
			db_col_name = display_name.substring(display_name.indexOf(".") + 1);
		}

		if (col_id_str.endsWith("<1>")) {
			db_col_name = "<font color=blue><strong>" + db_col_name.substring(0, db_col_name.length() - 3) + "</strong></font>";
		} else if (col_id_str.endsWith("<2>")) {
			db_col_name = "<font color=blue><strong>" + db_col_name.substring(0, db_col_name.length() - 3) + "</strong></font>" + " for channel 2";

		} else {
			db_col_name = "<font color=blue><strong>" + db_col_name + "</strong></font>";
		}

		if (col_id_str.indexOf("rawdatafile") != -1) {
			display_name = "<html> [" + display_name.substring(0, display_name.indexOf(".")) + "] " + db_col_name + " (txt)</html>";
		} else {
			display_name = "<html> [" + display_name.substring(0, display_name.indexOf(".")) + "] " + db_col_name + "</html>";
		}

		JButton assign_btn = new JButton(display_name);
		assign_btn.setSize(new Dimension(400, 20));
		assign_btn.setPreferredSize(new Dimension(400, 20));
		assign_btn.setMaximumSize(new Dimension(400, 20));
		assign_btn.setMinimumSize(new Dimension(400, 20));
		assign_btn.setToolTipText("Assign this meaning to the actual file column(s) selected in the spreadsheet above");
		assign_btn.setActionCommand(ASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
		assign_btn.addActionListener(this);
		JButton unassign_btn = new JButton(this.xIcon);
		unassign_btn.setToolTipText("Undo this assignment");
		unassign_btn.setMargin(new Insets(0, 0, 0, 0));
		unassign_btn.setActionCommand(UNASSIGN_COL_ACTIONCMD_PREFIX + col_id_str);
		unassign_btn.addActionListener(this);

		ColumnToIdentify col = new ColumnToIdentify(col_id_str, is_required, status_panel, assign_btn);

		this.colsToIdentify.put(col_id_str, col);
		if (ix != -1) {
			this.colsToIdentifyList.add(ix, col_id_str);
		} else {
			this.colsToIdentifyList.add(col_id_str);
		}

		JPanel cols_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		cols_panel.add(is_required ? required_label : delete_btn);
		cols_panel.add(assign_btn);
		cols_panel.add(unassign_btn);
		cols_panel.add(status_panel);

		if (ix != -1) {
			this.colsToChoosePanel.add(cols_panel, ix);
		} else {
			this.colsToChoosePanel.add(cols_panel);
		}

		Component container = this.wizardDlg;
		this.colsToChoosePanel.revalidate();
		this.colsToChoosePanel.repaint();
	}

	//************************* for assigning sample and other fields from hyb info files *****************************
	public void loadHybInfoTable() {
		// Reads up to PREVIEW_LINES data lines of the tab-separated copy into hybInfoTable. The
		// table is cleared first, so an early return or a read failure leaves it empty.
		clearHybInfoTable();

		if (this.hybInfoFile == null) {
			return;
		}
		System.out.println("loadhybinfotable");
		// Converts the chosen file only once. hybInfoTextFile stays set, so a reload after a
		// delimiter change reuses it.
		if (this.hybInfoTextFile == null && this.hybInfoFile.isFile()) {
			try {
				hybInfoTextFile = Utils.convertToTextFile(this.hybInfoFile);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(wizardDlg, e.getMessage(), "Can't convert to text file", JOptionPane.ERROR_MESSAGE);
				hybInfoTextFile = null;
			}
		}
		System.out.println("loadhybinfotable2");
		if (this.hybInfoTextFile == null) {
			return;
		}

		try {
			// Null, blank, or any text containing "tab" means a tab. StringTokenizer treats each
			// character of the string as a separate delimiter, so "; " splits on both ';' and
			// space.
			String delims = (String) this.delimCombo.getSelectedItem();
			if (delims == null || delims.trim().length() == 0) {
				delims = "\t";
			} else if (delims.indexOf("tab") != -1) {
				delims = "\t";
			}

			// Read in column headings
			BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(this.hybInfoTextFile), "ISO-8859-1"));

			// Header handling follows lineNumberOfFirstRow. Auto-detection also stores the first
			// data line it found, so later reloads skip detection.
			if (this.lineNumberOfFirstRow <= 0) {
				int[] first_data_line_num_holder = new int[1];
				this.colHdrsLine = FileUtilities.readColumnHeadersLine(is, delims, MAX_POSSIBLE_LINE_LENGTH, this.minDelimsExpectedInDataRow, null, first_data_line_num_holder);

				this.lineNumberOfFirstRow = first_data_line_num_holder[0];
			} else if (this.lineNumberOfFirstRow == 1) {
				this.colHdrsLine = null;
			} else {
				/*
				 * assume that the column headers line occurs one line before the first row.
				 */
				for (int rix = 0; rix < this.lineNumberOfFirstRow - 2; rix++) {
					is.readLine();
				}

				this.colHdrsLine = is.readLine();
			}

			// Read in data
			List<List<String>> rows = new ArrayList<List<String>>();

			int max_col_ix = -1;

			for (int ix = 0; ix < PREVIEW_LINES; ix++) {
				String line = is.readLine();

				if (line == null) {
					break;
				}

				List<String> row = new ArrayList<String>();

				// Delimiters are returned as tokens so that empty fields can be counted. For
				// example, "a<tab><tab>c" gives a, null, c, and cix ends at 2.
				StringTokenizer tkr = new StringTokenizer(line, delims, true);

				int cix = 0;
				while (tkr.hasMoreTokens()) {
					String tok = tkr.nextToken();
					if ((tok.length() == 1) && (delims.indexOf(tok.charAt(0)) != -1)) {
						cix++;
						continue;
					}

					// Pads with nulls so that each value lands at its own column index.
					while (row.size() < cix) {
						row.add(null);
					}

					row.add(tok);
				}

				// After the loop, cix equals the number of delimiters, so a trailing delimiter
				// adds an empty last column. The widest line sets the column count.
				if ((max_col_ix == -1) || (cix > max_col_ix)) {
					max_col_ix = cix;
				}

				rows.add(row);
			}

			// Without a header, columns are named 1, 2, 3 and so on; updateColumnStatus relies on
			// this to leave them out of the status text.
			String[] col_names = new String[max_col_ix + 1];

			if (this.colHdrsLine == null) {
				for (int cix = 0; cix <= max_col_ix; cix++) {
					col_names[cix] = String.valueOf(cix + 1);
				}
			} else {
				StringTokenizer tkr = new StringTokenizer(this.colHdrsLine, delims, true);

				int cix = 0;
				int tix = 0;
				while ((tkr.hasMoreTokens()) && (cix < col_names.length)) {
					String tok = tkr.nextToken();
					if ((tok.length() == 1) && (delims.indexOf(tok.charAt(0)) != -1)) {
						tix++;
						continue;
					}

					// Gaps between delimiters become blank names. Header fields beyond the data
					// width are dropped by the loop guard.
					while (cix < tix) {
						col_names[(cix++)] = " ";
					}

					col_names[(cix++)] = tok;
				}
			}

			// One extra row of "<etc>..." marks that the table is only a preview.
			Object[][] rows_array = new Object[rows.size() + 1][max_col_ix + 1];
			for (int ix = 0; ix < rows_array.length; ix++) {
				Object[] row = new Object[max_col_ix + 1];

				rows_array[ix] = row;

				if (ix == rows_array.length - 1) {
					for (int cix = 0; cix < row.length; cix++) {
						row[cix] = "<etc>...";
					}
				} else {
					int cix = 0;
					Iterator it = rows.get(ix).iterator();

					while (it.hasNext()) {
						row[(cix++)] = it.next();
					}
				}
			}

			DefaultTableModel tbl_model = new DefaultTableModel(rows_array, col_names);
			this.hybInfoTable.setModel(tbl_model);

			// Clicking a header selects that column, so a column can be picked without clicking a
			// data cell.
			this.hybInfoTable.getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					int view_cix = hybInfoTable.getColumnModel().getColumnIndexAtX(me.getX());
					hybInfoTable.getColumnModel().getSelectionModel().setSelectionInterval(view_cix, view_cix);
				}
			});

			TableCellRenderer header_renderer = createHeaderRenderer();

			TableColumnModel column_model = this.hybInfoTable.getColumnModel();

			final int MIN_ALLOWABLE_WIDTH = 20;
			// Width is the header's preferred width, at least 20, plus 20. For example, a 55-pixel
			// header gives 75.
			for (int vcix = this.hybInfoTable.getColumnCount() - 1; vcix >= 0; vcix--) {
				TableColumn tab_col = column_model.getColumn(vcix);

				tab_col.setHeaderRenderer(header_renderer);

				// The renderer component is asked for only to measure its preferred width.
				Component header_comp = header_renderer.getTableCellRendererComponent(this.hybInfoTable, tab_col.getHeaderValue(), false, false, -1, vcix);

				int new_width = Math.max(header_comp.getPreferredSize().width, 20) + 20;
				tab_col.setPreferredWidth(new_width);
			}

			// Repaints the header when the selection changes, so the selected-column border
			// follows it.
			column_model.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent lse) {
					JTableHeader table_header = hybInfoTable.getTableHeader();
					if (table_header != null)
						table_header.repaint();
				}
			});

			this.hybInfoTable.revalidate();
		} catch (IOException e) {
			System.err.println("In loadHybInfoTable(): " + e);
			clearHybInfoTable();
		}
	}

	protected void clearHybInfoTable() {
		this.hybInfoTable.setModel(new DefaultTableModel());
	}

	/**
	 * Header cells of columns used by any mapping are drawn blue on yellow, and selected columns
	 * get a blue bevel border.
	 */
	protected TableCellRenderer createHeaderRenderer() {
		final DefaultTableCellRenderer header_renderer = new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;
			Border selectedBorder = new BevelBorder(BevelBorder.RAISED, Color.blue, Color.blue.darker());
			Border regularBorder = UIManager.getBorder("TableHeader.cellBorder");

			public Component getTableCellRendererComponent(JTable table, Object value, boolean is_selected, boolean has_focus, int row, int view_cix) {
				if ((view_cix < HTImporterWizard.this.hybInfoTable.getColumnModel().getColumnCount()) && (HTImporterWizard.this.previewColumnIsAssigned(view_cix))) {
					setForeground(Color.blue);
					setBackground(Color.yellow);
				} else {
					setForeground(Color.black);
					setBackground(Color.lightGray);
				}

				if (HTImporterWizard.this.hybInfoTable.getColumnModel().getSelectionModel().isSelectedIndex(view_cix)) {
					setBorder(this.selectedBorder);
				} else {
					setBorder(this.regularBorder);
				}

				setText(value.toString());

				return this;
			}
		};
		header_renderer.setFont(this.hybInfoTable.getTableHeader().getFont());
		header_renderer.setHorizontalAlignment(0);
		header_renderer.setDisabledIcon(null);

		return header_renderer;
	}

	/**
	 * True when any mapping row includes this view column index. All rows are scanned on every
	 * header paint.
	 */
	public boolean previewColumnIsAssigned(int preview_table_cix) {
		Iterator col_it = this.colsToIdentify.values().iterator();
		while (col_it.hasNext()) {
			ColumnToIdentify col = (ColumnToIdentify) col_it.next();

			IntVector assigned_cixs = col.getAssignedIndexes();
			if (assigned_cixs.contains(preview_table_cix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the experiment, array type and info file in that order and reports the first one
	 * missing. Then every required row must have status text or a combo choice other than
	 * "--Select--". The loop stops at the first required row that fails.
	 */
	protected boolean passRequirement() {
		boolean valid = false;

		if (this.expId == -1) {
			JOptionPane.showMessageDialog(this.wizardDlg, "Experiment name is missing.");
			return valid;
		}

		if (this.arrayTypeCombo.getSelectedItem().toString().equals("--Select--")) {
			JOptionPane.showMessageDialog(this.wizardDlg, "ArrayType name is missing.");
			return valid;
		}

		if (this.hybInfoFile == null) {
			JOptionPane.showMessageDialog(this.wizardDlg, "Please load hybridization file (xls format).");
			return valid;
		}

		valid = true;
		Iterator col_id_str_it = this.colsToIdentify.keySet().iterator();

		do {
			if (!(col_id_str_it.hasNext()))
				break;
			String field_name = (String) col_id_str_it.next();

			ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(field_name);
			if (!col.isRequired()) {
				continue;
			}

			JPanel col_status_panel = col.getStatusPanel();
			Component comp = col_status_panel.getComponent(0);
			if ((comp instanceof JTextField)) {
				if (((JTextField) comp).getText().length() >= 1) {
					continue;
				}

				valid = false;
			} else {
				if (!(comp instanceof JComboBox)) {
					continue;
				}

				if (!((JComboBox) comp).getSelectedItem().toString().equals("--Select--")) {
					continue;
				}

				valid = false;
			}

			break;
		}
		while (true);

		if (!(valid)) {
			JOptionPane.showMessageDialog(this.wizardDlg, "Please assign required fields.");
			valid = false;
		}

		return valid;
	}

	/**
	 * Validates, then builds an updater in update mode or an importer otherwise from the current
	 * mappings and options. It asks that task for a preview table over the mapped fields in row
	 * order. On any exception it reports the failure and returns false, leaving previewDataTable
	 * null.
	 */
	protected boolean previewAssignment() {

		if (!(passRequirement())) {
			return false;
		}

		this.previewDataTable = null;
		try {
			final Map<String, List<String>> col_sels = readColumnFieldAssociations();

			boolean is_update_mode = updateModeRadio != null && updateModeRadio.isSelected();
			Map<String, Object> opts = new HashMap<String, Object>();
			// The normalisation target is added only when it is set; the Mas5 call string is
			// always added.
			Integer tgt_scaling_val = ClientRCelProcessor.getNormalScalingTarget();
			if(tgt_scaling_val != null)
				opts.put("norm tgt val", tgt_scaling_val);
			opts.put("parameters for mas5 calls", ClientRCelProcessor.getCustomizedMas5callString());
			// The importer gets the data root directory and the dialog as parent. The updater gets
			// neither, since update mode ignores data files.
			this.theTask = is_update_mode ? 
							new AsyncImporterTask( new HTUpdater(this.expId, this.hybInfoFile, null,
							                                     col_sels, null, opts) ) : 
								new AsyncImporterTask( new HTImporter(this.expId, null, this.hybInfoFile, col_sels,
			                                                null, this.dataFilesDir, opts, wizardDlg) );
			     
			// Keys in col_sels are upper-case, so ids are upper-cased before lookup. The order of
			// colsToIdentifyList sets the preview's column order.
			List<String> col_list = new ArrayList<String>();
			for (String col_name : this.colsToIdentifyList) {
				col_name = col_name.toUpperCase();
				if (col_sels.containsKey(col_name)) {
					col_list.add(col_name);
				}
			}

			this.previewDataTable = this.theTask.getPreviewTable(col_list);

			this.previewDataTable.repaint();
			this.previewDataTable.revalidate();

			// The warnings are HTML and are shown above the preview table.
			String warnings = this.theTask.getPreviewWarningsAndErrorsHtml();
			if (warnings != null) {
				this.previewWarningsLabel.setText(warnings);
				this.previewWarningsLabel.revalidate();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this.wizardDlg, "Failed to map file columns with database columns.");
			return false;
		}

	}

	/**
	 * Reads key=value lines. EXPID, HYB_FILE_PATH, DATA_ROOT_PATH, SPECIES, ASSAY and
	 * ARRAYTYPENAME set the step-1 and file controls. Any other key becomes a mapping row with its
	 * value put into the row's status component. Rows are reset first, so the loaded rows replace
	 * the current ones.
	 */
	protected void openConfigFile() {
		try {
			JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
			file_dlg.setDialogTitle("Choose Configuration File for Importing");
			file_dlg.setFileFilter(new BatchConfigFileFilter());
			if (file_dlg.showOpenDialog(this.wizardDlg) == JFileChooser.APPROVE_OPTION) {
				setDefaultColumnForUserToIdentify();

				File config_file = file_dlg.getSelectedFile();

				fileBrowsingDir = config_file.getParent();

				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(config_file)));

				String line;
				while ((line = br.readLine()) != null) {
					// Lines without "=" are skipped. The value is everything after the first "=".
					if (line.indexOf("=") != -1) {
						String field = line.substring(0, line.indexOf("="));
						String val = line.substring(line.indexOf("=") + 1);

						if (line.startsWith("EXPID=")) {
							// The file's experiment is applied only when the current selection has
							// an id below 1; otherwise the user's choice stays.
							if (((ExpItem)this.expNameCombo.getSelectedItem()).getExpId() < 1L) {
								setExpId(new Long(val).longValue());
							}

						} else if (line.startsWith("HYB_FILE_PATH=")) {
							this.hybInfoFile = new File(val);
							this.hybInfoTextFile = null;

							// Missing paths are collected in missingPath and shown when step 2 or
							// step 3 is displayed.
							if (!(this.hybInfoFile.exists())) {
								this.hybFileField.setText("");
								this.missingPath += "Hybridization Information File -> " + val + "\n";
							} else {
								this.hybFileField.setText(val);
							}

							loadHybInfoTable();
						} else if (line.startsWith("DATA_ROOT_PATH=")) {
							this.dataFilesDir = new File(val);
							if (this.dataFilesDir.exists()) {
								this.dataFileDirField.setText(val);
							} else {
								this.dataFileDirField.setText("");
							}
						} else if (line.startsWith("SPECIES=")) {
							// Matched by substring, checked in the order Human, Rat, Mouse;
							// anything else selects Others.
							if (line.indexOf("Human") != -1) {
								this.species_hu.setSelected(true);
							} else if (line.indexOf("Rat") != -1) {
								this.species_rt.setSelected(true);
							} else if (line.indexOf("Mouse") != -1) {
								this.species_ms.setSelected(true);
							} else {
								this.species_ot.setSelected(true);
							}
						} else if (line.startsWith("ASSAY=")) {
							// Saved values are "In Vivo" and "In Vitro", which these substrings
							// match.
							if (line.indexOf("Vivo") != -1) {
								this.assay_vo.setSelected(true);
							} else if (line.indexOf("Vitro") != -1) {
								this.assay_vt.setSelected(true);
							}
						}

						else if (line.startsWith("ARRAYTYPENAME=")) {
							// Selecting a type can fire the array-type listener, which rebuilds
							// the rows. saveConfigFile writes this key before the field lines, so
							// rows read after it land on the rebuilt set.
							this.arrayTypeCombo.setSelectedItem(val);
						} else {
							// Any other key is a field id. addColumnForUserToIdentify ignores ids
							// already shown, so the value still goes into the existing row.
							addColumnForUserToIdentify(field, false);

							ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(field);

							// Rows whose assign button is disabled are neither loaded nor saved.
							if (col.getAssignmentButton().isEnabled()) {
								JPanel col_status_panel = col.getStatusPanel();
								Component comp = col_status_panel.getComponent(0);
								if ((comp instanceof JTextField)) {
									((JTextField) comp).setText(val);
								} else if ((comp instanceof JComboBox)) {
									((JComboBox) comp).setSelectedItem(val);
								}

							}

						}

					}

				}

				br.close();
				this.configFile = config_file;
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this.wizardDlg, "Can't read configuration file:" + ioe.getMessage());
		}
	}

	/**
	 * Writes the step-1 settings, then one id=value line per mapping row in display order, ending
	 * each line with char 10. ".bconf" is appended when the chosen name does not end in "bconf";
	 * for example, "myrun" becomes "myrun.bconf".
	 */
	protected void saveConfigFile() {
		try {
			if ((this.colsToIdentify == null) || (this.colsToIdentify.size() < 1) || (this.colsToIdentifyList == null)) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Data assignment is not complished.");
				return;
			}

			
			
			JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
			file_dlg.setDialogTitle("Choose Configuration File for Saving");
			file_dlg.setFileFilter(new BatchConfigFileFilter());
			if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
				File config_file = file_dlg.getSelectedFile();

				String fn = config_file.getName();
				if (!(fn.toLowerCase().endsWith("bconf"))) {
					fn = fn + ".bconf";
					config_file = new File(config_file.getParent(), fn);
				}

				BufferedWriter bw = new BufferedWriter(new FileWriter(config_file));

				String exp_id = ((ExpItem) this.expNameCombo.getSelectedItem()).getExpId() + "";
				String hyb_file_path = "";
				if (this.hybInfoFile != null) {
					hyb_file_path = this.hybInfoFile.getPath();
				}

				String data_root_path = "";
				if (this.dataFileDirField != null) {
					data_root_path = this.dataFileDirField.getText();
				}

				bw.write("EXPID=" + exp_id);
				bw.write(10);
				bw.write("HYB_FILE_PATH=" + hyb_file_path);
				bw.write(10);
				bw.write("DATA_ROOT_PATH=" + data_root_path);
				bw.write(10);

				// These words are the ones openConfigFile looks for.
				String species = (this.species_hu.isSelected()) ? "Human" : (this.species_rt.isSelected()) ? "Rat" : (this.species_ms.isSelected()) ? "Mouse" : "Others";
				String assay = (this.assay_vo.isSelected()) ? "In Vivo" : "In Vitro";
				String array_type = this.arrayTypeCombo.getSelectedItem().toString();

				bw.write("SPECIES=" + species);
				bw.write(10);
				bw.write("ASSAY=" + assay);
				bw.write(10);
				bw.write("ARRAYTYPENAME=" + array_type);
				bw.write(10);

				// Rows are written in display order, so a reload rebuilds them in the same order.
				Iterator col_id_str_it = colsToIdentifyList.iterator();
				String field_name = "";
				String val = "";

				while (col_id_str_it.hasNext()) {
					field_name = (String) col_id_str_it.next();

					ColumnToIdentify col = (ColumnToIdentify) colsToIdentify.get(field_name);
					if (!(col.getAssignmentButton().isEnabled())) {
						continue;
					}

					JPanel col_status_panel = col.getStatusPanel();
					Component comp = col_status_panel.getComponent(0);
					if ((comp instanceof JTextField)) {
						val = ((JTextField) comp).getText().trim();

					} else {
						if ((comp instanceof JComboBox)) {
							val = ((JComboBox) comp).getSelectedItem().toString();
						}
					}

					bw.write(field_name + "=" + val);
					bw.write(10);
				}

				bw.close();
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Can't write configuration file:" + ioe.getMessage());
		}
	}

	/**
	 * Fills the combo with the distinct owner ids of existing experiments. SQL errors are only
	 * printed.
	 */
	protected void loadOwnerBox(JComboBox combo) {
		try {

			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

			ResultSet rs = stmt.executeQuery("SELECT unique(ownerid) from exp where ownerid is not null");
			while (rs.next()) {
				String s = rs.getString(1);
				combo.addItem(s);
			}
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("error when load unique owner id" + sqle.getMessage());
		}

	}

	/**
	 * Returns the next value of the named sequence, or -1 when no row comes back or the query
	 * fails.
	 */
	private long getNextVal(Statement stmt, String generatorName) {
		try {

			ResultSet rs = stmt.executeQuery("SELECT " + generatorName + ".nextval from dual");
			if (rs.next()) {
				long val = rs.getLong(1);
				rs.close();
				return val;
			}
			rs.close();
			return -1L;
		} catch (SQLException sqle) {
			System.out.println(sqle.getMessage());
		}
		return -1L;
	}

	/**
	 * Creates the experiment in one transaction. It uses the secureops procedure when the schema
	 * is version 18.0 or later and the connection uses a user-specific schema. Otherwise it takes
	 * an id from S_EXP and inserts the EXP row and its PERMISSION row. Returns the id, or -1 after
	 * showing the SQL error.
	 */
	protected long saveNewExp(String exp_name, String owner_name, String comments) {
		long expID = -1L;
		
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
			conn.setAutoCommit(false);

			// The procedure path is chosen on each call from the schema version and the kind of
			// connection.
			boolean exp_creation_proc_usable = ArrayTrackDesk.isSchemaVersionAtLeast(new BigDecimal("18.0")) && ArrayTrackDesk.isConnectionToUserSpecificSchema();
			if (exp_creation_proc_usable) {
				System.out.println("Creating exp via secureops procedure.");
				
				// The call takes thirteen parameters: the name goes in 2, the owner in 8 and the
				// comment in 12, and the rest are null.
				CallableStatement pstmt = conn.prepareCall("{call secureops.create_exp_with_mgt_perm(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
				pstmt.setLong(1, expID);
				pstmt.setString(2, exp_name);
				pstmt.setDate(3, null);
				pstmt.setString(4, null);
				pstmt.setString(5, null);
				pstmt.setString(6, null);
				pstmt.setString(7, null);
				pstmt.setString(8, owner_name);
				pstmt.setString(9, null);
				pstmt.setString(10, null);
				pstmt.setString(11, null);
				pstmt.setString(12, comments);
				pstmt.setString(13, null);
				
				pstmt.executeUpdate();
				
				pstmt.close();
			} else {
				stmt = conn.createStatement();

				expID = getNextVal(stmt, "S_EXP");

				// Values are embedded in the SQL text, with quotes escaped by Utils.escapeQuotes.
				String insert_sql = "INSERT INTO EXP (EXPID, EXPTITLE, OWNERID, COMMENTS ) VALUES(" + expID + ", '" 
												+  Utils.escapeQuotes(exp_name) + "', '" 
												+  Utils.escapeQuotes(owner_name) + "', '" 
												+  Utils.escapeQuotes(comments) + "') ";

				stmt.executeUpdate(insert_sql);

				String userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
				// Anonymous sessions grant RW to '*ALL*'; named users get RWP under their own
				// name.
				if (userName.equals("ANONYMOUS")) {
					insert_sql = "INSERT INTO PERMISSION  (USER_NAME, EXPID, RIGHTS)  VALUES('*ALL*', " + expID + ", 'RW' )";
				} else {
					insert_sql = "INSERT INTO PERMISSION  (USER_NAME, EXPID, RIGHTS)  VALUES('" + Utils.escapeQuotes(userName) + "', " + expID + ", 'RWP' )";
				}

				stmt.executeUpdate(insert_sql);
			}

			// Recorded so the wizard refreshes the database tree and forces insert mode for this
			// experiment.
			this.newlyCreatedExpIds.add(expID);

			if (stmt != null) {
				stmt.close();
			}
			// Nothing is committed until both statements have run.
			conn.commit();
			conn.close();

		} catch (SQLException sqle) {
			expID = -1L;
			JOptionPane.showMessageDialog(this.wizardDlg, "Failed to save experiment " + exp_name + " due to " + sqle.getMessage());
		}
		
		return expID;
	}

	/**
	 * Shows a non-modal dialog asking for a group and an experiment name. Its property listener
	 * does the saving when OK is pressed, so this method returns before the user answers.
	 */
	protected void inputNewExp() {
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		c.weightx = 0.0D;
		c.weighty = 0.0D;
		c.fill = 0;
		c.insets = new Insets(0, 0, 2, 0);

		/* Panel for prompt: text field and user's data */
		JPanel askKeyPanel = new JPanel();
		askKeyPanel.setLayout(gridbag);

		// Dropbox to choose User id
		c.anchor = 13;
		// In this layout, anchor 13 is GridBagConstraints.EAST and 17 is WEST. A gridwidth of 0 is
		// REMAINDER, which ends the grid row after the field.
		c.gridwidth = 1;
		JLabel owneridlabel = new JLabel("User Group Name: ", ImageIcons.getPersonIcon(), 11);
		owneridlabel.setToolTipText("Arbitrary, groups experiments together in the database tree at left");
		gridbag.setConstraints(owneridlabel, c);

		c.anchor = 17;
		c.gridwidth = 0;
		final JComboBox ownerBox = new JComboBox();
		ownerBox.addItem("--Select--");
		ownerBox.addItem("--New");
		loadOwnerBox(ownerBox);
		ownerBox.setToolTipText("Arbitrary, groups experiments together in the database tree at left");
		if (this.userGrpName != null) {
			ownerBox.setSelectedItem(this.userGrpName);
		}

		JLabel eg_group_label = new JLabel("e.g., John Lab; mygrp; Anonymous ...");
		JPanel o_p = new JPanel();
		o_p.add(ownerBox);
		o_p.add(eg_group_label);
		gridbag.setConstraints(o_p, c);
		askKeyPanel.add(owneridlabel);
		askKeyPanel.add(o_p);

		// Text field to choose experiment id.
		c.anchor = 13;
		c.gridwidth = 1;

		JLabel expidlabel = new JLabel("Experiment Name: ", new MetalIconFactory.TreeFolderIcon(), 11);
		gridbag.setConstraints(expidlabel, c);

		c.anchor = 17;
		c.gridwidth = 0;
		final JTextField expIDfield = new JTextField(10);
		JLabel eg_exp_label = new JLabel("e.g., myexp; Rat treated with drug; ...");
		JPanel e_p = new JPanel();
		e_p.add(expIDfield);
		e_p.add(eg_exp_label);
		gridbag.setConstraints(e_p, c);
		askKeyPanel.add(expidlabel);
		askKeyPanel.add(e_p);

		// Label for owner id.
		c.anchor = 13;
		c.gridwidth = 1;

		JLabel oidlabel = new JLabel("Owner ID: ");
		gridbag.setConstraints(oidlabel, c);

		c.anchor = 17;
		c.gridwidth = 0;
		final JTextField oIDfield = new JTextField(10);
		oIDfield.setEnabled(false);
		oIDfield.setText(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
		JPanel oid_p = new JPanel();
		oid_p.add(oIDfield);
		gridbag.setConstraints(oid_p, c);
		askKeyPanel.add(oidlabel);
		askKeyPanel.add(oid_p);

		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		sep.setPreferredSize(new Dimension(50, 10));

		String notes = "<html><font color=blue><UL><LI>User Group Name can be any text. It is used to organize a set of experiments <br>conducted by the User Group and will be displayed in the database tree  <LI>Experiment Name can be any text. We recommend that the name you use <br> should be descriptive to the experiment  .  </UL></font></html>";

		JLabel notes_label = new JLabel(notes);
		JPanel n_p = new JPanel();
		n_p.add(notes_label);

		JPanel key_panel = new JPanel();
		key_panel.setLayout(new BoxLayout(key_panel, BoxLayout.Y_AXIS));
		key_panel.add(askKeyPanel);
		key_panel.add(sep);
		key_panel.add(n_p);

		// 1 and 2 are INFORMATION_MESSAGE and OK_CANCEL_OPTION.
		final JOptionPane jop = new JOptionPane(key_panel, 1, 2);
		jop.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pe) {
				final String prop = pe.getPropertyName();
				if (prop.equals("value")) {
					System.out.println("!!! property value changed");
					if ((jop.getValue() instanceof Integer)) {
						int value = ((Integer) jop.getValue()).intValue();

						// 0 is OK_OPTION. The group name is upper-cased, and a name still starting
						// with "--" means a placeholder entry is selected.
						if (value == 0) {
							String key = expIDfield.getText().trim();
							int error = 0;
							
							userName = ArrayTrackDesk.getSharedInstance().getUserNameUpper();
							userGrpName = ownerBox.getSelectedItem().toString().trim().toUpperCase();

							if (userGrpName.startsWith("--")) {
								JOptionPane.showMessageDialog(wizardDlg, "User group name is missing");
								return;
							}

							List expname_list = Utils.getAllExpName();

							// The name is compared exactly against all existing experiment titles.
							if (expname_list.contains(key)) {
								JOptionPane.showMessageDialog(jop, "Same experiment name exists. Give an unique name for this experiment.", "Duplicate ID", JOptionPane.ERROR_MESSAGE);
								error = 1;
								expNameCombo.setSelectedIndex(0);
							}

							if (error == 0) {
								String comment = "import by " + userName + " on " + Calendar.getInstance().getTime().toString();
								expId = saveNewExp(key, userGrpName, comment);

								// A saved experiment is added to the combo and selected, which
								// fires the step-1 listener and sets expId from it.
								if (expId != -1) {
									ExpItem new_exp = new ExpItem(expId, key);
									
									expNameCombo.addItem(new_exp);
									expNameCombo.setSelectedItem(new_exp);
									
								}
							}

						} else {
							// Cancel returns the experiment combo to its first entry.
							expNameCombo.setSelectedIndex(0);
						}
					}
				}
			}
		});

		JDialog jd = jop.createDialog(this.wizardDlg, "Give an unique experiment title");
		// 0 is DO_NOTHING_ON_CLOSE, so only the buttons end the dialog.
		jd.setDefaultCloseOperation(0);
		jd.setModal(false);
		jd.setVisible(true);

		final JDialog jfinal = jd;

		// The dialog is non-modal, so setVisible returns at once and this listener is in place
		// before the user can use the combo. Choosing "--New" adds a name only to this combo.
		ownerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JComboBox o = (JComboBox) ae.getSource();
				String s = (String) o.getSelectedItem();
				if ((s != null) && (s.equals("--New"))) {
					String newItem = (String) JOptionPane.showInternalInputDialog(jfinal.getContentPane(), "New Item Name:");
					if ((newItem != null) && (newItem.trim().length() > 0)) {
						String key = newItem.trim();
						o.addItem(key);
						o.setSelectedItem(key);
					} else {
						o.setSelectedIndex(0);
					}
				}
			}
		});

	}

	/**
	 * Closes the shared instance's dialog, then opens one of three things: the tree's
	 * create-experiment action, a cover-page-only experiment wizard for read-only users, or the
	 * full experiment wizard behind a loading window.
	 */
	protected void inputNewExpSimpleTox(boolean use_wizard) {
		System.out.println("Go wizard");
		getHTImporterWizardInstance().wizardDlg.dispose();
		
		if (!use_wizard) {
			ArrayTrackDesk.getSharedInstance().getDatabaseContentsTree().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "create exp"));
		} else if (ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
			ExpWizard wizard = new ExpWizard(ArrayTrackDesk.getSharedInstance(), ExpWizard.WizardSectionsType.CoverPageOnly );
			wizard.pack();
			wizard.setVisible(true);
			ExpWizard.showReadOnlyUserMessage(wizard);
		} else {
			Window loading_splash_window = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading new experiment wizard...");
			ExpWizard wizard = new ExpWizard(ArrayTrackDesk.getSharedInstance(), null);
			loading_splash_window.dispose();
			wizard.pack();
			wizard.setVisible(true);
		}
	}

	/**
	 * Holds the Mas5 settings button shown beside the cell-file row.
	 */
	protected JPanel getAffyCellConvertMethodPanel() {
		JPanel affy_p = new JPanel();
		affy_p.setLayout(new BoxLayout(affy_p, BoxLayout.Y_AXIS));
		affy_p.add(Box.createVerticalStrut(5));
		affy_p.add(ClientRCelProcessor.getCustomizeMas5callButton("Mas5 settings"));

		return affy_p;
	}

	/**
	 * Turns each enabled row's status into a token list keyed by the upper-cased id. It then adds
	 * species and assay for the channels unless the user mapped them, and always adds the array
	 * type name. Quoted text becomes a single-quoted constant; words are column references.
	 */
	protected Map<String, List<String>> readColumnFieldAssociations() throws IOException
	{
		Map<String, List<String>> field_col_mapping = new HashMap();

		Iterator col_id_str_it = this.colsToIdentify.keySet().iterator();
		while (col_id_str_it.hasNext()) {
			String field_name = (String) col_id_str_it.next();

			ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(field_name);
			if (!(col.getAssignmentButton().isEnabled()))
				continue;

			JPanel col_status_panel = col.getStatusPanel();
			Component comp = col_status_panel.getComponent(0);
			List<String> field_val_comps = new ArrayList();

			if ((comp instanceof JTextField)) {
				String field_val_comps_str = ((JTextField) comp).getText().trim();

				// For example, "'raw', '_',Name" gives 'raw', '_' and Name. Commas are ordinary
				// characters and are dropped, and a bare number comes back as a number token and
				// is not kept.
				StreamTokenizer tkr = new StreamTokenizer(new StringReader(field_val_comps_str));
				tkr.parseNumbers();

				// 95 is '_', so underscores stay inside words.
				tkr.wordChars(95, 95);
				tkr.eolIsSignificant(true);

				// space, parentheses, square brackets and curly braces are word characters
				tkr.wordChars(32, 32);
				// With these marked as word characters, a header like "Dose (mg)" stays one token.
				// Leading spaces are still skipped as white space.
				tkr.wordChars(40, 41);
				tkr.wordChars(91, 93);
				tkr.wordChars(123, 125);

				while (tkr.nextToken() != -1) {
					String tok = null;
					String sType = null;
					switch (tkr.ttype) {
					case -2:
						sType = "Number"; break;
					case -3:
						sType = "Word";
						tok = tkr.sval; break;
					case 34:
						sType = "double quote";
						tok = "'" + tkr.sval + "'"; break;
					case 39:
						sType = "single quote";
						tok = "'" + tkr.sval + "'"; break;
					// -1 is TT_EOF and 10 is the end-of-line token; neither adds a token.
					case -1:
						sType = "EOF"; break;
					case 10:
						sType = "EOL"; break;
					default:
						sType = "Unknown";
					}

					if (tok != null) {
						field_val_comps.add(tok);
					}
				}

				// Rows with nothing to map are left out.
				if (field_val_comps.size() > 0) {
					field_col_mapping.put(field_name.toUpperCase(), field_val_comps);
				}
			} else if ((comp instanceof JComboBox)) {
				// The combo's choice becomes a single quoted constant.
				String val = ((JComboBox) comp).getSelectedItem().toString();

				field_val_comps.add("'" + val + "'");

				field_col_mapping.put(field_name.toUpperCase(), field_val_comps);
			}
		}

		// "Others" maps to an empty species.
		String species = (this.species_hu.isSelected()) ? "Human" : (this.species_rt.isSelected()) ? "Rat" : (this.species_ms.isSelected()) ? "Mouse" : "";
		String assay = (this.assay_vo.isSelected()) ? "In Vivo" : "In Vitro";

		// The radio choice is added only if the user did not map SAMPLE.SPECIES<1>. The channel-2
		// key is added only for two-channel arrays.
		if (!field_col_mapping.containsKey("SAMPLE.SPECIES<1>")) {
			field_col_mapping.put("SAMPLE.SPECIES<1>", Arrays.asList(new String[] { "'" + species + "'" }));
			if (this.channel == 2) {
				field_col_mapping.put("SAMPLE.SPECIES<2>", Arrays.asList(new String[] { "'" + species + "'" }));
			}
		}

		if (!field_col_mapping.containsKey("SAMPLE.ASSAY<1>")) {
			field_col_mapping.put("SAMPLE.ASSAY<1>", Arrays.asList(new String[] { "'" + assay + "'" }));
			if (this.channel == 2) {
				field_col_mapping.put("SAMPLE.ASSAY<2>", Arrays.asList(new String[] { "'" + assay + "'" }));
			}

		}

		field_col_mapping.put("HYBRIDIZATION.ARRAYTYPENAME", Arrays.asList(new String[] { "'" + this.arrayTypeName + "'" }));

		return field_col_mapping;
	}

	/**
	 * Field ids without channel suffix and without repeats; for example, SAMPLE.samplename<1> and
	 * <2> give one SAMPLE.samplename. The DB-fields dialog receives this as the set of fields
	 * already shown.
	 */
	public List<String> getFieldList() {
		List<String> field_list = new ArrayList<String>();

		for (String col_id_str : this.colsToIdentifyList) {
			if (col_id_str.indexOf("<") != -1) {
				col_id_str = col_id_str.substring(0, col_id_str.indexOf("<")).trim();
			}

			if (!(field_list.contains(col_id_str))) {
				field_list.add(col_id_str);
			}
		}

		return field_list;
	}

	/**
	 * Ids in row order that are not in requiredFieldList.
	 */
	public List<String> getNonRequiredFieldList() {
		List<String> other_field_list = new ArrayList<String>();

		for (String col_id_str : this.colsToIdentifyList) {
			if (!(this.requiredFieldList.contains(col_id_str))) {
				other_field_list.add(col_id_str);
			}
		}

		return other_field_list;
	}

	public JScrollPane getColumnChoicesScroller() {
		return this.colsToChooseScroller;
	}

	/**
	 * Resetting the first-row number makes the next load detect the header again.
	 */
	public void setFile(File f) {
		this.hybInfoFile = f;
		this.lineNumberOfFirstRow = 0;
	}

	/**
	 * Selects the combo entry whose experiment id matches. The selection stays as it is when none
	 * matches.
	 */
	public void setExpId(long exp_id) {
		int num = expNameCombo.getItemCount();
		for (int i = 0; i < num; i++) {
			if (exp_id == ((ExpItem)expNameCombo.getItemAt(i)).getExpId()) {
				expNameCombo.setSelectedIndex(i);
				
				System.out.println("setexpid=" + exp_id);
				return;
			}
		}
	}

	/**
	 * Leaves only the SELECT and NEW entries and stores the group for later loads.
	 */
	public void setUserGroupName(String user_grp_name) {
		expNameCombo.removeAllItems();

		expNameCombo.addItem(ExpItem.SELECT);
		expNameCombo.addItem(ExpItem.NEW);
		expNameCombo.revalidate();

		this.userGrpName = user_grp_name;

	}

	public File getFile() {
		return this.hybInfoFile;
	}

	public int getFirstDataLineNumber() {
		return this.lineNumberOfFirstRow;
	}

	/**
	 * Uses the same mapping as loadHybInfoTable: blank text or text containing "tab" becomes a
	 * tab, and anything else is used as typed.
	 */
	public String getFieldDelimiterString() {
		String delims = this.delimCombo.getSelectedItem().toString();
		if (delims == null || delims.trim().length() == 0) {
			delims = "\t";
		} else if (delims.indexOf("tab") != -1) {
			delims = "\t";
		}

		return delims;
	}

	public String getColumnHeadersLine() {
		return this.colHdrsLine;
	}

	/**
	 * Adds an ExpItem for each readable experiment with a non-blank title, ordered by title, and
	 * returns how many were added. Parameter 1 is the group when filtering; the user name then
	 * fills the readable-experiments subquery.
	 */
	protected int loadExpCombo() {
		int exp_count = 0;

		try {

			boolean has_usr_grp = this.userGrpName != null && this.userGrpName.length() > 0;
			String usr_grp_cond = has_usr_grp ? " OWNERID=? AND " : "";

			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.prepareStatement("SELECT exptitle, expid FROM Exp WHERE" + usr_grp_cond + " expid IN (" +
					ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ") ORDER BY exptitle");

			int param_ix = 1;
			if (has_usr_grp) {
				// Upper-cased to match inputNewExp, which upper-cases group names before saving
				// them as OWNERID.
				stmt.setString(param_ix++, this.userGrpName.toUpperCase());
			}
			stmt.setString(param_ix, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				String s1 = rs.getString(1);

				if ((s1 != null) && (s1.length() > 0)) {
					long id = rs.getLong(2);

					this.expNameCombo.addItem(new ExpItem(id, s1));
					exp_count++;
				}
			}

			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("!!! Error when load expcombo sql error " + sqle.getMessage());
		}
		return exp_count;
	}

	/**
	 * Like loadExpCombo, but it starts from the placeholder entries and keeps only experiments
	 * that have no sample rows yet.
	 */
	protected int loadBlankExpCombo() {
		if (this.expNameCombo.getItemCount() > 0) {
			this.expNameCombo.removeAllItems();
		}

		this.expNameCombo.addItem(ExpItem.SELECT);
		this.expNameCombo.addItem(ExpItem.NEW);

		int exp_count = 0;

		try {

			boolean has_usr_grp = this.userGrpName != null && this.userGrpName.length() > 0;
			String usr_grp_cond = has_usr_grp ? " OWNERID=? AND " : "";

			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.prepareStatement("SELECT exptitle, expid FROM exp e WHERE" + usr_grp_cond + " expid IN (" +
					ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ") " +
					" AND NOT EXISTS (SELECT 1 FROM sample s WHERE s.expid=e.expid) ORDER BY exptitle");

			int param_ix = 1;
			if (has_usr_grp) {
				stmt.setString(param_ix++, this.userGrpName.toUpperCase());
			}
			stmt.setString(param_ix, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				String s1 = rs.getString(1);

				if ((s1 != null) && (s1.length() > 0)) {
					long id = rs.getLong(2);

					this.expNameCombo.addItem(new ExpItem(id, s1));

					exp_count++;
				}
			}

			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.out.println("!!! Error when load expcombo sql error " + sqle.getMessage());
		}

		return exp_count;
	}

	/**
	 * Lists the distinct owner ids of experiments the user can read, after "--Select--". The user
	 * name is the only query parameter.
	 */
	protected void loadUserGroupCombo() {
		try {
			this.userGrpCombo.removeAllItems();
			this.userGrpCombo.addItem("--Select--");
			
			String where_cond =" expid IN (" + ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ") ";
			
			Object[] where_param_vals = {ArrayTrackDesk.getSharedInstance().getUserNameUpper()};

			JComboBoxWithComplexItems.LoadJComboxItems(this.userGrpCombo, ArrayTrackDesk.getSharedInstance().getNewConnection(), "EXP e", "OWNERID", where_cond, where_param_vals, true);

			this.userGrpCombo.revalidate();

			this.userGrpCombo.repaint();
		} catch (SQLException sqle) {
			System.out.println("!!! Error when load expcombo sql error " + sqle.getMessage());
			sqle.printStackTrace();
		}
	}

	/**
	 * For the delimiter combo, the table reloads only on the SELECTED event (1), so each change
	 * reloads once. The species and assay radios keep tableNameList and the dose rows in step with
	 * the choice.
	 */
	public void itemStateChanged(ItemEvent ie) {
		Object o = ie.getSource();
		if (o == this.delimCombo) {
			if (ie.getStateChange() == 1) {
				loadHybInfoTable();
			}

		} else if ((o == this.species_hu) || (o == this.species_rt) || (o == this.species_ms) || (o == this.species_ot)) {
			// Others leaves neither info table in the list.
			this.tableNameList.remove("HUMANINFO");
			this.tableNameList.remove("RODENTINFO");

			String species = "";
			if (this.species_hu.isSelected()) {
				species = "Human";

				this.tableNameList.add("HUMANINFO");
			} else if ((this.species_rt.isSelected()) || (this.species_ms.isSelected())) {
				species = (this.species_rt.isSelected()) ? "Rat" : "Mouse";

				this.tableNameList.add("RODENTINFO");
			}

		} else if ((o == this.assay_vo) || (o == this.assay_vt)) {
			// All four treatment/dose tables are removed before the selected pair is added, so
			// repeated events never add duplicates.
			this.tableNameList.remove("VITROTRT");
			this.tableNameList.remove("VITRODOSE");
			this.tableNameList.remove("VIVOTRT");
			this.tableNameList.remove("VIVODOSE");

			String assay = "";
			if (this.assay_vo.isSelected()) {
				assay = "In Vivo";
			} else if (this.assay_vt.isSelected()) {
				assay = "In Vitro";
			}

			if (this.assay_vo.isSelected()) {
				this.tableNameList.add("VIVOTRT");
				this.tableNameList.add("VIVODOSE");
			}

			if (this.assay_vt.isSelected()) {
				this.tableNameList.add("VITROTRT");
				this.tableNameList.add("VITRODOSE");
			}

			// Rows of the other assay are replaced by this assay's list, starting at the position
			// of the first old row. For example, switching to vitro with VIVODOSE.compoundname<1>
			// at index 7 puts the vitro rows at index 7 onward.
			String replaced_str = "VIVO";

			List<String> replace_list = this.vitroList;
			if (this.assay_vo.isSelected()) {
				replaced_str = "VITRO";
				replace_list = this.vivoList;
			}

			for (int i = 0; i < this.colsToIdentifyList.size(); i++) {
				if (((String) this.colsToIdentifyList.get(i)).startsWith(replaced_str)) {
					this.assayIx = i;
					break;
				}
			}

			ArrayList<String> al = new ArrayList<String>();
			Iterator it = this.colsToIdentify.keySet().iterator();
			while (it.hasNext()) {
				String btn_name = (String) it.next();
				if (btn_name.indexOf(replaced_str) != -1) {
					al.add(btn_name);
				}
			}
			// Radio changes fire for both the button losing selection and the one gaining it. Once
			// the old rows are gone, a later event finds none and leaves the rows alone.
			if (al.size() > 0) {
				for (String ss : al) {
					removeColumnForUserToIdentify(ss);
				}
				
				for (String rr : replace_list) {
					// Single-channel arrays skip the channel-2 entries.
					if ((channel == 1) && (rr.indexOf("2") != -1)) {
						continue;
					}

					addColumnForUserToIdentify(rr, false, this.assayIx++);
				}
			}
		}
	}

	/**
	 * Routes action commands from buttons and combos. Prefixed commands carry a field id after the
	 * prefix.
	 */
	public void actionPerformed(ActionEvent ae) {
		String acmd = ae.getActionCommand();
		if (acmd == null) {
			return;
		}

		if (acmd == USER_SELECT_FIRST_DATA_ROW_CMD) {
			if (this.hybInfoFile != null) {
				FirstDataRowChooserDialog dlg = (this.parentDialog != null) ? new FirstDataRowChooserDialog(this.parentDialog)
				                                      : (this.parentFrame != null) ? new FirstDataRowChooserDialog(this.parentFrame) : new FirstDataRowChooserDialog();

				// With the number at 1, the table shows the whole file from its first line, so
				// table row r is file line r+1. The chooser dialog adds the chosen row to this
				// number.
				this.lineNumberOfFirstRow = 1;
				loadHybInfoTable();

				this.hybInfoTable.setColumnSelectionAllowed(false);
				this.hybInfoTable.setRowSelectionAllowed(true);

				dlg.setVisible(true);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}

		} else if (acmd == OPEN_HYBFILE_CMD) {
			// A new file needs its header detected afresh.
			this.lineNumberOfFirstRow = 0;
			JFileChooser file_dlg = new JFileChooser(hybFileField.getText());
			 
			if (this.configFile == null) {
				file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
			}
			
			file_dlg.setDialogTitle("Choose Hybridization Information File for Importing");
			file_dlg.setFileFilter(new ExcelFileFilter());
			if (file_dlg.showOpenDialog(this.wizardDlg) == JFileChooser.APPROVE_OPTION) {
				File data_file = file_dlg.getSelectedFile();
				if ((data_file != null) && (data_file.isFile())) {
					this.hybInfoFile = data_file;

					String data_file_name = data_file.getName().toLowerCase();
					// Excel and CSV files are converted to tab-separated temporary text files. A
					// failed conversion shows the error and returns before the table is reloaded.
					if (data_file_name.endsWith(".xls") || data_file_name.endsWith(".xlsx")) {
						try {
							this.hybInfoTextFile = FileUtilities.tempTextFileFromExcelFile(data_file, '\t');
						} catch (Exception e) {
							System.err.println("Trying to convert Excel file to tmp text file: " + e);

							JOptionPane.showMessageDialog(wizardDlg, "Couldn't convert Excel file to text: " + e.getMessage() + "\nThe import cannot continue.", "Couldn't Convert From Excel", JOptionPane.ERROR_MESSAGE);

							return;
						}
					} else if (data_file_name.endsWith(".csv")) {
						try {
							this.hybInfoTextFile = Utils.tempTextFileFromCSVFile(data_file, '\t');
						} catch (Exception e) {
							System.err.println("Trying to convert CSV file to tmp txt file: " + e);

							JOptionPane.showMessageDialog(wizardDlg, "Couldn't convert CSV file to txt: " + e.getMessage() + "\nThe import cannot continue.", "Couldn't Convert From CSV", JOptionPane.ERROR_MESSAGE);

							return;
						}

					}

					fileBrowsingDir = this.hybInfoFile.getParent();
					System.out.println("file path =" + fileBrowsingDir);
					this.hybFileField.setText(this.hybInfoFile.getPath());
					loadHybInfoTable();

				} else {
					JOptionPane.showMessageDialog(this.wizardDlg, "The selected file is not valid. \nThe import cannot continue.", "Invalid file", JOptionPane.ERROR_MESSAGE);
				}

			}

		} else if (acmd == OPEN_DBFIELDS_CMD) {
			// Fields containing SAMPLE, INFO, VIVO or VITRO belong to a channel and get a <1> row,
			// plus a <2> row for two-channel arrays. For example, VIVODOSE.schedule gives
			// VIVODOSE.schedule<1> and VIVODOSE.schedule<2>.
			Schema schema = ArrayTrackDesk.getSharedInstance().getSchema();

			DbFieldsSelectionPanel dbs = new DbFieldsSelectionPanel(schema, this.tableNameList, getFieldList());
			int answer = JOptionPane.showConfirmDialog(this.wizardDlg, dbs, "Select database fields from left panel.", JOptionPane.OK_CANCEL_OPTION);
			if (answer == JOptionPane.OK_OPTION) {
				List<String> new_sel_list = dbs.getNewSelectedFields();
				for (String field : new_sel_list) {
					if ((field.indexOf("SAMPLE") == -1) && (field.indexOf("INFO") == -1) && (field.indexOf("VIVO") == -1) && (field.indexOf("VITRO") == -1)) {
						addColumnForUserToIdentify(field, false);
					} else {
						addColumnForUserToIdentify(field + "<1>", false);
						if (this.channel == 2)
							addColumnForUserToIdentify(field + "<2>", false);
					}

				}

			}

		} else if (acmd.startsWith(ASSIGN_COL_ACTIONCMD_PREFIX)) {
			String col_id_str = acmd.substring(ASSIGN_COL_ACTIONCMD_PREFIX.length());
			ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(col_id_str);

			// Selected columns are view indexes. No selection clears the assignment; one or
			// several selected columns replace it.
			int[] sel_cixs = this.hybInfoTable.getSelectedColumns();
			if ((sel_cixs == null) || (sel_cixs.length == 0)) {
				assignColumnToIndex(col, -1);
			} else if (sel_cixs.length == 1) {
				assignColumnToIndex(col, sel_cixs[0]);
			} else {
				IntVector ixs = new IntVector(sel_cixs.length);
				for (int ix = 0; ix < sel_cixs.length; ix++) {
					ixs.add(sel_cixs[ix]);
				}

				assignColumnToIndexes(col, ixs);
			}

		} else if (acmd.startsWith(UNASSIGN_COL_ACTIONCMD_PREFIX)) {
			// Undo clears both the column indexes and the status text or combo choice.
			String col_id_str = acmd.substring(UNASSIGN_COL_ACTIONCMD_PREFIX.length());
			ColumnToIdentify col = (ColumnToIdentify) this.colsToIdentify.get(col_id_str);

			assignColumnToIndex(col, -1);

			clearColumnStatus(col);
		} else if (acmd.startsWith(DELETE_COL_ACTIONCMD_PREFIX)) {
			String col_id_str = acmd.substring(DELETE_COL_ACTIONCMD_PREFIX.length());
			// Deletes the whole row; required rows have no delete button.
			removeColumnForUserToIdentify(col_id_str);

		} else if (acmd.startsWith(PREVIEW_COL_ACTIONCMD_PREFIX)) {
			// per-column preview buttons trigger nothing

		} else if (acmd.startsWith(PREVIEW_COL_CMD)) {
			// Runs validation and the preview on demand.
			previewAssignment();
		} else if (acmd.equals(OPEN_CONFIG_FILE)) {
			openConfigFile();
		} else if (acmd.equals(SAVE_CONFIG_FILE)) {
			saveConfigFile();
		}

	}

	/**
	 * Lets the user pick the first data row while the table shows every file line. OK adds the
	 * chosen row index to lineNumberOfFirstRow and reloads; Cancel returns to auto-detection.
	 * Either way, column selection is restored.
	 */
	class FirstDataRowChooserDialog extends JDialog implements ActionListener {
		private static final long serialVersionUID = 1L;
		public static final String OK_CMD = "ok";
		public static final String CANCEL_CMD = "cancel";

		public FirstDataRowChooserDialog() {
			super();

			finishConstruction();
		}

		public FirstDataRowChooserDialog(JDialog dlg) {
			super(dlg, "Select Top Data Row");

			finishConstruction();
		}

		public FirstDataRowChooserDialog(Frame f) {
			super(f, "Select Top Data Row");

			finishConstruction();
		}

		protected void finishConstruction() {
			// 0 is DO_NOTHING_ON_CLOSE, so only OK or Cancel end the dialog and restore column
			// selection.
			super.setDefaultCloseOperation(0);

			this.setLocationRelativeTo(HTImporterWizard.this.wizardDlg);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JLabel("Select the first data row in the table, then click OK"), "Center");

			JPanel btn_pnl = new JPanel(new FlowLayout(1));
			JButton ok_btn = new JButton("OK");
			btn_pnl.add(ok_btn);
			ok_btn.setActionCommand("ok");
			ok_btn.addActionListener(this);
			JButton cancel_btn = new JButton("Cancel");
			btn_pnl.add(cancel_btn);
			cancel_btn.setActionCommand("cancel");
			cancel_btn.addActionListener(this);

			getContentPane().add(btn_pnl, "South");

			pack();
		}

		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();

			if (cmd == "ok") {
				HTImporterWizard.this.hybInfoTable.setColumnSelectionAllowed(true);
				HTImporterWizard.this.hybInfoTable.setRowSelectionAllowed(false);

				// The selected row is a table row index starting at 0.
				int sel_rix = HTImporterWizard.this.hybInfoTable.getSelectedRow();
				if (sel_rix != -1) {
					if (HTImporterWizard.this.lineNumberOfFirstRow <= 0) {
						throw new RuntimeException("lineNumberOfFirstRow <= 0 at approval of selected row as first data row");
					}

					HTImporterWizard.this.lineNumberOfFirstRow += sel_rix;

					HTImporterWizard.this.loadHybInfoTable();
				} else {
					Toolkit.getDefaultToolkit().beep();
				}

				dispose();
			} else if (cmd == "cancel") {
				// Zero makes the next load detect the header again.
				HTImporterWizard.this.lineNumberOfFirstRow = 0;
				HTImporterWizard.this.loadHybInfoTable();

				HTImporterWizard.this.hybInfoTable.setColumnSelectionAllowed(true);
				HTImporterWizard.this.hybInfoTable.setRowSelectionAllowed(false);

				dispose();
			}
		}
	}

	/**
	 * Offers Import or Cancel around a preview component. Import launches theTask only when the
	 * task reports no errors.
	 */
	class PreviewTableDialog extends JDialog implements ActionListener {

		public static final String OK_CMD = "ok";

		public static final String CANCEL_CMD = "cancel";

		public PreviewTableDialog(Frame f, Component message) {
			super(f, "Data Preview");
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(message, "Center");
			JPanel btn_pnl = new JPanel(new FlowLayout(1));
			JButton ok_btn = new JButton("Import");
			btn_pnl.add(ok_btn);
			ok_btn.setActionCommand("ok");
			ok_btn.addActionListener(this);
			JButton cancel_btn = new JButton("Cancel");
			btn_pnl.add(cancel_btn);
			cancel_btn.setActionCommand("cancel");
			cancel_btn.addActionListener(this);

			getContentPane().add(btn_pnl, "South");

			pack();
		}

		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();

			if (cmd == "ok") {
				String errors_html = HTImporterWizard.this.theTask.getErrorsHtml();
				if (errors_html != null) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), new JLabel(errors_html));
				} else {
					dispose();

					HTImporterWizard.this.theTask.launch();
				}
			} else if (cmd == "cancel")
				dispose();
		}
	}

	/**
	 * Directories are always accepted so the chooser can navigate. A name needs a dot after its
	 * first character, so a name that is only ".xls" does not match.
	 */
	public class ExcelFileFilter extends FileFilter {

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String s = f.getName();
			int i = s.lastIndexOf(".");
			if (i > 0 && (s.substring(i + 1).toLowerCase().equals("xls") || s.substring(i + 1).toLowerCase().equals("xlsx"))) {
				return true;
			}

			return false;
		}

		public String getDescription() {
			return "Excel";
		}
	}

	/**
	 * Applies the same rule to the ".bconf" extension that saveConfigFile writes.
	 */
	public class BatchConfigFileFilter extends FileFilter {

		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String s = f.getName();
			int i = s.lastIndexOf(".");
			if (i > 0) {
				if (s.substring(i + 1).toLowerCase().equals("bconf")) {
					return true;
				}
			}
			return false;
		}

		public String getDescription() {
			return "BatchConfig (bconf)";
		}
	}

	/**
	 * State of one mapping row: its field id and required flag, the status panel whose component 0
	 * holds the value, the assign button, and the view columns assigned from the preview table.
	 */
	static class ColumnToIdentify {
		String colId;
		boolean isRequired;
		/**
		 * Keeps the constructor's required flag even after setRequired changes isRequired.
		 */
		boolean wasRequired;
		JPanel statusPanel;

		/**
		 * First assigned column, or -1 when there is none.
		 */
		int assignedIndex;

		IntVector assignedIndexes;

		JButton assignmentButton;

		public ColumnToIdentify(String col_id_str, boolean is_required, JPanel status_panel, JButton assign_btn) {
			this.colId = col_id_str;
			this.isRequired = is_required;
			this.wasRequired = is_required;
			this.statusPanel = status_panel;
			this.assignmentButton = assign_btn;

			this.assignedIndex = -1;
			this.assignedIndexes = new IntVector();
		}

		public String getId() {
			return this.colId;
		}

		public boolean wasRequired() {
			return this.wasRequired;
		}

		public boolean isRequired() {
			return this.isRequired;
		}

		public void setRequired(boolean ir) {
			this.isRequired = ir;
		}

		/**
		 * -1 empties the column list; any other value becomes the only column.
		 */
		public void setAssignedIndex(int ix) {
			this.assignedIndex = ix;
			this.assignedIndexes.clear();
			if (ix != -1)
				this.assignedIndexes.add(ix);
		}

		/**
		 * -1 entries are not kept, while assignedIndex takes the first given entry as it is. Null
		 * empties the list.
		 */
		public void setAssignedIndexes(IntVector ixs) {
			this.assignedIndexes.clear();
			if (ixs != null) {
				for (int i = 0; i < ixs.size(); i++) {
					if (ixs.get(i) != -1) {
						this.assignedIndexes.add(ixs.get(i));
					}
				}

				this.assignedIndex = ((ixs.size() > 0) ? ixs.get(0) : -1);
			} else {
				this.assignedIndexes.clear();
			}
		}

		public int getAssignedIndex() {
			return this.assignedIndex;
		}

		public IntVector getAssignedIndexes() {
			return this.assignedIndexes;
		}

		public JPanel getStatusPanel() {
			return this.statusPanel;
		}

		public JButton getAssignmentButton() {
			return this.assignmentButton;
		}
	}

	/**
	 * Wraps the step-1 panel; the next step is Step2 and there is no back step.
	 */
	public class Step1Des extends WizardPanelDescriptor implements ActionListener {

		public static final String IDENTIFIER = "Step1";

		public Step1Des() {
			super("Step1", HTImporterWizard.this.getStep1Panel());
		}

		public Object getNextPanelDescriptor() {
			return "Step2";
		}

		public Object getBackPanelDescriptor() {
			return null;
		}

		public void aboutToDisplayPanel() {
		}

		public void aboutToHidePanel() {
		}

		public void actionPerformed(ActionEvent ae) {
			System.out.println("action!");
		}
	}

	/**
	 * Wraps a step2Panel built with the outer wizard as its listener. Back goes to Step1, next to
	 * Step3.
	 */
	public class Step2Des extends WizardPanelDescriptor {

		public static final String IDENTIFIER = "Step2";

		public Step2Des(HTImporterWizard al) {
			super("Step2", new HTImporterWizard.step2Panel(al));

		}


		public Object getNextPanelDescriptor() {
			return "Step3";
		}

		public Object getBackPanelDescriptor() {
			return "Step1";
		}

		public void aboutToHidePanel() {
		}

		/**
		 * Shows the paths a loaded configuration could not find, then clears the list so it is
		 * shown only once.
		 */
		public void aboutToDisplayPanel() {
			if (HTImporterWizard.this.missingPath.length() > 0) {
				JOptionPane.showMessageDialog(HTImporterWizard.this.wizardDlg, "Can't find the following paths:\n" + HTImporterWizard.this.missingPath + "\n Please reload the correct paths at next page.", "Invalid file paths",
						JOptionPane.INFORMATION_MESSAGE);

				HTImporterWizard.this.missingPath = "";
			}
		}

		/**
		 * Lets the array-type listener relabel and rebuild the step-2 rows.
		 */
		public void updataDisplay() {
			HTImporterWizard.step2Panel p = (HTImporterWizard.step2Panel) getPanelComponent();
			p.updateDisplay();
		}
	}

	/**
	 * Last step. On display it checks the data directory in insert mode, reports missing paths and
	 * builds the preview, replacing the panel's contents when that succeeds.
	 */
	public class Step3Des extends WizardPanelDescriptor {

		public static final String IDENTIFIER = "Step3";

		public Step3Des() {
			super("Step3", HTImporterWizard.this.getStep3Panel());
		}

		public Object getNextPanelDescriptor() {
			return FINISH;
		}

		public Object getBackPanelDescriptor() {
			return "Step2";
		}

		public void aboutToDisplayPanel() {

			// The data directory is checked only in insert mode, since update mode does not read
			// data files.
			if (HTImporterWizard.this.insertModeRadio.isSelected()) {
				if (HTImporterWizard.this.dataFileDirField.getText() == null) {
					HTImporterWizard.this.missingPath = HTImporterWizard.this.missingPath + "Array Raw Data Files Root Directory -> " + " empty \n";
				} else {
					HTImporterWizard.this.dataFilesDir = new File(HTImporterWizard.this.dataFileDirField.getText());
					if (HTImporterWizard.this.dataFilesDir == null) {
						HTImporterWizard.this.missingPath = HTImporterWizard.this.missingPath + "Array Raw Data Files Root Directory -> " + " empty \n";
					} else if (!(HTImporterWizard.this.dataFilesDir.exists())) {
						HTImporterWizard.this.missingPath = HTImporterWizard.this.missingPath + "Array Raw Data Files Root Directory -> " + HTImporterWizard.this.dataFileDirField.getText() + "\n";
					}
				}
			}

			if (HTImporterWizard.this.missingPath.length() > 0) {
				JOptionPane.showMessageDialog(HTImporterWizard.this.wizardDlg, "Can't find the following paths:\n" + HTImporterWizard.this.missingPath, "Invalid file paths", JOptionPane.INFORMATION_MESSAGE);

				HTImporterWizard.this.missingPath = "";
			}

			// A failed preview leaves the old panel contents in place.
			if (HTImporterWizard.this.previewAssignment()) {
				HTImporterWizard.this.previewPanel.removeAll();

				JScrollPane previewDataTable_scroller = new JScrollPane(HTImporterWizard.this.previewDataTable);
				previewDataTable_scroller.setPreferredSize(new Dimension(600, 300));

				HTImporterWizard.this.previewWarningsLabel = new JLabel();

				HTImporterWizard.this.previewPanel.add(HTImporterWizard.this.previewWarningsLabel, "North");
				if (HTImporterWizard.this.theTask != null) {
					String warnings = HTImporterWizard.this.theTask.getPreviewWarningsAndErrorsHtml();
					if (warnings != null) {
						HTImporterWizard.this.previewWarningsLabel.setText(warnings);
					}
				}

				HTImporterWizard.this.previewPanel.add(previewDataTable_scroller, "Center");
				HTImporterWizard.this.previewPanel.revalidate();

				HTImporterWizard.this.previewPanel.repaint();
			}
		}
	}
}
