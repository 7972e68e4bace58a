/*
 * Maps each hybridization channel, and each channel's label, to the SDTM subject identifier
 * recorded for it, and uses those maps to relate observations to hybridizations and to build
 * observation viewers. Both constructors fill the same two lookup maps and the set of leading
 * subject variable names. Every later lookup and matching method reads only that state, so
 * database changes appear only after reloadSampleIds. getRelatedHybsForObs uses observations with
 * a leading subject variable directly. It sends the rest along domain paths to anchor domains,
 * loads the anchor observations and matches all of them against channels. The static show methods
 * build a matcher and a viewer, show it in a frame, and report failures in dialogs by returning
 * null.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.cdisc.ATObsViewer;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.CrossDomainFilterGenerator;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DefaultVariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Domain;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.DomainPathFinder;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.Obs;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.VariablesManager;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.viewers.ObsViewer;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/** Matches hybridization channels and labels to the SDTM subjects they reference,
 *  and helps create ObsViewers for them. */
public class HybObsMatcher {

    /**
     * ALL_OBS_IN_REFD_STUDIES gives a viewer with no per-domain filter over every study of the
     * context subjects. The other scope builds a per-domain filter only for domains that have an
     * active leading subject variable.
     */
    public enum ObsScope { ALL_OBS_IN_REFD_STUDIES , OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY };

    /**
     * Hybridization ids the matcher works on; in loadSubjectIds they are the only ids placed in
     * the WHERE list.
     */
    protected Set<Long> contextHybIds;
    /**
     * Keyed by (hybid, channel 1 or 2); a channel without a subject identifier has no entry, so
     * lookups return null for it.
     */
    protected Map< Pair<Long,Integer> , MultiLevelId > subjectIdsByContextHybCh;
    /**
     * Keyed by (hybid, label name); if both channels of one hyb carry the same label, the channel
     * 2 entry is put later and replaces channel 1.
     */
    protected Map< Pair<Long,String> , MultiLevelId > subjectIdsByContextHybLbl;
    /**
     * getDomainHasActiveLeadingSampleIdVariable compares a domain's active variables against this
     * set to decide whether the domain can be filtered by subject directly.
     */
    protected Set<String> leadingSubjectIdVarNames; /** Leading sample id variable name(s). */

    /** Creates a matcher whose context is the hybridizations of the given data set descriptions. **/
    public HybObsMatcher (Collection<DbDataSetDescr> dset_descrs) {
        contextHybIds = new HashSet<Long>();
        subjectIdsByContextHybCh = new HashMap< Pair<Long,Integer> , MultiLevelId >();
        subjectIdsByContextHybLbl = new HashMap< Pair<Long,String> , MultiLevelId >();
        leadingSubjectIdVarNames = new HashSet<String>();

        // Each description adds its hyb to the context even when neither channel has a subject, so
        // the hyb still takes part in reloadSampleIds.
        for (DbDataSetDescr dset : dset_descrs) {
            contextHybIds.add(dset.hybId());

            // Only channels 1 and 2 are examined, matching the two-channel layout used everywhere
            // else in this class.
            for (int ch=1; ch<=2; ++ch) {
                MultiLevelId subject_id = dset.sdtmSubjectId(ch);
                // A channel with no subject identifier is skipped entirely: no channel entry, no
                // label entry and no leading variable.
                if (subject_id!=null) {
                    subjectIdsByContextHybCh.put(Pair.make(dset.hybId(),ch) , subject_id);

                    // The label entry is optional, so a subject reachable by channel may still be
                    // missing from the label map and from getContextStudyIds.
                    String label = dset.labelName(ch);
                    if ( label!=null ) {
                        subjectIdsByContextHybLbl.put(Pair.make(dset.hybId(),label) , subject_id);
                    }

                    /* Bindings are ordered by increasing specificity, so the first var is the leading var */
                    leadingSubjectIdVarNames.add( subject_id.getBindingsWithIncreasingSpecificity().get(0).fst() );
                }
            }
        }
    }

