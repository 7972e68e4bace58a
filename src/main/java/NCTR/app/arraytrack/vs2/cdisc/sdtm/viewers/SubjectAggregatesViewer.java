package NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.SubjectAggregatesQueryFactory;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.SubjectAggregatesQueryFactory.ColSpec;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.SubjectAggregatesQueryFactory.DomColGrp;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.SubjectAggregatesQueryFactory.SubjectsQuerySpec;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.database.ConnectAbility;
import NCTR.database.QueryInProgressException;
import NCTR.database.TableEditScroller;
import NCTR.util.Func;
import NCTR.util.IntVector;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.swing.MovableComponentsPanel;
import NCTR.util.swing.MovableComponentsPanel.ComponentMovementEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * A SubjectAggregatesViewer provides all that's normally needed to interactively display 
 * a table of subject aggregates.  The viewer manages a TableEditScroller that presents the 
 * results of the joined column groups query, and a panel that supports the listing, 
 * editing, adding and removing of column groups.
 * 
 * Call {@link getTableEditScroller getTableEditScroller()} to access in order to 
 * access the TableEditScroller.   Other relevant methods are
 * {@link getSubjectsQuerySpec getSubjectsQuerySpec()}, 
 * {@link getColumnGroups getColumnGroups()}, 
 * {@link getColumnGroupsProducer getColumnGroupsProducer()}, and so on.
 * 
 * Method {@link addListSelectionListener addListSelectionListener()} can be used
 * to register a listener for the viewer's table data row selection. 
 */
@SuppressWarnings("serial")
public class SubjectAggregatesViewer extends JPanel {
    Set<Long> studyIds;
    SubjectsQuerySpec subjsQrySpec;
    int subjModCix, studyIdModCix;
    Set<Domain> activeDomains;
    VariablesManager varsMgr;
    ConnectAbility connectAbility;
    Func<String, String> dbObjNameAdjuster;
    List<ListSelectionListener> rowSelListeners;
    TableEditScroller subjAggrsTes;
    ColGrpsControlPanel colGrpsControlPanel;
    JScrollPane colGrpsControlPanelScroller;
    JPanel tesPanel;
    JPanel toolBarsPanel, tesToolBarPanel;
    JToolBar toolBar;
    JMenuBar menuBar;
    JMenu editMenu, analysisMenu;
    static File defaultFileDir;

    /**
     * Creates a SubjectAggregatesViewer instance.
     * 
     * @param study_ids  the id's of the studies for the columns groups data.
     * @param leading_subjs_qry  optional SQL query of leading subjects columns; 
     *        null if no such query is provided
     * @param initial_domcolgrps  the initial column groups; can be null
     * @param colgrps_producer  the producer from which the user will be able to 
     *        select initial and edit column groups; can be null
     * @param vars_mgr  an optional variables manager; can be null
     * @param conn_ability  the connect ability for leading columns queries
     * @throws SQLException  if the column groups query cannot be produced
     */
    public SubjectAggregatesViewer(Set<Long> study_ids, String leading_subjs_qry, 
    		List<DomColGrp> initial_domcolgrps, ColumnGroupsProducer colgrps_producer, 
    		VariablesManager vars_mgr, ConnectAbility conn_ability, 
    		Func<String, String> db_obj_name_adjuster) throws SQLException {
    	super(new BorderLayout());
    	if ( study_ids == null || study_ids.size() == 0 )
    		throw new IllegalArgumentException("Study id's are required.");
    	// The ids are copied, so later changes to the caller's set do not affect this viewer.
    	this.studyIds = new HashSet<Long>(study_ids);
    	
    	try {
    		this.subjsQrySpec = leading_subjs_qry != null ? 
    				SubjectAggregatesQueryFactory.getSubjectsQuerySpec(leading_subjs_qry, 
    						conn_ability.getConnection()) : null;
    	}
    	catch ( ParseException pe ) {
    		// A parse failure is rethrown as SQLException to match the constructor's declared
    		// exception. The parse error itself is not kept as the cause.
    		throw new SQLException("Could not parse subjects query: " + leading_subjs_qry);
    	}
    	// Both indexes stay -1 until a table definition is built.
    	this.subjModCix = -1; this.studyIdModCix = -1;
    	if ( initial_domcolgrps == null )
    		initial_domcolgrps = new ArrayList<DomColGrp>();
    	this.varsMgr = vars_mgr != null ? vars_mgr : 
    		new DefaultVariablesManager(study_ids, conn_ability, db_obj_name_adjuster);
    	this.connectAbility = conn_ability;
    	this.dbObjNameAdjuster = db_obj_name_adjuster;
    	this.activeDomains = new HashSet<Domain>();
    	for ( DomColGrp colgrp : initial_domcolgrps )
    		activeDomains.add(colgrp.getDomain());
    	// The active domains are the domains of the initial groups plus those with active
    	// variables. This set is fixed here and feeds the domain choices.
    	for ( Domain dom : varsMgr.getDomainsHavingActiveVariables() )
    		activeDomains.add(dom);
    	this.rowSelListeners = new ArrayList<ListSelectionListener>();
    	
    	JPanel north_pnl = new JPanel(null);             // Note, BoxLayout used inside.
    	north_pnl.setLayout(new BoxLayout(north_pnl, BoxLayout.Y_AXIS));
    	this.add(north_pnl, BorderLayout.NORTH);
    	this.colGrpsControlPanelScroller = new JScrollPane(this.colGrpsControlPanel = 
    			new ColGrpsControlPanel(initial_domcolgrps, this.activeDomains, colgrps_producer));
    	north_pnl.add(this.colGrpsControlPanelScroller);
    	this.colGrpsControlPanel.addColGrpsChangeListener(new ColumnGroupsChangeListener() {
    		public void columnGroupsChanged(ColumnGroupsChangeEvent e) {
    			try { 
    				refreshTableDefinition(); 
    				// The refresh may have removed the table when no groups remain, so a query is
    				// launched only if a table still exists.
    				if ( subjAggrsTes != null )
    					launchQuery(); 
    			}
    			catch ( Throwable t ) { 
    				t.printStackTrace();
    				JOptionPane.showMessageDialog(SubjectAggregatesViewer.this, 
    						"Could not re-initialize table, unexpected exception: " + t, 
    						"Error", JOptionPane.ERROR_MESSAGE); 
    			}
    		}});
    	
    	this.add(this.tesPanel = new JPanel(new BorderLayout()), BorderLayout.CENTER);
    	this.tesPanel.setPreferredSize(new Dimension(800, 550));
    	
    	// The menu bar is not added to this panel. A containing window can get it through
    	// getMenuBar.
    	this.menuBar = createMenuBar();
    	this.toolBarsPanel = new JPanel(new FlowLayout(java.awt.FlowLayout.LEFT));
    	this.tesToolBarPanel = new JPanel(new FlowLayout(java.awt.FlowLayout.LEFT));
    	this.toolBarsPanel.add(this.tesToolBarPanel);
    	this.toolBarsPanel.add(this.toolBar = createToolBar());
    	north_pnl.add(this.toolBarsPanel);
    	
    	// Constructing the control panel already fired a change event, but no listener was
    	// attached yet. The first table definition is therefore built here, after the tool bar
    	// panels it adds to exist.
    	refreshTableDefinition();
    }

