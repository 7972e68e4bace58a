package NCTR.app.arraytrack.vs2.cdisc;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetDescr;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 * Relates hybridization channels to SDTM subject IDs. Subject IDs are kept twice: by (hyb id,
 * channel 1 or 2) and by (hyb id, label name). A channel without a label appears only in the
 * channel map.
 */
public class HybObsMatcher {

    /**
     * Characterizes the type of correspondence between hybs and
     * observations in selecting which observations to display/filter in
     * an ObsViewer.
     * 
     * <code>ALL_OBS_IN_REFD_STUDIES</code> means to include all
     * possible observations from the study or studies associated with
     * the hybridizations.
     * 
     * <code>OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY</code>
     * means to restrict the viewer contents to observations referencing
     * the subjects associated with the selected hybridizations, or
     * observations in domains that do not have subject references.
     */
    public enum ObsScope {
        ALL_OBS_IN_REFD_STUDIES,
        OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY
    };

    protected Set<Long> contextHybIds;
    protected Map<Pair<Long,Integer>,MultiLevelId> subjectIdsByContextHybCh;
    protected Map<Pair<Long,String>, MultiLevelId> subjectIdsByContextHybLbl;
    /**
     * Holds the first, least specific binding variable of each subject ID. A domain with any of
     * these active is matched to subjects directly rather than through an anchor domain.
     */
    protected Set<String> leadingSubjectIdVarNames;

    /**
     * Creates a new HybObsMatcher
     * @param dset_descrs Array data set descriptors the SDTM associations
     * of whose hybridized samples are being searched.
     */
    public HybObsMatcher(Collection<DbDataSetDescr> dset_descrs) {
        // An empty collection is accepted here, unlike the hyb-id constructor. It leaves all maps
        // empty, so createObsViewer then fails with NoStudyFoundException.
        contextHybIds = new HashSet<Long>();
        subjectIdsByContextHybCh = new HashMap<Pair<Long,Integer>,MultiLevelId>();
        subjectIdsByContextHybLbl = new HashMap<Pair<Long,String>,MultiLevelId>();
        leadingSubjectIdVarNames = new HashSet<String>();
        for (DbDataSetDescr dset : dset_descrs) {
            contextHybIds.add(dset.hybId());
            // Only channels 1 and 2 exist. A channel with no subject ID is left out of every map.
            for (int ch=1; ch<=2; ch++) {
                MultiLevelId subject_id = dset.sdtmSubjectId(ch);
                if (subject_id != null) {
                    subjectIdsByContextHybCh.put(Pair.make(dset.hybId(),ch),subject_id);
                    String label = dset.labelName(ch);
                    if (label != null) {
                        subjectIdsByContextHybLbl.put(Pair.make(dset.hybId(),label),subject_id);
                    }
                    leadingSubjectIdVarNames.add(subject_id.getBindingsWithIncreasingSpecificity().get(0).fst());
                }
            }
        }
    }

    public HybObsMatcher(Set<Long> context_hyb_ids) throws SQLException {
        // At least one hyb id is required. Subject IDs are read from the database at once, so
        // construction can throw SQLException.
        if (context_hyb_ids == null || context_hyb_ids.size() == 0) {
            throw new IllegalArgumentException("Context hyb ids are required.");
        }
        contextHybIds = new HashSet<Long>(context_hyb_ids);
        loadSubjectIds();
    }

