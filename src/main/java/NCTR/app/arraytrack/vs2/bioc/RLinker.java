/*
 * Servlet that runs R processing on behalf of a client. GET returns a readiness page. A POST whose
 * content type starts with "ZIP/CEL32" sends six int method codes followed by a zip of input
 * files; these are unpacked into a fresh temporary directory and passed to
 * ClientRCelProcessor.processFilesInDir. The resulting file is sent back zipped with type
 * "ZIP/TXT32". Failures return a small HTML page typed "RLink/Error", and the work directory is
 * deleted on every outcome.
 */
package NCTR.app.arraytrack.vs2.bioc;

import NCTR.util.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RLinker extends HttpServlet
{
    final static String OUTPUT_FILENAME = "ret.txt";

    public void doGet(HttpServletRequest request, 
                    HttpServletResponse response)
    throws ServletException, IOException {
  
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head><title>RLinker</title></head>");
        out.println("<body bgcolor=\"#ffffff\">");
        out.println("<p>Bioconductor link is ready!!!</p>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
    {
	String type = req.getContentType();

	// Dispatch by content type: null or non-ZIP/CEL types are rejected, "ZIP/CEL32" is processed,
	// and other ZIP/CEL variants such as "ZIP/CEL16" get the incompatibility message.
	if(type==null || !type.startsWith("ZIP/CEL"))
	{
            reportError("Incorrect request!", resp);
	}
	else if(!type.startsWith("ZIP/CEL")||type.startsWith("ZIP/CEL32"))
	{
            File work_dir = null;
            try
            {
                // fetchInputs fills exactly six slots, so the client must write exactly six ints
                // before the zip data.
                int[] method = new int[6];
                work_dir = fetchInputs(req, method);
                File output_file = ClientRCelProcessor.processFilesInDir(work_dir, method, "R", null, "");
                sendFile(output_file, resp);
            } catch (Exception ex)
            {
                // The exception message is sent to the client as is; exceptions without a message
                // get a generic text.
                if (ex.getMessage()!=null)
                    reportError(ex.getMessage(), resp);
                else
                    reportError("Unknown server error!", resp);
            } finally
            {
                try
                {
                    if (work_dir != null)
                        FileUtilities.deleteDir(work_dir);
                } catch (Exception e) { /* ignore */ }
            }
	}
	else
	{
            reportError("The version of ArrayTrack is not compatible with this version of RLinker.", resp);
	}
    }

    private File fetchInputs(HttpServletRequest req, int[] method) throws IOException
    {
	File workDir = null;
	boolean success = false;

        try
        {
            // createTempFile reserves a unique name, and the file is then deleted and recreated as
            // a directory with that name.
            workDir = File.createTempFile("Workdir", "");
            workDir.delete();
            success = workDir.mkdirs();
	} 
	catch (Exception ex)
	{
            throw new IOException("Can't create work dir!");
	}

	if (success)
	{
            try
            {
                // DataInputStream reads directly from the request stream without buffering ahead.
                // After six big-endian readInt calls (24 bytes), the ZipInputStream therefore
                // starts exactly at the next byte.
                DataInputStream din = new DataInputStream(req.getInputStream());
                for (int i = 0; i < method.length; i++)
                    method[i] = din.readInt();

                // The zipped input files follow the method codes.
                ZipInputStream in = new ZipInputStream(req.getInputStream());

                // The trailing separator makes the prefix test exact: a work directory
                // /tmp/Workdir1 does not match /tmp/Workdir12/x.
                String workDirPath = workDir.getCanonicalPath() + File.separator;
                ZipEntry entry = null;
                while ((entry = in.getNextEntry()) != null)
                {
                    File file = new File(workDir, entry.getName());

                    // Reject entries that would end up outside the work dir.
                    if (!file.getCanonicalPath().startsWith(workDirPath))
                        throw new IOException("Invalid entry: " + entry.getName());

                    if (!entry.isDirectory())
                    {
                        FileOutputStream fos = new FileOutputStream(file);
      	                BufferedOutputStream bos = new BufferedOutputStream(fos);

      	                byte[] b = new byte[2048];
      	                int len = 0;

      	                // On a ZipInputStream, read returns -1 at the end of the current entry, so
      	                // this loop copies only that entry.
      	                while ((len = in.read(b)) > 0)
                        {
                            bos.write(b, 0, len);
      	                }

      	                bos.close();
      	                fos.close();
                    }
                    else
                    {
                        // Directory entries are created here, so files listed inside them later
                        // can be written.
                        file.mkdirs();
                    }
                    in.closeEntry();
                }

              	in.close();

                din.close();
            } catch (Exception ex)
            {
                // Any failure during the transfer is replaced by one generic message, which doPost
                // relays to the client.
                throw new IOException("Cel file transfer failed!");
            }
        }
        else
        {
            throw new IOException("Can't create work dir!");
        }
		
        return workDir;
    }

    private void sendFile(File file, HttpServletResponse resp) throws IOException
    {
        if (file.exists())
        {
            try
            {
                // The result goes out as a single zip entry named after the file, and the file is
                // deleted once the stream is closed.
                resp.setContentType("ZIP/TXT32");

                InputStream in = new FileInputStream(file);

                ZipOutputStream zout = new ZipOutputStream(resp.getOutputStream());
                ZipEntry ze = new ZipEntry(file.getName());
                zout.putNextEntry(ze);

                int len = 0;
                byte[] b = new byte[2048];
                while ((len = in.read(b)) > 0)
                {
                    zout.write(b, 0, len);
                }
                zout.closeEntry();
                in.close();
                zout.close();
                file.delete();
            } catch (Exception ex)
            {
                throw new IOException("Transfer probe file failed");
            }
        }
        else
        {
            // doPost reports a missing output file to the client through reportError.
            throw new IOException("No probe file.");
        }
    }

    private void reportError(String err, HttpServletResponse resp)
    {
   	// The distinct content type lets the client tell an error page apart from a "ZIP/TXT32"
   	// result.
   	resp.setContentType("RLink/Error");

        try
        {
            PrintWriter out = resp.getWriter();

            out.println("<html>");
            out.println("<head><title>RLinker</title></head>");
            out.println("<body bgcolor=\"#ffffff\">");
            out.println("<font color=red><p>"+err+"</p></font>");
            out.println("</body>");
            out.println("</html>");
            out.close();
        } catch (Exception e)
        { /* fail silently */
        }
    }
	
}
