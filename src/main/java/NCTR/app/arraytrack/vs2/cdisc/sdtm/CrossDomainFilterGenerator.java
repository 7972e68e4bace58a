package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.database.ScratchItems;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Generates queries for observations in target domains related to
 * observations in source domains by matching variables.
 * <p>
 * 
 * Uses a DomainPathFinder object to find the path of domains
 * through which observations from one domain can be related to
 * observations in another domain.
 */
public class CrossDomainFilterGenerator {
	protected DomainPathFinder domainPathFinder;
	protected Func<String,String> dbObjNameAdjuster;
	protected ConnectAbility connectAbility;
	
	/**
	 * Above this many source obs ids, the ids go into a scratch values table instead of an SQL
	 * literal IN list.
	 */
	protected static final int MAX_SQL_LITERAL_LIST_SIZE = 1000;

	/**
	 * Constructor, which creates instance of DefaultDomainPathFinder for specified studies.
	 * 
	 * @param study_ids
	 * @param conn_ability
	 * @param db_obj_name_adjuster
	 * @throws SQLException
	 */
	public CrossDomainFilterGenerator(Set<Long> study_ids, ConnectAbility conn_ability, Func<String,String> db_obj_name_adjuster) throws SQLException {
		this(new DefaultDomainPathFinder(study_ids, conn_ability, db_obj_name_adjuster), conn_ability, db_obj_name_adjuster);
	}

	/**
	 * Constructor
	 * 
	 * @param dom_path_finder
	 * @param conn_ability
	 * @param db_obj_name_adjuster
	 * @throws IllegalArgumentException
	 */
	public CrossDomainFilterGenerator(DomainPathFinder dom_path_finder, ConnectAbility conn_ability, Func<String,String> db_obj_name_adjuster) {
		// Every path and match-variable lookup goes through the path finder; conn_ability is only
		// used when a source id set exceeds MAX_SQL_LITERAL_LIST_SIZE.
		if (dom_path_finder == null)
			throw new IllegalArgumentException("Domain path finder is required.");
		connectAbility = conn_ability;
		domainPathFinder = dom_path_finder;
		dbObjNameAdjuster = db_obj_name_adjuster;
	}

	public DomainPathFinder getDomainPathFinder() {
		return domainPathFinder;
	}

