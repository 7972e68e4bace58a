package NCTR.app.arraytrack.vs2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree of database contents that acts on its own nodes' double clicks and popup menus. It supplies
 * its toolbar and cell renderer.
 */
public class DatabaseContentsTree extends JTree implements ActionListener, MouseListener,
    MouseMotionListener, Scrollable 
{
    DefaultMutableTreeNode databaseTreeNode;
    private boolean treeStateFullyLoaded;
    Map<String, Long> updateableExpIdsByName;
    protected JButton refreshBtn;

	public boolean getTreeStateWasFullyLoaded() { return treeStateFullyLoaded; }
    public JToolBar getToolBar() 
    {
	JToolBar tb = new JToolBar();	// create tool bar	
	tb.add(refreshBtn);	// refresh tree button

	JButton new_exp_btn = new JButton("New Exp", ImageIcons.getCreateNewDocumentIcon());
	new_exp_btn.setMargin(new Insets(0, 0, 0, 5));
	new_exp_btn.setActionCommand("create exp");
	new_exp_btn.addActionListener(this);

	JButton exp_wizard_btn = new JButton("New Exp", ImageIcons.getCreateNewDocumentIcon());
	exp_wizard_btn.setMargin(new Insets(0, 0, 0, 5));
	exp_wizard_btn.setActionCommand("new exp wizard");
	exp_wizard_btn.addActionListener(this);
	exp_wizard_btn.setToolTipText("The Experiment Wizard for SimpleTox");
	tb.add(exp_wizard_btn);

	JButton analysis_wizard_btn = new JButton("Analysis", ImageIcons.getAnalysisWizardIcon());
	analysis_wizard_btn.setActionCommand("analysis wizard");
	analysis_wizard_btn.addActionListener(this);
	analysis_wizard_btn.setToolTipText("The Data Analysis Wizard");
	tb.add(analysis_wizard_btn);

	JButton view_tox_studies_btn = new JButton("Studies");
        view_tox_studies_btn.setActionCommand("view sdtm studies"); // view sdtm studies
        view_tox_studies_btn.addActionListener(this);
        tb.add(view_tox_studies_btn);
	
	tb.revalidate();
	tb.repaint();
	// A zero minimum size lets a layout shrink the toolbar freely.
	tb.setMinimumSize(new Dimension(0,0));
	
	return tb;
    }


    protected TreeCellRenderer createCellRenderer() {
        DefaultTreeCellRenderer cell_renderer = new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree,
                Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {

                // super sets the text, colours and default icon first. The branches below then
                // only override them.
                super.getTreeCellRendererComponent(tree, value, sel, expanded,
                    leaf, row, hasFocus);

                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                // The root is matched by identity and always gets the database icon.
                if (node == databaseTreeNode) {
                    setIcon(ImageIcons.getDatabaseIcon());
                } else if (node instanceof DatabaseItemTreeNode) {
                    DatabaseItemTreeNode db_item_node =
                        (DatabaseItemTreeNode) node;
                    Icon icon = db_item_node.getIcon();
                    // A null icon keeps the default leaf or folder icon.
                    if (icon != null) setIcon(icon);
		    setToolTipText(db_item_node.getTooltipText());
                } else {
		    // The renderer component is reused for every row, so the tooltip is cleared here.
		    // Without this, a previous item's tooltip would show on plain nodes.
		    setToolTipText("");
		}

                return this;
            }
        };

        return cell_renderer;
    }

    protected void handleDatabaseItemDoubleClick(DatabaseItemTreeNode db_item_node) {
        // sanity check
        if (db_item_node.getExpId() == -1) return;

        if (db_item_node.getArrayRawDataId() != -1) {
             List dataset_descrs = new ArrayList(1);
             // Normalized data wins when present and is passed with 1. Otherwise the raw data id
             // is passed with 0 and no normalization description.
             if (db_item_node.getNormId() != -1) {
                 dataset_descrs.add(new DbDataSetDescr(
                     db_item_node.getNormId(),
                     1,
                     db_item_node.getArrayRawDataDescription(),
                     db_item_node.getNormDescription(),
                     db_item_node.getExpId(), db_item_node.getExpName(),
                     db_item_node.getHybId(), db_item_node.getHybName(),
                     db_item_node.getLabelName(1), db_item_node.getLabelName(2),
                     db_item_node.getSampleName(1), db_item_node.getSampleName(2),
                     db_item_node.getSDTMSampleId(1), db_item_node.getSDTMSampleId(2),
                     db_item_node.getArrayType(),
                     db_item_node.getNumChannels(), db_item_node.getHasBackground()));
             } else if (db_item_node.getArrayRawDataId() != -1) {
                 dataset_descrs.add(new DbDataSetDescr(
                     db_item_node.getArrayRawDataId(),
                     0,
                     db_item_node.getArrayRawDataDescription(), null,
                     db_item_node.getExpId(), db_item_node.getExpName(),
                     db_item_node.getHybId(), db_item_node.getHybName(),
                     db_item_node.getLabelName(1), db_item_node.getLabelName(2),
                     db_item_node.getSampleName(1), db_item_node.getSampleName(2),
                     db_item_node.getSDTMSampleId(1), db_item_node.getSDTMSampleId(2),
                     db_item_node.getArrayType(),
                     db_item_node.getNumChannels(), db_item_node.getHasBackground()));
             }
             // wide data viewer
             ArrayTrackDesk.getSharedInstance().showWideDataViewer(dataset_descrs);
        } else if (db_item_node.getDataCategory() == 1) {
            // open url in browser
            String url;
            // URLs are tried in this order: NMR spectrum, then NMR metabolite, then MS data. If
            // all are null, nothing opens.
            if ((url = db_item_node.getNmrSpectUrl()) == null) {
                if ((url = db_item_node.getNmrMetabUrl()) == null) {
                    url = db_item_node.getMsDataUrl();
                }
            }
            if (url != null) {
                Utils.openBrowser(url);
            }
        } else if (db_item_node.getGeneListName() != null) {
            SignificantGeneData sig = new SignificantGeneData();
            // The modeless window tells the user loading is under way. It is disposed once the
            // list has been displayed.
            Window loading_splash_window =
		Utils.showModelessMessageWindow(
		  ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data....");
	    sig.displayGeneList(db_item_node.getExpId(), db_item_node.getGeneListName());
            loading_splash_window.dispose(); 
        } else if (db_item_node.getHybId() < 0 && db_item_node.getExpId() > 0) {
            // generate internal frame with hybridizations in it
            try {
                // An experiment node without a hybridization opens a frame listing that
                // experiment's hybridizations.
                ArrayList<Long> sel_exps = new ArrayList<Long>();
                sel_exps.add(Long.valueOf(db_item_node.getExpId()));
                HybToxDataPanel hybs_pnl = HybToxDataPanel.createForExps(sel_exps);
                JInternalFrame ifr = new JInternalFrame(
                    "Hybridizations", true, true, true, true);
                ifr.getContentPane().add(hybs_pnl, BorderLayout.CENTER);
                JMenuBar mb =
		  hybs_pnl.getTableScroller().getTable().getMenuBar();
                ifr.getRootPane().setJMenuBar(mb);
                // The frame always opens at the desktop origin with a size of 600 by 500.
                ifr.setBounds(0, 0, 600, 500);
                ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
                ifr.setVisible(true);
            } catch (SQLException se) {
                // If the query fails, the frame is never added to the desktop; the error is only
                // shown to the user.
                se.printStackTrace();
                JOptionPane.showMessageDialog(
                    ArrayTrackDesk.getSharedInstance(),
                    "Error querying for hybridization information:\n" +
		    se.getMessage(), "Error During Query",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    protected void handleSignificantGeneListPopup(
        JPopupMenu popup_menu, final List<SigGeneList> genelist, final List<String> genelist_folders, int pos_x, int pos_y)
	{
	 	// Quotes are escaped before the name is compared with "ANONYMOUS".
	 	String userNameUpper = Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
		 // create popup menu
	    JMenuItem view_mi = new JMenuItem("Open");
	    JMenuItem export_mi = new JMenuItem("Export");
	    JMenuItem saveAs_mi = new JMenuItem("Rename");
	    JMenuItem delete_mi = new JMenuItem("Delete");
	    JMenuItem folder_in_mi = new JMenuItem("Move To (New) Folder");
	    JMenuItem folder_out_mi = new JMenuItem("Move Out Folder");
	    JMenuItem copy_mi = new JMenuItem("Copy Genelist For Pasting Elsewhere");

	    JMenu venn_menu = new JMenu("VennDiagram");
	    
	    JMenu venn_id_menu = new JMenu("By CommonID");
    	JMenuItem venn_mfr_mi = new JMenuItem("Manufacture ID");
    	venn_mfr_mi.setActionCommand("GEN_ID_MFR");
    	
    	JMenuItem venn_locus_mi = new JMenuItem("Locus ID");
    	venn_locus_mi.setActionCommand("LOCUSID");
    	
    	JMenuItem venn_acc_mi = new JMenuItem("GeneBankAcc");
    	venn_acc_mi.setActionCommand("GENEBANKACC");
    	
    	JMenuItem venn_refseq_mi = new JMenuItem("REFSEQ");
    	venn_refseq_mi.setActionCommand("REFSEQ");
    	
    	JMenuItem venn_genename_mi = new JMenuItem("GeneName");
    	venn_genename_mi.setActionCommand("GENENAME");
    	
    	JMenuItem venn_spot_mi = new JMenuItem("Spot ID");
    	venn_spot_mi.setActionCommand("SPOTID");
    	
    	JMenu venn_pathway_menu = new JMenu("By Pathway");
    	JMenuItem venn_kegg_mi = new JMenuItem("By KEGG");
    	venn_kegg_mi.setActionCommand("By KEGG");
    	
    	JMenuItem venn_pathart_mi = new JMenuItem("By PATHART");
    	venn_pathart_mi.setActionCommand("By PATHART");
    	
    	venn_pathway_menu.add(venn_kegg_mi);
    	venn_pathway_menu.add(venn_pathart_mi);
    	
    	JMenuItem venn_go_mi = new JMenuItem("By GeneOntology");
    	venn_go_mi.setActionCommand("By GeneOntology");
    	
    	venn_id_menu.add(venn_mfr_mi);
    	venn_id_menu.add(venn_locus_mi);
    	venn_id_menu.add(venn_genename_mi);
    	venn_id_menu.add(venn_acc_mi);
    	venn_id_menu.add(venn_refseq_mi);
    	venn_id_menu.add(venn_spot_mi);
    	
    	venn_menu.add(venn_id_menu);
    	venn_menu.add(venn_pathway_menu);
    	venn_menu.add(venn_go_mi);
    	
	    popup_menu.add(view_mi);
	    popup_menu.add(export_mi);
    	
	    // Shared by the Open and Venn listeners, so both use the same instance.
	    final SignificantGeneData sgi = new SignificantGeneData();	
	    // Anonymous users only get Open and Export.
	    if(!userNameUpper.equals("ANONYMOUS"))
    	{
    		// Adding the same item again does not duplicate it. Swing removes a component from its
    		// parent before re-adding it, so each edit entry appears once if any list qualifies.
    		for (SigGeneList gl : genelist)
	    	{
	    		// Rename, delete, move and copy are offered only when a selected list's experiment
	    		// id is among the updateable ones. A null map offers none.
	    		if(updateableExpIdsByName != null && updateableExpIdsByName.values().contains(gl.expId()))
		    	{
	    	    	    popup_menu.add(saveAs_mi);
	    	    	    popup_menu.add(delete_mi);
	    	    	    popup_menu.add(folder_in_mi);
	    	    	    popup_menu.add(folder_out_mi);
	    	    	    popup_menu.add(copy_mi);
		    	}
	    	}
    	}
    		
	    // Venn diagrams only for two or three gene lists
	    if (genelist.size() == 2 || genelist.size() == 3)
	    {
	    	popup_menu.add(venn_menu);
	    }
	
	    // Showing the popup before the listeners below are attached is fine. show() does not
	    // block, and clicks are handled only after this method returns.
	    popup_menu.show(this, pos_x, pos_y);

	    // functionality
        view_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { 
            Window loading_splash_window =
		Utils.showModelessMessageWindow(
		  ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data....");
			for (SigGeneList gl : genelist){
	    			sgi.displayGeneList(gl.expId(), gl.name());
			}
            loading_splash_window.dispose(); 
        }});

        export_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { 
            for (SigGeneList gl : genelist){
		    	SignificantGeneData.userExport(gl.expId(), gl.name());
		    }
        }});

	    delete_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
        // One confirmation covers every selected list. Only Yes deletes; No, Cancel or closing the
        // dialog do nothing.
        int answer = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
            "Delete significant gene list from the database permanently?");
        if (answer == JOptionPane.YES_OPTION) {
    	    for (SigGeneList gl : genelist) {
    		    SignificantGeneData.userDelete(gl.expId(), gl.name());
    	    }
        }
        }});

        saveAs_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) { 
    	    for (SigGeneList gl : genelist) {	
        	    // Each list gets its own prompt. Cancelling or entering blank text skips only that
        	    // list.
        	    String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(),
        		"New significant gene list name: ", gl.name());
        	    if (new_name != null && new_name.trim().length() > 0) {
        		SignificantGeneData.userSaveAsNewSig(gl.expId(), gl.name(), new_name, "rename genelist");
        	    }
    	    } 
        }});

	    copy_mi.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
			  // An empty selection is not stored; the user is told to pick lists first.
			  if (genelist.size() > 0) {
				  ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(genelist);
			  } else {
				  JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					  "First choose one or more genelists from the tree on the left!", "Choose Gene List Data",
					  JOptionPane.INFORMATION_MESSAGE);
			  }
	      }
	    });


	    folder_out_mi.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            // An empty folder name takes the lists out of their folder.
            SignificantGeneData.userMoveToFolder(genelist,"");
          }
        });

        folder_in_mi.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            final JComboBox grpBox = new JComboBox();
			grpBox.addItem("--Select--");
			grpBox.addItem("--New");
			// Folder names follow the two marker entries. Index 0, "--Select--", is the neutral
			// choice that line 350 falls back to.
			for(String s:genelist_folders){
		        grpBox.addItem(s);
		    }
            grpBox.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent ae) {
	            	JComboBox o = (JComboBox)ae.getSource();
	                String s = (String)o.getSelectedItem();
	                if(s!=null && s.equals("--New")){
		                String newItem = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(),
		               	    "New Folder Name:");
		                   if(newItem!=null && newItem.trim().length()>0){
		                	   // Selecting the new name fires this listener again, but it no
		                	   // longer equals "--New", so there is no second prompt.
		                	   grpBox.addItem(newItem.trim());
		                	   grpBox.setSelectedItem(newItem.trim());
		                   }else{
		                       // A cancelled or blank name resets to "--Select--", so pressing OK
		                       // afterwards moves nothing.
		                       o.setSelectedIndex(0);
		                   }
	                }
               }
            });
            JPanel grp_panel = new JPanel();
            grp_panel.add(new JLabel("Select Folder:"));
            grp_panel.add(grpBox);
            int answer = JOptionPane.showConfirmDialog(
              	    ArrayTrackDesk.getSharedInstance(),
              	    grp_panel,
              	    "Select Folder for Significant GeneList",
              	    JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                 String folder = grpBox.getSelectedItem().toString().trim();
                 // The marker entries are rejected, so OK without a real folder does nothing.
                 if(folder!=null && !folder.equals("--Select--") && !folder.equals("--New")){
                	SignificantGeneData.userMoveToFolder(genelist,folder);
                 }
            }
          }
        });
	    
	    // One listener serves all nine Venn items. The item's action command set above is what
	    // gets passed on, so renaming a command changes what displayVennDiagram receives.
	    ActionListener venn_action = new ActionListener() 
        {
	        public void actionPerformed(ActionEvent ae) 
	            { 
	            Window loading_splash_window =
		                Utils.showModelessMessageWindow(
		                        ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading data....");
	    		
	            sgi.displayVennDiagram(ae.getActionCommand(), genelist);
		        
	            loading_splash_window.dispose();        	
	            }
        };
        
        venn_mfr_mi.addActionListener(venn_action);
        venn_locus_mi.addActionListener(venn_action);
        venn_acc_mi.addActionListener(venn_action);
        venn_refseq_mi.addActionListener(venn_action);
        venn_genename_mi.addActionListener(venn_action);
        venn_spot_mi.addActionListener(venn_action);
        venn_kegg_mi.addActionListener(venn_action);
        venn_pathart_mi.addActionListener(venn_action);
        venn_go_mi.addActionListener(venn_action);
        
    }

}
