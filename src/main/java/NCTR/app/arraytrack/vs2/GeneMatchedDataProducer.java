package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.database.SQLUtils;
import NCTR.util.Pair;
import NCTR.util.UserCanceledException;
import NCTR.util.math.Common;
import NCTR.util.swing.ProgressDialog;

import java.awt.FlowLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * Data producer for matched genes across multiple datasets.
 */
public class GeneMatchedDataProducer
{
    
    //
    // Members
    //
    
    protected List<DbDataSetDescr> dsetDescrs;
    
    protected String matchFieldName;
    
    protected SigGeneList filteringGeneList;
    
    protected String filteringGeneListMatchField;
    
    protected boolean caseSensitiveMatching = true;
    
    
    //
    // Constants
    //
    
    
    /**
     * Column number within which gene id appear (first column is effectively numbered 1, second 2, etc., as required by .getXxxx() methods.
     */
    static final int IDENTIFIER_CNUM = 1;
    
    /**
     * Column number within which intensity 1 appears (first column is effectively numbered 1, second 2, etc., as required by .getXxxx() methods.
     */
    static final int INTENSITY1_CNUM = 2;
    
    /**
     * Column number within which intensity 2 appears (first column is effectively numbered 1, second 2, etc., as required by .getXxxx() methods.
     */
    static final int INTENSITY2_CNUM = 3;
    
    /**
     * Column number within which background 1 appears (first column is effectively numbered 1, second 2, etc., as required by .getXxxx() methods.
     */
    static final int BACKGROUND1_CNUM = 4;
    
    /**
     * Column number within which background 2 appears (first column is effectively numbered 1, second 2, etc., as required by .getXxxx() methods.
     */
    static final int BACKGROUND2_CNUM = 5;
    
    /**
     * Column number within which the flag value appears  (first column is effectively numbered 1, second 2, etc., as required by .getXxxx() methods.
     */
    static final int FLAG_CNUM = 6;
    
    /**
     * Column number within which the original flag value appears.
     */
    static final int ORIG_FLAG_CNUM = 7;
    
    
    //
    // Constructors
    //
    
    /**
     * Creates a new <code>GeneMatchedDataProducer</code> object.
     */
    public GeneMatchedDataProducer (List<DbDataSetDescr> dset_descrs, String match_field)
    {
        // An empty list is rejected because matchData needs at least one result set, and
        // headsMatch and processMatch read element 0.
        if ((dset_descrs == null) || (dset_descrs.size() == 0)) {
            throw new IllegalArgumentException("One or more datasets are required");
        }
        
        // The list is copied so later changes to the caller's list cannot alter the datasets or
        // their order. That order fixes the index of each spot list passed to the handler.
        dsetDescrs = new ArrayList<DbDataSetDescr>(dset_descrs);
        matchFieldName = match_field;
        // Until setFilteringGeneList is called, the gene-list filter compares the same column as
        // the spot match.
        filteringGeneListMatchField = matchFieldName;
    }
    
    //
    // Methods
    //
    
    /**
     * Returns a list of all <code>DbDataSetDescr</code>s for the datasets that are to be imported.
     */
    public List<DbDataSetDescr> getDataSetDescriptions ()
    {
        return new ArrayList<DbDataSetDescr>(dsetDescrs);
    }
    
    public String getMatchFieldName () { return matchFieldName; }
    
    public void setMatchFieldName (String match_field) {
        matchFieldName = match_field;
    }
    
    /**
     * A null gene list turns the subquery filter off.
     */
    public void setFilteringGeneList (SigGeneList gl_filter, String gl_match_field) {
        filteringGeneList = gl_filter;
        filteringGeneListMatchField = gl_match_field;
    }
    
    public Pair<SigGeneList,String> getFilteringGeneList ()
    {
        return Pair.make(filteringGeneList, filteringGeneListMatchField);
    }
    
    /**
     * Returns whether gene identifier matching is to be performed case-sensitively.
     */
    public boolean isCaseSensitiveMatching () {
        return caseSensitiveMatching;
    }
    
    /**
     * Set whether gene identifier matching is to be performed case-sensitively.
     */
    public void setCaseSensitiveMatching (boolean case_sensitive)
    {
        caseSensitiveMatching = case_sensitive;
    }
    
