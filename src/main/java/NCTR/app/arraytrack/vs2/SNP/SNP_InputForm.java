/*
 * Builds an internal-frame form for one SNP experiment, loads the experiment from the database and
 * saves it back, and converts its three input files to PLINK text. displayInputPage builds the
 * widgets and fills keyFields and keyLabels. formToConfig and configToForm copy values between
 * those widgets and the single config object, which loadConfig, the settings buttons and
 * saveExpToDB all go through. saveExpToDB reads and converts every named file with readRows and
 * the format methods before it opens a transaction. It then writes the experiment row, the file
 * rows and the settings, and reloads the form through loadExp.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SNPTrackDesk;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The create/edit form of a SNP experiment: the experiment's title, description and date in
 * snptrack.SNPEXP, and its three data files (SNP panel, phenotypes, genotypes) in
 * snptrack.SNPEXP_DATA, each stored as read ('Original') and in PLINK's format ('Formatted':
 * .map, .phe and .ped). The import settings (SNP_CONFIG_KEYS) are stored with them.
 */
public class SNP_InputForm extends JInternalFrame implements ActionListener {
	/**
	 * DATA_TYPE values of snptrack.SNPEXP_DATA: [0] SNP panel (PLINK .map), [1] phenotypes (.phe),
	 * [2] genotypes (.ped), [3] the import settings, which the tree does not show.
	 */
	public static String[] SNP_Data_Types = { "SNP Panel", "Phenotypes", "Genotypes", "Config" };

	/**
	 * DATA_STAGE values: each data file is stored once as read and once converted, and loadExp
	 * counts only the first kind so that each type is listed once.
	 */
	static final String ORIGINAL_STAGE = "Original";
	static final String FORMATTED_STAGE = "Formatted";

	/**
	 * Action commands of the form's buttons, matched in actionPerformed.
	 */
	static final String SAVE_CMD = "SaveExp";
	static final String CLEAR_CMD = "ClearForm";
	static final String LOAD_CONFIG_CMD = "LoadConfig";
	static final String SAVE_CONFIG_CMD = "SaveConfig";
	static final String CLOSE_CMD = "Close";

	/**
	 * Supplies the desktop pane the frame is added to and the current user name.
	 */
	ArrayTrackDesk atdesk;
	JInternalFrame inframe;

	/**
	 * Id of the experiment in the form. -1 means it is not stored yet, so saveExpToDB inserts a
	 * new row instead of updating, and formToConfig writes -1 as the ExpID setting.
	 */
	long expID = -1;
	/**
	 * Owner shown in the form and stored on insert. It is set by setOwnerName, setNewExpForm or
	 * loadExp, and an update never writes it.
	 */
	String ownerName;

	/**
	 * Used both to show dates and to parse the date field on save, so the shown text and the
	 * parser agree on MM/dd/yyyy.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

	/**
	 * The form's only settings object. Each load clears it first, so keys missing from the new
	 * source do not keep old values.
	 */
	SNP_Config config = new SNP_Config();

	JLabel ownerLabel;
	JTextField expTitleField;
	JTextArea expDescArea;
	JTextField expDateField;
	JLabel storedDataLabel;
	JRadioButton samplesAtRowsBtn, samplesAtColsBtn;
	JButton editPrivsBtn;
	/**
	 * Text fields by settings key, filled by createFilePanel and iterated in enum order. keyLabels
	 * holds only the non-path keys, whose label text depends on the genotype orientation.
	 */
	Map<SNP_CONFIG_KEYS, JTextField> keyFields = new EnumMap<SNP_CONFIG_KEYS, JTextField>(SNP_CONFIG_KEYS.class);
	Map<SNP_CONFIG_KEYS, JLabel> keyLabels = new EnumMap<SNP_CONFIG_KEYS, JLabel>(SNP_CONFIG_KEYS.class);

	public SNP_InputForm(ArrayTrackDesk d) {
		this(d, false);
	}

	/**
	 * existing_exp: the form is opened for an experiment that loadExp will fill in.
	 */
	public SNP_InputForm(ArrayTrackDesk d, boolean existing_exp) {
		// existing_exp only changes the frame title. The widgets are built and the frame is shown
		// at once.
		super(existing_exp ? "SNP Experiment" : "New SNP Experiment", true, true, true, true);
		atdesk = d;
		inframe = this;
		setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		displayInputPage();
	}

	public long getExpId() {
		return expID;
	}

	public JInternalFrame getFrame() {
		return inframe;
	}

	public void setOwnerName(String user) {
		this.ownerName = user;
	}

	/**
	 * Clears the form for a new experiment of ownerName (the current user if none was set).
	 */
	public void setNewExpForm() {
		// An owner set through setOwnerName wins; otherwise the logged-in user becomes owner of
		// the new experiment.
		if (ownerName == null)
			ownerName = atdesk.getUserNameUpper();
		clearForm();
		setTitle("New SNP Experiment");
		toFront();
	}

