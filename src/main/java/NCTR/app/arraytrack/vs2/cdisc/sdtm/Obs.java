package NCTR.app.arraytrack.vs2.cdisc.sdtm;

import NCTR.database.ConnectAbility;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Func2;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  This class models a set of observed values of data from a specific clinical trial study.
 *  Each Obs object has an id, and a Map from variable names to variable values.
 *  
 *  The class also builds and interprets queries against observation data. These queries 
 *  can restrict result sets by study, by domain, by a sub-query on observation ids, and 
 *  by SQL predicates that can apply arbitrary tests against the values of the variables making up observations.
 *  
 *  Depending on the nature of the results requested, a specific observation result will contain the id of the obs, 
 *  its domain code, its study id, and the values of user-specified observation variables.
 *  
 *  Obs objects are required to have a parent Domain object and a study id.  
 */
public class Obs {
  
  /* ************************************* CONSTANTS ********************************************* */
  
  /** String that is prefixed to a variable name to escape it when embedding in a string. */
  public static String VARNAME_ESCAPE_HEAD  = "\0{";
  /** String that is suffixed to a variable name to escape it when embedding in a string. */
  public static String VARNAME_ESCAPE_TAIL = "}\0";
  
  /**
   * Default function for naming the result column names corresponding to the output variables, based on their ordinal position.
   */
  public static Func2<String,Integer,String> DEFAULT_COL_NAMING_FUN = new Func2<String,Integer,String>() {
    @Override
    public String apply(String varname, Integer selfld_num) {
      // The name depends only on position: the third output variable becomes "sf_3" whatever its
      // name.
      return new StringBuilder("sf_").append(selfld_num).toString();
    }
  };
    
  /* ******************************** DATA / INSTANCE VARIABLES ********************************** */
  
  long obsId;
  long studyId;
  Domain obsDomain;
  
  Map<String,String> varBindings;
  
  /* ************************************* CONSTRUCTORS ****************************************** */
  
  /** 
   *  Constructs a new observation instance for the CDISC domain, with associated user-defined variable values.
   */
  public Obs(long obs_id, long study_id, Domain dom, Map<String,String> var_bindings) {
    // -1 is the "no study" sentinel. An obs id of -1 is allowed here and means an id is to be
    // assigned on insert.
    if (study_id == -1L)
      throw new IllegalArgumentException("Study id is required.");
    if (dom == null)
      throw new IllegalArgumentException("Domain is required.");
    if (var_bindings == null)
      throw new IllegalArgumentException("Variable bindings argument is required.");
    this.obsId = obs_id;
    this.studyId = study_id;
    this.obsDomain = dom;
    // The map is copied, so later changes to the caller's map do not reach this object. Keys
    // mapped to null still count as bound.
    this.varBindings = new HashMap<String,String>(var_bindings);
  }
  
  /* ************************************** ACCESSORS **************************************** */
  
  /** The parent domain's domain code. */
  public String getDomainCode() {
    return obsDomain.getDomainCode();
  }
  
  /** The parent domain. */
  public Domain getDomain() {
    return obsDomain;
  }
  
  /** Identifier for this observation. */
  public long getObsId() {
    return obsId;
  }
  
  /** Id of the study to which the observation refers. */
  public long getStudyId() {
    return studyId;
  }
  
  /** Names of the variables that are assigned values in this observation. */
  public Set<String> getBoundVariables() {
    // The returned set is the key view of the internal map, so removing an element from it also
    // removes that binding.
    return this.varBindings.keySet();
  }
  
  /** The value associated with the given variable.  Returns null if the variable is not bound or is bound to null.  If you want to determine
   *  whether a value was affirmatively assigned to the variable, use Obs.getBoundVariables() or Obs.getVariableValueBindings(). */
  public String getVariableValue(String var_name) {
    return this.varBindings.get(var_name);
  }
  
  /** Mapping from variable names to values.  The result should be modifiable by the caller without affecting the
   *  object's behavior. */
  public Map<String,String> getVariableValueBindings() {
    return new HashMap<String,String>(this.varBindings);
  }
  
  /** True iff the first binding of the given identifier matches the value of its variable in this observation, and
   *  the remaining bindings match up to the first variable that is unbound in this observation. */
  public boolean matchesLeadingCommonBindings(MultiLevelId id) {
    List<Pair<String,String>> id_bindings = id.getBindingsWithIncreasingSpecificity();
    // get(0) throws IndexOutOfBoundsException on an identifier with no bindings. Unlike the later
    // bindings, the first one must be bound in this obs: with bindings [(A,1),(B,2)], an obs with
    // A=1 and no B matches, but an obs without A does not.
    Pair<String,String> first_id_binding = id_bindings.get(0);
    String first_id_var_obs_val = this.getVariableValue(first_id_binding.fst());
    if (first_id_var_obs_val == null || !first_id_var_obs_val.equals(first_id_binding.snd()))
      return false;
    else
      return bindingsMatchToFirstUnboundObsVariable(id_bindings.subList(1, id_bindings.size()));
  }
  
  /** Returns true iff each of the given id bindings matches the value of its variable in the obs, up to the first
   *  binding whose variable has no value in the obs.  Entries in id_bindings after that first unbound variable have no effect on 
   *  the result.  INVREP: all pairs must be non-null. */
  public boolean bindingsMatchToFirstUnboundObsVariable(List<Pair<String,String>> id_bindings) {
    // An empty list matches. Each call recurses on a sublist, so recursion depth equals the number
    // of bindings examined.
    if (id_bindings.size() == 0)
      return true;
    Pair<String,String> first_id_binding = id_bindings.get(0);
    String first_id_var_obs_val = this.getVariableValue(first_id_binding.fst());
    if (first_id_var_obs_val == null)  // We've hit the first unbound variable of the obs without a mismatch.
	  return true;
    else if (!first_id_var_obs_val.equals(first_id_binding.snd())) // Mismatch.
      return false;
    else  // First variable of the obs matches id binding. 
      return bindingsMatchToFirstUnboundObsVariable(id_bindings.subList(1, id_bindings.size())); 
  }
  
  /* *************************************** PUBLIC OPERATIONS ****************************************** */
  
  @Override
  public boolean equals(Object o) {
    // Equality and hashing use only obsId. Two objects with the same id but different study,
    // domain or bindings are equal. All objects still carrying -1 are equal to one another and
    // collapse to one element in a Set.
    if (o instanceof Obs && ((Obs) o).obsId == this.obsId) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // The cast keeps the low 32 bits. Ids that differ only above bit 31 share a hash code, which
    // stays consistent with equals.
    return (int) obsId;
  }
  