    /** @param  context_hybids  all hybids to be considered assigned to subjects, and thus the context for all returned data */
    public HybObsMatcher (Set<Long> context_hybids) throws SQLException {
        // Null or empty sets are rejected before any query runs, so loadSubjectIds always has at
        // least one id for its IN list.
        if (context_hybids==null || context_hybids.size()==0) throw new IllegalArgumentException("Context hyb ids are required.");

        // The ids are copied, so later changes to the caller's set do not change this matcher's
        // context.
        contextHybIds = new HashSet<Long>(context_hybids);

        loadSubjectIds();
    }

    /**
     * Reads, for each context hyb, the label plus the sample's study id, subject variable and
     * subject value for each channel. The LEFT JOINs keep hybs whose sample ids match no Sample
     * row, and those columns come back null.
     */
    protected void loadSubjectIds () throws SQLException {
        String subjids_qry = new StringBuilder( "SELECT hybid, labelName1, s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID, labelName2, s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID " ).
                append( "FROM Hybridization h\n" ).
                append( "LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n" ).
                append( "LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n" ).
                append( "WHERE " ).append( SQLUtils.sqlInList("hybid",contextHybIds) ).toString();

        Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
        Statement stmt = conn.createStatement();

        // New maps replace the old ones before the query runs, so a reload drops stale entries. A
        // failing query leaves the matcher with empty or partly filled maps.
        leadingSubjectIdVarNames = new HashSet<String>();
        subjectIdsByContextHybLbl = new HashMap< Pair<Long,String> , MultiLevelId >();
        subjectIdsByContextHybCh = new HashMap< Pair<Long,Integer> , MultiLevelId > ();
        try {
            ResultSet rs = stmt.executeQuery(subjids_qry);

            while ( rs.next() ) {
                // col_num walks the columns in SELECT order: hybid is column 1, and each channel
                // takes four columns. Channel 1 reads columns 2 to 5 and channel 2 reads columns 6
                // to 9, so reordering the SELECT list breaks the reads.
                int col_num = 1;

                long hybid = rs.getLong( col_num++ );

                for (int ch=1; ch<=2; ++ch) {
                    String ch_label = rs.getString( col_num++ );

                    // getLong returns 0 for SQL NULL, so wasNull on the next line is what tells a
                    // missing study apart from a study id of 0.
                    long ch_studyid = rs.getLong( col_num++ );
                    boolean ch_studyid_present = !rs.wasNull();

                    String subjid_var = rs.getString( col_num++ );
                    String subjid_val = rs.getString( col_num++ );

                    // The study id, the variable and the value must all be present; otherwise the
                    // channel is treated as having no subject.
                    if ( ch_studyid_present && subjid_var!=null && subjid_val!=null ) {
                        // The id built here has a single binding, so that binding's variable is
                        // its leading variable and is added to the leading set below.
                        MultiLevelId subj_id = new MultiLevelId( ch_studyid , Collections.singletonList(Pair.make(subjid_var,subjid_val)) );

                        subjectIdsByContextHybCh.put( Pair.make(hybid,ch) , subj_id );

                        if ( ch_label!=null ) {
                            subjectIdsByContextHybLbl.put( Pair.make(hybid,ch_label) , subj_id );
                        }

                        leadingSubjectIdVarNames.add( subjid_var);
                    }
                }
            }
        }
        finally {
            // The statement is closed even when the query or a read throws; under JDBC, closing it
            // also closes its ResultSet. The connection itself is left open.
            if (stmt!=null) stmt.close();
        }
    }

    public Set<Long> getContextHybIds () {
        return contextHybIds;
    }

    /**
     * Studies are taken from the label map, so a study whose subjects sit only on unlabeled
     * channels is not returned here. createObsViewer's filtered scope uses the channel map
     * instead.
     */
    public Set<Long> getContextStudyIds () {
        Set<Long> study_ids = new HashSet<Long>();
        for ( MultiLevelId sid : subjectIdsByContextHybLbl.values() ) {
            study_ids.add( sid.getStudyId() );
        }
        return study_ids;
    }

