/*
 * Opens a window holding a JChemPaint editor preloaded with a structure from a SMILES string, and
 * reports the drawn structure back as SMILES when the user closes the window. The constructor
 * stores the listener, builds the editor through setModel and shows the frame. On close,
 * WindowHandler calls fireCompletionNotification, which converts the editor's current model with
 * getSmiles and sends the result as the action command of an ActionEvent.
 */
package NCTR.compchem.molsketch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.vecmath.Vector2d;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.ChemModel;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.SetOfMolecules;
import org.openscience.cdk.applications.jchempaint.JChemPaintEditorPanel;
import org.openscience.cdk.applications.jchempaint.JChemPaintModel;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.Renderer2DModel;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

public class NCTRMolSketch extends JFrame {

	public static void main(String[] ags) {
	}

	public NCTRMolSketch(JFrame frame, String smiles, ActionListener act) {
		actionListener = act;
		setModel(smiles);
		addWindowListener(new WindowHandler());
		setVisible(true);
	}

	/**
	 * Merges all atom containers of the editor's model into one molecule and writes its SMILES,
	 * keeping only the text before the first '.', so "CCO.Cl" becomes "CCO". A string that starts
	 * with '.' is returned whole, because the cut needs an index above 0.
	 */
	public String getSmiles() {
		ChemModel model = (ChemModel) jcpPanel.getJChemPaintModel().getChemModel();
		AtomContainer container = (AtomContainer) ChemModelManipulator
				.getAllInOneContainer(model);
		
		Molecule molecule = new Molecule(container);
		
		SmilesGenerator generator = new SmilesGenerator(model.getBuilder());
		String smiles =  generator.createSMILES(molecule);
		// keep only the first fragment
		int ind = smiles.indexOf(".");
		if( ind >0) {
			smiles = smiles.substring(0,ind);
		}
		return smiles;
	}

	public JChemPaintModel getModel() {
		return jcpPanel.getJChemPaintModel();
	}

	/**
	 * Every call builds a fresh editor panel and model and replaces the frame's content, so any
	 * earlier drawing is discarded, and a null SMILES leaves the new editor empty. The first
	 * toolbar component is removed before display.
	 */
	public void setModel(String SMILES) {

		jcpPanel = new JChemPaintEditorPanel();
		jcpPanel.setShowMenuBar(false);
		JToolBar toolbar = jcpPanel.getToolBar();
		toolbar.remove(0);
		toolbar.repaint();
		toolbar.revalidate();

		JChemPaintModel jm = new JChemPaintModel();
		jcpPanel.registerModel(jm);
		jcpPanel.setJChemPaintModel(jm);

		getContentPane().removeAll();
		getContentPane().add(jcpPanel);
		this.pack();

		if (SMILES == null)
			return;

		try {
			SmilesParser sp = new SmilesParser();

			Molecule m = sp.parseSmiles(SMILES);
			JChemPaintModel jcpModel = jcpPanel.getJChemPaintModel();
			Renderer2DModel renderModel = jcpModel.getRendererModel();
			ChemModel chemModel = (ChemModel) jcpModel.getChemModel();
			SetOfMolecules moleculeSet = (SetOfMolecules) chemModel
					.getSetOfMolecules();
			if (moleculeSet == null)
				moleculeSet = new SetOfMolecules();
			StructureDiagramGenerator sdg = new StructureDiagramGenerator();
			try {
				sdg.setMolecule(m);
				// Coordinates are generated, scaled so bonds match the renderer's bond length,
				// centered on any atoms already in the model, and then shifted right by five bond
				// lengths.
				sdg.generateCoordinates(new Vector2d(0, 1));
				m = (Molecule) sdg.getMolecule();
				double bondLength = renderModel.getBondLength();
				double scaleFactor = GeometryTools	.getScaleFactor(m, bondLength);
				GeometryTools.scaleMolecule(m, scaleFactor);
				// center the molecule in the window
				if (ChemModelManipulator.getAllInOneContainer(chemModel)
						.getAtomCount() != 0) {
					GeometryTools.translate2DCenterTo(m,	GeometryTools.get2DCenter(ChemModelManipulator	.getAllInOneContainer(chemModel)));
				}
				GeometryTools.translate2D(m, 5 * bondLength, 0);
			} catch (Exception exc) {
				// A layout failure is only printed, and the molecule is still added to the model
				// below.
				exc.printStackTrace();
			}
			moleculeSet.addMolecule(m);
			jcpPanel.getChemModel().setSetOfMolecules(moleculeSet);
			jcpPanel.scaleAndCenterMolecule(jcpPanel.getChemModel());
			jcpModel.fireChange(jcpPanel.getChemModel());
		} catch (InvalidSmilesException ise) {
			// An unparsable string shows a dialog and leaves the editor empty, since the panel was
			// already replaced above.
			JOptionPane.showMessageDialog(jcpPanel,"Invalid SMILES String.");
		}

	}

	class WindowHandler extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			System.out.println("notic");
			fireCompletionNotification();
		}
	}

	/**
	 * The action command carries the SMILES text, and actionListener must have been supplied to
	 * the constructor, or this call fails when the window closes.
	 */
	protected void fireCompletionNotification() {
	    ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,getSmiles());
	        actionListener.actionPerformed(ae);
    }


	JChemPaintEditorPanel jcpPanel;

	ActionListener actionListener;
}
