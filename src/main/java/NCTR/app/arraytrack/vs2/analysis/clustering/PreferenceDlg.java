/*
 * Modal dialog that puts the option panels of three clustering methods on tabs and applies them
 * together. The constructor builds one Options per entry of METHODS and then shows itself. Each
 * Options is a PcaHcaDlg made for that method, and only its options panel is used. Because the
 * dialog is modal, the constructor does not return until the dialog is disposed. OK applies the
 * tabs in METHODS order and closes only if every apply succeeds; Cancel closes without applying.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Preferences of the clustering tools: the HCA, PCA and K-means options kept in AppFrame's
 * static settings, on one tab each.
 */
public class PreferenceDlg extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * The tab titles in the constructor are picked by index 0, 1 and 2 of this array, so
	 * reordering or adding entries means changing that title expression too.
	 */
	static final AppFrame.NameOfMethod[] METHODS = {AppFrame.NameOfMethod.HCA_BY_DATASETS, AppFrame.NameOfMethod.PCA, AppFrame.NameOfMethod.KMEANS};

	/**
	 * Parallel to METHODS: m_options[i] holds the widgets for METHODS[i].
	 */
	Options[] m_options = new Options[METHODS.length];
	JButton jOK = new JButton("OK");
	JButton jCancel = new JButton("Cancel");

	/**
	 * The option widgets of PcaHcaDlg, without showing that dialog.
	 */
	static class Options extends PcaHcaDlg
	{
		private static final long serialVersionUID = 1L;
		JPanel panel;

		Options(AppFrame.NameOfMethod cmd)
		{
			super(cmd);
			// The PcaHcaDlg built by super(cmd) is never shown; its panel goes on a tab, and
			// applyOptions later reads the widgets.
			panel = createOptionsPanel(cmd);
		}
	}

	public PreferenceDlg()
	{
		setTitle("Preferences");
		setModal(true);
		JTabbedPane tabs = new JTabbedPane();
		for (int i = 0; i < METHODS.length; i++)
		{
			m_options[i] = new Options(METHODS[i]);
			tabs.addTab(i == 0 ? "HCA" : i == 1 ? "PCA" : "K-Means", m_options[i].panel);
		}
		JPanel btns = new JPanel();
		btns.add(jOK);
		btns.add(jCancel);
		jOK.addActionListener(this);
		jCancel.addActionListener(this);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(btns, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// The dialog is modal, so this call blocks until actionPerformed disposes the dialog.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jOK)
		{
			// A false return leaves the dialog open at once, but the applyOptions calls for
			// earlier tabs have already run.
			for (int i = 0; i < METHODS.length; i++)
				if (!m_options[i].applyOptions(METHODS[i]))
					return;
		}
		// Reached by Cancel, or by OK after every tab applied.
		dispose();
	}
}
