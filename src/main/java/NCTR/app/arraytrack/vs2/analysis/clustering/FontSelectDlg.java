/*
 * Dialog for picking a font family, style and size, with a sample label that follows the family
 * and style boxes. The public fields are written only when OK is pressed, and both buttons close
 * the dialog, so a caller reads the fields after it has gone.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Font chooser. After the dialog closes m_fontFamily is null when it was cancelled, otherwise
 * m_fontFamily, m_fontStyle and m_fontSize hold the choice.
 */
public class FontSelectDlg extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * The order matches the Font style constants, with index 0 plain, 1 bold, 2 italic and 3 both,
	 * so a list index is used directly as a style.
	 */
	static final String[] STYLES = {"Plain", "Bold", "Italic", "Bold Italic"};

	public String m_fontFamily = null;
	public int m_fontStyle;
	public int m_fontSize;

	JComboBox jFamily = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	JComboBox jStyle = new JComboBox(STYLES);
	JSpinner jSize;
	JLabel jSample = new JLabel("AaBbCc 123");
	JButton jOK = new JButton("OK");
	JButton jCancel = new JButton("Cancel");

	public FontSelectDlg(String family, int style, int size)
	{
		setTitle("Select Font");
		m_fontStyle = style;
		m_fontSize = size;
		jFamily.setSelectedItem(family);
		// Masking keeps only the bold and italic bits, giving an index from 0 to 3.
		jStyle.setSelectedIndex(style & (Font.BOLD | Font.ITALIC));
		// The size range is 4 to 96 in steps of 1; SpinnerNumberModel rejects a starting size
		// outside it with an exception.
		jSize = new JSpinner(new SpinnerNumberModel(size, 4, 96, 1));
		JPanel p = new JPanel(new GridLayout(3, 2));
		p.add(new JLabel("Family:"));
		p.add(jFamily);
		p.add(new JLabel("Style:"));
		p.add(jStyle);
		p.add(new JLabel("Size:"));
		p.add(jSize);
		JPanel b = new JPanel();
		b.add(jOK);
		b.add(jCancel);
		jOK.addActionListener(this);
		jCancel.addActionListener(this);
		ActionListener upd = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateSample();
			}
		};
		jFamily.addActionListener(upd);
		jStyle.addActionListener(upd);
		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(jSample, BorderLayout.CENTER);
		getContentPane().add(b, BorderLayout.SOUTH);
		updateSample();
		pack();
	}

	void updateSample()
	{
		jSample.setFont(new Font((String)jFamily.getSelectedItem(), jStyle.getSelectedIndex(), ((Number)jSize.getValue()).intValue()));
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == jOK)
		{
			m_fontFamily = (String)jFamily.getSelectedItem();
			m_fontStyle = jStyle.getSelectedIndex();
			m_fontSize = ((Number)jSize.getValue()).intValue();
		}
		dispose();
	}
}
