package NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.CrossDomainFilterGenerator;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DomainPathFinder;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Variable;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariableCreationException;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.database.ConnectAbility;
import NCTR.database.DatabaseTableModel;
import NCTR.database.DynamicFieldException;
import NCTR.database.Field;
import NCTR.database.QueryInProgressException;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.FileFormatException;
import NCTR.util.FileUtilities;
import NCTR.util.Func;
import NCTR.util.IntVector;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.TableColumnModel;

/**
 *  The ObsViewer class provides a Swing GUI view and interaction means for viewing and manipulating
 *  SDTM observation records.  The display part is implemented using a NCTR.database.TableEditScrollers
 *  and NCTR.database.TableEdits.
 */
public class ObsViewer extends JPanel implements ItemListener {

    /**
     * The types of values which may be shown as the column headers in the tables.
     */
    static enum ColumnHeadersStyle {
        /** Use short variables names. */
        VARNAMES,
        /** Use full variables (long attribute) labels (descriptions). */
        VARLABELS,
    }

    /**
     * If observation drag and drop should be applied.
     */
    boolean obsDragsEnabled = false;
    /**
     * Specified name of the origin name for column variable registration (creation time).
     * If not set, an origin name is generated from the user name.
     */
    String varRegOriginName;
    /**
     * The option flags for this viewer.
     */
    int onOffOpts;

    /**
     * Value that determines if the variable headers are displayed as short
     * variable names or as long variable labels.
     */
    ColumnHeadersStyle colHdrsStyle = ColumnHeadersStyle.VARNAMES;

    /**
     * The combo box that allows selecting which domain to view, from among the domains available to this viewer.
     */
    JComboBox domainChoice;
    /**
     * A panel that contains the currently viewed domain's table edit scroller.
     */
    JPanel currentTesPanel;
    /**
     * A panel that contains the currently viewed domain's table edit scroller tool bar.
     */
    JPanel currentTesToolBarPanel;
    /**
     * An action which, when performed, prompts the user for new existing variables to add as a column, to the current tes.
     */
    Action addActiveVarsAction;
    /**
     * An action which, when performed, prompts the user for a new domain to add.
     */
    Action addActiveDomainAction;

    /**
     * The menu bar to be used with this panel.  Note that if this panel is added to an existing panel, this menu
     * will probably need to in incorporated into the existing menu.
     */
    JMenuBar menuBar;

    /**
     * The edit menu, a menuBar component.
     */
    JMenu editMenu;  


    /**
     * The menu bar's related-obs menu; its items are rebuilt from relObsActionsByTargetDomain each
     * time it opens.
     */
    JMenu relObsMenu;
    JMenu analysisMenu;

    /**
     * Used for storing the last directory chosen for file import and export.
     */
    static File defaultFileDir;

    /**
     * The constant filter level number for studies and domains.
     */
    static final int STUDIES_DOMAIN_FILTER_LVL = 0;
    /**
     * Filter levels reserved in createTes. Setting a level replaces only that level's filter: 1
     * holds the obsIdsLimitQryDomFunc limit, 2 the related-obs filter and 3 the search filter.
     */
    static final int OBS_LIMIT_FILTER_LVL = 1;
    static final int RELATED_OBS_FILTER_LVL = 2;
    static final int SEARCH_FILTER_LVL = 3;


    /**
     * Constant option bit-flag (value) which indicates that the user may edit/add data (and not just view it).
     */
    public static final int ALLOW_EDITING = 1;
    /**
     * Constant option bit-flag (value) which indicates that the user may choose some domain to add to the view.
     */
    public static final int ALLOW_ADDING_DOMAINS_TO_VIEW = 2;
    /**
     * Constant option bit-flag (value) which indicates that the user may choose some non-yet viewed variable to view.
     */
    public static final int ALLOW_ADDING_VARS_TO_VIEW = 4;
    /**
     * Constant option bit-flag (value) which indicates that the user may create new variables.
     */
    public static final int ALLOW_VARIABLE_CREATION = 8;

    /**
     * Constant option bit flag (value) representing the complete permissive set of options, which allow editing and lots of freedom.
     */
    public static final int DEFAULT_PERMISSIVE_OPTS = ALLOW_EDITING | ALLOW_ADDING_DOMAINS_TO_VIEW | ALLOW_ADDING_VARS_TO_VIEW | ALLOW_VARIABLE_CREATION;

    /**
     * Constant option bit flag (value) representing the default restrictive set of options.
     */
    public static final int DEFAULT_RESTRICTIVE_OPTS = 0;

    /**
     * Used for storing set of studies to which we're restricted.
     */
    Set<Long> studyIds;

    /**
     * Function used to limit the view of SDTM obs based on domain.
     */
    Func<Domain,Pair<String,String>> obsIdsLimitQryDomFunc;


    /**
     * Used for storing the manager of the active variables.
     */
    VariablesManager varsMgr;

    /**
     * Set of active domains, whose variables are shown to the user.
     */
    Set<Domain> activeDomains;

    /**
     * The currently chosen domain, to be viewed.
     */
    Domain currentDomain;
    /**
     * The currently shown table edit scroller.
     */
    protected TableEditScroller currentTes;

    /**
     * Map from domains to their table edit scrollers. The table edit scroller contains a TableEdit
     * that is restricted by filter to the view desired for the given domain.  The tableedit is retrieved
     * by way of tes.getTable().
     */
    Map<Domain,TableEditScroller> tessByDomain;

    /**
     * Set of domains whose TableEditScrollers need to have their queries re-launched.
     */
    Set<Domain> domainsNeedingRequery;

    /**
     * Map from the domains of SDTM observations (targets) from which we can query for relationships, to the actions to do so.
     */
    Map<Domain,Action> relObsActionsByTargetDomain;

    /** The domain which should be shown first after population, if non-null. */
    Domain initialDomain;

    /**
     * Used for communicating with the back-end database.
     */
    ConnectAbility connectAbility;

    /**
     * Maps logical SDTM object names such as "OBSERVATION" to the names the database needs. When
     * null, names are used as they are.
     */
    Func<String,String> dbObjNameAdjuster;

    /**
     * Keeps track of who cares when the user selects observations.  This is called whenever the
     * set of selected observation records changes.
     */
    List<ObsSelectionListener> obsSelListeners;

    /**
     * The set of observations selected the last time fireObsSelectionChanged() was called.
     */
    Set<Obs> prevObsSel;


    /**
     * Read by setSearchFilterForAllDomains; the text is trimmed, and empty text clears the search
     * filter.
     */
    private JTextField searchText;  
    private JCheckBox caseSensitiveSearchCheck;


    private static final long serialVersionUID = 1L;



    /**
     * Constructs an ObsViewer object, which displays observation data for a given set of study(s), restricted
     * to some specific domains and/or observation records, with some variables in each of those domain being viewable,
     * all in a GUI.
     * 
     * @param study_ids The id's for the studies containing the report-worthy medical observation records.
     * @param dom_to_obsids_limit_qry_and_descr The mapping function which, given a domain, returns a pair wherein the first
     * element is a query which returns the obs_id's of the obs of that domain which may be viewed and the second element is
     * a brief one-phrase description of this filter.  If the function itself is null, no restrictions will be applied.
     * @param vars_mgr The VariablesManager used to hold which variables are displayed.
     * @param cross_dom_filter_gen The filter generator used for generating domain join/filters to get related records.
     * @param initial_domain The domain which the ObsViewer should start by showing, when populated.
     * @param opts Viewer option(s).  Use the ALLOW_* constants, and their bitwise-OR values, to specify which options
     * to turn on.
     * @param conn_ability Used for communicating with the back-end database.
     * @param db_obj_name_adjuster the function used to transform non-reserved-word-clean SDTM object (table) names to something which will work with the SQL engine of the database in use.
     * @throws SQLException Thrown if one occurs.
     */
    public ObsViewer(Set<Long> study_ids, Func<Domain,Pair<String,String>> dom_to_obsids_limit_qry_and_descr,
            VariablesManager vars_mgr, CrossDomainFilterGenerator cross_dom_filter_gen,
            Domain initial_domain, int opts, ConnectAbility conn_ability, Func<String,String> db_obj_name_adjuster) throws SQLException {
        super(new BorderLayout());

        // An empty study set is rejected because the study filter in createTes needs at least one
        // id.
        if (study_ids == null || study_ids.size() == 0) {
            throw new IllegalArgumentException("Study id's are required.");
        }

        this.onOffOpts = opts;

        // Copied, so later changes to the caller's set do not change the filters.
        this.studyIds = new HashSet<Long>(study_ids);
        this.obsIdsLimitQryDomFunc = dom_to_obsids_limit_qry_and_descr;
        // A null manager or filter generator is replaced by a default built for the same studies,
        // connection and name adjuster.
        this.varsMgr = vars_mgr != null ? vars_mgr : new DefaultVariablesManager(study_ids, conn_ability, db_obj_name_adjuster);

        this.relObsCrossDomFilterGen = cross_dom_filter_gen != null ? cross_dom_filter_gen : new CrossDomainFilterGenerator(study_ids, conn_ability, db_obj_name_adjuster);

        this.initialDomain = initial_domain;
        this.connectAbility = conn_ability;
        this.dbObjNameAdjuster = db_obj_name_adjuster;

        obsSelListeners = new ArrayList<ObsSelectionListener>();
        prevObsSel = new HashSet<Obs>();

        activeDomains = new HashSet<Domain>();
        // The manager's equal Domain instance replaces the given one, so the viewer holds one
        // object per domain.
        for (Domain dom : varsMgr.getDomainsHavingActiveVariables()) {
            if (dom.equals(initialDomain)) {
                initialDomain = dom;
            }

            activeDomains.add(dom);
        }

        // The initial domain is shown even without active variables; setDomain then activates its
        // standard variables.
        if (initialDomain != null && !activeDomains.contains(initialDomain)) {
            activeDomains.add(initialDomain);
        }

        this.tessByDomain = new HashMap<Domain,TableEditScroller>();

        this.domainsNeedingRequery = new HashSet<Domain>();

        JPanel north_pnl = new JPanel(null);  //this will be at the top.  It keeps growing vertically as more rows are appended inside.
        north_pnl.setLayout(new BoxLayout(north_pnl, BoxLayout.Y_AXIS));

        this.add(north_pnl, BorderLayout.NORTH);

        //create the search panel
        {
            JPanel search_pnl = this.createSearchPanel();
            north_pnl.add(search_pnl);
        }

        JPanel domain_pnl = new JPanel(new FlowLayout());
        north_pnl.add(domain_pnl);

        currentTesToolBarPanel = new JPanel(new FlowLayout());
        domain_pnl.add(currentTesToolBarPanel);

        domain_pnl.add(new JSeparator());
        currentTesPanel = new JPanel(new BorderLayout());

        this.add(currentTesPanel, BorderLayout.CENTER);
        this.currentTesPanel.setPreferredSize(new Dimension(800, 550));

        // Every active domain gets a related-obs action. Domains added later must register one
        // too, or they never appear in the related-obs menus.
        relObsActionsByTargetDomain = new HashMap<Domain,Action>();
        for (Domain d : this.activeDomains) {
            relObsActionsByTargetDomain.put(d, this.createRelatedObsActionForTargetDomain(d));
        }

        // currentTes is still null here, so the Edit menu starts empty and setDomain fills it.
        this.menuBar = createMenuBar();

        domain_pnl.add(new JLabel("Domain:"));

        // Sorted only at construction; domains added later are appended at the end.
        this.domainChoice = new JComboBox(ListUtilities.toSortedList(activeDomains).toArray());
        domain_pnl.add(this.domainChoice);

        this.domainChoice.addItemListener(this);

        if (this.isOptionOn(ALLOW_ADDING_DOMAINS_TO_VIEW)) {
            JButton add_dom_btn = new JButton(this.getAddActiveDomainAction());
            add_dom_btn.setText("+");
            add_dom_btn.setMargin(new Insets(2,2,2,2));
            add_dom_btn.setToolTipText("Add a new domain");

            domain_pnl.add(add_dom_btn);
        }

        if (this.isOptionOn(ALLOW_ADDING_VARS_TO_VIEW)) {
            domain_pnl.add(new JLabel("  "));
            JButton add_vars_btn = new JButton(this.getAddVariablesAction());
            add_vars_btn.setText("+Vars");

            domain_pnl.add(add_vars_btn);
        }

    // With no domains, currentDomain and currentTes stay null, and the prompts tell the user to
    // add a domain first. A non-null initialDomain is always in the combo box.
    if (this.domainChoice.getItemCount() > 0) {
      //if it was given, try to use the initial domain for the initial one to view.
      this.setDomain(initialDomain != null ? initialDomain : (Domain)this.domainChoice.getItemAt(0), true);
    }
  }

