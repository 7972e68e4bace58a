package NCTR.database;

/** Exception thrown by DatabaseTableModel#addDynamicFieldColumns or
  * #rebuildDynamicFieldColumns when dynamic field columns cannot be set up.
  */
public class DynamicFieldException extends Exception
{
  /**
   * Carries only a message.
   */
  public DynamicFieldException( final String msg) {   super( msg);  } 
}
