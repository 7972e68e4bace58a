package NCTR.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog with a table that maintains and displays a table of privileges for
 * users.  Each row of the table is a username and their privileges are displayed in
 * a column for each privilege indicated by a checkbox.  The user can check or uncheck
 * each privilege for a user to indicate whether they should have the privilege or not.  The
 * current list of checkbox column names are specified in the dialog's constructor. 
 * A text field at the top of the dialog allows
 * the user to type a new username and add the user to the table.  The current setting of
 * the table is retrieved from the PrivsDialog object with the
 * getUserPrivilegesMap() method.  The wasAccepted() method indicates if the
 * user selected OK on the dlg or cancelled it.
 */
public class PrivsDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds a copy of the caller's map and is shared by reference with the table model, so every
	 * checkbox change and every added user lands here directly.
	 */
	Map<String, List<String>> allUserPrivs;
	
	// Widgets we need to keep a reference to
	JTextField userNameText;
	JTable usersTable;
	
	// this is set to false by the constructor and to true by the OK button
	boolean wasAccepted;
	
	// this is the model for the table that is built 
	PrivsDialogTableModel tableModel;
	
	// the privileges given by default to a newly added user, or null if none
	List<String> newUserDefaultPrivs;
	
	/**
	 * Constructor.  
	 * @param fr The dialog's parent Frame
	 * @param title The title of the dialog window
	 * @param all_priv_types The set of privileges that are possible.  Each table
	 * 			column is a checkbox with the column name equal to the string in
	 * 			all_priv_types.
	 * @param initial_user_privs A Map of username -> privileges.  A username with a
	 * 			null list of privileges is displayed with no privileges checked.
	 * @param new_user_default_privs The privileges that are checked by default when 
	 * 			a new user is added to the table.  The user can modify them if they so 
	 * 			choose.
	 */
	public PrivsDialog(Frame fr,
							String title,
							List<String> all_priv_types,
							Map<String, List<String>> initial_user_privs,
							List<String> new_user_default_privs) {
		// Modal, so setVisible(true) blocks until the dialog is disposed; main reads wasAccepted()
		// right after that call for this reason.
		super(fr, title, true);
		if (all_priv_types == null || initial_user_privs == null) 
			throw new IllegalArgumentException("Privilege types or initial_user_privs passed null but is required");
		// Copying keeps added users and replaced privilege lists out of the caller's map. The
		// lists themselves stay shared until the model replaces them.
		allUserPrivs = new HashMap<String, List<String>>(initial_user_privs);
		// An empty default list is kept as null, which addUser treats the same as no privileges.
		if (new_user_default_privs != null && new_user_default_privs.size() > 0) 
			newUserDefaultPrivs = new ArrayList<String>(new_user_default_privs);
		wasAccepted = false;
		
		// build the dlg's main layout
		JPanel new_user_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton new_user_btn = new JButton("Add User");
		userNameText = new JTextField(20);
		ActionListener new_user_al = new ActionListener() {
			@Override public void actionPerformed(ActionEvent ae) {
				// Names are trimmed and uppercased before adding, so " bob" and "BOB" give the
				// same row. Keys from the initial map are used exactly as given.
				String new_user = userNameText.getText().trim().toUpperCase();
				if (new_user.length() > 0) {
					int rix = tableModel.addUser(new_user, newUserDefaultPrivs);
					if (rix != -1) {
						usersTable.scrollRectToVisible(usersTable.getCellRect(rix, 0, true));
						usersTable.getSelectionModel().setSelectionInterval(rix, rix);
					}
				}
			}
		};
		// Each edit of the text moves the table to the first name that sorts at or after the typed
		// text, so the field also works as a search.
		userNameText.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { scrollToUser(); }
			@Override public void removeUpdate(DocumentEvent e) { scrollToUser(); }
			@Override public void changedUpdate(DocumentEvent e) { scrollToUser(); }
		});
		new_user_btn.addActionListener(new_user_al);
		// Pressing Enter in the field adds the user, just like the button.
		userNameText.addActionListener(new_user_al);
		new_user_panel.add(new_user_btn);
		new_user_panel.add(userNameText);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new_user_panel, BorderLayout.NORTH);
		
		// build the user -> privs table
		tableModel = new PrivsDialogTableModel(allUserPrivs, all_priv_types);
		usersTable = new JTable(tableModel);
		getContentPane().add(new JScrollPane(usersTable), BorderLayout.CENTER);
		
		// build the OK/Cancel buttons
		JPanel ok_cancel_panel = new JPanel(new FlowLayout());
		getContentPane().add(ok_cancel_panel, BorderLayout.SOUTH);
		JButton ok_button = new JButton("OK");
		JButton cancel_button = new JButton("Cancel");
		ok_cancel_panel.add(ok_button);
		ok_cancel_panel.add(cancel_button);
		ActionListener ok_cancel_listener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent ae) {
				// Only the OK button sets true. Cancel, or closing the window without either
				// button, leaves wasAccepted false.
				wasAccepted = (ae.getSource() == ok_button);
				dispose();
			}
		};
		ok_button.addActionListener(ok_cancel_listener);
		cancel_button.addActionListener(ok_cancel_listener);		
	}

	/**
	 * We override only to set the default window size
	 */
	@Override
	public void setVisible(boolean vis) {
		// The size is reset each time the dialog is shown, so a resize by the user does not carry
		// over to the next showing.
		if (vis) setSize(new Dimension(650, 400));
		super.setVisible(vis);
	}
	
	/** 
	 * @return Returns the map of username->privileges set by the user.  This is the
	 * current state of the table model's privileges.
	 */
	public Map<String, List<String>> getUserPrivilegesMap() {
		// This is the live map, not a snapshot. It reflects edits even after Cancel, so callers
		// must check wasAccepted() first.
		return allUserPrivs;
	}
	
	/**
	 * @return True if the user chose OK on the dialog, false if user cancelled 
	 *			it.
	 */
	public boolean wasAccepted() { return wasAccepted; }

	/**
	 * Fetches a list of all potential user network IDs from the NCTR directory table.
	 * @param conn	connection to the db containing the user table
	 * @param userdir_table	name of the table containing all potential users and a 
	 * 		network_id column specifying their usernmae
	 * @return The list of all potential usernames
	 * @throws SQLException
	 */
	public static List<String> 
		getAllNctrNetworkUserNamesUppercase(Connection conn, String userdir_table)
			throws SQLException {
		List<String> users = new ArrayList<String>(500);
		Statement stmt = null;
		try {
			// Closing the statement in finally also closes its result set. Rows with a null
			// network_id are skipped, and values are added as the query returns them, with no case
			// conversion here.
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT network_id FROM " + userdir_table + " ORDER BY 1");
			while (rs.next()) {
				String network_id = rs.getString(1);
				if (network_id != null)
					users.add(network_id);
			}
			return users;
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}
	
	/**
	 * Sets a scroll for the user privileges table for the current text in the 
	 * userNameText field.
	 */
	public void scrollToUser() {
		// Uppercased to match how names are added. This search relies on the model keeping its
		// rows in sorted order.
		String user_fragment = userNameText.getText().trim().toUpperCase();
		// An empty field scrolls back to the top without changing the selection.
		if (user_fragment.length() == 0) {
			if (usersTable.getRowCount() > 0) 
				usersTable.scrollRectToVisible(usersTable.getCellRect(0, 0, true));
		}
		else {
			// iterate through till we find the first user that sorts at or
			// after user_fragment
			for (int rix = 0; rix < usersTable.getRowCount(); rix++) {
				String user = (String) usersTable.getValueAt(rix, 0);
				// Example: with rows ADAMS, BAKER, CLARK, the text "BA" stops at BAKER (row 1),
				// since "BA" sorts before "BAKER". Text that sorts after every row scrolls and
				// selects nothing.
				if (user_fragment.compareTo(user) <= 0) {
					// For a prefix rather than an exact name, the rectangle starts one row lower.
					// Adding half the viewport height (the scroll pane's viewport is the parent)
					// pulls the match toward the middle instead of the bottom edge.
					Rectangle r = usersTable.getCellRect(rix + (user.equals(user_fragment) ? 0 : 1), 0, true);
					r.height += usersTable.getParent().getHeight() / 2;
					usersTable.scrollRectToVisible(r);
					usersTable.getSelectionModel().setSelectionInterval(rix, rix);
					break;
				}
			}
		}
	}
	
	/**
	 * For testing purposes
	 */
	public static void main(String[] args) {
		List<String> priv_types = new ArrayList<String>();
		priv_types.add("Read");
		priv_types.add("Write");
		Map<String, List<String>> initial_user_privs = new HashMap<String, List<String>>();
		initial_user_privs.put("testuser1", null);
		List<String> l = new ArrayList<String>();
		l.add("Read");
		initial_user_privs.put("testuser2", l);
		l = new ArrayList<String>();
		l.add("Read");
		l.add("Write");
		initial_user_privs.put("testuser3", l);
		PrivsDialog privs_dlg = new PrivsDialog(null, "Set Privileges", priv_types, initial_user_privs, null);
		privs_dlg.setVisible(true);
		if (privs_dlg.wasAccepted()) {
			Map<String, List<String>> user_privs = privs_dlg.getUserPrivilegesMap();
			for (Iterator<String> users_it = user_privs.keySet().iterator(); users_it.hasNext(); ) {
				String user = users_it.next();
				System.out.println("User: " + user);
				System.out.println(" -> " + user_privs.get(user));
			}
		}
		else 
			System.out.println("Dialog was cancelled");
		// Ends the JVM explicitly, since AWT threads can keep it alive after the dialog is
		// disposed.
		System.exit(0);
	}
	
}
