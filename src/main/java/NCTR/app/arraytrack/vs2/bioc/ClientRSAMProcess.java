/*
 * Runs R in batch mode on cmd.R inside a given working directory and treats the presence of R's
 * cmd.Rout output as success. processFilesInDir launches the process and waits for it, and
 * outputFilesExist is the completion test. getRcmdLog turns that same output file into HTML
 * paragraphs.
 */
package NCTR.app.arraytrack.vs2.bioc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ClientRSAMProcess
{
    public static void processFilesInDir(File work_dir,
                                         String r_cmd,
                                         String r_home)
        throws IOException
    {
 	try
        {
            // Setting up the environment for "R CMD BATCH" and then run it.
            String envp[] = null;

            boolean is_win = ArrayTrackDesk.getSharedInstance().getPlatform() == Platform.Windows;

            if(!is_win)
            {
                // On non-Windows platforms with r_home given, the child gets only HOME, R_HOME and
                // R_SHARE_DIR; for example, r_home /usr/lib/R gives R_SHARE_DIR=/usr/lib/R/share.
                // A null envp makes the child inherit this process's environment.
                envp = (r_home!=null)? new String[]{"HOME="+System.getProperty("user.home"),
                                                    "R_HOME="+r_home,
                                                    "R_SHARE_DIR="+r_home+File.separator+"share"}
                                                : null;
            }

            // The script name cmd.R is resolved against work_dir, which is also where R writes
            // cmd.Rout.
            Process p = Runtime.getRuntime().exec(new String[] {r_cmd, "BATCH", "--slave", "--vanilla", "--internet2", "cmd.R"}, envp, work_dir);

            p.waitFor();

            // Completion is judged only by the output file existing, not by the process exit
            // status.
            if(!outputFilesExist(work_dir))
                throw new IOException("R did not finish its job!");
	} 
	catch (InterruptedException e)
	{
            // Interruption is printed and swallowed, so the method returns without running the
            // output check.
            e.printStackTrace();
	}
    }


    private static String getRcmdLog(File path)
    {
        String log = "";
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(new File(path, "cmd.Rout")));
            String tmp = "";
            // Each log line is wrapped in <p>...</p>; any failure returns a fixed message instead
            // of throwing.
            while((tmp=in.readLine())!=null)
                log+="<p>"+tmp+"</p>";
            in.close();
            return log;
        } catch (Exception ex)
        {
            return "Read log file failed!";
        }
    }


    private static boolean outputFilesExist(File path) throws IOException
    {
        File[] files = new File[]{new File(path, "cmd.Rout")};

        for(File outfile:files)
        {
            if(!outfile.exists())
                return false;
        }

        return true;
    }

}
