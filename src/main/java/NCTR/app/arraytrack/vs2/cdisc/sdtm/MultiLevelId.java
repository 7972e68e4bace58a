/*
 * Identifies an observation by a study id plus an ordered list of variable/value bindings, running
 * from least to most specific, and turns sets of such ids into SQL. The constructor validates the
 * bindings and indexes them by variable name for lookup. getReferencingObsIdsQuery gathers every
 * bound variable and study across the ids and asks Obs.getObsQuery for a domain query that selects
 * those variables. It then wraps that query in an outer SELECT of obsid, filtered by one OR-ed
 * condition per id. In each condition the first binding must match exactly, while later bindings
 * go through sqlRequiringLeadingBindingsToFirstNull, where a NULL column ends the comparison.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Multi-level identifier of an observation within a study,
    as a list of variable name / value bindings of
    increasing specificity. */
public class MultiLevelId implements Serializable {

    @SuppressWarnings("compatibility:9145569417409029186")
    private static final long serialVersionUID = 1L;


    protected long studyId;
    /**
     * Order matters: it drives SQL generation, equals and hashCode, so two ids with the same
     * bindings in a different order are not equal.
     */
    protected List<Pair<String, String>> varValsIncrSpecificity;
    /**
     * Derived from the list for lookups by name; if a variable name repeats, the later binding's
     * value wins here while the list keeps both.
     */
    protected Map<String, String> varNameToVal;



    public MultiLevelId(long study_id, List<Pair<String, String>> var_vals_incr_specificity)
    {
        if ( var_vals_incr_specificity == null || var_vals_incr_specificity.size() == 0 )
            throw new IllegalArgumentException("Non-empty variable/value binding list is required.");

        // -1 is treated as a missing study id.
        if ( study_id == -1L )
            throw new IllegalArgumentException("Study id is required");

        for ( Pair<String, String> binding: var_vals_incr_specificity )
        {
            if ( (binding.fst() == null) || (binding.snd() == null) )
                throw new IllegalArgumentException("Binding cannot be null in multi-level identifier.");
        }

        this.studyId = study_id;
        // The list is stored as given, and the name map is built once from it below, so later
        // changes to the list are not reflected in the map.
        this.varValsIncrSpecificity = var_vals_incr_specificity;
        varNameToVal = new HashMap<String, String>();
        for ( Pair<String, String> var_val: var_vals_incr_specificity )
        {
            varNameToVal.put(var_val.fst(), var_val.snd());
        }
    }


    public long getStudyId() {
        return studyId;
    }

    public List<Pair<String, String>> getBindingsWithIncreasingSpecificity() {
        return varValsIncrSpecificity;
    }

    public Set<String> boundVariableNames()
    {
        // Returns the map's key set, with one entry per distinct variable name.
        return varNameToVal.keySet();
    }

    public boolean bindsVariable(String var_name)
    {
        return varNameToVal.containsKey(var_name);
    }

    public String valueForVariable(String var_name)
    {
        return varNameToVal.get(var_name);
    }


    public boolean equals(Object other)
    {
        MultiLevelId o = (MultiLevelId)other;
        // Compares the study and the ordered binding list; the name map is left out because it is
        // derived from the list.
        return ( (studyId == o.studyId) &&
                 varValsIncrSpecificity.equals(o.varValsIncrSpecificity) );
    }