    /**
     * Returns null when the hyb is outside the context or the channel has no subject identifier.
     */
    public MultiLevelId getSampleIdForHybChannel (long hybid, int ch) {
        return subjectIdsByContextHybCh.get( Pair.make(hybid,ch) );
    }
    public MultiLevelId getSampleIdForHybLabel (long hybid, String lbl) {
        return subjectIdsByContextHybLbl.get( Pair.make(hybid,lbl) );
    }

    /**
     * Collects subjects from the channel map into a new set, so equal ids on several channels
     * appear once and callers may modify the result.
     */
    public Set<MultiLevelId> getSubjectIds () {
        return new HashSet<MultiLevelId>( subjectIdsByContextHybCh.values() );
    }

    /**
     * The union of every bound variable name across all subjects; getRelatedHybsForObs uses it as
     * the column list when loading anchor-domain observations.
     */
    public Set<String> getAllSubjectIdVariables () {
        Set<String> var_names = new HashSet<String>();
        for ( MultiLevelId subj_id : getSubjectIds() ) {
            var_names.addAll( subj_id.boundVariableNames() );
        }

        return var_names;
    }

    /**
     * Re-runs the database query for the current context ids. For a matcher built from data set
     * descriptions, this replaces the description values with the database values.
     */
    public void reloadSampleIds () throws SQLException {
        loadSubjectIds();
    }

    /**
     * Builds the id query with the desk's SDTM schema qualifier; the filter in createObsViewer
     * treats a null result as no filter for the domain.
     */
    public String getQueryForIdsOfObsReferencingSamples (Set<MultiLevelId> subject_ids, Domain dom) {
        return MultiLevelId.getReferencingObsIdsQuery (subject_ids , dom , ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier() );
    }

    /**
     *  Returns the hyb labels whose subjects are referenced by at least one
     *  of the specified Obs (same study and matching leading bindings).
     */
    public Set< Pair<Long,String> > getHybLabelsWithSamplesReferencedByObs (Set<Obs> obss) {
        // For each label the observations are scanned only until the first match, so the worst
        // case costs labels times observations.
        Set< Pair<Long,String> > refd_hyb_lbls = new HashSet< Pair<Long,String> >();

        for ( Pair<Long,String> hyb_lbl : subjectIdsByContextHybLbl.keySet() ) {
            MultiLevelId subject_id = subjectIdsByContextHybLbl.get( hyb_lbl );

            long subject_study_id = subject_id.getStudyId();

            for ( Obs obs : obss ) {
                // The study is compared first, so an observation with matching bindings in a
                // different study does not count.
                if ( obs.getStudyId()==subject_study_id && obs.matchesLeadingCommonBindings(subject_id) ) {
                    refd_hyb_lbls.add( hyb_lbl );
                    break; // The hyb label has been found to be referenced by at least one obs, so this hybridization label is now decided
                }
            }
        }

        return refd_hyb_lbls;
    }

    /**
     *  Returns the hyb channels whose subjects are referenced by at least one
     *  of the specified Obs (same study and matching leading bindings).
     */
    public Set< Pair<Long,Integer> > getHybChannelsWithSamplesReferencedByObs (Set<Obs> obss) {
        // Same matching as the label version, but over the channel map, so unlabeled channels are
        // included.
        Set< Pair<Long,Integer> > refd_hyb_chs = new HashSet< Pair<Long,Integer> >();

        for ( Pair<Long,Integer> hyb_ch : subjectIdsByContextHybCh.keySet() ) {
            MultiLevelId subject_id = subjectIdsByContextHybCh.get( hyb_ch );

            long subject_study_id = subject_id.getStudyId();

            for ( Obs obs : obss ) {
                if ( obs.getStudyId()==subject_study_id && obs.matchesLeadingCommonBindings(subject_id) ) {
                    refd_hyb_chs.add( hyb_ch );
                    break; // The hyb channel has been found to be referenced by at least one obs, so this hybridization channel is now decided
                }
            }
        }

        return refd_hyb_chs;
    }
    /**
     *  Returns the hybids having a channel whose subject is referenced by at
     *  least one of the specified Obs.
     */
    public Set<Long> getHybsWithSamplesReferencedByObs (Set<Obs> obss) {
        Set<Long> refd_hybs = new HashSet<Long>();
        // A hyb counts when either channel matches; for example, matches on (7,1) and (7,2) give
        // {7}.
        for ( Pair<Long,Integer> refd_hyb_ch : getHybChannelsWithSamplesReferencedByObs(obss) ) {
            refd_hybs.add( refd_hyb_ch.fst() );
        }
        return refd_hybs;
    }

