/*
 * Shows a 250 by 250 read-only structure view with Edit and Clear buttons, and runs searches for
 * the structure it holds. setModel records the SMILES, lays it out and scales it into the view,
 * and the SMILES field it sets is what subStructureSearch and SimilaritySearch pass to
 * MonophisimSearch. Edit opens an NCTRMolSketch editor, which is created once and then reused.
 * When that editor window closes, threadActionListener receives the edited SMILES and feeds it
 * back into setModel.
 */
package NCTR.compchem.molsketch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.ChemModel;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.SetOfMolecules;
import org.openscience.cdk.applications.jchempaint.JChemPaintModel;
import org.openscience.cdk.applications.jchempaint.JChemPaintViewerOnlyPanel;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.Renderer2DModel;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemModelManipulator;

public class NCTRMolViewer extends JPanel {
	 
	public  String getSMILES(){
		return this.SMILES;
	}
	
	public static void main (String[] ags) {
		JFrame frame = new JFrame();
		NCTRMolViewer ms = new NCTRMolViewer();
		
		
		frame.getContentPane().add(ms);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Builds the viewer with an empty model sized to mysize, above a row holding Edit (action 0)
	 * and Clear (action 1).
	 */
	public NCTRMolViewer() {
		System.out.println("---edit by svn and ant");
		setLayout(new BorderLayout());
		
		ViewerOnlyPanel = new JChemPaintViewerOnlyPanel(mysize,"");
		JChemPaintModel mm = new JChemPaintModel();
		ViewerOnlyPanel.registerModel(mm);
		ViewerOnlyPanel.setJChemPaintModel(mm);
	    Renderer2DModel rendererModel = mm.getRendererModel();
	    rendererModel.setBackgroundDimension(mysize);
        ViewerOnlyPanel.addMouseListener(new doubleClick());
		add(ViewerOnlyPanel,BorderLayout.NORTH);
		
		JPanel button = new JPanel();
	
		
		JButton but = new JButton("Edit");
		but.addActionListener(new ButtonAction(0));
		button.add(but);
		but = new JButton("Clear");
		but.addActionListener(new ButtonAction(1));
		button.add(but);
		add(button,BorderLayout.CENTER);
		
	}
	
public void setModel(String smiles) {
		
		// SMILES is stored before parsing, so an invalid string still becomes the searched
		// structure even though the display keeps showing the previous model.
		SMILES = smiles;
		SmilesParser parser = new SmilesParser();
		JChemPaintModel mm = null;
		ChemModel chem=null;
		// A null value shows an empty model, while a string that fails to parse or lay out leaves
		// mm null and returns early.
		if ( smiles != null )
		{
			try {
				Molecule mol = parser.parseSmiles( smiles );
				StructureDiagramGenerator sdg = new StructureDiagramGenerator();
				sdg.setMolecule(mol); 
				sdg.generateCoordinates();
				mol = (Molecule)sdg.getMolecule();

		 
				SetOfMolecules set = new  SetOfMolecules();
				set.addMolecule( mol );
				chem = new ChemModel();
				chem.setSetOfMolecules( set );
				mm = new JChemPaintModel( chem );
			}
			catch (InvalidSmilesException ise) {
				System.err.println(
					"The input SMILES code "+smiles+" is invalid."
				);
				System.out.println("smiles: "+ise.getMessage());
			}
		catch ( Exception exc )
		{
			mm = null;
			System.out.println("The problematic SMILES code is "+smiles );
		}
		}
		else
		{
			mm = new JChemPaintModel();
		}
		if ( mm == null )
			return;
		
		ViewerOnlyPanel.registerModel(mm);
		ViewerOnlyPanel.setJChemPaintModel(mm);
	    Renderer2DModel rendererModel = mm.getRendererModel();
	    rendererModel.setBackgroundDimension(mysize);
	    
		if ( smiles != null ) {
			// fit the molecule into the panel, never enlarging it
			AtomContainer ac = (AtomContainer) ChemModelManipulator.getAllInOneContainer( chem );
			GeometryTools.translateAllPositive( ac );
			Dimension dd = GeometryTools.get2DDimension( ac );
			// Example: a 500 by 250 layout gives ratios 0.5 and 1.0, and the smaller one times
			// paintSizeRatio gives 0.4. A 100 by 100 layout gives 2.5, times 0.8 is 2.0, capped at
			// 1.0 so small molecules are never enlarged. A zero width or height makes that ratio
			// infinite, so the other ratio decides.
			double wratio = (double)mysize.width / dd.width;
			double hratio = (double)mysize.height / dd.height;
			double scaleFactor = wratio > hratio? hratio:wratio;
			scaleFactor *=paintSizeRatio;
			if ( scaleFactor > 1 )
				scaleFactor = 1.0;
			GeometryTools.scaleMolecule( ac,scaleFactor );
			GeometryTools.center(ac,mysize);
		}
		ViewerOnlyPanel.repaint();
		ViewerOnlyPanel.revalidate();
	}
	
	/**
	 * Returns null without touching the database when no structure is set; otherwise each call
	 * delegates to a new MonophisimSearch.
	 */
	public String [] subStructureSearch(Connection conn, String schema, String tableName) {
		if (SMILES == null) return null;
		
		MonophisimSearch monoSearch = new MonophisimSearch(SMILES,conn,schema,tableName);
		return monoSearch.subStructureSearch();
		
	}
	
	/**
	 * Unlike the substructure search, the result lists every fingerprinted id, and the scores are
	 * written to the schema's compound_tanimoto table.
	 */
	public String [] SimilaritySearch(Connection conn,String schema, String tableName) {
		if (SMILES == null) return null;
		MonophisimSearch monoSearch = new MonophisimSearch(SMILES,conn,schema,tableName);
		return monoSearch.doSimilaritySearch();
		
	}

	private Dimension  makeChemModelFit(
			Dimension baseDim, ChemModel model) {
				Dimension newDim = new Dimension(baseDim);
				SetOfMolecules moleculeSet = (SetOfMolecules)model.getSetOfMolecules();
				if (moleculeSet != null) {
					newDim.height *= moleculeSet.getMoleculeCount();
				}
				return newDim;
			}

	class ButtonAction implements ActionListener {
		int sel;
		 public ButtonAction(int id){
			 sel =id;
		 }
			public void actionPerformed(ActionEvent e) {
				// sel is fixed when the constructor creates each button.
				switch (sel) {
				case 0:
					System.out.println("edit="+SMILES);
					// The editor is built once with this viewer's callback, and later clicks
					// reload it with the current SMILES and show it again.
					if(molsketch==null) 
					{
						molsketch = new NCTRMolSketch(null,SMILES, new threadActionListener());
						
					}
					else
					{
						molsketch.setModel(SMILES);
						molsketch.setVisible(true);
					}
							
					break;
				case 1:
					setModel(null);
					break;
				case 2:
					setModel("c1ccccc1");
					break;
				default:
					
				}
			}
		}
	
	class threadActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae){
			String s= ae.getActionCommand();
			// An empty action command clears the view instead of being parsed as SMILES.
			if (s.equals("")) setModel(null);
			else
				setModel(s);
		}
	}

	class doubleClick extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			if ( e.getClickCount() ==2 ) {
				System.out.println("edit =");
			}
		}
		
	}
	
	
	 NCTRMolSketch molsketch = null;
	 /**
	  * Serves both as the viewer's size and as the box that setModel fits molecules into.
	  */
	 Dimension mysize = new Dimension(250,250);
	 JChemPaintViewerOnlyPanel ViewerOnlyPanel;
	 /**
	  * Leaves a 20 percent margin when a structure is fitted into mysize.
	  */
	 static final double paintSizeRatio = 0.8;
	 /**
	  * A null value means no structure, and both search methods return null in that state.
	  */
	 String SMILES =null;
	

}
