/*
 * Runs a three-page Swing wizard that describes a microarray, proteomics or metabolomics array
 * type and then imports a new one or updates an existing one in the database. Page one collects
 * the name, data file, vendor, platform, channels and species. Page two picks a spot-location
 * converter and its grid sizes. Page three maps the data file's columns onto database fields.
 * Every answer is gathered into the shared colsToIdentifyMap, which the constructor hands to
 * ArrayTypeImport once the modal dialog returns; the same map is written to, and read back from, a
 * key=value configuration file so a later run can be auto-filled.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.BlockLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.MIAMELocConverter;
import NCTR.app.arraytrack.vs2.locconversion.NoLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.RowColLocConverter;
import NCTR.util.FileColumnsChooserPanel;
import NCTR.util.swing.wizard.Wizard;
import NCTR.util.swing.wizard.WizardPanelDescriptor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Holds the wizard and every widget as fields, because listeners on one page read and reset
 * widgets that belong to another page. The whole run, from showing the dialog to the database
 * call, happens inside the constructor.
 */
public class ArrayTypeImportWizard {
	protected Wizard wizard;
	protected JDialog wizardDlg;
	/**
	 * Static, so the last folder used for a data or configuration file is remembered across wizard
	 * instances; it stays null until the first browse, and each browse or save overwrites it with
	 * the chosen file's parent.
	 */
	protected static String fileBrowsingDir;

	/**
	 * dataFile is the file the user picked; textDataFile is its text form from
	 * Utils.convertToTextFile, which drives the column preview and is passed on to the import.
	 */
	protected File dataFile, textDataFile;
	protected FileColumnsChooserPanel cols_chooser_panel;
	/**
	 * Assigned column index for each entry of locType, in the same order, filled by
	 * getColumnChoicesFromUser.
	 */
	protected int[] locTypeCix;

	enum PLATFORM {
		MicroArray, Proteomics, Metabolomics
	}

	enum SPECIES {
		Human, Mouse, Rat, Bacteria, Others
	}

	/**
	 * Labels of the coordinate columns the data file must supply. The default matches the default
	 * MIAME converter and radio button; whenever the converter changes it is replaced by that
	 * converter's getMfrCoordsLabels, and its length decides positionFormat.
	 */
	protected String[] locType = { "MetaCol", "MetaRow", "Col", "Row" };

	/**
	 * Starts as the MIAME converter so converterName, mrc_rb (selected by default) and locType all
	 * agree before the user touches page two.
	 */
	protected ArrayTypeLocConverter coordsConverter = new MIAMELocConverter(); // default
																				// value
	protected String converterName = "MIAMELocConverter";
	/**
	 * Loaded lazily from the database the first time the customized option is chosen; slot 0 holds
	 * a "--Select Converter--" placeholder.
	 */
	protected String[] custConverterNames;
	// parameters need to be gotten
	String dataFilePath; // data file path

	/**
	 * Only added to a page in insert mode; in update mode updateWizard still writes the selected
	 * name into it, and the page-three check reads it.
	 */
	JTextField arrayname_field;
	JTextField file_field;

	JPanel num_panel;
	JPanel mb_panel; // blocks related params
	JPanel rc_panel; // rows cols related params
	JPanel no_panel; // no coordiantion params

	JTextField br_field; // block rows
	JTextField bc_field; // block cols
	JTextField abr_field; // rows in each block
	JTextField abc_field; // cols in each block
	JTextField r_field; // row related params
	JTextField c_field; // col related params
	JTextField n_field; // number of spots

	JRadioButton mrc_rb; // radio button for has coordinates , metarow/col
	JRadioButton brc_rb; // block row/col
	JRadioButton rc_rb; // row/cols
	JRadioButton no_rb; // no coordinates
	JRadioButton custom_rb; // customized converter ( ie: Affy converter)

	JComboBox converterCombo; // converter combo box for customized converter
								// selector

	JComboBox vendorname_combo;
	JRadioButton o_rb; // oligo array radio button
	JRadioButton c_rb; // cDNA array radio button
	JRadioButton mascot_rb; // mascot radio button for proteomics
	JRadioButton sequest_rb; // SEQUEST radio button for proteomics
	JRadioButton otherSW_rb; // Other file
	JRadioButton channe1_rb; // one channel radio button
	JRadioButton channe2_rb; // two channels radio button
	JRadioButton human_rb; // human radio button
	JRadioButton mouse_rb; // mouse radio button
	JRadioButton rat_rb; // rat radio button
	JRadioButton bact_rb; // bacterial radio button
	JRadioButton others_rb; // other radio button

	JRadioButton micro_array_rb;
	JRadioButton ipi_array_rb;
	JRadioButton metab_array_rb;

	String arrayName;
	String arrayType = "Oligonucleotide array";
	String geneIdType = "";
	String vendorName;
	/**
	 * -1 means "not supplied"; setConverterParameters refuses to configure a converter while a
	 * needed value is still -1.
	 */
	int abrNum = -1, abcNum = -1, brNum = -1, bcNum = -1;

	int numRows = -1;
	int numCols = -1;
	int numSpots = -1;
	/**
	 * Either 1 or 2, kept in step with the two channel radio buttons by their listener.
	 */
	int channels = 1;
	// added for proteomics platform type
	String plat_form = PLATFORM.MicroArray.toString();
	/**
	 * Stored upper-case, so the default is "HUMAN"; updateWizard matches on these upper-case
	 * prefixes.
	 */
	String category = SPECIES.Human.toString().toUpperCase();
	String positionFormat = "";
	int lineNumberOfFirstDataRow;
	String fieldDelimiters;
	String columnHeadersLine;

	/**
	 * Central store for everything the wizard collects. Setting keys such as ARRAYNAME hold
	 * strings and numbers, while column-description keys such as "LocusID" hold the column index
	 * chosen on page three. Objects that are neither String nor Integer (the converter, the File
	 * objects, the locType array) live here too but are not written to a configuration file.
	 */
	Map<String, Object> colsToIdentifyMap;
	/**
	 * Receives the finished map and performs the actual insert or update.
	 */
	ArrayTypeImport ati;
	static final String ARRAYNAME = "ARRAYNAME";
	static final String ARRAYTYPE = "ARRAYTYPE";
	static final String VENDORNAME = "VENDORNAME";
	static final String CATEGORY = "CATEGORY";
	static final String CHANNELS = "CHANNELS";
	static final String PLATFORMTYPE = "PLATFORMTYPE";
	static final String GENEIDTYPE = "GENEIDTYPE";
	static final String ABRNUM = "ABRNUM";
	static final String ABCNUM = "ABCNUM";
	static final String BRNUM = "BRNUM";
	static final String BCNUM = "BCNUM";

	static final String NUMROWS = "NUMROWS";
	static final String NUMCOLS = "NUMCOLS";
	static final String NUMSPOTS = "NUMSPOTS";
	static final String POSITIONFORMAT = "POSITIONFORMAT";
	static final String LOCTYPE = "LOCTYPE";
	static final String COORDSCONVERTER = "COORDSCONVERTER";
	static final String CONVERTERNAME = "CONVERTERNAME";
	static final String DATAFILEPATH = "DATAFILEPATH";
	static final String DATAFILE = "DATAFILE";
	static final String TEXTDATAFILE = "TEXTDATAFILE";
	static final String FIELDDELIMITERS = "FIELDDELIMITERS";
	static final String LINENUMBEROFFIRSTDATAROW = "LINENUMBEROFFIRSTDATAROW";
	static final String COLUMNHEADERSLINE = "COLUMNHEADERSLINE";
	/**
	 * Not final: the reporter-type and software listeners rename it (for example "Clone ID" for
	 * cDNA), and because it names a map key and a chooser row, the key under which that column is
	 * stored changes with it. Being static, the value is shared by all instances.
	 */
	static String CLONEID_COL_DESCR = "Sequence";
	static final String REPORTERID_COL_DESCR = "Reporter ID";
	static final String MANUFACTUREID_COL_DESCR = "Manufacture ID";
	static final String MANUFACTUREDESCR_COL_DESCR = "Manufacture Descr";
	static final String ANNOTATION_COL_DESCR = "Annotation";
	static final String BIOSEQTYPE_COL_DESCR = "Biosequence Type";
	static final String GENEBANK_COL_DESCR = "GeneBankAcc";
	static final String REPUSAGE_COL_DESCR = "Reporter Usage";
	static final String CTLTYPE_COL_DESCR = "Control Type";
	static final String DESIGN_COL_DESCR = "Designation";
	static final String GENENAME_COL_DESCR = "GeneName";
	static final String LOCUS_COL_DESCR = "LocusID";
	static final String LOCUS_TAG_DESCR = "LocusTag";
	static final String UNIGENE_COL_DESCR = "UnigeneID";
	static final String SWISS_COL_DESCR = "SwissProtAcc";
	static final String CLASSID_COL_DESCR = "ClassID";
	static final String CLASS_COL_DESCR = "GO:Function";
	static final String CLASS_COL_DESCR2 = "GO:Process";
	static final String CLASS_COL_DESCR3 = "GO:Component";
	static final String DESCR_COL_DESCR = "Description";
	static final String REFSEQ_COL_DESCR = "Reference Sequence";
	static final String CHROMLOC_COL_DESCR = "Chromosomal Location";
	static final String BPSTART_COL_DESCR = "Base Pair Start";
	static final String BPSTOP_COL_DESCR = "Base Pair Stop";
	static final String PATHWAY_COL_DESCR = "Pathway";
	static final String STRAND_COL_DESCR = "Strand";
	static final String ENSEMBL_COL_DESCR = "Ensembl";
	static final String PROTEIN_REFSEQ_COL_DESCR = "Protein RefSeq";
	// proteomics
	static final String IPI_ID_DESCR = "IPI_ID";
	static final String IPI_DESCRIPTION_DESCR = "IPI_Description";
	// metabolomics
	static final String COMPOUND_CAS_DESCR = "Compound_CAS";
	static final String COMPOUND_NAME_DESCR = "Compound_Name";
	static final String MOLECULAR_WEIGHT_DESCR = "Molecular_Weight";
	static final String MW_FORMULA_DESCR = "Molecular_Formula";
	static final String TAX_ID_DESCR = "Tax_ID";
	static final String GI_ID_DESCR = "GI_ID";
	static final String SMILES_COL_DESCR = "SMILES";
	static final String INCHI_COL_DESCR = "InChI";

	/**
	 * The two allowed values of option; the chosen one is also used as the dialog title.
	 */
	static final String INSERT = "Import ArrayType";
	static final String UPDATE = "Update ArrayType";
	String option;

	// used for insert case
	public ArrayTypeImportWizard() {
		// The no-argument form always opens the wizard for inserting a new array type.
		this(INSERT);
	}

