/*
 * Keeps one string value for every SNP_CONFIG_KEYS constant and saves or loads them as key=value
 * text lines. The constructor and clearConfigItems both run init, which puts an empty string under
 * every key, so a lookup returns "" rather than null unless null was set explicitly. saveToFile
 * writes the keys in enum order. openFile reads the lines back, matching the text before the first
 * '=' to key names without regard to case. getValidConfigSet exports the non-null values that are
 * not on a caller's exclusion list, and isConfigValid is a flag that only its setter changes.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;

public class SNP_Config {
    public static final String CONFIG_FILE_NAME_EXTENSION = "sconf";

	public static final String GENOTYPES_SAMPLE_AT_ROWS = "Genotypes_Sample_At_Rows";
	public static final String GENOTYPES_SAMPLE_AT_COLS = "Genotypes_Sample_At_Cols";
  
	/**
	 * EnumMap iterates in the enum's declaration order, so saved files always list keys in that
	 * order.
	 */
	private EnumMap<SNP_CONFIG_KEYS, String> configItems 
			= new EnumMap<SNP_CONFIG_KEYS, String>(SNP_CONFIG_KEYS.class);
  private boolean isConfigValid = true;
	
	public SNP_Config() {
		this.init();
	}
	
	public String getConfigItem(SNP_CONFIG_KEYS key) {
		return configItems.get(key);
	}
	
	public void setConfigItem(SNP_CONFIG_KEYS key, String value) {
		// EnumMap rejects null keys with NullPointerException, so they are dropped here; a null
		// value is still stored.
		if (key == null) return; 
		this.configItems.put(key, value);
	}
	
	public void clearConfigItems() {
		configItems.clear();
		// Refilling after clear restores the invariant that every key is present with at least "".
		this.init();
	}
	
	public void saveToFile(File f) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
				
		Iterator<SNP_CONFIG_KEYS> it = configItems.keySet().iterator();
		SNP_CONFIG_KEYS key;
		Object value = null;
		while (it.hasNext()) {
			key = it.next();
			value = getConfigItem(key);
			// A key whose value was set to null fails this test and is left out of the file.
			if (value instanceof String) {
				bw.write(key.toString() + "=" + (String) value);
				bw.write('\n');
			}
		}
		
		bw.close();
	}
	
	public void openFile(File f) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		
		String val;
		String field, line;
		while ((line = br.readLine()) != null) {
			// Lines without '=' are ignored; the split is at the first '=', so "k=a=b" gives field
			// "k" and value "a=b".
			if (line.indexOf("=") != -1) {
				field = line.substring(0, line.indexOf("="));
				val = line.substring(line.indexOf("=") + 1);
				
				// Unknown field names match no key and are ignored; keys absent from the file keep
				// their current values.
				Iterator<SNP_CONFIG_KEYS> it = configItems.keySet().iterator();
				SNP_CONFIG_KEYS key;
				while (it.hasNext()) {
					key = it.next();
					if (key.toString().equalsIgnoreCase(field)) {
						setConfigItem(key, val);
					}
				}
			}
		}		
	}
	
	/**
	 * invalidVals must be non-null; passing a list that contains "" drops every key still at its
	 * initial empty value.
	 */
	public Hashtable<String, String> getValidConfigSet(ArrayList<String> invalidVals) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		SNP_CONFIG_KEYS key;
		String val;
		 
		Iterator<SNP_CONFIG_KEYS> it = configItems.keySet().iterator();
		while (it.hasNext()) {
			key = it.next();
			val = getConfigItem(key);
			if (val != null) {
				if (!invalidVals.contains(val)) {
					ht.put(key.toString(), val);	
				}
			}
		}		
		return ht;
	}
	
	private void init() {
		for (SNP_CONFIG_KEYS key : SNP_CONFIG_KEYS.values()) {
			setConfigItem(key, "");
		}
	}

  /**
   * Defaults to true; nothing in this class clears it except the setter.
   */
  public boolean isConfigValid() {
    return isConfigValid;
  }

  public void setConfigValid(boolean isConfigValid) {
    this.isConfigValid = isConfigValid;
  }
}
