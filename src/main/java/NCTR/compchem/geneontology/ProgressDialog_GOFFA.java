/*
 * Sends progress messages to the standard input of a shell child process that is started on first
 * use, and falls back to standard output when that process cannot be started. An optional
 * java.util.Timer heartbeat prints a timestamp every interval and also writes "timer" to the
 * process once a message stream exists. close cancels the timer, then closes the stream and ends
 * the process.
 */
package NCTR.compchem.geneontology;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialog_GOFFA implements ActionListener
{

	/**
	 * Started lazily by post_message; the constructor merges the process's error output into its
	 * standard output.
	 */
	private ProcessBuilder proc_builder=new ProcessBuilder("cmd.exe", "/C", "echo", "%TIME%");
	private Process proc;
	private PrintStream printStream;
	
	/**
	 * Times are in milliseconds except time_elapsed, which is kept in seconds; the defaults are a
	 * one-second interval and a 24-hour timeout.
	 */
	private long time_start, time_elapsed,time_interval=1000,time_out= 1000*60*60*24;	
	/**
	 * This Timer thread is not a daemon, so it keeps running until close cancels it.
	 */
	private Timer timer = new Timer();
	private boolean isWindowClosing;
	
	
	public static void main(String[] args) {
		}

    public void post_message(String mess)
    {      
    	// A failed start leaves proc null, so each later call tries to start the process again.
    	if (proc==null)
    	{
    	try {
			proc = proc_builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	}
		// Without the Windows shell (other systems) the message goes to standard output.
		if (proc == null) {
			System.out.println(mess);
			return;
		}
		// Each call wraps the same process input in a new PrintStream; the latest one is what
		// close and the heartbeat use.
		printStream = new PrintStream(proc.getOutputStream());
		printStream.println(mess);
		printStream.flush();
    }
    public void close()
    {
    	timer.cancel();
    	if(printStream!=null)
        printStream.close();
    	if (proc!=null)
    	proc.destroy();
    }

    public ProgressDialog_GOFFA(Window w, String title, boolean modal, long time_intv, long timeout, boolean with_timer)
    {

    	  proc_builder.redirectErrorStream(true);
        
        setTime_start(System.currentTimeMillis());
       
        setTime_interval(time_intv);
        setTime_out(timeout);
        
        // The heartbeat fires at once and then every time_intv milliseconds, which Timer requires
        // to be positive.
        if (with_timer)
        timer.schedule(new Heartbeat(), 0, getTime_interval());
 
    }
    public static String getTimerStrHtml(String message, long time)
    {
        return ("<html><body>" + message + " ....<br> Time elapsed: " + "[" + time
                + " s]</body></html>");
    }
    public void setTime_start(long time)
    {
        this.time_start = time;
    }

    public long getTime_start()
    {
        return time_start;
    }

    public void setTime_elapsed(long time)
    {
        // Stores whole seconds since time_start, so a start of 10000 and a time of 15500 give 5.
        this.time_elapsed = (time - getTime_start()) / 1000;
    }

    public long getTime_elapsed()
    {
        return time_elapsed;
    }

    public void setTime_interval(long intv)
    {
        this.time_interval = intv;
    }

    public long getTime_interval()
    {
        return time_interval;
    }

    public void setTime_out(long time)
    {
        this.time_out = time;
    }

    public long getTime_out()
    {
        return time_out;
    }
    private class Heartbeat extends TimerTask
    {
    	
        public void run()
        {
        	SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy-HH:mm:ss");
             String currentDateTime = sdf.format (new Date ());
             System.out.println ("heartbeat" + " = " + currentDateTime);   
        	if (proc!=null && printStream!=null) { printStream.println("timer"); printStream.flush(); }
        }
    }

    @Override
	public void actionPerformed(ActionEvent e) {

	}
}
