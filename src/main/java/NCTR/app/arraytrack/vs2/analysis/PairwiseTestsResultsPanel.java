/*
 * Shows a triangular grid of pairwise significance-test results between groups of data sets, where
 * each cell counts the results that pass one shared filter, and turns each pair's filtered, sorted
 * results into gene lists saved in a database experiment or written to files. The constructor
 * builds the filter controls, then the grid of PairwiseTestCell panels keyed by group-index pair,
 * then the gene-list controls, and finally fills every cell's count. Filter and sort edits all go
 * through actionPerformed, which changes the single PFATestResultFilter that every cell shares and
 * then recounts the cells. Gene-list creation runs on a background thread that walks the cells and
 * reports to a progress dialog. setTestLogInfo must be called before any filter update, because
 * that path writes a filter description to the log object.
 */
package NCTR.app.arraytrack.vs2.analysis;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.log.LogTtestInfo;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
	Visual panel that shows results of pairwise t-tests between groups of data sets,
   one cell per pair of groups, and allows creating gene lists from the filtered results.
*/
public class PairwiseTestsResultsPanel extends JPanel implements ActionListener {


	/**
	 * Groups of data sets in test order; a group's offset here is the index used in the pair keys
	 * of both maps below, and it is shown to the user as that number plus one.
	 */
	List<List<DbDataSetDescr>> dsetGrps;
   /**
    * Optional per-group column names, parallel to dsetGrps; when it is non-null it must have an
    * entry for every group index.
    */
   List<List<String>> grpsColNames;
   /**
    * Null when no base was given or the given base was NaN.
    */
   Double logBase; // optional
	/**
	 * Experiments the user may create gene lists in, keyed by name; it fills the experiment
	 * chooser and maps the chosen name back to an id.
	 */
	Map<String,Long> writableExpIdsByName;
	/**
	 * Keyed by (lower index, higher index) pairs; a pair with no entry gives its cell a null
	 * storage.
	 */
	Map<Pair<Integer,Integer>, ISignificanceTestResultsStorage> testResultsByGrpIxPair;
   List<String> selGeneIdTypes; // optional, useful in creating gene lists
	/**
	 * One cell per unordered group pair, keyed exactly like testResultsByGrpIxPair.
	 */
	Map<Pair<Integer,Integer>, PairwiseTestCell> cellsByGrpIxPair;
	/**
	 * Built with all-null arguments; this same instance is handed to every cell and is updated in
	 * place by actionPerformed.
	 */
	PFATestResultFilter testFilter = new PFATestResultFilter(null,null,null,null);
	/**
	 * Must be one of the choices in sortAttrChoice so the constructor can select it; P is always
	 * added to those choices.
	 */
	String sortAttr = "P";
	boolean sortAsc = true;
	/**
	 * At most three and at most six fraction digits, used to show the fold/intensity thresholds
	 * and the p threshold respectively.
	 */
	NumberFormat nFmt3, nFmt6;
	JComboBox sortAttrChoice;
	JRadioButton sortAscRadio;
	JTextField pThresholdText, foldThresholdText, avgChannelValueThresholdText;
	JTextField glGroupText, glPrefixText;
	JComboBox glExpCombo;
   JCheckBox includeGeneListSizeInNameCheck;
   // choice radio buttons at bottom
   JRadioButton toDB = new JRadioButton("Save to database      ");
   /**
    * These controls and the experiment chooser form two exclusive sets: the chooser and subfolder
    * field apply with the database choice, and the path field and browse button apply with the
    * file choice.
    */
   JRadioButton toFile = new JRadioButton("Save to files in path      ");
   JButton fileBrowser = new JButton("Browse");
   JTextField filePath = new JTextField(30);   
	
	
	
   /**
    * Null until setTestLogInfo is called.
    */
   protected LogTtestInfo logTestInfo;
	/**
	 * Chooses between group labels placed on the grid diagonal and labels placed along the left
	 * column and the bottom row.
	 */
	boolean grpDescrsOnDiagonal = true;
	/**
	 * Border width around each group label.
	 */
	static int CELL_SEP_THICKNESS = 2;
	
	
	
