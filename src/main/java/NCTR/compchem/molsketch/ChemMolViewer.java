/*
 * Shows a read-only 2D drawing of one chemical, built from SMILES, in a 250 by 250 JChemPaint view
 * with Edit and Clear buttons below it. A shared instance is reached through getChemMolViewer.
 * Edit opens a ChemMolSketch editor on that instance, and the editor writes its result back
 * through setSMILES and setSMILES_By_ID before calling setModel to redraw. The static id-to-SMILES
 * map is shared with the editor, and whenever the current chemical id has an entry there, that
 * entry overrides the plain SMILES field. Clear is forwarded to an ActionListener supplied from
 * outside.
 */
package NCTR.compchem.molsketch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.ChemModel;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.SetOfMolecules;
import org.openscience.cdk.applications.jchempaint.JChemPaintModel;
import org.openscience.cdk.applications.jchempaint.JChemPaintViewerOnlyPanel;
import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.Renderer2DModel;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

public class ChemMolViewer extends JPanel {

    /**
     * Lazily created shared instance; the constructor is private, so outside code reaches it only
     * through getChemMolViewer.
     */
    private static ChemMolViewer instance = null;
    /**
     * Editor window that is reused across Edit clicks once the first one has been made.
     */
    private static ChemMolSketch molsketch = null;

    private ActionListener action_listener;

    public static final String ACTION_CMD_RESET_CHEMICAL="Reset_Structure";

    /**
     * Fraction of the view that the drawing may fill, leaving a margin around it.
     */
    static final double paintSizeRatio = 0.8;

    private final Dimension viewer_size = new Dimension(250, 250);

    private JChemPaintViewerOnlyPanel ViewerOnlyPanel;

    private String chem_id = null;
    private String SMILES = null;

    /**
     * Edited SMILES keyed by chemical id, kept for the life of the class and shared by every
     * instance and by ChemMolSketch.
     */
    protected static HashMap<String,String> map_id_smiles = new HashMap<String,String>();


    public static void main(String[] args){
        JFrame frame = new JFrame();
        ChemMolViewer ms = new ChemMolViewer();

        frame.getContentPane().add(ms);

        frame.pack();
        frame.setVisible(true);

    }

    public static ChemMolViewer getChemMolViewer(){

        if (instance == null) {
            instance = new ChemMolViewer();
        }

        return instance;
    }

    private ChemMolViewer(){

        System.out.println("---ChemMolViewer---");

        setLayout(new BorderLayout());

        ViewerOnlyPanel = new JChemPaintViewerOnlyPanel(viewer_size,"");

        // An empty model is registered so the view draws a blank area until setModel runs.
        JChemPaintModel mm = new JChemPaintModel();
        ViewerOnlyPanel.registerModel(mm);
        ViewerOnlyPanel.setJChemPaintModel(mm);

        Renderer2DModel rendererModel = mm.getRendererModel();
        rendererModel.setBackgroundDimension(viewer_size);


        ViewerOnlyPanel.addMouseListener(new doubleClick());
        add(ViewerOnlyPanel, BorderLayout.NORTH);


        JPanel button = new JPanel();

        JButton but = new JButton("Edit");
        // The number passed selects the branch in ButtonAction: 0 opens the editor and 1 sends the
        // reset command.
        but.addActionListener(new ButtonAction(0));
        button.add(but);

        but = new JButton("Clear");
        but.addActionListener(new ButtonAction(1));
        button.add(but);

        add(button,BorderLayout.CENTER);



    }

    /**
     * Rebuilds the displayed model from the SMILES stored for chem_id, or from the SMILES field
     * when no entry exists; with neither, an empty model is shown. Parse and layout errors are
     * wrapped in SMILESException before the view is touched, so the old drawing stays.
     */
    public void setModel() throws SMILESException {

        SmilesParser parser = new SmilesParser();
        Molecule mol = null;
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        JChemPaintModel mm = null;
        ChemModel chem = null;

        String smiles = (this.getSMILES_By_ID(chem_id) == null)?getSMILES():getSMILES_By_ID(chem_id);

        if (smiles != null) {
            try {
                // molecules
                mol = parser.parseSmiles(smiles);
                sdg.setMolecule(mol);
                sdg.generateCoordinates();
            }catch (Exception e) {
                e.printStackTrace();
                throw new SMILESException(smiles, "The SMILES cannot be loaded correctly.", e);
            }

            mol = (Molecule) sdg.getMolecule();

            // model
            SetOfMolecules set = new SetOfMolecules();
            set.addMolecule(mol);
            chem = new ChemModel();
            chem.setSetOfMolecules(set);
            mm = new JChemPaintModel(chem);
        }
        else
            mm = new JChemPaintModel();

        ViewerOnlyPanel.registerModel(mm);
        ViewerOnlyPanel.setJChemPaintModel(mm);

        Renderer2DModel rendererModel = mm.getRendererModel();

        rendererModel.setBackgroundDimension(viewer_size);

        if (smiles != null) {

            AtomContainer ac = (AtomContainer)ChemModelManipulator.getAllInOneContainer(chem);
            // Coordinates are moved to positive values and measured. The smaller of the width and
            // height ratios, times 0.8, sets the scale; for example, a 500 by 250 drawing gives
            // ratios 0.5 and 1.0, so the scale is 0.4.
            GeometryTools.translateAllPositive(ac);
            Dimension dd = GeometryTools.get2DDimension(ac);
            double wratio = ((double)viewer_size.width)/dd.width;
            double hratio = ((double)viewer_size.height)/dd.height;
            double scaleFactor = ((wratio > hratio)?hratio:wratio)*paintSizeRatio;
            // Capping at 1 keeps small molecules from being enlarged: a 100 by 50 drawing gives
            // 2.0, which becomes 1. A zero width or height gives an infinite ratio in double
            // division, so the other ratio decides, or the cap applies when both are zero.
            if (scaleFactor > 1){
                scaleFactor = 1;
            }

            GeometryTools.scaleMolecule(ac,scaleFactor);
            GeometryTools.center(ac,viewer_size);

        }

        ViewerOnlyPanel.repaint();
        ViewerOnlyPanel.revalidate();

    }

