/*
 * Converts microarray CEL files into probe-set value files by passing them to an R/BioConductor
 * backend, along two paths. The static path runs ConvertCelFilestoProbesets, then doConvert, then
 * fetchCelfileFromDB: it pulls CEL blobs for selected database records into a temporary directory,
 * converts them once for each method chosen in a dialog, and imports each result back into the
 * database under its hybridization id. The instance path is a Swing window where the user picks
 * local CEL files and one method; jOK_actionPerformed then runs the conversion on a background
 * thread and either shows the merged output in a table or splits it into one text file per input.
 * Both paths share the static m_bWorking flag, which a half-second timer reads to draw a
 * "Waiting..." status line.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.FileColumnSelections;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.bioc.BioCInstaller;
import NCTR.app.arraytrack.vs2.bioc.ClientRCelProcessor;
import NCTR.app.arraytrack.vs2.bioc.RServerProxy;
import NCTR.app.arraytrack.vs2.importing.IntensityDataImporter;
import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.database.SQLUtils;
import NCTR.util.FileUtilities;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * The frame is the ActionListener for all of its buttons, radio buttons and combo boxes, and
 * actionPerformed dispatches on the action command string. Buttons get their text from the
 * constants below, so their command equals their text, while each combo box has its command set
 * explicitly in jbInit.
 */
public class CelFrame extends JFrame implements ActionListener 
{
	/**
	 * Action command strings: button labels, and the commands that actionPerformed compares
	 * against.
	 */
	static final  String  SELECTFILES  = "Select CELL Files...";
	static final  String  BGCORRECT   = "Background Correction";
	static final  String  NORMALIZATION = "Normalization Method";
	static final  String   PMCORRECT  = "PM Correct Method";
	static final  String   SUMMARY    = "Summary Method";

	/**
	 * Method labels, used both as radio-button text and as the commands that pick the method code
	 * in actionPerformed.
	 */
	static final  String	EXPRESSO = "Expresso";
	static final  String   MAS5 = "Mas5.0";
	static final  String   DCHIP = "Dchip";
	static final  String   PLIER16 = "qPlier16";
	static final  String   RMA = "RMA";
	static final  String   PLIER= "Plier";

	static final  String   GETEXPRESSION = "Get Probe Set Values...";
	static final  String   SAVE    ="Save Data...";

	/**
	 * Points to the most recently constructed frame and is set back to null when the window
	 * closes.
	 */
	static CelFrame m_celFrame;

	JPanel jPanel1 = new JPanel(new BorderLayout());
	/**
	 * Static and shared by every frame and by the database conversion path. It is set true before
	 * background work starts, and the status timer and the busy checks read it.
	 */
	static boolean	m_bWorking = false;
	JPanel jPanel4 = new JPanel(new BorderLayout());
	DefaultListModel listModel = new DefaultListModel();
	JButton jButton_SelectFiles = new JButton();
	JPanel jPanel5 = new JPanel(new BorderLayout());
	JPanel jPanel6 = new JPanel();
	JButton jSave = new JButton();
	JButton jOK = new JButton();
	/**
	 * CEL files picked in the chooser. It stays null until the first approved selection, and
	 * jOK_actionPerformed refuses to run while it is null.
	 */
	File[]   m_files = null;
	JScrollPane jScrollPane1 = new JScrollPane();
	JList jListFiles = new JList(listModel);
	JPanel jPanel7 = new JPanel(new BorderLayout());
	JPanel jPanel8 = new JPanel(new GridLayout(4,1));
	JPanel jPanel9 = new JPanel(new GridLayout(6,1));

	JPanel jPanelExpresso = new JPanel(new BorderLayout());
	JPanel jPanelRMA = new JPanel(new BorderLayout());
	JPanel jPanelPlier16 = new JPanel(new BorderLayout());
	JPanel jPanelDchip = new JPanel(new BorderLayout());
	JPanel jPanelMas5 = new JPanel(new BorderLayout());
	JPanel jPanelPlier= new JPanel(new BorderLayout());

	JRadioButton jRadioButton_MAS5 = new JRadioButton();
	JRadioButton jRadioButton_RMA = new JRadioButton();
	JRadioButton jRadioButton_EXPRESSO = new JRadioButton();

	JRadioButton jRadioButton_PLIER = new JRadioButton();
	JRadioButton jRadioButton_DCHIP = new JRadioButton();
	JRadioButton jRadioButton_PLIER16 = new JRadioButton();

	JPanel jPanel13 = new JPanel();
	JPanel jPanel14 = new JPanel();
	JPanel jPanel15 = new JPanel();
	JPanel jPanel16 = new JPanel();

	JComboBox jComboBox_BgCorrect = new JComboBox();
	JComboBox jComboBox_Normalization = new JComboBox();
	JComboBox jComboBox_PMCorrect = new JComboBox();
	JComboBox jComboBox_Summary = new JComboBox();

	TitledBorder titledBorder2;
	Border border1;
	TitledBorder titledBorder3;
	Border border2;
	TitledBorder titledBorder4;
	Border border3;
	TitledBorder titledBorder5;
	ButtonGroup buttonGroup1 = new ButtonGroup();

	/**
	 * Method descriptor passed to RServerProxy.convertCelFiles. Slot 0 holds the method code (Mas5
	 * 0, RMA 1, Expresso and Dchip 2, Plier 3, qPlier16 4). Slots 1 to 4 hold the selected indexes
	 * of the background, normalization, PM-correct and summary combo boxes. Slot 5 is set once
	 * from CelToTxt.DEFAULT_NORM_TGT.
	 */
	int [] m_method = new int[6];

