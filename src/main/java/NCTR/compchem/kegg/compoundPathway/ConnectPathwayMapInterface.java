/*
 * Shows, in a Swing window, the KEGG pathway maps found for a set of compounds, with each map's
 * compounds listed beside it. A constructor passes the compound names, and optionally fold changes
 * turned into "1"/"0"/"N" marks, to a ConnectPathwayGetData worker and starts it. The worker
 * reports back through threadDone: the action command "true" builds the frame from the worker's
 * results, and any other command shows an error. In the window, table rows are grouped map by map
 * in the order given by nocompound, and the stacked map fields are sized to line up with them.
 * Hovering or clicking selects a map's rows, a double click opens its pathway URL in a browser,
 * and the Save menu exports everything as tab-delimited text.
 */
package NCTR.compchem.kegg.compoundPathway;
import NCTR.compchem.kegg.DatabaseConnection;
import NCTR.tablelib.SetTable;

import NCTR.compchem.kegg.newconnectpathway.LaunchBrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Title:        Connect Pathway <p>
 * Description: view pathway in KEGG <p>
 *
 */

public class ConnectPathwayMapInterface {

	/**
	 * Read-only bar at the bottom of the frame that shows the foundGene summary text.
	 */
	JTextField statusbar = new JTextField(" ");
	String genome;
	ConnectPathwayGetData cpt;
	JFrame pathwayFrame;
	/**
	 * Prefix for the status text; each constructor appends the input count and a comma, so three
	 * names give "Input compounds = 3,".
	 */
	String foundGene = "Input compounds = ";
	int totalRows;
	int i;
	String connectionString;
	/**
	 * Stays null unless fold changes are passed; it then maps each compound name to "1" (at or
	 * above the threshold), "0" (below it) or "N".
	 */
	HashMap<String, String> foldMap = null;

	/**
	 * Construct a new instance.
	 * 
	 * @param gene_names
	 *            the gene names
	 * @param geno
	 *            the genome
	 * @param connstr
	 *            the connection string
	 */
	public ConnectPathwayMapInterface(String[] gene_names, String geno,
			String connstr) {
		// The worker runs on its own thread, so the frame is only built later, when threadDone is
		// called, and not inside this constructor.
		genome = geno;
		connectionString = connstr;
		foundGene += gene_names.length + ",";
		totalGene = gene_names.length;

		cpt = new ConnectPathwayGetData(genome, gene_names, foundGene,
				totalGene, connstr);
		cpt.addCompletionActionListener(threadDone);
		cpt.start();
	}

	/**
	 * Construct a new instance.
	 * 
	 * @param gene_names
	 *            the names of the genes
	 * @param geno
	 *            the genome
	 * @param connstr
	 *            the connection string
	 * @param foldChange
	 *            the fold changes
	 */
	public ConnectPathwayMapInterface(String[] gene_names, String geno, String connstr,
			double[] foldChange) {
		genome = geno;
		connectionString = connstr;
		foundGene += gene_names.length + ",";
		totalGene = gene_names.length;

		// Each fold change is compared with the threshold from detectFoldChange; foldChange must
		// be at least as long as gene_names.
		String sf = "";
		if (foldChange != null) {
			foldMap = new HashMap<String, String>(gene_names.length);
			double ret = detectFoldChange(foldChange);
			for (int i = 0; i < gene_names.length; i++) {
				// With ratios {2.0, 0.5} the threshold is 1, giving "1" and "0"; with {-1.2, 0.3}
				// it is 0, giving "0" and "1"; a NaN fails both tests and gets "N".
				if (foldChange[i] >= ret) {
					sf = "1";
				} else if (foldChange[i] < ret) {
					sf = "0";
				} else {
					sf = "N";
				}
				foldMap.put(gene_names[i], sf);
			}
		}

		cpt = new ConnectPathwayGetData(genome, gene_names, foundGene,
				totalGene, connstr, foldMap);
		cpt.addCompletionActionListener(threadDone);
		cpt.start();
	}

