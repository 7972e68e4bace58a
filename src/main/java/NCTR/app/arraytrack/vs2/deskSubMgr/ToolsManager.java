/*
 * Opens the desktop's analysis and viewer windows for chosen data sets: scatter, virtual-array,
 * rank-intensity and p-value plots, quality panels, gene search, clustering and classification
 * front ends, two-way ANOVA, t-test, and expression-data tables. Plot viewers are recorded in one
 * static registry shared by every instance and dropped when their frame closes. Spot selections
 * from a gene search or a data table are pushed to the registered viewers through that registry.
 * Batches of new frames go through a tiling routine sized from the parent frame; single panels are
 * packed into one internal frame on the shared desktop pane. Clustering requests reuse the static
 * frames held by AppFrame when they exist and otherwise create new ones.
 */
package NCTR.app.arraytrack.vs2.deskSubMgr;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.GeneBarChartInternalFrame;
import NCTR.app.arraytrack.vs2.GeneSearchPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.MixedArrayTypesException;
import NCTR.app.arraytrack.vs2.PostProcessedSQL;
import NCTR.app.arraytrack.vs2.QCPanel;
import NCTR.app.arraytrack.vs2.QFPanel;
import NCTR.app.arraytrack.vs2.SpotGeneIds;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.WideDataSQLFactory;
import NCTR.app.arraytrack.vs2.analysis.ISignificanceTestResult;
import NCTR.app.arraytrack.vs2.analysis.PVal;
import NCTR.app.arraytrack.vs2.analysis.PValuePlot;
import NCTR.app.arraytrack.vs2.analysis.SignificanceTestResults;
import NCTR.app.arraytrack.vs2.analysis.TTestPanel;
import NCTR.app.arraytrack.vs2.analysis.classification.SVMAnalysisInterface;
import NCTR.app.arraytrack.vs2.analysis.classification.knn.ClassificationFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame;
import NCTR.app.arraytrack.vs2.analysis.clustering.AppFrame.NameOfMethod;
import NCTR.app.arraytrack.vs2.analysis.clustering.DataObjForKmeansBarchart;
import NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVALaunchPanel;
import NCTR.app.arraytrack.vs2.cdisc.HybObsMatcher;
import NCTR.app.arraytrack.vs2.viewers.ArrayDataScatterPlot;
import NCTR.app.arraytrack.vs2.viewers.CrossDataSetScatterPlot;
import NCTR.app.arraytrack.vs2.viewers.IArrayDataView;
import NCTR.app.arraytrack.vs2.viewers.RankIntensityPlotPanel;
import NCTR.app.arraytrack.vs2.viewers.VirtualArrayImage;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.Pair;
import NCTR.util.math.Common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ToolsManager {
  /** List of all open ArrayDataViewer tool internal frames in the ArrayTrackDesk */
  protected static List<IArrayDataView> openArrayDataViewers = new ArrayList<IArrayDataView>();
  /**
   * Owner of every dialog shown here, and the source of the width and height used when tiling
   * frames.
   */
  private JFrame parentFrame;
  /**
   * Used to build expression-data tables and to open the fresh connection for the spot
   * spreadsheet.
   */
  private ConnectAbility connectAbility;
  public ToolsManager(JFrame parent, ConnectAbility connAbility) {
    parentFrame = parent;
    this.connectAbility = connAbility;
  }
  /**
   * Adds the viewer to the shared registry and removes it again on the frame's internalFrameClosed
   * event, so the registry holds a viewer only while its frame is open. The viewer is removed by
   * equals, so registering the same viewer twice leaves one entry after a single close.
   */
  public void registerViewer(final IArrayDataView vwr, JInternalFrame fr) {
    openArrayDataViewers.add(vwr);
    fr.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosed(InternalFrameEvent ife) {
        openArrayDataViewers.remove(vwr);
      }
    });
  }
  /**
   * Show a viewer for the data.
   */
  public void showBarChartForData(ArrayData[] array_datas) {
    // The modeless message window stays up only while the chart frame is constructed and is
    // disposed right after.
    Window loading_splash_window = Utils.showModelessMessageWindow(parentFrame, "Loading chart...");
    new GeneBarChartInternalFrame();
    loading_splash_window.dispose();
  }
  /**
   * Show a ScatterPlot panel for the data set.
   * @param plot_style the plot style passed on to the ArrayDataScatterPlot.
   */
  public List showScatterPlotsForData(ArrayData[] array_datas, String plot_style) {
    // Returned even when array_datas is null, so callers always get a list, possibly empty.
    List new_splots = new ArrayList();
    if (array_datas != null) {
      List frames_to_tile = new ArrayList(array_datas.length);
      for (int ix=0; ix<array_datas.length; ix++) {
        ArrayData adata = array_datas[ix];
        if (adata != null) {
          // A scatter plot needs a second channel; each single-channel data set gets its own error
          // dialog and is left out, while the remaining data sets still get plots.
          if (!adata.hasChannel(2)) {
            JOptionPane.showMessageDialog(parentFrame, "Scatterplot requested on single channel data: skipping.", "Skipping Dataset", JOptionPane.ERROR_MESSAGE);
          } else {
            JInternalFrame fr = new JInternalFrame("Scatter Plot for "+adata.dataSetName(), true, true, true, true);
            ArrayDataScatterPlot splot = new ArrayDataScatterPlot(adata, plot_style, null);
            fr.getContentPane().add(splot, BorderLayout.CENTER);
            splot.setPreferredSize(new Dimension(500,500));
            fr.setFrameIcon(ImageIcons.getScatterPlotIcon());
            fr.pack();
            frames_to_tile.add(fr);
            new_splots.add(splot);
            // Registered so the plot can receive spot highlights from gene searches and data
            // tables.
            registerViewer(splot, fr);
          }
        }
      }
      // Tiled once after the loop so all new plots are laid out together; if every entry was
      // skipped the list is empty and nothing is placed.
      showFramesTiled(frames_to_tile);
      return new_splots;
    }
    return new_splots;
  }
  /**
   * Show a VirtualArrayImage panel for each data set.
   */
  public List showVirtualArrayImagesForData(ArrayData[] array_datas) {
    // Capacity falls back to zero for a null array so an empty list is still returned.
    List new_va_viewers = new ArrayList(array_datas != null ? array_datas.length : 0);
    if (array_datas != null) {
      List frames_to_tile = new ArrayList(array_datas.length);
      for (int ix=0; ix<array_datas.length; ix++) {
        ArrayData adata = array_datas[ix];
        if (adata != null) {
          JInternalFrame fr = new JInternalFrame("Virtual Array Image for "+adata.dataSetName(), true, true, true, true);
          VirtualArrayImage vaimg = new VirtualArrayImage(adata);
          fr.getContentPane().add(new JScrollPane(vaimg), BorderLayout.CENTER);
          // The image's own tool panel and menu bar are attached to the frame, while the image
          // itself scrolls in the centre.
          fr.getContentPane().add(vaimg.getToolPanel(), BorderLayout.NORTH);
          fr.setJMenuBar(vaimg.getMenuBar());
          fr.pack();
          frames_to_tile.add(fr);
          new_va_viewers.add(vaimg);
          registerViewer(vaimg, fr);
        }
      }
      showFramesTiled(frames_to_tile);
      return new_va_viewers;
    }
    return new_va_viewers;
  }
  /**
   * Show a rank intensity plot for the data set.
   */
  public void showRankIntensityPlotsForData(ArrayData[] array_datas) {
    if (array_datas != null) {
      List frames_to_tile = new ArrayList(array_datas.length);
      for (int ix=0; ix<array_datas.length; ix++) {
        ArrayData adata = array_datas[ix];
        if (adata != null) {
          JInternalFrame fr = new JInternalFrame("Rank-Intensity Plot for "+adata.dataSetName(), true, true, true, true);
          RankIntensityPlotPanel ri_plot = new RankIntensityPlotPanel();
          // Each plot gets a one-element array, so one rank-intensity plot is built per data set
          // rather than one combined plot.
          ri_plot.setData(new ArrayData[] {adata}, null, null);
          fr.getContentPane().add(new JScrollPane(ri_plot), BorderLayout.CENTER);
          fr.pack();
          frames_to_tile.add(fr);
          registerViewer(ri_plot, fr);
        }
      }
      showFramesTiled(frames_to_tile);
    }
  }
  /**
   * Show a scatterplot between two arraydata objects.
   */
  public void showCrossDataSetScatterPlot(ArrayData[] array_datas) {
    // Fails fast before any frame is built; for example a three-element array throws here.
    if (array_datas == null || array_datas.length != 2) {
      throw new IllegalArgumentException("Cross data scatterplot expects exactly two array data sets");
    }
    // The frame is created before the try, but it is added to the desktop only if the plot
    // constructor succeeds.
    JInternalFrame fr = new JInternalFrame(array_datas[0].dataSetName()+" vs. "+array_datas[1].dataSetName(), true, true, true, true);
    try {
      // An IllegalArgumentException from this constructor is reported to the user as an array type
      // mismatch rather than propagated.
      CrossDataSetScatterPlot splot = new CrossDataSetScatterPlot(array_datas[0], array_datas[1], null);
      fr.getContentPane().add(splot, BorderLayout.CENTER);
      registerViewer(splot, fr);
      // No pack is needed since showFramesTiled reshapes the frame to its tile size.
      showFramesTiled(Collections.singletonList(fr));
    } catch (IllegalArgumentException iae) {
      JOptionPane.showMessageDialog(parentFrame, "Datasets must have the same array type in the mixed scatterplot.", "Array Type Mismatch", JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Each element of sel_ard_ids must be a Long, since it is cast directly; one panel and frame is
   * built per id, and each panel starts its load asynchronously before its frame is shown.
   */
  public void showQualityControlPanelsForRawDataSets(List sel_ard_ids, boolean check_file_data_vs_database_data) {
    // An empty id list produces no frames, and the tiling call then places nothing.
    List frames_to_tile = new ArrayList(sel_ard_ids.size());
    for (Iterator ard_it=sel_ard_ids.iterator(); ard_it.hasNext();) {
      QCPanel qc_panel = new QCPanel();
      // The flag is set before the asynchronous load is started.
      qc_panel.setCheckFileDataVsDatabaseData(check_file_data_vs_database_data);
      qc_panel.loadDataAsync((Long)ard_it.next(), null);
      JInternalFrame fr = new JInternalFrame("Quality Control", true, true, true, true);
      fr.getContentPane().add(qc_panel.getToolBar(), BorderLayout.NORTH);
      fr.getContentPane().add(qc_panel, BorderLayout.CENTER);
      fr.setFrameIcon(ImageIcons.getQualityControlIcon());
      fr.pack();
      frames_to_tile.add(fr);
    }
    showFramesTiled(frames_to_tile);
  }
  /**
   * One quality-filtering panel per id, each element cast to Long; these frames are not registered
   * as viewers.
   */
  public void showQualityFilteringPanelsForRawDataSets(List sel_ard_ids) {
    List frames_to_tile = new ArrayList(sel_ard_ids.size());
    for (Iterator ard_it=sel_ard_ids.iterator(); ard_it.hasNext();) {
      QFPanel qf_panel = new QFPanel((Long)ard_it.next());
      JInternalFrame fr = new JInternalFrame("Quality Filtering", true, true, true, true);
      fr.getContentPane().add(qf_panel, BorderLayout.CENTER);
      fr.setFrameIcon(ImageIcons.getQualityFilteringIcon());
      fr.pack();
      frames_to_tile.add(fr);
    }
    showFramesTiled(frames_to_tile);
  }
  /**
   * Show p-value plot for the data set.
   */
  public void showPValuePlotsForData(ArrayData[] array_datas) {
    if (array_datas != null) {
      List frames_to_tile = new ArrayList(array_datas.length);
      for (int ix=0; ix<array_datas.length; ix++) {
        ArrayData adata = array_datas[ix];
        if (adata != null && adata.hasPValues()) {
          // The data set's gene id type decides which SpotGeneIds field receives each spot's gene
          // id string.
          String geneid_type = adata.geneIdsType();
          // A set is used, so PVal objects that are equal collapse to one entry; spots are walked
          // from the last index down to zero.
          Set pvals = new HashSet(adata.numSpots());
          for (int i=adata.numSpots()-1; i>=0; i--) {
            SpotGeneIds spot_gene_ids = new SpotGeneIds();
            spot_gene_ids.spotId = adata.spotId(i);
            String geneid_str = adata.geneId(i);
            if (geneid_type != null) {
              if (geneid_type.equals("GENEBANKACC")) spot_gene_ids.genBankAcc = geneid_str;
              else if (geneid_type.equals("GEN_ID_MFR")) spot_gene_ids.geneIdMfr = geneid_str;
              else if (geneid_type.equals("LOCUSID")) {
                if (geneid_str != null && geneid_str.trim().length()>0) {
                  spot_gene_ids.locusId = Long.parseLong(geneid_str.trim());
                }
              }
              else if (geneid_type.equals("UNIGENEID")) spot_gene_ids.unigeneId = geneid_str;
              else if (geneid_type.equals("GENENAME")) spot_gene_ids.genename = geneid_str;
              else if (geneid_type.equals("CLONEID")) spot_gene_ids.cloneId = geneid_str;
              else throw new RuntimeException("Programming Error: Unrecognized gene id type : "+geneid_type);
            } else {
              // With no gene id type the raw string is kept in otherId.
              spot_gene_ids.otherId = geneid_str;
            }
            float pval = adata.pValue(i);
            // Only finite p-values are plotted, so a spot whose value fails Common.isFiniteNum is
            // left out while its ids are discarded.
            if (Common.isFiniteNum(pval)) {
              pvals.add(new PVal(pval, spot_gene_ids));
            }
          }
          // The plot frames are not registered, so spot highlights never reach them.
          PValuePlot pv_plot = new PValuePlot(pvals, null, null, null, null, null);
          JInternalFrame fr = new JInternalFrame("P-Value Plot for "+adata.dataSetName(), true, true, true, true);
          fr.getContentPane().add(new JScrollPane(pv_plot), BorderLayout.CENTER);
          fr.pack();
          frames_to_tile.add(fr);
        } else if (adata != null) {
          // we have data but no p-values, so just print out a message here.
          System.err.println("Warning: no p-values available for data set "+adata.dataSetName());
        }
      }
      showFramesTiled(frames_to_tile);
    }
  }
  /**
   * Builds a gene search for the viewer's array type and adds a check box to the panel's extra
   * options area, laid out vertically.
   */
  public void doGeneSearchInArrayDataViewer(final IArrayDataView vwr) {
    final GeneSearchPanel gene_search_panel = new GeneSearchPanel(vwr.getArrayType());
    JPanel option_panel = gene_search_panel.getExtraOptionsPanel();
    option_panel.setLayout(new BoxLayout(option_panel, BoxLayout.Y_AXIS));
    final JCheckBox search_all_open_views_check = new JCheckBox("Search all open views of same array type");
    search_all_open_views_check.setSelected(false);
    option_panel.add(search_all_open_views_check);
    gene_search_panel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        Map geneid_to_spot_id = gene_search_panel.getGeneIdToSpotIdMap();
        // Only the spot ids matter here, so the map values are copied into a set; duplicates
        // across genes collapse.
        Set spot_ids = new HashSet(geneid_to_spot_id.values());
        // hilite in current viewer
        vwr.hilightSpotIds(spot_ids);
        if (search_all_open_views_check.isSelected()) {
          // Passing vwr as the excluded view keeps the current viewer from being highlighted a
          // second time.
          selectSpotsInArrayDataViewers(spot_ids, vwr.getArrayType(), vwr);
        }
      }
    });
    // The frame is packed first and then forced to 400 by 500, so the explicit size wins.
    JInternalFrame ifr = showComponentInFrame(gene_search_panel, "Gene Search - "+vwr.getArrayType());
    ifr.setSize(new Dimension(400,500));
  }

  /**
   * A null URL does nothing.
   */
  public void doHCA(URL file_url) {
  	if (file_url != null) {
    AppFrame.openUrlFileToHCA(file_url);
  	}

  }

  //add for HCA program arguments file selected from ArrayTrack trees
  public void doHCA(File f, int row_label_col_num, int[] data_col_nums) {
  	if (f != null)
  	{
    if (AppFrame.m_Frame != null)
    {
			// The column arguments are passed through unchanged, so their meaning is whatever
			// LoadDataFile expects.
			AppFrame.m_Frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums);
			AppFrame.m_Frame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_Frame.toFront();
    }else
		{
			AppFrame frame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.HCA_BY_DATASETS);
			frame.LoadDataFile(f.getPath(),row_label_col_num,data_col_nums);
		}
    }
  }