	/**
	 * Fills the form with the stored experiment and its stored import settings.
	 */
	public void loadExp(long exp_id) {
		try {
			// A connection of its own, closed in the finally block, also when no experiment is
			// found and the method returns early.
			Connection conn = SNP_Utils.getNewConnection();
			try {
				PreparedStatement ps = conn.prepareStatement("SELECT EXP_TITLE, EXP_DESC, EXP_DATE, OWNER_ID FROM "
						+ SNP_Utils.snp_exp_table + " WHERE EXP_ID = ?");
				ps.setLong(1, exp_id);
				ResultSet rs = ps.executeQuery();
				// On an unknown id the form is left as it was, not cleared.
				if (!rs.next()) {
					JOptionPane.showMessageDialog(inframe, "No SNP experiment with id " + exp_id + ".",
							"Load Experiment", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Cleared only after the row is found. This also resets config, which the Config
				// row below loads again.
				clearForm();
				expID = exp_id;
				expTitleField.setText(rs.getString(1));
				// A null description shows as an empty area.
				expDescArea.setText(rs.getString(2) != null ? rs.getString(2) : "");
				Date exp_date = rs.getDate(3);
				expDateField.setText(exp_date != null ? sdf.format(exp_date) : "");
				ownerName = rs.getString(4);
				ownerLabel.setText(ownerName);
				rs.close();
				ps.close();

				StringBuilder stored = new StringBuilder();
				ps = conn.prepareStatement("SELECT DATA_TYPE, DATA_STAGE, DATA FROM " + SNP_Utils.snp_expData_table
						+ " WHERE EXP_ID = ? ORDER BY DATA_TYPE, DATA_STAGE");
				ps.setLong(1, exp_id);
				rs = ps.executeQuery();
				while (rs.next()) {
					String type = rs.getString(1);
					// The settings row is read back (unzipped when compressData is set) and
					// replaces the form's settings. It is not listed as stored data.
					if (type.equalsIgnoreCase(SNP_Data_Types[3])) {
						byte[] conf = readBlobBytes(rs.getBinaryStream(3));
						loadConfig(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(conf))));
					} else if (ORIGINAL_STAGE.equalsIgnoreCase(rs.getString(2))) {
						if (stored.length() > 0)
							stored.append(", ");
						stored.append(type);
					}
				}
				rs.close();
				ps.close();
				storedDataLabel.setText(stored.length() > 0 ? stored.toString() : "none");
				setTitle("SNP Experiment: " + expTitleField.getText());
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(inframe, "Error loading the experiment:\n" + e.getMessage(),
					"Load Experiment", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Called once from the constructor, so the fields that clearForm and loadExp use exist from
	 * then on.
	 */
	public void displayInputPage() {
		JPanel exp_panel = new JPanel(new GridBagLayout());
		exp_panel.setBorder(BorderFactory.createTitledBorder("Experiment"));
		ownerLabel = new JLabel(" ");
		expTitleField = new JTextField(30);
		expDescArea = new JTextArea(3, 30);
		expDateField = new JTextField(sdf.format(new Date()), 10);
		storedDataLabel = new JLabel("none");
		int row = 0;
		addRow(exp_panel, row++, new JLabel("Owner: "), ownerLabel);
		addRow(exp_panel, row++, new JLabel("Title: "), expTitleField);
		addRow(exp_panel, row++, new JLabel("Description: "), new JScrollPane(expDescArea));
		addRow(exp_panel, row++, new JLabel("Date (MM/DD/YYYY): "), expDateField);
		addRow(exp_panel, row++, new JLabel("Stored data: "), storedDataLabel);

		// Indexes 0 and 1 of getTitle match orientation(); samples in rows is selected by default.
		samplesAtRowsBtn = new JRadioButton(SNP_CONFIG_KEYS.Genotypes_SampleAtRowsOrCols.getTitle(0), true);
		samplesAtColsBtn = new JRadioButton(SNP_CONFIG_KEYS.Genotypes_SampleAtRowsOrCols.getTitle(1));
		ButtonGroup bg = new ButtonGroup();
		bg.add(samplesAtRowsBtn);
		bg.add(samplesAtColsBtn);
		// Switching orientation only relabels the setting fields and leaves their values.
		ActionListener orientation_listener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				updateKeyTitles();
			}
		};
		samplesAtRowsBtn.addActionListener(orientation_listener);
		samplesAtColsBtn.addActionListener(orientation_listener);

		JPanel data_panel = new JPanel();
		data_panel.setLayout(new BoxLayout(data_panel, BoxLayout.Y_AXIS));
		// Each file panel shows the keys between its own path key and the next panel's path key,
		// so the enum's order decides which settings appear where. The genotype panel runs to the
		// end of the enum.
		data_panel.add(createFilePanel(SNP_Data_Types[0], SNP_CONFIG_KEYS.SNP_Panel_FilePath,
				SNP_CONFIG_KEYS.Phenotypes_FilePath, null));
		data_panel.add(createFilePanel(SNP_Data_Types[1], SNP_CONFIG_KEYS.Phenotypes_FilePath,
				SNP_CONFIG_KEYS.Genotypes_FilePath, null));
		JPanel orientation_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		orientation_panel.add(samplesAtRowsBtn);
		orientation_panel.add(samplesAtColsBtn);
		data_panel.add(createFilePanel(SNP_Data_Types[2], SNP_CONFIG_KEYS.Genotypes_FilePath, null, orientation_panel));
		// Runs after all panels exist, because only createFilePanel fills keyLabels.
		updateKeyTitles();

		JPanel button_panel = new JPanel();
		button_panel.add(createButton("Save Experiment", SAVE_CMD));
		button_panel.add(createButton("Load Settings...", LOAD_CONFIG_CMD));
		button_panel.add(createButton("Save Settings...", SAVE_CONFIG_CMD));
		editPrivsBtn = new JButton(new PrivilegesEditor(this));
		button_panel.add(editPrivsBtn);
		button_panel.add(createButton("Clean Form", CLEAR_CMD));
		button_panel.add(createButton("Close", CLOSE_CMD));

		JPanel input_panel = new JPanel(new BorderLayout());
		input_panel.add(exp_panel, BorderLayout.NORTH);
		input_panel.add(data_panel, BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(input_panel), BorderLayout.CENTER);
		getContentPane().add(button_panel, BorderLayout.SOUTH);

		// Added to the desktop, then sized. The height is cut to the desktop's only when the
		// desktop already reports a height above 0.
		atdesk.getDesktopPane().add(this);
		pack();
		if (atdesk.getDesktopPane().getHeight() > 0 && getHeight() > atdesk.getDesktopPane().getHeight())
			setSize(getWidth(), atdesk.getDesktopPane().getHeight());
		setVisible(true);
		// A veto of the selection is ignored; the frame stays shown.
		try {
			setSelected(true);
		} catch (java.beans.PropertyVetoException e) {
		}
	}

	private JButton createButton(String text, String cmd) {
		JButton b = new JButton(text);
		b.setActionCommand(cmd);
		b.addActionListener(this);
		return b;
	}

	/**
	 * Puts the label right-aligned before the field, and the field left-aligned in column 1 of the
	 * given grid row.
	 */
	private void addRow(JPanel p, int row, java.awt.Component label, java.awt.Component field) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.insets = new Insets(2, 2, 2, 2);
		gc.anchor = GridBagConstraints.EAST;
		p.add(label, gc);
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 1;
		p.add(field, gc);
	}

	/**
	 * A panel with the file path of one data type and a field for each of its settings: the keys
	 * after path_key up to next_key (the enum's order groups them).
	 */
	private JPanel createFilePanel(String title, final SNP_CONFIG_KEYS path_key, SNP_CONFIG_KEYS next_key,
			JPanel extra) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createTitledBorder(title + " File"));
		int row = 0;
		final JTextField path_field = new JTextField(30);
		keyFields.put(path_key, path_field);
		JButton browse = new JButton("Browse...");
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The chooser opens at the path already typed, and a choice replaces the field's
				// text.
				JFileChooser fc = new JFileChooser(path_field.getText());
				if (fc.showOpenDialog(inframe) == JFileChooser.APPROVE_OPTION)
					path_field.setText(fc.getSelectedFile().getPath());
			}
		});
		JPanel path_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		path_panel.add(path_field);
		path_panel.add(browse);
		addRow(p, row++, new JLabel("File: "), path_panel);
		if (extra != null)
			addRow(p, row++, new JLabel(""), extra);
		SNP_CONFIG_KEYS[] keys = SNP_CONFIG_KEYS.values();
		// For the SNP panel the loop covers the ordinals strictly between SNP_Panel_FilePath and
		// Phenotypes_FilePath. A null next_key runs to the last key.
		int end = next_key != null ? next_key.ordinal() : keys.length;
		for (int i = path_key.ordinal() + 1; i < end; i++) {
			// The orientation key is shown by the radio buttons passed in extra, not as a text
			// field, so it gets no entry in keyFields or keyLabels.
			if (keys[i] == SNP_CONFIG_KEYS.Genotypes_SampleAtRowsOrCols)
				continue;
			JTextField f = new JTextField(5);
			JLabel l = new JLabel();
			keyFields.put(keys[i], f);
			keyLabels.put(keys[i], l);
			addRow(p, row++, l, f);
		}
		return p;
	}

	/**
	 * Gives 0 for samples in rows and 1 for columns. It is the index for getTitle and decides
	 * which GENOTYPES constant formToConfig stores.
	 */
	private int orientation() {
		return samplesAtRowsBtn.isSelected() ? 0 : 1;
	}

	private void updateKeyTitles() {
		for (Map.Entry<SNP_CONFIG_KEYS, JLabel> e : keyLabels.entrySet())
			e.getValue().setText(e.getKey().getTitle(orientation()));
	}

	/**
	 * Copies the form's fields into config.
	 */
	void formToConfig() {
		// Cleared first so that no key from an earlier load survives. The user and ExpID are then
		// set from the session and expID, not from a field.
		config.clearConfigItems();
		config.setConfigItem(SNP_CONFIG_KEYS.UserName, atdesk.getUserNameUpper());
		config.setConfigItem(SNP_CONFIG_KEYS.ExpID, String.valueOf(expID));
		// Values are trimmed, so a blank field is stored as an empty string, which number() treats
		// as not given.
		for (Map.Entry<SNP_CONFIG_KEYS, JTextField> e : keyFields.entrySet())
			config.setConfigItem(e.getKey(), e.getValue().getText().trim());
		config.setConfigItem(SNP_CONFIG_KEYS.Genotypes_SampleAtRowsOrCols,
				orientation() == 0 ? SNP_Config.GENOTYPES_SAMPLE_AT_ROWS : SNP_Config.GENOTYPES_SAMPLE_AT_COLS);
	}

	/**
	 * A key missing from config empties its field. Any orientation value but the columns constant
	 * selects rows.
	 */
	private void configToForm() {
		for (Map.Entry<SNP_CONFIG_KEYS, JTextField> e : keyFields.entrySet()) {
			String v = config.getConfigItem(e.getKey());
			e.getValue().setText(v != null ? v : "");
		}
		if (SNP_Config.GENOTYPES_SAMPLE_AT_COLS.equals(config.getConfigItem(SNP_CONFIG_KEYS.Genotypes_SampleAtRowsOrCols)))
			samplesAtColsBtn.setSelected(true);
		else
			samplesAtRowsBtn.setSelected(true);
		updateKeyTitles();
	}

	private void loadConfig(BufferedReader br) throws IOException {
		// openFile takes a File, so the reader's text is written to a temporary file with the
		// settings extension and read back from there.
		File tmp = File.createTempFile("snpconf", "." + SNP_Config.CONFIG_FILE_NAME_EXTENSION);
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line).append('\n');
			Files.write(tmp.toPath(), sb.toString().getBytes());
			config.clearConfigItems();
			config.openFile(tmp);
		} finally {
			// The file is deleted whether or not openFile succeeds; configToForm below runs only
			// if it did.
			tmp.delete();
		}
		configToForm();
	}

	void clearForm() {
		// Setting expID to -1 makes the next save an insert. Emptying config and calling
		// configToForm blanks every setting field and selects rows.
		expID = -1;
		expTitleField.setText("");
		expDescArea.setText("");
		// The date field defaults to today.
		expDateField.setText(sdf.format(new Date()));
		ownerLabel.setText(ownerName != null ? ownerName : " ");
		storedDataLabel.setText("none");
		config.clearConfigItems();
		configToForm();
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (SAVE_CMD.equals(cmd)) {
			saveExpToDB();
		} else if (CLEAR_CMD.equals(cmd)) {
			clearForm();
		} else if (CLOSE_CMD.equals(cmd)) {
			dispose();
		} else if (LOAD_CONFIG_CMD.equals(cmd) || SAVE_CONFIG_CMD.equals(cmd)) {
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("SNP import settings",
					SNP_Config.CONFIG_FILE_NAME_EXTENSION));
			try {
				if (LOAD_CONFIG_CMD.equals(cmd)) {
					if (fc.showOpenDialog(inframe) == JFileChooser.APPROVE_OPTION) {
						// Cleared so that keys absent from the chosen file do not keep the form's
						// values.
						config.clearConfigItems();
						config.openFile(fc.getSelectedFile());
						configToForm();
					}
				} else if (fc.showSaveDialog(inframe) == JFileChooser.APPROVE_OPTION) {
					File f = fc.getSelectedFile();
					// A name without the extension gets it appended, e.g. "run1" becomes "run1."
					// plus CONFIG_FILE_NAME_EXTENSION.
					if (!f.getName().endsWith("." + SNP_Config.CONFIG_FILE_NAME_EXTENSION))
						f = new File(f.getPath() + "." + SNP_Config.CONFIG_FILE_NAME_EXTENSION);
					// The form is copied to config first, so the file holds what is on screen.
					formToConfig();
					config.saveToFile(f);
				}
			} catch (IOException e) {
				JOptionPane.showMessageDialog(inframe, "Error with the settings file:\n" + e.getMessage(),
						"Import Settings", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Creates or updates the experiment and stores each data file named in the form, as read and
	 * in PLINK's format, in one transaction.
	 */
	void saveExpToDB() {
		// The checks run in this order: title, date, write permission. Each failure shows a
		// message and returns before any file is read or any row written.
		String title = expTitleField.getText().trim();
		if (title.length() == 0) {
			JOptionPane.showMessageDialog(inframe, "Please enter the experiment title.", "Save Experiment",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		Date exp_date;
		try {
			exp_date = sdf.parse(expDateField.getText().trim());
		} catch (ParseException pe) {
			JOptionPane.showMessageDialog(inframe, "The date must be given as MM/DD/YYYY.", "Save Experiment",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only an existing experiment needs the W right; a new one has no stored rows to guard.
		if (expID != -1 && !Permission.CheckPermission(new Permission(expID, atdesk.getUserNameUpper(),
				Rights.W.toString()), "Sorry, permission denied for updating this experiment."))
			return;
		// formToConfig sets ExpID to expID, which is -1 for a new experiment; the real id replaces
		// it before the settings are stored.
		formToConfig();

		// read and convert every file before anything is written
		SNP_CONFIG_KEYS[] path_keys = { SNP_CONFIG_KEYS.SNP_Panel_FilePath, SNP_CONFIG_KEYS.Phenotypes_FilePath,
				SNP_CONFIG_KEYS.Genotypes_FilePath };
		// Index t matches SNP_Data_Types[t]. A null slot means no path was given, so that type is
		// neither converted nor written.
		byte[][] originals = new byte[3][];
		String[] formatted = new String[3];
		File[] files = new File[3];
		try {
			for (int t = 0; t < 3; t++) {
				String path = config.getConfigItem(path_keys[t]);
				if (path == null || path.length() == 0)
					continue;
				files[t] = new File(path);
				// All bytes are read here, so a missing file raises an IOException before any
				// database work.
				originals[t] = Files.readAllBytes(files[t].toPath());
			}
			if (originals[0] != null)
				formatted[0] = formatSNPPanel(readRows(originals[0]), config);
			if (originals[1] != null)
				formatted[1] = formatPhenotypes(readRows(originals[1]), config);
			if (originals[2] != null) {
				List<String[]> geno_rows;
				// With samples in columns, DataReader.TransposeFile writes a transposed copy to a
				// temporary file, so formatGenotypes always sees one sample per row. A false
				// result becomes an IOException.
				if (SNP_Config.GENOTYPES_SAMPLE_AT_COLS.equals(config.getConfigItem(SNP_CONFIG_KEYS.Genotypes_SampleAtRowsOrCols))) {
					File transposed = File.createTempFile("genotypes", ".txt");
					transposed.deleteOnExit();
					if (!DataReader.TransposeFile(files[2].getPath(), transposed.getPath()))
						throw new IOException("Could not transpose the genotype file.");
					geno_rows = readRows(Files.readAllBytes(transposed.toPath()));
					transposed.delete();
				} else
					geno_rows = readRows(originals[2]);
				// When a phenotype file is given, its rows supply the pedigree, sex and phenotype
				// columns of the .ped lines.
				formatted[2] = formatGenotypes(geno_rows, originals[1] != null ? readRows(originals[1]) : null, config);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(inframe, "Error reading the data files:\n" + e.getMessage(),
					"Save Experiment", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(inframe, e.getMessage(), "Save Experiment", JOptionPane.ERROR_MESSAGE);
			return;
		}

		Connection conn = null;
		try {
			conn = SNP_Utils.getNewConnection();
			// With auto-commit off, the experiment row, the file rows and the settings row are
			// committed together or rolled back together.
			conn.setAutoCommit(false);
			boolean is_new = expID == -1;
			long exp_id = expID;
			PreparedStatement ps;
			if (is_new) {
				Statement stmt = conn.createStatement();
				// A new id comes from the sequence, and a result of -1 is treated as failure.
				exp_id = SNP_Utils.getNextSeqVal(stmt, SNP_Utils.schema_name + ".S_SNPEXP");
				stmt.close();
				if (exp_id == -1)
					throw new SQLException("Could not get a new experiment id from sequence S_SNPEXP.");
				// The INSERT and UPDATE share parameters 1 to 3, which are set below; only 4 and 5
				// differ. The column order of both statements must stay in step with those
				// indexes.
				ps = conn.prepareStatement("INSERT INTO " + SNP_Utils.snp_exp_table
						+ " (EXP_TITLE, EXP_DESC, EXP_DATE, OWNER_ID, EXP_ID) VALUES (?, ?, ?, ?, ?)");
				ps.setString(4, ownerName != null ? ownerName : atdesk.getUserNameUpper());
				ps.setLong(5, exp_id);
			} else {
				ps = conn.prepareStatement("UPDATE " + SNP_Utils.snp_exp_table
						+ " SET EXP_TITLE = ?, EXP_DESC = ?, EXP_DATE = ? WHERE EXP_ID = ?");
				ps.setLong(4, exp_id);
			}
			ps.setString(1, title);
			ps.setString(2, expDescArea.getText());
			ps.setDate(3, new java.sql.Date(exp_date.getTime()));
			ps.executeUpdate();
			ps.close();

			// The stored settings carry the real id, also for a new experiment.
			config.setConfigItem(SNP_CONFIG_KEYS.ExpID, String.valueOf(exp_id));
			for (int t = 0; t < 3; t++) {
				if (originals[t] == null)
					continue;
				// Only types with a file in the form are replaced, with both old stages deleted
				// first. A type left blank keeps its stored rows.
				deleteData(conn, exp_id, SNP_Data_Types[t]);
				insertData(conn, exp_id, SNP_Data_Types[t], ORIGINAL_STAGE, files[t].getName(), originals[t]);
				insertData(conn, exp_id, SNP_Data_Types[t], FORMATTED_STAGE, files[t].getName(),
						formatted[t].getBytes());
			}
			// saveToFile writes to a File, so the settings pass through a temporary file whose
			// name also becomes the zip entry name.
			File conf = File.createTempFile("snpconf", "." + SNP_Config.CONFIG_FILE_NAME_EXTENSION);
			config.saveToFile(conf);
			// The settings row is replaced on every save.
			deleteData(conn, exp_id, SNP_Data_Types[3]);
			insertData(conn, exp_id, SNP_Data_Types[3], ORIGINAL_STAGE, conf.getName(), Files.readAllBytes(conf.toPath()));
			conf.delete();

			conn.commit();
			// expID changes only after the commit. After a failed insert it stays -1, so a retry
			// inserts again.
			expID = exp_id;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// A failing rollback is ignored, so the message shows the first error.
				if (conn != null)
					conn.rollback();
			} catch (SQLException se) {
			}
			JOptionPane.showMessageDialog(inframe, "Error saving the experiment:\n" + e.getMessage(),
					"Save Experiment", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
			}
		}
		JOptionPane.showMessageDialog(inframe, "Experiment \"" + title + "\" has been saved.", "Save Experiment",
				JOptionPane.INFORMATION_MESSAGE);
		// Reloads from the database so the stored-data label and the settings show what was
		// committed. The contents tree is refreshed only when the shared desk exists.
		loadExp(expID);
		if (SNPTrackDesk.getSharedInstance_2() != null)
			SNPTrackDesk.getSharedInstance_2().postUpdateDatabaseContentsTree();
	}

	/**
	 * Removes both stages of one data type of one experiment.
	 */
	private static void deleteData(Connection conn, long exp_id, String type) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("DELETE FROM " + SNP_Utils.snp_expData_table
				+ " WHERE EXP_ID = ? AND DATA_TYPE = ?");
		ps.setLong(1, exp_id);
		ps.setString(2, type);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Stores one data file; zipped (one entry named after the file) when SNP_Utils.compressData is
	 * set, as the tree's preview and PLINK export read it.
	 */
	private static void insertData(Connection conn, long exp_id, String type, String stage, String file_name,
			byte[] data) throws SQLException, IOException {
		// With compressData set, the bytes are wrapped in a zip holding one entry. readBlobBytes
		// reads the first entry back, so writing and reading must see the same flag value.
		if (SNP_Utils.compressData) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);
			zos.putNextEntry(new ZipEntry(file_name));
			zos.write(data);
			zos.closeEntry();
			zos.close();
			data = bos.toByteArray();
		}
		PreparedStatement ps = conn.prepareStatement("INSERT INTO " + SNP_Utils.snp_expData_table
				+ " (EXP_ID, DATA_TYPE, DATA_STAGE, DATA) VALUES (?, ?, ?, ?)");
		ps.setLong(1, exp_id);
		ps.setString(2, type);
		ps.setString(3, stage);
		ps.setBytes(4, data);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * A null stream, as for a null DATA value, gives an empty array.
	 */
	private static byte[] readBlobBytes(InputStream in) throws IOException {
		if (in == null)
			return new byte[0];
		if (SNP_Utils.compressData) {
			ZipInputStream zin = new ZipInputStream(in);
			// Positions the stream at the first entry; the entry's name is not checked.
			zin.getNextEntry();
			in = zin;
		}
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	/**
	 * Splits a text file into rows of fields: tab-separated if the line holds a tab, else
	 * comma-separated if it holds a comma, else separated by white space.
	 */
	static List<String[]> readRows(byte[] data) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		// new String(byte[]) decodes with the platform's default charset.
		BufferedReader br = new BufferedReader(new StringReader(new String(data)));
		String line;
		while ((line = br.readLine()) != null) {
			String[] fields;
			// The separator is chosen per line: "rs1,1,1000" splits on commas, and "rs1 1  1000"
			// on runs of white space. The limit -1 keeps trailing empty fields, so column numbers
			// stay aligned.
			if (line.indexOf('\t') >= 0)
				fields = line.split("\t", -1);
			else if (line.indexOf(',') >= 0)
				fields = line.split(",", -1);
			else
				fields = line.trim().length() == 0 ? new String[0] : line.trim().split("\\s+");
			for (int i = 0; i < fields.length; i++)
				fields[i] = fields[i].trim();
			rows.add(fields);
		}
		return rows;
	}

	/**
	 * A 1-based row or column number from the settings; 0 when not given.
	 */
	static int number(SNP_Config cfg, SNP_CONFIG_KEYS key, boolean required) {
		// "3" gives 3. "0", "-2" or "x" give an IllegalArgumentException naming the key. A blank
		// value gives 0 unless the key is required.
		String v = cfg.getConfigItem(key);
		if (v == null || v.trim().length() == 0) {
			if (required)
				throw new IllegalArgumentException(key.getTitle(0).replace(" (required): ", "") + " is required.");
			return 0;
		}
		try {
			int n = Integer.parseInt(v.trim());
			if (n < 1)
				throw new NumberFormatException();
			return n;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("\"" + v + "\" is not a row or column number (" + key + ").");
		}
	}

	/**
	 * The first data row (0-based): the given one, else the row after the header, else the first.
	 */
	private static int firstDataRow(SNP_Config cfg, SNP_CONFIG_KEYS header_key, SNP_CONFIG_KEYS start_key) {
		// A start row of 5 gives index 4. With no start row but header row 1, it gives index 1,
		// the row right after the header. With neither, it gives 0.
		int start = number(cfg, start_key, false);
		if (start > 0)
			return start - 1;
		return number(cfg, header_key, false);
	}

	/**
	 * Column 0 (not given), a column past the row's end and an empty cell all give dflt.
	 */
	private static String field(String[] row, int col_1based, String dflt) {
		if (col_1based < 1 || col_1based > row.length || row[col_1based - 1].length() == 0)
			return dflt;
		return row[col_1based - 1];
	}

	/**
	 * PLINK .map: chromosome, SNP identifier, genetic distance (0 when not given), base-pair
	 * position; one line per SNP of the panel.
	 */
	static String formatSNPPanel(List<String[]> rows, SNP_Config cfg) {
		// The identifier, chromosome and position columns are required; a missing genetic map
		// column gives 0 in every line.
		int id_col = number(cfg, SNP_CONFIG_KEYS.SNP_Panel_SNPIdentifier_Col, true);
		int chr_col = number(cfg, SNP_CONFIG_KEYS.SNP_Panel_SNPChromosome_Col, true);
		int pos_col = number(cfg, SNP_CONFIG_KEYS.SNP_Panel_SNPChromosomePos_Col, true);
		int map_col = number(cfg, SNP_CONFIG_KEYS.SNP_Panel_SNPGeneticMap_Col, false);
		StringBuilder sb = new StringBuilder();
		for (int r = firstDataRow(cfg, SNP_CONFIG_KEYS.SNP_Panel_Header_Row, SNP_CONFIG_KEYS.SNP_Panel_DataStarting_Row); r < rows.size(); r++) {
			String[] row = rows.get(r);
			if (row.length == 0)
				continue;
			String id = field(row, id_col, null);
			if (id == null)
				throw new IllegalArgumentException("SNP panel line " + (r + 1) + " has no SNP identifier.");
			// With id_col 1, chr_col 2, pos_col 3 and no map column, the row "rs12,7,5500" gives
			// "7 rs12 0 5500", tab-separated.
			sb.append(field(row, chr_col, "0")).append('\t').append(id).append('\t')
					.append(field(row, map_col, "0")).append('\t').append(field(row, pos_col, "0")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * PLINK phenotype file: family id (the subject id when there is no family column), subject id
	 * and the phenotype columns (-9 when empty); a header line "FID IID names..." when the file has
	 * a header row.
	 */
	static String formatPhenotypes(List<String[]> rows, SNP_Config cfg) {
		int subj_col = number(cfg, SNP_CONFIG_KEYS.Phenotypes_SubjectIdentifier_Col, true);
		int pheno_col = number(cfg, SNP_CONFIG_KEYS.Phenotypes_PhenotypeDataStarting_Col, true);
		int fam_col = number(cfg, SNP_CONFIG_KEYS.Phenotypes_FamilyID_Col, false);
		// Columns used for ids or sex are left out of the phenotype columns. An absent key adds 0,
		// which matches no column because c starts at pheno_col, which is at least 1.
		List<Integer> skip = new ArrayList<Integer>();
		for (SNP_CONFIG_KEYS k : new SNP_CONFIG_KEYS[] { SNP_CONFIG_KEYS.Phenotypes_SubjectIdentifier_Col,
				SNP_CONFIG_KEYS.Phenotypes_FamilyID_Col, SNP_CONFIG_KEYS.Phenotypes_FatherID_Col,
				SNP_CONFIG_KEYS.Phenotypes_MotherID_Col, SNP_CONFIG_KEYS.Phenotypes_Sex_Col })
			skip.add(number(cfg, k, false));
		StringBuilder sb = new StringBuilder();
		// The header line is written only when the header row exists in the file. A blank header
		// cell is named P plus its column number.
		int header = number(cfg, SNP_CONFIG_KEYS.Phenotypes_Header_Row, false);
		if (header > 0 && header <= rows.size()) {
			String[] hrow = rows.get(header - 1);
			sb.append("FID\tIID");
			for (int c = pheno_col; c <= hrow.length; c++)
				if (!skip.contains(c))
					sb.append('\t').append(field(hrow, c, "P" + c));
			sb.append('\n');
		}
		for (int r = firstDataRow(cfg, SNP_CONFIG_KEYS.Phenotypes_Header_Row, SNP_CONFIG_KEYS.Phenotypes_DataStarting_Row); r < rows.size(); r++) {
			String[] row = rows.get(r);
			if (row.length == 0)
				continue;
			String subj = field(row, subj_col, null);
			if (subj == null)
				throw new IllegalArgumentException("Phenotype line " + (r + 1) + " has no subject identifier.");
			sb.append(field(row, fam_col, subj)).append('\t').append(subj);
			// With subj_col 1, pheno_col 2, sex column 2 and no family column, the row
			// "S1,M,5.2,,7" gives "S1 S1 5.2 -9 7".
			for (int c = pheno_col; c <= row.length; c++)
				if (!skip.contains(c))
					sb.append('\t').append(field(row, c, "-9"));
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * PLINK .ped: family id, subject id, father, mother, sex (1 male, 2 female, 0 unknown) and the
	 * first phenotype, taken from the phenotype rows of the same subject when given (0, 0, 0, -9
	 * otherwise), then two alleles per SNP in the genotype file's order ("AG", "A/G" or "A G"; "0 0"
	 * when missing). The genotype rows hold one sample each (a file with samples in columns is
	 * transposed first).
	 */
	static String formatGenotypes(List<String[]> rows, List<String[]> pheno_rows, SNP_Config cfg) {
		int subj_col = number(cfg, SNP_CONFIG_KEYS.Genotypes_SubjectIdentifier_ColRow, true);
		int geno_col = number(cfg, SNP_CONFIG_KEYS.Genotypes_GenotypeDataStarting_ColRow, true);
		int fam_col = number(cfg, SNP_CONFIG_KEYS.Genotypes_FamilyID_ColRow, false);

		// Phenotype rows keyed by subject id; a later row with the same id replaces an earlier
		// one.
		Map<String, String[]> pheno_by_subj = new HashMap<String, String[]>();
		int p_subj = 0, p_pheno = 0, p_fam = 0, p_father = 0, p_mother = 0, p_sex = 0;
		if (pheno_rows != null) {
			p_subj = number(cfg, SNP_CONFIG_KEYS.Phenotypes_SubjectIdentifier_Col, true);
			p_pheno = number(cfg, SNP_CONFIG_KEYS.Phenotypes_PhenotypeDataStarting_Col, true);
			p_fam = number(cfg, SNP_CONFIG_KEYS.Phenotypes_FamilyID_Col, false);
			p_father = number(cfg, SNP_CONFIG_KEYS.Phenotypes_FatherID_Col, false);
			p_mother = number(cfg, SNP_CONFIG_KEYS.Phenotypes_MotherID_Col, false);
			p_sex = number(cfg, SNP_CONFIG_KEYS.Phenotypes_Sex_Col, false);
			for (int r = firstDataRow(cfg, SNP_CONFIG_KEYS.Phenotypes_Header_Row, SNP_CONFIG_KEYS.Phenotypes_DataStarting_Row); r < pheno_rows.size(); r++) {
				String subj = field(pheno_rows.get(r), p_subj, null);
				if (subj != null)
					pheno_by_subj.put(subj, pheno_rows.get(r));
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int r = firstDataRow(cfg, SNP_CONFIG_KEYS.Genotypes_Header_RowCol, SNP_CONFIG_KEYS.Genotypes_DataStarting_RowCol); r < rows.size(); r++) {
			String[] row = rows.get(r);
			if (row.length == 0)
				continue;
			String subj = field(row, subj_col, null);
			if (subj == null)
				throw new IllegalArgumentException("Genotype sample " + (r + 1) + " has no subject identifier.");
			String[] prow = pheno_by_subj.get(subj);
			// The family id comes from the genotype row, else from the matching phenotype row,
			// else it is the subject id.
			String fam = field(row, fam_col, prow != null ? field(prow, p_fam, subj) : subj);
			String father = prow != null ? field(prow, p_father, "0") : "0";
			String mother = prow != null ? field(prow, p_mother, "0") : "0";
			// A subject with no phenotype row gets father 0, mother 0, sex 0 and phenotype -9.
			String sex = prow != null ? plinkSex(field(prow, p_sex, "0")) : "0";
			String pheno = prow != null ? field(prow, p_pheno, "-9") : "-9";
			sb.append(fam).append('\t').append(subj).append('\t').append(father).append('\t').append(mother)
					.append('\t').append(sex).append('\t').append(pheno);
			// Each column from geno_col to the row's end is one SNP, written in the file's column
			// order.
			for (int c = geno_col; c <= row.length; c++)
				sb.append('\t').append(plinkAlleles(row[c - 1]));
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String plinkSex(String s) {
		// "m", "Male" and "1" give 1, and "F" gives 2. Anything else, e.g. "U", gives 0.
		String v = s.trim().toUpperCase();
		if (v.equals("1") || v.equals("M") || v.equals("MALE"))
			return "1";
		if (v.equals("2") || v.equals("F") || v.equals("FEMALE"))
			return "2";
		return "0";
	}

	private static String plinkAlleles(String g) {
		// Slashes and spaces are removed first, so "A/G", "A G" and "AG" all give "A G". A single
		// letter is doubled, so "A" gives "A A". Beyond two letters, only the first two count.
		String v = g.trim().replace("/", "").replace(" ", "");
		// These missing-value codes, and an empty cell, all become "0 0".
		if (v.length() == 0 || v.equals("0") || v.equals("00") || v.equals("--") || v.equalsIgnoreCase("NN")
				|| v.equals("?") || v.equals("??"))
			return "0 0";
		if (v.length() == 1)
			return v + " " + v;
		return v.charAt(0) + " " + v.charAt(1);
	}
}
