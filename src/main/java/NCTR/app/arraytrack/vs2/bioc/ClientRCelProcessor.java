/*
 * Runs the affy Bioconductor workflow in R over the CEL files in a working directory and converts
 * R's combined table into a tab-delimited file with three columns per sample. processFilesInDir
 * calls steps in a fixed order: write cmd.R, run R in batch mode and wait for it, check the
 * expected output files, then reshape tb.txt into ret.txt. The int[] method array carries every
 * choice: index 0 selects the analysis method, indexes 1 to 4 the expresso options, and index 5
 * the MAS5 scaling target. The Swing helpers edit two static fields, the mas5calls parameter text
 * and the scaling target, which every dialog and getter here shares.
 */
package NCTR.app.arraytrack.vs2.bioc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.util.swing.IntegerTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Holds only static members, so the mas5calls settings edited in any dialog are the values every
 * getter later returns.
 */
public class ClientRCelProcessor {
	// Analysis methods
	public static final int MAS5 = 0, RMA = 1, DCHIP = 2, PLIER = 3, PLIER16 = 4, fRMA = 5;
	// Expresso parameters
	static final int NORMALIZE_CONSTANT = 0,
		NORMALIZE_CONTRASTS = 1,
		NORMALIZE_INVARIANTSET = 2,
		NORMALIZE_LOESS = 3,
		NORMALIZE_QSPLINE = 4,
		NORMALIZE_QUANTILES = 5,
		NORMALIZE_QUANTILESROBUST = 6,
		BACKGROUNDCORRECT_MAS = 0,
		BACKGROUNDCORRECT_NONE = 1,
		BACKGROUNDCORRECT_RMA = 2,
		BACKGROUNDCORRECT_RMA2 = 3,
		PMCORRECT_MAS = 0,
		PMCORRECT_PMONLY = 1,
		PMCORRECT_SUBSTRACTMM = 2,
		SUMMARY_STAT_AVGDIFF = 0,
		SUMMARY_STAT_LIWONG = 1,
		SUMMARY_STAT_MAS = 2,
		SUMMARY_STAT_MEDIANPOLISH = 3,
		SUMMARY_STAT_PLAYEROUT = 4;
	/**
	 * In the regex, groups 2, 4 and 6 capture the tau, alpha1 and alpha2 numbers and group 8
	 * captures TRUE or FALSE; getDataSetDescString depends on these group numbers. Each part
	 * before ignore.saturated must end with a comma followed by at least one space, as in both
	 * default strings.
	 */
	static final String OUTPUT_FILENAME = "ret.txt",
    	DEFAULT_CUSTOMIZE_MAS5CALLS =  "tau=0.015, alpha1=0.04, alpha2=0.06, " +
    			"ignore.saturated=TRUE",
    	DEFAULT_MICROBIAL_MAS5CALLS = "tau=0.15, alpha1=0.05, alpha2=0.05, " +
		"ignore.saturated=TRUE",
		REGEX_CUSTOMIZE_MAS5CALLS = "(tau\\s*=\\s*(\\d*.\\d+)\\s*,\\s*) " +  //tau
			"(alpha1\\s*=\\s*(\\d*.\\d+)\\s*,\\s*) " +  //alpha1
			"(alpha2\\s*=\\s*(\\d*.\\d+)\\s*,\\s*) " +  //alpha2
			"(ignore.saturated\\s*=\\s*(TRUE|FALSE))",
		DEFAULT_NORM_SCALING_TGT_TEXT = "500",
		INVALID_PARAMETERS_MESSAGE = "<html><body><font color=blue>The " +
    		"parameters are invalid. Please enter again:</font></body></html>",
		PROMPT_ENTER_PARAMETERS_MESSAGE = "Enter Customized Parameters:";

