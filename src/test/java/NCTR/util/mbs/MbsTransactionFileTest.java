/*
 * Builds a small MBS transaction file in memory, writes it to a temporary file and checks that
 * MbsTransactionFile loads it, reads a summary value and counts the transactions. The same object
 * then re-saves the file with saveAs, and the copy must reload with the same records and no log
 * message. explain must print a listing of the file's parameters and transactions. The file holds
 * a text block of variable records between VAR_START and VAR_END, followed by four-byte binary
 * transactions.
 */
package NCTR.util.mbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The MBS transaction-file tools on a small file: load, re-save and reload (MbsTransactionFile),
 * and the listing explain prints.
 */
public class MbsTransactionFileTest
{
	static File writeSample() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("VAR_START\r\r\n".getBytes());
		String[] vals = { "TEST", "S001", "12/14/26", "1", "0", "10", "101", "101" };
		for (int uid = 1; uid <= vals.length; uid++) {
			// Each record reads "checksum uid 0 value", the checksum being the sum of the body's
			// bytes: for uid 1, "1 0 TEST" gives 49+32+48+32+84+69+83+84 = 481.
			String body = uid + " 0 " + vals[uid - 1];
			int sum = 0;
			for (byte b : body.getBytes()) sum += b;
			out.write((sum + " " + body + "\r\r\n").getBytes());
		}
		out.write("VAR_END\r\r\n".getBytes());
		// type/grade, event number, tick, sequence; sequence 5 is missing
		out.write(new byte[] { (byte) 0x81, 3, 10, 1,  4, 37, 20, 2,  1, 9, 7, 3,  3, 37, 5, 4,  0x22, 1, 50, 6 });
		out.write(new byte[] { -1, -1, -1, -1 });
		File f = File.createTempFile("sample", ".MTS");
		try (FileOutputStream fos = new FileOutputStream(f)) { out.writeTo(fos); }
		return f;
	}

	@Test
	public void loadSaveAsAndReload() throws Exception
	{
		MbsTransactionFile mbs = new MbsTransactionFile(writeSample().getPath());
		mbs.load();
		assertEquals("12/14/26", mbs.getSummaryValue(3, 0));
		// The 20 transaction bytes form five groups of four; the jump in sequence numbers counts
		// once as out of sequence.
		assertEquals(5, mbs.getAllTransactions().size());
		assertEquals(1, mbs.getOutOfSequenceCount());

		File copy = File.createTempFile("copy", ".MTS");
		mbs.saveAs(copy, true);
		MbsTransactionFile again = new MbsTransactionFile(copy.getPath());
		again.load();
		assertEquals(mbs.getAllSummaryRecords().size(), again.getAllSummaryRecords().size());
		assertEquals(5, again.getAllTransactions().size());
		assertEquals("", again.getLogMsg());   // the re-saved file ends with its end record
	}

	@Test
	public void explainListsParametersAndTransactions() throws Exception
	{
		File f = writeSample();
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// explain prints to System.out, so its output is captured and the old stream restored in
		// finally.
		System.setOut(new PrintStream(buf, true));
		try {
			explain.main(new String[] { f.getPath() });
		} finally {
			System.setOut(old);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("Panel_ID"));
		assertTrue(text, text.contains("DISPENSER ON"));
		assertTrue(text, text.contains("0.92"));
	}
}
