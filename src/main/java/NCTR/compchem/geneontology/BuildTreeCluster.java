/*
 * Copies a GO tree into a cluster tree and shows each child of its root as its own tab, where the
 * subtree is drawn by a GraphEditorScroll. Each tab is pruned by thresholds: a leaf stays only if
 * its count, Fisher p-value and enrichment factor all pass. Pruning is repeated until a pass
 * removes nothing, and it always starts from a fresh copy of the source subtree, so thresholds can
 * be loosened as well as tightened. The threshold fields PVALUE, NODESIZE and EVALUE are shared by
 * all tabs, while the cur* arrays record what was last applied to each tab. Node positions are
 * recomputed by a post-order layout before each view is built.
 */
package NCTR.compchem.geneontology;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.Utils;

import edu.umd.cs.piccolox.swing.PScrollPane;
import edu.umd.cs.piccolox.swing.PViewport;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

public class BuildTreeCluster{
          /**
           * TREE[i] becomes true once tab i has a view. The per-tab arrays hold three entries, one
           * for each expected child of the root.
           */
          boolean[] TREE;
	JTabbedPane tabbedPane;
	ClusterTreeNode root;
        JPanel treeCluster;
        DefaultTreeModel model;
        /**
         * Maps the tab index, as a string, to the cluster subtree root shown in that tab.
         */
        HashMap rootMap=new HashMap();
        JTextField pText,nodeText,eValueText;
        treeNode ROOT;
        ActionListener listener;
        /**
         * Node IDs come from this counter, which keeps increasing, so nodes rebuilt by resetNode
         * get new IDs instead of reusing old ones.
         */
        int nodeID=1;
        /**
         * The thresholds last parsed from the text fields by checkInput. They are shared across
         * tabs and start at the same values as the field defaults.
         */
        double PVALUE=0.05;
        int NODESIZE=5;
        double EVALUE=2.0;
        /**
         * After a layout pass this holds the number of nodes visited, counting internal nodes as
         * well as leaves.
         */
        int LEAFCOUNT=0;
        /**
         * The thresholds last applied to each tab. They start at zero so the first prune of a tab
         * with the default thresholds is not treated as unchanged.
         */
        double[] curPVALUE={0,0,0};
        int[] curNODESIZE=new int[3];
        double[] curEVALUE={0,0,0};
        /**
         * One map per tab from breadth-first row number to node, filled by saveOriginalData.
         */
        HashMap[] TABLEMODEL=new HashMap[3];
        ArrayList completionNotificationList;
        JFrame parentFrame;
        public BuildTreeCluster(treeNode node,ActionListener lis,JFrame frame){
            parentFrame=frame;
            root=new ClusterTreeNode();//this node is only a root for 3 cluster.
            ROOT=node;
            listener=lis;
            // The model must exist before setClusterModel runs, because recursiveBuild inserts
            // nodes through it.
            model=new DefaultTreeModel(root);
            setClusterModel(node);
            this.model=model;
            completionNotificationList=new ArrayList();
            buildPanel();
        }
        void setClusterModel(treeNode node){
          root.setGoTerm(node.getGoTerm());
          root.setName(node.getName());
          root.setEnrichFactor(node.getEnrichFactor());
          root.setFisherPValue(node.getFisherPValue());
          root.setNodeCount(node.getCount());
          root.setX(node.getX());
          root.setY(node.getY());
          root.setNodeID(nodeID);nodeID++;
          recursiveBuild(node,root);
        }
        /**
         * Copies each child's term, name, enrichment, p-value, position and count, then recurses,
         * so IDs are given in pre-order. For example, the root gets 1, its first child 2, and that
         * child's first child 3. insertNodeInto appends at the end of the parent's child list,
         * which keeps the source order.
         */
        void recursiveBuild(treeNode node,ClusterTreeNode parent){
            Enumeration enu=node.children();
            while(enu.hasMoreElements()){
                treeNode mnode=(treeNode)enu.nextElement();
                ClusterTreeNode ctnTmp= new ClusterTreeNode();
                ctnTmp.setGoTerm(mnode.getGoTerm());
                ctnTmp.setName(mnode.getName());
                ctnTmp.setEnrichFactor(mnode.getEnrichFactor());
                ctnTmp.setFisherPValue(mnode.getFisherPValue());
                ctnTmp.setX(mnode.getX());ctnTmp.setY(mnode.getY());
                ctnTmp.setNodeCount(mnode.getCount());
                ctnTmp.setNodeID(nodeID);nodeID++;
                model.insertNodeInto(ctnTmp, parent, parent.getChildCount());
                recursiveBuild(mnode,ctnTmp);
            }
        }
        void buildPanel(){
                treeCluster = new JPanel(new BorderLayout());
                init();
                treeCluster.add(tabbedPane, BorderLayout.CENTER);
                JPanel p=new JPanel();
                p.setLayout(new GridLayout(2,1));
                JPanel p1=new JPanel();
                p1.setBorder(new TitledBorder(new EtchedBorder(),"Prune Tree"));
                JLabel l=new JLabel("P<=");
                pText= new JTextField("0.05",8);
                p1.add(l);p1.add(pText);p1.add(Box.createHorizontalStrut(10));
                l=new JLabel("Node size >=");
                p1.add(l);nodeText= new JTextField("5",4);
                p1.add(nodeText);p1.add(Box.createHorizontalStrut(10));
                l=new JLabel("E Value  >=");
                p1.add(l);eValueText= new JTextField("2",4);
                p1.add(eValueText);
                p.add(p1);

                JPanel p2=new JPanel();
                JButton button=new JButton("Prune Tree");
                p2.add(button);
                button.addActionListener(new buttonListener(0));
                button=new JButton("Full Tree");
                p2.add(button);
                button.addActionListener(new buttonListener(1));
                button=new JButton("Default Tree");
                p2.add(button);
                button.addActionListener(new buttonListener(2));

                p.add(p2);
                treeCluster.add(p,BorderLayout.SOUTH);

        }
        /**
         * Builds one tab per child of the cluster root. Each tab gets an empty PScrollPane that
         * setTabView fills later.
         */
        void init(){
          TREE=new boolean[3];
          for(int i=0;i<3;i++){
              TREE[i]=false;
              TABLEMODEL[i]=new HashMap();
          }
            Enumeration enu=root.children();
		tabbedPane = new JTabbedPane();
                int count=0;
		while(enu.hasMoreElements()){
                    PScrollPane pscroll=new PScrollPane();
                    ClusterTreeNode mnode=(ClusterTreeNode)enu.nextElement();
                    // Tab order follows child order, so tab index n matches the key
                    // String.valueOf(n).
                    rootMap.put(String.valueOf(count),mnode);
                    tabbedPane.addTab(mnode.getGoTerm(), null, pscroll,mnode.getGoTerm()+" Tree Cluster");
                    count++;
                }
                tabbedPane.addChangeListener(new myChangeListener());
                tabbedPane.setSelectedIndex(0);
                // Only the first tab is pruned and drawn here; the other tabs are built on their
                // first selection through myChangeListener.
                doPruneTree(0);
                tabbedPane.repaint();
        }

