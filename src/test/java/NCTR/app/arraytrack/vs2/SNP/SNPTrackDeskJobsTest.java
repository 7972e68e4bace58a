/*
 * Drives the SNP desk end to end, starting one desk for the whole class. A daemon thread answers
 * each visible dialog from the static answer fields, which a test sets before it triggers the
 * action that shows the dialog. Each test creates its own experiment through the input form, then
 * reloads and selects tree nodes and clicks tree actions or popup items. It then polls the
 * database or the file system until the background work is seen, and the per-test timeouts end any
 * poll that never succeeds. The answer fields are never reset, so a value set by one test is still
 * used by dialogs in later tests.
 */
package NCTR.app.arraytrack.vs2.SNP;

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
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.SNPTrackDesk;

/**
 * The SNP desk on an in-memory stand-in database: create an experiment with its SNP panel,
 * phenotype and genotype files through the experiment form (S-1), then "Update export to PLINK"
 * from the tree (S-3); SNP lists (S-5), privileges (S-6) and deletion (S-7) from the tree's popup
 * menus. Dialogs are answered as {@link #answer} says.
 */
public class SNPTrackDeskJobsTest {
	/**
	 * A class-wide temporary folder holds the home directory and every input and export file, and
	 * is removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once by startDesk and shared by every test.
	 */
	static SNPTrackDesk desk;
	static SNP_DatabaseContentsTree tree;