  @Override
  public String toString() {
    return new StringBuilder("Obs(id=").append(this.getObsId()).append(",study=").append(this.getStudyId()).append(",").
                  append(this.varBindings).append(")").toString();
  }
    
  /* ************************************************ STATIC METHODS ****************************************************** */

  /**
   * Constructs a SQL query which returns tuples of observation variable values for the given domain and depending on the
   * parameters passed.
   * 
   * 
   * @param output_varnames The names of the variables whose values should be output fields of the query.  These
   *                        fields precede any requested meta fields like obsid.
   *                        REQUIRED: at least one of obsid, studyid or a variable must be requested.
   * @param dom             If non-null, the domain we are querying.
   * @param study_ids        If non-null and non-empty, ids of the clinical trials to which the observations belong.
   * @param obsids_filter_qry If non-null, must be a SQL query that generates a list of observation ids.  The returned observations will
   *                        be restricted to those ids.
   * @param var_vals_predicate  If non-null, indicates that observations are to be returned only when the values of the variables
   *                        for an observation satisfy this predicate.  References to variables are escaped with Obs.escapeVariableName(.).
   * @param add_obsid_output_field If true, then the obs id will be an output field following the variables, and will be labelled "obsid".
   * @param add_studyid_output_field If true, then the study id will be an output field following the variables, and will be labelled "studyid".
   * @param add_domcode_output_field If true, then the domain code will be an output field following the variables, and will be labelled "domaincode".
   * @param unique_tuples  If true and no obsid is requested, then duplicate result rows will be removed.
   * @param obs_must_bind_all_vars If true, then a result row will only appear if there is an obs where all the requested variables have values.
   *                        This option is implemented by a series of joins against the observation variable table; otherwise an
   *                        aggregation of the observation variable rows is used.
   * @param colname_func     If non-null, a function that determines the column labels to be assigned to each variable;
   *                        takes the variable name and its ordinal position as arguments.  The default is a function that
   *                        generates labels of the form "sf_<ordinal number>".
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                        for some application.  Takes the default schema-based name as an argument. 
   * @return The SQL query that fetches data for the domain.  
   * @throws IllegalArgumentException Thrown if the output_varnames list is empty and neither obsid nor studyid is requested.  
   * 
   */
  public static String getObsQuery(List<String> output_varnames, Domain dom, Set<Long> study_ids,
                                   String obsids_filter_qry,
                                   String var_vals_predicate, 
                                   boolean add_obsid_output_field, boolean add_studyid_output_field, boolean add_domcode_output_field,  
                                   boolean unique_tuples, boolean obs_must_bind_all_vars,
                                   Func2<String,Integer,String> colname_func,
                                   Func<String,String> db_obj_name_adjuster) {
    // The join style is always called with obs_must_bind_all_vars true from here, so it uses inner
    // joins. The aggregation style handles variables that some observations lack.
    if (obs_must_bind_all_vars)
      return Obs.getJoinStyleObsQuery(output_varnames, dom, study_ids, obsids_filter_qry, var_vals_predicate,
                                      add_obsid_output_field, add_studyid_output_field, add_domcode_output_field,  
                                      unique_tuples, obs_must_bind_all_vars, colname_func, db_obj_name_adjuster);
    else
      return Obs.getAggregationStyleObsQuery(output_varnames, dom, study_ids, obsids_filter_qry, var_vals_predicate,
                                             add_obsid_output_field, add_studyid_output_field, add_domcode_output_field,  
                                             unique_tuples, colname_func, db_obj_name_adjuster);
  }
  