    /**
     * Streams the rows of every dataset and calls match_handler once for each identifier present
     * in all of them, in ascending identifier order, with one spot list per dataset. If any
     * dataset yields no rows, the handler is never called. prog_dlg may be null; when it is
     * canceled, UserCanceledException ends the run.
     */
    public void matchData (IGeneMatchedDataHandler match_handler, ProgressDialog prog_dlg)
        throws SQLException, UserCanceledException
    {
        
        List<ResultSet> rss = new ArrayList<ResultSet>();
        Statement stmt = null;
        try  {
            
            Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
            
            // Create the list of result sets.
            for (DbDataSetDescr dset : dsetDescrs) {
                if ((prog_dlg != null) && prog_dlg.isCanceled()) {
                    throw new UserCanceledException();
                }
                
                // Only identifiers listed in the named gene list of that experiment pass, and the
                // same filter applies to every dataset.
                String maybe_gl_filter =  // if a filter was given, do a subquery on spotid that must be in given gene list
                        (filteringGeneList == null) ? "" :
                        new StringBuilder()
                                .append("AND (s.").append(filteringGeneListMatchField).append(" IN ")
                                .append("(SELECT sgl.").append(filteringGeneListMatchField).append(" ")
                                .append("FROM Significant_GeneList sgl ")
                                .append("WHERE sgl.expid = ").append(filteringGeneList.expId())
                                .append(" AND ")
                                .append("sgl.genelist_name = '").append(Utils.escapeQuotes(filteringGeneList.name())).append("'")
                                .append("))\n")
                                .toString();

                // Query to get the intensity values associated with the match field and this dataset.
                String qry = new StringBuilder()
                        .append("SELECT s.").append(matchFieldName)
                        .append(", i.intensity1, i.intensity2, i.background1, i.background2, i.flag, i.flag_orig\n")

                        .append("FROM Spot s, ").append((dset.dataType() == 0) ? "RawIntensity i" : "Intensity i").append("\n")

                        .append("WHERE s.arraytypename = '")
                        .append(SQLUtils.escapeQuotes(dset.arrayType())).append("'\n")

                        .append(" AND i.").append((dset.dataType() == 0) ? "arrayrawdataid = " : "normid = ").append(dset.dataId())
                        .append(" AND i.spotid = s.spotid")

                        .append(" AND s.").append(matchFieldName).append(" IS NOT NULL\n") // filter out null identifiers!

                        .append(maybe_gl_filter)

                        .append("ORDER BY ").append((!caseSensitiveMatching) ? ("UPPER(s."+matchFieldName+")") : ("s."+matchFieldName)).append(" ASC")
                        .toString();
                
                // The merge below depends on every result set being sorted in the order
                // compareIdentifiers uses. If the ORDER BY and compareIdentifiers disagree,
                // forwardEachTo can step past an identifier that the other datasets hold, and that
                // match is silently lost.
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(qry);
                
                // Advance to the first record in the result set and check if it succeeded.  If it didn't,
                // this means the result set is empty, thus short-circuit the whole thing (since no matching
                // would be possible).
                if (! rs.next()) {
                    // An empty dataset means no identifier can be common to all, so stopping here
                    // is correct. It is also required: isAfterLast returns false on a result set
                    // with no rows, so eachHasMore would treat an empty set as having rows.
                    rs.close();
                    stmt.close();
                    return;
                }
                
                // Add the result set for processing.
                rss.add(rs);
            }
            
            // Process the result sets by advancing through them in identifier key order.  Each result set itself
            // is ordered by the identifier key, so that algorithm below performs a "stream"-based merge of them
            // without having to keep everything in memory at once.
            while (eachHasMore(rss)) {
                if ((prog_dlg != null) && prog_dlg.isCanceled()) {
                    throw new UserCanceledException();
                }
                // The loop always progresses. On a hit, processMatch consumes every row at that
                // identifier. Otherwise some head is below the greatest head and forwardEachTo
                // moves it forward.
                if (headsMatch(rss)) { // if all datasets have a spot with this identifier, we found a hit!  treat...
                    processMatch(rss, match_handler);
                } else { // if not all a hit, skip slowest (all earlier ids) and try again...
                    // Example: heads "B", "D", "C" give target "D". The first and third sets skip
                    // to their first rows at or after "D", and the second does not move.
                    forwardEachTo(rss, greatestHeadIdentifier(rss));
                }
            }
            
        } finally {
            for (ResultSet rs : rss) {
                // stmt is replaced on every pass, so each kept result set is reached through its
                // own Statement. Under JDBC, closing the Statement also closes its ResultSet,
                // which makes the following close a no-op.
                rs.getStatement().close(); // close the Statement...
                rs.close(); // close the ResultSet...
            }
            // This holds the last Statement created, already closed above or at the early return.
            // Closing a closed JDBC Statement has no effect.
            if (stmt != null) { stmt.close(); }
        }
    }

    
    /** True if every result set has at least one more record. */
    protected boolean eachHasMore (List<ResultSet> rss)
        throws SQLException
    {
        // This relies on each set having been advanced once with next() before the merge starts.
        // An empty set is never reached here because matchData returns early for it.
        for (ResultSet rs : rss) {
            if (rs.isAfterLast()) { return false; }
        }
        return true;
    }
    
    
    /** True if all result set heads at this spot data id. */
    protected boolean headsMatch (List<ResultSet> rss)
        throws SQLException
    {
        // Loop through each result set and check if its identifier matches the head of the first result set.
        Object first_id_val = rss.get(0).getObject(IDENTIFIER_CNUM);
        for (ResultSet rs : rss) {
            Object id_val = rs.getObject(IDENTIFIER_CNUM);
            if (id_val == null) {
                throw new IllegalArgumentException("Huh? Null identifier found - these should have been eliminated at the query stage!");
            }
            if (compareIdentifiers(id_val, first_id_val) != 0) { return false; }
        }
        
        // If we get here, the identifier of the head of every result set matches the first result set's head...
        return true;
    }

    
    /**
     * Process a hit, which occurs whenever all result sets have at least one dataset that has a spot with identical identifier.
     */
    protected void processMatch (List<ResultSet> rss, IGeneMatchedDataHandler match_handler)
        throws SQLException
    {
        // Create a list of the spot datas for this identifier from each dataset that has this name.
        Object matched_id_val = rss.get(0).getObject(IDENTIFIER_CNUM);
        List<List<SpotData>> dset_spot_datas = new ArrayList<List<SpotData>>();
        // Lists are added in dsetDescrs order, so index i in the handler's list always belongs to
        // dataset i.
        for (int dset_ix = 0; dset_ix < dsetDescrs.size(); dset_ix++) {
            ResultSet rs = rss.get(dset_ix);
            if (compareIdentifiers(rs.getObject(IDENTIFIER_CNUM), matched_id_val) != 0) {
                throw new RuntimeException("Huh? processMatch() found ResultSets do not have same head spot identifier initially.");
            }
            
            // Create a list of spot datas using all spots at this identifier for this dataset.
            List<SpotData> spot_datas = new ArrayList<SpotData>();
            // Consumes every row at this identifier, duplicates included, so afterwards each head
            // lies past it. The list is never empty, because the head row itself matched.
            while ((! rs.isAfterLast()) && (compareIdentifiers(rs.getObject(IDENTIFIER_CNUM), matched_id_val) == 0)) {
                SpotData spot_data = new SpotData();
                // The channel count comes from the spot's own dataset, since datasets in one match
                // may differ in channel count.
                spot_data.channels = dsetDescrs.get(dset_ix).numChannels();
                spot_data.intensity1 = rs.getDouble(INTENSITY1_CNUM);
                // getDouble returns 0 for SQL NULL, so wasNull is what turns a missing value into
                // NaN instead of a real zero.
                if (rs.wasNull()) { spot_data.intensity1 = Double.NaN; }
                spot_data.intensity2 = rs.getDouble(INTENSITY2_CNUM);
                if (rs.wasNull()) { spot_data.intensity2 = Double.NaN; }
                spot_data.background1 = rs.getDouble(BACKGROUND1_CNUM);
                if (rs.wasNull()) { spot_data.background1 = Double.NaN; }
                spot_data.background2 = rs.getDouble(BACKGROUND2_CNUM);
                if (rs.wasNull()) { spot_data.background2 = Double.NaN; }
                // There is no wasNull check here, so a NULL flag reads as 0.
                spot_data.flag = rs.getInt(FLAG_CNUM);
                spot_data.origFlag = rs.getString(ORIG_FLAG_CNUM);
                spot_datas.add(spot_data);
                
                rs.next();
            }
            
            // Add the currently consumed spot datas to the dataset list.
            dset_spot_datas.add(spot_datas);
        }
        // Perform the "merge" - i.e., callback the results for this identifier and set of dataset datas.
        match_handler.dataMatched(matched_id_val, dset_spot_datas);
    }
    
