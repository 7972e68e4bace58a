/*
 * Shows SDTM observations tied to a set of context datasets in an upper table and, below it, the
 * raw and normalized datasets of those hybridizations, so the user can pick datasets for a two-way
 * ANOVA. The lower table runs one union query and narrows it with two filter levels. Level 0
 * limits rows to the context datasets for the life of the panel. Level 1 is set when the Related
 * Datasets button is pressed and keeps only hybridizations that HybObsMatcher relates to the
 * selected observations. Selected rows are mapped back to descriptors through hidden id and type
 * columns, and the superclass gets each row's hybridization id as its sample.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.DbDataSetId;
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

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

/**
 * Acts as its own QueryListener, to select rows after each datasets query, and as its own
 * ObsSelectionListener, to enable the related-datasets button.
 */
public class TwowayANOVASDTMDataSetSelectionPanel extends TwowayANOVASampleSelectPanel
                                                  implements QueryListener,
                                                             ObsSelectionListener {
   /**
    * Upper table of observations, built by hybObsRel; its selection drives the level-1 filter of
    * the datasets table.
    */
   ObsViewer   obsVwr;
   TableEditScroller dataSetsTes;
   /**
    * Model (not view) column indexes, read before those columns are hidden; getSampleForRow reads
    * the dataset id and type through them.
    */
   int dataSetIdModColIx, dataSetTypeModColIx;
   HybObsMatcher hybObsRel;
   /**
    * Anchor domains (DM and SC) passed to HybObsMatcher when relating selected observations to
    * hybridizations.
    */
   List<Domain> sampleComparableAnchorDomCodes = 
      Arrays.asList(Domain.fromCode("DM"), Domain.fromCode("SC"));
   /**
    * Keyed by (data id, type code) so a table row's hidden id and type can be turned back into its
    * descriptor.
    */
   Map<DbDataSetId,DbDataSetDescr> dataSetsById;
   JButton                    selRelDataSetsBtn;
   
   /**
    * Filter levels reserved on the datasets table in the constructor: level 0 holds the context
    * filter, level 1 the related-hybridization filter, which can be replaced or cleared on its
    * own.
    */
   public static final int CONTEXT_DSETS_FILTER_LEVEL = 0;
   public static final int RELATED_HYBS_FILTER_LEVEL  = 1;
                      
   static final String DSET_TYPE_FIELDNAME  = "DataSet_Type";
   /**
    * Literal type codes written into the DataSet_Type column by the query; raw and normalized ids
    * come from different tables and can collide, so the pair (type, id) identifies a dataset.
    */
   static final String RAW_DSET_TYPE        = "R";
   static final String NORMD_DSET_TYPE      = "N";
   static final String DSET_ID_FIELDNAME    = "DSET_ID";
   static final String HYB_ID_FIELDNAME     = "HYB_ID";

   /**
    * A NoStudyFoundException from building the observation viewer is rethrown as
    * NoSampleIdFoundException, so callers handle only the declared exceptions.
    */
   public TwowayANOVASDTMDataSetSelectionPanel( Collection<DbDataSetDescr> dset_descrs ) throws SQLException, HybObsMatcher.NoSampleIdFoundException {
      super( dset_descrs, new BorderLayout() );
      if ( dset_descrs==null || dset_descrs.size()==0 )
         throw new IllegalArgumentException( "Datasets required" );
      // choiceDataSets is inherited from the superclass and is already set by the super call on
      // the line above.
      dataSetsById = new HashMap<>();  for ( DbDataSetDescr dset : choiceDataSets ) dataSetsById.put( dset.dbDataSetId(), dset );
      Set<Long> context_hyb_ids = new HashSet<>();  for ( DbDataSetDescr dset : dset_descrs ) context_hyb_ids.add( dset.hybId() );
      
      hybObsRel = new HybObsMatcher( dset_descrs );
      try {
         obsVwr = hybObsRel.createObsViewer( HybObsMatcher.ObsScope.OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY, 
                                             0
                                             );
      } catch ( HybObsMatcher.NoStudyFoundException nsfe ) {
         // Only the message is carried over into the new exception.
         throw new HybObsMatcher.NoSampleIdFoundException( nsfe.getMessage() );
      }
      dataSetsTes = new TableEditScroller( getDatasetsQuery(),
                                           "DataSets Query", 
                                           ArrayTrackDesk.getSharedInstance().getConnectAbility() );
      TableEdit dsets_te = dataSetsTes.getTable();
      //import: for filtering by context data sets:
      dsets_te.reserveFilterLevel( CONTEXT_DSETS_FILTER_LEVEL );
      //import: for selected filtering to related hybridizations (hybridizations from which the obs selected in the obs viewer came):
      dsets_te.reserveFilterLevel( RELATED_HYBS_FILTER_LEVEL );
      // Must follow reserveFilterLevel, and is set before the first query so the table never lists
      // datasets outside the context set.
      dataSetsTes.setFilterWithoutFilterButton( CONTEXT_DSETS_FILTER_LEVEL, getContextDataSetsFilter(), choiceDataSets.size() + " context datasets" );
      
      obsVwr.addObsSelectionListener( this );
      // Read before removeColumn below; removing hides the view column but leaves the model index
      // valid for getValueAt on the model.
      dataSetIdModColIx = dsets_te.getModel().getColumnIndex( DSET_ID_FIELDNAME );
      dataSetTypeModColIx = dsets_te.getModel().getColumnIndex( DSET_TYPE_FIELDNAME );
      //import: now that the dataset and dataset_type mod col ixs have been determined, can remove them from the visible part of the qry results:
      dsets_te.removeColumn( dsets_te.getColumn( DSET_ID_FIELDNAME ) );
      dsets_te.removeColumn( dsets_te.getColumn( HYB_ID_FIELDNAME ) );
      dsets_te.addQueryListener( this );
      // The query listener is registered first so queryFinished can select all rows of this first
      // result.
      dsets_te.launchQuery();
      dsets_te.setHideEmptyColumnsAfterQueries( true );
      // Keeps all rows on one page, so selecting all after a query covers every dataset listed.
      dsets_te.setPageSize( Integer.MAX_VALUE );
      dsets_te.setDragEnabled( false );
      dataSetsTes.setFilterButtonsPanelVisible( true );
      dataSetsTes.setRowHeaderProducer( createRowHeaderProducer() );
      JSplitPane splitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
      add( splitter, BorderLayout.CENTER );
      JPanel obsvwr_pnl = new JPanel( new BorderLayout() );
      obsvwr_pnl.add( obsVwr, BorderLayout.CENTER );
      obsvwr_pnl.add( new JLabel( "<html><body><font color=blue>Observations</font>: Select observations in this table to see related datasets in the lower table ( related by referencing the same samples ).</body></html" ),
                      BorderLayout.NORTH );
      splitter.setTopComponent( obsvwr_pnl );
      JPanel dsets_tes_pnl = new JPanel( new BorderLayout() );
      dsets_tes_pnl.add( dataSetsTes, BorderLayout.CENTER );
      splitter.setBottomComponent( dsets_tes_pnl );
      JPanel sel_ctrl_pnl = new JPanel( new FlowLayout() );
      dsets_tes_pnl.add( sel_ctrl_pnl, BorderLayout.NORTH );
      sel_ctrl_pnl.add( selRelDataSetsBtn = new JButton( "Related Datasets", ImageIcons.getBlueDownArrowIcon() ) );
      selRelDataSetsBtn.setEnabled( false );
      // The button launches the related-datasets query and then disables itself until
      // obsSelectionChanged enables it again; if the launch throws, an error dialog is shown and
      // the button stays enabled.
      selRelDataSetsBtn.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent ae ) {
            try {
               launchQueryForDataSetsRelatedToSelectedObs();
               TwowayANOVASDTMDataSetSelectionPanel.this.selRelDataSetsBtn.setEnabled( false );
            } catch ( Exception e ) {
               JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance(),
                  "Error encountered while trying to relate obs to datasets:\n " + e, "Error Relating Obs To Datasets", JOptionPane.ERROR_MESSAGE );
            }
         }
      } );
      sel_ctrl_pnl.add( new JLabel( "<html><body><font color=blue>Select data sets below and assign them to groups.</font></body></html>" ),
            BorderLayout.NORTH );
      obsVwr.setPreferredSize( new Dimension( 500, 200 ) );
      dataSetsTes.setPreferredSize( new Dimension( 500, 200 ) );
      customizeToolBar();
      add( getToolBar(), BorderLayout.SOUTH );
   }
   /**
    * With observations selected, sets the level-1 filter to the related hybridizations and
    * requeries; with none selected, falls back to launchQueryForAllDataSets, which clears level 1
    * and keeps the context filter.
    */
   public void launchQueryForDataSetsRelatedToSelectedObs() throws SQLException, CrossDomainFilterGenerator.DomainMatchVarsNotFoundException {
      Set<Obs> obss = obsVwr.getSelectedObs();
      if ( obss.size() > 0 ) {
         // The anchor domains, the viewer's cross-domain filter generator and its variables
         // manager decide how observations are linked to hybridizations.
         HybObsMatcher.RelatedHybsResult rel_hybs = hybObsRel.getRelatedHybsForObs( obss, sampleComparableAnchorDomCodes, true, obsVwr.getCrossDomainFilterGenerator(), 
                                                                      obsVwr.getVariablesManager() );
         Set<Long> related_hyb_ids = rel_hybs.getHybIds();
         String rel_descr = rel_hybs.getDescriptionOfRelationshipToHybs( obsVwr.getDomain() ); 
         // An empty IN list is not valid SQL, and a comparison with NULL matches no row, so with
         // no related hybridizations the table shows nothing instead of every context dataset.
         String hybid_filter = related_hyb_ids.size() > 0 ? SQLUtils.sqlInList( HYB_ID_FIELDNAME,related_hyb_ids ) : HYB_ID_FIELDNAME + " = NULL"; //null predicate in case no related datasets
         String obs_domcode = obsVwr.getDomain().getDomainCode(); 
         // Falls back to a count-based text, e.g. 3 selected LB observations give "3 selected obs
         // from LB".
         String hybid_filter_descr = rel_descr != null ? rel_descr : 
                                     obss.size() + " selected obs from " + obs_domcode;
         String hybid_filter_btn_txt = obss.size() + " " + obs_domcode + " obs";
         dataSetsTes.setFilterWithFilterButton( RELATED_HYBS_FILTER_LEVEL, hybid_filter, hybid_filter_descr, hybid_filter_btn_txt );
         TableEdit dsets_te = dataSetsTes.getTable();
         // A query still running from an earlier request is stopped first, so the relaunch runs
         // with the new filter.
         if ( dsets_te.isQueryInProgress() ) 
            dsets_te.stopQuery( true );
         dsets_te.launchQuery();
      } else {
         launchQueryForAllDataSets();
      }
   }
   /**
    * Only level 1 is cleared; the level-0 context filter stays, so "all" means all context
    * datasets.
    */
   public void launchQueryForAllDataSets() {
      dataSetsTes.clearFilter( RELATED_HYBS_FILTER_LEVEL );
      dataSetsTes.launchQuery();
   }
   public ObsViewer getObsViewer() { return obsVwr; }
   /**
    * Builds one row per raw dataset and one per normalization of it, joined through hybridization,
    * image and experiment; sample and study joins are LEFT joins, so one-sample hybridizations
    * still appear with empty SAMPLE_2 columns.
    */
   protected String getDatasetsQuery() {
      String raw_data_qry = "SELECT h.hybname AS Hyb," +
                                   "s1.samplename AS SAMPLE_1, h.labelName1 AS LABEL_1," +
                                         "s1.sdtmSubjectIDVar AS SUBJECTID_1_TYPE, s1.subjectID AS SUBJECTID_1, st1.studyName AS STUDY_1," +
                                   "s2.samplename AS SAMPLE_2, h.labelName2 AS LABEL_2," +
                                         "s2.sdtmSubjectIDVar AS SUBJECTID_2_TYPE, s2.subjectID AS SUBJECTID_2, st2.studyName AS STUDY_2," +
                                   "ard.description AS DATASET," +
                                   "'" + RAW_DSET_TYPE + "' AS " + DSET_TYPE_FIELDNAME + "," +
                                   "e.ownerid AS Owner, " +
                                   "e.exptitle AS Exp," +
                                   "ard.arrayrawdataid AS " + DSET_ID_FIELDNAME + ", " +
                                   "h.hybid AS " + HYB_ID_FIELDNAME + "\n" +
                             "FROM HYBRIDIZATION h\n" +
                             "LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" +
                             "LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" +
                             "LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n" +
                             "LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n" +
                             "INNER JOIN Exp e ON (e.expid = h.expid)\n" +
                             "INNER JOIN Image i ON (h.HYBID = i.HYBID)\n" +
                             "INNER JOIN ArrayRawData ard ON (i.IMAGEID = ard.IMAGEID)";
      // Normalized rows show the raw description plus the normalization text, e.g. "scan A" and
      // "loess" give "scan A - loess", and carry normid as their dataset id.
      String norm_data_qry = "SELECT h.hybname AS Hyb," +
                                    "s1.samplename AS SAMPLE_1, h.labelName1 AS LABEL_1," +
                                          "s1.sdtmSubjectIDVar AS SUBJECTID_1_TYPE, s1.subjectID AS SUBJECTID_1, st1.studyName AS STUDY_1," +
                                    "s2.samplename AS SAMPLE_2, h.labelName2 AS LABEL_2," +
                                          "s2.sdtmSubjectIDVar AS SUBJECTID_2_TYPE, s2.subjectID AS SUBJECTID_2, st2.studyName AS STUDY_2," +
                                    "ard.description || ' - ' || n.normdescr AS DATASET," +
                                    "'" + NORMD_DSET_TYPE + "' AS " + DSET_TYPE_FIELDNAME + "," +
                                    "e.ownerid AS Owner, " +
                                    "e.exptitle AS Exp," +
                                    "n.normid AS " + DSET_ID_FIELDNAME + ", " +
                                    "h.hybid AS " + HYB_ID_FIELDNAME + "\n" +
                              "FROM HYBRIDIZATION h\n" +
                              "LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" +
                              "LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" +
                              "LEFT JOIN SDTM.Study st1 ON (s1.sdtmStudyID = st1.studyId)\n" +
                              "LEFT JOIN SDTM.Study st2 ON (s2.sdtmStudyID = st2.studyId)\n" +
                              "INNER JOIN Exp e ON (e.expid = h.expid )\n" +
                              "INNER JOIN Image i ON (h.HYBID = i.HYBID)\n" +
                              "INNER JOIN ArrayRawData ard ON (i.IMAGEID = ard.IMAGEID)\n" +
                              "INNER JOIN Normalization n ON (ard.ARRAYRAWDATAID = n.ARRAYRAWDATAID)";
      // The outer select quotes the type, id and hyb aliases, so the column names stay exactly as
      // the constants spell them (including mixed-case DataSet_Type) for the column lookups and
      // filters that use them.
      return "SELECT Hyb, " +
                    "SAMPLE_1, LABEL_1, SUBJECTID_1_TYPE, SUBJECTID_1, STUDY_1," +
                    "SAMPLE_2, LABEL_2, SUBJECTID_2_TYPE, SUBJECTID_2, STUDY_2," +
                    "DATASET," +
                    DSET_TYPE_FIELDNAME +" AS \"" + DSET_TYPE_FIELDNAME + "\", " +
                    "Owner, Exp" +
                    ", " + DSET_ID_FIELDNAME +" AS \"" + DSET_ID_FIELDNAME + "\", " +
                    HYB_ID_FIELDNAME+" AS \"" + HYB_ID_FIELDNAME + "\"\n" +
                    "\nFROM (" +
                    raw_data_qry +
                   "\nUNION ALL\n" + 
                   norm_data_qry + ")";
   }
   /**
    * Builds a row-value IN predicate over (type, id); e.g. raw dataset 5 and normalized dataset 12
    * give "(DataSet_Type,DSET_ID) IN (('R',5),('N',12))".
    */
   protected String getContextDataSetsFilter() {
      StringBuilder buf = new StringBuilder();
      buf.append( "(" + DSET_TYPE_FIELDNAME + "," + DSET_ID_FIELDNAME + ") IN (" );
      // The flag puts a comma before every tuple except the first.
      boolean past_first = false;
      for ( DbDataSetDescr dset : choiceDataSets ) {
         if ( past_first )
            buf.append( "," );
         else
            past_first = true;
         buf.append( "(" );
         buf.append( "'" ).append( dset.isRawDataType() ? RAW_DSET_TYPE : NORMD_DSET_TYPE ).append( "'" );
         buf.append( "," ).append( String.valueOf( dset.dataId() ) );
         buf.append( ")" );
      }
      buf.append( ")" );
      return buf.toString();
   }

   public void queryFinished( QueryEvent qe ) {
      // Reacts only to the datasets table's model, and selects every row so all listed datasets
      // start out selected.
      if ( qe.getSource()==dataSetsTes.getTable().getModel() ) {
            TableEdit dsets_te = dataSetsTes.getTable();
            dsets_te.selectAll();
      }
   }
   public void queryStarted( QueryEvent qe ) { }
   public void queryInterrupted( QueryEvent qe ) { }
   public void queryFailed( QueryEvent qe ) { }
   public void recordCountingFinished( QueryEvent qe ) { }
   /**
    * Only enables the button; the datasets table is not requeried until the button is pressed.
    */
   public void obsSelectionChanged( ObsSelectionEvent ose ) {
      selRelDataSetsBtn.setEnabled( true );
   }
   
   /**
    * Returns null for non-data rows. Otherwise it maps the row's type to code 0 (raw) or 1
    * (normalized), reads the id as a BigDecimal, looks up the descriptor and returns its
    * hybridization id. A pair missing from dataSetsById throws IllegalArgumentException.
    */
   protected Object getSampleForRow(int rix) {
      TableEdit te = dataSetsTes.getTable();
      if ( !te.isDataRow(rix) ) return null;
      String dset_type_str = (String)te.getModel().getValueAt(rix, dataSetTypeModColIx);
      // data set type code: 0 for raw, 1 for normalized
      int dset_type_code = dset_type_str.equals(RAW_DSET_TYPE) ? 0 : 1;
      // The id column arrives from the query as a BigDecimal and is cast without a check.
      long dset_id = ((BigDecimal)te.getModel().getValueAt(rix, dataSetIdModColIx)).longValue();
      DbDataSetDescr dset = dataSetsById.get( new DbDataSetId( dset_id, dset_type_code ) );
      if ( dset==null ) throw new IllegalArgumentException( "Huh? Could not convert (" + dset_type_str + "," + dset_id + ") to a data set description." );
      return dset.hybId();
   }

   /**
    * Numbers data rows from 1, e.g. with the first data row at index 2, row 2 shows "1" and row 4
    * shows "3".
    */
   protected String getRowHeaderText(int rix)
   {
      return String.valueOf( rix - dataSetsTes.getTable().getFirstDataRowIndex() + 1 );
   }

   /**
    * Each selected data row becomes its hybridization id, so a raw dataset and its normalization
    * selected together add the same id twice.
    */
   protected List<Object> getSelectedSamples()
   {
      List<Object> sel = new ArrayList<Object>();
      IntVector rixs = dataSetsTes.getTable().getSelectedDataRowIndexes();
      for (int i=0;i<rixs.size();++i)
         sel.add(getSampleForRow(rixs.get(i)));

      return sel;
   }

   /**
    * Repaints only the row-header table, where getRowHeaderText supplies the row labels.
    */
   protected void selectPanelRepaint()
   {
      dataSetsTes.getRowHeadersTable().repaint();
   }

   /**
    * Returns the datasets scroller's toolbar, which the constructor customizes and places at the
    * bottom of the panel.
    */
   public JToolBar getToolBar() { return dataSetsTes.getToolBar(); }
}