    /** @param  subject_comparable_anchor_doms  SDTM domains with subject IDs which can be
     *                                          compared to the leading subject ID variable used in hybridizations */
    RelatedHybsResult getRelatedHybsForObs (Set<Obs> obss ,
                                            List<Domain> subject_comparable_anchor_doms , boolean study_dom_can_relate_to_at_most_one_anchor_dom ,
                                            CrossDomainFilterGenerator fg , VariablesManager vars_mgr)
                 throws SQLException, CrossDomainFilterGenerator.DomainMatchVarsNotFoundException {
        // Every domain in the input gets one description, including domains for which no
        // relationship was found.
        Map<Domain,String> rel_descrs_by_dom = new HashMap<Domain,String>();
        Map<Domain,Set<Obs>> obss_by_dom = Obs.byDomain(obss);
        Set<Obs> subject_comparable_obss = new HashSet<Obs>();
        // A set, so identical anchor queries produced for different domains or studies run only
        // once in the UNION ALL.
        Set<String> anchor_dom_obsids_queries = new HashSet<String>();

        /** For each domain in the observation set, either use its observations
         *  directly if it has an active leading subject id variable, or find
         *  paths to subject-comparable anchor domains and collect queries for
         *  the related anchor domain observations. */
        for ( Domain dom : obss_by_dom.keySet() ) {
            Set<Obs> dom_obss = obss_by_dom.get(dom);

            // If a subject identifier column can be resolved for the domain, add the observations directly.
            if ( getDomainHasActiveLeadingSampleIdVariable(dom,vars_mgr) ) {
                // Observations in a domain with an active leading subject variable can be matched
                // to channels as they are, without a path search.
                subject_comparable_obss.addAll( dom_obss );

                rel_descrs_by_dom.put( dom , new StringBuilder("subjects referenced by ").append(dom_obss.size()).append(" records in domain ").append(dom).toString() );
            }
            else {
                // Otherwise, a sample-identifying anchor domain relationship
                // must be found
                Map<Long,Set<Obs>> dom_obss_by_study = Obs.byStudyId( dom_obss );

                // Collects a description for every study and anchor pair whose path was found in
                // this domain.
                List<String> successful_anchor_dom_rel_descrs = new ArrayList<String>();

                // Paths are searched per study, because the path finder takes a study id and a
                // domain link may exist in one study only.
                for ( long study_id : dom_obss_by_study.keySet() ) {
                    Set<Long> study_dom_obsids = Obs.toIds( dom_obss_by_study.get(study_id) );

                    DomainPathFinder pf = fg.getDomainPathFinder();

                    for ( Domain anchor_dom : subject_comparable_anchor_doms ) {
                        List<Domain> path_to_anchor;

                        // The anchor domain is skipped when it is the domain itself. A null path
                        // means the two domains are not connected in this study.
                        if ( !dom.equals(anchor_dom) && (path_to_anchor = pf.getPathBetweenDomains(study_id,dom,anchor_dom)) != null ) {

                            // The query maps this study's source obs ids along the path to the ids
                            // of related anchor-domain observations.
                            anchor_dom_obsids_queries.add( fg.targetObsIdsQueryFromSourceObsThroughPath( study_dom_obsids , path_to_anchor , study_id ) );

                            String rel_to_anchor_descr = new StringBuilder("subjects referenced by ").append(anchor_dom).append(" obs, obtained from ").
                                    append(dom_obss.size()).append(" original ").append(dom).append(" records in study ").append(study_id).append(" via relationship { ").
                                    append( StringUtilities.stringFrom(path_to_anchor,"-") ).append(" }").toString();

                            successful_anchor_dom_rel_descrs.add( rel_to_anchor_descr );

                            // When the flag is set, the order of subject_comparable_anchor_doms
                            // decides which anchor is used for each study.
                            if ( study_dom_can_relate_to_at_most_one_anchor_dom ) break; // Only the first relatable anchor domain is used
                        }
                    }
                }

                String rel_descr;
                // With several successful relationships, for example two studies, their
                // descriptions are joined with a line break.
                if ( successful_anchor_dom_rel_descrs.size()>0 ) rel_descr = StringUtilities.stringFrom(successful_anchor_dom_rel_descrs," \n");
                else rel_descr = new StringBuilder("no relationship to a subject-referencing anchor domain was found for domain ").append(dom).toString();
                rel_descrs_by_dom.put( dom , rel_descr );
            }
        }

        // Load the anchor domain Obs related to the original Obs
        if ( anchor_dom_obsids_queries.size()>0 ) {
            // All anchor queries are joined with UNION ALL and loaded in one call on the shared
            // connection, with the subject id variables as the requested columns.
            List<Obs> anchor_dom_obss = Obs.load( new ArrayList<String>(getAllSubjectIdVariables()) , null , null , StringUtilities.stringFrom(anchor_dom_obsids_queries,"\nUNION ALL\n") , null , false , ArrayTrackDesk.getSharedInstance().getSharedConnection() , ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier() );
            subject_comparable_obss.addAll( anchor_dom_obss );
        }

        // Direct observations and loaded anchor observations are matched together, so the result
        // holds channels, not labels.
        return new RelatedHybsResult( getHybChannelsWithSamplesReferencedByObs(subject_comparable_obss) , rel_descrs_by_dom );
    }

