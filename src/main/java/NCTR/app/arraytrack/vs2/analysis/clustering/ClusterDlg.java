/*
 * Fills a modal dialog from the table's columns and stores the chosen method, distance and
 * normalize flag in AppFrame's static fields, which Cluster's constructor reads. On OK it copies
 * the chosen cells into a rows by columns double array, and a worker thread clusters the rows,
 * then the transposed array for the columns, and opens a ClusterFrame on the event thread.
 * Cluster.m_bWorking stays set from before the thread starts until it ends, so a second OK
 * meanwhile is refused.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Hierarchical Cluster Analysis options: the data columns and the row label column of a
 * TableFrame, the linkage method and the distance. OK clusters the rows (genes) and the columns
 * (samples) on a worker thread and opens a ClusterFrame.
 */
public class ClusterDlg extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array order must follow Cluster's codes SINGLE, AVERAGE and COMPLETE, because the
	 * selected index is stored as the code; METRICS follows EUCLIDEAN, PEARSON and MANHATTAN in
	 * the same way.
	 */
	static final String[] LINKAGES = {"Single Linkage", "Average Linkage (UPGMA)", "Complete Linkage"};
	static final String[] METRICS = {"Euclidean Distance", "Pearson Correlation (1 - r)", "Manhattan Distance"};

	TableFrame m_tableFrame;
	AppFrame m_appFrame;

	DefaultListModel listModel = new DefaultListModel();
	JList jList_Columns = new JList(listModel);
	JComboBox jComboBox_RowLable = new JComboBox();
	JComboBox jComboBox_Method = new JComboBox(LINKAGES);
	JComboBox jComboBox_Metric = new JComboBox(METRICS);
	JCheckBox jCheckBox_Header = new JCheckBox("Header In First Row", true);
	JCheckBox jCheckBox_Normalize = new JCheckBox("Normalize Rows");
	JButton jButton_OK = new JButton("OK");
	JButton jButton_Cancel = new JButton("Cancel");

	public ClusterDlg(Frame frame, TableFrame targetFrame)
	{
		super(frame, "Hierarchical Cluster Analysis", true);
		// The owner frame must be an AppFrame; any other frame fails this cast.
		m_appFrame = (AppFrame)frame;
		m_tableFrame = targetFrame;
		jbInit();
		pack();
	}

	private void jbInit()
	{
		JPanel colPnl = new JPanel(new BorderLayout());
		colPnl.add(new JLabel("Columns:"), BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(jList_Columns);
		sp.setPreferredSize(new Dimension(140, 160));
		colPnl.add(sp, BorderLayout.CENTER);

		JPanel optPnl = new JPanel(new GridLayout(8, 1));
		optPnl.add(new JLabel("Row Label:"));
		optPnl.add(jComboBox_RowLable);
		optPnl.add(jCheckBox_Header);
		optPnl.add(new JLabel("Method:"));
		optPnl.add(jComboBox_Method);
		optPnl.add(new JLabel("Distance:"));
		optPnl.add(jComboBox_Metric);
		optPnl.add(jCheckBox_Normalize);

		JPanel btnPnl = new JPanel();
		btnPnl.add(jButton_OK);
		btnPnl.add(jButton_Cancel);
		jButton_OK.addActionListener(this);
		jButton_Cancel.addActionListener(this);

		getContentPane().add(colPnl, BorderLayout.CENTER);
		getContentPane().add(optPnl, BorderLayout.EAST);
		getContentPane().add(btnPnl, BorderLayout.SOUTH);

		// A stored code outside the list leaves the combo box's default choice.
		if (AppFrame.m_method >= 0 && AppFrame.m_method < LINKAGES.length)
			jComboBox_Method.setSelectedIndex(AppFrame.m_method);
		if (AppFrame.m_metric >= 0 && AppFrame.m_metric < METRICS.length)
			jComboBox_Metric.setSelectedIndex(AppFrame.m_metric);
		jCheckBox_Normalize.setSelected(AppFrame.m_bNormalize);

		if (m_tableFrame != null)
		{
			// After the leading "<All>" / "None" entry, list and combo index i is table column i - 1,
			// i.e. the 1-based column number callers pass.
			listModel.addElement("<All>");
			jComboBox_RowLable.addItem("None");
			for (int i = 0; i < m_tableFrame.m_dm.getColumnCount(); i++)
			{
				String name = m_tableFrame.m_dm.getColumnName(i);
				listModel.addElement(name);
				jComboBox_RowLable.addItem(name);
			}
			// The first table column (combo index 1) is the default row label.
			if (m_tableFrame.m_dm.getColumnCount() > 0)
				jComboBox_RowLable.setSelectedIndex(1);
		}
		jList_Columns.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Choosing "<All>" selects every data column except the row label column, e.g.
				// with 4 columns and the row label at combo index 2 it selects list indices 1, 3
				// and 4; with "None" (index 0) all 4 are selected.
				if (jList_Columns.getSelectedIndex() == 0)
				{
					int rl = jComboBox_RowLable.getSelectedIndex();
					int n = listModel.getSize() - 1;
					int[] in = new int[rl >= 1 && rl <= n ? n - 1 : n];
					for (int i = 1, k = 0; i <= n; i++)
						if (i != rl)
							in[k++] = i;
					jList_Columns.setSelectedIndices(in);
				}
			}
		});
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jButton_OK)
			jButton_OK_actionPerformed();
		// The dialog closes after Cancel and after OK alike, even when OK rejects the input.
		dispose();
	}

	/**
	 * Reads the chosen columns and starts the clustering.
	 */
	void jButton_OK_actionPerformed()
	{
		final int[] indices = jList_Columns.getSelectedIndices();
		// Turns list indices into 0-based table column numbers by dropping the "<All>" entry.
		for (int j = 0; j < indices.length; j++)
			indices[j]--;
		// "None" gives -1, which means no label column.
		final int rowLabel = jComboBox_RowLable.getSelectedIndex() - 1;
		final boolean header = jCheckBox_Header.isSelected();
		// These choices are stored before the checks below, so they are kept even when the run is
		// refused.
		AppFrame.m_method = jComboBox_Method.getSelectedIndex();
		AppFrame.m_metric = jComboBox_Metric.getSelectedIndex();
		AppFrame.m_bNormalize = jCheckBox_Normalize.isSelected();
		// Data rows only; with a header the first table row holds the column names.
		int rows_t = m_tableFrame.m_dm.getRowCount() - (header ? 1 : 0);
		if (indices.length < 2 || rows_t < 2)
		{
			ClUtils.ErrorMessage("You must select at least 2 data columns and 2 rows.");
			return;
		}
		if (Cluster.m_bWorking)
		{
			ClUtils.Message("I'm busy now, try it later");
			return;
		}
		final int rows = rows_t, cols = indices.length;
		final int off = header ? 1 : 0;
		final double[][] data = new double[rows][cols];
		final String[] rLabel = new String[rows];
		final String[] cLabel = new String[cols];
		for (int i = 0; i < rows; i++)
		{
			Object lbl = rowLabel >= 0 ? m_tableFrame.m_dm.getValueAt(i + off, rowLabel) : null;
			// Without a label column, or for an empty label cell, the table's own row label is
			// used.
			rLabel[i] = lbl == null ? m_tableFrame.m_dm.m_rLabel[i + off] : lbl.toString();
			for (int j = 0; j < cols; j++)
			{
				try
				{
					data[i][j] = Double.parseDouble(m_tableFrame.m_dm.getValueAt(i + off, indices[j]).toString().trim());
				}
				catch (Exception ex)
				{
					// An empty or non-numeric cell becomes NaN, which Cluster's distances leave
					// out pairwise.
					data[i][j] = Double.NaN;
				}
			}
		}
		for (int j = 0; j < cols; j++)
		{
			Object h = header ? m_tableFrame.m_dm.getValueAt(0, indices[j]) : null;
			// Without a header, or for an empty header cell, the table's column name is used.
			cLabel[j] = h == null ? m_tableFrame.m_dm.getColumnName(indices[j]) : h.toString();
		}
		// Set on this thread before the worker starts, so a second OK can't pass the busy check in
		// between.
		Cluster.m_bWorking = true;
		m_appFrame.jStopThread.setEnabled(true);
		m_appFrame.statusBar.setText(" Clustering...");
		final String title = m_tableFrame.getTitle();
		new Thread() {
			public void run() {
				try
				{
					final Cluster rowTree = new Cluster();
					// false means the user stopped the run; no frame opens, but the finally block
					// still clears the busy state.
					if (!rowTree.doCluster(data, rLabel, cLabel))
						return;
					// Transposed so the samples become rows and are clustered like the genes, with
					// the column labels as their row labels.
					double[][] tdata = new double[cols][rows];
					for (int i = 0; i < rows; i++)
						for (int j = 0; j < cols; j++)
							tdata[j][i] = data[i][j];
					final Cluster colTree = new Cluster();
					if (!colTree.doCluster(tdata, cLabel, rLabel))
						return;
					// The frame is built on the event thread once both trees are done.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ClusterFrame cf = new ClusterFrame(m_appFrame, rowTree, colTree);
							cf.setTitle("HCA of " + title);
						}
					});
				}
				catch (OutOfMemoryError oome)
				{
					ClUtils.ErrorMessage("Out of Memory");
				}
				finally
				{
					// Runs after success, after a stop and after an out-of-memory error, so the
					// next clustering can start.
					Cluster.m_bWorking = false;
					m_appFrame.jStopThread.setEnabled(false);
					m_appFrame.statusBar.setText(" Ready");
				}
			}
		}.start();
	}
}
