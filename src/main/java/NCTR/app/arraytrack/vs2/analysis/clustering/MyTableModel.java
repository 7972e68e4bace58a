package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of a loaded data table: m_data[row][col], with row labels (R1, R2, ...) and
 * column labels (C1, C2, ...). Row 0 of the data usually holds the file's header line.
 */
public class MyTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	public Object[][] m_data;
	public String[] m_rLabel;
	public String[] m_cLabel;

	public MyTableModel(Object[][] data, String[] rLabel, String[] cLabel)
	{
		m_data = data;
		m_rLabel = rLabel;
		m_cLabel = cLabel;
	}

	public int getRowCount()
	{
		return m_data == null ? 0 : m_data.length;
	}

	public int getColumnCount()
	{
		return m_cLabel == null ? 0 : m_cLabel.length;
	}

	public String getColumnName(int col)
	{
		return m_cLabel[col];
	}

	public Object getValueAt(int row, int col)
	{
		if (col >= m_data[row].length)
			return null;
		return m_data[row][col];
	}

	public boolean isCellEditable(int row, int col)
	{
		return true;
	}

	public void setValueAt(Object value, int row, int col)
	{
		m_data[row][col] = value;
		fireTableCellUpdated(row, col);
	}

	/**
	 * Removes the given rows (indices in any order).
	 */
	void removeRows(int[] rows)
	{
		boolean[] del = new boolean[m_data.length];
		int n = 0;
		for (int r : rows)
		{
			if (r >= 0 && r < del.length && !del[r])
			{
				del[r] = true;
				n++;
			}
		}
		Object[][] data = new Object[m_data.length - n][];
		String[] rl = new String[data.length];
		for (int i = 0, k = 0; i < m_data.length; i++)
		{
			if (del[i])
				continue;
			data[k] = m_data[i];
			rl[k] = m_rLabel != null && i < m_rLabel.length ? m_rLabel[i] : "R" + (k + 1);
			k++;
		}
		m_data = data;
		m_rLabel = rl;
		fireTableDataChanged();
	}

	/**
	 * Writes the table as tab separated text, one line per row.
	 */
	void writeTo(File file) throws IOException
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		for (int i = 0; i < m_data.length; i++)
		{
			for (int j = 0; j < getColumnCount(); j++)
			{
				if (j > 0)
					out.write("\t");
				Object v = getValueAt(i, j);
				if (v != null)
					out.write(v.toString());
			}
			out.write("\n");
		}
		out.close();
	}

	/**
	 * Asks for a file name and writes the table to it as tab separated text.
	 */
	public void saveAsTable()
	{
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);
		chooser.addChoosableFileFilter(FileFilters.getDataFileFilter());
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		AppFrame.last_user_path = file.getParentFile();
		if (ClUtils.getExtension(file) == null)
			file = new File(file.getPath() + "." + ClUtils.text);
		try
		{
			writeTo(file);
		}
		catch (IOException ex)
		{
			ClUtils.ErrorMessage("Cannot save data to file: " + ex.getMessage());
		}
	}
}
