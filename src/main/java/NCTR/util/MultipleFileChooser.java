package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
	A dialog for choosing multiple files where browser buttons are provided 
	for each. A text box next to each button displays the chosen file name.
	Provides a convenient way to get multiple files in one operation.
	Optionally, some files can be designated as "required" (a constraint
	check is made at the time the dialog is "OK"d).
	<p>An action listener can be added that will be notified when a file is
	chosen with any of the Browse buttons.  Calling getFilePath for that file
	choice within the actionPerformed method will return the entered path value.
*/
public class MultipleFileChooser extends JDialog
{
	JPanel mainPanel;
	String[] choiceLabels;
	String[] fileExtensions;
	JTextField[] textFields;
	Map<String,Integer> fileSelectionModeByLabel;
	Set<String> requiredLabels;
	List<ActionListener> actionListeners;
	boolean wasAccepted;
	// last browse directory used for each file choice
	File[] browseDirs;	
	File defaultBrowseDirectory;
	
	/** @param browse_dirs if not null, gives the starting browse directory for
		each file choice. May use null elements in the list
	*/
	public MultipleFileChooser (Window fr, String title, String[] file_choice_labels, String[] file_exts, File[] browse_dirs)
	{
		// Application-modal, so setVisible(true) blocks until dispose(); callers can read
		// wasCancelled() and the paths right after it returns.
		super (fr, title, Dialog.ModalityType.APPLICATION_MODAL);
		// Kept by reference, not copied: browseForFile writes each chosen parent directory back
		// into the caller's array. If non-null, it needs one slot per label.
		browseDirs = browse_dirs;
		wasAccepted = false;
		fileSelectionModeByLabel = new HashMap();
		requiredLabels = new HashSet();
		actionListeners = new ArrayList();
		choiceLabels = file_choice_labels;
		// May be null; otherwise it is indexed by choice, so it needs at least as many entries as
		// there are labels.
		fileExtensions = file_exts;
		textFields = new JTextField[choiceLabels.length];
		mainPanel = new JPanel (new GridBagLayout());
		JPanel ok_cancel_panel = new JPanel (new FlowLayout());
		getContentPane().setLayout (new BorderLayout());
		getContentPane().add (mainPanel, BorderLayout.CENTER);
		getContentPane().add (ok_cancel_panel, BorderLayout.SOUTH);
		// Replaces the GridBagLayout given above; the three columns sit side by side along X.
		mainPanel.setLayout (new BoxLayout (mainPanel, BoxLayout.X_AXIS));
		Box labels_vbox = new Box (BoxLayout.Y_AXIS);
		Box text_fields_vbox = new Box (BoxLayout.Y_AXIS);
		Box browse_buttons_vbox = new Box (BoxLayout.Y_AXIS);
		mainPanel.add (Box.createRigidArea (new Dimension (30, 1)));
		mainPanel.add (labels_vbox);
		mainPanel.add (Box.createRigidArea (new Dimension (7, 0)));
		mainPanel.add (text_fields_vbox);
		mainPanel.add (Box.createRigidArea (new Dimension (2, 0)));
		mainPanel.add (browse_buttons_vbox);
		mainPanel.add (Box.createRigidArea (new Dimension (30, 1)));
		ActionListener browse_listener = new ActionListener()
			{
				public void actionPerformed (ActionEvent ae)
				{
					// The action command is the label, so with duplicate labels every button maps
					// to the first matching index.
					int choice_ix = getIndexForLabel (ae.getActionCommand());
					browseForFile (choice_ix);
				}
			};
		// Each column gets the same 20-pixel top and bottom spacers and 5-pixel row gaps, so rows
		// stay lined up across the columns.
		text_fields_vbox.add (Box.createRigidArea (new Dimension (1, 20)));
		browse_buttons_vbox.add (Box.createRigidArea (new Dimension (1, 20)));
		labels_vbox.add (Box.createRigidArea (new Dimension (1, 20)));
		for (int ix = 0; ix < choiceLabels.length; ix++)
		{
			textFields[ix] = new JTextField (30);
			Dimension pref_size = textFields[ix].getPreferredSize();
			// increase height a bit
			pref_size.height += 0.3 * pref_size.height;
			// The label and button use this same height, so all three cells of a row match.
			int h = pref_size.height;
			textFields[ix].setPreferredSize (pref_size);
			textFields[ix].setMinimumSize (pref_size);
			text_fields_vbox.add (textFields[ix]);
			text_fields_vbox.add (Box.createRigidArea (new Dimension (1, 5)));
			JLabel label = new JLabel (choiceLabels[ix]);
			pref_size = new Dimension (label.getPreferredSize().width, h);
			label.setPreferredSize (pref_size);
			label.setMaximumSize (pref_size);
			label.setMinimumSize (pref_size);
			label.setAlignmentX (JComponent.LEFT_ALIGNMENT);
			labels_vbox.add (label);
			labels_vbox.add (Box.createRigidArea (new Dimension (1, 5)));
			JButton browse_button = new JButton("Browse");
			pref_size = new Dimension(browse_button.getPreferredSize().width, h);
			browse_button.setPreferredSize (pref_size);
			browse_button.setMaximumSize (pref_size);
			browse_button.setMinimumSize (pref_size);
			browse_button.setActionCommand (choiceLabels[ix]);
			browse_button.addActionListener (browse_listener);
			browse_buttons_vbox.add (browse_button);
			browse_buttons_vbox.add (Box.createRigidArea (new Dimension (1, 5)));
		}
		text_fields_vbox.add (Box.createRigidArea (new Dimension (1, 20)));
		browse_buttons_vbox.add (Box.createRigidArea (new Dimension (1, 20)));
		labels_vbox.add (Box.createRigidArea (new Dimension (1, 20)));
		JButton ok_button = new JButton ("OK");
		JButton cancel_button = new JButton ("Cancel");
		ok_cancel_panel.add (ok_button);
		ok_cancel_panel.add (cancel_button);
		ActionListener ok_cancel_listener = new ActionListener()
			{
				public void actionPerformed (ActionEvent ae)
				{
					if (ae.getSource() == ok_button)
					{
						// A blank required field keeps the dialog open with a beep; wasAccepted
						// stays false.
						if (!isRequiredPathMissing())
						{
							wasAccepted = true;
							dispose();
						}
						else
							Toolkit.getDefaultToolkit().beep();
					}
					else
						dispose();
				}
			};
		ok_button.addActionListener (ok_cancel_listener);
		cancel_button.addActionListener (ok_cancel_listener);
	}

