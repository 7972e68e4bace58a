/*
 * Supplies a colour-chooser tab that shows a fixed grid of colour buttons, where clicking a button
 * makes its background the chooser's selected colour. buildChooser creates one button per swatch
 * and registers this panel as the listener of each, so actionPerformed is the only path from a
 * click to the selection model.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * A swatch panel of plain colours for the color chooser of the clustering views.
 */
public class MySwatchChooserPanel extends AbstractColorChooserPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Twenty colours fill the 4 by 5 grid of buildChooser exactly; since GridLayout keeps its four
	 * rows fixed, more colours would add columns.
	 */
	static final Color[] SWATCHES = {
		Color.black, Color.darkGray, Color.gray, Color.lightGray, Color.white,
		Color.red, Color.pink, Color.orange, Color.yellow, Color.green,
		Color.magenta, Color.cyan, Color.blue, new Color(0.0f, 0.5f, 0.5f), new Color(0.5f, 0.0f, 0.5f),
		new Color(1.0f, 0.0f, 0.5f), new Color(0.0f, 0.75f, 1.0f), new Color(0.0f, 0.75f, 0.25f),
		new Color(128, 0, 0), new Color(0, 0, 128)};

	protected void buildChooser()
	{
		JPanel grid = new JPanel(new GridLayout(4, 5, 2, 2));
		for (int i = 0; i < SWATCHES.length; i++)
		{
			JButton b = new JButton();
			b.setBackground(SWATCHES[i]);
			b.setPreferredSize(new Dimension(20, 20));
			b.setBorder(BorderFactory.createLineBorder(Color.black));
			b.setOpaque(true);
			b.addActionListener(this);
			grid.add(b);
		}
		add(grid);
	}

	public void actionPerformed(ActionEvent e)
	{
		// The colour is read back from the clicked button's background, so no lookup into SWATCHES
		// is needed.
		getColorSelectionModel().setSelectedColor(((JButton)e.getSource()).getBackground());
	}

	public void updateChooser()
	{
	}

	public String getDisplayName()
	{
		return "Swatches";
	}

	public Icon getSmallDisplayIcon()
	{
		return null;
	}

	public Icon getLargeDisplayIcon()
	{
		return null;
	}
}