    /** Advances all result sets to first spot data id >= the given target identifier. */
    protected void forwardEachTo (List<ResultSet> rss, Object target_id_val)
        throws SQLException
    {
        for (ResultSet rs : rss) {
            while ((! rs.isAfterLast()) && (compareIdentifiers(rs.getObject(IDENTIFIER_CNUM), target_id_val) < 0)) {
                rs.next();
            }
        }
    }

	
    /**
     * Returns the greatest identifier among all result sets.  Returns null only if there are no result sets.
     */
    protected Object greatestHeadIdentifier (List<ResultSet> rss)
        throws SQLException
    {
        Object greatest_head_id = null; // null means any identifier is greater, temporarily.
        
        for (ResultSet rs : rss) {
            Object id_val = rs.getObject(IDENTIFIER_CNUM);
            // The first head seeds the maximum. This runs only while every set has a current row,
            // and the constructor rejects an empty list, so the result is not null here.
            if (greatest_head_id == null) { greatest_head_id = id_val; continue; }
            if (compareIdentifiers(id_val, greatest_head_id) > 0) { greatest_head_id = id_val; }
        }
        
        return greatest_head_id;
    }
    
    /**
     * Compares two given spot identifier values, each of which could be a String or a BigDecimal.
     * This is the MAIN routine used for spot identifier comparison throughout the class.
     *
     * @see Comparable#compareTo(Object)
     */
    protected int compareIdentifiers (Object id1, Object id2)
    {
    	
    	// id2 is cast to id1's type without a check. Both values come from the same selected
    	// column in every dataset and so share one JDBC type. Any type other than String or
    	// BigDecimal ends in IllegalArgumentException.
    	if (id1 instanceof String) {
            
            if (caseSensitiveMatching) {
            	return ((String)id1).compareTo((String)id2);
            } else {
                return ((String)id1).compareToIgnoreCase((String)id2);
            }
            
        } else
        	
        if (id1 instanceof BigDecimal) {
            // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 count as the same identifier.
            return ((BigDecimal)id1).compareTo((BigDecimal)id2);
        }
        
		throw new IllegalArgumentException("Huh? Spot identifier "+id1+" not a string or number");
    }
    
