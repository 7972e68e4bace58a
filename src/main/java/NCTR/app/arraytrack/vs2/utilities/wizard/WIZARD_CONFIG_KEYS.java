/*
 * Names the values a wizard session saves and restores.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

public enum WIZARD_CONFIG_KEYS {
	UserName, ExpID, SimpleToxTableFilePath, DataFilePath, WizardStatus, CurPageName, IsImportingDone;
}
