package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Error raised while converting CEL files to probe set values through R (locally or through an
 * R server).
 */
public class CallRServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CallRServerException(String msg)
	{
		super(msg);
	}

	/**
	 * Shows the message, which holds the text R reported, in a scrollable window.
	 */
	public void reportErrorFromR()
	{
		final String msg = getMessage() == null ? "Unknown error from R" : getMessage();
		Runnable r = new Runnable() {
			public void run() {
				JTextArea ta = new JTextArea(msg);
				ta.setEditable(false);
				JScrollPane sp = new JScrollPane(ta);
				sp.setPreferredSize(new Dimension(600, 300));
				JOptionPane.showMessageDialog(null, sp, "Error from R", JOptionPane.ERROR_MESSAGE);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
