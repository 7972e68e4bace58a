package NCTR.app.arraytrack.vs2;

import NCTR.database.SQLUtils;
import NCTR.database.TableEditScroller;
import NCTR.util.Func;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * JTree of database contents. Every selection and expansion walk here starts at databaseTreeNode,
 * and each walk only adds to what is already selected.
 */
public class DatabaseContentsTree extends JTree
    implements ActionListener, MouseListener, MouseMotionListener, Scrollable
{
    DefaultMutableTreeNode databaseTreeNode;

    /**
     *	This Map records exp ids for updateable exps, keyed by exp name.
     */
    Map<String,Long> updateableExpIdsByName;

    /** A name of a normalization method. */
    String defaultNormMethodName;

    public boolean displaySampleAndDyeInfoOnHybs = true;
    public boolean displaySampleAndDyeInfoOnDatasets = false;
    public boolean displayHybNameOnDatasets = false;
    public boolean displayFilenameInRawDataDescriptions = false;
    public boolean showDyeNames = false;

    /**
     * Cycles through the database tree, selecting nodes.
     *
     @param select_raw_or_normd_cmd must be "raw" or else "normalized" or else "any"
     *
     @param descr_pat when non-null, selects only those nodes whose descriptions satisfy
     *				the given Pattern.
     */
    protected void selectDataSetTreeNodes( TreePath tree_path, // the path to us

        String select_raw_or_normd_cmd,	// "raw" || "normalized" || "any"

        Pattern descr_pat )

    {   TreeNode node =(TreeNode)tree_path.getLastPathComponent();

        // Children are walked before the node itself, so descendants get their selection paths
        // added before their ancestors do.
        if( node.getChildCount() >= 0 )
        {   for( Enumeration e = node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                selectDataSetTreeNodes( path, select_raw_or_normd_cmd, descr_pat );
            }
        }
        if( node instanceof DatabaseItemTreeNode )
        {   DatabaseItemTreeNode db_item_node =(DatabaseItemTreeNode)node;
            long norm_id = db_item_node.getNormId();
            long ard_id = db_item_node.getArrayRawDataId();

            // A normalized node has a norm id other than -1. A raw node has norm id -1 and an
            // array raw data id other than -1. Nodes with both ids at -1 are never selected. The
            // two tests exclude each other, so a path is added at most once. The pattern must
            // match the whole of toString(false), not just part of it.
            if( ( select_raw_or_normd_cmd == "normalized" ||
                  select_raw_or_normd_cmd == "any" ) &&
                  norm_id != -1 &&	// i.e.  is a normalized hyb, and
                  ( descr_pat == null ||
                    db_item_node.toString() != null &&
                        descr_pat.matcher( db_item_node.toString(false) ).matches() ) )
            {   addSelectionPath( tree_path );
            }
            if( ( select_raw_or_normd_cmd == "raw" ||
                  select_raw_or_normd_cmd == "any" ) &&
                  norm_id == -1 &&		// i.e. is plain old raw ard node, and
                  ard_id != -1 && 	// via a check for an id field
                  ( descr_pat == null ||
                    db_item_node.toString() != null &&
                        descr_pat.matcher( db_item_node.toString(false) ).matches() ) )
            {   addSelectionPath( tree_path );
            }
        }
    }
    /**
     *	Cycles through the database tree, expanding nodes.
     *
     *  @param expand true for expanding nodes, false for collapsing nodes.
     *  @param include_exps expands experiment nodes
     *  @param include_hybs expands hyb nodes
     */
    protected void expandTreeNodes( TreePath tree_path,	// the path to us

        boolean expand,

        boolean include_exps,
        boolean include_hybs )
    {   TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        if( node.getChildCount() >= 0 )
        {   for (Enumeration e=node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);

                // A folder whose first child is a gene-list item is neither recursed into nor
                // expanded or collapsed. Only the first child is checked.
                if( ! (n instanceof DatabaseItemTreeNode) )
                {   // is folder node. Only recurse if not a populated genelist folder.

                    // check if is a populated genelist folder

                    TreeNode n_child = n.getChildCount() > 0? n.getChildAt(0) : null;
                    boolean is_populated_genelist_folder;

                    if( n_child instanceof DatabaseItemTreeNode &&
                        ((DatabaseItemTreeNode)n_child).getGeneListName() != null )
                    {
                        is_populated_genelist_folder = true;
                    }
                    else
                    {
                        is_populated_genelist_folder = false;
                    }
                    if( ! is_populated_genelist_folder )
                    {
                        expandTreeNodes( path, expand, include_exps, include_hybs );
                    }
                }
                else if( ! include_exps &&
                         ( (DatabaseItemTreeNode)n ).getExpId() != -1 )
                {   if( include_exps && ( include_hybs ||
                            ((DatabaseItemTreeNode)n).getHybId() == -1 ) )
                    {   expandTreeNodes( path, expand, include_exps, include_hybs );
                    }
                }
                else
                {   expandTreeNodes( path, expand, include_exps, include_hybs );
                }
            }
        }
        // Children are collapsed before their parent, so reopening the parent later shows them
        // closed. The root databaseTreeNode is never collapsed, so the top level stays visible.
        if( expand )
        {
            expandPath( tree_path );
        }
        else if( node != databaseTreeNode )
        {
            collapsePath( tree_path );
        }
    }

    /**
     *	Recursively expands tree nodes contained in the given set.
     *
     */
    protected void expandTheseTreeNodes( Set prev_exp_nodes, TreePath tree_path )
    {   TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        if (node.getChildCount() >= 0)
        {   for( Enumeration e = node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                expandTheseTreeNodes( prev_exp_nodes, path );
            }
        }
        if( prev_exp_nodes.contains( node ) )
        {   expandPath( tree_path );
        }
    }

    /**
     *	Recursively selects tree nodes contained in the given set.
     */
    protected void selectTheseTreeNodes( Set prev_selected_nodes, TreePath tree_path )
    {   TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        if (node.getChildCount() >= 0)
        {   for (Enumeration e=node.children(); e.hasMoreElements(); )
            {   TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                selectTheseTreeNodes( prev_selected_nodes, path );
            }
        }
        if( prev_selected_nodes.contains( node ) )
        {   addSelectionPath( tree_path );
        }
    }

    /**
     *  Selects the DataSets in the given experiments.
     */
    public void selectDataSetsInExps( final Set<Long> exp_ids,
                                      final String select_raw_or_normd_cmd )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    // exp_ids.contains receives the long boxed as a Long. The set must therefore
                    // hold Long values, because an Integer 5 does not equal a Long 5.
                    if( exp_ids.contains( node.getExpId() ) )
                    {
                        long norm_id = node.getNormId();
                        long ard_id = node.getArrayRawDataId();

                        // This is the same raw/normalized rule as selectDataSetTreeNodes, with no
                        // description filter.
                        if( ( select_raw_or_normd_cmd == "normalized" ||
                              select_raw_or_normd_cmd == "any" ) &&
                            norm_id != -1 )	// i.e. is a normalized hyb
                        {
                            return true;
                        }
                        else
                        if( ( select_raw_or_normd_cmd == "raw" ||
                              select_raw_or_normd_cmd == "any" ) &&
                            norm_id == -1 &&	// i.e. is plain old raw ard node, and
                            ard_id != -1 ) 	// via a check for an id field
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    /**
     *  Selects the hybs in the given experiments.
     */
    public void selectHybsInExps( final Set<Long> exp_ids )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    if( exp_ids.contains( node.getExpId() ) )
                    {
                        long hyb_id = node.getHybId();

                        if( hyb_id != -1 )	// i.e. is a hyb
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    /**
     *  Selects the raw data in the given hybs.
     */
    public void selectRawDataInHybs( final Set<Long> hyb_ids )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    // Raw data here needs an id above 0, not merely one other than -1, so an id of
                    // 0 is not selected. The print line runs for every node in a listed hyb.
                    if( hyb_ids.contains( node.getHybId() ) )
                    {
                        long data_id = node.getArrayRawDataId();

                        System.out.println( "node.dataCategory=" + node.getDataCategory() );

                        if( data_id > 0 )	// i.e. is a raw data tree node
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    /**
     *  Selects the exp
     */
    public void selectExp( final Set<Long> exp_ids )
    {
        Func<DatabaseItemTreeNode,Boolean> sel_fun =
            new Func<DatabaseItemTreeNode,Boolean>() {
                public Boolean apply( DatabaseItemTreeNode node ) {
                    // Every node carrying a listed exp id is selected, not only the experiment
                    // node itself.
                    if( exp_ids.contains( node.getExpId() ) )
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            };

        selectDatabaseItems( sel_fun );
    }

    protected void selectDatabaseItems( Func<DatabaseItemTreeNode,Boolean> sel_fun )
    {
        // The empty set is passed along but never read. An empty id set selects nothing, and the
        // earlier selection is kept.
        selectDatabaseItemTreeNodes( new HashSet(), // prev_selected_nodes,

            new TreePath( databaseTreeNode.getPath() ),

            sel_fun);
        // getSelectionPath returns the first selected path, which may come from an earlier
        // selection rather than this one.
        if (getSelectionPath() != null)
        {
            scrollPathToVisible(getSelectionPath());
        }
    }

    /**
     *  Recursively selects the database item tree nodes accepted by sel_fun.
     */
    protected void selectDatabaseItemTreeNodes( Set<TreeNode> prev_selected_nodes,
                                                TreePath tree_path,
                                                Func<DatabaseItemTreeNode,Boolean> sel_fun )
    {
        TreeNode node = (TreeNode)tree_path.getLastPathComponent();

        if (node.getChildCount() >= 0)
        {   for (Enumeration e=node.children(); e.hasMoreElements(); )
            {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = tree_path.pathByAddingChild(n);
                selectDatabaseItemTreeNodes( prev_selected_nodes, path, sel_fun );
            }
        }
        if( node instanceof DatabaseItemTreeNode &&
            sel_fun.apply( (DatabaseItemTreeNode)node ).booleanValue() )
        {
            addSelectionPath( tree_path );
        }
    }

    // /////////////////////////////////////////////////////////
    //
    //	Database tree handling methods
    //
    // ////////////////////////////////////////////////////////

    /** Sets the tree to three-click expand */
    public int getToggleClickCount()
    {   return 3;
    }

    /**
     * Process name changes
     */
    public boolean updateName(long id, String name, String table_name)
    {
        Connection conn = null;
        Statement stmt = null;
        boolean update = false;
        String sql = "";

        // table_name picks the table, name column and key column. Quotes in name go through
        // Utils.escapeQuotes, and the numeric id is appended as is. An unknown table returns false
        // before any connection is opened.
        if (table_name.equals("exp")) {
            sql = "UPDATE exp SET exptitle = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE expid =" + id;
        } else if (table_name.equals("hybridization")) {
            sql = "UPDATE hybridization SET hybname = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE hybid=" + id;
        } else if (table_name.equals("arrayrawdata")) {
            sql = "UPDATE arrayrawdata SET description = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE arrayrawdataid=" + id;
        } else if (table_name.equals("nmr")) {
            sql = "UPDATE nmr SET nmrname = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE nmrid =" + id;
        } else if (table_name.equals("ms")) {
            sql = "UPDATE ms SET msname = '" + Utils.escapeQuotes(name) + "' "
                + "WHERE msid =" + id;
        } else {
           return false;
        }
        try {
            try {
                // nmr and ms rows are updated through getNewMetabConnection; the other tables use
                // getNewConnection.
                if (table_name.equals("nmr") || table_name.equals("ms")) {
                    conn = ArrayTrackDesk.getSharedInstance().getNewMetabConnection();
                } else {
                    conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
                }

                stmt = conn.createStatement();
                stmt.executeUpdate(sql);
                stmt.close();
                // Success only means no SQLException. The executeUpdate row count is ignored, so
                // an id that matches nothing still returns true.
                update = true;
            } catch (SQLException sqle) {
                update = false;
                JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                                              "Can't assign duplicate " + table_name +
                                              sqle.getMessage(),
                                              "Duplicate " + table_name + " Name",
                                              JOptionPane.ERROR_MESSAGE);
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException sq) {
                    System.err.println(sq);
                }
                return update;
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException se) {
                    System.err.println(se);
                }
            }
        }
        return update;
    }

    /**
     * Find possible flip dye pairs and complain about hybs without flip dye pairs.
     @param sel_exp_ids	list of exp ids to process
     */
    void showFlipDyePairsOrComplain( List sel_exp_ids )
    {   StringBuffer matches_query_buf = new StringBuffer(
            "SELECT h1.hybname, h2.hybname, h1.labelname1 \"label\", h1.labelname2 \"label\", " +
                "s1.samplename \"sample\", s2.samplename \"sample\" " +
            "FROM Hybridization h1 " +
                "INNER JOIN Sample s1 ON (h1.sampleid1 = s1.sampleid ) " +
                "INNER JOIN Sample s2 ON (h1.sampleid2 = s2.sampleid ) " +
                "INNER JOIN Hybridization h2 ON  ( h1.expid = h2.expid AND h1.hybname < h2.hybname AND " +
                "    ( h1.sampleid1 = h2.sampleid1 AND h1.sampleid2 = h2.sampleid2 AND " +
                "      h1.labelname1 = h2.labelname2 AND h1.labelname2 = h2.labelname1 " +
                "      OR " +
                "      h1.sampleid1 = h2.sampleid2 AND h1.sampleid2 = h2.sampleid1 AND " +
                "      h1.labelname1 = h2.labelname1 AND h1.labelname2 = h2.labelname2 " +
                "   ) ) " +
            " WHERE "
        );
        // The inner joins drop any hyb whose sample ids have no Sample row. Such a hyb appears in
        // neither window.
        StringBuffer nonmatches_query_buf = new StringBuffer(
            "SELECT h.hybname, h.labelname1 \"label 1\", s1.samplename \"sample 1\", " +
            "h.labelname2 \"label 2\", " +
                "s2.samplename \"sample 2\" " +
            "FROM Hybridization h " +
                "INNER JOIN Sample s1 ON (h.sampleid1 = s1.sampleid ) " +
                "INNER JOIN Sample s2 ON (h.sampleid2 = s2.sampleid ) " +
                "WHERE (" );

        // complete the where clauses

        matches_query_buf.append(
            SQLUtils.sqlInList(
                "h1.expid",
                sel_exp_ids ) );

        nonmatches_query_buf.append(
            SQLUtils.sqlInList(
                "h.expid",
                sel_exp_ids ) );

        // The parenthesis opened after WHERE closes here, so NOT EXISTS applies to the whole expid
        // list. The partner test uses hybid <>, so a partner in either name order counts.
        // Equal-named pairs are therefore left out of non-matches even though they never show as
        // matches.
        nonmatches_query_buf.append(
            ") AND NOT EXISTS " +
            "  ( SELECT h2.hybid FROM Hybridization h2 WHERE " +
            "   h.expid = h2.expid AND h.hybid <> h2.hybid AND " +
            "   (h.sampleid1 = h2.sampleid1 AND h.sampleid2 = h2.sampleid2 AND " +
            "    h.labelname1 = h2.labelname2 AND h.labelname2 = h2.labelname1 " +
            "    OR " +
            "    h.sampleid1 = h2.sampleid2 AND h.sampleid2 = h2.sampleid1 AND " +
            "    h.labelname1 = h2.labelname1 AND h.labelname2 = h2.labelname2 " +
            "    )" +
            "  )" );

        // build internal frames for the results and show them

        try
        {   String matches_query_str = matches_query_buf.toString();
            String nonmatches_query_str = nonmatches_query_buf.toString();

            // A SQLException from either constructor or either launchQuery ends in the error
            // dialog. If the matches query fails, the non-matches window is already on the
            // desktop.
            final TableEditScroller matches_tes = new TableEditScroller( matches_query_str, "Matches",
                ArrayTrackDesk.getSharedInstance().getConnectAbility() );

            final TableEditScroller nonmatches_tes = new TableEditScroller( nonmatches_query_str, "Non-Matches",
                ArrayTrackDesk.getSharedInstance().getConnectAbility() );

            // show the nonmatches window

            nonmatches_tes.getTable().setOrderByColumns( new int[1], new boolean[] { true } );
            nonmatches_tes.getTable().launchQuery();

            JInternalFrame nonmatches_ifr = new JInternalFrame( "Hybridizations Without Flip-Dye Matches",
                true, // resizable
                true, // closable
                true, // maximizable
                true
            );
            nonmatches_tes.embedIn( nonmatches_ifr );
            // The windows sit at 100,100 and 0,0, each 600 by 500, so both stay partly visible.
            nonmatches_ifr.setBounds(100, 100, 600, 500);
            ArrayTrackDesk.getSharedInstance().getDesktopPane().add( nonmatches_ifr );
            nonmatches_ifr.setVisible( true );

            // show the matches window

            matches_tes.getTable().setOrderByColumns( new int[1], new boolean[] { true } );
            matches_tes.getTable().launchQuery();

            JInternalFrame matches_ifr = new JInternalFrame(
                "Possible Flip-Dye Pairs",
                true, // resizable
                true, // closable
                true, // maximizable
                true
            );
            matches_tes.embedIn( matches_ifr );
            matches_ifr.setBounds( 0, 0, 600, 500 );
            ArrayTrackDesk.getSharedInstance().getDesktopPane().add( matches_ifr );
            matches_ifr.setVisible( true );
        }
        catch (SQLException se)
        {   se.printStackTrace();
            JOptionPane.showMessageDialog(
                ArrayTrackDesk.getSharedInstance(),

                "Error trying to query for possible flip-dye pairs:\n" + se.getMessage(),

                "Error During Query",
                JOptionPane.ERROR_MESSAGE );
        }
    }

    public void setDefaultNormMethodName( String method_name )
    {   defaultNormMethodName = method_name;
    }

    public boolean getDisplaySampleAndDyeInfoOnHybs()
    {   return displaySampleAndDyeInfoOnHybs;
    }
    public boolean getDisplayHybNameOnDatasets()
    {   return displayHybNameOnDatasets;
    }
    public boolean getDisplaySampleAndDyeInfoOnDatasets()
    {   return displaySampleAndDyeInfoOnDatasets;
    }
    public boolean getDisplayFilenameInRawDataDescriptions()
    {   return displayFilenameInRawDataDescriptions;
    }
    public boolean getShowDyeNames()
    {   return showDyeNames;
    }
    /**
     *  Returns the ids of the exps that can be updated by the current
     *  database user, or null when no such ids are recorded.
     */
    public Collection<Long> getUpdateableExpIds()
    {
        // values() is a view backed by the map, not a copy. Later map changes show through it.
        return updateableExpIdsByName != null? updateableExpIdsByName.values(): null;
    }

    /**
     *  A convenience method that alerts the user that an insufficient privilege
     *	situation exists.
     */
    protected static void noWritePrivsMsg()
    {   JOptionPane.showMessageDialog(
            ArrayTrackDesk.getSharedInstance(),

            "Insufficient privileges for operation:\n" +
            "You must ask the experiment owner to grant you\n" +
            "write permissions to the experiment.",

            "No Update Privileges",
            JOptionPane.INFORMATION_MESSAGE );
    }
}