    /// Rebuilds the table definition from the current column groups and subjects query,
    /// removing the table if there is nothing to show.
    ///
    protected void refreshTableDefinition() throws SQLException {
    	List<DomColGrp> colgrps = getColumnGroups();
    	// A table exists only while there is at least one column group or a leading subjects
    	// query. Otherwise it is removed below and the table edit scroller becomes null.
    	if ( colgrps.size() != 0 || this.subjsQrySpec != null ) {
    		SubjectAggregatesQueryFactory qf = new SubjectAggregatesQueryFactory(this.studyIds, 
    				this.subjsQrySpec, standardizeOutputColumnNames(colgrps), this.varsMgr, 
    				this.connectAbility.getConnection(), this.dbObjNameAdjuster);
    		String qry = qf.getJoinedColumnGroupsQuery();
    		// The query uses the standardized cs names, but the table is given the user's output
    		// names. These are listed group by group and spec by spec, in the same order the cs
    		// names were numbered.
    		List<String> col_names = new ArrayList<String>(qf.getLeadingSubjectColumnNamesUnqualified());
    		for ( DomColGrp colgrp : colgrps )
    			for ( ColSpec colspec : colgrp.getColSpecs() )
    				col_names.add(colspec.getOutputColumnName());
    		this.subjModCix = qf.getSubjectColumnIndex();
    		this.studyIdModCix = qf.getStudyIdColumnIndex();
    		
    		try {
    			if ( this.subjAggrsTes == null ) {
    				this.tesPanel.add(this.subjAggrsTes = new TableEditScroller(qry, col_names, "Joined " + 
    						"Column Groups Query", null, null, 1423, Integer.MAX_VALUE, this.connectAbility));
    				this.tesToolBarPanel.add(this.subjAggrsTes.getToolBar());
    			}
    			else {
    				// A running query has to be stopped before the table can be given a new query.
    				// Stopping with the immediate option is expected to finish it, so a
    				// QueryInProgressException afterwards is treated as unexpected.
    				if ( this.subjAggrsTes.getTable().isQueryInProgress() )
    					this.subjAggrsTes.getTable().stopQuery(true);
    				this.subjAggrsTes.getTable().reInitializeWithQuery(qry, col_names);
    			}
    		}
    		catch ( QueryInProgressException qipe ) {
    			throw new RuntimeException("Huh? Query in progress, after cancelling query " + 
    					"with immediate option?!");
    		}
    	}
    	else {
    		if ( this.subjAggrsTes != null  ) {
    			this.tesPanel.remove(this.subjAggrsTes);
    			// The tool bar panel holds only the table's tool bar, so clearing it removes just
    			// that tool bar.
    			this.tesToolBarPanel.removeAll();
    		}
    		this.subjAggrsTes = null;
    	}
    	// Swing needs revalidate and repaint after components are added or removed, or the panels
    	// keep their old layout.
    	this.tesPanel.revalidate();
    	this.tesPanel.repaint();
    	this.tesToolBarPanel.revalidate();
    	this.tesToolBarPanel.repaint();
	}

	/** Initiates the column groups query. */
    public void launchQuery() {
    	// Call this only while a table exists, that is, when there is at least one column group or
    	// a subjects query. Otherwise the table edit scroller is null.
    	this.subjAggrsTes.launchQuery();
    }
    
