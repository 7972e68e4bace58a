package NCTR.database.schema;

import NCTR.database.TableEdit;
import NCTR.database.TableRecordIdentifiers;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Class for generating filters that select the records of a target table which
 * are related to source table records through a path of foreign key links.
 * 
 * The generated filter has this form, with one disjunct for each foreign key
 * link between the last two tables of the path:
 * 
 * <pre>
 *    ( /* Fk path filter-> *&#47;
 *       tgt_alias.fk_col IN (SELECT T[N-1].pk_col
 *                            FROM table1 T1, table2 T2, ..., table[N-1] T[N-1]
 *                            WHERE ([[source records condition on T1]])
 *                              AND [[join conditions between adjacent tables]])
 *       OR
 *       ...
 *    /* <- Fk path filter *&#47; )
 * </pre>
 */
public class RelatedRecordsFilterGenerator implements FilterGenerator
{
	/**
	 * We store a schema to be used for formulating the filter.
	 */
	 private Schema dbSchema;

    /** We can keep an optional persistent PathFilter for use in pathfinding */
    protected PathsFilter pathsFilter;
    
    /**
	 * Constructor caches the schema used to formulate filters.
	 * @param schema
	 */
	public RelatedRecordsFilterGenerator(Schema schema, PathsFilter paths_filter)
	{
		// Only the schema is cached here; the paths filter used by generateFilterFromTo is the one
		// given through setPathsFilter.
		dbSchema = schema;
	}
	
    /**
     * Establishes a PathsFilter for use in the operation of the filter generator.
     * @param new_filter the new paths filter.
     */
    public void setPathsFilter(PathsFilter new_filter)
    { pathsFilter = new_filter; }

    /**
     * Gets the generator's PathsFilter.
     */
    public PathsFilter getPathsFilter()
    { return pathsFilter; }

/**
	 * Generates an SQL filter string and a descriptive string for a target
	 * table associated with the specified source table. The filter will
	 * return records related to selected records in the source table
	 * depending on the third argument.
	 * @param src_te The source edit tab containing records from which
	 * we find related records.
	 * @param tgt_te The target tab that we set a filter on.
	 * @param only_selected_rows_of_src If true, we only set the filter
	 * for selected rows in the source tab. Otherwise we set the filter
	 * for all of the source records.
	 * @throws UserCanceledException If the user was prompted to decide between
	 * multiple paths but cancelled.
	 * @return A pair containing the SQL filter string in String fst and a
	 * description of the filter in snd, or null if no filter could be generated.
	 * 
	 */
	@Override
	public Pair<String, String> generateFilterFromTo(TableEdit src_te, TableEdit tgt_te,
			boolean only_selected_rows_of_src, boolean allow_prompt_for_options) throws UserCanceledException
	{
		Pair<String, String> filter_and_descr = null;
	 List<String> path;
	 
		// No filter (null) is produced when either tab has no primary table or the source model
		// has no key columns.
		if (src_te.getPrimaryTableName() == null || tgt_te.getPrimaryTableName() == null
				|| src_te.getModel().getKeyColumns().size() == 0)
			return null;
		try
		{
			// getPath may prompt the user only when allow_prompt_for_options is true. A cancel
			// propagates as UserCanceledException, while a missing path becomes a null result
			// below.
			path = SchemaUtils.getPath(src_te.getPrimaryTableName(),
					tgt_te.getPrimaryTableName(), dbSchema, pathsFilter, allow_prompt_for_options, tgt_te);
			filter_and_descr = generateFilterFromSourceTableThroughPath(src_te, path,
																				only_selected_rows_of_src,
																				tgt_te.getPrimaryTableAlias());
			return Pair.make(filter_and_descr.fst(), filter_and_descr.snd());
		}
		catch (PathNotFoundException pnfe)
		{
			return null;
			}
		}
	
	
	/**
	 * Generates a filter for a target table so that only records related to selected
	 * records in the source table are shown.
	 * @param te_src The source edit tab containing records from which we find related records.
	 * @param path_from_src The path from src table to tgt table.
	 * @param selected_rows_only If true, we only set the filter for selected rows in the source tab 
	 * Otherwise we set the filter for all of the source records.
	 * @param tgt_primary_table_alias The alias for the target table used in the filter,
	 * which may differ from the actual table name. 
	 * 
	 */
	public Pair<String, String> generateFilterFromSourceTableThroughPath(TableEdit te_src,
			List<String> path_from_src, boolean selected_rows_only, String tgt_primary_table_alias) 
	{
		// Only the source tab is checked here; the path, the record identifiers and the schema are
		// checked by the callee.
		if (te_src == null)
		{
			throw new IllegalArgumentException("Error: generateFilterForPath() called with null source table");
		}
		return generateFilterFromSourceRecordsThroughPath(te_src.getRecordIdentifiers(selected_rows_only),
																		  path_from_src, 
																		  tgt_primary_table_alias);
	}
	
	/**
	 * Generates a filter for a target table so that only records related to the 
	 * specified source record set are shown.
	 * @param src_rcd_ids The data from which related records are to be found.
	 * @param path_from_src A path beginning from the source table, which
	 * must match the src_rcd_ids' primary table.
	 */
	public Pair<String, String> generateFilterFromSourceRecordsThroughPath(TableRecordIdentifiers src_rcd_ids,
			List<String> path_from_src, String tgt_primary_table_alias) 
	{
		List<String> path = path_from_src;
		StringBuilder filter_str_buf = new StringBuilder();
		String join_str = "";
		
		if (src_rcd_ids == null)
		{
			throw new IllegalArgumentException("Error: generateFilterForPath() called with null table record identifiers");
		}
		// The first path element gets alias T1 and the source records condition, so it must name
		// the source table. Case is ignored in the comparison.
		if (path == null || path.size() == 0 || !path.get(0).equalsIgnoreCase(src_rcd_ids.getTableName()))
		{
			throw new IllegalArgumentException("Error: generateFilterForPath() expects a path" +
			      													" starting at the source table");
		}
		if (dbSchema == null)
		{
			throw new IllegalArgumentException("Error: generateFilterForPath() called with null schema.");
		}
		
		/* Deal with the degenerate path of length 1. */
		if (path.size() == 1)
		{
			// With one table the source and target are the same table, so the source condition is
			// applied straight to the target alias with no subquery, described e.g. as "12 records
			// from orders".
			return Pair.make(src_rcd_ids.asSQLCondition(tgt_primary_table_alias),
				new StringBuilder().append(src_rcd_ids.getRecordCount()).append(" records from ").
				append(src_rcd_ids.getTableName()).toString());
		}
		
		/*
		 * Get the SQL condition to restrict the source table's rows, using the alias 'T1'.
		 * In this filter, the next table along the path will be T2, the one after
		 * that T3, etc.
		 */
		filter_str_buf.append("\n\t( /* Fk path filter-> */\n");
		// T1 must match the alias fromAndWhereClausesForRestrictedProduct gives the first table of
		// the path.
		String src_content_restriction = src_rcd_ids.asSQLCondition("T1");
		// With no source condition the body becomes an always-false test, so the target shows
		// nothing rather than every row.
		if (src_content_restriction == null || src_content_restriction.equals(""))
		{
			filter_str_buf.append("6=9");	 // Always-false condition, so no records match.
		}
		else
		{
			int N = path.size();
			// The subquery joins every path table except the target, so the last joined alias is
			// T(N-1). For path A,B,C it joins A T1 and B T2, and C is matched against T2.
			join_str = fromAndWhereClausesForRestrictedProduct(path.subList(0, path.size() - 1),
					src_content_restriction);
			// The join text is repeated once per link, so room is reserved for at least one copy.
			filter_str_buf.ensureCapacity(200 + join_str.length());
	
			/*
			 * Get the links between the last two tables of the path.
			 */
			Set<FkLink> backward_links = dbSchema.getFkLinks(path.get(path.size() - 1),
					path.get(path.size() - 2));
			Set<FkLink> forward_links = dbSchema.getFkLinks(path.get(path.size() - 2),
					path.get(path.size() - 1));
	
			/*
			 * Traverse the set of backward links.
			 */
			boolean first_link = true;
			// Backward links are foreign keys held by the target that reference T(N-1). The
			// target's fk columns must be IN the referenced columns selected from T(N-1).
			// first_link is shared with the forward loop, so every link of either kind is
			// separated by OR.
			if (backward_links.size() > 0)
			{
				Iterator<FkLink> bwd_link_it = backward_links.iterator();
				while (bwd_link_it.hasNext())
				{
					FkLink link = bwd_link_it.next();
					if (!first_link)
						filter_str_buf.append("\n\tOR\n");
					else
						first_link = false;
					StringBuilder fkside_fkcomps_buf = new StringBuilder();
					StringBuilder pkside_fkcomps_buf = new StringBuilder();
					List<FkLink.FkComp> fk_comps = link.getComponents();
					Iterator<FkLink.FkComp> fk_comps_it = fk_comps.iterator();
					boolean first_comp = true;
					while (fk_comps_it.hasNext())
					{
						FkLink.FkComp fk_comp = fk_comps_it.next();
						if (!first_comp)
						{
							fkside_fkcomps_buf.append(',');
							pkside_fkcomps_buf.append(',');
						}
						else
						{
							first_comp = false;
						}
						fkside_fkcomps_buf.append(tgt_primary_table_alias);
						fkside_fkcomps_buf.append(".");
						fkside_fkcomps_buf.append(fk_comp.getFkComponentName());
						pkside_fkcomps_buf.append('T');
						pkside_fkcomps_buf.append(N - 1);
						pkside_fkcomps_buf.append('.');
						pkside_fkcomps_buf.append(fk_comp.getPkComponentRefd());
					}
					// A multi-column key is written as a row value, e.g. (t.a,t.b) IN (SELECT
					// T2.x,T2.y ...); a single column stays bare.
					if (fk_comps.size() > 1)
						filter_str_buf.append('(');
					filter_str_buf.append(fkside_fkcomps_buf.toString());
					if (fk_comps.size() > 1)
						filter_str_buf.append(')');
					filter_str_buf.append(" IN (SELECT ");
					filter_str_buf.append(pkside_fkcomps_buf.toString());
					filter_str_buf.append(' ');
					filter_str_buf.append(join_str);
					filter_str_buf.append(')');
				}
			}
			/*
			 * Traverse the set of forward links.
			 */
			if (forward_links.size() > 0)
			{
				// Forward links are foreign keys held by T(N-1) that reference the target. The
				// target's referenced columns are matched against T(N-1)'s fk columns, the reverse
				// of the backward case.
				Iterator<FkLink> fwd_link_it = forward_links.iterator();
				while (fwd_link_it.hasNext())
				{
					FkLink link = fwd_link_it.next();
					if (!first_link)
						filter_str_buf.append("\n\tOR\n");
					else
						first_link = false;
					StringBuilder fkside_fkcomps_buf = new StringBuilder();
					StringBuilder pkside_fkcomps_buf = new StringBuilder();
					List<FkLink.FkComp> fk_comps = link.getComponents();
					Iterator<FkLink.FkComp> fk_comps_it = fk_comps.iterator();
					boolean first_comp = true;
					while (fk_comps_it.hasNext())
					{
						FkLink.FkComp fk_comp = fk_comps_it.next();
						if (!first_comp)
						{
							fkside_fkcomps_buf.append(',');
							pkside_fkcomps_buf.append(',');
						}
						else
						{
							first_comp = false;
						}
						fkside_fkcomps_buf.append('T');
						fkside_fkcomps_buf.append(N - 1);
						fkside_fkcomps_buf.append('.');
						fkside_fkcomps_buf.append(fk_comp.getFkComponentName());
	
						pkside_fkcomps_buf.append(tgt_primary_table_alias);
						pkside_fkcomps_buf.append(".");
						pkside_fkcomps_buf.append(fk_comp.getPkComponentRefd());
					}
					if (fk_comps.size() > 1)
						filter_str_buf.append('(');
					filter_str_buf.append(pkside_fkcomps_buf.toString());
					if (fk_comps.size() > 1)
						filter_str_buf.append(')');
					filter_str_buf.append(" IN (SELECT ");
					filter_str_buf.append(fkside_fkcomps_buf.toString());
					filter_str_buf.append(' ');
					filter_str_buf.append(join_str);
					filter_str_buf.append(')');
				}
			}
		}
		filter_str_buf.append("\n\t/* <- Fk path filter */ )\n");
		StringBuilder descr_buf = new StringBuilder(100);
		descr_buf.append("Originating table: ");
		descr_buf.append(src_rcd_ids.getTableName());
		descr_buf.append(",  Relationship to this table: ");
		// The description covers the whole path, including the target table.
		descr_buf.append(SchemaUtils.describePath(path, dbSchema));
		return Pair.make(filter_str_buf.toString(), descr_buf.toString());
	}

	/**
	 * Generates a FROM/WHERE SQL clause for the join of the tables along a path.
	 * The tables are aliased T1, T2, ... in path order, the WHERE clause contains
	 * the data restriction followed by the foreign key join conditions between
	 * adjacent tables of the path.
	 * @param path The foreign key path describing the join between the tables.
	 * @param data_restriction A SQL condition that constrains the data to be included in the joined records.
	 * @return A SQL FROM-WHERE clause describing this restricted join.
	 * 
	 */
	 protected String fromAndWhereClausesForRestrictedProduct(List<String> path, String data_restriction)
	 {
	  // Example: for path A,B where B has fk b_a referencing A.id, the result is " FROM A T1,B T2
	  // WHERE (cond) AND T2.b_a = T1.id".
	  StringBuilder join_buf = new StringBuilder();
	  ListIterator<String> it = path.listIterator();
	  int tab_num = 1;
	  String next_path_el, prev_path_el, path_el;
			
	  // Aliases follow path order starting at T1; callers rely on this numbering.
	  join_buf.append(" FROM ");
	  while (it.hasNext())
		{
		 if (tab_num != 1)
			join_buf.append(',');
		 join_buf.append(it.next());
		 join_buf.append(" T");
		 join_buf.append(tab_num++);
		}
	  /* Get the SQL query to restrict this table's rows. */
	  join_buf.append(" WHERE (");
	  // The restriction is parenthesized so an OR inside it cannot bind with the AND join
	  // conditions that follow.
	  join_buf.append(data_restriction);
	  join_buf.append(") ");
	  /* Traverse the path, appending data needed to resolve join. */
	  for (tab_num = 1; tab_num <= path.size(); tab_num++)
		{
		 path_el = path.get(tab_num - 1);
			/* If the previous or next path elements are null, make set of links empty. */
		 next_path_el = ((tab_num == path.size()) ? null : path.get(tab_num));
		 prev_path_el = ((tab_num == 1) ? null : path.get(tab_num - 2));
		 // Each adjacent pair is joined from both sides. At table k, k's fks to k+1 are emitted.
		 // At table k+1, its fks back to k are emitted. Together these cover foreign keys in
		 // either direction.
		 Set<FkLink> forward_links = (next_path_el != null) ? dbSchema.getFkLinks(path_el, next_path_el)
																		: new HashSet<FkLink>();
		 if (forward_links.size() > 0)
			{
			 join_buf.append(" AND ");
			 // Several links between one pair are alternatives joined by OR inside parentheses,
			 // keeping the OR out of the AND chain. The components of a single link are joined by
			 // AND.
			 if (forward_links.size() > 1)
				join_buf.append('(');
			 Iterator<FkLink> link_it = forward_links.iterator();
			 boolean first_link = true;
			 while (link_it.hasNext())
				{
				 FkLink link = link_it.next();
				 if (!first_link)
					join_buf.append(" OR ");
				 else
					first_link = false;
				 Iterator<FkLink.FkComp> fk_comps_it = link.getComponents().iterator();
				 boolean first_comp = true;
				 while (fk_comps_it.hasNext())
					{
					 if (!first_comp)
						join_buf.append(" AND ");
					 else
						first_comp = false;
					 FkLink.FkComp fk_comp = fk_comps_it.next();
					 join_buf.append('T');
					 join_buf.append(tab_num);
					 join_buf.append('.');
					 join_buf.append(fk_comp.getFkComponentName());
					 join_buf.append(" = ");
					 join_buf.append('T');
					 join_buf.append(tab_num + 1);
					 join_buf.append('.');
					 join_buf.append(fk_comp.getPkComponentRefd());
					}
				}
			 if (forward_links.size() > 1)
				join_buf.append(") ");
			}
		 Set<FkLink> backward_links = (prev_path_el != null) ? dbSchema.getFkLinks(path_el, prev_path_el)
																			  : new HashSet<FkLink>();
		 if (backward_links.size() > 0 && tab_num != 1)
			{
			 join_buf.append(" AND ");
			 if (backward_links.size() > 1)
				join_buf.append('(');
			 Iterator<FkLink> link_it = backward_links.iterator();
			 boolean first_link = true;
			 while (link_it.hasNext())
				{
				 FkLink link = link_it.next();
				 if (!first_link)
					join_buf.append(" OR ");
				 else
					first_link = false;
				 Iterator<FkLink.FkComp> fk_comps_it = link.getComponents().iterator();
				 boolean first_comp = true;
				 while (fk_comps_it.hasNext())
					{
					 if (!first_comp)
						join_buf.append(" AND ");
					 else
						first_comp = false;
					 FkLink.FkComp fk_comp = fk_comps_it.next();
					 join_buf.append('T');
					 join_buf.append(tab_num);
					 join_buf.append('.');
					 join_buf.append(fk_comp.getFkComponentName());
					 join_buf.append(" = ");
					 join_buf.append('T');
					 join_buf.append(tab_num - 1);
					 join_buf.append('.');
					 join_buf.append(fk_comp.getPkComponentRefd());
					}
				}
			 if (backward_links.size() > 1)
				join_buf.append(')');
			}
		}
	  return join_buf.toString();
	 }
}