	/**
		Constructor.
		@param testresults_by_grpix_pair map from group index pairs (each group index is the offset in
      'dset_grps' of the data sets in that group) to the stored results of the test.
	*/
	public PairwiseTestsResultsPanel(Map<Pair<Integer,Integer>, ISignificanceTestResultsStorage> 
	testresults_by_grpix_pair,
	List<List<DbDataSetDescr>> dset_grps, Double log_base, List<List<String>> grps_col_names, 
   List<String> sel_geneid_types)
	throws SQLException {
		// BorderLayout regions: filter panel north, scrolling grid center, gene-list panel south.
		super(new BorderLayout());
		
		testResultsByGrpIxPair = testresults_by_grpix_pair;
		dsetGrps = dset_grps;
      logBase = (log_base!=null && !log_base.isNaN() ? log_base : null);
		grpsColNames = grps_col_names;
      selGeneIdTypes = sel_geneid_types;
      
		// Must be read before getExpCombo runs further down, because that method builds its
		// choices from this map.
		writableExpIdsByName = ArrayTrackDesk.getSharedInstance().getExpIdsByNameEnablingGenelistCreation();
			
		int num_grps = dsetGrps.size();
		
		cellsByGrpIxPair = new HashMap<Pair<Integer,Integer>, PairwiseTestCell>();
		
		nFmt3 = NumberFormat.getInstance();
		nFmt3.setMaximumFractionDigits(3);
		nFmt6 = NumberFormat.getInstance();
		nFmt6.setMaximumFractionDigits(6);
		
		JPanel top_pnl = new JPanel(null);
      top_pnl.setLayout(new BoxLayout(top_pnl, BoxLayout.Y_AXIS));
		add(top_pnl, BorderLayout.NORTH);
		
		
		// Built first so that the threshold fields exist before any cell is updated or any action
		// fires.
		top_pnl.add(createSignificanceMeasurePanel());
		
				
		JPanel cells_pnl = new JPanel(new GridBagLayout());
		JScrollPane cells_scroller = new JScrollPane(cells_pnl);
		cells_scroller.setMaximumSize(new Dimension(600,600));
		add(cells_scroller, BorderLayout.CENTER);
		
		// layout the grid properly
		GridBagConstraints gbc = new GridBagConstraints();

		
		// Grid coordinates are doubled, so odd rows and columns stay empty. With three groups the
		// diagonal labels sit at (2,2), (4,4) and (6,6), and the pair cells sit at (2,4) for 1 vs
		// 2, (2,6) for 1 vs 3 and (4,6) for 2 vs 3, filling the triangle below the diagonal.
		for(int grp1_ix=0; grp1_ix<num_grps; grp1_ix++) {
			List<DbDataSetDescr> grp1 = dsetGrps.get(grp1_ix);
			
			// For example, index 0 with 5 data sets gives "Grp 1" on the first line and "(5
			// samples)" on the second.
			String grp1_descr_str = "Grp "+(grp1_ix+1)+"\n("+grp1.size()+" samples)";
			JTextArea grp1_txt = new JTextArea(grp1_descr_str);
			grp1_txt.setEditable(false);
			grp1_txt.setLineWrap(true);
			grp1_txt.setForeground(Color.green.darker());
			grp1_txt.setBorder(BorderFactory.createLineBorder(Color.black, CELL_SEP_THICKNESS));
			if(grpDescrsOnDiagonal) {
				gbc.gridx = 2*(grp1_ix+1);
				gbc.gridy = gbc.gridx;
				cells_pnl.add(grp1_txt, gbc);
			} else {
				// Off the diagonal, the first group gets no row label and the last group gets no
				// column label, because the first group never appears as a second group and the
				// last never appears as a first.
				if(grp1_ix>0) {
					gbc.gridx = 0;
					gbc.gridy = 2*(grp1_ix+1);
					cells_pnl.add(grp1_txt, gbc);
				}
				if(grp1_ix<num_grps-1) {
					// A Swing component can have only one parent, so the column label needs its
					// own text area.
					JTextArea grp1_txt2 = new JTextArea(grp1_descr_str);
					grp1_txt2.setEditable(false);
					grp1_txt2.setLineWrap(true);
					grp1_txt2.setForeground(Color.green.darker());
					grp1_txt2.setBorder(BorderFactory.createLineBorder(Color.black, CELL_SEP_THICKNESS));				
					gbc.gridx = 2*(grp1_ix+1);
					gbc.gridy = 2*(num_grps+1);
					cells_pnl.add(grp1_txt2, gbc);
				}
			}
			
			// Only grp2_ix greater than grp1_ix is visited, so each unordered pair gets exactly
			// one cell and no group is paired with itself.
			for(int grp2_ix=grp1_ix+1; grp2_ix<num_grps; grp2_ix++) {
				ISignificanceTestResultsStorage testresults_storage = 
            testResultsByGrpIxPair.get(Pair.make(grp1_ix, grp2_ix));
				List<DbDataSetDescr> grp2 = dsetGrps.get(grp2_ix);
            List<String> grp1_col_names = (grpsColNames!=null ? grpsColNames.get(grp1_ix) : null);
            List<String> grp2_col_names = (grpsColNames!=null ? grpsColNames.get(grp2_ix) : null);
            
				PairwiseTestCell cell_12 = new PairwiseTestCell(
            testresults_storage, grp1, grp1_col_names, grp1_ix, grp2, 
            grp2_col_names, grp2_ix, logBase, selGeneIdTypes);
				
				cellsByGrpIxPair.put(Pair.make(grp1_ix, grp2_ix), cell_12);
					
				gbc.gridx = 2*(grp1_ix+1);
				gbc.gridy = 2*(grp2_ix+1);
				cells_pnl.add(cell_12, gbc);
			}
		}

		
		// add the "create genelist" panel
		
		JPanel bottom_pnl = new JPanel();
		add(bottom_pnl, BorderLayout.SOUTH);
		bottom_pnl.setLayout(new BoxLayout(bottom_pnl, BoxLayout.Y_AXIS));
		
		// panel for creation of genelist
		JPanel gl_pnl = new JPanel(null);
      gl_pnl.setLayout(new BoxLayout(gl_pnl, BoxLayout.Y_AXIS));
		gl_pnl.setBorder(BorderFactory.createTitledBorder("Gene List Creation"));
		bottom_pnl.add(gl_pnl);
		
      JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
      flow_pnl.add(toDB);
      flow_pnl.add(new JLabel("Save into experiment "));
      flow_pnl.add(glExpCombo = getExpCombo());
      flow_pnl.add(new JLabel(", within subfolder (optional):"));
      flow_pnl.add(glGroupText = new JTextField(10));
		gl_pnl.add(flow_pnl);
      // Switching destination toggles which inputs apply; the matching enabled states for the
      // initial choice are set once below.
      toDB.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            glExpCombo.setEnabled(true);
            glGroupText.setEnabled(true);
            filePath.setEnabled(false);
            fileBrowser.setEnabled(false);
         }
      });      
      toFile.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            glExpCombo.setEnabled(false);
            glGroupText.setEnabled(false);
            filePath.setEnabled(true);
            fileBrowser.setEnabled(true);
         }
      });
      ButtonGroup bg1 = new ButtonGroup();
      // With no writable experiment, file output is forced and the database choice is disabled.
      if(glExpCombo.getModel().getSize()==0) {
         toFile.setSelected(true);
         toDB.setEnabled(false);
         glExpCombo.setEnabled(false);
         glGroupText.setEnabled(false);
      } else {
         toDB.setSelected(true);
         filePath.setEnabled(false);
         fileBrowser.setEnabled(false);
      }
      bg1.add(toDB);
      bg1.add(toFile);
      fileBrowser.addActionListener(new ActionListener(){
         public void actionPerformed(ActionEvent e) {
            JFileChooser dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
            dlg.setDialogTitle("Save Gene Lists to Folder");
            dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            dlg.setAcceptAllFileFilterUsed(false);
            dlg.setCurrentDirectory(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
            // The dialog accepts only directories, and the chosen folder's path becomes the base
            // for each gene list file; cancelling leaves the path unchanged.
            if( dlg.showDialog(ArrayTrackDesk.getSharedInstance(), "Ok")
                == JFileChooser.APPROVE_OPTION ) {
               File f = dlg.getSelectedFile();
               if(f!=null) filePath.setText(f.getPath());
            }
         }
      });
      JPanel pnl_tmp = new JPanel(new FlowLayout(FlowLayout.LEFT));
      pnl_tmp.add(toFile);
      pnl_tmp.add(fileBrowser);
      pnl_tmp.add(filePath);
      gl_pnl.add(pnl_tmp);
      
      
      JPanel sorting_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
      sorting_pnl.add(new JLabel("Sort results by "));
      // make sure P is always offered as a sort attribute
      List<String> test_attrs = new ArrayList<String>();
      // The attribute list for two-group results may lack P, so P is put first to keep the default
      // sortAttr selectable.
      test_attrs.addAll(TTestResult.getAttributes(2));
      if(!test_attrs.contains("P")) {
         test_attrs.add(0, "P");
      }
      sorting_pnl.add(sortAttrChoice = new JComboBox(test_attrs.toArray()));
      sortAttrChoice.setSelectedItem(sortAttr);
      // The sort controls share the filter command, so changing them re-sorts through the same
      // path as Apply and also re-reads the threshold fields.
      sortAttrChoice.setActionCommand(UPDATE_SIGMEASURE_CMD);
      sortAttrChoice.addActionListener(this);
      sorting_pnl.add(sortAscRadio = new JRadioButton("Ascending"));
      JRadioButton desc_radio = new JRadioButton("Descending");
      sortAscRadio.setActionCommand(UPDATE_SIGMEASURE_CMD);
      sortAscRadio.addActionListener(this);
      desc_radio.setActionCommand(UPDATE_SIGMEASURE_CMD);
      desc_radio.addActionListener(this);
      sorting_pnl.add(desc_radio);
      ButtonGroup bg = new ButtonGroup();
      bg.add(sortAscRadio);
      bg.add(desc_radio);
      // Reflects the initial sortAsc; the ButtonGroup keeps only one of the two selected.
      if(sortAsc) sortAscRadio.setSelected(true);
      else desc_radio.setSelected(true);
		gl_pnl.add(sorting_pnl);
            
      flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
      flow_pnl.add(new JLabel("Prefix gene list names with (optional): "));
      flow_pnl.add(glPrefixText = new JTextField(10));
      gl_pnl.add(flow_pnl);
      
      flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
      flow_pnl.add(includeGeneListSizeInNameCheck = 
      new JCheckBox("Include gene list sizes in names"));
      includeGeneListSizeInNameCheck.setSelected(true);
      gl_pnl.add(flow_pnl);
		
		
		JButton create_gls_btn = new JButton("Create Gene Lists");
		create_gls_btn.setActionCommand(CREATE_GENELISTS_CMD);
		create_gls_btn.addActionListener(this);
		JPanel gl_btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		gl_btn_pnl.add(create_gls_btn);
		gl_pnl.add(gl_btn_pnl);
		
		
		// Runs after every cell exists, so each cell shows its initial count.
		updateCells();
	}
	
   
   
	/**
	 * Logs at once; the same object later receives filter descriptions and gene-list logging, and
	 * it is passed on to each opened results panel.
	 */
	public void setTestLogInfo(LogTtestInfo info){
		this.logTestInfo = info;
		logTestInfo.logTestInfoToDatabase();
	}
   
   
   
   /**
    * Starts from all writable experiments and moves each writable one that owns a tested data set
    * to the front. Each such experiment is inserted at index 0, so the last one met in the hash
    * map's iteration ends up first. Experiments that own a data set but are not writable are not
    * offered, and an empty model makes the constructor force file output.
    */
   protected JComboBox getExpCombo() throws SQLException {
      JComboBox exp_combo = new JComboBox();
      Map<String,Long> involved_expids_by_name = new HashMap<String,Long>();
      Set<String> involved_array_types = new HashSet<String>();
      for(List<DbDataSetDescr> dset_descrs : dsetGrps) {
         for(DbDataSetDescr dset : dset_descrs) {
            involved_expids_by_name.put(dset.expName(), dset.expId());
            involved_array_types.add(dset.arrayType());
         }
      }
      // make the list of experiments for gene list creation:
      // - start with those where user has write permission
      List<String> writable_exp_names = new ArrayList<String>(writableExpIdsByName.keySet());
      
      // Finally, put those experiment(s) on top whose data sets participate in the test
      for(String exp_name : involved_expids_by_name.keySet()) {
         if(writable_exp_names.contains(exp_name)) {
            writable_exp_names.remove(exp_name);
            writable_exp_names.add(0,exp_name);
         }
      }
      exp_combo.setModel(new DefaultComboBoxModel(writable_exp_names.toArray()));
      return exp_combo;
   }
	
	
	/**
	 * Each field and the Apply button fire the same command, so pressing Enter in any field
	 * applies all thresholds and the sort at once.
	 */
	protected JPanel createSignificanceMeasurePanel() {
		JPanel sigm_pnl = new JPanel();
		sigm_pnl.setLayout(new BoxLayout(sigm_pnl, BoxLayout.Y_AXIS));
		sigm_pnl.setBorder(BorderFactory.createTitledBorder("Results Filtering"));
		
		JPanel filters_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filters_pnl.add(new JLabel("Filters: "));
		filters_pnl.add(new JLabel("p < "));
		filters_pnl.add(pThresholdText = new JTextField(5));
		pThresholdText.setActionCommand(UPDATE_SIGMEASURE_CMD);
		pThresholdText.addActionListener(this);
		// Fields are pre-filled only from thresholds already set on the filter.
		if(testFilter.getPThreshold()!=null) {
			pThresholdText.setText(nFmt6.format(testFilter.getPThreshold()));
		}
		filters_pnl.add(new JLabel("Fold Change > "));
		filters_pnl.add(foldThresholdText = new JTextField(5));
		foldThresholdText.setActionCommand(UPDATE_SIGMEASURE_CMD);
		foldThresholdText.addActionListener(this);
		if(testFilter.getAbsFoldChangeThreshold()!=null) {
			pThresholdText.setText(nFmt3.format(testFilter.getAbsFoldChangeThreshold()));
		}
		filters_pnl.add(new JLabel("Mean Channel Intensities >"));
		filters_pnl.add(avgChannelValueThresholdText = new JTextField(5));
		avgChannelValueThresholdText.setActionCommand(UPDATE_SIGMEASURE_CMD);
		avgChannelValueThresholdText.addActionListener(this);
		if(testFilter.getAverageChannelIntensityThreshold()!=null) {
			pThresholdText.setText(nFmt3.format(testFilter.getAverageChannelIntensityThreshold()));
		}
		
		sigm_pnl.add(filters_pnl);
      
		
		JPanel btn_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton apply_sigm_btn = new JButton("Apply");
		apply_sigm_btn.setActionCommand(UPDATE_SIGMEASURE_CMD);
		apply_sigm_btn.addActionListener(this);
		btn_pnl.add(apply_sigm_btn);	
		sigm_pnl.add(btn_pnl);
		
		return sigm_pnl;
	}
	
	
	/**
	 * Shows a message instead of logging a second time; logTestInfo must already be set.
	 */
	protected void createTestLog() {
		if(logTestInfo.isLogged()){
			JOptionPane.showMessageDialog(this, "Test info has already been logged!");
			return;
		}
		logTestInfo.logTestInfoToDatabase();
	}
	
	
	/**
	 * Each cell reloads its stored results and recounts them against the shared filter, so the
	 * cost grows with the number of pairs times the results per pair.
	 */
	protected void updateCells() {
		for(PairwiseTestCell cell : cellsByGrpIxPair.values()){
			cell.updateCell(testFilter, sortAttr, sortAsc);
		}
	}
	
	
	// Action command codes for GUI actions handled by this or other objects.
	public static final String UPDATE_SIGMEASURE_CMD = "updatesigm";
	public static final String CREATE_GENELISTS_CMD = "creategls";
	
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if(cmd==UPDATE_SIGMEASURE_CMD) {
			try {
				// Builds a readable description; for example p "0.05", fold "2", no intensity and
				// an ascending sort by P give "p < 0.05: Fold Change > 2: Ascending sort results
				// by P".
				String mode = "";
				
				// Commas become dots so that "0,05" parses as 0.05; an empty field sets the
				// threshold to null, not zero.
				String p_thresh_str = pThresholdText.getText().trim().replace(',','.');
				// new Double throws NumberFormatException on text such as "abc", which jumps to
				// the catch below; thresholds parsed before the failing field are already stored
				// in the filter.
				testFilter.setPThreshold( (p_thresh_str.length()>0 ? new Double(p_thresh_str) : null) );
				if(p_thresh_str.length()>0) mode = "p < "+p_thresh_str;
				
				String fold_thresh_str = (foldThresholdText!=null ? foldThresholdText.getText().trim().replace(',','.') : "");
				testFilter.setAbsFoldChangeThreshold( (fold_thresh_str.length()>0 ? new Double(fold_thresh_str) : null) );
				if(fold_thresh_str.length()>0) mode = mode+": Fold Change > "+fold_thresh_str;
				
				String avg_ch_val = (avgChannelValueThresholdText!=null ? avgChannelValueThresholdText.getText().trim().replace(',','.') : "");
				testFilter.setAverageChannelIntensityThreshold( (avg_ch_val.length()>0 ? new Double(avg_ch_val) : null) );
				if(avg_ch_val.length()>0) mode = mode+": Mean Channel Intensities > "+avg_ch_val;
				
				sortAttr = (String)sortAttrChoice.getSelectedItem();
				sortAsc = sortAscRadio.isSelected();
				
				if(sortAsc) mode = ""+mode+": Ascending sort results by "+sortAttr;
				else mode = ""+mode+": descending sort results by "+sortAttr;
				
				// Counts are refreshed before the description is logged, and logTestInfo must be
				// non-null at this point.
				updateCells();
				
				logTestInfo.setFilterMode(mode);
			} catch(NumberFormatException nfe){
				// The fields are reset from the filter so they show what is actually applied; a
				// field that parsed before the failure shows its new value.
				Toolkit.getDefaultToolkit().beep();
				pThresholdText.setText(testFilter.getPThreshold()!=null ? nFmt6.format(testFilter.getPThreshold()) : "");
				if(foldThresholdText!=null){
					foldThresholdText.setText(testFilter.getAbsFoldChangeThreshold()!=null ? nFmt3.format(testFilter.getAbsFoldChangeThreshold()) : "");
				}
				if(avgChannelValueThresholdText!=null){
					avgChannelValueThresholdText.setText(testFilter.getAverageChannelIntensityThreshold()!=null ? nFmt3.format(testFilter.getAverageChannelIntensityThreshold()) : "");
				}
			}
		} else if(cmd==CREATE_GENELISTS_CMD){
			// A blank subfolder or prefix becomes null, so no group or prefix is used.
			final String gl_grp = (glGroupText.getText().trim().length()>0 ? glGroupText.getText().trim() : null);
			final String gl_prefix = (glPrefixText.getText().trim().length()>0 ? glPrefixText.getText().trim() : null);
			final String gl_expname = (String)glExpCombo.getSelectedItem();
         final boolean include_gl_size_in_name = includeGeneListSizeInNameCheck.isSelected();

			// A view of the cell map's values; iteration follows hash order, not grid order.
			final Collection<PairwiseTestCell> cells = cellsByGrpIxPair.values();
			// Display progress dialog
			final ProgressDialog prog_dlg = 
				new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Creating Gene Lists", false);
			// One step per cell plus two; the finally block adds one more step after the loop.
			prog_dlg.postSetRange(0, cells.size()+2);
			prog_dlg.setVisible(true);
			
			// Decided once, before the thread starts, and applies to every gene list written to
			// the database.
			boolean logTmp = false;
			if(LogTtestInfo.supported()){
				logTmp = true;
			}
			final boolean doLog = logTmp;
			
			// Create genelists in separate thread so that progress bar can show
			new Thread() {			
			// Runs off the event thread so the non-modal progress dialog can repaint while lists
			// are created.
			public void run(){
				try {
					int cell_count = 0;
					for(PairwiseTestCell cell : cells) {
						List<ISignificanceTestResult> test_res = cell.getSignificantResults();
						
						// For example, prefix "Liver", groups 0 and 2 and 15 filtered results give
						// "Liver 1 vs 3 (15)"; the count comes from the last updateCell, which
						// used the same shared filter as test_res.
						String gl_name = (gl_prefix!=null ? gl_prefix+" " : "") +
                     (cell.getGrp1Ix()+1)+" vs "+(cell.getGrp2Ix()+1)+
                     (include_gl_size_in_name?" ("+cell.getFilteredTestResultsCount()+")":"");
						prog_dlg.post("Creating gene list \""+gl_name+"\"", ++cell_count);
						// File output writes one file per cell, named after its gene list, in the
						// chosen folder; a write error is printed and the loop moves on to the
						// next cell.
						if(!toDB.isSelected()) {
							try {
								String fileName = filePath.getText().trim()+File.separatorChar+gl_name;
								SignificanceTestResults.writeTestResultsToFile(test_res,null,new File(fileName),null);
                     } catch (IOException ex) {
                        System.out.println(ex.getMessage());
                     }
                     continue;
                  }
						// Checked before any database write, so with no experiment chosen nothing
						// reaches the database, and the finally block still closes the dialog.
						if(gl_expname==null){
							String msg = (glExpCombo.getItemCount()==0) ? "There are no experiments for which you currently have write permission.\nYou must obtain write permission on the experiment in which you will\ncreate the new gene lists." : "You must select an experiment in which the new gene lists will be created.";
							Utils.postDialog(msg, "Target Experiment Required", JOptionPane.INFORMATION_MESSAGE);
							return;
						}
						
						Long expid = writableExpIdsByName.get(gl_expname);
						String descr = 
						"Auto-created from pairwise t-test [" +
						ArrayTrackDesk.getSharedInstance().getUserNameUpper() + " - " + new Date() +
						"]";
						
						// Chooser entries come from writableExpIdsByName's keys, so this lookup is
						// expected to succeed.
						if(expid==null) throw new RuntimeException("Experiment not found by name (?): "+gl_expname);
						
						// Each gene list gets its own new connection from the desktop, and the
						// progress dialog is passed along.
						SignificanceTestResults.createSignificantGeneList(
						expid, gl_name, gl_grp, descr, 
						test_res, 
						ArrayTrackDesk.getSharedInstance().getNewConnection(), prog_dlg);
						if(doLog){
							logTestInfo.logCreateSignificantGeneList(gl_name, gl_grp, gl_expname,ArrayTrackDesk.getSharedInstance().getNewConnection());
							
						}
					}
				}
				catch(UserCanceledException uce) {
					
				}
				catch(SQLException se) {
					// An error stops the remaining cells; lists created before the failure are
					// kept.
					Utils.postDialog(
					"An unexpected error occurred, some genelists may not have been written: "+se, 
					"Error", JOptionPane.ERROR_MESSAGE);
				}
				catch(StorageException se) {
					Utils.postDialog(
					"An unexpected error occurred, some genelists may not have been written: "+se, 
					"Error", JOptionPane.ERROR_MESSAGE);				
				}
				finally {
					// Runs on every exit, including the early return, to advance the progress bar,
					// refresh the database tree and close the dialog.
					prog_dlg.post(prog_dlg.getValue()+1);
					ArrayTrackDesk.getSharedInstance().postUpdateDatabaseContentsTree();
					prog_dlg.postClose();
				}
			}
			}.start();
		}
	}
	
	
	
	
	/**
		A test result cell of this panel: shows the number of results passing the
		current filter for one pair of groups and a button to open the full results.
	*/
	class PairwiseTestCell extends JPanel {
	
		
		/**
		 * Reloaded for every count, result view and gene-list request; the cell caches no results.
		 */
		ISignificanceTestResultsStorage testResultsStorage; // data
      
      /**
       * Both groups' data sets in order, group 1 first, handed to the results panel.
       */
      List<DbDataSetDescr> dset = null;
      List<DbDataSetDescr> grp1DataSets;
      List<String> grp1ColNames;
      int grp1Ix;
      List<DbDataSetDescr> grp2DataSets;
      List<String> grp2ColNames;
      int grp2Ix;
      Double logBase;
      List<String> selGeneIdTypes;
		/**
		 * Set by updateCell to the panel's shared instance, so later in-place changes are seen
		 * even before the next updateCell; getSignificantResults and showResults need at least one
		 * updateCell first.
		 */
		PFATestResultFilter testFilter;
		String sortAttr;
		boolean sortAsc;

      /**
       * Result count from the last updateCell; it is not changed when loading fails.
       */
      int filteredTestResultsCount;
      JLabel countLabel;
		
		
		
		public PairwiseTestCell(ISignificanceTestResultsStorage testresults_storage, 
      List<DbDataSetDescr> grp1, List<String> grp1_col_names, int grp1_ix,
      List<DbDataSetDescr> grp2, List<String> grp2_col_names, int grp2_ix, Double log_base,
      List<String> sel_geneid_types) {

			super(null);
         
         dset = new ArrayList<DbDataSetDescr>();
         dset.addAll(grp1); dset.addAll(grp2);
			testResultsStorage = testresults_storage;
         grp1DataSets = grp1;
         grp1ColNames = grp1_col_names;
         grp1Ix = grp1_ix;
         grp2DataSets = grp2;
         grp2ColNames = grp2_col_names;
         grp2Ix = grp2_ix;
         logBase = log_base;
         selGeneIdTypes = sel_geneid_types;
			
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createLineBorder(Color.black, CorrelationMatrixPanel.CELL_SEP_THICKNESS));
			
			add(countLabel = new JLabel());
			
			// The button text uses one-based group numbers, e.g. "1 vs 2" for indices 0 and 1.
			JButton load_btn = new JButton(""+(grp1Ix+1)+" vs "+(grp2Ix+1));
			load_btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				showResults();
			}});
			add(load_btn);
		}
		
		public int getGrp1Ix() { return grp1Ix; }
		public int getGrp2Ix() { return grp2Ix; }
      
      public int getFilteredTestResultsCount() { return filteredTestResultsCount; }
		
		
		/**
		 * Opens every stored result for this pair in a new results panel and copies in the current
		 * thresholds and sort, so the panel starts out the way this cell is filtered. The internal
		 * frame is maximized unless the frame vetoes it.
		 */
		public void showResults() {
			try {
            List<ISignificanceTestResult> test_results = testResultsStorage.loadResults();
            // Column names are added in group order; either entry may be null when no names were
            // given.
            List<List<String>> grps_col_names = new ArrayList<List<String>>();
            grps_col_names.add(grp1ColNames);
            grps_col_names.add(grp2ColNames);
            
				SignificanceTestResultsPanel res_pnl = new SignificanceTestResultsPanel(
            test_results, logBase, TTestResult.getAttributes(2), 
            grps_col_names, selGeneIdTypes, dset);
             
            List<DbDataSetDescr> all_dsets = new ArrayList<DbDataSetDescr>();
            all_dsets.addAll(grp1DataSets); all_dsets.addAll(grp2DataSets);
            res_pnl.setSourceArrayType(Utils.getCommonArrayTypeIfAny(all_dsets));
            
            List<List<DbDataSetDescr>> dset_grps = new ArrayList<List<DbDataSetDescr>>();
            dset_grps.add(grp1DataSets); dset_grps.add(grp2DataSets);
				res_pnl.setInputDataSetDescriptions(dset_grps);
				
				// Only thresholds that are set are passed on, leaving the panel's own defaults for
				// the rest.
				if(testFilter.getPThreshold()!=null) {
					res_pnl.setPThreshold(testFilter.getPThreshold());
				}
				if(testFilter.getAbsFoldChangeThreshold()!=null){
					res_pnl.setFoldChangeThreshold(testFilter.getAbsFoldChangeThreshold());
				}
				if(testFilter.getAverageChannelIntensityThreshold()!=null){
					res_pnl.setAverageChannelIntensityThreshold(testFilter.getAverageChannelIntensityThreshold());
				}
				
				res_pnl.sortByColumnWithName(sortAttr, sortAsc);

				res_pnl.setTestLogInfo(logTestInfo);
               
				JInternalFrame fr = 
					ArrayTrackDesk.getSharedInstance().showComponentInFrame(res_pnl, 
					"Group "+(grp1Ix+1)+" vs Group "+(grp2Ix+1));
               
				try { 
               fr.setMaximum(true); 
        		} catch(PropertyVetoException pve) {
               System.err.println(pve);
        		}
			}
         catch(StorageException se) {
				JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
				"Couldn't load test results from temporary file: "+se, "Error Loading Data", 
				JOptionPane.ERROR_MESSAGE);		
			}
		}
		
		
		/**
		 * Stores the filter and sort for later use by getSignificantResults and showResults, then
		 * counts the results that pass the filter; on a load failure the label shows "<ERROR>" and
		 * the previous count remains.
		 */
		public void updateCell(PFATestResultFilter test_filter, String sort_attr, boolean asc) {
			try {
				this.testFilter = test_filter;
				this.sortAttr = sort_attr;
				this.sortAsc = asc;

            List<ISignificanceTestResult> filtered_trs = 
            ListUtilities.filter(testResultsStorage.loadResults(), testFilter);
            filteredTestResultsCount = filtered_trs.size();
            
				countLabel.setText(""+filteredTestResultsCount+" spots");
			} 
         catch(StorageException se) {
				System.err.println(se);
				countLabel.setText("<ERROR>");
			}
		}


		
		/**
			Creates and returns a list of the test results, sorted and filtered as desired.
		*/
		public List<ISignificanceTestResult> getSignificantResults() throws StorageException {
         List<ISignificanceTestResult> test_results = 
         ListUtilities.filter(testResultsStorage.loadResults(), testFilter);
			
			// Orders results by the value of sortAttr in the direction of sortAsc.
			Comparator<ISignificanceTestResult> cmpr = 
			new Comparator<ISignificanceTestResult> () {
				public int compare(ISignificanceTestResult test1, ISignificanceTestResult test2) {
               // The values must be mutually Comparable for the chosen attribute, because
               // compareTo is called on them directly.
               Comparable val1 = (Comparable)test1.getValue(sortAttr);
               Comparable val2 = (Comparable)test2.getValue(sortAttr);
               
               // null values go last
               int comparison;
               // Nulls rank after values first, and then the sign is flipped for descending order,
               // so nulls come first when sortAsc is false; for example P values 0.2, null, 0.01
               // sort ascending to 0.01, 0.2, null and descending to null, 0.2, 0.01.
               if(val1==null) {
                  if(val2==null) comparison = 0;
                  else comparison = 1;
               } else {
                  if(val2==null) comparison = -1;
                  else comparison = val1.compareTo(val2);
               }
               
					if(comparison!=0){
						return sortAsc ? comparison : -comparison; 
					}
					return 0;
				}
				
				// Equal only to this same comparator instance.
				public boolean equals(Object cmpr2) { if(this==cmpr2) return true; return false; }
			};
			
			// Collections.sort is stable, so results with equal values keep their order from the
			// filtered list.
			Collections.sort(test_results, cmpr);
			
			return test_results;
		}
	}
}
