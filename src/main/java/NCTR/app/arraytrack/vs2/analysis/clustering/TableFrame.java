/*
 * Internal frame in the AppFrame desktop that shows a MyTableModel in a JTable, with a popup menu
 * for deleting rows and methods for saving the table. The constructor sizes, places and selects
 * the frame. Activation enables AppFrame's save and analysis buttons and deactivation disables
 * them, so the buttons follow the active table. SaveData writes straight to m_FileName when it
 * names a local non-Excel file; otherwise it calls SaveAsData. SaveAsData picks a file, stores its
 * path in m_FileName and calls SaveData again.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Spreadsheet view of a data table inside the AppFrame desktop.
 */
public class TableFrame extends JInternalFrame
{
	private static final long serialVersionUID = 1L;

	static final String DELETEROWS = "Delete Selected Rows";

	AppFrame m_appFrame;
	public MyTableModel m_dm;
	public JTable jTable;
	public String m_FileName = null;
	public TableListener tableListener = new TableListener();

	/**
	 * Handles the table's popup menu.
	 */
	public class TableListener extends MouseAdapter implements ActionListener
	{
		/**
		 * One popup, built once, shared by every right-click on the table.
		 */
		JPopupMenu popup = new JPopupMenu();

		TableListener()
		{
			JMenuItem item = new JMenuItem(DELETEROWS);
			item.addActionListener(this);
			popup.add(item);
		}

		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger())
				popup.show(e.getComponent(), e.getX(), e.getY());
		}

		public void mousePressed(MouseEvent e)
		{
			// The popup trigger comes on press on some platforms and on release on others, so both
			// events check it.
			mouseReleased(e);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (DELETEROWS.equals(e.getActionCommand()))
				deleteRow();
		}

		/**
		 * Deletes the rows selected in the table.
		 */
		public void deleteRow()
		{
			// The selected rows are copied before the selection is cleared, and removeRows gets
			// the indexes as the table reported them.
			int[] sel = jTable.getSelectedRows();
			if (sel.length == 0)
				return;
			jTable.clearSelection();
			m_dm.removeRows(sel);
		}
	}

	public TableFrame(AppFrame frame, MyTableModel dm)
	{
		super("Table", true, true, true, true);
		m_appFrame = frame;
		m_dm = dm;
		jTable = new JTable(dm);
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTable.getTableHeader().setReorderingAllowed(false);
		jTable.addMouseListener(tableListener);
		getContentPane().add(new JScrollPane(jTable), BorderLayout.CENTER);
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e) {
				setButtons(true);
			}
			public void internalFrameDeactivated(InternalFrameEvent e) {
				setButtons(false);
			}
		});
		int[] loc = frame.getSubWindowLocaton();
		// The result of getSubWindowLocaton is read as width, height, x, y, with the size floored
		// at 300x200.
		setBounds(loc[2], loc[3], Math.max(loc[0], 300), Math.max(loc[1], 200));
		frame.desktop.add(this);
		setVisible(true);
		try
		{
			// A veto is ignored; the frame then stays shown but not selected.
			setSelected(true);
		}
		catch (java.beans.PropertyVetoException ex)
		{
		}
	}

	private void setButtons(boolean on)
	{
		m_appFrame.jSaveFile.setEnabled(on);
		m_appFrame.jClustering.setEnabled(on);
		m_appFrame.jButton_PCA.setEnabled(on);
		m_appFrame.jButton_Kmeans.setEnabled(on);
		m_appFrame.jButton_TransposeTable.setEnabled(on);
	}

	/**
	 * Writes the table back to its file as tab separated text; a table without a plain text file
	 * asks for one.
	 */
	public void SaveData()
	{
		String ext = m_FileName == null ? null : ClUtils.getExtension(m_FileName);
		// Unnamed tables, names containing "://" and Excel files are never written here; they go
		// through SaveAsData, which asks for a new file.
		if (m_FileName == null || m_FileName.indexOf("://") >= 0 || ClUtils.Excel.equals(ext) || ClUtils.Excel2007.equals(ext))
		{
			SaveAsData();
			return;
		}
		try
		{
			m_dm.writeTo(new File(m_FileName));
		}
		catch (IOException ex)
		{
			// On failure m_FileName and the title are left as they were.
			ClUtils.ErrorMessage("Cannot save data to file: " + ex.getMessage());
		}
	}

	public void SaveAsData()
	{
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		chooser.addChoosableFileFilter(FileFilters.getDataFileFilter());
		// Cancelling the chooser changes nothing.
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// Remembered so that the next chooser opens in this directory.
		AppFrame.last_user_path = file.getParentFile();
		// A name without an extension gets "." plus ClUtils.text appended.
		if (ClUtils.getExtension(file) == null)
			file = new File(file.getPath() + "." + ClUtils.text);
		m_FileName = file.getPath();
		setTitle(m_FileName);
		// SaveData now finds m_FileName set to the chosen path.
		SaveData();
	}
}