	// opt is INSERT or UPDATE
	public ArrayTypeImportWizard(String opt) {
		// Builds and shows the modal wizard, then, once it closes, runs the update or import.
		// Nothing returns to the caller until the user has finished or cancelled.
		option = opt;
		ati = new ArrayTypeImport();
		colsToIdentifyMap = new HashMap<String, Object>();

		// Anonymous subclass so closing the window or cancelling can offer to save the current
		// answers before they are lost.
		wizard = new Wizard(ArrayTrackDesk.getSharedInstance()) {
			public void windowClosing(WindowEvent e) {
				// In update mode closing skips the save prompt, but the return code is still not
				// set to cancelled on this path.
				if (option.equals(UPDATE))
					return;
				int answer = JOptionPane
						.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"Do you want to save these settings for future use?");
				try {

					// 0 is JOptionPane.YES_OPTION. The answers must be copied into the map, first
					// the page-one and page-two fields and then the column choices, before
					// saveConfigFile writes it.
					if (answer == 0) {
						getInputFromUser(); // get input information from user
						getColumnChoicesFromUser();
						saveConfigFile();
					} // end answer yes
				} catch (NumberFormatException nfe) {
					Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(ArrayTrackDesk
							.getSharedInstance(),
							"Can't save configration file!",
							"Data invalidation", JOptionPane.ERROR_MESSAGE);
				}

				// Marks the run as cancelled; the code after showModalDialog acts only on 0.
				setReturnCode(1); // cancelled
			}

			public void aboutCancelWizard() {
				if (option.equals(UPDATE))
					return;

				int answer = JOptionPane
						.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"Do you want to save configration file for future auto-loading and reference");
				try {
					if (answer == 0) {
						getInputFromUser(); // get input information from user
						getColumnChoicesFromUser();
						saveConfigFile();
					} // end answer yes
				} catch (NumberFormatException nfe) {
					Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(ArrayTrackDesk
							.getSharedInstance(),
							"Can't save configration file!",
							"Data invalidation", JOptionPane.ERROR_MESSAGE);
				}

			}