	/**
	 * Process the .cel file in a directory using R and create a tab delimited
	 * output file
	 * @param work_dir working directory containing the .cel files
	 * @param r_cmd path of the R command
	 * @return return file Result file on success
	 * @throws ServletException
	 * @throws IOException on failure
	 */
	public static File processFilesInDir(File work_dir, int[] method,
			String r_cmd, String r_home, String userFlagParameters)
			throws ServletException, IOException {
		// Any failure in the steps below, including an IOException that already carries the R log,
		// is wrapped again with a fixed prefix.
		try {
			// cmd.R must exist in work_dir before R starts, because R is run with work_dir as its
			// current directory and is told to read that file.
			createRCommandFile(work_dir, method, userFlagParameters);
			String[] env = null;
			Process p = null;
			// In the RLinker server there is no desk; the platform is then the server's own.
			boolean is_win = ArrayTrackDesk.getSharedInstance() != null ? ArrayTrackDesk.getSharedInstance().getPlatform()
					== ArrayTrackDesk.Platform.Windows : File.separatorChar == '\\';
			// Outside Windows the R home variables are passed only when r_home is given; a null
			// env makes the child process inherit this process's environment.
			if (! is_win) {
				env = r_home != null ? new String[] { "HOME="
						+ System.getProperty("user.home"), "R_HOME=" + r_home,
						"R_SHARE_DIR=" + r_home + File.separator + "share" } : null;
				// R CMD BATCH runs cmd.R and writes its console output to cmd.Rout in work_dir,
				// which outputFilesExist and getRcmdLog later read.
				p = Runtime.getRuntime().exec(new String[] { r_cmd, "CMD",
						"BATCH", "--slave", "--vanilla", "--internet2", "cmd.R" },
						env, work_dir);
			} else {//windows
				// On Windows r_cmd is joined directly to "cmd" with no separator, so it must be a
				// prefix that already ends where the executable name starts, and the inherited
				// environment is used.
				p = Runtime.getRuntime().exec(new String[] {
						r_cmd + "cmd", "BATCH", "--slave", "--vanilla",
						"--internet2", "cmd.R" },
						env, work_dir);
			}
			// Blocks until R exits; the exit code is ignored, and success is judged only by which
			// files R left behind.
			p.waitFor();
			File intermediate_output_file = new File(work_dir, "tb.txt");
			// If any expected file is missing, the whole R console log becomes the exception
			// message so the R error reaches the caller.
			if (!outputFilesExist(work_dir))
				throw new IOException(getRcmdLog(work_dir));
			// tb.txt is read only after the check above has shown that it exists.
			return rearrangeDataFrame(intermediate_output_file, work_dir);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Error processing Cell Files with R:\n" + e);
		}
	}

