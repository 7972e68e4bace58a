/*
 * Builds a paged database result table (a MyTableEdit inside a TableEditScroller) from an SQL
 * string and places it, under a row of buttons, into a caller's scroll pane. DeployTableEdit makes
 * a panel of empty placeholder buttons. buildSpdScroller creates the table, and doQuery swaps the
 * placeholders for query, stop, export and mode-specific buttons, applies sort fields and launches
 * the query. buildGUI then puts buttons and table into a vertical split pane. The mode flags, sort
 * fields, preferred size and mouse listener are read during deployment, so they must be set before
 * DeployTableEdit. The default mouse handler fills sideScrollTable with a nested GeneTableView
 * listing the genes of the clicked GO term.
 */
package NCTR.compchem.geneontology.view;

import NCTR.app.arraytrack.vs2.Utils;
import NCTR.compchem.LibraryHelper;
import NCTR.compchem.geneontology.CreateSignificantGeneListFromGOFFA;
import NCTR.compchem.geneontology.DatabaseConnection;
import NCTR.compchem.geneontology.ImageIcons;
import NCTR.compchem.geneontology.createGeneOntologyInterface;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMap;
import NCTR.compchem.kegg.newconnectpathway.ConnectPathwayMapInterface;
import NCTR.database.ConnectAbility;
import NCTR.database.DefaultDatabaseTableModel;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GeneTableView {
	private static boolean useSystemLookAndFeel = true;

	// Store the last SQL string for this query here

	private String lastSql;
	/**
	 * Written by the query listener in doQuery so the elapsed time of each query can be logged.
	 */
	protected long starttime;
	protected long endtime;
	/**
	 * sortCols and sortColsOrder are parallel lists: index i pairs a column name with its
	 * ascending flag. Both stay null until the first addSortField.
	 */
	private List<String> sortCols = null;
	private List<Boolean> sortColsOrder = null;
	/**
	 * Rows per page used by DeployTableEdit.
	 */
	private int page_size = 50;

	// These are my database access classes

	private MyTableEdit te = null;

	/**
	 * Zero means no taxon clause is added to the side-table query.
	 */
	private int taxon_ID = 0;

	/**
	 * Target pane for the gene list built on a single click; while null, single clicks do nothing.
	 */
	private JScrollPane sideScrollTable = null;

	private String connectString = null;
	private Connection conn = null;

	/**
	 * Selects the side-table query that also returns fold values from the temporary locus input
	 * table.
	 */
	private boolean UseTempTable = false;

	/**
	 * The scroller gets tWidth by tHeight in buildGUI only once setPreferredSize has been called.
	 */
	private boolean bSetPreferedSize = false;
	private int tHeight = 0;
	private int tWidth = 0;
	private boolean isTableSizeSmartWidth = true;
	/**
	 * Widths recorded by setDefaultColumnWidth(int, int) and applied together by
	 * setDefaultColumnWidth().
	 */
	private ArrayList<TableColWidth> colWidthList = new ArrayList<TableColWidth>();
	/**
	 * Attached to the table in doQuery, so it must be replaced through addMouseListener before
	 * deployment.
	 */
	private MouseListener certainMouseListener = getStandardMouseAdapter();

	private boolean isGeneListReady = false;
	private boolean isPathway = false;
	private createGeneOntologyInterface mainFrame = null;

	public boolean isPathway() {
		return isPathway;
	}

	public void stopQuery() {
		// te exists only after buildSpdScroller has run.
		te.stopQuery(true);
	}

	public void setPathway(boolean isPathway) {
		this.isPathway = isPathway;
	}

	/**
	 * Static, so it is shared by all instances; each buildSpdScroller replaces it with a renderer
	 * bound to the newest table, and MyTableCellRenderer delegates to it.
	 */
	public static TableEdit.FastCellRenderer DEFAULT_RENDERER = null;

	public boolean isGeneListReady() {
		return isGeneListReady;
	}

	public void setGeneListReady(boolean isGeneListReady) {
		this.isGeneListReady = isGeneListReady;
	}

	public void setMainFrame(createGeneOntologyInterface _frame) {
		mainFrame = _frame;
	}

	public GeneTableView() {
		super();
		initComponent();
	}

	public void addSortField(String _sField) {
		addSortField(_sField, true);
	}

	/**
	 * Appends without checking for duplicates. A null isAsc is stored, but it would fail at
	 * booleanValue when doQuery builds the sort.
	 */
	public void addSortField(String _sField, Boolean isAsc) {
		if (sortCols == null) {
			sortCols = new ArrayList<String>();
		}
		if (sortColsOrder == null) {
			sortColsOrder = new ArrayList<Boolean>();
		}
		sortCols.add(_sField);
		sortColsOrder.add(isAsc);
	}

	public void initComponent() {

	}

	public void setTaxon_ID(int _taxID) {
		this.taxon_ID = _taxID;
	}

	/**
	 * Only records the size; buildGUI applies it, and the last call wins.
	 */
	public void setPreferredSize(int width, int height) {
		bSetPreferedSize = true;
		tWidth = width;
		tHeight = height;
	}

	public void enableTempTable() {
		UseTempTable = true;
	}

	public void setSideScrollTable(JScrollPane _side) {
		sideScrollTable = _side;
	}

	public void enableSmartSizeColumns() {
		isTableSizeSmartWidth = true;
	}

	public void disableSmartSizeColumns() {
		isTableSizeSmartWidth = false;
	}

	/**
	 * Needs te, and turns smart sizing off before applying each recorded width by view column
	 * index.
	 */
	public void setDefaultColumnWidth() {
		TableColumnModel col_mod = te.getColumnModel();
		for (int i = 0; i < colWidthList.size(); i++) {
			disableSmartSizeColumns();
			TableColumn tab_col = col_mod.getColumn(colWidthList.get(i).iColIndex);
			tab_col.setPreferredWidth(colWidthList.get(i).iColWidth);
		}
	}

	public void setDefaultColumnWidth(int _width) {
		disableSmartSizeColumns();
		TableColumnModel col_mod = te.getColumnModel();
		// Counts down to index 1, so view column 0 keeps its width.
		for (int vcix = col_mod.getColumnCount() - 1; vcix >= 1; vcix--) {
			TableColumn tab_col = col_mod.getColumn(vcix);
			tab_col.setPreferredWidth(_width);
		}
	}

	public void setDefaultColumnWidth(int _colIndex, int _width) {

		// Only records the width; it takes effect when setDefaultColumnWidth() is called.
		colWidthList.add(new TableColWidth(_colIndex, _width));
	}

	// Renders a cell value as a single-entry list; the first row is left as it is.

	class MyCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {
			// Row 0 returns this renderer without setting its value; other rows get a fresh
			// one-item JList whose selection mirrors the table row.
			if (rowIndex == 0) {
				return this;
			} else {

				String[] data = { value.toString() };
				JList<String> dataList = new JList<String>(data);
				if (isSelected) {
					dataList.setSelectedIndex(0);
				}

				return dataList;
			}
		}

	}

	// Constructs a new TableEditScroller.

	public TableEditScroller buildSpdScroller(Connection conn, String connStr, String sql_name, boolean launch_query,
			int page_size, JPanel qs_panel, boolean countTotalRecordsInResultSet) {
		TableEditScroller tableScroller;
		try {
			// Any earlier table is replaced here, and DEFAULT_RENDERER is rebuilt to point at the
			// new one.
			te = new MyTableEdit(sql_name, "Library", new ConnectAbility(conn, connStr));
			DEFAULT_RENDERER = new TableEdit.FastCellRenderer(te, 1);
			tableScroller = new TableEditScroller(te);

			doQuery(te, launch_query, page_size, qs_panel, countTotalRecordsInResultSet);
			te.setSmartSizeColumns(false);

			// show the fold column as up/down icons

			int vColIndex = 0;
			// The first view column is renamed FC and drawn as icons only when it is titled FOLD.
			// SYMBOL in the second column gets the list renderer only in that same case.
			TableColumn col = te.getColumnModel().getColumn(vColIndex);
			if (col.getHeaderValue().toString().equals("FOLD")) {
				col.setHeaderValue("FC");
				col.setCellRenderer(new MyTableCellRenderer());
				col = te.getColumnModel().getColumn(vColIndex + 1);
				if (col.getHeaderValue().toString().equals("SYMBOL")) {

					col.setCellRenderer(new MyCellRenderer());
				}
			}

			te.sizeColumns();

			return tableScroller;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			System.out.println("Problematic sql: " + lastSql);
			return null;
		}
	}

	HashMap getSelectedLocusNameSet(int _selectedCol) {
		TableColumn col = te.getColumnModel().getColumn(_selectedCol);
		HashMap LOCUSNAME = new HashMap();
		if (col.getHeaderValue().toString().equals("TERM")) {
			LOCUSNAME.put("1", "aaaa");
			LOCUSNAME.put("2", "bbb");
			LOCUSNAME.put("3", "ccc");

		}
		return LOCUSNAME;
	}

	/**
	 * This only swaps the listener doQuery will attach; a null argument restores the default
	 * handler. It has no effect on a table that is already built.
	 */
	public void addMouseListener(MouseListener mlisten) {
		if (mlisten != null) {
			certainMouseListener = mlisten;
		} else {
			certainMouseListener = getStandardMouseAdapter();
		}
	}

	private JButton buildExportButton(String _btnLabel) {
		JButton exportButton = new JButton(_btnLabel);
		exportButton.setActionCommand("CmpExportTable");
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Both export buttons set this flag on the shared table before each prompt, so
				// each export uses its own mode.
				te.setGeneListRequired(false);
				te.promptExportToFile();
			}
		});
		return exportButton;
	}

	private JButton buildExportGeneListButton() {
		JButton expGeneListButton = new JButton("Export Gene");
		expGeneListButton.setActionCommand("CmpExportGeneList");
		expGeneListButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				te.setGeneListRequired(true);
				te.promptExportToFile();
			}
		});
		return expGeneListButton;
	}

	private JButton buildSignificantGeneListButton() {
		JButton expSigGeneListButton = new JButton("Create Significant GeneList");
		expSigGeneListButton.setActionCommand("CmpExportSigGeneList");
		expSigGeneListButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Hands over the current table model and the connection stored by DeployTableEdit.
				CreateSignificantGeneListFromGOFFA.promptCreateSignificantGeneListAsync(mainFrame, te.getModel(), conn);
			}
		});
		return expSigGeneListButton;
	}

	private JButton buildPathwayLinkButton(String _labelString) {
		JButton myButton = new JButton("Go to Pathway List");
		myButton.setActionCommand("CmpPathwayLink");
		myButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Acts only when a column is selected. It takes the first selected Kegg Org Code
				// and uses the gene IDs, fold changes and connection given through the setters at
				// the end of this class.
				if (te.getSelectedColumn() != -1) {
					String[] s1 = Utils.getSelectedStringsFromColumn("Kegg Org Code", te);
					boolean isMicrobeDB = ConnectPathwayMap.isMicrobeSpecis(s1[0], _DBConnection);
					new ConnectPathwayMapInterface(_geneIDs, s1[0], _connectString, _foldChange, _DBConnection,
							isMicrobeDB);
				}
			}
		});
		return myButton;
	}

	/**
	 * Placeholder counts in qs_panel must match those added by DeployTableEdit: 5 in gene list
	 * mode, 4 in pathway mode and 3 otherwise.
	 */
	protected void doQuery(MyTableEdit te, boolean launch_query, int page_size, JPanel qs_panel,
			boolean countTotalRecordsInResultSet) {
		// This sets the page size and enables or disables the counting
		// of pages (if the JDBC driver supports that)

		te.setPageSize(page_size);
		te.setShouldCountTotalRecordsInResultSet(countTotalRecordsInResultSet);

		JToolBar bar = te.getToolBar();

		JButton exportButton = null;
		JButton expGeneListButton = null;
		JButton expSigGeneListButton = null;
		JButton pathwayLinkButton = null;

		if (isGeneListReady) {
			exportButton = buildExportButton("Export Term");
			expGeneListButton = buildExportGeneListButton();
			expSigGeneListButton = buildSignificantGeneListButton();
		} else if (isPathway) {
			exportButton = buildExportButton("Export");
			pathwayLinkButton = buildPathwayLinkButton("Pathway Links");
		} else {
			exportButton = buildExportButton("Export");
		}

		// Relies on the table toolbar holding the query button at index 0 and the stop button at
		// index 1. Moving them into qs_panel takes them out of the toolbar.
		JButton stopButton = (JButton) bar.getComponentAtIndex(1);
		JButton queryButton = (JButton) bar.getComponentAtIndex(0);

		if (qs_panel != null) {
			if (isGeneListReady) {
				// Removing from the highest index down keeps the lower indexes valid. Inserting at
				// 0 in reverse gives the final order query, stop, Export Term, Export Gene, Create
				// Significant GeneList.
				qs_panel.remove(4);
				qs_panel.remove(3);
				qs_panel.remove(2);
				qs_panel.remove(1);
				qs_panel.remove(0);
				qs_panel.add(expSigGeneListButton, 0);
				qs_panel.add(expGeneListButton, 0);
				qs_panel.add(exportButton, 0);
				qs_panel.add(stopButton, 0);
				qs_panel.add(queryButton, 0);
			} else if (isPathway) {
				qs_panel.remove(3);
				qs_panel.remove(2);
				qs_panel.remove(1);
				qs_panel.remove(0);
				qs_panel.add(pathwayLinkButton, 0);
				qs_panel.add(exportButton, 0);
				qs_panel.add(stopButton, 0);
				qs_panel.add(queryButton, 0);
			} else {
				qs_panel.remove(2);
				qs_panel.remove(1);
				qs_panel.remove(0);
				qs_panel.add(exportButton, 0);
				qs_panel.add(stopButton, 0);
				qs_panel.add(queryButton, 0);
			}
			qs_panel.repaint();
		}

		te.addMouseListener(certainMouseListener);
		te.addQueryListener(new QueryListener() {

			public void queryFailed(QueryEvent qe) {
				System.out.println("The query is failed.");
			}

			public void recordCountingFinished(QueryEvent qe) {
			}

			public void queryFinished(QueryEvent qe) {
				// Elapsed time is end minus start; for example, a start at 1000 ms and an end at
				// 1350 ms logs 350 ms.
				lastSql = ((DefaultDatabaseTableModel) te.getModel()).getCompleteQueryString();
				endtime = System.currentTimeMillis();
				long time = endtime - starttime;
				LibraryHelper.pd("SQL is \n" + lastSql);
				LibraryHelper.pd("Elasped :\t " + time + " ms");
			}

			public void queryInterrupted(QueryEvent qe) {
				System.out.println("The query is interrupted.");
			}

			public void queryStarted(QueryEvent qe) {
				starttime = System.currentTimeMillis();
			}
		});

		if (sortCols != null) {
			for (int i = 0; i < sortCols.size(); i++) {
				// Drops names the table cannot resolve, removing from both lists so the pairs stay
				// aligned. i-- rechecks the element that shifted into slot i; for example, [A, X,
				// B] with X unknown becomes [A, B]. The removal is permanent.
				if (te.getColumnIndex(sortCols.get(i)) == -1) {
					sortCols.remove(i);
					sortColsOrder.remove(i);
					i--;
				}
			}
			if (sortCols.size() > 0) {
				int[] view_col_ixs = new int[sortCols.size()];
				boolean[] asc = new boolean[sortCols.size()];
				for (int i = 0; i < sortCols.size(); i++) {
					view_col_ixs[i] = te.getColumnIndex(sortCols.get(i));
					asc[i] = sortColsOrder.get(i).booleanValue();
				}

				te.setOrderByColumns(view_col_ixs, asc);
			}

		}
		// Launching after setOrderByColumns lets the first query use the ordering.
		if (launch_query) {
			te.launchQuery();
		}

		te.revalidate();
		te.repaint();

	}

	// Right click shows the context menu, double click jumps to the GO term in the
	// tree, single click lists the genes of the GO term in the side table.
	private MouseAdapter getStandardMouseAdapter() {
		return new MouseAdapter() {
			public void mouseClicked(final MouseEvent me) {
				if (SwingUtilities.isRightMouseButton(me)) {
					JPopupMenu popup = te.getMainContextMenu();
					if (popup != null) {
						popup.show((Component) me.getSource(), me.getX(), me.getY());
					}
				} else if (SwingUtilities.isLeftMouseButton(me)) {
					if (me.getClickCount() == 2) {
						if (mainFrame != null) {
							// Takes only the first selected GOID.
							String[] s1 = Utils.getSelectedStringsFromColumn("GOID", te);
							mainFrame.searchGoIDInTree(s1[0]);
							// jump to tree branch
							mainFrame.switchTab(0);
						}
					} else {
						if (sideScrollTable != null) {
							String[] s1 = Utils.getSelectedStringsFromColumn("GOID", te);
							// quote-escaped for use inside the SQL string literal
							String goId = String.valueOf(s1[0]).replace("'", "''");
							String sqlName = null;
							// A fresh view is built per click and replaces whatever
							// sideScrollTable showed. The quoted GO ID is embedded directly in the
							// query text.
							GeneTableView gv = new GeneTableView();
							gv.setPreferredSize(100, 800);
							// This variant joins fold values by locus ID and puts FOLD first,
							// which triggers the icon renderer in buildSpdScroller. The flag
							// passed to the function is 1 here and 0 in the other branch.
							if (UseTempTable) {
								// to return the fold data in the list.
								sqlName = "select b.fold as FOLD, a.i as EntrezGeneID,a.n as Symbol  " + "from table("
										+ DatabaseConnection.FUNC_GB_RETURN_GENELIST_BY_GOID + "('" + goId + "',"
										+ (UseTempTable ? 1 : 0) + ")) a " + "join "
										+ DatabaseConnection.TBL_GB_TMP_LOCUSINPUT + " b on a.i = b.locusid ";
							} else {
								sqlName = "select  a.i as EntrezGeneID,a.n as Symbol  " + "from table("
										+ DatabaseConnection.FUNC_GB_RETURN_GENELIST_BY_GOID + "('" + goId + "',"
										+ (UseTempTable ? 1 : 0) + ")) a ";
								gv.setPreferredSize(0, 70);
								gv.setPreferredSize(1, 70);
							}

							if (taxon_ID != 0) {
								sqlName = sqlName + " and TAX_ID = " + taxon_ID;
							}

							LibraryHelper.pd("Running query:\n " + sqlName);

							// doQuery drops this sort if the column name does not resolve.
							gv.addSortField("ENTREZGENEID");
							gv.DeployTableEdit(sideScrollTable, connectString, sqlName, conn);
						}
					}
				}

			}
		};
	}

	public void DeployTableEdit(JScrollPane jscroll, String connectStr, String sqlName, Connection _conn) {
		// Both are kept for the side tables and the significant-gene-list button.
		connectString = connectStr;
		conn = _conn;
		JButton btn = null;
		// Empty placeholders: 3 always, 2 more in gene list mode, 1 more in pathway mode. doQuery
		// removes exactly these counts, so the two must stay in step.
		JPanel ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
		btn = new JButton("");
		ppp.add(btn);
		btn = new JButton("");
		ppp.add(btn);
		btn = new JButton("");
		ppp.add(btn);
		if (isGeneListReady) {
			btn = new JButton("");
			ppp.add(btn);
			btn = new JButton("");
			ppp.add(btn);
		} else if (isPathway) {
			btn = new JButton("");
			ppp.add(btn);
		}
		// Launches the query at once, without counting total records.
		TableEditScroller ts = buildSpdScroller(conn, connectString, sqlName, true, page_size, ppp, false);
		buildGUI(jscroll, ts, ppp);
	}

	private void buildGUI(JScrollPane jscroll, TableEditScroller ts, JPanel ppp) {
		JPanel searchPanel;
		JSplitPane splitPane;
		JPanel resultPanel;

		searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		resultPanel = new JPanel(new BorderLayout());

		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new BoxLayout(selectPanel, BoxLayout.LINE_AXIS));
		selectPanel.add(ppp);
		searchPanel.add(selectPanel);

		if (ts != null) {
			resultPanel.add(ts, BorderLayout.CENTER);
		}

		if (bSetPreferedSize && ts != null) {
			ts.setPreferredSize(new Dimension(tWidth, tHeight));
		}
		// Buttons go above the table in a vertical split that replaces the pane's current view.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, searchPanel, resultPanel);
		jscroll.setViewportView(splitPane);
	}

	/**
	 * Draws fold values as up or down arrows.
	 */
	public class MyTableCellRenderer extends JComponent implements TableCellRenderer {
		boolean MHasFocus = false;
		ImageIcon tImage = null;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {

			// The default renderer is always called, and its component is returned for row 0 and
			// for null values.
			Component renderer = DEFAULT_RENDERER.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, rowIndex, vColIndex);
			if (rowIndex != 0 && value != null) {
				if (value instanceof BigDecimal) {
					MHasFocus = hasFocus;
					ImageIcon up = ImageIcons.getIcon("up.gif");
					ImageIcon down = ImageIcons.getIcon("down.gif");
					// intValueExact throws ArithmeticException for fractional values such as 1.5.
					// Values other than 0 and 1 leave tImage as the previous cell set it.
					if (((BigDecimal) value).intValueExact() == 1) {
						tImage = up;
					} else if (((BigDecimal) value).intValueExact() == 0) {
						tImage = down;
					}

					setOpaque(true);
					setBackground(Color.WHITE);
				}

				return this;
			}

			else
				return renderer;
		}

		/**
		 * These no-op overrides skip the layout and property-change work a stamped cell renderer
		 * does not need on every cell.
		 */
		public void validate() {
		}

		public void revalidate() {
		}

		protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		}

		public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		}

		public boolean isOpaque() {
			return true;
		}

		/**
		 * Fills the cell, draws a blue focus rectangle when focused, then draws the icon at (2,
		 * 4).
		 */
		public void paint(Graphics g) {
			int h = getHeight();
			int w = getWidth();
			ImageIcon icon = tImage;

			int text_x_pos = 2 + (icon != null ? icon.getIconWidth() : 0);

			// fill the whole background
			g.setColor(getBackground());
			g.fillRect(0, 0, w, h);

			// paint focus border here

			if (MHasFocus && w > 2 && h > 2) {
				g.setColor(Color.blue);
				g.drawRect(1, 1, w - 1, h - 1);
			}
			g.setColor(getForeground());
			if (icon != null) {
				g.drawImage(icon.getImage(), 2, 4, null);
			}
		}
	}

	/**
	 * One recorded width: a view column index and its preferred width.
	 */
	private class TableColWidth {
		int iColIndex;
		int iColWidth;

		public TableColWidth(int _idx, int _width) {
			iColIndex = _idx;
			iColWidth = _width;
		}
	}

	// parameters for the pathway list window
	private int[] _geneIDs;
	/**
	 * These are read only when the pathway button is pressed, so they may be set after deployment.
	 */
	private String _connectString;
	private double[] _foldChange;
	private Connection _DBConnection;

	public void setGeneIDs(int[] geneids) {
		_geneIDs = geneids;
	}

	public void setConnectString(String connstr) {
		_connectString = connstr;
	}

	public void setConnection(Connection inConn) {
		_DBConnection = inConn;
	}

	public void setFoldChange(double[] foldChange) {
		_foldChange = foldChange;
	}
}