    public int hashCode()
    {
        // Uses only the two fields that equals compares, so equal ids hash alike; the study id is
        // narrowed to int.
        return (int)studyId + varValsIncrSpecificity.hashCode();
    }


    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append('{').append(varValsIncrSpecificity.toString())
           .append(" in study ").append(studyId).append('}');
        return buf.toString();
    }



    /** Generates an SQL query that returns the obsids of the rows
        in the domain dom that are referenced by any of the multi-level
        ids in ids; db_obj_name_adjuster is passed on to the domain
        query construction. */
    public static String
    getReferencingObsIdsQuery(
        Set<MultiLevelId> ids, Domain dom,
        Func<String, String> db_obj_name_adjuster )
    {
        if ( (ids == null) || (ids.size() == 0) )
            throw new IllegalArgumentException("Nonempty set of identifiers is required.");

        if ( dom == null )
            throw new IllegalArgumentException("Domain is required.");


        // Union of variable names over all ids, so the domain query selects each column once even
        // when many ids bind it.
        Set<String> involved_varnames_set = new HashSet<String>();
        Set<Long> involved_study_ids = new HashSet<Long>();
        for ( MultiLevelId id: ids )
        {
            involved_varnames_set.addAll(id.boundVariableNames());
            involved_study_ids.add(id.getStudyId());
        }

        // list index corresponds to the index in the selfld list below
        List<String> involved_varnames = new ArrayList<String>(involved_varnames_set);


        // NB: the returned selfld list is taken to be in the same
        //     order as the var list passed in

        Pair<String, List<String>> domqry_and_selflds =
            Obs.getObsQuery(
                involved_varnames, dom, involved_study_ids,
                null, null,
                true, true, false, false, false,
                db_obj_name_adjuster );

        String dom_qry = domqry_and_selflds.fst();
        List<String> selflds = domqry_and_selflds.snd();

        Map<String, String> var_to_selfld = new HashMap<String, String>();
        // Pairs each variable with the select field at the same index, relying on getObsQuery
        // returning fields in the order of the list it was given.
        for ( int i = involved_varnames.size() - 1; i >= 0; i-- )  // as per note above
        {
            var_to_selfld.put(involved_varnames.get(i), selflds.get(i));
        }


        // When all ids share one study, no per-id studyid test is added; the study ids are already
        // passed to the domain query.
        boolean single_common_study_id = (involved_study_ids.size() == 1);
        StringBuilder mlids_cond_buf = new StringBuilder();
        mlids_cond_buf.append('(');
        boolean first_src_id = true;
        for ( MultiLevelId id: ids )
        {
            if ( ! first_src_id )
                mlids_cond_buf.append("\nOR ");
            else
                first_src_id = false;

            mlids_cond_buf.append('(');
            if ( ! single_common_study_id )
            {
                mlids_cond_buf.append("studyid = ").append(id.getStudyId())
                              .append(" AND ");
            }

            List<Pair<String, String>> bindings = id.getBindingsWithIncreasingSpecificity();
            // The constructor guarantees at least one binding, so get(0) is present; this least
            // specific binding must match exactly, with no NULL allowance.
            Pair<String, String> var_val = bindings.get(0);
            
            mlids_cond_buf.append(var_to_selfld.get(var_val.fst()))
                .append(" = '").append(SQLUtils.escapeQuotes(var_val.snd())).append("'");

            // E.g. bindings (A,a),(B,b),(C,c) produce "A = 'a' AND (B IS NULL OR B = 'b' AND (C IS
            // NULL OR C = 'c'))", using the mapped select fields.
            List<Pair<String, String>> rest_bindings = bindings.subList(1, bindings.size());
            if ( rest_bindings.size() > 0 )
            {
                mlids_cond_buf.append(" AND ").append('(').append(
                    sqlRequiringLeadingBindingsToFirstNull(rest_bindings, var_to_selfld)
                ).append(')');
            }

            mlids_cond_buf.append(')');
        }
        mlids_cond_buf.append(')');


        StringBuilder buf = new StringBuilder();
        // The domain query becomes a derived table, so the conditions refer to its select fields
        // rather than to base columns.
        buf.append("SELECT obsid FROM \n(\n").append(dom_qry).append("\n)\nWHERE\n")
           .append(mlids_cond_buf.toString());

        return buf.toString();
    }



    /** Yields an SQL condition requiring that the bindings, in order,
        either match or are NULL, where the bindings following a NULL
        one are no longer checked. */
    protected static String
    sqlRequiringLeadingBindingsToFirstNull(
        List<Pair<String, String>> bindings, Map<String, String> var_to_selfld )
    {
        // The caller must pass a non-empty list; get(0) fails otherwise.
        StringBuilder sqlcond_buf = new StringBuilder();

        Pair<String, String> first_binding = bindings.get(0);
        String first_var_selfld = var_to_selfld.get(first_binding.fst());
        // No parentheses go around "X = 'v' AND (...)". Because SQL's AND binds tighter than OR,
        // this reads as X IS NULL OR (X = 'v' AND rest), so a NULL column skips all later
        // bindings.
        sqlcond_buf.append(first_var_selfld)
            .append(" IS NULL OR ").append(first_var_selfld)
            .append(" = '").append(
                SQLUtils.escapeQuotes(first_binding.snd())
            ).append("'");

        // Recursion depth equals the number of bindings, and each level adds one nested pair of
        // parentheses.
        List<Pair<String, String>> rest_bindings = bindings.subList(1, bindings.size());
        if ( rest_bindings.size() > 0 )
        {
            sqlcond_buf.append(" AND (").append(
                sqlRequiringLeadingBindingsToFirstNull(rest_bindings, var_to_selfld)
            ).append(")");
        }

        return sqlcond_buf.toString();
    }


}
