/*
 * Names a correlation method by the SQL function to call, a display name used by toString, and an
 * optional extra significance argument.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import java.util.ArrayList;
import java.util.List;

public class CorrelationMethod {
	String sqlFunction;
	String methodName;
	String sigSupplArg;

	public CorrelationMethod(String sql_func, String name, String sig_suppl_arg) {
		sqlFunction = sql_func;
		methodName = name;
		sigSupplArg = sig_suppl_arg;
	}
	
	public String getSQLFunction() {
		return sqlFunction;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
	public String getSignficanceArg() {
		return sigSupplArg;
	}
	
	public String toString() {
		return methodName;
	}

	/**
	 * Builds a new list on every call. Pearson uses CORR with a null argument, while Spearman
	 * (CORR_S) and Kendall (CORR_K) both carry TWO_SIDED_SIG, an argument those Oracle functions
	 * accept to return a two-sided significance.
	 */
	public static List<CorrelationMethod> getCommmonMethods() {
		List<CorrelationMethod> methods = new ArrayList<CorrelationMethod>();
		methods.add(new CorrelationMethod("CORR", "Pearson Correlation (Parametric)", null));
		methods.add(new CorrelationMethod("CORR_S", "Spearman rho correlation (Non-Parametric)", "TWO_SIDED_SIG"));
		methods.add(new CorrelationMethod("CORR_K", "Kendall tau-b correlation (Non-Parametric)", "TWO_SIDED_SIG"));
		return methods;
	}
}