    /**
     * Replaces the three subject-ID collections with fresh ones rather than adding to them, so a
     * reload drops channels whose samples no longer carry complete subject metadata. contextHybIds
     * is left unchanged.
     */
    protected void loadSubjectIds() throws SQLException {
        String subjids_qry =
            new StringBuilder("SELECT hybid, labelName1, s1.sdtmStudyID, s1.sdtmSubjectIDVar, s1.subjectID,").append
            (" labelName2, s2.sdtmStudyID, s2.sdtmSubjectIDVar, s2.subjectID").append
            (" FROM Hybridization h\n").
            append
            ("LEFT JOIN Sample s1 ON (h.sampleid1 = s1.sampleid)\n").append
            ("LEFT JOIN Sample s2 ON (h.sampleid2 = s2.sampleid)\n").append
            ("WHERE ").append(SQLUtils.sqlInList("hybid",contextHybIds)).toString();
        Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
        Statement stmt = conn.createStatement();
        leadingSubjectIdVarNames=new HashSet<String>();
        subjectIdsByContextHybLbl=new HashMap<Pair<Long,String>,MultiLevelId>();
        subjectIdsByContextHybCh=new HashMap<Pair<Long,Integer>,MultiLevelId>();
        try {
            ResultSet rs = stmt.executeQuery(subjids_qry);
            while (rs.next()) {
                // Column order must follow the SELECT list: hybid, then label, study id, variable
                // and value for each channel. Channel 1 reads columns 2-5 and channel 2 reads
                // columns 6-9.
                int col_num=1;
                long hybid = rs.getLong(col_num++);
                for (int ch=1; ch<=2; ch++) {
                    String ch_label = rs.getString(col_num++);
                    long ch_studyid = rs.getLong(col_num++);
                    // getLong yields 0 for SQL NULL, so wasNull is what separates a missing study
                    // id from a real 0.
                    boolean ch_studyid_present = ! rs.wasNull();
                    String subjid_var=rs.getString(col_num++);
                    String subjid_val=rs.getString(col_num++);
                    // A hyb without a sample on a channel yields all-null columns from the LEFT
                    // JOIN and is skipped. The label is optional.
                    if (ch_studyid_present && subjid_var != null && subjid_val != null) {
                        // IDs loaded here have exactly one binding, so subjid_var is also the
                        // leading variable.
                        MultiLevelId subj_id=new MultiLevelId(ch_studyid,Collections.singletonList(Pair.make(subjid_var,subjid_val)));
                            subjectIdsByContextHybCh.put(Pair.make(hybid,ch),subj_id);
                            if (ch_label != null) {
                                subjectIdsByContextHybLbl.put(Pair.make(hybid,ch_label),subj_id);
                            }
                            leadingSubjectIdVarNames.add(subjid_var);
                    }//if subject ID metadata all found
                }//for ch
            }//while records left
        } finally {
            // Closing the statement also closes its result set.
            if (stmt != null) { stmt.close(); }
        }
    }
    
    public Set<Long> getContextHybIds() { return contextHybIds; }

    /**
     * Reads the label map, so only labelled channels contribute a study. getSubjectIds reads the
     * channel map instead.
     */
    public Set<Long> getContextStudyIds() {
        Set<Long> study_ids = new HashSet<Long>();
        for (MultiLevelId sid : subjectIdsByContextHybLbl.values()) {
            study_ids.add(sid.getStudyId());
        }
        return study_ids;
    }

    public MultiLevelId getSampleIdForHybChannel(long hybid, int ch) {
        // Returns null when the channel has no subject ID.
        return subjectIdsByContextHybCh.get(Pair.make(hybid,ch));
    }

    public MultiLevelId getSampleIdForHybLabel(long hybid, String lbl) {
        return subjectIdsByContextHybLbl.get(Pair.make(hybid,lbl));
    }

    public Set<MultiLevelId> getSubjectIds() {
        // Returns a new set, so channels sharing one subject yield a single entry.
        return new HashSet<MultiLevelId>(subjectIdsByContextHybCh.values());
    }

    /**
     * Returns the names of variables by which the subject IDs in this
     * matcher are bound.
     */
    public Set<String> getAllSubjectIdVariables() {
        Set<String> var_names = new HashSet<String>();
        for (MultiLevelId subj_id : getSubjectIds()) {
            var_names.addAll(subj_id.boundVariableNames());
        }
        return var_names;
    }

    public void reloadSampleIds() throws SQLException { loadSubjectIds(); }

