package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JInternalFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Merge two tables (desk command "combine files"), matched by a selected column, with the steps
 * the "Join files By CommonID" command takes.
 */
public class CombineFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File table(String name, String... lines) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
		return f;
	}

	@Test
	public void joinsRowsByCommonIdIgnoringCase() throws IOException {
		File main = table("main.txt", "ID\tRatio", "abc1\t1.5", "xyz2\t0.5", "none3\t2.0");
		File merge = table("merge.txt", "Probe\tSymbol", "ABC1\tAlb", "XYZ2\tCyp1a1", "XYZ2\tCyp1a2");
		File out = new File(tmp.getRoot(), "merged.txt");

		CombineFiles cf = new CombineFiles(new JInternalFrame());
		// match case off: keys upper-cased; repeat off: first merge line per key
		HashMap map = cf.getSelColMap(merge, 0, 2, true, true);
		cf.combineFileWithMap(new BufferedWriter(new FileWriter(out)), main, 0, "ID\tRatio", 2, 2,
				"Probe\tSymbol", 2, true, map);

		assertEquals(Arrays.asList("ID\tRatio\tProbe\tSymbol", "abc1\t1.5\tABC1\tAlb", "xyz2\t0.5\tXYZ2\tCyp1a1",
				"none3\t2.0\t\t"), Files.readAllLines(out.toPath()));
	}
}
