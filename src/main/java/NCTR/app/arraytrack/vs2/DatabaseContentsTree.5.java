package NCTR.app.arraytrack.vs2;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.cdisc.StudiesPanel;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpPrivilegesEditorSimpleTox;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.Experiment;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
* <p>Description: Loads existing experiments from database and displays them in a tree.</p>
*/
public class DatabaseContentsTree extends JTree implements ActionListener, MouseListener, MouseMotionListener, Scrollable{    

    /**
     * Maps experiment names to the ids the current user may update. Privilege checks read only the
     * values. Null means no experiment is writable.
     */
    Map<String, Long> updateableExpIdsByName;
  
    /**
     * popup menu for tree selections
     * @param mouse_x
     * @param mouse_y
     */
    protected void showPopupMenuForSelections(final int mouse_x, final int mouse_y) {
        // getSelectionPaths returns null when nothing is selected. In that case only the gene-list
        // folder items and "Tree options" can appear.
        final TreePath[] sel_paths = getSelectionPaths();
        final JPopupMenu popup_menu = new JPopupMenu();
        
        if (sel_paths != null && sel_paths.length > 0) {   
            // collected ids for paths for possible easy handling below
            final List<String> sel_gl_folders = new ArrayList<String>();
            final List<SigGeneList> sel_gl_names = new ArrayList<SigGeneList>();
            final List<Long> sel_ms_ids = new ArrayList<Long>();
            
            final List<Long> sel_ms_data_ids = new ArrayList<Long>();
            final List<Long> sel_nmr_ids = new ArrayList<Long>();
            
            final List<Long> sel_nmr_data_ids = new ArrayList<Long>();
            final List<String> sel_nmr_metab_data_names = new ArrayList<String>();
            final List<Long> sel_ard_ids = new ArrayList<Long>();
            final List<Long> sel_norm_ids = new ArrayList<Long>();
            final List<Long> sel_hyb_ids = new ArrayList<Long>(); 
            final List<Long> sel_exp_ids = new ArrayList<Long>();
            final List<Long> involved_exp_ids = new ArrayList<Long>();
            final Set<String> involved_dset_arraytypes = new HashSet<String>();
            final Set<Integer> involved_dset_num_chs = new HashSet<Integer>();

            // set when a selected raw dataset is not a .gpr file
            boolean non_gpr_dataset_encountered = false;
            // Each node lands in exactly one bucket: the first id in this order that is not -1
            // decides it (gene list name, normalized, raw, hybridization, NMR data, NMR, MS data,
            // MS, experiment). A node carrying both a normalized id and a hybridization id is
            // counted only as a normalized dataset. Changing the order changes which menu a mixed
            // selection gets.
            for (int ix = 0; ix < sel_paths.length; ++ix) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) sel_paths[ix].getLastPathComponent();
                if (node instanceof DatabaseItemTreeNode) {
                    final DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode)node;
                    long involved_exp_id = db_item_node.getExpId();
                    final String involved_exp_name = db_item_node.getExpName();
                    // Every database node adds its experiment id here, whatever bucket it falls
                    // into, so the privilege check covers experiments reached through datasets,
                    // hybridizations and gene lists. -1 means the node has no experiment and is
                    // skipped. Duplicates are harmless because only containsAll reads this list.
                    if (involved_exp_id != -1) involved_exp_ids.add(new Long(involved_exp_id));
                    // Special case!  For gene lists, gather up the FOLDERS and NAMES
                    // of all selected gene lists
                    if (db_item_node.getGeneListName() != null) {
                        // walk up to the "Gene Lists" node and collect its top-level folder names
                        TreeNode tn = db_item_node.getParent();
                        // This walks up to the nearest ancestor whose text is exactly "Gene
                        // Lists". A gene list node must therefore sit somewhere below such a node.
                        // The match is on the display string, so renaming that node's label
                        // changes this lookup.
                        while (!tn.toString().equals("Gene Lists"))
                            tn = tn.getParent();
                        // folder
                        for (Enumeration e = tn.children(); e.hasMoreElements();) {
                            final TreeNode n = (TreeNode)e.nextElement();
                            if (!n.isLeaf() && !sel_gl_folders.contains(n.toString()))
                                sel_gl_folders.add(n.toString());
                        }
                        // name
                        sel_gl_names.add(new SigGeneList(involved_exp_id, involved_exp_name, db_item_node.getGeneListName()));
                    }
                    else if (db_item_node.getNormId() != -1) {
                        sel_norm_ids.add(new Long(db_item_node.getNormId()));
                        involved_dset_arraytypes.add(db_item_node.getArrayType());
                        involved_dset_num_chs.add(db_item_node.getNumChannels());
                    }
                    else if (db_item_node.getArrayRawDataId() != -1) {
                        sel_ard_ids.add(new Long(db_item_node.getArrayRawDataId()));
                        // A raw dataset counts as .gpr when ".gpr" appears anywhere in its
                        // lower-cased file name. For example, "Scan1.GPR" and "a.gpr.txt" both
                        // match. A null file name counts as non-.gpr, which hides the quality
                        // control panel and filtering below.
                        if (db_item_node.getRawDataFilename() == null 
                            || db_item_node.getRawDataFilename().toLowerCase().indexOf(".gpr") == -1) 
                                non_gpr_dataset_encountered = true;
                        involved_dset_arraytypes.add(db_item_node.getArrayType());
                        involved_dset_num_chs.add(db_item_node.getNumChannels());
                    }
                    else if (db_item_node.getHybId() != -1) {
                        sel_hyb_ids.add(new Long(db_item_node.getHybId()));
                    }
                    else if (db_item_node.getNmrDataId() != -1) {
                        sel_nmr_data_ids.add(new Long(db_item_node.getNmrDataId()));
                        if (db_item_node.getNmrMetabName() != null) 
                            sel_nmr_metab_data_names.add(db_item_node.getNmrMetabName());
                    }
                    else if (db_item_node.getNmrId() != -1) {
                        sel_nmr_ids.add(new Long(db_item_node.getNmrId()));
                    }
                    else if (db_item_node.getMsDataId() != -1) {
                        sel_ms_data_ids.add(new Long(db_item_node.getMsDataId()));
                    }
                    else if (db_item_node.getMsId() != -1) {
                        sel_ms_ids.add(new Long(db_item_node.getMsId()));
                    }
                    else if (db_item_node.getExpId() != -1) {
                        sel_exp_ids.add(new Long(db_item_node.getExpId()));
                    }
                }
            }//for
            
            // write access to every involved experiment?
            final boolean have_write_privs;
            // The labelled block lets the final flag be assigned exactly once on every path. A
            // null map means no write access anywhere. Otherwise every involved experiment id must
            // appear among the map's values (not its keys). For example, values {5, 7} with
            // involved [5, 5, 7] gives true, and [5, 9] gives false. An empty involved list gives
            // true whenever the map is non-null.
            check : {
                if (updateableExpIdsByName == null) {
                    have_write_privs = false;
                    break check;
                }
                have_write_privs = updateableExpIdsByName.values().containsAll(involved_exp_ids);
                break check;
            }
             
            // Any selected raw, normalized, NMR-data or MS-data node switches to the dataset
            // menus, and other selected kinds are then ignored. For example, one raw dataset plus
            // one hybridization gets the dataset menu, not the hybridization menu. Within this
            // branch NMR data wins over MS data, and both win over microarray datasets.
            if (sel_ard_ids.size() != 0 || sel_norm_ids.size() != 0 || sel_ms_data_ids.size()!=0 || sel_nmr_data_ids.size()!=0) 
            {
                if(sel_nmr_data_ids.size()>0){
                    // The pathway and toxicant library items appear only when at least one
                    // selected NMR data node names a metabolite.
                    if(sel_nmr_metab_data_names.size()>0){
                        JMenuItem pathway_mi = new JMenuItem("Pathway Library", 
                                ImageIcons.getPathwayIcon());
                        pathway_mi.setActionCommand("metabtopathway");                    
                        pathway_mi.addActionListener(this);
                        JMenuItem toxlib_mi = new JMenuItem("Toxicant Library",
                                ImageIcons.getToxLibIcon());
                        toxlib_mi.setActionCommand("metabtotoxlib");
                        toxlib_mi.addActionListener(this);
                        popup_menu.add(pathway_mi);
                        popup_menu.add(toxlib_mi);
                    }
                    
                    // add analysis menu
                    JMenu analysis_menu = new JMenu("Analysis");
                    final JMenuItem export_hca = new JMenuItem("Hierarchical Cluster Analysis", 
                                ImageIcons.getHCAIcon());
                    export_hca.setActionCommand("exportnmrdatatohca");
                    export_hca.addActionListener(this);
                    analysis_menu.add(export_hca);
         
                    final JMenuItem export_pca = new JMenuItem("Principal Component Analysis",
                                ImageIcons.getPCAIcon());
                    export_pca.setActionCommand("exportnmrdatatopca");
                    export_pca.addActionListener(this);
                    analysis_menu.add(export_pca); 
                    
                    JMenuItem export_svm = new JMenuItem("Support Vector Machine"); 
                    export_svm.setActionCommand("exportnmrdatatosvm");
                    export_svm.addActionListener(this);
                    analysis_menu.add(export_svm);
                    
                    JMenuItem export_kmeans = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
                    export_kmeans.setActionCommand("exportnmrdatatokmeans");
                    export_kmeans.addActionListener(this);
                    analysis_menu.add(export_kmeans);
                    
                    popup_menu.add(analysis_menu);
                }
                
                else if(sel_ms_data_ids.size()>0){
                    // add analysis menu for MS
                    JMenu analysis_menu = new JMenu("Analysis");
                    final JMenuItem export_hca = new JMenuItem("Hierarchical Cluster Analysis", 
                                ImageIcons.getHCAIcon());
                    export_hca.setActionCommand("exportmsdatatohca");
                    export_hca.addActionListener(this);
                    analysis_menu.add(export_hca);
              
                    final JMenuItem export_pca = new JMenuItem("Principal Component Analysis",
                                ImageIcons.getPCAIcon());
                    export_pca.setActionCommand("exportmsdatatopca");
                    export_pca.addActionListener(this);
                    analysis_menu.add(export_pca);
                    
                    final JMenuItem export_kmeans = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
                    export_kmeans.setActionCommand("exportmsdatatokmeans");
                    export_kmeans.addActionListener(this);
                    analysis_menu.add(export_kmeans);
                    
                    final JMenuItem export_svm = new JMenuItem("Support Vector Machine");
                    export_svm.setActionCommand("exportmsdatatosvm");
                    export_svm.addActionListener(this);
                    analysis_menu.add(export_svm);
                    
                    popup_menu.add(analysis_menu);
                }
                else{
                    // rename is permitted even on normalized datasets
                    JMenuItem edit_descr_mi = null;
                    // Rename is offered only for exactly one dataset, counting raw and normalized
                    // together, and only with write access. For example, one raw plus one
                    // normalized dataset gives no rename item.
                    if (have_write_privs && sel_ard_ids.size() + sel_norm_ids.size() == 1) {
                        edit_descr_mi = new JMenuItem("Rename");
                        edit_descr_mi.setActionCommand("editdatadescr");
                        edit_descr_mi.addActionListener(this);
                    }   
                    // view data spreadsheet item
                    final String maybe_s = (sel_paths.length > 1 ? "s" : "");
                    final JMenuItem spreadsheet_mi;
                    if (sel_paths.length > 1) {
                        spreadsheet_mi = new JMenuItem("View data sets as wide spreadsheet (datasets side by side)", ImageIcons.getSpreadsheetDataIcon());  
                    }  
                    else {
                        spreadsheet_mi = new JMenuItem("View data set as spreadsheet", ImageIcons.getSpreadsheetDataIcon());
                    }
                    spreadsheet_mi.setActionCommand("widespreadsheet");
                    spreadsheet_mi.addActionListener(this);
                    
                    // 'export' menu
                    final JMenu export_menu = new JMenu("Export");
                    final JMenuItem export_mi = new JMenuItem("Single-platform data as spreadsheet", 
                                ImageIcons.getSpreadsheetDataIcon());
                    export_mi.setActionCommand("exportwidespreadsheet");
                    export_mi.addActionListener(this);
                    // export datasets together as spreadsheet (by gene matching )
                    final JMenuItem export_genematched_data_mi = new JMenuItem("Gene-matched data as spreadsheet (multi-platform OK)", 
                            ImageIcons.getSpreadsheetDataIcon());
                    export_genematched_data_mi.setActionCommand("match geneids between datasets");
                    export_genematched_data_mi.addActionListener(this);
                    JMenuItem export_data_file_mi = new JMenuItem("Original data file" + maybe_s + " or Affy probe-set file" + maybe_s);
                    export_data_file_mi.setActionCommand("fileexport:datafile");
                    export_data_file_mi.addActionListener(this);
                    JMenuItem export_cell_file_mi = new JMenuItem("Affy CEL file" + maybe_s);
                    export_cell_file_mi.setActionCommand("fileexport:cellfile");
                    export_cell_file_mi.addActionListener(this);
                    JMenuItem export_image_file_mi = new JMenuItem("Image file" + maybe_s);
                    export_image_file_mi.setActionCommand("fileexport:imagefile");
                    export_image_file_mi.addActionListener(this);
                    JMenuItem export_settings_file_mi = new JMenuItem("Settings file" + maybe_s);
                    export_settings_file_mi.setActionCommand("fileexport:settingsfile");
                    export_settings_file_mi.addActionListener(this);
                    // export to similar narrow-format spreadsheet
                    JMenuItem narrow_spreadsheet_mi = new JMenuItem("Data in narrow format (datasets one after another)",
                            ImageIcons.getSpreadsheetDataIcon());
                    narrow_spreadsheet_mi.setActionCommand("exportdatanarrowfmt");
                    narrow_spreadsheet_mi.addActionListener(this);
                        
                    // Export JMP Genomics
                    JMenuItem export_jmp_mi = new JMenuItem("JMP/Genomics");
                    export_jmp_mi.setActionCommand("exportojmp");
                    export_jmp_mi.addActionListener(this);
                        
                    // Export Drug            
                    JMenuItem export_drug_mi = new JMenuItem("DrugMatrix");
                    export_drug_mi.setActionCommand("exportodrugmetrix");
                    export_drug_mi.addActionListener(this);
                        
                    // R-interface
                    JMenuItem export_r_interface_mi = new JMenuItem("R-Interface",ImageIcons.getRInterfaceIcon());
                    export_r_interface_mi.setActionCommand("R interface");
                    export_r_interface_mi.addActionListener(this);
                    
                    // Single-platform export needs every selected dataset to share one array type.
                    // The gene-matched export that follows is always offered because it accepts
                    // mixed platforms.
                    if (involved_dset_arraytypes.size() == 1) {
                        export_menu.add(export_mi);
                    }                
                    export_menu.add(export_genematched_data_mi);
                    export_menu.add(export_data_file_mi);
                    export_menu.add(narrow_spreadsheet_mi);
                    export_menu.add(export_cell_file_mi);
                    export_menu.add(export_image_file_mi);
                    export_menu.add(export_settings_file_mi);

                    export_menu.add(export_jmp_mi);
                    export_menu.add(export_drug_mi);
                    export_menu.add(export_r_interface_mi);


                    // correlations menu            
                    final JMenu correlation_menu = new JMenu("Correlations");
                    JMenuItem correlate_mi = null;
                         
                    // correlation matrix
                    final JMenuItem corr_matrix_mi = new JMenuItem("Correlation matrix");
                    corr_matrix_mi.setActionCommand("corr matrix");
                    corr_matrix_mi.addActionListener(this);
                    correlation_menu.add(corr_matrix_mi);
                    
                    // perform correlation analysis between study data / gene expression data 
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {    
                            correlate_mi = new JMenuItem("Correlate study data vs. gene expression data");
                            correlate_mi.setActionCommand("tox correlation");
                            correlate_mi.addActionListener(this);                
                            correlation_menu.add(correlate_mi);                            
                    }                
              
                        // add cross-dataset scatter plot selections
                    final JMenuItem cross_dataset_scatterplot_mi = new JMenuItem("Mixed scatterplot", 
                            ImageIcons.getScatterPlotIcon());
                    if (cross_dataset_scatterplot_mi != null) {
                            cross_dataset_scatterplot_mi.setActionCommand("crossdatasetsplot");
                            cross_dataset_scatterplot_mi.addActionListener(this);
                            correlation_menu.add(cross_dataset_scatterplot_mi);
                    }
                    
                    JMenuItem simple_scatterplots_mi = null;
                    JMenuItem ratio_vs_gavg_scatterplots_mi = null;
                    // Scatterplots and MA plots appear only when no selected dataset is
                    // single-channel. For example, channel counts {2} show them, while {1, 2}
                    // hides them. The size check keeps an empty set from qualifying.
                    if (involved_dset_num_chs.size() > 0 && !involved_dset_num_chs.contains(1)) {
                        simple_scatterplots_mi = new JMenuItem("Scatterplot" + maybe_s + " for data", 
                                ImageIcons.getScatterPlotIcon());
                        simple_scatterplots_mi.setActionCommand("splotsimple");
                        simple_scatterplots_mi.addActionListener(this);                    
                        ratio_vs_gavg_scatterplots_mi = new JMenuItem("MA plot" + maybe_s + " for data", 
                                ImageIcons.getMAPlotIcon());
                        ratio_vs_gavg_scatterplots_mi.setActionCommand("splotratiovsgavg");
                        ratio_vs_gavg_scatterplots_mi.addActionListener(this);                    
                    }
                        
                    JMenuItem barchart_mi = new JMenuItem("BarChart", 
                            ImageIcons.getBarChartIcon());
                    barchart_mi.setActionCommand("bar chart");
                    barchart_mi.addActionListener(this);
                                        
                    JMenuItem varray_mi = new JMenuItem("Virtual array image" + maybe_s + " for data",
                            ImageIcons.getArrayIcon());
                    varray_mi.setActionCommand("varray");
                    varray_mi.addActionListener(this);
                    
                    // add RankIntensityPlot
                    JMenuItem rank_intensity_plot_mi = new JMenuItem("Rank intensity plot" + maybe_s + " for data", 
                            ImageIcons.getRankIcon());
                    rank_intensity_plot_mi.setActionCommand("riplot");
                    rank_intensity_plot_mi.addActionListener(this);
                    
                    // actual array image, developers only
                    JMenuItem actual_array_img_mi = null;
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        actual_array_img_mi = new JMenuItem("Actual array image" + maybe_s + " for data <<Dev. Only>>",  
                                ImageIcons.getArrayIcon());
                    }
                    if (actual_array_img_mi != null) {
                        actual_array_img_mi.setActionCommand("actualarrayimage");
                        actual_array_img_mi.addActionListener(this);                    
                    }
                    
                    // cross-dataset filter and list creation
                    final JMenuItem data_filtering_genelist_creation_mi = new JMenuItem("Create gene list by data filtering");
                    data_filtering_genelist_creation_mi.setActionCommand("gl by data filtering");
                    data_filtering_genelist_creation_mi.addActionListener(this);
                    
                    // quality control panel and filtering only when no normalized
                    // and no non-.gpr raw data are in the selection
                    final JMenu qc_menu = new JMenu("Quality control");
                    // The quality control panel and quality filtering work only on raw .gpr data,
                    // so both disappear if any normalized dataset or any non-.gpr raw dataset is
                    // selected.
                    final JMenuItem qc_pnl_mi = (sel_norm_ids.size() > 0 || non_gpr_dataset_encountered) ? 
                        null : new JMenuItem("Quality control panel");
                    if (qc_pnl_mi != null) {
                        qc_pnl_mi.setActionCommand("qc");
                        qc_pnl_mi.addActionListener(this);
                        qc_menu.add(qc_pnl_mi);
                    }
                    
                    final JMenuItem quality_filtering_mi = (sel_norm_ids.size() > 0 || non_gpr_dataset_encountered) ? 
                        null : new JMenuItem("Quality filtering", 
                                ImageIcons.getQualityFilteringIcon());
                    if (quality_filtering_mi != null) {
                        quality_filtering_mi.setActionCommand("qf");
                        quality_filtering_mi.addActionListener(this);
                        qc_menu.add(quality_filtering_mi);
                    }                    
                    // add spot presence report to QC menu
                    JMenuItem spot_presence_counts_report_mi = new JMenuItem("Spot presence counts by sample");  
                    spot_presence_counts_report_mi.setActionCommand("maqc presence by sample report");
                    spot_presence_counts_report_mi.addActionListener(this);
                    qc_menu.add(spot_presence_counts_report_mi);
                                               
                    JMenu studies_menu = null;
                    
                    // add 'viewer/edit SDTM studies' menu item
                    JMenuItem show_sdtm_obs_mi = new JMenuItem("View/Edit studies");
                    show_sdtm_obs_mi.setActionCommand("view sdtm studies");
                    show_sdtm_obs_mi.addActionListener(this);
                    
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        studies_menu = new JMenu("Studies");
                        
                        // perform correlation analysis between study data / gene expression data                       
                        correlate_mi = new JMenuItem("Correlate study data vs. gene expression data");
                        correlate_mi.setActionCommand("tox correlation");
                        correlate_mi.addActionListener(this);
                        
                        studies_menu.add(show_sdtm_obs_mi);
                        studies_menu.add(correlate_mi);
                    }
                    
                    // analysis menu
                    final JMenu analysis_menu = new JMenu("Analysis");
                                        
                    //Statistics Tests
                    JMenuItem stat_test_header = new JMenuItem("Statistics Tests");
                   
                    // A disabled item in bold serves as a non-clickable section heading inside the
                    // Analysis menu. The same font is reused for the later headings.
                    Font headerFont = new Font("Arial", Font.BOLD, 14);
                    stat_test_header.setFont(headerFont);
                    stat_test_header.setEnabled(false);
                    analysis_menu.add(stat_test_header);
                    analysis_menu.addSeparator();
                    
                    //t-Test ANOVA
                    final JMenuItem ttest_toxsel_mi = new JMenuItem("T-Test/ANOVA",
                            ImageIcons.getANOVA3MeansIcon());
                    analysis_menu.add(ttest_toxsel_mi);
                    ttest_toxsel_mi.setActionCommand("toxdata sig test");
                    ttest_toxsel_mi.addActionListener(this);
                    //t-Test SAM        
                    final JMenuItem samtest_toxsel_mi = new JMenuItem("SAM-Test",
                            ImageIcons.getSAMTestIcon());
                    
                    analysis_menu.add(samtest_toxsel_mi);
                    samtest_toxsel_mi.setActionCommand("toxdata sig SAMtest");
                    samtest_toxsel_mi.addActionListener(this); 
                    // two-way ANOVA
                    final JMenuItem twowayANOVA = new JMenuItem("Two-way ANOVA",
                           new ImageIcon(getClass().getResource("analysis/twowayANOVA/images/twowayANOVA.gif")));
                    if (twowayANOVA != null) {
                        twowayANOVA.setActionCommand("Two-way ANOVA");
                        twowayANOVA.addActionListener(this);
                        analysis_menu.add(twowayANOVA);
                        
                    }
                    
                    //t-Test with customized options
                    final JMenuItem ttest_customized_mi = new JMenuItem("T-Test with custom data options",
                            ImageIcons.getTTestIcon());
                    analysis_menu.add(ttest_customized_mi);
                    ttest_customized_mi.setActionCommand("ttest custom source opts");
                    ttest_customized_mi.addActionListener(this);
          
                    // customized ANOVA
                    
                    final JMenuItem anova_cust_mi = new JMenuItem("ANOVA with custom data options",
                            ImageIcons.getANOVAIcon());
                    analysis_menu.add(anova_cust_mi);
                    anova_cust_mi.setActionCommand("anova custom source opts");
                    anova_cust_mi.addActionListener(this);
                            
                    // experimental elements
                    JMenuItem maqc_pairwise_ttests_mi = null;
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        maqc_pairwise_ttests_mi = new JMenuItem("Do pairwise t-test combinations <<Dev. Only>>");
                    }
                    if (maqc_pairwise_ttests_mi != null) {
                        maqc_pairwise_ttests_mi.setActionCommand("maqc pairwise t-test combinations");
                        maqc_pairwise_ttests_mi.addActionListener(this);                    
                        analysis_menu.add(maqc_pairwise_ttests_mi);
                    }
                    
                    analysis_menu.addSeparator();
                    
                    //pattern discovery
                    JMenuItem pattern_disc_header = new JMenuItem("Pattern Discovery");
                   
                    pattern_disc_header.setFont(headerFont);
                    pattern_disc_header.setEnabled(false);
                    analysis_menu.add(pattern_disc_header);
                    
                    analysis_menu.addSeparator();
                    
                    // HCA
                    final JMenuItem export_hca = new JMenuItem("Hierarchical Cluster Analysis", 
                                ImageIcons.getHCAIcon());
                    export_hca.setActionCommand("exportdatatohca");
                    export_hca.addActionListener(this);
                    analysis_menu.add(export_hca);
              
                    // PCA
                    final JMenuItem export_pca = new JMenuItem("Principal Component Analysis",
                                ImageIcons.getPCAIcon());
                    export_pca.setActionCommand("exportdatatopca");
                    export_pca.addActionListener(this);
                    analysis_menu.add(export_pca);
                   
                    // model-building / prediciton menu options
                    JMenuItem svm_mi  = null;
                    JMenuItem knn_mi  = null;
                    JMenuItem lda_mi  = null;
                    JMenuItem nmc_mi  = null;
                    JMenuItem mysvm_mi = null;
                    
                    // K-Means
                    JMenuItem export_kmeans = new JMenuItem("K-Means", ImageIcons.getKmeansIcon());
                    if (export_kmeans != null) {
                        export_kmeans.setActionCommand("exportdatatokmeans");
                        export_kmeans.addActionListener(this);
                        analysis_menu.add(export_kmeans);                    
                    }                                     
                    analysis_menu.addSeparator();
                                        
                    
                    JMenuItem model_header = new JMenuItem("Model Prediction");   
                    model_header.setFont(headerFont);
                    model_header.setEnabled(false);
                    analysis_menu.add(model_header);
                    
                    analysis_menu.addSeparator();
                    
                    // KNN
                    knn_mi  = new JMenuItem("K-Nearest Neighbors", ImageIcons.getKnnIcon());
                    knn_mi.setActionCommand("exportdatatoknn");
                    knn_mi.addActionListener(this);
                    analysis_menu.add(knn_mi);
                    // LDA
                    lda_mi  = new JMenuItem("Linear Discriminant Analysis", ImageIcons.getLdaIcon());
                    lda_mi.setActionCommand("exportdatatolda");
                    lda_mi.addActionListener(this);
                    analysis_menu.add(lda_mi);
                    
                    if (ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
                        svm_mi  = new JMenuItem("Support Vector Machine <dev. only>",
                                ImageIcons.getImageIcon("svmicon.gif"));
                        svm_mi.setActionCommand("exportdatatosvm");
                        svm_mi.addActionListener(this);
                        analysis_menu.add(svm_mi);
                    
                        nmc_mi = new JMenuItem("Nearest Mean Centroids", ImageIcons.getKnnIcon()); // same icon
                        nmc_mi.setActionCommand("exportdatatonmc");
                        nmc_mi.addActionListener(this);
                        // The nearest-mean-centroid and kernlab SVM items are built for every
                        // developer, but they are added to the menu only for a single hard-coded
                        // upper-cased user name. The kernlab item also requires that R library to
                        // be installed locally.
                        if(ArrayTrackDesk.getSharedInstance().getUserNameUpper().equals("JDOE")){
                            analysis_menu.add(nmc_mi);
                        }
                        

                        if(BioCInstaller.isLocalLibraryInstalled("kernlab")){
                            mysvm_mi = new JMenuItem("Support Vector Machine", ImageIcons.getKnnIcon());
                            mysvm_mi.setActionCommand("exportdatatomysvm");
                            mysvm_mi.addActionListener(this);
                            if(ArrayTrackDesk.getSharedInstance().getUserNameUpper().equals("JDOE")){
                                analysis_menu.add(mysvm_mi);
                            }
                        }
                    }
                    
                    // Normalizing, copying and duplicating all require raw datasets and no
                    // normalized ones in the selection. Duplicating additionally requires write
                    // access to every involved experiment.
                    final boolean can_normalize = (sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0);
                    final JMenuItem normalize_mi = !can_normalize ? null : 
                        new JMenuItem("Normalize", ImageIcons.getNormIcon());
                    if (normalize_mi != null) {
                        normalize_mi.setActionCommand("normalize");
                        normalize_mi.addActionListener(this);
                    }
                    
                    final JMenuItem copy_rawdata_mi = (sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0) ? 
                        new JMenuItem("Copy data set" + maybe_s + " for pasting elsewhere") : null;
                    if (copy_rawdata_mi != null) {
                        copy_rawdata_mi.setActionCommand("copyrawdata");
                        copy_rawdata_mi.addActionListener(this);
                    }
                    final JMenuItem dup_rawdata_mi = (have_write_privs && sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0) ? 
                        new JMenuItem("Create duplicate data set" + maybe_s) : null;
                    if (dup_rawdata_mi != null) {
                        dup_rawdata_mi.setActionCommand("duplicaterawdata");
                        dup_rawdata_mi.addActionListener(this);
                    }
                    final JMenu visualizations_menu = new JMenu("Visualizations");

                    popup_menu.add(spreadsheet_mi);
                    popup_menu.add(export_menu);
                    if(analysis_menu!=null){
                        popup_menu.add(analysis_menu);
                    }
                    popup_menu.add(visualizations_menu);
                    visualizations_menu.add(varray_mi);    
                    if (actual_array_img_mi != null)
                        visualizations_menu.add(actual_array_img_mi);
                    visualizations_menu.add(rank_intensity_plot_mi);
                    
                    if(barchart_mi != null)
                        visualizations_menu.add(barchart_mi);
                    
                    if (actual_array_img_mi != null)
                        visualizations_menu.add(actual_array_img_mi);
                    visualizations_menu.add(rank_intensity_plot_mi);
                    if(barchart_mi != null)
                        visualizations_menu.add(barchart_mi);
                    
                    popup_menu.add(correlation_menu);
                    if (simple_scatterplots_mi != null)
                        correlation_menu.add(simple_scatterplots_mi);
                    if (ratio_vs_gavg_scatterplots_mi != null)
                        correlation_menu.add(ratio_vs_gavg_scatterplots_mi);
                    
                    popup_menu.addSeparator();
                    // CEL-to-probe-set conversion needs raw datasets only, all of one array type,
                    // and that type recognised as Affymetrix by IntensityDataImporter. No action
                    // command is set, so Swing reports the item's label text as the command, and
                    // changing this label changes what actionPerformed receives.
                    if (sel_ard_ids.size() > 0 && sel_norm_ids.size() == 0
                        && involved_dset_arraytypes.size() == 1
                        && IntensityDataImporter.isAffyArrayType(involved_dset_arraytypes.iterator().next())) {
                        final JMenuItem convert_cels_to_probesets = new JMenuItem("Convert Affy CEL files to probe sets");
                        convert_cels_to_probesets.addActionListener(this);
                        popup_menu.add(convert_cels_to_probesets);
                    }
                                   
                    popup_menu.add(data_filtering_genelist_creation_mi);
                    if (normalize_mi != null) popup_menu.add(normalize_mi);
                    // The spot presence report is always added to the QC menu, so this menu always
                    // has at least one item.
                    if (qc_menu.getItemCount() > 0) popup_menu.add(qc_menu);
                    popup_menu.addSeparator();
                    if (edit_descr_mi != null) popup_menu.add(edit_descr_mi);
                    if (dup_rawdata_mi != null) popup_menu.add(dup_rawdata_mi);
                    if (copy_rawdata_mi != null) popup_menu.add(copy_rawdata_mi);
                    // Developers get a "Studies" submenu holding both the study viewer and the
                    // correlation item. Everyone else gets the study viewer directly in the popup.
                    if(studies_menu != null)
                        popup_menu.add(studies_menu);
                    else
                        popup_menu.add(show_sdtm_obs_mi);
                }
            }
            else {
                // The single-experiment menu requires exactly one experiment node and no
                // hybridization, NMR or gene list nodes. The experiment id captured below is
                // shared by the gene list listeners.
                if (sel_hyb_ids.size() == 0 && sel_nmr_ids.size() == 0 && sel_gl_names.size() == 0
                        && sel_exp_ids.size() == 1) {
                    // single experiment node
                    final long exp_id = sel_exp_ids.get(0).longValue();
                    if (have_write_privs) {
                        JMenuItem ff_import_mi = new JMenuItem("Batch Import Data - SimpleTox");
                        ff_import_mi.setActionCommand("ffimporter");
                        ff_import_mi.addActionListener(this);
                        popup_menu.add(ff_import_mi);
                        JMenuItem bulk_import_mi = new JMenuItem("Batch Import Data");
                        bulk_import_mi.setActionCommand("batch import with selected exp");
                        bulk_import_mi.addActionListener(this);
                        popup_menu.add(bulk_import_mi);
                        popup_menu.addSeparator();
                    }
                    
                    // dataset selection
                    JMenu select_dsets_menu = new JMenu("Select datasets");
                    popup_menu.add(select_dsets_menu);
                    JMenuItem select_all_raw_mi = new JMenuItem("Select raw datasets");
                    select_all_raw_mi.setActionCommand("raw");
                    select_all_raw_mi.addActionListener(this);
                    select_dsets_menu.add(select_all_raw_mi);
                    JMenuItem select_all_normalized_mi = new JMenuItem("Select normalized datasets");
                    select_all_normalized_mi.setActionCommand("normalized");
                    select_all_normalized_mi.addActionListener(this);
                    select_dsets_menu.add(select_all_normalized_mi);
                    JMenuItem select_any_mi = new JMenuItem("Select any datasets");
                    select_any_mi.setActionCommand("any");
                    select_any_mi.addActionListener(this);
                    select_dsets_menu.add(select_any_mi);
                    
                    // gene lists
                    JMenu sig_gene_menu = new JMenu("Gene Lists");
                    JMenuItem sig_gene_import_mi = new JMenuItem("Import");
                    JMenuItem sig_gene_export_mi = new JMenuItem("Export");
                    JMenuItem sig_gene_delete_mi = new JMenuItem("Delete");
                    JMenuItem sig_gene_display_mi = new JMenuItem("Display");
                    sig_gene_menu.add(sig_gene_display_mi);
                    sig_gene_menu.add(sig_gene_import_mi);
                    sig_gene_menu.add(sig_gene_export_mi);
                    if (have_write_privs) {
                        sig_gene_menu.add(sig_gene_delete_mi);
                    }
                    // The gene list clipboard is shared through ArrayTrackDesk. The paste listener
                    // checks write access again at click time against the map current then, and
                    // clears the clipboard only after a permitted paste.
                    final List glist_to_copy = ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy();
                    if (glist_to_copy != null && glist_to_copy.size() > 0) {
                        JMenuItem paste_mi = new JMenuItem("Paste Sig. Gene List");
                        sig_gene_menu.add(paste_mi);
                        paste_mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                if (updateableExpIdsByName != null &&
                                   updateableExpIdsByName.values().contains(exp_id)) {
                                    SignificantGeneData.userSaveBatchAsNewSigAsync(glist_to_copy, exp_id, "", "new genelist");
                                    ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
                                }
                                else noWritePrivsMsg();
                            }
                        });
                    }
                    popup_menu.add(sig_gene_menu);
                    // One SignificantGeneData instance is shared by the Display listener for this
                    // menu.
                    final SignificantGeneData sgi = new SignificantGeneData();
                    if (sig_gene_import_mi != null) {
                        sig_gene_import_mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                SignificantGeneData.importFromUser(exp_id);
                            }
                        });
                    }
                    sig_gene_export_mi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            SignificantGeneData.userExport(exp_id, null);
                        }
                    });
                    sig_gene_delete_mi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            SignificantGeneData.userDelete(exp_id, null);
                        }
                    });
                    sig_gene_display_mi.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            sgi.displayGeneList(exp_id, null);
                        }
                    });
                    
                    JMenuItem show_hybs_info_mi = new JMenuItem("Show experiment design");
                    show_hybs_info_mi.setActionCommand("show hybs spreadsheet");
                    show_hybs_info_mi.addActionListener(this);
                    popup_menu.add(show_hybs_info_mi);
                    JMenuItem match_flip_dye_hyb_pairs_mi = new JMenuItem("Show dye-flip pairs");
                    match_flip_dye_hyb_pairs_mi.setActionCommand("showpossibleflipdyepairs");
                    match_flip_dye_hyb_pairs_mi.addActionListener(this);
                    popup_menu.add(match_flip_dye_hyb_pairs_mi);
                    popup_menu.addSeparator();
                    
                    // studies of this experiment
                    JMenu open_study_for_exp_mi = new JMenu("Open Study");
                    popup_menu.add(open_study_for_exp_mi);
                    JMenuItem view_edit_study_for_exp_mi = new JMenuItem("View/Eidt Study Info");
                    view_edit_study_for_exp_mi.setActionCommand("view sdtm studies for selected experiment");
                    view_edit_study_for_exp_mi.addActionListener(this);
                    open_study_for_exp_mi.add(view_edit_study_for_exp_mi);
                    JMenuItem study_obs_for_exp_mi = new JMenuItem("View Experiment Observations");
                    study_obs_for_exp_mi.setActionCommand("view sdtm studies obs for selected experiment");
                    study_obs_for_exp_mi.addActionListener(this);
                    open_study_for_exp_mi.add(study_obs_for_exp_mi);
                    
                    JMenuItem property_exp_node_mi = new JMenuItem("View/Edit Experiment Info");
                    popup_menu.add(property_exp_node_mi);
                    property_exp_node_mi.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // The listener reads the selection at click time and uses the
                                    // first selected path. It relies on the selection still being
                                    // the experiment node the menu was built for.
                                    final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                            getSelectionPath().getLastPathComponent();
                                    final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
                                    final String hyb_name = ((DatabaseItemTreeNode)exp_node).getHybName();
                                    Window loading_splash_window = Utils.showModelessMessageWindow(
                                            ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading form....");
                                    final InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(), true, false);
                                    // The splash window closes once the form is constructed,
                                    // before the experiment loads.
                                    loading_splash_window.dispose();
                                    form.loadExp(exp_id);
                                    if (hyb_name != null) {
                                        form.hybNameCombo.setSelectedItem(hyb_name);
                                    }
                                }
                            });
                    
                    // Rename, paste of raw datasets and paste of gene lists all require write
                    // access. Rename is additionally hidden from read-only users, while the paste
                    // items are not.
                    if (have_write_privs) {
                        JMenuItem edit_expname_node_mi = new JMenuItem("Rename");
                        if (!ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
                            popup_menu.add(edit_expname_node_mi);
                        }
                        final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                getSelectionPath().getLastPathComponent();
                        final String exp_name = ((DatabaseItemTreeNode)exp_node).getExpName();
                        
                        // paste previously copied raw data sets
                        final List ards_to_copy = ArrayTrackDesk.getSharedInstance().getRawDataSetsToCopy();
                        // The label shows the clipboard count. For example, three copied sets read
                        // "Paste 3 raw data sets".
                        if (ards_to_copy != null) {
                            final String maybe_s = (ards_to_copy.size() > 1 ? "s" : "");
                            JMenuItem paste_rawdata_mi = new JMenuItem("Paste " + ards_to_copy.size() + " raw data set" + maybe_s);
                            paste_rawdata_mi.setActionCommand("pasterawdata");
                            paste_rawdata_mi.addActionListener(this);
                            popup_menu.add(paste_rawdata_mi);
                        }
                        
                        // Unlike the paste item in the gene list submenu, this one is gated only
                        // by the privilege flag computed at menu-build time. It saves into the
                        // folder "pasted genelists" and clears the clipboard, so each copy pastes
                        // once.
                        if (ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy() != null) {
                            JMenuItem paste_gl_mi = new JMenuItem("paste gene list");
                            paste_gl_mi.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    final String folder_name = "pasted genelists";
                                    new SignificantGeneData();
                                    SignificantGeneData.userSaveBatchAsNewSigAsync(
                                            ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy(), exp_id, folder_name, "new genelist");
                                    ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
                                }
                            });
                            popup_menu.add(paste_gl_mi);
                        }
                        
                        edit_expname_node_mi.addActionListener(
                                new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent ae) {
                                        // prompt for new name - and if one is provided, update
                                        final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New Experiment Name: ", exp_name);
                                        // Cancel returns null and a blank name is ignored. The
                                        // tree reloads only when updateName reports success.
                                        if (new_name != null && new_name.trim().length() > 0 &&
                                                updateName(exp_id, new_name, "exp")) loadFromDatabase();
                                    }
                                });
                    }
                    
                    // Delete and Edit Privileges are always shown. Delete checks the privilege
                    // flag only when clicked, and then reports the refusal.
                    JMenuItem del_exp_node_mi = new JMenuItem("Delete Experiment");
                    JMenuItem edit_privileges_node_mi = new JMenuItem("Edit Privileges");
                    popup_menu.add(del_exp_node_mi);
                    popup_menu.add(edit_privileges_node_mi);
                    
                    del_exp_node_mi.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    if (!have_write_privs) {
                                        JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                "Sorry, you do not have permission to delete this experiment");
                                    }
                                    else {
                                        int n = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
                                                "<html><body>Are you sure to delete the experiment and all of its related data? <br><font color=blue>PERMANENTLY DELETE this experiment record will delete all of its assoicated Samples and Hybridization records from Database<br> including Image files, rawdata files, setting files, and normalized data if it has </font></body></html>",
                                                "Delete Experiment", JOptionPane.YES_NO_CANCEL_OPTION);
                                        // Only YES proceeds. NO, CANCEL and closing the dialog do
                                        // nothing.
                                        if (n == JOptionPane.YES_OPTION) {
                                            Window loading_splash_window = Utils.showModelessMessageWindow(
                                                    ArrayTrackDesk.getSharedInstance().getContentPane(), "Deleting experiment....");
                                            try {
                                                final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                                        getSelectionPath().getLastPathComponent();
                                                final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
                                                final String exp_name = ((DatabaseItemTreeNode)exp_node).getExpName();
                                                final String exp_owner = ((DatabaseItemTreeNode)exp_node).getExpOwner();
                                                Experiment exp_del = new Experiment(exp_id, exp_name, exp_owner);
                                                // The referenced studies are collected before the
                                                // experiment is deleted. If exactly one study was
                                                // referenced, the user is then offered deleting that
                                                // study too.
                                                Set<Long> refd_studies = exp_del.getReferencedStudies();
                                                if (exp_del != null) {
                                                    exp_del.deleteExp();
                                                    ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                                                    loading_splash_window.dispose();
                                                    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                            "Experiment " + exp_del.getEXPTITLE() + " has been deleted");
                                                    // offer to delete a study only this experiment referenced
                                                    if (refd_studies.size() == 1) {
                                                        StudiesPanel.promptDeleteStudies(refd_studies);
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {
                                                loading_splash_window.dispose();
                                                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                                        "Error deleting the experiment:\r\n" + ex.getMessage());
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                    
                    edit_privileges_node_mi.addActionListener(
                            new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    final DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)
                                            getSelectionPath().getLastPathComponent();
                                    final long exp_id = ((DatabaseItemTreeNode)exp_node).getExpId();
                                    final String exp_name = ((DatabaseItemTreeNode)exp_node).getExpName();
                                    final String exp_owner = ((DatabaseItemTreeNode)exp_node).getExpOwner();
                                    Experiment exp_admin = new Experiment(exp_id, exp_name, exp_owner);
                                    ExpPrivilegesEditorSimpleTox epest = new ExpPrivilegesEditorSimpleTox(exp_admin);
                                    // The privileges editor is opened by calling its own
                                    // actionPerformed with no event.
                                    epest.actionPerformed(null);
                                }
                            });
                }
                
                else if (sel_gl_names.size() > 0) {
                    handleSignificantGeneListPopup(popup_menu, sel_gl_names, sel_gl_folders, mouse_x, mouse_y);
                }
                else if (sel_hyb_ids.size() == 1 ) 
                {    
                    if (have_write_privs)
                    {
                        // The hybridization id is taken only when exactly one hybridization is
                        // selected, so every listener below acts on that one.
                        final long hyb_id = sel_hyb_ids.get(0).longValue();  // allow only when unique
                   
                        JMenuItem edit_node_mi = new JMenuItem("Rename");
                        JMenuItem import_node_mi = new JMenuItem("Import data");
                        JMenuItem hyb_node_mi = new JMenuItem("View/Edit Hybridization Info");
                        JMenuItem sample_node_mi = new JMenuItem("View/Edit Sample Info");                  
                        
                        popup_menu.add(import_node_mi);
                        popup_menu.add(edit_node_mi);
                        popup_menu.add(hyb_node_mi);
                        popup_menu.add(sample_node_mi);
                        
                        final DefaultMutableTreeNode hyb_node = (DefaultMutableTreeNode)
                                getSelectionPath().getLastPathComponent();
                        final String hyb_name = ((DatabaseItemTreeNode)hyb_node).getHybName();
                        final String array_name = ((DatabaseItemTreeNode)hyb_node).getArrayType();
                        final String exp_name = ((DatabaseItemTreeNode)hyb_node).getExpName();  
                        final long exp_id = ((DatabaseItemTreeNode)hyb_node).getExpId(); 

                         // add import data item for the selected hybridization
                            import_node_mi.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                         
                                            IntensityDataImporter dataImporter;
                                            
                                            dataImporter = 
                                                new IntensityDataImporter(ArrayTrackDesk.getSharedInstance());
                                             
                                            dataImporter.importFromUser(hyb_id, array_name);
                                        }
                                });
                            
                     
                            hyb_node_mi.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                            // open the input form on this experiment and select the hybridization
                                            java.awt.Window loading_splash_window = Utils.showModelessMessageWindow(
                                                    ArrayTrackDesk.getSharedInstance().getContentPane(), 
                                                    "Loading data....");
                                            try {
                                                final InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(), 
                                                    false, true);

                                                form.loadExp(exp_id);
                                                
                                                // Here the splash window closes after the experiment
                                                // has loaded. A failure while loading only closes
                                                // the splash window and is not reported.
                                                loading_splash_window.dispose();
                                                if (hyb_name != null) {
                                                    form.hybNameCombo.setSelectedItem(hyb_name);
                                                }
                                            }
                                            catch (Exception ex) {
                                                if (loading_splash_window != null)
                                                    loading_splash_window.dispose();
                                            }
                                        }
                                    });
                           
                        sample_node_mi.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {                                       
                                            new SampleInternalFrame(ArrayTrackDesk.getSharedInstance(), null, exp_name, exp_id, hyb_id);    
                                        }// action performed
                                    });

                        edit_node_mi.addActionListener(
                                new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent ae) {
                                        // prompt for new name - and if one is provided, update
                                        final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New Hybridization Name: " , hyb_name);
                                        if (new_name != null && new_name.trim().length() > 0 &&
                                                updateName(hyb_id, new_name, "hybridization")) loadFromDatabase();
                                    }
                                });
                    } //have_write_privs

                }
                
                else if (sel_nmr_ids.size()==1){
                    final long nmr_id = sel_nmr_ids.get(0).longValue(); 
                    final DefaultMutableTreeNode nmr_node = (DefaultMutableTreeNode)
                            getSelectionPath().getLastPathComponent();
                    final String nmr_name = ((DatabaseItemTreeNode)nmr_node).getNmrName();
                    JMenuItem edit_nmrname_node_mi = new JMenuItem("Rename");
                    popup_menu.add(edit_nmrname_node_mi);
                    edit_nmrname_node_mi.addActionListener(
                            new ActionListener(){
                                @Override
                                public void actionPerformed(ActionEvent ae){
                                    final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New NMR Name: ", nmr_name);
                                    if (new_name != null && new_name.trim().length() > 0 &&
                                            updateName(nmr_id, new_name, "nmr")) loadFromDatabase();
                                }
                            });
                 }
                
                 else if (sel_ms_ids.size()==1){
                    final long ms_id = sel_ms_ids.get(0).longValue(); 
                    final DefaultMutableTreeNode ms_node = (DefaultMutableTreeNode)
                            getSelectionPath().getLastPathComponent();
                    final String ms_name = ((DatabaseItemTreeNode)ms_node).getMsName();
                    JMenuItem edit_msname_node_mi = new JMenuItem("Rename");
                    popup_menu.add(edit_msname_node_mi);
                    edit_msname_node_mi.addActionListener(
                            new ActionListener(){
                                @Override
                                public void actionPerformed(ActionEvent ae){
                                    final String new_name = JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(), "New MS Name: ", ms_name);
                                    if (new_name != null && new_name.trim().length() > 0 &&
                                            updateName(ms_id, new_name, "ms")) loadFromDatabase();
                                }
                            });
                 }
                 
                else {
                    // owner (user group) node
                    DefaultMutableTreeNode owner_node = (DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
                    final String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();
                    // add new experiment item
                    final JMenuItem new_exp_mi = new JMenuItem("Create a Blank Experiment");
                    popup_menu.add(new_exp_mi);

                    final JMenuItem ff_import_mi = new JMenuItem("Batch Import Data - SimpleTox");
                    ff_import_mi.setActionCommand("ffimporter_usrgrp");
                    ff_import_mi.addActionListener(this);
                    popup_menu.add(ff_import_mi);
                    final JMenuItem batch_exp_mi = new JMenuItem("Batch Import Data");
                    batch_exp_mi.setActionCommand("batch import with selected grp");
                    batch_exp_mi.addActionListener(this);
                    popup_menu.add(batch_exp_mi);
                    
                    
                     popup_menu.addSeparator();
                    

                    new_exp_mi.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {          

                                // open a new blank experiment form for this owner
                                java.awt.Window loading_splash_window = 
                                    Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(), "Loading input form...");
                                
                                final InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(), true, false);
                                form.setOwnerName(user_grp_name);
                                loading_splash_window.dispose();
                                form.setNewExpForm();
                            }// action performed
                        });
                }// owner node popup menu
                
                // Expand and collapse are added for every selection outside the dataset menus.
                final JMenuItem expand_node_mi = new JMenuItem("Expand completely");
                final JMenuItem collapse_node_mi = new JMenuItem("Collapse completely");
                popup_menu.add(expand_node_mi);
                popup_menu.add(collapse_node_mi);
                
                final ActionListener expand_collapse_al = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // One listener serves both items. Whether it expands or collapses depends
                        // on which item fired. It acts on the paths captured when the menu was
                        // built.
                        for (int ix = 0; ix < sel_paths.length; ++ix)
                            expandTreeNodes(sel_paths[ix], (ae.getSource() == expand_node_mi), true, true);
                    }
                };
                expand_node_mi.addActionListener(expand_collapse_al);
                collapse_node_mi.addActionListener(expand_collapse_al);
            }
            
        }// if sel paths != null
        
        {
            final TreePath selPath = getPathForLocation(mouse_x, mouse_y);
            if(selPath != null) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
                if (node.toString().equals("Gene Lists")) {  // the "Gene Lists" folder node
                                        
                    if (!ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
                        final JMenuItem import_mi = new JMenuItem("Import Sig. Gene List");
                        import_mi.addActionListener(
                            new ActionListener() {
                                // This field initialiser runs when the listener is created, so the
                                // experiment id is fixed at menu-build time. The folder's parent
                                // must be the experiment's DatabaseItemTreeNode, or this cast
                                // fails as the menu is built.
                                DatabaseItemTreeNode db_node = (DatabaseItemTreeNode)node.getParent();
                                final long exp_id = db_node.getExpId();
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    SignificantGeneData.importFromUser(exp_id);
                                }// action performed
                            });
                        popup_menu.add(import_mi);
                    }
                    
                    // offer pasting a previously copied gene list
                    final List glist_to_copy = ArrayTrackDesk.getSharedInstance().getSigGeneListToCopy();
                    if (glist_to_copy != null && glist_to_copy.size() > 0) {
                        JMenuItem paste_mi = new JMenuItem("Paste Sig. Gene List");
                        popup_menu.add(paste_mi);
                        final DatabaseItemTreeNode db_node = (DatabaseItemTreeNode)node.getParent();
                        final long exp_id = db_node.getExpId();
                        paste_mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                if (updateableExpIdsByName != null &&
                                   updateableExpIdsByName.values().contains(exp_id)) {
                                    SignificantGeneData.userSaveBatchAsNewSigAsync(glist_to_copy, exp_id, "","new genelist");
                                    ArrayTrackDesk.getSharedInstance().setSigGeneListToCopy(null);
                                }
                                else noWritePrivsMsg();
                            }
                        });
                    }  
                    
                }
            }
        }
        // This item is always added, so the popup is never empty.
        final JMenuItem options_dlg_mi = new JMenuItem("Tree options");
        popup_menu.add(options_dlg_mi);
        options_dlg_mi.setActionCommand("tree options");
        options_dlg_mi.addActionListener(DatabaseContentsTree.this);
        // The coordinates are in this tree's own space, the same ones used for getPathForLocation
        // above.
        popup_menu.show(this, mouse_x, mouse_y);
    }

}//class
