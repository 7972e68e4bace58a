/*
 * Shows a tabbed window where the user pastes text of post IDs and picks delimiters, then counts
 * how often each distinct ID occurs. OK adds a results tab once and parses the text on a
 * background thread via setMapForString into an ID-to-count map. The map is then handed back to
 * the event thread, which builds a sortable table with loadMapInTable and a label giving the token
 * and distinct counts. Clear empties the input area.
 */
package NCTR.util.swing;

import NCTR.tablelib.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class UniqueID implements ActionListener {
/* For now hold only Post ID.
 */
	Component frame;
	JTabbedPane tabbedPane;
	UserPostIDPanel upi;
	JPanel tablePanel;

	public UniqueID(JInternalFrame jif) {
		frame = jif;
		doConstruction();
	}

	public UniqueID(JFrame jf) {
		frame = jf;
		doConstruction();
	}

	public UniqueID(Component comp) {
		frame = comp;
		doConstruction();
	}

	public UniqueID() {
		frame = new JFrame("UniqueID");
		doConstruction();
	}

	/**
	 * Only JInternalFrame and JFrame hosts receive the tabbed pane; any other Component is just
	 * sized to 400x400 and shown.
	 */
	protected void doConstruction() {
		tabbedPane = new JTabbedPane();
		upi = new UserPostIDPanel();

		JButton ok_btn = new JButton("OK");
		ok_btn.setActionCommand("OK");
		ok_btn.addActionListener(this);
		JButton clear_btn = new JButton("Clear");
		clear_btn.setActionCommand("CLEAR");
		clear_btn.addActionListener(this);

		JPanel btn_panel = new JPanel();
		btn_panel.add(ok_btn);
		btn_panel.add(clear_btn);

		JPanel post_panel = new JPanel(new BorderLayout());
		post_panel.add(upi, BorderLayout.CENTER);
		post_panel.add(btn_panel, BorderLayout.SOUTH);

		tablePanel = new JPanel(new BorderLayout());

		tabbedPane.add("Post IDs", post_panel);

		if(frame instanceof JInternalFrame) {
			((JInternalFrame)frame).getContentPane().setLayout(new BorderLayout());
			((JInternalFrame)frame).getContentPane().add(tabbedPane, BorderLayout.CENTER);
		}
		else if(frame instanceof JFrame) {
			((JFrame)frame).getContentPane().setLayout(new BorderLayout());
			((JFrame)frame).getContentPane().add(tabbedPane, BorderLayout.CENTER);
		}

		frame.setSize(new Dimension(400, 400));

		frame.setVisible(true);
		frame.validate();
		frame.show();
	}

	/**
	 * Builds a read-only two-column table from the map's entries in the map's iteration order,
	 * wrapped in a TableSorter so header clicks sort it. A gray row-header table numbers the rows
	 * 1 to n. Those numbers belong to a separate model, so they stay in place when the main table
	 * is sorted. Any exception is printed and the scroller is returned as built so far.
	 */
	public static JScrollPane loadMapInTable(HashMap map, String[] col_names) {
		JScrollPane scroller = new JScrollPane();

		JTable table = new JTable() {
			public boolean isCellEditable(int rix, int cix) {
				return false;
			}
		};

		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		try {
			Object[][] rows_array = new Object[map.size()][2];
			Object[][] row_header = new Object[map.size()][1];

			Set keys = map.keySet();
			Iterator it = keys.iterator();
			int ix = 0;
			while (it.hasNext()) {
				Object[] row = new Object[2];
				row[0] = it.next();
				row[1] = map.get(row[0]);
				rows_array[ix] = row;
				row_header[ix] = new Object[] {new Integer(ix+1)};
				ix++;
			}

			DefaultTableModel tbl_model = new DefaultTableModel(
				rows_array, col_names);

			DefaultTableModel row_model = new DefaultTableModel(row_header, new String[]{"Row#"});

			JTable row_table = new JTable(row_model) {
				public boolean isCellEditable(int row,int col) {
					return false;
				}
			};

			row_table.setBackground(Color.lightGray);
			row_table.setSelectionBackground(Color.lightGray);

			TableSorter sorter = new TableSorter(tbl_model);
			table.setModel(sorter);
			sorter.setTableHeader(table.getTableHeader());

			table.revalidate();

			JViewport rhvp = new JViewport();
			rhvp.setBackground(Color.LIGHT_GRAY);
			rhvp.setView(row_table);
			rhvp.setPreferredSize(new Dimension(50, 30));
			scroller.setRowHeader(rhvp);

			scroller.setViewportView(table);
			scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			return scroller;
		}catch(Exception e) {System.err.println("Utils: In loadMapInTable(): "+e);}
		return scroller;
	}

	/**
	 * Splits s on any character of delim, trims each token, and increments its Integer count in
	 * id_map, returning the number of tokens read. Example: "a, b,a" with "," yields "a", " b" and
	 * "a", so id_map gets a=2 and b=1 and 3 is returned. Null or empty s, or a null delim, returns
	 * 0 and leaves the map unchanged.
	 */
	public int setMapForString(String s, HashMap id_map, String delim) {
			// The map has entries of ID and number

		if(s==null || s.length()<1 || delim==null) return 0;
		s = s.trim();
		StringTokenizer tkr = new StringTokenizer(s, delim);

		int i = 0;
		while (tkr.hasMoreTokens()) {

			String id = tkr.nextToken();
			if(id==null || id.length()<=0) continue;

			i++;

			id = id.trim();
			// Existing values must be Integer, since they are cast when incremented.
			if(id_map.containsKey(id))
				id_map.put(id, new Integer(((Integer)id_map.get(id)).intValue()+1));
			else id_map.put(id, new Integer(1));
		}

		return i;
	}

	public void actionPerformed(ActionEvent ae) {

		String cmd = ae.getActionCommand();
		if(cmd.equals("OK")) {
			// The results tab is added only while the input tab is the sole tab, so repeated OK
			// presses reuse one results tab.
			if(tabbedPane.getComponentCount()==1) tabbedPane.add("ID table", tablePanel);

			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			Thread t = new Thread() {public void run() {

			HashMap id_map = new HashMap();
			final int input_num = setMapForString(upi.getText(), id_map, upi.getDelimiters());

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					// The wait cursor is cleared before this check. Input with no tokens therefore
					// restores the cursor and leaves the results tab as it was.
					if(id_map==null || id_map.size()<1) return;
					JScrollPane id_table_scroller = loadMapInTable(id_map, new String[]{"ID", "N"});
					id_table_scroller.setPreferredSize(new Dimension(400, 400));
					JLabel result_label = new JLabel("Input Number:"+input_num+"; Returned Unique Number="+id_map.size());
					tablePanel.removeAll();
					tablePanel.add(id_table_scroller, BorderLayout.CENTER);
					tablePanel.add(result_label, BorderLayout.SOUTH);
					// Index 1 is the results tab added when OK was pressed.
					tabbedPane.setSelectedIndex(1);
				}
			});
		}};

		t.start();
		}
		else if(cmd.equals("CLEAR")) upi.setText("");

	}
}