	/** mark the indicated file choice as required. A constraint check is
		performed on required files before the dialog can be OK'd
	*/
	public void setRequired (String label, boolean reqd)
	{
		// Unknown labels are rejected here, unlike setFileSelectionMode.
		if ( !Arrays.asList(choiceLabels).contains(label) )
			throw new IllegalArgumentException ("No such file choice: " + label);
		if (reqd)
			requiredLabels.add (label);
		else
			requiredLabels.remove (label);
		// TODO: update label appearnace
	}
					
	/** returns true if any required path is missing */
	public boolean isRequiredPathMissing()
	{
		String reqd_label;
		for (Iterator iter = requiredLabels.iterator(); iter.hasNext(); )
		{
			reqd_label = (String) iter.next();
			// getFilePath returns null for blank or whitespace-only text, so spaces alone do not
			// satisfy a required choice.
			if ( getFilePath(reqd_label) == null )
				return true;
		}
		return false;
	}

	public boolean isRequired (String label)
	{
		return requiredLabels.contains (label);
	}
				
				
	public void setVisible (boolean vis)
	{
		// Packs on every show, so custom components added after construction are sized in.
		if (vis)
			pack();
		super.setVisible (vis);
	}
	
	public int getFileCount()
	{
		return textFields.length;
	}
	
	public String getFilePath (int ix)
	{
		// Whitespace-only text counts as no path.
		String trimmed_path = textFields[ix].getText().trim();
		if (trimmed_path.length() == 0)
			return null;
		return trimmed_path;
	}
	
	public String getFilePath (String label)
	{
		int ix = getIndexForLabel (label);
		if (ix == -1)
			throw new IllegalArgumentException ("MultipleFileChooser: Label not found: \"" + label + "\"");
		return getFilePath(ix);
	}
	
	/** returns a clone of the label array */
	public String[] getLabels()
	{
		return (String[]) choiceLabels.clone();
	}
	
	public String getLabel (int ix)
	{
		return choiceLabels[ix];
	}
	
	public void setFilePath (int ix, String new_choice)
	{
		textFields[ix].setText (new_choice);
	}
	
	public void setFilePath (String label, String new_choice)
	{
		int ix = getIndexForLabel (label);
		if (ix == -1)
			throw new IllegalArgumentException ("MultipleFileChooser: Label not found: \"" + label + "\"");
		setFilePath (ix, new_choice);
	}
	
	public int getIndexForLabel (String label)
	{
		// Returns the first match; a later duplicate label can never be found.
		for (int ix = 0; ix < choiceLabels.length; ix++)
			if (choiceLabels[ix].equals(label))
				return ix;
		return -1;
	}
	
