/*
 * Internal frame that runs a wizard as an ordered list of WizardSectionEx entries, remembers the
 * current one by index, and owns a WizardConfig that is saved to, opened from and cleared against
 * .econf files. The frame's own close is disabled and the closing listener routes to
 * promptSaveConfigBeforeClosing, whose behaviour depends on closing_option. setCurWizardSection
 * must be given a valid index before the frame is closed or putConfig is called, because both read
 * the list at curWizardSectionIndex.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class WizardEx extends JInternalFrame implements ActionListener
{
	public static enum CLOSING_OPTION { ENABLE_PROMPT_CONFIG, DISABLE_PROMPT_CONFIG, DISABLE_PROMPT_CLOSING };
	
	/**
	 * -1 means no section chosen yet; getCurWizardSection throws IndexOutOfBoundsException until a
	 * valid index is set.
	 */
	private int curWizardSectionIndex = -1;
	private ArrayList<WizardSectionEx> WizardSections = new ArrayList<WizardSectionEx>();
	private WizardConfig wizardConfig = new WizardConfig();
	/**
	 * Default asks only a yes/no close confirmation; setConfigEnabled switches between this and
	 * ENABLE_PROMPT_CONFIG.
	 */
	private CLOSING_OPTION closing_option = CLOSING_OPTION.DISABLE_PROMPT_CONFIG;
	
 	public WizardEx(Frame owner, String title, boolean isModal){
 		super(title, isModal, true, true, true);
 		this.setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
		this.setBounds(120, 90, 1024, 768);
		
		// pack then resizes the frame to its preferred size, keeping the 120,90 position.
		this.pack();
		
		// With DO_NOTHING_ON_CLOSE the frame stays open unless promptSaveConfigBeforeClosing calls
		// dispose.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new InternalFrameListener(){

			@Override
			public void internalFrameActivated(InternalFrameEvent e) {
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				promptSaveConfigBeforeClosing();
			}

			@Override
			public void internalFrameDeactivated(InternalFrameEvent e) {
			}

			@Override
			public void internalFrameDeiconified(InternalFrameEvent e) {
			}

			@Override
			public void internalFrameIconified(InternalFrameEvent e) {
			}

			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
			}});
	}
 	
	public void hideAllWindows(){
		this.getContentPane().removeAll();
		this.validate();
		this.repaint();
	}

	public void promptSaveConfigBeforeClosing(){
		// Read before the switch, so every option, even the one that closes without asking, needs
		// a valid current section index.
		WizardSectionEx ws = getCurWizardSection();		
		switch(closing_option){
		case ENABLE_PROMPT_CONFIG:
			// Yes stores the current section's values and then asks for a file; any answer other
			// than Cancel closes the frame, including dismissing the dialog, which returns
			// CLOSED_OPTION.
			int n = JOptionPane.showConfirmDialog(this.getContentPane(), "Would you like to save your current session into a file for "+
					"\r\nfuture auto-loading and reference before closing the dialog?", "Cancellation",
					JOptionPane.YES_NO_CANCEL_OPTION);
			// 0-yes, 1-no, 2-cancel
			if(n == JOptionPane.YES_OPTION){
				// Called before promptSaveConfig so the section's values are put first, then
				// wizardConfig is written.
				ws.putConfig();
				promptSaveConfig();
			}

			if(n != JOptionPane.CANCEL_OPTION)
				// User choose Yes or No case
				dispose();
			break;
		case DISABLE_PROMPT_CONFIG:
			if (JOptionPane.showConfirmDialog(this.getContentPane(), "Do you want to close the dialog?", 
					"Cancellation",JOptionPane.YES_NO_OPTION)
					== JOptionPane.YES_OPTION) {
				dispose();
			}
			break;
		// Closes at once with no question.
		case DISABLE_PROMPT_CLOSING:
			dispose();
			break;
		default:
			if (JOptionPane.showConfirmDialog(this.getContentPane(), "Do you want to close the dialog?", 
					"Cancellation",JOptionPane.YES_NO_OPTION)
					== JOptionPane.YES_OPTION) {
				dispose();
			}
		}
	}
	
	protected void promptSaveConfig() {
		try {
			JFileChooser file_dlg = new JFileChooser();
			file_dlg.setDialogTitle("Choose Configuration File for Saving");
			file_dlg.addChoosableFileFilter(new FileNameExtensionFilter("Config file", "econf"));

			if (file_dlg.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File config_file = file_dlg.getSelectedFile();
				String fn = config_file.getName();
				// Adds the extension when missing, e.g. choosing "run1" in "/data" saves to
				// /data/run1.econf. The test is case-insensitive and looks only at the ending, so
				// "runeconf" is kept unchanged.
				if(!fn.toLowerCase().endsWith("econf")){
					fn += ".econf";
					config_file = new File(config_file.getParent(), fn);
				}
				// Cancelling the chooser writes nothing; an IOException is shown in a message box
				// instead of being thrown.
				wizardConfig.saveToFile(config_file);
			}
			
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this, "Can't write configuration file:"+ioe.getMessage());
		}
	}
	
	/**
	 * Returns true only when a file was chosen and read without an IOException; a cancelled
	 * chooser or a read error gives false.
	 */
	protected boolean promptOpenConfig() {
		boolean ret = false;
		
		try {
			JFileChooser file_dlg = new JFileChooser();
			file_dlg.setDialogTitle("Choose Configuration File to Auto Fill Experiment Info");
			file_dlg.addChoosableFileFilter(new FileNameExtensionFilter("Config file", "econf"));
			if (file_dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File config_file = file_dlg.getSelectedFile();
				wizardConfig.openFile(config_file);
				ret = true;
			}
			
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this, "Can't read configuration file:"+ioe.getMessage());
		}
		
		return ret;
	}
	
    /**
     * The confirm dialog offers yes/no/cancel; only Yes clears the stored items and returns true.
     */
    protected boolean promptClearConfig(){
    	boolean ret = false;
    	  
    	// Refresh the session information loaded from file
		if (JOptionPane.showConfirmDialog(this.getContentPane(), "Are you sure to clear the session information"+
				"\r\nloaded from the file and start over?")
				== JOptionPane.YES_OPTION) {
			// Clear the configuration items
			wizardConfig.clearConfigItems();
			ret = true;
		}
		
		return ret;
    }
    
	/**
	 * Acts on the current section, and only when that section has config enabled.
	 */
	protected void putConfig(WizardSectionEx wizard_section){
		WizardSectionEx ws = getCurWizardSection();
		if(ws != null && ws.isConfigEnabled())
			ws.putConfig();
	}

	/**
	 * Does nothing for a null section or one with config disabled; otherwise exceptions from the
	 * section's loadConfig reach the caller.
	 */
	protected void loadConfig(String page_name, WizardSectionEx wizard_section) throws Exception{
		if(wizard_section != null && wizard_section.isConfigEnabled())
			wizard_section.loadConfig(page_name);
	}
	
	public String getConfigItem(WIZARD_CONFIG_KEYS key){
		return wizardConfig.getConfigItem(key);
	}
	
	public void setConfigItem(WIZARD_CONFIG_KEYS key, String value){
		wizardConfig.setConfigItem(key, value);
	}

    public void actionPerformed(ActionEvent e) { 
    } 
    
    /**
     * True only for ENABLE_PROMPT_CONFIG, so DISABLE_PROMPT_CLOSING also counts as disabled.
     */
    public boolean isConfigEnabled() {
		if(closing_option == CLOSING_OPTION.ENABLE_PROMPT_CONFIG)
			return true;
		else
			return false;
	}

	/**
	 * Disabling always chooses DISABLE_PROMPT_CONFIG, so it replaces a DISABLE_PROMPT_CLOSING
	 * setting with the confirm-on-close behaviour.
	 */
	public void setConfigEnabled(boolean config_enabled) {
		if(config_enabled)
			closing_option = CLOSING_OPTION.ENABLE_PROMPT_CONFIG;
		else
			closing_option = CLOSING_OPTION.DISABLE_PROMPT_CONFIG;
	}
	
	public boolean isConfigValid(){
		return wizardConfig.isConfigValid();
	}
	
	public void setConfigValid(boolean isConfigValid){
		wizardConfig.setConfigValid(isConfigValid);
		
	}

	public CLOSING_OPTION getClosingOption() {
		return closing_option;
	}
	
	public void setClosingOption(CLOSING_OPTION closing_option) {
		this.closing_option = closing_option;
	}
	
	/**
	 * Returns the list itself, so changes made by callers affect this wizard directly.
	 */
	public ArrayList<WizardSectionEx> getWizardSections() {
		return WizardSections;
	}

	public void setWizardSections(ArrayList<WizardSectionEx> WizardSections) {
		this.WizardSections = WizardSections;
	}

    public void addWizardSection(WizardSectionEx wizard_section)
    {
    	this.WizardSections.add(wizard_section);
    }
    
    /**
     * Replaces the entry at index through ArrayList.set instead of inserting, so index must lie in
     * 0..size-1 and the size stays the same.
     */
    public void addWizardSection(int index, WizardSectionEx wizard_section)
    {
    	this.WizardSections.set(index, wizard_section);
    }
    
    public void removeWizardSection(String name) {
    	WizardSectionEx ws = getWizardSection(name);
    	if(ws != null) this.WizardSections.remove(ws);
    }
    
    public void removeWizardSection(int index){
    	this.WizardSections.remove(index);
    }
    
    /**
     * Names are compared after trimming both sides and the last matching section wins; a null name
     * returns null.
     */
    public WizardSectionEx getWizardSection(String name) {
    	WizardSectionEx ws = null;
    	if(name != null){
		    for(WizardSectionEx w:this.WizardSections)
		    {
		    	if(w.getSectionName().trim().equals(name.trim()))
		    		ws = w;
		    }
		    return ws;
    	}
    	else
    		return ws;
    }
    
    public WizardSectionEx getWizardSection(int index) {
    	return this.WizardSections.get(index);
    }
    
    public WizardSectionEx getCurWizardSection(){
    	return this.WizardSections.get(this.curWizardSectionIndex);
    } 
    
    public void setCurWizardSection(int id) {
    	this.curWizardSectionIndex = id;
    }
    
    /**
     * An unknown name yields -1, which leaves no valid current section.
     */
    public void setCurWizardSection(String name) {
    	setCurWizardSection(this.indexOfWizardSection(name));
    }
    
    /**
     * ArrayList.indexOf matches by equals and returns the first hit, whereas the name lookup keeps
     * the last match.
     */
    public int indexOfWizardSection(WizardSectionEx wizard_section) {
    	int i = -1;
    	if (wizard_section != null) {
    		i = WizardSections.indexOf(wizard_section);
    	}
    	
    	return i;
    }
    
    public int indexOfWizardSection(String name) {
    	
    	return indexOfWizardSection(getWizardSection(name));
    }
}