//add for HCA program arguments file selected from ArrayTrack trees
  public void doHCA(File f, int row_label_col_num, int[] data_col_nums, List<List<String>> grp_col_names_) {
    // Converts the list of group name lists into a raw List array with the same order; a null
    // argument stays null so the loader gets no groups.
    List[] grp_col_names = (grp_col_names_ != null ? new List[grp_col_names_.size()] : null);
    if (grp_col_names_ != null) {
      grp_col_names_.toArray(grp_col_names);
    }
  	if (f != null)
  	{
    if (AppFrame.m_Frame != null)
    {
			AppFrame.m_Frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names);
			AppFrame.m_Frame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_Frame.toFront();
    }else
		{
			AppFrame frame = new AppFrame(ImageIcons.getATIcon().getImage());
			frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names);
		}
    }
  }
  
  /**
   * Without a file, the reused or new clustering frame opens its own file chooser through
   * openFile.
   */
  public void doHCA() {
    if (AppFrame.m_Frame != null)
    {
			AppFrame.m_Frame.openFile();
			AppFrame.m_Frame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_Frame.toFront();
    } else {
      (new AppFrame(ImageIcons.getATIcon().getImage())).openFile();
    }
  }

  /**
   * Same reuse pattern as doHCA, but keyed on AppFrame.m_PCAFrame and creating a new frame in PCA
   * mode.
   */
  public void doPCA() {
    if (AppFrame.m_PCAFrame != null)
    {
			AppFrame.m_PCAFrame.openFile();
			AppFrame.m_PCAFrame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_PCAFrame.toFront();
    } else {
      (new AppFrame(ImageIcons.getATIcon().getImage(),
                    NameOfMethod.PCA)).openFile();
    }
  }
  /**
   * Same reuse pattern, keyed on AppFrame.m_KmeansFrame and creating a new frame in k-means mode.
   */
  public void doKmeans() {
    if (AppFrame.m_KmeansFrame != null)
    {
			AppFrame.m_KmeansFrame.openFile();
			AppFrame.m_KmeansFrame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_KmeansFrame.toFront();
    } else {
      (new AppFrame(ImageIcons.getATIcon().getImage(),
                    NameOfMethod.KMEANS)).openFile();
    }
  }
  /**
   * A null URL does nothing.
   */
  public void doKmeans(URL file_url) {
  	if (file_url != null) {
    AppFrame.openUrlFileToKMEANS(file_url);
  	}

  }
