package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.util.Pair;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing tree listing the database contents as owner > experiment > hybridization > raw data >
 * normalization, with NMR analyses and gene lists under each experiment.
 */
public class DatabaseContentsTree extends JTree 
                                  implements ActionListener, MouseListener, MouseMotionListener, Scrollable  
{
	DefaultTreeModel treeModel;
    DefaultMutableTreeNode databaseTreeNode;
    List<DatabaseItemTreeNode> expNodes;
    
    private boolean treeStateFullyLoaded;
    
    /**
     * Experiments are keyed by title, so only one id is kept per name.
     */
    Map<String, Long> updateableExpIdsByName;  // exp_name => exp_id
    List<SigGeneList> readableGeneLists; 
    
    // whether to order experiments or hybridizations by name instead of id (false by default)
    protected boolean orderExpsByName, orderHybsByName;
    
	/**
	 * Saved and restored around each reload.
	 */
	public static class TreeState implements Serializable {
		private static final long serialVersionUID = 1296978302494777930L;
		
		public Set selectedNodes; 
		public Set expandedNodes;
		public Point scrollPos;
		public boolean noDisplaySampleAndDyeInfoOnHybs,
					   displaySampleAndDyeInfoOnDatasets,
					   includeFilenameInRawDataDescriptions;
		public boolean showDyeNames;
	 }
	    
	protected JButton refreshBtn; 
	
	/**
	 * Rebuilds the whole tree from two queries and then restores the previous expansion, selection
	 * and scroll state. The refresh button stays disabled while this runs.
	 */
	public void loadFromDatabase() {
		if (refreshBtn != null) 
			refreshBtn.setEnabled(false);
		
		System.out.println("load from DB:");
		loadUpdatableExpIdsAsync();  // run asynchronously

		// Captured before the rebuild, because setModel below replaces the nodes the state refers
		// to.
		TreeState prev_state = getTreeState();
		// This stays false if a SQLException aborts the load, because only the end of the try
		// block sets it back to true.
		treeStateFullyLoaded = false;  // disable saving state until this method is finished
		
		DefaultMutableTreeNode root_node = new DefaultMutableTreeNode("root");
		DatabaseItemTreeNode hyb_tree_node = null, gl_tree_node = null, exp_tree_node = null, ard_tree_node = null, owner_tree_node = null;
		// the top tree node to hold all the others: Database Contents
		databaseTreeNode = new DefaultMutableTreeNode("Database Contents");
		root_node.add(databaseTreeNode);
		
		Statement stmt = null;
		ResultSet rs;
		PreparedStatement etree_stmt = null;
		
		try {
			// first off, load NMR analyses:
			HashMap metab_map = null;			
			if (ArrayTrackDesk.getSharedInstance().isMetabUser() && ArrayTrackDesk.getSharedInstance().getMetabConnection() != null) {				
				// metab_map: exp_id (Long) => List of DatabaseItemTreeNodes
				metab_map = loadMetabDataFromDatabase();
				System.out.println("load from DB metab="+metab_map);
			}
			
			// load readable gene lists
			readableGeneLists = new ArrayList<SigGeneList>();
			
			// load the entire database (experiments, hybridizations, array raw data, normalizations)
			expNodes = new ArrayList<DatabaseItemTreeNode>();
			
			// 1) first, load gene lists, grouping them by gene list folder (use ZZZZ for "no folder" genelists):
			String genelist_qry = 
				"SELECT expid, genelist_name, group_name FROM SIGNIFICANT_GENELIST_FILE order by expid, group_name, genelist_name";
			ArrayList genelist = null;
			TreeMap folder_genelist_map = null;
			Map genelist_map = new HashMap(100);  // exp_id => map of folder name => list of genelist names
			
			stmt = ArrayTrackDesk.getSharedInstance().getConnection().createStatement();
			rs = stmt.executeQuery(genelist_qry);
			while (rs.next()) {	
				int cnum = 1;			
				String expid = rs.getString(cnum++);
				String gl_name = rs.getString(cnum++);
				String grp_name = rs.getString(cnum++);
				// A TreeMap sorts "ZZZZ" after the ordinary folder names, so lists with no folder
				// come after the folders.
				if (grp_name == null)
					grp_name = "ZZZZ";  // the last folder alphabetically
				
				if (!genelist_map.containsKey(expid)) {
					folder_genelist_map = new TreeMap();
					genelist_map.put(expid, folder_genelist_map);
				}
				
				// Re-reading from the map covers both the newly created entry and an existing one.
				folder_genelist_map = (TreeMap) genelist_map.get(expid);
				if (!folder_genelist_map.containsKey(grp_name)) {
					genelist = new ArrayList();
					folder_genelist_map.put(grp_name, genelist);
				}
				
				genelist = (ArrayList) folder_genelist_map.get(grp_name);
				genelist.add(gl_name);
			}       
			rs.close(); 
				
			// 2) expts, hybridizations, their data files, normalizations:
			String qry = "WITH expids as (" + 
			             ArrayTrackDesk.getSharedInstance().getUserParameterizedReadableExpIdsQuery() + ")\n" +
			
				"SELECT e.ownerid, e.exptitle, e.expid, h.hybname, h.hybid, at.arraytypename, at.channels, " +
				    "s1.samplename, s2.samplename, h.labelname1, h.labelname2," +
				    "i.image1filename, i.image2filename, i.imageid, ard.rawdatafilename, ard.description, ard.hasBackground, " + 
				    "ard.arrayrawdataid, n.normByWho, n.normDescr, n.normid," +
				    "s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID, at.vendorname \n" +
				"FROM Exp e\n" +
				"LEFT JOIN Hybridization h on h.expid = e.expid\n" +
				"LEFT JOIN ArrayType at on h.arraytypename = at.arraytypename\n" +
				"LEFT JOIN Sample s1 on h.sampleid1 = s1.sampleid\n" +
				"LEFT JOIN Sample s2 on h.sampleid2 = s2.sampleid\n" +
				"LEFT JOIN Image i on h.hybid = i.hybid\n" +
				"LEFT JOIN ArrayRawData ard on i.imageid = ard.imageid\n" +
				"LEFT JOIN Normalization n on ard.arrayrawdataid = n.arrayrawdataid\n" +
				"WHERE e.expid IN (select * from expids)\n" +
				"ORDER BY e.ownerid, " + (orderExpsByName ? "e.exptitle" : "e.expid") + "," + (orderHybsByName ? "h.hybname" : "h.hybid") 
				                                + ", ard.arrayrawdataid, n.normid";

			int cnum;
			int num_ch;
			long exp_id,hyb_id,img_id,ard_id,norm_id;
			
			etree_stmt = ArrayTrackDesk.getSharedInstance().getConnection().prepareStatement(qry);
			// The only placeholder comes from the readable-exp-ids subquery, and it takes the
			// upper-cased user name.
			etree_stmt.setString(1, ArrayTrackDesk.getSharedInstance().getUserNameUpper());
			// The joined result repeats the parent columns once per normalization, so a large
			// fetch size cuts round trips.
			etree_stmt.setFetchSize(1000);
			
			rs = etree_stmt.executeQuery();
			
			String last_owner = null;
			long last_exp_id = -1, last_hyb_id = -1, last_ard_id = -1;
			String exp_owner, exp_title, hyb_name, atype, sample1, sample2, label1, label2,
			   img1_filename, img2_filename, raw_data_file_name, raw_data_descr, n_descr;
			String arraytype_vendorname;
			// This is never changed here, so every node built in this method gets category 0.
			int data_category = 0;
			
			while (rs.next()) {
				cnum = 1;
				exp_owner = rs.getString(cnum++);
				exp_title = rs.getString(cnum++);
				exp_id = rs.getLong(cnum++);
				hyb_name = rs.getString(cnum++);
				hyb_id = rs.getLong(cnum++);
				// getLong returns 0 for SQL NULL, so -1 marks "absent". For a hyb, this means an
				// experiment row from the LEFT JOIN that has no hybridization.
				if (rs.wasNull())
					hyb_id = -1;
				atype = rs.getString(cnum++);
				num_ch = rs.getInt(cnum++);
				sample1 = rs.getString(cnum++);
				sample2 = rs.getString(cnum++);
				label1 = rs.getString(cnum++);
				label2 = rs.getString(cnum++);
				img1_filename = rs.getString(cnum++);
				img2_filename = rs.getString(cnum++);
				img_id = rs.getLong(cnum++);
				if (rs.wasNull())
					img_id = -1;
				raw_data_file_name = rs.getString(cnum++);
				raw_data_descr = rs.getString(cnum++);
				String ard_has_bg_str = rs.getString(cnum++);
				// Case-insensitive "Y" means true. NULL or anything else means false.
				boolean ard_has_bg = ard_has_bg_str != null && ard_has_bg_str.toUpperCase().equals("Y");
				ard_id = rs.getLong(cnum++);
				if (rs.wasNull())
					ard_id = -1;
				
				// This is read only to advance cnum. Every read must follow the SELECT column
				// order exactly.
				rs.getString(cnum++);  // normByWho is not used
				n_descr = rs.getString(cnum++);
				norm_id = rs.getLong(cnum++);
				if (rs.wasNull())
					norm_id = -1;
				MultiLevelId ch1_sdtm_subjid = null, ch2_sdtm_subjid = null;
				// Each channel uses three consecutive columns: study id, subject-id variable and
				// value. An id is built only when all three are non-null.
				for (int ch = 1; ch <= 2; ch++) { // load channel 1/2 SDTM subject IDs
					long ch_studyid = rs.getLong(cnum++);
					boolean ch_studyid_present = !rs.wasNull();
					String subjid_var = rs.getString(cnum++);
					String subjid_val = rs.getString(cnum++);
					if (ch_studyid_present && subjid_var != null && subjid_val != null) {
						MultiLevelId subj_id = 
							new MultiLevelId(ch_studyid, 
									            Collections.singletonList(Pair.make(subjid_var, subjid_val)));
						if (ch == 1)
							ch1_sdtm_subjid = subj_id;
						else
							ch2_sdtm_subjid = subj_id;
					}
				}
				arraytype_vendorname = rs.getString(cnum++);
				
				// Grouping works by detecting key changes between consecutive rows. It is only
				// correct because the query orders by owner, experiment, hybridization, raw data
				// id and normalization id in that order.
				if (last_owner == null || !last_owner.equals(exp_owner)) {
					owner_tree_node = new DatabaseItemTreeNode(this, exp_owner,exp_owner,null,-1,null,null,-1, null,-1,null,null,null,null,null,-1,null,null,-1,null,-1,false, -1,null,-1,null,-1,null,null,null,null,-1,null,-1,null, null, null, null);
					databaseTreeNode.add(owner_tree_node);
				}
				
				// Metab and gene-list children are added here, before any hyb node, so they always
				// appear first under the experiment.
				if (exp_id != last_exp_id) {
					exp_tree_node = new DatabaseItemTreeNode(this, exp_title,exp_owner,exp_title,exp_id,null,null, -1, null,-1,null,null,null,null,null,-1,null,null,-1,null,-1,false, -1,null,-1,null,-1,null,null,null,null,-1,null,-1,null, null,null, null);
					expNodes.add(exp_tree_node);
					owner_tree_node.add(exp_tree_node);
					
					// add loaded NMR analyses as subnodes to Exp:
					if (metab_map != null && metab_map.containsKey(exp_id)) {
						for (Iterator it = ((List) metab_map.get(exp_id)).iterator(); it.hasNext(); ) {
							DatabaseItemTreeNode nmr_node = (DatabaseItemTreeNode) it.next();
							exp_tree_node.add(nmr_node);
						}
					}
					
					// add loaded gene lists to this experiment's tree node:
					if (genelist_map.containsKey(String.valueOf(exp_id))) {
						DefaultMutableTreeNode folder_tree_node = null;
						DefaultMutableTreeNode gene_tree_node = new DefaultMutableTreeNode("Gene Lists");
						exp_tree_node.add(gene_tree_node);

						TreeMap folder_map = (TreeMap) genelist_map.get(exp_id + "");  // folder name => list of gene list names
						for (Iterator it = folder_map.keySet().iterator(); it.hasNext(); ) {
							String folder_name = (String) it.next();
	
							// create a tree node for this "folder" - except for the implied one for gene lists with no folder (name ZZZZ)
							if (!folder_name.equals("ZZZZ")) {
								folder_tree_node = new DefaultMutableTreeNode(folder_name);
								gene_tree_node.add(folder_tree_node);
							}

							ArrayList gl = (ArrayList) folder_map.get(folder_name);
							for (int i = 0; i < gl.size(); i++) {
								String glist_name = (String) gl.get(i);
								gl_tree_node = 
									new DatabaseItemTreeNode(this, 
															glist_name,
															exp_owner,exp_title,exp_id,glist_name,null,-1,null,-1,
															null,null,null,null,null,-1,null,null,-1,null,-1,false, -1,
															null,-1,null,-1,null,null,null,null,-1,null,-1,null, null, null, null);
								
								if (folder_name.equals("ZZZZ")) 
									gene_tree_node.add(gl_tree_node);
								else
									folder_tree_node.add(gl_tree_node);
								
								// add to readable gene list collection:
								readableGeneLists.add(new SigGeneList(exp_id, exp_title, glist_name));
							}
						}
					}
				}
				
				// no hyb node when there is no hybridization (hyb_id == -1)
				if (hyb_id != last_hyb_id) {
					if (hyb_id == -1)
						hyb_tree_node = null;
					else {
						hyb_tree_node = new DatabaseItemTreeNode(this, 
								hyb_name,
								exp_owner,exp_title,exp_id, null, hyb_name, hyb_id, atype,num_ch,
								sample1,sample2,label1,label2,null,-1,null,null,-1,
								null,-1, false, 
								data_category,
                            null,-1,null,-1,null,null,null, null, -1,null,-1,null, null, ch1_sdtm_subjid, ch2_sdtm_subjid);
						hyb_tree_node.setArrayVendorName(arraytype_vendorname);
						exp_tree_node.add(hyb_tree_node);					
					}
				}
				
				// A raw data row exists only through an image of a hybridization. Because of that,
				// hyb_tree_node is set whenever ard_id is not -1.
				if (ard_id != last_ard_id) {
					if (ard_id == -1)
						ard_tree_node = null;  // no ards
					else {
						// when there's no description, the node is labeled "no-name"
						String ard_descr_or_noname = (raw_data_descr != null ? raw_data_descr : "no-name"); 
						// For a two-channel array this gives, for example, "a.tif,b.tif". For a
						// single channel it gives just "a.tif".
						String img_descr = img1_filename + (img2_filename != null ? ("," + img2_filename) : "");
						ard_tree_node = new DatabaseItemTreeNode(this, 
								ard_descr_or_noname, 
								exp_owner, exp_title, exp_id, null, hyb_name, hyb_id, atype,num_ch,
								sample1, sample2, label1, label2, img_descr, img_id, raw_data_descr, raw_data_file_name, ard_id,
								null, -1, ard_has_bg, data_category,
                            null,-1,null,-1,null,null,null, null, -1,null,-1,null, null, ch1_sdtm_subjid, ch2_sdtm_subjid);
						hyb_tree_node.add(ard_tree_node);
					}
				}
				
				// Each row has a distinct normid, so every non-null one adds exactly one node
				// under the current raw data node.
				if (norm_id != -1) {
					// add Normalization tree node:
					String img_descr = img1_filename + (img2_filename != null ? ("," + img2_filename) : "");
					String norm_descr = n_descr;
					DatabaseItemTreeNode norm_node = new DatabaseItemTreeNode(this, 
							norm_descr, 
							exp_owner, exp_title, exp_id, null, hyb_name, hyb_id, atype,num_ch,
							sample1, sample2, label1, label2, img_descr, img_id, raw_data_descr, raw_data_file_name, ard_id,
							norm_descr, norm_id, false, data_category,
                            null,-1,null,-1,null,null,null, null, -1,null,-1,null, null, ch1_sdtm_subjid, ch2_sdtm_subjid);
					ard_tree_node.add(norm_node);
				}
				
				last_owner = exp_owner;
				last_exp_id = exp_id;
				last_hyb_id = hyb_id;
				last_ard_id = ard_id;
			}
					
			// The new model is installed only after all rows are processed. On a SQL error the old
			// model stays displayed.
			treeModel = new DefaultTreeModel(root_node);
			setModel(treeModel);
			
        	// restore a previously saved tree state, if any:
         	if (prev_state != null) 
         		setTreeState(prev_state);
         	else {
         		// expand the topmost node: 
         		TreePath root_path = new TreePath(databaseTreeNode.getPath());
         		this.expandPath(root_path);
         	}
         	
         	treeStateFullyLoaded = true;
            
	    } catch (SQLException se) {
	        	 se.printStackTrace();
	        	 JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Error when trying to load the database contents tree:\n" + se.getMessage(), "Couldn't Load Database Contents Tree", JOptionPane.ERROR_MESSAGE);
	    } finally {
	            // Re-enabled even when loading failed, so the user can retry.
	            if (refreshBtn != null)
	            	refreshBtn.setEnabled(true);
	            
	            // Closing each statement also closes its open ResultSet.
	            try {
	            	if (stmt != null) 
	            		stmt.close();
	            
	            	if (etree_stmt != null)
	            		etree_stmt.close();
	            } catch (Exception e) {
	                    System.err.println(e);
	            }
	    }
		
	}
	
	/**
	 * This is null until loadFromDatabase has run. Otherwise it is the live list rebuilt on each
	 * load.
	 */
	public List<SigGeneList> getReadableGeneLists() { return readableGeneLists; }

    public Map<String, Long> getUpdateableExpIdsByName() { return updateableExpIdsByName; }
}