	/**
	 * Depth-first search that returns the first component that is an instance of cls, looking
	 * inside a child before its later siblings; returns null when none matches.
	 */
	static Component find(Container c, Class<?> cls) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k))
				return k;
			if (k instanceof Container && find((Container) k, cls) != null)
				return find((Container) k, cls);
		}
		return null;
	}

	@BeforeClass
	public static void startDesk() throws Exception {
		// Points the home directory at the temporary folder, so that anything the desk writes
		// under the user's home stays there.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// the PLINK component download is pointed at this machine (nothing is there)
		System.setProperty("SNPTrack.Plink.Installer.URL", tmp.getRoot().toURI() + "plinkdist");
		// Every 300 ms the closer answers each visible dialog on the event thread. Exceptions are
		// swallowed so the loop keeps running for the whole run.
		Thread closer = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(300);
						EventQueue.invokeAndWait(() -> {
							for (Window w : Window.getWindows())
								if (w instanceof JDialog && w.isVisible())
									answer((JDialog) w);
						});
					} catch (Exception e) {
					}
				}
			}
		};
		// As a daemon, the endless closer does not keep the JVM alive after the tests end.
		closer.setDaemon(true);
		closer.start();
		// The same URL is passed in three argument positions, so everything opens the same
		// in-memory database.
		String url = "jdbc:standin:oracle:mem:SNPJOBS";
		SNPTrackDesk.main(new String[] { "ARRAYTRACKV2", url, url, url, "none", "none", "none", "none", "none" });
		// The tree is found by searching the content pane of the desk that main created.
		desk = SNPTrackDesk.getSharedInstance_2();
		tree = (SNP_DatabaseContentsTree) find(desk.getContentPane(), SNP_DatabaseContentsTree.class);
	}

	/** file choosers get chosenFiles (and answerText in their first text field), the column chooser
	 * and the privileges dialog their OK (after adding privUser), input panes answerText, other panes OK. */
	static volatile File[] chosenFiles;
	/**
	 * Volatile because the test thread writes these fields and the event thread reads them in
	 * answer.
	 */
	static volatile String answerText, privUser;

	/**
	 * The branches are tried in order: file chooser, then the titled dialogs, then option panes. A
	 * chooser seen while chosenFiles is null falls through to the later branches.
	 */
	static void answer(JDialog w) {
		JFileChooser fc = (JFileChooser) find(w, JFileChooser.class);
		JOptionPane op = (JOptionPane) find(w, JOptionPane.class);
		if (fc != null && chosenFiles != null) {
			// The chooser's accessory text field, if present, gets answerText; in snpLists this is
			// the list name, such as "top".
			if (fc.getAccessory() != null && find((Container) fc.getAccessory(), JTextField.class) != null)
				((JTextField) find((Container) fc.getAccessory(), JTextField.class)).setText(answerText);
			// Setting both the selected files and the single selected file serves choosers in
			// either selection mode; approveSelection then acts like the approve button.
			fc.setSelectedFiles(chosenFiles);
			fc.setSelectedFile(chosenFiles[0]);
			fc.approveSelection();
		} else if (w.getTitle().equals("Choose Columns") || w.getTitle().startsWith("Privileges on")) {
			// Only the privileges dialog adds privUser; for "Choose Columns" the chooser's default
			// columns are accepted with OK.
			if (privUser != null && w.getTitle().startsWith("Privileges on")) {
				((JTextField) find(w, JTextField.class)).setText(privUser);
				button(w, "Add User").doClick();
			}
			button(w, "OK").doClick();
		} else if (op != null) {
			if (op.getWantsInput())
				op.setInputValue(answerText);
			// The first custom option is chosen, or OK_OPTION when there are none, so a
			// confirmation gets its first choice.
			op.setValue(op.getOptions() != null ? op.getOptions()[0] : (Object) JOptionPane.OK_OPTION);
			w.dispose();
		}
	}

	/**
	 * Depth-first search for a button whose text matches exactly; returns null when none matches.
	 */
	static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			JButton b = k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * Writes the lines joined by "\n" with a final newline into the temporary root, overwriting
	 * any earlier file of that name.
	 */
	private static File file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
		return f;
	}

	/** S-1: a new experiment with its three files, saved through the experiment form */
	static SNP_InputForm createExp(String title) throws Exception {
		// The title is used as a prefix so each test has its own files. The panel is
		// comma-separated and the others are tab-separated, and "--" in the genotypes is a missing
		// call.
		File panel = file(title + "panel.csv", "SNP,Chr,Pos", "rs1,1,1000", "rs2,2,2000");
		File pheno = file(title + "pheno.txt", "ID\tSex\tStatus", "s1\tM\t1", "s2\tF\t2");
		File geno = file(title + "geno.txt", "ID\trs1\trs2", "s1\tAG\tCC", "s2\tGG\t--");

		// The command opens a new form. The form is then found as the one whose getExpId() is
		// still -1, meaning it is not yet saved.
		EventQueue.invokeAndWait(() -> tree.actionPerformed(new ActionEvent(tree, 0, SNP_DatabaseContentsTree.CREATE_EXP_CMD)));
		final SNP_InputForm[] form = new SNP_InputForm[1];
		EventQueue.invokeAndWait(() -> {
			for (JInternalFrame f : desk.getDesktopPane().getAllFrames())
				if (f instanceof SNP_InputForm && ((SNP_InputForm) f).getExpId() == -1)
					form[0] = (SNP_InputForm) f;
			SNP_InputForm fm = form[0];
			fm.expTitleField.setText(title);
			// Column and row settings are 1-based positions in the files above; for example,
			// chromosome is column 2 of the panel, and genotype data start at column 2.
			String[][] settings = { { "SNP_Panel_FilePath", panel.getPath() }, { "SNP_Panel_Header_Row", "1" },
					{ "SNP_Panel_SNPIdentifier_Col", "1" }, { "SNP_Panel_SNPChromosome_Col", "2" },
					{ "SNP_Panel_SNPChromosomePos_Col", "3" }, { "Phenotypes_FilePath", pheno.getPath() },
					{ "Phenotypes_Header_Row", "1" }, { "Phenotypes_SubjectIdentifier_Col", "1" },
					{ "Phenotypes_Sex_Col", "2" }, { "Phenotypes_PhenotypeDataStarting_Col", "3" },
					{ "Genotypes_FilePath", geno.getPath() }, { "Genotypes_Header_RowCol", "1" },
					{ "Genotypes_SubjectIdentifier_ColRow", "1" }, { "Genotypes_GenotypeDataStarting_ColRow", "2" } };
			for (String[] s : settings)
				fm.keyFields.get(SNP_CONFIG_KEYS.valueOf(s[0])).setText(s[1]);
		});
		// The save runs later on the event thread while this thread polls, and the expId changing
		// from -1 marks the save as done.
		EventQueue.invokeLater(() -> form[0].saveExpToDB());
		while (form[0].getExpId() == -1)
			Thread.sleep(200);

		return form[0];
	}

	/** reloads the tree and selects the nodes of these names */
	static void select(String... names) throws Exception {
		Thread.sleep(1000);
		EventQueue.invokeAndWait(() -> {
			tree.loadFromDatabase();
			// getRowCount() is read again on each pass, so rows revealed by an expansion are also
			// expanded and the whole tree opens.
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
			tree.clearSelection();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			// Every node whose text equals a given name is selected, so names must be unique in
			// the tree; each test uses its own titles.
			for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				if (Arrays.asList(names).contains(n.toString()))
					tree.addSelectionPath(new TreePath(n.getPath()));
			}
		});
	}

	@Test(timeout = 60000)
	public void createExperimentThenExportToPlink() throws Exception {
		final SNP_InputForm[] form = { createExp("Warfarin") };
		Connection conn = SNP_Utils.getNewConnection();
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM snptrack.SNPEXP_DATA WHERE EXP_ID = "
				+ form[0].getExpId() + " AND DATA_STAGE = 'Formatted'");
		rs.next();
		// One 'Formatted' row is expected for each of the three imported files.
		assertEquals(3, rs.getInt(1));
		conn.close();

		// select the experiment in the reloaded tree and export it
		select("Warfarin");
		// The export runs later on the event thread. The test then waits for a non-empty .ped file
		// and pauses a further 500 ms before reading the files.
		EventQueue.invokeLater(() -> tree.actionPerformed(new ActionEvent(tree, 0, SNP_DatabaseContentsTree.EXPORT_TO_PLINK)));
		File folder = new File(SNP_Utils.getPlinkDataPath(desk.getUserNameUpper(), "Warfarin"));
		File ped = new File(folder, "Warfarin.ped");
		while (!ped.exists() || ped.length() == 0)
			Thread.sleep(200);
		Thread.sleep(500);
		// Each panel row becomes chromosome, SNP id, 0, position; for example, "rs1,1,1000"
		// becomes "1 rs1 0 1000".
		assertEquals(Arrays.asList("1\trs1\t0\t1000", "2\trs2\t0\t2000"),
				Files.readAllLines(new File(folder, "Warfarin.map").toPath()));
		// Each .ped line is the id twice, then 0 0, sex (M = 1, F = 2), status, and allele pairs:
		// "AG" becomes "A G" and "--" becomes "0 0".
		assertEquals(Arrays.asList("s1\ts1\t0\t0\t1\t1\tA G\tC C", "s2\ts2\t0\t0\t2\t2\tG G\t0 0"),
				Files.readAllLines(ped.toPath()));
	}

	/** Builds the popup the tree shows for its selection and clicks the item at this menu path. */
	static void clickPopup(String... path) throws Exception {
		// The popup's selected path starts at the popup menu, and each text in path steps one
		// level down. If a text is not found, m stays where it was and the assertion below fails.
		final JMenuItem[] item = new JMenuItem[1];
		EventQueue.invokeAndWait(() -> {
			tree.showPopupMenuForSelections(5, 5);
			MenuElement m = MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (String p : path)
				for (MenuElement k : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements())
					if (k instanceof JMenuItem && p.equals(((JMenuItem) k).getText())) {
						m = k;
						break;
					}
			item[0] = (JMenuItem) m;
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertEquals(path[path.length - 1], item[0].getText());
		// The click runs with invokeLater so any dialog it opens is left to the closer thread.
		EventQueue.invokeLater(() -> item[0].doClick());
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows; each
	 * call opens and closes its own connection.
	 */
	static String query(String sql, Object... args) throws Exception {
		Connection conn = SNP_Utils.getNewConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	/**
	 * Polls every 200 ms until a row appears; only the test timeout stops it.
	 */
	static String waitFor(String sql, Object... args) throws Exception {
		String v;
		while ((v = query(sql, args)) == null)
			Thread.sleep(200);
		return v;
	}

	/**
	 * HAVING COUNT(*) > 0 makes the query return no row while the list does not exist yet, so
	 * waitFor keeps polling instead of receiving "0".
	 */
	static final String LIST_ROWS = "SELECT COUNT(*) FROM snptrack.SNP_LIST l JOIN snptrack.SNP_LIST_SUMMARY s"
			+ " ON s.list_id = l.list_id WHERE s.exp_id = ? AND s.list_name = ? HAVING COUNT(*) > 0";

	/** S-5: SNP lists imported from files, shown, exported, renamed, drawn in a Venn diagram, deleted */
	@Test(timeout = 60000)
	public void snpLists() throws Exception {
		long exp = createExp("Lists").getExpId();
		select("Lists");
		// answer reads chosenFiles and answerText when the chooser appears, and answerText becomes
		// the list name.
		chosenFiles = new File[] { file("top.txt", "SNP_ID\tChrom\tPosition\tP", "rs1\t1\t1000\t0.01", "rs2\t2\t2000\t0.2") };
		answerText = "top";
		clickPopup("SNP Lists", "Import");
		assertEquals("3", waitFor(LIST_ROWS, exp, "top"));
		select("Lists");
		chosenFiles = new File[] { file("second.csv", "SNP_ID,Chrom,Position,P", "rs2,2,2000,0.03", "rs3,3,3000,0.04") };
		answerText = "second";
		clickPopup("SNP Lists", "Import");
		assertEquals("3", waitFor(LIST_ROWS, exp, "second"));

		// The "Open" action is confirmed by the desktop gaining an internal frame.
		int frames = desk.getDesktopPane().getAllFrames().length;
		select("top");
		clickPopup("Open");
		while (desk.getDesktopPane().getAllFrames().length == frames)
			Thread.sleep(200);

		File out = new File(tmp.getRoot(), "exported.txt");
		chosenFiles = new File[] { out };
		select("top");
		clickPopup("Export");
		while (!out.exists() || out.length() == 0)
			Thread.sleep(200);
		Thread.sleep(300);
		assertTrue(new String(Files.readAllBytes(out.toPath())).contains("rs2\t2\t2000\t0.2"));

		answerText = "best";
		select("top");
		clickPopup("Rename");
		// The new name comes from answerText through the input pane.
		assertEquals("3", waitFor(LIST_ROWS, exp, "best"));

		select("best", "second");
		// Two lists are selected so the Venn diagram compares them by SNP ID.
		clickPopup("VennDiagram", "By CommonID", "SNP ID");
		while (!Arrays.stream(desk.getDesktopPane().getAllFrames()).anyMatch(f -> "Venn Diagram on SNP_ID".equals(f.getTitle())))
			Thread.sleep(200);

		// copy a list, then paste it into the SNP Lists folder of the same experiment (a click on that node)
		select("second");
		clickPopup("Copy SNP List For Pasting Elsewhere");
		final JMenuItem[] paste = new JMenuItem[1];
		EventQueue.invokeAndWait(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				// This sends a synthetic click at the bounds of the "Lists" experiment's SNP-list
				// folder, which opens the popup; its first item is the paste entry.
				if (n.toString().equals(SNP_DatabaseContentsTree.SIG_SNPLIST_NODE_NAME) && n.getParent().toString().equals("Lists")) {
					java.awt.Rectangle r = tree.getPathBounds(new TreePath(n.getPath()));
					tree.mouseClicked(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_CLICKED,
							System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false));
				}
			}
			paste[0] = (JMenuItem) MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements()[0];
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		assertEquals("Paste Sig. Gene List", paste[0].getText());
		EventQueue.invokeLater(() -> paste[0].doClick());
		assertEquals("3", waitFor(LIST_ROWS, exp, "second_copy"));
		String snp_ids = "SELECT LISTAGG(l.snp_id || ' ' || l.bp, ',') WITHIN GROUP (ORDER BY l.snp_id) FROM snptrack.SNP_LIST l"
				+ " JOIN snptrack.SNP_LIST_SUMMARY s ON s.list_id = l.list_id WHERE s.exp_id = ? AND s.list_name = ?";
		// The copy must match the original list: sorted "id bp" pairs joined by commas.
		assertEquals(query(snp_ids, exp, "second"), query(snp_ids, exp, "second_copy"));

		select("best");
		clickPopup("Delete");
		// After the deleted list's summary row is gone, the other list must still have its rows.
		while (query("SELECT list_id FROM snptrack.SNP_LIST_SUMMARY WHERE exp_id = ? AND list_name = 'best'", exp) != null)
			Thread.sleep(200);
		assertEquals("3", query(LIST_ROWS, exp, "second"));
	}

	/** S-6: the owner gives another user read access */
	@Test(timeout = 60000)
	public void editPrivileges() throws Exception {
		long exp = createExp("Privs").getExpId();
		select("Privs");
		// answer types this user into the privileges dialog and clicks "Add User" before OK; the
		// rights stored for the user are expected to be "R".
		privUser = "BOB";
		clickPopup("Edit Privileges");
		assertEquals("R", waitFor("SELECT rights FROM snptrack.SNPTRACK_PERMISSION WHERE exp_id = ? AND user_id = 'BOB'", exp));
	}

	/** S-7: the owner renames an experiment (offered once the tree knows the user's writable experiments) */
	@Test(timeout = 60000)
	public void renameExperiment() throws Exception {
		long exp = createExp("Oldname").getExpId();
		select("Oldname");
		while (tree.getUpdateableExpIdsByName() == null || !tree.getUpdateableExpIdsByName().containsValue(exp))
			Thread.sleep(200);
		answerText = "Newname";
		clickPopup("Rename");
		while (!"Newname".equals(query("SELECT exp_title FROM snptrack.SNPEXP WHERE exp_id = ?", exp)))
			Thread.sleep(200);
	}

	/** S-7: delete an experiment with its data and permissions */
	@Test(timeout = 60000)
	public void deleteExperiment() throws Exception {
		long exp = createExp("Doomed").getExpId();
		select("Doomed");
		clickPopup("Delete Exp");
		// After the experiment row disappears, its data rows and permission rows must be gone as
		// well.
		while (query("SELECT exp_title FROM snptrack.SNPEXP WHERE exp_id = ?", exp) != null)
			Thread.sleep(200);
		assertNull(query("SELECT exp_id FROM snptrack.SNPEXP_DATA WHERE exp_id = ?", exp));
		assertNull(query("SELECT rights FROM snptrack.SNPTRACK_PERMISSION WHERE exp_id = ?", exp));
	}
}