	/**
	 * Create cmd.R file containing the R command and save to a temporary
	 * directory
	 *
	 */
	private static void createRCommandFile (File path,
			int[] method, String userFlagParameters) throws IOException {

		// Any failure while building or writing the script is reported with the same fixed
		// message, and the original cause is discarded.
		try {
			// create cmd.R
			File cmdf = new File(path, "cmd.R");
			FileWriter cmdw = new FileWriter(cmdf);

			// ReadAffy with no arguments reads the CEL files in R's working directory; the CDF
			// name goes to the file "cdfname", one of the three files whose presence marks a
			// successful run.
			String Rcmd = "library(affy);\n" +
					"Data <- ReadAffy();\n"+
					"cdf=cdfName(Data);\n" +
					"write(cdf,file=\"cdfname\");\n" +
					"eset <- ";

			String express = ""; // command for analysis methods

			// check which analysis method to use, and append its correspondent
			// command
			switch (method[0]) {
			case MAS5:
				// A scaling target of 0 turns MAS5 normalization off; any other value is passed as
				// sc, for example 500 gives "mas5(Data,normalize=TRUE, sc=500);".
				if (method[5] == 0)	{
					express = "mas5(Data, normalize=FALSE);\n";
				} else {
					String sc = String.valueOf(method[5]);
					express = "mas5(Data,normalize=TRUE, sc="+sc+");\n";
				}
				break;
			case RMA:
				express = "rma(Data);\n";
				break;
			case DCHIP:
				express = createExpresso(method);
				break;
			// PLIER16 shares PLIER's R call and differs only in how the table below transforms its
			// values; the library line is prepended so it loads before ReadAffy runs.
			case PLIER16:
			case PLIER:
				Rcmd = "library(plier);\n"+Rcmd;
				express = "justPlier(Data,normalize=TRUE);\n";
				break;
			case fRMA: 
				Rcmd = "library(frma);\n"+Rcmd;
				express = "frma(Data, summarize=\"robust_weighted_average\"); \n";
				break;
			}
			// Detection calls always come from mas5calls, whatever the method. The user's
			// parameter text is inserted verbatim as extra arguments, and an empty string or the
			// literal text "null" falls back to the defaults. Methods 1, 3 and 5 (RMA, PLIER,
			// fRMA) are back-transformed with 2^, PLIER16 additionally adds 16, and MAS5 and
			// expresso values are written as they are.
			Rcmd=Rcmd+express;

			// get detection calls
			if (userFlagParameters != null && !userFlagParameters.equals("") && !userFlagParameters.equals("null"))
				Rcmd = Rcmd+"calls<-mas5calls(Data, "+userFlagParameters+");\n";
			else
				Rcmd = Rcmd + "calls<-mas5calls(Data);\n";

			// create combined output tb: probe values (for expression level),
			// detection calls
			if (method[0]==3 || method[0]==1 || method[0]==5)
				Rcmd = Rcmd+"tb<-data.frame(2^exprs(eset),exprs(calls),assayDataElement(calls, \"se.exprs\"));\n";
			else if (method[0]==4)
				Rcmd = Rcmd+"tb<-data.frame(2^exprs(eset)+16,exprs(calls),assayDataElement(calls, \"se.exprs\"));\n";
			else
				Rcmd = Rcmd+"tb<-data.frame(exprs(eset),exprs(calls),assayDataElement(calls, \"se.exprs\"));\n";

			// The data frame has all expression columns first, then every call column, then every
			// se.exprs column, which rearrangeDataFrame labels as p-values. write.table also
			// writes row names, so the header line has one field fewer than each data line.
			Rcmd = Rcmd+"write.table(tb,file=\"tb.txt\",quote = FALSE, sep = \"\t\");\n";
			Rcmd=Rcmd + "q();\n";
			cmdw.write(Rcmd);
			cmdw.close();
		}
		catch (Exception ex) {
			throw new IOException("cmd.R create failed!");
		}
	}
	// Expresso execution command
	private static String createExpresso(int[] method) {
		// Builds an expresso call from method[1] to method[4]. For example, {2, 2, 5, 1, 1} gives
		// bgcorrect "rma", normalize "quantiles", pmcorrect "pmonly" and summary "liwong".
		String ret="expresso(Data, bgcorrect.method=";
		switch (method[1]) {
			case BACKGROUNDCORRECT_MAS:
				ret=ret+"\"mas\"";
				break;
			case BACKGROUNDCORRECT_NONE:
				ret=ret+"\"none\"";
				break;
			case BACKGROUNDCORRECT_RMA:
				ret=ret+"\"rma\"";
				break;
			case BACKGROUNDCORRECT_RMA2:
				ret=ret+"\"rma2\"";
				break;
		}

		ret=ret+" ,normalize.method=";
		switch (method[2]) {
			case NORMALIZE_CONSTANT:
				ret=ret+"\"constant\"";
				break;
			case NORMALIZE_CONTRASTS:
				ret=ret+"\"contrasts\"";
				break;
			case NORMALIZE_INVARIANTSET:
				ret=ret+"\"invariantset\"";
				break;
			case NORMALIZE_LOESS:
				ret=ret+"\"loess\"";
				break;
			case NORMALIZE_QSPLINE:
				ret=ret+"\"qspline\"";
				break;
			case NORMALIZE_QUANTILES:
				ret=ret+"\"quantiles\"";
				break;
			case NORMALIZE_QUANTILESROBUST:
				ret=ret+"\"quantiles.robust\"";
				break;
		}
		ret=ret+" ,pmcorrect.method=";
		switch (method[3]) {
			case PMCORRECT_MAS:
				ret=ret+"\"mas\"";
				break;
			case PMCORRECT_PMONLY:
				ret=ret+"\"pmonly\"";
				break;
			case PMCORRECT_SUBSTRACTMM:
				ret=ret+"\"subtractmm\"";
				break;
		}
		ret=ret+" ,summary.method=";
		switch (method[4]) {
			case SUMMARY_STAT_AVGDIFF:
				ret=ret+"\"avgdiff\"";
				break;
			case SUMMARY_STAT_LIWONG:
				ret=ret+"\"liwong\"";
				break;
			case SUMMARY_STAT_MAS:
				ret=ret+"\"mas\"";
				break;
			case SUMMARY_STAT_MEDIANPOLISH:
				ret=ret+"\"medianpolish\"";
				break;
			case SUMMARY_STAT_PLAYEROUT:
				ret=ret+"\"playerout\"";
				break;
				}
		ret=ret+");\n";

		return ret;
	}