  public Set<Long> getStudyIds() {
    return this.studyIds;
  }


  /**
   * Returns the Domain of the table currently being viewed. 
   *  
   * @return The domain of the table currently being viewed.
   */
  public Domain getDomain() {
    return this.currentDomain;
  }


  /**
   * Sets the domain for the table to show, allowing a query for the table to be initiated if desired.
   * The domain's table edit scroller is created here if it has not been shown before.  If the domain has no
   * active variables yet, its standard variables are made active.
   * 
   * @param dom the new domain to be shown.
   * @param allow_launching_query <code>true</code> if the table may be queried for the new domain now; <code>false</code> otherwise.
   * @throws SQLException
   */
  public void setDomain(Domain dom, boolean allow_launching_query) throws SQLException {
    if (dom == null) {
      throw new IllegalArgumentException("Domain is required");
    }

    // Reselecting the domain already shown does nothing, so no panels are rebuilt and no query is
    // run.
    if (dom.equals(this.currentDomain)) {
      return;
    }

    this.currentTesPanel.removeAll();
    this.currentTesToolBarPanel.removeAll();

    this.currentTes = null;
    this.currentDomain = dom;

    try {
      boolean created_tes = false;

      // Scrollers are cached per domain and reused, so switching back keeps that domain's filters,
      // loaded rows and selection.
      this.currentTes = this.tessByDomain.get(dom);

      if (this.currentTes == null) {
        this.currentTes = this.createTes(this.currentDomain);
        this.tessByDomain.put(dom, this.currentTes);      
        created_tes = true;
      }

      this.currentTesPanel.add(this.currentTes);
      this.currentTesToolBarPanel.add(this.currentTes.getToolBar());

      // The Edit menu mirrors the current table and is refilled on every switch.
      if (this.isOptionOn(ALLOW_EDITING)) {
        this.refillEditMenuForCurrentTableEdit();
      }

      this.currentTes.revalidate();
      this.currentTes.repaint();

      this.currentTes.getToolBar().revalidate();
      this.currentTes.getToolBar().repaint();

      // The listener is detached around the programmatic selection, so syncing the combo box does
      // not fire itemStateChanged and call setDomain a second time.
      if (!currentDomain.equals(this.domainChoice.getSelectedItem())) {
        this.domainChoice.removeItemListener(this);

        this.domainChoice.setSelectedItem(this.currentDomain);

        this.domainChoice.addItemListener(this);
      }

      // A domain with no active variables gets its standard variables, appended at the back.
      // addActiveVariables also rebuilds any existing columns and marks the domain stale, so the
      // query below picks them up.
      List<Variable> active_vars = this.getActiveVariables(dom);
      if (active_vars == null || active_vars.size() == 0) {
        //add the standard class vars for this domain
        List<Variable> std_vars = this.varsMgr.getStandardVariables(dom);
        if (std_vars != null && std_vars.size() > 0) {
          List<String> std_varnames = new ArrayList<String>(std_vars.size());
          for (Variable stdvar : std_vars) {
            std_varnames.add(stdvar.getName());
          }

          try {
            this.addActiveVariables(std_varnames, dom, false, false);
          }                     
          catch (DynamicFieldException dfe) { //should not happen
            System.err.println("Huh? Couldn't activate standard vars in setDomain()!?");
          }
        }
      }

      // Queries only when the caller allows it and the table is new or marked stale. The
      // related-obs action passes false so that it can set its filter first and query once; a
      // stale domain shown with false keeps its mark.
      if (allow_launching_query && (created_tes || this.domainsNeedingRequery.contains(dom))) {
        this.currentTes.launchQuery();
        this.domainsNeedingRequery.remove(dom);
      }

      //notify listeners if the selection changed.
      if (!this.getSelectedObs().equals(this.prevObsSel)) {
        this.fireObsSelectionChanged();
      }
    }
    catch (QueryInProgressException qipe) { //this should never happen
      System.err.println("Huh? Query in progress in setDomain() while trying to activate standard variables!?  This shouldn't be possible.");
    }
  }

  /**
   * Gets a set of all active Domain objects.
   * 
   * @return A set of all active Domain objects.
   */
  public Set<Domain> getActiveDomains() {
    return this.activeDomains;
  }


  /**
   * Gets a list of the active Variables for the current domain.
   * 
   * @return A list of the active Variables for the current domain.
   */
  public List<Variable> getActiveVariables() {
    // Null when no domain is shown.
    return this.currentDomain != null ? this.getActiveVariables(this.currentDomain) : null;
  }

  /**
   * Gets a list of the active Variables for a given domain.
   * 
   * @param dom the domain for which to gather variables.
   * @return The list of active Variables for the domain.
   */
  public List<Variable> getActiveVariables(Domain dom) {
    return this.varsMgr.getActiveVariables(dom);
  }
  
  CrossDomainFilterGenerator relObsCrossDomFilterGen;
  /**
   * Gets the CrossDomainFilterGenerator object used to find relationships between domains for filtering.
   * 
   * @return The CrossDomainFilterGenerator object used to find relationships between domains for filtering.
   */
  public CrossDomainFilterGenerator getCrossDomainFilterGenerator() {
    return this.relObsCrossDomFilterGen;
  }
  
  /**
   * Gets the VariablesManager used by this viewer to control which variables are active and the variables' metadata.
   * 
   * @return The VariablesManager used by this viewer to control which variables are active and the variables' metadata.
   */
  public VariablesManager getVariablesManager() {
    return this.varsMgr;
  }
  
  /**
   * Gets the TableEditScroller which is currently showing the data.
   * 
   * @return The TableEditScroller which is currently showing the data.
   */
  public TableEditScroller getCurrentTableEditScroller() {
    return this.currentTes;
  }
  
  /**
   * Gets the DomainPathFinder used by the cross-domain filter generator for finding relationships between domains.
   * 
   * @return The DomainPathFinder used by the cross-domain filter generator for finding relationships between domains.
   */
  public DomainPathFinder getDomainPathFinder() {
    CrossDomainFilterGenerator filter_gen = this.getCrossDomainFilterGenerator();
    if (filter_gen != null) {
      return filter_gen.getDomainPathFinder();
    }
    else {
      return null;
    }
  }
  
  /**
   * gets the variable names or labels style used to label columns.
   * 
   * @return The variable names or labels style used to label columns.
   */
  public ColumnHeadersStyle getColumnHeadersStyle() {
    return this.colHdrsStyle;
  }
  
  /**
   * Turns on or off dragging in the tables of all domains.
   * 
   * @param drag_enabled <code>true</code> if dragging should be allowed; <code>false</code> otherwise.
   */
  public void setObsDragsEnabled(boolean drag_enabled) {
    this.obsDragsEnabled = drag_enabled;
    
    // Tables created later read obsDragsEnabled in createTes.
    for (TableEditScroller tes : this.tessByDomain.values()) {
      tes.getTable().setDragEnabled(this.obsDragsEnabled);
    }
  }
  
  /**
   * Sets the variable names or labels style used to label columns.
   * 
   * @param hdrs_style The variable names or labels style to use in labeling columns.
   */
  public void setColumnHeadersStyle(ColumnHeadersStyle hdrs_style) {
    this.colHdrsStyle = hdrs_style;
    
    // Relabels every created table; tables created later pick up the style in createTes.
    for (Domain dom : this.tessByDomain.keySet()) {
      TableEditScroller tes = tessByDomain.get(dom);
      if (tes != null) {
        this.setColumnHeaderNames(tes.getTable(), dom);
      }
      
      tes.repaint();
    }
  }
  
  /**
   * Gets the ConnectAbility used for communicating with the back-end database.
   * 
   * @return The ConnectAbility used for communicating with the back-end database.
   */
  public ConnectAbility getConnectAbility() {
    return this.connectAbility;
  }
  
  
  /**
   * Gets the Func used to adjust object names (such as column names and table names) into the
   * respective physical object names needed to interact with the back-end database.
   * 
   * @return The Func used to adjust object names (such as column names and table names) into the
   * respective physical object names needed to interact with the back-end database.
   */
  public Func<String,String> getDatabaseObjectNameAdjuster() {
    return this.dbObjNameAdjuster;
  }
  
  
  /**
   * Sets the search filter from the text in the search text field for every domain, and re-queries
   * the current domain.
   */
  public void doSearch() {
    // Every table gets the new filter and is marked stale, but only the current one is queried
    // now; the others re-query the next time setDomain shows them.
    this.setSearchFilterForAllDomains();

    // Requires a domain to be shown, since currentTes is dereferenced.
    this.currentTes.launchQuery();
    this.domainsNeedingRequery.remove(this.currentDomain);
  }


