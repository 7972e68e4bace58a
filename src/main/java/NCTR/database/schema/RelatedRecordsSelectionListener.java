package NCTR.database.schema;

import NCTR.database.DatabaseTableModel;
import NCTR.database.TableEdit;
import NCTR.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens for selection events in the source table edit to update the
 * filter on a target table edit so that it shows the records related to
 * the selected source records.
 */
public class RelatedRecordsSelectionListener implements ListSelectionListener
{
	/** The source table edit tab */
	private WeakReference<TableEdit> srcTableEditRef;

	/** The target table edit tab that we set a filter on. */
	private WeakReference<TableEdit> tgtTableEditRef;

	/** The foreign key path between the source and target. */
	private List<String> fkPath;

	/** The database schema from which the TableEdits are drawn. */
	private Schema dbSchema;
	
	/** The FilterGenerator that creates filters for the target */
	private RelatedRecordsFilterGenerator filterGenerator;

	/** The filter level index that we will use to filter the target */
	private int filterLevel;
	
	/** True if the path has two tables and the target has foreign keys referencing the source. */
	private boolean targetIsChildOfSourceInPath;

	/**
	 * The default constructor.
	 * @param src_te The source edit tab containing records from which
	 * we find related records.
	 * @param tgt_te The target tab that we set a filter on.
	 * @param path The path of tables from the source to the target.
	 * @param filter_level The target table edit filter level that we set a filter on.
	 * @param schema The database schema. */
	public RelatedRecordsSelectionListener(TableEdit src_te, TableEdit tgt_te,
			List<String> path, int filter_level, Schema schema)
	{
		// Both tabs are held weakly, so this listener does not keep them reachable. Once either is
		// collected, the getters return null and requeries are skipped.
		srcTableEditRef = new WeakReference<TableEdit>(src_te);
		tgtTableEditRef = new WeakReference<TableEdit>(tgt_te);
		fkPath = path;
		filterLevel = filter_level;
		dbSchema = schema;
		// The path is supplied directly, so the generator needs no paths filter.
		filterGenerator = new RelatedRecordsFilterGenerator(dbSchema, null);
		// This is computed once. Only a two-table path whose target holds foreign keys to the
		// source gets insert-row syncing.
		targetIsChildOfSourceInPath = 
			fkPath.size() == 2 && dbSchema.getFkLinks(tgt_te.getName(), src_te.getName()).size() > 0;
	}

	/** Gets the source TableEdit. */
	public TableEdit getSourceTableEdit()
	{ return srcTableEditRef.get(); }

	/** Gets the target TableEdit. */
	public TableEdit getTargetTableEdit()
	{ return tgtTableEditRef.get(); }

	/** Gets the filter_level index */
	public int getTargetFilterLevel()
	{ return filterLevel; }

	/**
	 * Requeries the target once the source selection is no longer adjusting.
	 */
	@Override
	public void valueChanged(ListSelectionEvent lse)
	{
		// Intermediate events while the selection is still adjusting are ignored, so the target
		// requeries once per finished change.
		if (!lse.getValueIsAdjusting())
			launchRequeryOnTarget();
	}

	/**
	 * Sets the related records filter on the target and launches its query.
	 */
	public void launchRequeryOnTarget()
	{
		TableEdit src_te = getSourceTableEdit();
		TableEdit tgt_te = getTargetTableEdit();
			
		if (src_te != null && tgt_te != null)
		{
			// Only the selected source rows restrict the target.
			Pair<String, String> filter_and_descr = 
				filterGenerator.generateFilterFromSourceTableThroughPath(src_te, fkPath, true, 
																					  tgt_te.getPrimaryTableAlias());
			tgt_te.setFilter(filterLevel, filter_and_descr.fst(), filter_and_descr.snd());
			// Insert-row fk values are synced before launchQuery, only when this option is on and
			// the target is a direct child.
			if (tgt_te.isOptionOn(4))
			{
				if (targetIsChildOfSourceInPath)
				 syncInsertRowChildFkValuesToParent();
			}
			tgt_te.launchQuery();
		}
	}
	