	/**
	 * Returns the threshold for up/down regulation: 0 when any fold change
	 * is negative (log ratios), otherwise 1 (plain ratios).
	 */
	double detectFoldChange(double[] foldChange) {
		int i = 0;
		// Stops at the first negative value, so a single negative entry switches the whole array
		// to the log-ratio threshold 0; an empty array gives 1.
		for (i = 0; i < foldChange.length; i++) {
			if (foldChange[i] < 0)
				return 0;
		}
		return 1;
	}

	/**
	 * Menu and toolbar action whose behaviour is chosen by its name; only "Export pathway data"
	 * does anything when fired.
	 */
	class FileAction extends AbstractAction {
		FileAction(String name) {
			super(name);
			// In this form the name is also the classpath resource of the icon, and an empty name
			// skips loading the icon.
			if (name.equals(""))
				return;
			ClassLoader classloader = this.getClass().getClassLoader();
			ImageIcon imageicon = new ImageIcon(classloader.getResource(name));
			putValue(SMALL_ICON, imageicon);
		}

		FileAction(String name, String tooltip) {
			super(name);
			if (tooltip != null) {
				putValue(SHORT_DESCRIPTION, tooltip);
			}
		}

		private void showAbout(ActionEvent e) {
			JOptionPane
					.showMessageDialog((Component) e.getSource(),
							"Datamining Copyright Row Sciences 2000",
							"About Decsion Forest",
							JOptionPane.INFORMATION_MESSAGE);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String name = (String) getValue(Action.NAME);
			// Dispatches on the action's NAME value, so renaming the action stops the export.
			if (name.equals("Export pathway data")) {
				SaveActionPerformed();
			}
		}
	}

	/**
	 * The icon is set on the shared Action and not just on the item, so the toolbar button built
	 * later from the same action shows it too.
	 */
	private JMenuItem addMenuItem(JMenu menu, Action action,
			KeyStroke keystroke, String icon) {
		ClassLoader classloader = this.getClass().getClassLoader();
		ImageIcon micon = new ImageIcon(classloader.getResource(icon));
		JMenuItem item = menu.add(action);
		action.putValue(Action.SMALL_ICON, micon);
		item.setAccelerator(keystroke);
		return item;
	}

	/**
	 * Builds up the frame for us.
	 */
	public void buildupFrame() {
		// Size the frame to the screen, inset from the edges.

		final int inset = 30;
		// Reads the worker's results, so it must only run after the worker has reported success;
		// the frame's height is the screen height less 400 pixels.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		pathwayFrame.setBounds(inset, inset, screenSize.width - inset * 2,
				screenSize.height - 400);

		// Appends the genome code to the base URL, so later pathway links take the form base +
		// genome + map number.
		pathway = pathway + genome;

		// Parallel vectors indexed by map: category, map number, name, compound count and the
		// '+'-joined entries used in URLs.
		mapCat = cpt.getMapCat();
		mapNo = cpt.getMapNo();
		mapNames = cpt.getMapNames();
		model = cpt.getModel();
		nocompound = cpt.getNoCompound();
		entrysForPathway = cpt.getEntrys();
		foundGene = cpt.getFoundGene();

		// This model gets column names but no rows; its table is only used to supply the column
		// header drawn above the compound table and the two map-field columns.
		headername = new newSetTable();

		Vector mhead = new Vector();
		mhead.addElement("CAS");
		mhead.addElement("NAME");
		mhead.addElement("Pathway");
		mhead.addElement("Category");

		Vector mhead2 = new Vector();
		mhead2.addElement("CAS");
		mhead2.addElement("NAME");

		headername.setColumnNames(mhead);
		newSetTable casname = new newSetTable();
		casname.setDataSet(cpt.getCasName());
		casname.setColumnNames(mhead2);