  /**
   * Constructs a SQL query which returns tuples of observation variable values for the given domain and depending on the
   * parameters passed - implementation via one join of the observation variable table per variable.  
   * 
   * 
   * @param output_varnames The names of the variables whose values should be output fields of the query.  These
   *                        fields precede any requested meta fields like obsid.
   *                        REQUIRED: at least one of obsid, studyid or a variable must be requested.
   * @param dom             If non-null, the domain we are querying.
   * @param study_ids        If non-null and non-empty, ids of the clinical trials to which the observations belong.
   * @param obsids_filter_qry If non-null, must be a SQL query that generates a list of observation ids.  The returned observations will
   *                        be restricted to those ids.
   * @param var_vals_predicate  If non-null, indicates that observations are to be returned only when the values of the variables
   *                        for an observation satisfy this predicate.  References to variables are escaped with Obs.escapeVariableName(.).
   * @param add_obsid_output_field If true, then the obs id will be an output field following the variables, and will be labelled "obsid".
   * @param add_studyid_output_field If true, then the study id will be an output field following the variables, and will be labelled "studyid".
   * @param add_domcode_output_field If true, then the domain code will be an output field following the variables, and will be labelled "domaincode".
   * @param unique_tuples  If true and no obsid is requested, then duplicate result rows will be removed.
   * @param obs_must_bind_all_vars If true, the variable joins are inner joins, so a result row will only appear if there is an obs where all
   *                        the variables have values; otherwise they are left outer joins.
   * @param colname_func     If non-null, a function that determines the column labels to be assigned to each variable;
   *                        takes the variable name and its ordinal position as arguments.  The default is a function that
   *                        generates labels of the form "sf_<ordinal number>".
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                        for some application.  Takes the default schema-based name as an argument. 
   * @return The SQL query that fetches data for the domain.  
   * @throws IllegalArgumentException Thrown if the output_varnames list is empty and neither obsid nor studyid is requested.  
   * 
   */
  public static String getJoinStyleObsQuery(List<String> output_varnames, Domain dom, Set<Long> study_ids,
                                            String obsids_filter_qry,
                                            String var_vals_predicate, 
                                            boolean add_obsid_output_field, boolean add_studyid_output_field, boolean add_domcode_output_field,  
                                            boolean unique_tuples, boolean obs_must_bind_all_vars,
                                            Func2<String,Integer,String> colname_func,
                                            Func<String,String> db_obj_name_adjuster) {
    // The emptiness check runs before the null list is replaced by an empty one. A domaincode-only
    // request with no variables is therefore rejected.
    if ((output_varnames == null || output_varnames.size() == 0) && !add_obsid_output_field && !add_studyid_output_field)
      throw new IllegalArgumentException("Nonempty list of variables is required unless obsid or studyid is requested.");
    
    if (output_varnames == null)
      output_varnames = new ArrayList<String>();
    
    if (colname_func == null)
      colname_func = getDefaultOutputColumnNamingFunction();
    String obs_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation") : "Observation";
    String ov_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation_Variable") : "Observation_Variable";
    
    // Create a set of all variable names that are requested in answers or appear in the value-predicate.
    // These are the ones that require additional joins to the observation variable table. 
    Set<String> all_varnames = new HashSet<String>(); all_varnames.addAll(output_varnames);
    Set<String> var_vals_pred_vars = null;  // The variables referenced in this predicate.
    if (var_vals_predicate != null) {
      var_vals_pred_vars = getVariableNamesEscapedIn(var_vals_predicate);
      all_varnames.addAll(var_vals_pred_vars);
    }
      
    // Create the from clause, with one join on the observation variable table for each variable.
    Map<String,String> varname_to_ov_join_alias = new HashMap<String,String>();
    StringBuilder from_buf = new StringBuilder("FROM "); from_buf.append(obs_tname).append(" o ");
    for (String var : all_varnames) {
      // Aliases run ov_1, ov_2, … in the set's iteration order. That order is not stable, so code
      // must find an alias only through varname_to_ov_join_alias, never by position.
      String ov_join_alias = new StringBuilder("ov_").append(varname_to_ov_join_alias.size() + 1).toString();
      // Inner joins drop any obs lacking a row for one of the variables. Left outer joins keep it,
      // with NULL in that variable's column.
      from_buf.append(obs_must_bind_all_vars ? "\nINNER JOIN " : "\nLEFT OUTER JOIN ").append(ov_tname).append(' ').append(ov_join_alias)
              .append(" ON (o.obsId = ").append(ov_join_alias).append(".obsId AND ").append(ov_join_alias).append(".varName = '")
              .append(SQLUtils.escapeQuotes(var)).append("')");
      varname_to_ov_join_alias.put(var, ov_join_alias);
    }

    // Create the select field list for the query. 
    StringBuilder sel_buf = new StringBuilder("SELECT ");
      // A row that includes the obsid is already unique per observation, so UNIQUE is added only
      // when the obsid is absent. The SQL dialect must accept UNIQUE as a synonym for DISTINCT.
      sel_buf.append(unique_tuples && !add_obsid_output_field ? "UNIQUE " : "");   // Show unique tuples if requested and tuple includes no obsid.
      List<String> selfld_names = new ArrayList<String>();
      for (String var : output_varnames) {
        int sf_num = selfld_names.size() + 1;
        if (sf_num > 1) sel_buf.append(",");
        String selfld_alias = colname_func.apply(var, sf_num);
        sel_buf.append(varname_to_ov_join_alias.get(var)).append(".varValue AS ").append(selfld_alias);
        selfld_names.add(selfld_alias);
      }
      if (add_obsid_output_field) {
        if (selfld_names.size() > 0) sel_buf.append(",");
        // Meta fields always follow the variables, in the order obsid, studyid, domaincode. The
        // Pair-returning getObsQuery rebuilds its name list on this order, and load reads columns
        // by these positions.
        sel_buf.append("o.obsid AS obsid"); selfld_names.add("obsid");
      }
      if (add_studyid_output_field) {
        if (selfld_names.size() > 0) sel_buf.append(",");
        sel_buf.append("o.studyid AS studyid"); selfld_names.add("studyid");
      }
      if (add_domcode_output_field) {
        if (selfld_names.size() > 0) sel_buf.append(",");
        sel_buf.append("o.domainCode AS domaincode"); selfld_names.add("domaincode");
      }
    
    // Create the where-clause constraints on the answer tuples.
    StringBuilder where_buf = new StringBuilder();
    
    // Basics: the study id and domain code.
    if (study_ids != null && study_ids.size() > 0)
      where_buf.append("o.studyId ").append(study_ids.size() == 1 ? (" = " + study_ids.iterator().next()) : (" IN " + SQLUtils.sqlLiteralListFrom(study_ids)));
    if (dom != null) {
      if (where_buf.length() > 0) where_buf.append(" AND ");
      where_buf.append("o.domainCode = '" + SQLUtils.escapeQuotes(dom.getDomainCode()) + "'");
    }
    
    // Restrict the observations to the ids produced by the filter sub-query.
    if (obsids_filter_qry != null && obsids_filter_qry.length() > 0) {
      if (where_buf.length() > 0) where_buf.append(" AND ");
      where_buf.append("o.obsid IN ");
      // Wrap the sub-query in parens unless it already appears to be wrapped in a single pair of them.
      boolean wrap_parens = (obsids_filter_qry.charAt(0) != '(' || obsids_filter_qry.charAt(obsids_filter_qry.length() - 1) != ')' ||
                             (StringUtilities.countOccurrences('(', obsids_filter_qry) != 1) ||
                             (StringUtilities.countOccurrences(')', obsids_filter_qry) != 1));
      if (wrap_parens) where_buf.append('(');
      where_buf.append(obsids_filter_qry);
      if (wrap_parens) where_buf.append(')');
    }
    
    // Apply the variable values predicate as needed.
    if (var_vals_predicate != null) {
      // Replace the escaped variable references in the predicate with the value fields of their joined tables.
      for (String varname : var_vals_pred_vars)
        var_vals_predicate = var_vals_predicate.replace(escapeVariableName(varname), varname_to_ov_join_alias.get(varname) + ".varValue");
      if (where_buf.length() > 0) where_buf.append(" AND ");
      // The predicate is parenthesized so that an OR inside it cannot bind with the preceding AND
      // constraints.
      where_buf.append('(').append(var_vals_predicate).append(')');
    }
    
    // Now assemble the full query.      
    String dom_qry = new StringBuilder(sel_buf.toString()).append("\n").append(from_buf.toString())
                               .append(where_buf.length() > 0 ? ("\nWHERE " + where_buf.toString()) : "").toString();
   return dom_qry;
  }
  
