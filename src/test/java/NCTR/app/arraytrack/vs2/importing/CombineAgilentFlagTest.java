package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JInternalFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Agilent flag converter (desk command "flag converter"): a Feature Extraction file gets a
 * FLAG_AT column.
 */
public class CombineAgilentFlagTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appendsAbsentMarginalPresentFlags() throws IOException {
		File in = tmp.newFile("array1.txt");
		Files.write(in.toPath(), String.join("\n",
				"TYPE\ttext\tfloat\tfloat",
				"STATS\tAddErrorEstimateGreen\tAddErrorEstimateRed\tother",
				"DATA\t5\t10\t1",
				"FEATURES\tControlType\tgProcessedSignal\trProcessedSignal\tgProcessedSigError\tgIsSaturated\trIsSaturated\tgIsFeatNonUnifOL\trIsFeatNonUnifOL",
				"DATA\t0\t100\t100\t1\t0\t0\t0\t0",   // well above 2x error, no flags: P
				"DATA\t0\t100\t100\t1\t1\t0\t0\t0",   // saturated: M
				"DATA\t0\t9\t100\t1\t0\t0\t0\t0",     // green below 2 x 5: A
				"DATA\t1\t100\t100\t1\t0\t0\t0\t0",   // control spot: A
				"").getBytes());
		File out = new File(tmp.getRoot(), "array1_flag.txt");

		new CombineAgilentFlag(new JInternalFrame()).convertFile(in, out);

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(8, lines.size());
		assertTrue(lines.get(3).endsWith("\tFLAG_AT"));
		assertEquals("DATA\t0\t100\t100\t1\t0\t0\t0\t0\tP", lines.get(4));
		assertTrue(lines.get(5).endsWith("\tM"));
		assertTrue(lines.get(6).endsWith("\tA"));
		assertTrue(lines.get(7).endsWith("\tA"));
	}
}