	/**
	 * Get the R expression calculation log file
	 * @param path
	 *           directory containing the log file "cmd.Rout"
	 */
	private static String getRcmdLog(File path) {
		// Each log line is prefixed with a newline, so the text starts on a fresh line after any
		// message it is appended to.
		String log = "";

		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(path,
					"cmd.Rout")));
			String tmp = "";
			while ((tmp = in.readLine()) != null) {
				log += "\n" + tmp;
			}
			in.close();
			return log;
		}
		catch (Exception ex) {
			// Returns text rather than throwing, so callers can build an exception message from it
			// even when cmd.Rout is missing.
			return "Read log file failed!";
		}
	}

	/**
	 * Check the existence of all result files
	 * @param path Path to the working directory
	 * @return Whether the result files exist
	 * @throws IOException
	 */
	private static boolean outputFilesExist(File path) throws IOException {
		// Only existence is checked; an empty or partial tb.txt passes here and fails later in
		// rearrangeDataFrame.
		File[] files = { new File(path, "cmd.Rout"),
				new File(path, "cdfname"), new File(path, "tb.txt") };
		for (File outfile : files)
			if (!outfile.exists())
				return false;
		return true;
	}

	/**
	 * Change the output result format in order to disply the data properly in
	 * ArrayTrack VS
	 * @param input_file R result file
	 * @param work_dir Working dir to save the output file
	 * @return the rearranged result file
	 * @throws IOException
	 */
	private static File rearrangeDataFrame(File input_file, File work_dir)
		throws IOException {
		BufferedReader in = null;
		BufferedWriter out = null;

		// Show log info and error code
		try {
			File ret_file = new File(work_dir, OUTPUT_FILENAME);
			in = new BufferedReader(new FileReader(input_file));
			out = new BufferedWriter(new FileWriter(ret_file));

			// The first line of tb.txt is the header and holds only the column names, with no
			// row-name field.
			String line = in.readLine();

	 		// If the header is missing or empty, col stays 0 and each data row is written as just
	 		// its ID followed by "N/A".
	 		int col = 0; // number of samples analyzed
	 		if (line != null && !line.equals("")) {
	 			StringTokenizer tk = new StringTokenizer(line, "\t");
	 			List<String> headers = new ArrayList<String>();

	 			while (tk.hasMoreElements()) {
	 				headers.add(tk.nextToken());
	 			}
	 			// There are three columns per sample, for example 6 header names give col = 2. The
	 			// output header is then AffyID, Description, and for each sample its name, name +
	 			// " call" and name + " p-value".
	 			col = headers.size() / 3;

				out.write("AffyID" + "\t" + "Description");
				for (int i = 0; i < col; i++) {
					String tmp = headers.get(i);
					out.write("\t" + tmp);
					out.write("\t" + tmp + " call");
					out.write("\t" + tmp + " p-value");
				}
				out.newLine();
			}
	 		// Reading stops at the end of the file or at the first empty line, so any rows after a
	 		// blank line are dropped.
	 		for (line = in.readLine(); line != null && !line.equals("");
	 				line = in.readLine()) {
	 			List<String> fields = new ArrayList<String>();
	 			StringTokenizer tk = new StringTokenizer(line, "\t");
		 		while (tk.hasMoreElements()) {
		 			fields.add(tk.nextToken());
		 		}
		 		// Field 0 is the probe ID (the row name), so sample values start at index 1. With
		 		// col = 2 the row "id e1 e2 c1 c2 p1 p2" is written as "id N/A e1 c1 p1 e2 c2 p2".
		 		// A row with too few fields throws, and the catch below reports it.
		 		String tmp = fields.get(0);
		 		out.write(tmp);
		 		out.write("\t" + "N/A");
	 			for (int i = 0; i < col; i++) {
		 			out.write("\t" + fields.get(i+1));
		 			out.write("\t" + fields.get(i+1+col));
		 			out.write("\t" + fields.get(i+1+col*2));
		 		}
	 			out.newLine();
	 		}
	 		out.close();
	 		in.close();
	 		return ret_file;
		}
		catch (Exception ex) {
			// Both streams are closed before rethrowing, and the R log is added so the R-side
			// cause appears next to the parsing error.
			if (in != null) in.close();
			if (out != null) out.close();
			throw new IOException(getRcmdLog(work_dir) + "\n" + ex.getMessage());
		}
	}

	/**
	 * Builds a simple dialog around the shared parameter field. Adding that static field to this
	 * panel takes it out of any panel it was in before, because a Swing component can have only
	 * one parent.
	 */
	public static JButton getCustomizeMas5callButton() {
		final JButton btn_mas5calls = new JButton("Customized Mas5 call...");
		final JButton btn_reset = new JButton("Reset");
		JPanel pnl = new JPanel(new BorderLayout());
		final JLabel label = new JLabel("Enter Customized Parameters:");
		JPanel pnl2 = new JPanel();

		pnl.add(label, BorderLayout.NORTH);

		pnl2.add(customize_mas5calls);
		pnl2.add(btn_reset);
		pnl.add(pnl2, BorderLayout.SOUTH);

		btn_reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				label.setText("Enter Customized Parameters:");
				customize_mas5calls.setText(DEFAULT_CUSTOMIZE_MAS5CALLS);
			}
		});

		btn_mas5calls.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int choice =
					JOptionPane.showConfirmDialog(btn_mas5calls,
						pnl,
						"Customize Parameters",
						JOptionPane.OK_CANCEL_OPTION);
				// Shows the dialog again after each OK (YES_OPTION and OK_OPTION are the same
				// value) while the text still fails the regex; the loop ends on valid text or on
				// cancel or close.
				while (choice == JOptionPane.YES_OPTION &&
						! customize_mas5calls.getText().matches(REGEX_CUSTOMIZE_MAS5CALLS)) {
					label.setText("<html><body>The parameters are invalid. Please enter again:</body></html>");
					choice = JOptionPane.showConfirmDialog(
							btn_mas5calls,
							pnl,
							"Customize Parameters",
							JOptionPane.OK_CANCEL_OPTION);
				}
				// Cancelling or closing the dialog discards the edits and restores the default
				// parameters and prompt.
				if (choice != JOptionPane.YES_OPTION) {
					label.setText("Enter Customized Parameters:");
					customize_mas5calls.setText(DEFAULT_CUSTOMIZE_MAS5CALLS);
				}
			}
		});
		return btn_mas5calls;
	}
	/**
	 * Same accept-or-retry loop as above, but the dialog is a Mas5Settings panel that also edits
	 * the scaling target. Cancelling resets both fields.
	 */
	public static JButton getCustomizeMas5callButton(String text) {
		final JButton btn_mas5calls = new JButton(text);
		Mas5Settings pnl = new Mas5Settings();

		btn_mas5calls.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int choice =
					JOptionPane.showConfirmDialog(btn_mas5calls,
						pnl,
						"Customize Parameters",
						JOptionPane.OK_CANCEL_OPTION);
				while (choice == JOptionPane.YES_OPTION &&
						! customize_mas5calls.getText().matches(REGEX_CUSTOMIZE_MAS5CALLS)) {
					pnl.setErrorMessage(INVALID_PARAMETERS_MESSAGE);
					pnl.setSettingsValid(false);
					choice = JOptionPane.showConfirmDialog(
							btn_mas5calls,
							pnl,
							"Customize Parameters",
							JOptionPane.OK_CANCEL_OPTION);
				}
				// Restores the prompt and valid flag whether the dialog was accepted or cancelled,
				// so the next opening starts clean.
				pnl.setSettingsValid(true);
				pnl.setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
				if (choice != JOptionPane.YES_OPTION) {
					customize_mas5calls.setText(DEFAULT_CUSTOMIZE_MAS5CALLS);
					norm_scaling_tgt_text.setText(DEFAULT_NORM_SCALING_TGT_TEXT);
				}
			}
		});
		return btn_mas5calls;
	}
	/**
	 * Returns the shared field's text trimmed; it is not checked against the regex here.
	 */
	public static String getCustomizedMas5callString() {
		return customize_mas5calls.getText().trim();
	}
	public static String getDefaultMicrobialMas5callString() {
		return DEFAULT_MICROBIAL_MAS5CALLS;
	}
	/**
	 * Returns the scaling target from the shared integer field; the listeners in Mas5Settings
	 * treat a null value as invalid input.
	 */
	public static Integer getNormalScalingTarget() {
		return norm_scaling_tgt_text.getValue();
	}