  /**
   * Constructs a SQL query which returns tuples of observation variable values for the given domain and depending on the
   * parameters passed - implementation via aggregates of case statements on values split by variables, which permits
   * the case where some requested variables are not bound to values in some observations.
   * 
   * 
   * @param output_varnames The names of the variables whose values should be output fields of the query.  These
   *                        fields precede any requested meta fields like obsid.
   *                        REQUIRED: at least one of obsid, studyid or a variable must be requested.
   * @param dom             If non-null, the domain we are querying.  
   * @param study_ids        If non-null and non-empty, ids of the clinical trials to which the observations belong.
   * @param obsids_filter_qry If non-null, must be a SQL query that generates a list of observation ids.  The returned observations will
   *                        be restricted to those ids.
   * @param var_vals_predicate  If non-null, indicates that observations are to be returned only when the values of the variables
   *                        for an observation satisfy this predicate.  References to variables are escaped with Obs.escapeVariableName(.).
   * @param add_obsid_output_field If true, then the obs id will be an output field following the variables, and will be labelled "obsid".
   * @param add_studyid_output_field If true, then the study id will be an output field following the variables, and will be labelled "studyid".
   * @param add_domcode_output_field If true, then the domain code will be an output field following the variables, and will be labelled "domaincode".
   * @param unique_tuples  If true and no obsid is requested, then duplicate result rows will be removed.
   * @param colname_func     If non-null, a function that determines the column labels to be assigned to each variable;
   *                        takes the variable name and its ordinal position as arguments.  The default is a function that
   *                        generates labels of the form "sf_<ordinal number>".
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                        for some application.  Takes the default schema-based name as an argument. 
   * @return The SQL query that fetches data for the domain.  
   * @throws IllegalArgumentException Thrown if the output_varnames list is empty and neither obsid nor studyid is requested.  
   * 
   */
  public static String getAggregationStyleObsQuery(List<String> output_varnames, Domain dom, Set<Long> study_ids,
                                                   String obsids_filter_qry,
                                                   String var_vals_predicate, 
                                                   boolean add_obsid_output_field, boolean add_studyid_output_field, 
                                                   boolean add_domcode_output_field,  
                                                   boolean unique_tuples, 
                                                   Func2<String,Integer,String> colname_func,
                                                   Func<String,String> db_obj_name_adjuster) {
    if ((output_varnames == null || output_varnames.size() == 0) && !add_obsid_output_field && !add_studyid_output_field)
      throw new IllegalArgumentException("Nonempty list of variables is required unless obsid or studyid is requested.");
    
    if (output_varnames == null)
      output_varnames = new ArrayList<String>();
    
    if (colname_func == null)
      colname_func = getDefaultOutputColumnNamingFunction();
    String obs_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation") : "Observation";
    String obsvar_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation_Variable") : "Observation_Variable";
    
    // The from clause: obs variables come from the observation variable table, while the
    // studyid and the domaincode come from the obs table itself.
    String from_clause = new StringBuilder("from ").append(obsvar_tname).append(" ov\n")
                     .append("join ").append(obs_tname).append(" o on (ov.obsid = o.obsid)").toString();    

    // Determine the group by field list, and the aggregate value expression for a given output variable. 
    String obsid_grpexp = "ov.obsid";
    // Grouping is always by ov.obsid, so each result row stands for one observation before any
    // UNIQUE removal.
    List<String> groupby_exprs = new ArrayList<String>(); groupby_exprs.add(obsid_grpexp);
    Func<String,String> varvalexpr_for_var = 
      new Func<String,String>() {
        public String apply(String var) {
          // max() picks out the single value of this variable within the obsid group. It yields
          // NULL when the obs has no row for the variable. If an obs had several rows for one
          // variable, the greatest string would win.
          return "max(case when ov.varname='" + SQLUtils.escapeQuotes(var) + "' then ov.varvalue end)";
        }
      };
      
    // Construct the select-field list for the query.
    StringBuilder sel_buf = new StringBuilder("SELECT ");
    sel_buf.append(unique_tuples && !add_obsid_output_field ? "UNIQUE " : "");   // Show unique tuples if requested and tuple includes no obsid.
    Map<String,String> varname_to_valexp = new HashMap<String,String>();
    List<String> selfld_names = new ArrayList<String>();
    for (String var : output_varnames) {
      int selfld_num = selfld_names.size() + 1;
      if (selfld_num > 1) sel_buf.append(",");
      String selfld_alias = colname_func.apply(var, selfld_num); 
      String agg_expr = varvalexpr_for_var.apply(var);
      sel_buf.append(agg_expr).append(" ").append(selfld_alias);
      selfld_names.add(selfld_alias);
      varname_to_valexp.put(var, agg_expr);
    }
    if (add_obsid_output_field) {
      if (selfld_names.size() > 0) sel_buf.append(",");
      sel_buf.append(obsid_grpexp).append(" AS obsid"); selfld_names.add("obsid");
    }
    if (add_studyid_output_field) {
      // With exactly one study id, the id is emitted as a literal and needs no group-by entry. For
      // example, {5} gives "5 studyid". Otherwise o.studyid must be added to the group-by list to
      // be selectable next to the aggregates.
      if (study_ids != null && study_ids.size() == 1) {
        long studyid = study_ids.iterator().next();
        if (selfld_names.size() > 0) sel_buf.append(",");
        sel_buf.append(studyid).append(" studyid"); selfld_names.add("studyid");
      }
      else {
        if (selfld_names.size() > 0) sel_buf.append(",");
        sel_buf.append("o.studyid AS studyid"); selfld_names.add("studyid"); groupby_exprs.add("o.studyid");
      }
    }
    if (add_domcode_output_field) {
      // A known domain is emitted as a quoted literal. Otherwise o.domainCode is selected and must
      // also be grouped on.
      if (dom != null) {
        if (selfld_names.size() > 0) sel_buf.append(",");
        sel_buf.append("'").append(SQLUtils.escapeQuotes(dom.getDomainCode())).append("' domaincode"); selfld_names.add("domaincode");
      }
      else {
        if (selfld_names.size() > 0) sel_buf.append(",");
        sel_buf.append("o.domainCode domaincode"); selfld_names.add("domaincode"); groupby_exprs.add("o.domainCode");
      }
    }
    
    // Create the where-clause constraints defined against the obs themselves.
    StringBuilder where_buf = new StringBuilder();
    if (study_ids != null && study_ids.size() > 0)
      where_buf.append("o.studyId ").append(study_ids.size() == 1 ? (" = " + study_ids.iterator().next()) : (" IN " + SQLUtils.sqlLiteralListFrom(study_ids)));
    if (dom != null) {
      if (where_buf.length() > 0) where_buf.append(" AND ");
      where_buf.append("o.domainCode = '" + SQLUtils.escapeQuotes(dom.getDomainCode()) + "'");
    }
    
    // Add the sub-query to constrain the observations that we need to look at.
    if (obsids_filter_qry != null && obsids_filter_qry.length() > 0) {
      if (where_buf.length() > 0) where_buf.append(" AND ");
      where_buf.append("o.obsid IN ");
      // Wrap the sub-query in parens unless it already appears to be wrapped in a single pair of them.
      boolean wrap_parens = (obsids_filter_qry.charAt(0) != '(' || obsids_filter_qry.charAt(obsids_filter_qry.length() - 1) != ')' ||
                             (StringUtilities.countOccurrences('(', obsids_filter_qry) != 1) ||
                             (StringUtilities.countOccurrences(')', obsids_filter_qry) != 1));
      if (wrap_parens) where_buf.append('(');
      where_buf.append(obsids_filter_qry);
      if (wrap_parens) where_buf.append(')');
    }    

    // Finally add-in the value constraint as needed, modified to use the appropriate
    // aggregates of the value fields aka the observation values.
    if (var_vals_predicate != null) {
      Set<String> var_vals_pred_vars = getVariableNamesEscapedIn(var_vals_predicate);
      for (String var : var_vals_pred_vars)
        var_vals_predicate = var_vals_predicate.replace(escapeVariableName(var), varvalexpr_for_var.apply(var));
      if (where_buf.length() > 0) where_buf.append(" AND ");
      where_buf.append('(').append(var_vals_predicate).append(')');
    }
    
    // Finally, we need to add in the group-by fields as defined previously, 
    // and then assemble the query from each of the now defined parts. 
    String dom_qry = new StringBuilder(sel_buf.toString()).append("\n")
                               .append(from_clause).append("\n")
                               .append(where_buf.length() > 0 ? ("WHERE " + where_buf.toString()) : "").append("\n")
                               .append("group by ").append(StringUtilities.stringFrom(groupby_exprs)).toString();
    // Every generated aggregation-style query is written to standard output.
    System.out.println("Aggregate obs query: " + dom_qry);
    return dom_qry;
  }
  
