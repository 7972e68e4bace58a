/*
 * Collects k-means options in a modal dialog (feature columns, row-label column, header flag,
 * cluster count, iteration cap, random starts and algorithm), then on OK copies the chosen table
 * cells into a numeric matrix on a background thread. That matrix and a generated R script go into
 * a fresh temporary directory, R is run there through RCaller, and the result file is parsed into
 * cluster sizes, per-row cluster ids, within-cluster sums of squares and centers. Cluster ids are
 * renumbered by ascending mean, wrapped in KmeansResults and shown in a KmeansFrame built on the
 * Swing event thread. The static m_bWorking, m_count and m_thread are shared with a 500 ms
 * status-bar timer and with the application's stop control.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.analysis.classification.knn.RCaller;
import NCTR.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;

/**
 * Kmeans Options Dialog.
 * 
 */
public class KMeansDlg
	extends JDialog
	implements ActionListener
{
	private static final long serialVersionUID = 1L;

	TableFrame m_tableFrame = null;

	AppFrame m_appFrame = null;

	JPanel panel1 = new JPanel(new BorderLayout());

	JPanel jPanel1 = new JPanel(new BorderLayout());

	JPanel jPanel4 = new JPanel(new BorderLayout());

	JPanel jPanel6 = new JPanel(new GridLayout(3, 2));

	JPanel jPanel5 = new JPanel();

	JLabel jLabel1 = new JLabel("Columns:");

	DefaultListModel listModel = new DefaultListModel();

	JList jList_Column = new JList(listModel);

	BorderLayout borderLayout2 = new BorderLayout();

	JCheckBox jCheckBox_Header = new JCheckBox("Header In First Row");

	JPanel jPanel2 = new JPanel(new BorderLayout());

	JLabel jLabel2 = new JLabel("Row Label:");

	JComboBox jComboBox_RowLabel = new JComboBox();

	JPanel jPanel3 = new JPanel();

	JButton jButton_Cancel = new JButton();

	JButton jButton_OK = new JButton();

	JScrollPane jScrollPane1 = new JScrollPane();

	JRadioButton jHartiganWong = new JRadioButton("Hartigan-Wong");

	JRadioButton jLloyd = new JRadioButton("Lloyd");

	JRadioButton jForgy = new JRadioButton("Forgy");

	JRadioButton jMacQueen = new JRadioButton("MacQueen");

	ButtonGroup KmeaMethodGroup = new ButtonGroup();

	/**
	 * Optional per-sample group ids; when non-null they are handed to the results object after
	 * clustering.
	 */
	int[] grpIDofSample = null;

	/**
	 * Combo box index of the row-label column; combo index i (i >= 1) and list index i both name
	 * table column i, so this one number serves as a table column index and as a list index.
	 */
	int m_nRowLabel = 1;

	boolean m_bHeader = true;

	/**
	 * Static, so every dialog instance and its status timer see the same flag; true while a
	 * clustering thread runs.
	 */
	static boolean m_bWorking = false;

	/**
	 * Number of dots the status bar shows after "Waiting"; it wraps back to 0 after passing 200.
	 */
	static int m_count = 0;

	static Thread m_thread = null;

	/**
	 * The R script scans this file and writes results to the next name; getResults and isGoodState
	 * rely on these same names.
	 */
	static final String m_DataFileName = "data.txt";

	static final String m_resultFileName = "ret.txt";

	static final String Rcmd = "Rcmd BATCH --slave --vanilla cmd.R";

	private JLabel jLabel_NumOfCenters = null;

	private JTextField jTextNumOfCenters = null;

	private JLabel jLabel_iterMax = null;

	private JTextField jTextIterMax = null;

	private JLabel jLabel_nStart = null;

	private JTextField jText_nStart = null;

	/**
	 * K-Means Options Dialog.
	 * 
	 * @param frame
	 * @param targetFrame
	 *           TableFrame
	 */
	public KMeansDlg(Frame frame,
		TableFrame targetFrame)
	{
		// The owner frame is cast to AppFrame, so it must be one; the status bar, stop button and
		// frame list are all reached through it.
		super(frame, "K-Means Options", true);
		m_tableFrame = targetFrame;
		m_appFrame = (AppFrame)frame;
		try
		{
			// Exceptions from building the layout are only printed, so the dialog may still appear
			// partly built.
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * actionPerformed.
	 * 
	 * @param e
	 *           ActionEvent
	 * 
	 */
	public void actionPerformed(ActionEvent e)
	{
		// OK and Cancel both end in dispose; OK first starts the job, which runs on its own
		// thread, so closing does not wait for R.
		String cmd = e.getActionCommand();
		if (cmd.equals("OK"))
		{
			jButton_OK_actionPerformed();
		}
		dispose();
	}

	private void jbInit()
		throws Exception
	{
		jLabel_nStart = new JLabel();
		jLabel_nStart.setText("  Number of random sets: ");
		jLabel_iterMax = new JLabel();
		jLabel_iterMax.setText("  Maximum iterations: ");
		jLabel_NumOfCenters = new JLabel();
		jLabel_NumOfCenters.setText("  Number of clusters: ");
		// Three label and field rows fill the 3x2 grid, with each field created by its lazy
		// getter.
		jPanel6.add(jLabel_NumOfCenters, null);
		jPanel6.add(getJTextNumOfCenters(), null);

		jPanel6.add(jLabel_iterMax, null);
		jPanel6.add(getJTextIterMax(), null);
		jPanel6.add(jLabel_nStart, null);
		jPanel6.add(getJText_nStart(), null);

		jButton_Cancel.setText("Cancel");
		jButton_Cancel.addActionListener(this);
		jButton_OK.setText("OK");
		jButton_OK.addActionListener(this);
		jScrollPane1.setPreferredSize(new Dimension(100, 120));
		jList_Column
			.addListSelectionListener(new KMeansDlg_jList_Column_listSelectionAdapter(
				this));
		jComboBox_RowLabel
			.addItemListener(new KMeansDlg_jComboBox_RowLabel_itemAdapter(this));
		getContentPane().add(panel1, BorderLayout.CENTER);
		panel1.add(jLabel1, BorderLayout.NORTH);
		panel1.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(jList_Column, null);

		getContentPane().add(jPanel1, BorderLayout.EAST);
		jPanel1.add(jPanel4, BorderLayout.CENTER);
		jPanel1.add(jPanel2, BorderLayout.NORTH);
		jPanel1.add(jPanel3, BorderLayout.SOUTH);
		jPanel2.add(jComboBox_RowLabel, BorderLayout.SOUTH);
		jPanel2.add(jLabel2, BorderLayout.NORTH);
		jPanel3.add(jButton_OK, null);
		jPanel3.add(jButton_Cancel, null);
		jPanel4.add(jCheckBox_Header, BorderLayout.NORTH);
		jPanel4.add(jPanel6, BorderLayout.CENTER);
		jPanel4.add(jPanel5, BorderLayout.SOUTH);
		jPanel5.add(jHartiganWong);
		jPanel5.add(jLloyd);
		jPanel5.add(jForgy);
		jPanel5.add(jMacQueen);
		KmeaMethodGroup.add(jHartiganWong);
		KmeaMethodGroup.add(jLloyd);
		KmeaMethodGroup.add(jForgy);
		KmeaMethodGroup.add(jMacQueen);

		jHartiganWong.setSelected(true);

		// The list and the combo box are filled from the same names starting at table column 1, so
		// their indices line up; slot 0 holds "<All>" in the list and "Row Label" in the combo
		// box, and table column 0 is never offered.
		if (m_tableFrame != null)
		{
			int cols = m_tableFrame.m_dm.getColumnCount();

			listModel.addElement("<All>");
			jComboBox_RowLabel.addItem("Row Label");
			for (int i = 1; i < cols; i++)
			{
				String name = m_tableFrame.m_dm.getColumnName(i);
				listModel.addElement(name);
				jComboBox_RowLabel.addItem(name);
			}
			// Defaults the row label to table column 1.
			m_nRowLabel = 1;
			jComboBox_RowLabel.setSelectedIndex(m_nRowLabel);
			jCheckBox_Header.setSelected(m_bHeader);
		}

		Action upDataStatus = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_bWorking)
				{
					// Builds the animated text from the shared counter; with m_count at 3 this
					// gives " Waiting...".
					String str = " Waiting";
					for (int i = 0; i < m_count; i++)
						str += ".";
					m_appFrame.statusBar.setText(str);

					m_count++;
					if (m_count > 200)
						m_count = 0;
				}
				else
					m_appFrame.statusBar.setText(" Ready");

				m_appFrame.statusBar.revalidate();
			}
		};

		// Fires every 500 ms on the event thread, polling the static working flag.
		new Timer(500, upDataStatus).start();
	}

	void jButton_OK_actionPerformed()
	{
		// Non-numeric text makes parseInt throw NumberFormatException, which propagates out
		// through actionPerformed.
		int numOfCenters = Integer.parseInt(jTextNumOfCenters.getText());
		if (numOfCenters < 2)
		{
			ClUtils
				.ErrorMessage("The number of centers can not be less than 3");
			return;
		}

		// Because of the index alignment set up in jbInit, each selected list index is also the
		// table column index read below.
		final int[] indices = jList_Column.getSelectedIndices();
		final int cols = indices.length;
		int rows_t = m_tableFrame.m_dm.getRowCount();
		m_bHeader = jCheckBox_Header.isSelected();
		String[] colsName = new String[cols];
		// With a header, table row 0 holds column names and is not counted as data.
		if (m_bHeader)
			rows_t--;

		// The name array is filled later by the worker thread; final aliases let the anonymous
		// thread reach these values.
		final String[] featureNames = colsName;
		final int rows = rows_t;

		// Checks the cell count, not rows and columns separately; for example, 1 column by 2 rows
		// gives 2 and is rejected.
		if (cols * rows < 3)
		{
			ClUtils
				.ErrorMessage("You must select at least 3 datasets and 1 data columns.");
			return;
		}

		// The selected radio button's label is passed as the algorithm name in the R call, with
		// Hartigan-Wong when no other button is chosen.
		String method = "Hartigan-Wong";
		if (jLloyd.isSelected())
			method = jLloyd.getText();
		if (jForgy.isSelected())
			method = jForgy.getText();
		if (jMacQueen.isSelected())
			method = jMacQueen.getText();

		final String algorithm = method;

		int iterMax = Integer.parseInt(jTextIterMax.getText());
		int nStart = Integer.parseInt(jText_nStart.getText());

		if (iterMax < 3)
			ClUtils.ErrorMessage("The maximum iterations is too small!");

		if (nStart < 1)
			ClUtils
				.ErrorMessage("The number of random sets can not be less than one!");

		m_nRowLabel = jComboBox_RowLabel.getSelectedIndex();

		// Enables the stop control, resets the dot counter and raises the working flag before the
		// thread starts, so the timer switches to the Waiting text.
		m_appFrame.jStopThread.setEnabled(true);
		m_count = 0;
		m_bWorking = true;
		m_thread = new Thread()
		{
			public void run()
			{
				try
				{
					String[] rLabel = new String[rows];
					double[][] data = new double[rows][cols];
					int[] rowIndex = new int[rows];
					int[] colIndex = indices;

					if (m_bHeader)
					{
						// With a header, data row i comes from table row i + 1, and rowIndex keeps
						// that table row so results can point back to it.
						for (int i = 0; i < rows; i++)
						{
							rLabel[i] = (String)m_tableFrame.m_dm.getValueAt(
								i + 1, m_nRowLabel);
							for (int j = 0; j < cols; j++)
							{
								try
								{
									// Each cell is cast to String; a cell that cannot be parsed
									// becomes NaN, and callRdoKMeans passes the matrix to
									// ClUtils.fillNaNsWithAvgDataVal before R sees it.
									data[i][j] = Double
										.parseDouble((String)m_tableFrame.m_dm
											.getValueAt(i + 1, indices[j]));
								}
								catch (Exception e)
								{
									data[i][j] = Double.NaN;
								}
							}
							rowIndex[i] = i + 1;
						}
						// caution: offset could be different from above
						for (int j = 0; j < cols; j++)
							featureNames[j] = (String)m_tableFrame.m_dm
								.getValueAt(0, indices[j]);
					}
					else
					{
						// Without a header, data rows map one to one onto table rows.
						for (int i = 0; i < rows; i++)
						{
							rLabel[i] = (String)m_tableFrame.m_dm.getValueAt(i,
								m_nRowLabel);
							for (int j = 0; j < cols; j++)
							{
								try
								{
									data[i][j] = Double
										.parseDouble((String)m_tableFrame.m_dm
											.getValueAt(i, indices[j]));
								}
								catch (Exception e)
								{
									data[i][j] = Double.NaN;
								}
							}
							rowIndex[i] = i;
						}

						// Without a header there are no column names, so features are named C1, C2
						// and so on by selection order.
						for (int j = 0; j < cols; j++)
							featureNames[j] = "C" + (j + 1);
					}

					// Runs the whole R round trip on this worker thread rather than on the event
					// thread.
					callRdoKMeans(m_appFrame,
						m_tableFrame,
						data,
						algorithm,
						numOfCenters,
						iterMax,
						nStart,
						rLabel,
						featureNames,
						colIndex,
						rowIndex);
				}
				catch (OutOfMemoryError oome)
				{
					ClUtils.ErrorMessage("Out of Memory");
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ClUtils.ErrorMessage(e.getMessage());
					return;
				}
				finally
				{
					// Runs on every exit path, including the early returns in the catch blocks, so
					// the status bar returns to Ready and the stop control is disabled.
					m_appFrame.jStopThread.setEnabled(false);
					m_bWorking = false;
					m_thread = null;
				}
			}
		};
		m_thread.start();
	}

	private static boolean isGoodState(File path)
		throws IOException
	{
		// Returns true when both R's batch log and the result file exist; their contents are not
		// checked here.
		File flog = new File(path, "cmd.Rout");
		File fret = new File(path, m_resultFileName);

		if (flog.exists() && fret.exists())
			return true;
		else
			return false;
	}

	/**
	 * Carries one cluster's original 1-based id with its size, center and withinss, so these
	 * values stay together when clusters are sorted by average.
	 */
	class sortHelper
	{
		Double avg = Double.NEGATIVE_INFINITY;

		int index = -1;

		int size = -1;

		double[] cntData = null;

		double withinss = Double.POSITIVE_INFINITY;

		public sortHelper(double avg,
			int index,
			int size,
			double[] cntData,
			double withinss)
		{
			this.avg = avg;
			this.index = index;
			this.size = size;
			this.cntData = cntData;
			this.withinss = withinss;
		}
	}

	private void reassignClusters(double[][] data,
		int[] clusters,
		int[] size,
		double[][] cntData,
		double[] withinss)
	{
		// For each cluster, sums every feature value of every member row, then divides by the
		// size; for example, member rows [1,2] and [3,4] give 10 / 2 = 5. R's ids are 1-based,
		// hence the minus one.
		double[] avg = new double[size.length];
		Arrays.fill(avg, 0.0);
		for (int i = 0; i < clusters.length; i++)
		{
			for (int j = 0; j < data[0].length; j++)
				avg[clusters[i] - 1] += data[i][j];
		}
		for (int i = 0; i < avg.length; i++)
			avg[i] /= size[i];

		ArrayList<sortHelper> array = new ArrayList<sortHelper>();
		for (int i = 0; i < avg.length; i++)
		{
			array.add(new sortHelper(avg[i],
				i + 1,
				size[i],
				cntData[i],
				withinss[i]));
		}

		// Sorts clusters by ascending average; Collections.sort is stable, so equal averages keep
		// their original order.
		Collections.sort(array, new Comparator<sortHelper>()
		{
			public int compare(sortHelper o1,
				sortHelper o2)
			{
				return (o1.avg.compareTo(o2.avg));
			}
		});

		// New ids go into a separate array because rewriting clusters in place would mix old and
		// new ids. If old ids 1, 2 and 3 have averages 5, 1 and 3, the order is 2, 3, 1, so old 2
		// becomes 1, old 3 becomes 2 and old 1 becomes 3, and size, cntData and withinss are
		// reordered the same way.
		int[] newClusters = new int[clusters.length];
		for (int i = 0; i < array.size(); i++)
		{
			size[i] = array.get(i).size;
			cntData[i] = array.get(i).cntData;
			withinss[i] = array.get(i).withinss;
			for (int j = 0; j < clusters.length; j++)
			{
				if (clusters[j] == array.get(i).index)
					newClusters[j] = i + 1;
			}
		}

		// Copies back into the caller's array, so the renumbering is visible to callRdoKMeans.
		System.arraycopy(newClusters, 0, clusters, 0, clusters.length);
	}

	public void callRdoKMeans(AppFrame appFrame,
		final TableFrame tableFrame,
		double[][] data,
		String method,
		int numOfCenters,
		int iterMax,
		int nStart,
		String[] objName,
		String[] featureName,
		int[] colIndex,
		int[] rowIndex)
	{
		File workdir = null;
		try
		{
			// Modifies the caller's matrix in place before it is written out for R.
			ClUtils.fillNaNsWithAvgDataVal(data);
			workdir = createWorkDir(data,
				method,
				numOfCenters,
				iterMax,
				nStart);
			RCaller.runRcmd(workdir);

			// Results are read only when R left both its log and its result file; otherwise the
			// log is printed.
			if (isGoodState(workdir))
			{
				// Output arrays are sized from the inputs, and getResults reads exactly that many
				// values of each kind.
				double[] withinss = new double[numOfCenters];
				int[] size = new int[numOfCenters];
				int[] clusters = new int[data.length];
				double[][] cntData = new double[numOfCenters][data[0].length];
				getResults(workdir,
					withinss,
					cntData,
					size,
					clusters,
					data.length,
					data[0].length,
					numOfCenters);

				// reassign cluster ID
				reassignClusters(data, clusters, size, cntData, withinss);

				final KmeansResults kmeans_results = new KmeansResults(
					tableFrame,
					rowIndex,
					colIndex,
					method,
					numOfCenters,
					iterMax,
					nStart);
				kmeans_results.initResults(data,
					clusters,
					cntData,
					withinss,
					size,
					objName,
					featureName);

				if (grpIDofSample != null)
					kmeans_results.setSampleGroupID(grpIDofSample);

				// call the garbage collector...
				System.gc();
				// The frame is created on the event thread; it is registered with the app frame,
				// and the K-Means and transpose buttons are disabled.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						KmeansFrame fr = new KmeansFrame(m_appFrame,
							kmeans_results);
						kmeans_results.generateXYZ(fr);
						m_appFrame.m_pcaKmeansFrameList.add(fr);
						m_appFrame.jButton_Kmeans.setEnabled(false);
						m_appFrame.jButton_TransposeTable.setEnabled(false);
					}
				});
			}
			else
				System.out.println(getRcmdLog(workdir));
		}
		catch (Exception ex)
		{
			// Failures here are only printed; the finally block still runs and deletes the work
			// directory.
			System.out.println("K-Means Exception:" + ex.getMessage());
		}
		finally
		{
			try
			{
				// Deletes the temporary directory whether or not the run worked; any error from
				// the deletion is ignored.
				FileUtilities.deleteDir(workdir);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Same R round trip as the overload above, but it also attaches the bar-chart data to the
	 * results before the group ids are set.
	 */
	public void callRdoKMeans(AppFrame appFrame,
		final TableFrame tableFrame,
		double[][] data,
		String method,
		int numOfCenters,
		int iterMax,
		int nStart,
		String[] objName,
		String[] featureName,
		int[] colIndex,
		int[] rowIndex,
		DataObjForKmeansBarchart dataBarchart)
	{
		File workdir = null;
		try
		{
			ClUtils.fillNaNsWithAvgDataVal(data);
			workdir = createWorkDir(data,
				method,
				numOfCenters,
				iterMax,
				nStart);
			RCaller.runRcmd(workdir);

			if (isGoodState(workdir))
			{
				double[] withinss = new double[numOfCenters];
				int[] size = new int[numOfCenters];
				int[] clusters = new int[data.length];
				double[][] cntData = new double[numOfCenters][data[0].length];
				getResults(workdir,
					withinss,
					cntData,
					size,
					clusters,
					data.length,
					data[0].length,
					numOfCenters);

				// reassign cluster ID
				reassignClusters(data, clusters, size, cntData, withinss);

				final KmeansResults kmeans_results = new KmeansResults(
					tableFrame,
					rowIndex,
					colIndex,
					method,
					numOfCenters,
					iterMax,
					nStart);
				kmeans_results.initResults(data,
					clusters,
					cntData,
					withinss,
					size,
					objName,
					featureName);

				kmeans_results.setBarchartData(dataBarchart);

				if (grpIDofSample != null)
					kmeans_results.setSampleGroupID(grpIDofSample);

				// call the garbage collector...
				System.gc();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						KmeansFrame fr = new KmeansFrame(m_appFrame,
							kmeans_results);
						kmeans_results.generateXYZ(fr);
						m_appFrame.m_pcaKmeansFrameList.add(fr);
						m_appFrame.jButton_Kmeans.setEnabled(false);
						m_appFrame.jButton_TransposeTable.setEnabled(false);
					}
				});
			}
			else
				System.out.println(getRcmdLog(workdir));
		}
		catch (Exception ex)
		{
			System.out.println("K-Means Exception:" + ex.getMessage());
		}
		finally
		{
			try
			{
				FileUtilities.deleteDir(workdir);
			}
			catch (Exception e)
			{
			}
		}
	}

	private void getResults(File workdir,
		double[] withinss,
		double[][] cntData,
		int[] size,
		int[] clusters,
		int rows,
		int cols,
		int numCenters)
		throws IOException
	{
		try
		{
			// load result file
			File resultFile = new File(workdir, m_resultFileName);
			BufferedReader br = new BufferedReader(
				new FileReader(resultFile));

			for (int i = 0; i < numCenters; i++)
				size[i] = Integer.parseInt(br.readLine());

			for (int i = 0; i < rows; i++)
				clusters[i] = Integer.parseInt(br.readLine());

			for (int i = 0; i < numCenters; i++)
				withinss[i] = Double.parseDouble(br.readLine());

			String line = "";
			for (int i = 0; i < numCenters; i++)
			{
				line = br.readLine();
				int beg = 0;
				// Parses every field that ends in a tab, then parses the text after the last tab;
				// "1.5\t2.0" gives 1.5 and then 2.0.
				int end = line.indexOf('\t', beg);
				int k = 0;
				while (end > -1)
				{
					cntData[i][k++] = Double
						.parseDouble(line.substring(beg, end));
					beg = end + 1;
					end = line.indexOf('\t', beg);
				}
				cntData[i][k++] = Double.parseDouble(line.substring(beg));
			}
			br.close();
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing file, too few lines or a bad number, is turned into
			// this single IOException.
			throw new IOException("load result file failed");
		}
	}

	private String getRcmdLog(File path)
	{
		// Returns R's whole batch log joined with newlines, or a fixed message if the log cannot
		// be read.
		String log = "";
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(new File(path,
				"cmd.Rout")));
			String tmp = "";

			while ((tmp = in.readLine()) != null)
				log += tmp + "\n";

			in.close();
		}
		catch (Exception ex)
		{
			return "Read log file failed!";
		}

		return log;
	}

	public static File createWorkDir(double[][] data,
		String method,
		int numCenters,
		int iterMax,
		int nStart)
	{
		// Reads data[0], so the matrix needs at least one row.
		int rows = data.length;
		int cols = data[0].length;
		String numberOfCenters = String.valueOf(numCenters);
		File workDir = null;

		boolean success = false;
		try
		{
			// Uses createTempFile to get a unique name, deletes that file and makes a directory at
			// the same path.
			workDir = File.createTempFile("RKmeans", "");
			workDir.delete();
			success = workDir.mkdirs();
		}
		catch (Exception ex)
		{
			ClUtils.ErrorMessage("Can't create work dir!");
		}

		if (success)
		{
			if (numCenters < 2 || numCenters >= rows)
				ClUtils
					.ErrorMessage("Number of Centers must be more than 3 and less than the number of samples!");

			if (rows * cols < 3)
				ClUtils
					.ErrorMessage("Number of samples or the number of features is incorrect!");

			if (iterMax < 3)
				ClUtils
					.ErrorMessage("The maximum of iterations is too small!");

			BufferedWriter out = null;
			try
			{
				// Writes one row per line with a tab after every value and no final newline; R's
				// scan splits on any whitespace, so the trailing tabs do no harm.
				out = new BufferedWriter(new FileWriter(new File(workDir,
					m_DataFileName)));
				for (int i = 0; i < rows; i++)
				{
					if (i > 0)
						out.write("\n");
					for (int j = 0; j < cols; j++)
					{
						out.write(String.valueOf(data[i][j]) + "\t");
					}
				}
				out.close();
			}
			catch (IOException e)
			{
				ClUtils.ErrorMessage("Cannot save data to file!");
			}

			try
			{
				BufferedWriter cmdOut = new BufferedWriter(new FileWriter(
					new File(workDir, "cmd.R")));
				// Builds the R script; with 4 rows and 2 columns it scans n = 4*2 numbers and
				// refills a 4 by 2 matrix by row, keeping the Java row order.
				String Rcmd = "data <- matrix(scan(\"" + m_DataFileName
					+ "\", n = " + rows + "*" + cols + ")," + rows + ","
					+ cols + ", byrow = TRUE);\n";
				// A fixed seed makes the random starts repeat for the same input.
				Rcmd += "set.seed(1);\n";

				Rcmd += "cl <- kmeans(data," + numberOfCenters
					+ ", iter.max=" + String.valueOf(iterMax);
				Rcmd += ", nstart=" + String.valueOf(nStart);
				Rcmd += ",algorithm = \"" + method + "\")\n";

				// Four write.table calls append in the order getResults reads; only the first uses
				// append=FALSE, so an old result file is overwritten.
				Rcmd += "write.table(cl$size, file=\"" + m_resultFileName
					+ "\",row.names=FALSE,col.names=FALSE,sep=\"\\t\",append=FALSE)\n";
				Rcmd += "write.table(cl$cluster, file=\"" + m_resultFileName
					+ "\",row.names=FALSE,col.names=FALSE,sep=\"\\t\",append=TRUE)\n";
				Rcmd += "write.table(cl$withinss, file=\"" + m_resultFileName
					+ "\",row.names=FALSE,col.names=FALSE,sep=\"\\t\",append=TRUE)\n";
				Rcmd += "write.table(cl$centers, file=\"" + m_resultFileName
					+ "\",row.names=FALSE,col.names=FALSE,sep=\"\\t\",append=TRUE)\n";
				Rcmd += "q(save=\"no\")";

				cmdOut.write(Rcmd);
				cmdOut.close();
			}
			catch (IOException e)
			{
				ClUtils.ErrorMessage("Cannot create Rcmd.R script!");
			}
		}

		// Returns null if createTempFile failed, or a path holding no files if the directory could
		// not be made.
		return workDir;
	}

	// show a html style error message
	private static void showError(InputStream in)
	{
		// Reads the stream as HTML into a read-only pane; read errors are printed and the window
		// still opens.
		JEditorPane jep = new JEditorPane();
		jep.setEditable(false);
		EditorKit htmlKit = jep.getEditorKitForContentType("text/html");
		HTMLDocument doc = (HTMLDocument)htmlKit.createDefaultDocument();
		jep.setEditorKit(htmlKit);
		try
		{
			jep.read(in, doc);
		}
		catch (IOException e)
		{
			System.err.println(e);
		}

		JScrollPane scrollPane = new JScrollPane(jep);
		JFrame f = new JFrame("RKmeans Error Message");
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.getContentPane().add(scrollPane);
		f.setSize(512, 342);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the 512x342 window by halving the leftover screen space; a 1920x1080 screen
		// gives (704, 369).
		f.setLocation((int)((screenSize.getWidth() - 512) / 2),
			(int)((screenSize.getHeight() - 342) / 2));
		f.setVisible(true);
	}

	void jList_Column_valueChanged(ListSelectionEvent e)
	{
		// getSelectedIndex returns the lowest selected index, so this runs whenever "<All>" is
		// among the selection.
		if (jList_Column.getSelectedIndex() == 0)
		{
			jList_Column.clearSelection();

			m_nRowLabel = jComboBox_RowLabel.getSelectedIndex();
			Vector vV = new Vector();
			// Builds list indices 1 through columnCount - 1 and drops the row-label one; with 5
			// table columns and row label 1, the selection becomes {2, 3, 4}.
			int c = m_tableFrame.m_dm.getColumnCount() - 1;
			for (int i = 0; i < c; i++)
			{
				vV.add(new Integer(i + 1));
			}
			for (int i = 0; i < vV.size(); i++)
			{
				if (vV.get(i).equals(new Integer(m_nRowLabel)))
					vV.remove(i);
			}
			int[] in = new int[vV.size()];
			for (int i = 0; i < in.length; i++)
			{
				in[i] = ((Integer)vV.get(i)).intValue();
			}
			// Setting the selection fires this listener again, but index 0 is no longer selected,
			// so that second call changes nothing.
			jList_Column.setSelectedIndices(in);
		}
	}

	void jComboBox_RowLabel_itemStateChanged(ItemEvent e)
	{
		// Keeps the row-label column out of the feature selection; this works because combo and
		// list indices name the same table column.
		m_nRowLabel = jComboBox_RowLabel.getSelectedIndex();
		if (jList_Column.isSelectedIndex(m_nRowLabel))
		{
			int[] index = jList_Column.getSelectedIndices();
			// The new array is one shorter because exactly one selected index matches the row
			// label.
			int[] in = new int[index.length - 1];
			int k = 0;
			for (int i = 0; i < index.length; i++)
			{
				if (index[i] != m_nRowLabel)
					in[k++] = index[i];
			}
			jList_Column.setSelectedIndices(in);
		}
	}

	/**
	 * This method initializes jTextNumOfCenters
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextNumOfCenters()
	{
		// Creates the field lazily, seeded from the static default in AppFrame; any Throwable
		// during creation is swallowed, leaving the field null.
		if (jTextNumOfCenters == null)
		{
			try
			{
				jTextNumOfCenters = new JTextField();
				jTextNumOfCenters.setText(String.valueOf(AppFrame.m_Kmeans_numCenters));
				jTextNumOfCenters.setToolTipText("The number of clusters");
			}
			catch (Throwable e)
			{
			}
		}

		return jTextNumOfCenters;
	}

	/**
	 * This method initializes jTextIterMax
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextIterMax()
	{
		// Same lazy pattern as the center-count field, seeded from AppFrame's default iteration
		// cap.
		if (jTextIterMax == null)
		{
			try
			{
				jTextIterMax = new JTextField();
				jTextIterMax
					.setToolTipText("The maximum number of iterations allowed");
				jTextIterMax.setText(String.valueOf(AppFrame.m_Kmeans_IterMax));
			}
			catch (Throwable e)
			{
			}
		}

		return jTextIterMax;
	}

	/**
	 * This method initializes jText_nStart
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJText_nStart()
	{
		// Same lazy pattern again, seeded from AppFrame's default number of random starts.
		if (jText_nStart == null)
		{
			try
			{
				jText_nStart = new JTextField();
				jText_nStart
					.setToolTipText("How many random sets should be chosen for initial centers");
				jText_nStart.setText(String.valueOf(AppFrame.m_Kmeans_nStart));
			}
			catch (Throwable e)
			{
			}
		}

		return jText_nStart;
	}
}
