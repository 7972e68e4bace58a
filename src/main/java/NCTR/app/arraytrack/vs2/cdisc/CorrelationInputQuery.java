/*
 * Mutable holder pairing a query string with its subject, study id, value and other column names.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import java.util.List;

class CorrelationInputQuery {
	public String query;
	public String subjectIdColName;
	public String studyIdColName;
	public String valueColName;
	public List<String> corrGenColNames;
}