  /**
   * This method is a wrapper for Obs.getObsQuery where the output variables are specified as Variable instances rather than by name.
   */
  public static String getObsQuery(List<Variable> vars, Set<Long> study_ids, Domain dom, String obsids_filter_qry,
                                   String var_vals_predicate, 
                                   boolean add_obsid_output_field, boolean add_studyid_output_field, 
                                   boolean add_domcode_output_field, boolean unique_tuples, boolean obs_must_bind_all_vars,
                                   Func2<String,Integer,String> colname_func,
                                   Func<String,String> db_obj_name_adjuster) {
    // This overload takes study_ids before dom, the reverse of the name-based getObsQuery. Callers
    // switching between the two must reorder those arguments.
    return Obs.getObsQuery(ListUtilities.map(new Func<Variable,String>() { public String apply(Variable v) { return v.getName(); }}, vars),
                           dom, study_ids, obsids_filter_qry, var_vals_predicate, add_obsid_output_field, add_studyid_output_field, add_domcode_output_field,
                           unique_tuples, obs_must_bind_all_vars, colname_func, db_obj_name_adjuster);
  }
  
  
  /**
   * Returns a SQL query which fetches the values of observations satisfying the given constraints, along with the names
   * of the query's output columns.  The default column naming function is used.
   * 
   * @param output_vars     The names of the variables whose values form part of the query result.
   * @param dom             If non-null, the domain for which we are querying observation data.
   * @param study_ids       If non-null and non-empty, the studies to which results should be limited.
   * @param obsids_filter_qry If non-null, must be a SQL sub-query that fetches a set of observation ids to which results are limited.
   * @param var_vals_predicate If non-null, a SQL boolean predicate that observations must satisfy, with references to variables
   *                        escaped with Obs.escapeVariableName(.).
   * @param add_obsid_output_field If true then, an obsid field will occur in the query output.
   * @param add_studyid_output_field If true then, a studyid field will occur in the query output.
   * @param add_domcode_output_field If true then, a domaincode field will occur in the query output.
   * @param unique_tuples Determines whether duplicate tuples (i.e., rows) are removed from the answer when no obsid is requested.
   * @param obs_must_bind_all_vars If true, then a result row will only appear if there is an obs where all the requested variables have values.
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                        for some application.  Takes the default schema-based name as an argument. 
   * @return A pair of the query and a list of column names which has one entry for each element of output_vars, and parallels the order
   *         of the list, giving the associated column label of each variable.  If the query flag parameters are true for 
   *         obsids, studyids, domcodes, those columns are listed after the named variables, in order of appearance in the method arguments, 
   *         and are labelled obsid, studyid and domaincode respectively.
   */    
  public static Pair<String,List<String>> getObsQuery(List<String> output_vars, Domain dom, Set<Long> study_ids,
                                                      String obsids_filter_qry,
                                                      String var_vals_predicate, 
                                                      boolean add_obsid_output_field, boolean add_studyid_output_field, boolean add_domcode_output_field,  
                                                      boolean unique_tuples, boolean obs_must_bind_all_vars,
                                                      Func<String,String> db_obj_name_adjuster) {
    
    // Construct the query, assigning names to all of the fields that appear in it.
    Func2<String,Integer,String> def_colname_func = getDefaultOutputColumnNamingFunction();
    // The column names below are recomputed with the same default naming function, so they match
    // the query's select list position for position.
    String obs_qry = getObsQuery(output_vars, dom, study_ids, obsids_filter_qry, var_vals_predicate, add_obsid_output_field, add_studyid_output_field, add_domcode_output_field, unique_tuples,
                                 obs_must_bind_all_vars, def_colname_func, db_obj_name_adjuster);
    // Prepare a list of the names assigned to the result columns in the query: Should match fields of the query in order just constructed.
    List<String> selfld_names = new ArrayList<String>();
    // output_vars must be non-null here, because its size is read directly.
    for (int selfld_num = 1; selfld_num <= output_vars.size(); selfld_num++) 
        selfld_names.add(def_colname_func.apply(output_vars.get(selfld_num - 1), selfld_num));
    // Add the optional meta-fields as required... in the order: obsid, studyid, domcode
    if (add_obsid_output_field) selfld_names.add("obsid");
    if (add_studyid_output_field) selfld_names.add("studyid");
    if (add_domcode_output_field) selfld_names.add("domaincode");
    
    return Pair.make(obs_qry, selfld_names);  // return the pair of the query and the names.
  }
  
