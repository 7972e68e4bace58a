/*
 * Tracks which variables are active in each domain for a fixed set of studies, and serves variable
 * definitions from a cache shared by all instances and keyed by connection string. The constructor
 * loads the active ("bound") variable names per domain from observation rows. It then fills the
 * static cache once per connection string. Lookups such as getVariable, getActiveVariables and
 * getStandardVariables read that cache. setActiveVariableNames notifies registered listeners only
 * when a domain's list really changes. Dynamic field locators are built lazily per domain; they
 * point at the observation-variable child table and read active names back from this manager on
 * each call.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.ConnectAbility;
import NCTR.database.DynamicFieldsLocator;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Pair;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultVariablesManager implements VariablesManager {
    /**
     * Copied from the constructor argument and never empty, since the constructor rejects null or
     * empty input.
     */
    protected Set<Long> studyIds;
    protected ConnectAbility connectAbility;
    protected Func<String, String> dbObjNameAdjuster;
    /**
     * Ordered names per domain; a domain can map to null after setActiveVariableNames(dom, null).
     */
    protected Map<Domain, List<String>> activeVarNamesByDomain;
    protected Map<Domain, DynamicFieldsLocator> dynamicFieldsLocatorsByDomain;
    protected List<ActiveVariablesChangeListener> activeVarsChangeListeners;
    /**
     * Shared by every instance and keyed by connectAbility.getConnectionString(); writes
     * synchronize on this map itself.
     */
    protected static Map<String, Map<String, Variable>> allVarsByNameByConn = new HashMap<String, Map<String, Variable>>();

    public DefaultVariablesManager(Set<Long> study_ids, ConnectAbility conn_ability, Func<String, String> db_obj_name_adjuster) throws SQLException {
	super();

	if (study_ids == null || study_ids.size() == 0) {
	    throw new IllegalArgumentException("Study id's are required.");
	}
	studyIds = new HashSet<Long>(study_ids);

	connectAbility = conn_ability;
	dbObjNameAdjuster = db_obj_name_adjuster;
	// Must come after studyIds, connectAbility and dbObjNameAdjuster are set, because the load
	// uses all three.
	activeVarNamesByDomain = loadBoundVariablesByDomain();
	dynamicFieldsLocatorsByDomain = new HashMap<Domain, DynamicFieldsLocator>();

	// load all variables
	long beg_time = System.currentTimeMillis();
	// Double-checked: the outer test skips locking once this connection string is cached, and the
	// inner test keeps two constructors from both loading it.
	if (allVarsByNameByConn.get(connectAbility.getConnectionString()) == null) {
	    synchronized (allVarsByNameByConn) {
		if (allVarsByNameByConn.get(connectAbility.getConnectionString()) == null) {
		    allVarsByNameByConn.put(connectAbility.getConnectionString(), loadAllVariablesByName(connectAbility.getNewConnection(), dbObjNameAdjuster));
		}
	    }
	}
	long end_time = System.currentTimeMillis();
	System.out.println(new StringBuilder("[Loaded  all variables by name, in  ").append((end_time - beg_time) / 1000.0).append(
		" secs.]").toString());

	activeVarsChangeListeners = new ArrayList<ActiveVariablesChangeListener>();
    }

    public Set<Long> getStudyIds() {
	return (studyIds);
    }

    /**
     * Created on first request for a domain and reused afterwards; Domain equality is by code
     * only, so domains with the same code share one locator.
     */
    public DynamicFieldsLocator getDynamicFieldsLocator(Domain dom) {
	DynamicFieldsLocator dfl = dynamicFieldsLocatorsByDomain.get(dom);
	if (dfl == null) {
	    dynamicFieldsLocatorsByDomain.put(dom, dfl = createDynamicFieldsLocator(dom));
	}
	return (dfl);
    }

    public List<String> getActiveVariableNames(Domain dom) {
	List<String> var_names = activeVarNamesByDomain.get(dom);
	// Returns a copy, so callers can edit it without changing stored state; an absent or null
	// entry gives a new empty list.
	return (var_names != null ? new ArrayList<String>(var_names) : new ArrayList<String>());
    }

    public void setActiveVariableNames(Domain dom, List<String> new_active_varnames) {
	List<String> prev_active_varnames = activeVarNamesByDomain.get(dom);
	// List equality compares elements in order, so [A,B] to [A,B] is a no-op with no event, but
	// [B,A] counts as a change.
	if (!(equalOrBothNull(prev_active_varnames, new_active_varnames))) {
	    if (new_active_varnames != null) {
		// Stored as a copy so later edits to the caller's list do not alter state; null is stored
		// as is.
		new_active_varnames = new ArrayList<String>(new_active_varnames);
	    }
	    activeVarNamesByDomain.put(dom, new_active_varnames);

	    fireActiveVariablesChanged(getStudyIds(), dom, prev_active_varnames, new_active_varnames);
	}
    }

    public List<Variable> getActiveVariables(Domain dom) {
	List<Variable> vars = new ArrayList<Variable>();
	// Names with no entry in the shared cache are skipped, so the result can be shorter than the
	// active name list.
	for (String varname : getActiveVariableNames(dom)) {
	    Variable v = getVariable(varname);
	    if (v != null) {
		vars.add(v);
	    }
	}
	return (vars);
    }

    public void addActiveVariablesChangeListener(ActiveVariablesChangeListener avcl) {
	// Duplicates are ignored, so each listener is notified once per change.
	if (!(activeVarsChangeListeners.contains(avcl))) {
	    activeVarsChangeListeners.add(avcl);
	}
    }

    public void removeActiveVariablesChangeListener(ActiveVariablesChangeListener avcl) {
	activeVarsChangeListeners.remove(avcl);
    }

    /**
     * Returns every cached variable that has attributes for this domain, ordered by position in
     * the domain, with null positions last.
     */
    public List<Variable> getStandardVariables(Domain dom) {
	List<Pair<Variable, Integer>> var_pos_pairs = new ArrayList<Pair<Variable, Integer>>();
	for (Variable v : allVarsByNameByConn.get(connectAbility.getConnectionString()).values()) {
	    Variable.DomainVariableAttributes dva = v.getDomainVariableAttributes(dom);
	    if (dva != null) {
		var_pos_pairs.add(Pair.make(v, dva.getPositionInDomain()));
	    }
	}
	// sort by position in domain.
	Comparator<Pair<Variable, Integer>> pos_comp = new Comparator<Pair<Variable, Integer>>() {
	    public int compare(Pair<Variable, Integer> var_pos_1, Pair<Variable, Integer> var_pos_2) {
		Integer pos1 = var_pos_1.snd();
		Integer pos2 = var_pos_2.snd();
		if (pos1 == null && pos2 == null) {
		    return (0);
		}
		else if (pos1 == null) {
		    return (1);
		}
		else if (pos2 == null) {
		    return (-1);
		}
		else {
		    // Example: positions 20, null, 10 sort as 10, 20, null.
		    return (pos1.intValue() - pos2.intValue());
		}
	    }
	};
	// Collections.sort is stable, so equal or null positions keep the cache's HashMap iteration
	// order, which is unspecified.
	Collections.sort(var_pos_pairs, pos_comp);
	List<Variable> vars = new ArrayList<Variable>(var_pos_pairs.size());
	for (Pair<Variable, Integer> var_pos : var_pos_pairs) {
	    vars.add(var_pos.fst());
	}
	return (vars);
    }

    public Set<Domain> getDomainsHavingActiveVariables() {
	// Returns the live key set, which also includes domains whose active list was set to null.
	return (activeVarNamesByDomain.keySet());
    }

    /**
     * Refills the existing shared map in place, so every instance using this connection string
     * sees the new contents; the entry must already exist, which the constructor ensures. The load
     * runs after clear(), so if it throws, the map stays empty.
     */
    public void loadAllVariables() throws SQLException {
	synchronized (allVarsByNameByConn) {
	    Map<String, Variable> vars_by_name = allVarsByNameByConn.get(connectAbility.getConnectionString());
	    vars_by_name.clear();
	    vars_by_name.putAll(loadAllVariablesByName(connectAbility.getConnection(), dbObjNameAdjuster));
	}
    }

    public Set<Variable> getAllVariables() {
	// A new set, unlike getAllVariableNames, which returns the live key set of the shared cache.
	return (new HashSet<Variable>(allVarsByNameByConn.get(connectAbility.getConnectionString()).values()));
    }

    public Set<String> getAllVariableNames() {
	return (allVarsByNameByConn.get(connectAbility.getConnectionString()).keySet());
    }

    public Variable getVariable(String name) {
	return (allVarsByNameByConn.get(connectAbility.getConnectionString()).get(name));
    }

    public Map<Domain, List<String>> loadBoundVariablesByDomain() throws SQLException {
	// Delegates to the static loader with this manager's study ids and current connection.
	return (loadBoundVariablesByDomain(studyIds, connectAbility.getConnection(), dbObjNameAdjuster));
    }

    public void createNewVariables(Set<Variable> vars) throws VariableCreationException {
	try {
	    // The database insert runs first, so the cache is updated only if it succeeds.
	    Variable.insertNewVariables(vars, connectAbility, dbObjNameAdjuster);
	    synchronized (allVarsByNameByConn) {
		Map<String, Variable> vars_by_name = allVarsByNameByConn.get(connectAbility.getConnectionString());
		for (Variable v : vars) {
		    // An existing cached variable with the same name is replaced.
		    vars_by_name.put(v.getName(), v);
		}
	    }
	}
	catch (SQLException se) {
	    // Only the SQL message is kept; the original exception is not chained.
	    throw new VariableCreationException(new StringBuilder("Error creating variable: ").append(se.getMessage()).toString());
	}
    }

    /**
     * Appends to the domain-variable table, in one transaction, the given names not yet registered
     * for the domain, numbered after the current highest seqnum.
     */
    public void registerDomainVariableOrdering(Domain dom, List<String> var_names) throws SQLException {
	Connection conn = null;
	PreparedStatement pstmt = null;
	Statement qstmt = null;
	boolean committed = false;
	try {
	    conn = connectAbility.getNewConnection();
	    String dom_var_tname = dbObjNameAdjuster != null ? dbObjNameAdjuster.apply("Domain_Variable") : "Domain_Variable";
	    // Works on a copy so that removing already registered names leaves the caller's list
	    // untouched.
	    List<String> new_dom_vars = new ArrayList<String>(var_names);
	    qstmt = conn.createStatement();
	    ResultSet rs = qstmt.executeQuery(new StringBuilder("SELECT varname FROM ").append(dom_var_tname).append(
		    " WHERE domaincode = '").append(SQLUtils.escapeQuotes(dom.getDomainCode())).append("'").toString());
	    while (rs.next()) {
		// List.remove(Object) drops only the first match, so a name repeated in var_names can
		// still be inserted once.
		new_dom_vars.remove(rs.getString(1));
	    }
	    rs.close();
	    rs = qstmt.executeQuery(new StringBuilder("SELECT max(seqnum) FROM ").append(dom_var_tname).append(
		    " WHERE domaincode = '").append(SQLUtils.escapeQuotes(dom.getDomainCode())).append("'").toString());
	    rs.next();
	    // getInt returns 0 for a SQL NULL max, so a domain with no rows starts numbering at 10.
	    int max_seq = rs.getInt(1);
	    rs.close();
	    pstmt = conn.prepareStatement(new StringBuilder("INSERT INTO ").append(dom_var_tname).append(" (varname, domaincode, seqnum) ").append(
		    "VALUES(?,'").append(SQLUtils.escapeQuotes(dom.getDomainCode())).append("', ?)").toString());
	    for (int i = 0; i < new_dom_vars.size(); i++) {
		pstmt.setString(1, new_dom_vars.get(i));
		// Steps of 10 after the max; for example, max_seq 30 with two new names gives 40 and 50.
		pstmt.setInt(2, max_seq + (i + 1) * 10);
		pstmt.executeUpdate();
	    }
	    conn.commit();
	    committed = true;
	}
	finally {
	    // committed is set only after commit returns, so any exception before it rolls back the
	    // inserts.
	    if (!committed && conn != null) {
		conn.rollback();
	    }
	    if (pstmt != null) {
		pstmt.close();
	    }
	    if (qstmt != null) {
		qstmt.close();
	    }
	    if (conn != null) {
		conn.close();
	    }
	}
    }

    /**
     * Finds the variables that observations in the given studies use, grouped per domain and
     * ordered by each variable's lowest seqNum in the domain-variable table.
     */
    public static Map<Domain, List<String>> loadBoundVariablesByDomain(Set<Long> study_ids, Connection conn, Func<String, String> db_obj_name_adjuster) throws SQLException {
	Statement stmt = conn.createStatement();
	try {
	    String ov_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation_Variable") : "Observation_Variable";
	    String obs_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation") : "Observation";
	    String dom_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Domain") : "Domain";
	    String dv_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Domain_Variable") : "Domain_Variable";

	    // The LEFT JOIN keeps observed variables that have no domain-variable row; their seqNum
	    // comes back null.
	    String bound_vars_qry = new StringBuilder("SELECT DISTINCT d.domainCode, d.domainName, ov.varName, dv.seqNum\n").append(
		    "FROM ").append(ov_tname).append(" ov\n").append("INNER JOIN ").append(obs_tname).append(
		    " o ON (ov.obsId = o.obsId)\n").append("INNER JOIN ").append(dom_tname).append(
		    " d ON (o.domainCode = d.domainCode)\n").append("LEFT JOIN ").append(dv_tname).append(
		    " dv ON (dv.domainCode = o.domainCode AND dv.varName = ov.varName)\n").append("WHERE o.studyId IN ").append(
		    SQLUtils.sqlLiteralListFrom(study_ids, false)).toString();
	    System.out.println("Loading bound variables by domain...");
	    long beg_time = System.currentTimeMillis();
	    ResultSet rs = stmt.executeQuery(bound_vars_qry);
	    Map<Domain, Map<String, Integer>> lowrank_by_var_by_dom = new HashMap<Domain, Map<String, Integer>>();
	    while (rs.next()) {
		int cnum = 1;
		// Domain equality is by code only, so rows sharing a code group together even if the names
		// differ.
		Domain dom = new Domain(rs.getString(cnum++), rs.getString(cnum++));
		String var = rs.getString(cnum++);
		BigDecimal rank_bd = rs.getBigDecimal(cnum++);
		Integer rank = rank_bd != null ? new Integer(rank_bd.intValue()) : null;

		Map<String, Integer> dom_lowrank_by_var = lowrank_by_var_by_dom.get(dom);
		if (dom_lowrank_by_var == null) {
		    lowrank_by_var_by_dom.put(dom, dom_lowrank_by_var = new HashMap<String, Integer>());
		}

		Integer dom_var_low_rank = dom_lowrank_by_var.get(var);
		// Keeps the lowest non-null rank seen; for example, ranks 30, null, 20 leave 30, then 30,
		// then 20. A null is kept only while nothing lower has been seen.
		if (dom_var_low_rank != null && (rank == null || rank.intValue() >= dom_var_low_rank.intValue())) {
		    // existing rank already lower or not less than the new one(null) - do nothing in this iteration.
		    continue;
		}

		// in all other cases replace.
		dom_lowrank_by_var.put(var, rank);
	    }
	    long end_time = System.currentTimeMillis();
	    System.out.println(new StringBuilder("Finished loading bound variables by domain in ").append((end_time - beg_time) / 1000.0).append(
		    " secs.").toString());

	    // Sorts by rank ascending; null-ranked variables go last, ordered by name among
	    // themselves.
	    Comparator<Map.Entry<String, Integer>> ranked_var_comp = new Comparator<Map.Entry<String, Integer>>() {
		public int compare(Map.Entry<String, Integer> var_rank_1, Map.Entry<String, Integer> var_rank_2) {
		    Integer r1 = var_rank_1.getValue();
		    Integer r2 = var_rank_2.getValue();
		    if (r1 == null && r2 == null) {
			return (var_rank_1.getKey().compareTo(var_rank_2.getKey()));
		    }
		    else if (r1 == null) {
			return (1);
		    }
		    else if (r2 == null) {
			return (-1);
		    }
		    else {
			return (r1.intValue() - r2.intValue());
		    }
		}
	    };
	    Map<Domain, List<String>> vars_by_dom = new HashMap<Domain, List<String>>();
	    for (Domain dom : lowrank_by_var_by_dom.keySet()) {
		List<Map.Entry<String, Integer>> ranked_vars = new ArrayList<Map.Entry<String, Integer>>(lowrank_by_var_by_dom.get(
			dom).entrySet());
		Collections.sort(ranked_vars, ranked_var_comp);
		List<String> vars = new ArrayList<String>();
		for (Map.Entry<String, Integer> ranked_var : ranked_vars) {
		    vars.add(ranked_var.getKey());
		}
		vars_by_dom.put(dom, vars);
	    }
	    end_time = System.currentTimeMillis();
	    System.out.println(new StringBuilder("Done ranking loaded bound variables by domain, total time = ").append(
		    (end_time - beg_time) / 1000.0).append(" secs.").toString());
	    return (vars_by_dom);
	}
	finally {
	    if (stmt != null) {
		stmt.close();
	    }
	}
    }

    /**
     * Loads every variable row joined with its domain-variable rows; the join yields one row per
     * variable and domain pair, or one row with null domain columns.
     */
    public static Map<String, Variable> loadAllVariablesByName(Connection conn, Func<String, String> db_obj_name_adjuster) throws SQLException {
	Statement stmt = conn.createStatement();
	try {
	    String var_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Variable") : "Variable";
	    String dv_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Domain_Variable") : "Domain_Variable";

	    String qry = new StringBuilder(
		    "SELECT v.varName, v.varLabel, v.description, v.comments, ").append(" v.originname, v.rolename, v.qualifierCategoryName, v.allowedValsRegex, v.varTypeName, ").append(
		    "v.limitToStdVals, v.controlledTermsOrFormatDescr, dv.domainCode, dv.domainSpecificLabel, dv.optionality, dv.seqNum, dv.sortColNum ").append(
		    "FROM ").append(var_tname).append("  v\n").append("LEFT JOIN ").append(dv_tname).append(
		    " dv ON (v.varName = dv.varName)").toString();
	    // Index of dv.domainCode in the select list; it must change if the selected columns
	    // change.
	    int first_dv_colnum = 12;
	    ResultSet rs = stmt.executeQuery(qry);
	    Map<String, Variable> vars_by_name = new HashMap<String, Variable>();
	    while (rs.next()) {
		String var_name = rs.getString(1);
		Variable v = vars_by_name.get(var_name);
		// Only the first row for a name builds the Variable from columns 2 to 11; later rows for
		// that name only add domain attributes.
		if (v == null) {
		    int cnum = 2;
		    vars_by_name.put(var_name, v = new Variable(var_name, // name
			    rs.getString(cnum++), //label
			    rs.getString(cnum++), //description
			    rs.getString(cnum++), //comments
			    rs.getString(cnum++), //originName
			    rs.getString(cnum++), //roleName
			    rs.getString(cnum++), //qualifierCategoryName
			    rs.getString(cnum++), //allowedValsRegex
			    rs.getString(cnum++), //dataType
			    "Y".equalsIgnoreCase(rs.getString(cnum++)), //limitToStdVals
			    rs.getString(cnum++)));//controlledTermsOrFormatDescr
		}

		String dom_code = rs.getString(first_dv_colnum);
		if (dom_code != null) {
		    int cnum = first_dv_colnum + 1;
		    String dom_specific_label = rs.getString(cnum++);
		    String optionality_str = rs.getString(cnum++);
		    BigDecimal seq_num = rs.getBigDecimal(cnum++);
		    BigDecimal sort_col_num_bd = rs.getBigDecimal(cnum++);
		    Integer pos_in_dom = seq_num != null ? new Integer(seq_num.intValue()) : null;
		    Integer sort_col_num = sort_col_num_bd != null ? new Integer(sort_col_num_bd.intValue()) : null;
		    // A null value maps to None; any other string must match an Optionality constant name
		    // exactly, or valueOf throws IllegalArgumentException.
		    Variable.Optionality optionality = optionality_str == null ? Variable.Optionality.None : Variable.Optionality.valueOf(optionality_str);
		    // fromCode gives an empty domain name, which still matches other Domains because
		    // equality uses the code only.
		    v.setDomainVariableAttributes(Domain.fromCode(dom_code), dom_specific_label, optionality, pos_in_dom, sort_col_num);
		}
	    }

	    return (vars_by_name);
	}
	finally {
	    if (stmt != null) {
		stmt.close();
	    }
	}
    }

    /**
     * The locator reads active names from this manager on every call, so later
     * setActiveVariableNames changes are seen without rebuilding it.
     */
    protected DynamicFieldsLocator createDynamicFieldsLocator(final Domain dom) {
	return (new DynamicFieldsLocator() {

	    public String getChildTableName() {
		return (dbObjNameAdjuster != null ? dbObjNameAdjuster.apply("Observation_Variable") : "Observation_Variable");
	    }

	    public String getChildTableFkToMainTable() {
		return ("obsId");
	    }

	    public String getChildTableFieldNameField() {
		return ("varName");
	    }

	    public String getChildTableFieldValueField() {
		return ("varValue");
	    }

	    public List<String> getActiveDynamicFields() {
		return (getActiveVariableNames(dom));
	    }

	    public boolean isKnownToBeNumericStringValued(String dyn_field_name) {
		Variable v = getVariable(dyn_field_name);
		// Names missing from the shared cache count as non-numeric.
		return ((v != null && v.isNumeric()) ? true : false);
	    }
	});
    }

    protected void fireActiveVariablesChanged(Set<Long> study_ids, Domain dom, List<String> prev_active_vars, List<String> new_active_vars) {
	// One event object is shared, and listeners are called in registration order.
	ActiveVariablesChangeEvent ce = new ActiveVariablesChangeEvent(study_ids, dom, prev_active_vars, new_active_vars);
	for (ActiveVariablesChangeListener avcl : activeVarsChangeListeners) {
	    avcl.activeVariablesChanged(ce);
	}
    }

    protected static boolean equalOrBothNull(Object o1, Object o2) {
	if (o1 == null && o2 == null || (o1 != null && o2 != null && o1.equals(o2))) {
	    return (true);
	}
	else {
	    return (false);
	}
    }
}
