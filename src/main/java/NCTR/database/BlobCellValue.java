package NCTR.database;

import NCTR.util.FileUtilities;
import NCTR.util.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Holds either a pending file to be loaded or a database blob. Each constructor sets exactly one
 * of them and rejects null.
 */
public class BlobCellValue
{
    private File fileValue;

    private Blob blobValue;

    private String blobValueSummary;

    public BlobCellValue (File contents_file)
    {
	if (contents_file == null) throw new IllegalArgumentException ("BlobCellValue() passed null file");
	fileValue = contents_file;
    }

    public BlobCellValue (Blob db_val)
    {
	if (db_val == null) throw new IllegalArgumentException ("BlobCellValue() passed null blob");
	blobValue = db_val;

        updateBlobContentsSummary();
    }

    public void updateBlobContentsSummary()
    {
	if (blobValue != null)
	{
	    try
	    {
		long len = blobValue.length();
		// 0x100000 is 1,048,576 and 0x400 is 1024. Integer division truncates, e.g. 1,572,864
		// bytes shows "<1 Mb>" and 2047 bytes shows "<1 Kb>".
		if (len >= 0x100000)
		    blobValueSummary = "<" + (len / 0x100000) + " Mb>";
		else if (len >= 0x400)
		    blobValueSummary = "<" + (len / 0x400) + " Kb>";
		else
		    blobValueSummary = "<" + len + " bytes>";
	    }
	    catch (SQLException se)
	    {
		blobValueSummary = "Error asking for data length";
	    }
	}
	else
	    blobValueSummary = "";
    }

    public File getFileValue() { return fileValue; }

    public Blob getBlobValue() { return blobValue; }

    /**
     * Returns a stream over the blob's data, or null if there is no blob.
     */
    public InputStream getBlobValueAsStream() throws SQLException, IOException
    {
	if (blobValue == null) return null;
        return blobValue.getBinaryStream();
    }

    public void writeFileToBlob (File blob_contents_file)
	throws IOException, SQLException
    {
	try
	{
	    FileUtilities.writeFileToBlob (blobValue, blob_contents_file, false, false);
	}
	catch (UserCanceledException e)
	{
	    // should never be able to come here...
	    throw new RuntimeException ("Unexpected error: user cancelation encountered without presence of progress dialog.", e);
	}

	// now that we have this content- save statistics about it (so that when the user tries to get
	// the size later, additional sever access is not needed).
	updateBlobContentsSummary();
    }

    public String toString()
    {
	// A pending file takes precedence in the display over any blob summary.
	if (fileValue != null)
	    return "<Pending: " + fileValue.getName() + ">";
	return (blobValueSummary != null) ? blobValueSummary : "?";
    }

}
