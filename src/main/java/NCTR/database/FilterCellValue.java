package NCTR.database;

import NCTR.util.StringUtilities;

import java.util.Collection;
import java.util.regex.Pattern;

/**
   Class for a cell value filter definition.

   A cell value filter is a WHERE clause condition of the form
   <br>
      <b>operator</b>
      <i>right_operand</i>
   <br> 
   where <b>operator</b> is a comparison operator such as <b>=</b>, <b>IN</b>,
   <b>IS NULL</b>, <b>LIKE</b> etc. and <i>right_operand</i> is one or
   more values that appear on the right side of the operator.
   Since the left operand is the column the filter is associated with,
   it suffices to record the right operand and the operator,
   not the entire WHERE clause.
   <p>
   The operators are the SQL operators plus <i>Contains</i> and
   <i>Doesn't Contain</i>, which map to LIKE and NOT LIKE.
   <p>
   Case sensitive or not is treated as an option of the filter.
   <p>
   A field that appears in a right operand is written as its column name
   enclosed in double quotes and vertical bars, like |"field name"|.
*/
public class FilterCellValue
{
  /**
   * The display text from toString differs from the SQL text for CONTAINS, DOESNT_CONTAIN and NE.
   * Anything that builds SQL must use getSQLOp; toString is only for display.
   */
  public enum Operator
  {
     CONTAINS ()
     {
       public String getSQLOp() { return "LIKE" ; }
       public String toString() {  return "Contains" ; } 
     }
     , DOESNT_CONTAIN ()
     {
       public String getSQLOp() { return "NOT LIKE" ; }
       public String toString() {  return "Doesn't Contain" ; } 
     }
     , IN_LIST ()
     {
       public String getSQLOp() { return "IN" ; }
       public String toString() { return "In List" ; } 
     }
     , LIKE ()
     {
       public String getSQLOp() { return "LIKE" ; }
       public String toString() { return "Like" ; } 
     }
     , NOT_LIKE ()
     {
       public String getSQLOp() { return "NOT LIKE" ; }
       public String toString() { return "Not Like" ; } 
     }
     , IS_NULL ()
     {
       public String getSQLOp() {  return "IS NULL" ; }
       public String toString() {  return "Is Null" ; } 
     }
     , IS_NOT_NULL ()
     {
       public String getSQLOp() {  return "IS NOT NULL" ; }
       public String toString() {  return "Is Not Null" ; } 
     }
     , EQ()
     {
       public String getSQLOp() {  return "=" ; }
       public String toString() {  return "=" ; } 
     }
     , NE()
     {
       public String getSQLOp() {  return "<>" ; }
       public String toString() {  return "/=" ; } 
     }
     , LT()
     {
       public String getSQLOp() {  return "<" ; }
       public String toString() {  return "<" ; } 
     }
     , LE()
     {
       public String getSQLOp() {  return "<=" ; }
       public String toString() {  return "<=" ; } 
     }
     , GT()
     {
       public String getSQLOp() {  return ">" ; }
       public String toString() {  return ">" ; } 
     }
     , GE()
     {
       public String getSQLOp() {  return ">=" ; }
       public String toString() {  return ">=" ; } 
     }
     ; 
  
    /** 
      returns corresponding actual SQL operator
    */
    public abstract String getSQLOp() ; 
    
    /**
      @return true unless this is IS_NULL or IS_NOT_NULL
    */
    public boolean requiresRightOperand()
    {
      // IS_NULL and IS_NOT_NULL stand alone in SQL, so their right operand may be empty or null.
      if ( this != IS_NULL && this != IS_NOT_NULL )
         return true ;
      else
         return false ;
    }


    /** 
      @return true if the right operand needs to be a pattern, this 
      applies for LIKE, NOT LIKE, CONTAINS and DOESNT_CONTAIN.
    */
    public boolean requiresPatternForRightOperand()
    {
      // These four take a SQL LIKE pattern as operand. CONTAINS and DOESNT_CONTAIN map to the same
      // SQL as LIKE and NOT LIKE.
      if ( this == LIKE || this == NOT_LIKE 
              ||   this == CONTAINS ||  this == DOESNT_CONTAIN )
      {
         return true ;
      }
      else
         return false ;
    }
    
