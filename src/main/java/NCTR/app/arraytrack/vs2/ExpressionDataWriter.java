/*
 * Writes the expression values of a set of data sets as text to an output stream and returns
 * descriptors of the columns written. The constructor checks whether all data sets share one array
 * type and fixes the settings that decide the write strategy. writeExpressionData then sends the
 * work down one of three paths. If the array types are mixed, a gene-matched producer is used. If
 * they share a type, the narrow-query producer is used, or a single wide SQL query built by
 * buildSQLForCommonArrayTypeData. The caller owns the stream; it is flushed but not closed.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.database.SQLUtils;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;
import NCTR.util.swing.ProgressDialog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller that writes the text for expression data. Encapsulates
 * the logic for accessing the appropriate low-level implementation
 * approach to get the actual expression data.
 **/
public class ExpressionDataWriter
{
  /**
   * Data sets whose values are written; whether their array types agree decides which path
   * writeExpressionData takes.
   */
  List<DbDataSetDescr>  dsetDescrs;
  SigGeneList  geneListFilter;
  String geneListFilterMatchField;
  List<String>  geneIdTypesToInclude;
  Double logBase;
  boolean subBgs, excludeNegativelyFlaggedSpots;
  boolean includeLabelsInExprColNames, includeSamplesInExprColNames;
  /**
   * Three-valued: the wide-query path treats null as symbolic, the narrow path treats null as
   * non-symbolic, and the mixed path accepts only null or false.
   */
  Boolean symbolicExprVals;
  String  commonArrayType;
  /**
   * Set only when a common array type exists; it stays null for mixed collections, and that path
   * never reads it.
   */
  CommonArrayTypeImpl  commonArrayTypeImpl;
  PostProcessedSQL  postProcessedSQL;

  public ExpressionDataWriter(
    List<DbDataSetDescr> dset_descrs,SigGeneList gl_filter,
    String gl_filter_match_field,
    List<String> geneid_types_to_include,
    Double log_base,Boolean symbolic_expression_values,boolean sub_bgs,
    boolean exclude_negatively_flagged_spots,
    boolean output_labels_in_expr_col_names,
    boolean output_samples_in_expr_col_names
  )
  {
    dsetDescrs = dset_descrs;
    geneListFilter = gl_filter;
    geneListFilterMatchField = gl_filter_match_field;
    geneIdTypesToInclude = geneid_types_to_include;
    // Passing Double.NaN stores null, and passing 2.0 stores 2.0, so callers may use NaN to ask
    // for no log transform.
    logBase = (log_base!=null && !log_base.isNaN()) ? log_base : null;  // null means don't use logs
    symbolicExprVals = symbolic_expression_values;
    subBgs = sub_bgs;
    excludeNegativelyFlaggedSpots = exclude_negatively_flagged_spots;
    includeLabelsInExprColNames = output_labels_in_expr_col_names;
    includeSamplesInExprColNames = output_samples_in_expr_col_names;
    commonArrayType = Utils.getCommonArrayTypeIfAny(dsetDescrs);
    // With mixed array types, the gene id type list also serves as the single match field, so it
    // must have exactly one entry, and an empty list fails too; a gene list filter must match on
    // that same field.
    if ( commonArrayType==null )
    {  if ( geneIdTypesToInclude.size()!=1 )
        throw new IllegalArgumentException
          ("For multi-arraytype data set collections, exactly one gene id type must be specified.");
      String match_field = geneIdTypesToInclude.get(0);
      if ( geneListFilter!=null && geneListFilterMatchField!=null &&
           !geneListFilterMatchField.equals(match_field)
         )
        throw new IllegalArgumentException
          ("For multi-arraytype data set collections, the gene list match field must be the same as the overall match field.");
    }
    else
    {  // All arrays in source key are of same type
      // The constructor always picks the narrow strategy here, so the wide-query branch runs only
      // if this field is changed afterwards.
      commonArrayTypeImpl = CommonArrayTypeImpl.NARROW_QUERY_PROGRAM_ASSEMBLED;
    }
  }

