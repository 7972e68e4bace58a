package NCTR.app.arraytrack.vs2;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.sql.BLOB;

/**
 * Swing tree of database contents that can save and restore its expansion, selection, scroll
 * position and display preferences to the user's row in User_Prefs.
 */
public class DatabaseContentsTree extends JTree
	implements ActionListener, MouseListener, MouseMotionListener, Scrollable 
{
	DefaultMutableTreeNode databaseTreeNode;
	Map<String, Long> updateableExpIdsByName;

	// Preferences:
	//
	public boolean displaySampleAndDyeInfoOnHybs = true;     // on by default
	public boolean displaySampleAndDyeInfoOnDatasets = false;          // off by default globally
	public boolean displayFilenameInRawDataDescriptions = false;  // off by default globally
	public boolean showDyeNames  = false; // off by default globally

	/**
	 * Snapshot written into and read back from the User_Prefs blob. serialVersionUID must stay
	 * unchanged, or states already saved will no longer deserialize.
	 */
	public static class TreeState implements Serializable {
        private static final long serialVersionUID = 1296978302494777930L;
        public Set selectedNodes;
		public Set expandedNodes;
		public Point scrollPos;
		/**
		 * Stored inverted, so false means the info is shown. That matches the default of true that
		 * setTreeState uses when there is no state at all.
		 */
		public boolean noDisplaySampleAndDyeInfoOnHybs;
		public boolean displaySampleAndDyeInfoOnDatasets;
		public boolean includeFilenameInRawDataDescriptions;
		public boolean showDyeNames;
	}

	  /**
	   * Loads the updatable experiment ids by name using a background thread.
	   */
	  protected void loadUpdatableExpIdsAsync() {
		  new Thread() {
			  public void run() {
				  try {
					  // Assigned on a background thread. Readers see the previous value, possibly
					  // null, until loading is done, and they keep it if loading fails.
					  updateableExpIdsByName = ArrayTrackDesk.getSharedInstance()
					  .loadUpdateableExpIdsByName();
				  } catch (SQLException se) {
					  System.err.println("Error loading updatable exps: "+se.getMessage());
				  }	
			  }
		  }.start();    
	  }

//	 load NMR data - METABOLOMICS - START
		public HashMap loadMetabDataFromDatabase() throws SQLException
		{
			HashMap metab_map = new HashMap();
			
			Statement stmt = ArrayTrackDesk.getSharedInstance().getMetabConnection().createStatement();
			// The one statement serves both queries, and the first result set is closed before the
			// second query runs.
			stmt.setFetchSize(1000);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
			
			String at_schema = ArrayTrackDesk.getSharedInstance().getSchemaName();

			String nmr_qry = 
				"SELECT e.ownerid,e.exptitle,e.expid,s.samplename,n.nmrid,n.nmrname,nd.nmrdataid,nd.spectral_data_name, " +
				"nd.spectral_data_url, nd.metabolite_data_name, nd.metabolite_data_url " +
				"FROM " + at_schema + ".exp e, msample s, nmr n, nmrdata nd " +
				"WHERE n.expid = e.expid AND s.sampleid = n.sampleid (+) AND n.nmrid = nd.nmrid (+)\n" +
				"AND e.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")\n" +
				"ORDER BY e.ownerid, e.expid ";

			String ms_qry = 
				"SELECT e.ownerid,e.exptitle,e.expid,s.samplename, m.msid,m.msname,md.msdataid,md.ms_data_name, md.ms_data_url " +
				"FROM " + at_schema + ".exp e, msample s, ms m, msdata md " +
				"WHERE m.expid = e.expid AND s.sampleid = m.sampleid (+) AND m.msid = md.msid (+)\n" +
				"AND e.expid IN (" + ArrayTrackDesk.getSharedInstance().getReadableExpIdsQuery() + ")\n" +
				"ORDER BY e.ownerid, e.expid ";
								
			//... NMR query
			ResultSet rs = stmt.executeQuery(nmr_qry);
			long last_exp_id = -1;
			long last_nmr_id = -1;
			long last_nmr_data_id = -1;
			DatabaseItemTreeNode nmr_tree_node = null;
			DatabaseItemTreeNode nmr_data_tree_node = null;
			ArrayList nmr_node_list = null;
			final int data_category = 1; 
			while (rs.next()) {
				int cnum = 1;
				String exp_owner = rs.getString(cnum++);
				String exp_title = rs.getString(cnum++);
				long exp_id = rs.getLong(cnum++);
				String msample_name = rs.getString(cnum++);
				long nmr_id = rs.getLong(cnum++);
				String nmr_name = rs.getString(cnum++);
				long nmr_data_id = rs.getLong(cnum++);
				// getLong returns 0 for SQL NULL. Rows from the outer join with no data are marked
				// -1 so no data node is built for them.
				if (rs.wasNull()) nmr_data_id = -1;
				String nmr_spect_name = rs.getString(cnum++);
				String nmr_spect_url = rs.getString(cnum++);
				String nmr_metab_name = rs.getString(cnum++);
				String nmr_metab_url = rs.getString(cnum++);
				if (exp_id != last_exp_id) {
					if (last_exp_id != -1 && exp_id != -1) {
						// insert all NMRs added for this exp to metab_map
						metab_map.put(last_exp_id, nmr_node_list);
					}
					nmr_node_list = new ArrayList();				
				}
				// A new NMR node is started whenever nmr_id differs from the previous row. Rows
				// for one NMR must therefore be adjacent. The query orders only by owner and
				// experiment.
				if (nmr_id != last_nmr_id) {
					// create new NMR node
					nmr_tree_node = new DatabaseItemTreeNode(
		                    this, nmr_name, exp_owner, exp_title, exp_id,
		                    null, null, -1, null, -1, // plate info
		                    null, null, null, null, // hyb info
		                    null, -1, // dye info
		                    null, // maval data info
		                    null, -1, null, -1,
		                    false, data_category, msample_name, 
		                    nmr_id, nmr_name, -1, null, null, null, null, -1, null, -1,          
		                    null, null, null, null);
					// add NMR node plus its data nodes to nmr_node_list
					nmr_node_list.add(nmr_tree_node);
				}
				// One data row can add up to two children, a spectral node and a metabolite node.
				// nmr_data_tree_node ends up holding the last one built.
				if (nmr_data_id != last_nmr_data_id) {
					if (nmr_data_id == -1) {
						nmr_data_tree_node = null;
					}
					else {
						// create new NMR data node
						if (nmr_spect_name != null) {
							nmr_data_tree_node = new DatabaseItemTreeNode(
				                    this, nmr_spect_name, exp_owner, exp_title, exp_id,
				                    null, null, -1, null, -1, // plate info
				                    null, null, null, null, // hyb info
				                    null, -1, // dye info
				                    null, // maval data info
				                    null, -1, null, -1,
				                    false, data_category, msample_name,    
				                    nmr_id, nmr_name, nmr_data_id, 
				                    nmr_spect_name, nmr_spect_url, 
				                    null, null, -1, null, -1,
				                    null, null, null, null);
							nmr_tree_node.add(nmr_data_tree_node);
						}
						if (nmr_metab_name != null) {
							nmr_data_tree_node = new DatabaseItemTreeNode(
				                    this, nmr_metab_name, exp_owner, exp_title, exp_id,
				                    null, null, -1, null, -1, // plate info
				                    null, null, null, null, // hyb info
				                    null, -1, // dye info
				                    null, // maval data info
				                    null, -1, null, -1,
				                    false, data_category, msample_name,
				                    nmr_id, nmr_name, nmr_data_id, 
				                    null, null, 
				                    nmr_metab_name, nmr_metab_url, -1, null, -1,
				                    null, null, null, null);
							nmr_tree_node.add(nmr_data_tree_node);
						}
					}
				}
				last_exp_id = exp_id;
				last_nmr_id = nmr_id;
				last_nmr_data_id = nmr_data_id;
			}
			// The last experiment is never flushed inside the loop, because a flush only happens
			// when the next row has a different exp_id. With no rows the list stays null and
			// nothing is added.
			if (last_exp_id != -1 && nmr_node_list != null) {
				metab_map.put(last_exp_id, nmr_node_list);
			}
			rs.close();
			
			//... MS query
			rs = stmt.executeQuery(ms_qry);
			last_exp_id = -1;
			long last_ms_id = -1;
			long last_ms_data_id = -1;
			DatabaseItemTreeNode ms_tree_node = null;
			DatabaseItemTreeNode ms_data_tree_node = null;
			ArrayList ms_node_list = null;
			while (rs.next()) {
				int cnum = 1;
				String exp_owner = rs.getString(cnum++);
				String exp_title = rs.getString(cnum++);
				long exp_id = rs.getLong(cnum++);
				String msample_name = rs.getString(cnum++);
				long ms_id = rs.getLong(cnum++);
				String ms_name = rs.getString(cnum++);
				long ms_data_id = rs.getLong(cnum++);
				if (rs.wasNull()) ms_data_id = -1;
				String ms_data_name = rs.getString(cnum++);
				String ms_data_url = rs.getString(cnum++);
				if (exp_id != last_exp_id) {
					if (last_exp_id != -1 && exp_id != -1) {
						// MS nodes are appended to the NMR list already stored for the same
						// experiment. Each map value therefore holds NMR nodes first, then MS
						// nodes.
						if (metab_map.containsKey(last_exp_id))
							((List) metab_map.get(last_exp_id)).addAll(ms_node_list);
						else
							// insert all MSs, added for this exp, to metab_map
							metab_map.put(last_exp_id, ms_node_list);
					}
					ms_node_list = new ArrayList();				
				}
				if (ms_id != last_ms_id) {
					// create new MS node
					ms_tree_node = new DatabaseItemTreeNode(
		                    this, ms_name, exp_owner, exp_title, exp_id,
		                    null, null, -1, null, -1, // plate info
		                    null, null, null, null, // hyb info
		                    null, -1, // dye info
		                    null, // maval data info
		                    null, -1, null, -1,
		                    false, data_category, msample_name, 
		                    -1, null, -1, null, null, null, null, 
		                    ms_id, ms_name, -1, null, 
		                    null, null, null);
					// add MS node plus its data nodes to ms_node_list
					ms_node_list.add(ms_tree_node);
				}
				if (ms_data_id != last_ms_data_id) {
					if (ms_data_id == -1) {
						ms_data_tree_node = null;
					}
					else {
						// create new MS data node
						if (ms_data_name != null) {
							ms_data_tree_node = new DatabaseItemTreeNode(
				                    this, ms_data_name, exp_owner, exp_title, exp_id,
				                    null, null, -1, null, -1, // plate info
				                    null, null, null, null, // hyb info
				                    null, -1, // dye info
				                    null, // maval data info
				                    null, -1, null, -1,
				                    false, data_category, msample_name, 
				                    -1, null, -1, null, null, null, null, 
				                    ms_id, ms_name, ms_data_id, ms_data_name, 
				                    ms_data_url, null, null);
				  
							ms_tree_node.add(ms_data_tree_node);
						}
					}
				}
				last_exp_id = exp_id;
				last_ms_id = ms_id;
				last_ms_data_id = ms_data_id;
			}
			if (last_exp_id != -1 && ms_node_list != null) {
				if (metab_map.containsKey(last_exp_id))
					((List) metab_map.get(last_exp_id)).addAll(ms_node_list);
				else
					metab_map.put(last_exp_id, ms_node_list);
			}
			rs.close();
			stmt.close();
			return metab_map;
		}
		
