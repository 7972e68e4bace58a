package org.openscience.cdk.applications.jchempaint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.openscience.cdk.ChemModel;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

import cdk212.org.openscience.cdk.depict.DepictionGenerator;
import cdk212.org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the JChemPaint structure viewer and editor of the old Chemistry Development Kit
 * (no registry serves it). Only the members the project calls: the viewer draws the model's
 * molecules with the CDK 2.12 depiction (relocated, cdk212.org.openscience.cdk); the editor is a
 * SMILES field above such a drawing.
 * Read-only drawing of the molecules of the current model, fitted into the panel.
 */
public class JChemPaintViewerOnlyPanel extends JPanel {
	JChemPaintModel model;

	public JChemPaintViewerOnlyPanel() {
		this(new Dimension(300, 300), "");
	}

	public JChemPaintViewerOnlyPanel(Dimension size, String title) {
		setPreferredSize(size);
		setBackground(Color.WHITE);
	}

	public void registerModel(JChemPaintModel m) {
		if (!m.panels.contains(this))
			m.panels.add(this);
	}

	public void setJChemPaintModel(JChemPaintModel m) {
		model = m;
		modelChanged();
	}

	public JChemPaintModel getJChemPaintModel() {
		return model;
	}

	void modelChanged() {
		repaint();
	}

	/** The drawing of the current model at the given size, or null when it holds no atoms. */
	BufferedImage depict(int width, int height) throws Exception {
		if (model == null || width < 1 || height < 1)
			return null;
		ChemModel chem = model.getChemModel();
		if (chem == null)
			return null;
		IAtomContainer all = ChemModelManipulator.getAllInOneContainer(chem).container();
		if (all.getAtomCount() == 0)
			return null;
		return new DepictionGenerator().withSize(width, height).withFillToFit().depict(all).toImg();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		try {
			BufferedImage img = depict(getWidth(), getHeight());
			if (img != null)
				g.drawImage(img, 0, 0, null);
		} catch (Exception e) {
			g.setColor(Color.RED);
			g.drawString("Cannot draw: " + e.getMessage(), 5, 15);
		}
	}
}
