/*
 * Builds a Swing panel with one row per label, each row holding a text field and a Browse button
 * stacked in a GridBagLayout column. Every Browse button carries its label as action command, so
 * one shared listener maps it back to a row and opens a JFileChooser set up with that row's
 * extension filter and selection mode. An approved choice is written to the field and announced to
 * registered listeners with the label as command. Paths are read back by label or index, with
 * blank text as null. The panel also receives an import result, records done and success flags,
 * and notifies its listeners with "IMPORTING_DONE".
 */
package NCTR.app.arraytrack.vs2.wizards.SimpleTox;

import NCTR.util.MultiFileFilter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class MultipleFileChooserSimpleTox extends JPanel implements ActionListener {
	String [] choiceLabels;
	String [] fileExtensions;
	private JTextField[] textFields;
	/**
	 * Keyed by label; a label with no entry leaves the chooser at its default, files only.
	 */
	Map<String,Integer> fileSelectionModeByLabel=new HashMap<String,Integer>();
	/**
	 * A set, so marking a label required twice keeps a single entry.
	 */
	Set<String> requiredLabels=new HashSet<String>();
	/**
	 * fireActionEvent notifies these in reverse order of registration.
	 */
	List<ActionListener> actionListeners=new ArrayList<ActionListener>();
	boolean wasAccepted=true;
	private JButton[] browseButtons;

	public static final String HYBS_FILE_LABEL="Hybridizations File";
	public static final String DATA_FILES_DIR_LABEL="Data Files Directory";

	//---------------------------------------------------------------------
	// Parameters before/after importing the raw data
	//---------------------------------------------------------------------
	private boolean importing_succ=false;
	private boolean importing_done=false;
	//---------------------------------------------------------------------
	
	public MultipleFileChooserSimpleTox (final String [] file_choice_labels,String [] file_exts) { 
		// The arrays are kept as passed. At least two labels are needed, since indices 0 and 1 are
		// cleared below, and the hybridizations label must be among them or setRequired throws
		// IllegalArgumentException.
		choiceLabels=file_choice_labels;
		fileExtensions=file_exts;

		setTextFields(new JTextField[choiceLabels.length]) ;
		GridBagLayout gridbag=new GridBagLayout() ;
		GridBagConstraints c=new GridBagConstraints() ;
		setLayout(gridbag) ;

		// One listener serves every button: a button's action command is its label, and
		// getIndexForLabel turns that back into the row index.
		ActionListener browse_listener=new ActionListener() { public void actionPerformed(ActionEvent ae) {
				int choice_ix=getIndexForLabel(ae.getActionCommand());
				browseForFile(choice_ix);
			}} ;

			setBrowseButtons(new JButton[choiceLabels.length]);
			for (int ix=0;ix<choiceLabels.length;ix++) {
				// Text field
				getTextFields()[ix]=new JTextField(20);    

				//  Label           
				JLabel label=new JLabel(choiceLabels[ix]) ;
				label.setAlignmentX(LEFT_ALIGNMENT);

				// Browse Button
				JButton browse_button=new JButton("Browse");
				getBrowseButtons()[ix]=browse_button;
				browse_button.setActionCommand(choiceLabels[ix]);
				browse_button.addActionListener(browse_listener);

				c.fill=GridBagConstraints.BOTH ;
				c.anchor=GridBagConstraints.WEST ;
				c.gridwidth=1 ;
				c.gridx=0 ;
				// Row ix in column 0, so rows stack in the order of the labels array.
				c.gridy=ix ;
				JPanel p=new JPanel(new FlowLayout());
				p.add(label);
				p.add(getTextFields()[ix]);
				p.add(browse_button);

				add(p,c);
			}

			setRequired(HYBS_FILE_LABEL,true);

			// default the data files directory to the folder of the hybridizations file
			addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) {
				if( getFilePath(HYBS_FILE_LABEL) != null && getFilePath(DATA_FILES_DIR_LABEL)==null) {
					setFilePath(DATA_FILES_DIR_LABEL,new File(getFilePath(HYBS_FILE_LABEL)).getParent()) ;
				}
			}}) ;

			// The data directory chooser then accepts folders only.
			setFileSelectionMode(DATA_FILES_DIR_LABEL,JFileChooser.DIRECTORIES_ONLY);

			setTextField(file_choice_labels[0], "");
			setTextField(file_choice_labels[1], "");
			
			// the hybridizations field is read-only; its tooltip shows the path in case it runs off screen
			getTextFields()[getIndexForLabel(HYBS_FILE_LABEL)].setEditable(false);
			// The tooltip is read once here; later path changes do not update it.
			getTextFields()[getIndexForLabel(HYBS_FILE_LABEL)].setToolTipText(getFilePath(HYBS_FILE_LABEL));
			getBrowseButtons()[getIndexForLabel(HYBS_FILE_LABEL)].setEnabled(false);

			validate() ;
			repaint() ;
			setVisible(true) ;
	}

	public void clearFields() {
		for (int ix=0;ix<choiceLabels.length;ix++) {
			getTextFields()[ix].setText("") ;
		}
	}

	public void setRequired(String label,boolean reqd) {
		if (!Arrays.asList(choiceLabels).contains(label)) {
			throw new IllegalArgumentException("No such file choice: " + label) ;
		} else {
			if (reqd) {
				requiredLabels.add(label) ;
			} else {
				requiredLabels.remove(label) ;
			}
		}
	} 

	public boolean isRequiredPathMissing() {
		// Relies on getFilePath returning null for blank or whitespace-only text.
		for (String reqd_label : requiredLabels) {
			if (getFilePath(reqd_label)==null) {
				return true ;
			}
		}
		return false ;
	}

	public boolean isRequired(String label) {
		return requiredLabels.contains(label);
	}
	
	public void setVisible(boolean vis) { 
		super.setVisible(vis);
	} 

	public int getFileCount() {
		return getTextFields().length;
	}

	public String getFilePath(int ix) {
		// Trimming makes "   " count as no path at all.
		String trimmed_path=getTextFields()[ix].getText().trim() ;
		if (trimmed_path.length()==0) {
			return null ;
		} else {
			return trimmed_path ;
		}
	}

	public String getFilePath(String label) {
		int ix=getIndexForLabel(label) ;
		if (ix==-1) { 
			throw new IllegalArgumentException("MultipleFileChooser: Label not found: \"" + label + "\"") ;
		} else {
			return getFilePath(ix) ;
		}
	}

	public String[] getLabels() {
		// Returns a clone, so callers can't replace the panel's labels.
		return (String[])choiceLabels.clone() ;
	}

	public String getLabel(int ix) {
		return choiceLabels[ix];
	}

	public void setFilePath(int ix,String new_choice) {
		// Sets the text without firing an event, so the data directory default is not applied.
		getTextFields()[ix].setText(new_choice) ;
	}


	public void setFilePath(String label,String new_choice) {
		int ix=getIndexForLabel(label) ;
		if (ix==-1) { 
			throw new IllegalArgumentException("MultipleFileChooser: Label not found: \"" + label + "\"") ;
		} else {
			setFilePath(ix,new_choice) ;
		}
	}

	public int getIndexForLabel(String label) {
		for (int ix=0;ix<choiceLabels.length;ix++) {
			if (choiceLabels[ix].equals(label)) {
				return ix ;
			}
		}
		return -1 ;
	}

	protected void browseForFile(int choice_ix) {
		String browse_dir=getTextFields()[choice_ix].getText() ;
		JFileChooser chooser;
		if (browse_dir!=null) {
			chooser=new JFileChooser(browse_dir) ;
		} else {
			chooser=new JFileChooser() ;
		}
		if (fileExtensions!=null) {
			// When extensions are given, the array needs an entry for this row's index; a null or
			// empty entry means no filter.
			String file_ext=fileExtensions[choice_ix] ;
			if (file_ext!=null && file_ext.length()>0) {
				MultiFileFilter mff=new MultiFileFilter(file_ext,file_ext + " files") ;
				chooser.setFileFilter(mff) ;
			}
		}
		Integer file_sel_mode=fileSelectionModeByLabel.get(getLabel(choice_ix));
		if (file_sel_mode!=null) {
			chooser.setFileSelectionMode(file_sel_mode);
		}

		int ret_val=chooser.showOpenDialog(this) ;
		if (ret_val==JFileChooser.APPROVE_OPTION) {
			getTextFields()[choice_ix].setText(chooser.getSelectedFile().getPath()) ;
			// Fired only when the dialog is approved; the command is the row label, so listeners
			// can tell which path changed.
			fireActionEvent(choiceLabels[choice_ix]) ;            
		}
	}

	public void setFileSelectionMode(String label,int mode) {
		fileSelectionModeByLabel.put(label,new Integer(mode));
	}

	public void setCustomComponentEAST(JComponent c) {
		add(c,BorderLayout.EAST) ;
	}

	public void setCustomComponentNORTH(JComponent c) {
		add(c,BorderLayout.NORTH);
	}

	public void addCustomComponentRow(JComponent c) {
		add(c) ;
	}
	public void addActionListener(ActionListener al) { actionListeners.add(al); } ;

	public void removeActionListener(ActionListener al) { actionListeners.remove(al); } ;

	protected void fireActionEvent(String action_cmd) {
		ActionEvent ae=new ActionEvent(this,ActionEvent.ACTION_PERFORMED,action_cmd);
		// Walks backwards, so the most recently added listener is notified first.
		for (int ix=actionListeners.size()-1;ix>=0;ix--) {
			ActionListener al=actionListeners.get(ix);
			al.actionPerformed(ae);
		}
	}

	public boolean wasCancelled() {
		return !wasAccepted;
	}

	public void setTextFields(JTextField[] textFields) {
		this.textFields = textFields;
	}

	public JTextField[] getTextFields() {
		return textFields;
	}
	public void setBrowseButtons(JButton[] browseButtons) {
		this.browseButtons = browseButtons;
	}

	public JButton[] getBrowseButtons() {
		return browseButtons;
	}

	public void setTextField(String label, String value) {
		int ix=getIndexForLabel(label) ;
		if (ix==-1) { 
			throw new IllegalArgumentException("MultipleFileChooser: Label not found: \"" + label + "\"") ;
		} else {
			JTextField textField = getTextFields()[ix];
			textField.setText(value) ;
		}
	}
	/**
	 * Receives an import result. The command "true", in any letter case, marks success; anything
	 * else, null included, marks failure. The done flag is set either way before listeners get
	 * "IMPORTING_DONE".
	 */
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		setImportingDone(true);

		if(s!=null && s.equalsIgnoreCase("true")) {
			setImportingSucc(true);
		}
		else {
			setImportingSucc(false);
		}

		fireActionEvent("IMPORTING_DONE") ;
	}

	/**
	 * Call before starting an import, so flags left from an earlier run are not read as the new
	 * result.
	 */
	public void setParamsBeforeImporting() {
		setImportingDone(false);
		setImportingSucc(false);
	}

	//----------------------------------------------------------------------
	// Get the (file import) temporary status
	//----------------------------------------------------------------------
	public boolean isImportingSucc() {
		return importing_succ;
	}

	public void setImportingSucc(boolean importing_succ) {
		this.importing_succ = importing_succ;
	}
	//----------------------------------------------------------------------
	// Get the (file import) temporary status
	public boolean isImportingDone() {
		return importing_done;
	}
	
	public void setImportingDone(boolean importing_done) {
		this.importing_done = importing_done;
	}
	//---------------------------------------------------------------------- 
}