    /**
     * Returns true as soon as any active variable of the domain is a leading subject variable; a
     * null list from the manager counts as no active variables.
     */
    public boolean getDomainHasActiveLeadingSampleIdVariable (Domain dom , VariablesManager vars_mgr) {
        List<String> act_dom_vars = vars_mgr.getActiveVariableNames(dom);

        if (act_dom_vars!=null) {
            for ( String act_var : act_dom_vars ) {
                if ( leadingSubjectIdVarNames.contains(act_var) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public ObsViewer createObsViewer (ObsScope obs_scope , int obsvwr_opts)
                  throws SQLException , NoSampleIdFoundException , NoStudyFoundException {
        Set<Long> study_ids;
        VariablesManager vars_mgr;
        Func<Domain,Pair<String,String>> obsids_filter_func;

        // The filtered scope takes its studies from every subject on a channel, labeled or not.
        if ( obs_scope==ObsScope.OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY ) {
            // Collect the contextual subject ids and the studies they belong to
            final Set<MultiLevelId> subject_ids = getSubjectIds();
            study_ids = new HashSet<Long>();
            for ( final MultiLevelId subject_id : subject_ids ) {
                study_ids.add( subject_id.getStudyId() );
            }

            // The set is empty when no context channel has a subject, because each subject
            // contributes exactly one study id.
            if ( study_ids.size()==0 ) throw new NoStudyFoundException("No SDTM studies are associated with the selected hybridizations.");

            // A variables manager is required to determine the sample id var and domain structure
            vars_mgr = new DefaultVariablesManager( study_ids , ArrayTrackDesk.getSharedInstance().getConnectAbility() , ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier() );

            // The anonymous Func can only capture a final local, so the manager is copied into
            // one.
            final VariablesManager vars_mgr_ = vars_mgr;
            // For each domain, returns a pair of (obs id query, human-readable description), or
            // null when the domain has no active leading subject variable.
            obsids_filter_func = new Func<Domain,Pair<String,String>> () {
                @Override public Pair<String,String> apply (Domain dom) {
                    // First check if there is a leading subject ID column for the domain
                    if ( getDomainHasActiveLeadingSampleIdVariable(dom,vars_mgr_) ) {
                        String rel_obs_qry = getQueryForIdsOfObsReferencingSamples( subject_ids , dom );
                        String filter_descr = new StringBuilder("Filter for Obs referencing one of: ").append(subject_ids).toString();
                        // If the id query cannot be built, the whole pair is null rather than a
                        // pair holding a null query.
                        Pair<String,String> rel_obs_qry_and_descr = rel_obs_qry!=null ? Pair.make(rel_obs_qry,filter_descr) : null;

                        return rel_obs_qry_and_descr;
                    }
                    else {
                        // No subject ID column for the domain, so no filter
                        return null;
                    }
                }
            };
        }
        else if ( obs_scope==ObsScope.ALL_OBS_IN_REFD_STUDIES ) {
            // In this scope studies come from the label map, so unlabeled channels add no studies
            // here.
            study_ids = getContextStudyIds();
            if ( study_ids.size()==0 ) throw new NoStudyFoundException("No SDTM studies are associated with the selected hybridizations.");

            // There is no filter since all study domains are desired
            obsids_filter_func = null;
            // A variables manager is required for ObsViewer
            vars_mgr = new DefaultVariablesManager( study_ids , ArrayTrackDesk.getSharedInstance().getConnectAbility() , ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier() );
        }
        else throw new RuntimeException( new StringBuilder("Unrecognized ObsScope: ").append(obs_scope).toString() );

        // The filter is null in the ALL_OBS_IN_REFD_STUDIES scope; the options value is passed
        // through unchanged.
        ObsViewer obs_vwr = new ATObsViewer (study_ids , obsids_filter_func, vars_mgr, null, null , obsvwr_opts );

        return obs_vwr;
    }

    /**
     * Creates the matcher from data set descriptions, so no hybridization query is needed before
     * the viewer is built.
     */
    public static Pair<ObsViewer,JInternalFrame> showObsViewerForDataSets (Collection<DbDataSetDescr> dset_descrs , ObsScope obs_scope , int obsvwr_opts) {
        try {
            HybObsMatcher hom = new HybObsMatcher(dset_descrs);

            ObsViewer obs_vwr = hom.createObsViewer( obs_scope, obsvwr_opts );

            // The study-wide scope titles the frame with the study id set, and the other scope
            // with the count, for example "Observations Related to 3 Data Sets".
            String title = obs_scope==ObsScope.ALL_OBS_IN_REFD_STUDIES ? new StringBuilder( "Observations in Studies " ).append(hom.getContextStudyIds()).toString() : new StringBuilder( "Observations Related to " ).append(dset_descrs.size()).append(" Data Sets").toString();
            JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame( obs_vwr , title );
            // The viewer's menu bar is installed on the frame that shows it.
            f.setJMenuBar( obs_vwr.getMenuBar() );

            return Pair.make(obs_vwr,f);
        }
        catch (NoSampleIdFoundException nsife) {
            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , "No SDTM Sample Identifiers are associated with the selected hybridizations." , "No Sample Id's" , JOptionPane.INFORMATION_MESSAGE );
        }
        catch (NoStudyFoundException nsfe) {
            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , "No SDTM studies are associated with the selected hybridizations." , "No Studies" , JOptionPane.INFORMATION_MESSAGE );
        }
        catch (Exception e) {
            // Any other failure is printed to stderr and shown in an error dialog, and the method
            // then returns null.
            System.err.println( "Caught exeption: " );
            e.printStackTrace();

            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , new StringBuilder("Error trying to create Observations viewer ").append(e.getMessage()).toString() , "ERROR" , JOptionPane.ERROR_MESSAGE );
        }

        // Reached only after one of the catch blocks; callers must check for null.
        return null;
    }

    public static Pair<ObsViewer,JInternalFrame> showObsViewerForHybs (Set<Long> hyb_ids, final ObsScope obs_scope , boolean persist_col_order_changes , int obsvwr_opts) {
        try {
            // An empty or null id set makes the constructor throw IllegalArgumentException, which
            // the generic catch below reports as an error dialog.
            HybObsMatcher hom = new HybObsMatcher(hyb_ids);

            ObsViewer obs_vwr = hom.createObsViewer( obs_scope, obsvwr_opts );

            String title = new StringBuilder( "Observations for Hybridizations " ).append(hyb_ids).toString();
            JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame( obs_vwr , title );
            f.setJMenuBar( obs_vwr.getMenuBar() );

            return Pair.make(obs_vwr,f);
        }
        catch (NoSampleIdFoundException nsife) {
            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , "No SDTM Sample Identifiers are associated with the selected hybridizations." , "No Sample Id's" , JOptionPane.INFORMATION_MESSAGE );
        }
        catch (NoStudyFoundException nsfe) {
            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , "No SDTM studies are associated with the selected hybridizations." , "No Studies" , JOptionPane.INFORMATION_MESSAGE );
        }
        catch (SQLException stmt_e) {
            System.err.println( "Caught exeption: " );
            stmt_e.printStackTrace();

            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , new StringBuilder("Error trying to connect to SDTM schema: ").append(stmt_e.getMessage()).toString() , "ERROR" , JOptionPane.ERROR_MESSAGE );
        }
        catch (Exception e) {
            System.err.println( "Caught exeption: " );
            e.printStackTrace();

            JOptionPane.showMessageDialog( ArrayTrackDesk.getSharedInstance() , new StringBuilder("Error trying to create Observations viewer ").append(e.getMessage()).toString() , "ERROR" , JOptionPane.ERROR_MESSAGE );
        }

        return null;
    }

    /**
     * Pairs the matched hyb channels with a per-domain description of how each domain was related.
     * Both are stored as given.
     */
    public static class RelatedHybsResult {
        Set< Pair<Long,Integer> > hybChs;
        Map< Domain,String > relationshipDescrByDom;

        public RelatedHybsResult (Set< Pair<Long,Integer> > hyb_chs , Map< Domain,String > relationship_descr_by_dom ) {
            hybChs = hyb_chs;
            relationshipDescrByDom = relationship_descr_by_dom;
        }

        public Set< Pair<Long,Integer> > getHybChannels () {
            return hybChs;
        }
        /**
         * Reduces channels to hyb ids, so a hyb with both channels matched appears once.
         */
        public Set<Long> getHybIds () {
            Set<Long> hybids = new HashSet<Long>( hybChs.size() );
            for ( Pair<Long,Integer> hyb_ch : hybChs ) {
                hybids.add( hyb_ch.fst() );
            }
            return hybids;
        }

        public String getDescriptionOfRelationshipToHybs (Domain dom) {
            return relationshipDescrByDom.get(dom);
        }
        /**
         * Returns the map's key set view, which also holds domains for which no relationship was
         * found.
         */
        public Set<Domain> getDomainsHavingRelationshipDescriptionToHybs() {
            return relationshipDescrByDom.keySet();
        }
    }

    /**
     * Checked exception caught by both static show methods, which then show an information dialog
     * about missing sample identifiers.
     */
    public static class NoSampleIdFoundException extends Exception {
        public NoSampleIdFoundException (String msg) { super(msg); }
    }
    /**
     * Thrown by createObsViewer when the context subjects belong to no study; the show methods
     * report it in an information dialog.
     */
    public static class NoStudyFoundException extends Exception {
        public NoStudyFoundException (String msg) { super(msg); }
    }
}