	/**
	 * Returns string containing query returning obs_ids of target_domain records related to specified source 
	 * observations through their domain relationships, and also returns all failed paths between source records
	 * and target records, along with explanation, source study domains with successful paths to target domain,
	 * and corresponding domain paths and related obs id queries for each study domain.
	 * The query is a union of all obs_id queries for all source domain study domains that have a path to the
	 * target domain.
	 * 
	 * @param src_obss source obss
	 * @param tgt_dom target domain
	 * @return RelatedObsIdsQuery object
	 * @throws IllegalArgumentException
	 */
	public RelatedObsIdsQuery targetObsIdsQueryFromSourceObs(Set<Obs> src_obss, Domain tgt_dom) {
		// Create map of study domain, along with queries from source-observations-to-target-observations
        // and a list of failed paths between study_dom and target domain
		Map<Pair<Long,Domain>,String> obsids_qrys_by_study_dom = new HashMap<Pair<Long,Domain>,String>();
		Map<Pair<Long,Domain>,List<Domain>> dom_paths_by_study_dom = new HashMap<Pair<Long,Domain>,List<Domain>>();
		Set<Pair<Long,Domain>> no_path_to_tgt_study_doms = new HashSet<Pair<Long,Domain>>();
		Map<Pair<Long,Domain>,Integer> src_obs_count_by_study_dom = new HashMap<Pair<Long,Domain>,Integer>();
		// For each study-domain represented by source domains, get dom path and query for current obss
		Map<Pair<Long,Domain>,Set<Obs>> src_obss_by_study_dom = Obs.byStudyDomain(src_obss);
		for (Pair<Long,Domain> src_study_dom : src_obss_by_study_dom.keySet()) {
			Set<Obs> src_study_dom_obss = src_obss_by_study_dom.get(src_study_dom);
			// The count is recorded even when no path exists, so descriptions can report it for
			// any source study domain.
			src_obs_count_by_study_dom.put(src_study_dom, src_study_dom_obss.size());
			// Get path down to target domain from current source domain
			List<Domain> src_to_tgt_dom_path = domainPathFinder.getPathBetweenDomains(src_study_dom.fst(), src_study_dom.snd(), 
																					  tgt_dom);
			// A missing path is an expected outcome: it is recorded as failed and adds no branch
			// to the union.
			if (src_to_tgt_dom_path == null) {
				no_path_to_tgt_study_doms.add(src_study_dom);
				continue;
			}
			try {
				// Generate source-observations-to-target-obs_id query
				String qry = targetObsIdsQueryFromSourceObsThroughPath(Obs.toIds(src_study_dom_obss), src_to_tgt_dom_path, 
																	   src_study_dom.fst());
				obsids_qrys_by_study_dom.put(src_study_dom, qry);
				dom_paths_by_study_dom.put(src_study_dom, src_to_tgt_dom_path);
			} catch (DomainMatchVarsNotFoundException dmvnfe) {
				// The path finder itself returned this path, so missing match variables along it
				// are treated as its inconsistency rather than a recoverable failure.
				throw new RuntimeException("Erronous path \"" + src_to_tgt_dom_path + "\" provided by domain path finder " +
						" for study " + src_study_dom.fst() + ": match variables not found between " +
						"domains " + dmvnfe.getSourceDomain() + " and " + dmvnfe.getTargetDomain());
			}
		}
		// Generate query for all target obs ids from source queries of all source domain study
		// domains that have a path to target domain
		String obsids_qry;
		// Null when no study domain has a path, including when src_obss is empty. UNION ALL can
		// repeat an obs id reached from two study domains.
		if (obsids_qrys_by_study_dom.size() > 0)
			// Make union query
			obsids_qry = StringUtilities.stringFrom(obsids_qrys_by_study_dom.values(), "\nUNION ALL\n");
		else 
			// No successful paths
			obsids_qry = null;
		return new RelatedObsIdsQuery(obsids_qry, tgt_dom, no_path_to_tgt_study_doms, obsids_qrys_by_study_dom, 
									  dom_paths_by_study_dom, src_obs_count_by_study_dom);
	}

	/**
	 * Returns query for target related obs ids, restricted through specified domain path down to source obss 
	 * specified by source obs ids.
	 * 
	 * @param src_obsids
	 * @param src_to_tgt_study_dom_path domain path through which source obss are related to obss from the target domain
	 * @param study_id study_id for specified domain path
	 * @return obsids query
	 * @throws DomainMatchVarsNotFoundException when Domain path contains a pair of domain for which no match variables are found
	 */
	public String targetObsIdsQueryFromSourceObsThroughPath(Set<Long> src_obsids, List<Domain> src_to_tgt_study_dom_path, long study_id) 
			throws DomainMatchVarsNotFoundException {
		// Last domain in path is target domain
		Domain tgt_dom = ListUtilities.last(src_to_tgt_study_dom_path);
		// Get restricted view of path without the target domain, and reverse: 
		// entries are now from target to source going up in domain hierarchy
		List<Domain> rest_dom_path_to_src = ListUtilities.tailView(ListUtilities.reverse(src_to_tgt_study_dom_path));
		// Example: path [A, B, C] with target C reverses to [C, B, A], and its tail [B, A] is the
		// rest. C's query is filtered by B's output, and B's by A's obs ids. Empty output vars
		// make the outermost query select obs_id only.
		return domainQueryRestrictedThroughPathToSourceObs(tgt_dom, new ArrayList<String>(), rest_dom_path_to_src, study_id, src_obsids);
	}
	
