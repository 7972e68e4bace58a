/*
 * Builds one wide-form SQL SELECT over microarray spot data, with one row per spot, from a list of
 * dataset descriptors and a map of string-keyed options. It returns the query together with an
 * ordered list of column specs as a PostProcessedSQL. sqlQueryForDataSetDescrs hands the work to
 * one of two builders: the join builder outer-joins one intensity table alias per dataset, and the
 * spot-grouping builder pivots each intensity table with MAX(CASE ...) grouped by spot id. Both
 * builders first collect SelectFieldSpec entries into column groups keyed by sortable strings,
 * then order them through a shared method before writing any SQL. The calcMode and calcRndPrec
 * fields shape every calculated expression, and static helpers supply default option maps and a
 * Swing dialog for editing them.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.Field;
import NCTR.database.QueryEvent;
import NCTR.database.QueryListener;
import NCTR.database.SQLUtils;
import NCTR.util.Func;
import NCTR.util.ListUtilities;
import NCTR.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

/**
 * Factory for generating wide-form SQL queries reporting microarray
 * measurement data from the ArrayTrack database, with output depending
 * on the passed options.<p>
 * 
 * Calculated values (log intensities, ratios) can be produced in one of
 * three calculation modes:<p>
 * 
 * <ol>
 * <li> CALCMODE_DATABASE_FUNCTIONS
 *    <br>
 *    Values are computed in the query itself using database functions.<p>
 * <li> CALCMODE_POSTPROCESS_CODES
 *    <br>
 *    The query returns the operands and the columns carry post-processing
 *    codes describing the calculation to perform on the client.<p>
 * <li> CALCMODE_SYMBOLIC
 *    <br>
 *    The query returns a textual formula for each value.<p>
 * </ol>
 * 
 * The generated queries are "wide-form": all values for the selected
 * datasets of one spot are reported on the same row, in separate columns.<P>
 * 
 */
public class WideDataSQLFactory {
	
	/**
	 * Private copy of the caller's options, keyed by option name. Most values are Boolean flags;
	 * the exceptions are "log base" (String), "digits after decimals" (Integer), "spot fields" (a
	 * Set of Spot column names), "genelist filter" (SigGeneList) and its match field (String). The
	 * builders only read this map, and setGeneListFilter is the one method here that writes to it
	 * after construction.
	 */
	Map<String,Object> optionsMap;
	
	/**
	 * Selects which builder sqlQueryForDataSetDescrs runs. The constructor sets LEFT_JOINS, and
	 * nothing in this class assigns another value afterwards.
	 */
	enum QueryStrategy {
		SPOT_GROUPING,
		LEFT_JOINS
	}
	/**
	 * When true, the join builder writes OUTER JOIN ... ON clauses. When false (the value set
	 * here), it lists each intensity table after a comma in FROM and puts the (+) outer-join
	 * conditions in the WHERE clause instead.
	 */
	boolean useAnsiJoinSyntax = false;
	QueryStrategy queryStrategy;
	/**
	 * SQL fragments added to the WHERE clause, each wrapped as AND (...). Both builders read the
	 * list as it stands at build time, so text added here goes into the query verbatim and in the
	 * order it was added.
	 */
	public List<String> extraFilterConditions;
	/**
	 * Number of decimal places passed to ROUND in CALCMODE_DATABASE_FUNCTIONS expressions. Each
	 * build overwrites it with the "digits after decimals" option when that option is set. A value
	 * given through setCalculationRoundingPrecision therefore lasts only while that option is
	 * absent.
	 */
	public int calcRndPrec = 4;
	/**
	 * Decides whether log and ratio values are computed in SQL, left to post-processing codes, or
	 * written as text formulas. The field is public, so callers can assign it directly and bypass
	 * the check in setCalculationMode.
	 */
	public int calcMode = CALCMODE_DATABASE_FUNCTIONS;
	
	
	/**
	 * Used by the dialog as the digits spinner's starting value and as the fallback when the
	 * default options carry no digit count. The builders themselves rely on calcRndPrec instead.
	 */
	public static final int DEFAULT_CALCULATION_ROUNDING_PRECISION = 4;
	public static final int CALCMODE_DATABASE_FUNCTIONS = 0;
	public static final int CALCMODE_POSTPROCESS_CODES = 1; 
	public static final int CALCMODE_SYMBOLIC = 2; 
	
	
		
	
	/**
	 * The options are copied into a new HashMap, so later puts and removes on the caller's map do
	 * not reach this factory; the option values themselves are shared, not copied. A null map
	 * gives an empty one, in which every isOptionOn check is false and every getOption returns
	 * null.
	 */
	public WideDataSQLFactory(Map<String,Object> options) {
    	if(options != null)
    		optionsMap = new HashMap<String, Object>(options);
    	else
    		optionsMap = new HashMap<String, Object>();
    	calcMode = CALCMODE_DATABASE_FUNCTIONS;
    	queryStrategy = QueryStrategy.LEFT_JOINS;
    	extraFilterConditions = new ArrayList<String>();		
	}
	
