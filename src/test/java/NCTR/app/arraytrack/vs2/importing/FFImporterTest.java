/*
 * Builds an FFImporter on a hybridizations file without a Label column and expects the constructor
 * to throw FileFormatException before any import starts.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import NCTR.util.FileFormatException;

/**
 * The SimpleTox batch import checks its hybridizations file before it touches the database.
 */
public class FFImporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rejectsHybsFileMissingRequiredColumn() throws Exception {
		File hybs = tmp.newFile("hybs.txt");
		Files.write(hybs.toPath(), ("HybName\tArrayType\tSampleName\tDataFile\n"
				+ "hyb1\tAgilent_Rat\tliver1\thyb1.txt\n"
				+ "hyb2\tAgilent_Rat\tliver2\thyb2.txt\n").getBytes());
		try {
			new FFImporter(1, hybs, tmp.getRoot(), new HashMap<String, Object>(), null);
			fail("the Label column is required");
		} catch (FileFormatException e) {
			// The message names the missing column in both accepted spellings and must not list
			// HybName, which is present.
			assertTrue(e.getMessage().contains("Label or Label[1]"));
			assertFalse(e.getMessage().contains("HybName"));
		}
	}
}
