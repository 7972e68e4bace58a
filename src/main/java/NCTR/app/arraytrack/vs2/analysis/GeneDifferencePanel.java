/*
 * Shows a read-only square matrix from GenePresenceData.differenceMatrix, with one row and one
 * column per data set and the data set labels in table column 0. Below it, the panel lists the
 * genes behind the selected cell. getGeneDifference must run first, because until it sets data,
 * showCellGenes and saveMatrix return without doing anything. The gene list is rebuilt by
 * rescanning the per-gene presence flags with the same test the matrix counts use, so its row
 * count equals the selected cell's value. The File menu writes the matrix model out as
 * tab-separated text.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.SigGeneList;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Gene difference matrix of data sets for the genes of a gene list: cell (i, j) counts the
 * genes present in data set i (row) but absent in data set j (column); the diagonal counts the
 * genes present in data set i. Selecting a cell lists those genes.
 */
public class GeneDifferencePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	List<DbDataSetDescr> dsets;
	SigGeneList geneList;
	GenePresenceData data = null;
	JTable matrixTable = new JTable();
	JTable genesTable = new JTable();
	JLabel genesLabel = new JLabel(" ");

	public GeneDifferencePanel(List<DbDataSetDescr> dset_descrs, SigGeneList sig_genelist)
	{
		super(new BorderLayout());
		dsets = dset_descrs;
		geneList = sig_genelist;
		matrixTable.setCellSelectionEnabled(true);
		matrixTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// One listener serves both selection models. With cell selection, moving to another cell
		// in the same row changes only the column selection, and the reverse holds for rows, so
		// listening to one model alone would miss such moves. Events that are still adjusting are
		// skipped, so the list is rebuilt once per settled selection.
		ListSelectionListener l = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					showCellGenes();
			}
		};
		matrixTable.getSelectionModel().addListSelectionListener(l);
		matrixTable.getColumnModel().getSelectionModel().addListSelectionListener(l);
		JPanel genesPnl = new JPanel(new BorderLayout());
		genesPnl.add(genesLabel, BorderLayout.NORTH);
		genesPnl.add(new JScrollPane(genesTable), BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(matrixTable), genesPnl);
		split.setResizeWeight(0.6);
		add(split, BorderLayout.CENTER);
		setPreferredSize(new Dimension(900, 650));
	}

	public JMenuBar createMenuBar()
	{
		JMenuBar mb = new JMenuBar();
		JMenu file = new JMenu("File");
		JMenuItem save = new JMenuItem("Save Matrix As Text...");
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMatrix();
			}
		});
		file.add(save);
		mb.add(file);
		return mb;
	}

	/**
	 * Loads the data of the data sets for the gene list and fills the matrix.
	 */
	public void getGeneDifference() throws Exception
	{
		ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Loading Data", false);
		try
		{
			// Loads only the genes of geneList. The progress dialog is closed in finally whether
			// or not the load throws; on failure the exception propagates and data keeps its
			// earlier value.
			data = GenePresenceData.load(dsets, geneList, prog_dlg);
		}
		finally
		{
			prog_dlg.postClose();
		}
		int n = dsets.size();
		int[][] diff = data.differenceMatrix();
		// Column 0 holds the row labels, so data set j sits in table column j + 1; showCellGenes
		// relies on this offset.
		Object[] hdr = new Object[n + 1];
		hdr[0] = "Present in \\ Absent in";
		for (int j = 0; j < n; j++)
			hdr[j + 1] = data.dsetLabel(j);
		DefaultTableModel m = new DefaultTableModel(hdr, 0) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		for (int i = 0; i < n; i++)
		{
			Object[] row = new Object[n + 1];
			row[0] = data.dsetLabel(i);
			for (int j = 0; j < n; j++)
				row[j + 1] = Integer.valueOf(diff[i][j]);
			m.addRow(row);
		}
		matrixTable.setModel(m);
	}

	/**
	 * Lists the genes behind the selected cell.
	 */
	void showCellGenes()
	{
		// Subtracting 1 undoes the label-column offset, and selecting a label cell gives j = -1
		// and returns. Example: table row 1, table column 3 gives i = 1, j = 2.
		int i = matrixTable.getSelectedRow(), j = matrixTable.getSelectedColumn() - 1;
		if (data == null || i < 0 || j < 0)
			return;
		DefaultTableModel m = new DefaultTableModel(data.idNames.toArray(), 0);
		for (int g = 0; g < data.present.size(); g++)
		{
			boolean[] p = data.present.get(g);
			// On the diagonal every gene present in i is listed; elsewhere only genes present in i
			// and absent in j are listed, matching the count differenceMatrix put in that cell.
			if (p[i] && (i == j || !p[j]))
				m.addRow(data.geneIds.get(g));
		}
		genesTable.setModel(m);
		// The gene count is appended only off the diagonal.
		genesLabel.setText(i == j ? " Genes present in " + data.dsetLabel(i)
			: " Genes present in " + data.dsetLabel(i) + " and absent in " + data.dsetLabel(j) + ": " + m.getRowCount());
	}

	void saveMatrix()
	{
		if (data == null)
			return;
		JFileChooser chooser = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File f = chooser.getSelectedFile();
		try
		{
			// The first line holds the column names, including the corner header; each following
			// line is one matrix row with its label first, and cells are separated by tabs.
			BufferedWriter w = new BufferedWriter(new FileWriter(f));
			for (int c = 0; c < matrixTable.getModel().getColumnCount(); c++)
				w.write((c > 0 ? "\t" : "") + matrixTable.getModel().getColumnName(c));
			w.write("\n");
			for (int r = 0; r < matrixTable.getModel().getRowCount(); r++)
			{
				for (int c = 0; c < matrixTable.getModel().getColumnCount(); c++)
					w.write((c > 0 ? "\t" : "") + matrixTable.getModel().getValueAt(r, c));
				w.write("\n");
			}
			w.close();
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, "Could not save the matrix:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