    /**
     * Returns a query string for a query whose result set will be all
     * the ObsIds of Obs of the specified domain that reference one or
     * more of the specified subject_ids.
     * @param subject_ids
     * @param dom
     */
    public String getQueryForIdsOfObsReferencingSamples(Set<MultiLevelId> subject_ids, Domain dom) {
        return MultiLevelId.getReferencingObsIdsQuery
            (subject_ids,dom,ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
    }

    /**
     * Returns the labels of the channels of hybs for this matcher that have sample IDs that obtain and are
     * referenced by observations in the specified Observations set.
     * @param obss
     */
    public Set<Pair<Long,String>> getHybLabelsWithSamplesReferencedByObs(Set<Obs> obss) {
        Set<Pair<Long,String>> refd_hyb_lbls = new HashSet<Pair<Long,String>>();
        // A label counts as referenced when some obs is in the subject's study and agrees on the
        // leading bindings both share. The first such obs ends the search for that label.
        for (Pair<Long,String> hyb_lbl : subjectIdsByContextHybLbl.keySet()) {
            MultiLevelId subject_id = subjectIdsByContextHybLbl.get(hyb_lbl);
            long subject_study_id = subject_id.getStudyId();
            for (Obs obs : obss) {
                if (obs.getStudyId() == subject_study_id &&
                    obs.matchesLeadingCommonBindings(subject_id)) {
                    refd_hyb_lbls.add(hyb_lbl);
                    break;
                }
            }//for obs
        }        
        return refd_hyb_lbls;       
    }

    /**
     * Returns the hybridization/channels of this matcher's hybs that
     * have subject/sample IDs that obtain and are referenced by
     * observations in the specified observations set.
     * @param obss
     */
    public Set<Pair<Long,Integer>> getHybChannelsWithSamplesReferencedByObs(Set<Obs> obss) {
        Set<Pair<Long,Integer>> refd_hyb_chs = new HashSet<Pair<Long,Integer>>();
        // Uses the same test as the label version, but keyed by channel, so unlabelled channels
        // are included.
        for (Pair<Long,Integer> hyb_ch : subjectIdsByContextHybCh.keySet()) {
            MultiLevelId subject_id = subjectIdsByContextHybCh.get(hyb_ch);
            long subject_study_id = subject_id.getStudyId();
            for (Obs obs : obss) {
                if (obs.getStudyId() == subject_study_id &&
                    obs.matchesLeadingCommonBindings(subject_id)) {
                    refd_hyb_chs.add(hyb_ch);
                    break;
                }
            }//for obs
        }        
        return refd_hyb_chs;
    }
    
    /**
     * Returns the hybridizations of this matcher's hybs that have
     * subject/sample IDs that obtain and are referenced by
     * observations in the specified observations set.
     * @param obss
     */
    public Set<Long> getHybsWithSamplesReferencedByObs(Set<Obs> obss) {
        Set<Long> refd_hybs = new HashSet<Long>();
        // A hyb is included if either of its channels matches.
        for (Pair<Long,Integer> refd_hyb_ch : getHybChannelsWithSamplesReferencedByObs(obss)){
            refd_hybs.add(refd_hyb_ch.fst());
        }
        return refd_hybs;
   }

    /**
     * Value object for the results of the function
     * getRelatedHybsForObs
     */
    public static class RelatedHybsResult {
        Set<Pair<Long,Integer>> hybChs;
        Map<Domain,String> relationshipDescrByDom;

        public RelatedHybsResult(Set<Pair<Long,Integer>> hyb_chs,
            Map<Domain,String> relationship_descr_by_dom) {
            this.hybChs=hyb_chs;
            this.relationshipDescrByDom=relationship_descr_by_dom;
        }

        /**
         * Returns the set of hybridization/channel pairs related to the
         * observations.
         */
        public Set<Pair<Long,Integer>> getHybChannels() { return hybChs; }
        /** Returns a set of distinct hybridization IDs which
         * correspond to hybChannels. 
         */
        public Set<Long> getHybIds() {
            Set<Long> hybids = new HashSet<Long>(hybChs.size());
            for (Pair<Long,Integer> hyb_ch : hybChs) {
                hybids.add(hyb_ch.fst());
            }
            return hybids;
        }

        /**
         * Returns a textual description of the manner in which the
         * values in the domain map to hybridizations.
         */
        public String getDescriptionOfRelationshipToHybs(Domain dom) {
            return relationshipDescrByDom.get(dom);
        }

        public Set<Domain> getDomainsHavingRelationshipDescriptionToHybs() {
            return relationshipDescrByDom.keySet();
        }

    }

    /**
     * Returns (1) the hybridizations/channels that this matcher wraps
     * that have subject Ids referenced by the observations in the
     * specified set, directly or through a path to one of the anchor
     * domains, and (2) a map of relationship descriptions for the
     * domains of the specified observations.
     * @param obss
     */
    RelatedHybsResult getRelatedHybsForObs(Set<Obs> obss, List<Domain> subject_comparable_anchor_doms,
        boolean study_dom_can_relate_to_at_most_one_anchor_dom,
        CrossDomainFilterGenerator fg, VariablesManager vars_mgr) throws SQLException, CrossDomainFilterGenerator.DomainMatchVarsNotFoundException
    {
        Map<Domain,String> rel_descrs_by_dom=new HashMap<Domain,String>();
        Map<Domain,Set<Obs>> obss_by_dom = Obs.byDomain(obss);
        Set<Obs> subject_comparable_obss = new HashSet<Obs>();
        Set<String> anchor_dom_obsids_queries = new HashSet<String>();
        for (Domain dom : obss_by_dom.keySet()) {
            Set<Obs> dom_obss = obss_by_dom.get(dom);
            // Domains with an active leading subject variable are compared to subjects directly.
            // Other domains must reach an anchor domain through a domain path.
            if (getDomainHasActiveLeadingSampleIdVariable(dom,vars_mgr)) {
                subject_comparable_obss.addAll(dom_obss);
                rel_descrs_by_dom.put(dom,new StringBuilder("subjects referenced by ").append(dom_obss.size()).
                    append(" records in domain ").
                    append(dom).toString());
            } else {
                Map<Long,Set<Obs>> dom_obss_by_study = Obs.byStudyId(dom_obss);
                List<String> successful_anchor_dom_rel_descrs = new ArrayList<String>();
                // Paths are looked up per study, and each query starts from that study's obs ids
                // only.
                for (long study_id : dom_obss_by_study.keySet()) {
                    Set<Long> study_dom_obsids = Obs.toIds( dom_obss_by_study.get(study_id));
                    DomainPathFinder pf=fg.getDomainPathFinder();
                    for (Domain anchor_dom : subject_comparable_anchor_doms) {
                        if (! dom.equals(anchor_dom)) { 
                            List<Domain> path_to_anchor = pf.getPathBetweenDomains(study_id,dom,anchor_dom);
                            // A null path means this study has no route between the two domains,
                            // so that anchor is skipped.
                            if (path_to_anchor != null) {
                                // The query set collapses identical queries, so each distinct one
                                // runs once.
                                anchor_dom_obsids_queries.add
                                    (fg.targetObsIdsQueryFromSourceObsThroughPath
                                        (study_dom_obsids,path_to_anchor,study_id));
                                String rel_to_anchor_descr=
                                    new StringBuilder("subjects referenced by ").append(anchor_dom).
                                    append(" obs, obtained from ").
                                    append(dom_obss.size()).append(" original ").
                                    append(dom).append(" records in study ").
                                    append(study_id).append(" via relationship { ").append
                                    (StringUtilities.stringFrom(path_to_anchor,"-")).append(" }").toString();
                                successful_anchor_dom_rel_descrs.add(rel_to_anchor_descr);
                                        // With the flag set, the first anchor in list order that
                                        // has a path wins. The order of
                                        // subject_comparable_anchor_doms then decides which
                                        // relationship is used.
                                        if (study_dom_can_relate_to_at_most_one_anchor_dom) { break; }
                            }//if any path from this study to anchor domain
                        }//if this domain is not anchor domain 
                    }//for anchor domain
                } //for distinct study
                String rel_descr = null;
                // Descriptions from several studies or anchors are joined one per line.
                if (successful_anchor_dom_rel_descrs.size() > 0) {
                    rel_descr = StringUtilities.stringFrom(successful_anchor_dom_rel_descrs," \n");
                } else {
                    rel_descr = new StringBuilder("no relationship to a subject-referencing anchor domain was found for domain ").
                        append(dom).toString();
                }
                rel_descrs_by_dom.put(dom,rel_descr);        
            }//if domain obss not sample id referencing
        }//for domain
        // All anchor queries run as a single UNION ALL load. When there are none, no database call
        // is made.
        if (anchor_dom_obsids_queries.size() > 0) {
            List<Obs> anchor_dom_obss = Obs.load(new ArrayList<String>(getAllSubjectIdVariables()),
                null,null,StringUtilities.stringFrom(anchor_dom_obsids_queries,"\nUNION ALL\n"),null,false,
                ArrayTrackDesk.getSharedInstance().getSharedConnection(),
                ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
            subject_comparable_obss.addAll(anchor_dom_obss);
        }
        // Direct and anchor-derived obs are matched together. The description map has an entry for
        // every input domain.
        return new RelatedHybsResult(getHybChannelsWithSamplesReferencedByObs(subject_comparable_obss),rel_descrs_by_dom);
    }

    public boolean getDomainHasActiveLeadingSampleIdVariable(Domain dom, VariablesManager vars_mgr) {
        // check each domain - sample identifier 1st var is active in this domain
        List<String> act_dom_vars = vars_mgr.getActiveVariableNames(dom);
        // A null variable list counts as having no active variables, so the result is false.
        if (act_dom_vars != null) {
            for (String act_var : act_dom_vars) {
                if (leadingSubjectIdVarNames.contains(act_var)) {
                    return true;
                }//if matching var found
            }//for curr_dom_var
        }//if domain has variables
        return false;
    }

    public static class NoSampleIdFoundException extends Exception {
        public NoSampleIdFoundException(String msg) { super(msg); }
    }

    public static class NoStudyFoundException extends Exception {
        public NoStudyFoundException(String msg) { super(msg); }
    }

    /**
     * Builds the study set and obs filter for the scope. The subject scope takes studies from
     * every channel with a subject ID. It filters subject-referencing domains to obs of those
     * subjects and returns a null filter for other domains. The full-study scope uses no filter at
     * all. Both scopes throw NoStudyFoundException when no study is found.
     */
    public ObsViewer createObsViewer(ObsScope obs_scope,int obsvwr_opts)
        throws SQLException, NoSampleIdFoundException, NoStudyFoundException
    {
        VariablesManager vars_mgr;
        Func<Domain,Pair<String,String>> obsids_filter_func ;
        Set<Long> study_ids;
        if (obs_scope==ObsScope.OBS_REFERENCING_SUBJECTS_OR_IN_NONREFERENCING_DOMAINS_ONLY) {
            Set<MultiLevelId> subject_ids = getSubjectIds();
            study_ids = new HashSet<Long>();
            for (MultiLevelId subject_id : subject_ids) {
                study_ids.add(subject_id.getStudyId());
            }
            if (study_ids.size()==0) {
                throw new NoStudyFoundException("No SDTM studies are associated with the selected hybridizations.");
            }
            vars_mgr=new DefaultVariablesManager(study_ids,
                ArrayTrackDesk.getSharedInstance().getConnectAbility(),
                ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());

            {
                // The anonymous Func reads the manager through this final copy.
                final VariablesManager vars_mgr_=vars_mgr;
                obsids_filter_func = new Func<Domain, Pair<String,String>>() {
                    public Pair<String,String> apply(Domain dom) {
                        if (getDomainHasActiveLeadingSampleIdVariable(dom,vars_mgr_)) {
                            String rel_obs_qry = getQueryForIdsOfObsReferencingSamples(subject_ids,dom);
                            String filter_descr = new StringBuilder("Filter for Obs referencing one of: ").
                                append(subject_ids).toString();
                            // A null query gives a null result, the same as for a domain without a
                            // leading subject variable.
                            Pair<String,String> rel_obs_qry_and_descr = (rel_obs_qry==null ? null :
                                    Pair.make(rel_obs_qry,filter_descr));
                            return rel_obs_qry_and_descr;
                        } else { return null; }
                    }
                };//obsids_filter_func
            }
        } else if (obs_scope == ObsScope.ALL_OBS_IN_REFD_STUDIES) {
            // Studies come from labelled channels only here, so this set can be smaller than the
            // one the subject scope builds.
            study_ids=getContextStudyIds();
            if (study_ids.size()==0) {
                throw new NoStudyFoundException("No SDTM studies are associated with the selected hybridizations.");
            }
            obsids_filter_func = null;
            vars_mgr=new DefaultVariablesManager(study_ids,
                ArrayTrackDesk.getSharedInstance().getConnectAbility(),
                ArrayTrackDesk.getSharedInstance().getSDTMSchemaObjectNameQualifier());
        } else {
            // Reached for a null scope or for any constant that has no branch above.
            throw new RuntimeException(new StringBuilder("Unrecognized ObsScope: ").append(obs_scope).toString());
        }
        ObsViewer obs_vwr=new ATObsViewer(study_ids,obsids_filter_func,vars_mgr,
            null,null,obsvwr_opts);
        return obs_vwr;
    }


    /**
     * Displays an Observations viewer for all the Observations that
     * pertain to subjects associated with the specified array dataset
     * descriptors, in an internal frame.
     * @param dset_descrs Array data set descriptors whose associations
     * with hybridization samples and subject identifiers is to be used
     * to filter the ObsViewer contents.
     * @param obs_scope Desired association between observations and the
     * hybridized samples associated with the datasets.
     *
     * @param obsvwr_opts is a mask of flags to control viewer behavior.
     * @return A Pair of the ObsViewer and the JInternalFrame in which it
     * was displayed, or null on failure.
     */
    public static Pair<ObsViewer,JInternalFrame>
        showObsViewerForDataSets(Collection<DbDataSetDescr> dset_descrs,ObsScope obs_scope,int obsvwr_opts)
    {
        // Every failure is shown as a dialog and null is returned, so callers must check the
        // result. This constructor does no database access.
        try {
            HybObsMatcher hom = new HybObsMatcher(dset_descrs);
            ObsViewer obs_vwr = hom.createObsViewer(obs_scope,obsvwr_opts);
            // Study ids are only known in the full-study scope, so the other scope titles by data
            // set count.
            String title = (obs_scope == ObsScope.ALL_OBS_IN_REFD_STUDIES) ?
                new StringBuilder("Observations in Studies ").append(hom.getContextStudyIds()).toString() :
                new StringBuilder("Observations Related to ").append(dset_descrs.size()).append
                    (" Data Sets").toString();
            JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame(obs_vwr,title);
            f.setJMenuBar(obs_vwr.getMenuBar());
            return Pair.make(obs_vwr,f);
        } catch (NoSampleIdFoundException nsife) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "No SDTM Sample Identifiers are associated with the selected hybridizations.",
                "No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
        } catch (NoStudyFoundException nsfe) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "No SDTM studies are associated with the selected hybridizations.",
                "No Studies",JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            System.err.println("Caught exeption: "); e.printStackTrace();
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                new StringBuilder("Error trying to create Observations viewer ").append(e.getMessage()).toString(),
                "ERROR",JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    /**
     * Displays an Observations viewer for all the Observations that
     * pertain to subjects associated with the specified hybridization
     * IDs, in an internal frame.
     * @param hyb_ids IDs of the hybridizations whose samples' subject
     * ID's are to be used for filtering Observations to display in the
     * viewer.
     * @param obs_scope Desired association between observations and the
     * hybridized samples associated with the datasets.
     * @return A Pair of the ObsViewer and the JInternalFrame in which it
     * was displayed, or null on failure.
     */
    public static Pair<ObsViewer,JInternalFrame>
        showObsViewerForHybs(Set<Long> hyb_ids, ObsScope obs_scope,boolean persist_col_order_changes,int obsvwr_opts) {
        // An empty hyb_ids set makes the constructor throw IllegalArgumentException. That is
        // caught by the general handler below and shown as an error dialog.
        try {
            HybObsMatcher hom = new HybObsMatcher(hyb_ids);
            ObsViewer obs_vwr = hom.createObsViewer(obs_scope,obsvwr_opts);
            String title = new StringBuilder("Observations for Hybridizations ").append(hyb_ids).toString();
            JInternalFrame f = ArrayTrackDesk.getSharedInstance().showComponentInFrame(obs_vwr,title);
            f.setJMenuBar(obs_vwr.getMenuBar());
            return Pair.make(obs_vwr,f);
        } catch (NoSampleIdFoundException nsife) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "No SDTM Sample Identifiers are associated with the selected hybridizations.",
                "No Sample Id's",JOptionPane.INFORMATION_MESSAGE);
        } catch (NoStudyFoundException nsfe) {
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                "No SDTM studies are associated with the selected hybridizations.",
                "No Studies",JOptionPane.INFORMATION_MESSAGE);
        } catch (SQLException e) {
            System.err.println("Caught exeption: "); e.printStackTrace();
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                new StringBuilder("Error trying to connect to SDTM schema: ").append(e.getMessage()).toString(),
                "ERROR",JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            System.err.println("Caught exeption: "); e.printStackTrace();
            JOptionPane.showMessageDialog(ArrayTrackDesk.getSharedInstance(),
                new StringBuilder("Error trying to create Observations viewer ").append(e.getMessage()).toString(),
                "ERROR",JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
}
