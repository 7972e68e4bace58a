/*
 * Builds a Swing tree of tools under Analysis, Visualization Tools, Quality Tools and
 * Normalization Methods headings, and turns a click on a leaf into the matching action on the
 * shared ArrayTrackDesk. The constructor creates the nodes and keeps each in a field so the click
 * handler can recognise it by identity. It fills the normalization branch from the database
 * through addNormMethods, wraps the root in a model with the root hidden, and expands every row.
 * Clicks arriving within 500 ms of the last accepted click are dropped. Data-driven plots ask the
 * user to choose data sets asynchronously and draw them from a listener callback.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.ANOVAPanel;
import NCTR.app.arraytrack.vs2.analysis.TTestPanel;
import NCTR.app.arraytrack.vs2.analysis.classification.knn.ClassificationFrame;
import NCTR.app.arraytrack.vs2.normalization.NormMethodDescr;
import NCTR.app.arraytrack.vs2.normalization.Normalizations;
import NCTR.app.arraytrack.vs2.viewers.venn.SysToxVennDiagram;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class creates the tools menu.
 */
public class ToolTree
{
	/* Toolbar Tree */
	JTree				toolTree;

	/**
	 * The click handler compares the clicked node against these fields with ==, so each tool needs
	 * its own field. svmNode stays null unless the SVM entry was added, and then it can never
	 * match a clicked node.
	 */
	DefaultMutableTreeNode toolTopNode, visNode,  filterNode, normMethodsNode,
		scatterPlotNode, mixedScatterPlotNode, maPlotNode, 
		virtualArrayImageNode, qualityNode, qualityControlNode, 
		qualityFilteringNode, analysisNode, vennNode, tTestNode,
		tTestFromFileNode, anovaFromFileNode, barChartNode,
		riPlotNode, pvalPlotNode,
		hcaNode, pcaNode, kmeansNode, twowayANOVANode, knnNode, ldaNode, svmNode;

	/**
	 * Normalization leaves, each holding a NormMethodDescr as its user object; the click handler
	 * uses membership in this list to tell a normalization click from the fixed tools.
	 */
	List normMethodNodes;

	ArrayTrackTableManager tblMgr;
	Set tableset;

	/**
	 * Time in milliseconds of the last click that launched anything; it starts at 0, so the first
	 * click always passes the 500 ms check.
	 */
	long lastMouseClickTime;

	/**
	 * This is the constructor.  The analysis and visualization tools are
	 * added to toolTree from here.
	 * @param mgr a reference to the ArrayTackTableManager.
	 */
	public ToolTree( ArrayTrackTableManager mgr ) {
		tblMgr = mgr;
	/* Create a tree that allows one selection at a time. */
		toolTopNode = new DefaultMutableTreeNode( "root" );

		// analysis methods
		toolTopNode.add( analysisNode = new DefaultMutableTreeNode( "Analysis" ) );
		analysisNode.add( tTestFromFileNode = new DefaultMutableTreeNode("T-Test") );
		analysisNode.add( anovaFromFileNode = new DefaultMutableTreeNode("ANOVA") );
		analysisNode.add( twowayANOVANode = new DefaultMutableTreeNode("Two-way ANOVA") );
		analysisNode.add( hcaNode = new DefaultMutableTreeNode("Hierarchical Cluster Analysis") );
		analysisNode.add( pcaNode = new DefaultMutableTreeNode("PCA") );
		analysisNode.add( kmeansNode = new DefaultMutableTreeNode("K-Means") );
		// The SVM leaf exists only when isUserNctrDeveloper() returns true, so its position in the
		// Analysis branch shifts the later entries.
		if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper())
			analysisNode.add( svmNode = new DefaultMutableTreeNode("SVM") );
		analysisNode.add( knnNode = new DefaultMutableTreeNode("K-NN") );
		analysisNode.add( ldaNode = new DefaultMutableTreeNode("Linear Discriminant Analysis") );