	/**
	 * Returns query for current domain with additional WHERE clause (if rest_dom_path_to_src is not empty), 
	 * using specified enclosing nested query through which current domain is related.
	 * 
	 * @param dom current domain
	 * @param rest_dom_path_to_src remaining path of domains down to source domain
	 * @param src_obsids only used if rest_dom_path_to_src is empty
	 * @param output_vars variables to output
	 * @param study_id
	 * @return domain query
	 * @throws DomainMatchVarsNotFoundException when Domain path contains a pair of domain for which no match variables are found
	 */	 
	protected String domainQueryRestrictedThroughPathToSourceObs(Domain dom, List<String> output_vars, List<Domain> rest_dom_path_to_src, 
																 long study_id, Set<Long> src_obsids) throws DomainMatchVarsNotFoundException {
		// Aliases count down with nesting depth. For two remaining domains, the target gets D3,
		// the next D2 and the source D1, so no two levels share an alias.
		String dom_alias = "D" + (rest_dom_path_to_src.size() + 1);
		// Get next domain, if any
		Domain next_dom = (rest_dom_path_to_src.size() > 0) ? ListUtilities.head(rest_dom_path_to_src) : null; 
		List<String> filter_vars = new ArrayList<String>();
		List<String> next_dom_output_vars = new ArrayList<String>();
		if (next_dom != null) {
			// Get matching variables in current dom and next dom
			Set<Pair<String,String>> matched_vars = domainPathFinder.getMatchedVariables(study_id, next_dom, dom);
			if (matched_vars == null || matched_vars.size() == 0)
				// Matched variables not found
				throw new DomainMatchVarsNotFoundException(next_dom, dom);
			for (Pair<String,String> var_match : matched_vars) {
				// Add filter var for current dom and corresponding variable to output for next dom
				filter_vars.add(var_match.snd());
				next_dom_output_vars.add(var_match.fst());
			}
		}
		// Include obs_id variable if no output variables or if next dom is null
		boolean add_obsid = (output_vars.size() == 0) || (next_dom == null);
		// The slicing below assumes the selected fields come back in request order, filter vars
		// then output vars, with obs_id last when requested.
		Pair<String,List<String>> qry_and_sel_flds = Obs.getObsQuery(ListUtilities.concat(filter_vars, output_vars), dom, 
				Collections.singleton(study_id), null, null, add_obsid, false, false, true, true, dbObjNameAdjuster);
		String dom_qry = qry_and_sel_flds.fst();
		List<String> sel_flds = qry_and_sel_flds.snd();
		List<String> filter_sel_flds = ListUtilities.take(filter_vars.size(), sel_flds);
		// subList is a view of sel_flds, so the add below also inserts into sel_flds.
		List<String> output_sel_flds = sel_flds.subList(filter_vars.size(), filter_vars.size() + output_vars.size());
		if (add_obsid) {
			String obsid_sel_fld = ListUtilities.last(sel_flds);
			if (next_dom == null)
				// Append obs_id field to filter flds
				filter_sel_flds.add(obsid_sel_fld);
			else
				// Append obs_id field to output flds
				output_sel_flds.add(obsid_sel_fld);
		}
		StringBuilder qry_buf = new StringBuilder();
		// UNIQUE keeps each selected tuple once, so the enclosing IN list has no repeats.
		qry_buf.append("SELECT UNIQUE ");
		boolean past_first = false;
		for (String output_sel_fld : output_sel_flds) {
			if (past_first) qry_buf.append(","); else past_first = true;
			qry_buf.append(dom_alias).append('.').append(output_sel_fld);
		}
		qry_buf.append("\nFROM (").append(dom_qry).append(") ").append(dom_alias);
		// This reduces to next_dom != null || src_obsids != null. With null src_obsids, the source
		// level is not filtered, and all its records in the study are used.
		if (next_dom != null || (next_dom == null && src_obsids != null)) {
			qry_buf.append("\nWHERE ");
			// Add filter_sel_flds associated with current dom: match with output of enclosing query
			if (filter_sel_flds.size() > 1) qry_buf.append("(");
			past_first = false;
			for (String filter_fld : filter_sel_flds) {
				if (past_first) qry_buf.append(","); else past_first = true;
				qry_buf.append(dom_alias).append('.').append(filter_fld);
			}
			if (filter_sel_flds.size() > 1) qry_buf.append(")");
			qry_buf.append(" IN ");
			if (next_dom == null) {
				// Add list of source obs_ids
				if (src_obsids.size() > MAX_SQL_LITERAL_LIST_SIZE) {
					// Too many values for an SQL literal list: use scratch values table instead
					try {
						// A failed insert is rethrown unchecked, so callers get no partial query.
						long scratch_set_id = ScratchItems.insertItemSet(src_obsids, true, connectAbility, dbObjNameAdjuster);
						qry_buf.append("(").append(ScratchItems.getValuesQuery(scratch_set_id, dbObjNameAdjuster)).append(")");
					} catch (SQLException se) {
						throw new IllegalArgumentException("Could not insert list values into scratch values table: " + se);
					}
				} else {
					// An empty id set becomes NULL instead of an empty list; no value equals NULL,
					// so no rows match.
					qry_buf.append((src_obsids.size() > 0) ? SQLUtils.sqlLiteralListFrom(src_obsids) : "NULL");
				}
			} else {
				// Add nested query: non-empty list
				qry_buf.append("\n(\n").append(domainQueryRestrictedThroughPathToSourceObs(next_dom, next_dom_output_vars, 
					ListUtilities.tailView(rest_dom_path_to_src), study_id, src_obsids)).append("\n)\n");
			}
		}
		return qry_buf.toString();
	}
	
