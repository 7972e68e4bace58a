/*
 * Runs a modal dialog that steps through an ordered list of sections and keeps one WizardConfig of
 * session values for them. An index selects the current section. Closing the window goes through a
 * single prompt whose behaviour depends on the closing option, and with prompting enabled the
 * current section writes its values into the config before a save dialog writes them to an
 * ".econf" file. Other prompts load such a file into the config or reset it, and sections are
 * found by trimmed name or by position.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Wizard extends JDialog implements ActionListener {

	public enum CLOSING_OPTION {
		ENABLE_PROMPT_CONFIG, DISABLE_PROMPT_CONFIG, DISABLE_PROMPT_CLOSING
	}

	/**
	 * Stays -1 until setCurWizardSection runs; while it is -1, getCurWizardSection throws
	 * IndexOutOfBoundsException.
	 */
	private int curWizardSectionIndex = -1;

	private ArrayList<WizardSection> wizardSections = new ArrayList<WizardSection>();

	private WizardConfig wizardConfig = new WizardConfig();

	/**
	 * The default asks only a yes/no question before closing; setConfigEnabled switches between
	 * this and ENABLE_PROMPT_CONFIG.
	 */
	private CLOSING_OPTION closing_option = CLOSING_OPTION.DISABLE_PROMPT_CONFIG;

	/**
	 * Owner is the shared desk, and the dialog is modal with the title "Wizard"; it sets no
	 * layout, location or close handling, unlike the other constructor.
	 */
	public Wizard(WizardHeader header, JPanel content, WizardFooter footer) {
		super(ArrayTrackDesk.getSharedInstance(), "Wizard", true);
	}

	public Wizard(Frame owner, String title, boolean isModal) {
		super(owner, title, isModal);

		this.setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		this.setLocation(200, 100);

		// closing is handled by the window listener below
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		this.addWindowListener(new WindowListener() {

			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				promptSaveConfigBeforeClosing();
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {
			}

			@Override
			public void windowIconified(WindowEvent arg0) {
			}

			@Override
			public void windowOpened(WindowEvent arg0) {
			}
		});

	}

	/**
	 * Removes all panels from the content pane.
	 */
	public void hideAllWindows() {
		this.getContentPane().removeAll();
		this.validate();
		this.repaint();
	}

	/**
	 * With ENABLE_PROMPT_CONFIG, Yes saves and closes and No closes without saving. Dismissing the
	 * prompt returns CLOSED_OPTION, which is not CANCEL_OPTION, so it also closes.
	 */
	public void promptSaveConfigBeforeClosing() {

		WizardSection ws = getCurWizardSection();

		switch (closing_option) {
		case ENABLE_PROMPT_CONFIG:
			// first ask whether to save the session
			int n = JOptionPane
					.showConfirmDialog(
							getContentPane(),
							"Would you like to save your current session into a file for \r\n"
									+ "future auto-loading and reference before closing the dialog?",
							"Cancellation", JOptionPane.YES_NO_CANCEL_OPTION);

			if (n == JOptionPane.YES_OPTION) {
				ws.putConfig();

				// second prompt saving config
				promptSaveConfig();
			}

			// Only Cancel keeps the dialog open, and the dialog still closes after a save dialog
			// the user cancelled.
			if (n != JOptionPane.CANCEL_OPTION)
				this.dispose();
			break;
		case DISABLE_PROMPT_CONFIG:
			// first confirm quitting
			if (JOptionPane.showConfirmDialog(getContentPane(),
					"Do you want to close the dialog?", "Cancellation",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				this.dispose();
			}
			break;
		// Closes at once, with no question asked.
		case DISABLE_PROMPT_CLOSING:
			this.dispose();
			break;
		default:
			if (JOptionPane.showConfirmDialog(getContentPane(),
					"Do you want to close the dialog?", "Cancellation",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				this.dispose();
			}
			break;
		}

	}

	/**
	 * Appends ".econf" unless the name already ends in "econf" in any case, so "run1" becomes
	 * "run1.econf" while "RUN.ECONF" stays as it is. A write error is shown in a message box
	 * instead of being thrown.
	 */
	protected void promptSaveConfig() {
		JFileChooser file_dlg;
		try {
			file_dlg = new JFileChooser();

			file_dlg.setDialogTitle("Choose Configuration File for Saving");
			file_dlg.addChoosableFileFilter(new FileNameExtensionFilter(
					"Config file", "econf"));
			if (file_dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File config_file = file_dlg.getSelectedFile();
				String fn = config_file.getName();
				if (!fn.toLowerCase().endsWith("econf")) {
					fn += ".econf";
					config_file = new File(config_file.getParent(), fn);
				}
				wizardConfig.saveToFile(config_file);
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this,
					"Can't write configuration file:" + ioe.getMessage());
		}
	}

	/**
	 * Returns true only when a file was chosen and read without IOException. The values read are
	 * merged into the current config, and keys missing from the file keep their values.
	 */
	protected boolean promptOpenConfig() {
		boolean ret = false;
		JFileChooser file_dlg;
		try {
			file_dlg = new JFileChooser();

			file_dlg.setDialogTitle("Choose Configuration File to Auto Fill Experiment Info");

			file_dlg.addChoosableFileFilter(new FileNameExtensionFilter(
					"Config file", "econf"));
			if (file_dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File config_file = file_dlg.getSelectedFile();
				wizardConfig.openFile(config_file);

				ret = true;
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this,
					"Can't read configuration file:" + ioe.getMessage());
		}

		return ret;
	}

	/**
	 * Only Yes clears; No, Cancel or closing the prompt leaves the config as it is. Clearing sets
	 * every key back to "".
	 */
	protected boolean promptClearConfig() {

		boolean ret = false;

		if (JOptionPane
				.showConfirmDialog(getContentPane(),
						"Are you sure to clear the session information\r\n"
								+ "loaded from the file and start over?") == JOptionPane.YES_OPTION) {
			wizardConfig.clearConfigItems();

			ret = true;
		}

		return ret;
	}

	protected void putConfig(WizardSection wizard_section) {

		WizardSection ws = getCurWizardSection();
		if (ws != null && ws.isConfigEnabled())
			ws.putConfig();

	}

	/**
	 * Skips a null section or one with config disabled, and passes on any exception from the
	 * section's loadConfig.
	 */
	protected void loadConfig(String page_name, WizardSection wizard_section)
			throws Exception {

		if (wizard_section != null && wizard_section.isConfigEnabled())
			wizard_section.loadConfig(page_name);

	}

	public String getConfigItem(WIZARD_CONFIG_KEYS key) {

		return wizardConfig.getConfigItem(key);

	}

	public void setConfigItem(WIZARD_CONFIG_KEYS key, String value) {

		wizardConfig.setConfigItem(key, value);

	}

	@Override
	public void actionPerformed(ActionEvent event) {
	}

	/**
	 * Config counts as enabled only under ENABLE_PROMPT_CONFIG, so DISABLE_PROMPT_CLOSING also
	 * reads as disabled.
	 */
	public boolean isConfigEnabled() {
		if (closing_option == CLOSING_OPTION.ENABLE_PROMPT_CONFIG)
			return true;
		else
			return false;
	}

	public void setConfigEnabled(boolean config_enabled) {
		if (config_enabled)
			this.closing_option = CLOSING_OPTION.ENABLE_PROMPT_CONFIG;
		else
			this.closing_option = CLOSING_OPTION.DISABLE_PROMPT_CONFIG;
	}

	public boolean isConfigValid() {
		return wizardConfig.isConfigValid();
	}

	public void setConfigValid(boolean isConfigValid) {
		wizardConfig.setConfigValid(isConfigValid);
	}

	public CLOSING_OPTION getClosingOption() {
		return closing_option;
	}

	public void setClosingOption(CLOSING_OPTION closing_option) {
		this.closing_option = closing_option;
	}

	/**
	 * Returns the live list itself, so changes the caller makes to it change the wizard's
	 * sections.
	 */
	public ArrayList<WizardSection> getWizardSections() {
		return wizardSections;
	}

	public void setWizardSections(ArrayList<WizardSection> wizardSections) {
		this.wizardSections = wizardSections;
	}

	public void addWizardSection(WizardSection wizard_section) {
		wizardSections.add(wizard_section);
	}

	/**
	 * Replaces the section already at that position rather than inserting one; the index must lie
	 * between 0 and size-1.
	 */
	public void addWizardSection(int index, WizardSection wizard_section) {
		wizardSections.set(index, wizard_section);
	}

	public void removeWizardSection(String name) {
		WizardSection ws = getWizardSection(name);
		if (ws != null)
			this.wizardSections.remove(ws);
	}

	public void removeWizardSection(int index) {

		this.wizardSections.remove(index);
	}

	/**
	 * Both names are trimmed before comparing, so " Import " matches "Import". If names repeat,
	 * the last match in the list wins, and a null name gives null.
	 */
	public WizardSection getWizardSection(String name) {
		WizardSection ws = null;
		if (name != null)
			for (WizardSection w : wizardSections)
				if (w.getSectionName().trim().equals(name.trim()))
					ws = w;

		return ws;
	}

	public WizardSection getWizardSection(int index) {
		return wizardSections.get(index);
	}

	public WizardSection getCurWizardSection() {
		return wizardSections.get(curWizardSectionIndex);
	}

	public void setCurWizardSection(int id) {
		this.curWizardSectionIndex = id;

	}

	/**
	 * An unknown name makes the index -1, the same as having no current section.
	 */
	public void setCurWizardSection(String name) {
		this.setCurWizardSection(indexOfWizardSection(name));
	}

	/**
	 * Gives -1 for a null section or one not in the list.
	 */
	public int indexOfWizardSection(WizardSection wizard_section) {
		int i = -1;

		if (wizard_section != null)
			i = wizardSections.indexOf(wizard_section);
		return i;
	}

	public int indexOfWizardSection(String name) {
		return this.indexOfWizardSection(this.getWizardSection(name));

	}

}
