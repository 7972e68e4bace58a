/*
 * Builds the navigation tree of data libraries and opens the matching viewer when a library node
 * is double-clicked. The constructor creates one node per library under a hidden "Libraries" root,
 * installs a renderer and a mouse listener, and then expands the tree. getToolTree hands the
 * finished JTree to whoever places it on screen. The listener chooses its target only from the
 * clicked node's label text, so a node's label and the string tests in the listener must change
 * together. The static connHandler, taken from the shared ArrayTrackDesk, is passed to the viewers
 * and must be non-null for clicks to do anything.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.compchem.geneontology.createGeneOntologyInterface;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class LibTree {

    JTree libTree;
    DefaultMutableTreeNode libNode;
    DefaultMutableTreeNode idLookupNode;
    DefaultMutableTreeNode geneLibNode;
    DefaultMutableTreeNode proteinLibNode;
    DefaultMutableTreeNode pathwayLibNode;
    DefaultMutableTreeNode homoLibNode;
    DefaultMutableTreeNode goffaLibNode;
    DefaultMutableTreeNode chipLibNode;
    DefaultMutableTreeNode toxLibNode;
    DefaultMutableTreeNode edkbLibNode;
    DefaultMutableTreeNode ipiLibNode;
    DefaultMutableTreeNode snpLibNode;
    DefaultMutableTreeNode qtlLibNode;

    ArrayTrackTableManager tblMgr;
    Set tableset;
    long lastMouseClickTime;
    /**
     * Static, so all instances share one handler; each new LibTree replaces it with whatever the
     * desk holds at construction time.
     */
    static ConnectionHandler connHandler;

    public LibTree(ArrayTrackTableManager tblMgr) {
        this.tblMgr = tblMgr;
        connHandler = ArrayTrackDesk.getSharedInstance().getConnectionHandler();

        libNode = new DefaultMutableTreeNode("Libraries");
        idLookupNode = new DefaultMutableTreeNode("ID Converter");
        ipiLibNode = new DefaultMutableTreeNode("IPI Library");
        geneLibNode = new DefaultMutableTreeNode("Gene Library");
        // Local rather than a field, so nothing outside the constructor can reach this node
        // directly.
        DefaultMutableTreeNode microbLibNode = new DefaultMutableTreeNode("Microbial Library");
        proteinLibNode = new DefaultMutableTreeNode("Protein Library");
        pathwayLibNode = new DefaultMutableTreeNode("Pathway Library");
        homoLibNode = new DefaultMutableTreeNode("Orthologene Library");
        goffaLibNode = new DefaultMutableTreeNode("GOFFA Library");
        chipLibNode = new DefaultMutableTreeNode("Chip Library");
        toxLibNode = new DefaultMutableTreeNode("Toxicant Library");
        edkbLibNode = new DefaultMutableTreeNode("EDKB Library");
        snpLibNode = new DefaultMutableTreeNode("SNP Library");
        qtlLibNode = new DefaultMutableTreeNode("QTL Library");

        // Children appear in insertion order (ID Converter, Gene, Microbial, Pathway and so on),
        // not in the field declaration order above.
        libNode.add(idLookupNode);
        libNode.add(geneLibNode);
        libNode.add(microbLibNode);
        libNode.add(pathwayLibNode);
        libNode.add(proteinLibNode);
        libNode.add(ipiLibNode);
        libNode.add(homoLibNode);
        libNode.add(goffaLibNode);
        libNode.add(chipLibNode);
        libNode.add(toxLibNode);
        libNode.add(edkbLibNode);
        libNode.add(snpLibNode);
        libNode.add(qtlLibNode);

        libTree = new JTree(libNode);
        // With the root hidden, its thirteen children show as top-level rows.
        libTree.setRootVisible(false);
        libTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        // A JTree shows tooltips only after it is registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(libTree);

        libTree.setCellRenderer(new MyIconRenderer());

        // Add a mouse listener to capture when a node is double clicked
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Without a connection, every click, single or double, is ignored, and
                // lastMouseClickTime is left unchanged.
                if (connHandler == null) {
                    return;
                }
                if (e.getClickCount() == 2) { // checks for a double click
                    // getRowForLocation returns -1 when the click misses every row. selPath is
                    // then not used and node stays null, so a double-click on empty space opens
                    // nothing.
                    int selRow = libTree.getRowForLocation(e.getX(), e.getY());
                    TreePath selPath = libTree.getPathForLocation(e.getX(),
                            e.getY());
                    DefaultMutableTreeNode node = null;
                    if (selRow != -1) {
                        node = (DefaultMutableTreeNode) selPath
                                .getLastPathComponent();
                    }

                    if (node != null) {
                        // Shown before the viewer is built and disposed after the dispatch below
                        // returns, so it stays up while the dispatch runs.
                        final Window loading_splash_window = Utils
                                .showModelessMessageWindow(
                                        ArrayTrackDesk.getSharedInstance()
                                                .getContentPane(),
                                        "Loading Library...", false);
                        // Launch the proper dialog based on the name of the node
                        // selected
                        String nodeStr = node.toString();
                        boolean stand_alone = false;
                        // ID Converter is tested first, and every other node ends in " Library"
                        // and goes on to the prefix tests. For example, "SNP Library" sets
                        // lib_name to SNP_LIB. "Chip Library" matches no prefix, so lib_name stays
                        // null and the ChipLibraryTableAction branch runs.
                        if (nodeStr.startsWith("ID Converter")) {
                            new IdConverter(stand_alone, connHandler);
                        } else if (nodeStr.endsWith(" Library")) {
                            String lib_name = null;
                            if (nodeStr.startsWith("Gene")) {
                                lib_name = LibraryTableAction.GENE_LIB;
                            } else if (nodeStr.startsWith("Protein")) {
                                lib_name = LibraryTableAction.PROTEIN_LIB;
                            } else if (nodeStr.startsWith("Pathway")) {
                                lib_name = LibraryTableAction.PATHWAY_LIB;
                            } else if (nodeStr.startsWith("IPI")) {
                                lib_name = LibraryTableAction.IPI_LIB;
                            } else if (nodeStr.startsWith("Orthologene")) {
                                lib_name = LibraryTableAction.HOMO_LIB;
                            } else if (nodeStr.startsWith("SNP")) {
                                lib_name = LibraryTableAction.SNP_LIB;
                            } else if (nodeStr.startsWith("QTL")) {
                                // QTL uses a literal table name, where the other generic libraries
                                // use LibraryTableAction constants.
                                lib_name = "Genebank.QTLS";
                            }

                            // Libraries given a lib_name share the generic LibraryTableAction;
                            // each of the rest has its own handler or launcher.
                            if (lib_name != null) {
                                LibraryTableAction ps = new LibraryTableAction(stand_alone,
                                        connHandler, lib_name);
                                // actionPerformed is called directly with a null event to open the
                                // viewer without a real action source; the branches below do the
                                // same.
                                ps.actionPerformed(null);
                            } else if (nodeStr.startsWith("Microbial Library")) {
                                MicrobeLibraryTableAction ps = new MicrobeLibraryTableAction(stand_alone,
                                        connHandler, "arraytrackv2.microbe_gene_info_v");
                                ps.actionPerformed(null);
                            } else if (nodeStr.startsWith("Chip Library")) {
                                ChipLibraryTableAction ps = new ChipLibraryTableAction(stand_alone,
                                        connHandler);
                                ps.actionPerformed(null);
                            } else if (nodeStr.startsWith("Toxicant Library")) {
                                ToxPredLibTableAction ps = new ToxPredLibTableAction(stand_alone,
                                        connHandler, "tox");
                                ps.actionPerformed(null);

                            } else if (nodeStr.startsWith("EDKB Library")) {
                                // EDKB opens in the system browser at a fixed address instead of
                                // in an in-app viewer.
                                Utils.openBrowser("http://kb.example/webstart/");
                            } else if (nodeStr.startsWith("GOFFA Library")) {
                                // GOFFA receives the pathway and main connection strings from the
                                // shared desk instead of connHandler.
                                new createGeneOntologyInterface(ArrayTrackDesk.getSharedInstance().getPathwayConnectString(),
                                        ArrayTrackDesk.getSharedInstance().getConnStr(), false);
                            }
                        }

                        loading_splash_window.dispose();
                    }
                }

                // Recorded for every click that passes the connection check, not only for
                // double-clicks.
                lastMouseClickTime = e.getWhen();
            }
        };

        libTree.addMouseListener(ml);
        TreeNode root = (TreeNode) libTree.getModel().getRoot();
        Utils.expandAll(libTree, new TreePath(root), true);
    }

    /**
     * Returns the same JTree built in the constructor on every call.
     */
    public JTree getToolTree() {
        return libTree;
    }
}
