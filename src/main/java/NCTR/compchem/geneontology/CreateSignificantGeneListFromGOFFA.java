/*
 * Builds a gene list from a table of Gene Ontology term results, in two stages. First, the rows
 * whose p-value is at or below a cutoff give their GO ids. Then each id is run through a database
 * query whose rows are merged into one set keyed by gene id. A modal dialog reports that count and
 * collects where to save the list: a file path, or an experiment plus a name. It recounts whenever
 * the cutoff field loses focus and reopens until the input is usable or the user cancels. The
 * public entry point recomputes the list from the accepted cutoff and passes it, with the dialog's
 * answers, to SignificanceTestResults.
 */
package NCTR.compchem.geneontology;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.compchem.LibraryHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class CreateSignificantGeneListFromGOFFA
{
	
	/**
	 * Compares header names ignoring case and keeps scanning after a hit, so if two columns share
	 * a name the later one wins; -1 means no column matched.
	 */
	private static int getColumnIndexByName(AbstractTableModel atm, String colName)
	{
		int pIndex=-1;
		for (int i=0; i<atm.getColumnCount(); i++)
		{
			if(atm.getColumnName(i).equalsIgnoreCase(colName))
			{
				pIndex=i;
			}
		}
		return pIndex;
	}

	/**
	 * Returns the GO id of every row whose PVALUE is not above the cutoff, in row order and with
	 * duplicates kept. Returns null when either column is missing or a GO cell holds an unexpected
	 * type.
	 */
	public static ArrayList<String> getSelectedColumnData(AbstractTableModel atm, String pVString)
	{
		// A cutoff that does not parse leaves pValue at -1.0. Only rows with p at or below -1 then
		// pass, so ordinary p-values in 0..1 yield an empty list rather than an error.
		double pValue = -1.0;
		try
		{
			pValue = Double.parseDouble(pVString);
		}
		catch(Exception e)
		{
			System.out.println("p value cutoff must be a valid number.");
		}
		
		int rows = atm.getRowCount();
		ArrayList<String> name = new ArrayList<String>();
		String gname="";
		int pIndex=-1;
		
		pIndex=getColumnIndexByName(atm,"PVALUE");
		if (pIndex==-1)
			return null;
		int gIndex=getColumnIndexByName(atm,"GOID");
		if (gIndex==-1)
			return null;
		// Rows with a null p-value are skipped. A non-null value that is not numeric text makes
		// parseDouble throw NumberFormatException out of this method.
		for (int i=0; i<rows; i++)
		{
			Object ob=atm.getValueAt(i,pIndex);
			if (ob!=null)
			{
				double p = Double.parseDouble(atm.getValueAt(i,pIndex).toString());
				// Written as not-greater so that p equal to the cutoff is kept: with cutoff 0.01,
				// p=0.01 passes and p=0.0100001 does not. A NaN p also passes, because NaN > x is
				// false.
				if(!(p>pValue))
				{
					Object obj=atm.getValueAt(i,gIndex);
					gname="";
					// GO cells may hold a JLabel wrapping the text or a plain String. The check is
					// on the class name's suffix, so any class whose name ends that way takes that
					// branch.
					if(obj.getClass().getName().endsWith("JLabel"))
					{
						JLabel lb=(JLabel)obj;
						gname=lb.getText();
					}
					else if(obj.getClass().getName().endsWith("String"))
					{
						gname=(String)obj;
					}
					else
					{
						System.out.println("Error class information!");
						return null;
					}
					
					name.add(gname);
				}
			}
		}
		return name;
	}
	
	/**
	 * Runs the query once per GO id from getSelectedColumnData and merges all returned genes into
	 * one map keyed by Entrez gene id. A gene reached through several GO terms therefore appears
	 * once. Example: ids GO:A and GO:B returning genes {1,2} and {2,3} give three entries.
	 */
	public static List<SpotGeneIds> getUniqueGeneList(AbstractTableModel atm, String pVString, Connection atConn) throws SQLException
	{
	 	
		ArrayList<String> name=getSelectedColumnData(atm, pVString);

		// Keyed by gene id, so a later row for the same id overwrites the symbol stored earlier.
		// The final order follows HashMap iteration, not query or table order.
		HashMap<Integer, String> geneList = new HashMap<Integer, String>();
		String sql="";

		// Selects id and symbol from the table function for a GO id bound at the placeholder. The
		// inner join keeps only genes whose id also appears in the locusid column of the temporary
		// locus table, so that table's rows limit which genes can appear.
		sql=new StringBuilder("select a.i as EntrezGeneID,a.n as Symbol  from table(").append(
				DatabaseConnection.FUNC_GB_RETURN_GENELIST_BY_GOID).
				append("(?,1)) a ").
				append("join ").append(DatabaseConnection.TBL_GB_TMP_LOCUSINPUT).
				append(" b on a.i = b.locusid ").toString();
		
		// Prepared once and re-executed for each GO id with only the parameter changed.
		PreparedStatement st = atConn.prepareStatement(sql);

		ResultSet rs=null;

		for(int i=0; i<name.size(); i++)
		{
			st.setString(1,name.get(i));
			rs = st.executeQuery();

			while (rs.next())
			{		
				//keep the unique gene id
				geneList.put(rs.getInt(1), rs.getString(2));							  
			}

		}

		List<SpotGeneIds> geneids_list = new ArrayList<SpotGeneIds>();

		for (Map.Entry<Integer,String> e : geneList.entrySet())
		{
			SpotGeneIds geneids = new SpotGeneIds();
			// Stores the gene id and symbol in slots 2 and 4 of SpotGeneIds;
			// asSignificanceTestResult later works from this object.
			geneids.set(2, e.getKey());
			geneids.set(4, e.getValue());

			geneids_list.add(geneids);
		}

		return geneids_list;
	}


	/**
	 * Shows the "Create Gene List" dialog and returns its answers as string keys: FILEPATH and
	 * PCUTOFF for a file, or LISTNAME, GROUPNAME, EXPID, DESCRIPTION and PCUTOFF for the database.
	 * It returns null on cancel, on closing the dialog, or on an SQLException during the count.
	 * The two branches build the same form and differ in where experiment names come from and
	 * where the file chooser opens.
	 */
	private static Map<String, String> getUserInputForGeneList(final JFrame parent,
			final AbstractTableModel atm, final Connection atConn)
	{
		Map<String, String> ret = new HashMap<String, String>();
		if (LibraryHelper.isGOFFAONLY)
		{
			try
			{
				// Both maps are null here, which the radio setup below reads as "no experiments":
				// saving to file is preselected and the database option is disabled.
				final Map<String, Long> permissible_exp_ids_by_name = null;

				final List<String> permissible_exp_names = null;


				// The initial cutoff is the text "0.01". The gene count shown when the dialog
				// first opens is computed from it before the form is built.
				final JTextField cutoff_text = new JTextField("0.01", 10);
				final JLabel geneNumber=new JLabel();
				//compute number of genes
				List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim(),atConn);
				geneNumber.setText(String.valueOf(geneListTmp.size()));
				if (geneListTmp.size()==0)
				{
					JOptionPane.showMessageDialog(parent,
							"p-value cutoff is too small, all genes are filtered!", 
					"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  
				}
				final JComboBox exp_choice_combo = new JComboBox();
				// The "--void" placeholder is the only item in this branch. The OK handler rejects
				// it as "no experiment chosen".
				exp_choice_combo.insertItemAt("--void", 0);
				exp_choice_combo.setSelectedIndex(0);
				final JTextField genelist_name_text = new JTextField(20);
				final JTextField genelist_group_text = new JTextField(15);

				// Recounts genes each time the cutoff field loses focus, so the label tracks the
				// text being typed. The parse comes first so that non-numeric text raises the
				// "Enter a proper p-value" message instead of running the query.
				cutoff_text.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
					}
					public void focusLost(FocusEvent e)
					{
						try
						{
							Double.parseDouble(cutoff_text.getText());
							List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim(),atConn);
							geneNumber.setText(String.valueOf(geneListTmp.size()));
							if (geneListTmp.size()==0)
							{
								JOptionPane.showMessageDialog(parent,
										"p-value cutoff is too small, all genes are filtered!", 
								"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  
							}
						}
						catch (NumberFormatException ex)
						{
							JOptionPane.showMessageDialog(parent,
									"Enter a proper p-value", 
							"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  
						}
						catch (SQLException ex)
						{
							System.out.println(ex.getMessage());
						}
					}
				});

				final JRadioButton toDB = new JRadioButton("Save to database");
				final JRadioButton toFile = new JRadioButton("Save to file");
				final JTextField filePath = new JTextField(20);
				final JButton jbBrowser = new JButton("Browse");

				JPanel entry_pnl = new JPanel(new BorderLayout());
				// A row count of -1 is non-positive, so GridLayout adds rows as needed while
				// keeping two columns. Components are added below as label/field pairs.
				JPanel grid_pnl = new JPanel(new GridLayout(-1, 2));
				JPanel combPnl = new JPanel(new BorderLayout());
				// Single column in which two empty labels come before each radio button, spacing
				// them down beside the form.
				JPanel grid_pnl2 = new JPanel(new GridLayout(-1, 1));
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(toDB);
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(toFile);
				combPnl.add(grid_pnl2,BorderLayout.WEST);
				combPnl.add(grid_pnl,BorderLayout.EAST);


				grid_pnl.add(new JLabel("Number of genes:   ",JLabel.RIGHT));

				grid_pnl.add(geneNumber);
				geneNumber.setAlignmentX(Component.LEFT_ALIGNMENT);

				grid_pnl.add(new JLabel("Cutoff of p value:   ", JLabel.RIGHT));
				grid_pnl.add(cutoff_text);
				cutoff_text.setAlignmentX(Component.LEFT_ALIGNMENT);

				final JLabel saveInExpLabel = new JLabel("Save into experiment:   ", JLabel.RIGHT);
				grid_pnl.add(saveInExpLabel);
				grid_pnl.add(exp_choice_combo);

				final JLabel geneListNameLabel = new JLabel("Gene list name:   ", JLabel.RIGHT);
				grid_pnl.add(geneListNameLabel);
				grid_pnl.add(genelist_name_text);
				genelist_name_text.setAlignmentX(Component.LEFT_ALIGNMENT);

				final JLabel underSubFolderLabel = new JLabel("Under gene list subfolder (optional): ", JLabel.RIGHT);
				grid_pnl.add(underSubFolderLabel);
				grid_pnl.add(genelist_group_text);
				genelist_group_text.setAlignmentX(Component.LEFT_ALIGNMENT);

				JPanel jpnl_browser = new JPanel(new BorderLayout());
				jpnl_browser.add(jbBrowser,BorderLayout.EAST);
				grid_pnl.add(jpnl_browser);
				grid_pnl.add(filePath);


				entry_pnl.add(combPnl,BorderLayout.CENTER);

				final JTextArea description_text = new JTextArea(20, 10);
				final JScrollPane description_scroller = new JScrollPane(description_text);
				description_scroller.setPreferredSize(new Dimension(100, 100));
				description_scroller.setBorder(BorderFactory.createTitledBorder("Description"));
				entry_pnl.add(description_scroller,BorderLayout.SOUTH);

				// Choosing the database enables the experiment, name, subfolder and description
				// inputs and disables the file path and Browse. The toFile listener below does the
				// reverse, so only one destination's inputs are editable.
				toDB.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						exp_choice_combo.setEnabled(true);
						genelist_name_text.setEnabled(true);
						genelist_group_text.setEnabled(true);
						description_text.setEnabled(true);
						underSubFolderLabel.setEnabled(true);
						geneListNameLabel.setEnabled(true);
						saveInExpLabel.setEnabled(true);
						description_scroller.setVisible(true);
						filePath.setEnabled(false);
						jbBrowser.setEnabled(false);
					}
				});
				toFile.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						exp_choice_combo.setEnabled(false);
						genelist_name_text.setEnabled(false);
						genelist_group_text.setEnabled(false);
						description_text.setEnabled(false);
						underSubFolderLabel.setEnabled(false);
						geneListNameLabel.setEnabled(false);
						saveInExpLabel.setEnabled(false);
						description_scroller.setVisible(false);
						filePath.setEnabled(true);
						jbBrowser.setEnabled(true);
					}
				});

				// The group makes the two buttons mutually exclusive. The initial selection and
				// enabled state are set just before the buttons join it.
				ButtonGroup bg = new ButtonGroup();
				if (permissible_exp_ids_by_name == null)
				{
					toFile.setSelected(true);
					toDB.setEnabled(false);
					exp_choice_combo.setEnabled(false);
					genelist_name_text.setEnabled(false);
					genelist_group_text.setEnabled(false);
					description_text.setEnabled(false);
					underSubFolderLabel.setEnabled(false);
					geneListNameLabel.setEnabled(false);
					saveInExpLabel.setEnabled(false);
					description_scroller.setVisible(false);
				}
				else
				{
					toDB.setSelected(true);
					filePath.setEnabled(false);
					jbBrowser.setEnabled(false);
				}
				bg.add(toDB);
				bg.add(toFile);

				jbBrowser.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e)
					{
						JFileChooser dlg = null;
						if (LibraryHelper.isGOFFAONLY)
						{
							// Opens at the directory named by the platform file separator, the
							// filesystem root, rather than the desk's browsing directory used
							// outside GOFFA-only mode.
							dlg = new JFileChooser(new
									File(System.getProperty("file.separator")));
						}
						else
						{
							dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
						}
						dlg.setDialogTitle("Save Gene List");

						int result = dlg.showDialog(parent, "Ok");
						if (result==JFileChooser.APPROVE_OPTION)
						{
							File f = dlg.getSelectedFile();
							if (f != null)
							{
								filePath.setText(f.getPath());
							}
						}
					}});



				// Shows the modal form repeatedly; each rejected input shows a message and reopens
				// it with its fields intact. Only a valid submission breaks out; cancel or any
				// other result returns null.
				while (true)
				{
					int choice = JOptionPane.showConfirmDialog(
							parent,
							entry_pnl, "Create Gene List",
							JOptionPane.OK_CANCEL_OPTION);

					if (choice==JOptionPane.CANCEL_OPTION)
					{
						return null;
					}

					else if (choice==JOptionPane.OK_OPTION)
					{
						// Recounts from the cutoff as it stands at OK time, since the user can
						// press OK without the focus listener having run. An empty result reopens
						// the dialog.
						List<SpotGeneIds> geneList = getUniqueGeneList(atm, cutoff_text.getText().trim(),atConn);
						if (geneList.size()==0)
						{
							JOptionPane.showMessageDialog(parent,
									"Gene list is null", 
							"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  	
							continue;
						}
						if (toFile.isSelected())
						{
							// A file target needs a non-blank path; the path is only stored here,
							// not checked for existence or writability.
							if (filePath.getText().trim().equals(""))
							{
								JOptionPane.showMessageDialog(parent,
										"You must provide a local file name.", "Canceled!!",
										JOptionPane.INFORMATION_MESSAGE);
								continue;
							}
							ret.put("FILEPATH", filePath.getText().trim());
							ret.put("PCUTOFF", cutoff_text.getText().trim());
							break;
						}
						else
						{
							String genelist_name = genelist_name_text.getText().trim();
							String exp_name = (String)exp_choice_combo.getSelectedItem();
							// Catches the placeholder before any other check, so an unchosen
							// experiment reopens the dialog with its own message.
							if (exp_name.equals("--void"))
							{
								JOptionPane.showMessageDialog(parent,
										"You must select an experiment name.", "Canceled!!!", JOptionPane.INFORMATION_MESSAGE);  
								continue;
							}
							// When the name is blank, the message is shown and control falls
							// through to the end of the loop body, so the dialog reopens just as
							// it does after a continue.
							if (genelist_name.length() == 0 || exp_name == null)
							{
								String missing_item = genelist_name.length() == 0 ? 
										"a gene list name" : ("an experiment in which to save the genelist");
								JOptionPane.showMessageDialog(parent,
										new StringBuilder("You must provide ").append(missing_item).
										append(": no action taken.").toString(), "Canceled!!", JOptionPane.INFORMATION_MESSAGE);
							}
							else
							{

								ret.put("LISTNAME", genelist_name);
								ret.put("GROUPNAME", genelist_group_text.getText().trim());
								// The chosen name is looked up in the experiment map to store its
								// numeric id as text.
								ret.put("EXPID", String.valueOf(permissible_exp_ids_by_name.get(exp_name).longValue()));
								// The description is the user's text followed by the upper-cased
								// user name and the current date in brackets, passed through
								// Utils.escapeQuotes.
								ret.put("DESCRIPTION", Utils.escapeQuotes(
										new StringBuilder(
												description_text.getText().trim()).
												append(" [").append(ArrayTrackDesk.getSharedInstance().getUserNameUpper()).append(" - ").append(new Date()).append("]").toString()	));
								ret.put("PCUTOFF", cutoff_text.getText().trim());
								break;
							}
						}
					}
					else
					{
						// Reached for any dialog result other than OK or Cancel, such as closing
						// the window.
						return null;
					}
				}




			}

			catch (SQLException se)
			{
				se.printStackTrace();
				return null;
			}


		}
		else
		{
			try
			{
				// Experiment names come from the desk. They are sorted alphabetically before
				// filling the combo, with "--void" inserted at the front.
				final Map<String, Long> permissible_exp_ids_by_name = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();

				final List<String> permissible_exp_names = new ArrayList<String>(permissible_exp_ids_by_name.keySet());

				Collections.sort(permissible_exp_names);

				final JTextField cutoff_text = new JTextField("0.01", 10);
				final JLabel geneNumber=new JLabel();
				//compute number of genes
				List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim(),atConn);
				geneNumber.setText(String.valueOf(geneListTmp.size()));
				if (geneListTmp.size()==0)
				{
					JOptionPane.showMessageDialog(parent,
							"p-value cutoff is too small, all genes are filtered!", 
					"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  
				}
				final JComboBox exp_choice_combo = new JComboBox(permissible_exp_names.toArray());
				exp_choice_combo.insertItemAt("--void", 0);
				exp_choice_combo.setSelectedIndex(0);
				final JTextField genelist_name_text = new JTextField(20);
				final JTextField genelist_group_text = new JTextField(15);

				cutoff_text.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
					}
					public void focusLost(FocusEvent e)
					{
						try
						{
							Double.parseDouble(cutoff_text.getText());
							List<SpotGeneIds> geneListTmp = getUniqueGeneList(atm, cutoff_text.getText().trim(),atConn);
							geneNumber.setText(String.valueOf(geneListTmp.size()));
							if (geneListTmp.size()==0)
							{
								JOptionPane.showMessageDialog(parent,
										"p-value cutoff is too small, all genes are filtered!", 
								"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  
							}
						}
						catch (NumberFormatException ex)
						{
							JOptionPane.showMessageDialog(parent,
									"Enter a proper p-value", 
							"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  
						}
						catch (SQLException ex)
						{
							System.out.println(ex.getMessage());
						}
					}
				});

				final JRadioButton toDB = new JRadioButton("Save to database");
				final JRadioButton toFile = new JRadioButton("Save to file");
				final JTextField filePath = new JTextField(20);
				final JButton jbBrowser = new JButton("Browse");

				JPanel entry_pnl = new JPanel(new BorderLayout());
				JPanel grid_pnl = new JPanel(new GridLayout(-1, 2));
				JPanel combPnl = new JPanel(new BorderLayout());
				JPanel grid_pnl2 = new JPanel(new GridLayout(-1, 1));
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(toDB);
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(new JLabel());
				grid_pnl2.add(toFile);
				combPnl.add(grid_pnl2,BorderLayout.WEST);
				combPnl.add(grid_pnl,BorderLayout.EAST);


				grid_pnl.add(new JLabel("Number of genes:   ",JLabel.RIGHT));

				grid_pnl.add(geneNumber);
				geneNumber.setAlignmentX(Component.LEFT_ALIGNMENT);

				grid_pnl.add(new JLabel("Cutoff of p value:   ", JLabel.RIGHT));
				grid_pnl.add(cutoff_text);
				cutoff_text.setAlignmentX(Component.LEFT_ALIGNMENT);

				final JLabel saveInExpLabel = new JLabel("Save into experiment:   ", JLabel.RIGHT);
				grid_pnl.add(saveInExpLabel);
				grid_pnl.add(exp_choice_combo);

				final JLabel geneListNameLabel = new JLabel("Gene list name:   ", JLabel.RIGHT);
				grid_pnl.add(geneListNameLabel);
				grid_pnl.add(genelist_name_text);
				genelist_name_text.setAlignmentX(Component.LEFT_ALIGNMENT);

				final JLabel underSubFolderLabel = new JLabel("Under gene list subfolder (optional): ", JLabel.RIGHT);
				grid_pnl.add(underSubFolderLabel);
				grid_pnl.add(genelist_group_text);
				genelist_group_text.setAlignmentX(Component.LEFT_ALIGNMENT);

				JPanel jpnl_browser = new JPanel(new BorderLayout());
				jpnl_browser.add(jbBrowser,BorderLayout.EAST);
				grid_pnl.add(jpnl_browser);
				grid_pnl.add(filePath);


				entry_pnl.add(combPnl,BorderLayout.CENTER);

				final JTextArea description_text = new JTextArea(20, 10);
				final JScrollPane description_scroller = new JScrollPane(description_text);
				description_scroller.setPreferredSize(new Dimension(100, 100));
				description_scroller.setBorder(BorderFactory.createTitledBorder("Description"));
				entry_pnl.add(description_scroller,BorderLayout.SOUTH);

				toDB.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						exp_choice_combo.setEnabled(true);
						genelist_name_text.setEnabled(true);
						genelist_group_text.setEnabled(true);
						description_text.setEnabled(true);
						underSubFolderLabel.setEnabled(true);
						geneListNameLabel.setEnabled(true);
						saveInExpLabel.setEnabled(true);
						description_scroller.setVisible(true);
						filePath.setEnabled(false);
						jbBrowser.setEnabled(false);
					}
				});
				toFile.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						exp_choice_combo.setEnabled(false);
						genelist_name_text.setEnabled(false);
						genelist_group_text.setEnabled(false);
						description_text.setEnabled(false);
						underSubFolderLabel.setEnabled(false);
						geneListNameLabel.setEnabled(false);
						saveInExpLabel.setEnabled(false);
						description_scroller.setVisible(false);
						filePath.setEnabled(true);
						jbBrowser.setEnabled(true);
					}
				});

				ButtonGroup bg = new ButtonGroup();
				// With no permitted experiments this branch falls back to file-only saving, set up
				// as in the GOFFA-only branch.
				if (permissible_exp_ids_by_name.size() == 0)
				{
					toFile.setSelected(true);
					toDB.setEnabled(false);
					exp_choice_combo.setEnabled(false);
					genelist_name_text.setEnabled(false);
					genelist_group_text.setEnabled(false);
					description_text.setEnabled(false);
					underSubFolderLabel.setEnabled(false);
					geneListNameLabel.setEnabled(false);
					saveInExpLabel.setEnabled(false);
					description_scroller.setVisible(false);
				}
				else
				{
					toDB.setSelected(true);
					filePath.setEnabled(false);
					jbBrowser.setEnabled(false);
				}
				bg.add(toDB);
				bg.add(toFile);

				jbBrowser.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e)
					{
						// Outside GOFFA-only mode the chooser starts in the desk's current
						// browsing directory.
						JFileChooser dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
						dlg.setDialogTitle("Save Gene List");

						int result = dlg.showDialog(parent, "Ok");
						if (result==JFileChooser.APPROVE_OPTION)
						{
							File f = dlg.getSelectedFile();
							if (f != null)
							{
								filePath.setText(f.getPath());
							}
						}
					}});



				// Same accept and reject loop as the GOFFA-only branch, with the experiment list
				// now able to offer real choices.
				while (true)
				{
					int choice = JOptionPane.showConfirmDialog(
							parent,
							entry_pnl, "Create Gene List",
							JOptionPane.OK_CANCEL_OPTION);

					if (choice==JOptionPane.CANCEL_OPTION)
					{
						return null;
					}

					else if (choice==JOptionPane.OK_OPTION)
					{
						List<SpotGeneIds> geneList = getUniqueGeneList(atm, cutoff_text.getText().trim(),atConn);
						if (geneList.size()==0)
						{
							JOptionPane.showMessageDialog(parent,
									"Gene list is null", 
							"Gene list cutoff information", JOptionPane.INFORMATION_MESSAGE);  	
							continue;
						}
						if (toFile.isSelected())
						{
							if (filePath.getText().trim().equals(""))
							{
								JOptionPane.showMessageDialog(parent,
										"You must provide a local file name.", "Canceled!!",
										JOptionPane.INFORMATION_MESSAGE);
								continue;
							}
							ret.put("FILEPATH", filePath.getText().trim());
							ret.put("PCUTOFF", cutoff_text.getText().trim());
							break;
						}
						else
						{
							String genelist_name = genelist_name_text.getText().trim();
							String exp_name = (String)exp_choice_combo.getSelectedItem();
							if (exp_name.equals("--void"))
							{
								JOptionPane.showMessageDialog(parent,
										"You must select an experiment name.", "Canceled!!!", JOptionPane.INFORMATION_MESSAGE);  
								continue;
							}
							// As in the other branch, a blank list name shows a message and the
							// loop reopens the dialog without saving.
							if (genelist_name.length() == 0 || exp_name == null)
							{
								String missing_item = genelist_name.length() == 0 ? 
										"a gene list name" : ("an experiment in which to save the genelist");
								JOptionPane.showMessageDialog(parent,
										new StringBuilder("You must provide ").append(missing_item).
										append(": no action taken.").toString(), "Canceled!!", JOptionPane.INFORMATION_MESSAGE);
							}
							else
							{

								ret.put("LISTNAME", genelist_name);
								ret.put("GROUPNAME", genelist_group_text.getText().trim());
								ret.put("EXPID", String.valueOf(permissible_exp_ids_by_name.get(exp_name).longValue()));
								ret.put("DESCRIPTION", Utils.escapeQuotes(
										new StringBuilder(
												description_text.getText().trim()).
												append(" [").append(ArrayTrackDesk.getSharedInstance().getUserNameUpper()).append(" - ").
												append(new Date()).append("]").toString()	));
								ret.put("PCUTOFF", cutoff_text.getText().trim());
								break;
							}
						}
					}
					else
					{
						return null;
					}
				}

			}
			catch (SQLException se)
			{
				se.printStackTrace();
				return null;
			}
		}
		return ret;
	}


	/**
	 * Runs on the calling thread and blocks until the modal dialog is answered. Nothing happens if
	 * the user cancels.
	 */
	public static void promptCreateSignificantGeneListAsync(final JFrame parent, 
			final AbstractTableModel atm,final Connection atConn)
	{
		Map<String, String> input = getUserInputForGeneList(parent,atm,atConn);

		if (input == null) { return; }

		try
		{
			// Rebuilds the gene list from the accepted cutoff text rather than reusing a list from
			// the dialog. The database is queried again, so the result reflects its state at this
			// moment.
			List<SpotGeneIds> geneList = getUniqueGeneList(atm, input.get("PCUTOFF"),atConn);
			List<ISignificanceTestResult> test_results = new ArrayList<ISignificanceTestResult>();

			// Each gene is converted to a significance-test result so the shared save routine can
			// take it together with the dialog's keys.
			for (SpotGeneIds gene_ids : geneList) //list of spotgeneids
			{
				test_results.add(gene_ids.asSignificanceTestResult());
			}
			SignificanceTestResults.saveGeneListWithUserInputs(test_results, input);
		}
		catch (SQLException ex)
		{
			// An SQL failure here is only printed, so nothing is saved and the user receives no
			// dialog.
			System.out.println(ex.getMessage());
		}

	}

}
