/*
 * Modal dialog that collects PCA input from a TableFrame's model and starts the analysis. The user
 * picks the data columns, a row label column and whether row 0 is a header. OK copies the cells
 * into a matrix with one row per chosen column, runs PCAEngine.doPCA on a new thread, and then, on
 * the event thread, opens a PcaFrame or PcaFrameEx and adds it to the AppFrame's list. The static
 * m_bWorking and m_thread, together with the frame's stop-thread control, mark a run in progress,
 * and the worker's finally block resets them however the run ends.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Dimension;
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

/**
 * PCA options for a TableFrame: the data columns (the observations, e.g. samples), the row label
 * column (the variables, e.g. genes) and autoscaling. OK runs PCAEngine on a worker thread and
 * opens a PcaFrame.
 */
public class PCADlg extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is shared by every instance of the dialog.
	 */
	static boolean m_bWorking = false;
	static Thread m_thread = null;

	AppFrame m_appFrame;
	TableFrame m_tableFrame;
	DefaultListModel listModel = new DefaultListModel();
	JList jList_Columns = new JList(listModel);
	JComboBox jComboBox_RowLabel = new JComboBox();
	JCheckBox jCheckBox_Header = new JCheckBox("Header In First Row", true);
	JCheckBox jCheckBox_Autoscale = new JCheckBox("Autoscale");
	JButton jButton_OK = new JButton("OK");
	JButton jButton_Cancel = new JButton("Cancel");

	public PCADlg(AppFrame frame, TableFrame targetFrame)
	{
		super(frame, "Principal Component Analysis", true);
		m_appFrame = frame;
		m_tableFrame = targetFrame;
		JScrollPane sp = new JScrollPane(jList_Columns);
		sp.setPreferredSize(new Dimension(140, 160));
		JPanel colPnl = new JPanel(new BorderLayout());
		colPnl.add(new JLabel("Columns:"), BorderLayout.NORTH);
		colPnl.add(sp, BorderLayout.CENTER);
		JPanel optPnl = new JPanel(new GridLayout(4, 1));
		optPnl.add(new JLabel("Row Label:"));
		optPnl.add(jComboBox_RowLabel);
		optPnl.add(jCheckBox_Header);
		optPnl.add(jCheckBox_Autoscale);
		JPanel btnPnl = new JPanel();
		btnPnl.add(jButton_OK);
		btnPnl.add(jButton_Cancel);
		jButton_OK.addActionListener(this);
		jButton_Cancel.addActionListener(this);
		getContentPane().add(colPnl, BorderLayout.CENTER);
		getContentPane().add(optPnl, BorderLayout.EAST);
		getContentPane().add(btnPnl, BorderLayout.SOUTH);
		jCheckBox_Autoscale.setSelected(AppFrame.m_bAutoscale);
		// Index 0 of the combo box means no label column, and any index i above 0 is table column
		// i, which the worker passes straight to getValueAt.
		jComboBox_RowLabel.addItem("Row Label");
		// The loop starts at 1, so column 0 is neither a data column nor a label choice, and list
		// index i stands for table column i + 1.
		for (int i = 1; i < m_tableFrame.m_dm.getColumnCount(); i++)
		{
			listModel.addElement(m_tableFrame.m_dm.getColumnName(i));
			jComboBox_RowLabel.addItem(m_tableFrame.m_dm.getColumnName(i));
		}
		// Preselects table column 1 as the label column when the table has one.
		if (m_tableFrame.m_dm.getColumnCount() > 1)
			jComboBox_RowLabel.setSelectedIndex(1);
		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jButton_OK)
			jButton_OK_actionPerformed();
		// dispose also runs when OK's check fails and returns early, so an error message closes
		// the dialog as well.
		dispose();
	}

	void jButton_OK_actionPerformed()
	{
		int[] sel = jList_Columns.getSelectedIndices();
		final boolean header = jCheckBox_Header.isSelected();
		final int rowLabel = jComboBox_RowLabel.getSelectedIndex();
		AppFrame.m_bAutoscale = jCheckBox_Autoscale.isSelected();
		// off skips model row 0 when it holds the header; for example, 11 model rows with a header
		// give rows = 10 variables.
		final int off = header ? 1 : 0;
		final int rows = m_tableFrame.m_dm.getRowCount() - off;
		final int cols = sel.length;
		// The same message also appears when no data rows are left after the header is skipped.
		if (cols < 2 || rows < 1)
		{
			ClUtils.ErrorMessage("You must select at least 2 data columns.");
			return;
		}
		// list index i is table column i + 1
		final int[] indices = new int[cols];
		for (int j = 0; j < cols; j++)
			indices[j] = sel[j] + 1;
		// The worker uses this copy of the value that was current when OK was pressed.
		final boolean autoscale = AppFrame.m_bAutoscale;
		m_bWorking = true;
		m_appFrame.jStopThread.setEnabled(true);
		m_thread = new Thread() {
			public void run() {
				try
				{
					// observations are the chosen columns, variables the table rows
					double[][] data = new double[cols][rows];
					String[] obs = new String[cols];
					String[] vars = new String[rows];
					for (int j = 0; j < cols; j++)
					{
						Object h = header ? m_tableFrame.m_dm.getValueAt(0, indices[j]) : null;
						// The observation name is the header cell, or the model's column name when
						// there is no header or that cell is null.
						obs[j] = h == null ? m_tableFrame.m_dm.getColumnName(indices[j]) : h.toString();
						for (int i = 0; i < rows; i++)
						{
							try
							{
								// A null, blank or non-numeric cell becomes NaN, and doPCA centres
								// such a cell to 0, the variable's mean.
								data[j][i] = Double.parseDouble(m_tableFrame.m_dm.getValueAt(i + off, indices[j]).toString().trim());
							}
							catch (Exception ex)
							{
								data[j][i] = Double.NaN;
							}
						}
					}
					for (int i = 0; i < rows; i++)
					{
						Object l = rowLabel > 0 ? m_tableFrame.m_dm.getValueAt(i + off, rowLabel) : null;
						// Without a label column or label cell, the variable is named by its
						// 1-based row number.
						vars[i] = l == null ? String.valueOf(i + 1) : l.toString();
					}
					final PCAResults res = new PCAEngine().doPCA(data, obs, vars, autoscale);
					// The result frame is created and shown on the Swing event thread rather than
					// on the worker.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							PcaFrame fr = AppFrame.isGraph3DTester() ? new PcaFrameEx(m_appFrame, res, null) : new PcaFrame(m_appFrame, res, null);
							m_appFrame.m_pcaFrameList.add(fr);
						}
					});
				}
				catch (OutOfMemoryError oome)
				{
					ClUtils.ErrorMessage("Out of Memory");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					ClUtils.ErrorMessage(ex.getMessage());
				}
				finally
				{
					// Runs after success, after any exception and after an out-of-memory error
					// alike, so the stop control never stays enabled.
					m_bWorking = false;
					m_thread = null;
					m_appFrame.jStopThread.setEnabled(false);
				}
			}
		};
		m_thread.start();
	}
}