	/**
	 * Returns the name unchanged when no adjuster is set.
	 */
	protected String qualify(String table) {
		return (dbObjNameAdjuster != null) ? dbObjNameAdjuster.apply(table) : table;
	}
	
	/**
	 * Exception indicating that no path of matching variables was found between two domains.
	 */
	public static class DomainPathNotFoundException extends Exception {
		Domain srcDom;
		Domain tgtDom;
		
		public DomainPathNotFoundException(Domain src_dom, Domain tgt_dom) {
			super("No path of matching variables found between domains " + 
					src_dom + " and " + tgt_dom);
			srcDom = src_dom;
			tgtDom = tgt_dom;
		}
		
		public Domain getSourceDomain() {
			return srcDom;
		}
		
		public Domain getTargetDomain() {
			return tgtDom;
		}
	}
	
	/**
	 * Thrown when two consecutive domains in a path have no matched variables; the source domain
	 * is the one nearer the path's source.
	 */
	public static class DomainMatchVarsNotFoundException extends Exception {
		Domain srcDom;
		Domain tgtDom;
		
		public DomainMatchVarsNotFoundException(Domain src_dom, Domain tgt_dom) {
			super("Matching variables not found between domains " + 
					src_dom + " and " + tgt_dom);
			srcDom = src_dom;
			tgtDom = tgt_dom;
		}
		
		public Domain getSourceDomain() {
			return srcDom;
		}
		
		public Domain getTargetDomain() {
			return tgtDom;
		}
	}
	
	/**
	 * Object containing obs_id query generated by  
	 * CrossDomainFilterGenerator.targetObsIdsQueryFromSourceObs,
	 * along with information about the domain paths used to build it.
	 */
	public static class RelatedObsIdsQuery {
		Domain tgtDom;
		String combinedObsIdsQuery;
		Set<Pair<Long,Domain>> studyDomsWithNoPathToTarget;
		Map<Pair<Long,Domain>,String> obsIdsQueriesByStudyDom;
		Map<Pair<Long,Domain>,List<Domain>> domPathsByStudyDom;
		Map<Pair<Long,Domain>,Integer> srcObsCountByStudyDom;
		
		public RelatedObsIdsQuery(String obsids_qry, Domain tgt_dom, Set<Pair<Long,Domain>> no_path_to_target_studydoms, 
				Map<Pair<Long,Domain>,String> obsids_qrys_by_studydom,
				Map<Pair<Long,Domain>,List<Domain>> dom_paths_by_studydom, Map<Pair<Long,Domain>,
				Integer> src_obs_count_by_studydom) {
			combinedObsIdsQuery = obsids_qry;
			tgtDom = tgt_dom;
			studyDomsWithNoPathToTarget = no_path_to_target_studydoms; 
			obsIdsQueriesByStudyDom = obsids_qrys_by_studydom;
			domPathsByStudyDom = dom_paths_by_studydom;
			srcObsCountByStudyDom = src_obs_count_by_studydom;
		}