		// visualization methods
		toolTopNode.add( visNode = new DefaultMutableTreeNode("Visualization Tools") );
		visNode.add( vennNode = new DefaultMutableTreeNode("VennDiagram") );
		visNode.add( barChartNode = new DefaultMutableTreeNode("BarChart") );
		visNode.add( virtualArrayImageNode = new DefaultMutableTreeNode("Virtual Array Viewer") );
		visNode.add( riPlotNode = new DefaultMutableTreeNode("Rank Intensity Plot") );
		visNode.add( pvalPlotNode = new DefaultMutableTreeNode("P-Value Plot") );
		visNode.add( scatterPlotNode = new DefaultMutableTreeNode("Scatterplot") );
		visNode.add( mixedScatterPlotNode = new DefaultMutableTreeNode("Mixed Scatterplot") );
		visNode.add( maPlotNode = new DefaultMutableTreeNode("MA plot") );

		// quality tools
		toolTopNode.add( qualityNode = new DefaultMutableTreeNode("Quality Tools") );
		qualityNode.add( qualityControlNode = new DefaultMutableTreeNode("Quality Control") );
		qualityNode.add( qualityFilteringNode = new DefaultMutableTreeNode("Quality Filtering") );

		// normalization methods
		toolTopNode.add( normMethodsNode = new DefaultMutableTreeNode("Normalization Methods"));
		// Adds one leaf per method read from the database; if the query fails the heading is still
		// added but has no children.
		addNormMethods( normMethodsNode );

		// Hiding the "root" node makes the four headings show as the top-level rows.
		DefaultTreeModel treeModel = new DefaultTreeModel( toolTopNode );
		toolTree = new JTree( treeModel );
		toolTree.setRootVisible( false );

		// Only one node can be selected at a time, matching the handler's single-node dispatch.
		toolTree.getSelectionModel().setSelectionMode(
		TreeSelectionModel.SINGLE_TREE_SELECTION );

	/*	Register for tooltips */
		ToolTipManager.sharedInstance().registerComponent( toolTree );
		// Registering with the ToolTipManager lets the tree show the tooltips that the custom
		// renderer supplies.
		toolTree.setCellRenderer( new MyIconRenderer() );

