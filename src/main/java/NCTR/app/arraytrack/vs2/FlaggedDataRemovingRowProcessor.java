package NCTR.app.arraytrack.vs2;

import NCTR.database.SQLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blanks expression-data values whose source data set has a negative NCTR flag in the same row;
 * every other value passes through unchanged.
 */
public class FlaggedDataRemovingRowProcessor implements SQLUtils.RowProcessor
{
  List<? extends ExprDataColDescr> colSpecs;
  
  Map<DbDataSetDescr,Integer> dsetToNctrFlagCix = new HashMap<DbDataSetDescr,Integer>();
  Map<DbDataSetDescr,Integer> dsetToOrigFlagCix = new HashMap<DbDataSetDescr,Integer>();
  
  
  public FlaggedDataRemovingRowProcessor( final List<? extends ExprDataColDescr> col_specs )
  {
    colSpecs = col_specs;
    final int num_cols = colSpecs.size();

    dsetToNctrFlagCix = new HashMap<DbDataSetDescr,Integer>();
    dsetToOrigFlagCix = new HashMap<DbDataSetDescr,Integer>();
    
    // When a data set has several flag columns of one category, the last index wins. Columns
    // without a source data set are never mapped.
    for( int cix=0; cix < num_cols; ++cix ) // pre-gather the indices of NCTR and original flag columns
    {
      final ExprDataColDescr col_spec = colSpecs.get(cix);
      
      final DbDataSetDescr dset = col_spec.getSourceDataSetDescr();
      if( dset != null )
      {
        if( col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_MFR )
          dsetToOrigFlagCix.put(dset,cix);
        else
        if( col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.FLAG_NCTR )
          dsetToNctrFlagCix.put(dset,cix);
      }
    }
  }
  
     
  /**
   * Returns a new row of exactly colSpecs.size() values in colSpecs order; row_vals must be
   * indexed the same way.
   */
  @Override public List<Object> processRow( final List<Object> row_vals, final int rnum )
  {
    final int num_cols = colSpecs.size();
    final List<Object> new_row_vals = new ArrayList<Object>();
    
    for( int cix=0; cix < num_cols; ++cix )
    {
      final ExprDataColDescr col_spec = colSpecs.get(cix);
      
      Object new_val; // value of this column in the current row
      if( col_spec.getColumnCategory() == ExprDataColDescr.ColumnCategory.EXPR_DATA )  // TODO: can also do background columns
      {
        final DbDataSetDescr src_dset = col_spec.getSourceDataSetDescr();
        final Integer nctrflag_cix = dsetToNctrFlagCix.get(src_dset);
        if( nctrflag_cix != null )
        {
          final Number flag_val = (Number) row_vals.get(nctrflag_cix);

          // intValue truncates toward zero, so -0.5 counts as 0 and the value is kept, while -1
          // blanks it. A null flag keeps the value.
          if( flag_val != null && flag_val.intValue() < 0 )  // the row values may be of any Number type, e.g. BigDecimal, so compare via intValue()
            new_val = null; // remove the value - the spot is flagged
          else
            new_val = row_vals.get(cix);
        }
        else  // no relevant NCTR flags found for this  column
          new_val = row_vals.get(cix);  // pass it through unchanged
      }
      else  // passed any non-expression-data column values through unmodified
        new_val = row_vals.get(cix);
      
      new_row_vals.add(new_val);
    }
    
    return new_row_vals;
  }

}
