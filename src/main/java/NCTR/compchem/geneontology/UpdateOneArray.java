/*
 * Checks an array type against the database and then starts a background job that loads or cleans
 * up its gene ontology data. The first two constructors run startInsert at once. startInsert opens
 * a connection with auto-commit off, rejects array types whose upper-cased category is not MOUSE,
 * HUMAN or RAT, looks up an existing arrayid, asks before overwriting, and then starts
 * InsertNewArrayData. The third constructor runs startCleanup only when its flag is true.
 * Completion messages come back through the nested listeners, which show them in a dialog and, for
 * inserts, also notify the caller's listener.
 */
package NCTR.compchem.geneontology;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import javax.swing.JOptionPane;

public class UpdateOneArray
{
	//****************************************************
	String ARRAY_NAME = null;
	String STRCONN = null;
	Connection conn;
	/**
	 * Organism categories that have GO terms; checkArrayOrganism compares the upper-cased category
	 * against these names.
	 */
	HashSet ORGANISM = new HashSet();
	String ARRAY_ORGANISM = null;
	ActionListener LISTENER = null;
	/**
	 * Set by checkExist from the matching row; it stays 0 when no row matches.
	 */
	int arrayid;
	/**
	 * Set only when checkExist hits an SQL error, so startInsert can stop instead of treating the
	 * array as new.
	 */
	boolean ERROR = false;

