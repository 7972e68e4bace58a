package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Func2;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
    Creates a query that returns aggregate data for a set of subjects, organized
    in one or more column groups (each corresponding to a domain), optionally
    joined to a subjects query with additional columns.

    <p>Each column group is based on a domain of interest, given as a Domain instance.
    For each column group the query produces one value column per column spec.

    <p>Column groups are joined in their list order. Each column group is joined on
    studyid and subject either to the main query (the subjects query, or the first
    column group if there is no subjects query) or to a column of a previous column group.
*/
public class SubjectAggregatesQueryFactory
{
/**
    Parameters of a subjects query: the query SQL, the names of its columns and the
    indexes of its SUBJECT and STUDYID columns, which are used to join the query to
    the domain column groups.
 */
public static class SubjectsQuerySpec
{
    private String qrySQL;
    private int subjCix, studyIdCix;
    /** Column names of the subjects query, in order. */
    private List<String> colNames;

    public SubjectsQuerySpec(String subjs_qry_sql, List<String> col_names, int subj_cix, int studyid_cix)
    {
        if (subjs_qry_sql == null || col_names == null || col_names.size() == 0 || subj_cix == -1 || studyid_cix == -1)
            throw new IllegalArgumentException("One or more constructor arguments missing.");
        qrySQL = subjs_qry_sql;
        // A copy is taken so later changes to the caller's list do not move the column indexes;
        // getColumnNames returns this copy.
        colNames = new ArrayList(col_names);
        subjCix = subj_cix;
        studyIdCix = studyid_cix;
    }

    /** Returns subjects query SQL. */
    public String getQuery() { return qrySQL; }

    /** Returns query column names, one for each column in the subjects query. */
    public List<String> getColumnNames() { return colNames; }

    /** Returns the zero-based index of subject column. */
    public int getSubjectColumnIndex() { return subjCix; }

    /** Returns the zero-based index of studyid column. */
    public int getStudyIdColumnIndex() { return studyIdCix; }

    /** Returns the name of subject column, as it is named in the subjects query. */
    public String getSubjectColumnName() { return colNames.get(subjCix); }

    /** Returns the name of studyid column, as it is named in the subjects query. */
    public String getStudyIdColumnName() { return colNames.get(studyIdCix); }
}

/**
    Specification of a domain column group, whose domain records are aggregated per
    study and subject.

    <p>Aggregation of each domain column group depends on subject, aggregate extent variables
    and value variables (see ColSpec).
*/
public static class DomColGrp
{
    /** The domain of interest. */
    Domain theDom;
    /** The subject variable to use for aggregation. */
    Variable subjVar;
    /** Aggregate extent variables, shared by all ColSpecs of this column group; empty if none. */
    List<Variable> aggrExtentVars;
    /** The non-null list of column specs each specifying output column attributes and a value variable. */
    List<ColSpec> colSpecs;
    /** Specifies a column in one of the previous column groups, defined as (column group in which this
        column appears, column alias in the column group select list), whose values are joined to this
        group's subject column. If this value is null, the join is based on the STUDYID and SUBJECT columns
        of the main query. */
    Pair<DomColGrp, String> joinToCol;

    /** See comments about members.
        @throws IllegalArgumentException if any of the ColSpec.getAggregateExtentVariableValues() value list
        doesn't have the same size as aggr_extent_vars list, or if either of the domain or subj_var are null.
     */
    public DomColGrp(Domain dom, Variable subj_var, List<Variable> aggr_extent_vars, List<ColSpec> col_specs, Pair<DomColGrp, String> join_to_col)
    {
        if (dom == null)
            throw new IllegalArgumentException("Domain is required.");
        else if (subj_var == null)
            throw new IllegalArgumentException("Subject variable is required.");
        
        theDom = dom;
        subjVar = subj_var;
        if (aggr_extent_vars != null)
            aggrExtentVars = new ArrayList(aggr_extent_vars);
        else aggrExtentVars = Collections.<Variable>emptyList(); // Don't use Collections.EMPTY_LIST.

        colSpecs = (col_specs != null) ? new ArrayList(col_specs) : new ArrayList<ColSpec>();
        joinToCol = join_to_col;

        // Verify column attribute value lists are the same size.
        for (ColSpec col_spec : colSpecs)
        {
            // Each spec must carry exactly one value per extent variable. In a group without
            // extent variables, a spec's null value list becomes empty and passes.
            if (col_spec.getAggregateExtentVariableValues().size() != aggrExtentVars.size())
                throw new IllegalArgumentException("ColSpec has wrong number of aggr extent vars: " + col_spec);
        }
    } // DomColGrp()

