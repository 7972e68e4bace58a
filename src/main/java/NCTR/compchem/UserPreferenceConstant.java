/*
 * Holds shared string constants: an application directory name, property names for connection
 * strings, server locations and a default login user id, and labels for two log export commands.
 */
package NCTR.compchem;

public class UserPreferenceConstant {
	/**
	 * Only APP_DIR_NAME is final; the other fields are static but not final, so any code in this
	 * package or a subclass can reassign them at runtime.
	 */
	protected final static String APP_DIR_NAME = "ArrayTrack";

	protected static String MAIN_CONNECT_STRING_PROPERTY_NAME = "main connect string";
	protected static String PATHWAY_CONNECT_STRING_PROPERTY_NAME = "pathway connect string";
	protected static String SNPTRACK_CONNECT_STRING_PROPERTY_NAME = "snptrack connect string";
	protected static String IPA_URL_PROPERTY_NAME = "IPA url";
	protected static String PATHART_SERVER_URL_PROPERTY_NAME = "pathart server url";
	protected static String BIOC_SHARED_LOCATION_PROPERTY_NAME = "rserver url";
	protected static String KEYMOLNET_SERVER_URL_PROPERTY_NAME = "keymolnet server url";
	protected static String DEFAULT_PROMPTED_LOGIN_USERID_PROPERTY_NAME = "default_login_userid";

	protected static String EXPORT_TTESTANOVA_LOG_CMD = "T-test/ANOVA Log";
	protected static String EXPORT_SIGNIFICANTGENELIST_LOG_CMD = "Significant Gene List Log";

	/**
	 * Property name for the local bioc parent directory
	 */
	public static String LOCAL_BIOC_PARENT_DIR_PROPERTY_NAME = "local bioc parent dir";
}