//add for KMEANS program arguments file selected from ArrayTrack trees
  public void doKmeans(File f, int row_label_col_num, int[] data_col_nums, List<List<String>> grp_col_names_) {
    List[] grp_col_names = (grp_col_names_ != null ? new List[grp_col_names_.size()] : null);
    if (grp_col_names_ != null) {
      grp_col_names_.toArray(grp_col_names);
    }
  	if (f != null)
  	{
    if (AppFrame.m_KmeansFrame != null)
    {
			AppFrame.m_KmeansFrame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names);
			AppFrame.m_KmeansFrame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_KmeansFrame.toFront();
    }else
		{
			AppFrame frame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.KMEANS);
			frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums,grp_col_names );
		}
  	}
  }
  
  /**
   * Same as the four-argument form, but also forwards the bar chart data object to LoadDataFile in
   * both branches.
   */
  public void doKmeans(File f, int row_label_col_num, int[] data_col_nums, List<List<String>> grp_col_names_, DataObjForKmeansBarchart dataBarchart) {
    List[] grp_col_names = (grp_col_names_ != null ? new List[grp_col_names_.size()] : null);
    if (grp_col_names_ != null) {
      grp_col_names_.toArray(grp_col_names);
    }
  	if (f != null)
  	{
    if (AppFrame.m_KmeansFrame != null)
    {
			AppFrame.m_KmeansFrame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names, dataBarchart);
			AppFrame.m_KmeansFrame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_KmeansFrame.toFront();
    }else
		{
			AppFrame frame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.KMEANS);
			frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums,grp_col_names, dataBarchart);
		}
  	}
  }

  /**
   * Delegates with null group names, which the callee keeps as a null array.
   */
  public void doKmeans(File f, int row_label_col_num, int[] data_col_nums) {
    doKmeans(f, row_label_col_num, data_col_nums, null);
  }