  /**
   * Sets the SEARCH filter for all active domain's tables, and mark the domains as all needing re-requerying.
   */
  public void setSearchFilterForAllDomains() {
    String search_str = this.searchText.getText().trim();

    String obsids_qry = this.getObsIdsQueryForSearchString(search_str);
    // Only tables that already exist get the filter. A table created later has no search filter
    // until the next search is run.
    for (Domain dom : this.tessByDomain.keySet()) {
      TableEditScroller tes = tessByDomain.get(dom);    
        
      if (obsids_qry != null) {
        // Searching for "abc" without case sensitivity gives alias.obsid IN (SELECT ov.obsid FROM
        // Observation_Variable ov WHERE UPPER(ov.varValue) LIKE '%ABC%').
        String search_flt = tes.getTable().getPrimaryTableAlias()+".obsid IN ("+obsids_qry+")";
        tes.setFilter(SEARCH_FILTER_LVL, search_flt, "search for \""+search_str+"\"");
      }
      else {
        tes.setFilter(SEARCH_FILTER_LVL, null, null);
      }

      this.domainsNeedingRequery.add(dom);
    }
  }


  /**
   * Builds a query for the obs ids having some variable value containing the given search string.
   * 
   * @param search_str the text to search for.
   * @return The obs ids query, or <code>null</code> if the search string is empty.
   */
  protected String getObsIdsQueryForSearchString(String search_str) {
    boolean case_sensitive = this.caseSensitiveSearchCheck.isSelected();
    // An empty search string returns null, which clears the search filter level.
    if (search_str.length() == 0) {
      return null;
    }

    // Uses the shared desk's SDTM schema name qualifier, not dbObjNameAdjuster.
    Func<String,String> sdtm_name_qualifier = ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier();
    String obsvar_tname = sdtm_name_qualifier != null ? sdtm_name_qualifier.apply("Observation_Variable") : "Observation_Variable";

    return "SELECT ov.obsid FROM "+obsvar_tname+" ov WHERE "+(case_sensitive ? "ov.varValue" : "UPPER(ov.varValue)")+
        " LIKE '%"+SQLUtils.escapeQuotes(case_sensitive ? search_str : search_str.toUpperCase())+"%'";
  }


  /**
   * Adds a listener who is notified when the set of selected observations changes.
   * 
   * @param osl the listener who is notified when the set of selected observations changes.
   */
  public void addObsSelectionListener(ObsSelectionListener osl) {    
    // Duplicates are ignored, so each listener is notified once per change.
    if (!this.obsSelListeners.contains(osl)) {
      this.obsSelListeners.add(osl);
    }
  }

  /**
   * Removes a listener who is notified when the set of selected observations changes.
   * 
   * @param osl the listener previously added who is notified when the set of selected observations changes.
   */
  public void removeObsSelectionListener(ObsSelectionListener osl) {
    this.obsSelListeners.remove(osl);
  }

  /**
   * Notifies all listeners previously added, that the set of selected Obs records has changed.  For each
   * one added, its obsSelectionChanged() method is invoked.
   */
  protected void fireObsSelectionChanged() {
    ObsSelectionEvent ose = new ObsSelectionEvent(this);

    for (ObsSelectionListener osl : this.obsSelListeners) {
      osl.obsSelectionChanged(ose);
    }
    // The snapshot is taken after notifying, and it is what setDomain and rowSelectionChanged
    // compare against.
    this.prevObsSel = new HashSet<Obs>(this.getSelectedObs());
  }

  /**
   * Gets the Set of Obs corresponding to the selected rows in the current domain's table.
   * 
   * @return A set containing the selected Obs corresponding to the selected rows in the current domain's table.
   */
  public Set<Obs> getSelectedObs() {
    Set<Obs> sel_obs = new HashSet<Obs>();

    if (this.currentTes != null) {
      for (int rix : this.currentTes.getTable().getSelectedDataRowIndexes()) {
        Obs obs = this.getObsForRow(rix);
        if (obs != null) {
          sel_obs.add(obs);
        }
      }
    }

    return sel_obs;
  }


  /**
   * Gets the Set of Obs corresponding to the selected rows in some arbitrary given domain's table.
   * 
   * @param dom the domain whose selected obs records are desired.
   * @return Set containing the selected Obs corresponding to the selected rows in the given domain's table.
   */
  public Set<Obs> getSelectedObs(Domain dom) {
    Set<Obs> sel_obs = new HashSet<Obs>();

    TableEditScroller tes = tessByDomain.get(dom);
    if (tes != null) {
      for (int rix : tes.getTable().getSelectedDataRowIndexes()) {
        Obs obs = this.getObsForRow(tes, rix);
        if (obs != null) {
          sel_obs.add(obs);
        }
      }
    }

    return sel_obs;
  }


  /**
   * Gets the Set of Obs corresponding to all the current table in the domain to which the user
   * is currently looking.
   * 
   * @return A set containing the Obs corresponding to the rows in the current domain's table.
   */
  public Set<Obs> getAllObs() {
    Set<Obs> cur_obs = new HashSet<Obs>();

    if (this.currentTes != null) {
      int first_data_rix = this.currentTes.getTable().getFirstDataRowIndex();
      // -1 means the table has no data rows, giving an empty set.
      if (first_data_rix == -1) {
        return cur_obs;
      }

      int last_data_rix = this.currentTes.getTable().getLastDataRowIndex();

      // The range is inclusive; non-data rows inside it are dropped by getObsForRow.
      for (int rix = first_data_rix; rix <= last_data_rix; rix++) {
        Obs obs = this.getObsForRow(rix);
        if (obs != null) {
          cur_obs.add(obs);
        }
      }
    }

    return cur_obs;
  }

  /**
   * Invoked when the row selection changes.  Currently, only the current table edit scroller has notifications
   * which are persued.
   * 
   * @param tes The table edit scroller whose selection changed.
   * @param lse The list selection event.
   */
  protected void rowSelectionChanged(TableEditScroller tes, ListSelectionEvent lse) {
    if (tes == this.currentTes) {  //list selections on the non-current tes objects are ignored
      // Comparing with the last announced set suppresses events for row selection changes that
      // leave the set of obs the same.
      if (!this.getSelectedObs().equals(this.prevObsSel)) {
        this.fireObsSelectionChanged();
      }
    }
  }



  /**
   * Gets the obs corresponding to the given row.  Null is returned if the row isn't a data row.
   * 
   * @param rix The row index.
   * @return obs corresponding to the given row.
   */
  protected Obs getObsForRow(int rix) {
    // Rows that are not data rows give null, which callers skip.
    if (!this.currentTes.getTable().isDataRow(rix)) {
      return null;
    }
    else {
      return this.getObsForRow(this.currentTes, rix);
    }
  }

  /**
   * Gets the obs corresponding to the given row of the given table edit scroller.
   * 
   * @param tes The table edit scroller.
   * @param rix The row index.
   * @return obs corresponding to the given row.
   */
  protected Obs getObsForRow(TableEditScroller tes, int rix) {
    // Builds an Obs from one row. Dynamic columns supply the variable bindings, and OBSID and
    // STUDYID stay -1 if their columns are absent.
    DatabaseTableModel mod = tes.getTable().getModel();

    long obs_id = -1;
    long study_id = -1;
    Map<String,String> var_bindings = new HashMap<String,String>();

    for (int cix = mod.getColumnCount()-1; cix >=0; cix--) {
      Field f = mod.getField(cix);

      if (f.isDynamic()) {
        // Variable values are taken as the displayed String values, not the raw ones.
        var_bindings.put(f.dynamicFieldName(), (String)mod.getValueAt(rix, cix));
      }
      else if (f.fieldName() != null) {
        if (f.fieldName().equals("OBSID")) {
          // OBSID and STUDYID are declared as Types.NUMERIC in createTes, so their raw values are
          // read as BigDecimal.
          obs_id = ((BigDecimal)mod.getRawValueAt(rix, cix)).longValue();
        }
        else if (f.fieldName().equals("STUDYID")) {
          study_id = ((BigDecimal)mod.getRawValueAt(rix, cix)).longValue();
        }
      }
    }

    return new Obs(obs_id, study_id, this.getDomain(), var_bindings);
  }


  /**
   * Creates a TableEditScroller for the given domain, which contains an appropriate TableEdit with the
   * filter built in for the study_id.  This does not query for the table contents.
   * 
   * @param dom the domain for which to obtain a table.
   * @return the table edit scroller whose table edit party contains the observation records for this domain.
   * @throws SQLException Thrown if one occurs.
   */
  protected TableEditScroller createTes(final Domain dom) throws SQLException {
    if (dom == null) {
      throw new IllegalArgumentException("Domain is required");
    }

    String obs_tname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("OBSERVATION") : "OBSERVATION";
    String study_tname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("STUDY") : "STUDY";
    String dom_tname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("DOMAIN") : "DOMAIN";
    String obs_sname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("S_OBSERVATION") : "S_OBSERVATION";

    // Fixed columns present in every domain table. getObsForRow, the insert defaults and the
    // hiding loop below find them by these field names.
    Field[] obs_fields = {
        new Field("OBSID", "OBSID", false, Types.NUMERIC, 10, 0, false, true, false, true, obs_sname, null, null),
        new Field("STUDYID", "STUDYID", false, Types.NUMERIC, 10, 0, false, true, false, false, null, study_tname, "STUDYID"),
        new Field("DOMAINCODE", "DOMAINCODE", false, Types.CHAR, 3, 0, false, true, false, false, null, dom_tname, "DOMAINCODE"),
    };

    Map<String,String[]> display_fields_by_tablename = new HashMap<String,String[]>();
    // STUDYNAME is displayed only with several studies, matching when the STUDYID column stays
    // visible.
    if (this.studyIds.size() > 1) {
      display_fields_by_tablename.put(study_tname, new String[] {"STUDYNAME"});
    }

    // These are TableEdit option bits, separate from the viewer's ALLOW_* flags.
    int table_opts = 17823;
    if (!this.isOptionOn(ALLOW_EDITING)) {
      table_opts &= ~0xe;  //drop the editing related table options
    }

    // Dynamic columns come from the manager's locator for this domain, so the domain's active
    // variables become columns.
    TableEdit te = new TableEdit(obs_tname, obs_fields, display_fields_by_tablename, this.varsMgr.getDynamicFieldsLocator(dom),
        table_opts, Integer.MAX_VALUE,
        this.connectAbility
        ) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isRowEmpty(int rix) {
        if (this.isInsertRow(rix)) {
          for (int vcix = 0; vcix < this.getColumnCount(); vcix++) {
            Object v = this.getValueAt(rix, vcix);

            if (v != null) {
              return false;
            }
          }

          return true;
        }
        else {
          return super.isRowEmpty(rix);
        }
      }  
      @Override
      public JPopupMenu getMainContextMenu() {
        // Adds the same per-target-domain related-obs actions that the menu bar offers.
        JPopupMenu popup = super.getMainContextMenu();
        
        popup.add(ObsViewer.this.createRelatedObsMenu("Related Observations in Other Domains"));
        
        return popup;
      }
    };

    // Headers and sort order are applied before the table is wrapped and before any query.
    this.setColumnHeaderNames(te, dom);
    this.setSortOrdering(te, dom);

    te.setDragEnabled(this.obsDragsEnabled);
    
    final TableEditScroller tes = new TableEditScroller(te);

    // Filter buttons are not added automatically; only the related-obs action adds one.
    tes.setAutoAddFilterButtons(false);
    tes.setFilterButtonsPanelVisible(true);