	protected void browseForFile (int choice_ix)
	{
		// When browseDirs is non-null, defaultBrowseDirectory is never used, even for a null
		// element; the chooser then opens in its own default directory.
		File browse_dir =  (browseDirs != null) ? browseDirs[choice_ix] : defaultBrowseDirectory;
		JFileChooser chooser = (browse_dir != null) ? new JFileChooser (browse_dir) : new JFileChooser();
		if (fileExtensions != null)
		{
			String file_ext = fileExtensions[choice_ix];
			if ((file_ext != null) && (file_ext.length()>0))
			{
				// The extension string serves both as the filter and in its description.
				MultiFileFilter mff = new MultiFileFilter (file_ext, file_ext + " files");
				chooser.setFileFilter (mff);
			}
		}
		// Keyed by label; with no entry the chooser keeps its default selection mode.
		Integer file_sel_mode = (Integer) fileSelectionModeByLabel.get ( getLabel(choice_ix) );
		if (file_sel_mode != null)
			chooser.setFileSelectionMode ( file_sel_mode.intValue() );
		int ret_val = chooser.showOpenDialog (this);
		if (ret_val == JFileChooser.APPROVE_OPTION)
		{
			// The field is set before listeners fire, so getFilePath inside actionPerformed sees
			// the new path. A listener may overwrite other fields, as main does.
			textFields[choice_ix].setText (chooser.getSelectedFile().getPath());
			fireActionEvent (choiceLabels[choice_ix]);
			if (browseDirs != null)
				browseDirs[choice_ix] = new File (chooser.getSelectedFile().getParent());
			// Updated on every approval but read only when browseDirs is null.
			defaultBrowseDirectory = new File (chooser.getSelectedFile().getParent());
		}
	}
	
	public void setFileSelectionMode (String label, int mode)
	{
		// The label is not checked; an unknown label is stored and never looked up.
		fileSelectionModeByLabel.put ( label, new Integer(mode) );
	}
	
	public void setCustomComponentEAST (JComponent c)
	{
		getContentPane().add (c, BorderLayout.EAST);
	}
	
	public void setCustomComponentNORTH (JComponent c)
	{
		getContentPane().add (c, BorderLayout.NORTH);
	}
	
	public void addCustomComponentRow (JComponent c)
	{
		// mainPanel lays out along X, so c is appended to the right of the trailing 30-pixel
		// spacer.
		mainPanel.add (c);
	}
	
	/** Current implementation provides a simple notification that a new file
		path has been added to the indexed choice. Action command is the
		choice label. To obtain the added path, call getFilePath(int) with
		the index of the choice label.
	*/
	public void addActionListener (ActionListener al)
	{
		actionListeners.add (al);
	}
	
	public void removeActionListener (ActionListener al)
	{
		actionListeners.remove (al);
	}
	
	/** notifies listeners in reverse order of registration */
	protected void fireActionEvent (String action_cmd)
	{
		ActionEvent ae = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, action_cmd);
		// Counting down from the starting size means a listener that removes itself only shifts
		// entries already notified. A listener added during the loop is not called this round.
		for (int ix = actionListeners.size() - 1; ix >= 0; ix--)
		{
			ActionListener al = (ActionListener) actionListeners.get (ix);
			al.actionPerformed (ae);
		}
	}
	
	public boolean wasCancelled()
	{
		// True also when the window is closed without OK, or before it is ever shown.
		return !wasAccepted;
	}
	
	public static void main (String args[])
	{
		String fileBrowsingDir = null;
		final String GPRFILE_LABEL = "Data File (GPR)";
		if (fileBrowsingDir == null)
			fileBrowsingDir = System.getProperty ("file.separator");
		File start_dir = null;
		start_dir = new File (fileBrowsingDir);
		if ( !start_dir .exists())
			start_dir = null;
		final MultipleFileChooser file_dlg = new MultipleFileChooser (null, "Select Files", 
							new String[] {GPRFILE_LABEL, "Image 1 (or combined)",
										  "Image 2 (if separate)", "Settings File (GPS)"},
							null,
							null);
		file_dlg.addActionListener ( new ActionListener()
							{
								public void actionPerformed (ActionEvent ae)
								{
									// In this demo, choosing the data file overwrites the other
									// three fields.
									if (ae.getActionCommand().equals (GPRFILE_LABEL))
									{
										file_dlg.setFilePath (1, "<TODO: read from header>");
										file_dlg.setFilePath (2, "<TODO: read from header>");
										file_dlg.setFilePath (3, "<TODO: read from header>");
									}
								}
							}
					);
		file_dlg.setVisible (true);
		if ( !file_dlg.wasCancelled() )
		{
			for (int ix = 0; ix < file_dlg.getFileCount(); ix++)
				System.out.println ("Choice for " + file_dlg.getLabel(ix) + " is " + file_dlg.getFilePath(ix));
		}
		else
			System.out.println ("Dialog was cancelled");
	}
}