	/**
	 * Lays out the subtree bottom-up. A leaf gets x = 12 + 12*LEAFCOUNT and y = 60*level + 30. An
	 * internal node gets the mean x of its children, whose positions are already set because
	 * post-order visits children first. Internal nodes also advance LEAFCOUNT. For example, A with
	 * leaves B and C gives B x=12, C x=24, A x=18, and LEAFCOUNT ends at 3.
	 */
	void postOrderTraversTree(ClusterTreeNode node){
            Enumeration  enu=node.postorderEnumeration();
            int X_GAP=12,X_X=12,Y_GAP=60,Y_TOP=30;
            LEAFCOUNT=0;
            while(enu.hasMoreElements()){
                ClusterTreeNode mnode=(ClusterTreeNode)enu.nextElement();
                if(mnode.isLeaf()){
                    double x=X_GAP+LEAFCOUNT*X_X, y=mnode.getLevel()*Y_GAP+Y_TOP;
                    mnode.setX(x);
                    mnode.setY(y);
                    LEAFCOUNT++;
                }
                else{
                    mnode.setX(getNode_X(mnode));//set the parent node x value averaged by all children node;
                    mnode.setY(mnode.getLevel()*Y_GAP+Y_TOP);//level start from zero;
                    LEAFCOUNT++;
                }
            }
	}
	/**
	 * Returns the node count from the last layout, so a value of 1 or less means only the tab root
	 * is left.
	 */
	int getLeafCount(){
              return LEAFCOUNT;
        }
        /**
         * Builds a new graph view for the node and puts it in the selected tab's viewport. id must
         * therefore be the selected tab, because the scroll pane is taken from the selection and
         * not looked up by id.
         */
        void setTabView(int id,ClusterTreeNode node){
            int preferHeight=450;
            parentFrame.setCursor(Cursor.getPredefinedCursor(
                Cursor.WAIT_CURSOR));
            GraphEditorScroll ges=new GraphEditorScroll(node,listener);
            PScrollPane pscroll=(PScrollPane)tabbedPane.getSelectedComponent();
            ges.setPreferredSize(new Dimension(pscroll.getWidth()-20, preferHeight));

            PViewport viewport = (PViewport)pscroll.getViewport();
            // A viewport holds at most one view, so the previous graph is removed before the new
            // one is added.
            if(viewport.getComponentCount()>0){
                viewport.remove(viewport.getComponent(0));
            }
            viewport.add(ges);
            TREE[id]=true;
            parentFrame.setCursor(Cursor.getPredefinedCursor(
                Cursor.DEFAULT_CURSOR));
	}
        public JPanel getTabbedPane(){
            return treeCluster;
        }
	/**
	 * Called only for nodes that are not leaves, so count is at least 1 and the division always
	 * has a divisor.
	 */
	double getNode_X(ClusterTreeNode node){
            Enumeration enu=node.children();
            int count=0;
            double x=0;
            while(enu.hasMoreElements()){
                ClusterTreeNode mnode=(ClusterTreeNode)enu.nextElement();
                x+=mnode.getX();
                count++;
            }
            x/=(double)count;
            return x;
	}
        class myMouse
        implements MouseListener{

        public void mousePressed(MouseEvent e){
            int xx=e.getX(),yy=e.getY();
            int id=tabbedPane.indexAtLocation(xx,yy);
            System.out.println("ind="+id);
            if(TREE[id]) return;
            setTabView(id,(ClusterTreeNode)rootMap.get(String.valueOf(id)));
        }
        public void mouseEntered(MouseEvent e){
        }
        public void mouseExited(MouseEvent e){
        }
        public void mouseReleased(MouseEvent e){
        }
        public void mouseClicked(MouseEvent e){
        }
    }
    class myChangeListener
    implements ChangeListener{
        public void stateChanged(ChangeEvent e){
            Window splash_win
            = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance(),
                "Loading data ...");
             // If the newly selected tab is already drawn, the fields are refilled with its last
             // applied thresholds. Otherwise it is pruned with the shared thresholds last parsed,
             // not with whatever text the fields now hold.
             int id=tabbedPane.getSelectedIndex();
             if(TREE[id]){//already show, don't show again
                pText.setText(curPVALUE[id]+"");
                nodeText.setText(curNODESIZE[id]+"");
                eValueText.setText(curEVALUE[id]+"");
                splash_win.dispose();
                return;
             }
             System.out.println("**id="+id);
             doPruneTree(id);
             splash_win.dispose();
        }
    }

    /**
     * Makes one depth-first pass and removes each leaf that fails any threshold, for example a
     * count below NODESIZE. A pass returns true if it removed something, because removals can
     * leave parents as new leaves that the next pass must judge.
     */
    boolean pruneTree(int id, ClusterTreeNode node, String stop){
        boolean prune=false;
        Enumeration enu=node.depthFirstEnumeration();

        while(enu.hasMoreElements()){
            ClusterTreeNode mnode=(ClusterTreeNode)enu.nextElement();
            if(!mnode.isLeaf() || (mnode.getCount()>=NODESIZE && mnode.getFisherPValue()<=PVALUE &&
                mnode.getEnrichFactor()>=EVALUE))
                continue;
            // When the failing leaf's name matches the tab root's name, the pass stops and returns
            // false, so the tab root is never removed and doPruneTree's loop ends.
            if(mnode.getName().equals(stop)){//avoid to delete the hub node
              prune=false;
              break;
            }
            mnode.removeFromParent();
            prune=true;
        }
        return prune;
    }

     /**
      * Parses the p-value, node size and E-value fields into the shared thresholds, in that order.
      * An empty or unparsable field shows a message, is focused, and makes the method return
      * false, while fields parsed before it keep their new values. No range is checked. For
      * example, "0.01" and then "x" sets PVALUE to 0.01 and returns false.
      */
     boolean checkInput(){
        String input=pText.getText().trim();
        if(input.equals("")) {
            JOptionPane.showMessageDialog(null,
                 "Please input valid  value","Input error",
                  JOptionPane.INFORMATION_MESSAGE);
            pText.selectAll();pText.grabFocus();
            return false;
        }
        try{
            PVALUE=Double.parseDouble(input);
        }
        catch(NumberFormatException nfe){
            JOptionPane.showMessageDialog(null,
            "Please input valid value","Input error",
             JOptionPane.INFORMATION_MESSAGE);
            pText.selectAll();pText.grabFocus();
            return false;
        }
        input=nodeText.getText().trim();
        if(input.equals("")) {
            JOptionPane.showMessageDialog(null,
                 "Please input valid  value","Input error",
                  JOptionPane.INFORMATION_MESSAGE);
            nodeText.selectAll();nodeText.grabFocus();
            return false;
        }
        try{
            NODESIZE=Integer.parseInt(input);
        }
        catch(NumberFormatException nfe){
            JOptionPane.showMessageDialog(null,
            "Please input valid value","Input error",
             JOptionPane.INFORMATION_MESSAGE);
            nodeText.selectAll();nodeText.grabFocus();
            return false;
        }
        input=eValueText.getText().trim();
        if(input.equals("")) {
            JOptionPane.showMessageDialog(null,
                 "Please input valid  value","Input error",
                  JOptionPane.INFORMATION_MESSAGE);
            eValueText.selectAll();eValueText.grabFocus();
            return false;
        }
        try{
            EVALUE=Double.parseDouble(input);
        }
        catch(NumberFormatException nfe){
            JOptionPane.showMessageDialog(null,
            "Please input valid value","Input error",
             JOptionPane.INFORMATION_MESSAGE);
            eValueText.selectAll();eValueText.grabFocus();
            return false;
        }
        return true;
    }

    /**
     * Numbers the subtree's nodes breadth-first from 0, so the tab root is row 0, and records each
     * number in the node and in TABLEMODEL[id].
     */
    void saveOriginalData(ClusterTreeNode node, int id){
        Enumeration enu=node.breadthFirstEnumeration();
        int count=0;
        while(enu.hasMoreElements()){
            ClusterTreeNode mnode=(ClusterTreeNode)enu.nextElement();
            TABLEMODEL[id].put(new Integer(count),mnode);
            mnode.setTableRow(count);
            count++;
        }
    }

    void doPruneTree(int id){
    // Pruning is skipped when all three thresholds equal those last applied to this tab. Exact
    // double comparison is enough because both values come from the same parsed text.
    if(PVALUE==curPVALUE[id] && NODESIZE==curNODESIZE[id] && EVALUE==curEVALUE[id]){
      JOptionPane.showMessageDialog(treeCluster,
            "No parameters changed. Tree not pruned.");
      return;
    }
    else{
         curPVALUE[id]=PVALUE;
         curNODESIZE[id]=NODESIZE;
         curEVALUE[id]=EVALUE;
    }
    // Pruning starts from a fresh copy of the source subtree, so nodes removed under stricter
    // thresholds can come back.
    resetNode(id);
    ClusterTreeNode newroot=(ClusterTreeNode)rootMap.get(String.valueOf(id));
    String ss=newroot.getName();
    boolean ischange=true;
    // Passes are repeated until one removes nothing, so chains of parents left without children
    // are removed too.
    while(ischange){//recursively delete  tree node;
        ischange=pruneTree(id,newroot,ss);
    }
    model.reload();
    postOrderTraversTree(newroot);
    setTabView(id,newroot);
    // After layout, 1 or fewer nodes means every branch was pruned away.
    if(getLeafCount()<=1){
        Runnable showWarningMessageRunnable = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(treeCluster,
                    "No leaf node found. Please use full tree or use less restrictive thresholds.");

            }
        };
        // Posting the warning lets the current event finish and the new view appear before the
        // dialog opens.
        SwingUtilities.invokeLater(showWarningMessageRunnable);
    }
    }
    /**
     * Drops the tab root's children and rebuilds them from the source child of ROOT that has the
     * same name, then recomputes positions so a full tree can be drawn directly.
     */
    private void resetNode(int id) {
        ClusterTreeNode ctnNode=(ClusterTreeNode)rootMap.get(String.valueOf(id));
        ctnNode.removeAllChildren();
        Enumeration enu=ROOT.children();
        treeNode mnode=null;
        while(enu.hasMoreElements()){
            mnode=(treeNode)enu.nextElement();
            if(mnode.getName().equals(ctnNode.getName()))
                break;
        }
        recursiveBuild(mnode,ctnNode);
        postOrderTraversTree(ctnNode);
    }

    class buttonListener
      implements ActionListener{
        int sel;
        public buttonListener(int id){
              sel=id;
          }
          public void actionPerformed(ActionEvent e){
              int id=tabbedPane.getSelectedIndex();
              switch(sel){
                // There is no break here on purpose: Default Tree writes the default thresholds
                // into the fields, then falls into the Prune Tree case to parse and apply them.
                case 2:
                  pText.setText("0.05");
                  nodeText.setText("5");
                  eValueText.setText("2");
                case 0:
                   if(!checkInput())
                      return;
                   doPruneTree(id);
                   break;
                case 1:
                   Window splash_win
                    = Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance(),
                    "Resetting tree. Please wait ...");
                   // Full Tree records thresholds of 1, 1 and 0 as applied and shows them in the
                   // fields. A later Prune Tree with those same values is then treated as
                   // unchanged. The shared thresholds keep their earlier values until checkInput
                   // parses the fields again.
                   curPVALUE[id]=1;
                   curNODESIZE[id]=1;
                   curEVALUE[id]=0;
                   pText.setText("1");
                   nodeText.setText("1");
                   eValueText.setText("0");
                   resetNode(id);
                   setTabView(id,(ClusterTreeNode)rootMap.get(String.valueOf(id)));
                   splash_win.dispose();
                   break;
              }
          }
    }

}