    /** 
      return a brief abbreviation
    */
    public String getAbbreviation()
    {
      // CONTAINS has an empty abbreviation, as it does in FilterCellValue.toString. Every other
      // operator has a non-empty one, so adding a constant without a branch here reaches the
      // exception.
      if ( this == CONTAINS )  
        return "" ;
      else if ( this == DOESNT_CONTAIN )   
        return "~" ;
      else if ( this == IN_LIST )   
        return "IL" ;
      else if ( this == LIKE )  
        return "L" ;
      else if ( this == NOT_LIKE ) 
        return "~L" ;
      else if ( this == IS_NULL )  
        return "N" ;
      else if ( this == IS_NOT_NULL )  
        return "~N" ;
      else if ( this == EQ) 
        return "=" ;
      else if ( this == NE) 
        return "/=" ;
      else if ( this == LT) 
        return "<" ;
      else if ( this == LE) 
        return "<=" ;
      else if ( this == GT) 
        return ">" ;
      else if ( this == GE) 
        return ">=" ;
      else
        throw new RuntimeException("No abbreviation for operator "+this) ;
    }
  }
  
  /**
    @param op the operator
    @param right_operand the value(s)
    @param case_sensitive whether case sensitive comparison is used
  */
  public FilterCellValue( Operator op, Collection<String> right_operand, 
                                                boolean case_sensitive)
  {
     operator = op ;
     rightOperand = right_operand ;
     caseSensitive = case_sensitive ;
     // -1 means no scratch ID has been assigned yet. It stays -1 until setRightOperandScratchId is
     // called.
     rightOperandScratchId = -1 ;
  }
  
  /**
    @return the operator
  */
  public Operator getOperator()
  {
    return operator ;
  }
  
  /**
    @return the right operand
  */
  public Collection<String> getRightOperand()
  {
    return rightOperand ;
  }
  
  
  /**
    @return whether case sensitive comparisons are used
  */
  public boolean isCaseSensitive()
  {
    return caseSensitive ;
  }
  
  
  public long getRightOperandScratchId()
  {
    return rightOperandScratchId ;
  }
  
  
  /**
   set the scratch table ID for this scalar right operand
  */
  public void setRightOperandScratchId( long scratch_id )
  {
    rightOperandScratchId = scratch_id ;
  }
  
  
  /**
    @return the operator and right operand as display text,
    upper cased when the filter is not case sensitive
  */
  public String toString()
  {
    // CONTAINS is shown without an operator word, so a plain value reads as "contains". For
    // example, LIKE with a case-insensitive filter gives "Like " followed by the upper-cased
    // values.
    String op_str = operator == Operator.CONTAINS ? "" : operator.toString() ;
	 // A null operand displays as an empty value, so IS_NULL yields "Is Null " with a trailing
	 // space.
	 String val_str = rightOperand != null 
                                ? StringUtilities.stringFrom(rightOperand) : "" ;
	 if ( ! caseSensitive )
		 val_str = val_str.toUpperCase() ;
    return op_str+" "+val_str ;
  }
	 
	 
  Operator operator ;
  Collection<String> rightOperand ;
  boolean caseSensitive ;
  long rightOperandScratchId ;
  
  static Pattern fieldRefPattern ;
  
  /**
   @return a pattern for field references embedded in right operand strings
  */
  public static Pattern getFieldRefPattern()
  {
    // Compiled once on first use and then reused.
    if ( fieldRefPattern == null )
    {
	    // Matches |" then the name then one or more quotes then |. Inside the name a quote is
	    // allowed when it is not followed by a bar. For example, |"a"b"| matches as one reference.
	    fieldRefPattern = Pattern.compile("\\|\"([^\"]|\"+[^\\|\"])*\"+\\|") ;
    }
    return fieldRefPattern ;
  }
  
  /**
   Return a field reference for display in filter 
   @param vcix view column index
   @param tableEdit table edit object
   @return A string like |"field name"|
  */
  public static String fieldRefForColumn( int vcix, TableEdit tableEdit )
  {
    return "|\""+tableEdit.getColumnName(vcix)+"\"|" ;
  }
  
  /**
   Return the model column index corresponding to a field reference string
   @param field_ref reference string like |"field name"|
   @param db_tmod database table model
   @return model column index
  */
  public static int modelColumnIndexForFieldRef( String field_ref,
                                              DatabaseTableModel db_tmod)
  {
    // Strips the leading |" and trailing "|, so |"NAME"| gives NAME. field_ref must be at least 4
    // characters, or substring throws.
    String col_display_name = field_ref.substring(2, field_ref.length()-2) ;
    return db_tmod.findColumn( col_display_name ) ;
  }
  
}