   /**
    * Sets the fk components of the target's insert row defaults, and of any
    * existing insert rows, to the referenced values of the source's selected row
    * if exactly one data row is selected in the source, or to null otherwise.
    */
	protected void syncInsertRowChildFkValuesToParent()
	{
		TableEdit src_te = getSourceTableEdit(), tgt_te = getTargetTableEdit();
		
		/** Exit if either or both tab no longer exists. */
		if (src_te == null || tgt_te == null)
		 return;

		DatabaseTableModel src_model = src_te.getModel(), tgt_model = tgt_te.getModel();

		int[] sel_src_rixs = src_te.getSelectedRows();
		/**
		 * Use the source's selected row only if exactly one row is selected
		 * and it is a data row.
		 */
		int src_rix = (sel_src_rixs.length == 1 && src_te.isDataRow(sel_src_rixs[0])) ? sel_src_rixs[0] : -1;
		
		/**
		 * For all foreign keys linking the target to the source name,  and 
		 * link's fk components, 
		 * set the target insert row  
		 * defaults for the fk component's column value.
		 */
		for (FkLink child_link : dbSchema.getFkLinks(tgt_te.getName(), src_te.getName()))
		{
			for (FkLink.FkComp fkcomp : child_link.getComponents())
			{
				try
				{
					// A missing column throws and is caught per component below. The failure is
					// logged and the remaining components are still synced.
					int tgt_mcix = tgt_model.getColumnIndexForFieldName(fkcomp.getFkComponentName());
					if (tgt_mcix == -1)
						throw new RuntimeException("Could not find column \"" + fkcomp.getFkComponentName()
								+ "\" in table model.");

					/**
					 * If a record is selected in the source, set fk_col_val to
					 * the referenced pk value of the source's selected row.
					 * If exactly one of the two columns is a lookup column,
					 * the value must be translated between a lookup value and
					 * a primary key value.
					 */
					
					Object fk_col_val;
						
					if (src_rix == -1) 
					  fk_col_val = null;   // Set fk values to null, overwriting any previous value
					else
					{
						int src_mcix = src_model.getColumnIndexForFieldName(fkcomp.getPkComponentRefd());
						if (src_mcix == -1)
							throw new RuntimeException("Could not find column \"" + fkcomp.getPkComponentRefd()
									+ "\" in table model.");
						Object pk_col_val = src_model.getValueAt(src_rix, src_mcix);

						// Copy the value unless exactly one column is a lookup. If only the target
						// is a lookup, 42 becomes "<selected (42)>:42". If only the source is, its
						// raw value is used instead of the shown one.
						if (pk_col_val == null 
								|| ((tgt_model.isLookupColumn(tgt_mcix) && src_model.isLookupColumn(src_mcix)) 
								    || (!(tgt_model.isLookupColumn(tgt_mcix) || src_model.isLookupColumn(src_mcix)))))
						{
							/**
							 * If the value is null or both or neither the src and
							 * target columns are lookup columns, simply copy the
							 * value from the source to the target.
							 */
							fk_col_val = pk_col_val;
						}
						else if (tgt_model.isLookupColumn(tgt_mcix))
						{
							/*
							 * If src is not a lookup column we need to massage
							 * the value into a lookup format.
							 */
							fk_col_val = new StringBuilder("<selected (").append(pk_col_val).
							 append(")>:").append(pk_col_val).toString();
							
						}
						else 
							fk_col_val = src_model.getRawValueAt(src_rix, src_mcix);
					}

					/** 
					 * Set the insert row default, and update any existing insert rows.
					 */
					tgt_model.setInsertRowDefaultValue(tgt_mcix, fk_col_val);
					// Existing insert rows are overwritten as well, so rows already being entered
					// follow the new selection. -1 means there are none.
					if (tgt_model.getFirstInsertRowIndex() != -1)
					{
						for (int tgt_ins_rix = tgt_model.getFirstInsertRowIndex(); 
								tgt_ins_rix <= tgt_model.getLastInsertRowIndex();
							  tgt_ins_rix++)
						{
							tgt_model.setValueAt(fk_col_val, tgt_ins_rix, tgt_mcix);
						}
						tgt_te.repaint();
					}
				}
				catch (Exception e)
				{
					System.err.println("Error trying to sync child insert row fk values from parent: " + e);
				}
			}
		}
	}

	/**
	 * Removes RelatedRecordsSelectionListener objects which refer to the
	 * specified target, and returns a list of the removed listeners.
	 */
	public static List<RelatedRecordsSelectionListener> removeListenersForTarget(
	        TableEdit tgt_te, ListSelectionModel sel_model)
	{
		List<RelatedRecordsSelectionListener> removed_listeners = new ArrayList<RelatedRecordsSelectionListener>(1);

		// The cast requires a DefaultListSelectionModel; any other implementation throws
		// ClassCastException.
		DefaultListSelectionModel row_sel_model = (DefaultListSelectionModel) sel_model;
		// The array is a snapshot, so removing listeners inside the loop does not disturb the
		// iteration.
		ListSelectionListener[] sel_listeners = row_sel_model.getListSelectionListeners();
		for (int ix = 0; ix < sel_listeners.length; ix++)
		{
			if (sel_listeners[ix] instanceof RelatedRecordsSelectionListener)
			{
				// Targets are compared by identity. A listener whose target was collected returns
				// null and matches only a null tgt_te.
				if (((RelatedRecordsSelectionListener) sel_listeners[ix]).getTargetTableEdit() == tgt_te)
				{
					row_sel_model.removeListSelectionListener(sel_listeners[ix]);
					removed_listeners.add((RelatedRecordsSelectionListener) sel_listeners[ix]);
				}
			}
		}
		return removed_listeners;
	}
}
