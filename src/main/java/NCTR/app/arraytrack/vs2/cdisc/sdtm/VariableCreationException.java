package NCTR.app.arraytrack.vs2.cdisc.sdtm;

/**
 * An exception on the attempt to create a variable.
 */
public class VariableCreationException extends Exception
{
   /**
    * Creates the exception.
    * @param msg a message.
    */
   public VariableCreationException(String msg)
   {
      // Carries only a message; no cause exception is attached.
      super(msg);
   }
}
