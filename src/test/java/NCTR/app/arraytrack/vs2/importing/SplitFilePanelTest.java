/*
 * Tests SplitFilePanel's two splits without showing the panel. loadedPanel writes the lines to
 * input.txt, sets inputFile, calls loadInputTable and points dirField at a new out folder, all
 * before either split runs. Splitting by columns writes one file per block, named after the
 * block's first header. Splitting by rows writes one file per distinct value of the chosen column,
 * each file with the header line. A value naming a path outside the folder makes splitFileByRows
 * throw IOException.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Split a file (desk command "split file"), by columns and by rows, as the panel does after the
 * user has loaded the file and chosen the columns and the folder.
 */
public class SplitFilePanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SplitFilePanel loadedPanel(String... lines) throws IOException {
		File in = tmp.newFile("input.txt");
		Files.write(in.toPath(), (String.join("\n", lines) + "\n").getBytes());
		SplitFilePanel p = new SplitFilePanel();
		p.inputFile = in;
		p.loadInputTable();
		p.dirField.setText(tmp.newFolder("out").getPath());
		return p;
	}

	@Test
	public void splitsRepeatedColumnBlocksIntoFiles() throws IOException {
		SplitFilePanel p = loadedPanel("Gene\tS1_ratio\tS1_flag\tS2_ratio\tS2_flag",
				"g1\t1.5\t0\t0.7\t1",
				"g2\t2.0\t0\t0.9\t0");
		// Blocks start at columns 1 and 3; each output keeps column 0 plus its block's columns up
		// to the next block.
		p.dataIndex1 = 1;
		p.dataIndex2 = 3;
		p.splitFileByColumns();

		File out = new File(tmp.getRoot(), "out");
		assertEquals(Arrays.asList("Gene\tS1_ratio\tS1_flag", "g1\t1.5\t0", "g2\t2.0\t0"),
				Files.readAllLines(new File(out, "S1_ratio.txt").toPath()));
		assertEquals(Arrays.asList("Gene\tS2_ratio\tS2_flag", "g1\t0.7\t1", "g2\t0.9\t0"),
				Files.readAllLines(new File(out, "S2_ratio.txt").toPath()));
	}

	@Test
	public void splitsRowsByColumnValue() throws IOException {
		SplitFilePanel p = loadedPanel("Gene\tOrgan\tValue", "g1\tliver\t1", "g2\tkidney\t2", "g3\tliver\t3");
		// liver appears twice, so liver.txt gets g1 and g3 in input order.
		p.dataIndex1 = 1;
		p.splitFileByRows();

		File out = new File(tmp.getRoot(), "out");
		assertEquals(Arrays.asList("Gene\tOrgan\tValue", "g1\tliver\t1", "g3\tliver\t3"),
				Files.readAllLines(new File(out, "liver.txt").toPath()));
		assertEquals(Arrays.asList("Gene\tOrgan\tValue", "g2\tkidney\t2"),
				Files.readAllLines(new File(out, "kidney.txt").toPath()));
	}

	@Test(expected = IOException.class)
	public void rejectsValueThatNamesFileOutsideFolder() throws IOException {
		// The value ../escaped would name a file one level above out.
		SplitFilePanel p = loadedPanel("Gene\tOrgan", "g1\t../escaped");
		p.dataIndex1 = 1;
		p.splitFileByRows();
	}
}
