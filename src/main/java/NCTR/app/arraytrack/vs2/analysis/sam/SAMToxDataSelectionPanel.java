/*
 * Lets the user give SAM class labels to the hybridization datasets listed in a HybToxDataPanel
 * table, and reports those labels to the analysis. Each label is a List<Double>: slot 0 holds a
 * class number or response, and later slots hold method-specific values such as time and sign.
 * hybToGrpMap stores the label for each hyb id, and hybToGrpNameMap stores the text the row
 * headers show. Each Swing action reads the selected rows through getSelectedHybIds, writes both
 * maps, then calls groupSelectionsChanged, which repaints the headers and notifies change
 * listeners. getSAMGroupSelections and getSAMSelectedData both walk choiceDataSets in order, so
 * their results line up index by index.
 */
package NCTR.app.arraytrack.vs2.analysis.sam;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.HybToxDataPanel;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.swing.MultiIcon;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

public class SAMToxDataSelectionPanel extends JPanel implements IDataSetGroupsSelectionPanel,QueryListener {
    HybToxDataPanel hybsSelectionPanel;
    List<DbDataSetDescr> choiceDataSets;
    /**
     * Rebuilt from scratch on every getSAMGroupSelections call and returned to the caller.
     */
    List<List<Double>> classInfo;
    List<Map<Long, List<Double>>> choiceClassInfo;
    /**
     * Keyed by hyb id. Several hybs can hold the very same list instance, because the Survival and
     * existing-group actions put one list for every selected hyb.
     */
    Map<Long,List<Double>> hybToGrpMap;
    /**
     * Kept in step with hybToGrpMap: every put, remove and clear below touches both maps.
     */
    Map<Long, String> hybToGrpNameMap;
    int maxSelGrps;
    /**
     * Hyb ids toggled by the swap action. Clearing groups does not reset it.
     */
    Set<Long> hybsNeedingChannelSwap;
    /**
     * Lets queryFinished reorder the columns only after the first query.
     */
    boolean initialQueryCompleted;
    String samMethodName;
    JPopupMenu assignToGrpPopup;
    Action assignToNewGroupAction,assignToExistingGroupAction,assignGroupByColumnAction;
    Action clearGroupAction,clearAllGroupsAction;
    Action unassignAction,swapChannelsAction,selectAllAction;
    List<ChangeListener> changeListeners;
      
  public TableModel getSampleInfo(){
  return null;
  }
  