//	 load NMR data - METABOLOMICS - END

		    /**
		     * Returns the current selection and expansion state (as a TreeState object).
		     */
		    protected TreeState getTreeState() {
		        Set	 sel_nodes = null;
		        Set exp_nodes = null;
		        Point scroll_pos = null;
		        // Returns null when there is no database node, so callers must handle a null
		        // state.
		        if (this.databaseTreeNode != null) {
			        // Save viewport scroll position:
			        if (getParent() instanceof JViewport) {
			            scroll_pos = ((JViewport)getParent()).getViewPosition();
			        }
			        // Save tree node selections and expansions:
			        try {
				        TreePath[] old_sel_paths = getSelectionPaths();
				        if (old_sel_paths != null) {
				            sel_nodes = new HashSet();            
				            for (int ix=0; ix < old_sel_paths.length; ix++) {
				                TreeNode sel_leaf_node = (TreeNode)old_sel_paths[ix].getLastPathComponent();
				                sel_nodes.add(sel_leaf_node);
				            }
				        }
			            // getExpandedDescendants returns null when the path itself is not
			            // expanded.
			            Enumeration exp_paths_enum =
			                getExpandedDescendants(new TreePath(this.databaseTreeNode.getPath()));
			            if (exp_paths_enum != null) {
				            // exp_nodes stays null when nothing is expanded. setTreeState treats
				            // null as "expand everything".
				            if (exp_paths_enum.hasMoreElements())
				            	exp_nodes = new HashSet();     
				            while (exp_paths_enum.hasMoreElements()) {
				                TreePath exp_path = (TreePath)exp_paths_enum.nextElement();
				                Object[] nodes = exp_path.getPath();
				                for (int ix=0; ix < nodes.length; ix++) {
				                	// Every node on each expanded path is recorded, including its
				                	// ancestors up to the database node.
				                	exp_nodes.add(nodes[ix]);				                
				                }
				            }
			            }
			        }
			        catch (Throwable t) {
			            // On failure, selection and expansion are dropped, but scroll position and
			            // preferences are still saved.
			            System.err.println("Couldn't get selection/expansion status of database contents tree: "+t);
			            t.printStackTrace();
			            sel_nodes = null;
			            exp_nodes = null;
			        }
			        // Save any other settings which affect the items displayed in the tree control:
			        TreeState tree_state = new TreeState();
			        tree_state.selectedNodes = sel_nodes;
			        tree_state.expandedNodes = exp_nodes;
			        tree_state.scrollPos = scroll_pos;
			        tree_state.noDisplaySampleAndDyeInfoOnHybs = !displaySampleAndDyeInfoOnHybs;
			        tree_state.displaySampleAndDyeInfoOnDatasets = displaySampleAndDyeInfoOnDatasets;
			        tree_state.includeFilenameInRawDataDescriptions = displayFilenameInRawDataDescriptions;
			        tree_state.showDyeNames = showDyeNames;
			        return tree_state;
		        }
		        return null;
		    }
		    
		    /**
		     * Sets the current selection and expansion state via a TreeState object.
		     */
		    protected void setTreeState(TreeState state) {
		        Set	 sel_nodes = state != null? state.selectedNodes : null;
		        Set exp_nodes = state != null? state.expandedNodes : null;
		        Point scroll_pos = state != null? state.scrollPos : null;
		        // A null state resets all four preferences to the same defaults as the field
		        // initialisers.
		        displaySampleAndDyeInfoOnHybs = state != null? !state.noDisplaySampleAndDyeInfoOnHybs : true;
		        displaySampleAndDyeInfoOnDatasets = state != null? state.displaySampleAndDyeInfoOnDatasets : false;
		        displayFilenameInRawDataDescriptions = state != null? state.includeFilenameInRawDataDescriptions : false;
		        showDyeNames = state != null? state.showDyeNames : false;
		        // Restore old expansions/selections/scroll position:
		        final TreePath root_path = new TreePath(this.databaseTreeNode.getPath());
		        // Collapsing first keeps nodes opened since the snapshot from staying open.
		        if (exp_nodes != null) {
		            // Collapse all nodes first:
		            expandTreeNodes(root_path, /*expand=*/false, /*expand_exps=*/false, /*expand_hybs=*/false);
		            // Expand previously-expanded nodes:
		            expandTheseTreeNodes(exp_nodes, new TreePath(this.databaseTreeNode.getPath()));
		        }
		        else // no previously expanded nodes, so expand everything:      
		        	expandTreeNodes(new TreePath((TreeNode)getModel().getRoot()), true, false/*exp's*/, false/*hyb's*/);
		        if (sel_nodes != null) {
		            // Now re-select previously-selected nodes, assuming they're still shown:
		            selectTheseTreeNodes(sel_nodes, new TreePath(this.databaseTreeNode.getPath()));
		        }
		        if (scroll_pos != null && getParent() instanceof JViewport) {
		            // Resizing to the preferred size after the expansions gives the view its full
		            // extent before the saved position is applied.
		            setSize(getPreferredSize());
		            // Now restore old scroll pos:
		            ((JViewport)getParent()).setViewPosition(scroll_pos);
		        }
		    }
		    
		    
		    private boolean treeStateFullyLoaded;
		    /**
		     * Restores the tree state from the preferences in the database, iff available.
		     * Uses a background thread.
		     */
		    protected void restoreTreeStateFromDatabaseAsync() {
		    	treeStateFullyLoaded = false;
		        new Thread() {
		            public void run() {
		                Connection conn = null;
		                Statement stmt = null;
		                try {
		                    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
		                    stmt = conn.createStatement();
		                    ResultSet rs = stmt.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"
		                    		+Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper())+"'");
		                    if (rs.next()) {
		                    	Blob blob = rs.getBlob(1);
		                    	if (blob != null) {
		                    		// the serialized TreeState is the first entry of a zip stream
		                    		ZipInputStream is = new ZipInputStream(blob.getBinaryStream());
		                    		// Moves to the first zip entry's data. The entry name is not
		                    		// checked.
		                    		is.getNextEntry();
		                    		ObjectInputStream ois = new ObjectInputStream(is);
		                    		final TreeState ts = (TreeState) ois.readObject();
		                    		// Applied on the event thread because setTreeState changes
		                    		// Swing state.
		                    		SwingUtilities.invokeLater(new Runnable() {
		                    			public void run() {
		                    				setTreeState(ts);
		                    			}
		                    		});
		                    	}
		                    }
		                } catch (final Throwable t) {
		                    // Any failure is only logged, including a missing row, a bad stream or
		                    // a wrong class. The tree keeps its current state.
		                    System.err.println("Error trying to restore tree state from database: "+t.getMessage());
		                } finally {
		                	try {
		                		if (stmt != null)
		                			stmt.close();
		                		if (conn != null)
		                			conn.close();
		                	}
		                	catch(final Exception e) {
		                		System.err.println(e);
		                	}
		                	// Set in finally, so it marks that loading has finished, not that it
		                	// succeeded. It can become true before the queued setTreeState has run
		                	// on the event thread.
		                	treeStateFullyLoaded = true;
		                }
		            }
		        }.start();
		    }

		    /**
		     * Stores the current tree-selection/expansion state to the user's
		     * preferences in the database.
		     */
		    public void storeTreeStateToDatabase()
		        throws SQLException, IOException
		    {
		        // Null when databaseTreeNode is null. writeObject then stores a null, and a later
		        // restore calls setTreeState(null), which resets the preferences to their
		        // defaults.
		        TreeState state = getTreeState();
		    
			    Connection conn = null;
			    Statement stmt = null;
			    ObjectOutputStream oos = null;
			    try {
				    final String uuser = Utils.escapeQuotes(ArrayTrackDesk.getSharedInstance().getUserNameUpper());
				    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
				    // With auto-commit off, the FOR UPDATE row lock is held until commit. The blob
				    // is written through that locked locator.
				    conn.setAutoCommit(false);
				    stmt = conn.createStatement();
				    Blob blob = null;
				    ResultSet rs = stmt.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"+uuser+"' FOR UPDATE");
				    if (rs.next()) {
				    	blob = rs.getBlob(1);
				    	if (blob == null) {
						    // create empty blob for user in db
						    stmt.executeUpdate("UPDATE User_prefs SET tree_state = EMPTY_BLOB() WHERE userid = '"+uuser+"'");
				    	}
				    }
				    else {
				    	// create empty blob for user in db
					    stmt.executeUpdate("INSERT INTO User_prefs (userid, tree_state) VALUES('"+uuser+"', EMPTY_BLOB())");
				    }
				    // The UPDATE or INSERT with EMPTY_BLOB() returns no locator, so the row is
				    // selected again to get a writable blob.
				    if (blob == null) {
					    // now blob should be available
				    	rs = stmt.executeQuery("SELECT tree_state FROM User_Prefs WHERE userid = '"+uuser+"' FOR UPDATE");
				    	rs.next();
				    	blob = rs.getBlob(1);
				    }
				    // Needs the Oracle driver's BLOB class; any other Blob implementation fails
				    // here with a ClassCastException.
				    OutputStream blob_os = ((BLOB) blob).getBinaryOutputStream();
				    final ZipOutputStream	zip_os = new ZipOutputStream(blob_os);
				    ZipEntry	ze = new ZipEntry("serialized_TreeState");
				    zip_os.putNextEntry(ze);
				    oos = new ObjectOutputStream(zip_os);
				    oos.writeObject(state);
	                // Closing the object stream also closes the zip stream, which finishes the zip
	                // data. This must happen before blob_os is closed and before the commit, or
	                // the stored blob is incomplete.
	                if (oos != null)
	                	oos.close();
	                blob_os.close();
	                conn.commit();
			    } finally {
			    	try {
			    		if (stmt != null)
			    			stmt.close();
			    		if (conn != null)
			    			conn.close();
			    	}
			    	catch(Exception e) {
			    		System.err.println(e);
			    	}
			    }
		    }

}
