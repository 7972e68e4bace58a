package NCTR.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The table model associated with the table of privileges
 * maintained by the PrivsDialog.<br><br>
 * 
 * The table rows contain each user's name in the first column, 
 * and then all their privileges in each column indicated by a 
 * checkbox.
 * 
 */
class PrivsDialogTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	// Our data
	Map<String, List<String>> allUserPrivs;

	// A list of all user names
	List<String> userNames;
	
	/**
	 * Constructor.
	 * @param user_privs A Map of username -> privileges. First column is made of
	 * 			the usernames.  Each subsquent column is a privilege column, with  
	 * 			the column name equal to the string in priv_types.  For every 
	 * 			privilege in the columns, that column checkbox will be checked for
	 *          that user name.
	 * @param priv_types The set of privileges that are possible in the table.
	 */
	public PrivsDialogTableModel(Map<String, List<String>> user_privs, List<String> priv_types) {
		// Not copied: the model edits the dialog's map directly.
		allUserPrivs = user_privs;
		privTypes = priv_types;
		// Row order comes from this sorted list of keys, not from the map's order;
		// PrivsDialog.scrollToUser depends on the sorting.
		userNames = new ArrayList<String>(allUserPrivs.keySet());
		Collections.sort(userNames);
	}

	// the names of the user privileges
	List<String> privTypes;
	
	/**
	 * @return The number of users in the table.
	 */
	@Override
	public int getRowCount() {
		return userNames.size();
	}

	/**
	 * @return One column for the usernames and one for each privilege type.
	 */
	@Override
	public int getColumnCount() {
		return 1 + privTypes.size();
	}

	/**
	 * @return "User" for the usernames column or the privilege names for the
	 * 	 	   remaining columns.
	 */
	@Override
	public String getColumnName(int cix) {
		return cix == 0 ? "User" : privTypes.get(cix-1);
	}
	
	@Override
	public Class<?> getColumnClass(int cix) {
		// Boolean columns make JTable draw and edit those cells as checkboxes.
		return cix == 0 ? String.class : Boolean.class;
	}

	/**
	 * @return The username for the first column and then for each of the
	 * 		   remaining columns return Boolean.TRUE if the privilege type
	 * 		   in that column appears in the Map associated with the user name
	 * 		   in the first column
	 */
	@Override
	public Object getValueAt(int rix, int cix) {
		String user_name = userNames.get(rix);
		if (cix == 0) return user_name;
		List<String> privs = allUserPrivs.get(user_name);
		// A null list means no privileges, so every box is unchecked.
		if (privs == null) return new Boolean(false);
		return new Boolean(privs.contains(privTypes.get(cix-1)));
	}

	/**
	 * This doesn't actually set the value we are editing but just adds or removes the
	 * privilege from the Map associated with the user name in the first column.
	 */
	@Override
	public void setValueAt(Object val, int rix, int cix) {
		// Only reached for privilege columns, since column 0 is not editable; cix-1 maps the
		// column to privTypes.
		boolean priv_on = ((Boolean) val).booleanValue();
		String user_name = userNames.get(rix);
		String priv_type = privTypes.get(cix-1);
		List<String> privs = allUserPrivs.get(user_name);
		if (privs == null) {
			// Unchecking a user with a null list has nothing to remove. The fixed-size list from
			// Arrays.asList is never changed in place, because the next toggle copies it first.
			if (priv_on) allUserPrivs.put(user_name, Arrays.asList(new String[] { priv_type }));
		}
		else {
			// The list is always replaced with a fresh copy, never edited, so lists shared with
			// the caller's original map stay unchanged. Unchecking the last privilege leaves an
			// empty list rather than null.
			List<String> new_privs = new ArrayList<String>(privs);
			if (priv_on) new_privs.add(priv_type);
			else new_privs.remove(priv_type);
			allUserPrivs.put(user_name, new_privs);
		}
	}

	@Override
	public boolean isCellEditable(int rix, int cix) {
		if (cix == 0) return false;
		return true;
	}
	
	/**
	 * Adds a new user to the Map of users and the table
	 * @param new_user_name The new user that is added if they currently don't
	 * 		  exist in the table
	 * @param perms The permissions assigned a new user if it is added.  If null
	 * 		  or empty, then no permissions are added for the new user.
	 * @return The table row of the new_user_name.
	 */
	public int addUser(String new_user_name, List<String> perms) {
		// A name already present is not added again, but its row is still returned so the dialog
		// can scroll to it.
		if (!userNames.contains(new_user_name)) {
			if (perms == null || perms.size() == 0) allUserPrivs.put(new_user_name, null);
			else allUserPrivs.put(new_user_name, new ArrayList<String>(perms));
			userNames.add(new_user_name);
			// Re-sorting keeps rows alphabetical, and the index is taken afterwards. For example,
			// adding "BOB" to ALICE, CAROL returns row 1.
			Collections.sort(userNames);
		}
		fireTableDataChanged();
		return userNames.indexOf(new_user_name);
	}
}
