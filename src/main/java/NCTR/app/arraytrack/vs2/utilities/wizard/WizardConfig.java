/*
 * Holds the wizard's session values, one string per WIZARD_CONFIG_KEYS entry, and reads or writes
 * them as "key=value" text lines. Every key starts as "" and goes back to "" when cleared. Reading
 * a file overwrites only the keys it names, and a validity flag is stored alongside without being
 * used by the reading or writing.
 */
package NCTR.app.arraytrack.vs2.utilities.wizard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Set;

/**
 * WizardConfig is a set of methods to write or read configuration file
 * 
 */
public final class WizardConfig {

	/**
	 * EnumMap iterates in enum declaration order, so saved files always list UserName first and
	 * IsImportingDone last.
	 */
	private EnumMap<WIZARD_CONFIG_KEYS, String> configItems = new EnumMap<WIZARD_CONFIG_KEYS, String>(
			WIZARD_CONFIG_KEYS.class);

	private boolean isConfigValid;

	public WizardConfig() {
		isConfigValid = true;
		init();
	}

	public String getConfigItem(WIZARD_CONFIG_KEYS key) {
		return configItems.get(key);
	}

	/**
	 * A null key is ignored, because EnumMap rejects null keys.
	 */
	public void setConfigItem(WIZARD_CONFIG_KEYS key, String value) {
		if (key != null)
			configItems.put(key, value);
	}

	public void clearConfigItems() {
		configItems.clear();
		init();
	}

	/**
	 * Save the information already filled up to a configuration file.
	 * 
	 * @throws IOException
	 */
	public void saveToFile(File f) throws IOException {

		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		// write each key-value pair as one "key=value" line

		Set<WIZARD_CONFIG_KEYS> set = configItems.keySet();
		Iterator<WIZARD_CONFIG_KEYS> it = set.iterator();
		String value = null;
		while (it.hasNext()) {
			WIZARD_CONFIG_KEYS key = it.next();

			value = getConfigItem(key);

			// Skips keys whose value is null, so such keys are left out of the file.
			if (value instanceof String) {
				bw.write(key.toString() + "=" + value);
				bw.write('\n');
			}

		}
		bw.close();

	}

	/**
	 * Reads "key=value" lines from the configuration file and sets the
	 * matching config items.
	 */
	public void openFile(File f) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(f)));
		String line;

		while ((line = br.readLine()) != null) {

			if (line.indexOf("=") != -1) {

				// Splits at the first '=', so "DataFilePath=a=b" stores "a=b". Lines without '='
				// are skipped.
				String field = line.substring(0, line.indexOf("="));
				String val = line.substring(line.indexOf("=") + 1);

				Set<WIZARD_CONFIG_KEYS> set = configItems.keySet();

				Iterator<WIZARD_CONFIG_KEYS> it = set.iterator();

				while (it.hasNext()) {

					WIZARD_CONFIG_KEYS key = it.next();

					// Key names match without regard to case, so "expid=42" sets ExpID to "42";
					// unknown names are ignored.
					if (key.toString().equalsIgnoreCase(field)) {

						setConfigItem(key, val);
					}
				}

			}
		}
		br.close();

	}

	/**
	 * Puts "" under every key, so getConfigItem returns "" rather than null for values never set.
	 */
	private void init() {
		for (WIZARD_CONFIG_KEYS key : WIZARD_CONFIG_KEYS.values()) {

			setConfigItem(key, "");
		}
	}

	public boolean isConfigValid() {
		return isConfigValid;
	}

	public void setConfigValid(boolean isConfigValid) {
		this.isConfigValid = isConfigValid;
	}

}