  /**
   * Returns a list of the observations for the given domain that match the given criteria -- has the same behavior as getObsQuery(.) except that
   * returns objects rather than a query.
   * @param var_names     Fetches these variables for each of the observations returned in the result.
   * @param dom          If non-null, the domain for which we are querying observations.
   * @param study_ids If non-null and non-empty, constrains the returned observations to occur in one of these studies.
   * @param obsids_filter_qry  If non-null, is a SQL subquery for filtering observations to those whose ids it returns.
   * @param var_vals_predicate If non-null, is a SQL boolean predicate that a candidate observation must satisfy.  
   *                        The predicate's variable references are escaped as with the method Obs.escapeVariableName(.).
   * @param obs_must_bind_vars  If true, then an obs can be returned only if it has an observation variable registered for each user-requested variable.
   * @param conn           The connection through which we talk to the database.
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                        for some application.  Takes the default schema-based name as an argument. 
   * @return The possibly empty list of observations as described above.
   */
  public static List<Obs> load(List<String> var_names, Domain dom, Set<Long> study_ids,
                               String obsids_filter_qry,
                               String var_vals_predicate, boolean obs_must_bind_vars, 
                               Connection conn, Func<String,String> db_obj_name_adjuster)
    throws SQLException {
      // obsid and studyid are always requested, and domaincode only when no domain is given.
      // unique_tuples is false, so every observation yields its own row.
      String obs_qry = Obs.getObsQuery(var_names, dom, study_ids, obsids_filter_qry, var_vals_predicate,
                                       true, true, dom == null, false, obs_must_bind_vars, db_obj_name_adjuster).fst();    
      Statement stmt = null; ResultSet rs = null;
      try {
        stmt = conn.createStatement();
        rs = stmt.executeQuery(obs_qry);
 
        // Gets the column indexes for fields retrieved from domain instance: variables, obsid, studyid, domcode
        int obsid_col_num = var_names.size() + 1, studyid_col_num = obsid_col_num + 1, 
            domcode_col_num = dom == null ? (studyid_col_num + 1) : -1; // Only fetch the domcode if we do not already have the domain. 
        List<Obs> obss = new ArrayList<Obs>();
        while (rs.next()) {
          long obs_id = rs.getLong(obsid_col_num);
          long study_id = rs.getLong(studyid_col_num);
          Domain obs_dom = dom != null ? dom : Domain.fromCode(rs.getString(domcode_col_num));
          Map<String,String> var_bindings = new HashMap<String,String>();
          // Variable values occupy the leading columns, in the order of var_names.
          for (int var_ix = var_names.size() - 1; var_ix >= 0; var_ix--) {
            String var_name = var_names.get(var_ix);
            String var_val = rs.getString(var_ix + 1);
            var_bindings.put(var_name, var_val);
          }
          obss.add(new Obs(obs_id, study_id, obs_dom, var_bindings));
        }
        return obss;
      }
      finally {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
      }          
  }
  
  /**
   * Inserts the given new observation objects into the database, using the given user name for creation metadata.
   * Note: this method will commit everything at the end if the insertions were
   * OK, and otherwise roll back, on a new connection obtained for the purpose.
   * @param new_obss_it     The obs objects to be inserted
   * @param user            The user with whom inserters should be credited.  If null, NULL is recorded.
   * @param conn_ability    Source of connections for doing the insertion
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                           for some application.  Takes the default schema-based name as an argument. 
   * @param prog_dlg       If non-null, a dialog for displaying progress of the insertion operation. 
   * @return The number of observations that were inserted.
   * @throws SQLException Thrown if there is an error executing the insertion.
   * @throws UserCanceledException If the progress dialog's cancel flag was triggered during insertion.
   */
  public static int insert(Iterator<Obs> new_obss_it, String user,
                           ConnectAbility conn_ability, Func<String,String> db_obj_name_adjuster,
                           ProgressDialog prog_dlg)
    throws SQLException, UserCanceledException {
    // Carry out the insertion in a single transaction.
    Connection conn = null; boolean commit_done = false;
    try {
      conn = conn_ability.getNewConnection();
      // Auto-commit is turned off so that all batches form one transaction, committed or rolled
      // back below.
      conn.setAutoCommit(false);
      int ins_count = Obs.insert(new_obss_it, user, conn, db_obj_name_adjuster, prog_dlg);
      conn.commit(); commit_done = true;
      return ins_count;
    }
    finally {
      if (conn != null) {
        // commit_done is set only after commit succeeds. Any exception from the insert, including
        // UserCanceledException, therefore rolls back before the connection is closed.
        if (!commit_done) conn.rollback();
        conn.close();
      }
    }    
  }
  
  /**
   * Inserts the given new observation objects into the database, using the given user name for creation metadata.
   * Observations without an id (-1) get one from the observation sequence.  
   * @param new_obss_it      The observation instances to be inserted in the database.
   * @param user            The user with whom inserters should be credited.  If null, NULL is recorded.
   * @param conn           The connection to be used for the insertion steps.
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                           for some application.  Takes the default schema-based name as an argument. 
   * @param prog_dlg       If non-null, a dialog for displaying progress of the insertion operation. 
   * @return The number of observations that were inserted.
   * @throws SQLException Thrown if there is an error executing the insertion.
   * @throws UserCanceledException If the progress dialog's cancel flag was triggered during insertion.
   */
  public static int insert(Iterator<Obs> new_obss_it, String user,
                           Connection conn, Func<String,String> db_obj_name_adjuster,
                           ProgressDialog prog_dlg)
    throws SQLException, UserCanceledException {

    PreparedStatement obs_seq_pstmt = null;
    PreparedStatement obs_pstmt = null, obsvar_pstmt = null;
    
    try {
      // Realize the object name adjusters, and the timestamp and 'user' expressions.
      String obs_sname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("S_Observation") : "S_Observation";
      String obs_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation") : "Observation";
      String obsvar_tname = db_obj_name_adjuster != null ? db_obj_name_adjuster.apply("Observation_Variable") : "Observation_Variable";
      String now_ts = SQLUtils.jdbcTimeStampStringFromDate(new Date());
      // The user name and timestamp are built into the statement text once, so every row inserted
      // by this call shares the same creation timestamp and creator.
      String user_literal = user != null ? "'" + SQLUtils.escapeQuotes(user) + "'". toString() : "NULL";
      
      int obs_count = 0;
      obs_seq_pstmt = conn.prepareStatement("SELECT " + obs_sname + ".nextval FROM DUAL");
      obs_pstmt = conn.prepareStatement("INSERT INTO " + obs_tname + " " +
                                        "(studyid, domainCode, obsid, creationDate, createdBy) " +
                                        "VALUES(?,?,?," + now_ts + "," + user_literal + ")");
      obsvar_pstmt = conn.prepareStatement("INSERT INTO " + obsvar_tname + " " +
                                        "(obsid, varName, varValue) " +
                                        "VALUES(?,?,?)");
      int MIN_OBS_STMTS_PER_BATCH = 100, pending_obs_stmt_count = 0, pending_obsvar_stmt_count = 0;
      while (new_obss_it.hasNext()) {
        Obs obs = new_obss_it.next();

        // Obtain the id of the observation.
        long obsid = (obs.getObsId() != -1) ? obs.getObsId() : SQLUtils.fetchSingleLong(obs_seq_pstmt); 

        // Use this id to create the statement for the observation itself:        
        obs_pstmt.setLong(1, obs.getStudyId());
        obs_pstmt.setString(2, obs.getDomainCode());
        obs_pstmt.setLong(3, obsid);
        obs_pstmt.addBatch(); pending_obs_stmt_count++; obs_count++;
        // Queue the insertions for the variables of the observation.
        for (String var : obs.getBoundVariables()) {
          obsvar_pstmt.setLong(1, obsid);
          obsvar_pstmt.setString(2, var);
          obsvar_pstmt.setString(3, obs.getVariableValue(var));
          obsvar_pstmt.addBatch();
          pending_obsvar_stmt_count++;
        }
        
        // Count the number of pending insertion statements, and if they exceed 
        // the minimum threshold, do the insertions.
        if (pending_obs_stmt_count >= MIN_OBS_STMTS_PER_BATCH) {
          obs_pstmt.executeBatch();
          pending_obs_stmt_count = 0;
          if (pending_obsvar_stmt_count > 0) {
            obsvar_pstmt.executeBatch();
            pending_obsvar_stmt_count = 0;
          }
        }
        
        // Check whether the user canceled the operation, and report progress, if applicable.
        if (prog_dlg != null) {
          // Cancellation is checked after each obs is queued. Batches still pending at that point
          // are never executed, and whether earlier flushed rows persist depends on the caller's
          // transaction. Progress is posted at 20, 40, 60 … observations.
          if (prog_dlg.isCanceled()) throw new UserCanceledException();
          if (obs_count % 20 == 0) prog_dlg.post("Inserted " + obs_count + " observations."); 
        }
      }
      
      // Handle inserting remaining statements if there are any.
      if (pending_obs_stmt_count > 0) obs_pstmt.executeBatch();
      if (pending_obsvar_stmt_count > 0) obsvar_pstmt.executeBatch();
      
      return obs_count;
    }
    finally {
      if (obs_seq_pstmt != null) obs_seq_pstmt.close();
      if (obs_pstmt != null) obs_pstmt.close();
      if (obsvar_pstmt != null) obsvar_pstmt.close();
    }
}
  
