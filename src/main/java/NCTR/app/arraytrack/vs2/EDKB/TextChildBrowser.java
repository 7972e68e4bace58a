/*
 * A dialog for viewing and editing one page of text in a child table, keyed by reference number
 * and page number, with primary_seq fixed at 1. The constructor builds the widgets, then lookup
 * loads the page; changing the page spinner reloads it. Save inserts a row when lookup found none
 * and updates it otherwise. Each lookup and save takes a new connection from EDKBNewTableAction's
 * shared instance.
 */
package NCTR.app.arraytrack.vs2.EDKB;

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
 * A dialog used to display CHILD table text
 */
public class TextChildBrowser extends JDialog
	implements ActionListener {
	public TextChildBrowser
		(Frame parent
		,String table_name
		,boolean modal
		,int ref_num
		,boolean update_allowed)
	{
		// fillDialog must run before lookup, because lookup writes into the text area, button and
		// field that fillDialog creates.
		super(parent,modal);
		fillDialog();

		tableName = table_name;
		setTitle(tableName);
		refNum = ref_num;
		updateAllowed = update_allowed;
		lookup();
	}

	protected void pageChanged() {
		pageNum = pageSpinner.getCurrent();
		lookup();
	}

	protected void exit() {
		dispose();
	}

	/**
	 * existingRecord chooses between INSERT and UPDATE. After a successful save it becomes true,
	 * so a second save of the same page updates the row. On failure the error goes to status and
	 * the flag is unchanged.
	 */
	protected void save() {

		StringBuffer sql_buf = new StringBuffer(500);
		boolean insert = !existingRecord;
		if( insert ) {
			sql_buf.append("INSERT INTO " + tableName + 
				" (REFERENCE_NUMBER,PRIMARY_SEQ,PAGE_NUMBER,TEXT) Values (?,1,?,?)");
		} else {
			sql_buf.append(
				"UPDATE " + tableName + " SET Text = ?");
			sql_buf.append(" WHERE reference_number = ?");
			sql_buf.append(" AND primary_seq = 1");
			sql_buf.append(" AND page_number = ?");
		}

		PreparedStatement stmt = null;
		try {
			stmt = EDKBNewTableAction.getSharedInstance().getNewConnection().prepareStatement(sql_buf.toString());
			// Parameter order differs between the two statements: the insert binds ref, page and
			// text, while the update binds text first.
			if( insert ) {
				stmt.setInt(1, refNum);
				stmt.setInt(2, pageNum);
				stmt.setString(3, textArea.getText());
			} else {
				stmt.setString(1, textArea.getText());
				stmt.setInt(2, refNum);
				stmt.setInt(3, pageNum);
			}
			stmt.executeUpdate();
			existingRecord = true;
		} 
		catch (Exception e) {
			status(new StringBuilder("Error: ").append(e.toString()).toString());
		}
		finally {
			try {
				if (stmt != null)
				stmt.close();
			} catch (SQLException se) { System.err.println(se); }						
		}
	}

	protected void fillDialog() {
		BoxLayout bl = new BoxLayout(getContentPane(),BoxLayout.Y_AXIS);
		getContentPane().setLayout(bl);

		Box key_panel = Box.createHorizontalBox();
		key_panel.add(refNumTextField = new JTextField(10));
		refNumTextField.setBorder(new TitledBorder("Ref #"));
		refNumTextField.setEditable(false);
		getContentPane().add(key_panel);
		refNumTextField.setMaximumSize(refNumTextField.getPreferredSize());

		key_panel.add(pageSpinner = new NumericSpinner());
		pageSpinner.setBorder(new TitledBorder("Page #"));
		pageSpinner.setMin(1);
		pageSpinner.setCurrent(1);
		pageSpinner.setMaximumSize(pageSpinner.getPreferredSize());

		JScrollPane text_scroller =
			new JScrollPane(textArea = new JTextArea(10,20));
			
		getContentPane().add(text_scroller);
		text_scroller.setBorder(new TitledBorder(tableName));

		// Add buttons
		JPanel button_panel = new JPanel(new FlowLayout());
		button_panel.add(exitButton = new JButton("Exit"));
		button_panel.add(saveButton = new JButton("Save"));
		getContentPane().add(button_panel);

		// Listen for action events
		pageSpinner.addActionListener(this);
		saveButton.addActionListener(this);
		exitButton.addActionListener(this);

		setSize(getPreferredSize());
	}

	/**
	 * Reads the text for the current refNum and pageNum and records in existingRecord whether a
	 * row exists; with no row the text area is cleared. Editability is set from updateAllowed even
	 * if the query failed.
	 */
	protected void lookup() {
		String text_query =
			"select text" +
			" FROM " + tableName +
			" WHERE reference_number = " + refNum +
			" AND primary_seq = 1" +
			" AND page_number = " + pageNum;

		String text_str = "";
		Statement stmt = null;
		try {
			stmt = EDKBNewTableAction.getSharedInstance().getNewConnection().createStatement();
			ResultSet rs = stmt.executeQuery(text_query);
			// Only the first matching row is shown.
			if( rs.next() ) {
				existingRecord = true;
				text_str = rs.getString(1);
			} else
				existingRecord = false;
			rs.close();
		} 
		catch (Exception e) {
			status(new StringBuilder("Error: ").append(e.toString()).toString());
		}
		finally {
			try {
				if (stmt != null)
				stmt.close();
			} catch (SQLException se) { System.err.println(se); }						
		}
		
		textArea.setEditable(updateAllowed);
		saveButton.setEnabled(updateAllowed);
		textArea.setText(text_str);
		refNumTextField.setText("" + refNum);
	}

	/**
	 * Status messages are only printed to standard output.
	 */
	protected void status(String s) {
		System.out.println(s);
	}

	// ActionListener method
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if( src == exitButton )
			exit();
		else if( src == pageSpinner )
			pageChanged();
		else if( src == saveButton )
			save();
	}

	private String tableName;
	private int refNum = 0;
	private int pageNum = 1;   // Child page #'s start at 1
	private boolean updateAllowed;
	/**
	 * True once lookup finds a row or a save succeeds; save reads it to choose INSERT or UPDATE.
	 */
	private boolean existingRecord;

	JButton exitButton;
	NumericSpinner pageSpinner;
	JTextArea textArea;
	JTextField refNumTextField;
	JButton saveButton;
}
