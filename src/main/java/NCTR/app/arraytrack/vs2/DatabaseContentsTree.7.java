package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.analysis.ANOVAPanel;
import NCTR.app.arraytrack.vs2.analysis.CorrelationMatrixLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.MAQC;
import NCTR.app.arraytrack.vs2.analysis.RInterfaceLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.ToxDataSignificanceTestLaunchPanel;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.CelFrame;
import NCTR.app.arraytrack.vs2.analysis.sam.SAMToxDataSignificanceTestLaunchPanel;
import NCTR.app.arraytrack.vs2.cdisc.GEToxCorrelation;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.cdisc.StudiesPanel;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.importing.CombineAgilentFlag;
import NCTR.app.arraytrack.vs2.importing.CombineFiles;
import NCTR.app.arraytrack.vs2.importing.HTImporterWizard;
import NCTR.app.arraytrack.vs2.importing.SplitFilePanel;
import NCTR.app.arraytrack.vs2.normalization.Normalizations;
import NCTR.app.arraytrack.vs2.viewers.GeneMatchedScatterPlot;
import NCTR.app.arraytrack.vs2.viewers.imgviewer.ActualArrayImagePanel;
import NCTR.app.arraytrack.vs2.wizards.SimpleTox.ExpWizard;
import NCTR.app.arraytrack.vs2.wizards.analysis.DataAnalysisWizard;
import NCTR.database.Field;
import NCTR.database.TableEdit;
import NCTR.util.Pair;
import NCTR.util.swing.UniqueID;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.border.EtchedBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DatabaseContentsTree extends JTree implements ActionListener,
	MouseListener, MouseMotionListener, Scrollable {

	// Ids of the experiments which the user can update, by experiment name.
	Map<String, Long> updateableExpIdsByName;

	String defaultNormMethodName;
	
	public boolean displaySampleAndDyeInfoOnHybs=true;
	public boolean displaySampleAndDyeInfoOnDatasets;
	public boolean displayHybNameOnDatasets;
	public boolean displayFilenameInRawDataDescriptions;
	public boolean showDyeNames;
	
	protected boolean orderExpsByName;
	protected boolean orderHybsByName;

	private static String quotedSqlStringList(List<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length()>0) sb.append(",");
			sb.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
		}
		return sb.toString();
	}
	
	
	public void actionPerformed(ActionEvent ae) {
		String action = ae.getActionCommand();

		TreePath[] sel_paths = getSelectionPaths();
		List<String> sel_owner_names = new ArrayList<String>();
		List<Long> sel_exp_ids = new ArrayList<Long>();
		List<Long> sel_hyb_ids = new ArrayList<Long>();
		List<Long> sel_ard_ids = new ArrayList<Long>();
		List<Long> sel_norm_ids = new ArrayList<Long>();
		List<DbDataSetDescr> sel_dset_descrs = new ArrayList<DbDataSetDescr>();
		List<Long> involved_exp_ids = new ArrayList<Long>();
		Set<String> involved_arraytypes = new HashSet<String>();
		List<String> sel_nmr_spect_urls = new ArrayList<String>();
		List<String> sel_nmr_metab_urls = new ArrayList<String>();
		List<String> sel_ms_data_urls = new ArrayList<String>();
		List<SigGeneList> sel_gl_names = new ArrayList<SigGeneList>();
		if (sel_paths!=null) {
			for (int ix=0; ix<sel_paths.length; ix++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)sel_paths[ix].getLastPathComponent();
				if (node instanceof DatabaseItemTreeNode) {
					DatabaseItemTreeNode db_item_node = (DatabaseItemTreeNode)node;
					long involved_exp_id = db_item_node.getExpId();
					if (involved_exp_id!=-1) involved_exp_ids.add( new Long(involved_exp_id));
					String arraytype = db_item_node.getArrayType();
					if (arraytype!=null) involved_arraytypes.add(arraytype);
					if (db_item_node.getGeneListName()!=null) {
						sel_gl_names.add(
								new SigGeneList(
										involved_exp_id,
										db_item_node.getExpName(),
										db_item_node.getGeneListName()));
					}
					else if (db_item_node.getNormId()!=-1) {
						sel_norm_ids.add(new Long(db_item_node.getNormId()));
						sel_dset_descrs.add(new DbDataSetDescr(
								db_item_node.getNormId(),
								1,
								db_item_node.getArrayRawDataDescription(),
								db_item_node.getNormDescription(),
								db_item_node.getExpId(),
								db_item_node.getExpName(),
								db_item_node.getHybId(),
								db_item_node.getHybName(),
								db_item_node.getLabelName(1),
								db_item_node.getLabelName(2),
								db_item_node.getSampleName(1),
								db_item_node.getSampleName(2),
								db_item_node.getSDTMSampleId(1),
								db_item_node.getSDTMSampleId(2),
								db_item_node.getArrayType(),
								db_item_node.getNumChannels(),
								db_item_node.getHasBackground()));
					}
					else if (db_item_node.getArrayRawDataId()!=-1) {
						sel_ard_ids.add(new Long(db_item_node.getArrayRawDataId()));
						sel_dset_descrs.add(new DbDataSetDescr(
								db_item_node.getArrayRawDataId(),
								0,
								db_item_node.getArrayRawDataDescription(),
								null,
								db_item_node.getExpId(),
								db_item_node.getExpName(),
								db_item_node.getHybId(),
								db_item_node.getHybName(),
								db_item_node.getLabelName(1),
								db_item_node.getLabelName(2),
								db_item_node.getSampleName(1),
								db_item_node.getSampleName(2),
								db_item_node.getSDTMSampleId(1),
								db_item_node.getSDTMSampleId(2),
								db_item_node.getArrayType(),
								db_item_node.getNumChannels(),
								db_item_node.getHasBackground()));
					}
					else if (db_item_node.getHybId()!=-1) {
						sel_hyb_ids.add(new Long(db_item_node.getHybId()));
					}
					else if (db_item_node.getNmrSpectUrl()!=null) {
						sel_nmr_spect_urls.add(db_item_node.getNmrSpectUrl());
					}
					else if (db_item_node.getNmrMetabUrl()!=null) {
						sel_nmr_metab_urls.add(db_item_node.getNmrMetabUrl());
					}
					else if (db_item_node.getMsDataUrl()!=null) {
						sel_ms_data_urls.add(db_item_node.getMsDataUrl());
					}
					else if (db_item_node.getExpId()!=-1) {
						sel_exp_ids.add(new Long(db_item_node.getExpId()));
					}
					else if (db_item_node.getExpOwner()!=null) {
						sel_owner_names.add(db_item_node.getExpOwner());
					}
				}
			}
		}

		if (action=="Reload") {
			loadFromDatabase();
		}
		else if (action=="create arraytype") {
			new ArrayTypeImportWizard();
		}
		else if (action=="update arraytype") {
			String pwd = JOptionPane.showInputDialog(
					ArrayTrackDesk.getSharedInstance(),"Password:");
			if (pwd!=null && pwd.trim().length()>0 && pwd.toUpperCase().equals(
					ArrayTrackDesk.getSharedInstance().getUserNameUpper())) {
				new ArrayTypeImportWizard("Update ArrayType");
			} else {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Wrong password.");
			}
			
		}
		else if (action=="update spot_refseq for arraytype") {
			ArrayTypeImport ati = new ArrayTypeImport();
			ati.refseqUpdate();
		}
		else if (action=="update affy arraytype") {
			ArrayTypeImport ati = new ArrayTypeImport();
			ati.updateAffy();
		}
		else if (action=="delete arraytype") {
			String pwd = JOptionPane.showInputDialog(
					ArrayTrackDesk.getSharedInstance(),"Password:");
			if (pwd!=null && pwd.trim().length()>0 && pwd.toUpperCase().equals(
					ArrayTrackDesk.getSharedInstance().getUserNameUpper())) {
				ArrayTypeImport ati = new ArrayTypeImport();
				ati.arrayTypeDelete();
			} else {
				JOptionPane.showMessageDialog(
						ArrayTrackDesk.getSharedInstance(),
						"Wrong password.");
			}
			
		}
		else if (action=="create exp") {
			Window loading_splash_window =
				Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
						"Loading input form...");
			DefaultMutableTreeNode owner_node =
				(DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
			String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();
			InputForm form = new InputForm(ArrayTrackDesk.getSharedInstance(),
					true,
					false);
			form.setOwnerName(user_grp_name);
			loading_splash_window.dispose();
			form.setNewExpForm();
		}
		else if (action=="new exp wizard") {
			System.out.println("Go wizard");
			if (ArrayTrackDesk.getSharedInstance().isReadOnlyUser()) {
				ExpWizard wizard = new ExpWizard(ArrayTrackDesk.getSharedInstance(),ExpWizard.WizardSectionsType.CoverPageOnly);    	
				wizard.pack();
				wizard.setVisible(true);
				ExpWizard.showReadOnlyUserMessage(wizard);
			}
			else {
				Window loading_splash_window =
						Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading new experiment wizard...");
				ExpWizard wizard = new ExpWizard(ArrayTrackDesk.getSharedInstance(),null);    	
				loading_splash_window.dispose();
				wizard.pack();
				wizard.setVisible(true);
			}
		}
		else if (action=="analysis wizard") {
			Window loading_splash_window =
					Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
							"Loading data analysis wizard...");
			DataAnalysisWizard wizard = new DataAnalysisWizard();    	
			loading_splash_window.dispose();
			JDesktopPane jdp = ArrayTrackDesk.getSharedInstance().getDesktopPane();
			System.out.println("jdp=("+jdp.getWidth()+","+jdp.getHeight()+")");
			Utils.println_debug("Analysis wizard = "+wizard.getClass().getName());
			jdp.add(wizard);
			wizard.setVisible(true);
			wizard.setLocation(0,0);
			if (jdp.getHeight()<=DataAnalysisWizard.DIALOG_HEIGHT) {
				wizard.setPreferredSize(new Dimension(DataAnalysisWizard.DIALOG_WIDTH,jdp.getHeight()-10));
			} else {
				wizard.setPreferredSize(new Dimension(DataAnalysisWizard.DIALOG_WIDTH,DataAnalysisWizard.DIALOG_HEIGHT));
			}
			wizard.repaint();
			wizard.pack();
			System.out.println("wizard.setPreferredSize=("+wizard.getPreferredSize().getWidth()+","+
					wizard.getPreferredSize().getHeight()+")");
		}
		else if (action=="view sdtm studies") {
			Set<Long> involved_studies = new HashSet<Long>();
			for (DbDataSetDescr dset : sel_dset_descrs) {
				for (int chnum=1; chnum<=2; chnum++) {
					if (dset.sdtmSubjectId(chnum)!=null) {
						involved_studies.add(dset.sdtmSubjectId(chnum).getStudyId());
					}
				}
			}

			Window loading_splash_window =
				Utils.showModelessMessageWindow(
						ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Loading Studies...");
			StudiesPanel.showNewStudiesPanelWindow(involved_studies);
			loading_splash_window.dispose();
			return;
		}
		else if (action=="view sdtm studies for selected experiment" ||
				action=="view sdtm studies obs for selected experiment") {
			DefaultMutableTreeNode exp_node = (DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
			DatabaseItemTreeNode exp_item = (DatabaseItemTreeNode)exp_node;
			
			Set<Long> involved_studies = new HashSet<Long>();
			for (int c_ix=0; c_ix<exp_item.getChildCount(); c_ix++) {
				DefaultMutableTreeNode exp_children = (DefaultMutableTreeNode)exp_item.getChildAt(c_ix);
				if ( exp_children instanceof DatabaseItemTreeNode ) {
					DatabaseItemTreeNode exp_child = (DatabaseItemTreeNode) exp_children;
					MultiLevelId subj_id1 = exp_child.ch1SDTMSampleId;
					if (subj_id1!=null && subj_id1.getStudyId()>0) involved_studies.add(subj_id1.getStudyId());
					MultiLevelId subj_id2 = exp_child.ch2SDTMSampleId;
					if (subj_id2!=null && subj_id2.getStudyId()>0) involved_studies.add(subj_id2.getStudyId());
					Utils.println_debug("subj_id1="+subj_id1);
					Utils.println_debug("subj_id2="+subj_id2);
				}
			}
			
			if (involved_studies==null || involved_studies.size()<1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"There is no study associated with the selected experiment","No Study Data Found",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Window loading_splash_window =
				Utils.showModelessMessageWindow(
						ArrayTrackDesk.getSharedInstance().getContentPane(),
				"Loading Studies...");
			if (action=="view sdtm studies for selected experiment") {
				StudiesPanel.showNewStudiesPanelWindow(involved_studies,false,true);
			} else {
				StudiesPanel.showNewStudiesPanelWindow(involved_studies,true,false);					
			}
			loading_splash_window.dispose();
			return;
		}
		else if (action=="splotsimple" ||
				action=="splotratiovsgavg" ||
				action=="crossdatasetsplot" ||
				action=="varray" ||
				action=="riplot" ||
				action=="bar chart") {
			DatabaseDataSelections db_data_sels = new DatabaseDataSelections(sel_dset_descrs);

			if (db_data_sels.numDataSets()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				        "First choose one or more datasets in the tree on the left!","Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
			else if (action=="crossdatasetsplot" &&
					sel_dset_descrs.size()>2) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"The mixed scatterplot requires no more than one or two datasets to be selected.",
						"Choose One Or Two Data Sets",
						JOptionPane.INFORMATION_MESSAGE);
			}
			else if (action=="crossdatasetsplot" &&
					involved_arraytypes.size()>1) {
				GeneMatchedScatterPlot.promptShowScatterPlot(sel_dset_descrs);
			}
			else if (action=="bar chart") {
				int data_type = 0;
				ArrayList data_id_list = new ArrayList();
				Set data_type_set = new HashSet();
				List<DbDataSetDescr> data_list = db_data_sels.dbDataSetDescrs();
				Iterator it = data_list.iterator();
				Set<String> data_exp_names = new HashSet<String>();
				while(it.hasNext()){
					DbDataSetDescr dsd = (DbDataSetDescr)it.next();
					data_id_list.add( Long.valueOf(dsd.dataId()) );
					data_type = dsd.dataType();
					data_type_set.add(data_type);
					data_exp_names.add(dsd.expName());
				}
				// The bar chart needs all selected datasets to be of one data type
				if(data_type_set.size() ==1){
					GeneBarChartInternalFrame gcif = new GeneBarChartInternalFrame();
					gcif.selectDataType(data_type);
					gcif.selectExpList(data_exp_names);
					gcif.setDataIdList(data_type, data_id_list);
					JOptionPane.showMessageDialog(gcif,
							"Please select Gene type and id from the left search panel");
				}else{
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"The barchart does not support mixed raw and normalized datasets");
						
				}
			}else{
				db_data_sels.loadArrayDatasAsync
				(new DataSetsLoadingListener() {
					public void dataLoadingFinished(Object src, ArrayData[] array_datas) {
						if (array_datas != null) {
							if (action=="splotsimple") {
								ArrayTrackDesk.getSharedInstance().showScatterPlotsForData(array_datas,"scatterplot");
							}
							else if (action=="splotratiovsgavg") {
								ArrayTrackDesk.getSharedInstance().showScatterPlotsForData(array_datas,"MA plot");
							}
							else if (action=="varray") {
								ArrayTrackDesk.getSharedInstance().showVirtualArrayImagesForData(array_datas);
							}
							else if (action=="riplot") {
								ArrayTrackDesk.getSharedInstance().showRankIntensityPlotsForData(array_datas);
							}
							else if (action=="crossdatasetsplot") {
								if (array_datas.length==1) {
									array_datas = new ArrayData[] {array_datas[0],array_datas[0]};
								}
								ArrayTrackDesk.getSharedInstance().showCrossDataSetScatterPlot(array_datas);
							}
						}
					}
				}, "Loading data...");
			}
		}
		else if (action=="qc") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: quality control can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().showQualityControlPanelsForRawDataSets(
						sel_ard_ids,false);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="qf") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: quality filtering can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().showQualityFilteringPanelsForRawDataSets(
						sel_ard_ids);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="gl by data filtering") {
			if (sel_dset_descrs.size()>0) {
				DataFilteringGeneListCreationPanel.promptCreateGeneList(sel_dset_descrs);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);					
			}
		}
		else if (action=="ttest custom source opts") {
			if (sel_dset_descrs.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				ArrayTrackDesk.getSharedInstance().doTTest(
							sel_dset_descrs, (action=="ttest custom source opts")
				);
			}
		}	
		else if (action=="Two-way ANOVA") {
			Window loading_splash_window =
				Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
						"Loading Data...");
			ArrayTrackDesk.getSharedInstance().doTwowayANOVA(sel_dset_descrs);
			loading_splash_window.dispose();
		}
		else if (action=="toxdata sig test") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							"Two or more of the selected datasets have the same hybridization.\n"+
							"If this was on purpose, be aware that the current groups chooser\n"+
							"must assign these into the same group (if any), since selections\n"+
							"are done based on the hybridization information alone.\n"+
							"Do you want to proceed?",
							"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}


					Window loading_splash_window =
						Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading Data...");
					ToxDataSignificanceTestLaunchPanel ttest_pnl = new ToxDataSignificanceTestLaunchPanel(sel_dset_descrs);
					
					JInternalFrame ifr = new JInternalFrame(
							"Select Dataset Group Assignments for T-Test / ANOVA / Pairwise Tests",
							true,true,true,true);
					ifr.getContentPane().add(ttest_pnl,BorderLayout.CENTER);
					JMenuBar mb = ttest_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb);
					
					ifr.pack();
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
					loading_splash_window.dispose();
					try {
						ifr.setMaximum(true);
					} catch (PropertyVetoException pve) {
						System.err.println(pve);
						loading_splash_window.dispose();
					}
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				} catch (HybObsMatcher.NoSampleIdFoundException nsife) {
					nsife.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"No sample identifiers were found for the selected hybridizations.",
							"No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}	
		else if (action=="toxdata sig SAMtest") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
							"Two or more of the selected datasets have the same hybridization.\n"+
							"If this was on purpose, be aware that the current groups chooser\n"+
							"must assign these into the same group (if any), since selections\n"+
							"are done based on the hybridization information alone.\n"+
							"Do you want to proceed?",
							"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}


					Window loading_splash_window =
						Utils.showModelessMessageWindow(ArrayTrackDesk.getSharedInstance().getContentPane(),
								"Loading Data...");
					SAMToxDataSignificanceTestLaunchPanel ttest_pnl = new SAMToxDataSignificanceTestLaunchPanel(sel_dset_descrs);
					
					JInternalFrame ifr = new JInternalFrame(
							"Select Dataset Group Assignments for SAM Tests",
							true,true,true,true);
					ifr.getContentPane().add(ttest_pnl,BorderLayout.CENTER);
					JMenuBar mb = ttest_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb);
					
					ifr.pack();
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
					loading_splash_window.dispose();
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				} catch (HybObsMatcher.NoSampleIdFoundException nsife) {
					nsife.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"No sample identifiers were found for the selected hybridizations.",
							"No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="R interface") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(
									ArrayTrackDesk.getSharedInstance(),
									(
											"Two or more of the selected datasets have the same hybridization.\n"+
											"If this was on purpose, be aware that the current groups chooser\n"+
											"must assign these into the same group (if any), since selections\n"+
											"are done based on the hybridization information alone.\n"+
									"Do you want to proceed?"),
									"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}

					RInterfaceLaunchPanel ttest_pnl = new RInterfaceLaunchPanel(sel_dset_descrs);
					
					JInternalFrame ifr = new JInternalFrame(
							"R-Interface",
							true,true,true,true);
					ifr.getContentPane().add(ttest_pnl,BorderLayout.CENTER);
					JMenuBar mb = ttest_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb);

					ifr.pack();
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				} catch (HybObsMatcher.NoSampleIdFoundException nsife) {
					nsife.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"No sample identifiers were found for the selected hybridizations.",
							"No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}	
		else if (action=="corr matrix") {
			if (sel_dset_descrs.size()!=0) {
				try {
					boolean common_hyb_found = false;

					Set<Long> hyb_ids = new HashSet<Long>();
					for (DbDataSetDescr dset : sel_dset_descrs) {
						if (hyb_ids.contains(dset.hybId())) {
							common_hyb_found = true;
							break;
						}
						hyb_ids.add(dset.hybId());
					}
					if (common_hyb_found) {
						int proceed=
							JOptionPane.showConfirmDialog(
									ArrayTrackDesk.getSharedInstance(),
									(
											"Two or more of the selected datasets have the same hybridization.\n"+
											"If this was on purpose, be aware that the current groups chooser\n"+
											"must assign these into the same group (if any), since selections\n"+
											"are done based on the hybridization information alone.\n"+
									"Do you want to proceed?"),
									"Common Hybridization Found",JOptionPane.YES_NO_CANCEL_OPTION);
						if (proceed != JOptionPane.YES_OPTION) return;
					}
					CorrelationMatrixLaunchPanel
					cm_pnl = new CorrelationMatrixLaunchPanel(
							sel_dset_descrs);
					JInternalFrame ifr = new JInternalFrame(
							"Create Correlation Matrix",
							true,
							true,
							true,
							true);
					ifr.getContentPane().add(cm_pnl,BorderLayout.CENTER);
					JMenuBar mb = cm_pnl.getMenuBar();
					ifr.getRootPane().setJMenuBar(mb); // below the frame title bar
					ifr.setBounds(0,0,600,600);
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose datasets from the tree on the left!","Choose Datasets",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="anova custom source opts") {
			ArrayTrackDesk app = ArrayTrackDesk.getSharedInstance();
			try {

				Map<String,Object> default_opts = WideDataSQLFactory.getSimpleExpressionDataOutputOptions(
						sel_dset_descrs);
				Pair<List<DbDataSetDescr>, Map<String, Object>>
						dsets_and_opts;
				if (action=="anova custom source opts") {
					dsets_and_opts = WideDataSQLFactory.promptGetDataSetsAndOptions(
						default_opts,sel_dset_descrs,
						false
						);
				} else {
					dsets_and_opts = Pair.make(sel_dset_descrs, default_opts);
				}

				if (dsets_and_opts!=null) {

				ANOVAPanel anova_pnl = new ANOVAPanel(
						app,
						dsets_and_opts.fst(),
						dsets_and_opts.snd()
						);
				app.showComponentInFrame(anova_pnl,"ANOVA");

				}
			} catch (MixedArrayTypesException mae) {
				JOptionPane.showMessageDialog(app,
"Note: Currently the datasets must share a common array type for ANOVA.",
						"Mixed Array Types",JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception  e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(app,
"Error creating ANOVA panel: "+e,
						"Error Creating ANOVA",JOptionPane.ERROR_MESSAGE);
			}
			
		}
		else if (action=="duplicaterawdata") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: currently dataset copying can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().copyRawDataSetsAsync(sel_ard_ids);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="copyrawdata") {
			if (sel_norm_ids.size()>0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Note: currently dataset copying can only be done on raw data sets.\n"+
						"The normalized data sets selected will be ignored.",
						"Normalized Data Sets Ignored",
						JOptionPane.INFORMATION_MESSAGE);
			}
			if (sel_ard_ids.size()>0) {
				ArrayTrackDesk.getSharedInstance().setRawDataSetsToCopy(sel_ard_ids);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="pasterawdata") {
			List ards_to_copy = ArrayTrackDesk.getSharedInstance().getRawDataSetsToCopy();
			if (ards_to_copy!=null && ards_to_copy.size()>0) {
				if (sel_exp_ids.size()==1) {
					long exp_id = sel_exp_ids.get(0);
					if (updateableExpIdsByName!=null &&
						updateableExpIdsByName.values().contains(exp_id)) {
						ArrayTrackDesk.getSharedInstance().copyRawDataSetsWithHybsToExpAsync(
								ards_to_copy,exp_id);
					}
					else {
						noWritePrivsMsg();
					}
				}
				else {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"First choose an experiment to paste the datasets into, in the tree on the left.",
							"Choose Experiment",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		else if (action=="Convert Affy CEL files to probe sets") {
			if(sel_ard_ids.size()<1){
				JOptionPane.showMessageDialog(null,
				"This function requires Affymetrix raw datasets to be selected.");

				return;
			}else{
				CelFrame.ConvertCelFilestoProbesets(sel_ard_ids,sel_dset_descrs);
			}
		}
		else if (action.startsWith("fileexport:")) {
			if (sel_ard_ids.size()>0) {
				OriginalFilesExporter.promptExportAsync(sel_dset_descrs,
						action=="fileexport:datafile",
						action=="fileexport:imagefile",
						action=="fileexport:settingsfile",
						action=="fileexport:cellfile"
						);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="widespreadsheet" ||
				action=="exportwidespreadsheet" ||
				action=="exportdatanarrowfmt" ||
				action=="exportdatatohca" ||
				action=="exportdatatosvm" ||
				action=="exportdatatopca" ||
				action=="exportdatatokmeans" ||
				action=="exportojmp" ||
				action=="exportodrugmetrix" ||
				action=="exportojmp" ||
				action=="exportodrugmetrix" ||
				action=="exportdatatoknn" ||
				action=="exportdatatolda" ||
				action=="exportdatatonmc" ||
				action=="exportdatatomysvm" ) {
			if (sel_dset_descrs.size()>0) {
				if (action=="widespreadsheet") {
					ArrayTrackDesk.getSharedInstance().showWideDataViewer(sel_dset_descrs);
				}
				else if (action=="exportwidespreadsheet") {
					ArrayTrackDesk.getSharedInstance().userExportWideData(sel_dset_descrs);
				}
				else if (action=="exportdatatohca") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							AppFrame.NameOfMethod.HCA_BY_DATASETS.toString());
				}
				else if (action=="exportdatatopca") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							AppFrame.NameOfMethod.PCA.toString());
				}
				else if (action=="exportdatatokmeans") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							AppFrame.NameOfMethod.KMEANS.toString());
				}
				else if (action=="exportdatatosvm") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"SVM_HSUN");
				}
				else if (action=="exportdatatoknn") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build KNN");
				}
				else if (action=="exportdatatolda") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build LDA");
				}
				else if (action=="exportdatatonmc") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build NMC");
				}
				else if (action=="exportdatatomysvm") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataDoCmd(sel_dset_descrs,
							"Build SVM");
				}
				else if (action=="exportojmp") {
					ArrayTrackDesk.getSharedInstance().userExportWideDataToJMP(sel_dset_descrs);
				}
				else if (action=="exportodrugmetrix") {
					if (sel_ard_ids.size()==0) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"First choose one or more raw datasets in the tree on the left!",
								"Choose Raw Data Sets",JOptionPane.INFORMATION_MESSAGE);
					}
					else if (sel_norm_ids.size()>0) {
						JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
								"This function supports raw datasets only.",
								"Choose Raw Data Sets",JOptionPane.INFORMATION_MESSAGE);						
					}
					else {
						ArrayTrackDesk.getSharedInstance().userExportDataToDrugMetrix(sel_dset_descrs);
					}
				}
				else if (action=="exportdatanarrowfmt") {
					new NarrowDataExporter().promptAndExportData(sel_dset_descrs);
				}
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="match geneids between datasets") {
			if (sel_dset_descrs.size()>0) {
				GeneMatchedDataProducer.promptExportGeneMatchedDataAsync(sel_dset_descrs);
			}
			else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="editdatadescr") {
			if (sel_ard_ids.size()!=1) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			} else {
				String new_name =
					JOptionPane.showInputDialog(ArrayTrackDesk.getSharedInstance(),
							"New Data Description: ");
				if (new_name!=null) {
					if (updateName(sel_ard_ids.get(0).longValue(), new_name,
							"arrayrawdata")) {
						loadFromDatabase();
					}
				}
			}
		}
		else if (action=="normalize") {
			if (sel_ard_ids.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more raw datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				Normalizations.promptNormalizeData(sel_dset_descrs, defaultNormMethodName);
			}
		}
		else if (action=="actualarrayimage") {
			Iterator datasets_it = sel_dset_descrs.iterator();
			while(datasets_it.hasNext()) {
				final DbDataSetDescr dataset_descr = (DbDataSetDescr)datasets_it.next();
				// Create image panel
				final ActualArrayImagePanel img_panel =
					new ActualArrayImagePanel(dataset_descr.dbDataSetId());
				final JInternalFrame ifr =
					new JInternalFrame("Array Image",
							true,true,true,true);
				img_panel.loadImageAsync(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						ifr.setTitle(img_panel.getHybName()+" : "+img_panel.getImageFileName());
					}
				});
				ifr.getContentPane().add(img_panel);
				ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
				ifr.setSize(new Dimension(800,600));
				ifr.setVisible(true);
			}
		}
		else if (action=="normalized" ||
				action=="raw" ||
				action=="any") {
			promptSelectDataSets(action);
		}
		else if (action=="maqc presence by sample report") {
			if (sel_dset_descrs.size()>=1) {
				MAQC.promptGenerateSpotPresenceCountsBySampleReport(sel_dset_descrs);
			} else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="maqc pairwise t-test combinations") {
			if (sel_dset_descrs.size()>=1) {
				MAQC.promptGenerateSamplePairwiseTTestFilesByExpAndNormMethod(sel_dset_descrs);
			} else {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose one or more datasets in the tree on the left!",
						"Choose Data Sets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="delete") {
			boolean have_write_privs =
				updateableExpIdsByName!=null && updateableExpIdsByName.values().containsAll(
						involved_exp_ids);
			if (!have_write_privs) {
				noWritePrivsMsg();
			} else if ( sel_hyb_ids.size() + sel_exp_ids.size() > 1 ||
					( ( sel_hyb_ids.size()+sel_exp_ids.size() > 0 ) &&
							( sel_norm_ids.size()+sel_ard_ids.size() > 0 ) ) ) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"For safety's sake, hybridizations and experiments must be deleted\n"+
						"one at a time, and not together with any datasets.",
						"Multiple Delete Disallowed",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				if (sel_norm_ids.size()>0) {
					String maybe_s = sel_norm_ids.size()==1 ? "" : "s";
					int answer =
						JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"PERMANENTLY DELETE the "+sel_norm_ids.size()+
								" normalized data set"+maybe_s+
								" from the database?");
					if (answer==JOptionPane.YES_OPTION) {
						Iterator it = sel_norm_ids.iterator();
						while(it.hasNext()) {
							ArrayTrackDesk.getSharedInstance().
								deleteNormDataSetOrComplain((Long)it.next());
						}
						loadFromDatabase();
					}
				}
				if (sel_ard_ids.size()>0) {
					String maybe_s = sel_ard_ids.size()==1 ? "" : "s";
					int answer =
						JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"PERMANENTLY DELETE the "+sel_ard_ids.size()+
								" raw data set"+maybe_s+" from the database,\n"+
								"along with any associated normalized data?");
					if (answer==JOptionPane.YES_OPTION) {
						Iterator it = sel_ard_ids.iterator();
						while(it.hasNext()) {
							ArrayTrackDesk.getSharedInstance().
								deleteRawDataSetOrComplain((Long)it.next());
						}
						loadFromDatabase();
					}
				}
				if (sel_hyb_ids.size()==1) {
					int answer =
						JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),
								"PERMANENTLY DELETE the hybridization from the database and any assoicated Image,\n"+
								"data (raw and normalized), and settings file also?");
					if (answer==JOptionPane.YES_OPTION) {
						ArrayTrackDesk.getSharedInstance().
						    deleteHybOrComplain(sel_hyb_ids.get(0).longValue());
						loadFromDatabase();
					}
				} else if (sel_gl_names.size()>0) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"To launch delete genelist function, right mouse click to get popup menu.",
							"Delete Disallowed Using Keyboard",JOptionPane.INFORMATION_MESSAGE);
				} else if (sel_exp_ids.size()==1) {
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"To delete an experiment, right click and select \"Delete Experiment\"",
							"Delete Experiment ?",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		else if (action=="show hybs spreadsheet") {
			if (sel_exp_ids.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose an experiment (folder icon) in the tree on the left!",
						"Choose Experiment",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				try {
					HybToxDataPanel hybs_pnl = HybToxDataPanel.createForExps(sel_exp_ids);
					JInternalFrame ifr = new JInternalFrame(
							"Hybridizations",
							true,
							true,
							true,
							true);
					ifr.getContentPane().add(hybs_pnl,BorderLayout.CENTER);
					JMenuBar mb = hybs_pnl.getTableScroller().getTable().getMenuBar();
					ifr.getRootPane().setJMenuBar(mb); // below the frame title bar
					ifr.setBounds(0,0,600,500);
					ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
					ifr.setVisible(true);
				} catch (SQLException se) {
					se.printStackTrace();
					JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
							"Error querying for hybridization information:\n"+se.getMessage(),
							"Error During Query",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (action=="tox correlation") {
			if (sel_dset_descrs.size()>0) {
				GEToxCorrelation.promptCorrelateVersusStudyData(sel_dset_descrs);
			} else {
			JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
					"First choose one or more datasets in the tree on the left!",
					"Choose Datasets",JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else if (action=="showpossibleflipdyepairs") {
			if (sel_exp_ids.size()==0) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"First choose an experiment (folder icon) in the tree on the left!",
						"Choose Experiment",JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				showFlipDyePairsOrComplain(sel_exp_ids);
			}
		}
		else if (action=="storetreestate") {
			try {
				storeTreeStateToDatabase();
			} catch (Throwable t) {
				t.printStackTrace();
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Error trying to save tree state:\n"+t.getMessage(),
						"Error Saving Tree Preferences",JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (action=="tree options") {
			JPanel opts_pnl = new JPanel();
			opts_pnl.setLayout(new BoxLayout(opts_pnl,BoxLayout.Y_AXIS));
			JCheckBox samples_on_hybs =
				new JCheckBox("Show sample names on hybridizations");
			samples_on_hybs.setSelected(getDisplaySampleAndDyeInfoOnHybs());
			JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(samples_on_hybs);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox hybs_on_dsets =
				new JCheckBox("Show hybridization names on datasets");
			hybs_on_dsets.setSelected(getDisplayHybNameOnDatasets());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(hybs_on_dsets);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox samples_on_dsets =
				new JCheckBox("Show samples on datasets");
			samples_on_dsets.setSelected(getDisplaySampleAndDyeInfoOnDatasets());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(samples_on_dsets);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox files_on_dsets =
				new JCheckBox("Show original data filename on raw datasets");
			files_on_dsets.setSelected(getDisplayFilenameInRawDataDescriptions());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(files_on_dsets);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			JCheckBox show_dye_names =
				new JCheckBox("Show label names (cy3,cy5 etc)");
			show_dye_names.setSelected(getShowDyeNames());
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(show_dye_names);
			flow_pnl.setBorder(new EtchedBorder());
			opts_pnl.add(flow_pnl);
			// Experiment ordering options
			JRadioButton order_exps_by_name_radio =  new JRadioButton("Order experiments by name");
			JRadioButton order_exps_by_expid_radio =  new JRadioButton("Order experiments by creation date/time");
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(order_exps_by_name_radio);
			flow_pnl.add(order_exps_by_expid_radio);
			flow_pnl.setBorder(new EtchedBorder());
			ButtonGroup bg = new ButtonGroup();
			bg.add(order_exps_by_name_radio);
			bg.add(order_exps_by_expid_radio);
			order_exps_by_name_radio.setSelected(orderExpsByName);
			order_exps_by_expid_radio.setSelected(!orderExpsByName);
			opts_pnl.add(flow_pnl);
			// Hyb ordering options
			JRadioButton order_hybs_by_name_radio =  new JRadioButton("Order hybridizations by name");
			JRadioButton order_hybs_by_hybid_radio =  new JRadioButton("Order hybridizations by creation date/time");
			flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flow_pnl.add(order_hybs_by_name_radio);
			flow_pnl.add(order_hybs_by_hybid_radio);
			flow_pnl.setBorder(new EtchedBorder());
			bg = new ButtonGroup();
			bg.add(order_hybs_by_name_radio);
			bg.add(order_hybs_by_hybid_radio);
			order_hybs_by_name_radio.setSelected(orderHybsByName);
			order_hybs_by_hybid_radio.setSelected(!orderHybsByName);
			opts_pnl.add(flow_pnl);

			int choice =
				JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(), opts_pnl,
						"Tree Options",JOptionPane.OK_CANCEL_OPTION);
			if (choice==JOptionPane.OK_OPTION) {
				displaySampleAndDyeInfoOnHybs = samples_on_hybs.isSelected();
				displayHybNameOnDatasets = hybs_on_dsets.isSelected();
				displaySampleAndDyeInfoOnDatasets = samples_on_dsets.isSelected();
				displayFilenameInRawDataDescriptions = files_on_dsets.isSelected();
				showDyeNames = show_dye_names.isSelected();
				orderExpsByName = order_exps_by_name_radio.isSelected();
				orderHybsByName = order_hybs_by_name_radio.isSelected();
				loadFromDatabase();
			}
		}
		else if (action=="ffimporter") {
			if (sel_exp_ids.size()==1) {
			long expid = sel_exp_ids.get(0);
			promptDoFFImport(expid);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
		else if (action=="ffimporter_usrgrp" || action=="ffimporter_usrgrp_exp") {
			DefaultMutableTreeNode owner_node =
				(DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
			String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();

			long expid =
				(action=="ffimporter_usrgrp_exp") ? 
					HTImporterWizard.getExpIdByUserGroup(null) :
				HTImporterWizard.getExpIdByUserGroup(user_grp_name);
			if(expid>=0){
				promptDoFFImport(expid);
			} else if (expid!= Integer.MIN_VALUE) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(), "Please select a valid experiment !");
			}
		}
		// Open the external analysis table of the selected experiment for editing
		else if (action.equals("import analysis results")) {
			if (sel_exp_ids.size()==1) {
				boolean have_write_privs =
					updateableExpIdsByName!=null && updateableExpIdsByName.values().containsAll(
							involved_exp_ids);
				String opts=have_write_privs ? "" : "-i-u-d";
				long expid = sel_exp_ids.get(0).longValue();
				TableEdit tbl = null;
				ArrayTrackTableManager tblMgr =
					ArrayTrackDesk.getSharedInstance().getTableManager();
				String schema_name = ArrayTrackDesk.getSharedInstance().getSchemaName();
				tbl = tblMgr.addTable(schema_name+".EXTERNAL_ANALYSIS",opts,true).getTable();
				tbl.setUpdateModeActive(true);

				String filter = "main.expid="+expid;
				tbl.setFilter(0,filter,filter);

				// Set default values of expid, userid and creation date columns
				for (int vcix=0; vcix<tbl.getColumnCount(); vcix++) {
					Field f = tbl.getField(vcix);
					if (f.fieldName().equals("EXPID")) {
						tbl.setInsertRowDefaultValue(vcix, new BigDecimal(expid));
					}
					else if (f.fieldName().equals("USERID")) {
						tbl.setInsertRowDefaultValue(vcix, Utils.escapeQuotes(
								ArrayTrackDesk.getSharedInstance().getUserNameUpper()));
					}
					else if (f.fieldName().equals("CREATION_DATE")) {
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						String today = sdf.format(new Date());
						java.sql.Date date = new java.sql.Date(Date.parse(today));
						tbl.setInsertRowDefaultValue(vcix, date);						
					}
				}
				
				// Hide the ANALYSISID and EXPID columns.
				// Iterate down the fields so as to get the highest-numbered one first, since
				// subsequent hiding will shift the column indices on columns to the right.
				
				for (int cix=tbl.getColumnCount()-1; cix>=0; cix--) {
					Field f = tbl.getField(cix);
					
					if (f.fieldName().equals("ANALYSISID")) {
						tbl.hideColumn(cix);
					}
					else if (f.fieldName().equals("EXPID")) {
						tbl.hideColumn(cix);
					}
				}
				
				
				tbl.launchQuery();
			}
		}
		else if (action.startsWith("batch import")) {
			if ( action.equals("batch import with selected grp")) {
				DefaultMutableTreeNode owner_node =
					(DefaultMutableTreeNode)getSelectionPath().getLastPathComponent();
				String user_grp_name = ((DatabaseItemTreeNode)owner_node).getExpOwner();
				
				new HTImporterWizard(user_grp_name,-1L);
			}
			else if ( action.equals("batch import with selected exp") ) {
				if (sel_exp_ids.size()==1) {
					long expid = sel_exp_ids.get(0).longValue();
					new HTImporterWizard(null,expid);
				}
			}
			else {
				new HTImporterWizard();
			}
		}
		else if (
			action=="metabtopathway" ||
				action=="metabtotoxlib" ) {
			if (sel_nmr_metab_urls.size()<1) return;
			try {
				URL metab_url = new URL(sel_nmr_metab_urls.get(0));
				BufferedReader br = new BufferedReader(new InputStreamReader(
						metab_url.openConnection().getInputStream()));
				ArrayList cmp_name_list = new ArrayList();
				String line = null;
				String tok = null;
				String delims = sel_nmr_metab_urls.get(0).endsWith(".csv") ?
						"," : "\t";
				while ( (line=br.readLine())!=null ) {
					line = line.trim();
					tok = null;
					if (line.startsWith("\"")) {
						line = line.substring(1);
						tok = line.substring(0,line.indexOf("\""));
					} else {
						StringTokenizer tkr = new StringTokenizer(line,delims);
						if (tkr.hasMoreTokens())  {
							tok = tkr.nextToken();
						}
					}
					if (tok==null) continue; // no compound name on this line
					tok = tok.trim();
					if (tok.endsWith("*")) { // change cpd name to remove trailing *
						tok = tok.substring(0,tok.length()-1);
					}
					cmp_name_list.add(tok);
				}
				String sql = "select compound_cas from compound_chenomx where compound_name in ("+
					quotedSqlStringList(cmp_name_list)+")";
				if (ArrayTrackDesk.getSharedInstance().getMetabConnection()!=null) {
					Set cas_set = Utils.getStringSetFromSql(sql, 500,
							ArrayTrackDesk.getSharedInstance().getMetabConnection());
					if (action=="metabtopathway") {
						LibraryTableAction lta =
							new LibraryTableAction(
									false,
									ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
									LibraryTableAction.PATHWAY_LIB,
									false);
						lta.doSearch("COMPOUND_CAS", cas_set);
					} else {
						ToxPredLibTableAction ps = new ToxPredLibTableAction(false,
								ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
								"tox");
						ps.doSearch("COMPOUND_CAS", cas_set);
					}
				}
			} catch (MalformedURLException mue) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"URL Error:\n"+mue.getMessage(),"URL Error",JOptionPane.ERROR_MESSAGE);			
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Reading file error:\n"+ioe.getMessage(),"Reading Error",JOptionPane.ERROR_MESSAGE);			
			} catch (SQLException sqle) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"Metab Connection error:\n"+sqle.getMessage(),"Metab Connection Error",JOptionPane.ERROR_MESSAGE);			
			}
		}
		else if (
				action=="exportnmrdatatohca" ||
				action=="exportnmrdatatopca" ||					
				action=="exportnmrdatatokmeans") {
			if (sel_nmr_spect_urls.size()<1 && sel_nmr_metab_urls.size()<1) return;
			try {
				for (int i=0; i<sel_nmr_spect_urls.size(); i++) {
					if (action=="exportnmrdatatohca") {
						ArrayTrackDesk.getSharedInstance().doHCA(new URL(sel_nmr_spect_urls.get(i)));
					}
					else if (action=="exportnmrdatatopca"){
						ArrayTrackDesk.getSharedInstance().doPCA(new URL(sel_nmr_spect_urls.get(i)));
					} 
					else if (action=="exportnmrdatatokmeans"){
						ArrayTrackDesk.getSharedInstance().doKmeans(new URL(sel_nmr_spect_urls.get(i)));
					}
				}
				for (int i=0; i<sel_nmr_metab_urls.size(); i++) {
					if (action=="exportnmrdatatohca") {
						ArrayTrackDesk.getSharedInstance().doHCA(new URL(sel_nmr_metab_urls.get(i)));
					}
					else if (action=="exportnmrdatatopca"){
						ArrayTrackDesk.getSharedInstance().doPCA(new URL(sel_nmr_metab_urls.get(i)));
					}
					else if (action=="exportnmrdatatokmeans"){
						ArrayTrackDesk.getSharedInstance().doKmeans(new URL(sel_nmr_metab_urls.get(i)));
					}
				}
			} catch (MalformedURLException mue) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"URL Error:\n"+mue.getMessage(),"URL Error",JOptionPane.ERROR_MESSAGE);			
			}
		}
		else if (
				action=="exportmsdatatohca" ||
				action=="exportmsdatatopca" ||					
				action=="exportmsdatatokmeans") {
			if (sel_ms_data_urls.size()<1 && sel_ms_data_urls.size()<1) return;
			try {
				for (int i=0; i<sel_ms_data_urls.size(); i++) {
					if (action=="exportmsdatatohca") {
						ArrayTrackDesk.getSharedInstance().doHCA(new URL(sel_ms_data_urls.get(i)));
					}
					else if (action=="exportmsdatatopca"){
						ArrayTrackDesk.getSharedInstance().doPCA(new URL(sel_ms_data_urls.get(i)));
					} 
					else if (action=="exportmsdatatokmeans"){
						ArrayTrackDesk.getSharedInstance().doKmeans(new URL(sel_ms_data_urls.get(i)));
					}
				}
			} catch (MalformedURLException mue) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
						"URL Error:\n"+mue.getMessage(),"URL Error",JOptionPane.ERROR_MESSAGE);			
			}
		}
		else if (action=="get unique id list") {
			JInternalFrame uniFrame = new JInternalFrame(
					"UniqueID ",
					true,
					true,
					true,
					true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(uniFrame);
			new UniqueID(uniFrame);
			
		}
		else if (action=="flag converter"){
			JInternalFrame sfFrame = new JInternalFrame(
					"Convert Agilent Flag ",
					true,
					true,
					true,
					true);
			 ArrayTrackDesk.getSharedInstance().getDesktopPane().add(sfFrame);
			 ArrayTrackDesk.getSharedInstance().toFront();
			 new CombineAgilentFlag(sfFrame);
		}
		else if (action=="split file") {
			SplitFilePanel sfp = new SplitFilePanel();
			JInternalFrame sfFrame = new JInternalFrame(
					"Split File ",
					true,
					true,
					true,
					true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(sfFrame);
			sfFrame.getContentPane().setLayout(new BorderLayout());
			sfFrame.getContentPane().add(sfp, BorderLayout.CENTER);
			sfFrame.setSize(new Dimension(500,500));
			sfFrame.setVisible(true);
			sfFrame.validate();
			sfFrame.show();
		}
		else if (action=="combine files") {
			JInternalFrame combineFrame = new JInternalFrame(
					"Merge Tables ",
					true,
					true,
					true,
					true);
			ArrayTrackDesk.getSharedInstance().getDesktopPane().add(combineFrame);
			ArrayTrackDesk.getSharedInstance().toFront();
			new CombineFiles(combineFrame);
			
		}
	}

}