  /**
   * Builds the table from one hyb id per descriptor, in collection order. A null collection throws
   * IllegalArgumentException before any state is created.
   */
  public SAMToxDataSelectionPanel(Collection<DbDataSetDescr> dset_descrs, int max_sel_grps,String SAMMethodName) throws SQLException {
    super(new BorderLayout());
    if(dset_descrs == null)
      throw new IllegalArgumentException("Datasets required");
    maxSelGrps = max_sel_grps;
    // Set before customizeToolBar runs, because the toolbar buttons depend on the method name.
    samMethodName = SAMMethodName;
    choiceDataSets = new ArrayList<DbDataSetDescr>(dset_descrs);
    hybToGrpMap = new HashMap<Long, List<Double>>();
    hybToGrpNameMap = new HashMap<Long,String>();
    hybsNeedingChannelSwap = new HashSet<Long>();
    changeListeners = new ArrayList<ChangeListener>();

    List<Long> hyb_ids = new ArrayList<Long>();
    for(DbDataSetDescr dset: dset_descrs)
      hyb_ids.add(dset.hybId());
    hybsSelectionPanel = HybToxDataPanel.createForHybs(hyb_ids);
    hybsSelectionPanel.getTableScroller().getTable().setDragEnabled(false);
    // Registers this panel so that queryFinished gets the table's query events.
    hybsSelectionPanel.getTableScroller().getTable().addQueryListener(this);
    hybsSelectionPanel.getTableScroller().setRowHeaderProducer(createRowHeaderProducer());

    JLabel label = new JLabel();
    label.setText("AND...............)");
    add(hybsSelectionPanel,BorderLayout.CENTER);
    // Runs last, since it adds buttons to the toolbar of the hybsSelectionPanel just created.
    customizeToolBar();
  }
  protected TableEditScroller.RowHeaderProducer createRowHeaderProducer() {
    TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer() {
      // Non-data rows give hyb id -1 and get a null header.
      public TableEditScroller.RowHeader getHeaderForRow(int rix) {
        long hyb_id = getHybIdForRow(rix);
        if(hyb_id != -1) {
          TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
          String grp_lbl = hybToGrpNameMap.get(hyb_id);
          // Numbers rows from 1 relative to the first data row, e.g. first data row 2 and rix 4
          // give "3".
          hdr.text = String.valueOf(rix - hybsSelectionPanel.getTableScroller().getTable().getFirstDataRowIndex() + 1);
          // A labeled hyb shows its group name in place of the row number, rendered as HTML.
          if (grp_lbl != null) hdr.text = new StringBuilder()
	.append("<html><body><center><font color=blue size=4>")
	.append(grp_lbl)
	.append("</font></center></body></html>").toString();
          hdr.icon = null;
          return hdr;
        }
	else
          return null;
      }
    };
    return hdr_prod;
  }
   
   
  /**
   * Creates the action once and then reuses it. The icon is fetched on every call but only used
   * the first time.
   */
  public Action getAssignToNewGroupAction() {
    Icon icon = hybsSelectionPanel.getTableScroller().getTable().getInsertAllIcon();
    if(assignToNewGroupAction == null) {
      assignToNewGroupAction = new AbstractAction("Add selected to new group",icon) {
        public void actionPerformed(ActionEvent ae) {
	  if(samMethodName=="None"){
	    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),"Please select the analysis type firstly !","Invalid Analysis Type", JOptionPane.INFORMATION_MESSAGE);
	  }
	  else if(samMethodName=="Quantitative"){
	    String grp_str = null;
	    Double grp;
	    if(samMethodName=="Quantitative"){
	       grp_str = JOptionPane.showInputDialog(SAMToxDataSelectionPanel.this,"Assign quantitative response.",null);
	    }
            else{
	      grp_str = JOptionPane.showInputDialog(SAMToxDataSelectionPanel.this,"Assign number before(-)/after(+) treatment.",null);
            }
	    if(grp_str != null) {
	      try {
		int grpI;
	         // Text that does not parse throws NumberFormatException, which the catch below
	         // reports.
	         if(samMethodName=="Quantitative")
                     grp = Double.parseDouble(grp_str);
                 else {
	           grpI = Integer.parseInt(grp_str);
		   grp = Double.valueOf(grpI).doubleValue();
                   }		
	        List<Double> Grp = getNaNGrp();
	        Grp.set(0,grp);
	        String grpName = getGrpName(Grp);
                // A NaN slot 0 names as "NONE", so input such as "NaN" assigns nothing.
                if(!grpName.equals("NONE")){
                  for(Long hyb_id : getSelectedHybIds()) {
                    hybToGrpMap.put(hyb_id,Grp);
                    hybToGrpNameMap.put(hyb_id,grpName);
                   }
                }
                  // Runs even when nothing was assigned, so listeners still get an event.
                  groupSelectionsChanged();
              } catch(NumberFormatException nfe) {
		JOptionPane.showMessageDialog(SAMToxDataSelectionPanel.this,new StringBuilder().append("Number not understood: ").append(grp_str).toString(),"Bad Number",JOptionPane.ERROR_MESSAGE);
	      }
            }  
	  }
         
	 else if(samMethodName=="Two class paired") {
	   List<Double> Grp1=null;
	   // The dialog fills in the label; getDoubleData returning null, or Cancel, changes nothing.
	   SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName,false);
           int response =JOptionPane.showConfirmDialog(SAMToxDataSelectionPanel.this,CIP,samMethodName,JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
           if (response == JOptionPane.OK_OPTION){
              Grp1=CIP.getDoubleData();
             if(Grp1!=null){  
	      //set selected samples 
              String  grpName = getGrpName(Grp1);
	      if(!grpName.equals("NONE")){
	      // Each later selected hyb gets the next class number away from zero, e.g. start 1 with
	      // three rows gives 1,2,3 and start -1 gives -1,-2,-3.
	      for(Long hyb_id : getSelectedHybIds()) {
		hybToGrpMap.put(hyb_id,Grp1);
		// Recomputed on each pass, because Grp1 is replaced by a new list every iteration.
		grpName=getGrpName(Grp1);
	        hybToGrpNameMap.put(hyb_id,grpName);
                Grp1=newGrpNumPlusOne(Grp1);
              }
	      }
	      groupSelectionsChanged();
             }
	    }
	  }
          else if(samMethodName=="Survival") {
	   List<Double> Grp1=null;
	   SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName,false);
           int response =JOptionPane.showConfirmDialog(SAMToxDataSelectionPanel.this,CIP,samMethodName,JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
           if (response == JOptionPane.OK_OPTION){
              Grp1=CIP.getDoubleData();
             if(Grp1!=null){  
	      //set selected samples 
              String  grpName = getGrpName(Grp1);
	      if(!grpName.equals("NONE")){
	      for(Long hyb_id : getSelectedHybIds()) {
		hybToGrpMap.put(hyb_id,Grp1);
		grpName=getGrpName(Grp1);
	        hybToGrpNameMap.put(hyb_id,grpName);
              }
	      }
	      groupSelectionsChanged(); 
             }
	    }
	  }
         
          else{
	   List<Double> Grp1=null;
	   SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName,false);
           int response =JOptionPane.showConfirmDialog(SAMToxDataSelectionPanel.this,CIP,samMethodName,JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
           if (response == JOptionPane.OK_OPTION){
              Grp1=CIP.getDoubleData();
             if(Grp1!=null){  
	      //set selected samples 
              String  grpName = getGrpName(Grp1);
	      if(!grpName.equals("NONE")) {
	      for(Long hyb_id : getSelectedHybIds()) {
		hybToGrpMap.put(hyb_id,Grp1);
		grpName=getGrpName(Grp1);
	        hybToGrpNameMap.put(hyb_id,grpName);
                Grp1=newGrpNumPlusOne(Grp1);
																				                     }
	      }
	      groupSelectionsChanged();
             }
	    }
	  }
        }
      };
    }  
    return assignToNewGroupAction;
  }
 
  public Action getAssignToExistingGroupAction(){
    Icon icon = hybsSelectionPanel.getTableScroller().getTable().getInsertAllIcon();
    if(assignToExistingGroupAction == null) {
      assignToExistingGroupAction = new AbstractAction("Assign selected to existing group...",icon) {       
        // Unlike the new-group action, this has no "None" check. Every selected hyb receives the
        // same label, unchanged.
        public void actionPerformed(ActionEvent ae) {
	 if(samMethodName=="Two class paired") {
	   List<Double> Grp1=null;
	   // Passes true as the frame's second argument, where the new-group action passes false.
	   SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName,true);
           int response =JOptionPane.showConfirmDialog(SAMToxDataSelectionPanel.this,CIP,samMethodName,JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
           if (response == JOptionPane.OK_OPTION){
              Grp1=CIP.getDoubleData();
             if(Grp1!=null){  
	      //set selected samples 
              String  grpName = getGrpName(Grp1);
	      if(!grpName.equals("NONE")){
	      for(Long hyb_id : getSelectedHybIds()) {
		hybToGrpMap.put(hyb_id,Grp1);
		grpName=getGrpName(Grp1);
	        hybToGrpNameMap.put(hyb_id,grpName);
              }
	      }
	      groupSelectionsChanged();
             }
	    }
	  }
          else{
	   List<Double> Grp1=null;
	   SAMClassInputFrame CIP = new SAMClassInputFrame(samMethodName,true);
           int response =JOptionPane.showConfirmDialog(SAMToxDataSelectionPanel.this,CIP,samMethodName,JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
           if (response == JOptionPane.OK_OPTION){
              Grp1=CIP.getDoubleData();
             if(Grp1!=null){  
	      //set selected samples 
              String  grpName = getGrpName(Grp1);
	      if(!grpName.equals("NONE")) {
	      for(Long hyb_id : getSelectedHybIds()) {
		hybToGrpMap.put(hyb_id,Grp1);
		grpName=getGrpName(Grp1);
	        hybToGrpNameMap.put(hyb_id,grpName);
                }
	      }
	      groupSelectionsChanged();
             }
	    }
	  }
        
        }
      };	
    }
    return assignToExistingGroupAction;
  }
  
  public Action getAssignGroupByColumnAction(){
    return assignGroupByColumnAction;
  }
  /**
   * Returns a copy with slot 0 moved one step away from zero and leaves the input untouched, e.g.
   * [2.0,5.0] gives [3.0,5.0], and -2.0 or 0.0 become -3.0 or -1.0.
   */
  public List<Double> newGrpNumPlusOne(List<Double> GG){
    Double grpNN = GG.get(0);
    if(grpNN > 0) grpNN = grpNN+1;
    else grpNN = grpNN-1;
    int count=GG.size();
    List<Double> n = new ArrayList<Double>();
    for(int i=0;i<count;i++) n.add(GG.get(i));
    n.set(0,grpNN);
    return n;
  }
   
  /**
   * Removes selected hybs from both maps. Hybs that have no label are simply skipped.
   */
  public Action getUnassignAction() {
    if(unassignAction == null) {
      unassignAction = new AbstractAction("Unassign selected",ImageIcons.getMinusIcon()) {
        public void actionPerformed(ActionEvent ae) {
	  if(samMethodName=="None"){
	    JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),"Please select the analysis type firstly !","Invalid Analysis Type", JOptionPane.INFORMATION_MESSAGE);
	    // Returns before groupSelectionsChanged, so no event fires.
	    return;
	  }
          else{
	  for(Long hyb_id : getSelectedHybIds()) {
	    hybToGrpMap.remove(hyb_id);
	    hybToGrpNameMap.remove(hyb_id);
	  }
          }
	  groupSelectionsChanged();
        }
      };
    }
    return unassignAction;
  }
  
  public Action getClearGroupAction(){
  return clearGroupAction;
  }
    
  public Action getClearAllGroupsAction() {
    // A two-minus icon is built on each call but kept only by the first action created.
    MultiIcon icon = new MultiIcon();
    icon.addIcon(ImageIcons.getMinusIcon());
    icon.addIcon(ImageIcons.getMinusIcon());
    if(clearAllGroupsAction == null) {
      clearAllGroupsAction = new AbstractAction("Clear all groups",icon) {
        public void actionPerformed(ActionEvent ae) {
	  // Empties both maps; channel-swap choices are kept.
	  hybToGrpMap.clear();
	  hybToGrpNameMap.clear();
	  groupSelectionsChanged();
        }
      };
    }
    return clearAllGroupsAction;
  }
   
  public Action getSwapChannelsAction() {
    Icon icon = ImageIcons.getChannelSwapIcon();
    if(swapChannelsAction == null) {
      swapChannelsAction = new AbstractAction("Swap Channels on Selected Datasets",icon) {
        public void actionPerformed(ActionEvent ae) {
	  // Toggles each selected hyb, so running the action twice on the same rows restores the
	  // earlier state.
	  for(Long hyb_id : getSelectedHybIds()) {
	    if(hybsNeedingChannelSwap.contains(hyb_id))
 	      hybsNeedingChannelSwap.remove(hyb_id);
	    else
 	      hybsNeedingChannelSwap.add(hyb_id);
	  }
	  // Only repaints; no change event is fired for channel swaps.
	  hybsSelectionPanel.getTableScroller().getRowHeadersTable().repaint();
        }
      };
    }
    return swapChannelsAction;
  }
  
  public Action getSelectAllAction() {
    if(selectAllAction == null) {
      selectAllAction = new AbstractAction("Select All",null) {
        public void actionPerformed(ActionEvent ae) {
	  hybsSelectionPanel.getTableScroller().getTable().selectAll();
        }
      };
    }
    return selectAllAction;
  }

  /**
   * Yields nothing when no hyb is labeled, otherwise exactly one set holding every labeled
   * dataset, whatever its class. Class values come from getSAMGroupSelections.
   */
  public java.util.List<Set<DbDataSetDescr>> getGroupSelections() {
    List<Set<DbDataSetDescr>> grps = new ArrayList<Set<DbDataSetDescr>>();
    List<DbDataSetDescr> samData=getSAMSelectedData();
    if(hybToGrpMap.size()==0)
	return grps;
      
     grps.add(new HashSet<DbDataSetDescr>()); // create only one group
     for(DbDataSetDescr dset : samData) {
	grps.get(0).add(dset);
      }
    return grps;
  }

  /**
   * Returns labels in choiceDataSets order, skipping unlabeled hybs. The list entries are the same
   * instances stored in hybToGrpMap.
   */
  public List<List<Double>> getSAMGroupSelections() {
    classInfo = new ArrayList<List<Double>>();
    if(hybToGrpMap.size()==0)
	return classInfo;
    List<Long> selectedID=new ArrayList<Long>();
    for(DbDataSetDescr dset : choiceDataSets){
      selectedID.add(dset.hybId());
    } 
    for(Long id : selectedID) {
      List<Double> grp_num = hybToGrpMap.get(id);
      if(grp_num != null)
        classInfo.add(grp_num);
    }
    return classInfo;
   }
   /**
    * Parallel to getSAMGroupSelections: index i in both results refers to the same dataset.
    */
   public List<DbDataSetDescr> getSAMSelectedData(){
     List<DbDataSetDescr> grps = new ArrayList<DbDataSetDescr>();
     if(hybToGrpMap.size()==0)
	return grps;
     for(DbDataSetDescr dset : choiceDataSets) {
	List<Double> grp_num = hybToGrpMap.get(dset.hybId());
	if(grp_num != null) grps.add(dset);
       }
     return grps;
    }
  
  /**
   * Returns the map itself, so edits through it bypass groupSelectionsChanged and the name map.
   */
  public Map<Long,List<Double>> getHybToGrpMap(){
    return hybToGrpMap;
   }
   public List<DbDataSetDescr> getAllDataSetDescriptions() {
    return choiceDataSets;
   }  
   /**
    * Picks the descriptors whose hyb id is currently toggled for swapping.
    */
   public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap() {
    Set<DbDataSetDescr> channel_swap_dsets = new HashSet<DbDataSetDescr>();
    for(DbDataSetDescr dset : choiceDataSets) {
      if(hybsNeedingChannelSwap.contains(dset.hybId()))
        channel_swap_dsets.add(dset);
    }
    return channel_swap_dsets;
  }
  
  /**
   * The repaint makes getHeaderForRow read the new names. Listeners are notified last, after the
   * actions are updated.
   */
  protected void groupSelectionsChanged() {
    hybsSelectionPanel.getTableScroller().getRowHeadersTable().repaint(); // To update the group numbers shown
    if(assignToNewGroupAction!=null)
      assignToNewGroupAction.setEnabled(true);
    if(clearGroupAction!=null)
      clearGroupAction.setEnabled(hybToGrpMap.size()>0);
    fireStateChanged();
  }
  /**
   * One id per selected data row, in the order the table reports them. A row that is not a data
   * row yields -1.
   */
  public List<Long> getSelectedHybIds(){
    List<Long> hyb_ids = new ArrayList<Long>();
    NCTR.util.IntVector rixs = hybsSelectionPanel.getTableScroller().getTable().getSelectedDataRowIndexes();
    for(int i=0; i<rixs.size(); i++) {
      hyb_ids.add(getHybIdForRow(rixs.get(i)));
     }
    return hyb_ids;
  }
 
  protected long getHybIdForRow(int rix) {
    TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
    // If rix is not valid data row for this TableEdit, ignore it
    if(!te.isDataRow(rix))
      return -1;

    // Precondition: column 0 of the model holds the hyb id as a BigDecimal; any other type fails
    // the cast.
    return ((BigDecimal)te.getModel().getValueAt(rix,0)).longValue();
  }
  
  public JMenuBar getMenuBar() {
    JMenuBar mb = new JMenuBar();
    JMenu edit_menu = new JMenu("Edit");
    edit_menu.add(getSelectAllAction());
    mb.add(edit_menu);
    JMenu grps_menu = new JMenu("Groups");
    grps_menu.add(getAssignToNewGroupAction());
    // The existing-group item appears only for the three timecourse methods, while the toolbar
    // also offers it for "Two class paired".
    if(samMethodName=="One class timecourse"||samMethodName=="Two class unpaired timecourse"||samMethodName=="Two class paired timecourse")
     grps_menu.add(getAssignToExistingGroupAction());
    grps_menu.addSeparator();
    grps_menu.add(getUnassignAction());
    grps_menu.add(getClearGroupAction());
    grps_menu.addSeparator();
    grps_menu.add(getClearAllGroupsAction());

    JMenu dsets_menu = new JMenu("Datasets");
    dsets_menu.add(getSwapChannelsAction());
    // Datasets is added before Groups, so Groups sits to its right after Edit.
    mb.add(dsets_menu);
    mb.add(grps_menu);
    return mb;
  }

  public JToolBar getToolBar() {
    return hybsSelectionPanel.getToolBar();
  }

  protected void customizeToolBar() {
    // Appends to hybsSelectionPanel's own toolbar, so getToolBar returns it with these buttons
    // included.
    JToolBar tb = hybsSelectionPanel.getToolBar();
    tb.addSeparator();
    tb.add(new JLabel("Groups: "));
    JButton assign_to_new_btn = tb.add(getAssignToNewGroupAction());
    // Overrides the action's name as the button text; the menu still shows the longer name.
    assign_to_new_btn.setText("Assign to New Group");
    JButton unassign_btn = tb.add(getUnassignAction());
    unassign_btn.setText("Unassign");
    tb.addSeparator();
    if(samMethodName=="Two class paired"||samMethodName=="One class timecourse"||samMethodName=="Two class unpaired timecourse"||samMethodName=="Two class paired timecourse"){
      JButton assign_to_existing_btn = tb.add(getAssignToExistingGroupAction());
      assign_to_existing_btn.setText("Assign to...");
    }
    JButton clear_all_btn = tb.add(getClearAllGroupsAction());
    clear_all_btn.setText("Clear All Groups");
    tb.addSeparator();
    JButton swap_samples_btn = tb.add(getSwapChannelsAction());
    swap_samples_btn.setText("Swap Dyes");
    // The trailing separators and glue only add spacing at the end of the bar.
    tb.addSeparator();
    tb.addSeparator();
    tb.addSeparator();
    tb.addSeparator();
    tb.addSeparator();
    tb.addSeparator();
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.add(Box.createHorizontalGlue());
    tb.addSeparator();
  }

  // QueryListener methods
   public void queryFinished(QueryEvent qe) {
    // Only the first completed query moves columns that repeat a single value to the end; later
    // queries keep the column order as it is.
    if(!initialQueryCompleted) {
      initialQueryCompleted = true;
      TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
      te.moveSingleRepeatedValueColumnsToEnd();
    }
  }
  public void queryStarted(QueryEvent qe) {}
  public void queryInterrupted(QueryEvent qe){}
  public void queryFailed(QueryEvent qe) {}
  public void recordCountingFinished(QueryEvent qe) {}
  
 //IDataSetGroupsSelectionPanel methods
  
   public void addChangeListener(ChangeListener cl) {
    // Duplicates are allowed, so a listener added twice is called twice.
    changeListeners.add(cl);
  }

  public void removeChangeListener(ChangeListener cl) {
    changeListeners.remove(cl);
  }

  /**
   * Calls listeners synchronously on the calling thread, in the order they were added.
   */
  protected void fireStateChanged() {
    ChangeEvent ce = new ChangeEvent(this);
    for(ChangeListener cl : changeListeners)
      cl.stateChanged(ce);
  }

  /**
   * Gives a fresh list on each call, so groups never share slots by accident. getGrpName reads
   * slot 1 as time and slot 2 as sign.
   */
  protected List<Double> getNaNGrp(){
    List<Double> gg=new ArrayList<Double>();
    gg.add(Double.NaN); gg.add(Double.NaN); gg.add(Double.NaN); gg.add(Double.NaN); gg.add(Double.NaN);
    return gg;
  }

  /**
   * Examples: paired -1.7 gives "-1"; Quantitative 3.5 gives "3.5"; Survival [1,12] gives
   * "(12.0,1)"; Two class unpaired timecourse [-3,4,1] gives "1T4.0S-3"; Two class paired
   * timecourse [2,4,-1] gives "2T4.0E". Unknown method names give "NONE".
   */
  protected String getGrpName(List<Double> grp){
   int grpN;
   String groupName="NONE";
   // Double.equals compares bit patterns, so a NaN slot 0 matches here, while == would not.
   if(grp==null||grp.get(0).equals(Double.NaN)) {groupName="NONE";}
   else{
	  if(samMethodName=="Two class paired"){
	     grpN=grp.get(0).intValue();
             groupName=Integer.valueOf(grpN).toString();
	  }
          else if(samMethodName=="Quantitative"){
	     groupName=(grp.get(0)).toString();
            }
          else if(samMethodName=="Survival"){
             grpN=grp.get(0).intValue();
	     String tim=(grp.get(1)).toString();
	     groupName="("+tim+","+Integer.valueOf(grpN).toString()+")";
            }
          else if(samMethodName=="One class timecourse"||samMethodName=="Two class unpaired timecourse"||samMethodName=="Two class paired timecourse"){
	     grpN=grp.get(0).intValue();
	     int grpNN=1;
             if (samMethodName=="One class timecourse") grpNN=1;
	     else if(samMethodName=="Two class unpaired timecourse"){
	        if(grpN>0)grpNN=2;
	       else grpNN=1; 
                 } 
	     String tim=(grp.get(1)).toString();
	     int sign=(grp.get(2)).intValue();
	     String signName;
	     if(sign==1) signName="S";
	     else if(sign==-1) signName="E";
             else signName="";
	     if(samMethodName=="Two class paired timecourse"){
               groupName=Integer.valueOf(grpN).toString()+"T"+tim+signName;
             }
	     else groupName=Integer.valueOf(grpNN).toString()+"T"+tim+signName+"-"+Math.abs(grpN);
	   }
   }
   return groupName;
  } 

   /**
    * Same scheme as the timecourse branch of getGrpName, but ends with "_" and K instead of the
    * absolute class number, e.g. Two class unpaired [3,2,1] with K=4 gives "2T2.0S_4".
    */
   protected String getTimeCourseGrpName(List<Double> grp,int K){
    String groupName="NONE";
    int grpN=grp.get(0).intValue();
    if(samMethodName=="One class timecourse") grpN=1;
    else if(samMethodName=="Two class unpaired timecourse"){
	 if(grpN>0)grpN=2;
	 else grpN=1; 
    }
    String tim=(grp.get(1)).toString();
    int sign=(grp.get(2)).intValue();
    String signName;
    if(sign==1) signName="S";
    else if(sign==-1) signName="E";
    else signName="";
    if(samMethodName=="Two class paired timecourse") groupName=Integer.valueOf(grpN).toString()+"T"+tim+signName;
    else groupName=Integer.valueOf(grpN).toString()+"T"+tim+signName+"_"+K;
    return groupName;
  }     

  public static final int FIRST_GROUP_NUM = 1; 
}
