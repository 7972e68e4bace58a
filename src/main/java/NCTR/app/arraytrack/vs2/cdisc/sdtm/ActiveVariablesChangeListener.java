/*
 * Callback that receives an event whenever a domain's active variables change.
 */
package NCTR.app.arraytrack.vs2.cdisc.sdtm;

public interface ActiveVariablesChangeListener {
	public void activeVariablesChanged(ActiveVariablesChangeEvent event);
}