    //
    // Data Loading
    //
    @SuppressWarnings("unchecked")
	public static void promptExportGeneMatchedDataAsync (final List<DbDataSetDescr> sel_dset_descrs)
    {
        // Create file chooser.
        final StatefulFileChooser file_dlg = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory, null);
        final JPanel opts_pnl = new JPanel();
        opts_pnl.setLayout(new BoxLayout(opts_pnl, BoxLayout.Y_AXIS));
        
        // The chosen item is inserted into the query as a Spot column name for the select, the
        // null filter and the ordering.
        JComboBox match_field_combo = new JComboBox(SpotGeneIds.getMatchableSpotFields());
        JPanel flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flow_pnl.add(new JLabel("Match spots by: "));
        flow_pnl.add(match_field_combo);
        final JCheckBox case_sensitive_check = new JCheckBox("case sensitive");
        case_sensitive_check.setSelected(true);
        flow_pnl.add(case_sensitive_check);
        opts_pnl.add(flow_pnl);
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox exclude_flagged_check = new JCheckBox("Exclude spots flagged as bad");
        flow_pnl.add(exclude_flagged_check);
        opts_pnl.add(flow_pnl);
        
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final SigGeneListFilterPanel gl_sel_pnl =
            new SigGeneListFilterPanel(sel_dset_descrs, SigGeneListFilterPanel.SourcesOption.DB_ONLY, null, null, false);
        flow_pnl.add(gl_sel_pnl);
        opts_pnl.add(flow_pnl);
        
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox include_dup_counts_check = new JCheckBox("Include within-dataset duplicate counts");
        flow_pnl.add(include_dup_counts_check);
        opts_pnl.add(flow_pnl);
        
        final JRadioButton mean_radio = new JRadioButton("Mean");
        final JRadioButton median_radio = new JRadioButton("Median");
        ButtonGroup bg = new ButtonGroup();
        bg.add(mean_radio);
        bg.add(median_radio);
        mean_radio.setSelected(true); // default is mean, arbitrarily.
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flow_pnl.add(new JLabel("Combine duplicates within datasets by:", JLabel.LEFT));
        opts_pnl.add(flow_pnl);
        opts_pnl.add(mean_radio);
        opts_pnl.add(median_radio);
        
        opts_pnl.add(new JSeparator());
        
        // Add log base choice.
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flow_pnl.add(new JLabel("Apply log to expression values:"));
        final LogBaseChoice log_choice = new LogBaseChoice();
        flow_pnl.add(log_choice);
        opts_pnl.add(flow_pnl);
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox sub_bgs_check = new JCheckBox("Subtract backgrounds if available");
        sub_bgs_check.setSelected(true); // default is true, for subtraction, if possible.
        flow_pnl.add(sub_bgs_check);
        opts_pnl.add(flow_pnl);
        
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox include_raw_channel_vals_for_2_ch_data_check = new JCheckBox("Include individual channel values for 2-channel data");
        flow_pnl.add(include_raw_channel_vals_for_2_ch_data_check);
        opts_pnl.add(flow_pnl);
        
        final JCheckBox origFlag_check = new JCheckBox("Orignal flag");
        origFlag_check.setSelected(true);
        flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flow_pnl.add(origFlag_check);
        opts_pnl.add(flow_pnl);
        
        // Set the options panel as file chooser accessory.
        file_dlg.setAccessory(opts_pnl);
        