  /**
   * Returns an iterator on the Obs whose field values are populated by the fields of the given query.
   * The obsid, studyid and domaincode of each Obs are taken from the correspondingly named columns of the query.
   * @param obs_qry    A query that retrieves a legal collection of columns for creating Obs objects.
   * @param conn       The connection through which we talk to the database.
   */
  public static Iterator<Obs> getObsIteratorForQuery(String obs_qry, Connection conn)
    throws SQLException {
    // -1 and null mean nothing is forced, so obsid, studyid and domaincode must all come from
    // columns of the query.
    return Obs.getObsIteratorForQuery(obs_qry, -1L, null, conn);
  }
  
  /**
   * Returns an iterator on the Obs whose field values are populated by the fields of the given query.
   * Columns named obsid, studyid and domaincode supply those values; all other columns are variable bindings, labelled
   * by their column labels, with null values omitted.  A forced study id or domain takes priority over the query's
   * studyid or domaincode column.
   * 
   * An exception is thrown during iteration if a row yields no obsid, no study id or no domain.
   * @param obs_qry    A query that retrieves a legal collection of columns for creating Obs objects.
   * @param force_study_id   If not -1, then this studyid will be used for each observation drawn from the results.
   * @param force_dom      If non-null, then this domain will be used for every observation drawn from the results.
   * @param conn           The connection through which we talk to the database.
   */
  public static Iterator<Obs> getObsIteratorForQuery(String obs_qry, final long force_study_id, final Domain force_dom, Connection conn)
    throws SQLException {
    
    // Closure applied to a result-row of the query to generate a new Obs object. 
    Func<ResultSet,Obs> obs_from_curr_row = new Func<ResultSet,Obs>() {
      public Obs apply(ResultSet rs) { 
        try {
          long obsid = -1, studyid = force_study_id;
          Domain dom = force_dom;
          Map<String,String> var_bindings = new HashMap<String,String>();
          ResultSetMetaData rsmd = rs.getMetaData();
          for (int cnum = 1, num_cols = rsmd.getColumnCount(); cnum <= num_cols; cnum++) {
            String cname = rsmd.getColumnName(cnum);
            // Meta columns are matched case-insensitively by column name, while variable bindings
            // are keyed by column label. An aliased variable column therefore binds under its
            // alias.
            if (cname.equalsIgnoreCase("obsid")) {
              obsid = rs.getLong(cnum);
              // getLong returns 0 for SQL NULL, so wasNull() is needed to restore the -1 sentinel.
              if (rs.wasNull()) obsid = -1;
            }
            else if (cname.equalsIgnoreCase("studyid")) {
              // We only take the study id from the row if no study id was forced by the caller.
              if (force_study_id == -1) {
                studyid = rs.getLong(cnum);
                if (rs.wasNull()) studyid = -1;
              }
            }
            else if (cname.equalsIgnoreCase("domaincode")) {
              // We only take the domain from the row if no domain was forced by the caller.
              if (force_dom == null) {
                String dom_code = rs.getString(cnum);
                if (dom_code != null) dom = Domain.fromCode(dom_code);
              }
            }
            else { 
              String var = rsmd.getColumnLabel(cnum);
              String val = rs.getString(cnum);
              // Unlike load, null values are left unbound here, so getBoundVariables lists only
              // variables that had a value in the row.
              if (val != null) var_bindings.put(var,val);
            }
          }
          // These checks give specific messages for missing meta values; the Obs constructor would
          // reject only a missing study id or domain.
          if (obsid == -1) throw new IllegalArgumentException("Null obsid enountered in obs iteration from query.");
          if (studyid == -1) throw new IllegalArgumentException("Null studyid enountered in obs iteration from query.");
          if (dom == null) throw new IllegalArgumentException("Null domain enountered in obs iteration from query.");
          return new Obs(obsid, studyid, dom, var_bindings);
        }
        catch (SQLException se) {
          // Func.apply cannot throw checked exceptions, so SQL errors surface as unchecked
          // RuntimeExceptions during iteration.
          throw new RuntimeException("Wrapped ResultSet threw exception during iteration: " + se);
        }
      }
    }; // End, Obs-from-current-row return function.     
    return SQLUtils.queryResultsIterator(obs_qry, obs_from_curr_row, conn);
  }
  
