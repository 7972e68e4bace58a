/*
 * Shows a table of datasets, one data row per dataset, and lets the user put the selected rows
 * into numbered groups and mark them for channel swapping. Group membership lives in hybToGrpMap,
 * keyed by the id read from column 0 of each data row. Swap marks live in hybsNeedingChannelSwap.
 * The row-header producer draws both as icons. The group actions are built lazily and shared by
 * the menu bar and the toolbar, and each one ends in groupSelectionsChanged, which repaints the
 * headers, updates which actions are enabled and notifies the change listeners. getGroupSelections
 * turns the map into dataset sets ordered by group number.
 */
package NCTR.app.arraytrack.vs2;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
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
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * OldToxDataSelectionPanel shows
 * a toxicology-specific tabular view of datasets with functions for the selection 
 * of datasets into groups.
 */
public class OldToxDataSelectionPanel extends JPanel
  implements IDataSetGroupsSelectionPanel, QueryListener {

  /**
   * Table panel that supplies the rows, the selection, the toolbar and the row headers; every
   * group and swap operation reads it.
   */
  HybToxDataPanel hybsSelectionPanel;
  List<DbDataSetDescr> choiceDataSets;
  /**
   * Maps an id to its group number, counting from FIRST_GROUP_NUM; an id with no entry is
   * unassigned, and the numbers in use may have gaps.
   */
  Map<Long, Integer> hybToGrpMap;
  /**
   * Only used in groupSelectionsChanged to decide whether "Add selected to new group" stays
   * enabled.
   */
  int maxSelGrps;
  /**
   * Maps a column value's string form to a group number, filled by assignGroupByColumn.
   */
  Map<String, Integer> colValToGrpMap;
  /**
   * Ids whose channel-swap mark is on; the swap action toggles membership.
   */
  Set<Long> hybsNeedingChannelSwap;
  /**
   * Flips to true on the first queryFinished, so the column reordering runs once.
   */
  boolean initialQueryCompleted;
  JPopupMenu assignToGrpPopup;
  Action assignToNewGroupAction, assignToExistingGroupAction, assignGroupByColumnAction, 
    clearGroupAction, clearAllGroupsAction, unassignAction, swapChannelsAction, selectAllAction;
  /**
   * Receivers of the ChangeEvent sent by fireStateChanged, in the order they were registered.
   */
  List<ChangeListener> changeListeners;
  public static final int FIRST_GROUP_NUM = 1;


  public OldToxDataSelectionPanel (Collection<DbDataSetDescr> dset_descrs, int max_sel_grps)
      throws SQLException {
    super(new BorderLayout());
    // A null collection is rejected; an empty one is accepted and gives an empty table.
    if (dset_descrs == null)
      throw new IllegalArgumentException("Datasets required");
    // The copy keeps the caller's iteration order, which getSampleInfo uses as output row
    // positions.
    choiceDataSets = new ArrayList<DbDataSetDescr>(dset_descrs);
    maxSelGrps = max_sel_grps;
    hybToGrpMap = new HashMap<Long, Integer>();
    hybsNeedingChannelSwap = new HashSet<Long>();
    colValToGrpMap = new HashMap<String, Integer>();
    changeListeners = new ArrayList<ChangeListener>();

    List<Long> hyb_ids = new ArrayList<Long>();
    for (DbDataSetDescr dset : dset_descrs)
      hyb_ids.add(dset.hybId());
    hybsSelectionPanel = HybToxDataPanel.createForHybs(hyb_ids);
    hybsSelectionPanel.getTableScroller().getTable().setDragEnabled(false);
    // Registers for query events so that queryFinished can reorder columns once the first load
    // completes.
    hybsSelectionPanel.getTableScroller().getTable().addQueryListener(this);
    hybsSelectionPanel.getTableScroller().setRowHeaderProducer(createRowHeaderProducer());
    add(hybsSelectionPanel, BorderLayout.CENTER);
    // Runs last because it adds this panel's actions to the toolbar of the table panel created
    // above.
    customizeToolBar();
  }

  //Cross Panel Methods
  @Override
  public TableModel getSampleInfo()
  {
    // Side effect: selects every row and puts every selected id into group 1, replacing any
    // earlier assignment, so the groups built below hold one group.
    hybsSelectionPanel.getTableEditScroller().getTable().selectAll();
    for(long hyb_id : getSelectedHybIds())
      hybToGrpMap.put(hyb_id, FIRST_GROUP_NUM);
    List<Set<DbDataSetDescr>> dset_grps = getGroupSelections();
    int rows = hybsSelectionPanel.getTableEditScroller().getTable().getRowCount();
    int cols = hybsSelectionPanel.getTableEditScroller().getTable().getColumnCount();
    String[] cl = new String[cols];
    for(int j = 0; j < cols; j++)
      cl[j] = hybsSelectionPanel.getTableEditScroller().getTable().getColumnName(j);
    List<Set<Long>> hybSset_grps = new ArrayList<Set<Long>>();
    int selRows = 0;
    for(Set<DbDataSetDescr> grp : dset_grps)
    {
      HashSet<Long> set = new HashSet<Long>();
      // The output row count is the total number of datasets across all groups.
      selRows += grp.size();
      for(DbDataSetDescr db : grp)
      {
        set.add(db.hybId);
      }
      hybSset_grps.add(set);
    }
    int j = 0;
    Map<Long, Integer> lineMap = new HashMap<Long, Integer>();
    // Each dataset's position in choiceDataSets becomes its row index in the returned model, so
    // rows come out in the constructor's order, not in table order.
    for(DbDataSetDescr db : choiceDataSets)
    {
      lineMap.put(db.hybId(), j++);
    }
    Object[][] data = new Object[selRows][cols];
    for(Set<Long> grp : hybSset_grps)
    {
      // Scans every table row and copies all column values of rows whose id belongs to the current
      // group.
      for(int i = 0; i < rows; i++)
      {
        long hyb = getHybIdForRow(i);
        if(grp.contains(hyb))
        {
          int row = lineMap.get(hyb);
          for(int m = 0; m < cols; m++)
          {
            data[row][m] = hybsSelectionPanel.getTableEditScroller().getTable().getValueAt(i, m);
          }
        }
      }
    }
    DefaultTableModel new_model = new DefaultTableModel(data, cl);
    return new_model;
  }

  protected TableEditScroller.RowHeaderProducer createRowHeaderProducer () {
    TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer () {
      public TableEditScroller.RowHeader getHeaderForRow (int rix) {
        long hyb_id = getHybIdForRow(rix);
        if (hyb_id != -1) {
          TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
          // The label is 1-based from the first data row; for example, rix 5 with the first data
          // row at 2 shows "4".
          hdr.text = String.valueOf(rix - hybsSelectionPanel.getTableScroller().getTable().getFirstDataRowIndex() + 1);
          Icon grp_icon = null;
          Integer grp = hybToGrpMap.get(hyb_id);
          if (grp != null)
            grp_icon = ImageIcons.getMultipleDigitIcon(grp);
          Icon swap_ch_icon = hybsNeedingChannelSwap.contains(hyb_id) ? ImageIcons.getChannelSwapIcon() : null;
          // When a row has both a group and a swap mark, the two icons are combined; otherwise
          // whichever one exists is shown, or none.
          if (grp_icon != null && swap_ch_icon != null) {
            MultiIcon multi_icon = new MultiIcon();
            multi_icon.addIcon(grp_icon);
            multi_icon.addIcon(swap_ch_icon);
            hdr.icon = multi_icon;
          }
          else
            hdr.icon = grp_icon != null ? grp_icon : swap_ch_icon;
          return hdr;
        }
        else
          return null;
      }
    };
    return hdr_prod;
  }


  public Action getAssignToNewGroupAction () {
    Icon icon = hybsSelectionPanel.getTableScroller().getTable().getInsertAllIcon();
    // The action is created once and reused; the icon looked up on each call only matters the
    // first time.
    if (assignToNewGroupAction == null) {
      assignToNewGroupAction = new AbstractAction("Add selected to new group", icon) {
        public void actionPerformed (ActionEvent ae) {
          // Takes the lowest unused number; with groups {1, 2, 4} in use, the selection goes to
          // group 3.
          int grp_num = getLowestEmptyGroupNumber(); 
          for (long hyb_id : getSelectedHybIds())
            hybToGrpMap.put(hyb_id, grp_num);
          groupSelectionsChanged();
        }     
      };
    }
    return assignToNewGroupAction;
  }


  public Action getAssignToExistingGroupAction () {
    Icon icon = hybsSelectionPanel.getTableScroller().getTable().getInsertAllIcon();
    if (assignToExistingGroupAction == null) {
      assignToExistingGroupAction = new AbstractAction("Assign selected to existing group...", icon) {
        public void actionPerformed (ActionEvent ae) {
          // Cancelling returns null and changes nothing; any parsed integer is used as typed, with
          // no range check.
          String grp_str = JOptionPane.showInputDialog(OldToxDataSelectionPanel.this, "Assign to group # ", null);
          if (grp_str != null) {
            try {
              int grp = Integer.parseInt(grp_str);
              for (long hyb_id : getSelectedHybIds())
                hybToGrpMap.put(hyb_id, grp);
              groupSelectionsChanged();
            }
            catch (NumberFormatException nfe) {
              // A non-numeric entry leaves every assignment unchanged.
              JOptionPane.showMessageDialog(OldToxDataSelectionPanel.this, 
                  "Number not understood: " + grp_str, "Bad Number", JOptionPane.ERROR_MESSAGE);
            }
          }
        }     
      };
    }
    return assignToExistingGroupAction;
  }

  public Action getAssignGroupByColumnAction ()
  {
    if ( assignGroupByColumnAction == null )
    {
      assignGroupByColumnAction = new AbstractAction("Assign group by colomn",
      ImageIcons.getGroupByColumnIcon())
      {
        public void actionPerformed (ActionEvent e)
        {
          TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
          int sel_col_ix = te.getSelectedColumn();
          // Grouping needs a selected column; groupSelectionsChanged below runs either way.
          if ( sel_col_ix < 0 )
            JOptionPane.showMessageDialog( hybsSelectionPanel, "Please select a column." );
          else
            assignGroupByColumn( sel_col_ix );
          groupSelectionsChanged();
        }
      };
    }
    return assignGroupByColumnAction;
  }

  public Action getUnassignAction () {
    if (unassignAction == null) {
      unassignAction = new AbstractAction("Unassign selected", ImageIcons.getMinusIcon()) {
        public void actionPerformed (ActionEvent ae) {
          for (long hyb_id : getSelectedHybIds())
            hybToGrpMap.remove(hyb_id);
          groupSelectionsChanged();
        }     
      };
    }
    return unassignAction;
  }


  public Action getClearGroupAction () {
    Icon icon = ImageIcons.getMinusIcon();
    if (clearGroupAction == null) {
      clearGroupAction = new AbstractAction("Clear group...", icon) {
        public void actionPerformed (ActionEvent ae) {
          String default_grp_str = null;
          // The dialog is pre-filled with the group of the first selected row, if that row is
          // assigned.
          List<Long> hyb_ids = getSelectedHybIds();
          if (hyb_ids.size() > 0) {
            Integer grp = hybToGrpMap.get(hyb_ids.get(0));
            if (grp != null)
              default_grp_str = grp.toString();
          }
          String grp_str = JOptionPane.showInputDialog(OldToxDataSelectionPanel.this, "Clear group # ", default_grp_str);
          if (grp_str != null) {
            try {
              int grp = Integer.parseInt(grp_str);
              // Matching ids are gathered first and removed afterward, because removing from
              // hybToGrpMap while iterating its entry set would throw
              // ConcurrentModificationException.
              Set<Long> hybids_to_unassign = new HashSet<Long>();
              for (Map.Entry<Long,Integer> entry : hybToGrpMap.entrySet()) {
                if (entry.getValue().intValue() == grp)
                  hybids_to_unassign.add(entry.getKey());
              }
              for (Long hybid : hybids_to_unassign)
                hybToGrpMap.remove(hybid);
              groupSelectionsChanged();
            }
            catch (NumberFormatException nfe) {
              JOptionPane.showMessageDialog(OldToxDataSelectionPanel.this, 
                  "Number not understood: " + grp_str, "Bad Number", JOptionPane.ERROR_MESSAGE);
            }
            catch (Exception e) {
              System.err.println(e);
            }
          }
        }     
      };
    }
    return clearGroupAction;
  }


  public Action getClearAllGroupsAction () {
    // Two minus icons side by side tell "clear all" apart from the single-minus clear and unassign
    // actions.
    MultiIcon icon = new MultiIcon();
    icon.addIcon(ImageIcons.getMinusIcon());
    icon.addIcon(ImageIcons.getMinusIcon());
    if (clearAllGroupsAction == null) {
      clearAllGroupsAction = new AbstractAction("Clear all groups", icon) {
        public void actionPerformed (ActionEvent ae) {
          hybToGrpMap.clear();
          groupSelectionsChanged();
        }     
      };
    }
    return clearAllGroupsAction;
  }


  public Action getSwapChannelsAction () {
    Icon icon = ImageIcons.getChannelSwapIcon();
    if (swapChannelsAction == null) {
      swapChannelsAction = new AbstractAction("Swap Channels on Selected Datasets", icon) {
        public void actionPerformed (ActionEvent ae) {
          // Each selected id is toggled, so running the action twice on the same rows restores
          // them.
          for (long hyb_id : getSelectedHybIds()) {
            if (hybsNeedingChannelSwap.contains(hyb_id))
              hybsNeedingChannelSwap.remove(hyb_id);
            else
              hybsNeedingChannelSwap.add(hyb_id);
          }
          // Only the headers are repainted; swapping does not call fireStateChanged, so change
          // listeners are not told about it.
          hybsSelectionPanel.getTableScroller().getRowHeadersTable().repaint();
        }     
      };
    }
    return swapChannelsAction;
  }


  public Action getSelectAllAction () {
    if (selectAllAction == null) {
      selectAllAction = new AbstractAction("Select All", null) {
        public void actionPerformed (ActionEvent ae) {
          hybsSelectionPanel.getTableScroller().getTable().selectAll();
        }     
      };      
    }
    return selectAllAction;
  }


  /**
   * Worked example: with {a:1, b:3}, the maximum is 3, so three sets are made, a goes to index 0,
   * b to index 2, and the empty index 1 is dropped, giving [{a}, {b}].
   */
  public List<Set<DbDataSetDescr>> getGroupSelections () {
    List<Set<DbDataSetDescr>> grps = new ArrayList<Set<DbDataSetDescr>>();
    if (hybToGrpMap.size() == 0)
      return grps;
    int max_grp_num = 0;
    for (int grp_num : hybToGrpMap.values()) {
      if (grp_num > max_grp_num)
        max_grp_num = grp_num;
    }
    for (int i = 0; i < max_grp_num; i++)
      grps.add(new HashSet<DbDataSetDescr>());
    for (DbDataSetDescr dset : choiceDataSets) {
      Integer grp_num = hybToGrpMap.get(dset.hybId());
      if (grp_num != null)
        grps.get(grp_num - FIRST_GROUP_NUM).add(dset);
    }
    // Removing from the back keeps the indexes still to be checked from shifting.
    for (int grp_ix = grps.size() - 1; grp_ix >= 0; grp_ix--) {
      if (grps.get(grp_ix).size() == 0)
        grps.remove(grp_ix);
    }
    return grps;
  }


  public List<DbDataSetDescr> getAllDataSetDescriptions () {
    // Returns the internal list itself, so callers see later changes and can change it.
    return choiceDataSets;
  }


  public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap () {
    Set<DbDataSetDescr> channel_swap_dsets = new HashSet<DbDataSetDescr>();
    // The result holds datasets, in choiceDataSets order, whose id carries a swap mark.
    for (DbDataSetDescr dset : choiceDataSets) {
      if (hybsNeedingChannelSwap.contains(dset.hybId()))
        channel_swap_dsets.add(dset);
    }
    return channel_swap_dsets;
  }


  protected void groupSelectionsChanged () {
    hybsSelectionPanel.getTableScroller().getRowHeadersTable().repaint();
    int lowest_empty_grp = getLowestEmptyGroupNumber();
    if (assignToNewGroupAction != null)
      assignToNewGroupAction.setEnabled(lowest_empty_grp <= maxSelGrps);
    if (clearGroupAction != null)
      clearGroupAction.setEnabled(hybToGrpMap.size() > 0);
    fireStateChanged();
  }


  public List<Long> getSelectedHybIds () {
    List<Long> hyb_ids = new ArrayList<Long>();
    // The selected indexes are data-row indexes, each turned into an id through getHybIdForRow.
    IntVector rixs = hybsSelectionPanel.getTableScroller().getTable().getSelectedDataRowIndexes();
    for (int i = 0; i < rixs.size(); i++)
      hyb_ids.add(getHybIdForRow(rixs.get(i)));
    return hyb_ids;
  }


  protected int getLowestEmptyGroupNumber () {
    Set<Integer> assigned_grps = new HashSet<Integer>(hybToGrpMap.values());
    int grp_num;
    // The loop body is empty; it just counts up from FIRST_GROUP_NUM until a number is not in use.
    for (grp_num = FIRST_GROUP_NUM; assigned_grps.contains(grp_num); grp_num++) ;
    return grp_num;
  }


  protected long getHybIdForRow (int rix) {
    TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
    // Header and summary rows return -1.
    if (!te.isDataRow(rix))
      return -1;
    else
      return ((BigDecimal)te.getModel().getValueAt(rix, 0)).longValue();
  }


  public void assignGroupByColumn ( int sel_col_ix )
  {
    TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
    // Each distinct column value gets its own group, numbered from the first group number.
    int grp_num = FIRST_GROUP_NUM;
    int rixs = te.getRowCount();
    // Worked example: the values A, B, A, null give A→1, B→2, A→1, "NULL"→3; a null shares its key
    // with a literal "NULL" string.
    for ( int rix = 0; rix < rixs; rix++ )
    {
      if ( ! te.isDataRow( rix ) )
        continue;
      Object val = te.getRawValueAt( rix, sel_col_ix );
      String key = val == null ? "NULL" : val.toString();
      // A value seen for the first time takes the next number; later rows with the same value
      // reuse that number.
      if ( colValToGrpMap.get( key ) == null )
      {
        colValToGrpMap.put( key, grp_num );
        hybToGrpMap.put( getHybIdForRow( rix ), grp_num );
        ++grp_num;
      }
      else
        hybToGrpMap.put( getHybIdForRow( rix ), colValToGrpMap.get( key ) );
    }
  }


  public JMenuBar getMenuBar () {
    // Each call builds a new menu bar, but the actions are shared, so enabling or disabling one
    // shows in every menu and button.
    JMenuBar mb = new JMenuBar();
    JMenu edit_menu = new JMenu("Edit");
    edit_menu.add(getSelectAllAction());
    mb.add(edit_menu);    
    JMenu grps_menu = new JMenu("Groups");
    grps_menu.add(getAssignToNewGroupAction());
    grps_menu.add(getAssignToExistingGroupAction());
    grps_menu.addSeparator();
    grps_menu.add(getUnassignAction());
    grps_menu.add(getClearGroupAction());
    grps_menu.addSeparator();
    grps_menu.add(getClearAllGroupsAction());
    JMenu dsets_menu = new JMenu("Datasets");
    dsets_menu.add(getSwapChannelsAction());
    // The Datasets menu is added before Groups, so the menus appear as Edit, Datasets, Groups; the
    // group-by-column action appears only on the toolbar.
    mb.add(dsets_menu);
    mb.add(grps_menu);
    return mb;
  }


  public JToolBar getToolBar () {
    return hybsSelectionPanel.getToolBar();
  }

  protected void customizeToolBar () {
    // Adds to the table panel's own toolbar, so getToolBar returns the table controls together
    // with these buttons.
    JToolBar tb = hybsSelectionPanel.getToolBar();
    tb.addSeparator();
    tb.add(new JLabel("Groups: "));
    JButton new_grp_btn = tb.add(getAssignToNewGroupAction());
    // The button text set here replaces the action name on the button only, not in the menus.
    new_grp_btn.setText("Assign to New Group");
    JButton unassign_btn = tb.add(getUnassignAction());
    unassign_btn.setText("Unassign");
    tb.addSeparator();
    JButton assign_to_existing_btn = tb.add(getAssignToExistingGroupAction());
    assign_to_existing_btn.setText("Assign to...");
    JButton clear_all_btn = tb.add(getClearAllGroupsAction());
    clear_all_btn.setText("Clear All Groups");
    tb.addSeparator();
    JButton group_by_col_btn = tb.add( getAssignGroupByColumnAction() );
    group_by_col_btn.setText( "Group By Column" );
    tb.addSeparator();
    JButton swap_samples_btn = tb.add(getSwapChannelsAction());
    swap_samples_btn.setText("Swap Dyes");
  }

  //Query Listener Methods
  public void queryFinished (QueryEvent qe) {
    if (!initialQueryCompleted) {
      initialQueryCompleted = true;
      TableEdit te = hybsSelectionPanel.getTableScroller().getTable();
      // Columns whose rows all repeat a single value are moved to the end once the first data has
      // loaded; listeners are then notified that the table is ready.
      te.moveSingleRepeatedValueColumnsToEnd();
      fireStateChanged();
     }
  }
  
  public void queryStarted (QueryEvent qe) {}
  public void queryInterrupted (QueryEvent qe) {}
  public void queryFailed (QueryEvent qe) {}
  public void recordCountingFinished(QueryEvent e) {}

  //Swing attributes Methods
  public void addChangeListener (ChangeListener cl) {
    changeListeners.add(cl);
  }

  public void removeChangeListener (ChangeListener cl) {
    changeListeners.remove(cl);
  }

  protected void fireStateChanged () {
    // One event is shared by all listeners, which are called in registration order on the calling
    // thread.
    ChangeEvent ce = new ChangeEvent(this);
    for (ChangeListener cl : changeListeners)
      cl.stateChanged(ce);
  }

	@Override
	public Map<Long, List<Double>> getHybToGrpMap() 
	{
		// Builds a new map each call with every group number wrapped in a one-element list of
		// doubles; for example, group 2 becomes [2.0].
		Map<Long, List<Double>> results = new HashMap<Long, List<Double>>();
		Set set = hybToGrpMap.entrySet();
		//Get an iterator
		Iterator itr = set.iterator();
		while(itr.hasNext()) 
		{
		 Map.Entry me = (Map.Entry)itr.next();
		 List<Double> res = new ArrayList<Double>(); 
		 res.add(((Number) me.getValue()).doubleValue());
		 results.put((Long) me.getKey(), res);
		}
		return results;
	}


}
