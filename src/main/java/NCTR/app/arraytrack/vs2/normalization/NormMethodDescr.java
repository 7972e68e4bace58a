/*
 * Describes one normalization method using its attributes from the Normmethod table, plus the
 * user's parameter values once a copy is made with the second constructor. The static query builds
 * a WHERE clause from the channel and background requirements and turns each row into a
 * descriptor. It skips rows whose short description ends in EXPERIMENTAL unless the user is a
 * developer, and moves the default method to the front. getParamValuesDescription turns the
 * parameter map into a short label, so it needs a descriptor built by the copy constructor.
 */
package NCTR.app.arraytrack.vs2.normalization;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Provides access to the attributes of Normalization methods.
 * Normalization method attributes are stored in the database,
 * in the NormMethod table.
 * The parameter values (supplied by the user) are also held in this object.
 */
public class NormMethodDescr {
    protected String methodName;
    protected String methodShortDescr;
    protected String unqualifiedMethodImplClass;
    protected String methodLongDescr;      
    protected boolean appliesToOneChannelData;      
    protected boolean appliesToTwoChannelData;    
    protected boolean needsBackground;
    protected boolean usesAuxiliaryDatasets;
    /**
     * Raw text of the params column, kept unparsed as read from the database.
     */
    protected String defaultParamsString;
    /**
     * Set only by the copy constructor; it stays null on descriptors built from database rows.
     */
    protected Map<String, Object> paramValues;
    
    public NormMethodDescr(String method_name, String method_short_descr, String method_long_descr,
		String method_impl_class, boolean applies_to_one_ch_data,
		boolean applies_to_two_ch_data, boolean needs_background,
		boolean uses_auxiliary_datasets, String default_params_str) {
	methodName = method_name;
	methodShortDescr = method_short_descr;
	unqualifiedMethodImplClass = method_impl_class;
	methodLongDescr = method_long_descr;
	appliesToOneChannelData = applies_to_one_ch_data;
	appliesToTwoChannelData = applies_to_two_ch_data;
	needsBackground = needs_background;
	usesAuxiliaryDatasets = uses_auxiliary_datasets;
	defaultParamsString = default_params_str;
    }
    
    /**
     * The parameter map is stored by reference, so later changes to it by the caller show through
     * paramValues().
     */
    public NormMethodDescr(NormMethodDescr o, Map<String, Object> param_values) {
	methodName = o.methodName;
	methodShortDescr = o.methodShortDescr;
	unqualifiedMethodImplClass = o.unqualifiedMethodImplClass;
	methodLongDescr = o.methodLongDescr;
	appliesToOneChannelData = o.appliesToOneChannelData;
	appliesToTwoChannelData = o.appliesToTwoChannelData;
	needsBackground = o.needsBackground;
	usesAuxiliaryDatasets = o.usesAuxiliaryDatasets;
	defaultParamsString = o.defaultParamsString;
	paramValues = param_values;
    }
    
    /**
     * Whatever renders this descriptor as text shows the short description.
     */
    public String toString() {
	return methodShortDescr;
    }
    
    public String methodName() {
	return methodName;
    }
    
    public String methodShortDescr() {
	return methodShortDescr;
    }
    
    public String unqualifiedMethodImplClassName() {
	return unqualifiedMethodImplClass;
    }
    
    public String methodLongDescr() {
	return methodLongDescr;
    }
    
    public boolean appliesToOneChannelData() {
	return appliesToOneChannelData;
    }

    public boolean appliesToTwoChannelData() {
	return appliesToTwoChannelData;
    }

    public boolean usesAuxiliaryDatasets() {
	return usesAuxiliaryDatasets;
    }
    
    public boolean needsBackground() {
	return needsBackground;
    }
    
    public String defaultParamsString() {
	return defaultParamsString;
    }
    
    public Map<String, Object> paramValues() {
	return paramValues;
    }
    
    /**
     * Returns a string describing the parameter labels and the parameter values supplied
     * by the user.
     */
    public String getParamValuesDescription() {
	// Records each abbreviation already emitted, so two parameters with the same initials don't
	// both print the same label.
	Set<String> used_param_abbrevs = new HashSet<String>();
	StringBuilder buf = new StringBuilder();
	Iterator i = paramValues.keySet().iterator();
	boolean first = true;
	while (i.hasNext()) {
	    String param_name = (String)i.next();
	    // Abbreviate the parameter name, if needed
	    String abbrev_param_name = param_name.replaceAll("(\\s|^)(.)(\\S)*", "$2");
	    // The regex above keeps the first character of each whitespace-separated word, so
	    // "subtract backgrounds" becomes "sb" and "include flagged spots" becomes "ifs". If that
	    // abbreviation was already used, the full name is printed instead, and the full name is
	    // also recorded.
	    if (used_param_abbrevs.contains(abbrev_param_name)) {
		abbrev_param_name = param_name;
	    }
	    used_param_abbrevs.add(abbrev_param_name);
	    
	    // Abbreviate the parameter value, if appropriate
	    Object val = paramValues.get(param_name);
	    // If the param value is a Boolean string, abbreviate it
	    if (val != null) {
		// Only the exact strings "Yes" and "No" are shortened. Any other value, including null, is
		// printed through string concatenation, so a null prints as "null".
		if (val.equals("Yes")) {
		    val = "Y";
		} else if (val.equals("No")) {
		    val = "N";
		}
	    }
	    
	    if (!first) {
		buf.append(",");
	    } else {
		first = false;
	    }
	    // Pairs are joined by commas in the map's key iteration order, giving output such as
	    // "sb=Y,ifs=N".
	    buf.append(abbrev_param_name + "=" + val);
	}
	return buf.toString();
    }
    