    public Domain getDomain() { return theDom; }

    public Variable getSubjectVariable() { return subjVar; }

    public List<Variable> getAggregateExtentVariables() { return aggrExtentVars; }

    public List<ColSpec> getColSpecs() { return colSpecs; }

    /** See joinToCol. */
    public Pair<DomColGrp, String> getJoinToColumnGroupColumn() { return joinToCol; }

    public @Override String toString()
    {
        // Collect attribute names for the stringified list.
        List<String> attrname_varnames = (aggrExtentVars != null ) ? new ArrayList() : null;
        if (attrname_varnames != null)
        {
            for (Variable anv : aggrExtentVars)
                attrname_varnames.add(anv.getName());
        }

        return "DomColGrp["  + theDom.getDomainCode() + " " + subjVar.getName() + " " +
                ((attrname_varnames != null) ? attrname_varnames : "<no attr var>") + " cols: " + colSpecs + "]";
    } // toString()
} // DomColGrp

/**
    Describes a resulting query column by specifying an output column name (as it will appear
    in the resulting query) and the value variable, along with optional aggregate extent variable values
    (which may be null or an empty list if not applicable for a given output column) and an SQL
    aggregate function.

    <p>The aggregate extent variable values form a condition on the aggregate extent variables;
    a null value matches NULL.

    <p>The SQL aggregate function, e.g. COUNT, MAX, MIN, SUM or AVG, is applied to the value variable.
*/
public static class ColSpec
{
    /** Output column name as it should appear in the result query. */
    String outputColName;
    /** The source value variable. */
    Variable valueVar;
    /** Aggregate extent variable values, one per aggregate extent variable; a null value matches NULL.
        Never null. */
    List<String> aggrExtentVarVals;
    /** SQL aggregate function to use as is, as FUNCTION(value_field). */
    String sqlAggrFunction;

    public ColSpec(String output_col_name, Variable value_var, List<String> aggr_extent_var_vals, String sql_aggr_fun)
    {
        outputColName = output_col_name;
        valueVar = value_var;
        if (aggr_extent_var_vals != null) aggrExtentVarVals = new ArrayList(aggr_extent_var_vals);
        else aggrExtentVarVals = Collections.<String>emptyList();
        sqlAggrFunction = sql_aggr_fun;
    } // ColSpec()

    /** Returns never-null list of aggregate extent variable values,
        with null meaning NULL.
        Can be an empty list (for non-aggregate extents). */
    public List<String> getAggregateExtentVariableValues() { return aggrExtentVarVals; }

    /** Returns output column name as it appears in the result query. */
    public String getOutputColumnName() { return outputColName; }

    /** Returns the value variable that is the basis for this column specification. */
    public Variable getValueVariable() { return valueVar; }

    public String getSQLAggregateFunction() { return sqlAggrFunction; }

    public @Override String toString()
    {
        return "ColSpec[" + aggrExtentVarVals + " " +
                outputColName + " " +
                ((valueVar != null) ? valueVar.getName() :  "<no value var>") + " " + sqlAggrFunction + "]";
    } // toString()
} // ColSpec

