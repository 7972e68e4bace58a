package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.CrossDomainFilterGenerator;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsSelectionEvent;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsSelectionListener;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsViewer;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.database.TableEdit;
import NCTR.database.TableEditScroller;
import NCTR.util.IntVector;
import NCTR.util.swing.MultiIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/** Panel for selecting datasets to be assigned to groups. */
public class SDTMDataSetSelectionPanel extends JPanel 
    implements IDataSetGroupsSelectionPanel, QueryListener,
        ObsSelectionListener {

    /**
     * The order of this list fixes the row order in getSampleInfo and the order of members in
     * getGroupSelections.
     */
    List<DbDataSetDescr> contextDataSets; // data sets supplied when the panel was created

    ObsViewer obsVwr; // shows observations related to the data sets ( top half of panel )
    TableEditScroller dataSetsTes; // shows datasets, optionally filtered to those related to the selected observations ( bottom half of panel )
    /**
     * This is a model index, not a view index, so it stays valid after the column is removed from
     * the view further down.
     */
    int dataSetIdModColIx; // index in the underlying table of the column containing data set ids

    int dataSetTypeModColIx; // index in the underlying table of the column containing data set types. 'R' indicates row (raw) data, 'N' normalized data.

    HybObsMatcher hybObsRel; // object that handles determining relationships between data sets and obs, hybs and samples.

    /**
     * These anchor domains are passed to getRelatedHybsForObs each time related datasets are
     * looked up.
     */
    List<Domain> sampleComparableAnchorDomCodes = 
        Arrays.asList( new Domain[] { Domain.fromCode( "DM" ),
                                      Domain.fromCode( "SC" ) } );

    /**
     * The key pairs a numeric id with a type code, 0 for raw and 1 for normalized. DSET_ID comes
     * from ArrayRawData for raw rows and from Normalization for normalized rows, so the same
     * number can appear under both types. getDataSetForRow must build the key the same way.
     */
    Map<DbDataSetId,DbDataSetDescr> dataSetsById; // quickly allow lookup of descriptions by id numbers

    /**
     * Group numbers are expected to be 1 or more. getGroupSelections stores a dataset at list
     * index grp_num - 1.
     */
    Map<DbDataSetDescr,Integer> dataSetToGrpMap; // maps data sets to group numbers

    /**
     * The "new group" action is enabled only while the lowest unused group number is at most this
     * value.
     */
    int maxSelGrps;

    /**
     * Keys are the string form of a column's raw value, or "NULL" when the value is null. This
     * class never clears the map.
     */
    Map<String,Integer> colValToGrpMap; // for assigning group numbers by distinct values in a column

    /**
     * A dataset is added or removed each time the swap action runs on it. Membership only controls
     * the swap icon in the row header and what getDataSetsNeedingChannelSwap returns.
     */
    Set<DbDataSetDescr> dataSetsNeedingChannelSwap;

    List<ChangeListener> changeListeners;

    // ACTIONS
    JPopupMenu assignToGrpPopup;
    Action assignToNewGroupAction;
    Action assignToExistingGroupAction;
    Action assignGroupByColumnAction;
    Action clearGroupAction;
    Action clearAllGroupsAction;
    Action unassignAction;
    Action swapChannelsAction;
    Action selectAllAction;

    // BUTTONS
    JButton selRelDataSetsBtn; // in lower data set pane
    /**
     * Group numbering starts at 1, and getGroupSelections relies on this when it subtracts 1.
     */
    public static final int FIRST_GROUP_NUM = 1;

    /**
     * Both levels are reserved in the constructor. Level 0 keeps the table restricted to the
     * context datasets and is never cleared here. Level 1 is set and cleared as observations are
     * related to datasets.
     */
    public static final int CONTEXT_DSETS_FILTER_LEVEL = 0;
    public static final int RELATED_HYBS_FILTER_LEVEL = 1;

    /**
     * These names and type letters must match the column aliases and the 'R'/'N' literals in
     * getDatasetsQuery. The model column lookups and the context filter depend on them.
     */
    static final String DSET_TYPE_FIELDNAME = "DataSet_Type"; // for raw datasets, this will contain 'R', for normalized data it will be 'N'.
    static final String RAW_DSET_TYPE = "R";
    static final String NORMD_DSET_TYPE = "N";
    static final String DSET_ID_FIELDNAME = "DSET_ID"; // column with this name will map to a number indicating a data set id
    static final String HYB_ID_FIELDNAME = "HYB_ID"; // column with this name will map to a number indicating a hyb id

    /**
     * Creates a data set selection panel with data sets from the given collection displayed
     */
    public SDTMDataSetSelectionPanel( Collection<DbDataSetDescr> dset_descrs,
                                      int max_sel_grps )
        throws SQLException, 
               HybObsMatcher.NoSampleIdFoundException {

        super( new BorderLayout() );

        // A null or empty collection is rejected, which also guarantees the IN list built by
        // getContextDataSetsFilter is never empty.
        if( dset_descrs == null ||
            dset_descrs.size() == 0 ) {
            throw new IllegalArgumentException( "Datasets required" );
        }

        // keep track of the datasets that we are meant to display
        contextDataSets = new ArrayList<DbDataSetDescr>( dset_descrs );

        // set up hashmap for quick lookup
        dataSetsById = new HashMap<DbDataSetId,DbDataSetDescr>();
        for( DbDataSetDescr dset : contextDataSets ) {
            dataSetsById.put( dset.dbDataSetId(), dset );
        }

        maxSelGrps = max_sel_grps;

        dataSetToGrpMap = new HashMap<DbDataSetDescr,Integer>();
        colValToGrpMap = new HashMap<String,Integer>();
        dataSetsNeedingChannelSwap = new HashSet<DbDataSetDescr>();
        changeListeners = new ArrayList<ChangeListener>();

        // gather context hyb ids
        Set<Long> context_hyb_ids = new HashSet<Long>();
        for( DbDataSetDescr dset : dset_descrs ) {
            context_hyb_ids.add( dset.hybId() );
        }

        // create the object that will be used to relate obs to datasets
        hybObsRel = new HybObsMatcher( dset_descrs );

        // A missing study is rethrown as NoSampleIdFoundException so the constructor declares only
        // that checked exception.
        try {
            // create obs viewer for upper pane
            obsVwr = hybObsRel.createObsViewer( HybObsMatcher.ObsScope.OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY,
                                                0 );
        }
        catch( HybObsMatcher.NoStudyFoundException nsfe ) {
            // rethrow
            throw new HybObsMatcher.NoSampleIdFoundException( nsfe.getMessage() );
        }

        // create datasets table for lower pane
        dataSetsTes = new TableEditScroller( getDatasetsQuery(), "DataSets Query", ArrayTrackDesk.getSharedInstance().getConnectAbility() );
        TableEdit dsets_te = dataSetsTes.getTable();

        // reserve filter levels for context hybs and related hybs
        dsets_te.reserveFilterLevel( CONTEXT_DSETS_FILTER_LEVEL );
        dsets_te.reserveFilterLevel( RELATED_HYBS_FILTER_LEVEL );

        // only the context datasets here
        dataSetsTes.setFilterWithoutFilterButton( CONTEXT_DSETS_FILTER_LEVEL,
                                                  getContextDataSetsFilter(),
                                                  contextDataSets.size() + " context datasets" );

        // listen for obs selection to enable the related datasets button
        obsVwr.addObsSelectionListener( this );

        // determine dataset specific column model index
        dataSetIdModColIx = dsets_te.getModel().getColumnIndex( DSET_ID_FIELDNAME );
        dataSetTypeModColIx = dsets_te.getModel().getColumnIndex( DSET_TYPE_FIELDNAME );

        // remove dataSetId column and hybId column from view / config
        dsets_te.removeColumn( dsets_te.getColumn( DSET_ID_FIELDNAME ) );
        // Both removals affect only the view. The model indexes found just above still address
        // DSET_ID and the type column.
        dsets_te.removeColumn( dsets_te.getColumn( HYB_ID_FIELDNAME ) );
        
        // track queries on dataset table so all rows get selected when a query finishes
        dsets_te.addQueryListener( this );

        // launch the datasets query
        dsets_te.launchQuery();

        dsets_te.setHideEmptyColumnsAfterQueries( true ); // don't display columns w/o any values in any rows
        dsets_te.setPageSize( Integer.MAX_VALUE ); // display all datasets at once
        dsets_te.setDragEnabled( false ); // no drag re-ordering of rows
        dataSetsTes.setFilterButtonsPanelVisible( true );
        dataSetsTes.setRowHeaderProducer( createRowHeaderProducer() );// set row header producer - used to display grouping of datasets

        // split pane between obs viewer pane at top and datasets pane at bottom
        JSplitPane splitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
        add( splitter, BorderLayout.CENTER );

        // make panel with description for obs view at top
        JPanel obsvwr_pnl = new JPanel( new BorderLayout() );
        obsvwr_pnl.add( obsVwr, BorderLayout.CENTER );
        obsvwr_pnl.add( new JLabel( "<html><body><font color=blue>Observations</font>: Select observations in this table to see related datasets in the lower table ( related by referencing the same samples ).</body></html" ), BorderLayout.NORTH );
        splitter.setTopComponent( obsvwr_pnl );

        JPanel dsets_tes_pnl = new JPanel( new BorderLayout() );
        dsets_tes_pnl.add( dataSetsTes, BorderLayout.CENTER );
        splitter.setBottomComponent( dsets_tes_pnl );

        // add related data set query button to dataSetsTes panel
        JPanel sel_ctrl_pnl = new JPanel( new FlowLayout() );
        dsets_tes_pnl.add( sel_ctrl_pnl, BorderLayout.NORTH );
        sel_ctrl_pnl.add( selRelDataSetsBtn = 
                          new JButton( "Related Datasets",
                                       ImageIcons.getBlueDownArrowIcon() ) );
        // The button stays disabled until the observation viewer reports a selection change.
        selRelDataSetsBtn.setEnabled( false );
        selRelDataSetsBtn.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                try {
                    launchQueryForDataSetsRelatedToSelectedObs();
                    // The button is disabled again after launching, so it comes back only on the
                    // next observation selection change.
                    selRelDataSetsBtn.setEnabled( false );
                }
                catch( Exception e ) {
                    JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                                                   "Error encountered while trying to relate obs to datasets:\n " + e,
                                                   "Error Relating Obs To Datasets",
                                                   JOptionPane.ERROR_MESSAGE );
                }
            }
        } );

        sel_ctrl_pnl.add( new JLabel( "<html><body><font color=blue>Select data sets below and assign them to groups.</font></body></html>" ), BorderLayout.NORTH );

        obsVwr.setPreferredSize( new Dimension( 500, 200 ) );
        dataSetsTes.setPreferredSize( new Dimension( 500, 200 ) );

        // add custom group buttons to the tool bar, then place it
        customizeToolBar();
        add( getToolBar(), BorderLayout.SOUTH );
    }

    /**
     * Every row is selected and every selected dataset is put into group 1, which replaces any
     * earlier group assignments. The returned model has one row per grouped dataset and keeps the
     * column classes of the datasets table.
     */
    public TableModel getSampleInfo() {

        // include all datasets selected here ( make caller so they don't have to select anything ... )
        dataSetsTes.getTable().selectAll();

        for( DbDataSetDescr dset : getSelectedDataSets() ) {
            dataSetToGrpMap.put( dset, FIRST_GROUP_NUM );
        }

        TableEdit te = dataSetsTes.getTable();
        List<Set<DbDataSetDescr>> dset_grps = getGroupSelections();

        // This count includes rows that are not data rows. getDataSetForRow returns null for
        // those, and no group contains null, so they are skipped.
        int rows = te.getRowCount();
        int cols = te.getColumnCount();

        String[] cl = new String[cols];
        final List<Class<?>> col_classes = new ArrayList<Class<?>>( cols );

        for( int j=0; j < cols; j++ ) {
            cl[j] = te.getColumnName( j );
            col_classes.add( te.getColumnClass( j ) );
        }

        // determine number of datasets actually selected: 
        int j = 0;
        int sel_rows = 0;
        for( Set<DbDataSetDescr> grp : dset_grps ) {
            sel_rows+=grp.size();
        }

        // Each context dataset maps to its position in contextDataSets. For example, with context
        // datasets A, B and C all grouped, their values land in rows 0, 1 and 2 of the result.
        final Map<DbDataSetDescr, Integer> lineMap = new HashMap<DbDataSetDescr, Integer>();
        for( DbDataSetDescr db : contextDataSets ) {
            lineMap.put( db, j++ );
        }

        Object[][] data = new Object[sel_rows][cols];
        int i;


        for( Set<DbDataSetDescr> grp : dset_grps ) {
            for( i = 0; i < rows; i++ ) {
                DbDataSetDescr db = getDataSetForRow( i );
                if( grp.contains( db ) ) {
                    int row = lineMap.get( db );
                    for( int m = 0; m < cols; m++ ) {
                        data[row][m] = te.getValueAt( i, m );
                    }
                }
            }
        }

        // DefaultTableModel reports Object for every column, so the classes captured from the
        // source table are returned instead.
        DefaultTableModel model = new DefaultTableModel( data, cl ) {

            public Class<?> getColumnClass( int cix ) {

                return col_classes.get( cix );
            }
        };
        return model;
    }

    /**
     * Raw and normalized datasets are combined with UNION ALL, with one 'N' row for each
     * normalization of a raw dataset. The inner joins keep only hybs that have an image and raw
     * data. The left joins keep hybs whose samples or studies are missing.
     */
    protected String getDatasetsQuery() {
        String raw_data_qry = "SELECT h.hybname AS Hyb,"+
            "s1.samplename AS SAMPLE_1, h.labelName1 AS LABEL_1," +
            "s1.sdtmSubjectIDVar AS SUBJECTID_1_TYPE, " +
            "s1.subjectID AS SUBJECTID_1, " +
            "st1.studyName AS STUDY_1," +
            "s2.samplename AS SAMPLE_2, h.labelName2 AS LABEL_2," +
            "s2.sdtmSubjectIDVar AS SUBJECTID_2_TYPE, " +
            "s2.subjectID AS SUBJECTID_2, " +
            "st2.studyName AS STUDY_2," +
            "ard.description AS DATASET," +
            "'R' AS DataSet_Type,"+
            "e.ownerid AS Owner, e.exptitle AS Exp,"+
            "ard.arrayrawdataid AS DSET_ID, "+
            "h.hybid AS HYB_ID\n" +

            "FROM HYBRIDIZATION h\n" +

            "LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" +
            "LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" +
            "LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n" +
            "LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n" +
            "INNER JOIN Exp e ON (e.expid = h.expid)\n"+
            "INNER JOIN Image i ON (h.HYBID = i.HYBID)\n"+
            "INNER JOIN ArrayRawData ard ON (i.IMAGEID = ard.IMAGEID)";
    
        String norm_data_qry = "SELECT h.hybname AS Hyb," +
            "s1.samplename AS SAMPLE_1, h.labelName1 AS LABEL_1," +
            "s1.sdtmSubjectIDVar AS SUBJECTID_1_TYPE, " +
            "s1.subjectID AS SUBJECTID_1, " +
            "st1.studyName AS STUDY_1," +
            "s2.samplename AS SAMPLE_2, h.labelName2 AS LABEL_2," +
            "s2.sdtmSubjectIDVar AS SUBJECTID_2_TYPE, " +
            "s2.subjectID AS SUBJECTID_2, " +
            "st2.studyName AS STUDY_2," +
            "ard.description || ' - ' || n.normdescr AS DATASET," +
            "'N' AS DataSet_Type," +
            "e.ownerid AS Owner, e.exptitle AS Exp," +
            "n.normid AS DSET_ID, " +
            "h.hybid AS HYB_ID\n" +

            "FROM HYBRIDIZATION h\n" +

            "LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" +
            "LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" +
            "LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n" +
            "LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n" +
            "INNER JOIN Exp e ON (e.expid = h.expid )\n"+
            "INNER JOIN Image i ON (h.HYBID = i.HYBID)\n"+
            "INNER JOIN ArrayRawData ard ON (i.IMAGEID = ard.IMAGEID)\n"+
            "INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)";
      
        // Quoting the aliases keeps their exact case, which getColumnIndex and getColumn look up
        // by name. The outer column list must stay in step with both inner SELECT lists.
        String datasets_qry =
            "SELECT Hyb, SAMPLE_1, LABEL_1, SUBJECTID_1_TYPE, " +
            "SUBJECTID_1, STUDY_1," +
            "SAMPLE_2, LABEL_2, SUBJECTID_2_TYPE, " +
            "SUBJECTID_2, STUDY_2," +
            "DATASET," +
            DSET_TYPE_FIELDNAME + " AS \"" + DSET_TYPE_FIELDNAME + "\", " +
            "Owner, Exp, " +
            DSET_ID_FIELDNAME + " AS \"" + DSET_ID_FIELDNAME + "\", " +
            HYB_ID_FIELDNAME + " AS \"" + HYB_ID_FIELDNAME + "\"\n\n" +
            "FROM (" + raw_data_qry + "\nUNION ALL\n" + norm_data_qry + ")";

        return datasets_qry;
    }

    /** Returns the 'where' clause applied to context datasets */
    protected String getContextDataSetsFilter() {

        // For a raw context dataset with data id 12 and a normalized one with id 40, this produces
        // (DataSet_Type,DSET_ID) IN (('R',12),('N',40)).
        StringBuilder buf = new StringBuilder();
        // restrict to the (type, id) pairs of the context datasets
        buf.append( "(" + DSET_TYPE_FIELDNAME + "," + DSET_ID_FIELDNAME + ") IN (");
        boolean past_first = false;
        for( DbDataSetDescr dset : contextDataSets ) {
            if( past_first ) {
                buf.append( "," );
            }
            else {
                past_first = true;
            }

            buf.append( "('" + ( dset.isRawDataType() ? RAW_DSET_TYPE : NORMD_DSET_TYPE ) + "'," + String.valueOf( dset.dataId() ) + ")" );
        }

        buf.append( ")" );

        return buf.toString();
    }

    /** Returns a row header producer for display of dataset set sample grouping */
    protected TableEditScroller.RowHeaderProducer createRowHeaderProducer()  {

        // create row header producer
        TableEditScroller.RowHeaderProducer hdr_prod = 
            new TableEditScroller.RowHeaderProducer() {
                // Returns null for rows that are not data rows, so those rows get no header.
                public TableEditScroller.RowHeader getHeaderForRow( int rix ) {
                    // if no dataset descr at rix - there's not going to be any header ( maybe no dataset )
                    DbDataSetDescr dset = getDataSetForRow( rix );
                    if( dset != null ) {

                        TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
                        // Numbering is 1-based and counts from the first data row. If the first
                        // data row index is 2, row 2 is labeled "1".
                        hdr.text = String.valueOf( rix - dataSetsTes.getTable().getFirstDataRowIndex() + 1 );
                        Icon grp_icon = null;
                        Integer grp = dataSetToGrpMap.get( dset );
                        if( grp != null ) {
                            grp_icon = ImageIcons.getMultipleDigitIcon( grp );
                        }
                        Icon swap_ch_icon = dataSetsNeedingChannelSwap.contains( dset ) ? ImageIcons.getChannelSwapIcon() : null;

                        
                        // When a dataset has both a group and a pending swap, both icons are
                        // shown. Otherwise whichever one exists is shown, or neither.
                        if( grp_icon != null && swap_ch_icon != null ) {
                            MultiIcon multi_icon = new MultiIcon();
                            multi_icon.addIcon( grp_icon );
                            multi_icon.addIcon( swap_ch_icon );
                            hdr.icon = multi_icon;
                        }
                        else {
                            hdr.icon = grp_icon != null ? grp_icon : swap_ch_icon;
                        }


                        return hdr;
                    }
                    else {
                        return null;
                    }
                }
            };

        return hdr_prod;
    }

    public Action getAssignToNewGroupAction() {

        Icon icon = dataSetsTes.getTable().getInsertAllIcon();

        if( assignToNewGroupAction == null ) {
            assignToNewGroupAction = new AbstractAction( "Add selected to new group", icon ) {

                    public void actionPerformed( ActionEvent ae ) {

                    // Numbers left free by cleared groups are reused first. With groups 1 and 3 in
                    // use, the new group is 2.
                    int grp_num = getLowestEmptyGroupNumber();
                    for( DbDataSetDescr dset : getSelectedDataSets() ) {
                        dataSetToGrpMap.put( dset, grp_num );
                    }
                    groupSelectionsChanged();
                }
            };
        }
        return assignToNewGroupAction;
    }

    public Action getAssignToExistingGroupAction() {

        Icon icon = dataSetsTes.getTable().getInsertAllIcon();

        if( assignToExistingGroupAction == null ) {
            assignToExistingGroupAction = new AbstractAction( "Assign selected to existing group...", icon ) {

                    public void actionPerformed( ActionEvent ae ) {
                    String grp_str = JOptionPane.showInputDialog( SDTMDataSetSelectionPanel.this, "Assign to group # ", null );

                    // A null string means the dialog was cancelled, and nothing changes.
                    if( grp_str != null ) {
                        try {
                            int grp = Integer.parseInt( grp_str );
                            for( DbDataSetDescr dset : getSelectedDataSets() ) {
                                dataSetToGrpMap.put( dset, grp );
                            }
                            groupSelectionsChanged();
                        }
                        catch( NumberFormatException nfe ) {
                            JOptionPane.showMessageDialog( SDTMDataSetSelectionPanel.this, "Number not understood: " + grp_str, "Bad Number", JOptionPane.ERROR_MESSAGE );
                        }
                    }
                }
            };
        }
        return assignToExistingGroupAction;
    }

    public Action getAssignGroupByColumnAction() {
        if( assignGroupByColumnAction == null ) {
            assignGroupByColumnAction = new AbstractAction( "Assign group by colomn", ImageIcons.getGroupByColumnIcon() ) {
                    public void actionPerformed( ActionEvent e )  {
                    TableEdit te = dataSetsTes.getTable();
                    int sel_col_ix = te.getSelectedColumn();
                    if( sel_col_ix < 0 ) {
                        JOptionPane.showMessageDialog( obsVwr, "Please select a column." );
                    }
                    else {
                        assignGroupByColumn( sel_col_ix );
                    }
                    // Listeners are notified even when no column was selected and nothing was
                    // reassigned.
                    groupSelectionsChanged();
                }
            };
        }
        return assignGroupByColumnAction;
    }

    public Action getUnassignAction() {
        if( unassignAction == null ) {
            unassignAction = new AbstractAction( "Unassign selected", ImageIcons.getMinusIcon() ) {
                    public void actionPerformed( ActionEvent ae ) {
                    for( DbDataSetDescr dset : getSelectedDataSets() ) {
                        dataSetToGrpMap.remove( dset );
                    }
                    groupSelectionsChanged();
                }
            };
        }
        return unassignAction;
    }

    public Action getClearGroupAction() {
        Icon icon = ImageIcons.getMinusIcon();
    
        if( clearGroupAction == null ) {
            clearGroupAction = new AbstractAction( "Clear group...", icon ) {
                    public void actionPerformed( ActionEvent ae ) {
                    // in case there is just one group selected, it makes sense to initialize group field to that group ( use case -> select all -, assign to group, select all again, decide to clear it )
                    String default_grp_str = null;
                    List<DbDataSetDescr> dsets = getSelectedDataSets();
                    // The prompt is prefilled with the group of the first selected dataset, if it
                    // has one.
                    if( dsets.size() > 0 ) {
                        Integer grp = dataSetToGrpMap.get( dsets.get( 0 ) );
                        if( grp != null ) {
                            default_grp_str = grp.toString();
                        }
                    }
                    String grp_str = JOptionPane.showInputDialog( SDTMDataSetSelectionPanel.this, "Clear group # ", default_grp_str );
                    if( grp_str != null ) {
                        try {
                            int grp = Integer.parseInt( grp_str );

                            // unassign only from the group to clear
                            Set<DbDataSetDescr> dsets_to_unassign = new HashSet<DbDataSetDescr>();
                            // Matching keys are collected first and removed afterwards, because
                            // removing entries from the map while iterating its entry set would
                            // throw ConcurrentModificationException.
                            for( Map.Entry<DbDataSetDescr,Integer> entry : dataSetToGrpMap.entrySet() ) {
                                // The Integer value is unboxed here, so this compares numbers
                                // rather than object identity.
                                if( entry.getValue() == grp ) {
                                    dsets_to_unassign.add( entry.getKey() );
                                }
                            }
                            for( DbDataSetDescr dset : dsets_to_unassign ) {
                                dataSetToGrpMap.remove( dset );
                            }

                            groupSelectionsChanged();
                        }
                        catch( NumberFormatException nfe ) {
                            JOptionPane.showMessageDialog( SDTMDataSetSelectionPanel.this, "Number not understood: " + grp_str, "Bad Number", JOptionPane.ERROR_MESSAGE );
                        }
                        catch( Exception e ) {
                            System.err.println( e );
                        }
                    }
                }
            };
        }
        return clearGroupAction;
    }

    public Action getClearAllGroupsAction() {
        MultiIcon icon = new MultiIcon();
        icon.addIcon( ImageIcons.getMinusIcon() );
        icon.addIcon( ImageIcons.getMinusIcon() );

        if( clearAllGroupsAction == null ) {
            clearAllGroupsAction = new AbstractAction( "Clear all groups", icon ) {
                    public void actionPerformed( ActionEvent ae ) {
                    // just clear
                    dataSetToGrpMap.clear();

                    groupSelectionsChanged();
                }
            };
        }
        return clearAllGroupsAction;
    }

    public Action getSwapChannelsAction() {
        Icon icon = ImageIcons.getChannelSwapIcon();

        if( swapChannelsAction == null ) {
            swapChannelsAction = new AbstractAction( "Swap Channels on Selected Datasets", icon ) {
                public void actionPerformed( ActionEvent ae ) {
                    // Each selected dataset flips on its own, so a selection with mixed states
                    // ends with mixed states reversed.
                    for( DbDataSetDescr dset : getSelectedDataSets() ) {
                        if( dataSetsNeedingChannelSwap.contains( dset ) ) {
                            dataSetsNeedingChannelSwap.remove( dset );
                        }
                        else {
                            dataSetsNeedingChannelSwap.add( dset );
                        }
                    }

                    // Only the row headers are repainted. Change listeners are not notified by
                    // this action.
                    dataSetsTes.getRowHeadersTable().repaint();
                }
            };
        }
        return swapChannelsAction;
    }
    
    public Action getSelectAllAction() {
        if( selectAllAction == null ) {
            selectAllAction = new AbstractAction( "Select All", null ) {
                public void actionPerformed( ActionEvent ae ) {
                    dataSetsTes.getTable().selectAll();
                }
            };
        }
        return selectAllAction;
    }

    /** Returns a data structure that indicates which data sets belong in which groups.*/
    public List<Set<DbDataSetDescr>> getGroupSelections() {

        // Only datasets in contextDataSets are collected. Group numbers with no members are
        // dropped, so the list index equals the group number minus 1 only when there are no gaps.
        // For example, with assigned groups {1, 3}, three sets are built and the empty one at
        // index 1 is removed, leaving two.
        List<Set<DbDataSetDescr>> grps = new ArrayList<Set<DbDataSetDescr>>();

        // No assignments gives an empty list rather than one empty group.
        if( dataSetToGrpMap.size() == 0 ) {
            return grps;
        }

        // determine number of groups
        int max_grp_num = 0;

        for( int grp_num : dataSetToGrpMap.values() ) {
            if( grp_num > max_grp_num ) {
                max_grp_num = grp_num;
            }
        }

        for( int i=0; i < max_grp_num; i++ ) {
            grps.add( new HashSet<DbDataSetDescr>() );
        }

        for( DbDataSetDescr dset : contextDataSets ) {
            Integer grp_num = dataSetToGrpMap.get( dset );
            if( grp_num != null ) {
                grps.get( grp_num - 1 ).add( dset );
            }
        }


        // search in reverse to filter out groups not assigned to
        for( int grp_ix = grps.size() - 1; grp_ix >= 0; grp_ix-- ) {
            // Walking backwards means a removal never shifts an index that has not been checked
            // yet.
            if( grps.get( grp_ix ).size() == 0 ) {
                grps.remove( grp_ix );
            }
        }

        return grps;

    }

    public List<DbDataSetDescr> getAllDataSetDescriptions() {
        return contextDataSets; // TODO should produce separate datastructure to allow comodification
    }

    /** Returns the data set descriptors for those datasets that have been indicated to need channel swap before normalizing */
    public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap() {
        // The live set is returned, so changes made by the caller show up in this panel.
        return dataSetsNeedingChannelSwap;
    }

    /** Returns the data set descriptions for those data sets that were most recently selected from the data sets pane table */
    public List<DbDataSetDescr> getSelectedDataSets() {

        List<DbDataSetDescr> dsets = new ArrayList<DbDataSetDescr>();
        IntVector rixs = dataSetsTes.getTable().getSelectedDataRowIndexes();
        for( int i=0; i < rixs.size(); i++ ) {
            dsets.add( getDataSetForRow( rixs.get( i ) ) );
        }

        return dsets;
    }

    /** Returns the lowest group number currently left unassigned */
    protected int getLowestEmptyGroupNumber() {
        // The result is always at least 1. For example, with groups {1, 2, 4} assigned it returns
        // 3.
        Set<Integer> assigned_grps = new HashSet<Integer>( dataSetToGrpMap.values() );
        int grp_num = 1;
        while( assigned_grps.contains( grp_num ) ) {
            grp_num++;
        }
        return grp_num;
    }

    /** Automatically assigns datasets to groups according to the value displayed for the dataset in the given column */
    public void assignGroupByColumn( int sel_col_ix ) {
        // Rows are visited in table order, and each new value takes the next number. Values A, B,
        // A give groups 1, 2, 1. Null values share the key "NULL".
        TableEdit te = dataSetsTes.getTable();
        int grp_num = FIRST_GROUP_NUM;
        int rixs = te.getRowCount();

        for( int rix = 0; rix < rixs; rix++ ) {
            if( te.isDataRow( rix ) ) {
                // The raw value is used, not the displayed text.
                Object val = te.getRawValueAt( rix, sel_col_ix );
                String key = val == null ? "NULL" : val.toString();
        
                // search for a group number corresponding to this value - if found assign to that group
                if( colValToGrpMap.get( key ) == null ) {
                    colValToGrpMap.put( key, grp_num );
                    dataSetToGrpMap.put( getDataSetForRow( rix ), grp_num );
                    grp_num++;
                }
                else {
                    dataSetToGrpMap.put( getDataSetForRow( rix ), colValToGrpMap.get( key ) );
                }
            }
        }
    }

  
    /** Returns the data set descriptor for the given table row index. */
    protected DbDataSetDescr getDataSetForRow( int rix ) {
        // Returns null for rows that are not data rows. Other rows are read from the model using
        // the model column indexes found in the constructor.
        TableEdit te = dataSetsTes.getTable();
        if( !te.isDataRow( rix ) ) {
            return null;
        }

        String dset_type_str = (String) te.getModel().getValueAt( rix, dataSetTypeModColIx );
        // type code 0 for raw data, 1 for normalized data
        int dset_type_code = dset_type_str.equals( RAW_DSET_TYPE ) ? 0 : 1;

        // The numeric DSET_ID arrives as a BigDecimal. Any type string other than "R" is treated
        // as normalized.
        long dset_id = ((BigDecimal) te.getModel().getValueAt( rix, dataSetIdModColIx )).longValue();

        DbDataSetDescr dset = dataSetsById.get( new DbDataSetId( dset_id, dset_type_code ) );

        // A row whose dataset is not among the context datasets has no entry. The level-0 filter
        // keeps such rows out of the table.
        if( dset == null ) {
            throw new IllegalArgumentException( "Huh? Could not convert (" + dset_type_str + 
                                                "," + dset_id + ") to a data set description." );
        }

        return dset;
    }

    // IDataSetGroupsSelectionPanel METHODS
    public JMenuBar getMenuBar() {
        // The menus are added in the order Edit, Datasets, Groups. Group-by-column is available
        // only from the tool bar.
        JMenuBar mb = new JMenuBar();
    

        JMenu edit_menu = new JMenu( "Edit" );
        edit_menu.add( getSelectAllAction() );

        mb.add( edit_menu );

    
        JMenu grps_menu = new JMenu( "Groups" );
        grps_menu.add( getAssignToNewGroupAction() );
        grps_menu.add( getAssignToExistingGroupAction() );
        grps_menu.addSeparator();
        grps_menu.add( getUnassignAction() );
        grps_menu.add( getClearGroupAction() );
        grps_menu.addSeparator();
        grps_menu.add( getClearAllGroupsAction() );

        JMenu dsets_menu = new JMenu( "Datasets" );
        dsets_menu.add( getSwapChannelsAction() );

        mb.add( dsets_menu );

        mb.add( grps_menu );

        return mb;
    }

    /** Returns the tool bar of dataSetsTes. */
    public JToolBar getToolBar() {
        return dataSetsTes.getToolBar();
    }

    /** Customizes the tool bar to add buttons that access group selection */
    protected void customizeToolBar() {
    
        JToolBar tb = dataSetsTes.getToolBar();

        tb.addSeparator();

        JButton new_grp_btn = tb.add( getAssignToNewGroupAction() );
        new_grp_btn.setText( "Assign to New Group" );
        new_grp_btn.setVerticalTextPosition( SwingConstants.CENTER );
        new_grp_btn.setHorizontalTextPosition( SwingConstants.RIGHT );

        JButton unassign_btn = tb.add( getUnassignAction() );
        unassign_btn.setText( "Unassign" );
        unassign_btn.setVerticalTextPosition( SwingConstants.CENTER );
        unassign_btn.setHorizontalTextPosition( SwingConstants.RIGHT );

        tb.addSeparator();

        JButton assign_to_existing_btn = tb.add( getAssignToExistingGroupAction() );
        assign_to_existing_btn.setText( "Assign to..." );
        assign_to_existing_btn.setVerticalTextPosition( SwingConstants.CENTER );
        assign_to_existing_btn.setHorizontalTextPosition( SwingConstants.RIGHT );
    
        JButton clear_all_btn = tb.add( getClearAllGroupsAction() );
        clear_all_btn.setText( "Clear Groups" );
        clear_all_btn.setVerticalTextPosition( SwingConstants.CENTER );
        clear_all_btn.setHorizontalTextPosition( SwingConstants.RIGHT );

        tb.addSeparator();

        JButton group_by_col_btn = tb.add( getAssignGroupByColumnAction() );
        group_by_col_btn.setText( "Group By Column" );
        group_by_col_btn.setVerticalTextPosition( SwingConstants.CENTER );
        group_by_col_btn.setHorizontalTextPosition( SwingConstants.RIGHT );

        tb.addSeparator();

        JButton swap_samples_btn = tb.add( getSwapChannelsAction() );
        swap_samples_btn.setText( "Swap Dyes" );
        swap_samples_btn.setVerticalTextPosition( SwingConstants.CENTER );
        swap_samples_btn.setHorizontalTextPosition( SwingConstants.RIGHT );
    }

    /** Updates group selection displays, and updates any other state that needs to change when selected group changes */
    public void groupSelectionsChanged() {
        // The actions are created lazily, hence the null checks. With maxSelGrps 2 and groups 1
        // and 2 in use, the lowest empty group is 3, so "new group" is disabled. "Clear group" is
        // disabled when nothing is assigned.
        dataSetsTes.getRowHeadersTable().repaint();
        int lowest_empty_grp = getLowestEmptyGroupNumber();
        if( assignToNewGroupAction != null ) {
            assignToNewGroupAction.setEnabled( lowest_empty_grp <= maxSelGrps );
        }

        if( clearGroupAction != null ) {
            clearGroupAction.setEnabled( dataSetToGrpMap.size() > 0 );  
        }

        fireStateChanged();
    }

    // QueryListener Implementation
    public void queryFinished( QueryEvent qe ) {

        // Only queries on the datasets table count. After each finished query every shown dataset
        // becomes selected, and listeners are told the state changed.
        if( qe.getSource() == dataSetsTes.getTable().getModel() ) {
            TableEdit dsets_te = dataSetsTes.getTable();

            // select all
            dsets_te.selectAll();

            // indicate change in group status ( from nothing to all selected )
            fireStateChanged();
        }
    }
    
    public void queryStarted( QueryEvent qe ) {
    }
    
    public void queryInterrupted( QueryEvent qe ) {
    }

    public void queryFailed( QueryEvent qe ) {
    }

    public void recordCountingFinished( QueryEvent qe ) {
    }

    // ObsSelectionListener IMPLEMENTATION

    public void obsSelectionChanged( ObsSelectionEvent ose ) {

        // button not enabled until something is actually selected
        selRelDataSetsBtn.setEnabled( true );
    }

    // IDataSetGroupsSelectionPanel CHANGE NOTIFICATION CODE
    public void addChangeListener( ChangeListener cl ) {
        // Adding a listener that is already registered has no effect, so each listener is notified
        // once per change.
        if( !changeListeners.contains( cl ) ) {
            changeListeners.add( cl );
        }
    }

    public void removeChangeListener( ChangeListener cl ) {
        changeListeners.remove( cl );
    }

    /** Alerts all listeners that the state has changed. */
    protected void fireStateChanged() {
        // A single event is shared, and listeners are called in the order they were registered.
        ChangeEvent ce = new ChangeEvent( this );
        for( ChangeListener cl : changeListeners ) {
            cl.stateChanged( ce );
        }
    }

    /** Filters the datasets table to those related to the selected observations, or shows all datasets when none are selected. */
    public void launchQueryForDataSetsRelatedToSelectedObs()
        throws SQLException, CrossDomainFilterGenerator.DomainMatchVarsNotFoundException {
        // and filter only the datasets related to hybs that were selected ...
        Set<Obs> obss = obsVwr.getSelectedObs();
    

        // With no observations selected, the related-hybs filter is cleared and all context
        // datasets are shown again.
        if( obss.size() > 0 ) {
            HybObsMatcher.RelatedHybsResult rel_hybs = hybObsRel.getRelatedHybsForObs( obss,
                                                                                       sampleComparableAnchorDomCodes, 
                                                                                       true, 
                                                                                       obsVwr.getCrossDomainFilterGenerator(),
                                                                                       obsVwr.getVariablesManager() );
            
            Set<Long> related_hyb_ids = rel_hybs.getHybIds();

            String rel_descr = rel_hybs.getDescriptionOfRelationshipToHybs( obsVwr.getDomain() );

            // When no hybs are related, "HYB_ID = NULL" is used. Under SQL rules this matches no
            // row, so the table shows no datasets instead of all of them.
            String hybid_filter = related_hyb_ids.size() > 0 ? SQLUtils.sqlInList( "HYB_ID", related_hyb_ids ) : "HYB_ID = NULL";
            String obs_domcode = obsVwr.getDomain().getDomainCode();
            String hybid_filter_descr = rel_descr != null ? rel_descr : obss.size() + " selected obs from "+ obs_domcode;

            String hybid_filter_btn_txt = obss.size() + " " + obs_domcode + " obs";
            dataSetsTes.setFilterWithFilterButton( RELATED_HYBS_FILTER_LEVEL,
                                                   hybid_filter,
                                                   hybid_filter_descr, 
                                                   hybid_filter_btn_txt );

            // fetch new dataset records
            TableEdit dsets_te = dataSetsTes.getTable();

            // A query already running is stopped before the filtered one is launched.
            if( dsets_te.isQueryInProgress() ) {
                dsets_te.stopQuery( true ); // stop any running query first
            }
            dsets_te.launchQuery();
        }
        else {

            // The level-0 context filter stays in place, so the table is still limited to the
            // context datasets.
            launchQueryForAllDataSets();
        }
    }

    /** Launches a query for all context datasets, clearing the related hybs filter. */
    public void launchQueryForAllDataSets() {
        // clear any selection information in dataSetsTes
        dataSetsTes.clearFilter( RELATED_HYBS_FILTER_LEVEL );
        // fetch new datasets records

        dataSetsTes.launchQuery();
    }

    public ObsViewer getObsViewer() {
        return obsVwr;
    }


    /**
     * A new empty map is returned on every call.
     */
    public Map<Long, List<Double>> getHybToGrpMap() {
        Map<Long, List<Double>> nothing = new HashMap<Long, List<Double>>();
        return nothing;
    }
}
