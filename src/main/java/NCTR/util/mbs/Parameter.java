/*
 * A plain holder of seven public fields, each copied from the constructor argument in the same
 * position, with no checks or other behaviour.
 */
package NCTR.util.mbs;

public class Parameter {
  public int summary_mask;
  public int element_max;
  public int uid;
  public String name;
  public int db_position;
  public String scan_mask;
  public String field_name;
  public
    Parameter(int parm_summary_mask,
		      int parm_element_max, 
		      int parm_uid,
		      String parm_name,
		      int parm_db_position,
		      String parm_scan_mask,
		      String parm_field_name) {

      summary_mask  = parm_summary_mask;
      element_max   = parm_element_max;
      uid           = parm_uid;
      name          = parm_name;
      db_position   = parm_db_position;
      scan_mask     = parm_scan_mask;
      field_name    = parm_field_name;
    
    }
}