    /** Study IDs passed to the observation queries. */
    Set<Long> studyIds;
    /** Query specification that returns subject and STUDYID columns and other columns, or null if none.
        If null, the first column group is used for subject/studyid query. */
    SubjectsQuerySpec subjsQrySpec;
    /** Domain column groups, in output order. */
    List<DomColGrp> domColGrps;
    VariablesManager varsMgr;
    /** Database connection. */
    Connection dbConn;
    /** Adjusts database object names used in the observation queries. */
    Func<String, String> dbObjNameAdjuster;

public SubjectAggregatesQueryFactory(Set<Long> study_ids, SubjectsQuerySpec subjs_qry_spec, List<DomColGrp> dom_col_grps, VariablesManager vars_mgr, Connection conn, Func<String, String> db_obj_name_adjuster)
{
    studyIds = study_ids;
    subjsQrySpec = subjs_qry_spec;
    domColGrps = dom_col_grps;
    varsMgr = vars_mgr;
    dbConn = conn;
    dbObjNameAdjuster = db_obj_name_adjuster;
}

/**
    Returns query SQL joining the subject query (or the first domain col group) to all domain column groups.
*/
public String getJoinedColumnGroupsQuery()
{
    List<String> join_subqueries = new ArrayList(), selflds = new ArrayList();
    // subquery aliases are used to refer to SUBJECT column and to STUDYID column.
    String main_subj_fq, main_studyid_fq;

    // With a subjects query, it is the main (first) subquery, aliased SQ.
    if (subjsQrySpec != null)
    {
        join_subqueries.add("(" + subjsQrySpec.getQuery() + ") SQ");

        // Overall query columns start with all subjects query columns, in order.
        main_subj_fq = "SQ." + subjsQrySpec.getSubjectColumnName();
        main_studyid_fq = "SQ." + subjsQrySpec.getStudyIdColumnName();
        for (String subjsqry_col : subjsQrySpec.getColumnNames()) // also gets aliases.
            selflds.add("SQ." + subjsqry_col);
    }
    else
    {
        // Take subject/studyid fields from the first column group query.
        String first_colgrp_qry_alias = getColumnGroupQueryAlias(domColGrps.get(0));
        main_subj_fq = first_colgrp_qry_alias + ".subject";
        main_studyid_fq = first_colgrp_qry_alias + ".studyid";
        
        // Overall query columns: STUDYID, SUBJ, in order.
        selflds.add(main_studyid_fq);
        selflds.add(main_subj_fq);
    }

    // Process all domain column groups
    for (DomColGrp colgrp : domColGrps)
    {
        String colgrp_alias = getColumnGroupQueryAlias(colgrp);

        // Only the column spec columns are selected; studyid and subject come from the main query.
        for (ColSpec col_spec : colgrp.getColSpecs())
            selflds.add(colgrp_alias + "." + col_spec.getOutputColumnName() + " AS " + col_spec.getOutputColumnName());

        String studyid_jointo_col_fq, subj_jointo_col_fq;
        if (colgrp.getJoinToColumnGroupColumn() != null)
        {
            DomColGrp jointo_colgrp = colgrp.getJoinToColumnGroupColumn().fst();
            String jointo_qry_alias = getColumnGroupQueryAlias(jointo_colgrp);
            // The joined column is an output column alias of the referenced group, while studyid
            // still comes from that group's own studyid column. Per the class comment the
            // referenced group is a previous one in the list, so its alias is already defined in
            // the FROM chain.
            subj_jointo_col_fq = jointo_qry_alias + "." + colgrp.getJoinToColumnGroupColumn().snd();
            studyid_jointo_col_fq = jointo_qry_alias + ".studyid";
        }
        else if (subjsQrySpec != null || join_subqueries.size() > 0) // previous subqueries?
        {
            subj_jointo_col_fq = main_subj_fq;
            studyid_jointo_col_fq = main_studyid_fq;
        }
        else
        {
            // The first column group, i.e. no previous subqueries.
            subj_jointo_col_fq = studyid_jointo_col_fq = null;
        }

        // Each subquery after the first is LEFT OUTER JOINed, so every main-query row is kept and
        // a group's columns are NULL for subjects with no matching records. The first subquery
        // gets no ON clause because it is the FROM base.
        join_subqueries.add("(" + getColumnGroupQuery(colgrp) + ") " +
                            colgrp_alias +
                            ((subj_jointo_col_fq != null) ? " ON (" + colgrp_alias + ".studyid = " + studyid_jointo_col_fq + " AND " + colgrp_alias + ".subject = " + subj_jointo_col_fq + ")" : ""));
    } // for (each column group)

    // The result columns are the main columns first, then each group's column spec columns in
    // group and spec order. The column index getters depend on this order.
    return "SELECT " + StringUtilities.stringFrom(selflds, ",\n") + "\n" +
            "FROM\n" + StringUtilities.stringFrom(join_subqueries, "\n\nLEFT OUTER JOIN\n\n");
} // getJoinedColumnGroupsQuery()

/**
    Returns zero-based index of STUDYID column in the joined query results: the subjects query's STUDYID
    column index if there is a subjects query, otherwise 0 if there are domain column groups, and -1 otherwise.
    @see SubjectAggregatesQueryFactory#getJoinedColumnGroupsQuery()
*/
public int getStudyIdColumnIndex() 
{
    // Without a subjects query these indexes follow the studyid, subject order added to selflds.
    return (subjsQrySpec != null) ? subjsQrySpec.getStudyIdColumnIndex() : (domColGrps.size() > 0) ? 0 : -1;
}

/** Returns zero-based index of SUBJECT column in query overall results. @see #getStudyIdColumnIndex() */
public int getSubjectColumnIndex() 
{
    return (subjsQrySpec != null) ? subjsQrySpec.getSubjectColumnIndex() : (domColGrps.size() > 0) ? 1 : -1;
}

/**
    Returns zero-based index of first aggregated domain column in query overall results, right after the
    leading subject columns. Returns -1 if there are no domain column groups.
*/
public int getFirstColumnGroupColumnIndex()
{
    if (domColGrps.size() == 0) return -1; // no data
    // This is the position right after the leading columns: all subjects query columns, or 2 for
    // studyid and subject.
    return (subjsQrySpec != null) ? subjsQrySpec.getColumnNames().size() : 2;
}

public List<String> getLeadingSubjectColumnNamesUnqualified()
{
    if (subjsQrySpec != null)
    {
        return subjsQrySpec.getColumnNames();
    }
    else if (domColGrps.size() > 0)
    {
        // In the joined query these are selected qualified, as DQ1.studyid and DQ1.subject.
        return Arrays.asList("studyid", "subject");
    }
    else return null;
}

/**
    Returns a query that aggregates domain records in this column group per study and subject.
    <p>Dispatches to one of the specialized methods based on whether the DomColGrp has aggregate
    extent variables.
*/
public String getColumnGroupQuery(DomColGrp colgrp)
{
    // Any aggregate extent variables?
    if (colgrp.getAggregateExtentVariables().size() > 0)
    {
        // A group with extent variables needs at least one column spec; the called method throws
        // on an empty list.
        return getColumnGroupsQueryForVariableAggregateExtents(colgrp.getDomain(), colgrp.getSubjectVariable(),
            colgrp.getAggregateExtentVariables(), colgrp.getColSpecs());
    }
    else
    {
        return getColumnGroupsQueryForUnlimitedAggregateExtents(colgrp.getDomain(), colgrp.getSubjectVariable(),
            colgrp.getColSpecs());
    }
} // getColumnGroupQuery()


/**
    Returns a query that aggregates domain records per study, subject and the given aggregate extent
    variable values, then produces one row per study and subject with one column per column spec,
    taken from the aggregate whose extent variable values match the column spec's values.

    @param dom the record domain. Must not be null.

    @param subjvar the subject variable, returned as the "subject" field. Must not be null.

    @param aggr_extent_vars non-empty list of aggregate extent variables.

    @param col_specs non-empty list specifying the columns to produce. Each column is derived from its value variable
    and SQL aggregate function, and its aggregate extent variable values (see ColSpec).

    @throws IllegalArgumentException if subjvar is null, or aggr_extent_vars or col_specs is null or empty.
    @see NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs#getObsQuery(List, Set, Domain, String, String, boolean, boolean,
     boolean, boolean, boolean, NCTR.util.Func2, Func)
*/
public String getColumnGroupsQueryForVariableAggregateExtents(Domain dom, Variable subjvar, List<Variable> aggr_extent_vars, List<ColSpec> col_specs)
{
    if (subjvar == null)
        throw new IllegalArgumentException("Subject variable is required.");
    else if (aggr_extent_vars == null || aggr_extent_vars.size() == 0)
        throw new IllegalArgumentException("Aggregate extent variables list is required.");
    else if (col_specs == null || col_specs.size() == 0)
        throw new IllegalArgumentException("One or more column specifications are required.");

    // The same naming function is passed to Obs.getObsQuery below, so the names built here match
    // that query's output columns.
    Func2<String, Integer, String> obsqry_colname_func = Obs.getDefaultOutputColumnNamingFunction();
    // Select fields of the outer and inner queries.
    List<String> outer_selflds = new ArrayList(), inner_selflds = new ArrayList();

    // The outer query fields are determined by column spec. data, which is not available for inner query,
    // where all combined data is retrieved first.
    outer_selflds.add("studyid"); outer_selflds.add("subject");

    inner_selflds.add("studyid"); // inner query fields start with studyid.

    // Subject variable from the observations query.
    List<Variable> obsqry_vars = new ArrayList();
    obsqry_vars.add(subjvar);
    // The subject variable is added before naming, so it is position 1. Every obs query column
    // name is derived from the variable name and its position in the final obsqry_vars list.
    String obsqry_subj_selfld_name = obsqry_colname_func.apply(subjvar.getName(), obsqry_vars.size());
    inner_selflds.add(obsqry_subj_selfld_name + " AS subject");

    // Aggregate extent variables.
    List<String> obsqry_extentvar_selfld_names = new ArrayList();
    for (int evix = 0; evix < aggr_extent_vars.size(); evix++)
    {
        Variable aggr_extent_var = aggr_extent_vars.get(evix);
        obsqry_vars.add(aggr_extent_var);
        String obsqry_selfld_name = obsqry_colname_func.apply(aggr_extent_var.getName(), obsqry_vars.size());
        inner_selflds.add(obsqry_selfld_name + " AS ev" + ((evix + 1)));
        obsqry_extentvar_selfld_names.add(obsqry_selfld_name);
    }

    // Column arguments
    Map<Variable, Integer> valvar_nums = new HashMap();
    for (ColSpec col_spec : col_specs)
    {
        // Does this value variable have its own column and number?
        Variable valvar = col_spec.getValueVariable();
        // A value variable gets one inner field, shared by all column specs that use it. Its
        // aggregate uses the function of the first such spec; later specs with the same variable
        // reuse that vvN.
        Integer valvar_num = valvar_nums.get(valvar); // null if the variable has no inner field yet.

        if (valvar_num == null)
        {
            // New inner field for a value variable
            obsqry_vars.add(valvar);
            // This is the variable's 1-based position in obsqry_vars. The naming function gets the
            // same position here as getObsQuery sees. For example, with two extent variables the
            // first value variable is position 4.
            int valvar_obsqry_cnum = obsqry_vars.size();
            // Value variable fields are numbered vv1, vv2, ...
            valvar_nums.put(valvar, valvar_num = valvar_nums.size() + 1);           
            inner_selflds.add(col_spec.getSQLAggregateFunction() + "(" +
                obsqry_colname_func.apply(valvar.getName(), valvar_obsqry_cnum) + ") AS vv" + valvar_num);
        }

        // Column expression: derive MAX(CASE WHEN .. THEN .. ELSE NULL END) based on aggr. extent
        // variable values.

        StringBuilder sf = new StringBuilder();
        List<String> col_spec_attr_names = col_spec.getAggregateExtentVariableValues();

        // The inner query has one row per study, subject and extent value combination, so at most
        // one row per subject matches this CASE. MAX over that value and NULLs pivots it into this
        // column; with no matching row the column is NULL.
        sf.append("MAX(CASE WHEN ");

        // Explicitly produce equality tests on ALL aggregate extent variables.
        for (int evix = 0; evix < aggr_extent_vars.size(); evix++)
        {
            // The value list must have at least one entry per extent variable. DomColGrp checks
            // that the sizes are equal, but a direct call with a shorter list throws
            // IndexOutOfBoundsException here.
            String extent_var_val = col_spec_attr_names.get(evix);
            // Join conditions with AND
            if (evix != 0) sf.append(" AND ");

            sf.append("ev");
            sf.append(evix + 1);
            // A null value produces IS NULL because "= NULL" is never true in SQL.
            if (extent_var_val != null) // The column wants to apply extent variable value restriction.
            {
                sf.append(" = '");
                // Extent values are embedded as quoted string literals, so single quotes must be
                // escaped.
                sf.append(SQLUtils.escapeQuotes(extent_var_val));
                sf.append('\'');
            }
            else
                sf.append(" IS NULL");
        } // for (iterating over attribute variables)

        sf.append(" THEN vv");
        sf.append(valvar_num);
        sf.append(" ELSE NULL END)");
        sf.append(" AS ");
        sf.append(col_spec.getOutputColumnName());

        outer_selflds.add(sf.toString());
    } // for (each column spec)

    // The inner GROUP BY repeats the obs query column names because aliases of the same SELECT
    // level are not used there. The outer GROUP BY uses the inner aliases studyid and subject.
    String qry =
    "SELECT " + StringUtilities.stringFrom(outer_selflds, ",\n") + "\n" +
    "FROM\n(\n" +
        "SELECT " + StringUtilities.stringFrom(inner_selflds, ",") + "\n" +
        "FROM\n(\n" +
        Obs.getObsQuery(obsqry_vars, studyIds, dom, null, null, false, true, false, false, false,
            obsqry_colname_func, dbObjNameAdjuster) + "\n" +
        ")\n" +
        "GROUP BY studyid, " + obsqry_subj_selfld_name + ", " + StringUtilities.stringFrom(obsqry_extentvar_selfld_names) + "\n" +
    ")\n" +
    "GROUP BY studyid, subject";
                
    return qry;
} // getColumnGroupsQueryForVariableAggregateExtents()

/**
    Returns a query that aggregates domain records per study and subject, with one column per column spec,
    each being the column spec's SQL aggregate function applied to its value variable.

    @param dom the domain. Must not be null.

    @param subjvar the subject variable, returned as the "subject" field. Must not be null.

    @param col_specs non-empty list specifying the columns to produce. Each column is derived from
    its value variable and SQL aggregate function.
    
    @see #getColumnGroupsQueryForVariableAggregateExtents
    @see NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs#getObsQuery(List, Set, Domain, String, String, boolean, boolean,
     boolean, boolean, boolean, NCTR.util.Func2, Func)

*/
public String getColumnGroupsQueryForUnlimitedAggregateExtents(Domain dom, Variable subjvar, List<ColSpec> col_specs)
{
    if (subjvar == null) throw new IllegalArgumentException("Subject variable is required.");
    else if (col_specs == null || col_specs.size() == 0) throw new IllegalArgumentException("One or more column specifications are required.");

    Func2<String, Integer, String> obsqry_colname_func = Obs.getDefaultOutputColumnNamingFunction();
    // Select fields of the query.
    List<String> selflds = new ArrayList();

    // For consistency, .studyid and .subject here have lowercase alias (=name) and in getColumnGroupsQueryForVariableAggregateExtents.
    selflds.add("studyid");

    // Subject variable from the observations query.
    List<Variable> obsqry_vars = new ArrayList();
    obsqry_vars.add(subjvar);
    String obsqry_subj_selfld_name = obsqry_colname_func.apply(subjvar.getName(), obsqry_vars.size());
    selflds.add(obsqry_subj_selfld_name + " AS subject");

    // Column arguments
    for (ColSpec col_spec : col_specs)
    {
        Variable valvar = col_spec.getValueVariable();
        // Unlike the extent-variable query, each column spec adds its own obs query column, even
        // when the value variable repeats.
        obsqry_vars.add(valvar);
        int valvar_obsqry_cnum = obsqry_vars.size();
        selflds.add(col_spec.getSQLAggregateFunction() + "(" +
            obsqry_colname_func.apply(valvar.getName(), valvar_obsqry_cnum) + ") AS " + col_spec.getOutputColumnName());
    }

    String qry =
        "SELECT " + StringUtilities.stringFrom(selflds, ",") + "\n" +
        "FROM\n(\n" +
        Obs.getObsQuery(obsqry_vars, studyIds, dom, null, null, false, true, false, false, false,
            obsqry_colname_func, dbObjNameAdjuster) + "\n" +
        ")\n" +
        "GROUP BY studyid, " + obsqry_subj_selfld_name;
    return qry;
} // getColumnGroupsQueryForUnlimitedAggregateExtents()


/**
     Parses subjects query SQL and returns a constructed SubjectsQuerySpec object.
*/
public static SubjectsQuerySpec getSubjectsQuerySpec(String subjs_qry_sql, Connection conn) throws ParseException
{
    List<Pair<String, String>> select_fields = SQLUtils.parseSelectFieldsFromSQL(subjs_qry_sql, false);
    if (select_fields == null)
        throw new ParseException("Could not parse SELECT fields", 0);

    int num_cols = select_fields.size();
    List<String> colnames = new ArrayList(num_cols);

    int subj_cix = -1, studyid_cix = -1;

    for (int cix = 0; cix < num_cols; cix++)
    {
        String field_expr = select_fields.get(cix).fst();
        String field_alias = select_fields.get(cix).snd();
        // Matching below is case-insensitive. If two columns match, the last one wins.
        String colname = (field_alias != null) ? field_alias : SQLUtils.unqualify(field_expr);
        colnames.add(colname);

        if (colname.equalsIgnoreCase("subject")) subj_cix = cix;
        else if (colname.equalsIgnoreCase("studyid")) studyid_cix = cix;
    } // for (each output columns, to collect column names)

    // A parsed query without these columns throws IllegalArgumentException, not ParseException.
    if (subj_cix == -1 || studyid_cix == -1)
         throw new IllegalArgumentException("Columns subject and studyid are required in the subjects query.");

    return new SubjectsQuerySpec(subjs_qry_sql, colnames, subj_cix, studyid_cix);
} // getSubjectsQuerySpec()

/**
    Returns a non-null unique alias for a subquery that represents the domain column group, 
    e.g. "DQ3" for third column group.
    <p>Throws IllegalArgumentException if domain column group is not present in this column
    groups list. 
 */
protected String getColumnGroupQueryAlias(DomColGrp dom_col_grp)
{
    // DomColGrp does not override equals, so the lookup is by identity. A joinToCol group must be
    // the same instance that is in domColGrps, or this throws.
    int ix = domColGrps.indexOf(dom_col_grp);
    if (ix == -1)
        throw new IllegalArgumentException("Domain column group for " + dom_col_grp.getDomain() + " not found.");

    // Aliases are 1-based, so the first group is DQ1.
    return "DQ" + (ix + 1);
} // getColumnGroupQueryAlias()
} // class SubjectAggregatesQueryFactory