  /**
   * Builds a BufferedWriter around os, chooses a producer by array-type situation and strategy,
   * and returns the column descriptors of the written data.
   */
  public List<? extends ExprDataColDescr> writeExpressionData(OutputStream os,ProgressDialog prog_dlg) throws SQLException,IOException,UserCanceledException
  {
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

    List<? extends ExprDataColDescr> col_specs;
    if ( commonArrayType != null )
    {  // All arrays in source key are of same type
      if ( commonArrayTypeImpl==CommonArrayTypeImpl.DIRECT_WIDE_DATA_QUERY )
      {  // Use single wide-data query at the database:
        PostProcessedSQL ppsql = buildSQLForCommonArrayTypeData();
        col_specs = ppsql.getSelectFieldSpecs();
        FlaggedDataRemovingRowProcessor badflag_data_blanking_processor =
          excludeNegativelyFlaggedSpots ? new FlaggedDataRemovingRowProcessor(col_specs) : null;
        // Only symbolic values are exported here; a false value throws instead of writing
        // anything.
        if ( symbolicExprVals==null || symbolicExprVals )
        {
          // A new connection is opened for this one export and closed once the export returns.
          Connection conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
          SQLUtils.exportSQLResultsPlainText(ppsql.getQuery(),
            conn,ppsql.getColumnNames(),bw,"\t",null,badflag_data_blanking_processor,prog_dlg);
          conn.close();
        }
        else
          throw new RuntimeException("Only symbolic expression values are supported currently in the WideDataQuery implementation.");
      }
      else
      {  // Select base values using one query, and then use one query per expr column to add each required value
        if ( commonArrayTypeImpl!=CommonArrayTypeImpl.NARROW_QUERY_PROGRAM_ASSEMBLED )
          throw new RuntimeException("Unrecognized implementation method.");
        try {
          // A null symbolicExprVals becomes false for the narrow producer.
          NarrowQueryExpressionDataProducer.OutputOptions output_opts = new NarrowQueryExpressionDataProducer.OutputOptions(
            geneIdTypesToInclude,
            (symbolicExprVals!=null )? symbolicExprVals.booleanValue() : false,
            logBase,subBgs,excludeNegativelyFlaggedSpots,
            includeLabelsInExprColNames,includeSamplesInExprColNames
          );
          col_specs = NarrowQueryExpressionDataProducer.writeExpressionData(bw,dsetDescrs,geneListFilter,geneListFilterMatchField,output_opts,prog_dlg);
        } catch (MixedArrayTypesException mae) {
          throw new RuntimeException("Algorithm error: mixed arraytype data should not be handled by narrow query data producer.");
        } catch (SigGeneList.LoadingException sglle) {
          // Loading errors from the gene list are unwrapped so that SQL and I/O causes reach the
          // caller as this method's declared checked exceptions; any other cause is wrapped
          // unchecked.
          Throwable t = sglle.getCause();
          if ( t instanceof SQLException )
            throw (SQLException)t;
          else if ( t instanceof IOException )
            throw (IOException)t;
          else
            throw new RuntimeException(t);
        }
      }
    }
    else
    {  // Data has mixed array types
      // GeneMatchedDataProducer.exportGeneMatchedExpressionData handles case of selected genes to report
      String match_field = geneIdTypesToInclude.get(0);
      // Only non-symbolic output is accepted, with null counting as non-symbolic. The log base
      // handed over is 2 whenever any log base was chosen, and NaN otherwise.
      if ( symbolicExprVals==null || !symbolicExprVals )
      {  col_specs = GeneMatchedDataProducer.exportGeneMatchedExpressionData(
          dsetDescrs,match_field,true,
          Pair.make(geneListFilter,match_field), // gene list may be null
          true,false,subBgs,false,(logBase!=null)?2:Double.NaN,
          excludeNegativelyFlaggedSpots,false,bw,prog_dlg
        );
      }
      else
        throw new RuntimeException("Symbolic expression values are not supported for data with mixed array types.");
    }
    // Required because the writer is never closed; without the flush, buffered text would stay
    // unwritten to os.
    bw.flush();
    // The caller takes care of closing the OutputStream
    return col_specs;
  }