    /** Returns the study id's for this viewer. */
    public Set<Long> getStudyIds() {
    	return this.studyIds;
    }
    
    /** Returns the subject column's model index. */
    public int getSubjectModelColumnIndex() {
    	return this.subjModCix;
    }
    
    /** Returns the study id column's model index. */
    public int getStudyIdModelColumnIndex() {
    	return this.studyIdModCix;
    }
    
    /** Returns the indexes of the rows that are selected for the viewer's table. */
    public IntVector getSelectedDataRowIndexes() {
    	return this.subjAggrsTes != null ? 
    			this.subjAggrsTes.getTable().getSelectedDataRowIndexes() : new IntVector();
    }
    
    /** Returns the (study id, subject) pairs that are represented by the viewer's selected data rows. */
    public List<Pair<Long, String>> getSelectedStudySubjects() {
    	List<Pair<Long, String>> study_subj_pairs = new ArrayList<Pair<Long, String>>();
    	if ( this.subjAggrsTes != null ) {
    		TableModel table_mod = this.subjAggrsTes.getTable().getModel();
    		int subj_mcix = getSubjectModelColumnIndex(), study_mcix = getStudyIdModelColumnIndex();
    		for ( int rix : getSelectedDataRowIndexes() ) {
    			// The study id column must hold BigDecimal values and the subject column Strings.
    			// A null study id fails when it is converted to a long.
    			BigDecimal studyid_bd = (BigDecimal) table_mod.getValueAt(rix, study_mcix);
        		String subj = (String) table_mod.getValueAt(rix, subj_mcix);
        		study_subj_pairs.add(Pair.make(studyid_bd.longValue(), subj));
    		}
    	}
    	return study_subj_pairs;
    }
    
    /** Returns the subjects query spec specified in the ctor, or null if none was provided. */
    public SubjectsQuerySpec getSubjectsQuerySpec() {
    	return this.subjsQrySpec;
    }
    
    /** Returns the viewer's column groups. */
    public List<DomColGrp> getColumnGroups() {
    	return this.colGrpsControlPanel.getColumnGroups();
    }
    
    /** Sets the viewer's column groups. */
    public void setColumnGroups(List<DomColGrp> colgrps) {
    	this.colGrpsControlPanel.setColumnGroups(colgrps);
    }
    
    /** Returns the result of the most recent call to {@link setColumnGroupsProducer setColumnGroupsProducer()}, 
     * or the producer passed to the ctor. */
    public ColumnGroupsProducer getColumnGroupsProducer() {
    	return this.colGrpsControlPanel.getColumnGroupsProducer();
    }
    
    /** Sets the column group's producer.  A null value effectively turn off column group editing. */
    public void setColumnGroupsProducer(ColumnGroupsProducer colgrps_producer) {
    	this.colGrpsControlPanel.setColumnGroupsProducer(colgrps_producer);
    }

    /** Returns the set of domains that are active. */
    public Set<Domain> getActiveDomains() {
    	return this.activeDomains;
    }
    
    /** Returns the viewers variables manager. */
    public VariablesManager getVariablesManager() {
    	return this.varsMgr;
    }
    
    /** Returns the TableEditScroller that contains the results of the column groups query. */
    public TableEditScroller getTableEditScroller() {
    	return this.subjAggrsTes;
    }
    
    /** Returns this viewer's connect ability. */
    public ConnectAbility getConnectAbility() {
    	return this.connectAbility;
    }
    
    /** Returns this viewer's database object name adjuster. */
    public Func<String, String> getDatabaseObjectNameAdjuster() {
    	return this.dbObjNameAdjuster;
    }

    /** Returns this viewer's menu bar. */
    public JMenuBar getMenuBar() {
    	return this.menuBar;
    }
    
    /** Returns this viewer's tool bar. */
    public JToolBar getToolBar() {
    	return this.toolBar;
    }
    
    /** Show or hide the viewer's tool bars. */
    public void setToolBarsVisible(boolean v) {
    	this.toolBarsPanel.setVisible(v);
    	this.revalidate();
    	this.repaint();
    }
    
    /** Show or hide the viewer's column group control panel. */
    public void showColumnGroupsControlPanel(boolean show) {
    	this.colGrpsControlPanelScroller.setVisible(show);
    	this.colGrpsControlPanelScroller.revalidate();
    	this.repaint();
    }
    