  /**
   * Returns the distinct observed value tuples for the given variables in the given domain. 
   * @param vars        The variables for which we want values, in the order of desired column appearance in the result.
   * @param dom         The domain from which we draw observations.
   * @param study_ids    If non-null, constrain the values to observations on particular studies.
   * @param db_obj_name_adjuster If non-null, renames the tables and views names in the query when the tables in the schema are adapted
   *                        for some application.  Takes the default schema-based name as an argument. 
   * @param conn        The connection through which we talk to the database.
   * @return            The collection of observed distinct value tuples for the variables in the domain.
   *                    If a value does not appear for the corresponding variable, it will be represented by a null value in the tuple.
   *                    BEWARE: SQL NULL values CANNOT be distinguished from Java null interpretations of omitted values. 
   *                    
   */
  public static Collection<List<String>> getDistinctValueTuples(List<Variable> vars, Domain dom, Set<Long> study_ids,
                                                                Func<String,String> db_obj_name_adjuster,
                                                                Connection conn)
    throws SQLException {
    List<List<String>> tuples = new ArrayList<List<String>>();
    // Build the big query for the domain.
    String dom_qry = Obs.getObsQuery(vars, study_ids, dom, null, null, false, false, false, true, false, null, db_obj_name_adjuster); 
    // Process the output tuples by adding their contents in order.
    Statement stmt = null; ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(dom_qry);
      while (rs.next()) {
        List<String> vals_tuple = new ArrayList<String>();
        // Only the first vars.size() columns are read; they hold the variable values in the order
        // of vars.
        for (int cnum = 1; cnum <= vars.size(); cnum++) 
          vals_tuple.add(rs.getString(cnum));
        tuples.add(vals_tuple);
      }
      return tuples;
    }
    finally {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();      
    }
  }
  
  /**
   * Given a set of observations, returns a map from domain codes to subsets of that set that lie in that domain.
   */
  public static Map<String,Set<Obs>> byDomainCode(Set<Obs> obss) {
    Map<String,Set<Obs>> obss_by_domcode = new HashMap<String,Set<Obs>>();
    for (Obs o : obss) {
      // Each set keeps one Obs per obsid, because Obs equality is by id alone.
      Set<Obs> obss_for_dom = obss_by_domcode.get(o.getDomainCode());
      if (obss_for_dom == null) obss_by_domcode.put(o.getDomainCode(), obss_for_dom = new HashSet<Obs>());
      obss_for_dom.add(o);
    }
    return obss_by_domcode;
  }
  
  /**
   * Given a set of observations, returns a map from domains to subsets of that set that lie in that domain.
   */
  public static Map<Domain,Set<Obs>> byDomain(Set<Obs> obss) {
    Map<Domain,Set<Obs>> obss_by_dom = new HashMap<Domain,Set<Obs>>();
    for (Obs o : obss) {
      Set<Obs> obss_for_dom = obss_by_dom.get(o.getDomain());
      if (obss_for_dom == null) obss_by_dom.put(o.getDomain(), obss_for_dom = new HashSet<Obs>());
      obss_for_dom.add(o);
    }
    return obss_by_dom;
  }
  
  /**
   * Given a set of observations, returns a map from study ids to subsets of that set that lie in that study.
   */
  public static Map<Long,Set<Obs>> byStudyId(Set<Obs> obss) {
    Map<Long,Set<Obs>> obss_by_studyid = new HashMap<Long,Set<Obs>>();
    for (Obs o : obss) {
      Set<Obs> obss_for_study = obss_by_studyid.get(o.getStudyId());
      if (obss_for_study == null) obss_by_studyid.put(o.getStudyId(), obss_for_study = new HashSet<Obs>());
      obss_for_study.add(o);
    }
    return obss_by_studyid;
  }
  
  /**
   * Given a set of observations, returns a map from pairs <studyid, domain> to the set of obs in that study-domain.
   */
  public static Map<Pair<Long,Domain>,Set<Obs>> byStudyDomain(Set<Obs> obss) {
    Map<Pair<Long,Domain>,Set<Obs>> obs_by_studydom = new HashMap<Pair<Long,Domain>,Set<Obs>>();
    // The per-domain sets from byDomain are stored directly as values, without copying.
    Map<Long,Set<Obs>> obss_by_studyid = Obs.byStudyId(obss); // Partition the obs by studyid,
    for (Long study_id : obss_by_studyid.keySet()) { // Then for each set obs with that studyid, partition the obs by domain.
      Map<Domain,Set<Obs>> study_obss_by_dom = Obs.byDomain(obss_by_studyid.get(study_id));
      for (Domain dom : study_obss_by_dom.keySet()) 
        obs_by_studydom.put(Pair.make(study_id, dom), study_obss_by_dom.get(dom));
    }
    return obs_by_studydom;
  }
  
  /**
   * Obs that share an id, including all unsaved ones with -1, contribute a single id.
   */
  public static Set<Long> toIds(Set<Obs> obss) {
    Set<Long> obsids = new HashSet<Long>();
    for (Obs o : obss)
      obsids.add(o.getObsId());
    return obsids;
  }
    
  /**
   * Returns a string that embeds a variable name in the construct \0{varname}\0 which can be used to escape
   * a variable name embedded in another string.
   * @param varname The variable name being escaped in this way.
   */
  public static String escapeVariableName(String varname) {
    // For example, "AGE" becomes "\0{AGE}\0". The markers contain NUL characters, which do not
    // otherwise occur in SQL text.
    return VARNAME_ESCAPE_HEAD + varname + VARNAME_ESCAPE_TAIL;
  }
  /**
   * Returns the set of variable names that occur surrounded by escape marker strings in a string.
   * REQUIRED: no nested or unmatched escape markers occur.
   * @param str The string to scan for escaped names.
   * @return The possibly empty set of names that occur.
   */
  public static Set<String> getVariableNamesEscapedIn(String str) {
    Set<String> var_names = new HashSet<String>();
    int next_search_ix = 0;
    while (next_search_ix < str.length()) {
      int escape_head_ix = str.indexOf(VARNAME_ESCAPE_HEAD, next_search_ix);
      if (escape_head_ix != -1) {
        // A head marker with no matching tail makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException. A name therefore cannot contain the tail marker.
        int escape_tail_ix = str.indexOf(VARNAME_ESCAPE_TAIL, escape_head_ix + VARNAME_ESCAPE_HEAD.length());
        var_names.add(str.substring(escape_head_ix + VARNAME_ESCAPE_HEAD.length(), escape_tail_ix));
        // Scanning resumes after the tail. "\0{AGE}\0 > 5 AND \0{SEX}\0 = 'F'" yields {AGE, SEX},
        // and a name repeated in the string is collected once.
        next_search_ix = escape_tail_ix + VARNAME_ESCAPE_TAIL.length();
      }
      else
        break;  // No more escaped var names in the string.
    }
    return var_names;
  }
  
  /**
   * The default function for naming the output columns of variables.
   */
  public static Func2<String,Integer,String> getDefaultOutputColumnNamingFunction() { return DEFAULT_COL_NAMING_FUN; } 
}
