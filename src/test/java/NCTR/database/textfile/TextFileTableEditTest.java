package NCTR.database.textfile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import NCTR.database.ConnectAbility;

/**
 * TextFileTableEdit as its main runs it: a comma-separated file opened as an HSQLDB text table
 * in the user's TextFile database, then queried in the table editor.
 */
public class TextFileTableEditTest
{
	@Test
	public void loadsCsvFileRows() throws Exception
	{
		File home = java.nio.file.Files.createTempDirectory("textfile").toFile();
		System.setProperty("user.home", home.getPath());
		File data = new File(home, "data.csv");
		try (FileWriter w = new FileWriter(data)) {
			w.write("gene_id,symbol,fold.change\n1,TP53,2.5\n2,BRCA1,-1.3\n3,MYC,0.7\n");
		}

		ConnectAbility ca = TextFileTableEdit.buildConnection();
		TextFileTableEdit te = new TextFileTableEdit("texttest", data, ",", ca);
		javax.swing.SwingUtilities.invokeAndWait(te::doQueryAndWaitForCompletion);

		assertEquals(3, te.getLastDataRowIndex() - te.getFirstDataRowIndex() + 1);
		int first = te.getFirstDataRowIndex();
		assertEquals("BRCA1", String.valueOf(te.getModel().getValueAt(first + 1, te.getModel().findColumn("SYMBOL"))));
		assertEquals("-1.3", String.valueOf(te.getModel().getValueAt(first + 1, te.getModel().findColumn("FOLDCHANGE"))));
	}
}