    /**
     * Search structures containing the current structure
     */
    public String[] subStructureSearch(Connection conn,String schema,String tableName){
        // Searches use the SMILES field only, not the id map, and return null when no SMILES is
        // set.
        if (getSMILES() != null) {
            MonophisimSearch monoSearch = new MonophisimSearch(getSMILES(),conn,schema,tableName);
            return monoSearch.subStructureSearch();

        }else {
            return null;
        }
    }

    /**
     * Search Similar structure with a specific structure
     */
    public String[] SimilaritySearch(Connection conn,String schema,String tableName){
        // Like subStructureSearch, this returns null without a SMILES; otherwise it returns the
        // result of MonophisimSearch's similarity search on the given connection, schema and
        // table.
        if (getSMILES() != null) {
            MonophisimSearch monoSearch = new MonophisimSearch(getSMILES(),conn,schema,tableName);
            return monoSearch.doSimilaritySearch();

        }else {
            return null;
        }
    }

    private Dimension makeChemModelFit(Dimension baseDim, ChemModel model) {

        Dimension newDim = new Dimension(baseDim);

        SetOfMolecules moleculeSet =
            (SetOfMolecules)model.getSetOfMolecules();
        if (moleculeSet != null) {
            newDim.height *= moleculeSet.getMoleculeCount();
        }
        return newDim;
    }

    class doubleClick extends MouseAdapter{
        public void mouseClicked(MouseEvent e){
            if (e.getClickCount() == 2){
                System.out.println("double clicked.");
            }
        }
    }

    class ButtonAction implements ActionListener {

        int sel;

        public ButtonAction(int id){
            sel=id;
        }

        public void actionPerformed(ActionEvent e) {

            switch (sel){
                case 0:

                    System.out.println("edit="+getSMILES());
                    System.out.println("ButtonAction case=0");

                    try {

                        // The first click creates the editor, whose constructor loads and shows
                        // the structure. Later clicks reload the same window with the current
                        // SMILES, though an entry for the chemical id still takes precedence.
                        if (molsketch == null) {
                            molsketch = new ChemMolSketch("Edit Compound", getChemMolViewer());
                        }
                        else {
                            molsketch.setModel(getSMILES());
                            molsketch.setVisible(true);
                        }

                    }catch (SMILESException smex){
                        smex.printStackTrace();
                        // Load errors are shown to the user in a dialog placed over the view.
                        JOptionPane.showMessageDialog(ChemMolViewer.this.ViewerOnlyPanel,smex.showErrorMessage());
                    }
                break;

                case 1:
                    try {

                        System.out.println("ButtonAction case=1");

                        // Clear only forwards the reset command, with the shared viewer as its
                        // source, to the listener set by set_ActionListener. If no listener is
                        // set, the null dereference is caught and printed.
                        get_ActionListener().actionPerformed(new ActionEvent(getChemMolViewer(),
                                                                                 ActionEvent.ACTION_PERFORMED,
                                                                                 ACTION_CMD_RESET_CHEMICAL));

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                break;

                case 2:
                    try {

                        System.out.println("ButtonAction case=2");

                        setSMILES("c1ccccc1");

                        setModel();

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                break;

                default:
                break;
            }

        }

    }

    public String getSMILES_By_ID(String chem_id){
        // A null id yields null without consulting the map.
        if (chem_id == null) return null;
        return map_id_smiles.get(chem_id);
    }

    public void setSMILES_By_ID(String chem_id,String smiles){
        // A null id is not stored, but the log lines still print.
        if (chem_id != null){
            map_id_smiles.put(chem_id,smiles);
        }
        System.out.println("set chem_id,smiles="+chem_id+","+smiles);
        System.out.println("(chem_id,smiles)="+map_id_smiles.size());
    }

    /**
     * Get Smiles string
     *
     * @return String Smiles
     */
    public String getSMILES() {
        return SMILES;
    }

    /**
     * Setting this alone does not change the drawing while the id map holds an entry for the
     * current chem_id, since setModel prefers that entry.
     */
    public void setSMILES(String str_smiles) {
        this.SMILES = str_smiles;
    }

    public void setSMILES(String chemID,String str_smiles) {
        setChemID(chemID);
        setSMILES(str_smiles);
    }

    public void reset_SMILES(String chem_id,String str_smiles) {
        setSMILES(chem_id,str_smiles);
        // Removes the stored edit for the id so that the next setModel uses str_smiles instead.
        map_id_smiles.remove(chem_id);
    }

    public String getChemID() {
        return chem_id;
    }

    public void setChemID(String chemID) {
        this.chem_id = chemID;
    }

    /**
     * Get ActionListener
     * @return ActionListener
     */
    public ActionListener get_ActionListener(){
        return this.action_listener;
    }

    /**
     * Set ActionListener
     * @param action_listener ActionListener
     */
    public void set_ActionListener(ActionListener action_listener){
        // This listener receives the ACTION_CMD_RESET_CHEMICAL event sent by the Clear button.
        this.action_listener=action_listener;
    }

}
