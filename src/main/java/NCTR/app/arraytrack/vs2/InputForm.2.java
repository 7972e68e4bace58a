package NCTR.app.arraytrack.vs2;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.metal.MetalIconFactory;

/**
 * Internal frame holding the experiment entry form. It is registered as the shared ActionListener
 * for every protocol Import/Export button, and each button is told apart by its action command.
 */
public class InputForm extends JInternalFrame implements ActionListener,
		InternalFrameListener, Printable {

	ArrayTrackDesk atdesk;
	JInternalFrame inframe;
	PhenoTypeDialog phenoDialog;
	ExpPrivilegesEditor privsEditor;
	JButton editPrivsBtn;

	/**
	 * Must be non-null before setExpPanel runs, because the institute and division combos are
	 * appended to it there.
	 */
	ArrayList listCombo;
	boolean formUpdated;
	JPanel insdiv_panel, div_panel;
	

	Font titleFont = new Font("Helvetica", Font.BOLD, 16);
	Color titleColor = Color.black;

	String userName;

	String ownerName; // used to set default ownerName to newly created
						// experiment in New_Exp pane

	JTextField otherExpTypeText;
	JCheckBox otherExpTypeCheck;

	JComboBox expNameCombo, // all the exp name and id
			instituteCombo, divisionCombo;

	JTextField experimenterText,
			expMonthText, expDayText, expYearText,
			nctrPtcField, expPtcField, pubPtcField, expSigField, rnaPtcField;
	JTextField keywdField;

	JTextArea expNoteText, expTypeTextArea, expCommText,
			phenoTypeTextArea;

	String[] expTypeSelection = { "acute", "pre-chronic", "chronic",
			"multiple tissue comparision", "temperature shock",
			"biomarker identification", "normal vs disease",
			"treated vs untreated", "time course",
					"dose response", "effect of gene knock-out", "transgenics" };
	ArrayList expTypeChecks;
	JPanel expTypeChecksPanel;

	/**
	 * Joined with "; " by the Exp Types dialog, e.g. "acute; chronic; x".
	 */
	String expType; // the string list of expType
	/**
	 * Joined with ";" and no space, and split on ";" again when the phenotype dialog is reopened.
	 */
	String phenoType; // the string list of phenoType

	/**
	 * Read by the permission check after an experiment is loaded, and by the tree highlight after
	 * a save.
	 */
	long expID;

	// hybridization information
	JTextField labelPtcField;

	JComboBox sampleName1Combo, sampleName2Combo, hybNameCombo;

	JTextField hybPtcField;

	/**
	 * These listeners and the two below must be assigned before setExpPanel is called. A null
	 * listener passed to addActionListener or addItemListener is silently ignored, so nothing
	 * would be attached later.
	 */
	ActionListener new_item_launcher,
			hybNameComboActionListener;

	ItemListener comboItemListener;
	PopupMenuListener comboPopupMenuListener;

	/**
	 * Values are unboxed with a cast to Long when iterated, so every value must be a non-null
	 * Long.
	 */
	HashMap hybNameIdMap; // key=hybName (String), value=hyb_id
							// (long)

	boolean displayHyb = true;

	String newExpName;
	/**
	 * -1 marks an experiment that has a name but has not been saved yet, matching the id given to
	 * a newly created ExpItem.
	 */
	long newExpId = -1;

	/**
	 * Both markers start with "--". The new-experiment dialog relies on that prefix to reject an
	 * owner combo left on either marker.
	 */
	public final static String SELECT = "--Select--";
	public final static String NEW = "--New";

	/**
	 * Builds the experiment section: the key row with the experiment combo, Delete and privilege
	 * buttons, then general fields on the left, protocol file rows on the right, and the save row.
	 * listCombo and the combo listeners must already be set.
	 */
	JPanel setExpPanel() {

		// setting key panel for experiment
		TitledBorder expTB = BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "");
		expTB.setTitleColor(titleColor);
		expTB.setTitleFont(titleFont);

		JPanel expBorderPanel = new JPanel();
		expBorderPanel.setBorder(expTB);

		JPanel expKeyPanel = new JPanel();
		// 0 is JSeparator.HORIZONTAL.
		JSeparator borderSeparator = new JSeparator(0);
		borderSeparator.setPreferredSize(new Dimension(700, 10));

		JPanel expPanel = new JPanel();
		JPanel expSaveButtonPanel = new JPanel();

		expBorderPanel.setLayout(new BoxLayout(expBorderPanel, BoxLayout.Y_AXIS));
		expBorderPanel.add(expKeyPanel);
		expBorderPanel.add(borderSeparator);
		expBorderPanel.add(expPanel);
		expBorderPanel.add(expSaveButtonPanel);
		// A component has only one parent. Adding the same separator again moves it from under the
		// key row to the bottom, so it never appears twice.
		if (!displayHyb) {
			expBorderPanel.add(borderSeparator);
		}

		// Experiment item
		JLabel expKeyLabel = new JLabel(
				"<html><font color=red><strong>* Experiment ID: </strong></font></html>");

		expNameCombo = new JComboBox();
		expNameCombo.setName("expName");
		// Every item in this combo must be an ExpItem, because its action listener casts the
		// selection to ExpItem.
		expNameCombo.addItem(ExpItem.SELECT);
		expNameCombo.addItem(ExpItem.NEW);
		expNameCombo.setPreferredSize(new Dimension(200, 25));

		expKeyPanel.add(expKeyLabel);
		expKeyPanel.add(expNameCombo);

		// experiment delete button
		JButton expDeleteButton = new JButton("Delete Exp", ImageIcons
				.getDeleteIcon());
		expDeleteButton.setToolTipText("delete the experiment section");
		expDeleteButton.setBackground(new Color(157, 159, 225));
		// Edit privileges button
		privsEditor = new ExpPrivilegesEditor(this);
		editPrivsBtn = new JButton(privsEditor);
		editPrivsBtn
				.setToolTipText("allow or deny other users to view or modify this experiment");
		editPrivsBtn.setBackground(new Color(157, 159, 225));

		expKeyPanel.add(expDeleteButton);
		expKeyPanel.add(editPrivsBtn);

		// experiment save button
		JButton expSaveButton = new JButton("Save Exp", ImageIcons
				.getUpdateIcon());
		expSaveButton.setToolTipText("save the experiment section");
		expSaveButton.setBackground(Color.pink);
		expSaveButtonPanel.add(new JLabel(
				"<html><font color=red><strong> Must </strong></font></html>"));
		expSaveButtonPanel.add(expSaveButton);
		expSaveButtonPanel
				.add(new JLabel(
						"<html><font color=red><strong> before continuing.</strong></font></html>"));

		// consists of left and right panels
		JPanel leftExpPanel = new JPanel();

		JPanel right_panel = new JPanel();
		JPanel contact_panel = new JPanel();
		JPanel all_protocol_panel = new JPanel();

		// 1 is JSeparator.VERTICAL.
		JSeparator expHyb = new JSeparator(1);
		JSeparator columnSeparator = new JSeparator(1);

		expPanel.setLayout(new BoxLayout(expPanel, BoxLayout.X_AXIS));
		expPanel.add(leftExpPanel);
		expPanel.add(columnSeparator);
		expPanel.add(all_protocol_panel);

		// general experiment information
		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object is reused for every row. setConstraints keeps a copy, so changing
		// c afterwards does not affect components already set. Each row sets anchor and gridwidth
		// again because the values carry over.
		GridBagConstraints c = new GridBagConstraints();

		leftExpPanel.setLayout(gridbag);
		// left panel

		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new java.awt.Insets(0, 0, 2, 0);

		c.anchor = GridBagConstraints.EAST;
		// Two-column rows: a label with gridwidth 1 anchored EAST, then a value with REMAINDER
		// anchored WEST, which ends the row.
		c.gridwidth = 1;
		JLabel exp_des_label = new JLabel("Exp Description:");
		exp_des_label.setForeground(Color.BLUE);
		gridbag.setConstraints(exp_des_label, c);

		expNoteText = new JTextArea();
		expNoteText.setLineWrap(true);
		expNoteText.setWrapStyleWord(true);
		JScrollPane expNoteScrollPane = new JScrollPane(expNoteText);
		expNoteScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		expNoteScrollPane.setPreferredSize(new Dimension(200, 40));
		expNoteScrollPane.setMaximumSize(new Dimension(200, 40));
		JPanel exp_des_panel = new JPanel();
		exp_des_panel.add(expNoteScrollPane);

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_des_panel, c);

		leftExpPanel.add(exp_des_label);
		leftExpPanel.add(exp_des_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel experimenterLabel = new JLabel("Experimenter:");
		gridbag.setConstraints(experimenterLabel, c);
		experimenterText = new JTextField(7);

		JLabel exp_date_label = new JLabel("Date(mm/dd/yyyy): ");
		exp_date_label.setToolTipText("the initial date for this experiment");
		expMonthText = new JTextField(2);
		expDayText = new JTextField(2);
		expYearText = new JTextField(4);

		JPanel exp_date_panel = new JPanel();
		exp_date_panel.add(experimenterText);
		exp_date_panel.add(exp_date_label);
		exp_date_panel.add(expMonthText);
		exp_date_panel.add(new JLabel("/"));
		exp_date_panel.add(expDayText);
		exp_date_panel.add(new JLabel("/"));
		exp_date_panel.add(expYearText);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_date_panel, c);
		leftExpPanel.add(experimenterLabel);
		leftExpPanel.add(exp_date_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel inst_label = new JLabel("Institute:");
		gridbag.setConstraints(inst_label, c);
		instituteCombo = new JComboBox();
		instituteCombo.setName("institute");
		listCombo.add(instituteCombo);
		instituteCombo.addItem("--Select--");
		instituteCombo.addItem("--New");
		instituteCombo.addActionListener(new_item_launcher);

		JLabel div_label = new JLabel("Division:");
		divisionCombo = new JComboBox();
		divisionCombo.setName("division");
		listCombo.add(divisionCombo);
		divisionCombo.addItem("--Select--");
		divisionCombo.addItem("--New");
		divisionCombo.setPreferredSize(new Dimension(100, 25));
		divisionCombo.addActionListener(new_item_launcher);
		divisionCombo.addItemListener(comboItemListener);

		div_panel = new JPanel();
		div_panel.add(div_label);
		div_panel.add(divisionCombo);

		// Index 0 is always the institute combo. div_panel sits at index 1 only while "NCTR" is
		// selected.
		insdiv_panel = new JPanel();
		insdiv_panel.add(instituteCombo);
		// initially only institute panel is added at this panel and division
		// panel is added when NCTR is a institute chosen

		instituteCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String item = instituteCombo.getSelectedItem().toString();
				// This local c shadows the outer constraints. A count below 2 means the division
				// panel is absent, and above 1 means it is present, so repeated selections never
				// add or remove it twice.
				int c = insdiv_panel.getComponentCount();
				if (item.equals("NCTR")) {
					if (c < 2)
						insdiv_panel.add(div_panel);
				} else {
					if (c > 1)
						insdiv_panel.remove(1);
				}
				insdiv_panel.revalidate();
				insdiv_panel.repaint();
			}
		});

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(insdiv_panel, c);

		leftExpPanel.add(inst_label);
		leftExpPanel.add(insdiv_panel);

		// Experiment Type

		// create an array list of checkbox
		expTypeChecks = new ArrayList(20);

		// create check box panel
		expTypeChecksPanel = new JPanel();
		expTypeChecksPanel.setLayout(new BoxLayout(expTypeChecksPanel,
				BoxLayout.Y_AXIS));

		JPanel et_panel = new JPanel();
		// Zero rows with three columns lets the rows grow as needed: the 12 entries fill 4 rows.
		et_panel.setLayout(new GridLayout(0, 3));

		// Checkboxes are created in the same order as expTypeSelection, and the Exp Types dialog
		// reads them back in that order.
		for (int i = 0; i < expTypeSelection.length; i++) {
			JCheckBox ch = new JCheckBox(expTypeSelection[i]);
			expTypeChecks.add(ch);
			et_panel.add(ch);
		}
		// others
		otherExpTypeCheck = new JCheckBox("Others");
		otherExpTypeText = new JTextField(40);
		// Starts disabled and is only editable while the Others box is ticked.
		otherExpTypeText.setEnabled(false);
		otherExpTypeCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (otherExpTypeCheck.isSelected())
					otherExpTypeText.setEnabled(true);
				else
					otherExpTypeText.setEnabled(false);
			}
		});
		JPanel other_panel = new JPanel();
		other_panel.add(otherExpTypeCheck);
		other_panel.add(otherExpTypeText);

		expTypeChecksPanel.add(et_panel);
		expTypeChecksPanel.add(other_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exp_type_label = new JLabel("Exp Types:");
		gridbag.setConstraints(exp_type_label, c);
		exp_type_label
				.setToolTipText("use Selection button to choose experiment types");

		JButton exp_type_button = new JButton("Select");
		exp_type_button
				.setToolTipText("click Selection button to choose experiment types");

		expTypeTextArea = new JTextArea();
		expTypeTextArea.setLineWrap(true);
		expTypeTextArea.setWrapStyleWord(true);
		// Kept disabled so the text is set only from the selection dialog. A click explains that
		// instead of allowing edits.
		expTypeTextArea.setEnabled(false);
		JScrollPane expTypeScrollPane = new JScrollPane(expTypeTextArea);
		expTypeScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		expTypeScrollPane.setPreferredSize(new Dimension(200, 40));
		expTypeScrollPane.setMaximumSize(new Dimension(200, 40));

		// editing is done only through the select button
		expTypeTextArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JOptionPane.showMessageDialog(inframe,
						"Please use select button on the right.");
			}
		});

		JPanel exp_type_panel = new JPanel();
		exp_type_panel.add(expTypeScrollPane);
		exp_type_panel.add(exp_type_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_type_panel, c);
		leftExpPanel.add(exp_type_label);
		leftExpPanel.add(exp_type_panel);

		// keywords
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel keywd_label = new JLabel("Key words:");
		gridbag.setConstraints(keywd_label, c);
		keywdField = new JTextField(17);
		JPanel keywdPanel = new JPanel();
		keywdPanel.add(keywdField);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(keywdPanel, c);

		leftExpPanel.add(keywd_label);
		leftExpPanel.add(keywdPanel);

		// PhenoAnchoring Type

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel pheno_type_label = new JLabel("Phenotype Anchoring:");
		gridbag.setConstraints(pheno_type_label, c);
		pheno_type_label
				.setToolTipText("the parameters or conditions tested, such as time, dose or genetic variation");

		JButton pheno_type_button = new JButton("Select");
		pheno_type_button
				.setToolTipText("click Selection button to select factors");

		phenoTypeTextArea = new JTextArea();
		phenoTypeTextArea.setLineWrap(true);
		phenoTypeTextArea.setWrapStyleWord(true);
		phenoTypeTextArea.setEnabled(false);
		phenoTypeTextArea
				.setToolTipText("the parameters or conditions tested, such as time, dose or genetic variation");
		JScrollPane phenoTypeScrollPane = new JScrollPane(phenoTypeTextArea);
		phenoTypeScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		phenoTypeScrollPane.setPreferredSize(new Dimension(200, 40));
		phenoTypeScrollPane.setMaximumSize(new Dimension(200, 40));
		// editing is done only through the select button
		phenoTypeTextArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JOptionPane.showMessageDialog(inframe,
						"Please use select button on the right.");
			}
		});

		JPanel pheno_type_panel = new JPanel();
		pheno_type_panel.add(phenoTypeScrollPane);
		pheno_type_panel.add(pheno_type_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(pheno_type_panel, c);
		leftExpPanel.add(pheno_type_label);
		leftExpPanel.add(pheno_type_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exp_comm_label = new JLabel("Comments: ");
		gridbag.setConstraints(exp_comm_label, c);

		expCommText = new JTextArea();
		expCommText.setLineWrap(true);
		expCommText.setWrapStyleWord(true);
		JScrollPane expCommScrollPane = new JScrollPane(expCommText);
		expCommScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		expCommScrollPane.setPreferredSize(new Dimension(200, 40));
		expCommScrollPane.setMaximumSize(new Dimension(200, 40));
		JPanel exp_comm_panel = new JPanel();
		exp_comm_panel.add(expCommScrollPane);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_comm_panel, c);
		leftExpPanel.add(exp_comm_label);
		leftExpPanel.add(exp_comm_panel);

		// experiment design protocols
		all_protocol_panel.setLayout(gridbag);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel nctrPtcLabel = new JLabel("Protocol: ");
		gridbag.setConstraints(nctrPtcLabel, c);
		nctrPtcField = new JTextField(8);
		JButton nctrPtcButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		nctrPtcButton.setToolTipText("uploading NCTR protocol file into database");
		JButton ptcExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		ptcExportButton.setToolTipText("downloading NCTR protocol file from database");
		// The command string is how the shared listener (this) tells which of the import/export
		// buttons fired. Keep each command unique.
		nctrPtcButton.setActionCommand("import_nctr_protocol");
		nctrPtcButton.addActionListener(this);
		ptcExportButton.setActionCommand("export_nctr_protocol");
		ptcExportButton.addActionListener(this);
		JPanel nctr_ptc_panel = new JPanel();
		nctr_ptc_panel.add(nctrPtcField);
		nctr_ptc_panel.add(nctrPtcButton);
		nctr_ptc_panel.add(ptcExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(nctr_ptc_panel, c);
		all_protocol_panel.add(nctrPtcLabel);
		all_protocol_panel.add(nctr_ptc_panel);

		// exp design protocol
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel expdes_DocLabel = new JLabel("Exp Design Protocol: ");
		gridbag.setConstraints(expdes_DocLabel, c);
		expPtcField = new JTextField(8);
		JButton expPtcButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		expPtcButton.setToolTipText("uploading Experiment protocol file into database");
		JButton expPtcExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		expPtcExportButton.setToolTipText("downloading Experiment protocol file from database");
		expPtcButton.setActionCommand("import_exp_protocol");
		expPtcButton.addActionListener(this);
		expPtcExportButton.setActionCommand("export_exp_protocol");
		expPtcExportButton.addActionListener(this);
		JPanel exp_ptc_panel = new JPanel();
		exp_ptc_panel.add(expPtcField);
		exp_ptc_panel.add(expPtcButton);
		exp_ptc_panel.add(expPtcExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_ptc_panel, c);
		all_protocol_panel.add(expdes_DocLabel);
		all_protocol_panel.add(exp_ptc_panel);

		// hybridization protocol
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel hyb_ptc_label = new JLabel("Hybridization Protocol: ");
		gridbag.setConstraints(hyb_ptc_label, c);

		hybPtcField = new JTextField(8);
		JButton hybPtc_imp_button = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton hybPtc_exp_button = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		hybPtc_imp_button.setToolTipText("uploading Hybridization protocol file into database");
		hybPtc_exp_button.setToolTipText("downloading Hybridization protocol file from database");
		hybPtc_imp_button.setActionCommand("import_hyb_protocol");
		hybPtc_imp_button.addActionListener(this);
		hybPtc_exp_button.setActionCommand("export_hyb_protocol");
		hybPtc_exp_button.addActionListener(this);
		JPanel hyb_ptc_panel = new JPanel();
		hyb_ptc_panel.add(hybPtcField);
		hyb_ptc_panel.add(hybPtc_imp_button);
		hyb_ptc_panel.add(hybPtc_exp_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(hyb_ptc_panel, c);
		all_protocol_panel.add(hyb_ptc_label);
		all_protocol_panel.add(hyb_ptc_panel);

		// labeling protocol
		JLabel labelMtLabel = new JLabel("Labeling Protocols: ");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(labelMtLabel, c);
		labelPtcField = new JTextField(8);
		JButton labelPtc_imp_button = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton labelPtc_exp_button = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		labelPtc_imp_button.setToolTipText("uploading Label protocol file into database");
		labelPtc_exp_button.setToolTipText("downloading Label protocol file from database");
		labelPtc_imp_button.setActionCommand("import_label_protocol");
		labelPtc_imp_button.addActionListener(this);
		labelPtc_exp_button.setActionCommand("export_label_protocol");
		labelPtc_exp_button.addActionListener(this);
		JPanel label_bt_panel = new JPanel();
		label_bt_panel.add(labelPtcField);
		label_bt_panel.add(labelPtc_imp_button);
		label_bt_panel.add(labelPtc_exp_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(label_bt_panel, c);
		all_protocol_panel.add(labelMtLabel);
		all_protocol_panel.add(label_bt_panel);

		// RNA Extraction protocols
		JLabel rnaPtcLabel = new JLabel("RNA Extraction Protocols: ");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		gridbag.setConstraints(rnaPtcLabel, c);
		rnaPtcField = new JTextField(8);
		JButton rnaPtc_imp_button = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton rnaPtc_exp_button = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		rnaPtc_imp_button.setToolTipText("uploading RNA extraction protocol file into database");
		rnaPtc_exp_button.setToolTipText("downloading RNA extraction protocol file from database");
		rnaPtc_imp_button.setActionCommand("import_rna_protocol");
		rnaPtc_imp_button.addActionListener(this);
		rnaPtc_exp_button.setActionCommand("export_rna_protocol");
		rnaPtc_exp_button.addActionListener(this);
		JPanel rna_bt_panel = new JPanel();
		rna_bt_panel.add(rnaPtcField);
		rna_bt_panel.add(rnaPtc_imp_button);
		rna_bt_panel.add(rnaPtc_exp_button);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(rna_bt_panel, c);
		all_protocol_panel.add(rnaPtcLabel);
		all_protocol_panel.add(rna_bt_panel);

		// exp publication
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel exppub_DocLabel = new JLabel("Manuscript/Reprint: ");
		gridbag.setConstraints(exppub_DocLabel, c);
		pubPtcField = new JTextField(8);
		JButton expPubButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton expPubExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		expPubButton.setToolTipText("uploading Reprint file into database");
		expPubExportButton.setToolTipText("downloading  Reprint file from database");
		expPubButton.setActionCommand("import_pub_protocol");
		expPubButton.addActionListener(this);
		expPubExportButton.setActionCommand("export_pub_protocol");
		expPubExportButton.addActionListener(this);
		JPanel exp_pub_panel = new JPanel();
		exp_pub_panel.add(pubPtcField);
		exp_pub_panel.add(expPubButton);
		exp_pub_panel.add(expPubExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_pub_panel, c);
		all_protocol_panel.add(exppub_DocLabel);
		all_protocol_panel.add(exp_pub_panel);

		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		JLabel expsig_DocLabel = new JLabel("Significant Gene List: ");
		expSigField = new JTextField(8);
		JButton expSigButton = new JButton("Import", ImageIcons
				.getDatabaseImportIcon());
		JButton expSigExportButton = new JButton("Export", ImageIcons
				.getDatabaseExportIcon());
		expSigButton.setToolTipText("uploading gene list file into database");
		expSigExportButton.setToolTipText("downloading gene list file from database");
		// The import button is disabled but still wired, so enabling it is enough to route
		// "import_genelist_protocol".
		expSigButton.setEnabled(false); // only export is allowed
		expSigButton.setActionCommand("import_genelist_protocol");
		expSigButton.addActionListener(this);
		expSigExportButton.setActionCommand("export_genelist_protocol");
		expSigExportButton.addActionListener(this);
		JPanel exp_sig_panel = new JPanel();
		exp_sig_panel.add(expSigField);
		exp_sig_panel.add(expSigButton);
		exp_sig_panel.add(expSigExportButton);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(exp_sig_panel, c);
		expNameCombo.addPopupMenuListener(comboPopupMenuListener);

		// add new experiment listener-------------------->
		expNameCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ie) {
				System.out.println("------------------------");
				ExpItem ei = (ExpItem) expNameCombo.getSelectedItem();
				// The cast above fails with a ClassCastException if anything other than an ExpItem
				// is ever added to this combo.
				if (ei.equals(ExpItem.NEW)) {
					GridBagLayout gridbag = new GridBagLayout();
					GridBagConstraints c = new GridBagConstraints();
					c.weightx = 0;
					c.weighty = 0;
					c.fill = GridBagConstraints.NONE;
					c.insets = new java.awt.Insets(0, 0, 2, 0);

					JPanel askKeyPanel = new JPanel();
					askKeyPanel.setLayout(gridbag);
					c.anchor = GridBagConstraints.EAST;
					c.gridwidth = 1;
					JLabel owneridlabel = new JLabel("User Group Name: ",
							ImageIcons.getPersonIcon(), JLabel.TRAILING);
					owneridlabel
							.setToolTipText("Arbitrary, groups experiments together in the database tree at left");
					gridbag.setConstraints(owneridlabel, c);

					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					final JComboBox ownerBox = new JComboBox();
					ownerBox.addItem("--Select--");
					ownerBox.addItem("--New");
					// fill owner ComboBox with the owner names
					loadOwnerBox(ownerBox);

					ownerBox
							.setToolTipText("Arbitrary, groups experiments together in the database tree at left");
					// The remembered name is upper-cased when stored. A non-editable JComboBox
					// ignores a value that is not in its list, so the default applies only if
					// loadOwnerBox added the same text.
					if (ownerName != null)
					// set last used owner as default
					{
						ownerBox.setSelectedItem(ownerName);
						System.out.println("----set ownerbox=" + ownerName);
					}
					JLabel eg_group_label = new JLabel(
							"e.g., John Lab; mygrp; Anonymous ...");
					JPanel o_p = new JPanel();
					o_p.add(ownerBox);
					o_p.add(eg_group_label);
					gridbag.setConstraints(o_p, c);
					askKeyPanel.add(owneridlabel);
					askKeyPanel.add(o_p);

					c.anchor = GridBagConstraints.EAST;
					c.gridwidth = 1;
					JLabel expidlabel = new JLabel("Experiment Name: ",
							new MetalIconFactory.TreeFolderIcon(),
							JLabel.TRAILING);
					gridbag.setConstraints(expidlabel, c);

					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					final JTextField expIDfield = new JTextField(10);
					JLabel eg_exp_label = new JLabel(
							"e.g., myexp; Rat treated with drug; ...");
					JPanel e_p = new JPanel();
					e_p.add(expIDfield);
					e_p.add(eg_exp_label);
					gridbag.setConstraints(e_p, c);
					askKeyPanel.add(expidlabel);
					askKeyPanel.add(e_p);

					c.anchor = GridBagConstraints.EAST;
					c.gridwidth = 1;
					JLabel oidlabel = new JLabel("Owner ID: ");
					gridbag.setConstraints(oidlabel, c);

					c.anchor = GridBagConstraints.WEST;
					c.gridwidth = GridBagConstraints.REMAINDER;
					final JTextField oIDfield = new JTextField(10);
					oIDfield.setEnabled(false);
					// Display only: the owner is always the logged-in user.
					oIDfield.setText(ArrayTrackDesk.getSharedInstance()
							.getUserNameUpper());
					JPanel oid_p = new JPanel();
					oid_p.add(oIDfield);
					gridbag.setConstraints(oid_p, c);
					askKeyPanel.add(oidlabel);
					askKeyPanel.add(oid_p);

					JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
					sep.setPreferredSize(new Dimension(50, 10));

					String notes = "<html><font color=blue>"
							+ "<UL><LI>User Group Name can be any text. It is used to organize a set of experiments "
							+ "<br>conducted by the User Group and will be displayed in the database tree"
							+ "  <LI>Experiment Name can be any text. We recommend that the name you use "
							+ "<br> should be descriptive to the experiment  .  </UL>"
							+ "</font></html>";
					JLabel notes_label = new JLabel(notes);
					JPanel n_p = new JPanel();
					n_p.add(notes_label);

					JPanel key_panel = new JPanel();
					key_panel.setLayout(new BoxLayout(key_panel,
							BoxLayout.Y_AXIS));
					key_panel.add(askKeyPanel);
					key_panel.add(sep);
					key_panel.add(n_p);

					JOptionPane jop = new JOptionPane(key_panel,
							JOptionPane.INFORMATION_MESSAGE,
							JOptionPane.OK_CANCEL_OPTION);

					final JDialog jd = jop.createDialog(inframe,
							"Create New Experiment");

					jd.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
					// Non-modal, so setVisible returns at once. The answer is handled in the
					// property listener below rather than after this call, and that listener must
					// be added right after showing.
					jd.setModal(false);
					jd.setVisible(true);
					jop.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent pe) {
							String prop = pe.getPropertyName();
							if (prop.equals(JOptionPane.VALUE_PROPERTY)) {
								System.out
										.println("!!! property value changed");
								if (jop.getValue() instanceof Integer) {
									int value = ((Integer) jop.getValue())
											.intValue();
									// 0 is JOptionPane.OK_OPTION. Cancel or any other answer puts
									// the combo back to index 0 (SELECT).
									if (value == 0) {
										String key = expIDfield.getText().trim();
										int error = 0;

										userName = ArrayTrackDesk
												.getSharedInstance()
												.getUserNameUpper();

										// borrow ownerName
										ownerName = ownerBox
												.getSelectedItem().toString()
												.trim().toUpperCase();
										// Catches both "--Select--" and "--New" left selected.
										if (ownerName.startsWith("--")) {
											JOptionPane.showMessageDialog(
													inframe,
													"User group name is missing");
											return;
										}

										List expname_list = Utils
												.getAllExpName();
										// Exact, case-sensitive match on the trimmed name against
										// all existing experiment names.
										if (expname_list.contains(key)) {
											JOptionPane
													.showMessageDialog(
															inframe,
															"Can't assign duplicate name to ID",
															"Duplicate ID",
															JOptionPane.ERROR_MESSAGE);
											error = 1;
										}
										// The form is cleared whether or not the name was a
										// duplicate.
										clearForm();
										if (error == 0) {
											// Id -1 keeps the entry unsaved. Selecting it again
											// hits the early return below, so nothing is loaded
											// from the database for it.
											ExpItem new_exp = new ExpItem(-1l,
													key);
											expNameCombo.addItem(new_exp);
											expNameCombo
													.setSelectedItem(new_exp);
											loadSampleNameCombo(-1l);
											newExpName = key; // name of the new experiment
											newExpId = -1;
										}
									} else {
										expNameCombo.setSelectedIndex(0);
									}
								}
							}
						}
					});

					// Choosing "--New" asks for a name inside the dialog. A blank or cancelled
					// answer falls back to index 0. Every item must be a String because of the
					// cast.
					ownerBox.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							final JComboBox o = (JComboBox) ae.getSource();
							String s = (String) o.getSelectedItem();

							if (s != null && s.equals("--New")) {

								String newItem = JOptionPane
										.showInternalInputDialog(jd
												.getContentPane(),
												"New Item Name:");

								if (newItem != null
										&& newItem.trim().length() > 0) {

									String key = newItem.trim();

									o.addItem(key);
									o.setSelectedItem(key);

								} else {
									o.setSelectedIndex(0);
								}
							}
						}
					});

					// Runs as soon as the non-modal dialog appears, before the user answers it.
					setFormEnabled(true);
				} else if (ei.equals(ExpItem.SELECT)) {
					setFormEnabled(true);
				} else {
					long exp_id = ei.getExpId();
					String exp_name = ei.getExpName();

					// Unsaved experiments have no database rows to load.
					if (exp_id == -1L) {
						return;
					}

					clearExpForm(false);
					loadExpToForm(exp_id);

					if (displayHyb) {
						if (hybNameCombo != null) {
							// The listener is detached while the combo is refilled. Otherwise
							// removeAllItems and the first addItem, which selects that item, would
							// fire it on every reload.
							hybNameCombo
									.removeActionListener(hybNameComboActionListener);
							hybNameCombo.removeAllItems();
							hybNameCombo.addItem("--Select--");
							hybNameCombo.addItem("--New");

							loadHybCombo(exp_id); // update hyb

							Iterator it = hybNameIdMap.keySet().iterator();
							while (it.hasNext()) {
								String key = it.next().toString();
								long value = (Long) hybNameIdMap.get(key);
							}
							hybNameCombo
									.addActionListener(hybNameComboActionListener);

							clearHybForm(false); // update hyb
						}
						if (sampleName1Combo != null
								|| sampleName2Combo != null) {
							loadSampleNameCombo(expID);
						}
					}
					// The form is editable only if the current user may update this experiment.
					setFormEnabled(atdesk.canUserUpdate(expID));
					// Indexes 0 and 1 are the two markers, so more than 2 items means at least one
					// real hybridization. Selecting index 2 fires the re-attached hyb listener.
					if (hybNameCombo != null && hybNameCombo.getItemCount() > 2) {
						hybNameCombo.setSelectedIndex(2);
					}
				}
				// Runs after every branch, including NEW before its dialog is answered, so loading
				// or switching never counts as an unsaved edit.
				formUpdated = false;
			}
		});

		// listeners
		expSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Later steps run only when the save reports success.
				if (saveExpToDB(true)) {

					// highlight and show selected item in tree
					HashSet sel_tree_nodes = new HashSet();
					sel_tree_nodes.add(expID);
					int answer = JOptionPane
							.showConfirmDialog(
									inframe,
									"The experiment has been successfully saved and will be highlighted in the database tree on the left. \r\n To close the form, click OK.",
									"Success", JOptionPane.OK_CANCEL_OPTION);
					// OK also closes the form. The tree is cleared and re-highlighted in either
					// case.
					if (answer == JOptionPane.OK_OPTION)
						inframe.doDefaultCloseAction();

					ArrayTrackDesk.atDeskInstance.getDatabaseContentsTree()
							.clearSelection();
					ArrayTrackDesk.atDeskInstance.getDatabaseContentsTree()
							.selectExp(sel_tree_nodes);
				}
			}
		});

		expDeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The tree is refreshed after every delete attempt.
				deleteExpToDB();
				atdesk.postUpdateDatabaseContentsTree();
			}
		});

		pheno_type_button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				System.out.println("call phenoSelection");
				String[] pheno_types = null;
				// Empty text leaves pheno_types null, so the dialog keeps its previous ticks.
				String pheno_type = phenoTypeTextArea.getText();
				if (pheno_type != null && pheno_type.length() > 0)
					pheno_types = pheno_type.split(";");
				if (phenoDialog == null) {

					phenoDialog = new PhenoTypeDialog(
							ArrayTrackDesk.getSharedInstance(),
							"phenotype anchoring (check all applied)");
				}
				if (pheno_types != null)
					phenoDialog.setSelectedCols(pheno_types);
				phenoDialog.setVisible(true);
				int answer = phenoDialog.isConfirmed();

				if (answer == PhenoTypeDialog.YES_OPTION) {
					phenoType = "";
					String[] s = phenoDialog.getSelectedCols();
					if (s != null) {
						for (int i = 0; i < s.length; i++) {
							phenoType += ";" + s[i];
						}
						// Drops the leading ";": {"time","dose"} builds ";time;dose" and becomes
						// "time;dose".
						phenoType = phenoType.substring(1);
					}
					phenoTypeTextArea.setText(phenoType);
					phenoTypeTextArea.setEnabled(false);
				}
			}

		});

		exp_type_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The same checkbox panel is shown each time, so ticks and the Others text persist
				// between openings.
				int answer = JOptionPane.showConfirmDialog(inframe,
						expTypeChecksPanel,
						"Experiment types (check all applied)",
						JOptionPane.OK_CANCEL_OPTION);
				if (answer == JOptionPane.OK_OPTION) {
					expType = "";
					Iterator it = expTypeChecks.iterator();
					while (it.hasNext()) {
						JCheckBox jc = (JCheckBox) it.next();
						String jcname = jc.getText();
						if (jc.isSelected()) {
							expType = expType + "; " + jcname;
						}
					}
					// The Others text is appended last, e.g. with acute and chronic ticked and
					// Others "x", the string "; acute; chronic; x" becomes "acute; chronic; x"
					// after the first two characters are dropped.
					expType = expType + "; " + otherExpTypeText.getText();
					if (expType.startsWith(";"))
						expType = expType.substring(2);
					expTypeTextArea.setText(expType);
					expTypeTextArea.setEnabled(false);
				}
			}
		});

		return expBorderPanel;
	}
}