    // Passes this scroller along so rowSelectionChanged can ignore tables that are not current.
    te.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      /**
        * Invoked when the row selection changes; we check for a change in the selected obs records
        * and fire the event if they changed.
        */
      public void valueChanged(ListSelectionEvent lse) {
        rowSelectionChanged(tes, lse);
      }
    });

    if (this.isOptionOn(ALLOW_EDITING)) {
      te.removeInsertRows();
      
      for (int vcix = 0; vcix < te.getColumnCount(); vcix++) {  //check each column for some predefined insert default special cases 
        Field f =  te.getField(vcix);
        if (f.fieldName() != null) {
          if (f.fieldName().equals("STUDYID")) {
            // A default study can be chosen only when there is exactly one.
            if (this.studyIds.size() == 1) {  //only one study, so it is the default
              long study_id = this.studyIds.iterator().next();          
            
              // A lookup column takes ":" followed by the id, so study 7 gives ":7". Otherwise a
              // BigDecimal is used to match the NUMERIC field.
              Object studyid_cell_val = te.isLookupColumn(vcix) ? (":"+study_id) : new BigDecimal(study_id);
              te.setInsertRowDefaultValue(vcix, studyid_cell_val);
            }
          }
          else if (f.fieldName().equals("DOMAINCODE")) {
            te.setInsertRowDefaultValue(vcix, dom.getDomainCode());
          }
        }
      }
    }

    for (int cix = te.getColumnCount()-1; cix >= 0; cix--) {  //hide the fixed columns; STUDYID stays visible only when several studies are shown
      Field f = te.getField(cix);
      if (f.fieldName() != null) {
        if (f.fieldName().equals("STUDYID")) {
          if (this.studyIds.size() == 1) {
            te.hideColumn(cix);
          }
        }
        else {
          te.hideColumn(cix);
        }
      }
    }

    // All four levels are reserved up front, so the fixed level numbers keep their meaning whether
    // or not a filter has been set on them yet.
    te.reserveFilterLevel(STUDIES_DOMAIN_FILTER_LVL);
    te.reserveFilterLevel(OBS_LIMIT_FILTER_LVL);
    te.reserveFilterLevel(RELATED_OBS_FILTER_LVL);
    te.reserveFilterLevel(SEARCH_FILTER_LVL);

    // For domain code "AE" and the single study 5 this gives alias.domainCode = 'AE' AND
    // alias.studyid = 5. With several studies it uses IN followed by a literal list built from the
    // ids.
    te.setFilter(STUDIES_DOMAIN_FILTER_LVL, te.getPrimaryTableAlias()+".domainCode = '"+SQLUtils.escapeQuotes(dom.getDomainCode())+"'"+
        " AND "+te.getPrimaryTableAlias()+".studyid"+(this.studyIds.size() == 1 ? " = "+this.studyIds.iterator().next() : " IN "+SQLUtils.sqlLiteralListFrom(this.studyIds, false)),
        "Domain = "+dom.getDomainName()+", Studies "+this.studyIds);
      
    // A null function, or a null pair for this domain, leaves the obs limit level empty. The
    // pair's second element becomes the filter description.
    if (this.obsIdsLimitQryDomFunc != null) {
      Pair<String,String> obsids_lmt_qry_and_descr = this.obsIdsLimitQryDomFunc.apply(dom);
      if (obsids_lmt_qry_and_descr != null) {
        te.setFilter(OBS_LIMIT_FILTER_LVL, te.getPrimaryTableAlias()+".obsId IN ("+obsids_lmt_qry_and_descr.fst()+")", obsids_lmt_qry_and_descr.snd());
      }
    }


    // No query is launched here; setDomain or the caller decides when to run it.
    return tes;
  }

  /**
   * Prompts the user asking for which pre-existing variables to add to the current table columns.
   * 
   * @param create_nonexisting_vars <code>true</code> if the backend database may be asked to create variables which
   * do not exist; <code>false</code> otherwise.
   */
  public void promptAddActiveVariables(boolean create_nonexisting_vars) {
    if (this.currentDomain == null) {
      // Shown when no domain exists to add variables to.
      JOptionPane.showMessageDialog(ObsViewer.this, "You must select a domain before adding variables.\nUse the \"+\" button next to the domain chooser to add a domain.");
    }
    else {
      JPanel pnl = new JPanel(new BorderLayout());
      JTextArea vars_txt = new JTextArea();
      JScrollPane vars_sp = new JScrollPane(vars_txt);
      vars_sp.setPreferredSize(new Dimension(300, 400));
      pnl.add(vars_sp);

      JPanel south_pnl = new JPanel(null);
      south_pnl.setLayout(new BoxLayout(south_pnl, BoxLayout.Y_AXIS));
      pnl.add(south_pnl, BorderLayout.SOUTH);

      JPanel opts_pnl = new JPanel(new FlowLayout());
      south_pnl.add(opts_pnl);
      opts_pnl.add(new JLabel("Add new variables at "));
      JRadioButton front_radio = new JRadioButton("front"), back_radio = new JRadioButton("back  ");
      opts_pnl.add(front_radio);
      opts_pnl.add(back_radio);
      front_radio.setSelected(true);
      ButtonGroup bg = new ButtonGroup();
      bg.add(front_radio);
      bg.add(back_radio);

      JCheckBox move_existing_check = new JCheckBox("Move any already existing variables");
      opts_pnl.add(move_existing_check);
      move_existing_check.setSelected(true);


      String title = create_nonexisting_vars ? "Enter Variable Names for New Columns" : "Enter Existing Variable Names for New Columns"; 
      // The custom options make "OK" index 0, which equals JOptionPane.OK_OPTION. Closing the
      // dialog returns CLOSED_OPTION and aborts.
      int accept_option = JOptionPane.showOptionDialog(ObsViewer.this, pnl, 
          title, 
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, 
          new String[] { "OK", "Cancel" }, "OK" //default option
          );

      if (accept_option != JOptionPane.OK_OPTION) {  //dialog cancelled, aborted, or created without OK
        return;
      }

      String vars_str = vars_txt.getText();
      boolean add_at_front = front_radio.isSelected();
      boolean move_existing = move_existing_check.isSelected();

      // Empty tokens are dropped and duplicates are kept.
      List<String> var_names = parseVariableNames(vars_str);

      if (var_names.size() == 0) {
        return;
      }


      try {
        // With creation allowed, names are only checked for existence in any domain and unknown
        // ones are created. Otherwise each name must be valid for the current domain.
        Set<String> invalid_var_names = (Set<String>)(create_nonexisting_vars ?
            partitionExistingNonExistingVariables(var_names).snd() : (Set<String>)partitionValidInvalidVariables(var_names, currentDomain).snd());
        if (invalid_var_names.size() > 0) {
          if (!create_nonexisting_vars) {
            JOptionPane.showMessageDialog(ObsViewer.this, "The following variables are invalid and could not be added:\n"+invalid_var_names,
                "Invalid Variable(s)", JOptionPane.INFORMATION_MESSAGE);

            return;
          }

          Set<Variable> vars_to_create = new HashSet<Variable>();
          for (String var_name : invalid_var_names) {
            String user = System.getProperty("user.name", "unknown user");
            String comment = (new Date())+", created by "+user;
            String origin_name = this.varRegOriginName != null ? this.varRegOriginName : "Created by "+user;
            // The name doubles as the label and the type starts as Char; the confirm dialog lets
            // the user switch it to Num.
            vars_to_create.add(new Variable(var_name, var_name, comment, origin_name, "Char"));
          }

          Set<Variable> confirmed_vars_to_create = promptConfirmCreateVariables(vars_to_create, true);
          // Cancel aborts before anything is created or activated.
          if (confirmed_vars_to_create == null) {
            return;
          }
          varsMgr.createNewVariables(confirmed_vars_to_create);
        }

        // After creation, every entered name, existing or new, is activated.
        this.addActiveVariables(var_names, this.currentDomain, add_at_front, move_existing);

        // Queries immediately and clears the stale mark that addActiveVariables just set.
        if (this.currentTes != null) {
          this.currentTes.launchQuery();
          this.domainsNeedingRequery.remove(this.currentDomain);
        }
      }
      catch (VariableCreationException vce) {
        JOptionPane.showMessageDialog(ObsViewer.this,"Error while creating new variables: "+vce.getMessage(),
            "Error", JOptionPane.ERROR_MESSAGE);
      }
      catch (DynamicFieldException dfe) {
        JOptionPane.showMessageDialog(ObsViewer.this,"Error while adding new variables: "+dfe.getMessage(),
            "Error", JOptionPane.ERROR_MESSAGE);
      }
      catch (QueryInProgressException qipe) {
        JOptionPane.showMessageDialog(ObsViewer.this,"Cannot add variables while a query is in progress.",
            "Query In Progress", JOptionPane.INFORMATION_MESSAGE);
      }
      catch (SQLException se) {
        JOptionPane.showMessageDialog(ObsViewer.this,"Error while trying to validate new variables: "+se.getMessage(),
            "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }


  /**
   * Adds the given variable names to the active variables of the given domain, and rebuilds the domain's
   * table columns if the domain's table has been created.
   * 
   * @param newvars The variable names to add (no-op for ones that are already active for the domain, unless moved).
   * @param dom The domain whose active variables are changed.
   * @param to_front <code>true</code> if the new vars are being added to the front; <code>false</code> if to the back.
   * @param move_existing<code>true</code> if already existing variables are being moved to the front or back (to_front), <code>false</code> if already existing are to be left alone.
   * @throws DynamicFieldException If one occured.
   * @throws QueryInProgressException If one is in progress when an attempt is made to change columns.
   */
  public void addActiveVariables(List<String> newvars, Domain dom, boolean to_front, boolean move_existing) throws DynamicFieldException, QueryInProgressException {
    List<String> active_dom_vars = this.varsMgr.getActiveVariableNames(dom);
    // Works on a copy, so the manager's list changes only through setActiveVariableNames below.
    active_dom_vars = active_dom_vars != null ? new ArrayList<String>(active_dom_vars) : new ArrayList<String>();

    Set<String> already_active_newvars = new HashSet<String>(newvars);
    already_active_newvars.retainAll(active_dom_vars);

    List<String> newlyactive_newvars = new ArrayList<String>(newvars);
    newlyactive_newvars.removeAll(already_active_newvars);  //like a setminus

    // With move_existing, names already active are taken out and the whole newvars list is
    // inserted in its given order; otherwise only the names not yet active are inserted. For
    // example, with active [A, B, C], newvars [C, D] and to_front, moving gives [C, D, A, B] and
    // not moving gives [D, A, B, C]; at the back without moving it gives [A, B, C, D].
    if (move_existing) {
      active_dom_vars.removeAll(already_active_newvars);

      active_dom_vars.addAll(to_front ? 0 : active_dom_vars.size(), newvars);
    }
    else {
      active_dom_vars.addAll(to_front ? 0 : active_dom_vars.size(), newlyactive_newvars);
    }

    this.varsMgr.setActiveVariableNames(dom, active_dom_vars);
    
    TableEditScroller tes = this.tessByDomain.get(dom);
    if (tes != null) { //as long as the domain has been in view before
      tes.getTable().rebuildDynamicFieldColumns();
      this.setColumnHeaderNames(tes.getTable(), dom);
    }
    
    // The domain is marked stale even when its table does not exist yet. Callers that query right
    // away remove the mark themselves.
    this.domainsNeedingRequery.add(dom);
  }


  /**
   * Partitions the given variable names into those which are valid for the given domain and those which are not.
   * A name is valid if the variable exists and is either a standard variable of the domain or a variable of the
   * domain's class.
   * 
   * @param varnames the names of the variables to validate.
   * @param dom the domain for which the variables are validated.
   * @return The a pair holding the set of valid variable names and invalid variable names.
   * @throws SQLException If a database error occurs.
   */
  public Pair<Set<String>,Set<String>> partitionValidInvalidVariables(Collection<String> varnames, Domain dom) throws SQLException {
    Set<String> valid_varnames = new HashSet<String>();
    Set<String> invalid_varnames = new HashSet<String>();

    // Loads every variable first, so getVariable below can find variables from any domain.
    this.varsMgr.loadAllVariables();


    // A null standard variables list makes this HashSet constructor throw NullPointerException.
    Set<Variable> std_dom_vars = new HashSet<Variable>(this.varsMgr.getStandardVariables(dom));

    String cv_tname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("Class_Variable") : "Class_Variable";
    String dom_tname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("DOMAIN") : "DOMAIN";
    Set<String> std_class_varnames = new HashSet<String>();
    Connection conn = this.connectAbility.getConnection();
    Statement stmt = conn.createStatement();
    try {
      // If the domain code is not in the domain table, the subquery matches nothing and no class
      // variables are found.
      ResultSet rs = stmt.executeQuery("SELECT cv.varname FROM "+cv_tname+" cv WHERE cv.classCode = "+
          "(SELECT d.classcode FROM "+dom_tname+" d WHERE d.domaincode = '"+SQLUtils.escapeQuotes(dom.getDomainCode())+"')");
      while (rs.next()) {
        std_class_varnames.add(rs.getString(1));
      }

      for (String varname : varnames) {
        Variable v = this.varsMgr.getVariable(varname);
        // A name is valid only if the variable exists and is either a standard variable of the
        // domain or a variable of its class.
        if (v != null && (std_dom_vars.contains(v) || std_class_varnames.contains(varname))) {
          valid_varnames.add(varname);
        }
        else {
          invalid_varnames.add(varname);
        }
      }

      return Pair.make(valid_varnames, invalid_varnames);
    }
    finally {
      // Closing the statement also closes its result set under JDBC. The connection comes from
      // connectAbility and is left open.
      stmt.close();
    }
  }
  
  /**
   * Given a Collection of strings, determines if each is a variable existing in the database or not, and returns
   * the results as a Pair containing the first set of existing names and second set of non-existing names.
   * 
   * @param vars the variable names to check.
   * @return The pair of existing and non-existing variable names.
   * @throws SQLException
   */
  public Pair<Set<String>,Set<String>> partitionExistingNonExistingVariables(Collection<String> vars) throws SQLException {
    this.varsMgr.loadAllVariables();
    Set<String> all_existing_varnames = this.varsMgr.getAllVariableNames();

    // Duplicates collapse, and names are compared exactly, so matching is case sensitive.
    Set<String> existing_vars = new HashSet<String>(vars);
    existing_vars.retainAll(all_existing_varnames);

    Set<String> nonexisting_vars = new HashSet<String>(vars);
    nonexisting_vars.removeAll(existing_vars);
    
    return Pair.make(existing_vars, nonexisting_vars);
  }
  
  /**
   * Sets the name used for the origin_name field when registering new variables into the database.  If
   * <code>null</code> is passed for "name," an origin name is built from the user name.
   * 
   * @param name the name used for the origin_name field when registering new variables into the database.
   */
  public void setNewVariableRegistrationsOriginName(String name) {
    this.varRegOriginName = name;
  }
  
  /**
   * Finds any Domains and Variables which have been registered in the backend database and are
   * not part of this viewer's active domains and active variables, adding them so then may be
   * viewed.
   * 
   * @throws SQLException
   * @throws DynamicFieldException
   */
  public void addNewlyBoundVariablesAndDomainsFromDatabase() throws SQLException, DynamicFieldException, QueryInProgressException {
    // New domains are appended unsorted to the combo box and get a related-obs action. Their bound
    // variables are appended at the back without moving existing ones.
    Map<Domain,List<String>> bound_vars_by_dom = this.varsMgr.loadBoundVariablesByDomain();
    for (Domain dom : bound_vars_by_dom.keySet()) {
      if (!this.activeDomains.contains(dom)) {  //new domain found in database
        this.activeDomains.add(dom);
        
        this.domainChoice.addItem(dom);
        
        this.relObsActionsByTargetDomain.put(dom, this.createRelatedObsActionForTargetDomain(dom));        
      }
      
      List<String> bound_vars = bound_vars_by_dom.get(dom);      
      this.addActiveVariables(bound_vars, dom, false, false);
    }
    
    // Only the current table is queried. Other domains stay marked stale, and so does the current
    // one, so switching away and back queries it again.
    if (this.currentTes != null) {
      this.currentTes.getTable().launchQuery();
    }
  }


  /**
   * Prompts the user for a single domain to add, from among those which are available and not yet active.
   */
  public void promptAddActiveDomain() {
    Statement stmt = null;
    try {
      Connection conn = this.connectAbility.getConnection();
      stmt = conn.createStatement();
      
      String dom_tname = this.dbObjNameAdjuster != null ? this.dbObjNameAdjuster.apply("DOMAIN") : "DOMAIN";
      ResultSet rs = stmt.executeQuery("SELECT domainCode, domainName FROM "+dom_tname);
      List<Domain> doms = new ArrayList<Domain>();
      while (rs.next()) {
        doms.add(new Domain(rs.getString(1), rs.getString(2)));
      }
      // Depends on Domain.equals to drop domains that are already active.
      doms.removeAll(this.getActiveDomains());
      if (doms.size() == 0) {
        JOptionPane.showMessageDialog(ObsViewer.this,
            "No domains were found which aren't already listed.",
            "No More Domains",
            JOptionPane.INFORMATION_MESSAGE);

        return;
      }

      JPanel select_dom_pnl = new JPanel(new FlowLayout());
      select_dom_pnl.add(new JLabel("Select a domain to add: "));

      final JComboBox doms_combo = new JComboBox(doms.toArray());

      select_dom_pnl.add(doms_combo);

    // Null options give the standard OK and Cancel buttons.
    int opt = JOptionPane.showOptionDialog(ObsViewer.this, select_dom_pnl,
        "Select Domain", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE, null, null, null);


    if (opt == JOptionPane.OK_OPTION) {
      Domain dom = (Domain)doms_combo.getSelectedItem();
      if (dom != null) {
        this.activeDomains.add(dom);
        this.domainChoice.addItem(dom);
        // Selecting the item fires itemStateChanged, which calls setDomain with querying allowed:
        // the table is created, standard variables are activated and the query runs.
        this.domainChoice.setSelectedItem(dom);

        // The action must be registered, or the new domain never appears in the related-obs menus.
        this.relObsActionsByTargetDomain.put(dom, this.createRelatedObsActionForTargetDomain(dom));
      }
    }
    }
    catch (SQLException se) {
      JOptionPane.showMessageDialog(ObsViewer.this,
          "There was an error while trying to query for available domains: "+se.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    }
    finally {
      try {
        if (stmt != null) stmt.close();
      }
      catch (SQLException se) {  //should always work
        System.err.println(se);
      }
    }
  }


  /**
   * Prompts the user for a text or Excel file to import into the current domain, loads its rows as
   * insert rows, and asks whether they should be inserted now.
   * 
   * @param create_vars_as_needed if <code>true</code> new variables will automatically be created; otherwise, an error message will be displayed if a non-existent variable is detected.
   */
  public void promptImportFromFile(boolean create_vars_as_needed) {
    if (this.currentDomain == null) {
      JOptionPane.showMessageDialog(ObsViewer.this, "You must select a domain before importing data.\nUse the \"+\" button next to the domain chooser to add a domain.");
      return;
    }
    
    // A null directory makes the chooser open its default directory.
    JFileChooser file_dlg = new JFileChooser(defaultFileDir);
    file_dlg.setDialogTitle("Import From File");

    JPanel options_pnl = new JPanel();
    options_pnl.setLayout(new BoxLayout(options_pnl, BoxLayout.Y_AXIS));

    JPanel sep_panel = new JPanel(new FlowLayout());
    final JTextField separator_text = new JTextField(5);
    sep_panel.add(new JLabel(" Field Separator (empty for TAB)"));
    sep_panel.add(separator_text);
    options_pnl.add(sep_panel);

    JPanel ignore_cols_pnl = new JPanel(new FlowLayout());
    ignore_cols_pnl.add(new JLabel("Ignore file columns: "));
    JTextField ignore_vars_text = new JTextField("STUDYID, DOMAIN");
    ignore_cols_pnl.add(ignore_vars_text);

    ignore_cols_pnl.add(new JLabel(" (comma separated)"));

    options_pnl.add(ignore_cols_pnl);

    // Always false, so file column names are used unchanged as variable names.
    final boolean append_domcode_on_new_varnames = false;  //if true, the domain code is appended to the variable names made from file columns

    file_dlg.setAccessory(options_pnl);

    if (file_dlg.showOpenDialog(ObsViewer.this) != JFileChooser.APPROVE_OPTION) {
      return;
    }

    File sel_file = file_dlg.getSelectedFile();

    if (sel_file != null) {
      // The remembered directory is static, so it is shared by every viewer for both import and
      // export.
      defaultFileDir = sel_file.getParentFile();
    }

    Func<String,String> varname_from_colname = append_domcode_on_new_varnames ? new Func<String,String>() {
      public String apply(String cname) {
        return cname+" ["+currentDomain.getDomainCode()+"]";
      }
    }: new Func<String,String>() {
      public String apply(String cname) {
        return cname;
      }
    };


    try {
      char sep_char;
      File text_input_file;


      // Excel files are recognised by extension, ignoring case, and converted to a temporary
      // tab-separated file. The separator field is ignored for them.
      if (sel_file.getName().toLowerCase().endsWith(".xls") ||
          sel_file.getName().toLowerCase().endsWith(".xlsx")) {

        sep_char = '\t';
        //convert from Excel to a tab separated text file
        text_input_file = FileUtilities.tempTextFileFromExcelFile(sel_file, sep_char);
      }
      else {
        text_input_file = sel_file;  //already is a text file/tsv
        // Only the first character of the trimmed text is used: ", " becomes ','. An empty field
        // means tab.
        sep_char = separator_text.getText().trim().length() == 0 ? '\t' : separator_text.getText().trim().charAt(0);
      }

      // The file is decoded as ISO-8859-1.
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(text_input_file), "ISO-8859-1"));

      // Reads the header line from br itself, so streamToInsertRows later continues from the data
      // lines of the same reader.
      List<String> file_col_names = (List<String>) FileUtilities.getColumnHeaders(br, String.valueOf(sep_char), 4096, 0, true);

      if (file_col_names == null || file_col_names.size() == 0) {
        JOptionPane.showMessageDialog(ObsViewer.this,
            "A column names line must be present at the beginning of the file.", "No Column Names Found", JOptionPane.INFORMATION_MESSAGE);
        return;
      }

      Set<String> filecolnames_to_ignore = new HashSet<String>();
      StringTokenizer tkr = new StringTokenizer(ignore_vars_text.getText(), ",");
      while (tkr.hasMoreTokens()) {
        String tok = tkr.nextToken().trim();
        if (tok.length() > 0) {
          filecolnames_to_ignore.add(tok);
        }
      }

      List<String> var_names = new ArrayList<String>();

      Map<String,String> varnames_by_filecolname = new HashMap<String,String>();
      Map<String,String> filecolnames_by_varname = new HashMap<String,String>();

      List<String> unmappable_filecolnames = new ArrayList<String>();
      for (String col_name : file_col_names) {
        // Ignored names are matched exactly and are case sensitive, after trimming each
        // comma-separated token.
        if (filecolnames_to_ignore.contains(col_name)) {
          continue;
        }

        // An empty column name maps to null, and any unmappable column aborts the whole import.
        String var_name = col_name.length() > 0 ? varname_from_colname.apply(col_name) : null;

        if (var_name == null) {
          unmappable_filecolnames.add(col_name);
          continue;
        }

        if (var_name.length() > 0) {
          var_names.add(var_name);
          varnames_by_filecolname.put(col_name, var_name);

          // With the identity name mapping this happens when the file repeats a column name. The
          // IllegalArgumentException is caught below and reported as a failed import.
          if (filecolnames_by_varname.get(var_name) != null) {  //detect two different file columns mapping to a single variable
            throw new IllegalArgumentException("File columns \""+filecolnames_by_varname.get(var_name)+"\" and \""+col_name+
                " are both mapped to variable \""+var_name+"\", "+
                "which is not allowed.");
          }
          filecolnames_by_varname.put(var_name, col_name);
        }
      }

      if (unmappable_filecolnames.size() > 0) {
        JOptionPane.showMessageDialog(ObsViewer.this,
            "The following columns from the file could not be converted to variable names, so the file cannot be imported as is:"+
                "\n  "+unmappable_filecolnames, "Invalid File Column(s)", JOptionPane.INFORMATION_MESSAGE);

        return;
      }


      // Same rule as promptAddActiveVariables: with creation allowed only existence is checked;
      // otherwise each name must be valid for the current domain.
      Set<String> invalid_vars = (Set<String>)(create_vars_as_needed ?
          partitionExistingNonExistingVariables(var_names).snd() : (Set<String>)partitionValidInvalidVariables(var_names, this.getDomain()).snd());

      if (invalid_vars.size() > 0) {
        if (!create_vars_as_needed) {
          // unmappable_filecolnames is always empty here because the import returned above when it
          // was not, so the list holds only the invalid variables.
          ArrayList<String> bad_file_col_names = new ArrayList<String>();
          bad_file_col_names.addAll(unmappable_filecolnames);
          bad_file_col_names.addAll(invalid_vars);

          JOptionPane.showMessageDialog(ObsViewer.this,
              "The following columns from the file were not recognized as valid, so the file cannot be imported as is:"+
                  "\n  "+bad_file_col_names, "Invalid Column Names", JOptionPane.INFORMATION_MESSAGE);
          return;
        }

        Set<Variable> vars_to_create = new HashSet<Variable>();

        {
          //find out which of those to create have numeric values
          
          Set<Integer> number_valued_cixs = FileUtilities.getNumericValuedColumns(text_input_file, sep_char, true, true);
          Set<String> numeric_vars = new HashSet<String>();
          if (number_valued_cixs.size() > 0) {
            for (int num_cix : number_valued_cixs) {
              String col_name = (num_cix < file_col_names.size()) ? file_col_names.get(num_cix) : null;

              if (col_name != null) {
                String var_name = varnames_by_filecolname.get(col_name);
                if (var_name != null) {
                  numeric_vars.add(var_name);
                }
              }
            }
          }
          
          for (String var_name : invalid_vars) {
            String user = System.getProperty("user.name", "unknown user");

            String comment = (new Date())+": "+"Auto generated during import, from column "+filecolnames_by_varname.get(var_name)+" of file "+sel_file.getName()+" by "+user;
                          
            // Num for columns reported as numeric, Char otherwise. The file column name becomes
            // the variable's label.
            String var_type_name = numeric_vars.contains(var_name) ? "Num" : "Char";
            String origin_name = varRegOriginName != null ? varRegOriginName : "AUTOCREATED by "+user;
            vars_to_create.add(new Variable(var_name, filecolnames_by_varname.get(var_name), comment, origin_name, var_type_name));
          }
        }
        
        // Creation is confirmed with type changes from Char to Num disabled, so only detected Num
        // variables can be switched, and only to Char.
        Set<Variable> confirmed_vars_to_create = promptConfirmCreateVariables(vars_to_create, false);
        if (confirmed_vars_to_create == null) {
          return;
        }
        varsMgr.createNewVariables(confirmed_vars_to_create);
      }

      // Imported variables are appended at the back and already active ones are not moved.
      this.addActiveVariables(var_names, this.currentDomain, false, false);

      // Maps each file column position to a view column, or -1 for ignored columns. For file
      // columns [STUDYID, AETERM, AESEV] with STUDYID ignored, this gives [-1, column of AETERM,
      // column of AESEV].
      int[] fcix_to_vcix = new int[file_col_names.size()];
      for (int fcix = file_col_names.size() - 1; fcix>=0; fcix--) {
        String col_name = file_col_names.get(fcix);

        String var_name = varnames_by_filecolname.get(col_name);
        if (var_name != null) {
          int vcix;
          try {
            vcix = this.findVariableViewColumnIndex(var_name);
            fcix_to_vcix[fcix] = vcix;
          }
          catch (IllegalArgumentException iae) {
            throw new DynamicFieldException("Column \""+col_name+"\" from file not found in spreadsheet");
          }
        }
        else {
          fcix_to_vcix[fcix] = -1;
        }
      }



      // Runs the query to completion first, so that the file's rows are added as insert rows after
      // the loaded rows of the rebuilt table.
      this.currentTes.getTable().doQueryAndWaitForCompletion(); 
      TableEdit.FileParseStatus parse_status = this.currentTes.getTable().streamToInsertRows(br , sep_char, -1, fcix_to_vcix);

      String error_details = null;
      // Error details are shown only when some lines failed to parse.
      if (parse_status.failed_line_count == 0) {
        error_details = null;
      }
      else {
        error_details = parse_status.errors_text;
      }

      JPanel pnl = new JPanel(new BorderLayout());

      JLabel msg_lbl = new JLabel("<html><body>Please inspect the rows to be inserted for correctness.<br>"+
          "These rows are marked with leading \"+\" signs at the bottom of the table.</body></html>");
      msg_lbl.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 0));

      pnl.add(msg_lbl, BorderLayout.NORTH);

      if (error_details != null) {
        JTextArea errs_ta = new JTextArea(error_details);
        errs_ta.setEditable(false);
        JScrollPane sp = new JScrollPane(errs_ta);
        sp.setPreferredSize(new Dimension(400, 300));
        sp.setBorder(BorderFactory.createTitledBorder("Possible Errors When Reading Data From File"));

        pnl.add(sp, BorderLayout.CENTER);
      }

      JLabel instrs_lbl = new JLabel("<html><body>You can insert the records now, or do nothing now and insert the rows later via the"+
          " blue \"+\" button after further inspection and/or editing.<p><br><center><font size=+1>"+
          "Insert the records now?</font></center></body></html>");

      instrs_lbl.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 0));

      pnl.add(instrs_lbl, BorderLayout.SOUTH);

      int confirmation = JOptionPane.showOptionDialog(ObsViewer.this, pnl,
          "Import Records Now?",
          JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,                   
          new String[] { "Insert Now", "Do Nothing Now", "Cancel" },
          "Insert Now"
          );
      // "Do Nothing Now" and closing the dialog both leave the insert rows in the table for later
      // insertion; only Cancel removes them.
      if (confirmation == JOptionPane.YES_OPTION) {
        try {
          this.currentTes.getTable().insertAll();
        }
        catch (SQLException se) {
          JOptionPane.showMessageDialog(ObsViewer.this,
              "No rows were inserted:\n"+se.getMessage()+"\n"+
                  "If you can correct the problem with the data, you can try the import again.",
                  "Inserts failed", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      else if (confirmation == JOptionPane.CANCEL_OPTION) {
        this.currentTes.getTable().removeInsertRows();
        return;
      }
      //otherwise leave the insert rows displayed.

      return;
    }
    catch (IllegalArgumentException iae) {
      JOptionPane.showMessageDialog(ObsViewer.this, "The data could not be imported.\n"+iae.getMessage(), "Import Failed", JOptionPane.ERROR_MESSAGE);
    }
    catch (IOException ioe) {
      JOptionPane.showMessageDialog(ObsViewer.this, "I/O error reading from input file: "+ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    catch (FileFormatException be) {
      JOptionPane.showMessageDialog(ObsViewer.this, "Error reading Excel file: "+be.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    catch (DynamicFieldException dfe) {
      JOptionPane.showMessageDialog(ObsViewer.this,"Could not add one or more columns from the file: "+dfe.getMessage(),
          "Error Adding Column", JOptionPane.ERROR_MESSAGE);
    }
    catch (QueryInProgressException qipe) {
      JOptionPane.showMessageDialog(ObsViewer.this,"Cannot add columns while a query is in progress.",
          "Query In Progress", JOptionPane.INFORMATION_MESSAGE);
    }
    catch (VariableCreationException vce) {
      JOptionPane.showMessageDialog(ObsViewer.this,"Error while trying to create a new variable: "+vce.getMessage(), 
          "Could Not Create Variable", JOptionPane.ERROR_MESSAGE);
    }
    catch (SQLException se) {
      JOptionPane.showMessageDialog(ObsViewer.this,"Error while trying to import observations data from file: "+se.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Given a name of a variable represented in a column currently in view, finds the live column number in the
   * displayed table which displays that varible as a dynamic field.
   * 
   * @param var_name The name of the column to find.
   * @return The view column index, or -1 if the given variable is not currently a (shown) column in the view.
   */
  protected int findVariableViewColumnIndex(String var_name) {
    TableEdit te = this.currentTes.getTable();
    TableColumnModel col_mod = te.getColumnModel();
    
    for (int vcix = col_mod.getColumnCount() - 1; vcix >= 0; vcix--) {
      Field f = te.getField(vcix);
      if (f.isDynamic() && var_name.equals(f.dynamicFieldName())) {
        return vcix;
      }
    }
    
    // -1 when no dynamic column shows the variable.
    return -1;
  }


  /**
   * Shows a dialog prompting whether the given new variables should be created, letting the user adjust which
   * of them are numeric.
   * 
   * @param vars The collection of the new variables to potentially create.
   * @param allow_nonum_to_num_type_change if non-numeric variables may be changed to numeric ones.
   * @return The set of variables to create upon user confirmation, with any type changes made by the user applied,
   * or <code>null</code> for Cancel.
   */
  protected Set<Variable> promptConfirmCreateVariables(Set<Variable> vars, boolean allow_nonum_to_num_type_change) {
    JPanel pnl = new JPanel(new BorderLayout());

    {
      JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
      flow_pnl.add(new JLabel(
          "<html><body>"+
          "<center><H2>The following variables will be created.</H2></center>"+
          "<br>You may adjust which variables are numeric, which means their values must <em>always</em> be numeric when not blank."+
          "<br><hr><br>"+
          "</body></html>"));
      pnl.add(flow_pnl, BorderLayout.NORTH); 
    }

    {
      JPanel flow_pnl = new JPanel(new FlowLayout());
      flow_pnl.add(new JLabel("<html><body><H2>Create these new variables?</H2></body></html>"));
      flow_pnl.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));      
      pnl.add(flow_pnl, BorderLayout.SOUTH);          
    }

    JPanel vars_pnl = new JPanel(new GridLayout(-1, 2));
    vars_pnl.add(new JLabel("<html><body><font color=blue>Variable Name</font></body></html>"));
    vars_pnl.add(new JLabel("<html><body><font color=blue>Data Type</font></body></html>"));
    vars_pnl.add(new JSeparator());
    vars_pnl.add(new JSeparator());

    Map<Variable,JCheckBox> isnumcheckboxes_by_var = new HashMap<Variable,JCheckBox>();

    for (Variable v : ListUtilities.toSortedList(vars)) {
      vars_pnl.add(new JLabel(v.getName()));

      // Numeric variables always get a checkbox so they can be turned into Char; Char variables
      // get one only when the change to Num is allowed.
      if (v.isNumeric()) {
        JCheckBox isnum_cb = new JCheckBox("Numeric", true);
        isnumcheckboxes_by_var.put(v, isnum_cb);

        vars_pnl.add(isnum_cb);
      }
      else if (allow_nonum_to_num_type_change) {
        JCheckBox isnum_cb = new JCheckBox("Numeric", false);
        isnumcheckboxes_by_var.put(v, isnum_cb);

        vars_pnl.add(isnum_cb);
      } else {
        vars_pnl.add(new JLabel("-"));
      }
    }

    JScrollPane vars_scroller = new JScrollPane(vars_pnl);
    pnl.add(vars_scroller, BorderLayout.CENTER);

    // Long lists are capped at 400 pixels high and scroll instead.
    if (vars_scroller.getPreferredSize().getHeight() > 400) {
      vars_scroller.setPreferredSize(new Dimension(350, 400));
    }

    int confirmation = JOptionPane.showOptionDialog(ObsViewer.this, pnl,
        "Create New Variables?",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

    // OK_OPTION and YES_OPTION share the same value. Closing the dialog returns CLOSED_OPTION,
    // which yields null just like Cancel.
    if (confirmation != JOptionPane.YES_OPTION) {
      return null;
    }
    else {      
      Set<Variable> confirmed_vars = new HashSet<Variable>();
      
      for (Variable v : vars) {
        JCheckBox isnum_cb = isnumcheckboxes_by_var.get(v);
        
        // A changed type produces a copy carrying the new type; unchanged variables are returned
        // as given, and the input set is not modified.
        if (isnum_cb != null && isnum_cb.isSelected() != v.isNumeric()) {
          String new_type = isnum_cb.isSelected() ? "Num" : "Char";
          
          confirmed_vars.add(new Variable(v.getName(), v.getLabel(),
              v.getDescription(), v.getComments(), v.getOriginName(),
              v.getRoleName(), v.getQualifierCategoryName(),
              v.getAllowedValuesRegex(), new_type, v.isLimitedToStandardValues(),
              v.getControlledTermsOrFormatDescription())); 
        }
        else {
          confirmed_vars.add(v);          
        }
      }
      
      return confirmed_vars;
    }
  }


  /**
   * Responds to selection changes in the domain combo box by showing the newly selected domain.
   * 
   * @param ie the item event to examine.
   */
  public void itemStateChanged(ItemEvent ie) {
    // The combo box fires DESELECTED for the old item and SELECTED for the new one; only SELECTED
    // is handled.
    if (ie.getStateChange() != ItemEvent.SELECTED) {
      return;
    }

    if (ie.getSource() == this.domainChoice) {
      Domain new_dom = (Domain)this.domainChoice.getSelectedItem();

      if (new_dom != null) {
        try {
          this.setDomain(new_dom, true);
        }
        catch (Exception e) {
          JOptionPane.showMessageDialog(ObsViewer.this, "Error trying to set new domain: "+e, "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Gets the Action which, when performed, prompts the user for new existing variables to add as columns to be viewed.
   * 
   * @return Action which, when performed, prompts the user for new existing variables to add as columns to be viewed.
   */
  public Action getAddVariablesAction() {
    // Created once and shared by the button and any other users. ALLOW_VARIABLE_CREATION is read
    // each time the action runs.
    if (addActiveVarsAction == null) {
      addActiveVarsAction = new AbstractAction("Add Pre-Existing Variables") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ae) {                  
          promptAddActiveVariables(isOptionOn(ALLOW_VARIABLE_CREATION));
        }        
      };
    }

    return addActiveVarsAction;
  }

  /**
   * Gets the Action which, when performed, prompts the user to id another domain to view.
   * 
   * @return Action which, when performed, prompts the user to id another domain to view.
   */
  public Action getAddActiveDomainAction() {
    if (addActiveDomainAction == null) {
      addActiveDomainAction = new AbstractAction("+Dom") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ae) {                  
          promptAddActiveDomain();
        }        
      };
    }

    return addActiveDomainAction;
  }
  
  /**
   * Creates an Action which does a cross domain filter to find the related obs ids from the current domain
   * and shows the related obs records in the filter-specified target domain.  The action finds the source obs
   * from whatever obs records are selected in the current domain, and if none are selected, all the obs records in it.
   * 
   * @param tgt_dom the target domain to display.
   * @return The Action which does a cross domain filter to find the related obs ids from the current domain
   * and shows them in the target domain.
   */
  protected Action createRelatedObsActionForTargetDomain(final Domain tgt_dom) {
    
    return new AbstractAction(tgt_dom.toString()) {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent ae) {
        Domain src_dom = getDomain();
        // Nothing happens when no domain is shown or the target is the current domain.
        if (src_dom != null && !src_dom.equals(tgt_dom)) {
          try {
            CrossDomainFilterGenerator fgen = getCrossDomainFilterGenerator();
            
            Set<Obs> src_obs = getSelectedObs();
            if (src_obs.size() == 0) {
              src_obs = getAllObs();  //with nothing selected, use all the obs shown
            }
            
            CrossDomainFilterGenerator.RelatedObsIdsQuery rel_obsids_qry = fgen.targetObsIdsQueryFromSourceObs(src_obs, tgt_dom);
            if (rel_obsids_qry.getObsIdsQuery() != null) {
              setDomain(tgt_dom, false);  //no query here, since it is launched below after setting the related records filter
              
              // After setDomain, currentTes is the target domain's scroller.
              TableEditScroller tgt_tes = currentTes;
              TableEdit tgt_te = tgt_tes.getTable();
              
              String obsids_filter = tgt_te.getPrimaryTableAlias()+".OBSID IN ("+rel_obsids_qry.getObsIdsQuery()+")";
              // Successful path descriptions are joined by "\nplus\n", followed by a blank line
              // and then the failed path descriptions, one per line.
              String filter_descr = StringUtilities.stringFrom(rel_obsids_qry.getSuccessfulPathDescriptions(), "\nplus\n")+"\n\n"+
                  StringUtilities.stringFrom(rel_obsids_qry.getFailedPathDescriptions(), "\n");
              // For example, "12 obs from " followed by the source domain's string form.
              String filter_btn_text = src_obs.size()+" obs from "+src_dom;
              
              // Replaces any earlier related-obs filter on the target table, and this is the only
              // place that adds a filter button.
              tgt_tes.setFilterWithFilterButton(ObsViewer.RELATED_OBS_FILTER_LVL, obsids_filter, filter_descr, 
                  filter_btn_text);

              // The stale mark is cleared because the target has just been queried with its new
              // filter.
              currentTes.launchQuery();
              domainsNeedingRequery.remove(tgt_dom);              
            } 
            else {  //no relation (path) found
              JOptionPane.showMessageDialog(ObsViewer.this,
                  "A relationship could not be found between domains \""+src_dom+"\" and \""+tgt_dom+"\".",
                  "Domain Relationship Not Found", JOptionPane.INFORMATION_MESSAGE);
            }
          }
          catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(ObsViewer.this,
                "Error trying to create inter-domain relationship finder: "+e,
                "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }        
    };
  }

  /**
   * Gets the freestanding component that acts as the menu bar for this panel.
   * 
   * @return the freestanding component that acts as the menu bar for this panel.
   */
  public JMenuBar getMenuBar() {
    return this.menuBar;
  }

  /**
   * Creates and returns an initialized, non-null JMenuBar object for this object.
   * 
   * @return The JMenuBar that this object will use for presenting menus to the user.
   */
  public JMenuBar createMenuBar() {
    JMenuBar menu_bar = new JMenuBar();

    JMenu file_menu = new JMenu("File");
    menu_bar.add(file_menu);

    // Import items exist only with editing. The compliant import requires valid variables, while
    // the other creates missing ones.
    if (this.isOptionOn(ALLOW_EDITING)) {
      JMenuItem import_mi = new JMenuItem("Import From Compliant File");
      file_menu.add(import_mi);
      import_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          promptImportFromFile(false);
        } 
      });
      
      JMenuItem import_any_mi = new JMenuItem("Import From Any File");
      file_menu.add(import_any_mi);
      import_any_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          promptImportFromFile(true);
        } 
      });
    }

    JMenuItem export_mi = new JMenuItem("Export Current Spreadsheet Data");
    file_menu.add(export_mi);
    export_mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (currentTes != null) {
          File chosen_file = currentTes.getTable().promptExportToFile(defaultFileDir);
          if (chosen_file != null) {
            defaultFileDir = chosen_file.getParentFile();
          }          
        }
      } 
    });
    
    if (this.isOptionOn(ALLOW_EDITING)) {
      // editMenu exists only with editing, and refillEditMenuForCurrentTableEdit checks it for
      // null.
      menu_bar.add(editMenu = new JMenu("Edit"));
      this.refillEditMenuForCurrentTableEdit();
    }

    JMenu obs_menu = new JMenu("Observations");
    menu_bar.add(obs_menu);
    
    JMenu col_naming_menu = new JMenu("Column Naming");
    obs_menu.add(col_naming_menu);
    
    final JRadioButtonMenuItem varname_hdrs_style_mi = new JRadioButtonMenuItem("Official Variable Names (Short Names)");
    final JRadioButtonMenuItem varlabel_hdrs_style_mi = new JRadioButtonMenuItem("Variable Labels");
    ButtonGroup bg = new ButtonGroup();
    bg.add(varname_hdrs_style_mi);
    bg.add(varlabel_hdrs_style_mi);
    
    if (this.colHdrsStyle == ColumnHeadersStyle.VARLABELS) {
      varlabel_hdrs_style_mi.setSelected(true);
    }
    else {
      varname_hdrs_style_mi.setSelected(true);
    }

    col_naming_menu.add(varlabel_hdrs_style_mi);
    col_naming_menu.add(varname_hdrs_style_mi);
    ActionListener col_naming_al = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // One listener serves both items and reads whichever one is now selected.
        setColumnHeadersStyle(varname_hdrs_style_mi.isSelected() ? ColumnHeadersStyle.VARNAMES : ColumnHeadersStyle.VARLABELS);        
      }
    };
    varname_hdrs_style_mi.addActionListener(col_naming_al);
    varlabel_hdrs_style_mi.addActionListener(col_naming_al);

    if (this.isOptionOn(ALLOW_ADDING_VARS_TO_VIEW)) {
      JMenuItem add_vars_mi = new JMenuItem("Add Variables to Current Spreadsheet");
      obs_menu.add(add_vars_mi);
      add_vars_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {                  
          promptAddActiveVariables(isOptionOn(ALLOW_VARIABLE_CREATION));
        }        
      });
    }

    if ((this.isOptionOn(ALLOW_ADDING_DOMAINS_TO_VIEW))) {
      JMenuItem add_dom_mi = new JMenuItem("Add Observation Domain");
      obs_menu.add(add_dom_mi);
      add_dom_mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {                  
          promptAddActiveDomain();
        }        
      });
    }
    
    JMenuItem refresh_vars_doms_mi = new JMenuItem("Refresh Active Variables and Domains From Database");
    obs_menu.add(refresh_vars_doms_mi);
    refresh_vars_doms_mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          addNewlyBoundVariablesAndDomainsFromDatabase();
          // After activating newly bound variables and domains, all variable metadata is reloaded.
          varsMgr.loadAllVariables();
        }
        catch (Exception e) {
          JOptionPane.showMessageDialog(ObsViewer.this,
              "Error trying to refresh metadata from database: "+e.getMessage(), 
              "Error", JOptionPane.ERROR_MESSAGE);
        }
      }        
    });

    menu_bar.add(this.relObsMenu = this.createRelatedObsMenu("Related-Obs"));

    return menu_bar;
  }

  /**
   * Gets a new JMenu containing items for chosing the obs in the active domains which are related
   * to the current domain's obs.
   * 
   * @param title The title for this menu, such as "Related Observations in Other Domains."
   * @return The menus with items for each domain's related obs records, made possible by using CrossDomainFilterGenerator.
   */
  public JMenu createRelatedObsMenu(String title) {
    final JMenu rel_obs_menu = new JMenu(title);

    rel_obs_menu.addMenuListener(new MenuListener() {

      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
        // Rebuilt every time the menu opens, so domains added later appear, in sorted order.
        // Domains without an action are skipped, and the same Action objects are shared with every
        // other related-obs menu.
        rel_obs_menu.removeAll();
        for (Domain dom : (List<Domain>)ListUtilities.toSortedList(getActiveDomains())) {
          Action rel_obs_action = relObsActionsByTargetDomain.get(dom);

          if (rel_obs_action != null) {
            rel_obs_menu.add(rel_obs_action);
          }
        }
      }

    });

    return rel_obs_menu;    
  }

  /**
   * Creates the panel with the search text field, the search button and the case sensitivity option.
   * 
   * @return The search panel.
   */
  protected JPanel createSearchPanel() {    
    JPanel search_pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
    this.searchText = new JTextField(15);
    search_pnl.add(this.searchText);

    JButton search_btn = new JButton("Search");

    search_pnl.add(search_btn);
    this.caseSensitiveSearchCheck = new JCheckBox("case sensitive");;
    search_pnl.add(this.caseSensitiveSearchCheck);
    
    // Both the button and Enter in the text field run the search.
    search_btn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        doSearch();
      }
    });

    this.searchText.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        doSearch();
      }
    });


    return search_pnl;
  }

  
  /**
   * Splits on spaces, commas, semicolons, bars, tabs and line breaks, keeping order, case and
   * duplicates. "AETERM, AESEV;AESEV" gives [AETERM, AESEV, AESEV]; null or blank text gives an
   * empty list.
   */
  public List<String> parseVariableNames(String vars_str) {
    List<String> vars = new ArrayList<String>();

    if (vars_str != null) {
      StringTokenizer tkr = new StringTokenizer(vars_str, " ,;|\n\r\t");
      while (tkr.hasMoreTokens()) {
        vars.add(tkr.nextToken());
      }
    }

    return vars;
  }

  /**
   * Tests if the given option bit flag(s) is on in this viewer's options.
   * 
   * @param op The option value to be tested.
   * @return <code>true</code> if any of the given option bits is on.
   */
  public boolean isOptionOn(int op) {
    // True if any of the given bits is set. For example, with opts 9 (ALLOW_EDITING |
    // ALLOW_VARIABLE_CREATION), isOptionOn(ALLOW_EDITING | ALLOW_ADDING_VARS_TO_VIEW) is true.
    if ((op & this.onOffOpts) != 0) {
      return true;
    }
    return false;
  }


  /**
   * Sets the column names exactly how the desired policy wants them shown (as short variable names or as labels).
   * 
   * @param te The table edit portion of the table edit scroller.
   * @param dom The domain in view.
   */
  protected void setColumnHeaderNames(TableEdit te, Domain dom) {
    TableColumnModel col_mod = te.getColumnModel();

    // Only dynamic (variable) columns are relabelled; the fixed columns keep their names.
    for (int vcix = col_mod.getColumnCount() - 1; vcix >= 0; vcix--) {
      Field f = te.getField(vcix);
      
      if (f.isDynamic()) {
        if (this.colHdrsStyle == ColumnHeadersStyle.VARNAMES) {
          col_mod.getColumn(vcix).setHeaderValue(f.dynamicFieldName());
        }
        else if (this.colHdrsStyle == ColumnHeadersStyle.VARLABELS) {
          // Label style requires every dynamic column's variable to be known to the manager,
          // otherwise this throws IllegalArgumentException.
          Variable v = this.varsMgr.getVariable(f.dynamicFieldName());
          if (v == null) {
            throw new IllegalArgumentException("Variable not found for dynamic column \""+f.dynamicFieldName()+
                "\" when trying to "+"set column header values.");
          }
          
          Variable.DomainVariableAttributes dva = v.getDomainVariableAttributes(dom);
          // A label specific to the domain wins over the variable's general label.
          String var_label = (dva != null && dva.getLabelInDomain() != null) ? dva.getLabelInDomain() : v.getLabel();
          col_mod.getColumn(vcix).setHeaderValue(var_label);
        }
        else {
          throw new IllegalArgumentException("Unrecognized column headers style: "+this.colHdrsStyle);
        }
      }
    }
  }


  /**
   * Sets the TableEdit sort columns to whatever is specified in the domain variable attributes.  The sort
   * columns are only set if at least one sort column is found.
   * 
   * @param te The table edit whose sort ordering should be altered.
   * @param dom The domain whose setting, being viewed, are to be used.
   */
  protected void setSortOrdering(TableEdit te, Domain dom) {
    // Keyed by sort column number, so the view columns come out in sort order. For example,
    // USUBJID with sort number 1 in view column 3 and AESEQ with sort number 2 in view column 5
    // give sort columns [3, 5].
    SortedMap<Integer,Integer> vcixs_by_sortcolnum = new TreeMap<Integer,Integer>();

    TableColumnModel col_mod = te.getColumnModel();

    for (int vcix = col_mod.getColumnCount() - 1; vcix >= 0; vcix--) {
      Field f = te.getField(vcix);

      if (f.isDynamic()) {
        Variable v = this.varsMgr.getVariable(f.dynamicFieldName());
        if (v == null) {
          throw new IllegalArgumentException("Variable not found for dynamic column \""+f.dynamicFieldName()+
              "\" when trying to set sort columns.");
        }

        Variable.DomainVariableAttributes dva = v.getDomainVariableAttributes(dom);
        
        if (dva != null) {
          Integer sort_col_num = dva.getSortColumnNumberInDomain();
          if (sort_col_num != null) {
            // Variables without a sort number are left out. If two columns share a number, the one
            // met later in this backward loop (the lower view index) wins.
            vcixs_by_sortcolnum.put(sort_col_num, vcix);
          }
        }
      }
    }

    IntVector sort_vcixs = new IntVector();
    for (int vcix : vcixs_by_sortcolnum.values()) {
      sort_vcixs.add(vcix);
    }

    if (sort_vcixs.size() > 0) {
      te.setSortColumns(sort_vcixs);
    }
  }

  protected void refillEditMenuForCurrentTableEdit() {
    if (this.editMenu != null) {
      // Each switch clears the old items and copies in those of a freshly created edit menu. A
      // Swing component has only one parent, so adding a component moves it out of tes_edit_menu.
      this.editMenu.removeAll();
      if (this.currentTes != null) {
        JMenu tes_edit_menu = this.currentTes.getTable().createEditMenu();
        if (tes_edit_menu != null) {
          for (Component c : tes_edit_menu.getMenuComponents()) {
            this.editMenu.add(c);
          }
        }
      }
    }
  }
  



  public static void main(String[] args) throws Exception {
    String conn_str = args[0];
    String db_usr = args[1];
    String db_passwd = args[2];

    // Loads the JDBC driver class before connecting.
    Class.forName("oracle.jdbc.OracleDriver");
    ConnectAbility conn_ability = new ConnectAbility(conn_str, db_usr, db_passwd);

    Set<Long> study_ids = Collections.singleton(23L);

    // Null arguments mean default managers, no obs limit filter and no name adjustment.
    ObsViewer ov = new ObsViewer(study_ids, null, null, null, new Domain("DM", "Demographics"), DEFAULT_PERMISSIVE_OPTS, conn_ability, null);
    final JFrame fr = new JFrame("ObsViewer for Studies "+ov.getStudyIds());

    // The viewer's menu bar is separate from the panel, so the frame has to install it.
    fr.setJMenuBar(ov.getMenuBar());

    fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    fr.getContentPane().add(ov);
    fr.pack();

    fr.setVisible(true);
  }
}