/* Customization of Mas5 settings dialog */
	public static class Mas5Settings extends JPanel {
		/* Input fields */
		final JButton btn_reset = new JButton("Reset");
		/**
		 * Each row pairs a horizontal box for the label with one for the input, stacked down the
		 * panel with struts between them.
		 */
		final JPanel jp_message_sc_tgt = new JPanel(),
			jp_tf_sc_tgt = new JPanel(),
			jp_message_ct_para = new JPanel(),
			jp_tf_ct_para = new JPanel();
		JLabel lab_sc_tgt = new JLabel("Mas5 Scaling Target:"),
		lab_ct_para= new JLabel("Enter Customized Parameters:");
		/**
		 * Starts false and is then set by the field listeners and by the dialog loop in
		 * getCustomizeMas5callButton(String).
		 */
		private boolean isSettingsValid = false;

		/**
		 * Places the two shared static fields inside this panel and attaches the reset button and
		 * validation listeners to them.
		 */
		public Mas5Settings() {
			super();
			setBorder(BorderFactory.createTitledBorder("Mas5 Settings"));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			jp_message_sc_tgt.setLayout(new BoxLayout(jp_message_sc_tgt,
					BoxLayout.X_AXIS));
			jp_tf_sc_tgt.setLayout(new BoxLayout(jp_tf_sc_tgt,
					BoxLayout.X_AXIS));
			jp_message_ct_para.setLayout(new BoxLayout(jp_message_ct_para,
					BoxLayout.X_AXIS));
			jp_tf_ct_para.setLayout(new BoxLayout(jp_tf_ct_para,
					BoxLayout.X_AXIS));
			/* Add message and input field for scaling target */
			add(jp_message_sc_tgt, BorderLayout.LINE_START);
			jp_message_sc_tgt.add(lab_sc_tgt);
			jp_message_sc_tgt.add(Box.createHorizontalGlue());
			add(Box.createVerticalStrut(5));
			add(jp_tf_sc_tgt, BorderLayout.LINE_START);
			jp_tf_sc_tgt.add(norm_scaling_tgt_text);
			jp_tf_sc_tgt.add(Box.createHorizontalStrut(250));
			/* Add parameters field */
			add(Box.createVerticalStrut(15));
			add(jp_message_ct_para, BorderLayout.LINE_START);
			jp_message_ct_para.add(lab_ct_para);
			jp_message_ct_para.add(Box.createHorizontalGlue());
			add(Box.createVerticalStrut(5));
			add(jp_tf_ct_para, BorderLayout.LINE_START);
			jp_tf_ct_para.add(customize_mas5calls);
			jp_tf_ct_para.add(btn_reset);
			jp_tf_ct_para.add(Box.createHorizontalStrut(20));
			/* Reset button takes effect when it's clicked */
			btn_reset.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					customize_mas5calls.setText(DEFAULT_CUSTOMIZE_MAS5CALLS);
					norm_scaling_tgt_text.setText(DEFAULT_NORM_SCALING_TGT_TEXT);
					setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
				}
			});
			/* Listen to the changes of fields */
			customize_mas5calls.getDocument().addDocumentListener(
					new DocumentListener() {
						// Every change to the parameter text re-runs the full regex and updates
						// the shared flag and label. Both field listeners write the same flag, so
						// the field edited last decides it.
						@Override
						public void changedUpdate(DocumentEvent de) {
							if (! customize_mas5calls.getText().matches(REGEX_CUSTOMIZE_MAS5CALLS)){
								setSettingsValid(false);
								setErrorMessage(INVALID_PARAMETERS_MESSAGE);
							} else {
								setSettingsValid(true);
								setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
							}
						}
						@Override
						public void insertUpdate(DocumentEvent arg0) {
							if (! customize_mas5calls.getText().matches(REGEX_CUSTOMIZE_MAS5CALLS)){
								setSettingsValid(false);
								setErrorMessage(INVALID_PARAMETERS_MESSAGE);
							} else {
								setSettingsValid(true);
								setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
							}
						}

						@Override
						public void removeUpdate(DocumentEvent arg0) {
							if (! customize_mas5calls.getText().matches(REGEX_CUSTOMIZE_MAS5CALLS)){
								setSettingsValid(false);
								setErrorMessage(INVALID_PARAMETERS_MESSAGE);
							} else {
								setSettingsValid(true);
								setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
							}
						}
				});
			// Validity of the scaling target depends only on getValue returning non-null. One
			// invalid field can mark the panel valid again when the other field is edited.
			norm_scaling_tgt_text.getDocument().addDocumentListener(
					new DocumentListener() {
						@Override
						public void changedUpdate(DocumentEvent de) {
							if (norm_scaling_tgt_text.getValue() == null){
								setSettingsValid(false);
								setErrorMessage(INVALID_PARAMETERS_MESSAGE);
							} else {
								setSettingsValid(true);
								setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
							}
						}
						@Override
						public void insertUpdate(DocumentEvent arg0) {
							if (norm_scaling_tgt_text.getValue() == null){
								setSettingsValid(false);
								setErrorMessage(INVALID_PARAMETERS_MESSAGE);
							} else {
								setSettingsValid(true);
								setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
							}
						}

						@Override
						public void removeUpdate(DocumentEvent arg0) {
							if (norm_scaling_tgt_text.getValue() == null){
								setSettingsValid(false);
								setErrorMessage(INVALID_PARAMETERS_MESSAGE);
							} else {
								setSettingsValid(true);
								setErrorMessage(PROMPT_ENTER_PARAMETERS_MESSAGE);
							}
						}

				});

			revalidate();
			repaint();
		}
		/**
		 * Writes to the parameter prompt label, so error text replaces the prompt and the prompt
		 * must be restored explicitly.
		 */
		public void setErrorMessage(String errorMsg) {
			lab_ct_para.setText(errorMsg);
		}
		public boolean isSettingsValid() {
			return isSettingsValid;
		}
		/**
		 * Only stores the flag and does not refresh the label; callers pair it with
		 * setErrorMessage.
		 */
		public void setSettingsValid(boolean isSettingsValid) {
			this.isSettingsValid = isSettingsValid;
		}
	}//class Mas5Settings

	/**
	 * Builds a suffix listing only the parameters that differ from the defaults. For example,
	 * "tau=0.02, alpha1=0.04, alpha2=0.06, ignore.saturated=FALSE" gives
	 * ",tau=0.02,ignore.saturated=FALSE".
	 */
	public static String getDataSetDescString() {
		 String customizeParameter = customize_mas5calls.getText().trim();
		 Pattern p = Pattern.compile(REGEX_CUSTOMIZE_MAS5CALLS);
		 Matcher m = p.matcher(customizeParameter);
		 String tag = "";
		 // find accepts a match anywhere in the text, and no match gives an empty tag.
		 if (m.find()){
			// Each value is compared with its default within 1e-6, so a value such as "0.0150" is
			// still treated as the default.
			if (Math.abs(Float.parseFloat(m.group(2)) - 0.015) > 1e-6 )
				tag += ",tau="+m.group(2);
			if (Math.abs(Float.parseFloat(m.group(4)) - 0.04) > 1e-6 )
				tag += ",alpha1="+m.group(4);
			if (Math.abs(Float.parseFloat(m.group(6)) - 0.06) > 1e-6 )
				tag += ",alpha2="+m.group(6);
			if (! m.group(8).equals("TRUE"))
				tag += ",ignore.saturated="+m.group(8);
		 }
		 return tag;
	}

	/* Fields for mas5calls analysis */
	final static JTextField customize_mas5calls =
		new JTextField(DEFAULT_CUSTOMIZE_MAS5CALLS);
	/**
	 * This field and the parameter text field above are created once per class and shared by every
	 * panel, dialog and getter. The parameter field starts at the default string and the scaling
	 * target at 500.
	 */
	final static IntegerTextField norm_scaling_tgt_text =
		new IntegerTextField(DEFAULT_NORM_SCALING_TGT_TEXT);
}
