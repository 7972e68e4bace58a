/*
 * Runs the array type life cycle against a desk from DeskFixtureAccess.start loaded with
 * SampleData, driving the wizard's dialogs by their titles and button labels while each Swing
 * change runs on the event thread. Notices that pop up during long imports are answered by answer
 * threads that start before the step that shows them and are joined with a time limit afterwards.
 * Results are read with SQL through query on the desk's connection. The update step skips the
 * wizard and hands ArrayTypeImport a column map built by wizardInput for the same file layout.
 */
package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.app.arraytrack.vs2.locconversion.RowColLocConverter;
import NCTR.util.swing.ProgressDialog;

/**
 * Array types: create one from an annotation file through ArrayTypeImportWizard, update its spots
 * from a corrected file (ArrayTypeImport with the wizard's column map), fill SPOT_REFSEQ from the spots' RefSeq, delete it; and the
 * refusal to delete an array type that hybridizations use.
 */
public class ArrayTypeImportTest {
	/**
	 * A fresh folder per test, removed after it, holds the annotation files made by write.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The array type's name; the wizard's name field and every SQL lookup use it.
	 */
	static final String AT = "Test_RowCol6";

	@Test
	public void createsUpdatesAndDeletesArrayType() throws Exception {
		// Both tests start from the same fixture desk; SampleData.load supplies the manufacturer
		// name picked in the wizard and, for the second test, an array type already in use.
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk); // a manufacturer name to pick
		final File f = write("at.txt", "Array annotation\nRow\tCol\tProbe\tGene\tAcc\tRefSeq\n"
				+ "1\t1\tP1\tCyp1a1\tX00469\tNM_012540.2\n1\t2\tP2\tCyp1a2\tK02422\tNM_012541\n1\t3\tP3\tAlb\tV01222\tNM_134326 // XM_1\n"
				+ "2\t1\tP4\tActb\tV01217\tNM_031144\n2\t2\tP5\tGapdh\tX02231\tNM_017008\n2\t3\tP6\tTtr\tX14876\tNM_012681\n");
		// the tree's "create arraytype": the import wizard
		SwingUtilities.invokeLater(new Runnable() { public void run() { new ArrayTypeImportWizard(); } });
		// waitForDialog polls every 100 ms up to 300 times, so a missing dialog gives null after
		// about 30 seconds and assertNotNull fails.
		final JDialog wiz = waitForDialog("Import ArrayType");
		assertNotNull(wiz);
		click(wiz, "Browse");
		// Browse opens this chooser; the file is set and approved on the event thread as a user
		// would.
		final JDialog fc = waitForDialog("Choose Array Information File for Importing");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFileChooser ch = find(fc, JFileChooser.class);
				ch.setSelectedFile(f);
				ch.approveSelection();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Text fields are picked by position among the showing ones, so index 1 depends on
				// the first page's layout; hidden components are skipped by showing.
				showing(wiz, JTextField.class).get(1).setText(AT);
				showing(wiz, JComboBox.class).get(0).setSelectedItem("NCTR test");
				button(wiz, "cDNA array").doClick();
				button(wiz, "two channels").doClick();
				button(wiz, "Rat").doClick();
				// Next moves to the location page, where Row/Col is chosen in the same event run.
				button(wiz, "Next >").doClick();
				button(wiz, "Row/Col").doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first two showing fields take 2 rows and 3 columns, which gives the 6 spots
				// checked later.
				showing(wiz, JTextField.class).get(0).setText("2");
				showing(wiz, JTextField.class).get(1).setText("3");
				button(wiz, "Next >").doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Maps each wizard column id to the file column at the same index, so Row is
				// column 0 and Reference Sequence column 5, the same as wizardInput.
				NCTR.util.FileColumnsChooserPanel p = find(wiz, NCTR.util.FileColumnsChooserPanel.class);
				String[] ids = { "Row", "Col", "Manufacture ID", "GeneName", "GeneBankAcc", "Reference Sequence" };
				for (int i = 0; i < ids.length; i++) p.assignColumnToIndex(ids[i], i);
			}
		});
		// The GOFFA notice comes after Finish, so its answering thread starts first and records
		// the dialog's message in goffa[0].
		String[] goffa = new String[1];
		Thread answer = answer("Update GOFFA Statistic Info", "OK", goffa);
		click(wiz, "Finish");
		// Finish asks whether to save a configuration file; No skips it.
		click(waitForDialog("Select an Option"), "No"); // no configuration file
		// The thread gets at most 20 seconds; it has answered only if goffa[0] was set, which the
		// next line checks.
		answer.join(20000);
		assertNotNull("import ends with the GOFFA notice", goffa[0]);
		// A second thread for the notice that the GOFFA update has finished; joining it for up to
		// 35 seconds lets the import settle before the checks.
		answer("Information", "OK", new String[1]).join(35000); // the GOFFA update's completion notice, shown when it is done
		ArrayTypeImport ati;
		// Expected: 6 spots, 2 rows, 3 columns, format Row-Col and the converter name, joined with
		// | in SQL.
		assertEquals("6|2|3|Row-Col|RowColLocConverter", query(desk,
				"SELECT numberofspots || '|' || numberrows || '|' || numbercolumns || '|' || positionformat || '|' || convertername FROM ArrayType WHERE arraytypename = ?", AT));
		// importby must end with the upper-case user name, a comma and today's date as MM/dd/yyyy.
		assertTrue(query(desk, "SELECT importby FROM ArrayType WHERE arraytypename = ?", AT).endsWith(desk.getUserNameUpper() + ", "
				+ new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date())));
		// The RefSeq value with its // part is stored in refseq_mfr exactly as read from the file.
		assertEquals("Alb|V01222|NM_134326 // XM_1", query(desk,
				"SELECT genename || '|' || genebankacc || '|' || refseq_mfr FROM Spot WHERE arraytypename = ? AND pos_row = 1 AND pos_col = 3", AT));

		// update: a corrected gene name for spot 2,2
		ati = new ArrayTypeImport();
		// The update file has only spot 2,2 with a new gene name; the same column map fits because
		// header and layout are unchanged.
		ati.colsToIdentifyMap = wizardInput(write("at2.txt", "Array annotation\nRow\tCol\tProbe\tGene\tAcc\tRefSeq\n"
				+ "2\t2\tP5\tGapdh_v2\tX02231\tNM_017008\n"));
		answer = answer("Update GOFFA Statistic Info", "OK", goffa);
		// With update, the spot of the one-row file is changed and the others kept: the count
		// stays 6 and only spot 2,2 gets Gapdh_v2.
		ati.modifyData("update", progress());
		answer.join(10000);
		answer("Information", "OK", new String[1]).join(35000);
		assertEquals("Gapdh_v2", query(desk, "SELECT genename FROM Spot WHERE arraytypename = ? AND pos_row = 2 AND pos_col = 2", AT));
		assertEquals("6", query(desk, "SELECT COUNT(*) FROM Spot WHERE arraytypename = ?", AT));

		// RefSeq table: one row per NM_ accession, version dropped
		ArrayTypeImport.updateSpotRefSeq(AT);
		// Six rows: spot 1,3 contributes only its NM_ accession, and the NM_012540 check shows the
		// .2 version suffix dropped.
		assertEquals("6", query(desk, "SELECT COUNT(*) FROM Spot_RefSeq WHERE arraytypename = ?", AT));
		assertEquals("1", query(desk, "SELECT COUNT(*) FROM Spot_RefSeq WHERE arraytypename = ? AND refseq = 'NM_012540'", AT));

		// delete: pick it in the list and answer Yes; the GOFFA clean-up reports when done
		String[] info = new String[1];
		// The clean-up notice thread starts before the delete dialog is driven, so it is already
		// waiting when the notice appears.
		answer = answer("Information", "OK", info);
		deleteThroughDialog(new ArrayTypeImport(), AT);
		answer.join(10000);
		// Deletion may finish after the dialog closes, so the ArrayType count is polled for up to
		// 10 seconds before all three tables are checked empty.
		for (int i = 0; i < 100 && !"0".equals(query(desk, "SELECT COUNT(*) FROM ArrayType WHERE arraytypename = ?", AT)); i++)
			Thread.sleep(100);
		assertEquals("0", query(desk, "SELECT COUNT(*) FROM ArrayType WHERE arraytypename = ?", AT));
		assertEquals("0", query(desk, "SELECT COUNT(*) FROM Spot WHERE arraytypename = ?", AT));
		assertEquals("0", query(desk, "SELECT COUNT(*) FROM Spot_RefSeq WHERE arraytypename = ?", AT));
	}

	@Test
	public void refusesToDeleteArrayTypeInUse() throws Exception {
		ArrayTrackDesk desk = DeskFixtureAccess.start();
		SampleData.load(desk);
		String[] msg = new String[1];
		// SampleData's array type has hybridizations, so delete must refuse with a Can't delete
		// dialog whose message is captured here.
		Thread answer = answer("Can't delete " + SampleData.ARRAY_TYPE, "OK", msg);
		deleteThroughDialog(new ArrayTypeImport(), SampleData.ARRAY_TYPE);
		answer.join(10000);
		assertTrue(msg[0], msg[0].startsWith("Hybridization/Data associated"));
		// All 20 spots of the sample array type must remain after the refusal.
		assertEquals("20", query(desk, "SELECT COUNT(*) FROM Spot WHERE arraytypename = ?", SampleData.ARRAY_TYPE));
	}

	/** The map ArrayTypeImportWizard.getInputFromUser and its column step build for a Row/Col file. */
	Map<String, Object> wizardInput(File f) {
		// Each used column id maps to its file column index; every other column id is set to -1,
		// and the layout values match the six-spot, two-by-three file.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("ARRAYNAME", AT);
		m.put("ARRAYTYPE", "cDNA test array");
		m.put("VENDORNAME", "NCTR test");
		m.put("CATEGORY", "Rat");
		m.put("CHANNELS", 2);
		m.put("PLATFORMTYPE", "MicroArray");
		m.put("GENEIDTYPE", "GeneBankAcc");
		m.put("ABRNUM", 2);
		m.put("ABCNUM", 3);
		m.put("BRNUM", -1);
		m.put("BCNUM", 1);
		m.put("NUMROWS", 2);
		m.put("NUMCOLS", 3);
		m.put("NUMSPOTS", 0);
		m.put("POSITIONFORMAT", "Row-Col");
		m.put("LOCTYPE", new String[] { "Row", "Col" });
		m.put("COORDSCONVERTER", new RowColLocConverter());
		m.put("CONVERTERNAME", "RowColLocConverter");
		m.put("DATAFILEPATH", f.getPath());
		m.put("DATAFILE", f);
		m.put("TEXTDATAFILE", f);
		m.put("FIELDDELIMITERS", "\t");
		m.put("LINENUMBEROFFIRSTDATAROW", 3);
		m.put("COLUMNHEADERSLINE", "Row\tCol\tProbe\tGene\tAcc\tRefSeq");
		// -1 marks a column id that has no column in the file.
		for (String k : new String[] { "Reporter ID", "Manufacture Descr", "Annotation", "Chromosomal Location", "Pathway",
				"Base Pair Start", "Base Pair Stop", "Strand", "Ensembl", "Protein RefSeq", "Biosequence Type",
				ArrayTypeImportWizard.CLONEID_COL_DESCR, "Reporter Usage", "Control Type", "LocusID", "UnigeneID", "SwissProtAcc",
				"Description", "ClassID", "GO:Function", "GO:Process", "GO:Component", "Designation", "LocusTag", "IPI_ID",
				"IPI_Description", "Compound_CAS", "Compound_Name", "Molecular_Weight", "Molecular_Formula", "Tax_ID", "GI_ID",
				"SMILES", "InChI" })
			m.put(k, -1);
		m.put("Row", 0);
		m.put("Col", 1);
		m.put("Manufacture ID", 2);
		m.put("GeneName", 3);
		m.put("GeneBankAcc", 4);
		m.put("Reference Sequence", 5);
		return m;
	}

	/**
	 * arrayTypeDelete runs through invokeLater because it shows a dialog; the test then picks the
	 * type in its list and presses Yes on the event thread.
	 */
	static void deleteThroughDialog(final ArrayTypeImport ati, final String array_type) throws Exception {
		SwingUtilities.invokeLater(new Runnable() { public void run() { ati.arrayTypeDelete(); } });
		final JDialog dlg = waitForDialog("Delete Array Type?");
		assertNotNull(dlg);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				find(dlg, JList.class).setSelectedValue(array_type, false);
				button(dlg, "Yes").doClick();
			}
		});
	}

	/** A thread that waits for the modal dialog, keeps its message and presses the button. */
	static Thread answer(final String title, final String button_text, final String[] message) {
		// The thread waits, reads the option pane's message and presses the button, so a modal
		// dialog shown by the test's next step does not stall it.
		Thread t = new Thread() {
			public void run() {
				try {
					final JDialog dlg = waitForDialog(title);
					// When no dialog came, the thread ends with message[0] left null, which
					// callers check.
					if (dlg == null) return;
					JOptionPane op = find(dlg, JOptionPane.class);
					Object m = op.getMessage();
					// The message is either a String or a component holding a JLabel, whose text
					// is kept instead.
					message[0] = m instanceof String ? (String)m : String.valueOf(find((Container)m, javax.swing.JLabel.class).getText());
					SwingUtilities.invokeAndWait(new Runnable() { public void run() { button(dlg, button_text).doClick(); } });
				} catch (Exception e) {
					// The exception ends only this thread; the test sees the failure through the
					// unset message.
					throw new RuntimeException(e);
				}
			}
		};
		t.start();
		return t;
	}

	/**
	 * invokeLater so a modal dialog opened by the button does not block the test; after 300 ms an
	 * empty invokeAndWait returns once the events queued ahead of it have run.
	 */
	static void click(final JDialog dlg, final String text) throws Exception {
		assertNotNull("dialog for " + text, dlg);
		SwingUtilities.invokeLater(new Runnable() { public void run() { button(dlg, text).doClick(); } });
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	/**
	 * Only showing components count, and a match is not searched inside, so list positions follow
	 * the visible page in component order.
	 */
	static <T extends Component> List<T> showing(Container c, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (!k.isShowing()) continue;
			if (cls.isInstance(k)) out.add(cls.cast(k));
			else if (k instanceof Container) out.addAll(showing((Container)k, cls));
		}
		return out;
	}

	/**
	 * Title match is exact, and only showing JDialogs count; null after 300 tries of 100 ms.
	 */
	public static JDialog waitForDialog(String title) throws InterruptedException {
		for (int n = 0; n < 300; n++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) return (JDialog)w;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Depth-first search returning the first button whose text equals the label, or null.
	 */
	public static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText())) return (AbstractButton)k;
			if (k instanceof Container) {
				AbstractButton b = button((Container)k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Depth-first search returning the first component of the class, or null.
	 */
	public static <T> T find(Container c, Class<T> cls) {
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k)) return cls.cast(k);
			if (k instanceof Container) {
				T t = find((Container)k, cls);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * The dialog is built on the event thread and handed out through an AtomicReference for
	 * modifyData.
	 */
	static ProgressDialog progress() {
		final AtomicReference<ProgressDialog> p = new AtomicReference<ProgressDialog>();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { p.set(new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Inserting Arraytype Data", false)); }
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return p.get();
	}

	/**
	 * Uses the desk's own connection and returns the first column of the first row as text, or
	 * null when no row matches; closing the statement also closes its result set.
	 */
	public static String query(ArrayTrackDesk desk, String sql, String arg) throws Exception {
		PreparedStatement ps = desk.getConnection().prepareStatement(sql);
		try {
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ps.close();
		}
	}

	/**
	 * Written as ISO-8859-1 bytes, one byte per character.
	 */
	File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}
}