    /**
     * Produces a list of DomColGrps that are identical in content to the original ones, except 
     * that their ColSpecs all use a standardized set of output column names.  This is necessary 
     * to avoid "ambiguous column" errors that can result from column name collisions that occur 
     * in constructing the joined column groups query.  On the other hand, final output does 
     * not appear with standardized names, but with the user-specified names.
     * 
     * @param orig_colgrps  the original domain column groups
     * @return  the standardized column groups
     */
    protected List<DomColGrp> standardizeOutputColumnNames(List<DomColGrp> orig_colgrps) {
    	List<DomColGrp> standardized_colgrps = new ArrayList<DomColGrp>();
    	Map<Pair<DomColGrp, String>, String> origcolgrpcol_to_newcol = 
				new HashMap<Pair<DomColGrp, String>, String>();
    	Map<DomColGrp, DomColGrp> origcolgrp_to_newcolgrp = new HashMap<DomColGrp, DomColGrp>();
    	
    	for ( int csnum = 0, c = 0; c < orig_colgrps.size(); ++c ) {
    		DomColGrp orig_colgrp = orig_colgrps.get(c);
    		List<ColSpec> new_colspecs = new ArrayList<ColSpec>();
    		for ( ColSpec colspec : orig_colgrp.getColSpecs() ) {
    			// Output names are numbered across all groups, not per group. With two groups of 2
    			// and 3 column specs, the first gets cs1 and cs2 and the second gets cs3, cs4 and
    			// cs5, so no two columns in the joined query share a name.
    			String new_colname = "cs" + ++csnum;
    			new_colspecs.add(new ColSpec(new_colname, colspec.getValueVariable(), 
    					colspec.getAggregateExtentVariableValues(), colspec.getSQLAggregateFunction()));
    			// The key uses the user's output name because join references name the user's
    			// column. If a group repeats an output name, the later spec's new name replaces
    			// the earlier one.
    			origcolgrpcol_to_newcol.put(Pair.make(orig_colgrp, colspec.getOutputColumnName()), new_colname);
    		}
    		// The join target is looked up in the groups already converted, so it resolves only
    		// when the target group comes earlier in the list. A target group or column not seen
    		// yet gives a pair holding a null.
    		Pair<DomColGrp, String> new_jointo_col = orig_colgrp.getJoinToColumnGroupColumn() != null ? 
    				Pair.make(origcolgrp_to_newcolgrp.get(orig_colgrp.getJoinToColumnGroupColumn().fst()), 
    						origcolgrpcol_to_newcol.get(Pair.make(
    								orig_colgrp.getJoinToColumnGroupColumn().fst(), 
    								orig_colgrp.getJoinToColumnGroupColumn().snd()))) : null;
    		// A join that could not be mapped to a standardized group and column is rejected here
    		// rather than passed on to the query factory.
    		if ( new_jointo_col != null && ( new_jointo_col.fst() == null || new_jointo_col.snd() == null ) )
    			throw new IllegalArgumentException("Invalid join column in column group for domain " + 
    					orig_colgrp.getDomain().getDomainCode());
    		DomColGrp new_colgrp = new DomColGrp(orig_colgrp.getDomain(), orig_colgrp.getSubjectVariable(), 
    				orig_colgrp.getAggregateExtentVariables(), new_colspecs, new_jointo_col);
    		standardized_colgrps.add(new_colgrp);
    		origcolgrp_to_newcolgrp.put(orig_colgrp, new_colgrp);
    	}
    	
    	return standardized_colgrps;
    }