    /**
     * Used by the method selection panel to obtain a list of normalization method descriptors
     * that are applicable to one and/or two channel data.
     *
     * @param default_method_name if not null, the method with this name will be the first
     * method in the resulting list.
     */
    public static List<NormMethodDescr> getApplicableDescrsFromDatabase(String default_method_name,
		boolean must_apply_to_one_channel_data, boolean must_apply_to_two_channel_data, 
		boolean can_require_background) throws SQLException {
	List<NormMethodDescr> norm_method_descrs = new ArrayList<NormMethodDescr>(20);
	Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
	Statement stmt = conn.createStatement();
	try {
	    // Each requested restriction is added with WHERE if it comes first and with AND after
	    // that. With both channel flags set and background not allowed, the result is "WHERE
	    // applicableOnOneChannelData = 'Y' AND applicableOnTwoChannelData = 'Y' AND
	    // needsBackground = 'N'".
	    StringBuilder restrictions_buf = new StringBuilder();
	    if (must_apply_to_one_channel_data) {
		restrictions_buf.append("WHERE applicableOnOneChannelData = 'Y'");
	    }
	    if (must_apply_to_two_channel_data) {
		if (restrictions_buf.length() > 0) {
		    restrictions_buf.append(" AND ");
		} else {
		    restrictions_buf.append("WHERE ");
		}
		restrictions_buf.append("applicableOnTwoChannelData = 'Y'");
	    }
	    if (!can_require_background) {
		if (restrictions_buf.length() > 0) {
		    restrictions_buf.append(" AND ");
		} else {
		    restrictions_buf.append("WHERE ");
		}
		restrictions_buf.append("needsBackground = 'N'");
	    }
	    ResultSet rs = stmt.executeQuery("SELECT methodName, methodshortdescr, methodlongdescr, javaClassname, " +
			"applicableOnOneChannelData, applicableOnTwoChannelData, needsBackground, " +
			"usesAuxDatasets, params\n" +
			"FROM Normmethod "
			+ restrictions_buf + "ORDER BY displayorder");
	    while (rs.next()) {
		// Columns are read by position, so the order of these reads must match the SELECT list
		// exactly.
		int col_num = 1;
		String method_name = rs.getString(col_num++);
		String method_short_descr = rs.getString(col_num++);
		String method_long_descr = rs.getString(col_num++);
		String java_class_name = rs.getString(col_num++);
		// These three flags call equals on the column value, so a NULL there throws
		// NullPointerException. usesAuxDatasets compares the other way round, so a NULL reads as
		// false.
		boolean applies_to_one_ch_data = rs.getString(col_num++).equals("Y");
		boolean applies_to_two_ch_data = rs.getString(col_num++).equals("Y");
		boolean needs_background = rs.getString(col_num++).equals("Y");
		boolean uses_auxiliary_datasets = "Y".equals(rs.getString(col_num++));
		String params_str = rs.getString(col_num++);
		NormMethodDescr method_descr = new NormMethodDescr(method_name, method_short_descr, method_long_descr, java_class_name, 
			applies_to_one_ch_data, applies_to_two_ch_data, needs_background, uses_auxiliary_datasets, params_str);
		// Hide development methods from users
		if (method_descr.methodShortDescr().endsWith("EXPERIMENTAL")) {
		    if (!ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper()) {
			continue;
		    }
		}
		// If a default norm method name is specified, put this first in the list
		if (default_method_name != null && method_descr.methodName().equals(default_method_name)) {
		    // Inserting at index 0 puts the default method first. If several rows share that name,
		    // the last one read ends up in front.
		    norm_method_descrs.add(0, method_descr);
		} else {
		    norm_method_descrs.add(method_descr);
		}
	    }
	    return norm_method_descrs;
	} finally {
	    // Only the statement is closed here, and JDBC closes its result set with it; the shared
	    // connection is left open.
	    stmt.close();
	}
    }
}