//add for PCA program arguments file selected from ArrayTrack trees
  public void doPCA(File f, int row_label_col_num, int[] data_col_nums, List<List<String>> grp_col_names_) {
    List[] grp_col_names = (grp_col_names_ != null ? new List[grp_col_names_.size()] : null);
    if (grp_col_names_ != null) {
      grp_col_names_.toArray(grp_col_names);
    }
  	if (f != null)
  	{
    if (AppFrame.m_PCAFrame != null)
    {
			AppFrame.m_PCAFrame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names);
			AppFrame.m_PCAFrame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_PCAFrame.toFront();
    }
    else
    {
			AppFrame frame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.PCA);
			frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names);
		}
  	}
  }
  
  /**
   * Same as the four-argument form, adding the data set descriptors to the loader call.
   */
  public void doPCA(File f, int row_label_col_num, int[] data_col_nums, List<List<String>> grp_col_names_, List<DbDataSetDescr> dset) {
    List[] grp_col_names = (grp_col_names_ != null ? new List[grp_col_names_.size()] : null);
    if (grp_col_names_ != null) {
      grp_col_names_.toArray(grp_col_names);
    }
  	if (f != null)
  	{
    if (AppFrame.m_PCAFrame != null)
    {
			AppFrame.m_PCAFrame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names, dset);
			AppFrame.m_PCAFrame.setState(java.awt.Frame.NORMAL);
			AppFrame.m_PCAFrame.toFront();
    }
    else
    {
			AppFrame frame = new AppFrame(ImageIcons.getATIcon().getImage(), NameOfMethod.PCA);
			frame.LoadDataFile(f.getPath(), row_label_col_num, data_col_nums, grp_col_names, dset);
		}
  	}
  }
  
  public void doPCA(URL file_url) {
  	if (file_url != null) {
    AppFrame.openUrlFileToPCA(file_url);
  	}

  }
  
  /**
   * Delegates to the SVM interface's static accessor.
   */
  public void doSVM() {
		SVMAnalysisInterface.getSVMInterface();
	}
  /**
   * Passes the file and column choices straight to the SVM interface's static setter.
   */
  public void doSVM(File f, int row_label_col_num, int[] data_col_nums) {
		SVMAnalysisInterface.setModelDataFromArrayTrack(f,row_label_col_num,data_col_nums);
		}
	
  /**
   * Dispatches on the command string; cmd is dereferenced first, so it must not be null.
   */
  public void doCmd(File f, int row_label_col_num, int[] data_col_nums, DataObjForKmeansBarchart dataForBarchart, List<DbDataSetDescr> dset, String cmd)
  {
    // Compared against the enum constant's toString, while the other commands are literal strings.
    if (cmd.equals(NameOfMethod.HCA_BY_DATASETS.toString())) {
      doHCA(f, row_label_col_num, data_col_nums);
    } else if (cmd.equals("PCA")) {
      // PCA and k-means are started without group names; PCA gets the descriptors and k-means gets
      // the bar chart data.
      doPCA(f, row_label_col_num, data_col_nums, null, dset);
    } else if (cmd.equals("KMEANS")) {
      doKmeans(f, row_label_col_num, data_col_nums,null, dataForBarchart);
    } else if (cmd.equals("SVM_CUSTOM")) {
      // Routed through the shared desk instance rather than this object's own doSVM.
      ArrayTrackDesk.getSharedInstance().doSVM(f, row_label_col_num, data_col_nums);
    } else {
      // Any unmatched command is handed to the classification frame together with the file, so the
      // string acts as the classification method name there.
      ClassificationFrame.dataFromArrayTrack(f, row_label_col_num, data_col_nums, cmd);
    }
  }
  /**
   * Validates the selection, warns about shared hybridizations, then shows the group assignment
   * panel in a new desktop frame.
   */
  public void doTwowayANOVA(List<DbDataSetDescr> sel_dset_descrs) {
    // Null and empty selections both end with an information dialog and no frame.
    if (sel_dset_descrs == null || sel_dset_descrs.size() == 0) {
      JOptionPane.showMessageDialog(parentFrame, "First choose datasets from the tree on the left!", "Choose Datasets", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    try {
      // first check for any common hybridizations among the datasets.
      boolean common_hyb_found = false;
      Set<Long> hyb_ids = new HashSet<Long>();
      // Detects a repeated hybridization id with one pass over a set: for ids 5, 7, 5 the third
      // descriptor hits and the loop stops.
      for (DbDataSetDescr dset: sel_dset_descrs) {
        if (hyb_ids.contains(dset.hybId())) {
          common_hyb_found = true;
          break;
        }
        hyb_ids.add(dset.hybId());
      }
      if (common_hyb_found) {
        int proceed
          = JOptionPane.showConfirmDialog(parentFrame, "Two or more of the selected datasets have the same hybridization.\n"
                                                     + "If this was on purpose, be aware that the current groups chooser\n"
                                                     + "must assign these into the same group (if any), since selections\n"
                                                     + "are done based on the hybridization information alone.\n"
                                                     + "Do you want to proceed?", "Common Hybridization Found", JOptionPane.YES_NO_CANCEL_OPTION);
        // Any answer other than Yes, including No, Cancel or closing the dialog, abandons the
        // launch.
        if (proceed != JOptionPane.YES_OPTION) {
          return;
        }
      }
      TwowayANOVALaunchPanel twowayANOVA_pnl = new TwowayANOVALaunchPanel(sel_dset_descrs);
      JInternalFrame ifr = new JInternalFrame("Select Dataset Group Assignments for Two-way ANOVA", true, true, true, true);
      ifr.getContentPane().add(twowayANOVA_pnl, BorderLayout.CENTER);
      JMenuBar mb = twowayANOVA_pnl.getMenuBar();
      ifr.getRootPane().setJMenuBar(mb);
      ifr.pack();
      // Added directly to the desktop pane rather than tiled, so the frame keeps its packed size
      // and default position.
      ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
      ifr.setVisible(true);
    } catch (SQLException se) {
      se.printStackTrace();
      JOptionPane.showMessageDialog(parentFrame, "Error querying for hybridization information:\n" + se.getMessage(), "Error During Query", JOptionPane.ERROR_MESSAGE);
      return;
    } catch (HybObsMatcher.NoSampleIdFoundException nsife) {
      nsife.printStackTrace();
      JOptionPane.showMessageDialog(parentFrame, "No sample identifiers were found for the selected hybridizations.", "No Sample Id's", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
  }
  public void doTTest(List<DbDataSetDescr> db_dset_descrs, boolean prompt_for_src_data_options) {
    try {
      // Defaults are computed from the descriptors before any prompt, so they are also what is
      // used when no prompt is shown.
      Map<String, Object> default_opts = WideDataSQLFactory.getSimpleExpressionDataOutputOptions(db_dset_descrs);
      Pair<List<DbDataSetDescr>,Map<String,Object>> dsets_and_opts = null;
      if (prompt_for_src_data_options) {
        // The prompt may return null, which the check below treats as doing nothing.
        dsets_and_opts = WideDataSQLFactory.promptGetDataSetsAndOptions(default_opts, db_dset_descrs, false);
      } else {
        // Without prompting, the incoming descriptors and defaults are paired unchanged.
        dsets_and_opts = Pair.make(db_dset_descrs, default_opts);
      }
      if (dsets_and_opts != null) {
        TTestPanel tt_pnl = new TTestPanel(parentFrame, dsets_and_opts.fst(), dsets_and_opts.snd());
        showComponentInFrame(tt_pnl, "T Test");
      }
    } catch (MixedArrayTypesException mae) {
      JOptionPane.showMessageDialog(parentFrame, "Note: Currently the datasets must share a common array type for the T-Test.", "Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(parentFrame, "Error creating T-Test panel: "+e, "Error Creating T-Test", JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Find open array data viewers of the same array type and select the
   * specified spot ids.
   * @param array_type (optional) use this to filter only the same array type.
   * spot ids in other arrays that happen to be the same will very likely not
   * select the correct spot.  Pass null for this parameter to not filter by array type
   * (i.e. useful for spotid tables from GEO, for which each platform has a
   * unique set of spotids).
   * @param exclude_view (optional) A viewer that should not have its selection
   * updated, such as the one that were the items are selected.  Pass null to
   * update all open viewers.
   */
  public void selectSpotsInArrayDataViewers(Set<Long> spot_ids, String array_type, Object exclude_view) {
    // Only the set is required; array_type and exclude_view may each be null.
    if (spot_ids == null) {
      throw new IllegalArgumentException("spot_ids set is required");
    }
    // With a type, a filtered copy is iterated; with null, the shared registry itself is walked.
    List<IArrayDataView> viewers = (array_type != null ? getOpenArrayDataViewers(array_type) : openArrayDataViewers);
    for (IArrayDataView vwr: viewers) {
      // Exclusion is by reference identity, so only the exact excluded object is skipped.
      if (vwr != exclude_view) {
        vwr.hilightSpotIds(spot_ids);
      }
    }
  }

  
  /**
   * Builds an expression-data TableEdit for the descriptors and options and adds a Spots menu and
   * a gene list toolbar button; it does not run the query, which callers do with launchQuery.
   */
  private TableEdit createWideDataTableEdit(List<DbDataSetDescr> dataset_descrs, Map<String,Object> options)
    throws SQLException, NumberFormatException, MixedArrayTypesException
  {
    WideDataSQLFactory qry_factory = new WideDataSQLFactory(options);
    // The factory turns the descriptors into a query plus column names; options with bad numbers
    // or descriptors of mixed array types surface as the declared exceptions.
    PostProcessedSQL pp_sql = qry_factory.sqlQueryForDataSetDescrs(dataset_descrs);
    final TableEdit te
      = new TableEdit(
          pp_sql.getQuery(),
          pp_sql.getColumnNames(),
          "Expression Data for "+dataset_descrs+" Data Sets",
          null, null,
          1423,
          5000, connectAbility);
    // The menu bar belongs to the table, so the Spots menu appears wherever the table's menu bar
    // is installed.
    JMenuBar mb = te.getMenuBar();
    JMenu spot_menu = new JMenu("Spots");
    mb.add(spot_menu);
    JMenuItem mark_selected_in_viewers_mi = new JMenuItem("Mark selected spots in open viewers", ImageIcons.getViewerIcon());
    spot_menu.add(mark_selected_in_viewers_mi);
    mark_selected_in_viewers_mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        IntVector data_rixs = te.getSelectedDataRowIndexes();
        DatabaseTableModel mdl = te.getModel();
        // The SPOTID column is looked up case-insensitively; if it is missing, or no rows are
        // selected, the action does nothing.
        int spot_mcix = mdl.getColumnIndexIgnoreCase("SPOTID");
        if (data_rixs.size() > 0 && spot_mcix != -1) {
          Set<Long> spot_ids = new HashSet<Long>();
          for (int i=data_rixs.size()-1; i>=0; i--) {
            // Spot ids come back from the model as BigDecimal and are narrowed to Long; null cells
            // are skipped.
            BigDecimal spot_id = (BigDecimal)mdl.getValueAt(data_rixs.get(i), spot_mcix);
            if (spot_id != null) spot_ids.add(new Long(spot_id.longValue()));
          }
          // mark the spots in all open array views, regardless of array type.
          List vwrs = getOpenArrayDataViewers(null); // null means all viewers
          for (Iterator it=vwrs.iterator(); it.hasNext();) {
            IArrayDataView vwr = (IArrayDataView)it.next();
            vwr.hilightSpotIds(spot_ids);
          }
        }
      }
    });
    
    // Create gene list with selections
    ActionListener create_gl_al
      = new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            IntVector data_rixs = te.getSelectedDataRowIndexes();
            // An empty selection only posts a dialog and stops.
            if (data_rixs.size() == 0) {
              Utils.postDialog("You must select some data rows for this function.",
                  "Select Rows", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
            // first create SpotGeneIds objects
            DatabaseTableModel mdl = te.getModel();
            int spot_mcix = mdl.getColumnIndexIgnoreCase("SPOTID");
            // the following columns are optional
            int genbankacc_mcix = mdl.getColumnIndexIgnoreCase("GENEBANKACC");
            int mfrid_mcix = mdl.getColumnIndexIgnoreCase("GEN_ID_MFR");
            int locus_mcix = mdl.getColumnIndexIgnoreCase("LOCUSID");
            int unigene_mcix = mdl.getColumnIndexIgnoreCase("UNIGENEID");
            int genename_mcix = mdl.getColumnIndexIgnoreCase("GENENAME");
            int clone_mcix = mdl.getColumnIndexIgnoreCase("CLONEID");
            int mfrdescr_mcix = mdl.getColumnIndexIgnoreCase("GEN_DESCR_MFR");
            int refseq_mcix = mdl.getColumnIndexIgnoreCase("REFSEQ");
            List<ISignificanceTestResult> geneids_as_test_res = new ArrayList<ISignificanceTestResult>();
            // Rows are read from the last selected index down, so the result list is in reverse
            // selection order.
            for (int i=data_rixs.size()-1; i>=0; i--) {
              SpotGeneIds gene_ids = new SpotGeneIds();
              BigDecimal spot_id = (BigDecimal)mdl.getValueAt(data_rixs.get(i), spot_mcix);
              if (spot_id != null) gene_ids.spotId = spot_id.longValue();
              gene_ids.genBankAcc = (genbankacc_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), genbankacc_mcix) : null);
              gene_ids.geneIdMfr = (mfrid_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), mfrid_mcix) : null);
              gene_ids.unigeneId = (unigene_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), unigene_mcix) : null);
              gene_ids.genename = (genename_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), genename_mcix) : null);
              gene_ids.cloneId = (clone_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), clone_mcix) : null);
              gene_ids.geneDescrMfr = (mfrdescr_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), mfrdescr_mcix) : null);
              gene_ids.refSeq = (refseq_mcix != -1 ? (String)mdl.getValueAt(data_rixs.get(i), refseq_mcix) : null);
              // The locus id is numeric in the table, so it is read as BigDecimal and narrowed to
              // a long only when present.
              BigDecimal locusid = (locus_mcix != -1 ? (BigDecimal)mdl.getValueAt(data_rixs.get(i), locus_mcix) : null);
              if (locusid != null) gene_ids.locusId = locusid.longValue();
              geneids_as_test_res.add(gene_ids.asSignificanceTestResult());
            }
            // Maps each data set's experiment name to its experiment id; if two data sets share a
            // name, the later one's id is kept.
            Map<String, Long> pref_expids_by_name = new HashMap<String, Long>();
            for (DbDataSetDescr dset: dataset_descrs) {
              pref_expids_by_name.put(dset.expName(), dset.expId());
            }
            // The gene list prompt runs asynchronously and is started only when at least one row
            // was converted.
            if (geneids_as_test_res.size() > 0) {
              SignificanceTestResults.promptCreateSignificantGeneListAsync(geneids_as_test_res, pref_expids_by_name);
            }
          }
        }; // end ActionListener create_gl_al
    JMenuItem export_as_genelist_mi = new JMenuItem("Create gene list with selections");
    export_as_genelist_mi.addActionListener(create_gl_al);
    spot_menu.add(export_as_genelist_mi);
    JButton create_gl_btn = new JButton("Create Gene List with Selelections");
    create_gl_btn.addActionListener(create_gl_al);
    create_gl_btn.setToolTipText("Create a gene list from the selected rows");
    te.getToolBar().add(create_gl_btn);
    // Sets a page size of 5000 here; both public callers raise it to Integer.MAX_VALUE afterwards.
    te.setPageSize(5000);
    return te;
  }
  /**
   * Prompt for the data sets and output options, then show the expression
   * data of the chosen data sets in a table.
   */
  public void showWideDataViewer(List<DbDataSetDescr> dset_descrs)  {
    // An empty list returns at once, which also guards the get(0) used for the title.
    if (dset_descrs.size() == 0) return;
    try {
      // The desk's stored options seed the prompt, and a null result means the user backed out.
      Pair<List<DbDataSetDescr>,Map<String,Object>> dsets_and_opts = WideDataSQLFactory.promptGetDataSetsAndOptions(ArrayTrackDesk.getSharedInstance().getWideDataViewerOpts(), dset_descrs, true);
      if (dsets_and_opts != null) {
        // save the options so next time they'll be used as defaults
        ArrayTrackDesk.getSharedInstance().setWideDataViewerOpts(dsets_and_opts.snd());
        TableEdit te = createWideDataTableEdit(dsets_and_opts.fst(), dsets_and_opts.snd());
        // An unlimited page size is set before the query is launched so all rows load in one page.
        te.setPageSize(Integer.MAX_VALUE);
        te.launchQuery();
        // The title uses the first descriptor of the original list, not of the list the prompt
        // returned.
        String array_type = dset_descrs.get(0).arrayType();
        showTableEditInDesktopPane(te, "Datasets for array type "+array_type);
      }
    } catch (SQLException se) {
      se.printStackTrace();
      JOptionPane.showMessageDialog(parentFrame, "There was an error in the query: "+se.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
    } catch (MixedArrayTypesException mate) {
      JOptionPane.showMessageDialog(parentFrame, "The datasets must have the same array type for this function.", "Mixed Array Types", JOptionPane.INFORMATION_MESSAGE);
    } catch (NumberFormatException nfe) {
      // Raised when an entered option cannot be parsed as the expected kind of number.
      JOptionPane.showMessageDialog(parentFrame, "One or more of the numeric parameters entered were not valid numbers,\nor were of the improper type (integer vs. decimal).\nPlease try again.", "Invalid Number", JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Get all of the open ArrayDataViewer Tools in the desk.
   * @param array_type optional.  If null, get all viewers; otherwise get only
   * those with the specified array type.
   */
  public List<IArrayDataView> getOpenArrayDataViewers(String array_type) {
    // Returns a new list each call, so callers may change it without touching the registry;
    // viewers whose array type is null match only when array_type is null.
    List<IArrayDataView> viewers = new ArrayList<IArrayDataView>();
    for (IArrayDataView vwr: openArrayDataViewers) {
      if (array_type == null ||
          (vwr.getArrayType() != null && vwr.getArrayType().equals(array_type))) {
        viewers.add(vwr);
      }
    }
    return viewers;
  }
  /**
   * Given a list of internal frames, tile them all so they display.
   * @param iframes The list of JInternalFrame-type objects to show and tile.
   */
  private void showFramesTiled(List iframes) {
    double
    MAX_WINDOW_X = parentFrame.getWidth(),
    MAX_WINDOW_Y = parentFrame.getHeight();
    // Under four frames the height is split by the count; from four on it is split by the square
    // root of the count, aiming at a square grid.
    int side_len= (iframes.size() < 4 ? (int)(MAX_WINDOW_Y/iframes.size()) : (int)(MAX_WINDOW_Y/Math.sqrt(iframes.size())));
    if (side_len < 75) side_len = 75; // in case too many are requested to show, have a reasonable min size
    // Starting at minus one side length makes the first step of the loop land on x 0.
    int x = -side_len;
    int y = 0;
    int start_offset = 0;
    for (int ix=iframes.size()-1; ix>=0; ix--) {
      JInternalFrame fr = (JInternalFrame)iframes.get(ix);
      // x and y location setting
      x += side_len;
      // Half a side of slack lets a frame stick out past the right edge by up to half its width
      // before wrapping.
      if (x + side_len >= MAX_WINDOW_X + 0.5*side_len) { // take 0.5 for margin for half windows to view scroll bars.
        x = 0;
        y += side_len;
        // When the next row would pass the bottom edge, placement restarts near the top left,
        // shifted 50 pixels further along the diagonal each time, so later frames overlap earlier
        // ones in a cascade.
        if (y + side_len >= MAX_WINDOW_Y) {
          // iframe bottom right corner.
          // reset to top-left + offset on the diagonal.
          start_offset += 50;
          x = start_offset;
          y = start_offset;
        }
      }
      ArrayTrackDesk.getSharedInstance().getDesktopPane().add(fr);
      // The frame is forced to a square tile, replacing any packed size.
      fr.reshape(x,y,side_len,side_len);
      fr.setVisible(true);
    } // end for each frame
  } // end method showFramesTiled()

  /**
   * Shows the chosen data sets' expression rows limited to the given spot ids, using the desk's
   * stored wide-data options with no prompt.
   */
  public void showSpotDataSpreadsheet(List dset_ids, Set spot_ids)
    throws SQLException, MixedArrayTypesException
  {
    // A dedicated connection is opened so the scratch table rows and the table's query share one
    // session.
    final Connection conn = connectAbility.getNewConnection();
    List dset_descrs = DbDataSetDescr.fromIds(dset_ids, conn);
    TableEdit te = createWideDataTableEdit(dset_descrs,
                      ArrayTrackDesk.getSharedInstance().getWideDataViewerOpts());
    
    te.setPageSize(Integer.MAX_VALUE);
    // new int[1] holds a single zero, so rows are ordered by the first column with the flag true.
    te.setOrderByColumns(new int[1], new boolean[]{true});
    // add the filter to filter out just the desired spot ids
    conn.setAutoCommit(false);
    // The filter's subquery reads SCRATCH_SPOTIDS, whose rows are inserted on conn; making conn
    // the table's permanent connection keeps the query on that same connection.
    te.getConnectAbility().setPermanentConnection(conn);
    Utils.insertIntoTempTable("SCRATCH_SPOTIDS", spot_ids, conn);
    te.addNewFilter("s.spotid IN (SELECT spotid FROM SCRATCH_SPOTIDS)");
    // show the internal frame
    String title = "";
    // The title names one or two hybridizations; for three or more it gives only the count, for
    // example Selected Spots for 3 Datasets.
    if (dset_descrs.size() == 1) {
      title = "Selected Spots for "+((DbDataSetDescr)dset_descrs.get(0)).hybName();
    } else if (dset_descrs.size() == 2) {
      title = "Selected Spots for "+((DbDataSetDescr)dset_descrs.get(0)).hybName()+" - "+((DbDataSetDescr)dset_descrs.get(1)).hybName();
    } else {
      title = "Selected Spots for "+dset_descrs.size()+" Datasets";
    }
    showTableEditInDesktopPane(te, title);
    
    // The query runs after the frame is shown, with the spot filter already in place.
    te.launchQuery();
  }
  
  /**
   * Returns the shared registry itself, not a copy, so a caller that changes it changes what every
   * instance sees.
   */
  public List getOpenArrayDataViewers() {
    return openArrayDataViewers;
  }

  // to open new internal frame, show in the desktop and return the ref to internal frame.
  private JInternalFrame showTableEditInDesktopPane(TableEdit te, String title) {
    
    JInternalFrame ifr_ = showComponentInFrame(new TableEditScroller(te), title);
    ifr_.getContentPane().add(te.getToolBarsPanel(), BorderLayout.NORTH);
    ifr_.getRootPane().setJMenuBar(te.getMenuBar());
    ifr_.setBounds(100, 100, 550, 450);
    return ifr_;
  }
  /**
   * Adds the frame to the desk before packing and showing it, and returns it so callers can adjust
   * it, as the gene search does with its size.
   */
  public JInternalFrame showComponentInFrame(JComponent comp, String title) {
    JInternalFrame ifr = new JInternalFrame(title, true, true, true, true);
    ifr.getContentPane().add(comp, BorderLayout.CENTER);
    ArrayTrackDesk.getSharedInstance().getDesktopPane().add(ifr);
    ifr.pack();
    ifr.setVisible(true);
    return ifr;
  }
}