		public String getObsIdsQuery() {
			return combinedObsIdsQuery;
		}
			
		public Set<Pair<Long,Domain>> getFailedPathSourceStudyDomains() {
			return studyDomsWithNoPathToTarget;
		}

		public Set<Pair<Long,Domain>> getSuccessfulPathSourceStudyDomains() {
			// A live key-set view of the path map; it covers exactly the study domains that
			// produced a query.
			return domPathsByStudyDom.keySet();
		}

		public List<Domain> getDomainPathToTarget(Pair<Long,Domain> study_dom) {
			return domPathsByStudyDom.get(study_dom);
		}
		
		public int getSourceObsCount(Pair<Long,Domain> study_dom) {
			Integer i = srcObsCountByStudyDom.get(study_dom);
			// Study domains not among the source observations report 0.
			if (i == null) return 0;
			return i.intValue();
		}

		/**
		 * Returns list of lines describing failed paths
		 * (No path from <source_dom> to <tgt_dom>(s) found in study <study_ids>) 
		 */
		public List<String> getFailedPathDescriptions() {
			List<String> descr_lines = new ArrayList<String>();
			Set<Long> no_path_studies = new HashSet<Long>();
			Set<Domain> no_path_doms = new HashSet<Domain>();
			for (Pair<Long,Domain> no_path_study_dom : getFailedPathSourceStudyDomains()) {
				no_path_studies.add(no_path_study_dom.fst());
				no_path_doms.add(no_path_study_dom.snd());
			}
			// With no failed paths both sets are empty, the loop below runs over nothing, and the
			// result is an empty list. One failing domain gives one line listing every study. One
			// study with several domains gives one line. Any other case gives one line per study
			// domain.
			if (no_path_doms.size() == 1) {
				// Only one domain without path to target
				descr_lines.add("No path from " + no_path_doms.iterator().next() + " to " + tgtDom + " found in stud" + 
					((no_path_studies.size() > 1) ? "ies " : "y ") + StringUtilities.stringFrom(no_path_studies));
			} else if (no_path_studies.size() == 1 && no_path_doms.size() > 1) {
				// Multiple domains without path to target in one study
				descr_lines.add("No path to " + tgtDom + " found in study " + no_path_studies.iterator().next() + 
						" from source domains " + StringUtilities.stringFrom(no_path_doms));	
			} else {
				for (Pair<Long,Domain> no_path_study_dom : getFailedPathSourceStudyDomains()) {
					// Multiple domains without path to target in multiple studies
					descr_lines.add("No path from " + no_path_study_dom.snd() + " to " + tgtDom + " found in study " +
						no_path_study_dom.fst());			
				}
			}
			return descr_lines;
		}
		
		/**
		 * Returns list of lines describing each successful path
		 * (Records related to <record_count> obs from <study> domain <domain_abbr>, via relationship <domain_rel>)
		 */
		public List<String> getSuccessfulPathDescriptions() {
			List<String> descr_lines = new ArrayList<String>();
			Set<Long> studies = new HashSet<Long>();
			for (Pair<Long,Domain> study_dom : getSuccessfulPathSourceStudyDomains()) {
				studies.add(study_dom.fst());
			}
			for (Pair<Long,Domain> study_dom : getSuccessfulPathSourceStudyDomains()) {
				List<Domain> dom_path = getDomainPathToTarget(study_dom);
				List<String> dom_code_path = new ArrayList<String>();
				for (Domain dom : dom_path) {
					dom_code_path.add(dom.getDomainCode());
				}
				String path_descr = StringUtilities.stringFrom(dom_code_path, "-");
				// The study id is shown only when successful paths span more than one study.
				String filter_descr = "Records related to " + getSourceObsCount(study_dom) + " obs from " + 
						(studies.size() > 1 ? ("study " + study_dom.fst()) : "") + 
						" domain " + study_dom.snd().getDomainCode() + ", via relationship " + path_descr;
				descr_lines.add(filter_descr);
			}
			return descr_lines;
		}

	}
}
