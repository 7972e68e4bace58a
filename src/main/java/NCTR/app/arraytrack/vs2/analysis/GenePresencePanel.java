/*
 * Loads presence data for every gene of the given data sets on a worker thread while a progress
 * dialog shows. Then, on the Swing event thread, it builds two sortable tables and opens the panel
 * in a desk frame. The upper table has one row per gene: its id columns, one Boolean per data set,
 * and how many data sets it is present in. The lower table has one row per distinct presence
 * pattern, with the number of genes sharing it.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Gene presence view of up to 32 data sets: for each gene whether it is present in each data
 * set (see GenePresenceData) and in how many, and a summary of how many genes share each
 * presence pattern. The constructor loads the data in the background and shows the view in a
 * desk window.
 */
public class GenePresencePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	List<DbDataSetDescr> dsets;
	GenePresenceData data;

	public GenePresencePanel(List<DbDataSetDescr> dset_descrs)
	{
		super(new BorderLayout());
		dsets = dset_descrs;
		final ProgressDialog prog_dlg = new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Loading Data", false);
		prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance());
		prog_dlg.setVisible(true);
		new Thread() {
			public void run() {
				try
				{
					// A null gene list loads all genes rather than a filtered subset.
					data = GenePresenceData.load(dsets, null, prog_dlg);
					// buildView works on Swing components, so it is queued onto the event dispatch
					// thread instead of running on this worker thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							buildView();
							JInternalFrame ifr = ArrayTrackDesk.getSharedInstance().showComponentInFrame(GenePresencePanel.this, "Gene Presence");
							ifr.setSize(1024, 700);
						}
					});
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Could not load the data:\n" + ex.getMessage(),
						"Gene Presence", JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					// Runs once the view has been queued, not after it is built, and also after a
					// failed load.
					prog_dlg.postClose();
				}
			}
		}.start();
	}

	void buildView()
	{
		int n = dsets.size(), k = data.idNames.size();
		Object[] hdr = new Object[k + n + 1];
		for (int i = 0; i < k; i++)
			hdr[i] = data.idNames.get(i);
		for (int d = 0; d < n; d++)
			hdr[k + d] = data.dsetLabel(d);
		hdr[k + n] = "Present In";
		DefaultTableModel genes = new DefaultTableModel(hdr, 0) {
			private static final long serialVersionUID = 1L;
			public Class<?> getColumnClass(int c) {
				// Column classes are set by position from the right: the last is Integer, the n
				// before it are Boolean (shown as check boxes), and the rest are String. Example:
				// 3 id columns and 2 data sets give 6 columns, so column 5 is Integer, columns 3
				// and 4 are Boolean, and 0 to 2 are String.
				return c >= getColumnCount() - 1 ? Integer.class : c >= getColumnCount() - 1 - dsets.size() ? Boolean.class : String.class;
			}
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		// Insertion order keeps patterns in the order their first gene appears.
		Map<Integer, Integer> patternCounts = new LinkedHashMap<Integer, Integer>();
		for (int g = 0; g < data.present.size(); g++)
		{
			Object[] row = new Object[k + n + 1];
			System.arraycopy(data.geneIds.get(g), 0, row, 0, k);
			boolean[] p = data.present.get(g);
			int count = 0;
			for (int d = 0; d < n; d++)
			{
				row[k + d] = Boolean.valueOf(p[d]);
				if (p[d])
					count++;
			}
			row[k + n] = Integer.valueOf(count);
			genes.addRow(row);
			int pat = data.presencePattern(g);
			Integer c = patternCounts.get(pat);
			patternCounts.put(pat, c == null ? 1 : c + 1);
		}
		Object[] phdr = new Object[n + 1];
		for (int d = 0; d < n; d++)
			phdr[d] = data.dsetLabel(d);
		phdr[n] = "Genes";
		DefaultTableModel patterns = new DefaultTableModel(phdr, 0) {
			private static final long serialVersionUID = 1L;
			public Class<?> getColumnClass(int c) {
				return c == getColumnCount() - 1 ? Integer.class : Boolean.class;
			}
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		for (Map.Entry<Integer, Integer> e : patternCounts.entrySet())
		{
			Object[] row = new Object[n + 1];
			for (int d = 0; d < n; d++)
				row[d] = Boolean.valueOf((e.getKey() & (1 << d)) != 0);
			row[n] = e.getValue();
			patterns.addRow(row);
		}
		JTable gt = new JTable(genes);
		// Clicking a header sorts, and the Integer and Boolean column classes make those columns
		// compare as values rather than as text.
		gt.setAutoCreateRowSorter(true);
		JTable pt = new JTable(patterns);
		pt.setAutoCreateRowSorter(true);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(gt), new JScrollPane(pt));
		split.setResizeWeight(0.7);
		add(split, BorderLayout.CENTER);
	}
}
