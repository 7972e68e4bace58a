package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.Printable;
import java.io.File;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class InputForm extends JInternalFrame implements ActionListener, InternalFrameListener, Printable
{
	ArrayTrackDesk atdesk;

	JDesktopPane container;
	
	JInternalFrame inframe;

	
	JPanel dataPanel;


	JScrollPane dataTreeScrollPane;

	// File-folder track variables
	File nctrPtcFile;
	/**
	 * Choosers for each protocol start at the file-system root until the user picks a file.
	 */
	String nctrPtcDir = System.getProperty("file.separator");
	String nctrPtcFileName = "";
	File expPtcFile;
	String expPtcDir = System.getProperty("file.separator");
	String expPtcFileName = "";
	File hybPtcFile;
	String hybPtcDir = System.getProperty("file.separator");
	String hybPtcFileName = "";
	File labelPtcFile;
	String labelPtcDir = System.getProperty("file.separator");
	String labelPtcFileName = "";
	File rnaPtcFile;
	String rnaPtcDir = System.getProperty("file.separator");
	String rnaPtcFileName = "";
	File pubPtcFile;
	String pubPtcDir = System.getProperty("file.separator");
	String pubPtcFileName = "";

	/**
	 * Set when the user picks a file for that protocol; nothing in this file clears them.
	 */
	boolean nctrPtcImport = false;
	boolean expPtcImport = false;
	boolean hybPtcImport = false;
	boolean labelPtcImport = false;
	boolean rnaPtcImport = false;
	boolean pubPtcImport = false;

	// Exp DB variables
	JComboBox expNameCombo;
	JTextField nctrPtcField;
	JTextField expPtcField;
	JTextField pubPtcField;
	JTextField rnaPtcField;

	String expName;
	long expID;

	// Labeling DB variables

	JComboBox labelName1Combo;
	JTextField labelPtcField;

	JComboBox sampleName1Combo;
	JComboBox sampleName2Combo;

	// Hyb and Images DB variables

	JComboBox hybNameCombo;

	JTextField hybPtcField;
	
	JButton importDataButton;
	String arrayName;

	long hybID;

	long imageID;

	/**
	 * Maps hybridization name to its id as a Long; values are cast back on lookup.
	 */
	HashMap hybNameIdMap;


	
	/**
	 * Builds the "Data Import" panel once; later calls return early so the importer and its
	 * listeners are not registered twice.
	 */
	protected void setHybDataPanel()
	{		
		// Non-null means the panel is already built; rebuilding would replace the panel other code
		// still holds.
		if ( dataPanel != null)
			return;

		dataPanel = new JPanel();
		dataPanel.setLayout( new BorderLayout() );
		dataPanel.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Data Import", 
				TitledBorder.CENTER, TitledBorder.TOP));

		// add import button
		JPanel buttonPanel = new JPanel();
		
		// add import dialog
		final IntensityDataImporter dataImporter = new IntensityDataImporter( ArrayTrackDesk.getSharedInstance() );
		// After an import finishes, rebuild the tree for whatever hybridization the combo shows at
		// that moment.
		dataImporter.addCompletionActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				if ( hybNameIdMap == null )
					return;
				
				// The selected name must be a key of hybNameIdMap, since the unboxing cast needs a
				// non-null Long.
				String hybname = hybNameCombo.getSelectedItem().toString();
				long hyb_id = ( Long )hybNameIdMap.get( hybname );
				
				updateDataTree( hyb_id );
			}
		} );
				
		importDataButton = new JButton("Import", ImageIcons.getDatabaseImportIcon() );
		importDataButton.setToolTipText("import data file under this hybridization");
		importDataButton.setBackground(Color.green);
		importDataButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Uses the hybID and arrayName fields as they are at click time, not the combo
				// selection.
				dataImporter.importFromUser( hybID, arrayName );
			}
		});
		buttonPanel.add( importDataButton );

		dataPanel.add(buttonPanel, BorderLayout.NORTH);

		// add data tree under this hyb
		JTree dataTree = getDataTree(-1);
		JPanel dataTreePanel = new JPanel();
		dataTreePanel.add(dataTree);

		dataTreeScrollPane = new JScrollPane(dataTreePanel);
		dataTreeScrollPane.setPreferredSize(new Dimension(200, 200));
		dataPanel.setPreferredSize(new Dimension(200, 200));
		dataPanel.add(dataTreeScrollPane, BorderLayout.CENTER);

	}
	
	/**
	 * get the data result tree based on given hybid
	 */
	protected JTree getDataTree(long hyb_id)
	{

		// get tree model
		MyTreeNode data = new MyTreeNode("Data Results", -1);

		// Only positive ids touch the database; anything else gives the empty root.
		if( hyb_id > 0 ) // this a valid hybridization
		{
			try
			{
				// Each nesting level opens its own Statement because re-executing a Statement
				// closes its open ResultSet, which would end the outer loop early.
				Statement stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
				
				ResultSet rs = stmt.executeQuery("SELECT UNIQUE(IMAGEID), IMAGE1FILENAME, SCANTIMEOFFSET FROM HYBIMGRAWNORM WHERE HYBID = " + hyb_id );
				while (rs.next())
				{
					long imageID = rs.getLong(1);
					String imageFileName = rs.getString(2);
					String scan_offset = rs.getString(3);
					
					// getLong returns 0 for SQL NULL, so 0 means the row has no image.
					if (imageID != 0) // there is image file associated with this hyb
					{
						// The "Image:", "Data:" and "Normalized Data:" prefixes are matched by the
						// Delete-key handler in actionPerformed; renaming them breaks deletion.
						String image_label = "Image: "; 
						// A NULL offset leaves the offset part out of the label.
						if (scan_offset != null)
							image_label += "(scan time offset " + scan_offset + ") "; 
						image_label += imageFileName;
						MyTreeNode imageNode = new MyTreeNode(image_label, imageID );
						data.add(imageNode);

						// add raw data file and normalized data under image
						Statement stmt1 = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

						ResultSet rawrs = stmt1.executeQuery("SELECT UNIQUE(ARRAYRAWDATAID), RAWDATAFILENAME, DESCRIPTION FROM HYBIMGRAWNORM " +
								"WHERE IMAGEID=" + imageID );
						while (rawrs.next())
						{
							long rawID = rawrs.getLong(1);
							String rawFileName = rawrs.getString(2);
							String location = rawrs.getString(3);
							
							if (rawID != 0)
							{
								MyTreeNode rawNode = new MyTreeNode( 
										new String("Data: " + "(" + location + ") " + rawFileName ), rawID);
								imageNode.add( rawNode );
								
								// add normalized data 
								int n = 0;
								Statement stmt2 = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();

								ResultSet normrs = stmt2.executeQuery("SELECT normid FROM HYBIMGRAWNORM WHERE arrayrawdataid=" +
										rawID );
								while (normrs.next())
								{
									long normID = normrs.getLong(1);
									if (normID != 0)
									{
										n ++;
										MyTreeNode normNode = new MyTreeNode( 
												new String("Normalized Data: " + n), normID );
										rawNode.add( normNode );
									}
								}
								normrs.close();
								stmt2.close();

							}
						}
						rawrs.close();
						stmt1.close();
					}
				}
				rs.close();
				stmt.close();
			}
			catch (SQLException se)
			{
				// On failure the tree still shows the nodes added before the error.
				JOptionPane.showMessageDialog(inframe, se.getMessage() +
						"Exception when query view HYBIMGRAWNORM for build datatree");
			}
		}

		// establish the model
		JTree tree = new JTree( data );

		// single selection, allow tree to display tips, delete key triggers "f" action
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		ToolTipManager.sharedInstance().registerComponent(tree);
		// Delete sends action command "f" to this form; the handler compares it with ==, which
		// matches because both use the same string literal.
		tree.registerKeyboardAction(this,
				"f",
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Put everything expanded
		TreeNode root = (TreeNode)tree.getModel().getRoot();
		expandAll(tree, new TreePath(root), true);

		return tree;
	}
	
	/**
	 * replace the data tree with the one of the given hyb;
	 * a new tree is added only when hyb_id > 0
	 */
	protected void updateDataTree(long hyb_id)
	{
		// remove data tree
		int count = dataPanel.getComponentCount();
		// Index 0 is the button panel added first, so index 1 is the current tree component.
		if ( count > 1 )
			dataPanel.remove(1);
		
		// add new tree
		if(hyb_id > 0)
		{
			JTree dataTree = getDataTree(hyb_id);
			// The new tree goes in without a scroll pane, so later index-1 lookups see a JTree.
			dataPanel.add(dataTree, BorderLayout.CENTER);
		}

		// Both calls are needed after changing children of a showing container, or the old layout
		// stays on screen.
		dataPanel.revalidate();
		dataPanel.repaint();
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		if ( ae == null )
			return;

		String action = ae.getActionCommand();
		if (action.equals("SummaryForm"))
		{
			JOptionPane.showMessageDialog(inframe, "Under Construction");
		}
		else if (action.equals("ClearForm"))
		{
			clearForm();
		}
		else if (action.equals("PrintForm"))
		{
			labelName1Combo.getPreferredSize();

			doPrint();
		}
		// show the sample form for the selected sample
		else if (action.indexOf("ViewSample") != -1)
		{
			SampleItem s;

			if ( action.equals("ViewSample1"))
				s = (SampleItem) sampleName1Combo.getSelectedItem();
			else
				s = (SampleItem) sampleName2Combo.getSelectedItem();

			// sample is not owned by this experiment
			if ( s.owningExpId() != expID )
			{
				popupSampleForm( s.sampleId() );
			}
			else // sample is owned by this exp
			{
				// new sample is chosen
				if ( s == SampleItem.NEW)
				{
					// -1 asks for an empty form for a new sample.
					popupSampleForm( -1 );
				}
				else if ( s != null && s != SampleItem.SELECT )
				{
					popupSampleForm( s.sampleId() );
				}


			}

		}
		else if (action.equals("DeleteHyb"))
		{
			//get hyb name
			String hybname = hybNameCombo.getSelectedItem().toString();
			// Stays -1 when there is no map, so nothing is deleted.
			long hyb_id = -1;
			if ( hybNameIdMap != null )
				hyb_id = ( Long )hybNameIdMap.get( hybname );

			if ( hyb_id > 0 )
			{
				// confirm first
				int answer = JOptionPane.showConfirmDialog(atdesk, "PERMANENTLY DELETE this hybridization record and the assoicated Image file and data files, " +
						"settings files, and normalized data if any, from the database?");
				// 0 is YES_OPTION; No, Cancel or closing the dialog leaves the records untouched.
				if ( answer == 0)
				{
					deleteHyb( hyb_id );

					// The combo and map are updated only after the database delete, and
					// setSelectedIndex(0) needs at least one item left.
					hybNameCombo.removeItem( hybname );
					hybNameCombo.setSelectedIndex(0);
					hybNameIdMap.remove( hybname );
					clearHybForm(true);
					atdesk.postUpdateDatabaseContentsTree();
				}
				
			}
		}
		else if (action.equals("ImportRawFiles"))
		{
			// no action
		}
		else if (action == "f")  // delete key item in form panel
		{
			// if permission denied
			if ( ! atdesk.canUserUpdate( expID ) )
			{
				JOptionPane.showMessageDialog(inframe,"Permission Denied");
				return;
			}

			if ( hybNameIdMap == null )
			{
				return;
			}

			String hybname = hybNameCombo.getSelectedItem().toString();
			long hyb_id = ( Long )hybNameIdMap.get( hybname );

			// Index 1 must be the JTree put there by updateDataTree for this cast to hold.
			JTree tree = (JTree)dataPanel.getComponent(1);
			MyTreeNode node = (MyTreeNode)tree.getLastSelectedPathComponent();

			if(node == null) return;
			String nodeStr = node.getUserObject().toString();
			// "Normalized Data: n" does not start with "Data:", so the order of these tests does
			// not matter.
			if (nodeStr.startsWith("Image:"))
			{
				// node.id is the imageID, rawID or normID given when the tree was built.
				long id = node.id;
				int answer = JOptionPane.showConfirmDialog(inframe,
						"PERMANENTLY DELETE image file and associated rawdata file, setting files, and normalized data if any from the database?");
				if ( answer == 0 )
				{
					deleteImage( id );

					// update data result tree
					updateDataTree( hyb_id );
				}
			}
			else if (nodeStr.startsWith("Data:"))
			{
				long id = node.id;
				int answer = JOptionPane.showConfirmDialog(inframe,
						"PERMANENTLY DELETE rawdata file, setting files, and associated normalized data if any from the database?");
				if ( answer == 0 )
				{
					deleteRawData( id );

					// update data result tree
					updateDataTree( hyb_id );

				}
			}
			else if (nodeStr.startsWith("Normalized Data:"))
			{
				long id = node.id;
				int answer = JOptionPane.showConfirmDialog(inframe,
						"PERMANENTLY DELETE normalized data from Database?");
				if ( answer == 0)
				{
					deleteNormData( id );

					// update data result tree
					updateDataTree( hyb_id );

				}
			}
		}
		else if (action.equals("import_nctr_protocol"))
		{
			JFileChooser file_dlg = new JFileChooser(nctrPtcDir);
			// Only the NCTR protocol chooser also accepts directories.
			file_dlg.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			file_dlg.setDialogTitle("Select NCTR Protocol Document File for Importing");

			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				nctrPtcFile = file_dlg.getSelectedFile();
				nctrPtcFileName = nctrPtcFile.getName();
				// Remembers the folder so the next chooser for this protocol opens there.
				nctrPtcDir = nctrPtcFile.getParent();

				nctrPtcField.setText(nctrPtcFileName);
				// Only records the choice; this handler writes nothing to the database.
				nctrPtcImport = true;
			}

		}
		else if (action.equals("export_nctr_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			// The placeholder entries must match these exact texts, or an export runs for a
			// placeholder item.
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			// The second argument selects which stored protocol is fetched; each export branch
			// passes its own key.
			Blob blob = getProtocolBlob(exp_id, "nctr_protocol" );
			if (blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(nctrPtcDir);
				file_dlg.setDialogTitle("Select NCTR Protocol Document File for Exporting");
				
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION )
				{
					File sel_file = file_dlg.getSelectedFile();
					// The folder is remembered even if the write below fails.
					nctrPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "NCTR protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_exp_protocol"))
		{
			JFileChooser file_dlg = new JFileChooser(expPtcDir);
			file_dlg.setDialogTitle("Select Experiment Desgin Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				expPtcFile = file_dlg.getSelectedFile();
				expPtcFileName = expPtcFile.getName();
				expPtcDir = expPtcFile.getParent();

				expPtcField.setText(expPtcFileName);
				expPtcImport = true;
			}
		}
		else if (action.equals("export_exp_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			Blob blob = getProtocolBlob(exp_id, "exp_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(expPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					expPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Experiment protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_label_protocol"))
		{
			JFileChooser file_dlg = new JFileChooser(labelPtcDir);
			file_dlg.setDialogTitle("Select Label Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				labelPtcFile = file_dlg.getSelectedFile();
				labelPtcFileName = labelPtcFile.getName();
				labelPtcDir = labelPtcFile.getParent();

				labelPtcField.setText(labelPtcFileName);
				labelPtcImport = true;
			}

		}
		else if (action.equals("export_label_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			Blob blob = getProtocolBlob(exp_id, "label_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(labelPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					labelPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Label protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_hyb_protocol"))
		{
			JFileChooser file_dlg = new JFileChooser(hybPtcDir);
			file_dlg.setDialogTitle("Select Hybridization Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				hybPtcFile = file_dlg.getSelectedFile();
				hybPtcFileName = hybPtcFile.getName();
				hybPtcDir = hybPtcFile.getParent();

				hybPtcField.setText(hybPtcFileName);
				hybPtcImport = true;
			}

		}
		else if (action.equals("export_hyb_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			Blob blob = getProtocolBlob(exp_id, "hyb_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(hybPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					hybPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Hybridization protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_rna_protocol"))
		{
			JFileChooser file_dlg = new JFileChooser(rnaPtcDir);
			file_dlg.setDialogTitle("Select RNA Extraction Protocol Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				rnaPtcFile = file_dlg.getSelectedFile();
				rnaPtcFileName = rnaPtcFile.getName();
				rnaPtcDir = rnaPtcFile.getParent();

				rnaPtcField.setText(rnaPtcFileName);
				rnaPtcImport = true;
			}

		}
		else if (action.equals("export_rna_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") ) {
				return;
			}

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			Blob blob = getProtocolBlob(exp_id, "rna_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(rnaPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if (file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					rnaPtcDir = sel_file.getParent();

					try
					{
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "RNA Extraction protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_pub_protocol"))
		{
			JFileChooser file_dlg = new JFileChooser(pubPtcDir);
			file_dlg.setDialogTitle("Select Manuscript Document File for Importing");
			if (file_dlg.showOpenDialog(container) == JFileChooser.APPROVE_OPTION)
			{
				pubPtcFile = file_dlg.getSelectedFile();
				pubPtcFileName = pubPtcFile.getName();
				pubPtcDir = pubPtcFile.getParent();

				pubPtcField.setText(pubPtcFileName);
				pubPtcImport = true;
			}

		}
		else if (action.equals("export_pub_protocol"))
		{
			expName = ((ExpItem)expNameCombo.getSelectedItem()).getExpName();
			if ( expName == null	||
					expName.equals("--Select--") ||
					expName.equals("--New") )
				return;

			long exp_id = ((ExpItem)expNameCombo.getSelectedItem()).getExpId();
			Blob blob = getProtocolBlob(exp_id, "pub_protocol" );
			if ( blob == null)
			{
				JOptionPane.showMessageDialog(inframe, "No protocol document stored in database");
			}
			else
			{
				JFileChooser file_dlg = new JFileChooser(pubPtcDir);
				file_dlg.setDialogTitle("Select Protocol Document File for Exporting");
				if ( file_dlg.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
				{
					File sel_file = file_dlg.getSelectedFile();
					pubPtcDir = sel_file.getParent();

					try {
						FileUtilities.writeBlobToFile(blob, sel_file, false);
					}
					catch (Exception ioe)
					{
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(inframe, "Publish protocol document failed to export");
					}
				}
			}
		}
		else if (action.equals("import_genelist_protocol"))
		{
			new SignificantGeneData();

			//	must select an experiment
			if (expID != -1)
				SignificantGeneData.importFromUser(expID);
		}
		else if (action.equals("export_genelist_protocol"))
		{
			// gene list export is not implemented
		}
	}


}
