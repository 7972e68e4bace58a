/*
 * Runs the CDISC/SDTM features on the desk's database. startDesk loads SampleData, adds study 901
 * with two demographics subjects, and starts a daemon thread that answers visible dialogs every
 * 300 ms. Each test then selects contents-tree nodes or builds a panel, fires a tree action or
 * menu item, and checks the table rows, database rows or clustering labels it produces. The tests
 * share state through static fields: desk, chosenFile (the file any chooser approves), answered
 * (titles of option panes the thread answered) and the onDialog hook. chosenFile is never reset,
 * so its last value stays in effect for later tests.
 */
package NCTR.app.arraytrack.vs2.cdisc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.border.TitledBorder;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DatabaseContentsTree;
import NCTR.app.arraytrack.vs2.DeskFixtureAccess;
import NCTR.app.arraytrack.vs2.SampleData;

/**
 * The CDISC/SDTM jobs on the desk's in-memory stand-in database, reached from the contents tree:
 * a study with demographics observations made here, and the sample experiment (SampleData) whose
 * six arrays belong to the subjects of its tox study. Option panes are answered with their first button, file choosers with the file in
 * {@link #chosenFile} (needs xvfb-run).
 */
public class CdiscJobsTest {
	/**
	 * One temporary folder serves every test in the class and is removed after the class finishes.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ArrayTrackDesk desk;
	/**
	 * Written by the tests and read by the dialog thread, so it is volatile.
	 */
	static volatile File chosenFile;
	/**
	 * The dialog thread appends titles while test threads call contains, so a copy-on-write list
	 * is used.
	 */
	static final java.util.List<String> answered = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** sets a dialog's choices before it is answered */
	static volatile java.util.function.Consumer<JDialog> onDialog;
	/**
	 * The study id. Its two observations get ids 9001 and 9002 from 9000 + s.
	 */
	static final long STUDY = 901;