	JScrollPane jScrollPane2 = new JScrollPane();
	/**
	 * Model for the last merged result. It is non-null only after readDataIntoTable succeeds, and
	 * Save does nothing while it is null.
	 */
	MyTableModel m_dm = null;
	JTable jTable1 = new JTable();
	JLabel jStatus = new JLabel("Ready");

	Timer m_timer = null;
	JPanel jPanel17 = new JPanel(new BorderLayout());
	JSplitPane jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	JCheckBox jCheckBoxMerge = new JCheckBox("Merge files");

	/**
	 * Number of dots in the animated status text. It is reset at the start of each run and wraps
	 * back to 0 once it passes 200.
	 */
	int m_count = 0;
	JLabel jLabel1 = new JLabel();

	/**
	 * Builds and shows the window through jbInit, then fills slot 5 of m_method. If jbInit throws,
	 * the exception is only printed, slot 5 keeps its default of 0, and the frame is still titled
	 * and registered as m_celFrame.
	 */
	public CelFrame()
	{
		try
		{
			jbInit();
			m_method[5] = CelToTxt.DEFAULT_NORM_TGT;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setTitle("CEL Files to Probe Sets Values");
		m_celFrame = this;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Maps each selected raw-data id to the hybId of the first descriptor whose dataId matches,
	 * using a nested linear scan. An id with no matching descriptor adds nothing, so the result
	 * can be shorter than the input. For example, ids [5,7,9] with descriptors only for 5 and 9
	 * give two hyb ids, and 9's hyb id sits at index 1.
	 */
	private static List<Long> getHyd_ids(List<Long> sel_ard_ids, List<DbDataSetDescr> sel_dset_descrs)
	{
		List<Long> hyb_id = new ArrayList<Long>();
		for(int i=0;i<sel_ard_ids.size();i++)
		{
			long dataid = sel_ard_ids.get(i);
			for (int j=0;j<sel_dset_descrs.size();j++)
			{
				DbDataSetDescr dscript = (DbDataSetDescr)sel_dset_descrs.get(j);
				if (dataid == dscript.dataId())
				{
					hyb_id.add(dscript.hybId());
				 	break;
				}
			}
		}
		return hyb_id;
	}

	/**
	 * sel_ard_ids and hyb_id are parallel lists: index i of each must describe the same array, and
	 * methodList and methodName are paired the same way. The method does its checks and setup on
	 * the calling thread, starts a worker for fetching, converting and importing, and returns
	 * without waiting for it.
	 */
	private static void doConvert(List sel_ard_ids,
								 List hyb_id,
								 final List methodList,
								 final List methodName,
								 final int scaleTo,
								 final String userString,
								 final String userFlagParameters)
	{
		final ProgressDialog prog_dlg = new ProgressDialog(
				ArrayTrackDesk.getSharedInstance(),
				"Convert cell files to probe sets",
				false);	

		try
		{
			// Without a BioConductor location, the user is offered the installer and the method
			// returns without converting. The user has to start the function again after
			// installing, and the busy flag has not been touched at this point.
			if (ArrayTrackDesk.getSharedInstance().getBioCLocation() == null)
	        {   
	              int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
	              	    "This function requires a BioConductor installation.\n" +
	              	    "Click OK to install BioConductor locally now (~130Mb download).\n" +
	              	     "After the install completes you can retry the current function.",
	                     "Auto-Install BioConductor",
	                     JOptionPane.OK_CANCEL_OPTION);
	              if  (opt == JOptionPane.OK_OPTION)
	              	BioCInstaller.launchBioCInstaller();
	              return;
            }		

			// createTempFile reserves a unique name. Deleting that file and making a directory
			// under the same name gives a fresh work directory, and if either step fails the
			// conversion is abandoned with an error.
			final File workdir = File.createTempFile("affycel2probeset", "");		
			if  (!workdir.delete() || !workdir.mkdir())
			{
			    prog_dlg.postClose();
				Utils.postDialog("Could not create work directory for cel file conversions.", "Error",
								 JOptionPane.ERROR_MESSAGE);
				return;
		    }
		    
		    // The busy flag is raised only after the work directory exists, so the early returns
		    // above leave it false.
		    m_bWorking  = true;						
			
			prog_dlg.getMessageLabel().setPreferredSize(new Dimension(200, 30));
	        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
	        // Centres a 200x30 box on the screen; on a 1920x1080 screen it is placed at (860,
	        // 525).
	        prog_dlg.setLocation((size.width - 200) / 2, (size.height - 30) / 2);
	        prog_dlg.setVisible(true);

			new Thread()
			{			
				public void run ()
				{
					IntensityDataImporter 	dataImporter = new IntensityDataImporter(ArrayTrackDesk.getSharedInstance());
					
					prog_dlg.post("Fetching cell files...");
					if  (prog_dlg.isCanceled())
						return;
				
					// Records with no CEL data are removed in place from sel_ard_ids and hyb_id,
					// so after this call both lists line up with the returned files.
					File[]	celfiles = fetchCelfileFromDB(sel_ard_ids, hyb_id, workdir);

					if  (prog_dlg.isCanceled())
						return;

					try
					{
						if (celfiles != null && celfiles.length > 0)
						{
							FileColumnSelections   text_data_file_cols;
							ArrayTypeLocConverter	coords_converter;
	
							text_data_file_cols = new FileColumnSelections();
							text_data_file_cols.firstDataLineNumber = 2;
							text_data_file_cols.fieldDelimiters = "\t";
							text_data_file_cols.coords1Cix = 0;
	
							text_data_file_cols.channel1Cix = 2;
							text_data_file_cols.flagCix = 3;
							text_data_file_cols.pvalueCix = 4;
	
							coords_converter = ArrayTypeLocConverter.instanceForArrayType("Affy");
							
							// Each chosen method is converted and imported as its own dataset,
							// named from the matching entry of methodName.
							for(int m=0;m<methodList.size();m++)
							{
								CelToTxt.Method 	method = (CelToTxt.Method) methodList.get(m);
								String dataset_descr_str = (String) methodName.get(m);

								// A user tag is appended between underscores, so "RMA" with tag
								// "x" becomes "RMA_x_".
								if (userString.length() > 0)
									dataset_descr_str = dataset_descr_str + "_" + userString + "_";

								// The scale suffix is added only when the whole name equals
								// "mas5", ignoring case. Because the tag is appended first, any
								// non-empty tag skips it. "MAS5" with scaleTo 500 becomes
								// "MAS5_Scale500", and with scaleTo 0 it becomes "MAS5_NoneScale".
								if(dataset_descr_str.compareToIgnoreCase("mas5") == 0)
								{
									if(scaleTo == 0)
									    dataset_descr_str = dataset_descr_str+ "_NoneScale";
									else
										dataset_descr_str = dataset_descr_str + "_Scale" + scaleTo;
								}

								prog_dlg.post("Converting with method " + dataset_descr_str + "...");		
	
								if  (prog_dlg.isCanceled())
									return;
	
								File[] 			probesetfiles =	CelToTxt.convertCelFilesToProbeFiles(ArrayTrackDesk.getSharedInstance().getBioCLocation(), celfiles, method, scaleTo, userFlagParameters);

								if  (prog_dlg.isCanceled())
									return;
		
								// Results are imported only if there is exactly one output file
								// per remaining selected record. Otherwise an error is shown for
								// this method and the loop moves on to the next method.
								if (probesetfiles != null && probesetfiles.length == sel_ard_ids.size())
								{
									prog_dlg.post("Importing probeset files into database...");
	
									for (int i=0; i<probesetfiles.length; i++)
									{
										// Index i assumes probesetfiles, celfiles, hyb_id and
										// sel_ard_ids all share one order; each array type is
										// looked up per hybridization.
										long hydid = (Long)hyb_id.get(i);
										String array_type = IntensityDataImporter.getArrayTypeForHyb(hydid);
										
										text_data_file_cols.textDataFile = probesetfiles[i];
										
										// Cancelling ends the import loop for this method only;
										// the next pass of the method loop checks cancel again
										// before converting and returns there.
										if  (prog_dlg.isCanceled())
											break;
										
										System.out.println("Cel File: " + celfiles[i].getName());
										System.out.println("Probe set Files: " + probesetfiles[i].getName());
										System.out.println("(hybID, dataID)(" + hyb_id.get(i) + ", "+ sel_ard_ids.get(i) +")");

										dataImporter.insertDataOrComplain(text_data_file_cols,
										  								  probesetfiles[i],
																		  null,
																		  celfiles[i],
																		  null,
																		  null,
																		  null,
																		  null,
																		  dataset_descr_str,
																		  hydid,
																		  array_type,
																		  coords_converter,prog_dlg);
									}
								}
								else
								    ClUtils.ErrorMessage("Error occurred during cel file conversion.");
							}							
														
							// After every method has run, the dialog is closed and the desk
							// refreshes its database tree so the new datasets appear.
							prog_dlg.postClose();	
							ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
                            Utils.postDialog("Done", "OK", JOptionPane.INFORMATION_MESSAGE);
                            m_bWorking  = false;							
						}
						else
						{
							prog_dlg.postClose();	
							ClUtils.ErrorMessage("Could not fetch cel files from database.");
							m_bWorking  = false;
						}
					}					
					catch(Exception ex) 
					{
						m_bWorking  = false;
						if (ex.getClass().isInstance(new CallRServerException("")))
						    ((CallRServerException)ex).reportErrorFromR();
						else
						   ClUtils.ErrorMessage(ex.getMessage());
					}
					finally
					{
						// The finally block closes the dialog and clears the busy flag on every
						// path that reached this try, including exceptions.
						if (prog_dlg != null)
							prog_dlg.postClose();
						m_bWorking  = false;
					}
				}
			}.start();

		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			System.out.println(ex.getMessage());
			m_bWorking = false;
		}		
	}

	/**
	 * Public entry point for converting database records. It shows a busy notice if a conversion
	 * is running, maps ids to hybridizations, stops at the first array whose type is not Affy,
	 * opens the method dialog, rejects RMA or DChip when fewer than two arrays are selected, and
	 * hands the rest to doConvert.
	 */
	public static void ConvertCelFilestoProbesets(List<Long> sel_ard_ids,
	                                              List<DbDataSetDescr> sel_dset_descrs)
	{
		try
		{
			if( m_bWorking)
			{
				JOptionPane.showMessageDialog(null,"The server is busy at the moment. Please try again later.","For your information",JOptionPane.INFORMATION_MESSAGE);
			}
			//Get Hyb IDs
			List hyb_id= getHyd_ids(sel_ard_ids,sel_dset_descrs);

			//Check whether each cel files is from Affy array
			for (int i=0; i<hyb_id.size(); i++)
			{
	             long hydid = (Long)hyb_id.get(i);
				 // The array type is looked up per hybridization; only the part before its first
				 // underscore is shown in the error, so "XYZ_123" is reported as "XYZ".
				 String array_type = IntensityDataImporter.getArrayTypeForHyb(hydid);
				 if(!IntensityDataImporter.isAffyArrayType(array_type))
				 {
					 String array = array_type.substring(0,array_type.indexOf("_"));
					 ClUtils.ErrorMessage("The type of array (id:"+ sel_ard_ids.get(i)+") is " + array + "!");
					 return;
				 }
			}

			//step1: open the method dialog
			ConvertCelToProbesetDlg methodDlg = new ConvertCelToProbesetDlg(ArrayTrackDesk.getSharedInstance());
			methodDlg.setVisible(true);

			//step2: convert with the chosen methods
			if(methodDlg.ok)
			{
				// The dataset tag is the user's trimmed text followed by ClientRCelProcessor's
				// dataset-description string, and the customized Mas5 call string is passed
				// through as the flag parameters.
				String tag = methodDlg.userString.getText().trim();
				String customizeParameter = ClientRCelProcessor.getCustomizedMas5callString();
			    tag = tag + ClientRCelProcessor.getDataSetDescString();
				System.out.println(sel_ard_ids.size());
				// RMA and DChip need at least two arrays; the check is made against the method
				// names chosen in the dialog.
				if(sel_ard_ids.size() < 2 && (methodDlg.methodName.contains("RMA") || methodDlg.methodName.contains("DChip")))
    			{
    			     ClUtils.ErrorMessage("Multiple arrays must be provided for RMA/DChip method!");
    			     return;
    		    }
				doConvert(sel_ard_ids,hyb_id,methodDlg.method,methodDlg.methodName,methodDlg.scaleTo,tag,customizeParameter);
			}
			return;
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			m_bWorking = false;
			return;
		}
		
	}

	/**
	 * Runs a single query for all requested records and writes each non-null CellData blob into
	 * sel_dir as "ard<id>_<original name>", storing the file at the position of its id in ard_ids.
	 * Records without cell data are removed from both ard_ids and hyb_id, so this method changes
	 * the caller's lists. Errors are reported in a dialog and the files fetched so far are still
	 * returned.
	 */
	private static File[] fetchCelfileFromDB(List ard_ids, List hyb_id, File sel_dir)
	{
		Statement	arrayrawdata_stmt = null;		
		File[] celFiles = new File[ard_ids.size()];

		String 	undone_msg = null;
		
		try
		{
			ResultSet		ard_rs;
			Connection		conn = ArrayTrackDesk.getSharedInstance().getConnection();
			
			arrayrawdata_stmt = conn.createStatement();
			ard_rs = arrayrawdata_stmt.executeQuery("SELECT ArrayRawDataID, Settings, SettingsFilename, RawData, RawDataFilename, CellData, CellDataFileName\n" +
	   												"FROM ArrayRawData\n" + 
	   												"WHERE " + SQLUtils.sqlInList("arrayrawdataid", ard_ids));
			
			while (ard_rs.next())
			{
				// The id is read as a string and compared with each list element's toString, so a
				// Long 42 in the list matches "42".
				String 	ard_id = ard_rs.getString(1);					
				File    savefile;
			
				String  settings_orig_filename = ard_rs.getString(3);
				
				if (settings_orig_filename == null)
					settings_orig_filename = "noname_settingsfile";
				
				Blob cell_data = ard_rs.getBlob(6);
				String  cell_data_orig_filename = ard_rs.getString(7);
				
				// A missing filename is replaced so the saved file still has a usable name, such
				// as "ard42_noname_celldatafile".
				if (cell_data_orig_filename == null)
					cell_data_orig_filename = "noname_celldatafile";
				
				if (cell_data != null)
				{
					String 	cell_data_newname = "ard" + ard_id + "_" + cell_data_orig_filename;
					int     fid = 0;
					
					//find the position of this record in the id list
					for(int i=0;i<ard_ids.size();i++)
					{
						// There is no break here, so if an id appeared twice the last position
						// would win; the ids are expected to be unique.
						if(ard_ids.get(i).toString().equals(ard_id))
							fid = i;
					}
					
					savefile = new File(sel_dir, cell_data_newname);
					celFiles[fid] = savefile;
					FileUtilities.writeBlobToFile(cell_data, savefile, false);											
				}
				else
				{
					for(int i=0;i<ard_ids.size();i++)
					{
						if(ard_ids.get(i).toString().equals(ard_id))
						{
							ard_ids.remove(i);
							hyb_id.remove(i);
							break;
						}
					}
				}					
			}								
		}
		catch (SQLException se)
		{
			se.printStackTrace();
			Utils.postDialog(se.getMessage(), "Database Access Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException ioe)
		{
			Utils.postDialog(ioe.getMessage() + undone_msg, "I/O Error", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// The statement is closed whatever happened above, and a failure to close is only
			// logged.
			try
			{
				if (arrayrawdata_stmt != null)
					arrayrawdata_stmt.close();
			}
			catch (SQLException se)
			{
				System.err.println("SQLException while cleaning up in ImageImporter::insertImages()");
			}
		}			
		
		// The result is sized to the ids that remain and is filled with the non-null files in list
		// order. If every record lacked cell data, the list is empty and null is returned, which
		// doConvert reports as a fetch failure.
		File[] ret = null;
		if(ard_ids.size() > 0)
		{
		    ret = new File[ard_ids.size()];
		    int k=0;
		    for(int i=0;i<celFiles.length;i++)
		    {
			     if(celFiles[i] != null)
			    	 ret[k++] = celFiles[i];
		    }
		    return ret;
        }

		return ret;
	}

	/**
	 * Combo box changes store their index in m_method at once. Each radio button sets the method
	 * code in slot 0, and only Expresso enables the four option combo boxes.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd.equals(SELECTFILES))
		{
			jButton_SelectFiles_actionPerformed();
		}
		else if(cmd.equals(BGCORRECT))
		{
			int ix = jComboBox_BgCorrect.getSelectedIndex();
			m_method[1]=ix;
		}
		else if(cmd.equals(NORMALIZATION))
		{
			int ix = jComboBox_Normalization.getSelectedIndex();
			m_method[2]=ix;
		}
		else if(cmd.equals(PMCORRECT))
		{
			int ix = jComboBox_PMCorrect.getSelectedIndex();
			m_method[3]=ix;
		}
		else if(cmd.equals(SUMMARY))
		{
			int ix = jComboBox_Summary.getSelectedIndex();
			m_method[4]=ix;
		}
		else if(cmd.equals(EXPRESSO))
		{
			// Expresso and Dchip share code 2. Only Expresso unlocks the option boxes; Dchip's
			// fixed options are applied later in jOK_actionPerformed.
			m_method[0]=2;
			setState(true);
		}
		else if(cmd.equals(MAS5))
		{
			m_method[0]=0;
			setState(false);
		}
		else if(cmd.equals(DCHIP))
		{
			m_method[0]=2;
			setState(false);
		}
		else if(cmd.equals(PLIER16))
		{
			m_method[0]=4;
			setState(false);
		}
		else if(cmd.equals(RMA))
		{
			m_method[0]=1;
			setState(false);
		}
		else if(cmd.equals(PLIER))
		{
			m_method[0]=3;
			setState(false);
		}
		else if(cmd.equals(GETEXPRESSION))
		{
			jOK_actionPerformed();
		}
		else if(cmd.equals(SAVE))
		{
			// Save works only after a merged result has been loaded into the table.
			if(m_dm!=null)
				m_dm.saveAsTable();
		}
	}

	/**
	 * Sizes the frame to half the screen and centres it, so on 1920x1080 it is 960x540 at (480,
	 * 270). It then shows the frame and gives the result table a sixth of the screen height.
	 */
	private void setSizeLocation()
	{
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		this.setSize((size.width/2), (size.height/2));
		this.setLocation((size.width/4), (size.height/4));
		this.setVisible(true);
		jScrollPane2.setPreferredSize(new Dimension(size.width/2, size.height/6));
	}


	/**
	 * Builds the layout, adds the option lists, starts the status timer and finally shows the
	 * window. Listeners are attached before the combo boxes are filled.
	 */
	private void jbInit() throws Exception
	{
		titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),BGCORRECT);
		border1 = BorderFactory.createEmptyBorder();
		titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Normalization");
		border2 = BorderFactory.createEmptyBorder();
		titledBorder4 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"PM Correction");
		border3 = BorderFactory.createEmptyBorder();
		titledBorder5 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Summary");


		jButton_SelectFiles.setText(SELECTFILES);
		jButton_SelectFiles.addActionListener(this);

		//jSave
		jSave.setText(SAVE);
		jSave.addActionListener(this);

		//jOK
		jOK.setText(GETEXPRESSION);
		jOK.setEnabled(false);
		jOK.addActionListener(this);

		jRadioButton_MAS5.setText(MAS5);
		jRadioButton_MAS5.addActionListener(this);

		jRadioButton_RMA.setText(RMA);
		jRadioButton_RMA.addActionListener(this);

		jRadioButton_EXPRESSO.setText(EXPRESSO);
		jRadioButton_EXPRESSO.addActionListener(this);

		jRadioButton_PLIER.setText(PLIER);
		jRadioButton_PLIER.addActionListener(this);

		jRadioButton_PLIER16.setText(PLIER16);
		jRadioButton_PLIER16.addActionListener(this);

		jRadioButton_DCHIP.setText(DCHIP);
		jRadioButton_DCHIP.addActionListener(this);

		jPanel9.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Method"));
		jPanel9.setPreferredSize(new Dimension(130, 80));
		jPanel16.setBorder(titledBorder2);
		jPanel15.setBorder(titledBorder3);
		jPanel14.setBorder(titledBorder4);
		jPanel13.setBorder(titledBorder5);

		jComboBox_BgCorrect.setEnabled(false);
		jComboBox_BgCorrect.setActionCommand(BGCORRECT);
		jComboBox_BgCorrect.addActionListener(this);

		jComboBox_Normalization.setEnabled(false);
		jComboBox_Normalization.setActionCommand(NORMALIZATION);
		jComboBox_Normalization.addActionListener(this);

		jComboBox_PMCorrect.setEnabled(false);
		jComboBox_PMCorrect.addActionListener(this);
		jComboBox_PMCorrect.setActionCommand(PMCORRECT);

		jComboBox_Summary.setEnabled(false);
		jComboBox_Summary.addActionListener(this);
		jComboBox_Summary.setActionCommand(SUMMARY);

		jPanel8.setPreferredSize(new Dimension(200, 100));

		jLabel1.setText("  ");

		this.getContentPane().add(jStatus, BorderLayout.SOUTH);
		this.getContentPane().add(jPanel4, BorderLayout.WEST);
		jPanel4.add(jScrollPane1, BorderLayout.CENTER);
		jPanel4.add(jButton_SelectFiles, BorderLayout.NORTH);
		// Selection mode 0 is ListSelectionModel.SINGLE_SELECTION.
		jListFiles.setSelectionMode(0);
		jScrollPane1.getViewport().add(jListFiles, null);

		jPanel5.add(jPanel6, BorderLayout.SOUTH);
		jPanel6.add(jCheckBoxMerge, null);
		jPanel6.add(jOK, null);
		jPanel6.add(jSave, null);
		jPanel5.add(jPanel7, BorderLayout.CENTER);
		jPanel7.add(jPanel9, BorderLayout.WEST);
		jPanel9.add(jPanelMas5, null);
		jPanel9.add(jPanelRMA, null);
		jPanel9.add(jPanelDchip, null);
		jPanel9.add(jPanelPlier, null);
		jPanel9.add(jPanelPlier16, null);
		jPanel9.add(jPanelExpresso, null);

		jPanel7.add(jPanel8, BorderLayout.EAST);

		jPanelRMA.add(jRadioButton_RMA, BorderLayout.CENTER);
		jPanelDchip.add(jRadioButton_DCHIP, BorderLayout.CENTER);
		jPanelPlier16.add(jRadioButton_PLIER16, BorderLayout.CENTER);
		jPanelMas5.add(jRadioButton_MAS5, BorderLayout.CENTER);
	    jPanelExpresso.add(jRadioButton_EXPRESSO, BorderLayout.CENTER);
		jPanelPlier.add(jRadioButton_PLIER, BorderLayout.CENTER);

		jPanel8.add(jPanel16, null);
		jPanel16.add(jComboBox_BgCorrect, BorderLayout.WEST);
		jPanel8.add(jPanel15, null);
		jPanel15.add(jComboBox_Normalization, BorderLayout.WEST);
		jPanel8.add(jPanel14, null);
		jPanel14.add(jComboBox_PMCorrect, BorderLayout.WEST);
		jPanel8.add(jPanel13, null);
		jPanel13.add(jComboBox_Summary, BorderLayout.WEST);

		jSave.setEnabled(false);
		jCheckBoxMerge.setSelected(true);

		// The group makes the method buttons mutually exclusive; Mas5 starts selected, and the
		// option boxes stay disabled through setState(false) below.
		buttonGroup1.add(jRadioButton_MAS5);
		buttonGroup1.add(jRadioButton_RMA);
		buttonGroup1.add(jRadioButton_DCHIP);
		buttonGroup1.add(jRadioButton_DCHIP);
		buttonGroup1.add(jRadioButton_PLIER);
		buttonGroup1.add(jRadioButton_PLIER16);
		buttonGroup1.add(jRadioButton_EXPRESSO);
		jRadioButton_MAS5.setSelected(true);

		// fill the list with the selected files
		setListContent();

		// Item order matters, because m_method stores the index and not the text. For example,
		// index 2 in the background box means "rma".
		jComboBox_BgCorrect.addItem("mas");
		jComboBox_BgCorrect.addItem("none");
		jComboBox_BgCorrect.addItem("rma");
		jComboBox_BgCorrect.addItem("rma2");

		jComboBox_Normalization.addItem("constant");
		jComboBox_Normalization.addItem("contrasts");
		jComboBox_Normalization.addItem("invariantset");
		jComboBox_Normalization.addItem("loess");
		jComboBox_Normalization.addItem("qspline");
		jComboBox_Normalization.addItem("quantiles");
		jComboBox_Normalization.addItem("quantiles.robust");

		jComboBox_PMCorrect.addItem("mas");
		jComboBox_PMCorrect.addItem("pmonly");
		jComboBox_PMCorrect.addItem("subtractmm");

		jComboBox_Summary.addItem("avgdiff");
		jComboBox_Summary.addItem("liwong");
		jComboBox_Summary.addItem("mas");
		jComboBox_Summary.addItem("medianpolish");
		jComboBox_Summary.addItem("playerout");



		// jPanel4 was added to the content pane earlier; adding it to jPanel17 here moves it,
		// because a Swing component has only one parent.
		jSplitPane1.add(jPanel17, "top");
		jPanel17.add(jPanel1, BorderLayout.NORTH);
		jPanel17.add(jPanel5, BorderLayout.CENTER);
		jPanel17.add(jPanel4, BorderLayout.WEST);
		jSplitPane1.add(jScrollPane2, "bottom");
		this.getContentPane().add(jSplitPane1, BorderLayout.CENTER);

		setState(false);

		((DefaultTableCellRenderer)jTable1.getDefaultRenderer(String.class)).setHorizontalAlignment(SwingConstants.RIGHT);
		// Cells of type TableHeader are drawn with MyTableCellRenderer, while String cells are
		// right-aligned through the default renderer above.
		jTable1.setDefaultRenderer(TableHeader.class, new MyTableCellRenderer());

		jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTable1.getTableHeader().setReorderingAllowed(false);

		jScrollPane2.getViewport().add(jTable1, null);
		jPanel1.add(jLabel1,BorderLayout.WEST);

		// Runs on the event thread every 500 ms. While busy, each tick shows m_count dots and then
		// adds one, so a run's first tick shows " Waiting" and its fourth shows " Waiting...". The
		// count restarts after 200.
		Action upDataStatus = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(m_bWorking)
				{
					String str = " Waiting";
					for(int i=0;i<m_count;i++)
						str +=".";
					jStatus.setText(str);
					m_count++;
					if(m_count > 200)
						m_count = 0;
				}
				else
				{
					jStatus.setText(" Ready");
				}
				jStatus.revalidate();
			}
		};
		new javax.swing.Timer(500, upDataStatus).start();

