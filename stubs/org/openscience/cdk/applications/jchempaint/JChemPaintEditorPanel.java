package org.openscience.cdk.applications.jchempaint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.ChemModel;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.SetOfMolecules;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

/**
 * Stand-in for the JChemPaint structure viewer and editor of the old Chemistry Development Kit
 * (no registry serves it). Only the members the project calls: the viewer draws the model's
 * molecules with the CDK 2.12 depiction (relocated, cdk212.org.openscience.cdk); the editor is a
 * SMILES field above such a drawing.
 * Editor: the tool bar holds "New" (empties the drawing) and a SMILES field whose structure,
 * on Enter or "Apply", replaces the drawing; the field shows the SMILES of what is drawn.
 */
public class JChemPaintEditorPanel extends JPanel {
	final JToolBar toolBar = new JToolBar();
	final JTextField smilesField = new JTextField(30);
	final JChemPaintViewerOnlyPanel drawing = new JChemPaintViewerOnlyPanel(new Dimension(500, 400), "") {
		void modelChanged() {
			showSmiles();
			super.modelChanged();
		}
	};
	boolean showMenuBar = true;

	public JChemPaintEditorPanel() {
		super(new BorderLayout());
		JButton newButton = new JButton("New");
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMolecule(null);
			}
		});
		ActionListener apply = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applySmiles();
			}
		};
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(apply);
		smilesField.addActionListener(apply);
		toolBar.add(newButton);
		toolBar.add(new JLabel(" SMILES: "));
		toolBar.add(smilesField);
		toolBar.add(applyButton);
		add(toolBar, BorderLayout.NORTH);
		add(drawing, BorderLayout.CENTER);
	}

	/** The stand-in has no menu bar; the setting is kept. */
	public void setShowMenuBar(boolean show) {
		showMenuBar = show;
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public void registerModel(JChemPaintModel m) {
		drawing.registerModel(m);
	}

	public void setJChemPaintModel(JChemPaintModel m) {
		drawing.setJChemPaintModel(m);
	}

	public JChemPaintModel getJChemPaintModel() {
		return drawing.getJChemPaintModel();
	}

	public ChemModel getChemModel() {
		return getJChemPaintModel().getChemModel();
	}

	/** The drawing is fitted into the panel whenever it is painted. */
	public void scaleAndCenterMolecule(ChemModel model) {
		drawing.repaint();
	}

	void applySmiles() {
		String s = smilesField.getText().trim();
		if (s.length() == 0) {
			setMolecule(null);
			return;
		}
		try {
			Molecule m = new SmilesParser().parseSmiles(s);
			StructureDiagramGenerator sdg = new StructureDiagramGenerator();
			sdg.setMolecule(m);
			sdg.generateCoordinates();
			setMolecule(m);
		} catch (InvalidSmilesException e) {
			JOptionPane.showMessageDialog(this, "Invalid SMILES String.");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "The structure cannot be drawn: " + e.getMessage());
		}
	}

	void setMolecule(Molecule m) {
		SetOfMolecules set = new SetOfMolecules();
		if (m != null)
			set.addMolecule(m);
		ChemModel chem = getChemModel();
		chem.setSetOfMolecules(set);
		getJChemPaintModel().fireChange(chem);
	}

	void showSmiles() {
		JChemPaintModel m = getJChemPaintModel();
		String s = "";
		if (m != null && m.getChemModel() != null) {
			AtomContainer all = ChemModelManipulator.getAllInOneContainer(m.getChemModel());
			if (all.getAtomCount() > 0)
				s = new SmilesGenerator(m.getChemModel().getBuilder()).createSMILES(new Molecule(all));
		}
		smilesField.setText(s);
	}
}
