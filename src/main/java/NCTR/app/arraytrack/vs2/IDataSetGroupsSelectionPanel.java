package NCTR.app.arraytrack.vs2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

/**
 * A panel on which datasets are assigned to groups. It also exposes the resulting selections, the
 * channel-swap needs and the UI controls for grouping.
 */
public interface IDataSetGroupsSelectionPanel
{
	/**
	 * @return the sample information for this dataset selection
	 */
	public TableModel getSampleInfo();
	
	/**
	 * @return the selected dataset descriptions, one set per group.
	 */
	public List<Set<DbDataSetDescr>> getGroupSelections();

	/**
	 * @return all the dataset descriptions available in this dataset selection
	 */
	public List<DbDataSetDescr> getAllDataSetDescriptions();
	
	/**
	 * @return the subset of the dataset descriptions available in this selection
	 * which will need a channel swap when loading their data from an ArrayTrack
	 * database.
	 */
	public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap();

	/**
	 * @return the hybridization id &rarr; group values map 
	 * for the currently selected datasets on the selection panel
	 */
	public Map<Long, List<Double>> getHybToGrpMap();

	/** Adds change listeners sent when the group selections have changed */
	public void addChangeListener(ChangeListener listener);

	/** Removes change listeners sent when the group selections have changed */
	public void removeChangeListener(ChangeListener listener);

	/**
	 * Actions for changing group assignments and channel swaps, ready to place on menus or
	 * toolbars.
	 */
	public Action getAssignToNewGroupAction();
	public Action getAssignToExistingGroupAction();
	public Action getAssignGroupByColumnAction();
	public Action getUnassignAction();
	public Action getClearGroupAction();
	public Action getClearAllGroupsAction();
	public Action getSwapChannelsAction();
	public Action getSelectAllAction();

	public JMenuBar getMenuBar();
	
	public JToolBar getToolBar();
}