		setSizeLocation();

		this.addWindowListener(new CelFrame_this_windowAdapter(this));
	}

	/**
	 * The chooser opens in the last used folder, offers only the CEL filter and allows multiple
	 * selection. Cancelling keeps the previous selection. Approving replaces m_files, remembers
	 * the folder, refreshes the list and enables the Get button.
	 */
	void jButton_SelectFiles_actionPerformed()
	{
		JFileChooser chooser = new JFileChooser(AppFrame.last_user_path);

		FileFilter fileFilter;

		fileFilter = FileFilters.getCellFileFilter();
		chooser.addChoosableFileFilter(fileFilter);

		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(true);

		int returnVal = chooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		m_files = chooser.getSelectedFiles();
		AppFrame.last_user_path = chooser.getSelectedFile().getParentFile();

		setListContent();

		jOK.setEnabled(true);
	}

	/**
	 * The list is rebuilt from scratch each time and shows only file names.
	 */
	private void setListContent()
	{
		listModel.removeAllElements();
		if( m_files != null)
		{
			for( int i = 0; i < m_files.length; i++)
			{
				listModel.addElement(m_files[i].getName());
			}
		}
	}

	/**
	 * Reads the current combo indexes and sets slot 0 from the selected radio button. RMA has no
	 * branch here and keeps code 1 from its action event. Dchip overrides all four options with
	 * indexes 1, 2, 1, 1, which by the fill order in jbInit are "none", "invariantset", "pmonly"
	 * and "liwong".
	 */
	private void jOK_actionPerformed()
	{
		if(m_bWorking)
		{
			ClUtils.Message("I'm busy, try it later!");
			return;
		}

		if( m_files == null)
		{
			ClUtils.ErrorMessage("Please select CEl files");
			return;
		}

		m_method[1] = jComboBox_BgCorrect.getSelectedIndex();
		m_method[2] = jComboBox_Normalization.getSelectedIndex();
		m_method[3] = jComboBox_PMCorrect.getSelectedIndex();
		m_method[4] = jComboBox_Summary.getSelectedIndex();

		if(jRadioButton_EXPRESSO.isSelected())
			m_method[0]=2;
		else if(jRadioButton_MAS5.isSelected())
			m_method[0]=0;
		else if(jRadioButton_PLIER.isSelected())
			m_method[0]=3;
		else if(jRadioButton_PLIER16.isSelected())
			m_method[0]=4;
		else if(jRadioButton_DCHIP.isSelected())
		{
			m_method[0]=2;
			m_method[1]=1;
			m_method[2]=2;
			m_method[3]=1;
			m_method[4]=1;
		}

		if( m_files != null)
		{
			String selectedPath = null;
			// The previous result is cleared and Save disabled before the new run, so a failure
			// cannot leave an old table looking current.
			jTable1.setModel(new DefaultTableModel(0,0));
			jTable1.repaint();

			jSave.setEnabled(false);

			// When results are not merged, the output directory is asked for here on the event
			// thread, before the worker starts; cancelling the chooser aborts the run.
			if(!jCheckBoxMerge.isSelected())
			{
				JFileChooser fc = new JFileChooser(AppFrame.last_user_path);
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				int returnVal = fc.showDialog(this, "Specify a path for Probe Files");
				if(returnVal != JFileChooser.APPROVE_OPTION)
				{
					ClUtils.ErrorMessage("No target path");
					return;
				}
				selectedPath = fc.getSelectedFile().getPath();
				AppFrame.last_user_path = fc.getSelectedFile().getParentFile();
			}
			final String targetPath = selectedPath;
			m_count = 0;
			new Thread()
			{
				public void run ()
				{
					try
					{
						// The merge choice is read again on the worker thread, after any chooser
						// dialog has closed.
						boolean bMerge = jCheckBoxMerge.isSelected();
						
						String bioc_loc = ArrayTrackDesk.getSharedInstance().getBioCLocation();
						if (bioc_loc == null)
                        {
                        	// The confirm dialog is posted to the event thread because this code
                        	// runs on the worker; the worker returns at once without raising the
                        	// busy flag.
                        	SwingUtilities.invokeLater(new Runnable()
                    		{
                    			public void run()
                    			{
                    	              int opt = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
                    	              	    "This function requires a BioConductor installation.\n" +
                    	              	    "Click OK to install BioConductor locally now (~100Mb download).\n" +
                    	              	     "After the install completes you can retry the current function.",
                    	                     "Auto-Install BioConductor",
                    	                     JOptionPane.OK_CANCEL_OPTION);
                    	              if  (opt == JOptionPane.OK_OPTION)
                    	              	BioCInstaller.launchBioCInstaller();
                    		}
                    		});
                            return;
                        }
                        
                        m_bWorking  = true;
						// Converts all selected files in a single R call using the m_method
						// descriptor and returns one combined file, or null on failure.
						File	retFile = RServerProxy.convertCelFiles(bioc_loc, m_files,
														 			   m_method, "");
						if(retFile != null)
						{
							if(bMerge)
							{
								jTable1.setModel(new DefaultTableModel(0,0));
								jTable1.repaint();
								readDataIntoTable(retFile);
							}
							else
							{
								decompDataFile(retFile,m_files,targetPath);
							}
							// The combined file is deleted once it has been loaded into the table
							// or split into per-file outputs.
							retFile.delete();
						}
						else
						{
						    ClUtils.ErrorMessage("R Server failed.");
						}
						m_bWorking=false;
					}
					catch(Exception ex) 
					{
						System.out.println(ex.getMessage());
						m_bWorking=false;
					}
				}
			}.start();
		}
	}

	/**
	 * Splits the combined result into one tab-separated file per CEL file. Every row keeps column
	 * 0, and file i takes the three columns starting at 3i+1, so the second file (i=1) gets
	 * columns 4, 5 and 6. Output names replace the last three characters of the CEL name with
	 * "txt", so "a.CEL" becomes "a.txt". Any exception makes the method return null.
	 */
	private static File[] decompDataFile(File file, File[] celFiles, String targetPath)
	{
		File[] ret = new File[celFiles.length];

		// Makes sure the folder path ends with a separator before file names are appended to it.
		if(!targetPath.endsWith(File.separator))
			targetPath = targetPath + File.separator;

		try
		{
			Vector 			list = ClUtils.readTxtIntoVector(file);
			int				nNum = celFiles.length;

			if(list != null)
			{
				int lines = list.size();
				for(int i=0;i<nNum;i++)
				{
					String fileName = targetPath+celFiles[i].getName();
					fileName = fileName.substring(0,fileName.length()-3);
					fileName = fileName + "txt";
					ret[i] = new File(fileName);

					BufferedWriter out = new BufferedWriter(new FileWriter(ret[i]));

					for(int j=0;j<lines;j++)
					{
						String str = (String)((Vector)list.get(j)).get(0) + "\t" +
								  	 (String)((Vector)list.get(j)).get(i*3 +1) + "\t" +
								     (String)((Vector)list.get(j)).get(i*3+2) + "\t" +
								     (String)((Vector)list.get(j)).get(i*3+3) + "\n";
						out.write(str);
					}
					out.close();
				}
				return ret;
			}
		}
		catch(Exception ex) 
		{
			System.out.println(ex.getMessage());
			ret = null;
		}
		return ret;
	}

	/**
	 * The table width is that of the widest row, so shorter rows leave null cells at their right.
	 * Rows are labelled R1, R2 and so on, and columns C1, C2 and so on. The busy flag is cleared
	 * here whether loading succeeds or fails.
	 */
	private void readDataIntoTable(File file)
	{
		try
		{
			Vector list = ClUtils.readTxtIntoVector(file);

			if(list != null)
			{
				int rows = list.size();
				int cols = 0;
				for(int i=0;i<rows;i++)
				{
					int tmp = ((Vector)list.get(i)).size();
					if(cols < tmp)
					{
						cols = tmp;
					}
				}

				String[][] data= new String[rows][cols];
				String[] rLabel = new String[rows];
				String[] cLabel = new String[cols];

				for(int i=0;i<cols;i++)
				   cLabel[i] = "C"+(i+1);

				for(int i=0;i<rows;i++)
				{
					rLabel[i] = "R"+(i+1);
					for(int j=0;j<((Vector)list.get(i)).size();j++)
					   data[i][j] = (String)((Vector)list.get(i)).get(j);
				}

				m_dm = new MyTableModel(data, rLabel, cLabel);     
				jTable1.setModel(m_dm);
				this.toFront();
				jSave.setEnabled(true);
            }
		}
		catch(Exception ex) 
		{
			m_dm = null;
			jTable1.setModel(m_dm);
			System.out.println(ex.getMessage());
		}
		m_bWorking=false;
	}

	/**
	 * Enables or disables the four option boxes and turns their titles black when enabled and gray
	 * when disabled, then repaints their panel.
	 */
	private void setState(boolean state)
	{
		jComboBox_BgCorrect.setEnabled(state);
		jComboBox_Normalization.setEnabled(state);
		jComboBox_PMCorrect.setEnabled(state);
		jComboBox_Summary.setEnabled(state);

		if(state)
		{
			titledBorder2.setTitleColor(Color.black);
			titledBorder3.setTitleColor(Color.black);
			titledBorder4.setTitleColor(Color.black);
			titledBorder5.setTitleColor(Color.black);
		}
		else
		{
			titledBorder2.setTitleColor(Color.gray);
			titledBorder3.setTitleColor(Color.gray);
			titledBorder4.setTitleColor(Color.gray);
			titledBorder5.setTitleColor(Color.gray);
		}

		jPanel8.repaint();
	}

	/**
	 * Clears the static frame reference when the window is closing.
	 */
	public void this_windowClosing(WindowEvent e)
    {
		m_celFrame = null;
    }

	public void jButton_SelectFiles_keyPressed(KeyEvent e)
	{

	}

}
