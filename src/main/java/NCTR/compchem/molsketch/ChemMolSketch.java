/*
 * Opens a JChemPaint editor window seeded with a molecule from a ChemMolViewer. When the window
 * closes, it writes the edited structure back to that viewer as SMILES and asks the viewer to
 * redraw. setModel rebuilds the whole editor panel each time it runs, and it prefers the SMILES
 * stored for the viewer's chemical id over the one passed in. The viewer reference is static, so
 * every instance shares the viewer given to the most recent constructor.
 */
package NCTR.compchem.molsketch;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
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

public class ChemMolSketch extends JFrame {

    JChemPaintEditorPanel jcpPanel;

    private static ChemMolViewer chem_mol_viewer = null;

    public static void main(String args[]) {
    }



    public ChemMolSketch(String title,ChemMolViewer viewer) throws SMILESException {
        super(title);

        // Must be set before setModel runs, because setModel reads the id map and the chemical id
        // from this viewer.
        chem_mol_viewer = viewer;

        this.setModel(chem_mol_viewer.getSMILES());

        addWindowListener(new WindowHandler());

        this.setVisible(true);
    }


    /**
     * get SMILES of the molecule
     * @return String SMILES
     */
    public String getSmiles() {

        ChemModel model = (ChemModel) this.jcpPanel.getJChemPaintModel().getChemModel();

        // All molecules of the model are merged into one container, so the generated SMILES lists
        // disconnected fragments separated by dots.
        AtomContainer container = (AtomContainer) ChemModelManipulator.getAllInOneContainer(model);

        Molecule molecule = new Molecule(container);

        SmilesGenerator generator = new SmilesGenerator(model.getBuilder());

        String smiles = generator.createSMILES(molecule);

        // Only the first fragment is returned, so "CCO.O" becomes "CCO"; a dot at index 0 leaves
        // the string unchanged.
        int ind = smiles.indexOf(".");
        if (ind>0) {
            smiles = smiles.substring(0,ind);
        }

        return smiles;

    }

    /**
     * get model (JCP model) of the molecue
     * @return JChemPaintModel
     */
    public JChemPaintModel getModel(){
        return jcpPanel.getJChemPaintModel();
    }

    /**
     * set and load model from a given SMILES
     * @param SMILES String
     * @throws SMILESException
     */
    public void setModel(String SMILES) throws SMILESException {


        // Each call replaces the previous panel and model with new ones, so any edits not yet
        // written back are discarded.
        jcpPanel = new JChemPaintEditorPanel();

        jcpPanel.setShowMenuBar(false);

        JToolBar toolbar = jcpPanel.getToolBar();

        // Drops the first toolbar component; the repaint and revalidate calls make the change
        // visible.
        toolbar.remove(0);
        toolbar.repaint();
        toolbar.revalidate();

        JChemPaintModel jm = new JChemPaintModel();

        jcpPanel.registerModel(jm);

        jcpPanel.setJChemPaintModel(jm);

        getContentPane().removeAll();

        getContentPane().add(jcpPanel);

        pack();

        System.out.println("chem_id,smiles="+ChemMolViewer.map_id_smiles);

        // A SMILES stored for the viewer's current chemical id wins over the argument. With
        // neither available, the editor is left empty and no error is raised.
        if (chem_mol_viewer.getSMILES_By_ID(chem_mol_viewer.getChemID()) != null)
            SMILES = chem_mol_viewer.getSMILES_By_ID(chem_mol_viewer.getChemID());
        else if (SMILES == null)
            return;

        try {

            SmilesParser sp = new SmilesParser();
            Molecule m = sp.parseSmiles(SMILES);

            JChemPaintModel jcpModel = this.jcpPanel.getJChemPaintModel();
            Renderer2DModel renderModel = jcpModel.getRendererModel();
            ChemModel chemModel = (ChemModel)jcpModel.getChemModel();

            /* generate coordinates */
            SetOfMolecules moleculeSet =
                (SetOfMolecules)chemModel.getSetOfMolecules();
            if (moleculeSet == null) {
                moleculeSet = new SetOfMolecules();
            }

            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            sdg.setMolecule(m);
            // Generates 2D coordinates, which are then scaled so that bonds match the renderer's
            // bond length.
            sdg.generateCoordinates(new Vector2d(0, 1));
            m = (Molecule)sdg.getMolecule();


            // scale molecule
            double bondLength = renderModel.getBondLength();
            double scaleFactor = GeometryTools.getScaleFactor(m, bondLength);

            GeometryTools.scaleMolecule(m, scaleFactor);

            // center molecule
            if (ChemModelManipulator.getAllInOneContainer(chemModel).getAtomCount() != 0) {
                GeometryTools.translate2DCenterTo(m,
                    GeometryTools.get2DCenter(ChemModelManipulator.getAllInOneContainer(chemModel)));
            }

            // shift the new structure a bit
            GeometryTools.translate2D(m, 5 * bondLength, 0);

            moleculeSet.addMolecule(m);
            this.jcpPanel.getChemModel().setSetOfMolecules(moleculeSet);

            // Fits the whole model into the panel view, and the fireChange call then notifies
            // listeners so the drawing updates.
            jcpPanel.scaleAndCenterMolecule(jcpPanel.getChemModel());

            jcpModel.fireChange(this.jcpPanel.getChemModel());

        } catch (InvalidSmilesException ise) {
            // Parse failures get their own message, separate from failures in the later layout
            // steps; both are wrapped in SMILESException along with the SMILES being loaded.
            ise.printStackTrace();
            throw new SMILESException(SMILES,"Invalid SMILES String.",ise);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SMILESException(SMILES,"The SMILES cannot be loaded correctly.",e);
        }


    }


    class WindowHandler extends WindowAdapter {
        /**
         * Writes the edited SMILES both as the viewer's current SMILES and under its chemical id,
         * so the viewer's setModel, which prefers the id entry, shows the edit. A redraw failure
         * is only printed.
         */
        public void windowClosing(WindowEvent e) {
            System.out.println("Editor closed...");

            chem_mol_viewer.setSMILES(getSmiles());
            chem_mol_viewer.setSMILES_By_ID(chem_mol_viewer.getChemID(),getSmiles());

            try {
                chem_mol_viewer.setModel();

            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
    }



}