		// Two-column compound table; its rows must be ordered map by map to match nocompound, or
		// highlighting and rows will drift out of line.
		table = new JTable(casname);
		table.setRowHeight(18);
		table.setRowSelectionAllowed(true);
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			column.setCellRenderer(new MyCellRenderer());
		}

		// Keeps the default selection colour so later code can restore it after mouseExited sets
		// it to white.
		select = table.getSelectionBackground();
		tableHandleAction tha = new tableHandleAction();
		table.addMouseListener(tha);
		table.addMouseMotionListener(tha);

		header = new JTable(headername);
		header.getTableHeader().setReorderingAllowed(false);

		box1.add(table);

		JToolBar toolBar = new JToolBar();
		SetupTable();

		popup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Show pathway");
		menuItem.addMouseListener(new popupHandler());

		popup.add(menuItem);

		JMenuBar menuBar = new JMenuBar();

		// save able Menu
		JMenu savemenu = new JMenu("Save");
		savemenu.setMnemonic('S');

		saveAction = new FileAction("Export pathway data",
				"Export pathway data to tab delimited text file");
		addMenuItem(savemenu, saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_E,
				InputEvent.CTRL_MASK),
				"NCTR/compchem/kegg/newconnectpathway/disk.gif");

		menuBar.add(savemenu);
		pathwayFrame.setJMenuBar(menuBar);

		// The button comes from the same action as the menu item, so both trigger the export; the
		// text is cleared so only the icon shows.
		JButton button = toolBar.add(saveAction);
		button.setText(null);
		button.setBorder(BorderFactory.createEmptyBorder());

		toolBar.setRollover(true);
		pathwayFrame.getContentPane().add(toolBar, BorderLayout.NORTH);

		// Left to right: the compound table, the map title fields, then the category fields,
		// matching the header columns CAS, NAME, Pathway and Category.
		Box contentBox = Box.createHorizontalBox();
		contentBox.add(box1);
		contentBox.add(mapnumber);
		contentBox.add(maps);
		panel.add(contentBox);

		panel.setLayout(new BorderLayout());
		panel.add(contentBox, BorderLayout.CENTER);

		bigPane = new JScrollPane(panel);
		// The empty header table's column header is shown as the column header of the scroll pane,
		// so it stays on top while scrolling.
		bigPane.setColumnHeaderView(header.getTableHeader());
		JPanel big = new JPanel(new BorderLayout());
		big.add(bigPane, BorderLayout.WEST);
		JPanel whole = new JPanel();
		whole.add(big);
		JScrollPane tt = new JScrollPane(whole);
		pathwayFrame.getContentPane().add(tt, BorderLayout.CENTER);

		statusbar.setText(foundGene);
		statusbar.setBackground(Color.white);
		statusbar.setForeground(Color.red);
		statusbar.setEditable(false);
		pathwayFrame.getContentPane().add(statusbar, BorderLayout.SOUTH);
		// Header widths are fixed to the table columns (first column 15 pixels wider than its
		// default, the second 350) and to the 420- and 350-pixel map fields, so the labels line up
		// with the content below.
		int w = table.getColumn(table.getColumnName(0)).getPreferredWidth() + 15;
		table.getColumn(table.getColumnName(0)).setPreferredWidth(w);
		header.getColumn(header.getColumnName(0)).setPreferredWidth(w);
		header.getColumn(header.getColumnName(0)).setMaxWidth(w);
		header.getColumn(header.getColumnName(0)).setMinWidth(w);
		table.getColumn(table.getColumnName(1)).setPreferredWidth(350);
		header.getColumn(header.getColumnName(1)).setPreferredWidth(350);
		header.getColumn(header.getColumnName(1)).setMaxWidth(350);
		header.getColumn(header.getColumnName(1)).setMinWidth(350);
		header.getColumn(header.getColumnName(2)).setPreferredWidth(420);
		header.getColumn(header.getColumnName(2)).setMaxWidth(420);
		header.getColumn(header.getColumnName(2)).setMinWidth(420);
		header.getColumn(header.getColumnName(3)).setPreferredWidth(350);
		header.getColumn(header.getColumnName(3)).setMaxWidth(350);
		header.getColumn(header.getColumnName(3)).setMinWidth(350);

		pathwayFrame.setVisible(true);
	}

	private void ShowErrorMessage(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	public boolean getResult() {
		return this.success;
	}

	/**
	 * Selects the table rows holding the compounds of the given map.
	 */
	private void setColor(int id) {
		int start = 0, end = 0;
		// The first row of map id is the sum of the counts before it: with counts {2,3,1} and id
		// 1, start is 2 and end is 5, so rows 2 to 4 are selected.
		for (int i = 0; i < id; i++) {
			start += ((Integer) nocompound.elementAt(i)).intValue();
		}
		end = start + ((Integer) nocompound.elementAt(id)).intValue();
		table.setRowSelectionInterval(start, end - 1);

		// Restores the selection colour, because mouseExited sets it to white to hide the
		// selection.
		table.setSelectionBackground(select);
		return;
	}

	/**
	 * Needs table and nocompound to be set first: each field's height is the map's compound count
	 * times the row height, for example 3 × 18 = 54 pixels.
	 */
	void SetupTable() {
		statusbar.setText(foundGene);
		int array = nocompound.size();
		int height = table.getRowHeight();
		for (int i = 0; i < array; i++) {

			JTextField lab = new JTextField((String) mapCat.elementAt(i));
			lab.setEditable(false);
			JTextField no = new JTextField(mapNames.elementAt(i) + "("
					+ genome + (String) mapNo.elementAt(i) + ")");
			no.setEditable(false);
			Border edge = BorderFactory.createLineBorder(Color.gray);

			// map category
			Dimension size = new Dimension(350, ((Integer) nocompound
					.elementAt(i)).intValue()
					* height);
			lab.setBorder(edge);
			lab.setPreferredSize(size);
			lab.setMaximumSize(size);
			lab.setMinimumSize(size);
			// The second argument tells HandleAction which field the listener sits on (1 =
			// category, 2 = title), so it can highlight the other one.
			lab.addMouseListener(new HandleAction(i, 1));

			// number
			Dimension size1 = new Dimension(420, ((Integer) nocompound
					.elementAt(i)).intValue()
					* height);
			no.setBorder(edge);
			no.setPreferredSize(size1);
			no.setMaximumSize(size1);
			no.setMinimumSize(size1);
			no.addMouseListener(new HandleAction(i, 2));

			lab.setBackground(Color.white);
			no.setBackground(Color.white);

			maps.add(lab);
			mapnumber.add(no);
		}
	}

	private void showPathway(String q) {
		LaunchBrowser.showURLByDesktop(q);
	}

	/**
	 * Turns a '+'-separated entry list into the '/'-separated form used in
	 * the pathway URL.
	 */
	protected String getColorOfEntrysForPathway(String entry) {
		String ret = "";
		// For example "a+b" becomes "a/b/"; every item, the last one too, is followed by a slash.
		for (String item : entry.split("\\+")) {
			ret = ret + item + "/";
		}
		return ret;
	}

	/**
	 * Mouse handler on the compound table: moving over a row highlights its map, and a double
	 * click opens that map's pathway.
	 */
	class tableHandleAction extends MouseInputAdapter {

		int id;

		/**
		 * Highlights the map that owns the given (1-based) row and returns
		 * its index.
		 */
		int setTableColor(int row) {
			// Takes a 1-based row; first resets every map field to white, then finds the map whose
			// running total of counts first reaches the row.
			int i = 0;
			for (i = 0; i < nocompound.size(); i++) {
				JTextField f = (JTextField) mapnumber.getComponent(i);
				f.setBackground(Color.white);
				f = (JTextField) maps.getComponent(i);
				f.setBackground(Color.white);
			}

			// change color for compounds
			i = 0;
			int total = 0;
			// With counts {2,3,1}: row 3 adds 2 then 3, stops with i = 2 and ends at map 1; row 2
			// adds only 2 and ends at map 0.
			while (row - total > 0) {
				total += ((Integer) nocompound.elementAt(i)).intValue();
				i++;
			}
			i -= 1;
			setColor(i);

			// color map category and number
			JTextField f = (JTextField) mapnumber.getComponent(i);
			f.setBackground(select);
			f = (JTextField) maps.getComponent(i);
			f.setBackground(select);

			return i;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			JTable mtable = (JTable) e.getSource();
			// rowAtPoint is 0-based, so one is added to match the 1-based rule of setTableColor.
			int row = mtable.rowAtPoint(new Point(e.getX(), e.getY())) + 1;
			setTableColor(row);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			JTable mtable = (JTable) e.getSource();
			int row = mtable.rowAtPoint(new Point(e.getX(), e.getY())) + 1;
			int i = setTableColor(row);

			// A press still highlights the map first; only the second click of a double click also
			// opens the browser.
			if (e.getClickCount() >= 2) {
				// URL is the base plus genome, the map number, a fixed path segment, then the
				// map's entries split by '/'.
				String q = pathway + (String) mapNo.elementAt(i)
						+ "/default%3d%23FF20A0/"
						+ getColorOfEntrysForPathway((String) entrysForPathway
								.elementAt(i));
				System.out.println("showPathway=" + q);
				showPathway(q);
			}
		}
	}

	/**
	 * Mouse handler on a single map field; id is the map index and sel tells whether this is the
	 * category (1) or the title (2) field.
	 */
	class HandleAction extends MouseAdapter {

		private int id;

		private int sel;

		public HandleAction(int id, int sel) {
			this.id = id;
			this.sel = sel;
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			JTextField f = new JTextField();
			f = (JTextField) e.getSource();
			f.setBackground(select);
			// Highlights the matching field in the other column too, so both fields of the map
			// change colour together.
			if (sel == 1) {
				f = (JTextField) mapnumber.getComponent(id);
			} else {
				f = (JTextField) maps.getComponent(id);
			}
			f.setBackground(select);

			setColor(id);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (e.getClickCount() >= 2) {

				String q = pathway + (String) mapNo.elementAt(id)
						+ "/default%3d%23FF20A0/"
						+ getColorOfEntrysForPathway((String) entrysForPathway
								.elementAt(id));
				System.out.println("showPathway2=" + q);
				showPathway(q);

			}

		}

		@Override
		public void mouseExited(MouseEvent e) {
			JTextField f = new JTextField();
			f = (JTextField) e.getSource();
			f.setBackground(Color.white);

			if (sel == 1) {
				f = (JTextField) mapnumber.getComponent(id);
			} else {
				f = (JTextField) maps.getComponent(id);
			}
			f.setBackground(Color.white);

			// Turning the selection white hides the selected rows without clearing the selection;
			// setColor brings the colour back.
			table.setSelectionBackground(Color.white);

			return;
		}
	}

	private File showDialog(String dialogTitle, String approveButtonText,
			String approveButtonTooltip, char approveButtonMnemonic, File file) {
		// The same chooser is reconfigured on each call, so it opens in the last folder used, or
		// the user's home folder at first.
		files.setDialogTitle(dialogTitle);
		files.setApproveButtonText(approveButtonText);
		files.setApproveButtonToolTipText(approveButtonTooltip);
		files.setApproveButtonMnemonic(approveButtonMnemonic);
		files.setFileSelectionMode(JFileChooser.FILES_ONLY);
		files.setSelectedFile(file);
		// Returns null on cancel or on a dialog error; callers treat null as "do nothing".
		int result = files.showDialog(null, null);
		return (result == JFileChooser.APPROVE_OPTION) ? files
				.getSelectedFile() : null;
	}

	/**
	 * Handler for the "Show pathway" popup item: it looks up KEGG entries for the selected CAS
	 * numbers and opens a pathway page with them.
	 */
	class popupHandler extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			JPopupMenu pm = (JPopupMenu) mi.getParent();
			JTable table = (JTable) pm.getInvoker();
			int[] rows = table.getSelectedRows();
			if (rows.length == 0) {
				JOptionPane.showMessageDialog(null,
						"Please select compounds.", "About filter",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Expects the invoking table to sit in a newFrame, whose mapid picks the row of model1
			// that holds the map number.
			newFrame frame = (newFrame) table.getRootPane().getParent();
			System.out.println("popupr clicked" + frame.mapid);

			// One placeholder per selected row, so three rows give "cas=? or cas=? or cas=?",
			// bound in order from column 0.
			String cas = "cas=?";
			int i;
			for (i = 1; i < rows.length; i++) {
				cas = cas + " or cas=?";
			}
			String query;
			SetTable tmp = new SetTable();

			String entrys;
			try {

				query = "select entry from genebank.kegg_compound_cas where "
						+ cas;
				PreparedStatement ps = DatabaseConnection.getNewConnection(
						connectionString).prepareStatement(query);
				for (i = 0; i < rows.length; i++) {
					ps.setString(i + 1, String.valueOf(table.getValueAt(rows[i], 0)));
				}
				tmp.setResultSet(ps.executeQuery());

			} catch (SQLException sqle) {
				// On a database error the message is only printed, and the code goes on with
				// whatever tmp holds.
				System.err.println(sqle);
			}

			// Joins the returned entries with '+', e.g. "a+b", as the query string of the
			// show_pathway URL expects.
			entrys = (String) tmp.getValueAt(0, 0);
			for (i = 1; i < tmp.getRowCount(); i++) {
				entrys += "+" + (String) tmp.getValueAt(i, 0);
			}

			String qq = "http://www.kegg.com/dbget-bin/show_pathway?" + genome
					+ (String) model1.getValueAt(frame.mapid, 0) + "+" + entrys;
			showPathway(qq);
		}
	}

	public void SaveActionPerformed() {
		File file = showDialog("Export data", "Save", "Save pathway data", 's',
				null);
		if (file == null)
			return;
		if (file.exists()) {
			// Only a "No" answer (value 1) cancels; closing the dialog returns -1 and the file is
			// still overwritten.
			if (1 == JOptionPane
					.showConfirmDialog(null, (Object) (file.getName() + " exists. Overwrite?"),
							"Confirm Save as", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE)) {
				return;
			}
		} else {
			// A name that does not exist gets ".txt" appended, so "data" is saved as "data.txt".
			file = new File(file.getAbsolutePath() + ".txt");
		}
		saveData(file);
	}

	private void saveData(File f) {
		try {
			// Writes with the platform's default character encoding.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(f)));

			int count = 0;
			int array = nocompound.size();
			// One line per compound per map; a compound found on two maps is written twice.
			bw.write("Cas\tName\tMap title\tCategory\tURL\n");
			String tmp = "";
			// count walks the rows of model in step with the per-map counts, so model must hold
			// its rows grouped in the same map order.
			for (int i = 0; i < array; i++) {
				for (int j = 0; j < ((Integer) nocompound.elementAt(i))
						.intValue(); j++) {
					tmp += (String) model.getValueAt(count, 0)
							+ "\t"
							+ (String) model.getValueAt(count, 1)
							+ "\t"
							+ mapNames.elementAt(i)
							+ "("
							+ genome
							+ (String) mapNo.elementAt(i)
							+ ")"
							+ "\t"
							+ (String) mapCat.elementAt(i)
							+ "\t"
							+ pathway
							+ "+"
							+ entrysForPathway.elementAt(i)
							+ "\n";
					bw.write(tmp);
					tmp = "";
					count++;
				}
			}
			bw.close();
		} catch (IOException e) {
			System.out.println("File error: \n" + e);
		}

	}

	/**
	 * Table model over rows stored as Object arrays; setDataSet appends rows and does not clear
	 * earlier ones.
	 */
	class newSetTable extends AbstractTableModel {
		public Vector dataRows = new Vector();
		public String[] columnNames = new String[0];

		public void setColumnNames(Vector v) {
			columnNames = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				columnNames[i] = (String) (v.elementAt(i));
			}
		}

		public void setDataSet(Vector v) {
			for (int i = 0; i < v.size(); i++) {
				Vector t = new Vector();
				t = (Vector) v.elementAt(i);
				// The row array's runtime type is JLabel[], so every value must be a JLabel or
				// storing it throws ArrayStoreException.
				Object[] row = new JLabel[t.size()];
				for (int j = 0; j < t.size(); j++) {
					row[j] = t.elementAt(j);
				}
				dataRows.addElement(row);
			}
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			if (dataRows == null)
				return 0;
			return dataRows.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			// JLabel cells are returned as new JLabel copies that keep text and icon, so renderers
			// can't change the stored labels.
			Object obj = ((Object[]) dataRows.elementAt(row))[column];
			if (obj instanceof JLabel)
				return new JLabel(((JLabel) obj).getText(),
						((JLabel) obj).getIcon(), JLabel.LEADING);
			return obj;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column] == null ? "No Name"
					: columnNames[column];
		}

	}

	/**
	 * Completion listener for the worker; the action command carries its success flag as the text
	 * "true".
	 */
	class threadActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			String s = ae.getActionCommand();
			// The frame is created only here, so buildupFrame must not be called before the worker
			// succeeds.
			if (s.equals("true")) {
				pathwayFrame = new JFrame("Compound Pathway(" + genome + ")");

				ClassLoader classloader = this.getClass().getClassLoader();
				ImageIcon foresticon = new ImageIcon(classloader
						.getResource("NCTR/compchem/kegg/newconnectpathway/pathway.gif"));
				pathwayFrame.setIconImage((foresticon).getImage());

				pathwayFrame.addWindowListener(new newWindowClosing());
				buildupFrame();
			} else {
				ShowErrorMessage("No Pathway found");
			}

		}

	}

	/**
	 * Disposes the frame on close, releasing its resources.
	 */
	class newWindowClosing extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			pathwayFrame.dispose();
		}
	}

	/**
	 * Frame that remembers which map (row of model1) it shows; popupHandler reads mapid.
	 */
	class newFrame extends JFrame {

		public int mapid;

		public newFrame(int id) {
			super("Compounds on map" + model1.getValueAt(id, 0) + "("
					+ nocompound.elementAt(id) + ")");
			mapid = id;
		}

	}

	/**
	 * Renders JLabel cell values by copying their text and icon; unselected cells are black on
	 * white, and selected cells use the table's current selection colours.
	 */
	public class MyCellRenderer extends JLabel implements TableCellRenderer {
		public MyCellRenderer() {
			setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Reads the cell from the table again and does not use the value argument; both hold
			// the same cell here.
			Object obj = table.getValueAt(row, column);
			if (isSelected) {
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				super.setBackground(Color.WHITE);
				super.setForeground(Color.BLACK);
			}
			if (obj instanceof JLabel) {
				super.setText(((JLabel) obj).getText());
				super.setIcon(((JLabel) obj).getIcon());

			}
			return this;
		}
	}

	/**
	 * Registered with the worker in both constructors; it decides whether the window is built.
	 */
	ActionListener threadDone = new threadActionListener();
	JPanel panel = new JPanel();
	JScrollPane bigPane;
	boolean success;

	SetTable model;
	newSetTable headername;
	SetTable model1;
	SetTable cat;
	SetTable tableComp;

	JTable table;
	JTable header;
	Vector mapNames;
	Vector mapNo;
	Vector mapCat;
	/**
	 * Number of compounds per map, in map order; it ties the table rows to the map fields
	 * everywhere.
	 */
	Vector nocompound;
	Vector nctrCompound;
	/**
	 * '+'-joined KEGG entries per map, turned into URL path parts or written to the export.
	 */
	Vector entrysForPathway;
	Box box1 = Box.createVerticalBox();
	Color select;
	Box maps = Box.createVerticalBox();
	Box mapnumber = Box.createVerticalBox();
	Box compound = Box.createVerticalBox();
	Box compound_nctr = Box.createVerticalBox();
	Vector queryParas;
	JPopupMenu popup;
	String genes;
	/**
	 * Shared file chooser, first opened in the user's home folder.
	 */
	JFileChooser files = new JFileChooser(System.getProperty("user.home"));
	int whichID;
	String tail = "&default=yellow";
	FileAction saveAction;

	int totalGene;

	/**
	 * Base of every pathway URL; buildupFrame appends the genome code after the "@".
	 */
	String pathway = "http://www.genome.jp/kegg-bin/mark_pathway_www?@";

}
