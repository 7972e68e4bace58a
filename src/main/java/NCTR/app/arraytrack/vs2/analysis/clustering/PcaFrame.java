/*
 * Shows a PCAResults in a frame with tabs for a 2-D score plot, a variance table and a loadings
 * table. Two combo boxes list one item per component, labelled with its share of the variance, and
 * their selected indices pick the score columns that ScatterPanel2D plots; actionPerformed
 * replaces the plot data on each change. When group lists are given, they colour the observations
 * whose trimmed names they contain, and getSelectedGenes maps the plot's selected point indices
 * back to observation names.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Principal Component Analysis results: the score plot of two chosen components (observations
 * coloured by group), the variance of each component and the loadings of the variables.
 */
public class PcaFrame extends JFrame implements ActionListener, GenesSelectable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Group g takes colour g modulo 10, so an eleventh group is drawn blue again.
	 */
	static final Color[] GROUP_COLORS = {Color.blue, Color.red, new Color(0, 160, 0), Color.magenta, Color.orange,
		Color.cyan, Color.black, Color.pink, new Color(0.5f, 0.0f, 0.5f), Color.gray};

	AppFrame m_appFrame;
	PCAResults m_results;
	List<String>[] m_groups;
	JComboBox jXComp = new JComboBox();
	JComboBox jYComp = new JComboBox();
	ScatterPanel2D jPanel_2D;
	JTabbedPane tabs = new JTabbedPane();
	/**
	 * The names from the results, or 1-based numbers when the results carry none; PcaFrameEx uses
	 * them too.
	 */
	String[] m_obsNames;

	public PcaFrame(AppFrame frame, PCAResults results, List<String>[] grp_col_names)
	{
		super("Principal Component Analysis");
		m_appFrame = frame;
		m_results = results;
		m_groups = grp_col_names;
		PCAResults.Matrix sc = results.getScoresMatrix();
		int n = sc.getRowDimension(), k = sc.getColumnDimension();
		m_obsNames = results.getObservationNames();
		if (m_obsNames == null)
		{
			m_obsNames = new String[n];
			for (int i = 0; i < n; i++)
				m_obsNames[i] = String.valueOf(i + 1);
		}
		double[] prop = results.getProportionsOfVariance();
		for (int c = 0; c < k; c++)
		{
			// For example, a proportion of 0.4237 gives the label "PC1 (42.4%)".
			String s = "PC" + (c + 1) + String.format(" (%.1f%%)", 100 * prop[c]);
			jXComp.addItem(s);
			jYComp.addItem(s);
		}
		jXComp.setSelectedIndex(0);
		// With a single component, both axes show PC1.
		jYComp.setSelectedIndex(k > 1 ? 1 : 0);
		jPanel_2D = new ScatterPanel2D(column(0), column(k > 1 ? 1 : 0), m_obsNames,
			(String)jXComp.getSelectedItem(), (String)jYComp.getSelectedItem());
		// This must follow the creation of jPanel_2D, because colorGroups writes into it.
		colorGroups();
		for (ScatterPanel2D.ScatterPoint pt : jPanel_2D.m_point)
			pt.setLabelState(n <= 100);
		// The listeners are added after the initial selections, so those setSelectedIndex calls
		// cannot reach actionPerformed before jPanel_2D exists.
		jXComp.addActionListener(this);
		jYComp.addActionListener(this);

		JPanel top = new JPanel();
		top.add(new JLabel("X:"));
		top.add(jXComp);
		top.add(new JLabel("Y:"));
		top.add(jYComp);
		JPanel scorePnl = new JPanel(new BorderLayout());
		scorePnl.add(top, BorderLayout.NORTH);
		scorePnl.add(jPanel_2D, BorderLayout.CENTER);
		tabs.addTab("Scores", scorePnl);

		DefaultTableModel var = new DefaultTableModel(new Object[] {"Component", "Variance", "Proportion", "Cumulative"}, 0);
		// Running total of the proportions, so the last Cumulative value is 1 up to rounding
		// whenever the total variance is positive.
		double cum = 0;
		for (int c = 0; c < k; c++)
		{
			cum += prop[c];
			var.addRow(new Object[] {"PC" + (c + 1), results.getVariances()[c], prop[c], cum});
		}
		tabs.addTab("Variance", new JScrollPane(new JTable(var)));

		PCAResults.Matrix ld = results.getLoadingsMatrix();
		// Only the first five components get loading columns; for example, 8 components give PC1
		// to PC5.
		int kl = Math.min(ld.getColumnDimension(), 5);
		Object[] hdr = new Object[kl + 1];
		hdr[0] = "Variable";
		for (int c = 0; c < kl; c++)
			hdr[c + 1] = "PC" + (c + 1);
		DefaultTableModel lm = new DefaultTableModel(hdr, 0);
		String[] vn = results.getVariableNames();
		for (int j = 0; j < ld.getRowDimension(); j++)
		{
			Object[] row = new Object[kl + 1];
			row[0] = vn == null ? String.valueOf(j + 1) : vn[j];
			for (int c = 0; c < kl; c++)
				row[c + 1] = ld.get(j, c);
			lm.addRow(row);
		}
		tabs.addTab("Loadings", new JScrollPane(new JTable(lm)));

		getContentPane().add(tabs, BorderLayout.CENTER);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(screen.width / 2, screen.height / 2);
		setLocationRelativeTo(frame);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Copies the scores of component c for all observations, in observation order.
	 */
	double[] column(int c)
	{
		PCAResults.Matrix sc = m_results.getScoresMatrix();
		double[] ret = new double[sc.getRowDimension()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = sc.get(i, c);
		return ret;
	}

	/**
	 * Colours each observation by the group whose names hold it.
	 */
	void colorGroups()
	{
		if (m_groups == null)
			return;
		for (int g = 0; g < m_groups.length; g++)
		{
			List<Integer> obs = new ArrayList<Integer>();
			for (int i = 0; i < m_obsNames.length; i++)
				if (m_obsNames[i] != null && m_groups[g] != null && m_groups[g].contains(m_obsNames[i].trim()))
					obs.add(i);
			jPanel_2D.setObsColor(obs, GROUP_COLORS[g % GROUP_COLORS.length]);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Both axes are rebuilt from the current selections, whichever combo box fired.
		jPanel_2D.setData(column(jXComp.getSelectedIndex()), column(jYComp.getSelectedIndex()), m_obsNames,
			(String)jXComp.getSelectedItem(), (String)jYComp.getSelectedItem());
	}

	/**
	 * Adds a tab describing the data set behind each observation.
	 */
	public void addSampleInfo(List<DbDataSetDescr> dsets)
	{
		if (dsets == null)
			return;
		DefaultTableModel m = new DefaultTableModel(new Object[] {"Data Set", "Experiment", "Hybridization", "Sample", "Array Type"}, 0);
		for (DbDataSetDescr d : dsets)
			m.addRow(new Object[] {d.toString(), d.expName(), d.hybName(), d.sample1Name(), d.arrayType()});
		tabs.addTab("Samples", new JScrollPane(new JTable(m)));
	}

	/**
	 * The names of the observations selected in the score plot.
	 */
	public String[] getSelectedGenes()
	{
		int[] sel = jPanel_2D.getSelectedIndex();
		String[] ret = new String[sel.length];
		// Plot point indices are observation indices, in the same order as the score rows.
		for (int i = 0; i < sel.length; i++)
			ret[i] = m_obsNames[sel[i]];
		return ret;
	}
}