        // Pop the dialog.  Do the work if one of the approve buttons was pressed.
        if (file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance()) == JFileChooser.APPROVE_OPTION) {
            final String match_field = (String)match_field_combo.getSelectedItem();
            final boolean match_case_sensitive = case_sensitive_check.isSelected();
            final SigGeneList genelist_filter = gl_sel_pnl.getSelectedGeneList();
            final boolean use_mean = mean_radio.isSelected();
            final boolean use_origFlag = origFlag_check.isSelected();
            final boolean include_dup_counts = include_dup_counts_check.isSelected();
            final boolean sub_bgs_if_avail = sub_bgs_check.isSelected();
            final boolean include_raw_channel_vals_for_2_ch_data = include_raw_channel_vals_for_2_ch_data_check.isSelected();
            // ".txt" is always appended, so choosing "results.txt" writes "results.txt.txt".
            final File output_file = new File(file_dlg.getSelectedFile().getAbsolutePath()+".txt");
            final double log_base = log_choice.getLogBase();
            final boolean exclude_negatively_flagged_spots = exclude_flagged_check.isSelected();
            
            // Start a new thread to perform the export.
            final ProgressDialog prog_dlg =
                new ProgressDialog(ArrayTrackDesk.getSharedInstance(), "Exporting Matches", false);
            prog_dlg.setLocationRelativeTo(ArrayTrackDesk.getSharedInstance().getDesktopPane());
            prog_dlg.setVisible(true);
            // The export runs off the Swing event thread, so the UI keeps handling events,
            // including the progress dialog's cancel.
            new Thread ()
            {
                public void run ()
                {
                    try {
                        // Perform the export to the chosen file.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(output_file));
                        // The gene list is matched on the same spot field chosen for matching. A
                        // null gene list arrives inside a non-null Pair and leaves filtering off.
                        exportGeneMatchedExpressionData(sel_dset_descrs,  match_field, match_case_sensitive,
                                                        Pair.make(genelist_filter, match_field), use_mean,
                                                        include_dup_counts, sub_bgs_if_avail, include_raw_channel_vals_for_2_ch_data,
                                                        log_base, exclude_negatively_flagged_spots, use_origFlag, bw, prog_dlg);
                        
                        // Notify the user once the file save has finished.
                        Utils.postDialog("The gene id matching export has finished.", "Export Finished",
                                         JOptionPane.INFORMATION_MESSAGE);
                        
                    } catch (SQLException se) {
                        se.printStackTrace();
                        Utils.postDialog("There was an error fetching the data from the database:\n"+se,
                                         "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (IOException ioe) {
                        Utils.postDialog("There was an error fetching the data from the database:\n"+ioe,
                                         "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (UserCanceledException uce) {
                        // cancelled, don't really care what user did...
                    } finally {
                        // A cancel ends quietly. The dialog is closed here in every case,
                        // including after errors.
                        prog_dlg.postClose();
                    }
                }
            }.start();
            
        }
    }

    public static List<GeneMatchedDataColumnSpec> exportGeneMatchedExpressionData
        (List<DbDataSetDescr> sel_dset_descrs, String match_field, boolean match_case_sensitive, Pair<SigGeneList,String> gl_filter, 
            final boolean use_mean, final boolean include_dup_counts, final boolean sub_bgs_if_avail, final boolean include_raw_channel_vals_for_2_ch_data,
            final double log_base, final boolean exclude_negatively_flagged_spots, final boolean use_origFlag, final BufferedWriter bw, final ProgressDialog prog_dlg)
            throws IOException, SQLException, UserCanceledException
    {
        // These columns are used in writing the file and must be populated in advance of this method doing any export work.
        final List<GeneMatchedDataColumnSpec> col_specs = new ArrayList<GeneMatchedDataColumnSpec>(1+sel_dset_descrs.size());

        final GeneMatchedDataProducer matcher = new GeneMatchedDataProducer(sel_dset_descrs, match_field);
        matcher.setCaseSensitiveMatching(match_case_sensitive);
        if (gl_filter != null) {
            matcher.setFilteringGeneList(gl_filter.fst(), gl_filter.snd());
        }
        
        // Write header row.
        bw.write(match_field);
        col_specs.add(new GeneMatchedDataColumnSpec(match_field, null, ExprDataColDescr.ColumnCategory.SPOT));
        for (DbDataSetDescr dset_descr : matcher.getDataSetDescriptions()) {
            // This uses the same rule as the data rows, so the header shows "- bg" only for
            // datasets whose values are background-subtracted.
            boolean sub_bgs = sub_bgs_if_avail && dset_descr.hasBackground;
            String maybe_minus_bg = sub_bgs ? " - bg" : "";
            String maybe_lparen = sub_bgs ? "(" : "";
            String maybe_rparen = sub_bgs ? ")" : "";
            String mean_or_med = use_mean ? "Mean " : "Median ";
            String log_str = LogBaseChoice.getLogDescriptionForBase(log_base);
            String expr_calc_str = mean_or_med + log_str + " " +
                (dset_descr.numChannels() == 1
                 ? dset_descr.label1Name()+maybe_minus_bg
                 : maybe_lparen+dset_descr.label1Name()+maybe_minus_bg+maybe_rparen+"/"+maybe_lparen+dset_descr.label2Name()+maybe_minus_bg+maybe_rparen);
            String dataset_descr_str =  "{"+dset_descr.expName()+" / "+dset_descr.hybName()+"}";
            String exprval_col_name = dataset_descr_str + "  " + expr_calc_str;
            bw.write("\t"+exprval_col_name);
            col_specs.add(new GeneMatchedDataColumnSpec(exprval_col_name, dset_descr, ExprDataColDescr.ColumnCategory.EXPR_DATA));
            if (include_dup_counts) {
                String dupcount_col_name = dataset_descr_str + "  Duplicates Count";
                bw.write("\t"+dupcount_col_name);
                col_specs.add(new GeneMatchedDataColumnSpec(dupcount_col_name, dset_descr, ExprDataColDescr.ColumnCategory.OTHER));
            }
            // Channel columns appear only for two-channel datasets, so the column count can differ
            // from dataset to dataset.
            if (include_raw_channel_vals_for_2_ch_data && (dset_descr.numChannels() == 2)) {
                String ch1_col_name = dataset_descr_str + "  " + mean_or_med + dset_descr.label1Name() + maybe_minus_bg;
                bw.write("\t"+ch1_col_name);
                col_specs.add(new GeneMatchedDataColumnSpec(ch1_col_name, dset_descr, ExprDataColDescr.ColumnCategory.EXPR_DATA));
                String ch2_col_name = dataset_descr_str + "  " + mean_or_med + dset_descr.label2Name() + maybe_minus_bg;
                bw.write("\t"+ch2_col_name);
                col_specs.add(new GeneMatchedDataColumnSpec(ch2_col_name, dset_descr, ExprDataColDescr.ColumnCategory.EXPR_DATA));
            }
        }
        for (DbDataSetDescr dset_descr : matcher.getDataSetDescriptions()) {
            String dataset_descr_str = "{"+dset_descr.hybName()+"}";
            String flag_str = dataset_descr_str + " Flag";
            bw.write("\t"+flag_str);
            col_specs.add(new GeneMatchedDataColumnSpec(flag_str, dset_descr, ExprDataColDescr.ColumnCategory.SPOT));
        }
        bw.write("\n");
        
        // Locale.US fixes '.' as the decimal point whatever the default locale is. Grouping stays
        // on, so 12345.678912 is written as "12,345.67891".
        NumberFormat nfmt = NumberFormat.getInstance(Locale.US);
        nfmt.setMaximumFractionDigits(5);
        final List<DbDataSetDescr> dset_descrs = matcher.getDataSetDescriptions();
        matcher.matchData(new IGeneMatchedDataHandler ()
        {
            int count = 0;
            
            public void dataMatched (Object matched_id_val, List<List<SpotData>> dset_spot_datas)
            {
                if (dset_spot_datas.size() != dset_descrs.size()) { throw new IllegalArgumentException("Huh? Wrong number of spot data lists"); }
                
                try {
                    // prog_dlg is used here without a null check, so this export needs a non-null
                    // ProgressDialog. Progress is posted every 10 rows.
                    if ((++count % 10) == 0) { prog_dlg.post(count+" records written"); }
                    
                    // Perform the requested merge...
                    bw.write(matched_id_val.toString());
                    for (int dset_ix = 0; dset_ix < dset_descrs.size(); dset_ix++) {
                        List<SpotData> spot_datas = dset_spot_datas.get(dset_ix);
                        DbDataSetDescr dset_descr = dset_descrs.get(dset_ix);
                        boolean sub_bgs = sub_bgs_if_avail && dset_descr.hasBackground;
                        double[] expr_vals = new double[spot_datas.size()];
                        for (int i = spot_datas.size()-1; i >= 0; i--) {
                            SpotData sdata = spot_datas.get(i);
                            // A negative flag marks a bad spot only when exclusion was requested.
                            boolean exclude = (exclude_negatively_flagged_spots && (sdata.flag < 0));
                            // Excluded spots stay in the array as NaN, so positions remain aligned
                            // with spot_datas.
                            expr_vals[i] = (! exclude) ? sdata.exprValue(log_base, sub_bgs) : Double.NaN;
                        }
                        bw.write("\t");
                        if (use_mean) {
                            bw.write(nfmt.format(Common.mean(expr_vals)));
                        } else {
                            bw.write(nfmt.format(Common.median(expr_vals)));
                        }

                        if (include_dup_counts) {
                            bw.write("\t");
                            bw.write(String.valueOf(Common.countNumbers(expr_vals)));
                        }
                        
                        // Write intensities for each channel if requested.
                        if (include_raw_channel_vals_for_2_ch_data && (dset_descr.numChannels() == 2)) {
                            double[] ch1_vals = new double[spot_datas.size()];
                            double[] ch2_vals = new double[spot_datas.size()];
                            for (int i = spot_datas.size()-1; i >= 0; i--) {
                                SpotData sdata = spot_datas.get(i);
                                boolean exclude = (exclude_negatively_flagged_spots && (sdata.flag < 0));
                                if (! exclude) {
                                    // Background is subtracted only when requested and the dataset
                                    // has background. A NaN intensity or background gives NaN.
                                    ch1_vals[i] = sub_bgs ? (sdata.intensity1 - sdata.background1) : sdata.intensity1;
                                    ch2_vals[i] = sub_bgs ? (sdata.intensity2 - sdata.background2) : sdata.intensity2;
                                } else {
                                    ch1_vals[i] = ch2_vals[i] = Double.NaN;
                                }
                            }
                            bw.write("\t");
                            if (use_mean) {
                                bw.write(nfmt.format(Common.mean(ch1_vals)));
                            } else {
                                bw.write(nfmt.format(Common.median(ch1_vals)));
                            }
                            bw.write("\t");
                            if (use_mean) {
                                bw.write(nfmt.format(Common.mean(ch2_vals)));
                            } else {
                                bw.write(nfmt.format(Common.median(ch2_vals)));
                            }
                        }
                    }
                    
                    // Write the flag values for each dataset.  Use the majority flag value or just last one if they are all singletons.
                    for (int dset_ix = 0; dset_ix < dset_descrs.size(); dset_ix++) {
                        List<SpotData> spot_datas = dset_spot_datas.get(dset_ix);
                        bw.write("\t");
                        HashMap<Integer,Integer> flg_count = new HashMap<Integer,Integer>();
                        HashMap<Integer,Integer> flg_idx = new HashMap<Integer,Integer>();
                        // The loop runs from the end, so flg_idx keeps the highest index of each
                        // flag. In the example above, -1 maps to index 2, and that spot's flag or
                        // origFlag is written.
                        for (int i = spot_datas.size()-1; i >= 0; i--) {
                            SpotData sdata = spot_datas.get(i);
                            Integer count = flg_count.get(sdata.flag);
                            if (count != null) {
                                flg_count.put(sdata.flag, count+1);
                            } else {
                                flg_count.put(sdata.flag, 1);
                                flg_idx.put(sdata.flag, i); // first instance of this value
                            }
                        }
                        // The last spot's flag seeds the majority, and only a strictly larger
                        // count replaces it, so a tie with that flag keeps it. Ties among other
                        // flags follow HashMap order. Example: flags [1, -1, -1, 0] count 1→1,
                        // -1→2, 0→1, so -1 wins over the seed 0.
                        int majorKey = spot_datas.get(spot_datas.size()-1).flag;
                        int major = flg_count.get(majorKey);
                        for (Integer key : flg_count.keySet()) {
                            Integer value = flg_count.get(key);
                            if (value > major) {
                                major = value;
                                majorKey = key;
                            }
                        }
                        int idx = flg_idx.get(majorKey);
                        if (!use_origFlag) bw.write(String.valueOf(spot_datas.get(idx).flag));
                        else {
                            bw.write(String.valueOf(spot_datas.get(idx).origFlag));
                        }
                    }
                    
                    bw.write("\n");
                    
                } catch (IOException ioe) {
                    // A write error is only printed, and matching continues with the next
                    // identifier.
                    System.err.println(ioe);
                }
            }
        }, prog_dlg);
        
        bw.close();
        
        prog_dlg.postClose();
        
        return col_specs;
    }
    
    
    /**
     * Loads the data for the gene ids that matched for <strong>all</strong> of the given datasets.
     * Each spot in a dataset with a gene id that appears in only a subset of the datasets is omitted.
     * If a given dataset has a duplicate spot for a given gene identifier, all of these spots are included in the result.
     * The list of gene ids is unique (i.e., no duplicates).
     */
    @SuppressWarnings("unchecked")
	public static GeneMatchedData loadGeneMatchedData
        (final List<DbDataSetDescr> dset_descrs, String spot_match_field, boolean match_case_sensitive,
            Pair<SigGeneList,String> gl_filter, final ProgressDialog prog_dlg)
        throws SQLException, UserCanceledException
    {
        final GeneMatchedDataProducer matcher = new GeneMatchedDataProducer(dset_descrs, spot_match_field);
        matcher.setCaseSensitiveMatching(match_case_sensitive);
        if (gl_filter != null) {
            matcher.setFilteringGeneList(gl_filter.fst(), gl_filter.snd());
        }

        // Create a list of all matched gene ids and all associated spot datas by gene id index for each dataset.
        final List<Object> gene_ids = new ArrayList<Object>();
        final Map<DbDataSetDescr,List<List<SpotData>>> spotdatas_by_geneidix_by_dataset = new HashMap<DbDataSetDescr,List<List<SpotData>>>();
        // Each dataset's list is indexed like gene_ids: entry k holds that dataset's spots for
        // gene_ids.get(k). If the same descriptor object occurs twice in dset_descrs, both entries
        // share one list, and the size check below throws on the first gene.
        for (DbDataSetDescr dset : dset_descrs) { spotdatas_by_geneidix_by_dataset.put(dset, new ArrayList<List<SpotData>>()); }
        
        matcher.matchData(new IGeneMatchedDataHandler ()
        {
            int count = 0;
            
            public void dataMatched (Object matched_id_val, List<List<SpotData>> spotdatas_by_dsetix)
            {
                
                if (spotdatas_by_dsetix.size() != dset_descrs.size()) {
                    throw new IllegalArgumentException("Algorithm error: Wrong number of spot data lists by dataset");
                }
                
                gene_ids.add(matched_id_val);
                
                for (int dset_ix = dset_descrs.size()-1; dset_ix >= 0; dset_ix--) {
                    List<SpotData> dset_at_gene_spotdatas = spotdatas_by_dsetix.get(dset_ix);
                    List<List<SpotData>> dset_spotdatas_by_geneidix =
                        spotdatas_by_geneidix_by_dataset.get(dset_descrs.get(dset_ix));
                    dset_spotdatas_by_geneidix.add(dset_at_gene_spotdatas);
                    
                    // This checks the index alignment with gene_ids after every append.
                    if (dset_spotdatas_by_geneidix.size() != gene_ids.size()) {
                        throw new IllegalArgumentException(
                            "Algorithm error:  Wrong number of spot data lists by gene id");
                    }
                }
                
                if ((++count % 10) == 0) {
                    if (prog_dlg != null) { prog_dlg.post(count+" genes matched"); }
                }
            }
        }, prog_dlg);
        
        // Unlike the export, this path accepts a null prog_dlg.
        if (prog_dlg != null) { prog_dlg.postClose(); }
        
        return new GeneMatchedData(dset_descrs, spot_match_field, gene_ids, match_case_sensitive,
                                   spotdatas_by_geneidix_by_dataset);
    }
    
    //
    // Gene-Matched Data Column Spec Type
    //
    
    /**
     * Describes one of the columns in a gene-matched data table.
     */
    public static class GeneMatchedDataColumnSpec extends ExprDataColDescr
    {
        
        private static final long serialVersionUID = 1L;
        
        //
        // Members
        //
        
        protected String colName;
        
        protected DbDataSetDescr srcDsetDescr;
        
        protected Integer geneIdTypeCode;
            
        protected ExprDataColDescr.ColumnCategory columnCategory;
        

        //
        // Constructors
        //
        
        public GeneMatchedDataColumnSpec (String col_name, DbDataSetDescr dset_descr,
                                          ExprDataColDescr.ColumnCategory field_category)
        {
            colName = col_name;
            srcDsetDescr = dset_descr;
            geneIdTypeCode = null;
            columnCategory = field_category;
        }
        
        /**
         * This constructor is for identifier columns: it has no source dataset, the category is
         * SPOT, and it carries a gene id type code. The other constructor leaves the code null.
         */
        public GeneMatchedDataColumnSpec (String col_name, int geneid_type_code)
        {
            colName = col_name;
            srcDsetDescr = null;
            geneIdTypeCode = new Integer(geneid_type_code);
            columnCategory = ExprDataColDescr.ColumnCategory.SPOT;
        }
        
        
        //
        // From ExprDataColDescr
        //
                
        @Override
        public String toString ()
        {
            return colName + " (dset " + srcDsetDescr.dataId() + ")";
        }
        
        @Override
        public String getColumnName () { return colName; }
        
        @Override
        public DbDataSetDescr getSourceDataSetDescr () { return srcDsetDescr; }
        
        @Override
        public Integer getGeneIdTypeCode () { return geneIdTypeCode; }
        
        @Override
        public ExprDataColDescr.ColumnCategory getColumnCategory () { return columnCategory; }
        
        @Override
        public boolean isFlagColumn ()
        {
            return ((columnCategory == ExprDataColDescr.ColumnCategory.FLAG_NCTR) ||
                    (columnCategory == ExprDataColDescr.ColumnCategory.FLAG_MFR));
        }

    }
    
}
