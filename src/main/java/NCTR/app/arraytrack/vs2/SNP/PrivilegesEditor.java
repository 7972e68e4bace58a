/*
 * Swing action that lets a user edit which other users hold the Read, Write and Manage Permissions
 * privileges on one saved SNP experiment. actionPerformed gets the experiment id and checks that
 * the desktop's logged-in user holds right P. It then loads every user's privilege names through
 * Permission and shows the modal PrivsDialog over a copy of that map, with the current user taken
 * out. When the dialog is accepted, the edited map is written back through
 * Permission.setUserPrivsOnExp, with the current user's own privileges put back first.
 * privNameCodePairs ties each display name to its one-letter code for every name/code conversion
 * here, including the helper that inserts read-only study access rows in one transaction.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.SNPTrackDesk;
import NCTR.app.arraytrack.vs2.cdisc.StudyAccess;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class PrivilegesEditor extends AbstractAction
{
    /**
     * Set only by the form constructor; actionPerformed treats null here as the sign to read the
     * id from exp instead.
     */
    SNP_InputForm inputPage;
	// these are used by those who have not created a "save-able" SNP Experiment yet.
	User user;
	/**
	 * Holds only an ExpID when built by the id constructor; otherwise null.
	 */
	SNP_Experiment exp;
    /**
     * Ordered name/code pairs: Read to R, Write to W, Manage Permissions to P. This order sets the
     * dialog's column order and the order of names decoded from code strings.
     */
    List<Pair<String, String>> privNameCodePairs;

    /**
     * Privilege lists in this class hold these display names, not the one-letter codes.
     */
    public static String READ_PRIVNAME = "Read",
    WRITE_PRIVNAME = "Write",
    MANAGEPERMISSIONS_PRIVNAME = "Manage Permissions";
    
    
    /**
     * The experiment id is read from the form on each action, so an experiment saved after this
     * object was built is still picked up.
     */
    public PrivilegesEditor(SNP_InputForm input_page)
    {
        super("Edit Privileges", ImageIcons.getPersonChooserIcon());

        inputPage = input_page;
        privNameCodePairs = new ArrayList<Pair<String, String>>();
        privNameCodePairs.add(Pair.make(READ_PRIVNAME, String.valueOf('R')));
        privNameCodePairs.add(Pair.make(WRITE_PRIVNAME, String.valueOf('W')));
        privNameCodePairs.add(Pair.make(MANAGEPERMISSIONS_PRIVNAME, String.valueOf('P')));
    }

	/**
	 * Formless constructor: records uID on a new User and expID on an SNP_Experiment built with
	 * null, so actionPerformed can take the id from exp.
	 */
	public PrivilegesEditor(String uID, long expID)
	{
		super("Edit Privileges", ImageIcons.getPersonChooserIcon());

		user = new User();
		user.setUserNameUpper(uID);
		exp = new SNP_Experiment(null);
		exp.ExpID = expID;
		privNameCodePairs = new ArrayList<Pair<String, String>>();
		privNameCodePairs.add(Pair.make(READ_PRIVNAME, String.valueOf('R')));
		privNameCodePairs.add(Pair.make(WRITE_PRIVNAME, String.valueOf('W')));
		privNameCodePairs.add(Pair.make(MANAGEPERMISSIONS_PRIVNAME, String.valueOf('P')));
	}
	
    @Override
    public void actionPerformed(ActionEvent ae)
    {
    	// -1 is treated as not yet saved, whichever source supplies it.
    	long exp_id=-1;
    	if(inputPage == null)
    		exp_id = exp.ExpID;	// using the other constructor
		else
			exp_id = inputPage.getExpId();
		if (exp_id == -1)
		{
			// The form's frame is the parent when there is one; with the formless constructor the
			// message has no owner frame.
			JOptionPane.showMessageDialog(inputPage != null ? inputPage.getFrame() : null,
					"You must save the experiment before setting the permissions.", "Save Experiment First",
					JOptionPane.ERROR_MESSAGE);
		} else
		{
			// Only a user holding right P on this experiment may open the editor; the check uses
			// the desktop's logged-in user.
			if (!Permission.CheckPermission(new Permission(exp_id, SNPTrackDesk.getSharedInstance_2().getUser()
					.getUserNameUpper(), Rights.P.toString())))
			{
				JOptionPane
						.showMessageDialog(
								ArrayTrackDesk.getSharedInstance().getContentPane(),
								"You don't have authority to alter permissions on this experiment.\nYou must ask the experiment owner to be able to change the permissions.",
								"No authority", JOptionPane.ERROR_MESSAGE);

			} else
			{
				// manage the permissions/settings here.
				try
				{
					Permission.GetRightsForExp(exp_id);

					// Map from user name to that user's privilege display names, decoded with
					// privNameCodePairs.
					Map<String, List<String>> orig_user_privs = Permission.getAllUserPrivsVersusExp(
                																				exp_id, privNameCodePairs);
					final String current_user = SNPTrackDesk.getSharedInstance_2().getUserNameUpper();
					List<String> current_user_privs = orig_user_privs.get(current_user);
					// The current user is removed so the dialog can neither show nor change their
					// own privileges; they are restored before writing back. This map stays a
					// pre-edit snapshot, because the dialog copies it and its table model replaces
					// lists instead of changing them.
					orig_user_privs.remove(current_user);
					// Users added in the dialog start with Read only.
					List<String> default_new_user_privs = Arrays.asList(new String[] 
					{ READ_PRIVNAME });
                    Pair<String, String> p = SNP_Experiment.getExpTitleAndOwner(exp_id);
                    String exp_title = p.fst();
                    String exp_owner = p.snd();

                    // Modal dialog, so setVisible blocks until OK or Cancel disposes it.
                    PrivsDialog privs_dlg = new PrivsDialog(SNPTrackDesk.getSharedInstance_2(), "Privileges on "
                												+ exp_owner + "'s " + exp_title + " [" + current_user + "]",
                												getPrivNames(), orig_user_privs, default_new_user_privs);
					privs_dlg.setVisible(true);

					if (privs_dlg.wasAccepted())
					{
						Map<String, List<String>> new_user_privs = privs_dlg.getUserPrivilegesMap();
						// If the current user had no entry to begin with, none is written for
						// them.
						if (current_user_privs != null) // add back current user so they don't lose privs
						{
							new_user_privs.put(current_user, current_user_privs);
						}

						// Writes the whole map, including users whose boxes were all cleared and
						// who now map to an empty list or null.
						Permission.setUserPrivsOnExp(new_user_privs, exp_id, privNameCodePairs);

						// users who have newly gained read access to exp_id
						Set<String> new_read_capable_users = getReadCapableUsers(new_user_privs);
						new_read_capable_users.removeAll(getReadCapableUsers(orig_user_privs));
					}
				} catch (SQLException se)
				{
					JOptionPane.showMessageDialog(inputPage != null ? inputPage.getFrame() : null,
							"There was an error setting the permissions:\n" + se.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
    
    protected String nameForPrivCode(String priv_code)
    {
        for (Pair<String, String> name_code_pair : privNameCodePairs)
        {
            if (name_code_pair.snd().equals(priv_code))
                return name_code_pair.fst();
        }
        return null;
    }

    protected String privCodeForName(String priv_name)
    {
        for (Pair<String, String> name_code_pair : privNameCodePairs)
        {
            if (name_code_pair.fst().equals(priv_name))
                return name_code_pair.snd();
        }
        return null;
    }

    protected List<String> getPrivNames()
    {
        List<String> names = new ArrayList<String>();

        for (Pair<String, String> name_code_pair : privNameCodePairs)
        {
            names.add(name_code_pair.fst());
        }

        return names;
    }

    /**
     * Users whose list contains "Read"; a user mapped to null, as the dialog does for users added
     * without defaults, is skipped.
     */
    protected Set<String> getReadCapableUsers(Map<String, List<String>> user_privs)
    {
        Set<String> read_capable_users = new HashSet<String>();

        for (String user : user_privs.keySet())
        {
            List<String> privs = user_privs.get(user);
            if (privs != null && privs.contains(READ_PRIVNAME))
            {
                read_capable_users.add(user);
            }
        }

        return read_capable_users;
    }

    /**
     * Gives each user in users read-only access to every study referenced by the experiment's
     * hybridization samples, all in one transaction: either every insert commits or the finally
     * block rolls back. E.g. 2 users and 3 studies run 6 inserts.
     */
    protected void grantReadAccessToReferencedStudies(long exp_id, Set<String> users) throws SQLException
    {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement ins_pstmt;
        boolean committed = false;

        try
        {
            conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
            // Auto-commit is off so the inserts commit together; the committed flag then tells the
            // finally block whether to roll back.
            conn.setAutoCommit(false);

            Set<Long> refd_studyids = new HashSet<Long>();

            stmt = conn.createStatement();
            // A hybridization can reference a sample through sampleid1 or sampleid2, so both joins
            // are needed; UNION and the outer DISTINCT leave each study id once.
            String refd_studyids_qry = "SELECT DISTINCT sdtmstudyid FROM\n" +
                                       "(\n" +
                                       "    SELECT DISTINCT sdtmstudyid FROM Sample INNER JOIN Hybridization h ON (h.sampleid1 = sampleid) " +
                                              "WHERE h.expid = " + exp_id + "\n" +
                                       "    UNION\n" +
                                       "    SELECT DISTINCT sdtmstudyid FROM Sample INNER JOIN Hybridization h ON (h.sampleid2 = sampleid) " +
                                              "WHERE h.expid = " + exp_id + "\n" +
                                       ")";
            ResultSet rs = stmt.executeQuery(refd_studyids_qry);

            while (rs.next())
            {
                long studyid = rs.getLong(1);

                // A sample with no study yields SQL NULL, which getLong reports as 0; wasNull
                // keeps that 0 out of the set.
                if (!rs.wasNull())
                {
                    refd_studyids.add(studyid);
                }
            }

            rs.close();

            // The access level is written as READ_ONLY's ordinal, so reordering
            // StudyAccess.AccessLevel would change the stored value.
            ins_pstmt = conn.prepareStatement("INSERT INTO StudyAccess (username, studyid, accesslevel) VALUES(?,?," +
                                              StudyAccess.AccessLevel.READ_ONLY.ordinal() + ")");

            for (String user : users)
            {
                for (long studyid : refd_studyids)
                {
                    ins_pstmt.setString(1, user);
                    ins_pstmt.setLong(2, studyid);

                    try
                    {
                        ins_pstmt.executeUpdate(); // It might already exist, but that's ok.
                    }
                    catch (SQLException se)
                    {
                        // An error whose message mentions a constraint is taken as a user/study
                        // row that already exists, and is skipped. Any other error, or one with no
                        // message, escapes and causes the rollback.
                        if (se.getMessage() == null || se.getMessage().toLowerCase().indexOf("constraint") == -1)
                            throw se;
                        // else swallow it
                    }
                }
            }

            conn.commit();
            committed = true;
        }
        finally
        {
            if (conn != null)
			{
				// Reached uncommitted only when a step above threw; that exception still
				// propagates after the rollback and close.
				if (!committed)
				{
					System.err.println("Rolling back changes...");
					conn.rollback();
					System.err.println("Done rolling back changes");
				}

				if (stmt != null)
					stmt.close();

				conn.close();
			}
        }
    }

    /**
     * Decodes a code string such as "rw" to ["Read", "Write"]. The string is upper-cased and each
     * code is tested with contains, so result order follows privNameCodePairs, repeated letters
     * count once and unknown letters are ignored. Null input gives null, not an empty list.
     */
    protected List<String> privNamesListFromPrivCodesString(String privcodes_str)
    {
        List<String> priv_names = null;

        if (privcodes_str != null)
        {
            priv_names = new ArrayList<String>();
            privcodes_str = privcodes_str.toUpperCase();

            for (Pair<String, String> privname_privcode : privNameCodePairs)
            {
                String privname = privname_privcode.fst();
                String privcode = privname_privcode.snd();

                if (privcodes_str.contains(privcode))
                    priv_names.add(privname);
            }
        }

        return priv_names;
    }

    /**
     * Modal editor: a text field and button add users, a table shows one checkbox column per
     * privilege, and OK or Cancel close it. Edits go into the dialog's own copy of the privilege
     * map, which the caller reads after it closes.
     */
    private class PrivsDialog extends JDialog
    {
        private static final long serialVersionUID = 1L;

        Map<String, List<String>> allUserPrivs;
        JTextField userNameText;
        JTable usersTable;
        boolean wasAccepted;
        PrivsDialogTableModel tableModel;
        List<String> newUserDefaultPrivs;

        public PrivsDialog(Frame fr, String title, final List<String> priv_types,
                Map<String, List<String>> initial_user_privs, List<String> new_user_default_privs)
        {
            super(fr, title, true);

            if (priv_types == null || initial_user_privs == null)
                throw new IllegalArgumentException("Privilege types or initial_user_privs " +
                            "passed null but is required");

            // Shallow copy, so the caller's map keeps its entries. The table model replaces lists
            // rather than changing them, so the caller's lists stay unchanged too.
            allUserPrivs = new HashMap<String, List<String>>(initial_user_privs);
            // A null or empty default list leaves newUserDefaultPrivs null, so added users then
            // start with no privileges.
            if (new_user_default_privs != null && new_user_default_privs.size() > 0)
                newUserDefaultPrivs = new ArrayList<String>(new_user_default_privs);
            wasAccepted = false;

            JPanel cpanel;
            JButton new_user_btn, ok_button, cancel_button;

            cpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

            new_user_btn = new JButton("Add User");
            userNameText = new JTextField(20);
            ActionListener new_user_al = new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Names are trimmed and upper-cased, the same case scrollToUser compares
                    // against.
                    String new_user = userNameText.getText().trim().toUpperCase();

                    if (new_user.length() > 0)
                    {
                        int rix = tableModel.addUser(new_user, newUserDefaultPrivs);
                        if (rix != -1)
                        {
                            usersTable.scrollRectToVisible(usersTable.getCellRect(rix, 0, true));
                            usersTable.getSelectionModel().setSelectionInterval(rix, rix);
                        }
                    }
                }
            };
            // Every edit of the text scrolls the table toward the typed name.
            userNameText.getDocument().addDocumentListener(new DocumentListener()
            {
                public void insertUpdate(DocumentEvent e)
                {
                    scrollToUser();
                }
                public void removeUpdate(DocumentEvent e)
                {
                    scrollToUser();
                }
                public void changedUpdate(DocumentEvent e)
                {
                    scrollToUser();
                }
            });
            new_user_btn.addActionListener(new_user_al);
            // Enter in the text field adds the user, the same as the button.
            userNameText.addActionListener(new_user_al);

            cpanel.add(new_user_btn);
            cpanel.add(userNameText);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(cpanel, BorderLayout.NORTH);

            // The model shares allUserPrivs, so checkbox edits show up in getUserPrivilegesMap.
            tableModel = new PrivsDialogTableModel(allUserPrivs, priv_types);
            usersTable = new JTable(tableModel);
            getContentPane().add(new JScrollPane(usersTable), BorderLayout.CENTER);

            cpanel = new JPanel(new FlowLayout());
            getContentPane().add(cpanel, BorderLayout.SOUTH);

            ok_button = new JButton("OK");
            cancel_button = new JButton("Cancel");
            cpanel.add(ok_button);
            cpanel.add(cancel_button);

            ActionListener ok_cancel_listener = new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Only the OK button sets true; Cancel, or closing the window, leaves it
                    // false.
                    wasAccepted = (ae.getSource() == ok_button);
                    dispose();
                }
            };
            ok_button.addActionListener(ok_cancel_listener);
            cancel_button.addActionListener(ok_cancel_listener);
        }

        @Override
        public void setVisible(boolean vis)
        {
            // The size is reset each time the dialog is shown.
            if (vis)
                setSize(new Dimension(650, 400));

            super.setVisible(vis);
        }

        /**
         * Returns the live map, not a copy; the caller adds the current user to it before saving.
         */
        public Map<String, List<String>> getUserPrivilegesMap()
        {
            return allUserPrivs;
        }

        public boolean wasAccepted()
        {
            return wasAccepted;
        }

        /**
         * Relies on the rows being sorted by name: selects the first row not less than the typed
         * text. For an inexact match the rectangle starts one row lower and is stretched by half
         * the viewport height, pulling the row toward the middle. E.g. rows ALICE, BOB, CAROL with
         * text "BO": row 1 is selected and row 2's rectangle is scrolled to. Text sorting after
         * every name changes nothing.
         */
        public void scrollToUser()
        {
            String user_fragment = userNameText.getText().trim().toUpperCase();

            if (user_fragment.length() == 0)
            {
                if (usersTable.getRowCount() > 0)
                    usersTable.scrollRectToVisible(usersTable.getCellRect(0, 0, true));
            }
            else
            {
                for (int rix = 0; rix < usersTable.getRowCount(); rix++)
                {
                    String user = (String)usersTable.getValueAt(rix, 0);
                    if (user_fragment.compareTo(user) <= 0)
                    {
                        Rectangle r = usersTable.getCellRect(rix + (user.equals(user_fragment) ? 0 : 1), 0, true);
                        // The table's parent is the scroll pane's viewport, so this adds half of
                        // the visible height.
                        r.height += usersTable.getParent().getHeight() / 2; // move extra down
                        usersTable.scrollRectToVisible(r);
                        usersTable.getSelectionModel().setSelectionInterval(rix, rix);
                        break;
                    }
                }
            }
        }

        /**
         * Column 0 holds user names in sorted order, and each later column is a Boolean for one
         * privilege name. userNames must stay sorted and match the map's keys, and addUser keeps
         * both in step.
         */
        private class PrivsDialogTableModel extends AbstractTableModel
        {
            private static final long serialVersionUID = 1L;
            
            Map<String, List<String>> allUserPrivs;
            List<String> privTypes;
            List<String> userNames;

            public PrivsDialogTableModel(Map<String, List<String>> user_privs, List<String> priv_types)
            {
                super();

                allUserPrivs = user_privs;
                privTypes = priv_types;

                // Keys are copied once here; later users come in through addUser, which updates
                // both the list and the map.
                userNames = new ArrayList<String>(allUserPrivs.keySet());
                Collections.sort(userNames);
            }

            @Override
            public int getRowCount()
            {
                return userNames.size();
            }

            @Override
            public int getColumnCount()
            {
                return 1 + privTypes.size();
            }

            @Override
            public String getColumnName(int cix)
            {
                return (cix == 0 ? "User" : privTypes.get(cix - 1));
            }

            @Override
            public Class<?> getColumnClass(int cix)
            {
                return (cix == 0 ? String.class : Boolean.class);
            }

            @Override
            public Object getValueAt(int rix, int cix)
            {
                String user_name = userNames.get(rix);

                if (cix == 0)
                    return user_name;

                List<String> privs = allUserPrivs.get(user_name);
                // A null list, as for users added without defaults, shows every box unchecked.
                if (privs == null)
                    return new Boolean(false);

                return new Boolean(privs.contains(privTypes.get(cix - 1)));
            }

            @Override
            public void setValueAt(Object val, int rix, int cix)
            {
                boolean priv_on = (Boolean)val;
                String user_name = userNames.get(rix);
                String priv_type = privTypes.get(cix - 1);
                List<String> privs = allUserPrivs.get(user_name);

                // With a null list, clearing a box leaves it null and checking one makes a
                // one-item list.
                if (privs == null)
                {
                    if (priv_on)
                        allUserPrivs.put(user_name, Arrays.asList(new String[] { priv_type }));
                }
                else
                {
                    // A new list is built instead of editing in place, because the one-item list
                    // from Arrays.asList cannot grow and the caller's original lists must stay
                    // untouched. Clearing the last box leaves an empty list, not null.
                    List<String> new_privs = new ArrayList<String>(privs);
                    if (priv_on)
                        new_privs.add(priv_type);
                    else
                        new_privs.remove(priv_type);

                    allUserPrivs.put(user_name, new_privs);
                }
            }

            @Override
            public boolean isCellEditable(int rix, int cix)
            {
                // Only privilege columns can be edited; a name cannot be changed once it is added.
                if (cix != 0)
                    return true;
                return false;
            }

            /**
             * Returns the row index where the user now exists.
             */
            public int addUser(String new_user, List<String> perms)
            {
                // A name already present keeps its privileges; the call then only refreshes the
                // table and returns that name's row.
                if (!userNames.contains(new_user))
                {
                    if (perms == null || perms.size() == 0)
                        allUserPrivs.put(new_user, null);   // Insert any added row with no priv's to start with
                    else
                        allUserPrivs.put(new_user, new ArrayList<String>(perms));
                    userNames.add(new_user);
                    // Re-sorting keeps the ordered search in scrollToUser valid.
                    Collections.sort(userNames);
                }

                fireTableDataChanged();

                // The user is in userNames by this point, so the index is found.
                return userNames.indexOf(new_user);
            }
        }
    }
}