		// Add mouse event to tool tree
		MouseListener ml = new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				// Debounce: e.getWhen() is compared with the clock time stored at the last
				// accepted click. A double click fires mouseClicked twice about 200 ms apart, so
				// only the first launches a tool. Rejected clicks do not update the stored time.
				if( e.getWhen() - lastMouseClickTime > 500 ) {
					lastMouseClickTime = System.currentTimeMillis();
					// getRowForLocation returns -1 when the point is not on a row; testing it
					// first ensures selPath is non-null before getLastPathComponent is called.
					int selRow = toolTree.getRowForLocation( e.getX(), e.getY() );
					TreePath selPath = toolTree.getPathForLocation( e.getX(), e.getY() );
					DefaultMutableTreeNode node = null;
					if( selRow != -1 && ((node = (DefaultMutableTreeNode)
							selPath.getLastPathComponent()) != null) ) {
						node.toString();

						// Heading nodes match none of these branches, so clicking them only
						// expands or collapses them.
						if( node == hcaNode ) {
							ArrayTrackDesk.getSharedInstance().doHCA();
						}
						else if( node == svmNode ) {
							ArrayTrackDesk.getSharedInstance().doSVM();
						}
						else if( node == pcaNode ) {
							ArrayTrackDesk.getSharedInstance().doPCA();
						}
						else if( node == kmeansNode ) {
							ArrayTrackDesk.getSharedInstance().doKmeans();
						}
						else if( node == twowayANOVANode) {
							// open the database dialog for two-way anova
							ArrayTrackDesk.getSharedInstance().dbContentsTree.actionPerformed(
								new ActionEvent( this, ActionEvent.ACTION_FIRST, "Two-way ANOVA" ));
						}
						else if( node == knnNode ) {
							// The K-NN and LDA leaves open the same classification frame and
							// differ only in the command string passed to start.
							ClassificationFrame.start( "Build KNN" );
						}
						else if( node == ldaNode ) {
							ClassificationFrame.start( "Build LDA" );
						}
						else if( node == tTestFromFileNode) {
							// Panel construction may throw; catching here prints the stack trace
							// and shows an error dialog instead of letting the exception escape
							// the mouse event.
							try {
								TTestPanel tt_pnl =
									new TTestPanel( ArrayTrackDesk.getSharedInstance() );
								ArrayTrackDesk.getSharedInstance().showComponentInFrame(
									tt_pnl, "T Test" );
							}
							catch( Exception tte ) {
								tte.printStackTrace();
								JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
									"Error creating T-Test panel: " + tte, "Error Creating T-Test",
									JOptionPane.ERROR_MESSAGE );
							}
						}
						else if( node == anovaFromFileNode) {
							try {
								ANOVAPanel anova_pnl =
									new ANOVAPanel( ArrayTrackDesk.getSharedInstance() );
								ArrayTrackDesk.getSharedInstance().showComponentInFrame(
									anova_pnl, "ANOVA Test" );
							}
							catch( Exception ae ) {
								ae.printStackTrace();
								JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
									"Error creating ANOVA panel: " + ae, "Error Creating ANOVA",
									JOptionPane.ERROR_MESSAGE );
							}
						}
						else if( node == vennNode ) {
							// The frame must be added to the desktop pane before SysToxVennDiagram
							// receives it; the diagram's tab at index 1 is then selected.
							JInternalFrame vennFrame = new JInternalFrame( "Venn Diagram",
								true, //resizable
								true, //closable
								true, //maximizable
								true );//iconifiable
							ArrayTrackDesk.getSharedInstance().getDesktopPane().add( vennFrame );
							ArrayTrackDesk.getSharedInstance().toFront();
							SysToxVennDiagram vd = new SysToxVennDiagram(vennFrame);
							(vd.getTabbedPane()).setSelectedIndex(1);
						}
						else if( node == scatterPlotNode ||
							node == maPlotNode ) {
							// Scatterplot and MA plot share this branch and differ only in this
							// string and the dialog title; it is final so the anonymous listener
							// can capture it.
							final String plot_type =
								(node == scatterPlotNode ? "scatterplot" : "MA plot");
							// Called when the asynchronous loading finishes; a null array draws
							// nothing.
							DataSetsLoadingListener data_loading_listener =
								new DataSetsLoadingListener() {
									public void dataLoadingFinished(
											Object src, ArrayData[] array_datas ) {
										if( array_datas != null ) {
											ArrayTrackDesk.getSharedInstance().showScatterPlotsForData( array_datas, plot_type );
										}
									}
								};
							ArrayTrackDesk.getSharedInstance().letUserChooseDataSetsAsync(
								"Choose Data for " + 
								(node == scatterPlotNode ? "Scatterplot" : "MA plot"),
								"Loading plot(s) ...",
								2, false, true, true, false,
								"X data", "Y data",
								7,
								data_loading_listener );
						}
						else if( node == mixedScatterPlotNode ) {
							DataSetsLoadingListener data_loading_listener =
								new DataSetsLoadingListener() {
									public void dataLoadingFinished(
											Object src, ArrayData[] array_datas ) {
										if( array_datas != null ) {
											// More than two sets are rejected with a message. A
											// single set is paired with itself, so a choice [A]
											// becomes [A, A] and A is plotted against A.
											if (array_datas.length > 2)
											{
												Utils.postDialog("You must choose either 1 or 2 datasets for the mixed scatterplot.", "Choose 1 or 2 Datasets", JOptionPane.INFORMATION_MESSAGE);
												return;
											}
											if (array_datas.length==1)
											{
												array_datas = new ArrayData[] {array_datas[0], array_datas[0]};
											}
											ArrayTrackDesk.getSharedInstance().showCrossDataSetScatterPlot( array_datas );
										}
									}
								};
							// Same dialog as the scatterplot branch but with 3 and 6 in place of 2
							// and 7, and a title asking for 1 or 2 datasets; the listener above
							// enforces that limit.
							ArrayTrackDesk.getSharedInstance().letUserChooseDataSetsAsync(
								"Choose 1 or 2 Datasets for Mixed Scatterplot",
								"Loading scatterplot(s) ...",
								3, false, true, true, false,
								"X data", "Y data",
								6,
								data_loading_listener );
						}
						else if( node == riPlotNode ) {
							DataSetsLoadingListener data_loading_listener =
								new DataSetsLoadingListener() {
									public void dataLoadingFinished(
											Object src, ArrayData[] array_datas ) {
										if( array_datas != null ) {
											ArrayTrackDesk.getSharedInstance().showRankIntensityPlotsForData( array_datas );
										}
									}
								};
							ArrayTrackDesk.getSharedInstance().letUserChooseDataSetsAsync(
								"Choose Data for Rank-Intensity Plot",
								"Loading rank intensity plot(s) ...",
								3, false, true, false, false,
								"red channel", "green channel",
								7,
								data_loading_listener );
						}
						else if( node == pvalPlotNode ) {
							DataSetsLoadingListener data_loading_listener =
								new DataSetsLoadingListener() {
									public void dataLoadingFinished(
											Object src, ArrayData[] array_datas ) {
										if( array_datas != null ) {
											ArrayTrackDesk.getSharedInstance().showPValuePlotsForData( array_datas );
										}
									}
								};
							ArrayTrackDesk.getSharedInstance().letUserChooseDataSetsAsync(
								"Choose Data for P-Value Plot",
								"Loading P-value plot(s) ...",
								7, false, false, true, true,
								"ch 1", "ch 2",
								1,
								data_loading_listener );
						}
						else if( node == virtualArrayImageNode) {
							DataSetsLoadingListener data_loading_listener =
								new DataSetsLoadingListener() {
									public void dataLoadingFinished(
											Object src, ArrayData[] array_datas ) {
										if( array_datas != null ) {
											ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData( array_datas );
										}
									}
								};
							ArrayTrackDesk.getSharedInstance().letUserChooseDataSetsAsync(
								"Choose Data for Virtual Array Image",
								"Loading virtual array image(s) ...",
								3, true, true, true, false,
								"red channel", "green channel",
								6,
								data_loading_listener );
						}
						else if( node == barChartNode ) {
							// The splash window is shown only while GeneBarChartInternalFrame is
							// being constructed. The dialog afterwards tells the user which steps
							// to complete before drawing.
							Window loading_splash_window =
								Utils.showModelessMessageWindow(
									ArrayTrackDesk.getSharedInstance().getContentPane(),
									"Loading chart..." );
							GeneBarChartInternalFrame gcif = new GeneBarChartInternalFrame();
							loading_splash_window.dispose();
							JOptionPane.showMessageDialog( gcif,
								"Please go through the following steps on the left panel " +
								"before clicking 'Draw Barchart':\n" +
								"(1) Specify Type of Gene ID\n" +
								"(2) Enter Gene ID\n" +
								"(3) Select Exp & Data Type\n" );
						}
						else if( node == qualityControlNode || node == qualityFilteringNode) {
							// Quality Control passes 2 and Quality Filtering passes 3 as the third
							// argument; everything else is identical.
							DataSourceSelectionDialog dlg = 
								new DataSourceSelectionDialog( 
										ArrayTrackDesk.getSharedInstance(), "Choose Data Source",
										(node == qualityControlNode ? 2 : 3),
										false, false, false, false, null, null, 
										2, true );
							dlg.setVisible( true );
							// Cancelling the dialog ends the click with no further action.
							if( dlg.wasAccepted() ) {
								DatabaseDataSelections data_sels = dlg.getDatabaseDataSelections();
								List dataset_ids = data_sels.databaseDataSetIds();
								List raw_data_ids = new ArrayList();
								Iterator it = dataset_ids.iterator();
								// Counts selected sets that are not raw (type other than 0), so
								// the user can be told how many were dropped.
								int oops_normd_data_count = 0;
								while( it.hasNext() ) {
									DbDataSetId dataset_id = (DbDataSetId) it.next();
									// only raw data sets are supported by the quality tools
									if( dataset_id.dataSetType() == 0 ) {
										// Only the data id, boxed as a Long, is kept for each raw
										// set.
										raw_data_ids.add( new Long(dataset_id.dataId()) );
									}
									else {
										oops_normd_data_count ++;
									}
								}
								// For example, choosing 3 raw and 2 normalized sets passes 3 ids
								// on and warns that "The 2 selected normalized data sets will be
								// ignored". If only normalized sets were chosen, an empty list is
								// still passed on.
								if( oops_normd_data_count > 0 ) {
									JOptionPane.showMessageDialog(
										ArrayTrackDesk.getSharedInstance(),
										"Quality " +
										(node == qualityControlNode ? "Control" : "Filtering") +
										" is only supported for raw\n" +
										"data sets.  The " + oops_normd_data_count + " selected\n" +
										"normalized data sets will be ignored.",
										"Ignoring Normalized Datasets",
										JOptionPane.WARNING_MESSAGE );
								}
								if( node == qualityControlNode ) {
									ArrayTrackDesk.getSharedInstance().showQualityControlPanelsForRawDataSets( raw_data_ids, false );
								}
								else {
									ArrayTrackDesk.getSharedInstance().showQualityFilteringPanelsForRawDataSets( raw_data_ids );
								}
							}
						}
						else if( normMethodNodes != null && normMethodNodes.contains( node ) ) {
							// The descriptor that addNormMethods stored as the node's user object
							// supplies the method name for the normalization prompt.
							NormMethodDescr method_descr =
								(NormMethodDescr) node.getUserObject();
							DataSourceSelectionDialog dlg = 
								new DataSourceSelectionDialog( 
										ArrayTrackDesk.getSharedInstance(), "Choose Data Source",
										3,
										false, false, false, false, null, null, 
										2, true );
							dlg.setVisible( true );
							if( dlg.wasAccepted() ) {
								DatabaseDataSelections data_sels = dlg.getDatabaseDataSelections();
								List<DbDataSetDescr> dset_descrs = data_sels.dbDataSetDescrs();
								// A null or empty selection skips normalization.
								if( dset_descrs != null && dset_descrs.size() > 0 ) {
									Normalizations.promptNormalizeData(
											dset_descrs,
											method_descr.methodName() );
								}
							}
						}
					}
				}
			}
		};
		toolTree.addMouseListener( ml );

		// All nodes are added before this point, so expanding from the root opens every branch.
		TreeNode root = (TreeNode) toolTree.getModel().getRoot();
		Utils.expandAll( toolTree, new TreePath(root), true );
	}

	/**
	 * @return the Tool menu as a tree.
	 */
	public JTree getToolTree(){
		return toolTree;
	}


	/**
	 * Creates normMethodNodes and adds one child of node per applicable normalization method.
	 */
	protected void addNormMethods( DefaultMutableTreeNode node ) {
		// The list is created before the query, so it is non-null and simply empty if the query
		// fails.
		normMethodNodes = new ArrayList();
		try {
			List norm_method_descrs = NormMethodDescr.getApplicableDescrsFromDatabase(
							null, false, false, true );
			Iterator norm_method_it = norm_method_descrs.iterator();
			while( norm_method_it.hasNext() ) {
				NormMethodDescr method_descr =
					(NormMethodDescr) norm_method_it.next();
				DefaultMutableTreeNode method_node =
					new DefaultMutableTreeNode( method_descr.methodShortDescr() );
				// Replaces the short-description String given to the constructor with the
				// descriptor itself, which the click handler casts back to NormMethodDescr.
				method_node.setUserObject( method_descr );
				normMethodNodes.add( method_node );
				node.add( method_node );
			}
		}
		catch( SQLException se ) {
			// The failure is only logged, so the constructor still builds and shows the rest of
			// the tree.
			System.err.println(
				"Couldn't load norm methods menu: " + se );
		}
	}
}
