/*
 * Shows one page of text for a reference number from the given table in a dialog, and can write it
 * back. Changing the page spinner reloads the page through lookup. lookup records whether a row
 * exists, and save uses that to choose between INSERT and UPDATE. Database errors are printed
 * through status rather than thrown.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * <p>Title: Enterprise Data Knowledge Base</p>
 *
 * <p>Description: Provides browsable and editable access to the paged text of a child table</p>
 *
 */
public class TextChildBrowser extends JDialog implements ActionListener {

    // ----------------------------------------------------------------
    /**
     * constructor.
     * @param parent is the frame that owns this dialog
     * @param table_name is the child table to browse, also used as the title
     * @param modal whether the dialog is modal
     * @param refNum is the reference number whose text is shown
     * @param update_allowed whether the text may be edited and saved
     */
    public TextChildBrowser (Frame parent, String table_name, boolean modal, int refNum,
	boolean update_allowed) {
	super( parent, modal);

	// The widgets must exist before lookup runs, because lookup writes into the text area, the
	// save button and the reference field.
	fillDialog ();

        tableName = table_name;
        setTitle (table_name);
        this.refNum = refNum;
	updateAllowed = update_allowed;

        lookup ();
    }


    protected void pageChanged () {
	// The spinner has a minimum of 1, so pageNum never drops below 1 through this path.
	pageNum = pageSpinner.getCurrent();
        lookup ();
    }


    protected void exit () {
	dispose ();
    }


    protected void save () {
	StringBuffer sql_buf = new StringBuffer (500);

	// existingRecord comes from the last lookup or save; when it is false, a new row is written
	// with primary_seq fixed at 1.
	if (existingRecord == false) {
	    sql_buf.append ("INSERT INTO ");
	    sql_buf.append (tableName);
	    sql_buf.append (" (REFERENCE_NUMBER,PRIMARY_SEQ,PAGE_NUMBER,");
	    sql_buf.append ("TEXT) Values (");
	    sql_buf.append (Integer.toString(refNum));
	    sql_buf.append (",1,");
	    sql_buf.append (Integer.toString(pageNum));
	    // Only the text is bound as a parameter; the reference and page numbers are written into
	    // the statement text.
	    sql_buf.append (",?)");
	}
	else {
	    sql_buf.append ("UPDATE ");
	    sql_buf.append (tableName);
	    sql_buf.append (" SET Text = ?");
	    sql_buf.append (" WHERE reference_number = ");
	    sql_buf.append (refNum);
	    sql_buf.append (" AND primary_seq = 1");
	    sql_buf.append (" AND page_number = ");
	    sql_buf.append (pageNum);
	}

        PreparedStatement stmt = null;

	try {
	    stmt = EdkbLibrary.connectAbility.getConnection().prepareStatement (sql_buf.toString());
	    stmt.setString (1, textArea.getText());
	    stmt.executeUpdate ();
	    // After a successful insert, later saves of the same page take the UPDATE branch.
	    existingRecord = true;
	}
	catch (Exception e) {
	    // On failure existingRecord keeps its earlier value and the text area is left as it was.
	    status ("Error: " + e.toString ());
	}
	finally {
	    try {
		if (stmt != null) {
		    stmt.close ();
		}
	    }
	    catch (SQLException se) {
		System.err.println(se);
	    }
	}
    }


    protected void fillDialog () {
	BoxLayout bl = new BoxLayout (getContentPane (), BoxLayout.Y_AXIS);
	getContentPane ().setLayout (bl);

        Box key_panel = Box.createHorizontalBox ();
        key_panel.add (refNumTextField = new JTextField (10));
        refNumTextField.setBorder (new TitledBorder ("Ref #"));
        refNumTextField.setEditable (false);
        getContentPane ().add (key_panel);
        // Capping each widget at its preferred size stops the horizontal box from stretching it.
        refNumTextField.setMaximumSize (refNumTextField.getPreferredSize ());

        key_panel.add (pageSpinner = new NumericSpinner ());
        pageSpinner.setBorder (new TitledBorder ("Page #"));
	pageSpinner.setMin (1);
	pageSpinner.setCurrent (1);
        pageSpinner.setMaximumSize (pageSpinner.getPreferredSize ());

	// tableName is assigned only after fillDialog returns, so the scroller's border title is built
	// before the name is set.
	JScrollPane text_scroller = new JScrollPane (textArea = new JTextArea (10, 20));
        getContentPane ().add (text_scroller);
        text_scroller.setBorder (new TitledBorder (tableName));

	JPanel button_panel = new JPanel (new FlowLayout ());
	button_panel.add (exitButton = new JButton("Exit"));
	button_panel.add (saveButton = new JButton("Save"));
	getContentPane ().add (button_panel);

        // The dialog listens to its own spinner and buttons and tells the events apart in
        // actionPerformed.
        pageSpinner.addActionListener (this);
        saveButton.addActionListener (this);
        exitButton.addActionListener (this);

	setSize (getPreferredSize ());
    }


    protected void lookup () {
	// collect the text of the current page from DB
	String text_query = "select text FROM " + tableName +
	    " WHERE reference_number = " + refNum +
	    " AND primary_seq = 1" +
	    " AND page_number = " + pageNum;
	// When no row is found, the text area is cleared to this empty string.
	String text_str = "";
	Statement stmt = null;

	try {
	    stmt = EdkbLibrary.connectAbility.getConnection().createStatement();
	    ResultSet rs = stmt.executeQuery (text_query);

	    // Only the first matching row is read, even if more exist.
	    if (rs.next()) {
		existingRecord = true;
		text_str = rs.getString(1);
	    }
	    else {
		existingRecord = false;
	    }

	    rs.close ();
	}
	catch (Exception e) {
	    // existingRecord is not reset on error, so the next save follows whatever the previous
	    // lookup found.
	    status ("Error: " + e.toString ());
	}
	finally {
	    try {
		if (stmt != null) {
		    stmt.close ();
		}
	    }
	    catch (SQLException se) {
		System.err.println(se);
	    }
	}
	// Editability is applied again on every lookup, so each page honours updateAllowed.
	textArea.setEditable (updateAllowed);
	saveButton.setEnabled (updateAllowed);
	textArea.setText (text_str);
	refNumTextField.setText ("" + refNum);
    }


    protected void status (String s) {
	System.out.println (s);
    }


    /**
     * Events from any other source are ignored.
     */
    public void actionPerformed (ActionEvent ae) {
        Object src = ae.getSource ();

	if (src == exitButton) {
	    exit ();
	}
	else if (src == pageSpinner) {
            pageChanged ();
	}
	else if (src == saveButton) {
	    save ();
	}
    }


    private int refNum = 0;
    private String tableName;
    /**
     * Starts at 1 to match the spinner's initial value set in fillDialog.
     */
    private int pageNum = 1;
    private boolean updateAllowed;
    private boolean existingRecord;

    JButton exitButton;
    NumericSpinner pageSpinner;
    JTextArea textArea;
    JTextField refNumTextField;
    JButton saveButton;
}