	//****************************************************
	public UpdateOneArray(String arrayName, String StrConnection)
	{
		ARRAY_NAME = arrayName;
		STRCONN = StrConnection;
		ORGANISM.add("MOUSE");
		ORGANISM.add("HUMAN");
		ORGANISM.add("RAT");
		startInsert();
	}
	public UpdateOneArray(String arrayName, String StrConnection,
		ActionListener listener)
	{
		ARRAY_NAME = arrayName;
		STRCONN = StrConnection;
		ORGANISM.add("MOUSE");
		ORGANISM.add("HUMAN");
		ORGANISM.add("RAT");
		LISTENER = listener;
		startInsert();
	}
	public UpdateOneArray(String arrayName, String StrConnection, boolean cleanup) throws SQLException
	{
		ARRAY_NAME = arrayName;
		STRCONN = StrConnection;

		ORGANISM.add("MOUSE");
		ORGANISM.add("HUMAN");
		ORGANISM.add("RAT");
		if(cleanup)
			startCleanup();

	}
	//****************************************************
	boolean createConnection()
	{
		try
		{
			conn = DatabaseConnection.getNewConnection(STRCONN);
			conn.setAutoCommit(false);
			return true;
		}
		catch (SQLException sqle)
		{
			System.out.println("sql error=" + sqle.getMessage());
			return false;
		}
	}
	boolean checkExist()
	{
		boolean exist = false;
		try
		{
			PreparedStatement pstate = conn.prepareStatement("select  arrayid from " +
				DatabaseConnection.TBL_GB_GO_ARRAY + " where arraytypename = ?");
			pstate.setString(1, ARRAY_NAME);
			ResultSet rs = pstate.executeQuery();

			System.out.println("select  arrayid from " +
				DatabaseConnection.TBL_GB_GO_ARRAY + " where arraytypename ='" + ARRAY_NAME + "'");

			// If several rows match, arrayid ends up holding the last one read.
			while (rs.next())
			{
				arrayid = rs.getInt(1);
				exist = true;
			}
			rs.close();
			pstate.close();
			return exist;
		}
		catch (SQLException sqle)
		{
			System.out.println("sql error=" + sqle.getMessage());
			ERROR = true;
			return false;
		}

	}
	boolean checkArrayOrganism()
	{
		boolean borg = true;
		try
		{
			PreparedStatement pstate = conn.prepareStatement("select upper(category) from " +
				DatabaseConnection.TBL_AT_ARRAYTYPE + " where arraytypename = ?");
			pstate.setString(1, ARRAY_NAME);
			ResultSet rs = pstate.executeQuery();
			System.out.println("select upper(category) from " +
				DatabaseConnection.TBL_AT_ARRAYTYPE + " where arraytypename ='" + ARRAY_NAME + "'");

			// The last row's category wins. With no row, ARRAY_ORGANISM stays null, contains
			// returns false, and the error dialog shows the organism as null.
			while (rs.next())
				ARRAY_ORGANISM = rs.getString(1);
			if (!ORGANISM.contains(ARRAY_ORGANISM))
			{
				JOptionPane.showMessageDialog(createGeneOntologyInterface.getSharedInstance(),
					"ArrayTrack doesn't have GO terms for organism: " + ARRAY_ORGANISM, "Error",
					JOptionPane.ERROR_MESSAGE);
				borg = false;
			}
			rs.close();
			pstate.close();
			return borg;
		}
		catch (SQLException sqle)
		{
			JOptionPane.showMessageDialog(createGeneOntologyInterface.getSharedInstance(),
				sqle.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

	}
	//****************************************************

	public static void deleteArrayType(String arrayName,
		String connectionString)
	{
		deleteArrayType(arrayName, connectionString, true);
	}
	//****************************************************

	public static void deleteArrayType(String arrayName,
		String connectionString, boolean with_message)
	{
		// When with_message is false no deleteListener is created, so no information dialog is
		// built here.
		DeleteNewArrayData dnad = new DeleteNewArrayData(arrayName,
			connectionString,
			with_message ? new deleteListener() : null);
		dnad.start();
	}
	//****************************************************
	void startInsert()
	{
		// Each step returns early on failure. The organism check has already shown its own error
		// dialog, while connection and lookup errors are only printed.
		if (!createConnection()) return;
		boolean borg = checkArrayOrganism();
		if (!borg) return;
		boolean exist = checkExist();
		if (ERROR)return;
		if (exist)
		{
			// Any answer other than Yes, including closing the dialog, cancels the overwrite.
			int selection = JOptionPane.showConfirmDialog(createGeneOntologyInterface.getSharedInstance(),
				ARRAY_NAME + " exist. Overwrite its GOFFA Information?",
				"Overwrite", JOptionPane.YES_NO_OPTION);
			if (selection != JOptionPane.YES_OPTION)return;
		}

		boolean LocalOrNot = ArrayTrackDesk.getSharedInstance().
			isExternalDatabase();
		// The exist flag and the arrayid found above are passed on together; when exist is false,
		// arrayid is still 0.
		InsertNewArrayData inad = new InsertNewArrayData(ARRAY_NAME,
			STRCONN, arrayid,
			ARRAY_ORGANISM,
			new insertListener(),
			LocalOrNot,
			exist);
		inad.start();
	}
	//****************************************************
	void startCleanup() throws SQLException
	{
		if (!createConnection()) return;
		boolean borg = checkArrayOrganism();
		if (!borg) return;
		boolean LocalOrNot = ArrayTrackDesk.getSharedInstance().
			isExternalDatabase();
		// Built with arrayid -1 and exist false only to obtain a valid array id; this object is
		// never started.
		InsertNewArrayData inad = new InsertNewArrayData(ARRAY_NAME,
			STRCONN, -1, ARRAY_ORGANISM, new deleteListener(), LocalOrNot, false
			);
		int id = inad.getValidArrayID();
		// A result of -1 means nothing is cleaned; any other id is passed as its absolute value.
		if (id != -1)
			InsertNewArrayData.cleanUp(Math.abs(id));
	}
	//****************************************************
	protected void fireCompletionNotification()
	{
		// Requires LISTENER to be non-null; insertListener checks this before calling.
		ActionEvent ae = new ActionEvent(this,
			ActionEvent.ACTION_PERFORMED, "update");
		LISTENER.actionPerformed(ae);
	}
	//*****************************************************
	class insertListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			String s = ae.getActionCommand();

			{
				// The caller's listener is notified before the modal message dialog opens, so it
				// does not wait for the user to dismiss that dialog.
				if (LISTENER != null)
					fireCompletionNotification();

				JOptionPane.showMessageDialog(createGeneOntologyInterface.
					getSharedInstance(),
					s, "Information", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	//*****************************************************
	static class deleteListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			String s = ae.getActionCommand();

			JOptionPane.showMessageDialog(createGeneOntologyInterface.
				getSharedInstance(),
				s, "Information", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
