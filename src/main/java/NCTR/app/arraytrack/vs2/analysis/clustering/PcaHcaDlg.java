/*
 * Builds the option widgets for one analysis method, fills them from AppFrame's static settings
 * and, on OK, writes them back. The method is PCA, K-means, or hierarchical clustering for any
 * other value. The public constructor shows the dialog modally, with the caller's panel above the
 * options. The package constructor only sets the method and the title, so createOptionsPanel and
 * applyOptions can be used without showing the dialog. isCancelled stays true unless OK's values
 * pass applyOptions.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Options asked before data go to HCA, PCA or K-means: the caller's export options panel
 * (may be null) and the analysis options, which are kept in AppFrame's static settings.
 * The dialog is modal; isCancelled tells whether the user cancelled it.
 */
public class PcaHcaDlg extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	static final String[] KMEANS_METHODS = {"Hartigan-Wong", "Lloyd", "Forgy", "MacQueen"};
	static final String[] FLAG_FILTERS = {"Keep all rows", "Remove rows flagged 0 (absent) in all samples",
		"Remove rows flagged -30 or lower in all samples", "Remove rows with the same flag in all samples"};

	/**
	 * Starts true, so closing the window without OK counts as cancelling.
	 */
	public boolean isCancelled = true;

	AppFrame.NameOfMethod m_cmd;
	JComboBox jMethod = new JComboBox(ClusterDlg.LINKAGES);
	JComboBox jMetric = new JComboBox(ClusterDlg.METRICS);
	JCheckBox jNormalize = new JCheckBox("Normalize rows");
	JCheckBox jUseFlag = new JCheckBox("Filter rows by flag data");
	JComboBox jFlagFilter = new JComboBox(FLAG_FILTERS);
	JCheckBox jAutoscale = new JCheckBox("Autoscale variables (unit variance)");
	JComboBox jKmMethod = new JComboBox(KMEANS_METHODS);
	JTextField jCenters = new JTextField(6);
	JTextField jIterMax = new JTextField(6);
	JTextField jNStart = new JTextField(6);
	JButton jOK = new JButton("OK");
	JButton jCancel = new JButton("Cancel");

	public PcaHcaDlg(AppFrame.NameOfMethod cmd, JPanel accessory_pnl)
	{
		// this(cmd) sets m_cmd and the title first, and createOptionsPanel uses that title for its
		// border.
		this(cmd);
		// Modal, so the setVisible call at the end blocks until the dialog closes, and the caller
		// can read isCancelled as soon as the constructor returns.
		setModal(true);
		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		if (accessory_pnl != null)
			main.add(accessory_pnl);
		main.add(createOptionsPanel(cmd));
		JPanel btns = new JPanel();
		btns.add(jOK);
		btns.add(jCancel);
		jOK.addActionListener(this);
		jCancel.addActionListener(this);
		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(btns, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * The widgets of one method, not shown (used by PreferenceDlg).
	 */
	PcaHcaDlg(AppFrame.NameOfMethod cmd)
	{
		m_cmd = cmd;
		// Any method other than PCA and KMEANS gets the HCA title and, in createOptionsPanel, the
		// HCA options.
		setTitle(cmd == AppFrame.NameOfMethod.PCA ? "PCA Options" : cmd == AppFrame.NameOfMethod.KMEANS ? "K-Means Options" : "HCA Options");
	}

	/**
	 * The options of one method, initialised from AppFrame's settings.
	 */
	JPanel createOptionsPanel(AppFrame.NameOfMethod cmd)
	{
		JPanel p;
		if (cmd == AppFrame.NameOfMethod.PCA)
		{
			p = new JPanel(new GridLayout(1, 1));
			jAutoscale.setSelected(AppFrame.m_bAutoscale);
			p.add(jAutoscale);
		}
		else if (cmd == AppFrame.NameOfMethod.KMEANS)
		{
			p = new JPanel(new GridLayout(4, 2));
			jKmMethod.setSelectedItem(AppFrame.m_Kmeans_Method);
			jCenters.setText(String.valueOf(AppFrame.m_Kmeans_numCenters));
			jIterMax.setText(String.valueOf(AppFrame.m_Kmeans_IterMax));
			jNStart.setText(String.valueOf(AppFrame.m_Kmeans_nStart));
			p.add(new JLabel("Algorithm:"));
			p.add(jKmMethod);
			p.add(new JLabel("Number of clusters:"));
			p.add(jCenters);
			p.add(new JLabel("Maximum iterations:"));
			p.add(jIterMax);
			p.add(new JLabel("Number of random sets:"));
			p.add(jNStart);
		}
		else
		{
			p = new JPanel(new GridLayout(6, 1));
			// Stored indices are clamped into the list range; a negative value selects 0, and a
			// value past the end selects the last linkage.
			jMethod.setSelectedIndex(Math.max(0, Math.min(AppFrame.m_method, ClusterDlg.LINKAGES.length - 1)));
			jMetric.setSelectedIndex(Math.max(0, Math.min(AppFrame.m_metric, ClusterDlg.METRICS.length - 1)));
			jNormalize.setSelected(AppFrame.m_bNormalize);
			jUseFlag.setSelected(AppFrame.m_bUseFlagData);
			jFlagFilter.setSelectedIndex(Math.max(0, Math.min(AppFrame.m_FilterFlag, FLAG_FILTERS.length - 1)));
			p.add(jMethod);
			p.add(jMetric);
			p.add(jNormalize);
			p.add(jUseFlag);
			p.add(jFlagFilter);
		}
		// The border repeats the dialog title, so the panel heading names the method.
		p.setBorder(BorderFactory.createTitledBorder(getTitle()));
		return p;
	}

	/**
	 * Copies the options of the method into AppFrame's settings; false (with a message) when a
	 * number is not valid.
	 */
	boolean applyOptions(AppFrame.NameOfMethod cmd)
	{
		if (cmd == AppFrame.NameOfMethod.PCA)
			AppFrame.m_bAutoscale = jAutoscale.isSelected();
		else if (cmd == AppFrame.NameOfMethod.KMEANS)
		{
			try
			{
				int k = Integer.parseInt(jCenters.getText().trim());
				int it = Integer.parseInt(jIterMax.getText().trim());
				int ns = Integer.parseInt(jNStart.getText().trim());
				// Out-of-range numbers go to the same catch as unparsable text and share one
				// message; for example, 1 cluster is rejected.
				if (k < 2 || it < 1 || ns < 1)
					throw new NumberFormatException();
				// The settings are written only after all three numbers pass, so any failure
				// leaves every K-means setting unchanged.
				AppFrame.m_Kmeans_numCenters = k;
				AppFrame.m_Kmeans_IterMax = it;
				AppFrame.m_Kmeans_nStart = ns;
				AppFrame.m_Kmeans_Method = (String)jKmMethod.getSelectedItem();
			}
			catch (NumberFormatException ex)
			{
				ClUtils.ErrorMessage("Enter whole numbers: at least 2 clusters, 1 iteration and 1 random set.");
				return false;
			}
		}
		else
		{
			AppFrame.m_method = jMethod.getSelectedIndex();
			AppFrame.m_metric = jMetric.getSelectedIndex();
			AppFrame.m_bNormalize = jNormalize.isSelected();
			AppFrame.m_bUseFlagData = jUseFlag.isSelected();
			// With flag filtering off, 0 ("Keep all rows") is stored whatever the combo box shows.
			AppFrame.m_FilterFlag = jUseFlag.isSelected() ? jFlagFilter.getSelectedIndex() : 0;
		}
		return true;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jOK)
		{
			// On invalid numbers the dialog stays open with isCancelled still true, so the user
			// can correct the values.
			if (!applyOptions(m_cmd))
				return;
			isCancelled = false;
		}
		// Reached on Cancel, or on OK with valid options.
		dispose();
	}
}