	// Builds the query using the configured query strategy
	public PostProcessedSQL sqlQueryForDataSetDescrs(List<DbDataSetDescr> db_dset_descrs) throws MixedArrayTypesException {
		
		// Any strategy other than SPOT_GROUPING falls through to the join builder. Both builders
		// return a PostProcessedSQL built from the query text and the ordered field specs.
		if(queryStrategy == QueryStrategy.SPOT_GROUPING)
			return spotGroupingQueryForDataSetDescrs(db_dset_descrs);
		else
			return joinQueryForDataSetDescrs(db_dset_descrs);			
	}
	/**
	 * Produces the same columns as the join builder but reads each intensity table only once.
	 * Every dataset field becomes MAX(CASE WHEN <id column> = <dataset id> THEN <expr> END) inside
	 * an inline view grouped by spotid. There is one view for raw data (alias r) and one for
	 * normalized data (alias n), and each is LEFT JOINed to Spot s. Field expressions therefore
	 * use bare column names such as intensity1 rather than table aliases. A null or empty list
	 * raises IllegalArgumentException, and a dataset with a different array type raises
	 * MixedArrayTypesException.
	 */
	public PostProcessedSQL spotGroupingQueryForDataSetDescrs(List<DbDataSetDescr> db_dset_descrs) throws MixedArrayTypesException {
		
    	// This query construction style avoids massive left-joins in favor of an approach that groups each
    	// intensity table by spotid in an in-line view, which is then joined to the Spot view
		
		if(db_dset_descrs == null || db_dset_descrs.size() == 0) {
			throw new IllegalArgumentException("Datasets are required.");
		}
		// Sorting fixes the order in which datasets are visited, and that is the order columns
		// keep inside a group when original ordering is honoured. The first sorted dataset's array
		// type becomes the type every other dataset must match, and it is also the value used in
		// the Spot filter.
		db_dset_descrs = ListUtilities.toSortedList(db_dset_descrs);		
		String array_type = db_dset_descrs.get(0).arrayType();
		
		
		// Range partitioning options, currently disabled
		boolean rawdataid_range_partitioning = false;
		boolean normdataid_range_partitioning = false;
		boolean inttables_spotid_range_partitioning = false;
		boolean spottable_spotid_range_partitioning = false;
		
		// While every partitioning flag is false, these pairs stay null and none of the BETWEEN
		// clauses below is written. Each BETWEEN branch reads its pair directly, so any flag
		// switched on needs its matching pair to be non-null by the time the query text is built.
		Pair<Long,Long> minmax_raw_ids = rawdataid_range_partitioning ? 
				getMinMaxDatasetIds(db_dset_descrs, 0) : null;
		Pair<Long,Long> minmax_normd_ids  = normdataid_range_partitioning ?
				getMinMaxDatasetIds(db_dset_descrs, 1) : null;
		Pair<Long,Long> spotids_minmax = null; // only needed if spot id range partitioning is enabled
		
		

		// Column group ranks; these prefixes determine the order of the column groups
		String ratio_group_rank = "10";
		String ch_group_rank = "20";
		String bg_group_rank = "30";
		String aval_group_rank = "40";
		String pixelstats_group_rank = "80";
		String flag_group_rank = "90";
		
		// Maps each column-group key to the specs collected for it, in the order they were added.
		// A HashMap keeps no key order, so the key sort in the field-spec ordering method is what
		// fixes the final column layout.
		Map<String,List<SelectFieldSpec>> col_group_to_field_specs = new HashMap<String,List<SelectFieldSpec>>();
		
		// Select the options to include, and gene list filter (if any)
    	Set<String> include_opts = new HashSet<String>();
    	// Only option names added to this set reach the per-dataset loop. Because it is a HashSet,
    	// the loop visits them in no guaranteed order, and the later grouping and sorting decide
    	// where the resulting columns appear.
    	if(isOptionOn("include int"))  include_opts.add("include int");
    	if(isOptionOn("include log int")) include_opts.add("include log int");
    	if(isOptionOn("include ratios"))  include_opts.add("include ratios");
    	if(isOptionOn("include log ratios"))  include_opts.add("include log ratios");
    	if(isOptionOn("include sep bgs")) include_opts.add("include sep bgs");
    	if(isOptionOn("include flag"))  	include_opts.add("include flag");
    	if(isOptionOn("include orig flag string")) include_opts.add("include orig flag string");
    	if(isOptionOn("include spot pixel stats")) include_opts.add("include spot pixel stats");
    	if(isOptionOn("include avg spot intensities")) include_opts.add("include avg spot intensities");
    	if(isOptionOn("include probe pvals")) include_opts.add("include probe pvals");
    	
    	// A gene-list filter without a match field is rejected before any SQL is built. The match
    	// field names the Spot column that the subquery compares against the list, and it is
    	// inserted into the query text unchanged.
    	SigGeneList gl_filter = (SigGeneList)getOption("genelist filter");
    	String gl_filter_matchfield = (String) getOption("genelist filter match field");
    	if(gl_filter != null) 
    		if(gl_filter_matchfield == null)
    			throw new IllegalArgumentException("No match field specified for the gene list filter"); 
    	
    	    	
    	// Background subtraction toggles
    	boolean sub_bg_in_ints = isOptionOn("sub bgs in int");
    	boolean sub_bg_in_log_ints = isOptionOn("sub bgs in log int");
    	boolean sub_bg_in_ratios = isOptionOn("sub bgs in ratios");
    	boolean sub_bg_in_log_ratios = isOptionOn("sub bgs in log ratios");
    	
    	
    	// Some miscellaneous options
    	boolean dont_drop_bg_if_absent = isOptionOn("don't drop bg column(s) if no background present"); 
    	boolean dont_drop_int2_for_1ch_data = isOptionOn("don't omit int 2 because dataset is single channel"); 
    	boolean dont_drop_bg2_for_1ch_data = isOptionOn("don't omit bg 2 because dataset is single channel"); 
    	boolean label_calc_in_eval_col_names = isOptionOn("label calculation in expr val col names");
    	boolean samples_in_eval_col_names = isOptionOn("samples in expr val col names");    	
    	boolean exclude_negatively_flagged_spots = isOptionOn("exclude neg nctr flagged data");
    	// The cast requires the option to hold an Integer. When the option is present, it
    	// overwrites the calcRndPrec field itself, so the value persists into later builds on this
    	// factory.
    	Integer digs_after_dec  = (Integer)getOption("digits after decimals");
    	if(digs_after_dec != null) calcRndPrec = digs_after_dec;    	
    	// Ratio styles keep a fixed order: ch1/ch2 comes before ch2/ch1. With neither option on,
    	// no ratio columns are produced even when ratios or log ratios are included.
    	List<String> ratio_styles = new ArrayList<String>();
    	if(isOptionOn("(ch1/ch2)"))  ratio_styles.add("(ch1/ch2)");
    	if(isOptionOn("(ch2/ch1)"))  ratio_styles.add("(ch2/ch1)");    	
    	// Only honoured for sample and label grouping. The field-spec ordering method re-sorts the
    	// groups of dataset-mode output regardless of this flag.
    	boolean maintain_original_dset_ordering = isOptionOn("orig dset order");
    	
    	// Sample grouping wins over label grouping when both flags are on, and with neither flag
    	// the columns are grouped per dataset. The mode is held as one of these three string
    	// literals and later compared with ==, which matches because the same literals are
    	// interned by Java and used throughout.
    	String col_grouping_mode = isOptionOn("group cols by sample calc") ? "group cols by sample calc" 
    			 : isOptionOn("group cols by label calc") ? "group cols by label calc" : "group cols by dataset";
    	// Example: base "10" gives log_str "log10", used in column names and symbolic text, and
    	// open_log "log(10,", used in SQL. Base "e" gives "ln" and "ln(". No base at all defaults
    	// to 2, giving "log2" and "log(2,". Any other string is inserted as given.
    	String log_base_str = (String) getOption("log base"); 
    	if(log_base_str == null) log_base_str = "2";
    	String log_str = log_base_str.equals("e")  ? "ln" : "log"+log_base_str;
    	String open_log = log_base_str.equals("e") ? "ln(" : "log("+log_base_str+",";
    	
    	
    	// Each dataset adds its specs to the shared group map. No SQL text for the query itself is
    	// produced until after this loop ends.
    	for(DbDataSetDescr dset : db_dset_descrs) {    		
    		
    		// Every dataset must share the first dataset's array type, because the query filters
    		// Spot rows by that single type.
    		if(! dset.arrayType().equals(array_type)) {
    			throw new MixedArrayTypesException("At least one dataset does not have the expected common arraytype \""+array_type+"\"");
    		}    		    		    		
    		// The identifier text (hyb name and optional descriptions) starts every column name
    		// for this dataset. In dataset grouping mode it is also the group key itself, so two
    		// datasets with identical identifier text share one group.
    		String dataset_id_txt = getDataSetIdentifierText(dset);
    		boolean bg_present = dset.hasBackground();
    		boolean ch2_present = dset.numChannels() >= 2;
    		
    		// Option names are compared with ==. That matches only because every element of
    		// include_opts is one of the literal strings used here, which Java interns; an equal
    		// name built at run time would match no branch.
    		for(String output_opt : include_opts) {
    
    			if(output_opt == "include int" || output_opt == "include log int") { // -----------------INTENSITIES---------------------------------------    				    			
    				
    				boolean log_ints = output_opt == "include log int";

    				// Example: with "include log int" on, "sub bgs in log int" on and a dataset
    				// that has background, sub_bg is true. If the dataset has no background,
    				// sub_bg is false whatever the toggles say.
    				boolean sub_bg = bg_present && ((output_opt == "include int" && sub_bg_in_ints) 
    								|| (output_opt == "include log int" && sub_bg_in_log_ints));
    				
    				// With background subtraction the column expression becomes a difference, for
    				// example "intensity1-background1". That text is placed unaltered inside the
    				// CASE, ROUND and log calls below, where SQL's operator precedence evaluates
    				// the subtraction before the comparison.
    				String ch1 = "intensity1" + (sub_bg ?  "-background1" : "");
    				
    		    	// Intensity #1, with background subtraction if selected
    		    	String col_group = col_grouping_mode == "group cols by label calc" ? ch_group_rank+(log_ints ? log_str+" ":"")+dset.label1Name() : 
    					col_grouping_mode == "group cols by sample calc" ? ch_group_rank+(log_ints ? log_str+" ":"")+dset.sample1Name() : dataset_id_txt;   		    	

    		    	// This is the get-or-create pattern: the assignment inside put both stores the
    		    	// new list and binds it to the local variable. The add that follows therefore
    		    	// always has a list, and every later block repeats the same pattern.
    		    	List<SelectFieldSpec> cols_in_group = col_group_to_field_specs.get(col_group);
    		    	if(cols_in_group == null) 
    		    		col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());
    		    	
    		    	// Example: a log intensity with subtraction, label "Cy5" and sample "S1", with
    		    	// both naming options on, gives the column name "{H1} log2 Cy5-bg [S1]" when
    		    	// the dataset identifier text is "{H1}".
    		    	String maybe_label_calc = label_calc_in_eval_col_names ? " "+(log_ints ? log_str+" ":"")+dset.label1Name()+((sub_bg) ? "-bg" : "") : ""; 
    		    	String maybe_sample = samples_in_eval_col_names ? " ["+dset.sample1Name()+"]" : "";
    		    	String ch1_col_name = dataset_id_txt+maybe_label_calc+maybe_sample;
    		    	// Plain intensities and POSTPROCESS_CODES mode keep the raw expression. In
    		    	// database mode, a base-2 log with precision 4 becomes "(CASE WHEN intensity1
    		    	// > 0 THEN ROUND(log(2,intensity1),4) ELSE NULL END)", so non-positive values
    		    	// give NULL instead of an SQL error. In symbolic mode the result is the text
    		    	// "log2(" || TO_CHAR(intensity1,'TM') || ")".
    		    	String ch1_sel_expr = !log_ints || calcMode == CALCMODE_POSTPROCESS_CODES ? ch1 :
    		    			calcMode == CALCMODE_DATABASE_FUNCTIONS ? 
    		    					"(CASE WHEN " + ch1 + " > 0 THEN ROUND("+open_log+ch1+")," +calcRndPrec+") ELSE NULL END)" : 
    		    						"'"+log_str+"(' || TO_CHAR("+ch1+",'TM') || ')'";

    		    	// In POSTPROCESS_CODES mode the log is left to the client: the value is
    		    	// returned raw and tagged with a single APPLY_LOG code. For every other case
    		    	// the code list is null.
    		    	List<PostProcessedSQL.PostProcessingCode> post_processing = 
    		    		log_ints && calcMode == CALCMODE_POSTPROCESS_CODES ? 
    		    				Collections.singletonList(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG) : null;
    		    	
    		    	// Channel number 1 marks this spec as the dataset's channel-1 value. Ratio,
    		    	// A-value, flag and p-value specs pass null, because they belong to no single
    		    	// channel.
    		    	cols_in_group.add(new SelectFieldSpec(ch1_sel_expr,ch1_col_name,dset,post_processing, 
    		    					ExprDataColDescr.ColumnCategory.EXPR_DATA,1));
    		    	
    		    	// For a single-channel dataset the second intensity column is left out, unless
    		    	// the option forces it. In that case the column is kept so layouts line up,
    		    	// and it is filled with NULL.
    		    	if(ch2_present || dont_drop_int2_for_1ch_data) {

    		    		String ch2 = "intensity2" + (sub_bg ?  "-background2" : "");

    		    		// Intensity #2, with background subtraction if selected
    		    		String col_group1 = col_grouping_mode == "group cols by label calc" ? ch_group_rank+(log_ints ? log_str+" ":"")+dset.label2Name() :
    		        		col_grouping_mode == "group cols by sample calc" ? ch_group_rank+(log_ints ? log_str+" ":"")+dset.sample2Name() : dataset_id_txt;

    		    		List<SelectFieldSpec> cols_in_group1 = col_group_to_field_specs.get(col_group1);
            	    	if(cols_in_group1 == null) 
            	    		col_group_to_field_specs.put(col_group1,cols_in_group1 = new ArrayList<SelectFieldSpec>());
            	    	
            	    	String maybe_label_calc1 = label_calc_in_eval_col_names ? " "+(log_ints ? log_str+" ":"")+dset.label2Name()+((sub_bg) ? "-bg" : "") : ""; 
            	    	String maybe_sample1 = samples_in_eval_col_names ? " ["+dset.sample2Name()+"]" : "";
            	    	String ch2_col_name = dataset_id_txt+maybe_label_calc1+maybe_sample1;
            	    	    	    	
            	    	String ch2_sel_expr;
            	    	// A forced second-channel column on single-channel data selects a literal
            	    	// NULL, so it never refers to a second channel the dataset does not have.
            	    	if(!ch2_present) {
            	    		ch2_sel_expr = "NULL";
            	    	} else {
            	    		ch2_sel_expr = !log_ints || calcMode == CALCMODE_POSTPROCESS_CODES ? ch2 :
    		    				calcMode == CALCMODE_DATABASE_FUNCTIONS ? 
    		    					"(CASE WHEN " + ch2 + " > 0 THEN ROUND("+open_log+ch2+")," +calcRndPrec+") ELSE NULL END)" : 
    		    						"'"+log_str+"(' || TO_CHAR("+ch2+",'TM') || ')'";            	    		
            	    	}

            	    	List<PostProcessedSQL.PostProcessingCode> post_processing1 = 
    		    			log_ints && calcMode == CALCMODE_POSTPROCESS_CODES ? 
    		    					Collections.singletonList(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG) : null;
        	    	
            	    	cols_in_group1.add(new SelectFieldSpec(ch2_sel_expr,ch2_col_name,dset,post_processing1, 
    		    
            	    							ExprDataColDescr.ColumnCategory.EXPR_DATA,2));
    		    	}
    		    }  else if(output_opt == "include avg spot intensities") {  	    		// -----------------AVG SPOT INTENSITIES---------------------------------------
    		    	// With two channels the A-value is the average of both channels, otherwise it is the channel 1 intensity
    		    	
    		    	boolean sub_bg = bg_present && (isOptionOn("sub bgs in avg spot intensities"));
    		    	
    		    	// Outside dataset mode, every dataset's A-value lands in one shared group
    		    	// "40\t A". In dataset mode it joins that dataset's own group.
    		    	String aval_col_group = (col_grouping_mode == "group cols by dataset") ? dataset_id_txt 
    		    				: aval_group_rank+"\t"+" A";
    		    	
    		    	List<SelectFieldSpec> aval_cols_in_group = col_group_to_field_specs.get(aval_col_group);
    		    	if(aval_cols_in_group == null) 
    		    		col_group_to_field_specs.put(aval_col_group,aval_cols_in_group = new ArrayList<SelectFieldSpec>());
    		    	
    		    	String ch1 = "intensity1" + (sub_bg ?  "-background1" : "");
    				String aval_sel_expr;
    				// Example: a two-channel dataset with subtraction gives
    				// "(intensity1-background1 + intensity2-background2)/2". This value is neither
    				// rounded nor logged in any calculation mode, and it carries no
    				// post-processing codes.
    				if(ch2_present) {
    					String ch2 = "intensity2" + (sub_bg ?  "-background2" : "");
    					aval_sel_expr = "("+ch1+" + "+ch2+")/2";
    				} else {
    					aval_sel_expr = ch1;
    				}
    				aval_cols_in_group.add(new SelectFieldSpec(aval_sel_expr, dataset_id_txt+" "+
    								"Avg Ch"+(sub_bg ? "-bg" : "")+" Val",dset,null,ExprDataColDescr.ColumnCategory.OTHER,null));
    		    } else if(ch2_present && (output_opt == "include ratios" || output_opt == "include log ratios")) {  // -----------------RATIOS--------------------------------------    		    				
    		    
    		    	
    		    	
    		    	// Each selected style adds one column. With both styles on, a two-channel
    		    	// dataset gets a ch1/ch2 column and then a ch2/ch1 column. Single-channel
    		    	// datasets never reach this branch, because of the ch2_present test.
    		    	for(String ratio_style : ratio_styles) {
    		    					
    		    		boolean log_ratios = output_opt == "include log ratios";
    		    		boolean sub_bg = bg_present && ((output_opt == "include ratios" && sub_bg_in_ratios) 
    		    						|| (output_opt == "include log ratios" && sub_bg_in_log_ratios));
    		    		
    		    		StringBuilder ratio_expr_buf = new StringBuilder();		    			
    		    		String ch1 = "intensity1" + (sub_bg ?  "-background1" : "");
    		    		String ch2 = "intensity2" + (sub_bg ?  "-background2" : "");

    		    		// The style string picks the numerator and denominator expressions, and
    		    		// the channel numbers used below to fetch their label and sample names.
    		    		// Example: "(ch2/ch1)" gives numerator intensity2 and denominator
    		    		// intensity1.
    		    		String num_ch = ratio_style == "(ch1/ch2)" ? ch1 : ch2;
    		    		int num_chnum = ratio_style == "(ch1/ch2)" ? 1 : 2;
    		    		String den_ch = ratio_style == "(ch1/ch2)" ? ch2 : ch1;
    		    		int den_chnum = ratio_style == "(ch1/ch2)" ? 2 : 1;
        		    	// Example: label grouping of a ch1/ch2 log ratio with labels Cy5 and Cy3
        		    	// gives the key "10log2 Cy5/Cy3". The rank "10" places every ratio group
        		    	// ahead of the intensity groups.
        		    	String col_group = col_grouping_mode == "group cols by label calc" ? ratio_group_rank+(log_ratios ? log_str+" ":"")
        		    					+dset.labelName(num_chnum) + "/" + dset.labelName(den_chnum) : 
        		    					
    		    						(col_grouping_mode == "group cols by sample calc" ? ratio_group_rank+(log_ratios ? log_str+" ":"")
    		    								+dset.sampleName(num_chnum) + "/" + dset.sampleName(den_chnum) : dataset_id_txt);			

        		    	List<SelectFieldSpec> cols_in_group = col_group_to_field_specs.get(col_group);
        		    	if(cols_in_group == null) 
        		    		col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());
        		
        		    	List<PostProcessedSQL.PostProcessingCode> post_processing = null;
        		    	// The two text modes share the formula body. In POSTPROCESS_CODES mode the
        		    	// query returns "TO_CHAR(intensity1,'TM')||'/'||TO_CHAR(intensity2,'TM')",
        		    	// tagged with PARSE_PERFORM_RATIO and, for log ratios, with APPLY_LOG
        		    	// after it, so the client divides first and then takes the log.
        		    	if(calcMode == CALCMODE_POSTPROCESS_CODES || calcMode == CALCMODE_SYMBOLIC) {
        		    		
	        				
	        				if(calcMode == CALCMODE_POSTPROCESS_CODES) {
	        					post_processing = new ArrayList<PostProcessedSQL.PostProcessingCode>();
		    		    		post_processing.add(PostProcessedSQL.PostProcessingCode.POSTPROCESS_PARSE_PERFORM_RATIO);
		    		    		if(log_ratios)
		    		    			post_processing.add(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG);
	        				} else if(log_ratios) {	    				
		        				// In symbolic mode a log ratio is wrapped in the log name. With
		        				// base 2 the final text reads
		        				// 'log2('||TO_CHAR(num,'TM')||'/'||TO_CHAR(den,'TM')||')', and the
		        				// closing parenthesis is appended a few lines below.
		        				ratio_expr_buf.append('\'');
		        				ratio_expr_buf.append(log_str);
		        				ratio_expr_buf.append("('||");	        				
	        				}
	        				ratio_expr_buf.append("TO_CHAR(");
	        				ratio_expr_buf.append(num_ch);
	        				ratio_expr_buf.append(",'TM')");
	        				ratio_expr_buf.append("||'/'||");
	        				ratio_expr_buf.append("TO_CHAR(");
	        				ratio_expr_buf.append(den_ch);
	        				ratio_expr_buf.append(",'TM')");
	        				if(calcMode == CALCMODE_SYMBOLIC && log_ratios) {
	        					ratio_expr_buf.append("||')'");
	        				}
	    		    		
						} else if(calcMode == CALCMODE_DATABASE_FUNCTIONS) {
							
							// A log ratio needs both operands to be positive, because the log of a
							// non-positive ratio is undefined. A plain ratio only needs a positive
							// denominator, which excludes division by zero. Rows that fail the
							// test yield NULL.
							if(log_ratios)
		    		    		ratio_expr_buf.append("(CASE WHEN "+num_ch+" > 0 AND "+den_ch+ " > 0 THEN "); // if not log ratios, no numerator check necessary
		    		    	else
		    		    		ratio_expr_buf.append("(CASE WHEN "+den_ch+ " > 0 THEN ");
	    		    			    		    		
							// Worked result with a base-2 log ratio, ch1/ch2 and precision 4:
							// "(CASE WHEN intensity1 > 0 AND intensity2 > 0 THEN
							// ROUND(log(2,(intensity1)/(intensity2)),4) ELSE NULL END)". The
							// parentheses around each operand keep a subtracted background from
							// splitting the division.
							ratio_expr_buf.append("ROUND(");
							if(log_ratios)
								ratio_expr_buf.append(open_log);
							ratio_expr_buf.append('(');
							ratio_expr_buf.append(num_ch);
							ratio_expr_buf.append(')');
														
							ratio_expr_buf.append("/");
							
							ratio_expr_buf.append('(');
							ratio_expr_buf.append(den_ch);
							ratio_expr_buf.append(')');

							if(log_ratios)
								ratio_expr_buf.append(")");
							ratio_expr_buf.append(","+calcRndPrec+")");
							
							ratio_expr_buf.append(" ELSE NULL END)");							
						}

    		    		String ratio_sel_expr = ratio_expr_buf.toString();
		    		
    		    		// Display names follow the same numerator and denominator swap as the
    		    		// expressions, so a ch2/ch1 column is labelled with label2 over label1.
    		    		String num_label = ratio_style == "(ch1/ch2)" ? dset.label1Name() : dset.label2Name();
    		    		String den_label = ratio_style == "(ch1/ch2)" ? dset.label2Name() : dset.label1Name();
    		    		String num_sample = ratio_style == "(ch1/ch2)" ? dset.sample1Name() : dset.sample2Name();
    		    		String den_sample = ratio_style == "(ch1/ch2)" ? dset.sample2Name() : dset.sample1Name();
    		    		
            	    	// Example: a log ratio with subtraction, labels Cy5 and Cy3, and samples A
            	    	// and B, gives " log2 (Cy5-bg)/(Cy3-bg) [A|B]" after the identifier. A
            	    	// slash appears in the name only when label calculations are named, and
            	    	// the dataset-mode ordering relies on that slash to put ratios first.
            	    	String maybe_label_calc = label_calc_in_eval_col_names ? " "+(log_ratios ? log_str+" ":"")+(sub_bg ? "(" : "")+num_label+(sub_bg ? "-bg)" : "") + "/" + (sub_bg ? "(" : "")
            	    							+den_label+(sub_bg ? "-bg)" : "") : ""; 
            	    	String maybe_sample = samples_in_eval_col_names ? " ["+num_sample+"|"+den_sample+"]" : "";            	    	
            	    	String ratio_col_name = dataset_id_txt+maybe_label_calc+maybe_sample;
            	    	
            	    	cols_in_group.add(new SelectFieldSpec(ratio_sel_expr,ratio_col_name,dset,post_processing,
            	    																ExprDataColDescr.ColumnCategory.EXPR_DATA,null));

    		    	}
    		    } else {
    		    	
    		    	// Background columns come only from datasets with background, unless the
    		    	// option forces them. In the forced case, each column selects NULL rather than
    		    	// a background value.
    		    	if(output_opt == "include sep bgs" && (bg_present || dont_drop_bg_if_absent)) { 
	    		    	
	    		    	// Background columns, one per channel
	    		        
	    		    	String ch1bg_col_group = col_grouping_mode == "group cols by label calc" ? bg_group_rank+dset.label1Name()+"\t bg" : 
	    		    								col_grouping_mode == "group cols by sample calc" ? bg_group_rank +dset.sample1Name()+"\t bg" : dataset_id_txt;

	        	    	List<SelectFieldSpec> ch1bg_cols_in_group = col_group_to_field_specs.get(ch1bg_col_group);
	        	    	if(ch1bg_cols_in_group == null) 
	        	    		col_group_to_field_specs.put(ch1bg_col_group,ch1bg_cols_in_group = new ArrayList<SelectFieldSpec>());
	    		    	
	    		    	// Select fields
	    	    	    String ch1bg_col_name = dataset_id_txt+" "+dset.label1Name()+
	    					    							" BGnd [" + dset.sample1Name()+"]";
	    		    	// The channel-1 name is built even for a forced NULL column, so output
	    		    	// from datasets with and without background keeps the same naming pattern.
	    		    	String ch1_bg_sel_expr = bg_present ? "background1" : "NULL";
	    		    	ch1bg_cols_in_group.add(new SelectFieldSpec(ch1_bg_sel_expr,ch1bg_col_name,dset,null,
	    								ExprDataColDescr.ColumnCategory.OTHER,1));
	
	    		    	if(ch2_present || dont_drop_bg2_for_1ch_data) {
	    		    		
	    		    		String ch2bg_col_group = col_grouping_mode == "group cols by label calc" ? bg_group_rank+dset.label2Name()+"\t bg" : 
	    		    			col_grouping_mode == "group cols by sample calc" ? bg_group_rank+dset.sample2Name()+"\t bg" : dataset_id_txt;
	    		    		
	        	    		List<SelectFieldSpec> ch2bg_cols_in_group = col_group_to_field_specs.get(ch2bg_col_group);
	        		    	if(ch2bg_cols_in_group == null) 		
	        		    		col_group_to_field_specs.put(ch2bg_col_group,ch2bg_cols_in_group = new ArrayList<SelectFieldSpec>());
	                   		    		
	    	    	    	String ch2bg_col_name = dataset_id_txt+" "+dset.label2Name()+
    							" BGnd [" + dset.sample2Name()+"]";
	    	    	    	// Both conditions are needed: a forced column on single-channel data,
	    	    	    	// or on data without background, selects NULL.
	    	    	    	String ch2_bg_sel_expr = ch2_present && bg_present ? "background2" : "NULL";
	    		    		ch2bg_cols_in_group.add(new SelectFieldSpec(ch2_bg_sel_expr,ch2bg_col_name,dset,null,
	    		    								ExprDataColDescr.ColumnCategory.OTHER,2));
	    		    	}     		    			    		
    		        } else if(output_opt == "include flag") { // -----------------FLAGS---------------------------------------    		    				
    		        	
    		        	// Outside dataset mode, every dataset's flag lands in one group "90\t
    		        	// flag", which sorts to the end of the column list.
    		        	String flag_col_group = col_grouping_mode == "group cols by dataset" ? dataset_id_txt : flag_group_rank+"\t flag";
    		        	
    		        	List<SelectFieldSpec> flag_cols_in_group = col_group_to_field_specs.get(flag_col_group);
        		    	if(flag_cols_in_group == null) 
        		    		col_group_to_field_specs.put(flag_col_group,flag_cols_in_group = new ArrayList<SelectFieldSpec>());
        		
	    	    	  	// The integer flag column is tagged FLAG_NCTR, and isFlagColumn reports it
	    	    	  	// as a flag.
	    	    	  	flag_cols_in_group.add(new SelectFieldSpec("flag",dataset_id_txt+" Flag",dset,null,
								ExprDataColDescr.ColumnCategory.FLAG_NCTR,null));
	    	    	    
    		        } else if(output_opt == "include orig flag string") { // -----------------ORIG-FLAGS---------------------------------------    		    				
    		    	  
    		        	String flag_col_group = col_grouping_mode == "group cols by dataset" ? dataset_id_txt : flag_group_rank+"\t flag orig";
    		        	
    		        	List<SelectFieldSpec> flag_cols_in_group = col_group_to_field_specs.get(flag_col_group);
        		    	if(flag_cols_in_group == null) 
        		    		col_group_to_field_specs.put(flag_col_group,flag_cols_in_group = new ArrayList<SelectFieldSpec>());
        		    	
        		    	// The original flag text is tagged FLAG_MFR, so isFlagColumn treats it as
        		    	// a flag column too.
        		    	flag_cols_in_group.add(new SelectFieldSpec("flag_orig",dataset_id_txt+" Original Flag",dset,null,
        		    																ExprDataColDescr.ColumnCategory.FLAG_MFR,null));	
    		    	      	        	
    		        } else if(output_opt == "include probe pvals" && dset.dataType() == 0) {    // -----------------PROBE PVALS---------------------------------------    		    		
    		        	
    		        	// Only raw datasets (dataType 0) reach this branch. Normalized datasets
    		        	// get no p-value column, and nothing is added in their place.
    		        	String probepval_col_group = col_grouping_mode == "group cols by dataset" ? dataset_id_txt : pixelstats_group_rank+"\t probe pval";
    		        	
    		        	List<SelectFieldSpec> probepval_cols_in_group = col_group_to_field_specs.get(probepval_col_group);
    		        	if(probepval_cols_in_group == null) 
    		        		col_group_to_field_specs.put(probepval_col_group,probepval_cols_in_group = new ArrayList<SelectFieldSpec>());    		        	
    		        	
    		        	probepval_cols_in_group.add(new SelectFieldSpec("pvalue",dataset_id_txt+" Probe PValue",dset,null,
    	    	    																ExprDataColDescr.ColumnCategory.OTHER,null));
    		    	      	        	
    				} else if(output_opt == "include spot pixel stats" && dset.dataType() == 0) { // -----------------SPOT PIXEL STATS---------------------------------------
    					// note: no normalized datasets can provide these so the data type check prevents the empty columns
    					// (columns that would be empty)
    					
    						// First column will simply be the number of pixels detected
    					List<SelectFieldSpec> cols_in_group = null;    			    					
    					String col_group = null;
    					
    					// The pixel count has no channel, so outside dataset mode every dataset
    					// shares a single "80\t pixels detected" group, while the per-channel
    					// statistics below get one group per label or sample.
    					col_group = col_grouping_mode == "group cols by dataset" ? dataset_id_txt : pixelstats_group_rank+"\t pixels detected";    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("total_pixels",
    								dataset_id_txt+" "+" Pixels Detected",dset,null,ExprDataColDescr.ColumnCategory.OTHER,null));    					
    					    					    					
    					// Each statistic below repeats one pattern: pick the key, get or create
    					// the group, add the spec. The keys differ in their suffix, so for example
    					// "80Cy5\t pixels mean" and "80Cy5\t pixels sd" form separate groups that
    					// sort next to each other.
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+dset.label1Name()+"\t pixels mean" : 
    						    	col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset.sample1Name()+"\t pixels mean" : dataset_id_txt;    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("channel1_pixels_mean",
    								dataset_id_txt+" "+dset.label1Name()+" ["+dset.sample1Name()+"] Pixels Mean",dset,null,
    								ExprDataColDescr.ColumnCategory.OTHER,1));    					    					
    					    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+dset.label1Name()+"\t pixels sd" : 
		    							  (col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset.sample1Name()+"\t pixels sd" : dataset_id_txt);
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("channel1_pixels_sd",
    								dataset_id_txt+" "+dset.label1Name()+" ["+dset.sample1Name()+"] Pixels SD",dset,null,
    								ExprDataColDescr.ColumnCategory.OTHER,1));    					
    					    					    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+dset.label1Name()+"\t pixels % sat" : 
    						(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset.sample1Name()+"\t pixels % sat" : 
    							dataset_id_txt);
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("channel1_pixels_pct_sat",
    								dataset_id_txt+" "+
    								dset.label1Name()+" ["+dset.sample1Name()+"] Pixels % Saturated",dset,null,ExprDataColDescr.ColumnCategory.OTHER,1));

    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank
    								+dset.label1Name()+"\t pixels % > BGnd+1SD" : 
    									(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank
    									+dset.sample1Name()+"\t pixels % > BGnd+1SD" : dataset_id_txt);
    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("channel1_pixels_pct_bgplus1sd",
    							dataset_id_txt+" "+dset.label1Name()+" ["+dset.sample1Name()+"] Pixels % > BGnd+1SD",dset,null,
    							ExprDataColDescr.ColumnCategory.OTHER,1));

    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank
    								+dset.label1Name()+"\t BGnd Pixels Mean" : 
    									(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+
    									dset.sample1Name()+"\t BGnd Pixels Mean" : dataset_id_txt);    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("background1_pixels_mean",
    								dataset_id_txt+" "+dset.label1Name()+" ["+dset.sample1Name()+"] BGnd Pixels Mean",dset,null,
    								ExprDataColDescr.ColumnCategory.OTHER,1));    					    					
    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank
    								+dset.label1Name()+"\t BGnd Pixels SD" : 
    									(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank
    									+dset.sample1Name()+"\t BGnd Pixels SD" : dataset_id_txt);    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("background1_pixels_sd",
    								dataset_id_txt+" "+dset.label1Name()+" ["+dset.sample1Name()+"] BGnd Pixels SD",dset,null,
    								ExprDataColDescr.ColumnCategory.OTHER,1));    
    										    					    					
    					// Channel-2 pixel statistics are added only for datasets that actually
    					// have two channels; no option forces them for single-channel data.
    					if(ch2_present) {
    						
    						col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+
    									dset.label2Name()+"\t pixels mean" : 
    										col_grouping_mode == "group cols by sample calc" ? 
    												pixelstats_group_rank+
    												dset.sample2Name()+"\t pixels mean" : dataset_id_txt;
    				    					
									cols_in_group = col_group_to_field_specs.get(col_group);
									if(cols_in_group == null) 
										col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

									cols_in_group.add(new SelectFieldSpec("channel2_pixels_mean",
												dataset_id_txt+" "+dset.label2Name()+" ["+dset.sample2Name()+"] Pixels Mean",dset,null,
												ExprDataColDescr.ColumnCategory.OTHER,2));    
									

	    					col_group = col_grouping_mode == "group cols by label calc" ? 
    										pixelstats_group_rank+
    										dset.label2Name()+"\t pixels SD" : 
											col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+
    												dset.sample2Name()+"\t pixels SD" : dataset_id_txt;
	    					
	    					cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("channel2_pixels_sd",
    										dataset_id_txt+" "+dset.label2Name()+" ["+dset.sample2Name()+
    										"] Pixels SD",dset,null,ExprDataColDescr.ColumnCategory.OTHER,2));
							
							col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+
		    				dset.label2Name()+"\t pixels % Saturated" : 
		    					col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+
		    						dset.sample2Name()+"\t pixels % Saturated" : dataset_id_txt;
    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("channel2_pixels_pct_sat",
										dataset_id_txt+" "+
    										dset.label2Name()+" ["+dset.sample2Name()+"] Pixels % Saturated",dset,null,ExprDataColDescr.ColumnCategory.OTHER,2));

							col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+
		    					dset.label2Name()+"\t pixels % > BGnd+1SD" : 
		    						col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+
		    							dset.sample2Name()+"\t pixels % > BGnd+1SD" : dataset_id_txt;
    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("channel2_pixels_pct_bgplus1sd",
    										dataset_id_txt+" "+
    										dset.label2Name()+" ["+dset.sample2Name()+"] Pixels % > BGnd+1SD",dset,null,
    										ExprDataColDescr.ColumnCategory.OTHER,2));
    				
							col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+dset.label2Name()+"\t BGnd Pixels Mean" : 
		    					col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset.sample2Name()+"\t BGnd Pixels Mean" : 
		    						dataset_id_txt;    				    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("background2_pixels_mean",
    										dataset_id_txt+" "+dset.label2Name()+" ["+dset.sample2Name()+"]"+" BGnd Pixels Mean",dset, null,
    										ExprDataColDescr.ColumnCategory.OTHER,2));			    								

							col_group = col_grouping_mode == "group cols by label calc" ? 
									pixelstats_group_rank+dset.label2Name()+"\t BGnd Pixels SD" : 
		    					col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset.sample2Name()+"\t BGnd Pixels SD" : 
		    						dataset_id_txt;    				    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("background2_pixels_sd",
   										dataset_id_txt+" "+dset.label2Name()+" ["+dset.sample2Name()+"]"+" BGnd Pixels SD",dset,null,
   										ExprDataColDescr.ColumnCategory.OTHER,2));    
						}    					
    		        }
    		    }
                
    		}
    		
    	} // end of individual dataset analysis for loop

		// This second phase turns the ordered specs into SQL. Spot fields go straight into the
		// outer select. Each dataset field is added to its inline view under a generated alias,
		// and the outer select refers to it through that alias.
		StringBuilder main_sel_fields_buf = new StringBuilder();
		StringBuilder rawdata_sel_fields_buf = new StringBuilder();
		StringBuilder normdata_sel_fields_buf = new StringBuilder();
		
		// Sets collapse repeated ids, so a dataset with several columns still appears once in the
		// IN list of its view.
		Set<Long> raw_ids = new HashSet<Long>();
		Set<Long> norm_ids = new HashSet<Long>();
		String rawdata_inline_view_alias = "r";
		String normdata_inline_view_alias = "n";
		
		// The outer select refers to view columns as "r.fN" or "n.fN", and the spot fields as
		// "s.<name>".
		final String RAWDATA_IV_MAIN_SELECTFIELD_PREFIX = rawdata_inline_view_alias+".";
		final String NORMDATA_IV_MAIN_SELECTFIELD_PREFIX = normdata_inline_view_alias+".";
		
		int main_sel_fields_count = 0;
		
		// The analytics variant returns spot-field specs with bare names, because the "s." prefix
		// is added just below. The other variant already includes "s." and would give "s.s.<name>"
		// here.
		List<SelectFieldSpec> sel_field_specs = getAnalyticsFieldSpecsForSelectClause(col_group_to_field_specs,col_grouping_mode,maintain_original_dset_ordering);
		for(SelectFieldSpec sel_field_spec : sel_field_specs) {
			
			if(main_sel_fields_buf.length() > 0)
				main_sel_fields_buf.append(",");
			
			// A spec with no source dataset is a Spot column, read directly from Spot s.
			if(sel_field_spec.getSourceDataSetDescr() == null) {
				
				main_sel_fields_buf.append("s.");
				main_sel_fields_buf.append(sel_field_spec.getFieldExpr());
			} else {
				
				DbDataSetDescr dset = sel_field_spec.getSourceDataSetDescr();
				
				// Data type 0 means raw data, read from RawIntensity and keyed by arrayrawdataid.
				// Any other type is read from Intensity, keyed by normid.
				StringBuilder datatype_sel_fields_buf = (dset.dataType() == 0) ? rawdata_sel_fields_buf : normdata_sel_fields_buf;
				String intensity_table_key = (dset.dataType() == 0) ? "arrayrawdataid" : "normid";
				
				// Example: a raw dataset 12 intensity followed by a normalized dataset 34
				// intensity gives r as "spotid,MAX(CASE WHEN arrayrawdataid = 12 THEN intensity1
				// END) f1" and n as "spotid,MAX(CASE WHEN normid = 34 THEN intensity1 END) f2".
				// The outer select then lists "r.f1,n.f2". The counter runs across both views, so
				// every alias is unique.
				String field_alias = "f"+String.valueOf(++main_sel_fields_count);
				
				// The first field of each view is preceded by spotid, so the view exposes the
				// column that its LEFT JOIN ON clause compares with s.spotid.
				datatype_sel_fields_buf.append(datatype_sel_fields_buf.length() == 0 ? "spotid," : ",");
				// Within one spot's group, only the rows of the matching dataset give a non-NULL
				// CASE value, and MAX ignores NULLs. A dataset with one row per spot therefore
				// yields exactly that row's value, and a dataset with no row for the spot yields
				// NULL.
				datatype_sel_fields_buf.append("MAX(CASE WHEN ");
				datatype_sel_fields_buf.append(intensity_table_key);
				datatype_sel_fields_buf.append(" = ");
				datatype_sel_fields_buf.append(String.valueOf(dset.dataId()));
				datatype_sel_fields_buf.append(" THEN ");
				datatype_sel_fields_buf.append(sel_field_spec.getFieldExpr());
				datatype_sel_fields_buf.append(" END) ");
				datatype_sel_fields_buf.append(field_alias);
				datatype_sel_fields_buf.append('\n');
				
				// use a per-table prefix for the main select clause
				main_sel_fields_buf.append((dset.dataType() == 0) ? RAWDATA_IV_MAIN_SELECTFIELD_PREFIX : NORMDATA_IV_MAIN_SELECTFIELD_PREFIX);
				main_sel_fields_buf.append(field_alias);				
				
				if(dset.dataType() == 0) {
					
					raw_ids.add(dset.dataId());
				} else  {
					
					norm_ids.add(dset.dataId());
				}
			}
		}
		
		// The view is built only when at least one raw field was selected; otherwise it stays null
		// and no join is added. With the flag option on, rows with negative flags are dropped
		// inside the view before grouping, so the spot still appears through the LEFT JOIN but has
		// NULLs for that dataset.
		String rawdata_qry = raw_ids.size() > 0 ? "SELECT "+rawdata_sel_fields_buf.toString()+"FROM RawIntensity\n" +
				"WHERE ("+SQLUtils.sqlInList("arrayrawdataid",raw_ids)+")\n"+
				(rawdataid_range_partitioning ? "AND arrayrawdataid BETWEEN "+minmax_raw_ids.fst()+" AND "+minmax_raw_ids.snd()+"\n" 
										: "")+
				(inttables_spotid_range_partitioning ? "AND spotid BETWEEN "+spotids_minmax.fst()+" AND "+spotids_minmax.snd()+"\n" 
										: "")+
				(exclude_negatively_flagged_spots ? "AND flag >= 0\n" : "") + 
				"GROUP BY spotid" : null;
				
		String normdata_qry = norm_ids.size() > 0 ? "SELECT "+normdata_sel_fields_buf.toString()+"FROM Intensity\n" +
				"WHERE ("+SQLUtils.sqlInList("normid",norm_ids)+")\n"+
				(normdataid_range_partitioning ? "AND normid BETWEEN "+minmax_normd_ids.fst()+" AND "+minmax_normd_ids.snd()+"\n" 
										: "")+
				(inttables_spotid_range_partitioning ? "AND spotid BETWEEN "+spotids_minmax.fst()+" AND "+spotids_minmax.snd()+"\n" 
										: "")+
				(exclude_negatively_flagged_spots ? "AND flag >= 0\n" : "") + "GROUP BY spotid" : null;
		
		
		// Spot rows are limited to the common array type. The single quotes in the type are
		// escaped by SQLUtils.escapeQuotes before it is wrapped in a literal.
		StringBuilder main_where_buf = new StringBuilder();
		
		main_where_buf.append("WHERE ");
		main_where_buf.append("s.arraytypename = '"+SQLUtils.escapeQuotes(array_type)+"'"+ 
				(spottable_spotid_range_partitioning ? 
						" AND s.spotid BETWEEN "+spotids_minmax.fst()+" AND "+spotids_minmax.snd() : "")+"\n");
		
		// Example: match field SPOTID, expid 5 and list name "up" give "AND (s.SPOTID IN (SELECT
		// sgl.SPOTID FROM Significant_GeneList sgl WHERE sgl.expid = 5 AND sgl.genelist_name =
		// 'up'))". The list name goes through Utils.escapeQuotes, while the match field is
		// inserted as given.
		if(gl_filter != null) {
			
			// Restrict the spots to those in the significant gene list, via a subquery
			main_where_buf.append("\nAND (");		    		
			main_where_buf.append("s."+gl_filter_matchfield+" IN "+
									"(SELECT sgl."+gl_filter_matchfield+" FROM Significant_GeneList sgl "+
									"WHERE sgl.expid = " + gl_filter.expId() + " AND sgl.genelist_name = '"+
									Utils.escapeQuotes(gl_filter.name())+"')");		    		
			main_where_buf.append(")");
		}
		
		// Extra conditions are ANDed in the order they were added, each inside its own
		// parentheses, so an OR inside one condition cannot widen the others.
		for(String extra_filter : extraFilterConditions) {				
			main_where_buf.append("\nAND (");		    		
			main_where_buf.append(extra_filter);		    		
			main_where_buf.append(")");
		}
		
		// Spot s drives the row set, and the LEFT JOINs keep every matching spot even when a
		// dataset has no data for it. If no dataset fields were selected, both views are null and
		// the query reads Spot alone.
		String qry = 
			"SELECT\n"+
			main_sel_fields_buf.toString()+
			"\n"+
			"FROM Spot s\n"+
			(rawdata_qry != null ? "LEFT JOIN ("+rawdata_qry+") "+
					rawdata_inline_view_alias+" ON "+rawdata_inline_view_alias+".spotid = s.spotid\n": "")+
			(normdata_qry != null ? "LEFT JOIN ("+normdata_qry+") "+
					normdata_inline_view_alias+" ON "+normdata_inline_view_alias+".spotid = s.spotid\n": "")+
			main_where_buf.toString(); 
		
		// Prints the finished query to standard output only when the shared desk instance reports
		// a developer user. The query text itself is unaffected by this.
		if(ArrayTrackDesk.getSharedInstance().isUserNctrDeveloper())
			System.out.println(qry);

		// The spec list is in the same order as the outer select's columns, so result column i
		// corresponds to spec i.
		return new PostProcessedSQL(qry,sel_field_specs);
	}
	
	/**
	 * Builds the query by outer-joining one intensity table per dataset to Spot s, with aliases
	 * i0, i1, ... in sorted dataset order, so every field expression carries its dataset's alias.
	 * The rows come from Spot: a spot with no row in some dataset still appears, with NULLs in
	 * that dataset's columns. The exceptions match those of the spot-grouping builder.
	 */
	public PostProcessedSQL joinQueryForDataSetDescrs(List<DbDataSetDescr> db_dset_descrs) throws MixedArrayTypesException {
		
		
    	// Outer-joins the intensity table of each dataset to the Spot table
		
		if(db_dset_descrs == null || db_dset_descrs.size() == 0) {
			throw new IllegalArgumentException("Datasets are required for doing query.");
		}
		
		// Copying before sorting leaves the caller's list untouched. The sorted copy is also what
		// the logging branch passes to the spot-grouping builder.
		db_dset_descrs = new ArrayList<DbDataSetDescr>(db_dset_descrs);
		String array_type = db_dset_descrs.get(0).arrayType();
		
    	// Column group ranks; these prefixes determine the order of the column groups
		String ratio_group_rank = "10";
		String ch_group_rank = "20";
		String bg_group_rank = "30";
		String aval_group_rank = "40";
		String pixelstats_group_rank = "80";
		String flag_group_rank = "90";
		
		Collections.sort(db_dset_descrs);
		
		Map<String,List<SelectFieldSpec>> col_group_to_field_specs = new HashMap<String,List<SelectFieldSpec>>();
		
		// The FROM and WHERE clauses grow by one table and one join condition per dataset inside
		// the loop; the SELECT clause is built only after the loop.
		StringBuilder from_buf = new StringBuilder(200);
		from_buf.append("FROM Spot s");
		StringBuilder where_buf = new StringBuilder(200);		
		// Unlike the spot-grouping builder, this one escapes the array type with
		// Utils.escapeQuotes before wrapping it in quotes.
		where_buf.append("WHERE s.arraytypename = '"+Utils.escapeQuotes(array_type)+"'");
		
    	
    							
		// Select the options to include, and gene list filter (if any)
    	Set<String> include_opts = new HashSet<String>();
    	// Option reading mirrors the spot-grouping builder line for line. A change to any option
    	// key therefore has to be made in both builders, in the dialog and in both default-option
    	// maps.
    	if(isOptionOn("include int"))  include_opts.add("include int");
    	if(isOptionOn("include log int")) include_opts.add("include log int");
    	if(isOptionOn("include ratios"))  include_opts.add("include ratios");
    	if(isOptionOn("include log ratios"))  include_opts.add("include log ratios");
    	if(isOptionOn("include sep bgs")) include_opts.add("include sep bgs");
    	if(isOptionOn("include flag"))  	include_opts.add("include flag");
    	if(isOptionOn("include orig flag string")) include_opts.add("include orig flag string");
    	if(isOptionOn("include spot pixel stats")) include_opts.add("include spot pixel stats");
    	if(isOptionOn("include avg spot intensities")) include_opts.add("include avg spot intensities");
    	if(isOptionOn("include probe pvals")) include_opts.add("include probe pvals");
    	
    	SigGeneList gl_filter = (SigGeneList)getOption("genelist filter");
    	String gl_filter_matchfield = (String) getOption("genelist filter match field");
    	if(gl_filter != null) 
    		if(gl_filter_matchfield == null)
    			throw new IllegalArgumentException("No match field specified for the gene list filter"); 
    	
    	    	
    	// Background subtraction toggles
    	boolean sub_bg_in_ints = isOptionOn("sub bgs in int");
    	boolean sub_bg_in_log_ints = isOptionOn("sub bgs in log int");
    	boolean sub_bg_in_ratios = isOptionOn("sub bgs in ratios");
    	boolean sub_bg_in_log_ratios = isOptionOn("sub bgs in log ratios");
    	
    	
    	// Some miscellaneous options
    	boolean dont_drop_bg_if_absent = isOptionOn("don't drop bg column(s) if no background present"); 
    	boolean dont_drop_int2_for_1ch_data = isOptionOn("don't omit int 2 because dataset is single channel"); 
    	boolean dont_drop_bg2_for_1ch_data = isOptionOn("don't omit bg 2 because dataset is single channel"); 
    	boolean label_calc_in_eval_col_names = isOptionOn("label calculation in expr val col names");
    	boolean samples_in_eval_col_names = isOptionOn("samples in expr val col names");    	
    	boolean exclude_negatively_flagged_spots = isOptionOn("exclude neg nctr flagged data");
    	Integer digs_after_dec  = (Integer)getOption("digits after decimals");
    	// As in the other builder, this overwrites the calcRndPrec field, and the new value stays
    	// in effect for later builds.
    	if(digs_after_dec != null) calcRndPrec = digs_after_dec;    	
    	List<String> ratio_styles = new ArrayList<String>();
    	if(isOptionOn("(ch1/ch2)"))  ratio_styles.add("(ch1/ch2)");
    	if(isOptionOn("(ch2/ch1)"))  ratio_styles.add("(ch2/ch1)");    	
    	boolean maintain_original_dset_ordering = isOptionOn("orig dset order");
    	
    	
    	String col_grouping_mode = isOptionOn("group cols by sample calc") ? "group cols by sample calc" 
    										 : isOptionOn("group cols by label calc") ? "group cols by label calc" : "group cols by dataset";
    																		
    	String log_base_str = (String) getOption("log base"); 
    	if(log_base_str == null) log_base_str = "2";
    	String log_str = log_base_str.equals("e")  ? "ln" : "log"+log_base_str;
    	String open_log = log_base_str.equals("e") ? "ln(" : "log("+log_base_str+",";
    	
    	
    	// An index loop is used because the position also names the table alias: the third sorted
    	// dataset (ix 2) is joined as i2.
    	for(int ix = 0; ix < db_dset_descrs.size(); ix++) {
    		
    		DbDataSetDescr dset_descr = db_dset_descrs.get(ix);
    		
    		if(! dset_descr.arrayType().equals(array_type)) {
    			throw new MixedArrayTypesException("At least one dataset does not have the "+
    				"arraytype \""+array_type+"\"");
    		}
    		
    		// The index text is spliced into every column reference, for example "i2.intensity1",
    		// so each dataset's values come from its own joined copy of the intensity table.
    		String dset_ix_str= String.valueOf(ix);
    		String dataset_id_txt = getDataSetIdentifierText(dset_descr);
    		boolean bg_present = dset_descr.hasBackground();
    		boolean ch2_present = dset_descr.numChannels() >= 2;
    		
    		for(String output_opt : include_opts) {
    
    			if(output_opt == "include int" || output_opt == "include log int") { // -----------------INTENSITIES---------------------------------------    				    			
    				
    				boolean log_ints = output_opt == "include log int";

    				boolean sub_bg = bg_present && ((output_opt == "include int" && sub_bg_in_ints) 
    								|| (output_opt == "include log int" && sub_bg_in_log_ints));
    				
    				// Example: ix 2 with subtraction gives "i2.intensity1-i2.background1". That
    				// text is placed unaltered inside the CASE, ROUND or TO_CHAR wrappers below.
    				String ch1 = "i"+dset_ix_str+".intensity1" + (sub_bg ?  "-i"+dset_ix_str+".background1" : "");
    				
    		    	// Intensity #1, with background subtraction if selected
    		    	String col_group = col_grouping_mode == "group cols by label calc" ? ch_group_rank+(log_ints ? log_str+" " : "")+dset_descr.label1Name() : 
    					col_grouping_mode == "group cols by sample calc" ? ch_group_rank+(log_ints ? log_str+" " : "")+dset_descr.sample1Name() : dataset_id_txt;   		    	

    		    	List<SelectFieldSpec> cols_in_group = col_group_to_field_specs.get(col_group);
    		    	if(cols_in_group == null) 
    		    		col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());
    		    	
    		    	String maybe_label_calc = label_calc_in_eval_col_names ?  " "+ (log_ints ? log_str+" " : "")+dset_descr.label1Name()+((sub_bg) ? "-bg" : "") : ""; 
    		    	String maybe_sample = samples_in_eval_col_names ? " ["+dset_descr.sample1Name()+"]" : "";
    		    	String ch1_col_name = dataset_id_txt+maybe_label_calc+maybe_sample;
    		    	// Example in symbolic mode with base 10: the text "log10(' ||
    		    	// TO_CHAR(i0.intensity1,'TM') || ')" yields a string such as log10(523.5) for
    		    	// each spot, instead of a number.
    		    	String ch1_sel_expr = !log_ints || calcMode == CALCMODE_POSTPROCESS_CODES ? ch1 :
    		    			calcMode == CALCMODE_DATABASE_FUNCTIONS ? 
    		    					"(CASE WHEN " + ch1 + " > 0 THEN ROUND("+open_log+ch1+")," +calcRndPrec+") ELSE NULL END)" : 
    		    						"'"+log_str+"(' || TO_CHAR("+ch1+",'TM') || ')'";

    		    	// APPLY_LOG is attached only in POSTPROCESS_CODES mode. In that mode the raw
    		    	// intensity is returned and the client takes the log.
    		    	List<PostProcessedSQL.PostProcessingCode> post_processing = 
    		    		log_ints && calcMode == CALCMODE_POSTPROCESS_CODES ? 
    		    				Collections.singletonList(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG) : null;
    		    	
    		    	cols_in_group.add(new SelectFieldSpec(ch1_sel_expr,ch1_col_name,dset_descr, 
    		    					post_processing,ExprDataColDescr.ColumnCategory.EXPR_DATA,1));
    		    	
    		    	// A single-channel dataset gets a second intensity column only when the option
    		    	// forces it, and that column selects NULL.
    		    	if(ch2_present || dont_drop_int2_for_1ch_data) {

    		    		String ch2 = "i"+dset_ix_str+".intensity2" + (sub_bg ?  "-i"+dset_ix_str+".background2" : "");

    		    		// Intensity #2, with background subtraction if selected
    		    		String col_group1 = col_grouping_mode == "group cols by label calc" ?  ch_group_rank+
    		    									(log_ints ? log_str+" " : "")+dset_descr.label2Name() :
											   col_grouping_mode == "group cols by sample calc" ?  ch_group_rank+
										   			(log_ints ? log_str+" " : "")+dset_descr.sample2Name() : dataset_id_txt;

    		    		List<SelectFieldSpec> cols_in_group1 = col_group_to_field_specs.get(col_group1);
            	    	if(cols_in_group1 == null) 
            	    		col_group_to_field_specs.put(col_group1,cols_in_group1 = new ArrayList<SelectFieldSpec>());
            	    	
            	    	String maybe_label_calc1 = label_calc_in_eval_col_names ? (" "+(log_ints ? log_str+" " : "") +
            	    						dset_descr.label2Name()+((sub_bg) ? "-bg" : "")) : ""; 
            	    	String maybe_sample1 = samples_in_eval_col_names ? " ["+dset_descr.sample2Name()+"]" : "";
            	    	String ch2_col_name = dataset_id_txt+maybe_label_calc1+maybe_sample1;
            	    	    	    	
            	    	String ch2_sel_expr;
            	    	if(!ch2_present) {
            	    		ch2_sel_expr = "NULL";
            	    	} else {
            	    		// Same three-way choice as for channel 1: a raw expression, a rounded
            	    		// log guarded by CASE, or a symbolic text formula.
            	    		ch2_sel_expr = !log_ints || calcMode == CALCMODE_POSTPROCESS_CODES ? ch2 :
    		    				calcMode == CALCMODE_DATABASE_FUNCTIONS ? 
    		    					"(CASE WHEN " + ch2 + " > 0 THEN ROUND("+open_log+ch2+")," +calcRndPrec+") ELSE NULL END)" : 
    		    						"'"+log_str+"(' || TO_CHAR("+ch2+",'TM') || ')'";            	    		
            	    	}

            	    	List<PostProcessedSQL.PostProcessingCode> post_processing1 = 
    		    			log_ints && calcMode == CALCMODE_POSTPROCESS_CODES ? 
    		    					Collections.singletonList(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG) : null;
        	    	
            	    	cols_in_group1.add(new SelectFieldSpec(ch2_sel_expr,ch2_col_name,dset_descr, 
            	    						post_processing1,ExprDataColDescr.ColumnCategory.EXPR_DATA,2));
    		    	}
    		    }  else if(output_opt == "include avg spot intensities") {  	    		// -----------------AVG SPOT INTENSITIES---------------------------------------
    		    	// With two channels the A-value is the average of both channels, otherwise it is the channel 1 intensity
    		    	
    		    	boolean sub_bg = bg_present && (isOptionOn("sub bgs in avg spot intensities"));
    		    	
    		    	// Outside dataset mode, all A-values share the group "40\t A", which sorts
    		    	// after the background groups ranked "30".
    		    	String aval_col_group = (col_grouping_mode == "group cols by dataset") ? dataset_id_txt 
    		    				: aval_group_rank+"\t"+" A";
    		    	
    		    	List<SelectFieldSpec> aval_cols_in_group = col_group_to_field_specs.get(aval_col_group);
    		    	if(aval_cols_in_group == null) 
    		    		col_group_to_field_specs.put(aval_col_group,aval_cols_in_group = new ArrayList<SelectFieldSpec>());
    		    	
    		    	// Example: ix 1 on two-channel data without subtraction gives "(i1.intensity1
    		    	// + i1.intensity2)/2". A single-channel dataset gives just "i1.intensity1".
    		    	String ch1 = "i"+dset_ix_str+".intensity1" + (sub_bg ? "-i"+dset_ix_str+".background1" : "");
    				String aval_sel_expr;
    				if(ch2_present) {
    					String ch2 = "i"+dset_ix_str+".intensity2" + (sub_bg ? "-i"+dset_ix_str+".background2" : "");
    					aval_sel_expr = "("+ch1+" + "+ch2+")/2";
    				} else {
    					aval_sel_expr = ch1;
    				}
    				aval_cols_in_group.add(new SelectFieldSpec(aval_sel_expr, dataset_id_txt+" "+
    								"Avg Ch"+(sub_bg ? "-bg" : "")+" Val",dset_descr, null,ExprDataColDescr.ColumnCategory.OTHER,null));
    		    } else if(ch2_present && (output_opt == "include ratios" || output_opt == "include log ratios")) {  // -----------------RATIOS--------------------------------------    		    				
    		    
    		    	
    		    	
    		    	// Each ratio style adds one column per dataset. Single-channel datasets never
    		    	// reach this loop, because of the ch2_present test.
    		    	for(String ratio_style : ratio_styles) {
    		    					
    		    		boolean log_ratios = output_opt == "include log ratios";
    		    		boolean sub_bg = bg_present && ((output_opt == "include ratios" && sub_bg_in_ratios) 
    		    						|| (output_opt == "include log ratios" && sub_bg_in_log_ratios));
    		    		
    		    		StringBuilder ratio_expr_buf = new StringBuilder();		    			
    		    		String ch1 = "i"+dset_ix_str+".intensity1" + (sub_bg ?  "-i"+dset_ix_str+".background1" : "");
    		    		String ch2 = "i"+dset_ix_str+".intensity2" + (sub_bg ?  "-i"+dset_ix_str+".background2" : "");

    		    		String num_ch = ratio_style == "(ch1/ch2)" ? ch1 : ch2;
    		    		int num_chnum = ratio_style == "(ch1/ch2)" ? 1 : 2;
    		    		String den_ch = ratio_style == "(ch1/ch2)" ? ch2 : ch1;
    		    		int den_chnum = ratio_style == "(ch1/ch2)" ? 2 : 1;
        		    	// Example: sample grouping of a ch2/ch1 ratio with samples B and A gives
        		    	// the key "10B/A", or "10log2 B/A" for log ratios.
        		    	String col_group = col_grouping_mode == "group cols by label calc" ? ratio_group_rank+(log_ratios ? log_str+" " : "")
        		    					+dset_descr.labelName(num_chnum) + "/" + dset_descr.labelName(den_chnum) : 
        		    					
    		    						(col_grouping_mode == "group cols by sample calc" ? ratio_group_rank+(log_ratios ? log_str+" " : "")
    		    								+dset_descr.sampleName(num_chnum) + "/" + dset_descr.sampleName(den_chnum) : dataset_id_txt);			

        		    	List<SelectFieldSpec> cols_in_group = col_group_to_field_specs.get(col_group);
        		    	if(cols_in_group == null) 
        		    		col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());
        		
        		    	List<PostProcessedSQL.PostProcessingCode> post_processing = null;
        		    	if(calcMode == CALCMODE_POSTPROCESS_CODES || calcMode == CALCMODE_SYMBOLIC) {
        		    		
	        				
	        				// The codes are applied in list order: the client first parses and
	        				// divides the text "num/den", then takes the log if APPLY_LOG follows.
	        				if(calcMode == CALCMODE_POSTPROCESS_CODES) {
	        					post_processing = new ArrayList<PostProcessedSQL.PostProcessingCode>();
		    		    		post_processing.add(PostProcessedSQL.PostProcessingCode.POSTPROCESS_PARSE_PERFORM_RATIO);
		    		    		if(log_ratios)
		    		    			post_processing.add(PostProcessedSQL.PostProcessingCode.POSTPROCESS_APPLY_LOG);
	        				} else if(log_ratios) {	    				
		        				ratio_expr_buf.append('\'');
		        				ratio_expr_buf.append(log_str);
		        				ratio_expr_buf.append("('||");	        				
	        				}
	        				ratio_expr_buf.append("TO_CHAR(");
	        				ratio_expr_buf.append(num_ch);
	        				ratio_expr_buf.append(",'TM')");
	        				ratio_expr_buf.append("||'/'||");
	        				ratio_expr_buf.append("TO_CHAR(");
	        				ratio_expr_buf.append(den_ch);
	        				ratio_expr_buf.append(",'TM')");
	        				if(calcMode == CALCMODE_SYMBOLIC && log_ratios) {
	        					ratio_expr_buf.append("||')'");
	        				}
	    		    		
						} else if(calcMode == CALCMODE_DATABASE_FUNCTIONS) {
							
							// Example with aliases: a plain ch1/ch2 ratio at precision 4 becomes
							// "(CASE WHEN i0.intensity2 > 0 THEN
							// ROUND((i0.intensity1)/(i0.intensity2),4) ELSE NULL END)".
							if(log_ratios)
		    		    		ratio_expr_buf.append("(CASE WHEN "+num_ch+" > 0 AND "+den_ch+ " > 0 THEN "); // if not log ratios, no numerator check necessary
		    		    	else
		    		    		ratio_expr_buf.append("(CASE WHEN "+den_ch+ " > 0 THEN ");
	    		    			    		    		
							ratio_expr_buf.append("ROUND(");
							if(log_ratios)
								ratio_expr_buf.append(open_log);
							ratio_expr_buf.append('(');
							ratio_expr_buf.append(num_ch);
							ratio_expr_buf.append(')');
														
							ratio_expr_buf.append("/");
							
							ratio_expr_buf.append('(');
							ratio_expr_buf.append(den_ch);
							ratio_expr_buf.append(')');

							if(log_ratios)
								ratio_expr_buf.append(")");
							ratio_expr_buf.append(","+calcRndPrec+")");
							
							ratio_expr_buf.append(" ELSE NULL END)");							
						}

    		    		String ratio_sel_expr = ratio_expr_buf.toString();
		    		
    		    		String num_label = ratio_style == "(ch1/ch2)" ? dset_descr.label1Name() : dset_descr.label2Name();
    		    		String den_label = ratio_style == "(ch1/ch2)" ? dset_descr.label2Name() : dset_descr.label1Name();
    		    		String num_sample = ratio_style == "(ch1/ch2)" ? dset_descr.sample1Name() : dset_descr.sample2Name();
    		    		String den_sample = ratio_style == "(ch1/ch2)" ? dset_descr.sample2Name() : dset_descr.sample1Name();
    		    		
            	    	// Parentheses around "label-bg" appear only with subtraction, giving names
            	    	// like "(Cy5-bg)/(Cy3-bg)". Without subtraction the name is "Cy5/Cy3".
            	    	String maybe_label_calc = label_calc_in_eval_col_names ? 
            	    			(" "+
            	    					(log_ratios ? log_str+" " : "")+(sub_bg ? "(" : "")+num_label+(sub_bg ? "-bg)" : "") + "/" + 
            	    						(sub_bg ? "(" : "")+den_label+(sub_bg ? "-bg)" : "")) : ""; 
            	    	String maybe_sample = samples_in_eval_col_names ? " ["+num_sample+"|"+den_sample+"]" : "";            	    	
            	    	String ratio_col_name = dataset_id_txt+maybe_label_calc+maybe_sample;
            	    	
            	    	cols_in_group.add(new SelectFieldSpec(ratio_sel_expr,ratio_col_name,dset_descr, 
            	    						post_processing,ExprDataColDescr.ColumnCategory.EXPR_DATA,null));

    		    	}
    		    } else {
    		    	
    		    	// Background columns appear when the dataset has background or when the option
    		    	// forces them. In the forced case each column selects NULL.
    		    	if(output_opt == "include sep bgs" && (bg_present || dont_drop_bg_if_absent)) { 
	    		    	
	    		    	// Background columns, one per channel
	    		        
	    		    	String ch1bg_col_group = col_grouping_mode == "group cols by label calc" ? bg_group_rank+dset_descr.label1Name()+"\t bg" : 
	    		    								col_grouping_mode == "group cols by sample calc" ? bg_group_rank+dset_descr.sample1Name()+"\t bg" : dataset_id_txt;

	        	    	List<SelectFieldSpec> ch1bg_cols_in_group = col_group_to_field_specs.get(ch1bg_col_group);
	        	    	if(ch1bg_cols_in_group == null) 
	        	    		col_group_to_field_specs.put(ch1bg_col_group,ch1bg_cols_in_group = new ArrayList<SelectFieldSpec>());
	    		    	
	    		    	// Select fields
	    	    	    String ch1bg_col_name = dataset_id_txt+" "+dset_descr.label1Name()+
	    					    							" BGnd [" + dset_descr.sample1Name()+"]";
	    		    	// The real column is read through the dataset alias, for example
	    		    	// "i0.background1"; a forced column on data without background selects
	    		    	// NULL instead.
	    		    	String ch1_bg_sel_expr = bg_present ? "i"+dset_ix_str+".background1" : "NULL";
	    		    	ch1bg_cols_in_group.add(new SelectFieldSpec(ch1_bg_sel_expr,ch1bg_col_name,dset_descr, 
	    		    				null,ExprDataColDescr.ColumnCategory.OTHER,1));
	
	    		    	if(ch2_present || dont_drop_bg2_for_1ch_data) {
	    		    		
	    		    		String ch2bg_col_group = col_grouping_mode == "group cols by label calc" ? bg_group_rank+dset_descr.label2Name()+"\t bg" : 
	    		    			col_grouping_mode == "group cols by sample calc" ? bg_group_rank+dset_descr.sample2Name()+"\t bg" : dataset_id_txt;
	    		    		
	        	    		List<SelectFieldSpec> ch2bg_cols_in_group = col_group_to_field_specs.get(ch2bg_col_group);
	        		    	if(ch2bg_cols_in_group == null) 		
	        		    		col_group_to_field_specs.put(ch2bg_col_group,ch2bg_cols_in_group = new ArrayList<SelectFieldSpec>());
	                   		    		
	    	    	    	String ch2bg_col_name = dataset_id_txt+" "+dset_descr.label2Name()+" BGnd [" + dset_descr.sample2Name()+"]";
	    	    	    	// Both channel 2 and a background are needed for a real value.
	    	    	    	// Otherwise the forced column selects NULL.
	    	    	    	String ch2_bg_sel_expr = ch2_present && bg_present ? "i"+dset_ix_str+".background2" : "NULL";
	    		    		ch2bg_cols_in_group.add(new SelectFieldSpec(ch2_bg_sel_expr,ch2bg_col_name,dset_descr, 
	    		    					null,ExprDataColDescr.ColumnCategory.OTHER,2));
	    		    	}     		    			    		
    		        } else if(output_opt == "include flag") { // -----------------FLAGS---------------------------------------    		    				
    		        	
    		        	String flag_col_group = col_grouping_mode == "group cols by dataset" ?  dataset_id_txt : flag_group_rank+"\t flag";
    		        	
    		        	List<SelectFieldSpec> flag_cols_in_group = col_group_to_field_specs.get(flag_col_group);
        		    	if(flag_cols_in_group == null) 
        		    		col_group_to_field_specs.put(flag_col_group,flag_cols_in_group = new ArrayList<SelectFieldSpec>());
        		
	    	    	  	// The NCTR integer flag of this dataset is read as "i<ix>.flag" and tagged
	    	    	  	// FLAG_NCTR.
	    	    	  	flag_cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".flag",
	    	    	  						dataset_id_txt+" "+"Flag",dset_descr,
	    	    	  							null, ExprDataColDescr.ColumnCategory.FLAG_NCTR,null));
	    	    	    
    		        } else if(output_opt == "include orig flag string") { // -----------------ORIG-FLAGS---------------------------------------    		    				
    		    	  
    		        	String flag_col_group = col_grouping_mode == "group cols by dataset" ?  dataset_id_txt : flag_group_rank+"\t flag orig";
    		        	
    		        	List<SelectFieldSpec> flag_cols_in_group = col_group_to_field_specs.get(flag_col_group);
        		    	if(flag_cols_in_group == null) 
        		    		col_group_to_field_specs.put(flag_col_group,flag_cols_in_group = new ArrayList<SelectFieldSpec>());
        		    	
        		    	// The original flag text is read as "i<ix>.flag_orig" and tagged FLAG_MFR.
        		    	flag_cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".flag_orig",
        		    					dataset_id_txt+" "+"Original Flag",dset_descr,
        		    						null,ExprDataColDescr.ColumnCategory.FLAG_MFR,null));	
    		    	      	        	
    		        } else if(output_opt == "include probe pvals" && dset_descr.dataType() == 0) {    // -----------------PROBE PVALS---------------------------------------    		    		
    		        	
    		        	// Raw datasets only. In shared grouping modes every p-value column lands
    		        	// in "80\t probe pval", next to the pixel statistics groups.
    		        	String probepval_col_group = col_grouping_mode == "group cols by dataset" ?  
    		        				dataset_id_txt : pixelstats_group_rank+"\t probe pval";
    		        	
    		        	List<SelectFieldSpec> probepval_cols_in_group = col_group_to_field_specs.get(probepval_col_group);
    		        	if(probepval_cols_in_group == null) 
    		        		col_group_to_field_specs.put(probepval_col_group,probepval_cols_in_group = new ArrayList<SelectFieldSpec>());    		        	
    		        	
    		        	probepval_cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".pvalue",
    		        							dataset_id_txt+" Probe PValue",dset_descr,
    	    	    								null, ExprDataColDescr.ColumnCategory.OTHER,null));
    		    	      	        	
    				} else if(output_opt == "include spot pixel stats" && dset_descr.dataType() == 0) { // -----------------SPOT PIXEL STATS---------------------------------------
    					// note: no normalized datasets can provide these so the data type check prevents the empty columns
    					// (columns that would be empty)
    					
    						// First column will simply be the number of pixels detected
    					List<SelectFieldSpec> cols_in_group = null;    			    					
    					String col_group = null;
    					
    					// The pixel statistics below come only from raw datasets (the branch
    					// test), with the same keys and names as in the spot-grouping builder, but
    					// with "i<ix>." prefixes.
    					col_group = col_grouping_mode == "group cols by dataset" ? dataset_id_txt : pixelstats_group_rank+"\t pixels detected";    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".total_pixels",
    								dataset_id_txt+" "+" Pixels Detected",dset_descr,
    								null,ExprDataColDescr.ColumnCategory.OTHER,null));    					
    					    					    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+
										dset_descr.label1Name()+"\t pixels mean" : 
											(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+
													dset_descr.sample1Name()+"\t pixels mean" : dataset_id_txt);    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel1_pixels_mean",
    								dataset_id_txt+" "+dset_descr.label1Name()+" ["+dset_descr.sample1Name()+
    										"] Pixels Mean",dset_descr, null,
    										ExprDataColDescr.ColumnCategory.OTHER,1));    					    					
    					    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+
    									dset_descr.label1Name()+"\t pixels sd" : 
		    							  (col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+
		    								dset_descr.sample1Name()+"\t pixels sd" : dataset_id_txt);
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel1_pixels_sd",
    								dataset_id_txt+" "+dset_descr.label1Name()+" ["+dset_descr.sample1Name()+
    									"] Pixels SD",dset_descr, null,
    									ExprDataColDescr.ColumnCategory.OTHER,1));    					
    					    					    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+
									dset_descr.label1Name()+"\t pixels % sat" : 
    						(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset_descr.sample1Name()+"\t pixels % sat" : 
    							dataset_id_txt);
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel1_pixels_pct_sat",
    								dataset_id_txt+" "+
    								dset_descr.label1Name()+" ["+dset_descr.sample1Name()+
    									"] Pixels % Saturated",dset_descr, null,
    									ExprDataColDescr.ColumnCategory.OTHER,1));

    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+dset_descr.label1Name()+
									"\t pixels % > BGnd+1SD" : 
									(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset_descr.sample1Name()+
												"\t pixels % > BGnd+1SD" : 
										dataset_id_txt);
    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel1_pixels_pct_bgplus1sd",
    							dataset_id_txt+" "+dset_descr.label1Name()+" ["+dset_descr.sample1Name()+
									"] Pixels % > BGnd+1SD",dset_descr, null,
										ExprDataColDescr.ColumnCategory.OTHER,1));

    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+
										  dset_descr.label1Name()+"\t BGnd Pixels Mean" : 
											(col_grouping_mode == "group cols by sample calc" ? 
												pixelstats_group_rank+	dset_descr.sample1Name()+"\t BGnd Pixels Mean" : dataset_id_txt);    				    					
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".background1_pixels_mean",
    								dataset_id_txt+" "+dset_descr.label1Name()+" ["+dset_descr.sample1Name()+
    									"] BGnd Pixels Mean",dset_descr, null,
    									ExprDataColDescr.ColumnCategory.OTHER,1));    					    					
    					
    					col_group = col_grouping_mode == "group cols by label calc" ?  pixelstats_group_rank+dset_descr.label1Name()+"\t BGnd Pixels SD" : 
								(col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset_descr.sample1Name()+"\t BGnd Pixels SD" : dataset_id_txt);    				    					
							
    					cols_in_group = col_group_to_field_specs.get(col_group);
    					if(cols_in_group == null) 
    						col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

    					cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".background1_pixels_sd",
    								dataset_id_txt+" "+dset_descr.label1Name()+" ["+dset_descr.sample1Name()+"] BGnd Pixels SD",dset_descr, null,
    									ExprDataColDescr.ColumnCategory.OTHER,1));    
										    					    					
    					// Channel-2 statistics are added only when the dataset really has two
    					// channels.
    					if(ch2_present) {
    						
    						col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+dset_descr.label2Name()+"\t pixels mean" : 
    									col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset_descr.sample2Name()+"\t pixels mean" : dataset_id_txt;
				    					
									cols_in_group = col_group_to_field_specs.get(col_group);
									if(cols_in_group == null) 
										col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

									cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel2_pixels_mean",
												dataset_id_txt+" "+dset_descr.label2Name()+" ["+dset_descr.sample2Name()+"] Pixels Mean",dset_descr, 
												null, ExprDataColDescr.ColumnCategory.OTHER, 2));    
									

	    					col_group = col_grouping_mode == "group cols by label calc" ? 
										pixelstats_group_rank+dset_descr.label2Name()+"\t pixels SD" : col_grouping_mode == "group cols by sample calc" ? 
												pixelstats_group_rank+dset_descr.sample2Name()+"\t pixels SD" : dataset_id_txt;
	    					
	    					cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel2_pixels_sd",
    										dataset_id_txt+" "+dset_descr.label2Name()+" ["+dset_descr.sample2Name()+
    										"] Pixels SD",dset_descr, null, ExprDataColDescr.ColumnCategory.OTHER,2));
							
							col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+dset_descr.label2Name()+"\t pixels % Saturated" : 
		    					col_grouping_mode == "group cols by sample calc" ? pixelstats_group_rank+dset_descr.sample2Name()+"\t pixels % Saturated" : dataset_id_txt;
    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel2_pixels_pct_sat",
    										dataset_id_txt+" "+dset_descr.label2Name()+" ["+dset_descr.sample2Name()+"] Pixels % Saturated",
    										dset_descr, null,ExprDataColDescr.ColumnCategory.OTHER, 2));

							col_group = col_grouping_mode == "group cols by label calc" ? pixelstats_group_rank+dset_descr.label2Name()+
											"\t pixels % > BGnd+1SD" : col_grouping_mode == "group cols by sample calc" ? 
													pixelstats_group_rank+dset_descr.sample2Name()+"\t pixels % > BGnd+1SD" : dataset_id_txt;
    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".channel2_pixels_pct_bgplus1sd",
    										dataset_id_txt+" "+
    										dset_descr.label2Name()+" ["+dset_descr.sample2Name()+"] Pixels % > BGnd+1SD",dset_descr, 
    										null, ExprDataColDescr.ColumnCategory.OTHER,2));
    				
							col_group = col_grouping_mode == "group cols by label calc" ? 
									pixelstats_group_rank+dset_descr.label2Name()+"\t BGnd Pixels Mean" : col_grouping_mode == "group cols by sample calc" ? 
											  pixelstats_group_rank+dset_descr.sample2Name()+"\t BGnd Pixels Mean" : dataset_id_txt;    				    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".background2_pixels_mean",
    										dataset_id_txt+" "+dset_descr.label2Name()+" ["+dset_descr.sample2Name()+"]"+" BGnd Pixels Mean",
    										dset_descr, null,ExprDataColDescr.ColumnCategory.OTHER, 2));			    								

							col_group = col_grouping_mode == "group cols by label calc" ? 
									  pixelstats_group_rank+dset_descr.label2Name()+"\t BGnd Pixels SD" : col_grouping_mode == "group cols by sample calc" ? 
												  	pixelstats_group_rank+dset_descr.sample2Name()+"\t BGnd Pixels SD" : dataset_id_txt;    				    					
							cols_in_group = col_group_to_field_specs.get(col_group);
							if(cols_in_group == null) 
								col_group_to_field_specs.put(col_group,cols_in_group = new ArrayList<SelectFieldSpec>());

							cols_in_group.add(new SelectFieldSpec("i"+dset_ix_str+".background2_pixels_sd",
   										dataset_id_txt+" "+dset_descr.label2Name()+" ["+dset_descr.sample2Name()+"]"+" BGnd Pixels SD",
   										dset_descr, null, ExprDataColDescr.ColumnCategory.OTHER,2));    
						}    					
    		        }
    		    }
                
    		}
						
			// Example, ANSI form: "\nOUTER JOIN RawIntensity i0 ON (i0.arrayrawdataid = 12 AND
			// i0.spotid = s.spotid AND i0.flag >= 0)", where the flag test appears only with the
			// exclude option.
			if(useAnsiJoinSyntax) {
				from_buf.append("\n" + "OUTER JOIN " + ((dset_descr.dataType() == 0) ? "RawIntensity i" : "Intensity i"));    
	    		// ANSI style outer join
	    		from_buf.append(""+dset_ix_str);
	    		from_buf.append(" ON (");
	    		from_buf.append("i");
	    		from_buf.append(dset_ix_str);
	    		from_buf.append(dset_descr.dataType() == 0 ? ".arrayrawdataid = " : ".normid = ");
	    		from_buf.append(dset_descr.dataId());
	    		from_buf.append(" AND i");
	    		from_buf.append(dset_ix_str);
	    		from_buf.append(".spotid = s.spotid");
	    		if(exclude_negatively_flagged_spots) {
	    			from_buf.append(" AND i");
	    			from_buf.append(dset_ix_str);
	    			from_buf.append(".flag >= 0");
	    		}		    	
	    		from_buf.append(")");
			} else {
				// Example, (+) form: FROM gains ",\nRawIntensity i0", and WHERE gains "AND
				// (i0.arrayrawdataid(+) = 12 AND i0.spotid(+) = s.spotid)". Marking every i0
				// condition with (+), the flag test included, makes them all join conditions. A
				// spot failing them keeps its row with NULLs and is not removed.
				from_buf.append(",\n"+((dset_descr.dataType() == 0) ? "RawIntensity i" : "Intensity i"));    
				from_buf.append(dset_ix_str);
				where_buf.append("\nAND (");
	    		where_buf.append("i");
	    		where_buf.append(dset_ix_str);
	    		where_buf.append(dset_descr.dataType() == 0 ? ".arrayrawdataid(+) = " : ".normid(+) = ");
	    		where_buf.append(dset_descr.dataId());
	    		where_buf.append(" AND i");
	    		where_buf.append(dset_ix_str);
	    		where_buf.append(".spotid(+) = s.spotid");
	    		if(exclude_negatively_flagged_spots) {
	    			where_buf.append(" AND i");
	    			where_buf.append(dset_ix_str);
	    			where_buf.append(".flag(+) >= 0");
	    		}
	    		where_buf.append(")");
			}
    	} // end of dataset loop

    	// This variant already prefixes spot fields with "s.", which suits this query, where Spot
    	// is joined as s and the fields are used as they are.
    	List<SelectFieldSpec> sel_field_specs = getFieldSpecsForSelectClause(col_group_to_field_specs,col_grouping_mode,maintain_original_dset_ordering);
		String select_clause = getSelectClause(sel_field_specs);
		
		if(gl_filter != null) {
			
			// Restrict the spots to those in the significant gene list, via a subquery
			where_buf.append("\nAND (");		    		
			where_buf.append("s."+gl_filter_matchfield+" IN "+
									"(SELECT sgl."+gl_filter_matchfield+" FROM Significant_GeneList sgl "+
									"WHERE sgl.expid = " + gl_filter.expId() + " AND sgl.genelist_name = '"+
									Utils.escapeQuotes(gl_filter.name())+"')");		    		
			where_buf.append(")");
		}
		
		for(String extra_filter : extraFilterConditions) {				
			where_buf.append("\nAND (");		    		
			where_buf.append(extra_filter);		    		
			where_buf.append(")");
		}
		
		// Clause order is fixed: SELECT, then FROM with its joins, then WHERE, with the gene-list
		// and extra filters already appended to the WHERE buffer.
		String qry = select_clause + "\n" + from_buf.toString() + "\n" + where_buf.toString();
		// For two fixed upper-case user names, both this query and the spot-grouping query are
		// written to a new temporary file for comparison. Building the second query reruns option
		// reading and updates calcRndPrec to the same value. A write failure is reported on
		// standard error and does not stop the build.
		if("JDOE".equals(ArrayTrackDesk.getSharedInstance().getUserNameUpper())
			|| "ASMITH".equals(ArrayTrackDesk.getSharedInstance().getUserNameUpper())) {
			try {
				File f = File.createTempFile("ATQRY_",null);
				Writer w = new FileWriter(f);
				w.write("Production Query:\n"+qry);
				w.write("\n\nSpot Grouping Query:\n"+spotGroupingQueryForDataSetDescrs(db_dset_descrs).getQuery());
				w.close();
			} catch(IOException ioe) {
				System.err.println("Could not log queries: "+ioe);
			}
		}
		return new PostProcessedSQL(qry,sel_field_specs);
	}
	
	/**
	 * Orders the columns: spot fields first in sorted name order, then the column groups in sorted
	 * key order. The specs inside each group are re-sorted unless original ordering applies. The
	 * options must contain a "spot fields" set; an empty set is accepted, since its size is read
	 * directly.
	 */
	protected List<SelectFieldSpec> getFieldSpecsForSelectClause(Map<String,List<SelectFieldSpec>> col_group_to_field_specs, 
			String col_grouping_mode, boolean maintain_original_dset_ordering) {
		
		List<SelectFieldSpec> sel_field_specs = new ArrayList<SelectFieldSpec>();
		
		Set<String> spot_fields = (Set<String>) getOption("spot fields");
		if(spot_fields.size() != 0) {
			
			for(String fieldname : ListUtilities.toSortedList(spot_fields)) {
				
				// Each Spot field is wrapped as "s.<name>", and its gene id type code is whatever
				// SpotGeneIds.getGeneIdTypeCodeForName returns for that name.
				sel_field_specs.add(new SelectFieldSpec("s."+fieldname,fieldname,SpotGeneIds.getGeneIdTypeCodeForName(fieldname),null));
			}
		}

		List<String> col_groups = new ArrayList<String>(col_group_to_field_specs.keySet());
		Collections.sort(col_groups);
		for(String col_grp : col_groups) {
			
			List<SelectFieldSpec> colgrp_select_field_specs = col_group_to_field_specs.get(col_grp);
			// Dataset mode is always re-sorted. The other modes keep insertion order, which is the
			// sorted dataset order, only when original ordering is requested.
			if(!maintain_original_dset_ordering || col_grouping_mode == "group cols by dataset") {
			
				colgrp_select_field_specs = arrangeFieldsWithinGroup(colgrp_select_field_specs, col_grouping_mode);
			}   			
			for(SelectFieldSpec sel_field_spec : colgrp_select_field_specs) {
				
				sel_field_specs.add(sel_field_spec);    			   					    					
			}
			
		}
		return sel_field_specs;

	}

	/**
	 * Same ordering as getFieldSpecsForSelectClause, but the spot fields use bare names, because
	 * the spot-grouping builder adds the "s." prefix itself.
	 */
	protected List<SelectFieldSpec> getAnalyticsFieldSpecsForSelectClause(Map<String,List<SelectFieldSpec>> col_group_to_field_specs, 
			String col_grouping_mode, boolean maintain_original_dset_ordering) {
		
		List<SelectFieldSpec> sel_field_specs = new ArrayList<SelectFieldSpec>();
		
		Set<String> spot_fields = (Set<String>) getOption("spot fields");
		if(spot_fields.size() != 0) {

			for(String fieldname : ListUtilities.toSortedList(spot_fields)) {

				sel_field_specs.add(new SelectFieldSpec(fieldname,fieldname,SpotGeneIds.getGeneIdTypeCodeForName(fieldname),null));
			}
		}

		List<String> col_groups = new ArrayList<String>(col_group_to_field_specs.keySet());
		Collections.sort(col_groups);
		for(String col_grp : col_groups) {

			List<SelectFieldSpec> colgrp_select_field_specs = col_group_to_field_specs.get(col_grp);
			if(!maintain_original_dset_ordering || col_grouping_mode == "group cols by dataset") {

				colgrp_select_field_specs = arrangeFieldsWithinGroup(colgrp_select_field_specs, col_grouping_mode);
			}   			
			for(SelectFieldSpec sel_field_spec : colgrp_select_field_specs) {

				sel_field_specs.add(sel_field_spec);    			   					    					
			}

		}
		return sel_field_specs;
	}
	/**
	 * Writes each field expression followed by a generated " as c<n>" alias, with commas between
	 * them. Display names stay in the specs, so callers map result columns to specs by position,
	 * both lists following sel_field_specs order.
	 */
	protected String getSelectClause(List<SelectFieldSpec> sel_field_specs) {

		StringBuilder select_buf = new StringBuilder(200);
		select_buf.append("SELECT \n");
		int sel_field_count = 0;
		for(SelectFieldSpec field_spec : sel_field_specs) {

			if(sel_field_count > 0) {
				select_buf.append(',');
			}
			select_buf.append(field_spec.fieldExpr);
			select_buf.append(" as c"+sel_field_count);
			sel_field_count++;
			if((sel_field_count % 10) == 0) {
				select_buf.append("\n");
			}
			sel_field_count++;			
		}
		return select_buf.toString();
	}
	/**
	 * Returns a sorted copy and leaves the input list unchanged, so the group map keeps its
	 * insertion order.
	 */
	protected List<SelectFieldSpec> arrangeFieldsWithinGroup(List<SelectFieldSpec> field_specs_in, final String grouping_mode) {
		
		List<SelectFieldSpec> field_specs = new ArrayList<SelectFieldSpec>(field_specs_in.size());
		field_specs.addAll(field_specs_in);
		Collections.sort(field_specs, new Comparator<SelectFieldSpec>() {
			
			public boolean equals(Object c) {return (c == this);}
			public int compare(SelectFieldSpec fs1, SelectFieldSpec fs2) {
				
				// In dataset mode, names containing '/' (ratios) come first, and then the rest
				// follows in plain name order. Example: "{H1} Cy5/Cy3 [A|B]" sorts before "{H1}
				// Cy5 [A]". Every other mode compares names only.
				if(grouping_mode == "group cols by dataset") {					
					
					// ratio columns (names containing a slash) come first
					int slash_ix_1 = fs1.colName.indexOf('/');
					int slash_ix_2 = fs2.colName.indexOf('/');
					if(slash_ix_1 != -1 && slash_ix_2 == -1) {
						return -1;
					} else if(slash_ix_1 == -1 && slash_ix_2 != -1) {
						return 1;
					}
					return fs1.colName.compareTo(fs2.colName);
				} else {
					return fs1.colName.compareTo(fs2.colName);
				}
			}			
		});
		if(field_specs.size() != field_specs_in.size())
			throw new IllegalArgumentException("Error: some fields dropped when rearranging fields within column group");
		return field_specs;
	}
	/**
	 * Example: a hyb name H1 with braces and a raw description "scan 2" gives "{H1} scan 2".
	 * Without the hyb name it gives " scan 2", with a leading space. Null descriptions are
	 * skipped, and with every option off the result is an empty string.
	 */
	public String getDataSetIdentifierText(DbDataSetDescr dataset_descr) {
    	    	
    	boolean include_hyb_name = isOptionOn("include hyb name");
    	boolean braces_around_hyb = isOptionOn("braces around hybridization name");
    	boolean include_raw_data_descr = isOptionOn("include raw dataset descr");
    	boolean include_norm_descr = isOptionOn("include norm descr");
    	
    	String maybe_lbrace = braces_around_hyb ? "{" : "";
    	String maybe_rbrace   = braces_around_hyb ? "}" : "";    	
    	return 
    		(include_hyb_name ? maybe_lbrace+dataset_descr.hybName()+maybe_rbrace : "")+
    			(include_raw_data_descr && dataset_descr.rawDataDescription() != null ? " "+dataset_descr.rawDataDescription() : "")+
    					(include_norm_descr && dataset_descr.normDescription() != null ? " "+dataset_descr.normDescription() : "");		
    }
	
	/**
	 * Reads the lowest and highest spotid for one array type from a single row. An aggregate
	 * without GROUP BY always returns a row, so for an unknown type both values are SQL NULL,
	 * which getLong reports as 0. Closing the statement in finally also closes its result set,
	 * while the connection belongs to the shared desk instance and stays open.
	 */
	protected Pair<Long, Long> getSpotIdMinAndMaxForArrayType(String arraytype) throws SQLException {
		
		Connection conn = ArrayTrackDesk.getSharedInstance().getConnection();
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT min(spotid), max(spotid) FROM Spot WHERE arraytypename = '"+
					SQLUtils.escapeQuotes(arraytype)+"'");
			rs.next();
			return Pair.make(rs.getLong(1), rs.getLong(2));
			
		} finally {
			if(stmt != null) stmt.close();
		}

	}
	
	/**
	 * dset_type is compared with dataSetType(); the builder passes 0 for raw data and 1 for
	 * normalized data. Example: ids 7, 3 and 9 give the pair (3, 9). Null is returned when no
	 * dataset has that type.
	 */
	protected Pair<Long,Long> getMinMaxDatasetIds(List<DbDataSetDescr> dset_descrs, int dset_type) {
		
		Long min = null;
		Long max = null;
		for(DbDataSetDescr dset : dset_descrs) {
			
			if(dset.dbDataSetId().dataSetType() == dset_type) {
				
				long dset_id = dset.dbDataSetId().dataId();
				if(min == null) {
					
					min = dset_id;
					max = dset_id;
				} else {
					
					if(dset_id < min.longValue()) {
						min = dset_id;
					}
					if(dset_id > max.longValue()) {
						max = dset_id;
					}
				}
			}

		}
		
		return min != null ? Pair.make(min, max) : null;
		
	}

	
	/** 
	 * Calculations can be performed in the SQL query itself or else cleared through the
	 * post-processing callback (ratios need to be transformed for instance) or else both.
	 * The default mode is CALCMODE_DATABASE_FUNCTIONS.
	 * @param p Number of digits after decimals to use in rounding for SQL-calculated results (i.e. CALCMODE_DATABASE_FUNCTIONS) - the default is 4
	 * */
	public void setCalculationRoundingPrecision(int p) {
		// Any "digits after decimals" option overwrites this value at the start of the next build.
		calcRndPrec = p;
	}
	
	/** 
	 * Calculations can be performed in the SQL query itself or else cleared through the
	 * post-processing callback (ratios need to be transformed for instance) or else both.
	 * The default mode is CALCMODE_DATABASE_FUNCTIONS.
	 * @param mode One of CALCMODE_DATABASE_FUNCTIONS, CALCMODE_POSTPROCESS_CODES, CALCMODE_SYMBOLIC
	 * */
	public void setCalculationMode(int mode) {
		// Only the three CALCMODE constants are accepted; any other value throws, and calcMode
		// stays unchanged.
		if(mode != CALCMODE_DATABASE_FUNCTIONS && mode != CALCMODE_POSTPROCESS_CODES && mode != CALCMODE_SYMBOLIC)
			throw new IllegalArgumentException("Invalid calculation mode: "+mode);
		calcMode = mode;
	}
	
	/** Sets a gene list to use for filtering spot entries */
	public void setGeneListFilter(SigGeneList sig_gl, String match_field) {
		
		// The filter is stored in the options map, so it is read by the next build. A null list
		// turns the filter off, while a non-null list with a null match field makes either builder
		// throw.
		optionsMap.put("genelist filter", sig_gl);
    	optionsMap.put("genelist filter match field", match_field);		
	}
	/** 
	 * Adds an extra filter condition (expected to be SQL code that will be added to
	 * the WHERE clause).  If there are no conditions then no constraint will be applied 
	 */
	public void addExtraFilterCondition(String filter_cond) {
		// Conditions are kept in the order they were added, and each is inserted as raw SQL inside
		// AND (...).
		extraFilterConditions.add(filter_cond);
	}
	
	/**
	 * Returns the raw option value, or null when the key is absent.
	 */
	public Object getOption(String opt) { return optionsMap.get(opt); }
	public boolean isOptionOn(String opt) { 
		
		// An absent key or Boolean.FALSE counts as off. Any value that is not a Boolean makes the
		// cast throw ClassCastException.
		Boolean bval = (Boolean)getOption(opt);
		if(bval == null || !bval.booleanValue())
			return false;
		return true;
	}
	public static boolean isOptionOn(String opt, Map<String,Object> opts) { 
		
		// Same test over a given map, so the static dialog code can check its default options
		// without a factory instance.
		Boolean bval = (Boolean)opts.get(opt);
		if(bval == null || !bval.booleanValue())
			return false;
		return true;
	}
	
	/**
	 * Does a GUI prompt to allow a user to customize the datasets and output options for a report.
	 * Returns null if the dialog is cancelled.
	 */
	public static Pair<List<DbDataSetDescr>,Map<String,Object>> promptGetDataSetsAndOptions(Map<String,Object> default_opts, 
					List<DbDataSetDescr> db_dset_descrs, boolean allow_spot_col_choices) throws SQLException {
		
		// One pass over the datasets finds which kinds of data exist. Controls that could not
		// apply are hidden and left unselected, so their saved options come back false.
		boolean bg_present, raw_data_present, two_ch_data_present;
		bg_present = raw_data_present = two_ch_data_present = false;
		for(DbDataSetDescr dset_descr : db_dset_descrs) {
			
			// Only exactly two channels counts here, while the builders test for two or more.
			if(dset_descr.numChannels() == 2)
				two_ch_data_present = true;
			if(dset_descr.hasBackground())  bg_present = true;
			if(dset_descr.dataType() == 0)
				raw_data_present = true;		
		}
		
		JTabbedPane tab_pane = new JTabbedPane();
		tab_pane.setBorder(new CompoundBorder(BorderFactory.createTitledBorder("Output Options"), 
			BorderFactory.createRaisedBevelBorder()));
		
		JPanel main_opts_panel = new JPanel();
		tab_pane.add("Intensity Data Fields",main_opts_panel);
		main_opts_panel.setLayout(new BoxLayout(main_opts_panel,BoxLayout.Y_AXIS));
		
		final JCheckBox ints = new JCheckBox("include intensities");        
		ints.setSelected(isOptionOn("include int",default_opts));
		final JCheckBox avals = new JCheckBox("include spot A-values");
		// The A-value option is offered only for two-channel data, and a default of true is
		// dropped when no such data exists.
		avals.setSelected(isOptionOn("include avg spot intensities",default_opts) && two_ch_data_present);
		avals.setVisible(two_ch_data_present);
		final JCheckBox subtract_bg_in_ints = new JCheckBox("subtract backgrounds in intensities");   		
		// A checkbox appears selected only when its default is on and the data allows it; this
		// same pattern repeats for each option below.
		subtract_bg_in_ints.setSelected(isOptionOn("sub bgs in int",default_opts) && bg_present);
		subtract_bg_in_ints.setVisible(bg_present);
		final JCheckBox separate_bgs   = new JCheckBox("include separate background columns");
		separate_bgs.setSelected(isOptionOn("include sep bgs",default_opts) && bg_present);
		separate_bgs.setVisible(bg_present);
		final JCheckBox log_ints = new JCheckBox("include log intensities");        
		log_ints.setSelected(isOptionOn("include log int",default_opts));
		final JCheckBox subtract_bg_in_log_ints = new JCheckBox("with backgrounds subtracted");        
		subtract_bg_in_log_ints.setSelected(isOptionOn("sub bgs in log int",default_opts) && bg_present);
		subtract_bg_in_log_ints.setVisible(bg_present);
		final JCheckBox ratios = new JCheckBox("include ratios");
		ratios.setSelected(isOptionOn("include ratios",default_opts) && two_ch_data_present);
		ratios.setVisible(two_ch_data_present);
		final JCheckBox subtract_bg_in_ratios = new JCheckBox("with backgrounds subtracted");        		
		subtract_bg_in_ratios.setSelected(isOptionOn("sub bgs in ratios",default_opts) && two_ch_data_present 
				&& bg_present);
		subtract_bg_in_ratios.setVisible(two_ch_data_present && bg_present);
		final JCheckBox log_ratios = new JCheckBox("include log ratios");
		log_ratios.setSelected(isOptionOn("include log ratios",default_opts) && two_ch_data_present);
		log_ratios.setVisible(two_ch_data_present);
		final JCheckBox subtract_bg_in_log_ratios = new JCheckBox("with backgrounds subtracted");        
		subtract_bg_in_log_ratios.setSelected(isOptionOn("sub bgs in log ratios",default_opts) 
															&& two_ch_data_present && bg_present);
		subtract_bg_in_log_ratios.setVisible(two_ch_data_present && bg_present);        
		final JRadioButton ratiosense_ch1_ch2 = new JRadioButton("ch1/ch2 ratios");
		final JRadioButton ratiosense_ch2_ch1 = new JRadioButton("ch2/ch1 ratios");
		final JRadioButton ratiosense_both = new JRadioButton("both ratios");        
		ButtonGroup bg = new ButtonGroup();
		bg.add(ratiosense_ch1_ch2);
		bg.add(ratiosense_ch2_ch1);
		bg.add(ratiosense_both);
		// Example: defaults ch1/ch2 on and ch2/ch1 off select the first radio button, and both on
		// select "both". Both off leave no button selected, which then saves both flags as false
		// and produces no ratio columns.
		ratiosense_ch1_ch2.setSelected(two_ch_data_present && isOptionOn("(ch1/ch2)",default_opts) 
													&& !isOptionOn("(ch2/ch1)", default_opts));
		ratiosense_ch1_ch2.setVisible(two_ch_data_present);
		ratiosense_ch2_ch1.setSelected(two_ch_data_present && isOptionOn("(ch2/ch1)",default_opts) 
													&& !isOptionOn("(ch1/ch2)", default_opts));
		ratiosense_ch2_ch1.setVisible(two_ch_data_present);
		ratiosense_both.setSelected(two_ch_data_present && isOptionOn("(ch2/ch1)",default_opts) 
													&& isOptionOn("(ch1/ch2)", default_opts));
		ratiosense_both.setVisible(two_ch_data_present);
		
		final JComboBox log_base_combo = new JComboBox(new String[] {"2","10","e"});
		log_base_combo.setSelectedItem(default_opts.get("log base"));
		// The spinner allows 0 to 16 digits in steps of 1, starting at the default precision.
		SpinnerNumberModel snm =  new SpinnerNumberModel(DEFAULT_CALCULATION_ROUNDING_PRECISION, 0, 16, 1);
		final JSpinner digs_after_dec_spinner = new JSpinner(snm);		
		Integer default_digs_prec = (Integer) default_opts.get("digits after decimals");
		// The spinner shows the default options' digit count when there is one, or the class
		// default of 4 otherwise.
		digs_after_dec_spinner.setValue(default_digs_prec != null ? default_digs_prec : new Integer(DEFAULT_CALCULATION_ROUNDING_PRECISION));
				
		final JCheckBox flags = new JCheckBox("include flag values (as integers)");        		
		flags.setSelected(isOptionOn("include flag",default_opts));
		final JCheckBox orig_flags = new JCheckBox("include original flag values");        		
		orig_flags.setSelected(isOptionOn("include orig flag string",default_opts));
		final JCheckBox exclude_neg_flagged = new JCheckBox("Exclude spots flagged as bad");
		exclude_neg_flagged.setSelected(isOptionOn("exclude neg nctr flagged data",default_opts));
		
		final JCheckBox spot_pixel_stats   = new JCheckBox("include spot pixel statistics");
		spot_pixel_stats.setSelected(isOptionOn("include spot pixel stats",default_opts) && raw_data_present);
		spot_pixel_stats.setVisible(raw_data_present);
		
		final JCheckBox probe_pvals   = new JCheckBox("include probe p-values");
		probe_pvals.setSelected(isOptionOn("include probe pvals",default_opts) && raw_data_present);
		probe_pvals.setVisible(raw_data_present);
		
		JPanel ints_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ints_panel.add(ints);
		ints_panel.add(avals);
		ints_panel.add(subtract_bg_in_ints);
		ints_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(ints_panel);
		
		JPanel sep_bgs_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		sep_bgs_panel.add(separate_bgs);            
		sep_bgs_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(sep_bgs_panel);
		
		JPanel log_ints_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		log_ints_panel.add(log_ints);
		log_ints_panel.add(subtract_bg_in_log_ints);
		log_ints_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(log_ints_panel);
		
		JPanel ratios_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		ratios_panel.add(ratios);
		ratios_panel.add(subtract_bg_in_ratios);
		ratios_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(ratios_panel);
		
		JPanel log_ratios_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		log_ratios_panel.add(log_ratios);
		log_ratios_panel.add(subtract_bg_in_log_ratios);
		log_ratios_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(log_ratios_panel);
		
		JPanel ratio_sense_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));		
		ratio_sense_panel.add(ratiosense_ch1_ch2);
		ratio_sense_panel.add(ratiosense_ch2_ch1);
		ratio_sense_panel.add(ratiosense_both);
		main_opts_panel.add(ratio_sense_panel);
		
		JPanel flags_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		flags_panel.add(flags);
		flags_panel.add(orig_flags);
		flags_panel.add(exclude_neg_flagged);
		flags_panel.setBorder(BorderFactory.createTitledBorder("Flags"));
		main_opts_panel.add(flags_panel);
		
		JPanel pixel_stats_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		pixel_stats_panel.add(spot_pixel_stats);
		pixel_stats_panel.add(probe_pvals);
		pixel_stats_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(pixel_stats_panel);
		
		JPanel log_base_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		log_base_panel.add(new JLabel("Log base:"));
		log_base_panel.add(log_base_combo);
		log_base_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(log_base_panel);
		
		JPanel digs_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));        
		digs_panel.add(new JLabel("Number of digits to show after decimals:"));
		digs_panel.add(digs_after_dec_spinner);
		digs_panel.setBorder(new EtchedBorder());
		main_opts_panel.add(digs_panel);
		
		JPanel col_grouping_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		col_grouping_pnl.add(new JLabel("Group columns by "));
		JRadioButton group_by_sample = new JRadioButton("samples (order by hyb. name)"); 
		JRadioButton group_by_label = new JRadioButton("dyes (order by hyb. name)");
		JRadioButton group_by_dataset = new JRadioButton("datasets");
        col_grouping_pnl.add(group_by_sample);
        col_grouping_pnl.add(group_by_label);
        col_grouping_pnl.add(group_by_dataset);
        bg = new ButtonGroup();
        bg.add(group_by_sample);
        bg.add(group_by_label);
        bg.add(group_by_dataset);
        // If none of the three grouping defaults is on, no grouping radio button is selected.
        // Saving then writes all three as false, and the builders fall back to dataset grouping.
        group_by_sample.setSelected(isOptionOn("group cols by sample calc",default_opts));
        group_by_label.setSelected(isOptionOn("group cols by label calc",default_opts));
        group_by_dataset.setSelected(isOptionOn("group cols by dataset",default_opts));
        main_opts_panel.add(col_grouping_pnl);

       JPanel tox_dsets_pnl = new JPanel(new BorderLayout());
       List<Long> hyb_ids = new ArrayList<Long>();
       for(DbDataSetDescr dset : db_dset_descrs) hyb_ids.add(dset.hybId());
       // The panel is created for the hyb ids of the given datasets. Its listener selects every
       // entry once its query finishes, so unless the user narrows the choice, every hyb counts as
       // chosen.
       final HybToxDataPanel tox_dset_sel_pnl = HybToxDataPanel.createForHybs(hyb_ids);
       tox_dset_sel_pnl.addQueryListener(new QueryListener() {
			public void queryFinished(QueryEvent qe) { tox_dset_sel_pnl.selectAll(); }
			public void queryStarted(QueryEvent qe) {}
			public void queryInterrupted(QueryEvent qe) {}
			public void queryFailed(QueryEvent qe) {}
			public void recordCountingFinished(QueryEvent qe) {}
		} );
       tox_dset_sel_pnl.setPreferredSize(new Dimension(450,350));
       tox_dsets_pnl.add(tox_dset_sel_pnl,BorderLayout.CENTER);
       JLabel instructions_lbl = new JLabel("<html><body>Here you can further refine your choice of datasets if necessary, by hilighting datasets to include.  If any datasets are chosen when the dialog is dismissed, then only those datasets will be included in the output.</body></html>");
       instructions_lbl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GREEN.darker().darker()), BorderFactory.createEmptyBorder(0,5,0,5)));
       instructions_lbl.setPreferredSize(new Dimension(450,60));
       tox_dsets_pnl.add(instructions_lbl,BorderLayout.SOUTH);
       tab_pane.add("Dataset Filtering",tox_dsets_pnl);
       
       // This panel's selected gene list and match field become the two gene-list filter options
       // when the dialog is confirmed.
       final SigGeneListFilterPanel gl_filter_pnl = new SigGeneListFilterPanel(
	            		db_dset_descrs,
	            				SigGeneListFilterPanel.SourcesOption.DB_ONLY,
	            					null,
	            						"SPOTID",
	            							true
	            		);
	         tab_pane.add("Gene Filtering",gl_filter_pnl);
	            
		Map<String,JCheckBox> spot_field_to_checkbox_map = null;
           
		// Offers one checkbox per column of the schema's SPOT table, except POS_COL_ALT. A box
		// starts checked when its name is in the default "spot fields" set.
		if(allow_spot_col_choices) {
			Set<String> default_spot_fields = (Set<String>) default_opts.get("spot fields");
			JPanel spot_fields_panel = new JPanel(new GridLayout(-1,4));
			tab_pane.add("Spot Fields",spot_fields_panel);
			spot_field_to_checkbox_map = new HashMap<String,JCheckBox>();			
			String at_schema = ArrayTrackDesk.getSharedInstance() .getSchemaName();
			for(Field f : ArrayTrackDesk.getSharedInstance().getSchema().getFieldsForTable(at_schema+".SPOT")) {
				
				if(f.fieldName().equals("POS_COL_ALT"))
					continue;
				JCheckBox cb = new JCheckBox(f.fieldName());
				if(default_spot_fields != null)
					cb.setSelected(default_spot_fields.contains(f.fieldName()));
				spot_field_to_checkbox_map.put(f.fieldName(),cb);
				spot_fields_panel.add(cb);
			}            
		}
		
        // The anonymous listener can only capture final locals, and the two flags were assigned in
        // the loop, so final copies are made here.
        final boolean final_bg_present = bg_present;
        final boolean final_two_ch_data_present = two_ch_data_present;
        
        // Keeps dependent controls usable only when they matter. Subtraction boxes need background
        // data and their main option, the ratio direction buttons need a ratio option, and the log
        // base needs a log option.
        ActionListener option_enabler_disabler = new ActionListener() {
        	public void actionPerformed(ActionEvent ae) {
        		
        		subtract_bg_in_ints.setEnabled(final_bg_present && (ints.isSelected() || avals.isSelected()));        		
        		subtract_bg_in_log_ints.setEnabled(final_bg_present && log_ints.isSelected());
        		subtract_bg_in_ratios.setEnabled(final_two_ch_data_present && final_bg_present && ratios.isSelected());
        		subtract_bg_in_log_ratios.setEnabled(final_two_ch_data_present && final_bg_present && log_ratios.isSelected());
        		boolean any_ratios_included = final_two_ch_data_present && (ratios.isSelected() || log_ratios.isSelected());        		
        		ratiosense_ch1_ch2.setEnabled(any_ratios_included);
        		ratiosense_ch2_ch1.setEnabled(any_ratios_included);
        		ratiosense_both.setEnabled(any_ratios_included);
        		log_base_combo.setEnabled(log_ints.isSelected() || log_ratios.isSelected());
        	}
        };        
        ints.addActionListener(option_enabler_disabler);
        avals.addActionListener(option_enabler_disabler);
        log_ints.addActionListener(option_enabler_disabler);
        ratios.addActionListener(option_enabler_disabler);
        log_ratios.addActionListener(option_enabler_disabler);
        
        // The listener ignores its event argument, so calling it with null sets the initial
        // enabled states before the dialog opens.
        option_enabler_disabler.actionPerformed(null);
        
		JPanel dset_naming_opts_panel = new JPanel();
		tab_pane.add("Dataset Naming",dset_naming_opts_panel);
		dset_naming_opts_panel.setLayout(new BoxLayout(dset_naming_opts_panel,BoxLayout.Y_AXIS));

		JCheckBox hyb_name = new JCheckBox("include hybridization name");
        hyb_name.setSelected(isOptionOn("include hyb name",default_opts));
        dset_naming_opts_panel.add(hyb_name);
        JCheckBox braces_around_hybname = new JCheckBox("include braces ({}) around hybridization name");
        braces_around_hybname.setSelected(isOptionOn("braces around hybridization name",default_opts));
        dset_naming_opts_panel.add(braces_around_hybname);
        JCheckBox raw_data_descr = new JCheckBox("include raw dataset description");
        raw_data_descr.setSelected(isOptionOn("include raw dataset descr",default_opts));
        dset_naming_opts_panel.add(raw_data_descr);
        JCheckBox norm_descr = new JCheckBox("include normalization description");
        norm_descr.setSelected(isOptionOn("include norm descr",default_opts));
        dset_naming_opts_panel.add(norm_descr);
        JCheckBox label_calcs_in_eval_cols = new JCheckBox("include calculation descriptions in ratio and intensity column names");
        label_calcs_in_eval_cols.setSelected(isOptionOn("label calculation in expr val col names",default_opts));
        dset_naming_opts_panel.add(label_calcs_in_eval_cols);
        JCheckBox samples_in_eval_cols = new JCheckBox("include samples in ratio and intensity column names");
        samples_in_eval_cols.setSelected(isOptionOn("samples in expr val col names",default_opts));
        dset_naming_opts_panel.add(samples_in_eval_cols);
                
		// The confirm dialog is modal, so the method waits here until the user chooses. Any answer
		// other than OK returns null.
		int choice = JOptionPane.showConfirmDialog(ArrayTrackDesk.getSharedInstance(),tab_pane, "View Options", JOptionPane.OK_CANCEL_OPTION);
		
		if(choice == JOptionPane.OK_OPTION) {
			
			// The new map starts as a copy of the defaults, so keys the dialog does not edit, such
			// as "spot fields" when column choice is off, carry over unchanged.
			Map<String,Object> new_opts = new HashMap<String,Object>(default_opts);
			new_opts.put("include int", new Boolean(ints.isSelected()));
			new_opts.put("sub bgs in int", new Boolean(subtract_bg_in_ints.isSelected()));
			new_opts.put("include avg spot intensities", new Boolean(avals.isSelected()));
			// A single checkbox drives background subtraction for both intensities and A-values.
			new_opts.put("sub bgs in avg spot intensities", new Boolean(subtract_bg_in_ints.isSelected()));

			new_opts.put("include log int", new Boolean(log_ints.isSelected()));
			new_opts.put("sub bgs in log int", new Boolean(subtract_bg_in_log_ints.isSelected()));
			new_opts.put("include ratios", new Boolean(ratios.isSelected()));
			new_opts.put("sub bgs in ratios", new Boolean(subtract_bg_in_ratios.isSelected()));
			new_opts.put("include log ratios", new Boolean(log_ratios.isSelected()));
			new_opts.put("sub bgs in log ratios", new Boolean(subtract_bg_in_log_ratios.isSelected()));
			// Example: choosing "both ratios" sets both direction flags true, while choosing
			// "ch2/ch1 ratios" sets only "(ch2/ch1)".
			new_opts.put("(ch1/ch2)", new Boolean(ratiosense_ch1_ch2.isSelected() || ratiosense_both.isSelected()));
			new_opts.put("(ch2/ch1)", new Boolean(ratiosense_ch2_ch1.isSelected() || ratiosense_both.isSelected()));
			new_opts.put("log base",log_base_combo.getSelectedItem());
			// The spinner's value is stored as an Integer, matching the cast the builders apply to
			// this option.
			Number digs_after_dec = (Number)digs_after_dec_spinner.getValue();
			if(digs_after_dec != null)
				new_opts.put("digits after decimals", new Integer(digs_after_dec.intValue()));
			
	        new_opts.put("include sep bgs",new Boolean(separate_bgs.isSelected()));                            	
			new_opts.put("include flag",new Boolean(flags.isSelected()));
	        new_opts.put("include orig flag string", new Boolean(orig_flags.isSelected()));
	        new_opts.put("exclude neg nctr flagged data", new Boolean(exclude_neg_flagged.isSelected()));
	        new_opts.put("include spot pixel stats", new Boolean(spot_pixel_stats.isSelected()));
	        new_opts.put("include probe pvals", new Boolean(probe_pvals.isSelected()));

	        new_opts.put("group cols by dataset", new Boolean(group_by_dataset.isSelected()));
	        new_opts.put("group cols by label calc", new Boolean(group_by_label.isSelected()));
	        new_opts.put("group cols by sample calc", new Boolean(group_by_sample.isSelected()));
	        
	        
	        new_opts.put("include hyb name", new Boolean(hyb_name.isSelected()));
	        new_opts.put("braces around hybridization name", new Boolean(braces_around_hybname.isSelected()));
	        new_opts.put("include raw dataset descr", new Boolean(raw_data_descr.isSelected()));
	        new_opts.put("include norm descr", new Boolean(norm_descr.isSelected()));
	        new_opts.put("label calculation in expr val col names", new Boolean(label_calcs_in_eval_cols.isSelected()));
	        new_opts.put("samples in expr val col names", new Boolean(samples_in_eval_cols.isSelected()));
	        
	        new_opts.put("genelist filter", gl_filter_pnl.getSelectedGeneList());
	        new_opts.put("genelist filter match field", gl_filter_pnl.getSelectedMatchField());
	        
	        if(allow_spot_col_choices) {
	        	
	        	// Only checked fields are kept. An empty set is valid and produces no Spot
	        	// columns.
	        	Set<String> spot_fields = new HashSet<String>();
	        	for(String fieldname : spot_field_to_checkbox_map.keySet()) {
	        		
	        		JCheckBox cb = spot_field_to_checkbox_map.get(fieldname);
	        		if(cb.isSelected())
	        			spot_fields.add(fieldname);
	        	}
	        	new_opts.put("spot fields",spot_fields);
	        }
	        
	        // If any hyb ids are selected, only datasets whose hyb id is among them are kept. With
	        // none selected, every dataset is returned.
	        final Set<Long> sel_hyb_ids =  new HashSet<Long>(tox_dset_sel_pnl.getSelectedHybIds());
	        List<DbDataSetDescr> chosen_dsets;
	    	if(sel_hyb_ids.size() > 0) {    	
				Func<DbDataSetDescr,Boolean> has_selected_hybid = new Func<DbDataSetDescr,Boolean>() {
					public Boolean apply(DbDataSetDescr dset) {
						return (sel_hyb_ids.contains(dset.hybId()));
					}
				};
				chosen_dsets = ListUtilities.filter(db_dset_descrs,has_selected_hybid);
				
	        } else 
	        	chosen_dsets = db_dset_descrs;
			return Pair.make(chosen_dsets, new_opts);
		} else {
			
			// Cancelling or closing the dialog returns null, and no options are changed.
			return null;			
		}
	}
	
	// Default options for the data viewer
	public static Map<String,Object> getDefaultViewerOptions() {
		
		// Viewer defaults: intensities with separate background columns and original flag text, no
		// log values or ratios, columns grouped by sample, and names showing the hyb name in
		// braces plus the calculation and sample.
		Map<String,Object> opts = new HashMap<String,Object>();
    	opts = new HashMap<String,Object>();
    	opts.put("include int", new Boolean(true));
    	opts.put("sub bgs in int", new Boolean(false));
    	opts.put("include log int", new Boolean(false));
    	opts.put("sub bgs in log int", new Boolean(false));
    	opts.put("include ratios", new Boolean(false));
    	// Subtraction for ratios and log ratios is preset to true, so it applies as soon as either
    	// ratio option is switched on.
    	opts.put("sub bgs in ratios", new Boolean(true));
    	opts.put("include log ratios", new Boolean(false));
    	opts.put("sub bgs in log ratios", new Boolean(true));
    	
    	opts.put("log base", "2");
    	opts.put("digits after decimals", new Integer(4));
    	opts.put("include sep bgs", new Boolean(true));
    	opts.put("include flag", new Boolean(false));
    	opts.put("include orig flag string", new Boolean(true));
    	opts.put("exclude neg nctr flagged data", new Boolean(false));
    	opts.put("include avg spot intensities", new Boolean(false));
    	opts.put("sub bgs in avg spot intensities", new Boolean(false));
       	opts.put("include spot pixel stats", new Boolean(false));
       	opts.put("include probe pvals", new Boolean(false));
       	opts.put("(ch1/ch2)", new Boolean(true));
    	opts.put("(ch2/ch1)", new Boolean(false));
       	opts.put("group cols by dataset", new Boolean(false));
    	opts.put("group cols by label calc", new Boolean(false));
    	opts.put("group cols by sample calc", new Boolean(true));
    	opts.put("include hyb name", new Boolean(true));
    	opts.put("braces around hybridization name", new Boolean(true));
    	opts.put("include raw dataset descr", new Boolean(false));
    	opts.put("include norm descr", new Boolean(false));
    	opts.put("label calculation in expr val col names", new Boolean(true));
    	opts.put("samples in expr val col names", new Boolean(true));
    	
    	// Spot columns reported by default; the field-spec ordering method emits them sorted by
    	// name, before every data column.
    	Set<String> spot_fields = new HashSet<String>();
    	spot_fields.add("POS_DESCR_MFR");
    	spot_fields.add("SPOTID");
    	spot_fields.add("GENEBANKACC");
    	spot_fields.add("GEN_ID_MFR");
    	spot_fields.add("GENENAME");
    	spot_fields.add("LOCUSID");    	
    	spot_fields.add("GENENAME_UPPER");
    	spot_fields.add("GEN_DESCR_MFR");
    	spot_fields.add("REFSEQ");    	
    	spot_fields.add("CONTROL_TYPE");
    	opts.put("spot fields",spot_fields);

      return opts;
      
	}
	
	/** Returns a reasonable set of options for generating a report (for possible submission to a factory method) with simple expression data */
	public static Map<String,Object> getSimpleExpressionDataOutputOptions(List<DbDataSetDescr> db_dset_descrs) {
		
		// Picks log intensities for single-channel data and log ratios for two-channel data, each
		// with background subtraction, plus integer flags and 12 decimal places. A mixed list
		// turns on both.
		Map<String,Object> opts = new HashMap<String,Object>();
		
		boolean one_ch_data_present = false;
		boolean two_ch_data_present = false;
		
		for(DbDataSetDescr dset_descr : db_dset_descrs) {
			
			// Datasets reporting any other channel count set neither flag, so a list made only of
			// them selects no calculated values at all.
			if(dset_descr.numChannels() == 1) {
				one_ch_data_present = true;
			} else if(dset_descr.numChannels() == 2) {
				two_ch_data_present = true;
			}
		}
		
    	opts.put("include int", new Boolean(false));
    	opts.put("sub bgs in int", new Boolean(false));
    	opts.put("include log int", new Boolean(one_ch_data_present));
    	opts.put("sub bgs in log int", new Boolean(true));
    	opts.put("include ratios", new Boolean(false));
    	opts.put("sub bgs in ratios", new Boolean(true));
    	opts.put("include log ratios", new Boolean(two_ch_data_present));
    	opts.put("sub bgs in log ratios", new Boolean(true));
    	opts.put("log base", "2");
    	opts.put("digits after decimals", new Integer(12));
    	opts.put("include sep bgs", new Boolean(false));
    	opts.put("include flag", new Boolean(true));
    	opts.put("include orig flag string", new Boolean(false));
    	opts.put("exclude neg nctr flagged data", new Boolean(false));
    	opts.put("include avg spot intensities", new Boolean(false));
    	opts.put("sub bgs in avg spot intensities", new Boolean(false));
       	opts.put("include spot pixel stats", new Boolean(false));
       	opts.put("include probe pvals", new Boolean(false));
       	opts.put("(ch1/ch2)", new Boolean(true));
    	opts.put("(ch2/ch1)", new Boolean(false));
       	opts.put("group cols by dataset", new Boolean(false));
    	opts.put("group cols by label calc", new Boolean(false));
    	opts.put("group cols by sample calc", new Boolean(true));
    	opts.put("include hyb name", new Boolean(true));
    	opts.put("braces around hybridization name", new Boolean(true));
    	opts.put("include raw dataset descr", new Boolean(false));
    	opts.put("include norm descr", new Boolean(false));
    	opts.put("label calculation in expr val col names", new Boolean(true));
    	opts.put("samples in expr val col names", new Boolean(true));
    	
    	Set<String> spot_fields = new HashSet<String>();    	
    	spot_fields.add("SPOTID");
    	spot_fields.add("GENEBANKACC");
    	spot_fields.add("GEN_ID_MFR");
    	spot_fields.add("GENENAME");
    	spot_fields.add("LOCUSID");
    	spot_fields.add("UNIGENEID");
    	spot_fields.add("CLONEID");
    	spot_fields.add("GEN_DESCR_MFR");
    	spot_fields.add("REFSEQ");        		
    	
    	opts.put("spot fields",spot_fields);
    	
    	return opts;
    	
	}
	
	/**
	 * Describes one output column: its SQL expression, display name, source dataset, optional
	 * post-processing codes, category and channel. The builders place these specs in the same
	 * order as the select columns.
	 */
	static public class SelectFieldSpec extends ExprDataColDescr{
		
		protected String fieldExpr;
		protected String colName;		
		
		//  A null value for the dataset descr implies that that the Spot view is the data source, and an integer for the gene id type code implies that this is a feature field	
		protected DbDataSetDescr srcDsetDescr;
		protected Integer geneIdTypeCode;
		
		protected List<PostProcessedSQL.PostProcessingCode> postProcessingCodes;
		protected ExprDataColDescr.ColumnCategory columnCategory; // flag, or intensity/ratio, etc. or other of some kind
		protected Integer chNum;
		
		/**
		 * Constructor for a Spot column. It has no source dataset, category SPOT and no channel,
		 * and the gene id type code records which kind of gene identifier the field holds.
		 */
		public SelectFieldSpec(String field_expr, String col_name, Integer gene_id_type_code, List<PostProcessedSQL.PostProcessingCode> post_processing) {
			
			fieldExpr = field_expr;
			colName = col_name;
			srcDsetDescr = null;
			geneIdTypeCode = gene_id_type_code;
			postProcessingCodes = post_processing;
			columnCategory = ColumnCategory.SPOT;
		}
						
		/**
		 * Constructor for a dataset column. The gene id type code is always null here, and ch_num
		 * is 1 or 2 for per-channel values or null for values that mix channels.
		 */
		public SelectFieldSpec(String field_expr, String col_name, DbDataSetDescr dset_descr, List<PostProcessedSQL.PostProcessingCode> post_processing, 
								ExprDataColDescr.ColumnCategory field_category, Integer ch_num) {
		
			fieldExpr = field_expr;
			colName = col_name;
			srcDsetDescr = dset_descr;
			geneIdTypeCode = null;
			postProcessingCodes = post_processing;
			columnCategory = field_category;
			chNum = ch_num;
		}
				
		public String getFieldExpr() { return fieldExpr; }
		public List<PostProcessedSQL.PostProcessingCode> getPostProcessingCodes() { return postProcessingCodes; }
		public Integer getChannelNum() { return chNum; }
		public String toString() { return colName + " (dset "+ srcDsetDescr.dataId() + ")"; }
		public String getColumnName() { return colName; }
		
		public DbDataSetDescr getSourceDataSetDescr() { return srcDsetDescr; }
		public Integer getGeneIdTypeCode() { return geneIdTypeCode; }		
		public ExprDataColDescr.ColumnCategory getColumnCategory() { return columnCategory; }
		/**
		 * Both the NCTR integer flag and the original flag text count as flag columns, and every
		 * other category does not.
		 */
		public boolean isFlagColumn() { 
			if(columnCategory == ColumnCategory.FLAG_NCTR || columnCategory == ColumnCategory.FLAG_MFR) return true;
			else return false;
		}
		
		private static final long serialVersionUID = 1L;		
		
	}
	
}
