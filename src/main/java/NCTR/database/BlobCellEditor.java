package NCTR.database;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellEditor;

/**
 * This editor is not like other editors-- editing is just the opening of
 * a popup menu of actions on the cell's data.  This enables more functionality
 * (instead of just an edit box); the editor component itself only shows a
 * description of the content.
 */
public class BlobCellEditor extends AbstractCellEditor implements TableCellEditor, StringToCellValueConverter,
							      ActionListener

{
    /**
     * origCellValue, importFile and clearData are the pending edit state, applied only through
     * getCellEditorValue. Setting a file clears clearData, and clearData() drops importFile, so at
     * most one of them is active.
     */
    protected BlobCellValue origCellValue;

    protected File importFile;

    protected boolean clearData;

    protected JPopupMenu popupMenu;

    protected JTable parentTable;

    protected JPanel dndPanel = new JPanel (new BorderLayout());

    protected JButton dataActionButton = new JButton();

    protected int clickCountToStart;

    protected String fileBrowsingDir;

    protected static final String BROWSE_FOR_LOADING_CMD = "browse_load";
    protected static final String BROWSE_SAVE_FILE_CMD = "browse_save";
    protected static final String CLEAR_DATA_CMD = "clear_data";
    protected static final String CANCEL_EDITING_CMD = "cancel";
    protected static final String TOGGLE_ACTION_MENU_CMD = "toggle_menu";

    protected static final String EMPTY_MSG = "<empty>";

    public BlobCellEditor()
    {
	dndPanel.add (dataActionButton, BorderLayout.CENTER);
	dataActionButton.addActionListener (this);
	dataActionButton.setActionCommand (TOGGLE_ACTION_MENU_CMD);

	// got to trigger the launch of a popup menu when the editor starts up,
	dataActionButton.addAncestorListener (new AncestorListener()
	{
	    public void ancestorAdded (AncestorEvent event)
	    {
		// Fires when the panel is placed into the table, so the popup menu opens as soon as
		// editing starts.
		togglePopupMenu();
	    }
	    public void ancestorMoved (AncestorEvent event) {}
	    public void ancestorRemoved (AncestorEvent event) {}
	});

	// By default a single mouse click starts editing (see isCellEditable).
	clickCountToStart = 1;
    }

    // callback by JTable when an editor is needed.
    public Component getTableCellEditorComponent (JTable table, Object value,
			boolean is_selected, int row, int column)
    {
	setConversionContext (table, row, column);

	// the editor should be put in a mode such that any mouse click in the table
	// will do the toggling of the menu (turning it on and off).
	// To trigger the menu when this editor is now in it, simply
	// call the togglePopupMenu() method - user should never see a
	// special editing gui (as with all previous editors).  The
	// editing gui appears to be the popup menu.

	// set private variables which only get "saved"/applied when
	// stopCellEditing() is called-- during editing these variables
	// store the 'to be applied later' values.

        origCellValue = (BlobCellValue)value;
        // One editor instance serves every cell, so the pending state from the previous cell is
        // reset here.
        importFile = null;
	clearData = false;

     	parentTable = table;
	updateContentDescription();

	// return the default editor component
	return dndPanel;
    }

    // callback by table- given a click elsewhere in the window and trying to move on.
    public boolean stopCellEditing()
    {
	// if 'importFile' was set but no longer exists, prevent the attempt
	// to stop editing (without clearing or canceling).

	if (clearData || importFile == null || importFile.isFile())
	    return super.stopCellEditing();
        // Returning false keeps the editor open, so the cell is not committed.
        return false;
    }

    public Object getCellEditorValue()
    {
	// Precedence: clearing yields null (empty cell), then a chosen file becomes a pending
	// BlobCellValue, otherwise the original value is kept unchanged.
	if (clearData)
	    return null;

	if (importFile != null)
	    return new BlobCellValue (importFile);
        return origCellValue;
    }

    // StringToCellValueConverter (used for Copy-n-Paste and insertions)
    public void setConversionContext (JTable table, int rix, int view_col_ix)
    {
    }

    // StringToCellValueCOnverter
    // We cannot carry the content of a file in the cut buffer,
    // but we can point to a file.  We do this by returning the
    // object which is the appropriate representation of a file pointer
    // by the underlying data store type.  In our case, we are using a java File
    // handle.
    public Object cellValueFromString (String file_path)
	throws IllegalArgumentException
    {
	// A null or blank string pastes as an empty cell rather than as an error.
	if (file_path == null || file_path.trim().length() == 0)
	    return null;
        // we check that it is not a file path just to raise an error so they get
	// the notion that we are operating on a file path
	File f = new File (file_path);
	// Only an existing regular file is accepted; directories and missing paths throw.
	if (! f.isFile())
	    throw new IllegalArgumentException ("Invalid file path: " + file_path);
        return new BlobCellValue (f);
    }

    // populates importFile- but does not actually act on it, that occurs
    // when stopCellEditing() is called.
    public void browseForImportFile()
    {
	JFileChooser file_dlg = new JFileChooser (fileBrowsingDir);
	file_dlg.setDialogTitle ("Set Cell Data To File Contents");
	if (file_dlg.showOpenDialog (dndPanel) == JFileChooser.APPROVE_OPTION)
	{
	    File sel_file = file_dlg.getSelectedFile();
	    // Remembers the folder so the next chooser opens there.
	    fileBrowsingDir = sel_file.getParent();
            importFile = sel_file;
	    clearData = false;
	}

	updateContentDescription();	// update the togglebutton to show a description of the content
    }

    // just sets flag to indicate that user wants to clear the cell content (set null)
    public void clearData()
    {
	importFile = null;
        clearData = true;

	updateContentDescription();
    }

    // simply dump the blob's contents to a file
    public void browseSaveToFile()
    {
	// With no folder chosen yet, the chooser starts at the separator string, which is "/" (the
	// root) on Unix.
	if (fileBrowsingDir == null)
	    fileBrowsingDir = System.getProperty("file.separator");

        // Only the value already stored in the cell can be saved; a pending import file is not.
        if (origCellValue == null)
        {
	    JOptionPane.showMessageDialog (dndPanel, "There is no data in this cell to be saved.",
					   "Cannot Save", JOptionPane.ERROR_MESSAGE);
	    return;
	}

	JFileChooser file_dlg = new JFileChooser (fileBrowsingDir);
	file_dlg.setDialogTitle ("Export to File");
	if (file_dlg.showSaveDialog (dndPanel) == JFileChooser.APPROVE_OPTION)
	{
	    InputStream is = null;
	    OutputStream os = null;
	    try
	    {
		File sel_file = file_dlg.getSelectedFile();
		fileBrowsingDir = sel_file.getParent();

		is = origCellValue.getBlobValueAsStream();
		// A value built from a File has no blob, so its stream is null.
		if (is == null)
		{
		    JOptionPane.showMessageDialog (dndPanel, "There is no data in this cell to be saved.",
						   "Cannot Save", JOptionPane.ERROR_MESSAGE);
		    return;
		}
		os = new FileOutputStream (sel_file);
		byte[] buf = new byte[4094];
		int nread;
		// read returns -1 at end of stream; only the nread bytes actually filled are written.
		while ((nread = is.read (buf)) >= 0)
		{
		    os.write (buf, 0, nread);
		}
	    }
	    catch (Exception e)
	    {
		JOptionPane.showMessageDialog (dndPanel, "There was an error writing the data to file: " + e,
					       "Error", JOptionPane.ERROR_MESSAGE);
	    }
	    finally
	    {
		try
		{
		    if (is != null) is.close();
		    if (os != null) os.close();
		} catch (IOException ioe) { System.err.println ("Error while closing blob io streams: " + ioe.getMessage()); }
	    }
	}

    }

   public void updateContentDescription()
   {
        // Same precedence as getCellEditorValue, so the button shows what a commit would store.
        if (clearData)
	    dataActionButton.setText (EMPTY_MSG);
	else if (importFile != null)
	    dataActionButton.setText (importFile.getName());
	else
	    dataActionButton.setText (origCellValue == null ? EMPTY_MSG : origCellValue.toString());

	// we can't change the text and expect it to realize it unless we
	// explicitly ask it to repaint.
	dataActionButton.repaint();
   }

   public void togglePopupMenu()
   {
       // A visible menu is hidden. Otherwise a new menu is built each time so the Save item
       // reflects the current origCellValue.
       if (popupMenu != null && popupMenu.isVisible())
	   popupMenu.setVisible (false);
       else
       {
	   popupMenu = createPopupMenu();
	   // Opens at the panel's top-left corner, over the cell being edited.
	   popupMenu.show (dndPanel, 0, 0);
       }
   }

   public JPopupMenu createPopupMenu()
   {
	JPopupMenu menu = new JPopupMenu();
	JMenuItem load_to_db_mi = new JMenuItem ("Load new data from file into database (replaces contents)");
	load_to_db_mi.setActionCommand (BROWSE_FOR_LOADING_CMD);
	load_to_db_mi.addActionListener (this);

	menu.add (load_to_db_mi);

	// Saving is offered only when the cell has stored data.
	if (origCellValue != null)
	{
	    JMenuItem save_to_file_mi = new JMenuItem ("Save attached data to file");
	    save_to_file_mi.setActionCommand (BROWSE_SAVE_FILE_CMD);
	    save_to_file_mi.addActionListener (this);
	    menu.add (save_to_file_mi);
	}

	JMenuItem clear_data_mi = new JMenuItem ("Empty the data");
	clear_data_mi.setActionCommand (CLEAR_DATA_CMD);
	clear_data_mi.addActionListener (this);
	menu.add (clear_data_mi);

	JMenuItem cancel_mi = new JMenuItem ("Cancel editing");
	cancel_mi.setActionCommand (CANCEL_EDITING_CMD);
	cancel_mi.addActionListener (this);
	menu.add (cancel_mi);

	return menu;
    }

	public void actionPerformed (ActionEvent ae)
	{
	    String cmd = ae.getActionCommand();
	    if (cmd.equals (TOGGLE_ACTION_MENU_CMD))
		togglePopupMenu();
	    else if (cmd.equals (BROWSE_FOR_LOADING_CMD))
		browseForImportFile();
	    else if (cmd.equals (BROWSE_SAVE_FILE_CMD))
		browseSaveToFile();
	    else if (cmd.equals (CLEAR_DATA_CMD))
		clearData();
	    else if (cmd.equals (CANCEL_EDITING_CMD))
	    {
		// Cancelling discards the edit without getCellEditorValue being used for the cell.
		importFile = null;      // cancel any pending load operation.
		cancelCellEditing();
	    }
	}


	public void setClickCountToStart (int count)
	{
	    clickCountToStart = count;
	}
	public int getClickCountToStart() { return clickCountToStart; }

	public boolean isCellEditable (EventObject anEvent)
	{
	    // Mouse events must reach clickCountToStart clicks; keyboard and other events start
	    // editing at once.
	    if (anEvent instanceof MouseEvent)
	    {
		if (((MouseEvent)anEvent).getClickCount() >= clickCountToStart)
		    return true;
		else
		    return false;
	    }

	    // any other event is granted editing.
	    return true;
	}


}