			// Left empty because the finishing work is done by the constructor after
			// showModalDialog returns.
			public void aboutFinishWizard() {
			}
		};
		wizardDlg = wizard.getDialog();
		wizardDlg.setTitle(option);
		// Extra button that shows a picture explaining the spot-location formats.
		JButton help_button = new JButton("Help");
		wizard.addButton(help_button);
		help_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JPanel help_panel = new JPanel();
				JLabel help_label = new JLabel();
				help_label.setIcon(ImageIcons.getHelpSpotLocationIcon());
				help_panel.add(help_label);
				JOptionPane.showMessageDialog(wizardDlg, help_panel,
						"Spot Location Format", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		// Each descriptor's constructor builds its page through getStep1Panel, getStep2Panel or
		// getStep3Panel. Step 3 creates cols_chooser_panel, which listeners on the first two pages
		// use; they can only fire after all three pages exist, so this order works.
		WizardPanelDescriptor step1 = new Step1Des();
		wizard.registerWizardPanel(Step1Des.IDENTIFIER, step1);
		WizardPanelDescriptor step2 = new Step2Des();
		wizard.registerWizardPanel(Step2Des.IDENTIFIER, step2);
		WizardPanelDescriptor step3 = new Step3Des();
		wizard.registerWizardPanel(Step3Des.IDENTIFIER, step3);
		wizard.setCurrentPanel(Step1Des.IDENTIFIER);
		// Blocks until the dialog closes; the code below treats 0 as "finished".
		int ret = wizard.showModalDialog();
		// check if input is complete before running import function
		if (ret == 0) {
			// if for update
			if (!option.equals(INSERT)) {
				try {
					// Column choices are read again here because the user may have changed them
					// after the last read, and the required-field check below relies on them.
					getColumnChoicesFromUser(); // reset it
					if (!cols_chooser_panel.areRequiredFieldsAssigned()) {
						Toolkit.getDefaultToolkit().beep();

						JOptionPane.showMessageDialog(wizardDlg,
								"Please assign required fields for updating.",
								"Update Failed!", JOptionPane.ERROR_MESSAGE);
						return;
					}

					System.out.println("data file path: "
							+ colsToIdentifyMap.get(DATAFILEPATH));

					// In update mode the path comes from the map, where a configuration file, a
					// database load or the browse button put it. If it is null, dataFile keeps
					// whatever the browse button last set.
					dataFilePath = (String) colsToIdentifyMap.get(DATAFILEPATH);
					if (dataFilePath != null) {
						dataFile = new File(dataFilePath);
						textDataFile = Utils.convertToTextFile(dataFile);
					}

					// Both File objects go into the map and onto ati directly, since
					// arrayTypeUpdate is given them rather than a path.
					colsToIdentifyMap.put(DATAFILE, dataFile);
					colsToIdentifyMap.put(TEXTDATAFILE, textDataFile);

					ati.dataFile = dataFile;
					ati.textDataFile = textDataFile;
					ati.colsToIdentifyMap = colsToIdentifyMap;

					ati.arrayTypeUpdate();
					return;

				} catch (Exception e) {
					JOptionPane.showMessageDialog(wizardDlg,
							"Could not convert data file to text.");
					return;
				}

			}

			// for insert, check for input

			if (!isInputComplete()) {
				// Insert mode needs the name, the file and the size fields for the chosen layout
				// to be non-empty before anything is parsed.
				JOptionPane.showMessageDialog(ArrayTrackDesk
						.getSharedInstance(), "Import Failed!",
						"Missing Information", JOptionPane.ERROR_MESSAGE);
				return;
			}

			try {
				// Turns the text fields into numbers and fills the map; a non-numeric size aborts
				// the import here.
				getInputFromUser(); // get input information from user
			} catch (NumberFormatException nfe) {
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(ArrayTrackDesk
						.getSharedInstance(), "Import Failed!",
						"Data invalidation", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Needs dataFile to be set, otherwise it returns without recording any column choices.
			getColumnChoicesFromUser(); // reset it
			if (cols_chooser_panel.areRequiredFieldsAssigned()) {
				int answer = JOptionPane
						.showConfirmDialog(
								ArrayTrackDesk.getSharedInstance(),
								"Before start importing, do you want to save configuration file for future auto-loading and reference");
				// 0 is YES_OPTION. Saving happens before the import, so the configuration is kept
				// even if the import later fails.
				if (answer == 0) // yes
					saveConfigFile(); // save configuration file

				// set call parametrs
				ati.colsToIdentifyMap = colsToIdentifyMap;
				// set up db
				ati.arrayTypeImport();
			} else {
				Toolkit.getDefaultToolkit().beep();

				JOptionPane.showMessageDialog(wizardDlg,
						"Please assign required fields for importing.",
						"Import Failed!", JOptionPane.ERROR_MESSAGE);
			}
		} // end if ret = 0
	}

	// Constructs The panel for basic administrative information
	public JPanel getStep1Panel() {
		// Page one is a vertical stack of one-line rows: config loader, platform, file, name,
		// vendor, reporter type or proteomics software, channels and category.
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
		String html = "<html><font color=black><strong>Please Fill Out ArrayType Information: </strong></font><font color=red><strong>(all required)</strong></font></html>";
		html = "Please Fill Out ArrayType Information: ";
		JLabel label = new JLabel(html, SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(JSeparator.HORIZONTAL));

		JPanel c_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		c_panel.add(new JLabel(
				"  If you have configuration file, load it to auto fill."));

		// open config file
		JButton config_button = new JButton("Open Configuration");
		config_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				openConfigFile();
			}
		});
		if (option == null || !option.equals("update"))
			c_panel.add(config_button);

		// Each page-one widget's listener copies its value straight into a field such as
		// vendorName, category, channels, plat_form or arrayType, and getInputFromUser later
		// copies those fields into the map.
		arrayname_field = new JTextField(20); // text field for array name
		// Index 0 is a placeholder and index 1 ("--New") asks for a new vendor name, so only
		// indices of 2 and up are real vendors loaded from the database.
		vendorname_combo = new JComboBox(); // combo box for vendor name
		vendorname_combo.addItem("--Select--");
		vendorname_combo.addItem("--New");

		// load unique vendor names from existing array type names
		String[] items = Utils.loadUniqueNames(ARRAYTYPE, "vendorname");
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				vendorname_combo.addItem(items[i]);
			}
		}

		channe1_rb = new JRadioButton("one channel", true);
		channe2_rb = new JRadioButton("two channels");
		ButtonGroup g1 = new ButtonGroup();
		g1.add(channe1_rb);
		g1.add(channe2_rb);

		// On "--New" it asks for a name. A blank or cancelled answer moves back to the
		// placeholder; otherwise the trimmed name is added and selected, which fires this listener
		// again with a real vendor.
		vendorname_combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JComboBox o = (JComboBox) ae.getSource();
				String s = (String) o.getSelectedItem();
				if (s != null && s.equals("--New")) {
					String newItem = JOptionPane.showInputDialog(wizardDlg,
							"New Item Name:");
					if (newItem == null || newItem.trim().length() <= 0) {
						o.setSelectedIndex(0);
					} else {
						String key = newItem.trim();
						o.addItem(key);
						o.setSelectedItem(key);
					}
				}
				// Only a selection past index 0 changes vendorName, so picking the placeholder
				// keeps any earlier vendor, and vendorName stays null until a real vendor is
				// chosen.
				if (vendorname_combo.getSelectedIndex() > 0)
					vendorName = vendorname_combo.getSelectedItem().toString();
				System.out.println("Vendor Name:" + vendorName);
			}
		});

		// category
		// default is Human category type
		human_rb = new JRadioButton(SPECIES.Human.toString(), true);
		mouse_rb = new JRadioButton(SPECIES.Mouse.toString());
		rat_rb = new JRadioButton(SPECIES.Rat.toString());
		bact_rb = new JRadioButton(SPECIES.Bacteria.toString());
		others_rb = new JRadioButton(SPECIES.Others.toString());
		ButtonGroup g2 = new ButtonGroup();
		g2.add(human_rb);
		g2.add(mouse_rb);
		g2.add(rat_rb);
		g2.add(bact_rb);
		g2.add(others_rb);
		// File field

		JPanel f_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		file_field = new JTextField(20);
		JButton browse_button = new JButton("Browse");
		f_panel.add(new JLabel("  Array  Type  File:  "));
		f_panel.add(file_field);
		f_panel.add(browse_button);
		// Opens in the user's home folder the first time, then in the folder of the last file
		// chosen.
		browse_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (fileBrowsingDir == null) {
					fileBrowsingDir = System.getProperty("user.home");
				}
				JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
				file_dlg.setDialogTitle("Choose Array Information File for Importing");
				if (file_dlg.showOpenDialog(wizardDlg) == JFileChooser.APPROVE_OPTION) {
					dataFile = file_dlg.getSelectedFile();
					file_field.setText(dataFile.getPath());
					// Converts the chosen file to text and loads it into the page-three preview;
					// this must happen before the column grid is rebuilt below so the rows refer
					// to the new file.
					loadDataFileToPreviewTable();
					fileBrowsingDir = dataFile.getParent();

					// reset dataFile and dataFilePath here
					if (option.equals(UPDATE)) {
						colsToIdentifyMap.put(DATAFILEPATH, dataFilePath);
						colsToIdentifyMap.put(DATAFILE, dataFile);
						colsToIdentifyMap.put(TEXTDATAFILE, textDataFile);

					}

					// if load a config file, remove all columns at first
					// and add list which loaded from config file
					// add locus id to check if config file is loaded
					// if load config file and import a different tab-delimited
					// file, the same columns should be found here
					if (colsToIdentifyMap != null
							&& colsToIdentifyMap.size() > 0
							&& colsToIdentifyMap.containsKey(LOCUS_COL_DESCR)) {
						// A LocusID key means the map already holds column choices, from a
						// configuration file or an earlier read, so the grid is rebuilt. In insert
						// mode the saved indices are preselected (false); in update mode every row
						// starts unassigned (true).
						cols_chooser_panel.clearColsToChooseGrid();
						if (option.equals(INSERT))
							addColumnsForUserToIdentify(false);
						else
							addColumnsForUserToIdentify(true);
					}
				}
			}
		});

		// for import or update option
		// Array information name panel
		JPanel n_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		n_panel.add(new JLabel("  Array  Type   Name: "));
		// Insert mode takes a typed name; update mode offers a list of the array types already
		// stored, and picking one loads its settings.
		if (option.equals(INSERT)) {
			n_panel.add(arrayname_field);
		} else {
			// jList
			final JList arrayList = new JList();
			JScrollPane array_scroll = new JScrollPane(arrayList);
			array_scroll.setPreferredSize(new Dimension(200, 130));
			n_panel.add(array_scroll);

			// for load array name from database
			setArrayList(arrayList);

			// add listener to jList for array name selection
			arrayList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent ae) {
					// Loads the chosen array type's row into fields and the map, then pushes those
					// values into every widget through updateWizard.
					arrayName = arrayList.getSelectedValue().toString();
					if (loadArrayTypeInfo(arrayName)) { // only happen when
														// load arrayname
														// information from
														// database
						// update wizard
						updateWizard();

						// after load location type information for array
						// update the treeset
						colsToIdentifyMap.put(LOCTYPE, locType);
						colsToIdentifyMap.put(COORDSCONVERTER, coordsConverter);

						// due to the restriction for update option
						// for location information
						abr_field.setEnabled(false);
						abc_field.setEnabled(false);
						br_field.setEnabled(false);
						bc_field.setEnabled(false);
						mrc_rb.setEnabled(false);
						brc_rb.setEnabled(false);
						rc_rb.setEnabled(false);
						no_rb.setEnabled(false);
						custom_rb.setEnabled(false);

						// Gives the converter its grid sizes from the loaded row; if a needed size
						// is -1 the user sees a message and the converter is left unconfigured.
						setConverterParameters();

					}
				}
			});
		}

		// radiobutton for channels
		JPanel ch_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ch_panel.add(new JLabel("  Channels:"));
		ch_panel.add(channe1_rb);
		ch_panel.add(channe2_rb);

		// Category panel
		JPanel cate_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cate_panel.add(new JLabel("  Category:"));
		cate_panel.add(human_rb);
		cate_panel.add(mouse_rb);
		cate_panel.add(rat_rb);
		cate_panel.add(bact_rb);
		cate_panel.add(others_rb);
		// Vendor Name panel
		JPanel r_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		r_panel.add(new JLabel("  Manufacture Name: "));
		r_panel.add(vendorname_combo);

		// Array Information panel
		// oligo array or cDNA clone
		o_rb = new JRadioButton("Oligonucleotide (sequence)", true); // default
		o_rb.setToolTipText("includes gene sequence information (e.g. AGTGGCG...)");
		c_rb = new JRadioButton("cDNA array");
		c_rb.setToolTipText("includes clone ID information (e.g. IMAGE 32017)");
		ButtonGroup group3 = new ButtonGroup();
		group3.add(o_rb);
		group3.add(c_rb);
		JPanel s_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		s_panel.add(new JLabel("  Array  Reporter  Type: "));
		s_panel.add(o_rb);
		s_panel.add(c_rb);

		// SEQUEST starts selected, but this row is shown only for the proteomics platform.
		mascot_rb = new JRadioButton("Mascot");
		mascot_rb.setToolTipText("Mascot");
		sequest_rb = new JRadioButton("SEQUEST", true); // default
		sequest_rb.setToolTipText("SEQUEST");
		otherSW_rb = new JRadioButton("Other");
		otherSW_rb.setToolTipText("Other software");
		ButtonGroup group31 = new ButtonGroup();
		group31.add(sequest_rb);
		group31.add(mascot_rb);
		group31.add(otherSW_rb);
		JPanel sw_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		sw_panel.add(new JLabel("  Proteomics Software: "));
		sw_panel.add(mascot_rb);
		sw_panel.add(sequest_rb);
		sw_panel.add(otherSW_rb);

		// Platform Tpye panel:
		// One of three types of platform
		JPanel platform_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		platform_panel.add(new JLabel("  Platform: "));
		// MicroArray starts selected, which matches the initial plat_form value.
		micro_array_rb = new JRadioButton(PLATFORM.MicroArray.toString(), true);
		ipi_array_rb = new JRadioButton(PLATFORM.Proteomics.toString());
		metab_array_rb = new JRadioButton(PLATFORM.Metabolomics.toString());
		ButtonGroup group4 = new ButtonGroup();
		group4.add(micro_array_rb);
		group4.add(ipi_array_rb);
		group4.add(metab_array_rb);
		platform_panel.add(micro_array_rb);
		platform_panel.add(ipi_array_rb);
		platform_panel.add(metab_array_rb);

		// assemble all the panels together
		options_panel.add(c_panel);
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));
		options_panel.add(new JLabel("       "));

		options_panel.add(new JLabel());
		options_panel.add(platform_panel);

		options_panel.add(f_panel);
		options_panel.add(n_panel);
		options_panel.add(r_panel);
		// whether display select spots
		options_panel.add(s_panel);
		// Only one of the reporter-type row and the software row is visible at a time; at this
		// point micro array is selected, so the software row starts hidden.
		options_panel.add(sw_panel);
		// set up visible
		if (ipi_array_rb.isSelected())
			s_panel.setVisible(false);
		else
			sw_panel.setVisible(false);
		options_panel.add(ch_panel);
		options_panel.add(cate_panel);

		// Sets arrayType and the clone column's name from whichever button is selected. Under
		// proteomics the software buttons decide; otherwise cDNA gives "cDNA array" with column
		// "Clone ID", and oligo gives "Oligonucleotide array" with column "Sequence". The column
		// grid is not rebuilt here.
		ActionListener oc_listener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (ipi_array_rb.isSelected()) {
					if (mascot_rb.isSelected()) {
						arrayType = "Mascot";
						CLONEID_COL_DESCR = "Mascot";
					} else if (sequest_rb.isSelected()) {
						arrayType = "SEQUEST";
						CLONEID_COL_DESCR = "SEQUEST";
					} else {
						arrayType = "Other Software";
						CLONEID_COL_DESCR = "Other Software";
					}
				} else {
					if (c_rb.isSelected()) {
						arrayType = "cDNA array";
						CLONEID_COL_DESCR = "Clone ID";
					} else if (o_rb.isSelected()) {
						arrayType = "Oligonucleotide array";
						CLONEID_COL_DESCR = "Sequence";
					}
				}
			}
		};

		o_rb.addActionListener(oc_listener);
		c_rb.addActionListener(oc_listener);

		mascot_rb.addActionListener(oc_listener);
		sequest_rb.addActionListener(oc_listener);
		otherSW_rb.addActionListener(oc_listener);

		// make species choice listener
		ActionListener sp_listener = new ActionListener() {
			// Maps the selected species to its upper-case category, for example Mouse to "MOUSE";
			// anything not matched falls through to "OTHERS".
			public void actionPerformed(ActionEvent ae) {
				if (human_rb.isSelected())
					category = SPECIES.Human.toString().toUpperCase();
				else if (mouse_rb.isSelected())
					category = SPECIES.Mouse.toString().toUpperCase();
				else if (rat_rb.isSelected())
					category = SPECIES.Rat.toString().toUpperCase();
				else if (bact_rb.isSelected())
					category = SPECIES.Bacteria.toString().toUpperCase();
				else
					category = SPECIES.Others.toString().toUpperCase();
			}
		};
		human_rb.addActionListener(sp_listener);
		mouse_rb.addActionListener(sp_listener);
		rat_rb.addActionListener(sp_listener);
		bact_rb.addActionListener(sp_listener);
		others_rb.addActionListener(sp_listener);

		// make channels choice listener
		ActionListener ch_listener = new ActionListener() {
			// Any channel button other than one channel means 2.
			public void actionPerformed(ActionEvent ae) {
				if (channe1_rb.isSelected())
					channels = 1;
				else
					channels = 2;
				System.out.println("Selected channel = " + channels);
			}
		};
		channe1_rb.addActionListener(ch_listener);
		channe2_rb.addActionListener(ch_listener);

		// make platform choice listener
		ActionListener platform_listener = new ActionListener() {
			// Switches the platform. Each branch uses doClick rather than setSelected so the
			// reporter, software and channel listeners also run and reset arrayType,
			// CLONEID_COL_DESCR and channels. Every branch ends with setLocationType, which forces
			// or restores the page-two location choice.
			public void actionPerformed(ActionEvent ae) {
				// micro array be default
				if (micro_array_rb.isSelected()) {
					plat_form = PLATFORM.MicroArray.toString();
					ch_panel.setVisible(true);
					channe1_rb.setEnabled(true);
					channe2_rb.setEnabled(true);
					o_rb.setEnabled(true);
					c_rb.setEnabled(true);
					s_panel.setVisible(true);
					sw_panel.setVisible(false);
					// Microarray always goes back to oligonucleotide, so any earlier cDNA choice
					// is dropped.
					o_rb.doClick();
					// for proteomics such as IPI
				} else if (ipi_array_rb.isSelected()) {
					plat_form = PLATFORM.Proteomics.toString();
					// Proteomics forces one channel before hiding the channel row, then selects
					// SEQUEST, which sets arrayType to "SEQUEST".
					channe1_rb.doClick();
					ch_panel.setVisible(false);
					s_panel.setVisible(false);
					sw_panel.setVisible(true);
					sequest_rb.doClick();

				} // for metabonomics
				else if (metab_array_rb.isSelected()) {
					plat_form = PLATFORM.Metabolomics.toString();
					ch_panel.setVisible(true);// has channel info.
					// Metabolomics also forces one channel, but keeps the row visible with both
					// buttons disabled. The reporter buttons are disabled too, and arrayType keeps
					// its last value.
					channe1_rb.doClick();
					channe1_rb.setEnabled(false);
					channe2_rb.setEnabled(false);
					o_rb.setEnabled(false);
					c_rb.setEnabled(false);
					s_panel.setVisible(true);
					sw_panel.setVisible(false);
				}
				// special handling for location type
				setLocationType();

			}
		};
		micro_array_rb.addActionListener(platform_listener);
		ipi_array_rb.addActionListener(platform_listener);
		metab_array_rb.addActionListener(platform_listener);

		// organize information of first panel together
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
	 * Page two chooses how spot positions are encoded and, below the choices, shows the one size
	 * panel that the chosen encoding needs.
	 */
	public JPanel getStep2Panel() {
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));

		JLabel label = new JLabel("Select Location Type:", SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(JSeparator.HORIZONTAL));

		// Selected by default to agree with the default MIAME converter and the default locType
		// labels.
		mrc_rb = new JRadioButton("MetaCol/MetaRow/Col/Row", true);
		brc_rb = new JRadioButton("Block/Col/Row");
		rc_rb = new JRadioButton("Row/Col");
		no_rb = new JRadioButton("Without coordinates");
		custom_rb = new JRadioButton("Customized (ie: Affy.)");

		ButtonGroup group = new ButtonGroup();
		group.add(mrc_rb);
		group.add(brc_rb);
		group.add(rc_rb);
		group.add(no_rb);
		group.add(custom_rb);

		JPanel rb_panel = new JPanel();
		rb_panel.setLayout(new BoxLayout(rb_panel, BoxLayout.Y_AXIS));
		rb_panel.add(mrc_rb);
		rb_panel.add(brc_rb);
		rb_panel.add(rc_rb);
		rb_panel.add(no_rb);
		rb_panel.add(custom_rb);

		JPanel rbb_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rbb_panel.add(rb_panel);

		options_panel.add(rbb_panel);

		// Following panel will be initiated after selected the coordinates type
		// It can be changed when any choice in the radio button group is made
		num_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// two different parameter panels set up
		// one for has coordinates
		mb_panel = new JPanel();
		mb_panel.setLayout(new BoxLayout(mb_panel, BoxLayout.Y_AXIS));
		// The block fields are shared by the MetaCol/MetaRow and Block layouts: br and bc hold the
		// number of blocks, abr and abc the rows and columns inside each block.
		br_field = new JTextField(3);
		bc_field = new JTextField(3);
		abr_field = new JTextField(3);
		abc_field = new JTextField(3);

		JPanel mb_panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mb_panel1
				.add(new JLabel("  Row x Col by Blocks (MetaRow x MetaCol):"));
		mb_panel1.add(br_field);
		mb_panel1.add(new JLabel(" X "));
		mb_panel1.add(bc_field);

		JPanel mb_panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mb_panel2.add(new JLabel("  Row x Col for each Block (Row x Col):"));
		mb_panel2.add(abr_field);
		mb_panel2.add(new JLabel(" X "));
		mb_panel2.add(abc_field);

		mb_panel.add(mb_panel1);
		mb_panel.add(mb_panel2);

		// second for Row/Col
		rc_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		r_field = new JTextField(3);
		c_field = new JTextField(3);
		rc_panel.add(new JLabel("  Row x Col : "));
		rc_panel.add(r_field);
		rc_panel.add(new JLabel(" X "));
		rc_panel.add(c_field);

		// third for no coordinates
		no_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		n_field = new JTextField(10);
		no_panel.add(new JLabel("  Number Of Spots : "));
		no_panel.add(n_field);

		// num_panel always holds exactly one of mb_panel, rc_panel or no_panel; the listeners swap
		// them with removeAll and revalidate.
		num_panel.add(mb_panel); // default
		options_panel.add(num_panel);

		// Swaps the size panel, replaces the converter, takes locType from the new converter's
		// labels and rebuilds the column grid with no preselected columns, so page three always
		// asks for the columns that converter needs.
		ActionListener rb_listener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (mrc_rb.isSelected() || brc_rb.isSelected()) {
					num_panel.removeAll();
					num_panel.add(mb_panel);
					options_panel.revalidate();
					options_panel.repaint();
					if (mrc_rb.isSelected()) {
						converterName = "MIAMELocConverter";
						coordsConverter = new MIAMELocConverter();
					} else {
						// Both block layouts share mb_panel; only converterName and the converter
						// class tell them apart.
						converterName = "BlockLocConverter"; // use
																// brc_rb
																// to
																// distinguish
						coordsConverter = new BlockLocConverter();
					}
				} else if (rc_rb.isSelected()) {
					num_panel.removeAll();
					num_panel.add(rc_panel);
					options_panel.revalidate();
					options_panel.repaint();

					converterName = "RowColLocConverter";
					coordsConverter = new RowColLocConverter();
				} else if (no_rb.isSelected()) {
					num_panel.removeAll();
					num_panel.add(no_panel);
					options_panel.revalidate();
					options_panel.repaint();
					converterName = "NoLocConverter";
					coordsConverter = new NoLocConverter();
				}
				locType = coordsConverter.getMfrCoordsLabels();
				cols_chooser_panel.clearColsToChooseGrid();
				addColumnsForUserToIdentify(true);
			}
		};
		mrc_rb.addActionListener(rb_listener);
		brc_rb.addActionListener(rb_listener);
		rc_rb.addActionListener(rb_listener);
		no_rb.addActionListener(rb_listener);
		// The customized choice asks for a converter name. Exactly one name must be given: the
		// combo's placeholder combined with no text in convertField is refused, and so are a real
		// combo choice together with text. On success the name is shown on the button and the
		// converter is created by name.
		custom_rb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (custom_rb.isSelected()) {
					// get customized converter names from database
					if (custConverterNames == null)
						setCustomizedConverterNames();
					converterCombo = new JComboBox(custConverterNames);

					JPanel new_p = new JPanel();
					JTextField convertField = new JTextField(20);
					JPanel converter_panel = new JPanel();
					converter_panel
							.setLayout(new BoxLayout(converter_panel,
									BoxLayout.Y_AXIS));
					converter_panel.add(converterCombo);
					converter_panel.add(new_p);

					int answer = JOptionPane.showConfirmDialog(wizardDlg,
							converter_panel,
							"Specify Coordination Converter Name:",
							JOptionPane.OK_CANCEL_OPTION);
					// 0 is OK_OPTION; cancelling leaves the previous converter and panel in place.
					if (answer == 0) {
						// set converter name
						String select_converter = converterCombo
								.getSelectedItem().toString();
						String new_converter = convertField.getText().trim();
						if (select_converter.startsWith("--Select ")) {
							// A name must be longer than one character to count as given.
							if (new_converter == null
									|| new_converter.length() <= 1) {
								JOptionPane.showMessageDialog(wizardDlg,
										"Specify Converter Name");
								return;
							} else
								converterName = new_converter.trim();
						} else {
							if (new_converter == null
									|| new_converter.length() <= 1) {
								converterName = select_converter;
							} else {
								JOptionPane.showMessageDialog(wizardDlg,
										"Can't assign two converter names");
								return;
							}
						}
						// reset radio button
						custom_rb
								.setText("Customized : " + converterName);
						// reset panel, since different converter need different
						// parameters
						num_panel.removeAll();
						// Customized converters use the spot-count panel, which isInputComplete
						// also checks when this option is selected.
						num_panel.add(no_panel);
						options_panel.revalidate();
						options_panel.repaint();
						// create converter instance
						try {
							// Creates the converter from its name; if that fails, coordsConverter,
							// locType and the grid keep their previous values.
							coordsConverter = ArrayTypeLocConverter
									.instanceForConverter(converterName);

							// set up data loc array due to converter is
							// different from default

							locType = coordsConverter.getMfrCoordsLabels();

							cols_chooser_panel.clearColsToChooseGrid();
							addColumnsForUserToIdentify(true);
						} catch (Exception e) {
							System.out
									.println("Customized:Exception for getting converter:"
											+ e.getMessage());
							complainDlg(
									converterName
											+ " is not found, "
											+ "contact converters@helpdesk.example to get customized converter",
									"Converter Failed");

							return;
						}

					}

				}
			}
		});
		// Organize all the panels together
		JPanel main_panel = new JPanel();
		JLabel icon_label = new JLabel();
		icon_label.setIcon(ImageIcons.getWizardIcon());
		icon_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		JPanel sed_panel = new JPanel();
		sed_panel.add(options_panel, BorderLayout.NORTH);

		main_panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		main_panel.add(icon_label);

		main_panel.add(sed_panel);
		return main_panel;
	}

	// Constructs The panel for File Column mapping
	public JPanel getStep3Panel() {
		// Assembly steps come from here
		JPanel options_panel = new JPanel();
		options_panel.setLayout(new BoxLayout(options_panel, BoxLayout.Y_AXIS));
		JLabel label = new JLabel("Mapping Array Info From File to Database:",
				SwingConstants.LEFT);
		label.setFont(new Font("Arial Black", Font.BOLD, 14));
		label.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
		JPanel title_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		title_panel.add(label);
		options_panel.add(title_panel);
		options_panel.add(new JSeparator(JSeparator.HORIZONTAL));
		cols_chooser_panel = new FileColumnsChooserPanel(wizardDlg, false);
		// The grid is cleared before the first fill so rows from earlier state are not kept and
		// compared; every row then starts unassigned.
		cols_chooser_panel.getColumnChoicesScroller().setPreferredSize(
				new Dimension(400, 200));
		// if not set the centainir to default value, the set up columns in the
		// second page will be remained
		// here and used for value comparision
		cols_chooser_panel.clearColsToChooseGrid();
		// set up columns for user to identify
		addColumnsForUserToIdentify(true);

		JPanel main_panel = new JPanel();
		main_panel.setLayout(new BorderLayout());
		main_panel.add(options_panel, BorderLayout.NORTH);
		main_panel.add(cols_chooser_panel, BorderLayout.CENTER);
		return main_panel;
	}

	/**
	 * Gives the named converter its sizes. MIAME needs rows and columns per block, Block needs
	 * blocks across plus rows and columns per block, and Affy or NoLoc need only the column count.
	 * Any other name is left unconfigured without a message. Returns true only when parameters
	 * were actually set.
	 */
	private boolean setConverterParameters() {
		boolean ok = false;
		if (converterName.equals("MIAMELocConverter")) {
			if (abrNum == -1 || abcNum == -1) {
				complainWithConverter("MIAMELocConverter needs parameters");
			} else {
				ok = true;
				coordsConverter.setParameters(abrNum, abcNum);

			}
		} else if (converterName.equals("BlockLocConverter")) {
			if (brNum == -1 || bcNum == -1 || abrNum == -1 || abcNum == -1) {
				complainWithConverter("BlockLocConverter needs parameters");
			} else {
				ok = true;
				coordsConverter.setParameters(bcNum, abrNum, abcNum);
			}
		} else if (converterName.equals("AffyLocConverter")
				|| converterName.equals("NoLocConverter")) {
			if (abcNum == -1) {
				complainWithConverter("AffyLocConverter needs parameters");
			} else {
				ok = true;
				coordsConverter.setParameters(abcNum);
			}
		}
		return ok;
	}

	/**
	 * Lists every stored array type name in alphabetical order; if the query fails the error is
	 * printed and the list gets an empty model.
	 */
	private void setArrayList(JList array_list) {
		DefaultListModel list_model = new DefaultListModel();
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.createStatement();
			ResultSet rs = stmt
					.executeQuery("SELECT arraytypename FROM Arraytype ORDER BY arraytypename");
			while (rs.next()) {
				String a = rs.getString(1);
				list_model.addElement(a);
			}// end while
			rs.close();
			stmt.close();

		} catch (SQLException sqle) {
			System.err.println("error when load array type"
					+ sqle.getMessage());
		}
		array_list.setModel(list_model);
	}

	/**
	 * Reads one array type row by name into fields and mirrors them into the map. A missing row
	 * leaves the fields as they were and the four block sizes at -1. It returns false only on an
	 * SQL error, and the map is filled either way.
	 */
	private boolean loadArrayTypeInfo(String array_name) {
		boolean ok = true;
		String[] loc_info = new String[5];
		try {
			PreparedStatement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.prepareStatement("select rowblocks, colblocks, rowsperblock, colsperblock, positionformat, convertername, "
							+ "vendorname, category, channels, numberofspots, description, geneidtype, numberrows, numbercolumns from arraytype "
							+ "where arraytypename = ?");
			stmt.setString(1, array_name);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				loc_info[0] = rs.getString(1);
				loc_info[1] = rs.getString(2);
				loc_info[2] = rs.getString(3);
				loc_info[3] = rs.getString(4);
				positionFormat = rs.getString(5);
				converterName = rs.getString(6);
				vendorName = rs.getString(7);
				category = rs.getString(8);
				channels = rs.getInt(9);
				numSpots = rs.getInt(10);
				// arrayType is taken from the description column, which updateWizard then matches
				// against the reporter and software names.
				arrayType = rs.getString(11);
				geneIdType = rs.getString(12);
				numRows = rs.getInt(13);
				numCols = rs.getInt(14);

			}// end if
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			ok = false;
			System.out.println("!!! Error when load arraytypeloc sql error "
					+ sqle.getMessage());

		}// end catch
		// A null size column becomes -1, meaning "not set"; a non-numeric value would throw
		// NumberFormatException out of this method.
		brNum = loc_info[0] != null ? Integer.parseInt(loc_info[0]) : -1;
		bcNum = loc_info[1] != null ? Integer.parseInt(loc_info[1]) : -1;

		abrNum = loc_info[2] != null ? Integer.parseInt(loc_info[2]) : -1;
		abcNum = loc_info[3] != null ? Integer.parseInt(loc_info[3]) : -1;

		// just fill colsToIdetifyMap since wizard will be updated
		// to show the same information
		colsToIdentifyMap.put(ARRAYNAME, arrayName);
		colsToIdentifyMap.put(ARRAYTYPE, arrayType);
		colsToIdentifyMap.put(VENDORNAME, vendorName);
		colsToIdentifyMap.put(CATEGORY, category);
		System.out.println("channels=" + channels);
		colsToIdentifyMap.put(CHANNELS, channels);
		// plat_form is not part of the query; the map gets whatever platform is currently
		// selected.
		colsToIdentifyMap.put(PLATFORMTYPE, plat_form);
		colsToIdentifyMap.put(GENEIDTYPE, geneIdType);

		colsToIdentifyMap.put(ABRNUM, abrNum);
		colsToIdentifyMap.put(ABCNUM, abcNum);
		colsToIdentifyMap.put(BRNUM, brNum);
		colsToIdentifyMap.put(BCNUM, bcNum);
		colsToIdentifyMap.put(NUMROWS, numRows);
		colsToIdentifyMap.put(NUMCOLS, numCols);

		colsToIdentifyMap.put(NUMSPOTS, numSpots);
		colsToIdentifyMap.put(POSITIONFORMAT, positionFormat);
		colsToIdentifyMap.put(CONVERTERNAME, converterName);
		return ok;
	}

	/**
	 * Error dialog used when a converter lacks its parameters.
	 */
	public void complainWithConverter(String msg) {
		JOptionPane
				.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						msg
								+ ", contact "
								+ "support-team@helpdesk.example to get customized converter",
						"Converter Failed", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Collects each distinct converter name in use and puts the placeholder first, so stored names
	 * [A, B] become ["--Select Converter--", A, B]. On an SQL error the field stays null.
	 */
	protected void setCustomizedConverterNames() {
		List<String> names = new ArrayList<String>();
		try {
			Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection()
					.createStatement();
			ResultSet rs = stmt
					.executeQuery("SELECT convertername FROM Arraytype GROUP BY convertername");
			while (rs.next()) {
				names.add(rs.getString(1));
			}// end while
			rs.close();
			stmt.close();
			custConverterNames = new String[names.size() + 1];
			custConverterNames[0] = "--Select Converter--";
			for (int i = 0; i < names.size(); i++) {
				custConverterNames[i + 1] = names.get(i).toString();
			}
		} catch (SQLException sqle) {
			System.out.println("error when load array type"
					+ sqle.getMessage());
		}
	}

	// SubFunctions for requirement checking
	public boolean isInputComplete() { // Step 1: arrayType name & data file
										// name are required
		if (arrayname_field.getText().length() < 1
				|| file_field.getText().length() < 1) {
			// The name and file are required in every layout.
			return false;
		}
		// Step 2: number of rows/cols are required
		if (mrc_rb.isSelected() || brc_rb.isSelected()) {
			// Both block layouts need all four block sizes.
			if (abr_field.getText().length() < 1
					|| abc_field.getText().length() < 1
					|| br_field.getText().length() < 1
					|| bc_field.getText().length() < 1) {
				return false;
			}
		}
		if (rc_rb.isSelected()) {
			if (r_field.getText().length() < 1
					|| c_field.getText().length() < 1) {
				return false;
			}
		}
		// The no-coordinates and customized layouts share the spot-count field. Only emptiness is
		// checked here; whether the text is numeric is found out when getInputFromUser parses it.
		if (no_rb.isSelected() || custom_rb.isSelected()) {
			if (n_field.getText().length() < 1)
				return false;
		}
		return true;
	}

	// reads the step 1 and step 2 inputs into colsToIdentifyMap
	public void getInputFromUser() throws NumberFormatException {
		// Step 2 parameters
		abrNum = -1;
		// Sizes are reset before parsing so values from a previously chosen layout cannot leak
		// into the map.
		abcNum = -1;
		brNum = -1;
		bcNum = 1;
		numRows = -1;
		numCols = -1;
		if (arrayname_field.getText().length() < 1)
			arrayName = "";
		else
			arrayName = arrayname_field.getText().trim();
		if (file_field.getText().length() < 1)
			dataFilePath = "";
		else
			dataFilePath = file_field.getText().trim();
		// Overall grid size is blocks times per-block size: 4 block rows of 20 rows each give
		// numRows = 80, and 3 block columns of 15 columns each give numCols = 45.
		if (mrc_rb.isSelected() || brc_rb.isSelected()) {
			abrNum = Integer.parseInt(abr_field.getText().trim());
			abcNum = Integer.parseInt(abc_field.getText().trim());
			brNum = Integer.parseInt(br_field.getText().trim());
			bcNum = Integer.parseInt(bc_field.getText().trim());
			numRows = abrNum * brNum;
			numCols = abcNum * bcNum;
			if (brc_rb.isSelected())
				coordsConverter.setParameters(bcNum, abrNum, abcNum);
			else
				coordsConverter.setParameters(abrNum, abcNum);
		}

		// A plain row/column grid stores its sizes directly; its converter gets no parameters
		// here.
		if (rc_rb.isSelected()) {
			abrNum = Integer.parseInt(r_field.getText().trim());
			abcNum = Integer.parseInt(c_field.getText().trim());
			numRows = abrNum;
			numCols = abcNum;
		}

		// Only the no-coordinates choice or a converter whose name contains "Affy" reads the spot
		// count; other customized converters do not.
		if (no_rb.isSelected() || converterName.indexOf("Affy") != -1) {
			numSpots = Integer.parseInt(n_field.getText().trim());

			// Builds a near-square grid that holds numSpots: columns are the integer part of the
			// square root plus one, rows are numSpots divided by that, plus one. For 1000 spots:
			// sqrt 31.6 gives 32 columns and 1000/32 = 31 gives 32 rows, 1024 cells. For 0 spots
			// the grid is 1 by 1.
			abcNum = (new Double(Math.sqrt((double) 1.0 * numSpots))).intValue() + 1;
			abrNum = (numSpots / abcNum) + 1;
			numRows = abrNum;
			numCols = abcNum;
			coordsConverter.setParameters(abcNum);
		}

		// setup positionFormat
		positionFormat = "";
		// Joins the coordinate labels with "-", so the default labels give
		// "MetaCol-MetaRow-Col-Row"; the substring drops the leading dash. A converter with fewer
		// than two labels is recorded as "index_number".
		if (locType.length >= 2) {
			for (int i = 0; i < locType.length; i++) {
				positionFormat = positionFormat + "-" + locType[i];
			}
			if (positionFormat.length() > 1)
				positionFormat = positionFormat.substring(1);
		} else {
			positionFormat = "index_number";
		}

		colsToIdentifyMap.put(ARRAYNAME, arrayName);
		colsToIdentifyMap.put(ARRAYTYPE, arrayType);
		colsToIdentifyMap.put(VENDORNAME, vendorName);
		colsToIdentifyMap.put(CATEGORY, category);
		colsToIdentifyMap.put(CHANNELS, channels);
		colsToIdentifyMap.put(PLATFORMTYPE, plat_form);
		colsToIdentifyMap.put(GENEIDTYPE, geneIdType);

		colsToIdentifyMap.put(ABRNUM, abrNum);
		colsToIdentifyMap.put(ABCNUM, abcNum);
		colsToIdentifyMap.put(BRNUM, brNum);
		colsToIdentifyMap.put(BCNUM, bcNum);
		colsToIdentifyMap.put(NUMROWS, numRows);
		colsToIdentifyMap.put(NUMCOLS, numCols);

		colsToIdentifyMap.put(NUMSPOTS, numSpots);
		colsToIdentifyMap.put(POSITIONFORMAT, positionFormat);
		// can be restored from loc type and number of spots in the
		// following
		colsToIdentifyMap.put(LOCTYPE, locType);
		colsToIdentifyMap.put(COORDSCONVERTER, coordsConverter);
		colsToIdentifyMap.put(CONVERTERNAME, converterName);
		colsToIdentifyMap.put(DATAFILEPATH, dataFilePath);
		colsToIdentifyMap.put(DATAFILE, dataFile);
		colsToIdentifyMap.put(TEXTDATAFILE, textDataFile);

	}

	/**
	 * Only an existing regular file is converted. If conversion fails, textDataFile is reset to
	 * null and the preview keeps its old contents.
	 */
	private void loadDataFileToPreviewTable() {
		if (dataFile != null && dataFile.isFile()) {
			try {
				textDataFile = Utils.convertToTextFile(dataFile);
				cols_chooser_panel.setFile(textDataFile);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(wizardDlg, e.getMessage(),
						"Can't convert to text file", JOptionPane.ERROR_MESSAGE);
				textDataFile = null;
			}
		}

	}

	/**
	 * Error dialog parented on the wizard so it appears over it.
	 */
	private void complainDlg(String msg, String title) {
		JOptionPane.showMessageDialog(wizardDlg, msg, title,
				JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * Fills the chooser grid: one required row for each coordinate label, then optional rows that
	 * depend on the platform, and Annotation last. With no_defaults every row starts at -1;
	 * otherwise the start index is parsed from the map entry's toString, which works for Integer
	 * values and for String values from a configuration file. Entries without a containsKey guard
	 * must then be present and numeric, or a NullPointerException or NumberFormatException is
	 * thrown.
	 */
	private void addColumnsForUserToIdentify(boolean no_defaults) {
		boolean required[] = new boolean[locType.length];
		for (int k = 0; k < required.length; k++)
			required[k] = true;
		for (int i = 0; i < locType.length; i++)
			cols_chooser_panel.addColumnForUserToIdentify(locType[i], true,
					no_defaults ? -1 : new Integer(
							colsToIdentifyMap.get(locType[i]).toString())
							.intValue(), null);
		cols_chooser_panel.addColumnForUserToIdentify(MANUFACTUREID_COL_DESCR,
				false, no_defaults ? -1 : new Integer(
						colsToIdentifyMap.get(MANUFACTUREID_COL_DESCR)
								.toString()).intValue(), null);
		cols_chooser_panel
				.addColumnForUserToIdentify(MANUFACTUREDESCR_COL_DESCR, false,
						no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
								MANUFACTUREDESCR_COL_DESCR).toString())
								.intValue(), null);
		// Microarray adds the gene-annotation columns, the reporter columns with hint labels, the
		// clone column and the GO, location and cross-reference columns.
		if (plat_form.equalsIgnoreCase(PLATFORM.MicroArray.toString())) {
			cols_chooser_panel.addColumnForUserToIdentify(GENEBANK_COL_DESCR,  
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							GENEBANK_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(REFSEQ_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							REFSEQ_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(GENENAME_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(GENENAME_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(LOCUS_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(LOCUS_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(LOCUS_TAG_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(LOCUS_TAG_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(LOCUS_TAG_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(UNIGENE_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(UNIGENE_COL_DESCR).toString()).intValue(),
					null);
			cols_chooser_panel.addColumnForUserToIdentify(SWISS_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							SWISS_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(DESCR_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							DESCR_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(REPORTERID_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(REPORTERID_COL_DESCR).toString()).intValue(),
					new JLabel(
							"<html><font color=blue><strong>   user defined id  </strong></font></html>"));
			cols_chooser_panel.addColumnForUserToIdentify(BIOSEQTYPE_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(BIOSEQTYPE_COL_DESCR).toString()).intValue(),
					new JLabel(
							"<html><font color=blue><strong>   oligo / cDNA clone  </strong></font></html>"));
			// The clone row's key is the current CLONEID_COL_DESCR, so it changes with reporter
			// type or software; the hint label depends on whether that name starts with
			// "Sequence".
			cols_chooser_panel.addColumnForUserToIdentify(CLONEID_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(CLONEID_COL_DESCR).toString()).intValue(),
					CLONEID_COL_DESCR.startsWith("Sequence") ? new JLabel(
							"<html><font color=blue><strong>   IMAGE ID  </strong></font></html>")
							: null);
			cols_chooser_panel
					.addColumnForUserToIdentify(REPUSAGE_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(REPUSAGE_COL_DESCR).toString())
									.intValue(),
							new JLabel(
									"<html><font color=blue><strong>   control / experimental  </strong></font></html>"));
			cols_chooser_panel
					.addColumnForUserToIdentify(CTLTYPE_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CTLTYPE_COL_DESCR).toString())
									.intValue(), new JLabel(
									"<html><font color=blue><strong>   positive / negative  </strong></font></html>"));
			cols_chooser_panel.addColumnForUserToIdentify(DESIGN_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(DESIGN_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASSID_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASSID_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASS_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASS_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASS_COL_DESCR2, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASS_COL_DESCR2).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASS_COL_DESCR3, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASS_COL_DESCR3).toString())
									.intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(CHROMLOC_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(CHROMLOC_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(CHROMLOC_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(PATHWAY_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(PATHWAY_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(PATHWAY_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(BPSTART_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(BPSTART_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(BPSTART_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(BPSTOP_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(BPSTOP_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(BPSTOP_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(STRAND_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(STRAND_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(STRAND_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(ENSEMBL_COL_DESCR, false,
							(no_defaults == true || !colsToIdentifyMap
									.containsKey(ENSEMBL_COL_DESCR)) ? -1
									: new Integer(
											colsToIdentifyMap.get(
													ENSEMBL_COL_DESCR)
													.toString()).intValue(),
							null);

			cols_chooser_panel.addColumnForUserToIdentify(
					PROTEIN_REFSEQ_COL_DESCR, false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(PROTEIN_REFSEQ_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(
											PROTEIN_REFSEQ_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(TAX_ID_DESCR, false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(TAX_ID_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(TAX_ID_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(GI_ID_DESCR, false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(GI_ID_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(GI_ID_DESCR)
											.toString()).intValue(), null);
		} else if (plat_form.equalsIgnoreCase(PLATFORM.Proteomics.toString())) {
			// Proteomics adds the IPI, weight, formula and identifier columns followed by most of
			// the microarray columns, but no clone row.
			cols_chooser_panel.addColumnForUserToIdentify(IPI_ID_DESCR, false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(IPI_ID_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(IPI_ID_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(
					IPI_DESCRIPTION_DESCR, false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(IPI_DESCRIPTION_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(
											IPI_DESCRIPTION_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(MOLECULAR_WEIGHT_DESCR, false,
							(no_defaults == true || !colsToIdentifyMap
									.containsKey(MOLECULAR_WEIGHT_DESCR)) ? -1
									: new Integer(
											colsToIdentifyMap.get(
													MOLECULAR_WEIGHT_DESCR)
													.toString()).intValue(),
							null);
			cols_chooser_panel
					.addColumnForUserToIdentify(MW_FORMULA_DESCR, false,
							(no_defaults == true || !colsToIdentifyMap
									.containsKey(MW_FORMULA_DESCR)) ? -1
									: new Integer(
											colsToIdentifyMap.get(
													MW_FORMULA_DESCR)
													.toString()).intValue(),
							null);
			cols_chooser_panel.addColumnForUserToIdentify(
					PROTEIN_REFSEQ_COL_DESCR, false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(PROTEIN_REFSEQ_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(
											PROTEIN_REFSEQ_COL_DESCR).toString())
									.intValue(), null);

			cols_chooser_panel.addColumnForUserToIdentify(TAX_ID_DESCR, false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(TAX_ID_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(TAX_ID_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(GI_ID_DESCR, false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(GI_ID_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(GI_ID_DESCR)
											.toString()).intValue(), null);

			cols_chooser_panel.addColumnForUserToIdentify(GENEBANK_COL_DESCR,  
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							GENEBANK_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(REFSEQ_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							REFSEQ_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(GENENAME_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(GENENAME_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(LOCUS_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(LOCUS_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(LOCUS_TAG_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(LOCUS_TAG_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(LOCUS_TAG_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(UNIGENE_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(UNIGENE_COL_DESCR).toString()).intValue(),
					null);
			cols_chooser_panel.addColumnForUserToIdentify(SWISS_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							SWISS_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(DESCR_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
							DESCR_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(REPORTERID_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(REPORTERID_COL_DESCR).toString()).intValue(),
					new JLabel(
							"<html><font color=blue><strong>   user defined id  </strong></font></html>"));
			cols_chooser_panel.addColumnForUserToIdentify(BIOSEQTYPE_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(BIOSEQTYPE_COL_DESCR).toString()).intValue(),
					new JLabel(
							"<html><font color=blue><strong>   oligo / cDNA clone  </strong></font></html>"));
			cols_chooser_panel
					.addColumnForUserToIdentify(REPUSAGE_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(REPUSAGE_COL_DESCR).toString())
									.intValue(),
							new JLabel(
									"<html><font color=blue><strong>   control / experimental  </strong></font></html>"));
			cols_chooser_panel
					.addColumnForUserToIdentify(CTLTYPE_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CTLTYPE_COL_DESCR).toString())
									.intValue(), new JLabel(
									"<html><font color=blue><strong>   positive / negative  </strong></font></html>"));
			cols_chooser_panel.addColumnForUserToIdentify(DESIGN_COL_DESCR,
					false, no_defaults ? -1 : new Integer(colsToIdentifyMap
							.get(DESIGN_COL_DESCR).toString()).intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASSID_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASSID_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASS_COL_DESCR, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASS_COL_DESCR).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASS_COL_DESCR2, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASS_COL_DESCR2).toString())
									.intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(CLASS_COL_DESCR3, false,
							no_defaults ? -1 : new Integer(colsToIdentifyMap
									.get(CLASS_COL_DESCR3).toString())
									.intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(CHROMLOC_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(CHROMLOC_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(CHROMLOC_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(PATHWAY_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(PATHWAY_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(PATHWAY_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(BPSTART_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(BPSTART_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(BPSTART_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(BPSTOP_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(BPSTOP_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(BPSTOP_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(STRAND_COL_DESCR,
					false, (no_defaults == true || !colsToIdentifyMap
							.containsKey(STRAND_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(STRAND_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel
					.addColumnForUserToIdentify(ENSEMBL_COL_DESCR, false,
							(no_defaults == true || !colsToIdentifyMap
									.containsKey(ENSEMBL_COL_DESCR)) ? -1
									: new Integer(
											colsToIdentifyMap.get(
													ENSEMBL_COL_DESCR)
													.toString()).intValue(),
							null);

		} else if (plat_form.equalsIgnoreCase(PLATFORM.Metabolomics.toString())) {
			// Metabolomics adds only the six compound columns, each falling back to -1 when the
			// map has no entry.
			cols_chooser_panel.addColumnForUserToIdentify(COMPOUND_CAS_DESCR,
					false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(COMPOUND_CAS_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(COMPOUND_CAS_DESCR)
											.toString()).intValue(), null);

			cols_chooser_panel.addColumnForUserToIdentify(COMPOUND_NAME_DESCR,
					false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(COMPOUND_NAME_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(COMPOUND_NAME_DESCR)
											.toString()).intValue(), null);

			cols_chooser_panel
					.addColumnForUserToIdentify(MOLECULAR_WEIGHT_DESCR, false,
							(no_defaults == true || !colsToIdentifyMap
									.containsKey(MOLECULAR_WEIGHT_DESCR)) ? -1
									: new Integer(
											colsToIdentifyMap.get(
													MOLECULAR_WEIGHT_DESCR)
													.toString()).intValue(),
							null);
			cols_chooser_panel
					.addColumnForUserToIdentify(MW_FORMULA_DESCR, false,
							(no_defaults == true || !colsToIdentifyMap
									.containsKey(MW_FORMULA_DESCR)) ? -1
									: new Integer(
											colsToIdentifyMap.get(
													MW_FORMULA_DESCR)
													.toString()).intValue(),
							null);
			cols_chooser_panel.addColumnForUserToIdentify(SMILES_COL_DESCR,
					false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(SMILES_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(SMILES_COL_DESCR)
											.toString()).intValue(), null);
			cols_chooser_panel.addColumnForUserToIdentify(INCHI_COL_DESCR,
					false,
					(no_defaults == true || !colsToIdentifyMap
							.containsKey(INCHI_COL_DESCR)) ? -1
							: new Integer(
									colsToIdentifyMap.get(INCHI_COL_DESCR)
											.toString()).intValue(), null);

		}
		// Annotation is offered on every platform and has no containsKey guard.
		cols_chooser_panel.addColumnForUserToIdentify(ANNOTATION_COL_DESCR,
				false, no_defaults ? -1 : new Integer(colsToIdentifyMap.get(
						ANNOTATION_COL_DESCR).toString()).intValue(), null);
	}

	/**
	 * Copies the chooser's assignments into the map, one entry per known column description
	 * whatever the platform, plus the file-layout settings. It returns early while no data file is
	 * chosen, leaving earlier entries unchanged.
	 */
	public void getColumnChoicesFromUser() {
		// get which file columns user identified
		if (dataFile == null)
			return; // nothing to update
		locTypeCix = new int[locType.length];
		// The coordinate columns are stored both in the map under their label and in locTypeCix in
		// label order.
		for (int i = 0; i < locType.length; i++) {
			colsToIdentifyMap.put(locType[i],
					cols_chooser_panel.getAssignedIndexForColumn(locType[i]));
			locTypeCix[i] = cols_chooser_panel
					.getAssignedIndexForColumn(locType[i]);
		}
		colsToIdentifyMap.put(REPORTERID_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(REPORTERID_COL_DESCR));
		colsToIdentifyMap.put(MANUFACTUREID_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(MANUFACTUREID_COL_DESCR));
		colsToIdentifyMap.put(MANUFACTUREDESCR_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(MANUFACTUREDESCR_COL_DESCR));
		colsToIdentifyMap.put(ANNOTATION_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(ANNOTATION_COL_DESCR));
		colsToIdentifyMap.put(REFSEQ_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(REFSEQ_COL_DESCR));

		// optional
		colsToIdentifyMap.put(BIOSEQTYPE_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(BIOSEQTYPE_COL_DESCR));
		colsToIdentifyMap.put(CLONEID_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(CLONEID_COL_DESCR));
		colsToIdentifyMap.put(REPUSAGE_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(REPUSAGE_COL_DESCR));
		colsToIdentifyMap.put(CTLTYPE_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(CTLTYPE_COL_DESCR));
		colsToIdentifyMap.put(GENEBANK_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(GENEBANK_COL_DESCR));
		colsToIdentifyMap.put(GENENAME_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(GENENAME_COL_DESCR));
		colsToIdentifyMap.put(LOCUS_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(LOCUS_COL_DESCR));
		colsToIdentifyMap.put(UNIGENE_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(UNIGENE_COL_DESCR));
		colsToIdentifyMap.put(SWISS_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(SWISS_COL_DESCR));
		colsToIdentifyMap.put(DESCR_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(DESCR_COL_DESCR));
		colsToIdentifyMap.put(CLASSID_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(CLASSID_COL_DESCR));
		colsToIdentifyMap.put(CLASS_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(CLASS_COL_DESCR));
		colsToIdentifyMap.put(CLASS_COL_DESCR2, cols_chooser_panel
				.getAssignedIndexForColumn(CLASS_COL_DESCR2));
		colsToIdentifyMap.put(CLASS_COL_DESCR3, cols_chooser_panel
				.getAssignedIndexForColumn(CLASS_COL_DESCR3));
		colsToIdentifyMap.put(DESIGN_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(DESIGN_COL_DESCR));
		colsToIdentifyMap.put(CHROMLOC_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(CHROMLOC_COL_DESCR));
		colsToIdentifyMap.put(PATHWAY_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(PATHWAY_COL_DESCR));
		colsToIdentifyMap.put(BPSTART_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(BPSTART_COL_DESCR));
		colsToIdentifyMap.put(BPSTOP_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(BPSTOP_COL_DESCR));
		colsToIdentifyMap.put(STRAND_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(STRAND_COL_DESCR));
		colsToIdentifyMap.put(ENSEMBL_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(ENSEMBL_COL_DESCR));
		colsToIdentifyMap.put(PROTEIN_REFSEQ_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(PROTEIN_REFSEQ_COL_DESCR));
		colsToIdentifyMap.put(LOCUS_TAG_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(LOCUS_TAG_DESCR));

		// proteomics
		colsToIdentifyMap.put(IPI_ID_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(IPI_ID_DESCR));
		colsToIdentifyMap.put(IPI_DESCRIPTION_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(IPI_DESCRIPTION_DESCR));
		colsToIdentifyMap.put(COMPOUND_CAS_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(COMPOUND_CAS_DESCR));
		colsToIdentifyMap.put(COMPOUND_NAME_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(COMPOUND_NAME_DESCR));
		colsToIdentifyMap.put(MOLECULAR_WEIGHT_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(MOLECULAR_WEIGHT_DESCR));
		colsToIdentifyMap.put(TAX_ID_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(TAX_ID_DESCR));
		colsToIdentifyMap.put(GI_ID_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(GI_ID_DESCR));
		colsToIdentifyMap.put(MW_FORMULA_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(MW_FORMULA_DESCR));
		colsToIdentifyMap.put(SMILES_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(SMILES_COL_DESCR));
		colsToIdentifyMap.put(INCHI_COL_DESCR, cols_chooser_panel
				.getAssignedIndexForColumn(INCHI_COL_DESCR));

		// The first data line, the field delimiter and the header line come from the chooser's
		// preview settings and are needed to parse the file the same way later.
		lineNumberOfFirstDataRow = cols_chooser_panel
				.getFirstDataLineNumber();
		fieldDelimiters = cols_chooser_panel.getFieldDelimiterString();
		columnHeadersLine = cols_chooser_panel.getColumnHeadersLine();

		colsToIdentifyMap.put(FIELDDELIMITERS, fieldDelimiters);
		colsToIdentifyMap.put(LINENUMBEROFFIRSTDATAROW,
				lineNumberOfFirstDataRow);
		colsToIdentifyMap.put(COLUMNHEADERSLINE, columnHeadersLine);

	}

	/**
	 * Shares the same map object with ati rather than a copy, so later changes to the map are seen
	 * there too.
	 */
	public void setArrayTypeImportParameters() {
		ati.colsToIdentifyMap = colsToIdentifyMap;
	}

	/**
	 * Platforms other than microarray have no spot layout: the no-coordinates choice is clicked,
	 * which runs its listener and switches to the NoLoc converter and the spot-count panel, and
	 * all location choices are hidden. Microarray clicks the MIAME choice and shows them again.
	 */
	private void setLocationType() {
		// for platforms other than microarray type
		// location type is irrelevant
		if (!plat_form.equalsIgnoreCase(PLATFORM.MicroArray.toString())) {
			no_rb.doClick();
			no_rb.setVisible(false);
			mrc_rb.setVisible(false);
			brc_rb.setVisible(false);
			rc_rb.setVisible(false);
			custom_rb.setVisible(false);
			System.out.println("selected:" + plat_form);
		} else {
			// reset all back
			mrc_rb.doClick();
			no_rb.setVisible(true);
			mrc_rb.setVisible(true);
			brc_rb.setVisible(true);
			rc_rb.setVisible(true);
			custom_rb.setVisible(true);
		}
	}

	// method to open config file and auto fill array information
	protected void openConfigFile() {
		// Reads a key=value file into the map, splitting each line at its first "="; lines without
		// one are skipped, nothing is trimmed, values stay Strings and a repeated key keeps its
		// last value. "LocusID=5" stores "5" under "LocusID". The map is then pushed into the
		// widgets.
		try {

			// A null fileBrowsingDir opens the chooser in its default folder.
			JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
			file_dlg.setDialogTitle("Choose Configuration File for Auto Fill ArrayType Info");
			file_dlg.setFileFilter(new ArrayTypeConfigFileFilter());
			if (file_dlg.showOpenDialog(wizardDlg) == JFileChooser.APPROVE_OPTION) {
				File config_file = file_dlg.getSelectedFile();
				fileBrowsingDir = config_file.getParent();
				// read
				BufferedReader br = new BufferedReader(
						new InputStreamReader(new FileInputStream(config_file)));
				String line;
				while ((line = br.readLine()) != null) {
					if (line.indexOf("=") != -1) {
						String field = line.substring(0, line.indexOf("="));
						String val = line.substring(line.indexOf("=") + 1);
						colsToIdentifyMap.put(field, val);
					}
				}

				// now update information
				updateWizard();
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Can't read configuration file:" + ioe.getMessage());
		}

	}

	/**
	 * Pushes the map into every widget. The platform goes first because its doClick resets
	 * arrayType, channels, the clone name and the location choice, and later steps must override
	 * those. CHANNELS, CATEGORY, CONVERTERNAME and the four block sizes plus NUMSPOTS must be
	 * present; a missing or non-numeric one throws out of this method.
	 */
	private void updateWizard() {
		// update from values held in colsToIdentifyMap
		// update platform type
		try {
			if (colsToIdentifyMap.containsKey(PLATFORMTYPE)) {
				plat_form = colsToIdentifyMap.get(PLATFORMTYPE).toString();
				if (plat_form.equals(PLATFORM.MicroArray.toString()))
					micro_array_rb.doClick();
				else if (plat_form.equals(PLATFORM.Proteomics.toString()))
					ipi_array_rb.doClick();
				else if (plat_form.equals(PLATFORM.Metabolomics.toString()))
					metab_array_rb.doClick();
			} else {
				System.err
						.println("The platformtype has not been set up in the config file. The default value is Microarray.");
				micro_array_rb.doClick();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			micro_array_rb.doClick();
		}

		// update arrayname
		arrayName = (String) colsToIdentifyMap.get(ARRAYNAME);
		if (arrayName != null)
			arrayname_field.setText(arrayName);

		// update array type
		arrayType = (String) colsToIdentifyMap.get(ARRAYTYPE);
		// setSelected does not fire action listeners, so the clone column name that oc_listener
		// would set is set here by hand from the arrayType prefix.
		if (arrayType != null) {
			if (arrayType.startsWith("Mascot")) {
				mascot_rb.setSelected(true);
				CLONEID_COL_DESCR = "Mascot";
			} else if (arrayType.startsWith("SEQUEST")) {
				sequest_rb.setSelected(true);
				CLONEID_COL_DESCR = "SEQUEST";
			} else if (arrayType.startsWith("Other")) {
				otherSW_rb.setSelected(true);
				CLONEID_COL_DESCR = "Other Software";
			} else if (arrayType.startsWith("cDNA array")) {
				c_rb.setSelected(true);
				CLONEID_COL_DESCR = "Clone ID";
			} else {
				o_rb.setSelected(true);
				CLONEID_COL_DESCR = "Sequence";
			}
		}
		// update data file path
		if (colsToIdentifyMap.containsKey(DATAFILEPATH)) {
			dataFilePath = (String) colsToIdentifyMap.get(DATAFILEPATH);
			if (dataFilePath != null) {
				dataFile = new File(dataFilePath);
				if (dataFile.exists()) {
					file_field.setText(dataFilePath);
					loadDataFileToPreviewTable();
				}
			}
		}

		// update company name
		vendorName = (String) colsToIdentifyMap.get(VENDORNAME);
		if (vendorName != null)
			vendorname_combo.setSelectedItem(vendorName);

		// update channel count
		channels = new Integer(colsToIdentifyMap.get(CHANNELS).toString());
		if (channels == 2)
			channe2_rb.doClick();
		else
			channe1_rb.doClick();
		// check for Affy array case
		if ((vendorName != null && vendorName.toLowerCase().startsWith("affy"))
				|| (arrayName != null && IntensityDataImporter
						.isAffyArrayType(arrayName))) {
			// Affy arrays are single channel
			channe1_rb.doClick();
		}
		// update category
		category = (String) colsToIdentifyMap.get(CATEGORY);
		// Matches on upper-case prefixes, so "MOUSE" selects Mouse; category keeps the stored
		// text, since setSelected does not run the species listener.
		if (category.startsWith(SPECIES.Human.toString().toUpperCase()))
			human_rb.setSelected(true);
		else if (category.startsWith(SPECIES.Mouse.toString().toUpperCase()))
			mouse_rb.setSelected(true);
		else if (category.startsWith(SPECIES.Rat.toString().toUpperCase()))
			rat_rb.setSelected(true);
		else if (category.startsWith(SPECIES.Bacteria.toString().toUpperCase()))
			bact_rb.setSelected(true);
		else
			others_rb.setSelected(true);

		// update location type
		converterName = (String) colsToIdentifyMap.get(CONVERTERNAME);

		// All four block sizes and the spot count are parsed even when the chosen layout uses only
		// some of them.
		abrNum = new Integer(colsToIdentifyMap.get(ABRNUM).toString());
		abcNum = new Integer(colsToIdentifyMap.get(ABCNUM).toString());
		brNum = new Integer(colsToIdentifyMap.get(BRNUM).toString());
		bcNum = new Integer(colsToIdentifyMap.get(BCNUM).toString());
		numSpots = new Integer(colsToIdentifyMap.get(NUMSPOTS).toString());
		// The layout is chosen by converter-name prefix with setSelected, which does not run
		// rb_listener, so the panel swap and the converter are done here directly; any unknown
		// prefix is treated as customized.
		num_panel.removeAll();
		if (converterName.startsWith("MIAME")) {
			mrc_rb.setSelected(true);
			num_panel.add(mb_panel);
			abr_field.setText(abrNum + "");
			abc_field.setText(abcNum + "");
			br_field.setText(brNum + "");
			bc_field.setText(bcNum + "");
		} else if (converterName.startsWith("Block")) {
			brc_rb.setSelected(true);
			num_panel.add(mb_panel);
			abr_field.setText(abrNum + "");
			abc_field.setText(abcNum + "");
			br_field.setText(brNum + "");
			bc_field.setText(bcNum + "");
		} else if (converterName.startsWith("RowCol")) {
			rc_rb.setSelected(true);
			num_panel.add(rc_panel);
			r_field.setText(abrNum + "");
			c_field.setText(abcNum + "");
		} else if (converterName.startsWith("NoLoc")) {
			no_rb.setSelected(true);
			num_panel.add(no_panel);
			n_field.setText(numSpots + "");
		} else { // for customized converters
			custom_rb.setSelected(true);
			custom_rb.setText("Customized : " + converterName);
			num_panel.add(no_panel);
			n_field.setText(numSpots + "");
		}
		num_panel.revalidate();
		num_panel.repaint();
		// create converter instance
		try {
			// On failure coordsConverter keeps its previous instance and locType below is taken
			// from that instance.
			coordsConverter = ArrayTypeLocConverter
					.instanceForConverter(converterName);
		} catch (Exception e) {
			complainDlg(converterName
					+ " is not found, please "
					+ "contact converters@helpdesk.example to get customized converter",
					"Converter Failed");
		}
		// set up data loc array due to converter is different
		// from default
		locType = coordsConverter.getMfrCoordsLabels();

		// Insert mode preselects saved column indices from the map; update mode starts every row
		// unassigned.
		cols_chooser_panel.clearColsToChooseGrid();

		if (option.equals(INSERT))
			addColumnsForUserToIdentify(false);
		else {
			addColumnsForUserToIdentify(true);
		}
	}

	// save configuration file to local disk for use on update
	public void saveConfigFile() {
		try {

			// Writes the map to a file the user picks, in the format openConfigFile reads back.
			JFileChooser file_dlg = new JFileChooser(fileBrowsingDir);
			file_dlg.setDialogTitle("Choose Configuration File for Saving");
			file_dlg.setFileFilter(new ArrayTypeConfigFileFilter());
			if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {

				File config_file = file_dlg.getSelectedFile();
				fileBrowsingDir = config_file.getParent();
				String fn = config_file.getName();
				// A name that already ends in "aconf", in any case, is kept; otherwise ".aconf" is
				// added, so "chip1" becomes "chip1.aconf".
				if (!fn.toLowerCase().endsWith("aconf")) {
					fn += ".aconf";
					config_file = new File(config_file.getParent(), fn);
				}

				BufferedWriter bw = new BufferedWriter(
						new FileWriter(config_file));
				// Only String and Integer values are written, one key=value line each, in the
				// map's unspecified order; the converter, File objects and label array are skipped
				// and rebuilt on load from CONVERTERNAME and DATAFILEPATH.
				Iterator<String> it = colsToIdentifyMap.keySet().iterator();
				String key = "";
				Object obj = null;
				while (it.hasNext()) {
					key = (String) it.next();
					obj = colsToIdentifyMap.get(key);
					if (obj instanceof String || obj instanceof Integer) {
						bw.write(key + "=" + obj.toString());
						bw.write('\n');
						System.out.println(key + "=" + obj.toString());
					}
				}

				bw.close();
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"Can't write configuration file:" + ioe.getMessage());
		}

	}

	/**
	 * First page: its panel comes from getStep1Panel; it leads to Step2 and has no page before it.
	 * On leaving it warns when no vendor is chosen, but it returns nothing the wizard could use to
	 * keep the page open.
	 */
	public class Step1Des extends WizardPanelDescriptor implements
			ActionListener {
		public static final String IDENTIFIER = "Step1";

		public Step1Des() {
			super(IDENTIFIER, getStep1Panel());
		}

		public Object getNextPanelDescriptor() {
			return "Step2";
		}

		public Object getBackPanelDescriptor() {
			return null;
		}

		public void actionPerformed(ActionEvent ae) {
		}

		public void aboutToDisplayPanel() {
		}

		public void aboutToHidePanel() {
			// checked if user specified manufacture name
			if (vendorName == null) {
				complainDlg("Please specify valid manufacture name before continue.",
						"Missing Information");
			}
		}
	}

	/**
	 * Second page, between Step1 and Step3. When it appears it only warns if the name or file from
	 * page one is missing.
	 */
	public class Step2Des extends WizardPanelDescriptor {
		public static final String IDENTIFIER = "Step2";

		public Step2Des() {
			super(IDENTIFIER, getStep2Panel());
		}

		public Object getNextPanelDescriptor() {
			return "Step3";
		}

		public Object getBackPanelDescriptor() {
			return "Step1";
		}

		public void displayingPanel() {
			if (arrayname_field.getText().length() <= 0
					|| file_field.getText().length() <= 0) {
				complainDlg(
						"Please specify ArrayType name and ArrayType file name on the previous page.",
						"Missing Information");
				return;
			}

		}
	}

	/**
	 * Last page, leading to finish. In update mode the name field is filled by updateWizard after
	 * a list selection, so an empty field means no array type was picked; in insert mode the full
	 * isInputComplete check is repeated and a failure only warns.
	 */
	public class Step3Des extends WizardPanelDescriptor {
		public static final String IDENTIFIER = "Step3";

		public Step3Des() {
			super(IDENTIFIER, getStep3Panel());
		}

		public Object getNextPanelDescriptor() {
			return WizardPanelDescriptor.FINISH;
		}

		public Object getBackPanelDescriptor() {
			return "Step2";
		}

		public void displayingPanel() {
			if (option.equals(UPDATE)) {
				if (arrayname_field.getText().length() <= 0) {
					complainDlg(
							"Please select ArrayType name from the drop down list on the first page.",
							"Missing Information");
					return;
				}
			} else {
				if (!isInputComplete()) {
					Toolkit.getDefaultToolkit().beep();
					complainDlg("Required Fields are not complete in previous pages",
							"Missing Information");
					return;

				}
			}
		}
	}

	/**
	 * Chooser filter for configuration files. Folders always pass so the user can navigate; a file
	 * passes when the text after its last dot is "aconf" in any case, and i > 0 rejects names that
	 * start with that dot, such as ".aconf".
	 */
	public class ArrayTypeConfigFileFilter extends FileFilter {
		public ArrayTypeConfigFileFilter() {
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String s = f.getName();
			int i = s.lastIndexOf(".");

			if (i > 0 && s.substring(i + 1).toLowerCase().equals("aconf")) {
				return true;
			}

			return false;
		}

		@Override
		public String getDescription() {
			return "ArrayTypeConfig (aconf)";
		}

	}

}
