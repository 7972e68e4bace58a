/*
 * Loads, for a set of studies, the variable pairs that relate one domain to another, then answers
 * which variables join two domains and which chain of domains links them. The constructor reads
 * each study's relating-variable set name, fetches every row of those sets, and stores the pairs
 * under a (study, source domain, target domain) key. While domainMatchesReversible is true, it
 * also stores each pair under the reversed key. getPathBetweenDomains lists every simple path
 * through the study's matchable domains using getAllMatchVarsPathsBetweenDomains and
 * getNeighboringDomains, and choosePath then picks one of them. setMatchedVariables edits the same
 * map, so later lookups and path searches see its changes.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultDomainPathFinder implements DomainPathFinder {
  /**
   * Values are sets of (source variable name, target variable name) pairs, keyed by study and
   * ordered domain pair.
   */
  protected Map<StudyDomPair,Set<Pair<String,String>>> matchedVarsByStudyDomPair;
  /**
   * The field initializer runs before the constructor body, so reversed entries are added while
   * the database rows load, as well as later in setMatchedVariables.
   */
  protected boolean domainMatchesReversible = true;
  /**
   * Applied to the table names "Study" and "Domain_Relating_Variables" before the queries are
   * built; when null, the names are used as written.
   */
  protected Func<String,String> dbObjNameAdjuster; 

	public DefaultDomainPathFinder(Set<Long> study_ids, ConnectAbility sdtm_conn_ability, 
	                               Func<String,String> db_obj_name_adjuster) throws SQLException
	{
		dbObjNameAdjuster = db_obj_name_adjuster;
		String study_tname = dbObjNameAdjuster!=null? dbObjNameAdjuster.apply("Study") : "Study";
		String drv_tname = dbObjNameAdjuster!=null? dbObjNameAdjuster.apply("Domain_Relating_Variables") : "Domain_Relating_Variables";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection sdtm_conn = sdtm_conn_ability.getConnection();
			stmt = sdtm_conn.createStatement();
		  String studyids_sqllist = SQLUtils.sqlLiteralListFrom(study_ids);
		  Map<String,Set<Long>> studyids_by_varset;
		  // With several studies, set names are mapped to the studies using them so each row can
		  // be copied to every such study; studies whose set name is null are left out. With one
		  // study the map stays null and a subquery is used instead.
		  if (study_ids.size() > 1) {
		  	studyids_by_varset = new HashMap<String,Set<Long>>();
		  	rs = stmt.executeQuery(new StringBuilder(
			  	"SELECT studyId, domainRelatingVarsSet FROM ").append(study_tname).append(" WHERE studyId IN ").append(studyids_sqllist).toString());
		  	while (rs.next()) {
		  		long study_id = rs.getLong(1);
		  		String varset = rs.getString(2);
		  		if (varset != null) {
		  			Set<Long> varset_study_ids = studyids_by_varset.get(varset);
		  			if (varset_study_ids == null) {
		  				studyids_by_varset.put(varset, varset_study_ids = new HashSet<Long>());
		  			}
		  			varset_study_ids.add(study_id);
		  		}
		  	}
		  }
		  else {
		  	studyids_by_varset = null;
		  }
		  String varsets_sqllist;
		  if (studyids_by_varset == null) {
		  	// single study: select its variable set with a subquery
		  	varsets_sqllist = new StringBuilder("(SELECT domainRelatingVarsSet FROM ").append(study_tname).append(
		  	 " WHERE studyId IN ").append(studyids_sqllist).append(")").toString();
		  }
		  else if (studyids_by_varset.size() != 0) {
			  // Builds a quoted literal list such as ('A','B') from the distinct set names,
			  // escaping embedded quotes.
			  StringBuilder varsets_literals_buf = new StringBuilder();
			  varsets_literals_buf.append('(');
			  boolean past_first = false;
			  for (String varset : studyids_by_varset.keySet()) {
				  if (past_first) {
					  varsets_literals_buf.append(',');
				  }
				  else
					  past_first = true;
				  varsets_literals_buf.append('\'');
				  varsets_literals_buf.append(SQLUtils.escapeQuotes(varset));
				  varsets_literals_buf.append('\'');
			  }
			  varsets_literals_buf.append(')');
			  varsets_sqllist = varsets_literals_buf.toString();
		  }
		  else {
		  	// no variable sets found: "IN NULL" matches no rows
		  	varsets_sqllist = "NULL";
		  }
			String matched_vars_qry = new StringBuilder(
				"SELECT drv.setName, drv.srcDomainCode, drv.srcVarName, drv.tgtDomainCode, drv.tgtVarName FROM ")
				.append(drv_tname)
				.append(" drv ")
				.append("WHERE drv.setName IN ")
				.append(varsets_sqllist)
				.toString();
			rs = stmt.executeQuery(matched_vars_qry);
			this.matchedVarsByStudyDomPair = new HashMap<StudyDomPair,Set<Pair<String,String>>>();
	    // Each row is one relating variable pair between a source and a target domain within a
	    // named set.
	    while (rs.next()) {
	    	String dom_rel_var_set = rs.getString(1);
	    	// Codes are trimmed before lookup, so padded column values still resolve.
	    	Domain src_dom = Domain.fromCode(rs.getString(2).trim());
	    	String src_var = rs.getString(3);
	    	Domain tgt_dom = Domain.fromCode(rs.getString(4).trim());
	    	String tgt_var = rs.getString(5);
		  	// A single study takes every returned row; with several, a row goes only to the
		  	// studies whose set name matches it.
		  	Collection<Long> study_ids_using_vset = (study_ids.size()==1? study_ids:studyids_by_varset.get(dom_rel_var_set));
		  	for (long study_id : study_ids_using_vset) {
		    	StudyDomPair study_dompair = new StudyDomPair(study_id, src_dom, tgt_dom);
		    	Set<Pair<String,String>> matched_var_pairs = matchedVarsByStudyDomPair.get(study_dompair);
		    	if (matched_var_pairs == null) {
		    		matchedVarsByStudyDomPair.put(study_dompair, matched_var_pairs = new HashSet<Pair<String,String>>());
		    	}
		    	matched_var_pairs.add(Pair.make(src_var, tgt_var));
		    	// For example, the row (DM, USUBJID, AE, USUBJID) is stored under (study, DM, AE)
		    	// and again under (study, AE, DM) with the variable names swapped.
		    	if (this.domainMatchesReversible) {
			    	StudyDomPair rev_study_dompair = new StudyDomPair(study_id, tgt_dom, src_dom);
			    	Set<Pair<String,String>> rev_matched_var_pairs = matchedVarsByStudyDomPair.get(rev_study_dompair);
			    	if (rev_matched_var_pairs == null) {
			    		matchedVarsByStudyDomPair.put(rev_study_dompair, rev_matched_var_pairs = new HashSet<Pair<String,String>>());
			    	}
			    	rev_matched_var_pairs.add(Pair.make(tgt_var, src_var));
		    	}
		  	}
	    }
    } finally {
    	if (rs != null) { rs.close(); }
    	if (stmt != null) { stmt.close(); }
    }
	}

	@Override
	public Set<Pair<String,String>> getMatchedVariables(long study_id, Domain src_dom, Domain tgt_dom) {
		// Returns null when no pairs are stored for this exact ordered domain pair.
		return matchedVarsByStudyDomPair.get(new StudyDomPair(study_id, src_dom, tgt_dom));
	}

	@Override
	public List<Domain> getPathBetweenDomains(long study_id, Domain from_dom, Domain to_dom) {
		// Candidate domains are all those appearing in any key for the study; the result is null
		// when no path connects the two domains.
		Set<List<Domain>> all_mvs_dom_paths = getAllMatchVarsPathsBetweenDomains(study_id, from_dom,
			to_dom, getMatchableDomains(study_id));
		return choosePath(from_dom, to_dom, all_mvs_dom_paths);
	}

	/**
	 * Replaces the stored set rather than merging into it; a null or empty set removes the entry.
	 * The forward set is stored as given, while the reversed set is a new copy.
	 */
	public void setMatchedVariables(long study_id, Domain dom_1, Domain dom_2, Set<Pair<String,String>> var_pairs) {
		StudyDomPair study_dompair = new StudyDomPair(study_id, dom_1, dom_2);
		if (var_pairs != null && var_pairs.size() > 0) {
			this.matchedVarsByStudyDomPair.put(study_dompair, var_pairs);
		}
		else {
			this.matchedVarsByStudyDomPair.remove(study_dompair);
		}
		if (this.domainMatchesReversible) {
			StudyDomPair study_rev_dompair = new StudyDomPair(study_id, dom_2, dom_1);
			if (var_pairs != null && var_pairs.size() > 0) {
				Set<Pair<String,String>> rev_var_pairs = new HashSet<Pair<String,String>>(var_pairs.size());
				for (Pair<String,String> vpair : var_pairs) {
					rev_var_pairs.add(Pair.make(vpair.snd(), vpair.fst()));
				}
				this.matchedVarsByStudyDomPair.put(study_rev_dompair, rev_var_pairs);
			}
			else {
				this.matchedVarsByStudyDomPair.remove(study_rev_dompair);
			}
		}
	}
	
	// picks the shortest path, ties broken by comparing domain codes in order
	public List<Domain> choosePath(Domain from_dom, Domain to_dom, final Set<List<Domain>> paths) {
		if (paths.size() == 0) { return null; }
		// Fewer domains sort first; equal lengths compare domain codes position by position, so
		// [DM, AE] precedes [DM, EX, AE], and [DM, AE, LB] precedes [DM, EX, LB].
		List<List<Domain>> sorted_paths = ListUtilities.toSortedList(paths, new Comparator<List<Domain>>() {
			@Override
			public int compare(List<Domain> l1, List<Domain> l2) {
				int diff_sizes = l1.size() - l2.size();
				if (diff_sizes != 0) { return diff_sizes; }
				for (int i=0; i < l1.size(); i++) {
					int dom_name_comp = l1.get(i).getDomainCode().compareTo(l2.get(i).getDomainCode());
					if (dom_name_comp != 0) {
						return dom_name_comp;
					}
				}
				return 0;
			}
		});
		return sorted_paths.get(0);
	}

	public Set<List<Domain>> getAllMatchVarsPathsBetweenDomains(long study_id, Domain from_dom,
		Domain to_dom, Set<Domain> choice_doms)
	{
		// Base case: reaching the target yields the one-element path, which callers then prefix.
		if (from_dom.equals(to_dom)) {
			return Collections.singleton(Collections.singletonList(from_dom));
		}
		else {
			Set<List<Domain>> paths = new HashSet<List<Domain>>();
			// Each recursion level drops the current domain from the candidates, so no path
			// repeats a domain and the recursion ends. The number of paths explored can still grow
			// quickly with the number of linked domains.
			Set<Domain> rest_doms = new HashSet<Domain>(choice_doms);
			rest_doms.remove(from_dom);
			for (Domain nbr : getNeighboringDomains(study_id, from_dom, rest_doms)) {
				for (List<Domain> path_from_nbr : getAllMatchVarsPathsBetweenDomains(study_id, nbr, to_dom, rest_doms)) {
          List<Domain> new_path = new ArrayList<Domain>(path_from_nbr.size() + 1);
          new_path.add(from_dom);
          new_path.addAll(path_from_nbr);
          paths.add(new_path);
				}
			}
			return paths;
		}
	}

	public Set<Domain> getNeighboringDomains(long study_id, Domain dom, Set<Domain> choice_doms) {
		Set<Domain> neighbor_doms = new HashSet<Domain>();
		for (Domain maybe_nbr : choice_doms) {
			// Both key orders are checked, so a neighbour is found even when only one direction
			// has been stored.
			if (this.matchedVarsByStudyDomPair.containsKey(new StudyDomPair(study_id, dom, maybe_nbr)) ||
				  this.matchedVarsByStudyDomPair.containsKey(new StudyDomPair(study_id, maybe_nbr, dom)))
			{
				neighbor_doms.add(maybe_nbr);
			}
		}
		return neighbor_doms;
	}
	
	/**
	 * Collects both domains of every key belonging to the study.
	 */
	protected Set<Domain> getMatchableDomains(long study_id) {
		Set<Domain> matchable_doms = new HashSet<Domain>();
		for (StudyDomPair study_dom_pair : this.matchedVarsByStudyDomPair.keySet()) {
			if (study_dom_pair.studyId() == study_id) {
				matchable_doms.add(study_dom_pair.sourceDomain());
				matchable_doms.add(study_dom_pair.targetDomain());
			}
		}
		return matchable_doms;
	}

	/**
	 * The map key: equality needs the same study and the same domains in the same order, so (s, A,
	 * B) and (s, B, A) are distinct keys.
	 */
	private static class StudyDomPair {
		long studyId;
		Domain srcDom;
		Domain tgtDom;
		
		public StudyDomPair(long study_id, Domain src_dom, Domain tgt_dom) {
			this.studyId = study_id;
			this.srcDom = src_dom;
			this.tgtDom = tgt_dom;
		}
		
		public long studyId() { return studyId; }
		public Domain sourceDomain() { return srcDom; }
		public Domain targetDomain() { return tgtDom; }
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof StudyDomPair)) { return false; }
			StudyDomPair sdp = (StudyDomPair)o;
			if ((studyId == sdp.studyId()) && srcDom.equals(sdp.sourceDomain()) && tgtDom.equals(sdp.targetDomain()))
				return true;
			return false;
		}
		
		@Override
		public int hashCode() {
			// Swapped domains give equal hashes; only equals tells the two directions apart.
			return (int)studyId + srcDom.hashCode() + tgtDom.hashCode();
		}
	}
}