    /**
     * Creates this SubjectAggregatesViewer's menu bar.
     */
    public JMenuBar createMenuBar() {
    	JMenuBar menu_bar = new JMenuBar();
    	JMenu file_menu = new JMenu("File");
    	menu_bar.add(file_menu);
    	JMenuItem export_mi = new JMenuItem("Export Current Spreadsheet Data");
    	file_menu.add(export_mi);
    	export_mi.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent ae) {
    			if ( SubjectAggregatesViewer.this.subjAggrsTes != null ) {
    				File chosen_file = SubjectAggregatesViewer.this.subjAggrsTes.getTable().
    						promptExportToFile(SubjectAggregatesViewer.defaultFileDir);
    				// The directory is static, so the last export folder is shared by all viewers.
    				// A cancelled prompt leaves it unchanged.
    				if ( chosen_file != null )
    					SubjectAggregatesViewer.defaultFileDir = chosen_file.getParentFile();
    			}
    		}});
    	return menu_bar;
    }
    
    /**
     * Creates this SubjectAggregatesViewer's tool bar.
     */
    public JToolBar createToolBar() {
    	JToolBar tb = new JToolBar();
    	tb.addSeparator();
    	return tb;
    }
    
    void addListSelectionListener(ListSelectionListener l) {
    	// A listener already present is not added a second time.
    	if ( ! this.rowSelListeners.contains(l) )
    		this.rowSelListeners.add(l);
    }
    
    void removeListSelectionListener(ListSelectionListener l) {
    	this.rowSelListeners.remove(l);
    }
    
    /**
     * ColGrpsControlPanel presents the user with the currently selected column groups 
     * in a MovableComponentsPanel, adds the ability to produce, edit and remove column groups.
     */
    public static class ColGrpsControlPanel extends JPanel 
    		implements MovableComponentsPanel.ComponentMovementListener {
    	MovableComponentsPanel movableColGrpPnlsCont;
    	ColumnGroupsProducer colGrpsProd;
    	List<ColumnGroupsChangeListener> changeListeners;
    	JPanel domAdditionPnl;
    	static final BufferedImage grabTextureImg = 
    			createBufferedImage(MovableComponentsPanel.getGrabTextureIcon().getImage());
    	
    	/**
    	 * Creates a ColGrpsControlPanel instance.
    	 * 
    	 * @param colgrps  the initial active column groups
    	 * @param active_doms  the set active domains. 
    	 * @param colgrps_producer  an optional column groups producer; can be null to 
    	 *        disable column groups editing 
    	 */
    	public ColGrpsControlPanel(List<DomColGrp> colgrps, Set<Domain> active_doms, 
    			ColumnGroupsProducer colgrps_producer) {
    		super(new FlowLayout(java.awt.FlowLayout.LEFT));
    		this.colGrpsProd = colgrps_producer;
    		this.add(this.movableColGrpPnlsCont = new MovableComponentsPanel(
    				MovableComponentsPanel.LayoutType.HORIZONTAL_LEFT));
    		this.movableColGrpPnlsCont.addComponentMovementListener(this);
    		this.add(this.domAdditionPnl = createDomainAdditionPanel(active_doms));
    		this.domAdditionPnl.setVisible(this.colGrpsProd != null);
    		// This must be set before setColumnGroups below, because that call fires a change
    		// event over this list.
    		this.changeListeners = new ArrayList<ColumnGroupsChangeListener>();
    		setColumnGroups(colgrps);
    	}
    	
    	/**
    	 * Returns the column groups managed by the panel, according to the left-to-right 
    	 * order of the column group panels.
    	 */
    	public List<DomColGrp> getColumnGroups() {
    		List<DomColGrp> colgrps = new ArrayList<DomColGrp>();
    		for ( Component colgrp_pnl : this.movableColGrpPnlsCont.getComponents() )
    			colgrps.add(((ColGrpPanel) colgrp_pnl).getColumnGroup());
    		return colgrps;
    	}
    	
    	/** Sets this panel's column groups, firing a ColumnGroupsChangeEvent.  An 
    	 * IllegalArgumentException is thrown if the sequence of column groups is not valid. */
    	public void setColumnGroups(List<DomColGrp> colgrps) {
    		// A null list is treated as empty and clears all groups.
    		List<String> colgrp_errors = colgrps != null ? getColumnGroupSequenceErrors(colgrps) : 
    				new ArrayList<String>();
    		if ( colgrp_errors.size() > 0 )
    			throw new IllegalArgumentException("Invalid column group sequence: " + 
    					StringUtilities.stringFrom(colgrp_errors, "; "));
    		// Validation happens before the panels are cleared, so an invalid list leaves the
    		// current groups in place.
    		this.movableColGrpPnlsCont.removeAll();
    		if ( colgrps != null )
		    	for ( DomColGrp colgrp : colgrps )
		    		this.movableColGrpPnlsCont.add(new ColGrpPanel(colgrp, this.colGrpsProd != null));
    		// In the viewer this event rebuilds the table definition and relaunches the query.
    		fireColumnGroupsChanged();
    		revalidate();
    		repaint();
    	}
    	
    	/** 
    	 * Edits the column group represented by the specified panel.
    	 * @throws RuntimeException  if no produce has been specified
    	 */
    	public void editColumnGroup(final ColGrpPanel colgrp_pnl) {
    		if ( this.colGrpsProd == null )
    			throw new RuntimeException("A column groups producer must be set " + 
    					"for this operation.");
    		int colgrp_ix = this.movableColGrpPnlsCont.getComponentIndex(colgrp_pnl);
    		if ( colgrp_ix == -1 )
    			throw new IllegalArgumentException("huh?  Column group panel to edit not found in its container.");
    		
    		List<DomColGrp> orig_colgrps = getColumnGroups();
    		// The producer sees only the groups before the edited one, since a group may join only
    		// to an earlier group.
    		List<DomColGrp> preceeding_colgrps = orig_colgrps.subList(0, colgrp_ix);
    		DomColGrp colgrp = colgrp_pnl.getColumnGroup();
    		DomColGrp edited_colgrp = this.colGrpsProd.editColumnGroup(colgrp.getDomain(), 
    				colgrp.getSubjectVariable(), colgrp.getAggregateExtentVariables(), 
    				colgrp.getColSpecs(), colgrp.getJoinToColumnGroupColumn(), 
    				preceeding_colgrps);
    		// A null result means the edit was abandoned, so the groups stay as they are.
    		if ( edited_colgrp == null )
    			return;
    		List<DomColGrp> colgrps = new ArrayList<DomColGrp>(orig_colgrps.size());
    		colgrps.addAll(preceeding_colgrps);
    		colgrps.add(edited_colgrp);
    		// The edited group replaces the original at the same index. The new sequence is
    		// validated before anything is applied.
    		colgrps.addAll(orig_colgrps.subList(colgrp_ix + 1, orig_colgrps.size()));
    		
    		List<String> colgrp_errors = getColumnGroupSequenceErrors(colgrps);
    		if ( colgrp_errors.size() > 0 )
    			complainAboutColumnGroupSequence(colgrp_errors);
    		else
    			setColumnGroups(colgrps);
    	}
    	
    	/** 
    	 * Removes the column group assoc with the specified panel.
    	 */
    	public void removeColumnGroup(ColGrpPanel colgrp_pnl) {
    		int colgrp_ix = this.movableColGrpPnlsCont.getComponentIndex(colgrp_pnl);
    		if ( colgrp_ix == -1 )
    			throw new IllegalArgumentException("huh?  Column group panel to delete not found in its container.");
    		List<DomColGrp> orig_colgrps = getColumnGroups();
    		List<DomColGrp> colgrps = ListUtilities.concat(orig_colgrps.subList(0, colgrp_ix), 
    				orig_colgrps.subList(colgrp_ix + 1, orig_colgrps.size()));
    		// Removing a group that a later group joins to fails validation, and the panels are
    		// left as they were.
    		List<String> colgrp_errors = getColumnGroupSequenceErrors(colgrps);
    		if ( colgrp_errors.size() > 0 )
    			complainAboutColumnGroupSequence(colgrp_errors);
    		else
    			setColumnGroups(colgrps);
    	}
    	
    	/** 
    	 * Moves the column group panel represented by the specified to the specified index.
    	 */
    	public void moveColumnGroup(ColGrpPanel colgrp_pnl, int new_colgrp_ix) {
        	int colgrp_ix = this.movableColGrpPnlsCont.getComponentIndex(colgrp_pnl);
        	if ( colgrp_ix == -1 )
        		throw new IllegalArgumentException("huh?  Column group panel to " + 
        				"move not found in its container.");
        	List<DomColGrp> colgrps = new ArrayList<DomColGrp>(getColumnGroups());
    		colgrps.remove(colgrp_ix);
    		// The new index is applied after removal, so it must lie between 0 and the group count
    		// minus 1.
    		colgrps.add(new_colgrp_ix, colgrp_pnl.getColumnGroup());
    		List<String> colgrp_errors = getColumnGroupSequenceErrors(colgrps);
    		if ( colgrp_errors.size() > 0 )
    			complainAboutColumnGroupSequence(colgrp_errors);
    		else
    			setColumnGroups(colgrps);
    	}
    	
    	/** 
    	 * Adds the column groups for the specified domain.
    	 * @throws ColumnGroupsProducerException  if the column groups cannot be produced
    	 * @throws RuntimeException  if no producer has been set
    	 */
    	public void addColumnGroupsForDomain(Domain dom) throws ColumnGroupsProducerException {
    		if ( this.colGrpsProd == null )
    			throw new RuntimeException("A column groups producer must be set " + 
    					"for this operation.");
    		List<DomColGrp> colgrps = new ArrayList<DomColGrp>(getColumnGroups());
    		List<DomColGrp> additional_colgrps = this.colGrpsProd.getColumnGroupsForDomain(dom, colgrps);
    		// An empty result changes nothing and fires no event.
    		if ( additional_colgrps.size() > 0 ) {
    			colgrps.addAll(additional_colgrps);
    			List<String> colgrp_errors = getColumnGroupSequenceErrors(colgrps);
        		if ( colgrp_errors.size() > 0 )
        			complainAboutColumnGroupSequence(colgrp_errors);
        		else
        			setColumnGroups(colgrps);
    		}
    	}
    	
    	protected JPanel createDomainAdditionPanel(Set<Domain> active_doms) {
    		final JPanel new_dom_pnl = new JPanel(new BorderLayout());
    		new_dom_pnl.add(new JLabel("Add Domain"), BorderLayout.NORTH);
    		List<Domain> domain_choices = new ArrayList<Domain>(active_doms);
    		// Sorting relies on Domain's natural order. The choices are taken once from the active
    		// domains, so later changes to that set are not offered.
    		Collections.sort(domain_choices);
    		// A null first entry gives a blank choice, and selecting it does nothing.
    		domain_choices.add(0, null);
    		final JComboBox new_dom_combo = new JComboBox(domain_choices.toArray());
    		new_dom_pnl.add(new_dom_combo, BorderLayout.CENTER);
    		
    		new_dom_combo.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent ae) {
    				Domain dom = (Domain) new_dom_combo.getSelectedItem();
    				if ( dom != null ) {
    					try {
    						addColumnGroupsForDomain(dom);
    						// Resetting the selection fires this listener again with the blank
    						// entry, which is ignored. The reset also happens when the new
    						// sequence was rejected, but not when the producer threw.
    						new_dom_combo.setSelectedIndex(0);
    					}
    					catch ( ColumnGroupsProducerException cgpe ) {
    						JOptionPane.showMessageDialog(ColGrpsControlPanel.this, "Could not " + 
    								"add domain " + dom.getDomainCode() + ": " + cgpe, "Error", 
    								JOptionPane.ERROR_MESSAGE);
    					}
    				}
    			}});
    		return new_dom_pnl;
    	}
    	
    	/** 
    	 * Adds this listener to this panel.  ColumnGroupsChangeListeners are notified 
    	 * of changes to the panel's column groups. 
    	 */
    	public void addColGrpsChangeListener(ColumnGroupsChangeListener l) {
    		// A listener already present is not added a second time.
    		if ( ! this.changeListeners.contains(l) )
    			this.changeListeners.add(l);
    	}
    	
    	/** Removes the currently established listener. */
    	public void removeColGrpsChangeListener(ColumnGroupsChangeListener l) {
    		this.changeListeners.remove(l);
    	}
    	
    	protected void fireColumnGroupsChanged() {
    		ColumnGroupsChangeEvent e = new ColumnGroupsChangeEvent(this);
    		for ( ColumnGroupsChangeListener l : this.changeListeners )
    			l.columnGroupsChanged(e);
    	}
    	
    	/**
    	 * Implementation of ComponentMovementListener, which calls 
    	 * {@link fireColumnGroupsChanged fireColumnGroupsChanged()} if a sequence move 
    	 * has finished.
    	 */
    	public void componentMoved(ComponentMovementEvent cme) {
    		// Only a finished drag is validated. An invalid order is reported and the pre-drag
    		// panels are put back, and no change event is fired in that case.
    		if ( ! cme.isMoveInProgress() ) {
    			List<String> colgrp_errors = getColumnGroupSequenceErrors(getColumnGroups());
    			if ( colgrp_errors.size() > 0 ) {
    				complainAboutColumnGroupSequence(colgrp_errors);
    				this.movableColGrpPnlsCont.removeAll();
    				Component[] orig_comps = cme.getPreDragComponents();
    				if ( orig_comps != null )
    					for ( Component c : orig_comps )
    						this.movableColGrpPnlsCont.add(c);
    				this.movableColGrpPnlsCont.revalidate();
    				this.movableColGrpPnlsCont.repaint();
    			}
    			else 
    				fireColumnGroupsChanged();
    		}
    	}

    	/**
    	 * Returns an empty list when the sequence is valid. Join columns are matched against the
    	 * user's output names of the target group.
    	 */
    	protected List<String> getColumnGroupSequenceErrors(List<DomColGrp> colgrps) {
    		List<String> error_msgs = new ArrayList<String>();
    		Map<DomColGrp, Set<String>> preceeding_cols_by_colgrp = 
    				new HashMap<DomColGrp, Set<String>>();
    		for ( DomColGrp colgrp : colgrps ) {
    			if ( colgrp.getJoinToColumnGroupColumn() != null ) {
    				DomColGrp jointo_colgrp = colgrp.getJoinToColumnGroupColumn().fst();
    				String jointo_col = colgrp.getJoinToColumnGroupColumn().snd();
    				Set<String> jointo_colgrp_cols = preceeding_cols_by_colgrp.get(jointo_colgrp);
    				// No entry means the target group does not appear earlier in the sequence.
    				if ( jointo_colgrp_cols == null )
    					error_msgs.add(colgrp.getDomain().getDomainCode() + 
    							" must be preceeded by " + jointo_colgrp.getDomain().getDomainCode() + 
    							", since " + colgrp.getDomain().getDomainCode() + " joins to " + 
    							jointo_colgrp.getDomain().getDomainCode() + "'s " + jointo_col +
    							 " column.");
    				else if ( ! jointo_colgrp_cols.contains(jointo_col) )
    					error_msgs.add(colgrp.getDomain().getDomainCode() + " requires column " + 
    							jointo_col + " to be present in the preceeding " + 
    							jointo_colgrp.getDomain().getDomainCode() + " column group, " + 
    							"since " + colgrp.getDomain().getDomainCode() + " is joined by this column.");
    			}
    			// A group's columns are recorded only after its own join is checked. A group
    			// therefore cannot join to itself, and can join only to a group placed before it.
    			Set<String> cols = new HashSet<String>();
    			preceeding_cols_by_colgrp.put(colgrp, cols);
    			for ( ColSpec colspec : colgrp.getColSpecs() )
    				cols.add(colspec.getOutputColumnName());
    		}
   			return error_msgs;
    	}
    	
    	protected void complainAboutColumnGroupSequence(List<String> colgrp_errors) {
			String combined_errors = StringUtilities.stringFrom(colgrp_errors, "\n  - ");
			JOptionPane.showMessageDialog(this, "The domain sequence is not allowed " + 
					"and must be reverted to the previous order.\nProblems with the " + 
					"sequence:\n  - " + combined_errors, "Invalid Domain Sequence", JOptionPane.ERROR_MESSAGE);
		}
    	
		private static BufferedImage createBufferedImage(java.awt.Image img) {
			// The image is redrawn into an ARGB BufferedImage because TexturePaint takes only a
			// BufferedImage.
			BufferedImage bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), 
					BufferedImage.TYPE_INT_ARGB);
			Graphics g = bimg.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();                       
			return bimg;
		}

		public void setColumnGroupsProducer(ColumnGroupsProducer colgrps_producer) {
			this.colGrpsProd = colgrps_producer;
    		// Only the edit button and the Edit menu item follow the producer. Remove stays
    		// enabled either way.
    		for ( Component colgrp_pnl : this.movableColGrpPnlsCont.getComponents() )
    			((ColGrpPanel) colgrp_pnl).setEditingEnabled(colgrps_producer != null);
			this.domAdditionPnl.setVisible(this.colGrpsProd != null);
			this.domAdditionPnl.revalidate();
			this.repaint();
		}

		public ColumnGroupsProducer getColumnGroupsProducer() {
			return this.colGrpsProd;
		}
		
		/// ColGrpPanel represents a domain column group with a button named 
		/// after the domain, a label for the column count, and a grip texture 
		/// background for moving it around within its container.
		///
		public class ColGrpPanel extends JPanel {
			DomColGrp colGrp;
			JPopupMenu popupMenu;
			JMenuItem editMenuItem;
			JButton domCodeEditButton;
			boolean editingEnabled;

			public ColGrpPanel(DomColGrp colgrp, boolean enable_editing) {
				super(null);
				this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				this.setBorder(BorderFactory.createBevelBorder(
						javax.swing.border.BevelBorder.RAISED));
				if ( colgrp == null )
					throw new IllegalArgumentException("Column group is required.");
				this.editingEnabled = enable_editing;
				this.colGrp = colgrp;
				this.domCodeEditButton = new JButton(colgrp.getDomain().getDomainCode());
				Box btn_spacer_box = Box.createHorizontalBox();
				btn_spacer_box.add(Box.createHorizontalStrut(5));
				btn_spacer_box.add(this.domCodeEditButton);
				btn_spacer_box.add(Box.createHorizontalStrut(5));
				this.add(btn_spacer_box);
				
				this.domCodeEditButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						editColumnGroup(ColGrpPanel.this);
					}});
				// When editing is disabled the button stays visible but cannot be clicked.
				// editColumnGroup would throw without a producer.
				this.domCodeEditButton.setEnabled(this.editingEnabled);
				
				JPanel col_count_pnl = new JPanel(new FlowLayout());
				int num_cols = this.colGrp.getColSpecs().size();
				// One spec shows "1 col" and three show "3 cols". Zero specs show "0 col".
				JLabel col_count_lbl = new JLabel(num_cols + " col" + (num_cols > 1 ? "s" : ""));
				col_count_pnl.add(col_count_lbl);
				col_count_lbl.setOpaque(false);
				col_count_pnl.setOpaque(false);
				this.add(col_count_pnl);
				
				this.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent me) {
		    			if ( SwingUtilities.isRightMouseButton(me) ) {
		        			JPopupMenu popup = getContextMenu();
		        			if ( popup != null )
		        				popup.show((Component) me.getSource(), me.getX(), me.getY());
		        		}
					}});
			}
			
			public DomColGrp getColumnGroup() {
				return this.colGrp;
			}
			
			public void setEditingEnabled(boolean enable_editing) {
				this.editingEnabled = enable_editing;
				this.domCodeEditButton.setEnabled(this.editingEnabled);
				// The menu item only exists once the context menu has been created.
				if ( this.editMenuItem != null )
					this.editMenuItem.setEnabled(this.editingEnabled);
			}
			
			public String toString() {
				return "ColGrpPanel[" + this.colGrp + "]";
			}
			
			public JPopupMenu getContextMenu() {
				if ( this.popupMenu == null ) {
					this.popupMenu = new JPopupMenu(this.getColumnGroup().getDomain().getDomainCode());
					this.editMenuItem = new JMenuItem("Edit");
					this.editMenuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							editColumnGroup(ColGrpPanel.this);
						}});
					this.popupMenu.add(this.editMenuItem);
					this.editMenuItem.setEnabled(this.editingEnabled);
					JMenuItem rm_colgrp_mi = new JMenuItem("Remove");
					rm_colgrp_mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							removeColumnGroup(ColGrpPanel.this);
						}});
					// Remove needs no producer, so it is not tied to the editing state.
					this.popupMenu.add(rm_colgrp_mi);
				}
	    		return this.popupMenu;
			}
			
			public void paintComponent(Graphics g) {
				Rectangle clip_r = g.getClipBounds();
				Rectangle paint_r = clip_r != null ? clip_r : 
					new Rectangle(this.getWidth(), this.getHeight());
				Graphics2D g2d = (Graphics2D) g;
				Rectangle anchor = new Rectangle(0, 0, 
						ColGrpsControlPanel.grabTextureImg.getWidth(null), 
						ColGrpsControlPanel.grabTextureImg.getHeight(null));
		    	TexturePaint paint = new TexturePaint(ColGrpsControlPanel.grabTextureImg, anchor);
		    	g2d.setPaint(paint);
		    	// Only the clip area is filled, with tiles anchored at 0,0 so they line up across
		    	// partial repaints. The label and its panel are made non-opaque so the texture
		    	// shows behind them.
		    	g2d.fillRect(paint_r.x, paint_r.y, paint_r.width, paint_r.height);
			}
		}
    }

    /**
     * An event class used to notify listeners of column group changes. 
     */
    public static class ColumnGroupsChangeEvent extends java.util.EventObject {
    	
    	/** Creates a ColumnGroupsChangeEvent based on the specified source. */
    	public ColumnGroupsChangeEvent(Object src) {
    		super(src);
    	}
    }
    
    /**
     * A ColumnGroupsChangeListener is notified when a ColumnGroupsChangeEvent occurs. 
     */
    public interface ColumnGroupsChangeListener {
    	
    	/** Called in response to a column groups changed event. */
    	public void columnGroupsChanged(ColumnGroupsChangeEvent e);
    }
    
    /**
     * A ColumnGroupsProducer is a factory for producing and editing domain column groups. 
     */
    public interface ColumnGroupsProducer {
    	
    	/** Produces the column group(s) for the specified domain. */
    	public List<DomColGrp> getColumnGroupsForDomain
    			(Domain dom, List<DomColGrp> colgrps) throws ColumnGroupsProducerException;
    	
    	/** Edits the specified column group, also passing the column groups that precede 
    	 * the one that is being edited. */
    	public DomColGrp editColumnGroup(Domain dom, Variable subject_var, List<Variable> 
    			aggr_extent_vars, List<ColSpec> col_specs, 
    			Pair<DomColGrp, String> jointo_colgrp_col, List<DomColGrp> pre_colgrps);
    }
    
    /** 
     * This class represents Exceptions thrown the getColumnGroupsForDomain() method of 
     * a {@link ColumnGroupsProducer ColumnGroupsProducer}.
     */
    public static class ColumnGroupsProducerException extends Exception {
    	
    	public ColumnGroupsProducerException(String msg) {
    		// The cause is null when only a message is given.
    		this(msg, null);
    	}
    	
    	public ColumnGroupsProducerException(String msg, Throwable cause) {
    		super(msg, cause);
    	}
    }
}