	/**
	 * Depth-first search through nested containers. It returns the first component of the class,
	 * or null.
	 */
	static Component find(Container c, Class<?> cls) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k))
				return k;
			Component f = k instanceof Container ? find((Container) k, cls) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	@BeforeClass
	public static void startDesk() throws Exception {
		desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		Thread closer = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(300);
						// The dialog check runs on the event thread, so components are read and
						// changed where Swing expects. The 300 ms sleep keeps the loop from
						// spinning.
						EventQueue.invokeAndWait(() -> {
							for (Window w : Window.getWindows()) {
								if (!(w instanceof JDialog) || !w.isVisible())
									continue;
								JFileChooser fc = (JFileChooser) find((JDialog) w, JFileChooser.class);
								JOptionPane op = (JOptionPane) find((JDialog) w, JOptionPane.class);
								// The hook runs before the dialog is answered, so choices it sets
								// are in place when the pane closes.
								if (onDialog != null && op != null)
									onDialog.accept((JDialog) w);
								// A file chooser is answered only when chosenFile is set;
								// otherwise it stays open. An option pane is recorded and answered
								// with its first button.
								if (fc != null && chosenFile != null) {
									fc.setSelectedFile(chosenFile);
									fc.approveSelection();
								} else if (op != null) {
									answered.add(((JDialog) w).getTitle());
									// With custom options the first one is chosen; a pane with
									// standard buttons gets OK_OPTION.
									op.setValue(op.getOptions() != null ? op.getOptions()[0] : (Object) JOptionPane.OK_OPTION);
								}
							}
						});
					} catch (Exception e) {
					}
				}
			}
		};
		// A daemon thread, so its endless loop cannot keep the JVM alive after the tests.
		closer.setDaemon(true);
		closer.start();

		// a study the desk's user administers, with two subjects in the demographics domain
		Connection conn = desk.getNewConnection();
		// The study is created by the desk's user, who is given access level 3. It has one
		// VARIABLE row, USUBJID, used as its subject variable. The inserts are committed before
		// the connection closes.
		try {
			exec(conn, "INSERT INTO SDTM.VARIABLE (varname, varlabel, vartypename, originname) VALUES ('USUBJID', 'Subject', 'Char', 'CRF')");
			exec(conn, "INSERT INTO SDTM.STUDY (studyid, studyname, subjectvariable, createdby) VALUES (?, 'Tox Study', 'USUBJID', ?)",
					STUDY, desk.getUserNameUpper());
			exec(conn, "INSERT INTO StudyAccess (username, studyid, accesslevel) VALUES (?, ?, 3)", desk.getUserNameUpper(), STUDY);
			for (int s = 1; s <= 2; s++) {
				exec(conn, "INSERT INTO SDTM.OBSERVATION (obsid, studyid, domaincode) VALUES (?, ?, 'DM')", 9000 + s, STUDY);
				exec(conn, "INSERT INTO SDTM.OBSERVATION_VARIABLE (obsid, varname, varvalue) VALUES (?, 'USUBJID', ?)", 9000 + s, "S" + s);
			}
			conn.commit();
		} finally {
			conn.close();
		}
	}

	static void exec(Connection conn, String sql, Object... args) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		// Arguments are bound in order to the 1-based placeholders.
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.executeUpdate();
		ps.close();
	}

	static File file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Lines are joined with newlines, and a final newline is added.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
		return f;
	}

	static JInternalFrame waitForFrame(String title) throws Exception {
		JInternalFrame f = DeskFixtureAccess.waitForInternalFrame(title);
		assertNotNull("no frame " + title, f);
		return f;
	}

	static JMenuItem menuItem(JMenuBar mb, String text) {
		// Only top-level items of each menu are searched, and null entries are skipped. Without a
		// match it fails the test.
		for (int i = 0; i < mb.getMenuCount(); i++) {
			JMenu m = mb.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j) != null && m.getItem(j).getText().equals(text))
					return m.getItem(j);
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test(timeout = 60000)
	public void studiesFromTreeThenImportObservations() throws Exception {
		// C-1: "Studies" on the tree's toolbar
		final StudiesPanel[] pnl = { openedBy("view sdtm studies", StudiesPanel.class) };
		// The panel is held in a one-element array so the event-thread lambdas below can use it.
		assertEquals("Tox Study", pnl[0].getStudyName(STUDY));

		// C-2: its observations viewer, then an import from any file that creates the variable AGE
		EventQueue.invokeAndWait(() -> pnl[0].setSelectedStudies(Collections.singleton(STUDY)));
		final ATObsViewer[] vwr = new ATObsViewer[1];
		EventQueue.invokeAndWait(() -> {
			try {
				vwr[0] = pnl[0].showObsViewer(null).fst();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The import reads this tab-separated file through the answered chooser. It adds subjects
		// S3 and S4 with a new AGE column.
		chosenFile = file("dm.txt", "STUDYID\tDOMAIN\tUSUBJID\tAGE", "Tox\tDM\tS3\t12", "Tox\tDM\tS4\t14");
		EventQueue.invokeAndWait(() -> menuItem(vwr[0].getMenuBar(), "Import Data from File").doClick());
		Connection conn = desk.getNewConnection();
		// ORDER BY 1 sorts the text values, so "12" comes before "14".
		ResultSet rs = conn.createStatement().executeQuery("SELECT ov.varvalue FROM SDTM.OBSERVATION o"
				+ " JOIN SDTM.OBSERVATION_VARIABLE ov ON ov.obsid = o.obsid WHERE o.studyid = " + STUDY
				+ " AND o.domaincode = 'DM' AND ov.varname = 'AGE' ORDER BY 1");
		assertTrue(rs.next());
		assertEquals("12", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("14", rs.getString(1));

		// the study is referenced by no experiment: it can be deleted with its observations
		EventQueue.invokeLater(() -> pnl[0].promptDeleteSelectedStudies());
		PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM SDTM.STUDY WHERE studyid = ?");
		ps.setLong(1, STUDY);
		// The delete is started with invokeLater because its confirmation pane waits for the
		// dialog thread. This loop polls every 200 ms until the study row is gone or an "Error"
		// pane has been answered. The test timeout bounds the wait.
		for (int n = 1; n > 0 && !answered.contains("Error"); Thread.sleep(200)) {
			rs = ps.executeQuery();
			rs.next();
			n = rs.getInt(1);
		}
		assertFalse(answered.toString(), answered.contains("Error"));
		rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM SDTM.OBSERVATION WHERE studyid = " + STUDY);
		rs.next();
		assertEquals(0, rs.getInt(1));
		conn.close();
	}

	/** a long property of a contents-tree node (its class is package-private), -1 for other nodes */
	static long nodeId(Object n, String getter) {
		try {
			// getMethod finds the public getter. setAccessible lets it be called though the node's
			// class is package-private. Any failure, such as a node without that getter, gives -1.
			java.lang.reflect.Method m = n.getClass().getMethod(getter);
			m.setAccessible(true);
			return (Long) m.invoke(n);
		} catch (Exception e) {
			return -1;
		}
	}

	/** reloads the desk's contents tree and selects the nodes this getter gives one of the ids for */
	static void selectInTree(String getter, long... ids) throws Exception {
		final DatabaseContentsTree tree = desk.getDatabaseContentsTree();
		EventQueue.invokeAndWait(() -> {
			tree.loadFromDatabase();
			tree.clearSelection();
			Enumeration<?> en = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (en.hasMoreElements()) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
				// For getExpId, only the experiment node itself matches. Hybridization and
				// raw-data nodes also answer getExpId, so nodes that have either id are excluded,
				// and the label must be SampleData.EXP_TITLE.
				for (long id : ids)
					if (nodeId(n, getter) == id && (!getter.equals("getExpId") || nodeId(n, "getHybId") == -1
							&& nodeId(n, "getArrayRawDataId") == -1 && n.toString().equals(SampleData.EXP_TITLE))) {
						// makeVisible expands the node's ancestors so the selection path can be
						// shown.
						tree.makeVisible(new TreePath(n.getPath()));
						tree.addSelectionPath(new TreePath(n.getPath()));
					}
			}
		});
	}

	/** waits for the table's query, then counts its data rows */
	static int dataRows(NCTR.database.TableEdit te) throws Exception {
		// The first pause lets the query start before isQueryInProgress is polled.
		Thread.sleep(500);
		while (te.isQueryInProgress())
			Thread.sleep(200);
		int n = 0;
		for (int r = 0; r < te.getRowCount(); r++)
			if (te.isDataRow(r))
				n++;
		return n;
	}

	/** runs the tree action on the event thread and returns the component of this class in the frame it opened */
	static <T> T openedBy(String action, Class<T> cls) throws Exception {
		// Frames open before the action are recorded, so the first frame not among them is taken
		// as the one the action opened.
		java.util.Set<JInternalFrame> before = new java.util.HashSet<JInternalFrame>(Arrays.asList(desk.getDesktopPane().getAllFrames()));
		// invokeAndWait returns only after the action has run, so its frame is already on the
		// desktop.
		EventQueue.invokeAndWait(() -> desk.getDatabaseContentsTree().actionPerformed(
				new ActionEvent(desk.getDatabaseContentsTree(), 0, action)));
		for (JInternalFrame f : desk.getDesktopPane().getAllFrames())
			if (!before.contains(f))
				return inFrame(f, cls);
		throw new AssertionError("no frame opened by " + action);
	}

	static <T> T inFrame(JInternalFrame f, Class<T> cls) throws Exception {
		final Object[] c = new Object[1];
		EventQueue.invokeAndWait(() -> c[0] = find(f.getContentPane(), cls));
		assertNotNull(cls.getSimpleName() + " in " + f.getTitle(), c[0]);
		return cls.cast(c[0]);
	}

	/** C-1: the experiment's "View Experiment Observations" shows its study's observations */
	@Test(timeout = 60000)
	public void observationsForSelectedExperiment() throws Exception {
		// SampleData.load's result is used as the experiment id to select.
		selectInTree("getExpId", SampleData.load(desk));
		ATObsViewer vwr = openedBy("view sdtm studies obs for selected experiment", ATObsViewer.class);
		assertEquals("nst", vwr.getDomain().getDomainCode());
		java.util.Set<String> dosed = new java.util.TreeSet<String>();
		for (NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs o : vwr.getAllObs())
			if (o.getVariableValue("Dose") != null)
				dosed.add(o.getVariableValue("SubjectID"));
		assertEquals("[R101, R102, R103, R104, R105, R106]", dosed.toString());
	}

	/** C-4: correlation of the six arrays' expression with a numeric study column */
	@Test(timeout = 60000)
	public void correlateStudyDataWithExpression() throws Exception {
		selectInTree("getArrayRawDataId", SampleData.rawDataSetIds(desk));
		// invokeLater returns at once, and waitForFrame waits for the correlation frame to appear.
		EventQueue.invokeLater(() -> desk.getDatabaseContentsTree().actionPerformed(
				new ActionEvent(desk.getDatabaseContentsTree(), 0, "tox correlation")));
		JInternalFrame f = waitForFrame("Correlations: 6 Array Datasets vs. nst/");
		NCTR.database.TableEditScroller tes = inFrame(f, NCTR.database.TableEditScroller.class);
		assertEquals(SampleData.GENES.length, dataRows(tes.getTable()));
		// genes 1-5 go up with the dose, genes 6-8 down
		NCTR.database.DatabaseTableModel mod = tes.getTable().getModel();
		int checked = 0;
		for (int r = 0; r < mod.getRowCount(); r++)
			if (mod.isDataRow(r)) {
				String gene = String.valueOf(mod.getValueAt(r, 0));
				double corr = ((Number) mod.getValueAt(r, 1)).doubleValue();
				// The pre-increment counts each gene that is checked, and it is always above 0.
				// The assert after the loop then proves that both SD1 and SD6 were found.
				if (gene.equals("SD1") && ++checked > 0)
					assertTrue("SD1 " + corr, corr > 0.9);
				if (gene.equals("SD6") && ++checked > 0)
					assertTrue("SD6 " + corr, corr < -0.9);
			}
		assertEquals(2, checked);
	}

	/** the combo boxes of a dialog whose titled border is this title, in the order they were laid out */
	static java.util.List<JComboBox> combos(Container c, String title, java.util.List<JComboBox> found) {
		for (Component k : c.getComponents()) {
			if (k instanceof JComboBox && ((JComboBox) k).getBorder() instanceof TitledBorder
					&& title.equals(((TitledBorder) ((JComboBox) k).getBorder()).getTitle()))
				found.add((JComboBox) k);
			if (k instanceof Container)
				combos((Container) k, title, found);
		}
		return found;
	}

	static void choose(JDialog d, String title, String... var_names) {
		java.util.List<JComboBox> cbs = combos(d, title, new java.util.ArrayList<JComboBox>());
		// The i-th variable name is selected in the i-th matching combo. A combo with no item of
		// that name keeps its selection.
		for (int i = 0; i < var_names.length; i++)
			for (int k = 0; k < cbs.get(i).getItemCount(); k++)
				if (cbs.get(i).getItemAt(k) != null && var_names[i].equals(((NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable) cbs.get(i).getItemAt(k)).getName()))
					cbs.get(i).setSelectedIndex(k);
	}

	/** C-5: liver weights imported into the study, correlated with the dose per subject */
	@Test(timeout = 60000)
	public void correlateObservations() throws Exception {
		selectInTree("getExpId", SampleData.load(desk));
		final ATObsViewer v = openedBy("view sdtm studies obs for selected experiment", ATObsViewer.class);
		chosenFile = file("liver.txt", "SubjectID\tLIVERWT", "R101\t15", "R102\t16", "R103\t14", "R104\t10",
				"R105\t11", "R106\t9");
		EventQueue.invokeAndWait(() -> menuItem(v.getMenuBar(), "Import Data from File").doClick());
		// The hook is set before the menu item is clicked, so the dialog's subject and value
		// variables are chosen before it is answered.
		onDialog = d -> {
			if (d.getTitle().equals("Correlate Observations")) {
				choose(d, "Subject Variable", "SubjectID", "SubjectID");
				choose(d, "Numeric Value Variable", "Dose", "LIVERWT");
			}
		};
		try {
			// The finally block clears the hook so later dialogs are answered untouched.
			EventQueue.invokeAndWait(() -> menuItem(v.getMenuBar(), "Correlate...").doClick());
		} finally {
			onDialog = null;
		}
		JFrame corrs = null;
		// When several windows match, the last one found is used.
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Correlations nst"))
				corrs = (JFrame) w;
		assertNotNull(corrs);
		NCTR.database.TableEdit te = ((NCTR.database.TableEditScroller) find(corrs.getContentPane(), NCTR.database.TableEditScroller.class)).getTable();
		assertEquals(1, dataRows(te));
		// Row 0 is used if it is a data row, otherwise row 1. Dose deviations are ±750 and weight
		// deviations sum to ±7.5 per group. That gives r = 11250 / sqrt(3375000 × 41.5) ≈ 0.9506,
		// which the table holds rounded to 0.951.
		int r = te.isDataRow(0) ? 0 : 1;
		// Pearson r of the dose (1500, 1500, 1500, 0, 0, 0) and the liver weights
		assertEquals(0.951, ((Number) te.getModel().getValueAt(r, te.getModel().findColumn("CORRELATION"))).doubleValue(), 1e-9);
	}

	/**
	 * The single-combo form of choose: the last item whose Variable name matches is selected.
	 */
	static void choose(JComboBox cb, String var_name) {
		for (int k = 0; k < cb.getItemCount(); k++)
			if (cb.getItemAt(k) != null && var_name.equals(((NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable) cb.getItemAt(k)).getName()))
				cb.setSelectedIndex(k);
	}

	/**
	 * Depth-first search for the first button with exactly this text, or null.
	 */
	static javax.swing.JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			javax.swing.JButton b = k instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) k).getText())
					? (javax.swing.JButton) k : k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** C-5: "HCA..." of the observations viewer clusters the six subjects by their dose per compound in the clustering window */
	@Test(timeout = 60000)
	public void hcaFromObservationsViewer() throws Exception {
		selectInTree("getExpId", SampleData.load(desk));
		final ATObsViewer v = openedBy("view sdtm studies obs for selected experiment", ATObsViewer.class);
		// invokeLater is used because the options dialog opens from the menu action. The loop
		// below finds it by title.
		EventQueue.invokeLater(() -> menuItem(v.getMenuBar(), "HCA...").doClick());
		JDialog dlg = null;
		// No limit of its own; the test's 60-second timeout ends the wait.
		while (dlg == null) {
			Thread.sleep(200);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "HCA Options".equals(((JDialog) w).getTitle()))
					dlg = (JDialog) w;
		}
		final JDialog d = dlg;
		EventQueue.invokeAndWait(() -> {
			ATObsViewer.ComparisonVariablesPanel p = (ATObsViewer.ComparisonVariablesPanel) find(d, ATObsViewer.ComparisonVariablesPanel.class);
			choose(p.subjVarChoice, "SubjectID");
			choose(p.dimVarChoice, "Compound");
			choose(p.valueVarChoice, "Dose");
			button(d, "OK").doClick();
		});
		Component cf = null;
		while (cf == null) {
			Thread.sleep(200);
			// Polls the static clustering frame until a ClusterFrame appears in it.
			if (NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame.m_Frame != null)
				cf = find(NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame.m_Frame.getContentPane(),
						NCTR.app.arraytrack.vs2.analysis.clustering.ClusterFrame.class);
		}
		// the row labels of the clustering (package-private in the clustering package)
		java.lang.reflect.Field tree_f = cf.getClass().getDeclaredField("m_rowTree");
		tree_f.setAccessible(true);
		Object tree = tree_f.get(cf);
		java.lang.reflect.Field labels_f = tree.getClass().getDeclaredField("m_rowLabels");
		labels_f.setAccessible(true);
		// The labels are copied before sorting, so the clustering's own array keeps its order.
		String[] labels = ((String[]) labels_f.get(tree)).clone();
		Arrays.sort(labels);
		assertEquals("[R101, R102, R103, R104, R105, R106]", Arrays.toString(labels));
	}

	/** C-3 and C-6: the t-test's subject-aggregates table of the six arrays, grouped by its Control column */
	@Test(timeout = 60000)
	public void subjectAggregatesGroupedByColumn() throws Exception {
		selectInTree("getArrayRawDataId", SampleData.rawDataSetIds(desk));
		EventQueue.invokeLater(() -> desk.getDatabaseContentsTree().actionPerformed(
				new ActionEvent(desk.getDatabaseContentsTree(), 0, "toxdata sig test")));
		SubjectAggregatesDataSetSelectionPanel pnl = inFrame(waitForFrame("Select Dataset Group Assignments"),
				SubjectAggregatesDataSetSelectionPanel.class);
		NCTR.database.TableEdit te = ((NCTR.database.TableEditScroller) find(pnl, NCTR.database.TableEditScroller.class)).getTable();
		assertEquals(6, dataRows(te));
		final java.util.List<String> headers = new java.util.ArrayList<String>();
		EventQueue.invokeAndWait(() -> {
			// Headers are collected first. Each column whose header contains "Control" is then
			// selected, and each selection replaces the one before.
			for (int c = 0; c < te.getColumnCount(); c++)
				headers.add(String.valueOf(te.getColumnModel().getColumn(c).getHeaderValue()));
			for (int c = 0; c < te.getColumnCount(); c++)
				if (headers.get(c).contains("Control"))
					te.setColumnSelectionInterval(c, c);
			pnl.getAssignGroupByColumnAction().actionPerformed(null);
		});
		java.util.List<java.util.Set<NCTR.app.arraytrack.vs2.DbDataSetDescr>> grps = pnl.getGroupSelections();
		assertEquals(headers.toString(), 2, grps.size());
		assertEquals(3, grps.get(0).size());
		assertEquals(3, grps.get(1).size());
	}

	/** C-1: "View/Edit Study Info" of the experiment, then the study's original file exported */
	@Test(timeout = 60000)
	public void exportStudyFileOfSelectedExperiment() throws Exception {
		selectInTree("getExpId", SampleData.load(desk));
		StudiesPanel pnl = openedBy("view sdtm studies for selected experiment", StudiesPanel.class);
		assertEquals(Collections.singleton(SampleData.STUDY_TITLE), pnl.getSelectedStudyNames());
		File dir = tmp.newFolder("studyfiles");
		// The chooser is given a directory here, and the export writes into it.
		chosenFile = dir;
		final StudiesPanel p = pnl;
		EventQueue.invokeAndWait(() -> p.promptExportOriginalStudyFiles());
		// The exported file is named after the study title with a .txt extension.
		File f = new File(dir, SampleData.STUDY_TITLE + ".txt");
		assertTrue(f.getPath(), f.length() > 0);
	}

	/** C-6: the SDTM grouping panel of the six arrays: one subject's observation selects its array, which is put in a group */
	@Test(timeout = 60000)
	public void sdtmDataSetGroupsFromObservations() throws Exception {
		java.util.List<NCTR.app.arraytrack.vs2.DbDataSetId> ids = new java.util.ArrayList<NCTR.app.arraytrack.vs2.DbDataSetId>();
		for (long id : SampleData.rawDataSetIds(desk))
			ids.add(new NCTR.app.arraytrack.vs2.DbDataSetId(id, NCTR.app.arraytrack.vs2.EnumConstants.DATATYPE_RAW));
		final java.util.List<NCTR.app.arraytrack.vs2.DbDataSetDescr> dsets = NCTR.app.arraytrack.vs2.DbDataSetDescr.fromIds(ids, desk.getConnection());
		final SDTMDataSetSelectionPanel[] pnl = new SDTMDataSetSelectionPanel[1];
		EventQueue.invokeAndWait(() -> {
			try {
				// The panel is built directly from the six raw data set descriptions rather than
				// through the tree.
				pnl[0] = new SDTMDataSetSelectionPanel(dsets, 2);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		NCTR.database.TableEdit dsets_te = pnl[0].dataSetsTes.getTable();
		assertEquals(6, dataRows(dsets_te));
		EventQueue.invokeAndWait(() -> {
			try {
				pnl[0].obsVwr.setDomain(NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain.fromCode("nst"), true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		NCTR.database.TableEdit obs_te = pnl[0].obsVwr.getCurrentTableEditScroller().getTable();
		// Waits for the observation query to finish; the row count is not needed.
		dataRows(obs_te);
		EventQueue.invokeAndWait(() -> {
			for (int r = 0; r < obs_te.getRowCount(); r++)
				if (obs_te.isDataRow(r)) {
					// Only the first data row is selected, so only one subject's observation
					// drives the related-data-set query.
					obs_te.setRowSelectionInterval(r, r);
					break;
				}
			try {
				pnl[0].launchQueryForDataSetsRelatedToSelectedObs();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// After the related query, the data set table is narrowed to that subject's one array.
		assertEquals(1, dataRows(dsets_te));
		EventQueue.invokeAndWait(() -> {
			pnl[0].getSelectAllAction().actionPerformed(null);
			pnl[0].getAssignToNewGroupAction().actionPerformed(null);
		});
		// The new group holds exactly that one data set.
		assertEquals(1, pnl[0].getGroupSelections().get(0).size());
	}
}