  /**
   * Starts from the default output options for the data sets. It then overrides spot fields, log
   * choice, background subtraction and column naming from this writer's fields, and adds a gene
   * list subquery when a filter is set.
   */
  protected PostProcessedSQL buildSQLForCommonArrayTypeData()
  {
    Map<String,Object> output_opts = WideDataSQLFactory.getSimpleExpressionDataOutputOptions(dsetDescrs);
  
      // The set collapses duplicate gene id types into one spot field each.
      Set<String> spot_fields = new HashSet<>();
      List<String> sel_geneid_types = geneIdTypesToInclude;
      for ( String geneid_type : sel_geneid_types )
        spot_fields.add(geneid_type);
    output_opts.put("spot fields",spot_fields);
  
    // A base of 2.0 is stored as "2"; a base of 10.0 is stored as "10.0" through Double.toString.
    if ( logBase!=null )
      output_opts.put("log base",(logBase.doubleValue()==2 ? "2" : logBase.toString()));
  
    // Exclude the values (e.g. int vs. log int) that are not going to be included:
    if ( output_opts.get("include log int").equals(Boolean.TRUE) ||
         output_opts.get("include int").equals(Boolean.TRUE)
       )
    {  output_opts.put("include log int",new Boolean(logBase!=null));
       // Exactly one option of the pair ends up true; for example, with logBase 10.0, "include log
       // int" becomes true and "include int" false. The defaults map must hold these keys, since
       // equals is called on the result of get.
       output_opts.put("include int",new Boolean(logBase==null));
    }
    else if ( output_opts.get("include log ratios").equals(Boolean.TRUE) ||
              output_opts.get("include ratios").equals(Boolean.TRUE)
            )
    {  output_opts.put("include log ratios",new Boolean(logBase!=null));
       output_opts.put("include ratios",new Boolean(logBase==null));
    }

    output_opts.put("sub bgs in int",subBgs);
    output_opts.put("sub bgs in log int",subBgs);
    output_opts.put("sub bgs in ratios",subBgs);
    output_opts.put("sub bgs in log ratios",subBgs);
    output_opts.put("label calculation in expr val col names",includeLabelsInExprColNames);
    output_opts.put("samples in expr val col names",includeSamplesInExprColNames);
    
    // When a gene list is set, rows are kept only if their spot field (alias s) appears in
    // Significant_GeneList for that list's experiment id and name, with quotes in the name
    // escaped.
    WideDataSQLFactory qry_factory = new WideDataSQLFactory(output_opts);
    qry_factory.setCalculationMode(2);
    if ( geneListFilter!=null )
    {  qry_factory.addExtraFilterCondition
         ( "s."+geneListFilterMatchField +" IN " +
             "(SELECT sgl."+geneListFilterMatchField +" FROM Significant_GeneList sgl " +
              "WHERE sgl.expid = "+geneListFilter.expId()+" " +
              "AND sgl.genelist_name = '" +Utils.escapeQuotes(geneListFilter.name())+ "')"
         );
    }
    try {
      // Mixed array types are not expected here, because this method runs only after a common
      // array type was found.
      return qry_factory.sqlQueryForDataSetDescrs(dsetDescrs);
    } catch ( MixedArrayTypesException mate ) {
      throw new RuntimeException("Programming error: mixed array types encountered after finding common arraytype(?)");
    }
  }

  /**
   * Collects the experiment ids of all data sets; duplicates collapse in the set.
   */
  protected Set<Long> getInvolvedExpIds()
  {
    Set<Long> expids = new HashSet<Long>();
    for ( DbDataSetDescr dset : dsetDescrs )
      expids.add(dset.expId());
    return expids;
  }

  protected String getInvolvedExpIdsString()
  {  return StringUtilities.stringFrom(getInvolvedExpIds()); }

  /**
   * The two strategies for data sets of one array type: a single wide SQL query exported directly,
   * or narrow queries assembled in program code.
   */
  enum CommonArrayTypeImpl {
    DIRECT_WIDE_DATA_QUERY,
    NARROW_QUERY_PROGRAM_ASSEMBLED
  }

}
